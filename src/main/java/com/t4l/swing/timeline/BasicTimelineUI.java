/*
 * Paints a JTimeline as three horizontal bands: a thumb strip marking the selected time, one row
 * per track with its entries drawn as bezelled blocks, and a strip of ticks and time labels
 * underneath. Time maps to x through a LinearFunction kept as a client property on the timeline.
 * getXForTime and getTimeForX read that function and create a default one when it is absent, while
 * notifyTimeChanged and proofFunction rebuild it when zoom, size or selected time change. Track
 * rows and the tick strip are painted into images from ImageUtilities and reused until their
 * bounds or the stored function change. Drag fields written by TimelineMouseListener are read by
 * paint to show entries at their dragged position, and installUI hooks up the listeners.
 */
package com.t4l.swing.timeline;

import com.t4l.audio.AudioTrack;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.awt.SimpleTextBoxFactory;
import com.t4l.doc.SelectionModel;
import com.t4l.image.ImageUtilities;
import com.t4l.mac.MacGraphics2D;
import com.t4l.math.LinearFunction;
import com.t4l.swing.JTimeline;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.util.Nameable;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.tree.TreeNode;

public class BasicTimelineUI extends ComponentUI {
  
  /**
   * Localized text lookup, also read by TimelineMouseListener to build the duration tooltip.
   */
  static final Strings strings = new Strings("com/t4l/swing/timeline/TimelineUI");
  /**
   * Smallest number of pixels of a moved or resized entry that TimelineMouseListener keeps inside
   * the component.
   */
  public static final int ON_SCREEN_MIN_PIXELS = 30;
  /**
   * Client property key for the time-to-x function; CachedImage compares against the value stored
   * here, so replacing it makes every cached image stale.
   */
  private static final String TIME_TO_X_FUNCTION = "time to x function";
  
  /**
   * Vertical pixel offset of dragged entries from the press point; TimelineMouseListener sets it
   * to 0 when vertical dragging is restricted.
   */
  int draggedYOffset = 0;
  /**
   * Time shift in seconds applied to dragged entries; paint and paintTrack only draw the drag
   * preview and dim the originals while it is non-zero.
   */
  double draggedTimeDisplacement = 0;
  /**
   * Entries moved by the current drag; filled on press and cleared on release by
   * TimelineMouseListener.
   */
  Vector draggedObjects = new Vector();
  /**
   * Model index of the track under the pointer during a move drag, or -1.
   */
  int dragOverTrack = -1;
  /**
   * Model index of the track holding the pressed entry, or -1 when no move drag is armed.
   */
  int clickedTrack = -1;
  /**
   * Child index of the pressed entry within clickedTrack, or -1.
   */
  int clickedEntry = -1;
  
  /**
   * Throws on a null timeline because nearly every method dereferences it; a null selection model
   * is accepted.
   */
  public BasicTimelineUI(JTimeline timeline, SelectionModel selectionModel) {
    if (timeline == null) throw new NullPointerException("Timeline must not be null.");
    this.timeline = timeline;
    
    TrackListener tl = new TrackListener();
    timeline.addTrackChangeListener(tl);
    setSelectionModel(selectionModel);
    
    // register the list listeners on the initial tracks
    tl.stateChanged(null);
  }
  
  /**
   * Any add, remove or change among a track's children drops that track's cached row image,
   * returning it to ImageUtilities, then repaints the whole timeline.
   */
  ListDataListener trackChildListener = new ListDataListener() {
    public void intervalAdded(ListDataEvent e) {
      contentsChanged(e);
    }
    public void intervalRemoved(ListDataEvent e) {
      contentsChanged(e);
    }
    public void contentsChanged(ListDataEvent e) {
      Object src = e.getSource();
      if (src instanceof SelectableTreeNode) {
        SelectableTreeNode s = (SelectableTreeNode)src;
        // Same literal as CACHED_IMAGE_KEY, the key renderTrack stores the row cache under.
        CachedImage c = (CachedImage)s.getTransientValue("timeline ui cached image key");
        if (c != null) c.invalidate();
      }
      timeline.repaint();
    }
  };
  
  /**
   * Keeps exactly one trackChildListener on each displayed SelectableTreeNode track by diffing the
   * timeline's current tracks against the ones already hooked.
   */
  class TrackListener implements ChangeListener {
    Vector addedList = new Vector();
    Vector tempList = new Vector();
    public void stateChanged(ChangeEvent e) {
      tempList.clear();
      for (int a=0; a<timeline.getTrackCount(); a++) {
        TimelineTrack t = timeline.getTimelineTrack(a);
        tempList.add(t);
      }
      for (int a=0; a<addedList.size(); a++) {
        TimelineTrack t = (TimelineTrack)addedList.get(a);
      	// contains uses equals, so a track equal to a displayed one counts as still present.
      	if (!tempList.contains(t)) {
          if (t instanceof SelectableTreeNode) {
        	  ((SelectableTreeNode)t).removeListDataListener(trackChildListener);
          }
          // The post-decrement makes the loop revisit this index after remove shifts the next
          // element into it.
          addedList.remove(a--); // doesn't have to be kept around for reference now.
        }
      }
      for (int a=0; a<tempList.size(); a++) {
        TimelineTrack t = (TimelineTrack)tempList.get(a);
        // Only tracks not yet in addedList get a listener, so repeated events never register a
        // second one.
        if (!addedList.contains(tempList.get(a))) {
          if (t instanceof SelectableTreeNode) {
        	  ((SelectableTreeNode)t).addListDataListener(trackChildListener);
          }
          addedList.add(t);
        }
      }
    }
  }
  
  SelectionModel selectionModel;
  
