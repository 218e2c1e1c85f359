package com.t4l.audio.tts;

/**
 * A text to speech engine: it speaks its text with the chosen voice, volume, rate and pitch.
 */
public interface TalkerInterface {
  public void dispose();
  /** Starts speaking the current text. */
  public void start();
  public void stop();
  public void pause();
  /** @return float between 0.0 and 1.0 */
  public float getPitch();
  /**@param pitch between 0.0 and 1.0 */
  public void setPitch(float pitch);
  /** @return float between 0.0 and 1.0 */
  public float getRate();
  /**@param rate between 0.0 and 1.0 */
  public void setRate(float rate);
  public String getText();
  public void setText(String text);
  public String getVoice();
  public void setVoice(String voice);
  /** @return float between 0.0 and 1.0 */
  public float getVolume();
  /**@param volume between 0.0 and 1.0 */
  public void setVolume(float volume);
  /**
   * The voice names this engine offers.
   */
  public String[] getVoices();
}
