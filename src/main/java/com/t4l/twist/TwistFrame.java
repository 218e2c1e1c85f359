/*
 * Builds the application's main window and the background work behind its menus. The constructor
 * assembles the menu bar, the top toolbar, the two-column tool grid, the tabbed drawings and the
 * editing panel. Every menu item, tool button and zoom item reports to the one shared action
 * listener. addCanvas wraps each drawing in a TwistFileDocumentEditor with a TwistPreview,
 * registers that editor with the document manager and selects it. updateMenus then enables actions
 * by whether there is a document, a selection or a saved file. Opening, saving, Save As, adding
 * images, exporting and reverting run on nested thread classes, which reach the frame through a
 * listener, editor or frame field.
 */
package com.t4l.twist;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.awt.paintedstroke.PaintedStroke;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.doc.swing.MDIApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.exit.ExitManager;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.io.export.ExportDialog;
import com.t4l.net.ProxySettings;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.ActionList;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.VisualMemberThumbnails;
import com.t4l.window.WindowManager;
import com.t4l.xml.XMLFileDocumentEditor;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;

/**
 * The main window of Twist: the tool bar along the top, the drawing tools down the left, the open
 * drawings in tabs in the middle and the editing panel on the right.
 */
public class TwistFrame extends MDIApplicationFrame {
  /**
   * Static fields are initialized in textual order, so this must stay above
   * ORIGINAL_TEXT_BOX_TEXT, which reads from it.
   */
  public static final Strings strings = new Strings ("com/t4l/twist/resources/Window");

  /**
   * The text of a newly added text box.
   */
  public static final String ORIGINAL_TEXT_BOX_TEXT = strings.get ("WINDOW_ORIGINAL_TEXT_BOX_TEXT");

  /**
   * Receives every action, tool button and zoom item of this window.
   */
  final ActionListener actionListener = new TwistFrameActionListener (this);
  /**
   * Instance fields are initialized in order, so actions is built with the listener declared just
   * above it, and that declaration must stay first.
   */
  public final TwistActions actions = new TwistActions (false, actionListener);
  final FrameListener frameListener = new FrameListener();

  /**
   * makeItem is static so that field initializers can call it; each zoom item gets the platform
   * shortcut mask with its key, or no accelerator when the key code is -1.
   */
  public JMenuItem zoomInItem = makeItem ("WINDOW_ZOOM_IN_MENU", KeyEvent.VK_EQUALS, actionListener);
  public JMenuItem zoomOutItem = makeItem ("WINDOW_ZOOM_OUT_MENU", KeyEvent.VK_MINUS, actionListener);
  public JMenuItem zoom100Item = makeItem ("WINDOW_ZOOM_100_MENU", KeyEvent.VK_0, actionListener);
  public JMenuItem zoomToFitItem = makeItem ("WINDOW_ZOOM_TO_FIT_MENU", -1, actionListener);
  public JMenuItem zoomEverythingItem = makeItem ("WINDOW_ZOOM_EVERYTHING_MENU", -1, actionListener);
  /**
   * These two check boxes are not given actionListener; the constructor attaches frameListener to
   * them instead, and the guides item starts checked.
   */
  public JCheckBoxMenuItem rulersItem = new JCheckBoxMenuItem (strings.get ("WINDOW_RULERS_MENU"));
  public JCheckBoxMenuItem guidesItem = new JCheckBoxMenuItem (strings.get ("WINDOW_GUIDES_MENU"), true);
  public JMenuItem guidesClearItem = makeItem ("WINDOW_CLEAR_GUIDES_MENU", -1, actionListener);

  JMenu fileMenu = new JMenu (strings.get ("WINDOW_FILE_MENU"));
  /**
   * Stays null until the constructor asks the actions to build the edit menu.
   */
  JMenu editMenu;
  /**
   * The editing panel adds the menus of its editors here.
   */
  public JMenu viewMenu = new JMenu (strings.get ("WINDOW_VIEW_MENU"));
  JMenu toolsMenu = new JMenu (strings.get ("WINDOW_TOOLS_MENU"));

  Toolbar toolbar = new Toolbar();
  /**
   * Stays null until the constructor has built the menu bar and toolbar; updateMenus treats null
   * as "the frame is not finished yet".
   */
  VerticalToolbar tools;
  public ToolbarButton saveButton;
  public ToolbarButton printButton;
  public ToolbarButton exportButton;
  TwistEditingPanel editingPanel;
  /**
   * Created on the first call to showP4LBrowser, then reused by later calls.
   */
  JDialog p4lDialog;

