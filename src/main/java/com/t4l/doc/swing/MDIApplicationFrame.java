package com.t4l.doc.swing;

import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.TabbedDocumentPanel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.swing.tabs.JTab;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An application frame that supports editing multiple documents
 * at once, using tabs.
 */
public abstract class MDIApplicationFrame extends ApplicationFrame {

   /**
    * The document manager for this frame.
    */
   private SimpleDocumentManager myDocumentManager;

   /**
    * The panel of tabs.
    */
   private TabbedDocumentPanel tabs;

   /**
    * Constructor.
    */
   public MDIApplicationFrame(String title) {
      super(title);
      initializeMDI();
   }
   
   /**
    * Every open editor is cast to VisualDocumentEditor, so a document of any other editor type
    * throws ClassCastException here.
    */
   public VisualCanvas[] getCanvases() {
     DocumentManager docManager = getDocumentManager();
     VisualCanvas[] array = new VisualCanvas[docManager.getDocumentEditorCount()];
     for (int index = 0; index < array.length; index++) {
       VisualDocumentEditor docEditor = (VisualDocumentEditor)docManager.getDocumentEditor(index);
       array[index] = docEditor.getVisualCanvasPanel().getCanvas();
     }
     return array;
   }
   
   /**
    * Gets the panel of tabs.
    * @return a TabbedDocumentPanel.
    */
   public TabbedDocumentPanel getTabbedDocumentPanel() {
      return tabs;
   }

   /**
    * Constructor
    */
   public MDIApplicationFrame() {
      initializeMDI();
   }

