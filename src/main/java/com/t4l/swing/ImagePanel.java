package com.t4l.swing;

import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JPanel;

/**
    An ImagePanel displays an Image.
    By default the panel is not made to fill itself; it is the size of the image + any border. This
    can be changed by calling setFill(true). A selectable panel can be selected/deselected to show/ remove a
    highlight over the image
    @see com.t4l.swing.ImagePanel#setFill(boolean)
    @see com.t4l.swing.ImagePanel#setSelected(boolean)
*/
public class ImagePanel extends JPanel {
	/**
	 * When imageName is set, getImage() replaces this field with a fresh lookup by name on every
	 * call.
	 */
	Image image;
	boolean fill;
	boolean selected = false;
	String imageName;
	boolean selectable;
	int borderThickness = 0;
	public Color borderColor = Color.black;
	
	/**
	    initialize this panel with an imageName
	*/
	public ImagePanel(String name) {
		this();
		setImage(name);
	}
	
	/**
	    initialize this panel
	*/
	private ImagePanel() {
		// Repaints on focus change so the look can follow focus.
		addFocusListener(
			new FocusListener() {
				public void focusGained(FocusEvent e) {
					repaint();
				}
				public void focusLost(FocusEvent e) {
					repaint();
				}
			}
		);
	}
	
	/**
	    set an image by name
	*/
	public void setImage(String name) {
		imageName = name;
		Image img = getImage();
		setImage(img);
	}
	
	/**
	 * A set imageName wins over any Image passed to setImage(Image), and the lookup runs again on
	 * every call, including every paint.
	 */
	public Image getImage() {
		if (imageName != null) {
			image = ImageUtilities.getImage(imageName);
		}
		return image;
	}
	
	/**
	    initialize this panel with a size. This panel will draw nothing unless an Image is set
	    using {@link #setImage(Image)} or {@link #setImage(String)}
	*/
	public ImagePanel(Dimension bounds) {
		this();
		setImageSize(bounds);
	}
	
	/**
	    initialize this panel with an Image
	*/
	public ImagePanel(Image img) {
		this();
		setImage(img);
		setImageSize();
	}
	
	/**
	    set the current image for this panel
	*/
	public void setImage(Image newImage) {
		image = newImage;
		if (image != null) {
			Dimension bounds = new Dimension (newImage.getWidth(null)+borderThickness*2, newImage.getHeight(null)+borderThickness*2);
			if (selectable) {
				bounds.width += 4;
				bounds.height += 4;
			}
			setImageSize();
		}
		repaint();
	}
	
	/**
	    set the size of the image. Only useful if no image is set but should be displayed
	*/
	private void setImageSize(Dimension d) {
		// This changes the caller's Dimension. For example, 100x50 with a thickness of 3 becomes
		// 106x56.
		d.width += borderThickness*2;
		d.height += borderThickness*2;
		setMinimumSize(d);
		setPreferredSize(d);
	}
	
	/**
	    set the size of the image.
	*/
	private void setImageSize() {
		// Without an image the size is left as it is. A selectable panel adds its 2 pixel margin.
		Image img = getImage();
		if (img == null) {
			return;
		}
		Dimension d = new Dimension(img.getWidth(null), img.getHeight(null));
		if (selectable) {
			d.width += 4;
			d.height += 4;
		}
		setImageSize(d);
	}
	
	/**
	    set whether this panel is selectable, e.g., draws the image with a 2 pixel margin and can
	    be highlighted
	*/
	public void setSelectable(boolean value) {
		selectable = value;
		setImage(getImage());
	}
	
	public boolean getSelectable() {
		return selectable;
	}
	
	/**
		Sets the border thickness for this ImagePanel
	*/
	public void setBorderThickness(int thickness) {
		this.borderThickness = thickness;
		setImageSize();
	}
	
	protected void paintComponent(Graphics g) {
		Image image = getImage();
		super.paintComponent(g);
		if (image == null) {
			return;
		}
		int x = borderThickness;
		int y = borderThickness;
		int width = image.getWidth(null);
		int height = image.getHeight(null);
		if (fill) {
			// In fill mode the image stretches to the panel size, less the border on each side.
			width = getWidth() - 2 * borderThickness;
			height = getHeight() - 2 * borderThickness;
		}
		if (selectable) {
			// Selectable panels keep a 2 pixel margin. In fill mode 4 is taken off so the margin
			// holds on both sides.
			x += 2;
			y += 2;
			if (fill) {
				width -= 4;
				height -= 4;
			}
		}
		try {
			// A drawing failure is logged and skipped, so the border and highlight still paint.
			g.drawImage(image, x, y, width, height, null);
		} 
		catch (Exception e) {
			System.err.println("The following error occurred but was ignored while painting an ImagePanel:");
			ErrorManager.println(e);
		}
		
		/* Draw the border */
		if (borderThickness > 0) {
			// Each pass draws one rectangle, one pixel further out than the last. Thickness 2
			// gives (x,y,w-1,h-1) and then (x-1,y-1,w+1,h+1). The rectangles use the image's own
			// size, not the filled size.
			for (int j = 0; j < borderThickness; j++) {
				g.setColor(borderColor);
				g.drawRect(x-j, y-j, image.getWidth(null)-1+j*2, image.getHeight(null)-1+j*2);
			}
		}
		if (selected) {
			Graphics2D g2 = (Graphics2D)g;
			Composite old = g2.getComposite();
			// DST_OUT at 0.6 cuts the alpha of the pixels already painted under opaque parts of
			// the image to 40%, so the selected image looks faded.
			AlphaComposite shadow = AlphaComposite.getInstance(AlphaComposite.DST_OUT, 0.6f);
			g2.setComposite(shadow);
			g.drawImage(image, x, y, width, height, null);
			g2.setComposite(old);
		}
	} 
	
	public void setSelected(boolean value) {
		// Selection requests are ignored unless the panel is selectable.
		if (!selectable) {
			return;
		}
		selected = value;
		repaint();
	}
	
	public void setFill(boolean value) {
		fill = value;
		repaint();
	}
	
	public boolean getFill() {
		return fill;
	}
	
	public boolean isSelected() {
		return selected;
	}
}
