package com.t4l.audio.tts;

import com.apple.cocoa.application.NSSpeechSynthesizer;
import com.apple.cocoa.foundation.NSArray;

import java.util.Hashtable;

import javax.swing.JFrame;

/**
 * Talker for macs, built on the cocoa NSSpeechSynthesizer.
 */
public class MacCocoaTalker extends JFrame implements TalkerInterface {
  private NSSpeechSynthesizer mySynthesizer = null;
  private String text;
  private String voice;
  private float volume;
  private float pitch;
  private float rate;
  /**
   * Maps the short display name to the full voice identifier; filled only by getVoices.
   */
  Hashtable voicehash = new Hashtable();
  public MacCocoaTalker() {
    mySynthesizer = new NSSpeechSynthesizer();
  }
  public void start() {
    mySynthesizer.startSpeakingString(text);
  }
  public void stop() {
    mySynthesizer.stopSpeaking();
  }
  public void pause() {
    // pausing is not supported; speech is stopped instead
    mySynthesizer.stopSpeaking();
  }
/** @return -1, pitch is not supported */   
  public float getPitch() {
    return -1;
  }
  /** Ignored, pitch is not supported */ 
  public void setPitch(float pitch) {
  }
/** @return -1, rate is not supported */   
  public float getRate() {
    return -1;
  }
  /** Ignored, rate is not supported */ 
  public void setRate(float rate) {
  }
  public String getText() {
    return text;
  }
  public void setText(String text) {
    this.text = text;
  }
  public String getVoice() {
    return voice;
  }
  public void setVoice(String voice) {
    this.voice = voice;
    // The lookup yields null for any name not seen by an earlier getVoices call, so getVoices must
    // run first.
    mySynthesizer.setVoice((String)voicehash.get(voice));
  }
/** @return -1, volume is not supported */   
  public float getVolume() {
    return -1;
  }
  /** Ignored, volume is not supported */ 
  public void setVolume(float volume) {
  }
  public String[] getVoices() {
    NSArray v = NSSpeechSynthesizer.availableVoices();
    String[] ret = new String[v.count()];
    for(int i = 0;i<v.count();i++) {
      String voicestring = v.objectAtIndex(i).toString();
      // Keeps the part after the last dot, so "a.b.Fred" displays as "Fred"; with no dot the whole
      // string is kept.
      String display = voicestring.substring(voicestring.lastIndexOf('.')+1);
      // Voices whose short names collide overwrite each other here, and the last one wins.
      voicehash.put(display,voicestring);
      ret[i] = display;
    }
    return ret;
  }
}
