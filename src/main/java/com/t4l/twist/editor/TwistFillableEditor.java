/*
 * Builds the two Swing panels that edit the fill of the leading selected drawing object. One is a
 * compact panel with a type combo box and first/last color wells; the other is a detailed panel
 * with on/off buttons, fill-type radio buttons, a gradient color table, an opacity slider and a
 * strip of pattern-file thumbnails. User edits in either panel become calls such as setFillType,
 * setColor, setOpacity, setNumberOfColors, setFillActive and setFill, tagged with an eventKey that
 * mouse and key presses record. updatePanel pushes the current paint back into both panels while
 * adjustingControls is raised, so listeners that check the counter ignore those programmatic
 * echoes. While a text box is being edited, the fill is read from and stored in the document
 * editor under a per-class key, and focus goes back to the canvas.
 */
package com.t4l.twist.editor;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.Tech4Learning;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Patterns;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.FillableEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileListener;
import com.t4l.io.MiscIO;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.BetterSlider;
import com.t4l.swing.ColorWell;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.PreviewPaintPanel;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.SplashScreen;
import com.t4l.table.TableCellColorWell;
import com.t4l.table.TableCellNumberSlider;
import com.t4l.twist.Twist;
import com.t4l.twist.TwistFrame;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

public class TwistFillableEditor extends FillableEditor
{
    /**
     * Lookup shared with the rest of the editor; every label, button and title below takes its
     * text from it by key.
     */
    Strings strings = Twist.editorStrings;
    /**
     * Client-property key under which each pattern thumbnail button keeps the File it was built
     * from; patternActionListener reads the file back through this key.
     */
    private static final String FILE_KEY = "file path";

    /**
     * Upper bound of the color-count slider, and the length of the detailed panel's initial colors
     * and opacity arrays; updatePanel copies at most this many stops into the table.
     */
    public static final int MAX_COLORS_IN_GRADIENT = 10;
    public static final String FILLABLE_EDITOR_KEY = "fillable editor pointer";
    /**
     * Card names in SimplePanel's CardLayout: gradientKey selects the color-well card, which solid
     * colors use too, and otherKey selects the preview and file card.
     */
    private static final String gradientKey = "gradient";
    private static final String otherKey = "other";

    // Colors last shown in the simple panel's color wells
    Color lastUsedColor1 = Color.gray;
    /**
     * Both are overwritten at the end of SimplePanel.updatePanel; lastUsedColor1 also serves as
     * the fallback old paint in the detailed panel's typeListener.
     */
    Color lastUsedColor2 = Color.gray;

    /**
     * Hosts the detailed panel: the constructor registers it and showDetailedPanel brings it up
     * under the same id and title.
     */
    DisplaysPanels displayer;
    /**
     * Timestamp, boxed as a Long, of the most recent mouse or key press on one of the fill
     * controls; null until the first press. Every editor call made before the next press carries
     * this same value, so all changes from one press share one key.
     */
    Object eventKey;

