/*
 * Exposes the DocumentManager for objects that belong to one.
 */
package com.t4l.doc;

public interface HasDocumentManager {
   public DocumentManager getDocumentManager();
}
