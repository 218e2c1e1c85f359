/*
 * Opens a URL or a local file through OSTricks when the menu item is chosen, falling back to a
 * warning dialog that lets the user locate the file or go online. All instances share one static
 * listener that passes the item to openResource, which reads the item's url, fileName and
 * backupURL on a new thread. setURL and setFileName each clear the other, so an item targets one
 * or the other.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class ResourceMenuItem extends JMenuItem {
	/**
	 * Runs on a new thread so the menu action returns at once; it stops at the first launch
	 * OSTricks reports as done: the primary URL, then the local file, then the dialog.
	 */
	protected static void openResource(final ResourceMenuItem src) {
	    Thread thread = new Thread(){
	        public void run(){
	            URL url = src.getURL();
	            //Try to open the URL first.
	            if(url != null){
	                if(OSTricks.openURL(url)) return;
	            }
	            //If that fails, try to open a local file.
	            String fileName = src.getFileName();
	            File file = MiscIO.findFile(fileName, System.err);
	            if(file != null){
	                if(OSTricks.openFile(file)) return;
	            }
	            //If that fails, try to show a dialog relating to the URL (or the file if there's no URL).
	            url = src.getBackupURL();
	            Frame frame = getFrame(src);
	            // With no Frame ancestor, a bare JFrame is made only to carry the application
	            // icon; without an icon image the dialog's owner stays null.
	            if(frame == null && Tech4Learning.frameIconImage != null){
	                frame = new JFrame();
	                frame.setIconImage(Tech4Learning.frameIconImage);
	            }
	            // Both dialogs receive this per-file key; choosing Cancel in the first dialog
	            // removes it from the roaming preferences.
	            String key = "resouceMenuItem.findFile:" + fileName;
	            // The dialog's go-online choice opens the backup URL, not the primary one; with no
	            // backup URL only the simpler locate-or-OK dialog is offered.
	            if(url != null){
	                // Option index equals the returned choice: 0 Cancel, 1 Locate File, 2 Go
	                // Online; other values do nothing.
	                String[] options = {MiscIO.strings.getString("ResourceMenuItem.Cancel"), MiscIO.strings.getString("ResourceMenuItem.LocateFile"), 
	                        MiscIO.strings.getString("ResourceMenuItem.GoOnline")};
	                int c = MessageDialog.showDialog(frame, MiscIO.strings.getString("ResourceMenuItem.DialogTitle"), MessageDialog.WARNING_ICON, 
	                        MiscIO.strings.getString("ResourceMenuItem.MissingFile1") + fileName + MiscIO.strings.getString("ResourceMenuItem.MissingFile2") + 
	                        options[1] + MiscIO.strings.getString("ResourceMenuItem.MissingFile3"), null, options, null, key, null, true);
	                if(c == 0) PreferenceManager.roaming.remove(key);
	                else if(c == 1){
	                    file = MiscIO.letUserLocateFile(frame, fileName);
	                    if(file != null){
	                        OSTricks.openFile(file);
	                    }
	                } else if(c == 2){
	                    if(OSTricks.openURL(url)) return;
	                }
	            }
	            //Otherwise just report the missing file, asking the user to locate it if necessary.
	            else{
	                // Here 0 is Locate File and 1 is OK, so only 0 starts the file search.
	                String[] options = {MiscIO.strings.getString("ResourceMenuItem.LocateFile"), MiscIO.strings.getString("ResourceMenuItem.OK")};
	                int c = MessageDialog.showDialog(frame, MiscIO.strings.getString("ResourceMenuItem.DialogTitle"), MessageDialog.WARNING_ICON, 
	                        MiscIO.strings.getString("ResourceMenuItem.FileMissing1") + fileName + MiscIO.strings.getString("ResourceMenuItem.FileMissing2") + 
	                        options[0] + MiscIO.strings.getString("ResourceMenuItem.FileMissing3"), null, options, null, key, null, true);
	                if(c == 0){
	                    file = MiscIO.letUserLocateFile(frame, fileName);
	                    if(file != null){
	                        OSTricks.openFile(file);
	                    }
	                }
	            }
	        }
	    };
	    thread.start();
	}
	
	static Frame getFrame(ResourceMenuItem src) {
	    Object obj = SwingUtilities.getWindowAncestor(src);
	    if(obj instanceof Frame) return ((Frame)obj);
	    else return null;
	}
	
	public URL getURL(){
	    return url;
	}
	
	public String getFileName(){
	    return fileName;
	}
	
	/**
	 * One listener is shared by all instances; it casts the event source, so it must only be
	 * registered on ResourceMenuItems, as the private constructor does.
	 */
	private static ActionListener actionListener = new ActionListener(){
	    	public void actionPerformed(ActionEvent e){
	    	    ResourceMenuItem.openResource((ResourceMenuItem)e.getSource());
	    	}
	};
	
	String fileName;
	URL url, backupURL;
	
	private ResourceMenuItem(String menuItemName, KeyStroke shortcut){
	    super(menuItemName);
	    setAccelerator(shortcut);
	    addActionListener(actionListener);
    }
	
	public ResourceMenuItem(String menuItemName, URL url, KeyStroke shortcut){
	    this(menuItemName, shortcut);
	    setURL(url);
	}
	
	public void setBackupURL(URL url){
	    this.backupURL = url;
	}
	
	public URL getBackupURL(){
	    return backupURL;
	}
	
	public ResourceMenuItem(String menuItemName, String fileName, KeyStroke shortcut, boolean disableIfMissing){
	    this(menuItemName, fileName, null, shortcut, disableIfMissing);
	}
	
	/**
	 * For "Help.pdf" with failsafe "Help2.pdf": no URL prefix, so it becomes the file name; if it
	 * is missing but Help2.pdf is found, the failsafe replaces it; if neither is found the primary
	 * name stays and the item is disabled only when disableIfMissing is true.
	 */
	public ResourceMenuItem(String menuItemName, String fileName, String failsafeFileName, KeyStroke shortcut, boolean disableIfMissing){
	    this(menuItemName, shortcut);
	    URL url = getURL(fileName);
	    if(url==null){
	        setFileName(fileName);
	        File theFile = MiscIO.findFile(fileName, null);
	        if(theFile==null){
	            if(failsafeFileName != null){
	                theFile = MiscIO.findFile(failsafeFileName, null);
	                if(theFile != null){
	                    setFileName(failsafeFileName);
	                }
	            }
	        }
	        if(theFile==null){
	            if(disableIfMissing){
	                setEnabled(false);
	            }
	        }
	    } else setURL(url);
	}
	
	public void setFileName(String fileName){
	    this.fileName = fileName;
	    url = null;
	}
	
	public void setURL(URL url){
	    this.url = url;
	    fileName = null;
	}
	
	private static String[] URLPrefixes = {"http:/", "file:/", "mailto:"};
	
	/**
	 * Returns a URL only for strings starting with http:/, file:/ or mailto: in any case, so
	 * "Help.html" gives null without parsing; a prefixed string that fails to parse is logged and
	 * also gives null. s must not be null.
	 */
	public static URL getURL(String s){
	    boolean likely = false;
	    String lower = s.toLowerCase();
	    for(int i=0;i<URLPrefixes.length;i++){
	        if(lower.startsWith(URLPrefixes[i])) likely = true;
	    }
	    if(!likely) return null;
	    else try{
	        return new URL(s);
	    } catch(MalformedURLException e){
	        //Nothing we can do.
	        ErrorManager.println(e);
	    }
	    return null;
	}
}
