/*
 * Drives the animation program's main window the way a user would, through its menu actions,
 * dialogs, editor panels and mouse events, and checks the frames, files, selection, audio and undo
 * history that result. setUpProgram sets shared program state once: preferences, editor strings,
 * static display flags and a temporary folder. openWindow then gives each test a fresh FRWindow in
 * the static field w. Actions run on the event thread through onEDT and fire, so each returns only
 * after its handler has run; work that finishes later is awaited with waitFor, which polls a
 * Condition. Dialogs are found as the showing modal dialog, buttons by their text and editor
 * controls by their tool tips, each by a recursive search through containers.
 */
package com.t4l.frames;

import static org.junit.Assert.*;

import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.frames.capture.QTVideoCapture;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the jobs of the animation program through its main window.
 */
public class FRWindowGuiTest {
  /**
   * Folder that every test writes its images, sounds, saved animations and made movies into; the
   * same folder is shared by all tests of the run.
   */
  static File dir;
  /**
   * Window under test, replaced before each test by openWindow and read both from the test thread
   * and from the event thread.
   */
  static FRWindow w;

  /**
   * Runs once, before any window is built, so the static flags and preferences below are in place
   * for every FRWindow the tests create.
   */
  @BeforeClass
  public static void setUpProgram() throws Exception {
    PreferenceManager.initialize("Frames Test.pref", null);
    Frames.editorStrings = new Strings("com/t4l/frames/editor/Editors");
    VisualGroup.HIDE_CHILDREN_OF_GROUPS = true;
    VisualMember.ALWAYS_ACCEPT_CHILDREN = false;
    VisualCanvas.ALWAYS_INCLUDE_PREVIEW = false;
    VisualCanvasPanel.ADD_MARQUEE_LISTENER = false;
    ImageUtilities.initialize(true);
    // The current time in the log name gives each run its own log file.
    FileManager.initialize("Frames test " + System.currentTimeMillis() + ".log");
    MovieUtilities.initialize();
    // Read after the preferences are initialized, because the size comes from Frames.
    VisualTreeAnimation.playbackImageSize = Frames.getPlaybackImageSize();
    // New blank frames take this size. For example, addFramesBlankFromFileFromFolderAndStep
    // expects a width of 320, resizeImage scales a 640x240 image to 320x120, and the canvas size
    // dialog turns 320x240 into 160x120.
    PreferenceManager.roaming.setDimension("Frames.frameDimension", new java.awt.Dimension(320, 240));
    // New blank frames last 0.5 s each, so three of them end at 1.5 s in the controller test.
    PreferenceManager.roaming.setFloat("Frames.frameTicks", 0.5f);
    // createTempFile makes an empty file with a unique name; deleting it and calling mkdirs turns
    // that name into a folder.
    dir = File.createTempFile("frames", "test");
    dir.delete();
    dir.mkdirs();
  }

  /**
   * Each test gets a new window. The old one is disposed only once the new one shows, since
   * closing the last window of the program quits it.
   */
  @Before
  public void openWindow() throws Exception {
    // The whole swap runs inside one invokeAndWait, so the new window is built, shown and in w
    // before the test body starts.
    onEDT(new Runnable() {
      public void run() {
        FRWindow old = w;
        w = new FRWindow();
        w.setVisible(true);
        if (old != null) old.dispose();
      }
    });
  }

  /**
   * invokeAndWait blocks until r has run on the event thread, and an exception thrown by r comes
   * back wrapped in an InvocationTargetException. It throws an Error if called on the event thread
   * itself, so callers are always on the test thread.
   */
  static void onEDT(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  /**
   * Calls actionPerformed directly with a made-up event whose source is the action, so the
   * action's enabled state is not consulted, and the handler has run by the time this returns.
   */
  void fire(final AbstractAction action) throws Exception {
    onEDT(new Runnable() {
      public void run() {
        action.actionPerformed(new ActionEvent(action, 0, "test"));
      }
    });
  }

  /**
   * Test that waitFor evaluates repeatedly. It is called from the test thread, not the event
   * thread.
   */
  interface Condition { boolean holds(); }

  /**
   * Polls up to 400 times with a 25 ms sleep, about 10 seconds in all. Each round also runs an
   * empty task through invokeAndWait, so every event queued before it has been handled before the
   * next check. The final assertTrue checks once more, so a condition that is still false after
   * the loop fails the test.
   */
  static void waitFor(Condition c) throws Exception {
    for (int i = 0; i < 400 && !c.holds(); i++) {
      Thread.sleep(25);
      SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
    }
    assertTrue(c.holds());
  }

  /**
   * Writes a PNG of one solid color into dir under the given name, replacing any earlier file of
   * that name, and returns it.
   */
  static File image(String name, int width, int height, Color color) throws Exception {
    BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = bi.createGraphics();
    g.setColor(color);
    g.fillRect(0, 0, width, height);
    g.dispose();
    File f = new File(dir, name);
    ImageIO.write(bi, "png", f);
    return f;
  }

  /** One second of silence. */
  static File wav(String name) throws Exception {
    // 8000 samples a second, 8 bits, one channel, signed, little-endian, so each frame is one byte
    // and a zero byte is silence.
    AudioFormat format = new AudioFormat(8000f, 8, 1, true, false);
    // 8000 frames of one byte each take the whole array and last exactly one second.
    AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(new byte[8000]), format, 8000);
    File f = new File(dir, name);
    AudioSystem.write(in, AudioFileFormat.Type.WAVE, f);
    return f;
  }

  /**
   * Counts the canvases below the root, including those inside canvas groups: in
   * groupUngroupDuplicateAndDeleteFrames, grouping two of three frames leaves two root children
   * but still three frames.
   */
  int frameCount() {
    return w.visualRoot.getCanvasCount();
  }

  /** Adds n blank frames through the menu action. */
  void addBlankFrames(int n) throws Exception {
    // Each firing is a separate action that has finished when fire returns, so the count can be
    // checked right after.
    for (int i = 0; i < n; i++) fire(w.actions.addFrameBlank);
  }

  /**
   * A new window has no frames and a title built from its document name; the newAnimation action
   * opens one more showing FRWindow.
   */
  @Test
  public void newWindowIsEmptyAndNewAnimationOpensAnother() throws Exception {
    assertEquals(0, frameCount());
    assertEquals("Frames - " + w.docEditor.getName(), w.getTitle());
    final int before = countWindows();
    FRWindow.lastNewAnimationTime = 0;
    fire(w.actions.newAnimation);
    assertEquals(before + 1, countWindows());
    // Closes every other showing FRWindow, including the one just opened, so that w is left for
    // openWindow to replace.
    onEDT(new Runnable() {
      public void run() {
        Frame[] f = Frame.getFrames();
        for (int i = 0; i < f.length; i++)
          if (f[i] instanceof FRWindow && f[i] != w && f[i].isShowing()) f[i].dispose();
      }
    });
  }

  /**
   * Counts only FRWindows that are showing, so windows that were disposed or hidden are left out.
   */
  static int countWindows() {
    int n = 0;
    Frame[] f = Frame.getFrames();
    for (int i = 0; i < f.length; i++) if (f[i] instanceof FRWindow && f[i].isShowing()) n++;
    return n;
  }

