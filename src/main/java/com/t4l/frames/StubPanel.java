/*
 * Panel that paints its own backdrop and makes each component tree added through add(Component,
 * Object) non-opaque, so that backdrop shows through. paint draws the background, a darker inset
 * area and the rounded border, and only then the children.
 */
package com.t4l.frames;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;

class StubPanel extends JPanel {
  Color darkColor = MiscAWT.getDarkenedBackgroundColor();
  RoundedBorder border = new RoundedBorder(darkColor);
    
  public StubPanel(LayoutManager layout) {
    super(layout);
    setOpaque(true);
    if (OSTricks.usingMac) {
      border.frame = new Color(195, 195, 195);
    }
  }
    
  /**
   * Clears opacity on this component, then recurses into each child that is a Container, so the
   * whole subtree ends up non-opaque.
   */
  private void setOpaque(Component t, boolean opaque) {
    if (t instanceof JComponent)
      ((JComponent) t).setOpaque(opaque);
    if (t instanceof Container) {
      Container c = (Container) t;
      for (int i = 0; i < c.getComponentCount(); i++) {
        Component c2 = c.getComponent(i);
        if (c2 instanceof Container) {
          setOpaque((Container) c2, false);
        }
      }
    } else {
      return;
    }
  }
    
  public void add(Component comp, Object constraints) {
    super.add(comp, constraints);
    setOpaque(comp, false);
  }
  
  public void paint(Graphics g) {
    g.setColor(getBackground());
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(darkColor);
    // The darker area leaves 5 px on the left and right and stops 10 px short of the bottom.
    g.fillRect(5, 0, getWidth() - 10, getHeight() - 10);
    // The border starts 50 px above the top and its height grows by 50, which pushes its top edge
    // off the panel so only the sides and bottom are visible.
    border.paintBorder(this, g, 0, -50, getWidth(), getHeight() + 50);
    paintChildren(g);
  }
}
