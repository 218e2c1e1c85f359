/*
 * Gives Swing buttons a paint pipeline driven by ComponentIndicator state. installListeners
 * attaches an indicator and a key listener. paint then reads focus, selection, hover, press and
 * key state and hands them to the subclass's paintBackground and paintForeground, around the
 * standard button painting. Indicators from several installs share one client property, held alone
 * or in a Vector. installListeners and uninstallListeners are meant to pair up, since uninstall
 * pops the last Vector entry and restores the default-capable flag saved at install.
 */
package com.t4l.plaf;

import com.t4l.awt.ComponentIndicator;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.ShadowIcon;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

public abstract class AbstractButtonUI extends BasicButtonUI {

	//
	// Constants
	//

	private static final String COMPONENT_INDICATORS = "component indicators buttonui";
	/**
	 * Client property key for the JButton's default-capable flag as it was before install, so
	 * uninstall can put it back.
	 */
	private static final String WAS_DEFAULT_CAPABLE = "was default capable";
	/**
	 * Client property key for the pressed, rollover and selected icons as they were before shadow
	 * icons replaced them.
	 */
	private static final String ORIGINAL_ICONS = "abui original icons";

	//
	// Interface
	//

	/**
	 * If this returns true, shadow icons are used for
	 * the pressed, selected and rollover icons of the control.
	 * 
	 * @return True or false.
	 */
	protected abstract boolean installDarkenedIcons();

	//
	// Implementation
	//

	/**
	 * Base implementation, reads the mouse and key state of the button.
	 * Dispatches to paintBackground and paintForeground
	 */
	public void paint(Graphics g, JComponent c) {

		Graphics2D g2 = (Graphics2D)g;

		boolean hasFocus = c.hasFocus();
		boolean isSelected = false;
		boolean isEnabled = c.isEnabled();
		if (c instanceof AbstractButton)
		{
			AbstractButton b = (AbstractButton)c;
			isSelected = b.isSelected();
		}

		boolean isMouseOver = false;
		boolean isMouseDown = false;
		// Only the first indicator in a Vector drives the state; an empty Vector is cleared so
		// later paints find no property.
		Object obj = c.getClientProperty(COMPONENT_INDICATORS);
		ComponentIndicator i = null;
		if (obj instanceof Vector)
		{
			Vector v = (Vector)obj;
			if (v.size() > 0)
				i = (ComponentIndicator)v.get(0);
			else
				c.putClientProperty(COMPONENT_INDICATORS, null);
		} else if (obj instanceof ComponentIndicator)
		{
			i = (ComponentIndicator)obj;
		}
		if (i != null)
		{
			isMouseOver = i.isMouseOver();
			isMouseDown = i.isMousePressed();
		}

		// The focus ring is drawn before the background, so the button paints over it; with no
		// outline nothing is drawn here and paintFocus falls back to the basic look.
		if (hasFocus)
		{
			Shape focusShape = getFocusOutline(c);
			if (focusShape != null)
			{
				MiscAWT.paintFocus(g2, focusShape);
			}
		}

		boolean isKeyPressed = false;

		// Holding any one of the click keys counts as a key press; with no indicator this stays
		// false.
		int[] codes = getClickKeyCodes();
		for (int j = 0; j < codes.length; j++)
			isKeyPressed = isKeyPressed || (i != null && i.isKeyPressed(codes[j]));

		// A disabled button shows no state
		if (!isEnabled) {
			hasFocus = false;
			isSelected = false;
			isMouseOver = false;
			isMouseDown = false;
			isKeyPressed = false;
		}

		// Order matters: background first, then the standard icon and text painting, then the
		// foreground on top.
		paintBackground(g2, c, isEnabled, hasFocus, isSelected, isMouseOver, isMouseDown, isKeyPressed, i);          
		super.paint(g,c);
		paintForeground(g2, c, isEnabled, hasFocus, isSelected, isMouseOver, isMouseDown, isKeyPressed, i);                

	}

	/**
	 * Override this to provide the outline of the button. This is used for
	 * focus painting.
	 */
	protected Shape getFocusOutline(JComponent c)
	{
		return null;
	}

	protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect, Rectangle textRect, Rectangle iconRect)
	{
		Shape shape = getFocusOutline(b);
		// The basic focus painting runs only when no outline exists, so a button with an outline
		// never gets two focus marks.
		if (shape == null)
			super.paintFocus(g, b, viewRect, textRect, iconRect);
	}

	protected abstract void paintBackground(Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus, boolean isSelected, boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed, ComponentIndicator i);

	protected abstract void paintForeground(Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus, boolean isSelected, boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed, ComponentIndicator i);

	protected int[] getRepaintKeyCodes()
	{
		return new int[] { KeyEvent.VK_SPACE, KeyEvent.VK_ENTER };
	}

	protected int[] getClickKeyCodes()
	{
		// Defaults to the same keys, Space and Enter, so the keys that trigger repaints are also
		// the ones that click.
		return getRepaintKeyCodes();
	}

	protected void installListeners(AbstractButton b) {

		// Add our component indicator alongside any existing ones
		ComponentIndicator i = new ComponentIndicator(b, false, false, getRepaintKeyCodes());
		// An existing single indicator is moved into a new Vector with this one appended last, so
		// uninstall can pop it from the end.
		Object obj = b.getClientProperty(COMPONENT_INDICATORS);
		if (obj == null)
		{
			b.putClientProperty(COMPONENT_INDICATORS, i);
		} else if (obj instanceof Vector)
		{
			Vector v = (Vector)obj;
			v.add(i);	
		} else
		{
			Vector v = new Vector();
			v.add(obj);
			v.add(i);
			b.putClientProperty(COMPONENT_INDICATORS, v);
		}

		b.addKeyListener(keyListener);

		if (installDarkenedIcons())
			installDarkenedIcons(b);

		// Buttons are made non-default-capable while this UI is installed; the old flag is kept in
		// a client property.
		if (b instanceof JButton)
		{
			JButton jb = (JButton)b;
			boolean wasDefaultCapable = jb.isDefaultCapable();
			jb.putClientProperty(WAS_DEFAULT_CAPABLE, new Boolean(wasDefaultCapable));
			jb.setDefaultCapable(false);
		}

		super.installListeners(b);

	}

	public static void installDarkenedIcons(AbstractButton b)
	{
		// The originals are captured before the check but stored only on the first install; a
		// second call returns without replacing the shadow icons again.
		Icon [] originalIcons = new Icon[] { b.getPressedIcon(), b.getRolloverIcon(), b.getSelectedIcon() };

		if (b.getClientProperty(ORIGINAL_ICONS) != null)
		{
			// Already installed...
			return;
		}

		b.putClientProperty(ORIGINAL_ICONS, originalIcons);
		// Pressed and selected icons use factor .5, the rollover icon .3.
		b.setPressedIcon(new ShadowIcon(b, .5f));
		b.setRolloverIcon(new ShadowIcon(b, .3f));
		b.setSelectedIcon(new ShadowIcon(b, .5f));
	}

	public static void uninstallDarkenedIcons(AbstractButton b)
	{
		Icon [] originalIcons = (Icon [])b.getClientProperty(ORIGINAL_ICONS);
		if (originalIcons != null)
		{
			b.setPressedIcon(originalIcons[0]);
			b.setRolloverIcon(originalIcons[1]);
			b.setSelectedIcon(originalIcons[2]);
		}
	}

	private KeyListener keyListener =  new KeyListener () {

		public void keyPressed(KeyEvent e) { }
        public void keyTyped(KeyEvent e) { }

        // A released click key fires doClick on the button that sent the event.
        public void keyReleased(KeyEvent e)
		{
			int[] codes = getClickKeyCodes();

			boolean click = false;

			int keyCode = e.getKeyCode();
			for (int j = 0; j < codes.length; j++)
				if (keyCode == codes[j])
					click = true;

			if (click)
			{
				Object obj = e.getSource();
				if (obj instanceof AbstractButton)
				((AbstractButton)obj).doClick();
			}                   
		}
        
	};

	protected void uninstallListeners(AbstractButton b)
	{
		Object obj = b.getClientProperty(COMPONENT_INDICATORS);
		if (obj instanceof ComponentIndicator)
		{
			b.putClientProperty(COMPONENT_INDICATORS, null);
		} else if (obj instanceof Vector)
		{
			Vector v = (Vector)obj;
			// Pops the last entry, the position installListeners appends to; a Vector left empty
			// is cleared on the next paint.
			v.remove(v.size() - 1);	
		} 

		b.removeKeyListener(keyListener);

		if (b instanceof JButton)
		{
			JButton jb = (JButton)b;
			// Restored only if install saved a flag; the property is then removed.
			Boolean wasDefaultCapable = (Boolean)jb.getClientProperty(WAS_DEFAULT_CAPABLE);
			if (wasDefaultCapable != null)
			{
				jb.setDefaultCapable(wasDefaultCapable.booleanValue());
				jb.putClientProperty(WAS_DEFAULT_CAPABLE, null);
			}
		}

		super.uninstallListeners(b);
	}

}
