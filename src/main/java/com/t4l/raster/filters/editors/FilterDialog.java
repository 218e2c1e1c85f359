/*
 * Shows a modal dialog where the user adjusts an image filter's settings beside a zoomable preview
 * of the filtered image, and reports whether OK or Cancel closed it. showDialog reuses one shared
 * dialog per owner frame: it resets the filter, copies the image into a scratch buffer, puts the
 * filter's editor panel into a card layout and blocks until the dialog hides. Editor changes and
 * preview pan or zoom call filterImage, which stamps a timestamp and starts a render thread only
 * when none is running. That thread waits for 75 ms with no new request, captures the visible part
 * of the preview, runs the filter's preview on it and repaints. OK stays disabled until a run
 * finishes with no newer request pending.
 */
package com.t4l.raster.filters.editors;

import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.ImageFilterUtilities;
import com.t4l.swing.BufferedImagePanel;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.ActionList;
import com.t4l.visual.VisualComponent;
import com.t4l.window.WindowManager;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FilterDialog extends JDialog {

    /**
     * CREATE A NEW FILTERDIALOG ELSE HIDE AND PASS IN ARGUMENTS
     */
    static FilterDialog dialog;
    /**
     * Delegates with the toolbar shown.
     */
    public static int showDialog(Frame parent, BufferedImage image, ImageFilter filter) {
        return showDialog(parent, image, filter, true);
    }

    /**
     * The dialog is modal, so setVisible(true) blocks until a button hides it; the value returned
     * is then OK (1), CANCEL (0), or -1 if the window was closed some other way.
     */
    public static int showDialog(Frame parent, BufferedImage image, ImageFilter filter, boolean showToolbar) {
        // A dialog's owner is fixed once it is created, so a call with a different parent frame
        // builds a fresh dialog instead of reusing the static one.
        if (FilterDialog.dialog == null || FilterDialog.dialog.getOwner() != parent) {
            FilterDialog.dialog = new FilterDialog(parent);
        }

        // Each showing starts from the filter's defaults, not from the settings left by the last
        // session.
        filter.reset();
        filter.loadDefaults();

        FilterDialog.dialog.setVisible(false);
        // Preview painting is switched off so the previous filter's rendered preview is not drawn
        // over the new image before a new render arrives.
        FilterDialog.dialog.preview.paintPreview(false);
        // -1 remains the result unless the OK or Cancel branch of the action listener overwrites
        // it.
        FilterDialog.dialog.setResult(-1);
        FilterDialog.dialog.setImage(image);
        FilterDialog.dialog.setMagnification("ZOOM TO FIT");
        FilterDialog.dialog.toolbar.setVisible(showToolbar);
        // The filter must be set before update, which reads it and its editor.
        FilterDialog.dialog.setFilter(filter);
        FilterDialog.dialog.setTitle(ImageFilterUtilities.getLocalizedName(filter.getName()));
        FilterDialog.dialog.update();
        FilterDialog.dialog.pack();
        FilterDialog.dialog.pack();

        // update hides the preview and tool buttons for such filters, so the dialog is forced to a
        // small fixed box before being centered.
        if (filter.supportsPreview() == false) {
            FilterDialog.dialog.setBounds(0,0,200,200);
        }

        WindowManager.centerWindow(FilterDialog.dialog);
        FilterDialog.dialog.setVisible(true);

        return FilterDialog.dialog.getResult();
    }

    private void setMagnification(String mag) {
        this.preview.setMagnification(mag);
    }

    /**
     * Guards against re-entry: a change event fired while filterImage is already handling one is
     * dropped.
     */
    boolean adjustingControls = false;
    ChangeListener changeListener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
            if (FilterDialog.this.adjustingControls) {
                return;
            }

            FilterDialog.this.adjustingControls = true;

            FilterDialog.this.filterImage();

            FilterDialog.this.adjustingControls = false;
        }
    };

    String OK_STRING = "OK";
    String CANCEL_STRING = "Cancel";
    ImageFilter filter;
    /**
     * source is the caller's image; scratch is a pooled ARGB copy of it that both preview panels
     * display and that the render thread redraws from source before each render.
     */
    BufferedImage source;
    BufferedImage scratch;
    FilterPreviewBufferedImagePanel preview;
    OffScreenFilterPreviewBufferedImagePanel offscreenPreview;
    JPanel panel;
    VerticalToolbar toolbar;
    ToolbarButton handButton;
    ToolbarButton magnifyButton;
    JButton okButton;
    JButton cancelButton;
    SimpleEditingPanel editingPanel;
    Dimension previewDim = new Dimension(200, 200);

    public static final int OK = 1;
    public static final int CANCEL = 0;
    int result = -1;

    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Toolbar buttons report their Action, so the source is swapped for the button's
            // action to compare against the action objects; OK and Cancel are matched through
            // e.getSource() because the swapped value is their action, not the button.
            Object source = e.getSource();
            if (source instanceof AbstractButton) {
                source = ((AbstractButton)source).getAction();
            }
            // Hand and magnify behave as an exclusive pair: selecting one deselects the other and
            // switches the preview between move and zoom-in modes.
            if (source == FilterDialog.this.actions.magnifyTool) {
                FilterDialog.this.handButton.setSelected(false);
                FilterDialog.this.magnifyButton.setSelected(true);
                FilterDialog.this.preview.setMode(FilterPreviewBufferedImagePanel.ZOOM_IN_MODE);
            } else if (source == FilterDialog.this.actions.handTool) {
                FilterDialog.this.handButton.setSelected(true);
                FilterDialog.this.magnifyButton.setSelected(false);
                FilterDialog.this.preview.setMode(FilterPreviewBufferedImagePanel.MOVE_MODE);
            } else if (e.getSource() == FilterDialog.this.okButton) {
                // The result is stored before hiding, because hiding releases the blocked
                // showDialog, which then reads it.
                FilterDialog.this.setResult(FilterDialog.OK);
                FilterDialog.this.setVisible(false);
            } else if (e.getSource() == FilterDialog.this.cancelButton) {
                FilterDialog.this.setResult(FilterDialog.CANCEL);
                FilterDialog.this.setVisible(false);
            } else {
                // Events from any other source are only printed to standard output.
                System.out.println(e);
            }
        }
    };

    /**
     * ONLY ONE PREVIEW RENDER RUNS AT A TIME; IT WAITS UNTIL THE CONTROLS HAVE BEEN STILL FOR A MOMENT
     */
    boolean filterRunning = false;
    /**
     * Time of the latest render request; filterImage writes it and the render thread compares
     * against it both while waiting and after rendering.
     */
    long filterTimer;
    /**
     * Debounces rendering: the thread polls every 25 ms until 75 ms have passed since the last
     * request. For example, requests at t=0 and t=50 make it render at about t=125 or a little
     * later.
     */
    Runnable filterRunnable = new Runnable() {
        public void run() {
            if(FilterDialog.this.filter == null) {
                return;
            }

            // Returns without setting filterRunning, so a filter without preview never leaves the
            // dialog in a running state.
            if(FilterDialog.this.filter.supportsPreview() == false) {
                return;
            }

            FilterDialog.this.filterRunning = true;

            // OK stays disabled from the start of the wait until a run ends with no newer request
            // pending.
            FilterDialog.this.okButton.setEnabled(false);

            while(true) {
                if(System.currentTimeMillis() - FilterDialog.this.filterTimer < 75) {
                    try {
                        Thread.sleep(25);
                    } catch (Exception e) {
                        Thread.yield();
                    }
                } else {
                    break;
                }
            }

            // Records which request this render answers; it is compared with filterTimer after the
            // render to detect newer changes.
            long rendered = FilterDialog.this.filterTimer;
            // filterLock is held while scratch is cleared, redrawn and passed to the filter.
            synchronized (FilterDialog.this.filterLock) {
                if(FilterDialog.this.scratch != null) {
                    try {
                        Graphics2D g = FilterDialog.this.scratch.createGraphics();
                        // Clearing to transparent and then drawing with SrcOver resets scratch to
                        // exactly the source pixels, alpha included, before every render.
                        g.setComposite(AlphaComposite.Clear);
                        g.fillRect(0, 0, FilterDialog.this.scratch.getWidth(), FilterDialog.this.scratch.getHeight());
                        g.setComposite(AlphaComposite.SrcOver);
                        g.drawImage(FilterDialog.this.source, 0, 0, null);
                        g.dispose();

                        // bi holds only the visible region at screen size; it comes from the
                        // ImageUtilities pool and is checked back in after being handed to the
                        // panel.
                        BufferedImage bi = FilterDialog.this.previewCapture();
                        if(bi != null) {
                            // The filter's boolean decides whether the panel paints bi or falls
                            // back to the plain image.
                            boolean previewRenderered = FilterDialog.this.filter.previewFilter(
                                FilterDialog.this.scratch, bi, null, FilterDialog.this.preview.getMagnification());
                            FilterDialog.this.preview.repaint(bi, previewRenderered);
                            // Returns the pooled capture image to ImageUtilities.
                            ImageUtilities.checkinImage(bi);
                        }
                    } catch (RuntimeException e) {
                    }
                }
            }

            // Uses the same monitor as filterImage, so no request can land between this timestamp
            // check and clearing filterRunning; otherwise filterImage would see a running render,
            // start no thread, and the change would never be shown.
            synchronized (FilterDialog.this) {
                // A change that came in during the render is shown by a new run.
                if(FilterDialog.this.filterTimer != rendered) {
                    // The new run starts with filterRunning still true and OK still disabled.
                    new Thread(this).start();
                    return;
                }
                FilterDialog.this.okButton.setEnabled(true);
                FilterDialog.this.filterRunning = false;
            }
        }
    };

    /**
     * MAKE A SCREEN SHOT OF THE ORIGINAL BUFFERED IMAGE FROM THE ON SCREEN PREVIEW
     */
    private BufferedImage previewCapture() {
        // Maps the image's corners to screen space, insets them by one pixel, clips to the content
        // panel, maps that back to image coordinates and draws that source area scaled into a
        // screen-sized image. Example: a 400x300 image at magnification 0.5 and offset (10,20)
        // maps to (10,20)-(210,170); the inset rectangle runs from (11,21) to (209,169), which is
        // 198x148 and fits inside a 200x200 panel.
        try {
            AffineTransform t = this.preview.calculateTransform();
            Point p1 = new Point(0,0);
            Point p2 = new Point(this.preview.getContentsWidth(), this.preview.getContentsHeight());
            p1 = (Point)t.transform(p1, p1);
            p2 = (Point)t.transform(p2, p2);

            // Starts as an empty rectangle at the inset first corner; add stretches it to the
            // inset opposite corner.
            Rectangle r = new Rectangle(p1.x + 1, p1.y + 1, 0, 0);
            r.add(p2.x - 1, p2.y - 1);

            JPanel contents = this.preview.getContentPanel();
            Rectangle screen = new Rectangle(0, 0, contents.getWidth(), contents.getHeight());
            Rectangle intersection = screen.intersection(r);

            Rectangle2D abs = this.preview.transformToAbstract(intersection);
            Rectangle srcRect = abs.getBounds();

            // The caller must return this pooled image with ImageUtilities.checkinImage.
            BufferedImage bi = ImageUtilities.checkoutImage(intersection.width, intersection.height, BufferedImage.TYPE_INT_ARGB,true);
            Graphics2D g = bi.createGraphics();
            g.drawImage(this.preview.getImage(),
                        0,
                        0,
                        intersection.width,
                        intersection.height,
                        srcRect.x,
                        srcRect.y,
                        srcRect.x + srcRect.width,
                        srcRect.y + srcRect.height, null);
            g.dispose();

            // Any exception along the way yields null, which the render thread treats as nothing
            // to paint.
            return bi;
        } catch (Exception e) {}

        return null;
    }

    /**
     * Field initializers run in textual order before the constructor body: this one needs
     * actionListener, declared above it, and VerticalToolbar reads actions when the constructor
     * builds it.
     */
    FilterDialogActions actions = new FilterDialogActions(this, true, this.actionListener);

    /**
     * Builds the hand and magnify buttons from the dialog's actions, stores them in the dialog's
     * fields and selects both; the dialog constructor later deselects magnify.
     */
    static class VerticalToolbar extends Toolbar {
        final FilterDialog dialog;

        public VerticalToolbar(FilterDialog dialog) {
            super(1);

            this.dialog = dialog;
            dialog.handButton = dialog.actions.makeToolbarButton(dialog.actions.handTool, true, true);
            dialog.magnifyButton = dialog.actions.makeToolbarButton(dialog.actions.magnifyTool, true, true);

            this.add(dialog.handButton);
            this.add(dialog.magnifyButton);

            dialog.magnifyButton.setSelected(true);
            dialog.handButton.setSelected(true);
        }
    }

    /**
     * Preview center and magnification recorded when a render is started; the -99999 starting
     * values make the first comparison in the property listener unequal.
     */
    double prevX = -99999;
    double prevY = -99999;
    double prevMag = -99999;

    /**
     * Lays out the toolbar in a left column spanning two rows, the preview and the editor panel
     * side by side in the first row, and Cancel/OK right-aligned in the second row.
     */
    public FilterDialog(Frame parent) {
        super(parent);

        this.setModal(true);
        this.setResizable(false);

        this.panel = new JPanel();

        this.toolbar = new VerticalToolbar(this);

        this.preview = new FilterPreviewBufferedImagePanel(this, null);
        this.preview.setScrollbarVisible(false);
        this.preview.setContentInsets(new Insets(0, 0, 0, 0));
        this.preview.setPreferredSize(this.previewDim);

        this.offscreenPreview = new OffScreenFilterPreviewBufferedImagePanel(this, null);
        this.offscreenPreview.setScrollbarVisible(false);
        this.offscreenPreview.setContentInsets(new Insets(0, 0, 0, 0));
        this.offscreenPreview.setPreferredSize(this.previewDim);

        this.preview.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                try {
                    // Only a change in center or magnification since the last recorded values
                    // starts a render; other property changes are ignored, and exceptions from the
                    // getters are dropped.
                    if(FilterDialog.this.preview.getCenterX() != FilterDialog.this.prevX ||
                        FilterDialog.this.preview.getCenterY() != FilterDialog.this.prevY ||
                        FilterDialog.this.preview.getMagnification() != FilterDialog.this.prevMag
                        ) {
                        FilterDialog.this.filterImage();
                    }
                } catch (Exception e1) {
                }
            }
        });

        this.editingPanel = new SimpleEditingPanel(this);

        this.okButton = new JButton(this.OK_STRING);
        this.okButton.setDefaultCapable(true);
        // As the root pane's default button, OK is triggered by Enter.
        this.getRootPane().setDefaultButton(this.okButton);
        this.cancelButton = new JButton(this.CANCEL_STRING);

        this.okButton.addActionListener(this.actionListener);
        this.cancelButton.addActionListener(this.actionListener);

        this.panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.gridheight = 2;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(10, 5, 0, 0);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 1.0;
        this.panel.add(this.toolbar, gbc);

        gbc.insets = new Insets(10, 10, 5, 10);
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx++;
        gbc.weightx = 1.0;
        this.panel.add(this.preview, gbc);

        gbc.insets = new Insets(10, 0, 10, 10);
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.gridx++;
        this.panel.add(this.editingPanel, gbc);

        JPanel p2 = new JPanel();
        // GridLayout with two columns gives both buttons equal width, with Cancel on the left.
        p2.setLayout(new GridLayout(0, 2));
        p2.add(this.cancelButton);
        p2.add(this.okButton);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weighty = 0.0f;
        gbc.anchor = GridBagConstraints.EAST;
        this.panel.add(p2, gbc);

        this.getContentPane().add(this.panel);

        this.pack();
        this.pack();

        // The toolbar constructor selected both buttons; clearing magnify leaves only hand
        // selected.
        this.magnifyButton.setSelected(false);

        // off-screen frame that hosts the off-screen preview panel
        JFrame f = new JFrame();
        // The off-screen panel sits in a frame that is packed but never shown, and takes the
        // visible preview's bounds as they stand after the dialog's pack.
        f.getContentPane().add(this.offscreenPreview);
        this.offscreenPreview.setBounds(this.preview.getBounds());
        f.pack();
    }

    public int getResult() {
        return this.result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setImage(BufferedImage image) {
        this.source = image;
        // Both preview panels share this scratch copy, which is the same size as the source.
        this.scratch = ImageUtilities.checkoutImage(this.source.getWidth(), this.source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = this.scratch.createGraphics();
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, this.scratch.getWidth(), this.scratch.getHeight());
        g.setComposite(AlphaComposite.SrcOver);
        g.drawImage(this.source, 0, 0, null);
        g.dispose();

        this.preview.setImage(this.scratch);
        this.offscreenPreview.setImage(this.scratch);
    }

    public void setFilter(ImageFilter filter) {
        this.filter = filter;
    }

    /**
     * Does nothing without a filter or editor. Otherwise it hides all cards, shows the editor's
     * panel under the filter's name, adds the change listener, hides the preview and tools for
     * filters without preview, and requests a first render.
     */
    public void update() {
        if (this.filter == null) {
            return;
        }

        ImageFilterEditor editor = this.filter.getEditor();

        if (editor == null) {
            return;
        }

        this.editingPanel.hidePanels();
        this.editingPanel.setPanel(editor.getPanel(), this.filter.getName());

        editor.addChangeListener(this.changeListener);
        editor.updatePanel();

        this.preview.setVisible(this.filter.supportsPreview());
        this.handButton.setVisible(this.filter.supportsPreview());
        this.magnifyButton.setVisible(this.filter.supportsPreview());

        this.filterImage();
    }

    Object filterLock = new Object();
    Thread filterThread;

    /**
     * Synchronized with the render thread's final check. Every call refreshes the timestamp, but a
     * thread starts only when none is running; a running thread sees the newer timestamp either in
     * its wait loop, where it waits longer, or after rendering, where it starts another run.
     */
    public synchronized void filterImage() {
        if (this.filter == null) {
            return;
        }

        if(this.filter.supportsPreview() == false) {
            return;
        }

        this.filterTimer = System.currentTimeMillis();

        if(this.filterRunning == false) {
            try {
                // The values are recorded when a render starts so the property listener skips
                // events that leave the view unchanged; if a getter throws, the old values are
                // kept.
                this.prevX = this.preview.getCenterX();
                this.prevY = this.preview.getCenterY();
                this.prevMag = this.preview.getMagnification();
            } catch (Exception e) { }

            Thread t = new Thread(this.filterRunnable);
            t.start();
        }
    }

    /* resource files */
    static class FilterDialogActions extends ActionList {
        public final AbstractAction magnifyTool;
        public final AbstractAction handTool;

        @Override
        public String getResourceFilePath() {
            // Resource path from which ActionList builds the actions' names.
            return "com/t4l/io/export/resources/actionlist";
        }

        final FilterDialog dialog;

        public FilterDialogActions(FilterDialog dialog, boolean enabled, ActionListener listener) {
            super(enabled, listener);

            this.dialog = dialog;

            this.magnifyTool = makeAction("arrowTool", "io/export/resources/toolMagnify.png");
            this.handTool = makeAction("handTool", "io/export/resources/hand.png");
        }

        @Override
        public ImageIcon getPopupArrowIcon() {
            return Tech4Learning.getIcon("io/export/resources/popupArrow.png");
        }
    }

    /**
     * Same setup as the visible preview, with repaint requests ignored; it displays the shared
     * scratch image.
     */
    static class OffScreenFilterPreviewBufferedImagePanel extends BufferedImagePanel {
        final FilterDialog dialog;

        public OffScreenFilterPreviewBufferedImagePanel(FilterDialog dialog, BufferedImage image) {
            super(image);

            this.dialog = dialog;
            this.setContentInsets(new Insets(5, 5, 5, 5));
            this.setIgnoreRepaint(true);
        }
    }

    /**
     * Paints either the latest filtered preview capture or the plain image, over a checkerboard
     * when needed.
     */
    static class FilterPreviewBufferedImagePanel extends BufferedImagePanel {
        /* preview image */
        BufferedImage preview;
        boolean paintPreview = false;
        /**
         * Magnification limits 0.02 to 20, returned by getMagnificationRange.
         */
        double[] range;

        final FilterDialog dialog;

        public FilterPreviewBufferedImagePanel(FilterDialog dialog, BufferedImage image) {
            super(image);

            this.dialog = dialog;
            this.range = new double[] { 0.02, 20.0 };
            this.paintPreview = false;
            this.setContentInsets(new Insets(5, 5, 5, 5));
            this.setIgnoreRepaint(true);
        }

        /**
         * Stores the capture and the flag together before repainting, so paintContents draws the
         * capture only when the filter reported a successful preview.
         */
        public void repaint(BufferedImage preview, boolean paintPreview) {
            this.preview = preview;
            this.paintPreview = paintPreview;
            super.repaint();
        }

        public void paintPreview(boolean b) {
            this.paintPreview = b;
        }

        public double[] getMagnificationRange() {
            return this.range;
        }

        @Override
        protected void paintContents(Graphics2D g,
                                     AffineTransform screenTransform,
                                     AffineTransform abstractTransform,
                                     Rectangle2D bounds) throws NoninvertibleTransformException {
            // For screenshot rendering, the bounds are cleared to transparent first, and only
            // selected objects are requested.
            if(g.getRenderingHint(KEY_SCREENSHOT) != null && g.getRenderingHint(KEY_SCREENSHOT).equals(VALUE_SCREENSHOT_TRUE)) {
                g.setComposite(AlphaComposite.Clear);
                g.fill(bounds);
                g.setComposite(AlphaComposite.SrcOver);
                g.setRenderingHint(VisualComponent.KEY_RENDER_OBJECTS, VisualComponent.VALUE_RENDER_SELECTED_OBJECTS);
            }

            if (this.image != null) {
                // The image size minus one in each dimension; a 400x300 image gives 399x299, so
                // the outline lands on the last pixel row and column.
                Rectangle rectBounds = new Rectangle(this.image.getWidth()-1, this.image.getHeight()-1);

                // Built once, lazily: a square twice the checker size, light gray with white
                // top-left and bottom-right quarters, tiled as a texture.
                if (this.checkerFill == null) {
                    BufferedImage bi = ImageUtilities.createBufferedImage(this.transparentCheckerSize * 2, this.transparentCheckerSize * 2);
                    Graphics2D g3 = bi.createGraphics();
                    g3.setColor(Color.lightGray);
                    g3.fillRect(0, 0, bi.getWidth(), bi.getHeight());
                    g3.setColor(Color.white);
                    g3.fillRect(0, 0, this.transparentCheckerSize, this.transparentCheckerSize);
                    g3.fillRect(this.transparentCheckerSize, this.transparentCheckerSize, this.transparentCheckerSize, this.transparentCheckerSize);
                    g3.dispose();
                    this.checkerFill = new TexturePaint(bi, new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
                }

                g.setTransform(screenTransform);

                Rectangle2D b = this.transformToScreen(rectBounds);

                // The checkerboard and dark gray outline go under the image when the panel asks
                // for them, and always under a preview capture.
                if(this.drawCheckerboard() || (this.paintPreview && this.preview != null)) {
                    g.setPaint(this.checkerFill);
                    g.fill(b);
                    g.setColor(Color.darkGray);
                    g.setStroke(new BasicStroke(1.0f));
                    g.draw(b);
                }

                g.setTransform(abstractTransform);
                if(this.paintPreview && this.preview != null) {
                    g.setTransform(screenTransform);
                    // Clamped at zero because the capture was clipped to the panel; when the image
                    // starts left of or above the panel, the capture belongs at the panel's edge.
                    int x = (int)b.getX();
                    int y = (int)b.getY();
                    if(x < 0) {
                        x = 0;
                    }
                    if(y < 0) {
                        y = 0;
                    }
                    // Drawn at its own size without scaling, since the capture is already at
                    // screen resolution.
                    g.drawImage(this.preview, 
                                x, 
                                y, 
                                this.preview.getWidth(),
                                this.preview.getHeight(),
                                null);
                } else if(this.paintPaintable) {
                    // When neither a preview nor the paintable applies, the raw image is drawn
                    // untransformed by screen space.
                    this.paintable.paint(g, true);
                } else {
                    g.drawImage(this.image, 0, 0, null);
                }
            }
        }
    }

    /**
     * Holds one editor panel per filter name in a card layout inside a tinted rounded border, with
     * a preferred width of 200.
     */
    static class SimpleEditingPanel extends JPanel {
        CardLayout cardLayout;
        JPanel cards;
        Vector addedCards;
        RoundedBorder roundedBorder;
        Color bkgnd;
        JPanel current;
        JPanel def;

        final FilterDialog dialog;

        SimpleEditingPanel(FilterDialog dialog) {
            this.dialog = dialog;

            this.cardLayout = new CardLayout();
            this.cards = new JPanel(this.cardLayout);
            this.addedCards = new Vector<String>();

            this.def = new JPanel();

            this.setBorder(this.roundedBorder);
            this.bkgnd = MiscAWT.getDarkenedBackgroundColor();
            this.roundedBorder = new RoundedBorder(this.bkgnd);

            MiscAWT.tintPanel(this, this.bkgnd);

            this.setBackground(UIManager.getColor("Panel.background"));

            this.setBorder(this.roundedBorder);
            // Keeps the preferred height from the initial layout but fixes the width at 200.
            Dimension d = this.getPreferredSize();
            d.width = 200;

            this.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.NORTH;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.BOTH;

            this.add(this.cards, c);

            this.setPreferredSize(d);
        }

        /**
         * A null panel is replaced by an empty default panel. A card is registered and tinted only
         * the first time its name is seen; later calls with that name show the card registered
         * first.
         */
        public void setPanel(JPanel p, String t) {
            if(p == null) {
                p = this.def;
            }

            if(this.addedCards.contains(t) == false) {
                this.addedCards.add(t);
                this.cards.add(p, t);
                MiscAWT.tintPanel(p, this.bkgnd);
            }

            // Hides the previously shown panel before showing the new one.
            if(this.current != null) {
                this.current.setVisible(false);
            }
            p.setVisible(true);

            this.cardLayout.show(this.cards, t);
            this.current = p;
        }

        /**
         * Registers a card the same way setPanel does, but leaves it hidden.
         */
        public void hidePanel(JPanel p, String t) {
            if(p == null) {
                p = this.def;
            }

            if(this.addedCards.contains(t) == false) {
                this.addedCards.add(t);
                this.cards.add(p, t);
                MiscAWT.tintPanel(p, this.bkgnd);
            }
            p.setVisible(false);
        }

        public void hidePanels() {
            // The cast holds because setPanel and hidePanel only ever add JPanels to the cards.
            Component [] c = this.cards.getComponents();
            for (int i = 0; i < c.length; i++) {
                ((JPanel)c[i]).setVisible(false);
            }
        }
    }
}