  /**
   * Repaints the areas of both the new and the previous selection so entries that lost selection
   * are redrawn without the highlight.
   */
  private ChangeListener smListener = new ChangeListener() {
    
    Object[] oldSelection = new Object[0];
    
    public void stateChanged(ChangeEvent e) {
      Object[] selection = selectionModel.getSelection();
      for (int a=0; a<selection.length; a++) {
        repaint(selection[a]);
      }
      for (int a=0; a<oldSelection.length; a++) {
        repaint(oldSelection[a]);
      }
      oldSelection = selection;
    }
    
    // Locates the track as the node itself or its parent, then finds the row's top by summing the
    // heights of the rows displayed above it.
    private void repaint(Object obj) {
      if (!(obj instanceof TreeNode)) return;
      
      TreeNode node = (TreeNode)obj;
      TimelineTrack track = null;
      if (node instanceof TimelineTrack) {
        track = (TimelineTrack)node;
      }
      TreeNode parent = node.getParent();
      if (parent instanceof TimelineTrack) {
        track = (TimelineTrack)parent;
      }  
      
      int y = getThumbHeight() + insets.top;
      int index = timeline.getIndexOf(track);
      // An index other than -1 means the track is displayed; inverted timelines show the last
      // track first, so the sum runs over higher indices.
      if (track == null || index != -1) {
        if (timeline.isInverted()) {
          for (int a=timeline.getTrackCount()-1; a>index; a--) {
            y += getTrackHeight(timeline.getTimelineTrack(a));
          }
        } else {
          for (int a=0; a<index; a++) {
            y += getTrackHeight(timeline.getTimelineTrack(a));
          }
        }
      } else {
        // this track is not being displayed.
        if (track != obj) repaint(track);
        return;
      }
      
      // A selected track repaints its whole row; a selected entry repaints only its own x span
      // within the row.
      if (node == track) { 
        int height = getTrackHeight(track);
        // Clearing the cached function forces renderTrack to redraw the row so the selection
        // highlight changes.
        makeTrackDirty(track);
        timeline.repaint(0, y, timeline.getWidth(), height);
      } else if (parent != null && parent == track) {
        // this is a track entry 
        int height = getTrackHeight(track);
        
        // determine start and end
        int k = track.getIndex(node);
        // get start and end x
        
        double startTime = track.getStartTimeOfChild(k);
        // Adding 0.5 before the int cast rounds non-negative x to the nearest pixel; e.g. 12.6
        // becomes 13.
        int startX  = (int)(getXForTime(startTime)+0.5f);
        int endX    = (int)(getXForTime(startTime + track.getDurationOfChild(k))+0.5f);
        
        makeTrackDirty(track);
        timeline.repaint(new Rectangle(startX, y, endX-startX, height));
      }
      
    }
  };
  
  /**
   * Detaches from the previous model before attaching to the new one so only one model drives
   * repaints; null removes selection handling.
   */
  protected void setSelectionModel(SelectionModel sm) {
    if (selectionModel != null) {
      selectionModel.removeChangeListener(smListener);
    }
    selectionModel = sm;
    if (sm != null) {
      sm.addChangeListener(smListener);
    }
  }
  
  JTimeline timeline;
  
  /**
   * Maximum width is twice the preferred width; height is the preferred height.
   */
  public Dimension getMaximumSize(JComponent c) {
    Dimension d = getPreferredSize(c);
    d.width *= 2;
    return d;
  }
    
  /**
   * Minimum width is fixed at 100 pixels; height stays the preferred height.
   */
  public Dimension getMinimumSize(JComponent c) {
    Dimension d = getPreferredSize(c);
    d.width = 100;
    return d;
  }
  
  /**
   * Margin of 5 pixels on every side, used by layout, hit testing and the clamping of entry x
   * values.
   */
  Insets insets = new Insets(5,5,5,5);
  
  public int getTicksAndLabelsHeight() {
    return 18;
  }
  
  /**
   * Height stacks thumb, every track row, top and bottom insets and the tick strip; e.g. 3 tracks
   * give 14 + 60 + 10 + 18 = 102.
   */
  public Dimension getPreferredSize(JComponent c) {
    int height = getThumbHeight();
    for (int a=0; a<timeline.getTrackCount(); a++) {
      height += getTrackHeight(timeline.getTimelineTrack(a));
    }
    height += insets.top;
    height += insets.bottom;
    height += getTicksAndLabelsHeight();
  
    // Width shows every frame at full tick length; e.g. 10 s at 30 fps with tick length 2 gives
    // 600 + 10 = 610 pixels.
    int width = (int)( timeline.getDuration() * timeline.getFPS() * timeline.getTickLength() 
      + insets.left + insets.right );
    return new Dimension(width, height);
  }
  
  /**
   * Every track is 20 pixels tall; layout, hit testing and repaint code all call this, so
   * overriding it changes them together.
   */
  public int getTrackHeight(TimelineTrack t) { return 20; }
  public int getTrackHeights() {
    int sum = 0;
    for (int a=0; a<timeline.getTrackCount(); a++) {
      TimelineTrack t = timeline.getTimelineTrack(a);
      sum += getTrackHeight(t);
    }
    return sum;
  }
  public int getThumbHeight() { return 14; }
  
  /**
   * Order matters: focus ring first, then track rows, then the thumb and its line over them, then
   * the tick strip below the last row, and finally the drag preview and rubber band on top.
   */
  public void paint(Graphics g, JComponent c) {
    Rectangle r = new Rectangle();
    
    Graphics2D g2 = (Graphics2D)g;
    g2 = MacGraphics2D.filter(g2);
    g2.setRenderingHints(VisualComponent.qualityHints);
    
    r.x = insets.left;
    r.width = timeline.getWidth() - insets.right - insets.left;
    int thumbHeight = getThumbHeight();
    // ys keeps each track's top so dragged entries can be drawn in the row they came from.
    int[] heights = new int[timeline.getTrackCount()];
    int[] ys = new int[timeline.getTrackCount()];
    int totalTrackHeight = 0;
    for (int a=0; a<timeline.getTrackCount(); a++) {
      heights[a] = getTrackHeight(timeline.getTimelineTrack(a));
      totalTrackHeight += heights[a];
    }
    
    r.y = insets.top + thumbHeight;
    if (timeline.hasFocus()) {
      r.height = totalTrackHeight;
      MiscAWT.paintFocus(g2, r);
    }
    
    if (timeline.isInverted()) {
      for (int a=timeline.getTrackCount()-1; a>=0; a--) {
        r.height = heights[a];
        renderTrack(g2, a, r);
        ys[a] = r.y;
        r.y += r.height;
      }  
    } else {
      for (int a=0; a<timeline.getTrackCount(); a++) {
        r.height = heights[a];
        renderTrack(g2, a, r);
        ys[a] = r.y;
        r.y += r.height;
      } 
    }
    
    // The bottom of the last row is where the tick strip begins.
    int bottom = r.y;
    r.y = insets.top;
    r.height = thumbHeight;
    paintThumb(g2, r);
    
    r.y = bottom;
    r.height = getTicksAndLabelsHeight();
    renderTicksAndLabels(g2, r);
    
    // Dragged entries are drawn again with the selected colors at their shifted time and vertical
    // offset, clamped to the insets like paintTrack does.
    if (draggedTimeDisplacement != 0) {
      for (int a=0; a<timeline.getTrackCount(); a++) {
        TimelineTrack track = timeline.getTimelineTrack(a);
        for (int b=0; b<track.getChildCount(); b++) {
          Object obj = track.getChildAt(b);          
          
          if (draggedObjects.contains(obj)) {
            double startTime = track.getStartTimeOfChild(b)+draggedTimeDisplacement;
            double endTime = startTime + track.getDurationOfChild(b);
            
            int x = (int)(getXForTime(startTime)+0.5f);
            int x2 = (int)(getXForTime(endTime)+0.5f);
            if (x < insets.left) x = insets.left; 
            if (x2 > timeline.getWidth() - insets.right) x2 = timeline.getWidth() - insets.right;
            int w = x2 - x;
            int h = getTrackHeight(track);
            int y = ys[a];
            Rectangle r2 = new Rectangle(x, y+draggedYOffset, w, h);
            paintEntry((Graphics2D)g, track, b , obj, r2, true);
          }
        }
      }
    }
    
    // The rubber band is a half-transparent black fill shown only while the timeline is enabled.
    if (draggedRectangle != null) {
      if (timeline.isEnabled()) {
        g.setColor(new Color(0,0,0,128));
        g.fillRect(draggedRectangle.x, draggedRectangle.y, draggedRectangle.width, draggedRectangle.height);
      }
    }
  }
  
