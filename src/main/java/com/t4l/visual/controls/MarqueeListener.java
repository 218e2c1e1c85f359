package com.t4l.visual.controls;

import com.t4l.action.LockedException;
import com.t4l.datatransfer.ImageTransferable;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;

/**
 * The controls of the marquee mode: dragging over an image lifts a rectangle of its pixels into
 * an ImageSelection, which can then be moved, copied, cut, deleted, or used to crop the canvas.
 * Clicking outside the selection, or leaving the mode, puts the pixels back into the image.
 * Presses that do not start a marquee go to the panel's NormalVCPListener.
 */
public class MarqueeListener extends VisualComponentControls
	implements MouseListener, MouseMotionListener, KeyListener
{
	VisualCanvasPanel vcp;
	NormalVCPListener normalVCPListener;

	/** The image that holds the current selection, or the one being marqueed. */
	VisualImage parentImage;

	/** Crops the canvas to the selection; enabled only while there is one. */
	JMenuItem cropMenuItem;

	/** The press point of the marquee being dragged, or null. */
	Point2D startPoint;

	/** The marquee being dragged, in abstract space, or null. */
	Rectangle2D marquee;

	/** True while the press was handed to the normal listener. */
	boolean delegating;

	/**
	 * Updated only by propertyListener; the old value tells it when marquee mode is left.
	 */
	boolean inMarqueeMode;

	/** Commits the selection when the panel leaves marquee mode. */
	PropertyChangeListener propertyListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			if (!"mode".equals(e.getPropertyName())) return;
			boolean wasInMarqueeMode = inMarqueeMode;
			inMarqueeMode = vcp.getMode() == VisualCanvasPanel.MARQUEE_MODE;
			// Only leaving marquee mode commits; entering it or switching between other modes does
			// nothing.
			if (wasInMarqueeMode && !inMarqueeMode) commit();
		}
	};

	public MarqueeListener(VisualCanvasPanel vcp, NormalVCPListener normalVCPListener)
	{
		this.vcp = vcp;
		this.normalVCPListener = normalVCPListener;
		vcp.getDocumentEditor().set(MarqueeListener.class.getName(), this);
		vcp.addPropertyChangeListener(propertyListener);
		cropMenuItem = new JMenuItem(VisualComponent.strings.get("MarqueeListener.CropToSelection"));
		// Disabled until pixels are lifted; selectionChanged keeps it in step after each change.
		cropMenuItem.setEnabled(false);
		cropMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				crop();
			}
		});
		vcp.addComponentListener(new CropMenuItemUpdater(this));
	}

	public JMenuItem getCropMenuItem()
	{
		return cropMenuItem;
	}

	/** The selection lifted out of the parent image, or null. */
	public ImageSelection getImageSelection()
	{
		// Nothing has been marqueed yet, so there is nothing to search.
		if (parentImage == null) return null;
		// Only real children are searched, and the first ImageSelection found is returned.
		for (int a = 0; a < parentImage.getRealChildCount(); a++) {
			if (parentImage.getChildAt(a) instanceof ImageSelection)
				return (ImageSelection) parentImage.getChildAt(a);
		}
		return null;
	}

	public boolean hasSelection()
	{
		ImageSelection is = getImageSelection();
		// A selection without a shape counts as none, so crop stays disabled.
		return is != null && is.hasShape();
	}

	private DocumentEditor getDocumentEditor()
	{
		return vcp.getDocumentEditor();
	}

	private void selectionChanged()
	{
		cropMenuItem.setEnabled(hasSelection());
		vcp.getRepaintable().repaintAll();
	}

	/**
	 * Lifts the pixels of the image inside the rectangle into a new selection, as one undoable
	 * change of the image.
	 */
	public boolean select(VisualImage image, Shape shape)
	{
		// Any earlier selection is put back first, so at most one selection is lifted at a time.
		commit();
		// Clipped to the image; a 100x50 drag that starts 20 pixels left of the image gives an
		// 80x50 selection.
		Rectangle2D r = shape.getBounds2D().createIntersection(image.getBounds());
		// Under one pixel wide or high, such as a click without a drag, selects nothing.
		if (r.getWidth() < 1 || r.getHeight() < 1) return false;
		try {
			// Created before the image is changed and performed after, so the change forms one
			// action.
			ReplaceImageAction action = new ReplaceImageAction(getDocumentEditor(), image);
			parentImage = image;
			ImageSelection is = new ImageSelection();
			image.add(is);
			is.addShape(r);
			getDocumentEditor().getSelectionModel().setSelection(new Object[] { is });
			getDocumentEditor().getActionManager().perform(action);
		} catch (LockedException e) {
			return false;
		}
		selectionChanged();
		return true;
	}

	/**
	 * Puts the pixels of the selection back into its image.
	 */
	public boolean commit()
	{
		ImageSelection is = getImageSelection();
		// With nothing lifted this returns false, which lets keyPressed pass Escape on.
		if (is == null) return false;
		try {
			ReplaceImageAction action = new ReplaceImageAction(getDocumentEditor(), parentImage);
			// The pixels are written back before the selection is removed from the image.
			is.commit();
			parentImage.remove(is);
			getDocumentEditor().getSelectionModel().setSelection(new Object[] { parentImage });
			getDocumentEditor().getActionManager().perform(action);
		} catch (LockedException e) {
			return false;
		}
		selectionChanged();
		return true;
	}

	/**
	 * Crops the canvas to the bounds of the selection.
	 */
	public boolean crop()
	{
		ImageSelection is = getImageSelection();
		if (is == null) return false;
		try {
			getDocumentEditor().getActionManager().perform(new CropCanvasAction(getDocumentEditor(), is));
		} catch (LockedException e) {
			return false;
		}
		selectionChanged();
		return true;
	}

	public boolean copySelection()
	{
		ImageSelection is = getImageSelection();
		if (is == null) return false;
		try {
			// Clipboard errors are only logged and true is still returned, so a cut then erases
			// the pixels anyway.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageTransferable(is.getBufferedImage()), null);
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		return true;
	}

	public boolean cutSelection()
	{
		// False here means there is no selection, so nothing is deleted.
		if (!copySelection()) return false;
		return deleteSelection();
	}

	/**
	 * The lifted pixels are already out of the image, so dropping the selection erases them.
	 */
	public boolean deleteSelection()
	{
		ImageSelection is = getImageSelection();
		if (is == null) return false;
		try {
			ReplaceImageAction action = new ReplaceImageAction(getDocumentEditor(), parentImage);
			// Unlike commit, is.commit() is not called, so the lifted pixels are dropped.
			parentImage.remove(is);
			getDocumentEditor().getSelectionModel().setSelection(new Object[] { parentImage });
			getDocumentEditor().getActionManager().perform(action);
		} catch (LockedException e) {
			return false;
		}
		selectionChanged();
		return true;
	}

	public boolean selectAll()
	{
		// Outside marquee mode nothing is selected and false is returned.
		if (!inMarqueeMode) return false;
		VisualImage image = parentImage;
		if (image == null) {
			Object lead = getDocumentEditor().getSelectionModel().getLeadingSelection();
			// With no current image, the leading selected image is used; a selection is never
			// lifted from.
			if (lead instanceof VisualImage && !(lead instanceof ImageSelection)) image = (VisualImage) lead;
		}
		if (image == null) return false;
		// Lifts the whole image; select commits any earlier selection first.
		return select(image, image.getBounds());
	}

	public boolean unselect()
	{
		return commit();
	}

	public boolean contains(VisualComponent c, Point2D p, VisualCanvasPanel vcp)
	{
		// This control never claims a hit or an event; the mouse and key methods handle input.
		return false;
	}

	public boolean processEvent(AWTEvent e, Point2D p, VisualCanvasPanel vcp, AffineTransform screenTransform, AffineTransform sourceTransform, boolean insideVCP)
	{
		return false;
	}

	/**
	 * Draws the marquee being dragged and the outline of the selection, in black and white
	 * dashes so they show over any picture.
	 */
	public boolean paint(Graphics2D g, VisualComponent c, VisualCanvasPanel vcp, AffineTransform screenTransform, AffineTransform sourceTransform)
	{
		// Drawn once per panel paint, when c is null, and only in marquee mode.
		if (c != null || !inMarqueeMode) return false;
		Shape s = marquee;
		if (s == null) {
			ImageSelection is = getImageSelection();
			if (is != null) s = is.getShape();
		}
		if (s == null) return false;
		// from the canvas to the panel, drawn in screen space so the dashes keep their size
		Shape screenShape = vcp.calculateTransform().createTransformedShape(s);
		AffineTransform oldT = g.getTransform();
		// The caller's transform is put back at the end, so later painting is unaffected.
		g.setTransform(screenTransform);
		g.setColor(Color.white);
		g.setStroke(new BasicStroke(1));
		g.draw(screenShape);
		g.setColor(Color.black);
		// Dashes of 4 on and 4 off over the solid white line leave 4-pixel white gaps.
		g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 4, 4 }, 0));
		g.draw(screenShape);
		g.setTransform(oldT);
		return false;
	}

	public void eventWasConsumed(AWTEvent e)
	{
	}

	/**
	 * A press inside the selection goes to the normal listener, which drags it. A press on an
	 * image starts a marquee; anywhere else the selection is put back first.
	 */
	public void mousePressed(MouseEvent e)
	{
		Point2D p = vcp.transformToAbstract(e.getPoint());
		ImageSelection is = getImageSelection();
		// Reset on every press; drag, release and click follow the branch this press took.
		delegating = false;
		if (is != null && is.hasShape() && is.getShape().contains(p)) {
			delegating = true;
			normalVCPListener.mousePressed(e);
			return;
		}
		VisualComponent c = vcp.getComponentAtPoint(p, false);
		// A hit on the selection counts as a hit on its image, so a new marquee can start there.
		if (c instanceof ImageSelection) c = (VisualComponent) c.getParent();
		// Locked images cannot be marqueed; such presses go to the normal listener.
		if (c instanceof VisualImage && !c.isLocked()) {
			commit();
			parentImage = (VisualImage) c;
			startPoint = p;
			// Zero-sized until the first drag; released without dragging, select rejects it.
			marquee = new Rectangle2D.Double(p.getX(), p.getY(), 0, 0);
		} else {
			commit();
			delegating = true;
			normalVCPListener.mousePressed(e);
		}
	}

	public void mouseDragged(MouseEvent e)
	{
		if (delegating) {
			normalVCPListener.mouseDragged(e);
			return;
		}
		// A drag after a press that started no marquee is ignored.
		if (startPoint == null) return;
		Point2D p = vcp.transformToAbstract(e.getPoint());
		// The corners are sorted, so dragging up or left still gives a positive width and height.
		marquee.setFrameFromDiagonal(startPoint, p);
		vcp.getRepaintable().repaintAll();
	}

	public void mouseReleased(MouseEvent e)
	{
		if (delegating) {
			delegating = false;
			normalVCPListener.mouseReleased(e);
			// The normal listener may have moved the selection, so the crop item and view are
			// refreshed.
			selectionChanged();
			return;
		}
		if (startPoint == null) return;
		Rectangle2D r = marquee;
		// Cleared before select, so paint shows the selection outline instead of the marquee.
		startPoint = null;
		marquee = null;
		// select repaints when it succeeds; a rejected marquee still needs its rectangle erased.
		if (!select(parentImage, r)) vcp.getRepaintable().repaintAll();
	}

	public void mouseClicked(MouseEvent e)
	{
		// Clicks go to the normal listener only for presses it handled.
		if (delegating) normalVCPListener.mouseClicked(e);
	}

	public void mouseEntered(MouseEvent e)
	{
		normalVCPListener.mouseEntered(e);
	}

	public void mouseExited(MouseEvent e)
	{
		normalVCPListener.mouseExited(e);
	}

	public void mouseMoved(MouseEvent e)
	{
		normalVCPListener.mouseMoved(e);
	}

	/**
	 * Escape puts the selection back and delete erases it; other keys go to the normal listener.
	 */
	public void keyPressed(KeyEvent e)
	{
		// Escape is consumed only when there was a selection to put back; otherwise it falls
		// through.
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE && commit()) return;
		// Backspace erases too; with no selection both keys fall through.
		if ((e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) && deleteSelection()) return;
		normalVCPListener.keyPressed(e);
	}

	public void keyReleased(KeyEvent e)
	{
		normalVCPListener.keyReleased(e);
	}

	public void keyTyped(KeyEvent e)
	{
		normalVCPListener.keyTyped(e);
	}

	/**
	 * Keeps the crop menu item's enabled state in step with whether a marquee selection exists each
	 * time the component is shown.
	 */
	static final class CropMenuItemUpdater extends ComponentAdapter {
	    final MarqueeListener listener;

	    CropMenuItemUpdater(MarqueeListener listener) {
	        this.listener = listener;
	    }

	    public void componentShown(ComponentEvent e){
	        // The menu item may not exist yet, so it is only updated when present.
	        if (listener.cropMenuItem != null) {
		        listener.cropMenuItem.setEnabled(listener.hasSelection());
	    	}
	    }
	}
}