  @Test
  public void addFramesBlankFromFileFromFolderAndStep() throws Exception {
    addBlankFrames(1);
    assertEquals(1, frameCount());
    // The size and duration come from the preferences set in setUpProgram.
    assertEquals(320, w.visualRoot.getCanvas(0).getWidth());
    assertEquals(0.5f, w.visualRoot.getCanvas(0).getDuration(), 0.01f);

    File red = image("red.png", 64, 48, Color.red);
    // An image file becomes a new frame with the image as its one child, and the preview moves to
    // that frame.
    assertNotNull(w.addFrame(red, true));
    assertEquals(2, frameCount());
    assertEquals(1, w.visualRoot.getCanvas(1).getRealChildCount());
    assertSame(w.visualRoot.getCanvas(1), w.vcp.getCanvas());

    // A folder with two images and one text file. Reaching four frames (two before, plus two)
    // shows that only the images become frames; waitFor is needed because addFolder finishes
    // later.
    File folder = new File(dir, "folder");
    folder.mkdirs();
    image("a.png", 32, 32, Color.green);
    // image() always writes into dir, so the files are moved into the folder afterwards.
    new File(dir, "a.png").renameTo(new File(folder, "a.png"));
    image("b.png", 32, 32, Color.blue);
    new File(dir, "b.png").renameTo(new File(folder, "b.png"));
    new File(folder, "notes.txt").createNewFile();
    assertNotNull(w.addFolder(folder));
    waitFor(new Condition() { public boolean holds() { return frameCount() == 4; } });

    // stepping moves the preview between frames
    fire(w.actions.stepPrev);
    // After the folder, the preview is on the last frame, index 3; stepPrev moves it to 2 and
    // stepNext back to 3.
    assertSame(w.visualRoot.getCanvas(2), w.vcp.getCanvas());
    fire(w.actions.stepNext);
    assertSame(w.visualRoot.getCanvas(3), w.vcp.getCanvas());

    // undoing the folder removes both of its frames at once
    onEDT(new Runnable() { public void run() { w.actionManager.undo(); } });
    // From four frames back to two: the folder's two frames go with one undo.
    assertEquals(2, frameCount());
  }

  /**
   * Frames, timing, text and audio survive a save, a read, an open in a second window and a
   * revert.
   */
  @Test
  public void savedAnimationOpensAgainWithFramesTimingAndAudio() throws Exception {
    addBlankFrames(3);
    fire(w.actions.addText);
    // The second frame's cadence of 600 reads back below as a duration of 1.0.
    w.visualRoot.getCanvas(1).setCadence(600);
    AudioEntry sound = new AudioEntry(0, wav("sound.wav"), "sound", 1.0);
    // The sound starts at 0.5 s, which the parsed track must keep.
    w.addAudioEntry(sound, 0.5);
    // A new, empty file in dir with the program's own suffix.
    final File file = File.createTempFile("saved", "." + FRWindow.FILE_SUFFIX, dir);
    // Gives the document a file, so saveAnimation writes there.
    w.docEditor.setSavedFile(file);
    fire(w.actions.saveAnimation);
    // The save finishes later; it is done once the document is no longer dirty and the file has
    // bytes in it.
    waitFor(new Condition() { public boolean holds() { return !w.docEditor.isDirty() && file.length() > 0; } });

    // Reads the saved file into a separate animation, leaving the window's own document as it is.
    VisualTreeAnimation read = (VisualTreeAnimation) w.parse(file, null, false);
    // The parsed animation's first child holds the frames, as visualRoot does for a window.
    VisualCanvasGroup group = (VisualCanvasGroup) read.getChildAt(0);
    assertEquals(3, group.getCanvasCount());
    assertEquals(1.0f, group.getCanvas(1).getDuration(), 0.01f);
    // The text box from addText is on the third frame, the one shown after the last blank frame
    // was added.
    assertEquals(1, group.getCanvas(2).getRealChildCount());
    AudioTrack track = read.getAudioTrack(0);
    assertEquals(1, track.getAudioEntryCount());
    assertEquals(0.5, track.getAudioEntry(0).getStartTime(), 0.01);

    // an empty window opens the file with the same frames
    final FRWindow[] other = new FRWindow[1];
    // The second window is built and shown on the event thread, like every window here.
    onEDT(new Runnable() { public void run() { other[0] = new FRWindow(); other[0].setVisible(true); } });
    File copy = new File(dir, "copy." + FRWindow.FILE_SUFFIX);
    // The second window opens a copy, so the two windows are not on the same file.
    com.t4l.io.MiscIO.copyFile(file, copy);
    // open is called from the test thread and the frames arrive later, hence the waitFor.
    other[0].open(copy);
    waitFor(new Condition() { public boolean holds() { return other[0].visualRoot.getCanvasCount() == 3; } });
    assertEquals(1, other[0].animation.getAudioTrack(0).getAudioEntryCount());
    onEDT(new Runnable() { public void run() { other[0].dispose(); } });

    // deleting a frame and reverting brings the saved frames back
    w.getSelectionModel().setSelection(new Object[] {w.visualRoot.getCanvas(0)});
    fire(w.actions.delete);
    assertEquals(2, frameCount());
    fire(w.actions.revertAnimation);
    waitFor(new Condition() { public boolean holds() { return frameCount() == 3 && !w.docEditor.isDirty(); } });
  }

  /** Saves the window's animation to a new file and waits until it is written. */
  File save(String name) throws Exception {
    // The file is created empty in dir first, and the wait only ends once the save has written it,
    // so the caller can read or copy it at once.
    final File file = File.createTempFile(name, "." + FRWindow.FILE_SUFFIX, dir);
    w.docEditor.setSavedFile(file);
    fire(w.actions.saveAnimation);
    waitFor(new Condition() { public boolean holds() { return !w.docEditor.isDirty() && file.length() > 0; } });
    return file;
  }

  /**
   * An opened file fills the frame tree with one row per frame, and a frame added afterwards also
   * gets its own row.
   */
  @Test
  public void openedAnimationShowsInTheTreeAndTakesNewFrames() throws Exception {
    addBlankFrames(3);
    File copy = new File(dir, "opened." + FRWindow.FILE_SUFFIX);
    // Saves three frames and copies the file, so the new window opens a file that no other window
    // holds.
    com.t4l.io.MiscIO.copyFile(save("three"), copy);
    // Called directly to swap w for a fresh, empty window; the window that saved is disposed.
    openWindow();
    w.open(copy);
    waitFor(new Condition() { public boolean holds() { return frameCount() == 3; } });
    assertEquals(3, w.frameTree.getRowCount());
    fire(w.actions.addFrameBlank);
    assertEquals(4, frameCount());
    assertEquals(4, w.frameTree.getRowCount());
    // After an open, visualRoot is the animation's first child.
    assertSame(w.visualRoot, w.animation.getChildAt(0));
  }

