/*
 * Renders a table cell as an opaque label whose icon wraps a single 35x35 ARGB preview image that
 * is redrawn on every call. getTableCellRendererComponent casts the cell value to VisualComponent,
 * takes selection from the component rather than from the table, redraws the preview, and then
 * sets colors. Because the icon shares that one image, each call overwrites the previous cell's
 * preview. Text boxes and scroll panes show a bundled text icon, canvases show a scaled thumbnail,
 * and other members paint themselves scaled into the box.
 */
package com.t4l.plaf.table;

import com.t4l.OSTricks;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * <p>
 * An implementation of TableCellRenderer which draws a small preview icon for each
 * table entry (which represents a layer and/or entire composite).
 * </p>
 * @see com.t4l.visual.VisualComponent
 * @see com.t4l.visual.VisualMember
 */
public class IconFormatCellRenderer extends JLabel implements TableCellRenderer
{
	BufferedImage preview;
	BufferedImage ticon;
	boolean textLayerAdded = false;
	int previewWidth = 35;
	int previewHeight = 35;
	Color shadow = new Color(200, 200, 200);
	Color selshadow = new Color(150, 150, 150);

	protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
	public static final Color MID_BLUE = new Color( 152, 184, 254 );
	public static int WIDTH = 41;

	public IconFormatCellRenderer()
	{
		setOpaque(true);
		setBorder(UIManager.getBorder(noFocusBorder));

		// now we paint the preview into this
		preview = new BufferedImage(previewWidth, previewHeight, BufferedImage.TYPE_INT_ARGB);
		setIcon(new ImageIcon(preview));
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column)
	{
		VisualComponent vc = (VisualComponent) value;
		// The table's own selected flag is discarded. A row counts as selected when its component
		// is selected or is the parent of a selected one.
		selected = vc.isSelected() || vc.isParentOfSelected();

		updatePreview(vc);

		if (selected)
		{
			setBackground(MID_BLUE);
			setForeground(Color.WHITE);
		}
		else
		{
			// A non-null "indicated" value must be a Color, or the cast fails.
			if (vc.getValue("indicated") == null)
				setBackground(Color.WHITE);
			else
				setBackground((Color) vc.getValue("indicated"));
			setForeground(Color.BLACK);
		}

		return this;
	}

	/**
	 * Caches the LinkedCellRenderer class, so the text icon is resolved relative to that class's
	 * package resources.
	 */
	static Class resourceClass;
	private synchronized void updatePreview(VisualComponent vc)
	{
		boolean isText = (vc instanceof VisualTextBox) || (vc instanceof VisualScrollPane);

		if (vc == null)
			return;

		Graphics2D g = preview.createGraphics();
		
		//
		// Clear the preview:
		//
		Composite c = g.getComposite();
		// DstOut with an opaque fill removes every existing pixel, leaving the whole preview
		// transparent before redrawing.
		g.setComposite(AlphaComposite.DstOut);
		g.fillRect(0, 0, preview.getWidth(), preview.getHeight());
		g.setComposite(c);
		g.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_FALSE);

		// The target box is 29x35 at x=4, y=0. z=29 is the length the canvas's longer side is
		// scaled to.
		int zx = previewWidth - 6, zy = previewHeight, x=4, y=0, z = Math.min(zx, zy);

		Rectangle r = new Rectangle(x, y, zx, zy);

		try
		{
			AffineTransform oldT = g.getTransform();
			AffineTransform t = new AffineTransform();
			Rectangle2D r2 = vc.getCanvas().getBounds();

			if (isText)
			{
				double b = Math.max(r2.getWidth(), r2.getHeight());
				// Text items use a square box based on the larger dimension, shifted right by 1
				// and one pixel shorter.
				r2 = new Rectangle2D.Double(r2.getX() + 1, r2.getY(), b, b - 1);
			}
			// scale to render preview:
			double ratio = z / Math.max(r2.getWidth(), r2.getHeight());
			// Centres the scaled bounds inside r. For a 100x50 canvas, ratio = 0.29 gives a scaled
			// size of 29x14.5, so the x offset is 4 and the y offset is 0-(14.5-35)/2 = 10.25.
			t.translate(r.x - ((ratio * r2.getWidth() - r.width) / 2), r.y - ((ratio * r2.getHeight() - r.height) / 2));
			t.scale(ratio, ratio);
			t.translate(-r2.getX(), -r2.getY());

			//
			// combine with the transform already on the graphics:
			//
			AffineTransform t2 = new AffineTransform(oldT);
			// t2 maps canvas coordinates to device space by applying the graphics' existing
			// transform after t.
			t2.concatenate(t);

			g.setTransform(oldT);

			Shape shape = t2.createTransformedShape(r2);
			// Mapping back through the inverse of oldT gives the preview box in the graphics'
			// current user space. A non-invertible oldT throws and is caught at the end of the
			// method.
			shape = oldT.createInverse().createTransformedShape(shape);

			if (isText)
			{
				if (ticon == null)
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
					ticon = ImageUtilities.createBufferedImage(cls.getResource("resources/textLayerIcon.png"));
				}
				g.setColor(Color.white);
				g.fill(shape);
				r2 = shape.getBounds2D();
				g.drawImage(ticon, (int) r2.getX(), (int) r2.getY(), (int) (r2.getWidth()), (int) (r2.getHeight()), null);
			}
			else if (vc instanceof VisualCanvas)
			{
				g.setTransform(oldT);

				VisualCanvas canvas = (VisualCanvas) vc;
				// Adding 0.5 rounds the target size, so the 100x50 example gives 29x15.
				Dimension d = new Dimension((int) (canvas.getWidth() * ratio + 0.5), (int) (canvas.getHeight() * ratio + 0.5));

				BufferedImage bi = canvas.getThumbnail(null, d, false);
				Point2D p = new Point2D.Float(0, 0);
				// Applying t to the origin gives the preview position of canvas point (0,0). The
				// scale factors below then stretch the returned thumbnail to d in case its size
				// differs.
				t.transform(p, p);

				g.translate(p.getX(), p.getY());
				float scaleX = (float) d.getWidth() / bi.getWidth();
				float scaleY = (float) d.getHeight() / bi.getHeight();
				g.scale(scaleX, scaleY);
				g.drawImage(bi, 0, 0, null);
				g.setTransform(oldT);
				// The thumbnail is handed back to ImageUtilities only after it has been drawn.
				ImageUtilities.checkinImage(bi);
			}
			else
			{
				VisualMember m = (VisualMember) vc;
				g.setTransform(oldT);
				g.setColor(Color.white);
				g.fill(shape);
				g.setTransform(t2);
				
				// The clip is set while t2 is in effect, so it is the canvas bounds in canvas
				// coordinates and cuts off member painting outside the canvas.
				g.setClip(r2);
				m.paint(g, false, true, true);
				g.setTransform(oldT);
			}
			// Clears the clip so that the outline drawn next is not cut.
			g.setClip(null);

			g.setColor(Color.black);
			// On Mac the integer bounding rectangle of the shape is stroked; elsewhere the exact
			// transformed shape is drawn.
			if (OSTricks.usingMac)
			{
				// Mac L&F dependency:
				Rectangle sr = shape.getBounds();
				g.drawRect(sr.x, sr.y, sr.width, sr.height);
			}
			else
			{
				g.draw(shape);
			}
			g.dispose();
		}
		catch (NoninvertibleTransformException e)
		{
			e.printStackTrace();
		}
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
