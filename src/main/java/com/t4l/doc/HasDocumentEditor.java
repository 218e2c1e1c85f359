package com.t4l.doc;

/**
 * Lets code reach the DocumentEditor from whatever shows it.
 */
public interface HasDocumentEditor {
   /**
    * Returns the DocumentEditor this object shows.
    */
   public DocumentEditor getDocumentEditor();
}