  /**
   * Builds the window with an empty drawing, or with the given drawing when it is not null.
   */
  public TwistFrame (File file) {
    super ("Twist");
    // With this setting the close box does nothing by itself, so the window goes away only when
    // other code disposes of it, and only then does FrameListener.windowClosed run.
    setDefaultCloseOperation (DO_NOTHING_ON_CLOSE);
    if (Tech4Learning.frameIconImage != null) setIconImage (Tech4Learning.frameIconImage);
    addWindowListener (frameListener);

    fileMenu.add (actions.makeMenuItem (actions.newDrawing, false));
    fileMenu.add (actions.makeMenuItem (actions.openDrawing, true));
    fileMenu.add (actions.makeMenuItem (actions.closeDrawing, false));
    fileMenu.addSeparator();
    fileMenu.add (actions.makeMenuItem (actions.saveDrawing, false));
    fileMenu.add (actions.makeMenuItem (actions.saveDrawingAs, true));
    fileMenu.add (actions.makeMenuItem (actions.revert, false));
    fileMenu.addSeparator();
    fileMenu.add (actions.makeMenuItem (actions.exportDrawing, true));
    fileMenu.addSeparator();
    fileMenu.add (actions.makeMenuItem (actions.pageOptions, true));
    fileMenu.add (actions.makeMenuItem (actions.print, true));
    // A null result means there is no exit action, so neither a separator nor an item is added.
    Action exit = ExitManager.addExitHandler();
    // On a Mac the system Quit item already exits, so no exit item is added.
    if (exit != null) {
      fileMenu.addSeparator();
      fileMenu.add (exit);
    }

    editMenu = actions.makeEditMenu();
    editMenu.add (actions.makeMenuItem (actions.proxyPreferences, true));

    viewMenu.add (zoomInItem);
    viewMenu.add (zoomOutItem);
    viewMenu.add (zoom100Item);
    viewMenu.add (zoomToFitItem);
    viewMenu.add (zoomEverythingItem);
    viewMenu.addSeparator();
    rulersItem.addActionListener (frameListener);
    guidesItem.addActionListener (frameListener);
    viewMenu.add (rulersItem);
    viewMenu.add (guidesItem);
    viewMenu.add (guidesClearItem);

    // Null entries become separators. With 15 entries, only indexes 13 and 14 (add image file and
    // add library image) get true as the second argument of makeMenuItem.
    AbstractAction[] toolActions = new AbstractAction[] { actions.arrowTool, actions.handTool,
      actions.magnifyTool, actions.canvasTool, null, actions.pencilTool, actions.penTool,
      actions.addLine, actions.addRectangle, actions.addCircle, actions.addTriangle, actions.addText,
      null, actions.addImageFile, actions.addP4LImage };
    for (int i = 0; i < toolActions.length; i++) {
      if (toolActions[i] == null) toolsMenu.addSeparator();
      else toolsMenu.add (actions.makeMenuItem (toolActions[i], i >= toolActions.length - 2));
    }

    // The editing panel fills the view menu while it is built, so the menus come first.
    editingPanel = new TwistEditingPanel (this);

    JMenuBar menuBar = new JMenuBar();
    menuBar.add (fileMenu);
    menuBar.add (editMenu);
    menuBar.add (viewMenu);
    // The object menu comes from the inherited getObjectMenu.
    menuBar.add (getObjectMenu());
    menuBar.add (toolsMenu);
    setJMenuBar (menuBar);

    toolbar.add (actions.makeToolbarButton (actions.newDrawing, false, false));
    toolbar.add (actions.makeToolbarButton (actions.openDrawing, false, false));
    saveButton = actions.makeToolbarButton (actions.saveDrawing, false, false);
    toolbar.add (saveButton);
    toolbar.addSeparator();
    printButton = actions.makeToolbarButton (actions.print, false, false);
    toolbar.add (printButton);
    exportButton = actions.makeToolbarButton (actions.exportDrawing, false, false);
    toolbar.add (exportButton);
    toolbar.addSeparator();
    toolbar.add (actions.makeToolbarButton (actions.undo, false, false));
    toolbar.add (actions.makeToolbarButton (actions.cut, false, false));
    toolbar.add (actions.makeToolbarButton (actions.copy, false, false));
    toolbar.add (actions.makeToolbarButton (actions.paste, false, false));
    tools = new VerticalToolbar (this);

    getContentPane().setLayout (new BorderLayout());
    getContentPane().add (toolbar, BorderLayout.NORTH);
    JPanel toolsPanel = new JPanel (new BorderLayout());
    toolsPanel.add (tools, BorderLayout.NORTH);
    getContentPane().add (toolsPanel, BorderLayout.WEST);
    getContentPane().add (getTabbedDocumentPanel(), BorderLayout.CENTER);
    getContentPane().add (editingPanel, BorderLayout.EAST);
    // The stored preference defaults to true when absent. setLargeButtons needs both toolbar and
    // tools, and running it before pack lets the packed size count the chosen icon size.
    setLargeButtons (PreferenceManager.roaming.getBoolean ("twist.largeButtons", true));
    pack();
    // Registered only after pack, so the window manager receives a frame that already has its
    // size.
    WindowManager.handleNewFrame (this, false, false, false);

    // A null file gives a new empty drawing. updateMenus then runs with tools set, so it is no
    // longer skipped.
    if (file != null) openDocument (file);
    else addEmptyCanvas();
    updateMenus();
  }

