/*
 * Closes one object on behalf of WindowManager, asking the user about unsaved work first. If the
 * object supplies a mutable document manager, its selected editor is asked about and removed, one
 * at a time, until none remain, and one refusal ends the whole request. The object itself is then
 * asked about. A confirmed window is disposed and a confirmed document editor is removed from its
 * manager, each on the event dispatch thread.
 */
package com.t4l.window;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.HasDocumentManager;
import com.t4l.doc.MutableDocumentManager;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

final class CloseRequest implements Runnable {
    private final Object obj;
    private final boolean canCancel;
    
    CloseRequest(Object obj, boolean canCancel) {
        this.obj = obj;
        this.canCancel = canCancel;
    }
    
    public void run() {
        if (obj instanceof HasDocumentManager) {
            Frame frame = null;
            // Used as the dialog host for the per-editor prompts; when obj is not a Frame it stays
            // null and askToClose picks its own host.
            if (obj instanceof Frame) frame = (Frame) obj;
            DocumentManager manager = ((HasDocumentManager) obj).getDocumentManager();
            if (manager instanceof MutableDocumentManager) {
                MutableDocumentManager docManager = (MutableDocumentManager) manager;
                if (WindowManager.debugging) System.out.println("tryToClose a DocumentManager: closing " + docManager.getDocumentEditorCount() + " DocumentEditors...");
                // Ends only because removeDocumentEditor lowers the count; for example, three
                // editors give up to three prompts, each for whichever editor is selected at that
                // moment.
                while (docManager.getDocumentEditorCount() > 0) {
                    DocumentEditor e = docManager.getSelectedDocumentEditor();
                    boolean b = WindowManager.askToClose(e, canCancel, frame);
                    // A cancel or a failed save returns before obj itself is asked about, so the
                    // window and the remaining editors stay open.
                    if (!b) return;
                    if (WindowManager.debugging) System.out.println("calling docManager.removeDocumentEditor()...");
                    docManager.removeDocumentEditor(e);
                }
                if (WindowManager.debugging) System.out.println("tryToClose a DocumentManager: closed all DocumentEditors");
            }
        }
                    
        // With a null host, askToClose uses obj as the host if it is a Frame, or else a new Frame.
        boolean b = WindowManager.askToClose(obj, canCancel, null);
        if (obj instanceof Window && b) {
            if (WindowManager.debugging) System.out.println("tryToClose: the obj is a Window, and askToClose returned true");
            Window w = (Window) obj;

            // Dispose the window on the AWT Event Dispatch Thread.
            Runnable disposeTask = new DisposeWindowTask(this, w);
            // Blocks until disposal is done; invokeAndWait throws when called on the event
            // dispatch thread itself, and the catch then runs the task directly.
            try { SwingUtilities.invokeAndWait(disposeTask); }
            catch(Throwable e) { disposeTask.run(); }
        }
        else if (obj instanceof DocumentEditor && b) {
            final DocumentEditor docEditor = (DocumentEditor) obj;
            final DocumentManager m = docEditor.getDocumentManager();
            // Removing the document updates the windows' panels, so it is done on the event dispatch thread too.
            Runnable removeTask = new Runnable() {
                public void run() {
                    if (m instanceof MutableDocumentManager) 
                        ((MutableDocumentManager) m).removeDocumentEditor(docEditor);                    
                }
            };
            // invokeAndWait cannot be called from the dispatch thread, so the task runs inline
            // there.
            if (SwingUtilities.isEventDispatchThread()) removeTask.run();
            else try { SwingUtilities.invokeAndWait(removeTask); } catch (Exception e) { e.printStackTrace(); }
        }
    }
}
