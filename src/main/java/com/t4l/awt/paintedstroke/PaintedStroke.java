/*
 * Base for stroke styles that draw around a shape in a below and an above pass, report the area
 * they cover and write themselves as text.
 */
package com.t4l.awt.paintedstroke;

import com.t4l.io.ResourceManager;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.Map;

abstract public class PaintedStroke {
   public PaintedStroke() {
      
   } 

   public PaintedStroke(String objectData, Map resources) {
      // initialize runs here, before the subclass's own field initializers execute.
      initialize(objectData, resources);
   }
   
   public abstract void initialize(String objectData, Map resources); 
   
   public abstract String toXML(ResourceManager rm);
   
   public abstract Rectangle2D getBounds(Shape shape);
   
   public abstract void paintStoke(Graphics2D g, Shape shape, boolean below);
   
   public void cache() {
      ;
   }
   
   public void uncache() {
      ;
   }
}
