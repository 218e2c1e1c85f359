/*
 * Runs one application window holding one animation: a VisualTreeAnimation whose first child is
 * the frame group visualRoot, a tree model over that group, a selection model, and an action
 * manager through which changes are performed as undoable actions. The constructor creates the
 * document editor first, then the preview, menus, panels, toolbar and layout, and only then adds
 * the listeners. SelectionListener keeps the selection, the previewed frame and the timeline's
 * time in step, and the counter adjustingSelection stops its two directions from triggering each
 * other. ContentsListener calls updateContents after list changes and performed actions, which
 * switches between the preview and the empty panel and refreshes the menus. Loading, saving,
 * exporting, camera input and long imports run on their own threads and hand Swing work back
 * through invokeAndWait or invokeLater.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.about.AboutDialogManager;
import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.Guides;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.error.ErrorManager;
import com.t4l.frames.capture.AbstractVideoCapture;
import com.t4l.frames.capture.QTPlaythroughCapture;
import com.t4l.frames.capture.QTVideoCapture;
import com.t4l.frames.editor.FRCanvasDimensionEditor;
import com.t4l.frames.editor.FRChromakeyDialog;
import com.t4l.frames.preferences.FramePreference;
import com.t4l.frames.preferences.MoviePreference;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileListener;
import com.t4l.io.MiscIO;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.JTimeline;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.Toolbar;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.AddToMultipleAction;
import com.t4l.visual.action.CropCanvasAction;
import com.t4l.visual.action.GroupAction;
import com.t4l.visual.action.SetImageFilterAction;
import com.t4l.visual.action.SetNameAction;
import com.t4l.visual.action.UngroupAction;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The main window of the animation program: one animation per window, shown as a frame tree and a
 * storyboard on the left, the preview with its controller and the timeline in the middle, and the
 * editors and the library on the right. Menus and the toolbar are built from {@link FRActions};
 * their events go to {@link FRWindowActionListener}.
 */
public class FRWindow extends ApplicationFrame
{
	/**
	 * Shared by the whole package; FRMakeDialog reads its labels from here too.
	 */
	public static final Strings strings = new Strings("com/t4l/frames/resources/Window");
	public static final String ORIGINAL_TEXT_BOX_TEXT = strings.get("OriginalTextBoxText");

	/** The time the last new window was made; FRWindowActionListener ignores requests that come too soon. */
	static long lastNewAnimationTime = 0;

	/** The file suffix of saved animations. */
	public static final String FILE_SUFFIX = Tech4Learning.FR_FILE;

	// the document
	SimpleDocumentManager documentManager;
	/**
	 * The field is final, so the same animation object lasts as long as the window; loading fills
	 * it through assign rather than replacing it.
	 */
	public final VisualTreeAnimation animation = new VisualTreeAnimation(1);
	/**
	 * Read only once, from the animation's first child; every frame job in this class works on
	 * this reference.
	 */
	public final VisualCanvasGroup visualRoot = (VisualCanvasGroup)animation.getChildAt(0);
	/**
	 * Field initializers run in order, so visualRoot is already set when the tree model takes it
	 * as its root.
	 */
	public final DefaultTreeModel treeModel = new FrameTreeModel(this);
	public final SelectionModel selectionModel = new SimpleSelectionModel();
	public final ActionManager actionManager = new ActionManager();
	public FRFileDocumentEditor docEditor;

	// menus and actions
	public final ActionListener actionListener = new FRWindowActionListener(this);
	/**
	 * Menu and toolbar events first reach ExtraActionListener, which handles a few actions itself
	 * and forwards the rest to actionListener.
	 */
	public final FRActions actions = new FRActions(false, new ExtraActionListener());
	public JMenuItem cutItem, copyItem, pasteItem, deleteItem, duplicateItem, selectAllItem,
		groupItem, ungroupItem, collapseItem, expandItem, clearGuidesItem;
	public JCheckBoxMenuItem showRulersItem, showGuidesItem, snapGuidesItem, lockGuidesItem,
		nodeHandlesItem, fillHandlesItem;
	public Toolbar toolbar = new Toolbar();
	public JButton snapshotButton;

	// components
	public FRPreview vcp;
	public FRTimeline timeline;
	public FRStoryboard storyboard;
	FRFrameTree frameTree;
	public FRController controller;
	public FREditingPanel editingPanel;
	public FRLibraryPanel libraryPanel;
	public FRTextEffectPanel textEffectPanel;
	public FRTransitionPanel transitionPanel;
	OnionSkinPanel onionSkin;
	EmptyAnimationPanel emptyPanel;
	public JTabbedPane leftTabs = new JTabbedPane();
	public JTabbedPane rightTabs = new JTabbedPane();
	CardLayout previewCards = new CardLayout();
	/**
	 * The cards are registered under "preview" and "empty" in layoutComponents and shown by
	 * updateContents.
	 */
	JPanel previewArea = new JPanel(previewCards);

	// dialogs
	JDialog bcDialog;
	FRCanvasDimensionEditor canvasDimensionEditor;
	PreferenceDialog preferenceDialog;

	/** The live camera source; made on first use. */
	AbstractVideoCapture videoCapture;
	/**
	 * Has an effect only together with a created camera; see isCaptureMode.
	 */
	boolean captureMode = false;

	/** Ends editing in any text box, so panels that render frames see the committed text. */
	public final Runnable deselectText = new DeselectTextRunnable();

	/** Counts selection changes made here, so the selection and timeline listeners don't loop. */
	int adjustingSelection = 0;

	public FRWindow()
	{
		super();
		// Created first, because the preview, the timeline and the action manager are all given
		// this editor.
		docEditor = new FRFileDocumentEditor(this);
		actionManager.setDocumentEditor(docEditor);
		getSimpleDocumentManager().addDocumentEditor(docEditor);

		vcp = new FRPreview(this, docEditor);
		docEditor.setVisualCanvasPanel(vcp);
		docEditor.setRepaintable(vcp.getRepaintable());
		docEditor.set(KEY_REPAINTABLE, vcp.getRepaintable());
		// Marks this window's editor as selected, so code that asks the manager for the selected
		// document editor reaches it.
		getSimpleDocumentManager().setSelectedDocumentEditor(docEditor);

		// Menus are built before the panels, so the check box items exist before anything (such as
		// LoadRunnable) sets them.
		buildMenus();
		frameTree = new FRFrameTree(this);
		// the tree lists the frames and groups; its root is the animation itself
		frameTree.setRootVisible(false);
		frameTree.setShowsRootHandles(true);
		frameTree.setEditable(true);
		storyboard = new FRStoryboard(this);
		timeline = new FRTimeline(this, animation, 0, 24, selectionModel, docEditor);
		controller = new FRController(this);
		onionSkin = new OnionSkinPanel(this);
		emptyPanel = new EmptyAnimationPanel(this);
		textEffectPanel = new FRTextEffectPanel(this);
		transitionPanel = new FRTransitionPanel(this);
		editingPanel = new FREditingPanel(this);
		libraryPanel = new FRLibraryPanel(this);
		buildToolbar();
		// Needs every panel made above, since it places the tree, storyboard, controller, onion
		// skin and both tab sets.
		layoutComponents();

		// One object serves both the selection model and the timeline, so both directions share
		// the adjustingSelection counter.
		SelectionListener selectionListener = new SelectionListener();
		selectionModel.addChangeListener(selectionListener);
		timeline.addPropertyChangeListener(selectionListener);
		// Two separate ContentsListener objects: one hears changes to the frame list, the other
		// every action that the manager performs.
		visualRoot.addListDataListener(new ContentsListener());
		actionManager.addActionListener(new ContentsListener());

		vcp.getContentPanel().addMouseListener(new FRWindowCanvasDoubleClickListener(this));
		FRWindowKeyListener keys = new FRWindowKeyListener(this);
		timeline.addKeyListener(keys);
		controller.addKeyListener(keys);
		addWindowListener(new FRWindowDeactivationListener(this));
		// Swing does not close the frame by itself; close() goes through WindowManager.tryToClose,
		// which asks about unsaved changes first.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		if (Tech4Learning.frameIconImage != null) setIconImage(Tech4Learning.frameIconImage);

		updateFrameTitle();
		// Run once at the end, so the preview card and the menu states match the starting
		// contents.
		updateContents();
		pack();
		WindowManager.handleNewFrame(this, false, false, false);
	}

	/*******************************************************************/
	/************************* BUILDING ********************************/
	/*******************************************************************/

