package com.t4l.datatransfer;

import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.text.HasAttributedString;
import com.t4l.text.Paragraph;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.text.AttributedString;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
* A class that allows the system clipboard to be used easily.
*/
public class ClipboardManager {
	/**
	* Refer to Java objects that were transferred from within the Java VM.
	*/
	public final static String TYPE_JAVA_OBJECT="java object"; 	/**
	* Refer to files on the file system
	*/
	public final static String TYPE_FILES="files"; 	/**
	* Refer to all data embedded in the transferable
	*/
	public final static String TYPE_ALL="all";	/**
	* Refer to image objects, such as a
	* {@link java.awt.image.BufferedImage BufferedImage}, {@link java.awt.Image Image},
	* or a {@link java.net.URL URL}.
	*/
	public final static String TYPE_IMAGE="image";	/**
	* Refers to processed, read-only strings.  Often this will be
	* an unstyled  <code>java.lang.String</code> object.
	*/
	public final static String TYPE_PLAIN_TEXT="plain text";	/**
	* Refers to text that can be edited, potentially by the user.
	* Often this will be a
	* <code>java.text.AttributedString</code>.
	*/
	public final static String TYPE_STYLED_TEXT="styled text";    /**
	* Refers to sequences of images.
	*/
	public final static String TYPE_ANIMATION = "animation";    
	/**
	* A static reference that indicates if Java-only objects were 
	* passed into the clipboard.  Since these can't be converted to strings
	* or transferred between VMs, they cannot be stored using a
	* {@link Transferable Transferable}.
	*/
	public static Object javaObjects = null;

	/**
	* More debugging information?
	*/
	public static boolean debugging = true; 

	/**
	* The current system clipboard; this is accessed if we request any data
	* from this VM.
	*/
	protected static Clipboard clipboard;
	
	/**
	* A list of ClipboardToolkits that we can rely on for decoding/encoding.
	*/
	private static Vector toolkits = new Vector();	
	
	/**
	* Populate toolkits and our clipboard.
	*/
	protected static void initialize() {
		// Setting up runs only once, keyed on the clipboard field being null; the toolkits are
		// added in that same pass. Nothing is synchronized, so two threads arriving first together
		// could both add the full toolkit list.
		if(clipboard == null) {
			clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			//now to populate our toolkits.
			//add the default java toolkit
			try {
				// Each toolkit is built in its own try, so one that fails to construct is just
				// missing from the list and does not stop the others.
				toolkits.add(new DefaultJavaClipboardToolkit());
			} catch(Throwable t) {}
			//add an image toolkit:
			try {
				toolkits.add(new ImageTransferableToolkit());
			} catch(Throwable t) {}
			//add a serialized file toolkit:
			try {
				toolkits.add(new SerializedTransferableToolkit());
			} catch(Throwable t) {}
			//add a file toolkit:
			try {
			    toolkits.add(new FileTransferableToolkit());
			} catch(Throwable t) {}
			//add an image toolkit for j1.4.1
			try {
			    toolkits.add(new ClipboardJ141ImageToolkit());
			} catch(Throwable t) {}
			//add a styled text toolkit
			try {
				// This is the only toolkit whose construction failure is logged; the rest fail
				// silently.
				toolkits.add(new AttributedStringTransferableToolkit());
			} catch(Throwable t) {
				ErrorManager.println(t);
			}
			//add a nonstandard java toolkit:
			try {
				// Added last, so it is asked first: decode and encode both walk the list from the
				// end, and the order of these adds sets the priority.
				toolkits.add(new JavaClipboardToolkit());
			} catch(Throwable t) {}
		}
	}
	
