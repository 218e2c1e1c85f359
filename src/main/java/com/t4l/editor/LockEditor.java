/*
 * Provides Lock and Unlock items for the object menu and for a contextual popup, and performs a
 * SetLockAction on the selected document editor when one is chosen. updatePanel enables each item
 * from the lock state of the whole selection. It runs again whenever the document manager reports
 * a SetLockAction. Contextual items first select the clicked object and then lock or unlock it.
 * Subclasses supply an unlock panel and decide whether a canvas gets contextual items.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.action.SetLockAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Edit lock and unlock state of objects.
 * Used in contextual menus (if supported) and
 * in editor menus.
 */

public abstract class LockEditor extends Editor
{
	ActionListener menuActionListener = 
	   new ActionListener() 
	   {
	        public void actionPerformed(ActionEvent e) 
	        {	            
	            // Any source other than lockItem unlocks.
	            if (e.getSource() == lockItem)
	                setLocked(true);
	            else
	                setLocked(false);
	        }
	} ;
	
	JMenuItem lockItem = new JMenuItem(strings.getString("LockEditor.LockMenu"));
	JMenuItem unlockItem = new JMenuItem(strings.getString("LockEditor.UnlockMenu"));
	
	DocumentManager docManager;
	
	public void setLocked(boolean locked)
	{
		SetLockAction action;
		
		try
		{
			// If building the action throws LockedException, the trace is printed and nothing is
			// performed.
			action = new SetLockAction(docManager.getSelectedDocumentEditor(), locked);
		}
		catch (LockedException e)
		{
			e.printStackTrace();
			return;
		}
		
		docManager.getSelectedDocumentEditor().getActionManager().perform(action);
	}
	
	public abstract JPanel getUnlockPanel();
	
