package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.SelectableObject;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;

import java.util.Vector;

/**
 * 
 * Set ImageFilter on a VisualMember(s) or on the SelectableObjects' respective
 * "ImageFilter.IMAGEFILTER_GLOBAL_KEY" key.
 * 
 */
public class SetImageFilterAction extends Action {
	Strings strings = new Strings("com/t4l/visual/action/resources/visualaction");
	Object eventKey;
	ImageFilter filter;
	ImageFilter[] filters;
	ImageFilter[] oldfilters;
	ImageFilter[] pressedfilters;
	ImageFilter[] pressedoldfilters;
	ImageFilter[] rolledfilters;
	ImageFilter[] rolledoldfilters;
	private ImageFilter[][] memberoldfilters;
	private ImageFilter[][] memberpressedoldfilters;
	private ImageFilter[][] memberrolledoldfilters;
	boolean globalFilter = false;
		
	/**
	 * Only VisualMember entries of objects are kept; anything else is dropped before the base
	 * Action sees it.
	 */
	public SetImageFilterAction(DocumentEditor docEditor,Object[] objects,ImageFilter [] filters) throws LockedException {
		super(docEditor,isolateVisualMemberObjects(objects));
		this.filters = filters;
	}
	
	/**
	 * Actions that share a non-null eventKey can merge into one undo step through
	 * concatenateAfter.
	 */
	public SetImageFilterAction(DocumentEditor docEditor,Object[] objects,ImageFilter [] filters,Object eventKey) throws LockedException {
		super(docEditor,isolateVisualMemberObjects(objects));
		this.filters = filters;
		this.eventKey = eventKey;
	}
	
	/**
	 * A null rolledfilters or pressedfilters leaves that mode's filters unchanged.
	 */
	public SetImageFilterAction(DocumentEditor docEditor,Object[] objects,ImageFilter [] filters,ImageFilter [] rolledfilters,ImageFilter [] pressedfilters) throws LockedException {
		super(docEditor,isolateVisualMemberObjects(objects));
		this.filters = filters;
		this.pressedfilters = pressedfilters;
		this.rolledfilters = rolledfilters;
	}
	
	/**
	 * Set's the ImageFilter on an object that isn't a VisualMember, like a 
	 * VisualCanvas or VisualCanvasGroup.
	 */
	public SetImageFilterAction(DocumentEditor docEditor,Object[] objects,ImageFilter filter,boolean globalFilter) throws LockedException {
		super(docEditor,objects);
		this.filter = filter;
		this.globalFilter = globalFilter;
	}
	
	public boolean shouldRunInsideAWT() {
		return false;
	}

	/**
	 * A global filter change affects every canvas, so the cache is reported dirty only in that
	 * mode.
	 */
	public boolean isVCPCacheDirty() {
		return globalFilter;
	}
	
	/**
	 * Old filters are read in a first pass before anything is written, so undo can restore them.
	 */
	protected void doWork() throws Exception {
		Object [] obj = getChangedObjects();
		VisualMember v;
		if (globalFilter) {
			oldfilters = new ImageFilter[obj.length];
			for (int a=0;a<obj.length;a++) {
				SelectableObject o = (SelectableObject)obj[a];
				// oldfilters lines up with getChangedObjects() by index, which undoWork relies on.
				oldfilters[a] = (ImageFilter)o.getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
				o.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY,filter);
				// This runs once per object, so the whole document is recached obj.length times.
				recacheEverything();
			}
			return;
		}
		int cachemode;
		memberoldfilters = new ImageFilter[obj.length][];
		memberrolledoldfilters = new ImageFilter[obj.length][];
		memberpressedoldfilters = new ImageFilter[obj.length][];
		for (int a=0;a<obj.length;a++) {
			v = (VisualMember)obj[a];
			// Each member's old filters are kept at its own index, lined up with getChangedObjects().
			memberoldfilters[a] = v.getImageFilter();
			// change mode, get filters, and change it back
			cachemode = v.getMode();
			// Mode 1 is the rolled-over mode and mode 2 the pressed mode; getImageFilter reads
			// whichever mode is current.
			if (rolledfilters!=null) {
				// rolled-over mode
				v.setMode(VisualMember.MOUSE_ROLLOVER);
				memberrolledoldfilters[a] = v.getImageFilter();
			}
			if (pressedfilters!=null) {
				// pressed mode
				v.setMode(VisualMember.MOUSE_PRESSED);
				memberpressedoldfilters[a] = v.getImageFilter();
			}
			// The member's own mode is restored so that reading the old filters has no visible
			// effect.
			v.setMode(cachemode);
			
			
		}
		
