package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.DropShadowState;
import com.t4l.awt.HasDropShadow;
import com.t4l.awt.action.SetShadowAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;

/**
 * Edits the drop shadows of the selected objects. The values shown are those recorded from one
 * object with recordShadow; every change goes through a SetShadowAction so it can be undone.
 */
public abstract class ShadowEditor extends Editor {

	DocumentManager docManager;

	/** The shadow read by the last recordShadow, or null if there was none. */
	DropShadowState shadow;

	/** True if the recorded object's document holds global shadow values. */
	boolean global;

	/**
	 * Neither field is checked for null here; every setter calls
	 * docManager.getSelectedDocumentEditor() on it.
	 */
	public ShadowEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel);
		this.docManager = docManager;
	}

	/**
	 * Reads the shadow of the given object, so the getters of this editor return its values.
	 */
	public void recordShadow(Object obj) {
		if (obj instanceof HasDropShadow) {
			shadow = new DropShadowState((HasDropShadow) obj);
			global = false;
			// The root is read only when it is a SelectableTreeNode. Any non-null "shadow angle"
			// value on it marks the document as global, whatever the value is.
			if (obj instanceof SelectableTreeNode && ((SelectableTreeNode) obj).getRoot() instanceof SelectableTreeNode) {
				SelectableTreeNode root = (SelectableTreeNode) ((SelectableTreeNode) obj).getRoot();
				global = root.getValue("shadow angle") != null;
			}
		} else {
			shadow = null;
			global = false;
		}
	}

	public boolean isGlobal() {
		return global;
	}

	public boolean isShadowActive() {
		return shadow != null && shadow.isActive();
	}

	/**
	 * With nothing recorded, each getter returns its own default, so a panel can still show
	 * values.
	 */
	public float getShadowAlpha() {
		return shadow == null ? .5f : shadow.getTransparency();
	}

	public float getShadowDiffusion() {
		return shadow == null ? .5f : shadow.getDiffusion();
	}

	public Color getShadowColor() {
		return shadow == null || shadow.getColor() == null ? Color.black : shadow.getColor();
	}

	public float getShadowTheta() {
		// The default angle is 3π/4 radians, which is 135 degrees (about 2.356).
		return shadow == null ? (float) (3.0 * Math.PI / 4) : shadow.getAngle();
	}

	public float getShadowOffset() {
		return shadow == null ? 12.5f : shadow.getDisplacement();
	}

	public void setShadowActive(boolean active) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		// With no document open, the change is dropped without an action.
		if (docEditor == null) return;
		try {
			// On a LockedException the change is dropped silently, and recordShadow is not
			// reached, so the getters keep their old values.
			perform(docEditor, new SetShadowAction(docEditor, active));
		} catch (LockedException e) {
		}
	}

	public void setShadowAlpha(float alpha, Object eventKey) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor == null) return;
		try {
			perform(docEditor, new SetShadowAction(docEditor, alpha, SetShadowAction.TYPE_OPACITY, eventKey));
		} catch (LockedException e) {
		}
	}

	public void setShadowDiffusion(float diffusion, Object eventKey) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor == null) return;
		try {
			perform(docEditor, new SetShadowAction(docEditor, diffusion, SetShadowAction.TYPE_DIFFUSION, eventKey));
		} catch (LockedException e) {
		}
	}

	public void setShadowPosition(float offset, float theta, Object eventKey) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor == null) return;
		try {
			perform(docEditor, new SetShadowAction(docEditor, offset, theta, eventKey));
		} catch (LockedException e) {
		}
	}

	public void setShadowColor(Color color, Object eventKey) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor == null) return;
		try {
			perform(docEditor, new SetShadowAction(docEditor, color, eventKey));
		} catch (LockedException e) {
		}
	}

	/**
	 * Sets every shadow property at once; with global true the values are also stored in the
	 * document so that they apply to it as a whole.
	 */
	public void setShadow(boolean global, boolean active, float alpha, float diffusion, Color color, float theta, float offset, Object eventKey) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor == null) return;
		try {
			perform(docEditor, new SetShadowAction(docEditor, global, active, alpha, diffusion, color, theta, offset, eventKey));
		} catch (LockedException e) {
		}
	}

	/**
	 * The leading selection is read again after the action, so the getters show the values just
	 * applied.
	 */
	private void perform(DocumentEditor docEditor, SetShadowAction action) {
		docEditor.getActionManager().perform(action);
		recordShadow(getLeadingSelection());
	}

	public boolean acceptsObject(Object obj) {
		// Canvases are refused even though they carry a shadow, so a selected frame hides this
		// editor.
		return (obj instanceof HasDropShadow) && !(obj instanceof VisualCanvas);
	}

	/**
	 * Shows when something is selected and every selected object can carry a shadow.
	 */
	public boolean shouldShow() {
		Object[] obj = getSelectionModel().getSelection();
		// An empty selection hides the editor rather than showing defaults.
		if (obj.length == 0) return false;
		for (int a = 0; a < obj.length; a++) {
			if (!acceptsObject(obj[a])) return false;
		}
		return true;
	}
}
