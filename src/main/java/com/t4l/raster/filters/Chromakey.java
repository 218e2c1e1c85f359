/*
 * Holds chroma-key settings (key color, range, on/off flag, global flag and YUV flag) and applies
 * them by configuring a MultiFilter with every other adjustment at zero and running it on the
 * image. The same settings can be exported as an unrun MultiFilter, written and read as name=value
 * text, and compared with another Chromakey or MultiFilter. replaceChromaValues copies them from a
 * master filter list onto a slave list.
 */
package com.t4l.raster.filters;

import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ChromakeyEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Chromakey
 */
public class Chromakey extends ImageFilter {

    /**
     * -1 means no ID yet; getID draws a random value in 0..99999 once and then keeps returning it.
     */
    int ID = -1;

    public int getID() {
        if (ID == -1) {

            ID = (int) (Math.random() * 100000);
        }
        return ID;
    }
    /**
     * Chroma range used by the no-argument constructor.
     */
    public static float DEFAULT_AMOUNT = -0.5f;
    /**
     * These color defaults are not read by the constructors here.
     */
    public static int DEFAULT_RED = -1;
    public static int DEFAULT_GREEN = -1;
    public static int DEFAULT_BLUE = -1;
    /**
     * filter does nothing unless this is true; it starts false.
     */
    boolean chromaKeying = false;
    boolean globalKey = false;
    boolean chromaUseYUV = true;
    float amount;
    int red;
    int green;
    int blue;
    /**
     * Reused across filter calls; transient like editor, so both are recreated lazily after
     * deserialization.
     */
    transient MultiFilter mf;
    transient ChromakeyEditor editor = null;

    public Chromakey() {
        this(false, DEFAULT_AMOUNT, null);
    }

    public Chromakey(boolean chromaKeying, float amount, Color c) {
        this.chromaKeying = chromaKeying;
        this.amount = amount;
        // A null color leaves red, green and blue at the int default of 0, which filter accepts as
        // a black key.
        if (c != null) {
            red = c.getRed();
            green = c.getGreen();
            blue = c.getBlue();
        }

    }

    public String getName() {
        return "fxChromakey";
    }

    /**
     * Color's constructor rejects components outside 0..255, so this throws if fromString loaded a
     * negative one.
     */
    public Color getChromaKeyColor() {
        return new Color(red, green, blue);
    }

    public void setChromaKeyColor(Color chromaKeyColor) {
        red = chromaKeyColor.getRed();
        green = chromaKeyColor.getGreen();
        blue = chromaKeyColor.getBlue();
    }

    public float getChromaRange() {
        return amount;
    }

    public void setChromaRange(float amount) {
        this.amount = amount;
    }

    public boolean isChromaKeying() {
        return chromaKeying;
    }

    public void setChromaKeying(boolean chromaKeying) {
        this.chromaKeying = chromaKeying;
    }

    public boolean isGlobalKey() {
        return globalKey;
    }

    public void setGlobalKey(boolean globalKey) {
        this.globalKey = globalKey;
    }

    public boolean isChromaUseYUV() {
        return chromaUseYUV;
    }

    public void setChromaUseYUV(boolean chromaUseYUV) {
        this.chromaUseYUV = chromaUseYUV;
    }

