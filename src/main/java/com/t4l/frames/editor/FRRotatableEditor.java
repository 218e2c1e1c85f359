/*
 * Adds rotation controls to a frames window editor: menu items that rotate the selection
 * clockwise, counterclockwise or through a titled dialog, and a compact panel with two icon
 * buttons and an angle dial. The menu items share one listener that dispatches by event source.
 * The panel forwards dial changes to rotate with a key shared by every event of one gesture.
 * updatePanel pushes the editor's current rotation back into the dial while a counter suppresses
 * the events that causes. In capture mode the editor reports itself as not shown.
 */
package com.t4l.frames.editor;

import com.t4l.editor.Editor;
import com.t4l.editor.RotatableEditor;
import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.AnglePanel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Rotation editor. Adds rotate items to the object menu and the contextual menu,
 * and provides a small panel with rotate buttons and an angle control.
 */
public class FRRotatableEditor extends RotatableEditor {
    /**
     * Declared before the menu items and the panel because field initializers run top to bottom;
     * those initializers read strings, and moving this field lower would hand them null.
     */
    Strings strings = Frames.editorStrings;

    

    JMenuItem
            clockwiseItem = new JMenuItem(strings.get("ROTATE_CW_MENU")),
            counterClockwiseItem = new JMenuItem(strings.get("ROTATE_CCW_MENU")),
            rotateItem = new JMenuItem(strings.get("ROTATE_MENU"));
    /**
     * One listener serves all three items and compares the source by identity, so a new item needs
     * both a branch here and a registration in the constructor.
     */
    ActionListener menuListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            if (src == clockwiseItem) {
                rotateClockwise();
            } else if (src == counterClockwiseItem) {
                rotateCounterClockwise();
            } else if (src == rotateItem) {
                rotate(strings.get("ROTATE_DIALOG_TITLE"));
            }
        }
    };

    /**
     * Compact inline control: label, a non-floating toolbar with the two rotate buttons, and the
     * angle dial, all wired to one listener.
     */
    static class SimplePanel extends JPanel {
        JButton clockwise, counterClockwise;
        JLabel label;
        /**
         * Depth counter, not a flag, so nested programmatic updates keep events suppressed until
         * the outermost one finishes.
         */
        int adjusting;
        AnglePanel anglePanel = new AnglePanel();
        /**
         * Groups a continuous dial gesture: the first event creates the key, later events reuse
         * it, and a mouse or key release clears it so the next gesture gets a fresh one.
         */
        Object eventKey = null;
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (adjusting > 0) {
                    return;
                }
                Object src = e.getSource();
                if (src == clockwise) {
                    editor.rotateClockwise();
                } else if (src == counterClockwise) {
                    editor.rotateCounterClockwise();
                } else if (src == anglePanel) {
                    if (eventKey == null) {
                        // Only the object's identity matters as the key; the timestamp just makes
                        // a new distinct object.
                        eventKey = new Long(System.currentTimeMillis());
                    }
                    // The dial works in radians and the editor in degrees, so a quarter turn of
                    // π/2 is passed as 90.
                    editor.rotate((float) Math.toDegrees(anglePanel.getAngle()), true, eventKey);
                }
            }
        };
        final FRRotatableEditor editor;

        public SimplePanel(FRRotatableEditor editor) {
            super(new GridBagLayout());
            this.editor = editor;
            label = new JLabel(editor.strings.get("ROTATE_LABEL"));
            ImageIcon iconRotateCW = ImageUtilities.getIcon(Frames.class.getResource("resources/rotate_cw.png"));
            ImageIcon iconRotateCCW = ImageUtilities.getIcon(Frames.class.getResource("resources/rotate_ccw.png"));
            clockwise = new JButton(iconRotateCW);
            counterClockwise = new JButton(iconRotateCCW);
            //set background to be transparent over that of the main panel.
            clockwise.setOpaque(false);
            counterClockwise.setOpaque(false);
            JToolBar weeToolbar = new JToolBar();
            weeToolbar.setFloatable(false);
            weeToolbar.add(counterClockwise);
            weeToolbar.add(clockwise);
            // add components
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.insets = normalInsets;
            constraints.weightx = 0d;
            constraints.weighty = 1d;
            constraints.anchor = GridBagConstraints.WEST;
            add(label, constraints);
            constraints.gridx++;
            add(weeToolbar, constraints);
            constraints.gridx++;
            add(anglePanel, constraints);
            constraints.gridx++;
            constraints.weightx = 1d;
            // Empty filler with weightx 1 takes all spare width, keeping the label, buttons and
            // dial packed on the left.
            add(new JPanel(), constraints);
            // Sizes the dial to match an icon button so the row stays a uniform height.
            anglePanel.setPreferredSize(counterClockwise.getPreferredSize());
            anglePanel.addActionListener(actionListener);
            clockwise.addActionListener(actionListener);
            counterClockwise.addActionListener(actionListener);
            clockwise.setBorderPainted(false);
            counterClockwise.setBorderPainted(false);
            anglePanel.addMouseListener(new MouseAdapter() {
                public void mouseReleased(MouseEvent e) {
                    eventKey = null;
                }
            });
            anglePanel.addKeyListener(new KeyAdapter() {
                public void keyReleased(KeyEvent e) {
                    eventKey = null;
                }
            });
            Editor.setFont(this, Editor.preferedFont, null);

            clockwise.setToolTipText(editor.strings.get("ROTATE_CLOCKWISE_TIP"));
            counterClockwise.setToolTipText(editor.strings.get("ROTATE_COUNTERCLOCKWISE_TIP"));
            anglePanel.setToolTipText(editor.strings.get("ROTATE_ANGLEPANEL_TIP"));
        }

        /**
         * Sets the dial from the model; the adjusting guard stops the resulting action event from
         * calling rotate and feeding the same angle back into the editor.
         */
        public void updatePanel() {
            adjusting++;
            anglePanel.setAngle((float) Math.toRadians(editor.getRotation()));
            adjusting--;
        }
    }
    /**
     * Built during field initialization, after strings, because the panel constructor reads
     * editor.strings.
     */
    SimplePanel simplePanel = new SimplePanel(this);
    FRWindow frame;

    public FRRotatableEditor(FRWindow frame) {
        super(frame);
        this.frame = frame;
        clockwiseItem.addActionListener(menuListener);
        counterClockwiseItem.addActionListener(menuListener);
        rotateItem.addActionListener(menuListener);
    }

    /**
     * Always true for this editor, whatever the window state.
     */
    public boolean isRotatingSeparately() {
        return true;
    }

    public boolean shouldShow() {
        // Capture mode hides the controls regardless of what the base class would decide.
        if (frame.isCaptureMode()) {
            return false;
        }
        return super.shouldShow();
    }

    public JPanel getPanel() {
        return simplePanel;
    }

    public void updatePanel() {
        simplePanel.updatePanel();
    }

    public void updateObjectMenu(JMenu menu) {
        // A separator is added only when earlier items exist, so the rotate group never starts the
        // menu with a divider.
        if (menu.getItemCount() > 0) {
            menu.addSeparator();
        }
        menu.add(clockwiseItem);
        menu.add(counterClockwiseItem);
        menu.add(rotateItem);
    }

    public void updateContextualMenu(JPopupMenu menu, Object clickedObject) {
        // Rotate items appear only for a clicked visual member and not while a text box is being
        // edited; the dialog item is left out of this short menu.
        if (clickedObject instanceof VisualMember &&
            !frame.isTextBoxInEditingMode()) {
            if (menu.getComponentCount() > 0) {
                menu.addSeparator();
            }
            menu.add(clockwiseItem);
            menu.add(counterClockwiseItem);
        }
    }
}
