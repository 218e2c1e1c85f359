/*
 * Drives the batch conversion dialog from the test thread. The test opens the dialog, picks the
 * source and destination folders through its file choosers, asks for a fit to 10 pixels, converts,
 * and waits for the output. The source folder holds a real 40x20 PNG and a text file named as a
 * PNG, and only the converted real picture is checked.
 */
package com.t4l.image.batch;

import static org.junit.Assert.*;

import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The batch conversion dialog converting images made for the test, passing over a file that is not one.
 */
public class BatchConvertGuiTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Polls the condition every 50 ms and fails the test once 15 seconds pass without it holding.
	 */
	static void waitFor(Condition c) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!c.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Waits for a showing window that holds a component of the given type. */
	static Component find(final Class type) throws Exception {
		// A one-element array lets the anonymous Condition store what it finds for the caller.
		final Component[] found = new Component[1];
		waitFor(new Condition() {
			public boolean holds() {
				Window[] w = Window.getWindows();
				for (int i = 0; i < w.length && found[0] == null; i++) {
					if (w[i].isShowing()) {
						found[0] = find(w[i], type);
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	static Component find(Component c, Class type) {
		if (type.isInstance(c)) {
			return c;
		}
		if (c instanceof Container) {
			Component[] k = ((Container) c).getComponents();
			for (int i = 0; i < k.length; i++) {
				Component r = find(k[i], type);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	static void chooseWith(final JButton b, final File f) throws Exception {
		// The click opens a modal chooser, so it is posted with invokeLater; the test thread then
		// waits for the chooser to show and approves the file on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
		final JFileChooser fc = (JFileChooser) find(JFileChooser.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				fc.setSelectedFile(f);
				fc.approveSelection();
			}
		});
	}

	@Test
	public void convert() throws Exception {
		PreferenceManager.initialize("Batch Test.pref", null);
		ImageUtilities.initialize(true);
		File src = tmp.newFolder("originals");
		final File dest = tmp.newFolder("converted");
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", new File(src, "wide.png"));
		Files.write(new File(src, "bad.png").toPath(), "not a picture".getBytes());

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				BatchConvert.convert(null);
			}
		});
		final BatchConvert d = (BatchConvert) find(BatchConvert.class);
		assertFalse(d.convertButton.isEnabled());
		chooseWith(d.srcChooser, src);
		chooseWith(d.dstChooser, dest);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				d.scaleSelector.setSelectedItem(d.scaleTypeToFit);
				// Fitting 40x20 within 10 keeps the 2:1 shape, giving the 10x5 checked below.
				d.scaleValue.setValue(new Integer(10));
				d.convertButton.doClick();
			}
		});
		// The output name takes the lowercased first writable type of the dialog's toolkit.
		final String suffix = d.getImageToolkit().getWriteableFileTypes()[0].toLowerCase();
		final File out = new File(dest, "wide." + suffix);
		waitFor(new Condition() {
			public boolean holds() {
				// Waits for the file and for the convert button to be enabled again, which was off
				// before the folders were chosen.
				return out.exists() && d.convertButton.isEnabled();
			}
		});
		BufferedImage bi = ImageUtilities.createBufferedImage(out);
		assertEquals(10, bi.getWidth());
		assertEquals(5, bi.getHeight());

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				d.exitButton.doClick();
			}
		});
		assertFalse(d.isShowing());
	}
}
