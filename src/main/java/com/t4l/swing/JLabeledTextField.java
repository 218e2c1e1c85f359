/*
 * Pairs a right-aligned label with a text field in a two-column GridBagLayout and forwards font,
 * enabled state, text and document listeners to those two children. The field reports its
 * preferred size as its minimum size, so the layout does not shrink it below its column width.
 * Pressing the label moves keyboard focus into the field, but only while the field is enabled.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * A text field with a label on its left, laid out with a GridBagLayout.
 * Pressing the label moves the focus to the text field.
 */
public class JLabeledTextField extends JPanel 
  implements MouseListener 
{
  JLabel label;
  JTextField textField; 
  GridBagLayout layout = new GridBagLayout();
  
  public JTextField getTextField() {
    return textField;
  }  

  /**
   * The null checks cover calls that arrive during JPanel construction, when the look and feel
   * installs a font before either child has been created.
   */
  public void setFont (Font font) {
    if (label != null) label.setFont(font);
    if (textField != null) textField.setFont(font);
  }
  
  public Document getDocument() {
    return textField.getDocument();
  }  
  
  /**
   * Only the children are drawn, so the panel's own background and border are never painted.
   */
  public void paint (Graphics g)
  {
    paintChildren (g);
  }
  
  public JLabel getLabel() {
    return label;
  }
  
  /**
   * The left and right halves return the same objects as getLabel and getTextField, typed as plain
   * JComponents.
   */
  public JComponent getLeftHalf() {
    return label;
  }
  
  public JComponent getRightHalf() {
    return textField;
  }
  
  public JLabeledTextField (String label)
  {
    // When no width is given, the field defaults to 15 columns.
    this (label, 15);
  }
  
  public JLabeledTextField (String label, int tf)
  {
    this (label, tf, null);  
  }
  
  public JLabeledTextField (String label, int tf, int value)
  {
    // The number is shown as its decimal text, so 42 appears as "42".
    this (label, tf, Integer.toString (value));
  }
  
  
  public void setLabelColor (Color color) 
  {
    label.setForeground (color);
  }

  /**
   * Every other constructor delegates here with a label text, a column count and an initial text
   * that may be null.
   */
  public JLabeledTextField (String labelName, int textFieldLength, 
                            String text)
  {
    
    setLayout (layout);

    label = new JLabel (labelName, SwingConstants.RIGHT);
    label.setForeground (Color.black);
    textField = new SaferTextField (textFieldLength)
    {
      // GridBagLayout falls back to minimum sizes when the panel is narrower than preferred.
      // Returning the preferred size keeps the field from collapsing.
      public Dimension getMinimumSize()
      {
        return getPreferredSize();
      }
    };
    
    // One constraints object is reused for both children. GridBagLayout copies constraints when a
    // component is added, so the changes made after adding the label do not affect it.
    GridBagConstraints gbc = new GridBagConstraints();
    
    gbc.anchor = GridBagConstraints.WEST;
    
    gbc.weighty = 0;
    gbc.insets = new Insets (2,1,2,1);
    
    add (label, gbc);
    
    gbc.anchor = GridBagConstraints.EAST;
    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    // The field gets all extra width and stretches horizontally, while the label column keeps the
    // label's preferred width.
    gbc.weightx = 1;
   
    textField.setText(text);
    
    add (textField, gbc);
    
    label.addMouseListener (this);

  }
  
  
  public void addFocusListener (FocusListener listener) 
  {
    if (textField != null)
      textField.addFocusListener (listener);
  }
  
  public void addDocumentListener (DocumentListener listener) 
  {
    textField.getDocument().addDocumentListener(listener);
  }

  public void removeDocumentListener (DocumentListener listener) 
  {
    textField.getDocument().removeDocumentListener(listener);
  }  
  
  public JLabeledTextField (String label, String tf)
  {
    // The column count equals the initial text length, so "abc" gives a 3-column field.
    this (label, tf.length(), tf);
  }
  
  public void setBackground (Color color)
  {
    // Only the label takes the colour; the panel and the field keep theirs.
    if (label != null)
      label.setBackground (color);
    
  }
  
  public boolean isEnabled() {
    // The enabled state reported is the text field's, not the panel's own flag.
    return getEnabled();
  }
  
  public boolean getEnabled() {
    return textField.isEnabled();
  }
  
  public void setEnabled (boolean value)
  {
    textField.setEnabled (value);
    label.setEnabled (value);
  }
  
  public String getText()
  {
    return textField.getText();
  }
  
  public void setText (int value) 
  {
    textField.setText (new Integer (value).toString());
  }
  
  public void setText (String value) 
  {
    // Identical text is skipped so that document listeners get no remove and insert events for a
    // no-op. A null value throws NullPointerException at equals.
    if (!value.equals (getText()))
    {
      textField.setText(value);
    }
  }
  
  //Listener methods for label.
  public void mouseClicked (MouseEvent mouseEvent) { ; }
  public void mouseEntered (MouseEvent mouseEvent) { ; }
  public void mouseExited (MouseEvent mouseEvent) { ; }
  public void mousePressed (MouseEvent mouseEvent) { 
    // A disabled field does not take focus.
    if (getEnabled())
      textField.requestFocus();
  }
  public void mouseReleased (MouseEvent mouseEvent) { ; }
  
}