	public LockEditor(SelectionModel model, DocumentManager docManager)
	{
		super(model);
		
		// Both arguments are required; null fails here instead of at the first menu use.
		if (model == null || docManager == null) throw new NullPointerException();
		this.docManager = docManager;			
		
		lockItem.addActionListener(menuActionListener);
		unlockItem.addActionListener(menuActionListener);

		docManager.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) { 
				// Keeps the item states correct after any lock change, including one made
				// elsewhere.
				if (e.getSource() instanceof SetLockAction)
					updatePanel();
			} 
		}); 
	}
	
	public void updateObjectMenu(JMenu menu)
	{
		if (!shouldShow()) return;
		
		try
		{
			// A separator is added only after existing items; any exception while adding is logged
			// and not rethrown.
			if (menu.getItemCount() > 0)
				menu.addSeparator();
			menu.add(lockItem);
			menu.add(unlockItem);
		}
		catch (Exception e)
		{
			System.err.println("Error setting up lock menu options...");
			ErrorManager.println(e);
		}
	}
	
	/**
	 *  Provides access to the Unlock menu item.
	 */
	 
	public JMenuItem getUnlockMenuItem()
	{
		return unlockItem;
	}
	
	/**
	 *  Provides access to the Lock menu item.
	 */
	 
	public JMenuItem getLockMenuItem()
	{
		return lockItem;
	}
	
	public boolean shouldShow()
	{
		// The lock items are hidden while the application frame's canvas panel is in marquee mode;
		// otherwise the leading selection decides.
		if (docManager.getRootFrame() instanceof ApplicationFrame)
		{
			VisualCanvasPanel vcp = ((ApplicationFrame)docManager.getRootFrame()).getVisualCanvasPanel();
			
			if (vcp != null)
			{	
				// Lock items are not shown in marquee mode
				
				int mode = vcp.getMode();
				
				if (mode == VisualCanvasPanel.MARQUEE_MODE)
					return false;
			}
		}
	
		Object obj = getLeadingSelection();
		return acceptsObject(obj);
	}

  	public boolean acceptsObject(Object obj)
	{
		if (obj instanceof VisualComponent) return true;
		return false;
	}
	
	/** Not displayed as a panel property sheet */
	public JPanel getPanel() { return null; }
	public void updatePanel()
	{
		// Lock is enabled unless every component is locked, and Unlock unless none is; a mixed
		// selection enables both.
		lockItem.setEnabled(!isSelectionLocked());
		unlockItem.setEnabled(!isSelectionUnlocked());
	}
	
	/**
	 * Holds the clicked object from updateContextualMenu until the contextual listener runs.
	 */
	Object contextualArray[] = new Object[0];
	
	JMenuItem lockContextualItem, unlockContextualItem;
	
	public void updateContextualMenu(JPopupMenu menu, Object clickedObject)
	{
		contextualArray = new Object[1];
		contextualArray[0] = clickedObject;
		
		// The items and their listener are made once and reused; later calls only replace
		// contextualArray, which the listener reads at click time.
		if (lockContextualItem == null)
		{
			lockContextualItem = new JMenuItem(strings.getString("LockEditor.LockMenu"));
			unlockContextualItem = new JMenuItem(strings.getString("LockEditor.UnlockMenu"));
			ActionListener actionListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Object src = e.getSource();
					
					// setLocked builds its action from the selected document editor, so the
					// clicked object is selected first.
					select(contextualArray, false);
					
					if (src == lockContextualItem)
						setLocked(true);
					else
						setLocked(false);
				}
			};
		
			lockContextualItem.addActionListener(actionListener);
			unlockContextualItem.addActionListener(actionListener);
		}
		
		boolean canLock, canUnlock;
		SelectionModel s = getSelectionModel();
		
		// If the clicked object is part of the selection, the whole selection decides: canLock if
		// any component is unlocked, canUnlock if any is locked. Otherwise only the clicked
		// object's own state counts.
		if (s.contains(contextualArray))
		{
			Object selection[] = s.getSelection();
			canLock = canUnlock = false;
			for (int i = 0; i < selection.length; i++)
			{
				if (selection[i] instanceof VisualComponent)
				{
					VisualComponent c = (VisualComponent)selection[i];	
					if (c.isLocked())				
						canUnlock = true;
					else
						canLock = true;
				}
			}
		}
		else
		{
			VisualComponent c = (VisualComponent)clickedObject;
		
			canUnlock = c.isLocked();
			canLock = !canUnlock;
		}
		
		// A canvas gets the items only if the subclass allows it; a separator is added only when
		// the popup already has entries.
		if (!(clickedObject instanceof VisualCanvas) || showContextualItemsForCanvas())
		{
			lockContextualItem.setEnabled(canLock);
			unlockContextualItem.setEnabled(canUnlock);
		
			if (menu.getComponentCount() > 0)
				menu.addSeparator();
			menu.add(lockContextualItem);
			menu.add(unlockContextualItem);
		}
	}
	
	public abstract boolean showContextualItemsForCanvas();

	/**
	 * Returns true when no document editor is selected and false on an empty selection. Otherwise
	 * it returns true only if there is at least one VisualComponent and all of them are locked;
	 * other objects are ignored. For example, [locked, string] gives true, and [locked, unlocked]
	 * returns false at the unlocked one.
	 */
	public static boolean isSelectionLocked(DocumentManager docManager)
	{
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor == null) return true;
	
		Object obj[] = docEditor.getSelectionModel().getSelection();
		
		if (obj.length == 0) return false;
		
		boolean bLocked = false;

		for (int idx = 0; idx < obj.length; idx++)
		{
			if (obj[idx] instanceof VisualComponent)
			{
				if (((VisualComponent)obj[idx]).isLocked())
					bLocked = true;
				else
					return false;
			}
		}
		
		return bLocked;
	}
	
	public boolean isSelectionLocked()
	{
		if (docManager == null)
		{
			long t = System.currentTimeMillis();
			
			while ((System.currentTimeMillis() - t < 1000) && docManager == null)
			{
				try
				{
					Thread.sleep(50);
				}
				catch (Exception e) {Thread.yield();}
			}
		}
	
		return isSelectionLocked(docManager);
	}

	/**
	 * Returns true with no document editor, or when no VisualComponent in the selection is locked,
	 * which includes an empty selection.
	 */
	public static boolean isSelectionUnlocked(DocumentManager docManager)
	{
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor == null) return true;

		Object obj[] = docEditor.getSelectionModel().getSelection();

		boolean bUnlocked = true;

		for (int idx = 0; idx < obj.length; idx++)
		{
			if (obj[idx] instanceof VisualComponent)
			{
				if (((VisualComponent)obj[idx]).isLocked())
					bUnlocked = false;
			}
		}
		
		return bUnlocked;
	}
	
	public boolean isSelectionUnlocked()
	{
		return isSelectionUnlocked(docManager);
	}
	
	/**
	 *  Gets the leading selection if it is a VisualComponent, otherwise
	 * the first VisualComponent in the selection.
	 */
	
	private VisualComponent getVisualComponent()
	{	
		Object obj = selectionModel.getLeadingSelection();
		VisualComponent vc = null;
	
		if (obj instanceof VisualComponent)
		{
			vc = (VisualComponent)obj;
		}
	
		if (vc == null)
		{
			Object s[] = selectionModel.getSelection();
		
			for (int i = 0; i < s.length; i++)
			{
				if (s[i] instanceof VisualComponent)
				{
					vc = (VisualComponent)s[i];
					// Setting i to the length ends the loop, so the first VisualComponent found is
					// kept.
					i = s.length;
				}
			}
			
			return vc;
		}
		else
		return vc;
	}
}