	/**
	* Returns the object decoded from the {@link Transferable transferable}
	* currently embedded in the system clipboard.
	* 
	* @return the decoded object, or <code>null</code> if none of the
	* toolkits could decode the clipboard contents
	* @param preferredTypes the preferred data type, one of the
	* strings defined as constants in this class, such as
	* TYPE_JAVA_OBJECT or TYPE_STYLED_TEXT. If this parameter is null,
	* ALL types are allowed (i.e., no filtering is performed); if not, this
	* list represents a set of permissable data types in the order of
	* priority.  Data types may be specified more than once if encodings
	* vary.
	*/
	public static Object getClipboardContents(String[] preferredTypes) {
		// The transferable from getContents may be null; that case is answered with null here,
		// since decodeTransferable calls methods on it without a null check.
		initialize();
		//simple call:
		Transferable t = clipboard.getContents(null);
		if(t == null) return null;
		//and decode it:
		return decodeTransferable(t, preferredTypes);		
	}
	
	/**
	* Expands the types, if needed, so that a transferable will do its
	* best to support an "all" type.
	*/
	private static String[] expandTypes(String[] types) {
		//if any of these are "ALL", invoke an exploding type.
		boolean hit = false;
		// The comparison ignores case, so "ALL" or "All" also expands.
		for(int i = 0; i < types.length; i++)
			if(types[i].equalsIgnoreCase(TYPE_ALL))
				hit = true;
		// With no "all" entry the array is returned as is, duplicates included.
		if(!hit) return types;
		//if we're still here, we hit an "all" string.
		//we'll add all possible strings.
		return new String[] {
			ClipboardManager.TYPE_JAVA_OBJECT,
			ClipboardManager.TYPE_STYLED_TEXT,
			ClipboardManager.TYPE_IMAGE,
			ClipboardManager.TYPE_FILES,
			ClipboardManager.TYPE_PLAIN_TEXT
			};
	}
	
	
	/**
	* Returns the object embedded in the given
	* {@link Transferable Transferable}.
	* 
	* Each preferred type is tried in order, and for each type the
	* toolkits are asked to decode the transferable; the first non-null
	* result is returned.
	* 
	* @param transferable the transferable object
	* @param preferredTypes the preferred data type, one of the
	* strings defined as constants in this class, such as
	* TYPE_JAVA_OBJECT or TYPE_STYLED_TEXT. If this parameter is null,
	* ALL types are allowed (i.e., no filtering is performed); if not, this
	* list represents a set of permissable data types in the order of
	* priority.  Data types may be specified more than once if encodings
	* vary.
	*/
	public static Object decodeTransferable(Transferable transferable, String[] preferredTypes) {
		initialize();
		//display some debugging information:
		DataFlavor[] flavors = transferable.getTransferDataFlavors();
		String info = "";
		for (int i = 0 ; i<flavors.length; i++) {
			// Null flavors are listed in the debug text but otherwise skipped.
			if(flavors[i] == null) {
		    	info += "\nFlavor: " + (i+1) + " / " + flavors.length + " : null";
			}
			else {
				info += "\nFlavor: " + (i+1) + " / " + flavors.length + " : " + flavors[i].getMimeType();
				String macType = ImageTransferableToolkit.getMacFileType(flavors[i].getMimeType());
				// "????" is the value getMacFileType returns when a MIME type has no Mac file
				// type.
				if(!macType.equals("????"))  {
					info += "\n(Mac file type: \"" + macType + "\")";
				}
			}
		}
		if(Debugger.getMask(Debugger.CLIPBOARD_MASK)) {			
			if(preferredTypes != null) {
				info += "\n\n Looking for Preferred Types:";
				for(int i = 0; i < preferredTypes.length; i++)
					info += "\n  " + preferredTypes[i];
			}
			Thread.dumpStack();
			System.out.println("Asked to interpret one of the following data flavors:\n"+info);		
		}
		
		// A null or empty list becomes "all", which expandTypes below turns into every concrete
		// type except animation.
		if(preferredTypes == null || preferredTypes.length == 0)
			preferredTypes = new String[] {ClipboardManager.TYPE_ALL};
		preferredTypes = expandTypes(preferredTypes);
				
		//cycle first through the different preferred types:
		for(int prefIndex = 0; prefIndex < preferredTypes.length; prefIndex++) {
			// Each toolkit gets a one-element array, so the priority order comes from this outer
			// loop and not from the toolkits. Example: with image then plain text, every toolkit
			// is asked for an image before any is asked for text.
			String[] justThisOne = new String[] {preferredTypes[prefIndex]};
		
			//now cycle through the tool-kits in backwards order, 
			//which depends on the addition order
			for (int i = toolkits.size()-1; i>=0; i--) {
				// A toolkit that throws is skipped and the next one is tried; a single failing
				// decoder does not abort the whole decode.
				try {
	                Object translated = ((TransferableToolkit)toolkits.elementAt(i)).decodeTransferable(transferable, justThisOne);
	                if(translated != null) {
	                	if(Debugger.getMask(Debugger.CLIPBOARD_MASK)) {
	                		System.out.println("The toolkit \"" + toolkits.get(i) + 
	                    			"\" decoded the clipboard into a \"" + translated.getClass().getName() + "\".");
	                	}
	                	return translated;
	                }	                
                }
				//we could break the chain here--not certain since an unsupported exception may be thrown where the transferable
				//we need may lurk further down the tools of the clipboard.
				catch(UnsupportedOperationException uoe) {}
                catch(Throwable t) {
	                ErrorManager.println(t);
                }
			}
		}
		//we exhausted all of the possibilities!
		if(Debugger.getMask(Debugger.CLIPBOARD_MASK)) {
			System.err.println("None of the available toolkits could decode the transferable object that came in the following flavors:" + info);
		}		
		// Null here means every type and every toolkit was tried without a result.
		return null;		
	}
	
	
	/**
	 * Encodes a transferable object so that it can be sent to the system clipboard.
	 * <p>The object sent to the clip board will contain this object and any
	 * alternate representations of it (attributed strings, strings, images).
	 * <p>This method calls each tool-kit in the hope that one can successfully encode the given transferable.
	 * 
	 * @param  The source object to encode
	 * @return The encoded transferable, or <code>null</code> if nothing could be made.
	 */
	public static CombinedTransferable encodeTransferable(Object toWrite) {
		initialize();
		// Every toolkit gets to encode every object, and all the results are collected into this
		// one transferable. Their order decides which representation wins when a flavor is
		// supported more than once.
		CombinedTransferable combination = new CombinedTransferable();
		//we want to write it by multiple methods.
		Vector objects = new Vector();
		//if it's a paragraph, add it, then its attributed string.
		if(toWrite instanceof Paragraph) {
			objects.add(toWrite);
			AttributedString as = ((Paragraph)toWrite).createAttributedString();
			objects.add(as);
			objects.add(MiscAWT.getString(as));
		}
		//if it's an attributed string, add a paragraph FIRST
		else if(toWrite instanceof AttributedString) {
			// The paragraph form goes in before the attributed string, the same order the
			// Paragraph branch uses, so the richer form is listed first.
			objects.add(new Paragraph((AttributedString)toWrite).clone());
			objects.add(toWrite);
			objects.add(MiscAWT.getString(toWrite));
		}
		else {
		    //add whatever it is first
			objects.add(toWrite);			
		}
		//add the attributed string next, if it has one.
		if(toWrite instanceof HasAttributedString) {
			HasAttributedString has = (HasAttributedString)toWrite;
			AttributedString as = has.getAttributedString();
			objects.add(as);
			objects.add(MiscAWT.getString(as));
		}
		//finally add an image next, if it can be paintable!
		if(toWrite instanceof Paintable) {
		    Paintable p = (Paintable)toWrite;
		    // A zero-width or zero-height paintable gets no image representation; painting would
		    // give an empty image.
		    if(p.getWidth() > 0 && p.getHeight() > 0) {
		        BufferedImage bi = MiscAWT.paint(new Object[] {p}, Color.white, false, false, false);
		        objects.add(bi);
		    }
		}
		for(int objIndex = 0; objIndex < objects.size(); objIndex++) {
			for (int i = toolkits.size()-1; i>=0; i--) {
				//but before we save, add the encoding values:
				try {
                    // Toolkits return null for objects they do not handle, and addTransferable
                    // drops those.
                    combination.addTransferable(((TransferableToolkit)toolkits.elementAt(i)).encodeTransferable(objects.get(objIndex)));
				}            
                        //we could break the chain here--not certain since an unsupported exception may be thrown where the transferable
                        //we need may lurk further down the tools of the clipboard.
                catch(UnsupportedOperationException uoe) {}   
				catch(Throwable t) {
                    ErrorManager.println(t);
	            }
			}
		}
		// Null is returned when no toolkit produced any flavor, not only when the object is
		// unknown.
		if(combination.getDataFlavorCount() == 0)			
			return null;
		//the caller is responsible for putting this in the clipboard.
		return combination;
	}
		
