/*
 * Builds the editor set for a Twist window and sets the editing panel's width limit. initEditors
 * takes the selection model, document manager and repaint delegate from the frame and passes them
 * to every editor that needs them. It wraps related editors into compound entries and returns all
 * entries in the order they were added. It also hooks three of those editors into the frame's view
 * menu, so the same instances serve both the panel and the menu.
 */
package com.t4l.twist;

import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.AlignmentEditor;
import com.t4l.editor.ClippingEditor;
import com.t4l.editor.CombineShapesEditor;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.ExportVisualMemberEditor;
import com.t4l.editor.GroupingEditor;
import com.t4l.editor.MemberTransformEditor;
import com.t4l.editor.OrderEditor;
import com.t4l.editor.SpellCheckEditor;
import com.t4l.swing.DisplaysPanels;
import com.t4l.twist.editor.TwistCanvasDimensionsEditor;
import com.t4l.twist.editor.TwistCanvasGridEditor;
import com.t4l.twist.editor.TwistCloseShapeEditor;
import com.t4l.twist.editor.TwistContextualCanvasEditor;
import com.t4l.twist.editor.TwistEditMenuEditor;
import com.t4l.twist.editor.TwistFillableEditor;
import com.t4l.twist.editor.TwistFlippableEditor;
import com.t4l.twist.editor.TwistFontEditor;
import com.t4l.twist.editor.TwistHandleEditor;
import com.t4l.twist.editor.TwistLockEditor;
import com.t4l.twist.editor.TwistPaintControlsEditor;
import com.t4l.twist.editor.TwistRotatableEditor;
import com.t4l.twist.editor.TwistShadowEditor;
import com.t4l.twist.editor.TwistShapeControlsEditor;
import com.t4l.twist.editor.TwistStrokeEditor;
import com.t4l.twist.editor.TwistTransparencyEditor;
import com.t4l.twist.editor.TwistVisualTextBoxEditor;

import java.util.Vector;

/**
 * Custom for <code>TwistFrame</code>. 
 *
 */
public class TwistEditingPanel extends EditingPanel
{
  /**
   * Taking a TwistFrame, rather than any ApplicationFrame, matches the cast in initEditors, which
   * would throw ClassCastException for another frame type.
   */
  public TwistEditingPanel(final TwistFrame twistFrame) {
    super(twistFrame);
  }

  /**
   * Creates the editors used by Twist, in the order they
   * are displayed, and adds the handle and control menus
   * to the view menu.
   */
  protected Editor[] initEditors(ApplicationFrame appF)
  {
    // The cast gives access to viewMenu and to the TwistFrame-specific editor constructors used
    // below.
    final TwistFrame twistFrame = (TwistFrame)appF;

    final SelectionModel selectionModel = appF.getSelectionModelDelegate();
    final DocumentManager documentManager = appF.getDocumentManager();
    final Repaintable repaintable = appF.getRepaintableDelegate();
    // The panel itself is handed to editors as DisplaysPanels, while the lock editor below
    // receives it directly as this.
    final DisplaysPanels displaysPanels = this;

    // Built here but added near the end of the list, because the list order, not the creation
    // order, decides the returned order.
    final Editor lockEditor = new TwistLockEditor(selectionModel, documentManager, this);
    final Editor orderEditor = new OrderEditor(
        twistFrame);
    final Editor alignmentEditor = new AlignmentEditor(selectionModel, 
        documentManager);
    // Stroke and close-shape editors share one compound slot, so they occupy a single position in
    // the returned array.
    final CompoundObjectEditor shapeEditor = new CompoundObjectEditor(
        new TwistStrokeEditor(selectionModel, documentManager, displaysPanels),
        new TwistCloseShapeEditor(selectionModel, documentManager));
    final CompoundObjectEditor textEditor = new CompoundObjectEditor(
        new TwistFontEditor(selectionModel, documentManager, displaysPanels),
        new TwistVisualTextBoxEditor(selectionModel, documentManager),
        new SpellCheckEditor(selectionModel, documentManager));
    // tsce, tpce and the are held in variables because each is used twice: inside controlsEditor
    // and again for the view menu items at the end.
    final TwistShapeControlsEditor tsce = new TwistShapeControlsEditor(
        selectionModel, documentManager, repaintable);
    final TwistPaintControlsEditor tpce = new TwistPaintControlsEditor(
        selectionModel, documentManager, repaintable);
    final TwistHandleEditor the = new TwistHandleEditor(selectionModel,
        documentManager, repaintable);
    final CompoundObjectEditor controlsEditor = new CompoundObjectEditor(the, tsce, tpce);
    // tcge is needed both by the contextual canvas editor and as its own list entry further down.
    final TwistCanvasGridEditor tcge = new TwistCanvasGridEditor(
        selectionModel, documentManager, displaysPanels);

    // A raw Vector, so each add order here becomes the array order returned below.
    final Vector objectEditors = new Vector();
    objectEditors.add(new TwistContextualCanvasEditor(selectionModel,twistFrame,tcge));
    objectEditors.add(new TwistEditMenuEditor(selectionModel,twistFrame));    
    objectEditors.add(new TwistFillableEditor(selectionModel, documentManager, displaysPanels,twistFrame));
    objectEditors.add(shapeEditor);
    objectEditors.add(textEditor);
    objectEditors.add(new TwistShadowEditor(
        selectionModel, documentManager, displaysPanels));
    objectEditors.add(new TwistRotatableEditor(appF));
    objectEditors.add(new TwistTransparencyEditor(
        selectionModel, documentManager));
    objectEditors.add(new TwistCanvasDimensionsEditor(
        selectionModel, documentManager, displaysPanels));
    objectEditors.add(tcge);
    objectEditors.add(lockEditor);
    objectEditors.add(new ClippingEditor(selectionModel, documentManager));
    objectEditors.add(controlsEditor);
    objectEditors.add(new MemberTransformEditor(
        selectionModel, documentManager));
    objectEditors.add(new CombineShapesEditor(
        selectionModel, documentManager));
    objectEditors.add(orderEditor); 
    objectEditors.add(alignmentEditor);
    objectEditors.add(new GroupingEditor( selectionModel, documentManager, repaintable));
    objectEditors.add(new TwistFlippableEditor(selectionModel, documentManager, true));
    // The menu label is looked up in TwistFrame.strings, so it follows the frame's string table
    // rather than a fixed literal.
    objectEditors.add(new ExportVisualMemberEditor(
        selectionModel,
        documentManager,
        TwistFrame.strings.get("WINDOW_EXPORT_COOL_SHAPES_MENU"),
        "Twist v1.11"));
    
    //finally, add the editors' menus to the view menu
    twistFrame.viewMenu.addSeparator();
    // The handle editor contributes a whole menu, while the shape and paint control editors
    // contribute single items.
    twistFrame.viewMenu.add(the.getMenu());
    twistFrame.viewMenu.add(tsce.getMenuItem());
    twistFrame.viewMenu.add(tpce.getMenuItem());

    // The cast is required because a raw Vector's toArray is typed as Object[]; passing a presized
    // array yields an Editor[] of exactly the list's length.
    return (Editor[])objectEditors.toArray(new Editor[objectEditors.size()]);
  }

  /**
   * A fixed 230 is returned regardless of which editors are shown.
   */
  public int getMaximumWidth()
  {
    return 230;
  }
}
