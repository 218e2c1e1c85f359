package com.t4l.awt;

/**
 *  Marks fillable objects made of several parts that may each have their own
 * fill, so one <code>getFill()</code> cannot describe or restore them all.
 */
public interface HasMultipleFills extends Fillable
{
}
