package com.t4l.visual.action;

import static org.junit.Assert.*;

import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.datatransfer.JavaObjectTransferable;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.GrayScale;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Negative;
import com.t4l.raster.filters.Sepia;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

public class VisualActionGuiTest {
	ActionManager actions;
	SimpleDocumentEditor docEditor;
	VisualCanvas canvas;
	VisualShape a, b;

	@Before
	public void setUp() {
		Repaintable repaintable = new Repaintable() {
			public Rectangle getBounds(Object[] obj) { return new Rectangle(); }
			public void repaint(Object obj) {}
			public void repaint(Object[] obj) {}
			public void repaint(Rectangle r) {}
			public void repaintAll() {}
		};
		actions = new ActionManager();
		docEditor = new SimpleDocumentEditor(null, new SimpleSelectionModel(), actions, null, repaintable);
		actions.setDocumentEditor(docEditor);
		canvas = new VisualCanvas(Color.white, 200, 100);
		a = new VisualShape(new Rectangle(10, 10, 20, 20), true);
		b = new VisualShape(new Rectangle(60, 10, 20, 20), true);
		canvas.add(a);
		canvas.add(b);
	}

	/** A rotation is undone back to the original transform and redone to the same result. */
	@Test
	public void undoAndRedoOfARotation() throws Exception {
		Rectangle bounds = a.getBounds().getBounds();
		AffineTransform rotated = AffineTransform.getRotateInstance(Math.PI / 2, 20, 20);
		actions.perform(new SetTransformAction(docEditor, new Object[] { a }, rotated, true, null));
		assertEquals(90, a.getRotation(), .01);

		actions.undo();
		assertEquals(0, a.getRotation(), .01);
		assertEquals(bounds, a.getBounds().getBounds());

		actions.redo();
		assertEquals(90, a.getRotation(), .01);
		assertEquals(bounds, a.getBounds().getBounds());
	}

	/** Grouping puts the members in one group on the canvas; ungrouping and undo restore them. */
	@Test
	public void groupAndUngroup() throws Exception {
		Rectangle bounds = b.getBounds().getBounds();
		actions.perform(new GroupAction(docEditor, new Object[] { a, b }));
		assertEquals(1, canvas.getRealChildCount());
		VisualGroup group = (VisualGroup) canvas.getChildAt(0);
		assertEquals(2, group.getRealChildCount());
		assertSame(group, a.getParent());

		actions.perform(new UngroupAction(docEditor, new Object[] { group }));
		assertEquals(2, canvas.getRealChildCount());
		assertEquals(bounds, ((VisualMember) canvas.getChildAt(1)).getBounds().getBounds());

		actions.undo();
		assertEquals(1, canvas.getRealChildCount());
		actions.undo();
		assertEquals(2, canvas.getRealChildCount());
		// the members come back as saved copies under their own IDs
		assertEquals(a.getID(), ((VisualMember) canvas.getChildAt(0)).getID());
		assertEquals(bounds, ((VisualMember) canvas.getChildAt(1)).getBounds().getBounds());
	}

	/** Undoing a filter change on two members gives each member back its own filters. */
	@Test
	public void undoOfAFilterChangeRestoresEachMembersFilters() throws Exception {
		ImageFilter[] gray = new ImageFilter[] { new GrayScale() };
		ImageFilter[] negative = new ImageFilter[] { new Negative() };
		a.setImageFilter(gray);
		b.setImageFilter(negative);
		actions.perform(new SetImageFilterAction(docEditor, new Object[] { a, b }, new ImageFilter[] { new Sepia() }));

		actions.undo();
		assertSame(gray, a.getImageFilter());
		assertSame(negative, b.getImageFilter());
	}

	/** Undoing an unclip that made shapes from the clippings gives the member its clipping back. */
	@Test
	public void undoOfAnUnclipIntoAShapeRestoresTheClipping() throws Exception {
		a.setClipping(new Rectangle(12, 12, 5, 5));
		Rectangle clip = a.getClipping().getBounds();
		docEditor.getSelectionModel().setSelection(new Object[] { a });
		actions.perform(new SetClipAction(docEditor, new Object[] { a }, true));
		assertNull(a.getClipping());
		assertEquals(3, canvas.getRealChildCount());

		actions.undo();
		assertEquals(2, canvas.getRealChildCount());
		assertEquals(clip, a.getClipping().getBounds());
	}

	/** Undoing auto-align on a canvas that has a grid but had snapping off turns snapping off again. */
	@Test
	public void undoOfAutoAlignRestoresSnappingOff() throws Exception {
		canvas.getGuides().setGrid(canvas.getGridSize(), canvas.getResolution());
		canvas.getGuides().setGridSnapOn(false);
		actions.perform(new ChangeGridAction(docEditor, canvas, ChangeGridAction.TYPE_CHANGE_AUTOALIGN, true));
		assertTrue(canvas.getGuides().isGridSnapOn());

		actions.undo();
		assertFalse(canvas.getGuides().isGridSnapOn());
	}

	/** A member after one on a constraining frame is moved freely on its own, unconstrained frame. */
	@Test
	public void moveOfAMemberOnAnUnconstrainedCanvasIsNotClamped() throws Exception {
		VisualCanvas other = new VisualCanvas(Color.white, 200, 100);
		VisualShape c = new VisualShape(new Rectangle(150, 10, 20, 20), true);
		other.add(c);
		// two frames of one animation
		VisualCanvasGroup frames = new VisualCanvasGroup(true);
		frames.add(canvas);
		frames.add(other);
		canvas.setConstrainingChildren(true);
		Rectangle aBounds = a.getBounds().getBounds();
		Rectangle cBounds = c.getBounds().getBounds();
		actions.perform(new SetTransformAction(docEditor, new Object[] { a, c },
			AffineTransform.getTranslateInstance(100, 0), false, null));
		aBounds.translate(100, 0);
		cBounds.translate(100, 0);
		assertEquals(aBounds, a.getBounds().getBounds());
		assertEquals(cBounds, c.getBounds().getBounds());
	}

	/** A file dropped together with an image on the canvas's panel gives two new members. */
	@Test
	public void dropOfAFileWithAnImageAddsBoth() throws Exception {
		ImageUtilities.initialize(false);
		// the programs set up their preferences before any panel is made
		if (PreferenceManager.roaming == null) PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		DroppableVisualCanvasPanel panel = new DroppableVisualCanvasPanel(docEditor, canvas);

		File file = File.createTempFile("drop", ".png");
		file.deleteOnExit();
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", file);
		List dropped = new Vector();
		dropped.add(file);
		dropped.add(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB));
		final Transferable t = new JavaObjectTransferable(dropped);
		panel.drop(new DropTargetDropEvent(panel.getDropTarget().getDropTargetContext(), new Point(5, 5),
				DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			public Transferable getTransferable() { return t; }
			public DataFlavor[] getCurrentDataFlavors() { return t.getTransferDataFlavors(); }
			public void acceptDrop(int action) {}
			public void dropComplete(boolean success) {}
		});
		// a and b, and the two dropped
		assertEquals(4, canvas.getRealChildCount());
	}
}
