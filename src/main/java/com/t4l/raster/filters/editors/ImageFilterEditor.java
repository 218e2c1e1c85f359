/*
 * Base class for filter editors: each subclass supplies a panel and a way to sync it. The base
 * keeps the listener list that subclasses notify when they change their filter.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;

import java.awt.Insets;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class ImageFilterEditor {
	
	ImageFilter filter;
	ImageFilterEditor(ImageFilter filter) {
		this.filter = filter;
	}
 	public abstract JPanel getPanel();
 	public abstract void updatePanel();
 	
 	public abstract void setImageFilter(ImageFilter filter);
 	
 	public final static Insets normalInsets = new Insets(3, 3, 3, 3);
 	public final static Insets indentInsets = new Insets(3, 13, 3, 3);
 		
 	/**
 	 * Duplicates, judged by equals, are skipped. Firing walks the list by index and rereads its
 	 * size on each pass, so listeners added during a fire are also called.
 	 */
 	Vector listeners = new Vector();
 	public void addChangeListener(ChangeListener c) {
 		if (!listeners.contains(c))
 			listeners.add(c);
 	}
 	public void fireChangeListener(ChangeEvent e) {
 		for (int i = 0; i < listeners.size(); i++) 
 			((ChangeListener)listeners.get(i)).stateChanged(e);
 	}
 	
}
