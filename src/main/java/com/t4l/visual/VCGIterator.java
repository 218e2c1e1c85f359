/*
 * Walks a VisualCanvasGroup's canvases by asking getCanvas for index 0, 1, 2 and so on, ending
 * when it returns null. hasNext prefetches into cachedNextObject, so repeated hasNext calls skip
 * no canvas and next hands back that same object; remove is unsupported.
 */
package com.t4l.visual;

import java.util.Iterator;

class VCGIterator implements Iterator{
    VisualCanvasGroup root;
    int i = 0;

    Object cachedNextObject;
    public VCGIterator(VisualCanvasGroup root){
	this.root = root;
    }
    public boolean hasNext(){
	checkNextObject();
	if (cachedNextObject != null)
	    return true;
	else
	    return false;
    }
    public Object next(){
	checkNextObject();
	if (cachedNextObject != null){
	    Object t = cachedNextObject;
	    cachedNextObject = null;
	    return t;
	}else
	    return null;
    }

    private void checkNextObject(){
	if (cachedNextObject == null)
	    cachedNextObject = getNextObject();
    }
    private Object getNextObject(){
	VisualCanvas vc = root.getCanvas(i);
	i++;
	return vc;
    }
    public void remove(){
	throw new java.lang.UnsupportedOperationException("This iterator doesn't remove objects.");
    }
}
