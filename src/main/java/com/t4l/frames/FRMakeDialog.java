/*
 * Builds the modal dialog that turns a window's animation into a file. Each of the three exporters
 * adds one combo entry per movie type it reports, and a final image-sequence entry follows; the
 * vectors exporters and types are read at the combo's selected index. OK asks for a file, or a
 * folder for a sequence, and hides the dialog, after which showDialog starts a MakeThread that
 * calls make off the event thread. make hands the file to the chosen exporter or writes numbered
 * JPEG frames itself, and the chosen type is stored in the roaming preferences and selected again
 * the next time.
 */
package com.t4l.frames;

import com.t4l.UserCancelledException;
import com.t4l.animation.FrameAnimationExport;
import com.t4l.animation.export.AnimationExporter;
import com.t4l.animation.export.GifAnimationExporter;
import com.t4l.animation.export.QTAnimationExporter;
import com.t4l.animation.export.SWFAnimationExporter;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.window.WindowManager;

import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The make dialog: the user picks the kind of file the animation becomes (a movie through the
 * movie exporters, an animated GIF, a SWF file, or a sequence of JPEG images), may edit that
 * kind's settings, and then names the file.
 */
class FRMakeDialog extends JDialog implements ActionListener
{
	/** The file type of an image sequence; it has no exporter. */
	static final String SEQUENCE = "sequence";

	final FRWindow w;
	/**
	 * exporters, types and the items of typeBox are filled together in the same order, so index i
	 * of each describes the same choice; the sequence entry holds a null exporter.
	 */
	final Vector exporters = new Vector();
	final Vector types = new Vector();
	final JComboBox typeBox = new JComboBox();
	final JButton settings = new JButton(FRWindow.strings.get("MakeSettingsButton"));
	final JButton ok = new JButton(FRWindow.strings.get("MakeButton"));
	final JButton cancel = new JButton(FRWindow.strings.get("CancelButton"));
	/**
	 * Stays null until OK gets a file from the chooser; cancelling sets it back to null, which is
	 * how showDialog tells that nothing should be made.
	 */
	File file;

	FRMakeDialog(FRWindow w)
	{
		super(w, FRWindow.strings.get("MakeDialogTitle"), true);
		this.w = w;
		addExporter(new QTAnimationExporter());
		addExporter(new GifAnimationExporter());
		addExporter(new SWFAnimationExporter());
		// The sequence entry is added after every exporter, so its exporter slot is null, and
		// getExporter returns null for it.
		exporters.add(null);
		types.add(SEQUENCE);
		typeBox.addItem(FRWindow.strings.get("MakeTypeSequence"));
		// A stored type is restored only if some entry still lists it; a type that no exporter
		// reports any more leaves the combo on its first entry.
		String last = PreferenceManager.roaming.getString("Frames.makeType", null);
		if (last != null && types.indexOf(last) != -1) typeBox.setSelectedIndex(types.indexOf(last));

		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0; c.insets = new Insets(5, 5, 5, 5); c.anchor = GridBagConstraints.EAST;
		p.add(new JLabel(FRWindow.strings.get("MakeTypeLabel")), c);
		c.gridx++; c.anchor = GridBagConstraints.WEST; c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1;
		p.add(typeBox, c);
		c.gridx++; c.weightx = 0;
		p.add(settings, c);
		JPanel buttons = new JPanel();
		buttons.add(cancel);
		buttons.add(ok);
		c.gridx = 0; c.gridy++; c.gridwidth = 3; c.anchor = GridBagConstraints.EAST; c.fill = GridBagConstraints.NONE;
		p.add(buttons, c);
		setContentPane(p);

		typeBox.addActionListener(this);
		settings.addActionListener(this);
		ok.addActionListener(this);
		cancel.addActionListener(this);
		// Pressing Enter in the dialog acts as the OK button.
		getRootPane().setDefaultButton(ok);
		// Called before pack and before any event, so the settings button already matches the
		// restored selection.
		updateSettingsButton();
		pack();
		setResizable(false);
		WindowManager.centerWindow(this);
	}

	private void addExporter(AnimationExporter e)
	{
		String[] t = e.getMovieTypes();
		for (int i = 0; i < t.length; i++)
		{
			exporters.add(e);
			types.add(t[i]);
			// Every movie type adds its own entry, so one exporter that reports two types fills
			// two slots holding the same exporter.
			typeBox.addItem(FRWindow.strings.get("MakeType", t[i].toUpperCase()));
		}
	}

	private void updateSettingsButton()
	{
		AnimationExporter e = getExporter();
		// Enabled only when there is an exporter and it reports the type as editable, so the
		// sequence entry always disables it.
		settings.setEnabled(e != null && e.isMovieTypeEditable(getFileType()));
	}

