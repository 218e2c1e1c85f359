/*
 * Builds the panel for the default movie frame size, with two bounded integer fields for width and
 * height, and stores both as one Dimension under "Frames.frameDimension" in
 * PreferenceManager.roaming. It also defines MOVIE_PREF, the group name that FramePreference
 * passes to join this group. load shows the stored size, or 800x600 if none is stored. save
 * requires each side to lie in 16..1280 and otherwise throws an IllegalArgumentException with the
 * combined messages before writing anything.
 */
package com.t4l.frames.preferences;

import com.t4l.frames.preferences.resources.Messages;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.IntegerPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class MoviePreference extends Preference {
	/**
	 * The localized group label also serves as the group key shared with FramePreference; it is
	 * resolved once, when the class loads.
	 */
	public static String MOVIE_PREF = Messages.getString("MoviePreference.MovieOptionsGroup"); //$NON-NLS-1$
	JPanel panel;
	JLabel customSize = new JLabel(Messages.getString("MoviePreference.DefaultSizeLabel")); //$NON-NLS-1$
	JLabel widthLabel = new JLabel(Messages.getString("MoviePreference.WidthLabel")); //$NON-NLS-1$
	JLabel heightLabel = new JLabel(Messages.getString("MoviePreference.HeightLabel")); //$NON-NLS-1$
	/**
	 * These IntegerPanel bounds of 16 and 1280 match the range that save enforces.
	 */
	IntegerPanel widthField = new IntegerPanel(16, 1280);
	IntegerPanel heightField = new IntegerPanel(16, 1280);

	public MoviePreference() {
		super(Messages.getString("MoviePreference.MovieSettingsLabel"), MOVIE_PREF); //$NON-NLS-1$
		panel = new JPanel(new GridBagLayout());
		// Row 0 holds the heading, and each row below pairs a right-aligned label with its field;
		// the 7-to-1 weights give most of the extra width to the fields.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		panel.add(customSize, c);
		c.gridy++;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 1;
		panel.add(widthLabel, c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 7;
		panel.add(widthField, c);
		c.gridy++;
		c.gridx = 0;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 1;
		panel.add(heightLabel, c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 7;
		panel.add(heightField, c);

		
		c.gridx = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridy++;
		c.weightx = 1;
		c.gridy++;
		// An empty filler panel takes the leftover height so the rows stay at the top.
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		panel.add(new JPanel(), c);
	}

	@Override
	public JPanel getPanel() {
		return panel;
	}

	@Override
	public void load() throws Exception {
		Dimension d = PreferenceManager.roaming.getDimension("Frames.frameDimension", new Dimension(800, 600)); //$NON-NLS-1$
		widthField.setInt(d.width);
		heightField.setInt(d.height);
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean save() throws Exception {
		int w = widthField.getInt();
		int h = heightField.getInt();
		String errors = ""; //$NON-NLS-1$
		// For example, 800x600 passes, and a width of 10 or 1300 fails; if both sides fail, both
		// messages appear.
		if (w < 16 || w > 1280)
			errors += Messages.getString("MoviePreference.WidthError");
		if (h < 16 || h > 1280)
			errors += Messages.getString("MoviePreference.HeightError");
		if (errors.length() > 0)
			throw new IllegalArgumentException(errors);
		Dimension d = null;
		if (w > -1 && h > -1)
			d = new Dimension(w, h);
		// Width and height are stored together as a single Dimension under one key.
		PreferenceManager.roaming.setDimension("Frames.frameDimension", d); //$NON-NLS-1$
		return false;
	}
}
