/*
 * A document preview panel on a droppable canvas that builds contextual menus from the frame's
 * object editors, opens dropped document files in the frame and reports drops it cannot take.
 * Right-clicks flow through showContextualMenu, which selects the clicked component and lets every
 * accepting editor add items to one reused popup. Drops flow through drop, which opens .twi/.svg
 * files directly and hands anything else to the superclass. Error dialogs and the preview's size,
 * zoom and outline queries all go back to the same TwistFrame.
 */
package com.t4l.twist;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;

import java.awt.Point;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * <p>
 * The panel that shows the main document preview. Also shows contextual menus
 * and handles dropped files.
 * </p>
 */
public class TwistPreview extends DroppableVisualCanvasPanel {
	public static final String HAS_BEEN_ADJUSTED_YET_KEY = "has been adjusted yet"; //$NON-NLS-1$

	/**
	 * Read only for the default zoom preference.
	 */
	PreferenceManager prefs;
	Strings strings = TwistFrame.strings;
	/**
	 * One popup reused for every request; it is emptied and refilled each time, and its visibility
	 * is what isPopupVisible reports.
	 */
	JPopupMenu contextualMenu = new JPopupMenu();
	JPanel contents;
	TwistFrame twistFrame;
	/**
	 * Fetched from the editing panel on the first menu request and kept from then on.
	 */
	Editor[] editors;

	public TwistPreview(final DocumentEditor af, VisualCanvas canvas,
			final PreferenceManager prefs, TwistFrame twistFrame) {
		super(af, canvas);
		this.prefs = prefs;
		contents = this.getContentPanel();
		this.twistFrame = twistFrame;
	}

	/**
	 * Returns true when a menu is already showing or one is now shown, and false when no editor
	 * added any item.
	 */
	public boolean showContextualMenu(int premadeMode,
			VisualComponent activeComponent, Point point) {
		if (isPopupVisible())
			return true;
		// A null component falls back to the canvas, so clicking empty space can still offer
		// canvas-level items.
		if (activeComponent == null)
			activeComponent = getCanvas();
		contextualMenu.removeAll();
		if (activeComponent != null) {
			Object[] a = { activeComponent };
			// The clicked component becomes the selection only when it is not already in it, so a
			// multi-selection that includes it is kept.
			if (!twistFrame.getSelectionModel().contains(a))
				twistFrame.getSelectionModel().setSelection(a);
			if (editors == null)
				editors = twistFrame.getEditingPanel().getObjectEditors();
			SelectionModel sm = getSelectionModel();
			Object[] objects = { activeComponent };
			if (!sm.contains(objects))
				sm.setSelection(objects);
			// Items are added in the order of the editors array, and only editors that accept the
			// component contribute.
			for (int i = 0; i < editors.length; i++)
				if (editors[i].acceptsObject(activeComponent))
					editors[i].updateContextualMenu(contextualMenu,
							activeComponent);
		}
		if (contextualMenu.getComponentCount() > 0) {
			// The popup is sized to its preferred size before it is shown at the point, in the
			// content panel's coordinates.
			contextualMenu.setSize(contextualMenu.getPreferredSize());
			contextualMenu.show(contents, point.x, point.y);
			return true;
		}
		return false;
	}

	/**
	 * Returns how the contents should initially appear (for example zoom to
	 * fit), as stored in the preferences.
	 */
	public String getDefaultBehavior() {
		// Falls back to "ZOOM TO FIT" when the preference has no stored value.
		return prefs.getString("twist.defaultZoom", "ZOOM TO FIT"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * 100 is the fallback height while there is no canvas.
	 */
	public int getContentsHeight() {
		VisualCanvas canvas = getCanvas();
		if (canvas == null)
			return 100;
		return canvas.getHeight();
	}

	public VisualMember[] drop(Object[] objects, Point screenPoint)
			throws Exception {
		Object t = objects[0];
		// The scan runs only when the first object is a File, and suffixes are compared in lower
		// case.
		if (t instanceof File) {
			boolean needToReturn = false;
			for (int i = 0; i < objects.length; i++)
				if (objects[i] instanceof File) {
					File f = (File) objects[i];
					String suffix = MiscIO.getSuffix(f.getName()).toLowerCase();
					if (suffix.equals("twi") || suffix.equals("svg")) { //$NON-NLS-1$ //$NON-NLS-2$
						needToReturn = true;
						twistFrame.openDocument(f);
					}
				}
			// If any document was opened, the whole drop ends here: dropping a.svg with b.png
			// opens a.svg and passes b.png nowhere.
			if (needToReturn)
				return new VisualMember[0];
		}
		try {
			return super.drop(objects, screenPoint);
		} catch (Exception e) {
			final Object theObj = t;
			// The dialog runs on a new thread so drop returns without waiting on it. The message
			// follows the first object: a file of a known type names that type in upper case, a
			// file without one names the file, and anything else gets the generic text.
			Thread thread = new Thread() {
				public void run() {
					if (theObj instanceof File) {
						File f = (File) theObj;
						String type = MiscIO.getFileType(f, false);
						if ((type != null) && (type.length() > 0))
							MessageDialog
									.showErrorDialog(
											twistFrame,
											strings
													.get("WINDOW_DROP_ERROR_SEVERAL_NOT_SUPPORTED", type.toUpperCase())); //$NON-NLS-1$
						else
							MessageDialog
									.showErrorDialog(
											twistFrame,
											strings
													.get("WINDOW_DROP_ERROR_SINGLE_NOT_SUPPORTED", f.getName())); //$NON-NLS-1$
					} else
						MessageDialog
								.showErrorDialog(
										twistFrame,
										strings
												.get("WINDOW_DROP_ERROR_GENERIC")); //$NON-NLS-1$
				}
			};
			thread.start();
		}
		// Both a failed drop and an ignored one give an empty array.
		return new VisualMember[0];
	}

	public int getContentsWidth() {
		VisualCanvas canvas = getCanvas();
		if (canvas == null)
			return 100;
		return canvas.getWidth();
	}

	/**
	 * Magnification limits of 0.1 to 20 times; the getter returns this same array, so a change
	 * made through it changes the range.
	 */
	double[] range = { .1, 20 };

	public double[] getMagnificationRange() {
		return range;
	}

	public boolean isPopupVisible() {
		return contextualMenu.isVisible();
	}

	public boolean isDrawingOutline(VisualComponent member) {
		// Outlines of shapes are suppressed while the shape controls stored in the document editor
		// are active; otherwise the superclass decides.
		if (member instanceof VisualShape) {
			if (twistFrame.getDocumentEditor() != null) {
				VisualShapeControls controls = (VisualShapeControls) twistFrame
						.getDocumentEditor().get("visual shape controls", null); //$NON-NLS-1$
				if (controls != null)
					if (controls.isActive())
						return false;
			}
		}
		return super.isDrawingOutline(member);
	}
}
