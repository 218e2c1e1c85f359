/*
 * Provides an abstract side panel for browsing media: a list of folders, local files and remote
 * catalogue entries that the user can open, search, add to the page or drag onto the canvas.
 * Subclasses fill the home entries in buildSpecialFolders. Every navigation (home, back,
 * double-click, Enter, the add button, search) goes through populateList, which starts a
 * background thread that runs populate under a lock and fills the shared SortedListModel. That
 * model is filled from a local directory, from a remote listing read by parseURL and parseKeys, or
 * from a search that combines a recursive filename match with a remote query. A second thread
 * started with each load fills in label icons, visible ones first. The continuePopulation and
 * continueToUpdate flags, shared between the UI and these threads, end the work early or let it
 * finish.
 */
package com.t4l.swing.library;

import com.t4l.Tech4Learning;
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
import com.t4l.io.MimeTypes;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.net.ExtendedURL;
import com.t4l.plaf.ListCellRendererUI;
import com.t4l.swing.DragList;
import com.t4l.swing.FileLabel;
import com.t4l.swing.JIdler;
import com.t4l.swing.ScaledIcon;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.resources.Messages;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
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
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * a media selector
 */
public abstract class LibraryPanel_Org extends JPanel {
	/**
	 * Labels read from the open folder's index.properties; populate hands them to each FileLabel
	 * it creates for that folder.
	 */
	Strings strings; // folder data strings
	/**
	 * Kept apart from strings because updateControls loads it from the parent folder's
	 * index.properties to find the open folder's display name.
	 */
	Strings labelstrings; 
	String OPEN_DIRECTORY = Messages.getString("LibraryPanel.OpenLabel"); //$NON-NLS-1$
	String ADD_TO_PAGE = Messages.getString("LibraryPanel.AddToPageLabel"); //$NON-NLS-1$
	String PICS_CONNECTION_ERROR = Messages.getString("LibraryPanel.Pics4LearningConnectionErrorMessage"); //$NON-NLS-1$

	protected ApplicationFrame frame;
	DocumentManager doc;
	SelectionModel selectionModel;

	String HOME_KEY = "home"; //$NON-NLS-1$

	JButton homeButton;
	JButton backButton;
	JLabel currentLabel = new JLabel(Messages.getString("LibraryPanel.LibraryLabel")); //$NON-NLS-1$
	JScrollPane scrollingList;
	DragListSticker list;
	ConnectionPanel conPanel;
	SortedListModel model;
	String[] groups;

	/**
	 * Null for the home list, otherwise the File, ExtendedURL or LibraryQuery that is shown.
	 */
	Object currentDirectory = null;
	Object lastDirectory = null;
	/**
	 * Set only when there is exactly one special folder; that folder then counts as home, so the
	 * home and back buttons stay disabled there.
	 */
	Object homeDirectory = null;

	JTextField searchField;
	JButton searchButton;
	
	/**
	 * filled by sub-classes in buildSpecialFolders
	 */
	protected Vector specialFolders = new Vector();
	
	/**
	 * this vector contains the parents for the specialFolders above - used to define "home"
	 */
	protected Vector specialFoldersParents = new Vector();
	
	/**
	 * combine multiple file-filters to return a single filter
	 */
	FilenameFilter combinedFilter = new CombinedFilenameFilter(new FilenameFilter[] {
			Tech4Learning.GRAPHIC_FILEFILTER,
			new SuffixFileFilter(new String[] { "txt", "rtf" }) //$NON-NLS-1$  //$NON-NLS-2$ 
	}, Messages.getString("LibraryPanel.SupportedTypesFilter")); //$NON-NLS-1$ 
	/**
	 * True while a load or search runs: populate returns early at its checkpoints once this is
	 * cleared, and the search button cancels instead of searching while it is set.
	 */
	boolean continuePopulation = true;
	/**
	 * Newest loader thread; only that thread clears the flags when it ends, so a loader that has
	 * been replaced leaves the current load's flags alone.
	 */
	volatile Thread populationThread;
	JButton addSticker;
	/**
	 * Icon size in pixels, measured against a base of 32 that gives a scale of 1.
	 */
	int DEFAULT_ICON_SIZE = 32;

	/**
	 * Serialises populate so that two loader threads never clear and refill the model at the same
	 * time.
	 */
	private final Object synchronizationLock = new Object();

	/**
	 * panel border
	 */
	RoundedBorder roundedBorder;

