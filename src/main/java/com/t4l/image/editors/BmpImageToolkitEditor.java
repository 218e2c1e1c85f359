/*
 * Supplies the panel for writing BMP images, which offers no options: the panel shows only a
 * level-dependent description, a separator and filler space. It inherits getSettings, so the
 * settings it hands over are null, and it inherits preferredEncoder, so it never becomes the
 * default type. The panel is built on first use and kept.
 */
package com.t4l.image.editors;

import com.t4l.editor.Editor;
import com.t4l.image.ImageToolkit;
import com.t4l.prefs.PreferenceManager;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class BmpImageToolkitEditor extends com.t4l.image.editors.AbstractToolkitEditor {

	String TITLE = "BMP";

	ImageToolkit toolkit;
	public BmpImageToolkitEditor (ImageToolkit toolkit) {
		this.toolkit = toolkit;
	}
	
	public String getTitle () { return TITLE; }
	public String getDescription() { 
		String text = null;
		// At LEVEL_LOW the basic description is used; the full one is used at any other level or
		// when the basic lookup gives null.
		if ( level == LEVEL_LOW ) { text = ImageToolkitEditor.strings.getString("ImageToolkitEditor.BMPDescriptionBasic"); }
		if ( text == null ) { text = ImageToolkitEditor.strings.getString("ImageToolkitEditor.BMPDescription"); }
		return text;
	}
	
	public void setToolkit ( ImageToolkit toolkit ) { this.toolkit = toolkit; }
	public ImageToolkit getToolkit() { return toolkit; }
	

	/**
	 * Only set and cleared by updatePanel; with no controls on the panel, nothing here reads it.
	 */
	boolean adjustingValues = false;
	SimplePanel simplePanel;
	
	static class SimplePanel extends JPanel { // holds simple ui elements
		
		JTextArea description;
		
		final BmpImageToolkitEditor owner;
		public SimplePanel( final BmpImageToolkitEditor editor ) {
			super(new GridBagLayout());
			owner = editor;
			
			description = new JTextArea(owner.getDescription());
            description.setLineWrap(true);
            description.setWrapStyleWord(true);
            description.setOpaque(false);
            description.setEditable(false);
            Font font = new Font("Dialog", Font.PLAIN, 12);
            // The description's font size comes from the non-roaming preferences, 12 points by
            // default.
            font = font.deriveFont((float) PreferenceManager.nonroaming.getFloat("dialog.font.size",12.0f));
            description.setFont(font);

			
			// layout at top
			

            Insets normalInsets = Editor.normalInsets;
            Insets separatorInsets = new Insets(5,0,15,0);
            
            JSeparator s = new JSeparator(SwingConstants.HORIZONTAL);
            
            GridBagConstraints gbc = new GridBagConstraints();

            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridheight = 1;
            gbc.gridwidth = 2;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.insets = normalInsets;
            gbc.ipadx = 0;
            gbc.ipady = 0;
            gbc.weightx = 1;
            gbc.weighty = 0;
            add(description,gbc);
            gbc.insets = separatorInsets;
            gbc.gridy = 1;
            add(s,gbc);
            gbc.anchor = GridBagConstraints.CENTER;
            // The empty filler with weighty 1 takes all extra height, keeping the description and
            // separator at the top.
            gbc.gridy++; gbc.weighty = 1.0;
            add(new JPanel(),gbc);
            
		}
		
		public void updatePanel() {
			owner.adjustingValues = true;
			owner.adjustingValues = false;
		}
	}
	
	/**
	 * The file type must be a String; the panel is shown only when it equals the title BMP.
	 */
	public boolean shouldShow () {
		Object type = getFileType();
		return ( ((String) type).equals(getTitle()) );
	}
	
	/**
	 * Built on first use and reused; updatePanel also builds it if it does not exist yet.
	 */
	public JPanel getPanel() {
		if ( simplePanel == null ) {
			simplePanel = new SimplePanel(this);
		}
		return simplePanel;
	}
	
	public void updatePanel() {
		if ( simplePanel == null ) {
			simplePanel = new SimplePanel(this);
		}
		simplePanel.updatePanel();
	}
	
	/**
	 * Accepts every level, wider than the base class, which accepts only its two normal levels.
	 */
	public boolean supportsLevel(int level) {
		return true;
	}

}
