package com.t4l.image.editors;

import com.t4l.awt.ColorTree;
import com.t4l.awt.Paintable;
import com.t4l.editor.Editor;
import com.t4l.image.ImageToolkit;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Base editor for image toolkits; the default methods do nothing.
 */
public class AbstractToolkitEditor extends Editor implements ImageToolkitEditor {

	/**
	 * Property change listeners. Duplicates are allowed and each is notified once per add.
	 */
	Vector listeners = new Vector();
	public ColorTree tree;
	ImageToolkit toolkit;
	int level = 0;
	
	private Object fileType;
	public Object getFileType () { return fileType; }
	public void setFileType ( Object type ) { fileType = type; }

	public String getTitle() { return null; }
	public String getDescription() { return null; }
	
	public void setToolkit ( ImageToolkit toolkit ) { this.toolkit = toolkit; }
	/**
	 * Returns null even after setToolkit(); subclasses override this to expose the stored toolkit.
	 */
	public ImageToolkit getToolkit() { return null; }
	
	public Object getSettings() { return null; }
	public Object getBestSettings() { return null; }
	
	public void addPropertyChangeListener (PropertyChangeListener listener) { listeners.add(listener); }
	/**
	 * Every listener gets an event whose source is e, named "change", with both the old and new
	 * values null.
	 */
	public void fireListeners ( Object e ) {
		for ( int i = 0; i < listeners.size(); i++ ) {
			PropertyChangeListener listener = (PropertyChangeListener) listeners.get(i);
			listener.propertyChange(new PropertyChangeEvent(e, "change", null, null));
		}
	}
	
	public boolean shouldShow() { return false; }
	public boolean acceptsObject( Object obj ) { return false; }
	public JPanel getPanel() { return null; }
	public JPanel getSimplePanel() { return null; }
	public void updatePanel() { }
	
	/**
	 * Modifies preview of image to emphasize important details. Does nothing by default.
	 */
	public void setPreviewMode (boolean mode) {  }
	
	/**
	 * Supplies the image to write. Does nothing by default.
	 */
	public void setPaintable(Paintable paintable) { }
	
	public void setColorTree(ColorTree tree) { this.tree = tree; }

	/**
	 * Only one editor should return true; BatchConvert picks the last such title as its default
	 * export type.
	 */
	public boolean preferredEncoder() { return false; }
	
	/**
	 * Returns the number of bytes; 0 by default.
	 */
	public int calculateFileSize () { return 0; }

	/**
	 * If the type of the toolkit can result in no preview, then this should return
	 * a boolean indicating whether the preview is accurate.
	 * 
	 * Default value is false.
	 */
	public boolean previewSameAsSource() { return false; }

	public void setLevel(int level) { this.level = level; }
	
	/**
	 * By default, all toolkits <em>must</em> support level 0 and level 1.
	 */
	public boolean supportsLevel(int level) {
		// Any other level returns false unless a subclass widens it.
		if (level == LEVEL_NORMAL || level == LEVEL_NORMAL_RASTER) {
			return true;
		}

		return false;
	}
	
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * Builds the settings dialog for this editor, or returns null when there is no panel to show.
	 */
	public JDialog settingsDialog( final JFrame parent, boolean allSettings ) {
		final JPanel contents;
		if ( allSettings == false ) {
			contents = getSimplePanel();
		} else {
			contents = getPanel();
		}
		if ( contents == null ) { return null; } // shortcut out
		
		// The dialog and button row are built once and then reused. The parent passed on later
		// calls is ignored.
		if ( dialog == null ) {
			// create dialog
			dialog = new JDialog( parent, true );
			dialog.getContentPane().setLayout(new GridBagLayout());

			buttons = new JPanel(new GridBagLayout());
			
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0; c.gridy = 0; 
			c.weightx = 1.0; c.weighty = 0.0;
			c.fill = GridBagConstraints.NONE;
			buttons.add(dialogOKButton,c);
			dialogOKButton.setDefaultCapable(true);
			dialog.getRootPane().setDefaultButton( dialogOKButton );
			dialogOKButton.addActionListener(
				new ActionListener() {
					public void actionPerformed( ActionEvent e ) {
						// The OK button only hides the dialog; it does not save or apply anything
						// itself.
						dialog.hide();
					}
				}
			);
		}

		// set up contents
		dialog.getContentPane().removeAll();
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0; 
		c.weightx = 1.0; c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(10,10,10,10);
		dialog.getContentPane().add(contents,c);

		// The button row goes in the second row with no vertical weight, so extra height goes to
		// the contents.
		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weighty = 0;
		dialog.getContentPane().add(buttons,c);

		dialog.pack();
		dialog.getRootPane().setDefaultButton( dialogOKButton );
		dialog.setResizable(false);
		dialog.setModal(true);
		// The title is the editor title followed by a localized suffix. When getTitle() returns
		// null, it begins with "null".
		dialog.setTitle(getTitle() + ImageToolkitEditor.strings.getString("ImageToolkitEditor.DialogTitle"));
		
		return dialog;
	}
	
	JDialog dialog;
	JPanel buttons;
	JButton dialogOKButton = new javax.swing.JButton(ImageToolkitEditor.strings.getString("ImageToolkitEditor.OKButton"));
	JButton dialogCancelButton = new javax.swing.JButton(ImageToolkitEditor.strings.getString("ImageToolkitEditor.CancelButton"));
}
