/*
 * Builds a Swing panel of three -1 to 1 sliders that edit an HSLAdjust filter's hue, saturation
 * and lightness. Label text, tooltips and the error message come from Messages. A single listener
 * maps the moved slider to the matching setter and then notifies the editor's change listeners.
 * updatePanel copies the filter's values into the sliders while adjustingControls is set, so that
 * copy is not taken for a user edit.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.HSLAdjust;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.editors.resources.Messages;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class HSLAdjustEditor extends ImageFilterEditor {
	/**
	 * These strings are looked up once, when each editor instance is built, so the labels use
	 * whatever Messages returns at that moment.
	 */
	String HUE_LABEL = Messages.getString("HSLAdjustEditor.HueLabel"); //$NON-NLS-1$
	String SAT_LABEL = Messages.getString("HSLAdjustEditor.SaturationLabel"); //$NON-NLS-1$
	String LIG_LABEL = Messages.getString("HSLAdjustEditor.LightnessLabel"); //$NON-NLS-1$
	
	HSLAdjust filter;
	SimplePanel simplePanel;
	
	public HSLAdjustEditor(HSLAdjust filter) {
		super(filter);
		this.filter = filter;
		this.simplePanel = new SimplePanel(this);
	}

	/**
	 * This is set while either updatePanel or the listener runs, and any slider event during that
	 * span returns at once. As a result, programmatic slider updates never reach the filter or the
	 * listeners.
	 */
	boolean adjustingControls = false;
	static class SimplePanel extends JPanel {
		FloatSlider hueSlider;
		FloatSlider satSlider;
		FloatSlider ligSlider;
		ChangeListener changeListener;
		final HSLAdjustEditor editor;
		
		public void updatePanel() {
			editor.adjustingControls = true; 
			hueSlider.setFloatValue(editor.filter.getHue());
			satSlider.setFloatValue(editor.filter.getSat());
			ligSlider.setFloatValue(editor.filter.getLig());
			editor.adjustingControls = false; 
		}
		
		public SimplePanel(final HSLAdjustEditor editor) {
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
					else if (obj == ligSlider) {
						editor.filter.setLig(ligSlider.getFloatValue());
					}
					// Listeners are notified after the setter has run, so they see the filter's
					// new value. This happens for every event that gets past the guard, whether or
					// not the value changed.
					editor.fireChangeListener(e);
					editor.adjustingControls = false;
				}
			};
			
			hueSlider = new FloatSlider(-1, 1);
			satSlider = new FloatSlider(-1, 1);
			ligSlider = new FloatSlider(-1, 1);
			
			hueSlider.setToolTipText(Messages.getString("HSLAdjustEditor.HueSliderTooltip")); //$NON-NLS-1$
			satSlider.setToolTipText(Messages.getString("HSLAdjustEditor.SaturationSliderSliderTooltip")); //$NON-NLS-1$
			ligSlider.setToolTipText(Messages.getString("HSLAdjustEditor.LightnessSliderTooltip")); //$NON-NLS-1$
			
			hueSlider.addChangeListener(changeListener);
			satSlider.addChangeListener(changeListener);
			ligSlider.addChangeListener(changeListener);
			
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
			this.add(new JLabel(editor.LIG_LABEL), c);
			// Column 1 holds the sliders with weight 1 and fill BOTH, so they widen with the panel
			// while the labels stay at their preferred width.
			c.gridy = 0;
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			this.add(hueSlider, c);
			c.gridy++;
			this.add(satSlider, c);
			c.gridy++;
			this.add(ligSlider, c);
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
	 * Only the reference changes, and the sliders still show the previous filter until updatePanel
	 * is called. The exception message is the Messages prefix followed by the filter's name.
	 */
	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof HSLAdjust) {
			this.filter = (HSLAdjust) filter;
		}
		else {
			throw new IllegalArgumentException(Messages.getString("HSLAdjustEditor.imageFilterError")+filter.getName()); //$NON-NLS-1$
		}
	}
}
