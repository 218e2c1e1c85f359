package com.t4l.prefs;

import com.t4l.plaf.ListCellRendererUI;
import com.t4l.swing.SaveablePanel;
import com.t4l.visual.controls.VisualShapeControls;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel that presents a collection of preferences in a series 
 * of preference panels. Must be initialized with Preference
 * objects used to generate the user interface.
 * 
 * <p>
 * <b>Example:</b>
 * <pre class="code-example">
 *	// Create a preference dialog with no preferences.
 *	PreferenceDialog prefs = new PreferenceDialog(frame);
 *	
 *	// Set preferences. Notice the panels will be
 *	// categorized by group name.
 *	prefs.addPreference(new LanguagePreference());
 *	prefs.addPreference(new ResetPreference());
 *	prefs.addPreference(new HandleSizePreference());
 * </pre>
 * 
 */
public class PreferenceDialog extends SaveablePanel {
	/**
	 * Kept but not read by this class.
	 */
	JFrame frame;
	/**
	 * Null until preferences are given; every method that walks it treats null as "no
	 * preferences".
	 */
	Vector prefs;
	JPanel cardPanel;
	CardLayout cardLayout;
	DefaultListModel listModel;
	JList list;
	JScrollPane scrollPane;
	
	// Map between a group name and panel of preferences.
	Hashtable prefPanels;
	
	/**
	 * Constructs this dialog for the given frame.
	 * 
	 * @param frame
	 */
	public PreferenceDialog(JFrame frame) {
		this(frame, (Vector)null);
	}
	
	/**
	 * Constructs this dialog for the given frame and set of
	 * preferences.
	 * 
	 * @param frame
	 * @param prefs
	 */
	public PreferenceDialog(JFrame frame, Preference[] prefs) {
		this(frame, new Vector(Arrays.asList(prefs)));
	}
	
