/*
 * Swing action that forwards each activation, such as a menu or button click, to the wrapped
 * PreferenceHandler's preferencesRequested callback.
 */
package com.t4l.prefs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class PreferencesMenuAction extends AbstractAction {
  private final PreferenceHandler preferenceHandler;

  PreferencesMenuAction(PreferenceHandler handler) {
    this.preferenceHandler = handler;
  }

  public void actionPerformed(ActionEvent e) {
    preferenceHandler.preferencesRequested();
  }
}
