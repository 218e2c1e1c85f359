/*
 * Keeps the list's row selection and a shared SelectionModel in step in both directions, and lets
 * users rename elements through a text field laid over a cell. Model changes arrive through
 * changeListener and are turned into rows by syncListToModel. List changes arrive through
 * listSelectionListener and are pushed by syncModelToList. The adjusting counter stops each
 * direction from echoing back into the other. Renaming starts with a double click and ends through
 * FieldKeyHandler or focus loss, which call saveName or abortName.
 */
package com.t4l.visual.swing;

import com.t4l.OSTricks;
import com.t4l.doc.SelectionModel;
import com.t4l.swing.DraggableList;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.util.Nameable;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.ListUI;

/**
 * Represents a list with convenience functionality of knowing how to edit the names
 * of the elements and giving the context of where you clicked on an element.
 *
 */
public abstract class VisualList extends DraggableList {

	/** The model that any changes in the selection will be communicated to and from. */
	SelectionModel selection;
	
	/** True if we wish selection tracts back up the tree recursively until it finds a match. */
	boolean traceBack = true;

	/** Prevent reentrant syncs when we adjust our selection model. */
	private int adjusting = 0;
	
	private boolean editingName = true;

	ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			syncListToModel();
		}
	};

	/**
	 * Syncronize the GUI list to have the same selection as the selection model.
	 *
	 */
	private void syncListToModel() {
		// adjusting is nonzero while syncModelToList or this method writes a selection, so the
		// change event that write echoes back is ignored.
		if (adjusting > 0) return;
		mini.clear();
		Object leadSelection = selection.getLeadingSelection();
		Object[] selected = selection.getSelection();
		int leadingRow = -1;
		for (int j=0; j < selected.length; j++) {
			Object node = selected[j];
			int row = indexOf(node);
			// A selected object that is not in the list is replaced by its nearest listed
			// ancestor. For example, a child absent from the list whose parent sits at row 3
			// selects row 3. Objects that are not found must be VectorSelectableNode instances for
			// this cast.
			while (traceBack && row == -1 && node != null) {
				node = ((VectorSelectableNode) node).getParent();
				row = indexOf(node);
			}
			// Objects with no listed ancestor, or every unlisted object when traceBack is off, are
			// left out of the list selection.
			if (row == -1) continue;
			// The test compares the original selected object, so a lead that was traced back still
			// marks its ancestor's row as the lead.
			if (leadSelection == selected[j]) leadingRow = row;
			Integer rowObj = new Integer(row);
			if (!mini.contains(rowObj)) mini.add(rowObj);
		}
		adjusting++;
		try {
			ListSelectionModel listSelection = getSelectionModel();
			// The clear and the adds are flagged as adjusting, so list listeners can wait for the
			// final state.
			listSelection.setValueIsAdjusting(true);
			listSelection.clearSelection();
			Iterator it = mini.iterator();
			while (it.hasNext()) {
				int index = ((Integer) it.next()).intValue();
				listSelection.addSelectionInterval(index, index);
			}
			if (leadingRow != -1) {
				listSelection.setLeadSelectionIndex(leadingRow);
			}
			listSelection.setValueIsAdjusting(false);
		} finally {
			adjusting--;
		}
	}

	/** When suspendModelChangesUntilReleased is true, we don't sync the model
	 * until the mouse button is released.
	 */
	boolean suspendModelChangesUntilReleased = true;
	
	boolean mouseIsDown = false;
	
	/** Listens for list selection changes and updates the selection model appropriately. */
	ListSelectionListener listSelectionListener = new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
			if (adjusting > 0) return;
			// While the mouse is down, changes made by dragging are not pushed to the model;
			// mouseReleased pushes them once.
			if (suspendModelChangesUntilReleased && mouseIsDown) return;
			syncModelToList();
		}
	};

	/**
	 * Builds the model selection from the selected indices in index order. The model's lead is set
	 * from the list's lead index only when that index is inside the model's size.
	 */
	final void syncModelToList() {
		ListModel listModel = getModel();
		int[] indices = getSelectedIndices();
		Object[] selected = new Object[indices.length];
		for (int j = 0; j < selected.length; j++) {
			selected[j] = listModel.getElementAt(indices[j]);
		}
		ListSelectionModel listSelection = getSelectionModel();
		adjusting++;
		try {
			selection.setSelection(selected);
			int leadIndex = listSelection.getLeadSelectionIndex();
			if (leadIndex != -1 && leadIndex < getModel().getSize())
				selection.setLeadingSelection(listModel.getElementAt(leadIndex));
		} finally {
			adjusting--;
		}
	}

	/**
	 * The text field we use to edit names. We place this on top of the appropriate cell
	 * when it is time to edit names.
	 */
	protected JTextField field = new JTextField();
	
	MouseListener mouseListener;

	private static final String EDITING_INDEX = "EDITING_INDEX";
	
	FocusListener fieldFocusListener = new FocusListener() {
		public void focusGained(FocusEvent e) {
		}
		public void focusLost(FocusEvent e) {
			saveName();
		}
	};
	
	KeyListener fieldKeyListener = new FieldKeyHandler(this);
	
	/**
	 * Hides the field without calling setName; the focus loss that may follow then finds the field
	 * hidden and saves nothing.
	 */
	final void abortName() {
		field.setVisible(false);
	}
	
	final void saveName() {
		// Because saveName returns once the field is hidden, only the first of Enter and the focus
		// loss that follows reaches setName.
		if (!field.isVisible()) return;
		if (field.getClientProperty(EDITING_INDEX)==null) {
			field.setVisible(false);
			return;
		}
		int row = ((Integer) field.getClientProperty(EDITING_INDEX)).intValue();
		
		try {
			setName(field.getText(), row);
		} finally {
			field.setVisible(false);
		}
	}
	
	public abstract void setName(String s, int index);
	
	public VisualList(ListModel dataModel, SelectionModel selection, boolean inverted) {
		super(dataModel, inverted);
		this.selection = selection;
		initializeVisualList(selection);
	}
	
	public VisualList(ListModel dataModel, SelectionModel selection) {
		super(dataModel);
		this.selection = selection;
		initializeVisualList(selection);
	}

	private boolean addedOurMouseListenerYet = false;
	
	/**
	 * The internal adapter is built on first use and registered once, ahead of the listener passed
	 * on that call. Each call also registers ml itself.
	 */
	public void addMouseListener(MouseListener ml) {
		if (mouseListener==null) {
			mouseListener = new MouseAdapter() {
				boolean showedContextualMenu = false;
				public void mousePressed(MouseEvent e) {
					mouseIsDown = true;
					// The flag is reset on each press, so a popup from an earlier press doesn't
					// block this click's renaming or lead change.
					showedContextualMenu = false;
					// on Mac the popup trigger is checked on mouse pressed
					if (OSTricks.usingMac && VisualCanvasPanel.isPopupTrigger(e)) {
						int row = locationToIndex(e.getPoint());
						if (showPopup(e, row)) {
							e.consume();
							showedContextualMenu = true;
						}
					}
				}
				public void mouseReleased(MouseEvent e) {
					mouseIsDown = false;
					if (suspendModelChangesUntilReleased) syncModelToList();
				}
				public void mouseClicked(MouseEvent e) {
					if (!OSTricks.usingMac && VisualCanvasPanel.isPopupTrigger(e)) {
						int row = locationToIndex(e.getPoint());
						if (showPopup(e, row)) {
							e.consume();
						}
					} else if (!showedContextualMenu && e.getClickCount() >= 2 && isEditingNameSupported()) {
						// A double click with renaming supported edits the row under the pointer,
						// unless there is no row there.
						int row = locationToIndex(e.getPoint());
						if (row<0) return;
						if (editCellName(row)) e.consume();
					} else {
						// make the clicked element the leading selection
						if (showedContextualMenu) return;
						int row = locationToIndex(e.getPoint());
						if (row==-1) return;
						Object clicked = getModel().getElementAt(row);
						if (clicked!=selection.getLeadingSelection()) {
							selection.setLeadingSelection(clicked);
						}
					}
				}
			};
		}
		if (!addedOurMouseListenerYet) {
			addedOurMouseListenerYet = true;
			super.addMouseListener(mouseListener);
		}
		super.addMouseListener(ml);
	}
	
	/**
	 * Places the field over the row's name strip, fills it with the element's name fully selected
	 * so typing replaces it, and records the row for saveName. The element must implement
	 * Nameable.
	 */
	public boolean editCellName(int row) {
		Rectangle r = getNameFieldBounds(row);
		if (r!=null) {
			field.setBounds(r);
			field.setVisible(true);
	
			String name = ((Nameable) getModel().getElementAt(row)).getName();
			field.setText(name);
			field.setSelectionStart(0);
			field.setSelectionEnd(name.length());
			field.setFont(getNameFieldFont(row));
			field.requestFocus();
			field.grabFocus();
			field.putClientProperty(EDITING_INDEX, new Integer(row));
			return true;
		}
		return false;
	}
	
	/**
	 * Adds the field as a child so it can sit over cells, then copies the model's current
	 * selection into the list.
	 */
	private void initializeVisualList(SelectionModel selectionModel) {
		addListSelectionListener ( listSelectionListener);
		selectionModel.addChangeListener(changeListener);
		field.addFocusListener(fieldFocusListener);
		field.setHorizontalAlignment(JTextField.CENTER);
		field.addKeyListener(fieldKeyListener);
		add(field);
		syncListToModel();
	}

	public boolean isEditingNameSupported() {
		return editingName;
	}
	
	public void setEditingNameSupported(boolean on) {
		editingName = on;
	}
	
	/**
	 * Scratch set for syncListToModel; a TreeSet keeps the rows unique and hands them out in
	 * ascending order.
	 */
	private TreeSet mini = new TreeSet();

	public void setTraceBackSelection(boolean on) {
		traceBack = on;
	}

	public boolean isTraceBackSelection() { 
		return traceBack; 
	}
	
	public Font getNameFieldFont(int index)
	{
		return new Font("Default", Font.PLAIN, 12);
	}
	
	public int getIndicatedPosition() {
		return indicatedPosition;
	}
	
	public abstract boolean showPopup(MouseEvent e, int index);

	public void setSuspendingModelChangesUntilMouseReleased(boolean suspendModelChangesUntilReleased) {
		this.suspendModelChangesUntilReleased = suspendModelChangesUntilReleased;
	}

	public boolean isSuspendingModelChangesUntilMouseReleased() {
		return suspendModelChangesUntilReleased;
	}

	public Rectangle getNameFieldBounds(int index)
	{
		ListUI ui = getUI();
		Rectangle r = ui.getCellBounds(this, index, index);
		int fontHeight = getNameFieldFont(index).getSize();
		// Gives the bottom strip of the cell, six pixels taller than the font size. A cell at y=40
		// with height 100 and a 12-point font gives y=122 and height 18, ending at 140, the cell's
		// bottom edge.
		r.y = r.y+r.height-fontHeight-6;
		r.height = fontHeight+6;
		return r;
	}
}
