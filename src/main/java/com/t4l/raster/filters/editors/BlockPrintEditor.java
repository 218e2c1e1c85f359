/*
 * Builds a Swing panel that edits a BlockPrint filter's amount and its foreground and background
 * colors. A FloatSlider reports through a ChangeListener and the two ColorWells report through an
 * ActionListener. Both listeners write the new value into the filter and call fireChangeListener,
 * while updatePanel copies the filter's values back into the controls. The editor's
 * adjustingControls flag is raised during each of these, so events raised by the sync itself are
 * ignored.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.BlockPrint;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.ColorWell;
import com.t4l.swing.FloatSlider;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is the ImageFilterEditor that lets the user change the parameters for the BlockPrint ImageFilter.
 */
public class BlockPrintEditor extends ImageFilterEditor {
	String AMOUNT_LABEL = "Amount:";
	String FGCOLOR_LABEL = "Foreground Color";
	String BGCOLOR_LABEL = "Background Color";
	
	BlockPrint filter;
	SimplePanel simplePanel;
	
	public BlockPrintEditor(BlockPrint filter){
		super(filter);
		this.filter = filter;
		this.simplePanel = new SimplePanel(this);
	}
	
	/**
	 * Set during updatePanel and inside both listeners; any event that arrives while it is true is
	 * ignored.
	 */
	boolean adjustingControls = false;
	
	static class SimplePanel extends JPanel {
		FloatSlider amountSlider;
		ColorWell fgcolorwell;
		ColorWell bgcolorwell;
		ChangeListener changeListener;
		ActionListener actionListener;
		final BlockPrintEditor blockPrintEditor;
		
		/**
		 * Adjusts the panel to match the filter.
		 */
		public void updatePanel(){
			blockPrintEditor.adjustingControls = true;
			// The slider's 0 to 1 range matches the filter's amount directly, so no scaling is
			// applied.
			amountSlider.setFloatValue(blockPrintEditor.filter.getAmount());
			fgcolorwell.setColor(blockPrintEditor.filter.getFgcolor());
			bgcolorwell.setColor(blockPrintEditor.filter.getBgcolor());
			
			blockPrintEditor.adjustingControls = false;
		}
		
		public SimplePanel(BlockPrintEditor editor){
			super(new GridBagLayout());
			
			blockPrintEditor = editor;
			changeListener = new ChangeListener(){
				public void stateChanged(ChangeEvent e){
					if(blockPrintEditor.adjustingControls) return;
					
					blockPrintEditor.adjustingControls = true;
					
					Object obj = e.getSource();
					
					if(obj == amountSlider ){
						blockPrintEditor.filter.setAmount(amountSlider.getFloatValue());
					}
					
					// Fires for any change event, whether or not the source matched amountSlider.
					blockPrintEditor.fireChangeListener(e);
					
					blockPrintEditor.adjustingControls = false;
				}
			};
			
			actionListener = new ActionListener(){
				public void actionPerformed(ActionEvent e){
					if(blockPrintEditor.adjustingControls) return;
					
					blockPrintEditor.adjustingControls = true;
					
					Object obj = e.getSource();
					// Colors are compared first, so an action that leaves a well's color equal to
					// the filter's color causes no update and no notification.
					boolean needtoupdate = false;
					if(obj == fgcolorwell){
						if( !blockPrintEditor.filter.getFgcolor().equals(fgcolorwell.getColor()) ){
							blockPrintEditor.filter.setFgcolor(fgcolorwell.getColor());
							needtoupdate = true;
						}
					}
					else if(obj == bgcolorwell){
						if( !blockPrintEditor.filter.getBgcolor().equals(bgcolorwell.getColor()) ){
							blockPrintEditor.filter.setBgcolor(bgcolorwell.getColor());
							needtoupdate = true;
						}
					}
					
					// An ActionEvent is not a ChangeEvent, so a new ChangeEvent is built around
					// the color well as its source before it is forwarded.
					if(needtoupdate) blockPrintEditor.fireChangeListener(new ChangeEvent(e.getSource()));
					
					blockPrintEditor.adjustingControls = false;
				}
			};
			
			amountSlider = new FloatSlider(0.0f,1.0f);
			amountSlider.addChangeListener(changeListener);
			
			// Both wells start white and show the filter's colors only once updatePanel is called.
			fgcolorwell = new ColorWell(Color.white);
			bgcolorwell = new ColorWell(Color.white);
			fgcolorwell.addActionListener(actionListener);
			bgcolorwell.addActionListener(actionListener);
			
			// Two columns: right-aligned labels in column 0, and controls in column 1, whose
			// weightx of 1 gives them all the spare width.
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
			
			// color wells
			
			c.gridy++;
			c.gridx = 0;
			c.weighty = 0;
			c.weightx = 0;
			
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			
			add(new JLabel(editor.FGCOLOR_LABEL),c);
			
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			
			add(fgcolorwell,c);
			
			c.gridy++;
			c.gridx = 0;
			c.weighty = 0;
			c.weightx = 0;
			
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			add(new JLabel(editor.BGCOLOR_LABEL),c);
			
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			
			add(bgcolorwell,c);
			
			// An empty panel spanning every column with weighty 1 takes up the extra height,
			// keeping the rows packed at the top.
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
		// Only the filter reference changes, so call updatePanel afterwards to make the controls
		// match. A non-BlockPrint argument is rejected with its name in the message.
		if(filter instanceof BlockPrint)
			this.filter = (BlockPrint)filter;
		else
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: "+filter.getName());
	}
}
