package com.t4l.tree.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import com.t4l.tree.SelectableObject;
import com.t4l.tree.SurveyableNode;
import com.t4l.tree.TreePosition;

/**
 * A tree whose nodes the user moves by dragging them, and onto which other
 * things can be dropped.
 * <P>While something is dragged over the tree, a line (or a box around a node)
 * marks where it would go: before a node, after it, or inside it. Nodes dragged within the
 * tree are handed to <code>drop(TreeNode[], TreePosition)</code>; other drops to
 * <code>drop(DropTargetDropEvent, TreePosition)</code>. A parent that is a
 * <code>SurveyableNode</code> is asked whether it takes the nodes.
 * <P>Subclasses may name and give icons to nodes, and show a contextual menu.
 */
public class BasicTree extends JTree {
	private static final long serialVersionUID = 1L;

	/**
	 * Drops within this tree read draggedNode rather than the transferred data; this flavor only
	 * names what the drag offers.
	 */
	static final DataFlavor TREE_NODES_FLAVOR = new DataFlavor(TreeNode[].class, "tree nodes");

	/** The nodes being dragged within this tree, or null. */
	protected TreeNode[] draggedNode;
	/** Where the dragged thing would be dropped, or null. */
	protected TreePosition dropPosition;

	public BasicTree() {
		super();
		initialize();
	}

	public BasicTree(Hashtable h) {
		super(h);
		initialize();
	}

	public BasicTree(Object[] obj) {
		super(obj);
		initialize();
	}

	public BasicTree(TreeModel model) {
		super(model);
		initialize();
	}

	public BasicTree(TreeNode root, boolean askAllowsChildren) {
		super(root, askAllowsChildren);
		initialize();
	}

	public BasicTree(TreeNode root) {
		super(root);
		initialize();
	}

	public BasicTree(Vector v) {
		super(v);
		initialize();
	}