  /**
   * Returns the entry's pixel rectangle; throws NullPointerException when the node's parent is not
   * a TimelineTrack.
   */
  public Rectangle getBounds(TreeNode obj) {
    TreeNode p = obj.getParent();
    if (!(p instanceof TimelineTrack)) throw new NullPointerException();
    TimelineTrack t = (TimelineTrack)p;
    int y = insets.top + getThumbHeight();
    if (timeline.isInverted()) {
      // The loop stops at the entry's own row, leaving y at that row's top in display order.
      for (int a=timeline.getTrackCount()-1; a>=0 && timeline.getTimelineTrack(a)!=t; a--) {
        y += getTrackHeight(timeline.getTimelineTrack(a));
      }
    } else {
      for (int a=0; a<timeline.getTrackCount() && timeline.getTimelineTrack(a)!=t; a++) {
        y+= getTrackHeight(timeline.getTimelineTrack(a));
      }
    }
    
    int k = t.getIndex(obj);
    int x1 = (int)(getXForTime(t.getStartTimeOfChild(k))+0.5);
    int x2 = (int)(getXForTime(t.getStartTimeOfChild(k)+t.getDurationOfChild(k))+0.5);
    
    return new Rectangle(x1, y, x2-x1, getTrackHeight(t));
  }
  
  /**
   * A rendered strip plus the bounds and time-to-x function it was painted with; it is usable only
   * while both still match.
   */
  class CachedImage {
    BufferedImage img;
    Rectangle rowBounds;
    LinearFunction f;
    /**
     * Returns the image to ImageUtilities and clears all fields, so isValid is false until it is
     * repainted.
     */
    public void invalidate() {
      rowBounds = null;
      ImageUtilities.checkinImage(img);
      img = null;
      f = null;
    }
    /**
     * Bounds are compared with equals, and the function against the one currently stored on the
     * timeline.
     */
    public boolean isValid(Rectangle rBounds) {
      if (rowBounds == null || f == null) return false;
      
      if (!rowBounds.equals(rBounds)) {
        return false;
      }
      
      LinearFunction function = (LinearFunction)timeline.getClientProperty(TIME_TO_X_FUNCTION);
      if (!f.equals(function)) {
        return false;
      }
      
      return true;
    }
  }
  
  /**
   * Copy of the timeline's selected time, updated by the property listener; default and proofed
   * functions are anchored at it.
   */
  float selectedTime = 0;
  
  private transient CachedImage ticksAndLabelsImage;
  
  /**
   * Reuses the cached image when the strip bounds are unchanged, clearing it to transparent first,
   * and checks out a new one when the size changed.
   */
  private void renderTicksAndLabels(Graphics2D g, Rectangle rowBounds) {
    if (ticksAndLabelsImage == null || !ticksAndLabelsImage.isValid(rowBounds)) {
      if (ticksAndLabelsImage == null) {
        ticksAndLabelsImage = new CachedImage();
      }
      Graphics2D g2;
      if (ticksAndLabelsImage.rowBounds != null && ticksAndLabelsImage.rowBounds.equals(rowBounds)) {
        g2 = ticksAndLabelsImage.img.createGraphics();
        g2.setComposite(AlphaComposite.Clear);
        g2.fillRect(0,0, ticksAndLabelsImage.img.getWidth(), ticksAndLabelsImage.img.getHeight());
        g2.setComposite(AlphaComposite.SrcOver);
      } else {
        if (ticksAndLabelsImage.img != null) {
          ImageUtilities.checkinImage(ticksAndLabelsImage.img);
        }
        ticksAndLabelsImage.img = ImageUtilities.checkoutImage(rowBounds.width, rowBounds.height, BufferedImage.TYPE_INT_ARGB, true);
        g2 = ticksAndLabelsImage.img.createGraphics();
        ticksAndLabelsImage.rowBounds = (Rectangle)rowBounds.clone();
      }
      ticksAndLabelsImage.f = (LinearFunction)timeline.getClientProperty(TIME_TO_X_FUNCTION);
      // The translation lets paintTicksAndLabels draw in component coordinates while the pixels
      // land at the image origin.
      g2.translate(-rowBounds.x, -rowBounds.y);
      paintTicksAndLabels(g2, rowBounds);
      g2.dispose();
    }
    g.drawImage(ticksAndLabelsImage.img, rowBounds.x, rowBounds.y, null);
  }
  
  /**
   * Nulling rowBounds fails isValid while keeping img so renderTicksAndLabels can check it back
   * in.
   */
  protected void makeTicksAndLabelsDirty() {
    if (ticksAndLabelsImage != null) ticksAndLabelsImage.rowBounds = null;
  }
  
  /**
   * Clearing f fails isValid on each cached row, so renderTrack redraws it on the next paint.
   */
  protected void makeTracksDirty() {
    for (int a=0; a<timeline.getTrackCount(); a++) {
      TimelineTrack t = timeline.getTimelineTrack(a);
      if (t instanceof SelectableTreeNode) {
        SelectableTreeNode s = (SelectableTreeNode)t;
        CachedImage c = (CachedImage)s.getTransientValue("timeline ui cached image key");
        if (c != null) c.f = null;
      }
    }
  }
  
  protected void makeTrackDirty(TimelineTrack t) {
    if (t instanceof SelectableTreeNode) {
      SelectableTreeNode s = (SelectableTreeNode)t;
      CachedImage c = (CachedImage)s.getTransientValue("timeline ui cached image key");
      if (c != null) c.f = null;
    }
  }
  
