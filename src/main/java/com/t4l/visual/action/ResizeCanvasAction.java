package com.t4l.visual.action;

import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Resizes a canvas
 */
public class ResizeCanvasAction extends Action {
    Object eventKey;
    Hashtable oldBounds;
    MeasuredDimension2D newBounds;
    DocumentEditor docEditor;
    boolean scale;
    Hashtable oldResolution;
    float newResolution;
    int anchor;

    public ResizeCanvasAction(DocumentEditor docEditor, VisualCanvas canvas, MeasuredDimension2D newBounds, boolean scale, Object eventKey) throws LockedException{
        this(docEditor, new VisualCanvas[]{canvas}, newBounds, scale, eventKey);
    }

    public ResizeCanvasAction(DocumentEditor docEditor, VisualCanvas[] canvases, MeasuredDimension2D newBounds, boolean scale, Object eventKey) throws LockedException{
        //Keep the resolution of the first canvas
        this(docEditor, canvases, newBounds, scale, -1, (float)canvases[0].getResolution(), eventKey);
    }

    public ResizeCanvasAction(DocumentEditor docEditor, VisualCanvas canvas, MeasuredDimension2D newBounds, boolean scale, int anchor, float newResolution, Object eventKey) throws LockedException{
        this(docEditor, new VisualCanvas[]{canvas}, newBounds, scale, anchor, newResolution, eventKey);
    }

    public ResizeCanvasAction(DocumentEditor docEditor, VisualCanvas[] canvases, MeasuredDimension2D newBounds, boolean scale, int anchor, float newResolution, Object eventKey) throws LockedException{
        super(docEditor, canvases);
        this.docEditor = docEditor;
        this.eventKey = eventKey;
        // The bounds are cloned so later changes by the caller do not affect this action.
        this.newBounds = (MeasuredDimension2D)newBounds.clone();
        this.scale = scale;
        this.anchor = anchor;
        this.newResolution = newResolution;
    }

    public boolean concatenateAfter(Action earlierAction){
        if (!(earlierAction instanceof ResizeCanvasAction))
            return false;
        ResizeCanvasAction r = (ResizeCanvasAction)earlierAction;
        if (r.eventKey == null || eventKey == null || !r.eventKey.equals(eventKey))
            return false;

        if (r.scale != scale) //Only actions of the same scale mode concatenate
            return false;

        // oldBounds is rebuilt on each doWork, so this copy lasts only until the next redo.
        oldBounds = r.oldBounds; //Keep the earliest old bounds
        oldResolution = r.oldResolution;
        for (Enumeration e = r.transforms.keys(); e.hasMoreElements();){
            Object key = e.nextElement();
            AffineTransform t = (AffineTransform)transforms.get(key);
            if (t == null)
                transforms.put(key, r.transforms.get(key));
            else
                t.concatenate((AffineTransform)r.transforms.get(key));
        }
        for (Enumeration e = r.offsets.keys(); e.hasMoreElements();){
            Object key = e.nextElement();
            Point2D.Float o = (Point2D.Float)offsets.get(key);
            Point2D.Float earlier = (Point2D.Float)r.offsets.get(key);
            if (o == null)
                offsets.put(key, earlier);
            else
                offsets.put(key, new Point2D.Float(o.x + earlier.x, o.y + earlier.y));
        }
        return true;
    }

    private VisualCanvasPanel getVisualCanvasPanel(){
        //Pick out the visual canvas panel
        if (docEditor instanceof VisualDocumentEditor)
            return ((VisualDocumentEditor)docEditor).getVisualCanvasPanel();
        else
            return (VisualCanvasPanel)docEditor.get("VisualCanvasPanel key", null);
    }

    float dx = 0, dy = 0;
    double xPercent;
    double yPercent;
    AffineTransform transform = new AffineTransform();
    Hashtable transforms = new Hashtable();
    Hashtable offsets = new Hashtable();