	/** The exporter of the chosen type, or null for an image sequence. */
	AnimationExporter getExporter()
	{
		return (AnimationExporter)exporters.get(typeBox.getSelectedIndex());
	}

	String getFileType()
	{
		return (String)types.get(typeBox.getSelectedIndex());
	}

	/** The file (or, for a sequence, the folder) chosen, or null if the user cancelled. */
	File getFile()
	{
		return file;
	}

	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		if (src == typeBox)
			updateSettingsButton();
		else if (src == settings)
			getExporter().editMovieType(getFileType(), w, w.animation, PreferenceManager.roaming);
		else if (src == cancel)
		{
			file = null;
			setVisible(false);
		} else if (src == ok)
		{
			String name = w.docEditor.getName();
			// SEQUENCE is compared by identity; this holds because types stores that same constant
			// and a type restored from the preferences is selected by index, not added again.
			if (getFileType() == SEQUENCE)
				file = MiscIO.saveFolderDialog(null, w, FRWindow.strings.get("MakeSequenceTitle"), name);
			else
				file = MiscIO.saveFileDialog(null, w, name, getFileType());
			// A cancelled chooser leaves the dialog open so the user can pick again or press
			// Cancel.
			if (file == null) return;
			// The type is remembered only once a file has actually been chosen.
			PreferenceManager.roaming.setString("Frames.makeType", getFileType());
			setVisible(false);
		}
	}

	/** Writes the animation in the chosen form; called off the event thread. */
	void make(VisualTreeAnimation animation, FeedbackMonitor m) throws Exception
	{
		AnimationExporter e = getExporter();
		if (e != null)
		{
			// A null result from the exporter means it failed; it is turned into an exception so
			// that MakeThread shows the make error.
			File f = e.exportMovie(animation, null, m, file, PreferenceManager.roaming);
			if (f == null) throw new RuntimeException(FRWindow.strings.get("MakeError", file.getName()));
			return;
		}
		writeSequence(animation, file, m);
	}

	/** Writes each frame of the animation as a numbered JPEG image into the folder. */
	static void writeSequence(VisualTreeAnimation animation, File folder, FeedbackMonitor m) throws Exception
	{
		// The sequence goes into a folder, which is created with its parents if it is not there
		// yet.
		folder.mkdirs();
		int n = animation.getFrameCount();
		// The width handed to addDigits is the number of decimal digits in the frame count, e.g.
		// 120 frames give 3; frames are numbered from 1, not from 0.
		int digits = Integer.toString(n).length();
		// Every image is named from the folder's name without its suffix, followed by a space and
		// the frame number.
		String base = MiscIO.getFileNameWithoutSuffix(folder) + " ";
		if (m != null) m.setMaximum(n);
		for (int i = 0; i < n; i++)
		{
			// Cancelling is checked before each frame; the exception ends the thread quietly
			// because MakeThread ignores it.
			if (m != null && m.isCancelled()) throw new UserCancelledException();
			File f = new File(folder, FrameAnimationExport.addDigits(base, i + 1, digits) + ".jpg");
			// A new RGB image is made for every frame, since JPEG keeps no alpha.
			BufferedImage bi = new BufferedImage(animation.getWidth(), animation.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			animation.paint(g, i);
			g.dispose();
			FrameAnimationExport.exportJPG(bi, f, 0.9f);
			if (m != null) m.setProgress(i + 1);
		}
	}

	/** Shows the dialog and makes the chosen file on its own thread. Runs on the event thread. */
	static void showDialog(FRWindow w)
	{
		FRMakeDialog d = new FRMakeDialog(w);
		// The dialog is modal, so this call returns only once Cancel or a successful OK has hidden
		// it.
		d.setVisible(true);
		// The file is written on its own thread, which leaves the event thread free to repaint the
		// feedback monitor.
		if (d.getFile() != null) new MakeThread(w, d).start();
	}

	static class MakeThread extends Thread
	{
		final FRWindow w;
		final FRMakeDialog d;
		MakeThread(FRWindow w, FRMakeDialog d)
		{
			super("make");
			this.w = w;
			this.d = d;
		}
		public void run()
		{
			FeedbackMonitor m = w.showFeedbackMonitor(FRWindow.strings.get("MakingAnimation"), FRWindow.strings.get("MakeDialogTitle"));
			try
			{
				d.make(w.animation, m);
			} catch (UserCancelledException e)
			{
			} catch (Exception e)
			{
				ErrorManager.println(e);
				com.t4l.swing.MessageDialog.showErrorDialog(w, FRWindow.strings.get("MakeError", d.getFile().getName()));
			} finally
			{
				// The monitor is finished on success, cancellation and error alike.
				m.finish();
			}
		}
	}
}
