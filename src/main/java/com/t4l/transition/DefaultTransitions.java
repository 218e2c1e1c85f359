/*
 * Renders a named transition between two images into a Graphics2D for a progress value from 0 to
 * 1. The Paintable overload draws each source into a pooled ARGB image and hands both to the
 * BufferedImage overload. That overload works under a lock: it records the frame size in shared
 * fields, clamps progress, rescales the second image to the first's size and dispatches by name to
 * one private effect method. Effects draw through PaintImage, PaintRotate and PaintTrapezoid, or
 * build a packed pixel array that is turned back into an image, sharing scratch fields for
 * coordinates and cached tables. Pooled images and arrays go back through checkinImage and
 * putIntArray after use, while getNames, getOptions, isOpaque and getEstimatedPerformance describe
 * the effects with the same looked-up strings.
 */
package com.t4l.transition;

import com.t4l.Closet;
import com.t4l.awt.Paintable;
import com.t4l.image.ImageUtilities;
import com.t4l.util.Strings;

import java.applet.Applet;
import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Image effects.
 *
 */
public class DefaultTransitions extends Applet implements TransitionRenderer {
        
    /**
     * No setup is done here; the per-run state (scale origin, drop table, mosaic delays) is
     * created lazily inside the paint methods the first time they need it.
     */
    public void prepareTransition( String name, String options, Dimension dim ) {
        // nothing to do
    }
    
    /**
     * Nothing is released here, because each paint call returns its own pooled images and arrays
     * before it ends.
     */
    public void finishedTransition(String name, String options, Dimension dim) {
        // nothing to do
    }
    
    /**
     * Returns whether the named transition fully fills the frame.
     * @param name name of the transition
     * @return true for opaque transitions, false for cube, flip and the mosaics
     * @throws IllegalArgumentException if the name is not recognized
     */
    public boolean isOpaque( String name, String options ) {
        // Opaque names cover every pixel of the frame on each step; cube, flip and the mosaics
        // draw trapezoids narrower than the frame at some corners. Unlike getEstimatedPerformance,
        // an unknown name throws instead of falling to a default.
        if ( name.equals( BAT ) || 
                name.equals( BLINDS ) ||
                name.equals( BOX ) || 
                name.equals( CHECKERBOARD ) || 
                name.equals( CIRCLE ) || 
                name.equals( CURTAIN ) || 
                name.equals( DROP ) || 
                name.equals( FIRE ) || 
                name.equals( MOTION_BLEND ) || 
                name.equals( PIVOT ) || 
                name.equals( PIXELATE ) || 
                name.equals( RADIAL_WIPE ) || 
                name.equals( REVEAL ) || 
                name.equals( ROLL ) || 
                name.equals( ROTATE ) || 
                name.equals( SCALE ) || 
                name.equals( STAR ) || 
                name.equals( THRESHOLD ) || 
                name.equals( TWIRL ) || 
                name.equals( WATER ) ||
                name.equals( WORMHOLE ) ||
                name.equals( SPLIT ) ) 
            return true;
        else if ( name.equals( CUBE ) || 
                name.equals( FLIP ) || 
                name.equals( MOSAIC_LARGE ) || 
                name.equals( MOSAIC_SMALL ) ) 
            return false;
        else {
            throw new IllegalArgumentException( "Unrecognized name \"" + name + "\"" );
        }        
    }
    
    /**
     * Returns the estimated performance.
     * @return performance estimate in range (0..2).  
     */
    public int getEstimatedPerformance( String name, String options ) {
        // Names not listed as FAST or MEDIUM, unknown ones included, fall through to SLOW without
        // an error; the per-pixel effects such as twirl, water and wormhole land there.
        if ( name.equals( BAT ) || 
                name.equals( BLINDS ) ||
                name.equals( BOX ) || 
                name.equals( CHECKERBOARD ) || 
                name.equals( CIRCLE ) || 
                name.equals( DROP ) || 
                name.equals( MOTION_BLEND ) || 
                name.equals( PIXELATE ) || 
                name.equals( PIVOT ) || 
                name.equals( REVEAL ) || 
                name.equals( SPLIT ) ) 
            return FAST;
        else if ( name.equals( CURTAIN ) || 
                name.equals( ROTATE ) || 
                name.equals( SCALE ) ) 
            return MEDIUM;
        else 
            return SLOW;
    }
    
    public Rectangle paintTransition( Graphics2D g, Paintable p1, Paintable p2, String name, String options, float opacity, boolean paintAll ) {
        // Each Paintable gets its own pooled ARGB image sized to that Paintable, so the two inputs
        // may differ in size; the BufferedImage overload rescales the second to the first when
        // they differ.
        BufferedImage i1 = ImageUtilities.checkoutImage( p1.getWidth(), p1.getHeight(), BufferedImage.TYPE_INT_ARGB, true );
        Graphics2D g2 = i1.createGraphics();
        p1.paint( g2, true );
        g2.dispose();
        
        BufferedImage i2 = ImageUtilities.checkoutImage( p2.getWidth(), p2.getHeight(), BufferedImage.TYPE_INT_ARGB, true );
        g2 = i2.createGraphics();
        p2.paint( g2, true );
        g2.dispose();
        
        // Both pooled images are returned only after the delegate has finished drawing, since the
        // effects read them throughout; the rectangle is always the full size of the first image.
        Rectangle r = paintTransition( g, i1, i2, name, options, opacity, paintAll ); 
        ImageUtilities.checkinImage( i1 );
        ImageUtilities.checkinImage( i2 );
        return r;
    }
    
    /**
     * Read by setQuality on every draw: true selects antialiasing, quality rendering and
     * dithering, false the speed hints. Being public, it can be switched between frames.
     */
    public boolean highQuality = true;
    /**
     * Scratch image field reused by the dispatcher for the rescaled second image and by the rotate
     * and pixelate effects; each checks its image in before returning, through a local reference
     * where the field is reassigned in between.
     */
    BufferedImage tempimg; 
    boolean[] ttracker; 
    /**
     * Zoom origin of the scale effect in frame pixels; zero means not chosen, and ScaleTransition
     * then picks a random point inside the frame.
     */
    int scalex = 0; 
    int scaley = 0; 
    /**
     * Peak brightness change, in percent, used by the cube and flip shading through
     * gradientBrightness; at 100 an edge can reach full black.
     */
    int dim = 100;
    /**
     * Cached bounce table from DropArray; element 0 is the frame height it was built for, which
     * DropTransition compares to detect a size change.
     */
    int[] bouncetrack = new int[0];
    /**
     * Per-cell start delays for the mosaic effect, rcs*rcs values in [0, 0.5); MosaicTransition
     * rebuilds the array when its square root no longer matches the grid size.
     */
    float[] MosaicFloats = new float[0];
    /**
     * Scratch coordinates shared by the effect methods and reassigned at each use; whether they
     * mean sizes or corner coordinates depends on which PaintImage branch receives them.
     */
    int x1 = 0; 
    int x2 = 0; 
    int y1 = 0; 
    int y2 = 0; 
    int w1 = 0; int w2 = 0; 
    int h1 = 0; 
    int h2 = 0; 
    /**
     * Frame sizes set by paintTransition from the two images at the start of each call.
     * gradientBrightness and mirrorImage overwrite width and height with the size of the image
     * they process, so later steps of the same call see that size.
     */
    int width, width2, height, height2;
    /**
     * Scaled and translated copies that areaBuilder makes each frame from the lazily built unit
     * outlines batPath and starPath.
     */
    GeneralPath bat; 
    GeneralPath batPath; 
    GeneralPath star; 
    GeneralPath starPath; 
    GeneralPath diamond; 
    GeneralPath diamondPath;
    
    /**
     * Source of every name and option string; the text it returns is what getNames and getOptions
     * hand out and what callers must pass back, since every comparison in this class uses equals.
     */
    private static Strings strings = new Strings( "com/t4l/transition/DefaultTransitions" );
    
    protected static final String TWIRL = strings.get("twirl");
    protected static final String REVEAL = strings.get("reveal");
    protected static final String SPLIT = strings.get( "split" );
    protected static final String BLINDS = strings.get("blinds");
    protected static final String ROTATE = strings.get("rotate");
    protected static final String PIVOT = strings.get("pivot");
    protected static final String PIXELATE = strings.get("pixelate");
    protected static final String BOX = strings.get("box");
    protected static final String CIRCLE = strings.get("circle");
    protected static final String STAR = strings.get("star");
    protected static final String BAT = strings.get("bat");
    protected static final String CUBE = strings.get("cube");
    protected static final String FLIP = strings.get("flip");
    protected static final String MOSAIC_LARGE = strings.get("mosaicLarge");
    protected static final String MOSAIC_SMALL = strings.get("mosaicSmall");
    protected static final String THRESHOLD = strings.get("threshold");
    protected static final String RADIAL_WIPE = strings.get("radialWipe");
    protected static final String WATER = strings.get("water");
    protected static final String WORMHOLE = strings.get("wormHole");
    protected static final String MOTION_BLEND = strings.get("motionBlend");
    protected static final String SCALE = strings.get("scale");
    protected static final String DROP = strings.get("drop");
    protected static final String CURTAIN = strings.get("curtain");
    protected static final String ROLL = strings.get("roll");
    protected static final String CHECKERBOARD = strings.get("checkerboard");
    protected static final String FIRE = strings.get("fire");

    /**
     * getNames(false) returns exactly this list, in this order; the full list adds
     * rasterTransitions and is sorted.
     */
    protected static final String[] nonRasterTransitions =
    { BAT, BLINDS, BOX, CHECKERBOARD, CIRCLE, CURTAIN, DROP, FIRE, MOSAIC_SMALL, MOSAIC_LARGE, MOTION_BLEND, PIVOT, PIXELATE, REVEAL, ROLL, ROTATE, SCALE, SPLIT, STAR };

    protected static final String[] rasterTransitions =
    { CUBE, FLIP, RADIAL_WIPE, THRESHOLD, TWIRL, WATER, WORMHOLE };

    /**
     * @param includeRasterBased if true, return all transitions, otherwise, only return the non-raster ones.
     */
    public String[] getNames( boolean includeRasterBased ) {
        String[] list;
        if ( includeRasterBased ) {
            if ( allNames==null ) {
                Vector v = new Vector();
                for( int i=0; i<nonRasterTransitions.length; i++ )
                    v.add( nonRasterTransitions[i] );
                for( int i=0; i<rasterTransitions.length; i++ )
                    v.add( rasterTransitions[i] );
                // Built once and kept in the static field, sorted with case ignored so the merged
                // list reads alphabetically; later calls reuse it.
                allNames = (String[]) v.toArray( new String[ v.size() ] );
                Arrays.sort( allNames, String.CASE_INSENSITIVE_ORDER );
            }
            list = allNames;
            
        }
        else {
            list = nonRasterTransitions;
        }
        // Callers get a fresh copy, so changing the returned array cannot alter the cached lists.
        String[] names = new String[ list.length ];
        System.arraycopy( list, 0, names, 0, names.length );
        return names;
    }
    static String[] allNames;
    static String[] nonRasterNames;
    
