/*
 * Shows a label above a single-selection JList whose rows are JLabel objects, held in a fixed-size
 * vertical scroll pane. updateList fills the list's model from the label array, and finished
 * selection changes pass through fireListener to each registered ListSelectionListener. addToPanel
 * places the label and then the scroll pane one row below it, spanning two columns. The other
 * methods adjust the list's fonts, icon sizes, selection and size.
 */
package com.t4l.editor.widgets;

import com.t4l.editor.Editor;
import com.t4l.plaf.ListCellRendererUI;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Will contain a JList and a JLabel
 * in a	JPanel.
 */
public class ScrollingListWidget implements Widgets {
  Vector listeners = new Vector();
  public JList list;
    
  DefaultListModel model;
  String label;
  JLabel jlabel;
  JLabel[] labels;
  public JScrollPane scrollingList;
	
  public ScrollingListWidget(String label, JLabel[] labels) {
    this.label = label;
    this.jlabel = new JLabel(label);
    model = new DefaultListModel();
    list = new JList(model);
    list.setCellRenderer(new ListCellRendererUI());
    list.setVisibleRowCount(3);
    list.setValueIsAdjusting(false);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.addListSelectionListener(new ListSelectionListener() {
      // Events with getValueIsAdjusting true, sent while a selection is still changing, are
      // dropped so listeners see only the settled selection.
      public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting() == false) 
          fireListener(e);
      }
    });
    // The model is filled before the scroll pane's preferred size is read below, so that size is
    // measured with these rows in the list.
    updateList(labels);
    list.updateUI();
    scrollingList = new JScrollPane(list,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollingList.validate();
    Dimension d = scrollingList.getPreferredSize();
    // The measured size, based on three visible rows, becomes the minimum, preferred and maximum
    // size of the scroll pane.
    scrollingList.setMinimumSize(d);
    scrollingList.setSize(d);
    scrollingList.setMaximumSize(d);
    scrollingList.setPreferredSize(d);
    scrollingList.validate();
    updateList(labels);
  }

  public void updateList(JLabel[] labels) {
    // A null array leaves the list and the labels field unchanged; otherwise every old row is
    // removed and the array's labels are added in order.
    if (labels == null) return;		
	  this.labels = labels;
    model.removeAllElements();
    for (int i = 0; i < labels.length; i++) {
      model.add(i,labels[i]);
    }
  }
	
	public void setSelectionInterval(int first, int last) {
	  if (list == null) return;
	  list.setSelectionInterval(first, last);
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
    // The label gets no bottom gap and sits at the top-left of its cell; c.insets is then swapped
    // back to the clone's Insets for the list row.
    c.insets.bottom = 0;
		c.weightx = 0.0D;
    c.weighty = 0.0D;
		c.anchor = GridBagConstraints.NORTHWEST;
    panel.add(jlabel, c);
	  c.gridy++;
    c.fill = GridBagConstraints.BOTH;
    c.insets = cln.insets;
    c.weighty = 0.0D;
    // For example, getPanel passes (0,0) with orientation 1: the label goes to (0,1), the scroll
    // pane to (0,2) across columns 0 and 1, and c is left at (0,2).
    c.weightx = 2.0D;
    c.gridwidth = 2;
    Editor.scrollListSelectionToVisible(scrollingList);
    panel.add(scrollingList,c);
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
  
  public void addListener(Object listener) {
    listeners.add(listener);
  }
  
  public void removeListener(Object listener) {
    listeners.remove(listener);
  }
  
  public void fireListener(Object event) {
    if (listeners == null) return;
    for (int i = 0; i < listeners.size(); i++) {
      ((ListSelectionListener)listeners.elementAt(i)).valueChanged((ListSelectionEvent)event);
    }
  }
  
  public void setVisible(boolean visible) {
    jlabel.setVisible(visible);
    scrollingList.setVisible(visible);
  }
  
  public void setListFontSize(float size) {
    list.setFont(list.getFont().deriveFont(size));
  }
  public void setListIconSize(int size) {
	  // A size of zero or less skips the scaling, and each row must be a JLabel whose icon is an
	  // ImageIcon. The new icon is scaled from the current one, so repeated calls rescale the
	  // previous result.
	  if (size > 0) {
		  int count = list.getModel().getSize();
		  for (int i = 0; i < count; i++) {
			  JLabel item = (JLabel)list.getModel().getElementAt(i);
			  Image image = ((ImageIcon)item.getIcon()).getImage();
			  ImageIcon icon = new ImageIcon(image.getScaledInstance(size, size, java.awt.Image.SCALE_FAST));
			  item.setIcon(icon);
		  }
	  }
	  list.validate();
  }
  public void setSize(Dimension d) {
    scrollingList.setSize(d);
  }
  public void setSelectedIndex(int index) {
    list.setSelectedIndex(index);
  }
  public void updateUI() {
    list.updateUI();
  }
  public Font getFont() {
    return list.getFont();
  }
  public DefaultListModel getModel() {
    return model;
  }
  public void setFont(Font font) {
    list.setFont(font);
  }
  public JScrollPane getScrollPane() {
    return scrollingList;
  }
  public void setLabelText(String text) {
    jlabel.setText(text);
  }
}