	/**
	* Gets a set of class names that this operation can probably produce;
	* this method is based on the data flavors in the given flavor array, 
	* and returns a set because multiple tools may implement the transferables
	* with the same mime type.
	*/
	public static Set getSupportingClassNames(DataFlavor[] transFlavors) {
		// A HashSet, so a class name reported by several toolkits appears once. initialize is
		// called first so the toolkit list is populated.
		initialize();
		Set theSet = new HashSet();
		for (int i = toolkits.size()-1; i>=0; i--) {
			try {
			    theSet.addAll((((TransferableToolkit)toolkits.elementAt(i)).getSupportingClassNames(transFlavors)));
			}            
                    //we could break the chain here--not certain since an unsupported exception may be thrown where the transferable
                    //we need may lurk further down the tools of the clipboard.
			catch(UnsupportedOperationException uoe) {}   
			catch(Throwable t) {
			    ErrorManager.println(t);
	        }
	    }		    	    	
	    return theSet;
	}
	
	/**
	* Puts the given file, of some known mime-type, into the clipboard
	* 
	* @param The file - must exist.
	* @param The mime-type, such as "text/plain"
	* @param Should the file be deleted when it is transferred out or lost?
	* @return a flag indicating if the command was of any use.
	*/	
	public static boolean setClipboardContents(File file, String mimeType, boolean deleteWhenFinished) {
		initialize();
		try {
			Transferable transferable = new FileTransferable(file, mimeType, deleteWhenFinished);
			return ClipboardManager.setClipboardContents(transferable);
		}
		catch(Throwable t) {
			t.printStackTrace();
			return false;
		}
	}
	
