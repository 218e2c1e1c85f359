/*
 * Builds toolbar buttons from an action, a named image resource or an icon, with a
 * platform-dependent UI, margins and text below the icon. updateIcon rebuilds the displayed icon
 * from the base icon kept by setIcon, adding a popup arrow when a popup menu is attached and
 * scaling it for small icons; setIconScale, setPopupMenu and hierarchy changes all trigger that
 * rebuild. A button with a popup opens it on a click or an arrow key and passes its action
 * listeners to the menu items. Mouse presses that follow an accepted press within half a second
 * are dropped.
 */
package com.t4l.swing;

import com.t4l.Tech4Learning;
import com.t4l.awt.ComponentIndicator;
import com.t4l.awt.CompositeIcon;
import com.t4l.plaf.AbstractButtonUI;
import com.t4l.plaf.mac.SquareButtonUI;
import com.t4l.plaf.windows.RoundedXPButtonUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ToolbarButton extends JButton{
		
	/**
	 * Platform flags are read once from system properties when the class loads; they choose the
	 * button UI, the margins, the borders and the key handling.
	 */
	public static boolean usingMac  = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
	public static boolean usingMacTiger = usingMac && System.getProperty("os.version").startsWith("10.4");
	public static boolean usingMac103 = usingMac && System.getProperty("os.version").startsWith("10.3");

	public static boolean usingWindows  = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;

	public void setLargeIcon(boolean large){
	if (large) setIconScale(1f);
	else setIconScale(.66f);
	}
	public ToolbarButton(Action a)
		{
		this(a,5,false,false);
		}
	public ToolbarButton(Action action,int margin,boolean paintBorder,
			boolean retainIconDimensions)
		{
		super(action);
		// Text, icon and tooltip come from the action's NAME, SMALL_ICON and SHORT_DESCRIPTION
		// values; a value of another type makes these casts throw ClassCastException.
		initialize((String)action.getValue(Action.NAME),
				(Icon)action.getValue(Action.SMALL_ICON),
				(String)action.getValue(Action.SHORT_DESCRIPTION),
				margin,paintBorder,retainIconDimensions);
		}
	public ToolbarButton(String name,String text,String description)
		{
		this(name,text,description,5,false,false);
		}
	public ToolbarButton(String name,String text,String description,int margin,boolean paintBorder,
			boolean retainIconDimensions)
		{
		// The name is looked up first as a resource relative to this class, then through
		// Tech4Learning.getIcon; any throwable from that lookup is rethrown as a
		// NullPointerException naming the resource.
		URL resource = this.getClass().getResource(name);
		ImageIcon icon = null;
		if (resource == null)
			{
			try
				{
				icon = Tech4Learning.getIcon(name);
				}
			catch (Throwable t)
				{
				throw new NullPointerException("No resource named \""+name+"\" was found.");
				}
			}
		else
			{
			icon = new ImageIcon(resource);
			}

		initialize(text,icon,description,margin,paintBorder,retainIconDimensions);
		}
	public ToolbarButton(Icon icon,String description)
		{
		this(icon,null,description);
		}
	public ToolbarButton(Icon icon,String text,String description)
		{
		this(icon,text,description,5,false,false);
		}
	public ToolbarButton(Icon icon,String text,String description,int margin,boolean paintBorder,
			boolean retainIconDimensions)
		{
		super();
		initialize(text,icon,description,margin,paintBorder,retainIconDimensions);
		}

	private void initialize(String text,Icon icon,String description,int margin,boolean paintBorder,
			boolean retainIconDimensions)
		{
		setIcon(icon);
		originalInsets = margin;
		originalIcon = icon;
		// showText and buttonScale must be true before setText runs, or the text would be stored
		// but not shown.
		showText = true;
		buttonScale = true;
		setText(text);
		rollover = new ComponentIndicator(this,true,true,new char[0]);
		
		setLargeIcon(true);
		setOpaque(false);
		
		setVerticalTextPosition(ToolbarButton.BOTTOM);
		setHorizontalTextPosition(ToolbarButton.CENTER);
		setToolTipText(description);
		// On Mac the top margin gets 2 extra pixels, so a margin of 5 gives Insets(7,5,5,5); a
		// later setIconScale(1) sets all four sides back to the plain margin.
		int fudge = 0;
		if (usingMac)
			{
			fudge = 2;
			}
		setMargin(new Insets(margin+fudge,margin,margin,margin));
		setBorderAlwaysPainted(paintBorder);
		originalIcon = icon;
		if (usingMac)
			{
			setUI(new SquareButtonUI(false,false));
			}
		else
			{
			setUI(new RoundedXPButtonUI());
			}
		AbstractButtonUI.installDarkenedIcons(this);
		setOpaque(false);
		// A toggle model flips the selected state on each click.
		if (retainIconDimensions) setModel(new JToggleButton.ToggleButtonModel());
		// The icon is rebuilt whenever the button moves in the hierarchy, because isHorizontal,
		// and with it the choice of popup arrow, depends on the parent toolbar's orientation.
		addHierarchyListener(new HierarchyListener(){
		public void hierarchyChanged(HierarchyEvent e){
		updateIcon();
		}
		});
		}
	private boolean borderAlwaysPainted = false;
	private Icon originalIcon;

	private boolean buttonScale = true;
	private boolean showText = true;
	private String originalText;
	public float selectedShadow = .5f;
	public float focusedShadow = .4f;
	public float indicatedShadow = .3f;

	private JPopupMenu popupMenu;
	private PopupListener popupListener;

	public void setIcon(Icon i)
		{
		// Every icon set from outside becomes the base for later scaling; updateIcon bypasses
		// this, so the base stays the uncomposited, unscaled icon.
		if (originalIcon != i) originalIcon = i;
		super.setIcon(i);
		}
	public boolean isBorderAlwaysPainted()
		
		{
		return borderAlwaysPainted;
		}
	public void setBorderAlwaysPainted(boolean alwaysPainted)
		{
		borderAlwaysPainted  = alwaysPainted;
		setBorderPainted(alwaysPainted);
		}
	
	/**
	 * Once a popup is set, listeners go to each JMenuItem present at that moment instead of the
	 * button, so a Toolbar's forwarding listener hears menu choices rather than clicks on the
	 * button. Listeners added before setPopupMenu stay on the button.
	 */
	public void addActionListener(ActionListener a)
		{
		if (popupMenu != null)
			{
			for (int i=0;i<popupMenu.getComponentCount();i++)
				{
				if (popupMenu.getComponent(i) instanceof JMenuItem)
					((JMenuItem)popupMenu.getComponent(i)).addActionListener(a);
				}
			}
		else super.addActionListener(a);
		}
	/**
	 * The popup listener is attached through super.addActionListener, because the override would
	 * pass it to the menu items.
	 */
	public void setPopupMenu(JPopupMenu pop)
		{
		popupMenu = pop;
		updateIcon();
		repaint();
		// Each call replaces the popup listener added by the previous call.
		if (popupListener != null) super.removeActionListener(popupListener);
		popupListener = new PopupListener(pop);
		super.addActionListener(popupListener);
		}
	public JPopupMenu getPopupMenu()
		{
		return popupMenu;
		}
	/**
	 * True unless the parent is a vertical JToolBar; a button outside a toolbar counts as
	 * horizontal.
	 */
	public boolean isHorizontal()
		{
		boolean horizontal = true;
		Container parent = getParent();
		if (parent instanceof JToolBar)
			{
			JToolBar toolbar =(JToolBar)parent;
			horizontal = toolbar.getOrientation() != SwingUtilities.VERTICAL;
			}
		return horizontal;
		}
	class PopupListener implements ActionListener
		{
		JPopupMenu popup;
		PopupListener(JPopupMenu popupMenu)
			{
			popup = popupMenu;
			popup.addPopupMenuListener(new PopupMenuListener(){
			public void popupMenuWillBecomeVisible(PopupMenuEvent e){
			setSelected(true);
			setRolloverEnabled(false);
			}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e){
			setRolloverEnabled(true);
			setSelected(false);
			setEnabled(true);
			}
			public void popupMenuCanceled(PopupMenuEvent e){
			setRolloverEnabled(true);
			setSelected(false);
			setEnabled(true);
			}
			});
			}
		/**
		 * A click while the popup is open hides it and clicks any selected item. Otherwise the
		 * button is marked selected and the popup opens below it, or to its right on a vertical
		 * toolbar.
		 */
		public void actionPerformed(ActionEvent e)
			{
			if (popup.isShowing())
				{
				boolean success = false;
				for (int i=0;i<popup.getComponentCount();i++)
					{
					Component c = popup.getComponent(i);
					if (c instanceof JMenuItem)
						{
						JMenuItem j = (JMenuItem)c;
						if (j.isSelected())
							{
							popup.setVisible(false);
							j.doClick();
							success = true;
							}
						}
					}
				if (!success) popup.setVisible(false);
				}
			else
				{
				setSelected(true);
				if (ToolbarButton.this.isHorizontal())
					popupMenu.show(((JButton)e.getSource()),0,((JButton)e.getSource()).getHeight());
				else popupMenu.show(((JButton)e.getSource()),((JButton)e.getSource()).getWidth(),0);
				}
			}
		}
	/**
	 * With a popup, the base icon is combined with the down or sideways arrow; the result is then
	 * wrapped in a ScaledIcon unless the scale is 1. At scale 0.66 with a popup this gives a
	 * ScaledIcon around a CompositeIcon. super.setIcon keeps originalIcon as the base.
	 */
	private void updateIcon()
		{
		Icon iconToUse = originalIcon;
		if (popupMenu != null)
			{
			String description = getToolTipText();
			if (iconToUse instanceof ImageIcon)
				{
				ImageIcon ii = (ImageIcon)iconToUse;
				description = ii.getDescription();
				}
			if (isHorizontal())
				{
				iconToUse = new CompositeIcon(iconToUse,normalPopup,description);
				}
			else
				{
				iconToUse = new CompositeIcon(iconToUse,sidewaysPopup,description);
				}
			}
		if (iconScale != 1f)
			{
			iconToUse = new ScaledIcon(iconToUse,iconScale);
			}
		super.setIcon(iconToUse);
		}
	private float iconScale = 1f; 
	/**
	 * Any scale other than 1 shrinks the margin to 1 pixel on each side. Popup entries get the
	 * same scale: an entry's icon is wrapped in a ScaledIcon on the first call and rescaled in
	 * place on later calls.
	 */
	public void setIconScale(float percent)
		{
		iconScale = percent;
		if (percent == 1f)
			{
			setMargin(new Insets(originalInsets,originalInsets,originalInsets,originalInsets));
			}
		else
			{
			int margin = 5;
			margin = (int)(margin*percent);
			setMargin(new Insets(1,1,1,1));
			}
		updateIcon();
		if (popupMenu != null)
			{
			for (int i=0;i<popupMenu.getComponentCount();i++)
				{
				Object item = popupMenu.getComponent(i);
				if (item instanceof JMenuItem)
					{
					JMenuItem menuItem = (JMenuItem)item;
					Icon icon = menuItem.getIcon();
					if (icon != null)
						{
						ScaledIcon sicon = null;
						if (icon instanceof ScaledIcon)
							 sicon = (ScaledIcon)icon;
						else
							{
							sicon = new ScaledIcon(icon);
							menuItem.setIcon(sicon);
							}
						sicon.setScale(percent);
						}
					}
				}
			}
		}
	public void setTextVisible(boolean b)
		{
		showText = b;
		if (!showText)
			{
			setText(null);
			}
		else
			{
			setText(originalText);
			}
		}
	/**
	 * Null becomes the empty string, and the text is always kept in originalText so that
	 * setTextVisible(true) can bring it back.
	 */
	public void setText(String s)
		{
		if (s == null) s = "";
			originalText = s;
			if (showText && buttonScale)
				{
				super.setText(s);
				}
			else 
				{
				super.setText(null);
				}
		}
	public boolean isTextVisible()
		{
		return showText;
		}
	/**
	 * Also reports true while rollover says the mouse is pressed; rollover is null until
	 * initialize runs, hence the check.
	 */
	public boolean isSelected()
		{
		boolean selected = super.isSelected();
		if (selected) return true;
		if (rollover == null) return false;
		return rollover.isMousePressed();
		}
	public void setSelected(boolean selected)
		{
		// Compares with the stored state only, not the pressed state that isSelected adds, and
		// skips calls that would change nothing.
		if (selected == super.isSelected()) return;
		super.setSelected(selected);
		}
		
	private ComponentIndicator rollover;
	public static final int defaultInset = 5;
	private int originalInsets;
	private static ImageIcon normalPopup;
	private static ImageIcon sidewaysPopup;
	private static Class resourceClass;
	static
		{
		if (resourceClass == null) try{resourceClass = Class.forName("com.t4l.swing.ToolbarButton");}
		catch(ClassNotFoundException e){throw new NoClassDefFoundError(e.getMessage());}
		}
	static
		{
		normalPopup = new ImageIcon(resourceClass.getResource("resources/popupArrow.png"));
		sidewaysPopup = new ImageIcon(resourceClass.getResource("resources/sidewaysPopupArrow.png"));
		}

	
	private static Border focusedBorder = new LineBorder(new Color(149,194,224),2);
	private static Border selectedFocusedBorder = new LineBorder(new Color(61,97,132),2);
	private static Border indicatedBorder = new LineBorder(new Color(167,179,192),1);
	/**
	 * On Windows the line borders are replaced with rounded stencil borders and
	 * selectedFocusedBorder becomes null.
	 */
	static
		{
		if (usingWindows)
			{
			focusedBorder = new RoundedStencilBorder(new Color(122,152,175));
			indicatedBorder = new RoundedStencilBorder(new Color(122,152,175,200));
			selectedFocusedBorder = null;
			}
		}

	// Presses arriving within 500 ms of the last accepted press are swallowed,
	// together with their release/click/drag events.
	protected void processMouseEvent(MouseEvent e)
		{
		if (suppressDoubleClickEvents)
			{
			if (e.getID() == MouseEvent.MOUSE_PRESSED)
				{
				long inow = System.currentTimeMillis();
				// A press at 1000 ms is accepted; one at 1300 ms is swallowed along with its
				// release and click; one at 1600 ms is accepted, because the gap is measured from
				// the last accepted press. lastPressed starts at -1, so the first press always
				// passes.
				if ((inow-lastPressed) > 500L)
					{
					lastPressed = System.currentTimeMillis();
					ignoringEvents = false;
					}  else {
					ignoringEvents = true;
					return;
					}
				}
			else if (((e.getID() == MouseEvent.MOUSE_RELEASED) || 
						(e.getID() == MouseEvent.MOUSE_CLICKED) ||
						(e.getID() == MouseEvent.MOUSE_DRAGGED)) && 
					(ignoringEvents)) return;
			}
		super.processMouseEvent(e);
		}
	long lastPressed = -1L;
	boolean ignoringEvents = false;
	boolean suppressDoubleClickEvents = true;
	public void setSuppressDoubleClickEvents(boolean b)
		{
		suppressDoubleClickEvents = b;
		}
	protected void processKeyEvent(KeyEvent e)
		{
		// These are the arrow keys that point toward the popup: up and down on a horizontal
		// toolbar, left and right on a vertical one.
		boolean translateEvent = 
			(e.getKeyCode() == KeyEvent.VK_LEFT) || 
			(e.getKeyCode() == KeyEvent.VK_RIGHT);
		boolean horizontal = isHorizontal();
		if (horizontal) translateEvent = 
			(e.getKeyCode() == KeyEvent.VK_UP) ||
			(e.getKeyCode() == KeyEvent.VK_DOWN);
		if (translateEvent && (popupMenu != null))
			{
			// While the popup is hidden, a press opens it where a click would, and every event for
			// these keys is consumed.
			if (!popupMenu.isShowing()) 
				{
				if (e.getID() == KeyEvent.KEY_PRESSED)
					{
					if (horizontal)
						popupMenu.show(this,0,getHeight());
					else
						popupMenu.show(this,getWidth(),0);
					}
				return;
				}
			else if (usingMac && System.getProperty("mrj.version","").startsWith("3."))
				{
				// With a 3.x mrj.version on Mac, up selects the previous entry and the other keys
				// select the next, with wraparound: with three items and the first selected, up
				// selects the third.
				if (e.getID() == KeyEvent.KEY_PRESSED)
					{
					for (int i=0;i<popupMenu.getComponentCount();i++)
						{
						Component c = popupMenu.getComponent(i);
						if (c instanceof JMenuItem)
							{
							JMenuItem j = (JMenuItem)c;
							if (j.isSelected())
								{
								if (e.getKeyCode() == KeyEvent.VK_UP)
									{
									i--;
									if (i<=-1) i = popupMenu.getComponentCount()-1;
									j=(JMenuItem)popupMenu.getComponent(i);
									popupMenu.setSelected(j);
									return;
									}
								else
									{
									i++;
									if (i>=popupMenu.getComponentCount()) 
										i = 0;
									j =(JMenuItem)popupMenu.getComponent(i);
									popupMenu.setSelected(j);
									return;
									}
								}
							}
						}
					}
				return;
				}
			}
		super.processKeyEvent(e);
		}
	}
