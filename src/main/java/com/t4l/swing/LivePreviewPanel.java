package com.t4l.swing;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 *  We have this problem where a user does something to a
 *  document, opens up a dialog, does more stuff to the
 *  document, hits cancel, and existing stuff gets undone.
 *  This convenience class keeps track of things done to
 *  a document based on the ActionManager and ensures that
 *  such things get undone.
 */
public class LivePreviewPanel extends SaveablePanel
{
    ActionManager actionManager;
    
    /**
     * Counts actions performed while the dialog is showing. The first action of a new showing
     * resets the count to 1, and later actions in the same showing are marked transparent.
     */
    ActionListener actionListener =
    	new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object obj = e.getSource();
				if (obj instanceof Action) {
					Action mgrAction = (Action)obj;
					if (isDialogShowing()) {
						if (lastShownAt != shownAt) {
							lastShownAt = shownAt;
							actionCount = 1;
						}
						else {
							mgrAction.setTransparent (true);
							++actionCount;
						}
					}
				}
			}
    	};
    
/**
Registers our action listener with the given action manager.
Don't change your actionManager while this panel lives or use
this panel with two action managers.
*/
    public LivePreviewPanel (ActionManager actionManager)
    {
    	this.actionManager = actionManager;
    	actionManager.addActionListener (actionListener);
    }
    
    private boolean showing = false;
    private long shownAt = 0;
    /**
     * Starts at -1, unlike shownAt, so the first action after construction counts as a new
     * showing.
     */
    private long lastShownAt = -1;
    private int actionCount = 0;

    private int actionMarker;
    
    public boolean isDialogShowing()
    {
        return showing;
    }
    
/**
Note:  we don't load when closing the dialog.
*/
    public void load()
    {
        if (isDialogShowing())
        {
        	// undo all actions since the dialog was originally shown.
            while (actionManager.getPerformedActionCount() > actionMarker)
            	actionManager.undo();
        }
    }

    public boolean isDirty()
    {
        return false;
    }

    public boolean save()
    {
        return true;
    }
    
/**
We use this object to help us track which actions are being done
while the user is verifying the dialog.

Dialogs that work with this class must be modal.
*/
    public int showDialog (Window host, String name, boolean modal, boolean resizable)
    {
    	// A modal dialog makes super.showDialog block, so the showing flag covers exactly the
    	// dialog's lifetime.
    	if (modal == false)
    		throw new IllegalArgumentException ("A LivePreviewPanel's dialog must be modal.  Illegal attempt to make a non-modal dialog.");
    	showing = true;
    	// Records how many actions existed before the dialog opened; load() undoes back down to
    	// this count.
    	actionMarker = actionManager.getPerformedActionCount();
    	shownAt = System.currentTimeMillis();
    	try {
    		return super.showDialog (host, name, modal, resizable);
    	}
    	finally {
    		// Cleared in finally, so tracking also ends if the dialog throws.
    		showing = false;
    	}
    }
}
