package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Clears cached canvas thumbnails after an action changes its components.
 */
public class ThumbnailActionListener implements ActionListener
{
/*
	Thumbnails should be cleared if they have been made before the last time
	the document has been edited.  This is determined by getting the last
	action performed and checking to see if a thumbnail has been made since
	the last change.
*/
	public void actionPerformed(ActionEvent e)
	{
		Object src=e.getSource();
		if (!(src instanceof Action)) return;
		Action action=(Action)src;
		Object[] obj=action.getChangedObjects();
		for (int i=0; i<obj.length; i++)
		{
			VisualCanvas vc=null;
			if (obj[i] instanceof VisualComponent)
			{
				vc=((VisualComponent)obj[i]).getCanvas();
			}
			else if (obj[i] instanceof VisualCanvasGroup)
			{
				VisualCanvasGroup vcg=(VisualCanvasGroup)obj[i];
				// A canvas group is cleared unconditionally; vc stays null, so no timestamp is
				// compared.
				vcg.clearThumbnails();
			}
			if (vc!=null)
			{
				long lastStarted=action.getLastStarted();
				long thumbnailMade=vc.getLastThumbnailMade();
				// A canvas is cleared only if the action started after its last thumbnail was
				// made, so thumbnails newer than the edit are kept.
				if (lastStarted>thumbnailMade)
				{
					vc.clearThumbnails();
				}
			}
		}
	}
}
