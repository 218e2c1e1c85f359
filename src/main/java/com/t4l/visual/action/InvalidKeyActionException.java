package com.t4l.visual.action;

/**
 * Thrown when a key typed in a text box has nothing to act on, such as a delete
 * at the end of the text or a backspace at its beginning.
 */
public class InvalidKeyActionException extends Exception
{
    /**
     * The message names the key that had nothing to act on.
     */
    public InvalidKeyActionException(String s) { super(s); }
}
