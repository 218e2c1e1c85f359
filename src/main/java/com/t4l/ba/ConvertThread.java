package com.t4l.ba;

/**
 * Runs the conversion off the event thread.
 */
final class ConvertThread
    extends Thread
{
  final ButtonActionListener listener;

  ConvertThread(ButtonActionListener listener) {
    this.listener = listener;
  }

  /**
   * Calls convert() directly on this thread, so Swing updates inside it happen off the event
   * thread.
   */
  public void run() {
    listener.converter.convert();
  }

}