  private static JMenuItem makeItem (String key, int keyCode, ActionListener listener) {
    JMenuItem item = new JMenuItem (strings.get (key));
    if (keyCode != -1) item.setAccelerator (KeyStroke.getKeyStroke (keyCode, ActionList.shortcutKeyMask));
    item.addActionListener (listener);
    return item;
  }

  public TwistActions getActions() {
    return actions;
  }

  public EditingPanel getEditingPanel() {
    return editingPanel;
  }

  public String getApplicationName() {
    return "Twist";
  }

  public float getApplicationVersion() {
    return Twist.version;
  }

  /**
   * Twist shows only the Pics4Learning library, in the browser of showP4LBrowser().
   */
  public String[] getMediaLibraryKeys() {
    return new String[] { LibraryPanel.KEY_PICS4LEARNING };
  }

  /**
   * Each library key offered is on by default.
   */
  public boolean getMediaLibraryDefaultState (String key) {
    return true;
  }

  public DefaultTreeModel getTreeModel() {
    return null;
  }

  public boolean usesMagnificationSlider() {
    return false;
  }

  public boolean isFileAddedToRecentDocuments (Object documentRoot, File file) {
    return true;
  }

  public JMenuItem[][] getRulerContextualMenuItems() {
    return new JMenuItem[][] { { rulersItem, guidesItem, guidesClearItem } };
  }

  /**
   * Adds a new untitled drawing, 640 by 480 pixels with a white background.
   */
  public void addEmptyCanvas() {
    // Passing a null file makes the drawing untitled, so it has no file to save to yet.
    addCanvas (new VisualCanvas (Color.white, 640, 480), null);
  }

  /**
   * Shows the open dialog on its own thread and opens the chosen drawing.
   */
  public void open() {
    new OpenThread (this).start();
  }

  /**
   * A drawing opens as it is; any other single object opens on a transparent canvas of its own
   * size. A template opens as a new, unsaved drawing.
   */
  public void loadDocument (Object documentRoot, File file, boolean revert, String creator) {
    VisualCanvas canvas;
    // A drawing is used as it stands. A single member gets a canvas of its own width and height
    // whose white has alpha 0, and the canvas takes the member's name.
    if (documentRoot instanceof VisualCanvas) canvas = (VisualCanvas) documentRoot;
    else if (documentRoot instanceof VisualMember) {
      VisualMember m = (VisualMember) documentRoot;
      canvas = new VisualCanvas (new Color (255, 255, 255, 0), m.getWidth(), m.getHeight());
      canvas.add (m);
      canvas.setName (m.getName());
    }
    else throw new IllegalArgumentException (strings.get ("WINDOW_UNSUPPORTED_DOCUMENT_ERROR", file.getName()));
    // The suffix is compared without regard to case. Dropping the file means the editor is created
    // with no saved file, so saving never writes back over the template.
    if (MiscIO.getSuffix (file).equalsIgnoreCase (Tech4Learning.TWIST_TEMPLATE)) file = null;
    addCanvas (canvas, file);
  }

  /**
   * Makes a document for the canvas, shows it in a new tab and selects it.
   */
  TwistFileDocumentEditor addCanvas (VisualCanvas canvas, File file) {
    // The preview needs the editor, and the editor then keeps the canvas, the preview and the
    // preview's repaintable under the three keys below.
    TwistFileDocumentEditor docEditor = new TwistFileDocumentEditor (this, canvas, file);
    TwistPreview preview = new TwistPreview (docEditor, canvas, PreferenceManager.roaming, this);
    docEditor.setVisualCanvasPanel (preview);
    docEditor.setRepaintable (preview.getRepaintable());
    docEditor.set (VisualCanvas.KEY_CANVAS, canvas);
    docEditor.set (VisualCanvasPanel.VISUAL_CANVAS_PANEL_KEY, preview);
    docEditor.set (KEY_REPAINTABLE, preview.getRepaintable());
    // The repaintable is also stored on the canvas as a transient value, and RevertRunnable copies
    // transient values back after a revert so that it survives.
    canvas.setTransientValue (KEY_REPAINTABLE, preview.getRepaintable());
    // An unnamed canvas takes the name the editor gives it.
    if (canvas.getName() == null) canvas.setName (docEditor.getName());
    // The tool grid hears the preview's changes, so the marked tool follows this drawing's mode.
    preview.addChangeListener (tools);
    // The editor is registered before it is selected, so selecting it finds it in the manager.
    getSimpleDocumentManager().addDocumentEditor (docEditor);
    getSimpleDocumentManager().setSelectedDocumentEditor (docEditor);
    return docEditor;
  }

  /**
   * Objects other than files dropped where no drawing is shown go onto the current drawing, or a
   * new one.
   */
  public void drop (Object obj) {
    // With no drawing shown, an empty one is added first; addCanvas selects it, so the drop goes
    // onto that new drawing. Any failure is printed and not passed on.
    if (getVisualCanvasPanel() == null) addEmptyCanvas();
    try {
      ((TwistPreview) getVisualCanvasPanel()).drop (obj);
    }
    catch (Exception e) { ErrorManager.println (e); }
  }