    /**
     * Possible effect directions
     */
    protected static final String OPTION_LEFT = strings.get("optionLeft");
    protected static final String OPTION_RIGHT = strings.get("optionRight");
    protected static final String OPTION_UP = strings.get("optionUp");
    protected static final String OPTION_DOWN = strings.get("optionDown");
    protected static final String OPTION_HORIZONTAL_OUT = strings.get("optionHorizontalOut");
    protected static final String OPTION_HORIZONTAL_IN = strings.get("optionHorizontalIn");
    protected static final String OPTION_VERTICAL_OUT = strings.get("optionVerticalOut");
    protected static final String OPTION_VERTICAL_IN = strings.get("optionVerticalIn");
    protected static final String OPTION_HORIZONTAL = strings.get("optionHorizontal");
    protected static final String OPTION_VERTICAL = strings.get("optionVertical");
    protected static final String OPTION_OUT = strings.get("optionOut");
    protected static final String OPTION_IN = strings.get("optionIn");
    protected static final String OPTION_IN_TOP_LEFT = strings.get("optionInTopLeft");
    protected static final String OPTION_IN_TOP_RIGHT = strings.get("optionInTopRight");
    protected static final String OPTION_IN_BOTTOM_LEFT = strings.get("optionInBottomLeft");
    protected static final String OPTION_IN_BOTTOM_RIGHT = strings.get("optionInBottomRight");
    protected static final String OPTION_OUT_TOP_LEFT = strings.get("optionOutTopLeft");
    protected static final String OPTION_OUT_TOP_RIGHT = strings.get("optionOutTopRight");
    protected static final String OPTION_OUT_BOTTOM_LEFT = strings.get("optionOutBottomLeft");
    protected static final String OPTION_OUT_BOTTOM_RIGHT = strings.get("optionOutBottomRight");
    protected static final String OPTION_ROTATE_LEFT = strings.get("optionRotateLeft");
    protected static final String OPTION_ROTATE_RIGHT = strings.get("optionRotateRight");
    protected static final String OPTION_ROTATE_UP = strings.get("optionRotateUp");
    protected static final String OPTION_ROTATE_DOWN = strings.get("optionRotateDown");
    protected static final String OPTION_FLIP_LEFT = strings.get("optionFlipLeft");
    protected static final String OPTION_FLIP_RIGHT = strings.get("optionFlipRight");
    protected static final String OPTION_FLIP_UP = strings.get("optionFlipUp");
    protected static final String OPTION_FLIP_DOWN = strings.get("optionFlipDown");
    protected static final String OPTION_DARK_TO_LIGHT = strings.get("optionDarkToLight");
    protected static final String OPTION_LIGHT_TO_DARK = strings.get("optionLightToDark");
    protected static final String OPTION_CLOCKWISE = strings.get("optionClockwise");
    protected static final String OPTION_COUNTER_CLOCKWISE = strings.get("optionCounterClockwise");
    protected static final String OPTION_LEFT_OUT = strings.get("optionLeftOut");
    protected static final String OPTION_LEFT_IN = strings.get("optionLeftIn");
    protected static final String OPTION_RIGHT_OUT = strings.get("optionRightOut");
    protected static final String OPTION_RIGHT_IN = strings.get("optionRightIn");
    
    /**
     * Per-name cache of option arrays filled by getOptions; static, so all instances share it.
     */
    protected static final Hashtable optionsTable = new Hashtable();
    
    public String[] getOptions( String name ) {
        // The first lookup for a name builds and stores its array; unknown names get an empty
        // array that is cached the same way, so a name is never rebuilt.
        String[] options = (String[]) optionsTable.get( name );
        if ( options==null ) {
            if ( name.equals( REVEAL ) ) {
                options = new String[]{ OPTION_LEFT, OPTION_RIGHT, OPTION_UP, OPTION_DOWN };
            }
            else if ( name.equals( SPLIT ) ) {
                options = new String[]{ OPTION_HORIZONTAL_OUT, OPTION_HORIZONTAL_IN, OPTION_VERTICAL_OUT, OPTION_VERTICAL_IN };
            }
            else if ( name.equals( BLINDS ) ) {
                options = new String[]{ OPTION_LEFT, OPTION_RIGHT, OPTION_UP, OPTION_DOWN };
            }
            else if ( name.equals( ROTATE ) ) {
                options = new String[]{ OPTION_OUT, OPTION_IN };
            }
            else if ( name.equals( PIVOT ) ) {
                options = new String[]{ OPTION_IN_TOP_LEFT, OPTION_IN_TOP_RIGHT, OPTION_IN_BOTTOM_LEFT, OPTION_IN_BOTTOM_RIGHT, OPTION_OUT_TOP_RIGHT, OPTION_OUT_TOP_LEFT, OPTION_OUT_BOTTOM_LEFT, OPTION_OUT_BOTTOM_RIGHT };
            }
            else if ( name.equals( CIRCLE ) || name.equals( BOX ) || name.equals( BAT ) || name.equals( STAR ) ) {
                options = new String[]{ OPTION_OUT, OPTION_IN };
            }
            else if ( name.equals( CUBE ) ) {
                options = new String[]{ OPTION_ROTATE_RIGHT, OPTION_ROTATE_LEFT, OPTION_ROTATE_UP, OPTION_ROTATE_DOWN };
            }
            else if ( name.equals( FLIP ) ) {
                options = new String[]{ OPTION_LEFT, OPTION_RIGHT, OPTION_UP, OPTION_DOWN };
            }
            else if ( name.equals( MOSAIC_LARGE ) || name.equals( MOSAIC_SMALL ) ) {
                options = new String[]{ OPTION_FLIP_RIGHT, OPTION_FLIP_LEFT, OPTION_FLIP_UP, OPTION_FLIP_DOWN };
            }
            else if ( name.equals( THRESHOLD ) ) {
                options = new String[]{ OPTION_DARK_TO_LIGHT, OPTION_LIGHT_TO_DARK };
            }
            else if ( name.equals( TWIRL ) ) {
                options = new String[]{ OPTION_CLOCKWISE, OPTION_COUNTER_CLOCKWISE };
            }
            else if ( name.equals( RADIAL_WIPE ) ) {
                options = new String[]{ OPTION_CLOCKWISE, OPTION_COUNTER_CLOCKWISE };
            }
            else if ( name.equals( WORMHOLE ) ) {
                options = new String[]{ OPTION_OUT, OPTION_IN };
            }
            else if ( name.equals( SCALE ) ) {
                options = new String[]{ OPTION_OUT, OPTION_IN };
            }
            else if ( name.equals( ROLL ) ) {
                options = new String[]{ OPTION_LEFT_OUT, OPTION_LEFT_IN, OPTION_RIGHT_OUT, OPTION_RIGHT_IN };
            }
            else if ( name.equals( CHECKERBOARD ) ) {
                options = new String[]{ OPTION_LEFT, OPTION_RIGHT, OPTION_UP, OPTION_DOWN };
            }
            else if ( name.equals( FIRE ) ) {
                options = new String[]{ OPTION_UP, OPTION_DOWN };
            }
            else  {
                // Names with no choice of direction, such as pixelate, water, drop, curtain and
                // motion blend, end here.
                options = new String[ 0 ];
            }
            optionsTable.put( name, options );
        }
        // A copy is returned so the array cached in optionsTable stays unchanged whatever the
        // caller does with it.
        String[] v = new String[ options.length ];
        System.arraycopy( options, 0, v, 0, options.length );
        return v;
    }
    
