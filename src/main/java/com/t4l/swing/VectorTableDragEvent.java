/*
 * Wraps a drag gesture built by hand from a mouse drag, so a drag can be started directly from
 * mouse events. getTriggerEvent falls back to the stored mouse event whenever the base class
 * reports no trigger.
 */
package com.t4l.swing;

import java.awt.Point;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;

final class VectorTableDragEvent extends DragGestureEvent {

	final VectorTableMouseListener listener;

	private final MouseEvent event;
	
	VectorTableDragEvent 
	(VectorTableMouseListener listener, DragGestureRecognizer dgr, int dragAction, Point origin, List events, MouseEvent event) {
		super (dgr, dragAction, origin, events);
		this.listener=listener;
		this.event=event;
		}

	public InputEvent getTriggerEvent () {
		InputEvent trigger=super.getTriggerEvent ();
		if (trigger!=null) {
			return trigger;
			}
		else {
			return event;
			}
		}
	}