  /**
   * Gives a new member the fill and border last used on members of its class in this drawing.
   */
  public Object assignRecordedAttributes (Object obj) {
    DocumentEditor docEditor = getDocumentEditor();
    if (docEditor == null || obj == null) return obj;
    // The keys are built from the class name. For a member of class a.B the fill is read from
    // "fill.a.B", its on/off flag from "fill.a.B.active", and the border from "border.a.B.stroke"
    // and "border.a.B.active".
    String key = obj.getClass().getName();
    Paint fill = (Paint) docEditor.get ("fill." + key, null);
    // Each recorded value is applied only when it was stored and the object has the matching
    // interface; anything not stored is left as the object had it.
    if (fill != null && obj instanceof Fillable) ((Fillable) obj).setFill (fill);
    Boolean fillActive = (Boolean) docEditor.get ("fill." + key + ".active", null);
    if (fillActive != null && obj instanceof HasOptionalFill)
      ((HasOptionalFill) obj).setFillActive (fillActive.booleanValue());
    if (obj instanceof VisualMember) {
      VisualMember m = (VisualMember) obj;
      PaintedStroke stroke = (PaintedStroke) docEditor.get ("border." + key + ".stroke", null);
      if (stroke != null) m.setBorder (stroke);
      Boolean borderActive = (Boolean) docEditor.get ("border." + key + ".active", null);
      if (borderActive != null) m.setBorderActive (borderActive.booleanValue());
    }
    // The same object is returned, so callers can wrap a new member in this call, as the
    // extra-shapes picker does with a clone.
    return obj;
  }

  public void showPreferences() {
    new TwistPrefs (this).showDialog (this, strings.get ("WINDOW_PREFERENCES_TITLE"));
  }

  public void showProxyPreferences() {
    SaveablePanel panel = ProxySettings.getSaveablePanel();
    try {
      // A failure to load the current proxy settings is printed, and the dialog is shown anyway.
      panel.load();
    }
    catch (Exception e) { ErrorManager.println (e); }
    panel.showDialog (this, strings.get ("WINDOW_PROXY_PREFERENCES_TITLE"));
  }

  /**
   * Shows the Pics4Learning library; a picture chosen there is added to the current drawing.
   */
  public void showP4LBrowser() {
    if (p4lDialog == null) {
      // The dialog is not modal, so the user can keep drawing while it stays open.
      p4lDialog = new JDialog (this, strings.get ("WINDOW_P4L_DIALOG_TITLE"), false);
      p4lDialog.getContentPane().add (new P4LPanel (this));
      p4lDialog.setSize (320, 480);
      p4lDialog.setLocationRelativeTo (this);
    }
    p4lDialog.setVisible (true);
  }

  public void setLargeButtons (boolean b) {
    // The choice is stored before it is applied. validate then lays the window out again for the
    // new button sizes.
    PreferenceManager.roaming.setBoolean ("twist.largeButtons", b);
    toolbar.setLargeIcon (b);
    tools.setLargeIcon (b);
    validate();
  }

  /**
   * Enables what applies to the selected drawing and its selection. This is also called while the
   * frame is still being built, before its menus exist.
   */
  public void updateMenus() {
    // The constructor's first additions of documents can reach this before tools exists; it
    // returns early, and the constructor calls it again at the end.
    if (tools == null) return;
    DocumentEditor docEditor = getDocumentEditor();
    boolean hasDocument = docEditor != null;
    // A selection counts only when its array is not empty.
    boolean hasSelection = hasDocument && docEditor.getSelectionModel().getSelection().length > 0;
    // instanceof is false for a null editor, so with no document hasFile is false and Revert stays
    // off.
    boolean hasFile = docEditor instanceof FileDocumentEditor
      && ((FileDocumentEditor) docEditor).getSavedFile() != null;
    AbstractAction[] documentActions = new AbstractAction[] { actions.closeDrawing, actions.saveDrawing,
      actions.saveDrawingAs, actions.exportDrawing, actions.print, actions.pageOptions, actions.undo,
      actions.redo, actions.paste, actions.selectAll, actions.arrowTool, actions.handTool,
      actions.magnifyTool, actions.canvasTool, actions.pencilTool, actions.penTool, actions.addLine,
      actions.addRectangle, actions.addCircle, actions.addTriangle, actions.extraShapesButton,
      actions.addText, actions.addImageFile, actions.addP4LImage };
    // Every document action is switched on or off together, only by whether a document is
    // selected.
    for (int i = 0; i < documentActions.length; i++) documentActions[i].setEnabled (hasDocument);
    AbstractAction[] selectionActions = new AbstractAction[] { actions.cut, actions.copy,
      actions.delete, actions.duplicate, actions.unselect };
    for (int i = 0; i < selectionActions.length; i++) selectionActions[i].setEnabled (hasSelection);
    actions.revert.setEnabled (hasFile);
    JMenuItem[] viewItems = new JMenuItem[] { zoomInItem, zoomOutItem, zoom100Item, zoomToFitItem,
      zoomEverythingItem, rulersItem, guidesItem, guidesClearItem };
    for (int i = 0; i < viewItems.length; i++) viewItems[i].setEnabled (hasDocument);
    saveButton.setEnabled (hasDocument);
    VisualCanvasPanel vcp = getVisualCanvasPanel();
    if (vcp != null) {
      // The check boxes are brought in line with the selected drawing. The guides item shows
      // checked when that drawing has no guides object at all.
      rulersItem.setSelected (vcp.areRulersVisible());
      guidesItem.setSelected (vcp.getGuides() == null || vcp.getGuides().areVisible());
    }
    // stateChanged ignores its event, so passing null just re-marks the tool of the selected
    // drawing's mode.
    tools.stateChanged (null);
    updateFrameTitle();
  }