    /**
     * Guards the shared size, coordinate and scratch fields: all painting through the
     * BufferedImage overload runs inside this lock, so one instance draws one frame at a time.
     */
    Object transitionLock = new Object();
    public Rectangle paintTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, String name, String option, float progress, boolean paintCompleteImage) {
        synchronized (transitionLock) {
            // These fields feed every effect method for the rest of the call.
            width = img1.getWidth();
            height = img1.getHeight();
            width2 = img2.getWidth();
            height2 = img2.getHeight();
            // A zero or negative size only prints a console message; nothing is painted, and the
            // method still returns a rectangle built from the first image.
            if (width <= 0 || height <= 0 ||
                    width2 <= 0 || height2 <= 0) {
                System.out.println("Error painting effect: width=" + width + " height=" + height
                        + " width2=" + width2 + " height2=" + height2);
            } else {
                // After clamping, out-of-range values go to the end branches below; for example
                // 1.3 paints only the second image.
                if (progress > 1.0f) {
                    progress = 1.0f;
                }
                if (progress < 0.0f) {
                    progress = 0.0f;
                }
                
                boolean shouldCheckImage2In = false;
                // Function Call Switch
                if ((progress) > 0.0f && (progress) < 1.0f) {
                    // Patch the width & height of the second image so it'll match the first image
                    if (img2.getWidth() != width || img2.getHeight() != height) {
                        // Only strictly intermediate progress reaches here. The second image is
                        // redrawn at the first's size, e.g. 640x480 becomes 800x600 for an 800x600
                        // first image, so per-pixel effects can index both arrays with one width.
                        tempimg = ImageUtilities.checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB);
                        Graphics2D g2r = tempimg.createGraphics();
                        setQuality(g2r);
                        g2r.drawImage(img2, 0, 0, width, height, 0, 0, img2.getWidth(), img2.getHeight(), null);
                        g2r.dispose();
                        img2 = tempimg;
                        // The rescaled copy comes from the pool, so this flag makes sure it is
                        // checked in after the effect has drawn.
                        shouldCheckImage2In = true;
                    }
                    
                    // Dispatch by name; an unmatched name paints nothing for intermediate
                    // progress. Blinds and checkerboard use a 9 by 9 grid, the small mosaic 7 by 7
                    // and the large mosaic 3 by 3.
                    if (name.equals(REVEAL)) {
                        RevealTransition(g, img1, img2, option, progress);
                    } else if (name.equals(SPLIT)) {
                        SplitTransition(g, img1, img2, option, progress);
                    } else if (name.equals(BLINDS)) {
                        BlindsTransition(g, img1, img2, 9, option, progress);
                    } else if (name.equals(ROTATE)) {
                        RotateTransition(g, img1, img2, option, progress);
                    } else if (name.equals(PIVOT)) {
                        PivotTransition(g, img1, img2, option, progress);
                    } else if (name.equals(PIXELATE)) {
                        PixelateTransition(g, img1, img2, progress);
                    } else if (name.equals(CIRCLE) || name.equals(BOX) || name.equals(BAT) || name.equals(STAR)) {
                        ShapeTransition(g, img1, img2, name, option, progress);
                    } else if (name.equals(CUBE)) {
                        CubeTransition(g, img1, img2, option, progress);
                    } else if (name.equals(FLIP)) {
                        FlipTransition(g, img1, img2, 0, 0, width, height, option, progress);
                    } else if (name.equals(MOSAIC_SMALL)) {
                        MosaicTransition(g, img1, img2, 7, option, progress);
                    } else if (name.equals(MOSAIC_LARGE)) {
                        MosaicTransition(g, img1, img2, 3, option, progress);
                    } else if (name.equals(THRESHOLD)) {
                        ThresholdTransition(g, img1, img2, option, progress);
                    } else if (name.equals(TWIRL)) {
                        TwirlTransition(g, img1, img2, option, progress);
                    } else if (name.equals(RADIAL_WIPE)) {
                        RadialWipeTransition(g, img1, img2, option, progress);
                    } else if (name.equals(WATER)) {
                        WaterTransition(g, img1, img2, progress);
                    } else if (name.equals(WORMHOLE)) {
                        WormHoleTransition(g, img1, img2, option, progress);
                    } else if (name.equals(MOTION_BLEND)) {
                        MotionBlendTransition(g, img1, img2, progress);
                    } else if (name.equals(SCALE)) {
                        ScaleTransition(g, img1, img2, option, progress);
                    } else if (name.equals(DROP)) {
                        DropTransition(g, img1, img2, option, progress);
                    } else if (name.equals(CURTAIN)) {
                        CurtainTransition(g, img1, img2, option, progress);
                    } else if (name.equals(ROLL)) {
                        RollTransition(g, img1, img2, option, progress);
                    } else if (name.equals(CHECKERBOARD)) {
                        CheckerBoardTransition(g, img1, img2, 9, option, progress);
                    } else if (name.equals(FIRE)) {
                        FireTransition(g, img1, img2, option, progress);
                    }
                    if ( shouldCheckImage2In ) {
                        ImageUtilities.checkinImage( img2 );
                    }
                } else if (progress <= 0.0f) {
                    if (width > 0 && height > 0) {
                        PaintImage(g, img1, 0, 0, width, height, 0, 0, 0, 0, 1.0f);
                    }
                } else {
                    if (width > 0 && height > 0) {
                        PaintImage(g, img2, 0, 0, width, height, 0, 0, 0, 0, 1.0f);
                    }
                }
            }
            return new Rectangle( 0, 0, img1.getWidth(), img1.getHeight() );
        }
    }
    
    /**
     * Shows the second image in full, then draws the first image pushed off in the option's
     * direction so the second appears behind it.
     */
    private void RevealTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, String option, float progress) {
        
        if (img2 != null) {
            PaintImage(g, img2, 0, 0, width, height, 0, 0, 0, 0, 1.0f);
        }
        
        // Left and up use corner-to-corner copies: for width 200 at progress 0.25, left copies
        // source columns 50..200 into destination 0..150. Right and down leave the source corners
        // at zero, so PaintImage draws the whole first image at an offset, e.g. from x = 50, with
        // the rest lying past the frame edge.
        if (option.equals(OPTION_LEFT)) {
            x1 = 0;
            y1 = 0;
            w1 = (int) (width - (width * progress));
            h1 = height;
            x2 = (int) (width * progress);
            y2 = 0;
            w2 = width;
            h2 = height;
        } else if (option.equals(OPTION_RIGHT)) {
            x1 = (int) (width * progress);
            y1 = 0;
            w1 = width;
            h1 = height;
            x2 = x1;
            y2 = y1;
            w2 = 0;
            h2 = 0;
        } else if (option.equals(OPTION_UP)) {
            x1 = 0;
            y1 = 0;
            w1 = width;
            h1 = (int) (height - (height * progress));
            x2 = 0;
            y2 = (int) (height * progress);
            w2 = width;
            h2 = height;
        } else if (option.equals(OPTION_DOWN)) {
            x1 = 0;
            y1 = (int) (height * progress);
            w1 = width;
            h1 = height;
            x2 = x1;
            y2 = y1;
            w2 = 0;
            h2 = 0;
        }
        
        PaintImage(g, img1, x1, y1, w1, h1, x2, y2, w2, h2, 1.0f);
    }
    
    private void MotionBlendTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, float progress) {
        
        // The second image shrinks from enlarged to exact fit while the first grows from exact fit
        // and fades; for width 400 at progress 0.25 the second spans x = -75..475 and the first
        // -25..425 at opacity 0.75.
        int max_wchange = width / 4;
        int max_hchange = height / 4;
        
        x2 = (int) -(max_wchange * (1.0f - progress));
        y2 = (int) -(max_hchange * (1.0f - progress));
        w2 = (int) (width + (max_wchange * (1.0f - progress)));
        h2 = (int) (height + (max_hchange * (1.0f - progress)));
        
        PaintImage(g, img2, x2, y2, w2, h2, 0, 0, width, height, 1.0f);
        x2 = (int) -(max_wchange * progress);
        y2 = (int) -(max_hchange * progress);
        w2 = (int) (width + (max_wchange * progress));
        h2 = (int) (height + (max_hchange * progress));
        
        PaintImage(g, img1, x2, y2, w2, h2, 0, 0, width, height, 1.0f - progress);
    }
    
    private void ScaleTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, String option, float progress) {
        
        if (progress < 0.0f) {
            progress = 0.0f;
        }
        if (progress > 1.0f) {
            progress = 1.0f;
        }
        
        // The random origin is picked only when none is set or progress is 0, so it stays fixed
        // across the frames of one run.
        if (scalex == 0 || scaley == 0 || progress <= 0.0f) {
            scalex = (int) (Math.random() * width);
            scaley = (int) (Math.random() * height);
        }
        
        BufferedImage fgimg = img1;
        BufferedImage bgimg = img2;
        // Out grows the second image over the first; in shrinks the first image over the second.
        if (option.equals(OPTION_OUT)) {
            bgimg = img1;
            fgimg = img2;
        }
        PaintImage(g, bgimg, 0, 0, width, height, 0, 0, 0, 0, 1.0f);
        
        // The foreground fills destination corners (x1, y1) to (w1, h1), collapsing onto the
        // origin at one end; out with width 400, scalex 100 and progress 0.5 spans x from 50 to
        // 250.
        if (option.equals(OPTION_OUT)) {
            x1 = (int) (scalex * (1.0f - progress));
            y1 = (int) (scaley * (1.0f - progress));
            w1 = (int) (width * progress) + x1;
            h1 = (int) (height * progress) + y1;
        } else {
            x1 = (int) (scalex * progress);
            y1 = (int) (scaley * progress);
            w1 = (int) (width * (1.0f - progress)) + x1;
            h1 = (int) (height * (1.0f - progress)) + y1;
        }
        
        PaintImage(g, fgimg, x1, y1, w1, h1, 0, 0, width, height, 1.0f);
        
        // A new origin is drawn only when a coordinate is zero or progress is at an end, so a
        // random zero is replaced on the next frame.
        if (scalex == 0 || scaley == 0 || progress <= 0.0f || progress >= 1.0f) {
            scalex = (int) (Math.random() * width);
            scaley = (int) (Math.random() * height);
        }
    }
    private void SplitTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, String option, float progress) {
        if (img1 != null) {
            PaintImage(g, img1, 0, 0, width, height, 0, 0, 0, 0, 1.0f);
        }
        
        // Source and destination corners are equal, so the second image is copied unscaled into a
        // growing region. Vertical out opens a centred strip (width 400 at progress 0.5 gives
        // columns 100..300); vertical in grows two strips, each width/2*progress wide, from the
        // left and right edges. The horizontal options do the same with rows.
        if (option.equals(OPTION_VERTICAL_OUT)) {
            x1 = (int) ((width / 2) - ((width / 2) * progress));
            y1 = 0;
            x2 = (int) ((width / 2) + ((width / 2) * progress));
            y2 = height;
            PaintImage(g, img2, x1, y1, x2, y2, x1, y1, x2, y2, 1.0f);
        } else if (option.equals(OPTION_VERTICAL_IN)) {
            x1 = width;
            y1 = 0;
            x2 = (int) ((width / 2) * progress);
            y2 = height;
            PaintImage(g, img2, 0, y1, x2, y2, 0, y1, x2, y2, 1.0f);
            PaintImage(g, img2, x1 - x2, y1, x1, y2, x1 - x2, y1, x1, y2, 1.0f);
        } else if (option.equals(OPTION_HORIZONTAL_OUT)) {
            x1 = 0;
            y1 = (int) ((height / 2) - ((height / 2) * progress));
            x2 = width;
            y2 = (int) ((height / 2) + ((height / 2) * progress));
            PaintImage(g, img2, x1, y1, x2, y2, x1, y1, x2, y2, 1.0f);
        } else if (option.equals(OPTION_HORIZONTAL_IN)) {
            x1 = 0;
            y1 = height;
            x2 = width;
            y2 = (int) ((height / 2) * progress);
            PaintImage(g, img2, x1, 0, x2, y2, x1, 0, x2, y2, 1.0f);
            PaintImage(g, img2, x1, y1 - y2, x2, y1, x1, y1 - y2, x2, y1, 1.0f);
        }
    }
    
    
    private void BlindsTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, int rcs, String option, float progress) {
        
        BufferedImage fgimg = img1;
        BufferedImage bgimg = img2;
        
        // Up and left swap roles, so the second image is the full base and strips of the first
        // shrink away; down and right grow strips of the second over the first.
        if (option.equals(OPTION_UP) || option.equals(OPTION_LEFT)) {
            fgimg = img2;
            bgimg = img1;
        }
        
        if (fgimg != null) {
            PaintImage(g, fgimg, 0, 0, width, height, 0, 0, 0, 0, 1.0f);
        }
        
        // Adding 1 makes rcs cells cover the frame despite integer division: width 100 with 9
        // cells gives 12-pixel cells spanning 108.
        int cwidth = width / rcs + 1;
        int cheight = height / rcs + 1;
        if (cwidth < 1) {
            cwidth = 1;
        }
        if (cheight < 1) {
            cheight = 1;
        }
        
        int tx = 0;
        int ty = 0;
        int tw = 0;
        int th = 0;
        float amount = 0.0f;
        
        for (int py = 0; py < rcs; py++) {
            for (int px = 0; px < rcs; px++) {
                // Every cell uses the same amount, so all strips move together; for cell height 12
                // at progress 0.25, down draws 3 rows per strip and up leaves 9.
                amount = progress;
                if (amount > 1.0f) {
                    amount = 1.0f;
                }
                if (amount < 0.0f) {
                    amount = 0.0f;
                }
                
                if (option.equals(OPTION_DOWN)) {
                    tx = 0;
                    ty = py * cheight;
                    tw = width;
                    th = (int) (cheight * amount);
                } else if (option.equals(OPTION_UP)) {
                    tx = 0;
                    ty = py * cheight;
                    tw = width;
                    th = (int) (cheight - (cheight * amount));
                } else if (option.equals(OPTION_RIGHT)) {
                    tx = px * cwidth;
                    ty = 0;
                    tw = (int) (cwidth * amount);
                    th = height;
                } else if (option.equals(OPTION_LEFT)) {
                    tx = px * cwidth;
                    ty = 0;
                    tw = (int) (cwidth - (cwidth * amount));
                    th = height;
                } else {
                    tw = 0;
                    th = 0;
                }
                
                // Empty strips are skipped; with an unmatched option both sizes are zero and only
                // the base image shows.
                if (tw > 0 && th > 0) {
                    PaintImage(g, bgimg, tx, ty, tx + tw, ty + th, tx, ty, tx + tw, ty + th, 1.0f);
                }
            }
        }
    }
    
    private void RotateTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, String option, float progress) {
        
        int newwidth = 0;
        int newheight = 0;
        // One full turn over the transition, e.g. 90 degrees at progress 0.25. Out grows the
        // second image from a point to full size while it spins; in shrinks the first image away
        // over the second.
        int angle = (int) (360.0f * progress);
        
        BufferedImage bgimg = img1;
        BufferedImage fgimg = img2;
        
        if (option.equals(OPTION_OUT)) {
            newwidth = (int) (width * progress);
            newheight = (int) (height * progress);
        } else if (option.equals(OPTION_IN)) {
            bgimg = img2;
            fgimg = img1;
            newwidth = (int) (width * (1.0 - progress));
            newheight = (int) (height * (1.0 - progress));
        }
        
        if (bgimg != null) {
            PaintImage(g, bgimg, 0, 0, width, height, 0, 0, 0, 0, 1.0f);
        }
        
        // BufferedImage needs a positive size, so a face that has shrunk to nothing is kept at 1
        // pixel.
        if (newwidth <= 0) {
            newwidth = 1;
        }
        if (newheight <= 0) {
            newheight = 1;
        }
        
        // The scaled face is RGB without alpha; PaintRotate centres it in the frame and turns it
        // about the frame centre.
        tempimg = ImageUtilities.checkoutImage(newwidth, newheight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = tempimg.createGraphics();
        setQuality(g2);
        g2.drawImage(fgimg, 0, 0, newwidth, newheight, 0, 0, width, height, null);
        g2.dispose();
        PaintRotate(g, tempimg, angle, width / 2, height / 2);
        ImageUtilities.checkinImage( tempimg );
    }
    
    private void PivotTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, String option, float progress) {
        
        BufferedImage bgimg = img1;
        BufferedImage fgimg = img2;
        float angle = 0.0f;
        int xPiv = 0;
        int yPiv = 0;
        
        // fgimg is drawn as the still base and bgimg is the image rotated about the corner (xPiv,
        // yPiv). In options rotate the second image into place, ending at 360 or 0 degrees; out
        // options rotate the first away from 0 or 360 toward 90 or 270. An unmatched option
        // rotates by 0, so the first image covers the second.
        if (option.equals(OPTION_IN_TOP_LEFT)) {
            angle = 270.0f + (90.0f * progress);
            xPiv = 0;
            yPiv = 0;
            bgimg = img2;
            fgimg = img1;
        } else if (option.equals(OPTION_IN_TOP_RIGHT)) {
            angle = 90.0f * (1.0f - progress);
            xPiv = width;
            yPiv = 0;
            bgimg = img2;
            fgimg = img1;
        } else if (option.equals(OPTION_IN_BOTTOM_LEFT)) {
            angle = 270.0f + (90.0f * progress);
            xPiv = 0;
            yPiv = height;
            bgimg = img2;
            fgimg = img1;
        } else if (option.equals(OPTION_IN_BOTTOM_RIGHT)) {
            angle = 90.0f * (1.0f - progress);
            xPiv = width;
            yPiv = height;
            bgimg = img2;
            fgimg = img1;
        } else if (option.equals(OPTION_OUT_TOP_LEFT)) {
            angle = 90.0f * progress;
            xPiv = 0;
            yPiv = 0;
        } else if (option.equals(OPTION_OUT_TOP_RIGHT)) {
            angle = 270.0f + (90.0f * (1.0f - progress));
            xPiv = width;
            yPiv = 0;
        } else if (option.equals(OPTION_OUT_BOTTOM_LEFT)) {
            angle = 90.0f * progress;
            xPiv = 0;
            yPiv = height;
        } else if (option.equals(OPTION_OUT_BOTTOM_RIGHT)) {
            angle = 270.0f + (90.0f * (1.0f - progress));
            xPiv = width;
            yPiv = height;
        }
        
        if (fgimg != null) {
            PaintImage(g, fgimg, 0, 0, width, height, 0, 0, 0, 0, 1.0f);
        }
        
        PaintRotate(g, bgimg, angle, xPiv, yPiv);
    }
    
    private void PixelateTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, float progress) {
        
        float amount = progress;
        float opacity = progress;
        
        if (opacity > 1.0f) {
            opacity = 1.0f;
        }
        if (opacity < 0.0f) {
            opacity = 0.0f;
        }
        
        // The amount rises to the midpoint and falls back, then maps into 0.85..0.975, so the
        // reduced image is 15% of the frame size at the ends and 2.5% at the midpoint; for width
        // 400 that is 60 and 10 pixels.
        if (progress > 0.5) {
            amount = 1.0f - amount;
        }
        amount = 0.85f + (0.25f * amount);
        
        if (amount > 1.0f) {
            amount = 1.0f;
        }
        if (amount < 0.0f) {
            amount = 0.0f;
        }
        
        int pwidth = (int) (width - (width * amount));
        int pheight = (int) (height - (height * amount));
        
        if (pwidth <= 0) {
            pwidth = 1;
        }
        if (pheight <= 0) {
            pheight = 1;
        }
        
        // Both images are shrunk into the small buffer, the second over the first at opacity
        // progress, and the blend is then scaled back up to full size, which produces the blocks.
        tempimg = ImageUtilities.checkoutImage(pwidth, pheight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = tempimg.createGraphics();
        g2.drawImage(img1, 0, 0, pwidth, pheight, null);
        
        AlphaComposite alphaComp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity);
        g2.setComposite(alphaComp);
        g2.drawImage(img2, 0, 0, pwidth, pheight, null);
        g2.dispose();
        
        PaintImage(g, tempimg, 0, 0, width, height, 0, 0, pwidth, pheight, 1.0f);
        ImageUtilities.checkinImage( tempimg );
    }
    
    private void ShapeTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, String name, String option, float progress) {
        
        BufferedImage bgimg = img1;
        BufferedImage fgimg = img2;
        
        int tw = width;
        int th = height;
        boolean dir = true;
        
        // Half-extent of the shape's bounding box at full progress: the frame size for circle,
        // twice the frame for bat and star, half the frame for box.
        if (name.equals(BAT) || name.equals(STAR))
        {
            tw = width * 2;
            th = height * 2;
        } else if (name.equals(BOX)) {
            tw = width / 2;
            th = height / 2;
        }
        
        // The bounding box is centred on the frame with size twice (x1, y1): box at progress 0.5
        // on 400x300 gives x1 = 100, a 200x150 box at (100, 75). In shrinks the box and swaps the
        // images.
        if (option.equals(OPTION_OUT)) {
            x1 = (int) (tw * progress);
            y1 = (int) (th * progress);
            x2 = x1 * 2;
            y2 = y1 * 2;
            dir = true;
        } else if (option.equals(OPTION_IN)) {
            x1 = (int) (tw * (1.0f - progress));
            y1 = (int) (th * (1.0f - progress));
            x2 = x1 * 2;
            y2 = y1 * 2;
            dir = true;
            bgimg = img2;
            fgimg = img1;
        }
        
        int transx = (width / 2) - x1;
        int transy = (height / 2) - y1;
        int transwidth = x2;
        int transheight = y2;
        
        if (bgimg != null) {
            PaintImage(g, bgimg, 0, 0, width, height, 0, 0, 0, 0, 1.0f);
        }
        
        Shape fill = new Rectangle2D.Float(transx, transy, transwidth, transheight);
        Area shapearea1 = new Area(fill);
        Area shapearea2 = new Area(fill);
        
        if (name.equals(CIRCLE)) {
            shapearea2 = areaBuilder(CIRCLE, transx, transy, transwidth, transheight);
        } else if (name.equals(BOX)) {
            shapearea2 = areaBuilder(BOX, transx, transy, transwidth, transheight);
        } else if (name.equals(STAR)) {
            shapearea2 = areaBuilder(STAR, transx, transy, transwidth, transheight);
        } else if (name.equals(BAT)) {
            shapearea2 = areaBuilder(BAT, transx, transy, transwidth, transheight);
        }
        
        // dir is true on every path above, so the region drawn is the shape clipped to its
        // bounding box.
        if (dir) {
            shapearea1.intersect(shapearea2);
        } else {
            shapearea1.exclusiveOr(shapearea2);
        }
        
        setQuality(g);
        // The clip is set on the caller's graphics and remains there after return; the incoming
        // image is drawn whole and only the shaped region shows.
        g.setClip(shapearea1);
        g.drawImage(fgimg, 0, 0, null);
    }
    
    private void CubeTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, String option, float progress) {
        if (progress > 0.0f && progress < 1.0f) {
            BufferedImage timg1, timg2;
            
            // Left and up run the right/down geometry backwards with the images swapped, so one
            // layout serves all four options.
            if (option.equals(OPTION_ROTATE_LEFT) || option.equals(OPTION_ROTATE_UP)) {
                progress = 1.0f - progress;
                timg1 = img2;
                timg2 = img1;
            } else {
                timg1 = img1;
                timg2 = img2;
            }
            
            String direction;
            if (option.equals(OPTION_ROTATE_DOWN) || option.equals(OPTION_ROTATE_UP)) {
                direction = OPTION_VERTICAL;
            } else {
                direction = OPTION_HORIZONTAL;
            }
            // gradientBrightness returns shaded pooled copies: at progress 0.25 the incoming face
            // ramps from -75% at its leading edge to 0, and the outgoing face from 0 to -25% at
            // its far edge.
            int brightness = (int) (dim * (1.0f - progress));
            timg2 = gradientBrightness(timg2, direction, -brightness, 0);
            brightness = (int) (dim * progress);
            timg1 = gradientBrightness(timg1, direction, 0, -brightness);
            
            float relativeprogress = (float) (progress * 0.5);
            int dw1, dw2, dh1, dh2;
            // Vertically the faces stack: the incoming face on top, its top row dw1 wide and its
            // bottom row full width, and the outgoing face below, narrowing from full width to
            // dw2.
            if (option.equals(OPTION_ROTATE_DOWN) || option.equals(OPTION_ROTATE_UP)) {
                dw1 = (int) (width * (0.5f + relativeprogress));
                dh1 = (int) (height * progress);
                dw2 = (int) (width * (1.0f - relativeprogress));
                dh2 = (int) (height * (1.0f - progress));
                
                PaintTrapezoid(g, timg2, 0, 0, width, dw1, dh1, dh1);
                PaintTrapezoid(g, timg1, 0, dh1, dw2, width, dh2, dh2);
            } else {
                // For 400x300 at progress 0.5 the incoming face spans x 0..200 with its left edge
                // 225 tall and right edge 300, and the outgoing face spans 200..400 from 300 down
                // to 225, so they meet at a full-height edge.
                dw1 = (int) (width * progress);
                dh1 = (int) (height * (0.5f + relativeprogress));
                dw2 = (int) (width * (1.0f - progress));
                dh2 = (int) (height * (1.0f - relativeprogress));
                
                PaintTrapezoid(g, timg2, 0, 0, dw1, dw1, height, dh1);
                PaintTrapezoid(g, timg1, dw1, 0, dw2, dw2, dh2, height);
            }
            // These are the shaded copies from gradientBrightness, not the caller's images.
            ImageUtilities.checkinImage( timg2 );
            ImageUtilities.checkinImage( timg1 );
        } else if (progress <= 0.0f) {
            PaintImage(g, img1, 0, 0, width, height, 0, 0, 0, 0, 1.0f);
        } else if (progress >= 1.0f) {
            PaintImage(g, img2, 0, 0, width, height, 0, 0, 0, 0, 1.0f);
        }
    }
    
    private void FlipTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, int flipx, int flipy, int flipwidth, int flipheight, String option, float progress) {
        if (progress > 0.0f && progress < 1.0f) {
            BufferedImage timg, timg1, timg2;
            
            // Left and up keep image order; right and down reverse progress and swap the images,
            // so the turn runs the other way.
            if (option.equals(OPTION_LEFT) || option.equals(OPTION_UP) || option.equals(OPTION_FLIP_LEFT) || option.equals(OPTION_FLIP_UP)) {
                timg1 = img1;
                timg2 = img2;
            } else {
                progress = 1.0f - progress;
                timg1 = img2;
                timg2 = img1;
            }
            
            int dw1, dw2, dh1, dh2;
            String direction;
            
            if (option.equals(OPTION_DOWN) || option.equals(OPTION_UP) || option.equals(OPTION_FLIP_DOWN) || option.equals(OPTION_FLIP_UP)) {
                // The first half narrows the old face to an edge and the second half widens the
                // new face from it: for height 300 at progress 0.25 the old face is 150 tall, its
                // top row 75% of the width, and y1 = 75 centres it.
                if (progress <= 0.5f) {
                    timg = timg1;
                    dw1 = flipwidth;
                    dw2 = (int) (flipwidth * (1.0f - progress));
                    dh1 = (int) (flipheight * (1.0f - (progress * 2.0f)));
                    dh2 = dh1;
                } else {
                    timg = timg2;
                    dw1 = (int) (flipwidth * progress);
                    dw2 = flipwidth;
                    dh1 = (int) (flipheight * ((progress - 0.5f) * 2.0f));
                    dh2 = dh1;
                }
                x1 = 0;
                x2 = flipwidth;
                y1 = (flipheight / 2) - (dh1 / 2);
                y2 = (flipheight / 2) + (dh1 / 2) + 1;
            } else {
                if (progress <= 0.5f) {
                    timg = timg1;
                    dw1 = (int) (flipwidth * (1.0f - (progress * 2.0f)));
                    dw2 = dw1;
                    dh1 = flipheight;
                    dh2 = (int) (flipheight * (1.0f - progress));
                } else {
                    timg = timg2;
                    dw1 = (int) (flipwidth * ((progress - 0.5f) * 2.0f));
                    dw2 = dw1;
                    dh1 = (int) (flipheight * progress);
                    dh2 = flipheight;
                }
                x1 = (flipwidth / 2) - (dw1 / 2);
                x2 = (flipwidth / 2) + (dw1 / 2) + 1;
                y1 = 0;
                y2 = flipheight;
            }
            
            if (option.equals(OPTION_DOWN) || option.equals(OPTION_UP) || option.equals(OPTION_FLIP_DOWN) || option.equals(OPTION_FLIP_UP)) {
                direction = OPTION_VERTICAL;
            } else {
                direction = OPTION_HORIZONTAL;
            }
            int brightness;
            // Shading ramps from -dim*progress to +dim*progress across the face in the first half,
            // then with the opposite sign; at progress 0.25 that is -25% on one side and +25% on
            // the other.
            if (progress <= 0.5f) {
                brightness = (int) (dim * progress);
            } else {
                brightness = -(int) (dim * (1.0f - progress));
            }
            // timg now refers to the shaded pooled copy, which is the image checked in after
            // drawing.
            timg = gradientBrightness(timg, direction, -brightness, brightness);
            
            // The flipx and flipy offsets let MosaicTransition place one flip inside each cell.
            PaintTrapezoid(g, timg, x1 + flipx, y1 + flipy, dw1, dw2, dh1, dh2);
            ImageUtilities.checkinImage( timg );
        } else if (progress <= 0.0f) {
            PaintImage(g, img1, 0 + flipx, 0 + flipy, flipwidth, flipheight, 0, 0, 0, 0, 1.0f);
        } else if (progress >= 1.0f) {
            PaintImage(g, img2, 0 + flipx, 0 + flipy, flipwidth, flipheight, 0, 0, 0, 0, 1.0f);
        }
    }
    private void MosaicTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, int rcs, String option, float progress) {
        
        // Delays are regenerated when the grid size changes, e.g. from the 7x7 to the 3x3 mosaic,
        // since their count no longer matches.
        if (rcs != (int) (Math.sqrt(MosaicFloats.length))) {
            MosaicFloats = mosaicArray(rcs);
        }
        
        // Adding 1 lets the cells cover the frame: width 400 in 7 cells gives 58-pixel cells
        // spanning 406.
        int cwidth = width / rcs + 1;
        int cheight = height / rcs + 1;
        
        BufferedImage i1r = ImageUtilities.checkoutImage(cwidth, cheight, BufferedImage.TYPE_INT_ARGB);
        BufferedImage i2r = ImageUtilities.checkoutImage(cwidth, cheight, BufferedImage.TYPE_INT_ARGB);
        
        for (int py = 0; py < rcs; py++) {
            for (int px = 0; px < rcs; px++) {
                // A cell starts at its delay and finishes half a unit later: delay 0.2 flips
                // between progress 0.2 and 0.7. Since every delay is below 0.5, every cell has
                // finished by progress 1.
                int cnum = px + rcs * py;
                float amount;
                
                if (MosaicFloats[cnum] <= progress) {
                    amount = (progress - MosaicFloats[cnum]) * 2.0f;
                } else {
                    amount = 0.0f;
                }
                
                int tx = px * cwidth;
                int ty = py * cheight;
                
                // Each cell of both images is copied into the two reused cell buffers and flipped
                // in place at (tx, ty); FlipTransition paints the plain first cell at amount 0 and
                // the plain second cell at 1 or more.
                Graphics2D g2r = i1r.createGraphics();
                setQuality(g2r);
                g2r.drawImage(img1, 0, 0, cwidth, cheight, tx, ty, tx + cwidth, ty + cheight, null);
                
                g2r = i2r.createGraphics();
                setQuality(g2r);
                g2r.drawImage(img2, 0, 0, cwidth, cheight, tx, ty, tx + cwidth, ty + cheight, null);
                
                FlipTransition(g, i1r, i2r, tx, ty, cwidth, cheight, option, amount);
            }
        }
        if (progress >= 1.0f) {
            MosaicFloats = new float[0];  //force a refresh
        }
        
        ImageUtilities.checkinImage( i1r );
        ImageUtilities.checkinImage( i2r );
    }
    
    private void ThresholdTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, String option, float progress) {
        
        int index = 0;
        int size = width * height;
        
        int[] pixels = Closet.getIntArray(size);
        int[] pixels2 = Closet.getIntArray(size);
        int[] savePixels = Closet.getIntArray(size);
        
        // Pixels are read as packed ints, one per pixel, row by row; both arrays hold width*height
        // values because the dispatcher rescaled the second image.
        img1.getRaster().getDataElements(0, 0, img1.getWidth(), img1.getHeight(), pixels);
        img2.getRaster().getDataElements(0, 0, img2.getWidth(), img2.getHeight(), pixels2);
        
        
        // The threshold sweeps the 0..255 brightness range: upward for dark to light, downward for
        // light to dark.
        float threshold = 255.0f * progress;
        if (option.equals(OPTION_LIGHT_TO_DARK)) {
            threshold = 255.0f * (1.0f - progress);
        }
        
        for (int p = 0; p < size; p++) {
            int pixel = pixels[p];
            int red = (pixel >> 16) & 0xff;
            int green = (pixel >> 8) & 0xff;
            int blue = pixel & 0xff;
            
            int avg = (red + green + blue) / 3;  //not a perfect brightness measure
            
            // Dark to light switches first-image pixels at or below the rising threshold to the
            // second image, so dark areas change first; light to dark switches those above the
            // falling threshold. At progress 0.25 the thresholds are 63.75 and 191.25.
            if (option.equals(OPTION_LIGHT_TO_DARK)) {
                if (avg <= threshold) {
                    savePixels[index++] = pixels[p];
                } else {
                    savePixels[index++] = pixels2[p];
                }
            } else {
                if (avg <= threshold) {
                    savePixels[index++] = pixels2[p];
                } else {
                    savePixels[index++] = pixels[p];
                }
            }
        }
        // createImage comes from the component support of Applet; makeBufferedImage then copies
        // the result into a pooled BufferedImage.
        Image image = createImage(new MemoryImageSource(width, height, savePixels, 0, width));
        BufferedImage img = makeBufferedImage(image, BufferedImage.TYPE_INT_ARGB);
        
        if (img != null) {
            PaintImage(g, img, 0, 0, width, height, 0, 0, 0, 0, 1.0f);
            ImageUtilities.checkinImage( img );
        }
        
        // The arrays go back to Closet only after the copy, because the MemoryImageSource reads
        // savePixels.
        Closet.putIntArray(pixels);
        Closet.putIntArray(pixels2);
        Closet.putIntArray(savePixels);
    }
    
    private void TwirlTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, String option, float progress) {
        
        float opacity = progress;
        if (opacity > 1.0f) {
            opacity = 1.0f;
        }
        if (opacity < 0.0f) {
            opacity = 0.0f;
        }
        
        // The blend is made in a pooled copy, so the caller's first image is left unchanged.
        BufferedImage blend = ImageUtilities.checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g2 = blend.createGraphics();
        g2.drawImage(img1, 0, 0, null);
        Composite oldComp = g2.getComposite();
        Composite alphaComp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity);
        g2.setComposite(alphaComp);
        setQuality(g2);
        g2.drawImage(img2, 0, 0, null);
        g2.setComposite(oldComp);
        g2.dispose();
        
        // The twist peaks at the midpoint and returns to zero, so the frame settles at both ends;
        // progress 0.3 and 0.7 give the same twist.
        if (progress <= 0.5f) {
            img1 = TwirlBufferedImage(blend, option, progress);
        } else {
            img1 = TwirlBufferedImage(blend, option, 1.0f - progress);
        }
        // blend can go back to the pool here because TwirlBufferedImage has already copied its
        // pixels into a new pooled image.
        ImageUtilities.checkinImage(blend);
        
        if (img1 != null) {
            PaintImage(g, img1, 0, 0, width, height, 0, 0, 0, 0, 1.0f);
            // img1 now holds the pooled twirl result, not the caller's image, so it is the one
            // checked in.
            ImageUtilities.checkinImage( img1 );
        }
    }
    
    private BufferedImage TwirlBufferedImage(BufferedImage bi, String option, float progress) {
        // Twist angle in radians at the centre: 20 times the folded progress, so up to 10 at the
        // midpoint; clockwise negates it.
        int twirlamount = 20;
        float angle = (progress * (float) twirlamount);
        if (option.equals(OPTION_CLOCKWISE)) {
            angle = -angle;
        }
        
        int index = 0;
        float[] out = new float[2];
        int size = width * height;
        
        int[] pixels = Closet.getIntArray(size);
        int[] savePixels = Closet.getIntArray(size);
        
        bi.getRaster().getDataElements(0, 0, bi.getWidth(), bi.getHeight(), pixels);
        
        
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++) {
                // Each output pixel pulls from the source point TwirlTransform gives, so every
                // output pixel is filled; indices before the start or past the end of the array
                // take the last pixel instead.
                out = TwirlTransform(angle, px, py);
                
                int nx = (int) out[0];
                int ny = (int) out[1];
                int newpixel = width * ny + nx;
                if (newpixel >= 0 && newpixel < pixels.length) {
                    savePixels[index++] = pixels[newpixel];
                } else {
                    savePixels[index++] = pixels[pixels.length - 1];
                }
            }
        }
        
        Image image = createImage(new MemoryImageSource(width, height, savePixels, 0, width));
        
        BufferedImage img = makeBufferedImage(image, BufferedImage.TYPE_INT_ARGB);
        
        Closet.putIntArray(pixels);
        Closet.putIntArray(savePixels);
        
        return img;
    }
    
    private float[] TwirlTransform(float angle, int tx, int ty) {
        float[] ret = new float[2];
        
        // The radius is the larger half-dimension; points outside that circle map to themselves,
        // and inside it the rotation falls off linearly from the full angle at the centre to zero
        // at the rim. For a 400x300 frame the radius is 200, so a point 100 pixels out turns by
        // half the angle.
        float centreX = width / 2;
        float centreY = height / 2;
        
        float radius = Math.max(centreX, centreY);
        float radius2 = radius * radius;
        
        float dx = tx - centreX;
        float dy = ty - centreY;
        float distanceSq = dx * dx + dy * dy;
        
        if (distanceSq > radius2) {
            ret[0] = tx;
            ret[1] = ty;
        } else {
            float distance = (float) Math.sqrt(distanceSq);
            float baseAngle = (float) Math.atan2(dy, dx);
            
            float angleSum = baseAngle + angle * (radius - distance) / radius;
            
            ret[0] = centreX + distance * (float) Math.cos(angleSum);
            ret[1] = centreY + distance * (float) Math.sin(angleSum);
        }
        
        return ret;
    }
    
    
    private void RadialWipeTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, String option, float progress) {
        
        int index = 0;
        int size = width * height;
        
        int[] pixels = Closet.getIntArray(size);
        int[] pixels2 = Closet.getIntArray(size);
        int[] savePixels = Closet.getIntArray(size);
        
        img1.getRaster().getDataElements(0, 0, img1.getWidth(), img1.getHeight(), pixels);
        img2.getRaster().getDataElements(0, 0, img2.getWidth(), img2.getHeight(), pixels2);
        
        
        float PI = 3.1415927f;
        // Clockwise runs the same sweep backwards, and the image choice below is inverted to
        // match.
        if (option.equals(OPTION_CLOCKWISE)) {
            progress = 1.0f - progress;
        }
        
        // The sweep boundary runs from -pi/2 to 3pi/2, and phase shifts atan2(dx, dy) into the
        // same range. Counter-clockwise at progress 0.25 gives angle 0, so pixels left of and
        // above the centre (dx below 0, dy at most 0) show the second image.
        float angle = (progress * (PI * 2.0f)) - (PI * 0.5f);
        
        float centerX = width / 2;
        float centerY = height / 2;
        
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++) {
                // Find the angle of this point from the center.
                float dx = px - centerX;
                float dy = py - centerY;
                float phase = (float) Math.atan2(dx, dy) + (PI * 0.5f);
                
                // Compare the point's angle with the sweep angle to decide which image the pixel comes from.
                int[] tPixels;
                if (phase <= angle) {
                    if (option.equals(OPTION_CLOCKWISE)) {
                        tPixels = pixels;
                    } else {
                        tPixels = pixels2;
                    }
                } else {
                    if (option.equals(OPTION_CLOCKWISE)) {
                        tPixels = pixels2;
                    } else {
                        tPixels = pixels;
                    }
                }
                savePixels[index++] = tPixels[py * width + px];
            }
        }
        Image image = createImage(new MemoryImageSource(width, height, savePixels, 0, width));
        BufferedImage img = makeBufferedImage(image, BufferedImage.TYPE_INT_ARGB);
        
        if (img != null) {
            PaintImage(g, img, 0, 0, width, height, 0, 0, 0, 0, 1.0f);
            ImageUtilities.checkinImage( img );
        }
        
        Closet.putIntArray(pixels);
        Closet.putIntArray(pixels2);
        Closet.putIntArray(savePixels);
    }
    
    private void WaterTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, float progress) {
        float opacity = progress;
        if (opacity > 1.0f) {
            opacity = 1.0f;
        }
        if (opacity < 0.0f) {
            opacity = 0.0f;
        }
        
        // The blend is made in a pooled copy, so the caller's first image is left unchanged.
        BufferedImage blend = ImageUtilities.checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g2 = blend.createGraphics();
        g2.drawImage(img1, 0, 0, null);
        // From here img1 refers to the pooled blend, whose pixels are read before it goes back to
        // the pool.
        img1 = blend;
        Composite oldComp = g2.getComposite();
        Composite alphaComp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity);
        g2.setComposite(alphaComp);
        setQuality(g2);
        g2.drawImage(img2, 0, 0, null);
        g2.setComposite(oldComp);
        g2.dispose();
        
        
        int wateramount = 4;
        // Ripple strength rises to 2 at the midpoint and falls back, giving an amplitude of up to
        // 20 pixels.
        float angle = (progress * (float) wateramount);
        if (progress > 0.5) {
            angle = wateramount - angle;
        }
        int index = 0;
        int size = width * height;
        
        int[] pixels = Closet.getIntArray(size);
        int[] savePixels = Closet.getIntArray(size);
        
        img1.getRaster().getDataElements(0, 0, img1.getWidth(), img1.getHeight(), pixels);
        // The blend can be checked in here since its pixels now live in the array.
        ImageUtilities.checkinImage(blend);
        
        float centerX = width / 2;
        float centerY = height / 2;
        // The wavelength uses integer width/25: width 400 gives 16 times (4 - progress), 56 pixels
        // at the midpoint.
        float wavelength = (width / 25) * (wateramount - progress);
        
        float amplitude = 10.0f * angle;
        float phase = 20.0f * progress;
        float tx, ty, dx, dy, distance, amount;
        int nx, ny;
        
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++) {
                dx = px - centerX;
                dy = py - centerY;
                distance = (float) Math.sqrt(dx * dx + dy * dy);
                // Each pixel samples the blend displaced diagonally by a sine of its distance from
                // the centre, with the phase advancing 20 radians over the run; clamp keeps
                // samples inside the frame, so edge pixels repeat.
                amount = amplitude * (float) Math.sin(distance / wavelength * (float) (2.0 * 3.1415926535) + phase);
                tx = centerX + dx + amount;
                ty = centerY + dy + amount;
                nx = (int) clamp((int) (tx + 0.5f), 0, width - 1);
                ny = (int) clamp((int) (ty + 0.5f), 0, height - 1);
                savePixels[index++] = pixels[ny * width + nx];
            }
        }
        
        Image image = createImage(new MemoryImageSource(width, height, savePixels, 0, width));
        BufferedImage img = makeBufferedImage(image, BufferedImage.TYPE_INT_ARGB);
        
        if (img != null) {
            PaintImage(g, img, 0, 0, width, height, 0, 0, 0, 0, 1.0f);
            ImageUtilities.checkinImage( img );
        }
        
        Closet.putIntArray(pixels);
        Closet.putIntArray(savePixels);
    }
    
    
    private void WormHoleTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, String option, float progress) {
        int index = 0;
        int size = width * height;
        
        int[] pixels = Closet.getIntArray(size);
        int[] pixels2 = Closet.getIntArray(size);
        int[] savePixels = Closet.getIntArray(size);
        
        img1.getRaster().getDataElements(0, 0, img1.getWidth(), img1.getHeight(), pixels);
        img2.getRaster().getDataElements(0, 0, img2.getWidth(), img2.getHeight(), pixels2);
        
        float centerX = width / 2;
        float centerY = height / 2;
        int nx, ny, np;
        float dx, dy, distance, angle;
        // Distance from the centre to a corner, so it reaches every pixel of the frame; a 400x300
        // frame gives 250.
        float radius = (float) Math.sqrt(centerX * centerX + centerY * centerY);
        
        // In reverses progress, so the first image starts by filling a hole the size of the frame,
        // which shrinks to nothing.
        if (option.equals(OPTION_IN)) {
            progress = 1.0f - progress;
        }
        
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++) {
                dx = (float) px - centerX;
                dy = (float) py - centerY;
                distance = (float) Math.sqrt(dx * dx + dy * dy);
                angle = (float) Math.atan2(dx, dy);
                // Each pixel samples along its own ray, radius*progress closer to the centre. For
                // a 400x300 frame at out progress 0.4, pixels within 100 of the centre show the
                // second image, and a pixel 150 out shows the first image's pixel 50 out.
                distance -= radius * progress;
                nx = (int) (centerX + distance * (float) Math.sin(angle));
                ny = (int) (centerY + distance * (float) Math.cos(angle));
                np = ny * width + nx;
                // Pixels inside the hole, or whose sample falls outside the array, show the second
                // image in place for out and the first image in place for in.
                if (np < 0 || np >= size || distance <= 0.0f || distance >= radius) {
                    if (option.equals(OPTION_IN)) {
                        savePixels[index++] = pixels[py * width + px];  //unchanged
                    } else {
                        savePixels[index++] = pixels2[py * width + px];  //substitute second image
                    }
                } else {
                    if (option.equals(OPTION_IN)) {
                        savePixels[index++] = pixels2[np];  //substitute second image
                    } else {
                        savePixels[index++] = pixels[np];
                    }
                }
            }
        }
        
        Image image = createImage(new MemoryImageSource(width, height, savePixels, 0, width));
        BufferedImage img = makeBufferedImage(image, BufferedImage.TYPE_INT_ARGB);
        
        if (img != null) {
            PaintImage(g, img, 0, 0, width, height, 0, 0, 0, 0, 1.0f);
            // flush releases the image's cached resources before it goes back to the pool.
            img.flush();
            ImageUtilities.checkinImage( img );
        }
        
        Closet.putIntArray(pixels);
        Closet.putIntArray(pixels2);
        Closet.putIntArray(savePixels);
    }
    
    
    private void DropTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, String option, float progress) {
        
        // The table is rebuilt when empty or built for another height, which its first element
        // records.
        if (bouncetrack.length == 0 || bouncetrack[0] != height) {
            bouncetrack = DropArray(height);
        }
        
        if (img1 != null) {
            PaintImage(g, img1, 0, 0, width, height, 0, 0, 0, 0, 1.0f);
        }
        // Progress indexes the bounce table linearly, so the drop follows the table's timing: a
        // fall, then smaller bounces.
        int loc = (int) ((bouncetrack.length - 1) * progress);
        
        if (loc < 0) {
            loc = 0;
        }
        if (loc > bouncetrack.length) {
            loc = bouncetrack.length - 1;
        }
        
        // hloc is how far the second image still is above its resting place: source rows
        // hloc..height go to destination rows 0..height-hloc, so the image hangs from the top with
        // its bottom edge at height - hloc.
        int hloc = bouncetrack[loc];
        
        x1 = 0;
        y1 = 0;
        w1 = width;
        h1 = height - hloc;
        
        x2 = 0;
        y2 = hloc;
        w2 = width;
        h2 = height;
        
        PaintImage(g, img2, x1, y1, w1, h1, x2, y2, w2, h2, 1.0f);
        if (progress >= 1.0f) {
            bouncetrack = new int[0];  //force a refresh
        }
    }
    
    /**
     * Simulates a fall from height to 0 under a pull of 0.1 per step, bouncing back at 60% of the
     * speed, and records the integer height after each step; element 0 is the starting height.
     */
    private int[] DropArray(int height) {
        ArrayList alist = new ArrayList();
        int position = height;
        float velocity = 0;
        float acceleration = -.1f;
        float bounceyness = 0.6f;
        alist.add(new Integer(position));
        // The int cast makes the first velocity 0, so the first two entries both equal height;
        // with height 100 the table starts 100, 100, 99, 98.
        velocity = (int) (velocity + acceleration);
        while (true) {
            // position is an int, so += truncates the sum; while falling above zero it drops by at
            // least one pixel per step.
            position += velocity;
            velocity += acceleration;
            if (position <= 0) {
                velocity = -velocity * bounceyness;
                position = 0;
            }
            // A height of 1 is treated as resting on the floor.
            if (position == 1) {
                position = 0;
            }
            alist.add(new Integer(position));
            // The loop ends once the drop rests at 0 with a speed below one pixel per step.
            if (position == 0 && (int) velocity == 0) {
                alist.add(new Integer(0));  // repeat the resting position as the last frame
                break;
            }
            
        }
        int s = alist.size();
        int[] ret = new int[s];
        for (int i = 0; i < s; i++) {
            ret[i] = Integer.parseInt(alist.get(i).toString());
        }
        return ret;
    }
    
    private void CurtainTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, String option, float progress) {
        if (img2 != null) {
            PaintImage(g, img2, 0, 0, width, height, 0, 0, 0, 0, 1.0f);
        }
        
        // x3 is each curtain's width; each half of the first image is squeezed into it against its
        // own edge, so width 400 at progress 0.25 gives 150-pixel curtains.
        int x3 = (int) ((width / 2) * (1.0f - progress));
        
        PaintImage(g, img1, 0, 0, x3, height, 0, 0, width / 2, height, 1.0f);
        PaintImage(g, img1, width - x3, 0, width, height, width / 2, 0, width, height, 1.0f);
    }
    
    private void RollTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, String option, float progress) {
        BufferedImage bgimg = img2;
        BufferedImage fgimg = img1;
        
        int rollwidth = width / 4;
        int p;
        
        if (option.equals(OPTION_LEFT_OUT) || option.equals(OPTION_LEFT_IN)) {
            // p is the roll's edge: it moves from the right edge leftward for left options and
            // from the left edge rightward otherwise; width 400 at progress 0.25 gives 300 or 100.
            p = (int) (width * (1.0f - progress));
        } else {
            p = (int) (width * progress);
        }
        // The rolled strip is a quarter of the width, narrowed to fit between p and the frame
        // edges, and at least 1 wide.
        if (p < rollwidth) {
            rollwidth = p;
        }
        if (p + rollwidth >= width) {
            rollwidth = width - p;
        }
        if (rollwidth == 0) {
            rollwidth = 1;
        }
        
        if (option.equals(OPTION_RIGHT_IN) || option.equals(OPTION_LEFT_IN)) {
            bgimg = img1;
            fgimg = img2;
        }
        
        if (bgimg != null) {
            PaintImage(g, bgimg, 0, 0, width, height, 0, 0, 0, 0, 1.0f);
        }
        
        // The flat part of the foreground stays on one side of p; the other side shows the
        // background.
        if (option.equals(OPTION_LEFT_OUT) || option.equals(OPTION_RIGHT_IN)) {
            PaintImage(g, fgimg, 0, 0, p, height, 0, 0, p, height, 1.0f);
        } else if (option.equals(OPTION_LEFT_IN) || option.equals(OPTION_RIGHT_OUT)) {
            PaintImage(g, fgimg, p, 0, width, height, p, 0, width, height, 1.0f);
        }
        
        BufferedImage tempimg2 = ImageUtilities.checkoutImage(rollwidth, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = tempimg2.createGraphics();
        setQuality(g2);
        
        // The strip of the foreground just beside p is copied into the temporary image before
        // shading.
        if (option.equals(OPTION_RIGHT_OUT) || option.equals(OPTION_LEFT_IN)) {
            g2.drawImage(fgimg, 0, 0, rollwidth, height, p - rollwidth, 0, p, height, null);
        } else {
            g2.drawImage(fgimg, 0, 0, rollwidth, height, p, 0, p + rollwidth, height, null);
        }
        
        g2.dispose();
        
        String direction;
        direction = OPTION_HORIZONTAL;
        
        BufferedImage last = tempimg2;
        // The two opposite ramps combine: a value of 100 in the left column becomes 200 then 0,
        // while the middle column is unchanged, giving dark edges. After these calls the width and
        // height fields hold the strip's size.
        tempimg2 = gradientBrightness(tempimg2, direction, 100, -100);
        ImageUtilities.checkinImage( last );
        last = tempimg2;
        tempimg2 = gradientBrightness(tempimg2, direction, -100, 100);
        ImageUtilities.checkinImage( last );
        
        last = tempimg2;
        // The shaded strip is mirrored left to right before it is drawn.
        tempimg2 = mirrorImage(OPTION_HORIZONTAL, tempimg2);
        ImageUtilities.checkinImage( last );
        
        // For these options the strip, copied from just right of p, is drawn just left of it, over
        // the edge of the flat part.
        if (option.equals(OPTION_LEFT_OUT) || option.equals(OPTION_RIGHT_IN)) {
            p = p - rollwidth;
        }
        
        // Passed as a size, using PaintImage's branch for zero source corners.
        PaintImage(g, tempimg2, p, 0, rollwidth, height, 0, 0, 0, 0, 1.0f);
        ImageUtilities.checkinImage( tempimg2 );
    }
    
    private void CheckerBoardTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, int rcs, String option, float progress) {
        
        BufferedImage fgimg = img1;
        BufferedImage bgimg = img2;
        float amount;
        int cwidth = 0;
        int cheight = 0;
        
        // Up and left swap roles so cells of the first image shrink over the second.
        if (option.equals(OPTION_UP) || option.equals(OPTION_LEFT)) {
            fgimg = img2;
            bgimg = img1;
        }
        
        if (fgimg != null) {
            PaintImage(g, fgimg, 0, 0, width, height, 0, 0, 0, 0, 1.0f);
        }
        
        // Adding 1 makes 9 cells cover the frame despite integer division.
        cwidth = width / rcs + 1;
        cheight = height / rcs + 1;
        
        int tw = 0;
        int th = 0;
        int tx = 0;
        int ty = 0;
        amount = 0.0f;
        
        for (int py = 0; py < rcs; py++) {
            for (int px = 0; px < rcs; px++) {
                // With the odd grid of 9, piece parity equals (px + py) parity, which gives a
                // checkerboard; even cells grow in the first half and odd cells in the second, so
                // at progress 0.75 even cells are full and odd cells half.
                int piece = py * rcs + px;
                
                tx = px * cwidth;
                ty = py * cheight;
                
                if (piece % 2 == 0) {
                    if (progress <= 0.5f) {
                        amount = progress * 2.0f;
                    } else {
                        amount = 1.0f;
                    }
                } else {
                    if (progress >= 0.5f) {
                        amount = (progress - 0.5f) * 2.0f;
                    } else {
                        amount = 0.0f;
                    }
                }
                
                if (amount > 1.0) {
                    amount = 1.0f;
                }
                
                // Down and Up grow the cells vertically,
                // Left and Right grow them horizontally
                if (option.equals(OPTION_DOWN)) {
                    tw = cwidth;
                    th = (int) (cheight * amount);
                } else if (option.equals(OPTION_UP)) {
                    tw = cwidth;
                    th = (int) (cheight - (cheight * amount));
                } else if (option.equals(OPTION_RIGHT)) {
                    tw = (int) (cwidth * amount);
                    th = cheight;
                } else if (option.equals(OPTION_LEFT)) {
                    tw = (int) (cwidth - (cwidth * amount));
                    th = cheight;
                }
                
                if (tw > 0 && th > 0) {
                    PaintImage(g, bgimg, tx, ty, tx + tw, ty + th, tx, ty, tx + tw, ty + th, 1.0f);
                }
            }
        }
    }
    private void FireTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, String option, float progress) {
        if (img1 != null) {
            PaintImage(g, img1, 0, 0, width, height, 0, 0, 0, 0, 1.0f);
        }
        
        // Up reveals the second image from the bottom edge upward, down from the top edge
        // downward; at progress 0.25 on height 400, up shows rows 300..400 and down rows 0..100.
        if (option.equals(OPTION_UP)) {
            x1 = 0;
            y1 = (int) (height - (height * progress));
            x2 = width;
            y2 = height;
        } else if (option.equals(OPTION_DOWN)) {
            x1 = 0;
            y1 = 0;
            x2 = width;
            y2 = (int) (height * progress);
        }
        
        PaintImage(g, img2, x1, y1, x2, y2, x1, y1, x2, y2, 1.0f);
        
        int fwidth = width;
        // The flame band is a quarter of the height, cut down to fit between the reveal edge and
        // the frame edges; at height 400 and progress 0.1, up reduces it from 100 to 41 rows.
        int fheight = height / 4;
        
        // These compare the option text with the OPTION constants, so an equal copy also matches.
        if (option.equals(OPTION_UP)) {
            if (fheight > height - y1) {
                fheight = height - y1 + 1;
            }
            if (fheight > y1) {
                fheight = y1;
            }
        } else if (option.equals(OPTION_DOWN)) {
            if (fheight > height - y2) {
                fheight = height - y2 + 1;
            }
            if (fheight > y2) {
                fheight = y2;
            }
        }
        if (fheight == 0) {
            fheight = 1;
        }
        
        int size = fwidth * fheight;
        int np;
        int[] pixels = Closet.getIntArray(size, true);
        
        int red;
        int green;
        float boffset = fheight * .1f;
        // The seed row sits 20 rows above the band's bottom; the fixed value replaces the computed
        // tenth of the height.
        boffset = 20.0f;
        
        // Runs fheight - 20 rounds, none when the band is 20 rows or fewer. Each round scatters
        // about 3% of the width (12 pixels for width 400) as opaque sparks from red to yellow on
        // the seed row, then averages each pixel above with the three below it, so heat climbs one
        // row per round and fades.
        for (int i = 0; i < (fheight - boffset); i++) {
            for (int ran = 0; ran < (fwidth * .03); ran++) {
                np = (int) ((fheight - 1 - boffset) * fwidth + (fwidth * randomFloat()));  //populate lower line
                green = (int) (255.0f * randomFloat());
                red = 0xffff0000 | (green << 8);
                if (np >= pixels.length) {
                    np = pixels.length - 1;
                }
                pixels[np] = red;  //populate lower line
            }
            for (int py = 0; py < fheight - 1; py++) {
                for (int px = 1; px < fwidth - 1; px++) {
                    if (py <= fheight - 2 - boffset) {
                        np = averagePixels(pixels[py * fwidth + px], pixels[(py + 1) * fwidth + (px - 1)], pixels[(py + 1) * fwidth + px], pixels[(py + 1) * fwidth + (px + 1)]);
                        pixels[py * fwidth + px] = np;
                    }
                }
            }
        }
        
        // Ten smoothing passes over the rows from the seed row down average each pixel with the
        // one above and its two neighbours, softening the base of the flames.
        for (int i = 0; i < (boffset / 2.0f); i++) {
            for (int py = 1; py < fheight - 1; py++) {
                for (int px = 0; px < fwidth - 1; px++) {
                    if (py >= fheight - 2 - boffset) {
                        np = averagePixels(pixels[(py - 1) * fwidth + px], pixels[py * fwidth + (px - 1)], pixels[py * fwidth + px], pixels[py * fwidth + (px + 1)]);
                        pixels[py * fwidth + px] = np;
                    }
                }
            }
        }
        BufferedImage fire = ImageUtilities.checkoutImage(fwidth, fheight, BufferedImage.TYPE_INT_ARGB);
        // The packed ints are written straight into the pooled image's raster.
        fire.getRaster().setDataElements(0, 0, fire.getWidth(), fire.getHeight(), pixels);
        
        if (option.equals(OPTION_UP)) {
            // The band's top is placed at y1 - fheight + 22, which puts the seed row at fheight -
            // 21 onto y1 + 1, just past the reveal edge; the placement is printed to the console.
            PaintImage(g, fire, 0, y1 - fheight + (int) boffset + 2, fwidth, fheight, 0, 0, 0, 0, 1.0f);
            System.out.println("y1=" + y1 + " boffset=" + boffset + " fwidth=" + fwidth + " fheight=" + fheight);
        } else if (option.equals(OPTION_DOWN)) {
            PaintImage(g, fire, 0, y2 - fheight + (int) boffset + 2, fwidth, fheight, 0, 0, 0, 0, 1.0f);
            System.out.println("y2=" + y2 + " boffset=" + boffset + " fwidth=" + fwidth + " fheight=" + fheight);
        }
        ImageUtilities.checkinImage( fire );
        
        Closet.putIntArray(pixels);
    }
    
    /**
     * Channel-wise mean of four ARGB pixels with truncation; alphas 255, 255, 0 and 0 average to
     * 127.
     */
    private int averagePixels(int p1, int p2, int p3, int p4) {
        int a = ((p1 >> 24 & 0xff) + (p2 >> 24 & 0xff) + (p3 >> 24 & 0xff) + (p4 >> 24 & 0xff)) / 4;
        int r = ((p1 >> 16 & 0xff) + (p2 >> 16 & 0xff) + (p3 >> 16 & 0xff) + (p4 >> 16 & 0xff)) / 4;
        int g = ((p1 >> 8 & 0xff) + (p2 >> 8 & 0xff) + (p3 >> 8 & 0xff) + (p4 >> 8 & 0xff)) / 4;
        int b = ((p1 >> 0 & 0xff) + (p2 >> 0 & 0xff) + (p3 >> 0 & 0xff) + (p4 >> 0 & 0xff)) / 4;
        
        return (a << 24 | r << 16 | g << 8 | b << 0);
    }
    
    
    /**
     * Builds the reveal region for a shape name inside the box (transx, transy, transwidth,
     * transheight); an unknown name gets the box itself.
     */
    private Area areaBuilder(String shape, int transx, int transy, int transwidth, int transheight) {
        Shape fill = new Rectangle2D.Float(transx, transy, transwidth, transheight);
        Area retarea = new Area(fill);
        
        // The ellipse is inset 6 pixels on every side of the box.
        if (shape.equals(CIRCLE)) {
            int padding = 6;
            Shape circle = new Ellipse2D.Float(transx + padding, transy + padding, transwidth - (padding * 2), transheight - (padding * 2));
            retarea = new Area(circle);
        } else if (shape.equals(BOX)) {
            // The whole frame, so intersecting it with the box leaves just the box.
            Shape box = new Rectangle2D.Float(0, 0, width, height);
            retarea = new Area(box);
        } else if (shape.equals(STAR)) {
            // Unit star outline 1.66 wide, built once and reused.
            if (starPath == null) {
                starPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
                starPath.moveTo(0.0f, 0.54f);
                starPath.lineTo(0.64f, 0.54f);
                starPath.lineTo(0.84f, 0.0f);
                starPath.lineTo(1.04f, 0.54f);
                starPath.lineTo(1.66f, 0.54f);
                starPath.lineTo(1.14f, 0.89f);
                starPath.lineTo(1.34f, 1.44f);
                starPath.lineTo(0.84f, 1.1f);
                starPath.lineTo(0.34f, 1.44f);
                starPath.lineTo(0.52f, 0.89f);
                starPath.closePath();
            }
            // Cloning keeps the cached outline at unit size, since transform changes a path in
            // place; the clone is scaled by the box width and height each divided by 1.66, then
            // moved to the box corner.
            star = (GeneralPath) starPath.clone();
            double sx = (transwidth / 1.66f);
            double sy = (transheight / 1.66f);
            AffineTransform at = new AffineTransform();
            at.scale(sx, sy);
            AffineTransform at2 = new AffineTransform();
            at2.translate(transx, transy);
            at2.concatenate(at);
            star.transform(at2);
            
            retarea = new Area(star);
        } else if (shape.equals(BAT)) {
            if (batPath == null) {
                batPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
                batPath.moveTo(0.0f, 2.0f);
                batPath.lineTo(2.0f, 0.0f);
                batPath.curveTo(2.0f, 1.0f, 2.0f, 1.0f, 3.0f, 1.0f);
                batPath.lineTo(3.0f, 0.0f);
                batPath.curveTo(3.5f, 1.0f, 3.5f, 1.0f, 4.0f, 0.0f);
                batPath.lineTo(4.0f, 1.0f);
                batPath.curveTo(5.0f, 1.0f, 5.0f, 1.0f, 5.0f, 0.0f);
                batPath.lineTo(7.0f, 2.0f);
                batPath.curveTo(6.5f, 1.5f, 6.5f, 1.5f, 6.0f, 2.0f);
                batPath.curveTo(5.5f, 1.5f, 5.5f, 1.5f, 5.0f, 2.0f);
                batPath.curveTo(4.5f, 1.5f, 4.5f, 1.5f, 4.0f, 2.0f);
                batPath.curveTo(3.5f, 3.0f, 3.5f, 3.0f, 3.0f, 2.0f);
                batPath.curveTo(2.5f, 1.5f, 2.5f, 1.5f, 2.0f, 2.0f);
                batPath.curveTo(1.5f, 1.5f, 1.5f, 1.5f, 1.0f, 2.0f);
                batPath.curveTo(0.5f, 1.5f, 0.5f, 1.5f, 0.0f, 2.0f);
                batPath.closePath();
            }
            bat = (GeneralPath) batPath.clone();
            // The scale factors divide the box size by the integer bounds of the unscaled outline.
            double sx = (transwidth / bat.getBounds().width);
            double sy = (transheight / bat.getBounds().height);
            AffineTransform at = new AffineTransform();
            at.scale(sx, sy);
            AffineTransform at2 = new AffineTransform();
            at2.translate(transx, transy);
            at2.concatenate(at);
            bat.transform(at2);
            
            retarea = new Area(bat);
        }
        return retarea;
    }
    
    public static float clamp(float x, float a, float b) {
        return x < a ? a : (x > b ? b : x);
    }
    
    /**
     * Draws bi at the given opacity and restores the composite. When w2 and h2 are positive, all
     * eight values are corner coordinates for drawImage; otherwise the source corners are ignored
     * and (w1, h1) is a size, drawing the whole image at (x1, y1) scaled to w1 by h1.
     */
    private void PaintImage(Graphics2D g2, BufferedImage bi, int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, float opacity) {
        
        if (opacity > 1.0f) {
            opacity = 1.0f;
        }
        if (opacity < 0.0f) {
            opacity = 0.0f;
        }
        
        Composite oldComp = g2.getComposite();
        Composite alphaComp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity);
        g2.setComposite(alphaComp);
        
        // The rendering hints are set on the caller's graphics and left in place.
        setQuality(g2);
        
        if (w2 > 0 && h2 > 0) {
            try {
                g2.drawImage(bi, x1, y1, w1, h1, x2, y2, w2, h2, null);
            } catch (Exception e) {
                // A failing draw is reported to the console and skipped, so the rest of the frame
                // still paints.
                System.out.println("failed with " + x1 + " " + y1 + " " + w1 + " " + w2 + " " + x2 + " " + y2 + " " + w2 + " " + h2 + " " + bi.getWidth() + " " + bi.getHeight());
                e.printStackTrace();
            }
        } else if (w1 > 0 && h1 > 0) {
            g2.drawImage(bi, x1, y1, w1, h1, null);
        }
        
        g2.setComposite(oldComp);
    }
    
    /**
     * The angle is in degrees and clamped to 0..360; bi is rotated about (xPiv, yPiv) in frame
     * coordinates and drawn centred in the frame, so a frame-sized image lands at (0, 0).
     */
    private void PaintRotate(Graphics2D g2, BufferedImage bi, double angle, int xPiv, int yPiv) {
        if (angle > 360.0) {
            angle = 360.0;
        }
        if (angle < 0.0) {
            angle = 0.0;
        }
        
        setQuality(g2);
        
        // The caller's transform is saved here and restored after drawing, so later drawing is not
        // rotated.
        AffineTransform origXform = g2.getTransform();
        AffineTransform newXform = (AffineTransform) (origXform.clone());
        // rotate around the given pivot
        newXform.rotate(Math.toRadians(angle), xPiv, yPiv);
        g2.setTransform(newXform);
        //  draw image centered in panel
        
        int x = (width - bi.getWidth()) / 2;
        int y = (height - bi.getHeight()) / 2;
        g2.drawImage(bi, x, y, null);
        //  Restore original transform
        g2.setTransform(origXform);
    }
    
    /**
     * Scales img1 into a tw by th buffer, then redraws it row by row when w1 and w2 differ, or
     * column by column when h1 and h2 differ, each slice centred and stretched to a length
     * interpolated between the two ends. The top row is w2 wide and the bottom w1; the left column
     * is h2 tall and the right h1. When both pairs match, nothing is drawn.
     */
    private void PaintTrapezoid(Graphics2D g, BufferedImage img1, int x, int y, int w1, int w2, int h1, int h2) {
        
        int tw = Math.max(w1, w2);
        int th = Math.max(h1, h2);
        
        if (tw <= 0) {
            tw = 1;
        }
        if (th <= 0) {
            th = 1;
        }
        
        BufferedImage tempimg2 = ImageUtilities.checkoutImage(tw, th, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = tempimg2.createGraphics();
        setQuality(g2);
        g2.drawImage(img1, 0, 0, tw, th, 0, 0, img1.getWidth(), img1.getHeight(), null);
        g2.dispose();
        
        setQuality(g);
        
        // the scaled image is redrawn one row or column at a time
        // so that its outline forms a trapezoid described by
        // w1, w2, h1, h2
        
        if (w1 != w2) {
            int rw, rw1, rw2;
            // With w2 = 300, w1 = 400 and th = 100, b is 1, so row 50 spans 350 pixels centred on
            // column 200 of a 400-wide buffer.
            float b = ((float) (w1 - w2)) / th;
            int rm = tw / 2;
            int dw = w2;
            
            for (int py = 0; py < th; py++) {
                rw = (int) ((dw + (py * b)) / 2.0f);  // half width of this row
                rw1 = rm - rw;  // left edge
                rw2 = rm + rw;  // right edge
                
                // Slice edges are held at 1 or more.
                if (rw1 <= 0) {
                    rw1 = 1;
                }
                if (rw2 <= 0) {
                    rw2 = 1;
                }
                
                if (tempimg2.getWidth() > 0) {
                    g.drawImage(tempimg2, rw1 + x, py + y, rw2 + x, py + y + 1, 0, py, tempimg2.getWidth(), py + 1, null);
                }
            }
        } else if (h1 != h2) {
            
            int rh, rh1, rh2;
            float b = ((float) (h1 - h2)) / tw;
            int rm = th / 2;
            int dh = h2;
            
            for (int px = 0; px < tw; px++) {
                rh = (int) ((dh + (px * b)) / 2.0f);
                rh1 = rm - rh;
                rh2 = rm + rh;
                
                if (rh1 <= 0) {
                    rh1 = 1;
                }
                if (rh2 <= 0) {
                    rh2 = 1;
                }
                
                if (tempimg2.getHeight() > 0) {
                    g.drawImage(tempimg2, px + x, rh1 + y, px + x + 1, rh2 + y, px, 0, px + 1, tempimg2.getHeight(), null);
                }
            }
        }
        ImageUtilities.checkinImage( tempimg2 );
    }
    
    /**
     * Returns a new pooled image reversed left to right for horizontal or top to bottom for
     * vertical; only those two directions fill the output.
     */
    private BufferedImage mirrorImage(String dir, BufferedImage bi) {
        
        int index = 0;
        
        // These assignments change the shared frame size fields to this image's size for the rest
        // of the paint call.
        width = bi.getWidth();
        height = bi.getHeight();
        int size = width * height;
        
        int[] pixels = Closet.getIntArray(size);
        int[] savePixels = Closet.getIntArray(size);
        
        bi.getRaster().getDataElements(0, 0, bi.getWidth(), bi.getHeight(), pixels);
        
        if (dir.equals(OPTION_HORIZONTAL)) {
            for (int py = 0; py < height; py++) {
                for (int px = width - 1; px >= 0; px--) {
                    savePixels[index++] = pixels[py * width + px];
                }
            }
        } else if (dir.equals(OPTION_VERTICAL)) {
            for (int py = height - 1; py >= 0; py--) {
                for (int px = 0; px < width; px++) {
                    savePixels[index++] = pixels[py * width + px];
                }
            }
        }
        
        Image image = createImage(new MemoryImageSource(width, height, savePixels, 0, width));
        BufferedImage img = makeBufferedImage(image, BufferedImage.TYPE_INT_ARGB);
        
        Closet.putIntArray(pixels);
        Closet.putIntArray(savePixels);
        
        return img;
    }
    
    /**
     * Copies an AWT Image into a pooled BufferedImage of the given type; returns null when the
     * image reports no positive size, which the callers check before painting.
     */
    private BufferedImage makeBufferedImage(Image image, int type) {
        BufferedImage buffered;
        if (image.getWidth(null) <= 0 || image.getHeight(null) <= 0) {
            return null;
        } else {
            buffered = ImageUtilities.checkoutImage(image.getWidth(null), image.getHeight(null), type);
        }
        Graphics2D g2 = buffered.createGraphics();
        g2.drawImage(image, null, null);
        
        return buffered;
    }
    
    /**
     * Returns a new pooled image whose RGB values are scaled by a percentage ramping linearly from
     * lval at the top or left toward rval at the bottom or right, keeping alpha; an unmatched
     * direction leaves the percentage at 0 and yields a plain copy.
     */
    private BufferedImage gradientBrightness(BufferedImage bi, String direction, int lval, int rval) {
        int index = 0;
        
        // Like mirrorImage, this resets the shared width and height fields to the input's size.
        width = bi.getWidth();
        height = bi.getHeight();
        int size = width * height;
        
        int[] pixels = Closet.getIntArray(size);
        int[] savePixels = Closet.getIntArray(size);
        bi.getRaster().getDataElements(0, 0, bi.getWidth(), bi.getHeight(), pixels);
        int brightness = 0;
        int pixel, a, r, g, b, rgb;
        
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++) {
                pixel = pixels[py * width + px];
                if (direction.equals(OPTION_VERTICAL)) {
                    brightness = (int) (lval + (((float) py / (float) height) * (rval - lval)));
                } else if (direction.equals(OPTION_HORIZONTAL)) {
                    brightness = (int) (lval + (((float) px / (float) width) * (rval - lval)));
                }
                
                a = (pixel >> 24) & 0xff;
                r = (pixel >> 16) & 0xff;
                g = (pixel >> 8) & 0xff;
                b = (pixel >> 0) & 0xff;
                
                // Brightness -50 turns a red of 200 into 100, and +50 turns it into 300, which the
                // clamp below limits to 255.
                r = r + ((brightness * r) / 100);
                g = g + ((brightness * g) / 100);
                b = b + ((brightness * b) / 100);
                
                r = Math.min(Math.max(0, r), 255);
                g = Math.min(Math.max(0, g), 255);
                b = Math.min(Math.max(0, b), 255);
                rgb = (a << 24 | r << 16 | g << 8 | b << 0);
                
                savePixels[index++] = rgb;
                
            }
        }
        
        BufferedImage img = ImageUtilities.checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB, false);
        img.getRaster().setDataElements(0, 0, width, height, savePixels);
        
        Closet.putIntArray(pixels);
        Closet.putIntArray(savePixels);
        
        return img;
    }
    
    /**
     * Seeds for randomInt; static, so all instances share one sequence, which starts from the same
     * values in each run.
     */
    static int s1 = 1391973145;
    static int s2 = 1848115530;
    
    private int randomInt() {
        int v1 = s1;
        int v2 = s2;
        
        // Two 16-bit multiply-with-carry steps advance the two states, which are combined into the
        // result.
        s1 = 36969 * (v1 & 65535) + (v1 >>> 16);
        s2 = 30963 * (v2 & 65535) + (v2 >>> 16);
        return (s1 << 16) ^ s2;
    }
    
    private long randomLong() {
        return (((long) randomInt()) << 32) + randomInt();
    }
    
    private float randomFloat() {
        // Keeps the low 24 bits and scales by 2^-24, giving a float in [0, 1).
        return (1.0f / (1 << 24)) * (0x00FFFFFF & randomInt());
    }
    private double randomDouble() {
        // Keeps the low 52 bits of a random long and multiplies them by the constant factor.
        return (2.22044604925031e-16) * (0x000FFFFFFFFFFFFFL & randomLong());
    }
    
    private float[] mosaicArray(int num) {
        // num*num delays in [0, 0.5), one per cell in row-major order, matching cnum in
        // MosaicTransition.
        num = num * num;
        float[] ret = new float[num];
        for (int i = 0; i < num; i++) {
            ret[i] = randomFloat() /2.0f;
        }
        return ret;
    }
    
    
    /**
     * Applies the hint set chosen by highQuality to the given graphics; it is called on both
     * scratch graphics and the caller's graphics.
     */
    private void setQuality(Graphics2D g) {
        if (highQuality) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        } else {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
        }
    }
}