  /**
   * Three shapes on one frame are grouped in the tree and saved as a single group, then ungrouped
   * and saved as three objects.
   */
  @Test
  public void groupedObjectsShowInTheTreeAndAreSaved() throws Exception {
    addBlankFrames(1);
    // All three shapes are drawn on the single frame, which is the one in the preview.
    Object[] shapes = {drawShape(w.actions.addShapeTriangle), drawShape(w.actions.addShapeCircle), drawShape(w.actions.addShapeStar)};
    fire(w.actions.expand);
    // Expanded, the tree shows the frame and its three shapes: four rows.
    assertEquals(4, w.frameTree.getRowCount());
    w.getSelectionModel().setSelection(shapes);
    fire(w.actions.group);
    // Two rows, the frame and the group: setUpProgram set VisualGroup.HIDE_CHILDREN_OF_GROUPS, so
    // the group's members get no rows.
    assertEquals(2, w.frameTree.getRowCount());
    assertTrue(w.frameTree.getPathForRow(1).getLastPathComponent() instanceof VisualGroup);
    // In the saved file the frame holds one group with the three shapes in it.
    VisualCanvas saved = ((VisualTreeAnimation) w.parse(save("grouped"), null, false)).getCanvas(0);
    assertEquals(1, saved.getRealChildCount());
    assertEquals(3, ((VisualGroup) saved.getChildAt(0)).getRealChildCount());
    // Ungrouping brings back the four rows, and a second save holds three separate objects.
    fire(w.actions.ungroup);
    assertEquals(4, w.frameTree.getRowCount());
    assertEquals(3, ((VisualTreeAnimation) w.parse(save("ungrouped"), null, false)).getCanvas(0).getRealChildCount());
  }

  /**
   * Frames are grouped into a canvas group, renamed, ungrouped, given a new group and duplicated,
   * checking the root's children and the frame count at each step.
   */
  @Test
  public void groupUngroupDuplicateAndDeleteFrames() throws Exception {
    addBlankFrames(3);
    // Grouping two of the three frames leaves two root children, the group and the third frame,
    // while frameCount stays three.
    w.getSelectionModel().setSelection(new Object[] {w.visualRoot.getCanvas(0), w.visualRoot.getCanvas(1)});
    fire(w.actions.group);
    assertEquals(2, w.visualRoot.getRealChildCount());
    assertTrue(w.visualRoot.getChildAt(0) instanceof VisualCanvasGroup);
    assertEquals(3, frameCount());

    fire(w.actions.expand);
    // After expand, no node is left to expand; after collapse, none is left to collapse.
    assertEquals(0, w.frameTree.getExpandableNodeCount());
    fire(w.actions.collapse);
    assertEquals(0, w.frameTree.getCollapsableNodeCount());

    w.getSelectionModel().setSelection(new Object[] {w.visualRoot.getChildAt(0)});
    // Shows the first left tab, so that rename starts editing in the frame tree.
    onEDT(new Runnable() { public void run() { w.leftTabs.setSelectedIndex(0); } });
    fire(w.actions.rename);
    assertTrue(w.frameTree.isEditing());
    onEDT(new Runnable() { public void run() {
      // The new name goes in through the tree model and editing is then cancelled, so the name is
      // set by valueForPathChanged and not by the cell editor.
      w.treeModel.valueForPathChanged(w.frameTree.getEditingPath(), "Walk");
      w.frameTree.cancelEditing();
    } });
    assertEquals("Walk", ((VisualCanvasGroup) w.visualRoot.getChildAt(0)).getName());
    // Ungrouping puts the three frames back as direct children of the root.
    fire(w.actions.ungroup);
    assertEquals(3, w.visualRoot.getRealChildCount());

    // After ungrouping, a frame is selected, and newGroup adds one more root child, making four.
    assertTrue(w.getSelectionModel().getSelection()[0] instanceof VisualCanvas);
    fire(w.actions.newGroup);
    assertEquals(4, w.visualRoot.getRealChildCount());

    w.getSelectionModel().setSelection(new Object[] {w.visualRoot.getCanvas(0)});
    // Duplicating one frame brings the frame count to four.
    fire(w.actions.duplicate);
    assertEquals(4, frameCount());
  }

  /**
   * A text box added to the first frame is undone, redone, copied and pasted onto the second
   * frame.
   */
  @Test
  public void addTextUndoRedoCopyPaste() throws Exception {
    addBlankFrames(2);
    final VisualCanvas first = w.visualRoot.getCanvas(0);
    w.getSelectionModel().setSelection(new Object[] {first});
    fire(w.actions.addText);
    assertEquals(1, first.getRealChildCount());
    assertTrue(first.getChildAt(0) instanceof VisualTextBox);

    // One undo removes the text box; one redo puts it back on the same frame.
    onEDT(new Runnable() { public void run() { w.actionManager.undo(); } });
    assertEquals(0, first.getRealChildCount());
    onEDT(new Runnable() { public void run() { w.actionManager.redo(); } });
    assertEquals(1, first.getRealChildCount());

    w.getSelectionModel().setSelection(new Object[] {first.getChildAt(0)});
    // The paste finishes later, so the second frame's child count is waited for.
    fire(w.actions.copy);
    final VisualCanvas second = w.visualRoot.getCanvas(1);
    w.getSelectionModel().setSelection(new Object[] {second});
    fire(w.actions.paste);
    waitFor(new Condition() { public boolean holds() { return second.getRealChildCount() == 1; } });
    assertTrue(second.getChildAt(0) instanceof VisualTextBox);
  }

  /**
   * One copied text box is pasted onto each of two selected frames by a single call.
   */
  @Test
  public void pasteMultiplePutsTheObjectOnEveryFrame() throws Exception {
    addBlankFrames(3);
    final VisualCanvas first = w.visualRoot.getCanvas(0);
    w.getSelectionModel().setSelection(new Object[] {first});
    fire(w.actions.addText);
    w.getSelectionModel().setSelection(new Object[] {first.getChildAt(0)});
    fire(w.actions.copy);
    w.getSelectionModel().setSelection(new Object[] {w.visualRoot.getCanvas(1), w.visualRoot.getCanvas(2)});
    // Called directly from the test thread, not through an action.
    w.pasteMultiple();
    waitFor(new Condition() { public boolean holds() {
      return w.visualRoot.getCanvas(1).getRealChildCount() == 1 && w.visualRoot.getCanvas(2).getRealChildCount() == 1; } });
  }

  /**
   * Three one-second sounds start at 0, 0.5 and 1.0 s. The one at 0.5 s overlaps the first (0 to 1
   * s), so it goes on a second track; the one at 1.0 s starts as the first ends and fits on track
   * 0. That gives two entries on track 0 and one on track 1.
   */
  @Test
  public void audioGoesToAFreeTrack() throws Exception {
    addBlankFrames(4);
    File f = wav("sound2.wav");
    w.addAudioEntry(new AudioEntry(0, f, "one", 1.0), 0.0);
    w.addAudioEntry(new AudioEntry(0, f, "two", 1.0), 0.5);
    w.addAudioEntry(new AudioEntry(0, f, "three", 1.0), 1.0);
    assertEquals(2, w.animation.getAudioTrackCount());
    assertEquals(2, w.animation.getAudioTrack(0).getAudioEntryCount());
    assertEquals(1, w.animation.getAudioTrack(1).getAudioEntryCount());
  }

