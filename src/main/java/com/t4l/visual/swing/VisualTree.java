/*
 * Keeps a Swing tree's selection in two-way sync with a document-level SelectionModel and sends
 * deletes and renames to the document editor's action manager. Document selection changes run
 * updateSelectionModelRunnable on the event thread, which turns each node into a TreePath under
 * the root. Tree selection changes reach treeSelectionListener, which writes the last path
 * components back. Both directions share the adjustingSelection counter, so each side ignores the
 * events its own writes cause. Every constructor ends in initializeVisualTree, which registers all
 * listeners.
 */
package com.t4l.visual.swing;

import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.TreePosition;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.tree.swing.BasicTree;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.SetNameAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class VisualTree extends BasicTree {
	SelectionModel selectionModel;
	VisualCanvasGroup root;
	DocumentEditor docEditor;
	/**
	 * Nonzero while one sync direction is writing. It is a counter rather than a flag, so nested
	 * raises unwind correctly.
	 */
	private int adjustingSelection = 0;

	// copies the document's selection model into the tree's selection
	private Runnable updateSelectionModelRunnable = new Runnable() {

		// Reusable scratch list of paths for one run. It is emptied at the end of each run.
		Vector v = new Vector();

		public void run() {
			if (adjustingSelection > 0) {
				return;
			}
			// An empty or null document selection clears the tree selection and leaves no lead.
			Object[] obj = selectionModel.getSelection();
			if (obj == null || obj.length == 0) {
				setSelectionPath(null);
				return;
			}
			TreePath leadPath = null;
			Object lead = selectionModel.getLeadingSelection();
			for (int i = 0; i < obj.length; i++) {
				Object item = obj[i];
				if (item instanceof TreeNode) {
					TreeNode node = (TreeNode) item;
					// Items that are not TreeNodes, or cannot be located under the root, are
					// skipped, so the tree may show only part of the document selection.
					TreePath path = TreePosition.getPath(node, getRoot());
					if (path != null) {
						// An equal but distinct object is never taken as the lead.
						if (item == lead) { //identity comparison
							leadPath = path;
						}
						v.add(path);
					}
				}
			}
			// Raised so the tree selection events fired by setSelectionPaths are not copied back
			// into the document model.
			adjustingSelection++;
			try {
				setSelectionPaths((TreePath[]) v.toArray(new TreePath[v.size()]));
				if (leadPath != null) {
					setLeadSelectionPath(leadPath);
				}
			}
			finally {
				adjustingSelection--;
			}
			v.clear();
			if (leadPath != null) {
				scrollPathToVisible(leadPath);
			}
		}
	};


	public VisualTree(Hashtable h, DocumentEditor docEditor,
			SelectionModel selectionModel) {
		super(h);
		initializeVisualTree(docEditor, selectionModel);
	}

	public VisualTree(Object[] obj, DocumentEditor docEditor,
			SelectionModel selectionModel) {
		super(obj);
		initializeVisualTree(docEditor, selectionModel);
	}

	public VisualTree(TreeModel model, DocumentEditor docEditor,
			SelectionModel selectionModel) {
		super(model);
		initializeVisualTree(docEditor, selectionModel);
	}

	public VisualTree(TreeNode root, boolean askAllowsChildren,
			DocumentEditor docEditor, SelectionModel selectionModel) {
		super(root, askAllowsChildren);
		initializeVisualTree(docEditor, selectionModel);
	}

	public VisualTree(TreeNode root, DocumentEditor docEditor,
			SelectionModel selectionModel) {
		super(root);
		initializeVisualTree(docEditor, selectionModel);
	}

	public VisualTree(Vector v, DocumentEditor docEditor,
			SelectionModel selectionModel) {


		super(v);
		initializeVisualTree(docEditor, selectionModel);

	}

	public VisualTree(DocumentEditor docEditor, SelectionModel selectionModel) {
		initializeVisualTree(docEditor, selectionModel);
	}

	private void initializeVisualTree(DocumentEditor docEditor,
			SelectionModel selectionModel) {
		this.docEditor = docEditor;
		this.selectionModel = selectionModel;
		ChangeListener selectionModelListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Swing components must be touched on the event thread. The direct call makes the
				// tree update before stateChanged returns, and the shared runnable and its list
				// are only used on that thread.
				if(SwingUtilities.isEventDispatchThread()) {
					updateSelectionModelRunnable.run();
				} else {
					SwingUtilities.invokeLater(updateSelectionModelRunnable);
				}
			}
		};
		selectionModel.addChangeListener(selectionModelListener);
		
		// add ActionListener for certain actions
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				// Only renames force a repaint, limited to the renamed objects.
				if(src instanceof SetNameAction) {
					repaint(((SetNameAction)src).getChangedObjects());
				}
			}
		};
		docEditor.getActionManager().addActionListener(actionListener);
		
		// getSelectionModel() returns JTree's own TreeSelectionModel, not the document
		// SelectionModel held in the field of the same name.
		getSelectionModel().addTreeSelectionListener(treeSelectionListener);
		addKeyListener(keyListener);
	}
	/**
	 * Field initializers run right after super(), before initializeVisualTree, so this listener
	 * and treeSelectionListener already exist when they are registered.
	 */
	KeyListener keyListener = new VisualTreeKeyAdapter(this);

	// copies the tree's selection into the document's selection model
	private TreeSelectionListener treeSelectionListener = new TreeSelectionListener() {
		public void valueChanged(TreeSelectionEvent e) {
			if (adjustingSelection > 0) {
				return;
			}
			// The counter is reset in a finally block, so an exception below does not leave it
			// raised and block all further syncing.
			adjustingSelection++;
			try {
			TreePath[] paths = getSelectionPaths();
			if (paths == null) {
				paths = new TreePath[0];
			}
			Object[] obj = new Object[paths.length];
			TreePath leadingPath = getLeadSelectionPath();
			boolean leadCorrect = false;
			for (int i = 0; i < paths.length; i++) {
				// The lead is kept only when it is one of the selected paths.
				if (paths[i].equals(leadingPath)) {
					leadCorrect = true;
				}
				obj[i] = paths[i].getLastPathComponent();
			}
			selectionModel.setSelection(obj);
			if (leadCorrect) {
				selectionModel.setLeadingSelection(
						leadingPath.getLastPathComponent());
			}
			else {
				// Otherwise the tree's lead is reset from the document's leading selection. This
				// assumes that object and the model root are VectorSelectableNodes.
				setLeadSelectionPath(TreePosition.getPath((VectorSelectableNode)
						selectionModel.getLeadingSelection(),
						(VectorSelectableNode) getModel().getRoot()));
			}

			} finally {
				adjustingSelection--;
			}
		}

	};

	/**
	 * Builds a RemoveAction over the whole document selection, picks what to select once it is
	 * gone, and performs it. Returns false only when the document is locked. Example: lead at row
	 * 3, row 2 selected, row 1 not, so row 1's node becomes the selection afterwards. With the
	 * lead at row 0 or no lead (r = -2), no after-selection is set.
	 */
	public boolean deleteSelection() {

		try {
			RemoveAction removeAction = new RemoveAction( docEditor, selectionModel.getSelection() );

			// select the nearest unselected row above the lead once the removal is done
			int r = getLeadSelectionRow() - 1;
			TreePath p = null;
			while( r >= 0 ){
				p = getPathForRow( r );
				if( p == null ){
					r--;
					continue;
				}
				Object obj = p.getLastPathComponent();
				Object array[] = { obj };
				if( !docEditor.getSelectionModel().contains( array ) ){
					removeAction.setSelectionAfterAction( array );
					break;
				}
				r--;
			}
			docEditor.getActionManager().perform( removeAction );
			return (true);
		} catch (LockedException e){
			e.printStackTrace();
		}
		return (false);
	}

	/**
	 * Always true, so name edits are routed to setName.
	 */
	public boolean isEditingNameSupported() {
		return (true);
	}

	/**
	 * Renames a single object through an action, so the change goes through the action manager and
	 * triggers the repaint listener above.
	 */
	public void setName( Object obj, String s) {
		try {
			SetNameAction action = new SetNameAction(docEditor, new Object[]{obj}, s, null);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e){
			e.printStackTrace();
		}
	}

}
