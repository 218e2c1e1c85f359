/*
 * A Swing panel for browsing media folders, searching them, previewing sounds and adding chosen
 * items to the page. buildFolders gathers the root "special folders" from preference keys.
 * populateList cancels any running load, clears the sorted model and starts a thread running
 * updateList, which lists a folder's children, a query's matches or the roots, wraps each in a
 * label via createLabel and adds them in one batch. A second thread, updateIconRunnable, fills in
 * icons until no label needs one and continuePopulation and continueToUpdate are both false.
 * Clicks, Enter and the buttons reach actionListener, which calls itemSelected, playSelected,
 * fileSelected or populateList, and cancelAction restores the controls when a load ends.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.audio.SimpleQTAudioPlayer;
import com.t4l.awt.EmptyIcon;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.datatransfer.FileTransferable;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.io.MimeTypes;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.net.ExtendedURL;
import com.t4l.plaf.windows.RoundedXPButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.DragList;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FileLabel;
import com.t4l.swing.JIdler;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.resources.Messages;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Holds the navigation state: currentDirectory is a LibraryObject, a LibraryQuery or null for the
 * root list. That state is shared by the event thread and the load and icon threads started from
 * populateList.
 */
public abstract class LibraryPanel extends JPanel {
	/**
	 * Standardized library strings.
	 */
	public static Strings libraryStrings = new Strings(
			"com/t4l/swing/library/resources/Library");

	/**
	 * Roaming preference key that getViewMode reads lazily and setViewMode writes on every call.
	 */
	public static String MODE_KEY = "librarypanel.iconmode";

	/**
	 * Default view mode when no preference is stored; lays the list out with HORIZONTAL_WRAP so
	 * labels flow into rows.
	 */
	public static int ICON_MODE = 0;

	/**
	 * Lays the list out as a single VERTICAL column with full-width labels.
	 */
	public static int LIST_MODE = 1;

	Strings strings;

	Strings labelstrings;

	String OPEN_DIRECTORY = Messages.getString("LibraryPanel.OpenLabel");

	String ADD_TO_PAGE = Messages.getString("LibraryPanel.AddToPageLabel");

	/**
	 * The two message parts are joined by a blank line; isShouldShowPics appends this text to the
	 * connection panel's message only if indexOf finds it missing, so repeated failed tests do not
	 * stack copies.
	 */
	String PICS_CONNECTION_ERROR = Messages.getString("LibraryPanel.Pics4LearningConnectionErrorMessage1")
			+ "\n\n"
			+ Messages.getString("LibraryPanel.Pics4LearningConnectionErrorMessage2");

	// Main frame
	protected ApplicationFrame frame;

	DocumentManager doc;

	SelectionModel selectionModel;

	// Fixed buttons

	String HOME_KEY = "home";

	/**
	 * Home Button
	 */
	JButton homeButton;

	/**
	 * Back Button
	 */
	JButton backButton;

	/**
	 * Browse (Import) Button
	 */
	JButton browseButton;

	// Center

	/**
	 * Scrolling list of thumbnails. Model is populated and managed by helper
	 * methods.
	 */
	JScrollPane scrollingList;

	/**
	 * JList instance, "controlled" by the scrollingList. A
	 * <code>ImageySortedListModel</code> is the model.
	 */
	DragListSticker list;

	/**
	 * Connection display panel. Shows a busy indicator while loading, or the
	 * connection message otherwise.
	 */
	ConnectionPanel conPanel;

	/**
	 * The <code>JList</code> model. Subclass of
	 * <code>SortedListModel</code>.
	 */
	ImageySortedListModel model;

	/**
	 * Comparator used for the list of special folders.
	 */
	Comparator defaultComparator;

	/**
	 * The possible groups. This is subclass specific.
	 */
	String[] groups;

	/**
	 * Sorted model that passes every FileLabel it drops through checkIn before removal, both when
	 * clearing and when removing one element; other element types are removed without that step.
	 */
	static class ImageySortedListModel extends SortedListModel {
		final LibraryPanel owner;
		ImageySortedListModel(LibraryPanel panel){
			// The owner link lets removeAllElements reach owner.model, which is this same instance
			// once the constructor assigns it.
			this.owner = panel;
		}
		private void checkIn(Object o) {
			if (o instanceof FileLabel) {
				((FileLabel) o).checkIn();
			}
		}

		/**
		 * Check-in runs over all elements before super clears them, while getElementAt can still
		 * reach each one.
		 */
		public void removeAllElements() {
			int s = owner.model.getSize();
			for (int i = 0; i < s; i++) {
				checkIn(owner.model.getElementAt(i));
			}
			super.removeAllElements();
		}

		public boolean removeElement(Object element) {
			checkIn(element);
			return super.removeElement(element);
		}
	}

	/**
	 * Used by the back button. Both LibraryObjects and LibraryQuerys can be
	 * "current directories".
	 */
	Object currentDirectory = null;

	/**
	 * Set to the old current directory when a different object is loaded.
	 */
	Object lastDirectory = null;

	/**
	 * updateControls treats being in this directory like being at the root, with home disabled and
	 * no header text; updateList resets it to null whenever the roots load.
	 */
	Object homeDirectory = null;

	// SOUTH

	JTextField searchField;

	JButton searchButton;

	/**
	 * Shown on searchButton while no load runs; cancelAction puts it back.
	 */
	ImageIcon searchIcon;

	/**
	 * Shown on searchButton while updateList runs, when a click on the button cancels instead of
	 * searching.
	 */
	ImageIcon cancelIcon;

	// NORTH
	JLabel scrollHeader;

	// These are LibraryObjects.
	protected Vector specialFolders = new Vector();

	/**
	 * specialFolders holds the root entries listed by populateList(null) and searched by every
	 * LibraryQuery; this vector holds their parent directories as File objects, and
	 * getBackButtonObject stops at them so Back never climbs above a root folder.
	 */
	protected Vector specialFoldersParents = new Vector();

	/**
	 * Accepts a name if the graphic filter accepts it or its suffix is txt or rtf.
	 */
	FilenameFilter combinedFilter = new CombinedFilenameFilter(
			new FilenameFilter[] { Tech4Learning.GRAPHIC_FILEFILTER,
					new SuffixFileFilter(new String[] { "txt", "rtf" }) },
			Messages.getString("LibraryPanel.SupportedTypesFilter"));

	/**
	 * True from the start of updateList until cancelAction; searchButton uses it to choose between
	 * cancel and search, and the icon thread can exit only once it is false.
	 */
	boolean continuePopulation = true;

	JButton addSticker;

	int DEFAULT_ICON_SIZE = 32;

	private final Object synchronizationLock = new Object();

	RoundedBorder roundedBorder;