	private void buildMenus()
	{
		JMenuBar bar = new JMenuBar();

		JMenu file = new JMenu(strings.get("FileMenu"));
		file.add(actions.makeMenuItem(actions.newAnimation, false));
		file.add(actions.makeMenuItem(actions.openAnimation, true));
		file.add(actions.makeMenuItem(actions.closeAnimation, false));
		file.addSeparator();
		file.add(actions.makeMenuItem(actions.saveAnimation, false));
		file.add(actions.makeMenuItem(actions.saveAnimationAs, true));
		file.add(actions.makeMenuItem(actions.revertAnimation, false));
		file.addSeparator();
		file.add(actions.makeMenuItem(actions.makeAnimation, true));
		file.add(actions.makeMenuItem(actions.openBatchConverter, true));
		file.addSeparator();
		file.add(actions.makeMenuItem(actions.preferences, true));
		file.add(actions.makeMenuItem(actions.exit, false));
		bar.add(file);

		JMenu edit = new JMenu(strings.get("EditMenu"));
		edit.add(actions.makeMenuItem(actions.undo, false));
		edit.add(actions.makeMenuItem(actions.redo, false));
		edit.addSeparator();
		edit.add(cutItem = actions.makeMenuItem(actions.cut, false));
		edit.add(copyItem = actions.makeMenuItem(actions.copy, false));
		edit.add(pasteItem = actions.makeMenuItem(actions.paste, false));
		edit.add(actions.makeMenuItem(actions.pasteMultiple, false));
		edit.add(deleteItem = actions.makeMenuItem(actions.delete, false));
		edit.add(duplicateItem = actions.makeMenuItem(actions.duplicate, false));
		edit.addSeparator();
		edit.add(selectAllItem = actions.makeMenuItem(actions.selectAll, false));
		edit.add(actions.makeMenuItem(actions.selectSimilar, false));
		edit.add(actions.makeMenuItem(actions.unselect, false));
		bar.add(edit);

		JMenu frame = new JMenu(strings.get("FrameMenu"));
		frame.add(actions.makeMenuItem(actions.addFrameBlank, false));
		frame.add(actions.makeMenuItem(actions.addFrameFile, true));
		frame.add(actions.makeMenuItem(actions.addFrameFolder, true));
		frame.add(actions.makeMenuItem(actions.addFrameCamera, true));
		frame.add(actions.makeMenuItem(actions.addFrameP4L, false));
		frame.add(actions.makeMenuItem(actions.addFrameVBD, true));
		frame.addSeparator();
		frame.add(actions.makeMenuItem(actions.rename, false));
		frame.add(actions.makeMenuItem(actions.newGroup, false));
		frame.add(groupItem = actions.makeMenuItem(actions.group, false));
		frame.add(ungroupItem = actions.makeMenuItem(actions.ungroup, false));
		frame.add(collapseItem = actions.makeMenuItem(actions.collapse, false));
		frame.add(expandItem = actions.makeMenuItem(actions.expand, false));
		frame.addSeparator();
		frame.add(actions.makeMenuItem(actions.stepNext, false));
		frame.add(actions.makeMenuItem(actions.stepPrev, false));
		frame.addSeparator();
		frame.add(actions.makeMenuItem(actions.resize, true));
		frame.add(actions.makeMenuItem(actions.doChromakeying, true));
		frame.add(actions.makeMenuItem(actions.transition, false));
		frame.add(actions.makeMenuItem(actions.textEffect, false));
		bar.add(frame);

		JMenu insert = new JMenu(strings.get("InsertMenu"));
		insert.add(actions.makeMenuItem(actions.addText, false));
		insert.add(actions.makeMenuItem(actions.addShapeRectangle, false));
		insert.add(actions.makeMenuItem(actions.addShapeTriangle, false));
		insert.add(actions.makeMenuItem(actions.addShapeCircle, false));
		insert.add(actions.makeMenuItem(actions.addShapeStar, false));
		insert.add(actions.makeMenuItem(actions.addShapePolygon, false));
		insert.add(actions.makeMenuItem(actions.addImage, true));
		insert.addSeparator();
		insert.add(actions.makeMenuItem(actions.addAudioFile, true));
		insert.add(actions.makeMenuItem(actions.addAudioRecord, true));
		bar.add(insert);

		// The check box items keep their own state; GuidesListener applies it.
		GuidesListener guidesListener = new GuidesListener();
		JMenu view = new JMenu(strings.get("ViewMenu"));
		// Rulers start off, guides start shown and snapping on, locking off; the listener is added
		// after the state is set, so no item event is fired for these starting values.
		view.add(showRulersItem = makeCheckBoxItem(actions.showRulers, false, guidesListener));
		view.add(showGuidesItem = makeCheckBoxItem(actions.showGuides, true, guidesListener));
		view.add(snapGuidesItem = makeCheckBoxItem(actions.snapGuides, true, guidesListener));
		view.add(lockGuidesItem = makeCheckBoxItem(actions.lockGuides, false, guidesListener));
		// FRWindowActionListener compares the event source with this item, so it carries no Action.
		clearGuidesItem = new JMenuItem((String)actions.clearGuides.getValue(AbstractAction.NAME));
		clearGuidesItem.addActionListener(actionListener);
		view.add(clearGuidesItem);
		view.add(actions.makeMenuItem(actions.cropToGuides, false));
		view.addSeparator();
		// Node and fill handles start shown; GuidesListener passes later changes on to the
		// preview.
		nodeHandlesItem = new JCheckBoxMenuItem(strings.get("NodeHandlesMenu"), true);
		nodeHandlesItem.addItemListener(guidesListener);
		view.add(nodeHandlesItem);
		fillHandlesItem = new JCheckBoxMenuItem(strings.get("FillHandlesMenu"), true);
		fillHandlesItem.addItemListener(guidesListener);
		view.add(fillHandlesItem);
		bar.add(view);

		JMenuItem about = AboutDialogManager.createAboutMenuItem(this, Tech4Learning.getImage("frames/resources/frames_splash.png"),
			null, strings.get("AboutMenu"), strings.get("AboutTitle"), strings.get("AboutText", Frames.versionString));
		// The about item may be null, and then no help menu is added.
		if (about != null)
		{
			JMenu help = new JMenu(strings.get("HelpMenu"));
			help.add(about);
			bar.add(help);
		}

		setJMenuBar(bar);
	}

	private JCheckBoxMenuItem makeCheckBoxItem(AbstractAction a, boolean selected, ItemListener l)
	{
		// The item takes only the action's name, not the action itself, so its clicks reach
		// GuidesListener as item events and not the action listener.
		JCheckBoxMenuItem item = new JCheckBoxMenuItem((String)a.getValue(AbstractAction.NAME), selected);
		item.addItemListener(l);
		return item;
	}

	private void buildToolbar()
	{
		toolbar.add(actions.makeToolbarButton(actions.newAnimation, false, false));
		toolbar.add(actions.makeToolbarButton(actions.openAnimation, false, false));
		toolbar.add(actions.makeToolbarButton(actions.saveAnimation, false, false));
		toolbar.addSeparator();
		// The flags run in the same order as the actions, and each one matches the flag given to
		// the same action's menu item in buildMenus.
		toolbar.add(actions.makeToolbarPopup(actions.addFrame,
			new AbstractAction[] {actions.addFrameBlank, actions.addFrameFile, actions.addFrameFolder,
				actions.addFrameCamera, actions.addFrameP4L, actions.addFrameVBD},
			new boolean[] {false, true, true, true, false, true}, false));
		toolbar.add(actions.makeToolbarButton(actions.addText, false, false));
		toolbar.add(actions.makeToolbarPopup(actions.addShape,
			new AbstractAction[] {actions.addShapeRectangle, actions.addShapeTriangle, actions.addShapeCircle,
				actions.addShapeStar, actions.addShapePolygon},
			new boolean[] {false, false, false, false, false}, false));
		toolbar.add(actions.makeToolbarPopup(actions.addAudio,
			new AbstractAction[] {actions.addAudioFile, actions.addAudioRecord},
			new boolean[] {true, true}, false));
		toolbar.add(actions.makeToolbarButton(actions.transition, false, false));
		toolbar.add(actions.makeToolbarButton(actions.textEffect, false, false));
		toolbar.addSeparator();
		toolbar.add(actions.makeToolbarButton(actions.resize, false, false));
		toolbar.add(actions.makeToolbarButton(actions.doChromakeying, false, false));
		toolbar.addSeparator();
		toolbar.add(actions.makeToolbarButton(actions.undo, false, false));
		toolbar.add(actions.makeToolbarButton(actions.cut, false, false));
		toolbar.add(actions.makeToolbarButton(actions.copy, false, false));
		toolbar.add(actions.makeToolbarButton(actions.paste, false, false));
		toolbar.addSeparator();
		toolbar.add(actions.makeToolbarButton(actions.makeAnimation, false, false));
	}

	private void layoutComponents()
	{
		Insets iconPadding = new Insets(0, 0, 0, 3);
		// Each tab icon is padded 3 pixels on its right to space it from the tab's title.
		leftTabs.addTab(strings.get("FramesTab"), new PaddedIcon(FRFrameTree.DEFAULT_GROUP_ICON, iconPadding), new JScrollPane(frameTree));
		leftTabs.addTab(strings.get("StoryboardTab"), new PaddedIcon(FRFrameTree.DEFAULT_CANVAS_ICON, iconPadding), storyboard);
		rightTabs.addTab(strings.get("EditTab"), editingPanel);
		rightTabs.addTab(strings.get("LibraryTab"), libraryPanel);

		snapshotButton = new JButton(strings.get("SnapshotButton"));
		snapshotButton.addActionListener(new SnapshotListener());
		// Hidden from the start; only SnapshotListener acts on it, and only while in camera mode.
		snapshotButton.setVisible(false);

		JPanel controls = new StubPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0; c.weightx = 1; c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 10, 3, 3);
		// Onion skin on the left, playback controller in the middle and snapshot button on the
		// right; only the first cell has weight, so it takes the spare width.
		controls.add(onionSkin, c);
		c.gridx++; c.anchor = GridBagConstraints.CENTER;
		controls.add(controller, c);
		c.gridx++; c.anchor = GridBagConstraints.EAST; c.insets = new Insets(3, 3, 3, 10);
		controls.add(snapshotButton, c);

