/*
 * Shows one image in a Swing panel, optionally stretched to the panel, framed with a border of set
 * thickness, and faded when selected. An image given by name is looked up again through
 * ImageUtilities on every getImage call, so painting and sizing follow that name rather than the
 * stored Image. Preferred and minimum sizes come from the image plus twice the border, and four
 * more pixels when selectable.
 */
package com.obberex;

import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.JPanel;

public class ImagePanel extends JPanel{
  private static final long serialVersionUID = 151985126L;
  Image image;
  boolean fill;
  boolean selected = false;
  String imageName;
  float lifetime;
  boolean selectable;
  int borderThickness = 0;
  public Color borderColor = Color.black;
  public ImagePanel(String imageName, float lifeTime){
    setImage(imageName, lifeTime);
  }
  public void setImage(String imageName, float lifeTime){
    this.imageName = imageName;
    this.lifetime = lifeTime;
    Image i = getImage();
    setImage( i );
  }
  public Image getImage(){
    // When imageName is set this replaces the image field on each call, overriding an Image passed
    // to setImage.
    if(imageName!=null) image = ImageUtilities.getImage(imageName);
    return image;
  }
  public ImagePanel(Dimension d){
    setImageSize(d);
  }
  public ImagePanel(Image i){
    setImage(i);
    setImageSize();
  }
  public void setImage(Image image){
    this.image = image;
    if(image==null){
      repaint();
      return;
    }
    Dimension d = new Dimension(image.getWidth(null)+borderThickness*2, image.getHeight(null)+borderThickness*2);
    if(selectable){
      d.width+=4;
      d.height+=4;
    }
    setImageSize();
    repaint();
  }
  /**
   * Adds the border on both sides: a selectable 50 by 30 image with a 2-pixel border is 54 by 34
   * after the selectable margin and 58 by 38 after this step.
   */
  private void setImageSize(Dimension d){
    d.width += borderThickness*2;
    d.height += borderThickness*2;
    setMinimumSize(d);
    setPreferredSize(d);
  }
  private void setImageSize(){
    Image i = getImage();
    if(i==null) return;
    Dimension d = new Dimension(i.getWidth(null), i.getHeight(null));
    if(selectable){
      d.width+=4;
      d.height+=4;
    }
    setImageSize( d );
  }
  
  public void setSelectable(boolean selectable){
    this.selectable = selectable;
    setImage(this.getImage());
  }
  public boolean getSelectable(){
    return this.selectable;
  }
  
  public void setBorderThickness(int t){
    this.borderThickness = t;
    setImageSize();
  }
  public void paint(Graphics g){
    Image image = getImage();
    if(image==null){
      super.paint(g);
      return;
    }
    
    int x = borderThickness;
    int y = borderThickness;
    
    
    int w = image.getWidth(null);
    int h = image.getHeight(null);
    
    if(fill){
      // With fill on, the image is stretched to the panel less the border on each side.
      w = this.getWidth() - 2*borderThickness;
      h = this.getHeight() - 2*borderThickness;
    }

    
    if(selectable){
      // A selectable panel keeps two pixels on each side, as set aside in setImageSize.
      x+=2;
      y+=2;
      if(fill){
        w-=4;
        h-=4;
      }
    }
    
    try{
      g.drawImage(image, x, y, w, h, null);
    }catch(Exception e){
      System.err.println("The following error occurred but was ignored while painting an ImagePanel:");
      ErrorManager.println(e);
    }
    
    for(int a = 0; a<borderThickness; a++){
      g.setColor(borderColor);
      // Each pass draws one ring a pixel further out, sized from the image's own width and height.
      g.drawRect(x-a, y-a, (image.getWidth(null)-1+a*2), (image.getHeight(null)-1+a*2));
    }
    
    if(selected){
    
      Graphics2D g2 = (Graphics2D)g;
      Composite c = g2.getComposite();
      // DST_OUT at 0.6 removes 60 percent of the alpha already painted wherever the image is fully
      // opaque, fading the selected image.
      AlphaComposite a = AlphaComposite.getInstance(AlphaComposite.DST_OUT, .6f);
      g2.setComposite(a);
      g.drawImage(image, x, y, w, h, null);
      g2.setComposite(c);
    }
    
  }
  
  public void setSelected(boolean selected){
    // Selection is ignored unless the panel is selectable.
    if(!selectable) return;
    this.selected = selected;
    repaint();
  }
  public void setFill(boolean fill){
    this.fill = fill;
    repaint();
  }
  public boolean getFill(){
    return fill;
  }
  public boolean isSelected(){
    return selected;
  }
}
