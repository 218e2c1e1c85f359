/*
 * Draws the timeline thumb as a vertical rounded capsule with a blue diagonal gradient, or a flat
 * blue fill when boring is set, plus a gray frame, light highlight lines on its left and a dark
 * line on its right. A translucent ring is added when focused and a half-black overlay when
 * selected. hasShadow returns false, so DefaultTimelineTrack.paint draws no shadow beside this
 * thumb.
 */
package com.obberex;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

public class RoundedTimelineThumb extends DefaultTimelineThumb{
  protected void grabColors(){
    main = new Color(69, 131, 196);
    shadow1 = new Color(30, 72, 153);
    shadow2 = new Color(30, 72, 153, 180);
    lightShadow = new Color(134, 202, 255);
    lightShadow2 = new Color(134, 202, 255, 100);
    lightShadow3 = new Color(134, 202, 255, 150);
    lightShadow4 = new Color(134, 202, 255, 200);
    frame = new Color(150, 150, 150);
    selectedFrame = frame.darker();
  }
  Color frame, lightShadow2, lightShadow3, lightShadow4, selectedFrame;
  public boolean hasShadow(){
    return false;
  }
  public Image makeThumb(Component c, boolean focused, boolean selected, int width, int height) {
    // Three extra columns and two extra rows hold the focus ring, which starts at 0,0 and is
    // width+3 wide.
    BufferedImage bi = new BufferedImage(width+3, height+2, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = bi.createGraphics();
    
    int x = 1;
    int y = 1;
    
    grabColors();
    // A corner arc as wide as the thumb makes its top and bottom ends full half circles.
    float arch = width;
    
    if(focused){
      Shape s = new RoundRectangle2D.Float(x-1, y-1, width+3, height+1, arch+4, arch+4);    
      g.setColor( new Color(main.getRed(), main.getGreen(), main.getBlue(), 128 ) );
      g.draw(s);
    }
    Shape s = new RoundRectangle2D.Float(x+1, y,   width-2, height-1, arch,   arch  );
    if(!boring){
      GradientPaint gp = new GradientPaint(x-width, y+height/3,   lightShadow,    x+width*2, y+height*2/3, shadow1);
      g.setPaint(gp);
      g.fill( s );
    }else{
      g.setColor(main);
      g.fill(s);
    }
    
    s = new RoundRectangle2D.Float(x,   y,   width,   height-1, arch,   arch  );
    if(selected) g.setColor( selectedFrame );
    else g.setColor(frame);
    g.draw( s );

    
    g.setColor( lightShadow2 );
    // The highlight and shadow lines are inset by about width/2 from each end so they stay on the
    // straight sides.
    g.drawLine(x+1, y+width/2, x+1, y+height-width/2-1);
    
    g.setColor( lightShadow3 );
    g.drawLine(x+2, y+width/2-3, x+2, y+height-width/2+1);
    
    g.setColor(lightShadow4);
    g.drawLine(x+3, y+width/2-1, x+3, y+height-width/2-1);
    
    
    g.setColor(shadow2);
    g.drawLine(x+width-1, y+width/2, x+width-1, y+height-width/2);
    
    if(selected){
      g.setColor( new Color(0,0,0,128));
      g.fill(s);
    }
    
    return bi;
  }

}
