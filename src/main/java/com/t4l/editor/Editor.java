/*
 * Base class for the property editors. Each subclass supplies a panel, refreshes it, says whether
 * it should show, and says which objects it accepts. An editor listens to a SelectionModel and
 * runs updatePanel on the Swing event thread whenever the model fires a change; it also offers
 * helpers for reading and setting the selection. Static Swing utilities sit alongside: platform
 * flags, shared insets and font, recursive font and focus checks, menu item construction with
 * accelerators, a shared list renderer, and scrolling a list's selection into view.
 */
package com.t4l.editor;

import com.t4l.Misc;
import com.t4l.doc.SelectionModel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeNode;

public abstract class Editor {
  
  private static final String BUNDLE_NAME = "com.t4l.editor.resources.messages"; //$NON-NLS-1$
  
  public static final Strings strings = new Strings(BUNDLE_NAME);
  
  /**
   * The platform's menu shortcut modifier from AWT, such as Command on macOS and Ctrl on Windows.
   */
  public static int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
  
  /**
   * Both flags come from substring checks on the lowercased os.name property; on other systems
   * both are false.
   */
  public static final boolean usingWindows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;
  public static final boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;

  public static final Insets normalInsets = new Insets(3, 3, 3, 3);
  /**
   * The same as normalInsets, but with 10 extra pixels on the left for indented rows.
   */
  public static final Insets indentInsets = new Insets(3, 13, 3, 3);

  /**
   * Null until setSelectionModel is called; the no-argument constructor leaves it null.
   */
  SelectionModel selectionModel;

  /* Sets the given font on a component and all of its descendants,
   * skipping the components listed in exceptions. */
  public static void setFont(JComponent c, Font font, Component[] exceptions) {
    // A null exceptions array counts as empty. Meeting an exception stops the recursion, so that
    // component's whole subtree keeps its font.
    if (exceptions == null) exceptions = new Component[] {};
    for (int i=0; i<exceptions.length; i++) {
      if (exceptions[i] == c) return;
    }
    
    // derive the font from the given font, making sure to include
    // bold and italic property if applicable
    Font f = font;
    // The component's own bold and italic style is reapplied on top of the given font. Children
    // are passed the original font, not f, so one component's style does not spread to its
    // children.
    if (c.getFont() != null && c.getFont().isBold()) {
      f = f.deriveFont(Font.BOLD);
    }
    if (c.getFont() != null && c.getFont().isItalic()) {
      // The italic branch includes BOLD when the current font is bold, because deriveFont(int)
      // replaces the whole style rather than adding to it.
      f = f.deriveFont(c.getFont().isBold() ? Font.BOLD | Font.ITALIC : Font.ITALIC);
    }

    c.setFont(f);

    for (int i=0; i<c.getComponentCount(); i++) {
      Component t = c.getComponent(i);
      if (t instanceof JComponent) {
        setFont((JComponent)t, font, exceptions);
      }
    }
  }


  /* use a componentlistener, so that as soon as the list is shown
   * or resized, the selected component will be scrolled to visible */
  public static void scrollListSelectionToVisible(final JScrollPane c) {
    if (!(c.getViewport().getView() instanceof JList)) throw new IllegalArgumentException("This can only be applied to lists.");
    
    c.addComponentListener(new ComponentListener() {
      public void componentHidden(ComponentEvent e) {
      }

      public void componentMoved(ComponentEvent e) {
      }

      public void componentResized(ComponentEvent e) {
        scrollRectToVisible(e);
      }

      public void componentShown(ComponentEvent e) {
        scrollRectToVisible(e);
      }

      private void scrollRectToVisible(ComponentEvent e) {
        JScrollPane c = (JScrollPane)e.getSource();
        JViewport v = c.getViewport();
        JList list = (JList)v.getView();
        // Covers the whole selected range. r is null when there are no valid bounds, for instance
        // when nothing is selected, and then nothing scrolls.
        Rectangle r = list.getCellBounds(list.getMinSelectionIndex(), list.getMaxSelectionIndex());
        if (r == null) return;
        
        Rectangle r2 = v.getViewRect();
        if (r2.contains(r)) return;
        
        // Example: a view at y=100 with height 200 (bottom 300) and a selection at y=320 with
        // height 20 (bottom 340) give an offset of 40 and a new view y of 140. Selections above
        // the view are scrolled to sit at its top instead.
        if ((r.y+r.height) > (r2.y+r2.height)) {
          // selection is below the visible area: align it with the bottom
          int offset = r.y+r.height-r2.y-r2.height;
          v.setViewPosition(new Point(r.x, r2.y+offset));
        } else {
          v.setViewPosition(new Point(r.x, r.y));
        }
      }
    });
  }

