/*
 * Gives FlippableEditor a panel with two icon buttons that call flipHorizontal and flipVertical,
 * and hides it in capture mode. Text boxes are left out of flipping, both when chosen directly and
 * when they sit inside a scroll pane. That rule is applied both when accepting objects and when
 * building the contextual menu.
 */
package com.t4l.frames.editor;

import com.t4l.editor.Editor;
import com.t4l.editor.FlippableEditor;
import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.image.ImageUtilities;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class FRFlipEditor extends FlippableEditor {

    Strings strings = Frames.editorStrings;
    FRWindow frame;

    static class SimplePanel extends JPanel {

        JButton horizontalButton, verticalButton;
        ActionListener actionListener;
        JLabel flipLabel;

        final FRFlipEditor editor;

        public SimplePanel(FRFlipEditor editor) {
            super(new GridBagLayout());

            this.editor = editor;

            // One listener serves both buttons and picks the flip direction by comparing the event
            // source.
            actionListener = new ActionListener() {
                                 public void actionPerformed(ActionEvent e) {
                                     Object src = e.getSource();
                                     if (src == horizontalButton) {
                                        editor.flipHorizontal();
                                     } else if (src == verticalButton) {
                                        editor.flipVertical();
                                     }
                                 }
                             };
            flipLabel = new JLabel(editor.strings.get("FLIP_LABEL"));
            
            ImageIcon horizontalIcon, verticalIcon;

            // Icons are loaded as class-path resources relative to the Frames class.
            horizontalIcon = ImageUtilities.getIcon(Frames.class.
                getResource("resources/flip_horiz.png"));

            verticalIcon = ImageUtilities.getIcon(Frames.class.
                getResource("resources/flip_vert.png"));

            horizontalButton = new JButton(horizontalIcon);
            verticalButton = new JButton(verticalIcon);
            // With opacity and border painting off, the buttons draw only their icons inside the
            // toolbar.
            horizontalButton.setOpaque(false);
            verticalButton.setOpaque(false);
            horizontalButton.setToolTipText(editor.strings.get("FLIP_HORIZONTAL_TIP"));
            verticalButton.setToolTipText(editor.strings.get("FLIP_VERTICAL_TIP"));


            JToolBar weeToolbar = new JToolBar();
            // The toolbar cannot be dragged out and only serves as a compact row for the two
            // buttons.
            weeToolbar.setFloatable(false);
            weeToolbar.add(horizontalButton);
            weeToolbar.add(verticalButton);

            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridx = constraints.gridy = 0;
            constraints.weightx = 0.0; constraints.weighty = 1.0;
            constraints.fill = GridBagConstraints.NONE;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = normalInsets;
            add(flipLabel,constraints);

            constraints.gridx++;
            // The toolbar takes the spare width and is anchored WEST, so it sits right after the
            // label.
            constraints.weightx = 1.0;
            add(weeToolbar,constraints);
            horizontalButton.addActionListener(actionListener);
            verticalButton.addActionListener(actionListener);
            horizontalButton.setBorderPainted(false);
            verticalButton.setBorderPainted(false);
            Editor.setFont(this,preferedFont,null);
        }
    }

    /**
     * Runs after the super constructor and after strings is set, but before frame is assigned; the
     * panel reads only strings.
     */
    SimplePanel simplePanel = new SimplePanel(this);

    public FRFlipEditor(FRWindow frame) {
        super(frame.getSelectionModel(),frame.getDocumentManager(),true);
        this.frame = frame;
    }

    /**
     * A VisualScrollPane is judged by its first child. For example, a scroll pane holding a
     * VisualTextBox is refused, while any other VisualMember is accepted and non-members are
     * refused.
     */
    public boolean acceptsObject(Object obj) {
        if (obj instanceof VisualMember) {
            if (obj instanceof VisualScrollPane) {
                obj = ((VisualScrollPane) obj).getChildAt(0);
            }
            if (obj instanceof VisualTextBox) return false;
            return true;
        } return false;
    }

    public boolean shouldShow() {
        if (frame.isCaptureMode()) return false;
        return super.shouldShow();
    }

    public JPanel getPanel() {
        return simplePanel;
    }

    public boolean isIncludingContextualMenuSeparator() {
        return false;
    }

    public void updateContextualMenu(JPopupMenu menu, Object clickedObject) {
        // While a text box is being edited, no flip items are added.
        if (frame.isTextBoxInEditingMode()) return;
        Object selection [] = getSelectionModel().getSelection();
        // Scroll pane entries in the returned array are replaced by their first child before the
        // text box test. A single text box anywhere in the selection suppresses the flip items for
        // the whole selection.
        for (int i=0; i<selection.length; i++) {
            if (selection[i] instanceof VisualScrollPane) {
                selection[i] = ((VisualScrollPane) selection[i]).
                    getChildAt(0);
            }
            if (selection[i] instanceof VisualTextBox) {
                return;
            }
        }
        super.updateContextualMenu(menu,clickedObject);
    }

}
