package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.job.JobManager;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.action.ConstrainedTranslateAction;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.event.MouseInputListener;

/**
 * This is the normal mode Listener for the VisualCanvasPanel.
 * <p>
 * It performs the editing functions of the VisualCanvasPanel
 * (selecting, indicating, dragging, nudging and deleting).
 * It uses the VisualComponentControls array of the VisualCanvasPanel.
 * <p>
 * <b>Requires components:</b>
 * <br> 1) RemoveAction
 * <br> 2) VisualComponentControls.
 */
public class NormalVCPListener implements MouseInputListener, KeyListener{
	public static final String NORMAL_VCP_LISTENER_KEY="normal vcp listener key";
	/**
	 * The cursor shown while the selection is being dragged.
	 */
	public final static Cursor moveCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);

	/** Solid stroke used when drawing thin outlines around selected or indicated VisualComponents. */
	static final Stroke thinFullStroke = new BasicStroke(1,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER, 1);
	/** Dashed stroke used when drawing thin outlines around selected or indicated VisualComponents. */
	static final Stroke thinDottedStroke = new BasicStroke(1,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER, 1, new float[] { 5 , 5 },0f);
	/** Solid stroke used when drawing outlines around selected or indicated VisualComponents. */
	static final Stroke fullStroke = new BasicStroke(2,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER, 1);
	/** Dashed stroke used when drawing outlines around selected or indicated VisualComponents. */
	static final Stroke dottedStroke = new BasicStroke(2,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER, 1, new float[] { 5 , 5 },0f);
	
	/** Whether outlines are drawn with 1 pixel wide strokes instead of 2 pixel wide strokes. */
	private boolean usingThinLines = false;
	/** Sets whether outlines are drawn with 1 pixel wide strokes, and repaints the panel. */	
	public void setUsingThinLines(boolean b) {usingThinLines = b;vcp.repaint();}
	/** Whether outlines are drawn with 1 pixel wide strokes. */
	public boolean isUsingThinLines(){return usingThinLines;}

	public static Color translucentBlack = new Color(0, 0, 0, 128);
	public static Color translucentWhite = new Color(255, 255, 255, 128);

	/**
	 * Holds the time of the most recent property change from the panel.
	 */
	private long lastPropertyChange=0l;
	VisualCanvasPanel vcp;
	VisualComponentControls[] controls;
	PropertyChangeListener propertyChangeListener=new PropertyChangeListener(){
		public void propertyChange(PropertyChangeEvent e){
			String s=e.getPropertyName();
			// The controls array is replaced, not edited, whenever the panel reports that its
			// controls changed.
			if(s.equals("VisualCanvasPanel visual component controls")){
				controls=vcp.getVisualComponentControls();
			}
		}
	};

	/**
	* The isIndicating flag dictates whether or not the visual
	* component a mouse cursor passes over is indicated with a halo
	* around it.
	*/
	private boolean isIndicating=true;

	/** The isIndicating flag dictates whether or not the visual component a mouse cursor passes over is indicated with a halo around it. */
	public boolean isIndicating(){return isIndicating;}
	/** The isIndicating flag dictates whether or not the visual component a mouse cursor passes over is indicated with a halo around it. */
	public void setIndicating(boolean b){isIndicating=b;}

	/** How many times the background jobs were suspended by a key press and not yet reactivated. */
	int suspendedBackgroundJobsForKey=0;

	/** An image of the selected objects that is drawn while they are being dragged. If the selection is empty, this is a 1x1 image. */
	private BufferedImage draggedImage;

	/** Where the dragged image is currently drawn, in abstract coordinates. */
	private Rectangle2D draggedRectangle;

	/** The bounds of the dragged objects before the dragging started, in abstract coordinates. */
	private Rectangle2D originalDraggedRectangle;


	/**
	 * Constructs a new NormalVCPListener for the specified
	 * VisualCanvasPanel.
	 */
	public NormalVCPListener(VisualCanvasPanel vcp){
		this.vcp=vcp;
		vcp.addPropertyChangeListener(propertyChangeListener);
		controls=vcp.getVisualComponentControls();
		vcp.getContentPanel().addFocusListener(new FocusListener(){
			public void focusGained(FocusEvent e){}
			public void focusLost(FocusEvent e){
				// If focus leaves while a key is held, no key release may arrive, so the jobs
				// suspended by that press are reactivated here.
				if(suspendedBackgroundJobsForKey>0){
					suspendedBackgroundJobsForKey--;
					JobManager.background.setActive(true,true);
				}
			}
		});
		vcp.addPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent e){
				lastPropertyChange=System.currentTimeMillis();
			}
		});
		// The listener registers itself in the document editor under NORMAL_VCP_LISTENER_KEY so
		// others can look it up.
		vcp.getDocumentEditor().set(NORMAL_VCP_LISTENER_KEY,this);
	}


	/**
	* Checks each element of the controls list to see if it will
	* process the KeyReleased event. If it will, then it is given the
	* event, and the event will be marked as consumed.
	* Also, if the canvas is not editing a textbox and the
	* background processes were suspended by a key press,
	* reactivate the background processes.
	* Subclasses of this may want to call this before they are through.
	* @return whether event was handled
	*/
	public boolean innerKeyReleased(KeyEvent e){
		// Jobs stay suspended while a text box is being edited, even after the key is released.
		if(!vcp.isTextBoxInEditingMode()) {
			if(!JobManager.background.isActive()){
				if(suspendedBackgroundJobsForKey>0){
					JobManager.background.setActive(true, true);
					suspendedBackgroundJobsForKey--;
				}
			}
		}
		boolean handled=false;
		AffineTransform screenTransform=vcp.getScreenTransform();
		AffineTransform rendererTransform=vcp.getRendererTransform();
		// Controls are asked from last to first. The first one that processes the event wins, and
		// every control after it is only told the event was consumed.
		for(int a=controls.length-1;a>=0;a--){
			if(handled){
				controls[a].eventWasConsumed(e);
			}else{
				if(controls[a].processEvent(e,null,vcp,screenTransform,rendererTransform,false)){
					handled=true;
				}
			}
		}
		return handled;
	}


	/**
	* Checks each element of the controls list to see if it will
	* process the KeyTyped event. If it will, then it is given the
	* event, and the event will be marked as consumed.
	* Subclasses of this may want to call this before they are through.
	* @return whether event was handled
	*/
	public boolean innerKeyTyped(KeyEvent e){
		boolean handled=false;
		AffineTransform screenTransform=vcp.getScreenTransform();
		AffineTransform rendererTransform=vcp.getRendererTransform();
		for(int a=controls.length-1;a>=0;a--){
			if(handled){
				controls[a].eventWasConsumed(e);
			}else{
				if(controls[a].processEvent(e,null,vcp,screenTransform,rendererTransform,false)){
					handled=true;
				}
			}
		}
		return handled;
	}


	/**
	 * Suspends the background jobs if they are active, then
	 * checks each element of the controls list to see if it will
	 * process the KeyPressed event. If it will, then it is given the
	 * event, and the event will be marked as consumed.
	 * If none of the VisualComponentControls wants to process the
	 * KeyPressed event, then do these specific actions:
	 * <br>Nudging with the arrow keys.
	 * <br>Deleting with the delete and backspace keys.
	 * <p>
	 * Subclasses of this may want to call this before they are through.
	 * @return whether event was handled
	 */
	public boolean innerKeyPressed(KeyEvent e){
		// The counter records how many suspensions came from key presses, so release or focus loss
		// only reactivates jobs that a key press stopped.
		if(JobManager.background.isActive()) {
			suspendedBackgroundJobsForKey++;
			JobManager.background.setActive(false, true);
		}
		boolean handled=false;
		AffineTransform screenTransform=vcp.getScreenTransform();
		AffineTransform rendererTransform=vcp.getRendererTransform();
		for(int a=controls.length-1;a>=0;a--){
			if(handled){
				controls[a].eventWasConsumed(e);
			}else{
				if(controls[a].processEvent(e,null,vcp,screenTransform,rendererTransform,false)){
					handled=true;
				}
			}
		}
		// Nudging and deleting happen only when no control handled the key.
		if(handled){return true;
		}else{
			try{
				if(e.getKeyCode()==KeyEvent.VK_UP){
					vcp.nudge(SwingConstants.NORTH);
					handled=true;
				}else if(e.getKeyCode()==KeyEvent.VK_DOWN){
					vcp.nudge(SwingConstants.SOUTH);
					handled=true;
				}else if(e.getKeyCode()==KeyEvent.VK_LEFT){
					vcp.nudge(SwingConstants.WEST);
					handled=true;
				}else if(e.getKeyCode()==KeyEvent.VK_RIGHT){
					vcp.nudge(SwingConstants.EAST);
					handled=true;
				}else if(e.getKeyCode()==KeyEvent.VK_DELETE || e.getKeyCode()==KeyEvent.VK_BACK_SPACE){
					ApplicationFrame appFrame=vcp.getApplicationFrame();
					if(appFrame!=null){
						appFrame.delete(true);
					}else{
						DocumentEditor docEditor=vcp.getDocumentEditor();
						Object[] obj=docEditor.getSelectionModel().getSelection();
						try{
							RemoveAction remove=new RemoveAction(docEditor,SelectableTreeNode.isolateSelectableTreeNodes(obj));
							docEditor.getActionManager().perform(remove);
						}catch(LockedException lockedEx){
						}
					}
					handled=true;
				}
			}catch(IllegalArgumentException ex){
				if(ErrorManager.printOnce(ex)){
					System.err.println("The above exception was ignored when the user pressed a key.");
				}
			}
		}

		// Every control is told the key press was consumed, including the one that may have
		// handled it.
		for(int a=controls.length-1;a>=0;a--){
			controls[a].eventWasConsumed(e);
		}

		return handled;
	}


	/**
	 * KeyListener interface method
	 */
	public void keyPressed(KeyEvent e){
		innerKeyPressed(e);
	}

	/**
	 * KeyListener interface method
	 */
	public void keyReleased(KeyEvent e){
		innerKeyReleased(e);
	}

	/**
	 * KeyListener interface method
	 */
	public void keyTyped(KeyEvent e){
		innerKeyTyped(e);
	}

	/**
	 * MouseListener interface method; calls innerMouseClicked.
	 */
	public void mouseClicked(MouseEvent e){
		innerMouseClicked(e);
	}

	/**
	 * Does nothing by default.
	 * @return false
	 */
	protected boolean innerMouseClicked(MouseEvent e){
		return false;
	}

	/**
	 * MouseListener interface method; calls innerMouseEntered.
	 */
	public void mouseEntered(MouseEvent e){
		innerMouseEntered(e);
	}

	/**
	 * MouseListener interface method; calls innerMouseExited.
	 */
	public void mouseExited(MouseEvent e){
		innerMouseExited(e);
	}

	/**
	 * MouseListener interface method; calls innerMousePressed.
	 */
	public void mousePressed(MouseEvent e){
		innerMousePressed(e);
	}

	/**
	 * MouseListener interface method; calls innerMouseReleased.
	 */
	public void mouseReleased(MouseEvent e){
		innerMouseReleased(e);
	}

	/**
	 * MouseMotionListener interface method; calls innerMouseDragged.
	 */
	public void mouseDragged(MouseEvent e){
		innerMouseDragged(e);
	}

	/**
	 * MouseMotionListener interface method; calls innerMouseMoved.
	 */
	public void mouseMoved(MouseEvent e){
		innerMouseMoved(e);
	}

	/**
	 * First check if the selection is being dragged. In that case, do nothing.
	 * Otherwise, treat like a normal mouse move.
	 * Subclasses of this may want to call this before they are through.
	 * @return the result of innerMouseMoved, or false if the selection is being dragged.
	 */
	public boolean innerMouseEntered(MouseEvent e){
		if(!draggingSelection){
			return innerMouseMoved(e);
		}else{
			return false;
		}
	}

	/**
	* Checks each element of the controls list to see if it will
	* process the event. If it will, then it is given the
	* event, and the event will be marked as consumed. If this event is
	* not handled, then the component underneath this event is indicated.
	* If the event was already consumed, then this method returns
	* immediately with a false result.
	* Subclasses of this may want to call this before they are through.
	* @return whether event was handled
	*/
	public boolean innerMouseMoved(MouseEvent e){
		// Events that are already consumed are ignored, so a mouse move handled elsewhere does not
		// also change the cursor or the indication.
		if(e.isConsumed()) return false;
		boolean handled=false;
		Point2D p=this.vcp.transformToAbstract(e.getPoint());
		Cursor cursor=null;
		AffineTransform screenTransform=this.vcp.getScreenTransform();
		AffineTransform rendererTransform=this.vcp.getRendererTransform();
		for(int a=controls.length-1;a>=0;a--){
			if(handled){
				controls[a].eventWasConsumed(e);
			}else{
				if(controls[a].processEvent(e,p,this.vcp,screenTransform,rendererTransform,false)){
					cursor=controls[a].getCursor(e,p);
					handled=true;
				}
			}
		}
		// With no control supplying a cursor, the cursor registered for NO_MODE is used.
		if(cursor==null){
			this.vcp.setContentCursor((Cursor)this.vcp.cursorTable.get(new Integer(VisualCanvasPanel.NO_MODE)));
		}else{
			this.vcp.setContentCursor(cursor);
		}
		if(!handled){
			indicateComponent(e);
		}
		return handled;
	}

	/**
	 * Whether the objects in the VisualCanvasPanel that are selected are currently being dragged.
	 */
	private boolean draggingSelection=false;

	/**
	 * Whether the objects in the VisualCanvasPanel that are selected are currently being dragged.
	 * The cleanUpDragImage Runnable sets this to false.
	 */
	public boolean isDraggingSelection(){return draggingSelection;}

	/** When dragging is done, the dragged image and rectangle are cleaned up. */
	Runnable cleanUpDragImage=new Runnable(){public void run(){draggingSelection=false;draggedRectangle=null;ImageUtilities.checkinImage(draggedImage);draggedImage=null;}};

	/**
	 * When the selection is being made around canvases and components by dragging,
	 * this will be true if the "marquee" is being shown and being moved.
	 */
	boolean makingSelection=false;

	/**
	 * The current Rectangle2D.Float of the selection marquee, if
	 * makingSelection is true (otherwise, the rectangle probably
	 * isn't up-to-date.)
	 */
	Rectangle2D selectionRect=new Rectangle2D.Float();

	/**
	 * Whether the "os.name" system property names Windows.
	 */
	public static boolean usingWindows=System.getProperty("os.name").toLowerCase().indexOf("windows")!=-1;

	/**
	* Reused path that holds the outline of the component being outlined.
	*/
	private GeneralPath generalPath=new GeneralPath();

	/**
	* Draws a white and black dashed outline around each selected component
	* and a translucent one around each indicated component of the canvas,
	* unless the selection is being dragged.
	*/
	public void drawSelectionAndIndication(Graphics2D g,VisualCanvasPanel vcp, AffineTransform screenTransform, AffineTransform abstractTransform){
		VisualCanvas vc=vcp.getCanvas();
		for(int a=0;a<vc.getRealChildCount();a++){
			VisualMember c=(VisualMember)vc.getChildAt(a);
			// Outlines are hidden while the selection is dragged, because the dragged image then
			// stands for the selection.
			boolean drawOutline=!draggingSelection && (c.isSelected() || c.isIndicated()) && c.isVisible() && vcp.isDrawingOutline(c);
			if(drawOutline){
				try{
					if(c.isSelected()){
						g.setTransform(screenTransform);
						//First draw a solid white line around the outline
						g.setColor(Color.white);
						//Then draw a dotted black line around the outline
						if(usingThinLines){
							c.getOutline(generalPath);
							// The outline is in the abstract space; mapping it by the inverse
							// screen transform followed by abstractTransform gives coordinates
							// that draw correctly after g.setTransform(screenTransform).
							AffineTransform transform=screenTransform.createInverse();
							transform.concatenate(abstractTransform);
							generalPath.transform(transform);
							Stroke oldStroke=g.getStroke();

							// Antialiasing is turned off for the 1 pixel strokes and turned back
							// on afterwards; the earlier hint value is not restored.
							g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
							g.setStroke(thinFullStroke);
							g.draw(generalPath);
							g.setColor(Color.black);
							g.setStroke(thinDottedStroke);
							g.draw(generalPath);
							g.setStroke(oldStroke);
							g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
						}else{
							c.getOutline(generalPath);
							AffineTransform transform=screenTransform.createInverse();
							transform.concatenate(abstractTransform);
							generalPath.transform(transform);
							Stroke oldStroke=g.getStroke();

							g.setStroke(fullStroke);
							g.draw(generalPath);
							g.setColor(Color.black);
							g.setStroke(dottedStroke);
							g.draw(generalPath);
							g.setStroke(oldStroke);
						}
					}else if(c.isIndicated()){
						g.setTransform(screenTransform);
						//First draw a solid white line around the outline,
						//but more transparent than the selection lines.
						g.setColor(translucentWhite);
						//Then draw a dotted black line around the outline,
						//but more transparent than the selection lines.
						if(usingThinLines){
							c.getOutline(generalPath);
							AffineTransform transform=screenTransform.createInverse();
							transform.concatenate(abstractTransform);
							generalPath.transform(transform);
							Stroke oldStroke=g.getStroke();

							g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
							g.setStroke(thinFullStroke);
							g.draw(generalPath);
							g.setColor(translucentBlack);
							g.setStroke(thinDottedStroke);
							g.draw(generalPath);
							g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
							g.setStroke(oldStroke);
						}else{
							c.getOutline(generalPath);
							AffineTransform transform=screenTransform.createInverse();
							transform.concatenate(abstractTransform);
							generalPath.transform(transform);
							Stroke oldStroke=g.getStroke();

							g.setStroke(fullStroke);
							g.draw(generalPath);
							g.setColor(translucentBlack);
							g.setStroke(dottedStroke);
							g.draw(generalPath);
							g.setStroke(oldStroke);
						}
					}
				}catch(NoninvertibleTransformException e){e.printStackTrace();}
			}
		}
	}

	/**
	* These points and rectangle are reused by the paint method to draw the selection marquee.
	*/
	Point2D cornerA=new Point2D.Float();
	Point2D cornerB=new Point2D.Float();
	Rectangle marqueeRect=new Rectangle();
	private Vector translatedObjects=new Vector();               //Contains the dragged VisualComponents and their soft links
	/**
	* If c is null, paints the controls, outlines, selection marquee,
	* dragged image and guides.
	* Otherwise paints a particular VisualComponent and its children,
	* unless it is being dragged.
	*/
	public boolean paint(Graphics2D g,VisualComponent c,VisualCanvasPanel vcp,AffineTransform screenTransform,AffineTransform abstractTransform){
		VisualTransformControls vtc=(VisualTransformControls)vcp.getDocumentEditor().get("visualTransformControls",null);
		if(c==null){
			// While dragging, controls and outlines are drawn only when the transform controls are
			// active in image mode, because that mode moves the image itself and makes no drag
			// image.
			if(!draggingSelection || (vtc.isImageMode() && vtc.isActive())){
				for(int b=0;b<controls.length;b++){
					controls[b].paint(g,null,vcp,screenTransform,abstractTransform);
				}
				drawSelectionAndIndication(g,vcp,screenTransform,abstractTransform);
			}
			if(makingSelection){
				g.setTransform(screenTransform);
				this.cornerA.setLocation(selectionRect.getX(),selectionRect.getY());
				this.cornerB.setLocation(selectionRect.getX()+selectionRect.getWidth(),selectionRect.getY()+selectionRect.getHeight());
				this.cornerA=vcp.transformToScreen(this.cornerA);
				this.cornerB=vcp.transformToScreen(this.cornerB);
				marqueeRect.setFrameFromDiagonal(this.cornerA,this.cornerB);
				g.setColor(vcp.selectionShadow);
				g.fill(marqueeRect);
				// The border is moved up and left by one pixel so the outline is drawn just
				// outside the filled shadow.
				marqueeRect.x--;marqueeRect.y--;
				g.setColor(vcp.selectionHighlight);
				g.draw(marqueeRect);
			}
			g.setTransform(abstractTransform);
			// The drag image is drawn translucent at its current rectangle, but never when it is
			// empty or when image mode is active.
			if(draggedImage!=null && draggedRectangle!=null && draggedRectangle.getWidth()>0 && draggedRectangle.getHeight()>0 && (!vtc.isImageMode() || !vtc.isActive())){
				Composite oldComposite=g.getComposite();
				if(vcp.isClippingCanvas()) g.clip(vcp.getCanvas().getBounds());
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,vcp.dragAlpha));
				VisualComponent.drawImage(g,draggedImage,draggedRectangle,null);
				g.setComposite(oldComposite);
			}
			vcp.paintGuides(g,screenTransform,abstractTransform);
			return true;
		}else{
			if(!draggingSelection || (vtc.isImageMode() && vtc.isActive())){
				for(int a=0;a<controls.length;a++){
					if(controls[a].paint(g,c,vcp,screenTransform,abstractTransform)){
						return true;
					}
				}
			}else{
				// Selected or translated unlocked components are skipped here because the drag
				// image already shows them at their new place.
				if(!c.isLocked()){
					if(!(c instanceof VisualCanvas) && (c.isSelected() || translatedObjects.contains(c))){
						//Dragged components are drawn by the dragged image instead.
						return true;
					}
				}
			}
			// Canvases, scroll panes, groups and members with image filters paint their own
			// children in one pass; other components have their children painted one at a time
			// below.
			boolean paintChildrenNow=false;
			//If c is a VisualCanvas, then it will be fully painted with everything inside it as well.
			if(c instanceof VisualCanvas)paintChildrenNow=true;
			if(c instanceof VisualScrollPane)paintChildrenNow=true;
			if(c instanceof VisualGroup)paintChildrenNow=true;
			if(c instanceof VisualMember && !paintChildrenNow){
				VisualMember m=(VisualMember)c;
				Object[] f=m.getImageFilter();
				if(f!=null && f.length>0)paintChildrenNow=true;
			}
			if(c instanceof VisualCanvas){
				((VisualCanvas)c).paint(g,false,false);
				g.setTransform(abstractTransform);
				if(!vcp.isDrawingBorderOnTop()){
					vcp.paintCanvasBorder(g,(VisualCanvas)c,screenTransform,abstractTransform);
				}
			}else{
				Shape lastClip=null;
				if(vcp.isClippingCanvas()){
					lastClip=g.getClip();
					g.clip(vcp.getCanvas().getBounds());
				}
				AffineTransform oldTransform=g.getTransform();
				if(c instanceof VisualMember){
					AffineTransform newTransform=new AffineTransform();
					VisualMember m=(VisualMember)c;
					// The parent transforms are combined from the nearest VisualMember outward,
					// then the current graphics transform is applied last, so the component is
					// drawn in its position inside nested members.
					while(m.getParent() instanceof VisualMember){
						m=(VisualMember)(m.getParent());
						newTransform.preConcatenate(m.getTransform());
					}
					newTransform.preConcatenate(oldTransform);
					g.setTransform(newTransform);
				}
				// The cache is cleared before painting so the component is drawn in its current
				// state.
				c.uncache();
				c.paint(g,false,paintChildrenNow);
				g.setTransform(oldTransform);
				if(vcp.isClippingCanvas()){
					g.setClip(lastClip);
				}
			}
			if(!paintChildrenNow){
				for(int a=0;a<c.getRealChildCount();a++){
					VisualMember m=(VisualMember)c.getChildAt(a);
					paint(g,m,vcp,screenTransform,abstractTransform);
				}
			}
			g.setTransform(abstractTransform);
			return true;
		}
	}

	/**
	 * Sets whether components may be selected or not.
	 */
	public final void setComponentsSelectable(boolean b){componentsSelectable=b;}

	/**
	 * Returns whether components may be selected or not.
	 */
	public final boolean isComponentsSelectable(){return componentsSelectable;}

	private boolean altClickClones=true;

	/**
	 * Sets whether an alt-click clones components.
	 */
	public final void setAltClickClones(boolean b){altClickClones=b;}

	/**
	 * Returns whether an alt-click clones components.
	 */
	public final boolean isAltClickCloning(){return altClickClones;}

	/** If componentsSelectable is true, then components can be selected upon mouse presses. */
	private boolean componentsSelectable=true;

	/**
	 * Removes canvases and locked components, which must never be translated. This writes null
	 * into the given array, so the caller's array is changed too.
	 */
	private Object[] filterForTranslation(Object[] obj){
		int sum=0;
		for(int i=0;i<obj.length;i++){
			if(obj[i] instanceof VisualCanvas){
				obj[i]=null;
			}else if(obj[i] instanceof VisualComponent && ((VisualComponent)obj[i]).isLocked()){
				obj[i]=null;
			}else sum++;
		}
		Object[] t=new Object[sum];
		int ctr=0;
		for(int i=0;i<obj.length;i++){
			if(obj[i]!=null){
				t[ctr++]=obj[i];
			}
		}
		return t;
	}

	/**
	 * Returns true if the dragged selection may go off-screen entirely, or false if a part of the selection must stay on the screen. This always currently returns false.
	 */
	public boolean isDraggingOffscreenEnabled(){return false;}

	/**
	 * The most recent event key used by the translate method.
	 * Translations with the same key only apply the difference
	 * to the previous translation.
	 */
	private Object lastTranslateEventKey=null;
	/**
	 * The total translation already applied for lastTranslateEventKey.
	 */
	private double totalDX=0.0;
	private double totalDY=0.0;

	/**
	 * Calls visualCanvasPanel.translate first. If that didn't handle the translation,
	 * the selection is translated by an action that restores the selection afterwards.
	 * @param cleanUp Whether the images that were being dragged will be cleaned up after the translation, if one takes place.
	 * @return whether the translation was handled by the VisualCanvasPanel or there was nothing to translate.
	 */
	protected boolean translate(double dx,double dy,boolean cleanUp){
		// The panel gets the first chance to handle the translation; if it does, the drag image is
		// always cleaned up, whatever cleanUp says.
		boolean handled=vcp.translate(dx,dy,translateEventKey);
		if(handled){
			cleanUpDragImage.run();
			return true;
		}else{
			// Nothing is translated unless a drag image exists, which innerMouseDragged creates
			// even for an empty selection.
			if(draggedImage!=null){
				DocumentEditor docEditor=vcp.getDocumentEditor();
				Object[] obj=docEditor.getSelectionModel().getSelection();
				obj=filterForTranslation(obj);
				// With nothing movable in the selection (only canvases or locked components), the
				// call counts as handled so the caller does not fall back to other processing.
				if(obj.length<=0){
					if(cleanUp){cleanUpDragImage.run();
					}
					return true;
				}else{
					try{
						VisualCanvas canvas=vcp.getCanvas();
						double newDX=dx, newDY=dy;
						if(translateEventKey!=null){
							// A repeated key means the caller passes a running total, so only the
							// part not yet applied is translated. Totals of 10 and then 15 for the
							// same key translate by 10 and then by 5.
							if(lastTranslateEventKey!=null && lastTranslateEventKey.equals(translateEventKey)){
								newDX=dx-totalDX;
								newDY=dy-totalDY;
								totalDX=dx;
								totalDY=dy;
							}else{
								totalDX=dx;
								totalDY=dy;
							}
							lastTranslateEventKey=translateEventKey;
						}else{
							lastTranslateEventKey=null;
							totalDX=0;
							totalDY=0;
						}
						Object[] linkedObjects=getLinkedObjects(obj);
						Action translateAction;
						if(canvas.isConstrainingChildren()){
							translateAction=new ConstrainedTranslateAction(docEditor,linkedObjects,newDX,newDY,translateEventKey);
						}else{
							translateAction=new TranslateAction(docEditor,linkedObjects,newDX,newDY,translateEventKey);
						}
						// The original selection, not the linked objects, is restored after the
						// action, so soft links moved with the selection do not become selected.
						translateAction.setSelectionAfterAction(obj);
						if(cleanUp)translateAction.addActionHook(cleanUpDragImage);
						// After a clone, the translation is applied directly rather than through
						// the action manager, and the transform handles are recalculated because
						// no action notifies them.
						if(clickWasClone){
							//If the click cloned the selected elements,
							//do the action without the actionManager.
							try{translateAction.doAction();
								if(transformControls==null)for(int a=0;a<controls.length;a++){
									if(controls[a] instanceof VisualTransformControls) transformControls=(VisualTransformControls)controls[a];
								}
								if(transformControls!=null)transformControls.calculateHandleShapes(true);
							}catch(Exception ex){ex.printStackTrace();}
						}else{
							docEditor.getActionManager().perform(translateAction);
						}
					}catch(LockedException e){}
				}
			}
		}
		return false;
	}

	/**
	 * When a VisualMember is translated, so are its softlinks.
	 * Returns the objects together with the soft links of the VisualMembers among them, without duplicates.
	 */
	public static Object[] getLinkedObjects(Object[] obj){
		// Vector.contains keeps the result free of duplicates and keeps first-seen order; each
		// lookup is linear, so the cost grows with the square of the count.
		Vector v=new Vector();
		for(int a=0;a<obj.length;a++){
			if(!v.contains(obj[a]))	v.add(obj[a]);
			if(obj[a] instanceof VisualMember){
				Object[] m=((VisualMember)obj[a]).getSoftLinks();
				for(int b=0;b<m.length;b++)if(!v.contains(m[b]))v.add(m[b]);
			}
		}
		return v.toArray();
	}

	/**
	 * If the last mouse press created clones of selected components, then this will be true. If it is true, then translations are done directly instead of through the action manager.
	 */
	boolean clickWasClone=true;
	VisualTransformControls transformControls=null;

	/**
	 * Ends a marquee selection, and commits the translation of a dragged selection.
	 * If no translation was committed, the controls are given the event
	 * and the component under the mouse is indicated.
	 * @return true if the translation was handled, otherwise whether a control handled the event.
	 */
	public boolean innerMouseReleased(MouseEvent e){
		// clickLoc is cleared first so the next drag cannot reuse a point from this gesture, even
		// when the event was consumed.
		clickLoc=null;
		if(e.isConsumed()) return false;
		if(makingSelection){
			makingSelection=false;
			//Repaint everything that was affected by the selection
			Rectangle dirtyRect=MiscAWT.round(this.vcp.transformToScreen(selectionRect),true);
			dirtyRect.width+=7;dirtyRect.height+=7;
			dirtyRect.x-=2;dirtyRect.y-=2;
			this.vcp.repaint(dirtyRect);
		}

		VisualTransformControls vtc=(VisualTransformControls)this.vcp.getDocumentEditor().get("visualTransformControls",null);
		boolean b=false;
		// In image mode with active transform controls, the image was already moved while
		// dragging, so only the stored offsets are reset.
		if(vtc!=null && vtc.isImageMode() && vtc.isActive()){
			lastDX=0.0;lastDY=0.0;
			//The image was already translated while dragging.
		}else{
			if(draggedRectangle!=null && originalDraggedRectangle!=null){
				// The committed offset is the distance between the final and original drag
				// rectangles, which includes the on-screen clamp, guide snapping and member
				// constraints.
				b=translate(draggedRectangle.getX()-originalDraggedRectangle.getX(),draggedRectangle.getY()-originalDraggedRectangle.getY(),true);
			}
		}
		if(b){
			return true;
		}else{
			cleanUpDragImage.run();
			translatedObjects.clear();
			AffineTransform screenTransform=this.vcp.getScreenTransform();
			AffineTransform rendererTransform=this.vcp.getRendererTransform();
			Point2D p=this.vcp.transformToAbstract(e.getPoint());
			boolean handled=false;
			Cursor cursor=null;
			for(int a=controls.length-1;a>=0;a--){
				if(handled){
					controls[a].eventWasConsumed(e);
				}else{
					if(controls[a].processEvent(e,p,this.vcp,screenTransform,rendererTransform,false)){
						cursor=controls[a].getCursor(e,p);
						handled=true;
					}
				}
			}
			if(cursor==null){
				this.vcp.setContentCursor((Cursor)this.vcp.cursorTable.get(new Integer(VisualCanvasPanel.NO_MODE)));
			}else{
				this.vcp.setContentCursor(cursor);
			}
			indicateComponent(e);
			return handled;
		}
	}

	/**
	* If makingSelection is active, then this continues the marquee selection.
	* Otherwise the controls are given the event, and if none of them
	* handles it, the selection is dragged.
	*/
	public void innerMouseDragged(MouseEvent e){
		if(e.isConsumed()) return;
		Point2D mouseLoc=this.vcp.transformToAbstract(e.getPoint());
		if(makingSelection){
			//Repaint everything that was affected by the selection
			Rectangle dirtyRect=MiscAWT.round(this.vcp.transformToScreen(selectionRect),true);
			dirtyRect.width+=7;dirtyRect.height+=7;
			dirtyRect.x-=2;dirtyRect.y-=2;
			this.vcp.getContentPanel().repaint(dirtyRect);
			// The marquee spans from the press point to the current point in abstract coordinates,
			// so dragging in any direction gives a rectangle with positive size.
			selectionRect.setFrameFromDiagonal(mouseLoc,clickLoc);
			VisualCanvas canvas=this.vcp.getCanvas();
			if(canvas==null){
				return;
			}
			// One extra slot is kept for the canvas itself, which joins the selection only when it
			// is treated as an object.
			Object[] temp=new Object[canvas.getRealChildCount()+1];
			int ctr=0;
			for(int a=0;a<canvas.getRealChildCount();a++){
				VisualMember m=(VisualMember)canvas.getChildAt(a);
				if(this.vcp.isVisualComponentSelectable(m) && m.intersects(selectionRect)){
					temp[ctr++]=m;
				}
			}
			if(this.vcp.isTreatingCanvasAsObject() && this.vcp.isVisualComponentSelectable(canvas) && canvas.getOutline().intersects(selectionRect.getX(),selectionRect.getY(),selectionRect.getWidth(),selectionRect.getHeight())){
				temp[ctr++]=canvas;
			}
			Object[] newArray=new Object[ctr];
			System.arraycopy(temp,0,newArray,0,ctr);
			DocumentEditor docEditor=this.vcp.getDocumentEditor();
			docEditor.getSelectionModel().setSelection(newArray);
			Repaintable repaintable=this.vcp.getRepaintable();
			repaintable.repaint(newArray);
			dirtyRect=MiscAWT.round(this.vcp.transformToScreen(selectionRect),true);
			dirtyRect.width+=6;dirtyRect.height+=6;
			dirtyRect.x-=3;dirtyRect.y-=3;
			this.vcp.getContentPanel().repaint(dirtyRect);
			return;
		}else{
			boolean handled=false;
			AffineTransform rendererTransform=this.vcp.getRendererTransform();
			AffineTransform screenTransform=this.vcp.getScreenTransform();
			int relevantControl=-1;
			Cursor cursor=null;
			for(int a=controls.length-1;a>=0;a--){
				if(handled){
					controls[a].eventWasConsumed(e);
				}else{
					if(controls[a].processEvent(e,mouseLoc,this.vcp,screenTransform,rendererTransform,false)){
						relevantControl=a;
						cursor=controls[a].getCursor(e,mouseLoc);
						handled=true;
					}
				}
			}
			//Now, tell all the other controls that the event was consumed.
			if(relevantControl!=-1){
				for(int a=controls.length-1;a>=0;a--){
					if(a!=relevantControl){
						controls[a].eventWasConsumed(e);
					}
				}
			}
			if(!handled){
				VisualTransformControls vtc=(VisualTransformControls)this.vcp.getDocumentEditor().get("visualTransformControls",null);
				// Without transform controls in the document editor, dragging the selection does
				// nothing.
				if(vtc==null){
					return;
				}
				Object[] obj=null;
				boolean repaintObjects=false;
				// The drag image and the original bounds are made once, on the first drag event of
				// a gesture; later events only move draggedRectangle.
				if(draggedImage==null){
					DocumentEditor docEditor=this.vcp.getDocumentEditor();
					boolean makeImage=(vtc==null || !vtc.isImageMode() || !vtc.isActive());
					//When vtc is in image transform mode and it is active, no image is made here.
					obj=docEditor.getSelectionModel().getSelection();
					obj=filterForTranslation(obj);
					if(obj.length!=0){
						obj=this.vcp.getCanvas().sortChildren(getLinkedObjects(obj));
						translatedObjects.clear();
						for(int a=0;a<obj.length;a++){
							translatedObjects.add(obj[a]);
						}
						if(makeImage){
							draggedImage=MiscAWT.paint(obj,null,true,vcp.isIgnoringVisibility(),true);
						}
						originalDraggedRectangle=MiscAWT.round(MiscAWT.getBounds(obj),true);
						repaintObjects=true;
					}else{
						//Must create a draggedImage here for cleanUp and paint method to work properly
						if(makeImage){
							//When vtc is in image transform mode and it is active, no image is made here.
							draggedImage=new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);
						}
						originalDraggedRectangle=new Rectangle2D.Float(0,0,0,0);
					}
				}//Otherwise, a dragged translation has been already going on.
				// If the press was consumed and clickLoc was left null, the first drag point
				// becomes the origin, so the drag starts with no offset.
				if(clickLoc==null) clickLoc=mouseLoc;
				double dx=mouseLoc.getX()-clickLoc.getX();
				double dy=mouseLoc.getY()-clickLoc.getY();
				if(!isDraggingOffscreenEnabled()){
					//don't allow translation of objects off-screen
					//unless their edges are roughly visible at some point.
					//Check if translation is valid. If not, cut it off at the boundary
					Rectangle2D oldRect=(Rectangle2D)originalDraggedRectangle.clone();
					Rectangle2D newRect=new Rectangle2D.Double(oldRect.getX()+dx,oldRect.getY()+dy,oldRect.getWidth(),oldRect.getHeight());
					newRect=this.vcp.transformToScreen(newRect);//Must use screen coordinates
					oldRect=this.vcp.transformToScreen(oldRect);//Must use screen coordinates
					// At least a fifth of the dragged bounds must stay inside the content panel
					// horizontally. For a 100 pixel wide selection in a 500 pixel panel, its right
					// edge may not go left of 20 and its left edge may not go right of 480.
					double leftMin=.200*newRect.getWidth();
					double rightMax=this.vcp.getContentPanel().getWidth()-leftMin;
					if(newRect.getX()+newRect.getWidth()<leftMin){
						//Pointing to canvas left
						double acceptableDX=leftMin-(oldRect.getX()+oldRect.getWidth());
						Rectangle2D t=new Rectangle2D.Double(0,0,Math.abs(acceptableDX),10);
						t=this.vcp.transformToAbstract(t);
						// The clamp is measured in screen pixels, then its length is mapped back
						// to abstract units through a rectangle so the magnification is applied;
						// only the sign of acceptableDX is kept. For example, at 2x magnification
						// a 40 pixel allowance becomes a dx of 20.
						if(acceptableDX<0)dx=-t.getWidth();
						else             dx=t.getWidth();
					}else if(newRect.getX()>rightMax){
						//Pointing to canvas right
						double acceptableDX=rightMax-oldRect.getX();
						Rectangle2D t=new Rectangle2D.Double(0,0,Math.abs(acceptableDX),10);
						t=this.vcp.transformToAbstract(t);
						if(acceptableDX<0)dx=-t.getWidth();
						else             dx=t.getWidth();
					}
					// The same one fifth rule applies vertically, using the height of the dragged
					// bounds and of the content panel.
					double topMin=.200*newRect.getHeight();
					double bottomMax=this.vcp.getContentPanel().getHeight()-topMin;
					if(newRect.getY()+newRect.getHeight()<topMin){
						//Pointing to canvas top
						double acceptableDY=topMin-(oldRect.getY()+oldRect.getHeight());
						Rectangle2D t=new Rectangle2D.Double(0,0,10,Math.abs(acceptableDY));
						t=this.vcp.transformToAbstract(t);
						if(acceptableDY<0)dy=-t.getHeight();
						else             dy=t.getHeight();
					}else if(newRect.getY()>bottomMax){
						//Pointing to canvas bottom
						double acceptableDY=bottomMax-oldRect.getY();
						Rectangle2D t=new Rectangle2D.Double(0,0,10,Math.abs(acceptableDY));
						t=this.vcp.transformToAbstract(t);
						if(acceptableDY<0)dy=-t.getHeight();
						else             dy=t.getHeight();
					}
				}
				VisualCanvas canvas=this.vcp.getCanvas();
				float t=(float)this.vcp.getMagnification();
				// Guides may snap dx and dy; the snap distance is 6 screen pixels expressed in
				// abstract units, so at magnification 2 it is 3 abstract units.
				dx=canvas.getGuides().getDX(originalDraggedRectangle,(float)dx,6/t);
				dy=canvas.getGuides().getDY(originalDraggedRectangle,(float)dy,6/t);
				if(canvas.isConstrainingChildren()){
					DocumentEditor docEditor=this.vcp.getDocumentEditor();
					if(obj==null){
						obj=docEditor.getSelectionModel().getSelection();
					}
					// Each selected VisualMember may reduce dx and dy in turn, so the final offset
					// is one that every member accepts.
					for(int a=0;a<obj.length;a++){
						if(obj[a] instanceof VisualMember){
							dx=((VisualMember)obj[a]).getDX(dx);
							dy=((VisualMember)obj[a]).getDY(dy);
						}
					}
				}
				//Re-position the draggedRectangle
				if(draggedRectangle!=null){
					// The previous drag position is repainted with two extra pixels so rounding
					// leaves no trace behind.
					Rectangle r=MiscAWT.round(this.vcp.transformToScreen(draggedRectangle),true);
					r.width+=2;
					r.height+=2;
					this.vcp.repaint(r);
				}

				draggedRectangle=new Rectangle2D.Double(originalDraggedRectangle.getX()+dx,originalDraggedRectangle.getY()+dy,originalDraggedRectangle.getWidth(),originalDraggedRectangle.getHeight());
				if(vtc.isImageMode() && vtc.isActive()){
					//Translate the image
					double currentDX=dx;
					double currentDY=dy;
					// The transform controls receive only the change since the last drag event,
					// while dx and dy here are totals from clickLoc; lastDX and lastDY keep the
					// previous totals. Totals of 5 and then 8 send 5 and then 3.
					dx-=lastDX;
					dy-=lastDY;
					vtc.translate(dx,dy,translateEventKey);
					lastDX=currentDX;
					lastDY=currentDY;
				}
				cursor=moveCursor;
				draggingSelection=true;
				if(repaintObjects) this.vcp.getRepaintable().repaint(obj);
				this.vcp.repaint(MiscAWT.round(this.vcp.transformToScreen(draggedRectangle),true));
				for(int a=controls.length-1;a>=0;a--){
					controls[a].eventWasConsumed(e);
				}
			}
			if(cursor==null){
				this.vcp.setContentCursor((Cursor)this.vcp.cursorTable.get(new Integer(VisualCanvasPanel.NO_MODE)));
			}else{
				this.vcp.setContentCursor(cursor);
			}
		}
	}

	private double lastDX=0,lastDY=0;

	/**
	 * The key of the current translation; set to the time of the last mouse press.
	 */
	Object translateEventKey;

	/**
	 * This is the place of the click mouse event that started the dragging.
	 */
	Point2D clickLoc;

	/**
	 * The selection at the time a marquee selection was started.
	 */
	Object[] startingSelection;
	/**
	* Sets clickLoc and translateEventKey for this press, then gives the
	* event to the controls, starting with the last one. If a control handles it,
	* the remaining controls are told it was consumed and this returns true.
	*
	* Otherwise, if the component under the mouse is selected, a shift-click
	* removes it from the selection, and a plain click focuses it.
	* If it is not selected, it is selected (added to the selection with shift),
	* and if there is no selectable component under the mouse, a marquee
	* selection is started.
	*
	* An alt-click (without control) over an unlocked component duplicates the selection.
	*/
	public boolean innerMousePressed(MouseEvent e){
		// Clone state and clickLoc are reset before the consumed check so a consumed press leaves
		// no stale drag origin.
		clickWasClone=false;
		clickLoc=null;
		if(e.isConsumed()) return false;
		// The press time keys every translation of this drag, so repeated translate calls within
		// one gesture add up instead of repeating.
		translateEventKey=new Long(e.getWhen());
		Point2D p=this.vcp.transformToAbstract(e.getPoint());
		clickLoc=p;
		selectionRect.setFrameFromDiagonal(clickLoc,clickLoc);
		makingSelection=false;
		boolean handled=false;
		AffineTransform screenTransform=this.vcp.getScreenTransform();
		AffineTransform rendererTransform=this.vcp.getRendererTransform();
		Cursor cursor=null;
		for(int a=controls.length-1;a>=0;a--){
			if(handled){
				controls[a].eventWasConsumed(e);
			}else{
				if(controls[a].processEvent(e,p,this.vcp,screenTransform,rendererTransform,false)){
					cursor=controls[a].getCursor(e,p);
					handled=true;
				}
			}
		}
		if(cursor==null){
			this.vcp.setContentCursor((Cursor)this.vcp.cursorTable.get(new Integer(VisualCanvasPanel.NO_MODE)));
		}else{
			this.vcp.setContentCursor(cursor);
		}
		if(handled){
			return true;
		}else{
			VisualComponent c=this.vcp.getComponentAtPoint(p,false);
			Vector repaint=null;//items to repaint, these are bounds rects as well as VisualComponents
			DocumentEditor docEditor=this.vcp.getDocumentEditor();
			// Pressing an already selected component either removes it with shift or focuses it so
			// it can be dragged; the selection stays the same otherwise.
			if(c!=null && c.isSelected() && this.vcp.isVisualComponentSelectable(c)){
				if(componentsSelectable && e.isShiftDown()){
					//Unselect the just-shift-clicked object
					if(c.isSelected()){
						if(repaint==null)repaint=new Vector();
						repaint.add(this.vcp.getBounds(c,true));
					}
					docEditor.getSelectionModel().removeObjects(new Object[]{c});
					handled=true;
				}else{
					//Drag the object
					c.setFocused(true);
					if(repaint==null)repaint=new Vector();
					repaint.add(this.vcp.getBounds(c,true));
					handled=true;
				}
			}else{
				//Select any un-selected object underneath the mouse
				//or start making a selection.
				if(componentsSelectable && (c!=null) && (!c.isSelected()) && this.vcp.isVisualComponentSelectable(c)){
					if(repaint==null)repaint=new Vector();
					repaint.add(c);
					handled=true;
				}else if(componentsSelectable && c==null || !this.vcp.isVisualComponentSelectable(c)){
					makingSelection=true;
					startingSelection=docEditor.getSelectionModel().getSelection();
				}
				if(componentsSelectable && e.isShiftDown() && c!=null){
					//Remove unselectable objects from the selection, then add c
					Object[] sel=docEditor.getSelectionModel().getSelection();
					// Before a shift-click adds c, components that may not be selected are dropped
					// from the current selection.
					for(int i=0;i<sel.length;i++){
						if(!this.vcp.isVisualComponentSelectable((VisualComponent)sel[i])){
							docEditor.getSelectionModel().removeObjects(new Object[]{sel[i]});
						}
					}
					docEditor.getSelectionModel().addObjects(new Object[]{c});
				}else if(componentsSelectable){
					if(c==null){
						docEditor.getSelectionModel().setSelection(new Object[]{});
					}else{
						docEditor.getSelectionModel().setSelection(new Object[]{c});
					}
					VisualCanvas canvas=this.vcp.getCanvas();
					if(canvas==null){
						return false;
					}
					for(int a=0;a<canvas.getRealChildCount();a++){
						VisualComponent t=(VisualComponent)canvas.getChildAt(a);
						if(t!=c){
							if(t.isSelected()){
								if(repaint==null)repaint=new Vector();
								if(!repaint.contains(c))
									repaint.add(c);
							}
						}
					}
					if(canvas!=c){
						if(canvas.isSelected()){
							if(repaint==null)repaint=new Vector();
							if(!repaint.contains(canvas))
								repaint.add(canvas);
							handled=true;
						}
					}
				}
			}
			// An alt-click without control over an unlocked component duplicates the selection,
			// and the following drag then moves the copies without going through the action
			// manager.
			if(altClickClones && e.isAltDown() && c!=null && !e.isControlDown() && !c.isLocked()){
				clickWasClone=true;
				if(this.vcp.getMode()==VisualCanvasPanel.MARQUEE_MODE){
					this.vcp.duplicateSelection();
				}else{
					this.vcp.duplicateSelection(docEditor,false);
				}
				handled=true;
			}
			if(repaint!=null){
				//These objects must be explicitly repainted
				Repaintable repaintable=this.vcp.getRepaintable();
				Object[] obj=repaint.toArray();
				for(int a=0;a<obj.length;a++){
					// Queued components are turned into their screen bounds before repainting;
					// null bounds are skipped.
					if(obj[a] instanceof VisualComponent) obj[a]=this.vcp.getBounds(obj[a],true);
					if(obj[a]!=null)repaintable.repaint((Rectangle)obj[a]);
				}
			}
			if(!handled && repaint!=null && repaint.size()>0){
				handled=true;
			}
			return handled;
		}
	}

	/**
	 * The components to repaint when their indication is removed on mouse exit.
	 */
	Vector repaint=new Vector();

	/**
	 * The result of exiting the VisualCanvasPanel is that if anything is indicated, it should not be anymore.
	 */
	public boolean innerMouseExited(MouseEvent e){
		// The shared repaint list is cleared on each exit, so it holds only the components that
		// this call un-indicates.
		repaint.clear();
		VisualCanvas canvas=this.vcp.getCanvas();
		if(canvas==null){
			return false;
		}
		if(canvas.isIndicated()){
			repaint.add(canvas);
		}
		if(isIndicating){
			canvas.setIndicated(false);
			for(int a=0;a<canvas.getRealChildCount();a++){
				VisualComponent c=(VisualComponent)canvas.getChildAt(a);
				if(c.isIndicated()){
					repaint.add(c);
				}
				c.setIndicated(false);
			}
		}
		Repaintable repaintable=this.vcp.getRepaintable();
		repaintable.repaint(repaint.toArray());
		boolean handled=false;
		AffineTransform screenTransform=this.vcp.getScreenTransform();
		AffineTransform rendererTransform=this.vcp.getRendererTransform();
		for(int a=controls.length-1;a>=0;a--){
			if(handled){
				controls[a].eventWasConsumed(e);
			}else{
				if(controls[a].processEvent(e,this.vcp.transformToAbstract(e.getPoint()),this.vcp,screenTransform,rendererTransform,false)){
					handled=true;
				}
			}
		}
		this.vcp.setContentCursor((Cursor)this.vcp.cursorTable.get(new Integer(VisualCanvasPanel.NO_MODE)));
		return handled;
	}

	/**
	 * This method indicates the VisualComponent under the mouse,
	 * if isIndicating is true and it is not selected.
	 * Every other indicated VisualComponent is un-indicated.
	 */
	public void indicateComponent(MouseEvent e){
		Point2D p=vcp.transformToAbstract(e.getPoint());
		VisualCanvas canvas=vcp.getCanvas();
		VisualComponent c=vcp.getComponentAtPoint(p,false);
		Repaintable repaintable=vcp.getRepaintable();
		// A component is indicated only when it is not selected and not already indicated, which
		// avoids repeating repaints while the mouse stays over it.
		if(c!=null && isIndicating && !c.isSelected() && !c.isIndicated()){
			//Indicate a component that is not selected and not already indicated
			c.setIndicated(true);
			repaintable.repaint(c);
		}
		//If the component at p is not the canvas, and the canvas
		//is indicated, then un-indicate the canvas
		if(canvas!=c){
			if(canvas!=null && canvas.isIndicated()){
				canvas.setIndicated(false);
				repaintable.repaint(canvas);
			}
		}
		//Un-indicate every child of the canvas that is not the component at p
		if(canvas!=null){for(int a=canvas.getRealChildCount()-1;a>=0;a--){
			VisualMember m=(VisualMember)canvas.getChildAt(a);
			if(m!=c){
				if(m.isIndicated()){
					m.setIndicated(false);
					repaintable.repaint(m);
				}
			}
		}}
	}
}
