package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.WaterColor;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An editor for the WaterColor Filter.
 * 
 * @see com.t4l.raster.filters.WaterColor
 */
public class WaterColorEditor extends ImageFilterEditor {
	
	/**
	 * The label used for Amount
	 */
	String AMOUNT_LABEL = "Amount:";
	
	/**
	 * The WaterColor ImageFilter, a child of ImageFilter
	 */
	WaterColor filter;
	
	/**
	 * The Panel for simple editing
	 */
	SimplePanel simplePanel;

	/**
	 * Constructor. Creates a new WaterColorEditor for the WaterColor filter.
	 */
	public WaterColorEditor(WaterColor filter) {
		super(filter);
		this.filter = filter;
		simplePanel = new SimplePanel(this);
	}
	
	/**
	 * True while the controls are being adjusted; change events are ignored then.
	 */
	boolean adjustingControls = false;
	
	/**
	 * The SimplePanel used for the WaterColorEditor.
	 */
	static class SimplePanel extends JPanel {
		
		FloatSlider amountSlider;
		ChangeListener changeListener;
		final WaterColorEditor editor;
		
		/**
	 	 * Update panel displays
 	 	*/
		public void updatePanel() {
			editor.adjustingControls = true;
			amountSlider.setFloatValue(editor.filter.getAmount());
			editor.adjustingControls = false;
		}
		
		/**
		 * Constructor. Creates a panel with a slider controlling the
		 *  filter's amount
		 * @param editor the WaterColorEditor using this panel
		 */
		public SimplePanel(WaterColorEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// Re-entry guard. updatePanel sets this flag while it writes the filter's
					// amount into the slider, so that write is not echoed back to the filter or to
					// listeners.
					if (editor.adjustingControls) return;
					editor.adjustingControls = true;
					Object obj = e.getSource();
					if (obj == amountSlider) 
						editor.filter.setAmount(amountSlider.getFloatValue());
					// Listeners are notified on every slider event, even when the amount is
					// unchanged.
					editor.fireChangeListener(e);
					editor.adjustingControls = false;
				}
			};
			// Create one slider for the amount
			amountSlider = new FloatSlider(0.0f, 1.0f);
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
			c.weightx = 1;
			add(amountSlider,c);
			c.gridy++;
			c.gridx = 0;
			// This empty filler panel spans every column and takes all vertical weight, which
			// keeps the label and slider at the top.
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1;
			add(new JPanel(),c);
		}		
	}
	
	/**
	 * Returns the simple, top level panel
	 * @return the simple, top level panel
	 */
	public JPanel getPanel() {
		return simplePanel;
	}
	
	/**
	 * update panel displays
	 */
	public void updatePanel() {
		simplePanel.updatePanel();
	}

	/**
	 * Set the filter for the editor
	 */
	public void setImageFilter(ImageFilter filter) {
		// Only the filter reference is replaced. The slider keeps its old value until updatePanel
		// is called. Any other filter type is rejected with an exception naming it.
		if (filter instanceof WaterColor) 
			this.filter = (WaterColor) filter;
		else throw new IllegalArgumentException("Trying to set an unknown "+
		 	"ImageFilter: " + filter.getName());
	}
	
}
