// Stand-in for MediaPipe's Graph. The real graph runs the library's calculators and segmentation
// model natively (the renderer, not rebuilt here). This one checks and stamps timestamps per
// stream and hands each packet to the callbacks added for that stream. A packet added by copy stays
// the caller's to release; a consumable one is taken over and released once it is in the graph.
package com.google.mediapipe.framework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Graph {
    private final Map<String, Long> lastTimestamps = new HashMap<>();
    private final Map<String, List<PacketCallback>> callbacks = new HashMap<>();

    public void addPacketToInputStream(String streamName, Packet packet, long timestamp) {
        Long last = lastTimestamps.get(streamName);
        if (last != null && timestamp <= last) {
            throw new MediaPipeException("Packet timestamp mismatch on stream \"" + streamName
                    + "\": " + timestamp + " is not greater than " + last);
        }
        lastTimestamps.put(streamName, timestamp);
        packet.setTimestamp(timestamp);
        List<PacketCallback> streamCallbacks = callbacks.get(streamName);
        if (streamCallbacks != null) {
            for (PacketCallback callback : new ArrayList<>(streamCallbacks)) {
                callback.process(packet);
            }
        }
    }

    public void addConsumablePacketToInputStream(String streamName, Packet packet, long timestamp) {
        addPacketToInputStream(streamName, packet, timestamp);
        packet.release();
    }

    public void addPacketCallback(String streamName, PacketCallback callback) {
        callbacks.computeIfAbsent(streamName, name -> new ArrayList<>()).add(callback);
    }
}
