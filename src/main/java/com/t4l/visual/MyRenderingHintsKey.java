/*
 * Rendering hint key numbered from an incrementing static counter, accepting any value and
 * printing as an asterisk before its description.
 */
package com.t4l.visual;

import java.awt.RenderingHints;

public class MyRenderingHintsKey extends RenderingHints.Key{
    private static int theCtr = 593;
    String description;
    public MyRenderingHintsKey(String description){
	super(theCtr++);
	this.description = description;
    }
    public String toString(){ return ("*"+description); }
    
    public boolean isCompatibleValue(Object obj){
	return true;
    }
}
