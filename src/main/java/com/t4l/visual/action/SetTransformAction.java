/*
 * Sets a transform on each selected visual member, or composes one onto its current transform, as
 * an undoable step that can optionally keep the result inside its canvas. The public constructors
 * filter the input down to VisualMember objects and clone the members when no originals are given.
 * Every path ends in the array constructor, which copies the transforms and gives each original
 * copy its live member's ID. doWork resets each member to its original copy before applying its
 * transform, and undoWork restores from the same originals. Actions with an equal non-null
 * eventKey merge and keep the earliest originals.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;

/**
* This action is used to change the transform object on a VisualMember.
*/
public class SetTransformAction extends com.t4l.action.Action
{
	/**
	 * One transform per member, index-aligned with getChangedObjects. It is null only when the
	 * action is built from the objects alone, and then doWork records each object's state and
	 * removes its transform.
	 */
	AffineTransform[] newTransform;
	Object eventKey;
	/**
	 * True sets the transform outright; false composes it onto the member's current transform.
	 */
	boolean replace;
	/**
	 * Starting states, index-aligned with the members: member clones from the constructors, or the
	 * results of writeObject when newTransform is null.
	 */
	Object[] originals;

	public SetTransformAction(DocumentEditor docEditor, Object[] obj)
					throws LockedException
	{
		this(docEditor,isolateVisualMembers(obj));
	}
	private SetTransformAction(DocumentEditor docEditor, VisualMember[] obj)
					throws LockedException
	{
		super(docEditor,obj);
		if (obj.length==0)
		{
						throw new IllegalArgumentException("Illegal attempt to construct an action when there were no visual members selected.");
		}
	  if (newTransform!=null)
		{
			newTransform=clone(newTransform);
		}
	}

	public static AffineTransform[] clone(AffineTransform[] t)
	{
		AffineTransform[] result=new AffineTransform[t.length];
		for (int i=0; i<t.length; i++)
		{
			result[i]=(AffineTransform)t[i].clone();
		}
		return result;
	}

	/**
	 * Gives arraySize independent copies of one transform, so each member's copy can be adjusted
	 * without touching the others; clone(t, 3) yields three distinct objects with equal matrices.
	 */
	public static AffineTransform[] clone(AffineTransform t, int arraySize)
	{
		AffineTransform[] result=new AffineTransform[arraySize];
		for (int i=0; i<result.length; i++)
		{
			result[i]=(AffineTransform)t.clone();
		}
		return result;
	}

	/**
	 * The first pass counts matches to size the array exactly and the second fills it in input
	 * order; for {member, string, member} the result has length 2.
	 */
	public static VisualMember[] isolateVisualMembers(Object[] obj)
	{
		int ctr=0;
		for (int i=0; i<obj.length;i++)
		{
			if (obj[i] instanceof VisualMember)
			{
				ctr++;
			}
		}
		VisualMember[] members=new VisualMember[ctr];
		ctr=0;
		for (int i=0; i<obj.length;i++)
		{
			if (obj[i] instanceof VisualMember)
			{
				members[ctr++]=(VisualMember)obj[i];
			}
		}
		return members;
	}

	public static VisualMember[] cloneVisualMembers(VisualMember[] members)
	{
		VisualMember[] copies=new VisualMember[members.length];
		for (int i=0; i<members.length; i++)
		{
			copies[i]=(VisualMember)members[i].clone();
		}
		return copies;
	}

	public SetTransformAction(DocumentEditor docEditor, Object[] obj,
	Object[] originals, AffineTransform newTransform, boolean replace,
	Object eventKey)
	throws LockedException
	{
		this
		(
			docEditor,isolateVisualMembers(obj),
			isolateVisualMembers(originals), newTransform, replace, eventKey
		);
	}

	public SetTransformAction(DocumentEditor docEditor, Object[]obj,
	AffineTransform transform, boolean replace, Object eventKey) throws LockedException
	{
		// Without supplied originals, clones of the members as they are now serve as the starting
		// state.
		this
		(
			docEditor, isolateVisualMembers(obj),
			cloneVisualMembers(isolateVisualMembers(obj)),
			transform, replace, eventKey
		);
	}

