/*
 * Button handler that closes the capture's options dialog without applying the selected device,
 * unlike OptionsOkListener.
 */
package com.t4l.frames.capture;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OptionsCancelListener implements ActionListener {
    final QTVideoCapture.OptionsDialog dialog;
        
    OptionsCancelListener (QTVideoCapture.OptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.capture.optionsDialog.hide();
    }
}
