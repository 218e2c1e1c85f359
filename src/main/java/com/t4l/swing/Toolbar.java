/*
 * Turns a Swing toolbar into a single point for action events: each ToolbarButton child forwards
 * its events to the listeners registered on the toolbar itself. A container listener attaches one
 * shared forwarding listener as buttons are added and detaches it when they leave, so callers
 * register once with addActionListener. Actions can be looked up to enable or select their button,
 * including entries in a button's popup menu. Disabling the whole toolbar saves each button's own
 * enabled state, and re-enabling restores it. Text, icon size and font settings are pushed to the
 * current ToolbarButton children.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class Toolbar extends JToolBar
	{
	/**
	 * Unlike the inherited add(Action), this wraps the action in a ToolbarButton; adding it fires
	 * the container listener, which hooks the button to the forwarding listener.
	 */
	public JButton add(Action a){
		JButton b = new ToolbarButton(a);
		add(b);
		return b;
	}
		
	public Toolbar()
		{
		this(SwingUtilities.HORIZONTAL);
		}
	public boolean contains(Component c){
	for (int i=0;i<getComponentCount();i++){
		if (	getComponent(i) == c) return true;
	}
	return false;
	}
	
	protected Vector listeners;
	private ActionListener actionListener;
	public Toolbar(int orientation)
		{
		super(orientation);
		listeners = new Vector();
		actionListener = new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				for (int i=0;i<listeners.size();i++)
					((ActionListener)listeners.elementAt(i)).actionPerformed(e);
				}
			};
		addContainerListener(containerListener);
		setFloatable(false);
		setBorder(null);
		}

	public void addActionListener(ActionListener a)
		{
		listeners.add(a);
		}
	public void removeActionListener(ActionListener a)
		{
		listeners.remove(a);
		}
	/**
	 * Returns the first match in component order: a direct button whose action equals a, otherwise
	 * an AbstractButton inside a ToolbarButton's popup menu, or null. An action offered only as a
	 * popup entry yields that menu item.
	 */
	protected AbstractButton findButton(Action a)
		{
		for (int i=0;i<getComponentCount();i++)
			{
			Component c = getComponent(i);
			if (c instanceof AbstractButton)
				{
				AbstractButton ab = (AbstractButton)c;
				if (ab.getAction() != null && ab.getAction().equals(a)) return ab;
				}
			if (c instanceof ToolbarButton)
				{
				ToolbarButton tb = (ToolbarButton)c;
				JPopupMenu pop = tb.getPopupMenu();
				if (pop != null)
					{
					for (int x=0;x<pop.getComponentCount();x++)
						{
						Component pc = pop.getComponent(x);
						if (pc instanceof AbstractButton)
							{
							AbstractButton pab = (AbstractButton)pc;
							if (pab.getAction() != null && pab.getAction().equals(a)) return pab;
							}
						}					
					}	
				}
			}
		return null;
		}
	
	/**
	 * Returns false when no button or popup entry carries the action; only the first match is
	 * changed.
	 */
	public boolean setEnabled(Action a,boolean b)
		{
		AbstractButton abstractbutton = findButton(a);
		if (abstractbutton != null)
			{
			abstractbutton.setEnabled(b);
			return true;
			}
		else return false;
		}
	public boolean setSelected(Action a,boolean b)
		{
		AbstractButton abstractbutton = findButton(a);
		if (abstractbutton != null)
			{
			abstractbutton.setSelected(b);
			return true;
			}
		else return false;
		}

	private boolean overallEnabled = true;
	private static final String LAST_ENABLED_STATE = "last enabled state";
	/**
	 * Disabling saves each direct button's enabled flag under LAST_ENABLED_STATE before turning it
	 * off; enabling restores that flag, or enables buttons with none saved. Popup entries are not
	 * touched.
	 */
	public void setEnabled(boolean b)
		{
		super.setEnabled(b);
		// Without this guard, disabling twice would overwrite the saved flags with false, and
		// re-enabling would then leave every button disabled.
		if (overallEnabled == b) return;
		overallEnabled = b;
		for (int i=0;i<getComponentCount();i++)
			{
			Component c = getComponent(i);
			if (c instanceof AbstractButton)
				{
				AbstractButton ab = (AbstractButton)c;
				if (b) 
					{
					Object obj = ab.getClientProperty(LAST_ENABLED_STATE);
					if (obj instanceof Boolean)
						{
						Boolean bool = (Boolean)obj;
						ab.setEnabled(bool.booleanValue());
						}
					else
						{
						ab.setEnabled(true);
						}
					}
				else
					{
					Boolean bool = new Boolean(ab.isEnabled());
					ab.putClientProperty(LAST_ENABLED_STATE,bool);
					ab.setEnabled(false);
					}
				}
			}
		}
	


		private ContainerListener containerListener = new ContainerListener()
			{
			// Buttons already hooked, so a button added again does not get the forwarding listener
			// twice.
			Vector objectsBeingListenedTo = new Vector();
			public void componentAdded(ContainerEvent e)
				{
				Component c = e.getChild();
				if ((c instanceof ToolbarButton) && (!objectsBeingListenedTo.contains(c)))
					{
					objectsBeingListenedTo.add(c);
					ToolbarButton button = (ToolbarButton)c;
					button.addActionListener(actionListener);
					}
				}
			public void componentRemoved(ContainerEvent e)
				{
				// The removed child itself is not used; every tracked button that is no longer a
				// direct child is unhooked, and i-- keeps the loop from skipping the element that
				// shifts into the freed slot.
				for (int i=0;i<objectsBeingListenedTo.size();i++)
					{
					Component c = (Component)objectsBeingListenedTo.get(i);
					if ((!Toolbar.this.contains(c)) && (c instanceof ToolbarButton))
						{
						ToolbarButton button = (ToolbarButton)c;
						button.removeActionListener(actionListener);
						objectsBeingListenedTo.remove(i);
						i--;
						}
					}
				}
			};
		

	
	/**
	 * Uses the thin MacSeparator panel when the mrj.version system property is set, and the
	 * standard toolbar separator otherwise.
	 */
	public void addSeparator()
		{
		String mrj = System.getProperty("mrj.version");
		if (mrj != null)
			{
			add(new MacSeparator(this));
			}
		else 
			{
			super.addSeparator();
			}
		}
	
	
	
	static class MacSeparator extends JPanel
		{
		final Toolbar owner;
		public MacSeparator(Toolbar toolbar)
			{
			owner = toolbar;
			setBackground(null);
			if (toolbar.getOrientation() == SwingUtilities.HORIZONTAL)
				{
				setPreferredSize(new Dimension(3,10));
				setMaximumSize(new Dimension(3,90));
				}
			else
				{
				setPreferredSize(new Dimension(10,3));
				setMaximumSize(new Dimension(90,3));
				}
			setRequestFocusEnabled(false);
			setFocusable(false);
			}

		// Paint our separator into the specified graphics context
		
		public void paintComponent(Graphics g)
			{
			super.paintComponent(g);
			g.setColor(Color.gray);
			if (owner.getOrientation() == SwingUtilities.HORIZONTAL)
				{
				// Draws a gray line across the middle, 6 pixels short of each end; for a 3 by 30
				// horizontal separator it runs at x 1 from y 6 to y 24.
				int xpos = getWidth()/2;
				g.drawLine(xpos, 6, xpos, getHeight()-6);
				}
			else
				{
				int ypos = getHeight()/2;
				g.drawLine(6, ypos, getWidth()-6, ypos);
				}
			}
		}
		
	/**
	 * Like setLargeIcon and setFontSize, this reaches only the ToolbarButton children present now;
	 * buttons added later keep their own settings.
	 */
	public void setTextVisible(boolean b)
		{
		for (int i=0;i<getComponentCount();i++)
			{
			Component c = getComponent(i);
			if (c instanceof ToolbarButton)
				{
				ToolbarButton tb = (ToolbarButton)c;
				tb.setTextVisible(b);
				}
			}
		}
	public void setLargeIcon(boolean b)
		{
		for (int i=0;i<getComponentCount();i++)
			{
			Component c = getComponent(i);
			if (c instanceof ToolbarButton)
				{
				ToolbarButton tb = (ToolbarButton)c;
				tb.setLargeIcon(b);
				}
			}
		}
	public void setFontSize(float size)
		{
		for (int i=0;i<getComponentCount();i++)
			{
			Component c = getComponent(i);
			if (c instanceof ToolbarButton)
				{
				ToolbarButton tb = (ToolbarButton)c;
				tb.setFont(tb.getFont().deriveFont(size));
				}
			}
		}

	}