    public void doWork() throws NoninvertibleTransformException{
        DocumentEditor docEditor = getDocumentEditor();

        //Get the visual canvas panel
        VisualCanvasPanel vcp = getVisualCanvasPanel();

        //Remember the old center as a fraction of the canvas size
        Point2D oldCenter = vcp.getCenter();
        MeasuredDimension2D canvasDimension = vcp.getCanvas().getDimension2D();
        canvasDimension.setUnits(0, vcp.getCanvas().getResolution());
        xPercent = oldCenter.getX()/canvasDimension.getWidth();
        yPercent = oldCenter.getY()/canvasDimension.getHeight();


        Object[] canvases = getChangedObjects();

        oldBounds = new Hashtable();
        oldResolution = new Hashtable();
        transforms = new Hashtable();
        offsets = new Hashtable();

        FeedbackMonitor monitor = null;
        Vector canvasesToRecache = null; //Only used if scaling
        ApplicationFrame frame = null;
        if (docEditor.getRootFrame() instanceof ApplicationFrame)
            frame = (ApplicationFrame)docEditor.getRootFrame();
        // A progress monitor appears only for several canvases with an application frame.
        if (canvases.length > 1 && frame != null){
            if (scale){
                //Find out which ones have textboxes
                canvasesToRecache = new Vector();
                // When scaling, only canvases holding a text box, directly or in a scroll pane,
                // are recached; setting j to the child count stops the inner loop at the first one
                // found.
                for (int i=0; i < canvases.length; i++)
                    for (int j=0; j < ((VisualCanvas)canvases[i]).getChildCount(); j++){
                        VisualMember m = (VisualMember)((VisualCanvas)canvases[i]).getChildAt(j);
                        if (m instanceof VisualScrollPane)
                            m = (VisualMember)((VisualScrollPane)m).getChildAt(0);
                        if (m instanceof VisualTextBox){
                            canvasesToRecache.add(canvases[i]);
                            j = ((VisualCanvas)canvases[i]).getChildCount();
                        }
                    }

                monitor = frame.showFeedbackMonitor(0, "Resizing Objects...", "Resizing");
                // With fewer than two canvases to recache there is no useful progress, so the bar
                // spins.
                if (canvasesToRecache.size() < 2)
                    monitor.setIndeterminate(true);
                else
                    monitor.setMaximum(canvasesToRecache.size());
            }else{
                monitor = frame.showFeedbackMonitor(0, "Resizing Objects...", "Resizing");
                monitor.setMaximum(canvases.length);
            }
        }

        try{
        for (int i=0; i < canvases.length; i++){
            if (monitor != null && monitor.isCancelled())
                throw new UserCancelledException();

            VisualCanvas canvas = (VisualCanvas)canvases[i];

            //Remember the old length of the object in its old units
            MeasuredDimension2D canvasOldBounds = canvas.getDimension2D();
            // Old bounds and resolution are kept per canvas ID so undo can restore each canvas
            // separately.
            oldBounds.put(new Long(canvas.getID()), canvasOldBounds);

            //Clone the canvas bounds & pixel bounds to be compatible with other units
            MeasuredDimension2D oldBoundsCopy = (MeasuredDimension2D)canvasOldBounds.clone();
            oldBoundsCopy.setUnits(0, canvas.getResolution());
            MeasuredDimension2D newBoundsCopy = (MeasuredDimension2D)newBounds.clone();
            newBoundsCopy.setUnits(0, newResolution);

            //Remember the old resolution before it is changed
            oldResolution.put(new Long(canvas.getID()), new Float(canvas.getResolution()));

            //Change the canvas resolution to be the same as the others
            canvas.setResolution(newResolution);

            //Change the canvas bounds to the new bounds
            canvas.setDimensions2D(newBounds);

            //If it is a part of a group, reset the cached values in that group
            if (canvas.getCanvasGroup() != null)
                canvas.getVisualRoot().resetCachedValues();

            //Ratios used when scaling the contents
            double widthRatio = newBoundsCopy.getWidth()/oldBoundsCopy.getWidth();
            double heightRatio = newBoundsCopy.getHeight()/oldBoundsCopy.getHeight();

            if (scale){ //Scale its contents
                // Each canvas's transform is kept by its ID so undo can invert it separately.
                transform = AffineTransform.getScaleInstance(widthRatio, heightRatio);
                transforms.put(new Long(canvas.getID()), transform);
                canvas.transformContents(transform);

                if (canvasesToRecache != null && monitor != null && canvasesToRecache.contains(canvas)){
                    //Remove all the cached thumbnails.  They're all inaccurate!
                    canvas.clearThumbnails();

                    int progress = monitor.getProgress() + 1;
                    // On the last canvas the bar spins instead of filling while the thumbnail is
                    // rebuilt.
                    if (progress == monitor.getMaximum()) //Finish it up if it's done
                        monitor.setIndeterminate(true); //Leave it spinning instead and wait it out
                    else
                        monitor.setProgress(progress);

                    boolean wasCached = canvas.isCached();
                    // The thumbnail is rebuilt uncached, then the earlier cache state is restored.
                    canvas.uncache();
                    ImageUtilities.checkinImage(canvas.getThumbnail(null, null, false));
                    if (wasCached) //Restore it to the way it was
                        canvas.cache();
                }else{
                    //Reapply the thumbnail state
                    Object thumbnailState = canvas.getThumbnailState();
                    canvas.setThumbnailState(thumbnailState);
                }
            }else{ //Adjust the corner without scaling
                //Use the anchor to pick the correct corner

                if (anchor == -1)
                    continue;

                if (monitor != null)
                    monitor.setProgress(i);

                float weightx, weighty;
                // Anchor codes map to fractions of the added space: 0 keeps the left or top edge
                // fixed, 1 the right or bottom, 0.5 splits it evenly.
                switch(anchor){
                case 5: //center
                    weightx = 0.5f;
                    weighty = 0.5f;
                    break;
                case 2: //north
                    weightx = 0.5f;
                    weighty = 0f;
                    break;
                case 3: //northeast
                    weightx = 1f;
                    weighty = 0f;
                    break;
                case 1: //northwest
                    weightx = 0f;
                    weighty = 0f;
                    break;
                case 8: //south
                    weightx = 0.5f;
                    weighty = 1f;
                    break;
                case 9: //southeast
                    weightx = 1f;
                    weighty = 1f;
                    break;
                case 7: //southwest
                    weightx = 0f;
                    weighty = 1f;
                    break;
                case 6: //east
                    weightx = 1f;
                    weighty = 0.5f;
                    break;
                case 4: //west
                    weightx = 0f;
                    weighty = 0.5f;
                    break;
                default:
                    throw new IllegalArgumentException("Unrecognized anchor value: "+anchor);
                }

                //Distribute the extra space according to the anchor
                MeasuredDimension2D oldPixelBounds = (MeasuredDimension2D)canvasOldBounds.clone();
                oldPixelBounds.setUnits(0, canvas.getResolution());
                MeasuredDimension2D newPixelBounds = (MeasuredDimension2D)newBounds.clone();
                newPixelBounds.setUnits(0, canvas.getResolution());
                float extraX = (float)(newPixelBounds.getWidth() - oldPixelBounds.getWidth());
                float extraY = (float)(newPixelBounds.getHeight() - oldPixelBounds.getHeight());
                // For a width growing from 400 to 500 with an east anchor, each child moves 100
                // right.
                dx = extraX * weightx;
                // dx and dy are this canvas's offset, kept by its ID so undo can reverse it.
                dy = extraY * weighty;
                offsets.put(new Long(canvas.getID()), new Point2D.Float(dx, dy));

                //Translate everything by what has changed
                for (int j=0; j < canvas.getRealChildCount(); j++){
                    VisualMember m = (VisualMember)canvas.getChildAt(j);
                    m.translate(dx, dy);
                }

                //Refresh the thumbnail, keeping the cache state
                boolean wasCached = canvas.isCached();
                canvas.uncache();
                ImageUtilities.checkinImage(canvas.getThumbnail(null, null, false));
                if (wasCached) //Restore it to the way it was
                    canvas.cache();
            }
        }

        //Set the units to the new units; could be a change
        docEditor.set("units", new Integer(newBounds.getUnits()));

        //Update the rulers
        vcp.repaintRulers();

        //Restore the center at the same relative position
        MeasuredDimension2D change = new MeasuredDimension2D(newBounds);
        change.setUnits(0, vcp.getCanvas().getResolution());
        Point2D newCenter = new Point2D.Double(xPercent*change.getWidth(), yPercent*change.getHeight());
        vcp.setCenter(newCenter);

        }finally{
            if (monitor != null)
                monitor.finish();
        }
    }



