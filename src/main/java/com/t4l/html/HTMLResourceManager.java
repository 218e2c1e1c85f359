package com.t4l.html;

import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;

import java.util.Hashtable;

/**
 * An implementation of ResourceManager for HTML applications.
 */
class HTMLResourceManager implements ResourceManager {

	/** Resouces written to this resource manager will be compared for uniqueness.*/
	boolean compareResources = true;
	
	/**Keys are resource names, and the elements are the ResourceWriter associated with
	 * those resources.*/
	Hashtable resourceTable;
	
	/**Keys are resource sizes, and the elements are Hashtables.  Each table has as its keys
	 * a checksum and its arguments are the name of the given resource.*/
	Hashtable sizeTable;
	
	/**
	 * Maps below are created but not read in this class.
	 */
	Hashtable bytesTable;
        
	Hashtable byteDumpTable;       
    
    String mediadirectory = "media/";
    
    FeedbackMonitor feedbackMonitor;
    
	/**Creates a resource manager that compares the uniqueness of the
	 * resources that are written to it.*/
	public HTMLResourceManager() {
    		super();
    		resourceTable = new Hashtable();        		
    		sizeTable = new Hashtable();
    		bytesTable = new Hashtable();
    		byteDumpTable = new Hashtable();
	}
    
    public HTMLResourceManager(FeedbackMonitor feedbackMonitor) {
    	this();
    	this.feedbackMonitor=feedbackMonitor;
    }
	
	/**Creates a resource manager that may compare all resources as 
	 * they come in, 
	 */
	public HTMLResourceManager(FeedbackMonitor feedbackMonitor, boolean compareResources) {
		this();    	
		this.feedbackMonitor = feedbackMonitor;
		this.compareResources=compareResources;
	}
	
	/** Returns the Hashtable stored by this object.*/
	public Hashtable getResourceTable() {
		return resourceTable;
	}
    
    /**
     * IDs come from a static counter that is not synchronized, so the first manager gets 0, the
     * next 1, and so on.
     */
    private static long idCtr = 0;
    private long myID = idCtr++;
    public long getID() {return myID;}
    
	/**Adds a resource under a unique name in the media directory and returns
	 * the name so that the client can reference it.  If the name is already
	 * taken, a counter is added to it until it is free.  If an identical
	 * comparable resource was added before, the name of that resource is
	 * returned instead.
	 *
	 * A null writer is allowed; the name is then tagged as a placeholder.*/
	public String addUniqueResource(String resourceName, ResourceWriter writer, int priority) {
        return addUniqueResource(resourceName, writer);
    }
    
    /**
     * Names are reduced to letters, digits and dots, lowercased, and prefixed with media/. A name
     * that is taken gets a counter before its suffix, for example media/a.png becomes
     * media/a2.png, then media/a3.png.
     */
    public String addUniqueResource(String resourceName, ResourceWriter writer) {
    	resourceName = stripResourceName(resourceName);
        if (!resourceName.startsWith(mediadirectory)) {
            resourceName = mediadirectory + resourceName;
        }
    	String name = resourceName;
    	String s = name;
			
    	if (resourceTable.containsKey(name)) {
			String root, suffix;					
			//rename it
			int i = name.lastIndexOf(".");
			// Only a dot within the last four characters counts as the suffix. For
			// media/logo.jpeg, the dot sits at length minus 5, so no suffix is split off and the
			// name becomes media/logo.jpeg2.
			if (i != -1 && i > name.length()-5){
				root = name.substring(0,i);
				suffix = name.substring(i);
			}
			else {
				root = name;
				suffix = "";
			}
			
			//insert a counter before the suffix until the name is free
			int ctr = 2;
			String newName = root + Integer.toString(ctr) + suffix;
            
			while(resourceTable.containsKey(newName)) {
				ctr++;
				newName = root + Integer.toString(ctr) + suffix;
			}
			name = newName;
		}		

        // check if this is a comparable resource already defined.
        String comparedName = resourceCompare(name, writer);
        if (comparedName != null) {
            return comparedName;
        }

        if (writer != null) {
            resourceTable.put(name, writer);            
        }
        else resourceTable.put(name, AbstractHTMLWriter.placeHolder); //placeholder
		return name;
    }
    
    /**
     * This removes '/', so a name already starting with media/ loses its slash and then gets the
     * prefix again.
     */
    public String stripResourceName(String name) {
        StringBuffer sb = new StringBuffer();
        for (int index = 0; index < name.length(); index++) {
            char c = name.charAt(index);
            if (Character.isLetterOrDigit(c) || c=='.') {
                sb.append(c);
            }
        }
        return sb.toString().toLowerCase();
    }
    
    /** Keep the old resource if re-written, do not resource comparison.*/
	public String addResource(String resourceName, ResourceWriter writer) {
        resourceName = stripResourceName(resourceName);
        if (!resourceName.startsWith(mediadirectory)) {
            resourceName = mediadirectory + resourceName;
        }
    	String name = resourceName;
        
        if (!resourceTable.containsKey(name)) {
            if (writer !=null) {
                resourceTable.put(name, writer);
            }
            else resourceTable.put(name, AbstractHTMLWriter.placeHolder);
        }
        return name;
	}
    
    /**
     * Returns the name of an earlier resource with the same size and checksum, or null. A null
     * result also registers this resource for later comparisons. Any error during output disables
     * matching for this resource.
     */
    public String resourceCompare(String name, ResourceWriter writer) {
        if (!compareResources) {
            return null;
        }
        if (writer == null || !writer.isComparable()) {
            return null;
        }
        
        if (writer instanceof EncodedResourceWriter) {
            ((EncodedResourceWriter)writer).setCachingActive(true);
        }
        
        Hashtable innerTable;
        try {
            if (feedbackMonitor != null) feedbackMonitor.setNote(HTMLUtils.strings.getString("HTMLWriter.ComparingResources") + ": " + name);
            
            // The resource is written only to measure its size and checksum.
            CRCFakeOutputStream out = new CRCFakeOutputStream();
            writer.outputResource(out);
            out.close();
            
            //Look up the hashtable that is keyed by size            
            Object key = new Integer(out.size());
            innerTable = (Hashtable)sizeTable.get(key);
            if (innerTable == null) {                
                innerTable = new Hashtable();
                // put this resource away for possible future comparative work
                innerTable.put(new Long(out.getChecksum()), name);
                sizeTable.put(key, innerTable);
                return null;
            }
            
            // check for matching entry within size-equal sub-table
            key = new Long(out.getChecksum());
            String v = (String)innerTable.get(key);
            if (v != null) {
                // resource already exists, return its name
                return v;
            }
            // no matching resource found, insert this one into the proper
            // subtable.
            innerTable.put(key, name);
            
        }
        catch (Exception e) {
            return null;
        }
        return null;        
        
	}
	
}
