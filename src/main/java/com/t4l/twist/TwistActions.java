/*
 * Declares the application's named Swing actions and builds its Edit menu from them. Each public
 * field is made by makeAction from a key and an icon resource path, with null giving an action
 * without an icon, and getResourceFilePath hands the action list resource path to the inherited
 * ActionList. makeEditMenu assembles items from those fields under the inherited
 * synchronizationLock, including each section by flag and placing the preferences command either
 * in the menu or with PreferenceManager, depending on usingMac.
 */
package com.t4l.twist;

import com.t4l.Tech4Learning;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.ActionList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenu;

/**
 * Defines the actions for use in menus, toolbars, etc.
**/

public class TwistActions extends ActionList {

  //--------------------------------------------------------------------------
  // Location of the action list resource file.
  //---------------------------------------------------------------------------

  public String getResourceFilePath() {
    // A slash-separated resource path with no extension; how it is read is left to ActionList.
    return "com/t4l/twist/resources/actionlist";
  }

  //---------------------------------------------------------------------------
  // Constructor.
  //---------------------------------------------------------------------------

  public TwistActions (boolean useMenuIcons, ActionListener actionListener) {
    // The field initializers below run only after this super call returns, so while the ActionList
    // constructor runs every action field is still null.
    super (useMenuIcons, actionListener);
  }

  //---------------------------------------------------------------------------
  // Declare the friendly names of our actions.
  //---------------------------------------------------------------------------

  public final AbstractAction magnifyTool = makeAction ("zoomTool", "twist/resources/toolMagnify.png");
  public final AbstractAction handTool = makeAction ("handTool", "twist/resources/hand.png");

  public final AbstractAction moveBack = makeAction ("moveBack", null);
  public final AbstractAction moveToBack = makeAction ("moveToBack", null);
  public final AbstractAction moveForward = makeAction ("moveForward", null);
  public final AbstractAction moveToFront = makeAction ("moveToFront", null);

  public final AbstractAction canvasTool = makeAction ("canvasTool", "twist/resources/canvas.png");
  public final AbstractAction penTool = makeAction ("penTool", "twist/resources/pen.png");
  public final AbstractAction extraShapesButton = makeAction ("extraShapesButton", "twist/resources/shapes.png");
  public final AbstractAction arrowTool = makeAction ("arrowTool", "twist/resources/arrow.png");
  public final AbstractAction pencilTool = makeAction ("pencilTool", "twist/resources/pencil.png");

  public final AbstractAction addLine = makeAction ("addLine", "twist/resources/line.png");
  public final AbstractAction addCircle = makeAction ("addCircle", "twist/resources/shape_circle.png");
  public final AbstractAction addImageFile = makeAction ("addImageFile", "twist/resources/frame_file.png");
  public final AbstractAction addImage = makeAction ("addImage", "twist/resources/frame.png");
  public final AbstractAction addP4LImage = makeAction ("addP4LImage", "twist/resources/frame_pics4learning.png");
  public final AbstractAction addPolygon = makeAction ("addPolygon", "twist/resources/shape_polygon.png");
  public final AbstractAction addRectangle = makeAction ("addRectangle", "twist/resources/shape_square.png");
  public final AbstractAction addText = makeAction ("addText", "twist/resources/text.png");
  public final AbstractAction addTriangle = makeAction ("addTriangle", "twist/resources/shape_triangle.png");

  public final AbstractAction print = makeAction ("print", "twist/resources/print.png");
  public final AbstractAction pageOptions = makeAction ("pageOptions", null);
  public final AbstractAction closeAnimation = makeAction ("closeAnimation", null);
  public final AbstractAction closeDrawing = makeAction ("closeDrawing", null);
  public final AbstractAction exportDrawing = makeAction ("exportDrawing", "twist/resources/export.png");

