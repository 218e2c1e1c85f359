package com.t4l.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.TransferHandler;

/**
 * A list whose items the user reorders by dragging them (once
 * <code>setDragEnabled(true)</code> is called). While items are dragged the list marks
 * the place they would go; when they are dropped it calls <code>drop()</code>, which
 * makes the change in the model.
 * <P>An inverted list shows its model from last to first, so the insertion index
 * given to <code>drop()</code> is counted from the end of the list.
 */
public abstract class DraggableList extends JList {
	private static final long serialVersionUID = 1L;

	/**
	 * canImport() also requires draggingNow, so only a drag that started in this same list can
	 * drop items here.
	 */
	static final DataFlavor LIST_ITEMS_FLAVOR = new DataFlavor(Object[].class, "list items");

	boolean inverted;
	/** The row where the dragged items would be inserted, or -1. */
	protected int indicatedPosition = -1;
	/**
	 * Empty, never null, when no drag is under way; exportDone() restores this.
	 */
	Object[] draggingObjects = new Object[0];
	boolean draggingNow = false;

	public DraggableList(ListModel model) {
		this(model, false);
	}

	public DraggableList(ListModel model, boolean inverted) {
		super(model);
		this.inverted = inverted;
		setDropMode(DropMode.INSERT);
		setTransferHandler(new ReorderHandler());
	}

	/**
	 * Moves the dragged items to the insertion index (in the model's order).
	 */
	public abstract void drop(Object[] draggedObjects, int insertionIndex);

	public boolean isInverted() {
		return inverted;
	}

	/** Whether the user is dragging items of this list. */
	public boolean isDraggingNow() {
		return draggingNow;
	}

	/** The items being dragged. */
	public Object[] getDraggingObjects() {
		return draggingObjects;
	}

	/** Repaints one row. */
	public void repaintCell(int index) {
		// Indices outside the model are ignored, and a row without bounds is not repainted.
		if (index < 0 || index >= getModel().getSize()) return;
		java.awt.Rectangle r = getCellBounds(index, index);
		if (r != null) repaint(r);
	}

	/** The row of an element of the model, or -1. */
	public int indexOf(Object obj) {
		ListModel m = getModel();
		for (int a = 0; a < m.getSize(); a++) {
			// Elements are matched by identity, not equals(), so equal but distinct items keep
			// their own rows.
			if (m.getElementAt(a) == obj)
				return a;
		}
		return -1;
	}

	class ReorderHandler extends TransferHandler {
		private static final long serialVersionUID = 1L;

		public int getSourceActions(JComponent c) {
			return MOVE;
		}

		protected Transferable createTransferable(JComponent c) {
			final Object[] items = getSelectedValues();
			// With nothing selected no drag starts, and draggingNow stays false.
			if (items.length == 0)
				return null;
			draggingObjects = items;
			draggingNow = true;
			return new Transferable() {
				public DataFlavor[] getTransferDataFlavors() {
					return new DataFlavor[] { LIST_ITEMS_FLAVOR };
				}

				public boolean isDataFlavorSupported(DataFlavor flavor) {
					return LIST_ITEMS_FLAVOR.equals(flavor);
				}

				public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
					if (!isDataFlavorSupported(flavor))
						throw new UnsupportedFlavorException(flavor);
					return items;
				}
			};
		}

		public boolean canImport(TransferSupport support) {
			// only items of this same list can be dropped here
			if (!draggingNow || !support.isDrop() || !support.isDataFlavorSupported(LIST_ITEMS_FLAVOR))
				return false;
			// canImport() is called again and again as the pointer moves, so the list repaints
			// only when the marked row changes.
			int i = ((JList.DropLocation) support.getDropLocation()).getIndex();
			if (i != indicatedPosition) {
				indicatedPosition = i;
				repaint();
			}
			return true;
		}

		public boolean importData(TransferSupport support) {
			if (!canImport(support))
				return false;
			int i = ((JList.DropLocation) support.getDropLocation()).getIndex();
			// The drop row counts from the top of the list as shown, and the inverted list shows
			// the model reversed. With 5 items, a drop above the second shown row (row 1) becomes
			// model index 5 - 1 = 4.
			if (inverted)
				i = getModel().getSize() - i;
			// The items are taken from draggingObjects, not read back from the transfer data.
			drop(draggingObjects, i);
			return true;
		}

		/**
		 * This runs when the drag ends, whether or not the items were dropped, so the drag state
		 * is reset here and the marker is cleared.
		 */
		protected void exportDone(JComponent source, Transferable data, int action) {
			draggingNow = false;
			draggingObjects = new Object[0];
			indicatedPosition = -1;
			repaint();
		}
	}
}