  /**
   * Three frames of 0.5 s end at 1.5 s. A selected time of 0.7 falls in the second frame (0.5 to
   * 1.0), so the preview shows canvas 1, and playback from the start stops at 1.5.
   */
  @Test
  public void controllerPlaysAndTimelineSelectsTheFrame() throws Exception {
    addBlankFrames(3);
    onEDT(new Runnable() { public void run() { w.controller.goToEnd(); } });
    assertEquals(1.5, w.timeline.getSelectedTime(), 0.01);
    onEDT(new Runnable() { public void run() { w.timeline.setSelectedTime(0.7); } });
    assertSame(w.visualRoot.getCanvas(1), w.vcp.getCanvas());
    onEDT(new Runnable() { public void run() { w.controller.goToStart(); w.controller.start(); } });
    assertTrue(w.controller.isPlaying());
    waitFor(new Condition() { public boolean holds() { return !w.controller.isPlaying(); } });
    assertEquals(1.5, w.timeline.getSelectedTime(), 0.01);
  }

  /**
   * With nothing selected, the left arrow holds the rewind button down; the release afterwards
   * lets it go again.
   */
  @Test
  public void leftArrowWithNothingSelectedHoldsRewind() throws Exception {
    addBlankFrames(2);
    final java.awt.event.KeyEvent left = new java.awt.event.KeyEvent(w, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0,
      java.awt.event.KeyEvent.VK_LEFT, java.awt.event.KeyEvent.CHAR_UNDEFINED);
    w.getSelectionModel().setSelection(new Object[0]);
    // Each event goes to a new key listener on w, so whatever state the press leaves behind is
    // held by the window.
    onEDT(new Runnable() { public void run() { new FRWindowKeyListener(w).keyPressed(left); } });
    assertTrue(w.controller.rewindButton.getModel().isPressed());
    onEDT(new Runnable() { public void run() { new FRWindowKeyListener(w).keyReleased(left); } });
  }

  /**
   * A 640x240 image is scaled to the 320-wide frame keeping its proportions, giving 320x120. A
   * 32x24 image comes back as the same object when the flag is true, and is scaled up to 320 wide
   * when it is false.
   */
  @Test
  public void imagesAreScaledToTheFrame() throws Exception {
    BufferedImage big = new BufferedImage(640, 240, BufferedImage.TYPE_INT_RGB);
    BufferedImage scaled = w.resizeImage(big, false);
    assertEquals(320, scaled.getWidth());
    assertEquals(120, scaled.getHeight());
    BufferedImage small = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
    assertSame(small, w.resizeImage(small, true));
    assertEquals(320, w.resizeImage(small, false).getWidth());
  }

  /**
   * Each file type in the make dialog writes a file for three frames; the sequence type writes a
   * folder with one image per frame.
   */
  @Test
  public void makeWritesEveryKindOfFile() throws Exception {
    addBlankFrames(3);
    fire(w.actions.addText);
    final FRMakeDialog[] d = new FRMakeDialog[1];
    // The dialog is built on the event thread; its type box and file are then set for each type in
    // turn.
    onEDT(new Runnable() { public void run() { d[0] = new FRMakeDialog(w); } });
    for (int i = 0; i < d[0].typeBox.getItemCount(); i++) {
      final int index = i;
      onEDT(new Runnable() { public void run() { d[0].typeBox.setSelectedIndex(index); } });
      String type = d[0].getFileType();
      d[0].file = new File(dir, "made." + type);
      // The monitor is finished in the finally block even when make throws.
      com.t4l.swing.FeedbackMonitor m = w.showFeedbackMonitor("test", "test");
      try {
        d[0].make(w.animation, m);
      } finally {
        m.finish();
      }
      if (type == FRMakeDialog.SEQUENCE) {
        assertEquals(3, d[0].file.listFiles().length);
        assertNotNull(ImageIO.read(d[0].file.listFiles()[0]));
      } else
        assertTrue(type, d[0].file.length() > 0);
    }
    // At least three file types are offered.
    assertTrue(d[0].typeBox.getItemCount() >= 3);
  }

  /**
   * A transition after the first frame adds a canvas group between the two frames: the root goes
   * from two to three children, and the group at index 1 is marked with TRANSITION_PROPERTY and
   * holds rendered frames.
   */
  @Test
  public void transitionAddsARenderedGroupBetweenTwoFrames() throws Exception {
    addBlankFrames(2);
    w.getSelectionModel().setSelection(new Object[] {w.visualRoot.getCanvas(0)});
    fire(w.actions.transition);
    // applyTransition is called from the test thread and its frames arrive later, hence the
    // waitFor.
    w.transitionPanel.applyTransition();
    waitFor(new Condition() { public boolean holds() { return w.visualRoot.getRealChildCount() == 3; } });
    VisualCanvasGroup group = (VisualCanvasGroup) w.visualRoot.getChildAt(1);
    assertEquals("true", String.valueOf(group.getValue(Frames.TRANSITION_PROPERTY)));
    assertTrue(group.getCanvasCount() > 0);
  }

  /**
   * On the last frame, the first frame stays at index 0 and the transition's group takes index 1,
   * where the second frame was.
   */
  @Test
  public void transitionOnTheLastFrameReplacesItInPlace() throws Exception {
    addBlankFrames(2);
    final VisualCanvas first = w.visualRoot.getCanvas(0);
    w.getSelectionModel().setSelection(new Object[] {w.visualRoot.getCanvas(1)});
    fire(w.actions.transition);
    w.transitionPanel.applyTransition();
    waitFor(new Condition() { public boolean holds() {
      return w.visualRoot.getChildAt(0) instanceof VisualCanvasGroup || w.visualRoot.getChildAt(1) instanceof VisualCanvasGroup; } });
    assertSame(first, w.visualRoot.getChildAt(0));
    VisualCanvasGroup group = (VisualCanvasGroup) w.visualRoot.getChildAt(1);
    assertEquals("true", String.valueOf(group.getValue(Frames.TRANSITION_PROPERTY)));
  }

  /**
   * The text effect puts up a modal message; clicking its OK leads to a canvas group at index 0,
   * marked with TRANSITION_PROPERTY.
   */
  @Test
  public void textEffectRendersTheFrameIntoAGroup() throws Exception {
    addBlankFrames(1);
    fire(w.actions.addText);
    fire(w.actions.textEffect);
    w.textEffectPanel.applyEffect();
    final String okText = com.t4l.swing.MessageDialog.OK_TEXT;
    waitFor(new Condition() { public boolean holds() { return findDialog() != null && findButton(findDialog(), okText) != null; } });
    final AbstractButton ok = findButton(findDialog(), okText);
    onEDT(new Runnable() { public void run() { ok.doClick(); } });
    waitFor(new Condition() { public boolean holds() { return w.visualRoot.getChildAt(0) instanceof VisualCanvasGroup; } });
    assertEquals("true", String.valueOf(((VisualCanvasGroup) w.visualRoot.getChildAt(0)).getValue(Frames.TRANSITION_PROPERTY)));
  }

