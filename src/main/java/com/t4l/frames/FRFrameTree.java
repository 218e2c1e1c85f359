/*
 * Shows the frames document as a tree, with an icon chosen by node type, and keeps two counters of
 * expanded and expandable rows that are recomputed on every expand or collapse event. Cut, copy
 * and paste keystrokes and popup-menu commands are forwarded to the owning window, so the tree and
 * the window menus run the same commands. Drops arrive two ways: decoded transferables are
 * inserted directly, and nodes dragged within the tree are moved through a reorder action run by
 * the editor's action manager. The constructor reads the window's editor, actions and tree model,
 * so these must exist before the tree is built.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.action.LockedException;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.SelectionModel;
import com.t4l.swing.MimicMenuItem;
import com.t4l.tree.SurveyableNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReorderAction;
import com.t4l.visual.swing.VisualTree;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Most behaviour, such as selection, dragging and node insertion, comes from the parent tree; this
 * class supplies the parts specific to frames.
 */
class FRFrameTree extends VisualTree {
    /*******************************************************************/
    /************************* STATIC **********************************/
    /*******************************************************************/

    public static final Icon DEFAULT_TEXT_ICON =
            Tech4Learning.getIcon("frames/resources/fl_textobject.png");
    public static final Icon DEFAULT_SHAPE_ICON =
            Tech4Learning.getIcon("frames/resources/fl_shapeobject.png");
    public static final Icon DEFAULT_IMAGE_ICON =
            Tech4Learning.getIcon("frames/resources/fl_imageobject.png");
    public static final Icon DEFAULT_CANVAS_ICON =
            Tech4Learning.getIcon("frames/resources/fl_frame.png");
    public static final Icon DEFAULT_EMPTY_CANVAS_ICON =
            Tech4Learning.getIcon("frames/resources/fl_blankframe.png");
    public static final Icon DEFAULT_GROUP_ICON =
            Tech4Learning.getIcon("frames/resources/fl_framegroup.png");
    public static final Icon DEFAULT_TRANSITION_GROUP_ICON =
            Tech4Learning.getIcon("frames/resources/fl_transitiongroup.png");

    /*******************************************************************/
    /************************* EXPANSION *******************************/
    /*******************************************************************/
    int collapsable=0, expandable=0;

    /**
     * The value reflects only the last expansion event, so it stays zero until the user first
     * expands or collapses a row, and it is not refreshed when the model itself changes.
     */
    public int getCollapsableNodeCount(){
        return collapsable;
    }

    public int getExpandableNodeCount(){
        return expandable;
    }

    TreeExpansionListener treeExpansionListener=new TreeExpansionListener(){
        public void treeCollapsed(TreeExpansionEvent e) {
            update();
        }

        public void treeExpanded(TreeExpansionEvent e) {
            update();
        }

        // Scans every visible row. Each expanded row counts as collapsable, and each collapsed row
        // with at least one child counts as expandable, so leaves count as neither. For example,
        // an expanded root with one collapsed child holding three nodes and one leaf child gives
        // collapsable=1 and expandable=1.
        private void update(){
            collapsable=0; expandable=0;
            for(int i=0;i<getRowCount();i++){
                if (isExpanded(i)) {
                    collapsable++;
                } else if (isCollapsed(i) && ((TreeNode)getPathForRow(i).getLastPathComponent()).getChildCount()>0){
                    expandable++;
                }
            }
        }
    };

    /*******************************************************************/
    /************************* CONSTRUCTOR *****************************/
    /*******************************************************************/

    FRWindow frWindow;

    public FRFrameTree(FRWindow frWindow){
        // Passing the editor's own selection model means that selecting rows here and selecting in
        // the editor change the same state.
        super(frWindow.docEditor, frWindow.docEditor.getSelectionModel());

        this.frWindow=frWindow;

        //install pasting
        getActionMap().put(TransferHandler.getCutAction().getValue
                (Action.NAME),new ClipboardAction(this, frWindow.actions.cut));
        // Each standard TransferHandler action name is mapped to a wrapper, so the tree's cut,
        // copy and paste keystrokes reach the window's handler instead of the default transfer
        // handling.
        getActionMap().put(TransferHandler.getCopyAction().getValue
                    (Action.NAME),new ClipboardAction(this,frWindow.actions.copy));
        getActionMap().put(TransferHandler.getPasteAction().getValue
                    (Action.NAME),new ClipboardAction(this,frWindow.actions.paste));

        //load the animation
        reloadAnimation();
        // Added after the model is set, so building the tree does not trigger a count update.
        addTreeExpansionListener(treeExpansionListener);
    }

    protected boolean canAcceptChildren(SurveyableNode parent,
                                     MutableTreeNode[] possibleChildren){

        // Visual groups never accept dropped children; every other parent is left to the inherited
        // rule.
        if (parent instanceof VisualGroup) return false;
        return super.canAcceptChildren(parent, possibleChildren);
    }

