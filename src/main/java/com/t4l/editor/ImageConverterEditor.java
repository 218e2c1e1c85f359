/*
 * Offers one "Convert to Image" object-menu item that flattens the current selection into an
 * image. The listener builds a FlattenToImageAction and performs it through the selected document
 * editor's action manager. updatePanel enables the item only when it would change something: the
 * selection must hold VisualMembers, must not be just one image, and must contain no locked
 * component.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.FlattenToImageAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * Editor for converting objects to images.
 */

public class ImageConverterEditor extends Editor
{
	JMenuItem menuItem;
	
	ActionListener actionListener = new ActionListener() 
    {
        public void actionPerformed(ActionEvent e) 
        { 
        	// A LockedException from building or performing the action is swallowed, so the click
        	// simply does nothing.
        	try
			{
		        FlattenToImageAction action = new FlattenToImageAction(docManager.getSelectedDocumentEditor(),
		        												selectionModel.getSelection());
				docManager.getSelectedDocumentEditor().getActionManager().perform(action);
			}
			catch (LockedException ex)
			{
			}
		} 
    } ;
	
	DocumentManager docManager;
	SelectionModel selectionModel;
	
	public ImageConverterEditor(SelectionModel model, DocumentManager docManager)
	{
		super(model);
		this.docManager = docManager;
		this.selectionModel = model;
		
		menuItem = new JMenuItem("Convert to Image");
		menuItem.addActionListener(actionListener);		
	}
	
	public boolean shouldShow()
	{
		Object obj = getLeadingSelection();
		return acceptsObject(obj);
	}
	
	public boolean acceptsObject(Object obj)
	{
		if (obj instanceof VisualMember)
			return true;
		return false;
	}
	
	/** Not displayed as a panel property sheet */
	public JPanel getPanel() { return null; }
	public void updatePanel()
	{
		Object obj[] = selectionModel.getSelection();
		int ctr = 0;
		
		boolean allImages = true;
		boolean anyLocked = false;
				
		for (int i = 0; i < obj.length; i++)
		{
			if (obj[i] instanceof VisualComponent && 
				((VisualComponent)obj[i]).isLocked())
				anyLocked = true;
				
			if (obj[i] instanceof VisualMember)
			{
				ctr++;
				if (!(obj[i] instanceof VisualImage))
					allImages = false;
			}
			else
				obj[i] = null;
		}
			
		// For example, two images give ctr 2 and enable the item, one image alone disables it, and
		// any locked component disables it whatever the count is.
		if ((ctr == 1 && allImages) || ctr == 0 || anyLocked)
			menuItem.setEnabled(false);
		else
			menuItem.setEnabled(true);
	}
	
	public void updateObjectMenu(JMenu objectMenu)
	{
		// A separator is added only when the menu already has items, so the menu never begins with
		// one.
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
			
		objectMenu.add(menuItem);
	}
}
