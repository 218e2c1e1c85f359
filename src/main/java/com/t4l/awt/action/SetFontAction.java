/*
 * Undoable font edit on the selected items that implement both HasFont and Assignable. It changes
 * bold, italic, family, size, or all four taken from a Font. Every public constructor goes through
 * the protected one, which filters the selection and rejects an empty result. On its first run,
 * doWork stores an Assignable clone of each item by node ID, and undoWork assigns those clones
 * back. doWork also records each item's selection state on its first run and reapplies it on later
 * runs before changing the font.
 */
package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.HasFont;
import com.t4l.awt.HasSelectionState;
import com.t4l.doc.Assignable;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualScrollPane;

import java.awt.Font;
import java.util.Hashtable;

public class SetFontAction extends Action {
  public final static int TYPE_BOLD = 0;
  public final static int TYPE_ITALIC = 1;
  public final static int TYPE_FAMILY = 2;
  public final static int TYPE_SIZE = 3;
  public final static int TYPE_ALL = 4;
  /**
   * Stays -1 until a public constructor sets it to one of the TYPE_ constants, and doWork changes
   * nothing for a type it does not recognise.
   */
  int type = -1;
  String fontFamily = null;
  float fontSize = -1;
  boolean bold = false;
  boolean italic = false;
  /**
   * Maps each node ID, as a Long, to a clone made before the first change. undoWork passes that
   * clone to assign.
   */
  Hashtable originals;
  /**
   * When non-null, lets a run of actions with equal keys and the same type be merged by
   * concatenateAfter.
   */
  Object eventKey = null;

  /**
   * this construction method is protected because we don't want someone to actually
   * run this constructor without some sort of information as to what type of
   * action will be performed.  See the families of constructors on this class
   * for more details.
   *
   * @param docEditor DocumentEditor
   * @param selection Object[]
   * @param eventKey Object
   * @throws LockedException
   */
  protected SetFontAction(DocumentEditor docEditor, Object[] selection, Object eventKey) throws LockedException {
    // The superclass receives only the objects that pass isolateObjects. The rest of this
    // constructor re-reads them through getChangedObjects and throws when none remain.
    super(docEditor, isolateObjects(selection));
    //check to make sure all the selected items are assignable text
    selection = getChangedObjects();
    if (selection.length == 0)
      throw new IllegalArgumentException(
          "None of the selected objects were assignable text objects.  At least one " +
          "object must implement the HasFont and the Assignable interface.");
    for (int i=0; i<selection.length; i++) {
      if (!(selection[i] instanceof HasFont)) {
        System.err.println("Expecting HasFont, but got: " + selection[i].getClass());
        throw new IllegalArgumentException("Cannot adjust the font of this object, it " +
                                           "doesn't implement the HasFont interface.");
      }
      if (!(selection[i] instanceof Assignable))
        throw new IllegalArgumentException("Cannot adjust the font of this object, it " +
                                           "doesn't implement the HasFont interface.");
    }
    this.eventKey = eventKey;
  }

  /**
   * Counts first and then copies, keeping the order, so the result holds exactly the items that
   * are both HasFont and Assignable.
   */
  private static Object[] isolateObjects(Object[] array) {
    //find out how many text objects there are
    int ctr = 0;
    for (int i=0; i<array.length; i++) {
      if (array[i] instanceof HasFont && array[i] instanceof Assignable) {
        ctr++;
      }
    }
    //select those objects
    Object[] filtered = new Object[ctr];
    ctr = 0;
    for (int i=0; i<array.length; i++) {
      if (array[i] instanceof HasFont && array[i] instanceof Assignable)
        filtered[ctr++] = array[i];
    }
    return filtered;
  }

  /**
   * Accepts only TYPE_BOLD or TYPE_ITALIC. Any other type is rejected after the base constructor
   * has already run.
   */
  public SetFontAction(DocumentEditor docEditor, Object[] selection, boolean b, int type, Object eventKey) throws LockedException {
    this(docEditor, selection, eventKey);
    this.type = type;
    if (type == TYPE_BOLD) {bold = b;}
    else if (type == TYPE_ITALIC) {italic = b;}
    else throw new IllegalArgumentException("Unrecognized action type: " + type + ".  The type should be either TYPE_BOLD or TYPE_ITALIC.");
  }