	/**
	* Puts the given data, with a known mime-type, into the clipboard.
	* 
	* @param The byte array
	* @param The mime-type, such as "text/plain"
	* @return a flag indicating if the command was of any use.
	*/	
	public static boolean setClipboardContents(byte[] data, String mimeType) {
		initialize();
		try {
			Transferable transferable = new ByteArrayTransferable(data, mimeType);
			return ClipboardManager.setClipboardContents(transferable);
		}
		catch(Throwable t) {
			t.printStackTrace();
			return false;
		}
	}
	
	/**
	* Creates a Mac OSType as a DataFlavor; this is done through reflection
	* so not a direct part of the Javadocs.
	*
	* @param type A 4-letter code
	* @return flavor the flavor, or null if on another system
	*/
	public static DataFlavor getMacFlavor(String type) {
		Class mrjOSTypeClass, OSTypeFlavorClass;		
		try {
			// Both classes exist only on the Mac runtime; elsewhere the method gives null without
			// logging anything.
			mrjOSTypeClass = Class.forName("com.apple.mrj.MRJOSType");
			OSTypeFlavorClass = Class.forName("com.apple.mrj.datatransfer.OSTypeFlavor");
		}
		catch (ClassNotFoundException cnfe) {
			return null;
		}
		try {
			// The String class is cached in the static field after the first lookup.
			Class[] pTypeList1 = new Class[]{stringClass != null ? stringClass :  (stringClass = Class.forName("java.lang.String"))}; 
			Object[] pList1 = new Object[]{type};
			Constructor mrjOSTypeConstructor = mrjOSTypeClass.getConstructor(pTypeList1);
			Object mrjOSType = mrjOSTypeConstructor.newInstance(pList1);

			Class[] pTypeList2 = new Class[]{mrjOSType.getClass()};
			Object[] pList2 = new Object[]{mrjOSType};
			Constructor OSTypeFlavorConstructor = OSTypeFlavorClass.getConstructor(pTypeList2);
			return (DataFlavor)OSTypeFlavorConstructor.newInstance(pList2);
		}
		catch(Exception e) {
			System.err.println("The Mac DataFlavor for the file type \"" + type + "\" could not be created.  " + 
			"See the error log for details.");
			ErrorManager.println(e);
			return null;
		}				
	}
	
