/*
 * Declares an animation member whose constructors and methods each throw java.lang.Error with a
 * fixed message as soon as they run, so no instance can be built and no call returns a value. It
 * keeps the same three construction routes as the GIF member beside it: from a file with a repaint
 * target and a cancel hook, by copying another member, and from an XML tag with a file map and a
 * feedback monitor. It also has the same playback, timing, painting, export and serialization
 * methods. No code here writes the fields, so they keep their Java defaults.
 */
package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.Repaintable;
import com.t4l.html.StyleSheetManager;
import com.t4l.io.ResourceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/**
 * Overrides every method the GIF member overrides, from assign and clone to getCurrentTime and
 * setTime, and adds two private helpers, needToRepaint and loadMovie.
 */
public class VisualDSAnimationMember extends VisualAnimationMember {
    /**
     * The pixel size of the source, which is private like the GIF member's; no method in this
     * class assigns it, so it reads 0 by 0.
     */
    private int imageWidth, imageHeight;

    /**
     * Calls super() first, as Java requires of a constructor, and then throws an Error, so
     * building from a file never completes and the cancel hook is never consulted.
     */
    public VisualDSAnimationMember(Repaintable frame, File file, Cancellable pm) {
        super();
        throw new Error("Unresolved compilation problems: \n\tThe import de cannot be resolved\n\tThe import de cannot be resolved\n\tThe import de cannot be resolved\n\tDSEnvironment cannot be resolved\n\tDSFiltergraph cannot be resolved to a type\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tDSFiltergraph cannot be resolved\n\tDSFiltergraph cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n");
    }

    /**
     * The copy constructor throws right after super(), so clone-style duplication through it is
     * not possible either.
     */
    public VisualDSAnimationMember(VisualDSAnimationMember member) {
        super();
        throw new Error("Unresolved compilation problems: \n\tThe import de cannot be resolved\n\tThe import de cannot be resolved\n\tThe import de cannot be resolved\n\tDSEnvironment cannot be resolved\n\tDSFiltergraph cannot be resolved to a type\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tDSFiltergraph cannot be resolved\n\tDSFiltergraph cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n");
    }

    /**
     * The XML route also throws at once, before it reads the tag, the file map or the cancel state
     * of the monitor.
     */
    public VisualDSAnimationMember(XMLTag tag, Hashtable oldToNewFiles, FeedbackMonitor pm) {
        super();
        throw new Error("Unresolved compilation problems: \n\tThe import de cannot be resolved\n\tThe import de cannot be resolved\n\tThe import de cannot be resolved\n\tDSEnvironment cannot be resolved\n\tDSFiltergraph cannot be resolved to a type\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tDSFiltergraph cannot be resolved\n\tDSFiltergraph cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n");
    }

    /**
     * The frame position is the only instance field outside the transient group besides the image
     * size.
     */
    int frameIndex;

    /**
     * These transient fields are skipped by default Java serialization; here they stay null, 0 or
     * false because nothing assigns them.
     */
    transient BufferedImage currentImage;
    transient int time;
    transient AnimatorThread runnable;
    transient long lastCall;
    transient boolean repaintQueued;
    transient Runnable repaintRunnable;
    transient int lastIndex;

    /**
     * A private helper that throws an Error if it is invoked.
     */
    private void needToRepaint() {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Implements Runnable rather than extending Thread; both its constructor and run throw, so it
     * can be neither created nor scheduled.
     */
    class AnimatorThread implements Runnable {
        AnimatorThread() {
            throw new Error("Unresolved compilation problems: \n\tThe import de cannot be resolved\n\tThe import de cannot be resolved\n\tThe import de cannot be resolved\n\tDSEnvironment cannot be resolved\n\tDSFiltergraph cannot be resolved to a type\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tDSFiltergraph cannot be resolved\n\tDSFiltergraph cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n");
        }

        public void run() {
            throw new Error("Unresolved compilation problems: \n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n");
        }
    }

    /**
     * A private loader that throws an Error when reached.
     */
    private void loadMovie() {
        throw new Error("Unresolved compilation problems: \n\tmovie cannot be resolved\n\tDSFiltergraph cannot be resolved\n\tDSFiltergraph cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n");
    }

    /**
     * pause, start and stop each throw an Error, so code that drives playback through the base
     * type gets an Error rather than a no-op.
     */
    public void pause() {
        throw new Error("Unresolved compilation problem: \n\tmovie cannot be resolved\n");
    }

    public void start() {
        throw new Error("Unresolved compilation problems: \n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n");
    }

    public void stop() {
        throw new Error("Unresolved compilation problems: \n\tmovie cannot be resolved\n\tmovie cannot be resolved\n");
    }

    public void assign(Object o) {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Throws an Error rather than CloneNotSupportedException, and the signature declares nothing.
     */
    public Object clone() {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * None of the frame, audio and timing queries from here through getCurrentImage produce a
     * value; each throws before returning.
     */
    public boolean canAdjustFps() {
        throw new Error("Unresolved compilation problem: \n");
    }

    public AudioTrack getAudioTrack(int trackIndex) {
        throw new Error("Unresolved compilation problem: \n");
    }

    public int getAudioTrackCount() {
        throw new Error("Unresolved compilation problem: \n");
    }

    public int getFrameCount() {
        throw new Error("Unresolved compilation problem: \n");
    }

    public int getFrameLength(int frameIndex, int timescale) {
        throw new Error("Unresolved compilation problem: \n");
    }

    public double getLength() {
        throw new Error("Unresolved compilation problem: \n\tmovie cannot be resolved\n");
    }

    public int getPreferredTimeScale() {
        throw new Error("Unresolved compilation problem: \n");
    }

    public boolean isFrameAlphaEnabled(int index) {
        throw new Error("Unresolved compilation problem: \n");
    }

    public Rectangle[] paint(Graphics2D g, int index) {
        throw new Error("Unresolved compilation problem: \n\tmovie cannot be resolved\n");
    }

    public void setFps(int fps) {
        throw new Error("Unresolved compilation problem: \n");
    }

    public BufferedImage getCurrentImage() {
        throw new Error("Unresolved compilation problems: \n\tmovie cannot be resolved\n\tmovie cannot be resolved\n");
    }

    /**
     * The serialization format tag, 1.1, the same value the GIF member writes first in its stream.
     */
    private static final float version = 1.1f;

    /**
     * These private signatures are the hooks Java serialization looks for, so serializing or
     * deserializing this type reaches them and gets an Error instead of data.
     */
    private void writeObject(ObjectOutputStream os) throws IOException {
        throw new Error("Unresolved compilation problem: \n");
    }

    private void readObject(ObjectInputStream os) throws IOException, ClassNotFoundException {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Throws an Error rather than the declared IOException, so the writer receives no output.
     */
    public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager sheetManager, Dimension size) throws IOException {
        throw new Error("Unresolved compilation problem: \n");
    }

    public int getCurrentTime() {
        throw new Error("Unresolved compilation problem: \n\tmovie cannot be resolved\n");
    }

    /**
     * Throws an Error whatever time is passed.
     */
    public void setTime(int theTime) {
        throw new Error("Unresolved compilation problems: \n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n\tmovie cannot be resolved\n");
    }
}