  /**
   * A drawing's document: saved as a Twist file, reverted by reading its file again.
   */
  static class TwistFileDocumentEditor extends XMLFileDocumentEditor {
    final TwistFrame frame;
    /**
     * The file this drawing was saved to before a Save As.
     */
    File lastSavedFile;

    TwistFileDocumentEditor (TwistFrame frame, VisualCanvas canvas, File file) {
      // Each drawing gets its own new selection model and action manager, so selection and undo
      // are never shared between tabs.
      super (frame.getSimpleDocumentManager(), new SimpleSelectionModel(), new ActionManager(),
        makeEmptyPreferences(), null, file, canvas, Tech4Learning.TWIST_FILE);
      this.frame = frame;
    }

    public void setLastSavedFile (File file) {
      // SaveAsThread records the old file here before it clears the saved file.
      lastSavedFile = file;
    }

    /**
     * Reads the saved file back into the canvas on its own thread, since it may show a progress
     * dialog.
     */
    public void revertFile() {
      // The thread is named "reverting", and revertFile returns at once while the file is read on
      // that thread.
      new Thread (new RevertRunnable (this), "reverting").start();
    }
  }

  /**
   * The drawing tools down the left of the window, with the popup of extra shapes.
   */
  static class VerticalToolbar extends Toolbar implements ActionListener, ChangeListener {
    final TwistFrame frame;
    /**
     * Holds the shapes of the global shape set, and sits inside the popup opened by the extra
     * shapes button.
     */
    final VisualMemberThumbnails extraShapesThumbs = new VisualMemberThumbnails (4, 48, 48);
    final JPopupMenu extraShapesPopup = new JPopupMenu();
    final ToolbarButton extraShapesButton;
    /**
     * These are exactly the buttons built below with true as the third argument; keep the two in
     * step when adding a tool.
     */
    final AbstractAction[] modeActions;

    VerticalToolbar (TwistFrame frame) {
      super (SwingConstants.VERTICAL);
      this.frame = frame;
      TwistActions actions = frame.actions;
      modeActions = new AbstractAction[] { actions.arrowTool, actions.handTool, actions.magnifyTool,
        actions.pencilTool, actions.penTool, actions.addLine, actions.addRectangle, actions.addCircle,
        actions.addTriangle, actions.extraShapesButton };
      // two columns of tools, so that all of them fit beside the drawing
      setLayout (new GridLayout (0, 2));
      add (actions.makeToolbarButton (actions.arrowTool, true, true));
      add (actions.makeToolbarButton (actions.handTool, true, true));
      add (actions.makeToolbarButton (actions.magnifyTool, true, true));
      add (actions.makeToolbarButton (actions.canvasTool, true, false));
      add (actions.makeToolbarButton (actions.pencilTool, true, true));
      add (actions.makeToolbarButton (actions.penTool, true, true));
      add (actions.makeToolbarButton (actions.addLine, true, true));
      add (actions.makeToolbarButton (actions.addRectangle, true, true));
      add (actions.makeToolbarButton (actions.addCircle, true, true));
      add (actions.makeToolbarButton (actions.addTriangle, true, true));
      extraShapesButton = actions.makeToolbarButton (actions.extraShapesButton, true, true);
      add (extraShapesButton);
      add (actions.makeToolbarButton (actions.addText, true, false));
      add (actions.makeToolbarButton (actions.addImageFile, true, false));
      add (actions.makeToolbarButton (actions.addP4LImage, true, false));
      // This toolbar listens to its own buttons, but actionPerformed reacts only to the extra
      // shapes button.
      addActionListener (this);

      extraShapesPopup.add (extraShapesThumbs);
      extraShapesThumbs.addActionListener (new ExtraShapesPickListener (this));
      // The thumbnails are filled now and filled again whenever the global shape set reports a
      // change.
      extraShapesThumbs.setVisualMembers (CoolShapes.global.getVisualMembers());
      CoolShapes.global.addChangeListener (new ExtraShapesChangeListener (this));

      // The delete key deletes the selection while a tool button has the focus.
      getInputMap (JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put (
        KeyStroke.getKeyStroke (KeyEvent.VK_DELETE, 0), "delete");
      getActionMap().put ("delete", new DeleteAction (frame));
    }

    /**
     * The extra shapes button opens the popup of shapes beside it.
     */
    public void actionPerformed (ActionEvent e) {
      if (e.getSource() == extraShapesButton)
        extraShapesPopup.show (extraShapesButton, extraShapesButton.getWidth(), 0);
    }

    /**
     * Marks the tool of the current drawing's mode; with no mode that is the arrow.
     */
    public void stateChanged (ChangeEvent e) {
      VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
      Object current = frame.actions.arrowTool;
      // The arrow is marked when there is no drawing, when the mode is NO_MODE, or when the mode
      // has no action.
      if (vcp != null && vcp.getMode() != VisualCanvasPanel.NO_MODE && vcp.getAction() != null)
        current = vcp.getAction();
      // Each mode button is selected only when its action is the current one. If the current
      // action is not in modeActions, as with the canvas tool, no button is marked.
      for (int i = 0; i < modeActions.length; i++) setSelected (modeActions[i], modeActions[i] == current);
    }
  }

