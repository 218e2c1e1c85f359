/*
 * Wraps a printing Graphics2D so that each outline, text and primitive fill can be rerouted to
 * fill(Shape), which paints through an offscreen image instead of handing the current paint to the
 * printer. Whether the rerouting happens depends on flags that prep() recomputes each time the
 * color, paint or composite is set; until then the flags start in the rerouting state. fill(Shape)
 * renders the paint into an image cached in the owning MacProxyPrintable's resources table and
 * draws it clipped to the shape. The create methods wrap each child graphics with the same
 * printable, so every child shares one cache.
 */
package com.t4l.mac;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.text.AttributedCharacterIterator;

class MacPrintGraphics2D extends MacGraphics2D {

  /**
   * Decided once, from the wrapped graphics, when this object is built; prep() reads it, so on any
   * other device every setter turns the rerouting off.
   */
  public final boolean isMac14Printing;
  /**
   * Owner of the resources table that fill() reads and fills; children from create() get this same
   * instance.
   */
  public final MacProxyPrintable printable;
  
  protected MacPrintGraphics2D(Graphics2D proxy, MacProxyPrintable mpp) {
    super(proxy);
    isMac14Printing = isMac14Printing(proxy);
    // Turns debug output on when the wrapped graphics already has it; it never turns it off.
    if (proxy instanceof MacGraphics2D) {
      MacGraphics2D g = (MacGraphics2D)proxy;
      if (g.debugging) this.debugging = true;
    }
    this.printable = mpp;
  }
  
  /**
   * Returns true when running on a Mac with a Java version of about 1.4 or above and when the
   * innermost wrapped graphics class looks like a printing one.
   */
  public static boolean isMac14Printing(Graphics2D g) {
    if (!usingMac) return false;
    float version = MacProxyPrintable.getJavaVersion();
    // Only versions below about 1.4 are rejected here: 1.3 returns false, while 1.4 or 1.6 go on
    // to the class-name test.
    if (version<1.3999 && version<1.5) return false;
    // Unwraps nested MacGraphics2D layers so that the name test sees the real device graphics and
    // not a wrapper.
    while (g instanceof MacGraphics2D) {
      g = ((MacGraphics2D)g).proxy;
    }
    String s = g.getClass().getName();
    // Case-insensitive match: a class name containing either "apple" or "print" counts as
    // printing.
    if ( s.toLowerCase().indexOf("apple") == -1 &&
         s.toLowerCase().indexOf("print") == -1) return false;
    return true;
  }
  
  
  /**
   * With rerouting on, never passes the current paint to the device; an image holding that paint
   * is drawn inside a clip set to the shape.
   */
  public void fill(Shape shape) {
    if (!avoidCurrentSettings) {
      super.fill(shape);
      return;
    }
    // render the paint into a cached offscreen image and draw it clipped to the shape
    Paint fill = proxy.getPaint();
    Shape clipping = proxy.getClip();
    // Area bounds enclose only filled area, so a degenerate shape such as an unstroked line gives
    // an empty rectangle and nothing is drawn.
    Rectangle r = new Area(shape).getBounds();
    if (r.width==0 || r.height==0) return;
    // A cache hit needs a paint that is equal and identical integer bounds; the same gradient over
    // a shifted shape renders a new image.
    MacProxyImageKey key = new MacProxyImageKey(fill, r);
    BufferedImage bi = (BufferedImage)printable.resources.get(key);
    try {
        if (bi==null) {
          int w = r.width;
          int h = r.height;
          // A solid color needs no detail, so one pixel is enough: drawImage later stretches it,
          // e.g. to 30x40 for bounds (10,20,30,40).
          if (fill instanceof Color) {
            w = 1;
            h = 1;
          }
          bi = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(w,h,fill.getTransparency());
          Graphics2D g2 = bi.createGraphics();
          // Shifts user space so the bounds' corner lands on image pixel (0,0); a gradient over
          // (10,20,30,40) is then sampled at the same user coordinates it would have on the page.
          g2.translate(-r.getX(), -r.getY());
          AffineTransform inverse = g2.getTransform().createInverse();
          g2.setPaint(fill);
          // The inverse of the translation maps the image rectangle back to (r.x, r.y, w, h) in
          // user space, which g2 then maps onto the whole image, so every pixel gets painted.
          g2.fill(inverse.createTransformedShape(new Rectangle(0,0,bi.getWidth(), bi.getHeight())));
          g2.dispose();
          printable.resources.put(key, bi);
        }
        // Intersects the current clip with the shape, so only the shape's interior of the
        // rectangular image shows; the saved clip is put back right after drawing.
        super.clip(shape);
        super.drawImage(bi, r.x, r.y, r.width, r.height, null);
        super.setClip(clipping);
    }
    catch(NoninvertibleTransformException nte) {
        return;
    }
    finally {
        // Runs on every path that obtained an image, whether it was just rendered or came from the
        // cache.
        if (bi!=null) bi.flush();
    }
  }
  
