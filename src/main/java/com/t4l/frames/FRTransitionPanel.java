package com.t4l.frames;

import com.t4l.UserFriendlyException;
import com.t4l.action.Action;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.animation.Animation;
import com.t4l.editor.Editor;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.swing.AnimationPanel;
import com.t4l.swing.ColorWell;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.transition.BasicTransitionAnimation;
import com.t4l.transition.TransitionAnimation;
import com.t4l.transition.TransitionManager;
import com.t4l.tree.SelectableObject;
import com.t4l.util.Strings;
import com.t4l.util.TreeNodeComparator;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Edit/Transitions panel in the Frame Render Editor.
 */
public class FRTransitionPanel extends JPanel {

    /**
     * Strings. *
     */
    Strings strings = FRWindow.strings;

    /**
     * Shows the preview animation. *
     */
    AnimationPanel preview = new AnimationPanel(null, true, true);

    /**
     * The application window. *
     */
    FRWindow w;

    /**
     * List of 'normal' transitions. *
     */
    JList transitions = new JList();

    /**
     * Option for the current transition. *
     */
    JComboBox options = new JComboBox();

    /**
     * Transitions label. *
     */
    JLabel transitionsLabel = new JLabel(strings.get("TransitionsLabel"));

    /**
     * Options label. *
     */
    JLabel optionsLabel = new JLabel(strings.get("TransitionsOptionsLabel"));

    /**
     * Preview label. *
     */
    JLabel previewLabel = new JLabel(strings.get("TransitionsPreviewLabel"));

    /**
     * Duration label. *
     */
    JLabel durationLabel = new JLabel(strings.get("TransitionsDurationLabel"));

    /**
     * Field for entering duration, seconds. *
     */
    FloatPanel durationField = new FloatPanel(5, 0.1f, 60f, 1f, 0.1f);

    /**
     * Whether background color should be used. *
     */
    JCheckBox backgroundButton = new JCheckBox(strings.get("TransitionsBackgroundButton"));

    /**
     * Background color. *
     */
    ColorWell background = new ColorWell(Color.black);

    /**
     * Normal insets. *
     */
    Insets normalInsets = new Insets(3, 3, 3, 3);

    /**
     * Panel wrapping the preview. *
     */
    JPanel previewPanel = new JPanel();

    /**
     * Insets to indent. *
     */
    Insets indentInsets = new Insets(3, 10, 3, 3);

    /**
     * Executes the transition. *
     */
    JButton apply = new JButton(strings.get("TransitionsApplyButton"));

