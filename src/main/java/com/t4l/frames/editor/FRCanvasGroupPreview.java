package com.t4l.frames.editor;

import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.image.ImageUtilities;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;

///////////////////////////////////////////////////////////////////////////////
// Display a preview version of a canvas group
public class FRCanvasGroupPreview extends Editor {

  ///////////////////////////////////////////////////////////////////////////
  static class PreviewPanel extends JPanel {
    /**
     * Set by updatePanel; the repainter measures elapsed time from here, so each update restarts
     * the looping preview at time zero.
     */
    long startTime;
    /**
     * Group length in milliseconds. While it is zero the repainter never picks a canvas, so the
     * preview stays on whatever it last showed.
     */
    long groupDuration;
    VisualCanvasGroup vcg;
    /**
     * The canvas currently drawn by paintComponent; null until the repainter first picks one, and
     * the panel paints only its background until then.
     */
    VisualCanvas vc;
    final FRCanvasGroupPreview editor;

    public PreviewPanel(FRCanvasGroupPreview ed) {
      editor = ed;
      repainter = new Runnable() {
        public void run() {
          // Skip the work while hidden, when no single group is selected, or while the window's
          // controller is playing.
          if (!isVisible())
            return;
          if (vcg == null || editor.frw.controller.isPlaying())
            return;
          long t = (System.currentTimeMillis() - startTime);
          if (groupDuration != 0) {
            // Wraps elapsed time so playback loops. For example, with a 2500 ms group and 3700 ms
            // elapsed, t becomes 1200 and the canvas at 1.2 seconds is chosen.
            t = t % groupDuration;
            VisualCanvas newVC = vcg.getCanvasAtTime((double) t / 1000);
            // On the first pick, when nothing has been shown yet, the group's last canvas is used
            // instead of the one at time t.
            if (vc == null)
              newVC = vcg.getLastCanvas();
            // Repaint only when the chosen canvas differs from the shown one, so a still frame is
            // not redrawn on every tick.
            if (vc != newVC) {
              vc = newVC;
              repaint();
            }
          }
        }
      };
      com.t4l.action.ActionManager.scheduleTimedRunnable(repainter, 50);
    }

    public Dimension getPreferredSize() {
      return new Dimension(100, 100); 
    }

    // Called to allow the editor to update its state based on changes to the
    // document or selection manager (depending on what the panel is listening
    // to).
    public void updatePanel() {
      startTime = System.currentTimeMillis();
      vcg = editor.getVisualCanvasGroup();
      if (vcg == null)
        return;
      // Seconds are converted to milliseconds and truncated, so 1.2345 becomes 1234; this matches
      // the division by 1000 in the repainter.
      groupDuration = (long) (vcg.getDuration() * 1000);
    }

    ///////////////////////////////////////////////////////////////////////////
    Runnable repainter;

    ///////////////////////////////////////////////////////////////////////////
    @Override protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      if (vc == null)
        return;
      BufferedImage bi = vc.getThumbnail(null, null, false);
      Graphics2D g2 = (Graphics2D) g;
      // Four pixels are subtracted to leave a 2-pixel margin on each side for the groove. For
      // example, a 104x84 panel and a 200x100 thumbnail give ratios 0.5 and 0.8; the smaller, 0.5,
      // keeps the aspect, drawing 100x50 inside a 104x54 groove.
      float wRatio = (getWidth() - 4) / (float) bi.getWidth();
      float hRatio = (getHeight() - 4) / (float) bi.getHeight();
      float ratio = Math.min(wRatio, hRatio);

      // The old transform is saved so the groove below is drawn in unscaled panel coordinates.
      AffineTransform oldTransform = g2.getTransform();
      g2.translate(2, 2);
      g2.scale(ratio, ratio);
      g2.drawImage(bi, 0, 0, null);
      ImageUtilities.checkinImage(bi);
      g2.setTransform(oldTransform);
      int w2 = (int) (bi.getWidth() * ratio);
      int h2 = (int) (bi.getHeight() * ratio);
      javax.swing.plaf.basic.BasicGraphicsUtils.drawGroove(g, 0, 0, w2 + 4, h2 + 4, 
          Color.gray, Color.lightGray);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  Strings strings = Frames.editorStrings;

