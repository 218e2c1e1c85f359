/*
 * A button that shows an icon built from a path, with a text caption underneath, and whose border
 * shows a selected, focused or plain state. A plain click selects it and clears the selection of
 * sibling ImageButtons in the same parent, while a shift-click toggles only this button; both use
 * the modifiers saved at the last mouse or key press. Dragging with the mouse starts a copy drag
 * of the "src" client property, using a half-transparent copy of the icon as the drag image where
 * the platform supports drag images.
 */
package com.t4l.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.image.ImageUtilities;
import com.t4l.image.TemporaryIcon;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.MouseInputAdapter;

public class ImageButton extends JButton
{
	static DragSource dragSource = DragSource.getDefaultDragSource();
	Transferable transferable;
	/**
	 * The recognizer is created with this listener, which does nothing; the drag is actually
	 * started in mouseListener.
	 */
	DragGestureListener dragListener = new DragGestureListener()
	{
		public void dragGestureRecognized(DragGestureEvent dge)
		{
		}
	};
	DragSourceListener dragSourceListener = new DragSourceListener()
	{
		public void dragDropEnd(DragSourceDropEvent dsde)
		{
		}
		public void dragEnter(DragSourceDragEvent dsde)
		{
		}
		public void dragExit(DragSourceEvent dse)
		{
		}
		public void dragOver(DragSourceDragEvent dsde)
		{
		}
		public void dropActionChanged(DragSourceDragEvent dsde)
		{
		}

	};
	DragGestureRecognizer dragRecognizer;
	
	/**
	 * Starts the drag on the first drag motion after a press. event stays non-null until release,
	 * so each press starts at most one drag.
	 */
	MouseInputAdapter mouseListener = new MouseInputAdapter()
	{
		DragGestureEvent event = null;
		public void mouseDragged(MouseEvent e)
		{
			if(event == null)
			{
				Vector list = new Vector();
				list.add(e);
				event = new DragGestureEvent(dragRecognizer, DnDConstants.ACTION_COPY, e.getPoint(), list);
			
				// The "src" client property is the drag payload, encoded by ClipboardManager.
				Object data = getClientProperty("src");
				
				transferable = ClipboardManager.encodeTransferable(data);
				try
				{
					if(DragSource.isDragImageSupported())
					{
						Icon icon = getIcon();
						//reuse generic buffered images if possible
						BufferedImage bi = ImageUtilities.checkoutImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB, true);
						Graphics2D g = bi.createGraphics();
						// SRC_OVER with alpha .5 paints the icon half-transparent.
						g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .5f));
						icon.paintIcon (ImageButton.this, g, 0, 0);
						g.dispose();
						bi.flush();
						ImageUtilities.checkinImage(bi);
						// An offset of minus half the icon size centers the image on the cursor: a
						// 64x48 icon gives (-32, -24).
						event.startDrag(null, bi, new Point(-icon.getIconWidth() / 2, -icon.getIconHeight() / 2), transferable, dragSourceListener);
					}
					else
						event.startDrag(null, transferable, dragSourceListener);
				}catch(InvalidDnDOperationException ex)
				{
					// A failure is logged rather than thrown; event stays set, so no new drag is
					// tried until the mouse is released.
					System.err.println("The following error occurred when the user tried to initiate a drag and drop with the ImageButton representing " + data + ": " + ex.getLocalizedMessage());
				}
			}
		}
		public void mouseReleased(MouseEvent e)
		{
			event = null;
		}
	};
	
    public void setSelected(boolean b)
    {
        // Updates the border whenever the selection changes.
        super.setSelected(b);
        updateBorder();
        repaint();
    }
	public Point getToolTipLocation()
	{
		
		Rectangle b = getBounds();
		Point p = new Point(b.x, b.y + b.height);
		SwingUtilities.convertPointToScreen(p, this);
		return p;
	}

    /**
     * Passed as the size of all three borders.
     */
    int offset = 3;
    Color plainColor = null;
    Color focusedColor = new Color(150, 150, 150);
    Color selectedColor = new Color(0, 225, 205);
    Color bkgnd = MiscAWT.getColor("Panel.background", Color.gray);
    Border plainBorder = new EmptyBorder(offset, offset, offset, offset);
    /**
     * The border colors blend the panel background with the state color at .5 and at .75.
     */
    Border focusedBorder = new RoundedBorder(null, MiscAWT.blendColors(bkgnd, focusedColor, .5f), MiscAWT.blendColors(bkgnd, focusedColor, .75f), offset);
	Border selectedBorder = new RoundedBorder(null, MiscAWT.blendColors(bkgnd, selectedColor, .5f), MiscAWT.blendColors(bkgnd, selectedColor, .75f), offset);
    /**
     * The modifiers of the last mouse or key press, read by the action listener to detect Shift.
     */
    int pressedModifiers;
    
	public ImageButton(String path, String text, int prefWidth, int prefHeight, ThreadGroup imageLoadingThreadGroup)
	{
		
		Icon icon = new TemporaryIcon(path, 20.0f, prefWidth, prefHeight, imageLoadingThreadGroup);
		
		init(text, icon);
		
		addMouseListener(mouseListener);
		addMouseMotionListener(mouseListener);
		setHorizontalAlignment(JLabel.CENTER);
		setHorizontalTextPosition(JLabel.CENTER);
		setVerticalTextPosition(JLabel.BOTTOM);

		
		dragRecognizer = dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY, dragListener);
		
		// The extra 25 pixels of height leave room for the caption below the icon.
		Dimension d = new Dimension(icon.getIconWidth(), icon.getIconHeight() + 25);
		setPreferredSize(d);

        addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                pressedModifiers = e.getModifiers();
            }
        });
        addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                pressedModifiers = e.getModifiers();
            }
        });
        addActionListener(new ActionListener()
        {
        	public void actionPerformed(ActionEvent e)
        	{
                int modifiers = pressedModifiers;
                // With Shift held, only this button's selection is toggled.
                if((modifiers & InputEvent.SHIFT_MASK) > 0)
                	{
                    setSelected(!isSelected());
                	}
                	else
                	{
                	// Otherwise, walks the siblings: this button is selected and every other
                	// ImageButton is deselected.
                	Container c = ((Component)e.getSource()).getParent();
                	for(int a = 0; a < c.getComponentCount(); a++)
                		if(c.getComponent(a)==ImageButton.this)
                		{
                			if(!isSelected())
                			{
                				setSelected(true);
                			}
                		}
                		else
                			if(c.getComponent(a) instanceof ImageButton)
                			{
                				if(((ImageButton)c.getComponent(a)).isSelected())
                					((ImageButton)c.getComponent(a)).setSelected(false);
                			}
                	}
        	}
        });

        setBorder(plainBorder);
        setBorderPainted(true);
        
        addFocusListener(new FocusListener()
    		{
    		   public void focusGained(FocusEvent e)
    		   {
    			   updateBorder();
    		   }
    		   public void focusLost(FocusEvent e)
    		   {
       			   updateBorder();
    		   }
    		});
	}
	
    /**
     * Selected takes priority over focused, and focused over plain.
     */
    protected void updateBorder()
    {
        if(isSelected())
            setBorder(selectedBorder);
        else if(hasFocus())
            setBorder(focusedBorder);
        else
            setBorder(plainBorder);
    }
}
