/*
 * Adds rulers and guides checkbox items to a popup menu when the clicked object is a VisualCanvas;
 * it shows no panel and accepts every object. The items mirror the window's showRulersItem and
 * showGuidesItem and are created on first use.
 */
package com.t4l.frames.editor;

import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.MimicCheckBoxMenuItem;
import com.t4l.visual.VisualCanvas;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class FRContextualCanvasEditor extends Editor {
  FRWindow w;


  MimicCheckBoxMenuItem rulersItem;
  MimicCheckBoxMenuItem guidesItem;

  public FRContextualCanvasEditor(FRWindow w) {
    this.w = w;
  }

  public boolean shouldShow() { return false; }
  public boolean acceptsObject(Object obj) { return true; }
  public JPanel getPanel() { return null; }
  public void updatePanel() { }

  public void updateContextualMenu(JPopupMenu menu, Object clickedObject) {

    if (rulersItem==null) {
      rulersItem = new MimicCheckBoxMenuItem(w.showRulersItem);
      guidesItem = new MimicCheckBoxMenuItem(w.showGuidesItem);
    }
    
    if (clickedObject instanceof VisualCanvas) {
      // A separator goes in only when earlier entries are already in the menu.
      if (menu.getComponentCount()>0) menu.addSeparator();

      // Synced with the window's items before each display.
      rulersItem.update();
      guidesItem.update();

      menu.add(rulersItem);
      menu.add(guidesItem);
    }
  }
}