  /**
   * Copies all four properties from the Font. getSize2D keeps a fractional size such as 10.5,
   * which getSize would truncate.
   */
  public SetFontAction(DocumentEditor docEditor, Object[] selection, Font font, Object eventKey) throws LockedException {
    this(docEditor, selection, eventKey);
    type = TYPE_ALL;
    bold = font.isBold();
    italic = font.isItalic();
    fontSize = font.getSize2D();
    fontFamily = font.getFamily();
  }

  public SetFontAction(DocumentEditor docEditor, Object[] selection, String fontFamily, Object eventKey) throws LockedException {
    this(docEditor, selection, eventKey);
    type = TYPE_FAMILY;
    this.fontFamily = fontFamily;
  }

  public SetFontAction(DocumentEditor docEditor, Object[] selection, float fontSize, Object eventKey) throws LockedException {
    this(docEditor, selection, eventKey);
    type = TYPE_SIZE;
    this.fontSize = fontSize;
  }

  /**
   * Merges only with non-null equal keys and the same type. It keeps its own target values but
   * reuses the other action's saved clones, so undo restores the state those clones recorded.
   */
  public boolean concatenateAfter(Action action) {
    SetFontAction other = (SetFontAction)action;
    //we only concatenate the event chain if the action has the same event key and is of the same font type
    if (other.eventKey == null || eventKey == null) return false;
    else if (!other.eventKey.equals(eventKey)) {return false; }
    else if (other.type != type) return false;
    originals = other.originals;
    return true;
  }

  /**
   * False until the first doWork. After that, doWork reapplies the selection states saved in
   * selectionStates instead of recording them again.
   */
  private boolean performedOnce = false;
  /**
   * One slot for each changed object, in the same order. The slot stays null for objects that are
   * not HasSelectionState.
   */
  Object[] selectionStates;
  public void doWork() {
    Object[] obj = getChangedObjects();
    //record the original state of all the objects we're changing
    if (originals == null) {
      originals = new Hashtable();
      for (int i=0; i<obj.length; i++)
        originals.put(new Long( ( (VectorSelectableNode) obj[i]).getID()), ( (Assignable) obj[i]).clone());
    }

    // On later runs, each object's recorded selection state is set back before the font setters
    // run, so the change is applied with the same selection state as on the first run.
    if (performedOnce) {
      for (int i=0; i<obj.length; i++) {
        if (selectionStates[i] != null)
          ( (HasSelectionState) obj[i]).setSelectionState(selectionStates[i]);
      }
    } else {
      selectionStates = new Object[obj.length];
      performedOnce = true;
      for (int i = 0; i < obj.length; i++) {
        if (obj[i] instanceof HasSelectionState) {
          selectionStates[i] = ( (HasSelectionState) obj[i]).getSelectionState();
        }
      }
    }
    // Only the first element is checked: a VisualScrollPane there is replaced in this array by its
    // first child, and the font setters act on that child instead.
    if (obj[0] instanceof VisualScrollPane) {
      obj[0] = ((VisualScrollPane) obj[0]).getChildAt(0);
    }

    // Each type touches only its own property, and TYPE_ALL falls through all four checks, setting
    // family, size, italic and bold in that order.
    if (type == TYPE_FAMILY || type == TYPE_ALL) for (int i=0; i<obj.length; i++) ( (HasFont) obj[i]).setFontName(fontFamily);
    if (type == TYPE_SIZE || type == TYPE_ALL) for (int i=0; i<obj.length; i++) ( (HasFont) obj[i]).setFontSize(fontSize);
    if (type == TYPE_ITALIC || type == TYPE_ALL) {
      for (int i=0; i<obj.length; i++) {
        ( (HasFont) obj[i]).setFontItalic(italic);
      }
    }
    if (type == TYPE_BOLD || type == TYPE_ALL) {
      for (int i=0; i<obj.length; i++) ( (HasFont) obj[i]).setFontBold(bold);
    }
  }

  /**
   * Looks up each object's clone by node ID and assigns it back. This needs originals, so doWork
   * must have run first.
   */
  public void undoWork() {
    Object[] obj = getChangedObjects();
    for (int i=0; i<obj.length; i++) {
      Object original = originals.get(new Long(((VectorSelectableNode)obj[i]).getID()));
      ((Assignable)obj[i]).assign(original);
    }
  }
}
