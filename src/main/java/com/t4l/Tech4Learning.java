package com.t4l;

import com.t4l.animation.MovieUtilities;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.util.Strings;
import com.t4l.util.win32.registry.Registry;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;

import javax.swing.ImageIcon;

/**
* A collection of commonly used file suffixes, file filters
* and resource utilities.
*/
public class Tech4Learning
{
	/**
	 * Base name of the resource bundle that backs the strings field below.
	 */
	private static final String BUNDLE_NAME = "com.t4l.messages"; //$NON-NLS-1$

	/**
	* String resources for Tech4Learning.
	*/
	public static final Strings strings =
	   new Strings(Tech4Learning.BUNDLE_NAME);

	/** *.twi */
	public static String TWIST_FILE = "twi";
	/** *.twx */
	public static String TWIST_TEMPLATE = "twx";
	/** *.wbs */
	public static String WEBBLENDER_FILE = "wbs";
	/** *.wbx */
	public static String WEBBLENDER_TEMPLATE = "wbx";
	/** *.wbl */
	public static String WEBBLENDERSHARE_FILE = "wbl";
	/** *.txt */
	public static String TXT = "txt";
	/** *.rtf */
	public static String RTF = "rtf";
	/** *.ibf */
	public static String IMAGEBLENDER_FILE = "ibf";
	/** *.ibx */
	public static String IMAGEBLENDER_TEMPLATE = "ibx";
	/** *.pxi */
	public static String PIXIE_FILE = "pxi";
	/** *.pxt */
	public static String PIXIE_TEMPLATE = "pxt";
	/** *.fra */
	public static String FR_FILE = "fra";
	/** *.vbd */
	public static String VBD_FILE = "vbd";

	/** Twist filter. */
	public static final FilenameFilter TWIST_FILEFILTER =
	   new SuffixFileFilter(new String[] { TWIST_FILE, TWIST_TEMPLATE });

	/** ImageBlender filter. */
	public static final FilenameFilter IB_FILEFILTER =
	   new SuffixFileFilter(new String[] { IMAGEBLENDER_FILE, IMAGEBLENDER_TEMPLATE });

	/** Pixie filter. */
	public static final FilenameFilter PIXIE_FILEFILTER =
	   new SuffixFileFilter(new String[] { PIXIE_FILE, PIXIE_TEMPLATE });

	/** WebBlender filter. */
	public static final FilenameFilter WB_FILEFILTER =
	   new SuffixFileFilter(new String[] { WEBBLENDER_FILE, WEBBLENDER_TEMPLATE, WEBBLENDERSHARE_FILE });

	/** FrameReader &amp; VideoBlender filter. */
	public static final FilenameFilter FR_VBD_FILEFILTER =
	   new SuffixFileFilter(new String[] { FR_FILE, VBD_FILE });

	/** WebBlender template &amp; share filter. */
	public static final FilenameFilter WBSHARE_FILEFILTER =
	   new SuffixFileFilter(new String[] { WEBBLENDER_TEMPLATE, WEBBLENDERSHARE_FILE });
	   
	/** Snippet filter. */
	public static final FilenameFilter SNIPPET_FILEFILTER =
	   new SuffixFileFilter(new String[] { "snippet", "snippets" });

	/** Graphic suffixes. */
	public static final String[] GRAPHIC_SUFFIXES =
	{ TWIST_FILE, TWIST_TEMPLATE,
	  IMAGEBLENDER_FILE, IMAGEBLENDER_TEMPLATE,
	  PIXIE_FILE, PIXIE_TEMPLATE,
	  "snippet", "snippets" };

	/** Only Graphic files. */
	public static final FilenameFilter GRAPHIC_FILEFILTER =
	   new CombinedFilenameFilter(new FilenameFilter[] { TWIST_FILEFILTER,
	                                                     SNIPPET_FILEFILTER,
	                                                     PIXIE_FILEFILTER,
	                                                     IB_FILEFILTER },
	                              strings.get("Tech4Learning.SupportedImages"));

	/** Graphic and Image files. */
	public static final FilenameFilter GRAPHIC_AND_IMAGE_FILEFILTER =
	   new CombinedFilenameFilter(GRAPHIC_FILEFILTER, ImageUtilities.getFilenameFilter(), 
	   							  strings.get("Tech4Learning.SupportedFiles"));

	/** All supported files. */
	public static final FilenameFilter GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER =
	   new CombinedFilenameFilter(GRAPHIC_FILEFILTER, ImageUtilities.getFilenameFilter(), MovieUtilities.getFilenameFilter(), 
	   							  strings.get("Tech4Learning.SupportedFiles"));
	   							  
	/**
	 * Accepts a file if either the .txt or the .rtf suffix filter accepts it, under one shared
	 * description.
	 */
	public static final FilenameFilter TEXT_FILEFILTER =
	   new CombinedFilenameFilter(new SuffixFileFilter(TXT),
	                              new SuffixFileFilter(RTF),
	                              strings.get("Tech4Learning.SupportedTextFiles"));

	/*
	End of export constants.
	*/

	private static boolean debugging = false;

	/**
	* Whether debugging is on. It's off by default.
	*/
	public static boolean isDebugging()
	{ return debugging; }

