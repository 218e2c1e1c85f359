/*
 * Spell-checks the text of a VisualTextBox with the com.swabunga.spell engine and applies the
 * user's corrections to the document. initialize loads one static dictionary for the current
 * locale. check builds a SpellChecker from preferences and an optional per-user dictionary, then
 * tokenizes either the selection or the whole text. The checker calls spellingError for each
 * unknown word; that method shows the modal SpellDialog, whose SpellForm records the chosen action
 * on the event. spellingError then rewrites the attributed text through a ReplaceTextAction and
 * moves endOffset so the checked range keeps tracking the text. initialize must finish before
 * check, and check must create dlg before any spellingError call.
 */
package com.t4l.spell;

import com.swabunga.spell.engine.Configuration;
import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.engine.SpellDictionaryHashMap;
import com.swabunga.spell.engine.Word;
import com.swabunga.spell.event.SpellCheckEvent;
import com.swabunga.spell.event.SpellCheckListener;
import com.swabunga.spell.event.SpellChecker;
import com.swabunga.spell.event.StringWordTokenizer;
import com.t4l.Misc;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReplaceTextAction;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Acts as the engine's listener: spellingError runs once per misspelled word while checkSpelling
 * is running inside check.
 */
public class SpellCheck implements SpellCheckListener {
	private static final String BUNDLE_NAME = "com.t4l.spell.resources.messages"; //$NON-NLS-1$

	/**
	 * Localized lookup shared by every label, tooltip and message in this class and its nested
	 * dialog classes.
	 */
	public static final Strings strings = new Strings(BUNDLE_NAME);

	/**
	 * Becomes true only after a dictionary file has loaded successfully, and stays false if the
	 * load throws an IOException.
	 */
	private static boolean ACTIVE = false;

	public static boolean isActive() {
		return ACTIVE;
	}

	/**
	 * Target box, set by check(VisualTextBox); check() throws IllegalArgumentException while it is
	 * still null.
	 */
	VisualTextBox text;

	SpellChecker spellCheck = null;

	/**
	 * Static, so every instance shares one loaded dictionary; it stays null until initialize's
	 * load completes.
	 */
	static SpellDictionary dict = null;

	Frame owner;

	DocumentManager docManager;

	/**
	 * Recreated by each check() run; spellingError calls it, so it must not run before check has
	 * built it.
	 */
	private SpellDialog dlg = null;

	/**
	 * Preference keys read from the roaming preferences in check() to configure each new
	 * SpellChecker.
	 */
	public static String SPELL_IGNOREUPPERCASE = "spellcheck.ignoreuppercase";

	public static String SPELL_IGNOREINTERNETADDRESSES = "spellcheck.ignoreinternetaddesses";

	public static String SPELL_IGNOREDIGITWORDS = "spellcheck.ignoredigitwords";

	public static String SPELL_IGNORESENTENCECAPITALIZATION = "spellcheck.ignoresentencecapitalization";

