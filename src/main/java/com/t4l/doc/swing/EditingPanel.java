package com.t4l.doc.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.editor.AlignmentEditor;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.LockEditor;
import com.t4l.editor.OrderEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.SplashScreen;
import com.t4l.util.WatchableWeakStack;
import com.t4l.visual.action.SetLockAction;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel for object-specific editors.
 *
 * If you want to create a visual enhancement (e.g. a color editor,
 * etc.), that applications can load and use, they'll interact
 * with this panel, and perhaps the PropertySheet as well.
 */
public abstract class EditingPanel extends JPanel implements DisplaysPanels {
	/**
	 * List of editors being used.
	 */
	protected Vector objectEditors = new Vector();

	/**
	 * For swapping cards, allowing other widgets to be displayed in place
	 * of the default sub-panels.
	 */
	CardLayout cardLayout = new CardLayout();

	/**
	 * The panel holding the cards.
	 */
	JPanel cards = new JPanel(cardLayout);

	/**
	 * The parent frame.
	 */
	protected ApplicationFrame appFrame;

	/**
	 * The border around this panel.
	 */
	RoundedBorder roundedBorder;

	/**
	 * A message telling the user to select something.
	 */
	protected JTextArea noSelectionText;

	/**
	 * A message telling the user that no documents are open.
	 */
	protected JTextArea noDocumentsText;

	JMenuItem noDocumentsMenuItem;

	/**
	 * A message telling the user that he's in preview mode, and not in editing
	 * mode.
	 */
	JTextArea previewModeText;

	/**
	 * A menu item that switches back to editing mode.
	 */
	protected JMenuItem previewModeMenuItem;

	/**
	 * A panel shown when in preview mode.
	 */
	protected JPanel previewModePanel;

	/**
	 * A button that you can click to go back to editing mode.
	 */
	JButton previewModeButton;

	/**
	 * If true, the "object edit panel" should use separators between the
	 * various editors.
	 */
	private boolean useSeparators = true;

	/**
	 * Sets the use of separators between panels.
	 */
	public void setUseSeparators(boolean b) {
		// Nothing is rebuilt when the value does not change.
		if (b == useSeparators) {
			return;
		}

		useSeparators = b;

		updateEverything();
	}

