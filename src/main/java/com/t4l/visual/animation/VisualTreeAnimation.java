package com.t4l.visual.animation;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.audio.AudioTrack;
import com.t4l.doc.Assignable;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.TreeNode;

/**
 * Synchronizing AudioTrack and VisualCanvasGroup objects.
 * 
 */

public class VisualTreeAnimation extends VectorSelectableNode implements
	Animation, Assignable
{
    //-----------------------------------------------------------
    //                     Member Variables
    // ----------------------------------------------------------
    
    public static Dimension playbackImageSize = null;
    
    /**
     * It must always be the case that getChildAt(0) == group.
     */
    final VisualCanvasGroup group; 
    
    /**
     * A single listener that watches myself to update the tree's
     * sanity when anything changes.
     */
    ListDataListener listDataListener = new ListDataListener(){
    	public void contentsChanged(ListDataEvent e){
    		proofTreeIntegrity();
    	}
    	
    	public void intervalAdded(ListDataEvent e){
    		proofTreeIntegrity();
    	}
    	
    	public void intervalRemoved(ListDataEvent e){
    		proofTreeIntegrity();
    	}
    };
    
    /**
     * Make sure that either strict rules are not enforced, or the
     * first child is a VisualCanvasGroup and all other children are AudioTracks.
     */
    private void proofTreeIntegrity()
    {
    	// When strict rules are off, any child layout is accepted.
    	if (!isStrictRules()) return;
    	
    	//First test: if we don't have any kids, then we fail.
    	if (getRealChildCount() == 0)
    		throw new RuntimeException(FIRST_CHILD_ERROR);
    		
    	//Next test: if firstChild isn't instanceof VisualCanvasGroup,
    	//then we have problems.
    	Object firstChild = getChildAt(0);
    	if (firstChild instanceof VisualCanvasGroup == false){
    		System.err.println("firstChild.getClass().getName() = " + firstChild.getClass().getName());
    		
    		throw new RuntimeException(FIRST_CHILD_ERROR);
    	}
    	
    	//Next: test that all the rest of the kiddos are AudioTracks.
    	for (int i=1;i<getRealChildCount();i++){
    		Object child = getChildAt(i);
    		
    		if (child instanceof AudioTrack == false)
    			throw new RuntimeException("getChildAt(" + i + ")" +
    				" was an object of type " + child.getClass().getName() +
    				".  Every element of this tree except the first node must be an " +
    				"AudioTrack.");
    	}
    }
    
    /**
     * The group is final and is shared by reference, so replacing the first child would leave the
     * group field pointing at a node that is no longer in the tree.
     */
    static final String FIRST_CHILD_ERROR =
    	"The first element of a VisualTreeAnimation must always be a " + 
    	"VisualCanvasGroup.  Removing this object is not allowed; if you wish to replace " + 
    	"it, instead use VisualCanvasGroup.assign().  " +
    	"Other objects might have already made a pointer to this object, so " +
    	"redefining the existing group is better than replacing it.";
    
    /**
     * If true (the default), then the first child must be a VisualCanvasGroup, and
     * The rest of the children must be AudioTracks.  If any of these rules
     * are violated, a RuntimeException is thrown.
     */
    public void setStrictRules(boolean strict)
    {
    	setValue(STRICT_RULES_KEY, new Boolean(strict));
    }
    
    /**
     * True if the strict child rules are enforced (the default).
     */
    public boolean isStrictRules(){
    	Boolean value = (Boolean)getValue(STRICT_RULES_KEY);
    	if (value == null){
    		return true;
    	}else{
    		return value.booleanValue();
    	}
    }
    /** Key under which the strict rules flag is stored. */
    public static final String STRICT_RULES_KEY = "enforce order";
    
    // ===========================================================
    //                      Constructors
    // ===========================================================
    
    public VisualTreeAnimation(VisualCanvasGroup vcg)
    {
    	group = vcg;
    	add(group);
    	addListDataListener(listDataListener);
    	// The integrity check runs only in this constructor. The other constructors add their
    	// children before it can fire.
    	proofTreeIntegrity();
    }
    
    public VisualTreeAnimation(int audioTrackCount)
    {
    	group = new VisualCanvasGroup(true);
    	add(group);
    	
    	for (int i=0;i<audioTrackCount;i++)
    		add(new AudioTrack());
    	
    	addListDataListener(listDataListener);
    }
    
    /**
     * Assign another object to this
     */
    public void assign(Object obj)
    {
    	assign(obj, true);
    }
    
    /**
     * Non-VisualTreeAnimation arguments are rejected. The existing group object is kept and given
     * the other group's content, and the track count is then matched to the other tree.
     */
    public void assign(Object obj, boolean cloneChildren)
    {
    	//MUST be of this type.
    	if (obj instanceof VisualTreeAnimation == false)
    		throw new IllegalArgumentException("Object of class " +
    			obj.getClass().getName() + ".");
    	VisualTreeAnimation other = (VisualTreeAnimation)obj;
    	super.assignValues(other);
    		
    	group.assign(other.group, cloneChildren);
    	
    	//Get rid of kiddies that don't belong.
    	while (getChildCount() > other.getChildCount())
    		remove(getChildCount()-1);
    	
    	//Add tracks as needed.
    	while (getChildCount() < other.getChildCount())
    		add(new AudioTrack());
    	
    	//Assign the kiddos of normal tracks
    	for (int i=1;i<getChildCount();i++){
    		AudioTrack thisTrack = (AudioTrack)getChildAt(i);
    		AudioTrack otherTrack = (AudioTrack)other.getChildAt(i);
    		thisTrack.assign(otherTrack, cloneChildren);
    	}
    }
    
    /**
     * Add another VisualCanvas or group in this animation.
     */
    public void addCanvas(VisualCanvas vc)
    {
    	group.add(vc);
    }
    
    /**
     * Clones all the children.
     */
    public VisualTreeAnimation(VisualTreeAnimation a)
    {
    	Vector children = new Vector();
    	for (int i=0;i<a.getRealChildCount();i++){
    		children.add(((VectorSelectableNode)(a).getChildAt(i)).clone());
    	}    	
    	// The first cloned child becomes the group, which relies on the source tree keeping its
    	// group at index 0.
    	group = (VisualCanvasGroup)children.get(0);
    	
    	addAll(children);
    	addListDataListener(listDataListener);
    }
    
    public VisualTreeAnimation( XMLTag tag,
                                Hashtable resources,
                                FeedbackMonitor pm)
    {
        //Assign our keys.
        loadKeys(tag, resources);
        addListDataListener(listDataListener);
        
        if (pm != null && pm.isIndeterminate() == false) {
            int offset = XMLTag.getOffsetFromRoot(tag);
            if (offset < pm.getMaximum())
                pm.setProgress(offset);
        }
        
        Vector kiddos = new Vector();
        for (int i=0; i<tag.getTagCount(); i++) {
        	if (pm!=null && pm.isCancelled()) 
        		throw new UserCancelledException();
        	
            XMLTag childTag = tag.getTag(i);
            // Only tags named child are read. A chapter becomes a group and an audiotrack becomes
            // a track, and any other type is rejected.
            if (childTag.getName().toLowerCase().equals("child")) {
                String type = childTag.getTag("type").getValue();
                if (type.equalsIgnoreCase("chapter")) {
                    kiddos.add(  new VisualCanvasGroup( childTag,
                                                        resources,
                                                        null,
                                                        false,
                                                        pm,
                                                        (ImageFilter)getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY)));
                } else if (type.equalsIgnoreCase("audiotrack")) {
                    AudioTrack audio = new AudioTrack(childTag, resources, pm);
                    kiddos.add(audio);
                } else 
                    throw new IllegalArgumentException(
                        "Unexpected child type in the this animation: \"" + type + "\"");
            }
        }
        
        addAll(kiddos);
        // This assumes the first child tag was a chapter. Otherwise the cast fails.
        group = (VisualCanvasGroup)getChildAt(0);

        if (pm!=null && pm.isCancelled()) 
        	throw new UserCancelledException();
    }
    
    // ===========================================================
    //    TreeNode interface and feautures with strict behavior
    // ===========================================================
    
    /**
     * A VisualCanvasGroup is only accepted if the first child
     * is not already a group; AudioTracks are always accepted.
     */
    public boolean canAcceptChild(TreeNode node)
    {
    	//Is the potential child a Visual Canvas Group?
    	if (node instanceof VisualCanvasGroup){
    		//If it is, then there is only room for a group if our
    		//first child is NOT yet a group.
    		if (getChildAt(0) instanceof VisualCanvasGroup)
    			return false;
    		else return true;
    	}
    	//Is it an audio track?
    	else if (node instanceof AudioTrack)
    		return true;
    	
    	
    	//Any other type of node isn't allowed.
    	else return false;
    }
    
    // ===========================================================
    //                     Animation Interface
    // ===========================================================

    public boolean canAdjustFps()
    {
    	return false;
    }
    
    public AudioTrack getAudioTrack(int index){
    	// Audio tracks start at child 1, so track index 0 is child 1.
    	return (AudioTrack)getChildAt(index+1);
    }
    
    public int getAudioTrackCount(){
    	// The group is not counted, so a tree holding only the group has 0 tracks.
    	return getRealChildCount() - 1;
    }
    
    public BufferedImage getBufferedImage(int frame){
    	return null;
    }
    
    public Object getFrame(int i){
    	return getCanvas(i);
    }
    
    public VisualCanvas getCanvas(int i){
    	return group.getCanvas(i);
    }
    
    public int getFrameCount(){
    	return group.getCanvasCount();
    }
    
    /**
     * Converts the canvas duration to the given unit with rounding to nearest. For example, 0.0333
     * s at 1000 gives 33.
     */
    public int getFrameLength(int which, int denominator){
    	return (int)(group.getCanvas(which).getDuration() *
    		denominator + 0.5d);
    }
    
    public int getHeight(){
    	return group.getHeight();
    }
    
    public double getLength(){
    	return group.getDuration();
    }
    
    public int getPreferredTimeScale(){
    	return group.getPreferredTimeScale();
    }
    
    public int getWidth(){
    	return group.getWidth();
    }
    
    public boolean isFrameAlphaEnabled(int frame){
    	return true;
    }
    
    public Rectangle[] paint(Graphics2D g, int frame){
    	VisualCanvas c = getCanvas(frame);
    	c.paint(g, true, true);
    	return new Rectangle[]{new Rectangle(0, 0, c.getWidth(), c.getHeight())};
    }
    
    public void setFps(int fps){
    	throw new UnsupportedOperationException();
    }
    
    public boolean getAllowsChildren()
    {
        return true;
    }
    
    /**
    * Copy this.
    */
     public Object clone(){
        return new VisualTreeAnimation(this);
    }
    
    // ===========================================================
    //                      XML
    // ===========================================================
    
    public String getXMLObjectType(){
        return "movie";
    }
}
