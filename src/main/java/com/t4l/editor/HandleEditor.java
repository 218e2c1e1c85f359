/*
 * Builds a "Transform Handles" menu of radio items that choose how the transform controls of the
 * selected document editor behave, and keeps that menu in step with those controls. Choosing an
 * item either hides the controls or shows them in one mode. It then repaints the selection if
 * needed and calls updatePanel. updatePanel works out the enabled state and the checked item from
 * the selection and the controls' current mode. Subclasses say whether perspective and warp are
 * offered, and what to reset when the document manager reports an AddAction.
 */
package com.t4l.editor;

import com.t4l.action.AddAction;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.visual.VisualMember;
import com.t4l.visual.controls.VisualTransformControls;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * An editor for transform handle properties.
 */

public abstract class HandleEditor extends Editor
{
	/**
	 * The constructor stores this editor in the document manager under this key, so other code can
	 * look it up there.
	 */
	public static final String HANDLE_EDITOR_KEY = "handle editor ptr";
	
	Repaintable repaintable;
	DocumentManager docManager;
	
	public HandleEditor(SelectionModel selectionModel, DocumentManager docManager, Repaintable repaintable)
	{
		super(selectionModel);

		// The menu and item fields are initialized right after super() returns, so they already
		// exist here; the resulting order is scale, rotate, skew, optional perspective and warp, a
		// separator, then off.
		menu.add(scaleItem);
		menu.add(rotateItem);
		menu.add(skewItem);
		// These abstract checks run during construction, before a subclass's own field
		// initializers, so an override must not depend on subclass fields.
		if (isPerspectiveSupported())
			menu.add(perspectiveItem);
		if (this.isWarpSupported())
			menu.add(warpItem);
		menu.addSeparator();
		menu.add(offItem);		
	  	
		this.docManager = docManager;
		this.repaintable = repaintable;
		
		// Any event from the document manager whose source is an AddAction makes the subclass
		// reset its state for the new object.
		docManager.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) { 
				if (e.getSource() instanceof AddAction)
					resetForNewObject();
			} 
		}); 

		docManager.set(HANDLE_EDITOR_KEY, this);
		
		offItem.addActionListener(menuActionListener);
		scaleItem.addActionListener(menuActionListener);
		rotateItem.addActionListener(menuActionListener);
		skewItem.addActionListener(menuActionListener);
		// Warp and perspective get the listener even when absent from the menu; when absent they
		// cannot be chosen.
		warpItem.addActionListener(menuActionListener);
		perspectiveItem.addActionListener(menuActionListener);

		// Sets the initial enabled and checked state from the selection as it stands at
		// construction time.
		updatePanel();
	}
	
	public abstract boolean isPerspectiveSupported();
	public abstract boolean isWarpSupported();
	
	/**
	 * Called each time the document manager reports an AddAction.
	 */
	public abstract void resetForNewObject();

	JMenu menu = new JMenu("Transform Handles");

	public JMenu getMenu() { 
		return menu;
	};

	JRadioButtonMenuItem offItem = new javax.swing.JRadioButtonMenuItem("Off");
	JRadioButtonMenuItem scaleItem = new javax.swing.JRadioButtonMenuItem("Scale");
	JRadioButtonMenuItem rotateItem = new javax.swing.JRadioButtonMenuItem("Rotate");
	JRadioButtonMenuItem skewItem = new javax.swing.JRadioButtonMenuItem("Skew");
	JRadioButtonMenuItem perspectiveItem = new javax.swing.JRadioButtonMenuItem("Perspective");
	JRadioButtonMenuItem warpItem = new javax.swing.JRadioButtonMenuItem("Warp");

	/**
	 * One listener serves all six items and tells them apart by the identity of the event source.
	 */
	java.awt.event.ActionListener menuActionListener = 
	   new java.awt.event.ActionListener() 
	   {
	        public void actionPerformed(java.awt.event.ActionEvent e) 
	        { 
	            // Off always requests a repaint; each mode item follows the boolean that setMode
	            // returns.
	            boolean repaint = false;
	            Object src = e.getSource();
	            if (src == offItem)
	            {
	            	getTransforms().setVisible(false);
	            	repaint = true;
	            }
	            else if (src == scaleItem)
	            {
	            	getTransforms().setVisible(true);
	            	repaint = getTransforms().setMode(getTransforms().MODE_SCALING);
	            }
	            else if (src == rotateItem)
	            {
	            	getTransforms().setVisible(true);
	            	repaint = getTransforms().setMode(getTransforms().MODE_ROTATING);
	            }
		        else if (src == skewItem)
	            {
	            	getTransforms().setVisible(true);
	            	repaint = getTransforms().setMode(getTransforms().MODE_SHEARING);
	            }
	            else if (src == perspectiveItem)
	            {
	            	getTransforms().setVisible(true);
	            	repaint = getTransforms().setMode(getTransforms().MODE_PERSPECTIVE);
	            }
	            else if (src == warpItem)
	            {
	            	getTransforms().setVisible(true);
	            	repaint = getTransforms().setMode(getTransforms().MODE_WARPING);
	            }
	            
	            // Make sure other options aren't selected

	        	AbstractButton b = (AbstractButton)src;
	            
	        	// The items share no ButtonGroup, so this code clears the other items by hand; the
	        	// updatePanel call below then sets all six from the controls' real state.
	        	if (offItem != b) offItem.setSelected(false);
	            if (scaleItem != b) scaleItem.setSelected(false);
	            if (rotateItem != b)rotateItem.setSelected(false);
	            if (skewItem != b) skewItem.setSelected(false);
	                
	            // Repaints only the objects selected in the current document editor, not the whole
	            // view.
	            if (repaint)
	                repaintable.repaint(docManager.getSelectedDocumentEditor().getSelectionModel().getSelection());
	            
	            updatePanel();
	         } 
	} ;
	
	/**
	 * Updates the menu state from the current selection and transform mode.
	 */
	 
	public void updatePanel()
	{
		VisualTransformControls vtc = getTransforms();
    	Object[] s = selectionModel.getSelection();
    	
    	// The menu is enabled only when controls exist and at least one selected object is a
    	// VisualMember; for example, a selection of a string plus a VisualMember enables it, and
    	// an empty selection disables it.
    	boolean shouldShow = false;
    	
    	for (int i = 0; i < s.length; i++)
    	{
    		if (s[i] instanceof VisualMember)
    			shouldShow = true;
    	}
			
    	if (vtc == null || !shouldShow)
    		menu.setEnabled(false);
    	else
    	{
			menu.setEnabled(true);

			// Inactive controls check Off whatever their mode is. Every other branch checks
			// exactly one mode item. If the mode matches none of the tests, the check marks stay
			// as they were.
			if (!vtc.isActive())
			{
				offItem.setSelected(true);
				scaleItem.setSelected(false);
				rotateItem.setSelected(false);
				skewItem.setSelected(false);
				warpItem.setSelected(false);
				perspectiveItem.setSelected(false);
			}
			else if (vtc.getMode() == VisualTransformControls.MODE_SCALING)
			{
				offItem.setSelected(false);
				scaleItem.setSelected(true);
				rotateItem.setSelected(false);
				skewItem.setSelected(false);
				warpItem.setSelected(false);
				perspectiveItem.setSelected(false);
			}
			else if (vtc.getMode() == VisualTransformControls.MODE_ROTATING)
			{
				offItem.setSelected(false);
				scaleItem.setSelected(false);
				rotateItem.setSelected(true);
				skewItem.setSelected(false);
				warpItem.setSelected(false);
				perspectiveItem.setSelected(false);
			}
			else if (vtc.getMode() == VisualTransformControls.MODE_SHEARING)
			{
				offItem.setSelected(false);
				scaleItem.setSelected(false);
				rotateItem.setSelected(false);
				skewItem.setSelected(true);
				warpItem.setSelected(false);
				perspectiveItem.setSelected(false);
			}
			else if (vtc.getMode() == VisualTransformControls.MODE_PERSPECTIVE)
			{
				offItem.setSelected(false);
				scaleItem.setSelected(false);
				rotateItem.setSelected(false);
				skewItem.setSelected(false);
				warpItem.setSelected(false);
				perspectiveItem.setSelected(true);
			}
			else if (vtc.getMode() == VisualTransformControls.MODE_WARPING)
			{
				offItem.setSelected(false);
				scaleItem.setSelected(false);
				rotateItem.setSelected(false);
				skewItem.setSelected(false);
				warpItem.setSelected(true);
				perspectiveItem.setSelected(false);
			}
        }
    }

	/**
	 * Looks only at the leading selection, while updatePanel scans the whole selection.
	 */
	public boolean shouldShow()
	{
		Object obj = getLeadingSelection();
		return acceptsObject(obj);
	}

  	public boolean acceptsObject(Object obj)
	{
		if (obj instanceof VisualMember) return true;
		return false;
	}
	
	/**
	 * Returns whatever the selected document editor holds under "visualTransformControls", cast to
	 * the controls type; returns null when no document editor is selected.
	 */
	public VisualTransformControls getTransforms()
	{
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor != null)
			return (VisualTransformControls)docEditor.get("visualTransformControls", null);
		return null;
	}
}
