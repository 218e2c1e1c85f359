/*
 * Drives the batch converter dialog through Swing. setUp writes two 40 by 20 PNGs and a text file
 * into a temporary folder and opens the dialog on the event thread. It finds the converter by
 * walking the showing windows, picks the source and destination folders in file choosers, then
 * chooses BMP (or the first type) at 50 percent. Tests click with invokeLater and poll with
 * waitFor, which gives up after 15 seconds. answer handles the option dialogs that name conflicts
 * raise, and tearDown disposes the window.
 */
package com.t4l.ba;

import static org.junit.Assert.*;

import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The batch converter dialog converting images made for the test.
 */
public class SimpleBatchConverterGuiTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	SimpleBatchConverter c;
	File src;
	File dest;
	String suffix;

	@Before
	public void setUp() throws Exception {
		PreferenceManager.initialize("Batch Test.pref", null);
		ImageUtilities.initialize(true);
		src = tmp.newFolder("originals");
		dest = tmp.newFolder("converted");
		for (int i = 0; i < 2; i++) {
			ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", new File(src, "img" + i + ".png"));
		}
		FileOutputStream out = new FileOutputStream(new File(src, "notes.txt"));
		out.write("not an image".getBytes());
		out.close();

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SimpleBatchConverter.makeDialog(null, "Batch", null);
			}
		});
		// find polls, because invokeLater returns before the dialog is showing.
		c = (SimpleBatchConverter) find(SimpleBatchConverter.class);
		// choose the originals and the destination
		clickLater(c.sourcePanel.changeButton);
		// The click is queued rather than awaited, so this thread is free to find and work the
		// chooser it opens.
		choose(src);
		clickLater(c.destPanel.changeButton);
		choose(dest);
		// Options are set only once the folder choices have enabled the convert button.
		waitFor(new Condition() {
			public boolean holds() {
				return c.convertButton.isEnabled();
			}
		});
		// bitmaps at half size
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				c.optionsPanel.typeOptions.setSelectedItem(pickType());
				// Size choice 1 with 50 percent turns the 40 by 20 originals into 20 by 10.
				c.optionsPanel.sizeOptions.setSelectedIndex(1);
				c.optionsPanel.percentSpinner.setValue(new Double(50));
			}
		});
		// The suffix comes from the chosen type, lower case, and out() uses it to name the
		// converted files.
		suffix = c.optionsPanel.getFileType().toLowerCase();
	}

	Object pickType() {
		for (int i = 0; i < c.optionsPanel.typeOptions.getItemCount(); i++) {
			Object o = c.optionsPanel.typeOptions.getItemAt(i);
			// Types are matched on their text, ignoring case.
			if (o.toString().equalsIgnoreCase("bmp")) {
				return o;
			}
		}
		// If no BMP type is offered, the first type is used.
		return c.optionsPanel.typeOptions.getItemAt(0);
	}

	@After
	public void tearDown() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				SwingUtilities.getWindowAncestor(c).dispose();
			}
		});
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(Condition c) throws Exception {
		// Each check past the 15 second deadline fails the test with "timed out".
		long end = System.currentTimeMillis() + 15000;
		while (!c.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Waits for a showing window that holds a component of the given type. */
	static Component find(final Class type) throws Exception {
		final Component[] found = new Component[1];
		waitFor(new Condition() {
			public boolean holds() {
				Window[] w = Window.getWindows();
				// The search stops at the first showing window that holds a match.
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
		// Depth first, the component itself before its children, returning the first match.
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

	static void choose(final File f) throws Exception {
		final JFileChooser fc = (JFileChooser) find(JFileChooser.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Selecting and approving on the event thread stands in for the user's choice.
				fc.setSelectedFile(f);
				fc.approveSelection();
			}
		});
	}

	static void clickLater(final JButton b) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	/** Answers the next option dialog. */
	static void answer(int option) throws Exception {
		final JOptionPane pane = (JOptionPane) find(JOptionPane.class);
		final Integer value = new Integer(option);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Setting the pane's value is the choice the option dialog acts on.
				pane.setValue(value);
			}
		});
		// the next answer must not find this dialog again
		waitFor(new Condition() {
			public boolean holds() {
				return !pane.isShowing();
			}
		});
	}

	void waitUntilDone() throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				// A run is finished once convert is enabled again and the cancel button reads
				// Close.
				return c.convertButton.isEnabled() && c.cancelButton.getText().equals("Close");
			}
		});
	}

	File out(String name) {
		return new File(dest, name + "." + suffix);
	}

	/** Converts both images and reads back the first. */
	BufferedImage convertAll() throws Exception {
		clickLater(c.convertButton);
		waitFor(new Condition() {
			public boolean holds() {
				// The wait is for img1, then for the end of the run, before img0 is read.
				return out("img1").exists();
			}
		});
		waitUntilDone();
		BufferedImage bi = ImageUtilities.createBufferedImage(out("img0"));
		return bi;
	}

	@Test
	public void convert() throws Exception {
		BufferedImage bi = convertAll();
		// 40 by 20 at 50 percent gives 20 by 10.
		assertEquals(20, bi.getWidth());
		assertEquals(10, bi.getHeight());
		// Only the two images are converted; the text file is not.
		assertEquals(2, dest.list().length);
	}

	@Test
	public void cancellingTheFolderChooserKeepsTheFolder() throws Exception {
		clickLater(c.sourcePanel.changeButton);
		final JFileChooser fc = (JFileChooser) find(JFileChooser.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The destination is selected and then cancelled, so it must not become the
				// source.
				fc.setSelectedFile(dest);
				fc.cancelSelection();
			}
		});
		// the click that opened the chooser ends before this runs
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertFalse(fc.isShowing());
		// The source folder is still the one chosen in setUp.
		assertEquals(src, c.sourcePanel.getFolder());
	}

	@Test
	public void fitToADecimalWidth() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				c.optionsPanel.sizeOptions.setSelectedIndex(2);
				// Size choice 2 with width 30.5 and height 10 is expected to give 30 by 10.
				c.optionsPanel.widthOptions.setSelectedItem("30.5");
				c.optionsPanel.heightOptions.setSelectedItem("10");
			}
		});
		BufferedImage bi = convertAll();
		assertEquals(30, bi.getWidth());
		assertEquals(10, bi.getHeight());
	}

	@Test
	public void nameConflictChoices() throws Exception {
		// A one-byte file at img0's output name makes the conversion ask about the conflict.
		FileOutputStream o = new FileOutputStream(out("img0"));
		o.write(1);
		o.close();

		// cancel: nothing is converted
		clickLater(c.convertButton);
		answer(JOptionPane.CANCEL_OPTION);
		waitUntilDone();
		// After cancel only the planted file is there.
		assertEquals(1, dest.list().length);

		// don't replace: the new image gets a free name
		clickLater(c.convertButton);
		answer(JOptionPane.NO_OPTION);
		waitUntilDone();
		// Answering no keeps the planted byte and writes the new image under the free name "img0
		// 2".
		assertEquals(1, out("img0").length());
		assertNotNull(ImageUtilities.createBufferedImage(out("img0 2")));
		assertTrue(out("img1").exists());

		// replace
		clickLater(c.convertButton);
		answer(JOptionPane.YES_OPTION);
		waitUntilDone();
		assertNotNull(ImageUtilities.createBufferedImage(out("img0")));
		// Yes replaces img0, leaving img0, img0 2 and img1.
		assertEquals(3, dest.list().length);
	}

	@Test
	public void cancelWhileRunningThenClose() throws Exception {
		// An empty file at img0's name makes the run stop at the conflict question.
		FileOutputStream o = new FileOutputStream(out("img0"));
		o.close();
		clickLater(c.convertButton);
		// While the question is up the run is still going, so the button reads Cancel.
		find(JOptionPane.class);
		assertEquals("Cancel", c.cancelButton.getText());
		clickLater(c.cancelButton);
		answer(JOptionPane.YES_OPTION);
		waitUntilDone();
		// Nothing was converted; only the planted file is there.
		assertEquals(1, dest.list().length);

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// After the run the same button reads Close, and clicking it hides the dialog.
				c.cancelButton.doClick();
			}
		});
		assertFalse(c.isShowing());
	}
}