    public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification) {
        synchronized (syncLock) {
            filter(preview);
        }

        return true;
    }

    public void filter(BufferedImage bi) {
        // Negative components disable the filter before getChromaKeyColor is reached.
        if (red < 0 || green < 0 || blue < 0) {
            return;
        }

        if (!isChromaKeying()) {
            return;
        }

        if (mf == null) {
            mf = new MultiFilter();
        }

        // Zeroing the other adjustments on each call leaves chroma keying as the MultiFilter's
        // only effect.
        mf.setBrightness(0);
        mf.setContrast(0);
        mf.setHue(0);
        mf.setLightness(0);
        mf.setSaturate(0);
        mf.setSharpen(0);

        // Only the flag, color, range and YUV choice are passed on; globalKey is not.
        mf.setChromaKeying(isChromaKeying());
        mf.setChromaKeyColor(getChromaKeyColor());
        mf.setChromaRange(getChromaRange());
        mf.setChromaUseYUV(isChromaUseYUV());
        mf.filter(bi);

    }

    /**
     * Same setup as filter, but on a new MultiFilter that is returned without being run, even when
     * keying is off.
     */
    public MultiFilter createAsMultiFilter() {
        MultiFilter mf = new MultiFilter();

        mf.setBrightness(0);
        mf.setContrast(0);
        mf.setHue(0);
        mf.setLightness(0);
        mf.setSaturate(0);
        mf.setSharpen(0);

        mf.setChromaKeying(isChromaKeying());
        mf.setChromaKeyColor(getChromaKeyColor());
        mf.setChromaRange(getChromaRange());
        mf.setChromaUseYUV(isChromaUseYUV());

        return mf;
    }

    public ImageFilterEditor getEditor() {
        if (editor == null) {
            editor = new ChromakeyEditor(this);
        }
        return editor;
    }

    public void setEditor(ImageFilterEditor editor) {
        if (editor instanceof ChromakeyEditor) {
            this.editor = (ChromakeyEditor) editor;
            editor.setImageFilter(this);
        } else
            editor = new ChromakeyEditor(this);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // chromaUseYUV is not copied, so the copy has the default of true.
        Chromakey ck = new Chromakey();
        ck.chromaKeying = chromaKeying;
        ck.amount = amount;
        ck.globalKey = globalKey;
        ck.red = red;
        ck.green = green;
        ck.blue = blue;
        return ck;
    }

    public String toString() {
        // The color is written only when all three components are non-negative; fromString reads
        // it only when the red key is present.
        if (red >= 0 && green >= 0 && blue >= 0)
            return new StringBuffer("name=").append(getName()).append(" chromaKeying=")
                    .append(chromaKeying).append(" globalKey=").append(globalKey)
                    .append(" chromaKeyColor.red=").append(red)
                    .append(" chromaKeyColor.green=").append(green)
                    .append(" chromaKeyColor.blue=").append(blue)
                    .append(" chromaRange=").append(amount).toString();
        else
            return new StringBuffer("name=").append(getName()).append(" chromaKeying=")
                    .append(chromaKeying).append(" globalKey=").append(globalKey)
                    .append(" chromaRange=").append(amount).toString();

    }

    @Override
    public void fromString(String string) {
        try {
            Hashtable hash = MiscIO.readTable(string);
            String ck = (String) hash.get("chromaKeying");
            // Only the exact text true sets a flag; a missing key gives false.
            chromaKeying = (ck != null && ck.equals("true"));
            ck = (String) hash.get("globalKey");
            globalKey = (ck != null && ck.equals("true"));
            // Green and blue are parsed only when red is present.
            if (hash.get("chromaKeyColor.red") != null) {
                red = Integer.parseInt((String) hash.get("chromaKeyColor.red"));
                green = Integer.parseInt((String) hash.get("chromaKeyColor.green"));
                blue = Integer.parseInt((String) hash.get("chromaKeyColor.blue"));
            }
            // Parsed last, so a NumberFormatException here keeps the flags and color already read,
            // while an earlier failure skips it.
            amount = Float.parseFloat((String) hash.get("chromaRange"));
        } catch (NumberFormatException e) { }
    }

    

    /**
     * Compares the keying flag, color, range (exact float equality) and globalKey, ignoring
     * chromaUseYUV, against a Chromakey or a MultiFilter through its matching getters.
     */
    public boolean chromaEquals(Object obj) {
        if (obj instanceof Chromakey) {
            Chromakey ck = (Chromakey) obj;

            if (ck.isChromaKeying() == isChromaKeying()
                    && ck.getChromaKeyColor().equals(getChromaKeyColor())
                    && ck.getChromaRange() == getChromaRange()
                    && ck.isGlobalKey() == isGlobalKey()) {
                return true;
            } else {
                return false;
            }
        } else if (obj instanceof MultiFilter) {
            MultiFilter ck = (MultiFilter) obj;

            if (ck.isChromaKeying() == isChromaKeying()
                    && ck.getChromaKeyColor().equals(getChromaKeyColor())
                    && ck.getChromaRange() == getChromaRange()
                    && ck.isGlobalKey() == isGlobalKey()) {
                return true;
            } else {
                return false;
            }
        } else
            return false;
    }

    @Override
    public boolean equals(Object obj) {
        // Only Chromakey arguments use chromaEquals; a MultiFilter goes to the superclass
        // equality.
        if (obj instanceof Chromakey) {
            return chromaEquals(obj);
        }
        return super.equals(obj);
    }

    /**
     * Copies key color, keying flag and range from every Chromakey or MultiFilter in master into
     * each eligible slave. Masters are applied in order, so the last matching one wins: master
     * [Chromakey A, MultiFilter B] leaves each slave with B's values. A null array does nothing.
     */
    public static void replaceChromaValues(ImageFilter[] master, ImageFilter[] slave) {
        if (master == null || slave == null) {
            return;
        }

        for (int f = 0; f < slave.length; f++) {
            if (slave[f] instanceof MultiFilter) {
                MultiFilter filter = (MultiFilter) slave[f];
                // Checked once per slave before any master is copied in, so a MultiFilter slave
                // without chroma defaults is left untouched.
                if (filter.isChromaDefaults()) {
                    for (int i = 0; i < master.length; i++) {
                        if (master[i] instanceof Chromakey) {
                            Chromakey c = (Chromakey) master[i];
                            filter.setChromaKeyColor(c.getChromaKeyColor());
                            filter.setChromaKeying(c.isChromaKeying());
                            filter.setChromaRange(c.getChromaRange());
                        } else if (master[i] instanceof MultiFilter) {
                            MultiFilter c = (MultiFilter) master[i];
                            filter.setChromaKeyColor(c.getChromaKeyColor());
                            filter.setChromaKeying(c.isChromaKeying());
                            filter.setChromaRange(c.getChromaRange());
                        }
                    }
                }
            } else if (slave[f] instanceof Chromakey) {
                // Chromakey slaves are overwritten with no defaults check; globalKey and
                // chromaUseYUV are copied to neither kind.
                Chromakey filter = (Chromakey) slave[f];
                for (int i = 0; i < master.length; i++) {
                    if (master[i] instanceof Chromakey) {
                        Chromakey c = (Chromakey) master[i];
                        filter.setChromaKeyColor(c.getChromaKeyColor());
                        filter.setChromaKeying(c.isChromaKeying());
                        filter.setChromaRange(c.getChromaRange());
                    } else if (master[i] instanceof MultiFilter) {
                        MultiFilter c = (MultiFilter) master[i];
                        filter.setChromaKeyColor(c.getChromaKeyColor());
                        filter.setChromaKeying(c.isChromaKeying());
                        filter.setChromaRange(c.getChromaRange());
                    }
                }
            }
        }
    }

}
