package com.t4l.doc;

import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

public interface DocumentManager {
   /**
    * Add an ActionListener to the DocumentManager
    * @param al   the ActionListener
    */
   public void addActionListener(ActionListener al);

   /**
    * Remove an ActionListener from the DocumentManager
    * @param al   the ActionListener
    */
   public void removeActionListener(ActionListener al);

   /**
    * Returns the frame which will be used as a parent for dialogs which
    * operate upon this document.
    */
   public JFrame getRootFrame();

   /**
    * Returns true if the specified DocumentEditor is managed by this
    * DocumentManager.
    */
   public boolean containsDocumentEditor(DocumentEditor de);

   /**
    * Add a ChangeListener to handle things like document editor addition
    * and removal.
    * @param cl   the ChangeListener
    */
   public void addChangeListener(ChangeListener cl);

   /**
    * Remove a ChangeListener from a set of change listeners possessed
    * by the DocumentManager.
    * @param cl   the ChangeListener
    */
   public void removeChangeListener(ChangeListener cl);

   /**
    * Get the number of DocumentEditors in the set.
    * @return the number of DocumentEditors in the set.
    */
   public int getDocumentEditorCount();

   /**
    * Get a numbered DocumentEditor.
    * @param which   the DocumentEditor to retrieve
    * @return the requested DocumentEditor, or null if no such DocumentEditor
    * exists.
    */
   public DocumentEditor getDocumentEditor(int which);

   /**
    * Get the selected DocumentEditor.
    * @return the selected DocumentEditor, or null if none are selected.
    */
   public DocumentEditor getSelectedDocumentEditor();

   /**
    * Get the index of the selected DocumentEditor.
    * @return the index of the selected DocumentEditor, or -1 if none are
    * selected.
    */
   public int getSelectedDocumentEditorIndex();

   /**
    * Set the selected DocumentEditor.
    * @param which   the DocumentEditor to select.
    * @return <code>true</code> if the selection is OK, <code>false</code> if
    * not.
    */
   public boolean setSelectedDocumentEditor(int which);

   /**
    * Selects the given editor directly instead of by its index.
    */
   public boolean setSelectedDocumentEditor(DocumentEditor de);

   
   /**
    * Get something depending upon the key specified.
    * 
    * @param key   the key to retrieve.
    * @param defaultValue   the value to use if nothing is found.
    */
   public Object get(String key, Object defaultValue);

   /**
    * Set something depending upon the key specified.
    * 
    * @param key    the key parameter.
    * @param obj    the object to use in the set operation.
    */
   public void set(String key, Object obj);
}
