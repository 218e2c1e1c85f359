/*
 * Builds a tabbed options dialog that gathers slide show settings and then launches a
 * VisualCanvasSlideShow. Four SaveablePanel tabs (source, settings, music and display) each load
 * their state from roaming preferences when built, and write it back through save when the
 * Remember settings box is ticked. Pressing Show starts a worker thread if none is running. That
 * thread reads every tab, takes either the open documents or the pictures in a chosen folder,
 * orders them, configures the slide show, hides the dialog and starts the show. The settings tab
 * listens to the source tab's radio buttons, so the source tab must be built first. A background
 * loop repaints a transition preview while the dialog is visible.
 */
package com.t4l.visual.swing;

import com.t4l.Tech4Learning;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.SimpleTextBox;
import com.t4l.border.RoundedBorder;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.plaf.ListCellRendererUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FileLabel;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SaveablePanel;
import com.t4l.transition.TransitionManager;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualPackageImageToolkit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Holds the four tabs and the shared state they read back through their dialog field, chiefly host
 * as the parent for file choosers and messages, and showStopForSound for the settings layout.
 */
class VCSSDialog extends JDialog {
	/**
	 * Values returned by SettingsTab.getMode; the start thread passes a duration to the slide show
	 * only in AUTO_SLIDESHOW_MODE.
	 */
	public static final int MANUAL_SLIDESHOW_MODE = 0;
	public static final int AUTO_SLIDESHOW_MODE = 1;
	
	/**
	 * When true, the settings tab inserts an extra grid row holding the wait-for-sound checkbox,
	 * and each column skips a row so the rows stay aligned.
	 */
	boolean showStopForSound = false;
	JButton cancel = new JButton("Cancel");
	JButton show = new JButton("Show");
	JCheckBox checkbox = new JCheckBox("Remember settings", true);
	JTabbedPane tabs = new JTabbedPane();
	
	SourceTab sourceTab;
	SettingsTab settingsTab;
	MusicTab musicTab;
	DisplayTab displayTab;
	
	JFrame host;
	VisualCanvas[] openDocs;
	/**
	 * Used by getCanvases alongside ImageUtilities to decide which files in a folder can become
	 * slides.
	 */
	VisualPackageImageToolkit vpit = new VisualPackageImageToolkit();
	/**
	 * Set by startSlideshow and cleared by the thread itself on success and before its error
	 * throws; the Show listener refuses a new start while this thread is still alive.
	 */
	Thread startSlideShowThread;
	
