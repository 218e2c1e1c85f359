/*
 * Presents a LabelButton as a hyperlink: blue text with an underline drawn below it, a darker
 * border while focused and a transparent border otherwise. When a target text is given, each
 * action event passes it to OSTricks.openURL. The underline follows the current foreground colour
 * and can be switched off with setDrawLine.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.border.PaddedLineBorder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;

import javax.swing.UIManager;
import javax.swing.border.Border;

public class JLink extends LabelButton
{
  boolean drawLine = true;
  Color bkgnd = UIManager.getColor ("Panel.background");
  
  Border focusedBorder = new PaddedLineBorder (bkgnd.darker(), 2, 1);
  /**
   * The plain border's colour has alpha 0, so nothing visible is drawn, and it takes the same
   * numeric arguments as the focused border.
   */
  Border plainBorder = new PaddedLineBorder (new Color (200, 200, 200, 0), 2, 1);

  public JLink (String linkText) {
    this (linkText, linkText);
  }
  
  
  public void setEnabled (boolean value) {
    super.setEnabled (value);
    // The NoSuchMethodError catch lets this run on runtimes whose Component class lacks
    // setFocusable; focusability is then left unchanged.
    try {
      setFocusable (value);
    }
    catch (NoSuchMethodError e) {
    }
  }
  
  /**
   * realText is the displayed caption and linkText is the target. With a null target, no open-URL
   * listener is added.
   */
  public JLink (String realText, String linkText)
  {
    super (realText);
    
    if (linkText != null)
      addActionListener (new ActionListener() {
      public void actionPerformed (ActionEvent ev) {
        OSTricks.openURL (linkText);
      }
    });
    
    defaultColor = Color.blue;
    selectedColor = Color.black;
    // The hover colour is an even blend of black and blue.
    indicatedColor = MiscAWT.blendColors (selectedColor, defaultColor, .5f);
    setRequestFocusEnabled (true);
    try {
      setFocusable (true);
    }
    catch (NoSuchMethodError e) {
    }
    setBorder (plainBorder);
    addFocusListener (new FocusListener() {
      public void focusGained (FocusEvent e) {
        JLink.this.setBorder (focusedBorder);
      }
      
      public void focusLost (FocusEvent e) {
        JLink.this.setBorder (plainBorder);
      }
      
    });
    
    setForeground (defaultColor);
  }
  
  public void setDrawLine (boolean value) {
    drawLine = value;
  }
  
  /**
   * The identity transform with antialiasing and fractional metrics on is used only to measure the
   * descent for the underline.
   */
  FontRenderContext frc = new FontRenderContext (new AffineTransform(), true , true);
  
  public void paint (Graphics g) {
    super.paint (g);
    
    if (!drawLine) return;
    
    LineMetrics lineMetrics = getFont().getLineMetrics  (getText(), frc);
    
    Insets insets = getInsets();
    
    int descent = (int) lineMetrics.getDescent();

    g.setColor (getForeground());
    // The underline sits one descent above the bottom inset. For example, a height of 20, a bottom
    // inset of 1 and a descent of 3.6 (truncated to 3) put it at y = 16, spanning from the left
    // inset to the last pixel inside the right inset.
    g.drawLine (insets.left, getHeight() - insets.bottom - descent, getWidth() - insets.right - 1, getHeight()  - insets.bottom - descent);
  }

    
}
