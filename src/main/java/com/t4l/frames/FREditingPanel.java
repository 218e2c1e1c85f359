/*
 * Supplies the frames window's editing panel: initEditors builds the ordered list of editors that
 * EditingPanel works with, grouping related editors into CompoundObjectEditor instances, and the
 * panel also fixes its separator spacing and a maximum width of 230.
 */
package com.t4l.frames;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.AlignmentEditor;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.OrderEditor;
import com.t4l.editor.SpellCheckEditor;
import com.t4l.frames.editor.FRAudioEntryEditor;
import com.t4l.frames.editor.FRAudioMultipleEditor;
import com.t4l.frames.editor.FRBackgroundFillableEditor;
import com.t4l.frames.editor.FRCameraModeEditor;
import com.t4l.frames.editor.FRCanvasApplyToAllEditor;
import com.t4l.frames.editor.FRCanvasDurationEditor;
import com.t4l.frames.editor.FRCanvasGroupDurationEditor;
import com.t4l.frames.editor.FRCanvasGroupPreview;
import com.t4l.frames.editor.FRContextualCanvasEditor;
import com.t4l.frames.editor.FREditMenuEditor;
import com.t4l.frames.editor.FRCropImageEditor;
import com.t4l.frames.editor.FRFillEditor;
import com.t4l.frames.editor.FRFlipEditor;
import com.t4l.frames.editor.FRFontEditor;
import com.t4l.frames.editor.FRLockEditor;
import com.t4l.frames.editor.FRMultiFilterEditor;
import com.t4l.frames.editor.FRRotatableEditor;
import com.t4l.frames.editor.FRShadowEditor;
import com.t4l.frames.editor.FRShapeHandleEditor;
import com.t4l.frames.editor.FRStrokeEditor;
import com.t4l.frames.editor.FRTransparencyEditor;
import com.t4l.frames.editor.FRVisualTextBoxEditor;
import com.t4l.frames.editor.FRVolumeEditor;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.DisplaysPanels;

import java.awt.Insets;
import java.util.Vector;

public class FREditingPanel extends EditingPanel implements DisplaysPanels
{
    FRWindow frame;
    /**
     * Combines the font, text box and spell-check editors; it is assigned only when initEditors
     * runs.
     */
    CompoundObjectEditor textBoxEditor;
    
    public FREditingPanel(FRWindow frame)
    {
        super(frame);
        this.frame = frame;
    }
    
    @Override
	public Insets getSeparatorInsets()
    {
        // Five above and below each separator, none at the sides.
        return new Insets(5,0,5,0);
    }
    
    @Override
	public Editor[] initEditors(ApplicationFrame frame)
    {
        // The frame must be an FRWindow; any other ApplicationFrame fails this cast with a
        // ClassCastException.
        FRWindow myFrame = (FRWindow) frame;
        SelectionModel selectionModel = frame.getSelectionModel();
        DocumentManager documentManager = frame.getDocumentManager();
        Editor lockEditor = new FRLockEditor(myFrame,this);
        
        // Each CompoundObjectEditor joins several editors so that they take one entry in the
        // returned list.
        textBoxEditor = new CompoundObjectEditor(new FRFontEditor(myFrame,this),
                new FRVisualTextBoxEditor(myFrame),
                new SpellCheckEditor(selectionModel,documentManager,false,false));
        
        CompoundObjectEditor transformEditor = new CompoundObjectEditor(
                new FRRotatableEditor(myFrame),
                new FRFlipEditor(myFrame));
        	
        CompoundObjectEditor fillEditor = new CompoundObjectEditor(
            new FRFillEditor(myFrame),
            new FRBackgroundFillableEditor(myFrame),
	    new FRCanvasApplyToAllEditor(myFrame));

        CompoundObjectEditor imageEditor = new CompoundObjectEditor(
            new FRTransparencyEditor(myFrame),
            new FRMultiFilterEditor(myFrame, this));
        
        // The order of the adds below is the order of the returned array.
        Vector objectEditors = new Vector();
        objectEditors.add(new FRContextualCanvasEditor(myFrame));
        objectEditors.add(textBoxEditor);
        objectEditors.add(lockEditor);
        objectEditors.add(new OrderEditor(myFrame));
        objectEditors.add(new FREditMenuEditor(myFrame));
        objectEditors.add(fillEditor);
        objectEditors.add(new FRStrokeEditor(myFrame,this));
        objectEditors.add(transformEditor);
        objectEditors.add(new FRShadowEditor(myFrame,this));
        objectEditors.add(new FRCanvasDurationEditor(myFrame));
        objectEditors.add(imageEditor);
        objectEditors.add(new FRCropImageEditor(myFrame));
        objectEditors.add(new FRAudioEntryEditor(myFrame));
        objectEditors.add(new FRAudioMultipleEditor(myFrame));
        objectEditors.add(new FRVolumeEditor(myFrame));
        // The camera mode editor is added only when QTMiddleMan.isQTJavaWorking() is true;
        // otherwise the array has one entry fewer and the later editors move up one place.
        if (QTMiddleMan.isQTJavaWorking())
            objectEditors.add(new FRCameraModeEditor(myFrame));
        objectEditors.add(new FRShapeHandleEditor(myFrame));
        objectEditors.add(new FRCanvasGroupDurationEditor(myFrame));
        objectEditors.add(new FRCanvasGroupPreview(myFrame));
	objectEditors.add(new AlignmentEditor(selectionModel, documentManager));

        // toArray with a sized Editor[] returns a typed array filled in list order.
        return (Editor[]) objectEditors.toArray(new Editor[objectEditors.size()]);
    }
    
    @Override
	public int getMaximumWidth()
    {
        return 230;
    }
}
