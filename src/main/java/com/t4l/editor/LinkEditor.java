/*
 * Base for editors that read and change the link of the leading selected component in the current
 * document. getLink returns either a relative-navigation link type or the stored link object.
 * setLink records the value on the document editor and then performs a SetLinkAction, unless a
 * text box is being edited in the way tested there. The panel is refreshed whenever the document
 * manager reports a SetLinkAction.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.html.Links;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetLinkAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;

/**
 * An editor base for links.
 */
 
public abstract class LinkEditor extends Editor
{
	SelectionModel selectionModel;
	DocumentManager docManager;
	
	public LinkEditor(SelectionModel model, DocumentManager docManager)
	{
		super(model);
		this.selectionModel = model;
		this.docManager = docManager;

		docManager.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) 
			{ 
				Action a = (Action)e.getSource();
				if (a instanceof SetLinkAction)
				updatePanel();	
			} 
		}); 
	}

	public Object getLink()
	{
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor == null) return null;
	
		Object obj = docEditor.getSelectionModel().getLeadingSelection();
	
		if (obj == null || !(obj instanceof VisualComponent)) return null;
		VisualComponent c = (VisualComponent)obj;
		
		// For the six relative types (back, first, forward, last, next, previous), the type string
		// itself is returned instead of the link object; a null type or any other type yields
		// getLink().
		String t = c.getLinkType();
		Object l = c.getLink();
		
		if (t == null) return l;
		if (t.equals(Links.LINK_BACK) || 
			t.equals(Links.LINK_FIRST) || 
			t.equals(Links.LINK_FORWARD) || 
			t.equals(Links.LINK_LAST) || 
			t.equals(Links.LINK_NEXT) || 
			t.equals(Links.LINK_PREVIOUS))
			return t;

		return l;
	}
	
	public boolean setLink(Object newLink)
	{
		return setLink(newLink, null);
	}
	
	public DocumentEditor getDocumentEditor()
	{
		return docManager.getSelectedDocumentEditor();
	}
	
	/**
	 * Returns true only when a SetLinkAction was performed; eventKey is passed on to that action.
	 */
	public boolean setLink(Object newLink, Object eventKey)
	{
		try
		{
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		
			if (docEditor == null) return false;
			
			// The value is stored under "link" even when the method goes on to return false.
			docEditor.set("link", newLink);
			Object lead = docEditor.getSelectionModel().getLeadingSelection();
			
			// A scroll pane is unwrapped to its first child, so a text box inside it is tested.
			if (lead instanceof VisualScrollPane)
				lead = ((VisualScrollPane)lead).getChildAt(0);
			
			boolean isEditingText = (lead instanceof VisualTextBox &&
									((VisualTextBox)lead).isEditing() &&
									((VisualTextBox)lead).getSelection()[1] == -1);
			
			// A text box that is editing, with a second selection value of -1, gets no action, and
			// the method returns false.
			if (!isEditingText)
			{
				SetLinkAction action = new SetLinkAction(docEditor, newLink, eventKey);
				docEditor.getActionManager().perform(action);
				return true;
			}
			else
				return false;
		}
		catch (LockedException e)
		{
			return false;
		}	
	}
	
	public static final String TEXT_LINK_EDITOR_KEY = "text link editor key";	

	public boolean shouldShow()
	{
		Object obj = getLeadingSelection();
		
		if (obj instanceof VisualScrollPane)
			obj = ((VisualScrollPane)obj).getChildAt(0);
		
		// Tests run from specific to broad, so canvas and box return false before the
		// VisualComponent test could accept them.
		if (obj instanceof VisualCanvas)
			return false;
		else if (obj instanceof VisualBox)
			return false;
		else if (obj instanceof VisualTextBox)
			return true;
		else if (obj instanceof VisualShape)
			return true;
		else if (obj instanceof VisualComponent)
			return true;
		else
			return false;
	}
}
