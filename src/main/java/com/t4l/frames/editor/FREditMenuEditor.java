/*
 * Fills a popup menu with mirrors of the window's edit items: paste and select all for a click on
 * a VisualCanvas, and all six items for any other object. The editor shows no panel and accepts
 * every object.
 */
package com.t4l.frames.editor;

import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.MimicMenuItem;
import com.t4l.visual.VisualCanvas;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class FREditMenuEditor extends Editor {
  FRWindow w;

  MimicMenuItem cutItem;
  MimicMenuItem copyItem;
  MimicMenuItem pasteItem;
  MimicMenuItem deleteItem;
  MimicMenuItem duplicateItem;
  MimicMenuItem selectAllItem;

  public FREditMenuEditor(FRWindow w) {
    this.w = w;
  }

  public boolean shouldShow() { return false; }
  public boolean acceptsObject(Object obj) { return true; }
  public JPanel getPanel() { return null; }
  public void updatePanel() { }

  public void updateContextualMenu(JPopupMenu menu, Object clickedObject) {

    // Mirrors are created on the first call; later calls refresh their state instead.
    if (cutItem==null) {
      cutItem = new MimicMenuItem(w.cutItem, false);
      copyItem = new MimicMenuItem(w.copyItem, false);
      pasteItem = new MimicMenuItem(w.pasteItem, false);
      deleteItem = new MimicMenuItem(w.deleteItem, false);
      duplicateItem = new MimicMenuItem(w.duplicateItem, false);
      selectAllItem = new MimicMenuItem(w.selectAllItem, false);
    }
    else {
      cutItem.update();
      copyItem.update();
      pasteItem.update();
      deleteItem.update();
      duplicateItem.update();
      selectAllItem.update();
    }

    // A separator goes in whenever the menu already has items, for either kind of click.
    if (menu.getComponentCount()>0) menu.addSeparator();
    if (clickedObject instanceof VisualCanvas) {
      menu.add(pasteItem);
      menu.add(selectAllItem);
    }
    else {
      menu.add(cutItem);
      menu.add(copyItem);
      menu.add(pasteItem);
      menu.add(deleteItem);
      menu.add(duplicateItem);
      menu.add(selectAllItem);
    }
  }


}
