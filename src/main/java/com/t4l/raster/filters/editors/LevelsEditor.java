/*
 * Builds a Swing panel that edits a Levels filter's high, mid and low values for one channel at a
 * time, chosen in a combo box of all colors, red, green or blue. Each event maps the selected
 * label to a Levels mode constant and reads or writes the filter for that mode; any label other
 * than red, green or blue falls back to MODE_ALL. Changing the channel reloads the three sliders
 * from the filter, and slider moves are written back and announced through fireChangeListener. The
 * editor's adjustingControls flag stops these updates from triggering one another.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Levels;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Provides editing capabilities for <code>Levels</code>
 * 
 *  
 */
public class LevelsEditor extends ImageFilterEditor {

	String HIGH_LABEL = "High:";
	String MID_LABEL = "Mid:";
	String LOW_LABEL = "Low:";
	String CHANNEL_LABEL = "Channel:";

	String ALLCOLORS = "All Colors";
	String RED = "Red";
	String GREEN = "Green";
	String BLUE = "Blue";

	Levels filter;
	SimplePanel simplePanel;

	public LevelsEditor(Levels filter) {
		super(filter);
		this.filter = filter;
		simplePanel = new SimplePanel(this);
	}

	/**
	 * Shared by all three listeners and updatePanel; it is true while one of them runs, so slider
	 * and combo changes made in code are not handled again.
	 */
	boolean adjustingControls = false;

	static class SimplePanel extends JPanel {
		JComboBox channelBox;
		FloatSlider highSlider;
		FloatSlider midSlider;
		FloatSlider lowSlider;

		ChangeListener changeListener;

		final LevelsEditor owner;

		public void updatePanel() {
			owner.adjustingControls = true;
			String sel = (String) channelBox.getSelectedItem();
			int t = -1;
			if (sel.equals(owner.RED))
				t = Levels.MODE_RED;
			else if (sel.equals(owner.GREEN))
				t = Levels.MODE_GREEN;
			else if (sel.equals(owner.BLUE))
				t = Levels.MODE_BLUE;
			else
				t = Levels.MODE_ALL;

			// Example: with Red selected, t is MODE_RED and the sliders show getHigh(MODE_RED),
			// getMid(MODE_RED) and getLow(MODE_RED).
			highSlider.setFloatValue(owner.filter.getHigh(t));
			midSlider.setFloatValue(owner.filter.getMid(t));
			lowSlider.setFloatValue(owner.filter.getLow(t));
			owner.adjustingControls = false;
		}

		public SimplePanel(LevelsEditor editor) {
			super(new GridBagLayout());
			owner = editor;

			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (owner.adjustingControls)
						return;

					owner.adjustingControls = true;

					String sel = (String) channelBox.getSelectedItem();
					int t = -1;
					if (sel.equals(owner.RED))
						t = Levels.MODE_RED;
					else if (sel.equals(owner.GREEN))
						t = Levels.MODE_GREEN;
					else if (sel.equals(owner.BLUE))
						t = Levels.MODE_BLUE;
					else
						t = Levels.MODE_ALL;

					Object obj = e.getSource();

					if (obj == highSlider) {
						owner.filter.setHigh(t, highSlider.getFloatValue());
						// Keeps low no greater than high: dragging high to 0.3 while low is 0.5
						// moves the low slider to 0.3. Because adjustingControls is set, that
						// slider's own event is ignored, so the filter's low value is written here
						// directly.
						if (highSlider.getFloatValue() <= lowSlider
								.getFloatValue()) {
							lowSlider.setFloatValue(highSlider.getFloatValue());
							owner.filter.setLow(t, lowSlider.getFloatValue());
						}
					} else if (obj == midSlider) {
						owner.filter.setMid(t, midSlider.getFloatValue());
					} else if (obj == lowSlider) {
						owner.filter.setLow(t, lowSlider.getFloatValue());
						// Mirror of the high case: raising low to 0.7 above a high of 0.6 lifts
						// high to 0.7 and stores it in the filter. The test uses <=, so equal
						// values also take this branch, which leaves them unchanged.
						if (highSlider.getFloatValue() <= lowSlider
								.getFloatValue()) {
							highSlider.setFloatValue(lowSlider.getFloatValue());
							owner.filter.setHigh(t, highSlider.getFloatValue());
						}
					}

					owner.fireChangeListener(e);
					owner.adjustingControls = false;
				}
			};

			String list[] = { editor.ALLCOLORS, editor.RED, editor.GREEN,
					editor.BLUE };
			// Index 0, All Colors, is selected before the action listener is added, so this
			// initial selection triggers no refresh.
			channelBox = new JComboBox<>(list);
			channelBox.setSelectedIndex(0);
			channelBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (owner.adjustingControls)
						return;

					owner.adjustingControls = true;

					String sel = (String) channelBox.getSelectedItem();
					int t = -1;
					if (sel.equals(owner.ALLCOLORS))
						t = Levels.MODE_ALL;
					else if (sel.equals(owner.RED))
						t = Levels.MODE_RED;
					else if (sel.equals(owner.GREEN))
						t = Levels.MODE_GREEN;
					else if (sel.equals(owner.BLUE))
						t = Levels.MODE_BLUE;

					// Only a label matching one of the four entries refreshes the sliders;
					// updatePanel clears adjustingControls itself on return, and the next line
					// clears it again.
					if (t > -1)
						updatePanel();
					owner.adjustingControls = false;
				}
			});

			highSlider = new FloatSlider(0f, 1f);
			highSlider.addChangeListener(changeListener);

			midSlider = new FloatSlider(0f, 1f);
			midSlider.addChangeListener(changeListener);

			lowSlider = new FloatSlider(0f, 1f);
			lowSlider.addChangeListener(changeListener);

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0;
			c.weighty = 0.0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			add(new JLabel(editor.CHANNEL_LABEL), c);

			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			add(channelBox, c);

			c.gridy++;
			c.gridx = 0;
			c.weighty = 0.0;
			c.weightx = 0.0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			add(new JLabel(editor.HIGH_LABEL), c);

			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			add(highSlider, c);

			c.gridy++;
			c.gridx = 0;
			c.weighty = 0.0;
			c.weightx = 0.0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			add(new JLabel(editor.MID_LABEL), c);

			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			add(midSlider, c);

			c.gridy++;
			c.gridx = 0;
			c.weighty = 0.0;
			c.weightx = 0.0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			add(new JLabel(editor.LOW_LABEL), c);

			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			add(lowSlider, c);

			// eats up any extra space
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1.0;
			add(new JPanel(), c);

		}

	}

	public JPanel getPanel() {
		return simplePanel;
	}

	public void updatePanel() {
		simplePanel.updatePanel();
	}

	/**
	 * Swaps the filter without refreshing the sliders; call updatePanel afterwards so they show
	 * the new filter's values for the selected channel. A null argument fails instanceof and
	 * throws NullPointerException at getName.
	 */
	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof Levels) {
			this.filter = (Levels) filter;
		} else {
			String EX = "Trying to set an unknown ImageFilter: ";
			throw new IllegalArgumentException(EX + filter.getName());
		}
	}
}
