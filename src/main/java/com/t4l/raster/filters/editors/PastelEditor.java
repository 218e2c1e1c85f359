/*
 * Builds a Swing panel with two sliders that edit a Pastel filter: the Amount slider sets its
 * stroke width and the Length slider sets its stroke. One change listener copies the moved
 * slider's value into the filter and then fires the editor's change listener. updatePanel copies
 * the filter's values back into the sliders. Both paths set the editor's adjustingControls flag,
 * which makes the listener ignore events raised during those updates.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Pastel;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PastelEditor extends ImageFilterEditor {

	String AMOUNT_LABEL = "Amount:";
	String STROKE_LABEL = "Length:";
	Pastel filter;
	SimplePanel simplePanel;

	public PastelEditor(final Pastel filter) {
		super(filter);
		this.filter = filter;
		simplePanel = new SimplePanel(this);
	}

	/**
	 * Guard flag: while it is true, the shared change listener returns without touching the
	 * filter.
	 */
	boolean adjustingControls = false;

	// simple control panel for the Pastel ImageFilter
	static class SimplePanel extends JPanel {

		FloatSlider amountSlider;
		FloatSlider strokeSlider;
		ChangeListener changeListener;
		final PastelEditor editor;

		/**
		 * The constructor reads nothing from the filter, so the sliders show their defaults until
		 * this is called.
		 */
		public void updatePanel() {
			editor.adjustingControls = true;
			strokeSlider.setFloatValue(editor.filter.getStroke());
			amountSlider.setFloatValue(editor.filter.getStrokewidth());
			editor.adjustingControls = false;
		}

		public SimplePanel(final PastelEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			// Passes on every slider event that gets past the guard without comparing it with the
			// filter's current value, so it fires even when the value is unchanged.
			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (editor.adjustingControls) {
						return;
					}
					editor.adjustingControls = true;
					Object obj = e.getSource();
					if (obj == strokeSlider) {
						editor.filter.setStroke(strokeSlider.getFloatValue());
					}
					else if (obj == amountSlider) {
						editor.filter.setStrokewidth(amountSlider.getFloatValue());
					}
					editor.fireChangeListener(e);
					editor.adjustingControls = false;
				}
			};

			// Both sliders cover the range 0 to 1.
			strokeSlider = new FloatSlider(0f, 1f);
			amountSlider = new FloatSlider(0f, 1f);

			strokeSlider.addChangeListener(changeListener);
			amountSlider.addChangeListener(changeListener);

			// place components on the panel
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.weightx = 0;
			constraints.weighty = 0;
			constraints.anchor = GridBagConstraints.EAST;
			constraints.fill = GridBagConstraints.NONE;
			constraints.insets = normalInsets;

			// Row 0 pairs the Amount label with amountSlider, and row 1 pairs the Length label
			// with strokeSlider.
			this.add(new JLabel(editor.AMOUNT_LABEL), constraints);
			constraints.gridy++;
			this.add(new JLabel(editor.STROKE_LABEL), constraints);

			constraints.gridy = 0;
			constraints.gridx++;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.fill = GridBagConstraints.BOTH;
			constraints.weightx = 1;
			this.add(amountSlider, constraints);
			constraints.gridy++;
			this.add(strokeSlider, constraints);

			// spacer
			constraints.gridy++;
			// A full-width spacer with all the extra height keeps both rows at the top.
			constraints.gridx = 0;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.weighty = 1;
			this.add(new JPanel(), constraints);
		}

	}

	public JPanel getPanel() {
		return simplePanel;
	}

	public void updatePanel() {
		simplePanel.updatePanel();
	}

	/**
	 * Swaps the edited filter without refreshing the sliders, so call updatePanel afterwards. A
	 * null argument throws NullPointerException from filter.getName() rather than the
	 * IllegalArgumentException.
	 */
	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof Pastel) {
			this.filter = (Pastel) filter;
		}
		else {
			throw new IllegalArgumentException(new StringBuffer("Trying to set an unknown ImageFilter: ").append(
			filter.getName()).toString());
		}
	}

}
