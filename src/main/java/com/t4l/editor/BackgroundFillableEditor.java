/*
 * Base for editors that switch the background fill of selected BackgroundFillable objects on or
 * off or set its color. Each change goes through a SetBackgroundFillAction performed by the
 * document manager's selected document editor. The displayed state comes from the leading
 * selection only, while changes apply to every BackgroundFillable in the selection. It also builds
 * a lazily created Background Fill submenu whose items call those same setters, and it refreshes
 * its panel when any SetBackgroundFillAction is reported.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.action.SetBackgroundFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.swing.SimpleColorChooserPanel;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A proper parent for editors that include background fill
 * capabilities. Supports default action handling and menu
 * item creation.
 *
 */
public abstract class BackgroundFillableEditor extends Editor{

	/**
	 * Timestamp of the latest mouse or key press seen by the two listeners below, passed into each
	 * color change; it stays null until one of them fires on a component it was added to.
	 */
	Object eventKey;

	public MouseListener eventKeyMouseListener=new MouseAdapter(){
		public void mousePressed(MouseEvent e) {
			eventKey=new Long(e.getWhen());
		}
	};

	public KeyListener eventKeyKeyListener=new KeyAdapter(){
		public void keyPressed(KeyEvent e) {
			eventKey=new Long(e.getWhen());
		}
	};

	DocumentManager docManager;

	SelectionModel selectionModel;

	Runnable updateRunnable=new Runnable(){
		public void run(){
			updatePanel();
		}
	};

	Paint paint;

    public BackgroundFillableEditor(SelectionModel selectionModel,DocumentManager docManager){
		super(selectionModel);
		this.selectionModel=selectionModel;
		this.docManager=docManager;
		docManager.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				Action action=(Action)e.getSource();
				if(action instanceof SetBackgroundFillAction){
					updatePanel();
				}
			}
		});
	}

	public boolean shouldShow(){
		Object[] obj=getSelectionModel().getSelection();
		for(int i=0;i<obj.length;i++){
			if(!(acceptsObject(obj[i]))){
				return false;
			}
		}
		// Unlike the audio editor, an empty selection hides this editor; a non-empty one must
		// consist only of accepted objects.
		if(obj.length>0)return true;
		return false;
	}

	public void setBackgroundFill(Color color){
		paint=color;
		// Any failure, including having no selected document editor, is ignored without notice.
		try{
			DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
			SetBackgroundFillAction action=new SetBackgroundFillAction(docEditor,getBackgroundFillables(),color,eventKey);
			docEditor.getActionManager().perform(action);
		}catch(Exception e2){
		}
	}

	public abstract boolean isMenuItemVisible();

    private JMenu myMenu;
    private JMenuItem turnOffItem;
    private JMenuItem turnOnItem;
    private JMenuItem chooseColorItem;
	private SimpleColorChooserPanel colorChooser;//Lazy creation

	public void updateObjectMenu(JMenu objectMenu){
		if(isMenuItemVisible() && shouldShow()){
			// A separator is added only when items already precede this submenu.
			if(objectMenu.getItemCount()>0){
				objectMenu.addSeparator();
			}
			// The submenu, its three items and one shared listener are built once; later calls
			// reuse them.
			if(myMenu==null){
				myMenu=new JMenu("Background Fill");
				turnOffItem=new JMenuItem("Turn Off");
				turnOnItem=new JMenuItem("Turn On");
				chooseColorItem=new JMenuItem("Choose Color");
				ActionListener menuListener=new ActionListener(){
					public void actionPerformed(ActionEvent e){
						Object src=e.getSource();
						if(src==turnOffItem){
							setBackgroundFillActive(false);
						}else if(src==turnOnItem){
							setBackgroundFillActive(true);
						}else if(src==chooseColorItem){
							if(colorChooser==null)colorChooser=new SimpleColorChooserPanel();
							//Start from the current fill, or gray if it isn't a Color
							Paint p=getBackgroundFill();
							Color c=Color.gray;
							if(p instanceof Color)c=(Color)p;
							colorChooser.setColor(c);
							Frame frame=docManager.getRootFrame();
							int result=colorChooser.showDialog(frame,"Color Chooser...");
							// Only a dialog result of 1 applies the chosen color; any other result
							// leaves the fill unchanged.
							if(result==1){
								setBackgroundFill(colorChooser.getColor());
							}
						}
					}
				};
				turnOffItem.addActionListener(menuListener);
				turnOnItem.addActionListener(menuListener);
				chooseColorItem.addActionListener(menuListener);
			}
			objectMenu.add(myMenu);
			// Rebuilt on every call so just one of Turn Off or Turn On shows, matching the lead
			// object's current state.
			myMenu.removeAll();
			if(isBackgroundFillActive()){
				myMenu.add(turnOffItem);
			}else{
				myMenu.add(turnOnItem);
			}
			myMenu.add(chooseColorItem);
		}
	}

	public void updatePanel(){
	}

	public boolean isBackgroundFillActive(){
		BackgroundFillable obj=getLeadBackgroundFillable();
		if(obj!=null)return obj.isBackgroundFillActive();
		return false;
	}

	public Color getBackgroundFill(){
		BackgroundFillable obj=getLeadBackgroundFillable();
		if(obj!=null)return obj.getBackgroundFill();
		return null;
	}

	public boolean setBackgroundFillActive(boolean active){
		// Returns false with no selected document editor, on LockedException or on any
		// RuntimeException; true only after perform returns.
		try{
			DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
			if(docEditor==null)return false;
			Object obj[]=getBackgroundFillables();
			try{
				SetBackgroundFillAction action=new SetBackgroundFillAction(docEditor,obj,active);
				docEditor.getActionManager().perform(action);
				return true;
			}catch(LockedException e2){
				return false;
			}
		}catch(RuntimeException e){
			return false;
		}
	}

    //Can't use selected object list...we need BackgroundFillables for this editor!
	public BackgroundFillable[] getBackgroundFillables(){
		return SetBackgroundFillAction.isolateBackgroundFillables(selectionModel.getSelection());
	}

	public BackgroundFillable getLeadBackgroundFillable(){
		// Only the leading selection is consulted, so a non-fillable lead gives null and the menu
		// offers Turn On and starts the chooser at gray, even when other selected objects are
		// fillable.
		if(selectionModel.getLeadingSelection() instanceof BackgroundFillable){
			return (BackgroundFillable)selectionModel.getLeadingSelection();
		}
		return null;
	}
}
