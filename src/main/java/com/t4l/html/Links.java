package com.t4l.html;

import com.t4l.swing.MessageDialog;
import com.t4l.tree.SelectableObject;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Cursor;
import java.io.File;

/**
 * This class contains common functionality for using and formatting Links in
 * order to help keep that functionality consistant and reusable.
 *
 */
public class Links {

    /**
     * This method formats the String representation of the hyperlink so that
     * it can be hyperlinked correctly.
     */
    public static String formatHyperlink(String link) {
        //format the link
        if (link.indexOf("://") != -1) {
        	//this link already has a protocol
        	return link;
        }//END if
        
        //if this is a relative path, don't add in the file protocol
        boolean isRelative = link.startsWith("./") || link.startsWith("../");
        // Relative links stay relative so the exported page resolves them against its own
        // location.
        if (isRelative) {
            return link;
        }//END if
            
        java.io.File f = new java.io.File(link);

        //if it's legitimately on the file system, let's make it a file link
        if (f.exists()) {
            return "file:///"+link;
        }//END if

        //for anything else let's just assume it's a link to a normal page
        return "http://"+link;
    }//END method
    
    /**
     * This method formats the String representation of the hyperlink so that
     * it can be hyperlinked correctly when previewing.
     */
    public static String formatPlaybackLink(String l, VisualCanvasPanel vcp) {
        //format the link
        if (l.startsWith("./") || l.startsWith("../")) {
            //showwarning dialog
            String msg = HTMLUtils.strings.getString("Links.RelativeHyperlinkMessage");
            // This is a literal title and is not looked up in the string table.
            String title = "relative_link_preview";
            MessageDialog.showWarningDialog(vcp.getApplicationFrame(), msg, title);
        
            //get the save path
            SelectableObject model = (SelectableObject) vcp.getCanvas().getRoot();
            // If there is no save path, or it is not a String, the relative link is returned
            // unchanged by formatHyperlink.
            Object sp = model.getValue("save_path");
            if (sp == null || !(sp instanceof String)) {
                return formatHyperlink(l);
            }//END if
            
            //format to an absolute path
            String relativePath = l;
            String absolutePath = (String) sp;
            String sep = System.getProperty("file.separator");
            
            // This keeps the directory of the saved file, trailing separator included: /a/b/anim.x
            // becomes /a/b/.
            int i = absolutePath.lastIndexOf(sep);
            if (i != -1) {
                absolutePath = absolutePath.substring(0,i+1);
            }//END if
            
            if (relativePath.startsWith("./")) {
                //it's in the same dir as the anim
                l = absolutePath + relativePath.substring(2, relativePath.length());
            } else if (relativePath.startsWith("../")) {
                //it's in a dir somewhere in the dir structure

                //truncate the trailing slash of the link
                if (absolutePath.endsWith(sep)) {
                    absolutePath = absolutePath.substring(0,absolutePath.length()-1);
                }//END if

                // Each "../" drops one directory. With /a/b and ../../c.html this gives / +
                // c.html, since "/a" cut at index 0 leaves "".
                while (relativePath.startsWith("../")) {
                    relativePath = relativePath.substring(3,relativePath.length());
                    i = absolutePath.lastIndexOf(sep);
                    if (i != -1) {
                        absolutePath = absolutePath.substring(0, i);
                    }//END if
                }//END while

                //now just add in the relative part
                l = absolutePath + sep + relativePath;
            }//END if
        }//END if
        
        return formatHyperlink(l);
    }//END method
    
    
    /** 
     * This method returns the user readable String representation
     * of a link.  It's used for prompting the user, for example:
     * select a page number, or [button] to go to a hyperlink,
     * where [button] makes a user readable statement.
     */
    public static String getUserReadableName(String linkType, Object link) {
        // Both empty means no link at all; a link type alone, with a null link, falls through to
        // the checks below.
        if ((linkType==null || linkType.equals("")) &&
            (link == null || link.equals(""))) {
            return HTMLUtils.strings.getString("Links.None");
        }//END if
        
        //next button
        if ((linkType != null && linkType.equals(LINK_NEXT)) || (link != null && link.equals(LINK_NEXT))) {
            return HTMLUtils.strings.getString("Links.NextPage");
        }//END if
        
        //first button
        if ((linkType != null && linkType.equals(LINK_FIRST)) || (link != null && link.equals(LINK_FIRST))) {
            return HTMLUtils.strings.getString("Links.FirstPage");
        }//END if
        
        //previous button
        if ((linkType != null && linkType.equals(LINK_PREVIOUS)) || (link != null && link.equals(LINK_PREVIOUS))) {
            return HTMLUtils.strings.getString("Links.PreviousPage");
        }//END if
        
        //last button
        if ((linkType != null && linkType.equals(LINK_LAST)) || (link != null && link.equals(LINK_LAST))) {
            return HTMLUtils.strings.getString("Links.LastPage");
        }//END if
        
        //forward button
        if ((linkType != null && linkType.equals(LINK_FORWARD)) || (link != null && link.equals(LINK_FORWARD))) {
            return HTMLUtils.strings.getString("Links.Forward");
        }//END if
       
        //back button
        if ((linkType != null && linkType.equals(LINK_BACK)) || (link != null && link.equals(LINK_BACK))) {
            return HTMLUtils.strings.getString("Links.Back");
        }//END if
        
        if (link == null) {
            return HTMLUtils.strings.getString("Links.None");
        }//END if
        
        //for anything else, return the short name of the link
        if (link instanceof java.io.File) {
            return ((java.io.File) link).getName();
        } else if (link instanceof VisualComponent) {
            return ((VisualComponent) link).getName();
        } else {
            //link is String or Integer, so just return single representative String
            String s = link.toString();
            if (s.startsWith("mailto:")) {
                //get rid of mailto: tag
                return s.substring("mailto:".length());
            } else {
                //return the link as is
                return s;
            }//END if
        }//END if
    }//END method
    