	/**
	 * Dictionary files are zip archives; only the first entry is positioned and read as the word
	 * list.
	 */
	static SpellDictionary getDict(File file) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(file));
		in.getNextEntry();
		SpellDictionary d = getDict(in);
		in.close();
		return d;
	}

	/**
	 * Reads the URL's stream directly as an unzipped word list.
	 */
	static SpellDictionary getDict(URL url) throws IOException {
		return getDict(url.openStream());
	}

	/**
	 * Parses the word list into an in-memory hash map and then hands that map to
	 * SpellDictionaryDiskBased.
	 */
	static SpellDictionary getDict(InputStream is) throws IOException {
		// Local subclass whose only purpose is to expose the protected mainDictionary map that the
		// superclass fills.
		class MySpellDictionaryHashMap extends SpellDictionaryHashMap {
			public MySpellDictionaryHashMap(Reader wordList) throws IOException {
				super(wordList);
			}

			public Map getDictionary() {
				return mainDictionary;
			}
		}
		;
		MySpellDictionaryHashMap memDict = new MySpellDictionaryHashMap(new InputStreamReader(is));
		return new SpellDictionaryDiskBased(memDict.getDictionary());
	}
	
	/**
	 * Passes true, so the load is queued rather than done on the caller's thread.
	 */
	public static void initialize () {
		initialize (true);
	}

	// Loads the dictionary for our spell checker
	public static void initialize(boolean scheduleJob) {
		// Repeat calls after a successful load do nothing; because dict is assigned only at the
		// end of the load, a call made while a load is still running starts another load.
		if (dict != null)
			return;

		final Runnable job = new Runnable () { 
			public void run () {
				long s = System.currentTimeMillis ();
			
				try {
					File f = MiscIO.getMediaDirectory("Dictionaries");
					File file = null;
					String locale = Strings.loadedPreference;
					// A null or default locale and any locale not listed fall back to en_US.dic;
					// for example, LOCALE_POLISH selects pl.dic in the media "Dictionaries"
					// directory.
					if (locale == null || locale.equals (Strings.LOCALE_DEFAULT)
							|| locale.equals(Strings.LOCALE_ENGLISH)) {
						file = new File(f, "en_US.dic");
					} else if (locale.equals(Strings.LOCALE_ENGLISH_UK)) {
						file = new File(f, "en_UK.dic");
					} else if (locale.equals(Strings.LOCALE_POLISH)) {
						file = new File(f, "pl.dic");
					} else if (locale.equals(Strings.LOCALE_SPANISH)) {
						file = new File(f, "es.dic");
					} else {
						file = new File(f, "en_US.dic");
					}
					dict = getDict(file);
					ACTIVE = true;
				} catch (IOException e) {
					String msg = SpellCheck.strings.get ("SpellCheck.MissingDictionary");
					ErrorManager.showErrorDialog(msg);
				}
				
				// Elapsed load time in milliseconds, printed only in debug mode.
				if (Debugger.isDebugging())
					System.out.println ("Spell Checker Dictionary Loaded: " + (System.currentTimeMillis () - s) + "ms");
			}
		};
		
		// The medium-priority job only starts a thread named "Dictionary-Load", so the file is
		// read on that thread and not on the job thread; with false, the load runs synchronously
		// on the caller.
		if (scheduleJob) {
			Job bgJob = new Job () {
				public int getPriority () { return MEDIUM_PRIORITY; }
				public void run () {
					new Thread (job, "Dictionary-Load").start ();
				}
			};
			JobManager.background.addJob (bgJob);
		}
		else 
			job.run ();
	}

	/**
	 * The document manager's root frame becomes the parent of every spelling dialog.
	 */
	public SpellCheck(DocumentManager docManager) {
		this.docManager = docManager;
		this.owner = docManager.getRootFrame();
	}

	public void check(VisualTextBox text) {
		this.text = text;
		check();
	}
	
	/**
	 * Per-platform locations of the custom word list under the user's home directory.
	 */
	String macDict = System.getProperty ("user.home") + "/Library/Application Support/SampleVendor/custom.dic";
	String winDict = System.getProperty ("user.home") + File.separator + "Application Data" + File.separator + "SampleVendor" + File.separator + "custom.dic";
	
	/**
	 * Uses the Mac path when Misc.usingMac is set, otherwise the Windows-style path; it creates
	 * parent directories and an empty file if none exists. If creation fails, the file does not
	 * exist, canRead is false, and null is returned, so check then runs without a user dictionary.
	 */
	public File getUserDictionary () {
		String path = winDict;
		if (Misc.usingMac)
			path = macDict;

		File d = new File (path);
		if (! d.exists()) {
			try {
				File pd = d.getParentFile ();
				pd.mkdirs ();
				d.createNewFile ();
			} catch (IOException e) {
				System.err.println ("Unable to create a custom dictionary at: " + path);
				e.printStackTrace ();
			}
		}
		
		if (! (d.canRead () && d.canWrite ()))
			return null;
		
		return d;
	}

	/**
	 * Offset in the full text where the checked content begins; tokenizer positions are relative
	 * to it.
	 */
	int startOffset = 0;
	
	/**
	 * End of the checked range in the full text; replacements move it, and replaceAllText stops at
	 * it.
	 */
	int endOffset = 0;
	
	/**
	 * Relies on initialize having already loaded the static dict.
	 */
	public void check() {
		if (text == null)
			throw new IllegalArgumentException(strings.get("SpellCheck.MissingTextObjectError"));

		// Built before checking starts because spellingError shows it synchronously from inside
		// checkSpelling.
		dlg = new SpellDialog(this, owner, strings.get("SpellCheck.DialogTitle"), true);
		spellCheck = new SpellChecker(dict);
		Configuration config = spellCheck.getConfiguration();
		// Defaults when a preference is unset: digit words are checked, internet addresses are
		// ignored, sentence capitalization is checked, and all-uppercase words are ignored;
		// mixed-case words are always checked.
		config.setBoolean("SPELL_IGNOREDIGITWORDS", PreferenceManager.roaming.getBoolean(SPELL_IGNOREDIGITWORDS, false));
		config.setBoolean("SPELL_IGNOREINTERNETADDRESS", PreferenceManager.roaming.getBoolean(SPELL_IGNOREINTERNETADDRESSES, true));
		config.setBoolean("SPELL_IGNOREMIXEDCASE", false);
		config.setBoolean("SPELL_IGNORESENTENCECAPTILIZATION", PreferenceManager.roaming.getBoolean(SPELL_IGNORESENTENCECAPITALIZATION, false));
		config.setBoolean("SPELL_IGNOREUPPERCASE", PreferenceManager.roaming.getBoolean(SPELL_IGNOREUPPERCASE, true));
		
		// The user dictionary is optional; load errors are only logged, and checking goes on
		// without it.
		File userDict = getUserDictionary ();
		if (userDict != null) {
			try {
				SpellDictionaryHashMap customDict = new SpellDictionaryHashMap (userDict);
				spellCheck.setUserDictionary (customDict);
			} catch (FileNotFoundException e) {
				System.err.println ("File not found setting user directory to " + userDict.getAbsolutePath ());
			} catch (IOException e) {
				System.err.println ("IO error setting user directory to " + userDict.getAbsolutePath ());
			}
		}
		
		
		spellCheck.addSpellCheckListener(this);
		String content = text.getTextBox().getText();
		startOffset = 0;
		
		// Only a non-empty forward selection narrows the check; for example, text "abc Helo xyz"
		// with selection {4, 8} gives content "Helo", startOffset 4 and endOffset 8. An empty
		// selection checks the whole text from offset 0.
		int[] sel = text.getSelection();
		if (sel[1] > sel[0]) {
			content = content.substring(sel[0], sel[1]);
			startOffset = sel[0];
		}
		
		endOffset = startOffset + content.length();
		StringWordTokenizer tokenizer = new StringWordTokenizer(content);
		// Each misspelling triggers spellingError, and each call blocks on the modal dialog, so
		// this line returns only after the user has handled every word or cancelled.
		int exitStatus = spellCheck.checkSpelling(tokenizer);

		// Only a clean result shows the "no errors" message; finding errors or cancelling shows
		// nothing more.
		if (exitStatus == SpellChecker.SPELLCHECK_OK) {
			MessageDialog.showDialog(owner, strings.get("SpellCheck.DialogTitle"), MessageDialog.INFORMATION_ICON,
					noSpellingErrorsMsg, null, null, null, null, null, true);
		}
	}

	/**
	 * These labels are looked up once per instance, when the instance is constructed.
	 */
	String noSpellingErrorsMsg = SpellCheck.strings.get ("SpellCheck.NoErrorsFound");

	String ORG_STRING = SpellCheck.strings.get ("SpellCheck.OriginalLabel");

	String WORD_STRING = SpellCheck.strings.get ("SpellCheck.WordLabel");

	String SUG_STRING = SpellCheck.strings.get ("SpellCheck.SuggestionsLabel");

	String CHANGE = SpellCheck.strings.get ("SpellCheck.ChangeButton");

	String CHANGE_ALL = SpellCheck.strings.get ("SpellCheck.ChangeAllBUtton");

	String IGNORE = SpellCheck.strings.get ("SpellCheck.IgnoreButton");

	String IGNORE_ALL = SpellCheck.strings.get ("SpellCheck.IgnoreAllButton");

	String ADD_WORD = SpellCheck.strings.get ("SpellCheck.AddWordButton");

	String CANCEL = SpellCheck.strings.get ("SpellCheck.CancelButton");

	// ///////////////////////////////////////////////////////////////////////////
	static class SpellDialog extends JDialog implements ActionListener, WindowListener {
		private SpellForm form;

		/**
		 * Event currently shown; closing the window cancels it, so the checker stops instead of
		 * waiting on a hidden dialog.
		 */
		private SpellCheckEvent event;
		
		final SpellCheck spellCheck;

		/**
		 * Each action event fired by the form reaches actionPerformed here, which hides the
		 * dialog.
		 */
		public SpellDialog(SpellCheck check, Frame owner, String title, boolean modal) {
			super(owner, title, modal);
			spellCheck = check;
			form = new SpellForm(check);
			event = null;
			getContentPane().add(form);
			form.addActionListener(this);
			addWindowListener(this);
			pack();
			
			pack();
			// A null parent centres the dialog on the screen rather than over the owner frame.
			setLocationRelativeTo(null);
		}

		/**
		 * Because check() creates the dialog as modal, setVisible(true) blocks until a button
		 * hides it or the window closes; the caller then reads the action the form stored on the
		 * event.
		 */
		public void show(SpellCheckEvent e) {
			event = e;
			form.setSpellEvent(e);
			setVisible(true);
		}

		/**
		 * Runs after the form has already recorded the user's choice on the event, so hiding here
		 * lets spellingError see that choice.
		 */
		public void actionPerformed(ActionEvent e) {
			setVisible(false);
		}

		public void windowOpened(WindowEvent e) {
		}

		/**
		 * Closing from the window frame cancels the event, so spellingError matches none of its
		 * replace branches and leaves the text unchanged.
		 */
		public void windowClosing(WindowEvent e) {
			if (event != null)
				event.cancel();
		}

		public void windowClosed(WindowEvent e) {
		}

		public void windowIconified(WindowEvent e) {
		}

		public void windowDeiconified(WindowEvent e) {
		}

		public void windowActivated(WindowEvent e) {
		}

		public void windowDeactivated(WindowEvent e) {
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	static class SpellForm extends JPanel implements ActionListener, ListSelectionListener {
		JButton changeButton;

		JButton changeAllButton;

		JButton ignoreButton;

		JButton ignoreAllButton;

		JButton addWordButton;

		JButton cancelButton;

		JLabel wrongWordLabel;

		JTextField checkText;

		JList suggestList;

		/**
		 * Set by setSpellEvent before the dialog is shown; every button handler acts on this
		 * event.
		 */
		protected SpellCheckEvent spellEvent;

		/**
		 * Holds this form's own action listeners; SpellDialog registers here so it can hide after
		 * any button.
		 */
		protected EventListenerList listenerList;
		
		final SpellCheck spellCheck;
		
		/**
		 * Lays out three rows (original word, editable replacement, suggestions), with a vertical
		 * separator and the button column spanning all three rows on the right.
		 */
		public SpellForm(SpellCheck check) {
			super();
			spellCheck = check;
			listenerList = new EventListenerList();

			wrongWordLabel = new JLabel();
			checkText = new JTextField();
			checkText.setToolTipText(SpellCheck.strings.get("SpellCheck.ReplaceWordfieldTip"));
			suggestList = new JList();
			// Choosing a suggestion copies it into the replacement field through valueChanged.
			suggestList.addListSelectionListener(this);

			JSeparator vSep = new JSeparator(JSeparator.VERTICAL);

			GridBagLayout gbl = new GridBagLayout();
			setLayout(gbl);

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.EAST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(6, 6, 6, 6);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			add (new JLabel (check.ORG_STRING), gbc);

			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 1;
			gbc.weightx = 1.0;
			add(wrongWordLabel, gbc);

			gbc.anchor = GridBagConstraints.CENTER;
			gbc.fill = GridBagConstraints.BOTH;
			// A gridheight of 3 makes the separator and the buttons panel span all three rows.
			gbc.gridheight = 3;
			gbc.gridx = 2;
			gbc.weightx = 0.0;
			add(vSep, gbc);
			
			gbc.gridx = 3;
			add (buttonsPanel (), gbc);
			
			// 2nd Row
			gbc.anchor = GridBagConstraints.EAST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridheight = 1;
			gbc.gridx = 0;
			gbc.gridy = 1;
			
			add (new JLabel (check.WORD_STRING), gbc);
			
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 1;
			add (checkText, gbc);
			
			
			// 3rd Row - Suggestions
			gbc.anchor = GridBagConstraints.NORTHEAST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridx = 0;
			gbc.gridy = 2;
			add(new JLabel(check.SUG_STRING), gbc);

			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridx = 1;
			gbc.weightx = 1.0;
			// Only the suggestion list gets weighty 1, so it alone absorbs extra vertical space
			// when the dialog grows.
			gbc.weighty = 1.0;

			JScrollPane p = new JScrollPane(suggestList);
			p.setToolTipText("Suggestions for misspelled word.");
			add(p, gbc);
		}

		/**
		 * Stacks the buttons vertically, with separators between the change, ignore and add
		 * groups.
		 */
		private JPanel buttonsPanel () {
			JPanel panel = new JPanel (new GridBagLayout ());
			
			changeButton = new JButton(spellCheck.CHANGE);
			changeAllButton = new JButton(spellCheck.CHANGE_ALL);
			ignoreButton = new JButton(spellCheck.IGNORE);
			ignoreAllButton = new JButton(spellCheck.IGNORE_ALL);
			addWordButton = new JButton(spellCheck.ADD_WORD);
			cancelButton = new JButton(spellCheck.CANCEL);

			changeButton.addActionListener(this);
			changeAllButton.addActionListener(this);
			ignoreButton.addActionListener(this);
			ignoreAllButton.addActionListener(this);
			addWordButton.addActionListener(this);
			cancelButton.addActionListener(this);

			changeButton.setToolTipText(SpellCheck.strings.get("SpellCheck.ChangeButtonTip"));
			changeAllButton.setToolTipText(SpellCheck.strings.get("SpellCheck.ChangeAllButtonTip"));
			ignoreButton.setToolTipText(SpellCheck.strings.get("SpellCheck.IgnoreButtonTip"));
			ignoreAllButton.setToolTipText(SpellCheck.strings.get("SpellCheck.IgnoreAllButtonTip"));
			addWordButton.setToolTipText(SpellCheck.strings.get("SpellCheck.AddButtonTip"));
			cancelButton.setToolTipText(SpellCheck.strings.get("SpellCheck.CancelButtonTip"));
			
			GridBagConstraints gbc = new GridBagConstraints ();
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(3, 3, 3, 3);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			panel.add(changeButton, gbc);
			
			gbc.gridy ++;
			panel.add(changeAllButton, gbc);
			
			gbc.gridy ++;
			panel.add(new JSeparator (JSeparator.HORIZONTAL), gbc);
			
			gbc.gridy ++;
			panel.add(ignoreButton, gbc);
			
			gbc.gridy ++;
			panel.add(ignoreAllButton, gbc);
			
			gbc.gridy ++;
			panel.add(new JSeparator (JSeparator.HORIZONTAL), gbc);
			
			gbc.gridy ++;
			panel.add(addWordButton, gbc);
			
			gbc.gridy ++;
			// This empty panel takes all spare height, which pins Cancel to the bottom of the
			// column.
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			panel.add(new JPanel(), gbc);
			
			gbc.gridy ++;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			panel.add(cancelButton, gbc);
			
			return panel;
		}
		
		/**
		 * Stores the chosen action on the event first and then forwards the event to listeners;
		 * the dialog hides only afterwards, so the action is set before spellingError resumes.
		 */
		public void actionPerformed(ActionEvent e) {
			Object obj = e.getSource();
			if (obj.equals(ignoreButton)) {
				spellEvent.ignoreWord(false);
			} else if (obj.equals(ignoreAllButton)) {
				spellEvent.ignoreWord(true);
			} else if (obj.equals(changeButton)) {
				spellEvent.replaceWord(checkText.getText(), false);
			} else if (obj.equals(changeAllButton)) {
				spellEvent.replaceWord(checkText.getText(), true);
			} else if (obj.equals(addWordButton)) {
				// Adds the field text unless it equals the selected suggestion, in which case the
				// original invalid word is added. For example, with invalid "teh" and suggestion
				// "the" left in the field, "teh" is added; if the field was edited to "tehx",
				// "tehx" is added.
				String inField = checkText.getText();
				String selected;
				Object selObj = suggestList.getSelectedValue();
				if (selObj == null) {
					// With no selection the comparison is against "", so any non-empty field text
					// is added as typed.
					selected = "";
				} else {
					selected = selObj.toString();
				}
				String addString = (inField.equals(selected)) ? spellEvent.getInvalidWord() : inField;
				spellEvent.addToDictionary(addString);
			} else if (obj.equals(cancelButton)) {
				spellEvent.cancel();
			}
			fireActionEvent(e);
		}

		public void valueChanged(ListSelectionEvent e) {
			// Skips intermediate drag events; a null value, as when the list is cleared, leaves
			// the field unchanged.
			if (!e.getValueIsAdjusting()) {
				Object selectedValue = suggestList.getSelectedValue();
				if (selectedValue != null) {
					checkText.setText(selectedValue.toString());
				}
			}
		}

		public void addActionListener(ActionListener l) {
			listenerList.add(java.awt.event.ActionListener.class, l);
		}

		public void removeActionListener(ActionListener l) {
			listenerList.remove(java.awt.event.ActionListener.class, l);
		}

		/**
		 * EventListenerList stores class and listener pairs, so the loop steps by two from the
		 * last pair, notifying the most recently added listener first.
		 */
		protected void fireActionEvent(ActionEvent e) {
			Object[] listeners = listenerList.getListenerList();
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == java.awt.event.ActionListener.class) {
					((ActionListener) listeners[i + 1]).actionPerformed(e);
				}
			}
		}

		/**
		 * Repopulates the list for each new misspelling and fills the field with the first
		 * suggestion's word. With no suggestions, the field holds the invalid word itself, so
		 * pressing Change without editing replaces the word with the same text.
		 */
		public void setSpellEvent(SpellCheckEvent event) {
			spellEvent = event;
			DefaultListModel m = new DefaultListModel();
			List suggestions = event.getSuggestions();
			for (int i = 0; i < suggestions.size(); i++)
				m.addElement(suggestions.get(i));

			suggestList.setModel(m);

			wrongWordLabel.setText(event.getInvalidWord());

			if (m.size() > 0) {
				// Selecting index 0 also fires valueChanged; the next line then sets the field
				// from the Word's text explicitly.
				suggestList.setSelectedIndex(0);
				checkText.setText(((Word) m.get(0)).getWord());
			} else
				checkText.setText(event.getInvalidWord());
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	public void spellingError(SpellCheckEvent event) {
		event.getSuggestions();
		// Tokenizer positions are relative to the checked content, so startOffset maps them into
		// the full text; for example, startOffset 4, position 0 and word "Helo" give start 4 and
		// end 8.
		int start = startOffset + event.getWordContextPosition();
		int end = start + event.getInvalidWord().length();

		// Blocks until the user picks an action or closes the window.
		dlg.show(event);
		
		// 0 and 1: ignore / ignore all, 2: replace, 3: replace all
		short res = event.getAction();
		// Any action other than replace or replace all, such as cancel or add, changes no text.
		if (res == SpellCheckEvent.IGNORE || res == SpellCheckEvent.IGNOREALL) {
			return;
		} else if (res == SpellCheckEvent.REPLACE) {
			String replaceWord = event.getReplaceWord();
			// Rebuilds the whole attributed text with only [start, end) swapped out.
			AttributedString newText = replaceText(text.getAttributedString (), replaceWord, start, end);
			String temp = MiscAWT.getString (newText);
			temp.length();
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
			
			try {
				// The action receives the full new text plus the span the replacement now
				// occupies, start to start plus the new word's length.
				ReplaceTextAction action = new ReplaceTextAction(docEditor, text, newText, start, start
						+ replaceWord.length(), null);
				docEditor.getActionManager().perform(action);
				// Keeps the range end aligned with the edited text; for example, replacing "teh"
				// (3) with "then" (4) moves endOffset up by 1.
				endOffset += replaceWord.length() - (end - start);
			} catch (LockedException e) {
				;
			}
		} else if (res == SpellCheckEvent.REPLACEALL) {
			AttributedString newText = replaceAllText (event.getInvalidWord(), text.getAttributedString (), new AttributedString (event.getReplaceWord()));
			// Only the selection is rewritten, so its end moves by the change in length.
			int grown = MiscAWT.getString (newText).length() - MiscAWT.getString (text.getAttributedString ()).length();
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
			
			try {
				// A range of -1, -1 is passed for replace-all because changes may be spread across
				// the checked text rather than one span.
				ReplaceTextAction action = new ReplaceTextAction(docEditor, text, newText, -1, -1, null);
				docEditor.getActionManager().perform(action);
				endOffset += grown;
			} catch (LockedException e) {
				;
			}
		}
	}

	/**
	 * Replaces whole-word occurrences of needle only inside [startOffset, endOffset), rebuilding
	 * the attributed string after each hit so the surrounding attributes are kept; each
	 * replacement takes the attributes found at its own position. For example, with needle "teh",
	 * the text "teh tehx teh" has its matches at 0 and 9 replaced, while the one at 4 is skipped.
	 */
	private AttributedString replaceAllText (String needle, AttributedString old, AttributedString re) {
		String text = MiscAWT.getString (old);
		String find = MiscAWT.getString (needle);
		String replace2 = MiscAWT.getString (re);
		int end = endOffset;
		for (int i = startOffset; i < end; ) {
			int t = text.indexOf (find, i);
			// No further match, or a match running past the range end, ends the loop.
			if (t == -1 || t + find.length() > end) { 
				i = end;
				continue;
			}
			// A letter or digit directly before or after the match means it is part of a larger
			// word, so scanning resumes one character later.
			if ((t > 0 && Character.isLetterOrDigit (text.charAt (t - 1)))
					|| (t + find.length() < text.length() && Character.isLetterOrDigit (text.charAt (t + find.length())))) {
				i = t + 1;
				continue;
			}
			text = text.substring (0, t) + replace2 + text.substring (t + find.length(), text.length());
			AttributedCharacterIterator aci = old.getIterator ();
			AttributedString p1 = null;
			AttributedString p2 = null;
			aci.setIndex (t);
			re= new AttributedString (replace2, aci.getAttributes());
			if (t > 0)
				p1 = new AttributedString (aci, 0, t);
			if (t + find.length() != aci.getEndIndex ())
				p2 = new AttributedString (aci, t + find.length(), aci.getEndIndex());
			if (p1 == null)
				old = re;
			else 
				old = MiscAWT.concatenate(p1, re);
			if (p2 != null)
				old = MiscAWT.concatenate (old, p2);
			// Scanning resumes after the inserted text, so a replacement that contains the needle
			// is never matched again.
			i = t + replace2.length ();
			// The range end moves by the length difference; "teh" to "then" extends it by 1 per
			// replacement.
			end += replace2.length () - find.length ();
		}
		
		return old;
	}
	
	private AttributedString replaceText(AttributedString old, String replacement, int start, int end) {
		if (start == end)
			return old;

		// get the old string
		String org = MiscAWT.getString(old);
		
		// the replacement takes the attributes found at the start position
		AttributedCharacterIterator aci = old.getIterator ();
		aci.setIndex (start);
		AttributedString replace = new AttributedString (replacement, aci.getAttributes());
		aci.setIndex (0);
		AttributedString p1;
		if (start != 0) {
			p1 = new AttributedString (aci, 0, start);
			p1 = MiscAWT.concatenate (p1, replace);
		} else
			p1 = replace;
		AttributedString returnValue;
		if (end < org.length()) {
			AttributedString p2 = new AttributedString (aci, end, org.length ());
			returnValue = MiscAWT.concatenate (p1, p2);
		} else
			returnValue = p1;
		
		return returnValue;
	}
	
	/**
	 * Prints the plain text and its last character for debugging; it expects a non-empty string,
	 * since charAt(-1) throws on empty input.
	 */
	public void explain(AttributedString s) {
		String s2 = MiscAWT.getString(s);
		System.out.println("String \"" + s2 + "\", last char='" + s2.charAt(s2.length() - 1) + "'");
	}
}
