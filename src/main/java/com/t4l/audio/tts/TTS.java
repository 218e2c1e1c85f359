package com.t4l.audio.tts;

public class TTS {
  static Talker talker;
  /**
   * Once set, initialize returns at once, so a failed platform never retries.
   */
  static boolean failed = false;
  /**
   * Creates the platform talker.  If this fails, an
   * IllegalArgumentException is thrown and later attempts do nothing.
   */
  public static void initialize() {
    if(failed) {
      return;
    }
    try {
      talker = new Talker();
    } catch(Exception e) {
      // Set before throwing so the exception is raised only on the first failing attempt.
      failed = true;
      throw new IllegalArgumentException(
            "Error trying to initialize Text to Speech on this system.");
    }
    if(!talker.isInitialized()) {
      talker = null;
    } 
  }
  /**
   *  returns true if the tts is ready to be started
   */
  public static boolean isAvailable() {
    // Every accessor below initializes lazily and falls back to a neutral value (-1, "" or an
    // empty array) when no talker exists.
    if(talker == null) {
      initialize();
    }
    if(talker != null) {
      return true;
    } 
    return false;
  }
  
  /** 
   * Disposes of the current talker, if any.
   */
  public static void dispose() {
    // Unlike the other methods, this never initializes, so it does nothing before first use.
    if(talker != null)
      talker.dispose();
  }
  /**
   * Starts playing the voice with the current set of parameters
   */
  public static void start() {
    if(talker == null) {
      initialize();
    } 
    if(talker != null) {
      talker.start();
    }
  }
  /** 
   * Stops the playing of current text.  (Does <b>NOT</b> shut down the 
   * synthesizer).
   */
  public static void stop() {
    if(talker == null) {
      initialize();
    }
    if(talker != null) {
      talker.stop();
    }
  }
  /**
   * pauses the playing of current text
   */
  public static void pause() {
    if(talker == null) {
      initialize();
    }
    if(talker != null) {
      talker.pause();
    }
  }
  /**
   * gets the pitch of the synthesized voice.  Note, different voices may
   * exapnd the range, not all platforms allow manipulation of pitch
   *@return float between 0 and 1
   */
  public static float getPitch() {
    if(talker == null) {
      initialize();
    } 
    if(talker == null) {
      return -1;
    }    
    return talker.getPitch();
  }
  /** 
   * sets the pitch rate of current synthesized voice.  
   * 
   * @param pitch between 0 and 1
   */
  public static void setPitch(float pitch) {
    if(talker == null) {
      initialize();
    } 
    if(talker != null) {
      talker.setPitch(pitch);
    }    
  }
  /**
   * returns the rate of the synthesized voice
   *
   *@return float between 0 and 1
   */
  public static float getRate() {
    if(talker == null) {
      initialize();
    } 
    if(talker == null) {
      return -1;
    }    
    return talker.getRate();
  }
  /** 
   * set the rate of speech for the synthesized voice
   * @param rate between 0 and 1
   */
  public static void setRate(float rate) {
    if(talker == null) {
      initialize();
    } 
    if(talker != null) {
      talker.setRate(rate);
    }    
  }
  /**
   * returns the text to be synthesized
   */
  public static String getText() {
    if(talker == null) {
      initialize();
    } 
    if(talker == null) {
      return "";
    }    
    return talker.getText();
  }
  /**
   * sets the text to be synthesized
   */
  public static void setText(String text) {
    if(talker == null) {
      initialize();
    } 
    if(talker != null) {
      talker.setText(text);
    }    
  }
  /**
   * returns the name of the current synthesized voice
   * @see #getVoices
   *@return string naming a voice
   */
  public static String getVoice() {
    if(talker == null) {
      initialize();
    } 
    if(talker == null) {
      return "";
    }    
    return talker.getVoice();
  }
  /**
   * sets the current voice.  A particular voice may not available, 
   * default voice may be selected
   *@param voice name of voice (@see #getVoices())
   */
  public static void setVoice(String voice) {
    if(talker == null) {
      initialize();
    } 
    if(talker != null) {
      talker.setVoice(voice);
    }    
  }
  /**
   * returns the volume of speach for the synthesized voice
   *
   *@return float between 0 and 1
   */
  public static float getVolume() {
    if(talker == null) {
      initialize();
    } 
    if(talker == null) {
      return -1;
    }    
    return talker.getVolume();
  }
  /** 
   * set the volume of speech
   * @param volume between 0 and 1
   */
  public static void setVolume(float volume) {
    if(talker == null) {
      initialize();
    } 
    if(talker != null) {
      talker.setVolume(volume);
    }    
  }
  /**
   * get an array of strings listing avaialable voices
   */
  public static String[] getVoices() {
    if(talker == null) {
      initialize();
    } 
    if(talker == null) {
      return new String[0];
    }    
    return talker.getVoices();
  }
}