    public static Cursor getLinksCursor() {
        return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    }
    
    public static String getLinkType(Object obj) {
        // An empty string counts as no link, the same as null.
        if (obj == null || "".equals(obj.toString())) {
            return null;
        } else if (obj instanceof File) {
            return LINK_FILE;
        } else if ((obj instanceof Number) || (obj instanceof VisualComponent)) {
            return LINK_ANOTHERPAGE;
        } else {
			String s = obj.toString();
		
			// Navigation keywords are returned as their own type; this check must come before the
			// '@' test.
			if (isNavigationLinkType(s)) {
				return s;
			}
			// Any text containing '@' is taken as an email address, even without "mailto:".
			if (s.indexOf('@') != -1) {
				return LINK_MAILTO;
			} else {
				return LINK_URL;
			}//END if
		
        }//END if
    }//END method
    
    public static boolean isNavigationLinkType(String s) {
    	if (isSeriesLinkType(s) || isHistoryLinkType(s)) {
    		return true;
    	} else {
    		return false;
    	}//END if
    }//END method
    
    public static boolean isSeriesLinkType(String s) {
    	if (s == null) {
    		return false;
    	} else if (s.equals(LINK_NEXT) || s.equals(LINK_PREVIOUS) || 
    			   s.equals(LINK_FIRST) || s.equals(LINK_LAST)) {
    		return true;
    	} else {
    		return false;
    	}//END if
    }//END method
    
    public static boolean isHistoryLinkType(String s) {
    	if (s == null) {
    		return false;
    	} else if (s.equals(LINK_FORWARD) || s.equals(LINK_BACK)) {
    		return true;
    	} else {
    		return false;
    	}//END if
    }//END method
    
    /**
     * These keywords are compared by value, and they are public and non-final, so reassigning one
     * changes every check above.
     */
    public static String LINK_NEXT = "next";
    public static String LINK_PREVIOUS = "previous";
    public static String LINK_FIRST = "first";
    public static String LINK_LAST = "last";
    public static String LINK_FORWARD = "forward";
    public static String LINK_BACK = "back";
    public static String LINK_ANOTHERPAGE = "anotherpage";
    public static String LINK_URL= "url";
    /**
     * getLinkType never returns this type.
     */
    public static String LINK_JAVASCRIPT= "javascript";
    public static String LINK_FILE= "file";
    public static String LINK_MAILTO= "mailto";
}
