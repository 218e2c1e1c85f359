package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Swirl;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An editor for the Swirl ImageFilter.
 * 
 * @see com.t4l.raster.filters.Swirl
 */
public class SwirlEditor extends ImageFilterEditor {
	
	/**
	 * The label used for Diameter
	 */
	String DIAMETER_LABEL = "Diameter:";
	/**
	 * The label used for Angle
	 */
	String ANGLE_LABEL = "Direction:";
	/**
	 * The Swirl ImageFilter
	 */
	Swirl filter;
	/**
	 * The panel for simple editing
	 */
	SimplePanel simplePanel;

	/**
	 * Constructor. Creates a new SwirlEditor for the Swirl
	 */
	public SwirlEditor(Swirl filter) {
		// The panel is built last because its constructor reads the label fields, and its
		// listeners read this editor's filter.
		super(filter);
		this.filter = filter;
		simplePanel = new SimplePanel(this);
	}
	
	/**
	 * True while the controls are being adjusted; change events are ignored then.
	 */
	boolean adjustingControls = false;
	
	/**
	 * The SimplePanel used for the SwirlEditor.
	 *
	 */
	static class SimplePanel extends JPanel {
		
		FloatSlider diameterSlider;
		FloatSlider angleSlider;
		ChangeListener changeListener;
		final SwirlEditor editor;
		
		/**
	 	 * Update panel displays
 	 	*/
		public void updatePanel() {
			editor.adjustingControls = true;
			angleSlider.setFloatValue(editor.filter.getAngle());
			diameterSlider.setFloatValue(editor.filter.getDiameter());
			editor.adjustingControls = false;
		}
		
		/**
   		 * Constructor. Creates a panel with sliders controlling the
   		 * filter's diameter and angle
   		 */
  		public SimplePanel(SwirlEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// Re-entry guard. updatePanel sets this flag while it pushes filter values
					// into the sliders, so those changes are not written back or re-fired as user
					// edits.
					if (editor.adjustingControls) return;
					editor.adjustingControls = true;
					Object obj = e.getSource();
					boolean fireChanges = false;
					if (obj == angleSlider) { // set filter angle
						// The value is compared before it is set, so listeners are told only when
						// the angle really differs. A slider event that leaves the value unchanged
						// fires nothing.
						if (editor.filter.getAngle() != angleSlider.getFloatValue()) 
							fireChanges = true;
						editor.filter.setAngle(angleSlider.getFloatValue());
					}
					else if (obj == diameterSlider){ // set filter diameter
						if (editor.filter.getDiameter() != diameterSlider.getFloatValue()) 
							fireChanges = true;
						editor.filter.setDiameter(diameterSlider.getFloatValue());
					}
					// The flag is still set here, so any slider change a listener causes during
					// notification is ignored.
					if (fireChanges) editor.fireChangeListener(e);
					editor.adjustingControls = false;
				}
			};
			// Create the swirl controls
			angleSlider = new FloatSlider(0.0f, 1.0f);
			// Both sliders report values from 0 to 1; the filter receives them unscaled.
			diameterSlider = new FloatSlider(0.0f, 1.0f);
			angleSlider.addChangeListener(changeListener);
			diameterSlider.addChangeListener(changeListener);
			
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			// add the labels for the filter
			add(new JLabel(editor.DIAMETER_LABEL),c);
			c.gridy++;
			add(new JLabel(editor.ANGLE_LABEL),c);
			// draw the controls
			c.gridy = 0;
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			add(diameterSlider,c);
			c.gridy++;
			add(angleSlider,c);
			c.gridy++;
			c.gridx = 0;
			// This empty filler panel spans every column and takes all vertical weight, which
			// keeps the two label/slider rows packed at the top.
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1;
			add(new JPanel(),c);
		}		
	}

	/**
	 * Returns the swirl panel
	 */
	public JPanel getPanel() {
		return simplePanel;
	}
	
	/**
	 * Update panel displays
 	*/
	public void updatePanel() {
		simplePanel.updatePanel();
	}

	/**
	 * Set the filter for the editor
	 */
	public void setImageFilter(ImageFilter filter) {
		// Only the filter reference is replaced. The sliders keep their old values until
		// updatePanel is called. Any other filter type is rejected with an exception naming it.
		if (filter instanceof Swirl) 
			this.filter = (Swirl) filter;
		else throw new IllegalArgumentException("Trying to set an unknown "+
		 	"ImageFilter: " + filter.getName());
	}
	
}
