/*
 * Shows a modal dialog where the user picks an output format from the editable image toolkits,
 * adjusts that format's settings, and compares the original rendering with a live preview of the
 * encoded result and its byte size. The static export methods keep one dialog per parent frame,
 * held through weak references in a shared list. They show the dialog modally and, if the user
 * pressed export, ask for a file and write the canvases with the selected toolkit while a progress
 * monitor is shown. Settings changes reach the dialog through a property-change listener, which
 * stamps lastChangedSettings and starts a single background thread. That thread re-encodes the
 * canvas into memory and repeats until no change arrives during a pass. updateEditor chooses the
 * selected toolkit and switches the settings card, and the combo-box listener saves the choice in
 * roaming preferences unless adjustingControls is raised.
 */
package com.t4l.io.export;

import com.sun.jimi.core.util.ProgressListener;
import com.t4l.awt.ColorReducer;
import com.t4l.awt.ColorTree;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.image.HasProgressListener;
import com.t4l.image.ImageToolkit;
import com.t4l.image.ImageUtilities;
import com.t4l.image.editors.AbstractToolkitEditor;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.BufferedImagePanel;
import com.t4l.swing.DualScrollablePreview;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ScrollablePaintable;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.window.WindowManager;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The purpose of this class is to present an image export dialog to
 * a user.
 * <ul>
 * <li>select the output image type (gif, jpg, etc)
 * <li>optionally provide information specific to that type
 * <li>See what the image looks like after the output is generated
 * <li>get feedback on the output sizes
 * <li>get feedback on the time to download in various connections
 * </ul>
 *
 * <p>
 * NOTE: The image preview and size information are regenerated whenever
 * the settings change, without an update button.
 * <br>
 */
public class ExportDialog extends JDialog {

  // LABELS
  static private final String BUNDLE_NAME = "com.t4l.io.export.resources.messages";
  /**
   * Static so the static export methods can fetch titles and error messages without a dialog
   * instance.
   */
  final static public Strings strings = new Strings(BUNDLE_NAME);

  String EXPORTTITLE = strings.getString("ExportDialog.ExportTitle");
  String FILEFORMAT = strings.getString("ExportDialog.FormatLabel");
  String EXPORT = strings.getString("ExportDialog.ExportButton");
  String CANCEL = strings.getString("ExportDialog.CancelButton");

  /**
   * Stored through setResult by the export and cancel buttons; RESULT starts at 0, which matches
   * neither value.
   */
  static public final int EXPORTTED = 1;
  static public final int CANCELLED = 2;

  JPanel panel;
  VerticalToolbar toolbar;
  ScrollablePaintable left;
  BufferedImagePanel right;
  DualScrollablePreview dual;
  SimpleEditingPanel editingPanel;
  JComboBox typeSelector;

  VisualCanvas canvas;
  BufferedImage bi;

  ImageToolkit[] toolkits;
  ImageToolkit selectedToolkit;

  FileInformationPanel source;
  FileInformationPanel dest;

  JButton exportButton;
  JButton cancelButton;

  /**
   * Starting preferred size for both preview panes; export narrows it when the dialog is wider
   * than the screen allows.
   */
  Dimension previewDim = new Dimension(300, 300);
  ColorReducer colorReducer;
  /**
   * Replaced by setCanvas, which sets it to null if building the ColorReducer from the painted
   * image throws.
   */
  ColorTree colorTree = new ColorTree();

