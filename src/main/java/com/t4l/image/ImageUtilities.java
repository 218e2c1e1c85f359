package com.t4l.image;

import com.t4l.Closet;
import com.t4l.Misc;
import com.t4l.OSTricks;
import com.t4l.UserFriendlyException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Paintable;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.SplashScreen;
import com.t4l.util.Strings;
import com.t4l.util.WatchableWeakProperties;
import com.t4l.xml.XMLZipInputStream;

import java.awt.AlphaComposite;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;
import javax.swing.plaf.FileChooserUI;

/**
 * Utility methods for managing images.
 */
public class ImageUtilities {
	private static final String BUNDLE_NAME = "com.t4l.image.resources.messages"; //$NON-NLS-1$

	/** Strings object for managing localized resources. */
	public static final Strings strings = new Strings(BUNDLE_NAME);

	/** List of types we know to be readable.  Elements are Strings. */
	protected static TreeSet readableTypes = new TreeSet();
	
	/** General storage for images.  Any images created with getImage() method should be stored here. 
	 * It may make sense for there to be ways of clearing old references to prevent a memory leak. */
	private static WatchableWeakProperties images = new WatchableWeakProperties();
	
	/** General storage for images.  Any images created with getBufferedImage() method should 
	 * be stored here.  It may make sense for there to be ways of clearing old references to 
	 * prevent a memory leak. */
	private static WatchableWeakProperties bufferedImages = new WatchableWeakProperties();
	
	/** For a map of files and the ms value corresponding to their last modification at the
	 * time of the last call to getBufferedImage(File, boolean). */
	private static Hashtable modificationTable = new Hashtable();
	
	/** Vector of the current image toolkits.  Elements are ImageToolkits. */
	private static Vector toolkits = new Vector();

	/** Have we run initialize() yet? */
	private static boolean checked = false;
	
	/** Maps the types of compatible images to the transparency they were created with. */
	protected static Hashtable compatibleImageTable;

	/**
	 * Initialize the various components needed for this class to work properly.
	 */
	public static void initialize(boolean includeQuickTime) {
		try {
			// Initialization is serialized on the toolkits vector and guarded by checked, so the
			// toolkit list and the compatible-image table are built once.
			synchronized(toolkits) {
				if(!checked) {
					long startTime=System.currentTimeMillis();
					SplashScreen.setDisplayText(strings.get("ImageUtilities.InitializingImageToolkits")); //$NON-NLS-1$
					Vector toolkitNames=new Vector();
					// The order of names is the stack order. addImageToolkit appends to the top,
					// so later names are asked first by the reading and writing loops. Here
					// GifImageToolkit and SuperGifImageToolkit outrank everything listed earlier.
					if(includeQuickTime) {
						toolkitNames.add("com.t4l.image.QTImageToolkit"); //$NON-NLS-1$
					}
					toolkitNames.add("com.t4l.image.PngImageToolkit"); //$NON-NLS-1$
					toolkitNames.add("com.t4l.image.JpegImageToolkit"); //$NON-NLS-1$
					toolkitNames.add("com.t4l.image.BmpImageToolkit"); //$NON-NLS-1$
					toolkitNames.add("com.t4l.image.JimiJpegImageToolkit"); //$NON-NLS-1$
					toolkitNames.add("com.t4l.image.PictImageToolkit"); //$NON-NLS-1$
					
					// Only one TIFF toolkit is added. The QuickTime one is used on a Mac with
					// working QuickTime and includeQuickTime; otherwise TiffImageToolkit is used
					// on Java above 1.3; otherwise QuickTime only if includeQuickTime is set.
					if(OSTricks.usingMac && QTMiddleMan.isQTJavaWorking() && includeQuickTime) {
						toolkitNames.add("com.t4l.image.QTTiffImageToolkit"); //$NON-NLS-1$
					} else if(Misc.getJavaVersion()>1.3) {
						toolkitNames.add("com.t4l.image.TiffImageToolkit"); //$NON-NLS-1$
					} else if(includeQuickTime) {
						toolkitNames.add("com.t4l.image.QTTiffImageToolkit"); //$NON-NLS-1$
					}
					
					toolkitNames.add("com.t4l.image.EpsImageToolkit"); //$NON-NLS-1$
					toolkitNames.add("com.t4l.image.SVGImageToolkit"); //$NON-NLS-1$
					toolkitNames.add("com.t4l.image.WMFImageToolkit"); //$NON-NLS-1$
					toolkitNames.add("com.t4l.image.BasicJavaImageToolkit"); //$NON-NLS-1$
					toolkitNames.add("com.t4l.image.GifImageToolkit"); //$NON-NLS-1$
					toolkitNames.add("com.t4l.image.SuperGifImageToolkit"); //$NON-NLS-1$
					addImageToolkits(toolkitNames);
					SplashScreen.setDisplayText(""); //$NON-NLS-1$
					if(Debugger.isDebugging()) {
						System.err.println(new StringBuffer("Toolkits Initialized (") //$NON-NLS-1$
								.append(System.currentTimeMillis()-startTime)
								.append(" ms)") //$NON-NLS-1$
								.toString()); //$NON-NLS-1$
					}
					// checked is set before gc and the compatible-image table are built. If
					// building them throws, the catch below still marks initialization done, and
					// gc may remain null for createManagedImage.
					checked=true;
					gc=GraphicsEnvironment.getLocalGraphicsEnvironment()
					.getDefaultScreenDevice().getDefaultConfiguration();
					
					compatibleImageTable=new Hashtable();
					// A 16x16 image is created for each requested type, and the type the screen
					// actually returns is mapped back to the requested type. Each probe image is
					// then checked into the pool rather than discarded.
					BufferedImage test=gc.createCompatibleImage(16, 16, BufferedImage.TYPE_INT_ARGB_PRE);
					compatibleImageTable.put(new Integer(test.getType()), new Integer(BufferedImage.TYPE_INT_ARGB_PRE));
					checkinImage(test);

					test=gc.createCompatibleImage(16, 16, BufferedImage.TYPE_INT_RGB);
					compatibleImageTable.put(new Integer(test.getType()), new Integer(BufferedImage.TYPE_INT_RGB));
					checkinImage(test);

					test=gc.createCompatibleImage(16, 16, BufferedImage.TYPE_INT_ARGB);
					compatibleImageTable.put(new Integer(test.getType()), new Integer(BufferedImage.TYPE_INT_ARGB));
					checkinImage(test);
					
					// Touch the JFileChooser so that it is already initialized.
					Runnable runnable = new Runnable() {
						public void run() {
							long start=System.currentTimeMillis();
							JFileChooser chooser = new JFileChooser();
							long chooserTime=System.currentTimeMillis()-start;
							if(OSTricks.usingMac) {
								start=System.currentTimeMillis();
								FileView view=getFileView();
								long viewTime=System.currentTimeMillis()-start;
								System.out.println(new StringBuffer("FileChooser:") //$NON-NLS-1$
										.append(chooserTime)
										.append("ms FileView: ") //$NON-NLS-1$
										.append(viewTime)
										.append("ms") //$NON-NLS-1$
										.toString());
							} else {
								System.out.println(new StringBuffer("FileChooser:") //$NON-NLS-1$
										.append(chooserTime)
										.append("ms") //$NON-NLS-1$
										.toString());
							}
						}
					};
					SwingUtilities.invokeLater(runnable);

				}	
			}
		} catch(Throwable t) {
			ErrorManager.println(t);
			// Any failure still marks initialization done, so later calls do not retry and fail
			// again.
			checked=true;
		}
	}

	/**
	 * Add a list of image toolkits.
	 */
	private static void addImageToolkits(List list) {
		String addedNames=""; //$NON-NLS-1$
		boolean foundOne=false;
		for(int idx=0;idx<list.size();idx++) {
			String name=(String) list.get(idx);
			boolean added=addImageToolkit(name);
			if(added) {
				foundOne=true;
				// Only the simple class name is listed. For example, com.t4l.image.PngImageToolkit
				// becomes PngImageToolkit.
				name=name.substring(name.lastIndexOf(".")+1); //$NON-NLS-1$
				addedNames+=(new StringBuffer()).append(name).append(", ").toString(); //$NON-NLS-1$
			}
		}
		if(foundOne) {
			// There was at least one addition, so strip off the final ", ".
			addedNames=addedNames.substring(0, addedNames.lastIndexOf(", ")); //$NON-NLS-1$
			System.out.println(new StringBuffer()
					.append(addedNames)
					.append(" added successfully.") //$NON-NLS-1$
					.toString());
		} else {
			System.out.println("No image toolkits were added."); //$NON-NLS-1$
		}
	}

	public static String[] isolateWriteableTypes(String[] types) {
		String[] copy=new String[types.length];
		int ctr=0;
		for(int idx=0;idx<types.length;idx++) {
			if(supportsWritingFileType(types[idx])) {
				copy[ctr]=types[idx];
				ctr++;
			} else {
				copy[idx]=null;
			}
		}
		String[] s=new String[ctr];
		System.arraycopy(copy, 0, s, 0, s.length);
		return s;
	}

	public static boolean supportsWritingFileType(ImageToolkit toolkit, String type) {
		// A null or empty type is never supported. Matching ignores case on both sides.
		if(type==null||type.length()==0) {
			return false;
		} else {
			type=type.toLowerCase();
		}
		String[] s = toolkit.getWriteableFileTypes();
		for(int j=0;j<s.length;j++) {
			if(s[j].toLowerCase().equals(type)) {
				return true;
			}
		}
		return false;
	}