  /**
   * Picks tick spacings so major labels do not overlap, then walks major ticks left to right,
   * drawing the minor ticks between each pair and a centred label under each major tick.
   */
  public void paintTicksAndLabels(Graphics2D g, Rectangle rowBounds) {
    float maxTimeToShow = (float)getTimeForX(rowBounds.width+rowBounds.x);
    
    if (smallFontTextBoxFactory == null) {
      smallFontTextBoxFactory = new SimpleTextBoxFactory("Default", 11f, Color.black, true, true);
    }
    
    // The gap is the width of the label for the largest visible time plus 20 pixels, as that is
    // taken as the widest label.
    final float MAJOR_TICK_GAP = 
      smallFontTextBoxFactory.get(formatTime(maxTimeToShow)).getWidth(g)+20;
    
    double[] d = getTickPlacement();
    double minorTickSpacing = d[1];
    double majorTickSpacing = d[0];
    // Scans from the 1-second spacing towards coarser ones and takes the first whose pixel width
    // reaches the gap, with the next finer spacing as minor; e.g. at 20 px/s and a 60 px gap, 1 s
    // gives 20 and 5 s gives 100, so major 5 s and minor 1 s.
    for (int a=d.length-2; a>=1; a--) {
      float x1 = getXForTime(d[a]);
      float x2 = getXForTime(2*d[a]);
      if (x2 - x1 >= MAJOR_TICK_GAP) {
        minorTickSpacing = d[a+1];
        majorTickSpacing = d[a];
        break;
      }
    }
    
    LinearFunction f = (LinearFunction)timeline.getClientProperty(TIME_TO_X_FUNCTION);
    if (f==null) f = createDefaultFunction();
    
    int finalX = rowBounds.x+rowBounds.width;
    // First major tick is the time at the left inset rounded to the nearest multiple of the major
    // spacing.
    double time = (long)(f.evaluateInverse(insets.left)/majorTickSpacing+0.5)*majorTickSpacing;
    int x = (int)(getXForTime(time)+0.5f);
    
    g.setColor(Color.gray);
    
    Rectangle2D r = new Rectangle2D.Float();
    
    // The loop ends once a major tick reaches the right edge of the row.
    while (x < finalX) {
      double minorTime = time;
      time += majorTickSpacing;    
      int x2 = x;
      int majorX = (int)(getXForTime(time)+0.5f);
      // Minor ticks step until they reach the next major tick, whose line is drawn separately
      // below.
      while (x2 < majorX) { 
        minorTime += minorTickSpacing;
        x2 = (int)(getXForTime(minorTime)+0.5f);
        // Only ticks inside the row are drawn: 2 pixels tall for minor ticks, 5 for major ones.
        if (x2 >= rowBounds.x && x2 <= rowBounds.x+rowBounds.width) {
          g.drawLine(x2, rowBounds.y+1, x2, rowBounds.y+2);
        }
      }
      
      if (majorX >= rowBounds.x && majorX <= rowBounds.x+rowBounds.width) {
        g.drawLine(majorX, rowBounds.y+1, majorX, rowBounds.y+5);
      }
      
      x = majorX;
      SimpleTextBox stb = smallFontTextBoxFactory.get(formatTime(time));
      float width = stb.getWidth(g)+5;
      r.setFrame(majorX-width/2f, rowBounds.y+6, width, rowBounds.height-6);
      // Labels that would stick out of the strip are skipped, not clipped.
      if (rowBounds.contains(r)) {
        stb.bounds = r;
        stb.draw(g, false, false);
      }
    }
  }
  
  /**
   * Builds h:mm:ss.cc, dropping hours and minutes while zero; e.g. 3725.5 gives 1:02:05.50 and
   * 7.25 gives 7.25, with hundredths truncated.
   */
  public String formatTime(double time) {
    double ms = time % 1;
    int s = (int)(time-ms+0.5) % 60;
    int min = (int)(time-s-ms + 0.5) / 60;
    int hr = 0;
    if (min >=60) {
      hr = min / 60;
      min -= hr*60;
    }
    StringBuffer sb = new StringBuffer();
    if (hr > 0) {
      sb.append(Integer.toString(hr));
      sb.append(':');
    }
    if (min > 0 || hr>0) {
      if (min < 10 && hr >0) {
        sb.append('0');
        sb.append(Integer.toString(min));
      } else {
        sb.append(Integer.toString(min));
      }
      sb.append(':');
    }
    if (s < 10 && sb.length() > 0) {
      sb.append('0');
      sb.append(Integer.toString(s));
    } else {
      sb.append(Integer.toString(s));
    }
    sb.append('.');
    int msi = (int)(ms*100);
    
    if (msi < 10) {
      sb.append('0');
      sb.append(Integer.toString(msi));
    } else {
      sb.append(Integer.toString(msi));
    }
        
    return sb.toString();
  }
  
  /**
   * Inverts the time-to-x function, creating and storing the default one if none is set; the
   * result has float precision.
   */
  public double getTimeForX(int x) {
    LinearFunction f = (LinearFunction)timeline.getClientProperty(TIME_TO_X_FUNCTION);
    if (f == null) {
      f = createDefaultFunction();
    }
    return (float)f.evaluateInverse(x);
  }
  
  /**
   * Evaluates the time-to-x function, creating and storing the default one if none is set.
   */
  public float getXForTime(double time) {
    LinearFunction f = (LinearFunction)timeline.getClientProperty(TIME_TO_X_FUNCTION);
    if (f == null) {
      f = createDefaultFunction();
    }
    return (float)f.evaluate(time);
  }
  /**
   * Walks rows in display order and returns the model index; e.g. y=50 with thumb 14 and top inset
   * 5 leaves 31, past the 20-pixel first displayed row, so the second displayed row wins; -1 above
   * or below the rows.
   */
  public int getTrackForY(int y) {
    y -= getThumbHeight() + insets.top;
    if (y < 0) return -1;
    int h;
    if (timeline.isInverted()) {
      for (int i=timeline.getTrackCount()-1; i>=0; i--) {
        h = getTrackHeight(timeline.getTimelineTrack(i));
        if (y < h) {
         return i;
        }
        y -= h;
      }
    } else {
      for (int i=0; i<timeline.getTrackCount(); i++) {
        h = getTrackHeight(timeline.getTimelineTrack(i));
        if (y < h) {
         return i;
        }
        y -= h;
      }
    }
    return -1;
  }
  
  /**
   * Height the thumb images were built for; -1 forces a build on first use.
   */
  private transient int cachedThumbHeight = -1;
  private transient BufferedImage thumbImg;
  private transient BufferedImage pressedThumbImg;
  private transient SimpleTextBoxFactory smallFontTextBoxFactory;
  
