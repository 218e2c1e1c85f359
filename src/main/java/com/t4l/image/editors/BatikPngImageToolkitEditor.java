/*
 * Supplies the settings panel for writing PNG images, whose one option is whether the output keeps
 * transparency. The transparency field starts true, is loaded from the roaming preferences when
 * the simple panel is built, changed by its checkbox, and saved back by getSettings, which returns
 * the name under which the toolkit reads it. updatePanel can instead derive it from a VisualCanvas
 * paintable, and adjustingValues stops such programmatic checkbox changes from firing listeners.
 * preferredEncoder returns true, which makes this type the default choice in the batch dialog.
 */
package com.t4l.image.editors;

import com.t4l.awt.Paintable;
import com.t4l.editor.Editor;
import com.t4l.image.ImageToolkit;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BatikPngImageToolkitEditor extends com.t4l.image.editors.AbstractToolkitEditor {
	
	// whether the transparency checkbox is offered
	static boolean transparencyOption = true;
	/**
	 * Static, so it governs every panel built afterwards; the checkbox is added only in the panel
	 * constructor, so a panel already built keeps its layout.
	 */
	public static void setTransparencyOption( boolean option ) { transparencyOption = option; }

	String TITLE = "PNG";
	String TRANS = ImageToolkitEditor.strings.getString("ImageToolkitEditor.TransparencyLabel");

	ImageToolkit toolkit;
	public BatikPngImageToolkitEditor (ImageToolkit toolkit) {
		this.toolkit = toolkit;
	}
	
	public String getTitle () { return TITLE; }
	public String getDescription() { 
		String text = null;
		// At LEVEL_LOW the basic description is used; the full one is used at any other level or
		// when the basic lookup gives null.
		if ( level == LEVEL_LOW ) { text = ImageToolkitEditor.strings.getString("ImageToolkitEditor.PNGDescriptionBasic"); }
		if ( text == null ) { text = ImageToolkitEditor.strings.getString("ImageToolkitEditor.PNGDescription"); }
		return text;
	}
	
	public void setToolkit ( ImageToolkit toolkit ) { this.toolkit = toolkit; }
	public ImageToolkit getToolkit() { return toolkit; }
	
	Paintable paintable;

	public void setPaintable(Paintable paintable) { this.paintable = paintable; }
	
	// toolkit and settings
	
	boolean transparency = true;
	
	/**
	 * True while code itself sets the checkbox, so stateChanged ignores that change and fires no
	 * listeners.
	 */
	boolean adjustingValues = false;
	SimplePanel simplePanel;
	
	static class SimplePanel extends JPanel { // holds simple ui elements
		
		JTextArea description;
		JCheckBox checkBox;
		
		final BatikPngImageToolkitEditor owner;
		public SimplePanel( final BatikPngImageToolkitEditor editor ) {
			super(new GridBagLayout());
			owner = editor;
			
			// Building the panel replaces the editor's current transparency with the stored
			// preference, which defaults to true.
			owner.transparency = PreferenceManager.roaming.getBoolean("batikpngimagetoolkit.transparency", true);

			checkBox = new JCheckBox(owner.TRANS);
			checkBox.setSelected(owner.transparency);
			checkBox.setToolTipText(ImageToolkitEditor.strings.getString("ToolkitEditor.TransparencyCheckboxTip"));
			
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

			
			checkBox.addChangeListener(
				new ChangeListener() {
					public void stateChanged (ChangeEvent e) { 
						// Change events also arrive for rollover and press; comparing with the
						// stored value means listeners fire only when the selection really flips.
						if ( owner.adjustingValues ) { return; }
						owner.adjustingValues = true;
						boolean selected = checkBox.isSelected();
						if ( owner.transparency != selected ) {
							owner.transparency = selected;
							owner.fireListeners(checkBox);
						}
						owner.adjustingValues = false;
					}
				}
			);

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
            gbc.gridx = 0; gbc.gridy++;
            gbc.weightx = 1; gbc.gridwidth = 2;
            // When the checkbox is left out, transparency keeps the value loaded from the
            // preferences.
            if ( BatikPngImageToolkitEditor.transparencyOption ) {
            	add(checkBox,gbc);
            }
            
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.gridy++; gbc.weighty = 1.0;
            // The empty panel takes all extra height, which keeps the description, separator and
            // checkbox at the top.
            add(new JPanel(),gbc);
            
		}
		
		public void updatePanel() {
			owner.adjustingValues = true;
			// The instanceof test already excludes null; a canvas with its fill active gives
			// transparency false, and getSettings saves that at once.
			if ( owner.paintable != null && owner.paintable instanceof VisualCanvas ) {
				boolean transparent = ! ((VisualCanvas) owner.paintable).isFillActive();
				owner.transparency = transparent;
				owner.getSettings();
			}
			checkBox.setSelected(owner.transparency);
			owner.adjustingValues = false;
		}
	}
	
	/**
	 * The file type must be a String; the panel is shown only when it equals the title PNG.
	 */
	public boolean shouldShow() {
		Object type = getFileType();
		return ( ((String) type).equals(getTitle()) );
	}
	
	/**
	 * Built on first use and reused, the same instance that updatePanel refreshes.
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
	 * Has a side effect: it saves transparency to the roaming preferences before returning the
	 * settings name.
	 */
	public Object getSettings() {
		PreferenceManager.roaming.setBoolean("batikpngimagetoolkit.transparency",transparency);
		return "batikpngimagetoolkit";
	}

	public boolean preferredEncoder() { return true; }

	/**
	 * Accepts every level, wider than the base class, which accepts only its two normal levels.
	 */
	public boolean supportsLevel(int level) {
		return true;
	}

}