   /**
    * The null check lets both constructors and getSimpleDocumentManager call this without creating
    * a second manager or tab panel.
    */
   private void initializeMDI() {
      if (myDocumentManager == null) {
         // The manager is created before the tab panel because TabbedDocumentPanel takes it as a
         // constructor argument.
         myDocumentManager = new SimpleDocumentManager(this, 25);

         // The tabbed panel.
         JPanel emptyDroppableTarget = new EmptyDroppableTarget(this);
         tabs = new TabbedDocumentPanel(myDocumentManager, emptyDroppableTarget);

         // On each manager change the selected canvas is uncached at once, while every other
         // canvas gets its own background caching job.
         myDocumentManager.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
               if (!isCachingInactiveDocuments()) {
                  return;
               }
               int selectedIndex = myDocumentManager.getSelectedDocumentEditorIndex();
               for (int index = 0; index < myDocumentManager.getDocumentEditorCount(); index++) {
                  DocumentEditor docEditor = myDocumentManager.getDocumentEditor(index);
                  if (docEditor instanceof VisualDocumentEditor) {
                     VisualCanvasPanel vcp = ((VisualDocumentEditor)docEditor).getVisualCanvasPanel();
                     VisualCanvas vc = vcp.getCanvas();
                     if (vc != null && index == selectedIndex) {
                        vc.uncache();
                     }
                     else if (vc != null) {
                        JobManager.background.addJob(new CacheCanvasJob(vc));
                     }
                  }
               }
            }
         });
      }
   }

   public boolean isCachingInactiveDocuments() {
      return true;
   }

   /**
    * Background job that caches one inactive canvas; priority 50 is what JobManager receives from
    * getPriority.
    */
   class CacheCanvasJob implements Job {
      VisualCanvas vc;
      public CacheCanvasJob(VisualCanvas vc) {
         if (vc == null) {
            throw new NullPointerException();
         }
         this.vc = vc;
      }
      public int getPriority() {
         return 50;
      }
      public void run() {
         // The selection may have changed between queueing and running, so a canvas selected by
         // now is left uncached.
         VisualCanvas currentSelectedCanvas = null;
         DocumentEditor docEditor = myDocumentManager.getSelectedDocumentEditor();
         if (docEditor instanceof VisualDocumentEditor) {
            currentSelectedCanvas = ((VisualDocumentEditor)docEditor).getVisualCanvasPanel().getCanvas();
         }
         if (currentSelectedCanvas == vc) {
            return;
         }
         vc.cache();
      }
   }

   public boolean supportsTabbedDocuments() {
      return true;
   }

   /**
    * Updates the frame's title to reflect the currently
    * selected document in the document manager.
    */
   public String updateFrameTitle() {
      String frameTitle = super.updateFrameTitle();
      updateTabTitle(frameTitle);
      return frameTitle;
   }

   /**
    * Updates the current tab's title to match the current document.
    */
   public void updateTabTitle() {
      updateTabTitle(getOpenDocumentName());
   }

   /**
    * Updates the current tab's title.
    * @param docName the document name.
    */
   public void updateTabTitle(String docName) {
      DocumentEditor docEditor = getDocumentEditor();
      if (docEditor != null) {
         // The tab is stored on the editor under "tabbedPanel.tabKey"; editors lacking that entry
         // leave the tab name unchanged.
         JTab tab = (JTab)docEditor.get("tabbedPanel.tabKey", null);
         if (tab != null) {
            getTabbedDocumentPanel().setTabName(tab, docName);
         }
      }
   }

   /**
    * Gets the panel within which the current document's canvas holds.
    */
   public VisualCanvasPanel getVisualCanvasPanel() {
      // Returns null when nothing is selected; a selected editor that is not a
      // VisualDocumentEditor throws ClassCastException.
      VisualDocumentEditor docEditor = (VisualDocumentEditor)myDocumentManager.getSelectedDocumentEditor();
      if (docEditor == null) {
         return null;
      }
      return docEditor.getVisualCanvasPanel();
   }

   public SimpleDocumentManager getSimpleDocumentManager() {
      if (myDocumentManager == null) {
         initializeMDI();
      }
      return myDocumentManager;
   }
   
   public void setSelectedCanvas(VisualCanvas canvas) {
     DocumentEditor docEditor = getDocumentEditor(canvas);
     myDocumentManager.setSelectedDocumentEditor(docEditor);
   }

   /**
    * Compares canvases by identity and throws instead of returning null when no open document owns
    * the canvas.
    */
   protected VisualDocumentEditor getDocumentEditor(VisualCanvas canvas) {
     for (int index = 0; index < myDocumentManager.getDocumentEditorCount(); index++) {
       VisualDocumentEditor docEditor = (VisualDocumentEditor)myDocumentManager.getDocumentEditor(index);
       if (docEditor.getVisualCanvasPanel() != null && docEditor.getVisualCanvasPanel().getCanvas() == canvas) return docEditor;
     }
     throw new RuntimeException("The canvas \"" + canvas + "\" was not found in any of the open documents.");
   }
   
   /**
    * Handle an object dropped on this frame.
    * Subclasses must implement this.
    */
   public abstract void drop(Object obj);


   /**
    * The empty panel in which
    * stuff can be dropped.
    * This implementation of drop
    * handles the dropping of Files
    * but passes all other dropped
    * objects to MDIApplicationFrame.drop().
    */
   static class EmptyDroppableTarget extends JPanel implements DropTargetListener {

      /**
       * Whether it is possible to drop stuff on this panel.
       * If false, drags will be ignored.
       */
      boolean dropEnabled;

      /**
       * Link to the drop target for this panel.
       */
      DropTarget dropTarget;

      /**
       * Holds value of property draggingOver.
       */
      private boolean isDraggingOver;

      /**
       * Shadow color when dragging an object over the panel.
       */
      Color shadow;
      
      /**
       * The frame to which this empty space
       * belongs.
       */
      final MDIApplicationFrame frame;

      /**
       * Constructor.
       *
       * @param frame the frame to which this pane belongs
       */
      public EmptyDroppableTarget(MDIApplicationFrame frame) {
         this.frame = frame;
         this.dropEnabled = true;
         this.isDraggingOver = false;
         shadow = new Color(100,100,100,55);
         initializeDropTarget();
      }

      /**
       * Overrides default paint method.
       * @param g The graphics context to use for painting.
       */
      public void paint(Graphics g) {
         super.paint(g);
         // The translucent shadow is drawn over the children only while a drag is accepted over
         // the panel.
         if (isDraggingOver) {
            g.setColor(shadow);
            g.fillRect(0,0,getWidth(),getHeight());
         }
      }

      /**
       * Implements DropTargetListener interface.
       */
      public void dragEnter(DropTargetDragEvent e) {
         if (!isDropEnabled()) {
            e.rejectDrag();
            return;
         }
         // Entering and changing the drop action use the same accept logic as dragOver.
         dragOver(e);
      }

      /**
       * Implements DropTargetListener interface.
       */
      public void dragExit(DropTargetEvent e) {
         if (isDropEnabled()){
            setDraggingOver(false);
         }
      }

      /**
       * Implements DropTargetListener interface.
       */
      public void dragOver(DropTargetDragEvent e) {
         if (!isDropEnabled()) {
            e.rejectDrag();
            return;
         }
         try {
            DataFlavor[] df = e.getCurrentDataFlavors();
            boolean dataFlavorAccepted = VisualMember.accepts(df);
            if (!dataFlavorAccepted){
               setDraggingOver(false);
               e.rejectDrag();
               return;
            }
            int preferredAction = e.getDropAction();
            if (preferredAction == DnDConstants.ACTION_MOVE) {
               e.acceptDrag(DnDConstants.ACTION_MOVE);
            }
            else {
               e.acceptDrag(DnDConstants.ACTION_COPY);
            }
            setDraggingOver(true);
         }
         catch (RuntimeException ex) {
            setDraggingOver(false);
            throw ex;
         }
      }

      /**
       * Gets whether drop is enabled.
       */
      public boolean isDropEnabled() {
         return dropEnabled;
      }

      /**
       * Sets whether drop is enabled.
       */
      public void setDropEnabled(boolean dropEnabled) {
         this.dropEnabled = dropEnabled;
      }

      /**
       * Called when the panel has something dropped on it.
       */
      public void drop(DropTargetDropEvent e) {
         if (!isDropEnabled()) {
            e.rejectDrop();
            return;
         }
         DataFlavor[] df = e.getCurrentDataFlavors();
         boolean dataFlavorAccepted = VisualMember.accepts(df);
         if (!dataFlavorAccepted){
            setDraggingOver(false);
            e.rejectDrop();
            return;
         }
         int preferredAction = e.getDropAction();
         if (preferredAction == DnDConstants.ACTION_MOVE) {
            e.acceptDrop(DnDConstants.ACTION_MOVE);
         }
         else {
            e.acceptDrop(DnDConstants.ACTION_COPY);
         }
         // The highlight is cleared before decoding, so it goes away even if a dropped item later
         // fails.
         setDraggingOver(false);
         Transferable t = e.getTransferable();
         Object obj = ClipboardManager.decodeTransferable(t, new String[] {});
         Point dropLocation = e.getLocation();
         try {
            Vector members = new Vector();
            if (obj instanceof List) {
               List list = (List)obj;
               // Sorting requires elements that are mutually Comparable; otherwise the exception
               // is caught below and no item is dropped.
               Collections.sort(list);
               for (int index = 0; index < list.size(); index++) {
                  Object element = list.get(index);
                  drop(element);
               }
            }
            else {
               drop(obj);
            }
         }
         catch (Exception ex) {
            ex.printStackTrace();
         }
         // Completion is reported as successful even when handling an item threw.
         e.dropComplete(true);
      }

      /**
       * Files open as documents; every other object is handed to the frame's abstract drop.
       */
      public void drop(Object obj) throws Exception {
         if (obj instanceof File) {
            File file = (File)obj;
            frame.openDocument(file);
         }
         else {
            frame.drop(obj);
         }
      }

      /**
       * Handles a change of the drop action.
       */
      public void dropActionChanged(DropTargetDragEvent e) {
         if (!isDropEnabled()) {
            e.rejectDrag();
            return;
         }
         dragOver(e);
      }

      /**
       * Initializes the drop target for this object.
       */
      protected void initializeDropTarget() {
         dropTarget = new DropTarget(this, this);
      }

      /**
       * Gets the drop target for this object.
       */
      public DropTarget getDropTarget() {
         return dropTarget;
      }

      public boolean isDraggingOver() {
         return isDraggingOver;
      }

      /**
       * Repaints only on a real change, since dragOver fires repeatedly during a drag.
       */
      public void setDraggingOver(boolean b) {
         if (isDraggingOver == b) {
            return;
         }
         this.isDraggingOver = b;
         repaint();
      }

   }
}
