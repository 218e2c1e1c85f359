/*
 * Builds a Swing panel with two sliders that edit a LensFlare filter's length and scale, with
 * scale labelled as diameter. Slider moves are written straight into the filter and then announced
 * through the owner's fireChangeListener, while updatePanel copies the filter's values back into
 * the sliders. The editor's shared adjustingControls flag keeps these two directions from feeding
 * each other: whichever side is running sets it, and the other side returns early while it is set.
 * After setImageFilter swaps the filter, updatePanel must be called for the sliders to show the
 * new values.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.LensFlare;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Provides editing capabilities for <code>LensFlare</code>
 *
 *
 */
public class LensFlareEditor extends ImageFilterEditor {

	String DIAMETER_LABEL = "Diameter:";
	String LENGTH_LABEL = "Length:";

	LensFlare filter;
	SimplePanel simplePanel;

	public LensFlareEditor(LensFlare filter) {
		super(filter);
		this.filter = filter;
		simplePanel = new SimplePanel(this);
	}

	/**
	 * Set while the panel is being refreshed from the filter or a slider event is being handled;
	 * the listener returns at once while it is true.
	 */
	boolean adjustingControls = false;


	static class SimplePanel extends JPanel {
		FloatSlider lengthSlider;
		FloatSlider diameterSlider;

		ChangeListener changeListener;

		final LensFlareEditor owner;

		public void updatePanel() {
			owner.adjustingControls = true;
			lengthSlider.setFloatValue(owner.filter.getLength());
			diameterSlider.setFloatValue(owner.filter.getScale());
			owner.adjustingControls = false;
		}

		public SimplePanel(LensFlareEditor editor) {
			super(new GridBagLayout());
			owner = editor;

			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (owner.adjustingControls)
						return;

					owner.adjustingControls = true;

					Object obj = e.getSource();

					if (obj == lengthSlider) {
						owner.filter.setLength(lengthSlider.getFloatValue());
					} else if (obj == diameterSlider) {
						owner.filter.setScale(diameterSlider.getFloatValue());
					}

					// Runs for any event this listener receives, even one whose source is neither
					// slider.
					owner.fireChangeListener(e);
					owner.adjustingControls = false;
				}
			};

			lengthSlider = new FloatSlider(0f, 1f);
			diameterSlider = new FloatSlider(0f, 1f);

			lengthSlider.addChangeListener(changeListener);
			diameterSlider.addChangeListener(changeListener);


			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0;
			c.weighty = 0.0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			add(new JLabel(editor.DIAMETER_LABEL), c);
			c.gridy++;
			add(new JLabel(editor.LENGTH_LABEL), c);

			c.gridy = 0;
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			add(diameterSlider, c);
			c.gridy++;
			add(lengthSlider, c);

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

	public void setImageFilter(ImageFilter filter) {
		// A null argument fails the instanceof test and then throws NullPointerException at
		// filter.getName().
		if (filter instanceof LensFlare) {
			this.filter = (LensFlare) filter;
		} else {
			String EX = "Trying to set an unknown ImageFilter: ";
			throw new IllegalArgumentException(EX + filter.getName());
		}
	}
}
