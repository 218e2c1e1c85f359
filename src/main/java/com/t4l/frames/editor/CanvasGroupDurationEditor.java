/*
 * Base editor for the total duration of a canvas group. The group comes from the selection, and
 * getDuration reports the group's own duration. setDuration spreads a new total evenly over the
 * group's canvases in a single SetDurationAction. The panel refreshes whenever the document
 * manager reports a SetDurationAction.
 */
package com.t4l.frames.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.SetDurationAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

abstract class CanvasGroupDurationEditor extends Editor {
	ApplicationFrame f;

	public CanvasGroupDurationEditor(ApplicationFrame f) {
		super(f.getSelectionModel());
		this.f = f;

		f.getDocumentManager().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof SetDurationAction) {
					updatePanel();
				}
			}
		});
	}

	@Override
	public boolean acceptsObject(Object obj) {
		return obj instanceof VisualCanvasGroup;
	}

	public boolean shouldShow() {
		Object[] obj = getSelectionModel().getSelection();
		for (int i = 0; i < obj.length; i++)
			if (!acceptsObject(obj[i]))
				return false;
		return true;
	}

	public float getDuration() {
		VisualCanvasGroup g = getVisualCanvasGroup();
		if (g == null)
			return 0.5f;
		return g.getDuration();
	}

	public VisualCanvasGroup getVisualCanvasGroup() {
		// Only the leading selection and the selection list are searched; unlike the single-canvas
		// editor, there is no fallback to the canvas panel.
		Object obj = f.getSelectionModel().getLeadingSelection();
		if (obj instanceof VisualCanvasGroup)
			return (VisualCanvasGroup) obj;
		else {
			// try and find the first canvas group selected
			Object[] t = f.getSelectionModel().getSelection();
			for (int i = 0; i < t.length; i++) {
				if (t[i] instanceof VisualCanvasGroup)
					return (VisualCanvasGroup) t[i];
			}
		}
		return null;
	}

	public void setDuration(float v) throws LockedException {
		// Assumes getVisualCanvasGroup finds a group in the current selection.
		VisualCanvasGroup vcg = getVisualCanvasGroup();
		// Checking the count first keeps the division below from running on an empty group.
		if (vcg.getCanvasCount() == 0)
			throw new RuntimeException("This group has no frames.");

		VisualCanvas[] vc = vcg.getCanvases();
		// For example, a total of 2.0 over 4 canvases sets each to 0.5. The floor applies per
		// canvas after dividing, so 0.1 over 4 becomes 0.04166666666 each, a total above the
		// requested value.
		v /= (float) vc.length; // divide duration across the number of canvases

		if (v < 0.04166666666f)
			v = 0.04166666666f;
		Action action = new SetDurationAction(f.getDocumentEditor(),
				vc, v);
		// The group, not its individual canvases, becomes the selection once the action is
		// performed.
		action.setSelectionAfterAction(new Object[] { vcg });
		f.getDocumentEditor().getActionManager().perform(action);
	}
}
