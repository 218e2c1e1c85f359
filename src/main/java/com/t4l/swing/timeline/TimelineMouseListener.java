/*
 * Turns mouse input on a timeline into actions for BasicTimelineUI: the thumb strip moves the
 * selected time, a press near an entry's edge resizes it, a press on an entry selects it and arms
 * a move of all selected draggable entries, and a drag over empty space draws a rubber band.
 * mouseDragged forwards to mousePressed, which tells presses from drags by event ID. State is
 * split between this listener and the UI's package fields. mouseReleased commits a move through
 * translateEntries and clears the drag state. Hovering sets a resize cursor near edges and a
 * tooltip with the entry's name and duration.
 */
package com.t4l.swing.timeline;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.util.Nameable;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.event.MouseInputAdapter;
import javax.swing.tree.TreeNode;

final class TimelineMouseListener extends MouseInputAdapter {
  
  /**
   * Latched on the first press so a drag stays in thumb mode even when the pointer crosses into
   * the tracks.
   */
  boolean draggingThumb;
  /**
   * Pixel bounds of the selection, captured on the first move-drag step and cleared on release.
   */
  Rectangle[] selectedBounds;
  /**
   * Latched when a press lands in the track area so the whole drag keeps handling tracks.
   */
  boolean draggingOther;
  /**
   * Set on each press in a row when the selection spans tracks; the move is then limited to time.
   */
  boolean restrictDraggingVertically;
  /**
   * Time under the pointer when a move was armed; the drag displacement is measured from it.
   */
  double clickedTime;
  int lastEdge, NO_EDGE, LEFT_EDGE, RIGHT_EDGE;
  Cursor RIGHT_CURSOR, LEFT_CURSOR, NORMAL_CURSOR;
  /**
   * Triple {edge kind, track index, child index} for the edge being resized.
   */
  int[] draggingEdge;
  Point clickLoc;
  
  final BasicTimelineUI ui;
  
  TimelineMouseListener(BasicTimelineUI ui) {
    this.ui = ui;
    draggingThumb = false;
    draggingOther = false;
    restrictDraggingVertically = false;
    clickedTime = -1;
    lastEdge = -1;
    NO_EDGE = 0;
    LEFT_EDGE = 1;
    RIGHT_EDGE = 2;
    RIGHT_CURSOR = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
    LEFT_CURSOR = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
    NORMAL_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    draggingEdge = new int[]{ NO_EDGE, -1, -1 };
    draggingInsideSelection = false;
  }
  
  public void mouseClicked(MouseEvent e) {}
  
  public void mouseDragged(MouseEvent e) {
    // The MOUSE_DRAGGED ID lets mousePressed tell drag steps from the initial press.
    mousePressed(e);
  }
  
  public void mouseEntered(MouseEvent e) {
  }
  
  public void mouseExited(MouseEvent e) {
    lastEdge = NO_EDGE;
    ui.timeline.setCursor(NORMAL_CURSOR);
  }
  
  /**
   * Converts a window of 4 pixels either side of the pointer to times and returns the first child
   * whose start, checked before its end, lies strictly inside it; immutable tracks never offer an
   * edge.
   */
  private int[] getDraggableEdge(MouseEvent e) {
    int i = ui.getTrackForY( e.getPoint().y );
    if (i == -1) return new int[]{ NO_EDGE, -1, -1 };
    
    if (!ui.timeline.isTrackMutable(i)) return new int[]{ NO_EDGE, -1, -1 };
    
    TimelineTrack track = ui.timeline.getTimelineTrack(i);
    
    int x = e.getPoint().x;
    
    double minT = ui.getTimeForX(x-4);
    double maxT = ui.getTimeForX(x+4);
    
    for (int a=0; a<track.getChildCount(); a++) {
      double t = track.getStartTimeOfChild(a);
      
      if (minT < t && t < maxT) {
        return new int[] { LEFT_EDGE, i, a };
      }
      
      t += track.getDurationOfChild(a);
      if (minT < t && t < maxT) {
        return new int[] { RIGHT_EDGE, i, a };
      }
    }
    
    return new int[]{ NO_EDGE, -1, -1 };
  }
  
