/*
 * Builds a preferences page for media libraries. It shows a two-column grid of check boxes, one
 * per library key the frame reports, and a list of extra folders the user can add or remove. load
 * copies the roaming preferences into the check boxes and the folder list, and save writes them
 * back, so the controls hold no stored values until load has run. The folder paths are held twice,
 * in libraryVector and in the list's model. The add and delete handlers change both together, and
 * save reads only libraryVector.
 */
package com.t4l.prefs.general;

import com.t4l.UserCancelledException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.MiscIO;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.resources.Messages;
import com.t4l.swing.library.LibraryPanel;

import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class LibraryPanelPreference extends Preference
{
    JLabel showLibraryLabel = new JLabel(Messages.getString("prefsShowLibrariesLabel"));
    JLabel addLibraryLabel = new JLabel(Messages.getString("prefsAddLibrariesLabel"));
    JButton addLibraryButton = new JButton(Messages.getString("prefsAdd"));
    JButton deleteLibraryButton = new JButton(Messages.getString("prefsDelete"));
    JList libraryList = new JList(new DefaultListModel());
    /**
     * Holds the same path strings as the list model, in the order they were added. save reads this
     * vector, not the model, so both must always change together.
     */
    Vector libraryVector = new Vector();
    JPanel panel;
    ApplicationFrame frame;
    /**
     * Check boxes are ordered by their visible label through LibraryCheckBox.compareTo. Two boxes
     * whose labels match compare equal, so the set keeps only the first one added.
     */
    TreeSet librarySet;

    /**
     * A check box that keeps the preference key it stands for while showing the name
     * getLocalizedName returns for that key.
     */
    static class LibraryCheckBox extends JCheckBox implements Comparable
    {
        String key;
        public LibraryCheckBox(LibraryPanelPreference preference, String key)
        {
            super(preference.getLocalizedName(key));
            this.key = key;
        }

        public String getKey()
        {
            return key;
        }
        
        /**
         * Orders boxes by label text with String.compareTo, which is case-sensitive, so "Zoo"
         * sorts before "apple".
         */
        public int compareTo(Object other)
        {
            String thisText = getText();
            String otherText = ((LibraryCheckBox)other).getText();
            return thisText.compareTo(otherText);
        }
    }

    /**
     * Shows only the last path component of each folder, and marks a folder that no longer exists
     * on disk with a suffix and italic text.
     */
    static class LibraryFileRenderer extends DefaultListCellRenderer
    {
        Font defaultFont, italicFont;
        
        LibraryFileRenderer()
        {
            defaultFont = null;
            italicFont = null;
        }
        
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            String path = (String)value;
            // With "/" as the separator, "/home/a/Photos" yields "Photos". A path with no
            // separator gives -1 here, so the whole string is kept.
            int separatorIndex = path.lastIndexOf(File.separator);
            String myString = path.substring(separatorIndex + 1);
            File file = new File(value.toString());
            if(!file.exists())
                myString = myString + " " + Messages.getString("prefsMissingLibraryResource");
            JLabel label = (JLabel)super.getListCellRendererComponent(list, myString, index, isSelected, cellHasFocus);
            // The fonts are taken from the first label rendered, so the italic variant matches the
            // look-and-feel font; later calls reuse them.
            if(defaultFont == null)
            {
                defaultFont = label.getFont();
                italicFont = defaultFont.deriveFont(Font.ITALIC);
            }
            // The font is set on every call because the default renderer reuses one label for all
            // cells.
            if(!file.exists())
                label.setFont(italicFont);
            else
                label.setFont(defaultFont);
            return label;
        }
    }

    
    /**
     * Known keys map to a message string or a fixed product name. Any key not listed is returned
     * unchanged as its own label.
     */
    public String getLocalizedName(String key)
    {
        if(key.equals(LibraryPanel.KEY_ANIMATIONS))
            return Messages.getString("prefsAnimLabel");
        else if(key.equals(LibraryPanel.KEY_BUTTONS))
            return Messages.getString("prefsButtonLabel");
        else if(key.equals(LibraryPanel.KEY_CLIPART))
            return Messages.getString("prefsClipArtLabel");
        else if(key.equals(LibraryPanel.KEY_PHOTOS))
            return Messages.getString("prefsPhotosLabel");
        else if(key.equals(LibraryPanel.KEY_SOUNDS))
            return Messages.getString("prefsSoundsLabel");
        else if(key.equals(LibraryPanel.KEY_TUTORIAL))
            return Messages.getString("prefsTutorialLabel");
        else if(key.equals(LibraryPanel.KEY_ITUNES))
            return "iTunes";
        else if(key.equals(LibraryPanel.KEY_IPHOTO))
            return "iPhoto";
        else if(key.equals(LibraryPanel.KEY_PICS4LEARNING))
            return "Pics4Learning";
        else if(key.equals(LibraryPanel.KEY_MYDOCUMENTS))
        {
            // The folder's own name, localized by MiscIO when a translation exists, is used only
            // if the folder exists. Otherwise control falls through to return the raw key.
            File folder = new File(MiscIO.mydocuments);
            if(folder != null && folder.exists()) {
                String name = folder.getName();
                String localized = MiscIO.getLocalizedName(name);
                if(localized != null)
                    name = localized;
                return name;
            }
        }
        else if(key.equals(LibraryPanel.KEY_MYPICTURES))
        {
            File folder = new File(MiscIO.mypictures);
            if(folder != null && folder.exists()) {
                String name = folder.getName();
                String localized = MiscIO.getLocalizedName(name);
                if(localized != null)
                    name = localized;
                return name;

            }
        }
        else
            return key;
        return key;
    }

    /**
     * Builds the check boxes and the layout but reads no preferences; load fills in the values.
     */
    public LibraryPanelPreference(ApplicationFrame frame)
    {
        super(Preference.LIBRARY_GROUP);
        librarySet = new TreeSet();
        this.frame = frame;
        panel = new JPanel(new GridBagLayout());
        // A null array leaves the set empty, so the page shows only the folder list.
        String[] list = frame.getMediaLibraryKeys();
        if(list != null) {
            for(int i = 0; i < list.length; i++) {
                LibraryCheckBox lcb = new LibraryCheckBox(this, list[i]);
                librarySet.add(lcb);
            }
        }
        libraryList.setValueIsAdjusting(true);
        libraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        LibraryFileRenderer myListCellRenderer = new LibraryFileRenderer();
        libraryList.setCellRenderer(myListCellRenderer);
        
        addLibraryButton.addActionListener(new ActionListener() 
			    {
				    public void actionPerformed(ActionEvent e) 
				    {
					    // UserCancelledException is thrown from a listener that has no throws
					    // clause, so it is unchecked. On cancel it leaves the handler before the
					    // vector or the model changes.
					    File file = MiscIO.openFolderDialog(null, (Frame)LibraryPanelPreference.this.getHost(), null);
					    if(file == null)
						    throw new UserCancelledException();
					    // Adding the same folder twice lists it twice. save then writes a single
					    // key for it, so it appears once after the next load.
					    libraryVector.add(file.getAbsolutePath());
					    DefaultListModel model = (DefaultListModel)LibraryPanelPreference.this.libraryList.getModel();
					    model.addElement(file.getAbsolutePath());
				    }});
        deleteLibraryButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // The selection listener below enables delete only while a row is selected.
                    // The selected value is the path to take out of both collections, and each
                    // call removes its first matching entry.
                    Object selected = LibraryPanelPreference.this.libraryList.getSelectedValue();
                    String key = (String) selected;
                    LibraryPanelPreference.this.libraryVector.remove(key);
                    DefaultListModel model = (DefaultListModel)LibraryPanelPreference.this.libraryList.getModel();
                    model.removeElement(selected);
                }});
        libraryList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // getSelectedIndex returns -1 when nothing is selected.
                    LibraryPanelPreference.this.deleteLibraryButton.setEnabled(LibraryPanelPreference.this.libraryList.getSelectedIndex() > -1);
                }});

        JScrollPane scrollingList = new JScrollPane(libraryList);
        scrollingList.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollingList.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = c.WEST;
        c.insets = new Insets(3,3,3,3);
        c.gridx = 0; c.gridy = 0;
        c.weightx = 0; c.weighty = 0;
        c.fill = GridBagConstraints.NONE; c.gridwidth = 2;
        panel.add(showLibraryLabel, c);
        c.gridwidth = 1;
        c.gridy++; c.insets = new Insets(3,6,3,6);
        int setSize = librarySet.size();
        Iterator iter = librarySet.iterator();
        LibraryCheckBox box;
        int ctr = 0;
        // the check boxes are split over two columns
        while(iter.hasNext()){
            box = (LibraryCheckBox)iter.next();
            panel.add(box, c);
            // Switches to the second column after the box at index (int)(size*0.5 - 1). With 5
            // boxes that is index 1, so the first column gets 2 boxes and the second gets 3; with
            // 4 boxes each column gets 2.
            if(ctr++ == (int)(setSize*.5 - 1)) { c.gridx++; c.gridy = 1;}
            else c.gridy++;
        }
        // Rows skipped here hold no component and take no height in GridBagLayout, so the label
        // sits just below the check boxes.
        c.gridy++; c.gridy++;
        c.gridx = 0; c.gridwidth = 2;
        c.insets = new Insets(3,3,3,3);
        panel.add(addLibraryLabel, c);
        c.insets = new Insets(3,6,3,6);
        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        // Only the scrolling list gets weight, so it alone grows when the dialog is resized.
        c.weightx = 1; c.weighty = 1;
        panel.add(scrollingList, c);
        c.anchor = c.CENTER;
        c.insets = new Insets(3,3,3,3);
        c.gridy++;
        c.fill = c.NONE;
        c.weightx = 0; c.weighty = 0;
        // A one-row GridLayout gives both buttons the same width.
        JPanel cpanel = new JPanel(new GridLayout(1, 0));
        cpanel.add(deleteLibraryButton);
        cpanel.add(addLibraryButton);
        panel.add(cpanel, c);
    }

    /**
     * Reads each box's state from the roaming store, falling back to the frame's default for that
     * key, then rebuilds both folder collections from the directories family.
     */
    public void load() throws Exception
    {
        Iterator iter = librarySet.iterator();
        LibraryCheckBox b;
        while(iter.hasNext()) {
            b = (LibraryCheckBox)iter.next();
            b.setSelected(PreferenceManager.roaming.getBoolean(b.getKey(), frame.getMediaLibraryDefaultState(b.getKey())));
        }
        // The list model is emptied just below, so no row stays selected, and delete is disabled
        // to match.
        deleteLibraryButton.setEnabled(false);
        libraryVector.clear();
        DefaultListModel model = (DefaultListModel)libraryList.getModel();
        model.removeAllElements();
        Properties props = PreferenceManager.roaming.getFamily(LibraryPanel.KEY_DIRECTORIES);
        // Properties keys come back in hash order, so after a load the list order need not match
        // the order the folders were added.
        Enumeration e = props.keys();
        while(e.hasMoreElements())
        {
            String key = (String)e.nextElement();
            String value = props.getProperty(key);
            key = key.substring(LibraryPanel.KEY_DIRECTORIES.length() + 1);
            libraryVector.add(value);
            model.addElement(value);
        }
    }

    /**
     * Writes every box's state, then replaces the whole directories family with the current paths.
     */
    public boolean save() throws Exception
    {
        Iterator iter = librarySet.iterator();
        LibraryCheckBox b;
        while(iter.hasNext()) {
            b = (LibraryCheckBox)iter.next();
            PreferenceManager.roaming.setBoolean(b.getKey(), b.isSelected());
        }
        // Deleting the family first drops folders the user removed; without this step their old
        // keys would stay in the store.
        PreferenceManager.roaming.deleteFamily(LibraryPanel.KEY_DIRECTORIES);
        Enumeration elements = libraryVector.elements();
        while(elements.hasMoreElements()) {
            String key = (String)elements.nextElement();
            // The path is both the key suffix and the value, so "/a/b" is stored under
            // KEY_DIRECTORIES + "./a/b" with the value "/a/b".
            PreferenceManager.roaming.setString(LibraryPanel.KEY_DIRECTORIES + "." + key, key);
        }
        return true;
    }

    /**
     * Always reports no pending changes, whatever the controls hold.
     */
    public boolean isDirty()
    {
        return false;
    }
    public JPanel getPanel()
    {
        return panel;
    }

}