	/**
	 * Constructs this dialog for the given frame and set of
	 * preferences.
	 * 
	 * @param frame
	 * @param prefs
	 */
	public PreferenceDialog(JFrame frame, Vector prefs) {
		this.frame = frame;
		this.prefs = prefs;		
		listModel = new DefaultListModel();
		list = new JList(listModel);
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// The list holds JLabels whose text is the group name, which is also the card
				// name, so the two must match.
				JLabel l = (JLabel)list.getSelectedValue();
				if (l == null) {
					return;
				}
				cardLayout.show(cardPanel, l.getText());
			}
		});
		list.setCellRenderer(new ListCellRendererUI());
		
		scrollPane = new JScrollPane();
		scrollPane.setViewportView(list);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setPreferredSize(new Dimension(150, 250));
				
		// Created before any selection can fire, since setupPreferences selects index 0 only after
		// cards exist.
		cardLayout = new CardLayout();;
		cardPanel = new JPanel(cardLayout);
		
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		add(scrollPane, c);
		c.gridx++;
		c.weightx = 1;
		add(cardPanel, c);
	}
	
	/**
	 * <p>
	 * Overrides SaveablePanel. See SaveablePanel for
	 * details.
	 * 
	 */
	public int showDialog(Window host, String name, boolean modal, boolean resizable) {
		if (prefs == null) {
			// Fails instead of showing an empty dialog.
			throw new RuntimeException("There are no preferences to show.");
		}
		// Cards must exist before load so each panel's controls are filled in place.
		setupPreferences();
		for (int i=0; i<prefs.size(); i++) {
			((Preference)prefs.get(i)).setHost(host);
			((Preference)prefs.get(i)).setSaveablePanel(this);
		}
		// A failing load is printed and the dialog still opens with whatever values were set.
		try {
			load();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.showDialog(host, name, modal, resizable);
	}
	
	/**
	 * Constructs the control panel hierarchy. 
	 * Called from showDialog.
	 * 
	 */
	private void setupPreferences() {
		if (prefs == null) {
			return;
		}
		// Panels already built for this set; adding them again would reparent the same JPanel
		// instances.
		if (prefPanels != null) {
			return;
		}
		prefPanels = new Hashtable();
		// Clears child components of the JList, the rows held in listModel and the old cards.
		list.removeAll();
		listModel.removeAllElements();
		cardPanel.removeAll();
		for (int i=0; i<prefs.size(); i++) {
			Preference p = (Preference)prefs.get(i);
			String name = p.getName();
			String group = p.getGroup();
			JPanel panel = p.getPanel();
			if (panel == null) {
				System.err.println("Preference "+
					p.getClass()+" does not have a panel."
				);
				// Stops the whole loop, so later preferences get no page either.
				break;
			}
			// Every member after the first in a group gets a titled border with its own name.
			if (prefPanels.containsKey(group)) {
				JPanel pp = (JPanel)prefPanels.get(group);
				panel.setBorder(BorderFactory.createTitledBorder(
					name
				));
				pp.add(panel);
			}
			else {
				JPanel pp = new JPanel();
				pp.setLayout(new BoxLayout(pp, BoxLayout.PAGE_AXIS));
				// The first member of a group is titled only when others follow it in the same
				// group.
				if (!isUniquePref(p)) {
					panel.setBorder(BorderFactory.createTitledBorder(
						name
					));
				}
				pp.add(panel);
				cardPanel.add(pp, group);
				listModel.addElement(new JLabel(group));
				prefPanels.put(group, pp);
			}
		}
		// Shows the first group's card; with no groups added this selects nothing.
		list.setSelectedIndex(0);
	}
	
	/**
	 * Not efficient but will check if the given preference
	 * is the only preference associated with that
	 * preference's group.
	 * 
	 * @param p
	 * @return true if no other preference shares the group
	 */
	private boolean isUniquePref(Preference p) {
		if (prefs == null) {
			return true;
		}
		for (int i=0; i<prefs.size(); i++) {
			Preference pref = (Preference)prefs.get(i);
			// Uses equals, so the given preference itself is skipped and only other members count.
			if (!pref.equals(p)) {
				if (pref.getGroup().equals(p.getGroup())) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns true if a preference of the given preference's 
	 * class is already set in this dialog. Not efficient.
	 * 
	 * @param p
	 * @return true if contained
	 */
	public boolean containsPreference(Preference p) {
		if (prefs == null) {
			return false;
		}
		for (int i=0; i<prefs.size(); i++) {
			Preference pref = (Preference)prefs.get(i);
			// Matches by class, not identity: two instances of one preference class count as
			// duplicates.
			if (pref.getClass().equals(p.getClass())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Overrides Saveable. Loads each preference.
	 * 
	 */
	public void load() throws Exception {
		if (prefs == null) {
			return;
		}
		for (int i=0; i<prefs.size(); i++) {
			((Preference)prefs.get(i)).load();
		}
	}
	
	/**
	 * Returns true if any of the preferences are dirty.
	 * 
	 * @return true if dirty
	 */
	public boolean isDirty() {
		if (prefs == null) {
			return false;
		}
		for (int i=0; i<prefs.size(); i++) {
			// Stops at the first dirty preference.
			if (((Preference)prefs.get(i)).isDirty()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Overrides SaveablePanel. Asks each preference to 
	 * save itself and then requests UI control 
	 * sizings be updated.
	 * 
	 */
	public boolean save() throws Exception {
		if (prefs == null) {
			return true;
		}
		// Saves in list order; an exception leaves later preferences unsaved and skips the size
		// update.
		for (int i=0; i<prefs.size(); i++) {
			((Preference)prefs.get(i)).save();
		}
		// Applies a new handle size to shape controls right after saving.
		VisualShapeControls.updateControlSize();
		return true;
	}
	
	/**
	 * Sets the collection of preferences.
	 * 
	 * @param prefs
	 */
	public void setPreferences(Preference[] prefs) {
		this.setPreferences(new Vector(Arrays.asList(prefs)));
	}
	
	/**
	 * Sets the collection of preferences.
	 * 
	 * @param prefs
	 */
	public void setPreferences(Vector prefs) {
		this.prefs = prefs;
		// Forces the pages to be rebuilt on the next show.
		prefPanels = null;
	}
	
	/**
	 * Adds a preference to this dialog. Will
	 * not add the preference if it already exists.
	 * 
	 * @param p
	 */
	public void addPreference(Preference p) {
		// Ignores any preference whose class is already present, even a different instance.
		if (containsPreference(p)) {
			return;
		}
		if (prefs == null) {
			prefs = new Vector();
		}
		prefs.add(p);
		// The new preference appears only after the next showDialog rebuilds the pages.
		prefPanels = null;
	}
	
	/**
	 * Removes a preference from this dialog. Will
	 * not remove the preference if it doesn't
	 * exist. Does not remove additional preferences
	 * matching the given class.
	 * 
	 * @param p
	 */
	public void removePreference(Preference p) {
		if (!containsPreference(p)) {
			return;
		}
		// Removes by equals on the given object, so a different instance of the same class stays.
		prefs.remove(p);
		prefPanels = null;
	}
	
	/**
	 * Removes all preferences for the given preference
	 * class.
	 * 
	 * @param c
	 */
	public void removePreference(Class c) {
		// Size before removal decides whether the pages need rebuilding; prefs must not be null
		// here.
		int s = prefs.size();
		// Walks backwards so removing an element does not shift the ones still to be checked.
		for (int i=prefs.size()-1; i>=0; i--) {
			Preference pref = (Preference)prefs.get(i);
			if (pref.getClass().equals(c)) {
				prefs.remove(pref);
			}
		}
		if (prefs.size() != s) {
			prefPanels = null;
		}
	}
}
