/*
 * Builds a Swing panel of two sliders and an angle control that read and write a Bevel filter's
 * height, amount and angle. The nested SimplePanel holds the controls and one shared
 * ChangeListener. A user edit writes the new value into the filter and then calls
 * fireChangeListener, while updatePanel copies the filter's values back into the controls. Both
 * directions set the editor's adjustingControls flag, so control events raised during a sync are
 * ignored rather than written back. After setImageFilter, updatePanel has to be called for the
 * controls to show the new filter.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.Bevel;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is the ImageFilterEditor that lets the user change the parameters for the Bevel ImageFilter.
 */
public class BevelEditor extends ImageFilterEditor {
	
	/**
	 * Row labels; the Depth row holds heightSlider and the Size row holds sizeSlider.
	 */
	String SIZE_LABEL = "Size:";
	String DEPTH_LABEL = "Depth:";
	String ANGLE_LABEL = "Angle:";
	
	Bevel filter;
	SimplePanel simplePanel;
	
	public BevelEditor(Bevel filter){
		super(filter);
		this.filter = filter;
		this.simplePanel = new SimplePanel(this);
	}
	
	/**
	 * Shared with SimplePanel: while it is true, control change events are dropped, which stops
	 * updatePanel's setter calls from being written back into the filter and fired again.
	 */
	boolean adjustingControls = false;
	
	static class SimplePanel extends JPanel {
		FloatSlider sizeSlider;
		FloatSlider heightSlider;
		AnglePanel anglePanel;
		ChangeListener changeListener;
		final BevelEditor bevelEditor;
		
		/**
		 * Adjusts the panel to match the filter.
		 */
		public void updatePanel(){
			bevelEditor.adjustingControls = true;
			
			// The sliders run from 0 to 100 while the filter stores fractions, so values are
			// scaled by 100; a height of 0.25 shows as 25.
			heightSlider.setFloatValue(bevelEditor.filter.getHeight()*100);
			sizeSlider.setFloatValue(bevelEditor.filter.getAmount()*100);
			anglePanel.setAngle(bevelEditor.filter.getAngle());
			
			bevelEditor.adjustingControls = false;
		}
		
		public SimplePanel(BevelEditor editor){
			super(new GridBagLayout());
			
			bevelEditor = editor;
			
			changeListener = new ChangeListener(){
				public void stateChanged(ChangeEvent e){
					if(bevelEditor.adjustingControls) return;
					
					bevelEditor.adjustingControls = true;
					
					Object obj = e.getSource();
					if(obj == heightSlider){
						// Dividing by 100 undoes updatePanel's scaling, so slider position 40
						// stores a height of 0.4.
						bevelEditor.filter.setHeight( heightSlider.getFloatValue()/100.0f );
					}
					else if(obj == sizeSlider){
						bevelEditor.filter.setAmount( sizeSlider.getFloatValue()/100.0f );
					}
					else if(obj == anglePanel){
						bevelEditor.filter.setAngle(anglePanel.getAngle());
					}
					// Forwards the control's own event, so listeners receive the slider or angle
					// panel as its source.
					bevelEditor.fireChangeListener(e);
					
					bevelEditor.adjustingControls = false;
				}
			};
			
			heightSlider = new FloatSlider(0.0f,100.0f);
			sizeSlider = new FloatSlider(0.0f,100.0f);
			anglePanel = new AnglePanel(true);
			anglePanel.setEditingDisplacement(false);
			anglePanel.setPaintingTicks(false);
			anglePanel.addChangeListener(changeListener);
			
			heightSlider.addChangeListener(changeListener);
			sizeSlider.addChangeListener(changeListener);
			
			GridBagConstraints c = new GridBagConstraints();
			
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			add(new JLabel(editor.SIZE_LABEL),c);
			
			c.gridy++;
			add(new JLabel(editor.DEPTH_LABEL),c);
			
			c.gridy++;
			add(new JLabel(editor.ANGLE_LABEL),c);
			
			c.gridy = 0;
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			
			add(sizeSlider,c);
			
			c.gridy++;
			add(heightSlider,c);
			
			c.gridy++;
			add(anglePanel,c);
			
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
		if(filter instanceof Bevel)
			this.filter = (Bevel)filter;
		else
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: "+filter.getName());
	}
}