  /**
   * The library browser of showP4LBrowser().
   */
  static class P4LPanel extends LibraryPanel {
    P4LPanel (TwistFrame frame) {
      super (frame);
    }
  }

  /**
   * Handles the rulers and guides items, and quits once the window has closed.
   */
  class FrameListener extends WindowAdapter implements ActionListener {
    public void actionPerformed (ActionEvent e) {
      VisualCanvasPanel vcp = getVisualCanvasPanel();
      // The rulers item always goes through setRulersVisible. The guides item acts only when a
      // drawing with a guides object is shown.
      if (e.getSource() == rulersItem) setRulersVisible (rulersItem.isSelected());
      else if (e.getSource() == guidesItem && vcp != null && vcp.getGuides() != null) {
        vcp.getGuides().setVisible (guidesItem.isSelected());
        vcp.repaint();
      }
    }

    /**
     * The window was closed after each drawing was closed or saved, so the program quits.
     */
    public void windowClosed (WindowEvent e) {
      // The check keeps a close that happens during a quit from starting a second attempt to quit.
      if (!WindowManager.isTryingToQuit()) WindowManager.tryToQuit (false, false);
    }
  }

	/**
	 * Tells the user that the drawing could not be saved, as when saving it on closing fails.
	 */
	static void showSaveError(TwistFrame frame, DocumentEditor docEditor) {
		// The name is put in quotes after a leading space before it is passed to the window
		// manager.
		WindowManager.showSaveError(frame, " \"" + docEditor.getName() + "\"");
	}

	/**
	 * Saves the selected document off the event thread; a failed save is shown to the user.
	 */
	static final class SaveThread
	    extends Thread
	{

		final TwistFrameActionListener listener;
		
		SaveThread(TwistFrameActionListener listener, String name) {
			super (name);
			this.listener = listener;
		}
		
		public void run() {
			try {
				// The selected editor is cast to FileDocumentEditor, and a false result from save
				// counts as a failed save.
				FileDocumentEditor docEditor = (FileDocumentEditor)listener.frame.getSimpleDocumentManager().getSelectedDocumentEditor();
				if (!docEditor.save()) showSaveError(listener.frame, docEditor);
			} catch (UserCancelledException e2) {
				// the user cancelled the file dialog of a drawing not saved before
			} catch (Exception e2) {
				// Any other failure is printed, and the selected editor's name is used in the
				// message.
				e2.printStackTrace();
				showSaveError(listener.frame, listener.frame.getSimpleDocumentManager().getSelectedDocumentEditor());
			}
		}

	}

	static final class SaveAsThread
	    extends Thread
	{
		
		final TwistFrameActionListener listener;
		
		SaveAsThread(TwistFrameActionListener listener, String name) {
			super (name);
			this.listener = listener;
		}

		public void run() {
			try {
				TwistFrame.TwistFileDocumentEditor docEditor = (TwistFrame.TwistFileDocumentEditor)listener.frame.getSimpleDocumentManager().getSelectedDocumentEditor();

				// The current file is recorded and then cleared, so save is called with no file
				// set.
				File prevSavedFile = docEditor.getSavedFile();
				docEditor.setLastSavedFile(prevSavedFile);
				docEditor.setSavedFile(null);
				boolean saved = true;
				try {
					saved = docEditor.save();
				}
				catch (UserCancelledException e) {
					//note: if user cancel's the "save document" requester,
					//      a UserCancelledException will be thrown
					//      and previously saved file will be restored
					//      to the document--we do nothing here
				}
				catch (Exception e) {
					// A failed write sets saved to false, so the error is shown after the old file
					// has been restored.
					e.printStackTrace();
					saved = false;
				}
				// If no new file was chosen or it could not be written, the previous file is restored
				// so the document keeps its old location.
				if ( docEditor.getSavedFile() == null ) {
					docEditor.setSavedFile( prevSavedFile );
				}
				if (!saved) showSaveError(listener.frame, docEditor);

			} catch (Exception e2) {
				// Failures outside the save, such as the cast above, are only printed.
				e2.printStackTrace();
			}
		}

	}