  public final AbstractAction copy = makeAction ("copy", "twist/resources/copy.png");
  public final AbstractAction cut = makeAction ("cut", "twist/resources/cut.png");
  public final AbstractAction delete = makeAction ("delete", null);
  public final AbstractAction duplicate = makeAction ("duplicate", null);
  /**
   * The drawing and animation variants of new, open and save share one icon each.
   */
  public final AbstractAction newAnimation = makeAction ("newAnimation", "twist/resources/new.png");
  public final AbstractAction newDrawing = makeAction ("newDrawing", "twist/resources/new.png");
  public final AbstractAction newGroup = makeAction ("newGroup", null);
  public final AbstractAction openAnimation = makeAction ("openAnimation", "twist/resources/open.png");
  public final AbstractAction openDrawing = makeAction ("openDrawing", "twist/resources/open.png");
  public final AbstractAction paste = makeAction ("paste", "twist/resources/paste.png");
  public final AbstractAction preferences = makeAction ("preferences", null);
  public final AbstractAction proxyPreferences = makeAction ("proxyPreferences", null);
  public final AbstractAction redo = makeAction ("redo", null);
  public final AbstractAction revert = makeAction ("revert", null);

  public final AbstractAction scaleMode = makeAction ("scaleMode", null);
  public final AbstractAction rotateMode = makeAction ("rorateMode", null);
  public final AbstractAction skewMode = makeAction ("skewMode", null);

  public final AbstractAction saveDrawing = makeAction ("saveDrawing", "twist/resources/save.png");
  public final AbstractAction saveAnimation = makeAction ("saveAnimation", "twist/resources/save.png");
  public final AbstractAction saveDrawingAs = makeAction ("saveDrawingAs", null);
  public final AbstractAction saveAnimationAs = makeAction ("saveAnimationAs", null);
  public final AbstractAction selectAll = makeAction ("selectAll", null);
  public final AbstractAction undo = makeAction ("undo", "twist/resources/undo.png");
  public final AbstractAction unselect = makeAction ("unselect", null);

  //---------------------------------------------------------------------------
  // Construct menus.
  //---------------------------------------------------------------------------
  
  public JMenu makeEditMenu() {
    // Builds the complete Edit menu with every section turned on.
    return makeEditMenu (true, true, true, true, true, true, true);
  }
  
  public JMenu makeEditMenu (boolean undo, boolean redo, boolean clipboard, boolean delete, boolean duplicate, boolean select, boolean settings) {
    // Holding the inherited lock means two threads building menus from this list run one at a
    // time.
    synchronized (synchronizationLock) {
      JMenu m = new JMenu (strings.get ("editMenuName"));

      // Undo and redo come first; the separator after them is added only when clipboard, select or
      // delete items follow, so undo plus duplicate alone puts duplicate directly under undo with
      // no separator.
      if (undo || redo) {
        if (undo) m.add (makeMenuItem (this.undo, false));
        if (redo) m.add (makeMenuItem (this.redo, false));
        if (clipboard || select || delete) m.addSeparator();
      }
      // Cut, copy and paste, then delete, duplicate, select all and unselect, each group included
      // only by its flag and with no separators between these groups.
      if (clipboard || delete || duplicate || select) {
        if (clipboard) {
          m.add (makeMenuItem (this.cut, false));
          m.add (makeMenuItem (this.copy, false));
          m.add (makeMenuItem (this.paste, false));
        }
        if (delete) m.add (makeMenuItem (this.delete, false));
          if (duplicate) m.add (makeMenuItem (this.duplicate, false));
        if (select) {
          m.add (makeMenuItem (this.selectAll, false));
          m.add (makeMenuItem (this.unselect, false));
        }
      }
      if (settings) {
        // With usingMac set no preferences item is added; instead a handler registered with
        // PreferenceManager fires the preferences action with the command preferencesSelected, and
        // each call with settings true registers one more handler.
        if (usingMac) {
          PreferenceManager.addPreferenceHandler (new PreferenceHandler() {
            public void preferencesRequested() {
              preferences.actionPerformed (new ActionEvent (preferences, 0, "preferencesSelected"));
            }
          });
        }
        else {
          // A separator precedes preferences only when the menu already has items, so a
          // settings-only menu holds just that item.
          if (m.getItemCount() > 0) m.addSeparator(); 
          // Unlike every other item, preferences is built with the second argument true.
          m.add (makeMenuItem (this.preferences, true));
        }
      }
      return m;
    }
  }

  //---------------------------------------------------------------------------
  // Utility methods.
  //---------------------------------------------------------------------------
  
  public ImageIcon getPopupArrowIcon() {
    // The popup arrow icon is fetched by its resource path through Tech4Learning.getIcon.
    return Tech4Learning.getIcon ("twist/resources/popupArrow.png");
  }
}
