/*
 * Builds a Swing panel with two sliders that edit a BrightnessContrast filter's brightness and
 * contrast, with label, tooltip and error text looked up through Messages. One ChangeListener
 * serves both sliders: it writes the moved slider's value into the filter and calls
 * fireChangeListener. updatePanel copies both filter values back into the sliders. The editor's
 * adjustingControls flag is held true during each, so events raised by the sync are ignored.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.BrightnessContrast;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.editors.resources.Messages;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is the ImageFilterEditor that lets the user change the parameters for the BrightnessContrast ImageFilter.
 */
public class BrightnessContrastEditor extends ImageFilterEditor {
	
	/**
	 * Looked up once per editor instance, when the fields are initialised.
	 */
	String BRI_LABEL = Messages.getString("BrightnessContrastEditor.BrightnessLabel");  //$NON-NLS-1$
	String CON_LABEL = Messages.getString("BrightnessContrastEditor.ContrastLabel"); //$NON-NLS-1$
	
	BrightnessContrast filter;
	SimplePanel simplePanel;
	
	public BrightnessContrastEditor(BrightnessContrast filter){
		super(filter);
		this.filter = filter;
		this.simplePanel = new SimplePanel(this);
	}
	
	/**
	 * Shared with SimplePanel, which is a static nested class and so reaches it through
	 * brightnessContrastEditor.
	 */
	boolean adjustingControls = false;
	
	static class SimplePanel extends JPanel {
		FloatSlider conSlider;
		FloatSlider briSlider;
		ChangeListener changeListener;
		final BrightnessContrastEditor brightnessContrastEditor;
		
		/**
		 * Adjusts the panel to match the filter.
		 */
		public void updatePanel(){
			brightnessContrastEditor.adjustingControls = true;
			// Both sliders use the filter's 0 to 1 values unscaled; for example, a contrast of 0.5
			// puts conSlider at the middle of its range.
			conSlider.setFloatValue( brightnessContrastEditor.filter.getContrast());
			briSlider.setFloatValue( brightnessContrastEditor.filter.getBrightness());
			brightnessContrastEditor.adjustingControls = false;
		}
		
		public SimplePanel(BrightnessContrastEditor editor){
			super(new GridBagLayout());
			
			brightnessContrastEditor = editor;
			changeListener = new ChangeListener(){
				public void stateChanged(ChangeEvent e){
					if(brightnessContrastEditor.adjustingControls) return;
					
					brightnessContrastEditor.adjustingControls = true;
					
					Object obj = e.getSource();
					// The event source decides which property is written; an event from any other
					// source is still forwarded below without changing the filter.
					if(obj == conSlider){
						brightnessContrastEditor.filter.setContrast( conSlider.getFloatValue() );
					}
					else if(obj == briSlider){
						brightnessContrastEditor.filter.setBrightness(briSlider.getFloatValue() );
					}
					brightnessContrastEditor.fireChangeListener(e);
					
					brightnessContrastEditor.adjustingControls = false;
				}
			};
			
			conSlider = new FloatSlider(0.0f,1.0f);
			briSlider = new FloatSlider(0.0f,1.0f);
			conSlider.setToolTipText(Messages.getString("BrightnessContrastEditor.ContrastSliderTooltip")); //$NON-NLS-1$
			briSlider.setToolTipText(Messages.getString("BrightnessContrastEditor.BrightnessSliderContrast")); //$NON-NLS-1$
			conSlider.addChangeListener(changeListener);
			briSlider.addChangeListener(changeListener);
			
			GridBagConstraints c = new GridBagConstraints();
			
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			// Rows pair by index: the brightness label and briSlider share row 0, and the contrast
			// label and conSlider share row 1.
			add(new JLabel(editor.BRI_LABEL),c);
			c.gridy++;
			add(new JLabel(editor.CON_LABEL),c);
			
			c.gridy = 0;
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			add(briSlider,c);
			c.gridy++;
			add(conSlider,c);
			
			// A filler panel across all columns with weighty 1 keeps the two rows at the top.
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1.0;
			
			add(new JPanel(),c);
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
		// Only the filter reference is replaced, so updatePanel must follow for the sliders to
		// show its values. Other filter types are rejected with a localised message plus the
		// filter's name.
		if(filter instanceof BrightnessContrast)
			this.filter = (BrightnessContrast)filter;
		else
			throw new IllegalArgumentException(Messages.getString("BrightnessContrastEditor.ImageFilterError")+filter.getName()); //$NON-NLS-1$
	}
}
