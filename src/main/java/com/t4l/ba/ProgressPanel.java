/*
 * Shows a status label above a progress bar whose range is 0 to 100 until setMaximum changes it;
 * the setters pass values straight to the label and bar. setIndeterminate looks up JProgressBar's
 * setIndeterminate method by reflection, caching the class in a static field. It ignores any
 * failure silently, so it has no effect where that method is missing.
 */
package com.t4l.ba;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.reflect.Method;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

class ProgressPanel extends JPanel {
  JProgressBar bar;
  JLabel label;
  
  public ProgressPanel() {
    super(new GridBagLayout());
    
    bar = new JProgressBar(0, 100);
    label = new FixedLabel();
    
    GridBagConstraints gbc = new GridBagConstraints();
    
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = gbc.HORIZONTAL;
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.insets = new Insets(4, 4, 4, 4);
    
    add(label, gbc);
    gbc.gridy++;
    add(bar, gbc);
  }
  
  public void setMaximum(int i) {
    bar.setMaximum(i);
  }

  public void setValue(int i) {
    bar.setValue(i);
  }
  
  /**
   * Shared by all instances, filled on first use by setIndeterminate.
   */
  static Class progressBarClass;
  
  public void setIndeterminate(boolean b) {
    try {
      Class c = progressBarClass;
      if (c == null) {
        try {
          c = Class.forName("javax.swing.JProgressBar");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        progressBarClass = c;
      }
      Method method = c.getMethod
        ("setIndeterminate", new Class[] {boolean.class});
      method.invoke(bar, new Object[] {new Boolean(b)});
    } catch (Throwable e) {
      ;
    }
  }
  
  public void setText(String s) {
    label.setText(s);
  }
}
