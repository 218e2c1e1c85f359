/*
 * Adds a close button to a tab, placed before the label on Mac and after it elsewhere. The button
 * is enabled only while its tab is selected: setSelected refreshes its icons whenever the
 * selection actually changes, and clicking the enabled button calls the subclass's close method.
 * Pressing the button also selects the owning tab. The icons for each button state are static and
 * shared by all tabs.
 */
package com.t4l.swing.tabs;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.swing.TabbedComponentPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public abstract class ClosableJTab extends JTab implements ItemSelectable {

    /**
     * Each icon is loaded from a pair of resource paths, one of which ends in _win.
     */
    static Icon inactiveIcon = Tech4Learning.getPIcon("swing/tabs/resources/tabClose_inactive.png", "swing/tabs/resources/tabClose_inactive_win.png");
    static Icon inactivePressedIcon = Tech4Learning.getPIcon("swing/tabs/resources/tabClose_inactive_pressed.png", "swing/tabs/resources/tabClose_inactive_pressed_win.png");
    static Icon inactiveRolloverIcon = Tech4Learning.getPIcon("swing/tabs/resources/tabClose_inactive_rollover.png", "swing/tabs/resources/tabClose_inactive_rollover_win.png");
    static Icon activeIcon = Tech4Learning.getPIcon("swing/tabs/resources/tabClose.png", "swing/tabs/resources/tabClose_win.png");
    static Icon activePressedIcon = Tech4Learning.getPIcon("swing/tabs/resources/tabClose_pressed.png", "swing/tabs/resources/tabClose_pressed_win.png");
    static Icon activeRolloverIcon = Tech4Learning.getPIcon("swing/tabs/resources/tabClose_rollover.png", "swing/tabs/resources/tabClose_rollover_win.png");
    CloseButton closeButton;

    public ClosableJTab(TabbedComponentPanel panel, String name) {
        super(panel, name);
    }

    /**
     * This runs from the JTab(panel, name) constructor, so closeButton is created here on the
     * first call rather than in a constructor of this class; setSelected depends on it existing.
     */
    public void layoutTab() {
        if (closeButton == null) {
            closeButton = new CloseButton(this, inactiveIcon);
            closeButton.setIcon();
        }
        setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 2, 4, 2);
        // Replaces mainLabel with a label built from the current name and icon.
        mainLabel = new JLabel(getName(), getIcon(), SwingConstants.LEADING);

        // In the Mac layout the close button sits on the left at its natural size and the label
        // takes the remaining width.
        if (OSTricks.usingMac) {
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0.0;
            c.weighty = 0.0;
            c.fill = GridBagConstraints.NONE;
            add(closeButton, c);

            c.gridx++;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0;
            add(mainLabel, c);
        } else {
            // On other platforms the label comes first with wider 4-pixel insets, and the close
            // button follows at its natural size.
            c.gridx = 0;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0;
            c.weighty = 0.0;
            c.insets = new Insets(4, 4, 4, 4);
            add(mainLabel, c);

            c.gridx++;
            c.weightx = 0.0;
            c.weighty = 0.0;
            c.fill = GridBagConstraints.NONE;
            add(closeButton, c);
        }
    }

    /**
     * The button's icons and enabled state are refreshed only when super reports a real change.
     */
    public boolean setSelected(boolean value) {
        if (super.setSelected(value)) {
            closeButton.setIcon();
            return true;
        } else {
            return false;
        }
    }

    public abstract void close();

    static class CloseButton extends JButton {
        boolean pressed;
        boolean indicated;
        MouseListener mouseListener;
        ActionListener closeActionListener;
        final ClosableJTab owner;

        /**
         * The button is kept out of focus traversal, and request-focus is disabled in the
         * constructor, so keyboard focus stays on the tab.
         */
        public boolean isFocusTraversable() {
            return false;
        }

        public void setPressed(boolean value) {
            pressed = value;
        }

        public boolean isPressed() {
            return pressed;
        }

        public void setIndicated(boolean value) {
            indicated = value;
        }

        public boolean isIndicated() {
            return indicated;
        }

        /**
         * When the tab is selected the button shows the active icons and is enabled, so a click
         * fires close. When the tab is not selected the button is disabled and shows the inactive
         * icon, so a click cannot close the tab.
         */
        private void setIcon() {
            if (owner.isSelected()) {
                setRolloverIcon(activeRolloverIcon);
                setSelectedIcon(activePressedIcon);
                setIcon(activeIcon);
                setEnabled(true);
            } else {
                setDisabledIcon(inactiveIcon);
                setEnabled(false);
            }
            repaint();
        }

        public CloseButton(ClosableJTab tab, Icon icon) {
            super(icon);
            owner = tab;
            pressed = false;
            indicated = false;
            // A press on the button selects the owning tab.
            mouseListener = new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    owner.setSelected(true);
                }
            };
            closeActionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    owner.close();
                }
            };
            setRolloverEnabled(true);
            // A 4-pixel empty border is used when OSTricks.usingTiger is set, otherwise no border.
            // Border, background and content area are all left unpainted, so only the icon shows.
            if (OSTricks.usingTiger) {
                setBorder(new EmptyBorder(4,4,4,4));
            } else {
                setBorder(null);
            }
            setBorderPainted(false);
            setOpaque(false);
            setBackground(null);
            setContentAreaFilled(false);

            addActionListener(closeActionListener);
            setRequestFocusEnabled(false);
            addMouseListener(mouseListener);

            if (OSTricks.usingWindows) {
                setMargin(new Insets(2,2,2,2));
            }
        }
    }
}
