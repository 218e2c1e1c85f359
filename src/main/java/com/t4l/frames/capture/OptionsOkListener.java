/*
 * Button handler that applies the device chosen in the options dialog to the capture's video
 * source and then closes the dialog.
 */
package com.t4l.frames.capture;

import com.t4l.error.ErrorManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OptionsOkListener implements ActionListener {
    final QTVideoCapture.OptionsDialog dialog;
        
    OptionsOkListener (final QTVideoCapture.OptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object obj = dialog.capture.options.getSelectedItem();
        // The device is left unchanged when nothing is selected or settingUp is nonzero. A failing
        // setDevice is logged, and the dialog closes in every case.
        if (obj != null && dialog.capture.settingUp == 0) {
            String s = obj.toString();
            try {
                dialog.capture.mVideo.setDevice(s);
            } catch (Exception e2) {
                ErrorManager.println(e2);
            }
        }
        dialog.capture.optionsDialog.hide();
    }
}
