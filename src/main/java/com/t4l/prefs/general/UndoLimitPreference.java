/*
 * Offers four undo-limit choices and maps them to fixed step counts: getValue turns the selected
 * index into 5, 50, 200 or Long.MAX_VALUE. save writes that count both to the roaming store under
 * prefKey and to ActionManager.undoLimit. isDirty compares with ActionManager.undoLimit, not the
 * store. load maps a stored count back to an index by thresholds.
 */
package com.t4l.prefs.general;

import com.t4l.action.ActionManager;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.resources.Messages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Preference to choose how many steps the Undo function will keep in memory.
 */
public class UndoLimitPreference extends Preference {
    JComboBox box = new JComboBox();
    JLabel label = new JLabel(Messages.getString("prefsUndoLimitLabel"));
    JPanel panel = new JPanel(new GridBagLayout());
    
    public UndoLimitPreference() {
        super(Messages.getString("Preference.UndoLimit0"),Preference.GENERAL_GROUP);
        box.addItem(Messages.getString("prefsUndoLimitLow"));
        box.addItem(Messages.getString("prefsUndoLimitMedium"));
        box.addItem(Messages.getString("prefsUndoLimitHigh"));
        box.addItem(Messages.getString("prefsUndoLimitUnlimited"));
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(0,0,0,3);
        c.weightx = 0.0;
        c.weighty = 1.0;
        panel.add(label,c);
        c.insets = new Insets(0,3,0,0);
        c.gridx++;
        panel.add(box,c);
        // The trailing empty panel takes all extra width, keeping the label and box at the left.
        c.weightx = 1.0;
        c.gridx++;
        panel.add(new JPanel(),c);
    }
    
    public boolean isDirty() {
        if (getValue()!=ActionManager.undoLimit) {
            return true;
        }
        return false;
    }
    
    /**
     * Preference store key holding the undo limit.
     */
    public static String prefKey = "actionManager.undoQueue.limit";
    public void load() {
        long limit = PreferenceManager.roaming.getLong(prefKey,50);
        // Each threshold lies just above one getValue count (5<10, 50<100, 200<500), so saved
        // values reload to the same index. A stored 75 shows as index 1 and would save back as 50.
        // The default 50 selects index 1.
        if (limit<10) {
            box.setSelectedIndex(0);
        } else if (limit<100) {
            box.setSelectedIndex(1);
        } else if (limit<500) {
            box.setSelectedIndex(2);
        } else {
            box.setSelectedIndex(3);
        }

    }
    
    
    public long getValue() {
        // Index 0, and -1 when nothing is selected, both give 5.
        long value = 5;
        int index = box.getSelectedIndex();
        if (index==1) value = 50;
        if (index==2) value = 200;
        if (index==3) value = Long.MAX_VALUE;
        return value;
    }
    
    /**
     * Writes the setting in the user interface into the ActionManager 
     * and preference store.
     */
    public boolean save() {
        long value = getValue();
        PreferenceManager.roaming.setLong(prefKey,value);
        ActionManager.undoLimit = value;
        return true;
    }
    
    /**
     * The preference panel with the limit setting.
     */
    public JPanel getPanel() {
        return panel;
    }
    
}
