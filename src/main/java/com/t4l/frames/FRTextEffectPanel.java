/*
 * Lets the user pick a text effect and one of its options, set a duration in seconds, watch a
 * small looping preview, and then render the effect into a group of frame canvases. The
 * constructor lays out the controls and wires listeners, so effect, option, duration and
 * window-selection changes all lead to updatePreview. activate calls tweakSelection to gather the
 * selected canvases into sourceCanvases and make sure a text box leads the selection, then shows
 * the panel. applyEffect renders every frame on a background thread with makeImage and swaps the
 * source canvases for the new group through three editor actions, run in order. Shared state kept
 * across calls is sourceCanvases, lastKey, dirtySelection and adjustingOptions.
 */
package com.t4l.frames;

import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.animation.Animation;
import com.t4l.awt.DropShadowState;
import com.t4l.editor.Editor;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.AnimationPanel;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.text.effects.TextEffectAnimation;
import com.t4l.text.effects.TextEffectManager;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.util.TreeNodeComparator;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetDurationAction;
import com.t4l.visual.job.CropJob;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JButton;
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

public class FRTextEffectPanel extends JPanel {
    Strings strings = FRWindow.strings;
    AnimationPanel preview = new AnimationPanel(null, true, true);
    FRWindow w;
    JList effects = new JList();
    JComboBox options = new JComboBox();
    JLabel effectsLabel = new JLabel(strings.get("TextEffectLabel"));
    JLabel optionsLabel = new JLabel(strings.get("TextEffectOptionsLabel"));
    JLabel previewLabel = new JLabel(strings.get("TextEffectPreviewLabel"));
    JLabel durationLabel = new JLabel(strings.get("TextEffectDurationlabel"));
    /**
     * The value is read as seconds: applyEffect multiplies it by the frame rate to get a frame
     * count.
     */
    FloatPanel durationField = new FloatPanel(5, .1f, 60f, 1f, .1f);
    Insets normalInsets = new Insets(3, 3, 3, 3);
    JPanel previewPanel = new JPanel();
    Insets indentInsets = new Insets(3, 10, 3, 3);
    JButton apply = new JButton(strings.get("TextEffectApplyButton"));

