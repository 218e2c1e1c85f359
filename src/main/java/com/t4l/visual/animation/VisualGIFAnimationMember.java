/*
 * Plays an animated GIF as a canvas member by decoding every frame once, writing each rendered
 * frame to a disk cache file, and keeping only the File handles and per-frame delays in memory.
 * The file and XML constructors both run extractGIFImages, which fills cachedImages, delays and
 * the image size; paint and getCurrentImage later reload a frame from its cache file on demand.
 * start schedules the inner AnimatorThread every 25 ms through ActionManager. Each tick advances
 * frameIndex once the current frame's delay has passed and queues a repaint on the Swing event
 * thread. pause only sets a flag that the tick checks, and stop unschedules the runnable.
 */
package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.gif.Gif;
import com.t4l.html.HTMLUtils;
import com.t4l.html.StyleSheetManager;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

public class VisualGIFAnimationMember extends VisualAnimationMember{
    /**
     * cachedImages and delays are created together with matching lengths, one entry per frame;
     * getFrameCount reads only the length of cachedImages.
     */
    File[] cachedImages;
    /**
     * Frame display times are held in milliseconds; a GIF stores hundredths of a second, so a
     * stored 5 becomes 50 ms.
     */
    int[] delays;
    private int imageWidth, imageHeight;
    int frameIndex = 0;

