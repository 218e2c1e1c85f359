/*
 * Paints a timeline track as a framed, filled bar with two-tone shading on its left, top and
 * bottom edges, and caches each rendered bar in a static table. setColor derives the fill and the
 * two shades that the paint methods use. setFocusedColors prepares a fully opaque and a
 * half-transparent focus color. paint looks up or builds the cached image through makeTrack, then,
 * when drawn on a Timeline, calls the focus hook and adds a left shadow just right of the thumb.
 * makeTrack calls fill, the three shadows and the frame in that order, so the frame lands on top.
 */
package com.obberex;

import com.t4l.awt.MiscAWT;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.UIManager;

public class DefaultTimelineTrack extends TimelineTrack{
  int upperShadow = 2;
  int leftShadow = 2;
  int lowerShadow = 1;
  Color shadow = null;
  Color originalMasterColor;
    
  public DefaultTimelineTrack(Color masterColor){
    setColor(masterColor);
    setFocusedColors(null);
  }
  
  Color[] focusedColors;
  
  /**
   * A null base picks a blue on systems whose os.name contains MAC and dark gray elsewhere; with
   * two entries the alpha is 255 - 255*a/2, giving 255 and 128.
   */
  public void setFocusedColors(Color base){
    if(base==null){
      if(System.getProperty("os.name").toUpperCase().indexOf("MAC")!=-1){
        base = new Color(69, 131, 196);
      }else{
        base = Color.darkGray;
      }
    }
    focusedColors = new Color[2];
    for(int a = 0; a<focusedColors.length; a++){
      focusedColors[a] = new Color( base.getRed(), base.getGreen(), base.getBlue(), 255 - (255*a/(focusedColors.length)) );
    }
  }
  
  public Cursor getCursor() {
    return null;
  }  
  
  public boolean processMouseEvent(MouseEvent e, Component comp) {
    return false;
  }
  
  Color fill;
  Color[] shades;
  /**
   * Null falls back to the look and feel's ScrollBar.track color, then to light gray with a dark
   * gray shadow; a shadow already set by an earlier call is kept. The blend fractions (a+1)/2 are
   * 0.5 for shades[0] and 1.0 for shades[1].
   */
  public void setColor(Color masterColor){
    this.originalMasterColor = masterColor;
    if(masterColor==null){
      masterColor = UIManager.getDefaults().getColor("ScrollBar.track");
      if(masterColor==null){
        masterColor = Color.lightGray;
        shadow = Color.darkGray;
      }
    }
    if(shadow==null) shadow = masterColor.darker();
    fill = masterColor;
    shades = new Color[2];
    for(int a = 0; a<shades.length; a++){
      shades[a] = MiscAWT.blendColors(masterColor, shadow, (a+1f)/shades.length);
    }
  }
  /**
   * Returns the value last passed to setColor, which may be null, not the fallback used for
   * painting.
   */
  public Color getColor(){
    return originalMasterColor;
  }
  
  /**
   * Shared by every instance and never cleared. The key holds the class name, sizes and colors,
   * so two tracks of the same class and size but different colors get separate cached images.
   */
  static Hashtable images = new Hashtable();
  Point tickPosition;
  public boolean paint(Graphics2D g, Component comp, int x, int y, int width, int height, int startingWidth) {
    // The component is not part of the key, but its frame color is, along with fill and shades.
    Color frame = SystemColor.controlDkShadow;
    if(comp instanceof Timeline) frame = ((Timeline)comp).frameColor;
    String key = this.getClass().getName()+"[" + width +","+height+","+startingWidth+","+fill.getRGB()+","+shades[0].getRGB()+","+shades[1].getRGB()+","+(frame==null ? "" : Integer.toString(frame.getRGB()))+"]";
    Image image = (Image)images.get( key );
    if(image==null){
      image = makeTrack(comp, width, height, startingWidth);
      images.put(key, image);
    }
    g.drawImage(image, x, y, null);
    Timeline t = null;
    if(comp instanceof Timeline) t=(Timeline)comp;
    if(t!=null){
      if(t.hasFocus()){
        drawFocus(g, x, y, width, height, startingWidth, t.getTrackCount());
      }
      if(t.getTotalTicks()>1){
        if(t.thumb.hasShadow()) {
          tickPosition = t.getTickPosition(t.getIndex(), tickPosition);
          // The track's left shadow is redrawn at the thumb's right edge: with a tick at x 100 and
          // a 10-pixel thumb, newX is 100-5+10 = 105; nothing is drawn once that reaches the
          // track's right end.
          int newX = tickPosition.x-t.thumbWidth/2+t.thumbWidth;
          if(newX<x+width) this.paintLeftShadow(g, t, newX, y+1, height-2, startingWidth);
        }
      }
    }
    return true;
  }
  
  protected void drawFocus(Graphics g, int x, int y, int width, int height, int startingWidth, int trackCount){
  }
  
  public boolean hasFocus(){
    return false;
  }
  
  public Image makeTrack(Component c, int width, int height, int startingWidth){
    // One extra pixel each way because drawRect in paintFrame covers width+1 by height+1 pixels.
    BufferedImage bi = new BufferedImage(width+1, height+1, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = bi.createGraphics();
    int x = 0;
    int y = 0;
    Timeline t = null;
    if(c instanceof Timeline) t=(Timeline)c;
    paintFill(g, t, x, y, width, height, startingWidth);
    paintLeftShadow(g, t, x+1, y+1, height-2, startingWidth);
    paintUpperShadow(g, t, x+2, y+1, width-3, startingWidth);
    paintLowerShadow(g, t, x+2, y+height-1, width-3, startingWidth);
    paintFrame(g, t, x, y, width, height, startingWidth);
    return bi;
  }
  
  public void paintFrame(Graphics g, Timeline t, int x, int y, int width, int height, int startingWidth){
    Color c = SystemColor.controlDkShadow;
    if(t!=null) c = t.frameColor;
    g.setColor( c );
    g.drawRect(x, y, width, height);
  
  }
  
  public void paintFill(Graphics g, Timeline t, int x, int y, int width, int height, int startingWidth){
    
    //fill the interior
    g.setColor( fill );
    int wBuff = 3;
    // Starts three pixels in from the top left so the shadow lines stay visible: for a 100 by 20
    // track it fills columns 3 to 99 and rows 3 to 18.
    g.fillRect(x+wBuff, y+wBuff, width-wBuff, height-wBuff-1);
  
  }

  public void paintLeftShadow(Graphics2D g, Timeline t, int x, int y, int height, int startingWidth){
    g.setColor( shades[1] );
    g.drawLine(x, y, x, y+height);

    g.setColor( shades[0] );
    g.drawLine(x+1, y+1, x+1, y+height-1);
  }
  
  public void paintUpperShadow(Graphics2D g, Timeline t, int x, int y, int width, int startingWidth){
    g.setColor( shades[1] );
    g.drawLine(x, y, x+width, y);

    g.setColor( shades[0] );
    g.drawLine(x+1, y+1, x+width, y+1);
  }
  
  public void paintLowerShadow(Graphics2D g, Timeline t, int x, int y, int width, int startingWidth){
    g.setColor( shades[0] );
    g.drawLine(x, y, x+width, y);
  }
}
