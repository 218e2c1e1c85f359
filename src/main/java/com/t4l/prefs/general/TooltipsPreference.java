package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.resources.Messages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * This actually controls more than just tooltips, but it is all tangentially 
 * related.
 */
public class TooltipsPreference extends Preference {
    /**
     * Both keys are public so other code can read the same flags from the roaming store.
     */
    public static String TT_PREFERENCE_KEY = "tt.key";
    public static String TI_PREFERENCE_KEY = "ti.key";
    JPanel panel;
    JCheckBox enableTT = new JCheckBox(Messages.getString("Preference.TooltipsCheckBox"));
    JCheckBox enableTI = new JCheckBox(Messages.getString("Preference.TalkingInterfaceCheckBox"));

    public TooltipsPreference() {
        super(Messages.getString("Preference.Tooltips"),Preference.GENERAL_GROUP);
        panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        // Each checkbox fills its row horizontally and hugs the left edge.
        c.anchor = c.WEST;
        c.insets = new Insets(3,3,3,3);
        
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0.0;
        c.fill = c.HORIZONTAL;
        c.weightx = 1.0;
        panel.add(enableTT,c);
        c.gridy++;
        panel.add(enableTI,c);
        // The second option only makes sense while tooltips are on, so it is greyed out whenever
        // the first box is cleared. Its own selection is kept, and save still stores it.
        enableTT.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                enableTI.setEnabled(enableTT.isSelected());
            }
        });
        
    }
    
    /**
     * A panel with user interface widgets to view and change 
     * preferences.
     */
    public JPanel getPanel() {
        return panel;
    }

    /**
     * Load user interface widgets with preference values from the preference
     * store.
     */
    public void load() throws Exception {
        boolean selected = PreferenceManager.roaming.getBoolean(TT_PREFERENCE_KEY,true);
        enableTT.setSelected(selected);
        selected = PreferenceManager.roaming.getBoolean(TI_PREFERENCE_KEY,false);
        enableTI.setSelected(selected);
        // Called by hand because setSelected does not fire the action listener, so without it the
        // enabled state would not follow the loaded value.
        enableTI.setEnabled(enableTT.isSelected());
    }
    
    /**
     * Just compares the state of the preference in the store with what is in the UI.
     * Used to decide if a save need be done.
     */
    public boolean isDirty() {
        boolean enabledTT = enableTT.isSelected();
        // The defaults here must match those in load (tooltips on, talking interface off), or a
        // fresh store would be reported dirty.
        boolean savedTT = PreferenceManager.roaming.getBoolean(TT_PREFERENCE_KEY,true);
        boolean enabledTI = enableTI.isSelected();
        boolean savedTI = PreferenceManager.roaming.getBoolean(TI_PREFERENCE_KEY,false);
        if (enabledTT==savedTT&&enabledTI==savedTI) {
            return false;
        }
        else {
            return true;
        }
    }
    
    /**
     * Save preference values kept in GUI widgets to their keys in preference 
     * store.
     */
    public boolean save() throws Exception {
        boolean enabled = enableTT.isSelected();
        PreferenceManager.roaming.setBoolean(TT_PREFERENCE_KEY,enabled);
        enabled = enableTI.isSelected();
        PreferenceManager.roaming.setBoolean(TI_PREFERENCE_KEY,enabled);
        return true;
    }

}
