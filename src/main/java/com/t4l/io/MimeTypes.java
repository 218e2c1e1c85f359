package com.t4l.io;

import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.StringTokenizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;

/**
 *  Looks up MIME types for files.
 */
public class MimeTypes
{
	/**
	 * Each line is a MIME type followed by its extensions, split by spaces or tabs. Lines starting
	 * with '#' are skipped, and the first line that lists an extension wins.
	 */
	public static String defaultMimeMap = 
		"text/xml xml\n" + 
		"text/html\thtm html shtml\n" +
		"text/plain java c cc cpp h txt pm ph pl sh bat properties\n" +
		"text/rtf rtf\n" +
		"text/x-javahelp hs jhm";

	public static String getPrimaryType(final File file)
	{
		final String s = getMimeType(file);
		if (s == null || s.length() == 0)
			return "unknown";
		else
		{
			// A type with no slash is returned whole; otherwise the part before the slash is
			// returned, so "text/plain" gives "text".
			if (s.length() > 0 && s.indexOf("/") == -1)
				return s;
			else
				return s.substring(0, s.indexOf("/"));
		}
	}

	/**
	 *  Uses the Java Activation Framework (JAF) if it is available. Otherwise
	 *  it uses the internal extension mapping, which is <i>less</i> accurate.
	 *
	 *@param  file             File
	 *@return                  The mimeType value
	 */
	public static String getMimeType(final File file)
	{
		try
		{
			// JAF is reached by reflection so this class needs nothing beyond the SDK. Any
			// Throwable on this path, including a missing class, falls back to the internal map.
			final Class fileTypeMapClass = Class.forName("javax.activation.FileTypeMap");
			Method m = fileTypeMapClass.getMethod("getDefaultFileTypeMap", new Class[] { });
			final Object fileTypeMap = m.invoke(null, new Object[] { });
			// getMethod matches the exact runtime class of the argument.
			m = fileTypeMapClass.getMethod("getContentType", new Class[] { file.getClass() });
			return (String) m.invoke(fileTypeMap, new Object[] { file });
		}
		catch (final Throwable ex)
		{
			final String fileType = MiscIO.getFileType(file, true);
			return getMimeTypeForFileType(fileType);
		}
	}

	/**
	 *  The equivalent method to <code>getMimeType( File file )</code>, but it uses internal
	 *  MIME maps instead. So, it doesn't require anything not found in the basic SDK.
	 *
	 *@param  fileType   the file type - "xml", "html", "jpeg".
	 *@return            The normal format of the MIME type.
	 */
	public static String getMimeTypeForFileType(final String fileType)
	{
		// Null or empty input gives "unknown/unknown" without reading the map.
		if (fileType == null || fileType.length() == 0) return "unknown/unknown";
		// A stored "com.t4l.mimeMap" preference replaces the default map entirely; the two are
		// never merged.
		final String storedTypes = PreferenceManager.roaming.getString("com.t4l.mimeMap",
			defaultMimeMap);
		final BufferedReader br = new BufferedReader(new StringReader(storedTypes));
		try
		{
			for (String s = br.readLine(); s != null; s = br.readLine())
			{
				if (s.length() > 0 && s.charAt(0) != '#')
				{
					final StringTokenizer st = new StringTokenizer(s);
					final String mimeType = st.nextToken();
					while (st.hasMoreTokens())
					{
						if (st.nextToken().equalsIgnoreCase(fileType)) { return mimeType; }
					}
				}
			}
		}
		catch (final IOException e)
		{
			ErrorManager.println(e);
		}
		return "unknown/unknown";
	}
}