  /**
   * Vertical guides at 10 and 110 crop the width to 100, and horizontal guides at 20 and 80 crop
   * the height to 60. The crop applies to every frame, as the checks on both canvases show.
   * Clearing leaves locked guides, and removes them once they are unlocked.
   */
  @Test
  public void rulersGuidesLockClearAndCrop() throws Exception {
    addBlankFrames(2);
    onEDT(new Runnable() { public void run() { w.showRulersItem.doClick(); } });
    assertTrue(w.vcp.areRulersVisible());
    w.vcp.getGuides().setVerticalGuides(new double[] {10, 110});
    w.vcp.getGuides().setHorizontalGuides(new double[] {20, 80});
    fire(w.actions.cropToGuides);
    waitFor(new Condition() { public boolean holds() { return w.visualRoot.getCanvas(1).getWidth() == 100; } });
    assertEquals(60, w.visualRoot.getCanvas(0).getHeight());

    w.vcp.getGuides().setVerticalGuides(new double[] {10, 50});
    onEDT(new Runnable() { public void run() { w.lockGuidesItem.doClick(); } });
    assertTrue(w.vcp.getGuides().areLocked());
    onEDT(new Runnable() { public void run() { w.clearGuidesItem.doClick(); } });
    assertEquals(2, w.vcp.getGuides().getVerticalGuideCount());
    onEDT(new Runnable() { public void run() { w.lockGuidesItem.doClick(); w.clearGuidesItem.doClick(); } });
    waitFor(new Condition() { public boolean holds() { return w.vcp.getGuides().getVerticalGuideCount() == 0; } });
  }