    /**
     * Constructor for FRTransitionPanel.
     */
    public FRTransitionPanel(FRWindow w) {
        super(new GridBagLayout());
        this.w = w;

        // The transition manager is initialized before updateTransitions reads its names later in
        // this constructor.
        TransitionManager.initialize();

        GridBagConstraints c = new GridBagConstraints();

        // Labels get 4 extra top pixels to line up with the text inside the components beside
        // them.
        Insets leftInsets = new Insets(normalInsets.top + 4, normalInsets.left, normalInsets.bottom, normalInsets.right);

        // transitions, options, duration region
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridwidth = 1;
        c.weighty = 0;
        c.insets = normalInsets;

        JScrollPane scrollPane = new JScrollPane(transitions);
        transitions.setVisibleRowCount(5);
        transitions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // transitions list
        c.insets = leftInsets;
        add(transitionsLabel, c);
        c.gridx++;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = normalInsets;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        add(scrollPane, c);

        c.gridy++;
        c.gridx = 0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = leftInsets;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        add(optionsLabel, c);
        c.gridx++;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = normalInsets;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0;
        add(options, c);

        c.gridy++;
        c.gridx = 0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = leftInsets;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        add(durationLabel, c);
        c.gridx++;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = normalInsets;
        JPanel durationPanel = new JPanel(new GridBagLayout());
        add(durationPanel, c);

        c.gridy++;
        c.gridx = 0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = leftInsets;
        add(backgroundButton, c);
        c.gridx++;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = normalInsets;
        add(background, c);

        c.gridy++;
        c.gridx = 0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = leftInsets;
        add(previewLabel, c);
        c.gridx++;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = normalInsets;
        add(previewPanel, c);

        // fluff
        c.gridx++;
        // A transparent spacer is added after the preview in the same row.
        final JComponent fluff = new JComponent() { };
        fluff.setOpaque(false);
        c.weightx = 0;
        add(fluff, c);

        c.gridx = 0;
        c.gridy++;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.CENTER;
        add(apply, c);

        // create actions for all swing listeners
        durationField.addChangeListener(durationListener);
        previewPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
        previewPanel.setLayout(new GridBagLayout());
        c.insets = new Insets(0, 0, 0, 0);
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        c.anchor = GridBagConstraints.CENTER;
        previewPanel.add(preview, c);

        background.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Programmatic changes made during updateOptions are ignored. Picking a color also
                // ticks the background box, since a chosen color would otherwise have no effect.
                if (adjusting > 0) {
                    return;
                }
                backgroundButton.setSelected(true);
                updatePreview();
            }
        });

        backgroundButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (adjusting > 0) {
                    return;
                }
                updatePreview();
            }
        });
        // set the background color from previous values
        background.setColor(PreferenceManager.roaming.getColor("Frames.frameBackground", Color.black));
        backgroundButton.setSelected(true);

        transitions.addListSelectionListener(new ListSelectionListener() {
            int lastSelectedIndex = 0;

            public void valueChanged(ListSelectionEvent e) {
                if (adjusting > 0) {
                    return;
                }

                // do not allow an empty selection
                int i = transitions.getSelectedIndex();
                // If the selection is cleared, the last valid index is restored so a transition is
                // always selected.
                if (i < 0) {
                    transitions.setSelectedIndex(lastSelectedIndex);
                    return;
                }
                lastSelectedIndex = i;
                updateOptions();
            }
        });

        options.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (adjusting > 0) {
                    return;
                }
                updateOptions();
            }
        });
        // This runs after the listeners are registered so that the initial selection fires
        // updateOptions and fills the options box.
        updateTransitions();

        apply.addActionListener(actionListener);

        // fonts
        Editor.setFont(this,Editor.preferedFont,null);

        // gridbagify the durationField
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(0, 0, 0, 4);
        c.gridwidth = 1;
        durationPanel.add(durationField, c);
        c.gridx++;
        c.weightx = 1.0;
        durationPanel.add(new JPanel(), c);
    }

    /**
     * Applies the transition when the apply button is pressed.
     */
    ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                applyTransition();
            }
        };

    /**
     * Shows this panel in the editing panel and refreshes the preview.
     */
    public void activate() {
        // Clearing the last key forces the preview to rebuild even if the configuration is
        // unchanged since the panel was last shown.
        lastKey = "";

        w.deselectText.run();
        // The source canvases are fixed before the panel is shown, and updatePreview returns early
        // unless the panel is showing, so the final call is what actually builds the preview.
        tweakSelection();
        w.editingPanel.showPanel(this, "transitions", strings.get("TransitionsTitle"));
        updatePreview();
    }

    /**
     * Applies the transition to the animation document.
     */
    public void applyTransition() {
        // The work runs on a separate thread so the feedback monitor can update while frames are
        // rendered.
        Thread thread = new Thread() {
                public void run() {
                	
                	// warn before a live motion transition
                	if (sourceCanvases.length>2) {
                		final String key = "messageDialog.transition.alter.warning";
                		
                        // show a message
                        int choice = MessageDialog.showDialog(
                        		w,
                        		MessageDialog.WARNING_TITLE_TEXT,
                        		MessageDialog.WARNING_ICON,
                        		FRWindow.strings.get("LIVE_MOTION_WARNING"),
                        		null,
                        		new String[] {
                        				MessageDialog.YES_TEXT,
                        				MessageDialog.NO_TEXT
                        		}, null, null,
                        		"transition.alter.warning",
                                true
                       		);
                        
                        // Choice 1 is "No" and -1 means the dialog was closed; either one cancels
                        // the apply.
                        if (choice == 1 || choice == -1) {
                            // they don't want this.
                            PreferenceManager.roaming.remove(key);
                        	return;
                        } else {
                            // keep a record of it
                            PreferenceManager.roaming.setInt(key, 0);
                        }
                	}

                    // generate the animation
                    Dimension d = new Dimension(w.visualRoot.getWidth(), w.visualRoot.getHeight());
                    // The render uses the full visual root size with no end delay, unlike the
                    // preview, which pads the end by 2 seconds.
                    Animation animation = getAnimation(d, 0);

                    // render the animation
                    FeedbackMonitor monitor = w.showFeedbackMonitor(strings.get("TransitionsRenderingFrames"), strings.get("TransitionsDialogTitle"));
                    try {
                        Color bkgnd = background.getColor();
                        // An unchecked background box renders with no background color.
                        if (!backgroundButton.isSelected()) {
                            bkgnd = null;
                        }
                        VisualCanvasGroup group =
                            new VisualCanvasGroup(
                                animation,
                                monitor,
                                d,
                                null,
                                bkgnd,
                                true
                            );
                        // The group is tagged as a transition group.
                        group.setValue("transition", Boolean.TRUE);

                        // tweak image filters if the root has
                        // been "chromakeyed"
                        SelectableObject realRoot = (SelectableObject)w.visualRoot.getRoot();
                        Object rootFilter = realRoot.getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
                        if ((rootFilter != null) && (rootFilter instanceof Chromakey)) {
                            final Chromakey projectFilter = (Chromakey)rootFilter;
                            // When the project root is chromakeyed, every child on each new canvas
                            // gets its own copy of the filter with keying turned off.
                            if (projectFilter.isChromaKeying()) {
                                final VisualCanvas[] canvases = group.getAllCanvases();
                                for (int i = 0; i < canvases.length; i++) {
                                    for (int child=0;child<canvases[i].getChildCount();child++) {
                                        final MultiFilter mf = projectFilter.createAsMultiFilter();
                                        mf.setChromaKeying(false);
                                        ((VisualMember)canvases[i].getChildAt(child)).setImageFilter(
                                            new ImageFilter[] { mf }
                                        );
                                    }//next child
                                }// next canvas
                            }//else it's not on so we don't really have to muck with canvases
                        }// else no root filter

                        // add the group to the visual tree with either
                        // removals or as a new action.
                        monitor.setIndeterminate(true);
                        AddAction addAction;
                        // With two canvases, the group is inserted right after the first one and
                        // the originals stay. With one canvas, or three or more, the sources are
                        // removed first and the group goes where the current canvas was.
                        if (sourceCanvases.length != 2) {
                            // replace all canvases with a new one
                            VisualCanvas canvas = w.vcp.getCanvas();
                            VisualCanvasGroup parent = (VisualCanvasGroup)canvas.getParent();

                            // determine the index for the group, before the sources are removed.
                            int index = parent.getIndex(canvas);
                            int canvasIndex = index;
                            for (int j = 0; j < sourceCanvases.length; j++) {
                                if ((sourceCanvases[j].getParent() == parent)
                                    && (parent.getIndex(sourceCanvases[j]) < canvasIndex)) {
                                    index--;
                                }
                            }

                            Action action =
                                new RemoveAction(
                                    w.getDocumentEditor(),
                                    sourceCanvases
                                );
                            w.getActionManager().perform(action);

                            // wait for the Action to complete.
                            while (action.getState()!=Action.STATE_FINISHED) {
                                try { Thread.sleep(15); } catch (Exception e) { Thread.yield(); }
                            }

                            // create the transition group an an add action
                            addAction =
                                new AddAction(
                                    w.getDocumentEditor(),
                                    parent,
                                    group,
                                    index,
                                    false,
                                    AddAction.TYPE_NORMAL
                                );
                            addAction.setTransparent(true);
                        } else {
                            // simply transition the two canvases.
                            // determine the insert index
                            int index = sourceCanvases[0].getParent().getIndex(sourceCanvases[0]) + 1;
                            addAction =
                                new AddAction(
                                    w.getDocumentEditor(),
                                    (VisualCanvasGroup)sourceCanvases[0].getParent(),
                                    group,
                                    index,
                                    false,
                                    AddAction.TYPE_NORMAL
                                );
                        }// end if replace two canvases.
                        w.getActionManager().perform(addAction);
                    } catch (LockedException e) {
                        e.printStackTrace();
                    } finally {
                        // The monitor is always closed, even when the action manager is locked. A
                        // LockedException is only printed.
                        monitor.finish();
                    }
                }
            };
        thread.start();
    }

    /**
     * Layer traversal. Get the selection and detemrine what to apply the animation to.
     * 1) More than one canvas is selected: use those canvases, sorted.
     * 2) A single canvas is selected and it has a successor: use it and
     *    its successor.
     * 3) A single canvas without a successor: use that canvas alone.
     * 4) None selected. Take the one under the playhead (and its
     *    successor, if any).
     * 5) Nothing in the stage: an error is thrown.
     */
    private void tweakSelection() {
        // we have a selection, transform it into a selection
        // of VisualCanvas objects.
        Vector v = new Vector();
        Object[] selection = w.getSelectionModel().getSelection();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof VisualComponent) {
                VisualCanvas vc = ((VisualComponent)selection[i]).getCanvas();
                if (!v.contains(vc)) {
                    v.add(vc);
                }
            } else if (selection[i] instanceof VisualCanvasGroup) {
                VisualCanvasGroup vcg = (VisualCanvasGroup)selection[i];
                for (int j = 0; j < vcg.getCanvasCount(); j++) {
                    VisualCanvas canvas = vcg.getCanvas(j);
                    if (canvas != null) {
                        if (!v.contains(canvas)) {
                            v.add(canvas);
                        }
                    }
                }
            }
        }// next entry.
        VisualCanvas[] canvases = (VisualCanvas[])v.toArray(new VisualCanvas[v.size()]);
        // Canvases are sorted into tree order so the transition runs in document order regardless
        // of the order in which they were selected.
        Arrays.sort(canvases, TreeNodeComparator.comparator);

        // determine if changes happened to the list
        boolean dirty = false;
        // Any difference in length or identity from the previous sources marks the selection as
        // changed. Setting i past the end stops the comparison at the first mismatch.
        if (canvases.length == sourceCanvases.length) {
            for (int i = 0; i < canvases.length; i++) {
                if (canvases[i] != sourceCanvases[i]) {
                    dirty = true;
                    i = canvases.length;
                }
            }
        } else {
            dirty = true;
        }

        if (dirty) {
            updatePreview();
        }

        // do we have a canvas to work off
        if (canvases.length == 0) {
            if (w.vcp.getCanvas() == null) {
                // With no selection and no current canvas there is nothing to transition from.
                throw new UserFriendlyException(strings.get("TransitionsError1"));
            }
            canvases = new VisualCanvas[] { w.vcp.getCanvas() };
        }// else we have at least one, use him (or them)

        // if a single canvas is selected with a subsequent canvas
        // then use those as a two-way transition.
        if (canvases.length == 1) {
            VisualCanvas vc = canvases[0];
            VisualCanvas next = vc.getNextCanvas();
            if (next != null) {
                w.getSelectionModel().setSelection(new Object[] { vc, next });
                sourceCanvases = new VisualCanvas[] { vc, next };
            } else {
                // just one selected, transition from it alone
                w.getSelectionModel().setSelection(new Object[] { vc });
                sourceCanvases = new VisualCanvas[] { vc };
            }
        } else {
            w.getSelectionModel().setSelection(canvases);
            sourceCanvases = canvases;
        }
    }

    /**
     * Returns a display string for an array.
     * @param   items   array of items to display as a string.
     * @return  array as string.
     */
    private String toString(Object[] items) {
        StringBuffer sb = new StringBuffer();
        sb.append('[');
        sb.append(' ');
        // The output looks like "[ a, b]", with a space after the opening bracket and none before
        // the closing one.
        if (items.length == 0) {
            sb.append(']');
        } else if (items.length != 1) {
            sb.append(items[0].toString());
            for (int i = 1; i < items.length; i++) {
                sb.append(',');
                sb.append(' ');
                sb.append(items[i].toString());
            }// next item
            sb.append(']');
        } else {
            sb.append(items[0].toString());
            sb.append(']');
        }
        return sb.toString();
    }

    /**
     * Canvases the transition is built from.
     */
    VisualCanvas[] sourceCanvases = new VisualCanvas[0];

    /**
     * Returns the source canvases
     * @return  VisualCanvas[]
     */
    protected VisualCanvas[] getSourceCanvases() {
        return sourceCanvases;
    }

    /**
     * Duration listener for field.
     */
    ChangeListener durationListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updatePreview();
            }
        };

    /**
     * Update the list of transitions.
     */
    private void updateTransitions() {
        Vector vector = new Vector();
        String[] names = TransitionManager.getNames(false);
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) {
                vector.add(names[i]);
            }//else ignore this one
        }

        // The selection is set to index 0 so the list listener fills the options for the first
        // transition.
        transitions.removeAll();
        transitions.setListData(vector);
        transitions.setSelectedIndex(0);
        updatePreview();
    }

    /**
     * Returns the first canvas as a buffered image for
     * a transition animation source.
     */
    private BufferedImage getImage1(boolean usePlaybackSize) {
        VisualCanvas vc = getCanvas1();
        return getImage(vc, usePlaybackSize);
    }// end of getImage1()

    /**
     * Returns the second canvas as a buffered image for
     * a transition animation source.
     */
    private BufferedImage getImage2(boolean usePlaybackSize) {
        VisualCanvas vc = getCanvas2();
        return getImage(vc, usePlaybackSize);
    }
    /**
     * Returns an image of a canvas for use in a transition.
     * @param   vc  The canvas to render.
     * @param   usePlaybackSize Whether the render will be at
     *          playback size or at presentation size.
     * @return  BufferedImage   The image renderered from
     *          the VisualCanvas.
     */
    private BufferedImage getImage(VisualCanvas vc, boolean usePlaybackSize) {
        if (usePlaybackSize) {
            // The playback-size path uses the canvas thumbnail; callers check it back into the
            // pool after scaling it.
            return vc.getThumbnail(null, null, false);
        } else {
            BufferedImage image =
                ImageUtilities.checkoutImage(
                    vc.getWidth(),
                    vc.getHeight()
                );
            // Painting may change the canvas cache state, so it is recorded first and restored
            // afterwards.
            boolean wasCached = vc.isCached();
            Graphics2D g2 = image.createGraphics();
            vc.paint(g2, true);
            g2.dispose();
            if (wasCached) {
                vc.cache();
            }
            return image;
        }
    }

    /**
     * Returns the first canvas.
     */
    private VisualCanvas getCanvas1() {
        return sourceCanvases[0];
    }

    /**
     * Returns the last canvas.
     */
    private VisualCanvas getCanvas2() {
        // With a single source canvas this returns the same canvas as getCanvas1.
        return sourceCanvases[sourceCanvases.length - 1];
    }

    /**
     * The last animation configuration. *
     */
    private String lastKey = "";

    /**
     * Update the preview animation.
     */
    private void updatePreview() {
        // only if the panel is showing.
        if (w.editingPanel == null) {
            return;
        }// else not yet initialized
        if (!w.editingPanel.isShowing("transitions")) {
            return;
        }

        // set the background color of the preview
        // canvas
        Color bkgnd = null;
        if (backgroundButton.isSelected()) {
            bkgnd = background.getColor();
        }
        if (bkgnd == null) {
            preview.setOpaque(false);
        } else {
            preview.setBackground(background.getColor());
            preview.setOpaque(true);
        }

        // *** the transition
        String key =
            transitions.getSelectedValue().toString()
            + " "
            + options.getSelectedItem()
            + " "
            + durationField.getFloat()
            + " "
            + isShowing();

        // *** sources
        for (int i = 0; i < sourceCanvases.length; i++) {
            key += sourceCanvases[i].getID() + " ";
        }

        // Background controls only matter for transitions that are not opaque, so they are
        // disabled otherwise. This runs before the key check so the enablement stays current even
        // when nothing else changed.
        boolean enabled = !TransitionManager.isOpaque(getTransition(),(String)options.getSelectedItem());
        background.setEnabled(enabled);
        backgroundButton.setEnabled(enabled);

        if (key.equals(lastKey)) {
            return;
        }
        lastKey = key;

        // source check
        if (sourceCanvases.length < 1) {
            return;
        }// else not setup yet

        // size of the preview within the preferred width
        int maxWidth = Math.min(preview.getWidth(), 100);
        int maxHeight = Math.min(preview.getHeight(), 75);
        if ((maxWidth <= 5) || (maxHeight <= 5)) {
            maxWidth = 100;
            maxHeight = 75;
        }
        // This is height divided by width. For a 640x480 animation the ratio is 0.75, so a 100x75
        // box gives width 100 and height 75, computed as 100*0.75 rounded.
        float widthRatio = ((float)w.animation.getHeight()) / ((float)w.animation.getWidth());

        Dimension d = new Dimension();
        // Fit to width when the height scaled to that width stays inside the box; otherwise fit to
        // height and derive the width.
        if (widthRatio * maxWidth < maxHeight) {
            d.width = maxWidth;
            d.height = (int)((maxWidth * widthRatio) + 0.5);
        } else {
            d.height = maxHeight;
            d.width = (int)((maxHeight / widthRatio) + 0.5);
        }

        // build the preview animation at the scaled size.
        Animation animation = getAnimation(d, 2f);

        // update the animation panel.
        preview.setAnimation(animation);
        preview.start();
    }

    /**
     * Returns the name of the selected transition.
     * @return  String
     */
    protected String getTransition() {
        if (transitions.getSelectedValue() == null) {
            return null;
        }
        return transitions.getSelectedValue().toString();
    }

    /**
     * Create a new animation using the specified size.
     * Pay attention to the set of canvases and whether
     * they are natively scaled for playback.
     *
     * @param   size            The size of the animation in pixels.
     * @param   endDelay        Animation time, beyond the transition
     *                          duration, to show the last frame.
     * @return   Animation
     */
    protected Animation getAnimation(Dimension size, float endDelay) {
        // A disabled options box holds only the placeholder "none" entry, so no option string is
        // passed in that case.
        String optionsString = options.getSelectedItem().toString();
        if (!options.isEnabled()) {
            optionsString = null;
        }
        // Both dimensions must be under the playback image size to use the prerendered thumbnails;
        // otherwise the canvases are painted at full size.
        if (
            (size.width < VisualTreeAnimation.playbackImageSize.width)
            && (size.height < VisualTreeAnimation.playbackImageSize.height)
        ) {
            // One canvas transitions into a solid black frame; two canvases transition into each
            // other; three or more use the live motion animation, which plays through the canvases
            // over time.
            if (sourceCanvases.length == 1) {
                // scale down the playback sized image
                BufferedImage bi1 = getImage1(true);
                BufferedImage bi2 =
                    ImageUtilities.createScaledImage(bi1, size.width, size.height, false, false);

                BufferedImage bi3 = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
                Graphics g = bi3.getGraphics();
                g.setColor(Color.black);
                g.fillRect(0, 0, size.width, size.height);
                g.dispose();
                // The thumbnail is checked back in only after the scaled copy has been made from
                // it.
                ImageUtilities.checkinImage(bi1);

                // transition to blankness
                return
                    new BasicTransitionAnimation(
                        bi2,
                        bi3,
                        getTransition(),
                        optionsString,
                        durationField.getFloat(),
                        endDelay
                    );
            } else if (sourceCanvases.length == 2) {
                // scale down the playback sized image
                BufferedImage bi1 = getImage1(true);
                BufferedImage bi2 = getImage2(true);

                BufferedImage bi3 =
                    ImageUtilities.createScaledImage(bi1, size.width, size.height, false, false);
                BufferedImage bi4 =
                    ImageUtilities.createScaledImage(bi2, size.width, size.height, false, false);
                // Both thumbnails are returned to the image pool once their scaled copies exist.
                ImageUtilities.checkinImage(bi1);
                ImageUtilities.checkinImage(bi2);

                // transition
                return
                    new BasicTransitionAnimation(
                        bi3,
                        bi4,
                        getTransition(),
                        optionsString,
                        durationField.getFloat(),
                        endDelay
                    );
            } else {
                // live motion transition
                return
                    new LiveMotionTransitionAnimation(
                        FRTransitionPanel.this,
                        sourceCanvases,
                        size,
                        getTransition(),
                        optionsString,
                        durationField.getFloat(),
                        endDelay
                   );
            }
        } else {
            if (sourceCanvases.length == 1) {
                // render the canvas at full size
                BufferedImage bi1 = getImage1(false);
                BufferedImage bi2 = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
                Graphics g = bi2.getGraphics();
                g.setColor(Color.black);
                g.fillRect(0, 0, size.width, size.height);
                g.dispose();

                // transition to blankness
                return
                    new BasicTransitionAnimation(
                        bi1,
                        bi2,
                        getTransition(),
                        optionsString,
                        durationField.getFloat(),
                        endDelay
                   );
            } else if (sourceCanvases.length == 2) {
                // render the canvases at full size
                BufferedImage bi1 = getImage1(false);
                BufferedImage bi2 = getImage2(false);

                // transition
                return
                    new BasicTransitionAnimation(
                        bi1,
                        bi2,
                        getTransition(),
                        optionsString,
                        durationField.getFloat(),
                        endDelay
                    );
            } else {
                // live motion transition
                return
                    new LiveMotionTransitionAnimation(
                        FRTransitionPanel.this,
                        sourceCanvases,
                        size,
                        getTransition(),
                        optionsString,
                        durationField.getFloat(),
                        endDelay
                   );
            }
        }
    }

    /**
     * Is >0 if the options are changing.
     */
    int adjusting = 0;

    /**
     * Refreshes the options for the selected transition.
     */
    private void updateOptions() {
        // The counter suppresses the options listener while items are removed and added here,
        // which would otherwise re-enter this method.
        adjusting++;
        String option = (String)options.getSelectedItem();
        options.removeAllItems();
        String transition = getTransition();
        String[] choices = null;
        if (transition != null) {
            choices = TransitionManager.getOptions(transition);
        }
        // The previous option stays selected if the new transition offers it under the same name;
        // otherwise the box keeps its default first item.
        if ((choices != null) && (choices.length != 0)) {
            options.setEnabled(true);
            for (int i = 0; i < choices.length; i++) {
                options.addItem(choices[i]);
                if (choices[i].equals(option)) {
                    options.setSelectedIndex(i);
                }
            }
        } else {
            options.setEnabled(false);
            options.addItem(strings.get("TransitionsOptionsNone"));
        }//end if

        Dimension d = options.getPreferredSize();
        // The box is held to a 20 pixel preferred and maximum width so long option names do not
        // widen the layout column; its height stays as computed.
        d.width = 20;
        options.setMaximumSize(d);
        options.setPreferredSize(d);

        // The counter is decremented before the preview update so that controls touched by the
        // update are not ignored.
        adjusting--;
        updatePreview();
    }

    /**
     * Transition animation that runs across more than two canvases.
     */
    static class LiveMotionTransitionAnimation extends TransitionAnimation {
        /**
         * List of canvases in order of transition. *
         */
        VisualCanvas[] vc;

        /**
         * Total duration of canvas. *
         */
        float totalD;

        /**
         * The opaque flag for the transition at points between
         * canvases. *
         */
        boolean transitionOpaque;

        /**
         * Parent panel. *
         */
        final FRTransitionPanel parentPanel;

        /**
         * Creates a new animation.
         * @param panel            The owning panel.
         * @param canvases         The canvases to transition across.
         * @param size             Frame size.
         * @param transitionName   Name of the transition.
         * @param transitionOption Option of the transition.
         * @param duration         Transition duration.
         * @param endDelays        Time to show the last frame.
         */
        public LiveMotionTransitionAnimation(
            final FRTransitionPanel panel,
            final VisualCanvas[] canvases,
            final Dimension size,
            final String transitionName,
            final String transitionOption,
            final float duration,
            final float endDelays
        ) {
            // Canvases are copied into a new array so that later replacement of the panel's source
            // array does not alter this animation.
            super(size, transitionName, transitionOption, duration, endDelays);
            parentPanel = panel;
            vc = new VisualCanvas[canvases.length];
            System.arraycopy(canvases, 0, vc, 0, canvases.length);
            // total duration
            totalD = 0;
            // The total duration is the sum over all canvases; each half of the transition covers
            // half of it.
            for (int i = 0; i < vc.length; i++) {
                totalD += vc[i].getDuration();
            }
            transitionOpaque = TransitionManager.isOpaque(transitionName, transitionOption);
        }

        /**
         * Returns the image for the first half of the transition
         * at the specified frame frameNumber.
         * @param   frameNumber
         * @return  BufferedImage
         */
        public BufferedImage getImage1(int frameNumber) {
            // Frames 0..frameCount-1 map to progress 0..1, and the first image sweeps time over
            // the first half of the total duration; with 11 frames and totalD 8, frame 5 gives
            // progress 0.5 and time 2.
            float progress = frameNumber / (getFrameCount() - 1f);
            float time = (progress * totalD) / 2f;
            return getImage(time);
        }

        /**
         * Returns the image for the second half of the transition
         * at the specified frame frameNumber.
         * @param   frameNumber
         * @return  BufferedImage
         */
        public BufferedImage getImage2(int frameNumber) {
            float progress = frameNumber / (getFrameCount() - 1f);
            // The second image is offset by half the total duration, so with totalD 8 frame 0
            // reads time 4 and the last frame reads time 8, the end of the final canvas.
            float time = ((progress * totalD) / 2f) + (totalD / 2f);
            return getImage(time);
        }

        /**
         * Returns whether alpha processing is required on this
         * frame of the transition.
         * @param   frameNumber The frame number of the transition. 0-indexed.
         * @return  boolean True if alpha is enabled for the frame, false otherwise.
         */
        public boolean isFrameAlphaEnabled(int frameNumber) {
            // Alpha can be skipped only when the transition itself and both canvases shown at this
            // frame are opaque; any one of them being translucent keeps alpha on.
            boolean areFramesOpaque =
                isOpaque(getCanvas1ForFrame(frameNumber)) && isOpaque(getCanvas2ForFrame(frameNumber));
            boolean opaque = transitionOpaque && areFramesOpaque;
            return !opaque;
        }

        /**
         * Returns the second canvas that is used at the
         * supplied frame number.
         * @param   frameNumber
         * @return  VisualCanvas
         */
        public VisualCanvas getCanvas2ForFrame(int frameNumber) {
            // Must use the same time mapping as getImage2 so the alpha decision matches the canvas
            // actually rendered for this frame.
            float progress = frameNumber / (getFrameCount() - 1f);
            float time = ((progress * totalD) / 2f) + (totalD / 2f);
            return getCanvasForTime(time);
        }

        /**
         * Returns the first canvas that is used at the
         * suplied frame number.
         * @param   frameNumber
         * @return  VisualCanvas
         */
        public VisualCanvas getCanvas1ForFrame(int frameNumber) {
            // Must use the same time mapping as getImage1 so the alpha decision matches the canvas
            // actually rendered for this frame.
            float progress = frameNumber / (getFrameCount() - 1f);
            float time = (progress * totalD) / 2f;
            return getCanvasForTime(time);
        }

        /**
         * Returns whether the given canvas is opaque; that is the
         * fill is active and the alpha of the fill is >250.
         */
        public boolean isOpaque(VisualCanvas vc) {
            if (!vc.isFillActive()) {
                return false;
            }
            Paint p = vc.getFill();
            if (p instanceof Color) {
                // Alpha above 250 counts as opaque, so near-solid fills are treated as fully
                // opaque; non-Color paints such as gradients are always treated as translucent.
                if (((Color)p).getAlpha() > 250) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        /**
         * Returns the canvas that corresponds to the given time.
         * @param   time    The overall animation time to look for.
         * @return  VisualCanvas
         */
        public VisualCanvas getCanvasForTime(float time) {
            // Walks the canvases in order, subtracting each duration until the remaining time
            // falls inside one; for durations 2, 3, 4 and time 4.5 it returns the second canvas.
            // When time exceeds the total, the index stops advancing and the last canvas is
            // returned, but its duration is subtracted repeatedly until time drops below it, so
            // the loop still ends for any positive duration.
            int i = 0;
            VisualCanvas canvas = vc[i];
            while (canvas.getDuration() < time) {
                time -= canvas.getDuration();
                i++;
                if (i < vc.length) {
                    canvas = vc[i];
                }
            }
            return canvas;
        }

        /**
         * Returns the buffered image for the given time.
         * @param   time    Time in seconds in this animation. It will be rendered from
         *                  the relative time in the appropriate canvas.
         * @return  BufferedImage   Contains an image of the canvas at that
         *                          point in time.
         */
        protected BufferedImage getImage(float time) {
            // what canvas?
            VisualCanvas canvas = getCanvasForTime(time);

            // detemrine the appropriate playback settings.
            // If we are smaller than the playback size, use the
            // ingrained thumbnails.
            if (
                (VisualTreeAnimation.playbackImageSize.width > getWidth())
                && (VisualTreeAnimation.playbackImageSize.height > getHeight())
            ) {
                // use the playback image size thumbnail.
                BufferedImage bi = canvas.getThumbnail(null, null, false);

                // scale to our desired size.
                BufferedImage returnValue =
                    ImageUtilities.createScaledImage(bi, getWidth(), getHeight(), false, false);
                ImageUtilities.checkinImage(bi);
                return returnValue;
            } else {
                // use the canvas width/height and scale from that.
                BufferedImage bi = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = bi.createGraphics();

                // Painting may change the canvas cache state, so it is recorded first and restored
                // afterwards.
                boolean wasCached = canvas.isCached();

                // scale it to fill our size.
                float xScale = ((float)getWidth())/((float)canvas.getWidth());
                float yScale = ((float)getHeight())/((float)canvas.getHeight());
                g.scale(xScale, yScale);

                canvas.paint(g, true);
                g.dispose();

                if (wasCached) {
                    canvas.cache();
                }

                return bi;
            }
        }
    } // end of class LiveMotionTransitionAnimation
}