  public void mouseMoved(MouseEvent e) {
    int edge = getDraggableEdge(e)[0];
    // The cursor is only replaced when the kind of edge under the pointer changes.
    if (edge != lastEdge) {
      if (edge == LEFT_EDGE) {
        ui.timeline.setCursor(LEFT_CURSOR);
      } else if (edge == RIGHT_EDGE) {
        ui.timeline.setCursor(RIGHT_CURSOR);
      } else {
        ui.timeline.setCursor(NORMAL_CURSOR);
      }
      lastEdge = edge;
    }
    
    TreeNode obj = ui.getEntryAtPoint( e.getX(), e.getY() );
    if (obj instanceof Nameable) {
      
      TimelineTrack p = (TimelineTrack)obj.getParent();
    
      double d = p.getDurationOfChild( p.getIndex(obj));
      // Truncates to hundredths for display; e.g. 2.349 becomes 2.34.
      d = (int)(d*100)/100.0;
      
      String duration = BasicTimelineUI.strings.get("DURATION", d);
      
      String text = new StringBuffer("<html>").append( ((Nameable)obj).getName()).
        append("<BR>").append(duration).append("</html>").toString();
        
      ui.timeline.setToolTipText(text);
    }
    else ui.timeline.setToolTipText(null);
  }
  
  public void mouseReleased(MouseEvent e) {
    ui.thumbIsSelected = false;
    draggingInsideSelection = false;
    boolean didWork = false;
    selectedBounds = null;
    
    // Commits only when entries were armed and either shifted in time or dropped over another
    // track while vertical moves are allowed.
    if ((ui.draggedTimeDisplacement != 0 || (!restrictDraggingVertically && ui.dragOverTrack != -1
        && ui.dragOverTrack != ui.clickedTrack)) && ui.draggedObjects.size() > 0) {
      Vector list = new Vector();
      // Copied because draggedObjects is cleared below.
      list.addAll(ui.draggedObjects);
      
      int trackDisplacement = 0;
      if (restrictDraggingVertically) {
        trackDisplacement = 0;
      } else {
        trackDisplacement = ui.dragOverTrack - ui.clickedTrack;
      }
      // Rows are marked stale before moving entries so they are repainted.
      ui.makeTracksDirty();
      ui.timeline.translateEntries(list, ui.draggedTimeDisplacement, trackDisplacement, null);
      ui.timeline.repaint();
      didWork = true;
    }
    
    if (ui.draggedRectangle != null) {
      ui.draggedRectangle = null;
      ui.timeline.repaint();
    }
    draggingThumb = false;
    draggingOther = false;
    ui.clickedEntry = -1;
    ui.clickedTrack = -1;
    ui.dragOverTrack = -1;
    ui.draggedObjects.clear();
    ui.draggedTimeDisplacement = 0;
    ui.draggedObjects.clear();
    ui.repaintThumb(ui.selectedTime);
    
    // A popup trigger on release opens the menu only if no move was committed.
    if (!didWork && VisualCanvasPanel.isPopupTrigger(e) ) {
      ui.draggedTimeDisplacement = 0;
      ui.timeline.showContextualMenu(e);
    }
    
  }
  
  public void mousePressed(MouseEvent e) {
    
    // A popup trigger opens the contextual menu and skips all other handling.
    if (VisualCanvasPanel.isPopupTrigger(e)) {
      ui.timeline.showContextualMenu(e);
      return;
    }
    
    ui.timeline.requestFocus();
    
    if (e.getID() == MouseEvent.MOUSE_PRESSED) {
      // The press point is kept so drags can measure their offset from it.
      clickLoc = e.getPoint();
    } else if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
      if (restrictDraggingVertically) {
        ui.draggedYOffset = 0;
      } else {
        ui.draggedYOffset = e.getPoint().y - clickLoc.y;
      }
    }
    