    public boolean shouldRunInsideAWT(){
        //Only resize the contents if they can be changed quickly
        Object[] canvases = getChangedObjects();
        // Only a single canvas is resized inside AWT; larger batches run outside it.
        if (canvases.length <= 1) //no more than 1... fast change
            return true;
        return false;
    }

    public void undoWork() throws NoninvertibleTransformException{
        Object[] obj = getChangedObjects();

        for (int i=0; i < obj.length; i++){
            VisualCanvas canvas = (VisualCanvas)obj[i];

            //Retrieve the old resolution
            float resolution = ((Float)oldResolution.get(new Long(canvas.getID()))).floatValue();
            canvas.setResolution(resolution);

            if (scale){
                AffineTransform inverse = ((AffineTransform)transforms.get(new Long(canvas.getID()))).createInverse();
                canvas.transformContents(inverse);
            }else if (offsets.containsKey(new Long(canvas.getID()))){
                Point2D.Float offset = (Point2D.Float)offsets.get(new Long(canvas.getID()));
                //Translate everything by what has changed
                for (int j=0; j < canvas.getRealChildCount(); j++){
                    VisualMember m = (VisualMember)canvas.getChildAt(j);
                    m.translate(-offset.x, -offset.y);
                }
            }

            MeasuredDimension2D d = (MeasuredDimension2D)oldBounds.get(new Long(canvas.getID()));
            canvas.setDimensions2D(d);

            //Set the units to the old units since they're being restored
            docEditor.set("units", new Integer(d.getUnits()));

            //If it is a part of a group, reset the cached values in that group
            if (canvas.getCanvasGroup() != null)
                canvas.getVisualRoot().resetCachedValues();
        }

        //Update the rulers
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null)
            throw new NullPointerException("No VisualCanvasPanel is defined for this document editor.");
        vcp.repaintRulers();

        //Restore the center at the same relative position
        MeasuredDimension2D d2 = (MeasuredDimension2D)oldBounds.get(new Long(vcp.getCanvas().getID()));
        MeasuredDimension2D change = new MeasuredDimension2D(d2);
        float f = ((Float)oldResolution.get(new Long(vcp.getCanvas().getID()))).floatValue();
        change.setUnits(0, f);
        Point2D newCenter = new Point2D.Double(xPercent*change.getWidth(), yPercent*change.getHeight());
        vcp.setCenter(newCenter);
    }
}
