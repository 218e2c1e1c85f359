/*
 * Models a timeline track as a tree node with exactly one leaf child, which starts at time 0 and
 * lasts as long as the track (1.0 unless setDuration changes it). Every index-based method accepts
 * only 0; getChildAt and the timing methods throw IllegalArgumentException for any other index.
 * The track's parent is whatever setParent last stored, while the child's getParent always returns
 * this track.
 */
package com.t4l.swing.timeline;

import java.util.Enumeration;

import javax.swing.tree.TreeNode;

public class SimpleTimelineTrack implements TimelineTrack {

    /**
     * An enumeration that is always empty; nextElement returns null instead of throwing.
     */
    public static final Enumeration emptyEnumeration = new Enumeration(){
        public boolean hasMoreElements() {
            return false;
        }

        public Object nextElement() {
           return null;
        }
    };

    /**
     * The single leaf child, created once for each track.
     */
    TreeNode onlyChild = new TreeNode(){
        public Enumeration children() {
            return emptyEnumeration;
        }

        public boolean getAllowsChildren() {
            return false;
        }

        public TreeNode getChildAt(int childIndex) {
            return null;
        }

        public int getChildCount() {
            return 0;
        }

        public int getIndex(TreeNode node) {
            return -1;
        }

        public TreeNode getParent() {
            return SimpleTimelineTrack.this;
        }

        public boolean isLeaf() {
            return true;
        }
    };
    double duration = 1.0d;

    public Enumeration children() {
        // A fresh enumeration on each call, so every caller sees the child exactly once; after
        // that nextElement returns null.
        return new Enumeration() {
            boolean goneYet = false;
            public boolean hasMoreElements() {
                return !goneYet;
            }

            public Object nextElement() {
                if (!goneYet){
                    goneYet = true;
                    return onlyChild;
                }
                return null;
            }
        };
    }

    public boolean getAllowsChildren() {
        return true;
    }

    public TreeNode getChildAt(int childIndex) {
        if (childIndex != 0)
            throw new IllegalArgumentException("This node only has 1 entry.");
        return onlyChild;
    }

    public int getChildCount() {
        return 1;
    }

    public int getIndex(TreeNode node) {
        // Matches by identity, so only this track's own child gives 0.
        return (node == onlyChild) ? 0 : -1;
    }

    TreeNode parent;
    public void setParent(TreeNode parent){
        this.parent = parent;
    }
    public TreeNode getParent() {
        return parent;
    }

    public boolean isLeaf() {
        return false;
    }

    public double getDurationOfChild(int childIndex) {
        if (childIndex != 0)
            throw new IllegalArgumentException("This track only has 1 entry.");
        // The child's duration is the track's duration, so setDuration changes both.
        return duration;
    }

    public double getDuration(){
        return duration;
    }

    public void setDuration(double d){
        this.duration = d;
    }

    public double getStartTimeOfChild(int childIndex) {
        if (childIndex != 0)
            throw new IllegalArgumentException("This track only has 1 entry.");
        return 0;
    }
    
}
