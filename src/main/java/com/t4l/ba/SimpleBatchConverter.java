/*
 * Batch-converts the images in a source folder that ImageUtilities or VisualPackageImageToolkit
 * can read into one chosen file type in a destination folder, resized by the options panel. The
 * convert button runs convert() on a ConvertThread, which scans for destination names that already
 * exist, asks once whether to replace them, then converts file by file while driving the progress
 * panel. The cancelled and running flags are shared between that thread and the event thread:
 * cancel() sets cancelled, which the loop checks before each file, and it only hides the window
 * when no run is active. main and makeDialog wrap the panel in a frame or modal dialog and center
 * it.
 */
package com.t4l.ba;

import com.t4l.UserCancelledException;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;
import com.t4l.visual.VisualPackageImageToolkit;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The <code>SimpleBatchConverter</code> is a GUI class.
 */
public class SimpleBatchConverter
    extends JPanel
{
  /** strings */
  protected static Strings strings = new Strings("com/t4l/ba/Strings");
  private static String welcomeText = strings.get("welcome");
  private static String convertText = strings.get("convertButton");
  private static String cancelText = strings.get("cancelButton");
  private static String closeText = strings.get("closeButton");
  private static String originalLabel = strings.get("originalLabel");
  private static String destLabel = strings.get("destLabel");

  /** File conflict actions. */
  int CANCEL = 0;
  /**
   * These codes are what showWarningDialog returns and what convert() compares its answer against.
   */
  int NO_REPLACE = 1;
  int REPLACE = 2;
  ProgressPanel progressPanel = new ProgressPanel();
  JLabel welcomeLabel = new FixedLabel(welcomeText);
  FolderPanel sourcePanel = new FolderPanel("source", originalLabel, true);
  FolderPanel destPanel = new FolderPanel("dest", destLabel, false);
  JButton convertButton = new JButton(convertText);
  OptionsPanel optionsPanel = new OptionsPanel();
  ChangeListener folderListener =
      new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          // Convert is enabled only when both folders are chosen; the event is never read, which
          // lets the constructor call this with null.
          boolean canRun = sourcePanel.getFolder() != null
              && destPanel.getFolder() != null;
          convertButton.setEnabled(canRun);
        }
      };
  JButton cancelButton = new JButton(closeText);
  ActionListener actionListener = new ButtonActionListener(this);

  /**
   * Creates new SimpleBatchConverter
   */
  public SimpleBatchConverter() {
    this(null);
  }

  public SimpleBatchConverter(String welcomeText) {
    super(new GridBagLayout());
    if (welcomeText != null) {
      welcomeLabel.setText(welcomeText);
    }
    GridBagConstraints c = new GridBagConstraints();
    sourcePanel.addChangeListener(folderListener);
    destPanel.addChangeListener(folderListener);
    c.gridx = 0;
    c.gridy = 0;
    c.fill = c.HORIZONTAL;
    c.weightx = 1;
    c.weighty = 0;
    c.insets = new Insets(15, 5, 5, 5);
    add(welcomeLabel, c);
    c.gridy++;
    c.insets = new Insets(5, 5, 5, 5);;
    add(new JSeparator(JSeparator.HORIZONTAL), c);
    c.gridy++;
    add(sourcePanel, c);
    c.gridy++;
    add(new JSeparator(JSeparator.HORIZONTAL), c);
    c.gridy++;
    add(destPanel, c);
    c.gridy++;
    add(new JSeparator(JSeparator.HORIZONTAL), c);
    c.gridy++;
    add(optionsPanel, c);
    // The progress panel becomes a card named "progress" in the options panel's card layout, and
    // convert() shows that card while it runs.
    optionsPanel.sizeOptionsPanel.add(progressPanel, "progress");
    optionsPanel.cardLayout.addLayoutComponent(progressPanel, "progress");
    c.gridy++;
    JPanel buttonRow = new JPanel(new GridBagLayout());
    add(buttonRow, c);
    c.gridx = 0;
    c.weightx = 0;
    c.weighty = 1;
    c.weightx = 0;
    c.fill = c.NONE;
    c.anchor = c.EAST;
    c.weightx = 1;
    c.fill = c.HORIZONTAL;
    // The empty panel in column 0 has weightx 1 and fills horizontally, so it takes all spare
    // width and pushes the two buttons, which get weightx 0 and no fill, to the right edge.
    buttonRow.add(new JPanel(), c);
    c.gridx++;
    c.weightx = 0;
    c.fill = c.NONE;
    buttonRow.add(cancelButton, c);
    c.gridx++;
    buttonRow.add(convertButton, c);
    // Runs the folder check once so the convert button starts disabled until both folders are set.
    folderListener.stateChanged(null);
    optionsPanel.updateCurrentOptions();
    convertButton.addActionListener(actionListener);
    cancelButton.addActionListener(actionListener);
  }

  private boolean cancelled = false;

  /**
   * During a run this only raises the flag, so the loop stops before its next file; when idle the
   * button reads Close and the window is hidden, which in main's frame exits the process.
   */
  public void cancel() {
    cancelled = true;
    if (!running) {
      Window window = SwingUtilities.getWindowAncestor(this);
      window.hide();
    }
  }

  private static String scanningLabel = strings.get("scanningLabel");
  private static String convertingKey = "convertingLabel";
  private boolean running = false;

  /**
   * Runs on the ConvertThread; a UserCancelledException from the conflict dialog or the loop is
   * swallowed, the finally clears running, and the controls are always re-enabled afterwards.
   */
  public void convert() {
    cancelled = false;
    running = true;
    setControlsEnabled(false);
    try {
      progressPanel.setText(scanningLabel);
      progressPanel.setIndeterminate(true);
      optionsPanel.cardLayout.show(optionsPanel.sizeOptionsPanel, "progress");
      File sourceFolder = sourcePanel.getFolder();
      File[] files = sourceFolder.listFiles();
      File dest = destPanel.getFolder();
      String suffix = optionsPanel.getFileType();
      // The target suffix is lowercased and "pict" becomes "pct", so a chosen type of "PICT"
      // writes files named like "photo.pct".
      if (suffix != null) {
        suffix = suffix.toLowerCase();
      }
      if (suffix != null && suffix.equalsIgnoreCase("pict")) {
        suffix = "pct";
      }
      // Holds destination files that already exist; a REPLACE answer keeps them so they are
      // overwritten, a NO_REPLACE answer empties the list so none are.
      Vector conflictingFiles = new Vector();
      for (int index = 0; index < files.length; index++) {
        String type = MiscIO.getFileType(files[index], true);
        if (ImageUtilities.supportsReadingFileType(type)
            || VisualPackageImageToolkit.accepts(files[index])) {
          String filename = MiscIO.getFileNameWithoutSuffix(files[index]);
          File newFile = new File(dest, filename + "." + suffix);
          if (newFile.exists()) {
            conflictingFiles.add(newFile);
          }
        }
      }
      if (conflictingFiles.size() > 0) {
        int i = showWarningDialog();
        if (i == CANCEL) {
          throw new UserCancelledException();
        } else if (i == NO_REPLACE) {
          conflictingFiles.clear();
        }
      }
      progressPanel.setIndeterminate(false);
      // The maximum counts every listed file, including skipped non-images, and the value is the
      // index of the file being converted.
      progressPanel.setMaximum(files.length);
      for (int index = 0; index < files.length; index++) {
        if (cancelled) {
          throw new UserCancelledException();
        }
        String type = MiscIO.getFileType(files[index], false);
        if (!ImageUtilities.supportsReadingFileType(type)
            && !VisualPackageImageToolkit.accepts(files[index])) {
          continue;
        }
        String filename = MiscIO.getFileNameWithoutSuffix(files[index]);
        progressPanel.setText(strings.get(convertingKey, filename));
        progressPanel.setValue(index);
        File newFile = new File(dest, filename + "." + suffix);
        if (newFile.exists()) {
          // remove() both decides whether this target may be overwritten and makes sure each
          // listed target is overwritten at most once; a target that was declined, or that
          // appeared after the scan, gets a numbered name instead.
          boolean removed = conflictingFiles.remove(newFile);
          if (removed) {
            convert(files[index], newFile, true);
          } else {
            convert(files[index], newFile, false);
          }
        } else {
          convert(files[index], newFile, false);
        }
      }
    } catch (UserCancelledException e) {
    } finally {
      running = false;
    }
    optionsPanel.updateCurrentOptions();
    setControlsEnabled(true);
  }

  VisualPackageImageToolkit extraToolkit = new VisualPackageImageToolkit();

  /**
   * When the target exists and replace is false, a free name is found by appending a counter: if
   * photo.png and photo 2.png exist, the image goes to photo 3.png. Decoding falls back to
   * extraToolkit, and a file neither can read is skipped silently.
   */
  public void convert(File original, File newFile, boolean replace) {
    String suffix = MiscIO.getSuffix(newFile).toLowerCase();
    if (newFile.exists() && !replace) {
      String name = MiscIO.getFileNameWithoutSuffix(newFile.getName());
      int ctr = 2;
      while (newFile.exists()) {
        newFile = new File(
            newFile.getParentFile(), name + " " + ctr + "." + suffix);
        ctr++;
      }
    }
    BufferedImage bi = ImageUtilities.createBufferedImage(original);
    if (bi == null) {
      bi = (BufferedImage)extraToolkit.createImage(original, suffix);
      if (bi == null) {
        return;
      }
    }
    // A null result from resize means nothing is written for this file; write errors are only
    // printed, so the batch continues.
    BufferedImage bi2 = optionsPanel.resize(bi);
    if (bi2 != null) {
      String result = ImageUtilities.writeImage(bi2, newFile, suffix, null);
      if (result != null) {
        System.out.println("Error: " + newFile.getName() + " = " + result);
      }
    }
    // bi2 is flushed separately only when resize returned a different image, otherwise bi.flush()
    // below already covers it.
    if (bi != bi2 && bi2 != null) {
      bi2.flush();
    }
    bi.flush();
  }

  protected void setControlsEnabled(boolean enabled) {
    convertButton.setEnabled(enabled);
    destPanel.setEnabled(enabled);
    sourcePanel.setEnabled(enabled);
    optionsPanel.setEnabled(enabled);
    welcomeLabel.setEnabled(enabled);
    optionsPanel.setEnabled(enabled);
    // The cancel button doubles as Close while idle and Cancel while a run is active, matching the
    // two branches of cancel().
    if (enabled) {
      cancelButton.setText(closeText);
    } else {
      cancelButton.setText(cancelText);
    }
  }

  /**
   * Brings up the main window.
   */
  public static void main(String[] args) {
    SessionManager.initialize(
        "Blue Armadillo Session Log.txt",
        1.0f,
        true);
    // The look and feel is set before ImageUtilities starts making components on the event thread.
    setLookAndFeel();
    ImageUtilities.initialize(true);
    PreferenceManager.initialize("Blue Armadillo.pref", "sysclock.cfg");
    // cancel() hides the window when idle, so overriding hide() here makes the Close button quit
    // the application.
    JFrame frame = new JFrame() {
      public void hide() {
        System.exit(0);
      }
    };
    frame.getContentPane().add(new SimpleBatchConverter());
    frame.pack();
    frame.setTitle(strings.getString("windowName"));
    frame.setResizable(false);
    show(frame);
  }

  /**
   * Display a Window (e.g. an alert box) centered on the screen.
   */
  public static void show(Window w) {
    // The position is computed from the size before pack(), so callers pack first; for a 1440x900
    // screen and a 400x300 window the corner lands at (520, 300).
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension windowSize = w.getSize();
    Point p = new Point(
        (int)((screenSize.width - windowSize.width) * 0.5f + 0.5f),
        (int)((screenSize.height - windowSize.height) * 0.5f + 0.5f));
    w.setLocation(p.x, p.y);
    w.pack();
    w.setVisible(true);
  }

  /**
   * Create a modal dialog to surround the SimpleBatchConverter. Also shows
   * it.
   * @param owner
   * @param titleName
   * @param welcomeString - welcome text at top of frame
   * @return - newly created dialog.
   */
  public static JDialog makeDialog(
      Frame owner, String titleName, String welcomeString) {
    // The dialog is modal, so show() blocks in setVisible(true) and makeDialog returns only after
    // the dialog has been hidden.
    JDialog dialog = new JDialog(owner, titleName, true);
    dialog.getContentPane().add(new SimpleBatchConverter(welcomeString));
    dialog.pack();
    dialog.setResizable(false);
    show(dialog);
    return dialog;

  }

  /**
   * Try to set the look and feel.
   */
  private static void setLookAndFeel() {
    // Any failure, including errors, is only logged and the default look and feel stays in place.
    try {
      String lf = UIManager.getSystemLookAndFeelClassName();
      UIManager.setLookAndFeel(lf);
    } catch (Throwable e) {
      System.err.println(
          "SimpleBatchConverter: Couldn't use the system look and feel: "
          + e);
    }
  }

  /** file conflict prompt strings */
  private static String warningDialogName = strings.get("warningDialogName");
  private static String question = strings.get("conflictingDialog");

  /**
   * Show warning message dialog.
   * @return REPLACE, NO_REPLACE or CANCEL
   */
  public int showWarningDialog() {
    // Called by convert() on the conversion thread, at most once per run and only when at least
    // one destination file already exists.
    int choice = JOptionPane.showConfirmDialog(
        this, question, warningDialogName, JOptionPane.YES_NO_CANCEL_OPTION,
        JOptionPane.INFORMATION_MESSAGE);
    // Yes means REPLACE, No means NO_REPLACE; Cancel or closing the dialog means CANCEL.
    if (choice == JOptionPane.YES_OPTION) { // 0
      return REPLACE;
    } else if (choice == JOptionPane.NO_OPTION) { // 1
      return NO_REPLACE;
    } else {
      return CANCEL;
    }
  }
}
