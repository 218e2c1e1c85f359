package com.t4l.editor;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Editor for the volume of the selected AudioEntry objects. Its panel is refreshed whenever a
 * ChangeAudioEntryAction passes through the document manager.
 */
public abstract class VolumeEditor extends Editor {
  ApplicationFrame frame;
  
  /**
   * Default constructor.  All Editors depend on having a handle
   * to an ApplicationFrame.
   * 
   * @param applicationFrame an ApplicationFrame
   */
  public VolumeEditor(ApplicationFrame applicationFrame) {
    super(applicationFrame.getSelectionModel());
    this.frame = applicationFrame;
    
    frame.getDocumentManager().addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        // Only ChangeAudioEntryAction sources trigger a refresh; other document actions leave the
        // panel as it is.
        if ((src instanceof ChangeAudioEntryAction)) {
          updatePanel();
        }
      } 
    });
  }

  /**
   * Default method confirms that every selected object is accepted.
   * We delegate to <code>acceptsObject</code>.
   */
  public boolean shouldShow() {
    Object[] obj = getSelectionModel().getSelection();
    for (int i = 0; i < obj.length; i++) {
      if (acceptsObject(obj[i]) == false) return false;
    }
    // An empty selection passes the loop above, so it is rejected here and the editor stays
    // hidden.
    if (obj.length > 0) return true;  
    return false;  
  }

  /**
   * Override by derived class to test for acceptable selections.
   * @param Object
   * @returns boolean
   */
  public boolean acceptsObject(Object obj) {
    return obj instanceof AudioEntry;
  }
  
  /**
   * Access the AudioEntry corresponding to the volume changes.
   * 
   * @returns the AudioEntry being changed.
   */
  public AudioEntry getAudioEntry() {
    // The leading selection wins if it is an AudioEntry. Otherwise the first AudioEntry in
    // selection order is used, and null is returned when there is none.
    Object obj = getSelectionModel().getLeadingSelection();
    if (obj instanceof AudioEntry) return (AudioEntry)obj;
    // Find first AudioEntry if any.
    Object[] t = getSelectionModel().getSelection();
    for (int i = 0; i < t.length; i++) {
      if (t[i] instanceof AudioEntry) return (AudioEntry)t[i];
    }
    return null;
  }
  
  /**
   * Returns the volume of the current AudioEntry, or 1.0 if
   * no AudioEntry is selected.
   */
  public float getVolume() {
    AudioEntry entry = getAudioEntry();
    // Reports 1.0 when nothing is selected, so callers never get null.
    if (entry == null) return 1.0f;
    return entry.getVolume();
  }
  
  /**
   * Return all the selected AudioEntries.
   * 
   * @return array of selected AudioEntries
   */
  public AudioEntry[] getAudioEntries() {
    Object[] s = selectionModel.getSelection();
    int ctr = 0;
    // Two passes, count then fill, give an array of exact length. For example, a selection of
    // entry, other, entry yields two entries.
    for (int i = 0; i < s.length; i++) if (s[i] instanceof AudioEntry) ctr++;
    AudioEntry[] t = new AudioEntry[ctr];
    ctr = 0;
    for (int i = 0; i < s.length; i++)
      if (s[i] instanceof AudioEntry) t[ctr++] = (AudioEntry)s[i];
    return t;
  }
  
  /**
   * Sets the volume of all selected AudioEntries by performing
   * a ChangeAudioEntryAction through the document's action manager.
   */
  public void setVolume(float volume) {
    DocumentEditor docEditor = frame.getDocumentEditor();
    AudioEntry[] entries = getAudioEntries();
    // Failures are printed and swallowed, so callers cannot tell the change failed. An empty
    // selection still builds an action with zero entries.
    try {
      ChangeAudioEntryAction action = new ChangeAudioEntryAction(docEditor, entries, volume);
      docEditor.getActionManager().perform(action);
    } catch (Exception ex) {
      ex.printStackTrace();
    } 
  }
  
}
