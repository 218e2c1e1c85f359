/*
 * Builds and drives the alignment side panel for the selected text object, plus a menu item that
 * converts text to a shape. The editor owns one SimplePanel. Its updatePanel reads the leading
 * selection's alignment into four mutually exclusive toolbar buttons. A click writes an alignment
 * code from 0 to 3 back through the editor, then queues another panel refresh on the event thread.
 * updateObjectMenu places the conversion item in a menu, and shouldShow hides the editor while the
 * window is in capture mode.
 */
package com.t4l.frames.editor;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.editor.VisualTextBoxEditor;
import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;
import com.t4l.visual.VisualTextBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * FRVisualTextBoxEditor is used for editing text objects.
 * 
 * @see com.t4l.editor.VisualTextBoxEditor
 */
public class FRVisualTextBoxEditor extends VisualTextBoxEditor {

	/**
	 * Must stay above simplePanel: field initializers run top to bottom, and the SimplePanel
	 * constructor reads strings, so moving this below would leave it null there.
	 */
	Strings strings = Frames.editorStrings;
	/**
	 * Created during field initialization, before the constructor body assigns selectionModel; the
	 * panel reads selectionModel only later, in updatePanel.
	 */
	SimplePanel simplePanel = new SimplePanel(this);
	SelectionModel selectionModel;
	DocumentManager docManager;
	FRWindow frw;
	
	public FRVisualTextBoxEditor(FRWindow window) {
		super(window.getSelectionModel(),
				window.getDocumentManager());
		frw = window;
		docManager = window.getDocumentManager();
		selectionModel = window.getSelectionModel();
	}

	public void updatePanel() {
		simplePanel.updatePanel();
	}
	
	public void updateObjectMenu(JMenu objectMenu) {
		simplePanel.adjustObjectMenu(objectMenu);
	}

	/**
	 * Capture mode overrides the superclass and always hides this editor.
	 */
	public boolean shouldShow() {
		if(frw.isCaptureMode())
			return false;
		return super.shouldShow();
	}
	
	static class SimplePanel extends JPanel {

		Runnable updateRunnable;
		ActionListener actionListener;
		/**
		 * True only while updatePanel copies the model into the buttons, so the listener ignores
		 * any events fired then and does not write them back as edits.
		 */
		boolean isAdjusting;
		JMenuItem convertToShape;
		ToolbarButton leftButton;
		ToolbarButton rightButton;
		ToolbarButton centerButton;
		ToolbarButton justifyButton;
		Toolbar toolbar;
		final FRVisualTextBoxEditor editor;
		
		public SimplePanel(FRVisualTextBoxEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			updateRunnable = new Runnable() {
				public void run() {
					updatePanel();
				}
			};
			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(isAdjusting) return;
					boolean runLater = false;
					
					// Each branch sends one alignment code (left 0, center 1, right 2, justified
					// 3) and selects only the clicked button, so exactly one of the four stays
					// selected.
					if(leftButton == e.getSource()) {
						editor.setAlignment(0);
						leftButton.setSelected(true);
						centerButton.setSelected(false);
						rightButton.setSelected(false);
						justifyButton.setSelected(false);
						runLater = true;
					} else if(centerButton == e.getSource()) {
						editor.setAlignment(1);
						leftButton.setSelected(false);
						centerButton.setSelected(true);
						rightButton.setSelected(false);
						justifyButton.setSelected(false);
						runLater = true;
					} else if(rightButton == e.getSource()) {
						editor.setAlignment(2);
						leftButton.setSelected(false);
						centerButton.setSelected(false);
						rightButton.setSelected(true);
						justifyButton.setSelected(false);
						runLater = true;
					} else if(justifyButton == e.getSource()) {
						editor.setAlignment(3);
						leftButton.setSelected(false);
						centerButton.setSelected(false);
						rightButton.setSelected(false);
						justifyButton.setSelected(true);
						runLater = true;
					}else if(e.getSource() == convertToShape) {
						editor.convertToShape();
					}
					// The refresh is queued so it rereads the model after this event is handled;
					// converting to a shape queues no refresh.
					if(runLater)
						SwingUtilities.invokeLater(updateRunnable);
				}
			};
			isAdjusting = false;
			convertToShape = new JMenuItem(editor.strings.get("TEXT_CONVERT_TO_SHAPE_MENU"));
			convertToShape.addActionListener(actionListener);
			int inset = 1;
			if(usingMac)
				inset = 4;
			leftButton = new ToolbarButton("editor/resources/leftalign.png", null, 
					editor.strings.get("TEXT_LEFT_ALIGNMENT"), inset, false, true);
			centerButton = new ToolbarButton("editor/resources/centeralign.png", null, 
					editor.strings.get("TEXT_CENTER_ALIGNMENT"), inset, false, true);
			rightButton = new ToolbarButton("editor/resources/rightalign.png", null, 
					editor.strings.get("TEXT_RIGHT_ALIGNMENT"), inset, false, true);
			justifyButton = new ToolbarButton("editor/resources/justifyalign.png", null, 
					editor.strings.get("TEXT_JUSTIFIED_ALIGNMENT"), inset, false, true);
			leftButton.addActionListener(actionListener);
			centerButton.addActionListener(actionListener);
			rightButton.addActionListener(actionListener);
			justifyButton.addActionListener(actionListener);
			toolbar = new Toolbar();
			toolbar.add(leftButton);
			toolbar.add(centerButton);		
			toolbar.add(rightButton);
			toolbar.add(justifyButton);
			// Two cells in row 0: the label keeps its natural size at the left, and the toolbar,
			// with weightx 1.0, takes all extra width.
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0;
			c.weighty = 1.0;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			add(new JLabel(editor.strings.get("TEXT_ALIGNMENT_LABEL")), c);
			c.gridx++;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			c.anchor = GridBagConstraints.WEST;
			add(toolbar, c);
			Editor.setFont(this, preferedFont, null);
		}
		
		/**
		 * Adds the same item instance on every call, and a Swing component has one parent at a
		 * time, so adding it to another menu moves it there.
		 */
		public void adjustObjectMenu(JMenu objectMenu) {
			objectMenu.add(convertToShape);
		}
		
		public void updatePanel() {
			Object obj;
			// recordAlignment receives the leading selection whatever its type, including null;
			// only a VisualTextBox goes on to update the buttons.
			obj = editor.selectionModel.getLeadingSelection();
			editor.recordAlignment(obj);
			if(obj instanceof VisualTextBox) {
				VisualTextBox text = (VisualTextBox)obj;
				int alignment = text.getAlignment();
				isAdjusting = true;
				// Alignment values outside 0 to 3 leave the buttons as they were.
				if(alignment == 0) {
					leftButton.setSelected(true);
					centerButton.setSelected(false);
					rightButton.setSelected(false);
					justifyButton.setSelected(false);
				} else if(alignment == 1) {
					leftButton.setSelected(false);
					centerButton.setSelected(true);
					rightButton.setSelected(false);
					justifyButton.setSelected(false);
				} else if(alignment == 2) {
					leftButton.setSelected(false);
					centerButton.setSelected(false);
					rightButton.setSelected(true);
					justifyButton.setSelected(false);
				} else if(alignment == 3) {
					leftButton.setSelected(false);
					centerButton.setSelected(false);
					rightButton.setSelected(false);
					justifyButton.setSelected(true);
				}
				isAdjusting = false;
			}
		}
	}
	public JPanel getPanel() {
		return simplePanel;
	}
}
