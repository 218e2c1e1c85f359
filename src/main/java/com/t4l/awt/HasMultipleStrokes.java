package com.t4l.awt;

/**
 *  Marks stroked objects made of several parts that may each have their own
 * stroke, so one <code>getStroke()</code> cannot describe or restore them all.
 */
public interface HasMultipleStrokes extends HasStroke
{
}
