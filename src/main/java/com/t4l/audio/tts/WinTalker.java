/*
 * Speaks on Windows through the JChantTTS library, reading and writing settings as numbered
 * synthesizer properties converted to and from the 0.0–1.0 range. init creates the synthesizer,
 * records engine 0's API value and registers a shutdown hook that disposes it. After dispose, stop
 * and pause do nothing, while the other synthesizer calls run init again first. Volume, rate and
 * pitch are cached in fields so setVoice can reapply them.
 */
package com.t4l.audio.tts;

import com.speechkit.JChantTTS;
import com.speechkit.JChantTTSEngine;
import com.speechkit.JChantTTSEvents;
import com.t4l.io.MiscIO;

import java.util.Vector;

import javax.swing.JFrame;

public class WinTalker extends JFrame implements TalkerInterface, 
                                                 JChantTTSEvents {
  private JChantTTS mySynthesizer;
  private int APIval;
  private String text;
  private String voice;
  private float volume;
  private float pitch;
  private float rate;

  public WinTalker() {
    init();
    // Reading the three settings here fills the cached fields that setVoice reapplies after a
    // voice change.
    getVolume();
    getRate();
    getPitch();
  } 
  
  private void init() {
    mySynthesizer = 
      new JChantTTS(false);
    mySynthesizer.setStringProperty(10,
                                    "YOUR_SPEECHKIT_ID");
    mySynthesizer.setStringProperty(19,
                                    "YOUR_SPEECHKIT_KEY");
    JChantTTSEngine engine = mySynthesizer.getChantTTSEngine(0);
    APIval = engine.getAPI();
    // A new hook is added on each init; dispose does nothing once mySynthesizer is null, so extra
    // hook runs have no further effect.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        dispose();
      }
    });
  }
  
  public void dispose() {
    if(mySynthesizer != null) {
      try {
        stop();
        // Any exception from stopping or finalizing is ignored. The field is cleared either way,
        // so a later call re-runs init.
        mySynthesizer.finalize();
      } catch (Exception e){}
      mySynthesizer = null;
    }
  }
  
  public void start() {
    if(mySynthesizer ==null) {
      init();
    }
    String ttsString = getText();
    // Before playback, the text goes through MiscIO.replaceText with the double-quote character
    // and an empty replacement.
    ttsString = MiscIO.replaceText(ttsString,"\"","");
    mySynthesizer.startPlayback(ttsString);
  }
  
  public void stop() {
    if(mySynthesizer == null) return;
    mySynthesizer.stopPlayback();
  }
  
  public void pause() {
    if(mySynthesizer == null) return;
    mySynthesizer.pausePlayback();
  }
  
  public String getText() {
    return text;
  }
  
  public void setText(String text) {
    this.text = text;
  }
  
  public String getVoice() {
    if(mySynthesizer ==null) {
      init();
    }
    voice = mySynthesizer.getStringProperty(5);
    return voice;
  }
  
  public void setVoice(String voice) {
    if(mySynthesizer ==null) {
      init();
    }
    if(voice != null) {
      this.voice = voice;
      mySynthesizer.setStringProperty(5,voice);
      // The cached settings are written back after the switch, so the new voice keeps the current
      // volume, rate and pitch.
      setVolume(volume);
      setRate(rate);
      setPitch(pitch);
    }
  }

/** @return float between 0.0 and 1.0 */
  public float getVolume() {
    if(mySynthesizer ==null) {
      init();
    }
    volume = (float)mySynthesizer.getNumberProperty( // range 0-100
      36)*.01f;
    return volume;
  }
/** @param volume between 0.0 and 1.0 */
  public void setVolume(float volume) {
    if(mySynthesizer ==null) {
      init();
    }
    this.volume = volume;
    // Property 36 uses 0–100: 0.5 becomes 50, and the cast truncates, so 0.505 also gives 50.
    int v = (int)(100 * volume);
    mySynthesizer.setNumberProperty(
        36 , v);
  }

/** @return float between 0.0 and 1.0, -1 if pitch not available */
  public float getPitch() {
    if(mySynthesizer ==null) {
      init();
    }
    // For an engine API value of 7, pitch is reported as -1, which TalkerDialog treats as
    // unsupported.
    if(APIval == 7) 
      return -1;    
    pitch = (float)mySynthesizer.getNumberProperty(21)
            * 0.000015300813f;
    return pitch;
  }
/** @param pitch between 0.0 and 1.0 */
  public void setPitch(float pitch) {
    if(mySynthesizer ==null) {
      init();
    }
    if(APIval == 7) return;  // no pitch for this API
    this.pitch = pitch;
    int v = (int)(65356 * pitch);
    mySynthesizer.setNumberProperty(21, v);
  }

/** @return float between 0.0 and 1.0 */
  public float getRate() {
    if(mySynthesizer ==null) {
      init();
    }
    // Property 31 runs from -10 to +10, so 0 reads as 0.5, -10 as 0.0 and 10 as 1.0.
    rate = mySynthesizer.getNumberProperty( // range -10 - +10
      31)*0.05f + .5f; // in 0-1 range
    return rate ;
  }
/** @param rate value between the range of 0.0 - 1.0 */
 public void setRate(float rate) {
    if(mySynthesizer ==null) {
      init();
    }
   this.rate = rate;
   // Example: 0.75 gives (int)15.0 - 10 = 5; 0.0 gives -10, and 1.0 gives 10.
   int v = (int)(20 * rate)-10;  // -10 to 10 scale
   mySynthesizer.setNumberProperty(
      31 , v);
 }  
  public void hasEvent(Object source, Object event) {
  }
  
  public String[] getVoices() {
    if(mySynthesizer ==null) {
      init();
    }
    Vector vEngines = new Vector();
    // Each engine counted here contributes its name; a count of zero yields an empty array.
    int numberOfEngines = 
      mySynthesizer.getResourceCount(18, 0);
    for (int i = 0; i < numberOfEngines; i++) {
      JChantTTSEngine engine = mySynthesizer.getChantTTSEngine(i);
      vEngines.add(engine.getEngine());
    }
    return (String[])vEngines.toArray(new String[vEngines.size()]);
  }

} // WinTalker