    /**
     * The runnable is polled every 25 ms instead of sleeping per frame, so it returns early until
     * the delay has passed; with a 100 ms delay it advances on about the fourth or fifth tick
     * after lastCall.
     */
    class AnimatorThread implements Runnable{
        public void run() {
            // An empty delays array means decoding failed or there were no frames; returning here
            // keeps delays[frameIndex] from being read out of range.
            if(frame==null || delays.length==0){
                return;
            }
            if(isVisible() == false){
                return;
            }
            if(lastCall==0){
                lastCall = System.currentTimeMillis();
            }
            if((System.currentTimeMillis()-lastCall>delays[frameIndex])==false){
                return;   
            }
            // Pause is checked after the delay test and leaves lastCall unchanged, so after
            // resuming, the next tick sees a long elapsed time and advances at once.
            if(isPaused){
                return;
            }
            frameIndex++;
            lastCall = System.currentTimeMillis();
            // The repaint is handed to the Swing event thread through invokeLater, not run on the
            // ticking thread.
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){
                    frame.repaint(VisualGIFAnimationMember.this);
                }
            });
            // Past the last frame, a looping GIF restarts at 0; otherwise stop() unschedules this
            // runnable and frameIndex is left equal to the frame count, which getCurrentImage
            // wraps to 0.
            if(frameIndex>=getFrameCount()){
                if(isLooping()){
                    frameIndex = 0;
                }else{
                    stop();
                }
            }
        }
    }

    transient BufferedImage currentImage;
    transient boolean isPaused = false;
    /**
     * Field initializers do not run on deserialization, so a read-back member has a null runnable
     * and a lastCall of 0; start and stop therefore create the runnable when it is null.
     */
    transient AnimatorThread runnable = new AnimatorThread();
    transient long lastCall = 0;

    /* Decodes the GIF and caches each rendered frame to disk. */
    public VisualGIFAnimationMember(Repaintable frame, File file, Cancellable pm) {
        setRepaintable(frame);
        originalFile = file;
        extractGIFImages(file, pm);
        // The bounds use the size found while decoding, which stays 0 by 0 if decoding failed.
        setBounds(new Rectangle2D.Float(0, 0, imageWidth, imageHeight));
    }

    public VisualGIFAnimationMember(VisualGIFAnimationMember member) {
        frame = member.getRepaintable();
        // assign shares member's arrays; the loop below replaces them with fresh arrays, so setFps
        // on the copy does not change the original's delays. The cache files on disk stay shared,
        // since only their File references are copied.
        assign(member);
        this.imageWidth = member.imageWidth;
        this.imageHeight = member.imageHeight;
        int len = member.getFrameCount();
        this.cachedImages = new File[len];
        this.delays = new int[len];
        for(int i=0; i<len; i++){
            cachedImages[i] = member.cachedImages[i].getAbsoluteFile();
            this.delays[i] = member.delays[i];
        }
    }

    public VisualGIFAnimationMember(XMLTag tag, Hashtable oldToNewFiles, FeedbackMonitor pm) {
        // Cancellation is checked both before and after loading, so a cancel during decoding
        // surfaces from here too.
        if(pm!=null && pm.isCancelled()){
            throw new UserCancelledException();
        }
        loadKeys(tag, oldToNewFiles);
        boolean wasLocked = isLocked();
        setLocked(false);
        // Only file: URLs are accepted; any other scheme throws a RuntimeException, and a missing
        // "animation" key gives a null url and a NullPointerException at toString.
        URL url = (URL) getValue("animation");
        if(url.toString().startsWith("file:")){
            File file = new File(url.getFile());
            originalFile = file;
            extractGIFImages(file, pm);
            // Bounds stored in the tag take precedence; the GIF's own size is used only when no
            // bounds key was saved.
            if(getValue("bounds") == null){
                Rectangle2D r = new Rectangle2D.Double(0, 0, imageWidth, imageHeight); 
                setBounds(r);
            }
        }else{
            throw new RuntimeException("I couldn't read an image file.  It's possible that the machine this file was written on supports file formats that this machine doesn't support.  See the help files for more details.");
        }
        setLocked(wasLocked);
        if(pm!=null && pm.isCancelled()){
            throw new UserCancelledException();
        }
    }

    public void exportHTML(final BufferedWriter writer, final String offset, ResourceManager rm, StyleSheetManager sheetManager, Dimension size) throws IOException {
        ResourceWriter resourceWriter = new ResourceWriter(){
            public boolean isComparable() {
                return true;
            }
            public void outputResource(OutputStream resourceBuf) throws IOException {
                boolean prevUncached = isCached();
                // The exported resource is the original GIF file's bytes, not the cached frames.
                MiscIO.writeFileToOutputStream(originalFile, resourceBuf);
                if(prevUncached){
                    cache();
                }
            }
        };
        Rectangle2D r = getBounds();
        String objName = nameExtension("anim", "gif");
        // The name returned by addUniqueResource serves as the div id, the img src and the default
        // alt text.
        String sourceName = rm.addUniqueResource(objName, resourceWriter);
        String altTag = sourceName;
        if(getValue(HTMLUtils.KEY_ALTTAG)!=null){
            altTag = (String)getValue(HTMLUtils.KEY_ALTTAG); 
        }
        VisualCanvas canvas = getCanvas();
        Rectangle2D c = canvas.getBounds();
        // Position and size are written as percentages of the canvas bounds; a member at x=50 on a
        // 200-wide canvas gives left:25%. A zero-width or zero-height canvas yields non-finite
        // values.
        String ptop = HTMLUtils.formatDouble(100*(r.getY()/c.getHeight()));
        String pleft = HTMLUtils.formatDouble(100*(r.getX()/c.getWidth()));
        String pwidth = HTMLUtils.formatDouble(100*(r.getWidth()/c.getWidth()));
        String pheight = HTMLUtils.formatDouble(100*(r.getHeight()/c.getHeight()));
        writer.write("\n");
        writer.write(offset+"<div id=\""+sourceName+"\" style=\"position:absolute; top:"+ptop+"%; left:"+pleft+"%; width:"+pwidth+"%; height:"+pheight+"%;\">\n");
        writer.write(offset+"\t");
        Object link = getLink();
        String linkType = getLinkType();
        if(link != null){
            String anchor = HTMLUtils.formatLinking(link, linkType, rm);
            if(anchor!=null){
                writer.write(anchor);
            }
        }
        writer.write("<img src=\""+sourceName+"\" alt=\""+altTag+"\" width=\"100%\" height=\"100%\"  border=\"0\">");
        if(link != null){
            writer.write("</a>");
        }
        writer.write("\n");
        writer.write(offset+"</div>\n");
        writer.write("\n");
    }

    /**
     * A missing file is logged and leaves an empty animation instead of throwing.
     */
    public void extractGIFImages(File f, Cancellable pm) {
        try {
            extractGIFImages(new FileInputStream(f), pm);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            cachedImages = new File[0];
            delays = new int[0];
        }
    }
    public void extractGIFImages(InputStream in, Cancellable pm) {
        // The size is reset first, so a decode failure leaves it at 0 by 0.
        imageWidth = 0;
        imageHeight = 0;
        try {
            Gif gif = new Gif(in);
            gif.getGifColorTable();
            int loops = gif.getLoopCount();
            // A loop count of 0 is taken as endless looping; any other count leaves the looping
            // setting as it was.
            if(loops == 0){
                setLooping(true);
            }
            Dimension d = gif.getSize();
            imageWidth = d.width;
            imageHeight = d.height;
            int count = gif.getFrameCount();
            cachedImages = new File[count];
            delays = new int[count];
            BufferedImage lastFrame = null;
            for(int i=0; i<count; i++){
                if(pm!=null && pm.isCancelled()){
                    throw new UserCancelledException();
                }
                delays[i] = gif.getFrameAt(i).getDelay()*10;
                // Each frame is rendered with the previous rendered frame passed in, so frames
                // must be produced in order from 0.
                BufferedImage bi = gif.renderFrame(i, lastFrame, false);
                cachedImages[i] = MiscAWT.cache(bi);
                lastFrame = bi; 
            }
        } catch (Exception e) {
            e.printStackTrace();
            cachedImages = new File[0];
            delays = new int[0];
        }
        uncache();
        if(pm!=null && pm.isCancelled()){
            throw new UserCancelledException();
        }
    }

    public void pause() {
        isPaused = true;
    }

    /**
     * A paused animation resumes from its current frame without rescheduling; otherwise playback
     * restarts at frame 0 and is scheduled only when a repaint target exists.
     */
    public void start() {
        if(isPaused){
            isPaused = false;
            return;
        }
        frameIndex = 0;
        if(frame!=null){
            if(runnable==null){
                runnable = new AnimatorThread();
            }
            ActionManager.scheduleTimedRunnable(runnable, 25);
        }
    }

    public void stop() {
        if(runnable==null){
            runnable = new AnimatorThread();
        }
        ActionManager.stopRunnable(runnable);
    }

    public void assign(Object o) {
        // The cast throws ClassCastException for an object that is not a VisualMember. A GIF
        // member's frame files and delays array are shared, not copied.
        super.assignMember((VisualMember)o, false);
        if(o instanceof VisualGIFAnimationMember){
            VisualGIFAnimationMember member = (VisualGIFAnimationMember) o;
            originalFile = member.originalFile;
            cachedImages = member.cachedImages;
            this.imageWidth = member.imageWidth;
            this.imageHeight = member.imageHeight;
            delays = member.delays;
        }
    }

    public Object clone(){
        return new VisualGIFAnimationMember(this);
    }

    public boolean canAdjustFps() {
        return false;
    }

    public AudioTrack getAudioTrack(int trackIndex) {
        return null;
    }

    public int getAudioTrackCount() {
        return 0;
    }

    public int getFrameCount() {
        return cachedImages.length;
    }

    public int getFrameLength(int frameIndex, int timescale) {
        // Scales the millisecond delay to the requested timescale and rounds to nearest; for
        // example, 70 ms at timescale 600 gives 70*600/1000 = 42.
        return (int)((delays[frameIndex] * (double)timescale/getPreferredTimeScale())+.5);
    }

    /**
     * Sums the frame lengths at the 1000 timescale and returns seconds; delays of 100, 100 and 50
     * give 0.25.
     */
    public double getLength() {
        double d = 0;
        for(int i=0; i<getFrameCount(); i++){
            d += getFrameLength(i, getPreferredTimeScale());
        }
        d /= getPreferredTimeScale();
        return d;
    }

    public int getPreferredTimeScale() {
        return 1000;
    }

    public boolean isFrameAlphaEnabled(int frame) {
        return true;
    }

    public Rectangle[] paint(Graphics2D g, int index) {
        try {
            // The frame is reloaded from its cache file on every call; a load failure is logged
            // and null is returned.
            BufferedImage bi = MiscAWT.uncache(null, cachedImages[index], null);
            if(bi!=null){
                Rectangle2D r = getBounds(false);
                // The translation by the negative bounds origin is undone right after drawImage,
                // so the caller's Graphics2D keeps its prior transform.
                g.translate(-r.getX(), -r.getY());
                drawImage(g, bi, r, null);
                g.translate(r.getX(), r.getY());
                return new Rectangle[]{new Rectangle(0, 0, getWidth(), getHeight())};
            }
        } catch (Exception e) {
            e.printStackTrace();
        } 
        return null;
    }

    public void setFps(int fps) {
        int index = 0;
        while(index<delays.length){
            // Every frame gets the same delay of 1000/fps ms by integer division, so 30 fps gives
            // 33 ms; an fps of 0 throws ArithmeticException when there is at least one frame.
            delays[index] = 1000/fps;
            index++;
        }
    }

    /**
     * Starting at -1 forces the first load. After deserialization it reads 0, but currentImage is
     * then null, so the load still happens.
     */
    transient int lastIndex = -1;
    public BufferedImage getCurrentImage(){
        if(cachedImages.length==0){
            return null;
        }
        if(frameIndex>=cachedImages.length){
            frameIndex=0;
        }
        if(frameIndex==lastIndex && currentImage!=null){
            return currentImage;
        }
        try {
            // On IOException, lastIndex is not updated and the previous image is returned, so the
            // next call tries the load again.
            currentImage = MiscAWT.uncache(currentImage, cachedImages[frameIndex], null);
            lastIndex = frameIndex;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return currentImage;
    }

    private static final float version = 1.1f;
    /**
     * Fields are written after a version float in a fixed order that readObject must match
     * exactly; readObject discards the version. Only File references are stored, so the cache
     * files must still exist when the member is read back.
     */
    private void writeObject(ObjectOutputStream os) throws IOException {
        os.writeFloat(version);
        super.writeObjectData(os);
        os.writeObject(cachedImages);
        os.writeObject(delays);
        os.writeInt(imageWidth);
        os.writeInt(imageHeight);
        os.writeObject(originalFile);
    }

    private void readObject(ObjectInputStream os) throws IOException, ClassNotFoundException {
        os.readFloat();
        super.readObjectData(os);
        cachedImages = (File[])os.readObject();
        delays = (int[])os.readObject();
        imageWidth = os.readInt();
        imageHeight = os.readInt();
        originalFile = (File)os.readObject();
    }

    /**
     * Sums the frame lengths before frameIndex and truncates the seconds to int; three 600 ms
     * frames before index 3 give 1.8, returned as 1.
     */
    public int getCurrentTime() {
        double d = 0;
        for(int i=0; i<frameIndex; i++){
            d += getFrameLength(i, getPreferredTimeScale());
        }
        d /= getPreferredTimeScale();
        return (int)d;
    }

    public void setTime(int theTime) {
    }
}
