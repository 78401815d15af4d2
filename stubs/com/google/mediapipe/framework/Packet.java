// Stand-in for MediaPipe's Packet: a value and the timestamp the graph stamped it with. Like the
// real one it holds a native handle until it is released; a released packet's handle is 0.
package com.google.mediapipe.framework;

public class Packet {
    private static long lastHandle = 0;

    private final Object value;
    private long timestamp = Long.MIN_VALUE;
    private long nativeHandle;

    Packet(Object value) {
        this.value = value;
        synchronized (Packet.class) {
            nativeHandle = ++lastHandle;
        }
    }

    public Object getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    public void release() {
        nativeHandle = 0;
    }
}
