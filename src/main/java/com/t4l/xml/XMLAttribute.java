package com.t4l.xml;

import java.awt.Color;
import java.awt.Rectangle;

public class XMLAttribute {
  String name;
  String attr;
  public XMLAttribute(String name, String attr) {
    this.name = name;
    this.attr = attr;
  }
  public Color colorValueOf() {
    int r = 0, g = 0, b = 0;
    try {
      int index1, index2;
      index1 = attr.indexOf(',');
      if (index1 != -1) {
        r = Integer.parseInt(attr.substring(0, index1));
        index2 = attr.indexOf(',', index1 + 1);
        if (index2 != -1) {
          g = Integer.parseInt(attr.substring(index1 + 1, index2));
          b = Integer.parseInt(attr.substring(index2 + 1));
        }
      }
    }
    catch (Exception e) {
      // corrupted XML, ignore
    }
    return new Color(r, g, b);
  }
  public int intValueOf() throws NumberFormatException {
    return Integer.parseInt(attr);
  }
  public Rectangle rectangleValueOf() {
    int x1 = 0, y1 = 0, x2 = 10, y2 = 10;
    try {
      int index1, index2;
      index1 = attr.indexOf(',');
      if (index1 != -1) {
        x1 = Integer.parseInt(attr.substring(0, index1));
        index2 = attr.indexOf(',', index1 + 1);
        if (index2 != -1) {
          y1 = Integer.parseInt(attr.substring(index1 + 1, index2));
          index1 = index2;
          index2 = attr.indexOf(',', index1 + 1);
          if (index2 != -1) {
            x2 = Integer.parseInt(attr.substring(index1 + 1, index2));
            y2 = Integer.parseInt(attr.substring(index2 + 1));
          }
        }
      }
    }
    catch (Exception e) {
      // corrupted XML, ignore
    }
    return new Rectangle(x1, y1,
        Math.abs(x2 - x1), Math.abs(y2 - y1));
  }
  public String getAttribute() {
    return attr;
  }
  public String getName() {
    return name;
  }
  public String toString() {
    return "<" + name + ">" + attr + "</" + name + ">";
  }
}
