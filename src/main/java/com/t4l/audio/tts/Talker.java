/*
 * Chooses one platform speech implementation when constructed and forwards every TalkerInterface
 * call to it. Windows is checked first, then a Mac JVM, where the os.arch prefix picks
 * MacCocoaTalker or Mac13xTalker. On any other system no delegate is created and isInitialized()
 * reports false. Callers must check that before using any method but stop.
 */
package com.t4l.audio.tts;

/**
 * Delegates to a platform-dependent talker for Windows or the mac.
 */
public class Talker implements TalkerInterface {
  /**
   * Both platform flags are read once, when the class loads; a Mac is recognised by the presence
   * of the mrj.version system property.
   */
  public static final boolean usingMac =  (System.getProperties().getProperty("mrj.version")!= null);
  public static final boolean usingWindows = 
    (System.getProperties().getProperty("os.name").indexOf("Windows")!=-1);
  
  TalkerInterface talker;
  boolean isInitialized = false;

  public Talker() {
    try {
      if(usingWindows) {
        talker = new WinTalker();
      } else if(usingMac) {
          if(System.getProperty("os.arch").startsWith("i")) {
            talker = new MacCocoaTalker();
          } else {
            // non-intel mac
            talker = new Mac13xTalker();
          }
      }
      isInitialized = talker != null;
    } catch(Throwable e) {
      throw new IllegalArgumentException(
                                         "Error trying to initialize Text to Speech on this system.");
    }
  }
  public boolean isInitialized() {
    return isInitialized;
  }
  public void dispose() {
    talker.dispose();
  }
  public void start() {
    talker.start();
  }
  public void stop() {
    // Unlike the other forwarding methods, stop tolerates a missing delegate.
    if(talker!=null) {
      talker.stop();
    }
  }
  public void pause() {
    talker.pause();
  }
  /** @return float between 0.0 and 1.0 */
  public float getPitch() {
    return talker.getPitch();
  }
  /**@param pitch between 0.0 and 1.0 */ 
  public void setPitch(float pitch) {
    talker.setPitch(pitch);
  }
  /** @return float between 0.0 and 1.0 */
  public float getRate() {
    return talker.getRate();
  }
  /**@param rate between 0.0 and 1.0 */ 
  public void setRate(float rate) {
    talker.setRate(rate);
  }
  public String getText() {
    return talker.getText();
  }
  public void setText(String text) {
    talker.setText(text);
  }
  public String getVoice() {
    return talker.getVoice();
  }
  public void setVoice(String voice) {
    talker.setVoice(voice);
  }
  /** @return float between 0.0 and 1.0 */
  public float getVolume() {
    return talker.getVolume();
  }
  /**@param volume between 0.0 and 1.0 */ 
  public void setVolume(float volume) {
    talker.setVolume(volume);
  }
  public String[] getVoices() {
    return talker.getVoices();
  }
}
