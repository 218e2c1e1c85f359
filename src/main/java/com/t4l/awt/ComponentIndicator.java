/*
 * Tracks mouse and keyboard state for one AWT component and asks the component to repaint when
 * that state changes in ways the caller chose. Each constructor registers the two listener fields
 * on the component, stores the repaint flags and copies one trigger array. The other trigger array
 * stays null and is skipped. The listeners update shared fields, which the isKeyPressed,
 * isMousePressed and isMouseOver queries read back.
 */
package com.t4l.awt;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

public class ComponentIndicator {
	/* KeyListener data */
	Vector keys;
	Vector chars;

	/** Is the mouse over me? */
	boolean mouseInside = false;

	/** Either I or they can decide whether or not repaints should be done. */
	boolean repaintOnMousePressed;
	boolean repaintOnMouseOver;

	/* Is the mouse pressed? */
	boolean mousePressed = false;

	/* Instances */
	Component who;

	/**
	 * Field initializers run before the constructor body, so mouseListener and keyListener are
	 * already built when they are registered here. The array argument must not be null, because
	 * its length is read.
	 */
	public ComponentIndicator(Component obj, boolean repaintOnMousePressed, boolean repaintOnMouseOver,
							  char[] repaintForKeys) {
		obj.addMouseListener(mouseListener);
		obj.addKeyListener(keyListener);

		this.who = obj;

		this.repaintOnMousePressed = repaintOnMousePressed;
		this.repaintOnMouseOver = repaintOnMouseOver;

		// Copying the array means later changes the caller makes to its own array do not change
		// which keys trigger a repaint.
		this.repaintForKeys = new char[repaintForKeys.length];
		System.arraycopy(repaintForKeys, 0, this.repaintForKeys, 0, repaintForKeys.length);
	}

	public ComponentIndicator(Component obj, boolean repaintOnMousePressed, boolean repaintOnMouseOver,
							  int[] repaintForKeyCodes) {
		obj.addMouseListener(mouseListener);
		obj.addKeyListener(keyListener);

		this.who = obj;

		this.repaintOnMousePressed = repaintOnMousePressed;
		this.repaintOnMouseOver = repaintOnMouseOver;

		this.repaintForKeyCodes = new int[repaintForKeyCodes.length];
		System.arraycopy(repaintForKeyCodes, 0, this.repaintForKeyCodes, 0, repaintForKeyCodes.length);
	}

	/** Is this key currently pressed? */
	public boolean isKeyPressed(int keyCode) {
		if( keys == null ) return false;

		Integer i = new Integer(keyCode);
		return keys.contains(i);
	}

	/** Is this character currently pressed? */
	public boolean isKeyPressed(char c) {
		if( chars == null ) return false;

		Character c2 = new Character(c);
		return chars.contains(c2);
	}

	/** Is the mouse pressed? */
	public boolean isMousePressed() {
		return mousePressed;
	}

	/** Is the mouse over this thing? */
	public boolean isMouseOver() {
		return mouseInside;
	}

	/** The mouse has moved inside or outside the component. */
	public void indicationChanged(boolean mouseOver) {
		who.repaint();
	}

	MouseListener mouseListener = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			mousePressed = true;
			if( repaintOnMousePressed ) {
				who.repaint();
			}
		}

		public void mouseReleased(MouseEvent e) {
			mousePressed = false;
			if( repaintOnMousePressed ) {
				who.repaint();
			}
		}

		public void mouseEntered(MouseEvent e) {
			Component component = e.getComponent();

			// The inside flag comes from testing the event point against the component's bounds,
			// and indicationChanged runs only when that result flips.
			boolean wasInside = mouseInside;
			mouseInside = component.contains(e.getPoint());
			if( wasInside != mouseInside ) {
				indicationChanged(mouseInside);
			}
			if( repaintOnMouseOver ) {
				who.repaint();
			}
		}

		public void mouseExited(MouseEvent e) {
			Component component = e.getComponent();

			boolean wasInside = mouseInside;
			mouseInside = component.contains(e.getPoint());
			if( wasInside != mouseInside ) {
				indicationChanged(mouseInside);
			}
			if( repaintOnMouseOver ) {
				who.repaint();
			}
		}
	};

	KeyListener keyListener = new KeyListener() {
		public void keyPressed(KeyEvent e) {
			if( keys == null ) {
				keys = new Vector();
				chars = new Vector();
			}

			Integer i = new Integer(e.getKeyCode());
			// The contains checks keep each code and character listed once, so repeated presses of
			// a held key add nothing.
			if( !keys.contains(i) ) {
				keys.add(i);
			}

			Character c = new Character(e.getKeyChar());
			if( !chars.contains(c) ) {
				chars.add(c);
			}

			decideToRepaint(e);
		}

		public void keyReleased(KeyEvent e) {
			// A release that comes before any press finds no vectors and is ignored. Removal
			// matches by value, so a code or character that is not listed is a no-op.
			if( keys == null ) return;
			Integer i = new Integer(e.getKeyCode());
			keys.remove(i);

			Character c = new Character(e.getKeyChar());
			chars.remove(c);

			decideToRepaint(e);
		}

		public void keyTyped(KeyEvent e) {}

		// Repaints if the event's key code is in repaintForKeyCodes or its character is in
		// repaintForKeys. For example, when built with codes {KeyEvent.VK_SPACE}, pressing space
		// repaints once and releasing it repaints once more.
		private void decideToRepaint(KeyEvent e) {
			boolean repaint = false;

			if( repaintForKeyCodes != null ) {
				int i = e.getKeyCode();
				for( int k = 0; k < repaintForKeyCodes.length; k++ ) {
					if( i == repaintForKeyCodes[k] ) {
						repaint = true;
					}
				}
			}

			if( repaintForKeys != null ) {
				char c = e.getKeyChar();
				for( int k = 0; k < repaintForKeys.length; k++ ) {
					if( c == repaintForKeys[k] ) {
						repaint = true;
					}
				}
			}

			if( repaint ) {
				who.repaint();
			}
		}
	};

	private int[] repaintForKeyCodes;
	private char[] repaintForKeys;
}
