/*
 * Builds a two-row grid panel for picking a default text-box font and size, and moves both values
 * between that panel and the roaming preference store under "font.default" and "fontsize.default".
 * load fills the widgets from the store (defaults "Arial" and 24), isDirty compares the widgets
 * with the store, and save writes them back. load's name search can only select an entry already
 * in the combo box.
 */
package com.t4l.prefs.general;

import com.t4l.plaf.FontCellRenderer;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.resources.Messages;
import com.t4l.swing.FontChooser;
import com.t4l.swing.LabeledSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Preference panel to choose the default font and font size for text boxes.
 */
public class TextBoxPreference extends Preference {
    JLabel fontLabel = new JLabel(Messages.getString("TextBoxPreference.FontLabel") + ":");
    JLabel fontSizeLabel = new JLabel(Messages.getString("TextBoxPreference.SizeLabel") + ":");
    JComboBox fontComboBox = new JComboBox();
    LabeledSlider fontSizeSlider = new LabeledSlider(8f, 150f, false);
    JPanel panel;
    
    public TextBoxPreference() {
        super(Messages.getString("TextBoxPreference.Title"),Preference.TEXT_GROUP);
        FontChooser.initFonts(fontComboBox,null,null);
        fontComboBox.setRenderer(new FontCellRenderer(fontComboBox));
        fontSizeSlider.setPrefix("");
        fontSizeSlider.setSuffix("pt");
        panel = new JPanel(new GridBagLayout());
        Insets normalInset = new Insets(3,3,3,3);

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = c.NORTHWEST;
        c.insets = normalInset;
        
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.insets = normalInset;
        c.gridwidth=1;
        c.gridwidth = 1;
        // A left inset of 10 indents the labels in column 0; the controls in column 1 go back to
        // the 3-pixel inset.
        c.insets = new Insets(3,10,3,3);
        panel.add(fontLabel,c);
        c.gridx++;
        c.insets = normalInset;
        panel.add(fontComboBox,c);
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 1;
        c.insets = new Insets(3,10,3,3);
        panel.add(fontSizeLabel,c);
        c.gridx++;
        c.insets = normalInset;
        panel.add(fontSizeSlider,c);
        // The empty panel in row 2 takes all the vertical weight, so the two real rows stay pinned
        // to the top instead of being centered.
        c.weighty = 1;
        c.gridy++;
        panel.add(new JPanel(),c);
    }

    /**
     * The swing panel for this preference.
     */
    public JPanel getPanel() {
        return panel;
    }

    /**
     * Load the stored preferences into the components on this panel.
     * An exact (case-insensitive) font name match is preferred; otherwise the
     * first font whose name starts with the stored name is selected.
     */
    public void load() throws Exception {
        String name = PreferenceManager.roaming.getString("font.default","Arial");
        boolean hit = false;
        // Setting index to the item count ends the loop, so the first case-insensitive match wins.
        for (int index = 0; index < fontComboBox.getItemCount(); index++) {
          String s = fontComboBox.getItemAt(index).toString();
          if (s.equalsIgnoreCase(name)) {
            hit = true;
            fontComboBox.setSelectedIndex(index);
            index = fontComboBox.getItemCount();
          }
        }
        // This second pass is case-sensitive: a stored "Arial" selects "Arial Black" when no exact
        // "Arial" entry exists. If neither pass matches, the previous selection stays.
        if (hit == false) {
            for (int index = 0; index < fontComboBox.getItemCount(); index++) {
              String s = fontComboBox.getItemAt(index).toString();
              if (s.startsWith(name)) {
                hit = true;
                fontComboBox.setSelectedIndex(index);
                index = fontComboBox.getItemCount();
              }
            }
        }
        fontSizeSlider.setFloatValue(PreferenceManager.roaming.getFloat("fontsize.default",24));
    }
    
    public boolean isDirty() {
        String pf = PreferenceManager.roaming.getString("font.default","Arial");
        String f = fontComboBox.getSelectedItem().toString();
        float ps = PreferenceManager.roaming.getFloat("fontsize.default",24);
        float s = fontSizeSlider.getFloatValue();
        // Plain equals is case-sensitive, so a font found only case-insensitively or by prefix
        // shows as dirty right after load.
        return (!pf.equals(f)||ps!=s);
    }
    
    /**
     * Save the preferences stored in components on this panel.
     */
    public boolean save() throws Exception {
        // The entry's toString text is stored, which is the same text load searches for.
        String font = fontComboBox.getSelectedItem().toString();
        PreferenceManager.roaming.setString("font.default",font);
        PreferenceManager.roaming.setFloat("fontsize.default",fontSizeSlider.getFloatValue());
        return true;
    }

}
