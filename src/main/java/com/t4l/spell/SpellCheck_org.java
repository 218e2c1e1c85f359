/*
 * Runs an interactive spell check over a text box, covering the whole text or only its current
 * selection. initialize() loads one static dictionary on a background job, choosing the file by
 * the loaded locale. check() then builds a fresh checker from that dictionary, the user's
 * preferences and a per-user custom dictionary, and tokenizes the text. The engine calls
 * spellingError once per misspelling. That method shows a modal dialog whose buttons record the
 * user's choice on the event, then rewrites the text box through the selected document editor's
 * action manager. startOffset is shared by check() and spellingError() to map positions inside the
 * checked substring back onto the whole text.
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
import java.net.URL;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.List;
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

public class SpellCheck_org implements SpellCheckListener{
    /**
     * Set to true only after a dictionary file has loaded without an exception, so it stays false
     * while the background load is pending or after it fails.
     */
    private static boolean ACTIVE = false;
    /**
     * Text box being checked; check() throws IllegalArgumentException while this is null.
     */
    VisualTextBox text;

    public static boolean isActive(){
	return ACTIVE;
    }

    SpellChecker spellCheck=null;
    /**
     * Shared by every instance and filled once by initialize(); check() hands it to each new
     * SpellChecker, so initialize() must have finished first.
     */
    static SpellDictionary dict = null;
    Frame owner;
    DocumentManager docManager;

    /**
     * Rebuilt on every check() call and used by spellingError() to ask the user about each
     * misspelled word.
     */
    private SpellDialog dlg=null;

    /**
     * Preference keys read from the roaming preferences in check(); each one switches a matching
     * ignore rule on the engine's configuration.
     */
    public static String SPELL_IGNOREUPPERCASE="spellcheck.ignoreuppercase";
    public static String SPELL_IGNOREMIXEDCASE="spellcheck.ignoremixedcase";
    public static String SPELL_IGNOREINTERNETADDRESSES="spellcheck.ignoreinternetaddesses";
    public static String SPELL_IGNOREDIGITWORDS="spellcheck.ignoredigitwords";
    public static String SPELL_IGNORESENTENCECAPITALIZATION="spellcheck.ignoresentencecapitalization";

    static SpellDictionary getDict(File file) throws IOException{
	// The dictionary file is a zip archive, and only its first entry is read as the word list.
	ZipInputStream in=new ZipInputStream(new FileInputStream(file));
	in.getNextEntry();
	SpellDictionary d=getDict(in);
	// The stream is closed only after the hash map has been built from it.
	in.close();
	return d;
    }
    static SpellDictionary getDict(URL url) throws IOException{
	return(getDict(url.openStream()));
    }
    static SpellDictionary getDict(InputStream is) throws IOException{
	return new SpellDictionaryHashMap(new InputStreamReader(is));
    }
    public static void initialize(){
	// An already loaded dictionary is reused, so a later call does nothing.
	if (dict!=null) return;
	Job job=new Job(){
		public void run(){
		    // Waits half a second before loading; if the sleep is interrupted it yields the thread
		    // instead.
		    try{Thread.sleep(500);}
		    catch (Exception e){ Thread.yield();}
			    
		    long s=System.currentTimeMillis();
		    try{
			File f=MiscIO.getMediaDirectory("Dictionaries");
			File file=null;
			String locale=Strings.loadedPreference;
			// A null, default or English locale selects en_US.dic, and so does any locale not
			// listed here. For example, the Polish locale selects pl.dic.
			if (locale==null || locale.equals(Strings.LOCALE_DEFAULT) ||
			    locale.equals(Strings.LOCALE_ENGLISH))
			    file=new File(f,"en_US.dic");
			else if (locale.equals(Strings.LOCALE_ENGLISH_UK))
			    file=new File(f,"en_UK.dic");
			else if (locale.equals(Strings.LOCALE_POLISH))
			    file=new File(f,"pl.dic");
			else if (locale.equals(Strings.LOCALE_SPANISH))
			    file=new File(f,"es.dic");
			else
			    file=new File(f,"en_US.dic");
			dict=getDict(file);
			ACTIVE=true;
		    } catch (Exception e) {
			// Any failure, such as a missing file, leaves dict null and ACTIVE false and shows an
			// error dialog with the exception's message.
			ErrorManager.showErrorDialog(SpellCheck.strings.get("SpellCheck.MissingDictionary") + " " + e.getLocalizedMessage());
		    }
		    if (Debugger.isDebugging()){
			System.out.println("Spell Checker Dictionary Loaded: "+(System.currentTimeMillis()-s)+"ms");
		    }
		}
		public int getPriority(){
		    return 0;
		}
	    };
	JobManager.background.addJob(job);
    }

    public SpellCheck_org(DocumentManager docManager){
	this.docManager=docManager;
	owner=docManager.getRootFrame();
    }
    public void check(VisualTextBox text){
	this.text=text;
	check();
    }

    /**
     * Per-user custom dictionary paths under the home directory; getUserDictionary() picks the Mac
     * one when Misc.usingMac is set and the other one otherwise.
     */
    String macDict=System.getProperty("user.home")+"/Library/Application Support/SampleSoft/custom.dic";
    String winDict=System.getProperty("user.home") + File.separator + "Application Data" + File.separator + "SampleSoft" + File.separator + "custom.dic";
    
    public File getUserDictionary(){
	String path=winDict;
	if (Misc.usingMac) path=macDict;
	File d=new File(path);
	// A missing file is created empty along with its parent folders, so the engine can later
	// append added words to it.
	if(!d.exists()){
	    try{
		File pd=d.getParentFile();
		pd.mkdirs();
		d.createNewFile();
	    }
	    catch (IOException e){
		System.err.println("Unable to create a custom dictionary at: "+path);
		e.printStackTrace();
	    }
	}
	// Returns null unless the file is both readable and writable; check() then runs without a user
	// dictionary.
	if (d.canRead() && d.canWrite()) return d;
	//if something blows up, don't use it
	return null;
    }
    /**
     * Index in the full text where the checked substring starts. It is 0 when the whole text is
     * checked, and it is moved by replace-all edits made before the selection.
     */
    int startOffset=0;
    
    public void check(){
	if (text==null)
	    throw new IllegalArgumentException(SpellCheck.strings.get("SpellCheck.MissingTextObjectError"));


	dlg=new SpellDialog(owner,
			    SpellCheck.strings.get("SpellCheck.DialogTitle"),true);

	// A new checker is built on every call, so listeners and user dictionaries from earlier runs
	// are not carried over.
	spellCheck=new SpellChecker(dict);
	//get settings
	Configuration config = spellCheck.getConfiguration();
	config.setBoolean("SPELL_IGNOREDIGITWORDS",PreferenceManager.roaming.getBoolean(SPELL_IGNOREDIGITWORDS,false));
	config.setBoolean("SPELL_IGNOREINTERNETADDRESS",PreferenceManager.roaming.getBoolean(SPELL_IGNOREINTERNETADDRESSES,true));
	config.setBoolean("SPELL_IGNOREMIXEDCASE",PreferenceManager.roaming.getBoolean(SPELL_IGNOREMIXEDCASE,true));
	config.setBoolean("SPELL_IGNORESENTENCECAPTILIZATION",PreferenceManager.roaming.getBoolean(SPELL_IGNORESENTENCECAPITALIZATION,false));
	// Defaults apply when no preference is stored: upper-case, mixed-case and internet-address
	// words are ignored, while digit words and sentence capitalization are checked.
	config.setBoolean("SPELL_IGNOREUPPERCASE",PreferenceManager.roaming.getBoolean(SPELL_IGNOREUPPERCASE,true));

	File userDict=getUserDictionary();
	if (userDict!=null){
	    try{
		SpellDictionaryHashMap customDict = new SpellDictionaryHashMap(userDict);
		spellCheck.setUserDictionary(customDict);
	    } catch (FileNotFoundException e){
		System.err.println("File not found setting user directory to "+userDict.getAbsolutePath());
	    }
	    catch (IOException e){
		System.err.println("IO error setting user directory to "+userDict.getAbsolutePath());
	    }
	}
	// checkSpelling below calls spellingError on this object once for each misspelled word, before
	// it returns.
	spellCheck.addSpellCheckListener(this);
	String str = text.getTextBox().getText();
	startOffset=0;
	int [] sel=text.getSelection();
	// Only a non-empty selection narrows the check. For example, a selection of 10..25 checks
	// characters 10 to 24 and sets startOffset to 10, so a word the engine reports at position 3
	// sits at 13 in the full text.
	if (sel[1]>sel[0]){
	    str=str.substring(sel[0],sel[1]);
	    startOffset=sel[0];
	}
	StringWordTokenizer tokenizer = new StringWordTokenizer(str);
	int exitStatus=spellCheck.checkSpelling(tokenizer);
	// The message is shown only when checkSpelling returns -1; any other status shows nothing
	// more.
	if (exitStatus==-1){
	    MessageDialog.showDialog(owner,SpellCheck.strings.get("SpellCheck.DialogTitle"),MessageDialog.INFORMATION_ICON,noSpellingErrorsMsg,null,null,null,null,null,true);
	}
    }
    String noSpellingErrorsMsg=SpellCheck.strings.get("SpellCheck.NoErrorsFound");
    /**
     * Modal dialog that wraps a SpellForm. Any form button hides the dialog, which ends the
     * blocking setVisible call in show(), and closing the window cancels the current event so that
     * checking stops.
     */
    class SpellDialog extends JDialog implements ActionListener,WindowListener{
	private SpellForm form;
	private SpellCheckEvent event;
	/**
	 * The dialog listens to the form's forwarded button events and to its own window events, then
	 * sizes itself and centres on the screen.
	 */
	public SpellDialog(Frame owner, String title, boolean modal){
	    super(owner,title,modal);
	    form=new SpellForm();
	    event=null;
	    super.getContentPane().add(form);
	    form.addActionListener(this);
	    this.addWindowListener(this);
	    this.pack();
	    this.pack();
	    this.setLocationRelativeTo(null);
	}
	/**
	 * The event is loaded into the form before setVisible; because the dialog is modal, this call
	 * returns only after a button or the close box has hidden it, with the user's choice already
	 * stored on the event.
	 */
	public void show(SpellCheckEvent e){
	    event=e;
	    form.setSpellEvent(e);
	    setVisible(true);
	}

	/**
	 * Called by the form after it has applied the button's action to the event, so hiding here
	 * lets show() return with the choice recorded.
	 */
	public void actionPerformed(ActionEvent arg0) {
	    setVisible(false);
	}


	public void windowOpened(WindowEvent arg0) {
	}


	/**
	 * Closing the window without a button counts as Cancel; event is null only before the first
	 * show().
	 */
	public void windowClosing(WindowEvent e) {
	    if (event!=null) event.cancel();
	}


	public void windowClosed(WindowEvent e) {
	}


	public void windowIconified(WindowEvent arg0) {
	}


	public void windowDeiconified(WindowEvent arg0) {
	}


	public void windowActivated(WindowEvent arg0) {
	}


	public void windowDeactivated(WindowEvent e) {
	}
    }
    
    /**
     * Label and button texts, looked up once per instance from the SpellCheck string table.
     */
    String ORG_STRING=SpellCheck.strings.get("SpellCheck.OriginalLabel");
    String WORD_STRING=SpellCheck.strings.get("SpellCheck.WordLabel");
    String SUG_STRING=SpellCheck.strings.get("SpellCheck.SuggestionsLabel");
    String CHANGE=SpellCheck.strings.get("SpellCheck.ChangeButton");
    String CHANGE_ALL=SpellCheck.strings.get("SpellCheck.ChangeAllBUtton");
    String IGNORE=SpellCheck.strings.get("SpellCheck.IgnoreButton");
    String IGNORE_ALL=SpellCheck.strings.get("SpellCheck.IgnoreAllButton");
    String ADD_WORD=SpellCheck.strings.get("SpellCheck.AddWordButton");
    String CANCEL=SpellCheck.strings.get("SpellCheck.CancelButton");

    /**
     * Panel with the misspelled word, an editable replacement field, a suggestion list and the
     * action buttons. Each button applies its action to the current SpellCheckEvent and then
     * forwards the same ActionEvent to registered listeners, which hide the dialog.
     */
    class SpellForm extends JPanel implements ActionListener,ListSelectionListener{
	// Components
	JButton changeButton;
	JButton changeAllButton;
	JButton ignoreButton;
	JButton ignoreAllButton;
	JButton addWordButton;
	JButton cancelButton;
	JLabel wrongWordLabel;
	JTextField checkText;
	JList suggestList;

	// State
	protected SpellCheckEvent spellEvent;

	// Action Listener Stuff
	protected EventListenerList listenerList;
	/**
	 * Grid has three rows (original word, editable word, suggestions) in columns 0 and 1, plus a
	 * vertical separator and the button panel spanning all three rows in columns 2 and 3.
	 */
	public SpellForm(){
	    listenerList = new EventListenerList();
	    
	    // Make the components
	    wrongWordLabel = new JLabel();
	    checkText = new JTextField();
	    suggestList = new JList();
	    suggestList.addListSelectionListener(this);
	    JSeparator vSep=new JSeparator(JSeparator.VERTICAL);
	    
	    // Set up the layout manager on this JPanel
	    GridBagLayout gbl = new GridBagLayout();
	    setLayout(gbl);
	    GridBagConstraints gbc = new GridBagConstraints();
	    
	    // First row: the 'original' label, the 'wrong word' label, and
	    // the buttons panel.
	    gbc.anchor = GridBagConstraints.EAST;
	    gbc.fill = GridBagConstraints.NONE;
	    gbc.gridheight = 1;
	    gbc.gridwidth = 1;
	    gbc.gridx = 0;
	    gbc.gridy = 0;
	    gbc.insets = new Insets(6,6,6,6);
	    gbc.ipadx = 0;
	    gbc.ipady = 0;
	    gbc.weightx = 0.0;
	    gbc.weighty = 0.0;
	    add(new JLabel(ORG_STRING), gbc);
	    
	    gbc.anchor = GridBagConstraints.WEST;
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.gridx = 1;
	    gbc.weightx = 1.0;
	    add(wrongWordLabel, gbc);
	    
	    gbc.anchor = GridBagConstraints.CENTER;
	    gbc.fill = GridBagConstraints.BOTH;
	    gbc.gridheight = 3;
	    gbc.gridx = 2;
	    gbc.weightx = 0.0;
	    add(vSep,gbc);
	    
	    gbc.gridx = 3;
	    add(buttonsPanel(), gbc);
	    
	    // Second row: the 'word' label, and the 'word' textbox
	    gbc.anchor = GridBagConstraints.EAST;
	    gbc.fill = GridBagConstraints.NONE;
	    gbc.gridheight = 1;
	    gbc.gridx = 0;
	    gbc.gridy = 1;
	    add(new JLabel(WORD_STRING), gbc);
	    
	    gbc.anchor = GridBagConstraints.WEST;
	    gbc.fill = GridBagConstraints.HORIZONTAL;			   
	    gbc.gridx = 1;
	    add(checkText, gbc);
	    
	    // Third row: the 'suggestions' label, and the suggestions list
	    gbc.anchor = GridBagConstraints.NORTHEAST;
	    gbc.fill = GridBagConstraints.NONE;
	    gbc.gridx = 0;
	    gbc.gridy = 2;
	    add(new JLabel(SUG_STRING),gbc);
	    
	    gbc.anchor = GridBagConstraints.NORTHWEST;
	    gbc.fill = GridBagConstraints.BOTH;
	    gbc.gridx = 1;
	    gbc.weightx = 1.0;
	    gbc.weighty = 1.0;
	    // Only the suggestion list takes extra height and width, so resizing the dialog grows the
	    // list.
	    JScrollPane p=new JScrollPane(suggestList);
	    add(p, gbc);
	}
	
	// Utility method to create the buttons panel
	private JPanel buttonsPanel(){
	    // Buttons are stacked in one column. Only the empty filler panel before Cancel has weight,
	    // so extra height goes there and Cancel sits at the bottom.
	    JPanel panel = new JPanel(new GridBagLayout());
	    
	    // Make the individual buttons here
	    changeButton=new JButton(CHANGE);
	    changeAllButton=new JButton(CHANGE_ALL);
	    ignoreButton=new JButton(IGNORE);
	    ignoreAllButton=new JButton(IGNORE_ALL);
	    addWordButton=new JButton(ADD_WORD);
	    cancelButton=new JButton(CANCEL);
	
	    changeButton.addActionListener(this);
	    changeAllButton.addActionListener(this);
	    ignoreButton.addActionListener(this);
	    ignoreAllButton.addActionListener(this);
	    addWordButton.addActionListener(this);
	    cancelButton.addActionListener(this);
	    
	    // Set up the GridBagLayout
	    GridBagConstraints gbc = new GridBagConstraints();
	    gbc.anchor = GridBagConstraints.CENTER;
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.gridheight = 1;
	    gbc.gridwidth = 1;
	    gbc.gridx = 0;
	    gbc.gridy = 0;
	    gbc.insets = new Insets(3,3,3,3);
	    gbc.ipadx = 0;
	    gbc.ipady = 0;
	    gbc.weightx = 0.0;
	    gbc.weighty = 0.0;
	    
	    // Add the buttons, with separators
	    panel.add(changeButton,gbc);
	    gbc.gridy++;
	    panel.add(changeAllButton,gbc);
	    gbc.gridy++;
	    panel.add(new JSeparator(JSeparator.HORIZONTAL),gbc);
	    gbc.gridy++;
	    panel.add(ignoreButton,gbc);
	    gbc.gridy++;
	    panel.add(ignoreAllButton,gbc);
	    gbc.gridy++;
	    panel.add(new JSeparator(JSeparator.HORIZONTAL),gbc);
	    gbc.gridy++;
	    panel.add(addWordButton,gbc);
	    gbc.gridy++;
	    gbc.fill = GridBagConstraints.BOTH;
	    gbc.weightx = 1.0;
	    gbc.weighty = 1.0;
	    panel.add(new JPanel(),gbc);
	    gbc.gridy++;
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.weightx = 0.0;
	    gbc.weighty = 0.0;
	    panel.add(cancelButton,gbc);
	    
	    return panel;
	}
	
	// ActionListener method
	public void actionPerformed(ActionEvent e){
	    // Every button first sets the event's action, and only then fires to listeners. The dialog
	    // hides on that fire, so the order keeps the choice in place before spellingError reads
	    // it.
	    Object obj = e.getSource();
	    if (obj.equals(ignoreButton)) spellEvent.ignoreWord(false);
	    else if (obj.equals(ignoreAllButton)) spellEvent.ignoreWord(true);
	    else if (obj.equals(changeButton)) spellEvent.replaceWord(checkText.getText(),false);
	    else if (obj.equals(changeAllButton)) spellEvent.replaceWord(checkText.getText(),true);
	    else if (obj.equals(addWordButton)) {
		String inField = checkText.getText();
		Object selObj=suggestList.getSelectedValue();
		String selected=(selObj==null?"":selObj.toString());
		// If the field still equals the selected suggestion, the original misspelled word is
		// added. For example, with "teh" flagged and "the" selected and unchanged, "teh" is added;
		// if the field was edited to "tehs", "tehs" is added. With nothing selected, the field
		// text is compared against "".
		String addString=(inField.equals(selected)?spellEvent.getInvalidWord():inField);
		spellEvent.addToDictionary(addString);
	    }else if (obj.equals(cancelButton)) {
		spellEvent.cancel();
	    }
	    fireActionEvent(e);
	}
	
	public void valueChanged(ListSelectionEvent e) {
	    // Ignores intermediate selection changes while the user drags, and copies the chosen
	    // suggestion into the field once the selection settles.
	    if (!e.getValueIsAdjusting()) {
		Object selectedValue = suggestList.getSelectedValue();
		if (selectedValue!=null) {
		    checkText.setText(selectedValue.toString());
		}
	    }
	}

	// Setting and Action Listeners
	public void addActionListener (ActionListener l){
	    listenerList.add(ActionListener.class,l);
	}
	public void removeActionListener (ActionListener l){
	    listenerList.remove(ActionListener.class,l);
	}
	/**
	 * The listener array holds pairs of class and listener, so the loop walks back two at a time
	 * and calls the most recently added ActionListener first.
	 */
	protected void fireActionEvent (ActionEvent e){
	    Object[] listeners = listenerList.getListenerList();
	    for(int i=listeners.length-2; i>=0 ; i-=2){
		if (listeners[i]==ActionListener.class)	((ActionListener)listeners[i+1]).actionPerformed(e);
	    }
	}
	// Methods to set the state of the SpellForm components
	public void setSpellEvent(SpellCheckEvent event) {
	    // Must run before the dialog is shown, because the button handlers act on spellEvent.
	    spellEvent = event;
	    DefaultListModel m = new DefaultListModel ();
	    List suggestions = event.getSuggestions();
	    for (int i=0; i<suggestions.size(); i++) {
		m.addElement(suggestions.get(i));
	    }
	    suggestList.setModel(m);
	    wrongWordLabel.setText(event.getInvalidWord());
	    // The first suggestion is preselected and placed in the field. With no suggestions the
	    // field shows the misspelled word itself, so Change leaves it unchanged unless the user
	    // edits it.
	    if (m.size()>0) {
		suggestList.setSelectedIndex(0);
		checkText.setText(((Word)m.get(0)).getWord());
	    }else {
		checkText.setText(event.getInvalidWord());
	    }
	}
    }
    
    /** Called whenever a spelling error is encountered */
    public void spellingError(SpellCheckEvent event) {
	event.getSuggestions();
	// The engine's position is relative to the checked substring, so startOffset is added. For
	// example, a 4-letter word at context position 3 with startOffset 10 spans 13..17 in the full
	// text.
	int start=startOffset+event.getWordContextPosition();
	int end=start+event.getInvalidWord().length();
	// Blocks until the modal dialog is hidden, after which getAction() holds the button the user
	// chose.
	dlg.show(event);
	short res=event.getAction();
	// Action codes 0 and 1 leave the text untouched; only codes 2 and 3 below change it.
	if (res==0 || res==1){
	}
	else if (res==2){
	    String replaceWord=event.getReplaceWord();
	    // Rebuilds the full attributed text with just this occurrence replaced; the action's range
	    // then covers the inserted word, start to start plus the replacement length.
	    AttributedString newText=replaceText(text.getAttributedString(),
						 replaceWord,start,end);
	    MiscAWT.getString(newText).length();
	    DocumentEditor docEditor =docManager.getSelectedDocumentEditor();
	    try{
		//we're going to save ourselves a ton of work
		//by using the ReplaceTextAction
		ReplaceTextAction action=new ReplaceTextAction(docEditor,text,
							       newText,
							       start,
							       start+replaceWord.length(),
							       null);
		docEditor.getActionManager().perform(action);
	    }
	    catch (LockedException e){
		//todo add alert
	    }
	}
	else if (res==3){
	    // Matches before the selection shift its start once the whole text is rewritten.
	    String whole=MiscAWT.getString(text.getAttributedString());
	    String prefix=whole.substring(0,startOffset);
	    // Rewrites every whole-word match in the full text, not only in the checked selection; -1
	    // and -1 are passed as the range for this whole-text replacement.
	    AttributedString newText=replaceAllText(event.getInvalidWord(),
						 text.getAttributedString(),
						 new AttributedString(event.getReplaceWord()));
	    DocumentEditor docEditor =docManager.getSelectedDocumentEditor();
	    try{
		//we're going to save ourselves a ton of work
		//by using the ReplaceTextAction
		ReplaceTextAction action=new ReplaceTextAction(docEditor,text,
							       newText,
							       -1,
							       -1,
							       null);
		docEditor.getActionManager().perform(action);
		// For example, replacing "colour" with "color" gives a shift of -1. Two whole-word matches
		// before the selection then lower startOffset by 2, so later positions still line up.
		// Boundary checks use the full text, so a match that ends at the selection start is judged
		// by the character after it.
		int shift=event.getReplaceWord().length()-event.getInvalidWord().length();
		for (int k=prefix.indexOf(event.getInvalidWord()); k!=-1;
		     k=prefix.indexOf(event.getInvalidWord(),k+1))
		    if (wholeWord(whole,k,event.getInvalidWord().length())) startOffset+=shift;
	    }
	    catch (LockedException e){
		//todo add alert
	    }
	}
    }

    /*
     * Replaces every whole-word instance of "needle" in the source string
     * "old" with string "replace"; each replacement takes the attributes
     * found at the position of the match.
     */
    private AttributedString replaceAllText(String needle,
				      AttributedString old,
				      AttributedString replace){
	String text=MiscAWT.getString(old);
	String find=MiscAWT.getString(needle);
	String replace2=MiscAWT.getString(replace);
	int i=0;

	// text and old are updated together on each replacement, so match indexes found in text stay
	// valid for old's iterator.
	while (i<text.length()){
	    int t=text.indexOf(find,i);
	    if (t==-1) i=text.length();
	    // A match inside a longer word is skipped.
	    else if (!wholeWord(text,t,find.length())) i=t+1;
	    else{
		// For example, "a cat scat" with needle "cat" and replacement "dog": the match at 2
		// becomes "a dog scat", the match at 7 is skipped because 's' precedes it, and the next
		// search finds nothing.
		text=text.substring(0,t)+replace2+text.substring(t+find.length(),text.length());
		AttributedCharacterIterator aci=old.getIterator();
		AttributedString p1=null,p2=null;
		aci.setIndex(t);
		replace=new AttributedString(replace2,aci.getAttributes());
		if (t>0){
		    p1=new AttributedString(aci,0,t);
		}
		if (t+find.length()!=aci.getEndIndex()){
		    p2=new AttributedString(aci,t+find.length(),aci.getEndIndex());
		}
		if (p1==null) old=replace;
		else old=MiscAWT.concatenate(p1,replace);
		if (p2!=null){
		    old=MiscAWT.concatenate(old,p2);
		}
		// Resuming after the inserted text keeps a replacement that contains the needle, such as
		// "cat" to "cats", from being matched again.
		i=t+replace2.length();
	    }
	}
	return old;
    }
    /* True when the match of length len at t is not part of a longer word. */
    private static boolean wholeWord(String s,int t,int len){
	// For example, in "cats cat" the match at 0 with length 3 fails because 's' follows it, while
	// the match at 5 passes because it reaches the end of the string.
	return (t==0 || !Character.isLetterOrDigit(s.charAt(t-1)))
	    && (t+len>=s.length() || !Character.isLetterOrDigit(s.charAt(t+len)));
    }
    private AttributedString replaceText(AttributedString old, String str, int start, int end){
	if (start==end) return old;
	String org=MiscAWT.getString(old);
	AttributedCharacterIterator aci=old.getIterator();
	// the replacement takes the attributes of the first replaced character
	aci.setIndex(start);
	AttributedString first=new AttributedString(str,aci.getAttributes());
	aci.setIndex(0);
	AttributedString result;
	AttributedString p1;
	AttributedString p2;
	if (start==0) p1=first;
	else p1=MiscAWT.concatenate(new AttributedString(aci,0,start),first);
	// When the replaced range reaches the end of the text, there is no trailing part to append.
	if (end<org.length()){
	    p2=new AttributedString(aci,end,org.length());
	    result=MiscAWT.concatenate(p1,p2);
	}
	else result=p1;
	return result;
    }
    /**
     * Prints the plain text and its last character to standard output; an empty string makes
     * charAt(-1) throw.
     */
    public void explain(AttributedString s){
	String s2=MiscAWT.getString(s);
	System.out.println("String \""+s2+"\", last char='"+s2.charAt(s2.length()-1)+"'");
    }
}