		// Normal filters are set in the member's current mode, before it is switched to modes 1
		// and 2.
		for (int a=0;a<obj.length;a++) {
			v = (VisualMember)obj[a];
			v.setImageFilter(filters);
			cachemode = v.getMode();
			if (rolledfilters!=null) {
				v.setMode(VisualMember.MOUSE_ROLLOVER);
				v.setImageFilter(rolledfilters);
			}
			if (pressedfilters!=null) {
				v.setMode(VisualMember.MOUSE_PRESSED);
				v.setImageFilter(pressedfilters);
			}
			v.setMode(cachemode);
		}
	}
	
	/**
	 * Undo writes each member's own saved arrays back to it, in each mode that doWork saved.
	 */
	protected void undoWork() throws Exception {
		Object [] obj = getChangedObjects();
		VisualMember v;
		if (globalFilter) {
			for (int a=0;a<obj.length;a++) {
				SelectableObject o = (SelectableObject)obj[a];
				o.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY,oldfilters[a]);
				recacheEverything();
			}
			return;
		}
		
		int cachemode;
		for (int a=0;a<obj.length;a++) {
			v = (VisualMember)obj[a];
			v.setImageFilter(memberoldfilters[a]);
			cachemode = v.getMode();
			if (memberrolledoldfilters[a]!=null) {
				v.setMode(VisualMember.MOUSE_ROLLOVER);
				v.setImageFilter(memberrolledoldfilters[a]);
			}
			if (memberpressedoldfilters[a]!=null) {
				v.setMode(VisualMember.MOUSE_PRESSED);
				v.setImageFilter(memberpressedoldfilters[a]);
			}
			v.setMode(cachemode);
		}
	}
	
	/**
	 * Whenever a change to a global image filter occurs, we must recache
	 * the entire document. Otherwise, objects that were filtered but should
	 * be no longer (or vice-versa) would be incorrect. It is a slow process,
	 * so a FeedbackMonitor is shown and used, if possible.
	 * 
	 */
	private void recacheEverything() {
		ApplicationFrame w = null;
		if (docEditor.getRootFrame() instanceof ApplicationFrame)
			w = (ApplicationFrame)docEditor.getRootFrame();
			
		// without an ApplicationFrame there is nothing to recache
		if (w==null)	
			return;
			
		// The monitor is created before its range is known; the range is set below once the
		// canvases are counted.
		FeedbackMonitor monitor = w.showFeedbackMonitor(0,strings.get("SetImageFilterAction.ChromaKey"),strings.get("SetImageFilterAction.ChromaKeyTitle"));
		
		VisualCanvasGroup g = w.getCanvas().getVisualRoot();
			
		Vector canvasesToRecache = recacheGroup(g);
		VisualCanvas canvas;
		// With fewer than two canvases a progress bar says little, so it is shown as
		// indeterminate.
		if (canvasesToRecache.size()<2) {
			monitor.setIndeterminate(true);
		} else {
			monitor.setMaximum(canvasesToRecache.size());
		}
			
		boolean wasCached;			
		for (int a=0;a<canvasesToRecache.size();a++) {
			canvas = (VisualCanvas)canvasesToRecache.get(a);
			canvas.clearThumbnails();
			int i = monitor.getProgress()+1;
			// The last step switches to indeterminate instead of showing a full bar while that
			// canvas still renders.
			if (i==monitor.getMaximum()) {
				monitor.setNote(strings.get("SetImageFilterAction.ChromaKey"));
				monitor.setIndeterminate(true);
			} else {
				monitor.setNote(strings.get("SetImageFilterAction.ChromaKey")+": "+i);
				monitor.setProgress(i);
			}
			wasCached = canvas.isCached();
			// uncache, check in a fresh thumbnail, then restore the previous cache state
			canvas.uncache();
			// The rendered thumbnail is handed back to ImageUtilities at once; only the side
			// effect of rendering is wanted.
			ImageUtilities.checkinImage(canvas.getThumbnail(null,null,false));
			if (wasCached)
				canvas.cache();
				
			// mark the members dirty (not the canvas)
			VisualMember [] m = canvas.getMembers();
			for (int b=0;b<m.length;b++)
				m[b].setDirty(true);
		}
		
		// The panel cache is cleared after all members are dirty, so the repaint shows the
		// filtered result.
		w.getVisualCanvasPanel().clearCache();
		w.getVisualCanvasPanel().repaint();
		monitor.finish();
	}
	
	/**
	 * Get all VisualCanvas objects in the group. If a subgroup is in the group,
	 * include it as well.
	 * 
	 * @param g
	 * @return	Vector
	 */
	private Vector recacheGroup(VisualCanvasGroup g) {
		Vector ret = new Vector();
		for (int i=0;i<g.getChildCount();i++) {
			Object c = g.getChildAt(i);
			if (c instanceof VisualCanvasGroup) {
				Vector v = recacheGroup((VisualCanvasGroup)c);
				ret.addAll(v);
			} else if (c instanceof VisualCanvas) {
				ret.add(c);
			}
		}
		return ret;
	}
		
	/**
	 * The earlier action's old filters are taken so the merged action undoes back to the state
	 * before the first one.
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		SetImageFilterAction a = (SetImageFilterAction)earlierAction;
		
		Object ekey = a.eventKey;
		if (ekey==null||eventKey==null)
			return false;
		
		if (ekey.equals(eventKey)) {
			oldfilters = a.oldfilters;
			pressedoldfilters = a.pressedoldfilters;
			rolledoldfilters = a.rolledoldfilters;
			memberoldfilters = a.memberoldfilters;
			memberpressedoldfilters = a.memberpressedoldfilters;
			memberrolledoldfilters = a.memberrolledoldfilters;
			return true;
		}
		return false;
	}
	
	public static VisualMember[] isolateVisualMemberObjects(Object[] array) {
		int ctr=0;
		for (int a=0;a<array.length;a++)
			if (array[a] instanceof VisualMember)
				ctr++;
		VisualMember[] f = new VisualMember[ctr];
		ctr = 0;
		for (int a=0;a<array.length;a++)
			if (array[a] instanceof VisualMember)
				f[ctr++] = (VisualMember)array[a];
		return f;
	}
}
