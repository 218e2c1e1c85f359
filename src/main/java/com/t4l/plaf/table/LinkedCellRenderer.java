package com.t4l.plaf.table;

import com.t4l.image.ImageUtilities;
import com.t4l.swing.VectorTable;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * <p>
 * An implementation of TableCellRenderer which draws a link icon showing whether a
 * layer is selected, linked to the currently selected layer, or not linked.
 * </p>
 * @see com.t4l.visual.VisualComponent
 * @see com.t4l.visual.VisualMember
 */
public class LinkedCellRenderer extends JLabel implements TableCellRenderer
{
	//
	// Tooltip descriptions:
	//
	String inactive_tooltip_text = "Click here to link this layer to the currently selected layer.";
	String linked_tooltip_text = "Click here to unlink this layer.";
	/**
	 * Null, so a selected layer shows no tooltip.
	 */
	String active_tooltip_text = null;
	
	private static final long serialVersionUID = 1L;

	protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
	public static final Color MID_BLUE = new Color( 152, 184, 254 );
	public static int WIDTH = 24;
	
	/**
	 * Each icon is loaded once per renderer, on first use, and then cached.
	 */
	ImageIcon inactive;
	ImageIcon active;
	ImageIcon linked;
	
	/**
	 * <p>LinkedCellRenderer plain constructor:</p>
	 * 
	 * <p>
	 * Create a new instance of this class and paint the default icon describing its state.
	 * </p>
	 */
	public LinkedCellRenderer()
	{
		setOpaque(true);
		setBorder(UIManager.getBorder(noFocusBorder));
		//
		// Draw our icon to paint:
		//
		setUpIcon(null, null, false);
	}

	/**
	 * Shared across instances, so the class is looked up for resource loading only once.
	 */
	static Class resourceClass;
	/**
	 * <p>setUpIcon - Create the image we really want to paint here:</p>
	 * 
	 * <p>
	 * Use the relative linkage of an image to determine if it's linkage icon should be
	 * highlighted, indicating a linked to a currently selected layer.
	 * </p>
	 * 
	 * @param table the table being rendered, may be null
	 * @param c the layer for this cell, may be null
	 * @param isSelected whether the layer is selected
	 */
	private void setUpIcon(JTable table, VisualComponent c, boolean isSelected)
	{
		// Selection takes priority: a selected layer always shows the active icon and never checks
		// for links.
		if (isSelected)
		{
			if (active == null)
			{
				Class cls = resourceClass;
				if (cls == null)
				{
					try
					{
						cls = Class.forName("com.t4l.plaf.table.LinkedCellRenderer");
					}
					catch (ClassNotFoundException e)
					{
						throw new NoClassDefFoundError(e.getMessage());
					}
					resourceClass = cls;
				}
				active = new ImageIcon(ImageUtilities.createImage(cls.getResource("resources/layersActive.png")));
			}
			setIcon(active);
			setToolTipText(active_tooltip_text);
			return;
		}
		boolean isLinked = false;
		// Links are only checked in a VectorTable with a row selected. The first selected value is
		// the reference, and it and the cell value are both cast to VisualMember.
		if (table != null && c != null && table instanceof VectorTable)
		{
			int s = ((VectorTable) table).getSelectedRow();
			if (s > -1)
			{
				VisualMember mem = (VisualMember) ((VectorTable) table).getSelectedValues()[0];
				isLinked = ((VisualMember)c).isSoftlinkedTo(mem); 
			}
		}
		if (isLinked)
		{
			if (linked == null)
			{
				Class cls = resourceClass;
				if (cls == null)
				{
					try
					{
						cls = Class.forName("com.t4l.plaf.table.LinkedCellRenderer");
					}
					catch (ClassNotFoundException e)
					{
						throw new NoClassDefFoundError(e.getMessage());
					}
					resourceClass = cls;
				}
				linked = new ImageIcon(ImageUtilities.createImage(cls.getResource("resources/layersLinked.png")));
			}
			setIcon(linked);
			setToolTipText(linked_tooltip_text);
		}
		else
		{
			if (inactive == null)
			{
				Class cls = resourceClass;
				if (cls == null)
				{
					try
					{
						cls = Class.forName("com.t4l.plaf.table.LinkedCellRenderer");
					}
					catch (ClassNotFoundException e)
					{
						throw new NoClassDefFoundError(e.getMessage());
					}
					resourceClass = cls;
				}
				inactive = new ImageIcon(ImageUtilities.createImage(cls.getResource("resources/layersInactive.png")));
			}
			setIcon(inactive);
			setToolTipText(inactive_tooltip_text);
		}
	}
	
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		VisualComponent vc = (VisualComponent) value;
		// The table's own selection flag is replaced, so a row counts as selected when its layer
		// or any of its children is selected.
		isSelected = vc.isSelected() || vc.isParentOfSelected();
		
		setUpIcon(table, vc, isSelected);

		if (isSelected)
		{
			setBackground(MID_BLUE);
			setForeground(Color.WHITE);
		}
		else
		{
			if (vc.getValue("indicated") == null)
				setBackground(Color.WHITE);
			else
				setBackground((Color) vc.getValue("indicated"));
			setForeground(Color.BLACK);
		}

		return this;
	}
	
	/**
	 * Overridden to do nothing.
	 */
	public void validate()
	{
	}

	/**
	 * Overridden to do nothing.
	 */
	public void revalidate()
	{
	}

	/**
	 * Overridden to do nothing.
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
	{
	}

	/**
	 * Overridden to do nothing.
	 */
	public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue)
	{
	}

}