  /**
   * Builds and caches a pentagon, a bar with a point at the bottom centre, 2*minI+1 pixels wide; a
   * height change returns both cached images to ImageUtilities.
   */
  protected BufferedImage getThumbImage(int height, boolean isPressed) {
    if (cachedThumbHeight != height) {
      if (thumbImg != null) {
        ImageUtilities.checkinImage(thumbImg);
      }
      if (pressedThumbImg != null) {
        ImageUtilities.checkinImage(pressedThumbImg);
      }
      thumbImg = pressedThumbImg = null;
      cachedThumbHeight = height;
    }
    
    int minI = Math.min(insets.left, insets.right);
    Graphics2D g; 
    BufferedImage bi;
    if (isPressed) {
      if (pressedThumbImg != null) return pressedThumbImg;
      pressedThumbImg = ImageUtilities.checkoutImage(minI*2+1, height, BufferedImage.TYPE_INT_ARGB, true);
      g = pressedThumbImg.createGraphics();
      
      bi = pressedThumbImg;
    } else {
      if (thumbImg != null) return thumbImg;
      thumbImg = ImageUtilities.checkoutImage(minI*2+1, height, BufferedImage.TYPE_INT_ARGB, true);
      g = thumbImg.createGraphics();
      bi = thumbImg;
    }
    
    GeneralPath p = new GeneralPath();
    p.moveTo(0, height-minI);
    p.lineTo(0, 1);
    p.lineTo(2* minI, 1);
    p.lineTo(2* minI, height-minI);
    p.lineTo(minI, height);
    p.lineTo(0, height-minI);
    
    g.setRenderingHints(VisualComponent.qualityHints);
    
    if (isPressed) {
      g.setColor(Color.darkGray);
      g.fill(p);
      g.setColor(Color.gray);
      g.draw(p);
    } else {
      g.setColor(Color.gray);
      g.fill(p);
      g.setColor(Color.darkGray);
      g.draw(p);
    }
    
    g.dispose();
    
    return bi;
  }
  
  /**
   * With insets of 5 the image is 11 wide, so the centre is 11/2 - 1 = 4.5.
   */
  public float getThumbImageCenter(int height, boolean isPressed) {
    return getThumbImage(height, isPressed).getWidth()/2f-1;
  }
  
  /**
   * Draws the thumb centred on the selected time's x, a vertical line from the strip's bottom
   * through all rows, and optionally the time label beside it.
   */
  public void paintThumb(Graphics2D g, Rectangle rowBounds) {
    BufferedImage img = getThumbImage(rowBounds.height, thumbIsSelected);
    
    float dx = getXForTime(selectedTime);
    dx -= getThumbImageCenter(rowBounds.height, thumbIsSelected);
    g.translate(dx,0);
    g.drawImage(img, 0, rowBounds.y, null);
    g.translate(-dx,0);
    
    int x = (int)(getXForTime(selectedTime)+0.5f);
    
    // The line is pulled back to the last pixel of the strip so it stays visible at the right
    // edge.
    if (x > rowBounds.x + rowBounds.width - 1) {
      x = rowBounds.x + rowBounds.width - 1;
    }
    
    {
      g.drawLine(x, rowBounds.y + rowBounds.height, x, rowBounds.y + 
        rowBounds.height + this.getTrackHeights());
    }
    
    if (timeline.isPaintingThumbTime()) {
      
      if (smallFontTextBoxFactory == null) {
        smallFontTextBoxFactory = new SimpleTextBoxFactory("Default", 11f, Color.black, true, true);
      }
      
      SimpleTextBox stb = smallFontTextBoxFactory.get(formatTime(selectedTime));
      if (stb==null) {
        stb = new SimpleTextBox("Default", getTicksAndLabelsHeight()-3, "0", Color.black, true);
      }
      
      // Paint the time label near the thumb. bounds it so it doesn't go off
      // the screen.
      float width = stb.getWidth(g);
      int minI = Math.min(insets.left, insets.right);
      stb.bounds = new Rectangle2D.Float(x+minI + 3, rowBounds.y - 1, width + 3, rowBounds.height);
      // The label's left and right ends are tested at mid-height; if either falls outside, it
      // flips to the left of the line.
      if (!rowBounds.contains(stb.bounds.getX(), rowBounds.y+rowBounds.height/2) ||
          !rowBounds.contains(stb.bounds.getX()+stb.bounds.getWidth(), rowBounds.y+rowBounds.height/2)) {
        float rectWidth = width + 3;
        stb.bounds = new Rectangle2D.Float(x-minI-3-rectWidth, rowBounds.y - 1, 
          rectWidth, rowBounds.height);
      }
      stb.draw(g, false, false);
    }
  }
  
