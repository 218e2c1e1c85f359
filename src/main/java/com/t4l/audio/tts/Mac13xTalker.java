/*
 * Speaks through the Apple Synthesizer class. It keeps the text locally and maps the 0.0–1.0
 * values of TalkerInterface onto the synthesizer's integer scales. Each getter reads the
 * synthesizer, divides by its scale and caches the result in the matching field. Each setter
 * stores the value and multiplies it by the same scale. start speaks whatever setText last stored.
 */
package com.t4l.audio.tts;

import com.apple.speech.synthesis.Synthesizer;
import com.apple.speech.synthesis.Voice;

import javax.swing.JFrame;

/**
 * Talker for macs, built on com.apple.speech.synthesis.Synthesizer.
 */
public class Mac13xTalker extends JFrame implements TalkerInterface {
  private Synthesizer mySynthesizer = null;
  private String text;
  private String voice;
  private float volume;
  private float pitch;
  private float rate;

  public Mac13xTalker() {
    mySynthesizer = new Synthesizer();
  }
  /**
   * Only stops any speech; it does not call JFrame's dispose, so the frame itself is not released
   * here.
   */
  public void dispose() {
    if(mySynthesizer != null)
      mySynthesizer.stopSpeech();
  }
  public void start() {
    mySynthesizer.speakText(getText());
  }
  public void stop() {
    mySynthesizer.stopSpeech();
  }
  public void pause() {
    mySynthesizer.pauseSpeech();
  }
/** @return float between 0.0 and 1.0 */   
  public float getPitch() {
    // scaled by 5,000,000
    pitch = ((float) mySynthesizer.getPitch()) / 5000000f;
    return pitch;
  }
/**@param pitch between 0.0 and 1.0 */   
  public void setPitch(float pitch) {
    this.pitch = pitch;
    // Example: 0.5 becomes (int)(0.5 × 5,000,000) = 2,500,000; the cast truncates any fraction.
    mySynthesizer.setPitch((int)(pitch * 5000000f));
  }
/** @return float between 0.0 and 1.0 */   
  public float getRate() {
    // scaled by 20,000,000
    rate = ((float) mySynthesizer.getRate()) / 20000000f;
    return rate;
  }
  /**@param rate between 0.0 and 1.0 */
  public void setRate(float rate) {
    this.rate = rate;
    // Example: 0.25 becomes 5,000,000 on the synthesizer's rate scale.
    mySynthesizer.setRate((int)(rate * 20000000f));
  }
  public String getText() {
    return text;
  }
  public void setText(String text) {
    this.text = text;
  }
  public String getVoice() {
    voice = mySynthesizer.getVoice().getName();
    return voice;
  }
  public void setVoice(String voice) {
    this.voice = voice;
    mySynthesizer.setVoice(voice);
  }
/** @return float between 0.0 and 1.0 */   
  public float getVolume() {
    // scaled by 65536
    volume = ((float) mySynthesizer.getVolume()) / 65536.0f;
    return volume;
  }
/**@param volume between 0.0 and 1.0 */   
  public void setVolume(float volume) {
    this.volume = volume;
    // Example: 0.25 becomes 16384, and 1.0 becomes 65536.
    mySynthesizer.setVolume((int) (volume * 65536.0f));
  }
  public Synthesizer getMySynthesizer() {
    return mySynthesizer;
  }
  public String[] getVoices() {
    mySynthesizer.getVoice();
    // Lists every installed voice name in Voice.getVoices() order, in the same form getVoice
    // returns.
    Voice[] vs = Voice.getVoices();
    String[] ret = new String[vs.length];
    for(int i = 0;i<vs.length;i++) {
      ret[i] = vs[i].getName();
    }
    return ret;
  }
}
