/*
 * Runs a Swing editor for translating property resources: a sorted list of keys on the left, and
 * on the right the original text, the translation for the chosen language and a comment. Opening
 * reads a file or folder into a PropertiesManager on a worker thread, then queues the list build
 * and setupUI on the event thread. Saving and exporting write the data back through
 * WriteProperties on another worker thread. The state shared by these paths is currentProperties,
 * currentKey, currentLanguage and dirtyProject. saveKey copies the text areas into the shown key's
 * table before the selection, the language or the file changes, and dirtyProject marks edits not
 * yet written. Menu items and toolbar buttons go through three listeners: one for file and
 * navigation commands, one for search and one for the Settings menu.
 */
package com.t4l.translate;

import com.t4l.OSTricks;
import com.t4l.doc.DocumentOpener;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.plaf.ListCellRendererUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.window.WindowManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Implements DocumentOpener through openDocument(File), which opens the given file with no key
 * selected.
 */
public class Translate extends javax.swing.JFrame implements DocumentOpener {
	/**
	 * Passed to SessionManager.initialize in main.
	 */
	public static final float version = 0.01f;

	/* Top menu */
	// File menu
	JMenu fileMenu = new JMenu("File");

	JMenuItem openMenuItem = new JMenuItem("Open");

	JMenuItem openDirectoryMenuItem = new JMenuItem("Open from Folder");

	JMenuItem saveMenuItem = new JMenuItem("Save");

	/**
	 * Reopens the file stored under last.file and selects the row stored under last.key.index; it
	 * is disabled at startup when no file is stored.
	 */
	JMenuItem resumeTranslation = new JMenuItem("Resume Translation");

	RecentDocumentMenu recentDocuments;

	// Export menu
	JMenu exportToJar = new JMenu("Export to JAR");

	JMenuItem exportAllToJarMenuItem = new JMenuItem("Export All");

	JMenuItem exportCurrentToJarMenuItem = new JMenuItem("Export Current Language");

	JMenu exportToFolder = new JMenu("Export to Folder");

	JMenuItem exportAllToFolderMenuItem = new JMenuItem("Export All");

	JMenuItem exportCurrentToFolderMenuItem = new JMenuItem("Export Current Language");

	JMenuItem exitMenuItem = new JMenuItem("Exit");

	// Settings menu
	JMenu settingsMenu = new JMenu("Settings");

	/**
	 * When checked, loadListSafe lists only keys whose text for the current language is null or
	 * empty; it has no effect while the default language is shown.
	 */
	JCheckBoxMenuItem showOnlyEmptyKeys; // Initialized below

	JMenuItem searchMenuItem = new JMenuItem("Find");

	JMenuItem searchAgainMenuItem = new JMenuItem("Find Again");

	JMenuItem clearSearchMenuItem = new JMenuItem("Clear Search");

	/**
	 * Checked while currentLanguage is null; choosing it returns to the default view, where the
	 * original and comment are edited instead of a translation.
	 */
	JCheckBoxMenuItem defaultLanguage; // Initialized below

	JMenuItem addLanguageMenuItem; // Initialized below

	/**
	 * Creates a sibling key ending in .keys for the selected key.
	 */
	JMenuItem addSearchKeys; // Initialized in constructor

	/**
	 * Creates a sibling key ending in .keys for every key that lacks one.
	 */
	JMenuItem addSearchKeyAll; // Initialized in constructor

	// Navigation menu
	JMenu navigationMenu = new JMenu("Navigation");

	JMenuItem nextMenuItem = new JMenuItem("Next Key");

	JMenuItem prevMenuItem = new JMenuItem("Previous Key");

	/* Toolbar */
	HorizontalToolbar toolbar;

	ToolbarButton openButton;

	ToolbarButton saveButton;

	ToolbarButton prevButton;

	ToolbarButton nextButton;

	ToolbarButton googleButton;

	FeedbackMonitor feedbackMonitor;

	JDialog progressDialog;

	/**
	 * Holds one PropertiesLabel per listed key, in case-insensitive key order; loadListSafe
	 * rebuilds it.
	 */
	DefaultListModel model;

	// Main UI widgets
	JList keys;

	/**
	 * Shows the original text; it is editable only while no language is chosen.
	 */
	JTextArea originalArea;

	/**
	 * Shows the translation for currentLanguage; it is editable only while a language is chosen.
	 */
	JTextArea textArea;

	/**
	 * Shows the key's comment; it is editable only while no language is chosen.
	 */
	JTextArea commentArea;

	JScrollPane keysPane;

	JScrollPane originalPane;

	JScrollPane textPane;

	JScrollPane commentPane;

	// Status bar
	JLabel statusLabel = new JLabel(" ");

	/**
	 * Shows the number of listed keys, followed by the total number of keys in parentheses.
	 */
	JLabel keyStatusLabel = new JLabel(" ");

	// Search
	String searchString = "";

	/**
	 * Zero-based rank of the match to select among all matching rows; 0 picks the first matching
	 * key and 1 the second.
	 */
	int searchIndex = 0;

	/**
	 * These flags choose what searchKeys matches against: the list label, the name and basename
	 * entries, and the other entries. The last flag says whether case is ignored.
	 */
	boolean searchLabels = true;

	boolean searchKeys = false;

	boolean searchValues = true;

	boolean searchIgnoreCase = true;

	SearchPanel searchPanel = new SearchPanel();

	SearchDialogPanel searchDialogPanel = new SearchDialogPanel();

	/* Add Language dialog */
	NewLanguagePanel newLanguagePanel = new NewLanguagePanel();

	/* Messages & Properties */
	PropertiesManager currentProperties = null;

	/**
	 * The file last opened. Plain saves write here, and exports derive their suggested name from
	 * it.
	 */
	File currentFile = null;

