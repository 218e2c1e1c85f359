package com.t4l.prefs;

import com.t4l.OSTricks;
import com.t4l.doc.Saveable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.general.HandleSizePreference;
import com.t4l.prefs.general.LanguagePreference;
import com.t4l.prefs.general.LibraryPanelPreference;
import com.t4l.prefs.general.ProxyPreference;
import com.t4l.prefs.general.ResetPreference;
import com.t4l.prefs.general.SpellCheckPreference;
import com.t4l.prefs.general.TextBoxPreference;
import com.t4l.prefs.general.TooltipsPreference;
import com.t4l.prefs.general.UndoLimitPreference;
import com.t4l.prefs.resources.Messages;
import com.t4l.swing.SaveablePanel;

import java.awt.Window;

import javax.swing.JPanel;

/**
 * Base class for all preferences.
 * 
 * <p>
 * Each preference supplies a panel that is presented, grouped 
 * by group name, in a PreferenceDialog.
 * 
 */
public abstract class Preference implements Saveable {
	/**
	 * Supplies a list of default preferences.
	 * 
	 * @param stage the application frame
	 * @return the default preferences
	 */
	public static Preference[] makeGeneralPrefs(ApplicationFrame stage) {
		// The proxy preference is left out on the Mac.
		if (OSTricks.usingMac) {
			// Order here sets the order panels are visited in the dialog, and groups are listed in
			// first-seen order.
			return new Preference[] {
				new LanguagePreference(),
				new LibraryPanelPreference(stage),
				new ResetPreference(),
				new TextBoxPreference(),
				new SpellCheckPreference(),
				new UndoLimitPreference(),
				new HandleSizePreference(),
				new TooltipsPreference()
			};
		}
		else {
			// Same list as the Mac branch plus ProxyPreference after the library panel; keep the
			// two lists in step when adding a preference.
			return new Preference[] {
				new LanguagePreference(),
				new LibraryPanelPreference(stage),
				new ProxyPreference(),
				new ResetPreference(),
				new TextBoxPreference(),
				new SpellCheckPreference(),
				new UndoLimitPreference(),
				new HandleSizePreference(),
				new TooltipsPreference()
			};
		}
	}
	
	/** Preference group name for general preferences. */
	public static String GENERAL_GROUP = Messages.getString("general.group");
	/** Preference group name for proxy preferences. */
	public static String PROXY_GROUP = Messages.getString("proxy.group");
	/** Preference group name for library preferences. */
	public static String LIBRARY_GROUP = Messages.getString("library.group");
	
	/** Preference group name for spell check preferences. */
	public static String SPELLCHECK_GROUP = Messages.getString("spellcheck.group");
	
	/** Preference group name for text preferences. */
	public static String TEXT_GROUP = Messages.getString("text.group");
	
	/** Preference group name for language preferences. */
	public static String LANGUAGE_GROUP = Messages.getString("language.group");
	
	/**
	 * Group names are read from resources once, when the class loads, so a language change takes
	 * effect only in a new run.
	 */
	public static String RESET_GROUP = Messages.getString("reset.group");
	
	// Keys for the default font family and size.
	public static final String FONT_DEFAULT = "font.default";
	/**
	 * Keys only; the values they name are stored by code outside this class.
	 */
	public static final String FONTSIZE_DEFAULT = "fontsize.default";
	
	/**
	 * Identifies the preference and becomes the titled border of its panel when it shares a group.
	 */
	String name;
	/**
	 * Used as both the card name and the list label in PreferenceDialog, so equal strings put
	 * preferences on one page.
	 */
	String group;
	Window host;
	SaveablePanel saveablePanel;
	
	/**
	 * Constructs a preference with just a name and group that 
	 * are set to the same value.
	 * 
	 * @param name the name and group
	 */
	public Preference(String name) {
		// With name equal to group, a preference that is alone in its group gets its own page with
		// no titled border.
		this(name, name);
	}
	
	/**
	 * Constructs this preference for the given name and group.
	 * 
	 * @param name
	 * @param group
	 */
	public Preference(String name, String group) {
		this.name = name;
		this.group = group;
	}
	
	/**
	 * Returns the name that identifies this preference.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the name that identifies this preference 
	 * group, if any.
	 * 
	 * @return the group
	 */
	public String getGroup() {
		return group;
	}
	
	/**
	 * Returns the host of this preference.
	 * 
	 * @return the host
	 */
	public Window getHost() {
		return host;
	}
	
	/**
	 * Sets the dialog hosting this preference.
	 * 
	 * @param host
	 */
	public void setHost(Window host) {
		// Set by PreferenceDialog.showDialog each time the dialog is shown, so it is null before
		// the first show.
		this.host = host;
	}
	
	/**
	 * Returns the saveable panel this preference 
	 * is tied to.
	 * 
	 * @return the saveable panel
	 */
	public SaveablePanel getSaveablePanel() {
		return saveablePanel;
	}
	
	/**
	 * Associates this preference to the given 
	 * saveable panel. Not usually called by 
	 * the user.
	 * 
	 * @param saveablePanel
	 */
	public void setSaveablePanel(SaveablePanel saveablePanel) {
		// Set by PreferenceDialog.showDialog to the dialog itself.
		this.saveablePanel = saveablePanel;
	}
	
	/**
	 * Implement to setup your preference components. Reads 
	 * values from the backing store.
	 * 
	 * @throws Exception
	 */
	public abstract void load() throws Exception;
	
	/**
	 * Returns the panel that will present
	 * this preference to the user.
	 * 
	 * @return the panel
	 */
	public abstract JPanel getPanel();
}