	public static boolean supportsReadingFileType(ImageToolkit toolkit, String type) {
		if(type==null||type.length()==0) {
			return false;
		} else {
			type=type.toLowerCase();
		}

		String[] s = toolkit.getReadableFileTypes();
		for(int j=0;j<s.length;j++) {
			if(s[j].toLowerCase().equals(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This method checks the readable types of all the toolkits
	 * this ImageUtilities session has added.
	 */
	public static boolean supportsReadingFileType(String type) {
		if(type==null||type.length()==0) return false;
		type=type.toLowerCase();

		// This is a lookup in the cached readableTypes set, not a toolkit query. Types a toolkit
		// starts reading after it was added are not seen here.
		if(readableTypes.contains(type)) return true;
		return false;
	}
	
	public static boolean supportsWritingFileType(String type) {
		if(type==null||type.length()==0) {
			return false;
		}
		type=type.toLowerCase();

		for(int idx=0;idx<toolkits.size();idx++) {
			String[] s=((ImageToolkit) toolkits.get(idx)).getWriteableFileTypes();
			for(int j=0;j<s.length;j++) {
				if(s[j].toLowerCase().equals(type)) {
					return true;
				}
			}
		}

		return false;
	}
	

	/**
	 * Add this toolkit to the top of the stack.
	 */
	public static void addImageToolkit(ImageToolkit toolkit) {
		addImageToolkit(toolkit, true);
	}

	private static boolean addImageToolkit(String className) {
		try {
			Class c=Class.forName(className);
			addImageToolkit(((ImageToolkit) c.newInstance()));
			return true;
		} catch(Throwable t){
			// Load failures are logged for every class except those with "svg" in the name, which
			// fail quietly.
			if(className!=null&&className.toLowerCase().indexOf("svg")==-1) { //$NON-NLS-1$
				ErrorManager.println(t);
			}
		}
		return false;
	}
	
	/**
	 * Add the given image toolkit to the stack.
	 * @parameter addToTopOfStack If this is true, then this toolkit will be added
	 *   to the top of the stack (have final say on images).  If it is false, it will
	 *   be added to the bottom of the stack.
	 */
	public static void addImageToolkit(ImageToolkit toolkit, boolean addToTopOfStack) {
		// True appends to the end of the vector, which is the top of the stack and is consulted
		// first. False inserts at index 0, where it is consulted last.
		if(addToTopOfStack) {
			toolkits.add(toolkit);
		} else {
			toolkits.insertElementAt(toolkit, 0);
		}
		// Readable types are cached here in lower case at add time.
		// supportsReadingFileType(String) reads only this set, while writable types are queried
		// from the toolkits on each call.
		String[] t=toolkit.getReadableFileTypes();
		for(int idx=0;idx<t.length;idx++) {
			readableTypes.add(t[idx].toLowerCase());
		}
	}
	
	/**
	 * Get an array of all of the known readable file types.
	 */
	public static String[] getReadableFileTypes() {
		return (String[]) readableTypes.toArray(new String[readableTypes.size()]);
	}
	
	/**
	 * Get an array of all of the known writeable file types, in upper case.
	 */
	public static String[] getWriteableFileTypes() {
		// The TreeSet removes duplicates across toolkits and sorts the result. Types are
		// upper-cased here, unlike the lower-case readable types.
		TreeSet set=new TreeSet();
		for(int idx=0;idx<toolkits.size();idx++) {
			String[] t=((ImageToolkit) toolkits.get(idx)).getWriteableFileTypes();
			for(int j=0;j<t.length;j++) {
				set.add(t[j].toUpperCase());
			}
		}
		return (String[]) set.toArray(new String[set.size()]);
	}
	
	/**
	 * Get a mime-type array of all of the mime types of the known readable file types.
	 * See convertFileTypesToMimeTypes().
	 */
	public static String[] getReadableMimeTypes() {
		String[] fileTypes=getReadableFileTypes();
		return convertFileTypesToMimeTypes(fileTypes);
	}
	
	/**
	 * Get a mime-type array of all of the mime types of the known writeable file types.
	 * See convertFileTypesToMimeTypes().
	 */
	public static String[] getWriteableMimeTypes() {
		String[] fileTypes=getWriteableFileTypes();
		for(int idx=0;idx<fileTypes.length;idx++) fileTypes[idx]=fileTypes[idx].toLowerCase();
		return convertFileTypesToMimeTypes(fileTypes);
	}


	public static String convertMimeTypeToFileType(String mime) {
		// The specific prefixes must be tested before the generic "image/x-" and "image/"
		// branches, which would otherwise take every one of them.
		if(mime.startsWith("image/florian")) { //$NON-NLS-1$
			return "flo"; //$NON-NLS-1$
		} else if(mime.startsWith("image/g3fax")) { //$NON-NLS-1$
			return "g3"; //$NON-NLS-1$
		} else if(mime.startsWith("image/x-cmu-raster")) { //$NON-NLS-1$
			return "ras"; //$NON-NLS-1$
		} else if(mime.startsWith("image/x-xbitmap")) { //$NON-NLS-1$
			return "xbm"; //$NON-NLS-1$
		} else if(mime.startsWith("image/x-xpixmap")) { //$NON-NLS-1$
			return "xpm"; //$NON-NLS-1$
		} else if(mime.startsWith("image/x-xwindowdump")) { //$NON-NLS-1$
			return "xwd"; //$NON-NLS-1$
		} else if(mime.startsWith("image/x-portable-anymap")) { //$NON-NLS-1$
			return "pnm"; //$NON-NLS-1$
		} else if(mime.startsWith("image/x-portable-bitmap")) { //$NON-NLS-1$
			return "pbm"; //$NON-NLS-1$
		} else if(mime.startsWith("image/x-portable-graymap")) { //$NON-NLS-1$
			return "pgm"; //$NON-NLS-1$
		} else if(mime.startsWith("image/x-quicktime")) { //$NON-NLS-1$
			return "qtif"; //$NON-NLS-1$
		} else if(mime.startsWith("image/x-jg")) { //$NON-NLS-1$
			return "art"; //$NON-NLS-1$
		} else if(mime.startsWith("image/x-icon")) { //$NON-NLS-1$
			return "ico"; //$NON-NLS-1$
		} else if(mime.startsWith("image/x-dwg")) { //$NON-NLS-1$
			return "dxf"; //$NON-NLS-1$
		} else if(mime.startsWith("image/jutvision")) { //$NON-NLS-1$
			return "jut"; //$NON-NLS-1$
		} else if(mime.startsWith("image/vasa")) { //$NON-NLS-1$
			return "mcf"; //$NON-NLS-1$
		} else if(mime.startsWith("image/naplps")) { //$NON-NLS-1$
			return "nap"; //$NON-NLS-1$
		} else if(mime.startsWith("image/x-niff")) { //$NON-NLS-1$
			return "nif"; //$NON-NLS-1$
		} else if(mime.startsWith("image/x-")) { //$NON-NLS-1$
			StringBuffer sb=new StringBuffer();
			mime=mime.substring("image/x-".length()); //$NON-NLS-1$
			int ctr=0;
			while((ctr<mime.length())&&(Character.isLetter(mime.charAt(ctr)))) {
				sb.append(mime.charAt(ctr++));
			}
			return sb.toString();
		} else if(mime.startsWith("image/")) { //$NON-NLS-1$
			StringBuffer sb=new StringBuffer();
			mime=mime.substring("image/".length()); //$NON-NLS-1$
			int ctr=0;
			while((ctr<mime.length())&&(Character.isLetter(mime.charAt(ctr)))) {
				sb.append(mime.charAt(ctr++));
			}
			return sb.toString();
		} else {
			// Strings not starting with "image/" are reported on stderr, and null is returned.
			System.err.println(new StringBuffer("ImageUtilities could not map the mime type \"") //$NON-NLS-1$
					.append(mime)
					.append("\" to a specific file suffix.") //$NON-NLS-1$
					.toString());
		}
		return null;
	}
	
	/**
	 * Converts a String array of file types to a String array of mime types. 
	 * @parameter fileTypes Must not be null.
	 */
	public static String[] convertFileTypesToMimeTypes(String[] fileTypes) {
		TreeSet set=new TreeSet();
		for(int idx=0;idx<fileTypes.length;idx++) {
			// Matching is case-sensitive, so an upper-case type such as "GIF" from
			// getWriteableFileTypes falls to the "image/x-" default. Unknown types map to
			// "image/x-" plus the type, and the set removes duplicates such as jpg/jpeg.
			if(fileTypes[idx].equals("gif")) { //$NON-NLS-1$
				set.add("image/gif"); //$NON-NLS-1$
			} else if(fileTypes[idx].equals("jpeg")||fileTypes[idx].equals("jpe")||fileTypes[idx].equals("jpg")||fileTypes[idx].equals("jfif")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				set.add("image/jpeg"); //$NON-NLS-1$
			} else if(fileTypes[idx].equals("bm")||fileTypes[idx].equals("bmp")) { //$NON-NLS-1$ //$NON-NLS-2$
				set.add("image/bmp"); //$NON-NLS-1$
			} else if(fileTypes[idx].equals("ief")||fileTypes[idx].equals("iefs")) { //$NON-NLS-1$ //$NON-NLS-2$
				set.add("image/ief"); //$NON-NLS-1$
			} else if(fileTypes[idx].equals("pic")||fileTypes[idx].equals("pict")) { //$NON-NLS-1$ //$NON-NLS-2$
				set.add("image/pict"); //$NON-NLS-1$
			} else if(fileTypes[idx].equals("fif")) { //$NON-NLS-1$
				set.add("image/fif"); //$NON-NLS-1$
			} else if(fileTypes[idx].equals("flo")) { //$NON-NLS-1$
				set.add("image/florian"); //$NON-NLS-1$
			} else if(fileTypes[idx].equals("g3")) { //$NON-NLS-1$
				set.add("image/g3fax"); //$NON-NLS-1$
			} else if(fileTypes[idx].equals("tiff")||fileTypes[idx].equals("tif")) { //$NON-NLS-1$ //$NON-NLS-2$
				set.add("image/tiff"); //$NON-NLS-1$
			} else if(fileTypes[idx].equals("ras")) { //$NON-NLS-1$
				set.add("image/x-cmu-raster"); //$NON-NLS-1$
			} else if(fileTypes[idx].equals("xbm")) { //$NON-NLS-1$
				set.add("image/x-xbitmap"); //$NON-NLS-1$
			} else if(fileTypes[idx].equals("xpm")) { //$NON-NLS-1$
				set.add("image/x-xpixmap"); //$NON-NLS-1$
			} else if(fileTypes[idx].equals("xwd")) { //$NON-NLS-1$
				set.add("image/x-xwindowdump"); //$NON-NLS-1$
			} else if(fileTypes[idx].equals("pnm")) { //$NON-NLS-1$
				set.add("image/x-portable-anymap"); //$NON-NLS-1$
			} else if(fileTypes[idx].equals("pbm")) { //$NON-NLS-1$
				set.add("image/x-portable-bitmap"); //$NON-NLS-1$
			} else if(fileTypes[idx].equals("pgm")) { //$NON-NLS-1$
				set.add("image/x-portable-graymap"); //$NON-NLS-1$
			} else if(fileTypes[idx].equals("qif")||fileTypes[idx].equals("qtif")||fileTypes[idx].equals("qti")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				set.add("image/x-quicktime"); //$NON-NLS-1$
			} else if(fileTypes[idx].equals("art")) { //$NON-NLS-1$
				set.add("image/x-jg"); //$NON-NLS-1$
			} else if(fileTypes[idx].equals("ico")) { //$NON-NLS-1$
				set.add("image/x-icon"); //$NON-NLS-1$
			} else if(fileTypes[idx].equals("dxf")) { //$NON-NLS-1$
				set.add("image/x-dwg"); //$NON-NLS-1$
			} else if(fileTypes[idx].equals("jut")) { //$NON-NLS-1$
				set.add("image/jutvision"); //$NON-NLS-1$
			} else if(fileTypes[idx].equals("mcf")) { //$NON-NLS-1$
				set.add("image/vasa"); //$NON-NLS-1$
			} else if(fileTypes[idx].equals("pct")) { //$NON-NLS-1$
				set.add("image/x-pict"); //$NON-NLS-1$
			} else if(fileTypes[idx].equals("nap")||fileTypes[idx].equals("naplps")) { //$NON-NLS-1$ //$NON-NLS-2$
				set.add("image/naplps"); //$NON-NLS-1$
			} else if(fileTypes[idx].equals("nif")) { //$NON-NLS-1$
				set.add("image/x-niff"); //$NON-NLS-1$
			} else {
				set.add(new StringBuffer("image/x-").append(fileTypes[idx]).toString()); //$NON-NLS-1$
			}
		}
		return (String[]) set.toArray(new String[set.size()]);
	}

	/** 
	 * Assuming there's at least one toolkit that can handle this, convert the image 
	 * to the given file type.
	 * @param fullImage - The image to write.
	 * @param dest - The file to save data to.
	 * @param suffix - The image format.
	 * @param settings - The settings to write the image with.
	 * @return - Returns an error message or null if there was no error.
	 */
	public static String writeImage(BufferedImage fullImage, File dest, 
			String suffix, String settings) {
		return writeImage(new BufferedImagePaintable(fullImage), dest, suffix, settings);
	}
	
	/**
	 * Assuming there's at least one toolkit that can handle this, convert the image 
	 * to the given file type.
	 * @param fullImage - The image to write.
	 * @param dest - The file to save data to.
	 * @param suffix - The image format.
	 * @param settings - The settings to write the image with.
	 * @return - Returns an error message or null if there was no error.
	 */
	public static String writeImage(Paintable fullImage, File dest, 
			String suffix, String settings) {
		initialize(false);
		String lastError="None of the available image toolkits could write this image.";
		// In the first pass, skip over any toolkits that are not editable.
		for(int idx=toolkits.size()-1;idx>=0;idx--) {
			try {
				ImageToolkit toolkit = (ImageToolkit)toolkits.elementAt(idx);
				if(supportsWritingFileType(toolkit, suffix)) {
					if(toolkit.isEditable(suffix)) {
						long time=System.currentTimeMillis();
						lastError = toolkit.writeImage(fullImage, dest, suffix, settings);
						time=System.currentTimeMillis()-time;
						if(lastError==null) {
							if(imageOutput) {
								System.out.println(new StringBuffer()
								.append(toolkit.getClass().getName())
								.append(" wrote image to file \"") //$NON-NLS-1$
								.append(dest.getAbsolutePath())
								.append("\" in the first pass.  width = ") //$NON-NLS-1$
								.append(fullImage.getWidth())
								.append(" height = ") //$NON-NLS-1$
								.append(fullImage.getHeight())
								.append(" time = ") //$NON-NLS-1$
								.append(time)
								.append(" ms") //$NON-NLS-1$
								.toString());
							}
							return null;  // Success!
						}
					}
				}
			} catch(UnsupportedOperationException e) {
			} catch(Throwable t) {
				System.err.println(new StringBuffer("The following error occurred when the toolkit \"") //$NON-NLS-1$
						.append(toolkits.elementAt(idx).getClass().getName())
						.append("\" tried to write a \"") //$NON-NLS-1$
						.append(suffix)
						.append("\" image.").toString()); //$NON-NLS-1$
				ErrorManager.println(t);
			}
		}
		for(int idx=toolkits.size()-1;idx>=0;idx--) {
			try {
				ImageToolkit toolkit = (ImageToolkit)toolkits.elementAt(idx);
				if(supportsWritingFileType(toolkit, suffix)) {
					long time=System.currentTimeMillis();
					lastError = toolkit.writeImage(fullImage, dest, suffix, settings);
					time=System.currentTimeMillis()-time;
					if(lastError==null) {
						if(imageOutput) {
							System.out.println(new StringBuffer()
							.append(toolkit.getClass().getName())
							.append(" wrote image to file \"") //$NON-NLS-1$
							.append(dest.getAbsolutePath())
							.append("\" in the second pass.  width = ") //$NON-NLS-1$
							.append(fullImage.getWidth())
							.append(" height = ") //$NON-NLS-1$
							.append(fullImage.getHeight())
							.append(" time = ") //$NON-NLS-1$
							.append(time)
							.append(" ms") //$NON-NLS-1$
							.toString());
						}
						return null;  // Success!
					}
				}
			} catch(UnsupportedOperationException e) {
			} catch(Throwable t) {
				System.err.println(new StringBuffer("The following error occurred when the toolkit \"") //$NON-NLS-1$
						.append(toolkits.elementAt(idx).getClass().getName())
						.append("\" tried to write a \"") //$NON-NLS-1$
						.append(suffix)
						.append("\" image.").toString()); //$NON-NLS-1$
				ErrorManager.println(t);
			}
		}
		// The result is the message from the last toolkit that tried and failed, or the default
		// text when none tried. A toolkit that throws leaves lastError unchanged.
		return lastError;
	}
	
	/**
	 * Identifies whether or not the image has any pixels that aren't fully opaque.
	 * @param bi - The image in question.
	 */
	public static boolean isPartiallyTransparent(BufferedImage bi) {
		if(bi.getType()==BufferedImage.TYPE_INT_RGB) {
			return false;
		} else if(bi.getType()==BufferedImage.TYPE_INT_ARGB) {
			int[] pixels = Closet.getIntArray(bi.getWidth()*bi.getHeight());
			bi.getRaster().getDataElements(0, 0, bi.getWidth(), bi.getHeight(), pixels);
			boolean allNegativeOnes=true;
			for(int idx=0;idx<bi.getWidth()*bi.getHeight();idx++) {
				int alpha=pixels[idx]>>24;
				if(alpha==-1&&allNegativeOnes) {
					// Fully opaque so far.
					continue;
				}
				if((pixels[idx]>>24)!=255) {
					return true;
				}
				allNegativeOnes=false;
			}
			Closet.putIntArray(pixels);
			return false;
		}
		PixelGrabber grabber=new PixelGrabber(bi, 0, 0, bi.getWidth(), bi.getHeight(), false);
		String errmsg = null;
		try {
			if(!grabber.grabPixels()) {
				errmsg = "Can't grab pixels from image."; //$NON-NLS-1$
			}
		} catch(InterruptedException e) {
			errmsg = "Interrupted grabbing pixels from image."; //$NON-NLS-1$
		}
		if(errmsg != null) {
			throw new RuntimeException(new StringBuffer("ImageUtilities: ") //$NON-NLS-1$
					.append(errmsg)
					.toString());
		}
		boolean allNegativeOnes=true;
		Object obj = grabber.getPixels();
		if(obj instanceof int[]) {
			// Default sRGB format
			int[] pixels = (int[]) obj;
			for(int idx=0;idx<pixels.length;idx++) {
				int alpha=pixels[idx]>>24;
				if(alpha==-1&&allNegativeOnes) {
					// Fully opaque so far.
					continue;
				}
				if((pixels[idx]>>24)!=255) {
					return true;
				}
				allNegativeOnes=false;
			}
			Closet.putIntArray(pixels);
			return false;
		} else if(obj instanceof byte[]) {
			throw new RuntimeException("isPartiallyTransparent() doesn't know how to work with byte-based images.  Only int-based images are supported.");
		} else {
			throw new RuntimeException(new StringBuffer("isPartiallyTransparent() could not recognize the format of the image.  Type ") //$NON-NLS-1$
					.append("\"") //$NON-NLS-1$
					.append(obj.getClass().getName())
					.append("\" is not supported.") //$NON-NLS-1$
					.toString());
		}
	}
	
	/**
	 * Call this to determine whether or not ImageUtilities can deal
	 * with a file of this type.
	 * @param file - The file in question.
	 */
	public static boolean accepts(File file) {
		return supportsReadingFileType(MiscIO.getFileType(file, true));
	}
	
	/**
	 * Call this to determine whether or not ImageUtilities can deal
	 * with a file of this type.
	 * @param url - The url in question.
	 */
	public static boolean accepts(URL url) {
		return supportsReadingFileType(MiscIO.getFileType(url, true));
	}
	
	/**
	 * The filter is made once and shared. It accepts names by their file type against the cached
	 * readable types.
	 */
	private static FilenameFilter imageFilenameFilter;
	
	/**
	 * Returns a FilenameFilter that accepts images.
	 */
	public static FilenameFilter getFilenameFilter() {
		initialize(false);
		if(imageFilenameFilter==null) {
			imageFilenameFilter=new FilenameFilter() {
				public boolean accept(File dir, String name) {
					File file=new File(dir, name);
					String fileType = MiscIO.getFileType(file, true);
					return supportsReadingFileType(fileType); 
				}
			};
		}
		return imageFilenameFilter;
	}

	/** 
	 * Assuming there's at least one toolkit that can handle this, convert the image 
	 * to the given file type.
	 * @param fullImage - The image to write.
	 * @param os - The OutputStream to save data to.
	 * @param suffix - The image format.
	 * @param settings - The settings to write the image with.
	 * @return - Returns an error message or null if there was no error.
	 */
	public static String writeImage(BufferedImage fullImage, OutputStream os, 
			String suffix, String settings) {
		return writeImage(new BufferedImagePaintable(fullImage), os, suffix, settings);
	}
	
	
	/** 
	 * Assuming there's at least one toolkit that can handle this, convert the image 
	 * to the given file type.
	 * @param fullImage - The image to write.
	 * @param os - The OutputStream to save data to.
	 * @param suffix - The image format.
	 * @param settings - The settings to write the image with.
	 * @return - Returns an error message or null if there was no error.
	 */
	public static String writeImage(Paintable fullImage, OutputStream os, 
			String suffix, String settings) {
		initialize(false);
		String lastError="None of the available image toolkits could write this image.";
		// The stream version writes only through toolkits editable for the suffix in its first
		// pass. A failed attempt may already have written bytes to os before the next toolkit
		// tries.
		for(int idx=toolkits.size()-1;idx>=0;idx--) {
			try {
				ImageToolkit toolkit = (ImageToolkit)toolkits.elementAt(idx);
				if(imageOutput) {
					System.out.println("Polling ImageToolkit for \""+suffix+"\": "+toolkit.getClass().getName());
					System.out.println("    "+supportsWritingFileType(toolkit, suffix)+" && "+toolkit.isEditable(suffix));
				}
			
				if(supportsWritingFileType(toolkit, suffix)&&toolkit.isEditable(suffix)) {
					long time=System.currentTimeMillis();
					lastError = toolkit.writeImage(fullImage, os, suffix, settings);
					time=System.currentTimeMillis()-time;
					if(lastError==null) {
						if(imageOutput) {
							System.out.println(new StringBuffer()
							.append(toolkit.getClass().getName())
							.append(" wrote image in the first pass.  width = ") //$NON-NLS-1$
							.append(fullImage.getWidth())
							.append(" height = ") //$NON-NLS-1$
							.append(fullImage.getHeight())
							.append(" time = ") //$NON-NLS-1$
							.append(time)
							.append(" ms") //$NON-NLS-1$
							.toString());
						}
						return null;  // Success!
					}
				}
			} catch(UnsupportedOperationException e) {
			} catch(Throwable t) {
				System.err.println(new StringBuffer("The following error occurred when the toolkit \"") //$NON-NLS-1$
						.append(toolkits.elementAt(idx).getClass().getName())
						.append("\" tried to write a \"") //$NON-NLS-1$
						.append(suffix)
						.append("\" image.").toString()); //$NON-NLS-1$
				ErrorManager.println(t);
			}
		}
		for(int idx=toolkits.size()-1;idx>=0;idx--) {
			try {
				ImageToolkit toolkit = (ImageToolkit)toolkits.elementAt(idx);
				if(supportsWritingFileType(toolkit, suffix)) {
					long time=System.currentTimeMillis();
					lastError = toolkit.writeImage(fullImage, os, suffix, settings);
					time=System.currentTimeMillis()-time;
					if(lastError==null) {
						if(imageOutput) {
							System.out.println(new StringBuffer()
							.append(toolkit.getClass().getName())
							.append(" wrote image in the second pass.  width = ") //$NON-NLS-1$
							.append(fullImage.getWidth())
							.append(" height = ") //$NON-NLS-1$
							.append(fullImage.getHeight())
							.append(" time = ") //$NON-NLS-1$
							.append(time)
							.append(" ms") //$NON-NLS-1$
							.toString());
						}
						return null;  // Success!
					}
				}
			} catch(UnsupportedOperationException e) {
			} catch(Throwable t) {
				System.err.println(new StringBuffer("The following error occurred when the toolkit \"") //$NON-NLS-1$
						.append(toolkits.elementAt(idx).getClass().getName())
						.append("\" tried to write a \"") //$NON-NLS-1$
						.append(suffix)
						.append("\" image.").toString()); //$NON-NLS-1$
				ErrorManager.println(t);
			}
		}
		return lastError;
	}
	
	/** This method returns the preferred toolkit for this file type or null if there is none. */
	public static ImageToolkit getPreferredToolkit(String suffix) {
		initialize(false);
		// The preferred toolkit mirrors the writeImage order: first the topmost toolkit that is
		// both writable and editable for the suffix, then the topmost one that is merely writable.
		for(int idx=toolkits.size()-1;idx>=0;idx--) {
			ImageToolkit toolkit = (ImageToolkit)toolkits.elementAt(idx);
			if(supportsWritingFileType(toolkit, suffix)) {
				if(toolkit.isEditable(suffix)) {
					return toolkit;
				}
			}
		}
		for(int idx=toolkits.size()-1;idx>=0;idx--) {
			ImageToolkit toolkit = (ImageToolkit)toolkits.elementAt(idx);
			if(supportsWritingFileType(toolkit, suffix)) {
				return toolkit;
			}
		}
		return null;
	}
	
	/** Verify whether or not this file suffix is editable. */
	public static boolean isFileTypeEditable(String suffix) {
		initialize(false);
		for(int idx=toolkits.size()-1;idx>=0;idx--) {
			ImageToolkit toolkit = (ImageToolkit)toolkits.elementAt(idx);
			// The topmost toolkit editable for the suffix is used for this check; the suffix is
			// passed as given, with no case folding here.
			if(toolkit.isEditable(suffix)) {
				return true;
			}
		}
		return false;
	}
	
	/** 
	 * Ask the toolkits to edit options for this file type.  Only
	 * editable file types will be available for editing.
	 */
	public static void editFileType(String suffix, String settings, JFrame host) {
		initialize(false);
		for(int idx=toolkits.size()-1;idx>=0;idx--) {
			ImageToolkit toolkit = (ImageToolkit)toolkits.elementAt(idx);
			// Only the topmost editable toolkit edits the settings, then the method returns.
			if(toolkit.isEditable(suffix)) {
				if(imageOutput) {
					System.out.println(new StringBuffer(toolkit.getClass().getName())
					.append(" used to edit file type.").toString());
				}
				toolkit.editFileType(suffix, settings, host);
				return;
			}
		}
		System.err.println("No toolkits were able to edit \""+suffix+"\" options.");
	}
	
	public static Image createImage(String fileName) {
		initialize(false);
		File test=new File(fileName);
		// A name that is not an existing file is treated as a URL. If it is neither, a
		// RuntimeException names it.
		if(!test.exists()) {
			// It must be a URL.
			try {
				URL url = new URL(fileName);
				return createImage(url);
			} catch (MalformedURLException e) {
				throw new RuntimeException(new StringBuffer("Unable to locate the file/URL: \"") //$NON-NLS-1$
						.append(fileName)
						.append("\".").toString()); //$NON-NLS-1$
			}
		}
		return createImage(test);
	}
	
	public static Image createImage(File f) {
		initialize(false);
		// Null, missing or directory files give null without asking any toolkit.
		if(f==null||!f.exists()||f.isDirectory()) return null;
		String suffix=MiscIO.getFileType(f, false);
		for(int idx=toolkits.size()-1;idx>=0;idx--) {
			ImageToolkit toolkit = (ImageToolkit)toolkits.get(idx);
			try {
				// I can't tell the difference between this method throwing an
				// UnsupportedOperationException versus returning null without 
				// digging deeper into a given toolkit.
				Image image=toolkit.createImage(f, suffix);
				if(image!=null) {
					if(imageOutput) {
						System.out.println(new StringBuffer(toolkit.getClass().getName())
						.append(" used to read file \"").append(f).append("\"").toString());
					}
					return image;
				}
			} catch(UnsupportedOperationException e) {
			} catch(Throwable t) {
				System.err.println(new StringBuffer("The following error occurred when the toolkit \"") //$NON-NLS-1$
						.append(toolkits.elementAt(idx).getClass().getName())
						.append("\" tried to load an image from the file \"") //$NON-NLS-1$
						.append(f.getName())
						.append("\":").toString()); //$NON-NLS-1$
				ErrorManager.println(t);
			}
		}
		return null;
	}
	
	/**
	 * Returns a BufferedImage that is a copy of the one handed in.
	 */
	public static BufferedImage copy(BufferedImage bi) {
		int type=bi.getType();
		// A type of 0 (TYPE_CUSTOM) is mapped to TYPE_INT_ARGB. The copy below is always checked
		// out as TYPE_INT_ARGB, whatever the source type.
		if(type==BufferedImage.TYPE_CUSTOM) type=BufferedImage.TYPE_INT_ARGB;
		BufferedImage bi2=checkoutImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g2=bi2.createGraphics();
		g2.drawImage(bi, 0, 0, null);
		g2.dispose();
		return bi2;
	}
	
	/**
	 * Get the image at this location as a BufferedImage.
	 * This method takes advantage of image caching if useCaching is true.
	 * @param fileName The name of a file, or a URL.
	 */
	public static BufferedImage getBufferedImage(String fileName, boolean useCaching) {
		File file=new File(fileName);
		if (file.exists())
			return getBufferedImage(file, useCaching);
		else {
			try {
				URL url = new URL(fileName);
				return getBufferedImage(url, useCaching);
			} catch (MalformedURLException e) {
				return null;
			}
		}
	}
	
	/**
	 * Get the image at this location as a BufferedImage, without caching.
	 * @see createBufferedImage(URL)
	 */
	public static BufferedImage getBufferedImage(URL url) {
		return getBufferedImage(url, false);
	}
	
	/** 
	 * Get the image at this location as a BufferedImage, without caching.
	 */
	public static BufferedImage getBufferedImage(String image) {
		return getBufferedImage(image, false);
	}
	
	/** 
	 * Get the image at this location as a BufferedImage, without caching.
	 * @see createBufferedImage(File)
	 */
	public static BufferedImage getBufferedImage(File file) {
		return getBufferedImage(file, false);
	}
	
	/**
	 * Get the image at this location as a BufferedImage.
	 * This method takes advantage of image caching if useCaching is true, and it tries to take advantage of
	 * images already in memory, because otherwise you'd have to start converting something
	 * that's already been converted.
	 * @see createBufferedImage(URL)
	 */
	public static BufferedImage getBufferedImage(URL url, boolean useCaching) {
		if (url==null)
			throw new NullPointerException("No url was provided.");
		BufferedImage bi=null;
		if(useCaching) {
			// With caching, the converted image is stored per URL, so repeated calls return the
			// same object that createBufferedImage may have coerced in place.
			bi=(BufferedImage) bufferedImages.get(url);
			if(bi!=null) return bi;
		}
		bi = createBufferedImage(getImage(url, useCaching));
		if(useCaching) bufferedImages.put(url, bi);
		return bi;
	}
	
	/** 
	 * Get the image at this location as a BufferedImage.
	 * This method takes advantage of image caching if useCaching is true.  A cached image
	 * is discarded if the file has been modified since it was read.
	 * @see createBufferedImage(File)
	 */
	public static BufferedImage getBufferedImage(File file, boolean useCaching) {
		try {
			URI uri = file.toURI();
			URL url = uri.toURL();
			// A cached image is dropped when the file's modification time is newer than the one
			// recorded at the last read. The time is re-recorded after every read, cached or not.
			if(modificationTable.containsKey(file)) {
				// There's a chance this file is already in the bufferedImages table.
				// If so, check its timestamp.
				Long l= (Long) modificationTable.get(file);
				if(file.lastModified()>l) {
					// The file has changed since we last checked.
					bufferedImages.remove(url);
					images.remove(url);
				}
			}
			BufferedImage bi = getBufferedImage(url, useCaching);
			modificationTable.put(file, new Long(file.lastModified()));
			return bi;
		} catch(MalformedURLException e) {
			ErrorManager.println(e);
		} catch(RuntimeException e) { 
			ErrorManager.println(e);
			throw new UserFriendlyException(new StringBuffer() 
					.append(strings.get("ImageUtilities.UnsupportedFileError1")) //$NON-NLS-1$
					.append(file.getName())
					.append(strings.get("ImageUtilities.UnsupportedFileError2")) //$NON-NLS-1$
					.toString());
		}
		return null;
	}
	
	public static BufferedImage createBufferedImage(RenderedImage image) {
		if(image instanceof BufferedImage) {
			BufferedImage bi=(BufferedImage) image; 
			coerceImage(bi);
			return bi;
		}

		Hashtable hashtable = new Hashtable();
		WritableRaster raster;
		// getData() returns a copy of the pixels, so the new BufferedImage never shares storage
		// with the source RenderedImage.
		if(image.getData() instanceof WritableRaster) {
			raster = (WritableRaster) image.getData();
		} else {
			raster = image.getData().createCompatibleWritableRaster();
			raster.setDataElements(0, 0, image.getData());
		}

		// All properties of the source image are copied into the new image's property table.
		String[] keys = image.getPropertyNames();
		for(int idx=0;keys!=null&&idx<keys.length;idx++) {
			hashtable.put(keys[idx], image.getProperty(keys[idx]));
		}

		BufferedImage bi = new BufferedImage(image.getColorModel(), raster, false, hashtable);
		coerceImage(bi);
		return bi;
	}
	
	public static BufferedImage createBufferedImage(byte[] array, String expectedFileType) {
		Image image=createImage(array, expectedFileType);
		return createBufferedImage(image);
	}

	public static void clearImage(BufferedImage bi) {
		Graphics2D g = bi.createGraphics();
		// The Clear composite sets every pixel to fully transparent zero, whatever was there
		// before.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g.dispose();
	}
	
	public static void clearImage(BufferedImage bi, Color c) {
		// c.getRGB() is non-premultiplied ARGB, and setRGB converts it to the image's own model.
		// The scratch array may be longer than needed; only width*height values are written.
		int[] array = Closet.getIntArray(bi.getWidth()*bi.getHeight());
		int value = c.getRGB();
		for(int index=0;index<array.length;index++) {
			array[index]=value;
		}
		bi.setRGB(0, 0, bi.getWidth(), bi.getHeight(), array, 0, bi.getWidth());
		Closet.putIntArray(array);
	}
	
	/** 
	 * Read the image file at this address and return it.
	 * @param monitor Optional FeedbackMonitor for reporting progress.
	 */
	public static Image downloadImage(String address, FeedbackMonitor monitor) throws Exception {
		return downloadImage(new URL(address), monitor);
	}

	/** 
	 * Read the image file at this address and return it.
	 * @param monitor Optional FeedbackMonitor for reporting progress.
	 */
	public static Image downloadImage(URL url, FeedbackMonitor monitor) throws Exception {
		if(url==null) {
			throw new NullPointerException("The URL provided in a call to downloadImage() was null.");
		}
		Image i=null;
		try {
			// If the URL points to a temp file, read the file directly
			// instead of downloading it.
			try {
				String urlText = url.toString();
				// For file: URLs, a temp file is read directly, without download. Any error in
				// this shortcut is ignored, and the download path below is taken.
				if(urlText.startsWith("file:")) {
				    urlText = urlText.substring("file:".length());
					if(urlText.startsWith("\\")) {
						urlText = urlText.substring(0);
					}
				    File f = new File(urlText);
				    if(FileManager.isTempFile(f)) {
				        i = createImage(f);
				    }
				}
			} catch(Exception x) {
				// Errors here only mean the download below is needed.
			}
			// Downloaded bytes are decoded using the URL's suffix as the expected type. Failures
			// are logged, and null is returned.
			if(i==null) {
				i = createImage(com.t4l.io.MiscIO.download(url, monitor), com.t4l.io.MiscIO.getSuffix(url.toString(),false));
			}
		} catch(Exception e) {
			ErrorManager.println(e);
		}
		if(i!=null && imageOutput) System.out.println(" ... successfully downloaded \""+url+"\"");
		return i;
	}

	public static BufferedImage createBufferedImage(File file) {
		if(file==null) {
			throw new NullPointerException("The file provided in a call to createBufferedImage() was null.");
		}
		BufferedImage i=null;
		try {
			i=createBufferedImage(createImage(file));
		} catch(Exception e) {
			// Any failure, including a null image from an unreadable file, is reported as an
			// unsupported-file error naming the file.
			throw new RuntimeException(strings.get("ImageUtilities.UnsupportedFileError",file.getName())); //$NON-NLS-1$
		}
		return i;
	}

	public static BufferedImage createBufferedImage(URL url) {
		return createBufferedImage(url, null);
	}
	
	/** Return the image for this URL.  If it is not accessible locally, that doesn't 
	 * make it a bad thing, just know that it can take some time to access images 
	 * over the network.
	 * @param url The image to get.
	 * @param monitor (optional) A feedback monitor for reporting progress.
	 */
	public static BufferedImage createBufferedImage(URL url, FeedbackMonitor monitor) {
		if(url==null) {
			throw new NullPointerException("The url provided in a call to createBufferedImage() was null.");
		}
		return createBufferedImage(getImage(url, monitor, false));
	}

	/** Converts the image to premultiplied alpha, keeping its pixel values. */
	public static void coerceImage(BufferedImage bi) {
		// Images that are already premultiplied are left untouched, so calling this twice is
		// harmless.
		if(!bi.isAlphaPremultiplied()) {
			int width=bi.getWidth();
			int height=bi.getHeight();
			// For an int raster the scratch array comes from Closet and goes back to it after use. It
			// may be longer than width*height, and only the first width*height elements are used.
			// Other rasters (bytes per sample, as image readers give) get an array of their own type.
			Object pixels = bi.getRaster().getTransferType()==DataBuffer.TYPE_INT ? Closet.getIntArray(width*height) : null;
			pixels = bi.getRaster().getDataElements(0, 0, width, height, pixels);
			// coerceData(true) rewrites the raster as premultiplied, changing the stored colour
			// values. The raw elements saved just before are written back afterwards, so the
			// stored numbers stay what they were while the model now reads them as premultiplied.
			bi.coerceData(true);
			bi.getRaster().setDataElements(0, 0, width, height, pixels);
			if(pixels instanceof int[]) Closet.putIntArray((int[])pixels);
		}
	}
	
	public static Image createImage(URL url) {
		return createImage(url, null);
	}
	
	/** Return the image for this URL.  If it is not accessible locally, that doesn't 
	 * make it a bad thing, just know that it can take some time to access images 
	 * over the network.
	 * @param url The image to get.
	 * @param monitor (optional) A feedback monitor for reporting progress.
	 */
	public static Image createImage(URL url, FeedbackMonitor monitor) {
		if(url==null) {
			throw new NullPointerException("The url provided in a call to createImage() was null.");
		}
		Image i=null;
		try {
			i=downloadImage(url, monitor);
		} catch(Exception e) {
			System.err.println(new StringBuffer("The following error occurred while trying to create the image \"") //$NON-NLS-1$
					.append(url)
					.append("\"") //$NON-NLS-1$
					.toString());
			ErrorManager.println(e);
		}
		return i;
	}

	public static Image createImage(byte[] data, String suffix) {
		initialize(false);
		boolean madeFirstPass=false;
		if(suffix!=null&&suffix.length()>0) {
			for(int idx=toolkits.size()-1;idx>=0;idx--) {
				ImageToolkit toolkit = (ImageToolkit)toolkits.elementAt(idx);
				if(supportsReadingFileType(toolkit, suffix)) {
					try {
						Image image = toolkit.createImage(data, suffix);
						if(image!=null) {
							// A non-null image is accepted only once the MediaTracker reports it
							// fully loaded. Otherwise the next toolkit is tried.
							if(isLoaded(image)) {
								if(imageOutput) {
									System.out.println(" ... used "+toolkit.getClass().getName()+" to read a byte array in the first pass.");
								}
								return image;
							}
						}
					} catch(Throwable t) {
					}
				}
			}
			madeFirstPass = true;
		}
		boolean errorsReported = false;
		for(int idx=toolkits.size()-1;idx>=0;idx--) {
			ImageToolkit toolkit = (ImageToolkit)toolkits.elementAt(idx);
			// In the second pass, toolkits that already declined in the first pass by suffix are
			// skipped. If no suffix was given, every toolkit is tried here, and it is handed the
			// null or empty suffix.
			if(!madeFirstPass || !supportsReadingFileType(toolkit, suffix)) {
				try {
					// I can't tell the difference between this method throwing an
					// UnsupportedOperationException versus returning null without 
					// digging deeper into a given toolkit.
					Image image = toolkit.createImage(data, suffix);
					if(image!=null) {
						if(isLoaded(image)) {
							// This follow-up message is printed only when an earlier toolkit's
							// failure has already been logged, so the log shows that the bytes
							// were read in the end.
							if(errorsReported) {
								System.err.println(new StringBuffer()
										.append("But the toolkit \"")
										.append(toolkit.getClass().getName())
										.append("\" loaded it successfully.")
										.toString());
							}
							if(imageOutput) {
								System.out.println(new StringBuffer()
										.append(" ... used ")
										.append(toolkit.getClass().getName())
										.append(" to read a byte array.")
										.toString());
							}
							return image;
						}
					}
				} catch(UnsupportedOperationException e) {
				} catch(Throwable t) {
					errorsReported = true;
	
					System.err.println(new StringBuffer("The following error occurred when the toolkit \"") //$NON-NLS-1$
							.append(toolkit.getClass().getName())
							.append("\" tried to load an image from an array of bytes.") //$NON-NLS-1$
							.toString());
					ErrorManager.println(t);
				}
			}
		}
		
		// Fall back on ImageIO.
		ByteArrayInputStream bis=new ByteArrayInputStream(data);
		try {
			BufferedImage b = ImageIO.read(bis);
			if(b!=null) return b;
		} catch(IOException e) {
			// Ignore.
		}
		return null;
	}

	/** Return the image for this file name.
	 * @param filename The name (or URL) of the file to read.
	 */
	public static Image getImage(String filename) {
		return getImage(filename, false);
	}
	
	/**
	 * Return the image for the given file name.
	 *
	 * @param filename
	 *                The name (or URL) of the file to read.
	 */
	public static Image getImage(String filename, boolean useCaching) {
		File f = new File(filename);
		if(f.exists()) {
			try {
				// An existing file is converted to a URL first. If that fails, the name itself is
				// tried as a URL, and any failure becomes an IllegalArgumentException.
				URL url = f.toURL();
				return getImage(url, useCaching);
			} catch(MalformedURLException mue) {
				// Try the name as a URL below.
			}
		}
		try {
			URL url = new URL(filename);
			return getImage(url, useCaching);
		} catch(Exception e) {
			throw new IllegalArgumentException(
					new StringBuffer("Couldn't find the resource ").append("\"").append(filename).append("\"").toString());  //$NON-NLS-2$ //$NON-NLS-1$ //$NON-NLS-3$
		}
	}

	/** Return the image for the given File.
	 */
	public static Image getImage(File file) {
		return getImage(file, false);
	}
	
	/**
	 * Return the image for the given File.
	 * @param file The image to read.
	 * @param useCaching If this is true, this method will rely on an efficient
	 *        cache so that the image for any particular URL will only be generated
	 *        once.
	 */
	public static Image getImage(File file, boolean useCaching) {
		try {
			URL url = file.toURL();
			return getImage(url, useCaching);
		} catch(MalformedURLException mue) {
			// Not much we can do now.
		}
		return null;
	}

	/**
	 * Return the image for a given URL.
	 * @param url The image to read.  This method does not store this value in memory
	 *    after reading it.
	 */
	public static Image getImage(URL url) {
		return getImage(url, false);
	}
	
	/** Return the image for a given URL.
	 * @param url The image to read.
	 * @param useCaching If this is true, this method will rely on an efficient
	 *        cache so that the image for any particular URL will only be generated
	 *        once.
	 */
	public static Image getImage(URL url, boolean useCaching) {
		return getImage(url, null, useCaching);
	}
	
	/**
	 * Return the image for a given URL.
	 * @param url The image to read.
	 * @param monitor (optional) for reporting progress.
	 * @param useCaching If this is true, this method will rely on an efficient
	 * cache so that the image for any particular URL will only be generated
	 * once.
	 */
	public static Image getImage(URL url, FeedbackMonitor monitor, boolean useCaching) {
		try {
			BufferedImage bi=null;
			
			// See if there's anything in the caches to return.
			if(useCaching) { 
				// The BufferedImage cache is checked before the plain Image cache, so a converted
				// image is preferred when both exist for the URL.
				bi=(BufferedImage) bufferedImages.get(url);
				if(bi!=null) return bi;
			}
			Image i=null;
			if(useCaching) { 
				i=(Image) images.get(url);
				if(i!=null) return i;
			}
			
			i=createImage(url, monitor);
			
			// A null result is still put in the cache when caching is on.
			if(useCaching) images.put(url, i);
			return i;
		} catch(RuntimeException e) {
			System.err.println(new StringBuffer("The following error occurred while trying to retrieve the image \"") //$NON-NLS-1$
					.append(url)
					.append("\"").toString()); //$NON-NLS-1$
			throw e;
		}
	}

	/**
	 * Create a version of this image flipped horizontally.
	 */
	public static BufferedImage flipHorizontal(BufferedImage bi) {
		BufferedImage bi2 = createBufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g = bi2.createGraphics();
		AffineTransform t = AffineTransformUtils.createTransform(
				new Point(0,0), new Point(bi.getWidth(), 0), new Point(0, bi.getHeight()),
				new Point(bi.getWidth(), 0), new Point(0,0), new Point(bi.getWidth(), bi.getHeight()));
		
		g.setTransform(t);
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return bi2;
	}

	/**
	 * Create a version of this image flipped vertically.
	 */
	public static BufferedImage flipVertical(BufferedImage bi) {
		BufferedImage bi2 = createBufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g = bi2.createGraphics();
		AffineTransform t = AffineTransformUtils.createTransform(
				new Point(0,0), new Point(bi.getWidth(), 0), new Point(0, bi.getHeight()),
				new Point(0, bi.getHeight()), new Point(bi.getWidth(), bi.getHeight()), new Point(0,0));
		
		g.setTransform(t);
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return bi2;
	}

	/** Get the image at this file name or URL as an icon. */
	public static ImageIcon getIcon(String iconPath) {
		// If the image cannot be found, getImage throws instead of returning null.
		return new ImageIcon(getImage(iconPath));
	}

	public static ImageIcon getIcon(File file) {
		try {
			return getIcon(file.toURL());
		} catch (MalformedURLException e) {
			ErrorManager.println(e);
			return null;
		}
	}

	public static ImageIcon getIcon(URL iconPath) {
		return getIcon(iconPath, false);
	}
	
	public static ImageIcon getIcon(URL iconPath, boolean useCaching) {
		Image image = getImage(iconPath, useCaching);
		// A null image gives a null icon instead of an empty ImageIcon.
		if(image==null) return null;
		return new ImageIcon(image);
	}

	/** Shared tracker used to wait for images to load. */
	private static MediaTracker mediaTracker = new MediaTracker(new Canvas());
	
	/**
	 * Return true for success, false if there was a problem or the loading
	 * timed out.
	 */
	public static boolean isLoaded(Image image) {
		if(image==null) return false;
		synchronized (mediaTracker) {
			try {
				mediaTracker.addImage(image, 0);
				// The wait is capped at 60000 ms. checkID(0) then reports false for an image that
				// has not finished, so a slow load counts as not loaded.
				mediaTracker.waitForAll(60000);
				boolean loaded = mediaTracker.checkID(0);
				mediaTracker.removeImage(image);
				return loaded;
			} catch(Throwable e) {
				// An IllegalAccessError raised while tracking is taken to mean the image is
				// usable, and true is returned. Any other throwable gives false.
				if(e instanceof IllegalAccessError) {
					// Treat the image as loaded.
					return true;
				}
				System.err.println(new StringBuffer("An exception was thrown when I was checking to see if an image of type ") //$NON-NLS-1$
						.append(image.getClass().getName())
						.append(" was ready:").toString()); //$NON-NLS-1$
				ErrorManager.println(e);
			}
			return false;
		}
	}

	/**
	 * Creates a compatible BufferedImage we can draw that has identical dimensions
	 * to the image handed in and has an alpha channel.
	 */
	public static BufferedImage createBufferedImage(Image image) {
		if(image==null) return null;
		
		// A BufferedImage of a known type is returned as the same object after being coerced in
		// place, so the caller's image is changed, not copied. TYPE_CUSTOM images are redrawn into
		// a fresh ARGB image instead.
		if((image instanceof BufferedImage)&&(((BufferedImage) image).getType()!=BufferedImage.TYPE_CUSTOM)) {
			BufferedImage bi=(BufferedImage) image; 
			coerceImage(bi);
			return bi;
		}

		int w=-1;
		int h=-1;
		if(image.getClass().getName().indexOf("apple.awt.CImage")!=-1) {
			System.err.println("ImageUtilities was passed an apple.awt.CImage.  This usually causes a fatal system error.");
			ErrorManager.println(new Exception("Dump Stack"));
		}
		
		BufferedImage bi;
		// The shared MediaTracker is guarded by its own lock, because ID 0 is used for every
		// image. Without the lock, two threads could wait on each other's images.
		synchronized(mediaTracker) {
        	mediaTracker.addImage(image, 0);
        	try {
        		// Wait for the image to load
        		mediaTracker.waitForAll();
        	} catch(InterruptedException ie) {
        		System.err.println(ie);
        		System.err.println(new StringBuffer()
        		.append("Cause: ").append(ie.getCause()).toString());
        		System.err.println(new StringBuffer()
        		.append("Message: ").append(ie.getMessage()).toString());
        		ie.printStackTrace();
        	} finally {
        		mediaTracker.removeImage(image);
        	}
        	// If loading failed, getWidth/getHeight can return -1, and that value is passed
        	// straight to checkoutImage.
        	w=image.getWidth(null);
        	h=image.getHeight(null);
        	bi=checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
        	Graphics2D g=bi.createGraphics();
        	g.drawImage(image,0,0,w,h,null);
        	g.dispose();
        	
        	coerceImage(bi);
            return bi;
		}
	}
	
	/** 
	 * Create a translucent, premultiplied BufferedImage that is useful for drawing.
	 */
	public static BufferedImage createBufferedImage(final int width, final int height) {
		BufferedImage image=null;

		// On the platform flagged usingOSX102, a premultiplied ARGB image is created directly
		// instead of using a screen-compatible image.
		if(OSTricks.usingOSX102) {
			image=createBufferedImage(width, height, BufferedImage.TYPE_INT_ARGB, true);
		} else {
			GraphicsEnvironment local = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice screen = local.getDefaultScreenDevice();
			GraphicsConfiguration configuration = screen.getDefaultConfiguration();
			image = configuration.createCompatibleImage(width, height, Transparency.TRANSLUCENT);
		}

		coerceImage(image);
				
		if(OSTricks.usingTiger) prepImageForTiger(image);
		return image;
	}

	static FileView fileView=null;
	static FileSystemView fileSystemView=null;
	
	private static FileView getFileView() {
		if(fileView==null) {
			try {
				String name=(String) UIManager.getDefaults().get("FileChooserUI"); //$NON-NLS-1$
				Class c = Class.forName(name);
				// Two constructor forms are tried, no-arg and JFileChooser-arg. The second
				// overwrites the first result when both succeed.
				try {
					Constructor ctor = c.getConstructor(new Class[] { });
					FileChooserUI ui = (FileChooserUI) ctor.newInstance();
					fileView = ui.getFileView(null);
				} catch(Throwable t) {
				}
	
				try {
					JFileChooser chooser=new JFileChooser();
					Constructor ctor = c.getConstructor(new Class[] { chooser.getClass() });
					FileChooserUI ui = (FileChooserUI) ctor.newInstance(new Object[] { chooser });
					fileView = ui.getFileView(null);
				} catch(Throwable t) {
				}
			} catch (ClassCastException e) {
				System.err.println(new StringBuffer("UIManager.getDefaults().get(\"FileChooserUI\").getClass().getName()=") //$NON-NLS-1$
						.append(UIManager.getDefaults().get("FileChooserUI").getClass().getName()).toString()); //$NON-NLS-1$
			} catch (NullPointerException e) {
				System.err.println(new StringBuffer("(UIManager.getDefaults().get(\"FilerChooserUI\")==null) => ") //$NON-NLS-1$
						.append(UIManager.getDefaults().get("FileChooserUI")==null).toString()); //$NON-NLS-1$
			} catch (Throwable t) {
				ErrorManager.println(t);
			}
			
			// If no view could be built from the look-and-feel class, the view of a plain
			// JFileChooser is used, so a non-null view is returned.
			if(fileView==null) {
				// Fall back on the FileView of a plain JFileChooser.
				JFileChooser t=new JFileChooser();
				fileView=t.getFileView();
			}
		}
		return fileView;
	}
	
	private static FileSystemView getFileSystemView() {
		if(fileSystemView==null) {
			fileSystemView=FileSystemView.getFileSystemView();
		}
		return fileSystemView;
	}
	
	/** 
	 * Get the icon for this file or null if there is no icon.
	 */
	public static BufferedImage getFileIconImage(File file) {
		if(OSTricks.usingWindows) {
			try {
				// This class might not exist in every JVM.
		        Class shellFolderClass = Class.forName("sun.awt.shell.ShellFolder");
		
		        Class[] paramTypes = new Class[1];
		        // java.io.File is looked up once and cached in fileClass for the reflective
		        // getShellFolder and getFileIconImage signatures.
		        Class paramClass = fileClass;
		        if(paramClass==null) {
		        	try {
		        		paramClass = Class.forName("java.io.File");
		        	} catch(ClassNotFoundException e) {
		        		throw new NoClassDefFoundError(e.getMessage());
		        	}
		        	fileClass=paramClass;
		        }
		        paramTypes[0] = paramClass;
		        
		        Method getShellFolderMethod = shellFolderClass.getMethod("getShellFolder", paramTypes);
		        
		        Object obj = getShellFolderMethod.invoke(null, file);
		        Method getIconMethod = shellFolderClass.getMethod("getIcon", 
			            new Class[] {boolean.class});
			    Image image = (Image) getIconMethod.invoke(obj, Boolean.TRUE);
			    if(image!=null) {
			    	if(image instanceof BufferedImage) {
			    		BufferedImage bi = (BufferedImage) image;
			    		// Scaling to the image's own size returns the same object, so an explicit
			    		// copy is made. This keeps the caller from holding the shell's own image.
			    		BufferedImage bi2 = createScaledImage(bi, bi.getWidth(), bi.getHeight(), true, false);
			    		if(bi2==bi) {
			    			bi2=copy(bi);
			    		}
			    		return bi2;
			    	}
			    	return createBufferedImage(image);
			    }
			} catch(Exception e) {
			}
		} else if(OSTricks.usingMac) {
	        try {
				// The Mac extensions are reached by reflection.
	            Class macClass = Class.forName("com.t4l.mac.MacMiscIO");
	            Class[] paramTypes = new Class[1];
	            
			    Class paramClass=fileClass;
			    if(paramClass==null) {
				    try {
				        paramClass = Class.forName("java.io.File");
				    } catch (ClassNotFoundException e) {
				    	throw new NoClassDefFoundError(e.getMessage());
				    }
				    fileClass=paramClass;
			    }
			    paramTypes[0] = paramClass;
	            
			    Method m=macClass.getMethod("getFileIconImage", paramTypes);
			    Image image = (Image) m.invoke(null, file);
			    if(image!=null) return createBufferedImage(image);
			}
			catch(Exception e) {
			    e.printStackTrace();
			}
		}
		
		Icon icon=null;
		try {
			if(OSTricks.usingMac) {
				icon=getFileView().getIcon(file);
			} else {
				icon=getFileSystemView().getSystemIcon(file);
			}
		} catch(Exception e) { } // Take no action here.
		
		if(icon==null) return null;
		int w = icon.getIconWidth();
		int h = icon.getIconHeight();
		BufferedImage bi=checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g = bi.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return bi;
	}
	
	public static ImageIcon getIcon(Image image) {
		return new ImageIcon(createBufferedImage(image));
	}

	/** 
	 * Get an icon that would be suitable for a preview.
	 */
	public static ImageIcon getPreviewIcon(File file) {
		BufferedImage b = getPreviewImage(file);
		if(b!=null) return new ImageIcon(b);
		
		if(accepts(file)) {
			Image image=getImage(file);
			if(image!=null) return new ImageIcon(image);
		}
		return null;
	}

	/** 
	 * If no preview file is available, this method returns null.
	 * Get a File guaranteed to contain a preview image.
	 */
	public static File getPreviewFile(File file) {
		try {
			return getPreviewFile(file.toURL());
		} catch(MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/** 
	 * If no preview file is available, this method returns null.
	 * Get a File guaranteed to contain a preview image.
	 */
	public static File getPreviewFile(URL url) {
		try {
			ZipInputStream zipIn=new ZipInputStream(new XMLZipInputStream((url.openStream())));
			ZipEntry e=zipIn.getNextEntry();
			int ctr=0;
			// Only the first entries are searched, to bound the cost of scanning large archives.
			int max=10; // Only the first entries are searched.
			// At most the first 11 entries are examined, counting the first one read before the
			// loop. The loop stops on a match, at end of stream, or when ctr reaches 10.
			while((e!=null)&&(!e.getName().equals("preview.jpg"))&&(!e.getName().equals("preview.png"))&&(ctr<max)) {
				zipIn.closeEntry();
				e=zipIn.getNextEntry();
				ctr++;
			}
			if(e!=null&&!e.getName().equals("preview.jpg")&&!e.getName().equals("preview.png")) e = null;
			if(e!=null) {
				File dest; 
				if(e.getName().equals("preview.jpg")) {
					dest = FileManager.createTempFile(null, "preview", "jpg", true);
				} else {
					dest = FileManager.createTempFile(null, "preview", "png", true);
				}
				dest.createNewFile();
				FileOutputStream out = new FileOutputStream(dest);
				byte[] buffer = new byte[4096];
				int read=1;
				// Copying continues while available() reports 1 and read has not hit -1.
				// ZipInputStream's available() returns 0 once the current entry reaches EOF.
				while(zipIn.available()==1&&(read != -1)) {
				    read = zipIn.read(buffer, 0, buffer.length);
				    if(read != -1) out.write(buffer, 0, read);
				}
				out.close();
				zipIn.close();
				return dest;
			} else {
				zipIn.close();
			}
		} catch(IOException e ) { 
			// Fall through.
		}
		return null;
	}
	
	/** Return an image for the preview of this file. */
	public static BufferedImage getPreviewImage(File file) {
		// Files readable as images are decoded directly. Only other files are searched for an
		// embedded preview.png entry first.
		if(!accepts(file)) {
			BufferedImage bi = getEntryImage(file, "preview.png");
			if(bi != null) return bi;
		}
		return createBufferedImage(file);
	}
	
	/** Return an image for the preview of this file. */
	public static BufferedImage getPreviewImage(URL url) {
		BufferedImage bi = getEntryImage(url, "preview.png");
		if(bi != null) return bi;
		return createBufferedImage(url);
	}

	/** Return an image for the large or high-resolution preview of this file. */
	public static BufferedImage getLargePreviewImage(File file) {
		try {
			return getLargePreviewImage(file.toURL());
		} catch(MalformedURLException e) {
			return null;
		}
	}

	/** Return an image for the large or high-resolution preview of this file. */
	public static BufferedImage getLargePreviewImage(URL url) {
		BufferedImage bi = getEntryImage(url, "large_preview.png");
		if(bi != null) return bi;
		return createBufferedImage(url);
	}

	/**
	 * Retrieve a BufferedImage contained in the entry with this name in the zip file
	 * at this URL.  Only the first 10 entries are searched.
	 * @return Returns a BufferedImage contained in this zip file or null.
	 */
	public static BufferedImage getEntryImage(URL url, String key) {
		try {
			ZipInputStream zipIn=new ZipInputStream(new XMLZipInputStream((url.openStream())));
			ZipEntry e=zipIn.getNextEntry();
			int ctr=0;
			int max=10; // Only the first entries are searched.
			while((e!=null)&&(!e.getName().equals(key))&&(ctr<max)) {
				zipIn.closeEntry();
				e=zipIn.getNextEntry();
				ctr++;
			}
			// Unlike getPreviewFile, hitting the entry limit discards whatever entry is current,
			// even if it matched on the last step.
			if(ctr>=10) e = null;
			if(e!=null) {
				String type = MiscIO.getSuffix(e.getName());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read=1;
				while(zipIn.available()==1&&(read != -1)) {
				    read = zipIn.read(buffer, 0, buffer.length);
				    if(read != -1) out.write(buffer, 0, read);
				}
				out.close();
				zipIn.close();
				return createBufferedImage(out.toByteArray(), type);
			} else {
				zipIn.close();
			}
		} catch(IOException e ) { 
			// Fall through.
		}
		return null;
	}
	
	/**
	 * Return the BufferedImage stored in the entry with this name in the zip file,
	 * or null if there is none or it could not be read.
	 */
	public static BufferedImage getEntryImage(File file, String key) {
		ZipFile zip = null;
		try {
			// A ZipFile reads the entry by name from the central directory, so there is no limit
			// on entry position here. Any failure, including a non-zip file, returns null.
			zip = new ZipFile(file);
			ZipEntry ze = zip.getEntry(key);
			if(ze != null) {
				String type=MiscIO.getSuffix(ze.getName());
				InputStream in = zip.getInputStream(ze);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf=new byte[1024];
				int len;
				while((len=in.read(buf))>0) {
				    out.write(buf, 0, len);
				}
				out.close();
				in.close();
				return createBufferedImage(out.toByteArray(), type);
			}
		} catch(Exception e) { /* Take no action here. */ }
		finally {
			if(zip != null) {
				try {
					zip.close();
				} catch(IOException e) { /* Take no action here. */ }
			}
		}
		return null;
	}
	
	public static ImageToolkit[] getEditableToolkits() {
		initialize(false);
		Vector kits=new Vector();
		for(int idx=toolkits.size()-1;idx>=0;idx--) {
			ImageToolkit toolkit = (ImageToolkit)toolkits.elementAt(idx);
			// Only toolkits with at least one writable type are returned, topmost first.
			if((toolkit).getWriteableFileTypes().length>0) {
				kits.add(toolkit);
			}
		}
		return (ImageToolkit[]) kits.toArray(new ImageToolkit[kits.size()]);
	}
	
	static Object synchlock=new Object(); 
	static ImageFactory imageFactory=new ImageFactory();

	/** @see checkoutImage(int, int, int) */
	public static BufferedImage checkoutImage(int w, int h) {
		BufferedImage bi = imageFactory.checkoutImage(w, h);
		// With image-output debugging on, pooled images are tagged as coming from checkout.
		if(Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK)&&bi instanceof CoercedBufferedImage) {
			((CoercedBufferedImage) bi).setImageIsFromCheckOut(true);
		}
		return bi;
	}
	
	/** @see checkoutImage(int, int, int, boolean) */
	public static BufferedImage checkoutImage(int w, int h, int type) {
		BufferedImage bi = imageFactory.checkoutImage(w, h, type, false);
		if(Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK)&&bi instanceof CoercedBufferedImage) {
			((CoercedBufferedImage) bi).setImageIsFromCheckOut(true);
		}
		return bi;
	}
	
	/** @see checkoutImage(int, int, int, boolean) */
	public static BufferedImage checkoutAnyImage(int w, int h, int type, boolean clear) {
		BufferedImage bi = checkoutAnyImage(w, h, type, clear, 200);
		if(Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK)&&bi instanceof CoercedBufferedImage) {
			((CoercedBufferedImage) bi).setImageIsFromCheckOut(true);
		}
		return bi;
	}
	
	/**
	 * Return any image checked in.  Image must be of the same type, but can be larger
	 * within the given tolerance.
	 * @param tolerance Indicates how large a difference in either dimension is acceptable.
	 */
	public static BufferedImage checkoutAnyImage(int w, int h, int type, boolean clear, int tolerance) {
		ImageKey min=null;
		int minValue=-1;
		// The iterator is created before the lock is taken, so the key set is read under synchlock
		// only from the loop onward.
		Iterator keys = imageFactory.imageTable.keySet().iterator();
		synchronized(synchlock) {
			while(keys.hasNext()) {
				ImageKey key = (ImageKey) keys.next();
				// A candidate must be at least as large as requested in each dimension, at most
				// tolerance larger, and of exactly the same type. For w=100, h=50, tolerance=200,
				// a 300x60 image fits; a 99x60 or 301x60 image does not.
				if((w<=key.width)&&(key.width<=(w+tolerance))&&
				  (h<=key.height)&&(key.height<=(h+tolerance))&&
				  key.type==type) {
					// The distance is the total extra width plus extra height, and the smallest
					// wins. For a 100x50 request, 120x55 scores 25 and 110x80 scores 40, so 120x55
					// is chosen. On a tie, the key seen first in iteration order stays.
					int distance=key.width-w+key.height-h;
					if(min==null||distance<minValue) {
						min=key;
						minValue=distance;
					}
				}
			}
			if(min!=null) {
				// The whole table entry is removed under the key. When the entry is a Vector of
				// images, one image is taken out and the rest of that list leaves the table with
				// it.
				Object obj=imageFactory.imageTable.remove(min);
				BufferedImage bi=null;
				if(obj instanceof BufferedImage) {
					bi=(BufferedImage) obj;
				} else {
					Vector list = (Vector) obj;
					if(list.size()>0) bi=(BufferedImage) list.remove(0);
				}
				if(bi!=null) {
					if(clear) {
						Graphics2D g=bi.createGraphics();
						g.setComposite(AlphaComposite.Clear);
						g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
						g.dispose();
					}
					return bi;
				}
			}
		}
		
		if(imageOutput) {
			// In image-output mode, repeated stack traces of pool misses are counted. On the 21st
			// miss from the same trace, the trace is printed and its count reset, which points at
			// callers that never find a pooled image.
			if(checkoutTraces==null) checkoutTraces=new Hashtable();
			System.out.println("\t...checkoutAnyImage called for "+w+"x"+h+" type="+type+" tolerance="+tolerance);
			String trace=ErrorManager.getStackTrace();
			Integer traceCount = (Integer) checkoutTraces.get(trace);
			if(traceCount!=null&&traceCount>=20) {
				System.err.println("This stack trace has occurred 20 times now:\n"+trace);
				checkoutTraces.remove(trace);
			} else {
				int count=0;
				if(traceCount!=null) count=traceCount;
				checkoutTraces.put(trace, new Integer(count+1));
			}
		}
		
		// Should it create the image using this tolerance?  Intuition says no.
		return createBufferedImage(w, h, type, true);
	}
		
	private static boolean shutdownCheckoutImage=false;
	private static boolean imageOutput=false;  
	static {
		// imageOutput and shutdownCheckoutImage follow the Debugger masks, and change only when
		// the debugger fires a change event.
		Debugger.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				imageOutput = Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK);
				shutdownCheckoutImage = Debugger.getMask(Debugger.SHUTDOWN_CHECKOUT_IMAGE_MASK);
			}
		});
		qualityHints = getRenderingHints(true);
		previewHints = getRenderingHints(false);
	}
	
	private static Hashtable checkoutTraces;

	/** 
	 * This method creates a reasonable BufferedImage for general application use.
	 * @param width Width of the new image.
	 * @param height Height of the new image.
	 * @param type Image type of the new image.  See BufferedImage and ColorModel documentation.
	 * @param alphaPremultiply Indicates whether the image data should be premultiplied
	 * by the alpha channel.
	 */
	public static BufferedImage createBufferedImage(int width, int height, int type, boolean alphaPremultiply) {
		// Premultiplied ARGB requests get a CoercedBufferedImage. Other premultiplied types borrow
		// the colour model of a 1x1 image of that type, coerced to premultiplied.
		if(type==BufferedImage.TYPE_INT_ARGB&&alphaPremultiply) {
			return new CoercedBufferedImage(width, height);
		}

		if(type==BufferedImage.TYPE_INT_ARGB&&alphaPremultiply) {
			ColorModel cm = ColorModel.getRGBdefault();
			BufferedImage bi=new BufferedImage(cm, cm.createCompatibleWritableRaster(width, height), true, new Hashtable());
			if(OSTricks.usingTiger) prepImageForTiger(bi);
			return bi;
		}

		if(alphaPremultiply) {
			// Create a temporary image to get the ColorModel for our real image.
			BufferedImage bi = new BufferedImage(1, 1, type);
			ColorModel cm = bi.getColorModel();
			bi.flush();
			bi=new BufferedImage(cm, cm.createCompatibleWritableRaster(width, height), true, new Hashtable());
			if(OSTricks.usingTiger) prepImageForTiger(bi);
			return bi;
		}
	
		BufferedImage bi = new BufferedImage(width, height, type);
		if(OSTricks.usingTiger) prepImageForTiger(bi);
		return bi;
	}
	
	/**
	 * Check out a BufferedImage.  Images that are checked out can be checked back in
	 * with checkinImage() so they can be reused.
	 * @param clear If this is given as true, the image will be explicitly cleared, as it
	 * may contain data from the last time it was used.
	 */
	public static BufferedImage checkoutImage(int w, int h, int type, boolean clear) {
		return imageFactory.checkoutImage(w, h, type, clear);
	}
	
	public static void prepImageForTiger(BufferedImage image) {
		// Setting a single pixel works around a Tiger problem with ARGB images.
		if(image==null) return;
		// Rewriting pixel (0,0) with its own value changes no colour. The image must be at least
		// 1x1.
		image.setRGB(0, 0, image.getRGB(0, 0));
	}
	
	/** 
	 * Check an image back in so that it can be used again later to save processing time.
	 */
	public static void checkinImage(BufferedImage image) {
		// Checked-in images are reused by later checkouts, so callers must stop using an image
		// after checking it in.
		imageFactory.checkinImage(image);
	}
	
	static class ImageKey  {
		int width;
		int height;
		int type;
		long time;
		
		public String toString() {
			return new StringBuffer("ImageKey[ width=").append(width).append(" height=").append(height).append(" type=").append(type).append(" time=").append(time).append("]").toString();
		}
		
		public ImageKey(int width, int height, int type) {
			this.width=width;
			this.height=height;
			this.type=type;
			time=System.currentTimeMillis();
		}
		
		public ImageKey(BufferedImage image) {
			this.width=image.getWidth();
			this.height=image.getHeight();
			this.type=image.getType();
			time=System.currentTimeMillis();
		}
		
		public int hashCode() {
			// The hash is the product of the three fields, so different keys can collide. For
			// example, 10x20 and 20x10 of the same type both hash to 200*type. Equality still
			// tells them apart, and hashCode agrees with equals because it uses only the compared
			// fields.
			return width*height*type;
		}
		
		public boolean equals(Object obj) {
			if(!(obj instanceof ImageKey)) return false;
			ImageKey other = (ImageKey) obj;
			// Equal keys are synced to the later of the two timestamps, so a lookup that matches a
			// stored key refreshes that stored key's time as a side effect. Width, height and type
			// decide equality; time never does.
			if(width==other.width && height==other.height &&
			   type==other.type) {
				// Equal keys share the latest time.
				long latest=Math.max(this.time, other.time);
				time=latest;
				other.time=latest;
				return true;
			} else {
				return false;
			}
		}
	}

	/** Used in conjunction with Graphics2D.setRenderingHints(). */
	public static RenderingHints qualityHints;
	
	/** Used in conjunction with Graphics2D.setRenderingHints(). */
	static RenderingHints previewHints;
	
	/**
	 * Returns default hints for high or low-quality rendering.
	 */
	public static RenderingHints getRenderingHints(boolean quality) {
		RenderingHints hints=null;
		if(quality) {
			hints = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION,
					RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			hints.put(RenderingHints.KEY_ANTIALIASING,         
					RenderingHints.VALUE_ANTIALIAS_ON);
			hints.put(RenderingHints.KEY_COLOR_RENDERING,      
					RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			hints.put(RenderingHints.KEY_DITHERING,            
					RenderingHints.VALUE_DITHER_ENABLE);
			hints.put(RenderingHints.KEY_FRACTIONALMETRICS,    
					RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			// KEY_ANTIALIASING is set twice with the same value. The second put has no effect.
			hints.put(RenderingHints.KEY_ANTIALIASING,         
					RenderingHints.VALUE_ANTIALIAS_ON);
			hints.put(RenderingHints.KEY_RENDERING,  
					RenderingHints.VALUE_RENDER_QUALITY);
			hints.put(RenderingHints.KEY_STROKE_CONTROL,	 
					RenderingHints.VALUE_STROKE_PURE);
			hints.put(RenderingHints.KEY_TEXT_ANTIALIASING,    
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			hints.put(RenderingHints.KEY_INTERPOLATION,        
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		} else {
			hints = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION,
					RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
			hints.put(RenderingHints.KEY_ANTIALIASING,         
					RenderingHints.VALUE_ANTIALIAS_OFF);
			hints.put(RenderingHints.KEY_COLOR_RENDERING,      
					RenderingHints.VALUE_COLOR_RENDER_SPEED);
			hints.put(RenderingHints.KEY_DITHERING,            
					RenderingHints.VALUE_DITHER_DISABLE);
			hints.put(RenderingHints.KEY_FRACTIONALMETRICS,    
					RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
			hints.put(RenderingHints.KEY_ANTIALIASING,         
					RenderingHints.VALUE_ANTIALIAS_OFF);
			hints.put(RenderingHints.KEY_RENDERING,  
					RenderingHints.VALUE_RENDER_SPEED);
			hints.put(RenderingHints.KEY_STROKE_CONTROL,	 
					RenderingHints.VALUE_STROKE_NORMALIZE);
			hints.put(RenderingHints.KEY_TEXT_ANTIALIASING,    
					RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			hints.put(RenderingHints.KEY_INTERPOLATION,        
					RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		}
		return hints;	
	}
	
	/* Used by createManagedImage(). */
	static GraphicsConfiguration gc;
	
	/** 
	 * Creates a copy of this image that is compatible with the default screen
	 * configuration.  Opaque image types give an opaque copy; all others give a
	 * translucent copy.
	 * @param src The image to copy.
	 */
	public static BufferedImage createManagedImage(BufferedImage src) {
		String[] propertyNames = src.getPropertyNames();
		if(propertyNames!=null) {
			for(int idx=0;idx<propertyNames.length;idx++) {
				System.out.println("Image property="+propertyNames[idx]);
			}
		}
		
		int type=src.getType();
		int transparency;
		if(type==BufferedImage.TYPE_INT_RGB
		   ||type==BufferedImage.TYPE_3BYTE_BGR
		   ||type==BufferedImage.TYPE_BYTE_BINARY
		   ||type==BufferedImage.TYPE_BYTE_GRAY
		   ||type==BufferedImage.TYPE_INT_BGR
		   ||type==BufferedImage.TYPE_USHORT_555_RGB
		   ||type==BufferedImage.TYPE_USHORT_565_RGB
		   ||type==BufferedImage.TYPE_USHORT_GRAY) {
			transparency=Transparency.OPAQUE;
		} else if(type==BufferedImage.TYPE_INT_ARGB
			   ||type==BufferedImage.TYPE_4BYTE_ABGR
			   ||type==BufferedImage.TYPE_4BYTE_ABGR_PRE
			   ||type==BufferedImage.TYPE_BYTE_INDEXED
			   ||type==BufferedImage.TYPE_CUSTOM
			   ||type==BufferedImage.TYPE_INT_ARGB_PRE) {
			transparency=Transparency.TRANSLUCENT;
		} else {
			// Any image type not listed in either group throws, rather than guessing a
			// transparency.
			throw new RuntimeException("Unrecognized image type: "+type);
		}
		
		// Relies on gc, which is set by initialize().
		initialize(false);
		BufferedImage dst = gc.createCompatibleImage(src.getWidth(), src.getHeight(), transparency);
		Graphics2D g2d = dst.createGraphics();
		// The Src composite copies source alpha as is, instead of blending onto the destination's
		// initial contents.
		g2d.setComposite(AlphaComposite.Src);
		g2d.drawImage(src,
				0,0, // start at 0,0
				null);
		g2d.dispose();
		return dst;
	}

	/** 
	 * Creates a compatible image.
	 * @param width The desired width of the image.
	 * @param height The desired height of the image.
	 * @param type The desired transparency of the image.
	 */
	public static BufferedImage createManagedImage(int width, int height, int type) {
		initialize(false);
		return gc.createCompatibleImage(width, height, type);
	}

	/** 
	 * Scales an image.  This method will not rescale the image if there is no need
	 * to resize it.
	 * @param checkInOriginalImage If the resulting scaled image is not the same object as the
	 * original image, then passing true will cause the original to be checked in.
	 */
	public static BufferedImage createScaledImage(BufferedImage bi, int width, int height, boolean proportional,
			boolean checkInOriginalImage) {
		int nw=width;
		int nh=height;
		int w=bi.getWidth();
		int h=bi.getHeight();
		if(proportional) {
			double wratio=(nw*1.0/(w*1.0));
			double hratio=(nh*1.0/(h*1.0));
			// The smaller ratio makes the image fit both bounds. Scaling 400x200 into 100x100
			// gives ratio 0.25 and a 100x50 result. The sizes are truncated to int, so a very
			// small ratio can give 0.
			double ratio=Math.min(wratio, hratio);
			nw = (int) (w*ratio);
			nh = (int) (h*ratio);
		}
		// The same object is returned when no resize is needed. In that case the original is never
		// checked in, even if requested.
		if(nw==w&&nh==h) return bi;

		BufferedImage scaled=checkoutImage(nw, nh, BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g=scaled.createGraphics();
		g.setRenderingHints(qualityHints);
		g.drawImage(bi, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
		g.dispose();
		// The original goes back to the pool, so the caller must not use bi afterwards.
		if(checkInOriginalImage) checkinImage(bi);
		return scaled;
	}

	/** Cached java.io.File class used for reflective lookups. */
	static Class fileClass;
	
}