    /*******************************************************************/
    /************************* CUT/COPY/PASTE **************************/
    /*******************************************************************/

    public void collapseNodes(){
        // getRowCount() is read again on each pass, because collapsing a row removes its visible
        // descendants and shifts the later rows up.
        for(int i=0;i<getRowCount();i++){
            if (isExpanded(i)) collapseRow(i);
        }
    }

    public void expandNodes(){
        // Expanding row i inserts its children as the next rows, and the loop visits them next, so
        // one call opens the whole tree down to the leaves. Calling expandRow on a leaf has no
        // effect.
        for(int i=0;i<getRowCount();i++){
            if (!isExpanded(i)) expandRow(i);
        }
    }

    /**
     * Does not call the wrapped action. Instead it sends the window's listener a new event whose
     * source is the wrapped action and whose command is that action's name, so the window decides
     * what runs.
     */
    static class ClipboardAction extends AbstractAction {
        AbstractAction action;
        final FRFrameTree tree;

        public ClipboardAction(FRFrameTree tree, AbstractAction action){
            this.tree=tree;
            this.action=action;
        }

        public void actionPerformed(ActionEvent e){
            Object name=action.getValue(Action.NAME);
            // The name is turned into a String so that the cast below succeeds; a missing name
            // gives a null command.
            if (name!=null) name=name.toString();
            tree.frWindow.actionListener.
                actionPerformed(new ActionEvent(action, 0, (String)name));
        }
    }

    /**
     * A text box that clears its text when editing begins is shown under a localized placeholder
     * name; null is returned for every other object.
     */
    public String getPreferredRenderedName(Object obj){
        if (obj instanceof VisualTextBox){
            VisualTextBox t=(VisualTextBox)obj;
            if (t.isDeleteTextWhenEditingBegins())
                return FRWindow.strings.getString("FrameListEmptyTextBoxName");
        }
        return null;
    }

    public Object[] getDraggingObjects(){
        // Returns an empty array, never null, when no drag is in progress.
        if (draggedNode==null) return new Object[0];
        return draggedNode;
    }

    public Icon getIcon(TreeNode n){
        // A scroll pane takes the icon of its first child, so it is expected to have at least one.
        if (n instanceof VisualScrollPane){
            n=((VisualScrollPane)n).getChildAt(0);
        }

        if (n instanceof VisualTextBox){
            return DEFAULT_TEXT_ICON;
        } else if (n instanceof VisualShape){
            return DEFAULT_SHAPE_ICON;
        } else if ((n instanceof VisualImage)||(n instanceof VisualGroup)){
            return DEFAULT_IMAGE_ICON;
        } else if (n instanceof VisualCanvas){
            // The icon shows whether a canvas is empty: no children gives the blank-frame icon.
            VisualCanvas vc=(VisualCanvas)n;
            if (vc.getChildCount()>0){
                return DEFAULT_CANVAS_ICON;
            } else {
                return DEFAULT_EMPTY_CANVAS_ICON;
            }
        } else if (n instanceof VisualCanvasGroup){
            VisualCanvasGroup vcg=(VisualCanvasGroup)n;
            Object obj=vcg.getValue("transition");
            // Only a "transition" value whose string form is exactly "true" selects the transition
            // icon.
            if ((obj!=null)&&(obj.toString().equals("true"))){
                return DEFAULT_TRANSITION_GROUP_ICON;
            } else {
                return DEFAULT_GROUP_ICON;
            }
        }

        // Types with no match have no icon here.
        return null;
    }

