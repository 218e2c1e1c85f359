/*
 * Copies the current canvas's fill onto every other unlocked canvas in the window's canvas group
 * through a single button. The editor shows only outside capture mode, and only when the selection
 * is non-empty and made up entirely of canvases. SimplePanel enables the button unless a text box
 * is being edited or no other canvas is unlocked. Pressing the button builds a SetFillAction over
 * the remaining canvases and performs it through the window's action manager, passing along the
 * latest press time that the listeners recorded.
 */
package com.t4l.frames.editor;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.HasFont;
import com.t4l.awt.action.SetFillAction;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;

public class FRCanvasApplyToAllEditor extends Editor {
    Strings strings = Frames.editorStrings;
    SimplePanel simplePanel;
    FRWindow frame;
    /**
     * Holds the timestamp of the most recent mouse or key press seen by the two listeners below;
     * it stays null until one of them fires, and it is passed to SetFillAction as the event key.
     */
    Object eventKey;
    MouseListener eventKeyMouseListener = new MouseAdapter() {
	public void mousePressed(MouseEvent e) {
	    eventKey = new Long(e.getWhen());
        }
    };
    KeyListener eventKeyKeyListener = new KeyAdapter() {
	public void keyPressed(KeyEvent e) {
	    eventKey = new Long(e.getWhen());
        }
    };
    /**
     * Returns whatever is stored under AudioUtilities.KEY_AUDIO, cast to AudioEntry, so a value of
     * another type there throws ClassCastException.
     */
    public AudioEntry getAudioEntry(VisualComponent c) {
        Object obj = c.getValue(AudioUtilities.KEY_AUDIO);
        if (obj != null) return (AudioEntry) obj;
        return null;
    }

    public FRCanvasApplyToAllEditor(FRWindow frame)  {
        super(frame.getSelectionModel());
        this.frame = frame;
        simplePanel = new SimplePanel(this);
    }
    public boolean shouldShow()  {
        if (frame.isCaptureMode()) return false;
	Object[] obj = super.getSelectionModel().getSelection();
	// Any non-canvas entry rejects the whole selection, and an empty selection falls through to
	// false.
	for (int i = 0; i < obj.length; i++)
	    if (!acceptsObject(obj[i])) return false;
	if (obj.length > 0) return true;
	return false;
    }
    
    public boolean acceptsObject(Object obj) {
        if (obj instanceof VisualCanvas)  return true;
        return false;
    }

    static class SimplePanel extends JPanel {
	JButton applyToAllButton;
	final FRCanvasApplyToAllEditor editor;

	public void updatePanel() {
	    Object obj = editor.frame.getSelectionModel().getLeadingSelection();
	    // A scroll pane is replaced by its first child, so a text box inside it is still checked
	    // for editing.
	    if (obj instanceof VisualScrollPane) {
		obj = ((VisualScrollPane) obj).getChildAt(0);
	    }
	    boolean enabled = true;
	    if (obj instanceof VisualTextBox) {
		VisualTextBox t = (VisualTextBox) obj;
                enabled = !t.isEditing();
	    }
	    if (enabled) {
		VisualCanvasGroup group = editor.frame.visualRoot;
		if (group != null) {
		    int c = group.getCanvasCount();
		    VisualCanvas curCanvas = editor.frame.getCanvas();
		    // the current canvas counts as unavailable, plus every other locked one
		    int count = 1;
		    for (int i = 0; i < c; i++) {
			VisualCanvas nc = group.getCanvas(i);
			if (curCanvas != nc && nc != null) {
			    if (nc.isLocked())
				count++;
			}
		    }
		    // With 4 canvases, the current one plus 2 locked ones gives count 3, which is not
		    // equal to 4, so the button is enabled; if all 3 others are locked, count reaches 4
		    // and the button is disabled.
		    enabled = count != c;
		} else {
		    enabled = false;
		}
	    }
	    applyToAllButton.setEnabled(enabled);
	}
	public SimplePanel(final FRCanvasApplyToAllEditor editor) {
	    super(new GridBagLayout());
	    this.editor = editor;
	    applyToAllButton =  new JButton(editor.strings.getString("addToAllEditorApplyToAllButton"));
	    GridBagConstraints c = new GridBagConstraints();
	    c.fill = GridBagConstraints.NONE;
	    c.gridx = 0;
	    c.gridy = 0;
	    c.weightx = 1;
	    c.weighty = 0;
	    c.anchor = GridBagConstraints.CENTER;
	    c.insets = Editor.normalInsets;
	    add(applyToAllButton,c);
	    applyToAllButton.addActionListener(editor.actionListener);
	    applyToAllButton.setToolTipText(editor.strings.getString("addToAllEditorApplyToAllTooltip"));
	}
    }
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
	    VisualCanvasGroup group = frame.visualRoot;
	    int c = group.getCanvasCount();
	    VisualCanvas curCanvas = frame.getCanvas();
	    Vector v = new Vector();
	    for (int i = 0; i < c; i++) {
		VisualCanvas nc = group.getCanvas(i);
		if (curCanvas != nc && nc != null && !nc.isLocked())
		    v.add(nc);
	    }
	    // Each collected canvas must also be a VectorSelectableNode, otherwise toArray throws
	    // ArrayStoreException.
	    VectorSelectableNode [] canvases = (VectorSelectableNode[])v.toArray(new VectorSelectableNode[v.size()]);
	    // This mirrors the panel's enable check, so pressing while every other canvas is locked
	    // raises the localized error instead of performing an empty action.
	    if (canvases.length == 0)
		throw new RuntimeException(strings.getString("addToAllEditorCanvasLockedError"));
	    java.awt.Paint newPaint = curCanvas.getFill();
	    boolean active = curCanvas.isFillActive();
	    // A current canvas with no fill leaves the other canvases untouched.
	    if (newPaint == null)
		return;
	    try {
		SetFillAction fillaction 
		    = new SetFillAction(frame.getDocumentEditor(), canvases, newPaint, active, eventKey);
		// The selection after the action is set to the one before it, so applying or undoing does
		// not move the selection.
		fillaction.setSelectionAfterAction(fillaction.getSelectionBeforeAction());
		frame.getActionManager().perform(fillaction);  
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
        }
    };
    public JPanel getPanel () {
        return simplePanel;
    }
    public void updatePanel() {
	simplePanel.updatePanel();
    }
    protected boolean postEvent(HasFont [] a) {
	return false;
    }
}
