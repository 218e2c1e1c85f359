/*
 * Adds or removes one soft link on each selected visual member, or clears all of a member's soft
 * links, as an undoable step. doWork first stores every member's current links as IDs in
 * originalLinks and then applies the change. undoWork reverses the change and uses that record
 * only in the clear-all case. The link target is kept as an ID and looked up again on the first
 * member's canvas each time.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

public class SetSoftlinkAction extends Action
{
	long linkID=-1;
	boolean remove=false;
	long[][] originalLinks;
	boolean removeall=false;

	public SetSoftlinkAction(DocumentEditor docEditor, Object[]obj, VisualMember link, boolean remove)
					throws LockedException
	{
		super(docEditor,obj);
		this.linkID=link.getID();
		this.remove=remove;

	}

	/**
	 * Clear-all form: linkID stays -1 and remove is forced true, so doWork and undoWork both take
	 * the removeall branch first.
	 */
	public SetSoftlinkAction(DocumentEditor docEditor, Object[]obj, boolean removeall)
					throws LockedException
	{
		super(docEditor,obj);
		this.removeall=removeall;
		this.remove=true;

	}

	protected void doWork() throws Exception
	{
		Object[] obj=getChangedObjects();
		if (obj.length==0)
		{
						throw new IllegalArgumentException("Ther are no changed objects in the Action.");
		}
		VisualCanvas vc=((VisualMember)obj[0]).getCanvas();
		VisualMember linkMember=(VisualMember)vc.getObjectID(linkID);
		// One row per member, in getChangedObjects order; undoWork relies on row i belonging to
		// member i.
		originalLinks=new long[obj.length][];
		for (int i=0; i<obj.length; i++)
		{
			VisualMember member=(VisualMember)obj[i];
			Object[] links=member.getSoftLinks();
			originalLinks[i]=new long[links.length];
			for (int j=0; j<links.length; j++)
			{
				Object lob=links[j];
				// A soft link may be held either as a member or as a raw Long ID; both are stored
				// as the ID.
				if (lob instanceof VisualMember)
				{
					originalLinks[i][j]=((VisualMember)lob).getID();
				}
				else
				{
					originalLinks[i][j]=((Long)lob).longValue();
				}
			}
		}
		for (int i=0; i<obj.length; i++)
		{
			VisualMember member=(VisualMember)obj[i];
			if (removeall) member.unSoftlinkAll();
			else if (remove) member.removeSoftlink(linkMember);
			else member.addSoftlink(linkMember);
		}
	}

	protected void undoWork() throws Exception
	{
		Object[] obj=getChangedObjects();
		VisualCanvas vc=((VisualMember)obj[0]).getCanvas();
		VisualMember linkMember=(VisualMember)vc.getObjectID(linkID);
		for (int i=0; i<obj.length; i++)
		{
			VisualMember member=(VisualMember)obj[i];
			long[] storedLinks=originalLinks[i];
			if (removeall)
			{
				for (int j=0; j<storedLinks.length; j++)
				{
					member.addSoftlink((VisualMember)vc.getObjectID(storedLinks[j]));
				}
			}
			else if (remove)
			{
				member.addSoftlink(linkMember);
			}
			else
			{
				member.removeSoftlink(linkMember);
			}
		}
	}

	protected boolean concatenateAfter(Action earlierAction)
	{
		return false;
	}

}
