/*
 * Wraps a JComboBox of strings and an optional label, and adds them to a caller's GridBag panel.
 * Item events from the combo box go to fireListener, which hands the same ItemEvent on to each
 * registered listener. The nested renderer colors a centered label by the list's selection state
 * and can show italic text. The remaining methods pass font, selection and visibility calls
 * through to the combo box.
 */
package com.t4l.editor.widgets;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * Will contain a JComboBox and a JLabel
 * in a JPanel.
 */
public class PulldownMenuWidget implements Widgets {
  public static int INT_SLIDER = 0;
  public static int FLOAT_SLIDER = 1;
  Vector listeners = new Vector();
  int type;
  
  String label;
  String[] items;
  JLabel jlabel;
  JComboBox comboBox;
  
  public PulldownMenuWidget(String label, String[] items) {
    this.label = label;
    // A null array becomes an empty one, so the combo box and the items field always get an array.
    if (items == null) items = new String[0];
    this.items = items;
    jlabel = new JLabel(label);
    comboBox = new JComboBox(items);
    // JComboBox reports a change of selection as a deselect event for the old item and a select
    // event for the new one, so listeners may be called twice for one change.
    comboBox.addItemListener(new ItemListener() {
	    public void itemStateChanged(ItemEvent e) {
        fireListener(e);
      }
    });
  }
  
  public void addToPanel(JPanel panel, GridBagConstraints c, int orientation) {
    GridBagConstraints cln = (GridBagConstraints)c.clone();
    if (orientation == 0) {
      c.gridx++;
      c.gridy = 0;
    } else {
      c.gridx = 0;
      c.gridy++;
    } 
    c.fill = GridBagConstraints.NONE;
    c.gridwidth = 1;
    c.gridheight = 1;
	  c.weightx = 0.0D;
    c.weighty = 0.0D;
	  c.anchor = GridBagConstraints.WEST;
    // With a label, the label takes the first cell and the combo box the next, stretched
    // horizontally with a 6-pixel left gap; without one, the combo box alone spans two columns and
    // is centered.
    if (label != null) {
      panel.add(jlabel, c);
      c.anchor = GridBagConstraints.WEST; 
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets.left = 6;
      c.weightx = 1.0D;
      c.gridx++;
	    panel.add(comboBox, c);
    } else {
	    c.anchor = GridBagConstraints.CENTER; 
	    c.fill = GridBagConstraints.HORIZONTAL;
      c.gridheight = 1;
      c.gridwidth = 2;
      // ipadx and ipady are set to zero here and stay at zero in the caller's constraints, because
      // the restore below does not copy them back.
      c.ipadx = 0;
      c.ipady = 0;
      c.weightx = 1.0;
      c.weighty = 0.0D;
	    panel.add(comboBox, c);
    }
    c.insets = cln.insets;
    c.fill = cln.fill;
    c.gridwidth = cln.gridwidth;
    c.gridheight = cln.gridheight;
    c.weightx = cln.weightx;
    c.weighty = cln.weighty;
    c.anchor = cln.anchor;
    cln = null;
  }
  
  /**
   * Simple utility function that returns a solo panel
   * with a widget in it.
   */
  public JPanel getPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0;
    c.weighty = 0;
    c.gridwidth = 1;
    c.gridheight = 1;
    addToPanel(panel,c,1);
    return panel;
  }
  
  public Object getSelectedItem() {
    return comboBox.getSelectedItem();
  }
  
  public void setSelectedItem(Object item) {
    comboBox.setSelectedItem(item);
  }
  
  public void addListener(Object listener) {
    listeners.add(listener);
  }
  
  public void removeListener(Object listener) {
    if (listeners == null) return;
    listeners.remove(listener);
  }
  
  /**
   * Each listener must be an ItemListener and the event must be an ItemEvent; the combo box's own
   * event object is passed on unchanged.
   */
  public void fireListener(Object event) {
    if (listeners == null) return;
    for (int i = 0; i < listeners.size(); i++) {
      ((ItemListener)listeners.elementAt(i)).itemStateChanged((ItemEvent)event);
    }
  }
  
  public void setVisible(boolean visible) {
    jlabel.setVisible(visible);
    comboBox.setVisible(visible);
  }
  
  /**
   * deriveFont with a float changes only the point size and keeps the current face and style.
   */
  public void setListFontSize(float size) {
    comboBox.setFont(comboBox.getFont().deriveFont(size));
  }

  /**
   * Custom ListCellRenderer implementation that shows the
   * list's selection colors on a centered label.
   */
  static class ComboBoxRenderer extends JLabel 
    implements ListCellRenderer 
  {
    private Font uhOhFont;
    final PulldownMenuWidget owner;

    public ComboBoxRenderer(PulldownMenuWidget widget) {
      this.owner = widget;
      setOpaque(true);
      setHorizontalAlignment(CENTER);
      setVerticalAlignment(CENTER);
    }

    /*
     * Expects an Integer value and returns this label,
     * colored according to the selection state.
     */
    public Component getListCellRendererComponent(
					  JList list,
					  Object value,
					  int index,
					  boolean isSelected,
					  boolean cellHasFocus)
    {
      //Get the selected index. (The index param isn't
      //always valid, so just use the value.)
      int selectedIndex = ((Integer)value).intValue();
      // Only the colors depend on the state: selected cells use the list's selection colors and
      // other cells use its normal colors. The value must be an Integer, or the cast above throws
      // ClassCastException.
      if (isSelected) {
        setBackground(list.getSelectionBackground());
        setForeground(list.getSelectionForeground());
      } else {
        setBackground(list.getBackground());
        setForeground(list.getForeground());
      }
      return this;
    }

    //Set the text in an italic version of the given font.
    protected void setUhOhText(String uhOhText, Font normalFont) {
      // The italic font is derived once, from the first font passed in, and is reused on later
      // calls even if a different font is given.
      if (uhOhFont == null) { //lazily create this font
        uhOhFont = normalFont.deriveFont(Font.ITALIC);
      }
      setFont(uhOhFont);
      setText(uhOhText);
    }
  }

  
  public JComboBox getComboBox() {
    return comboBox;
  }

  public Font getFont() {
    return comboBox.getFont();
  }
  
  public void setFont(Font font) {
    comboBox.setFont(font);
  }
  
  public void setSelectedIndex(int index) {
    comboBox.setSelectedIndex(index);
  }
}