  /**
   * The child is rewrapped so that drawing done through it is rerouted in the same way and uses
   * the same image cache.
   */
  public Graphics create() {
    Graphics g = super.create();
    if (g instanceof Graphics2D) {
      return new MacPrintGraphics2D((Graphics2D)g, printable);
    }
    return g;
  }
  
  public String toString() {
    return new StringBuffer("MacPrintGraphics2D[").append(super.toString()).append("]").toString();
  }

  
  public Graphics create(int x, int y, int width, int height) {
    Graphics g = super.create(x, y, width, height);
    if (g instanceof Graphics2D) {
      return new MacPrintGraphics2D((Graphics2D)g, printable);
    }
    return g;
  }
  

    /**
     * These starting values leave rerouting on until a setter calls prep(), even on a graphics
     * where isMac14Printing is false.
     */
    private boolean avoidCurrentPaint = true;
    private boolean avoidCurrentComposite = false;
    private boolean avoidCurrentSettings = avoidCurrentPaint||avoidCurrentComposite;
    
  /**
   * The stroke turns the outline into a filled shape, so a stroked path goes through the same
   * image-fill path as any fill.
   */
  public void draw(Shape shape) {
    if (avoidCurrentSettings) {
      Stroke s = getStroke();
      if (debugging) System.out.println("... delegating draw(java.awt.Shape) to fill(java.awt.Shape) ....");
      fill( s.createStrokedShape(shape) );
      return;
    }
    super.draw(shape);
  }
  
