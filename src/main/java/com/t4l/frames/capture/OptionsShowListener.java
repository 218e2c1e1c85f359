/*
 * Button handler that refreshes, packs, centres on screen and shows the capture's options dialog.
 */
package com.t4l.frames.capture;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OptionsShowListener implements ActionListener {
    final QTVideoCapture capture;

    OptionsShowListener (QTVideoCapture capture) {
        this.capture = capture;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The work runs on a new thread, so actionPerformed returns at once even if show blocks
        // until the dialog closes.
        Thread t = new Thread() {
            public void run() {
                capture.optionsDialog.updateControls();
                capture.optionsDialog.pack();
                capture.optionsDialog.setLocationRelativeTo(null);
                capture.optionsDialog.show();
            }
        };
        t.start();
    }
}
