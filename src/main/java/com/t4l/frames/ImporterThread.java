/*
 * Background thread that reads every frame from a frame importer into new canvases and adds them
 * to a window. run reads frames one index at a time until the importer reports no more, builds a
 * canvas of the window's size holding each image, and reports progress and errors on a feedback
 * monitor. After the loop it adds all the canvases at once and waits until the first one is
 * attached under the window's animation. It then places the importer's audio tracks at that
 * canvas's start time. The finally block disposes of the importer if the normal path has not,
 * including on cancellation or failure.
 */
package com.t4l.frames;

import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.animation.FrameImporter;
import com.t4l.audio.AudioTrack;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.SelectableObject;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Vector;

class ImporterThread extends Thread	
{
	FrameImporter i;
	FRWindow w;
	
	String name;

	/**
	 * A null name falls back to the importer file's name without its suffix; the name prefixes
	 * each frame's name.
	 */
	public ImporterThread(FRWindow w, FrameImporter i, String name)
	{
		this.i = i;
		this.w = w;
		if (name==null)
			this.name = MiscIO.getFileNameWithoutSuffix(i.getFile());
		else
			this.name = name;					
	}
	
	public void run()
	{		
		FeedbackMonitor m = w.showFeedbackMonitor(FRWindow.strings.get("ReadingFile"),FRWindow.strings.get("ImportingAnimation"));
		
		int est = i.getEstimatedFrameCount();
		
		if (est<=0) m.setIndeterminate(true); else m.setMaximum(est);
		
		boolean running = true;
		int ctr = 0;
		
		BufferedImage bi = null;
		Vector frames = new Vector();
		
		int errorCounter = 0;
		boolean disposed = false;
		
		try
		{
			while (running)
			{
				int lastErrorCount = errorCounter;
								
				if (m.isCancelled()) throw new UserCancelledException();

				try
				{						
					// The first frame is fetched as a new image, and later frames are read into
					// that same image; a null image or a false result ends the loop.
					if (bi==null) 
					{
						bi = i.getFrame(ctr);
						if (bi==null) running=false;
					}
					else running = i.getFrame(ctr,bi);					
					
					if (running)
					{
						VisualImage vi = new VisualImage(w.resizeImage(bi,false),!i.supportsTransparency());
					
						Dimension d = PreferenceManager.roaming.getDimension("Frames.frameDimension",new Dimension(800,600));
					
						int width = w.visualRoot.getWidth();
						int height = w.visualRoot.getHeight();
					
						// A window root with no size yet falls back to the stored frame dimension,
						// which is 800x600 by default.
						if (width<=0) width = d.width;
						if (height<=0) height = d.height;
					
						VisualCanvas vc = new VisualCanvas(PreferenceManager.roaming.getColor("Frames.frameBackground",Color.black),width,height);										
						vc.setTimeScale(i.getTimeScale());
						vc.setCadence(i.getFrameLength(ctr));					
						
						vc.add(vi,true);
					
						SelectableObject realRoot = (SelectableObject)w.visualRoot.getRoot();
						// The root's image filter is set on the canvas only while its thumbnail
						// and cache are made, and is removed again afterwards.
						Object pf=realRoot.getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
						vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY,pf);						
						
						ImageUtilities.checkinImage(vc.getThumbnail(null,null,false));
						
						vc.cache();						
													
						vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY,null);
					
						frames.add(vc);
						
						// Names number frames from 1, so index 0 becomes frame 1.
						vi.setName(name + " " + (ctr+1));
						vc.setName(name + FRWindow.strings.get("Frame",ctr+1));
					}
					
				} catch (Throwable e)
				{
					ErrorManager.println(e);
					errorCounter++;				
				}

				// Once the count passes the estimate, progress switches to indeterminate. After
				// that, progress is no longer updated, and a further error on a pass stops
				// the loop.
				if (ctr<=est)
				{
					m.setProgress(ctr);				
					ctr++;
					m.setNote(FRWindow.strings.get("ReadingFrame",Math.min(ctr,est),est));						
				}
				else
				{
					ctr++;
					if (!m.isIndeterminate()) m.setIndeterminate(true); else
						if (lastErrorCount != errorCounter) running=false;
				}
			}						
		
			i.dispose();		
		
			disposed = true;
			w.addFramesOrGroups((VectorSelectableNode[])frames.toArray(new VectorSelectableNode[frames.size()]));
						
			AudioTrack[] t = i.getAudioTracks();
			
			if (frames.size()>0)
			{
				// Polls every 50 ms until the first canvas's root is the window's animation, so
				// that getStartTimeOfCanvas finds it in place.
				while (((VisualCanvas)frames.get(0)).getRoot()!=w.animation)				
				{
					try
					{
						Thread.sleep(50);
					} catch (Exception e)
					{
						Thread.yield();
					}
				}
				double time = w.visualRoot.getStartTimeOfCanvas((VisualCanvas)frames.get(0));
				
				Action action;
				
				for (int a=0;a<t.length;a++)
				{
					action = w.addAudioTrack(time,t[a],false);	
					if (action != null) action.setTransparent(true);
				}
			}
		
			if (errorCounter>0)
			{
				MessageDialog.showErrorDialog(w,FRWindow.strings.get("ReadError4",errorCounter,i.getFile().getName()));
			}
		} finally
		{
			m.finish();
			if (!disposed) i.dispose();
		}
	}
}
