/*
 * Checked exception declared by action constructors for locked objects; the no-argument and
 * cause-only constructors use the shared GENERIC_TEXT message.
 */
package com.t4l.action;

public class LockedException extends Exception
{
    public static String GENERIC_TEXT = "At least one of the objects you were trying " +
        "to adjust is locked.  You cannot change the properties of a locked object.";
    
    public LockedException() { super(GENERIC_TEXT); }

    public LockedException(String s) { super(s); }
    
    public LockedException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public LockedException(Throwable cause) { super(GENERIC_TEXT, cause); }
}