    if (e.getID() == MouseEvent.MOUSE_PRESSED) {
      // A press on an edge records the entry's original times and returns; the drags that follow
      // take the resize branch below.
      draggingEdge = getDraggableEdge(e);
      if (draggingEdge[0] != NO_EDGE) {
        TimelineTrack t = ui.timeline.getTimelineTrack(draggingEdge[1]);
        originalStartTime = (float)t.getStartTimeOfChild(draggingEdge[2]);
        originalEndTime = (float)(originalStartTime + t.getDurationOfChild(draggingEdge[2]));
        return;
      }
    } else if (draggingEdge[0] != NO_EDGE && e.getID() == MouseEvent.MOUSE_DRAGGED) {
      
      MutableTimelineTrack t = (MutableTimelineTrack)ui.timeline.getTimelineTrack(draggingEdge[1]);
      ui.makeTrackDirty(t);
      
      double time = ui.getTimeForX( e.getPoint().x );
      if (time < 0) time = 0;
      
      float t1, t2;
      
      // The dragged edge follows the pointer while the other keeps its original time; min and max
      // swap them if the pointer crosses over, e.g. original end 5 with the pointer at 7 gives 5
      // to 7.
      if (draggingEdge[0] == LEFT_EDGE) {
        t1 = (float)Math.min(time, originalEndTime);
        t2 = (float)Math.max(time, originalEndTime); 
      } else {
        t1 = (float)Math.min(time, originalStartTime);
        t2 = (float)Math.max(time, originalStartTime);
      }
      
      float c1 = ui.getXForTime(t1);
      float c2 = ui.getXForTime(t2);
      
      // Keeps part of the entry on screen: an entry pushed left of 0 keeps its end at x = 30, and
      // one pushed past the right edge keeps its start 30 pixels inside.
      if (c2 < BasicTimelineUI.ON_SCREEN_MIN_PIXELS && c1 < 0) {
        c2 = BasicTimelineUI.ON_SCREEN_MIN_PIXELS;
        t2 = (float)ui.getTimeForX( (int)(c2+0.5f) );
      } else if (c1 > ui.timeline.getWidth()-BasicTimelineUI.ON_SCREEN_MIN_PIXELS && c2 > ui.timeline.getWidth()) {
        c1 = ui.timeline.getWidth()-BasicTimelineUI.ON_SCREEN_MIN_PIXELS;
        t1 = (float)ui.getTimeForX( (int)(c1+0.5f) );
      }
      
      ui.timeline.resizeEntry(t, draggingEdge[2], t1, t2);
      ui.timeline.repaint();
      return;
    }
    
    int x = e.getPoint().x;
    int y = e.getPoint().y;
    
    // From here y is relative to the top inset.
    y -= ui.insets.top;
    // make sure our y is dealing with the track starting with 0
    
    int thumbHeight = ui.getThumbHeight();
    
    double time = ui.getTimeForX(x);
    if (time < 0) time = 0;
    
    // A press inside a non-empty time selection arms dragging inside it; any other press collapses
    // the selection to the pressed time.
    if (e.getID() == MouseEvent.MOUSE_PRESSED && ui.timeline.isTimeSelectionEnabled()) {
      double min = Math.min(ui.timeline.getSelectionStartTime(), ui.timeline.getSelectionEndTime());
      double max = Math.max(ui.timeline.getSelectionStartTime(), ui.timeline.getSelectionEndTime());
      
      if (max-min > 0.00001) {
        if (min < time && time < max) {
          draggingInsideSelection = true;
        } else {
          ui.timeline.setSelectionStartTime(time);
          ui.timeline.setSelectionEndTime(time);
          draggingInsideSelection = false;
        }
      } else {
        ui.timeline.setSelectionStartTime(time);
        ui.timeline.setSelectionEndTime(time);
      }
    }
    
