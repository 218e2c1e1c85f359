/*
 * Breaks an image into a square grid of equal tiles and redraws it, either nudging each tile by a
 * random amount or moving every tile to a random cell. filter first derives the grid count
 * filterValue from amount and the image size, then one mode draws the tiles into a pooled ARGB
 * scratch image from ImageUtilities. That mode then clears the source, scales the scratch back
 * over it and checks the scratch in. filter_offset and filter_shuffle read filterValue, so filter
 * must have set it first.
 */
package com.t4l.raster.filters;

import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.JumbleEditor;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collections;

/**
 * Splits the image into a grid of tiles and either offsets each tile
 * randomly or shuffles the tiles.
 */
public class Jumble extends ImageFilter {

  public static int MODE_OFFSET = 0;
  public static int MODE_SHUFFLE = 1;
  
  public static float DEFAULT_AMOUNT = .5f;
  public static float DEFAULT_OFFSET = .5f;
  /**
   * These settings are transient, so default serialization stores none of them; clone copies them
   * through the constructor instead.
   */
  private transient float amount = DEFAULT_AMOUNT;
  private transient float offset = DEFAULT_OFFSET;
  private transient int mode = MODE_OFFSET;
  /**
   * Grid count per side at amount 1; amount scales it down, so amount .5 gives 5 tiles per side.
   */
  private transient int max = 10;
  private transient int filterValue;
  
  
  public Jumble() {
    this(MODE_OFFSET, DEFAULT_AMOUNT, DEFAULT_OFFSET);
  }

  public Jumble(final int m, final float amount, final float offset) {
    this.mode = m;
    this.amount = amount;
    this.offset = offset;
  }
  
  
  public float getAmount(){
    return this.amount;
  }
  
  public void setAmount(final float v){
    this.amount = v;
  }
  
  public int getMode(){
    return this.mode;
  }
  
  public void setMode(final int m){
    this.mode = m;
  }
  
  public float getOffset(){
    return this.offset;
  }
  
  public void setOffset(final float v){
    this.offset = v;
  }
  
  public void filter(BufferedImage bi) {
    
    // With amount .5 and max 10 this gives 5. An image narrower or shorter than 10 pixels uses its
    // smaller side instead, so a 6x40 image gets 6. Any result below 2, such as 1 from amount .1,
    // is raised to 2.
    filterValue = (int)(this.amount * max);
    
    if (bi.getWidth() < max || bi.getHeight() < max) filterValue = Math.min(bi.getWidth(), bi.getHeight());

    if (filterValue < 2){
      filterValue = 2;
    }
    
    
    if (mode == MODE_OFFSET) {
      filter_offset(bi);
    } else {
      filter_shuffle(bi);
    }
  }
  
  public void filter_offset(BufferedImage bi) {
    
    
    
    int w = bi.getWidth();
    int h = bi.getHeight();
    
    // Tile size rounds down, so the grid covers rw by rh, which can be a few pixels less than the
    // image. A 103x80 image with 5 tiles gets 20x16 tiles over 100x80, and the final scaled draw
    // stretches that back to full size.
    int fw = w / filterValue;
    int fh = h / filterValue;
    int rw = filterValue * fw;
    int rh = filterValue * fh;
    
    
    
    BufferedImage result = ImageUtilities.checkoutImage(rw, rh, BufferedImage.TYPE_INT_ARGB, true);
    Graphics2D g = result.createGraphics();
    g.setComposite(AlphaComposite.Clear);
    g.fillRect(0, 0, w, h);
    g.setComposite(AlphaComposite.SrcOver);
    
    for (int y = 0; y < filterValue; y++) {
      for (int x = 0; x < filterValue; x++) {
        // The shift is spread evenly over roughly plus or minus offset times the tile size and is
        // truncated toward zero. With fw 20 and offset .5, dx falls between -10 and 10, so tiles
        // may overlap or leave transparent gaps.
        int dx = (int)((Math.random() - 0.5) * fw * offset * 2);
        int dy = (int)((Math.random() - 0.5) * fh * offset * 2);
        
        int ox = x * fw;
        int oy = y * fh;
        
        g.drawImage(bi, ox + dx, oy + dy, ox + dx + fw, oy + dy + fh, ox, oy, ox + fw, oy + fh, null);
      }
    }
    
    g.dispose();
    
    
    
    // bi is cleared before the scaled draw so that its old pixels do not show through the gaps
    // between shifted tiles.
    g = bi.createGraphics();
    g.setComposite(AlphaComposite.Clear);
    g.fillRect(0, 0, w, h);
    g.setComposite(AlphaComposite.SrcOver);
    
    g.drawImage(result, 0, 0, w, h, 0, 0, rw, rh, null);
    g.dispose();
    
    
    ImageUtilities.checkinImage(result);
    
  }
  
  
  
  public void filter_shuffle(BufferedImage bi){
    
    
    int w = bi.getWidth();
    int h = bi.getHeight();
    
    int fw = w / filterValue;
    int fh = h / filterValue;
    int rw = filterValue * fw;
    int rh = filterValue * fh;
    
    
    
    BufferedImage result = ImageUtilities.checkoutImage(rw, rh, BufferedImage.TYPE_INT_ARGB, true);
    Graphics2D g = result.createGraphics();
    g.setComposite(AlphaComposite.Clear);
    g.fillRect(0, 0, w, h);
    g.setComposite(AlphaComposite.SrcOver);
    
    
    Point op[] = new Point[filterValue * filterValue];
    Point np[] = new Point[filterValue * filterValue];
    
    
    for (int y = 0; y < filterValue; y++) {
      for (int x = 0; x < filterValue; x++) {
        op[(y * filterValue) + x] = new Point(x * fw, y * fh);
        np[(y * filterValue) + x] = new Point(x * fw, y * fh);
      }
    }
    
    
    
    
    // Arrays.asList is backed by np, so shuffling the list reorders np itself. op stays in grid
    // order, so each tile gets a distinct destination cell.
    Collections.shuffle(Arrays.asList(np));
    
    
    for (int i = 0; i < op.length;i++) {
      int ox = op[i].x;
      int oy = op[i].y;
      int nx = np[i].x;
      int ny = np[i].y;
      g.drawImage(bi, nx, ny, nx + fw, ny + fh, ox, oy, ox + fw, oy + fh, null);
    }
    
    
    g.dispose();
    
    
    
    g = bi.createGraphics();
    g.setComposite(AlphaComposite.Clear);
    // As in the offset mode, bi is cleared first so the original pixels do not show through
    // transparent areas of the shuffled tiles.
    g.fillRect(0, 0, w, h);
    g.setComposite(AlphaComposite.SrcOver);
    
    g.drawImage(result, 0, 0, w, h, 0, 0, rw, rh, null);
    g.dispose();
    
    
    ImageUtilities.checkinImage(result);
  }
  
  
  
  
  public String getName() {
    return ImageFilterUtilities.fxJumble;
  }
  
  public Object clone() throws CloneNotSupportedException{
    return new Jumble(mode, amount, offset);
  }


  transient JumbleEditor editor;
  /**
   * The editor is created lazily and kept. setEditor reuses a given JumbleEditor after pointing it
   * at this filter, and replaces an editor of any other kind with a new one.
   */
  public ImageFilterEditor getEditor(){
    if (editor == null){
      editor = new JumbleEditor(this);
    }
    return this.editor;
  }
  
  public void setEditor(ImageFilterEditor editor){
    if (editor instanceof JumbleEditor) {
      this.editor = (JumbleEditor) editor;
      editor.setImageFilter(this);
    } else {
      this.editor = new JumbleEditor(this);
    }
    
  }
  
}
