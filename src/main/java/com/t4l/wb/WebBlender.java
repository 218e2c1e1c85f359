package com.t4l.wb;

/**
 * The web page program of the suite; the shared HTML writers name its version in the pages
 * they write.
 */
public class WebBlender
{
	/**
	 * A change here shows up in every page written afterwards.
	 */
	public static final String versionString = "1.0";
}
