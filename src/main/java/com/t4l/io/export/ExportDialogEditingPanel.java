package com.t4l.io.export;

import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.editor.Editor;
import com.t4l.image.editors.AbstractToolkitEditor;
import com.t4l.swing.DisplaysPanels;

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
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows the editor panels of the export dialog in a card layout.
 */
public class ExportDialogEditingPanel extends JPanel
        implements DisplaysPanels {
    private Vector objectEditors = new Vector();

    CardLayout cardLayout = new CardLayout();

    JPanel cards = new JPanel(cardLayout);

    ExportDialog frame;

    RoundedBorder roundedBorder;

    ChangeListener changeListener;

    Color bkgnd;

    /**
     * Creates a new ExportDialogEditingPanel object.
     *
     * @param f the owning dialog
     */
    public ExportDialogEditingPanel(ExportDialog f) {
        // This listener does nothing; it is only stored in a field.
        changeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
            }
        };

        this.frame = f;
        // The border field is null at this point, so this call has no visible effect; the call
        // below sets the real border.
        setBorder(this.roundedBorder); // still null here

        this.bkgnd = MiscAWT.getDarkenedBackgroundColor();
        this.roundedBorder = new RoundedBorder(this.bkgnd);

        MiscAWT.tintPanel(this, this.bkgnd);
        setBackground(UIManager.getColor("Panel.background"));
        setBorder(this.roundedBorder);

        // The preferred size is read before the layout and children exist, then applied at the end
        // with a fixed width of 200.
        Dimension d = getPreferredSize();
        d.width = 200;

        // Editors must be added before updateMainContents runs, because the main panel is built
        // only once, on the first call.
        initEditors();

        setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;

        add(this.cards, c);
        setPreferredSize(d);
        // leading is still null here, so the dialog opens on the no-selection text.
        updateMainContents();
    }

    /** registered change listeners; they are never notified */
    Vector changeListeners = null;

    public void addChangeListener(ChangeListener c) {
       if(changeListeners == null) changeListeners = new Vector();
        changeListeners.add(c);
    }

    public void removeChangeListener(ChangeListener c) {
        if(changeListeners == null) return;
        changeListeners.remove(c);
    }

    protected void fireChangeListeners() {
        if(changeListeners == null) return;
        // The loop body is empty, so registered listeners are never called.
        for(int i = 0; i < changeListeners.size(); i++)
        {
        }
    }

    public void initEditors() {
    }

    public void addEditor(Editor e) {
       objectEditors.add(e);
    }

    ActionListener returnToMain = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            updateMainContents();
        }
    };

   /**
    * Adds the component to the card layout under the given key,
    * unless that key is already registered.
    */
    public void registerPanel(JComponent c, String key, String title)
    {
      // The first component registered under a key is kept; later calls with the same key show
      // that first component.
      if(table.get(key) == null)
      {
          table.put(key, c);
          cards.add(c, key);
      }
    }

    /** a table of our various panels */
    protected Hashtable table = new Hashtable();

    /** the current key for the active panel */
    protected String currentKey = null;

    /**
     * @return the key of the panel currently shown, or "none"
     */
    public String getCurrentPanel() {
        if(currentKey != null) return currentKey;
        return "none";
    }

    /** key is the key for the table; title is not used */
    public void showPanel(JComponent c, String key, String title) {
        registerPanel(c, key, title);

        JComponent tab = (JComponent)table.get(key);
        // Each time a panel is shown, its preferred width is forced to 100 and its height is kept.
        Dimension d = tab.getPreferredSize();
        d.width = 100;
        tab.setPreferredSize(d);
        MiscAWT.tintPanel(tab, bkgnd);
        currentKey = key;
	    fireChangeListeners();
        cardLayout.show(cards, key);
    }

    /** the main panel */
    JPanel main = new JPanel(new GridBagLayout());

    /** the text shown when nothing is selected */
    JTextArea noSelectionText = null;

    /** not currently used */
    private Vector generalEditors = new Vector();

    /**
     * a list of editors whose visibility depend on
     * whether or not they return true from a call to
     * Editor.shouldShow()
     */
    private Vector specificEditors = new Vector();

    /** not currently used */
    private JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);

    /** not currently used */
    Editor[] currentShownEditors = null;

    /** not currently implemented */
    private JMenuItem noSelectionMenuItem;

    /** not currently implemented */
    private JMenuItem noToolsItem;

    boolean showingNoSelectionMessage = false;

    /** the file type the editors are currently set up for */
    Object leading = null;

    public void updateMainContents(Object obj) {
        // The same file type (by equals) skips the whole refresh; null always falls through and
        // rebuilds.
        if ((leading != null) && leading.equals(obj)) {
            // no need to update everything
            return;
        }

        leading = obj;
        updateMainContents();
    }

    public void updateMainContents() {
        // Locks objectEditors so the editor list does not change while panels are added or their
        // visibility is set.
        synchronized (objectEditors) {
            //
            // on the first call, add each editor's panel to the main panel,
            // each followed by a separator; all start out hidden
            //
            if (main.getComponentCount() == 0) {
                // create stuff for the first time...
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 0;
                c.gridy = 0;
                c.weightx = 1;
                c.weighty = 0;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.anchor = GridBagConstraints.NORTH;

                Insets regInsets = new Insets(10, 0, 10, 0);
                Insets separatorInsets = new Insets(3, 0, 3, 0);

                for (int i = 0; i < objectEditors.size(); i++) {
                    JPanel panel = ((Editor) objectEditors.get(i)).getPanel();

                    if (panel != null) {
                        panel.setVisible(false);
                        c.insets = regInsets;
                        main.add(panel, c);
                        c.gridy++;
                        c.insets = separatorInsets;

                        JSeparator sep = new JSeparator(
                                SwingConstants.HORIZONTAL);
                        sep.setVisible(false);
                        main.add(sep, c);
                        c.gridy++;
                    }
                }

                // add a space filler to stick on the bottom
                c.weighty = 1;
                c.fill = GridBagConstraints.VERTICAL;
                // The last filler takes the extra vertical space, pushing the editor panels to the
                // top.
                main.add(new JPanel(), c);
                noToolsItem = new JMenuItem("No Tools Available");
                noToolsItem.setEnabled(false);
            }

            // now figure out what should and should not be visible and refresh...
            boolean majorChanges = false;
            GridBagConstraints c = new GridBagConstraints();

            // next, show or hide editors on the basis of the current file type
            if (leading != null) {
                showingNoSelectionMessage = false;
                // figure out which editors should be shown, and which should not
                specificEditors.clear();

                for (int i = 0; i < objectEditors.size(); i++) {
                    Editor e = (Editor) objectEditors.get(i);
                    ((AbstractToolkitEditor)e).setFileType(leading);

                    if (e.shouldShow())
                    // add all editors that will show up for this file type
                    {
                        specificEditors.add(e);
                    }
                }

                Vector myEditors = specificEditors;

                for (int i = 0; i < objectEditors.size(); i++) {
                    Editor e = (Editor) objectEditors.get(i);
                    // see if there is a panel that needs to be hidden or shown:
                    JPanel panel = e.getPanel();
                    boolean shouldBeVisible = myEditors.contains(e);

                    if ((panel != null) &&
                            (panel.isVisible() != shouldBeVisible)) {
                        panel.setVisible(shouldBeVisible);
                        majorChanges = true;
                    }
                }

                // now for each panel that is visible, check to see if the next component has a separator
                boolean prevObjectNeedsSeparator = false;
                JSeparator lastSeparatorAdded = null;

                // Children alternate panel, separator, ending with the filler. A separator shows
                // only after a visible panel; hidden panels give no separator and so no double
                // rules.
                for (int i = 0; i < main.getComponentCount(); i++) {
                    Component fc = main.getComponent(i);

                    if (fc instanceof JSeparator) {
                        // a separator stays visible only if the
                        // component before it is visible
                        fc.setVisible(prevObjectNeedsSeparator);

                        if (prevObjectNeedsSeparator) {
                            lastSeparatorAdded = (JSeparator) fc;
                        }

                        prevObjectNeedsSeparator = false;
                    } else {
                        prevObjectNeedsSeparator = fc.isVisible();
                    }
                }

                // The last separator that stayed on follows the last visible panel, so it is
                // hidden to leave no trailing rule.
                if (lastSeparatorAdded != null) {
                    // no separator after the last visible editor
                    lastSeparatorAdded.setVisible(false);
                }
                // Runs on every refresh; "main" is registered once, and after that only its width
                // and tint are reapplied.
                showPanel(main, "main", null);

                // only repaint if the visibility of a panel changed
                if (majorChanges) {
                    main.repaint();
                }
            }
            //
            // object is null
            //
            else {
                // The text area and menu item are built once and reused on later empty selections.
                if (noSelectionText == null) {
                    noSelectionText = new JTextArea(2, 2);
                    noSelectionText.setText(
                            "Nothing is selected.\nSelect an object to begin editing it.");
                    noSelectionText.setEditable(false);
                    noSelectionText.setOpaque(false);
                    noSelectionText.setLineWrap(true);
                    noSelectionText.setWrapStyleWord(true);
                    noSelectionText.setTabSize(3);

                    noSelectionText.setFont(new Font("Default", Font.PLAIN, 12));
                    noSelectionText.setMinimumSize(new Dimension(200, 400));

                    noSelectionMenuItem = new JMenuItem("Empty Selection");
                    noSelectionMenuItem.setEnabled(false);
                }
                showPanel(noSelectionText, "no selection", "No Selection");
            } // no selection code
        }
    }
}
