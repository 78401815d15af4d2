// Stand-in for MediaPipe's MediaPipeException: a graph error with its status message.
package com.google.mediapipe.framework;

public class MediaPipeException extends RuntimeException {
    private final String statusMessage;

    public MediaPipeException(String statusMessage) {
        super(statusMessage);
        this.statusMessage = statusMessage;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