	// If this value is null, that means for formatting purposes,
	// default to the original text.
	String currentLanguage = null;

	/**
	 * Dispatches file and navigation commands by comparing the event source with each menu item
	 * and toolbar button. Export items pass a null file, so saveFile asks for a destination.
	 */
	ActionListener actionListener = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Main or Toolbar Open
			Object obj = e.getSource();
			if ((obj == openButton)
				|| (obj == openMenuItem)) {
				loadFile(false);
			} else if (obj == openDirectoryMenuItem) {
				loadFile(true);
			} else if ((obj == saveButton)
						|| (obj == saveMenuItem)) {
				// A plain save writes every language back to the opened file.
				saveFile(currentFile, false, null);
			} else if (obj == resumeTranslation) {
				resumeTranslation();
			} else if (obj == exportAllToJarMenuItem) {
				saveFile(null, false, null);
			} else if (obj == exportCurrentToJarMenuItem) {
				// While the default is shown, exporting the current language passes
				// PropertiesManager.DEFAULT_LANGUAGE. A null language is what the Export All items
				// pass.
				String xl = currentLanguage;
				if (xl == null) {
					xl = PropertiesManager.DEFAULT_LANGUAGE;
				}
				saveFile(null, false, xl);
			} else if (obj == exportAllToFolderMenuItem) {
				saveFile(null, true, null);
			} else if (obj == exportCurrentToFolderMenuItem) {
				String xl = currentLanguage;
				if (xl == null) {
					xl = PropertiesManager.DEFAULT_LANGUAGE;
				}
				saveFile(null, true, xl);
			} else if ((obj == prevButton)
						|| (obj == prevMenuItem)) {
				navList(-1);
			} else if ((obj == nextButton)
						|| (obj == nextMenuItem)) {
				navList(1);
			} else if (obj == googleButton) {
				checkGoogle();
			} else if (obj == exitMenuItem) {
				exit();
			}
		}

	};

	private void navList(int steps) {
		// Moves the selection by the given number of steps; a move before the first or past the
		// last key is ignored.
		int i = keys.getSelectedIndex() + steps;
		// For example, with row 3 selected and 10 rows, a step of 1 selects row 4. With nothing
		// selected the index is -1, so Next selects row 0 and Previous (-2) does nothing.
		if ((i >= 0) && (i < model.getSize())) {
			keys.setSelectedIndex(i);
			keys.ensureIndexIsVisible(i);
		}
	}

	/**
	 * Main Frame Constructor.
	 */
	public Translate() {
		// The toolbar is created first because its init fills in the button fields, such as
		// googleButton, that setupUI and actionListener use. The listeners attached in this body
		// are field initializers, which run before it, so they are already set.
		super("Translate");

		// Setup Toolbar
		toolbar = new HorizontalToolbar(this);

		// Setup recent docs menu
		recentDocuments = new RecentDocumentMenu(this, 25);

		// Setup the SearchPanel
		searchPanel.addActionListener(searchListener);
		searchPanel.setVisible(false);

		// Setup menus

		JMenuBar menuBar = new JMenuBar();

		// File menu
		fileMenu.add(openMenuItem);
		fileMenu.add(openDirectoryMenuItem);
		fileMenu.add(recentDocuments);
		fileMenu.add(resumeTranslation);
		// If no last file is recorded, disable the resume item.
		if (PreferenceManager.roaming.getFile("last.file", null) == null) {
			resumeTranslation.setEnabled(false);
		}
		fileMenu.add(saveMenuItem);
		fileMenu.addSeparator();
		exportToJar.add(exportAllToJarMenuItem);
		exportToJar.addSeparator();
		exportToJar.add(exportCurrentToJarMenuItem);
		exportToFolder.add(exportAllToFolderMenuItem);
		exportToFolder.addSeparator();
		exportToFolder.add(exportCurrentToFolderMenuItem);
		fileMenu.add(exportToJar);
		fileMenu.add(exportToFolder);
		if (OSTricks.usingWindows) { // Only Windows gets its own exit menu item
			fileMenu.addSeparator();
			fileMenu.add(exitMenuItem);
			exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, Event.ALT_MASK));
		}

		// Navigation Menu
		navigationMenu.add(searchMenuItem);
		navigationMenu.add(searchAgainMenuItem);
		navigationMenu.addSeparator();
		navigationMenu.add(nextMenuItem);
		navigationMenu.add(prevMenuItem);
		// Search and key navigation stay disabled until setupUI runs after the first file is
		// loaded.
		searchMenuItem.setEnabled(false);
		searchAgainMenuItem.setEnabled(false);
		nextMenuItem.setEnabled(false);
		prevMenuItem.setEnabled(false);

		openMenuItem.setMnemonic(KeyEvent.VK_O);
		saveMenuItem.setMnemonic(KeyEvent.VK_S);
		// Uses the platform's menu shortcut modifier, so each accelerator below follows the local
		// convention.
		int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		openMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, shortcutKeyMask));
		// Adding Shift to the open shortcut opens from a folder instead.
		openDirectoryMenuItem
			.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, shortcutKeyMask + ActionEvent.SHIFT_MASK));
		saveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, shortcutKeyMask));
		// Shortcut+Enter and Shortcut+Backspace step to the next and previous key.
		nextMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, shortcutKeyMask));
		prevMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, shortcutKeyMask));

		openMenuItem.addActionListener(actionListener);
		openDirectoryMenuItem.addActionListener(actionListener);
		saveMenuItem.addActionListener(actionListener);
		resumeTranslation.addActionListener(actionListener);
		exportAllToJarMenuItem.addActionListener(actionListener);
		exportCurrentToJarMenuItem.addActionListener(actionListener);
		exportAllToFolderMenuItem.addActionListener(actionListener);
		exportCurrentToFolderMenuItem.addActionListener(actionListener);
		exitMenuItem.addActionListener(actionListener);
		nextMenuItem.addActionListener(actionListener);
		prevMenuItem.addActionListener(actionListener);

		menuBar.add(fileMenu);
		menuBar.add(settingsMenu);
		menuBar.add(navigationMenu);
		setJMenuBar(menuBar);

		// Create labels
		JLabel keysLabel = new JLabel("Keys:");

		JLabel origLabel = new JLabel("Original: ");

		JLabel textLabel = new JLabel("Text:");

		JLabel commentLabel = new JLabel("Comment:");

		// Setup left column
		model = new DefaultListModel();
		keys = new JList(model);
		keys.setVisibleRowCount(-1);
		keys.setValueIsAdjusting(true);
		keys.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		keys.setCellRenderer(new TranslateListCellRendererUI(true, 2));
		keys.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				int ind = keys.getSelectedIndex();
				// Only PropertiesLabel selections load a key. The stored index is the row in the
				// list as currently filtered, and resumeTranslation passes it back to
				// openDocument.
				if (ind >= 0) {
					Object sel = keys.getSelectedValue();
					if (sel instanceof PropertiesLabel) {
						PropertiesLabel o = (PropertiesLabel) sel;
						loadKey(o.key);
						PreferenceManager.roaming.setInt("last.key.index", keys.getSelectedIndex());
					}
				}
			}

		});

		keysPane = new JScrollPane();
		keysPane.setViewportView(keys);
		keysPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		keysPane.setPreferredSize(new Dimension(200, 400));
		keysPane.setMinimumSize(new Dimension(100, 400));

		// Setup right column
		Dimension dim = new Dimension(400, 100);
		// The three text panes share these preferred and minimum sizes.
		Dimension min = new Dimension(200, 100);
		originalArea = new JTextArea();
		originalArea.setLineWrap(true);
		originalArea.setWrapStyleWord(true);
		originalPane = new JScrollPane();
		originalPane.setViewportView(originalArea);
		originalPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		originalPane.setPreferredSize(dim);
		originalPane.setMinimumSize(min);

		textArea = new JTextArea();
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textPane = new JScrollPane();
		textPane.setViewportView(textArea);
		textPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		textPane.setPreferredSize(dim);
		textPane.setMinimumSize(min);

		commentArea = new JTextArea();
		commentArea.setLineWrap(true);
		commentArea.setWrapStyleWord(true);
		commentPane = new JScrollPane();
		commentPane.setViewportView(commentArea);
		commentPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		commentPane.setPreferredSize(dim);
		commentPane.setMinimumSize(min);

		// Setup settings menu
		showOnlyEmptyKeys = new JCheckBoxMenuItem("Show only Empty");
		// The Settings items all go to languageActionListener; setupUI later places them into the
		// rebuilt Settings menu.
		showOnlyEmptyKeys.addActionListener(languageActionListener);

		defaultLanguage = new JCheckBoxMenuItem("Default");
		defaultLanguage.setSelected(true);
		defaultLanguage.addActionListener(languageActionListener);

		addLanguageMenuItem = new JMenuItem("Add Language");
		addLanguageMenuItem.addActionListener(languageActionListener);

		addSearchKeys = new JMenuItem("Add Keywords");
		addSearchKeys.addActionListener(languageActionListener);
		addSearchKeys.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, shortcutKeyMask));

		addSearchKeyAll = new JMenuItem("Add Keywords to All");
		addSearchKeyAll.addActionListener(languageActionListener);

		// Setup Navigation menu
		searchMenuItem.addActionListener(searchListener);
		searchMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, shortcutKeyMask));
		searchAgainMenuItem.addActionListener(searchListener);
		searchAgainMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, shortcutKeyMask));
		clearSearchMenuItem.addActionListener(languageActionListener);

		// Assemble the main UI
		Container container = getContentPane();
		// The frame is a grid: the toolbar spans two columns in row 0, the split pane is in row 1,
		// the key count and basename labels are in row 2, and the hidden search panel is in row 3.
		GridBagLayout gbl = new GridBagLayout();
		container.setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();

		// Assemble the left side UI
		JPanel leftPanel = new JPanel(new GridBagLayout());
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		leftPanel.add(keysLabel, gbc);
		// The label keeps its height while the key list takes all extra vertical space.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridy++;
		gbc.weighty = 1.0;
		leftPanel.add(keysPane, gbc);

		// Assemble the right side UI
		JPanel rightPanel = new JPanel(new GridBagLayout());
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		// All right-side components sit in column 1 of their own panel. The scroll panes get
		// weighty 1.0, so the three text areas share extra height while the labels keep theirs.
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		rightPanel.add(origLabel, gbc);

		gbc.gridy++;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		rightPanel.add(originalPane, gbc);

		gbc.gridy++;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		rightPanel.add(textLabel, gbc);

		gbc.gridy++;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		rightPanel.add(textPane, gbc);

		gbc.gridy++;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		rightPanel.add(commentLabel, gbc);

		gbc.gridy++;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		rightPanel.add(commentPane, gbc);

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel);
		splitPane.setOneTouchExpandable(true);
		// Starts the divider at the key pane's preferred width of 200.
		splitPane.setDividerLocation(200);

		// Assemble the main UI
		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 2;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;

		container.add(toolbar, gbc);

		gbc.gridy++;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;

		container.add(splitPane, gbc);

		gbc.gridx = 0;
		gbc.gridy++;
		gbc.anchor = GridBagConstraints.WEST;
		// The key count sits at the left of the status row and the current key's basename at the
		// right.
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		container.add(keyStatusLabel, gbc);
		gbc.gridx++;
		gbc.anchor = GridBagConstraints.EAST;
		container.add(statusLabel, gbc);

		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(1, 1, 1, 1);
		// The search panel stays hidden until Find is chosen and hides again on its close event.
		container.add(searchPanel, gbc);

		// Closing the window goes through exit() so changes can be saved
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				// Routes window closing through the same save prompt as the Exit item.
				exit();
			}

		});

		// Initialize the feedback dialog
		feedbackMonitor = new FeedbackMonitor("", 0, 100);
		// One progress dialog is reused for loading and saving; its title and note are set each
		// time.
		progressDialog = feedbackMonitor.createDialog(this, "", 1000L);
	}

	/**
	 * Handles the Find menu items and the SearchPanel's own events, keeping searchString and
	 * searchIndex in step. searchKeys returns false when no match of the requested rank exists,
	 * and each branch then undoes its index change, so the index stays on the last match found.
	 */
	ActionListener searchListener = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == searchMenuItem) {
				searchPanel.setVisible(true);
				// Opening Find takes any text already in the panel; empty text resets the rank to
				// the first match.
				searchString = searchPanel.getText();
				if (searchString.length() == 0) {
					searchIndex = 0;
				}
				searchAgainMenuItem.setEnabled(searchString.length() > 0);
			} else if (e.getSource() == searchAgainMenuItem) {
				if (searchString.length() > 0) {
					searchIndex++;
					if (!searchKeys()) {
						searchIndex--;
					}
				}
			} else if (e.getSource() == searchPanel) {
				int id = e.getID();
				if (id == SearchPanel.CLOSE_EVENT) {
					searchPanel.setVisible(false);
					searchString = "";
					searchAgainMenuItem.setEnabled(false);
				} else if (id == SearchPanel.CHANGE_SEARCH_EVENT) {
					// A changed phrase keeps the current rank. With searchIndex 2, the third row
					// that matches the new phrase is selected.
					searchString = searchPanel.getText();
					if (searchString.length() == 0) {
						searchIndex = 0;
					}
					searchAgainMenuItem.setEnabled(searchString.length() > 0);
					if (searchString.length() > 0) {
						if (!searchKeys()) {
							searchPanel.setAlertMessage("Phrase not found.");
							searchPanel.setAlertVisible(true);
						} else {
							searchPanel.setAlertVisible(false);
						}
					}
				} else if (id == SearchPanel.NEXT_EVENT) {
					if (searchString.length() > 0) {
						searchIndex++;
						if (!searchKeys()) {
							searchIndex--;
						}
					}
				} else if (id == SearchPanel.PREVIOUS_EVENT) {
					if (searchString.length() > 0) {
						searchIndex--;
						// Previous stops at the first match: the rank is clamped to 0 before
						// searching again.
						if (searchIndex < 0) {
							searchIndex = 0;
						}
						if (!searchKeys()) {
							searchIndex++;
						}
					}
				}
			}
		}

	};

	/**
	 * The key whose data is shown in the text areas, or null. saveKey writes the areas back into
	 * this key's table before it changes.
	 */
	Object currentKey;

	/**
	 * Searches through the keys to find the current search string in the translation fields.
	 */
	private boolean searchKeys() {
		// The search string is compiled as a regular expression, so characters such as . or * keep
		// their pattern meaning. For case-insensitive search, both the pattern and the text are
		// lowercased.
		Pattern pattern = null;
		if (searchIgnoreCase) {
			pattern = Pattern.compile(searchString.toLowerCase());
		} else {
			pattern = Pattern.compile(searchString);
		}
		int matchCount = 0;
		// Only rows in the model are searched, so keys hidden by the empty-only filter never
		// match.
		for (int i = 0; i < model.size(); i++) {
			PropertiesLabel pl = (PropertiesLabel) model.get(i);
			Hashtable t = pl.value;
			Object[] list = t.keySet().toArray();
			// A row's text is its label, then the name and basename entries when searchKeys is
			// set, then every other non-null entry when searchValues is set, each followed by a
			// space.
			String s = "";
			if (searchLabels) {
				s += pl.getText() + " ";
			}
			for (int j = 0; j < list.length; j++) {
				if (searchKeys) {
					if ((t.get(list[j]) != null) && (list[j].equals(PropertiesManager.NAME_KEY)
						|| list[j].equals(PropertiesManager.BASENAME_KEY))) {
						s += t.get(list[j]).toString() + " ";
					}
				}
				if (searchValues && (t.get(list[j]) != null) && (!list[j].equals(PropertiesManager.NAME_KEY))
					&& (!list[j].equals(PropertiesManager.BASENAME_KEY))) {
					s += t.get(list[j]).toString() + " ";
				}
			}
			if (searchIgnoreCase) {
				s = s.toLowerCase();
			}
			Matcher matcher = pattern.matcher(s);
			if (matcher.find()) {
				matchCount++;
				// Counts matching rows and selects the one whose count first exceeds searchIndex.
				// With searchIndex 1, the second matching row is selected.
				if (matchCount > searchIndex) {
					keys.setSelectedIndex(i);
					keys.ensureIndexIsVisible(i);

					return true;
				}
			}
		}

		return false;
	}

	private void resumeTranslation() {
		File o = PreferenceManager.roaming.getFile("last.file", null);
		// The -1 default leaves no row selected after loading.
		int i = PreferenceManager.roaming.getInt("last.key.index", -1);
		if (o.exists() && o.canRead()) {
			openDocument(o, i);
		} else {
			throw new RuntimeException("Unable to resume with file: " + o.getAbsolutePath());
		}
	}

	private void checkForSave() {
		// Check to see if we need to save the current file
		saveKey(currentKey);
		// The shown edits were stored just above so that dirtyProject reflects them before the
		// question is asked.
		if ((currentFile != null) && (dirtyProject)) {
			int n = JOptionPane.showConfirmDialog(this, "Save changes to current translation?", "Save Changes",
					JOptionPane.YES_NO_OPTION);
			if (n == JOptionPane.YES_OPTION) {
				// saving is set here, before the worker thread starts, so the wait loop cannot see
				// false and return before the write begins. The loop polls every 50 ms until
				// saveFile clears the flag.
				saving = true;
				saveFile(currentFile, false, null);
				while (saving) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						Thread.yield();
					}
				}
				// A failed write leaves the project dirty, so ask again.
				if (dirtyProject) {
					checkForSave();
				}
			}
		}
	}

	/**
	 * Offers to save unsaved changes, waiting for any save to finish, before ending the process.
	 */
	protected void exit() {
		checkForSave();
		System.exit(0);
	}

	/**
	 * Shows the given key after saving the previous one; null clears the areas and leaves no key
	 * shown. The translation area is filled only when a language is chosen, and the status bar
	 * shows the key's basename entry.
	 */
	private void loadKey(Object key) {
		// Check to see if we have a valid key.
		if (currentKey != null) {
			saveKey(currentKey); // Save the current state
		}
		currentKey = key;
		originalArea.setText("");
		commentArea.setText("");
		textArea.setText("");
		if (currentKey == null) {
			return;
		}

		// Get the reference to the hash
		Hashtable t = (Hashtable) currentProperties.get(currentKey);

		// Load the data for the selected key
		originalArea.setText((String) t.get(PropertiesManager.ORIGINAL_KEY));
		commentArea.setText((String) t.get(PropertiesManager.COMMENT_KEY));
		if (currentLanguage != null) {
			textArea.setText((String) t.get(currentLanguage));
		}
		statusLabel.setText((String) t.get(PropertiesManager.BASENAME_KEY));
	}

	/**
	 * Saves the edited text of the given key to its hash table.
	 */
	private void saveKey(Object key) {
		// Nothing is written unless one of the three areas differs from its stored value, with
		// missing values compared as empty text. With no language chosen, the translation compares
		// as empty, which matches the translation area that loadKey cleared.
		if (key == null) {
			return;
		}
		Hashtable t = (Hashtable) currentProperties.get(key);
		if (t == null) {
			return;
		}
		// Check to see if there is a change
		String originalText = (String) t.get(PropertiesManager.ORIGINAL_KEY);
		String commentText = (String) t.get(PropertiesManager.COMMENT_KEY);
		String textText = "";
		if (currentLanguage != null) {
			textText = (String) t.get(currentLanguage);
		}
		if (originalText == null) {
			originalText = "";
		}
		if (commentText == null) {
			commentText = "";
		}
		if (textText == null) {
			textText = "";
		}
		if ((!originalArea.getText().equals(originalText)) || (!commentArea.getText().equals(commentText))
			|| (!textArea.getText().equals(textText))) {
			// Any difference marks the project dirty and copies every shown field into the table,
			// unchanged ones included.
			dirtyProject = true;
			// Copy the data in to the table
			t.put(PropertiesManager.ORIGINAL_KEY, originalArea.getText());
			t.put(PropertiesManager.COMMENT_KEY, commentArea.getText());
			if (currentLanguage != null) {
				t.put(currentLanguage, textArea.getText());
			}
		}
	}

	private void makeSearchKeysAll() {
		Set keySet = currentProperties.keySet();
		// The keys are copied into a Vector first because makeSearchKey adds entries to
		// currentProperties while the loop runs.
		Vector v = new Vector();
		v.addAll(keySet);
		for (int i = 0; i < v.size(); i++) {
			makeSearchKey(v.get(i));
		}
	}

	/**
	 * Adds a new search key for the specified key
	 */
	private boolean makeSearchKey(Object key) {
		// Returns false without change for a null or unknown key, a key already ending in .keys,
		// or a key whose sibling exists. For menu.open it adds menu.open.keys with the same
		// basename, the name plus .keys and an empty original, and marks the project dirty.
		if (key == null) {
			return false;
		}
		Hashtable t = (Hashtable) currentProperties.get(key);
		if (t == null) {
			return false;
		}
		if (key.toString().endsWith(".keys")) {
			return false;
		}
		String searchKey = key.toString() + ".keys";
		if (currentProperties.get(searchKey) != null) {
			return false;
		}
		Hashtable n = new Hashtable();
		n.put(PropertiesManager.BASENAME_KEY, t.get(PropertiesManager.BASENAME_KEY));
		n.put(PropertiesManager.NAME_KEY, t.get(PropertiesManager.NAME_KEY) + ".keys");
		n.put(PropertiesManager.ORIGINAL_KEY, "");
		currentProperties.addEntry(searchKey, n);
		dirtyProject = true;
		return true;
	}

	/**
	 * True when edits have been copied into currentProperties since the last load or successful
	 * save.
	 */
	boolean dirtyProject = false;

	/**
	 * A single chooser is shared by both open commands and keeps its state between them.
	 */
	JFileChooser fileChooser = new JFileChooser();

	/* DocumentOpener Methods */

	@Override
	public void openDocument(final File file) {
		// Opens with no key selected.
		openDocument(file, -1);
	}

	/**
	 * Loads on a new thread: after offering to save the previous project, it clears the list,
	 * shows the progress dialog, replaces currentProperties, reads the file into it and resets
	 * dirtyProject. The list build and setupUI are both queued with invokeLater, so they run in
	 * that order on the event thread; index picks the row to select, or -1 for none.
	 */
	public void openDocument(final File file, final int index) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				PreferenceManager.roaming.setString("last.directory", file.getParent());

				checkForSave();

				feedbackMonitor.setIndeterminate(true);
				feedbackMonitor.setNote("Loading: " + file.getName());
				feedbackMonitor.setCancelButtonVisible(false);
				progressDialog.setTitle("Loading");
				progressDialog.show();
				// currentKey is cleared first so that loadKey(null) does not try to save the old
				// key.
				currentKey = null;
				currentProperties = new PropertiesManager();
				keys.clearSelection();
				keys.removeAll();
				model.removeAllElements();
				loadKey(null);

				currentFile = file;

				long start = System.currentTimeMillis();
				ReadProperties reader = new ReadProperties();
				reader.load(currentFile, currentProperties);

				progressDialog.hide();

				// Freshly loaded data counts as unchanged.
				dirtyProject = false;

				RecentDocumentMenu.documentOpened(file);

				loadList(index);

				// setupUI renews the list's UI, so it runs on the event thread after the list is built.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						setupUI();
					}

				});
			}

		};
		Thread t = new Thread(runnable);
		t.start();

	}

	private void loadFile(boolean directory) {
		// Starts the chooser in the folder of the last opened document when one was recorded.
		String last = PreferenceManager.roaming.getString("last.directory", null);
		if (last != null) {
			fileChooser.setCurrentDirectory(new File(last));
		}
		// Open from Folder accepts only folders; plain Open accepts both files and folders.
		if (directory) {
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		} else {
			fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		}
		if (fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File f = fileChooser.getSelectedFile();
		if (f == null) {
			return;
		}

		openDocument(f);
	}

	/**
	 * True while a save thread writes; checkForSave waits for it to turn false.
	 */
	boolean saving = false;

	/**
	 * Saves the current properties to the given file, or asks for a destination when it is null.
	 */
	private void saveFile(final File file, final boolean folder, final String language) {
		// Writes on a new thread. A null file means an export: the user picks a jar file or a
		// folder, suggested from the current file's name plus Properties, and the third flag
		// passed to write is false; for a plain save it is true. A null language writes all
		// languages, otherwise only that one.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				// Make sure the current key's data is saved first
				if (currentKey != null) {
					saveKey(currentKey);
				}
				File f = file;
				boolean addOldJarResources = true;
				if (f == null) {
					String sug = MiscIO.getFileNameWithoutSuffix(currentFile.getName()) + " Properties";
					if (folder) {
						f = MiscIO.saveFolderDialog(null, Translate.this, "Export to Folder", sug);
					} else {
						f = MiscIO.saveFileDialog(null, Translate.this, sug, "jar");
					}
					addOldJarResources = false;
					if (f == null) {
						// Cancelling the dialog ends here without touching saving or dirtyProject.
						return;
					}
					// WriteProperties writes into a folder only if it exists
					if (folder) {
						f.mkdirs();
					}
				}
				feedbackMonitor.setIndeterminate(true);
				feedbackMonitor.setNote("Saving: " + f.getName());
				feedbackMonitor.setCancelButtonVisible(false);
				progressDialog.setTitle("Saving");
				progressDialog.show();
				long start = System.currentTimeMillis();
				saving = true;
				WriteProperties writer = new WriteProperties(f.getAbsolutePath());
				boolean written = false;
				try {
					writer.write(currentProperties, false, addOldJarResources, language);
					written = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				progressDialog.hide();
				if (written) {
					// Only a successful write records last.file for Resume Translation and clears
					// the dirty flag.
					PreferenceManager.roaming.setFile("last.file", currentFile);
					dirtyProject = false;
				}
				// Cleared even when writing failed, so a waiting checkForSave never hangs; the
				// project is marked clean only after a successful write.
				saving = false;
				System.out.println("Save took: " + (System.currentTimeMillis() - start) + "ms");
			}

		};
		Thread t = new Thread(runnable);
		t.start();
	}

	private void loadList() {
		loadList(-1);
	}

	/**
	 * Queues the rebuild on the event thread, because callers such as openDocument's worker thread
	 * are not on it.
	 */
	private void loadList(final int selectIndex) {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				loadListSafe(selectIndex);
			}

		};
		SwingUtilities.invokeLater(r);
	}

	/**
	 * Rebuilds the model from all keys sorted case-insensitively, then selects selectIndex if it
	 * is a valid row. The count label shows listed keys, then all keys: 12 (40) when the
	 * empty-only filter hides 28 keys.
	 */
	private void loadListSafe(int selectIndex) {
		keys.clearSelection();
		keys.removeAll();
		model.removeAllElements();
		loadKey(null);
		// Insert the list items. For the respective language.
		int ctr = 0;
		Vector v = new Vector(currentProperties.keySet());
		Collections.sort(v, new CaseInsensitiveComparator());
		Iterator it = v.iterator();
		while (it.hasNext()) {
			boolean add = true;
			Object o = it.next();
			Hashtable h = (Hashtable) currentProperties.get(o);
			if (showOnlyEmptyKeys.isSelected()) {
				// The filter applies only with a language chosen; with the default view every key
				// is listed.
				if (currentLanguage != null) {
					Object c = h.get(currentLanguage);
					if ((c != null) && (((String) c).length() != 0)) {
						add = false;
					}
				}
			}
			if (add) {
				model.addElement(new PropertiesLabel(o, h));
				ctr++;
			}
		}
		if (selectIndex != -1) {
			if (selectIndex < model.getSize()) {
				keys.setSelectedIndex(selectIndex);
				keys.ensureIndexIsVisible(selectIndex);
			}
		}
		// Update the counters
		keyStatusLabel.setText(new StringBuffer().append(ctr).append(" (").append(v.size()).append(")").toString());
	}

	/**
	 * Ensure the loaded resources are set up accordingly with the current language.
	 */
	private void setupUI() {
		// Raised while controls are rebuilt so that languageActionListener ignores events from
		// items changed here.
		adjustingControls++;

		// Set areas to editable
		originalArea.setEditable(currentLanguage == null);
		commentArea.setEditable(currentLanguage == null);
		textArea.setEditable(currentLanguage != null);
		originalArea.setOpaque(currentLanguage == null);
		commentArea.setOpaque(currentLanguage == null);
		textArea.setOpaque(currentLanguage != null);

		// Setup the language menu
		settingsMenu.removeAll();
		settingsMenu.add(showOnlyEmptyKeys);
		settingsMenu.addSeparator();
		settingsMenu.add(defaultLanguage);
		// Default is checked only while no language is chosen.
		defaultLanguage.setSelected(currentLanguage == null);
		Vector languages = currentProperties.getAvailableLanguages();
		for (int i = 0; i < languages.size(); i++) {
			String l = (String) languages.get(i);
			String language = null;
			String country = null;
			String variant = null;

			// A code such as en_US is split on underscores into language, country and variant,
			// giving the item text English (en_US). A code with no tokens gets no item.
			StringTokenizer st = new StringTokenizer(l, "_");
			if (st.hasMoreTokens()) {
				language = st.nextToken();
			}
			if (st.hasMoreTokens()) {
				country = st.nextToken();
			}
			if (st.hasMoreTokens()) {
				variant = st.nextToken();
			}

			Locale loc = null;
			if (variant != null) {
				loc = new Locale(language, country, variant);
			} else if (country != null) {
				loc = new Locale(language, country);
			} else if (language != null) {
				loc = new Locale(language);
			}
			if (loc != null) {
				// The code in parentheses is what languageActionListener searches for to map a
				// clicked item back to its language.
				String dis = loc.getDisplayLanguage() + " (" + l + ")";
				JCheckBoxMenuItem m = new JCheckBoxMenuItem(dis);
				m.setSelected(((currentLanguage != null) && (currentLanguage.equals(l))));
				m.addActionListener(languageActionListener);
				settingsMenu.add(m);
			} else {
				System.err.println("Unable to create a locale for " + l);
			}
		}
		settingsMenu.addSeparator();
		settingsMenu.add(addLanguageMenuItem);
		settingsMenu.addSeparator();
		settingsMenu.add(addSearchKeys);
		settingsMenu.add(addSearchKeyAll);

		// Google Translate needs a target language, so the button is enabled only when one is
		// chosen.
		googleButton.setEnabled(currentLanguage != null);

		// Setup the Navigation menu
		searchMenuItem.setEnabled(true);
		searchAgainMenuItem.setEnabled((searchString.length() > 0));
		nextMenuItem.setEnabled(true);
		prevMenuItem.setEnabled(true);

		// Renews the list's UI so that the renderer redraws rows for the new language.
		keys.updateUI();
		adjustingControls--;
	}

	/**
	 * Nesting counter; languageActionListener does nothing while it is above zero.
	 */
	int adjustingControls = 0;

	/**
	 * Handles the Settings menu: the filter toggle, search-key creation, adding a language and,
	 * otherwise, a language choice. Default, or a language item that was unchecked, leads to
	 * setLanguage(null).
	 */
	ActionListener languageActionListener = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			if (adjustingControls > 0) {
				return;
			}
			JMenuItem item = (JMenuItem) e.getSource();
			if (item == showOnlyEmptyKeys) {
				loadList();
				setupUI();
				return;
			} else if (item == addSearchKeys) {
				// After a sibling key is added, the list reloads with row i + 1 selected.
				int i = keys.getSelectedIndex();
				Object sel = keys.getSelectedValue();
				if (sel instanceof PropertiesLabel) {
					PropertiesLabel o = (PropertiesLabel) sel;
					boolean b = makeSearchKey(o.key);
					if (b) {
						loadList(i + 1);
						setupUI();
					}
					return;
				}
			} else if (item == addSearchKeyAll) {
				makeSearchKeysAll();
				loadList();
				setupUI();
				return;
			} else if (item == addLanguageMenuItem) {
				int result = JOptionPane.showConfirmDialog(Translate.this, newLanguagePanel, "Add Language",
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (result == JOptionPane.OK_OPTION) {
					Locale nl = newLanguagePanel.getSelectedLocale();
					// Create a name
					String n = nl.getLanguage();
					if ((nl.getCountry() != null) && (nl.getCountry().length() > 0)) {
						n += "_" + nl.getCountry();
						if ((nl.getVariant() != null) && (nl.getVariant().length() > 0)) {
							n += "_" + nl.getVariant();
						}
					}
					currentProperties.addLanguage(n);
					setupUI();
				}
				return;
			}
			// Set the language
			String result = null;
			if (item != defaultLanguage) {
				if (item.isSelected()) {
					// Check for language
					String t = item.getText();
					Vector languages = currentProperties.getAvailableLanguages();
					for (int i = 0; i < languages.size(); i++) {
						String l = (String) languages.get(i);
						if (t.indexOf("(" + l + ")") != -1) {
							result = l;
							break;
						}
					}
				}
			}
			setLanguage(result);

		}

	};

	/**
	 * Switches the edited language and does nothing when it is unchanged. The shown key is saved
	 * under the old language first, because saveKey compares the translation area with
	 * currentLanguage's value. currentKey is then nulled so that loadKey does not save again under
	 * the new language before it reloads the same key.
	 */
	private void setLanguage(String l) {
		if ((l != null) && (l.equals(currentLanguage))) {
			return;
		}
		if ((l == null) && (currentLanguage == null)) {
			return;
		}

		// Save current key
		saveKey(currentKey);

		Object k = currentKey;
		// Null the key
		currentKey = null;
		// Update the currentLanguage
		currentLanguage = l;
		setupUI();
		loadKey(k);
	}

	/**
	 * Main entry point.
	 */
	public static void main(String[] args) {

		// The managers are initialized before the frame is built, because its constructor reads
		// PreferenceManager.roaming.
		SessionManager.initialize("Translate Session Log", version, true);
		PreferenceManager.initialize("Translate Prefs.pref", "sysclock.cfg");
		FileManager.initialize("Translate tmp.log");

		// Set before any component is created so that the whole window uses the system look.
		setLookAndFeel();

		Translate t = new Translate();
		t.pack();
		WindowManager.centerWindow(t);
		t.setVisible(true);

	}

	private static void setLookAndFeel() {
		try {
			String lf = UIManager.getSystemLookAndFeelClassName();
			System.out.println("Setting UIManager look and feel to " + lf);
			UIManager.setLookAndFeel(lf);
		} catch (Throwable e) {
			System.err.println("Translate: Couldn't use the system look and feel: " + e);
		}
	}

	/**
	 * Test google translate for the current language.
	 */
	private void checkGoogle() {
		if (currentLanguage == null) {
			return;
		}

		try {
			String check = originalArea.getText();
			// Only the first two characters of the language code are sent, so pt_BR becomes pt,
			// with English as the source language.
			String sl = currentLanguage.substring(0, 2);
			// The text is URL-encoded only on Windows; elsewhere it goes into the URL as typed.
			if (OSTricks.usingWindows) {
				check = URLEncoder.encode(check, "UTF-8");
			}
			String googleURL = "http://translate.google.com/translate_t?text=" + check + "&langpair=en|" + sl;
			OSTricks.openURL(googleURL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pairs a key with its table. Its text is the table's name entry, which the list shows and
	 * searchKeys matches.
	 */
	class PropertiesLabel extends JLabel {
		Object key;

		Hashtable value;

		public PropertiesLabel(Object key, Hashtable value) {
			this.key = key;
			this.value = value;

			setText((String) this.value.get(PropertiesManager.NAME_KEY));
		}
	}

	/**
	 * Orders keys by their uppercased strings, so apple comes before Banana, where plain String
	 * order would put Banana first.
	 */
	public class CaseInsensitiveComparator implements Comparator {

		@Override
		public int compare(Object o1, Object o2) {
			String s1 = o1.toString().toUpperCase();
			String s2 = o2.toString().toUpperCase();

			return s1.compareTo(s2);
		}
	}

	/**
	 * Marks keys whose text for the current language is null or empty: they get the italic font,
	 * and lightSelectedColor as background when the row is not selected. With no language chosen,
	 * rows are left as the superclass renders them.
	 */
	class TranslateListCellRendererUI extends ListCellRendererUI {
		Font defaultFont;

		Font italicFont;

		private TranslateListCellRendererUI(boolean showText, int inset) {
			super(showText, inset);
			// Both fonts are taken from the Label.font UI default when the renderer is built,
			// after main has set the look and feel.
			defaultFont = UIManager.getFont("Label.font");
			italicFont = defaultFont.deriveFont(Font.ITALIC);
		}

		/*
		 * Shows keys that have no text for the current language in italics.
		 */
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean hasFocus) {

			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);

			if (currentLanguage != null) {
				Object sel = model.getElementAt(index);
				if (sel instanceof PropertiesLabel) {
					Font f = defaultFont;
					PropertiesLabel o = (PropertiesLabel) sel;
					Hashtable t = (Hashtable) currentProperties.get(o.key);

					if ((t.get(currentLanguage) == null) || (((String) t.get(currentLanguage)).length() <= 0)) {
						if (!isSelected) {
							label.setBackground(lightSelectedColor);
						}
						f = italicFont;
					}

					label.setFont(f);
				}
			}

			return label;
		}

	}

	/**
	 * A label above a ten-column text field, in a two-row grid.
	 */
	class SearchDialogPanel extends JPanel {
		JTextField textField;

		public SearchDialogPanel() {
			super(new GridLayout(2, 1));
			textField = new JTextField(10);

			add(new JLabel("Search"), 0);
			add(textField, 1);
		}

		public String getText() {
			return textField.getText();
		}

		public void setText(String text) {
			textField.setText(text);
		}
	}

	/**
	 * Builds the Open, Save, Prev, Next and Google buttons straight into the owning frame's fields
	 * and wires each one to the frame's actionListener. The constructor sets owner before calling
	 * init, which dereferences it.
	 */
	static class HorizontalToolbar extends Toolbar {

		public HorizontalToolbar(Translate translate) {
			super();
			owner = translate;
			init();
		}

		public void init() {
			// Create the buttons and the ActionListener for them

			String openDesc = "Open a JAR file.";
			// Icons are loaded from the resources folder next to the Translate class.
			owner.openButton = new ToolbarButton(new ImageIcon(Translate.class.getResource("resources/open.png")),
					openDesc);
			owner.openButton.setText("Open");
			String saveDesc = "Save a JAR file.";
			owner.saveButton = new ToolbarButton(new ImageIcon(Translate.class.getResource("resources/save.png")),
					saveDesc);
			owner.saveButton.setText("Save");
			String prevDesc = "Previous key.";
			owner.prevButton = new ToolbarButton(new ImageIcon(Translate.class.getResource("resources/prev.png")),
					prevDesc);
			owner.prevButton.setText("Prev");
			String nextDesc = "Next key.";
			owner.nextButton = new ToolbarButton(new ImageIcon(Translate.class.getResource("resources/next.png")),
					nextDesc);
			owner.nextButton.setText("Next");
			String googleDesc = "Check Google Translate.";
			owner.googleButton = new ToolbarButton(new ImageIcon(Translate.class.getResource("resources/google.png")),
					googleDesc);
			owner.googleButton.setText("Google");

			// Add the buttons to this toolbar
			add(owner.openButton);
			add(owner.saveButton);
			addSeparator();
			add(owner.prevButton);
			add(owner.nextButton);
			addSeparator();
			add(owner.googleButton);

			// Add the actionlistener for all buttons
			owner.openButton.addActionListener(owner.actionListener);
			owner.saveButton.addActionListener(owner.actionListener);
			owner.prevButton.addActionListener(owner.actionListener);
			owner.nextButton.addActionListener(owner.actionListener);
			owner.googleButton.addActionListener(owner.actionListener);
		}

		Translate owner;
	}
}