	private SetTransformAction(DocumentEditor docEditor, VisualMember[] obj,
	VisualMember[] originals, AffineTransform newTransform, boolean replace,
	Object eventKey) throws LockedException
	{
		// Expands the single transform into one copy per original.
		this
		(
			docEditor, obj, originals, clone(newTransform, originals.length),
			replace, eventKey
		);
	}

	public SetTransformAction(DocumentEditor docEditor, VisualMember[] obj,
	VisualMember[] originals, AffineTransform[] newTransform, boolean replace,
	Object eventKey) throws LockedException
	{
		super(docEditor,obj);
		if (obj.length!=originals.length)
		{
			throw new IllegalArgumentException
			(
				"The number of elements in the selection array doesn't match the "+
				"number of elements in the originals array.  ("+obj.length+"!="+
				originals.length+")"
			);
		}
		if (obj.length!=newTransform.length)
		{
			throw new IllegalArgumentException
			(
				"The number of elements in the selection array doesn't match the "+
				"number of elements in the transform array.  ("+obj.length+"!="+
				newTransform.length+")"
			);
		}
		if (obj.length==0)
		{
						throw new IllegalArgumentException("Illegal attempt to construct an action when there were no visual members selected.");
		}
		this.eventKey=eventKey;
		this.newTransform=clone(newTransform);
		this.replace=replace;
		this.originals=cloneArray(originals);
		// Each clone is asked to take its live member's ID, so getID can pair them later by ID
		// rather than by position.
		for (int i=0; i<originals.length; i++)
		{
			long id=obj[i].getID();
			((VisualMember)this.originals[i]).requestID(id);
		}
		if (originals.length!=obj.length)
		{
			System.out.println("originals.length: "+originals.length+
			" selection.length: "+obj.length);
			for (int i=0; i<Math.max(obj.length,originals.length); i++)
			{
				String line="";
				if (i<originals.length)
				{
				  if (originals[i]==null)
					{
						line="\toriginals["+i+"] = null";
					}
					else
					{
						line="\toriginals["+i+"] = "+originals[i].getClass().getName();
					}
				}
				else
				{
					line="\t\t\t";
				}
			  if (i<obj.length)
				{
				  if (obj[i]==null)
					{
						line+="\tselection["+i+"] = null";
					}
					else
					{
						line+="\tselection["+i+"] = "+obj[i].getClass().getName();
					}

				}
				System.out.println(line);
			}

			throw new IllegalArgumentException
			("The original states of the objects was not correctly recorded.");

		}
	}

	public boolean concatenateAfter(Action earlierAction)
	{
		SetTransformAction earlier=(SetTransformAction)earlierAction;
		// A null key on either side keeps the step separate. A merge discards this action's own
		// originals in favour of the earlier ones, so one undo returns to the state before the
		// first merged step.
		if (earlier.eventKey==null||eventKey==null) return false;
		if (!earlier.eventKey.equals(eventKey)) return false;
		originals=earlier.originals;
		return true;
	}

