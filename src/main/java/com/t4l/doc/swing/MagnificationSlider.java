/*
 * Keeps a zoom slider, a percent field and the current canvas panel's magnification in step. An
 * edit in either control calls setMagnification, which writes the value back into both controls
 * and into the current VisualCanvasPanel. Counters stop the control listeners from reacting while
 * the code itself updates a control. A weak map remembers each panel's last magnification, and a
 * property listener on each panel refreshes that entry and the controls. A popup opened above the
 * small button sends zoom commands to the ApplicationFrame.
 */
package com.t4l.doc.swing;

import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.IntegerPanel;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Slider and text field for editing the current magnification.
 */
public class MagnificationSlider extends JPanel {

  JLabel label;
  FloatSlider slider;
  IntegerPanel intPanel;

  Icon moreIcon;
  JButton moreButton;

  JPopupMenu popup;

  JMenuItem zoomToEverything;
  JMenuItem zoomToFit;
  JMenuItem zoomToSize;

  ApplicationFrame frame;

  public MagnificationSlider(ApplicationFrame frame) {
    super(new GridBagLayout());
    
    // A relative resource path resolves against this class's package, so the image must sit in a
    // resources folder beside it.
    moreIcon = new ImageIcon(MagnificationSlider.class.getResource("resources/small_round_button.png"));
    moreButton = new JButton(moreIcon);
    
    popup = new JPopupMenu();
    
    this.frame = frame;
    
    label = new JLabel(ApplicationFrame.strings.get("ApplicationFrame.ZoomLabel"));
    // The slider works in a 0 to 1 fraction, which getSliderValue and setSliderValue convert to
    // and from a magnification.
    slider = new FloatSlider(0f, 1f);
    intPanel = new IntegerPanel(10, 1000, 100, 5);
    
    // Label, slider, percent field and button sit in one row, and only the slider takes extra
    // width.
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 0.0;
    constraints.weighty = 1.0;
    constraints.fill = GridBagConstraints.NONE;
    constraints.insets = new Insets(3, 3, 3, 3);
    add(label, constraints);
    constraints.gridx++;
    constraints.weightx = 1.0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    add(slider, constraints);
    constraints.gridx++;
    constraints.weightx = 0.0;
    constraints.fill = GridBagConstraints.NONE;
    add(intPanel, constraints);
    constraints.gridx++;
    add(moreButton, constraints);
    
    moreButton.setBorderPainted(false);
    moreButton.setContentAreaFilled(false);
    
    // These listener fields are initialised before the constructor body runs, so they are already
    // non-null here.
    slider.addChangeListener(sliderListener);
    intPanel.addChangeListener(intPanelListener);
    
    zoomToEverything = new JMenuItem(ApplicationFrame.strings.get("ApplicationFrame.ZoomToEverthingMenu"));
    zoomToFit = new JMenuItem(ApplicationFrame.strings.get("ApplicationFrame.ZoomToFitMenu"));
    zoomToSize = new JMenuItem(ApplicationFrame.strings.get("ApplicationFrame.ZoomToSizeMenu"));
    // The "everything" item is added only when the frame asks for it, but its listener is attached
    // either way.
    if (frame.includeZoomToEverything()) {
      popup.add(zoomToEverything);
    }
    popup.add(zoomToFit);
    popup.add(zoomToSize);
    
    zoomToEverything.addActionListener(popupListener);
    zoomToFit.addActionListener(popupListener);
    zoomToSize.addActionListener(popupListener);
    
    Dimension sliderSize = slider.getPreferredSize();
    // Fixes the preferred width at 100 pixels and keeps the height the slider reports.
    sliderSize.width = 100;
    slider.setPreferredSize(sliderSize);
    
		moreButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (popup.isVisible()) {
				   popup.setVisible(false);
				}
				else {
				   Dimension dim = popup.getPreferredSize();
				   // A y of minus the popup's height puts its bottom edge at the button's top, so
				   // the popup opens above the button.
				   popup.show(moreButton, 0, 0 - dim.height);
				}
			}
		});
  }
  
  /**
   * Maps the slider position to a magnification: the lower half
   * covers 0.1 to 1.0, the upper half covers 1.0 to 10.0.
   */
  public float getSliderValue() {
    // For example, fraction 0.25 gives 0.5*90+10 = 55, which is 0.55, and 0.75 gives 0.5*900+100 =
    // 550, which is 5.5. The ends map 0 to 0.1, 0.5 to 1.0 and 1 to 10.0.
    float value = slider.getFloatValue();
    if (value < .50) {
      value *= 2;
      value *= 100 * .90;
      value += 100 * .10;
    }
    else {
      value -= .5;
      value *= 2;
      value *= 10 * .90 * 100;
      value += 100 * 1;
    }
    return value / 100;
  }
  
  /**
   * This is the inverse of getSliderValue, applied after clamping to 0.1..10. For example, 0.55
   * gives (0.55-0.1)/0.9 = 0.5, halved to 0.25, and 5.5 gives (5.5-1)/9 = 0.5, placed at 0.5/2+0.5
   * = 0.75.
   */
  public void setSliderValue(float magnification) {
    // While this counter is raised, sliderListener ignores change events, so moving the slider
    // from code does not call setMagnification again.
    adjustingSlider++;
    float sliderFraction;
    if (magnification < .10f) magnification = .10f;
    if (magnification > 10f) magnification = 10f;
    if (magnification < 1.0) {
      sliderFraction = magnification;
      sliderFraction -= .10f;
      sliderFraction /= .9;
      slider.setFloatValue(sliderFraction / 2);
    }
    else {
      sliderFraction = magnification;
      sliderFraction -= 1f;
      sliderFraction /= 9;
      slider.setFloatValue(sliderFraction / 2 + .50f);
    }
    adjustingSlider--;
  }
  
  /**
   * Last magnification pushed into the controls, compared against to skip updates that would
   * change nothing.
   */
  float magnification;
  
  public float getMagnification() {
    return magnification;
  }
  public void setMagnification(float newMagnification) {
    setMagnification(newMagnification, false);
  }
  
  /**
   * forceUpdate skips the equality check, so switching panels or a panel-reported change always
   * rewrites the controls.
   */
  private void setMagnification(float newMagnification, boolean forceUpdate) {
    if (!forceUpdate) {
      if (newMagnification == magnification) return;
    }
    magnification = newMagnification;
    setSliderValue(newMagnification);
    adjustingIntPanel++;
    // Rounds to the nearest percent: 1.234 gives 123.9, which truncates to 123. Results outside
    // 10..1000 are pinned to the ends.
    int percent = (int)(newMagnification * 100 + 0.5f);
    if (percent < 10) percent = 10;
    if (percent > 1000) percent = 1000;
    intPanel.setInt(percent);
    adjustingIntPanel--;
    if (currentVCP != null) {
      float vcpMagnification = (float)currentVCP.getMagnification();
      // The panel is updated only when its value differs, so a value echoed back from its own
      // property event is not reapplied. Values outside 0.1..10 still reach the controls, clamped,
      // but never reach the panel.
      if (vcpMagnification != newMagnification) {
        if (newMagnification >= .10 && newMagnification <= 10.00) {
          adjustingVCP++;
          currentVCP.setMagnification(newMagnification);
          adjustingVCP--;
        }
      }
    }
    else {
      System.out.println("Can't set magnification, the current VCP is null.");
    }
  }
  
  private int adjustingSlider = 0;
  ChangeListener sliderListener = new ChangeListener() {
    public void stateChanged(ChangeEvent e) {
      if (adjustingSlider > 0) return;
      setMagnification(getSliderValue());
    }
  };
  
  private int adjustingIntPanel = 0;
  ChangeListener intPanelListener = new ChangeListener() {
    public void stateChanged(ChangeEvent e) {
      if (adjustingIntPanel > 0) return;
      // The field holds whole percents, so 150 becomes 1.5.
      float value = intPanel.getInt() / 100f;
      setMagnification(value);
    }
  };
  
  private int adjustingVCP = 0;
  
  public void setVisualCanvasPanel(VisualCanvasPanel vcp) {
    currentVCP = vcp;
    // With a null panel only the enabled state changes, and the previous magnification stays
    // shown.
    MiscAWT.setEnabled(this, vcp != null);
    if (vcp == null) return;
    Float magnification = (Float)table.get(vcp);
    // The first time a panel is seen, its value is recorded and it is subscribed once. Later
    // visits reuse the stored value, which vcpListener keeps current.
    if (magnification == null) {
      table.put(vcp, new Float(vcp.getMagnification()));
      vcp.addPropertyChangeListener(vcpListener);
      setMagnification((float)vcp.getMagnification(), true);
    }
    else {
      setMagnification(magnification.floatValue(), true);
    }
  }
  
  /**
   * Maps each panel to its last magnification. Weak keys let a panel dropped elsewhere be
   * collected along with its entry.
   */
  WeakHashMap table = new WeakHashMap();
  
  VisualCanvasPanel currentVCP;
  
  PropertyChangeListener vcpListener = new PropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent e) {
      if (e.getPropertyName().equals("magnification")) {
        VisualCanvasPanel vcp = (VisualCanvasPanel)e.getSource();
        table.put(vcp, new Float(vcp.getMagnification()));
        // The map entry is refreshed for every panel, but only the current panel drives the
        // controls.
        if (vcp != currentVCP) return;
        setMagnification((float)vcp.getMagnification(), true);
      }
    }
  };

  protected Vector listeners; 

  public void addChangeListener(ChangeListener l) {
    // The list is created on first use. Duplicates are kept, and each copy would be notified.
    if (listeners == null) {
      listeners = new Vector();
    }
    listeners.add(l);
  }

  public void removeChangeListener(ChangeListener l) {
    if (listeners == null) {
      return;
    }
    listeners.remove(l);
  }
  
  protected void fireChangeListener() {
    if (listeners == null) {
      return;
    }
    for (int index = 0; index < listeners.size(); index++) {
      ChangeListener l = (ChangeListener)listeners.get(index);
      // Each listener gets its own event, and an exception from one is printed without stopping
      // the rest.
      try {
        l.stateChanged(new ChangeEvent(this));
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  
    ActionListener popupListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Menu commands do nothing while no panel is selected.
        if (currentVCP == null) return;
        Object src = e.getSource();
        if (src == zoomToEverything) zoomEverything();
        else if (src == zoomToFit) zoomToFit();
        else if (src == zoomToSize) zoom100();
      }
    };
    
  /**
   * The zoom commands all delegate to the frame.
   */
  public void zoomEverything() {
    frame.zoomEverything();
  }
  public void zoomToFit() {
    frame.zoomToFit();
  }
  public void zoom100() {
    frame.zoom100();
  }
  public void zoomIn() {
    if (Tech4Learning.isDebugging()) System.out.println("Magnification Slider: received request to zoom in");
    frame.zoomIn();
  }
  public void zoomOut() {
    if (Tech4Learning.isDebugging()) System.out.println("Magnification Slider: received request to zoom out");
    frame.zoomOut();
  }
}
