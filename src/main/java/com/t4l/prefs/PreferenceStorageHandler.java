package com.t4l.prefs;

import java.io.File;
import java.util.Properties;

/**
 * Interface for both the load and save of either roaming or non-roaming 
 * preferences.
 * 
 */
public interface PreferenceStorageHandler {
	
	/**
	 * Saves a set of properties.
	 * 
	 * @param props
	 * @throws Exception 
	 */
	public void save(Properties props) throws Exception;
	
	/**
	 * Tell whether the backing store is hidden and can be read or written.
	 */
	public boolean isHidden();
	
	public boolean canRead();
	
	public boolean canWrite();
	
	/**
	 * Reads the stored properties, and getFile gives the file behind them.
	 */
	public Properties load() throws Exception;

	public File getFile();
	
	public boolean supportExternalResources();
}
