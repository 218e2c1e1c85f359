/*
 * A Swing editor for translating properties entries. It loads a JAR or folder into a
 * PropertiesManager on a background thread and lists the keys, with optional filters. In default
 * mode the user edits each key's original text and comment; with a language chosen, only that
 * language's text is editable. It saves or exports through WriteProperties on another background
 * thread. The shared state is currentProperties, currentFile, currentLanguage and currentKey:
 * loadKey writes the previous key back through saveKey before it shows the next one, and the
 * saving flag lets checkForSave wait for the writer thread.
 */
package com.t4l.translate;

import com.t4l.OSTricks;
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
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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
import java.util.StringTokenizer;
import java.util.Vector;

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
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CopyOfTranslate extends JFrame {
	/**
	 * Passed to SessionManager.initialize in main.
	 */
	public static final float version = .01f;
	
	HorizontalToolbar toolbar;
	/**
	 * It is built in the frame's constructor body, after the field initializers have run, so
	 * owner.actionListener is already set when the buttons get their listeners.
	 */
	static class HorizontalToolbar extends Toolbar {
		final CopyOfTranslate owner;
		
		public HorizontalToolbar(CopyOfTranslate owner) {
			this.owner = owner;
			init();
		}
		
		/**
		 * Creates the five buttons and stores them in the owner's fields. Icons are loaded with
		 * getResource relative to the class's package. The order of the add calls gives the
		 * toolbar layout: open and save, a separator, prev and next, a separator, then google.
		 */
		public void init() {
			String openDesc = "Open a JAR file.";
			this.owner.openButton = new ToolbarButton(new ImageIcon(CopyOfTranslate.class.getResource(
					"resources/open.png")), openDesc);
			this.owner.openButton.setText("Open");

			String saveDesc = "Save a JAR file.";
			this.owner.saveButton = new ToolbarButton(new ImageIcon(CopyOfTranslate.class.getResource(
					"resources/save.png")), saveDesc);
			this.owner.saveButton.setText("Save");

			String prevDesc = "Previous key.";
			this.owner.prevButton = new ToolbarButton(new ImageIcon(CopyOfTranslate.class.getResource(
					"resources/prev.png")), prevDesc);
			this.owner.prevButton.setText("Prev");
			
			String nextDesc = "Next key.";
			this.owner.nextButton = new ToolbarButton(new ImageIcon(CopyOfTranslate.class.getResource(
					"resources/next.png")), nextDesc);
			this.owner.nextButton.setText("Next");

			String googleDesc = "Check Google Translate.";
			this.owner.googleButton = new ToolbarButton(new ImageIcon(CopyOfTranslate.class.getResource(
					"resources/google.png")), googleDesc);
			this.owner.googleButton.setText("Google");
			
			this.add(this.owner.openButton);
			this.add(this.owner.saveButton);
			this.addSeparator();
			this.add(this.owner.prevButton);
			this.add(this.owner.nextButton);
			this.addSeparator();
			this.add(this.owner.googleButton);
			
			// Every button shares one listener, which tells the buttons apart by comparing the
			// event source against these fields.
			this.owner.openButton.addActionListener(this.owner.actionListener);
			this.owner.saveButton.addActionListener(this.owner.actionListener);
			this.owner.prevButton.addActionListener(this.owner.actionListener);
			this.owner.nextButton.addActionListener(this.owner.actionListener);
			this.owner.googleButton.addActionListener(this.owner.actionListener);
		}
	}
	
	/**
	 * Null until HorizontalToolbar.init assigns them during construction.
	 */
	ToolbarButton openButton;
	ToolbarButton saveButton;
	ToolbarButton prevButton;
	ToolbarButton nextButton;
	ToolbarButton googleButton;

	JMenu fileMenu = new JMenu("File");
	JMenuItem openMenuItem = new JMenuItem("Open");
	JMenuItem openDirectoryMenuItem = new JMenuItem("Open from Folder");
	JMenuItem saveMenuItem = new JMenuItem("Save");
	JMenu exportToJar = new JMenu("Export to JAR");
	JMenuItem exportAllToJarMenuItem = new JMenuItem("Export All");
	JMenuItem exportCurrentToJarMenuItem = new JMenuItem("Export Current Language");
	JMenu exportToFolder = new JMenu("Export to Folder");
	JMenuItem exportAllToFolderMenuItem = new JMenuItem("Export All");
	JMenuItem exportCurrentToFolderMenuItem = new JMenuItem("Export Current Language");
	JMenuItem exitMenuItem = new JMenuItem("Exit");

	JMenu settingsMenu = new JMenu("Settings");
	/**
	 * Created in the constructor rather than in initializers; setupUI adds them again each time it
	 * rebuilds the Settings menu.
	 */
	JCheckBoxMenuItem showOnlyT4LKeys;
	JCheckBoxMenuItem showOnlyEmptyKeys;
	JCheckBoxMenuItem defaultLanguage;
	JMenuItem addLanguageMenuItem;
	
	JMenu navigationMenu = new JMenu("Navigation");
	JMenuItem nextMenuItem = new JMenuItem("Next Key");
	JMenuItem prevMenuItem = new JMenuItem("Previous Key");
	
	/**
	 * Shared by the load and save threads, which set the note and title and then show and hide the
	 * dialog.
	 */
	FeedbackMonitor feedbackMonitor;
	JDialog progressDialog;
	/**
	 * Holds one PropertiesLabel per visible key, rebuilt by loadList.
	 */
	DefaultListModel model;
	JList keys;
	JTextArea originalArea;
	JTextArea textArea;
	JTextArea commentArea;
	JScrollPane keysPane;
	JScrollPane originalPane;
	JScrollPane textPane;
	JScrollPane commentPane;
	JLabel statusLabel = new JLabel(" ");
	JLabel keyStatusLabel = new JLabel(" ");

	/**
	 * Reused for every Add Language prompt, so it keeps its last choice.
	 */
	NewLanguagePanel newLanguagePanel = new NewLanguagePanel();
	
	/**
	 * currentProperties stays null until the first load completes. currentLanguage null means
	 * default mode, where the original and comment areas are editable and the text area is not.
	 */
	PropertiesManager currentProperties = null;
	File               currentFile = null;
	String             currentLanguage = null;	
	
	
	public CopyOfTranslate() {
		super("Translate");
		
		// The toolbar is built before the menus so the button fields exist before anything refers
		// to them.
		this.toolbar = new HorizontalToolbar(this);
		
		JMenuBar menuBar = new JMenuBar();
		this.fileMenu.add(this.openMenuItem);
		this.fileMenu.add(this.openDirectoryMenuItem);
		this.fileMenu.add(this.saveMenuItem);
		this.fileMenu.addSeparator();
		this.exportToJar.add(this.exportAllToJarMenuItem);
		this.exportToJar.addSeparator();
		this.exportToJar.add(this.exportCurrentToJarMenuItem);
		this.exportToFolder.add(this.exportAllToFolderMenuItem);
		this.exportToFolder.addSeparator();
		this.exportToFolder.add(this.exportCurrentToFolderMenuItem);
		this.fileMenu.add(this.exportToJar);
		this.fileMenu.add(this.exportToFolder);
		// The Exit item with Alt-F4 is added only on Windows; on other systems quitting goes
		// through the window-closing path, which also calls exit().
		if (OSTricks.usingWindows) {
			this.fileMenu.addSeparator();
			this.fileMenu.add(this.exitMenuItem);
			this.exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, KeyEvent.ALT_MASK));
		}
		this.navigationMenu.add(this.nextMenuItem);
		this.navigationMenu.add(this.prevMenuItem);
		
		this.openMenuItem.setMnemonic('O');
		this.saveMenuItem.setMnemonic('S');
		this.openMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_MASK));
		this.openDirectoryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK));
		this.saveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK));
		this.nextMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_MASK)); // ctrl-enter
		this.prevMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, KeyEvent.CTRL_MASK)); // ctrl-backspace

		this.openMenuItem.addActionListener(this.actionListener);
		this.openDirectoryMenuItem.addActionListener(this.actionListener);
		this.saveMenuItem.addActionListener(this.actionListener);
		this.exportAllToJarMenuItem.addActionListener(this.actionListener);
		this.exportCurrentToJarMenuItem.addActionListener(this.actionListener);
		this.exportAllToFolderMenuItem.addActionListener(this.actionListener);
		this.exportCurrentToFolderMenuItem.addActionListener(this.actionListener);
		this.exitMenuItem.addActionListener(this.actionListener);
		this.nextMenuItem.addActionListener(this.actionListener);
		this.prevMenuItem.addActionListener(this.actionListener);
		
		menuBar.add(this.fileMenu);
		menuBar.add(this.settingsMenu);
		menuBar.add(this.navigationMenu);
		this.setJMenuBar(menuBar);
		
		JLabel keysLabel = new JLabel("Keys:");
		JLabel origLabel = new JLabel("Original: ");
		JLabel textLabel = new JLabel("Text:");
		JLabel commentLabel = new JLabel("Comment:");
		
		this.model = new DefaultListModel();
		this.keys = new JList(this.model);
		this.keys.setVisibleRowCount(-1);
		this.keys.setValueIsAdjusting(true);
		this.keys.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The renderer highlights keys that have no text yet in the current language.
		this.keys.setCellRenderer(new TranslateListCellRendererUI(this, true, 2));
		// A cleared selection reports index -1 and is ignored. Otherwise loadKey first stores the
		// edits of the previously shown key, then shows the selected one.
		this.keys.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int ind = CopyOfTranslate.this.keys.getSelectedIndex();
				if (ind >= 0) {
					Object sel = CopyOfTranslate.this.keys.getSelectedValue();
					if (sel instanceof PropertiesLabel) {
						PropertiesLabel o = (PropertiesLabel)sel;
						CopyOfTranslate.this.loadKey(o.key);
					}
				}
			}
		});

		this.keysPane = new JScrollPane();
		this.keysPane.setViewportView(this.keys);
		this.keysPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		this.keysPane.setPreferredSize(new Dimension(200, 400));
		
		// One preferred size shared by the original, text and comment panes.
		Dimension dim = new Dimension(400, 100);
		this.originalArea = new JTextArea();
		this.originalArea.setLineWrap(true);
		this.originalArea.setWrapStyleWord(true);
		this.originalPane = new JScrollPane();
		this.originalPane.setViewportView(this.originalArea);
		this.originalPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		this.originalPane.setPreferredSize(dim);
		
		this.textArea = new JTextArea();
		this.textArea.setLineWrap(true);
		this.textArea.setWrapStyleWord(true);
		this.textPane = new JScrollPane();
		this.textPane.setViewportView(this.textArea);
		this.textPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		this.textPane.setPreferredSize(dim);

		this.commentArea = new JTextArea();
		this.commentArea.setLineWrap(true);
		this.commentArea.setWrapStyleWord(true);
		this.commentPane = new JScrollPane();
		this.commentPane.setViewportView(this.commentArea);
		this.commentPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		this.commentPane.setPreferredSize(dim);
		
		// Starts selected; loadList keeps only keys containing "com/t4l" while it is on.
		this.showOnlyT4LKeys = new JCheckBoxMenuItem("Show only T4L");
		this.showOnlyT4LKeys.setSelected(true);
		this.showOnlyT4LKeys.addActionListener(this.languageActionListener);
		this.showOnlyEmptyKeys = new JCheckBoxMenuItem("Show only Empty");
		this.showOnlyEmptyKeys.addActionListener(this.languageActionListener);
		// Selected while no language is chosen; setupUI resets it from currentLanguage.
		this.defaultLanguage = new JCheckBoxMenuItem("Default");
		this.defaultLanguage.setSelected(true);
		this.defaultLanguage.addActionListener(this.languageActionListener);
		this.addLanguageMenuItem = new JMenuItem("Add Language");
		this.addLanguageMenuItem.addActionListener(this.languageActionListener);
		
		// set up gridbaglayout:
		Container container = getContentPane();
		GridBagLayout gbl = new GridBagLayout();
		container.setLayout(gbl);
		
		// The grid has two columns. Row 0 holds the toolbar, spanning both columns. Row 1 holds
		// the Keys and Original labels. The keys pane spans rows 2 to 6 of column 0. Column 1
		// holds original (2), the Text label (3), text (4), the Comment label (5) and comment (6).
		// Row 7 holds the two status labels.
		GridBagConstraints gbc = new GridBagConstraints();
		
		// A single GridBagConstraints object is changed between add calls. GridBagLayout stores a
		// copy on each add, so a change only affects the components added after it.
		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 2;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1.0d;
		gbc.weighty = 0.0d;
		
		container.add(this.toolbar, gbc);
		
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridy++;
		gbc.weightx = 0.0d;
		
		container.add(keysLabel, gbc);
		
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 1;
		gbc.weightx = 1.0d;
		
		container.add(origLabel, gbc);
		
		gbc.fill = GridBagConstraints.BOTH;
		// A height of 5 lets the keys pane run beside every row from original down to comment.
		gbc.gridheight = 5;
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.weightx = 0.0d;
		gbc.weighty = 1.0d;
		
		container.add(this.keysPane, gbc);
		
		// Reset to 1 so the original pane takes a single row beside the tall keys pane.
		gbc.gridheight = 1;
		gbc.gridx = 1;
		gbc.weightx = 1.0d;
		
		container.add(this.originalPane, gbc);
		
		gbc.gridy++;
		gbc.weightx = 0.0d;
		gbc.weighty = 0.0d;
		
		container.add(textLabel, gbc);
		
		gbc.gridy++;
		gbc.weightx = 1.0d;
		gbc.weighty = 1.0d;
		
		container.add(this.textPane, gbc);
		
		gbc.gridy++;
		gbc.weightx = 0.0d;
		gbc.weighty = 0.0d;
				
		container.add(commentLabel, gbc);
		
		gbc.gridy++;
		gbc.weightx = 1.0d;
		gbc.weighty = 1.0d;
		
		container.add(this.commentPane, gbc);
		
		// Status row: key counts on the left at column 0, the current key's base name on the right
		// at column 1.
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0d;
		gbc.weighty = 0.0d;
		
		container.add(this.keyStatusLabel, gbc);
		
		gbc.gridx++;
		gbc.anchor = GridBagConstraints.EAST;
		
		container.add(this.statusLabel, gbc);
		
		// Closing does nothing by itself, so every close goes through exit(), which can keep the
		// window open when a save fails.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				CopyOfTranslate.this.exit();
			}
		});
		
		// the progress bar:
		this.feedbackMonitor = new FeedbackMonitor("", 0, 100);
		// This one dialog is shown and hidden by both the loading and the saving threads.
		this.progressDialog = this.feedbackMonitor.createDialog(this, "", 1000L);
	}
	
	/**
	 * Asks only when a file is loaded; answering No discards nothing and saves nothing. saving is
	 * set to true before saveFile starts its thread, because the worker only sets it after showing
	 * its dialog; without the early set, the wait loop could see false and return before the write
	 * begins. The loop then polls every 50 ms until the worker clears the flag.
	 */
	private void checkForSave() {
		if (this.currentFile != null) {
			int n = JOptionPane.showConfirmDialog(this, "Save changes to current translation?", 
					"Save Changes", JOptionPane.YES_NO_OPTION);
			if (n == JOptionPane.YES_OPTION) {
				this.saving = true;
				this.saveFile(this.currentFile, false, null);
				// must wait until the save has finished
				while (this.saving) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						Thread.yield();
					}
				}
			}
		}
	}
	
	/**
	 * saveFailed is cleared first so that only a failure during this save, set by the worker
	 * thread, keeps the application open.
	 */
	protected void exit() {
		this.saveFailed = false;
		this.checkForSave();
		if (this.saveFailed) {
			return;
		}
		System.exit(0);
	}
	
	/**
	 * The outgoing key's area contents are written back before the areas are cleared. A null key
	 * just leaves the areas empty. The text area is filled only in language mode, and the status
	 * label shows the entry's BASENAME_KEY value.
	 */
	private void loadKey(Object key) {
		if (this.currentKey != null) {
			this.saveKey(this.currentKey);
		}
		this.currentKey = key;
		this.originalArea.setText("");
		this.commentArea.setText("");
		this.textArea.setText("");
		if (this.currentKey == null) {
			return;
		}
		Hashtable t = (Hashtable)this.currentProperties.get(this.currentKey);
		this.originalArea.setText((String)t.get(PropertiesManager.ORIGINAL_KEY));
		this.commentArea.setText((String)t.get(PropertiesManager.COMMENT_KEY));
		if (this.currentLanguage != null) {
			this.textArea.setText((String)t.get(this.currentLanguage));
		}
		statusLabel.setText((String)t.get(PropertiesManager.BASENAME_KEY));
	}
	
	/**
	 * Ignores a null key or a key with no entry in currentProperties. The original and comment are
	 * always written back; in language mode those areas are read-only, so they write back what
	 * loadKey put there. The text goes under the current language only.
	 */
	private void saveKey(Object key) {
		if (key == null) {
			return;
		}
		Hashtable t = (Hashtable)this.currentProperties.get(key);
		if (t == null) {
			return;
		}
		t.put(PropertiesManager.ORIGINAL_KEY, this.originalArea.getText());
		t.put(PropertiesManager.COMMENT_KEY, this.commentArea.getText());
		if (this.currentLanguage != null) {
			t.put(this.currentLanguage, this.textArea.getText());
		}
	}
	
	/**
	 * The work runs on a new thread so the progress dialog and the file reading do not block the
	 * event thread. checkForSave runs only after a file is chosen, so cancelling the chooser
	 * leaves the current work untouched. The file is read into a fresh PropertiesManager, and the
	 * frame's state is replaced later on the event thread.
	 */
	private void loadFile(final boolean directory) {
		Runnable runnable = new Runnable() {
			public void run() {
				JFileChooser fileChooser = new JFileChooser();
				if (directory) {
					fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				}
				if (fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
					return;
				}
				final File f = fileChooser.getSelectedFile();
				if (f == null) {
					return;
				}
				CopyOfTranslate.this.checkForSave();
				CopyOfTranslate.this.feedbackMonitor.setIndeterminate(true);
				CopyOfTranslate.this.feedbackMonitor.setNote(new StringBuffer("Loading: ").append(f.getName()).toString());
				CopyOfTranslate.this.feedbackMonitor.setCancelButtonVisible(false);
				CopyOfTranslate.this.progressDialog.setTitle("Loading");
				CopyOfTranslate.this.progressDialog.show();
				final PropertiesManager loaded = new PropertiesManager();
				long start = System.currentTimeMillis();
				ReadProperties reader = new ReadProperties();
				reader.load(f, loaded);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// currentKey is cleared before loadKey(null), so the old key's text is not
						// written into the newly loaded PropertiesManager.
						CopyOfTranslate.this.currentKey = null;
						CopyOfTranslate.this.currentProperties = loaded;
						CopyOfTranslate.this.keys.clearSelection();
						CopyOfTranslate.this.keys.removeAll();
						CopyOfTranslate.this.model.removeAllElements();
						CopyOfTranslate.this.loadKey(null);	
						// currentFile changes only once the new properties are in place;
						// checkForSave and Save use it from then on.
						CopyOfTranslate.this.currentFile = f;
						// Re-enabled because loadList may have turned the T4L filter off and
						// disabled it for the previous file.
						CopyOfTranslate.this.showOnlyT4LKeys.setEnabled(true);
						CopyOfTranslate.this.progressDialog.hide();
						// loadList runs before setupUI, and both read the newly installed
						// currentProperties.
						CopyOfTranslate.this.loadList();
						CopyOfTranslate.this.setupUI();
					}
				});
			}
		};
		Thread t = new Thread(runnable);
		t.start();
	}
	
	boolean saving = false;
	boolean saveFailed = false;
	/**
	 * saveKey runs on the calling thread first, so the edits still in the text areas reach the
	 * model before the writer thread reads it. With file null this is an export: the user picks a
	 * folder or a JAR, and the suggested name is the current file's name from
	 * MiscIO.getFileNameWithoutSuffix followed by " Properties". A null language writes every
	 * language; otherwise only that one is written.
	 */
	private void saveFile(final File file, final boolean folder, final String language) {
		this.saveKey(this.currentKey);
		Runnable runnable = new Runnable() {
			public void run() {
				boolean addOldJarResources = true;
				File f = file;
				if (f == null) {
					String sug = MiscIO.getFileNameWithoutSuffix(CopyOfTranslate.this.currentFile.getName())
					 + " Properties";
					if (folder) {
						f = MiscIO.saveFolderDialog(null, CopyOfTranslate.this, "Export to Folder", sug);
					} else {
						f = MiscIO.saveFileDialog(null, CopyOfTranslate.this, sug, "jar");				
					}
					// Old JAR resources are added only when writing back to the opened file, never
					// for exports.
					addOldJarResources = false;
					if (f == null) {
						return;
					}
				}
				CopyOfTranslate.this.feedbackMonitor.setIndeterminate(true);
				CopyOfTranslate.this.feedbackMonitor.setNote(new StringBuffer("Saving: ").append(f.getName()).toString());
				CopyOfTranslate.this.feedbackMonitor.setCancelButtonVisible(false);
				CopyOfTranslate.this.progressDialog.setTitle("Saving");
				CopyOfTranslate.this.progressDialog.show();
				long start = System.currentTimeMillis();
				CopyOfTranslate.this.saving = true;
				WriteProperties writer = new WriteProperties(f.getAbsolutePath());
				try {
					writer.write(CopyOfTranslate.this.currentProperties, false, addOldJarResources, language);
				} catch (Exception e) {
					e.printStackTrace();
					// exit() reads this flag after checkForSave returns, to decide whether to stay
					// open.
					CopyOfTranslate.this.saveFailed = true;
					// Shown later on the event thread, which may still be waiting in checkForSave.
					final String message = "Unable to save " + f.getName() + ": " + e;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(CopyOfTranslate.this, message,
									"Save Failed", JOptionPane.ERROR_MESSAGE);
						}
					});
				}
				// The dialog is hidden and saving cleared after success or after any caught
				// Exception, so checkForSave's wait loop ends in both cases.
				CopyOfTranslate.this.progressDialog.hide();
				CopyOfTranslate.this.saving = false;
				System.out.println("Save took: " + (System.currentTimeMillis() - start) + "ms");
			}
		};
		Thread t = new Thread(runnable);
		t.start();
	}
	
	/**
	 * Compares the toString values upper-cased; for example "abc" against "ABD" compares "ABC"
	 * with "ABD" and returns a negative number. loadList uses it to sort the keys.
	 */
	public class CaseInsensitiveComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			String s1 = o1.toString().toUpperCase();
			String s2 = o2.toString().toUpperCase();
			return s1.compareTo(s2);
		}
	}
	
	/**
	 * Rebuilds the list from all keys in case-insensitive order. The T4L filter casts each key to
	 * String and requires "com/t4l" in it. The empty filter applies only in language mode and
	 * drops keys whose text in that language is non-empty. The status reads shown count, then
	 * total, such as "12 (40)".
	 */
	private void loadList() {
		this.model.removeAllElements();
		int ctr = 0;
		Vector v = new Vector(this.currentProperties.keySet());
		Collections.sort(v, new CaseInsensitiveComparator());
		Iterator it = v.iterator();
		while (it.hasNext()) {
			boolean add = true;
			Object o = it.next();
			Hashtable h = (Hashtable)this.currentProperties.get(o);
			if (this.showOnlyT4LKeys.isSelected()) {
				String no = (String)o;
				if (no.indexOf("com/t4l") == -1) {
					add = false;
				}
			}
			if (o != null && this.showOnlyEmptyKeys.isSelected() && 
					this.currentLanguage != null) {
				Object c = h.get(this.currentLanguage);
				if (c != null && ((String)c).length() != 0) {
					add = false;
				}
			}
			if (add) {
				this.model.addElement(new PropertiesLabel(this, o, h));
				ctr++;
			}
		}
		// nothing matched the T4L filter: show all keys instead
		if (ctr == 0 && this.showOnlyT4LKeys.isSelected() && this.adjustingControls == 0) {
			this.adjustingControls++;
			this.showOnlyT4LKeys.setSelected(false);
			this.showOnlyT4LKeys.setEnabled(false);
			this.loadList();
			this.adjustingControls--;
			return;
		} 
		this.keyStatusLabel.setText(new StringBuffer().append(ctr).append(" (").append(v.size()).append(")").toString());
	}
	
	/**
	 * adjustingControls is raised for the rebuild so languageActionListener ignores menu events
	 * while the items are being replaced. Editability follows the mode: default mode edits
	 * original and comment, language mode edits only the text. Opacity matches editability.
	 */
	private void setupUI() {
		this.adjustingControls++;
		this.originalArea.setEditable(this.currentLanguage == null);
		this.commentArea.setEditable(this.currentLanguage == null);
		this.textArea.setEditable(this.currentLanguage != null);
		this.originalArea.setOpaque(this.currentLanguage == null);
		this.commentArea.setOpaque(this.currentLanguage == null);
		this.textArea.setOpaque(this.currentLanguage != null);
		this.settingsMenu.removeAll();
		this.settingsMenu.add(this.showOnlyT4LKeys);
		this.settingsMenu.add(this.showOnlyEmptyKeys);
		this.settingsMenu.addSeparator();
		this.settingsMenu.add(this.defaultLanguage);
		this.defaultLanguage.setSelected(this.currentLanguage == null);
		// Each language code is split on "_" into at most language, country and variant. For
		// example, "fr_CA" becomes Locale("fr", "CA"), labelled "French (fr_CA)" under an English
		// default locale. The "(code)" suffix is what languageActionListener searches for. A code
		// with no tokens gives no locale and only an error message.
		Vector languages = this.currentProperties.getAvailableLanguages();
		for (int i=0;i<languages.size();i++) {
			String l = (String)languages.get(i);
			String language = null;
			String country = null;
			String variant = null;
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
				String dis = new StringBuffer(loc.getDisplayLanguage()).append(" (").append(l).append(")").toString();
				JCheckBoxMenuItem m = new JCheckBoxMenuItem(dis);
				m.setSelected(this.currentLanguage != null && this.currentLanguage.equals(l));
				m.addActionListener(this.languageActionListener);
				this.settingsMenu.add(m);
			} else {
				System.err.println(new StringBuffer("Unable to create a locale for ").append(l).toString());
			}
		}
		// Add Language always comes last, after the language items.
		this.settingsMenu.add(this.addLanguageMenuItem);
		this.googleButton.setEnabled(this.currentLanguage != null);
		// Makes the list render again, so untranslated highlighting follows the current language.
		this.keys.updateUI();
		this.adjustingControls--;
	}
	
	int adjustingControls = 0;
	/**
	 * Filter items rebuild the list. Add Language turns the chosen Locale into a code: the
	 * language, plus "_country" if there is one, plus "_variant" only when a country is present.
	 * For example, German for Switzerland gives "de_CH". The new language is added and the menu
	 * rebuilt, but no switch happens. Any other item switches language.
	 */
	ActionListener languageActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (CopyOfTranslate.this.adjustingControls > 0) {
				return;
			}
			JMenuItem item = (JMenuItem)e.getSource();
			if (item == CopyOfTranslate.this.showOnlyT4LKeys ||
					item == CopyOfTranslate.this.showOnlyEmptyKeys) {
				CopyOfTranslate.this.loadList();
			} else if (item == CopyOfTranslate.this.addLanguageMenuItem) {
				int result = JOptionPane.showConfirmDialog(CopyOfTranslate.this, 
						CopyOfTranslate.this.newLanguagePanel, "Add Language", 
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (result == JOptionPane.OK_OPTION) {
					Locale nl = CopyOfTranslate.this.newLanguagePanel.getSelectedLocale();
					String n = nl.getLanguage();
					if (nl.getCountry() != null && nl.getCountry().length() > 0) {
						n = n + "_" + nl.getCountry();
						if (nl.getVariant() != null && nl.getVariant().length() > 0) {
							n = n + "_" + nl.getVariant();
						}
					}
					CopyOfTranslate.this.currentProperties.addLanguage(n);
					CopyOfTranslate.this.setupUI();
				}
			} else {
				String result = null;
				// A selected language item is mapped back to its code by finding "(code)" in its
				// text, and the first match wins; "(fr)" does not match "French (fr_CA)" because
				// of the parentheses. Choosing Default or unticking the current language leaves
				// result null, which means default mode.
				if (item != CopyOfTranslate.this.defaultLanguage && item.isSelected()) {
					String t = item.getText();
					Vector languages = CopyOfTranslate.this.currentProperties.getAvailableLanguages();
					for (int i=0;i<languages.size();i++) {
						String l = (String)languages.get(i);
						if (t.indexOf("(" + l + ")") != -1) {
							result = l;
							break;
						}
					}
				}
				CopyOfTranslate.this.setLanguage(result);
			}
		}
	};
	
	/**
	 * Returns early when the language does not change. The current key is saved under the old
	 * language and currentKey cleared, so loadKey(k) does not save the text area again under the
	 * new language. setupUI runs before loadKey so the areas already have the right editability.
	 */
	private void setLanguage(String l) {
		if (l != null &&
				l.equals(currentLanguage)) {
			return;
		} 
		if (l == null &&
				this.currentLanguage == null) {
			return;
		}
		this.saveKey(this.currentKey);
		Object k = this.currentKey;
		this.currentKey = null;
		this.currentLanguage = l;
		this.setupUI();
		this.loadKey(k);
	}
	
	/**
	 * List entry holding a key and its entry table; its label text is the table's NAME_KEY value.
	 */
	static class PropertiesLabel extends JLabel {
		Object key;
		Hashtable value;
		final CopyOfTranslate owner;
		public PropertiesLabel(CopyOfTranslate owner, Object key, Hashtable value) {
			this.owner = owner;
			this.key = key;
			this.value = value;
			setText((String)value.get(PropertiesManager.NAME_KEY));
		}
	}
	
	/**
	 * The session, preference and file managers are set up before the look and feel and the frame.
	 * The frame is packed before centring, so its size is known.
	 */
	public static void main(String[] args) {
		SessionManager.initialize("Translate Session Log", version, true);
		PreferenceManager.initialize("Translate Prefs.pref", "sysclock.cfg");
		FileManager.initialize("Translate tmp.log");
		setLookAndFeel();
		CopyOfTranslate t = new CopyOfTranslate();
		t.pack();
		WindowManager.centerWindow(t);
		t.setVisible(true);
	}

	/**
	 * Any Throwable is caught and reported, leaving Swing's default look and feel in place.
	 */
	private static void setLookAndFeel() {
		String lf;
		try {
			lf = UIManager.getSystemLookAndFeelClassName();
			System.out.println(new StringBuffer("Setting UIManager look and feel to ").append(lf).toString());
			UIManager.setLookAndFeel(lf);
		} catch (Throwable e) {
			System.err.println(new StringBuffer("Translate: Couldn't use the system look and feel: ").append(e).toString());
		}
	}
	
	/**
	 * Moves relative to the selection. With nothing selected the index is -1, so Next selects row
	 * 0 and Previous computes -2, which is ignored. Steps past either end are ignored too.
	 * Selecting a row fires the list listener, which loads that key.
	 */
	private void navList(int offset) {
		int ind = this.keys.getSelectedIndex() + offset;
		if (ind >= 0 && ind < this.model.getSize()) {
			this.keys.setSelectedIndex(ind);
			this.keys.ensureIndexIsVisible(ind);
		}
	}
	
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object obj = e.getSource();
			if (obj == CopyOfTranslate.this.openButton ||
					obj == CopyOfTranslate.this.openMenuItem) {
				loadFile(false);
			} else if (obj == CopyOfTranslate.this.openDirectoryMenuItem) {
				loadFile(true);
			} else if (obj == CopyOfTranslate.this.saveButton ||
					obj == CopyOfTranslate.this.saveMenuItem) {
				saveFile(currentFile, false, null);
			} else if (obj == CopyOfTranslate.this.exportAllToJarMenuItem) {
				saveFile(null, false, null);
			} else if (obj == CopyOfTranslate.this.exportCurrentToJarMenuItem) {
				// Default mode exports DEFAULT_LANGUAGE rather than null, because saveFile treats
				// null as all languages.
				String xl = CopyOfTranslate.this.currentLanguage;
				if (xl == null) {
					xl = PropertiesManager.DEFAULT_LANGUAGE;
				}
				saveFile(null, false, xl);
			} else if (obj == CopyOfTranslate.this.exportAllToFolderMenuItem) {
				saveFile(null, true, null);
			} else if (obj == CopyOfTranslate.this.exportCurrentToFolderMenuItem) {
				String xl = CopyOfTranslate.this.currentLanguage;
				if (xl == null) {
					xl = PropertiesManager.DEFAULT_LANGUAGE;
				}
				saveFile(null, true, xl);
			} else if (obj == CopyOfTranslate.this.prevButton ||
					obj == CopyOfTranslate.this.prevMenuItem) {
				navList(-1);
			} else if (obj == CopyOfTranslate.this.nextButton ||
					obj == CopyOfTranslate.this.nextMenuItem) {
				navList(1);
			} else if (obj == CopyOfTranslate.this.googleButton) {
				checkGoogle();
			} else if (obj == CopyOfTranslate.this.exitMenuItem) {
				exit();
			}
		}
	};
	
	/**
	 * The key whose fields the text areas show, or null when none is shown.
	 */
	Object currentKey = null;
	
	/**
	 * Does nothing in default mode. It builds a translate link from English to the first two
	 * characters of the current code, so "fr_CA" gives "fr", and opens it. Any exception,
	 * including from a code shorter than two characters, is only printed.
	 */
	private void checkGoogle() {
		if (this.currentLanguage == null) {
			return;
		}
		try {
			String check = this.originalArea.getText();
			// two-letter language code of the current locale
			String sl = this.currentLanguage.substring(0, 2);
			// on Windows the text is URL-encoded before it goes into the link
			if (OSTricks.usingWindows) {
				check = URLEncoder.encode(check, "UTF-8");
			}
			String googleURL = "http://translate.google.com/translate_t?text=" + 
				check + "&langpair=en|" + sl;
			OSTricks.openURL(googleURL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * In language mode, unselected rows whose text in that language is missing or empty get the
	 * superclass's lightSelectedColor as their background. The row is looked up through the model
	 * at the given index. Selected rows keep the superclass's colouring.
	 */
	static class TranslateListCellRendererUI extends ListCellRendererUI {
		final CopyOfTranslate owner;
		private TranslateListCellRendererUI(CopyOfTranslate owner, boolean showText, int inset) {
			super(showText, inset);
			this.owner = owner;
		}
		public Component getListCellRendererComponent(javax.swing.JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
			JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
			if (!isSelected &&
					owner.currentLanguage != null) {
				Object sel = owner.model.getElementAt(index);
				if (sel instanceof PropertiesLabel) {
					PropertiesLabel o = (PropertiesLabel)sel;
					Hashtable t = (Hashtable)owner.currentProperties.get(o.key);
					if (t.get(owner.currentLanguage) == null ||
							((String)t.get(owner.currentLanguage)).length() <= 0) {
						label.setBackground(this.lightSelectedColor);
					}
				}
			}
			return label;
		}
	}
}