	/**
	 * Every constructor calls this, so all trees get the renderer, the popup handling and drag and
	 * drop.
	 */
	private void initialize() {
		setCellRenderer(new DefaultTreeCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
					boolean expanded, boolean leaf, int row, boolean hasFocus) {
				// A node's label is its preferred name, else a SelectableObject's own name, else
				// the node itself.
				String name = getPreferredRenderedName(value);
				// an object's default name is its own name (a text box's text), not its id
				if (name == null && value instanceof SelectableObject)
					name = ((SelectableObject) value).getName();
				super.getTreeCellRendererComponent(tree, name == null ? value : name, selected, expanded, leaf,
						row, hasFocus);
				// A node with no icon of its own keeps the renderer's usual one.
				Icon icon = (value instanceof TreeNode) ? BasicTree.this.getIcon((TreeNode) value) : null;
				if (icon != null)
					setIcon(icon);
				return this;
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Swing platforms differ on whether press or release is the popup trigger, so both
				// are checked.
				if (e.isPopupTrigger()) showPopupMenu(e);
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) showPopupMenu(e);
			}
		});
		final DragSource dragSource = DragSource.getDefaultDragSource();
		final DragSourceAdapter dragSourceListener = new DragSourceAdapter() {
			public void dragDropEnd(DragSourceDropEvent e) {
				// This runs however the drag ended, so a cancelled drag also clears the drag state
				// and the marker.
				draggedNode = null;
				setDropPosition(null);
			}
		};
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, new DragGestureListener() {
			public void dragGestureRecognized(DragGestureEvent e) {
				TreePath[] paths = getSelectionPaths();
				// With nothing selected, no drag starts.
				if (paths == null || paths.length == 0)
					return;
				final TreeNode[] nodes = new TreeNode[paths.length];
				for (int a = 0; a < paths.length; a++) {
					// If any selected path does not end in a TreeNode, nothing is dragged.
					if (!(paths[a].getLastPathComponent() instanceof TreeNode))
						return;
					nodes[a] = (TreeNode) paths[a].getLastPathComponent();
				}
				// draggedNode is set before the drag starts, because dragOver and drop use it to
				// tell a move within this tree from a drop from outside.
				draggedNode = nodes;
				try {
					dragSource.startDrag(e, DragSource.DefaultMoveDrop, new Transferable() {
						public DataFlavor[] getTransferDataFlavors() {
							return new DataFlavor[] { TREE_NODES_FLAVOR };
						}

						public boolean isDataFlavorSupported(DataFlavor flavor) {
							return TREE_NODES_FLAVOR.equals(flavor);
						}

						public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
							if (!isDataFlavorSupported(flavor))
								throw new UnsupportedFlavorException(flavor);
							return nodes;
						}
					}, dragSourceListener);
				} catch (InvalidDnDOperationException ex) {
					// If the drag cannot start, draggedNode is cleared so that later drops from
					// outside are not taken for moves.
					draggedNode = null;
				}
			}
		});
		new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, new DropTargetAdapter() {
			public void dragEnter(DropTargetDragEvent e) {
				dragOver(e);
			}

			public void dragOver(DropTargetDragEvent e) {
				TreePosition p = getPositionForLocation(e.getLocation());
				// Anything from outside is accepted wherever there is a position; only moves
				// within this tree are checked with canDrop.
				if (p == null || (draggedNode != null && !canDrop(draggedNode, p))) {
					setDropPosition(null);
					e.rejectDrag();
					return;
				}
				setDropPosition(p);
				// Moves within this tree are moves; anything else is offered as a copy.
				e.acceptDrag(draggedNode != null ? DnDConstants.ACTION_MOVE : DnDConstants.ACTION_COPY);
			}

			public void dragExit(DropTargetEvent e) {
				setDropPosition(null);
			}

			public void drop(DropTargetDropEvent e) {
				TreePosition p = getPositionForLocation(e.getLocation());
				// The marker is cleared before the drop is handled, whatever happens next.
				setDropPosition(null);
				if (p == null) {
					e.rejectDrop();
					return;
				}
				if (draggedNode != null) {
					if (!canDrop(draggedNode, p)) {
						e.rejectDrop();
						return;
					}
					e.acceptDrop(DnDConstants.ACTION_MOVE);
					BasicTree.this.drop(draggedNode, p);
					e.dropComplete(true);
				} else {
					e.acceptDrop(DnDConstants.ACTION_COPY);
					// A drop from outside must call dropComplete itself in
					// drop(DropTargetDropEvent, TreePosition).
					BasicTree.this.drop(e, p);
				}
			}
		});
	}

	void setDropPosition(TreePosition p) {
		dropPosition = p;
		repaint();
	}

	boolean canDrop(TreeNode[] nodes, TreePosition p) {
		// When the parent is not a SurveyableNode, only a cycle is refused: a node may not go into
		// itself or below itself. A null parent is always refused.
		if (!(p.parent instanceof SurveyableNode)) {
			if (p.parent == null)
				return false;
			for (int a = 0; a < nodes.length; a++) {
				for (TreeNode n = p.parent; n != null; n = n.getParent()) {
					if (n == nodes[a])
						return false;
				}
			}
			return true;
		}
		// A SurveyableNode parent takes only MutableTreeNodes, and then canAcceptChildren decides.
		MutableTreeNode[] children = new MutableTreeNode[nodes.length];
		for (int a = 0; a < nodes.length; a++) {
			if (!(nodes[a] instanceof MutableTreeNode))
				return false;
			children[a] = (MutableTreeNode) nodes[a];
		}
		return canAcceptChildren((SurveyableNode) p.parent, children);
	}

	/**
	 * Whether all the nodes may become children of the parent: none of them may be
	 * the parent or hold it, and the parent must accept each.
	 */
	protected boolean canAcceptChildren(SurveyableNode parent, MutableTreeNode[] possibleChildren) {
		for (int a = 0; a < possibleChildren.length; a++) {
			// This walks from the parent up to the root.
			for (TreeNode n = parent; n != null; n = n.getParent()) {
				if (n == possibleChildren[a])
					return false;
			}
			if (!parent.canAcceptChild(possibleChildren[a]))
				return false;
		}
		return true;
	}

	/**
	 * The position a drop at this point would take: before the node under the point
	 * (top quarter of its row), after it (bottom quarter), or as its last child.
	 */
	public TreePosition getPositionForLocation(Point p) {
		// getClosestPathForLocation gives the nearest row, so a point below the last row still
		// maps to that row. It gives null only when the tree shows no rows.
		TreePath path = getClosestPathForLocation(p.x, p.y);
		if (path == null || !(path.getLastPathComponent() instanceof MutableTreeNode))
			return null;
		MutableTreeNode node = (MutableTreeNode) path.getLastPathComponent();
		Rectangle r = getPathBounds(path);
		TreeNode parent = node.getParent();
		TreePosition pos = new TreePosition();
		// intoNode is false only for a SurveyableNode that allows no children; a drop on such a
		// node goes before it.
		boolean intoNode = !(node instanceof SurveyableNode) || node.getAllowsChildren();
		// For a row at y = 100 that is 20 high: y < 105 goes before the node, y > 115 after it,
		// and anything between goes inside. A node whose parent is not a MutableTreeNode, such as
		// the root, can only take the drop inside.
		if (parent instanceof MutableTreeNode && r != null && (p.y < r.y + r.height / 4 || !intoNode)) {
			pos.setPosition(node, (MutableTreeNode) parent);
		} else if (parent instanceof MutableTreeNode && r != null && p.y > r.y + r.height * 3 / 4) {
			int i = parent.getIndex(node);
			// After the last child the sibling is null, which means the end of the parent.
			MutableTreeNode next = i + 1 < parent.getChildCount() ? (MutableTreeNode) parent.getChildAt(i + 1) : null;
			pos.setPosition(next, (MutableTreeNode) parent);
		} else {
			// A null sibling means the drop becomes the last child of node.
			pos.setPosition(null, node);
		}
		return pos;
	}

	/** Moves nodes dragged within this tree to the position. */
	public void drop(TreeNode[] draggedNodes, TreePosition droppedPosition) {
		if (!(getModel() instanceof DefaultTreeModel))
			return;
		DefaultTreeModel model = (DefaultTreeModel) getModel();
		for (int a = 0; a < draggedNodes.length; a++) {
			// A node dropped just before itself stays where it is.
			if (draggedNodes[a] == droppedPosition.sibling)
				continue;
			MutableTreeNode n = (MutableTreeNode) draggedNodes[a];
			// A node is taken out of its old parent before it is inserted, so that it never has
			// two parents.
			if (n.getParent() != null)
				model.removeNodeFromParent(n);
			droppedPosition.insertNode(n, model, true);
		}
	}

	/** Takes something dropped from outside this tree; this tree takes nothing. */
	public void drop(DropTargetDropEvent e, TreePosition droppedPosition) {
		// Reporting a failed transfer tells the source that nothing was taken. Subclasses that
		// take drops must call dropComplete themselves.
		e.dropComplete(false);
	}

	/** The nodes being dragged within this tree. */
	public Object[] getDraggingObjects() {
		// This is an empty array rather than null when nothing is dragged; otherwise it is the
		// dragged array itself.
		if (draggedNode == null) return new Object[0];
		return draggedNode;
	}

	/** The name shown for a node, or null for its <code>toString()</code>. */
	public String getPreferredRenderedName(Object obj) {
		return null;
	}

	/** The icon shown for a node, or null for the usual one. */
	public Icon getIcon(TreeNode n) {
		return null;
	}

	/** Shows a contextual menu for a popup trigger; this tree has none. */
	public void showPopupMenu(MouseEvent e) {
	}

	/** The root node of the model, or null if the root is not a TreeNode. */
	public TreeNode getRoot() {
		Object root = getModel() == null ? null : getModel().getRoot();
		return root instanceof TreeNode ? (TreeNode) root : null;
	}

	/** Repaints the rows of the given nodes. */
	public void repaint(Object[] nodes) {
		// The whole tree is repainted, whichever nodes are given.
		repaint();
	}

	public boolean isEditingNameSupported() {
		return false;
	}

	/** Renames a node, when names may be edited. */
	public void setName(Object obj, String s) {
	}

	public void paint(Graphics g) {
		// The marker is painted after the rows, so it shows on top of them.
		super.paint(g);
		TreePosition p = dropPosition;
		// A position without a parent draws nothing.
		if (p == null || p.parent == null)
			return;
		g.setColor(Color.black);
		if (p.sibling != null) {
			Rectangle r = getPathBounds(pathOf(p.sibling));
			// A 2-pixel line across the top of the sibling's row, at least 40 pixels wide so that
			// it shows on narrow rows.
			if (r != null) g.fillRect(r.x, r.y - 1, Math.max(r.width, 40), 2);
		} else {
			TreePath parentPath = pathOf(p.parent);
			Rectangle r = getPathBounds(parentPath);
			// With no sibling, the parent's row is boxed to show a drop inside it.
			if (r != null) g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
		}
	}

	/**
	 * This builds the path from the topmost ancestor down to node. getPathBounds gives null when
	 * that path is not shown, and paint checks for it.
	 */
	TreePath pathOf(TreeNode node) {
		Vector v = new Vector();
		for (TreeNode n = node; n != null; n = n.getParent())
			v.add(0, n);
		return new TreePath(v.toArray());
	}
}