	public void doWork()
	{
		Object[] obj=getChangedObjects();
		if (newTransform!=null)
		{
			for (int i=0; i<obj.length; i++)
			{
				VisualMember member=(VisualMember)obj[i];
				VisualCanvas vc=member.getCanvas();
				// Each member is kept inside its own canvas only when that canvas constrains it.
				boolean constrain=false;
				if (vc!=null)
				{
					if (vc.isConstrainingChildren()) constrain=true;
				}
				AffineTransform transform=newTransform[i];
				if (replace)
				{
					if (constrain)
					{
						// The four corners of the member's bounds are mapped through the new
						// transform and wrapped in a fresh box, because the image of a rotated
						// rectangle is not axis-aligned.
						Rectangle2D bounds=member.getBounds(false);
						Point2D[] pts=
						{
							new Point2D.Double(bounds.getX(),bounds.getY()),
							new Point2D.Double(bounds.getX()+bounds.getWidth(),bounds.getY()),
							new Point2D.Double(bounds.getX(),bounds.getY()+bounds.getHeight()),
							new Point2D.Double
								(
									bounds.getX()+bounds.getWidth(),
									bounds.getY()+bounds.getHeight()
								)
						};
						transform.transform(pts,0,pts,0,pts.length);
						bounds.setFrame(pts[0].getX(), pts[0].getY(),0,0);
						bounds.add(pts[1]);
						bounds.add(pts[2]);
						bounds.add(pts[3]);
						// If that box leaves the canvas, a correction built from the box to its
						// overlap with the canvas is applied after the transform. For example, a
						// box from 50 to 150 on a canvas from 0 to 100 overlaps it from 50 to 100
						// on each axis.
						if (!vc.getBounds().contains(bounds))
						{
							Rectangle2D dest=new Rectangle2D.Double();
							Rectangle2D.intersect(bounds,vc.getBounds(),dest);
							AffineTransform scaleToCanvas=AffineTransformUtils.createTransform
							(bounds,dest);
							transform.preConcatenate(scaleToCanvas);
						}
					}
					// The member is reset to its matching original before the transform is
					// applied, so running the action again gives the same result instead of piling
					// up.
					VisualMember match=(VisualMember)getID(member.getID());
					if (match==null) match=(VisualMember)originals[i];
					member.assign(match);
					member.setTransform(transform);
				}
				else
				{
					if (constrain)
					{
						Rectangle2D bounds=member.getBounds(false);
						Point2D[] pts=
						{
							new Point2D.Double(bounds.getX(),bounds.getY()),
							new Point2D.Double(bounds.getX()+bounds.getWidth(),bounds.getY()),
							new Point2D.Double(bounds.getX(),bounds.getY()+bounds.getHeight()),
							new Point2D.Double
								(
									bounds.getX()+bounds.getWidth(),
									bounds.getY()+bounds.getHeight()
								)
						};
						// The corners pass through the member's current transform and then the new
						// one, so the containment check covers the composed result.
						AffineTransform memberTransform=member.getTransform();
						memberTransform.transform(pts,0,pts,0,pts.length);
						transform.transform(pts,0,pts,0,pts.length);
						bounds.setFrame(pts[0].getX(), pts[0].getY(),0,0);
						bounds.add(pts[1]);
						bounds.add(pts[2]);
						bounds.add(pts[3]);
						if (!vc.getBounds().contains(bounds))
						{
							Rectangle2D dest=new Rectangle2D.Double();
							Rectangle2D.intersect(bounds,vc.getBounds(),dest);
							AffineTransform scaleToCanvas=AffineTransformUtils.createTransform
							(bounds,dest);
							transform.preConcatenate(scaleToCanvas);
						}
					}
					VisualMember match=(VisualMember)getID(member.getID());
					if (match==null) match=(VisualMember)originals[i];
					member.assign(match);
					member.transform(transform);
				}
			}
		}
		else //no transform given: record the current state and remove the transforms
		{
			// In this mode originals is replaced by what writeObject returns for each object, and
			// undoWork reads it back when that is a File.
			originals=new Object[obj.length];
			for (int i=0; i<originals.length; i++)
			{
				originals[i]=writeObject(obj[i]);
				if (obj[i] instanceof VisualMember)
				{
					VisualMember member=(VisualMember)obj[i];
					member.removeTransform();
				}
			}
		}
	}

	/**
	 * Searches originals linearly for the node with the given ID and returns null when none
	 * matches; doWork then falls back to the original at the same index.
	 */
	private VectorSelectableNode getID(long id)
	{
		for (int i=0; i<originals.length; i++)
		{
			VectorSelectableNode candidate=(VectorSelectableNode)originals[i];
			if (candidate.getID()==id)
			{
				return candidate;
			}
		}
		for (int i=0; i<originals.length; i++)
		{
			VectorSelectableNode node=(VectorSelectableNode)originals[i];
		}
		return null;
	}

	public void undoWork()
	{
		Object[] obj=getChangedObjects();
		for (int i=0; i<obj.length; i++)
		{
			VisualMember member=(VisualMember)obj[i];
			// An original saved as a File is read back, and the member is then asked to take its
			// old ID again; otherwise the ID-matched clone is assigned.
			if (originals[i] instanceof File)
			{
				long id=member.getID();
				member.assign(readObject((File)originals[i]));
				member.requestID(id);
			}
			else
			{
				member.assign(getID(member.getID()));
			}
		}
	}
}
