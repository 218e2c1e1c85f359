/*
 * Builds a Swing panel for frame display settings (background color, transition frame rate, frame
 * duration and scaling) and moves those values between the panel and PreferenceManager.roaming.
 * load fills the widgets from stored values, using defaults where none are stored. save parses the
 * two text fields and rejects out-of-range values by throwing an IllegalArgumentException that
 * carries every error message, before anything is written. A listener on the scale checkbox
 * enables the proportional-scaling checkbox only while scale-to-fit is selected.
 */
package com.t4l.frames.preferences;

import com.t4l.frames.preferences.resources.Messages;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ColorWell;
import com.t4l.swing.JLabeledTextField;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.Document;

public class FramePreference extends Preference {
	JPanel panel;
	ColorWell bkgnd;
	JLabel bkgndLabel = new JLabel(Messages.getString("FramePreference.BackgroundColor")); //$NON-NLS-1$
	JLabeledTextField transitionRate = new JLabeledTextField(Messages.getString("FramePreference.TransitionFrameRate"), 4); //$NON-NLS-1$
	JLabeledTextField frameTicks = new JLabeledTextField(Messages.getString("FramePreference.FrameDuration"), 4); //$NON-NLS-1$
	JCheckBox scale = new JCheckBox(Messages.getString("FramePreference.ScaleToFit")); //$NON-NLS-1$
	JCheckBox proportionally = new JCheckBox(Messages.getString("FramePreference.ScaleProportionally")); //$NON-NLS-1$

	public FramePreference() {
		// Using MoviePreference.MOVIE_PREF as the group places this panel in the same group as the
		// movie size settings.
		super(Messages.getString("FramePreference.SettingsLabel"), MoviePreference.MOVIE_PREF); //$NON-NLS-1$
		bkgnd = new ColorWell(Color.gray);
		bkgnd.setToolTipText(Messages.getString("FramePreference.BackgroundColorTip")); //$NON-NLS-1$
		panel = new JPanel(new GridBagLayout());
		// Each row puts a right-aligned label in column 0 and a left-aligned control in column 1;
		// from row 3 the checkboxes span both columns.
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 0;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.weighty = 0;
		panel.add(bkgndLabel, c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		panel.add(bkgnd, c);
		c.gridy++;
		c.gridx = 0;
		c.anchor = GridBagConstraints.EAST;
		// JLabeledTextField hands out its label and its field as separate halves, so each can
		// occupy its own grid column.
		panel.add(transitionRate.getLeftHalf(), c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		panel.add(transitionRate.getRightHalf(), c);
		c.gridy++;
		c.gridx = 0;
		c.anchor = GridBagConstraints.EAST;
		panel.add(frameTicks.getLeftHalf(), c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		panel.add(frameTicks.getRightHalf(), c);
		c.gridx = 0;
		c.gridy++;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 2;
		panel.add(scale, c);
		c.gridy++;
		panel.add(proportionally, c);
		c.gridy++;
		// An empty panel takes all the extra width and height, which keeps the real rows packed at
		// the top-left.
		c.weighty = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.BOTH;
		panel.add(new JPanel(), c);
		// Keeps proportional scaling editable only while scale-to-fit is checked.
		scale.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				proportionally.setEnabled(scale.isSelected());
			}
		});

	}

	@Override
	public JPanel getPanel() {
		return panel;
	}

	@Override
	public void load() throws Exception {
		bkgnd.setColor(PreferenceManager.roaming.getColor("Frames.frameBackground", Color.black)); //$NON-NLS-1$
		scale.setSelected(PreferenceManager.roaming.getBoolean("Frames.scaleToFit", true)); //$NON-NLS-1$
		// Sets the enabled state from the same stored flag, because setSelected fires no change
		// event when the state is already the stored one.
		proportionally.setEnabled(PreferenceManager.roaming.getBoolean("Frames.scaleToFit", true)); //$NON-NLS-1$
		proportionally.setSelected(PreferenceManager.roaming.getBoolean("Frames.scaleProportionally", true)); //$NON-NLS-1$
		// With nothing stored, the rate shows 24 and the duration shows 0.5, and the background is
		// black, replacing the gray set in the constructor.
		transitionRate.setText(Integer.toString(PreferenceManager.roaming.getInt("Frames.transitionRate", 24))); //$NON-NLS-1$
		frameTicks.setText(Float.toString(PreferenceManager.roaming.getFloat("Frames.frameTicks", 0.5f))); //$NON-NLS-1$
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean save() throws Exception {
		// The helpers return -1 for text they cannot parse, and -1 then fails the range checks
		// below.
		int tRate = getInt(transitionRate);
		float fTicks = getFloat(frameTicks);
		String errors = ""; //$NON-NLS-1$
		// For example, a rate of 0, 31 or unparseable text (-1) fails, and 24 passes; a duration
		// of 0 or -1 fails, and 0.5 passes.
		if (tRate < 1 || tRate > 30)
			errors += Messages.getString("FramePreference.RateError");
		if (fTicks < 0.0001)
			errors += Messages.getString("FramePreference.DurationError");
		// Messages are concatenated so that every problem is reported at once, and no value is
		// stored if any check fails.
		if (errors.length() > 0)
			throw new IllegalArgumentException(errors);

		PreferenceManager.roaming.setColor("Frames.frameBackground", bkgnd.getColor()); //$NON-NLS-1$
		PreferenceManager.roaming.setBoolean("Frames.scaleToFit", scale.isSelected()); //$NON-NLS-1$
		PreferenceManager.roaming.setBoolean("Frames.scaleProportionally", proportionally.isSelected()); //$NON-NLS-1$
		PreferenceManager.roaming.setInt("Frames.transitionRate", tRate); //$NON-NLS-1$
		PreferenceManager.roaming.setFloat("Frames.frameTicks", fTicks); //$NON-NLS-1$
		return false;
	}

	/**
	 * Unwraps the inner text field and delegates to the JTextField overload.
	 */
	protected int getInt(final JLabeledTextField t) {
		return getInt(t.getTextField());
	}

	/** Returns the field's text as an int, or -1 if it can't be parsed. */
	protected int getInt(final JTextField t) {
		Document d = t.getDocument();
		int i = -1;
		try {
			// Integer.parseInt does not trim, so "abc", "" and " 5" all leave i at -1.
			i = Integer.parseInt(d.getText(0, d.getLength()));
		} catch (Exception e) {
		}
		return i;
	}

	protected float getFloat(final JLabeledTextField t) {
		return getFloat(t.getTextField());
	}

	/** Returns the field's text as a float, or -1 if it can't be parsed. */
	protected float getFloat(final JTextField t) {
		Document d = t.getDocument();
		float f = -1;
		try {
			// Float.parseFloat trims whitespace, so " 0.5" gives 0.5, while "x" or "" leave f at
			// -1.
			f = Float.parseFloat(d.getText(0, d.getLength()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return f;
	}
}
