/*
 * Builds a one-slider Swing panel that edits a ColoredPencil filter's amount. updatePanel copies
 * the amount into the slider. Slider moves write it back and fire the editor's change listeners.
 * The shared adjustingControls flag keeps refreshes from echoing back as edits.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ColoredPencil;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ColoredPencilEditor extends ImageFilterEditor {

	/**
	 * Label text shown beside the slider.
	 */
	String AMOUNT_LABEL = "Amount:";

	ColoredPencil filter;

	SimplePanel simplePanel;

	public ColoredPencilEditor(ColoredPencil filter) {
		super(filter);
		this.filter = filter;
		simplePanel = new SimplePanel(this);
	}

	/**
	 * adjustingControls is set to true when one of the controls is being moved and the changeEvents
	 * received from the senders should be ignored.
	 **/
	boolean adjustingControls = false;

	static class SimplePanel extends JPanel {
		FloatSlider amountSlider;
		ChangeListener changeListener;
		final ColoredPencilEditor editor;

		public void updatePanel() {
			// Set so that the slider event raised by setFloatValue is ignored by the listener.
			editor.adjustingControls = true;

			amountSlider.setFloatValue(editor.filter.getAmount());

			editor.adjustingControls = false;
		}

		public SimplePanel(ColoredPencilEditor _editor) {
			super(new GridBagLayout());
			editor = _editor;
			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent _ce) {
					if (editor.adjustingControls)
						return;
					editor.adjustingControls = true;
					// The filter is written only for amountSlider events, but the editor's
					// listeners are fired for every event that passes the guard.
					Object obj = _ce.getSource();
					if (obj == amountSlider) {
						editor.filter.setAmount(amountSlider.getFloatValue());
					}
					editor.fireChangeListener(_ce);
					editor.adjustingControls = false;
				}
			};

			// Created after the listener; the listener reads the field only when an event arrives,
			// so this order is harmless. The amount runs from 0 to 1.
			amountSlider = new FloatSlider(0F, 1F);

			amountSlider.addChangeListener(changeListener);

			GridBagConstraints c = new GridBagConstraints();

			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			// Label right-aligned against the slider, which fills the remaining width.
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
			// Filler taking all spare height so the row stays at the top.
			add(new JPanel(), c);
		}
	}

	/* (non-Javadoc)
	 * @see com.t4l.raster.filters.editors.ImageFilterEditor#getPanel()
	 */
	public JPanel getPanel() {
		return simplePanel;
	}

	/* (non-Javadoc)
	 * @see com.t4l.raster.filters.editors.ImageFilterEditor#updatePanel()
	 */
	public void updatePanel() {
		simplePanel.updatePanel();
	}

	/* (non-Javadoc)
	 * @see com.t4l.raster.filters.editors.ImageFilterEditor#setImageFilter(com.t4l.raster.filters.ImageFilter)
	 */
	public void setImageFilter(ImageFilter filter) {
		// Any filter that is not a ColoredPencil raises IllegalArgumentException naming it; the
		// slider is not refreshed until updatePanel is called.
		if (filter instanceof ColoredPencil)
			this.filter = (ColoredPencil) filter;
		else
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
	}

}