    // Track handling runs for presses below the thumb while not dragging the thumb and with a
    // selection model, and for every later step once draggingOther is latched.
    if (y >= thumbHeight && !draggingThumb && ui.timeline.getSelectionModel() != null
        || draggingOther) {
      draggingOther = true;
      
      y -= thumbHeight;
      // make sure our y is dealing with the tracks starting with 0 (0 is the top track).
      
      if (ui.clickedTrack != -1 && ui.clickedEntry != -1) {
        
        // The displacement is the pointer's time minus the time at press, limited so the pressed
        // entry does not start before 0.
        ui.draggedTimeDisplacement = ui.getTimeForX( x ) - clickedTime;
        
        AudioEntry entry = ((AudioTrack)ui.timeline.getTimelineTrack(ui.clickedTrack)).getAudioEntry(ui.clickedEntry);
        if (ui.draggedTimeDisplacement + entry.getStartTime() < 0) ui.draggedTimeDisplacement = -entry.getStartTime();
        
        if (selectedBounds == null) {
          Vector v = new Vector();
          Object[] obj = ui.selectionModel.getSelection();
          for (int a=0; a<obj.length; a++) {
            if (obj[a] instanceof TreeNode) {
              Rectangle r1 = ui.getBounds((TreeNode)obj[a]);
              if (r1 != null) {
                v.add(r1);
              }
            }
          }
          selectedBounds = (Rectangle[])v.toArray(new Rectangle[v.size()]);
        }
        
        // Each selected block is shifted by the pointer's dx; when fewer than 30 pixels would stay
        // visible, the displacement is limited to the shift that keeps them.
        for (int a=0; a<selectedBounds.length; a++) {
          Rectangle r1 = new Rectangle(selectedBounds[a]);
          r1.x += e.getX() - clickLoc.x;
          if (r1.x + r1.width < BasicTimelineUI.ON_SCREEN_MIN_PIXELS) {
            r1.x = BasicTimelineUI.ON_SCREEN_MIN_PIXELS - r1.width;
            if (r1.x < 0) {
              int dx = r1.x - selectedBounds[a].x;
              ui.draggedTimeDisplacement = Math.max(ui.draggedTimeDisplacement, 
                ui.getTimeForX(dx+clickLoc.x) - ui.getTimeForX(clickLoc.x)); 
            }
          } else if (r1.x > ui.timeline.getWidth()-BasicTimelineUI.ON_SCREEN_MIN_PIXELS) {
            r1.x = ui.timeline.getWidth()-BasicTimelineUI.ON_SCREEN_MIN_PIXELS;
            if (r1.x + r1.width  > ui.timeline.getWidth()) {
              int dx = r1.x - selectedBounds[a].x;
              ui.draggedTimeDisplacement = Math.min(ui.draggedTimeDisplacement, 
                ui.getTimeForX(dx+clickLoc.x) - ui.getTimeForX(clickLoc.x)); 
            }
          }
        }
        
        // Finds the row under the pointer in display order; setting a past the end stops the loop,
        // and a pointer below every row leaves dragOverTrack unchanged.
        int h1;
        if (ui.timeline.isInverted()) {
          for (int a=ui.timeline.getTrackCount()-1; a>=0; a--) {
            TimelineTrack track = ui.timeline.getTimelineTrack(a);
            h1 = ui.getTrackHeight(track);
            if (y < h1) {
              ui.dragOverTrack = a;
              a = -1;
            }
            y -= h1;
          }
        } else {
          for (int a=0; a<ui.timeline.getTrackCount(); a++) {
            TimelineTrack track = ui.timeline.getTimelineTrack(a);
            h1 = ui.getTrackHeight(track);
            if (y < h1) {
              ui.dragOverTrack = a;
              a = ui.timeline.getTrackCount();
            }
            y -= h1;
          }
        }
        ui.timeline.repaint();
      } else { 
        // The rubber band spans from the press point to the pointer, and the selection is replaced
        // by every entry in any track that it touches.
        if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
          if (ui.draggedRectangle == null) ui.draggedRectangle = new Rectangle();
          ui.draggedRectangle.setFrame(clickLoc.x, clickLoc.y, 0, 0);
          ui.draggedRectangle.add(e.getPoint());
          
          Vector list = new Vector();
          for (int a=0; a<ui.timeline.getTrackCount(); a++) {
            TimelineTrack t = ui.timeline.getTimelineTrack(a);
            for (int b=0; b<t.getChildCount(); b++) {
              Rectangle bounds = ui.getBounds(t.getChildAt(b));
              if (ui.draggedRectangle.intersects(bounds)) {
                list.add(t.getChildAt(b));
              }
            }
          }
          
          ui.selectionModel.setSelection( list.toArray() );
          ui.timeline.repaint();
          return;
        }
        // Walks rows in display order, starting from the last track when inverted, until reaching
        // the row under the press.
        int a=0;
        int h1;
        if (ui.timeline.isInverted()) {
          a = ui.timeline.getTrackCount()-1;
        }
        while (a >= 0 && a<ui.timeline.getTrackCount()) {
          TimelineTrack track = ui.timeline.getTimelineTrack(a);
          h1 = ui.getTrackHeight(track);
          if (y < h1) {
            for (int b=0; b<track.getChildCount(); b++) {
              double start = track.getStartTimeOfChild(b);
              double length = track.getDurationOfChild(b);
              if (time >= start && time <= start+length) {
                ui.selectTrackEntry(track, b, e.isShiftDown());
                
                // A move is armed only on a press over a draggable entry that is selected after
                // selectTrackEntry runs.
                if (e.getID() == MouseEvent.MOUSE_PRESSED && ui.timeline.isDraggingSupported(a, b)) {
                  Object obj = ui.timeline.getTimelineTrack(a).getChildAt(b);
                  if (ui.selectionModel.contains(new Object[]{obj})) {
                    ui.clickedTrack = a;
                    ui.clickedEntry = b;
                  }
                }
              }
            }
            if (ui.clickedEntry != -1 && ui.clickedTrack != -1) {
              // The dragged set is every selected draggable entry in every track, not only the
              // pressed one.
              ui.draggedObjects.clear();
              ui.draggedTimeDisplacement = 0;
              clickedTime = ui.getTimeForX(x);
              for (int a2=0; a2<ui.timeline.getTrackCount(); a2++) {
                TimelineTrack track2 = ui.timeline.getTimelineTrack(a2);
                for (int b=0; b<track2.getChildCount(); b++) {
                  Object obj = track2.getChildAt(b);
                  if (ui.selectionModel.contains(new Object[]{obj}) && ui.timeline.isDraggingSupported(a2,b)) {
                    ui.draggedObjects.add(obj);
                  }
                }
              }
            }
            restrictDraggingVertically = ui.doesSelectionSpanAcrossTracks();
            return;
          }
          y -= h1;
          if (ui.timeline.isInverted()) {
            a--;
          } else {
            a++;
          }
        }
      }
    } else {
      
      // Clicked above the tracks. Has to be the time thumb.
      ui.thumbIsSelected = true;
      // Clicked above the tracks: the time is clamped to the duration.
      double duration = ui.timeline.getDuration();
      if (time > duration) time = duration;
      
      if (ui.timeline.isTimeSelectionEnabled()) {
        double min = Math.min(ui.timeline.getSelectionStartTime(), ui.timeline.getSelectionEndTime());
        double max = Math.max(ui.timeline.getSelectionStartTime(), ui.timeline.getSelectionEndTime());
        // A drag that began inside the time selection keeps the thumb within it; otherwise the
        // selection's end follows the thumb.
        if (draggingInsideSelection) {
          time = Math.max(time, min);
          time = Math.min(time, max);
        } else {
          ui.timeline.setSelectionEndTime(time);
        }
      }
      
      ui.timeline.setSelectedTime(time);
      draggingThumb = true;
    }
    
  }
  
  // times of the entry whose edge is being dragged
  float originalStartTime;
  float originalEndTime;
  /**
   * True when the press landed inside a non-empty time selection; reset on release.
   */
  private boolean draggingInsideSelection;
}
