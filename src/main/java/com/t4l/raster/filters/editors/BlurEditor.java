/*
 * Builds a Swing panel with one slider that edits a Blur filter's amount. Moving the slider writes
 * its value, in the range 0 to 1, straight into the filter and then calls fireChangeListener.
 * updatePanel does the reverse, copying the filter's amount into the slider. The editor's
 * adjustingControls flag is held true during both, so the change event raised by updatePanel's
 * setter call is ignored instead of being written back.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.Blur;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is the ImageFilterEditor that lets the user change the parameters for the Blur ImageFilter.
 */
public class BlurEditor extends ImageFilterEditor {
	
	String AMOUNT_LABEL = "Amount:";
	
	Blur filter;
	SimplePanel simplePanel;
	
	public BlurEditor(Blur filter){
		super(filter);
		this.filter = filter;
		this.simplePanel = new SimplePanel(this);
	}
	
	boolean adjustingControls = false;
	
	static class SimplePanel extends JPanel {
		FloatSlider amountSlider;
		ChangeListener changeListener;
		final BlurEditor blurEditor;
		
		/**
		 * Adjusts the panel to match the filter.
		 */
		public void updatePanel(){
			// Raised so that the slider's own change event from the setter below is dropped by the
			// listener.
			blurEditor.adjustingControls = true;
			amountSlider.setFloatValue( blurEditor.filter.getAmount() );
			blurEditor.adjustingControls = false;
		}
		
		public SimplePanel(BlurEditor editor){
			super(new GridBagLayout());
			
			blurEditor = editor;
			changeListener = new ChangeListener(){
				public void stateChanged(ChangeEvent e){
					if(blurEditor.adjustingControls) return;
					
					blurEditor.adjustingControls = true;
					
					Object obj = e.getSource();
					
					if(obj == amountSlider ){
						// No scaling: the slider and the filter both use 0 to 1, so position 0.3
						// stores an amount of 0.3.
						blurEditor.filter.setAmount(amountSlider.getFloatValue());
					}
					
					blurEditor.fireChangeListener(e);
					
					blurEditor.adjustingControls = false;
				}
			};
			
			amountSlider = new FloatSlider(0.0f,1.0f);
			amountSlider.addChangeListener(changeListener);
			
			GridBagConstraints c = new GridBagConstraints();
			
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			
			add(new JLabel(editor.AMOUNT_LABEL),c);
			
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			
			add(amountSlider,c);
			
			// A filler row with weighty 1 takes the spare height, so the label and slider stay at
			// the top.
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
		// Swaps the filter without refreshing the slider; call updatePanel afterwards to show the
		// new amount.
		if(filter instanceof Blur)
			this.filter = (Blur)filter;
		else
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: "+filter.getName());
	}
}
