/*
 * Opens the drawing program's main frame once for all tests, then adds a 100x50 rectangle, selects
 * it, and drives the rotation and shadow editors found in the frame's editing panel. Each edit
 * runs on the Swing event thread through invokeAndWait, and the results are read back from both
 * the shape and the editor. The rotation test checks that relative turns add up, that an absolute
 * angle replaces them and that undo steps back.
 */
package com.t4l.editor;

import static org.junit.Assert.*;

import com.t4l.awt.CoolShapes;
import com.t4l.awt.Patterns;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.twist.Twist;
import com.t4l.twist.TwistFrame;
import com.t4l.twist.editor.TwistRotatableEditor;
import com.t4l.twist.editor.TwistShadowEditor;
import com.t4l.util.Strings;
import com.t4l.visual.VisualShape;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rotation and shadow editors of the drawing program, acting on its selection.
 */
public class RotatableEditorGuiTest {
	/**
	 * Shared by all tests; set once by makeFrame on the event thread.
	 */
	static TwistFrame frame;

	@BeforeClass
	public static void makeFrame() throws Exception {
		Twist.editorStrings = new Strings("com/t4l/twist/editor/Editors");
		Twist.strings = new Strings("com/t4l/twist/resources/Main");
		// the media folders the program looks for beside itself
		File media = File.createTempFile("rotate", "media");
		media.delete();
		new File(media, "Patterns").mkdirs();
		new File(media, "Cool Shapes").mkdirs();
		String dir = System.getProperty("user.dir");
		// The initializers below run while user.dir points at the temp folder, and the old value
		// is put back afterwards so later code sees the real working directory.
		System.setProperty("user.dir", media.getPath());
		ImageUtilities.initialize(false);
		FileManager.initialize("Rotate tmp.log");
		MiscIO.initialize();
		Patterns.initialize();
		CoolShapes.initialize();
		System.setProperty("user.dir", dir);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame = new TwistFrame(null);
				frame.setVisible(true);
			}
		});
	}

	/**
	 * Returns the first editor of the given type, failing the test if none is present; the return
	 * after fail is never reached.
	 */
	static Editor editor(Class type) {
		Editor[] editors = frame.getEditingPanel().getObjectEditors();
		for (int i = 0; i < editors.length; i++)
			if (type.isInstance(editors[i])) return editors[i];
		fail(type.getName());
		return null;
	}

	static VisualShape square() throws Exception {
		final VisualShape s = new VisualShape(new Rectangle2D.Float(10, 10, 100, 50), true);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.add(s, 1, false, false);
				frame.getSelectionModel().setSelection(new Object[] { s });
			}
		});
		return s;
	}

	/** Turns are added up about the selection's center; an absolute angle replaces them; undo goes back. */
	@Test
	public void rotationsAddUpAndUndo() throws Exception {
		final VisualShape s = square();
		final RotatableEditor rotate = (RotatableEditor) editor(TwistRotatableEditor.class);
		final Rectangle2D before = s.getBounds();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				assertTrue(rotate.shouldShow());
				// A clockwise step then a relative 30 degree turn: 90 + 30 = 120, with the center
				// kept where it was.
				rotate.rotateClockwise();
				rotate.rotate(30, false, null);
			}
		});
		assertEquals(120, s.getRotation(), .01);
		assertEquals(before.getCenterX(), s.getBounds().getCenterX(), .01);
		assertEquals(120, rotate.getRotation(), .01);

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				rotate.rotate(-45, true, null);
			}
		});
		assertEquals(-45, s.getRotation(), .01);

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Undoing twice removes the absolute -45 and then the 30 degree turn, leaving the
				// 90 of the clockwise step.
				frame.getActionManager().undo();
				frame.getActionManager().undo();
			}
		});
		assertEquals(90, s.getRotation(), .01);
	}

	/** The shadow editor changes the selection's shadow and reads it back. */
	@Test
	public void shadowValuesReachTheSelection() throws Exception {
		final VisualShape s = square();
		final ShadowEditor shadow = (ShadowEditor) editor(TwistShadowEditor.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				shadow.setShadowActive(true);
				shadow.setShadowAlpha(.25f, null);
				shadow.setShadowColor(Color.blue, null);
				shadow.setShadowPosition(20, 1, null);
			}
		});
		assertTrue(s.isShadowActive());
		assertEquals(.25f, s.getShadowAlpha(), .001);
		assertEquals(Color.blue, s.getShadowColor());
		assertEquals(20, s.getShadowOffset(), .001);
		assertTrue(shadow.isShadowActive());
		assertEquals(.25f, shadow.getShadowAlpha(), .001);
		assertFalse(shadow.isGlobal());
	}
}