    public void reloadAnimation(){
        Runnable runnable=new Runnable(){
            public void run(){
                setModel(frWindow.treeModel);
            };
        };

        // Swing models must be set on the event thread. Other threads block until the swap is done
        // there; if the wait fails, the model is set on the calling thread instead.
        if (SwingUtilities.isEventDispatchThread()){
            runnable.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(runnable);
            } catch (Exception e1){
                runnable.run();
            }
        }
    }


    /**
     * Format list passed to ClipboardManager when decoding dropped data.
     */
    private static final String[] types = { "all" };

    /**
     * Created on the first popup and reused afterwards.
     */
    JMenuItem cutItem, copyItem, pasteItem, pasteMultipleItem,
                  deleteItem, duplicateItem, selectAllItem,
                  groupItem, ungroupItem, renameItem,
                  collapseItem, expandItem;

    public void drop(DropTargetDropEvent e, TreePosition droppedPosition){
        Transferable t = e.getTransferable();

        try{
            //get the new object to add
            Object obj=ClipboardManager.decodeTransferable(t, types);

            // A null result also ends up in the catch below, since obj.getClass() throws, and the
            // drop is reported as failed.
            if (!(obj instanceof MutableTreeNode)) {
                throw new RuntimeException(new StringBuffer("Unsupported object type: ").  //NOI18N
                            append(obj.getClass().getName()).toString());
            }

            //add the new file
            MutableTreeNode n=(MutableTreeNode)obj;

            // A parent that rejects the node is logged and turned into an exception, so the drop
            // completes as failed and nothing is inserted.
            if (!TreePosition.canAcceptChild(droppedPosition.parent, n, false)){
                System.err.println(new StringBuffer("The parent node of type ").
                    append(droppedPosition.parent.getClass().getName()).
                    append(" rejected the file of type ").
                    append(n.getClass().getName()).toString());
                throw new RuntimeException(
                            FRWindow.strings.getString("DragNotCompletedError"));
            }

            // Requires the tree's model to be a DefaultTreeModel.
            droppedPosition.insertNode(n, (DefaultTreeModel)getModel(), true);

            e.dropComplete(true);
        } catch (RuntimeException uoe){
            e.dropComplete(false);
        }

        repaint();
    }

    /**
     * Removes from v every descendant of n, at any depth.
     */
    private void collapse(Vector v, TreeNode n){
        for(int i=0;i<n.getChildCount();i++){
            v.remove(n.getChildAt(i));
            collapse(v,n.getChildAt(i));
        }
    }

    public void drop(TreeNode[] draggedNodes, TreePosition droppedPosition){
        try {
            // Pruning descendants stops a node from moving twice. Dragging a canvas group G
            // together with a canvas C inside it leaves just [G], and C moves along with G.
            Vector v=new Vector();
            for(int i=0;i<draggedNodes.length;i++){
                v.add(draggedNodes[i]);
            }
            for(int i=0;i<draggedNodes.length;i++){
                collapse(v, draggedNodes[i]);
            }
            draggedNodes=(TreeNode[])v.toArray
                        (new TreeNode[v.size()]);

            ReorderAction action=new ReorderAction
                              (frWindow.docEditor, draggedNodes, droppedPosition, this);
            // Runs through the action manager instead of changing the model directly. If the
            // document is locked, the trace is printed and nothing moves.
            frWindow.docEditor.getActionManager().perform(action);
            repaint();
        } catch (LockedException e){
            e.printStackTrace();
        }
    }

    public void showPopupMenu(MouseEvent e){
        showPopupMenu(e, true, true);
    }

    /**
     * One menu is shared and refilled on each call, so items added earlier do not pile up.
     */
    JPopupMenu menu=new JPopupMenu();

    public void showPopupMenu(MouseEvent e, boolean changeSelection, boolean showNodeControls){
        // cutItem serves as the "already built" flag for all the items.
        if (cutItem==null){
            //initialize
            cutItem=new MimicMenuItem(frWindow.cutItem, false);
            copyItem=new MimicMenuItem(frWindow.copyItem, false);
            pasteItem=new MimicMenuItem(frWindow.pasteItem, false);
            deleteItem=new MimicMenuItem(frWindow.deleteItem, false);
            duplicateItem=new MimicMenuItem(frWindow.duplicateItem, false);
            selectAllItem=new MimicMenuItem(frWindow.selectAllItem, false);
            groupItem=new MimicMenuItem(frWindow.groupItem, false);
            ungroupItem=new MimicMenuItem(frWindow.ungroupItem, false);
            // Rename is built from the action itself rather than copied from a window item, and
            // its icon is removed.
            renameItem=frWindow.actions.makeMenuItem(frWindow.actions.rename, false);
            renameItem.setIcon(null);
            collapseItem=new MimicMenuItem(frWindow.collapseItem, false);
            expandItem=new MimicMenuItem(frWindow.expandItem, false);
        }

        menu.removeAll();
        menu.add(cutItem);
        menu.add(copyItem);
        menu.add(pasteItem);
        menu.add(deleteItem);
        menu.add(duplicateItem);
        menu.add(selectAllItem);
        menu.addSeparator();
        menu.add(groupItem);
        menu.add(ungroupItem);
        menu.addSeparator();
        menu.add(renameItem);
        if (showNodeControls){
            menu.addSeparator();
            menu.add(collapseItem);
            menu.add(expandItem);
        }

        if (changeSelection){
            TreePath p=getClosestPathForLocation(e.getX(), e.getY());
            // getClosestPathForLocation snaps to the nearest row, so this returns null, and no
            // menu appears, only when the tree has no rows.
            if (p==null) return;

            Object clickedObj = p.getLastPathComponent();
            SelectionModel selectionModel=frWindow.getSelectionModel();
            Object[] array={clickedObj};

            // Right-clicking a node outside the current selection replaces the selection with that
            // node; clicking inside it keeps a multi-selection intact.
            if (!selectionModel.contains(array)){
                selectionModel.setSelection(array);
                frWindow.updateMenus();
            }
        }

        // Runs after any selection change, so the copied items reflect the new selection. Only
        // MimicMenuItem entries are refreshed.
        for (int i=0;i<menu.getComponentCount();i++){
            if (menu.getComponent(i) instanceof MimicMenuItem){
                ((MimicMenuItem)menu.getComponent(i)).update();
            }
        }
        menu.show((JComponent)e.getSource(), e.getX(), e.getY());
    }

}