  /**
   * The camera action is queued with invokeLater, because it shows a modal dialog and its handler
   * does not return until that dialog closes; invokeAndWait would block the test.
   */
  @Test
  public void cameraSnapshotBecomesAFrame() throws Exception {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() { w.actions.addFrameCamera.actionPerformed(new ActionEvent(w.actions.addFrameCamera, 0, "test")); }
    });
    waitFor(new Condition() { public boolean holds() { return findDialog() instanceof QTVideoCapture; } });
    final QTVideoCapture capture = (QTVideoCapture) findDialog();
    // The snapshot button is found by its text, then waited on until it is enabled and showing.
    final AbstractButton snapshot = findButton(capture, "Record Snapshot");
    waitFor(new Condition() { public boolean holds() { return snapshot.isEnabled() && snapshot.isShowing(); } });
    onEDT(new Runnable() { public void run() { snapshot.doClick(); } });
    waitFor(new Condition() { public boolean holds() { return findButton(capture, "Insert Snapshot") != null; } });
    final AbstractButton insert = findButton(capture, "Insert Snapshot");
    onEDT(new Runnable() { public void run() { insert.doClick(); } });
    waitFor(new Condition() { public boolean holds() { return frameCount() == 1; } });
    assertEquals(1, w.visualRoot.getCanvas(0).getRealChildCount());
    // Hides the capture dialog so that later findDialog calls do not find it.
    onEDT(new Runnable() { public void run() { capture.setVisible(false); } });
  }

  /**
   * The library frame action adds one frame and brings the library panel to the front of the right
   * tabs.
   */
  @Test
  public void libraryFrameAddsAFrameAndShowsTheLibrary() throws Exception {
    fire(w.actions.addFrameP4L);
    assertEquals(1, frameCount());
    assertSame(w.libraryPanel, w.rightTabs.getSelectedComponent());
  }

  /** A mouse event on the preview's drawing area, at the given point of the area. */
  void mouse(final int id, final int x, final int y) throws Exception {
    // The event goes straight to the content panel through dispatchEvent. Button 1 is marked as
    // held for every event but a release, as it would be in a real press.
    onEDT(new Runnable() { public void run() {
      Component c = w.vcp.getContentPanel();
      int mask = id == java.awt.event.MouseEvent.MOUSE_RELEASED ? 0 : java.awt.event.InputEvent.BUTTON1_DOWN_MASK;
      c.dispatchEvent(new java.awt.event.MouseEvent(c, id, System.currentTimeMillis(), mask, x, y, 1, false, java.awt.event.MouseEvent.BUTTON1));
    } });
  }

  /**
   * Rectangle, triangle, circle and star are each drawn with one click. The circle, child 2, has
   * equal width and height within 1; the polygon tool switches to freehand mode and clears the
   * selection.
   */
  @Test
  public void shapeToolsDrawEachShapeOnTheFrame() throws Exception {
    addBlankFrames(1);
    AbstractAction[] placed = {w.actions.addShapeRectangle, w.actions.addShapeTriangle,
      w.actions.addShapeCircle, w.actions.addShapeStar};
    for (int i = 0; i < placed.length; i++) drawShape(placed[i]);
    java.awt.geom.Rectangle2D circle = ((VisualMember) w.visualRoot.getCanvas(0).getChildAt(2)).getBounds();
    assertEquals(circle.getWidth(), circle.getHeight(), 1.0);
    // the polygon tool draws freehand, with nothing selected
    fire(w.actions.addShapePolygon);
    assertEquals(VisualCanvasPanel.FREEHAND_MODE, w.vcp.getMode());
    assertEquals(0, w.getSelectionModel().getSelection().length);
  }

  /** Draws a shape with the action and a click in the middle of the frame; returns it. */
  com.t4l.visual.VisualShape drawShape(AbstractAction action) throws Exception {
    // Counts the frame's children first, so the shape that the press and release in the middle of
    // the content panel make is the child appended at index n.
    VisualCanvas vc = w.vcp.getCanvas();
    int n = vc.getRealChildCount();
    fire(action);
    assertEquals(VisualCanvasPanel.SHAPE_MODE, w.vcp.getMode());
    int x = w.vcp.getContentPanel().getWidth() / 2, y = w.vcp.getContentPanel().getHeight() / 2;
    mouse(java.awt.event.MouseEvent.MOUSE_PRESSED, x, y);
    mouse(java.awt.event.MouseEvent.MOUSE_RELEASED, x, y);
    assertEquals(n + 1, vc.getRealChildCount());
    return (com.t4l.visual.VisualShape) vc.getChildAt(n);
  }

  /** Selects the object and waits for the editing panel to show the control with the tool tip. */
  javax.swing.JComponent editorControl(Object selected, final String tip) throws Exception {
    // The found control is passed out through an array, which the anonymous Condition can write
    // to; it is returned only once it is showing.
    w.getSelectionModel().setSelection(new Object[] {selected});
    onEDT(new Runnable() { public void run() { w.rightTabs.setSelectedIndex(0); } });
    final javax.swing.JComponent[] found = new javax.swing.JComponent[1];
    waitFor(new Condition() { public boolean holds() {
      found[0] = findTip(w.editingPanel, tip);
      return found[0] != null && found[0].isShowing(); } });
    return found[0];
  }

  /**
   * Depth-first search in component order that returns the first visible JComponent with the tool
   * tip; an invisible component is skipped with everything inside it.
   */
  static javax.swing.JComponent findTip(Container c, String tip) {
    for (int i = 0; i < c.getComponentCount(); i++) {
      Component child = c.getComponent(i);
      if (child instanceof javax.swing.JComponent && child.isVisible() && tip.equals(((javax.swing.JComponent) child).getToolTipText()))
        return (javax.swing.JComponent) child;
      if (child instanceof Container && child.isVisible()) {
        javax.swing.JComponent found = findTip((Container) child, tip);
        if (found != null) return found;
      }
    }
    return null;
  }

  /**
   * doClick runs on the event thread and has finished when click returns.
   */
  void click(final AbstractButton b) throws Exception {
    onEDT(new Runnable() { public void run() { b.doClick(); } });
  }

  /**
   * The stroke and shadow buttons each flip their setting, an opacity slider value of 40 reads
   * back as alpha 0.4, and the fill label button flips the fill.
   */
  @Test
  public void editorsSetFillStrokeShadowAndTransparency() throws Exception {
    addBlankFrames(1);
    com.t4l.visual.VisualShape shape = drawShape(w.actions.addShapeRectangle);
    boolean stroke = shape.isStrokeActive();
    click((AbstractButton) editorControl(shape, Frames.editorStrings.get("STROKE_LABEL_TIP")));
    assertEquals(!stroke, shape.isStrokeActive());
    boolean shadow = shape.isShadowActive();
    click((AbstractButton) editorControl(shape, Frames.editorStrings.get("SHADOW_BUTTON_TIP")));
    assertEquals(!shadow, shape.isShadowActive());
    final javax.swing.JSlider opacity = (javax.swing.JSlider) editorControl(shape, Frames.editorStrings.get("OPACITY_TIP"));
    onEDT(new Runnable() { public void run() { opacity.setValue(40); } });
    assertEquals(0.4f, shape.getAlpha(), 0.01f);
    boolean fill = shape.isFillActive();
    // Waits for the fill color well to show, so that the fill button, found by its text, is in the
    // panel.
    editorControl(shape, Frames.editorStrings.get("FILL_COLORWELL2_TOOLTIP"));
    click(findButton(w.editingPanel, Frames.editorStrings.get("FILL_LABEL")));
    assertEquals(!fill, shape.isFillActive());
  }

  /**
   * Rotating turns the triangle by 90 degrees, and flipping mirrors the star's top point within
   * its bounds. For bounds at y 100 with height 50, an apex at 100 moves to 100 + 50 - 0 = 150.
   * Locking goes through the context menu, unlocking through the editing panel.
   */
  @Test
  public void editorsRotateFlipLockAndUnlock() throws Exception {
    addBlankFrames(1);
    com.t4l.visual.VisualShape shape = drawShape(w.actions.addShapeTriangle);
    click((AbstractButton) editorControl(shape, Frames.editorStrings.get("ROTATE_CLOCKWISE_TIP")));
    assertEquals(90, Math.abs(shape.getRotation()), 0.5);

    com.t4l.visual.VisualShape star = drawShape(w.actions.addShapeStar);
    java.awt.geom.Rectangle2D r = star.getBounds();
    double apex = apexY(star);
    click((AbstractButton) editorControl(star, Frames.editorStrings.get("FLIP_VERTICAL_TIP")));
    assertEquals(r.getY() + r.getHeight() - (apex - r.getY()), apexY(star), 1.0);

    final com.t4l.visual.VisualShape locked = star;
    // Opens the preview's context menu for the star, where the lock item is found by its editor
    // string.
    onEDT(new Runnable() { public void run() { w.vcp.showContextualMenu(0, locked, new java.awt.Point(10, 10)); } });
    final AbstractButton lock = findButton(w.vcp.contextualMenu, com.t4l.editor.Editor.strings.getString("LockEditor.LockMenu"));
    onEDT(new Runnable() { public void run() { lock.doClick(); w.vcp.contextualMenu.setVisible(false); } });
    assertTrue(star.isLocked());
    w.getSelectionModel().setSelection(new Object[] {star});
    // Once the locked star is selected, the unlock button shows in the editing panel.
    waitFor(new Condition() { public boolean holds() {
      AbstractButton b = findButton(w.editingPanel, Frames.editorStrings.get("UNLOCK_BUTTON"));
      return b != null && b.isShowing(); } });
    click(findButton(w.editingPanel, Frames.editorStrings.get("UNLOCK_BUTTON")));
    assertFalse(star.isLocked());
  }

  /** The y of the star's first outline point, its top point when drawn. */
  static double apexY(com.t4l.visual.VisualShape s) {
    double[] p = new double[6];
    s.getMemberOutline().getPathIterator(null).currentSegment(p);
    return p[1];
  }

  /**
   * The duration control's parent is a FloatPanel; setting it to 2 changes only the selected
   * second frame, and the first keeps its 0.5 s.
   */
  @Test
  public void durationEditorSetsTheFrameDuration() throws Exception {
    addBlankFrames(2);
    VisualCanvas vc = w.visualRoot.getCanvas(1);
    final com.t4l.swing.FloatPanel field = (com.t4l.swing.FloatPanel) editorControl(vc,
      Frames.editorStrings.get("DURATION_FIELD_TIP")).getParent();
    onEDT(new Runnable() { public void run() { field.setFloat(2f); } });
    assertEquals(2f, vc.getDuration(), 0.01f);
    assertEquals(0.5f, w.visualRoot.getCanvas(0).getDuration(), 0.01f);
  }

  /** Opens a new duration editor's dialog from its object menu item; returns the dialog's form. */
  com.t4l.swing.SaveablePanel durationDialog(final boolean group) throws Exception {
    final javax.swing.JMenu menu = new javax.swing.JMenu();
    // made on the event thread, where the editor's selection updates run
    onEDT(new Runnable() { public void run() {
      com.t4l.editor.Editor editor = group ? new com.t4l.frames.editor.FRCanvasGroupDurationEditor(w)
        : new com.t4l.frames.editor.FRCanvasDurationEditor(w);
      editor.updateObjectMenu(menu);
    } });
    final javax.swing.JMenuItem item = menu.getItem(menu.getItemCount() - 1);
    SwingUtilities.invokeLater(new Runnable() { public void run() { item.doClick(); } });
    final java.util.List<com.t4l.swing.SaveablePanel> forms = new java.util.ArrayList<com.t4l.swing.SaveablePanel>();
    waitFor(new Condition() { public boolean holds() {
      forms.clear();
      if (findDialog() != null) collect(findDialog(), com.t4l.swing.SaveablePanel.class, forms);
      return !forms.isEmpty(); } });
    return forms.get(0);
  }

  /** Checks that the form is clean until its field is set to the value, then closes the dialog. */
  void assertDirtyOnlyWhenChanged(final com.t4l.swing.SaveablePanel form, final float value) throws Exception {
    assertFalse(form.isDirty());
    final java.util.List<com.t4l.swing.FloatPanel> fields = new java.util.ArrayList<com.t4l.swing.FloatPanel>();
    collect(form, com.t4l.swing.FloatPanel.class, fields);
    onEDT(new Runnable() { public void run() { fields.get(0).setFloat(value); } });
    assertTrue(form.isDirty());
    click(findButton(findDialog(), "Cancel"));
  }

  /**
   * A duration dialog for a single frame.
   */
  @Test
  public void durationDialogIsDirtyOnlyWhenTheValueChanged() throws Exception {
    addBlankFrames(1);
    w.getSelectionModel().setSelection(new Object[] {w.visualRoot.getCanvas(0)});
    assertDirtyOnlyWhenChanged(durationDialog(false), 2f);
  }

  /**
   * The same check for a canvas group made of the first two frames.
   */
  @Test
  public void groupDurationDialogIsDirtyOnlyWhenTheValueChanged() throws Exception {
    addBlankFrames(2);
    w.getSelectionModel().setSelection(new Object[] {w.visualRoot.getCanvas(0), w.visualRoot.getCanvas(1)});
    fire(w.actions.group);
    w.getSelectionModel().setSelection(new Object[] {w.visualRoot.getChildAt(0)});
    assertDirtyOnlyWhenChanged(durationDialog(true), 3f);
  }

  /**
   * The resize action opens a modal dialog, so it is queued with invokeLater. A width of 160 on a
   * 320x240 frame gives a height of 160 * 240 / 320 = 120, and every frame is resized.
   */
  @Test
  public void canvasSizeDialogResizesEveryFrame() throws Exception {
    addBlankFrames(2);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() { w.actions.resize.actionPerformed(new ActionEvent(w.actions.resize, 0, "test")); }
    });
    waitFor(new Condition() { public boolean holds() { return findDialog() != null; } });
    final Dialog d = findDialog();
    final java.util.List<com.t4l.swing.FloatPanel> fields = new java.util.ArrayList<com.t4l.swing.FloatPanel>();
    collect(d, com.t4l.swing.FloatPanel.class, fields);
    onEDT(new Runnable() { public void run() {
      // the proportions are kept, so the height follows the width
      fields.get(0).setFloat(160f);
      findButton(d, "OK").doClick();
    } });
    waitFor(new Condition() { public boolean holds() { return w.visualRoot.getCanvas(1).getWidth() == 160; } });
    assertEquals(120, w.visualRoot.getCanvas(1).getHeight());
    assertEquals(160, w.visualRoot.getCanvas(0).getWidth());
  }

  /**
   * Depth-first search that adds each component of the type; the inside of a matching component is
   * not searched.
   */
  static <T> void collect(Container c, Class<T> type, java.util.List<T> list) {
    for (int i = 0; i < c.getComponentCount(); i++) {
      Component child = c.getComponent(i);
      if (type.isInstance(child)) list.add(type.cast(child));
      else if (child instanceof Container) collect((Container) child, type, list);
    }
  }

  /**
   * Putting the volume slider at the middle of its range gives a volume of 0.5 within 0.02.
   */
  @Test
  public void volumeEditorSetsTheSoundVolume() throws Exception {
    addBlankFrames(2);
    AudioEntry sound = new AudioEntry(0, wav("volume.wav"), "sound", 1.0);
    w.addAudioEntry(sound, 0.0);
    final com.t4l.swing.FloatSlider slider = (com.t4l.swing.FloatSlider) editorControl(sound,
      Frames.editorStrings.get("AUDIO_VOLUME_TIP"));
    onEDT(new Runnable() { public void run() { slider.setValue((slider.getMinimum() + slider.getMaximum()) / 2); } });
    assertEquals(0.5f, sound.getVolume(), 0.02f);
  }

  /**
   * The chromakey dialog, opened with invokeLater since it is modal, is switched on and confirmed;
   * the animation then holds a global Chromakey filter that is keying.
   */
  @Test
  public void chromakeyDialogAppliesAKeyToTheAnimation() throws Exception {
    addBlankFrames(1);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() { w.actions.doChromakeying.actionPerformed(new ActionEvent(w.actions.doChromakeying, 0, "test")); }
    });
    waitFor(new Condition() { public boolean holds() { return findDialog() instanceof com.t4l.frames.editor.FRChromakeyDialog; } });
    final Dialog d = findDialog();
    click(findButton(d, com.t4l.raster.filters.editors.resources.Messages.getString("ChromakeyEditor.On")));
    final AbstractButton ok = findButton(d, com.t4l.swing.MessageDialog.OK_TEXT);
    waitFor(new Condition() { public boolean holds() { return ok.isEnabled(); } });
    click(ok);
    waitFor(new Condition() { public boolean holds() {
      Object key = w.animation.getValue(com.t4l.raster.filters.ImageFilter.IMAGEFILTER_GLOBAL_KEY);
      return key instanceof com.t4l.raster.filters.Chromakey && ((com.t4l.raster.filters.Chromakey) key).isChromaKeying(); } });
  }

  /**
   * The rectangle and circle are similar but the text box is not, so selectSimilar gives two;
   * selectAll gives all three and unselect none.
   */
  @Test
  public void selectSimilarSelectAllAndUnselect() throws Exception {
    addBlankFrames(1);
    com.t4l.visual.VisualShape a = drawShape(w.actions.addShapeRectangle);
    com.t4l.visual.VisualShape b = drawShape(w.actions.addShapeCircle);
    fire(w.actions.addText);
    w.getSelectionModel().setSelection(new Object[] {a});
    fire(w.actions.selectSimilar);
    assertEquals(2, w.getSelectionModel().getSelection().length);
    assertTrue(w.getSelectionModel().contains(new Object[] {a, b}));
    fire(w.actions.selectAll);
    assertEquals(3, w.getSelectionModel().getSelection().length);
    fire(w.actions.unselect);
    assertEquals(0, w.getSelectionModel().getSelection().length);
  }

  /**
   * The crop button gives the image a clipping 0.6 times its width, for example 60 for an image
   * 100 wide.
   */
  @Test
  public void cropCheckboxCropsTheImage() throws Exception {
    assertNotNull(w.addFrame(image("crop.png", 100, 50, Color.red), true));
    VisualMember image = (VisualMember) w.visualRoot.getCanvas(0).getChildAt(0);
    double width = image.getBounds().getWidth();
    click((AbstractButton) editorControl(image, Frames.editorStrings.get("CROP_MASK_BUTTON_TIP")));
    assertNotNull(image.getClipping());
    assertEquals(width * 0.6, image.getClipping().getBounds2D().getWidth(), 1.0);
  }

  /**
   * Switching the filter on and raising lightness to its maximum changes the painted centre pixel
   * of the gray frame.
   */
  @Test
  public void filterEditorLightensTheImage() throws Exception {
    assertNotNull(w.addFrame(image("filter.png", 320, 240, Color.gray), true));
    final VisualCanvas vc = w.visualRoot.getCanvas(0);
    VisualMember image = (VisualMember) vc.getChildAt(0);
    final int before = centrePixel(vc);
    click((AbstractButton) editorControl(image, Frames.editorStrings.get("FILTER_EDIT_BUTTON_TIP")));
    final javax.swing.JComponent[] on = new javax.swing.JComponent[1];
    waitFor(new Condition() { public boolean holds() {
      on[0] = findTip(w.editingPanel, Frames.editorStrings.get("FILTER_ON_BUTTON_TIP"));
      return on[0] != null && on[0].isShowing(); } });
    click((AbstractButton) on[0]);
    final com.t4l.swing.FloatSlider lightness = (com.t4l.swing.FloatSlider) findTip(w.editingPanel,
      Frames.editorStrings.get("FILTER_LIGHTNESS_TIP"));
    onEDT(new Runnable() { public void run() { lightness.setValue(lightness.getMaximum()); } });
    waitFor(new Condition() { public boolean holds() { return centrePixel(vc) != before; } });
  }

  /** A save that fails, from Save or before making a movie, is shown to the user. */
  @Test
  public void failedSaveIsShownToTheUser() throws Exception {
    // a folder with a file in it, where the animation's file was, cannot be written over
    File file = save("failing");
    // The first save gives the document its file; that path then becomes a folder with something
    // inside.
    file.delete();
    new File(file, "inside").mkdirs();
    // The new frame makes the document dirty again, so the next save tries to write.
    addBlankFrames(1);
    fire(w.actions.saveAnimation);
    dismissSaveError();
    // the window the user works in is the foremost one
    com.t4l.window.WindowManager.windowListener.windowActivated(new java.awt.event.WindowEvent(w, java.awt.event.WindowEvent.WINDOW_ACTIVATED));
    final boolean[] exported = new boolean[1];
    // The thread asks whether to save before exporting; after Yes, the save fails and its error is
    // dismissed, and the export runnable still runs.
    new FRWindowSaveBeforeExportThread(w, "export", new Runnable() { public void run() { exported[0] = true; } }).start();
    waitFor(new Condition() { public boolean holds() { return findDialog() != null && findButton(findDialog(), "Yes") != null; } });
    final AbstractButton yes = findButton(findDialog(), "Yes");
    onEDT(new Runnable() { public void run() { yes.doClick(); } });
    dismissSaveError();
    waitFor(new Condition() { public boolean holds() { return exported[0]; } });
  }

  /** Waits for the dialog that tells the animation could not be saved, and clicks its OK. */
  static void dismissSaveError() throws Exception {
    waitFor(new Condition() { public boolean holds() {
      java.util.List<com.t4l.swing.SimpleTextBoxComponent> texts = new java.util.ArrayList<com.t4l.swing.SimpleTextBoxComponent>();
      if (findDialog() != null) collect(findDialog(), com.t4l.swing.SimpleTextBoxComponent.class, texts);
      return texts.size() > 0 && texts.get(0).getTextBox().getText().endsWith("could not be saved.");
    } });
    final AbstractButton ok = findButton(findDialog(), "OK");
    onEDT(new Runnable() { public void run() { ok.doClick(); } });
    waitFor(new Condition() { public boolean holds() { return !ok.isShowing(); } });
  }

  /**
   * Turning the filter off and on again, after a slider press, keeps it active through an undo and
   * a redo.
   */
  @Test
  public void filterTurnedOffAndOnAgainIsRedoneOn() throws Exception {
    assertNotNull(w.addFrame(image("toggle.png", 320, 240, Color.gray), true));
    final VisualMember image = (VisualMember) w.visualRoot.getCanvas(0).getChildAt(0);
    click((AbstractButton) editorControl(image, Frames.editorStrings.get("FILTER_EDIT_BUTTON_TIP")));
    final javax.swing.JComponent[] off = new javax.swing.JComponent[1];
    waitFor(new Condition() { public boolean holds() {
      off[0] = findTip(w.editingPanel, Frames.editorStrings.get("FILTER_OFF_BUTTON_TIP"));
      return off[0] != null && off[0].isShowing(); } });
    // a press on a slider starts the key that the two clicks after it share, so they undo as one
    final Component lightness = findTip(w.editingPanel, Frames.editorStrings.get("FILTER_LIGHTNESS_TIP"));
    onEDT(new Runnable() { public void run() {
      // MOUSE_PRESSED and MOUSE_RELEASED are consecutive AWT ids, so the loop sends a press and
      // then a release.
      for (int id = java.awt.event.MouseEvent.MOUSE_PRESSED; id <= java.awt.event.MouseEvent.MOUSE_RELEASED; id++)
        lightness.dispatchEvent(new java.awt.event.MouseEvent(lightness, id, System.currentTimeMillis(), 0,
          lightness.getWidth() / 2, lightness.getHeight() / 2, 1, false, java.awt.event.MouseEvent.BUTTON1));
    } });
    // Both clicks come after the slider press, in the order off then on.
    click((AbstractButton) off[0]);
    click((AbstractButton) findTip(w.editingPanel, Frames.editorStrings.get("FILTER_ON_BUTTON_TIP")));
    assertTrue(image.isFilterActive());
    onEDT(new Runnable() { public void run() { w.actionManager.undo(); w.actionManager.redo(); } });
    assertTrue(image.isFilterActive());
  }

  /** Paints the frame and returns its middle pixel. */
  static int centrePixel(VisualCanvas vc) {
    BufferedImage bi = new BufferedImage(vc.getWidth(), vc.getHeight(), BufferedImage.TYPE_INT_ARGB);
    vc.paint(bi);
    return bi.getRGB(bi.getWidth() / 2, bi.getHeight() / 2);
  }

  /**
   * The About item is found by its text in any menu; null entries are skipped, and it is clicked
   * with invokeLater since the dialog it opens is modal.
   */
  @Test
  public void aboutItemShowsTheAboutDialog() throws Exception {
    final javax.swing.JMenuItem[] about = new javax.swing.JMenuItem[1];
    javax.swing.JMenuBar bar = w.getJMenuBar();
    for (int i = 0; i < bar.getMenuCount(); i++)
      for (int j = 0; j < bar.getMenu(i).getItemCount(); j++)
        if (bar.getMenu(i).getItem(j) != null && FRWindow.strings.get("AboutMenu").equals(bar.getMenu(i).getItem(j).getText()))
          about[0] = bar.getMenu(i).getItem(j);
    assertNotNull(about[0]);
    SwingUtilities.invokeLater(new Runnable() { public void run() { about[0].doClick(); } });
    waitFor(new Condition() { public boolean holds() { return findDialog() != null; } });
    final Dialog d = findDialog();
    assertEquals(FRWindow.strings.get("AboutTitle"), d.getTitle());
    onEDT(new Runnable() { public void run() { d.setVisible(false); } });
  }

  /**
   * Depth-first search in component order that returns the first AbstractButton with exactly this
   * text, whether visible or not; null if there is none.
   */
  static AbstractButton findButton(Container c, String text) {
    for (int i = 0; i < c.getComponentCount(); i++) {
      Component child = c.getComponent(i);
      if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) return (AbstractButton) child;
      if (child instanceof Container) {
        AbstractButton b = findButton((Container) child, text);
        if (b != null) return b;
      }
    }
    return null;
  }

  /**
   * Returns the first showing modal Dialog in Window.getWindows order, or null; non-modal dialogs
   * are not counted.
   */
  static Dialog findDialog() {
    Window[] all = Window.getWindows();
    for (int i = 0; i < all.length; i++)
      if (all[i] instanceof Dialog && all[i].isShowing() && ((Dialog) all[i]).isModal()) return (Dialog) all[i];
    return null;
  }
}
