package com.t4l.mac;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Printable proxy that works around printing problems on OS X with Java 1.4.
 */
public class MacProxyPrintable implements Printable {

// instance variables->>

    /** The original Printable instance that is being impersonated/proxied. */
    Printable proxy;

    /** 
     * Offscreen images cached by MacPrintGraphics2D, keyed by MacProxyImageKey.
     */
    Hashtable resources = new Hashtable();
// <<-instance variables

// constants->>
    public static final float javaVersion = getJavaVersion();
// <<-constants

    
    /**
     * Returns the major and minor Java version of this system as a float
     * (e.g. 1.4), or -1 if it can't be parsed.
     */
    public static float getJavaVersion() {
        // Keeps only the major and minor parts before parsing; for example "1.4.2_05" becomes
        // "1.4", which parses to 1.4f.
        String s = System.getProperty("java.version" );
        int i = s.indexOf(".");
        if (s.indexOf(".", i+1)!=-1) s = s.substring(0,s.indexOf(".", i+1));
        try {
            return Float.parseFloat(s);
        }
        catch(NumberFormatException nfe) {
            return -1;
        }
    }
    
    /**
     * TRUE if Java version 1.4.x_xx running on OS X.
     */
    public static boolean isMac14Printing(Graphics g) {
        if (!MacGraphics2D.usingMac) return false;
        float version = getJavaVersion();
        // The float comparison range accepts any 1.4 parse that is close to 1.4, and rejects 1.3
        // and 1.5.
        if (version>=1.3999 && version<=1.4999) { // allow uncertainty with floats
            while (g instanceof MacGraphics2D) {
                g = ((MacGraphics2D)g).proxy;
            }
        	String s = g.getClass().getName();
        	if ( s.toLowerCase().indexOf("apple") == -1 &&
                 s.toLowerCase().indexOf("print") == -1) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Creates a proxy for the given Printable.  If <code>p</code> is itself a
     * MacProxyPrintable, its proxied object and cached resources are reused.
     * @param p The object being proxied.
     */
    public MacProxyPrintable(Printable p) {
        // Wrapping an existing proxy again reuses its target and shares its image cache, so
        // proxies are never nested.
        if (p instanceof MacProxyPrintable) {
            MacProxyPrintable mpp = (MacProxyPrintable)p;
            this.resources = mpp.resources;
            this.proxy = mpp.proxy;
        }
        else {
            this.proxy = p;
        }
    }


    /**
     * Caches the <code>MacPeekGraphics2D</code> recording of each inspected page,
     * keyed by PeekKey instances based on the PageFormat object and page number.
     */
    Hashtable peekTable = new Hashtable();
    /**
     * Used as a hashkey for the peekTable Hashtable, based on the PageFormat
     * and page number.
     */
    class PeekKey {
        PageFormat __pageFormat;
        int __pageNumber;
        public PeekKey(PageFormat pageFormat, int pageNumber) { 
            __pageFormat = pageFormat;
            __pageNumber = pageNumber;
        }
        public boolean equals(Object obj) {
            if (obj instanceof PeekKey == false) return false;
            PeekKey p = (PeekKey)obj;
            // The page number is checked first because it is cheap and also serves as the hash.
            if (p.__pageNumber != __pageNumber) return false;
            if (!p.__pageFormat.equals(__pageFormat)) return false; 
            return true;
        }
        public int hashCode() {
            return __pageNumber;
        }
    }
    

    
    /**
     * Releases the offscreen rendering resources that may have been allocated
     * as a result of printing.
     */
    protected void finalize() {
        // Releases the images held by every cached page recording once this proxy is collected.
        Enumeration e = peekTable.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            MacPeekGraphics2D p = (MacPeekGraphics2D)peekTable.get(key);
            p.releaseImages();
        }
    }
    

    
    
    /**
     * Determines whether or not to use the offscreen image rendering workaround for 
     * changing colors when printing.  Defaults to TRUE.
     */
    public static boolean rasterize = true;
    
    
    
    
    
    // page number of the previous print() call, -1 before the first one
    int lastPagePrinted = -1;
    /** 
     * Prints the page through the proxied Printable, wrapping the graphics
     * when Mac 1.4 printing is detected.
     * @return the result of the proxied Printable's print() method. 
     */
    public int print(Graphics g, PageFormat f, int page) throws PrinterException {
        int i;
        if (isMac14Printing(g)) {
            // This local copy is never read again; the check further down reads the field.
            int lastPagePrinted = this.lastPagePrinted;
            if (rasterize) {
                // select the 'peek' key
                Object key = new PeekKey(f, page);
                MacPeekGraphics2D peek = (MacPeekGraphics2D)peekTable.get(key);
                // Each page and format is recorded only once, in a first print pass; a recording
                // is cached only when the page exists, so a missing page is recorded again on a
                // later call.
                if (peek==null) {
                    peek = new MacPeekGraphics2D();
                    int peekResult = proxy.print(peek, f, page);
                    peek.dispose();
                    if (peekResult == Printable.PAGE_EXISTS) {
                        peekTable.put(key,peek);
                    }
                }
                MacRasterizeGraphics2D rasterizeG = new MacRasterizeGraphics2D( (Graphics2D)g, peek);
                i = proxy.print(rasterizeG, f, page);
                // finish() runs before dispose(), while the wrapper still holds the target
                // graphics.
                rasterizeG.finish();
                rasterizeG.dispose();
            }
            else {
                MacPrintGraphics2D g2 = new MacPrintGraphics2D((Graphics2D)g, this);
                i = proxy.print(g2, f, page);
                // Cached images are discarded only when the same page is printed twice in a row,
                // which is a repeated pass over that page.
                if (this.lastPagePrinted==page) {
                    // Keys are removed while the Hashtable key enumeration is still running, which
                    // this enumeration allows without throwing.
                    Enumeration e = resources.keys();
                    while (e.hasMoreElements()) {
                        Object key = e.nextElement();
                        BufferedImage bi = (BufferedImage)resources.get(key);
                        bi.flush();
                        resources.remove(key);
                    }
                }
            }
        }
        else {
            i = proxy.print(g, f, page);
        }
        // Recorded on every path, so the repeated-page check sees the previous call whichever
        // branch it took.
        this.lastPagePrinted = page;
        return i;
    }

}
