/*
 * Displays a list model of TimelineTrack objects and holds the view state around them: frame rate,
 * zoom, tick length, selected time and range, inversion and an optional limiting track. Each
 * setter fires a property change only when the value actually changes. Painting, and mapping
 * between pixels and time or track, are delegated to BasicTimelineUI. Entry edits are first
 * checked for overlap, then performed as actions through the DocumentEditor's action manager.
 * Listeners on the list model and on that manager keep the track count current and trigger
 * repaints.
 */
package com.t4l.swing;

import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.swing.timeline.BasicTimelineUI;
import com.t4l.swing.timeline.MutableTimelineTrack;
import com.t4l.swing.timeline.TimelineTrack;
import com.t4l.tree.VectorSelectableNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.tree.TreeNode;

public class JTimeline extends JComponent
{
  public final static String SELECTED_TIME_PROPERTY = "selected time";
  public final static String SELECTED_START_TIME_PROPERTY = "selected start time";
  public final static String SELECTED_END_TIME_PROPERTY = "selected end time";
  public final static String ZOOM_PROPERTY = "timeline zoom";
  public final static String TIME_SELECTION_ENABLED = "time selection enabled";
  public final static String TICK_PROPERTY = "tick property";
  public final static String FPS_PROPERTY = "fps property";
  
  public final static String TRACK_COUNT_PROPERTY = "track count property";
  public final static String LIMITING_TRACK_PROPERTY = "limiting track property";  
  public final static String PAINT_THUMB_TIME_PROPERTY = "paint thumb time";  
  public final static String INVERTED_TRACKS_PROPERTY = "inverted tracks";
  
  ListModel tracks;

  private int fps;
  private float zoom;
  /**
   * The listener moves from the old model to the new one, then a synthetic contents-changed event
   * over the whole range recomputes the track count at once. A null model throws at
   * addListDataListener. Field initializers run before constructor bodies, so listDataListener
   * already exists when the constructor calls this.
   */
  public void setTracks (ListModel input)
  {
    if (input == tracks) return;
    if (tracks != null)
      tracks.removeListDataListener (listDataListener);
      
    tracks = input;
    tracks.addListDataListener (listDataListener); 
    listDataListener.contentsChanged (
      new ListDataEvent (
        this, ListDataEvent.CONTENTS_CHANGED, 
        0, input.getSize()));
  }

  /**
   * Each entry's parent track is located in this timeline, and its shifted interval is tested
   * against the track trackDisplacement positions away, ignoring entries that are themselves being
   * moved. Bounds are inclusive, so touching counts as overlap. Moving an entry to [2,4] beside an
   * unmoved [4,6] fails because time2 = 4 lies within [4,6]. Entries must be TreeNodes whose
   * parent is a TimelineTrack, and destination children must be AudioEntry.
   */
  public static boolean proofTranslation (
    Object[] entries, JTimeline timeline, float timeDisplacement, 
    int trackDisplacement) 
  {
    for (int i=0; i<entries.length; i++) 
    {
      TimelineTrack t = (TimelineTrack)((TreeNode)entries[i]).getParent();
      int index = t.getIndex ((TreeNode)entries[i]);
      
      for (int j=0; j<timeline.getTrackCount(); j++) 
      {
        if (timeline.getTimelineTrack(j) == t) 
        {
          TimelineTrack dest = timeline.getTimelineTrack(j+trackDisplacement);
    
          // The shifted interval keeps the entry's own duration and uses its start in the source
          // track.
          double time1 = t.getStartTimeOfChild (index) + timeDisplacement;
          double time2 = time1 + t.getDurationOfChild (index);

          for (int k=0; k<dest.getChildCount(); k++) 
          {
            AudioEntry x = (AudioEntry)dest.getChildAt(k);
            boolean isXInEntries = false;
            // This linear scan excludes moving entries, so an entry never collides with its own
            // old position or with another moved entry.
            for (int m=0; m<entries.length; m++) 
            {
              if (entries[m] == x)
                isXInEntries = true;
            }
            if (!isXInEntries) {
              double t1 = x.getStartTime();
              double t2 = x.getStartTime()+x.getDuration();
              
              if (time1 >= t1 && time1 <= t2) 
                return false;
              
              if (time2 >= t1 && time2 <= t2) 
                return false;
                
              // The third test catches a moved interval that fully encloses another entry.
              if (time1 < t1 && time2 > t2) 
                return false;
            }              
          }
        }
      }
    }

    return true;  
  }
  