	/**
	 * The tab order below matters: SettingsTab's constructor registers listeners on
	 * dialog.sourceTab's buttons, so sourceTab must already be assigned when SettingsTab is built.
	 */
	public VCSSDialog(JFrame host, VisualCanvas[] openDocs, boolean showStopForSound){
		super(host, "Slide Show Options");
		this.host = host;
		this.openDocs = openDocs;
		this.showStopForSound = showStopForSound;
		
		// Row 0 holds the tabs across all columns with both weights 1, so they take any extra
		// space; row 1 holds the checkbox (weightx 1) and then two unstretched buttons.
		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = c.BOTH;
		c.gridwidth = c.REMAINDER;
		c.insets = new Insets(10,10,10,10);
		getContentPane().add(tabs, c);
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		getContentPane().add(checkbox, c);
		c.gridx++;
		c.weightx = 0;
		c.fill = c.NONE;
		getContentPane().add(cancel, c);
		c.gridx++;
			getContentPane().add(show, c);
			sourceTab = new VCSSDialog.SourceTab(this);
			settingsTab = new SettingsTab(this);
			musicTab = new MusicTab(this);
			displayTab = new DisplayTab(this);
			tabs.add(sourceTab, "Source");
			tabs.add(settingsTab, "Settings");
			tabs.add(musicTab, "Music");
			// The display tab is only shown where resolution changes are supported, but it is
			// still built, and the start thread still reads its display mode.
			if (VisualCanvasSlideShow.supportsResolutionChange()){
				tabs.add(displayTab, "Display");
			}
		show.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Guards against double clicks: a second press while the previous start thread
				// runs is ignored.
				if (startSlideShowThread != null && startSlideShowThread.isAlive()) return;
				startSlideshow();
			}
		});
		cancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				hide();
			}
		});
		// The saved tab index is clamped, because the tab count varies; for example a saved 3
		// (Display) on a platform with only three tabs falls back to 0.
		int i = PreferenceManager.roaming.getInt("slideshow.lastTabShown", 0);
		if (i < 0 || i >= tabs.getTabCount()) i = 0;
		tabs.setSelectedIndex(i);
		show.setDefaultCapable(true);
		// With nothing open, the open-documents choice is disabled and the folder choice is
		// forced.
		if (openDocs.length == 0){
			sourceTab.disableDocButton();
		}
		// Makes Enter press Show.
		getRootPane().setDefaultButton(show);
	}
	
	/**
	 * Replaces only the array used at the next start; the source tab's enabled state is not
	 * recomputed here.
	 */
	public void setOpenDocs(VisualCanvas[] openDocs){
		this.openDocs = openDocs;
	}
	
	/**
	 * Every path that closes the dialog through hide, including the start thread, records the
	 * selected tab so the constructor can restore it next time.
	 */
	public void hide(){
		PreferenceManager.roaming.setInt("slideshow.lastTabShown", tabs.getSelectedIndex());
		super.hide();
	}
	
	/**
	 * Builds, but does not start, the worker that turns the tab settings into a running slide
	 * show; the slide show is configured and started off the event thread.
	 */
	private Thread createStartThread(){
		Thread t = new Thread("startSlideShowThread"){
			// Case-insensitive ordering by canvas name; for example "apple" sorts before "Banana"
			// because both names are lower-cased before comparison.
			Comparator alphabetical = new Comparator() {
				public int compare(Object obj1, Object obj2) {
					VisualCanvas vc1 = (VisualCanvas)obj1;
					VisualCanvas vc2 = (VisualCanvas)obj2;
					return vc1.getName().toLowerCase().compareTo(vc2.getName().toLowerCase());
				}
			};
			// Same comparison with the arguments swapped, giving descending order.
			Comparator alphabeticalInverse = new Comparator() {
				public int compare(Object obj1, Object obj2) {
					VisualCanvas vc1 = (VisualCanvas)obj1;
					VisualCanvas vc2 = (VisualCanvas)obj2;
					return vc2.getName().toLowerCase().compareTo(vc1.getName().toLowerCase());
				}
			};
			
			// Steps run in order: make sure a folder exists, optionally persist settings, resolve
			// music and screen size, collect and sort canvases, configure, hide, and start.
			public void run(){
				// If folder mode has no folder yet, the user is asked for one; cancelling ends the
				// thread quietly without starting anything.
				if (sourceTab.folderButton.isSelected()){
					if (sourceTab.getFile() == null){
						sourceTab.chooseFolder();
						if (sourceTab.getFile() == null) return;
					}
				}
				// Settings are saved before the canvases are validated, so they persist even when
				// the start then fails for lack of pictures.
				if (checkbox.isSelected()){
					sourceTab.save();
					musicTab.save();
					settingsTab.save();
					displayTab.save();
				}
				// The music file stays null unless the music checkbox is ticked, even if a track
				// was selected earlier.
				File musicFile = null;
				if (musicTab.isActive()){
					musicFile = musicTab.getFile();
				}
				// Passing true makes this null when the display checkbox is off; the screen size
				// then comes from the default display mode instead.
				DisplayMode dm = displayTab.getDisplayMode(true);
				Dimension d;
				if (dm == null){
					DisplayMode t = VisualCanvasSlideShow.getDefaultDisplayMode();
					d = new Dimension(t.getWidth(), t.getHeight());
				} else {
					d = new Dimension(dm.getWidth(), dm.getHeight());
				}
				// With open documents this is the dialog's own array, so the sorts below reorder
				// openDocs in place.
				VisualCanvas[] canvases = openDocs;
				// The folder is used only when folder mode is selected and a folder is set;
				// otherwise the open documents are used.
				if (sourceTab.getFile() != null && sourceTab.useFolder()){
					canvases = getCanvases(sourceTab.getFile(), d);
					// These RuntimeExceptions end the thread with a message naming the empty
					// folder or the lack of documents; the reference is cleared first so Show
					// works again.
					if (canvases.length == 0){
						startSlideShowThread = null;
						throw new RuntimeException("There are no supported images in the folder \""+sourceTab.getFile().getName()+"\"");
					}
				} else {
					if (canvases.length == 0){
						startSlideShowThread = null;
						throw new RuntimeException("There are no open documents.");
					}
				}
				
				// Order index 0 sorts ascending and 1 descending; Random (2) is handed to the
				// slide show by setOrderRandom, and Document Order (3) leaves the array as it is.
				if (settingsTab.isAlphabetical()){
					Arrays.sort(canvases, alphabetical);
				} else if (settingsTab.isInverseAlphabetical()){
					Arrays.sort(canvases, alphabeticalInverse);
				}
				
				VisualCanvasSlideShow vcss;
				// Only the automatic mode passes the spinner duration, in milliseconds from
				// getDuration.
				if (settingsTab.getMode() == AUTO_SLIDESHOW_MODE){
					vcss = new VisualCanvasSlideShow(canvases, 2000, settingsTab.getDuration(), musicFile);
				} else {
					vcss = new VisualCanvasSlideShow(canvases, 2000, musicFile);
				}
				// The display mode may be null here, which is the case when the display checkbox
				// is off.
				vcss.setTransitionName(settingsTab.getTransitionName());
				vcss.setTransitionOption(settingsTab.getTransitionOption());
				vcss.setOrderRandom(settingsTab.isOrderRandom());
				vcss.setDisplayMode(dm);
				vcss.setLooping(settingsTab.isLooping());
				vcss.setWaitingForSound(settingsTab.isWaitingForSound());
				// The dialog is hidden before the show starts, which also stores the current tab
				// index.
				hide();
				// Looping shows only end on ESC, so an information dialog says so first; the
				// "slideshow.howToExit" key is handed to MessageDialog with the message.
				if (settingsTab.isLooping()){
					MessageDialog.showDialog(
						host, 
						"", 
						MessageDialog.INFORMATION_ICON, 
						"Press the ESC key on the keyboard to end the slide show.",
						null,
						new String[]{"OK"},
						null,
						null,
						"slideshow.howToExit",
						true
					);
					// Waits 400 ms after the message dialog returns before starting the show.
					try {
						Thread.sleep(400);
					} catch(Exception e){}
				}
				// Any start failure is logged and rethrown with its localized message; the thread
				// reference is then left set, though the finished thread is no longer alive.
				try {
					vcss.start();
				} catch(Exception e){
					ErrorManager.println(e);
					throw new RuntimeException("Unable to start the slide show. (" + e.getLocalizedMessage() + ")");
				}
				startSlideShowThread = null;
			}
		};
		return t;
	}
	
	/**
	 * Each call creates a fresh thread, because a Thread object can only be started once.
	 */
	public void startSlideshow(){
		startSlideShowThread = createStartThread();
		startSlideShowThread.start();
	}
	
	/**
	 * Wraps each supported non-directory file in the folder as a VisualCanvasImage, in the order
	 * listFiles returns them; subfolders are not searched.
	 */
	public VisualCanvas[] getCanvases(File directory, Dimension d){
		File[] children = directory.listFiles();
		Vector v = new Vector();
		for (int a=0; a<children.length; a++){
			// A file is accepted if either the package toolkit or ImageUtilities accepts it.
			if (!children[a].isDirectory() && (vpit.accepts(children[a]) || ImageUtilities.accepts(children[a]))){
				VisualCanvasImage vc = new VisualCanvasImage(children[a]);
				v.add(vc);
			}
		}
		return (VisualCanvas[])v.toArray(new VisualCanvas[v.size()]);
	}
	
	/**
	 * Lets the user choose between open documents and a folder of pictures; the chosen folder
	 * persists in selectedFolder even when open documents are selected.
	 */
	static class SourceTab extends SaveablePanel {
		JRadioButton openDocButton;
		JRadioButton folderButton;
		JButton selectFolder;
		JLabel folderLabel;
		JLabel label;
		File selectedFolder;
		final VCSSDialog dialog;
		
		/**
		 * Since the open-documents button has just been disabled, the check below always selects
		 * the folder button.
		 */
		protected void disableDocButton(){
			openDocButton.setEnabled(false);
			if (!openDocButton.isEnabled()){
				folderButton.setSelected(true);
			}
			updateEnabledState();
		}
		
		/**
		 * Builds a one-column layout; folder label and button are indented by 25 pixels and a
		 * weighted filler row pushes them to the top.
		 */
		public SourceTab(VCSSDialog dialog){
			this.dialog = dialog;
			openDocButton = new JRadioButton("Using Open Documents");
			folderButton = new JRadioButton("Using a Folder of Pictures");
			selectFolder = new JButton("Change Folder");
			folderLabel = new JLabel("Selected Folder: None");
			label = new JLabel("Select the pictures for the slide show:");
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(5,5,5,5);
			c.weightx = 1;
			c.weighty = 0;
			c.anchor = c.WEST;
			add(label, c);
			c.gridy++;
			add(openDocButton, c);
			c.gridy++;
			add(folderButton, c);
			c.gridy++;
			c.insets = new Insets(5,25,5,5);
			add(folderLabel, c);
			c.gridy++;
			add(selectFolder, c);
			c.gridy++;
			c.weighty = 1;
			JPanel fluff = new JPanel();
			add(fluff, c);
			// The group makes the two radio buttons exclusive.
			ButtonGroup g = new ButtonGroup();
			g.add(folderButton);
			g.add(openDocButton);
			// Choosing folder mode without a folder opens the chooser at once; if the user still
			// picks nothing, clicking the open-documents button reverts the choice, which also
			// runs that button's listeners.
			folderButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					updateEnabledState();
					if (getFile() == null){
						selectFolder.doClick();
						if (getFile() == null){
							openDocButton.doClick();
						}
					}
				}
			});
			openDocButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					updateEnabledState();
				}
			});
			// Runs before load so the controls start in a consistent state; load calls it again
			// after restoring the radio choice.
			updateEnabledState();
			selectFolder.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					chooseFolder();
				}
			});
			
			setOpaque(false);
			openDocButton.setOpaque(false);
			folderButton.setOpaque(false);
			selectFolder.setOpaque(false);
			fluff.setOpaque(false);
			// Restores the saved choice and folder at the end of construction, after every control
			// exists.
			load();
		}
		
		/**
		 * The chooser opens at the current folder, or with null when none is set; a cancelled
		 * dialog (null) or a non-directory result leaves the selection unchanged.
		 */
		public void chooseFolder(){
			File folder = MiscIO.openFolderDialog(getFile(), dialog.host, "Select a folder");
			if (folder == null) return;
			if (folder.isDirectory()){
				setFile(folder);
			}
		}
		
		/**
		 * Always false: changes are written only by save during a start with Remember settings
		 * ticked.
		 */
		public boolean isDirty(){
			return false;
		}
		
		/**
		 * Open documents are the default choice; a saved folder is restored only if it still
		 * exists on disk.
		 */
		public void load(){
			openDocButton.setSelected(PreferenceManager.roaming.getBoolean("slideshow.useOpenDocuments", true));
			folderButton.setSelected(!openDocButton.isSelected());
			String s = PreferenceManager.roaming.getString("slideshow.folder", null);
			if (s != null){
				File f = new File(s);
				if (f.exists()){
					setFile(f);
				}
			}
			updateEnabledState();
		}
		
		/**
		 * The folder path is written only when one is set, so an earlier saved folder is not
		 * cleared.
		 */
		public boolean save(){
			PreferenceManager.roaming.setBoolean("slideshow.useOpenDocuments", openDocButton.isSelected());
			File f = getFile();
			if (f != null){
				PreferenceManager.roaming.setString("slideshow.folder", f.getAbsolutePath());
			}
			return true;
		}
		
		public File getFile(){
			return selectedFolder;
		}
		
		public boolean useFolder(){
			return folderButton.isSelected();
		}
		
		/**
		 * f must not be null, because its name is read for the label.
		 */
		public void setFile(File f){
			selectedFolder = f;
			folderLabel.setText("Selected Folder: "+f.getName());
		}
		
		/**
		 * The folder label and its button are enabled only in folder mode.
		 */
		final void updateEnabledState(){
			boolean b = folderButton.isSelected();
			folderLabel.setEnabled(b);
			selectFolder.setEnabled(b);
		}
	}
	
	/**
	 * Collects the picture change mode, order, looping, transition name and option, and duration,
	 * and shows an animated preview of the chosen transition.
	 */
	static class SettingsTab extends SaveablePanel {
		JLabel changeLabel;
		JLabel orderLabel;
		JLabel transitionNameLabel;
		JLabel transitionOptionLabel;
		JLabel durationLabel;
		JCheckBox waitForSoundCheckbox;
		JLabel previewLabel;
		JComboBox changeBox;
		JComboBox orderBox;
		JPanel previewContainer;
		JComboBox transitionNameBox;
		JComboBox transitionOptionBox;
		JCheckBox repeatCheckbox;
		JSpinner durationSpinner;
		JPanel previewPanel;
		/**
		 * Sorted, de-duplicated transition names including "None", in the order they appear in the
		 * name box.
		 */
		String[] transitions;
		/**
		 * Repaints the preview every 50 ms; a new thread runs it each time the dialog window
		 * opens, and the loop ends once the dialog is no longer visible.
		 */
		Runnable transitionPainterRunnable;
		final VCSSDialog dialog;
		
		public SettingsTab(VCSSDialog dialog){
			this.dialog = dialog;
			changeLabel = new JLabel("Change Picture:");
			orderLabel = new JLabel("Picture Order:");
			transitionNameLabel = new JLabel("Transition Type:");
			transitionOptionLabel = new JLabel("Options:");
			durationLabel = new JLabel("Duration:");
			waitForSoundCheckbox = new JCheckBox("Wait for sound to finish");
			previewLabel = new JLabel("Preview:");
			changeBox = new JComboBox();
			orderBox = new JComboBox();
			transitionNameBox = new JComboBox();
			transitionOptionBox = new JComboBox();
			repeatCheckbox = new JCheckBox("Repeat slide show");
			// Duration in seconds: default 5, from 1 to 10 in steps of 0.5.
			durationSpinner = new JSpinner(new SpinnerNumberModel(5.0, 1, 10, 0.5));
			// Paints a 100x100 preview into bi3 from two generated images, bi1 and bi2, then
			// scales it to the panel size.
			previewPanel = new JPanel(){
				BufferedImage bi1;
				BufferedImage bi3;
				BufferedImage bi2;
				
				// Creating the images on a size query ensures they exist even if layout asks for
				// the size before the first paint.
				public Dimension getSize(){
					initialize();
					return super.getSize();
				}
				
				// Each paint works out a position in a looping animation, keeps the transition's
				// prepare/finish calls paired with the selected name and option, and draws the
				// frame.
				public void paintComponent(Graphics g){
					if (bi1 == null){
						initialize();
					}
					BufferedImage img1 = bi1;
					BufferedImage img2 = bi2;
					Graphics2D g2 = bi3.createGraphics();
					// A 6000 ms cycle: 0–2000 moves A to B, 2000–3000 holds B, 3000–5000 moves B
					// back to A with the images swapped, and 5000–6000 holds A; for example at
					// 4000 ms p becomes (4000-3000)/2000 = 0.5 of the way from B to A.
					float p = System.currentTimeMillis() % 6000;
					if (p < 2000){ //transition from image 1 to image 2
						p /= 2000;
					} else if (p < 3000){ //hold image 2
						p = 1;
					} else if (p < 5000){ //transition from image 2 back to image 1
						p = (p - 3000) / 2000.0f;
						img1 = bi2;
						img2 = bi1;
					} else { //hold image 1
						p = 0;
					}
					
					// Null selections become empty strings so the equals checks below do not fail.
					String name = (String)transitionNameBox.getSelectedItem();
					String option = (String)transitionOptionBox.getSelectedItem();
					if (option == null) option = "";
					if (name == null) name = "";
					// Transitions are prepared for the image size, 100x100 here.
					Dimension d = new Dimension(img1.getWidth(), img1.getHeight());
					// On the first paint (lastP is -1) a real transition is simply prepared;
					// afterwards a change of name or option finishes the previous transition,
					// unless it was "None", and prepares the new one.
					if (name.equals("None") || lastP != -1){
						if (!name.equals(lastName) || !option.equals(lastOption)){
							if (!lastName.equals("None")) TransitionManager.finishedTransition(lastName, lastOption, d);
							if (!name.equals("None")) TransitionManager.prepareTransition(name, option, d);
						}
					} else {
						TransitionManager.prepareTransition(name, option, d);
					}
					lastName = name;
					lastOption = option;
					// "None" has no effect: it cuts from one image to the other halfway through
					// each transition phase.
					if (name.equals("None")){
						if (p < 0.5) g2.drawImage(img1, 0, 0, null);
						else g2.drawImage(img2, 0, 0, null);
					} else {
						TransitionManager.paintTransition(g2, img1, img2, name, option, p, true);
					}
					
					// When a running transition reaches a hold phase (p now 0 or 1 after lying
					// strictly between), it is finished and re-prepared so the next phase starts
					// fresh.
					if (!name.equals("None") && (p == 0 || p == 1) && lastP > 0 && lastP < 1){
						TransitionManager.finishedTransition(name, option, d);
						TransitionManager.prepareTransition(name, option, d);
					}
					lastP = p;
					
					g2.dispose();
					((Graphics2D)g).setRenderingHints(VisualComponent.qualityHints);
					// The quality hints smooth the scaling of the 100x100 buffer to the panel
					// size.
					g.drawImage(bi3, 0, 0, getWidth(), getHeight(), null);
				}
				
				// Runs once: image A is a red-to-yellow gradient with a large "A", and image B a
				// green-to-blue gradient with "B"; bi3 is left blank as the target frame.
				private void initialize(){
					if (bi1 != null) return;
					bi1 = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
					bi2 = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
					bi3 = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
					SimpleTextBox t = new SimpleTextBox("Default", 72f, "A", Color.black, true);
					t.setVerticalAlignment(0.5f);
					Graphics2D g = bi1.createGraphics();
					g.setPaint(new GradientPaint(0, 0, Color.red, bi1.getWidth(), bi1.getHeight(), Color.yellow));
					g.fillRect(0, 0, bi1.getWidth(), bi1.getHeight());
					t.bounds = new Rectangle(0, 0, bi1.getWidth(), bi1.getHeight());
					t.draw(g, false, false);
					g.dispose();
					g = bi2.createGraphics();
					g.setPaint(new GradientPaint(0, bi1.getHeight(), Color.green, bi1.getWidth(), 0, Color.blue));
					g.fillRect(0, 0, bi1.getWidth(), bi1.getHeight());
					t.setText("B");
					t.draw(g, false, false);
					g.dispose();
				}
				
				// Paint state: the last name and option prepared, and the last progress value,
				// where -1 means nothing has been painted yet.
				String lastName = "";
				String lastOption = "";
				float lastP = -1;
			};
			transitionPainterRunnable = new Runnable(){
				public void run(){
					// Sleeping 50 ms between repaints gives about 20 frames a second; if the sleep
					// is interrupted the thread yields instead.
					while (dialog.isVisible()){
						try {
							Thread.sleep(50);
						} catch(Exception e){
							Thread.yield();
						}
						previewPanel.repaint();
					}
				}
			};
			setLayout(new GridBagLayout());
			
			Insets normal = new Insets(5,5,5,5);
			Insets verticalIndent = new Insets(20,5,5,5);
			
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.insets = normal;
			c.anchor = c.EAST;
			add(changeLabel);
			// Row layout of the first column: change label in row 0, an optional row for
			// wait-for-sound, then order, a row for the repeat checkbox (hence += 2), transition
			// type and options.
			if (dialog.showStopForSound) c.gridy++;
			c.gridy++;
			c.insets = verticalIndent;
			add(orderLabel, c);
			c.gridy += 2;
			add(transitionNameLabel, c);
			c.gridy++;
			c.insets = normal;
			add(transitionOptionLabel, c);
			changeBox.addItem("Automatically");
			changeBox.addItem("Manually");
			orderBox.addItem("Alphabetical");
			orderBox.addItem("Inverse Alphabetical");
			orderBox.addItem("Random");
			orderBox.addItem("Document Order");
			// Names from TransitionManager are cleaned by the TreeSet: null or empty entries are
			// skipped, duplicates collapse, and the result is sorted.
			transitions = TransitionManager.getNames(true, false, new int[1]);
			TreeSet set = new TreeSet();
			for (int a=0; a<transitions.length; a++){
				if (transitions[a] == null || transitions[a].length() == 0) continue;
				set.add(transitions[a]);
			}
			// "None" is added here so it always appears, sorted among the others.
			set.add("None");
			transitions = (String[])set.toArray(new String[set.size()]);
			for (int a=0; a<transitions.length; a++){
				transitionNameBox.addItem(transitions[a]);
			}
			// Fills the option box for the first name before load restores a saved name.
			updateTransitionOptions();
			c.gridy = 0;
			c.gridx = 1;
			c.insets = normal;
			c.fill = c.HORIZONTAL;
			c.anchor = c.WEST;
			add(changeBox, c);
			if (dialog.showStopForSound) c.gridy++;
			c.gridy++;
			c.insets = verticalIndent;
			add(orderBox, c);
			c.gridy++;
			c.insets = normal;
			add(repeatCheckbox, c);
			c.gridy++;
			c.insets = verticalIndent;
			add(transitionNameBox, c);
			c.gridy++;
			c.insets = normal;
			add(transitionOptionBox, c);
			c.gridy++;
			JPanel fluff = new JPanel();
			add(fluff, c);
			c.gridx = 2;
			c.gridy = 0;
			c.anchor = c.EAST;
			c.insets = normal;
			add(durationLabel, c);
			// The wait-for-sound checkbox spans the duration label and spinner columns, in the
			// extra row that the other columns skip.
			if (dialog.showStopForSound) {
				c.gridy++;
				c.gridwidth = 2;
				c.anchor = c.WEST;
				add(waitForSoundCheckbox, c);
				c.gridwidth = 1;
				c.anchor = c.EAST;
			}
			// Skips the order, repeat and transition name rows so the preview label lines up with
			// the transition rows.
			c.gridy += 3;
			c.insets = verticalIndent;
			add(previewLabel, c);
			c.gridx = 3;
			c.gridy = 0;
			c.anchor = c.WEST;
			c.insets = normal;
			c.fill = c.NONE;
			add(durationSpinner, c);
			if (dialog.showStopForSound) c.gridy++;
			c.gridy += 3;
			c.fill = c.NONE;
			c.weightx = 1;
			c.weighty = 1;
			c.anchor = c.NORTHWEST;
			c.insets = verticalIndent;
			c.gridheight = c.REMAINDER;
			previewContainer = new JPanel(new GridBagLayout());
			add(previewContainer, c);
			previewContainer.setBorder(new RoundedBorder());
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 1;
			c.fill = c.BOTH;
			c.insets = new Insets(2,2,2,2);
			c.gridwidth = c.REMAINDER;
			c.gridheight = c.REMAINDER;
			previewContainer.add(previewPanel, c);
			// The preview asks for 90x90 in a rounded container; the 100x100 buffer is scaled to
			// fit.
			previewPanel.setPreferredSize(new Dimension(90,90));
			previewPanel.setMinimumSize(new Dimension(90, 90));
			// Only the automatic mode (index 0) uses the duration and the wait-for-sound option,
			// so those controls are disabled in manual mode.
			changeBox.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					boolean b = changeBox.getSelectedIndex() == 0;
					durationLabel.setEnabled(b);
					durationSpinner.setEnabled(b);
					waitForSoundCheckbox.setEnabled(b);
				}
			});
			// Exceptions while rebuilding the option list are printed rather than passed back to
			// Swing.
			transitionNameBox.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					try {
						updateTransitionOptions();
					} catch(Exception e2){
						e2.printStackTrace();
					}
				}
			});
			// The preview loop is tied to windowOpened, so it starts only once the dialog is
			// actually shown.
			dialog.addWindowListener(new WindowAdapter(){
				public void windowOpened(WindowEvent e){
					Thread transitionPainter = new Thread(transitionPainterRunnable);
					transitionPainter.start();
				}
			});
			
			setOpaque(false);
			fluff.setOpaque(false);
			transitionNameBox.setOpaque(false);
			transitionOptionBox.setOpaque(false);
			durationSpinner.setOpaque(false);
			orderBox.setOpaque(false);
			changeBox.setOpaque(false);
			repeatCheckbox.setOpaque(false);
			previewContainer.setOpaque(false);
			waitForSoundCheckbox.setOpaque(false);
			
			// Switching the source adds or removes the Document Order entry, which applies only to
			// open documents.
			dialog.sourceTab.openDocButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					updateOrderOptions();
				}
			});
			dialog.sourceTab.folderButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					updateOrderOptions();
				}
			});
			load();
		}
		
		/**
		 * Order indexes match the items added above: 0 Alphabetical, 1 Inverse Alphabetical, 2
		 * Random, 3 Document Order.
		 */
		public boolean isInverseAlphabetical(){
			if (orderBox.getSelectedIndex() == 1) return true;
			return false;
		}
		
		public boolean isAlphabetical(){
			if (orderBox.getSelectedIndex() == 0) return true;
			return false;
		}
		
		/**
		 * With open documents there are four entries and with a folder three; the count checks
		 * stop the entry being added twice or removed when it is absent.
		 */
		final void updateOrderOptions(){
			boolean showDocumentOrder = dialog.sourceTab.openDocButton.isSelected();
			if (showDocumentOrder){
				if (orderBox.getItemCount() == 4){
					return;
				}
				orderBox.addItem("Document Order");
			} else {
				if (orderBox.getItemCount() == 3){
					return;
				}
				orderBox.removeItemAt(3);
			}
		}
		
		public boolean isDirty(){
			return false;
		}
		
		/**
		 * Index 0 is "Automatically".
		 */
		public int getMode(){
			if (changeBox.getSelectedIndex() == 0) return AUTO_SLIDESHOW_MODE;
			return MANUAL_SLIDESHOW_MODE;
		}
		
		/**
		 * Converts seconds to milliseconds; for example 2.5 becomes 2500.
		 */
		public long getDuration(){
			float f =  ((Number)durationSpinner.getValue()).floatValue();
			return (long)(f * 1000);
		}
		
		public boolean isOrderRandom(){
			if (orderBox.getSelectedIndex() == 2) return true;
			return false;
		}
		
		public boolean isLooping(){
			return repeatCheckbox.isSelected();
		}
		
		public boolean isWaitingForSound(){
			return waitForSoundCheckbox.isSelected();
		}
		
		public String getTransitionName(){
			return (String)transitionNameBox.getSelectedItem();
		}
		
		public String getTransitionOption(){
			return (String)transitionOptionBox.getSelectedItem();
		}
		
		/**
		 * Each combo box is restored by item text; if the saved text is not an item, the previous
		 * index (or 0 when none) is kept, so stale preferences cannot leave a box empty.
		 */
		public void load(){
			try {
				int oldIndex = transitionNameBox.getSelectedIndex();
				if (oldIndex == -1) oldIndex = 0;
				// The default name "Random" is used only if the list has that item; otherwise the
				// earlier selection stays.
				transitionNameBox.setSelectedItem(PreferenceManager.roaming.getString("slideshow.transitionName", "Random"));
				if (transitionNameBox.getSelectedIndex() == -1){
					transitionNameBox.setSelectedIndex(oldIndex);
				}
			} catch(Exception e){
				e.printStackTrace();
			}
			try {
				int oldIndex = transitionOptionBox.getSelectedIndex();
				if (oldIndex == -1) oldIndex = 0;
				// Set after the name, because the option list depends on the selected transition.
				transitionOptionBox.setSelectedItem(PreferenceManager.roaming.getString("slideshow.transitionOption", null));
				if (transitionOptionBox.getSelectedIndex() == -1){
					transitionOptionBox.setSelectedIndex(oldIndex);
				}
			} catch(Exception e){}
			try {
				int oldIndex = orderBox.getSelectedIndex();
				if (oldIndex == -1) oldIndex = 0;
				orderBox.setSelectedItem(PreferenceManager.roaming.getString("slideshow.order", null));
				if (orderBox.getSelectedIndex() == -1){
					orderBox.setSelectedIndex(oldIndex);
				}
			} catch(Exception e){}
			try {
				int oldIndex = changeBox.getSelectedIndex();
				if (oldIndex == -1) oldIndex = 0;
				changeBox.setSelectedItem(PreferenceManager.roaming.getString("slideshow.change", null));
				if (changeBox.getSelectedIndex() == -1){
					changeBox.setSelectedIndex(oldIndex);
				}
			} catch(Exception e){}
			// The repeat and wait-for-sound options default to off.
			repeatCheckbox.setSelected(PreferenceManager.roaming.getBoolean("slideshow.repeating", false));
			waitForSoundCheckbox.setSelected(PreferenceManager.roaming.getBoolean("slideshow.waitingforsound", false));
			try {
				durationSpinner.setValue(new Float(PreferenceManager.roaming.getFloat("slideshow.duration", 5)));
			} catch(Exception e){}
			// Brings the order list in line with the source tab, which was loaded first.
			updateOrderOptions();
		}
		
		/**
		 * Stores the visible text of each selection, which is what load matches against later.
		 */
		public boolean save(){
			PreferenceManager.roaming.setString("slideshow.transitionName", (String)transitionNameBox.getSelectedItem());
			PreferenceManager.roaming.setString("slideshow.transitionOption", (String)transitionOptionBox.getSelectedItem());
			PreferenceManager.roaming.setString("slideshow.order", (String)orderBox.getSelectedItem());
			PreferenceManager.roaming.setString("slideshow.change", (String)changeBox.getSelectedItem());
			PreferenceManager.roaming.setBoolean("slideshow.repeating", repeatCheckbox.isSelected());
			PreferenceManager.roaming.setBoolean("slideshow.waitingforsound", waitForSoundCheckbox.isSelected());
			PreferenceManager.roaming.setFloat("slideshow.duration", ((Number)durationSpinner.getValue()).floatValue());
			return true;
		}
		
		/**
		 * Rebuilds the option list for the selected transition; "None" gets no options, and an
		 * empty list disables the box.
		 */
		final void updateTransitionOptions(){
			String s = (String)transitionNameBox.getSelectedItem();
			transitionOptionBox.removeAllItems();
			// The box is already empty here, so a null name leaves no options.
			if (s == null) return;
			String[] options;
			if (s.equals("None")){
				options = new String[0];
			} else {
				options = TransitionManager.getOptions(s);
			}
			String lastOption = (String)transitionOptionBox.getSelectedItem();
			if (options.length > 0){
				transitionOptionBox.setEnabled(true);
				for (int a=0; a<options.length; a++){
					transitionOptionBox.addItem(options[a]);
					if (options[a].equalsIgnoreCase(lastOption)){
						transitionOptionBox.setSelectedIndex(a);
					}
				}
			} else {
				transitionOptionBox.setEnabled(false);
			}
		}
	}
	
	/**
	 * Lets the user pick a background track from a shared music folder or any supported audio
	 * file, and reports whether music is turned on.
	 */
	static class MusicTab extends SaveablePanel {
		/**
		 * The shared music folder, or null when it cannot be found; in that case a message
		 * replaces the list.
		 */
		File musicFile;
		JCheckBox includeButton;
		JList list;
		JButton chooseButton;
		JScrollPane scroll;
		JLabel label;
		File selectedFile;
		SuffixFileFilter musicFilter;
		final VCSSDialog dialog;
		
		public MusicTab(VCSSDialog dialog){
			this.dialog = dialog;
			// The result may be null; the code below checks for that before listing the folder.
			musicFile = Tech4Learning.findSharedDirectory("Music");
			includeButton = new JCheckBox("Play a background sound:");
			list = new JList();
			chooseButton = new JButton("Use a File...");
			scroll = new JScrollPane(list);
			label = new JLabel("Selected Audio Track: None");
			selectedFile = null;
			musicFilter = AudioUtilities.getFilenameFilter();
			setLayout(new GridBagLayout());
			Vector v = new Vector();
			if (musicFile != null){
				File[] files = musicFile.listFiles();
				Strings strings = null;
				FileInputStream in = null;
				// The folder's index.properties supplies the display names for the tracks; if it
				// cannot be read, strings stays null and each FileLabel is built with null.
				try {
					File localization = new File(musicFile, "index.properties");
					strings = new Strings(localization);
				} catch(Exception e){
					try {
						if (in != null) in.close();
					} catch(Exception e1){}
				}
				for (int a=0; a<files.length; a++){
					// Lists only readable, visible, non-directory files that the audio filter
					// accepts.
					if (musicFilter.accept(files[a]) && !files[a].isDirectory() && !files[a].isHidden() && files[a].canRead()){
						FileLabel l = new FileLabel(files[a], strings);
						l.updateIcon();
						l.setFont(l.getFont().deriveFont((float)12));
						v.add(l);
					}
				}
				list.setListData(v);
			}
			list.setCellRenderer(new ListCellRendererUI(true, 1));
			list.setVisibleRowCount(8);
			GridBagConstraints c = new GridBagConstraints();
			c.gridy = 0;
			c.gridx = 0;
			c.insets = new Insets(5,5,5,5);
			c.anchor = c.WEST;
			c.weightx = 1;
			c.weighty = 0;
			add(includeButton, c);
			c.gridy++;
			c.insets = new Insets(5,25,5,55);
			c.gridy++;
			c.weighty = 1;
			c.fill = c.NONE;
			// Without the shared folder a wrapped, read-only text area takes the list's place in
			// the same row.
			if (musicFile == null){
				JTextArea text = new JTextArea("The Tech4Learning slide show music could not be found.");
				text.setFont(label.getFont());
				text.setLineWrap(true);
				text.setOpaque(false);
				text.setWrapStyleWord(true);
				text.setEditable(false);
				c.fill = c.HORIZONTAL;
				c.anchor = c.NORTHWEST;
				add(text, c);
			} else {
				c.weightx = 0.75;
				c.fill = c.BOTH;
				add(scroll, c);
			}
			c.anchor = c.WEST;
			c.gridy++;
			c.weighty = 0;
			c.fill = c.NONE;
			add(label, c);
			c.gridy++;
			add(chooseButton, c);
			
			// The chooser starts at the current file only when it lies outside the shared folder;
			// the picked file is used only if its type can be read as audio, otherwise an error
			// dialog is shown.
			chooseButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					File file = getDialogFile();
					file = MiscIO.openFileDialog(file, dialog.host, musicFilter, "Supported Audio Files");
					if (file != null){
						// Passing a null name makes setSelectedFile look the file up in the list
						// and fall back to its file name.
						if (AudioUtilities.supportsReadingFileType(MiscIO.getFileType(file, true))){
							setSelectedFile(file, null);
						} else {
							MessageDialog.showErrorDialog(dialog.host, "The file \""+file.getName()+"\" could not be read as an audio file.");
						}
					}
				}
			});
			// A list pick passes the label text as the name, so setSelectedFile does not search
			// the list again.
			list.addListSelectionListener(new ListSelectionListener(){
				public void valueChanged(ListSelectionEvent e){
					FileLabel l = (FileLabel)list.getSelectedValue();
					setSelectedFile(l.getFile(), l.getText());
				}
			});
			includeButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					updateEnabledState();
				}
			});
			
			// Single selection keeps the label and selectedFile matched to one track.
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			updateEnabledState();
			
			setOpaque(false);
			chooseButton.setOpaque(false);
			includeButton.setOpaque(false);
			load();
		}
		
		/**
		 * The list, label and chooser are usable only while the include checkbox is ticked.
		 */
		final void updateEnabledState(){
			boolean b = includeButton.isSelected();
			list.setEnabled(b);
			scroll.setEnabled(b);
			label.setEnabled(b);
			chooseButton.setEnabled(b);
		}
		
		public File getFile(){
			return selectedFile;
		}
		
		public boolean isActive(){
			return includeButton.isSelected();
		}
		
		/**
		 * With a null name, the list is searched for the same file; a match supplies its display
		 * text and is selected, which fires the list listener with that name, and a file not in
		 * the list shows its file name.
		 */
		public void setSelectedFile(File file, String name){
			selectedFile = file;
			if (name == null){
				for (int a=0; a<list.getModel().getSize(); a++){
					FileLabel l = (FileLabel)list.getModel().getElementAt(a);
					if (l.getFile().equals(file)){
						name = l.getText();
						if (list.getSelectedIndex() != a){
							list.setSelectedIndex(a);
						}
					}
				}
				// Reached for files outside the shared folder, or for any file when the list is
				// empty.
				if (name == null){
					name = selectedFile.getName();
				}
			}
			label.setText("Selected Audio Track: "+name);
		}
		
		public boolean isDirty(){
			return false;
		}
		
		/**
		 * Music is off by default; the track path is written only when one is selected, so an
		 * earlier saved path stays.
		 */
		public boolean save(){
			PreferenceManager.roaming.setBoolean("slideshow.audioOn", includeButton.isSelected());
			File file = getFile();
			if (file != null){
				String s = file.getAbsolutePath();
				PreferenceManager.roaming.setString("slideshow.audioFile", s);
			}
			return true;
		}
		
		/**
		 * A saved track is restored only if the file still exists.
		 */
		public void load(){
			includeButton.setSelected(PreferenceManager.roaming.getBoolean("slideshow.audioOn", false));
			String s = PreferenceManager.roaming.getString("slideshow.audioFile", null);
			if (s != null){
				File f = new File(s);
				if (f.exists()){
					setSelectedFile(f, null);
				}
			}
			updateEnabledState();
		}
		
		/**
		 * Returns the selected file only if its path does not contain the shared folder's path;
		 * for example with the shared folder /x/Music, the file /x/Music/a.wav gives null, so the
		 * chooser opens at its default location.
		 */
		final File getDialogFile(){
			File file = getFile();
			if (file == null) return null;
			if (musicFile == null || file.getAbsolutePath().indexOf(musicFile.getAbsolutePath()) == -1){
				return file;
			}
			return null;
		}
	}
	
	/**
	 * Offers a screen resolution and color depth for the show, drawn from the modes
	 * VisualCanvasSlideShow reports.
	 */
	static class DisplayTab extends SaveablePanel {
		JTextArea text;
		JCheckBox change;
		JLabel resolutionLabel;
		JLabel depthLabel;
		JList resolutionList;
		JList depthList;
		JScrollPane resolutionScroll;
		JScrollPane depthScroll;
		/**
		 * All display modes reported by VisualCanvasSlideShow; both lists are derived from these.
		 */
		DisplayMode[] modes;
		/**
		 * Backing vectors for the two lists; depths is cleared and refilled whenever the
		 * resolution changes.
		 */
		Vector resolutions;
		Vector depths;
		DisplayMode defaultDisplayMode;
		final VCSSDialog dialog;
		
		/**
		 * With true, null is returned while the checkbox is off; otherwise the mode matching the
		 * selected size and depth with the highest refresh rate is returned, or null if none
		 * matches.
		 */
		public DisplayMode getDisplayMode(boolean returnIfDisplayNotActive){
			if (returnIfDisplayNotActive){
				if (!change.isSelected()) return null;
			}
			try {
				Dimension d = (Dimension)resolutionList.getSelectedValue();
				Integer i = (Integer)depthList.getSelectedValue();
				DisplayMode choice = null;
				// For example, if 1024x768 at 32 bits is offered at 60 Hz and at 75 Hz, the 75 Hz
				// mode is chosen.
				for (int a=0; a<modes.length; a++){
					if (modes[a].getWidth() == d.width && modes[a].getHeight() == d.height && modes[a].getBitDepth() == i.intValue()){
						if (choice == null){
							choice = modes[a];
						} else {
							if (modes[a].getRefreshRate() > choice.getRefreshRate()){
								choice = modes[a];
							}
						}
					}
				}
				return choice;
			} catch(Exception e) {
				ErrorManager.println(e);
				return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
			}
		}
		
		/**
		 * Fills the resolution list once from the modes, then lets the resolution listener fill
		 * the depth list by selecting the default size.
		 */
		public DisplayTab(VCSSDialog dialog){
			this.dialog = dialog;
			text = new JTextArea("Slide shows often offer much better performance if you lower the resolution or color depth of your monitor.");
			change = new JCheckBox("Change resolution/depth:");
			resolutionLabel = new JLabel("Resolution:");
			depthLabel = new JLabel("Depth:");
			resolutions = new Vector();
			depths = new Vector();
			setLayout(new GridBagLayout());
			// Sorted by width, then height, so 800x600 lists before 1024x768 and 1024x600 before
			// 1024x768.
			TreeSet resolutionsSet = new TreeSet(new Comparator() {
				public int compare(Object obj1, Object obj2){
					Dimension d1 = (Dimension)obj1;
					Dimension d2 = (Dimension)obj2;
					// Resolutions are compared by width, then by height, so only modes with the
					// same width and height count as duplicates.
					if (d1.width != d2.width) return d1.width - d2.width;
					return d1.height - d2.height;
				}
			});
			defaultDisplayMode = VisualCanvasSlideShow.getDefaultDisplayMode();
			modes = VisualCanvasSlideShow.getDisplayModes();
			
			// Many modes share a size at different depths or refresh rates; the set keeps one
			// entry per size.
			for (int a=0; a<modes.length; a++){
				Dimension d = new Dimension(modes[a].getWidth(), modes[a].getHeight());
				if (!resolutionsSet.contains(d)){
					resolutionsSet.add(d);
				}
			}
			resolutions.addAll(resolutionsSet);
			resolutionList = new JList(resolutions);
			depthList = new JList(depths);
			resolutionScroll = new JScrollPane(resolutionList);
			depthScroll = new JScrollPane(depthList);
			// Shows each size as "width x height"; the highlight color marks a selection and a
			// gray border marks focus, and a disabled list draws every row plain, with inactive
			// text.
			resolutionList.setCellRenderer(new ListCellRenderer(){
				JLabel label = new JLabel();
				LineBorder focusedBorder = new LineBorder(Color.gray, 1);
				LineBorder whiteBorder = new LineBorder(Color.white, 1);
				LineBorder selectedBorder = new LineBorder(SystemColor.textHighlight, 1);
				
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus){
					Dimension d = (Dimension)value;
					label.setText(d.width+" x "+d.height);
					label.setOpaque(true);
					if (!isSelected){
						label.setBackground(Color.white);
						label.setBorder(whiteBorder);
					} else {
						label.setBackground(SystemColor.textHighlight);
						label.setBorder(selectedBorder);
					}
					if (hasFocus){
						label.setBorder(focusedBorder);
					}
					if (!list.isEnabled()){
						label.setForeground(SystemColor.textInactiveText);
						label.setBackground(Color.white);
						label.setBorder(whiteBorder);
					} else {
						label.setForeground(SystemColor.textText);
					}
					return label;
				}
			});
			// Bit depths show as names for 16 and 32 and otherwise as 2 to that power; for example
			// 24 would read "16777216 Colors".
			depthList.setCellRenderer(new ListCellRenderer(){
				JLabel label = new JLabel();
				LineBorder focusedBorder = new LineBorder(Color.gray, 1);
				LineBorder whiteBorder = new LineBorder(Color.white, 1);
				LineBorder selectedBorder = new LineBorder(SystemColor.textHighlight, 1);
				
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus){
					Integer i = (Integer)value;
					if (i.intValue() == 16) label.setText("Thousands");
					else if (i.intValue() == 32) label.setText("Millions");
					else label.setText((int)Math.pow(2, i.intValue())+" Colors");
					label.setOpaque(true);
					if (!isSelected){
						label.setBackground(Color.white);
						label.setBorder(whiteBorder);
					} else {
						label.setBackground(SystemColor.textHighlight);
						label.setBorder(selectedBorder);
					}
					if (hasFocus){
						label.setBorder(focusedBorder);
					}
					if (!list.isEnabled()){
						label.setForeground(SystemColor.textInactiveText);
						label.setBackground(Color.white);
						label.setBorder(whiteBorder);
					} else {
						label.setForeground(SystemColor.textText);
					}
					return label;
				}
			});
			// Keeps a resolution selected at all times, and rebuilds the depth list for each new
			// size.
			resolutionList.addListSelectionListener(new ListSelectionListener(){
				Dimension lastSelection = new Dimension(defaultDisplayMode.getWidth(), defaultDisplayMode.getHeight());
				public void valueChanged(ListSelectionEvent e){
					Dimension d = (Dimension)resolutionList.getSelectedValue();
					// A cleared selection is replaced by the last size, starting with the default
					// mode's size.
					if (d == null){
						resolutionList.setSelectedValue(lastSelection, true);
						return;
					}
					lastSelection = d;
					// The depth to prefer is the current depth selection, or the default mode's
					// depth when there is none.
					TreeSet depthSet = new TreeSet();
					int defaultBitDepth = defaultDisplayMode.getBitDepth();
					if (depthList.getSelectedValue() != null){
						defaultBitDepth = ((Integer)depthList.getSelectedValue()).intValue();
					}
					// Stays 0, which matches no list entry, when the preferred depth is not
					// offered at this size; setSelectedValue then finds nothing and the depth
					// listener's own choice stands.
					Integer defaultChoice = new Integer(0);
					for (int a=0; a<modes.length; a++){
						// Depths of 8 bits or fewer are left out.
						if (modes[a].getWidth() == d.width && modes[a].getHeight() == d.height && modes[a].getBitDepth() > 8){
							depthSet.add(new Integer(modes[a].getBitDepth()));
							if (modes[a].getBitDepth() == defaultBitDepth){
								defaultChoice = new Integer(defaultBitDepth);
							}
						}
					}
					// setListData drops the old selection, which fires the depth listener with
					// null before the preferred depth is applied.
					depths.clear();
					depths.addAll(depthSet);
					depthList.setListData(depths);
					depthList.setSelectedValue(defaultChoice, true);
				}
			});
			// Keeps a depth selected: a lost selection returns to the last depth if the new list
			// still has it, and otherwise to the first entry.
			depthList.addListSelectionListener(new ListSelectionListener(){
				Integer lastSelection = new Integer(defaultDisplayMode.getBitDepth());

				public void valueChanged(ListSelectionEvent e){
					Integer i = (Integer)depthList.getSelectedValue();
					if (i == null){ //the selection was lost: restore the last one if it is still listed
						boolean contains = false;
						for (int a=0; a<depthList.getModel().getSize(); a++){
							if (depthList.getModel().getElementAt(a).equals(lastSelection)) contains = true;
						}
						if (contains) depthList.setSelectedValue(lastSelection, true);
						else depthList.setSelectedIndex(0);
						return;
					}
					lastSelection = i;
				}
			});
			// Selecting the default size here fires the resolution listener, which fills the depth
			// list.
			Dimension defaultDimension = new Dimension(defaultDisplayMode.getWidth(), defaultDisplayMode.getHeight());
			resolutionList.setSelectedValue(defaultDimension, true);
			resolutionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			depthList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.fill = c.HORIZONTAL;
			c.weighty = 0;
			c.gridwidth = 2;
			c.insets = new Insets(5,5,5,5);
			add(text, c);
			c.anchor = c.NORTHWEST;
			c.gridy++;
			c.fill = c.NONE;
			add(change, c);
			c.gridy++;
			c.insets = new Insets(5,25,5,5);
			c.gridwidth = 1;
			add(resolutionLabel, c);
			c.gridy++;
			add(resolutionScroll, c);
			c.gridx = 1;
			c.gridy = 2;
			add(depthLabel, c);
			c.gridy++;
			add(depthScroll, c);
			c.gridy++;
			c.gridx = 0;
			c.weightx = 1;
			c.weighty = 1;
			c.gridwidth = c.REMAINDER;
			JPanel p = new JPanel();
			p.setOpaque(false);
			add(p, c);
			resolutionScroll.setMinimumSize(new Dimension(100,100));
			depthScroll.setMinimumSize(new Dimension(100,100));
			resolutionScroll.setPreferredSize(new Dimension(120,100));
			depthScroll.setPreferredSize(new Dimension(120,100));
			text.setFont(depthLabel.getFont());
			text.setWrapStyleWord(true);
			text.setOpaque(false);
			text.setLineWrap(true);
			text.setEditable(false);
			change.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					updateEnabledState();
				}
			});
			updateEnabledState();
			setOpaque(false);
			change.setOpaque(false);
			load();
		}
		
		public boolean isDirty(){
			return false;
		}
		
		/**
		 * The saved size is restored only if present in the list, which refills the depths; the
		 * saved depth is then matched, and it is restored only when a size was saved.
		 */
		public void load(){
			change.setSelected(PreferenceManager.roaming.getBoolean("slideshow.windowChange", false));
			Dimension d = PreferenceManager.roaming.getDimension("slideshow.windowSize", null);
			if (d != null){
				for (int a=0; a<resolutionList.getModel().getSize(); a++){
					if (resolutionList.getModel().getElementAt(a).equals(d)){
						resolutionList.setSelectedIndex(a);
						// Setting the index to the size ends the loop after the first match.
						a = resolutionList.getModel().getSize();
					}
				}
				int i = PreferenceManager.roaming.getInt("slideshow.windowDepth", -1);
				if (i != -1){
					Integer i2 = new Integer(i);
					for (int a=0; a<depthList.getModel().getSize(); a++){
						if (depthList.getModel().getElementAt(a).equals(i2)){
							depthList.setSelectedIndex(a);
							a = depthList.getModel().getSize();
						}
					}
				}
			}
			updateEnabledState();
		}
		
		/**
		 * Passing false reads the selected mode even while the checkbox is off, so the last chosen
		 * size and depth are stored either way.
		 */
		public boolean save(){
			DisplayMode m = getDisplayMode(false);
			PreferenceManager.roaming.setBoolean("slideshow.windowChange", change.isSelected());
			PreferenceManager.roaming.setDimension("slideshow.windowSize", new Dimension(m.getWidth(), m.getHeight()));
			PreferenceManager.roaming.setInt("slideshow.windowDepth", m.getBitDepth());
			return true;
		}
		
		/**
		 * The lists, scroll panes and labels follow the change checkbox; a disabled list also
		 * changes how the renderers draw its rows.
		 */
		final void updateEnabledState(){
			boolean b = change.isSelected();
			depthScroll.setEnabled(b);
			resolutionScroll.setEnabled(b);
			depthLabel.setEnabled(b);
			resolutionLabel.setEnabled(b);
			resolutionList.setEnabled(b);
			depthList.setEnabled(b);
		}
	}
}
