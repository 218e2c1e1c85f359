package com.t4l.ba;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handles the cancel and convert buttons of a SimpleBatchConverter.
 */
final class ButtonActionListener
    implements ActionListener
{
  final SimpleBatchConverter converter;

  ButtonActionListener(SimpleBatchConverter converter) {
    this.converter = converter;
  }

  /**
   * Cancels, or starts the conversion on a new thread.
   */
  public void actionPerformed(ActionEvent e) {
    Object src = e.getSource();
    // Buttons are told apart by comparing the source reference against the converter's own fields.
    if (src == converter.cancelButton) {
      converter.cancel();
    } else if (src == converter.convertButton) {
      // Each click starts a new thread. The button is disabled only once convert() starts.
      Thread thread = new ConvertThread(this);
      thread.start();
    }
  }

}