    /**
     * Registered on color wells, sliders and the gradient table; on the sliders it is added with
     * MiscAWT.addMouseListenerFirst rather than the plain addMouseListener.
     */
    MouseListener eventKeyMouseListener = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
            eventKey = new Long(e.getWhen());
        }
    };

    /**
     * Keyboard counterpart of the mouse listener above; it records the press time in eventKey in
     * the same way.
     */
    KeyListener eventKeyKeyListener = new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
            eventKey = new Long(e.getWhen());
        }
    };


    /**
     * Shared by both Edit buttons of the simple panel, so either button opens the detailed panel.
     */
    ActionListener showDetailedPanelListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            showDetailedPanel();
        }
    };

    SimplePanel simplePanel;
    DetailedPanel detailedPanel;
    DocumentManager docManager;
    SelectionModel selectionModel;
    TwistFrame twistFrame;

    /**
     * Set by setColor while a text box is being edited; shiftFocusRunnable measures the 400 ms
     * quiet period from this moment.
     */
    private long shiftFocusTime;

    /**
     * The DetailedPanel is built before the SimplePanel. Both constructors read the eventKey
     * listeners and strings from this editor, and field initializers have already run, so
     * adjustingControls is 0 while the panels are being built.
     */
    public TwistFillableEditor(SelectionModel selectionModel, DocumentManager docManager, DisplaysPanels displayer, TwistFrame twistFrame) {
        super(selectionModel, docManager);
        this.twistFrame = twistFrame;
        this.displayer = displayer;
        this.selectionModel = selectionModel;
        this.docManager = docManager;
        detailedPanel = new DetailedPanel(this);
        simplePanel = new SimplePanel(this);
        // The id "fill details" and the FILL_TITLE text must match those used in
        // showDetailedPanel.
        displayer.registerPanel(detailedPanel, "fill details", strings.get("FILL_TITLE"));

        // Document-manager listener. Only an event whose source is a SetFillAction refreshes the
        // two previews; with no selected document editor it returns before touching them.
        docManager.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object src = e.getSource();
                boolean repaint = false;
                if (src instanceof SetFillAction) {
                    repaint = true;
                }
                DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
                if (docEditor == null) {
                    return;
                }

                if (repaint) {
                    // Both previews receive getPaint(), so in text-box editing mode they show the
                    // stored per-class fill rather than the object's fill.
                    simplePanel.previewPanel.setFill(getPaint());
                    detailedPanel.previewPanel.setFill(getPaint());
                }
            }
        });

    }

    /**
     * Asks the displayer to show the panel already registered in the constructor, using the same
     * id and title.
     */
    public void showDetailedPanel() {
        displayer.showPanel(detailedPanel, "fill details", strings.get("FILL_TITLE"));
    }

    /**
     * Full fill editor shown through the displayer. It holds no savable state of its own: save
     * always reports success, load does nothing and isDirty is always false.
     */
    static class DetailedPanel extends SaveablePanel
    {
        public boolean save() {
            return true;
        }

        public void load() {
        }

        public boolean isDirty() {
            return false;
        }

        /**
         * One color well paired with an opacity slider from 0 to 100, with optional separator
         * above; the detailed panel uses it for solid-color fills.
         */
        static class ColorPanel extends JPanel
        {
            JLabel colorLabel;
            JLabel sliderLabel;
            ColorWell colorWell;
            JSlider slider;
            final DetailedPanel detailedPanel;

            /**
             * Splits a color into an opaque color for the well and an alpha percentage for the
             * slider, using integer division: alpha 128 gives 128*100/255 = 50, alpha 255 gives
             * 100, alpha 0 gives 0.
             */
            public void setColor(Color c) {
                colorWell.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue()));
                slider.setValue(c.getAlpha() * 100 / 255);
            }

            /**
             * Forwards the flag to the four child controls and does not call super, so the panel's
             * own enabled flag stays as it was.
             */
            public void setEnabled(boolean b) {
                colorWell.setEnabled(b);
                slider.setEnabled(b);
                colorLabel.setEnabled(b);
                sliderLabel.setEnabled(b);
            }

            /**
             * Grid layout: an optional full-width separator row, then a row with the label and the
             * color well, then a row with the opacity label and the slider. The label column has
             * weight 0 and is anchored EAST; the control column takes the extra width.
             */
            public ColorPanel(DetailedPanel panel, String colorLabelText, boolean showSeparatorAbove) {
                super(new GridBagLayout());
                detailedPanel = panel;
                colorWell = new ColorWell(Color.black);
                slider = new BetterSlider(0, 100);
                // Both the well and the slider record eventKey on mouse and key presses, so
                // opacity and color changes are tagged with the press that caused them.
                MiscAWT.addMouseListenerFirst(slider, panel.editor.eventKeyMouseListener);
                slider.addKeyListener(panel.editor.eventKeyKeyListener);
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 0;
                c.gridy = 0;
                c.weightx = 0;
                c.anchor = GridBagConstraints.EAST;
                c.insets = normalInsets;
                c.gridheight = 1;
                // When a separator is present, the rows below it move down one and get vertical
                // weight 1, so the separator row itself does not grow.
                if (showSeparatorAbove) {
                    c.gridwidth = GridBagConstraints.REMAINDER;
                    c.fill = GridBagConstraints.BOTH;
                    c.weighty = 0;
                    add(new JSeparator(), c);
                    c.gridwidth = 1;
                    c.gridy++;
                    c.fill = GridBagConstraints.NONE;
                    c.weighty = 1;
                }

                colorLabel = new JLabel(colorLabelText);
                add(colorLabel, c);
                c.gridx++;
                c.anchor = GridBagConstraints.WEST;
                c.weightx = 1;
                add(colorWell, c);
                c.gridy++;
                c.gridx = 0;
                c.anchor = GridBagConstraints.EAST;
                c.weightx = 0;
                sliderLabel = new JLabel(panel.editor.strings.get("FILL_OPACITY_LABEL"));
                add(sliderLabel, c);
                c.gridx++;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.anchor = GridBagConstraints.WEST;
                c.weightx = 1;
                add(slider, c);


                colorWell.addMouseListener(panel.editor.eventKeyMouseListener);
                colorWell.addKeyListener(panel.editor.eventKeyKeyListener);

                // Preferred width drops to 40 while the preferred height is kept; the HORIZONTAL
                // fill set above lets the grid stretch the slider across the space it has.
                Dimension d = slider.getPreferredSize();
                d.width = 40;
                slider.setPreferredSize(d);
            }
        }

        ColorPanel singleColorPanel;
        JPanel texturePanel;
        JPanel patterns;
        DefaultTableModel tableModel;
        JTable gradientColors;
        /**
         * Opaque copies of the current paint's color stops, with their alpha moved into opacity as
         * values from 0 to 1; updatePanel replaces this array with the paint's own stop array.
         */
        Color[] colors;
        float[] opacity;
        ChangeListener changeListener;
        ActionListener colorWellListener;
        JScrollPane scrollPane;
        JCheckBox cyclic;
        JCheckBox circular;
        JRadioButton on;
        JRadioButton off;
        JRadioButton color;
        JRadioButton linear;
        JRadioButton radial;
        JRadioButton angular;
        JRadioButton pattern;
        JLabel typeLabel;
        JSlider colorSlider;
        ItemListener typeListener;
        ItemListener itemListener;
        JPanel gradientPanel;
        ActionListener patternActionListener;
        /**
         * Pattern files ordered by case-insensitive name; it drives the order of the thumbnail
         * buttons.
         */
        TreeSet set;
        JButton useFileButton;
        PreviewPaintPanel previewPanel;
        JPanel patternPanel;
        Dimension paintButtonSize;
        /**
         * Cache from File to its thumbnail button, so a modified file reuses its existing button
         * and only the icon changes.
         */
        Hashtable filePatternTable;
        TableCellColorWell tableCellColorWell;
        TableCellNumberSlider tableCellNumberSlider;

        final TwistFillableEditor editor;

        /**
         * Subscribes a FileListener to Patterns.global and then immediately feeds it every file
         * already known, so the thumbnail strip is filled at construction and follows later
         * additions and changes. It must run after set, patterns, paintButtonSize and
         * patternActionListener exist.
         */
        private void loadPatterns() {
            filePatternTable = new Hashtable();
            FileListener fileListener = new FileListener() {
                // Shown in place of the thumbnails when the set holds no files.
                JLabel emptyLabel = new JLabel(editor.strings.get("FILL_PATTERNS_ERROR"));

                // Adds the files to the ordered set and then lets filesModified build their
                // buttons and rebuild the strip.
                public void filesAdded(File[] files) {
                    for (int a = 0; a < files.length; a++) {
                        set.add(files[a]);
                    }
                    filesModified(files);
                }

                // Takes the files out of the set only; the strip is rebuilt from the set the next
                // time filesModified runs.
                public void filesRemoved(File[] files) {
                    for (int a = 0; a < files.length; a++) {
                        set.remove(files[a]);
                    }
                }

                // For each file that reads as an image, it creates or reuses a thumbnail button
                // and sets its scaled icon. It then rebuilds the strip in the set's name order,
                // and updates the splash screen text first.
                public void filesModified(File[] files) {
                    SplashScreen.setDisplayText(editor.strings.get("FILL_SPLASHSCREEN_PATTERNS"));
                    for (int a = 0; a < files.length; a++) {
                        BufferedImage originalImage = null;
                        // A null file or an unsupported file type is skipped. A read that throws
                        // leaves originalImage null, so that file gets no new button and an
                        // existing button keeps its old icon.
                        if (files[a] != null && ImageUtilities.supportsReadingFileType(MiscIO.getFileType(files[a], true))) {
                            try {
                                originalImage = ImageUtilities.getBufferedImage(files[a]);
                            } catch (Throwable e) {
                                // Ignore it.
                            }
                        }

                        if (originalImage != null) {
                            JButton button = (JButton) filePatternTable.get(files[a]);
                            if (button == null) {
                                button = new JButton();
                                button.addActionListener(patternActionListener);
                                button.setBorder(null);
                                button.setBorderPainted(false);
                                button.putClientProperty(FILE_KEY, files[a]);
                                button.setToolTipText(files[a].getName());
                                filePatternTable.put(files[a], button);
                            }
                            // The smaller ratio fits the whole image inside the 50x50 button. A
                            // 200x100 image gives ratios 0.25 and 0.5; with 0.25 and rounding by
                            // +.5 it becomes 50x25. A 25x25 image gives ratio 2 and is enlarged to
                            // 50x50.
                            float widthRatio = (float) paintButtonSize.width / originalImage.getWidth(null);
                            float heightRatio = (float) paintButtonSize.height / originalImage.getHeight(null);
                            // Scale it down...
                            float ratio = Math.min(widthRatio, heightRatio);
                            button.setIcon(new ImageIcon(originalImage.getScaledInstance((int) (originalImage.getWidth(null) * ratio + .5), (int) (originalImage.getHeight(null) * ratio + .5), 0), files[a].getName()));
                        }
                    }

                    // ctr counts every non-null file in the set, whether or not it has a button,
                    // so the empty label appears only when the set holds no files at all.
                    patterns.removeAll();
                    Iterator i = set.iterator();
                    int ctr = 0;
                    while (i.hasNext()) {
                        File f = (File) i.next();
                        if (f != null) {
                            JButton button = (JButton) filePatternTable.get(f);
                            if (button != null) {
                                patterns.add(button);
                            }
                            ctr++;
                        }
                    }
                    if (ctr == 0) {
                        patterns.add(emptyLabel);
                    }
                }
            };
            Patterns.global.addFileListener(fileListener);
            // Seeds the listener with the current contents of Patterns.global.files, given as an
            // array.
            fileListener.filesAdded((File[]) Patterns.global.files.toArray(new File[Patterns.global.files.size()]));
        }

        /**
         * Builds every control and listener first, lays them out, and wires the listeners in a set
         * order. Then it sizes the table to the slider and loads the patterns.
         */
        public DetailedPanel(TwistFillableEditor editor) {
            this.editor = editor;
            singleColorPanel = new ColorPanel(this, editor.strings.get("FILL_COLOR_LABEL"), false);
            // The table has two columns, color (header " ") and opacity, and starts with no rows;
            // the changeListener call near the end of the constructor adds the first rows.
            tableModel = new DefaultTableModel(new Object[]{" ", editor.strings.get("FILL_OPACITY_TABLE_HEADER")}, 0);
            gradientColors = new JTable(tableModel);
            colors = new Color[MAX_COLORS_IN_GRADIENT];
            opacity = new float[MAX_COLORS_IN_GRADIENT];
            // Shared by colorSlider and the single-color opacity slider; it tells them apart by
            // the event source.
            changeListener = new ChangeListener() {

                // Run later on the event thread after a color-count change; it adds up the pixel
                // height of the first k rows. For example, k = 3 with 16-pixel rows and a 1-pixel
                // margin gives 51.
                Runnable scrollingRunnable = new Runnable() {
                    public void run() {
                        int k = colorSlider.getValue();
                        int sum = 0;
                        for (int a = 0; a < k; a++) {
                            sum += gradientColors.getRowHeight(a);
                            sum += gradientColors.getRowMargin();
                        }
                    }
                };

                public void stateChanged(ChangeEvent e) {
                    int oldColorSliderValue = -1;
                    if (e.getSource() == colorSlider) {
                        int k = colorSlider.getValue();
                        if (k != oldColorSliderValue) {
                            // The table is resized to match the slider before the
                            // adjustingControls check. As a result, updatePanel's
                            // colorSlider.setValue still gives the table the right number of rows.
                            // Example: slider 5 with 3 rows adds two white rows at opacity 1;
                            // slider 2 with 5 rows removes the last three.
                            if (tableModel.getRowCount() != k) {
                                while (tableModel.getRowCount() > k) {
                                    tableModel.removeRow(tableModel.getRowCount() - 1);
                                }
                                while (tableModel.getRowCount() < k) {
                                    tableModel.addRow(new Object[]{Color.white, new Float(1)});
                                }
                            }
                            if (editor.adjustingControls > 0) {
                                return;
                            }
                            // Reached only for user changes; the editor learns the new stop count,
                            // tagged with the press that moved the slider.
                            editor.setNumberOfColors(colorSlider.getValue(), editor.eventKey);

                            SwingUtilities.invokeLater(scrollingRunnable);
                        }

                        oldColorSliderValue = k;
                    } else if (e.getSource() == singleColorPanel.slider) {
                        if (editor.adjustingControls > 0) {
                            return;
                        }
                        Object leadingSelection = editor.selectionModel.getLeadingSelection();
                        if (leadingSelection instanceof Fillable) {
                            // -3: the main color
                            editor.setOpacity(-3, singleColorPanel.slider.getValue() / 100f, editor.eventKey);
                        }
                    }
                    if (editor.adjustingControls > 0) {
                        return;
                    }
                }
            };
            // Only the single-color well is handled here; the gradient stops change through the
            // table model listener instead.
            colorWellListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (editor.adjustingControls > 0) {
                        return;
                    }

                    if (e.getSource() == singleColorPanel.colorWell) {
                        Object leadingSelection = editor.selectionModel.getLeadingSelection();
                        if (leadingSelection instanceof Fillable) {
                            // The well holds an opaque color, as set by ColorPanel.setColor, so
                            // only the RGB value is sent; opacity comes from the slider.
                            editor.setColor(-3, singleColorPanel.colorWell.getColor(), editor.eventKey);
                        }
                    }
                }
            };

            cyclic = new JCheckBox(editor.strings.get("FILL_REPEATING_GRADIENT_BUTTON"));
            circular = new JCheckBox(editor.strings.get("FILL_CIRCULAR_GRADIENT_BUTTON"));
            on = new JRadioButton(editor.strings.get("FILL_ON_BUTTON"));
            off = new JRadioButton(editor.strings.get("FILL_OFF_BUTTON"));
            color = new JRadioButton(editor.strings.get("FILL_COLOR_BUTTON"));
            linear = new JRadioButton(editor.strings.get("FILL_LINEAR_GRADIENT_BUTTON"));
            radial = new JRadioButton(editor.strings.get("FILL_RADIAL_GRADIENT_BUTTON"));
            angular = new JRadioButton(editor.strings.get("FILL_ANGULAR_GRADIENT_BUTTON"));
            pattern = new JRadioButton(editor.strings.get("FILL_FILE_BUTTON"));
            typeLabel = new JLabel(editor.strings.get("FILL_TYPE_LABEL"));
            // Minimum 2, maximum MAX_COLORS_IN_GRADIENT, initial value 2.
            colorSlider = new BetterSlider(2, MAX_COLORS_IN_GRADIENT, 2);
            // Runs only for user changes and only for the button that became selected. It maps the
            // selected radio button to a fill-type number with a null eventKey. Radial becomes 2
            // or 3 depending on the circular checkbox.
            typeListener = new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (editor.adjustingControls > 0) {
                        return;
                    }
                    // Switching radio buttons fires a deselect event for the old button as well as
                    // a select event for the new one; only the select event continues.
                    if (!((AbstractButton) e.getSource()).isSelected()) {
                        return;
                    }

                    Paint oldPaint = null;
                    Object leadingSelection = editor.selectionModel.getLeadingSelection();
                    if (leadingSelection instanceof Fillable) {
                        oldPaint = ((Fillable) leadingSelection).getFill();
                    }
                    if (oldPaint == null) {
                        oldPaint = editor.lastUsedColor1;
                    }
                    Paint newPaint = null;

                    // Fill types: 0 color, 1 linear, 2 circular, 3 radial, 4 angular
                    if (color.isSelected()) {
                        editor.setFillType(0, null);
                    } else {
                        if (linear.isSelected()) {
                            editor.setFillType(1, null);
                        } else if (radial.isSelected()) {
                            if (circular.isSelected()) {
                                editor.setFillType(2, null);
                            } else {
                                editor.setFillType(3, null);
                            }
                        } else if (angular.isSelected()) {
                            editor.setFillType(4, null);
                        } else if (pattern.isSelected()) {
                            gradientPanel.setVisible(false);
                            singleColorPanel.setVisible(false);
                            texturePanel.setVisible(true);
                            cyclic.setVisible(false);
                            circular.setVisible(false);
                            setPatternMode();
                        }
                    }
                    if (newPaint != null && !newPaint.getClass().equals(oldPaint.getClass())) {
                        try {
                            DocumentEditor docEditor = editor.docManager.getSelectedDocumentEditor();
                            SetFillAction action = new SetFillAction(docEditor, editor.selectionModel.getSelection(), newPaint, null);
                            docEditor.getActionManager().perform(action);
                        } catch (Exception e1) {
                            // Ignore it.
                        }
                    }
                }
            };

            // Handles the on/off buttons and the cyclic and circular checkboxes.
            itemListener = new ItemListener() {
                // Read when the listener is built, before on is selected, so it starts false.
                boolean wasSelected = on.isSelected();
                public void itemStateChanged(ItemEvent e) {
                    Paint newPaint = null;
                    if (e.getSource() == on || e.getSource() == off) {
                        boolean b = on.isSelected();
                        // Enabling the type buttons happens even during programmatic updates, so
                        // they follow the on/off state shown. Only the setFillActive call is
                        // skipped while adjustingControls is above 0.
                        if (b != wasSelected) {
                            color.setEnabled(b);
                            linear.setEnabled(b);
                            radial.setEnabled(b);
                            angular.setEnabled(b);
                            pattern.setEnabled(b);
                            typeLabel.setEnabled(b);
                            if (editor.adjustingControls == 0) {
                                editor.setFillActive(b);
                            }
                            wasSelected = b;
                        }
                    } else if (e.getSource() == cyclic) {
                        if (editor.adjustingControls > 0) {
                            return;
                        }

                        // Reached only for user clicks, because programmatic setSelected calls
                        // come while adjustingControls is raised.
                        editor.setFillCyclic(cyclic.isSelected());
                    } else if (e.getSource() == circular) {
                        if (editor.adjustingControls > 0) {
                            return;
                        }

                        editor.setFillCircular(circular.isSelected());
                    }

                    if (newPaint != null) {
                        try {
                            DocumentEditor docEditor = editor.docManager.getSelectedDocumentEditor();
                            SetFillAction action = new SetFillAction(docEditor, editor.selectionModel.getSelection(), newPaint, null);
                            docEditor.getActionManager().perform(action);
                        } catch (Exception e1) {
                            // Ignore it.
                        }
                    }
                }
            };
            // The table sits inside scrollPane, so the loop over direct children never reaches it;
            // the table and its header are therefore enabled explicitly. The panel's own flag is
            // not changed, because super is not called.
            gradientPanel = new JPanel(new GridBagLayout()) {
                public void setEnabled(boolean b) {
                    for (int a = 0; a < getComponentCount(); a++) {
                        Component c = getComponent(a);
                        c.setEnabled(b);
                    }
                    gradientColors.setEnabled(b);
                    gradientColors.getTableHeader().setEnabled(b);
                }
            };
            // Builds a texture paint from the file stored on the clicked thumbnail, the leading
            // selection's current fill and its bounds, if it has bounds. It applies the paint
            // through setFill only when the result is not null.
            patternActionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (e.getSource() instanceof JButton) {
                        JButton b = (JButton) e.getSource();
                        Object leadingSelection = editor.selectionModel.getLeadingSelection();

                        Paint newPaint;
                        Paint oldPaint = null;
                        if (leadingSelection instanceof Fillable) {
                            oldPaint = ((Fillable) leadingSelection).getFill();
                        }
                        Rectangle2D rectangle = null;
                        if (leadingSelection instanceof HasBounds) {
                            rectangle = ((HasBounds) leadingSelection).getBounds();
                        }
                        newPaint = SetFillAction.getTexturePaint((File) b.getClientProperty(FILE_KEY), oldPaint, rectangle, editor.simplePanel, false);

                        if (newPaint != null) {
                            editor.setFill(newPaint);
                        }
                    }
                }
            };
            set = new TreeSet(new Comparator() {
                public int compare(Object obj1, Object obj2) {
                    // Compares lower-cased names, so "a.png" sorts before "B.png". "Dots.png" and
                    // "dots.png" compare equal, and the TreeSet then keeps only the first of the
                    // two that was added.
                    return ((File) obj1).getName().toLowerCase().compareTo(((File) obj2).getName().toLowerCase());
                }

                public boolean equals(Object obj1, Object obj2) {
                    return ((File) obj1).getName().toLowerCase().equals(((File) obj2).getName().toLowerCase());
                }
            });
            // Thumbnail bounds used by filesModified's scaling, and the basis of the pattern
            // strip's 90-pixel height.
            paintButtonSize = new Dimension(50, 50);
            setLayout(new GridBagLayout());

            // Presses on the color-count slider and the gradient table set eventKey before their
            // changes reach the editor.
            MiscAWT.addMouseListenerFirst(colorSlider, editor.eventKeyMouseListener);
            colorSlider.addKeyListener(editor.eventKeyKeyListener);
            gradientColors.addMouseListener(editor.eventKeyMouseListener);
            gradientColors.addKeyListener(editor.eventKeyKeyListener);

            // Main grid: row 0 has the Fill label with the on and off buttons; the next rows have
            // the type label and the five type buttons, each two columns wide. Below them, full
            // width, come the gradient panel, the two checkboxes, the single-color panel and the
            // texture panel.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.weighty = 1;
            c.insets = normalInsets;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.EAST;
            c.insets = new Insets(3, 3, 3, 10);
            add(new JLabel(editor.strings.get("FILL_FILL_LABEL")), c);
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.insets = normalInsets;
            add(on, c);
            c.gridx++;
            add(off, c);
            texturePanel = new JPanel(new GridBagLayout());


            // Makes on and off mutually exclusive; a second group further down does the same for
            // the five type buttons.
            ButtonGroup group = new ButtonGroup();
            group.add(on);
            group.add(off);
            c.gridy++;

            c.gridx = 0;
            c.anchor = GridBagConstraints.EAST;
            c.insets = new Insets(14, 3, 3, 10);
            add(typeLabel, c);
            c.gridx++;
            c.gridwidth = 2;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(14, normalInsets.left, normalInsets.bottom, normalInsets.right);
            add(color, c);
            c.gridy++;
            c.insets = normalInsets;
            add(linear, c);
            c.gridy++;
            add(radial, c);
            c.gridy++;
            add(angular, c);
            c.gridy++;
            add(pattern, c);
            c.gridy++;

            c.gridx = 0;
            c.fill = GridBagConstraints.BOTH;
            c.weighty = 1;

            c.insets = new Insets(3, 10, 3, 3);
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.gridheight = 1;
            add(gradientPanel, c);
            c.gridy++;
            c.weighty = 0;
            add(cyclic, c);
            c.gridy++;
            add(circular, c);
            c.gridy++;
            c.weighty = 1;
            add(singleColorPanel, c);
            c.gridy++;
            c.weightx = 1;
            add(texturePanel, c);

            group = new ButtonGroup();
            group.add(color);
            group.add(linear);
            group.add(radial);
            group.add(angular);
            group.add(pattern);

            // Gradient section: a label, the color-count slider, then the scrolling color table,
            // which takes the extra height.
            c.gridx = 0;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridheight = 1;
            c.weightx = 1;
            c.weighty = 0;
            gradientPanel.add(new JLabel(editor.strings.get("FILL_COLOR_NUMBER_LABEL")), c);
            c.gridy++;
            gradientPanel.add(colorSlider, c);
            // Labels and ticks every 2 steps, so the scale reads 2, 4, 6, 8, 10 for the range from
            // 2 to 10.
            colorSlider.setLabelTable(colorSlider.createStandardLabels(2));
            colorSlider.setPaintTicks(true);
            colorSlider.setMinorTickSpacing(2);
            colorSlider.setPaintLabels(true);
            colorSlider.addChangeListener(changeListener);
            Dimension d = colorSlider.getPreferredSize();
            d.width = 40;
            colorSlider.setPreferredSize(d);

            c.gridy++;
            c.fill = GridBagConstraints.BOTH;
            c.weighty = 1;
            scrollPane = new JScrollPane(gradientColors);
            c.insets = new Insets(normalInsets.top, 0, normalInsets.bottom, 0);
            gradientPanel.add(scrollPane, c);

            useFileButton = new JButton(editor.strings.get("FILL_USE_FILE_BUTTON"));
            if (usingMac) {
                useFileButton.setUI(new PadButtonUI());
                useFileButton.setBorder(null);
            }
            useFileButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Opens the file choice for a texture, which is handled in the superclass,
                    // instead of using one of the listed patterns.
                    editor.chooseTexturePaintFile();
                }
            });
            // Texture section: the pattern-folder strip on top, then a preview label with the
            // preview panel two rows tall beside it, and the use-file button at the bottom left.
            c.gridx = 0;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            patterns = new JPanel(new FlowLayout());
            JScrollPane scrollingPatterns = new JScrollPane(patterns);
            patternPanel = new JPanel(new GridBagLayout());
            // 50 + 40 = 90 pixels high: one row of thumbnails plus room for the horizontal
            // scrollbar, which is always shown while the vertical scrollbar never is.
            scrollingPatterns.setMinimumSize(new Dimension(100, paintButtonSize.height + 40));
            scrollingPatterns.setPreferredSize(new Dimension(100, paintButtonSize.height + 40));
            texturePanel.add(patternPanel, c);
            c.gridy++;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.gridheight = 1;
            c.gridwidth = 1;
            texturePanel.add(new JLabel(editor.strings.get("FILL_PREVIEW_LABEL")), c);

            c.gridx++;
            c.gridheight = 2;
            c.fill = GridBagConstraints.BOTH;
            previewPanel = new PreviewPaintPanel();
            texturePanel.add(previewPanel, c);
            c.gridy++;
            c.gridx = 0;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.SOUTHWEST;
            c.gridheight = 1;
            texturePanel.add(useFileButton, c);

            scrollingPatterns.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
            scrollingPatterns.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;
            c.gridx = 0;
            c.gridy = 0;
            patternPanel.add(new JLabel(editor.strings.get("FILL_PATTERNS_FOLDER_LABEL")), c);
            c.gridy++;
            patternPanel.add(scrollingPatterns, c);

            // The same object renders and edits the color column, and likewise for the opacity
            // column below, so updatePanel can push values into whichever one is editing.
            tableCellColorWell = new TableCellColorWell(gradientColors);
            gradientColors.getColumnModel().getColumn(0).setCellEditor(tableCellColorWell);
            gradientColors.getColumnModel().getColumn(0).setCellRenderer(tableCellColorWell);

            // Opacity cells hold Floats limited to the range from 0 to 1.
            tableCellNumberSlider = new TableCellNumberSlider(gradientColors, new Float(0f), new Float(1f));

            gradientColors.getColumnModel().getColumn(1).setCellEditor(tableCellNumberSlider);
            gradientColors.getColumnModel().getColumn(1).setCellRenderer(tableCellNumberSlider);
            // Turns edited cells into editor calls: column 0 gives setColor and column 1 gives
            // setOpacity, for each row in the event's range. Row insertions and deletions report
            // all columns and fall through, as do header events. Editing row 2's opacity to 0.4
            // sends setOpacity(2, 0.4, eventKey).
            tableModel.addTableModelListener(new TableModelListener() {
                public void tableChanged(TableModelEvent e) {
                    // updatePanel's own setValueAt calls arrive while adjustingControls is raised
                    // and are dropped here.
                    if (editor.adjustingControls > 0) {
                        return;
                    }

                    int column = e.getColumn();
                    int row = e.getFirstRow();
                    int last = e.getLastRow();
                    if (column == 0 && row != TableModelEvent.HEADER_ROW) {
                        for (int a = row; a <= last; a++) {
                            editor.setColor (a, (Color) gradientColors.getValueAt(a, column), editor.eventKey);
                        }
                        return;
                    } else if (column == 1 && row != TableModelEvent.HEADER_ROW) {
                        for (int a = row; a <= last; a++) {
                            editor.setOpacity (a, (Float)gradientColors.getValueAt(a, column), editor.eventKey);
                        }
                        return;
                    }
                }
            });
            d = scrollPane.getPreferredSize();
            // Sized for about three rows plus the header. With 16-pixel rows and a header that
            // reports height 0 before layout, the result is 16*3 + 30 + 5 = 83 pixels.
            d.height = Math.max(gradientColors.getRowHeight(), 15) * 3 + Math.max(30, gradientColors.getTableHeader().getHeight()) + 5;
            d.width = 100;
            scrollPane.setPreferredSize(d);
            scrollPane.getViewport().setBackground(UIManager.getColor("Panel.background"));
            // Checked before itemListener is attached, so this initial state sends no
            // setFillCircular call.
            circular.setSelected(true);
            gradientColors.getTableHeader().setReorderingAllowed(false);
            gradientColors.getTableHeader().setResizingAllowed(false);

            singleColorPanel.colorWell.addActionListener(colorWellListener);
            singleColorPanel.slider.addChangeListener(changeListener);
            on.addItemListener(itemListener);
            off.addItemListener(itemListener);
            cyclic.addItemListener(itemListener);
            circular.addItemListener(itemListener);
            pattern.addItemListener(itemListener);
            angular.addItemListener(itemListener);

            // itemListener is already attached, so selecting on here runs it. Because
            // adjustingControls is 0 during construction, that also calls setFillActive(true).
            // typeListener is attached only after color is selected, so the initial type sends no
            // setFillType call.
            on.setSelected(true);
            color.setSelected(true);
            color.addItemListener(typeListener);
            linear.addItemListener(typeListener);
            radial.addItemListener(typeListener);
            angular.addItemListener(typeListener);
            pattern.addItemListener(typeListener);

            // Gives the table as many rows as the slider's initial value, 2. Since
            // adjustingControls is 0 and no press has happened yet, this also calls
            // setNumberOfColors(2) with a null eventKey.
            changeListener.stateChanged(new ChangeEvent(colorSlider));
            // Fixes the color column at the well's preferred width plus 2, so it neither grows nor
            // shrinks.
            gradientColors.getColumnModel().getColumn(0).setMaxWidth(2 + tableCellColorWell.getPreferredWidth());
            gradientColors.getColumnModel().getColumn(0).setMinWidth(2 + tableCellColorWell.getPreferredWidth());

            gradientColors.setAutoscrolls(false);
            // Last step, because the file listener uses the set, the strip panel, the button size
            // and the thumbnail listener built above.
            loadPatterns();
        }

        /**
         * Selecting the pattern button runs typeListener, which shows the texture section unless a
         * programmatic update is in progress. Its own call back here then finds pattern already
         * selected and stops.
         */
        public void setPatternMode() {
            if (!pattern.isSelected()) {
                pattern.setSelected(true);
            }
        }

        /**
         * Copies the leading selection's on/off state and the editor's paint into the controls. It
         * is called from the editor's updatePanel, so the listeners that check adjustingControls
         * make no editor calls here.
         */
        public void updatePanel() {
            Object obj = editor.selectionModel.getLeadingSelection();
            boolean fillActive = true;
            if (obj instanceof HasOptionalFill) {
                HasOptionalFill h = (HasOptionalFill) obj;
                fillActive = h.isFillActive();

                if (fillActive) {
                    on.setSelected(true);
                } else {
                    off.setSelected(true);
                }
                on.setEnabled(true);
                off.setEnabled(true);
            } else {
                on.setSelected(true);
                on.setEnabled(false);
                off.setEnabled(false);
            }

            Paint p = editor.getPaint();
            // With no paint, the type controls and table keep whatever they showed before.
            if (p == null) {
                return;
            }
            
            if (p instanceof Color)
            {
                color.setSelected(true);
                singleColorPanel.setColor ((Color) p);
                singleColorPanel.setVisible (true);
                singleColorPanel.setEnabled (fillActive);
                gradientPanel.setVisible (false);
                texturePanel.setVisible (false);
                cyclic.setVisible (false);
                circular.setVisible (false);
                // A solid color becomes a one-stop array, so the loop below writes only table row
                // 0.
                colors = new Color[]{(Color) p};
            } else if (p instanceof GradientPaintExt) {
                colors = ((GradientPaintExt) p).getColors();
                    linear.setSelected(true);
                    singleColorPanel.setVisible(false);
                    gradientPanel.setVisible(true);
                    gradientPanel.setEnabled(fillActive);
                    texturePanel.setVisible(false);
                    cyclic.setVisible(true);
                    cyclic.setEnabled(fillActive);
                    circular.setVisible(false);
                    cyclic.setSelected(((GradientPaintExt) p).isCyclic());
                    // setValue resizes the table to the gradient's stop count through
                    // changeListener, before the loop below writes the rows; setNumberOfColors is
                    // skipped because adjustingControls is raised.
                    colorSlider.setValue(((GradientPaintExt) p).getColors().length);
            } else if (p instanceof CircularGradientPaintExt) {
                colors = ((CircularGradientPaintExt) p).getColors();
                    radial.setSelected(true);
                    singleColorPanel.setVisible(false);
                    gradientPanel.setVisible(true);
                    gradientPanel.setEnabled(fillActive);
                    texturePanel.setVisible(false);
                    cyclic.setVisible(false);
                    circular.setVisible(true);
                    circular.setEnabled(fillActive);
                    // Matches typeListener's mapping: a circular gradient shows radial with
                    // circular checked (type 2), and a plain radial gradient shows it unchecked
                    // (type 3).
                    circular.setSelected(true);
                    colorSlider.setValue(((CircularGradientPaintExt) p).getColors().length);
            } else if (p instanceof RadialGradientPaintExt) {
                colors = ((RadialGradientPaintExt) p).getColors();
                    radial.setSelected(true);
                    gradientPanel.setVisible(true);
                    gradientPanel.setEnabled(fillActive);
                    singleColorPanel.setVisible(false);
                    texturePanel.setVisible(false);
                    cyclic.setVisible(false);
                    circular.setVisible(true);
                    circular.setEnabled(fillActive);
                    circular.setSelected(false);
                    colorSlider.setValue(((RadialGradientPaintExt) p).getColors().length);
            } else if (p instanceof AngularGradientPaint) {
                colors = ((AngularGradientPaint) p).getColors();
                    angular.setSelected(true);
                    gradientPanel.setVisible(true);
                    gradientPanel.setEnabled(fillActive);
                    singleColorPanel.setVisible(false);
                    texturePanel.setVisible(false);
                    cyclic.setVisible(false);
                    circular.setVisible(false);
                    colorSlider.setValue(((AngularGradientPaint) p).getColors().length);
            } else if (p instanceof IsTexturePaint) {
                // Textures have no stops, so the loop below writes nothing and only the repaint
                // runs.
                colors = new Color[0]; // no colors
                    pattern.setSelected(true);
                    texturePanel.setEnabled(fillActive);
                    gradientPanel.setVisible(false);
                    singleColorPanel.setVisible(false);
                    texturePanel.setVisible(true);
                    cyclic.setVisible(false);
                    circular.setVisible(false);
            } else if (p != null) {
                // Any other paint class ends the update with an exception, after the on/off state
                // has been set.
                throw new RuntimeException("Unexpected paint: " + p.getClass().getName());
            }
            
            if (colors != null)
            {
                // Bounded by both arrays, so at most MAX_COLORS_IN_GRADIENT rows are written. A
                // stop with alpha 51 gives opacity 0.2 and an opaque well color. When the row is
                // being edited, the live editor component is updated too, so the edit shows the
                // new value.
                for (int a = 0; a < Math.min(opacity.length, colors.length); a++)
                {
                    opacity[a] = colors[a].getAlpha() / 255f;
                    colors[a] = new Color(colors[a].getRed(), colors[a].getGreen(), colors[a].getBlue());
                    gradientColors.setValueAt (colors[a], a, 0);
                    if (a == gradientColors.getEditingRow())
                    {
                        if (gradientColors.getEditingColumn() == 0)
                        {
                            tableCellColorWell.setEditingColor(colors[a]);
                        } else
                        {
                            tableCellNumberSlider.setEditingValue(new Float(opacity[a]));
                        }
                    }
                    gradientColors.setValueAt (new Float(opacity[a]), a, 1);
                }
                gradientColors.repaint();
            }
        }
    }

    /**
     * Compact panel shown through getPanel: a fill checkbox or label, a type combo box, and two
     * cards, one with the first and last color wells and one with the texture preview and file
     * button.
     */
    static class SimplePanel extends JPanel
    {
        ColorWell colorWell1;
        ColorWell colorWell2;
        ActionListener colorWellActionListener;
        JPanel gradientPanel;
        JPanel otherPanel;
        JButton edit1;
        JButton edit2;
        JLabel fillLabel;
        JCheckBox fillCheckbox;
        JComboBox comboBox;
        JLabel colorWellLabel1;
        JLabel colorWellLabel2;
        JLabel colorLabel;
        JLabel linearLabel;
        JLabel radialLabel;
        JLabel angularLabel;
        JLabel patternLabel;
        CardLayout cardLayout;
        JPanel changingPanel;
        JButton useFileButton;
        PreviewPaintPanel previewPanel;

        final TwistFillableEditor editor;

        /**
         * The fill checkbox appears only when a fill is optional, and then mirrors isFillActive,
         * while the controls are enabled through MiscAWT.setEnabled. When a fill is required, a
         * plain label replaces the checkbox.
         */
        public void updatePanel() {
            Paint p = editor.getPaint();

            // properly deal with whether a fill is required...
            if (editor.isFillRequired()) {
                fillLabel.setVisible(true);
                fillCheckbox.setVisible(false);
                MiscAWT.setEnabled(this, true, new Component[]{fillLabel});
            } else {
                fillLabel.setVisible(false);
                fillCheckbox.setVisible(true);
                fillCheckbox.setSelected(editor.isFillActive());
                MiscAWT.setEnabled(this, editor.isFillActive(), new Component[]{fillCheckbox, edit1, edit2});
            }

            // Selecting the combo item runs the combo listener, which switches the card;
            // adjustingControls is raised, so no setFillType call follows. For gradients the wells
            // show the first and last stops: with 4 stops, colors[0] and colors[3].
            if (p instanceof Color) {
                comboBox.setSelectedItem(colorLabel);

                colorWell1.setColor((Color) p);
                colorWell2.setColor((Color) p);
            } else if (p instanceof GradientPaintExt) {
                comboBox.setSelectedItem(linearLabel);

                GradientPaintExt g = (GradientPaintExt) p;
                Color[] colors = g.getColors();
                colorWell1.setColor(colors[0]);
                colorWell2.setColor(colors[colors.length - 1]);
            } else if (p instanceof RadialGradientPaintExt) {
                comboBox.setSelectedItem(radialLabel);

                RadialGradientPaintExt g = (RadialGradientPaintExt) p;
                Color[] colors = g.getColors();
                colorWell1.setColor(colors[0]);
                colorWell2.setColor(colors[colors.length - 1]);
            } else if (p instanceof CircularGradientPaintExt) {
                comboBox.setSelectedItem(radialLabel);

                CircularGradientPaintExt g = (CircularGradientPaintExt) p;
                Color[] colors = g.getColors();
                colorWell1.setColor(colors[0]);
                colorWell2.setColor(colors[colors.length - 1]);
            } else if (p instanceof AngularGradientPaint) {
                comboBox.setSelectedItem(angularLabel);

                AngularGradientPaint g = (AngularGradientPaint) p;
                Color[] colors = g.getColors();
                colorWell1.setColor(colors[0]);
                colorWell2.setColor(colors[colors.length - 1]);
            } else {
                comboBox.setSelectedItem(patternLabel);
            }
            editor.lastUsedColor1 = colorWell1.getColor();
            editor.lastUsedColor2 = colorWell2.getColor();
        }

        public SimplePanel(TwistFillableEditor editor) {
            super(new GridBagLayout());
            this.editor = editor;
            colorWell1 = new ColorWell(Color.black);
            colorWell2 = new ColorWell(Color.black);
            // Sends the first well as color -3 and the second as -4, tagged with the press that
            // opened the well.
            colorWellActionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (editor.adjustingControls > 0) {
                        return;
                    }

                    // -3: the main color, -4: the second color
                    if (e.getSource() == colorWell1) {
                        editor.setColor (-3, colorWell1.getColor(), editor.eventKey);
                    } else if (e.getSource() == colorWell2) {
                        editor.setColor (-4, colorWell2.getColor(), editor.eventKey);
                    }
                }
            };
            edit1 = new JButton(editor.strings.get("FILL_EDIT_BUTTON"));
            edit2 = new JButton(editor.strings.get("FILL_EDIT_BUTTON"));
            fillLabel = new JLabel(editor.strings.get("FILL_FILL_LABEL"));
            fillCheckbox = new JCheckBox(editor.strings.get("FILL_FILL_LABEL"));
            useFileButton = new JButton(editor.strings.get("FILL_USE_FILE_BUTTON"));

            previewPanel = new PreviewPaintPanel();
            colorWell1.addActionListener(colorWellActionListener);
            colorWell2.addActionListener(colorWellActionListener);
            colorWell1.addMouseListener(editor.eventKeyMouseListener);
            colorWell2.addMouseListener(editor.eventKeyMouseListener);
            colorWell1.addKeyListener(editor.eventKeyKeyListener);
            colorWell2.addKeyListener(editor.eventKeyKeyListener);

            colorLabel = new JLabel(editor.strings.get("FILL_COLOR_POPUP"), Tech4Learning.getIcon("twist/resources/solidColor.png"), SwingConstants.LEADING);
            linearLabel = new JLabel(editor.strings.get("FILL_LINEAR_POPUP"), Tech4Learning.getIcon("twist/resources/linearGradient.png"), SwingConstants.LEADING);
            radialLabel = new JLabel(editor.strings.get("FILL_RADIAL_POPUP"), Tech4Learning.getIcon("twist/resources/radialGradient.png"), SwingConstants.LEADING);
            angularLabel = new JLabel(editor.strings.get("FILL_ANGULAR_POPUP"), Tech4Learning.getIcon("twist/resources/angularGradient.png"), SwingConstants.LEADING);
            patternLabel = new JLabel(editor.strings.get("FILL_FILE_POPUP"), Tech4Learning.getIcon("twist/resources/otherFill.png"), SwingConstants.LEADING);

            comboBox = new JComboBox();
            comboBox.addItem(colorLabel);
            comboBox.addItem(linearLabel);
            comboBox.addItem(radialLabel);
            comboBox.addItem(angularLabel);
            comboBox.addItem(patternLabel);
            // Switches the card and the enabled wells to match the chosen type, then sends the
            // type with eventKey. Radial always sends 2, the circular kind, and the simple panel
            // never sends type 3. When the fill is inactive it returns first, so the card does not
            // change.
            comboBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (e.getSource() == comboBox) {
                        Object obj = comboBox.getSelectedItem();
                        Paint newPaint = null;
                        if (!editor.isFillActive()) {
                            return;
                        }

                        // Fill types: 0 color, 1 linear, 2 circular, 4 angular
                        if (obj == colorLabel) {
                            // A solid color needs only the first well, so the second well and its
                            // label are disabled.
                            cardLayout.show(changingPanel, gradientKey);
                            colorWellLabel2.setEnabled(false);
                            colorWell2.setEnabled(false);
                            colorWellLabel1.setEnabled(true);
                            colorWell1.setEnabled(true);
                            edit1.setEnabled(true);
                            if (editor.adjustingControls == 0) {
                                editor.setFillType(0, editor.eventKey);
                            }

                        } else if (obj == linearLabel) {
                            cardLayout.show(changingPanel, gradientKey);
                            colorWellLabel2.setEnabled(true);
                            colorWell2.setEnabled(true);
                            colorWellLabel1.setEnabled(true);
                            colorWell1.setEnabled(true);
                            edit1.setEnabled(true);
                            if (editor.adjustingControls == 0) {
                                editor.setFillType(1, editor.eventKey);
                            }

                        } else if (obj == angularLabel) {
                            cardLayout.show(changingPanel, gradientKey);
                            colorWellLabel2.setEnabled(true);
                            colorWell2.setEnabled(true);
                            colorWellLabel1.setEnabled(true);
                            colorWell1.setEnabled(true);
                            edit1.setEnabled(true);
                            if (editor.adjustingControls == 0) {
                                editor.setFillType(4, editor.eventKey);
                            }

                        } else if (obj == radialLabel) {
                            cardLayout.show(changingPanel, gradientKey);
                            colorWellLabel2.setEnabled(true);
                            colorWell2.setEnabled(true);
                            colorWellLabel1.setEnabled(true);
                            colorWell1.setEnabled(true);
                            edit1.setEnabled(true);
                            if (editor.adjustingControls == 0) {
                                editor.setFillType(2, editor.eventKey);
                            }

                        } else if (obj == patternLabel) {
                            // The pattern choice only switches cards and selects the pattern type
                            // in the detailed panel; the fill changes once a texture is chosen.
                            cardLayout.show(changingPanel, otherKey);
                            editor.detailedPanel.setPatternMode();
                        }

                        if (newPaint != null) {
                            try {
                                DocumentEditor docEditor = editor.docManager.getSelectedDocumentEditor();
                                SetFillAction action = new SetFillAction(docEditor, docEditor.getSelectionModel().getSelection(), newPaint, editor.eventKey);
                                docEditor.getActionManager().perform(action);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                }
            });
            // An ActionListener runs on clicks and not on setSelected, so updatePanel's
            // setSelected call does not send setFillActive back to the editor.
            fillCheckbox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    editor.setFillActive(fillCheckbox.isSelected());
                }
            });
            GridBagConstraints c = new GridBagConstraints();

            // Top row: fill label, fill checkbox, combo box, then an empty panel that takes the
            // spare width and pushes them to the left.
            JPanel mini = new JPanel(new GridBagLayout());
            c.weightx = 0;
            c.weighty = 1;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            c.gridx = 0;
            c.gridy = 0;
            c.insets = normalInsets;
            mini.add(fillLabel, c);
            c.gridx++;
            mini.add(fillCheckbox, c);
            c.gridx++;
            mini.add(comboBox, c);
            c.gridx++;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            mini.add(new JPanel(), c);

            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.weighty = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(0, 0, 0, 0);
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 0;
            add(mini, c);
            c.gridy++;
            c.weighty = 1;
            c.fill = GridBagConstraints.BOTH;
            // The cards share one area; only the card named by gradientKey or otherKey is visible.
            cardLayout = new CardLayout();
            changingPanel = new JPanel(cardLayout);
            this.add(changingPanel, c);

            // Hidden until updatePanel finds that a fill is required.
            fillLabel.setVisible(false);
            // Color card: the first-color row, then the last-color row with a stretching filler
            // and the Edit button pushed to the right.
            gradientPanel = new JPanel(new GridBagLayout());
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.NONE;
            c.insets = indentInsets;
            colorWellLabel1 = new JLabel(editor.strings.get("FILL_FIRST_COLOR"));
            colorWellLabel2 = new JLabel(editor.strings.get("FILL_LAST_COLOR"));
            gradientPanel.add(colorWellLabel1, c);
            c.gridx++;
            c.weightx = 0;
            c.insets = normalInsets;
            gradientPanel.add(colorWell1, c);
            c.gridy++;
            c.gridx = 0;
            c.weightx = 0;
            c.insets = indentInsets;
            gradientPanel.add(colorWellLabel2, c);
            c.gridx++;
            c.weightx = 0;
            c.insets = normalInsets;
            gradientPanel.add(colorWell2, c);
            c.gridx++;
            c.weightx = 1;
            gradientPanel.add(new JPanel(), c);
            c.gridx++;
            c.anchor = GridBagConstraints.EAST;
            c.weightx = 0;
            gradientPanel.add(edit1, c);
            changingPanel.add(gradientPanel, gradientKey);

            // Texture card: a preview label above the use-file button, the preview panel beside
            // them, and the second Edit button on the right.
            otherPanel = new JPanel(new GridBagLayout());
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 1;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            c.insets = indentInsets;
            otherPanel.add(new JLabel(editor.strings.get("FILL_PREVIEW_LABEL")), c);
            c.gridy++;
            otherPanel.add(useFileButton, c);
            c.gridx++;
            c.gridy = 0;
            // A gridheight of 0 equals GridBagConstraints.REMAINDER, so the preview spans down to
            // the last row.
            c.gridheight = 0;
            c.fill = GridBagConstraints.BOTH;
            c.insets = new Insets(0, 0, 0, 0);
            c.weightx = 1;
            otherPanel.add(previewPanel, c);
            c.gridx++;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;
            c.weightx = 0;
            otherPanel.add(edit2, c);
            changingPanel.add(otherPanel, otherKey);

            // Like the pattern thumbnails, but it passes no file. A VisualMember's bounds come
            // from getBounds(false); other HasBounds objects use getBounds().
            useFileButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Paint newPaint = null;
                    Paint oldPaint = null;
                    Rectangle2D rectangle = null;
                    Object obj = editor.selectionModel.getLeadingSelection();
                    if (obj instanceof HasBounds) {
                        if (obj instanceof VisualMember)
                        {
                            rectangle = ((VisualMember)obj).getBounds(false);
                        } else
                        {
                            rectangle = ((HasBounds) obj).getBounds();
                        }
                    }
                    if (obj instanceof Fillable) {
                        oldPaint = ((Fillable) obj).getFill();
                    }
                    newPaint = SetFillAction.getTexturePaint(null, oldPaint, rectangle, editor.simplePanel, false);
                    if (newPaint != null) {
                        editor.setFill(newPaint);
                    }
                }
            });
            useFileButton.setFont(preferedFont);
            edit1.setFont(preferedFont);
            edit2.setFont(preferedFont);
            comboBox.setFont(preferedFont);
            colorLabel.setFont(preferedFont);
            linearLabel.setFont(preferedFont);
            radialLabel.setFont(preferedFont);
            angularLabel.setFont(preferedFont);
            patternLabel.setFont(preferedFont);

            // On Mac the buttons use PadButtonUI and have no border.
            if (usingMac) {
                useFileButton.setUI(new PadButtonUI());
                useFileButton.setBorder(null);
                edit1.setUI(new PadButtonUI());
                edit1.setBorder(null);
                edit2.setUI(new PadButtonUI());
                edit2.setBorder(null);
            }
            edit1.addActionListener(editor.showDetailedPanelListener);
            edit2.addActionListener(editor.showDetailedPanelListener);
            comboBox.setRenderer(getLabelCellRenderer());

            // The first item added to the combo box is already selected; raising the counter keeps
            // any listener run from this call from sending setFillType during construction.
            editor.adjustingControls++;
            comboBox.setSelectedItem(colorLabel);
            editor.adjustingControls--;
        }
    }

    /**
     * Only the compact panel is handed out; the detailed panel is reached through the displayer.
     */
    public JPanel getPanel() {
        return simplePanel;
    }

    /**
     * With no document open the result is black. While a text box is being edited, the result is
     * the value stored under "fill." plus the VisualTextBox class name, with black as the default;
     * otherwise the superclass decides.
     */
    public Paint getPaint() {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        if (docEditor == null) {
            return Color.black;
        }
        if (isEditingTextBox()) {
            String key = "fill." + VisualTextBox.class.getName();
            return (Paint) docEditor.get(key, Color.black);
        } else {
            return super.getPaint();
        }
    }

    /**
     * Records p under "fill." plus the lead fillable's class name. For a VisualTextBox this is the
     * same key getPaint reads. While a text box is being edited, focus goes back to the canvas
     * instead of applying the fill through the superclass. It does nothing when there is no
     * document or no lead fillable.
     */
    public void setFill(Paint p) {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        if (docEditor == null) {
            return;
        }
        Object obj = getLeadFillable();
        if (obj == null) {
            return;
        }
        docEditor.set("fill." + obj.getClass().getName(), p);
        if (isEditingTextBox()) {
            twistFrame.getVisualCanvasPanel().getContentPanel().requestFocus();
        } else {
            super.setFill(p);
        }
    }


	/**
	 * Stores c under the lead fillable's class key whatever the stop index i. While a text box is
	 * being edited, it returns false and schedules the focus return instead of calling the
	 * superclass.
	 */
	public boolean setColor(int i, Color c, Object eventKey) {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        if (docEditor == null) {
            return false;
        }
        Object obj = getLeadFillable();
        if (obj == null) {
            return false;
        }
        String key = "fill." + obj.getClass().getName();
        docEditor.set(key, c);
        if (isEditingTextBox()) {
            shiftFocusTime = System.currentTimeMillis();
            SwingUtilities.invokeLater(shiftFocusRunnable);
            return false;
        } else {
            return super.setColor(i, c, eventKey);
        }
    }

    // Returns focus to the canvas once no color change has happened for 400 ms
    private Runnable shiftFocusRunnable = new Runnable()
    {
        // Re-queues itself until 400 ms have passed since the last setColor: a color set at time
        // 1000 ms is still waiting at 1150 ms and focus moves at 1400 ms or later. Each further
        // setColor resets the wait.
        public void run() {
            if (System.currentTimeMillis() - shiftFocusTime < 400) {
                SwingUtilities.invokeLater(this);
            } else {
                twistFrame.getVisualCanvasPanel().getContentPanel().requestFocus();
            }
        }
    };

    /**
     * Raising the counter around both refreshes makes every listener that checks it skip its
     * editor calls, so showing the paint does not write it back. Either panel may be null if this
     * runs before the constructor assigns it, and the checks skip it.
     */
    public void updatePanel() {
        adjustingControls++;
        if (simplePanel != null) {
            simplePanel.updatePanel();
        }
        if (detailedPanel != null) {
            detailedPanel.updatePanel();
        }
        adjustingControls--;
    }

    /**
     * A counter rather than a flag, so nested increments and decrements keep the guarded state
     * until the outermost update ends; any value above 0 means the controls are being set by code.
     */
    int adjustingControls = 0;
    static long paintCtr = 0, totalPaintTime = 0;
}