	/**
	 * handles the buttons and list activation
	 */
	ActionListener actionListener = new ActionListener() {
		// Dispatches on the event source: the add button and list activation open or add the
		// selection, back climbs one level, home reloads the special folders, and the search
		// button cancels or searches.
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == addSticker) {
				itemSelected(null);
			} else if (e.getSource() == list) {
				itemSelected(null);
			} else if (e.getSource() == backButton) {
				if (currentDirectory != null) {
					Object parent = null;

					if (currentDirectory instanceof File)
						parent = ((File) currentDirectory).getParentFile();
					else if (currentDirectory instanceof ExtendedURL) {
						// The parent is the entry that parseURL stored under this key, so back
						// returns to the listing this entry came from.
						parent = ((ExtendedURL) currentDirectory).get("parent"); //$NON-NLS-1$ 
					}
					

					// A parent that encloses a special folder lies outside the library, so back
					// goes home instead; for a special folder /lib/Images, back yields /lib, which
					// is in the list, so the home list is shown.
					if (parent != null && !specialFoldersParents.contains(parent)){
						populateList(parent);
					} else {
						populateList(null);
					}
				}
			} else if (e.getSource() == homeButton) {
				populateList(null);
			} else if (e.getSource() == searchButton) {
				// While a load is running the search button acts as cancel and starts nothing.
				if (continuePopulation)
					cancelAction();
				else {
					String t = searchField.getText();
					if (t != null && t.length() > 0) {
						populateList(new LibraryQuery(t));
					}
				}
			}
		}
	};

	Color bkgnd;

	/**
	 * sets the enable state of the back control buttons
	 */
	private void updateControls() {
		// Both a null directory and a single-folder home count as home, so the buttons and the
		// label are cleared there.
		boolean test = currentDirectory != null && !currentDirectory.equals(homeDirectory);
		homeButton.setEnabled(test);
		backButton.setEnabled(test);

		if (test) {
			String cdir = ""; //$NON-NLS-1$

			if (currentDirectory instanceof File) {
				cdir = ((File) currentDirectory).getName();

				try {
					if (labelstrings == null)
						labelstrings = new Strings();
					// the folder's label comes from the index of its parent folder
					PropertyResourceBundle rb = new PropertyResourceBundle(new FileInputStream(((File) currentDirectory).getParentFile()
							+ File.separator + "index.properties")); //$NON-NLS-1$
					labelstrings.setResourceBundle(rb);
					if (labelstrings != null) {
						// A folder with no entry in its parent's index, or a parent with no index
						// file (caught below), keeps its plain name.
						String localized = labelstrings.get(cdir);
						if (localized != null)
							cdir = localized;
					}
				} catch (FileNotFoundException fnfe) {
				} catch (IOException e) {
				}
			} else if (currentDirectory instanceof ExtendedURL)
				cdir = ((ExtendedURL) currentDirectory).getName();
			else if (currentDirectory instanceof LibraryQuery) {
				// Search results are labelled with a localized prefix followed by the query text.
				cdir = Messages.getString("LibraryPanel.SearchResultLabel") + ((LibraryQuery) currentDirectory).getQuery(); //$NON-NLS-1$
			}

			currentLabel.setText(cdir);
		} else
			currentLabel.setText(""); //$NON-NLS-1$
	}

	/**
	 * rebuild the folders and show the home list if nothing is open
	 */
	public void update() {
		// The list is reloaded only when home is showing, so an open folder or search stays in
		// place.
		buildFolders();

		if (currentDirectory == null) {
			populateList(null);
		}
	}

	/**
	 * build special folders and add Pics4Learning when it can be reached
	 */
	private void buildFolders() {
		buildSpecialFolders();

		// The remote root category joins the home entries only when subclasses allow it and the
		// one-time host probe succeeded.
		if (isShouldShowPics()) {
			try {
				ExtendedURL eu = new ExtendedURL(new URL(picsCategoryBase));
				eu.put("name", "Pics4Learning"); //$NON-NLS-1$  //$NON-NLS-2$ 
				specialFolders.add(eu);
			} catch (MalformedURLException mue) {
				mue.printStackTrace();
			}
		}
	}

	boolean allowSearching = true;

	/** true to allow pics-4-learning.com to function */
	boolean shouldShowPics = true;

	/** true if config can see pics4learning host */
	boolean picsConnected = false;

	/** used to avoid WWW tests being conducted repeatedly */
	boolean picsConnectionTested = false;

	/**
	 * Read once, when the class loads, into the query bases below; since those are static finals,
	 * later changes to this field do not change them.
	 */
	public static Locale locale = Locale.getDefault();

	public static final String picsQueryBase = "http://www.pics4learning.com/query.xml?&locale=" + locale; //$NON-NLS-1$ 
	public static final String picsCategoryBase = picsQueryBase + "&category=root"; //$NON-NLS-1$ 
	
	/**
	 * time to wait in milliseconds if there's an error connecting
	 */
	public static final long thresholdErrorWait = 2500;

	/**
	 * @param host
	 *            test connection to this host
	 * @return true if able to connect successfully
	 */
	private boolean testConnection(String host) {
		// Any exception, from a malformed address or from a failed connect, gives false; true
		// means only that connect returned without throwing.
		try {
			URL url = new URL(host);
			URLConnection connection = url.openConnection();

			connection.connect();

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * should this library panel show pics.com resources
	 * 
	 * @return true if the config permits pics.com AND the resources are retrievable
	 */
	private final boolean isShouldShowPics() {
		if (!allowPics4Learning())
			return false;

		// The probe runs at most once per panel, and its result is cached in picsConnected for
		// every later call.
		if (!picsConnectionTested) {
			picsConnectionTested = true;
			picsConnected = testConnection("http://www.pics4learning.com"); //$NON-NLS-1$

			if (!picsConnected) {
				String cmsg = conPanel.getMsg();
				if (cmsg == null)
					cmsg = ""; //$NON-NLS-1$
				// The error text is appended only if the message does not already contain it, so
				// it is never repeated.
				if (cmsg.indexOf(PICS_CONNECTION_ERROR) == -1)
					cmsg += PICS_CONNECTION_ERROR;
				conPanel.setMsg(cmsg);
			}
		}

		return picsConnected;
	}

	protected boolean allowSearching() {
		return true;
	}

	protected boolean allowPics4Learning() {
		return true;
	}

	/**
	 * determine if URL is a query
	 * 
	 * @param url
	 * @return true if a query
	 */
	private boolean urlIsQuery(URL url) {
		// Any URL with a '?' counts as a listing to open rather than an item to add; every URL
		// built from the query bases has one.
		String s = url.toString();
		if (s.indexOf("?") != -1) //$NON-NLS-1$
			return true;

		return false;
	}

	/**
	 * build the special (hard-coded) folders here
	 */
	public abstract void buildSpecialFolders();

	/**
	 * Subclasses return false so that only plain files can be dragged out of the list.
	 */
	protected boolean allowDraggingFolders() {
		return true;
	}

	/**
	 * constructor
	 * 
	 * @param frame
	 */
	public LibraryPanel_Org(ApplicationFrame frame) {
		this.frame = frame;
		this.doc = frame.getDocumentManager();
		this.selectionModel = frame.getSelectionModel();

		setBorder(roundedBorder);

		// Has to exist before buildFolders, because a failed host probe writes its message into
		// this panel.
		conPanel = new ConnectionPanel(this);
		buildFolders();

		bkgnd = MiscAWT.getDarkenedBackgroundColor();
		roundedBorder = new RoundedBorder(bkgnd);
		MiscAWT.tintPanel(this, bkgnd);
		setBackground(UIManager.getColor("Panel.background")); //$NON-NLS-1$
		setBorder(roundedBorder);

		// Keeps the computed height but fixes the preferred width at 200.
		Dimension d = getPreferredSize();
		d.width = 200;
		setPreferredSize(d);

		ImageIcon homeIcon = ImageUtilities.getIcon(LibraryPanel_Org.class.getResource("resources/buttonHome.png")); //$NON-NLS-1$
		ImageIcon backIcon = ImageUtilities.getIcon(LibraryPanel_Org.class.getResource("resources/buttonBackArrow.png")); //$NON-NLS-1$

		backButton = new JButton(backIcon);
		homeButton = new JButton(homeIcon);

		backButton.addActionListener(actionListener);
		homeButton.addActionListener(actionListener);

		model = new SortedListModel();

		list = new DragListSticker(this, model);
		list.setCellRenderer(new ListCellRendererUI());
		list.setVisibleRowCount(-1);
		list.setValueIsAdjusting(true);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// With no selection the add button is disabled; otherwise its text reads "open" for a
		// folder or a query URL and "add to page" for anything else.
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int ind = list.getSelectedIndex();

				if (ind < 0)
					addSticker.setEnabled(false);
				else {
					addSticker.setEnabled(true);
					Object sel = list.getSelectedValue();

					if (sel instanceof FileLabel) {
						File file = ((FileLabel) sel).getFile();
						if (file != null) {
							if (file.isDirectory())
								addSticker.setText(OPEN_DIRECTORY);
							else
								addSticker.setText(ADD_TO_PAGE);
						}

						ExtendedURL url = ((FileLabel) sel).getExtendedURL();
						if (url != null) {
							if (urlIsQuery(url.getURL()))
								addSticker.setText(OPEN_DIRECTORY);
							else
								addSticker.setText(ADD_TO_PAGE);
						}
					}

				}
			}
		});

		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				// A double-click with exactly one selected item acts like pressing the add button.
				Object[] ob = list.getSelectedValues();

				if (ob.length != 1)
					return;

				if (me.getClickCount() == 2) {
					actionListener.actionPerformed(new ActionEvent(list, 1001, ob[0].toString()));
					me.consume();
				}
			}
		});

		// Enter with exactly one selected item does the same as the add button.
		list.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent ke) {
				Object[] ob = list.getSelectedValues();

				if (ob.length != 1)
					return;

				if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
					actionListener.actionPerformed(new ActionEvent(list, 1001, ob[0].toString()));
					ke.consume();
				}
			}
		});

		scrollingList = new JScrollPane();
		scrollingList.setViewportView(list);
		scrollingList.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		addSticker = new JButton(OPEN_DIRECTORY);

		addSticker.setEnabled(false);
		addSticker.addActionListener(actionListener);

		searchField = new JTextField();
		// Enter in the field starts a search with its text; empty text is ignored.
		searchField.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}

			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					String t = searchField.getText();
					if (t != null && t.length() > 0) {
						populateList(new LibraryQuery(t));
					}
				}
			}
		});
		searchButton = new JButton(Messages.getString("LibraryPanel.SearchLabel")); //$NON-NLS-1$
		searchButton.addActionListener(actionListener);
		
		// The field takes all the extra width, and the button keeps its natural size.
		JPanel searchPanel = new JPanel(new GridBagLayout());
		GridBagConstraints searchConstraints = new GridBagConstraints();
		searchConstraints.gridheight = 1;
		searchConstraints.gridwidth = 1;
		searchConstraints.gridx = 0;
		searchConstraints.gridy = 0;
		
		searchConstraints.fill = GridBagConstraints.HORIZONTAL;
		searchConstraints.weightx = 1;
		searchPanel.add(searchField, searchConstraints);
		searchConstraints.fill = GridBagConstraints.NONE;
		searchConstraints.weightx = 0;
		searchConstraints.gridx++;
		searchPanel.add(searchButton,searchConstraints);

		JToolBar weeToolbar = new JToolBar();
		weeToolbar.setFloatable(false);
		weeToolbar.setBackground(bkgnd);

		homeButton.setOpaque(false);
		backButton.setOpaque(false);

		weeToolbar.add(homeButton);
		weeToolbar.add(backButton);

		MiscAWT.tintPanel(weeToolbar, bkgnd);
		// Row 0 holds the toolbar, the label (which takes the extra width) and the connection
		// panel; the next row holds the list, spanning three columns and taking all the extra
		// height; then the optional search row and the add button.
		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 3, 0);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;
		add(weeToolbar, gbc);
		gbc.gridx++;
		gbc.weightx = 1;

		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		add(currentLabel, gbc);
		gbc.gridx++;
		gbc.weightx = 0;
		add(conPanel, gbc);
		gbc.insets = new Insets(3, 5, 3, 5);

		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridwidth = 3;
		gbc.weightx = 0;
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.weighty = 1;
		add(scrollingList, gbc);
		// Uses the overridable method, so subclasses can drop the search row.
		if (allowSearching()) {
			gbc.gridy++;
			gbc.weighty = 0;
			add(searchPanel, gbc);
		}
		gbc.gridy++;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;
		add(addSticker, gbc);

		MiscAWT.tintPanel(this, bkgnd);

		// Loads the home list; any exception from starting the loader is ignored.
		try {
			populateList(null);
		} catch (Exception e) {
		}
	}

	/**
	 * populate the list with the given object on a background thread
	 */
	private String populateList(final Object d) {
		// Clears the flag before starting; the new thread sets it again once it runs.
		cancelAction();

		// Order matters: show the busy indicator, set both flags, empty the icon queue, start a
		// fresh icon thread, load, then clear the flags only if this is still the newest loader,
		// so the icon thread exits after draining its queue.
		Runnable updateList = new Runnable() {
			public void run() {
				conPanel.start();
				continuePopulation = true;
				continueToUpdate = true;
				updateIconVector.clear();
				Thread ut = new Thread(updateIconRunnable);
				ut.start();
				populate(d);
				if (populationThread == Thread.currentThread()) {
					continuePopulation = false;
					continueToUpdate = false;
				}
				conPanel.stop();
				updateControls();
			}
		};

		Thread t = new Thread(updateList);
		populationThread = t;
		t.start();
		// Always returns null.
		return null;
	}

	public void cancelAction() {
		continuePopulation = false;
	}

	/**
	 * add elements (directories) to the visual list w/i this panel
	 * 
	 * @param d -
	 *            the directory to populate
	 * @return null
	 */
	private String populate(Object d) {
		// A load cancelled before it takes the lock does nothing, not even clear the list.
		if (!continuePopulation) {
			return null;
		}

		synchronized (synchronizationLock) {
			lastDirectory = currentDirectory;

			list.clearSelection();
			model.removeAllElements();

			Object[] dlist = (Object[]) null;
			Strings directoryStrings = null;

			// HOME_KEY is compared by reference, so only that same string object, or null, selects
			// home.
			if (d == null || d == HOME_KEY) // home
			{
				dlist = specialFolders.toArray();
				currentDirectory = null;

				homeDirectory = null;

				// With exactly one special folder, home shows that folder's contents directly; the
				// nested call takes the lock again, which works because Java monitors are
				// reentrant.
				if (dlist.length == 1) {
					homeDirectory = dlist[0];
					return populate(homeDirectory);
				}
			}

			else if (d instanceof String || d instanceof File) {
				File dir;
				if (d instanceof File)
					dir = (File) d;
				else
					dir = new File((String) d);
				// A missing path or a plain file ends the load with the list already cleared.
				if (!dir.exists())
					return null;

				if (!dir.isDirectory())
					return null;

				dlist = dir.listFiles();
				currentDirectory = dir;

				// An index.properties file is optional; without one, directoryStrings stays null
				// and labels use plain file names.
				try {
					if (strings == null)
						strings = new Strings();

					PropertyResourceBundle rb = new PropertyResourceBundle(new FileInputStream(currentDirectory
							+ File.separator + "index.properties")); //$NON-NLS-1$
					strings.setResourceBundle(rb);
					directoryStrings = strings;
				} catch (FileNotFoundException fnfe) {
				} catch (IOException e) {
				}
			}

			else if (d instanceof ExtendedURL) {
				currentDirectory = d;
				URL url = ((ExtendedURL) d).getURL();

				// Given the model, parseURL adds labels to it directly and returns an empty
				// vector, so dlist stays null and the check below goes by the model's size.
				Vector v = parseURL(url, d, model);

				if (v != null && v.size() > 0)
					dlist = v.toArray();
			} else if (d instanceof LibraryQuery) {
				try {
					currentDirectory = d;
					// The query is lowercased because simpleFileFind compares it with lowercased
					// file names.
					String query = ((LibraryQuery) d).getQuery().toLowerCase();

					Vector v = new Vector();
					foundFiles = new Vector();

					// Given the model, simpleFileFind adds matches straight to it, so foundFiles
					// stays empty and only the remote results reach v.
					for (int i = 0; i < specialFolders.size(); i++)
						if (specialFolders.get(i) instanceof File)
							simpleFileFind((File) specialFolders.get(i), query, model);

					if (foundFiles.size() > 0)
						v.addAll(foundFiles);
					foundFiles.clear();

					if (!continuePopulation)
						return null;

					if (isShouldShowPics()) {
						// The query is URL-encoded as UTF-8 before it is added to the remote
						// search address.
						String s = picsQueryBase + "&query=" + URLEncoder.encode(query, "UTF-8"); //$NON-NLS-1$  //$NON-NLS-2$ 

						Vector pv = parseURL(new URL(s), d, model);
						if (pv != null && pv.size() > 0)
							v.addAll(pv);
					}

					if (v.size() > 0)
						dlist = v.toArray();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (!continuePopulation)
				return null;

			// Nothing found by any branch ends the load here; the loader thread still refreshes
			// the controls afterwards.
			if (dlist == null && model.getSize() <= 0)
				return null;

			// createLabel skips unsupported files, and the rest go into the model in one call.
			if (dlist != null && dlist.length > 0) {
				Vector addToModel = new Vector();

				for (int i = 0; i < dlist.length; i++) {
					FileLabel l = createLabel(dlist[i], directoryStrings);

					if (l != null)
						addToModel.add(l);
				}

				model.addAll(addToModel.toArray());
			}

			if (!continuePopulation)
				return null;

			updateControls();

			// Refreshes the list on the event thread: redraws the cells, drops the selection and
			// scrolls back to the top.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					list.updateUI();
					list.clearSelection();
					list.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
				}
			});

			return null;
		}
	}

	/**
	 * create label for object
	 * 
	 * @param obj
	 *            either a [extended] URL or local file object
	 * @param strings -
	 *            optional strings for labels
	 * @return a filelabel built
	 */
	private FileLabel createLabel(Object obj, Strings strings) {
		// Hidden files and index icons get no label; folders and images always get one; other
		// files only when the combined filter accepts them (graphics, txt or rtf). Every
		// ExtendedURL gets a label. Each label made is queued for the icon thread.
		FileLabel fl = null;
		if (obj instanceof File) {
			File file = (File) obj;
			String name = file.getName();

			if (file.isHidden() || name.equals(FileLabel.INDEX_ICON)) {
				// hidden files and index icons get no label
			}
			else if (file.isDirectory() || ImageUtilities.accepts(file))
				fl = new FileLabel(file, strings);
			else if (combinedFilter.accept(file.getParentFile(), file.getName()))
				fl = new FileLabel(file, strings);
		} else if (obj instanceof ExtendedURL) {
			ExtendedURL url = ((ExtendedURL) obj);
			fl = new FileLabel(url);
		}

		if (fl != null)
			updateIconVector.add(fl);

		if (fl != null) {
			fl.setHorizontalAlignment(JLabel.CENTER);
			fl.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
			fl.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
			return fl;
		}

		return null;
	}

	/**
	 * parse the category/subcategory/image specification into a vector of URLs
	 * 
	 * @param url
	 *            the URL
	 * @param p
	 *            is any parent URL here
	 * @param lm
	 *            placed the newly created labels here
	 * @return a vector of URLs
	 */
	private Vector parseURL(URL url, Object p, SortedListModel lm) {
		// Reads the listing line by line, trimmed, so each tag must begin its own line. Root
		// listings turn category lines into entries; other listings turn subcategory lines into
		// entries under the last category seen; image blocks become item URLs. Each entry keeps p
		// as its "parent". With lm given, labels go into lm; otherwise the URLs are collected and
		// returned. Any error is logged and null is returned, and labels already added stay in lm.
		Vector v = new Vector();

		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
			boolean isRootQuery = url.toString().indexOf("category=root") != -1; //$NON-NLS-1$

			String line = br.readLine();
			String parent = null;

			while (line != null) {
				line = line.trim();

				if (line.startsWith("<category")) //$NON-NLS-1$
				{
					// Remembers the latest category, so that the subcategory lines after it build
					// their URLs with it.
					parent = parseTag(line);
					if (isRootQuery) {
						ExtendedURL eu = new ExtendedURL(new URL(picsQueryBase + "&category=" + parent)); //$NON-NLS-1$
						eu.setName(parent);
						eu.put("parent", p); //$NON-NLS-1$
						if (lm != null) {
							FileLabel fl = createLabel(eu, null);
							if (fl != null)
								lm.add(fl);
						} else
							v.add(eu);
					}
				} else if (line.startsWith("<subcategory")) //$NON-NLS-1$
				{
					String child = parseTag(line);

					if (!isRootQuery) {
						ExtendedURL eu = new ExtendedURL(new URL(picsQueryBase + "&category=" + parent + "&subcategory=" + child)); //$NON-NLS-1$  //$NON-NLS-2$ 
						eu.setName(child);
						eu.put("parent", p); //$NON-NLS-1$

						if (lm != null) {
							FileLabel fl = createLabel(eu, null);
							if (fl != null)
								lm.add(fl);
						} else
							v.add(eu);
					}
				} else if (line.startsWith("<image>")) //$NON-NLS-1$
				{
					String k = ""; //$NON-NLS-1$

					line = br.readLine().trim();
					// Gathers the block's lines, each ended with a newline, up to the closing
					// image tag or the end of the stream.
					while (line != null && !line.startsWith("</image>")) //$NON-NLS-1$
					{
						k = k + line + "\n"; //$NON-NLS-1$
						line = br.readLine();
						if (line != null)
							line = line.trim();
					}

					ExtendedURL eu = parseKeys(k);
					if (eu != null) {
						eu.put("parent", p); //$NON-NLS-1$

						if (lm != null) {
							FileLabel fl = createLabel(eu, null);
							if (fl != null)
								lm.add(fl);
						} else
							v.add(eu);
					}
				}

				line = br.readLine();
			}
			return v;
		} catch (Exception e) {
			ErrorManager.println(e);
		}

		return null;
	}

	/**
	 * Returns the text between the first two double quotes, so name="Animals" gives Animals; with
	 * fewer than two quotes the substring call throws and the result is null.
	 */
	protected String parseTag(String s) {
		try {
			String n = s.substring(s.indexOf("\"") + 1); //$NON-NLS-1$
			n = n.substring(0, n.indexOf("\"")); //$NON-NLS-1$
			return n;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * dissect the keys for a URL
	 * 
	 * @param keys
	 * @return a extended URL
	 */
	private ExtendedURL parseKeys(String keys) {
		// Joins lines until the closing tag of the current key appears, so a value can span lines;
		// "<name>Red fox</name>" stores name=Red fox. Values that begin with the http prefix have
		// spaces replaced by %20. The src value becomes the URL; every key is copied onto it, and
		// name also becomes its display name.
		try {
			Hashtable hashtable = new Hashtable();
			BufferedReader br = new BufferedReader(new StringReader(keys));
			String nextLine = br.readLine();
			String key = null;
			String data = null;
			String s = ""; //$NON-NLS-1$

			while (nextLine != null) {
				s = s + nextLine;
				s = s.trim();

				if (key == null && s.charAt(0) == '<') {
					s = s.substring(1);
					key = s.substring(0, s.indexOf(">")); //$NON-NLS-1$
					s = s.substring(key.length() + 1);
				}

				if (s.indexOf("</" + key + ">") != -1) //$NON-NLS-1$   //$NON-NLS-2$ 
				{
					data = s.substring(0, s.indexOf("</" + key + ">")); //$NON-NLS-1$  //$NON-NLS-2$ 

					if (data.startsWith("http:/")) //$NON-NLS-1$
						data = MiscIO.replaceText(data, " ", "%20"); //$NON-NLS-1$ //$NON-NLS-2$

					hashtable.put(key, data);
					s = ""; //$NON-NLS-1$
					key = null;
				}

				nextLine = br.readLine();
			}

			// the thumbnail size must be numeric
			Integer.parseInt((String) hashtable.get("thumbwidth")); //$NON-NLS-1$
			Integer.parseInt((String) hashtable.get("thumbheight")); //$NON-NLS-1$
			

			// An image with no src yields no entry.
			if (hashtable.get("src") == null) //$NON-NLS-1$
				return null;

			ExtendedURL eu = new ExtendedURL(new URL((String) hashtable.get("src"))); //$NON-NLS-1$
			Enumeration e = hashtable.keys();
			while (e.hasMoreElements()) {
				String k = (String) e.nextElement();
				eu.put(k, hashtable.get(k));
			}
			if (hashtable.get("name") != null) //$NON-NLS-1$
				eu.setName((String) hashtable.get("name")); //$NON-NLS-1$
			return eu;
		} catch (IOException e) {
			ErrorManager.println(e);
			throw new RuntimeException(Messages.getString("LibraryPanel.ImageRetrieveError")); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the same text for every URL.
	 */
	protected String suggetsNameFromURL(URL url) {
		urlIsQuery(url);
		return "Website";
	}

	public void setListFontSize(float s) {
		list.setFont(list.getFont().deriveFont(s));
	}

	/**
	 * Stores the size and rescales existing scaled icons by size/32: 48 gives 1.5 and 16 gives
	 * 0.5. A size of zero or less is stored but leaves existing icons as they are.
	 */
	public void setListIconSize(int s) {
		DEFAULT_ICON_SIZE = s;

		if (DEFAULT_ICON_SIZE > 0) {
			int size = list.getModel().getSize();
			for (int i = 0; i < size; i++) {
				FileLabel item = (FileLabel) list.getModel().getElementAt(i);
				Icon labelIcon = item.getIcon();
				if (labelIcon instanceof ScaledIcon)
					((ScaledIcon) labelIcon).setScale(DEFAULT_ICON_SIZE / 32F);
			}
		}
	}

	/**
	 * an item has been selected
	 * 
	 * @param p2
	 *            defined as DROP point
	 */
	private void itemSelected(Point2D p2) {
		// No selection does nothing. Folders and query URLs are opened in the list; other files
		// and URLs go to fileSelected, with the label text as their name.
		if (list.getSelectedIndex() < 0)
			return;

		Object sel = list.getSelectedValue();

		if (sel instanceof FileLabel) {
			FileLabel label = (FileLabel) sel;
			File file = label.getFile();
			ExtendedURL url = label.getExtendedURL();

			if (file != null) {
				if (file.isDirectory())
					populateList(file);
				else
					fileSelected(label.getText(), file, p2);
			} else if (url != null) {
				if (urlIsQuery(url.getURL()))
					populateList(url);
				else
					fileSelected(label.getText(), url, p2);
			}
		}
	}

	/**
	 * a file or URL has been selected
	 * 
	 * @param obj
	 *            either file or extended URL
	 */
	protected void fileSelected(String name, Object obj, Point2D p2) {
		// Builds visual members from the file or URL, names each after the label and adds them to
		// the frame at the drop point, which is null when the add came from the button or the
		// keyboard. Any exception is swallowed, and nothing is added.
		try {
			VisualMember[] m = (VisualMember[]) null;

			if (obj instanceof File)
				m = VisualMember.createVisualMember((File) obj, null);
			else if (obj instanceof ExtendedURL)
				m = VisualMember.createVisualMember(((ExtendedURL) obj).getURL(), null);

			if (m != null && m.length > 0) {
				if (name != null)
					for (int i = 0; i < m.length; i++) {
						m[i].setName(name);
					}
				
				frame.add(m, p2, 0);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Filled by createLabel on the loader thread and drained by the icon thread; Vector's
	 * synchronized methods let both threads use it.
	 */
	Vector updateIconVector = new Vector(); // labels waiting for their icon
	boolean continueToUpdate = true; // set to false to terminate updateIcon thread

	/** update icons of visible items if possible */
	Runnable updateIconRunnable = new Runnable() {
		// Every 100 ms at most one label gets its icon: the first one not yet updated in the
		// visible range, or else the oldest queued label. The loop ends only when the queue is
		// empty and continueToUpdate is false.
		public void run() {
			boolean updating = true;

			while (updating) {
				int first = list.getFirstVisibleIndex();
				int last = list.getLastVisibleIndex();
				boolean updated = false;

				// getFirstVisibleIndex returns -1 when nothing is visible, and then the queue is
				// used instead.
				if (first >= 0) // possible -1
				{
					for (int i = first; i <= last; i++) {
						FileLabel f = (FileLabel) model.getElementAt(i);
						if (f != null && !f.isUpdated()) {
							f.updateIcon();
							list.repaint();
							updateIconVector.remove(f);
							updated = true;
							// Jumps past the end of the range, so only one icon is loaded per
							// pass.
							i = last + 1;
						}
					}
				}

				if (!updated) {
					if (updateIconVector.size() > 0) {
						FileLabel f = (FileLabel) updateIconVector.get(0);
						if (f != null && !f.isUpdated()) {
							f.updateIcon();
							list.repaint();
							updateIconVector.remove(f);
						}
					} else
					// updating done
					if (!continueToUpdate)
						updating = false;
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					Thread.yield();
				}
			}
		}
	};

	/** A JList with a special Drag Source listener. */
	static class DragListSticker extends DragList {
		Point clickLoc;
		/**
		 * The canvas's drop setting saved when a drag starts and restored when it ends; false when
		 * the canvas is not droppable.
		 */
		boolean vcpDropEnabled;
		final LibraryPanel_Org outer;

		/** Constructor for the object. */
		public DragListSticker(LibraryPanel_Org org, ListModel model) {
			super(model);
			outer = org;
			vcpDropEnabled = true;
		}

		/** A drag gesture has been initiated. */
		public void dragGestureRecognized(DragGestureEvent e) {
			// Remote items that are not queries are first downloaded to a local file, so the
			// transferable always carries a file. If the download throws, the file stays as the
			// label gave it. Folders are draggable only when allowDraggingFolders permits.
			// Dropping onto the canvas is switched on for the drag, and its earlier setting is
			// kept in vcpDropEnabled.
			try {

				// Get the selected object
				Object selected = this.getSelectedValue();

				// Make sure we have a selected object and it is a FileLabel
				if ((selected != null) && (selected instanceof FileLabel)) {
					File file = ((FileLabel) selected).getFile();
					ExtendedURL url = ((FileLabel) selected).getExtendedURL();
					if (url != null && !outer.urlIsQuery(url.getURL())) {
						try {
							file = MiscIO.downloadURL(url.getURL(), null, null);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					if (file != null && (outer.allowDraggingFolders() || file.isFile())) {
						FileTransferable transferable = new FileTransferable(file, MimeTypes.getMimeType(file), false);

						dragSource.startDrag(e, null, transferable, this);

						VisualCanvasPanel vcp = outer.frame.getVisualCanvasPanel();

						if (vcp instanceof DroppableVisualCanvasPanel) {
							vcpDropEnabled = ((DroppableVisualCanvasPanel) outer.frame
									.getVisualCanvasPanel()).isDropEnabled();
							((DroppableVisualCanvasPanel) outer.frame.getVisualCanvasPanel())
									.setDropEnabled(true);
						} else
							vcpDropEnabled = false;
					}
				}
			} catch (InvalidDnDOperationException ex) {
				// A drag that the platform refuses is reported, and nothing else changes.
				System.err.println(ex.getLocalizedMessage());
			}
		}

		public void dragDropEnd(DragSourceDropEvent e) {
			// Puts back the canvas drop setting saved when the drag started.
			VisualCanvasPanel vcp = outer.frame.getVisualCanvasPanel();

			if (vcp instanceof DroppableVisualCanvasPanel) {
				((DroppableVisualCanvasPanel) outer.frame.getVisualCanvasPanel())
						.setDropEnabled(vcpDropEnabled);
			}
		}

		/** Is using drag images over list supported on this platform? */
		private boolean isDragImageSupported() {
			// An absent or non-Boolean property counts as unsupported.
			Object supported = Toolkit.getDefaultToolkit().getDesktopProperty("DnD.isDragImageSupported"); //$NON-NLS-1$
			if (supported != null && supported instanceof Boolean)
				return ((Boolean) supported).booleanValue();

			return false;
		}
	}// End of class DragListSticker

	/**
	 * media set query
	 */
	class LibraryQuery {
		/**
		 * Wrapping the text keeps populate from treating a search as a folder path, which it would
		 * do with a plain String.
		 */
		String query;

		LibraryQuery(String query) {
			this.query = query;
		}

		public String getQuery() {
			return query;
		}
	}

	boolean killFind = false;
	Vector foundFiles;

	/**
	 * recursively find all files matching string
	 * 
	 * @param base
	 *            is base folder to search
	 * @param query
	 *            is matching term
	 * @param lm
	 *            is list of files to return
	 */
	protected void simpleFileFind(File base, String query, SortedListModel lm) {
		// Returns early when cancelled, when the base is null or missing, when there is no query,
		// when foundFiles is null, or when killFind is set.
		if (!continuePopulation)
			return;

		if (base == null)
			return;
		if (!base.exists())
			return;
		if (query == null)
			return;
		if (foundFiles == null)
			return;
		if (killFind)
			return;

		// A file given as the base makes its parent folder the one searched.
		File folder = null;
		if (base.isDirectory())
			folder = base;
		else
			folder = base.getParentFile();

		File[] files = folder.listFiles();
		// listFiles gives null for an unreadable folder, which ends this branch.
		if (files == null)
			return;

		for (int i = 0; i < files.length; i++) {
			// Case-insensitive substring match, given a lowercase query: "cat" matches
			// BlackCat.png because the name is compared as blackcat.png.
			if (files[i].getName().toLowerCase().indexOf(query) != -1) {
				if (lm != null) {
					if (!lm.contains(files[i])) {
						FileLabel fl = createLabel(files[i], null);
						if (fl != null)
							lm.add(fl);
					}
				} else if (!foundFiles.contains(files[i]))
					foundFiles.add(files[i]);
			}

			if (killFind)
				return;

			// Every subfolder is searched whether or not its name matched, to any depth.
			if (files[i].isDirectory())
				simpleFileFind(files[i], query, lm);
		}
	}

	/**
	 * shows a busy indicator while loading and any connection message
	 */
	static class ConnectionPanel extends JPanel {
		/**
		 * Card layout with two cards: "con", a label that shows the connection message as a
		 * tooltip, and "idler", a busy indicator shown while a load runs.
		 */
		String msg;
		JLabel con;
		ImageIcon conIcon;
		JIdler idler;
		final LibraryPanel_Org outer;

		/**
		 * Constructor
		 */
		public ConnectionPanel(LibraryPanel_Org org) {
			super(new CardLayout());
			outer = org;
			msg = null;
			con = new JLabel();
			idler = new JIdler();
			// A blank 15x15 icon gives the otherwise empty label an area to hover over for its
			// tooltip.
			conIcon = new EmptyIcon(15, 15);

			add(con, "con"); //$NON-NLS-1$
			add(idler, "idler"); //$NON-NLS-1$

			con.setVisible(false);
		}

		public String getMsg() {
			return msg;
		}

		/**
		 * A non-empty message is wrapped in HTML with each newline turned into a line break and
		 * shown as the tooltip; null or empty text hides the label.
		 */
		public void setMsg(String msg) {
			this.msg = msg;

			if (msg != null && msg.length() > 0) {
				String html = "<html>" + msg + "</html>"; //$NON-NLS-1$ //$NON-NLS-2$
				html = MiscIO.replaceText(html, "\n", "<br>", true); //$NON-NLS-1$  //$NON-NLS-2$ 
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
		 * Shows the busy card and starts its animation; the loader thread calls this at the start
		 * of each load.
		 */
		public void start() {
			CardLayout cl = (CardLayout) this.getLayout();
			cl.show(this, "idler"); //$NON-NLS-1$
			idler.start();
		}

		/**
		 * Switches back to the message card and stops the animation once the load ends.
		 */
		public void stop() {
			CardLayout cl = (CardLayout) this.getLayout();
			cl.show(this, "con"); //$NON-NLS-1$
			idler.stop();
		}
	}
}
