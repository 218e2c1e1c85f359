package com.t4l.audio.tts;

import com.t4l.audio.AudioEntry;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import javax.swing.SwingUtilities;

/** 
 * An audio entry that speaks text through TTS.  Unless blocking, it is
 * played later on the event thread.
 */
public class TTSEntry extends AudioEntry {

  public static final String TEXT_BOX_ROOT_KEY= "text box root";

  public static final String TEXT_KEY = "text";
  public static final String TEXT_BOX_ID_KEY = "text box id";

  public String toString() {
    return new StringBuffer(
        "TTSEntry[name=\"").append(getName()).
            append("\" looping=").append(isLooping()).
            append(" string=\"").append(getString()).
            append("\" id=").append(getTextBoxID()).
            append("]").toString();
  }

  public TTSEntry(VectorSelectableNode root) {
    setTextBoxRoot(root);
  }

  public TTSEntry() {
  }

  /**
   * Copy constructor; copies no values from the given entry.
   */
  public TTSEntry(TTSEntry entry) {
  }

  public Object clone() {
    return new TTSEntry(this);
  }

  /**
   * The name of the linked text box, when one is found, wins over the stored name.
   */
  public String getName() {
    VisualMember vtb = getTextBox(getTextBoxRoot());
    if(vtb != null) {
      return vtb.getName();
    } else {
      return super.getName();
    }
  }

  public VectorSelectableNode getTextBoxRoot() {
    return (VectorSelectableNode) getTransientValue(TEXT_BOX_ROOT_KEY);
  }
  public void setTextBoxRoot(VectorSelectableNode n) {
    setTransientValue(TEXT_BOX_ROOT_KEY,n);
  }
  /**
   * Text from a linked text box overrides the stored text and is written back, so the stored value
   * follows the box.
   */
  public String getTTS() {
    String s = (String) getValue(TEXT_KEY);
    VisualMember vtb = getTextBox(getTextBoxRoot());
    if(vtb != null) {
      if(vtb instanceof VisualTextBox) {
        s = ((VisualTextBox)vtb).getTextBox().getText();
      } if(vtb instanceof VisualScrollPane) {
        Object obj = ((VisualScrollPane)vtb).getChildAt(0);
        if(obj instanceof VisualTextBox) {
          s = ((VisualTextBox)obj).getTextBox().getText();
        }
      }
    }
    setValue(TEXT_KEY,s);
    return s;
  }
  public double getDuration() {
    return -1.0; // duration unknown for tts
  }
  public void play(final boolean blocking, final long startTime) {
    final Runnable runnable = new Runnable() {
      public void run() {
                // wait until the start time
                waitUntil(startTime);
        String s = getTTS();
        if(s != null) {
          TTS.setText(s);
          TTS.start();
        }

      }
    };
    if(blocking) {
      runnable.run();
    } else {
      new Thread(new Runnable() {
        public void run() {
          // wait off the event thread, then play on it
          waitUntil(startTime);
          SwingUtilities.invokeLater(runnable);
        }
      }).start();
    }
  }
  private static void waitUntil(long startTime) {
    while(System.currentTimeMillis() < startTime) {
      try {
        Thread.sleep(25);
      } catch(InterruptedException e) {
        // An interrupt is swallowed and the wait goes on until startTime.
        Thread.yield();
      }
    }
  }
  public void stop() {
    TTS.stop();
  }
  public void stopPlaying() {
    TTS.stop();
  }
  public long getTextBoxID() {
    Number n = (Number) getValue(TEXT_BOX_ID_KEY);
    // With no id stored this gives Long.MIN_VALUE, the mark for "no text box".
    return n == null ? Long.MIN_VALUE : n.longValue();
  }
  public void setTextBoxID(long id) {
    setValue(TEXT_BOX_ID_KEY,new Long(id));
  }

  public String getString() {
    return (String) getValue(TEXT_KEY);
  }
  public void setString(String string) {
    setValue(TEXT_KEY,string);
  }

  public VisualMember getTextBox(VectorSelectableNode root) {
    // Always searches from the top of the tree, so any node in the document works as root; a null
    // root finds no text box.
    if(root != null) root = (VectorSelectableNode) root.getRoot();   // always get top level
    if(root instanceof VectorSelectableNode) {
      long id = getTextBoxID();
      // Long.MIN_VALUE marks "no text box" and skips the lookup.
      if(id > Long.MIN_VALUE) {
        VectorSelectableNode obj = root.getObjectID(id);
        if(obj instanceof VisualTextBox) {
          return (VisualTextBox)obj;
        } else if(obj instanceof VisualScrollPane) {
          return (VisualScrollPane) obj;
        }
      }
    }
    return null;
  }
}
