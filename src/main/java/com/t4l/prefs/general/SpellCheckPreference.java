/*
 * Presents four spelling options as check boxes and stores them in the roaming preferences. Each
 * box means "check this" while the stored flag means "ignore this", so load and save both negate
 * the value. With nothing stored, upper-case words and internet addresses default to ignored, so
 * their boxes start unchecked. Words with digits and sentence capitalization default to not
 * ignored, so their boxes start checked.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.resources.Messages;
import com.t4l.spell.SpellCheck;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class SpellCheckPreference extends Preference
{
    JCheckBox checkUpperCase = new JCheckBox(Messages.getString("prefsSpellingCheckUpperCase"));
    JCheckBox checkInternetAddress = new JCheckBox(Messages.getString("prefsSpellingCheckInternetAddress"));
    JCheckBox checkWordsWithNumbers = new JCheckBox(Messages.getString("prefsSpellingCheckNumbers"));
    JCheckBox checkCapitalization = new JCheckBox(Messages.getString("prefsSpellingCheckCaps"));
    JPanel panel;
    
    public SpellCheckPreference()
    {
        super(Messages.getString("prefsSpelling"), Preference.TEXT_GROUP);
        panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = c.WEST;
        c.insets = new Insets(3,3,3,3);
        c.gridx = 0; c.gridy = 0;
        c.weightx = 0; c.weighty = 0;
        panel.add(checkUpperCase, c);
        c.gridy++;
        panel.add(checkInternetAddress, c);
        c.gridy++;
        panel.add(checkWordsWithNumbers, c);
        c.gridy++;
        panel.add(checkCapitalization, c);
        // The filler panel takes all spare space, so the boxes stay in the top-left corner.
        c.gridy++;
        c.weighty = 1;
        c.weightx = 1;
        panel.add(new JPanel(), c);
    }

    public boolean isDirty()
    {
        return false;
    }

    public void load()throws Exception 
    {
        boolean sel=true;
        
        sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNOREUPPERCASE, true);
        checkUpperCase.setSelected(!sel);
        sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNOREINTERNETADDRESSES, true);
        checkInternetAddress.setSelected(!sel);
        sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNOREDIGITWORDS, false);
        checkWordsWithNumbers.setSelected(!sel);
        sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNORESENTENCECAPITALIZATION, false);
        checkCapitalization.setSelected(!sel);
    }    

    public boolean save() throws Exception
    {
        // Each stored flag is the inverse of its box, matching the negation in load.
        PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNOREUPPERCASE, !checkUpperCase.isSelected());
        PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNOREINTERNETADDRESSES, !checkInternetAddress.isSelected());
        PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNOREDIGITWORDS, !checkWordsWithNumbers.isSelected());
        PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNORESENTENCECAPITALIZATION, !checkCapitalization.isSelected());
        return true;
    }

    public JPanel getPanel()
    {
        return panel;
    }
}