  /**
   * Serves the toolbar buttons and the export and cancel buttons. Because source is swapped for
   * the button's Action, the export and cancel tests go back to ae.getSource() to compare the
   * JButtons themselves.
   */
  ActionListener actionListener = new ActionListener() {
    public void actionPerformed(ActionEvent ae) {
      Object source = ae.getSource();
      if (source instanceof AbstractButton) source = ((AbstractButton)source).getAction();

      // Treats the two tool buttons as a radio pair and switches both previews to the same mode so
      // they act in step.
      if (source == actions.magnifyTool) {
        handButton.setSelected(false);
        magnifyButton.setSelected(true);
        left.setMode(left.ZOOM_IN_MODE);
        right.setMode(right.ZOOM_IN_MODE);
      } else if (source == actions.handTool) {
        handButton.setSelected(true);
        magnifyButton.setSelected(false);
        left.setMode(left.MOVE_MODE);
        right.setMode(right.MOVE_MODE);
      } else if (ae.getSource() == exportButton) {
        // Hiding the modal dialog lets setVisible(true) in the static export method return, and
        // that method then reads this result.
        setResult(EXPORTTED);
        setVisible(false);
      } else if (ae.getSource() == cancelButton) {
        setResult(CANCELLED);
        setVisible(false);
      } else {
        System.out.println(ae);
      }
    }
  };
  /**
   * Field initializers run in textual order, so actionListener is already assigned when the
   * actions object is built with it.
   */
  ExportDialogActions actions = new ExportDialogActions(true, actionListener);
  /**
   * Title of an editor whose preferredEncoder() returns true, the last one found in toolkit order;
   * it is the fallback when no format choice has been saved.
   */
  String defaultExportType = null;

  /**
   * Weak references let a frame and its dialog be collected even though the static list still
   * holds the entry; a cleared reference gets the entry dropped on the next export.
   */
  static class Entry {
    WeakReference frame;
    WeakReference dialog;

    public Entry(JFrame frame, ExportDialog d) {
      this.frame = new WeakReference(frame);
      this.dialog = new WeakReference(d);
    }

    public JFrame getFrame() {
      return (JFrame) frame.get();
    }

    public ExportDialog getDialog() {
      return (ExportDialog) dialog.get();
    }
  }

  /**
   * Entries shared by every export call, at most one per parent frame because a new entry is added
   * only when no match was found.
   */
  private static Vector dialogs = new Vector();

  /**
   * Wraps the single canvas in an array and uses level 0.
   */
  public static boolean export(JFrame parent, VisualCanvas canvas) {
    return export(parent, new VisualCanvas[]{canvas});
  }

  public static boolean export(JFrame parent, VisualCanvas canvas, int level) {
    return export(parent, new VisualCanvas[]{canvas}, level);
  }

  public static boolean export(JFrame parent, VisualCanvas[] canvases) {
    return export(parent, canvases, 0);
  }