  PropertyChangeListener propertyListener = new PropertyChangeListener() {
    // Events from other threads are re-posted to the event dispatch thread and handled there.
    public void propertyChange(final PropertyChangeEvent e) {
      if (!SwingUtilities.isEventDispatchThread()) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            propertyChange(e);
          }
        });
        return;
      }
      
      String name = e.getPropertyName();
      if (name.equals("paint thumb time")) {
        repaintThumb(selectedTime);
        
      } else if (name.equals("timeline zoom")) {
        notifyTimeChanged();
      
      } else if (name.equals("fps property")) {
        
        timeline.repaint();
      
      } else if (name.equals("track count property")) {
        // change the height of the scroll view
        
        timeline.revalidate();
        
      } else if (name.equals("selected time")) {
        // Refreshes the local copy before repainting so the thumb draws at the new time.
        selectedTime = (float)timeline.getSelectedTime();
        
        LinearFunction f = (LinearFunction)timeline.getClientProperty(TIME_TO_X_FUNCTION);
        if (f != null) {
          // Called for its side effect: proofFunction stores a mapping that keeps the new selected
          // time on screen.
          f = proofFunction(f);
        }
        
        // Repainting both the old and the new positions erases the old thumb; both values must be
        // Numbers.
        repaintThumb( ((Number)e.getOldValue()).floatValue() );
        repaintThumb( ((Number)e.getNewValue()).floatValue() );
        
      } else if (name.equals(TIME_TO_X_FUNCTION)) {
        // Ignores the property change caused by notifyTimeChanged's own putClientProperty,
        // stopping recursion.
        if (inNotification > 0) return;
        
        LinearFunction oldF = (LinearFunction)e.getOldValue();
        LinearFunction newF = (LinearFunction)e.getNewValue();
        if (oldF != null && newF != null && oldF.equals(newF)) {
          // dont do anything
        } else {
          notifyTimeChanged();
        }
      }
    }
  };
  
  private int inNotification = 0;
  
  /**
   * Rebuilds the mapping so the selected time stays at its current x, or the centre when there is
   * no function yet, with a slope set by zoom; e.g. width 610 gives minWidth 600, and 10 s at 30
   * fps and tick length 4 gives maxWidth 1200, so zoom 0.5 gives 900 px and 90 px/s.
   */
  public void notifyTimeChanged() {
    inNotification++;
    try {
      makeTracksDirty();
      makeTicksAndLabelsDirty();
      float newZoom = timeline.getZoom();
      double duration = timeline.getDuration();
      // A zero duration is treated as 1 second so the slope division stays finite.
      if (duration==0) duration =1;
      
      LinearFunction f = (LinearFunction)timeline.getClientProperty(TIME_TO_X_FUNCTION);
      int oldX;
      if (f == null) {
        oldX = timeline.getWidth()/2;  
      } else {
        oldX = (int)( f.evaluate(selectedTime) + 0.5 );
      }
      
      float minWidth = (timeline.getWidth()-insets.left-insets.right);
      float maxWidth = (float)(duration * timeline.getFPS() * timeline.getTickLength());
      float realWidth = (1-newZoom)*minWidth + newZoom * maxWidth;
      // The whole duration never spans less than the visible width.
      if (realWidth < minWidth) realWidth = minWidth;
      
      float slope = (float)(realWidth / duration);
      f = new LinearFunction(selectedTime, oldX, selectedTime + 5, oldX + slope*5);
    
      f = proofFunction(f);
      timeline.putClientProperty(TIME_TO_X_FUNCTION, f);
        
      timeline.repaint();
    } finally {
      // The counter is decremented even if rebuilding throws, so later function changes are not
      // ignored.
      inNotification--;
    }
  }
  
  /**
   * Repaints a band around the thumb from the top inset down to the tick strip, wide enough for an
   * estimated 12 pixels per label character on each side.
   */
  public void repaintThumb(float time) {
    int h = timeline.getHeight()-insets.top-insets.bottom-getTicksAndLabelsHeight();
    int w = formatTime(time).length()*12;
    int x = (int)(getXForTime(time)+0.5f);
    Rectangle r = new Rectangle(x-w, insets.top-1, 2*w, h+1);
    timeline.repaint(r);
  }
  
  /**
   * Same slope as notifyTimeChanged, but anchors the selected time at the component's centre, and
   * stores the result so later calls reuse it.
   */
  private LinearFunction createDefaultFunction() {
    float duration = (float)timeline.getDuration();
    if (duration==0) duration =1;
    float zoom = timeline.getZoom();
    float minWidth = (timeline.getWidth()-insets.left-insets.right);
    float maxWidth = duration * timeline.getFPS() * timeline.getTickLength();
    
    float realWidth = (1-zoom)*minWidth + zoom * maxWidth;
    if (realWidth < minWidth) realWidth = minWidth;
    
    float slope = realWidth / duration;
    LinearFunction f = new LinearFunction(selectedTime, timeline.getWidth()/2, 
      selectedTime+5, timeline.getWidth()/2 + slope*5);
      
    f = proofFunction(f);
    timeline.putClientProperty(TIME_TO_X_FUNCTION, f);
    
    return f;
  }
  
  /**
   * First re-anchors the selected time 50 pixels inside an edge when it lies closer to that edge,
   * then re-anchors time 0 at the left inset or the duration at the right edge when the view runs
   * past either end; the second step wins.
   */
  private LinearFunction proofFunction(LinearFunction f) {
    int right = timeline.getWidth() - insets.right;
    
    int x;
    float slope;
    float duration = (float)timeline.getDuration();
    if (duration==0) duration =1;
    
    // Keeps the selected time on screen, then keeps the visible range
    // within 0 and the duration.
    
    x = (int)(f.evaluate(selectedTime)+.5);
    // E.g. width 610 gives right 605; a selected x of 40 is under 55, so the selected time is
    // moved to x = 55.
    if (x < insets.left+50) {
      // DO THIS IF THE SELECTED TIME IS NOT VISIBLE ON THE LEFT.
    
      // calculate a new function where the selected time is at the left.
      float zoom = timeline.getZoom();
      float minWidth = (timeline.getWidth()-insets.left-insets.right);
      float maxWidth = duration * timeline.getFPS() * timeline.getTickLength();
      float realWidth = (1-zoom)*minWidth + zoom * maxWidth;
      if (realWidth < minWidth) realWidth = minWidth;
      slope = realWidth / duration;
      f = new LinearFunction(selectedTime, insets.left+50, selectedTime+2, 
        insets.left + 50 + 2*slope);
    } else if (x > right-50) {
      // DO THIS IF THE SELECTED TIME IS NOT VISIBLE ON THE RIGHT.
    
      // calculate a new function where the selected time is at the right.
      float zoom = timeline.getZoom();
      float minWidth = (timeline.getWidth()-insets.left-insets.right);
      float maxWidth = duration * timeline.getFPS() * timeline.getTickLength();
      float realWidth = (1-zoom)*minWidth + zoom * maxWidth;
      if (realWidth < minWidth) realWidth = minWidth;
      slope = realWidth / duration;
      f = new LinearFunction(selectedTime, right-50, selectedTime+2, 
        right-50 + 2*slope);
    }
    
    if (f.evaluateInverse(insets.left) < 0) {
      // DO THIS IF MINIMUM IS NOT VISIBLE
      
      // calculate the new function where the minimum is at the beginning
      float zoom = timeline.getZoom();
      float minWidth = (timeline.getWidth()-insets.left-insets.right);
      float maxWidth = duration * timeline.getFPS() * timeline.getTickLength();
      float realWidth = (1-zoom)*minWidth + zoom * maxWidth;
      if (realWidth < minWidth) realWidth = minWidth;
      slope = realWidth / duration;
      f = new LinearFunction(0, insets.left, 5, insets.left + slope*5);
    } else if (f.evaluateInverse(right) > duration) {
      // DO THIS IF THE MAXIMUM IS NOT VISIBLE
      
      // calculate the new function where the maximum is at the end
      float zoom = timeline.getZoom();
      float minWidth = (timeline.getWidth()-insets.left-insets.right);
      float maxWidth = duration * timeline.getFPS() * timeline.getTickLength();
      float realWidth = (1-zoom)*minWidth + zoom * maxWidth;
      if (realWidth < minWidth) realWidth = minWidth;
      slope = realWidth / duration;
      f = new LinearFunction(duration, right, duration+5, right + slope*5);
    }
    
    // Storing the function fires a property change that propertyListener receives.
    timeline.putClientProperty(TIME_TO_X_FUNCTION, f);
    return f;
  }
  
  /**
   * Rubber-band rectangle in component coordinates, or null when none is being dragged.
   */
  Rectangle draggedRectangle = null;
  
  /**
   * True while the thumb strip is pressed; chooses the pressed thumb image.
   */
  boolean thumbIsSelected = false;
  MouseInputAdapter mouseListener = new TimelineMouseListener(this);
  
  /**
   *  Optional: returns if the tracks and entries that are selected go accross two or more tracks.
   * Returns false on error or if not sure.
   */
  protected boolean doesSelectionSpanAcrossTracks() {
    // Returns true as soon as two selected nodes have different parent tracks that are both shown
    // in the timeline.
    Object[] obj = selectionModel.getSelection();
    for (int a=0; a<obj.length; a++) {
      Object p = null;
      if (obj[a] instanceof TreeNode) {
        p = ((TreeNode)obj[a]).getParent();
      }
      if (p instanceof TimelineTrack) {
        for (int b=0; b<timeline.getTrackCount(); b++) {
          if (timeline.getTimelineTrack(b) == p) {
            for (int c=a+1; c<obj.length; c++) {
              Object p2 = null;
              if (obj[c] instanceof TreeNode) {
                p2 = ((TreeNode)obj[c]).getParent();
              }
              if (p2 instanceof TimelineTrack) {
                for (int d=0; d<timeline.getTrackCount(); d++) {
                  if (timeline.getTimelineTrack(d) == p2 && p != p2) {
                    return true;
                  }
                }
              }
            }
          }
        }
      }
    }
    return false;
  }
  
  //***** UI METHODS *****
  
  protected void selectTrackEntry(TimelineTrack track, int trackEntry, boolean isShiftDown) {
    // Shift toggles the entry, while a plain press replaces the selection only when the entry is
    // not already selected, so pressing a selected entry keeps the group for dragging.
    if (selectionModel == null) return;
    
    Object obj = track.getChildAt(trackEntry);
    Object[] array = new Object[] { obj };
    
    if (isShiftDown) {
      if (selectionModel.contains(array)) {
        selectionModel.removeObjects(array);
      } else {
        selectionModel.addObjects(array);
      }
    } else if (!selectionModel.contains(array)) {
      selectionModel.setSelection(array);
    }
    
  }
  
  /**
   * Registers on the given component the same listeners that uninstallUI removes.
   */
  public void installUI(JComponent c) {
    c.addPropertyChangeListener(propertyListener);
    c.addMouseListener(mouseListener);
    c.addMouseMotionListener(mouseListener);
    c.addFocusListener(focusListener);
    c.addComponentListener(componentListener);
    super.installUI(c);
  }
  
  ComponentListener componentListener = new ComponentListener() {
    public void componentHidden(ComponentEvent e) {
    }
    // Moving or resizing changes the visible width and edge positions, so the mapping is rebuilt.
    public void componentMoved(ComponentEvent e) {
      notifyTimeChanged();
    }
    public void componentResized(ComponentEvent e) {
      notifyTimeChanged();
    }
    public void componentShown(ComponentEvent e) {
    }
  };
  
  FocusListener focusListener = new FocusListener() {
    // Repaint so the focus ring appears or disappears.
    public void focusGained(FocusEvent e) {
    timeline.repaint();
    }
    public void focusLost(FocusEvent e) {
    timeline.repaint();
    }
  };
  
  public void uninstallUI(JComponent c) {
    c.removePropertyChangeListener(propertyListener);
    c.removeMouseListener(mouseListener);
    c.removeMouseMotionListener(mouseListener);
    c.removeFocusListener(focusListener);
    c.removeComponentListener(componentListener);
    super.uninstallUI(c);
  }
  
  
  /**
   * Tick spacings in seconds, from one day down to one frame; paintTicksAndLabels needs them
   * coarsest first and uses each entry's neighbour as the minor spacing.
   */
  public double[] getTickPlacement() {
    return new double[] {
      86400, 43200, 21600, 3600,
      1800, 600, 300, 60, 30, 10, 5, 1, (double)1 / timeline.getFPS()
    };
  }
  
  /**
   * Returns the first child of the row under the point whose start-to-end range, both ends
   * inclusive, contains the point's time.
   */
  public TreeNode getEntryAtPoint(int x, int y) {
    int i = getTrackForY(y);
    if (i == -1) return null;
    TimelineTrack t = timeline.getTimelineTrack(i);
    if (t == null) return null;
    double time = getTimeForX(x);
    for (int a=0; a<t.getChildCount(); a++) {
      double t1 = t.getStartTimeOfChild(a);
      double t2 = t1 + t.getDurationOfChild(a);
      if (t1 <= time && time <=t2) {
        return t.getChildAt(a);
      }
    }
    return null;
  }

  /**
   * 50% source-over composite used to dim entries while they are being dragged.
   */
  private AlphaComposite translucent = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
  /**
   * Key under which each SelectableTreeNode track stores its row cache.
   */
  private static final String CACHED_IMAGE_KEY = "timeline ui cached image key";

  /**
   * trackNumber is the index of the track in the timeline.
   */
  private void renderTrack(Graphics2D g, int trackNumber, Rectangle rowBounds) {
    // SelectableTreeNode tracks are painted once into an image stored on the track and then
    // blitted; other tracks are painted directly on every call.
    TimelineTrack t2 = timeline.getTimelineTrack(trackNumber);
    if (t2 instanceof SelectableTreeNode) {
      SelectableTreeNode s = (SelectableTreeNode)t2;
      CachedImage c = (CachedImage)s.getTransientValue(CACHED_IMAGE_KEY);
      
      if (c == null || c.img == null || !c.isValid(rowBounds)) {
        if (c == null) {
          c = new CachedImage();
        } 
        if (c.img != null) {
          ImageUtilities.checkinImage(c.img);
        }
        
        // Painting into bounds one pixel narrower, and one pixel shorter for the last displayed
        // row, keeps the outline stroke inside the image.
        c.rowBounds = (Rectangle)rowBounds.clone();
        c.rowBounds.width--;
        if ((trackNumber == 0 && timeline.isInverted()) || (trackNumber == timeline.getTrackCount()-1 && !timeline.isInverted())) {
          c.rowBounds.height--;
        }
        // The image has the full row size even though the painted bounds are shrunk.
        c.img = ImageUtilities.checkoutImage(rowBounds.width, rowBounds.height, BufferedImage.TYPE_INT_ARGB, true);
        // Records the function the row is painted with so isValid notices later changes.
        c.f = (LinearFunction)timeline.getClientProperty(TIME_TO_X_FUNCTION);
        Graphics2D g2 = c.img.createGraphics();
        g2.translate(-rowBounds.x, -rowBounds.y);
        paintTrack(g2, trackNumber, c.rowBounds);
        g2.dispose();
        // Storing the unshrunk bounds makes isValid compare equal to what paint passes next time.
        c.rowBounds = (Rectangle)rowBounds.clone();
        s.setTransientValue(CACHED_IMAGE_KEY, c);
      }
      g.drawImage(c.img, rowBounds.x, rowBounds.y, null);
      
    } else {
      paintTrack(g, trackNumber, rowBounds);
    }
  }
  
  private Color trackBackgroundColor = new Color(191, 220, 218);
  private Color audioBackgroundColor = new Color(204, 207, 218);
  
  public Color getTrackBackgroundColor(int trackNumber) {
    if (timeline.getTimelineTrack(trackNumber) instanceof AudioTrack) {
      return audioBackgroundColor;
    }
    return trackBackgroundColor;
  }
  
  /**
   * Fills and outlines the row, clips to its interior, draws each non-empty entry clamped to the
   * insets, then darkens the selected time range.
   */
  public void paintTrack(Graphics2D g, int trackNumber, Rectangle rowBounds) {
    TimelineTrack t2 = timeline.getTimelineTrack(trackNumber);
      g.setColor(getTrackBackgroundColor(trackNumber));
      g.fill(rowBounds);
      g.setColor(Color.darkGray);
      g.draw(rowBounds);
    
    Shape oldClip = g.getClip();

    g.clipRect(rowBounds.x+1, rowBounds.y, rowBounds.width-1, rowBounds.height);
    
    Object entry = null;
    for (int a=0; a<t2.getChildCount(); a++) {
      double start = t2.getStartTimeOfChild(a);
      double duration = t2.getDurationOfChild(a);
      // Zero-length entries are skipped entirely.
      if (duration == 0) continue;
      if (selectionModel != null) {
        entry = t2.getChildAt(a);
      }
      
      boolean selected;
      if (selectionModel != null && selectionModel.contains(new Object[] { entry })) {
        selected = true;
      } else selected = false;
      double end = t2.getDurationOfChild(a)+start;
      
      int x = (int)(getXForTime(start)+0.5f);
      int x2 = (int)(getXForTime(end)+0.5f);
      if (x < insets.left) x = insets.left; 
      if (x2 > timeline.getWidth() - insets.right) x2 = timeline.getWidth() - insets.right;
      int w = x2-x;
      Rectangle r = new Rectangle(x, rowBounds.y, w, rowBounds.height);
      
      // Entries entirely outside the insets end up with zero or negative width and are not drawn.
      if (w > 0) {
        paintEntry(g, t2, a, entry, r, selected);
        
        // While dragging, the original of each dragged entry is covered with half-transparent
        // background so it looks faded.
        if (entry != null && draggedObjects.contains(entry) && draggedTimeDisplacement != 0) {
          g.setColor(getTrackBackgroundColor(trackNumber));
          Composite oldComposite = g.getComposite();
          g.setComposite(translucent);
          g.fillRect(r.x, r.y+1, r.width, r.height-1);
          g.setComposite(oldComposite);
        }
      }
    }
    
    if (timeline.isTimeSelectionEnabled()) {
      Color c = new Color(0,0,0,100);
      int x1 = (int)( getXForTime(timeline.getSelectionStartTime()) + 0.5f);
      int x2 = (int)( getXForTime(timeline.getSelectionEndTime()) + 0.5f);
      int t = x1;
      // The selection's start and end may come in either order.
      x1 = Math.min(x1, x2);
      x2 = Math.max(t, x2);
      
      Rectangle r = new Rectangle(x1, rowBounds.y, x2-x1, rowBounds.height);
      
      g.setColor(c);
      g.fillRect(r.x, r.y, r.width, r.height);
      
    }
    
    // Restores the caller's clip, which clipRect above narrowed.
    g.setClip(oldClip);
  }
  
  /**
   * Indices 0 to 4 are the unselected palette and 5 to 9 the selected one; paintEntry adds 5 when
   * selected.
   */
  private Color[] audioEntryColor = new Color[] { 
      new Color(191, 203, 251), new Color(171, 185, 234), 
      new Color(159, 172, 217), new Color(147, 160, 202), 
      new Color(141, 147, 171), new Color(47, 48, 60), 
      new Color(56, 60, 76), new Color(68, 70, 92), 
      new Color(74, 78, 106), new Color(94, 98, 130) };
    
  private Color[] defaultEntryColor = new Color[] { 
      new Color(190, 255, 247), new Color(172, 240, 241), 
      new Color(159, 217, 218), new Color(153, 199, 199), 
      new Color(139, 182, 184), new Color(47, 60, 60), 
      new Color(56, 76, 74), new Color(68, 92, 92),
      new Color(74, 106, 105), new Color(92, 127, 127) };

  /**
   * Entries whose class name contains "Audio" get the audio palette; null entries get the default
   * one.
   */
  public Color[] getEntryColors(Object entry) {
    if (entry != null && (entry.getClass().getName().indexOf("Audio") != -1)) {
      return audioEntryColor;
    }
    return defaultEntryColor;
  }
  
  /**
   * Fills the block, draws a bezel from the palette, then draws the icon and name when they fit,
   * or only a centred icon when the name does not.
   */
  protected void paintEntry(Graphics2D g, TimelineTrack track, int child, 
      Object entry, Rectangle r, boolean selected) {
    
    Color[] c = getEntryColors(entry);
    
    int offset = 0;
    
    if (selected) {
      offset = 5;
    }
    
    g.setColor(c[2+offset]);
    g.fillRect(r.x, r.y+1, r.width, r.height-1);
    
    BasicGraphicsUtils.drawBezel(g, r.x+1, r.y+1, r.width-1, r.height-1,
      false, false, c[3+offset], c[4+offset], c[1+offset], c[0+offset]);
      
    // Entries 10 pixels wide or less, or not Nameable, get no label.
    if (r.width > 10 && entry instanceof Nameable) {
      
      if (smallFontTextBoxFactory == null) {
        smallFontTextBoxFactory = new SimpleTextBoxFactory("Default", 11f, Color.black, true, true);
      }
      
      SimpleTextBox stb = smallFontTextBoxFactory.get( ((Nameable)entry).getName() );
      
      // Draw the icon and name if both fit, otherwise only the icon.
      float textWidth = stb.getWidth(g);
      int totalIconWidth = 0;
      Icon i = timeline.getIconForEntry((TreeNode)entry);
      
      if (i != null) totalIconWidth = i.getIconWidth() + 8;
      if (textWidth + 10 + totalIconWidth < r.width) {
        if (selected) {
          stb.setColor(Color.white);
        } else {
          stb.setColor(Color.black);
        }
        
        stb.setVerticalAlignment(0.5f);
        if (i == null) {
          stb.bounds = r;
        } else {
          // Offset from the block's left edge that centres the combined icon and text.
          float farLeft = (float)(r.getWidth()/2  - textWidth/2f - totalIconWidth/2f);
          int iconX = (int)(r.getX() + farLeft + 4.5);
          int iconY = (int)(r.getY() + r.getHeight()/2 -i.getIconHeight()/2 + 0.5);
          i.paintIcon(timeline, g, iconX, iconY);
          stb.bounds = new Rectangle2D.Float((float)(farLeft+r.getX()), (float)(r.getY()), 
              totalIconWidth*2 + textWidth, (float)(r.getHeight()));
        }
        stb.draw(g, false, false);
        // Colour and alignment are reset after drawing so later uses of this box start black and
        // top-aligned.
        stb.setColor(Color.black);
        stb.setVerticalAlignment(0.0f);
      
      } else if (i != null && totalIconWidth < r.width) {
        int iconX = (int)(r.getX() + r.getWidth()/2 -i.getIconWidth()/2 + 0.5);
        int iconY = (int)(r.getY() + r.getHeight()/2 -i.getIconHeight()/2 + 0.5);
        i.paintIcon(timeline, g, iconX, iconY);
      }
    }
  }
}
