package com.t4l.doc;

import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Nameable;

import javax.swing.JFrame;

/**
 * A DocumentEditor provides an interface for managing an on-screen
 * document.  This does not necessarily mean that the object must be a
 * Window - it can be used for the document in a Frame, for example.
 */
public interface DocumentEditor extends Nameable, Saveable {
   /**
    * Get a SelectionModel for this document.
    *
    * @return the SelectionModel associated with the document.
    */
   public SelectionModel getSelectionModel();

   /**
    * Get a handle to the ActionManager for this document.
    *
    * @return the ActionManager managing the document.
    */
   public ActionManager getActionManager();

   /**
    * Get a handle to the PreferenceManager for this document.
    *
    * @return the PreferenceManager for the document.
    */
   public PreferenceManager getPreferenceManager();

   /**
    * Get the repaint interface subclass for this DocumentEditor.
    *
    * @return the Repaintable for this document.
    */
   public Repaintable getRepaintable();

   /**
    * Get the DocumentManager for this DocumentEditor.  The document manager
    * may return <code>null</code> if this document does not belong to a
    * DocumentManager set.
    *
    * @return the DocumentManager for this DocumentEditor, or <code>null</code>.
    */
   public DocumentManager getDocumentManager();

   /**
    * Returns the frame which will be used as a parent for dialogs which
    * operate upon this document.
    */
   public JFrame getRootFrame();

   /**

   Get something within this DocumentEditor.
   
   @param key         the name of the object to return
   @param defaultValue   the defaultValue for the object
   @return            the object associated with key, or the default value.
 */
   public Object get(Object key, Object defaultValue);

   /**

   Set something within this DocumentEditor.
   
   @param key	the name of the object to set
   @param set	the new value of the object
   @return	<code>true</code> if the set was valid, else no effect occurs and
   <code>false</code> is returned.
 */
   public boolean set(Object key, Object set);

   /**
    * Release the resources that would be used by this document editor.
    */
   public void release();
}
