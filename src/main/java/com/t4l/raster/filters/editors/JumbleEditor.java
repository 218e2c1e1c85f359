/*
 * Builds a Swing panel that edits a Jumble filter's amount with a 0-to-1 slider and its mode with
 * a two-item combo box, offset or shuffle. The slider reports through a ChangeListener and the
 * combo through an ActionListener. Both write into the filter and then notify the editor's change
 * listeners, the combo by wrapping itself in a new ChangeEvent. updatePanel copies the filter's
 * amount and mode into the controls with adjustingControls set, and both listeners return early
 * while it is set.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Jumble;
import com.t4l.swing.FloatSlider;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JumbleEditor extends ImageFilterEditor {
	String AMOUNT_LABEL = "Amount:";
	String MODE_LABEL = "Mode:";
		
	String MODE_OFFSET_ITEM = "Offset";
	String MODE_SHUFFLE_ITEM = "Shuffle";
	
	Jumble filter;
	SimplePanel panel;
	
	public JumbleEditor(Jumble filter) {
		super(filter);
		this.filter = filter;
		this.panel = new SimplePanel(this);
	}

	/**
	 * Both listeners and updatePanel share this guard, so setting the combo's selection from the
	 * filter is not read back as a user choice.
	 */
	boolean adjustingControls = false;
	static class SimplePanel extends JPanel {
		FloatSlider amountSlider;
		JComboBox modeCombo;
		
		ChangeListener changeListener;
		ActionListener actionListener;
		
		final JumbleEditor editor;
		
		/**
		 * Syncs the slider and the combo box with the filter; as in the filter, any mode other than
		 * offset shows as shuffle.
		 */
		public void updatePanel() {
			editor.adjustingControls = true; 
			amountSlider.setFloatValue(editor.filter.getAmount());
			modeCombo.setSelectedItem(editor.filter.getMode() == Jumble.MODE_OFFSET ? editor.MODE_OFFSET_ITEM : editor.MODE_SHUFFLE_ITEM);
			editor.adjustingControls = false; 
		}
		
		public SimplePanel(final JumbleEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			
			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (editor.adjustingControls)
						return;
					
					editor.adjustingControls = true;
					Object obj = e.getSource();
					if (obj == amountSlider) {
						editor.filter.setAmount(amountSlider.getFloatValue());
					}
					editor.fireChangeListener(e);
					editor.adjustingControls = false;
				}
			};
			
			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (editor.adjustingControls)
						return;
					
					editor.adjustingControls = true;
					Object obj = e.getSource();
					if (obj == modeCombo) {
						// The items are compared by identity. The combo holds the very String
						// objects from the two item fields, so == matches them. A different String
						// with the same text would match neither branch and leave the mode
						// unchanged.
						if (modeCombo.getSelectedItem() == editor.MODE_OFFSET_ITEM) {
							editor.filter.setMode(Jumble.MODE_OFFSET);
						}
						else if (modeCombo.getSelectedItem() == editor.MODE_SHUFFLE_ITEM) {
							editor.filter.setMode(Jumble.MODE_SHUFFLE);
						}
					}
					// fireChangeListener takes a ChangeEvent, so the action is rewrapped with the
					// combo as its source.
					editor.fireChangeListener(new ChangeEvent(obj));
					editor.adjustingControls = false;
				}
			};
			
			amountSlider = new FloatSlider(0, 1);
			amountSlider.addChangeListener(changeListener);
			
			modeCombo = new JComboBox();
			modeCombo.addItem(editor.MODE_OFFSET_ITEM);
			modeCombo.addItem(editor.MODE_SHUFFLE_ITEM);
			// The items go in before the listener is attached, so nothing that happens during
			// construction reaches the filter.
			modeCombo.addActionListener(actionListener);
			
			Dimension d = modeCombo.getPreferredSize();
			// The combo is widened by 10 pixels, e.g. a preferred width of 80 becomes 90. Setting
			// the minimum as well keeps GridBagLayout from squeezing it back.
			d = new Dimension(d.width + 10, d.height);
			modeCombo.setPreferredSize(d);
			modeCombo.setMinimumSize(d);
			
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			this.add(new JLabel(editor.AMOUNT_LABEL), c);
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			this.add(amountSlider, c);
			c.gridy++;
			c.gridx = 0;
			// Row 1 resets weight and fill so the combo keeps its preferred size, left-aligned,
			// rather than stretching like the slider.
			c.weightx = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			this.add(new JLabel(editor.MODE_LABEL), c);
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			this.add(modeCombo, c);
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1;
			this.add(new JPanel(), c);
		}
	}
	public JPanel getPanel() {
		return panel;
	}
	
	public void updatePanel() {
		panel.updatePanel();
	}
		
	
	/**
	 * This replaces only the reference, so updatePanel must run before the slider and combo show
	 * the new filter.
	 */
	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof Jumble) {
			this.filter = (Jumble) filter;
		}
		else {
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: "+filter.getName());
		}
	}
	
	
}