    public FRTextEffectPanel(FRWindow w) {
        super(new GridBagLayout());
        this.w = w;
        TextEffectManager.initialize();
        GridBagConstraints c = new GridBagConstraints();
        // Labels get four more pixels of top inset (7 instead of 3), so their text sits lower
        // beside the taller control in the same row.
        Insets leftInsets = new Insets(normalInsets.top + 4,
                                       normalInsets.left, normalInsets.bottom, normalInsets.right);

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridwidth = 1;
        c.weighty = 0;
        c.insets = normalInsets;

        JScrollPane scrollPane = new JScrollPane(effects);
        // Five rows show at once, and single selection makes getSelectedIndex and getSelectedValue
        // name exactly one effect.
        effects.setVisibleRowCount(5);
        effects.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        c.insets = leftInsets;
        add(effectsLabel, c);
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
        c.weightx = 0f;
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
        // The duration field sits in its own panel, beside a filler that takes the spare width, so
        // the field keeps its preferred size and stays left-aligned.
        JPanel durationPanel = new JPanel(new GridBagLayout());
        add(durationPanel, c);

        c.gridy++;
        c.gridx = 0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = leftInsets;
        add(previewLabel, c);
        c.gridx++;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = normalInsets;
        add(previewPanel, c);
        c.gridx++;
        // An empty transparent component fills a third column of the preview row.
        JComponent fluff = new JComponent() {};
        fluff.setOpaque(false);
        c.weightx = 0;
        add(fluff, c);

        c.gridx = 0;
        c.gridy++;
        // REMAINDER spans the button across every column so CENTER places it in the middle of the
        // panel.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.CENTER;
        add(apply, c);

        durationField.addChangeListener(durationListener);
        previewPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
        previewPanel.setLayout(new GridBagLayout());
        // The same constraints object is reused for the preview panel's own layout, where the
        // animation view fills all the space with weight 1.
        c.insets = new Insets(0, 0, 0, 0);
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        c.anchor = GridBagConstraints.CENTER;
        previewPanel.add(preview, c);

        // The constraints are reset to the first cell before building the duration row's inner
        // layout.
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(0, 0, 0, 4);
        c.gridwidth = 1;
        durationPanel.add(durationField, c);
        c.gridx++;
        c.weightx = 1;
        durationPanel.add(new JPanel(), c);

        durationField.addChangeListener(durationListener);

        effects.addListSelectionListener(
            new ListSelectionListener() {
                int lastSelectedIndex = 0;
                public void valueChanged(ListSelectionEvent e) {
                    // Events are ignored while updateOptions repopulates the combo. A cleared
                    // selection (index -1) is undone by reselecting the last index, so an effect
                    // stays selected.
                    if(adjustingOptions > 0) return;

                    int i = effects.getSelectedIndex();
                    if(i < 0) {
                        effects.setSelectedIndex(lastSelectedIndex);
                        return;
                    }
                    lastSelectedIndex = i;
                    updateOptions();
                }
            });

        options.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Combo events fired while updateOptions adds items are skipped; updateOptions
                    // calls updatePreview once itself after it finishes.
                    if(adjustingOptions != 0) return;
                    updatePreview();
                }
            });

        // This fills the list and selects index 0, which fires the selection listener above and so
        // runs updateOptions for the first effect.
        updateEffects();
        apply.addActionListener(actionListener);
        w.getSelectionModel().addChangeListener(
            new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // Any change to the window's selection forces the next updatePreview to
                    // rebuild, even if its cache key is unchanged.
                    dirtySelection = true;
                }
            });
        Editor.setFont(this, Editor.preferedFont, null);
    }
    boolean dirtySelection = false;
    ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                applyEffect();
            }
        };
    /**
     * Holds the distinct canvases of the current selection in tree order; element 0 is treated as
     * the canvas holding the text box being animated.
     */
    VisualCanvas[] sourceCanvases = new VisualCanvas[0];
    public void activate() {
        // The order matters: tweakSelection has to find a text box, and updatePreview returns
        // early unless the "texteffects" panel is already showing.
        w.deselectText.run();
        if(!tweakSelection())
            throw new RuntimeException(strings.get("TextEffectError1"));
        w.editingPanel.showPanel(this, "texteffects",
                                 strings.get("TextEffectTitle"));
        updatePreview();
    }

    public void applyEffect() {
        // Rendering runs on its own thread so the event thread stays free to paint the feedback
        // monitor and take its cancel request.
        Thread thread = new Thread() {
            public void run() {
                if(!MessageDialog.showWarningDialog(w, FRWindow.strings.get("ALTER_ANIMATION"), null,
                                                    "textEffect.alter.warning", true))
                    throw new UserCancelledException();

                int fps = PreferenceManager.roaming.getInt("Frames.transitionRate", 24);
                Vector<String> images = new Vector<String>();

                VisualTextBox tb = getTextBox();
                sourceCanvases[0].uncache();
                String name = getEffect();
                // The option is added to the group name only while the combo is enabled; when
                // disabled it holds only the no-options placeholder.
                if(options.isEnabled()) {
                    String s = (String)options.getSelectedItem();
                    if(s != null && s.length() > 0)
                        name += " " + s;
                }
                // The duration is rounded to whole frames: 2.5 s at 24 fps gives 60 frames, and
                // 0.1 s gives 2.4 + 0.5, which truncates to 2.
                int frameCount = (int)(durationField.getFloat() * fps + .5);
                FeedbackMonitor monitor =
                    w.showFeedbackMonitor(0, strings.get("TextEffectRendering"),
                                          strings.get("TextEffectDialogTitle"));
                monitor.setMaximum(frameCount);
                VisualCanvasGroup vcg = new VisualCanvasGroup(true);
                vcg.setValue("transition", Boolean.TRUE);
                vcg.setName(name + " " + strings.get("RenderedGroup"));
                float progress;
                // Finds where the text box stacks in the first canvas, or where its parent stacks
                // when the box sits inside a scroll pane; this slot is replaced in each frame.
                int index = sourceCanvases[0].getIndex(tb);
                if(index == -1)
                    index = sourceCanvases[0].getIndex(tb.getParent());

                try {
                    for(int i = 0; i < frameCount; i++) {
                        if(monitor.isCancelled())
                            throw new UserCancelledException();
                        monitor.setProgress(i);
                        // Progress runs from 0 to 1 inclusive: with 60 frames, frame 0 gives 0 and
                        // frame 59 gives 59/59 = 1.
                        progress = (float)i / (frameCount - 1f);
                        boolean usingFirst = false;
                        VisualCanvas vc;
                        // With one canvas it is cloned for every frame. With several, the canvas
                        // whose share of the total duration covers this progress is cloned, and
                        // usingFirst records whether that clone holds the original text box.
                        if(sourceCanvases.length == 1)
                            vc = (VisualCanvas)sourceCanvases[0].clone();
                        else {
                            VisualCanvas src = getCanvasForProgress(sourceCanvases, progress);
                            vc = (VisualCanvas)src.clone();
                            usingFirst = src == sourceCanvases[0];
                        }
                        vc.setName(name + " " + (i + 1) + " " + strings.get("RenderedFrame"));
                        vc.uncache();
                        VisualImage newImage = makeImage(tb, progress);
                        DropShadowState.copyState(tb, newImage);
                        newImage.paintShadow(null);
                        newImage.setName(name + " " + (i + 1) + " " + strings.get("RenderedImage"));
                        CropJob crop = new CropJob(newImage);
                        crop.run();
                        // After cropping, an image of 1 pixel or less in either direction means
                        // the effect drew nothing at this progress. That frame still loses the
                        // text box but gets no image.
                        boolean shouldAdd = newImage.getWidth() > 1 && newImage.getHeight() > 1;
                        // In a clone of the first canvas the image takes the text box's slot and
                        // keeps its stacking order; clones of other canvases get the image
                        // appended on top.
                        if(sourceCanvases.length == 1 || usingFirst) {
                            for(int j = 0; j < vc.getChildCount(); j++)
                                if(j == index) {
                                    vc.remove(j);
                                    if(shouldAdd) vc.insert(newImage, j);
                                }
                        }
                        else {
                            if(shouldAdd) vc.add(newImage, false);
                        }
                        // The thumbnail is generated and its buffer handed back to the image pool
                        // before the canvas is cached and added to the group.
                        ImageUtilities.checkinImage(vc.getThumbnail(null, null, false));
                        vc.cache();
                        vcg.add(vc);
                    }
                    monitor.setIndeterminate(true);

                    // The tree position is captured before removal so the new group is later
                    // inserted where the first source canvas was.
                    TreePosition position = TreePosition.forNode(sourceCanvases[0]);
                    RemoveAction removeAction = new RemoveAction(w.getDocumentEditor(), sourceCanvases);
                    w.actionManager.perform(removeAction);
                    // wait until the action has completed
                    while(removeAction.getState() != Action.STATE_FINISHED)
                        try {
                            Thread.sleep(40);
                        }
                        catch(Exception e) { Thread.yield(); }

                    VisualCanvasGroup[] array = { vcg };
                    AddAction addAction = new AddAction(w.getDocumentEditor(), position, array, false, AddAction.TYPE_NORMAL);
                    addAction.setTransparent(true);
                    w.actionManager.perform(addAction);
                    while(addAction.getState() != Action.STATE_FINISHED)
                        try {
                            Thread.sleep(40);
                        }
                        catch(Exception e) { Thread.yield(); }

                    // Each frame lasts one frame period, about 0.0417 s at 24 fps, so the whole
                    // group plays for frameCount / fps seconds, close to the chosen duration.
                    float duration = (float)1 / fps;
                    SetDurationAction durationAction = new SetDurationAction(w.getDocumentEditor(),
                                                                   vcg.getCanvases(), duration);
                    // After the action the new group becomes the selection.
                    durationAction.setSelectionAfterAction(new Object [] { vcg });
                    durationAction.setTransparent(true);
                    w.actionManager.perform(durationAction);
                }
                catch(LockedException e) {
                    e.printStackTrace();
                }
                finally {
                    // The monitor is closed whether rendering finished, was cancelled or hit a
                    // locked document.
                    monitor.finish();
                }
            }
        };
        thread.start();
    }
    /**
     * Maps progress in [0, 1] to a canvas by cumulative duration. With durations 1 and 3 (total
     * 4), progress 0.2 gives (0 + 1) / 4 = 0.25 > 0.2, so the first canvas; progress 0.5 gives the
     * second. Progress 1.0 never passes the strict test and falls through to the last canvas.
     */
    final VisualCanvas getCanvasForProgress(VisualCanvas[] canvases, float progress) {
        float totalTime = 0;
        for(int i = 0; i < canvases.length; i++)
            totalTime += canvases[i].getDuration();
        float elapsed = 0;
        for(int i = 0; i < canvases.length; i++) {
            if((elapsed + canvases[i].getDuration()) / totalTime > progress)
                return canvases[i];
            elapsed += canvases[i].getDuration();
        }
        return canvases[canvases.length - 1];
    }
    /**
     * Paints the effect at the given progress onto a transparent image the size of the text box's
     * canvas. CropJob in applyEffect then trims it to its opaque bounds.
     */
    final VisualImage makeImage(VisualTextBox src, float progress) {
        VisualCanvas c = src.getCanvas();
        BufferedImage bi = ImageUtilities.checkoutImage(c.getWidth(), c.getHeight());
        Graphics2D g = bi.createGraphics();
        // The Clear composite wipes the image to full transparency, so only pixels drawn by the
        // effect end up opaque; SrcOver is then restored for normal painting.
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
        g.setComposite(AlphaComposite.SrcOver);
        TextEffectManager.paintTextEffect(g, src, getEffect(),
                                          options.getSelectedItem().toString(), progress);
        g.dispose();
        return new VisualImage(bi);
    }
    /**
     * Collects the canvas of each selected component and the first canvas of each selected group,
     * with no duplicates, sorted by TreeNodeComparator. It then makes sure a text box on the first
     * canvas leads the selection and returns false when the first canvas has none.
     */
    private boolean tweakSelection() {
        Vector<VisualCanvas> v = new Vector();
        Object [] obj = w.getSelectionModel().getSelection();
        for(int i = 0; i < obj.length; i++)
            if(obj[i] instanceof VisualComponent) {
                VisualCanvas vc = ((VisualComponent)obj[i]).getCanvas();
                if(!v.contains(vc)) v.add(vc);
            }
            else if(obj[i] instanceof VisualCanvasGroup) {
                VisualCanvas groupCanvas = ((VisualCanvasGroup)obj[i]).getCanvas(0);
                if(groupCanvas != null && !v.contains(groupCanvas))
                    v.add(groupCanvas);
            }

        VisualCanvas[] canvases = new VisualCanvas[v.size()];
        canvases = v.toArray(canvases);
        Arrays.sort(canvases, TreeNodeComparator.comparator);
        boolean dirty = false;

        // The preview is refreshed only when the canvas list differs from the previous one in
        // length or in any element.
        if(canvases.length == sourceCanvases.length) {
            for(int i = 0; i < canvases.length; i++)
                if(canvases[i] != sourceCanvases[i]) {
                    dirty = true;
                    // Setting i to the length ends the loop at the first mismatch.
                    i = canvases.length;
                }
        }
        else {
            dirty = true;
        }
        sourceCanvases = canvases;
        if(dirty) updatePreview();

        Object leading = w.getSelectionModel().getLeadingSelection();
        // A scroll pane counts as its first child, so a text box wrapped in one is found.
        if(leading instanceof VisualScrollPane)
            leading = ((VisualScrollPane)leading).getChildAt(0);
        if(leading instanceof VisualTextBox) {
            VisualTextBox textBox = (VisualTextBox)leading;
            VisualCanvas canvas = textBox.getCanvas();
            if(canvas == sourceCanvases[0]) return true;
        }
        VisualCanvas vc = sourceCanvases[0];
        // The scan starts at the last child, the topmost in stacking order, and selects the first
        // text box it meets, which also makes it the leading selection.
        for(int i = vc.getChildCount() - 1; i >= 0; i--) {
            VisualMember m = (VisualMember)vc.getChildAt(i);
            if(m instanceof VisualScrollPane)
                m = (VisualMember)((VisualScrollPane)m).getChildAt(0);
            if(m instanceof VisualTextBox) {
                w.getSelectionModel().addObjects(new Object [] { m });
                w.getSelectionModel().setLeadingSelection(m);
                return true;
            }
        }
        return false;
    }
    ChangeListener durationListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updatePreview();
            }
        };
    private void updateEffects() {
        // Every effect name from TextEffectManager goes into the list in the order it is returned;
        // index 0 is then selected.
        Vector v = new Vector();

        String [] names = TextEffectManager.getNames();
        for(int i = 0; i < names.length; i++)
            v.add(names[i]);
        effects.setListData(v);
        effects.setSelectedIndex(0);
        updatePreview();
    }
    private VisualCanvas getCanvas() {
        return w.getCanvas();
    }
    /**
     * The key of the last preview built; updatePreview compares against it so an unchanged setup
     * does not rebuild the animation.
     */
    private String lastKey = "";
    private void updatePreview() {
        // Nothing is built until the "texteffects" panel is actually showing.
        if(w.editingPanel == null) return;
        if(!w.editingPanel.isShowing("texteffects"))
            return;
        // The key joins effect, option, duration, visibility and every source canvas ID. When it
        // matches lastKey and no selection change happened, the running preview is kept.
        String key = getEffect() + " " + options.getSelectedItem() +
            " " + durationField.getFloat() + " " + isShowing();
        for(int i = 0; i < sourceCanvases.length; i++)
            key += sourceCanvases[i].getID() + " ";
        if(key.equals(lastKey) && !dirtySelection)
            return;
        lastKey = key;

        // The preview is capped at 100x75. If the view has not been laid out yet (5 pixels or less
        // in either direction), that default size is used.
        int maxWidth = Math.min(preview.getWidth(), 100);
        int maxHeight = Math.min(preview.getHeight(), 75);
        if(maxWidth <= 5 || maxHeight <= 5) {
            maxWidth = 100;
            maxHeight = 75;
        }

        // Fits the animation's aspect ratio inside the cap. A 640x480 animation gives 0.75; 0.75 *
        // 100 = 75 is not under 75, so height 75 and width 75 / 0.75 = 100. An 800x400 animation
        // gives 0.5, so width 100 and height 50.
        float widthRatio = (float)w.animation.getHeight() / w.animation.getWidth();
        Dimension d = new Dimension();
        if(widthRatio * maxWidth < maxHeight) {
            d.width = maxWidth;
            d.height = (int)(maxWidth * widthRatio + .5);
        }
        else {
            d.height = maxHeight;
            d.width = (int)((float)maxHeight / widthRatio + .5);
        }

        Animation animation = getAnimation(d);
        if(animation == null) return;
        preview.setAnimation(animation);
        preview.start();
        // The dirty flag is cleared only after a new animation is installed, so a null animation
        // leaves it set for the next try.
        dirtySelection = false;
        return;
    }
    /**
     * Prefers the leading selection, or the child of a leading scroll pane. Otherwise it takes the
     * topmost text box on the window's current canvas, found by scanning children from last to
     * first, and returns null when there is none.
     */
    public VisualTextBox getTextBox() {
        Object obj = w.getSelectionModel().getLeadingSelection();
        if(obj instanceof VisualTextBox)
            return (VisualTextBox)obj;
        if(obj instanceof VisualScrollPane &&
           ((VisualScrollPane)obj).getChildAt(0) instanceof VisualTextBox)
            return (VisualTextBox)((VisualScrollPane)obj).getChildAt(0);
        VisualCanvas vc = getCanvas();
        if(vc == null) return null;
        for(int i = vc.getChildCount() - 1; i >= 0; i--) {
            obj = vc.getChildAt(i);
            if(obj instanceof VisualTextBox)
                return (VisualTextBox)obj;
            if(obj instanceof VisualScrollPane &&
               ((VisualScrollPane)obj).getChildAt(0) instanceof VisualTextBox)
                return (VisualTextBox)((VisualScrollPane)obj).getChildAt(0);
        }
        return null;
    }
    /**
     * Scales from the full visual root size down to the preview size. One source canvas is
     * pre-rendered into layers; several canvases go to LiveMotionTextEffectAnimation, which gets
     * the whole array.
     */
    protected Animation getAnimation(Dimension size) {
        VisualTextBox textBox = getTextBox();
        if(textBox == null) return null;

        Dimension canvasSize = new Dimension(w.visualRoot.getWidth(), w.visualRoot.getHeight());
        float xScale = (float)size.width / canvasSize.width;
        float yScale = (float)size.height / canvasSize.height;
        AffineTransform scale =
            new AffineTransform(new double[] { xScale, 0, 0, yScale, 0, 0 });

        if(sourceCanvases.length == 1) {
            int i = sourceCanvases[0].getIndex(textBox);
            if(i == -1) i = sourceCanvases[0].getIndex(textBox.getParent());
            // The canvas is uncached while painting these layers, and its earlier cache state is
            // restored afterwards.
            boolean wasCached = sourceCanvases[0].isCached();
            sourceCanvases[0].uncache();
            BufferedImage bi1 = ImageUtilities.checkoutImage(size.width, size.height);
            BufferedImage bi2 = null;

            Graphics2D g = bi1.createGraphics();
            g.setTransform(scale);
            // The lower layer holds the canvas background plus every child stacked below the text
            // box's slot.
            sourceCanvases[0].paint(g, true, false);
            for(int k = 0; k < i; k++) {
                VisualMember m = (VisualMember)sourceCanvases[0].getChildAt(k);
                m.paint(g, false);
            }
            g.dispose();

            // The upper layer is made only when children sit above the text box; otherwise bi2
            // stays null.
            if(i != sourceCanvases[0].getChildCount() - 1) {
                bi2 = ImageUtilities.checkoutImage(size.width, size.height);
                g = bi2.createGraphics();
                g.setTransform(scale);
                for(int k = i + 1; k < sourceCanvases[0].getChildCount(); k++) {
                    VisualMember m = (VisualMember)sourceCanvases[0].getChildAt(k);
                    m.paint(g, false);
                }
                g.dispose();
            }

            if(wasCached) sourceCanvases[0].cache();
            TextEffectAnimation anim = new TextEffectAnimation(bi1, bi2,
                                                               textBox, getEffect(),
                                                      options.getSelectedItem().toString(),
                                                               durationField.getFloat());
            anim.setTransform(scale);
            return anim;
        }
        LiveMotionTextEffectAnimation anim = new LiveMotionTextEffectAnimation(sourceCanvases,
                                                                               textBox, getEffect(),
                                                      options.getSelectedItem().toString(),
                                                               durationField.getFloat());
        anim.setTransform(scale);
        return anim;
    }
    protected String getEffect() {
        // Returns null when no effect is selected.
        if(effects.getSelectedValue() == null) return null;
        return effects.getSelectedValue().toString();
    }
    /**
     * A counter rather than a flag, so nested repopulations still keep both list and combo
     * listeners quiet until the outermost one ends.
     */
    int adjustingOptions = 0;
    private void updateOptions() {
        adjustingOptions++;
        // The previous option is remembered so it stays selected if the new effect offers an
        // option with the same name.
        String option = (String)options.getSelectedItem();
        options.removeAllItems();
        String transition = getEffect();
        String [] opts = (String [])null;
        if(transition != null)
            opts = TextEffectManager.getOptions(transition);
        // Effects without options get a disabled combo holding a single localized placeholder.
        if(opts == null || opts.length == 0) {
            options.setEnabled(false);
            options.addItem(strings.get("TextEffectNoOptions"));
        }
        else {
            options.setEnabled(true);
            for(int i = 0; i < opts.length; i++) {
                options.addItem(opts[i]);
                if(opts[i].equals(option)) options.setSelectedIndex(i);
            }
        }
        Dimension d = options.getPreferredSize();
        // Preferred and maximum width are set to 20 so long option names don't widen the panel;
        // the HORIZONTAL fill still stretches the combo across its cell.
        d.width = 20;
        options.setMaximumSize(d);
        options.setPreferredSize(d);
        adjustingOptions--;
        // One preview update runs after the counter drops, in place of the events suppressed while
        // items were added.
        updatePreview();
    }
}
