package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.MessageDialog;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetTransformAction;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.JOptionPane;

/**
 * Rotates the selected visual members, either all together about the center of the
 * selection or each one about its own center.
 */
public abstract class RotatableEditor extends Editor {

	ApplicationFrame appFrame;

	public RotatableEditor(ApplicationFrame frame) {
		// Selection comes from the frame's delegate, so this editor follows whatever the frame
		// selects.
		super(frame.getSelectionModelDelegate());
		this.appFrame = frame;
	}

	/**
	 * When true, each member turns about its own center; otherwise the whole selection turns
	 * about the center of its bounds.
	 */
	public boolean isRotatingSeparately() {
		// Defaults to group rotation; subclasses return true to turn members one by one.
		return false;
	}

	public boolean acceptsObject(Object obj) {
		// The canvas is itself a VisualMember, but it is never rotated.
		return (obj instanceof VisualMember) && !(obj instanceof VisualCanvas);
	}

	/**
	 * Shows when something is selected and every selected object can be rotated; never in
	 * marquee mode.
	 */
	public boolean shouldShow() {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		// Marquee mode hides rotation even when something is selected.
		if (vcp != null && vcp.getMode() == VisualCanvasPanel.MARQUEE_MODE) return false;
		Object[] obj = getSelectionModel().getSelection();
		// An empty selection has nothing to rotate.
		if (obj.length == 0) return false;
		for (int a = 0; a < obj.length; a++) {
			if (!acceptsObject(obj[a])) return false;
		}
		return true;
	}

	/**
	 * The rotation of the leading selection in degrees, or 0 if it is not a member.
	 */
	public float getRotation() {
		Object lead = getLeadingSelection();
		if (lead instanceof VisualMember) return ((VisualMember) lead).getRotation();
		return 0;
	}

	private VisualTransformControls getVisualTransformControls() {
		DocumentEditor d = appFrame.getDocumentEditor();
		if (d == null) return null;
		return (VisualTransformControls) d.get("visualTransformControls", null);
	}

	/** Turns the selection a quarter turn clockwise. */
	public void rotateClockwise() {
		VisualTransformControls vtcontrols = getVisualTransformControls();
		// The transform controls turn an image's warp themselves in image mode.
		if (vtcontrols != null && vtcontrols.rotateClockwise()) return;
		// Otherwise the selection turns by 90 degrees from where it is now.
		rotate(90, false, null);
	}

	/** Turns the selection a quarter turn counterclockwise. */
	public void rotateCounterClockwise() {
		VisualTransformControls vtcontrols = getVisualTransformControls();
		if (vtcontrols != null && vtcontrols.rotateCounterClockwise()) return;
		rotate(-90, false, null);
	}

	/**
	 * Asks for a number of degrees and turns the selection by that much.
	 */
	public void rotate(String title) {
		String inputValue = JOptionPane.showInputDialog(appFrame, strings.get("RotatableEditor.Prompt"), title, JOptionPane.QUESTION_MESSAGE);
		// Cancel gives null; that and blank input both do nothing.
		if (inputValue == null || inputValue.trim().length() == 0) return;
		try {
			// Input is trimmed so surrounding spaces still parse.
			rotate(Float.parseFloat(inputValue.trim()), false, null);
		} catch (NumberFormatException e) {
			// The message repeats the input that failed to parse.
			MessageDialog.showErrorDialog(appFrame, strings.get("RotatableEditor.NotANumber", inputValue));
		}
	}

	/**
	 * Rotates the selected members.
	 *
	 * @param degrees the angle in degrees; positive turns clockwise on screen.
	 * @param absolute if true, the leading selection (or, when rotating separately, each member)
	 *            ends up at this rotation; if false, the members turn by this amount.
	 * @param eventKey actions with the same key are undone as one.
	 */
	public void rotate(float degrees, boolean absolute, Object eventKey) {
		DocumentEditor docEditor = appFrame.getDocumentEditor();
		if (docEditor == null) return;
		VisualMember[] members = SetTransformAction.isolateVisualMembers(getSelectionModel().getSelection());
		// Accepted members are packed to the front of the same array, and ctr counts them.
		int ctr = 0;
		for (int i = 0; i < members.length; i++) {
			if (acceptsObject(members[i])) members[ctr++] = members[i];
		}
		// Nothing to rotate means no action is recorded.
		if (ctr == 0) return;
		VisualMember[] m = new VisualMember[ctr];
		System.arraycopy(members, 0, m, 0, ctr);

		AffineTransform[] t = new AffineTransform[m.length];
		Rectangle2D r = null;
		// In a group rotation every member turns about the center of the union of all their
		// bounds.
		if (!isRotatingSeparately()) {
			for (int i = 0; i < m.length; i++) {
				if (r == null) r = m[i].getBounds();
				else r.add(m[i].getBounds());
			}
		}
		double delta = degrees;
		// Absolute group rotation turns everyone by the lead's difference. For a lead at 30 and a
		// target of 90, all turn by 60.
		if (absolute && !isRotatingSeparately()) delta = degrees - getRotation();
		for (int i = 0; i < m.length; i++) {
			Rectangle2D b = isRotatingSeparately() ? m[i].getBounds() : r;
			double d = delta;
			// Rotating separately, each member turns by its own difference from the target.
			if (absolute && isRotatingSeparately()) d = degrees - m[i].getRotation();
			// Java2D's y axis points down, so a positive angle turns clockwise on screen.
			t[i] = AffineTransform.getRotateInstance(Math.toRadians(d), b.getCenterX(), b.getCenterY());
		}
		try {
			// applied on top of each member's own transform (shapes keep theirs in their points)
			SetTransformAction action = new SetTransformAction(docEditor, m, SetTransformAction.cloneVisualMembers(m), t, false, eventKey);
			// The whole rotation is one action, undone in one step.
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
		}
	}
}
