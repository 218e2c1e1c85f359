/*
 * Shows a modal dialog with an image, an optional line of text and an optional link below it,
 * stacked in one column. Pressing space or Enter while the image has focus hides the dialog.
 * Showing it or bringing it to front repacks first, so its size follows the current content.
 */
package com.t4l.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *  Simple "About Box" form code.
 */
public class AboutBox extends JDialog {


  ImagePanel imagePanel;
  JLink link;

  public AboutBox(JFrame host, Image i, String frameName, String optionalText, String moreInfoLink) {
    // The true argument makes the dialog modal to its host frame.
    super(host, frameName, true);
    initialize(i, optionalText, moreInfoLink);
  }

  protected void initialize(Image image, String optionalText, String moreInfoLink) {
    // The anonymous subclass lets the image panel take keyboard focus so its key listener can
    // fire.
    imagePanel = new ImagePanel(image) {
      // lets the panel receive keyboard focus
      public boolean isFocusTraversable() {
        return true;
      }
    };
    imagePanel.setBorderThickness(0);
    // A null image stops construction with an unchecked exception.
    if (image == null) {
      throw new RuntimeException("About image not loaded!");
    }
    setResizable(false);
    imagePanel.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        // This only hides the dialog; disposal happens only through the window's close action.
        if (e.getKeyChar() == ' ' || e.getKeyCode() == KeyEvent.VK_ENTER) { hide(); }
      }
    });

    // Arrange content
    JPanel panel = new JPanel(new GridBagLayout());
    // Rows go down one column by incrementing gridy: with both text and link given, the image is
    // row 0, the text row 1, the caption row 2 and the link row 3. Only the image row has weighty
    // 1, so it takes any extra height.
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.insets = new Insets(5,5,5,5);
    c.weighty=1;
    c.fill = GridBagConstraints.VERTICAL;
    panel.add(imagePanel, c);
    if (optionalText != null) {
      JLabel label = new JLabel(optionalText);
      c.gridx = 0;
      c.gridy++;
      c.weighty=0;
      c.anchor = GridBagConstraints.CENTER;
      c.insets = new Insets(5,10,2,10);
      panel.add(label, c);
    }
    if (moreInfoLink != null) {
      link = new JLink(moreInfoLink);
      c.gridx = 0;
      c.gridy++;
      c.weighty=0;
      c.anchor = GridBagConstraints.CENTER;
      c.insets = new Insets(5,10,2,10);
      panel.add(new JLabel("For more information, please visit:"), c);
      c.gridy++;
      c.insets = new Insets(2,10,15,10);
      panel.add(link, c);
    }
    setContentPane(panel);
    pack();
    // Closing the window disposes it, while the keyboard path only hides it.
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
  }

  public void setVisible(boolean t) {
    // Packs only when showing, so the size is recomputed before display and hiding skips it.
    if(t) { pack(); }
    super.setVisible(t);
  }

  public void toFront() {
    pack();
    super.toFront();
  }

  public void show() {
    pack();
    super.show();
  }

}
