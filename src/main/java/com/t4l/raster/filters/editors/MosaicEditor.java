/*
 * Builds a Swing panel with one slider that edits a Mosaic filter's amount. Moving the slider
 * writes the value into the filter and announces it through the owner's fireChangeListener, and
 * updatePanel copies the filter's amount back into the slider. The editor's adjustingControls flag
 * makes the slider's listener return while updatePanel is setting the value, so a refresh is not
 * written back.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Mosaic;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Provides editing capabilities for <code>Mosaic</code>
 *
 *
 */
public class MosaicEditor extends ImageFilterEditor {

	String AMOUNT_LABEL = "Amount:";

	Mosaic filter;
	SimplePanel simplePanel;

	public MosaicEditor(Mosaic filter) {
		super(filter);
		this.filter = filter;
		simplePanel = new SimplePanel(this);
	}

	boolean adjustingControls = false;


	static class SimplePanel extends JPanel {
		FloatSlider amountSlider;

		ChangeListener changeListener;

		final MosaicEditor owner;

		public void updatePanel() {
			owner.adjustingControls = true;
			amountSlider.setFloatValue(owner.filter.getAmount());
			owner.adjustingControls = false;
		}

		public SimplePanel(MosaicEditor editor) {
			super(new GridBagLayout());
			owner = editor;

			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (owner.adjustingControls)
						return;

					owner.adjustingControls = true;

					Object obj = e.getSource();

					if (obj == amountSlider) {
						owner.filter.setAmount(amountSlider.getFloatValue());
					}

					// Fires for every event this listener receives, whichever component sent it.
					owner.fireChangeListener(e);
					owner.adjustingControls = false;
				}
			};

			// Built with bounds 0 and 0.9 rather than 0 and 1 as in the other editors here.
			amountSlider = new FloatSlider(0f, .9f);

			amountSlider.addChangeListener(changeListener);


			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0;
			c.weighty = 0.0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			add(new JLabel(editor.AMOUNT_LABEL), c);

			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			add(amountSlider, c);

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
	 * Replaces the filter without touching the slider; call updatePanel afterwards so it shows the
	 * new amount. A null argument throws NullPointerException at getName.
	 */
	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof Mosaic) {
			this.filter = (Mosaic) filter;
		} else {
			String EX = "Trying to set an unknown ImageFilter: ";
			throw new IllegalArgumentException(EX + filter.getName());
		}
	}
}
