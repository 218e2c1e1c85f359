/*
 * Builds a Swing panel of three sliders, each spanning -1 to 1, that edit an HSBAdjust filter's
 * hue, saturation and brightness. One listener serves all three sliders. It matches the event's
 * source to a slider, writes that slider's value through the matching setter and forwards the
 * event to the editor's change listeners. updatePanel runs the other way, filter to sliders, with
 * adjustingControls set so that the listener ignores it.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.HSBAdjust;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class HSBAdjustEditor extends ImageFilterEditor {
	String HUE_LABEL = "Hue:";
	String SAT_LABEL = "Saturation:";
	String BRI_LABEL = "Brightness:";
	
	HSBAdjust filter;
	SimplePanel simplePanel;
	
	public HSBAdjustEditor(HSBAdjust filter) {
		super(filter);
		this.filter = filter;
		this.simplePanel = new SimplePanel(this);
	}

	/**
	 * This is true only during updatePanel or a listener call. The listener returns early while it
	 * is set, which keeps filter-to-slider updates from being written back.
	 */
	boolean adjustingControls = false;
	static class SimplePanel extends JPanel {
		FloatSlider hueSlider;
		FloatSlider satSlider;
		FloatSlider briSlider;
		ChangeListener changeListener;
		final HSBAdjustEditor editor;
		
		public void updatePanel() {
			editor.adjustingControls = true; 
			hueSlider.setFloatValue(editor.filter.getHue());
			satSlider.setFloatValue(editor.filter.getSat());
			briSlider.setFloatValue(editor.filter.getBri());
			editor.adjustingControls = false; 
		}
		
		public SimplePanel(final HSBAdjustEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			
			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (editor.adjustingControls)
						return;
					
					editor.adjustingControls = true;
					Object obj = e.getSource();
					if (obj == hueSlider) {
						editor.filter.setHue(hueSlider.getFloatValue());
					}
					else if (obj == satSlider) {
						editor.filter.setSat(satSlider.getFloatValue());
					}
					else if (obj == briSlider) {
						editor.filter.setBri(briSlider.getFloatValue());
					}
					// This line is reached for any source, so an event from a component that
					// matches no slider still notifies listeners without changing the filter.
					editor.fireChangeListener(e);
					editor.adjustingControls = false;
				}
			};
			
			hueSlider = new FloatSlider(-1, 1);
			satSlider = new FloatSlider(-1, 1);
			briSlider = new FloatSlider(-1, 1);
			
			hueSlider.addChangeListener(changeListener);
			satSlider.addChangeListener(changeListener);
			briSlider.addChangeListener(changeListener);
			
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			this.add(new JLabel(editor.HUE_LABEL), c);
			c.gridy++;
			this.add(new JLabel(editor.SAT_LABEL), c);
			c.gridy++;
			this.add(new JLabel(editor.BRI_LABEL), c);
			// Rows 0 to 2 pair each label with its slider in the order hue, saturation,
			// brightness, and the filler panel on row 3 takes all the vertical weight.
			c.gridy = 0;
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			this.add(hueSlider, c);
			c.gridy++;
			this.add(satSlider, c);
			c.gridy++;
			this.add(briSlider, c);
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
	 * A filter of any other type throws IllegalArgumentException. A null argument fails instanceof
	 * and then throws NullPointerException from getName instead.
	 */
	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof HSBAdjust) {
			this.filter = (HSBAdjust) filter;
		}
		else {
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: "+filter.getName());
		}
	}
}
