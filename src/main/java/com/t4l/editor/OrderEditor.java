package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

/**
 * The OrderEditor allows users to rearrange VisualComponents in a 1-dimensional
 * order.  Because in Toys4Learn non-Visual objects are represented in the same
 * tree, this editor can effect the order of those, as well.
 */
public class OrderEditor extends Editor {
	JMenuItem moveUp;
	JMenuItem moveDown;
	JMenuItem toFront;
	JMenuItem toBack;
	
	DocumentManager docManager;
	SelectionModel selectionModel;
	
	/*
	 * Makes it so that the order goes up
	 */
	public void moveUp(){
		
		// The integer passed to ChangeOrderAction selects the kind of move: 0 here, 1 down, 2 to
		// front, 3 to back. A LockedException means nothing moves.
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		
		try{
			ChangeOrderAction action = new ChangeOrderAction((ApplicationFrame) docManager.getRootFrame(), ChangeOrderAction.TYPE_MOVE_UP);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e){
		}
	}
	
	/*
	 * Makes it so that the order goes down
	 */
	public void moveDown(){
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		try{
			ChangeOrderAction action = new ChangeOrderAction((ApplicationFrame) docManager.getRootFrame(), ChangeOrderAction.TYPE_MOVE_DOWN);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e){
		}
	}
	
	/*
	 * Sets the order so that the selected object(s) become the beginning (top)
	 * of the ordering
	 */
	public void moveToFront(){
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		try{
			ChangeOrderAction action = new ChangeOrderAction((ApplicationFrame) docManager.getRootFrame(), ChangeOrderAction.TYPE_TO_FRONT);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e){
		}
	}
	
	/*
	 * Sets the order so that the selected object(s) become the end (bottom)
	 * of the ordering
	 */
	public void moveToBack(){
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		try{
			ChangeOrderAction action = new ChangeOrderAction((ApplicationFrame) docManager.getRootFrame(), ChangeOrderAction.TYPE_TO_BACK);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e){
		}
	}
	
	ActionListener actionListener = new ActionListener(){
		public void actionPerformed(ActionEvent e){
			Object src = e.getSource();
			
			if (src == moveUp){
				OrderEditor.this.moveUp();
			} else if (src == moveDown){
				OrderEditor.this.moveDown();
			} else if (src == toFront){
				OrderEditor.this.moveToFront();
			} else if (src == toBack){
				OrderEditor.this.moveToBack();
			}
		}
	};
	

	ApplicationFrame frame;
	/**
	 * The OrderEditor uses both the DocumentManager and
	 * the SelectionModel, so they must not be null.
	 * @throws NullPointerException if either component is null
	 */
	public OrderEditor(ApplicationFrame frame) {
			
		// The frame must be non-null because it is dereferenced before the private constructor's
		// null checks run; frame is needed later by updateContextualMenu.
		this(frame.getSelectionModel(), frame.getDocumentManager());
		this.frame = frame;
	}
	