	/**
	* Turn debugging on and off. It's off by default. This doesn't actually
	* do anything in terms of limiting debugging to certain classes, outputting
	* debugging info to the screen, etc. It's up to each individual debugging
	* piece of code to call isDebugging() or Tech4Learning.isDebugging(). However,
	* if you want to, you could use this setDebugging method to elect to change
	* debugging mid-session.
	*/
	public static void setDebugging(boolean b)
	{ debugging = b; }

	/**
	* Search for a shared t4l directory. Return null if no directory could be
	* found.
	*/
	public static File findSharedDirectory(String dirName)
	{
		/*
		Use the registry, if running Windows. If not found there or
		running on another OS, go looking with the MiscIO function.
		*/

		File f = null;
		// Set once the chatty search has run, but it is local and starts false on every call, so
		// the quiet branch below is never taken and each search reports to System.out.
		boolean searchedYet = false;
	
		// The registry lookup is tried only on Windows; other systems go straight to the MiscIO
		// search.
		if (OSTricks.usingWindows)
		{
			// The string concatenation always yields a non-null path, so the null check below
			// never fails even when the registry returns nothing.
			String path = Registry.getT4LMediaFolder() + File.separator + dirName;

			if (path != null)
			{
				File g = new File(path);
				// The registry path is used only if it names an existing, readable directory;
				// otherwise the search below runs.
				if (g != null && g.exists() && g.canRead() && g.isDirectory())
				f = g;
			}
		}

		// Falls back to searching the file system by name when the registry gave no usable
		// directory.
		if (f == null)
		{
			if (!searchedYet)
			{
				f = MiscIO.findFile(dirName, System.out, false);
				searchedYet = true;
			}
			else
			{ f = MiscIO.findFile(dirName, null, false); }
		}

		// A found entry is returned only if it still exists; any other outcome yields null.
		if (f != null)
		{
			if (f != null && f.exists())
			{ return f; }
			else
			{ return null; }
		}
		else
		{ return null; }
	}

	/**
	* Get a BufferedImage description for an image resource.
	*/
	public static BufferedImage getImage(String resourceName)
	{
		// A null name fails fast with the localized missing-resource message.
		if (resourceName == null)
		throw new NullPointerException(strings.get("Tech4Learning.MissingResourceError"));

		// The Class is resolved once and cached in tech4LearningClass, so later calls skip
		// Class.forName.
		Class c = tech4LearningClass;
		if (c == null)
		{
			try
			{ c = Class.forName("com.t4l.Tech4Learning"); }
			catch (ClassNotFoundException e)
			{ throw (new NoClassDefFoundError(e.getMessage())); }

			tech4LearningClass = c;
		}		

		// Class.getResource resolves a relative name against the com/t4l package, and a name with
		// a leading slash against the classpath root.
		URL image = c.getResource(resourceName);
		// A missing resource throws instead of returning null, with the requested name quoted in
		// the message.
		if (image == null)
		throw new NullPointerException(strings.get("Tech4Learning.MissingResourceError") + ": \"" +
									   resourceName + "\"");

		return (ImageUtilities.getBufferedImage(image));
	}

	/**
	* Generate a cursor. Provide a resource name and a
	* hotspot. The name of the cursor is up to you.
	*/
	public static Cursor createCursor(String resourceName, Point hotSpot, String name)
	{
		// Builds a cursor from an image resource, padded onto a canvas of the platform's preferred
		// cursor size.
		BufferedImage bi = null;

		bi = getImage(resourceName);

		if (bi == null)
		throw new NullPointerException(strings.get("Tech4Learning.MissingResourceError") + ": \"" +
									   resourceName + "\"");

		Toolkit tk = Toolkit.getDefaultToolkit();
		// The toolkit may pick a different size; a smaller one crops the image and a larger one
		// leaves transparent margin.
		Dimension d = tk.getBestCursorSize(bi.getWidth(), bi.getHeight());
		// ARGB keeps the area outside the drawn image transparent.
		BufferedImage cursor = ImageUtilities.checkoutImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g = cursor.createGraphics();
		// Drawn at the origin without scaling, so the hotspot is given in the source image's pixel
		// coordinates.
		g.drawImage(bi, 0, 0, null);
		g.dispose();

		return (tk.createCustomCursor(cursor, hotSpot, name));
	}

	/**
	* Get an ImageIcon for an image resource.
	*/
	public static ImageIcon getIcon(String resourceName)
	{
		BufferedImage bi = getImage(resourceName);
		return (new ImageIcon(bi));
	} 

	/** Return a PC or Mac-specific icon, depending on the OS. */
	public static ImageIcon getPIcon(String macResourceName, String pcResourceName)
	{
		// Picks the resource by platform; only Mac systems use the first name.
		if (OSTricks.usingMac)
		{ return (new ImageIcon(getImage(macResourceName))); }
		else
		{ return (new ImageIcon(getImage(pcResourceName))); }
	}

	/**
	* A potential Frame icon image.
	*/
	public static Image frameIconImage = null;

	/**
	 * Lazily filled cache of the Class object used by getImage to look up resources.
	 */
	static Class tech4LearningClass;
}
