/*
 * Shutdown hook registered by PreferenceManager's named constructor: saves that manager at exit,
 * then logs its handler unless it is the hidden manager.
 */
package com.t4l.prefs;

final class ShutdownSaveThread extends Thread {
  final PreferenceManager manager;

  ShutdownSaveThread(PreferenceManager manager) {
    this.manager = manager;
  }

  public void run() {
    manager.save();
    if (manager != PreferenceManager.hidden)
      System.err.println("PreferenceManager: closed after saving: " + manager.handler);
  }
}
