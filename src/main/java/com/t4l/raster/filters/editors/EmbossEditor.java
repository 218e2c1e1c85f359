/*
 * Edits an Emboss filter's amount with one slider from 0 to 1. Each slider event that passes the
 * adjustingControls guard stores the slider value in the filter and is forwarded as is to the
 * editor's change listeners. updatePanel moves the filter's amount back into the slider with the
 * flag set, so the refresh neither writes back nor fires.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.Emboss;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class EmbossEditor extends ImageFilterEditor {

	String AMOUNT_LABEL = "Amount:";

	Emboss filter;

	public EmbossEditor(Emboss filter) {
		super(filter);
		this.filter = filter;
		simplePanel = new SimplePanel(this);
	}

	SimplePanel simplePanel;

	boolean adjustingControls = false;

	static class SimplePanel extends JPanel {

		FloatSlider amountSlider;

		ChangeListener changeListener;

		final EmbossEditor editor;

		/**
		 * Call after the amount changes outside this panel; the flag keeps the slider's own change
		 * event from looping back.
		 */
		public void updatePanel() {

			editor.adjustingControls = true;

			amountSlider.setFloatValue(editor.filter.getAmount());
			editor.adjustingControls = false;

		}

		public SimplePanel(EmbossEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;

			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {

					// Also drops events raised while the handler is running, such as by listeners
					// reacting to fireChangeListener.
					if (editor.adjustingControls) return;

					editor.adjustingControls = true;

					Object obj = e.getSource();
					if (obj == amountSlider) {
						editor.filter.setAmount(amountSlider.getFloatValue());
					}

					// Forwards even when the source is not the slider or the value is unchanged.
					editor.fireChangeListener(e);

					editor.adjustingControls = false;

				}
			};

			// The range is 0 to 1; the slider shows the filter's amount only after updatePanel
			// runs.
			amountSlider = new FloatSlider(0.0f, 1.000000f);
			amountSlider.addChangeListener(changeListener);

			// Label on the right in column 0, slider filling column 1, and an empty row weighted 1
			// below takes the spare height.
			GridBagConstraints c = new GridBagConstraints();

			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			add(new JLabel(editor.AMOUNT_LABEL), c);

			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			add(amountSlider, c);

			c.gridy++;

			c.gridx = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1;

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
	 * Any non-Emboss argument throws IllegalArgumentException; null fails at getName with
	 * NullPointerException.
	 */
	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof Emboss) {
			this.filter = (Emboss)filter;
			return;
		}
		throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());

	}

}