	// A main event listener, responds to all objects in the list panel
	ActionListener actionListener = new ActionListener() {
		// Dispatches on the event source. The add button, the list's double-click or Enter, and
		// most label commands all go to itemSelected with no drop point, so fileSelected places
		// the item with a null point.
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == addSticker) {
				// The open / add button
				itemSelected(null);
			} else if (e.getSource() == list) {
				// A keystroke or double-click in the list
				itemSelected(null);
			} else if (e.getSource() instanceof LibraryFileLabel) {
				String command = e.getActionCommand();
				LibraryFileLabel lfl = (LibraryFileLabel) e.getSource();
				// A LibraryFileLabel fires "play " plus its text to ask for an audio preview; any
				// other command from a label opens or adds the selection.
				if (command.equals("play " + lfl.getText())) {
					playSelected();
				} else {
					itemSelected(null);
				}
			} else if (e.getSource() == backButton) {
				// BACK
				populateList(getBackButtonObject());
			} else if (e.getSource() == homeButton) {
				// HOME
				populateList(null);
			} else if (e.getSource() == searchButton) {
				// While a load runs the button shows the cancel icon and stops it; otherwise it
				// starts a search scoped to currentDirectory. Empty text is ignored.
				if (continuePopulation) {
					cancelAction();
				} else {
					String t = searchField.getText();
					if (t != null && t.length() > 0) {
						populateList(new LibraryQuery(t, currentDirectory));
					}
				}
			} else if (e.getSource() == browseButton) {
				// The default browseForFile throws UserCancelledException on cancel, which leaves
				// this listener unhandled; an override returning null is skipped here.
				File f = browseForFile();
				if (f != null) {
					fileSelected(f.getName(), f, null);
				}
			} else if (e.getSource() == viewListItem) {
				// The two check items behave as a radio pair: each click sets both states, and
				// setViewMode reloads the list only when the mode really changes.
				viewListItem.setSelected(true);
				viewIconsItem.setSelected(false);
				setViewMode(LIST_MODE);
			} else if (e.getSource() == viewIconsItem) {
				viewListItem.setSelected(false);
				viewIconsItem.setSelected(true);
				setViewMode(ICON_MODE);
			}
		}
	};

	Color bkgnd;

	/**
	 * The default method. Uses MiscIO.openFileDialog() with the
	 * GRAPHIC_AND_IMAGE_FILEFILTER.
	 */
	protected File browseForFile() {
		// Cancellation is signalled by an exception, not by a null return, so callers never see
		// null from this default.
		File file = MiscIO.openFileDialog(null, frame,
				Tech4Learning.GRAPHIC_AND_IMAGE_FILEFILTER,
				Messages.getString("LibraryPanel.FileChooser"));
		if (file == null) {
			throw new UserCancelledException();
		}
		return file;
	}

	// Returns the parent of the current directory, unless that parent is one
	// of the special folders' parents.
	private Object getBackButtonObject() {
		// Only a LibraryObject has a parent; a query result returns null here, so Back is hidden
		// while search results show.
		if (currentDirectory != null) {
			LibraryObject parent = null;
			if (currentDirectory instanceof LibraryObject) {
				try {
					// A failing getParent is treated as having no parent rather than propagating
					// into updateControls.
					parent = ((LibraryObject) currentDirectory).getParent();
				} catch (Exception e) {
					parent = null;
				}
			}
			if (parent != null && parent.getObject() != null) {
				// The vector holds File objects while parent is a LibraryObject, so both the
				// object and its wrapped value are tested. Example: with root folder /media/Clip
				// Art, its parent /media is in the vector, so Back from Clip Art returns null.
				if (specialFoldersParents.contains(parent)
						|| specialFoldersParents.contains(parent
								.getObject())) {
					return null;
				}
				return parent;
			}
		}
		return null;
	}

	private void updateControls() {
		// test is true when some directory other than home is open.
		boolean test = (currentDirectory != null && !currentDirectory
				.equals(homeDirectory));
		if (test) {
			// With a single root folder its contents are shown as the root list, so when Back has
			// nowhere to go inside it, test is cleared and Home is disabled too.
			if (specialFolders.size() == 1) {
				if (getBackButtonObject() == null) {
					test = false;
				}
			}
		}
		homeButton.setEnabled(test);
		backButton.setEnabled(test && getBackButtonObject() != null);
		// Visibility depends only on having a parent; enabling also needs test, so the button can
		// be visible yet disabled.
		backButton.setVisible(getBackButtonObject() != null);
		// scroll text
		if (test) {
			// Header text is the folder name or the search label plus the query text; other types
			// leave it empty.
			String cdir = "";
			if (currentDirectory instanceof LibraryObject) {
				cdir = ((LibraryObject) currentDirectory).getName();
			} else if (currentDirectory instanceof LibraryQuery) {
				cdir = Messages.getString("LibraryPanel.SearchResultLabel")
						+ " " + ((LibraryQuery) currentDirectory).getQuery();
			}
			scrollHeader.setText(cdir);
		} else {
			// A single space keeps one line of text in the header label instead of collapsing it.
			scrollHeader.setText(" ");
		}
	}

	boolean layedout = false;

	/**
	 * Listens for the list to get sized properly for the first time
	 */
	public void layout() {
		// createLabel sizes labels from the viewport width, which is zero before the first real
		// layout, so the first update waits until the viewport has width and then runs once.
		if (!layedout) {
			if (scrollingList.getViewport().getVisibleRect().getWidth() > 0) {
				update();
				layedout = true;
			}
		}
		super.layout();
	}

	/**
	 * Re-reads the view mode, rebuilds the special folders and shows the root
	 * list if no directory is open.
	 */
	public void update() {
		// Force a check of the preference manager
		viewMode = -1;
		// Rebuilding the folders on every update picks up changed preferences; the root list is
		// reloaded only when no directory is open.
		buildFolders();
		if (currentDirectory == null) {
			populateList(null);
		}
	}

	/**
	 * Update the list mode.
	 */
	private void updateListMode() {
		// Changing the orientation alone leaves cached cell sizes, so the fixed height is reset to
		// -1 (sized per cell) and updateUI makes the list recompute its layout.
		int mode = getViewMode();
		if (mode == ICON_MODE) {
			list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		} else {
			list.setLayoutOrientation(JList.VERTICAL);
		}
		list.setFixedCellHeight(-1);
		list.updateUI();
	}

	/**
	 * Clearing first keeps repeated calls from duplicating roots. buildSpecialFolders runs first
	 * and records parents; the Pics4Learning, iPhoto and iTunes entries are added afterwards and
	 * so get no parent entry.
	 */
	private void buildFolders() {
		specialFolders.clear();
		specialFoldersParents.clear();
		buildSpecialFolders();

		// Each of these three is gated by allowed keys, a roaming preference and an availability
		// check.
		if (allowPics4Learning()) {
			specialFolders.add(new Pics4LearningLibraryObject(this));
		}
		if (allowIPhoto()) {
			specialFolders.add(new IPhotoLibraryObject(this, "iPhoto"));
		}
		if (allowITunes()) {
			specialFolders.add(new ITunesLibraryObject(this, "iTunes"));
		}
	}

	boolean allowSearching = true;

	boolean shouldShowPics = true;

	boolean picsConnected = false;

	boolean picsConnectionTested = false;

	/**
	 * Success means only that connect() did not throw; nothing is read. Failures are reported
	 * through ErrorManager.printOnce and give false.
	 */
	final boolean testConnection(String host) {
		boolean ret = false;
		try {
			URL url = new URL(host);
			URLConnection connection = url.openConnection();
			connection.connect();
			ret = true;
		} catch (Exception e) {
			ErrorManager.printOnce(e);
		}
		return ret;
	}

	/**
	 * Returns false only when the model exists and is empty; before the model is built it reports
	 * true.
	 */
	public boolean isAvailable() {
		if (this.model != null && this.model.getSize() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the last known result at once, so the first call gives false and starts a background
	 * test. picsConnectionTested is set only when that thread finishes, so calls made before then
	 * start another test.
	 */
	private final boolean isShouldShowPics() {
		if (!picsConnectionTested) {
			// Tests the connection in the background; on success the list is
			// rebuilt, otherwise the error is added to the connection message.
			Thread test = new Thread("Pics4Learning") {
				// Runs on the test thread; it writes the shared flags and the connection panel's
				// message from there.
				public void run() {
					// Probes the server address with "/sleep.php" appended.
					picsConnected = testConnection(Pics4LearningLibraryObject.getServer() + "/sleep.php");
					picsConnectionTested = true;
					if (!picsConnected) {
						String cmsg = conPanel.getMsg();
						if (cmsg == null) {
							cmsg = "";
						}
						// The error text is appended only if it is not already in the message.
						if (cmsg.indexOf(PICS_CONNECTION_ERROR) == -1) {
							cmsg += PICS_CONNECTION_ERROR;
						}
						conPanel.setMsg(cmsg);
					} else {
						Runnable u = new Runnable() {
							public void run() {
								update();
							}
						};
						// On success update() runs on the event thread; its buildFolders call then
						// finds picsConnected true and adds the Pics4Learning root.
						Thread.yield();
						SwingUtilities.invokeLater(u);
					}
				}
			};
			test.start();
		}
		return picsConnected;
	}

	protected boolean allowSearching() {
		return true;
	}

	/**
	 * Three gates in order: the frame allows the key, the roaming preference (defaulting to the
	 * frame's state) is on, then the cached connection result.
	 */
	protected boolean allowPics4Learning() {
		if (shouldAddKey(KEY_PICS4LEARNING)) {
			if (PreferenceManager.roaming.getBoolean(KEY_PICS4LEARNING, frame
					.getMediaLibraryDefaultState(KEY_PICS4LEARNING))) {
				return isShouldShowPics();
			}
		}
		return false;
	}

	/**
	 * Same gating as Pics4Learning, ending with whether iPhoto is available on this machine.
	 */
	protected boolean allowIPhoto() {
		if (shouldAddKey(KEY_IPHOTO)) {
			if (PreferenceManager.roaming.getBoolean(KEY_IPHOTO, frame
					.getMediaLibraryDefaultState(KEY_IPHOTO))) {
				return IPhotoUtilities.isIPhotoAvailable();
			}
		}
		return false;
	}

	/**
	 * Same gating, ending with whether iTunes is available.
	 */
	protected boolean allowITunes() {
		if (shouldAddKey(KEY_ITUNES)) {
			if (PreferenceManager.roaming.getBoolean(KEY_ITUNES, frame
					.getMediaLibraryDefaultState(KEY_ITUNES))) {
				return ITunesUtilities.isITunesAvailable();
			}
		}
		return false;
	}

	/**
	 * Any "?" in the URL's text counts as a query; itemSelected lists such URLs as folders, and
	 * dragging does not download them.
	 */
	private boolean urlIsQuery(URL url) {
		String s = url.toString();
		if (s.indexOf("?") != -1) {
			return true;
		}
		return false;
	}

	// Special folders which will be added based on a certain key. For these
	// folders, if the preference is true, then the library object will be
	// added.

	public static String KEY_MYDOCUMENTS = "library.mydocuments";

	/**
	 * Each of these keys is checked by shouldAddKey and then by its roaming preference, with the
	 * frame supplying the default state.
	 */
	public static String KEY_MYPICTURES = "library.mypictures";

	public static String KEY_ANIMATIONS = "library.animations";

	public static String KEY_BUTTONS = "library.buttons";

	public static String KEY_CLIPART = "library.clipart";

	public static String KEY_PHOTOS = "library.photo";

	public static String KEY_SOUNDS = "library.sounds";

	public static String KEY_IPHOTO = "library.iphoto";

	public static String KEY_ITUNES = "library.itunes";

	public static String KEY_PICS4LEARNING = "library.pics4learning";

	/**
	 * Family name in the roaming preferences; every property value in it is read as a directory
	 * path and added as a user-defined root.
	 */
	public static String KEY_DIRECTORIES = "library.directories";

	public static String KEY_TUTORIAL = "library.tutorial";

	JMenu viewMenu;

	JCheckBoxMenuItem viewListItem;

	JCheckBoxMenuItem viewIconsItem;

	/**
	 * Build the special, root folders. Subclasses can override this method.
	 */
	public void buildSpecialFolders() {
		// User folders
		if (shouldAddKey(KEY_MYDOCUMENTS)) {
			// Each fixed folder is added only when its key is allowed, its preference is on and
			// the directory exists and is readable; a missing directory is skipped.
			if (PreferenceManager.roaming.getBoolean(KEY_MYDOCUMENTS, frame
					.getMediaLibraryDefaultState(KEY_MYDOCUMENTS))) {
				if (MiscIO.mydocuments != null) {
					File f = new File(MiscIO.mydocuments);
					if (f.exists() && f.canRead()) {
						specialFolders.add(createLibraryObject(f));
					}
				}
			}
		}
		if (shouldAddKey(KEY_MYPICTURES)) {
			if (PreferenceManager.roaming.getBoolean(KEY_MYPICTURES, frame
					.getMediaLibraryDefaultState(KEY_MYPICTURES))) {
				if (MiscIO.mypictures != null) {
					File f = new File(MiscIO.mypictures);
					if (f.exists() && f.canRead()) {
						specialFolders.add(createLibraryObject(f));
					}
				}
			}
		}
		if (shouldAddKey(KEY_ANIMATIONS)) {
			if (PreferenceManager.roaming.getBoolean(KEY_ANIMATIONS, frame
					.getMediaLibraryDefaultState(KEY_ANIMATIONS))) {
				File f = MiscIO.getMediaDirectory("Animations");
				if (f != null && f.exists() && f.canRead()) {
					specialFolders.add(createLibraryObject(f));
				}
			}
		}
		if (shouldAddKey(KEY_BUTTONS)) {
			if (PreferenceManager.roaming.getBoolean(KEY_BUTTONS, frame
					.getMediaLibraryDefaultState(KEY_BUTTONS))) {
				File f = MiscIO.getMediaDirectory("Buttons");
				if (f != null && f.exists() && f.canRead()) {
					specialFolders.add(createLibraryObject(f));
				}
			}
		}
		if (shouldAddKey(KEY_CLIPART)) {
			if (PreferenceManager.roaming.getBoolean(KEY_CLIPART, frame
					.getMediaLibraryDefaultState(KEY_CLIPART))) {
				File f = MiscIO.getMediaDirectory("Clip Art");
				if (f != null && f.exists() && f.canRead()) {
					specialFolders.add(createLibraryObject(f));
				}
			}
		}
		if (shouldAddKey(KEY_PHOTOS)) {
			if (PreferenceManager.roaming.getBoolean(KEY_PHOTOS, frame
					.getMediaLibraryDefaultState(KEY_PHOTOS))) {
				File f = MiscIO.getMediaDirectory("Photos");
				if (f != null && f.exists() && f.canRead()) {
					specialFolders.add(createLibraryObject(f));
				}
			}
		}
		if (shouldAddKey(KEY_SOUNDS)) {
			if (PreferenceManager.roaming.getBoolean(KEY_SOUNDS, frame
					.getMediaLibraryDefaultState(KEY_SOUNDS))) {
				File f = MiscIO.getMediaDirectory("Sounds");
				if (f != null && f.exists() && f.canRead()) {
					specialFolders.add(createLibraryObject(f));
				}
			}
		}
		// User-defined folders.
		String libKey = KEY_DIRECTORIES;
		// getFamily returns the properties under this key; keys are ignored and only the values,
		// paths, are used, in enumeration order.
		Properties props = PreferenceManager.roaming.getFamily(libKey);
		Enumeration e = props.keys();
		while (e.hasMoreElements()) {
			String s = (String) e.nextElement();
			String val = props.getProperty(s);
			File f = new File(val);
			if (f.exists() && f.canRead()) {
				specialFolders.add(createLibraryObject(f));
			}
		}
		// Special Folder parents/children lists
		for (int i = 0; i < specialFolders.size(); i++) {
			// Assumes every entry added so far wraps a File; an override of createLibraryObject
			// that returns another type for a File makes this cast throw. Parents are added once
			// per folder, so duplicates can occur.
			File f = ((FileLibraryObject) specialFolders.get(i)).getFile();
			specialFoldersParents.add(f.getParentFile());
		}
	}

	/**
	 * Add a user-defined (by the subclasses) special folder, and remember its
	 * parent directory.
	 */
	public void addSpecialFolder(LibraryObject o) {
		// Duplicates are ignored by equals. buildFolders clears both vectors on each update, so
		// folders added here disappear on the next update unless an override of
		// buildSpecialFolders adds them again.
		if (specialFolders.contains(o)) {
			return;
		}
		specialFolders.add(o);
		// Only file-based folders record a parent, and each parent only once.
		if (o instanceof FileLibraryObject) {
			File f = ((FileLibraryObject) o).getFile();
			File p = f.getParentFile();
			if (!specialFoldersParents.contains(p)) {
				specialFoldersParents.add(p);
			}
		}
	}

	/**
	 * Check to see if we should use a media library preference key. If the
	 * frame provides no keys, every key is allowed.
	 */
	private boolean shouldAddKey(String key) {
		// A null array means the frame imposes no restriction and every key passes; an empty array
		// lets no key through.
		String[] a = frame.getMediaLibraryKeys();
		if (a != null) {
			for (int i = 0; i < a.length; i++) {
				if (a[i].equals(key)) {
					return true;
				}
			}
		} else {
			// If we don't care then go ahead and say yes.
			return true;
		}
		return false;
	}

	/**
	 * DragListSticker consults this; returning false limits drags to plain files.
	 */
	protected boolean allowDraggingFolders() {
		return true;
	}

	/**
	 * bkgnd must be computed before roundedBorder and the tinting. The constructor ends with
	 * buildFolders, but the list is first filled later by layout calling update once the viewport
	 * has width.
	 */
	public LibraryPanel(ApplicationFrame frame) {
		this.frame = frame;
		this.doc = frame.getDocumentManager();
		this.selectionModel = frame.getSelectionModel();
		setBorder(roundedBorder);
		this.conPanel = new ConnectionPanel(this);
		this.bkgnd = MiscAWT.getDarkenedBackgroundColor();
		// The border is built from the darkened background, so it matches the tint applied to the
		// panel and toolbars.
		this.roundedBorder = new RoundedBorder(bkgnd);
		MiscAWT.tintPanel(this, this.bkgnd);

		setBackground(UIManager.getColor("Panel.background"));
		setBorder(roundedBorder);
		Dimension d = getPreferredSize();
		// Width is fixed at 200 while the computed preferred height is kept.
		d.width = 200;
		setPreferredSize(d);

		// The Class is looked up by name and cached in the static libraryPanelClass, so icons
		// resolve relative to this package even when a subclass in another package is
		// instantiated.
		Class homeClass = libraryPanelClass;
		if (homeClass == null) {
			try {
				homeClass = Class.forName("com.t4l.swing.library.LibraryPanel");
			} catch (ClassNotFoundException e2) {
				throw new NoClassDefFoundError(e2.getMessage());
			}
			libraryPanelClass = homeClass;
		}
		ImageIcon homeIcon = ImageUtilities.getIcon(
				homeClass.getResource("resources/buttonHome.png"));
		Class backClass = libraryPanelClass;
		if (backClass == null) {
			try {
				backClass = Class.forName("com.t4l.swing.library.LibraryPanel");
			} catch (ClassNotFoundException e2) {
				throw new NoClassDefFoundError(e2.getMessage());
			}
			libraryPanelClass = backClass;
		}
		ImageIcon backIcon = ImageUtilities.getIcon(
				backClass.getResource("resources/buttonBackArrow.png"));
		Class browseClass = libraryPanelClass;
		if (browseClass == null) {
			try {
				browseClass = Class
						.forName("com.t4l.swing.library.LibraryPanel");
			} catch (ClassNotFoundException e2) {
				throw new NoClassDefFoundError(e2.getMessage());
			}
			libraryPanelClass = browseClass;
		}
		ImageIcon browseIcon = ImageUtilities.getIcon(
				browseClass.getResource("resources/buttonBrowseFiles.png"));
		this.backButton = new ToolbarButton(backIcon, null, null);
		this.homeButton = new ToolbarButton(homeIcon, null, null);
		this.browseButton = new ToolbarButton(browseIcon, null, null);

		backButton.addActionListener(actionListener);
		homeButton.addActionListener(actionListener);
		browseButton.addActionListener(actionListener);

		homeButton.setToolTipText(Messages.getString("LibraryPanel.HomeButtonTooltip"));
		backButton.setToolTipText(Messages.getString("LibraryPanel.BackButtonTooltip"));
		browseButton.setToolTipText(Messages.getString("LibraryPanel.BrowseButtonTooltip"));

		// Model
		model = new ImageySortedListModel(this);
		// Every callback here does nothing; repaints come from labelRepaintListener instead.
		model.addListDataListener(new ListDataListener() {
			private void update(int index0, int index1) {
			}

			public void contentsChanged(ListDataEvent e) {
				update(e.getIndex0(), e.getIndex1());
			}

			public void intervalAdded(ListDataEvent e) {
			}

			public void intervalRemoved(ListDataEvent e) {
			}
		});
		// Used for the root list; opened folders and queries each supply their own comparator.
		defaultComparator = new LibraryFileLabelComparator();
		model.setComparator(defaultComparator);

		// CENTER
		// List
		list = new DragListSticker(this, model);
		list.setCellRenderer(new LibraryListCellRenderer(this));
		// A value of -1 lets HORIZONTAL_WRAP fit as many cells per row as the width allows.
		list.setVisibleRowCount(-1);
		list.setValueIsAdjusting(true);
		// The listeners below read a single selected value and rely on single selection.
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Any selection change stops audio previews first.
				int ind = list.getSelectedIndex();
				// Preview
				stopAudio();
				if (ind < 0) {
					addSticker.setEnabled(false);
					addSticker.setToolTipText(null);
				} else {
					addSticker.setEnabled(true);
					Object sel = list.getSelectedValue();
					// The button reads "open" for containers and "add to page" for files; a
					// selected value that is not a LibraryFileLabel enables the button but keeps
					// its old text.
					if (sel instanceof LibraryFileLabel) {
						LibraryObject o = ((LibraryFileLabel) sel)
								.getLibraryObject();
						if (o.isContainer()) {
							addSticker.setText(OPEN_DIRECTORY);
							addSticker
									.setToolTipText(Messages.getString("LibraryPanel.OpenDirectoryButtonTooltip"));
						} else {
							addSticker.setText(ADD_TO_PAGE);
							addSticker.setToolTipText(Messages.getString("LibraryPanel.AddButtonTooltip"));
						}
					}

				}
			}
		});
		list.addMouseListener(new MouseAdapter() {
			// Renderer labels are not live components, so mouse events are forwarded to the
			// selected label to let its own controls, such as play, respond. Only the selected
			// label receives them, even when the pointer is over another cell.
			private void delegateMouseEvent(MouseEvent me) {
				Object[] ob = list.getSelectedValues();
				if (ob.length != 1) {
					return;
				}

				// Forward single clicks to the selected label
				if (me.getClickCount() == 1
						&& ob[0] instanceof LibraryFileLabel) {
					int s = list.getSelectedIndex();
					Rectangle r = list.getCellBounds(s, s);
					LibraryFileLabel l = (LibraryFileLabel) ob[0];
					// The point is shifted into the cell's coordinates for the label and shifted
					// back afterwards so other listeners see the original. Example: a click at
					// (120, 70) in a cell at (100, 64) reaches the label as (20, 6).
					me.translatePoint(-r.x, -r.y);
					l.dispatchEvent(me);
					me.translatePoint(r.x, r.y);
					list.repaint(r);
				}
			}

			public void mouseClicked(MouseEvent me) {
				super.mouseClicked(me);
				Object[] ob = list.getSelectedValues();

				if (ob.length != 1) {
					return;
				}

				// Handle double click
				if (me.getClickCount() == 2) {
					// A double click goes through actionListener with the list as source, which
					// leads to itemSelected; the event is consumed so it goes no further.
					actionListener.actionPerformed(new ActionEvent(list,
							ActionEvent.ACTION_PERFORMED, ob[0].toString()));
					me.consume();
					return;
				} else {
					delegateMouseEvent(me);
				}
			}

			// Mouse press events

			public void mousePressed(MouseEvent me) {
				super.mousePressed(me);
				// Press, release, enter and exit are forwarded as well so the label sees a
				// complete click sequence.
				delegateMouseEvent(me);
			}

			public void mouseReleased(MouseEvent me) {
				super.mouseReleased(me);
				delegateMouseEvent(me);
			}

			public void mouseEntered(MouseEvent me) {
				super.mouseEntered(me);
				delegateMouseEvent(me);
			}

			public void mouseExited(MouseEvent me) {
				super.mouseExited(me);
				delegateMouseEvent(me);
			}
		});
		list.addMouseMotionListener(new MouseMotionAdapter() {
			private void delegateMouseEvent(MouseEvent me) {
				// Motion is forwarded to the selected label the same way clicks are.
				Object[] ob = list.getSelectedValues();
				if (ob.length != 1) {
					return;
				}

				// Forward the motion to the selected label
				if (ob[0] instanceof LibraryFileLabel) {
					int s = list.getSelectedIndex();
					Rectangle r = list.getCellBounds(s, s);
					LibraryFileLabel l = (LibraryFileLabel) ob[0];
					me.translatePoint(-r.x, -r.y);
					l.dispatchEvent(me);
					me.translatePoint(r.x, r.y);
					list.repaint(r);
				}
			}

			// Drags are not forwarded to labels; they are left to the drag gesture handling in
			// DragListSticker.
			public void mouseDragged(MouseEvent e) {
				super.mouseDragged(e);
			}

			// Mouse motion
			public void mouseMoved(MouseEvent e) {
				super.mouseMoved(e);
				delegateMouseEvent(e);

				// locationToIndex gives the nearest cell, or -1 only for an empty list, so the
				// pointer below the last cell shows that cell's tooltip.
				int i = list.locationToIndex(e.getPoint());
				if (i >= 0) {
					JLabel obj = (JLabel) model.getElementAt(i);
					list.setToolTipText(obj.getToolTipText());
				} else {
					list.setToolTipText(null);
				}
			}
		});
		list.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent ke) {
				Object[] ob = list.getSelectedValues();
				// Under single selection this only returns for zero or one value; an empty
				// selection is rejected later in itemSelected.
				if (ob.length > 1) {
					return;
				}
				// Enter is handled on release and routed like a double click.
				if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
					actionListener.actionPerformed(new ActionEvent(list,
							ActionEvent.ACTION_PERFORMED, ke.toString()));
					ke.consume();
				}
			}
		});

		// Automatically sorted, scrolling list. Icon + Name
		this.scrollingList = new JScrollPane();

		// Horizontal scrolling is never used, so icon mode wraps to the viewport width.
		scrollingList.setViewportView(list);

		scrollingList
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// A permanent vertical scrollbar keeps the viewport width, which createLabel uses to size
		// labels, from changing when content overflows.
		scrollingList
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		// To hold the scroll header.
		scrollHeader = new JLabel();
		scrollHeader.setOpaque(true);
		// The header borrows the table header cell border from the look and feel.
		Border b = (Border) UIManager.get("TableHeader.cellBorder");
		scrollHeader.setBorder(b);
		scrollHeader.setHorizontalAlignment(SwingConstants.CENTER);
		scrollHeader.setFont(scrollHeader.getFont().deriveFont(11.0f));

		// Starts disabled; the selection listener enables it and switches its text.
		addSticker = new JButton(OPEN_DIRECTORY);
		addSticker.setEnabled(false);
		addSticker.addActionListener(actionListener);
		addSticker.setToolTipText(null);

		// weeToolbar holds Home and Back and is tinted to the panel background.
		JToolBar weeToolbar = new JToolBar();
		weeToolbar.setFloatable(false);
		weeToolbar.setBorder(new EmptyBorder(0, 0, 0, 0));
		weeToolbar.setBackground(bkgnd);
		homeButton.setOpaque(true);
		backButton.setOpaque(true);
		weeToolbar.add(homeButton);
		weeToolbar.add(backButton);
		weeToolbar.setOpaque(true);
		MiscAWT.tintPanel(weeToolbar, bkgnd);

		// SOUTHEAST

		JToolBar sweeToolbar = new JToolBar();
		// sweeToolbar holds only the browse button.
		sweeToolbar.setFloatable(false);
		sweeToolbar.setBorder(new EmptyBorder(0, 0, 0, 0));
		sweeToolbar.setBackground(bkgnd);
		browseButton.setOpaque(true);
		sweeToolbar.add(browseButton);
		sweeToolbar.setOpaque(true);
		MiscAWT.tintPanel(sweeToolbar, bkgnd);

		// The rounded XP button UI is applied everywhere except the Mac.
		if (!OSTricks.usingMac) {
			// Don't use these buttons on a Macintosh.
			backButton.setUI(new RoundedXPButtonUI());
			homeButton.setUI(new RoundedXPButtonUI());
			browseButton.setUI(new RoundedXPButtonUI());
		}

		// Grid: row 0 has the two toolbars with conPanel between them, row 1 the header across
		// three columns, row 2 the list, which takes all extra height, and row 3 the optional
		// search panel.
		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);

		GridBagConstraints gbc = new GridBagConstraints();

		Insets ins = new Insets(5, 5, 3, 5);
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = ins;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		add(weeToolbar, gbc);

		gbc.gridx++;
		gbc.weightx = 0.0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(5, 5, 3, 0);
		// conPanel sits right-aligned next to the browse toolbar with no right inset.
		add(conPanel, gbc);

		gbc.gridx++;
		gbc.weightx = 0.0;
		gbc.insets = ins;
		add(sweeToolbar, gbc);

		gbc.insets = new Insets(0, 5, 0, 5);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridwidth = 3;
		gbc.weightx = 1.0;
		gbc.gridx = 0;
		gbc.gridy++;
		// The header spans the three columns of row 0 and stretches horizontally.
		add(scrollHeader, gbc);

		gbc.gridy++;
		gbc.insets = new Insets(0, 5, 3, 5);
		gbc.weighty = 1.0;
		gbc.weightx = 1.0;
		// weighty 1.0 makes the list the only row that grows vertically.
		add(scrollingList, gbc);

		MiscAWT.tintPanel(this, bkgnd);

		// When the allowSearching() override returns false, searchField and searchButton stay
		// null, which is why updateList and cancelAction test searchField before touching the
		// search controls.
		if (allowSearching()) {
			gbc.insets = ins;
			gbc.gridy++;
			gbc.weighty = 0.0;
			gbc.weightx = 0.0;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;
			add(makeSearchPanel(), gbc);
		}
		// Overridable methods such as buildSpecialFolders and the allow methods run here, before a
		// subclass's own field initializers have run.
		buildFolders();
	}

	/**
	 * Builds a row with a label and a white toolbar holding the field and the button, and sets
	 * searchField, searchButton and both icons as a side effect.
	 */
	private JPanel makeSearchPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		searchField = new JTextField();
		// Enter starts a search scoped to currentDirectory. Unlike the button it never cancels,
		// although populateList cancels any earlier load itself.
		searchField.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}

			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
				// Empty text is ignored, the same rule the search button applies.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					String t = searchField.getText();
					if (t != null && t.length() > 0) {
						populateList(new LibraryQuery(t, currentDirectory));
					}
				}
			}
		});
		// The left inset keeps typed text off the etched border.
		searchField.setBorder(new EmptyBorder(0, 5, 0, 0));

		// "Search" button
		Class searchClass = libraryPanelClass;
		// Same cached class lookup as in the constructor.
		if (searchClass == null) {
			try {
				searchClass = Class.forName("com.t4l.swing.library.LibraryPanel");
			} catch (ClassNotFoundException e2) {
				throw new NoClassDefFoundError(e2.getMessage());
			}
			libraryPanelClass = searchClass;
		}
		searchIcon = ImageUtilities.getIcon(
				searchClass.getResource("resources/buttonSearch.png"));

		// "Cancel" button
		Class cancelClass = libraryPanelClass;
		if (cancelClass == null) {
			try {
				cancelClass = Class.forName("com.t4l.swing.library.LibraryPanel");
			} catch (ClassNotFoundException e2) {
				throw new NoClassDefFoundError(e2.getMessage());
			}
			libraryPanelClass = cancelClass;
		}
		cancelIcon = ImageUtilities.getIcon(
				cancelClass.getResource("resources/buttonSearchStop.png"));

		// The button starts with the search icon; updateList and cancelAction swap in the cancel
		// icon and back.
		searchButton = new ToolbarButton(searchIcon, null, Messages
				.getString("LibraryPanel.SearchButtonTooltip"),
				SwingConstants.LEFT, false, false);

		searchButton.setToolTipText(Messages
				.getString("LibraryPanel.SearchButtonTooltip"));
		searchButton.addActionListener(actionListener);
		searchButton.setOpaque(false);

		JLabel searchLabel = new JLabel(Messages
				.getString("LibraryPanel.SearchLabel")
				+ ":");

		// A toolbar holds the field and the search button
		JToolBar searchPanel = new JToolBar();
		// A GridBagLayout replaces the toolbar's own layout so the field can stretch.
		searchPanel.setFloatable(false);
		searchPanel.setLayout(new GridBagLayout());

		GridBagConstraints c2 = new GridBagConstraints();

		c2.gridheight = 1;
		c2.gridwidth = 1;
		c2.gridx = 0;
		c2.gridy = 0;
		c2.fill = GridBagConstraints.HORIZONTAL;
		c2.weightx = 1.0;
		// The field takes all spare width; the button keeps its preferred size.
		searchPanel.add(searchField, c2);
		c2.fill = GridBagConstraints.NONE;
		c2.weightx = 0.0;
		c2.gridx++;
		searchPanel.add(searchButton, c2);
		// The white background and lowered etched border make field and button look like one box.
		searchPanel.setBackground(Color.white);
		searchPanel.setOpaque(true);

		Insets ins = new Insets(5, 5, 3, 5);
		c2.anchor = GridBagConstraints.EAST;
		c2.fill = GridBagConstraints.NONE;
		c2.gridheight = 1;
		c2.gridwidth = 1;
		c2.gridx = 0;
		c2.gridy = 0;
		c2.insets = ins;
		c2.ipadx = 0;
		c2.ipady = 0;
		c2.weightx = 0.0;
		c2.weighty = 0.0;
		panel.add(searchLabel, c2);
		c2.fill = GridBagConstraints.HORIZONTAL;
		c2.weightx = 1.0;
		c2.gridx++;
		// In the outer panel the label keeps its size and the search box takes the remaining
		// width.
		panel.add(searchPanel, c2);
		MiscAWT.tintPanel(panel, bkgnd);
		MiscAWT.tintPanel(searchPanel, Color.white);
		searchPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		// The rounded UI is applied only on Windows, not on every non-Mac system as with the
		// toolbar buttons.
		if (OSTricks.usingWindows) {
			searchButton.setUI(new RoundedXPButtonUI());
		}
		return panel;
	}

	/**
	 * Add view controls to the menu.
	 */
	public void addViewControls(JMenu menu, boolean seperate) {
		// The view menu and its items are built once; later calls add the same viewMenu instance,
		// so adding it to a second menu moves it there.
		if (viewMenu == null) {
			viewMenu = new JMenu(Messages.getString("LibraryPanel.ViewMenu"));
			viewListItem = new JCheckBoxMenuItem(Messages
					.getString("LibraryPanel.ViewMenuItemListView"));
			viewIconsItem = new JCheckBoxMenuItem(Messages
					.getString("LibraryPanel.ViewMenuItemIconView"));
			viewMenu.add(viewListItem);
			viewMenu.add(viewIconsItem);
			int mode = getViewMode();
			viewListItem.setSelected(mode == LIST_MODE);
			viewIconsItem.setSelected(mode == ICON_MODE);
			// Listeners
			viewListItem.addActionListener(actionListener);
			viewIconsItem.addActionListener(actionListener);
		}
		// The flag only places a separator before the submenu.
		if (seperate) {
			menu.addSeparator();
		}
		menu.add(viewMenu);
	}

	/**
	 * Clears the list and starts loading the children of the given object in
	 * a background thread. If null, the special folders are listed.
	 * 
	 * @param d
	 *            A LibraryObject, a LibraryQuery or null.
	 * 
	 * @return always null
	 */
	private String populateList(Object d) {
		// Cancel any actions already occurring
		cancelAction();
		// Selection is cleared before the model empties so the selection listener disables the add
		// button.
		list.setSelectedIndex(-1);
		list.clearSelection();
		// Clearing on the calling thread means the new load starts from an empty list, and the old
		// labels are checked in.
		model.removeAllElements();
		updateListMode();
		list.updateUI();
		// loadObject and loadCancellable are handed to the load thread through fields; the thread
		// creates a fresh MyCancellable because loadCancellable is nulled here.
		loadObject = d;
		loadCancellable = null;
		// Each call starts a new load thread, and that thread starts its own icon thread.
		Thread t = new Thread(updateList);
		t.start();
		return null;
	}

	// The object the updateList runnable will load.
	Object loadObject = null;

	Cancellable loadCancellable;

	Runnable updateList = new Runnable() {
		// Runs on a background thread and ends with cancelAction when it is still the current
		// load.
		public void run() {
			// This turns on the little progress icon
			conPanel.start();
			// Continue to Population
			continuePopulation = true;
			// Just for image updating purposes
			continueToUpdate = true;
			// Disabling searching while searching only creates issues
			if (searchField != null) {
				// Searching and browsing stay disabled, and the search button shows the cancel
				// icon, until cancelAction runs.
				searchField.setEnabled(false);
			}
			if (searchField != null) {
				searchButton.setIcon(cancelIcon);
			}
			browseButton.setEnabled(false);
			// Start the icon updates
			Thread ut = new Thread(updateIconRunnable);
			// The icon thread keeps polling until the flags are cleared and every label has its
			// icon.
			ut.start();
			// The token is copied to a local so that, after a newer load replaces loadCancellable,
			// this run still checks its own token.
			if (loadCancellable == null) {
				loadCancellable = new MyCancellable();
			}
			Cancellable cancellable = loadCancellable;
			// Changes the current directory
			if (loadObject != currentDirectory) {
				// lastDirectory is updated only when the target differs from the current
				// directory.
				lastDirectory = currentDirectory;
			}
			// Holder for current file list
			Object[] dlist = null;
			Strings directoryStrings = null;
			// HOME_KEY is compared by reference and, like null, loads the roots.
			if (loadObject != null && loadObject != HOME_KEY) {
				if (loadObject instanceof LibraryQuery) {
					try {
						currentDirectory = loadObject;
						model
								.setComparator(((LibraryQuery) loadObject)
										.getPreferredComparator());
						// The query is lowercased before being passed to each folder's search.
						String query = ((LibraryQuery) loadObject).getQuery()
								.toLowerCase();
						Vector v = new Vector();
						// Recursively search every special folder
						for (int i = 0; i < specialFolders.size(); i++) {
							// Every root folder is searched recursively and the matches are
							// merged; the query's stored parent is not consulted here.
							LibraryObject lo = (LibraryObject) specialFolders
									.get(i);
							// The model and the token are passed in; the search is expected to
							// check the token and stop when it is cancelled.
							LibraryObject[] result = lo.searchChildren(query,
									model, true, cancellable);
							if (result != null && result.length > 0) {
								v.addAll(Arrays.asList(result));
							}
						}
						// dlist stays null when nothing matched or when an exception was printed.
						if (v.size() > 0) {
							dlist = v.toArray();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (loadObject instanceof LibraryObject) {
					// A non-container has no children to list, so the run ends here.
					if (!((LibraryObject) loadObject).isContainer()) {
						// No displayable information
						return;
					}
					currentDirectory = loadObject;
					model.setComparator(((LibraryObject) loadObject)
							.getPreferredComparator());
					// The folder's comparator is set before listing, so the children sort by it
					// when added.
					dlist = ((LibraryObject) loadObject).listChildren(model,
							cancellable);
				} else {
					// Any other type is logged and nothing is listed; currentDirectory is left
					// unchanged.
					if (loadObject instanceof ExtendedURL) {
						ExtendedURL eu = (ExtendedURL) loadObject;
						System.err.println(eu.getName() + " " + eu.getURL().toString());
					}
					System.err
							.println("Unable to build library from object type "
									+ loadObject.getClass());
				}
			} else {
				// We are loading the special folders here.
				model.setComparator(defaultComparator);
				// The roots are listed with the default comparator, and both currentDirectory and
				// homeDirectory are reset to null.
				dlist = specialFolders.toArray();
				currentDirectory = null;
				homeDirectory = null;
				// With one root, its children are listed instead while currentDirectory stays
				// null. Example: with only Clip Art enabled, the panel opens straight into Clip
				// Art, the header is blank and Home is disabled.
				if (dlist.length == 1) {
					// With a single special folder, list its children
					// directly.
					if (!(dlist[0] instanceof LibraryObject)) {
						// createLibraryObject is applied so a raw File or URL entry can still be
						// opened.
						dlist[0] = createLibraryObject(dlist[0]);
					}
					if (dlist[0] instanceof LibraryObject
							&& ((LibraryObject) dlist[0]).isContainer()) {
						loadObject = dlist[0];
						model
								.setComparator(((LibraryObject) loadObject)
										.getPreferredComparator());
						dlist = ((LibraryObject) loadObject)
								.listChildren(model, cancellable);
					}
				}
			}
			// A superseded or cancelled load stops before touching the model that a newer load has
			// already cleared.
			if (cancellable.isCancelled()) {
				return;
			}
			boolean update = true;
			// Nothing to add and nothing shown.
			if (dlist == null && model.getSize() <= 0) {
				// Nothing was listed and the list is empty, so there is nothing to add.
				update = false;
			}
			if (update) {
				// An empty array is treated like null and adds nothing.
				if (dlist != null && dlist.length > 0) {
					Vector addToModel = new Vector();
					for (int i = 0; i < dlist.length; i++) {
						// Each child passes through createLibraryObject, so raw File or URL
						// children become LibraryObjects; directoryStrings is always null here,
						// and null labels are dropped.
						FileLabel l = createLabel(createLibraryObject(dlist[i]), directoryStrings);
						// Check for null label
						if (l != null) {
							addToModel.add(l);
						}
					}

					// Checked again because building labels can take long enough for a newer load
					// to start.
					if (cancellable.isCancelled()) {
						return;
					}
					// All labels are added in one batch, ordered by the comparator set above.
					model.addAll(addToModel.toArray());
				}
			}
			// Ends the load by resetting the progress icon, search controls and buttons, even when
			// nothing was added; a load that a newer one replaced leaves them to that one.
			if (cancellable == loadCancellable)
				cancelAction();
		}
	};

	public void cancelAction() {
		// Cancels only the most recent load's token; an older load holds its own token and was
		// already cancelled by an earlier call.
		if (loadCancellable != null) {
			loadCancellable.cancel();
		}
		// Clearing both flags lets the icon thread exit once it finds no label left to update.
		continuePopulation = false; 
		// Just for image updating purposes
		continueToUpdate = false;
		// This turns off the little progress icon
		conPanel.stop();
		if (searchField != null) {
			searchField.setEnabled(true);
		}
		if (searchField != null) {
			searchButton.setIcon(searchIcon);
		}
		browseButton.setEnabled(true);
		// Header, Home and Back are refreshed for whatever currentDirectory is now.
		updateControls();
	}

	/**
	 * This method always returns a <code>LibraryObject</code>, which can be
	 * specific to a category. The following parameters are supported.
	 * <OL>
	 * <LI><code>LibraryObject</code>
	 * <LI><code>File</code>: This method will return a
	 * <code>FileLibraryObject</code>.
	 * <LI><code>URL</code>
	 * <LI><code>ExtendedURL</code>
	 * </OL>
	 */
	protected LibraryObject createLibraryObject(Object o) {
		// A LibraryObject passes through unchanged, so wrapping an item twice is harmless.
		if (o instanceof LibraryObject) {
			return (LibraryObject) o;
		} else if (o instanceof File) {
			return new FileLibraryObject(this, (File) o);
		} else if (o instanceof URL) {
			return new Pics4LearningLibraryObject(this, (URL) o);
		} else if (o instanceof ExtendedURL) {
			return new Pics4LearningLibraryObject(this, (ExtendedURL) o);
		} else {
			// Any other type throws; a null argument fails earlier on getClass with a
			// NullPointerException.
			throw new RuntimeException(Messages.getString("LibraryPanel.UnknowLibrayObjectError")
					+ o.getClass());
		}
	}

	/**
	 * -1 means not yet read; update resets it to force a fresh read of the preference.
	 */
	int viewMode = -1;

	public int getViewMode() {
		if (viewMode == -1) {
			// Read once from the roaming preferences, defaulting to ICON_MODE, and then cached.
			viewMode = PreferenceManager.roaming.getInt(MODE_KEY, ICON_MODE);
		}
		return viewMode;
	}

	/**
	 * Values other than the two modes are rejected with IllegalArgumentException.
	 */
	public void setViewMode(int i) {
		if (i != ICON_MODE && i != LIST_MODE) {
			throw new IllegalArgumentException(Messages.getString("LibraryPanel.IllegalViewModeError")
					+ i);
		}
		boolean rebuild = false;
		// getViewMode is read before the field is overwritten so the comparison uses the old mode.
		if (getViewMode() != i) {
			rebuild = true;
		}
		viewMode = i;
		// The preference is written on every call, even when the mode is unchanged.
		PreferenceManager.roaming.setInt(MODE_KEY, viewMode);
		// The current directory is reloaded, or the roots when it is null.
		if (rebuild) {
			populateList(currentDirectory);
		}
	}

	/**
	 * Build the label.
	 */
	public FileLabel createLabel(LibraryObject obj, Strings strings) {
		// Icon mode targets two columns. Example: a 300-pixel viewport sets the shared icon size
		// width to 150 - 16 = 134 and the label width to 150 - 2 = 148; list mode uses the full
		// 300 - 2 = 298.
		int mode = getViewMode();
		int pad = 2;
		if (mode == ICON_MODE) {
			// iconModeDimension is static and changed in place, so the new width applies to every
			// icon-mode label; viewports 50 pixels wide or narrower keep the previous width.
			Dimension o = LibraryFileLabel.iconModeDimension;
			Rectangle vbounds = scrollingList.getViewport().getVisibleRect();
			if (vbounds.getWidth() > 50) {
				o.setSize((vbounds.getWidth() / 2) - 16, o.getHeight());
			}
			// fillColor is static too: white in icon mode, null in list mode, for all labels.
			LibraryFileLabel.fillColor = Color.white;
		} else {
			LibraryFileLabel.fillColor = null;
		}
		// The label comes from the library object; this method only configures it.
		LibraryFileLabel fl = obj.getLibraryFileLabel();
		Rectangle vbounds = scrollingList.getViewport().getVisibleRect();
		if (mode == ICON_MODE) {
			fl.setVerticalAlignment(SwingConstants.CENTER);
			fl.setHorizontalAlignment(SwingConstants.CENTER);
			fl.setHorizontalTextPosition(SwingConstants.CENTER);
			fl.setVerticalTextPosition(SwingConstants.BOTTOM);
			// The copy keeps the halving from changing the rectangle read from the viewport.
			vbounds = new Rectangle(vbounds);
			vbounds
					.setRect(vbounds.x, vbounds.y, (vbounds.getWidth() / 2),
							vbounds.getHeight());

		} else {
			fl.setVerticalAlignment(SwingConstants.CENTER);
			fl.setHorizontalAlignment(SwingConstants.LEADING);
			fl.setVerticalTextPosition(SwingConstants.CENTER);
			fl.setHorizontalTextPosition(SwingConstants.TRAILING);
		}
		Dimension p = new Dimension();
		// Preferred, maximum and minimum sizes all take the column width minus the 2-pixel pad and
		// the label's own height plus 5.
		p.setSize((vbounds.getWidth() - pad), fl.getPreferredSize()
				.getHeight() + 5);
		fl.setPreferredSize(p);
		p.setSize((vbounds.getWidth() - pad), fl.getMaximumSize().getHeight()
				+ 5);
		fl.setMaximumSize(p);
		p.setSize((vbounds.getWidth() - pad), fl.getMinimumSize().getHeight()
				+ 5);
		fl.setMinimumSize(p);

		// The action listener carries the label's play and open commands; the property listener
		// repaints its cell when its icon arrives.
		fl.addActionListener(actionListener);
		fl.addPropertyChangeListener(labelRepaintListener);
		return fl;
	}

	/**
	 * Reacts only to "iconupdated" and repaints that label's cell; a label no longer in the model,
	 * such as one removed by a reload, causes a repaint of the whole list.
	 */
	PropertyChangeListener labelRepaintListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			if (e.getPropertyName().equals("iconupdated")) {
				Object o = e.getSource();
				SortedListModel m = (SortedListModel) list.getModel();
				int i = m.indexOf(o);
				if (i < 0) {
					list.repaint();
				} else {
					Rectangle r = list.getCellBounds(i, i);
					list.repaint(r);
				}
			}
		}
	};

	/**
	 * Derives a new font of the given point size from the list's current font.
	 */
	public void setListFontSize(float s) {
		list.setFont(list.getFont().deriveFont(s));
	}

	/**
	 * Opens the selected container, or adds the selected file to the page.
	 * Runs on the event dispatch thread.
	 */
	private void itemSelected(final Point2D point) {
		// Runs later on the event thread and reads the selection at that time, not when the event
		// fired.
		Runnable r = new Runnable(){
			public void run(){
				// The selection may be gone by the time this runs.
				if (list.getSelectedIndex() < 0) {
					// If we do no longer have one selected for some reason
					return;
				}
				
				Object sel = list.getSelectedValue();
				// Assumes every list value is a JLabel; disabled labels are ignored.
				if (!((JLabel) sel).isEnabled()) {
					return;
				}
				
				if (sel instanceof LibraryFileLabel) {
					LibraryObject lo = ((LibraryFileLabel) sel).getLibraryObject();
					// A missing resource shows an error naming the item instead of opening or
					// adding it.
					if (lo.isMissing()) {
						MessageDialog.showErrorDialog(frame, libraryStrings.get("MissingResource", lo.getName()));
					} else {
						// Containers are opened in the list; anything else is added to the page.
						if (lo.isContainer()) {
							populateList(lo);
						} else {
							fileSelected(lo.getName(), lo.getObject(),
									point);
						}
					}
				} else if (sel instanceof FileLabel) {
					FileLabel label = (FileLabel) sel;
					File file = label.getFile();
					// ...can be ExtendedURLs too...
					ExtendedURL url = label.getExtendedURL();
					if (file != null) {
						// Plain FileLabels open directories by File, and a URL with "?" is listed
						// as a folder; other files and URLs are added.
						if (file.isDirectory()) {
							populateList(file);
						} else {
							fileSelected(label.getText(), file, point);
						}
					} else if (url != null) {
						if (urlIsQuery(url.getURL())) {
							populateList(url);
						} else {
							fileSelected(label.getText(), url, point);
						}
					}
		
				}
			}
		};
		// Both the keyboard and mouse paths go through invokeLater.
		SwingUtilities.invokeLater(r);
	}

	/**
	 * Failures from stop or dispose are ignored; dropping the reference makes the next preview
	 * create a fresh player.
	 */
	private void stopAudio() {
		// Preview
		if (audioPlayer != null) {
			try {
				audioPlayer.stop();
				audioPlayer.dispose();
			} catch (Exception exc) {
			}
			// Nulling the player makes playSelected build a new one with its change listener.
			audioPlayer = null;
		}
	}

	LibraryFileLabel previewLabel = null;

	SimpleQTAudioPlayer audioPlayer;

	/**
	 * The old label's previewing flag is cleared before switching, so at most one label shows as
	 * previewing.
	 */
	private void setPreviewLabel(LibraryFileLabel preview) {
		if (previewLabel != null) {
			previewLabel.setPreviewing(false);
		}
		previewLabel = preview;
	}

	private LibraryFileLabel getPreviewLabel() {
		return previewLabel;
	}

	/**
	 * Needs a non-null previewLabel; only the player's listener calls this, after playSelected has
	 * set the label.
	 */
	private void setPreviewing(boolean b) {
		previewLabel.setPreviewing(b);
		list.repaint();
	}

	/**
	 * Toggles an audio preview of the selected file on the event thread; only File objects play,
	 * URLs and containers are ignored.
	 */
	private void playSelected() {
		Runnable r = new Runnable(){
			public void run(){
				if (list.getSelectedIndex() < 0) {
					// If we do no longer have one selected for some reason
					return;
				}
		
				Object sel = list.getSelectedValue();
		
				Object selected = null;
				// Only LibraryFileLabel selections can be previewed; other labels leave selected
				// null.
				if (sel instanceof LibraryFileLabel) {
					LibraryFileLabel sl = (LibraryFileLabel) sel;
					LibraryObject lo = sl.getLibraryObject();
					if (lo.isContainer()) {
						return;
					}
					selected = lo.getObject();
					setPreviewLabel(sl);
				}
		
				// Quicktime Audio
				if (selected != null) {
					if (selected instanceof File) {
						try {
							// The first preview creates the player and a listener that mirrors its
							// playing state onto previewLabel.
							if (audioPlayer == null) {
								audioPlayer = new SimpleQTAudioPlayer((File) selected);
								audioPlayer.addChangeListener(new ChangeListener() {
									public void stateChanged(ChangeEvent e) {
										SimpleQTAudioPlayer obj = (SimpleQTAudioPlayer) e.getSource();
										try {
											if (obj.isPlaying()) {
												setPreviewing(true);
											} else {
												setPreviewing(false);
											}
										} catch (Exception e1) {
										}
		
									}
								});
								audioPlayer.start();
							} else {
								// The same file toggles between stop and start; a different file
								// is loaded into the existing player and started.
								File af = audioPlayer.getFile();
								if (af != null && af.equals((File) selected)) {
									if (audioPlayer.isPlaying()) {
										audioPlayer.stop();
									} else {
										audioPlayer.start();
									}
								} else {
									audioPlayer.setFile((File) selected);
									audioPlayer.start();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		SwingUtilities.invokeLater(r);
	}
	
	/**
	 * Work runs on a new thread so downloads and member creation stay off the caller's thread.
	 * Every exception, including a cancelled download, is dropped and nothing is added.
	 */
	protected void fileSelected(String name, Object obj, Point2D point) {
		// Creates the members in a separate thread.
		Thread t = new Thread(){
			public void run(){
				try {
					VisualMember[] m = null;
					// A local file is turned into members with no progress monitor.
					if (obj instanceof File) {
						File f = (File) obj;
						m = VisualMember.createVisualMember(f, null);
					} else if (obj instanceof ExtendedURL) {
						URL url = ((ExtendedURL) obj).getURL();
						// The monitor title is the last path segment. Example: "/pics/frog.jpg"
						// becomes "frog.jpg".
						String name1 = url.getFile();
						if (name1.indexOf("/") != -1) {
							name1 = name1.substring(name1.lastIndexOf("/") + 1,
									name1.length());
		
						}
						// Progress Monitor
						FeedbackMonitor pm = frame.showFeedbackMonitor(name1,
								"Downloading File");
						pm.setProgress(0);
						m = VisualMember.createVisualMember(url, pm);
						// Cancelling in the monitor throws UserCancelledException, which the catch
						// below absorbs.
						if (pm.isCancelled()) {
							throw new UserCancelledException();
						}
						pm.setProgress(0);
						pm.finish();
					}
					// Add the object to the page, using the name that was
					// passed in.
					if (m != null && m.length > 0) {
						// With a name, every member is unlocked, renamed and flagged "library
						// member"; with a null name they are added as created.
						if (name != null) {
							for (int i = 0; i < m.length; i++) {
								m[i].setLocked(false);
								m[i].setName(name);
								m[i].setValue("library member", "true", true);
							}
						}
						// point is null for button and keyboard adds; the frame decides where
						// members go then.
						frame.add(m, point, 0);
					}
				} catch (Exception e) {
				}
			}
		};
		t.start();
	}

	/**
	 * Set true by each load and false by cancelAction; together with continuePopulation it keeps
	 * the icon thread alive.
	 */
	boolean continueToUpdate = true;

	/**
	 * Every 100 ms updates at most one label's icon: the first visible one still waiting,
	 * otherwise the first in the whole model. Example: with 40 labels and 10 visible, the visible
	 * ones are done first, one per cycle.
	 */
	Runnable updateIconRunnable = new Runnable() {
		public void run() {
			boolean updating = true;
			while (updating) {
				if (list != null) {
					try {
						// Visible labels are updated first
						int first = list.getFirstVisibleIndex();
						// getFirstVisibleIndex is -1 for an empty or unshown list, which skips the
						// visible pass.
						int last = list.getLastVisibleIndex();
						boolean updated = false;
						if (first >= 0) {
							for (int i = first; i <= last; i++) {
								FileLabel f = (FileLabel) model.getElementAt(i);
								if (f != null && !f.isUpdated()) {
									f.updateIcon();
									try {
										list.getCellBounds(i, i);
									} catch (Exception exc) {
									}
									updated = true;
									// Setting the index past the end leaves the loop after one
									// update.
									i = last + 1;
								}
							}
						}
						// The full scan runs only when no visible label needed an update.
						if (!updated) {
							int size = model.getSize();
							for (int i = 0; i < size; i++) {
								FileLabel f = (FileLabel) model.getElementAt(i);
								if (f != null && !f.isUpdated()) {
									f.updateIcon();
									updated = true;
									i = size + 1;
								}
							}
						}
						// The thread ends only when nothing was updated and a load is no longer
						// running, so labels added late still get icons.
						if (!updated && !continuePopulation && !continueToUpdate) {
							updating = false;
						}
					} catch (Throwable e) {
					}
				}
				// Any Throwable from the scan, such as an index vanishing during a reload, is
				// absorbed and the scan runs again next cycle.
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// An interrupt does not stop the loop; it only yields.
					Thread.yield();
				}
			}
		}
	};

	/**
	 * Cached class used to resolve icon resources; filled on first use by the constructor or
	 * makeSearchPanel.
	 */
	static Class libraryPanelClass;

	/**
	 * A search request: the text plus the directory it was started from.
	 */
	class LibraryQuery {
		String query;

		Object parent;

		Comparator defaultComparator;

		LibraryQuery(String query, Object parent) {
			this.query = query;
			// A query started from search results takes that query's parent, so parent is never
			// itself a LibraryQuery.
			if (parent instanceof LibraryQuery) {
				parent = ((LibraryQuery) parent).getParent();
			}
			this.parent = parent;
		}

		public String getQuery() {
			return query;
		}

		public Object getParent() {
			return parent;
		}

		/**
		 * Each query creates its own label comparator on first use and reuses it.
		 */
		public Comparator getPreferredComparator() {
			if (defaultComparator == null) {
				defaultComparator = new LibraryFileLabelComparator();
			}
			return defaultComparator;
		}
	}

	/**
	 * A CardLayout switches between the "con" label, which carries the connection message as a
	 * tooltip, and the "idler" busy indicator.
	 */
	static class ConnectionPanel extends JPanel {
		String msg;

		JLabel con;

		ImageIcon conIcon;

		JIdler idler;
		final LibraryPanel owner;
		public ConnectionPanel(LibraryPanel panel) {
			super(new CardLayout());
			this.owner = panel;
			msg = null;
			con = new JLabel();
			idler = new JIdler();
			conIcon = new EmptyIcon(15, 15);
			add(con, "con");
			add(idler, "idler");
			// The "con" card shows first, but its label stays hidden until setMsg gets a non-empty
			// message.
			con.setVisible(false);
		}

		public String getMsg() {
			return msg;
		}

		/**
		 * Newlines become <br> inside an HTML tooltip; null or empty hides the label and clears
		 * its tooltip and icon. It is called from the connection test thread as well.
		 */
		public void setMsg(String msg) {
			this.msg = msg;
			if (msg != null && msg.length() > 0) {
				String html = "<html>" + msg + "</html>";
				html = MiscIO.replaceText(html, "\n", "<br>", true);
				con.setToolTipText(html);
				con.setIcon(conIcon);
				con.setVisible(true);
			} else {
				con.setToolTipText(null);
				con.setIcon(null);
				con.setVisible(false);
			}
		}

		/**
		 * Shows the busy indicator and starts it; stop switches back to the message card and stops
		 * it.
		 */
		public void start() {
			CardLayout cl = (CardLayout) getLayout();
			cl.show(this, "idler");
			idler.start();
		}

		public void stop() {
			CardLayout cl = (CardLayout) getLayout();
			cl.show(this, "con");
			idler.stop();
		}

	}

	/**
	 * Special list to support drag and drop, with a drag image where the
	 * platform supports it.
	 */
	static class DragListSticker extends DragList {
		/**
		 * Reused for every drag; each drag clears and redraws only the top-left 128 by 128 area.
		 */
		BufferedImage dragImage;
		final LibraryPanel owner;
		/**
		 * vcpDropEnabled starts true and later holds the canvas's drop state from before a drag.
		 */
		public DragListSticker(LibraryPanel panel, ListModel model) {
			super(model);
			this.owner = panel;
			dragImage = new BufferedImage(182, 128,
					BufferedImage.TYPE_INT_ARGB);
			vcpDropEnabled = true;
		}

		Cursor cursor;

		Point clickLoc;

		boolean vcpDropEnabled;

		/**
		 * Starts a file drag for the selected enabled label. An InvalidDnDOperationException is
		 * printed and the drag is dropped.
		 */
		public void dragGestureRecognized(DragGestureEvent e) {
			try{
			Object selected = getSelectedValue();
			if (selected == null) {
				return;
			}
			if (selected instanceof LibraryFileLabel) {
				LibraryFileLabel label = (LibraryFileLabel) selected; 	
				if (!label.isEnabled()) {
					return;
				}
				LibraryObject lo = label.getLibraryObject();
				Object obj = lo.getObject();
				String name = lo.getName();
				// A non-query URL is downloaded synchronously before the drag starts; on failure
				// obj stays a URL and no drag happens.
				if (obj instanceof ExtendedURL) {
					URL url = ((ExtendedURL) obj).getURL();
					// Query URLs are not downloaded, so they are never dragged.
					if (!owner.urlIsQuery(url)) {
						try {
							obj = MiscIO.downloadURL(url, null, null);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
				if (obj instanceof File) {
					File file = (File) obj;
					// Directories are dragged only when allowDraggingFolders allows them; plain
					// files always are.
					if (owner.allowDraggingFolders() || file.isFile()) { // Check for directories
						FileTransferable transferable = new FileTransferable(file, MimeTypes.getMimeType(file), false);
						// The shared drag table carries the item's name and library flag alongside
						// the transferable.
						VisualMember.DRAG_HASHTABLE.put("name", name);
						VisualMember.DRAG_HASHTABLE.put("library member", "true");
		
						// Without drag image support the drag starts with no image.
						if (isDragImageSupported()) {
							BufferedImage buff = label.getLargePreview();
		
							// Draw the large preview half transparent
							Graphics2D g = dragImage.createGraphics();
							// The Clear composite wipes the previous drag's pixels to transparent
							// before the new preview is drawn at half opacity.
							g.setComposite(AlphaComposite.Clear);
							g.clearRect(0, 0, 128, 128);
							g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0.5f));
							g.drawImage(buff, 0, 0, 128, 128, null);
							g.dispose();
		
							// The offset of -64, -64 centres the 128-pixel image on the cursor.
							dragSource.startDrag(e, null, dragImage, new Point(-64, -64),
									transferable, this);
						} else {
							dragSource.startDrag(e, null, transferable, this);
						}
						// The canvas's drop state is saved and then forced on for this drag;
						// dragDropEnd restores it. Other canvas types record false.
						VisualCanvasPanel vcp = owner.frame.getVisualCanvasPanel();
						if (vcp instanceof DroppableVisualCanvasPanel) {
							vcpDropEnabled = ((DroppableVisualCanvasPanel) owner.frame.getVisualCanvasPanel()).isDropEnabled();
							((DroppableVisualCanvasPanel) owner.frame.getVisualCanvasPanel()).setDropEnabled(true);
						} else {
							vcpDropEnabled = false;
						}
					}
					}
				}
			} catch (InvalidDnDOperationException e1) {
				System.err.println(e1.getLocalizedMessage());
			}
		}
		
		/**
		 * Restores the drop state saved when the drag started.
		 */
		public void dragDropEnd(DragSourceDropEvent e) {
			VisualCanvasPanel vcp = owner.frame.getVisualCanvasPanel();
			if (vcp instanceof DroppableVisualCanvasPanel) {
				((DroppableVisualCanvasPanel) owner.frame.getVisualCanvasPanel()).setDropEnabled(vcpDropEnabled);
			}
		}

		/**
		 * Reads the toolkit desktop property; an absent or non-Boolean value counts as
		 * unsupported.
		 */
		private boolean isDragImageSupported() {
			Object supported = Toolkit.getDefaultToolkit().getDesktopProperty(
					"DnD.isDragImageSupported");
			if (supported != null && supported instanceof Boolean) {
				return ((Boolean) supported).booleanValue();
			}
			return false;
		}
	}

	/**
	 * One token per load; cancel sets a flag that updateList and the listing and search calls
	 * check.
	 */
	class MyCancellable implements Cancellable {
		boolean cancelled = false;

		/**
		 * The creation time appears only in toString.
		 */
		long id = System.currentTimeMillis();

		public MyCancellable() {
		}

		public void reset() {
			cancelled = false;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}

		public String toString() {
			return "Cancellable: " + id;
		}
	}
}