  /**
   * Runs updatePanel at once on the event dispatch thread, and otherwise queues it there with
   * invokeLater, so panels are only touched from that thread.
   */
  private ChangeListener changeListener = new ChangeListener() {
    Runnable updateRunnable = new Runnable() {
      public void run() {
        updatePanel();        
      }
    };
    
    public void stateChanged(ChangeEvent e) {
      if (SwingUtilities.isEventDispatchThread()) {
        updateRunnable.run();
      } else {
        SwingUtilities.invokeLater(updateRunnable);
      }
    }
  };

  public Editor(SelectionModel model) {
    this();
    setSelectionModel(model);
  }
  
  /**
   * Moves the listener from the old model to the new one; passing null detaches the editor from
   * any model.
   */
  public void setSelectionModel(SelectionModel m) {
    if (selectionModel != null) selectionModel.removeChangeListener(changeListener);
    selectionModel = m;
    if (m != null) m.addChangeListener(changeListener);
  }
  
  /**
   * Truncates toward zero rather than rounding: round(3.14159, 2) multiplies to 314.159, truncates
   * to 314, then divides back by 10 twice. The int cast also caps the scaled value at the int
   * range.
   */
  public static String round(double d, int places) {
    for (int i=0; i<places; i++) {
      d *= 10;
    }
    int x = (int)d;
    d = (double)x;
    for (int i=0; i<places; i++) {
      d /= 10;
    }
    return Double.toString(d);
  }
  
  public Editor() {
  }
  
  public static JMenuItem makeMenuItem(String name, String shortcutString) {
    return makeMenuItem(name, shortcutString, false);
  }
  
  /* shortcutString is a character to use for a shortcut key.
   * A leading * is stripped off. If more than one character
   * remains, shift is added to the accelerator. */
  public static JMenuItem makeMenuItem(String name, String shortcutString, boolean opensDialog) {
  	if (shortcutString != null && shortcutString.startsWith("*")) {
  		shortcutString = shortcutString.substring(1);
  	}
  	
    String el = "";
    if (opensDialog) el = "...";
    // Dialog-opening items get "..." added to their label.
    JMenuItem item = new JMenuItem(name+el);
    if (shortcutString != null) {
      // Only the first character sets the key. Brackets get explicit key codes; other characters
      // go through KeyStroke's string parser, which may give null, and then no mnemonic is set.
      char shortcutKey = shortcutString.charAt(0);
      KeyStroke ks;
      if (shortcutKey == '[') {
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, 0);
      } else if (shortcutKey == ']') {
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, 0);
      } else {
        ks = KeyStroke.getKeyStroke(new StringBuffer().append(shortcutKey).toString());
      }
      
      // A mnemonic is set only on Windows.
      if (usingWindows && ks != null) {
        int i = ks.getKeyCode();
        item.setMnemonic(i);
      }
      
      int extraMask = 0;
      
      if (shortcutString.length() > 1) {
        extraMask = KeyEvent.SHIFT_MASK;
      }
      
