package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.HasFont;
import com.t4l.awt.action.SetFontAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.swing.FontChooser;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class FontEditor extends Editor {

	/** the property name of the document manager that references the font editor */
	public static final String FONT_EDITOR_KEY = "font editor ptr";

	/**
	 * Identifies if the using editor is using a MAC OS based machine.
	 */
	public static final boolean usingMac = System.getProperty("os.name").toLowerCase()
			.indexOf("mac") != -1;

	/**
	 * The document manager
	 */
	DocumentManager docManager;

	/**
	 * the menu item to add to the menu
	 */
	JMenuItem item;

	/**
	 * the font chooser object
	 */
	FontChooser fc;

	/**
	 * Sets the font of the given objects and stores the font values as the document defaults.
	 * 
	 * @param array The objects to set the font for
	 * @param font The font to set
	 * @param eventKey The event key to post this action with
	 */
	public void setFont(HasFont[] array, Font font, Object eventKey) {

		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

		// The font is stored as the document defaults before the action runs, so the defaults
		// change even when postEvent refuses or the action is locked.
		docEditor.set("fontSize", new Float(font.getSize2D()));
		docEditor.set("bold", new Boolean(font.isBold()));
		docEditor.set("italic", new Boolean(font.isItalic()));
		docEditor.set("fontFamily", font.getFamily());

		// POST THE FONT CHANGE
		if (postEvent(array)) {
			try {
				SetFontAction action = new SetFontAction(docEditor, array, font,
						eventKey);
				docEditor.getActionManager().perform(action);

			} catch (LockedException e) {
			}
		}
	}

	/**
	 * Sets the size of the fonts.
	 * <p>
	 * This method does NOT add the objects to the selection model, and it does NOT update the
	 * menu.
	 * </p>
	 * 
	 * @param array the objects to change to the new size
	 * @param size the new font size
	 * @param eventKey the event key to use when performing the action
	 */
	public void setFontSize(HasFont[] array, float size, Object eventKey) {

		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

		docEditor.set("fontSize", new Float(size));

		for (int a = 0; a < array.length; a++) {
			// A scroll pane whose first child has a font is replaced in the caller's array by that
			// child, so the size action and the caller both see the inner object afterwards.
			if (array[a] instanceof com.t4l.visual.VisualScrollPane
					&& ((com.t4l.visual.VisualScrollPane) array[a]).getChildAt(0) instanceof HasFont) {
				array[a] = (HasFont) ((com.t4l.visual.VisualScrollPane) array[a]).getChildAt(0);
			}
			// This check runs after the unwrap above so a text box inside a scroll pane also gets
			// its default cursor size.
			if (array[a] instanceof VisualTextBox) {
				((VisualTextBox) array[a]).setDefaultCursorSize(size);
			}
		}

		// POST THE FONT CHANGE
		if (postEvent(array)) {
			try {
				SetFontAction action = new SetFontAction(docEditor, array, size,
						eventKey);
				docEditor.getActionManager().perform(action);
			} catch (LockedException e) {
			}
		}
	}

	protected abstract boolean postEvent(HasFont[] array);

	/**
	 * Sets the bold status of the fonts.
	 * <p>
	 * This method does NOT add the objects to the selection model, and it does NOT update the
	 * menu
	 * </p>
	 * 
	 * @param array the array of objects that have fonts
	 * @param bold true if you want to turn bold on; false if you want to turn it off.
	 */
	public void setFontBold(HasFont[] array, boolean bold) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

		docEditor.set("bold", new Boolean(bold));

		// POST THE FONT CHANGE
		if (postEvent(array)) {
			try {
				// TYPE_BOLD here and TYPE_ITALIC in setFontItalic choose which style the same action
				// constructor changes, so the two must not be swapped.
				SetFontAction action = new SetFontAction(docEditor, array, bold, SetFontAction.TYPE_BOLD,
						null);
				docEditor.getActionManager().perform(action);
			} catch (LockedException e) {
			}
		}
	}

	/**
	 * Sets the italic status of the fonts.
	 * 
	 * @param array the array of objects that have fonts
	 * @param italic true if you want to turn italics on; false if you want to turn it off.
	 */
	public void setFontItalic(HasFont[] array, boolean italic) {

		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		docEditor.set("italic", new Boolean(italic));

		// POST THE FONT CHANGE
		if (postEvent(array)) {
			try {
				SetFontAction action = new SetFontAction(docEditor, array, italic, SetFontAction.TYPE_ITALIC,
						null);
				docEditor.getActionManager().perform(action);
			} catch (LockedException e) {
			}
		}

	}

	/**
	 * Sets the font family inside the editor
	 * <p>
	 * This method does NOT add the objects to the selection model, and it does NOT update the
	 * menu.
	 * </p>
	 * 
	 * @param array the array of objects that have fonts
	 * @param fontFamily the font family to change to.
	 * @param eventKey the event key to use for the action
	 */
	public void setFontFamily(HasFont[] array, String fontFamily, Object eventKey) {

		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		docEditor.set("fontFamily", fontFamily);

		if (postEvent(array)) {
			try {
				SetFontAction action = new SetFontAction(docEditor, array, fontFamily,
						eventKey);
				docEditor.getActionManager().perform(action);
			} catch (LockedException e) {
			}
		}
	}

	/**
	 * Gets a font from the selection model.
	 * 
	 * @return the reference to a font, or null if none could be located.
	 */
	public Font getSelectedFont() {

		Object obj;

		obj = selectionModel.getLeadingSelection();

		if (obj instanceof HasFont) { return ((HasFont) obj).getFont(); }

		// otherwise use the first selected object that has a font
		Object[] array = selectionModel.getSelection();

		for (int a = 0; a < array.length; a++) {
			if (array[a] instanceof HasFont) { return ((HasFont) array[a]).getFont(); }
		}

		return null;
	}

	/**
	 * Creates a new FontEditor object. The editor will listen to changes to the selection model,
	 * and when it needs to update its components, it will act accordingly.
	 * 
	 * @param selectionModel the selection model to listen to.
	 * @param docManager the document manager
	 */
	public FontEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel);

		this.docManager = docManager;
		// The editor registers itself under FONT_EDITOR_KEY so it can be found through the
		// document manager; a later FontEditor on the same manager replaces the earlier one.
		docManager.set(FONT_EDITOR_KEY, this);

		selectionModel.addChangeListener(new ChangeListener() {
			/**
			 * If the selection model changes, then we update the font values stored in the
			 * document editor
			 */
			public void stateChanged(ChangeEvent e) {
				updateSettings();
			}
		});

		docManager.addActionListener(new ActionListener() {
			/**
			 * Refreshes the panel whenever a font action is performed.
			 */
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();

				if (src instanceof SetFontAction) {
					updatePanel();
				}
			}
		});
	}

	/**
	 * Adds the menu items to the menu. The menu is updated as follows:
	 * <ul>
	 * <li>A single separator is added if there are any items already in the menu</li>
	 * <li>One menu item is added for setting the font</li>
	 * </ul>
	 * 
	 * When the menu item is selected, the font chooser is shown and, once it is confirmed with OK,
	 * its font is applied to the selected objects.
	 * 
	 * @param menu the menu to add the items to
	 */
	public void updateObjectMenu(JMenu menu) {

		if (item == null) {
			item = new JMenuItem(strings.getString( "FontEditor.FontMenu"));

			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					// The chooser is created once and reused, so the font is set again on every
					// open to show the current selection rather than the first one.
					initFontChooser();

					if (getSelectedFont() != null) { fc.setFont(getSelectedFont()); }

					fc.load();

					if (fc.showDialog(docManager.getRootFrame(), strings.getString(
									"FontEditor.FontDialogTitle"), true, true) != FontChooser.OK_OPTION) { return; }

					// The chooser's font is applied only when the dialog was closed with OK.
					setFont(getObjects(), fc.getFont(), null);
				}
			});
		}

		if (menu.getComponentCount() > 0) {
			menu.addSeparator();
		}

		menu.add(item);
	}

	/**
	 * This will create the font chooser if it is not already created. It will set font to:
	 * <ul>
	 * <li>{@link FontEditor#getSelectedFont()}
	 * <li>Helvetica, 14 pt, plain, if {@link FontEditor#getSelectedFont()} returned null</li>
	 * </ul>
	 */
	private void initFontChooser() {

		if (fc != null) { return; }

		Font font = getSelectedFont();

		if (font == null) {
			// A fallback of Helvetica, plain, 14 point is used when nothing selected has a font.
			font = new Font("Helvetica", Font.PLAIN, 14);
		}

		fc = new FontChooser(font);
	}

	/** the menu item for manipulating the font when a contextual menu on an appropriate object */
	JMenuItem contextualItem;

	/** contextual array */
	Object[] contextualArray = new Object[0];

	/**
	 * Updates a contextual menu. If you right click on a visual component that this editor
	 * handles, the items will be added to the menu.
	 * 
	 * @param menu The menu to add the items to
	 * @param clickedObject The object that was clicked.
	 */
	public void updateContextualMenu(final JPopupMenu menu,
			final Object clickedObject) {

		// ignore objects we cannot handle
		if (!acceptsObject(clickedObject)) { return; }

		// This runs only after acceptsObject passes, so contextualArray always holds an object
		// with a font when the item is built.
		contextualArray = new Object[] { clickedObject };

		// only create once
		if (contextualItem == null) {
			contextualItem = new JMenuItem(strings.getString( "FontEditor.FontMenu"));

			ActionListener actionListener = new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					Object src = e.getSource();

					// Unlike the flip and group menus, this passes false to select.
					select(contextualArray, false);
					if (src == contextualItem) {
						initFontChooser();

						fc.setFont(getSelectedFont());
						fc.load();
						if (fc.showDialog(docManager.getRootFrame(), strings.getString(
										"FontEditor.FontDialogTitle"), true, true) != FontChooser.OK_OPTION) { return; }

						setFont(getObjects(), fc.getFont(), null);
					}
				}
			};

			contextualItem.addActionListener(actionListener);
		}

		// select the clicked object unless it is already part of the selection
		SelectionModel s = getSelectionModel();

		// Opening the popup already changes the selection to the clicked object when it was not
		// selected, before any item is chosen.
		if (!s.contains(contextualArray)) {
			s.setSelection(contextualArray);
		}

		contextualItem.setEnabled(true);
		if (clickedObject instanceof VisualComponent
				&& ((VisualComponent) clickedObject).isLocked()) {
			contextualItem.setEnabled(false);
		}

		if (menu.getComponentCount() > 0) {
			menu.addSeparator();
		}

		menu.add(contextualItem);
	}

	/**
	 * Gets the selected objects of the current document editor that have a font.
	 * 
	 * @return the selected objects that have a font, or an empty array if there is no document
	 *         editor.
	 */
	public HasFont[] getObjects() {

		// fetch the selection from the document editor
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor == null) { return new HasFont[0]; }
		Object[] obj = docEditor.getSelectionModel().getSelection();

		// Two passes size the result exactly: the first counts objects with a font, the second
		// fills them; with 5 selected and 3 with fonts the array has length 3.
		int ctr = 0;

		for (int a = 0; a < obj.length; a++) {
			if (obj[a] instanceof HasFont) {
				ctr++;
			}
		}

		HasFont[] t = new HasFont[ctr];

		ctr = 0;
		for (int a = 0; a < obj.length; a++) {
			if (obj[a] instanceof HasFont) {
				t[ctr++] = (HasFont) obj[a];
			}
		}

		return t;
	}

	/**
	 * Stores the font values of the leading selection in the document editor.
	 * <p>
	 * This method will post values to the default font values for the document. It does not
	 * apply them to the document. The values are as follows:
	 * </p>
	 * <ul>
	 * <li>The family value for the font</li>
	 * <li>The size value for the font</li>
	 * <li>The bold status of the font</li>
	 * <li>The italic status of the font</li>
	 * </ul>
	 * If nothing is selected, the values are cleared.
	 */
	public void updateSettings() {

		// an empty text box leaves the current default values untouched.

		Object leading = selectionModel.getLeadingSelection();

		if (leading instanceof VisualScrollPane) {
			// the leading selection may be in a scroll pane, meaning we have to get its child.

			leading = ((VisualScrollPane) leading).getChildAt(0);
		}

		// An empty text box sets stop, so selecting one keeps the current defaults instead of
		// copying its font.
		boolean stop = leading instanceof VisualTextBox
				&& ((VisualTextBox) leading).getTextLength() == 0;

		if (leading instanceof HasFont) {
			Font f = ((HasFont) leading).getFont();
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

			if (docEditor != null && !stop) {
				// The family is stored as the font name of the plain form, so bold and italic stay
				// in their own keys rather than in the name.
				docEditor.set("fontFamily", f.deriveFont(Font.PLAIN).getFontName());
				docEditor.set("fontSize", new Float(f.getSize2D()));
				docEditor.set("bold", new Boolean(f.isBold()));
				docEditor.set("italic", new Boolean(f.isItalic()));
			}

		} else if (leading == null) {

			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
			if (docEditor != null && !stop) {
				docEditor.set("fontFamily", null);
				docEditor.set("fontSize", null);
				docEditor.set("bold", null);
				docEditor.set("italic", null);
			}
		}
	}

	public boolean shouldShow() {
		Object[] obj = getSelectionModel().getSelection();

		for (int a = 0; a < obj.length; a++) {
			if (!acceptsObject(obj[a])) { return false; }
		}

		return true;
	}

	/**
	 * Filters out an object.
	 * 
	 * @param obj the object that you are checking
	 * @return true if the editor can operate on the object; false otherwise.
	 */
	public boolean acceptsObject(Object obj) {
		if (obj instanceof HasFont) { return true; }
		return false;
	}
}
