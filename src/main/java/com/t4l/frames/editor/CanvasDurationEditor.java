/*
 * Base editor for the display duration of a single canvas. It reads the duration from the canvas
 * found through the selection and writes changes as a SetDurationAction through the document's
 * action manager. It refreshes its panel whenever the document manager reports a
 * SetDurationAction.
 */
package com.t4l.frames.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.SetDurationAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

abstract class CanvasDurationEditor extends Editor {
	ApplicationFrame f;

	public CanvasDurationEditor(ApplicationFrame f) {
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
		return obj instanceof VisualCanvas;
	}

	/**
	 * An empty selection also returns true, since the loop only rejects objects that are not
	 * canvases.
	 */
	public boolean shouldShow() {
		Object[] obj = getSelectionModel().getSelection();
		for (int i = 0; i < obj.length; i++)
			if (!acceptsObject(obj[i]))
				return false;
		return true;
	}

	public float getDuration() {
		VisualCanvas c = getCanvas();
		if (c == null)
			return 0.5f;
		// Duration is cadence divided by time scale as floats; for example, cadence 300 with time
		// scale 600 gives 0.5.
		return (float) c.getCadence() / (float) c.getTimeScale();
	}

	public VisualCanvas getCanvas() {
		// Lookup order is the leading selection, then the canvas shown in the canvas panel, then
		// the first canvas anywhere in the selection; null only if all three fail.
		Object obj = f.getSelectionModel().getLeadingSelection();
		if (obj instanceof VisualCanvas)
			return (VisualCanvas) obj;
		else {
			if (f.getVisualCanvasPanel() != null) {
				VisualCanvas c = f.getVisualCanvasPanel().getCanvas();
				if (c != null)
					return c;
			}

			// try and find the first canvas selected
			Object[] t = f.getSelectionModel().getSelection();
			for (int i = 0; i < t.length; i++) {
				if (t[i] instanceof VisualCanvas)
					return (VisualCanvas) t[i];
			}
		}

		return null;
	}

	public void setDuration(float v) throws LockedException {
		// Values below 0.04166666666, including zero and negatives, are raised to that floor
		// before the action is built.
		if (v < 0.04166666666f)
			v = 0.04166666666f;
		Action action = new SetDurationAction(f.getDocumentEditor(), v);
		f.getDocumentEditor().getActionManager().perform(action);
	}
}
