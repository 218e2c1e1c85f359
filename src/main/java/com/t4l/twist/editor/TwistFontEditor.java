/*
 * Provides a font panel that applies family, size, bold and italic changes to every HasFont object
 * in the current selection. The panel listeners gather the HasFont items from the selection model
 * and pass them to the inherited setters. updatePanel refreshes the inherited settings, then
 * copies the selected font back into the controls while adjustingValues is raised, so those
 * listeners do not write the values straight back. Mouse and key presses on the slider and combo
 * box store their event time in eventKey, which size and family changes pass along to the setters.
 * postEvent decides, from the kinds and states of the targets, whether a change should be posted.
 */
package com.t4l.twist.editor;

import com.t4l.awt.HasFont;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.editor.FontEditor;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.FontChooser;
import com.t4l.swing.LabeledSlider;
import com.t4l.twist.Twist;
import com.t4l.twist.TwistPreview;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualTextBox;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TwistFontEditor extends FontEditor {

	Strings strings = Twist.editorStrings;

	SelectionModel selectionModel;
	DocumentManager docManager;
	DisplaysPanels displayer;

	public TwistFontEditor(SelectionModel selectionModel, DocumentManager docManager, DisplaysPanels displayer) {
		super(selectionModel, docManager);
		this.selectionModel = selectionModel;
		this.docManager = docManager;
		this.displayer = displayer;
	}

	/**
	 * Raised by SimplePanel.updatePanel while it loads the controls from a font, so the change and
	 * item listeners return early instead of writing those values back to the selection.
	 */
	boolean adjustingValues = false;

	/**
	 * Stores the press time as a Long in eventKey; each new mouse or key press on the slider or
	 * combo box gives later changes a new key.
	 */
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
	 * Stays null until the first mouse or key press on those controls, so changes made before that
	 * pass a null key.
	 */
	Object eventKey = null;

	public JPanel getPanel() {
		return simplePanel;
	}

	/**
	 * Field initialisers run in source order, so strings and both eventKey listeners are declared
	 * above this line; the panel constructor reads all of them and would see nulls if this line
	 * came first.
	 */
	SimplePanel simplePanel = new SimplePanel(this);

	static class SimplePanel extends JPanel {
		JComboBox comboBox;
		LabeledSlider slider;
		JCheckBox bold;
		JCheckBox italic;
		JButton edit;

		ChangeListener changeListener;
		ItemListener itemListener;

		final TwistFontEditor fontEditor;

		public SimplePanel(final TwistFontEditor editor) {
			super(new GridBagLayout());
			this.fontEditor = editor;

			// The combo box is kept out of focus traversal.
			comboBox = new JComboBox() {
				public boolean isFocusTraversable() {
					return false;
				}
			};
			slider = new LabeledSlider(8f, 150f, false);
			bold = new JCheckBox(editor.strings.get("FONT_BOLD_BUTTON"));
			italic = new JCheckBox(editor.strings.get("FONT_ITALIC_BUTTON"));
			edit = new JButton(editor.strings.get("FONT_EDIT_BUTTON"));
			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// Only the slider is handled here; every other change event falls through and
					// does nothing.
					if (fontEditor.adjustingValues) {
						return;
					}
					Object[] selection = fontEditor.selectionModel.getSelection();

					if (e.getSource() == slider) {
						Vector v = new Vector();
						float f = slider.getFloatValue();
						// Only HasFont members of the selection are collected; other objects are
						// skipped, and an empty selection passes an empty array.
						for (int a = 0; a < selection.length; a++) {
							if (selection[a] instanceof HasFont) {
								v.add(selection[a]);
							}
						}
						fontEditor.setFontSize((HasFont[]) v.toArray(new HasFont[v.size()]), f, fontEditor.eventKey);
						return;
					}
				}
			};

			itemListener = new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (fontEditor.adjustingValues) {
						return;
					}

					// The document editor is fetched before any change so that focus can be handed
					// back to its preview afterwards.
					DocumentEditor docEditor = fontEditor.docManager.getSelectedDocumentEditor();

					Object[] selection = fontEditor.selectionModel.getSelection();

					if (e.getSource() == bold) {
						Vector v = new Vector();
						boolean b = bold.isSelected();
						for (int a = 0; a < selection.length; a++) {
							if (selection[a] instanceof HasFont) {
								v.add(selection[a]);
							}
						}
						fontEditor.setFontBold((HasFont[]) v.toArray(new HasFont[v.size()]), b);
						return;
					}

					if (e.getSource() == italic) {
						Vector v = new Vector();
						boolean b = italic.isSelected();
						for (int a = 0; a < selection.length; a++) {
							if (selection[a] instanceof HasFont) {
								v.add(selection[a]);
							}
						}
						fontEditor.setFontItalic((HasFont[]) v.toArray(new HasFont[v.size()]), b);
						return;
					}

					// Any source other than bold or italic is treated as the combo box, so a
					// family change falls through to here.
					Vector v = new Vector();

					String s = comboBox.getSelectedItem().toString();
					for (int a = 0; a < selection.length; a++) {
						if (selection[a] instanceof HasFont) {
							v.add(selection[a]);
						}
					}
					fontEditor.setFontFamily((HasFont[]) v.toArray(new HasFont[v.size()]), s, fontEditor.eventKey);
					// The cast assumes the selected document editor is a VisualDocumentEditor
					// whose canvas panel is a TwistPreview; focus moves to its content panel after
					// the family is set.
					if (docEditor == null) {
						return;
					}
					VisualDocumentEditor vde = (VisualDocumentEditor) docEditor;
					((TwistPreview) vde.getVisualCanvasPanel()).getContentPanel().requestFocus();
				}

			};
			// On Mac the edit button gets the pad button look and has no border.
			if (usingMac) {
				edit.setUI(new PadButtonUI());
				edit.setBorder(null);
			}
			edit.setFont(preferedFont);
			comboBox.setFont(preferedFont);
			bold.setFont(bold.getFont().deriveFont(Font.BOLD));
			if (usingMac) {
				// On Mac the italic label uses Helvetica Italic at the checkbox's current size
				// instead of deriving from its own font.
				italic.setFont(new Font("Helvetica", Font.ITALIC, italic.getFont().getSize()));
			} else {
				italic.setFont(italic.getFont().deriveFont(Font.ITALIC));
			}

			// Clicking these controls does not take focus.
			comboBox.setRequestFocusEnabled(false);
			slider.setRequestFocusEnabled(false);
			bold.setRequestFocusEnabled(false);
			italic.setRequestFocusEnabled(false);

			slider.setPrefix("");
			slider.setSuffix(editor.strings.get("FONT_POINT_SUFFIX"));
			// The grid layout is: row 0 has the font label and a combo box spanning the rest; row
			// 1 has the size label over two columns and then the slider; row 2 has the slider's
			// label in column 2; row 3 has the style label over two columns, then bold and italic
			// in one column each.
			GridBagConstraints c = new GridBagConstraints();

			c.anchor = GridBagConstraints.WEST;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 1;
			c.insets = normalInsets;
			c.gridwidth = 1;
			add(new JLabel(editor.strings.get("FONT_FONT_LABEL")), c);
			c.gridx++;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			c.insets = normalInsets;
			add(comboBox, c);
			c.gridy++;
			c.gridx = 0;
			c.anchor = GridBagConstraints.WEST;
			c.weightx = 0;
			c.gridwidth = 1;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			c.gridwidth = 2;
			add(new JLabel(editor.strings.get("FONT_SIZE_LABEL")), c);
			c.gridx += 2;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.insets = normalInsets;
			c.gridwidth = GridBagConstraints.REMAINDER;
			add(slider.getSlider(), c);

			c.gridy++;
			c.insets = new Insets(0, 3, 3, 3);
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.NONE;
			add(slider.getLabel(), c);
			c.weightx = 0;
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			c.gridwidth = 2;
			add(new JLabel(editor.strings.get("FONT_STYLE_LABEL")), c);
			c.insets = normalInsets;
			c.gridwidth = 1;
			c.gridx += 2;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(bold, c);
			c.gridx++;
			add(italic, c);

			// The fonts are loaded before the listeners are attached, so filling the combo box
			// changes nothing in the selection.
			FontChooser.initFonts(comboBox, null, null);
			comboBox.addItemListener(itemListener);
			slider.addChangeListener(changeListener);
			bold.addItemListener(itemListener);
			italic.addItemListener(itemListener);

			Dimension d = comboBox.getPreferredSize();
			MiscAWT.addMouseListenerFirst(slider.getSlider(), editor.eventKeyMouseListener);
			slider.addKeyListener(editor.eventKeyKeyListener);
			comboBox.addMouseListener(editor.eventKeyMouseListener);
			comboBox.addKeyListener(editor.eventKeyKeyListener);
			// The width is fixed at 100 for both the preferred and minimum size, so long font
			// names do not widen the panel.
			d.width = 100;
			comboBox.setPreferredSize(d);
			comboBox.setMinimumSize(d);

			d = slider.getPreferredSize();
			d.width = 100;
			slider.setPreferredSize(d);
		}

		public void updatePanel() {
			Font font = fontEditor.getSelectedFont();
			// With no selected font, the controls keep their old values and adjustingValues is
			// left false.
			if (font == null) {
				return;
			}
			fontEditor.adjustingValues = true;
			// Three searches run in turn: getName matched ignoring case, then getFontName matched
			// ignoring case, then the first item that starts with getFontName, case sensitive.
			String name = font.getName();

			// locate the font's entry in the combo box, trying several forms of its name
			boolean hit = false;

			// check for the "equal X" form
			for (int a = 0; a < comboBox.getItemCount(); a++) {
				String s = comboBox.getItemAt(a).toString();
				if (s.equalsIgnoreCase(name)) {
					hit = true;
					comboBox.setSelectedIndex(a);
					// Setting a to the item count ends the loop at the first match.
					a = comboBox.getItemCount();
				}
			}

			// try the full font name
			if (!hit) {
				name = font.getFontName();
				for (int a = 0; a < comboBox.getItemCount(); a++) {
					String s = comboBox.getItemAt(a).toString();
					if (s.equalsIgnoreCase(name)) {
						hit = true;
						comboBox.setSelectedIndex(a);
						a = comboBox.getItemCount();
					}
				}
			}

			// starts with example
			if (!hit) {
				// For example, a face name of Arial Bold would match an item Arial Bold MT; if
				// nothing matches, the combo box keeps its previous selection.
				for (int a = 0; a < comboBox.getItemCount(); a++) {
					String s = comboBox.getItemAt(a).toString();
					if (s.startsWith(name)) {
						hit = true;
						comboBox.setSelectedIndex(a);
						a = comboBox.getItemCount();
					}
				}
			}

			// Size and style are set even when no family entry matched.
			slider.setFloatValueSafely(font.getSize2D());
			italic.setSelected(font.isItalic());
			bold.setSelected(font.isBold());

			fontEditor.adjustingValues = false;

		}

	}

	public void updatePanel() {
		// The inherited settings are refreshed before the panel reads getSelectedFont.
		updateSettings();
		simplePanel.updatePanel();
	}

	/**
	 * Returns true at the first VisualGroup, or at a VisualTextBox that is not editing, or one
	 * that is editing with getSelection()[1] other than -1; otherwise it returns false, including
	 * for an empty array. For example, an editing box with selection end -1 followed by a group
	 * returns true at the group.
	 */
	protected boolean postEvent(HasFont[] array) {
		for (int a = 0; a < array.length; a++) {
			if (array[a] instanceof VisualGroup) {
				return true;
			}
			if (array[a] instanceof VisualTextBox) {
				VisualTextBox t = (VisualTextBox) array[a];
				if (!t.isEditing()) {
					return true;
				}
				if (t.isEditing()) {
					if (t.getSelection()[1] != -1) {
						return true;
					}
				}
			}
		}
		return false;
	}

}
