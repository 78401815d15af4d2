// Stand-in for MediaPipe's Packet: a value and the timestamp the graph stamped it with.
package com.google.mediapipe.framework;

public class Packet {
    private final Object value;
    private long timestamp = Long.MIN_VALUE;

    Packet(Object value) {
        this.value = value;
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
}
