/*
 * Editor for the background fill of selected objects in an FRWindow. A small panel with a
 * show-background checkbox and a colour well passes user changes to the inherited fill setters,
 * and updatePanel copies the current fill back into those controls. The adjustingControls counter
 * keeps those programmatic updates from coming back as new edits. When the fill changes while a
 * text box is being edited, a timed runnable hands focus back to the canvas content panel.
 */
package com.t4l.frames.editor;

import com.t4l.action.ActionManager;
import com.t4l.awt.BackgroundFillable;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.BackgroundFillableEditor;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.swing.ColorWell;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class FRBackgroundFillableEditor extends BackgroundFillableEditor {
    SimplePanel simplePanel; // panel containing controls
    DocumentManager docManager;
    SelectionModel selectionModel;
    FRWindow frw;

    public FRBackgroundFillableEditor(FRWindow frame) {
        super(frame.getSelectionModelDelegate(), frame.getDocumentManager());
        frw = frame;
        selectionModel = frame.getSelectionModelDelegate();
        docManager = frame.getDocumentManager();
        simplePanel = new SimplePanel(this);
    }

	/**
	 * Time of the latest fill change made during text editing; stealFocusRunnable measures its 750
	 * ms window from this value.
	 */
	long lastFillSet = 0;
	public void setBackgroundFill(Color newPaint)
	{
		super.setBackgroundFill(newPaint);
		if(isEditingTextBox())
		{
			lastFillSet = System.currentTimeMillis();
			// Each new fill change resets lastFillSet, so rapid colour changes keep the focus
			// runnable going.
			ActionManager.scheduleTimedRunnable(stealFocusRunnable, 50);
		}
	}
	Runnable stealFocusRunnable = new Runnable() {
		@Override
		public void run() {
			frw.getVisualCanvasPanel().getContentPanel().requestFocus();
			// Once more than 750 ms have passed since the last fill change, the runnable removes
			// itself from ActionManager's schedule, after requesting focus one last time.
			if(System.currentTimeMillis()-lastFillSet>750)
				ActionManager.stopRunnable(this);
		}
	};
    
    static class SimplePanel extends JPanel {
        ColorWell colorWell;
        JCheckBox checkBox;
        ActionListener actionListener;
        final FRBackgroundFillableEditor editor;
        
        public void updatePanel() {
            Color c = editor.getBackgroundFill();
            checkBox.setSelected(editor.isBackgroundFillActive());
            colorWell.setColor(c);
        }

        public SimplePanel(final FRBackgroundFillableEditor editor) {
            super(new GridBagLayout());
            this.editor = editor;
            // The well starts as black; updatePanel sets the actual fill colour.
            colorWell = new ColorWell(Color.black);
            checkBox = new JCheckBox(Frames.editorStrings.getString("backgroundFillableEditorShowBackgroundLabel"));
            actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Events raised while updatePanel is setting the controls are ignored, so
                    // refreshing the panel never issues a new fill change.
                    if (editor.adjustingControls > 0)  return;
                    Object src = e.getSource();
                    if (src == colorWell) {
                        Color newPaint = colorWell.getColor();
                        editor.setBackgroundFill(newPaint);
                    } else if (src == checkBox) {
                        editor.setBackgroundFillActive(checkBox.isSelected());
                    }
                }
            };
            colorWell.addActionListener(actionListener);
            checkBox.addActionListener(actionListener);
			// The editor's inherited mouse and key listeners are attached only to the colour well,
			// not to the checkbox.
			colorWell.addMouseListener(editor.eventKeyMouseListener);
			colorWell.addKeyListener(editor.eventKeyKeyListener);
            checkBox.setToolTipText(Frames.editorStrings.getString("backgroundFillableEditorShowBackgroundTooltip"));
            colorWell.setToolTipText(Frames.editorStrings.getString("fillEditorColorWellToolTip"));

            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.anchor = c.WEST;
            c.fill = c.NONE;
            c.insets = normalInsets;
            add(checkBox, c);
            // The checkbox keeps its natural width, and the colour well in the next column takes
            // all extra horizontal space.
            c.weightx = 1;
            c.gridx++;
            c.insets = normalInsets;
            add(colorWell, c);
            Editor.setFont(this, preferedFont, null);
        }
    }

    public JPanel getPanel() {
        return simplePanel;
    }

    int adjustingControls = 0;

    public void updatePanel() {
        // A counter rather than a flag keeps nested refreshes correct: handlers stay suppressed
        // until the outermost call brings it back to 0.
        adjustingControls++;
        // The null check covers calls made before the constructor has assigned simplePanel.
        if (simplePanel != null)
            simplePanel.updatePanel();
        adjustingControls--;
    }

    public boolean shouldShow() {
        if (frw.isCaptureMode()) return false;
        return super.shouldShow();
    }

    public boolean acceptsObject(Object obj) {
		if(obj instanceof VisualScrollPane)
			obj = ((VisualScrollPane)obj).getChildAt(0);
        // Canvases and text boxes are rejected even when they implement BackgroundFillable.
        if (obj instanceof VisualCanvas) return false;
		if (obj instanceof VisualTextBox)
			return false;
        if (obj instanceof BackgroundFillable)
            return true;
        return false;
    }

    public boolean isMenuItemVisible() {
        return true;
    }

}
