/*
 * A button UI that paints nothing beyond the basic icon and text, adding only AbstractButtonUI's
 * focus, key-click and listener handling; the constructor flag decides whether shadow icons
 * replace the pressed, rollover and selected icons.
 */
package com.t4l.plaf;

import com.t4l.awt.ComponentIndicator;

import java.awt.Graphics2D;

import javax.swing.JComponent;

public class EmptyButtonUI extends AbstractButtonUI {

	//
	// Members
	//
	
	boolean installDarkenedIcons;

	//
	// Constructors
	//
	
	public EmptyButtonUI(boolean installDarkenedIcons)
	{
		this.installDarkenedIcons = installDarkenedIcons;
	}

	//
	// Implementation
	//
	
	protected boolean installDarkenedIcons()
	{
		return installDarkenedIcons;
	}

	protected void paintBackground(Graphics2D g, JComponent c, boolean isEnabled,
			boolean hasFocus, boolean isSelected, boolean isMouseOver,
			boolean isMouseDown, boolean isKeyPressed, ComponentIndicator i)
	{
	}

	protected void paintForeground(Graphics2D g, JComponent c, boolean isEnabled,
			boolean hasFocus, boolean isSelected, boolean isMouseOver,
			boolean isMouseDown, boolean isKeyPressed, ComponentIndicator i)
	{
	}

	
}