	private OrderEditor(SelectionModel selectionModel, DocumentManager docManager){
		super(selectionModel);
		
		// super(selectionModel) has already run, so the null check happens after the base class
		// has received the selection model.
		if (selectionModel == null || docManager == null){
			throw new NullPointerException();
		}
		
		this.docManager = docManager;
		this.selectionModel = selectionModel;
		
		// Each makeMenuItem call gets a label and a shortcut string taken from the resource
		// bundle.
		moveUp = makeMenuItem(strings.getString("OrderEditor.BringForwardMenu"), strings.getString("OrderEditor.BringForwardShortcut")); 
		moveDown = makeMenuItem(strings.getString("OrderEditor.SendBackwardMenu"), strings.getString("OrderEditor.SendBackwardShortcut")); 
		toFront = makeMenuItem(strings.getString("OrderEditor.BringToFrontMenu"), strings.getString("OrderEditor.BringToFrontShortcut")); 
		toBack = makeMenuItem(strings.getString("OrderEditor.SendToBackMenu"), strings.getString("OrderEditor.SendToBackShortcut")); 
		
		moveUp.addActionListener(actionListener);
		moveDown.addActionListener(actionListener);
		toFront.addActionListener(actionListener);
		toBack.addActionListener(actionListener);
		
		// Refreshes enablement after every reorder, because the selection's position among its
		// siblings has changed.
		docManager.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				if (e.getSource() instanceof ChangeOrderAction){
					OrderEditor.this.updatePanel();
				}
				
			}
		});
	}

	/**
	 * This editor is appropriate when the currently-selected
	 * Objects have a common parent and none of them is the canvas.
	 * In an essence, it answers the question: is it appropriate
	 * to move the selected objects around relative to each other?
	 */
	public boolean shouldShow() {
		
		//special case: in marquee mode this editor is not shown
		if (docManager.getRootFrame() instanceof ApplicationFrame){
			// This check only applies when the root frame is an ApplicationFrame with a canvas
			// panel; otherwise it is skipped.
			VisualCanvasPanel vcp = ((ApplicationFrame) docManager.getRootFrame()).getVisualCanvasPanel();
			if (vcp != null){
				int mode = vcp.getMode();
				if (mode == VisualCanvasPanel.MARQUEE_MODE){
					return false;
				} 
			}
		}
		
		Object[] obj =  getSelectionModel().getSelection();

		//all selected nodes must share the same parent
		TreeNode parent = null;
		// Entries that are not VectorSelectableNode are skipped, so an empty or all-foreign
		// selection returns true. For example, two nodes with parents A and A pass, while parents
		// A and B fail.
		for(int i = 0; i < obj.length; i++){
			if (obj[i] instanceof VectorSelectableNode){
				TreeNode nodeParent = ((VectorSelectableNode)obj[i]).getParent();
				if (obj[i] instanceof VisualCanvas){
					return false;
				} else if (parent != null && parent != nodeParent){
					return false;
				}
				parent = nodeParent;
			}
		}
		return true;
	}

	public boolean acceptsObject(Object obj){
		if (obj instanceof VisualCanvas){
			return false;
		} else if (obj instanceof VectorSelectableNode){
			return true;
		}
		return false;
	}
	public JPanel getPanel() {
		return null;
	}
	
	/**
	 * @param obj the objects to move
	 * @return true if the objects can be moved up and none of them is locked
	 */
	public boolean canMoveUp(Object[] obj) {
		boolean canMoveUp = false;
		//first get all the parents of the visual components that are to be affected
		VectorSelectableNode[] parents = VectorSelectableNode.getParents(obj);
		
		// An empty parents array means nothing in obj can be moved.
		if (parents.length == 0) {
			canMoveUp = false;
		} else {
			// True if any one parent can move its children; a single locked VisualComponent still
			// overrides this below.
			for (int i = 0; i < parents.length; i++) {
				if (parents[i].canMoveUp(obj)) {
					canMoveUp = true;
				}
			}
		}
		
		// if any VisualComponent is locked, this editor is inactive
		for(int i = 0; i < obj.length; i++){
			if (obj[i] instanceof VisualComponent && ((VisualComponent) obj[i]).isLocked())
			{
				return false;
			}
		}
		
		return canMoveUp;
	}

	/**
	 * @param obj the objects to move
	 * @return true if the objects can be moved down and none of them is locked
	 */
	public boolean canMoveDown(Object[] obj) {
		boolean canMoveDown = false;
		//first get all the parents of the visual components that are to be affected
		VectorSelectableNode[] parents = VectorSelectableNode.getParents(obj);
		
		if (parents.length == 0) {
			canMoveDown = false;
		} else {
			for (int i = 0; i < parents.length; i++) {
				if (parents[i].canMoveDown(obj)) {
					canMoveDown = true;
				}
			}
		}
		
		// now if any component is locked, this editor is inactive
		for(int i = 0; i < obj.length; i++){
			if (obj[i] instanceof VisualComponent && ((VisualComponent) obj[i]).isLocked())
			{
				return false;
			}
		}
		
		return canMoveDown;
	}

	public void updatePanel() {
		Object[] obj = this.selectionModel.getSelection();
		// Move-up also controls to-front, and move-down also controls to-back, through the setters
		// below.
		setMoveUpEnabled(canMoveUp(obj));
		setMoveDownEnabled(canMoveDown(obj));
	}
	
	public void setMoveUpEnabled(boolean enabled){
		moveUp.setEnabled(enabled);
		toFront.setEnabled(enabled);
	}
	
	public void setMoveDownEnabled(boolean enabled){
		moveDown.setEnabled(enabled);
		toBack.setEnabled(enabled);
	}

	/**
	 * Items are added only when shouldShow holds, so a mixed-parent selection or marquee mode
	 * leaves the menu without ordering entries.
	 */
	public void updateObjectMenu(JMenu objectMenu) {
		
		//if this editor isn't active, don't add it to the object menu
		if (! shouldShow()){
			return;
		}
		
		if (objectMenu.getItemCount() > 0) {
			objectMenu.addSeparator();
		}
		objectMenu.add(toFront);
		objectMenu.add(moveUp);
		objectMenu.add(toBack);
		objectMenu.add(moveDown);
	}
	
	
	//contextual menu support
	JMenuItem contextualToFront = new JMenuItem(strings.getString("OrderEditor.BringToFrontMenu")); 
	JMenuItem contextualMoveUp = new JMenuItem(strings.getString("OrderEditor.BringForwardMenu")); 
	JMenuItem contextualToBack = new JMenuItem(strings.getString("OrderEditor.SendToBackMenu")); 
	JMenuItem contextualMoveDown = new JMenuItem(strings.getString("OrderEditor.SendBackwardMenu")); 
	boolean contextListenerAdded;
	
	/**
	 * This holds the last clicked object. The shared listener reads it when an item fires, so it
	 * must be set before the menu is shown.
	 */
	Object[] contextualObjectArray = new Object[0]; 
	
	/* (non-Javadoc)
	 * @see com.t4l.editor.Editor#updateContextualMenu(javax.swing.JPopupMenu, java.lang.Object)
	 */
	public void updateContextualMenu(JPopupMenu menu, Object clickedObject) {
		
		// ignore clicks while we are editing a TextBox
		if (this.frame.isTextBoxInEditingMode())
			return;
				
		//set up the contextual menu
		contextualObjectArray = new Object[1];
		contextualObjectArray[0] = clickedObject;
		
		boolean canMoveUp = canMoveUp(contextualObjectArray);
		boolean canMoveDown = canMoveDown(contextualObjectArray);
		
		contextualMoveUp.setEnabled(canMoveUp);
		contextualToFront.setEnabled(canMoveUp);
		contextualMoveDown.setEnabled(canMoveDown);
		contextualToBack.setEnabled(canMoveDown);
	
		// The listener is attached once; adding it on every popup would make each click run the
		// move several times.
		if (! contextListenerAdded){
			contextListenerAdded = true;
			ActionListener actionListener = new ActionListener(){
				public void actionPerformed(ActionEvent e){
					// Selecting the clicked object first is needed because ChangeOrderAction works
					// on the current selection, not on contextualObjectArray.
					OrderEditor.this.select(contextualObjectArray, false);
					
					if (e.getSource() == contextualMoveUp){
						OrderEditor.this.moveUp();
					} else if (e.getSource() == contextualMoveDown){
						OrderEditor.this.moveDown();
					} else if (e.getSource() == contextualToBack){
						OrderEditor.this.moveToBack();
					} else if (e.getSource() == contextualToFront){
						OrderEditor.this.moveToFront();
					}
					
				}
			};
			contextualToFront.addActionListener(actionListener);
			contextualToBack.addActionListener(actionListener);
			contextualMoveUp.addActionListener(actionListener);
			contextualMoveDown.addActionListener(actionListener);
		}
		if (menu.getComponentCount() > 0){
			menu.addSeparator();
		}
		menu.add(contextualToFront );
		menu.add(contextualMoveUp);
		menu.add(contextualToBack );
		menu.add(contextualMoveDown );
	}
	
}
