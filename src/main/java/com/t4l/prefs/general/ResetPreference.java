/*
 * Offers one button that first asks the user to confirm a warning. On confirmation it clears every
 * roaming preference and the dialog font size entry in the non-roaming store, then reloads the
 * saveable panel so its controls reread the stored values. load and save do nothing for this page.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.resources.Messages;
import com.t4l.swing.MessageDialog;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ResetPreference extends Preference
{
    JButton resetPrefs = new JButton(Messages.getString("prefsResetToDefault"));
    JPanel panel;

    public ResetPreference()
    {
        super(Preference.RESET_GROUP);
        panel = new JPanel();
        panel.add(resetPrefs);
        resetPrefs.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) 
				{
					boolean confirmed = MessageDialog.showWarningDialog((Frame)getHost(), Messages.getString("prefsResetWarning"), true);
					if(confirmed){
						PreferenceManager.roaming.clear();
						PreferenceManager.nonroaming.setString("dialog.font.size", null);
						try{
							// A failure during the reload is only printed; the cleared preferences
							// stay cleared.
							getSaveablePanel().load();
						}catch(Exception ex){ex.printStackTrace();}
					}
				}});
    }

    
    public JPanel getPanel()
    {
        return panel;
    }


    public void load()throws Exception 
    {
    }

    public boolean isDirty()
    {
        return false;
    }

    /**
     * Returns false because this page writes nothing.
     */
    public boolean save() throws Exception
    {
        return false;
    }
}