  /**
   * Unlike proofTranslation, the start test is half-open. Against an existing [4,6], a new entry
   * starting at 6 with duration 1 passes, but one starting at 2 with duration 2 fails because its
   * end of 4 is at least t1. The entry being changed is skipped, so a resize never conflicts with
   * its own old span.
   */
  public static boolean proofInsertion 
    (TimelineTrack track, VectorSelectableNode entry, 
     double startTime, double duration) 
  {
    for (int i=0; i<track.getChildCount(); i++) 
    {
      AudioEntry other = (AudioEntry)track.getChildAt(i);
      if (other == entry) continue;
      double t1 = other.getStartTime();
      double t2 = other.getStartTime()+other.getDuration();
      
      if (startTime >= t1 && startTime < t2) 
        return false;
      
      if (startTime+duration >= t1 && startTime + duration <= t2) 
        return false;
        
      if (startTime < t1 && startTime + duration > t2) 
        return false;        
    }
    return true;
  }
  
  public void setTickLength (int baseValue)
  {
    int oldTickLength = this.tickLength;
    this.tickLength = baseValue;
    if (oldTickLength != this.tickLength)
      firePropertyChange (
        TICK_PROPERTY, oldTickLength, this.tickLength);
  }

  /**<font color="blue">Length in pixels of primary tick
  */
  public int getTickLength()
  {
    return tickLength;
  }

  private int tickLength = 5;
  private int trackCount = 0;
  private TimelineTrack limitingTrack;

  private double selectedTime;
  private double selectionStartTime;
  private double selectionEndTime;
  
  private boolean paintingThumbTime = true;
  
  private boolean inverted = false;
    
  /**
   * Additions, removals and content changes are all handled alike, by recomputing the track count
   * and scheduling a UI time update.
   */
  private javax.swing.event.ListDataListener listDataListener = 
    new javax.swing.event.ListDataListener() {
    public void contentsChanged (javax.swing.event.ListDataEvent e)
    {
      refreshTrackInfo();
    }
    public void intervalAdded (javax.swing.event.ListDataEvent e)
    {
      refreshTrackInfo();
    }
    public void intervalRemoved (javax.swing.event.ListDataEvent e)
    {
      refreshTrackInfo();
    }
  };

  DocumentEditor docEditor;
  
  public int getLimitingTrackIndex()
  {
    // The result is -1 when no limiting track is set or it is no longer in the model.
    return indexOf (limitingTrack);
  }
  
  
  public TimelineTrack getLimitingTrack() {
    return limitingTrack;
  }
 
  /**<font color="blue">Returns frames per second of this timeline.
  */
  public int getFPS ()
  {
    return fps;
  }
  
  /**<font color="blue">Sets frames per second of this timeline.
  */
  public void setFPS (int value)
  {
    int oldFPS = fps;
    fps = value;
    if (fps != oldFPS) 
      firePropertyChange (FPS_PROPERTY, oldFPS, fps);
  }
  
  private int indexOf (Object obj) {
    // Tracks are matched by identity, not equals.
    for (int i=0; i<tracks.getSize(); i++) {
      if (tracks.getElementAt (i) == obj)
        return i;
    }
    return -1;
  }
  
  public boolean isInverted() {
    return inverted;
  }
    
  public boolean isFocusTraversable()
  {
    return true;
  }
  
  public double getSelectedTime()
  {
    return selectedTime;
  }
    
  public double getSelectionStartTime()
  {
    return selectionStartTime;
  }

  public double getSelectionEndTime()
  {
    return selectionEndTime;
  }
  
  public void setSelectedTime (double time)
  {
    double oldSelectedTime = selectedTime;
    selectedTime = time;
    if (oldSelectedTime != selectedTime)
      firePropertyChange (SELECTED_TIME_PROPERTY, oldSelectedTime, selectedTime);
  }

