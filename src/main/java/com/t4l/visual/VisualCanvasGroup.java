package com.t4l.visual;

import com.t4l.UserCancelledException;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasMultipleFills;
import com.t4l.awt.HasOptionalFill;
import com.t4l.doc.Assignable;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.timeline.TimelineTrack;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.util.Strings;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.TreeNode;

/**
 * VisualCanvasGroup is a class that provides a Vector-like interface for
 * VisualCanvas collections.  In particular, this class assists a user in
 * finding properties of a group of canvases, such as the total duration.
 */
public class VisualCanvasGroup extends VectorSelectableNode
  implements Assignable, Fillable, HasOptionalFill, HasMultipleFills, java.io.Serializable, TimelineTrack {
  /**
   * Creates an empty canvas group that will accept or deny
   * other canvas groups.
   * @param acceptsCanvasGroups if True,then canvas groups can be added
   *                           to this container.
   */
  public VisualCanvasGroup(boolean acceptsCanvasGroups) {
    setAcceptsCanvasGroups(acceptsCanvasGroups);
    addVCGListDataListener();
  }

  /**
   * Returns an iterator for the VisualCanvasGroup. Use this method to
   * traverse through all the nested canvases.
   * @return the iterator.
   */
  public java.util.Iterator getCanvasIterator() {
    return new VCGIterator(this);
  }
  /**
   * Returns the canvas at the given time (if one is at that time).
   * @param time which time the canvas occurs at.
   * @return VisualCanvas which occurs at the given time.  May return
   * null if no canvas occurs at that time (i.e., it returns a canvas
   * based on the timeline starting at 0).
   */
  public VisualCanvas getCanvasAtTime(double time) {
    // Each child's duration is subtracted from the time, so a nested group is queried with a time
    // relative to its own start. Example: durations 2 and 3 with time 4 gives 4-2=2, which falls
    // inside the second child.
    for(int i = 0;i < getRealChildCount();i++) {
      Object obj = getChildAt(i);
      float duration;
      if(obj instanceof VisualCanvas) {
        duration = ((VisualCanvas)obj).getDuration();
        if(time < duration)
          return (VisualCanvas)obj;
      } else {
        duration = ((VisualCanvasGroup)obj).getDuration();
        if(time < duration)
          return ((VisualCanvasGroup)obj).getCanvasAtTime(time);
      }
      // Once the time is past every child, the loop ends and null is returned.
      time-=duration;
    }
    return null;
  }

  /**
   * Returns the duration of the child at the given index.
   * @return double duration of child at that index.
   */
  public double getDurationOfChild(int index) {
    Object obj = getChildAt(index);
    if(obj instanceof VisualCanvas)
      return ((VisualCanvas)obj).getDuration();
    if(obj instanceof VisualCanvasGroup) {
      return ((VisualCanvasGroup)obj).getDuration();
    }
    if(obj == null) {
      throw new NullPointerException("Null child found at index "+index+".  getChildCount()="+getChildCount());
    }
    throw new RuntimeException("Unexpected child of class "+obj.getClass().getName());
  }
  public boolean isFillActive() {
    if(getCanvasCount() == 0)
      return false;
    // With no canvases the fill is treated as off; otherwise the first canvas stands for the whole
    // group.
    return getCanvas(0).isFillActive();
  }
  public void setFillActive(boolean fillActive) {
    VisualCanvas vc[] = getCanvases();
    for(int i = 0;i < vc.length;i++)
      vc[i].setFillActive(fillActive);
  }



  public java.awt.Paint getFill() {
    if(getCanvasCount() == 0) {
      // With no canvases, white is returned.
      return java.awt.Color.white;
    }
      return getCanvas(0).getFill();
  }
  public void setFill(java.awt.Paint paint) {
    VisualCanvas vc[] = getCanvases();
    for(int i = 0;i < vc.length;i++)
      vc[i].setFill(paint);
  }

  /**
   * Returns the start time of the child at the given index.
   * That is, the duration of all children occurring prior to
   * this child.
   * @return double start time of child at that index.
   */
  public double getStartTimeOfChild(int index) {
    double sum = 0;
    // This walks all earlier children, so the cost grows with the index.
    for(int i = 0;i <= index-1;i++)
      sum+=getDurationOfChild(i);
    return sum;
  }
  /**
   * Writes a version number, the nesting flag and then the object data.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws IOException {
    // Format version; readObject reads this value and ignores it.
    out.writeFloat(1.0f);
    out.writeBoolean(acceptsCanvasGroups());
    super.writeObjectData(out);
  }
  /**
   * Reads the data written by writeObject() and resets the cached values.
   */
  private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
    // The lock and cached values are transient, so they must be rebuilt before the data is read;
    // otherwise proofID and the caches would see a null lock or zero values.
    assignLock = new Object();
    in.readFloat(); // version
    setAcceptsCanvasGroups(in.readBoolean());
    cachedDuration = -1.0f;
    cachedCanvasCount = -1;
    // The listener is added before the children are read, so any add events from reading reset the
    // caches.
    addVCGListDataListener();
    super.readObjectData(in);
  }
  public void clearThumbnails() {
    VisualCanvas canvases[] = getCanvases();
    for(int i = 0;i < canvases.length;i++) {
      canvases[i].clearThumbnails();
    }
  }
  /**
   * Iterates over all children canvases and calls cache on each.
   */
  public void cache() {
    for(int i = 0;i < getRealChildCount();i++) {
      Object obj = getChildAt(i);
      if(obj instanceof VisualCanvas) {
        ((VisualCanvas)obj).cache();
      } else if(obj instanceof VisualCanvasGroup) {
        ((VisualCanvasGroup)obj).cache();
      }
    }
  }
  /**
   * Iterates over all children canvases and calls uncache on each.
   */
  public void uncache() {
    for(int i = 0;i < getRealChildCount();i++) {
      Object obj = getChildAt(i);
      if(obj instanceof VisualCanvas) {
        ((VisualCanvas)obj).uncache();
      } else if(obj instanceof VisualCanvasGroup) {
        ((VisualCanvasGroup)obj).uncache();
      }
    }
  }

 /**
  * Create an VisualCanvasGroup from an XMLTag.  This parses the tag
  * recursively, instantiating VisualCanvases and VisualCanvasGroups along
  * the way.
  * @param tag the XMLTag describing this object.
  * @param resources the Hashtable of resources used to load the keys and
  *                  the inner canvases.
  * @param thumbnailSize if non-null, a thumbnail of this size is created
  *                      for each created VisualCanvas.
  * @param printErrors passed on to each created VisualCanvas.
  * @param pm if non-null, then the feedback monitor will have it's progress
  *           set as this object parses, and cancelling it aborts parsing.
  * @param tempFilter passed on to each created VisualCanvas.
  */
  public VisualCanvasGroup(XMLTag tag,Hashtable resources,Dimension thumbnailSize,boolean printErrors,FeedbackMonitor pm,ImageFilter tempFilter) {
    // The listener must be present before children are added, so the caches stay valid while
    // parsing.
    addVCGListDataListener();
    loadKeys(tag,resources);
    Vector kiddos = new Vector();
    if(pm != null && !pm.isIndeterminate()) {
      // Progress is set to this tag's offset from the root, and only while that offset is below
      // the monitor maximum.
      int offset = XMLTag.getOffsetFromRoot(tag);
      if(offset < pm.getMaximum()) {
        pm.setProgress(offset); // Update the progress at the beggining
        // of the chapter.
      }
    }

    for(int i = 0;i < tag.getTagCount();i++) {
      if(pm != null && pm.isCancelled()) {
        throw new com.t4l.UserCancelledException();
      }
      XMLTag c = tag.getTag(i);
      // Tags not named "child" (case-insensitive) are skipped here; loadKeys reads the keys above.
      if(c.getName().toLowerCase().equals("child")) {
        String type = c.getTag("type").getValue();
        if(type.equals("chapter")) {
          kiddos.add(new VisualCanvasGroup(c,resources,thumbnailSize,printErrors,pm,tempFilter));
        } else if(type.equals("canvas")) {
          VisualCanvas kiddo = new VisualCanvas(c,resources,printErrors,pm,tempFilter);
          if(thumbnailSize != null) {
            // The thumbnail is created to be stored, and its image is returned to the pool at
            // once.
            ImageUtilities.checkinImage(kiddo.getThumbnail(null,thumbnailSize,false));
          }
          kiddos.add(kiddo);
          kiddo.cache();
        } else {
          throw new IllegalArgumentException("Unexpected child type in the this chapter: \""+type+"\"");
        }
      }
    }
    // Children are collected first and added in one call, so a cancelled or failing parse leaves
    // this group empty.
    addAll(kiddos);
    if(pm != null && pm.isCancelled()) {
      throw new com.t4l.UserCancelledException();
    }
  }
  /**
   * Returns the type name used for this object in XML.  Each inner
   * element is read as either "chapter" or "canvas".
   * @return "chapter"
   */
  public String getXMLObjectType() {
    return "chapter";
  }
  /**
   * Return the number of canvases in this tree group, including all
   * possible CanvasGroups contained.
   */
  public int getCanvasCount() {
    // The cache counts as valid only when positive, so an empty group (count 0) is recomputed on
    // every call; -1 marks it stale after a change.
    if(cachedCanvasCount > 0)
      return cachedCanvasCount;
    int sum = 0;
    // Keep the previous size so a group whose canvases all report zero size does not lose a width
    // or height it already knew.
    int lastWidth = cachedWidth;
    int lastHeight = cachedHeight;
    cachedWidth = 0;
    cachedHeight = 0;
    for(int i = 0;i < getRealChildCount();i++) {
      Object obj = getChildAt(i);
      if(obj instanceof VisualCanvasGroup) {
        VisualCanvasGroup vcg = (VisualCanvasGroup)obj;
        sum+=vcg.getCanvasCount();
        if(vcg.cachedWidth > cachedWidth)
          cachedWidth = vcg.cachedWidth;
        if(vcg.cachedHeight > cachedHeight)
          cachedHeight = vcg.cachedHeight;
      } else if(obj instanceof VisualCanvas) {
        sum++;
        VisualCanvas vc = (VisualCanvas)obj;
        int w=vc.getWidth();
        int h=vc.getHeight();
        if(w > cachedWidth)
          cachedWidth = w;
        if(h > cachedHeight)
          cachedHeight = h;
      } else {
        throw new RuntimeException("The child at index "+i+
            " of this CanvasGroup ("+toString()+
            ") was not a CanvasGroup or a VisualCanvas.  It was a \""+
            obj.getClass().getName()+ "\"");
      }
    }
    cachedCanvasCount = sum;
    // Example: lastWidth 640, and the only child now reports width 0, so the cached width stays
    // 640 rather than dropping to 0.
    if(cachedWidth <= 0)
      if(lastWidth > 0)
        cachedWidth = lastWidth;
    if(cachedHeight <= 0)
      if(lastHeight > 0)
        cachedHeight = lastHeight;
    return sum;
  }
  /**
   * Return an array of all sub-canvases in this VisualCanvasGroup.  Note
   * that this array does not contain sub-groups... only the canvases
   * that are in the groups.
   */
  public VisualCanvas[] getAllCanvases() {
    int count = getCanvasCount();
    // An empty group gives null here, while getCanvases gives an empty array.
    if(count <= 0)
      return null;
    VisualCanvas canvases[] = new VisualCanvas[count];
    for(int i = 0;i < count;i++)
      canvases[i] = getCanvas(i);
    return canvases;
  }
  /**
   * Return the n-th canvas in this tree.  Can be used with getCanvasCount()
   * to iterate over each canvas in the object.
   */
  public VisualCanvas getCanvas(int i) {
    for(int ndx = 0;ndx < getRealChildCount();ndx++) {
      Object obj = getChildAt(ndx);
      // When i reaches 0, the current child is the target, or an inner group's first canvas; an
      // empty inner group is skipped and counted as zero below.
      if(i==0) {
        if(!(obj instanceof VisualCanvasGroup)) {
          if(obj instanceof VisualCanvas) {
            return (VisualCanvas)obj;
          } else {
            throw new RuntimeException("The child at index "+ndx+
                " of this CanvasGroup ("+toString()+
                ") was not a CanvasGroup or a VisualCanvas.  It was a \""+
                obj.getClass().getName()+ "\"");
          }
        } else { // Is a VCG, see if it has a kid
          VisualCanvasGroup c = (VisualCanvasGroup)obj;
          if(c.getCanvasCount() > 0)
            return ((VisualCanvasGroup)obj).getCanvas(0);
        }
      }
      if(obj instanceof VisualCanvasGroup) {
        int innerChildren = ((VisualCanvasGroup)obj).getCanvasCount();
        if(i < innerChildren)
          return ((VisualCanvasGroup)obj).getCanvas(i);
        // Step over all canvases nested in this group. Example: i=5 and an inner group with 3
        // canvases leaves i=2 for the siblings that follow.
        i-=innerChildren;
      } else if(obj instanceof VisualCanvas) {
        i--;
      } else {
        throw new RuntimeException("The child at index "+ndx+
            " of this CanvasGroup ("+toString()+
            ") was not a CanvasGroup or a VisualCanvas.  It was a \""+
            obj.getClass().getName()+ "\"");
      }
    }
    return null;
  }
  public boolean equals(Object obj) {
    if(!(obj instanceof VisualCanvasGroup))
      return false;
    if(obj == this)
      return true;
    VisualCanvasGroup cg = (VisualCanvasGroup)obj;
    if(cg.getRealChildCount() != getRealChildCount())
      return false;
    for(int i = 0;i < cg.getRealChildCount();i++) {
      if(!cg.getChildAt(i).equals(getChildAt(i)))
        return false;
    }
    return true;
  }
  /**
   * Copy this object and it's children.
   */
  public VisualCanvasGroup(VisualCanvasGroup cg) {
    this(cg,true);
  }
  /**
   * Copy this object, optionally cloning the children.
   * @param cloneChildren if TRUE, then the objects contained in the group
   * will be cloned using their virtual clone() objects.  If FALSE, all children
   * will simply be re-used.
   */
  public VisualCanvasGroup(VisualCanvasGroup cg,boolean cloneChildren) {
    addVCGListDataListener();
    assign(cg,cloneChildren);
  }
  private void addVCGListDataListener() {
    addListDataListener(
    new ListDataListener() {
      public void contentsChanged(ListDataEvent e) {
        javax.swing.tree.TreeNode n = VisualCanvasGroup.this;
        // Walk up through every enclosing group, because a change here alters the duration and
        // canvas count of each ancestor as well; the walk stops at the first parent that is not a
        // group.
        while(n instanceof VisualCanvasGroup) {
          VisualCanvasGroup vcg = (VisualCanvasGroup)n;
          vcg.cachedDuration = -1.0f;
          vcg.cachedCanvasCount = -1;
          n = n.getParent();
        }
      }
      public void intervalAdded(ListDataEvent e) {
        contentsChanged(e);
      }
      public void intervalRemoved(ListDataEvent e) {
        contentsChanged(e);
      }
    });

  }
  /**
   * Creates a VisualCanvasGroup from an animation.  Each frame of the animation
   * is converted into a VisualCanvas and added to this group.
   * @param animation the animation to convert to a VisualCanvasGroup.
   * @param monitor if non-null, the progress of this operation will be updated
   *                on this monitor.
   * @param canvasSize if non-null, the canvas size of each created VisualCanvas
   *                   will be this size.
   * @param playbackImages if TRUE, a thumbnail is created for each canvas
   *                       even if thumbSize is null.
   */
  public VisualCanvasGroup(com.t4l.animation.Animation animation,FeedbackMonitor monitor,Dimension canvasSize,Dimension thumbSize,Color background,boolean playbackImages) {
    this(true);
    if(canvasSize == null) {
      canvasSize = new Dimension(animation.getWidth(),animation.getHeight());
    }
    if(monitor != null) {
      monitor.setMaximum(animation.getFrameCount());
      monitor.setProgress(0);
      monitor.setIndeterminate(false);
    }
    // One pooled image is reused for every frame. It is cleared to transparent first so pixels
    // from earlier frames do not show through.
    java.awt.image.BufferedImage bi = ImageUtilities.checkoutImage(animation.getWidth(),animation.getHeight());
    for(int frame = 0;frame < animation.getFrameCount();frame++) {
      if(monitor != null) {
        if(monitor.isCancelled())
          throw new UserCancelledException();
        monitor.setProgress(frame);
      }
      // For each frame, create the necessary components:
      VisualCanvas vc = new VisualCanvas(Color.white,canvasSize.width,canvasSize.height);
      if(background == null) {
        vc.setFillActive(false);
      } else {
        vc.setFillActive(true);
        vc.setFill(background);
      }
      vc.setTimeScale(animation.getPreferredTimeScale());
      vc.setCadence(animation.getFrameLength(frame,animation.getPreferredTimeScale()));

      vc.setName(animation.getName()+" "+strings.get("VisualCanvasGroup.Frame")+" "+(frame+1));
      // Draw the image for this frame
      java.awt.Graphics2D g = bi.createGraphics();
      g.setComposite(java.awt.AlphaComposite.Clear);
      g.fillRect(0,0,bi.getWidth(),bi.getHeight());
      g.setComposite(java.awt.AlphaComposite.SrcOver);
      animation.paint(g,frame);
      g.dispose();
      // The flag passed is true when the frame has no alpha.
      VisualImage vi = new VisualImage(bi,!animation.isFrameAlphaEnabled(frame));
      vi.setName(animation.getName()+" "+strings.get("VisualCanvasGroup.Image")+" "+(frame+1));
      vc.add(vi,true);
      // thumbSize may be null here when only playbackImages is set.
      if(playbackImages || thumbSize != null)
        ImageUtilities.checkinImage(vc.getThumbnail(null,thumbSize,false));
      vc.cache(); // cache it

      add(vc);
    }
    ImageUtilities.checkinImage(bi);
    setName(animation.getName()+" "+strings.get("VisualCanvasGroup.Group"));
  }
  /**
   * Assigns the canvas group argument to this group.  Clones will be done
   * on all children within the group.
   */
  public void assign(Object obj) {
    assign(obj,true);
  }
  /**
   * Set this object to be a copy of the given VisualCanvasGroup object.
   */
  public void assign(Object obj,boolean shouldCloneChildren) {
    if(!(obj instanceof VisualCanvasGroup))
      throw new IllegalArgumentException("Illegal attempt to assign a VisualCanvasGroup from a "+obj.getClass().getName()+".");
    VisualCanvasGroup cg = (VisualCanvasGroup)obj;
    setAcceptsCanvasGroups(cg.acceptsCanvasGroups());
    // Existing children are removed before the copy; with cloneChildren false, the same child
    // objects are then shared with the source group.
    removeAll();


    // Only a group with no parent marks itself as the document root of the copied children.
    boolean thisIsRoot = (getParent() == null);

    Vector list;
     if(shouldCloneChildren) {
       list = new Vector();
       for(int i = 0;i < cg.getRealChildCount();i++) {
         VectorSelectableNode v = (VectorSelectableNode)cg.getChildAt(i);
         if(v instanceof VisualCanvas) {
           v = (VisualCanvas)((VisualCanvas)v).clone() ;
         } else if(v instanceof VisualCanvasGroup){
           v = (VisualCanvasGroup)((VisualCanvasGroup)v).clone(shouldCloneChildren) ;
         } else {
           v = (VectorSelectableNode)v.clone();
         }
         list.add(v);
         if(thisIsRoot)
           setRoot(this,v); // Fix the roots
       }
     } else {
       list = new Vector();
       if(thisIsRoot)
         for(int i = 0;i < cg.getRealChildCount();i++) {
           VectorSelectableNode v = (VectorSelectableNode)cg.getChildAt(i);
           setRoot(this,v); // Fix the roots
         }
       for(int i = 0;i < cg.getRealChildCount();i++) {
         list.add(cg.getChildAt(i));
       }
     }

      // While assigning, proofID() is skipped for this group.
      synchronized(assignLock) {
        assigning++;
        try {
          addAll(list);
        } finally {
          assigning--;
        }
      }
     // This runs after the children are added, so the remaining values of the source are copied
     // onto the group that now holds its children.
     assignValues(cg,false);
  }
  /**
   * Sets the root of all the children inside this object.
   * @param root the new root for all these children
   * @param obj the object which we are setting (only this child).
   */
  protected void setRoot(VectorSelectableNode root,VectorSelectableNode obj) {
    obj.setTransientValue("document root",root);
    for(int i = 0;i < obj.getRealChildCount();i++) {
      VectorSelectableNode n = (VectorSelectableNode)obj.getChildAt(i);
      setRoot(root,n);
    }
  }
  private transient Object assignLock = new Object();
  private transient int assigning = 0;
  protected boolean proofID(VectorSelectableNode root) {
    synchronized(assignLock) {
      if(assigning > 0)
        return false;
      return super.proofID(root);
    }
  }
  /**
   * Returns true, as this object can be a parent of chldren.
   * @ return true.
   */
  public boolean getAllowsChildren() {
    return true;
  }
  /**
   * Returns a new instance of a VisualCanvasGroup, a clone of this object.
   */
  public Object clone() {
    return new VisualCanvasGroup(this);
  }
  /**
   * Clones this object, optionally cloning its children.
   */
  public Object clone(boolean cloneChildren) {
    return new VisualCanvasGroup(this,cloneChildren);
  }
  /**
   * Returns TRUE if this object will allow canvas groups to be added.
   */
  public boolean acceptsCanvasGroups() {
    // Returns true when the value was never set.
    Boolean nested = (Boolean)getValue(ACCEPT_CANVAS_GROUPS_KEY);
    if(nested==null) {
      return true;
    }
    return nested.booleanValue();
  }
  /**
   * Sets if this VisualCanvasGroup accepts other sub-canvas groups as
   * children.
   */
  public void setAcceptsCanvasGroups(boolean accepts) {
    setValue(ACCEPT_CANVAS_GROUPS_KEY,new Boolean(accepts));
  }

  /**
   * Returns true if this object can accept the given child.  Returns false
   * if the child is the wrong type.
   * @return boolean true if the type is correct.
   */
  public boolean canAcceptChild(TreeNode node) {
    if(node instanceof VisualCanvas)
      return true;
    if(node instanceof VisualCanvasGroup && acceptsCanvasGroups())
      return true;
    return false;
  }
  public double getStartTimeOfGroup(VisualCanvasGroup vcg) {
    // The group itself starts at time 0.
    if(vcg == this)
      return 0;
    VectorSelectableNode p = (VectorSelectableNode)vcg.getParent();
    if(p == null) {
      throw new IllegalArgumentException("The group argument does not belong to this group.  (It has no parent.)");
    }
    // valid1 is set once this group is found among the ancestors. valid2 becomes false if any node
    // below this group is not a VisualCanvasGroup, because the summing loop casts each parent.
    boolean valid1 = false;
    boolean valid2 = true;
    if(!(p instanceof VisualCanvasGroup)) {
      valid2 = false;
    }
    if(p == this)
      valid1 = true;
    while(p != null)
    {
      p = (VectorSelectableNode)p.getParent();
      if(p == this) {
        valid1 = true;
      }
      if(!(p instanceof VisualCanvasGroup))
        if(!valid1)
          valid2 = false;
    }
    if(!valid1)
      throw new IllegalArgumentException("This group is not an ancestor of the canvas provided.");
    if(!valid2)
      throw new RuntimeException("This method does not work if the tree path of the canvas provided contains objects other than VisualCanvasGroups.");


    // Add the durations of earlier siblings at each level, moving up to this group. Example: the
    // target is the 2nd child of a group that is the 3rd child of this group, so the total is 1
    // sibling inside plus 2 siblings at the top.
    double sum = 0;
    VectorSelectableNode child = vcg;
    VisualCanvasGroup g = (VisualCanvasGroup)child.getParent();
    int i = g.getIndex(child);
    while(true) {
      for(int c = 0;c < i;c++) {
        Object obj = g.getChildAt(c);
        if(obj instanceof VisualCanvas) {
          sum+=((VisualCanvas)obj).getDuration();
        } else {
          sum+=((VisualCanvasGroup)obj).getDuration();
        }
      }
      if(g == this)
        break;
      child = g;
      g = (VisualCanvasGroup)g.getParent();
      if(g == null)
        throw new NullPointerException("Either the validation for this method is implemented wrong, or this tree structure was changed by another thread while performing this operation.");
      i = g.getIndex(child);
    }
    return sum;
  }
  /**
   * Returns the start time of the canvas, as it indexes into this group.
   * If the given canvas is not a child of this group, it will return an illegal argument exception.
   */
  public double getStartTimeOfCanvas(VisualCanvas vc) {
    VectorSelectableNode p = (VectorSelectableNode)vc.getParent();
    if(p == null) {
      throw new IllegalArgumentException("This canvas does not belong to this group.  (It has no parent.)");
    }
    boolean valid1 = false;
    boolean valid2 = true;
    if(!(p instanceof VisualCanvasGroup)) {
      valid2 = false;
    }
    if(p == this)
      valid1 = true;
    while(p != null)
    {
      p = (VectorSelectableNode)p.getParent();
      if(p == this) {
        valid1 = true;
      }
      if(!(p instanceof VisualCanvasGroup))
        if(!valid1)
          valid2 = false;
    }
    if(!valid1)
      throw new IllegalArgumentException("This group is not an ancestor of the canvas provided.");
    if(!valid2)
      throw new RuntimeException("This method does not work if the tree path of the canvas provided contains objects other than VisualCanvasGroups.");


    double sum = 0;
    VectorSelectableNode child = vc;
    VisualCanvasGroup g = (VisualCanvasGroup)child.getParent();
    int i = g.getIndex(child);
    while(true) {
      for(int c = 0;c < i;c++) {
        Object obj = g.getChildAt(c);
        if(obj instanceof VisualCanvas) {
          sum+=((VisualCanvas)obj).getDuration();
        } else {
          sum+=((VisualCanvasGroup)obj).getDuration();
        }
      }
      if(g == this)
        break;
      child = g;
      g = (VisualCanvasGroup)g.getParent();
      if(g == null)
        throw new NullPointerException("Either the validation for this method is implemented wrong, or this tree structure was changed by another thread while performing this operation.");
      i = g.getIndex(child);
    }
    return sum;
  }
  /*
   * This method returns the index of the VisualCanvas argument if it was
   * to count all canvases from its start to end.  For example, if this
   * group is full of other groups, and the argument is the only canvas
   * in this group, then this method would return "0" (to stand for
   * the only canvas in first place).
   * If the given canvas is not actually contained in this group hierarchy,
   * it will throw an IllegalArgumentException.
   */
  public int getIndexOfCanvas(VisualCanvas vc) {
    VectorSelectableNode p = (VectorSelectableNode)vc.getParent();
    if(p == null) {
      throw new IllegalArgumentException("This canvas does not belong to this group.  (It has no parent.)");
    }
    boolean valid1 = false;
    boolean valid2 = true;
    if(!(p instanceof VisualCanvasGroup)) {
      valid2 = false;
    }
    if(p == this)
      valid1 = true;
    while(p != null)
    {
      p = (VectorSelectableNode)p.getParent();
      if(p == this) {
        valid1 = true;
      }
      if(!(p instanceof VisualCanvasGroup))
        if(!valid1)
          valid2 = false;
    }
    if(!valid1)
      throw new IllegalArgumentException("This group is not an ancestor of the canvas provided.");
    if(!valid2)
      throw new RuntimeException("This method does not work if the tree path of the canvas provided contains objects other than VisualCanvasGroups.");


    // Same walk as getStartTimeOfCanvas, but canvases are counted instead of durations summed, so
    // the result is a flat index usable with getCanvas.
    int sum = 0;
    VectorSelectableNode child = vc;
    VisualCanvasGroup g = (VisualCanvasGroup)child.getParent();
    int i = g.getIndex(child);
    while(true) {
      for(int c = 0;c < i;c++) {
        Object obj = g.getChildAt(c);
        if(obj instanceof VisualCanvas) {
          sum+=1;
        } else {
          sum+=((VisualCanvasGroup)obj).getCanvasCount();
        }
      }
      if(g == this)
        break;
      child = g;
      g = (VisualCanvasGroup)g.getParent();
      if(g == null)
        throw new NullPointerException("Either the validation for this method is implemented wrong, or this tree structure was changed by another thread while performing this operation.");
      i = g.getIndex(child);
    }
    return sum;

  }
  /**
   * returns the next Canvas in this group group.  Will wrap around if needed.
   * throws IllegalArgumentException if the canvas doesn't belong in this vcg
   */
  public VisualCanvas getNextCanvas(VisualCanvas v) {
    // getIndexOfCanvas throws and never returns -1, so the branch for -1 is never taken.
    int i = getIndexOfCanvas(v);
    if(i == -1) {
      throw new IllegalArgumentException("The Canvas wasnt a child of this group");
    } else {
      // The last canvas wraps around to the first one.
      if(i == this.getCanvasCount()-1) {
        return getCanvas(0);
      } else {
        return getCanvas(i+1);
      }
    }
  }
  /**
   * returns the Previous Canvas in this group group.  Will wrap around if needed.
   * throws IllegalArgumentException if the canvas doesn't belong in this vcg
   */
  public VisualCanvas getPreviousCanvas(VisualCanvas v) {
    int i = getIndexOfCanvas(v);
    if(i == -1) {
      throw new IllegalArgumentException("The Canvas wasnt a child of this group");
    } else {
      if(i == 0) {
        return getCanvas(this.getCanvasCount()-1);
      } else {
        return getCanvas(i-1);
      }
    }
  }
  /**
   * Returns the height of this canvas.  This is the height of the,
   * up to this point, tallest canvas in the tree.
   */
  public int getHeight() {
    // Width and height are only updated as a side effect of counting the canvases.
    getCanvasCount(); // Running this calculates width/height
    return cachedHeight;
  }

  /**
   * The cached duration as calculated in getDuration. It is negative
   * if the value needs to be recalculated.
   */
  transient float cachedDuration = -1.0f;
  /**
   * The cached count of canvases returned from getCanvasCount().  It is
   * negative if it needs to be recalculated.
   */
  transient int cachedCanvasCount = -1;
  transient int cachedWidth = -1;
  transient int cachedHeight = -1;
  /**
   * Resets the cached duration, count, width and height.
   */
  public void resetCachedValues() {
    // This prints a line to standard error on every call.
    System.err.println("VCG resetting values: "+getUniqueID());
    cachedDuration = -1.0f;
    cachedCanvasCount = -1;
    cachedWidth = -1;
    cachedHeight = -1;
  }
  /**
   * Returns the duration of all canvases added together.  Does not take
   * into account unique time scales.  Executes in time proportional to the
   * number of children.
   */
  public float getDuration() {
    // Negative means stale; the listener resets it on any change to this group or to a group below
    // it.
    if(cachedDuration < 0) {
      float sum = 0;
      // Each getCanvas call walks the tree again, so this loop costs more than linear time as
      // groups nest deeper.
      for(int i = 0;i < getCanvasCount();i++) {
        VisualCanvas vc = getCanvas(i);
        sum+=vc.getDuration();
      }
      cachedDuration = sum;
    }
    return cachedDuration;
  }
  /**
   * Calculates the most preferred time scale for this VisualCanvasGroup.
   * Basically, the preferred time scale of each child will be found,
   * and then the first time scale found that is divisible by each child's
   * preferred time scale will be returned.  This makes editing and record
   * easy, because it means the timeScale of the animation group will be
   * evenly divisible by every single cadence in the group (and thus terminate)
   * at the displayed exact time.
   * @return the new time scale the the group.
   */
  public int getPreferredTimeScale()  {
    Stack v = new Stack();
    for(int i = 0;i < getCanvasCount();i++) {
      Integer i2 = new Integer(getCanvas(i).getTimeScale());
      if(v.contains(i2))
        continue;
      v.add(i2);
    }
    // A group with no canvases uses a time scale of 1.
    if(v.size() == 0)
      return 1;
    // The smallest value is popped first; it is then stepped up in multiples of itself until each
    // remaining scale divides it. Example: scales 24 and 30 give 24, 48, 72, 96, 120, so the
    // result is 120.
    int timeScale = ((Integer)v.pop()).intValue();
    while(v.size() > 0) {
      Integer i = (Integer)v.pop();
      int step = timeScale;
      // Because each pass steps by the current result, scales seen earlier still divide the value.
      while(timeScale%i.intValue() != 0)
        timeScale+=step;
    }
    return timeScale;
  }
  /**
   * Returns the width of this group, the width of the widest canvas
   * in the tree.
   */
  public int getWidth() {
    // Width and height are only updated as a side effect of counting the canvases.
    getCanvasCount(); // Running this calculates width/height
    return cachedWidth;
  }
  /**
   * Returns the first canvas in the group (but maybe in the inner group).  Shortcut.
   */
  public VisualCanvas getFirstCanvas() {
    return getCanvas(0);
  }
  /**
   * Returns the last canvas in the group (but maybe in the inner group).  Shortcut for: getCanvasCount-1
   */
  public VisualCanvas getLastCanvas() {
    int i = getCanvasCount();
    if(i == 0)
      return null;
    else
      return getCanvas(i-1);
  }
  /**
   * Packs the canvases into an array.  Useful, but a generally inefficient
   * way of iterating over the VisualCanvas objects in this group.
   */
  public VisualCanvas[] getCanvases() {
    VisualCanvas c[] = new VisualCanvas[getCanvasCount()];
    for(int i = 0;i < c.length;i++)
      c[i] = getCanvas(i);
    return c;
  }
  public static final String ACCEPT_CANVAS_GROUPS_KEY = "nested";
  public static final long serialVersionUID = 8251963L;
  private static final Strings strings = new Strings("com/t4l/visual/resources/messages");
}
