/*
 * Sets one link target on a group of VisualComponents as an undoable edit. setLink infers the link
 * type from the kind of object passed, so callers pass the target itself. On the first doWork the
 * old state is saved per component ID: a text box is written out whole with writeObject and read
 * back with assign on undo, while other components keep their old link or navigation token and are
 * restored through setLink.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.html.Links;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualTextBox;

import java.io.File;
import java.util.Hashtable;

public class SetLinkAction extends Action {
	Object newLink;
	Object eventKey;
	Hashtable originals;
	
	/**
	 * Counts matches first so the array is sized exactly, then fills it in the input order;
	 * anything that is not a VisualComponent is dropped.
	 */
	public static VisualComponent[] isolateVisualComponents(Object [] obj) {
		int ctr=0;
		for (int a=0;a<obj.length;a++)
			if (obj[a] instanceof VisualComponent)
				ctr++;
		VisualComponent [] t = new VisualComponent[ctr];
		ctr = 0;
		for (int a=0;a<obj.length;a++)
			if (obj[a] instanceof VisualComponent)
				t[ctr++] = (VisualComponent)obj[a];	
		return t;
	}
	
	public SetLinkAction(DocumentEditor docEditor,Object link,Object eventKey) throws LockedException {
		// Uses the current selection, filtered to VisualComponents, as the objects to change.
		this(docEditor,isolateVisualComponents(docEditor.getSelectionModel().getSelection()),link,eventKey);
	}
	
	public SetLinkAction(DocumentEditor docEditor,Object [] objects,Object link,Object eventKey) throws LockedException {
		super(docEditor,objects);
		if (link!=null) {
			// setLink chooses the type from the target's class, so a type constant passed here
			// would be stored as if it were the link value itself.
			if (link.equals(Links.LINK_ANOTHERPAGE))
				throw new IllegalArgumentException("Instead of passing the LINK_ANOTHERPAGE constant, simply pass the object that should be linked to.");
			if (link.equals(Links.LINK_FILE))
				throw new IllegalArgumentException("Instead of passing the LINK_FILE constant, simply pass the file that should be linked to.");
			if (link.equals(Links.LINK_URL))
				throw new IllegalArgumentException("Instead of passing the LINK_URL constant, simply pass the url (as a URL or as a String) that should be linked to.");
			if (link.equals(Links.LINK_MAILTO))
				throw new IllegalArgumentException("Instead of passing the LINK_MAILTO constant, simply pass the email address (as a URL or as a String) that should be linked to.");
			// no checking for BACK, NEXT, etc, since these are single string tokens which won't be ambiguous, like the tokens above.
		}
	
		newLink = link;
		this.eventKey = eventKey;
	}
		
	protected void doWork() throws Exception {
		Object [] obj = getChangedObjects();
		// Originals are captured only once, so a redo after undo, or an action that took over an
		// earlier action's table, keeps the state from before the first change.
		if (originals==null) {
			originals = new Hashtable();
			for (int a=0;a<obj.length;a++) {
				VisualComponent c = (VisualComponent)obj[a];
				if (c instanceof VisualTextBox) {
					File file = writeObject(c);
					// Keyed by the component's ID boxed as a Long; undoWork looks each component
					// up by the same key.
					originals.put(new Long(c.getID()),file);
				} else {
					// other components keep the old link itself
					Object oldLink;
					String s = c.getLinkType();
					if (s==null) {
						oldLink = null;
					} else if (s.equals(Links.LINK_ANOTHERPAGE)||
						s.equals(Links.LINK_FILE)||
						s.equals(Links.LINK_MAILTO)||
						s.equals(Links.LINK_URL)) {
						oldLink = c.getLink();
					} else if (s.equals(Links.LINK_BACK)||
						s.equals(Links.LINK_FIRST)||
						s.equals(Links.LINK_FORWARD)||
						s.equals(Links.LINK_LAST)||
						s.equals(Links.LINK_NEXT)||
						s.equals(Links.LINK_PREVIOUS)) {
						// Navigation types keep the token itself, since setLink turns these tokens
						// back into the link type with a null link.
						oldLink = s;
					} else {
						// An unknown type aborts doWork before the loop below, so no component
						// gets the new link.
						throw new RuntimeException("Unsupported link type "+'"'+s+'"'+'.');
					}
					// A component with no link type stores nothing, so undo gets null from the
					// table and setLink clears its link.
					if (oldLink!=null)
						originals.put(new Long(c.getID()),oldLink);
				}
			}
		}
		
		for (int a=0;a<obj.length;a++) {
			VisualComponent c = (VisualComponent)obj[a];
			setLink(c,newLink);
		}
	}
	
	public static void setLink(VisualComponent c,Object l) {
		if (l==null) {
			if (c instanceof VisualTextBox) {
				// Text boxes are cleared with empty strings; other components get null.
				c.setLink("");
				c.setLinkType("");
			} else {
				c.setLinkType(null);
				c.setLink(null);
			}
		} else if (l.equals(Links.LINK_BACK)||
			l.equals(Links.LINK_FIRST)||
			l.equals(Links.LINK_FORWARD)||
			l.equals(Links.LINK_LAST)||
			l.equals(Links.LINK_NEXT)||
			l.equals(Links.LINK_PREVIOUS)) {
				c.setLinkType((String)l);
				c.setLink(null);
		} else if (l instanceof Number||l instanceof VisualComponent) {
			c.setLinkType(Links.LINK_ANOTHERPAGE);
			c.setLink(l);
		} else if (l instanceof String&&((String)l).indexOf("@")!=-1) {				
			c.setLinkType(Links.LINK_MAILTO);
			c.setLink(l);
		} else if (l instanceof File) {
			c.setLinkType(Links.LINK_FILE);
			c.setLink(l);
		} else {
			c.setLinkType(Links.LINK_URL);
			c.setLink(l);
		}
	}
	
	protected void undoWork() throws Exception {
		Object [] obj = getChangedObjects();
		
		for (int a=0;a<obj.length;a++) {
			VisualComponent c = (VisualComponent)obj[a];
			Object old = originals.get(new Long(c.getID()));
			if (c instanceof VisualTextBox) {
				// The stored value for a text box is the File written in doWork, read back and
				// assigned over the current state.
				c.assign(readObject((File)old));
			} else {
				setLink(c,old);
			}
		}
	}
	
	protected boolean concatenateAfter(Action earlierAction) {
		SetLinkAction a= (SetLinkAction)earlierAction;
		if (eventKey==null||a.eventKey==null)
			return false;
		if (eventKey.equals(a.eventKey)) {
			// Sharing the earlier table means undo restores the links from before the first edit
			// of the run.
			originals = a.originals;
			return true;
		}
		return false;
	}
}
