/*
 * Builds a Swing panel with two 0-to-1 sliders that edit a GraphicPen filter's amount and stroke.
 * A shared listener copies whichever slider moved into the filter and then forwards the event to
 * the editor's change listeners, whatever the value. updatePanel copies the filter's values back
 * into the sliders with adjustingControls set, so the refresh is not treated as a user edit.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.GraphicPen;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GraphicPenEditor extends ImageFilterEditor {
	String AMOUNT_LABEL = "Amount:";
	String STROKE_LABEL = "Length:";
	
	GraphicPen filter;
	SimplePanel simplePanel;
	
	public GraphicPenEditor(GraphicPen filter) {
		super(filter);
		this.filter = filter;
		this.simplePanel = new SimplePanel(this);
	}

	/**
	 * This guard is set for the span of updatePanel or of a listener call, so a change either of
	 * them causes itself is ignored rather than looping back.
	 */
	boolean adjustingControls = false;
	static class SimplePanel extends JPanel {
		FloatSlider amountSlider;
		FloatSlider strokeSlider;
		ChangeListener changeListener;
		final GraphicPenEditor editor;
		
		public void updatePanel() {
			editor.adjustingControls = true; 
			strokeSlider.setFloatValue(editor.filter.getStroke());
			amountSlider.setFloatValue(editor.filter.getAmount());
			editor.adjustingControls = false; 
		}
		
		public SimplePanel(final GraphicPenEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			
			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (editor.adjustingControls)
						return;
					
					editor.adjustingControls = true;
					Object obj = e.getSource();
					if (obj == strokeSlider) {
						editor.filter.setStroke(strokeSlider.getFloatValue());
					}
					else if (obj == amountSlider) {
						editor.filter.setAmount(amountSlider.getFloatValue());
					}
					// This fires for every event that gets past the guard, even when the value is
					// unchanged, unlike the FishEye editor, which fires only on a changed value.
					editor.fireChangeListener(e);
					editor.adjustingControls = false;
				}
			};
			
			strokeSlider = new FloatSlider(0, 1);
			amountSlider = new FloatSlider(0, 1);
			
			strokeSlider.addChangeListener(changeListener);
			amountSlider.addChangeListener(changeListener);
			
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			this.add(new JLabel(editor.AMOUNT_LABEL), c);
			c.gridy++;
			this.add(new JLabel(editor.STROKE_LABEL), c);
			c.gridy = 0;
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			// In the second column the sliders fill their cells and take all the extra width,
			// while the labels in column 0 keep their preferred size, right-aligned.
			c.weightx = 1;
			this.add(amountSlider, c);
			c.gridy++;
			this.add(strokeSlider, c);
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1;
			this.add(new JPanel(), c);
		}
	}
	public JPanel getPanel() {
		return simplePanel;
	}
	
	public void updatePanel() {
		simplePanel.updatePanel();
	}
		
	/**
	 * This swaps only the filter reference, so updatePanel must run afterwards before the sliders
	 * show the new filter's values.
	 */
	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof GraphicPen) {
			this.filter = (GraphicPen) filter;
		}
		else {
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: "+filter.getName());
		}
	}
}