  public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    if (avoidCurrentSettings) {
      Stroke s = getStroke();
      Shape shape = new Arc2D.Float(x,y,width, height,startAngle,arcAngle, Arc2D.OPEN);
      if (debugging) System.out.println("... delegating drawArc("+x+","+y+","+width+","+height+","+startAngle+","+arcAngle+") to fill(java.awt.Shape) ....");
      fill( s.createStrokedShape(shape) );
      return;
    }
    super.drawArc(x, y, width, height, startAngle, arcAngle);
  }

  public void drawBytes(byte[] data, int offset, int length, int x, int y) {
    if (avoidCurrentSettings) {
      // The bytes are decoded with the platform's default charset before being shaped with the
      // current font.
      String s = new String(data, offset, length);
      Font font = getFont();
      GlyphVector gv = font.createGlyphVector(getFontRenderContext(),s);
      if (debugging) System.out.println("... delegating drawBytes(\""+s+"\","+x+","+y+") to fill(java.awt.Shape) ....");
      drawGlyphVector( gv, x, y );
      return;
    }
    super.drawBytes(data, offset, length, x, y);
  }

  public void drawChars(char[] data, int offset, int length, int x, int y) {
    if (avoidCurrentSettings) {
      String s = new String(data, offset, length);
      Font font = getFont();
      GlyphVector gv = font.createGlyphVector(getFontRenderContext(),s);
      if (debugging) System.out.println("... delegating drawChars(\""+s+"\","+x+","+y+") to drawGlyphVector(...) ....");
      drawGlyphVector( gv, x, y );
      return;
    }
    super.drawChars(data, offset, length, x, y);
  }


  /**
   * Text becomes its glyph outlines placed at (x, y) and is filled like any other shape, so the
   * device receives no text drawing call here.
   */
  public void drawGlyphVector(GlyphVector v, float x, float y) {
    if (avoidCurrentSettings) {
      if (debugging) System.out.println("... delegating drawGlyphVector( GlyphVector,"+x+","+y+") to fill(java.awt.Shape) ....");
      fill( v.getOutline(x,y) );
      return;
    }
    super.drawGlyphVector(v, x, y);
  }


  public void drawLine(int x1, int y1, int x2, int y2) {
    if (avoidCurrentSettings) {
      Stroke s = getStroke();
      Shape shape = new Line2D.Float(x1,y1,x2,y2);
      if (debugging) System.out.println("... delegating drawLine("+x1+","+y1+","+x2+","+y2+") to fill(java.awt.Shape) ....");
      fill( s.createStrokedShape(shape) );
      return;
    }
    super.drawLine(x1,y1,x2,y2);
  }


  public void drawOval(int x, int y, int width, int height) {
    if (avoidCurrentSettings) {
      Stroke s = getStroke();
      Shape shape = new Ellipse2D.Float(x, y, width, height);
      if (debugging) System.out.println("... delegating drawOval("+x+","+y+","+width+","+height+") to fill(java.awt.Shape) ....");
      fill( s.createStrokedShape(shape) );
      return;
    }
    super.drawOval(x, y, width, height);
  }


  public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
    if (avoidCurrentSettings) {
      Stroke s = getStroke();
      Shape shape = new Polygon( xPoints, yPoints, nPoints );
      if (debugging) System.out.println("... delegating drawPolygon( int[], int[], "+nPoints+") to fill(java.awt.Shape) ....");
      fill( s.createStrokedShape(shape) );
      return;
    }
    super.drawPolygon(xPoints, yPoints, nPoints);
  }

  public void drawPolygon(Polygon polygon) {
    if (avoidCurrentSettings) {
      Stroke s = getStroke();
      if (debugging) System.out.println("... delegating drawPolygon("+polygon+") to fill(java.awt.Shape) ....");
      fill( s.createStrokedShape(polygon) );
      return;
    }
    super.drawPolygon(polygon);
  }
  
  public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
    if (avoidCurrentSettings) {
      // Zero points draw nothing; one point or more points than either array holds throws before
      // any path is built.
      if (nPoints==0) return;
      if (nPoints==1) throw new IllegalArgumentException("Illegal attempt to render a 1-point polygonal shape.");
      if (nPoints>xPoints.length) throw new IllegalArgumentException("Request to render "+nPoints+" points when there were only "+xPoints.length+" x values provided.");
      if (nPoints>yPoints.length) throw new IllegalArgumentException("Request to render "+nPoints+" points when there were only "+yPoints.length+" y values provided.");

      Stroke s = getStroke();
      // The path is left open, so the stroke does not join the last point back to the first as
      // drawPolygon does.
      GeneralPath shape = new GeneralPath();

      shape.moveTo( xPoints[0], yPoints[0]);
      for (int i=1; i<nPoints; i++) {
        shape.lineTo( xPoints[i], yPoints[i]);
      }
      if (debugging) System.out.println("... delegating drawPolyline(int[], int[], "+nPoints+") to fill(java.awt.Shape) ....");
      fill( s.createStrokedShape(shape) );
      return;
    }
    super.drawPolyline(xPoints, yPoints, nPoints);
  }


  public void drawRect(int x, int y, int width, int height) {
    if (avoidCurrentSettings) {
      Stroke s = getStroke();
      Shape shape = new Rectangle(x, y, width, height);
      if (debugging) System.out.println("... delegating drawRect("+x+","+y+","+width+","+height+") to fill(java.awt.Shape) ....");
      fill( s.createStrokedShape(shape));
      return;
    }
    // Goes through draw(Shape), which at this point also takes the super path because the flag is
    // off.
    draw( new Rectangle(x, y, width, height) );
  }

  public void drawRoundRect(int x, int y, int w, int h, int arcw, int arch) {
    if (avoidCurrentSettings) {
      Stroke s = getStroke();
      Shape shape = new RoundRectangle2D.Float(x, y, w, h, arcw, arch);
      if (debugging) System.out.println("... delegating drawRoundRect("+x+","+y+","+w+","+h+","+arcw+","+arch+") to fill(java.awt.Shape) ....");
      fill( s.createStrokedShape(shape));
      return;
    }
    super.drawRoundRect(x, y, w, h, arcw, arch);
  }


  public void drawString(String s, float x, float y) {
    if (avoidCurrentSettings) {
      Font font = getFont();
      GlyphVector gv = font.createGlyphVector(getFontRenderContext(),s);
      if (debugging) System.out.println("... delegating drawString(\""+s+"\","+x+","+y+") to drawGlyphVector( GlyphVector,"+x+","+y+") ....");
      drawGlyphVector( gv, x, y );
      return;
    }
    super.drawString(s, x, y);
  }


  public void drawString(String s, int x, int y) {
    if (avoidCurrentSettings) {
      Font font = getFont();
      GlyphVector gv = font.createGlyphVector(getFontRenderContext(),s);
      if (debugging) System.out.println("... delegating drawString(\""+s+"\","+x+","+y+") to drawGlyphVector( GlyphVector,"+x+","+y+") ....");
      drawGlyphVector( gv, x, y );
      return;
    }
    super.drawString(s, x, y);
  }


  /**
   * Attributed text is always drawn by the wrapped graphics, whatever the flags say; the int
   * overload below ends up here too.
   */
  public void drawString(AttributedCharacterIterator iterator, float x, float y) {
    super.drawString(iterator, x, y);
  }

  public void drawString(AttributedCharacterIterator iterator, int x, int y) {
    if (avoidCurrentSettings) {
        float floatX = (float)x;
        float floatY = (float)y;
        if (debugging) System.out.println("... delegating drawString( AttributedCharacterIterator,"+x+","+y+") to drawString( AttributedCharacterIterator,"+floatX+","+floatY+") ....");
        drawString(iterator, floatX, floatY);
        return;
    }
    super.drawString(iterator, x, y);
  }


  public void fillArc(int x, int y, int w, int h, int angleStart, int angleSize) {
    if (avoidCurrentSettings) {
      // PIE closure fills the wedge through the center, as fillArc does on the device.
      Shape shape = new Arc2D.Float(x,y,w,h,angleStart,angleSize,Arc2D.PIE);
      if (debugging) System.out.println("... delegating fillArc("+x+","+y+","+w+","+h+","+angleStart+","+angleSize+") to fill(java.awt.Shape) ....");
      fill( shape );
      return;
    }
    super.fillArc(x, y, w, h, angleStart,angleSize);
  }


  public void fillOval(int x, int y, int w, int h) {
    if (avoidCurrentSettings) {
      Shape shape = new Ellipse2D.Float(x,y,w,h);
      if (debugging) System.out.println("... delegating fillOval("+x+","+y+","+w+","+h+") to fill(java.awt.Shape) ....");
      fill( shape );
      return;
    }
    super.fillOval(x, y, w, h);
  }

  public void fillPolygon(int[] x, int[] y, int n) {
    if (avoidCurrentSettings) {
      Shape shape = new Polygon(x,y,n);
      if (debugging) System.out.println("... delegating fillPolygon( int[], int[], "+n+") to fill(java.awt.Shape) ....");
      fill( shape );
      return;
    }
    super.fillPolygon(x,y,n);
  }
 
  public void fillRect(int x, int y, int w, int h) {
    if (avoidCurrentSettings) {
      Shape shape = new Rectangle(x,y,w,h);
      if (debugging) System.out.println("... delegating fillRect("+x+","+y+","+w+","+h+") to fill(java.awt.Shape) ....");
      fill(shape);
      return;
    }
    super.fillRect(x, y, w, h);
  }

  public void fillRoundRect(int x, int y, int w, int h, int arcw, int arch) {
    if (avoidCurrentSettings) {
      Shape shape = new RoundRectangle2D.Float(x,y,w,h,arcw,arch);
      if (debugging) System.out.println("... delegating fillRoundRect("+x+","+y+","+w+","+h+","+arcw+","+arch+") to fill(java.awt.Shape) ....");
      fill( shape );
      return;
    }
    super.fillRoundRect(x, y, w, h, arcw, arch);
  }

  
  /**
   * Each of these three setters recomputes the rerouting flags, so the choice always follows the
   * current color, paint and composite.
   */
  public void setColor(Color c) {
    super.setColor(c);
    prep();
  }
  
  public void setComposite(Composite c) {
    super.setComposite(c);
    prep();
  }
    
  public void setPaint(Paint p) {
    super.setPaint(p);
    prep();
  }
  
  
  // the native path is only used for an opaque Color with a plain SRC_OVER composite
  private void prep() {
    // For example, a Color with alpha 128 or a gradient paint sets avoidCurrentPaint, and an
    // AlphaComposite at 0.5 sets avoidCurrentComposite.
    if (isMac14Printing) {
      Paint p = getPaint();
      avoidCurrentPaint = true;
      if (p instanceof Color) {
        Color c = (Color)p;
        if (c.getAlpha() == 255) avoidCurrentPaint = false;
      }
      avoidCurrentComposite = true;
      Composite c  = getComposite();
      if (c instanceof AlphaComposite) {
        AlphaComposite ac = (AlphaComposite)c;
        if (ac.getRule()==AlphaComposite.SRC_OVER && ac.getAlpha()==1D) avoidCurrentComposite = false;
      }
    }
    else {
      avoidCurrentComposite = false;
      avoidCurrentPaint = false;
    }
    // Either reason alone is enough to send drawing through fill(Shape).
    avoidCurrentSettings = avoidCurrentComposite || avoidCurrentPaint;
  }
  
  /**
   * Unlike the setters above, this does not call prep(), so the rerouting flags keep their
   * previous values.
   */
  public void setXORMode(Color c) {
    super.setXORMode(c);
  }
}
