// Stand-in for MediaPipe's FrameProcessor. The graph file it names runs natively in the real one;
// this one hands each frame on unchanged: the will-add-frame listener first, then the frame on the
// video input stream, then the same frame as an RGBA packet on the output stream. Frames are
// handled on the caller's thread; a RuntimeException on the way goes to the asynchronous error
// listener and that frame is dropped.
package com.google.mediapipe.components;

import android.content.Context;
import android.graphics.Bitmap;
import com.google.mediapipe.framework.AndroidPacketCreator;
import com.google.mediapipe.framework.Graph;
import com.google.mediapipe.framework.Packet;
import com.google.mediapipe.framework.PacketCallback;
import java.util.Map;

public class FrameProcessor {

    public interface OnWillAddFrameListener {
        void onWillAddFrame(long timestamp);
    }

    public interface ErrorListener {
        void onError(RuntimeException error);
    }

    private final Graph graph = new Graph();
    private final AndroidPacketCreator packetCreator = new AndroidPacketCreator();
    private final SurfaceOutput videoSurfaceOutput = new SurfaceOutput();
    private final String outputStream;
    private String videoInputStream;
    private OnWillAddFrameListener onWillAddFrameListener;
    private ErrorListener asynchronousErrorListener;
    private boolean closed = false;

    public FrameProcessor(Context context, long parentNativeContext, String graphName,
                          String inputStream, String outputStream) {
        this.videoInputStream = inputStream;
        this.outputStream = outputStream;
    }

    public Graph getGraph() {
        return graph;
    }

    public AndroidPacketCreator getPacketCreator() {
        return packetCreator;
    }

    public SurfaceOutput getVideoSurfaceOutput() {
        return videoSurfaceOutput;
    }

    public void setVideoInputStreamCpu(String inputStream) {
        videoInputStream = inputStream;
    }

    /** Side packets feed the native graph's calculators, which the stand-in does not run. */
    public void setInputSidePackets(Map<String, Packet> sidePackets) {
    }

    public void setAsynchronousErrorListener(ErrorListener listener) {
        asynchronousErrorListener = listener;
    }

    public void setOnWillAddFrameListener(OnWillAddFrameListener listener) {
        onWillAddFrameListener = listener;
    }

    public void addPacketCallback(String outputStream, PacketCallback callback) {
        graph.addPacketCallback(outputStream, callback);
    }

    public void onNewFrame(Bitmap bitmap, long timestamp) {
        if (closed) {
            return;
        }
        try {
            if (onWillAddFrameListener != null) {
                onWillAddFrameListener.onWillAddFrame(timestamp);
            }
            graph.addConsumablePacketToInputStream(
                    videoInputStream, packetCreator.createRgbaImageFrame(bitmap), timestamp);
            // The frame passes through the stand-in graph unchanged.
            graph.addConsumablePacketToInputStream(
                    outputStream, packetCreator.createRgbaImageFrame(bitmap), timestamp);
        } catch (RuntimeException e) {
            if (asynchronousErrorListener != null) {
                asynchronousErrorListener.onError(e);
            }
        }
    }

    public void close() {
        closed = true;
    }
}