	static final class AddImageFileThread
	    extends Thread
	{

		final TwistFrameActionListener listener;
		
		AddImageFileThread(TwistFrameActionListener listener) {
			this.listener = listener;
		}
		
		public void run() {
			// The canvas is taken before the dialog opens, so a points file goes onto the drawing
			// that was selected when the thread started.
			VisualCanvas canvas = listener.frame.getCanvas();
			try {
				FilenameFilter pathFilter = new SuffixFileFilter("points");
				FilenameFilter clipartFilter = new SuffixFileFilter("snippet");
				FilenameFilter twiFilter = new SuffixFileFilter("twi");
				// One filter accepts points, snippet and twi files along with the usual graphic
				// and image files, under a single description.
				FilenameFilter filter =
					new CombinedFilenameFilter(pathFilter, clipartFilter, twiFilter,
							Tech4Learning.GRAPHIC_AND_IMAGE_FILEFILTER,
							TwistFrame.strings.get("WINDOW_FILE_DIALOG_IMAGE_FILTER"));
				File file = MiscIO.openFileDialog(null, listener.frame, filter,
				TwistFrame.strings.get("WINDOW_ADD_IMAGE_DIALOG_TITLE"));
				if (file == null) {
					// Closing the dialog without a file ends the thread quietly through the empty
					// catch below.
					throw new UserCancelledException();
				}
				// Twist and snippet files are handed to the frame whole; the suffix filters are
				// asked with the file's folder and name.
				if (twiFilter.accept(file.getParentFile(), file.getName()) ||
						clipartFilter.accept(file.getParentFile(), file.getName())) {
					listener.frame.add(file, true);
				} else if (pathFilter.accept(file.getParentFile(), file.getName())) {
					SimpleVectorizer vectorizer = new SimpleVectorizer();
					// Points files are read as text and turned into a vector shape.
					vectorizer.clear(new FileReader(file));
					VisualShape s = new VisualShape(vectorizer);
					// The bounds are taken before finish. The shape is then moved by minus their
					// origin, so bounds at x 120, y 40 shift by -120, -40 and the shape's corner
					// lands at 0, 0.
					Rectangle2D r = s.getBounds(false);
					s.finish(true);
					s.translate((float)-r.getX(), (float)-r.getY());
					// The shape is added straight to the canvas, without going through the frame's
					// add.
					canvas.add(s); 
				} else {
					// Any other file may yield several members; only the first is used, and it
					// keeps the file under the transient key "source".
					VisualMember [] n = VisualMember.createVisualMember(file, null);
					if (n != null && n.length>0) {
						n[0].setTransientValue("source", file);
						listener.frame.add(n[0], 0, true, true);
					}
				}
			} catch (UserCancelledException ex) {
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

	}

	static final class ExportThread
	    extends Thread
	{

		final TwistFrameActionListener listener;
		
		ExportThread(TwistFrameActionListener listener) {
			this.listener = listener;
		}
		
		public void run() {
			// The canvas is taken once, when the thread starts.
			VisualCanvas canvas = listener.frame.getCanvas();
			// With no canvas an error is shown and the buttons are still re-enabled.
			if (canvas == null) {
				JOptionPane.showMessageDialog(null, TwistFrame.strings.get("WINDOW_EXPORT_NO_IMAGE_ERROR"));
			} else {
				try {
					// Throwable is caught here, so even an error still lets the buttons below be
					// turned back on.
					ExportDialog.export(listener.frame, canvas);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			// Export and print are turned on whatever the result, and updateMenus then sets every
			// other item to the current state.
			listener.frame.exportButton.setEnabled(true);
			listener.frame.printButton.setEnabled(true);
			listener.frame.updateMenus();
		}

	}

	static final class ExtraShapesChangeListener
	    implements ChangeListener {

		final TwistFrame.VerticalToolbar toolbar;
		
		ExtraShapesChangeListener(TwistFrame.VerticalToolbar toolbar) {
			this.toolbar = toolbar;
		}
		
		public void stateChanged(ChangeEvent e) {
	    // Replaces the thumbnails with the current global shapes each time that set changes.
	    toolbar.extraShapesThumbs.setVisualMembers(CoolShapes.global.getVisualMembers());
		}

	}

	static final class ExtraShapesPickListener
	    implements ActionListener {

		final TwistFrame.VerticalToolbar toolbar;
		
		ExtraShapesPickListener(TwistFrame.VerticalToolbar toolbar) {
			this.toolbar = toolbar;
		}
		
		public void actionPerformed(ActionEvent event) {
	      VisualMember member = toolbar.extraShapesThumbs.getSelectedMember();
	      TwistPreview preview = (TwistPreview)toolbar.frame.getVisualCanvasPanel();
	      // With no drawing shown this returns at once and leaves the popup open.
	      if (preview == null) {
	      	return;
	      }
	      if (member != null) {
	      	// The chosen shape is cloned, so the global shape stays unchanged, and the clone gets
	      	// the fill and border last used for its class.
	      	member = (VisualMember)toolbar.frame.assignRecordedAttributes(member.clone());
	      	preview.setShapeMode(member);
	      } else {
	      	// An empty pick leaves the drawing with no mode, so the tool grid then marks the
	      	// arrow.
	      	preview.setMode(TwistPreview.NO_MODE);
	      }
	      toolbar.extraShapesPopup.setVisible(false);
		}
	}

	static final class RevertRunnable
	    implements Runnable {

		final TwistFrame.TwistFileDocumentEditor editor;
		
		RevertRunnable(TwistFrame.TwistFileDocumentEditor editor) {
			this.editor = editor;
		}
		
		public void run() {
	    FeedbackMonitor feedbackMonitor = null;
	    VisualCanvas c = editor.frame.getCanvas();
	    VisualCanvas revertedCopy = null;
	    // only show progress feedback for larger files
	    if (editor.getSavedFile().length() >= 18432L) {
	      feedbackMonitor = editor.frame.showFeedbackMonitor(
	            TwistFrame.strings.get("WINDOW_REVERTING_DIALOG_NOTE"), TwistFrame.strings.get("WINDOW_REVERTING_DIALOG_TITLE"));
	      feedbackMonitor.setIndeterminate(true);
	    }
	    // File locking is turned off for the saved file before it is read again.
	    editor.setFileLocking(editor.getSavedFile(), false);
	    try {
	      XMLZipReader reader = new XMLZipReader(editor.getSavedFile(), feedbackMonitor, true, new String[] {
	            "large_preview.png", "preview.png"},
	            true, null);
	      reader.read();
	      // The document is found along main tag, "xml", "document", and its "type" decides what
	      // to rebuild.
	      XMLTag tag = reader.getMainTag();
	      XMLTag xml = tag.getTag("xml");
	      XMLTag document = xml.getTag("document");
	      XMLTag type = document.getTag("type");
	      if (type.getValue().equalsIgnoreCase("canvas")) {
	        // A "canvas" type rebuilds the whole canvas; a supported member type gets a
	        // transparent canvas of its size, as in loadDocument.
	        revertedCopy = new VisualCanvas(document, reader.resourceMap, false, feedbackMonitor, null);
	      } else if (VisualMember.supportsXMLType(type.getValue())) {
	        VisualMember m = VisualMember.createVisualMember(document,
	              reader.resourceMap, feedbackMonitor);
	        revertedCopy = new VisualCanvas(new Color(255,255,255,0), m.getWidth(),
	              m.getHeight());
	        revertedCopy.add(m);
	      }

	      // The open canvas object is kept and given the reverted content, so the editor, preview
	      // and tabs keep using the same canvas.
	      c.cache();
	      // The transient values are copied out before assign and written back after it, so the
	      // repaintable stored by addCanvas is still there afterwards.
	      Map oldTransients = c.getTransientValues();
	      c.assign(revertedCopy);
	      c.uncache();
	      Iterator i = oldTransients.keySet().iterator();
	      while (i.hasNext()) {
	        String key = (String)i.next();
	        c.setTransientValue(key, oldTransients.get(key));
	      }
	      // The drawing's action manager is told about the revert.
	      editor.getActionManager().revertPerformed();
	    } catch (IOException e) {
	      // On failure the monitor is cancelled, the error is recorded, and a RuntimeException
	      // carrying only its message ends the thread.
	      if (feedbackMonitor != null) {
	        feedbackMonitor.cancel();
	      }
	      ErrorManager.println(e);
	      throw new RuntimeException(e.getLocalizedMessage());
	    } catch (RuntimeException runtimeException) {
	      if (feedbackMonitor != null) {
	        feedbackMonitor.cancel();
	      }
	      throw runtimeException;
	    }
	    // The monitor is finished only when the revert succeeded.
	    if (feedbackMonitor != null) {
	      feedbackMonitor.finish();
	    }
	  }

	}

	static final class OpenThread
	    extends Thread {

		final TwistFrame frame;
		
		OpenThread(TwistFrame frame) {
			this.frame = frame;
		}
		
		public void run() {
	    File file = MiscIO.openFileDialog(null, frame, Tech4Learning.TWIST_FILEFILTER,
	        TwistFrame.strings.get("WINDOW_FILE_DIALOG_TWIST_FILTER"));
	    if (file == null) {
	      // A closed dialog throws out of run, which ends this thread without opening anything.
	      throw new UserCancelledException();
	    }
	    // The chosen file goes through the inherited openDocument.
	    frame.openDocument(file);
	  }

	}

	static final class DeleteAction
	extends AbstractAction
	{
		final TwistFrame frame;

		DeleteAction(TwistFrame frame) {
			this.frame = frame;
		}

		public void actionPerformed(ActionEvent e)
		{
			// Passes false to the frame's delete, as the delete key does whenever a tool button
			// has the focus.
			this.frame.delete(false); } 
		}
}
