/*
 * A Swing panel that acts as one selectable tab of a TabbedComponentPanel, showing a label and
 * handing its own painting to the panel's tab UI. Selection is a boolean flag: setSelected changes
 * it, repaints and notifies item listeners. Action listeners fire when space is pressed on the
 * focused tab. A mouse press focuses and selects the tab, and the arrow keys move focus to
 * neighboring components. Both listener lists are created lazily and ignore duplicate
 * registrations.
 */
package com.t4l.swing.tabs;

import com.t4l.swing.TabbedComponentPanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class JTab extends JPanel implements ItemSelectable {
    /**
     * A shared counter gives each tab the next integer id, starting at 0 in construction order.
     */
    private static int IDctr = 0;
    private int id = IDctr++;

    protected String name;
    boolean selected;
    TabbedComponentPanel tabbedPanel;
    /**
     * Created on the first addItemListener call; null means no listener was ever added.
     */
    protected Vector itemListeners;

    public boolean isFocusTraversable() {
        return true;
    }

    public final int getID() {
        return id;
    }

    /**
     * Returns this tab if it is selected, otherwise an empty array.
     */
    public Object[] getSelectedObjects() {
        if (isSelected()) {
            return new Object[] { this };
        } else {
            return new Object[] {};
        }
    }

    public void addItemListener(ItemListener listener) {
        if (itemListeners == null) {
            itemListeners = new Vector();
        }

        // If already in list, abort.
        if (itemListeners.contains(listener)) {
            return;
        }

        itemListeners.add(listener);
    }

    public void removeItemListener(ItemListener listener) {
        if (itemListeners == null) {
            return;
        }
        itemListeners.remove(listener);
    }

    protected void fireItemListeners() {
        if (itemListeners == null) {
            return;
        }

        // A new ItemEvent is built for each listener, with its state taken from the current
        // selection. Exceptions are printed and skipped so one failing listener does not stop the
        // rest.
        for (int i = 0; i < itemListeners.size(); i++) {
            ItemListener listener = (ItemListener)itemListeners.get(i);
            try {
                listener.itemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, this, isSelected() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public TabbedComponentPanel getTabbedComponentPanel() {
        return tabbedPanel;
    }

    public JTab(TabbedComponentPanel tabbedPanel) {
        this.tabbedPanel = tabbedPanel;
        setRequestFocusEnabled(true);
        // Repaints on focus changes because the UI draws a dotted focus rectangle only while the
        // tab has focus.
        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                repaint();
            }

            public void focusLost(FocusEvent e) {
                repaint();
            }
        });
        // The mouse and key listeners are single static instances shared by all tabs; they find
        // the tab through the event source.
        addMouseListener(mouseListener);
        addKeyListener(keyListener);

        // Together with getBackground returning null, this lets the UI's background lookup fall
        // through to the parent's color.
        setBackground(null);
    }

    private static MouseListener mouseListener = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
            JTab tab = (JTab)e.getSource();
            // Focus is requested first, and the tab is selected only if it is not already
            // selected, so repeated presses fire no item events.
            tab.requestFocus();
            if (!tab.isSelected()) {
                tab.setSelected(true);
            }
        }
    };

    private static KeyListener keyListener = new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
            // Space fires the action listeners with the command "select tab"; the right and left
            // arrows move focus to the next or previous component.
            if (e.getKeyChar() == ' ') {
                ((JTab)e.getSource()).fireActionListeners();
            } else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
                FocusManager.getCurrentManager().focusNextComponent((JTab)e.getSource());
            } else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
                FocusManager.getCurrentManager().focusPreviousComponent((JTab)e.getSource());
            }
        }
    };
    Vector listeners;

    public void addActionListener(ActionListener listener) {
        if (listeners == null) {
            listeners = new Vector();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeActionListener(ActionListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    protected void fireActionListeners() {
        if (listeners == null) {
            return;
        }
        for (int i = 0; i < listeners.size(); i++) {
            ActionListener listener = (ActionListener)listeners.get(i);
            try {
                listener.actionPerformed(new ActionEvent(this, 0, "select tab"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Icon getIcon() { return null; }

    /**
     * setName runs before layoutTab, so mainLabel is still null at that point and the label picks
     * up the name when it is built. Subclass overrides of layoutTab are called before their own
     * constructor bodies run.
     */
    public JTab(TabbedComponentPanel tabbedPanel, String name) {
        this(tabbedPanel);
        setName(name);
        layoutTab();
    }

    public Color getBackground() { return null;}

    public void layoutTab() {
        setLayout(new GridBagLayout());

        mainLabel = new JLabel(getName(), getIcon(), SwingConstants.LEADING);

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weighty = 1.0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(4, 2, 4, 2);
        add(mainLabel, c);
    }

    protected JLabel mainLabel;

    /**
     * Requires a non-null tabbed panel. The tab's background and frame come from the UI, and the
     * label is painted on top.
     */
    public void paint(Graphics g) {
        tabbedPanel.getTabbedUI().paintTab(g, this, tabbedPanel);
        paintChildren(g);
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Returns true only when the value changes; calling setSelected(true) on an already selected
     * tab returns false with no repaint and no events.
     */
    public boolean setSelected(boolean value) {
        if (value != selected) {
            selected = value;
            repaint();
            fireItemListeners();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns this class's own name field, not the name stored by Component.
     */
    public String getName() {
        return name;
    }

    /**
     * Null names are rejected, and an unchanged name returns without touching the label. The label
     * is updated only after layoutTab has created it.
     */
    public void setName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("New name is null.");
        }
        if (this.name == null || !this.name.equals(name)) {
        } else {
            return;
        }
        this.name = name;
        if (mainLabel != null) {
            mainLabel.setText(name);
        }
    }
}
