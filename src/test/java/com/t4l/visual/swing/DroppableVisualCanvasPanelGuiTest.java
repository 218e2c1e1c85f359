package com.t4l.visual.swing;

import static org.junit.Assert.*;

import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.datatransfer.JavaObjectTransferable;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Test;

public class DroppableVisualCanvasPanelGuiTest {

	/** A file dropped together with an image gives two new members on the canvas. */
	@Test
	public void dropOfAFileWithAnImageAddsBoth() throws Exception {
		ImageUtilities.initialize(false);
		// the programs set up their preferences before any panel is made
		if (PreferenceManager.roaming == null) PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		Repaintable repaintable = new Repaintable() {
			public Rectangle getBounds(Object[] obj) { return new Rectangle(); }
			public void repaint(Object obj) {}
			public void repaint(Object[] obj) {}
			public void repaint(Rectangle r) {}
			public void repaintAll() {}
		};
		ActionManager actions = new ActionManager();
		SimpleDocumentEditor docEditor = new SimpleDocumentEditor(null, new SimpleSelectionModel(), actions, null, repaintable);
		actions.setDocumentEditor(docEditor);
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 100);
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
		assertEquals(2, canvas.getRealChildCount());
	}
}