  public void setSelectionStartTime (double time)
  {
    double oldSelectionStart = selectionStartTime;
    selectionStartTime = time;
    if (oldSelectionStart != selectionStartTime)
      firePropertyChange (SELECTED_START_TIME_PROPERTY, oldSelectionStart, selectionStartTime);
  }
  
  public void setSelectionEndTime (double time)
  {
    double oldSelectionEnd = selectionEndTime;
    selectionEndTime = time;
    if (oldSelectionEnd != selectionEndTime)
      firePropertyChange (SELECTED_END_TIME_PROPERTY, oldSelectionEnd, selectionEndTime);
  }
  
  /**<font color="blue">Sets whether the tracks are inverted.  If value is
     different than the current state, an <t>INVERTED_TRACKS_PROPERTY</t>
     change is fired.
     @return true if changed
  */
  public boolean setInverted (boolean value)
  {
    if (inverted == value) return false;
    inverted = value;
    // Inverting also schedules a UI time update, because track positions change.
    firePropertyChange (INVERTED_TRACKS_PROPERTY, new Boolean (!value), new Boolean (value));
    notifyTimeChanged();
    return true;
  } 

  public float getZoom()
  {
    return zoom;
  }
  
  public void setZoom (float value)
  {
    float oldZoom = zoom;
    zoom = value;
    if (oldZoom != zoom)
      firePropertyChange (ZOOM_PROPERTY, oldZoom, zoom);
  }

  /**
   * Every entry of every track except the limiting one becomes the selection, replacing whatever
   * was selected. Without a DocumentEditor there is no selection model, and this throws.
   */
  public void selectAll()
  {
    Vector list = new Vector();
    
    for (int i=0; i<getTrackCount(); i++)
    {
      //Entries of the limiting track are not selected
      if (i == getLimitingTrackIndex()) continue;
      TimelineTrack t = getTimelineTrack (i);
      for (int j=0; j<t.getChildCount(); j++)
        list.addElement (t.getChildAt (j));
    }
    
    SelectionModel selection = getSelectionModel();
    
    if (selection == null)
      throw new RuntimeException ("No selection model available.");
    
    selection.setSelection (list.toArray());
  }


  public boolean showContextualMenu (MouseEvent event)
  {
    //Empty method to be overridden
    return false;
  }
  
  /**
   * x is converted to a time and y to a track index through the UI. The result is the first child
   * whose interval strictly contains that time, so a point exactly on an entry's start or end
   * returns null. The track index must be valid for the model.
   */
  public Object getObjectAt (int x, int y)
  {
    double t = ui.getTimeForX (x);
    
    int trackIndex = ui.getTrackForY (y);

    TimelineTrack track = (TimelineTrack)tracks.getElementAt (trackIndex);

    if (track == null) return null;
    
    for (int i=0; i<track.getChildCount(); i++)
    {
      double start = track.getStartTimeOfChild(i);
      if (t > start && t < start + track.getDurationOfChild (i)) 
      {
        return track.getChildAt (i);
      }
    }
    
    return null;
  }
  
  public void setTimeSelectionEnabled (boolean newValue)
  {
    boolean oldB = timeSelectionEnabled;
    timeSelectionEnabled = newValue;
    if (newValue != oldB)
      firePropertyChange (TIME_SELECTION_ENABLED, 
        new Boolean (oldB), new Boolean (newValue));     
  }
  
  public void setLimitingTrack (TimelineTrack value)
  {
    TimelineTrack oldLimitingTrack = limitingTrack;
    limitingTrack = value;
    if (value != oldLimitingTrack)
      firePropertyChange (LIMITING_TRACK_PROPERTY, oldLimitingTrack, value);
  }