	static String mac_os_crap = "application/x-mac-ostype-";
		
	static Class stringClass;
	
	/**
 	* Converts a mac-file-type to a platform independent mime type
 	*/
	public static String getMacMimeType(String type) {
		if(WindowManager.usingMac) {
			// Needs at least four bytes; a shorter type throws ArrayIndexOutOfBoundsException.
			// Example: "ABCD" is 0x41424344, giving the suffix "41424344".
			byte[] b = type.toUpperCase().getBytes();
			//pack the four bytes of the file type into one int
			int i = ((b[0] & 0xFF) << 24) + ((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8) + (b[3] & 0xFF);
			// The hex text has no zero padding, so a code whose first byte is below 0x10 gives
			// fewer than eight digits.
			return mac_os_crap + Integer.toString(i,16);
		}   
		else
			throw new RuntimeException("This method should only be called on Macintosh computers; my internal settings don't reflect this is a Macintosh.");
	}
	
	
	/**
	* Put an object in the current system clipboard.
	*
	* <p>If the object
	* is {@link Transferable transferable}, then it will be this object alone.
	*
	* <p>Otherwise, this method calls each tool-kit in the hope that one can
	* successfully encode the object that's contained in the clipboard.
	* The result object contains all known encodings
	* of toWrite, and is then set it to the system clipboard.  Any
	* {@link com.t4l.text.Paragraph Paragraphs}, {@link java.awt.Image Images}, or
	* {@link java.text.AttributedString attributed strings} 
	* in the source object will be converted
	* before the transferable is created; if this method returns
	* <code>true</code>, then future calls to getClipboardContents()
	* should (?) return Java objects perfectly equal to toWrite if it
	* was recognized immediately, or a close equivalent otherwise.
	*
	* @return a flag indicating if the transfer was successful.
	*/
	public static boolean setClipboardContents(Object toWrite) {
		initialize();
		Transferable combination;
		if(toWrite instanceof Transferable)
			combination = (Transferable)toWrite;
		else {
			combination= ClipboardManager.encodeTransferable(toWrite);
			//see if encoding was successful.
			if(combination == null)
				return false;
		}
		if(Debugger.getMask(Debugger.CLIPBOARD_MASK)) {
			DataFlavor[] flavors = combination.getTransferDataFlavors();
			System.out.println("Copied " + toWrite.getClass().getName() + " using the following data flavors:");
			for (int i = 0 ; i<flavors.length; i++) {
		    	System.out.println("flavor["+i+"] = "+flavors[i]);
			}
		}
		// A transferable that is also a ClipboardOwner registers itself, so it hears when
		// ownership is lost. CombinedTransferable and FileTransferable use that notice, for
		// example to delete a temporary file.
		if(combination instanceof ClipboardOwner)
			clipboard.setContents(combination, (ClipboardOwner)combination);
		else
			clipboard.setContents(combination, null);
		return true;
	}
		
	/**
	* Launches a {@link CopyThread thread} that invokes
	* setClipboardContents() with the given obj.
	*/
	public static void postClipboardContents(Object obj) {
		// The object is recorded before the thread starts, so a read during the copy can see it in
		// javaObjects.
		javaObjects = obj;
		Thread t = new CopyThread(obj);
		t.start();
	}
}
