package com.t4l.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encoded resource writers are ResourceWriter implementations that build resources from encoded
 * data (such as JPEGs, movies, etc.).  When caching is active, the encoded data is
 * cached into a temp file for later retrieval and writing out.
 */
public abstract class EncodedResourceWriter implements ResourceWriter{
	boolean cachingActive = false;

	/**
	 * Returns <CODE>true</CODE> if this object is caching resources it writes out, <CODE>false</CODE>
	 * otherwise.  
	 */
	public boolean isCachingActive(){return cachingActive;}

	/**
	 * Sets whether this object should cache resources it writes out.
	 */
	public void setCachingActive(boolean b){cachingActive = b;}

	/**
	 * Writes encoded resource data (e.g. if the final product was a JPEG, JPEG data would be written
	 * to the stream).  This method may be called more than once if caching is off.
	 */
	public abstract void encodeResource(OutputStream out) throws IOException;

	/**
	 * Returns a base name for the temp file to be created.  Default is "random".
	 */
	public String getName(){return "random";}
	/**
	 * Returns a suffix for the temp file to be created.  Default is "tmp".
	 */
	public String getSuffix(){return "tmp";}

	/**
	 * Called after the encoded data has been written to the temp file, if caching is active.  This is
	 * where any changes to the temp file (such as compression) can be made.
	 */
	 public void fileFinished(File file){}

	File cachedData = null;
	/**
	 * Caching encodes at most once per object: later calls replay the same temp file, so changes
	 * made after the first call are not seen.
	 */
	public void outputResource(OutputStream out) throws IOException{
		if (isCachingActive()){
			if (cachedData == null){
				// The temp file goes in the cache directory, which is deleted at shutdown, so the
				// cached data never outlives the process.
				File file = FileManager.createTempFile(null, getName(), getSuffix(), true);

				// Make sure the file exists
				file.createNewFile();

				// Write the encoded data to the temp file
				FileOutputStream fileOut = new FileOutputStream(file);
				// If encoding throws here, the stream is closed and cachedData stays unset, so
				// later calls encode again.
				try{
					encodeResource(fileOut);
				}finally{
					fileOut.close();
				}

				// Do any post file operations (like compression)
				try{
					// A failure in post-processing is only logged; the file is still copied out as
					// it stands.
					fileFinished(file);
				}catch (Exception e){e.printStackTrace();}
				cachedData = file;

			}

			// Now write from the temp file
			MiscIO.writeFileToOutputStream(cachedData, out);
		} else encodeResource(out);
	}
}