  /**
   * The duration passed on is newEnd - newStart. A resize that would overlap another entry in the
   * same track is silently ignored. The hook refreshes the UI's time layout after the action runs,
   * and failures are only printed.
   */
  public void resizeEntry (
    TimelineTrack t, 
    int entryIndex, 
    double newStart, 
    double newEnd)
  {
    if (!proofInsertion (
          t, (AudioEntry)t.getChildAt (entryIndex), 
          newStart, newEnd - newStart)) 
      return;
    
    try {
      ChangeAudioEntryAction action = 
         new ChangeAudioEntryAction (
           docEditor, 
           (AudioEntry)t.getChildAt (entryIndex), 
           newStart,
           newEnd - newStart,
           (AudioTrack) t);
      action.addActionHook (new Runnable() { 
        public void run() {
          notifyTimeChanged();
        }
      });
          
      docEditor.getActionManager().perform (action);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public void translateEntries (
    final List list, double timeDisplacement, 
    final int trackDisplacement, Object eventKey) 
  {
    try 
    {
      // The time displacement is narrowed to float for the action. Errors are reported through
      // ErrorManager instead of being thrown.
      Action action = 
        new TranslateEntryAction (
          docEditor, 
          this, 
          list, 
          (float)timeDisplacement, 
          trackDisplacement, 
          eventKey );
          
      docEditor.getActionManager().perform (action);
    }
    catch (Exception e) 
    {
      ErrorManager.println (e);
    }
  }
  
  public boolean isDraggingSupported (int track, int entry) 
  {
    // Dragging is allowed only for entries of AudioTrack tracks whose index is within that track's
    // child range.
    TimelineTrack timelineTrack = (TimelineTrack)tracks.getElementAt (track);
    
    if (timelineTrack instanceof AudioTrack && 
        entry >= 0 && entry < timelineTrack.getChildCount())
    {
      return true;
    }
    return false;
  }

  
  boolean timeSelectionEnabled = false;
  
  public int getTrackCount()
  {
    return trackCount;
  }

  public boolean isTrackMutable (int trackIndex) {
    TimelineTrack t = getTimelineTrack (trackIndex);
    // The limiting track is never mutable, even when it implements MutableTimelineTrack.
    if (getLimitingTrack() == t)
      return false;

    if (t instanceof MutableTimelineTrack)
      return true;

    return false;
  }
  
  public double getDuration()
  {
    // When a limiting track is set, it alone defines the duration. Otherwise the result is the
    // latest end over all tracks, or 0 when there are no tracks or all are empty.
    if (limitingTrack != null)
      return getTrackDuration (limitingTrack);
    
    double max = 0;
    
    for (int i=0; i<tracks.getSize(); i++)
    {
      double t1 = getTrackDuration (getTimelineTrack (i));
      if (t1 > max) max = t1;
    }
    
    return max;
  }
  
  public double getTrackDuration (TimelineTrack track)
  {
    //Assumes entries are sorted
    int last = track.getChildCount() - 1;
    if (last == -1) return (double)0;
    // A track's end is the last child's start plus its duration, so the value is only the true end
    // when children are in time order.
    return track.getStartTimeOfChild (last) + track.getDurationOfChild(last);
  }
  
  public TimelineTrack getTimelineTrack (int index)
  {
    Object obj = tracks.getElementAt(index);
    if (obj instanceof TimelineTrack)
      return (TimelineTrack)obj;
    
    // A missing track and a wrong element type raise different exceptions, each naming the cause.
    if (obj == null) 
      throw new NullPointerException ("There was no track at index " + index + ".");
    
    throw new ClassCastException ("Illegal object type \"" + obj.getClass().getName() + "\"");
  }
  
  public int getIndexOf (TimelineTrack track) {
    return indexOf (track);
  }
    
  public boolean isPaintingThumbTime() {
    return paintingThumbTime;
  }

  /**<font color="blue">Sets painting thumb time. If value is different than
     the current state, a <t>PAINT_THUMB_TIME_PROPERTY</t> change is fired.
     @return true if changed.
  */
  public boolean setPaintingThumbTime (boolean value)
  {
    if (value == paintingThumbTime) return false;
    paintingThumbTime = value;
    firePropertyChange (PAINT_THUMB_TIME_PROPERTY, new Boolean (!value), new Boolean (value));
    return true;
  }

  public void notifyTimeChanged()
  {
    // During construction the component is not showing, so this returns before ui could be used
    // unassigned. Otherwise the UI update and repaint are deferred to the event dispatch thread,
    // so callers on any thread can use it.
    if (!isShowing()) return;
    SwingUtilities.invokeLater (new Runnable() {
      public void run() {
        ui.notifyTimeChanged();
        repaint();
      }
    });
  }

  BasicTimelineUI ui;

  public BasicTimelineUI getUI()
  {
    return ui;
  }

  public void setUI (ComponentUI newUI)
  {
    // ui is assigned before super.setUI so that it is already available while the UI installs
    // itself. Any UI that is not a BasicTimelineUI throws ClassCastException.
    ui = (BasicTimelineUI) newUI;
    super.setUI (newUI);
  }
  
  public Icon getIconForEntry (TreeNode entry)
  {
    return null;
  }

  /**
   * The Class for ChangeAudioEntryAction is looked up by name on first use and then cached for
   * every instance.
   */
  static Class changeAudioEntryClass;

  /**
   * The UI time update is scheduled on every change. The property event and re-layout happen only
   * when the count actually differs.
   */
  private void refreshTrackInfo()
  {
    notifyTimeChanged();    
    int oldTrackCount = trackCount;
    trackCount = tracks.getSize();
    if (oldTrackCount != trackCount)
    {
      firePropertyChange (TRACK_COUNT_PROPERTY, oldTrackCount, trackCount);
      invalidate();
      revalidate();
    }
  }
  
  /**
   * Model events are turned into ChangeEvents whose source is this timeline, and listener
   * exceptions are printed so that other listeners still run. The adapter stays on the model
   * current at the call; setTracks does not move it.
   */
  public void addTrackChangeListener (final ChangeListener l) {
    tracks.addListDataListener (new ListDataListener() {
      public void intervalAdded (ListDataEvent e) {
        contentsChanged (e);
      }
      
      public void intervalRemoved (ListDataEvent e) {
        contentsChanged (e);
      }
      
      public void contentsChanged (ListDataEvent e) {
        try {
          l.stateChanged (new ChangeEvent (JTimeline.this));
        }
        catch (Exception e2) {
          e2.printStackTrace();
        }
      }
    });
  }
  
  /**
   * setTracks must run first, since refreshing the track count, resolving the limiting index and
   * building the UI all read the model. An index of -1 means no limiting track. docEditor is
   * assigned after setUI, so getSelectionModel returns null until then.
   */
  public JTimeline (ListModel tracks, int limitingIndex, int fps, SelectionModel sel, DocumentEditor docEditor)
  {
    setTracks (tracks);
    setFPS (fps);
    
    if (limitingIndex != -1)
      setLimitingTrack ((TimelineTrack)tracks.getElementAt (limitingIndex));
    
    refreshTrackInfo();
    
    setRequestFocusEnabled (true);
    setFocusable (true);
    
    setUI (new BasicTimelineUI (this, sel));
    
    this.docEditor = docEditor;
    if (docEditor != null) {
      docEditor.getActionManager().addActionListener (new ActionListener() {
        public void actionPerformed (ActionEvent e) {
          Object src = e.getSource();
          
          boolean repaint = false;
          // A combined action repaints only when it includes a ChangeAudioEntryAction, found by
          // class name. A bare ChangeAudioEntryAction always repaints, and all other actions cause
          // none.
          if (src instanceof CombinedAction) {
            CombinedAction action = (CombinedAction) src;
            
            Class cls = changeAudioEntryClass;
            if (cls == null) {
              try {
                cls = Class.forName ("com.t4l.audio.action.ChangeAudioEntryAction");
              }
              catch (ClassNotFoundException cnfe) {
                // A missing class is rethrown as an Error that keeps the original message.
                throw new NoClassDefFoundError (cnfe.getMessage());
              }
              changeAudioEntryClass = cls;
            }
            repaint = action.containsAction (cls.getName());
          }
          
          if (src instanceof ChangeAudioEntryAction) {
            repaint = true;
          }
          if (repaint) {
            repaint();
          }
        }
      });
    }
  } 

  public boolean isTimeSelectionEnabled()
  {
    return timeSelectionEnabled;
  } 
  
  public SelectionModel getSelectionModel()
  {
    if (docEditor == null) return null;
    return docEditor.getSelectionModel();
  }

}
