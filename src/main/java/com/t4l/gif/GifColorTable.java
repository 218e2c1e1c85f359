/*
 * Holds a GIF palette as packed RGB ints in a fixed 256-slot array, of which the first ciCount are
 * in use, plus a transparent index where -1 means none. Constructors fill it from stream bytes,
 * Color arrays, an IndexColorModel or raw pixels, the last two reducing through ColorReducer when
 * needed. encode writes the palette padded to the power of two from getDepth, and
 * getIndexColorModel builds and caches an AWT model from the same array.
 */
package com.t4l.gif;

import com.t4l.awt.ColorReducer;

import java.awt.Color;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GifColorTable {
    protected int[] theColors = new int[256];
    private int     ciCount = 0;
    private int     transparentIndex = -1;
    private transient IndexColorModel cachedModel;
    
    GifColorTable( InputStream in,
                   int count) throws Exception {
            for( int i = 0; i < count; i++ ) {
                    // Packs three bytes read in R, G, B order into one int without alpha; for
                    // example 1, 2, 3 gives 65536 + 512 + 3 = 66051.
                    theColors[i] = (in.read() * 65536) + (in.read() * 256) + in.read();
            }
            ciCount = count;
    }

    public GifColorTable() {
      theColors[0] = Color.white.getRGB();
      theColors[1] = Color.black.getRGB();
      ciCount = 2;
    }

    /**
     * General constructor.
     * @param colors An array of Color objects to convert to a GifColorTable;
     * more than 256 colors are reduced to 256.
     */
    public GifColorTable(Color[] colors) {
      // With more than 256 colors the reducer cuts them to 256 first, so the copy loop below fits
      // the fixed array.
      if (colors.length > 256) {
        ColorReducer cr = new ColorReducer();
        cr.addColors(colors, colors.length);
        cr.reduceTo(256);
        colors = cr.getColors();
      }

      for (int i = 0; i < colors.length; i++)
        theColors[i] = colors[i].getRGB();

      ciCount = colors.length;
    }

    public GifColorTable(IndexColorModel colorIndex) {
      // When the model has a transparent pixel the reducer targets 255 colors instead of 256 and
      // is asked for a model with transparency.
      if (colorIndex.getMapSize() > 256) {
        ColorReducer cr = new ColorReducer(colorIndex);
        if (colorIndex.getTransparentPixel() == -1) {
          cr.reduceTo(256);
          colorIndex = cr.getIndexColorModel(false);
        } else {
          cr.reduceTo(255);
          colorIndex = cr.getIndexColorModel(true);
        }
      }

      // getRGBs fills the first mapSize slots, then extractColorsFromModel refills the same slots
      // entry by entry with getRGB.
      colorIndex.getRGBs(theColors);
      ciCount = colorIndex.getMapSize();
      cachedModel = colorIndex;
      // Ensure we copy the ints properly in ALL RGBs case
      extractColorsFromModel();
      setTransparent(colorIndex.getTransparentPixel());
    }

    public GifColorTable(int pixels[], int n) {
      ColorReducer cr = new ColorReducer(pixels, n, true);
      cr.reduceTo(256);
      cachedModel = cr.getIndexColorModel(false);
      // Ensure we copy the ints properly in ALL RGBs case
      cachedModel.getRGBs(theColors);
      ciCount = cachedModel.getMapSize();
      extractColorsFromModel();
    }

    public String toString() {
      return "GifColorTable[" + "ciCount=" + ciCount + " transparentIndex=" +
             transparentIndex + "]";
    }

    /**
     * Copy constructor.
     */
    public GifColorTable(GifColorTable x) {
      for (int i = 0; i < theColors.length; i++)
        theColors[i] = x.theColors[i];

      setTransparent(x.getTransparent());
      ciCount = x.ciCount;
      cachedModel = x.cachedModel;
    }

    /**
     * Fix up the color table by copying the ints from the model to the int[]
     * for every index value up to its size 
     */
    private void extractColorsFromModel()
    {
        for (int i = 0; i < cachedModel.getMapSize(); i++)
            theColors[i] = cachedModel.getRGB(i);
        
    }

    /**
     * Smallest bit count whose power of two covers ciCount, from 1 to 8; for example 5 colors need
     * 3 bits since 4 < 5 <= 8.
     */
    int getDepth() {
        if (ciCount <= 2)
            return 1;
        else if (ciCount <= 4)
            return 2;
        else if (ciCount <= 8)
            return 3;
        else if (ciCount <= 16)
            return 4;
        else if (ciCount <= 32)
            return 5;
        else if (ciCount <= 64)
            return 6;
        else if (ciCount <= 128)
            return 7;
        else
            return 8;
    }

    int getTransparent() {
        return (transparentIndex);
    }

    void setTransparent(int color_index) {
        transparentIndex = color_index;
    }

    /**
     * Equal when transparent index, color count and the used colors match; unused slots and the
     * cached model are ignored.
     */
    public boolean equals(Object obj) {
      if ( !(obj instanceof GifColorTable))
        return false;

      GifColorTable t = (GifColorTable)obj;

      if ( t.transparentIndex != transparentIndex)
        return false;

      if ( t.ciCount != ciCount)
        return false;

      for (int i = 0; i < ciCount; i++)
        if ( t.theColors[i] != theColors[i])
          return false;

      return true;
    }

    void encode(OutputStream os) throws IOException {
        int colorDepth = getDepth();
        // The palette written has 2^depth entries, so 5 colors give depth 3 and 8 entries (24
        // bytes), with slots 5 to 7 taken from the array's unused tail.
        int palette_size = 1 << colorDepth;
        for (int i = 0; i < palette_size; i++) {
            os.write((theColors[ i ] >> 16) & 0xff);
            os.write((theColors[ i ] >> 8) & 0xff);
            os.write(theColors[ i ] & 0xff);
        }
    }

    public IndexColorModel getIndexColorModel() {
              
      // Built on the first call from the first ciCount colors, with no alpha and the current
      // transparent index; later calls return that same object even if the table has changed
      // since.
      if (cachedModel == null) {
        cachedModel = new IndexColorModel(getDepth(), ciCount, theColors, 0,
                                          false,
                                          getTransparent(), 0);
      } 
      return cachedModel;
    }

    /**
     * Determine whether all the RGB colors in this table appear in the 
     * given color table.  Also considers whether transparent pixels appear,
     * and whether they appear in both
     */
    public boolean subsetOf(GifColorTable g)
    {
      if ( g.ciCount <  ciCount) 
        return false;
      
      if ( ( transparentIndex != -1) && ( g.transparentIndex == -1))
        return false;
        
      for ( int i = 0; i < ciCount; i++)
      {
        // Fails above if g is smaller, or if this table has a transparent index and g has none;
        // this table's transparent slot is then skipped, while any entry of g, its transparent
        // slot included, may match.
        if ( i != transparentIndex)
        {
          boolean hit = false;
          for ( int j = 0; j < g.ciCount; j++)
          {
            if ( g.theColors[ j] == theColors[ i])
            {
              hit = true;
            }
          }
          if (!hit)
            return false;
        }
      }
      return true;
    }

    public Color getColor(int index) {
      return new Color(theColors[index]);
    }
}