  /**
   * Returns true only when the user pressed export and every write succeeded; an empty array
   * returns false without showing anything.
   */
  public static boolean export(JFrame parent, VisualCanvas[] canvases, int level) {
    boolean success = false;
    if (canvases.length <= 0) return false;

    VisualCanvas canvas = canvases[0];
    // This section goes through all the existing dialogs and does
    // a variety of things.
    // First, it checks whether the frame for the dialog has been
    // garbage collected.
    // Second it checks whether the parent frame of the dialog is
    // the same as the parent frame of this export function's invocation.
    ExportDialog ex = null;
    // The scan runs to the end even after a match so that all stale entries are purged in one
    // pass.
    for (int i = 0; i < dialogs.size(); i++) {
      Entry entry = (Entry) dialogs.get(i);
      JFrame f = entry.getFrame();
      ExportDialog e = entry.getDialog();

      if (f == null || e == null) {
        // frame or export dialog has been garbage collected.  Remove the
        // dialog and re-adjust the index for the next dialog.
        dialogs.remove(i);
        // remove shifts the later entries left, so the index steps back; without this the entry
        // after a removed one would be skipped.
        i--;
        continue;
      }

      // Frames are compared by identity; a reused dialog keeps its format and settings and is only
      // given the new canvas.
      if (parent == f) {
        // this is the right dialog.
        ex = e;
        ex.setCanvas(canvas);
      }
    }

    // If export dialog for parent frame does not exist, create a new one
    if (ex == null) {
      // The constructor builds the editors and previews for this canvas; registering it lets the
      // next export from the same frame reuse it.
      ex = new ExportDialog(parent, canvas, level);
      dialogs.add(new Entry(parent, ex));
    }

    ex.setLocationRelativeTo(parent);
    ex.setResizable(false);
    // Resets the zoom and clears the encoded preview so a reused dialog does not show the image
    // from its last run.
    ex.left.setMagnification("ZOOM TO FIT");
    ex.right.setImage(null);
    ex.pack();


    final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    final ExportDialog pex = ex;
    // Example: a 1300-pixel-wide dialog on a 1280-pixel screen exceeds the 1240 limit by 60; half
    // of that, 30, is taken from each pane, giving 270 by 300.
    if (ex.getWidth() > screenSize.width - 40) {
      final int excess = (int) ((ex.getWidth() - (screenSize.width - 40)) * .5);
      Dimension nd = new Dimension(300 - excess, 300);
      ex.right.setPreferredSize(nd);
      ex.left.setPreferredSize(nd);
      ex.setLocationRelativeTo(parent);
    }

    // Clears bi to transparent and repaints the canvas into it, so the right pane shows an
    // unencoded rendering until the resample thread supplies the encoded one.
    ex.right.setPaintingPaintable(true);
    Graphics2D g = ex.bi.createGraphics();
    g.setComposite(AlphaComposite.Clear);
    g.fillRect(0, 0, ex.bi.getWidth(), ex.bi.getHeight());
    ex.canvas.paint(ex.bi.getGraphics(), true);
    g.dispose();
    ex.right.setImage(ex.bi);
    ex.right.repaint();

    // Shows zero bytes until the first resample pass reports the real size.
    ex.dest.updateFileBytes(0);
    ex.pack();

    WindowManager.centerWindow(ex);
    // The dialog is modal, so setVisible(true) below blocks; the queued runnable runs while the
    // modal dialog pumps events and starts the first resample. A failed sleep falls back to a
    // yield.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        try {
          Thread.sleep(10);
        } catch (Exception e) {
          Thread.yield();
        }
        pex.runResampleThread();
      }
    });
    // Blocks until the export or cancel button hides the dialog.
    ex.setVisible(true);

    if (ex.getResult() == EXPORTTED) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        Thread.yield();
      }
      // A null return means the user dismissed the save dialog or the write failed; both count as a
      // failed export.
      JDialog myDialog = export(ex, canvases, parent, null, 0);
      if (myDialog == null) return false;
      success = true;
    }
    return success;
  }


  /**
   * Writes the export and returns the progress dialog on success, or null if the save dialog was
   * cancelled or a write failed. The editor leaves preview mode and receives the first canvas
   * before its settings are read, so the write uses non-preview settings.
   */
  private static JDialog export(final ExportDialog ex, VisualCanvas[] canvases, JFrame parent, File file, int tries) {
    VisualCanvas canvas = canvases[0];
    ImageToolkit kit = ex.getImageToolkit();
    String res;
    String ext = "";
    Object settings = "";
    ImageToolkitEditor editor = kit.getEditor();
    if (editor != null) {
      editor.setPreviewMode(false);
      editor.setPaintable(canvas);
      settings = editor.getSettings();
    }
    // The first writable type becomes the suffix offered by the save dialog.
    ext = kit.getWriteableFileTypes()[0];

    // The zero-byte retry passes the chosen file back in, so the user is not asked a second time.
    if (file == null) {
      file = MiscIO.saveFileDialog(null, parent, strings.getString("ExportDialog.DefaultExportImageName"), ext);
      if (file == null) return null;
    }

    // add a progress listener to the toolkit, then when you're finished clean it up!
    FeedbackMonitor monitor = new FeedbackMonitor(strings.getString("ExportDialog.SavingProgressTitle"), 0, 100);

    // Toolkits that report progress drive the monitor through ExportProgressListener; for the rest
    // the bar is indeterminate.
    if (kit instanceof HasProgressListener) {
      ((HasProgressListener) kit).setProgressListener(ex.new ExportProgressListener(monitor));
    } else {
      monitor.setIndeterminate(true);
    }

    final JDialog myDialog = monitor.createDialog(
        parent,
        strings.getString("ExportDialog.ExportProgressTitle"),
        1000);
    // The progress dialog is shown from a separate thread so that the write below goes ahead on
    // this one.
    Thread thread = new Thread("exporting") {
      public void run() {
        myDialog.show();
      }
    };

    thread.start();

    if (canvases.length == 1) {
      // writeImage returns null on success; otherwise the returned text is appended to the error
      // message.
      res = kit.writeImage(canvas, file, "", settings);
      if (res != null) {
        if (monitor != null) {
          monitor.finish();
          monitor.setVisible(false);
        }
        MessageDialog.showErrorDialog(parent, strings.getString("ExportDialog.ExportErrorMessage") + res);
      } else if (file.length() == 0) {
        // a zero-byte result is retried once before reporting an error
        if (tries == 0) {
          myDialog.dispose();
          return export(ex, canvases, parent, file, 1);
        }
        res = strings.getString("ExportDialog.ExportErrorMessageZeroBytes");
        MessageDialog.showErrorDialog(parent, res);
      }
    } else {
      // Each canvas goes to a numbered sibling of the chosen file; for "chart.png" and three
      // canvases that is "chart 1.png", "chart 2.png" and "chart 3.png". A failure does not stop
      // the rest, and all messages are shown in one dialog.
      res = null;
      for (int i = 0; i < canvases.length; i++) {
        ext = MiscIO.getSuffix(file);
        String name = MiscIO.getFileNameWithoutSuffix(file.getName());
        File outFile = new File(file.getParent(), name + " " + (i + 1) + "." + ext);
        String r = kit.writeImage(canvases[i], outFile, "", settings);
        if (r != null) res = (res == null ? "" : res) + r + "\n\r";
      }
      if (res != null) MessageDialog.showErrorDialog(parent, strings.getString("ExportDialog.ExportErrorMessage") + res);
    }
    if (monitor != null) {
      monitor.finish();
    }
    // Any error text turns the result into null, which the caller counts as a failed export.
    return res == null ? myDialog : null;
  }


  /**
   * Compared with the editor's settings in the listener; settings that are not equal to this
   * string start a resample.
   */
  String cacheSettings = "cacheSettings";
  /**
   * In-memory target for each preview encoding, emptied before every pass.
   */
  ByteArrayOutputStream bos = new ByteArrayOutputStream();
  /**
   * Time of the latest settings change; the resample loop compares it with the start time of its
   * own last pass.
   */
  long lastChangedSettings = 0;
  /**
   * kit and settings are written by the listener and updateEditor and read by the resample thread.
   */
  ImageToolkit kit;
  Object settings;

  /**
   * Registered on every listed editor. kit is null until a format is selected, and a null settings
   * value becomes "" so equals can be called on it.
   */
  PropertyChangeListener listener = new PropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent evt) {
      kit = getImageToolkit();
      if (kit == null) return;
      settings = "";
      ImageToolkitEditor editor = kit.getEditor();
      if (editor != null) {
        editor.setPreviewMode(true);
        settings = editor.getSettings();
        if (settings == null) settings = "";
      }
      if (!settings.equals(cacheSettings)) {
        lastChangedSettings = System.currentTimeMillis();
        runResampleThread();
      }
    }
  };

  /**
   * Stays non-null while a loop is running, so changes made meanwhile are picked up by the loop
   * condition rather than by a second thread.
   */
  Thread resampleThread = null;

  /**
   * Example: a pass starts at 1000 ms and a change is stamped at 1200 ms, so 1000 < 1200 and
   * another pass runs. With no further change the loop exits. The first pass always runs because
   * lastRan starts at 0.
   */
  Runnable resampleRunnable = new Runnable() {
    public void run() {
      long lastRan = 0;
      dest.startIdler();
      // keep regenerating the preview until no settings change happened during the last pass
      while (lastRan == 0 || lastRan < lastChangedSettings) {
        lastRan = System.currentTimeMillis();

        String[] readable = kit.getReadableFileTypes();
        String[] writeable = kit.getWriteableFileTypes();

        bos.reset();

        // The color tree from setCanvas is handed to the editor; it is null when building the
        // ColorReducer failed.
        if (colorTree != null) {
          kit.getEditor().setColorTree(colorTree);
        } else {
          System.out.println("Export Dialog has no colorTree");
        }

        ImageToolkitEditor editor = kit.getEditor();
        if (editor != null) {
          editor.setPreviewMode(true);
          settings = editor.getSettings();
          // When the editor reports that its preview matches the source, the right pane paints the
          // source canvas directly.
          right.setPaintingPaintable(editor.previewSameAsSource());
        }

        // The encoded length is the destination size; if the encoder wrote nothing, the editor's
        // own size estimate is used.
        kit.writeImage(canvas, bos, "", settings);
        byte[] bytes = bos.toByteArray();
        int bsize = bytes.length;
        if (bsize == 0 && editor != null) {
          bsize = editor.calculateFileSize();
        }

        dest.updateFileBytes(bsize);

        BufferedImage newimage = null;
        // Decodes the bytes for display, using the toolkit's first readable type or, if it has
        // none, its first writable type. Failures are logged and leave newimage null.
        if (bsize > 0) {
          if (readable.length > 0) {
            try {
              Image image = kit.createImage(bytes, 0, bytes.length, readable[0]);
              newimage = ImageUtilities.createBufferedImage(image);
            } catch (Exception e) {
              ErrorManager.printOnce(e);
            }
          } else {
            try {
              newimage = ImageUtilities.createBufferedImage(bytes, writeable[0]);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }

        // Falls back to a fresh unencoded rendering so the preview still has the right size and
        // content.
        if (newimage == null) {
          // Image has not yet loaded, or image is invalid
          // Lets update BufferedImage bi, so that we can at least paint it out
          // so that it looks close to right. (ie colors and scaling and all that)
          Graphics2D g = bi.createGraphics();
          g.setComposite(AlphaComposite.Clear);
          g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
          canvas.paint(bi.getGraphics(), true);
          g.dispose();
        } else {
          bi = newimage;
        }

        right.setImage(bi);

        // Initialize all the ZOOM settings to defaults.
        left.setMagnification("ZOOM TO FIT");
        // Make them snapped.
        right.setMagnification(left.getMagnification());
        right.setCenter(left.getCenter());
        right.repaint();

      }
      // Clearing the reference lets the next settings change start a new thread.
      dest.stopIdler();
      resampleThread = null;
      System.gc();
    }
  };

  /**
   * Called by the settings listener, by updateEditor and by the queued runnable in export; a no-op
   * while a thread is running.
   */
  private void runResampleThread() {
    if (resampleThread == null) {
      resampleThread = new Thread(resampleRunnable);
      resampleThread.start();
    }
  }

  int RESULT = 0;


  /**
   * Creates the hand and magnify buttons and stores them in the dialog's fields, so it must be
   * built before anything uses handButton or magnifyButton.
   */
  static class VerticalToolbar extends Toolbar {
    final ExportDialog exportDialog;

    public VerticalToolbar(ExportDialog dialog) {
      super(1);
      exportDialog = dialog;

      dialog.handButton = dialog.actions.makeToolbarButton(dialog.actions.handTool, true, true);
      dialog.magnifyButton = exportDialog.actions.makeToolbarButton(dialog.actions.magnifyTool, true, true);

      add(dialog.handButton);
      add(dialog.magnifyButton);

      exportDialog.magnifyButton.setSelected(true);
      exportDialog.handButton.setSelected(true);
    }
  }

  ToolbarButton handButton;
  ToolbarButton magnifyButton;

  /**
   * Holds one card per editor title in a CardLayout; each title is registered once, together with
   * the first panel given for it.
   */
  static class SimpleEditingPanel extends JPanel {
    CardLayout cardLayout;
    JPanel cards;

    Vector addedCards;
    RoundedBorder roundedBorder;
    Color bkgnd;

    final ExportDialog exportDialog;

    SimpleEditingPanel(ExportDialog dialog) {
      this.exportDialog = dialog;

      cardLayout = new CardLayout();
      cards = new JPanel(cardLayout);
      addedCards = new Vector();
      // Used as the card whenever an editor has no panel of its own.
      def = new JPanel();

      setBorder(roundedBorder);
      bkgnd = MiscAWT.getDarkenedBackgroundColor();
      roundedBorder = new RoundedBorder(bkgnd);
      MiscAWT.tintPanel(this, bkgnd);
      setBackground(UIManager.getColor("Panel.background"));
      setBorder(roundedBorder);

      // Keeps the current preferred height but fixes the width at 200.
      Dimension d = getPreferredSize();
      d.width = 200;
      setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.anchor = c.NORTH;
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1.0;
      c.weighty = 1.0;
      c.fill = c.BOTH;

      add(cards, c);
      setPreferredSize(d);
    }

    JPanel current;
    JPanel def;

    /**
     * For a title already registered, the card added first is shown and the panel passed in now is
     * not added again. The previous panel is hidden before the new one is shown.
     */
    public void setPanel(JPanel p, String t) {
      if (p == null) p = def;
      if (!addedCards.contains(t)) {
        addedCards.add(t);
        cards.add(p, t);
        MiscAWT.tintPanel(p, bkgnd);
      }
      if (current != null) {
        current.setVisible(false);
      }
      p.setVisible(true);
      cardLayout.show(cards, t);
      current = p;
    }

    /**
     * Registers the card as setPanel does, so a later setPanel for this title finds it, but only
     * hides it.
     */
    public void hidePanel(JPanel p, String t) {
      if (p == null) p = def;
      if (!addedCards.contains(t)) {
        addedCards.add(t);
        cards.add(p, t);
        MiscAWT.tintPanel(p, bkgnd);
      }
      p.setVisible(false);
    }

  }


  int level = 0;

  /**
   * setCanvas runs before the previews exist, because they are built from the bi it creates; left
   * and right are still null at that point, so its pane updates are skipped.
   */
  public ExportDialog(Frame parent, VisualCanvas canvas, int level) {
    super(parent);
    setTitle(EXPORTTITLE);
    setModal(true);
    this.level = level;

    setCanvas(canvas);

    panel = new JPanel();

    // Set up viewing components

    toolbar = new VerticalToolbar(this);

    left = new ScrollablePaintable(canvas); // initialize with the image
    right = new BufferedImagePanel(bi);
    right.setPaintable(canvas); // initialize with the paintable

    left.setScrollbarVisible(false);
    right.setScrollbarVisible(false);

    // No borders
    left.setContentInsets(new Insets(0, 0, 0, 0));
    right.setContentInsets(new Insets(0, 0, 0, 0));

    // Force a sane preferred size
    left.setPreferredSize(previewDim);
    right.setPreferredSize(previewDim);

    editingPanel = new SimpleEditingPanel(this);

    typeSelector = new JComboBox();
    // Only editors that support the requested level are listed, and each one receives the level,
    // the settings listener and the canvas.
    toolkits = ImageUtilities.getEditableToolkits();

    Vector types = new Vector();

    String title;
    for (int i = 0; i < toolkits.length; i++) {
      ImageToolkitEditor editor = toolkits[i].getEditor();
      if (editor == null) continue;
      if (!editor.supportsLevel(level)) continue;
      title = editor.getTitle();
      types.add(title);
      editor.setLevel(level);
      editor.addPropertyChangeListener(listener);
      editor.setPaintable(canvas);

      if (editor.preferredEncoder()) {
        defaultExportType = title;
      }
    }

    // Titles are sorted, so the order of the toolkits array does not affect the menu.
    Collections.sort(types);
    for (int i = 0; i < types.size(); i++) {
      typeSelector.addItem(types.get(i));
    }

    typeSelector.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        // Ignores selection changes made while the constructor sets the initial choice; user
        // changes are saved by title and applied.
        if (adjustingControls > 0) return;

        String type = (String) typeSelector.getSelectedItem();
        PreferenceManager.roaming.setString("exportdialog.toolkitindex", type);
        updateEditor(type);
      }
    });
    typeSelector.setToolTipText(strings.getString("ExportDialog.TypePulldownTip"));

    source = new FileInformationPanel(strings.getString("ExportDialog.OriginalLabel"), null);
    // The original size is estimated at 3 bytes per pixel, so a 100 by 50 canvas counts as 15000
    // bytes.
    source.updateFileBytes(bi.getWidth() * bi.getHeight() * 3);
    dest = new FileInformationPanel(strings.getString("ExportDialog.DestinationLabel"), null);
    dest.showDownloadInfo(true);

    dual = new DualScrollablePreview(left, right, source, dest);
    dual.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
      }
    });

    exportButton = new JButton(EXPORT);
    exportButton.setDefaultCapable(true);
    // Makes Enter trigger export.
    getRootPane().setDefaultButton(exportButton);
    cancelButton = new JButton(CANCEL);

    exportButton.addActionListener(actionListener);
    cancelButton.addActionListener(actionListener);

    exportButton.setToolTipText(strings.getString("ExportDialog.ExportButtonTip"));
    cancelButton.setToolTipText(strings.getString("ExportDialog.CancelButtonTip"));

    // Setup panel
    panel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();

    // Layout: the toolbar spans rows 0 to 2 in column 0, and the previews span columns 1 and 2.
    // The label and format menu sit in row 0, the editing panel in row 1 and the buttons in row 2,
    // all in columns 3 and 4.
    gbc.anchor = gbc.NORTH; // This keeps all items aligned with the top

    gbc.fill = gbc.VERTICAL;
    gbc.gridheight = 3;
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(10, 5, 0, 0);
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.weightx = 0;
    gbc.weighty = 1;

    panel.add(toolbar, gbc);

    gbc.insets = new Insets(10, 10, 5, 10);

    gbc.anchor = gbc.CENTER;
    gbc.fill = gbc.BOTH;
    gbc.gridheight = 3;
    gbc.gridwidth = 2;
    gbc.gridx = 1;
    gbc.weightx = 1;
    panel.add(dual, gbc);

    gbc.insets = new Insets(10, 0, 0, 10);
    gbc.anchor = gbc.WEST;
    gbc.gridx = 3;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.gridy = 0;
    gbc.weighty = 0;
    gbc.weightx = 0;
    panel.add(new JLabel(FILEFORMAT), gbc);

    gbc.gridx = 4;
    gbc.weightx = 1;
    panel.add(typeSelector, gbc);

    gbc.insets = new Insets(10, 0, 10, 10);
    gbc.anchor = gbc.NORTH;
    gbc.fill = gbc.BOTH;
    gbc.gridx = 3;
    gbc.gridheight = 1;
    gbc.gridwidth = 2;
    gbc.gridy = 1;
    gbc.weighty = 1;
    panel.add(editingPanel, gbc);

    JPanel p2 = new JPanel();
    p2.setLayout(new GridLayout(0, 2));
    p2.add(cancelButton);
    p2.add(exportButton);
    gbc.gridy = 2;
    gbc.weighty = 0;
    gbc.fill = gbc.HORIZONTAL;
    gbc.anchor = gbc.CENTER;
    panel.add(p2, gbc);

    getContentPane().add(panel);
    pack();

    pack();

    // The raised counter makes the item listener skip this setSelectedItem, so updateEditor is
    // called directly. The order of preference is the saved title, then the preferred encoder,
    // then the first menu item.
    adjustingControls++;
    Object obj = PreferenceManager.roaming.getString("exportdialog.toolkitindex", defaultExportType);
    if (obj == null) obj = typeSelector.getItemAt(0);
    typeSelector.setSelectedItem(obj);
    updateEditor((String) obj);
    magnifyButton.setSelected(false);
    adjustingControls--;
  }

  /**
   * Throws NullPointerException with a localized message for a null canvas. Otherwise it rebuilds
   * bi as ARGB at the canvas size and paints the canvas into it.
   */
  protected void setCanvas(VisualCanvas canvas) {
    this.canvas = canvas;

    if (canvas == null) throw (new NullPointerException(strings.getString("ExportDialog.ExportErrorNoCanvas")));
    if (canvas != null) {
      bi = ImageUtilities.createBufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
      Graphics g = bi.getGraphics();
      canvas.paint(g, true);
      g.dispose();
    }

    colorTree = new ColorTree();
    try {
      colorReducer = new ColorReducer(bi, colorTree);
    } catch (Exception e) {
      colorTree = null;
    }

    // Skipped during construction, when the panes do not exist yet.
    if (left != null) left.setPaintable(canvas);
    if (right != null) right.setPaintable(canvas);
    if (exportButton != null) {
      exportButton.setDefaultCapable(true);
      getRootPane().setDefaultButton(exportButton);
    }
  }

  /**
   * Gives every editor the chosen type. Each editor whose shouldShow() is true has its card shown,
   * becomes the selected toolkit and triggers a resample, while the others are hidden. If more
   * than one shows, the last in toolkit order stays selected.
   */
  private void updateEditor(String type) {

    for (int i = 0; i < toolkits.length; i++) {
      ImageToolkit toolkit = toolkits[i];
      ImageToolkitEditor editor = toolkit.getEditor();
      if (editor == null) continue;

      ((AbstractToolkitEditor) editor).setFileType(type);
      if (((Editor) editor).shouldShow()) {
        editingPanel.setPanel(((Editor) editor).getPanel(), editor.getTitle());
        ((Editor) editor).updatePanel();
        selectedToolkit = editor.getToolkit();
        kit = selectedToolkit;
        settings = "";
        if (selectedToolkit.getEditor() != null) settings = selectedToolkit.getEditor().getSettings();
        lastChangedSettings = System.currentTimeMillis();
        runResampleThread();
      } else {
        editingPanel.hidePanel(((Editor) editor).getPanel(), editor.getTitle());
      }
    }
  }

  public int getResult() {
    return RESULT;
  }

  public void setResult(int result) {
    RESULT = result;
  }


  public ImageToolkit getImageToolkit() {
    return selectedToolkit;
  }

  /**
   * Nonzero while controls are being set from code; the format menu's listener returns early then.
   */
  int adjustingControls = 0;

  /**
   * Forwards progress callbacks to the monitor. A percentage is scaled to the monitor maximum, so
   * 40 with a maximum of 100 sets 40.
   */
  class ExportProgressListener implements com.sun.jimi.core.util.ProgressListener {
    FeedbackMonitor monitor;

    ExportProgressListener(FeedbackMonitor monitor) {
      this.monitor = monitor;
    }

    public void setStarted() {
      monitor.clearStatus();
    }

    public void setProgressLevel(int progress) {
      int max = monitor.getMaximum();
      monitor.setProgress((int) (max * (((double) progress) * .01)));
      Thread.yield();
    }

    /**
     * Sets the bar to its maximum before finishing so it ends full.
     */
    public void setFinished() {
      int max = monitor.getMaximum();
      monitor.setProgress(max);
      Thread.yield();
      monitor.finish();
    }

    /**
     * Both abort callbacks cancel the monitor; the reason text is not used.
     */
    public void setAbort() {
      monitor.cancel();
    }

    public void setAbort(String reason) {
      monitor.cancel();
    }

  }

}
