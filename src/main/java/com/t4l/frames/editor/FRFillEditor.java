/*
 * Gives FillableEditor a compact panel and a "fill" submenu, and hides both in capture mode.
 * acceptsObject limits editing to Fillable objects that are neither library members nor groups.
 * The panel uses a CardLayout that shows either a plain label with a paint well, when fill is
 * required, or a checkbox with a well, when fill is optional. The wells and checkbox write through
 * the editor, and updatePanel reads the state back. The submenu is rebuilt each time it is added
 * to the object menu and whenever a SetFillAction passes through the document manager, and its
 * items depend on isFillRequired and isFillActive.
 */
package com.t4l.frames.editor;

import com.t4l.awt.Fillable;
import com.t4l.awt.action.SetFillAction;
import com.t4l.editor.Editor;
import com.t4l.editor.FillableEditor;
import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.PaintWell;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class FRFillEditor extends FillableEditor {

    Strings strings = Frames.editorStrings;

    FRWindow frame;
    /**
     * Runs after super(f) and after strings is set, but before frame is assigned; the panel
     * constructor reads only strings.
     */
    SimplePanel simplePanel = new SimplePanel(this);
    JMenuItem colorItem, offItem, onItem, fileItem;
    JMenu fillMenu;

    public FRFillEditor(FRWindow f) {
        super(f);
        this.frame = f;
        
        f.getDocumentManager().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The event source is cast to Action before the type test, and only SetFillAction
                // sources trigger a submenu rebuild.
                Action action = (Action) e.getSource();
                if (action instanceof SetFillAction) {
                    updateFillMenu();
                }
            }
        });
    }

    public boolean shouldShow() {
        if (frame.isCaptureMode()) return false;
        return super.shouldShow();
    }

    /**
     * A VisualMember whose "library member" value is set is refused, as is any VisualGroup.
     * Anything else must be Fillable; for example, a plain Fillable shape passes and a Fillable
     * group does not.
     */
    public boolean acceptsObject(Object obj) {
        if (obj instanceof VisualMember) {
            if (((VisualMember) obj).getValue("library member") != null) {
                return false;
            }
            if (obj instanceof VisualGroup) return false;
        }
        return (obj instanceof Fillable);
    }

    public JPanel getPanel() {
        return simplePanel;
    }

    public void updatePanel() {
        simplePanel.updatePanel();
    }

    static class SimplePanel extends JPanel {

        /**
         * Nesting counter. The paint-well and checkbox handlers return at once while it is above
         * zero, and updatePanel does the same.
         */
        int adjusting;
        JLabel label;
        /**
         * Two cards, "label" and "checkbox", each hold their own paint well. A Swing component can
         * have only one parent, so the two cards cannot share one well.
         */
        CardLayout cardLayout;
        JPanel cardPanel;
        JCheckBox checkbox;
        PaintWell well1, well2;
        JButton chooseFile;
        JPanel labelPanel, checkboxPanel;

        final FRFillEditor editor;

        public SimplePanel(FRFillEditor editor) {
            super(new GridBagLayout());

            this.editor = editor;

            adjusting = 0;
            label = new JLabel(editor.strings.get("FILL_LABEL"));
            cardLayout = new CardLayout();
            cardPanel = new JPanel(cardLayout);
            checkbox = new JCheckBox(editor.strings.get("FILL_LABEL"));
            // Both wells start white; the first updatePanel replaces that with the editor's paint.
            well1 = new PaintWell(Color.white, true);
            well2 = new PaintWell(Color.white, true);  
            chooseFile = new JButton(editor.strings.get(
                                         "FILL_CHOOSE_FILE_BUTTON"));
            labelPanel = new JPanel(new GridBagLayout());
            checkboxPanel = new JPanel(new GridBagLayout());

            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridx = constraints.gridy = 0;
            constraints.weightx = constraints.weighty = 0.0;
            // The card panel gets zero insets; normalInsets are set only from the chooseFile cell
            // onward.
            constraints.insets = new Insets(0,0,0,0);
            add(cardPanel,constraints);
            constraints.gridx++;
            constraints.weightx = 1.0;
            // An empty panel with weightx 1.0 takes the spare width and pushes chooseFile to the
            // right edge.
            add(new JPanel(),constraints);
            constraints.insets = normalInsets;
            constraints.gridx++;
            constraints.weightx = 0.0;
            constraints.anchor = GridBagConstraints.EAST;
            add(chooseFile,constraints);
            chooseFile.setFont(preferedFont);
            if (usingMac) {
                chooseFile.setUI(new PadButtonUI());
            }

            cardPanel.add(labelPanel,"label");
            cardPanel.add(checkboxPanel,"checkbox");

            // The same constraints object is reused for the two cards' inner grids. Insets stay at
            // normalInsets from above, while position, weights, fill and anchor are reset.
            constraints.gridx = constraints.gridy = 0;
            constraints.weightx = constraints.weighty = 0.0;
            constraints.fill = GridBagConstraints.NONE;
            constraints.anchor = GridBagConstraints.WEST;
            labelPanel.add(label,constraints);
            constraints.gridx++;
            labelPanel.add(well1,constraints);
            constraints.gridx++;
            constraints.weightx = 1.0;
            // A trailing empty panel absorbs the extra width, so the label and well stay packed at
            // the left; the checkbox card does the same below.
            labelPanel.add(new JPanel(),constraints);

            constraints.gridx = 0;
            constraints.weightx = 0.0;
            checkboxPanel.add(checkbox,constraints);
            constraints.gridx++;
            checkboxPanel.add(well2,constraints);
            constraints.gridx++;
            constraints.weightx = 1.0;
            checkboxPanel.add(new JPanel(),constraints);

            well1.setToolTipText(editor.strings.get("FILL_COLORWELL1_TOOLTIP"));
            well1.setSupportsPaints(true);
            well1.addActionListener(new ActionListener() {
                                          public void actionPerformed(
                                                  ActionEvent e) {
                                              if (adjusting > 0) return;
                                              adjusting++;
                                              // Either well writes its paint to the whole
                                              // selection through the editor, and the guard stops
                                              // a nested call while that is running.
                                              editor.setFill(well1.getPaint());
                                              adjusting--;
                                          }
                                      });
            well2.setToolTipText(editor.strings.get("FILL_COLORWELL2_TOOLTIP"));
            well2.setSupportsPaints(true);
            well2.addActionListener(new ActionListener() {
                                          public void actionPerformed(
                                                  ActionEvent e) {
                                              if (adjusting > 0) return;
                                              adjusting++;
                                              editor.setFill(well2.getPaint());
                                              adjusting--;
                                          }
                                      });
            checkbox.addActionListener(new ActionListener() {
                                         public void actionPerformed(
                                                 ActionEvent e) {
                                             if (adjusting > 0) return;
                                             adjusting++;
                                             // Turning the checkbox off makes the fill inactive;
                                             // updatePanel then disables both wells.
                                             editor.setFillActive(checkbox.
                                                     isSelected());
                                             adjusting--;
                                         }
                                     });
            chooseFile.addActionListener(new ActionListener() {
                                           public void actionPerformed(ActionEvent e) {
                                               editor.chooseTexturePaintFile(true);
                                           }
            });
            well1.addMouseListener(editor.eventKeyMouseListener);
            well1.addKeyListener(editor.eventKeyKeyListener);
            well2.addMouseListener(editor.eventKeyMouseListener);
            well2.addKeyListener(editor.eventKeyKeyListener);
            Editor.setFont(this,preferedFont,null);
            chooseFile.setToolTipText(editor.strings.get("FILL_CHOOSE_FILE_BUTTON_TIP"));
        }

        public void updatePanel() {
            // Returns without refreshing when it is called while one of this panel's handlers is
            // still applying a change.
            if (adjusting > 0) return;
            adjusting++;
            Paint paint = editor.getPaint();
            // Both wells get the same paint and enabled state, so switching cards always shows
            // matching values.
            well1.setPaint(paint);
            well1.setEnabled(editor.isFillActive());
            well2.setPaint(paint);
            well2.setEnabled(editor.isFillActive());
            checkbox.setSelected(editor.isFillActive());
            // When fill is required there is nothing to switch off, so the label card without a
            // checkbox is shown.
            if (editor.isFillRequired()) {
                cardLayout.show(cardPanel,"label");
            } else {
                cardLayout.show(cardPanel,"checkbox");
            }
            adjusting--;
        }
    }

    /**
     * Fill is also required when any selected object is not a VisualCanvas, VisualShape or
     * VisualCanvasGroup. For example, one shape plus one object of another type gives allOK false,
     * so it returns true. An empty selection leaves allOK true and returns false unless super says
     * otherwise.
     */
    public boolean isFillRequired() {
        boolean required = super.isFillRequired();
        if (required) return required;
        Object [] obj = getSelectionModel().getSelection();
        boolean allOK = true;
        for (int i=0; i<obj.length; i++) {
            if (!(obj[i] instanceof VisualCanvas) &&
                !(obj[i] instanceof VisualShape) &&
                !(obj[i] instanceof VisualCanvasGroup))
                allOK = false;
        }
        return !allOK;
    }

    // Menu

    public void updateObjectMenu(JMenu objectMenu) {
        // Returns before adding a separator, so a hidden editor leaves the object menu untouched.
        if (!shouldShow()) return;
        if (objectMenu.getItemCount()>0) {
          objectMenu.addSeparator();
        }
        // The submenu and its four items are built once, and fillMenu doubles as the "already
        // built" marker. One listener serves all four items and picks the action by event source.
        if (fillMenu == null) {
            colorItem = new JMenuItem(strings.get("FILL_SELECT_COLOR"));
            offItem = new JMenuItem(strings.get("FILL_TURN_OFF"));
            onItem = new JMenuItem(strings.get("FILL_TURN_ON"));
            fileItem = new JMenuItem(strings.get("FILL_SELECT_FILE"));
            fillMenu = new JMenu(strings.get("FILL_SUBMENU_NAME"));
            ActionListener actionListener = new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                   Object src = e.getSource();
                   if (src == colorItem) {
                       chooseColor(strings.get("COLOR_DIALOG_TITLE"));
                   } else if (src == fileItem) {
                       chooseTexturePaintFile();
                   } else if (src == offItem) {
                       setFillActive(false);
                   } else if (src == onItem) {
                       setFillActive(true);
                   }
               }
            };
            colorItem.addActionListener(actionListener);
            fileItem.addActionListener(actionListener);
            offItem.addActionListener(actionListener);
            onItem.addActionListener(actionListener);
        }
        // The submenu is added first and then refilled, so it shows the current state each time
        // the object menu is rebuilt.
        objectMenu.add(fillMenu);
        updateFillMenu();
    }

    private void updateFillMenu() {
        // the menu is built lazily by updateObjectMenu
        if (fillMenu == null) return;
        // Clears and re-adds the same item instances; only which items appear changes.
        fillMenu.removeAll();
        // Optional fill: when active it offers "off", a separator, then color and file; when
        // inactive it offers only "on". Required fill offers only color and file, with no on/off.
        if (!isFillRequired()) {
            if (isFillActive()) {
                fillMenu.add(offItem);
                fillMenu.addSeparator();
                fillMenu.add(colorItem);
                fillMenu.add(fileItem);
            } else {
                fillMenu.add(onItem);
            }
        } else {
            fillMenu.add(colorItem);
            fillMenu.add(fileItem);
        }
    }
}
