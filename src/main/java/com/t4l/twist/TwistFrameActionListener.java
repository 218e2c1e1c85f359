/*
 * Routes every menu, toolbar and image-button event of a TwistFrame to the matching frame,
 * preview, undo or print operation. actionPerformed first replaces a plain button source with its
 * Action so that identity checks against the frame.actions entries match. It then drops the event
 * when no document editor is selected, unless the event is open, new, preferences or proxy
 * preferences. Shape tools build a template shape sized from the width field and hand it to the
 * preview. Save, save-as, export and add-image-file work runs on threads that receive this
 * listener, and lastAddedText carries a timestamp between calls to throttle text insertion.
 */
package com.t4l.twist;

import com.t4l.Tech4Learning;
import com.t4l.action.ActionManager;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.print.Print;
import com.t4l.print.PrintPageDialog;
import com.t4l.swing.ImageButton;
import com.t4l.swing.MessageDialog;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;

import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.Action;

final class TwistFrameActionListener
    implements ActionListener
{
	final TwistFrame frame;
	
	TwistFrameActionListener(TwistFrame twistFrame) {
		this.frame = twistFrame;
		this.lastAddedText = 0;
		this.width = 200;
	}

	/**
	 * Time in milliseconds of the last text box insertion. It starts at 0, so the first add-text
	 * request always passes the 500 ms check, because the current time minus 0 is far larger.
	 */
	long lastAddedText;

	/**
	 * Side length in pixels of the template triangle, circle and rectangle, set to 200 by the
	 * constructor.
	 */
	int width;

	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		
		// Check for the source being an ImageButton
		if (!(source instanceof ImageButton) && (source instanceof AbstractButton)) {  // prefer to work with the action if possible
			Action action = ((AbstractButton)source).getAction();
			if (action != null) {
				source = action;
			}
		}
				
		// These stay null unless the selected editor index is not -1. The canvas-tool, undo and
		// redo branches dereference them.
		SelectionModel selectionModel = null;
		ActionManager actionManager = null;
		// The cast assumes the frame's canvas panel is always a TwistPreview.
		TwistPreview preview = (TwistPreview)frame.getVisualCanvasPanel();
		DocumentManager documentManager = frame.getSimpleDocumentManager();
		if (documentManager.getSelectedDocumentEditorIndex() != -1) {
			selectionModel = documentManager.getSelectedDocumentEditor().getSelectionModel();
			actionManager = documentManager.getSelectedDocumentEditor().getActionManager();
		}
		// With no selected editor, only commands that open, create or configure are allowed
		// through. Everything else returns silently.
		if (documentManager.getSelectedDocumentEditor() == null &&
				source != frame.actions.openDrawing &&
				source != frame.actions.newDrawing &&
				source != frame.actions.preferences &&
				source != frame.actions.proxyPreferences) {
			return;
		}
		if (source instanceof ImageButton)
		{
			try
			{

				String address = (String)((ImageButton)e.getSource()).getClientProperty("src");
				// A missing or non-numeric "size" property throws here, and the catch below
				// swallows it, so no image is added.
				int size = Integer.parseInt((String)((ImageButton)e.getSource()).getClientProperty("size"));
				File temp = MiscIO.downloadURL(new URL(address),null,null);

				VisualImage tempmem= new VisualImage(temp, null);
				// The downloaded image is scaled to fit the canvas before it is inserted at index
				// 0 and selected.
				VisualCanvasPanel.fitMemberOnCanvas(frame.getCanvas(), tempmem);
				frame.add(tempmem, 0, true, true);

			}
			catch (Exception ex)
			{
				// Any download or parse failure is only printed, and the user sees no dialog.
				ex.printStackTrace();
			}
		}
		else if (source == frame.zoomInItem) {
			if (Tech4Learning.isDebugging())
				System.out.println("ActionListener: received request to zoom in");
			frame.zoomIn();
		} else if (source == frame.zoomOutItem) {
			if (Tech4Learning.isDebugging())
				System.out.println("ActionListener: received request to zoom out");
			frame.zoomOut();
		} else if (source == frame.zoom100Item) {
			frame.zoom100();
		} else if (source == frame.zoomToFitItem) {
			frame.zoomToFit();
		} else if (source == frame.zoomEverythingItem) {
			frame.zoomEverything();
		} else if (source == frame.actions.paste) {
			frame.paste();
		} else if (source == frame.actions.selectAll) {
			frame.selectAll();
		} else if (source == frame.actions.duplicate) {
			frame.duplicate();
		} else if (source == frame.actions.unselect) {
			frame.unselect();
		} else if (source == frame.actions.delete) {
			frame.delete(false);
		} else if (source == frame.actions.copy) {
			frame.copySelection();
		} else if (source == frame.actions.cut) {
			frame.cut();
		} else if (source == frame.guidesClearItem) {
			VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
			if (vcp != null) {
				// Locked guides are left untouched.
				if (!vcp.getGuides().areLocked ()) {
					vcp.clearGuides ();
				}
			}
		} else if (source == frame.actions.canvasTool) {
			// Selecting the canvas object itself lets its own properties be edited.
			selectionModel.setSelection(new Object[] {
					frame.getCanvas()
			});
		} else if (source == frame.actions.revert) {
			try {
				((FileDocumentEditor)documentManager.getSelectedDocumentEditor()).revertFile();
			} catch (IOException e2) {
				ErrorManager.println(e2);
			}
		} else if (source == frame.actions.closeDrawing) {
			WindowManager.tryToClose(documentManager.getSelectedDocumentEditor(), true);
		} else if (source == frame.actions.pencilTool) {
			preview.setMode(TwistPreview.FREEHAND_MODE, frame.actions.pencilTool);
		} else if (source == frame.actions.undo) {
			actionManager.undo();
		} else if (source == frame.actions.redo) {
			actionManager.redo();
		} else if (source == frame.actions.penTool) {
			preview.setMode(TwistPreview.POLYGON_MODE, frame.actions.penTool);
		} else if (source == frame.actions.arrowTool) {
			preview.setMode(TwistPreview.NO_MODE, frame.actions.arrowTool);
		} else if (source == frame.actions.handTool) {
			preview.setMode(TwistPreview.MOVE_MODE, frame.actions.handTool);
		} else if (source == frame.actions.saveDrawing) {
			WindowManager.preparingDialog();
			// WindowManager.preparingDialog is called before each dialog or worker thread is
			// started.
			Thread thread = new TwistFrame.SaveThread(this, "saving");
			thread.start();
		} else if (source == frame.actions.saveDrawingAs) {
			WindowManager.preparingDialog();
			Thread thread = new TwistFrame.SaveAsThread(this, "saving");
			thread.start();
		} else if (source == frame.actions.openDrawing) {
			WindowManager.preparingDialog();
			frame.open();
		} else if (source == frame.actions.magnifyTool) {
			preview.setMode(TwistPreview.ZOOM_IN_MODE, frame.actions.magnifyTool);
		} else if (source == frame.actions.addLine) {
			preview.setMode(TwistPreview.LINE_MODE, frame.actions.addLine);
		} else if (source == frame.actions.addTriangle) {
			Polygon p = new Polygon();
			// With width 200: apex at (200/2 + .5) truncated to 100, so (100,0). Base y is 200*cos
			// 30° ≈ 173.2, plus .5, truncated to 173, giving (0,173) and (200,173). The fourth
			// point repeats the apex to close the outline.
			p.addPoint( (int) (width / 2 + .5), 0);
			p.addPoint(0, (int) (width * Math.cos(Math.toRadians(30)) + .5));
			p.addPoint(width, (int) (width * Math.cos(Math.toRadians(30)) + .5));
			p.addPoint((int) (width / 2 + .5), 0);
			VisualShape s = new VisualShape(p, true);
			// Applies the frame's recorded attributes to the template; the result is cast back to
			// VisualShape.
			s = (VisualShape) frame.assignRecordedAttributes(s);
			preview.setAction(frame.actions.addTriangle);
			// The preview holds the template until the user places it, and the action is kept so
			// that tool shows as current.
			preview.setShapeMode(s);
		} else if (source == frame.actions.addCircle) {
			// The circle is inscribed in a width-by-width square at the origin.
			VisualShape s = new VisualShape(new Ellipse2D.Float(0, 0, width, width), true);
			s = (VisualShape) frame.assignRecordedAttributes(s);
			preview.setAction(frame.actions.addCircle);
			preview.setShapeMode(s);
		} else if (source == frame.actions.addRectangle) {
			VisualShape s = new VisualShape(new Rectangle2D.Float(0, 0, width, width), true);
			s = (VisualShape) frame.assignRecordedAttributes(s);
			preview.setAction(frame.actions.addRectangle);
			preview.setShapeMode(s);
		} else if (source == frame.actions.addText) {
			long currentTime = System.currentTimeMillis();
			// ignore repeated requests arriving within half a second
			if (currentTime - lastAddedText < 500) {
				return;
			}
			VisualMember m = new VisualTextBox(TwistFrame.ORIGINAL_TEXT_BOX_TEXT, true);
			frame.add(m, 0, true, true);
			// After a box is added, the canvas returns to plain selection mode.
			frame.getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
			// Stamped after insertion, so the half-second window is measured from when the add
			// finished.
			lastAddedText = System.currentTimeMillis();
		} else if (source == frame.actions.addP4LImage) {
			WindowManager.preparingDialog();
			frame.showP4LBrowser();
		} else if (source == frame.actions.addImage) {
		} else if (source == frame.actions.addImageFile) {
			WindowManager.preparingDialog();
			
			Thread t = new TwistFrame.AddImageFileThread(this);
			t.start();
		} else if (source == frame.actions.newDrawing) {
			frame.addEmptyCanvas();
		} else if (source == frame.actions.exportDrawing) {
			// Export, save and print buttons are disabled before the export thread starts.
			frame.exportButton.setEnabled(false);
			frame.saveButton.setEnabled(false);
			frame.printButton.setEnabled(false);
			WindowManager.preparingDialog();
			Thread t = new TwistFrame.ExportThread(this);
			t.start();
		} else if (source == frame.actions.print) {
			WindowManager.preparingDialog();
			try {
				Print.printPaintable(frame.getCanvas(), false);
			}
			catch (Exception ex) {
				ErrorManager.println(ex);
				// The message is looked up in the frame's localized string table under
				// WINDOW_PRINTING_ERROR.
				MessageDialog.showErrorDialog(frame, TwistFrame.strings.get("WINDOW_PRINTING_ERROR"));
			}
		} else if (source == frame.actions.pageOptions) {
			WindowManager.preparingDialog();
			PrintPageDialog ppd = new PrintPageDialog (frame);
			ppd.setPaintable (frame.getCanvas ());
			ppd.setVisible (true);
		} else if (source == frame.actions.preferences) {
			WindowManager.preparingDialog();
			frame.showPreferences();
		} else if (source == frame.actions.proxyPreferences) {
			WindowManager.preparingDialog();
			frame.showProxyPreferences();
		} else if (source == frame.actions.extraShapesButton) {
			preview.setAction(frame.actions.extraShapesButton);
		} else {
			// Unrecognised sources are only printed to standard output.
			System.out.println(source);
		}
	}
}
