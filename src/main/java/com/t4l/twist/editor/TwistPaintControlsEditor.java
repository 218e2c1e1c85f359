/*
 * Provides a checkbox panel and a menu item that turn the canvas paint controls on and off. Both
 * share one listener that sets the controls' active flag from the clicked button, repaints the
 * selection and refreshes. updatePanel shows the panel only when a selected Fillable has an active
 * fill that is not a plain Color, then copies the controls' active and enabled state into the
 * checkbox and menu item. Refreshes are also driven by SetFillAction events from the document
 * manager and by property changes on the paint controls.
 */
package com.t4l.twist.editor;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.Repaintable;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.swing.BetterCheckBoxMenuItem;
import com.t4l.twist.Twist;
import com.t4l.util.Strings;
import com.t4l.visual.controls.VisualPaintControls;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;

public class TwistPaintControlsEditor extends Editor {
	Strings strings = Twist.editorStrings;
	Repaintable repaintable;
	JCheckBox active = new JCheckBox(strings.get("FILL_CONTROLS_BUTTON"));
	DocumentManager docManager;
	SelectionModel selectionModel;

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			AbstractButton b = (AbstractButton)e.getSource();
			// Only an enabled, visible button acts; either the checkbox or the menu item can be
			// the source.
			if(b.isEnabled() && b.isVisible()) {
				// getVisualPaintControls may return null if no document editor or paint
				// controls exist.
				VisualPaintControls vpc = getVisualPaintControls();
				if(vpc != null) {
					vpc.setActive(b.isSelected());
				}
				repaintable.repaint(selectionModel.getSelection());
				updatePanel();
			}
		}
	};

	public JCheckBoxMenuItem getMenuItem() {
		return menuItem;
	}

	JPanel panel = new JPanel(new GridBagLayout());
	JCheckBoxMenuItem menuItem = new BetterCheckBoxMenuItem(strings.get("FILL_CONTROLS_MENU"));
	public TwistPaintControlsEditor(SelectionModel s, DocumentManager docManager, Repaintable repaintable) {
		super(s);
		selectionModel = s;
		this.repaintable = repaintable;
		this.docManager = docManager;
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.insets = normalInsets;
		panel.add(active, c);
		docManager.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(e.getSource() instanceof SetFillAction) {
						updatePanel();
					}
				}
			}
		);
		active.addActionListener(actionListener);
		menuItem.addActionListener(actionListener);
		// All field initializers, including propertyListener declared below, run before this body,
		// so this first sync can register a non-null listener.
		updatePanel();
	}

	/**
	 * getVisualPaintControls adds this to the paint controls on each successful lookup, so their
	 * property changes re-run updatePanel.
	 */
	PropertyChangeListener propertyListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			updatePanel();
		}
	};

	public VisualPaintControls getVisualPaintControls() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if(docEditor != null) {
			// The paint controls are looked up in the selected document editor under the key
			// "visual paint controls", with null as the default.
			VisualPaintControls vpc = (VisualPaintControls)docEditor.get("visual paint controls", null);
			if(vpc != null) {
				vpc.addPropertyChangeListener(propertyListener);
			}
			return vpc;
		}
		return null;
	}

	/**
	 * Checks only the leading selection, whereas updatePanel scans every selected object.
	 */
	public boolean shouldShow () {
		Object obj = getLeadingSelection();
		return (acceptsObject(obj));
	}

	public boolean acceptsObject(Object obj) {
		if(obj instanceof Fillable) {
			return true;
		} else {
			return false;
		}
	}

	public JPanel getPanel() {
		return panel;
	}

	public void updatePanel() {
		Object[] s = selectionModel.getSelection();
		boolean shouldShow = false;
		Fillable f;
		for(int i=0;i<s.length;i++) {
			if(s[i] instanceof Fillable) {
				f = (Fillable)s[i];
				boolean fillIsActive = true;
				if(f instanceof HasOptionalFill) {
					fillIsActive = ((HasOptionalFill)f).isFillActive();
				}
				// A Fillable counts only if its fill is on (always true unless it is
				// HasOptionalFill) and is of any type other than Color; a solid-colour fill or a
				// switched-off fill does not show the panel.
				if(fillIsActive && !(f.getFill() instanceof Color)) {
					shouldShow = true;
				}
			}
		}
		panel.setVisible(shouldShow);
		VisualPaintControls vpc = getVisualPaintControls();
		// With no paint controls, the panel's visibility is still set, but the checkbox and menu
		// item keep their earlier states.
		if(vpc == null) {
			return;
		}
		active.setSelected(vpc.isActive());
		active.setEnabled(vpc.isEnabled());
		// The menu item is enabled only when a qualifying fill is selected and the controls are
		// enabled, and it shows as checked only when the controls are active and such a fill is
		// selected.
		menuItem.setEnabled(shouldShow && vpc.isEnabled());
		menuItem.setSelected(vpc.isActive() && shouldShow);
	}

}
