/*
 * Supplies the handle-transform panel: a checkbox that shows or hides the transform handles and a
 * combo box that picks scaling, rotating or shearing mode. The editor's updatePanel shows the
 * panel when any selected object is a VisualMember, then has the inner panel copy the transforms'
 * mode and visibility into the controls. The shared adjustingControls flag is set while the panel
 * writes to the combo box, so its action listener skips those changes and only user choices reach
 * setMode. Both listeners repaint the current document's selection after they change the
 * transforms.
 */
package com.t4l.twist.editor;

import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.HandleEditor;
import com.t4l.twist.Twist;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.controls.VisualTransformControls;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TwistHandleEditor extends HandleEditor {   

	Strings strings = Twist.editorStrings;
	SimplePanel panel = new SimplePanel(this);
	/**
	 * True only while SimplePanel.updatePanel is writing transform state into the controls; the
	 * combo box listener checks it so that those writes do not flow back into setMode.
	 */
	boolean adjustingControls = false;
	Repaintable repaintable = null;
	SelectionModel selectionModel;
	DocumentManager docManager;
	public TwistHandleEditor(SelectionModel selectionModel, DocumentManager docManager, Repaintable repaintable) {
		super(selectionModel, docManager, repaintable);
		this.docManager = docManager;
		this.selectionModel = selectionModel;
		this.repaintable = repaintable;
	}
	
	public boolean isPerspectiveSupported() {
		return false;
	}

	public boolean isWarpSupported() {
		return false;
	}

	public void resetForNewObject() {
		panel.resetForNewObject();
	}
	
	static class SimplePanel extends JPanel {
		JComboBox comboBox;
		String scaling, rotating, shearing;
		JLabel scalingLabel, rotatingLabel, shearingLabel;
		JCheckBox visible;
		final TwistHandleEditor editor;
		/**
		 * Mode maps to combo index 0, 1, 2 for scaling, rotating and shearing, and the index is
		 * set only when it differs from the current mode. With no transforms, or inactive ones,
		 * the combo box is simply disabled and the checkbox is left as it was.
		 */
		public void updatePanel() {
			editor.adjustingControls = true;
			VisualTransformControls transforms = editor.getTransforms();
			if(transforms != null && transforms.isActive()) {
				comboBox.setEnabled(true);
				if(transforms.getMode() == VisualTransformControls.MODE_SCALING && comboBox.getSelectedIndex() != 0) {
					comboBox.setSelectedIndex(0);
				} else if(transforms.getMode() == VisualTransformControls.MODE_ROTATING && comboBox.getSelectedIndex() != 1) {
					comboBox.setSelectedIndex(1);
				} else if(transforms.getMode() == VisualTransformControls.MODE_SHEARING && comboBox.getSelectedIndex() != 2) {
					comboBox.setSelectedIndex(2);
				}
				visible.setSelected(transforms.isVisible());
				// This overrides the setEnabled(true) above, so the mode choice stays disabled
				// while the handles are hidden.
				comboBox.setEnabled(visible.isSelected());
			} else {
				comboBox.setEnabled(false);
			}
			editor.adjustingControls = false;
		}
		public SimplePanel(final TwistHandleEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			visible = new JCheckBox(editor.strings.get("HANDLES_TRANSFORM_LABEL"));
			comboBox = new JComboBox();
			comboBox.setRenderer(getLabelCellRenderer());
			scalingLabel = new JLabel(editor.strings.get("HANDLES_SCALE_POPUP"));
			rotatingLabel = new JLabel(editor.strings.get("HANDLES_ROTATE_POPUP"));
			shearingLabel = new JLabel(editor.strings.get("HANDLES_SKEW_POPUP"));
			comboBox.setFont(preferedFont);
			comboBox.setRenderer(getLabelCellRenderer());
			comboBox.addItem(scalingLabel);
			comboBox.addItem(rotatingLabel);
			comboBox.addItem(shearingLabel);
			ActionListener actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Drops events raised by updatePanel's own setSelectedIndex calls, which would
					// otherwise reapply the mode that was just read.
					if(editor.adjustingControls) {
						return;
					}
					boolean repaint = false;
					VisualTransformControls t = editor.getTransforms();
					if(t == null) {return;}
					if(comboBox.getSelectedIndex()==0) {
						editor.getTransforms();
						// setMode's boolean result decides whether a repaint is needed.
						repaint = t.setMode(VisualTransformControls.MODE_SCALING);
					} else if(comboBox.getSelectedIndex()==1) {
						editor.getTransforms();
						repaint = t.setMode(VisualTransformControls.MODE_ROTATING);
					} else if(comboBox.getSelectedIndex()==2) {
						editor.getTransforms();
						repaint = t.setMode(VisualTransformControls.MODE_SHEARING);
					}
					// The repaint uses the selection of the currently selected document editor,
					// not this editor's own selection model.
					if(repaint) editor.repaintable.repaint(editor.docManager.getSelectedDocumentEditor()
							.getSelectionModel().getSelection());
				}
			};
			comboBox.addActionListener(actionListener);
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.NONE;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0;
			c.weighty = 1.0;
			c.anchor = GridBagConstraints.WEST;
			c.insets = normalInsets;
			add(visible, c);
			c.gridx++;
			c.insets = normalInsets;
			add(comboBox, c);
			c.gridx++;
			c.weightx = 1.0;
			// An empty filler with weightx 1.0 takes all the spare width, so the checkbox and
			// combo box stay packed at the left.
			add(new JPanel(), c);
			// The checkbox is still unchecked at this point, so the combo box starts disabled even
			// though the checkbox is checked on the next line; a later updatePanel or checkbox
			// click brings the two into line.
			comboBox.setEnabled(visible.isSelected());
			visible.setSelected(true);
			visible.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// As in the combo box listener, with no transforms there is nothing to set,
					// so the click is dropped without a repaint.
					VisualTransformControls t = editor.getTransforms();
					if(t == null) {return;}
					t.setVisible(visible.isSelected());
					editor.repaintable.repaint(editor.docManager.getSelectedDocumentEditor()
							.getSelectionModel().getSelection());
					// The mode choice follows the checkbox: hidden handles leave nothing to pick a
					// mode for.
					comboBox.setEnabled(visible.isSelected());
				}
			});
		}
		/**
		 * adjustingControls is not set here, so any action event this raises reaches the combo
		 * listener and can switch existing transforms to scaling.
		 */
		public void resetForNewObject() {
			comboBox.setSelectedIndex(0);
		}
	}

	/**
	 * Any one VisualMember in the selection shows the panel, and an empty selection hides it. The
	 * inner panel is synced even when hidden, so its controls are current when it reappears.
	 */
	public void updatePanel() {
		super.updatePanel();
		if(selectionModel == null) {
			return;
		}
		Object[] s = selectionModel.getSelection();
		boolean shouldShow = false;
		for(int i=0;i<s.length;i++) {
			if(s[i] instanceof VisualMember) {
				shouldShow = true;
			}
		}
		panel.setVisible(shouldShow);
		panel.updatePanel();
	}

	public JPanel getPanel() {
		return panel;
	}
}
