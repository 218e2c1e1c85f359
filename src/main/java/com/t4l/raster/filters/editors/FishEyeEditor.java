/*
 * Builds a two-slider Swing panel that edits a FishEye filter's diameter and curvature, each over
 * 0 to 1. One shared listener writes a slider's value into the filter, and it forwards the event
 * to the editor's change listeners only when the value actually changed. updatePanel pushes the
 * filter's values back into the sliders. The adjustingControls flag keeps either direction from
 * echoing into the other.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.FishEye;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FishEyeEditor extends ImageFilterEditor {
	String DIAMETER_LABEL = "Diameter:";
	String ANGLE_LABEL = "Amount:";
	
	FishEye filter;
	SimplePanel simplePanel;
	
	public FishEyeEditor(FishEye filter) {
		super(filter);
		this.filter = filter;
		this.simplePanel = new SimplePanel(this);
	}

	/**
	 * While this is true the slider listener returns at once, so updatePanel's setFloatValue calls
	 * neither write back to the filter nor notify anyone.
	 */
	boolean adjustingControls = false;
	static class SimplePanel extends JPanel {
		FloatSlider diameterSlider;
		FloatSlider curvatureSlider;
		ChangeListener changeListener;
		final FishEyeEditor editor;
		
		public void updatePanel() {
			editor.adjustingControls = true; 
			curvatureSlider.setFloatValue(editor.filter.getCurvature());
			diameterSlider.setFloatValue(editor.filter.getDiameter());
			editor.adjustingControls = false; 
		}
		
		public SimplePanel(final FishEyeEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			
			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (editor.adjustingControls)
						return;
					
					editor.adjustingControls = true;
					Object obj = e.getSource();
					if (obj == curvatureSlider) {
						boolean fireChanges = false;
						// The comparison has to run before the setter, because afterwards the two
						// values would match. An event whose value equals the filter's, e.g. 0.5
						// against 0.5, still calls the setter but notifies no one.
						if (editor.filter.getCurvature() != curvatureSlider.getFloatValue())
							fireChanges = true;
						editor.filter.setCurvature(curvatureSlider.getFloatValue());
						
						if (fireChanges)
							editor.fireChangeListener(e);
					}
					else if (obj == diameterSlider) {
						boolean fireChanges = false;
						if (editor.filter.getDiameter() != diameterSlider.getFloatValue())
							fireChanges = true;
						editor.filter.setDiameter(diameterSlider.getFloatValue());
						
						if (fireChanges)
							editor.fireChangeListener(e);
					}
					editor.adjustingControls = false;
				}
			};
			
			curvatureSlider = new FloatSlider(0, 1);
			diameterSlider = new FloatSlider(0, 1);
			
			curvatureSlider.addChangeListener(changeListener);
			diameterSlider.addChangeListener(changeListener);
			
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			// Labels sit right-aligned in column 0 with no horizontal weight, so the sliders in
			// column 1 take all the extra width.
			c.insets = normalInsets;
			this.add(new JLabel(editor.DIAMETER_LABEL), c);
			c.gridy++;
			this.add(new JLabel(editor.ANGLE_LABEL), c);
			c.gridy = 0;
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			this.add(diameterSlider, c);
			c.gridy++;
			this.add(curvatureSlider, c);
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			// The empty panel spans the last row and takes all the vertical weight, which holds
			// the label and slider rows at the top.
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
	 * This replaces only the reference, and the sliders keep the old values until updatePanel
	 * runs. A null argument fails instanceof and then throws NullPointerException at getName.
	 */
	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof FishEye) {
			this.filter = (FishEye) filter;
		}
		else {
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: "+filter.getName());
		}
	}
}
