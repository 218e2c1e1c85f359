/*
 * A tree node whose children carry start times and durations by index.
 */
package com.t4l.swing.timeline;

import javax.swing.tree.TreeNode;

public interface TimelineTrack extends TreeNode{
   
   double getStartTimeOfChild(int i);
   double getDurationOfChild(int i);
   
}