		// The names must match the ones updateContents passes to previewCards.show.
		previewArea.add(vcp, "preview");
		previewArea.add(emptyPanel, "empty");
		JPanel center = new JPanel(new BorderLayout());
		center.add(previewArea, BorderLayout.CENTER);
		center.add(controls, BorderLayout.SOUTH);

		JScrollPane timelineScroll = new JScrollPane(timeline);
		timelineScroll.setPreferredSize(new Dimension(400, 120));
		JSplitPane middle = new JSplitPane(JSplitPane.VERTICAL_SPLIT, center, timelineScroll);
		// A resize weight of 1 gives all extra height to the preview, so the timeline keeps its
		// preferred 120 pixels.
		middle.setResizeWeight(1);

		leftTabs.setPreferredSize(new Dimension(220, 400));
		// Made 20 pixels wider than the editing panel's widest state so its editors fit next to
		// the scroll bar.
		rightTabs.setPreferredSize(new Dimension(editingPanel.getMaximumWidth() + 20, 400));
		JSplitPane right = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, middle, rightTabs);
		// Extra width goes to the middle; the outer split keeps the default weight of 0, which
		// also hands extra width to its right side, so the tabs on the left keep their width.
		right.setResizeWeight(1);
		JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftTabs, right);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(toolbar, BorderLayout.NORTH);
		getContentPane().add(main, BorderLayout.CENTER);
	}

	/*******************************************************************/
	/****************** APPLICATIONFRAME CONTRACT **********************/
	/*******************************************************************/

	public String getApplicationName() { return "Frames"; }
	public float getApplicationVersion() { return Frames.version; }
	public boolean supportsTabbedDocuments() { return false; }
	public boolean usesMagnificationSlider() { return false; }
	public EditingPanel getEditingPanel() { return editingPanel; }
	public VisualCanvasPanel getVisualCanvasPanel() { return vcp; }
	public DefaultTreeModel getTreeModel() { return treeModel; }
	public JMenuItem[][] getRulerContextualMenuItems()
	{
		// One group of items, so the ruler's contextual menu holds the view menu's guide items in
		// the same order.
		return new JMenuItem[][] {{showRulersItem, showGuidesItem, snapGuidesItem, lockGuidesItem, clearGuidesItem}};
	}

	/**
	 * Called from the ApplicationFrame constructor, before this class's fields are set, so the
	 * manager is made here on first use.
	 */
	public SimpleDocumentManager getSimpleDocumentManager()
	{
		if (documentManager == null) documentManager = new SimpleDocumentManager(this, 1);
		return documentManager;
	}

	public String[] getMediaLibraryKeys()
	{
		return new String[] {LibraryPanel.KEY_MYDOCUMENTS, LibraryPanel.KEY_MYPICTURES, LibraryPanel.KEY_CLIPART,
			LibraryPanel.KEY_PHOTOS, LibraryPanel.KEY_ANIMATIONS, LibraryPanel.KEY_SOUNDS,
			LibraryPanel.KEY_PICS4LEARNING, LibraryPanel.KEY_IPHOTO, LibraryPanel.KEY_ITUNES};
	}

	public boolean getMediaLibraryDefaultState(String key) { return true; }

	public void setSelectedCanvas(VisualCanvas canvas)
	{
		// Nulls are ignored, so clearing the selection keeps the last frame on screen; the same
		// canvas is not set again.
		if (canvas != null && vcp != null && vcp.getCanvas() != canvas) vcp.setCanvas(canvas);
	}

	public boolean isFileAddedToRecentDocuments(Object documentRoot, File file) { return true; }

	/**
	 * A window that already holds an animation opens the file in a new window; a revert, or an
	 * empty unsaved window, takes the file itself.
	 */
	public void loadDocument(final Object documentRoot, final File file, final boolean revert, String creator)
	{
		final VisualTreeAnimation root = toAnimation(documentRoot);
		// Only an animation, a frame or a group of frames can be opened; anything else is refused
		// with a named error.
		if (root == null)
			throw new IllegalArgumentException(strings.get("NotAnAnimationError", file.getName()));
		// A window is reused only when it has no saved file, no unsaved change and no frame; e.g.
		// a fresh empty window takes the file, while one holding a single frame makes a new
		// window.
		if (!revert && (docEditor.getSavedFile() != null || docEditor.isDirty() || visualRoot.getRealChildCount() > 0))
		{
			// One-slot array through which the runnable hands back the window it makes on the
			// event thread.
			final FRWindow[] w = new FRWindow[1];
			invokeAndWait(new NewWindowRunnable(w));
			// The same call on the new window tests the condition again there, and there it loads
			// the file into itself.
			w[0].loadDocument(root, file, revert, creator);
			return;
		}
		// Swapping in the contents changes Swing models, so it runs on the event thread and this
		// call waits for it.
		invokeAndWait(new LoadRunnable(this, root, file));
	}

	/** An animation file's root, or a frame or group of frames made into an animation. */
	static VisualTreeAnimation toAnimation(Object root)
	{
		// Wrapping goes a step at a time: a lone frame becomes a one-frame group, and a group
		// becomes a new animation with one empty audio track added; any other root gives null.
		if (root instanceof VisualTreeAnimation) return (VisualTreeAnimation)root;
		if (root instanceof VisualCanvas)
		{
			VisualCanvasGroup group = new VisualCanvasGroup(true);
			group.add((VisualCanvas)root);
			root = group;
		}
		if (root instanceof VisualCanvasGroup)
		{
			VisualTreeAnimation a = new VisualTreeAnimation((VisualCanvasGroup)root);
			a.add(new AudioTrack());
			return a;
		}
		return null;
	}

	static void invokeAndWait(Runnable r)
	{
		// SwingUtilities.invokeAndWait throws an Error when called from the event thread, so the
		// runnable is run directly there.
		if (SwingUtilities.isEventDispatchThread())
		{
			r.run();
			return;
		}
		try
		{
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e)
		{
			// An exception thrown by the runnable, or an interruption, is logged and not passed to
			// the caller.
			ErrorManager.println(e);
		}
	}

	static class NewWindowRunnable implements Runnable
	{
		final FRWindow[] w;
		NewWindowRunnable(FRWindow[] w) { this.w = w; }
		public void run()
		{
			// Runs on the event thread, so the new window's Swing parts are built there.
			w[0] = new FRWindow();
			WindowManager.handleNewFrame(w[0], true, false, false);
		}
	}

	static class LoadRunnable implements Runnable
	{
		final FRWindow w;
		final VisualTreeAnimation root;
		final File file;
		LoadRunnable(FRWindow w, VisualTreeAnimation root, File file)
		{
			this.w = w;
			this.root = root;
			this.file = file;
		}
		public void run()
		{
			// The selection is cleared first, so listeners do not keep objects from the contents
			// being replaced.
			w.selectionModel.setSelection(new Object[0]);
			// The window's own animation object stays; assign gives it the loaded contents, so the
			// panels that hold this object stay attached to it.
			w.animation.assign(root, false);
			// Skipped on revert, when the file is already the saved one.
			if (!file.equals(w.docEditor.getSavedFile())) w.docEditor.setSavedFile(file);
			w.actionManager.revertPerformed();
			// The whole structure changed, so the tree is reloaded rather than given single change
			// events.
			w.treeModel.reload();
			VisualCanvas first = w.visualRoot.getFirstCanvas();
			if (first != null)
			{
				// Selecting the first frame lets SelectionListener show it in the preview.
				w.selectionModel.setSelection(new Object[] {first});
				// the view menu shows the opened animation's guides
				w.showGuidesItem.setSelected(first.getGuides().areVisible());
				w.snapGuidesItem.setSelected(first.getGuides().isGuideSnapOn());
				w.lockGuidesItem.setSelected(first.getGuides().areLocked());
			}
			w.updateFrameTitle();
			w.updateContents();
			w.updateMenus();
		}
	}

	/*******************************************************************/
	/************************* FILE JOBS *******************************/
	/*******************************************************************/

	/** Asks for an animation file and opens it; runs its dialog off the event thread. */
	public void open()
	{
		// The thread keeps the file dialog and the loading off the event thread.
		new FRWindowOpenThread(this).start();
	}

	/** Closes this window, asking first to save unsaved changes. */
	public void close()
	{
		// Playback stops before WindowManager may ask about saving or dispose of the window.
		controller.stop();
		WindowManager.tryToClose(this, true);
	}

	public void dispose()
	{
		// A camera is only made on first use, so there may be nothing to release.
		if (videoCapture != null) videoCapture.dispose();
		super.dispose();
	}

	/**
	 * Saves dirty windows first (FRWindowSaveBeforeExportThread), then shows the make dialog on the event thread.
	 */
	public void exportAnimation()
	{
		// Text still being typed is committed first and the playback stopped, so the exported
		// frames hold the final text.
		deselectText.run();
		controller.stop();
		// The thread deals with saving dirty windows first and then runs MakeRunnable.
		new FRWindowSaveBeforeExportThread(this, "export", new MakeRunnable(this)).start();
	}

	static class MakeRunnable implements Runnable
	{
		final FRWindow w;
		MakeRunnable(FRWindow w) { this.w = w; }
		public void run()
		{
			try
			{
				// An animation without frames gets an error instead of the make dialog.
				if (w.visualRoot.getCanvasCount() == 0)
					MessageDialog.showErrorDialog(w, strings.get("MakeEmptyError"));
				else
					FRMakeDialog.showDialog(w);
			} finally
			{
				// Re-enables the make button on the toolbar in every case, even if the dialog
				// throws.
				w.toolbar.setEnabled(w.actions.makeAnimation, true);
			}
		}
	}

	/** Shows the preferences of the program (frame and movie settings). */
	public void showPreferences()
	{
		// Made once and reused, so later openings start from the same dialog.
		if (preferenceDialog == null)
			preferenceDialog = new PreferenceDialog(this, new Preference[] {new FramePreference(), new MoviePreference()});
		preferenceDialog.showDialog(this, strings.get("PreferencesDialogTitle"), true, true);
	}

	/*******************************************************************/
	/************************* FRAME JOBS ******************************/
	/*******************************************************************/

	/** The size of new frames: the animation's size, or the preferred size when it has none. */
	public Dimension getDefaultDimension()
	{
		// Once the animation has frames, new ones match its size; otherwise the preference is
		// used, with 800 by 600 when that is not set.
		if (visualRoot.getCanvasCount() > 0) return new Dimension(visualRoot.getWidth(), visualRoot.getHeight());
		return PreferenceManager.roaming.getDimension("Frames.frameDimension", new Dimension(800, 600));
	}

	/** Makes an empty frame of the default size, colour and duration. */
	public VisualCanvas createFrame()
	{
		Dimension d = getDefaultDimension();
		// The background comes from the preferences, black when not set.
		VisualCanvas vc = new VisualCanvas(PreferenceManager.roaming.getColor("Frames.frameBackground", Color.black), d.width, d.height);
		float duration = PreferenceManager.roaming.getFloat("Frames.frameTicks", 0.5f);
		// The duration preference is converted to 1/600 units and rounded, e.g. the default 0.5
		// gives a cadence of 300 and 0.25 gives 150.
		vc.setTimeScale(600);
		vc.setCadence((int)(duration * 600 + 0.5f));
		// Named from the count of frames plus one, so the third frame added to a two-frame
		// animation gets number 3.
		vc.setName(strings.get("Frame", visualRoot.getCanvasCount() + 1).trim());
		return vc;
	}

	/** Adds a blank frame after the current one. */
	public Action addFrame(File file)
	{
		// The frame added here also becomes the selection.
		return addFrame(file, true);
	}

	/**
	 * Adds a frame after the current one: blank for a null file, otherwise holding the file's
	 * image. Animations are read frame by frame on their own thread. Returns the action that added
	 * the frame, or null if the file could not be used.
	 *
	 * @param select whether the new frame becomes the selection
	 */
	public Action addFrame(File file, boolean select)
	{
		// The frame is made before the file is read, and it is dropped when the file proves
		// unusable.
		VisualCanvas vc = createFrame();
		if (file != null)
		{
			try
			{
				VisualMember m;
				if (ImageUtilities.accepts(file))
				{
					// The image is first scaled to the frame as the preferences ask; see getScale.
					BufferedImage bi = resizeImage(ImageUtilities.createBufferedImage(file), false);
					String type = MiscIO.getFileType(file, true);
					// The second argument is true only for files of type jpg or jpeg.
					VisualImage vi = new VisualImage(bi, type.equals("jpg") || type.equals("jpeg"));
					vi.setOriginalFile(file);
					m = vi;
				} else if (MovieUtilities.getFrameImporter(file) != null)
				{
					// Movies and animated images are read by addAnimation on its own thread, so
					// this call adds no frame and returns null.
					addAnimation(file, file.getName());
					return null;
				} else
				{
					// Other files become members; none makes the file unusable, one is used as it
					// is, and several are grouped into one member.
					VisualMember[] array = VisualMember.createVisualMember(file, null);
					if (array.length == 0) return null;
					m = array.length == 1 ? array[0] : VisualGroup.group(array);
				}
				// The member and the frame both take the file's name without its suffix, replacing
				// the numbered frame name.
				m.setName(MiscIO.getFileNameWithoutSuffix(file));
				vc.add(m, true);
				vc.setName(MiscIO.getFileNameWithoutSuffix(file));
			} catch (UserCancelledException e)
			{
				// The cancellation is unchecked, since this method declares no exception, and it
				// reaches the caller instead of being reported as a read error.
				throw e;
			} catch (Exception e)
			{
				ErrorManager.println(e);
				// Other failures are logged and shown with the file's name, and no frame is added.
				MessageDialog.showErrorDialog(this, strings.get("ReadError1", file.getName()));
				return null;
			}
		}
		return addFramesOrGroups(new VectorSelectableNode[] {vc}, select);
	}

	/** Adds the frames or groups after the current frame and selects the first one. */
	public Action addFramesOrGroups(VectorSelectableNode[] nodes)
	{
		return addFramesOrGroups(nodes, true);
	}

	Action addFramesOrGroups(VectorSelectableNode[] nodes, boolean select)
	{
		// Nothing to add gives null and performs no action.
		if (nodes.length == 0) return null;
		// By default the nodes go at the end of the animation; with a frame shown, they go right
		// after it inside its own parent, e.g. after the frame at index 2 of a group they start at
		// index 3 of that group.
		VectorSelectableNode parent = visualRoot;
		int index = visualRoot.getRealChildCount();
		VisualCanvas current = vcp.getCanvas();
		if (current != null && current.getParent() instanceof VectorSelectableNode)
		{
			parent = (VectorSelectableNode)current.getParent();
			index = parent.getIndex(current) + 1;
		}
		try
		{
			SelectableTreeNode[] array = new SelectableTreeNode[nodes.length];
			// Copied into a SelectableTreeNode array because that is the type AddAction takes.
			System.arraycopy(nodes, 0, array, 0, nodes.length);
			AddAction action = new AddAction(docEditor, parent, array, index, false, AddAction.TYPE_NORMAL);
			actionManager.perform(action);
			// Only the first new node is selected, and SelectionListener then shows it.
			if (select) selectionModel.setSelection(new Object[] {nodes[0]});
			return action;
		} catch (LockedException e)
		{
			// While the document is locked nothing is added, and null tells the caller so.
			return null;
		}
	}

	/** Reads an animation (a movie or an animated image) into new frames on its own thread. */
	public void addAnimation(File file, String name)
	{
		FrameImporter importer = MovieUtilities.getFrameImporter(file);
		if (importer == null)
		{
			// No importer for the file gives an error naming it, and no thread is started.
			MessageDialog.showErrorDialog(this, strings.get("UnsupportedError1"), file.getName());
			return;
		}
		// The importer runs on its own thread; the name passed on has its suffix removed.
		new ImporterThread(this, importer, MiscIO.getFileNameWithoutSuffix(name)).start();
	}

	/**
	 * Adds one frame for each image in the folder, in name order. Returns the action of the first
	 * frame added, or null when the folder held no usable image.
	 */
	public Action addFolder(File folder)
	{
		File[] files = folder.listFiles();
		// listFiles gives null when the path is not a readable folder.
		if (files == null) return null;
		// Files are sorted by their path names, so frames follow the names' order.
		Arrays.sort(files);
		FeedbackMonitor m = showFeedbackMonitor(strings.get("ReadingFile"), strings.get("AddingFolder"));
		Action first = null;
		try
		{
			// The maximum counts every file, skipped ones included, so progress follows the loop
			// index.
			m.setMaximum(files.length);
			for (int i = 0; i < files.length; i++)
			{
				// Cancelling stops the loop but keeps the frames already added.
				if (m.isCancelled()) break;
				m.setProgress(i);
				// Hidden files, folders and files that are not images are skipped without a
				// message.
				if (files[i].isHidden() || files[i].isDirectory() || !ImageUtilities.accepts(files[i])) continue;
				m.setNote(files[i].getName());
				// Each new frame is selected, so through SelectionListener it becomes the shown
				// frame and the next file is added after it, keeping the sorted order.
				Action a = addFrame(files[i], true);
				if (a == null) continue;
				// Every action after the first is marked transparent, as addFRFile and
				// addAudioTrack also do.
				if (first == null) first = a; else a.setTransparent(true);
			}
		} finally
		{
			m.finish();
		}
		return first;
	}

	/** Adds the frames and audio of another animation file after the current frame. */
	public Action addFRFile(File file)
	{
		try
		{
			// The file is read into a document root and turned into an animation the same way as
			// in loadDocument.
			VisualTreeAnimation other = toAnimation(parse(file, null, false));
			if (other == null)
				throw new IllegalArgumentException(strings.get("NotAnAnimationError", file.getName()));
			VisualCanvasGroup group = (VisualCanvasGroup)other.getChildAt(0);
			// Sounds start at the end of the animation, or, with a frame shown, at that frame's
			// end; e.g. a frame starting at 2.0 that lasts 0.5 puts the other file's audio from
			// 2.5 on.
			double time = visualRoot.getDuration();
			VisualCanvas current = vcp.getCanvas();
			if (current != null) time = visualRoot.getStartTimeOfCanvas(current) + current.getDuration();
			VectorSelectableNode[] nodes = new VectorSelectableNode[group.getRealChildCount()];
			// Clones of the other file's frames and groups are added, not the parsed nodes
			// themselves.
			for (int i = 0; i < nodes.length; i++)
				nodes[i] = (VectorSelectableNode)((VectorSelectableNode)group.getChildAt(i)).clone();
			Action action = addFramesOrGroups(nodes);
			// Each sound keeps its own start time, shifted by the time found above.
			for (int i = 0; i < other.getAudioTrackCount(); i++)
			{
				Action a = addAudioTrack(time, other.getAudioTrack(i), false);
				if (a != null) a.setTransparent(true);
			}
			return action;
		} catch (RuntimeException e)
		{
			// Runtime exceptions, including the not-an-animation error and cancellation, reach the
			// caller; other exceptions are logged and shown as a read error.
			throw e;
		} catch (Exception e)
		{
			ErrorManager.println(e);
			MessageDialog.showErrorDialog(this, strings.get("ReadError1", file.getName()));
			return null;
		}
	}

	/** Takes a picture with the camera dialog and adds it (or the recorded movie) as frames. */
	public void addFrameFromCamera()
	{
		try
		{
			Dimension d = getDefaultDimension();
			// The camera picture is limited to 640 by 480, e.g. 800 by 600 frames give a 640 by
			// 480 capture, while 320 by 240 frames keep their size.
			QTVideoCapture capture = new QTVideoCapture(this, Math.min(d.width, 640), Math.min(d.height, 480), new CaptureListener());
			capture.setVisible(true);
		} catch (Exception e)
		{
			ErrorManager.println(e);
			MessageDialog.showErrorDialog(this, strings.get("CameraError"));
		}
	}

	class CaptureListener implements FileListener
	{
		public void fileReady(File file, Object key)
		{
			// A null file means nothing was captured; otherwise the frame is added on its own
			// thread, since movies show a progress dialog.
			if (file != null) new AddFrameThread(FRWindow.this, file).start();
		}
	}

	/**
	 * Scales an image to the frame size when the preferences ask for it, keeping its proportions
	 * if they ask for that too.
	 *
	 * @param shrinkOnly if true, images smaller than the frame keep their size
	 */
	public BufferedImage resizeImage(BufferedImage bi, boolean shrinkOnly)
	{
		double[] scale = getScale(bi.getWidth(), bi.getHeight(), shrinkOnly);
		// When getScale gives null, the same image object is returned unchanged.
		if (scale == null) return bi;
		// Sizes are rounded and kept at one pixel or more; e.g. 1600 by 1200 scaled by 0.5 gives
		// 800 by 600.
		int w = Math.max(1, (int)(bi.getWidth() * scale[0] + 0.5));
		int h = Math.max(1, (int)(bi.getHeight() * scale[1] + 0.5));
		// An image with alpha keeps it; any other image becomes plain RGB.
		int type = bi.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		BufferedImage scaled = new BufferedImage(w, h, type);
		java.awt.Graphics2D g = scaled.createGraphics();
		// Bilinear filtering smooths the scaled picture.
		g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(bi, 0, 0, w, h, null);
		g.dispose();
		return scaled;
	}

	/** Scales dropped members the way {@link #resizeImage} scales images. */
	public void resizeImages(VisualMember[] m, boolean shrinkOnly)
	{
		if (m == null) return;
		for (int i = 0; i < m.length; i++)
		{
			Rectangle2D r = m[i].getBounds();
			double[] scale = getScale(r.getWidth(), r.getHeight(), shrinkOnly);
			if (scale == null) continue;
			AffineTransform t = new AffineTransform();
			// Scaling is done about the bounds' top-left corner, so a point p moves to x + s(p -
			// x) and the member keeps its position while it grows or shrinks.
			t.translate(r.getX(), r.getY());
			t.scale(scale[0], scale[1]);
			t.translate(-r.getX(), -r.getY());
			m[i].transform(t);
		}
	}

	/** Returns the x and y scale that fits a w by h box in a frame, or null to leave it as is. */
	double[] getScale(double w, double h, boolean shrinkOnly)
	{
		// Scaling can be turned off in the preferences; empty or negative sizes are never scaled.
		if (!PreferenceManager.roaming.getBoolean("Frames.scaleToFit", true) || w <= 0 || h <= 0) return null;
		Dimension d = getDefaultDimension();
		double sx = d.width / w;
		double sy = d.height / h;
		// Kept in proportion, both axes use the smaller ratio, e.g. 1600 by 900 into 800 by 600
		// gives 0.5 on each and ends up 800 by 450.
		if (PreferenceManager.roaming.getBoolean("Frames.scaleProportionally", true)) sx = sy = Math.min(sx, sy);
		// When only shrinking, a box that already fits (both ratios at 1 or more) is left alone.
		if (shrinkOnly && sx >= 1 && sy >= 1) return null;
		// A box that already has the frame's size exactly needs no scaling either.
		if (sx == 1 && sy == 1) return null;
		return new double[] {sx, sy};
	}

	/**
	 * Puts the selected frames in a new group; with nothing to group, adds an empty group after
	 * the current frame. Selected objects on a frame are grouped into one object.
	 */
	public void createNewGroup(boolean groupSelection)
	{
		Object[] s = selectionModel.getSelection();
		try
		{
			// When the first selected item is an object on a frame, the selection is grouped into
			// one object instead of making a frame group.
			if (groupSelection && s.length > 0 && s[0] instanceof VisualMember)
			{
				actionManager.perform(new GroupAction(docEditor, s));
				return;
			}
			VisualCanvasGroup group = new VisualCanvasGroup(true);
			group.setName(strings.get("NewGroupName"));
			Vector nodes = new Vector();
			// Only frames and frame groups are collected, and each one only once.
			if (groupSelection)
				for (int i = 0; i < s.length; i++)
					if ((s[i] instanceof VisualCanvas || s[i] instanceof VisualCanvasGroup) && !nodes.contains(s[i])) nodes.add(s[i]);
			// With no frames to group, an empty group is added after the shown frame.
			if (nodes.size() == 0)
			{
				addFramesOrGroups(new VectorSelectableNode[] {group});
				return;
			}
			VectorSelectableNode first = (VectorSelectableNode)nodes.get(0);
			VectorSelectableNode parent = (VectorSelectableNode)first.getParent();
			// The group goes where the first collected node was, in that node's parent.
			int index = parent.getIndex(first);
			SelectableTreeNode[] removed = new SelectableTreeNode[nodes.size()];
			for (int i = 0; i < removed.length; i++)
			{
				removed[i] = (SelectableTreeNode)nodes.get(i);
				// The group holds clones, while the originals are removed in the same combined
				// action, so one undo puts them back.
				group.add((VectorSelectableNode)((VectorSelectableNode)removed[i]).clone());
			}
			CombinedAction action = new CombinedAction(new RemoveAction(docEditor, removed),
				new AddAction(docEditor, parent, new SelectableTreeNode[] {group}, index, false, AddAction.TYPE_NORMAL));
			// After the action, and after its undo or redo, the new group is what gets selected.
			action.setSelectionAfterAction(new Object[] {group});
			actionManager.perform(action);
		} catch (LockedException e)
		{
			ErrorManager.println(e);
		}
	}

	/** Breaks the selected groups (of frames or of objects) into their parts. */
	public void ungroup()
	{
		Object[] s = selectionModel.getSelection();
		try
		{
			for (int i = 0; i < s.length; i++)
			{
				// The top-level group is never ungrouped.
				if (s[i] instanceof VisualCanvasGroup && s[i] != visualRoot)
				{
					VisualCanvasGroup g = (VisualCanvasGroup)s[i];
					VectorSelectableNode parent = (VectorSelectableNode)g.getParent();
					SelectableTreeNode[] children = new SelectableTreeNode[g.getRealChildCount()];
					// The group's children are cloned and put at the group's own index, in their
					// order, and then selected.
					for (int j = 0; j < children.length; j++)
						children[j] = (SelectableTreeNode)((VectorSelectableNode)g.getChildAt(j)).clone();
					CombinedAction action = new CombinedAction(new RemoveAction(docEditor, new Object[] {g}),
						new AddAction(docEditor, parent, children, parent.getIndex(g), false, AddAction.TYPE_NORMAL));
					action.setSelectionAfterAction(children);
					actionManager.perform(action);
				}
			}
			// Object groups are broken up separately, in one action, when the first selected item
			// is one; frame groups in the same selection are handled above.
			if (s.length > 0 && s[0] instanceof VisualGroup)
				actionManager.perform(new UngroupAction(docEditor, s));
		} catch (LockedException e)
		{
			ErrorManager.println(e);
		}
	}

	/*******************************************************************/
	/************************* AUDIO JOBS ******************************/
	/*******************************************************************/

	/**
	 * Adds a sound file at the timeline's time; with no file given, one is asked for.
	 */
	public Action addAudioFile(File file, String name)
	{
		if (file == null)
		{
			// With no file given, the user picks one; cancelling adds nothing.
			file = MiscIO.openFileDialog(null, this, AudioUtilities.getFilenameFilter(), strings.get("SupportedAudioFiles"));
			if (file == null) return null;
		}
		try
		{
			if (name == null) name = MiscIO.getFileNameWithoutSuffix(file);
			// The start time given here is replaced when the entry is placed at the timeline's
			// time.
			AudioEntry entry = new AudioEntry(0, file, name);
			return addAudioEntry(entry, name);
		} catch (Exception e)
		{
			ErrorManager.println(e);
			MessageDialog.showErrorDialog(this, strings.get("AudioReadError", file.getName()));
			return null;
		}
	}

	/**
	 * Adds a sound at the timeline's time, in the first track with room for it; a new track is
	 * made when none has.
	 */
	public Action addAudioEntry(AudioEntry entry, String name)
	{
		if (name != null) entry.setName(name);
		// The sound is placed at the time currently selected on the timeline.
		double time = timeline.getSelectedTime();
		return addAudioEntry(entry, time);
	}

	Action addAudioEntry(AudioEntry entry, double time)
	{
		// The start is set first, so the room test and the track see the final position.
		entry.setStartTime(time);
		try
		{
			for (int i = 0; i < animation.getAudioTrackCount(); i++)
			{
				AudioTrack track = animation.getAudioTrack(i);
				// The entry goes into the first track that has room for it at that time and for
				// its duration.
				if (FRTimeline.proofInsertion(track, entry, time, entry.getDuration()))
				{
					AddAction action = new AddAction(docEditor, track, entry, false, AddAction.TYPE_NORMAL);
					actionManager.perform(action);
					return action;
				}
			}
			// No track had room, so a new track holding only this entry is added to the animation.
			AudioTrack track = new AudioTrack();
			track.addAudioEntry(entry);
			AddAction action = new AddAction(docEditor, animation, track, false, AddAction.TYPE_NORMAL);
			actionManager.perform(action);
			return action;
		} catch (LockedException e)
		{
			return null;
		}
	}

	/** Adds every sound of a track, shifted by the given time. */
	public Action addAudioTrack(double time, AudioTrack track, boolean select)
	{
		// The selection is kept so it can be put back when select is false.
		Object[] before = selectionModel.getSelection();
		Action first = null;
		for (int i = 0; i < track.getAudioEntryCount(); i++)
		{
			// A clone is added, offset by the given time, e.g. an entry at 1.0 added at time 2.5
			// starts at 3.5.
			AudioEntry e = (AudioEntry)track.getAudioEntry(i).clone();
			Action a = addAudioEntry(e, time + e.getStartTime());
			if (a == null) continue;
			if (first == null) first = a; else a.setTransparent(true);
		}
		// With select false, the selection from before the additions is restored.
		if (!select && first != null) selectionModel.setSelection(before);
		return first;
	}

	protected void pasteAudioEntry(AudioEntry e)
	{
		// A clone is added, so the clipboard's entry can be pasted again; a null name keeps the
		// entry's own name.
		addAudioEntry((AudioEntry)e.clone(), null);
	}

	/*******************************************************************/
	/************************* EDIT JOBS *******************************/
	/*******************************************************************/

	/** Duplicates the selected frames and groups after the current frame; objects as usual. */
	public void duplicate()
	{
		// Selected frames and groups are cloned and added after the shown frame; with none
		// selected, the inherited duplicate of objects runs.
		VectorSelectableNode[] frames = getFramesAndGroups(selectionModel.getSelection());
		if (frames.length == 0)
		{
			super.duplicate();
			return;
		}
		for (int i = 0; i < frames.length; i++)
			frames[i] = (VectorSelectableNode)frames[i].clone();
		addFramesOrGroups(frames);
	}

	/** Pasted frames and groups are added after the current frame; objects go on the frame. */
	public void pasteObjects(Object[] obj)
	{
		// Frames and groups among the pasted items are added as frames; otherwise the inherited
		// paste puts the objects on the frame.
		VectorSelectableNode[] frames = getFramesAndGroups(obj);
		if (frames.length == 0) super.pasteObjects(obj);
		else addFramesOrGroups(frames);
	}

	static VectorSelectableNode[] getFramesAndGroups(Object[] obj)
	{
		Vector v = new Vector();
		// Only frames and frame groups pass, in the order given.
		for (int i = 0; i < obj.length; i++)
			if (obj[i] instanceof VisualCanvas || obj[i] instanceof VisualCanvasGroup) v.add(obj[i]);
		return (VectorSelectableNode[])v.toArray(new VectorSelectableNode[v.size()]);
	}

	/** Pastes into every selected frame when several are selected (FRWindowPasteMultipleThread). */
	public void paste()
	{
		// Several selected frames go to the thread that pastes into each; otherwise this is a
		// plain paste.
		if (getSelectedCanvases().length > 1) new FRWindowPasteMultipleThread(this).start();
		else pasteSingle();
	}

	/** The plain paste of the application frame. */
	void pasteSingle()
	{
		super.paste();
	}

	/**
	 * Pastes the clipboard's objects into every selected frame, or into every frame of the
	 * animation when one or none is selected.
	 */
	public void pasteMultiple()
	{
		VisualCanvas[] canvases = getSelectedCanvases();
		// With fewer than two frames selected, every frame of the animation gets the objects.
		if (canvases.length < 2) canvases = visualRoot.getAllCanvases();
		if (canvases.length == 0) return;
		// Objects copied inside the program are preferred; the system clipboard is read only when
		// there are none.
		Object obj = ClipboardManager.javaObjects;
		if (obj == null) obj = ClipboardManager.getClipboardContents(getPreferredClipboardTypes());
		// The clipboard holds either a Vector of items or one item, and only visual members are
		// kept from it.
		Object[] array = obj instanceof Vector ? ((Vector)obj).toArray() : new Object[] {obj};
		Vector members = new Vector();
		for (int i = 0; i < array.length; i++)
			if (array[i] instanceof VisualMember) members.add(array[i]);
		// Nothing that can be put on a frame gives an error with a message for the user.
		if (members.size() == 0) throw new IllegalArgumentException(strings.get("PasteMultipleError"));
		try
		{
			actionManager.perform(new AddToMultipleAction(docEditor, canvases,
				(SelectableTreeNode[])members.toArray(new SelectableTreeNode[members.size()]), -1, false, AddToMultipleAction.TYPE_PASTED));
		} catch (LockedException e)
		{
			ErrorManager.println(e);
		}
	}

	VisualCanvas[] getSelectedCanvases()
	{
		// Frame groups are left out; only frames themselves are returned.
		Object[] s = selectionModel.getSelection();
		Vector v = new Vector();
		for (int i = 0; i < s.length; i++)
			if (s[i] instanceof VisualCanvas) v.add(s[i]);
		return (VisualCanvas[])v.toArray(new VisualCanvas[v.size()]);
	}

	/** Selects every object on the frame that has the same kind as the selected ones. */
	public void selectSimilar()
	{
		VisualCanvas vc = vcp.getCanvas();
		Object[] s = selectionModel.getSelection();
		// Needs both a shown frame and a selection.
		if (vc == null || s.length == 0) return;
		Vector v = new Vector();
		for (int i = 0; i < vc.getRealChildCount(); i++)
		{
			Object child = vc.getChildAt(i);
			// Matching is by exact class, and only the shown frame's direct children are looked
			// at, e.g. a selected text object selects every object of that same class on the
			// frame.
			for (int j = 0; j < s.length; j++)
				if (s[j] != null && s[j].getClass() == child.getClass() && !v.contains(child)) v.add(child);
		}
		selectionModel.setSelection(v.toArray());
	}

	/** Deletes the selection; with a frame selected, a key press deletes the frame too. */
	public void deleteSelection(boolean fromKey, boolean deleteFrames)
	{
		Object[] s = selectionModel.getSelection();
		if (s.length == 0) return;
		// A frame is removed only when it is the only selected item and it is the frame on screen;
		// any other selection goes to the usual delete.
		if (deleteFrames && s.length == 1 && s[0] == vcp.getCanvas())
		{
			try
			{
				actionManager.perform(new RemoveAction(docEditor, s));
			} catch (LockedException e)
			{
			}
			return;
		}
		deleteSelection(fromKey);
	}

	/** Crops every frame to the rectangle between the outer guides. */
	public void cropToGuides()
	{
		Guides g = vcp.getGuides();
		double[] h = g.getHorizontalGuides();
		double[] v = g.getVerticalGuides();
		Dimension d = getDefaultDimension();
		// Without guides the whole frame is kept on that axis.
		double x1 = 0, x2 = d.width, y1 = 0, y2 = d.height;
		if (v.length > 0)
		{
			// The outermost guides give the edges, e.g. vertical guides at 100, 400 and 700 keep x
			// from 100 to 700; a single guide at 100 keeps 100 up to the frame's width.
			x1 = v[0]; x2 = v[0];
			for (int i = 0; i < v.length; i++) { x1 = Math.min(x1, v[i]); x2 = Math.max(x2, v[i]); }
			if (v.length == 1) x2 = d.width;
		}
		if (h.length > 0)
		{
			y1 = h[0]; y2 = h[0];
			for (int i = 0; i < h.length; i++) { y1 = Math.min(y1, h[i]); y2 = Math.max(y2, h[i]); }
			if (h.length == 1) y2 = d.height;
		}
		// A crop less than one pixel wide or high does nothing.
		if (x2 - x1 < 1 || y2 - y1 < 1) return;
		try
		{
			// The crop covers every frame and shows its progress, so it runs on its own thread.
			new PerformThread(actionManager, new CropCanvasAction(docEditor, visualRoot, new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1))).start();
		} catch (LockedException e)
		{
		}
	}

	/** Performs an action that shows its own progress, which must happen off the event thread. */
	static class PerformThread extends Thread
	{
		final ActionManager manager;
		final Action action;
		PerformThread(ActionManager manager, Action action)
		{
			this.manager = manager;
			this.action = action;
		}
		public void run() { manager.perform(action); }
	}

	/**
	 * Lets the user pick the colour that is keyed out of every frame, on the current frame's
	 * picture, and stores the key on the animation.
	 */
	public void setProjectChromakey()
	{
		VisualCanvas vc = vcp.getCanvas();
		// Needs a shown frame, unless the camera supplies the picture.
		if (vc == null && !isCaptureMode()) return;
		// The key is picked on the camera's picture in camera mode, otherwise on a thumbnail of
		// the shown frame.
		BufferedImage image = isCaptureMode() ? getVideoCapture().getSnapshotImage() : vc.getThumbnail(null, null, false);
		Object old = animation.getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
		Chromakey key = new Chromakey();
		// An existing key is cloned, so changes in the dialog reach the animation only through the
		// action; if cloning fails, a new key is used.
		if (old instanceof Chromakey)
		{
			try
			{
				key = (Chromakey)((Chromakey)old).clone();
			} catch (CloneNotSupportedException e)
			{
			}
		}
		key.setGlobalKey(true);
		// Anything but OK leaves the animation's key as it was.
		if (FRChromakeyDialog.showDialog(this, image, key) != FRChromakeyDialog.OK) return;
		try
		{
			// If keying is turned off in the dialog, null is set, which clears the key on the
			// animation.
			new PerformThread(actionManager, new SetImageFilterAction(docEditor, new Object[] {animation}, key.isChromaKeying() ? key : null, true)).start();
		} catch (LockedException e)
		{
		}
	}

	/*******************************************************************/
	/************************* TIMELINE ********************************/
	/*******************************************************************/

	/** Selects the frame that the timeline's time falls in. */
	public void syncSelectionToTimeline()
	{
		VisualCanvas vc = visualRoot.getCanvasAtTime(timeline.getSelectedTime());
		// A time past the last frame selects the last frame.
		if (vc == null) vc = visualRoot.getLastCanvas();
		if (vc == null) return;
		// While this counter is up, SelectionListener does not move the timeline back in answer to
		// the change made here.
		adjustingSelection++;
		try
		{
			// A selection that already contains the frame is kept, so objects selected along with
			// it are not lost.
			if (!selectionModel.contains(new Object[] {vc})) selectionModel.setSelection(new Object[] {vc});
			setSelectedCanvas(vc);
		} finally
		{
			adjustingSelection--;
		}
	}

	/** Shows the frame of the selection, and moves the timeline to it. */
	class SelectionListener implements ChangeListener, PropertyChangeListener
	{
		public void stateChanged(ChangeEvent e)
		{
			Object lead = selectionModel.getLeadingSelection();
			VisualCanvas vc = null;
			// The frame comes from the leading selection: the frame itself, the frame an object is
			// on, or a group's first frame.
			if (lead instanceof VisualCanvas) vc = (VisualCanvas)lead;
			else if (lead instanceof VisualComponent) vc = ((VisualComponent)lead).getCanvas();
			else if (lead instanceof VisualCanvasGroup) vc = ((VisualCanvasGroup)lead).getFirstCanvas();
			// Frames that do not belong to this window's animation are ignored.
			if (vc == null || vc.getRoot() != animation) return;
			setSelectedCanvas(vc);
			// During playback, or while this class changes the selection itself, the timeline is
			// left where it is.
			if (adjustingSelection > 0 || controller.isPlaying()) return;
			// the end of the timeline belongs to the last frame
			VisualCanvas atTime = visualRoot.getCanvasAtTime(timeline.getSelectedTime());
			if (atTime == null) atTime = visualRoot.getLastCanvas();
			// The time moves only when it is outside the selected frame, so selecting the frame
			// whose span holds the time keeps the time.
			if (atTime != vc)
			{
				adjustingSelection++;
				try
				{
					timeline.setSelectedTime(visualRoot.getStartTimeOfCanvas(vc));
				} finally
				{
					adjustingSelection--;
				}
			}
		}

		public void propertyChange(PropertyChangeEvent e)
		{
			if (!JTimeline.SELECTED_TIME_PROPERTY.equals(e.getPropertyName())) return;
			// When the controller moves the time, only the preview's playback frame changes; a
			// time set by the user selects the frame there, unless the change came from here.
			if (controller.adjustingTimeline > 0)
			{
				VisualCanvas vc = visualRoot.getCanvasAtTime(timeline.getSelectedTime());
				if (vc != null) vcp.setPlaybackCanvas(vc);
			} else if (adjustingSelection == 0)
				syncSelectionToTimeline();
		}
	}

	/** The model of the frame tree: a name typed into the tree renames the frame, undoably. */
	static class FrameTreeModel extends DefaultTreeModel
	{
		final FRWindow w;
		FrameTreeModel(FRWindow w)
		{
			// True makes the tree use each node's allowsChildren to decide whether it is a leaf.
			super(w.visualRoot, true);
			this.w = w;
		}
		public void valueForPathChanged(TreePath path, Object newValue)
		{
			// Names are trimmed, and an empty or blank name keeps the old one.
			String name = newValue == null ? "" : newValue.toString().trim();
			if (name.length() == 0) return;
			try
			{
				// Renaming goes through an action so it can be undone; the inherited behaviour is
				// not used.
				w.actionManager.perform(new SetNameAction(w.docEditor, new Object[] {path.getLastPathComponent()}, name));
			} catch (LockedException e)
			{
			}
		}
	}

	/** Keeps the preview, storyboard and menus in step with the animation's contents. */
	class ContentsListener implements javax.swing.event.ListDataListener, ActionListener
	{
		public void intervalAdded(javax.swing.event.ListDataEvent e) { updateContents(); }
		public void intervalRemoved(javax.swing.event.ListDataEvent e) { updateContents(); }
		public void contentsChanged(javax.swing.event.ListDataEvent e) { updateContents(); }
		public void actionPerformed(ActionEvent e)
		{
			// grouping objects moves them without the tree model, so their frame is shown again
			if (e.getSource() instanceof GroupAction || e.getSource() instanceof UngroupAction)
			{
				Object[] s = selectionModel.getSelection();
				// The selection is read first and set again after the tree hears of the shown
				// frame's new structure.
				treeModel.nodeStructureChanged(vcp.getCanvas());
				selectionModel.setSelection(s);
			}
			updateContents();
		}
	}

	/** Shows the empty panel while the animation has no frame, the preview otherwise. */
	void updateContents()
	{
		// Calls from other threads are handed to the event thread, and this call returns at once.
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new UpdateContentsRunnable(this));
			return;
		}
		// The empty panel shows only with no frames and no camera mode.
		boolean empty = visualRoot.getCanvasCount() == 0 && !isCaptureMode();
		previewCards.show(previewArea, empty ? "empty" : "preview");
		VisualCanvas vc = vcp.getCanvas();
		// A shown frame from other contents, e.g. after a load, is replaced by the first frame;
		// when nothing is shown but there are frames, the first frame is shown as well.
		if (vc != null && vc.getRoot() != animation) vcp.setCanvas(visualRoot.getFirstCanvas());
		else if (vc == null && !empty) vcp.setCanvas(visualRoot.getFirstCanvas());
		// The timeline and the menus are brought up to date on every change of contents.
		timeline.notifyTimeChanged();
		updateMenus();
	}

	static class UpdateContentsRunnable implements Runnable
	{
		final FRWindow w;
		UpdateContentsRunnable(FRWindow w) { this.w = w; }
		public void run() { w.updateContents(); }
	}

	/*******************************************************************/
	/************************* MENUS ***********************************/
	/*******************************************************************/

	public void updateMenus()
	{
		// Calls that come before construction has set these fields do nothing.
		if (actions == null || vcp == null) return;
		Object[] s = selectionModel.getSelection();
		boolean hasFrames = visualRoot.getCanvasCount() > 0;
		boolean hasSelection = s.length > 0;
		actions.undo.setEnabled(actionManager.canUndo());
		actions.redo.setEnabled(actionManager.canRedo());
		actions.cut.setEnabled(hasSelection);
		actions.copy.setEnabled(hasSelection);
		actions.delete.setEnabled(hasSelection);
		actions.duplicate.setEnabled(hasSelection);
		actions.selectSimilar.setEnabled(hasSelection);
		actions.unselect.setEnabled(hasSelection);
		actions.ungroup.setEnabled(hasSelection);
		actions.group.setEnabled(hasSelection);
		actions.rename.setEnabled(hasSelection);
		actions.stepNext.setEnabled(hasFrames);
		actions.stepPrev.setEnabled(hasFrames);
		actions.addText.setEnabled(hasFrames);
		actions.addImage.setEnabled(hasFrames);
		actions.addShape.setEnabled(hasFrames);
		actions.addShapeRectangle.setEnabled(hasFrames);
		actions.addShapeTriangle.setEnabled(hasFrames);
		actions.addShapeCircle.setEnabled(hasFrames);
		actions.addShapeStar.setEnabled(hasFrames);
		actions.addShapePolygon.setEnabled(hasFrames);
		actions.transition.setEnabled(hasFrames);
		actions.textEffect.setEnabled(hasFrames);
		actions.resize.setEnabled(hasFrames);
		actions.doChromakeying.setEnabled(hasFrames);
		actions.cropToGuides.setEnabled(hasFrames);
		actions.pasteMultiple.setEnabled(hasFrames);
		if (frameTree != null)
		{
			// Collapse and expand are enabled only when some tree node can still be closed or
			// opened.
			actions.collapse.setEnabled(frameTree.getCollapsableNodeCount() > 0);
			actions.expand.setEnabled(frameTree.getExpandableNodeCount() > 0);
		}
		// Revert needs a file that was saved or opened.
		actions.revertAnimation.setEnabled(docEditor != null && docEditor.getSavedFile() != null);
		updateFrameTitle();
	}

	/*******************************************************************/
	/************************* CAPTURE *********************************/
	/*******************************************************************/

	public boolean isCaptureMode()
	{
		// Camera mode counts only once a camera has been made.
		return captureMode && videoCapture != null;
	}

	/** The camera of the camera mode, made on first use; nothing is opened until it previews. */
	public AbstractVideoCapture getVideoCapture()
	{
		// Sized like new frames.
		if (videoCapture == null) videoCapture = new QTPlaythroughCapture(getDefaultDimension());
		return videoCapture;
	}

	/** Adds the camera's current picture as a new frame. */
	class SnapshotListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// Clicks outside camera mode are ignored.
			if (!isCaptureMode()) return;
			VisualCanvas vc = createFrame();
			// The camera picture is scaled like any image, and the second argument is true, as
			// addFrame passes for JPEG files.
			vc.add(new VisualImage(resizeImage(videoCapture.getSnapshotImage(), false), true), true);
			addFramesOrGroups(new VectorSelectableNode[] {vc});
		}
	}

	/*******************************************************************/
	/************************* LISTENERS *******************************/
	/*******************************************************************/

	/** Handles the actions that FRWindowActionListener leaves alone, and passes every other one on to it. */
	class ExtraActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			Object src = e.getSource();
			// For buttons that carry an Action, the Action is compared, so a menu item and a
			// toolbar button for the same action take the same branch; popup buttons and the guide
			// items are ignored here, and every other action goes to actionListener.
			if (src instanceof javax.swing.AbstractButton && ((javax.swing.AbstractButton)src).getAction() != null)
				src = ((javax.swing.AbstractButton)src).getAction();
			if (src == actions.exit)
				WindowManager.tryToQuit(true, false);
			else if (src == actions.preferences)
				showPreferences();
			else if (src == actions.addFrameCamera)
				addFrameFromCamera();
			else if (src == actions.addFrameP4L)
			{
				// a new frame, and the library to pick its picture from
				addFrame(null);
				// Index 1 is the library tab, the second one added in layoutComponents.
				rightTabs.setSelectedIndex(1);
			}
			else if (src == actions.addFrameVBD)
			{
				final File file = MiscIO.openFileDialog(null, FRWindow.this, Tech4Learning.FR_VBD_FILEFILTER, strings.get("FRFiles"));
				// The other animation file is read on its own thread.
				if (file != null) new AddFRFileThread(FRWindow.this, file).start();
			}
			else if (src == actions.addFrame || src == actions.showRulers || src == actions.showGuides
				|| src == actions.snapGuides || src == actions.lockGuides)
				; // popup buttons and check box items; see GuidesListener
			else
				actionListener.actionPerformed(e);
		}
	}

	/** Adds a frame from a file off the event thread, since movies show a progress dialog. */
	static class AddFrameThread extends Thread
	{
		final FRWindow w;
		final File file;
		AddFrameThread(FRWindow w, File file) { this.w = w; this.file = file; }
		public void run() { w.addFrame(file, true); }
	}

	static class AddFRFileThread extends Thread
	{
		final FRWindow w;
		final File file;
		AddFRFileThread(FRWindow w, File file) { this.w = w; this.file = file; }
		public void run() { w.addFRFile(file); }
	}

	/** Applies the view menu's check box items. */
	class GuidesListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent e)
		{
			Object src = e.getSource();
			boolean b = e.getStateChange() == ItemEvent.SELECTED;
			if (vcp == null) return;
			// Each item changes one setting of the preview; the preview is repainted after any of
			// them.
			if (src == showRulersItem) setRulersVisible(b);
			else if (src == showGuidesItem) vcp.getGuides().setVisible(b);
			else if (src == snapGuidesItem) vcp.getGuides().setGuideSnapOn(b);
			else if (src == lockGuidesItem) vcp.getGuides().setLocked(b);
			else if (src == nodeHandlesItem) vcp.setShowNodeHandles(b);
			else if (src == fillHandlesItem) vcp.setShowPaintHandles(b);
			vcp.repaint();
		}
	}

	class DeselectTextRunnable implements Runnable
	{
		public void run()
		{
			// Leaving every mode ends the editing of text.
			if (vcp != null && isTextBoxInEditingMode()) vcp.setMode(VisualCanvasPanel.NO_MODE);
		}
	}

	/*******************************************************************/
	/************************* DOCUMENT ********************************/
	/*******************************************************************/

	/** The document editor of a window: saves the animation as a zipped XML file. */
	public static class FRFileDocumentEditor extends FileDocumentEditor
	{
		final FRWindow w;
		/**
		 * Used only to start the save dialog in the folder of the last saved file.
		 */
		File lastSavedFile;

		FRFileDocumentEditor(FRWindow w)
		{
			super(w.getSimpleDocumentManager(), w.selectionModel, w.actionManager, null, null, null);
			this.w = w;
		}

		public void setLastSavedFile(File f)
		{
			lastSavedFile = f;
		}

		public boolean saveFile() throws IOException
		{
			// Text still being typed is committed so that the saved file holds it.
			w.deselectText.run();
			File dest = getSavedFile();
			// A file that was never saved, or that can no longer be written, asks for a new
			// destination.
			if (dest == null || !dest.canWrite())
			{
				File start = lastSavedFile != null ? lastSavedFile.getParentFile() : null;
				dest = MiscIO.saveFileDialog(start, w, getName(), FILE_SUFFIX);
				// Cancelling the dialog ends the save with UserCancelledException.
				if (dest == null) throw new UserCancelledException();
				// The suffix is tested ignoring case and appended when it is missing, so a name
				// typed as "clip" is saved as "clip" with a dot and the suffix added.
				if (!dest.getName().toLowerCase().endsWith("." + FILE_SUFFIX))
					dest = new File(dest.getParentFile(), dest.getName() + "." + FILE_SUFFIX);
			}
			FeedbackMonitor m = w.showFeedbackMonitor(strings.get("Saving"), strings.get("SavingTitle"));
			try
			{
				XMLZipWriter writer = new XMLZipWriter(dest,
					new XMLDocumentWrapper(w.animation, getName(), dest.getPath(), "Frames " + Frames.versionString),
					true, getFileLock());
				writer.setFeedbackMonitor(m);
				writer.run();
			} finally
			{
				// The monitor is finished even when writing fails.
				m.finish();
			}
			// the writer gives up the file's lock to replace the file, so it is locked again
			if (dest.equals(getSavedFile())) setFileLocking(dest, true);
			else setSavedFile(dest);
			// The title is refreshed to show the saved name.
			w.updateFrameTitle();
			return true;
		}

		/** Reads the saved file again, dropping the changes made since. */
		public void revertFile() throws IOException
		{
			File f = getSavedFile();
			// Nothing was ever saved, so there is nothing to revert to.
			if (f == null) return;
			w.controller.stop();
			// Loads with revert true, so loadDocument reuses this window instead of opening a new
			// one.
			w.load(f, true);
		}
	}

	/*******************************************************************/
	/************************* PANELS **********************************/
	/*******************************************************************/

	/** A check box that shows the previous frame faintly over the current one. */
	static class OnionSkinPanel extends JPanel
	{
		final FRWindow window;
		final JCheckBox checkBox = new JCheckBox(strings.get("OnionSkin"));

		OnionSkinPanel(FRWindow window)
		{
			super(new BorderLayout());
			this.window = window;
			// Not opaque, so the control bar's background shows behind it.
			setOpaque(false);
			checkBox.setOpaque(false);
			checkBox.setToolTipText(strings.get("OnionSkinTip"));
			checkBox.addActionListener(new FRWindowOnionSkinListener(this));
			add(checkBox, BorderLayout.CENTER);
		}

		public boolean isActive()
		{
			return checkBox.isSelected();
		}
	}

	/** Shown instead of the preview while the animation has no frame; files can be dropped on it. */
	static class EmptyAnimationPanel extends JPanel
	{
		final FRWindow window;
		boolean draggingOver = false;
		/**
		 * A translucent grey laid over the panel while files are dragged over it.
		 */
		final Color shadow = new Color(100, 100, 100, 55);

		EmptyAnimationPanel(FRWindow window)
		{
			super(new GridBagLayout());
			this.window = window;
			JLabel label = new JLabel(strings.get("EmptyAnimationMessage"), SwingConstants.CENTER);
			add(label);
			// Files dropped on the panel go to FRWindowFileDropListener.
			new DropTarget(this, new FRWindowFileDropListener(this));
		}

		public void setDraggingOver(boolean b)
		{
			// A repaint happens only when the state actually changes.
			if (draggingOver == b) return;
			draggingOver = b;
			repaint();
		}

		public void paint(Graphics g)
		{
			super.paint(g);
			// The shade is painted over the children, after super.paint.
			if (draggingOver)
			{
				g.setColor(shadow);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		}
	}
}