	/**
	 * Fires when the selection changes.
	 */
	ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			updateMainContents();
		}
	};

	/**
	 * Fires when the document manager changes.
	 */
	ChangeListener docEditorChangeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			updateEverything();

			/*
			 * Sometimes an undo can put the transform controls out of place,
			 * because they use dependencies, and the undo doesn't notify the
			 * transform controls that an undo took place.
			 */
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
			// With no selected document there are no transform controls to reset.
			if (docEditor != null) {
				VisualTransformControls vtc = (VisualTransformControls) docEditor
						.get("visualTransformControls", null);
				/*
				 * If the transform controls exist (e.g. we're in editing mode),
				 * recalculate them.
				 */
				if (vtc != null) {
					vtc.resetHandles();
				}
			}
		}
	};

	Color bkgnd;

	JScrollPane scrollPane;

	/**
	 * Completely updates the object editors. Usually happens in response to a
	 * selection change.
	 */
	public void updateEverything() {
		/*
		 * Update the main panel's contents based on the object editors.
		 */
		updateMainContents();

		/*
		 * Update the contents of each panel.
		 */
		for (int i = 0; i < objectEditors.size(); i++) {
			Editor editor = (Editor) objectEditors.get(i);
			editor.getPanel();
			editor.updatePanel();
		}
	}

	/**
	 * Fires when in preview mode, so that we can switch back to editing mode.
	 */
	PropertyChangeListener modeChangeListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			if (e.getPropertyName().equals("mode")) {
				updateEverything();
			}
		}
	};

	/**
	 * Stores visual canvas panels that have mode listeners attached to them.
	 */
	WatchableWeakStack vcpsWithModeListener = new WatchableWeakStack();

	/**
	 * The document manager.
	 */
	DocumentManager docManager;

	public EditingPanel(ApplicationFrame appFrame) {
		this.appFrame = appFrame;

		// must be called before any panels get added to it.
		consideredPanels = new WatchableWeakStack();
		maxWidth = 0;

		noSelectionText = new JTextArea(2, 2);
		noSelectionText
				.setText(ApplicationFrame.strings
						.getString("EditingPanel.NoSelectionMessage"));
		noSelectionText.setEditable(false);
		noSelectionText.setOpaque(false);
		noSelectionText.setLineWrap(true);
		noSelectionText.setWrapStyleWord(true);
		noSelectionText.setTabSize(3);
		noSelectionText.setFont(new Font("SansSerif", Font.PLAIN, 12));
		noSelectionText.setMinimumSize(new Dimension(200, 400));
		noSelectionMenuItem = new JMenuItem(ApplicationFrame.strings
				.getString("EditingPanel.EmptySelctionMenu"));
		noSelectionMenuItem.setEnabled(false);

		noDocumentsText = new JTextArea(2, 2);
		noDocumentsText.setText(ApplicationFrame.strings
				.getString("EditingPanel.NoOpenDocumentsMessage"));
		noDocumentsText.setEditable(false);
		noDocumentsText.setOpaque(false);
		noDocumentsText.setLineWrap(true);
		noDocumentsText.setWrapStyleWord(true);
		noDocumentsText.setTabSize(3);
		noDocumentsText.setFont(new Font("SansSerif", Font.PLAIN, 12));
		noDocumentsText.setMinimumSize(new Dimension(200, 400));
		noDocumentsMenuItem = new JMenuItem(ApplicationFrame.strings
				.getString("EditingPanel.NoDocumentsMenu"));
		noDocumentsMenuItem.setEnabled(false);

		previewModeText = new JTextArea(2, 2);
		previewModeText.setText(ApplicationFrame.strings
				.getString("EditingPanel.PreviewModeMessage"));
		previewModeText.setEditable(false);
		previewModeText.setOpaque(false);
		previewModeText.setLineWrap(true);
		previewModeText.setWrapStyleWord(true);
		previewModeText.setTabSize(3);
		previewModeText.setFont(new Font("SansSerif", Font.PLAIN, 12));
		previewModeText.setMinimumSize(new Dimension(200, 400));
		previewModeMenuItem = new JMenuItem(ApplicationFrame.strings
				.getString("EditingPanel.ChangeModeMenu"));
		previewModeButton = new JButton(ApplicationFrame.strings
				.getString("EditingPanel.ChangeModeMenu"));
		previewModeButton.setToolTipText(ApplicationFrame.strings
				.getString("EditingPanel.ChangeModeButtonTooltip"));
		ActionListener previewListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				/*
				 * The visual canvas panel will perform anything necessary upon
				 * this mode change.
				 */
				EditingPanel.this.appFrame.getVisualCanvasPanel().setMode(
						VisualCanvasPanel.NO_MODE);
			}
		};

		appFrame.getDocumentManager().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				VisualCanvasPanel vcp = EditingPanel.this.appFrame
						.getVisualCanvasPanel();

				/*
				 * Even if there is no visual canvas panel, there may still be
				 * editors, and we have to update those.
				 */
				updateEverything();

				if (vcp == null) {
					return;
				}

				// A canvas panel gets the mode listener at most once, even though this listener
				// fires on every document change.
				if (!vcpsWithModeListener.contains(vcp)) {
					vcpsWithModeListener.add(vcp);
					vcp.addPropertyChangeListener(modeChangeListener);
				}
			}
		});

		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp != null) {
			vcpsWithModeListener.add(vcp);
			vcp.addPropertyChangeListener(modeChangeListener);
		}

		previewModeMenuItem.addActionListener(previewListener);
		previewModeButton.addActionListener(previewListener);

		previewModePanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(6, 6, 6, 6);
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		previewModePanel.add(previewModeText, c);
		c.gridy++;
		c.fill = GridBagConstraints.NONE;
		previewModePanel.add(previewModeButton, c);
		c.gridy++;
		c.weighty = 1.0;
		previewModePanel.add(new JPanel(), c);

		// The scrollpane displays the cards panel that contains all options and
		// choices for the user.
		scrollPane = new JScrollPane(cards);
		scrollPane
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(null);

		considerPanel(noSelectionText);
		considerPanel(previewModePanel);

		// Init. the rounded border and assoc. color for it. Also, make the
		// internal panel background match the rounded border.
		setBorder(roundedBorder);

		/*
		 * A more sophisticated document editor uses the object editors a
		 * different way: it must notice when the document changes, as well as
		 * when the selection changes.
		 */
		docManager = appFrame.getDocumentManager();
		docManager.addChangeListener(docEditorChangeListener);

		bkgnd = getDarkenedBackgroundColor();
		roundedBorder = new RoundedBorder(bkgnd);
		MiscAWT.tintPanel(this, bkgnd);
		setBackground(getBackgroundColor());
		setBorder(roundedBorder);

		/*
		 * Derived constructor will initialize the object editors.
		 */
		SplashScreen.setDisplayText(ApplicationFrame.strings
				.getString("EditingPanel.InitializingEditors"));
		// initEditors is abstract and is called from this constructor, so subclass fields are not
		// yet initialized when it runs.
		addEditors(initEditors(appFrame));

		// listen for selection changes
		appFrame.getSelectionModelDelegate().addChangeListener(changeListener);

		cards.addComponentListener(new ComponentListener() {
			public void componentHidden(ComponentEvent e) {
			}

			public void componentMoved(ComponentEvent e) {
				componentResized(e);
			}

			public void componentResized(ComponentEvent e) {
				updateScrollPaneSize();
			}

			public void componentShown(ComponentEvent e) {
				componentResized(e);
			}
		});

		setLayout(new GridBagLayout());
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		add(scrollPane, c);
		// The first update runs only after the editors are added and the scroll pane is in place,
		// since it builds the main panel from them.
		updateEverything();

		// When a lock action is performed, recheck the lock status.
		appFrame.getDocumentManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src instanceof SetLockAction) {
					updateEverything();
				}
			}
		});
	}

	/**
	 * Lets subclasses retint the background.
	 */
	protected Color getBackgroundColor() {
		return UIManager.getColor("Panel.background");
	}

	protected Color getDarkenedBackgroundColor() {
		return MiscAWT.getDarkenedBackgroundColor();
	}

	/**
	 * Just resets the dimensions of the scroll pane so it has the necessary
	 * dimensions.
	 */
	private void updateScrollPaneSize() {
		// The scroll pane is sized to at least getMaximumWidth(); the cards' preferred width is
		// kept only if it is wider.
		Dimension d = cards.getPreferredSize();

		// prefer the one with the highest width
		int maxWidth = getMaximumWidth();
		if (d.width < maxWidth) {
			d.width = maxWidth;
		}

		scrollPane.setPreferredSize(d);
		scrollPane.setMinimumSize(d);
	}

	/**
	 * Listeners notified when the shown panel changes.
	 */
	Vector changeListeners = null;

	/**
	 * The editor that handles locking.
	 */
	protected LockEditor lockEditor;

	/**
	 * The editor that lets the user reorder items or send them to back, etc.
	 */
	OrderEditor orderEditor;

	/**
	 * An editor that lets the user specify alignment of objects.
	 */
	AlignmentEditor alignmentEditor;

	/**
	 * Adds a listener for changes.
	 */
	public void addChangeListener(ChangeListener c) {
		if (changeListeners == null) {
			changeListeners = new Vector();
		}
		changeListeners.add(c);
	}

	/**
	 * Removes a listener for changes.
	 */
	public void removeChangeListener(ChangeListener c) {
		if (changeListeners == null) {
			return;
		}
		changeListeners.remove(c);
	}

	/**
	 * Fires change listeners to indicate that the panel has been changed.
	 */
	protected void fireChangeListeners() {
		if (changeListeners == null) {
			return;
		}

		for (int i = 0; i < changeListeners.size(); i++) {
			// An exception from one listener is swallowed so the rest still get notified.
			try {
				((ChangeListener) changeListeners.get(i))
						.stateChanged(new ChangeEvent(this));
			} catch (Exception e) {
			}
		}
	}

	public Editor[] getObjectEditors() {
		return (Editor[]) objectEditors
				.toArray(new Editor[objectEditors.size()]);
	}

	/**
	 * Implemented by derived classes to choose the editors and the order
	 * they're displayed in.
	 * 
	 * @param appFrame
	 *            The parent frame.
	 * @return What editors to initialize (must include a lock editor).
	 */
	protected abstract Editor[] initEditors(ApplicationFrame appFrame);

	/**
	 * Sorts editors by their type, and adds them to the properly appropriate
	 * places. Initializes some local variables as well for tracking in the
	 * update functions.
	 * 
	 * @param editors
	 *            The editors being shown in this panel.
	 */
	private void addEditors(Editor[] editors) {
		for (int i = 0; i < editors.length; i++) {
			// sort the editor
			if (editors[i] instanceof LockEditor) {
				lockEditor = (LockEditor) editors[i];
			} else if (editors[i] instanceof OrderEditor) {
				orderEditor = (OrderEditor) editors[i];
			} else if (editors[i] instanceof AlignmentEditor) {
				alignmentEditor = (AlignmentEditor) editors[i];
			}
			objectEditors.add(editors[i]);
		}
	}

	/**
	 * Returns to the main panel
	 */
	ActionListener returnToMain = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			updateMainContents();
		}
	};

	/**
	 * Puts a given GUI component into the card layout, with the specified key.
	 */
	public void registerPanel(JComponent component, String key, String title) {
		// if a panel is already registered, then this is a no op.
		if (table.get(key) != null) {
			return;
		}

		// first add to the cards panel the appropriate item
		if (component == main || component == noSelectionText
				|| component == noDocumentsText
				|| component == previewModePanel) {
			// do nothing.
		} else {
			JPanel realPanel = new JPanel(new GridBagLayout());
			JButton button = new JButton(ApplicationFrame.strings
					.getString("EditingPanel.GoBackButton"));
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(7, 0, 7, 0);
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.CENTER;
			JLabel textLabel = new JLabel(title, SwingConstants.CENTER);
			Font f = textLabel.getFont();
			textLabel.setFont(f.deriveFont(f.getSize2D() + 1));
			realPanel.add(textLabel, c);
			c.gridy++;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			c.weighty = 0;
			c.anchor = GridBagConstraints.NORTH;
			JSeparator s = new JSeparator();
			s.setBackground(bkgnd);
			realPanel.add(s, c);
			c.gridy++;
			c.anchor = GridBagConstraints.NORTH;
			c.weighty = 0;
			realPanel.add(component, c);
			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			c.weighty = 1;
			realPanel.add(button, c);
			button.addActionListener(returnToMain);

			component.setBackground(bkgnd);
			component.setOpaque(true);
			// The wrapper, not the given component, is what gets stored in the table and the
			// cards.
			component = realPanel;
		}

		table.put(key, component);
		cards.add(component, key);
	}

	/**
	 * Stores the keys and (JComponent) objects that go with them.
	 */
	protected Hashtable table = new Hashtable();

	/**
	 * The current key that is shown.
	 */
	protected String currentKey = null;

	/**
	 * Returns the current key for the panel shown.
	 */
	public String getCurrentPanel() {
		if (currentKey != null) {
			return currentKey;
		}
		return "none";
	}

	String lastShown;

	/**
	 * True if this panel is showing, false otherwise.
	 */
	public boolean isShowing(String key) {
		if (!isShowing()) {
			return false;
		}
		if (lastShown == null) {
			return false;
		}
		// Key comparison ignores case, while the table lookup in registerPanel does not.
		if (lastShown.equalsIgnoreCase(key)) {
			return true;
		}
		return false;
	}

	int maxWidth = 0;

	WatchableWeakStack consideredPanels;

	/**
	 * Shows a given panel.
	 * 
	 * @param component
	 *            The panel
	 * @param key
	 *            The unique key for the panel (must be unique).
	 */
	public void showPanel(JComponent component, String key, String title) {
		registerPanel(component, key, title);

		lastShown = key;

		// if using dialogs and this is a saveable panel
		if ((component instanceof SaveablePanel)
				&& PreferenceManager.roaming.getBoolean(
						"twist.usingDialogs", false)) {
			SaveablePanel s = (SaveablePanel) component;
			MiscAWT.tintPanel(s, UIManager.getColor("Panel.background"));
			currentKey = key;
			fireChangeListeners();

			s.showDialog(SwingUtilities.getWindowAncestor(this), title, true,
					false);

			// currentKey is cleared once the modal dialog returns, so getCurrentPanel() reports
			// "none" again.
			currentKey = null;
			table.remove(key); // to prevent memory leaks
		} else { // not inside a dialog panel
			JComponent t = (JComponent) table.get(key);

			// a way to grow its maximum width.
			considerPanel(t);
			MiscAWT.tintPanel(t, bkgnd);
			

			currentKey = key;
			fireChangeListeners();
			// currentKey is set and listeners fire before the card is switched.
			cardLayout.show(cards, key);
		}
	}

	/**
	 * Adjusts the maximum width of the panel, hence the editing panel's width.
	 */
	protected void considerPanel(JComponent p) {
		// maxWidth only grows. When it grows, every panel considered so far gets its minimum width
		// raised to match.
		int w = p.getPreferredSize().width;
		if (w > maxWidth) {
			maxWidth = w;
			for (int i = 0; i < consideredPanels.size(); i++) {
				JComponent j = (JComponent) consideredPanels.get(i);
				Dimension d = j.getPreferredSize();
				d.width = maxWidth;
				
				boolean usingMac = WindowManager.usingMac;
				
				// XXX for some reason, preferred size is not respected,
				// so we set the minimum size. This is bad because
				// minimum size must only change when the preferred
				// size changes, otherwise the preferred size is
				// disregarded (or is it?)
				j.setMinimumSize(d);
			}
		}
		// Each panel is recorded once, so later growth reaches it too.
		if (!consideredPanels.contains(p)) {
			consideredPanels.add(p);
		}

		updateScrollPaneSize();
	}

	/**
	 * Main panel that gets displayed.
	 */
	protected JPanel main = new JPanel(new GridBagLayout());

	/**
	 * Objects that show in the right panel. Editors whose object types are all
	 * compatible with the selection are shown up in this vector.
	 */
	protected Vector generalEditors = new Vector();

	/**
	 * Currently unused.
	 */
	protected Vector specificEditors = new Vector();

	/**
	 * Currently unused.
	 */
	private JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);

	/**
	 * Currently unused.
	 */
	Editor[] currentShownEditors = null;

	/**
	 * A menu item used to indicate the cause of empty panels.
	 */
	protected JMenuItem noSelectionMenuItem;

	/**
	 * A menu item used to indicate the cause of empty panels.
	 */
	protected JMenuItem noToolsItem;

	/**
	 * Whether a "no selection" message has been put in the object menu.
	 */
	protected boolean showingNoSelectionMessage = false;

	/**
	 * A reference to the panel utilized for the unlock panel UI.
	 */
	protected JPanel unlockPanel;

	/**
	 * Updates the contents of the main panel such that the correct
	 * contents are loaded in.
	 */
	public void updateMainContents() {
		if (WindowManager.isTryingToQuit()) {
			return;
		}

		// Build the main panel's contents the first time through.
		if (main.getComponentCount() == 0) {
			// Starting at zero makes the first notice print as soon as the two-second wait has
			// passed.
			long complaint = 0;
			long start = System.currentTimeMillis();

			// Busy-waits until a lock editor is set; if initEditors returned none this loop never
			// ends. After two seconds it prints a notice at most once per second.
			while (lockEditor == null) {
				Thread.yield();
				if (System.currentTimeMillis() - start > 2000) {
					if (System.currentTimeMillis() - complaint > 1000) {
						System.err
								.println("Waiting for the lock editor to initialize.");
						complaint = System.currentTimeMillis();
					}
				}
			}

			unlockPanel = lockEditor.getUnlockPanel();
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.NORTH;
			Insets regInsets = new Insets(0, 0, 0, 0);
			Insets separatorInsets = getSeparatorInsets();
			c.insets = regInsets;
			main.add(unlockPanel, c);
			considerPanel(unlockPanel);
			c.gridy++;
			c.insets = separatorInsets;
			JSeparator s = new JSeparator(SwingConstants.HORIZONTAL);
			s.setVisible(false);
			main.add(s, c);

			c.gridy++;
			// Each editor's panel is followed by its own separator, so in main a panel and a
			// JSeparator always alternate after the unlock panel and its separator.
			for (int i = 0; i < objectEditors.size(); i++) {
				JPanel panel = ((Editor) objectEditors.get(i)).getPanel();
				if (panel == null) {
					continue;
				}
				panel.setVisible(false);
				c.insets = regInsets;
				main.add(panel, c);
				considerPanel(panel);
				c.gridy++;
				c.insets = separatorInsets;
				s = new JSeparator(SwingConstants.HORIZONTAL);
				s.setVisible(false);
				main.add(s, c);
				c.gridy++;
			}
			c.weighty = 1;
			c.fill = GridBagConstraints.VERTICAL;
			c.insets = new Insets(0, 0, 0, 0);
			// The filler panel takes all spare height so the editor rows stay packed at the top.
			main.add(new JPanel(), c);

			noToolsItem = new JMenuItem(ApplicationFrame.strings
					.getString("EditingPanel.NoToolsMenu"));
			noToolsItem.setEnabled(false);
		}

		// Change the panel contents depending on the selection of the
		// application.
		Object selection[] = appFrame.getSelectionModel().getSelection();
		Object leading = appFrame.getSelectionModel().getLeadingSelection();
		boolean majorChanges = false;

		GridBagConstraints c = new GridBagConstraints();

		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		// Playback mode takes precedence over any selection.
		if (vcp != null && vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE) {
			appFrame.getObjectMenu().removeAll();
			appFrame.getObjectMenu().add(previewModeMenuItem);
			showPanel(previewModePanel, "playback mode",
					ApplicationFrame.strings
							.getString("EditingPanel.PlaybackModeLabel"));
		} else
		/*
		 * Here, we can set up the various boolean options (for prop sheet
		 * editing) and also show or hide Swing components at will
		 */
		if (leading != null) {
			boolean isSelectionLocked = lockEditor.isSelectionLocked();

			showingNoSelectionMessage = false;
			JMenu objectMenu = appFrame.getObjectMenu();
			objectMenu.removeAll();

			Object lead = appFrame.getSelectionModel().getLeadingSelection();

			// general apply to selected objects
			generalEditors.clear();
			Editor e;
			for (int i = 0; i < objectEditors.size();) {
				e = (Editor) objectEditors.get(i);

				boolean everyoneAcceptsThisEditor = true;
				// The inner loop does not use k; shouldShow() is asked once per selected object
				// and gives the same answer each time, so with an empty selection every editor is
				// accepted.
				for (int k = 0; k < selection.length; k++) {
					if (!e.shouldShow()) {
						everyoneAcceptsThisEditor = false;
					}
				}
				if (everyoneAcceptsThisEditor) {
					generalEditors.add(e);
				}
				i++;
			}

			Vector myEditors = generalEditors;

			JPanel panel;
			boolean shouldBeVisible;

			for (int i = 0; i < objectEditors.size(); i++) {
				e = (Editor) objectEditors.get(i);

				panel = e.getPanel();
				// an editor used by applications
				shouldBeVisible = myEditors.contains(e) && !isSelectionLocked;
				// Editors can add menu items for the leading object even when their panel is
				// hidden, but never while the selection is locked.
				boolean existsInMenu = e.acceptsObject(lead)
						&& !isSelectionLocked;

				// display or hide it, as necessary.
				if (e instanceof CompoundObjectEditor) {
					if (!isSelectionLocked) {
						if (((CompoundObjectEditor) e).showForObject()) {
							majorChanges = true;
						}
					} else {
						panel.setVisible(false);
					}
				} else if (panel != null
						&& panel.isVisible() != shouldBeVisible) {
					panel.setVisible(shouldBeVisible);
					majorChanges = true;
				}
				if (shouldBeVisible && panel != null) {
					// Clearing the preferred size first lets the panel report its natural height
					// before the width is forced to getMaximumWidth().
					panel.setPreferredSize(null);
					Dimension d2 = panel.getPreferredSize();
					int maxWidth = getMaximumWidth();

					if (d2.width != maxWidth) {
						d2.width = maxWidth;
					}

					panel.setPreferredSize(d2);
					panel.setMaximumSize(d2);
				}

				// The lock editor always updates the object menu, so unlocking stays reachable
				// from the menu while the selection is locked.
				if (shouldBeVisible || (e == lockEditor) || existsInMenu) {
					e.updateObjectMenu(objectMenu);
				}
			}
			// The unlock panel must be visible exactly when the selection is locked; it is only
			// toggled when it disagrees.
			if (unlockPanel.isVisible() == !isSelectionLocked) {
				unlockPanel.setVisible(isSelectionLocked);
				majorChanges = true;
			}

			if (objectMenu.getItemCount() == 0) {
				objectMenu.add(noToolsItem);
			}

			// the inverse of the visibility of a panel should tell
			// whether or not the separator right below it should be
			// visible
			boolean prevObjectNeedsSeparator = false;
			JSeparator lastSeparatorAdded = null;
			// A separator is shown only when the component just above it is visible, and
			// separators never show when useSeparators is false.
			for (int i = 0; i < main.getComponentCount(); i++) {
				Component c2 = main.getComponent(i);

				if (c2 instanceof JSeparator) {
					// The separators must have useSeparators as well.
					c2.setVisible(prevObjectNeedsSeparator && useSeparators);
					if (prevObjectNeedsSeparator) {
						lastSeparatorAdded = (JSeparator) c2;
					}
					prevObjectNeedsSeparator = false;
				} else {
					prevObjectNeedsSeparator = c2.isVisible();
				}
			}

			// The last visible separator is hidden again so nothing trails below the final visible
			// panel.
			if (lastSeparatorAdded != null) {
				lastSeparatorAdded.setVisible(false);
			}

			// Show the main panel after the changes have been made
			showPanel(main, "main", null);
			if (majorChanges) {
				main.repaint();
			}
		} else {
			appFrame.getObjectMenu().removeAll();
			if (appFrame.getDocumentManager().getDocumentEditorCount() == 0) {
				appFrame.getObjectMenu().add(noDocumentsMenuItem);
				showPanel(noDocumentsText, "no documents", "No Documents");
			} else {
				appFrame.getObjectMenu().add(noSelectionMenuItem);
				showPanel(noSelectionText, "no selection",
						ApplicationFrame.strings
								.getString("EditingPanel.NoSelectionLabel"));
			}
		}
	}

	/**
	 * Derived may wish to adjust the separator insets.
	 */
	public Insets getSeparatorInsets() {
		return new Insets(10, 0, 10, 0);
	}

	/**
	 * Returns the contents panel, so applications can use it in menus, dialogs,
	 * etc.
	 */
	public JPanel getContentsPanel() {
		return cards;
	}

	/**
	 * The width we use.
	 */
	public abstract int getMaximumWidth();
}
