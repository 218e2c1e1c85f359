/*
 * Lets the user crop one selected visual member on a canvas panel by editing a rectangular clip
 * through eight handles. A property listener watches the panel's mode; on entering cropping mode
 * it hides the transform controls and binds a member, and a later selection change, a
 * clip-removing action, Enter or Delete leaves the mode. A mouse press picks a handle, the clip
 * interior or neither; the drags that follow resize the clip against the opposite corner or edge,
 * move it, or go to a normal listener fetched from the document editor. Each clip edit goes
 * through setCropping as an action keyed by the press time, and paint rebuilds the handle polygons
 * that the hit tests read, so no handle can be hit before the first overlay paint.
 */
package com.t4l.visual.controls;

import com.t4l.action.LockedException;
import com.t4l.awt.Polygon2D;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetClipAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class VisualCropControls extends VisualComponentControls
	implements KeyListener, MouseListener, MouseMotionListener	{
	/**
	 * The panel whose mode, selection, transforms and repaints these handlers use; paint receives
	 * its own vcp parameter, which shadows this field there.
	 */
	VisualCanvasPanel vcp;
	
	/**Whether or not this object is currently in cropping mode.
	*/
	boolean inCroppingMode = false;
	/**
	Refers the index of the handle that the mouse is over,
	or -1 if there is no such handle. Handle numbering:
	NW : 0
	N : 1
	NE : 2
	W : 3
	E : 4
	SW : 5
	S : 6
	SE : 7
	*/
	int indicatedHandle = -1;
	/**
	Refers the index of the selected handle, or -1 there is no handle selected.
	*/
	int selectedHandle = -1;
	/**
	 * Controller for the input this class does not handle itself. It is read from the document
	 * editor under a fixed key on each mode transition, so it is null until the first transition
	 * and must be set before any forwarding handler runs.
	 */
	NormalVCPListener normalVCPListener;
	
	/**Tracks the mode and deals with changes in it.
	*/
	PropertyChangeListener propertyListener = new PropertyChangeListener()	{
		public void propertyChange(PropertyChangeEvent e)	{
			// Saved so that the work below runs only on a transition into or out of cropping mode,
			// not on every property change.
			boolean wasInCroppingMode = inCroppingMode;
			String name = e.getPropertyName();
			if (name.equals("mode"))	{
				// Only the mode property updates the flag; other properties leave it unchanged and
				// so fall through without effect.
				inCroppingMode = vcp.getMode() == VisualCanvasPanel.CROPPING_MODE;
			}
			if ( wasInCroppingMode != inCroppingMode )	{
 				normalVCPListener = (NormalVCPListener) vcp.getDocumentEditor().get("normal vcp listener key", null);
				
				// Transform controls stay hidden for the whole time the panel is in cropping mode
				// and are made visible again on leaving it.
				VisualComponentControls[] controls = vcp.getVisualComponentControls();
				for ( int index = 0; index < controls.length; index++)	{
					if ( controls[index] instanceof VisualTransformControls)	{
						VisualTransformControls transformControls = (VisualTransformControls)controls[index];
						transformControls.setVisible(! inCroppingMode);
					}
				}
				
				// Entering binds theMember and may give it a default clip; leaving needs no
				// further work here.
				if ( inCroppingMode ) proofSelection();
				
				return;
			}
		}
	};

	/**
	 * The member being cropped, bound by proofSelection and read by the drag, key, action and
	 * paint handlers.
	 */
	VisualMember theMember = null;
	
	/**
	 * Binds theMember to the leading selection if that is a member. Otherwise it takes the last
	 * member in the selection array, because the loop keeps overwriting. With no member at all it
	 * switches the panel to no mode, which runs the property listener again and leaves cropping. A
	 * member without a clip gets one before the selection is narrowed to that member alone.
	 */
	private void proofSelection()	{
		Object obj = vcp.getSelectionModel().getLeadingSelection();
		theMember = null;
		if ( obj instanceof VisualMember ) theMember = (VisualMember)obj;
		if ( theMember == null)	{
			Object[] selection = vcp.getSelectionModel().getSelection();
			for ( int index = 0; index < selection.length; index++)	{
				if ( selection[index] instanceof VisualMember )	{
					theMember = (VisualMember)selection[index];
				}
			}
		}
		if ( theMember == null )	{
			// If no member selected, go to no mode.
			vcp.setMode(VisualCanvasPanel.NO_MODE);
		} else	{
			// Default clip worked through: bounds (0,0,100,50) become (20,10,60,30), offset by 0.2
			// of the width and height and sized to 0.6 of each.
			if ( theMember.getClipping() == null )	{
				// Set the clipping to 60% of the bounds centered.
				Rectangle2D r = theMember.getBounds(false);
				double x = r.getX();
				double y = r.getY();
				r.setFrame(
					x + r.getWidth()*.2,
					y + r.getHeight()*.2,
					r.getWidth()*.6,
					r.getHeight()*.6);
				setCropping(r);
			}
			vcp.getRepaintable().repaint(theMember);
			// The flag is cleared around setSelection so that selectionListener ignores the change
			// event this causes; with the flag set, it would switch the panel straight back to no
			// mode.
			inCroppingMode = false;
			vcp.getSelectionModel().setSelection(new Object[] {theMember});
			inCroppingMode = true;
		}
	}
	
	/**
	 * Replaces the member's clip with the given rectangle as a polygon, or removes it when r is
	 * null, by performing a SetClipAction through the editor's action manager. The action carries
	 * eventKey, which holds the same press timestamp for every edit in one drag and is null
	 * outside a gesture. A LockedException is printed and not rethrown.
	 */
	public void setCropping(Rectangle2D r)	{
		Polygon2D p = null;
		if (r != null)	{
			p = new Polygon2D.Float();
			p.append(r);
		}
		try	{
			SetClipAction action = new SetClipAction(vcp.getDocumentEditor(), theMember, p, false, eventKey );
			vcp.getDocumentEditor().getActionManager().perform(action);
		} catch(LockedException e)	{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Any selection change while cropping ends the mode; proofSelection clears inCroppingMode
	 * around its own setSelection call so that its change is not counted.
	 */
	ChangeListener selectionListener = new ChangeListener()	{
		public void stateChanged(ChangeEvent e)	{
			if ( ! inCroppingMode ) return;
		
			vcp.setMode(VisualCanvasPanel.NO_MODE);
		}
	};

	/**An action listener for the VCP's action manager.
	If an action left our member without a clipping,
	cropping mode is quit.
	*/
	ActionListener actionListener = new ActionListener()	{
		// Runs after each action the editor's action manager performs, including the ones
		// setCropping performs, so any action that leaves the member without a clip ends cropping.
		public void actionPerformed(ActionEvent e)	{
			if ( ! inCroppingMode ) return;
			if ( theMember.getClipping() == null )	{
				vcp.setMode(VisualCanvasPanel.NO_MODE);
			}
		}
	};
	
	
	

	
	/**
	*  Constructor for the VisualCropControls object
	*/
	public VisualCropControls(VisualCanvasPanel vcp)	{
		// Registers on the panel's properties, its selection model and the editor's action
		// manager. The preference manager is kept because calculateHandleShapes sizes the handles
		// from it.
		this.vcp = vcp;
		vcp.addPropertyChangeListener(propertyListener);
		vcp.getSelectionModel().addChangeListener(selectionListener);
		this.prefs = vcp.getDocumentEditor().getPreferenceManager();
		vcp.getDocumentEditor().getActionManager().addActionListener(actionListener);
	}


	/**
	 * Reports no hit for any component or point.
	 */
	public boolean contains(VisualComponent c, Point2D virtualPt, VisualCanvasPanel vcp)	{
		return false;
	}

	/**
	 * Last drag point, in the member's untransformed coordinates.
	 */
	Point2D lastPoint = null;
	
	/**When set to true, this indicates that the mouse has
	*	been pressed over the crop rect and we're dragging the
	*	crop rect around the content.
	*/
	boolean draggingCropRect;
	

	/**
	 * We only worry about drag events over our handles
	 * or over the crop rectangle.
	*/
	public void mouseDragged(MouseEvent e)	{
		// A press that began outside both the handles and the clip bounds hands the whole drag to
		// the normal listener.
		if ( delegating )	{
			normalVCPListener.mouseDragged(e);
			return;
		}
		// Moving the clip: the point is taken into the member's own coordinates, and the clip
		// bounds shift by the change since lastPoint. Example: lastPoint (10,10) and new point
		// (13,8) move bounds (20,20,50,40) to (23,18,50,40). The clip becomes that rectangle, and
		// lastPoint advances so the next event adds only the new motion.
		if ( draggingCropRect )	{
			Point2D p = vcp.transformToAbstract(e.getPoint());
			theMember.getInverseTransform().transform(p, p);
			Shape s = theMember.getClipping();
			if ( s != null )	{
				Rectangle2D r = s.getBounds2D();
				if ( lastPoint != null )	{
					double dx2 = p.getX() - lastPoint.getX();
					double dy2 = p.getY() - lastPoint.getY();
					r.setFrame(r.getX() + dx2, r.getY() + dy2,
						r.getWidth(), r.getHeight());
					setCropping(r);
				}
				lastPoint = p;
				vcp.getRepaintable().repaint(theMember);
				return;
			}
			throw new NullPointerException("The clipping was null.");
		}
		// Adding the press offset turns the cursor position into the handle's own corner or edge
		// point, so where inside the handle the press landed does not shift the edge. The result
		// is then mapped into the member's untransformed coordinates, where the clip bounds live.
		Point2D p = new Point2D.Double(e.getPoint().x + dx, e.getPoint().y + dy);
		p = vcp.transformToAbstract(p);
		p = theMember.getInverseTransform().transform(p, p);
		Shape s = theMember.getClipping();
		if ( s != null)	{
			Rectangle2D r = s.getBounds2D();
			// anchor holds the part of the clip that stays fixed: the opposite corner as an empty
			// rectangle for corner handles, or the whole opposite edge for side handles. Adding p
			// to it at the end yields the new clip bounds.
			Rectangle2D anchor = new Rectangle2D.Float();

			// NW anchors at SE. Crossing past the anchor on both axes turns the grab into SE (7),
			// on x only into NE (2), and on y only into SW (5). Each switch toggles the matching
			// flip flags so that later drag events use the new handle's anchor and cursor.
			if ( selectedHandle == 0 )	{
				anchor.setFrame(r.getX()+r.getWidth(), r.getY()+r.getHeight(), 0d, 0d);
				if ( (p.getX() > r.getX() + r.getWidth()) &&
						(p.getY() > r.getY() + r.getHeight()) )	{
					selectedHandle = 7;
					flippedV = ! flippedV;
					flippedH = ! flippedH;
				} else	{
					if ( p.getX() > r.getX() + r.getWidth() )	{
						selectedHandle = 2;
						flippedH = ! flippedH;
					} else	{
						if ( p.getY() > r.getY() + r.getHeight()) {
							selectedHandle = 5;
							flippedV = ! flippedV;
						}
					}
				}
			} else if ( selectedHandle == 1 )	{
				// Side handles pin p to the middle of the edge on the other axis, so the union
				// with the edge anchor keeps the full width. Example: r=(10,10,40,20) dragged N to
				// y=5 gives an anchor from (10,30) to (50,30) and p=(30,5), so the new bounds are
				// (10,5,40,25). Passing below the bottom edge switches to S (6).
				anchor.setFrame(r.getX(), r.getY()+r.getHeight(), 0d, 0d);
				anchor.add(r.getX()+r.getWidth(), r.getY()+r.getHeight());
				p.setLocation(r.getX()+r.getWidth()/2d, p.getY());
				if ( p.getY() > r.getY() + r.getHeight())	{
					selectedHandle = 6;
					flippedV = ! flippedV;
				}
			} else if ( selectedHandle == 2 )	{
				// NE anchors at SW; crossing left and below makes it SW (5), left only NW (0),
				// below only SE (7).
				anchor.setFrame(r.getX(), r.getY()+r.getHeight(), 0d, 0d);
				if ( ((p.getX() < r.getX())) &&
						(p.getY() > r.getY() + r.getHeight()))	{
					selectedHandle = 5;
					flippedV = ! flippedV;
					flippedH = ! flippedH;
				} else	{
					if (p.getX() <  r.getX() )	{
						selectedHandle = 0;
						flippedH = ! flippedH;
					} else	{
						if ( p.getY() > r.getY() + r.getHeight() )	{
							selectedHandle = 7;
							flippedV = ! flippedV;
						}
					}
				}
			} else if ( selectedHandle == 3 )	{
				// W anchors to the whole right edge and keeps the height; passing the right edge
				// switches to E (4).
				anchor.setFrame(r.getX()+r.getWidth(), r.getY(), 0d, 0d);
				anchor.add(r.getX()+r.getWidth(), r.getY()+r.getHeight());
				p.setLocation(p.getX(), r.getY()+r.getHeight()/2d);
				if ( p.getX() > r.getX() + r.getWidth())	{
					selectedHandle = 4;
					flippedH = ! flippedH;
				}
			} else if ( selectedHandle == 4 )	{
				// E anchors to the whole left edge; passing it switches to W (3).
				anchor.setFrame(r.getX(), r.getY(), 0d, 0d);
				anchor.add(r.getX(), r.getY()+r.getHeight());
				p.setLocation(p.getX(), r.getY()+r.getHeight()/2d);
				if ( p.getX() < r.getX())	{
					selectedHandle = 3;
					flippedH = ! flippedH;
				}
			} else if ( selectedHandle == 5 )	{
				// SW anchors at NE; crossing right and above makes it NE (2), right only SE (7),
				// above only NW (0).
				anchor.setFrame(r.getX()+r.getWidth(), r.getY(), 0d, 0d);
				if ( (p.getX() > r.getX() + r.getWidth() &&
						(p.getY() < r.getY())) )	{
					selectedHandle = 2;
					flippedV = ! flippedV;
					flippedH = ! flippedH;
				} else	{
					if ( p.getX() > r.getX() + r.getWidth() )	{
						selectedHandle = 7;
						flippedH = ! flippedH;
					} else	{
						if ( p.getY() < r.getY() )	{
							selectedHandle = 0;
							flippedV = ! flippedV;
						}
					}
				}
			} else if ( selectedHandle == 6 )	{
				// S anchors to the whole top edge; rising above it switches to N (1).
				anchor.setFrame(r.getX(), r.getY(), 0d, 0d);
				anchor.add(r.getX()+r.getWidth(), r.getY());
				p.setLocation(r.getX()+r.getWidth()/2d, p.getY());
				if ( p.getY() < r.getY() )	{
					selectedHandle = 1;
					flippedV = ! flippedV;
				}
			} else if ( selectedHandle == 7){
				// SE anchors at NW; crossing left and above makes it NW (0), left only SW (5),
				// above only NE (2).
				anchor.setFrame(r.getX(), r.getY(), 0d, 0d);
				if ( (p.getX() < r.getX() && (p.getY() < r.getY())))	{
					selectedHandle = 0;
					flippedV = ! flippedV;
					flippedH = ! flippedH;
				} else	{
					if ( p.getX() < r.getX() )	{
						selectedHandle = 5;
						flippedH = ! flippedH;
					} else	{
						if ( p.getY() < r.getY() )	{
							selectedHandle = 2;
							flippedV = ! flippedV;
						}
					}
				}
			}
			// The cursor chosen at the press is passed through flip with the flags gathered during
			// this drag; mousePressed resets both flags at each press.
			vcp.setContentCursor(flip(workingCursor, flippedH, flippedV));
			// Rectangle2D.add grows the anchor to include p on whichever side p lies, so the
			// result has non-negative width and height even right after a crossing.
			anchor.add(p);
			setCropping(anchor);
			vcp.getRepaintable().repaint(theMember);
		} else	{
			throw new NullPointerException("The clipping was null.");
		}
	}

	/**
	 * Mirrors a resize cursor by its type, returning an entry from the shared cursors array, which
	 * is in handle order. Corner cursors react to either flag or both; edge cursors react only to
	 * the flag on their own axis. A null cursor, two false flags or an unlisted type returns the
	 * cursor as given. Example: an NW cursor with only flipHorizontal becomes cursors[2], the NE
	 * cursor.
	 */
	private Cursor flip(Cursor cursor, boolean flipVertical, boolean flipHorizontal)	{
		if (cursor != null && (flipHorizontal ||	flipVertical))	{
			int type = cursor.getType();
			if ( type == Cursor.NW_RESIZE_CURSOR )	{
				if ( flipHorizontal && flipVertical ) return cursors[7];
				else if ( flipHorizontal) return cursors[2];
				else if ( flipVertical) return cursors[5];
			} else if ( type == Cursor.NE_RESIZE_CURSOR )	{
				if ( flipHorizontal && flipVertical ) return cursors[5];
				else if ( flipHorizontal) return cursors[0];
				else if ( flipVertical) return cursors[7];
			} else if ( type == Cursor.SW_RESIZE_CURSOR )	{
				if ( flipHorizontal && flipVertical ) return cursors[2];
				else if ( flipHorizontal) return cursors[7];
				else if ( flipVertical) return cursors[0];
			} else if ( type == Cursor.SE_RESIZE_CURSOR )	{
				if ( flipHorizontal && flipVertical ) return cursors[0];
				else if ( flipHorizontal) return cursors[5];
				else if ( flipVertical) return cursors[2];
			} else if ( type == Cursor.N_RESIZE_CURSOR )	{
				if ( flipVertical ) return cursors[6];
			} else if ( type == Cursor.S_RESIZE_CURSOR)	{
				if ( flipVertical ) return cursors[1];
			} else if ( type == Cursor.E_RESIZE_CURSOR)	{
				if ( flipHorizontal ) return cursors[3];
			} else if ( type == Cursor.W_RESIZE_CURSOR)	{
				if ( flipHorizontal ) return cursors[4];
			}
		}
		
		return cursor;
	}

	/**
	 * Updates the hovered handle and repaints its area; when the pointer leaves a handle, the old
	 * one is repainted to drop its light-gray fill. When both indices are -1 nothing is repainted,
	 * so handles[-1] is never read. Off any handle the move is forwarded, and the cursor comes
	 * from getCursor, which gives null there.
	 */
	public void mouseMoved(MouseEvent e)	{
		int oldIndicatedHandle = indicatedHandle;
		indicatedHandle =  getHandle(e);
		if (indicatedHandle != -1)	{
			vcp.repaint(handles[indicatedHandle].getBounds());
		} else if (indicatedHandle != oldIndicatedHandle) {
			vcp.repaint(handles[oldIndicatedHandle].getBounds());
		}
		if ( indicatedHandle == -1)	{
			normalVCPListener.mouseMoved(e);
		}
		Cursor c = getCursor(e);
		vcp.setContentCursor(c);
	}
	
	/**
	 * Returns the lowest index whose polygon contains the event point, or -1. Entries are null
	 * until calculateHandleShapes first runs, and null entries are skipped.
	 */
	public int getHandle(MouseEvent e)	{
		Point p = e.getPoint();
		Point2D p2 = p;
		for ( int index = 0; index < handles.length; index++)	{
			if ( handles[index] != null )	{
				if ( handles[index].contains(p2) ) return index;
			}
		}
		return -1;
	}

	/**
	 * Clicks, enters and exits go to the normal listener in every state, cropping or not.
	 */
	public void mouseClicked(MouseEvent e)	{
		normalVCPListener.mouseClicked(e);
	}

	public void mouseEntered(MouseEvent e)	{
		normalVCPListener.mouseEntered(e);
	}

	public void mouseExited(MouseEvent e)	{
		normalVCPListener.mouseExited(e);
	}

	/**Whether or not the event stuff is being delegated to
	the normal VCP controller.
	*/
	boolean delegating = false;

	/**Click location offsets
	*/
	double dx = 0d;
	double dy = 0d;


	/**
	 * Starts a new gesture and classifies the press as a handle grab, a clip move or a delegated
	 * press. The background job monitor is paused until release, and its prior state is saved so
	 * that release turns it back on only if it was active. eventKey takes the event timestamp, so
	 * each clip edit in this gesture carries the same key.
	 */
	public void mousePressed(MouseEvent e)	{
		flippedV = flippedH = false;
		wasBackgroundMonitorActive = JobManager.background.isActive();
		JobManager.background.setActive(false);
		workingCursor = null;
		
		draggingCropRect = false;
		delegating = false;
		eventKey = new Long(e.getWhen());
		clickLoc = vcp.transformToAbstract(e.getPoint());
		selectedHandle = getHandle(e);
		Shape s = theMember.getClipping();
		if ( s != null)	{
			Rectangle2D r = s.getBounds2D();
			if ( selectedHandle != -1 )	{
				workingCursor = getCursor(e);
				vcp.repaint(handles[selectedHandle].getBounds());
				
				// realPoint is the exact corner or edge midpoint of the clip bounds under the
				// chosen handle, in member coordinates. The member transform and then the canvas
				// transform carry it to the screen.
				Point2D realPoint = new Point2D.Float();
				switch ( selectedHandle )	{
					case 0:
						realPoint.setLocation(r.getX(), r.getY());
						break;
					case 1:
						realPoint.setLocation(r.getX()+r.getWidth()/2d, r.getY());
						break;
					case 2:
						realPoint.setLocation(r.getX()+r.getWidth(), r.getY());
						break;
					case 3:
						realPoint.setLocation(r.getX(), r.getY()+r.getHeight()/2d);
						break;
					case 4:
						realPoint.setLocation(r.getX()+r.getWidth(), r.getY()+r.getHeight()/2d);
						break;
					case 5:
						realPoint.setLocation(r.getX(), r.getY()+r.getHeight());
						break;
					case 6:
						realPoint.setLocation(r.getX()+r.getWidth()/2d, r.getY()+r.getHeight());
						break;
					case 7:
						realPoint.setLocation(r.getX()+r.getWidth(), r.getY()+r.getHeight());
						break;
				}
				AffineTransform t = theMember.getTransform();
				t.transform(realPoint, realPoint);
				realPoint = vcp.transformToScreen(realPoint);
				// Offset from the press to that point. Example: a handle point on screen at
				// (100,50) with a press at (97,53) gives dx=3 and dy=-3. mouseDragged adds these
				// back, so the dragged edge starts exactly where it was.
				dx = realPoint.getX() - e.getPoint().x;
				dy = realPoint.getY() - e.getPoint().y;
			}
			
			if ( selectedHandle == -1 )	{
				Point2D p = vcp.transformToAbstract(e.getPoint());
				theMember.getInverseTransform().transform(p, p);
				// Containment in the bounds rectangle, not in the clip shape itself, decides a
				// move. Anywhere else, the press goes to the normal listener, and so do the drags
				// and the release that follow it.
				if ( r.contains(p) )	{
					lastPoint = p;
					draggingCropRect = true;
				} else	{
					// This is not in our handles, nor our clip. Pass the
					// press to the normal VCP's controller.
					delegating = true;
					
					normalVCPListener.mousePressed(e);
				}
			} else {
				// We are now on one of our handles, so the
				// indicated handle is cleared.
				if ( indicatedHandle != -1 )	{
					// The selected handle was already repainted above, so only a different hovered
					// handle needs repainting to lose its highlight.
					if ( indicatedHandle != selectedHandle )	{
						vcp.repaint(handles[indicatedHandle].getBounds());
					}
					indicatedHandle = -1;
				}
				delegating = false;
			}
		} else {
			throw new NullPointerException("The clipping was null.");
		}
	}

	/**Our workingCursor, which might be null if we're not working.
	*/
	Cursor workingCursor;

	/**The key associated with the mouse press event
	that we assign to each edit of the clipping. When
	the drags stop and we get a mouse released, we
	set this back to null.
	*/
	Long eventKey = null;

	/**
	 * Monitor state saved at the press for mouseReleased.
	 */
	boolean wasBackgroundMonitorActive = false;

	/**
	 * Press point in the canvas's abstract coordinates; cleared on release.
	 */
	Point2D clickLoc;
	
	/**
	 * Ends the gesture: it clears the edit key and drag state and restores the background monitor.
	 * The release is forwarded only when the press was, and the selected handle is repainted to
	 * drop its gray fill. delegating and draggingCropRect keep their values until the next press.
	 */
	public void mouseReleased(MouseEvent e)	{
		clickLoc = null;
		eventKey = null;
		if (delegating) normalVCPListener.mouseReleased(e);
		if (selectedHandle != -1)	{
			vcp.repaint(handles[selectedHandle].getBounds());
		}
		selectedHandle = -1;
		lastPoint = null;
		if ( wasBackgroundMonitorActive ) JobManager.background.setActive(true);
	}

	/**
	 * Outside cropping mode keys are ignored, not even forwarded. Enter leaves the mode and keeps
	 * the clip. Delete or Backspace first removes the clip and then leaves. Other keys go to the
	 * normal listener.
	 */
	public void keyPressed(KeyEvent e)	{
		if ( ! inCroppingMode ) return;
		if ( e.getKeyCode() == KeyEvent.VK_ENTER)	{
			vcp.setMode(VisualCanvasPanel.NO_MODE);
		} else if ( (e.getKeyCode() == KeyEvent.VK_DELETE) ||  (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) )	{
			setCropping(null);
			vcp.setMode(VisualCanvasPanel.NO_MODE);
		} else	{
			normalVCPListener.keyPressed(e);
		}
	}
	
	/**
	 * Released and typed keys are forwarded in every mode.
	 */
	public void keyReleased(KeyEvent e)	{
		normalVCPListener.keyReleased(e);
	}
	

	public void keyTyped(KeyEvent e)	{
		normalVCPListener.keyTyped(e);
	}

	public void eventWasConsumed(AWTEvent e)	{
	}
	

	/**
	 * One polygon per handle in the numbering above. Each is built from clip corners mapped by the
	 * panel's and the member's transforms and rebuilt in place on each overlay paint; entries stay
	 * null until then.
	 */
	Polygon2D handles[] = new Polygon2D.Float[8];

	/**Sets the handles so that they are properly located
	around the four given corners.
	*/
	private void calculateHandleShapes(
			Point2D upperLeft, Point2D upperRight,
			Point2D lowerLeft, Point2D lowerRight
		)	{
		
		// Each polygon is cleared before points are added, so a handle skipped below for lack of
		// room keeps no old outline from an earlier paint.
		for ( int index = 0; index < handles.length; index++)	{
			if ( handles[index] == null ) handles[index] = new Polygon2D.Float();
			handles[index].reset();
		}

		Point2D upperMiddle = VisualTransformControls.midpoint(upperLeft, upperRight);
		Point2D lowerMiddle = VisualTransformControls.midpoint(lowerLeft, lowerRight);
		Point2D leftMiddle = VisualTransformControls.midpoint(upperLeft, lowerLeft);
		Point2D rightMiddle = VisualTransformControls.midpoint(upperRight, lowerRight);

		// handleWidth, and with it halfHandleWidth, starts at zero, and the checks below only set
		// it to a value that is also zero, so both widths stay zero for the corner handles.
		// handleHeight comes from controlSize: the default 10 gives 10/10+6.5=7.5, truncated to 7.
		int handleWidth = 0;
		float halfHandleWidth = handleWidth;
		int handleHeight = (int) ((prefs.getFloat("controlSize", 10f)/10)+6.5f);
		double w = upperLeft.distance(upperRight);
		if ( (2f*halfHandleWidth) > (w-2) )	{
			halfHandleWidth = (float) Math.max( (double)0f, w/2d-1d);
		}
		double h = upperLeft.distance(lowerLeft);
		float middleHalfHandleWidth = halfHandleWidth;
		if ( (2f*middleHalfHandleWidth) > (h-2) )	{
			middleHalfHandleWidth = (float) Math.max( (double)0f, h/2d-1d);
		}

		// Get the rotation of the top edge.
		double hAngle = Math.atan2(upperRight.getY()-upperLeft.getY(), upperRight.getX()-upperLeft.getX());
		// hAngle is the direction of the top edge, and vAngle runs from lower-right up to
		// upper-right. Positive offsets along it therefore point beyond the top edge, and negative
		// ones beyond the bottom.
		double vAngle = Math.atan2(upperRight.getY()-lowerRight.getY(), upperRight.getX()-lowerRight.getX());
		double hCos = Math.cos(hAngle);
		double hSin = Math.sin(hAngle);
		double vSin = Math.sin(vAngle);
		double vCos = Math.cos(vAngle);

		// Upper left corner
		handles[0].addPoint(upperLeft.getX(), upperLeft.getY() );
		// With both widths zero, each corner polygon reduces to a square of side handleHeight
		// outside the corner. For an unrotated clip the NW square runs up and to the left of the
		// corner, and the last point repeats the first to close the outline.
		handles[0].addPoint(upperLeft.getX() + halfHandleWidth*hCos, upperLeft.getY() + halfHandleWidth*hSin);
		handles[0].addPoint(upperLeft.getX() + halfHandleWidth*hCos + handleHeight*vCos, upperLeft.getY() + halfHandleWidth*hSin + handleHeight*vSin);
		handles[0].addPoint(upperLeft.getX() - handleHeight*hCos + handleHeight*vCos, upperLeft.getY() - handleHeight*hSin + handleHeight*vSin);
		handles[0].addPoint(upperLeft.getX() - handleHeight*hCos - middleHalfHandleWidth*vCos, upperLeft.getY() - handleHeight*hSin - middleHalfHandleWidth*vSin);
		handles[0].addPoint(upperLeft.getX() - middleHalfHandleWidth*vCos, upperLeft.getY() - middleHalfHandleWidth*vSin);
		handles[0].addPoint(upperLeft.getX(), upperLeft.getY() );

		// Upper right corner
		handles[2].addPoint(upperRight.getX(), upperRight.getY() );
		handles[2].addPoint(upperRight.getX() - halfHandleWidth*hCos, upperRight.getY() - halfHandleWidth*hSin);
		handles[2].addPoint(upperRight.getX() - halfHandleWidth*hCos + handleHeight*vCos, upperRight.getY() - halfHandleWidth*hSin + handleHeight*vSin);
		handles[2].addPoint(upperRight.getX() + handleHeight*hCos + handleHeight*vCos, upperRight.getY() + handleHeight*hSin + handleHeight*vSin);
		handles[2].addPoint(upperRight.getX() + handleHeight*hCos - middleHalfHandleWidth*vCos, upperRight.getY() + handleHeight*hSin - middleHalfHandleWidth*vSin);
		handles[2].addPoint(upperRight.getX() - middleHalfHandleWidth*vCos, upperRight.getY() - middleHalfHandleWidth*vSin);
		handles[2].addPoint(upperRight.getX(), upperRight.getY() );


		// Lower left corner
		handles[5].addPoint(lowerLeft.getX(), lowerLeft.getY() );
		handles[5].addPoint(lowerLeft.getX() + halfHandleWidth*hCos, lowerLeft.getY() + halfHandleWidth*hSin);
		handles[5].addPoint(lowerLeft.getX() + halfHandleWidth*hCos - handleHeight*vCos, lowerLeft.getY() + halfHandleWidth*hSin - handleHeight*vSin);
		handles[5].addPoint(lowerLeft.getX() - handleHeight*hCos - handleHeight*vCos, lowerLeft.getY() - handleHeight*hSin - handleHeight*vSin);
		handles[5].addPoint(lowerLeft.getX() - handleHeight*hCos + middleHalfHandleWidth*vCos, lowerLeft.getY() - handleHeight*hSin + middleHalfHandleWidth*vSin);
		handles[5].addPoint(lowerLeft.getX() + middleHalfHandleWidth*vCos, lowerLeft.getY() + middleHalfHandleWidth*vSin);
		handles[5].addPoint(lowerLeft.getX(), lowerLeft.getY() );


		// Lower right corner
		handles[7].addPoint(lowerRight.getX(), lowerRight.getY() );
		handles[7].addPoint(lowerRight.getX() - halfHandleWidth*hCos, lowerRight.getY() - halfHandleWidth*hSin);
		handles[7].addPoint(lowerRight.getX() - halfHandleWidth*hCos - handleHeight*vCos, lowerRight.getY() - halfHandleWidth*hSin - handleHeight*vSin);
		handles[7].addPoint(lowerRight.getX() + handleHeight*hCos - handleHeight*vCos, lowerRight.getY() + handleHeight*hSin - handleHeight*vSin);
		handles[7].addPoint(lowerRight.getX() + handleHeight*hCos + middleHalfHandleWidth*vCos, lowerRight.getY() + handleHeight*hSin + middleHalfHandleWidth*vSin);
		handles[7].addPoint(lowerRight.getX() + middleHalfHandleWidth*vCos, lowerRight.getY() + middleHalfHandleWidth*vSin);
		handles[7].addPoint(lowerRight.getX(), lowerRight.getY() );

		// Same formula as handleHeight, so side handles use 7 at the default preference.
		handleWidth = (int) ((prefs.getFloat("controlSize", 10f)/10)+6.5f);

		// Top and bottom middle handles need an edge longer than two handle widths. Their half
		// width is 3.75 at the default, replaced by max(0,(w-2*handleWidth)/2-2) whenever that is
		// below handleWidth: w=20 gives 1, w=30 gives 6, and w=16 gives 0. Half widths of 0.5 or
		// less leave the polygons empty.
		if ( w > 2*handleWidth )	{
			halfHandleWidth = ( handleWidth+.5f)/2f;
			if ( ((w-2*handleWidth)/2d-2d) < handleWidth )	{
				halfHandleWidth = (float) Math.max( (double)0f, (w-2*handleWidth)/2d-2d);
			}
			if ( halfHandleWidth > .5d) 	{
				// Upper middle
				handles[1].addPoint(upperMiddle.getX() + halfHandleWidth*hCos, upperMiddle.getY() + halfHandleWidth*hSin);
				handles[1].addPoint(upperMiddle.getX() - halfHandleWidth*hCos, upperMiddle.getY() - halfHandleWidth*hSin);
				handles[1].addPoint(upperMiddle.getX() - halfHandleWidth*hCos + handleHeight*vCos, upperMiddle.getY() - halfHandleWidth*hSin + handleHeight*vSin);
				handles[1].addPoint(upperMiddle.getX() + halfHandleWidth*hCos + handleHeight*vCos, upperMiddle.getY() + halfHandleWidth*hSin + handleHeight*vSin);
				handles[1].addPoint(upperMiddle.getX() + halfHandleWidth*hCos, upperMiddle.getY() + halfHandleWidth*hSin);


				// Lower middle

				handles[6].addPoint(lowerMiddle.getX() + halfHandleWidth*hCos, lowerMiddle.getY() + halfHandleWidth*hSin);
				handles[6].addPoint(lowerMiddle.getX() - halfHandleWidth*hCos, lowerMiddle.getY() - halfHandleWidth*hSin);
				handles[6].addPoint(lowerMiddle.getX() - halfHandleWidth*hCos - handleHeight*vCos, lowerMiddle.getY() - halfHandleWidth*hSin - handleHeight*vSin);
				handles[6].addPoint(lowerMiddle.getX() + halfHandleWidth*hCos - handleHeight*vCos, lowerMiddle.getY() + halfHandleWidth*hSin - handleHeight*vSin);
				handles[6].addPoint(lowerMiddle.getX() + halfHandleWidth*hCos, lowerMiddle.getY() + halfHandleWidth*hSin);
			}
		}

		// Same sizing for the left and right middle handles, measured along the side length h.
		if ( h > 2*handleWidth )	{
			middleHalfHandleWidth=  ( handleWidth+.5f)/2f;
			if ( ((h-2*handleWidth)/2d-2d) < handleWidth )	{
				middleHalfHandleWidth = (float) Math.max( (double)0f, (h-2*handleWidth)/2d-2d);
			}


			if ( middleHalfHandleWidth > .5d )		{
				// Left middle
				handles[3].addPoint(leftMiddle.getX() + middleHalfHandleWidth*vCos, leftMiddle.getY() + middleHalfHandleWidth*vSin);
				handles[3].addPoint(leftMiddle.getX() - middleHalfHandleWidth*vCos, leftMiddle.getY() - middleHalfHandleWidth*vSin);
				handles[3].addPoint(leftMiddle.getX() - middleHalfHandleWidth*vCos - handleHeight*hCos, leftMiddle.getY() - middleHalfHandleWidth*vSin - handleHeight*hSin);
				handles[3].addPoint(leftMiddle.getX() + middleHalfHandleWidth*vCos - handleHeight*hCos, leftMiddle.getY() + middleHalfHandleWidth*vSin - handleHeight*hSin);
				handles[3].addPoint(leftMiddle.getX() + middleHalfHandleWidth*vCos, leftMiddle.getY() + middleHalfHandleWidth*vSin);

				// Right middle

				handles[4].addPoint(rightMiddle.getX() + middleHalfHandleWidth*vCos, rightMiddle.getY() + middleHalfHandleWidth*vSin);
				handles[4].addPoint(rightMiddle.getX() - middleHalfHandleWidth*vCos, rightMiddle.getY() - middleHalfHandleWidth*vSin);
				handles[4].addPoint(rightMiddle.getX() - middleHalfHandleWidth*vCos + handleHeight*hCos, rightMiddle.getY() - middleHalfHandleWidth*vSin + handleHeight*hSin);
				handles[4].addPoint(rightMiddle.getX() + middleHalfHandleWidth*vCos + handleHeight*hCos, rightMiddle.getY() + middleHalfHandleWidth*vSin + handleHeight*hSin);
				handles[4].addPoint(rightMiddle.getX() + middleHalfHandleWidth*vCos, rightMiddle.getY() + middleHalfHandleWidth*vSin);
			}
		}
	}



	/**
	 * Depth counter that keeps paint from re-entering itself through the normal listener's paint.
	 */
	private int recursionCtr = 0;
	private static final AffineTransform identityTransform = new AffineTransform();

	/**
	 * In cropping mode it draws the cropped member twice, draws the handle overlay, and hands
	 * other components to the normal listener. It returns whether something was drawn here or by
	 * that listener.
	 */
	public boolean paint(
			Graphics2D g, VisualComponent c,
			VisualCanvasPanel vcp,
			AffineTransform screenTransform,
			AffineTransform abstractTransform
		) {
		if ( inCroppingMode )	{
			if ( c == theMember )	{
				Shape clipping = theMember.getClipping();
				if ( clipping != null )	{
					// The lock state is saved and restored around the temporary removal of the
					// clip.
					boolean wasLocked = c.isLocked();
					theMember.setLocked(false);
					
					float alpha = theMember.getAlpha();

					// The unclipped member is drawn at 40% of its own alpha, so 1.0 becomes 0.4
					// and 0.5 becomes 0.2. The clipped member is then drawn normally over that
					// faded copy.
					theMember.setClipping(null);
					alpha *= .4f;
					Composite oldComposite = g.getComposite();
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
					g.setTransform(abstractTransform);
					theMember.paint(g, false);
					g.setComposite(oldComposite);
					theMember.setClipping(clipping,false);
					theMember.setLocked(wasLocked);
					theMember.paint(g, false);
					return true;
				}
			}
			
			// A null component marks the overlay pass, which builds and draws the handles around
			// the clip bounds.
			if ( c == null && theMember != null )	{
				AffineTransform oldT = g.getTransform();
				g.transform(theMember.getTransform());
				Shape s = theMember.getClipping();
				if ( s != null )	{
					Rectangle2D bounds2D = s.getBounds2D();
					// Corners of the clip bounds, transformed to screen coordinates below.
					Point2D p1 = new Point2D.Double(
						bounds2D.getX(),
						bounds2D.getY()
					);
					Point2D p2 = new Point2D.Double(
						bounds2D.getX() + bounds2D.getWidth(),
						bounds2D.getY());
					Point2D p3 = new Point2D.Double(
						bounds2D.getX(),
						bounds2D.getY() + bounds2D.getHeight());
					Point2D p4 = new Point2D.Double(
						bounds2D.getX() + bounds2D.getWidth(),
						bounds2D.getY() + bounds2D.getHeight());
		
					// The panel's transform combined with the member's maps the clip-bound
					// corners, so the handles follow the member's rotation and scaling while their
					// size stays the preference-based one.
					AffineTransform t = new AffineTransform(vcp.calculateTransform());
					t.concatenate(theMember.getTransform());
					
					t.transform(p1, p1);
					t.transform(p2, p2);
					t.transform(p3, p3);
					t.transform(p4, p4);
		
					calculateHandleShapes(
						p1, p2, p3, p4);
					
					// The graphics transform is reset to a pure translation by the screen
					// transform's offset before the handle polygons are drawn.
					g.setTransform(identityTransform);
					g.translate(screenTransform.getTranslateX(), screenTransform.getTranslateY());
					
					// The fill shows state: gray for the handle being dragged, light gray for
					// hover, white otherwise; every handle gets a black outline.
					for ( int index = 0; index < handles.length; index++)	{
						if ( handles[index] != null )	{
							if ( index == selectedHandle )	{
								g.setColor(Color.gray);
							} else if ( index == indicatedHandle )	{
								g.setColor(Color.lightGray);
							} else	{
								// Default background color of handle.
								g.setColor(Color.white);
							}
							g.fill(handles[index]);
							g.setColor(Color.black);
							g.draw(handles[index]);
						}
					}
					g.setTransform(oldT);
					return true;
				}
				return false;
			} else	{
				// Any other component, or the member without a clip, goes to the normal listener.
				// If that call reaches back here, the nested call returns false instead of
				// recursing.
				if ( recursionCtr > 0 ) return false;
				recursionCtr++;
				boolean painted = normalVCPListener.paint(g, c, vcp, screenTransform, abstractTransform);
				recursionCtr--;
				return painted;
			}
		} else return false;
	}

	/**
	 * Shared by all instances and filled lazily by getCursor; slots 0 to 7 follow the handle
	 * numbering, and slot 8 stays null.
	 */
	private static Cursor[] cursors;	
	
	/**
	Whether or not to flip the handles vertically or horizontally
	*/
	boolean flippedV = false;
	/**
	 * Toggled each time a drag crosses the anchor on the matching axis; cleared at each press.
	 */
	boolean flippedH = false;
	private PreferenceManager prefs;
	
	/**
	 * Returns false for every event.
	 */
	public boolean processEvent(
			AWTEvent e, Point2D virtualPt,
			VisualCanvasPanel vcp,
			AffineTransform screenVCPT,
			AffineTransform VCPT,
			boolean wasInScrollPane
		) {
		return false;
	}

	/**Get the appropriate cursor.
	*/
	public Cursor getCursor(MouseEvent e) {
		// Fills the shared cursor array on first use, so flip can rely on it for any cursor this
		// method has returned.
		if (cursors == null)	{
			cursors = new Cursor[9];			
			cursors[0] = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
			cursors[1] = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
			cursors[2] = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
			cursors[3] = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
			cursors[4] = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
			cursors[5] = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
			cursors[6] = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
			cursors[7] = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
		}
	
	// Unlike getHandle, the last matching handle wins where polygons overlap; null is returned
	// when none contains the point.
	Point p = new Point(e.getX(), e.getY());
		
		int index = -1;
		for ( int i = 0; i < handles.length; i++)	{
			if ( handles[i] != null )	{
				if ( handles[i].contains(p) ) {
					index = i;
				}
			}
		}
		
		if ( index == -1 ) return null;
		
		// Modify the cursor to match our rotation.
		if ( theMember != null )	{
			// Normalize the rotation.
			float rotation = theMember.getRotation();
			// Rotation is brought into 0 to 360 and then sorted into eighth-turns centered on
			// multiples of 45 degrees. At 337.5 or more no branch matches and the index stays as
			// it is, the same as near 0. Example: 100 degrees falls in the third bucket, so
			// rotate(index, 2) turns NW (0) into NE (2).
			while (rotation < 0f )
				rotation += 360f;
			while (rotation > 360f )
				rotation -= 360f;
			
			int i = index;
			if ( rotation < 22.5 )	{
				i = rotate(index,0);
			} else if ( rotation < 67.5 )	{
				i = rotate(index, 1);
			} else if ( rotation < 112.5 )	{
				i = rotate(index, 2);
			} else if ( rotation < 157.5 )	{
				i = rotate(index,3);
			} else if ( rotation < 202.5 )	{
				i = rotate(index,4);
			} else if ( rotation < 247.5 )	{
				i = rotate(index,5);
			} else if ( rotation < 292.5 )	{
				i = rotate(index,6);
			} else if ( rotation < 337.5 )	{
				i = rotate(index,7);
			}
			index = i;
		}
		// Indices are already 0 to 7 here, so the modulo leaves them unchanged.
		index = index % handles.length;
		return cursors[index];
	}

	
	/**Maps a handle index to the handle whose cursor applies
	after ctr eighth-turns of rotation.
	*/
	private int rotate(int index, int ctr)	{
		// Moves index ctr steps along the ring NW, N, NE, E, SE, S, SW, W, that is 0, 1, 2, 4, 7,
		// 6, 5, 3, wrapping at the end. Example: index 0 with ctr 3 lands on E (4), and W (3) with
		// ctr 1 wraps to NW (0). A ctr of 0 returns any index unchanged.
		if (ctr == 0 ) return index;
		if ( index == 0 )	{
			switch ( ctr )	{
				case 1: return 1;
				case 2: return 2;
				case 3: return 4;
				case 4: return 7;
				case 5: return 6;
				case 6: return 5;
				case 7: return 3;
			}
		} else if ( index == 1 )	{
			switch ( ctr )	{
				case 1: return 2;
				case 2: return 4;
				case 3: return 7;
				case 4: return 6;
				case 5: return 5;
				case 6: return 3;
				case 7: return 0;
			}
		} else if ( index == 2 )	{
			switch ( ctr )	{
				case 1: return 4;
				case 2: return 7;
				case 3: return 6;
				case 4: return 5;
				case 5: return 3;
				case 6: return 0;
				case 7: return 1;
			}
		} else if ( index == 3 )	{
			switch ( ctr )	{
				case 1: return 0;
				case 2: return 1;
				case 3: return 2;
				case 4: return 4;
				case 5: return 7;
				case 6: return 6;
				case 7: return 5;
			}
		} else if ( index == 4 )	{
			switch ( ctr )	{
				case 1: return 7;
				case 2: return 6;
				case 3: return 4;
				case 4: return 3;
				case 5: return 0;
				case 6: return 1;
				case 7: return 2;
			}
		} else if ( index == 5 )	{
			switch ( ctr )	{
				case 1: return 3;
				case 2: return 0;
				case 3: return 1;
				case 4: return 2;
				case 5: return 4;
				case 6: return 7;
				case 7: return 6;
			}
		} else if ( index == 6 )	{
			switch ( ctr )	{
				case 1: return 5;
				case 2: return 3;
				case 3: return 0;
				case 4: return 1;
				case 5: return 2;
				case 6: return 4;
				case 7: return 7;
			}
		} else if ( index == 7 )	{
			switch ( ctr )	{
				case 1: return 6;
				case 2: return 5;
				case 3: return 3;
				case 4: return 0;
				case 5: return 1;
				case 6: return 2;
				case 7: return 4;
			}
		}
		// Reached for an index outside 0 to 7 or a ctr outside 1 to 7.
		throw new RuntimeException("Unrecognized rotation combination i=" + index + " n=" + ctr);
	}
}
