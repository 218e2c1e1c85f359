/*
 * Draws a shape's outline with one Stroke and an optional Paint, and converts that pair to and
 * from a flat text form wrapped in the basicpaintedstroke tag. initialize splits its input at
 * "painttype=": the text before the marker is decoded as the stroke, and the text after it names a
 * paint type followed by that paint's encoded data. toXML writes the stroke body and then the
 * paint type and body in the same order. Drawing happens only on the below pass, and getBounds
 * measures the outline the stroke produces.
 */
package com.t4l.awt.paintedstroke;

import com.t4l.awt.HasStroke;
import com.t4l.io.ResourceManager;
import com.t4l.xml.XMLUtils;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.Map;

public class BasicPaintedStroke extends PaintedStroke implements HasStroke {
   public static String XML_KEY = "basicpaintedstroke";
   
   Stroke stroke = null;
   boolean strokeActive = true;
   Paint paint = null;
   
   public BasicPaintedStroke(Stroke s) {
      stroke = s;
   }
   
   public BasicPaintedStroke(Stroke s, Paint p) {
      stroke = s;
      paint = p;
   }
   
   public BasicPaintedStroke(String objectData, Map resources) {
      super(objectData, resources);
   }
    
   public void initialize(String objectData, Map resources) {
      // With no "painttype=" marker, pind is -1 and the whole text is stroke data.
      int pind = objectData.indexOf("painttype=");
      String strokeData = null;
      if (pind == -1) {
         strokeData = objectData;
      }
      else {
         strokeData = objectData.substring(0, pind);
      }
      Object newStroke = XMLUtils.decode("stroke", strokeData, resources); 
      // A result that is not a Stroke, null included, leaves the current stroke unchanged.
      if (newStroke instanceof Stroke) {
         setStroke((Stroke) newStroke);
      }
      
      if (pind > -1) {
         String paintData = objectData.substring(pind, objectData.length());
         // A space must follow the type name; for "painttype=color 1 2 3" the type is "color" and
         // the trimmed data passed on is "1 2 3".
         String paintType = paintData.substring(paintData.indexOf("=") + 1,
               paintData.indexOf(" "));
         paintData = paintData.substring(paintData.indexOf(" "));
         Object newPaint = XMLUtils.decode(paintType, paintData.trim(), resources);
         if (newPaint instanceof Paint) {
            setStrokePaint((Paint) newPaint);
         }
      }
   }

   public String toXML(ResourceManager rm) {
      String txt = "";
      if (stroke != null)  {
         String encStroke = XMLUtils.encode(stroke, rm); 
         // An encoding containing "<unknown>" is left out, and only the body between the first ">"
         // and the last "<" is kept.
         if (encStroke.indexOf("<unknown>") == -1) {
            encStroke = encStroke.substring(
                  encStroke.indexOf(">") + 1, encStroke.lastIndexOf("<"));            
            txt += "stroke " + encStroke;
         }
      }
      if (paint != null) {
         String encPaint = XMLUtils.encode(paint, rm); 
         if (encPaint.indexOf("<unknown>") == -1) {
            // The outer tag name becomes the painttype value, so "<color>...</color>" yields
            // "color".
            String type = encPaint.substring(1, encPaint.indexOf(">"));
            encPaint = encPaint.substring(
                  encPaint.indexOf(">") + 1, encPaint.lastIndexOf("<"));            
            txt += " painttype=" + type + " " + encPaint;
         }
      }
      // Returns null when neither the stroke nor the paint could be encoded.
      if (txt.length() > 0) {
         return "<" + XML_KEY + ">" + txt.trim() + "</" + XML_KEY + ">";
      }
      return null;
   }
   
   
   public Rectangle2D getBounds(Shape shape) {
      if (stroke == null) {
         return null;
      }
      Shape strokedShape = stroke.createStrokedShape(shape);
      return strokedShape.getBounds2D();
   }
   
   
   /**
    * With no paint, g keeps whatever paint it already had; the stroke and paint set here remain on
    * g afterwards.
    */
   public void paintStoke(Graphics2D g, Shape shape, boolean below) {
      if (below == false) {
         return;
      }
      if (stroke == null) {
         return;
      }
      if (paint != null) {
         g.setPaint(paint);
      }
      g.setStroke(stroke);
      g.draw(shape);
   }

   public Paint getStrokePaint() {
      return paint;
   }
   
   public void setStrokePaint(Paint paint) {
      this.paint = paint;
   }
   
   public Stroke getStroke() {
      return stroke;
   }
   
   
   public void setStroke(Stroke p) {
      stroke = p;
   }
   
   public boolean isStrokeActive() {
      return strokeActive;
   }
   
   public void setStrokeActive(boolean active) {
      strokeActive = active;
   }
   
   public Shape getStrokedShape() {
      return null;
   }
}
