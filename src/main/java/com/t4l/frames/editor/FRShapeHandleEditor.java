/*
 * Offers node-handle and fill-handle toggles in the context menu when a VisualShape is clicked,
 * mirroring check items owned by the frame window. It provides no panel, and shouldShow is true
 * only for a non-empty selection made entirely of VisualShape objects.
 */
package com.t4l.frames.editor;

import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.MimicCheckBoxMenuItem;
import com.t4l.visual.VisualShape;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class FRShapeHandleEditor extends Editor {
   FRWindow w;
   MimicCheckBoxMenuItem nodeHandlesItem,
                         fillHandlesItem;

   public FRShapeHandleEditor(FRWindow w) {
      super(w.getSelectionModel());
      this.w = w;
   }

   /**
    * A single non-shape rejects the selection, and an empty selection also returns false.
    */
   public boolean shouldShow() {
      Object[] obj   = w.getSelectionModel().getSelection();

      for (int a = 0; a < obj.length; a++) {
         if (!acceptsObject(obj[a])) {
            return false;
         }
      }

      if (obj.length > 0) {
         return true;
      }

      return false;
   }

   public boolean acceptsObject(Object obj) {
      return obj instanceof VisualShape;
   }

   public JPanel getPanel() {
      return null;
   }

   public void updatePanel() {
   }

   public void updateContextualMenu(JPopupMenu menu, Object clickedObject) {
      if (clickedObject instanceof VisualShape) {
         // Mimic items are built once from the window's items; later calls refresh them with
         // update instead of recreating them.
         if (nodeHandlesItem == null) {
            nodeHandlesItem = new MimicCheckBoxMenuItem(w.nodeHandlesItem);
            fillHandlesItem = new MimicCheckBoxMenuItem(w.fillHandlesItem);
         } else {
            nodeHandlesItem.update();
            fillHandlesItem.update();
         }

         if (menu.getComponentCount() > 0) {
            menu.addSeparator();
         }

         menu.add(nodeHandlesItem);
         menu.add(fillHandlesItem);
      }
   }
}