      // Example: "*ZZ" becomes "ZZ", which is longer than one character, so the accelerator is Z
      // with the shortcut mask plus shift.
      item.setAccelerator(KeyStroke.getKeyStroke(shortcutKey, shortcutKeyMask+extraMask));
    }
    return item;
  }
  
  public abstract JPanel getPanel();

  public abstract void updatePanel();

  /**
   * Subclasses decide from the current selection whether their panel should be visible.
   */
  public abstract boolean shouldShow();

  public abstract boolean acceptsObject(Object obj);

  /* This can be run to notify the editor that a right
   * click menu is about to be selected. */
  public void updateContextualMenu(JPopupMenu menu, Object clickedObject) {
    
  }
  
  /**
   * Does nothing by default; subclasses that contribute to the object menu override it.
   */
  public void updateObjectMenu(JMenu objectMenu) {
    
  }
  
  /**
   * The look and feel's label font at 11 points.
   */
  public static Font preferedFont = UIManager.getFont("Label.font").deriveFont(11f);
  
  public Object getLeadingSelection() {
    // Both selection getters throw NullPointerException when no selection model is set.
    return getSelectionModel().getLeadingSelection();
  }
  
  public Object[] getSelection() {
    return getSelectionModel().getSelection();
  }
  
  /* Selects the given objects. Any object whose parent is a scroll
   * pane is replaced by that scroll pane. If replaceSelection is false
   * and the objects are already selected, nothing changes. */
  public void select(Object[] objects, boolean replaceSelection) {
    // When not replacing and the model already contains the objects, the selection is left as it
    // is.
    if (!replaceSelection && selectionModel.contains(objects)) return;

    for (int i=0; i<objects.length; i++) {
      // objects may be a descendant of a component such as a scrollpane
      // in which case the selection should be the scrollpane and not
      // the child
      if (objects[i] instanceof TreeNode && ((TreeNode)objects[i]).getParent() instanceof VisualScrollPane) {
        // The replacement is made in place, so the caller's array is changed as well.
        objects[i] = ((TreeNode)objects[i]).getParent();
      }
    }

    selectionModel.setSelection(objects);
  }
  
  public SelectionModel getSelectionModel() {
    return selectionModel;
  }

  /**
   * True if c or any JComponent among its descendants has focus, checked depth first.
   */
  public static boolean hasFocus(JComponent c) {
    if (c.hasFocus()) return true;
    
    for (int i=0; i<c.getComponentCount(); i++) {
      Object t = c.getComponent(i);
      if (t instanceof JComponent) {
        if (hasFocus((JComponent)t)) return true;
      }
    }
    return false;
  }
  
  /**
   * One shared renderer. JLabel values are drawn as they are; other values reuse a single spare
   * label showing toString(), or "empty" for null. Labels with an icon get 3-pixel padding and
   * others 1-pixel padding.
   */
  private static ListCellRenderer labelCellRenderer = new ListCellRenderer() {
    Border iconBorder, emptyBorder;
    JLabel spareLabel;
    
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
      JLabel label = null;
      if (value instanceof JLabel) {
        label = (JLabel)value;
      } else {
        if (spareLabel == null) {
          spareLabel = new JLabel();
        }
        label = spareLabel;
        String s = "empty";
        if (value != null) s = value.toString();
        label.setText(s);
        
        // Only the spare label takes the list's font; JLabel values keep their own.
        if (list != null) label.setFont(list.getFont());
      }
      
      if (iconBorder == null) iconBorder = new EmptyBorder(3, 3, 3, 3);
      if (emptyBorder == null) emptyBorder = new EmptyBorder(1, 1, 1, 1);
      
      if (label.getIcon() == null) {
        label.setBorder(emptyBorder);
      } else {
        label.setBorder(iconBorder);
      }

      // Opacity and colours are set on every call because the spare label is reused across cells.
      // Unselected cells on macOS, when Misc.getJavaVersion() exceeds 1.39, get an opaque light
      // grey background.
      if (isSelected) {
        label.setOpaque(true);
        label.setForeground(SystemColor.textHighlightText);
        label.setBackground(SystemColor.textHighlight);
      } else {
        label.setForeground(SystemColor.textText);
        if (usingMac && Misc.getJavaVersion() > 1.39) {
          label.setOpaque(true);
          label.setBackground(new Color(244, 244, 244));
        } else {
          label.setOpaque(false);
        }
      }
      
      return label;
    }
  };
  
  /** Gets the rectangle defining the union of the bounds of the
   * selected visual components, or null if there are none.
   */
  public Rectangle2D getSelectionRectangle() {
    // Selected objects that are not VisualComponents are ignored, and the result is null when none
    // are selected.
    if (selectionModel == null) throw new NullPointerException("This editor needs an established SelectionModel to get the bounds of the selection.");
    
    Rectangle2D r = null;
    
    Object[] selection = selectionModel.getSelection();
    for (int i=0; i<selection.length; i++) {
      if (selection[i] instanceof VisualComponent) {
        VisualComponent v = (VisualComponent)selection[i];
        if (r == null) {
          r = v.getBounds();
        } else {
          // Grows the rectangle so it covers each further component's bounds.
          r.add(v.getBounds());
        }
      }
    }
    
    return r;
  }

  public static ListCellRenderer getLabelCellRenderer() {
    return labelCellRenderer;
  }
  
  /**
   * True only when the leading selection, or the text box inside a leading scroll pane, is editing
   * and the second element of its getSelection() is -1.
   */
  public boolean isEditingTextBox() {
    Object obj = selectionModel.getLeadingSelection();
    if (obj instanceof VisualScrollPane) obj = ((VisualScrollPane)obj).getChildAt(0);
    if (obj instanceof VisualTextBox) {
      VisualTextBox t = (VisualTextBox)obj;
      if (t.isEditing()) {
        if (t.getSelection()[1] == -1) return true;
      }
    }
    return false;
  }
  
}
