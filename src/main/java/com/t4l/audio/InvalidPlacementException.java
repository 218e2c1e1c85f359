package com.t4l.audio;

/**
 * Thrown when an audio entry would be placed where it does not fit: over another entry of
 * its track, or outside the bounds of its file.
 */
public class InvalidPlacementException extends Exception {
    /**
     * The message for callers with nothing more specific to say.
     */
    public InvalidPlacementException() {
        super("The audio cannot be placed there.");
    }

    public InvalidPlacementException(String s) {
        super(s);
    }
}