  ///////////////////////////////////////////////////////////////////////////
  static class SimplePanel extends JPanel {
    PreviewPanel preview;
    JLabel previewLabel;
    JLabel frameCountLabel;
    JLabel frameCount;
    VisualCanvasGroup vcg;
    final FRCanvasGroupPreview editor;

    public SimplePanel(FRCanvasGroupPreview ed) {
      super(new GridBagLayout());
      editor = ed;
      preview = new PreviewPanel(ed);
      previewLabel = new JLabel(ed.strings.get("PREVIEW_LABEL"));
      frameCountLabel = new JLabel(ed.strings.get("FRAME_COUNT_LABEL"));
      frameCount = new JLabel();
      GridBagConstraints c = new GridBagConstraints();

      // Column 0 holds the two captions at natural size; column 1 gets weightx 1 and BOTH fill so
      // the count and the preview take all extra space.
      c.gridx = 0;
      c.gridy = 0;
      c.anchor = GridBagConstraints.NORTHWEST;
      c.fill = GridBagConstraints.NONE;
      c.weightx = 0;
      c.weighty = 0;
      c.insets = FRCanvasGroupPreview.normalInsets;
      add(frameCountLabel, c);
      c.gridy++;
      add(previewLabel, c);
      c.gridx++;
      c.weightx = 1;
      c.gridy = 0;
      c.fill = GridBagConstraints.BOTH;
      add(frameCount, c);
      c.gridy++;
      add(preview, c);

      // Miscellaneous setup
      Editor.setFont(this, FRCanvasGroupPreview.preferedFont, new Component[0]);
      preview.setToolTipText(ed.strings.get("PREVIEW_TIP"));
    }

    public void updatePanel() {
      // The preview is refreshed first; the count label then follows the same selection, using
      // separate strings for no group and for exactly one canvas.
      preview.updatePanel();
      vcg = editor.getVisualCanvasGroup();
      if (vcg == null)
        frameCount.setText(editor.strings.get("FRAME_COUNT_0"));
      else if (vcg.getCanvasCount() == 1)
        frameCount.setText(editor.strings.get("FRAME_COUNT_1"));
      else
        frameCount.setText(editor.strings.get("FRAME_COUNT", vcg.getCanvasCount()));
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  SimplePanel simplePanel = new SimplePanel(this);
  FRWindow frw;
  SelectionModel sm; 
  /**
   * Guards updatePanel so the document listener is registered once.
   */
  boolean addedListener; 

  ///////////////////////////////////////////////////////////////////////////
  public VisualCanvasGroup getVisualCanvasGroup() {
    // Null unless the selection is exactly one VisualCanvasGroup; both panels treat null as
    // nothing to show.
    Object[] obj = sm.getSelection();
    if (obj.length != 1 || !(obj[0] instanceof VisualCanvasGroup))
      return null;
    return (VisualCanvasGroup) obj[0];
  }

  ///////////////////////////////////////////////////////////////////////////
  public FRCanvasGroupPreview(FRWindow w) {
    super(w.getSelectionModel());
    frw = w;
    sm = w.getSelectionModel();
  }

  public boolean acceptsObject(Object obj) {
    return (obj instanceof VisualCanvasGroup);
  }

  public JPanel getPanel() {
    return simplePanel;
  }

  /** Check whether the selection represents a VisualCanvasGroup
   */
  public boolean shouldShow() {
    // Capture mode hides this editor regardless of the selection.
    if (frw.isCaptureMode())
      return false;
    Object[] obj = sm.getSelection();
    if (obj.length != 1)
      return false;
    return (obj[0] instanceof VisualCanvasGroup);
  }

  // Called to allow the editor to update its state based on changes to the
  // document or selection manager (depending on what the panel is listening
  // to).
  public void updatePanel() {
    simplePanel.updatePanel();
    // Registered lazily on the first update. Afterwards any SetDurationAction from the document
    // manager re-runs updatePanel, which recomputes groupDuration and restarts the loop.
    if (addedListener == false) {
      addedListener = true;
      frw.getDocumentManager().addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (e.getSource() instanceof com.t4l.visual.action.SetDurationAction)
            updatePanel();
        }
      });
    }
  }
}
