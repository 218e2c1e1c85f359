package com.t4l.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ExternalResourceBundle
{
    /**
     * Loads property resource bundles from external files only, ignoring those in
     * the application's classpath, using File objects as the search path.
     */
    
    
    /**
     * Gets a resource bundle for the specified base file and the
     * default locale.
     *
     * @exception MissingResourceException 
     * if no resource bundle for the specified base file can be found 
     */
    public static final ResourceBundle getBundle( File baseFile )
    {
	return getBundle( baseFile, Locale.getDefault() );
    }

    /**
     * Gets a resource bundle for the specified base file and locale. Locale
     * specific files next to the base file are chained with the base bundle
     * as their parent.
     *
     * @exception MissingResourceException 
     * if no resource bundle for the specified base file can be found 
     */
    public static final ResourceBundle getBundle( File baseFile, Locale locale )
    {
	if ( baseFile == null )
	{
	    throw new NullPointerException();
	}
	if ( ! baseFile.canRead() )
	{
	    throwMissingResourceException( baseFile, locale );
	}

	ResourceBundle parentBundle = buildBundle( baseFile, locale, null );
	if ( parentBundle == null )
	{
	    throwMissingResourceException( baseFile, locale );
	}
	String name = baseFile.getName();
	// The file name must contain ".properties"; the text before it is the base name for the locale
	// files.
	String baseName = name.substring( 0, name.lastIndexOf( ".properties" ) );
	Vector vector = calculateBundleNames( baseName, locale );
	ResourceBundle result = parentBundle;
	ResourceBundle parent = parentBundle;

	for ( int i = 0; i < vector.size(); i++ )
	{
	    // E.g. messages.properties with locale fr_CA looks for messages_fr.properties, then
	    // messages_fr_CA.properties, in the same directory.
	    File child = new File( baseFile.getParentFile(), vector.get( i ) + ".properties" );
	    if ( child.canRead() )
	    {
		// Each readable file takes the previous bundle as parent, so the most specific file wins
		// and falls back to the less specific ones.
		result = buildBundle( child, locale, parent );
		if ( result != null )
		{
		    parent = result;
		}
	    }
	}
	// The most specific bundle built, or the base bundle if no locale file could be read.
	return parent;
    }

    private static ResourceBundle buildBundle( File file, Locale locale, ResourceBundle parent )
    {
	String name = file.getAbsolutePath();
	// Cached by absolute path and locale, so a cached bundle keeps the parent it was first built
	// with.
	Object cached = findBundleInCache( name, locale );
	if ( cached != null )
	{
	    return (ResourceBundle)cached;
	}
	ResourceBundle result = null;
	try
	{
	    FileInputStream fis = new FileInputStream( file );
	    result = new MyPropertyResourceBundle( fis, parent );
	    fis.close();
	}
	catch ( Exception exception )
	{
	    // File could not be read, so no bundle is built
	}
	if ( result != null )
	{
	    putBundleInCache( name, locale, result );
	}
	return result;
    }
    
    private static void throwMissingResourceException( File baseFile, Locale locale ) throws MissingResourceException
    {
	throw new MissingResourceException(
              "Can't find bundle for base name " +
	    baseFile.getAbsolutePath() + ", locale " + locale,
            baseFile.getAbsolutePath() + "_" + locale,
            "" );
    }
    
    /**
     * Returns up to three names, from least to most specific; empty parts are skipped but still
     * add their underscore, e.g. empty language with country US gives base__US.
     */
    private static Vector calculateBundleNames( String baseName, Locale locale )
    {
	// Language, language_country and language_country_variant.
	final int MAX_BUNDLES_SEARCHED = 3;
	Vector result = new Vector( MAX_BUNDLES_SEARCHED );
	String language = locale.getLanguage();
	int languageLength = language.length();
	String country = locale.getCountry();
	int countryLength = country.length();
	String variant = locale.getVariant();
	int variantLength = variant.length();

	if ( languageLength + countryLength + variantLength == 0 )
	{
	    //The locale is "" "" "" so just return the baseFile name with no 
	    //other tries.
	    return result;
	}
	StringBuffer temp = new StringBuffer( baseName );
	temp.append( '_' );
	temp.append( language );
	if ( languageLength > 0 )
	{
	    result.addElement( temp.toString() );
	}

	if ( countryLength + variantLength == 0 )
	{
	    //The locale is "language" "" "" so just return the baseFile_language name
	    return result;
	}
	temp.append( '_' );
	temp.append( country );
	if ( countryLength > 0 )
	{
	    result.addElement( temp.toString() );
	}

	if ( variantLength == 0 )
	{
	    //The locale is "language" "country" "" so just return the 
	    //baseFileName_language_country not baseFileName_language_"" which 
	    // would be wrong.  Note, no test for variant.length, because the only
	    // way to get here is if variant == "".
	    return result;
	}
	temp.append( '_' );
	temp.append( variant );
	// The locale is "language" "country" "variant" so just return the 
	//baseFileName_language_country_variant, must be 3 locales, so return
	result.addElement( temp.toString() );
	return result;
    }

    private final static class ResourceCacheKey implements Cloneable
    {
	private String searchName;
	private Locale defaultLocale;
	/**
	 * Computed in setKeyValues, so setKeyValues must run before the key is used in the cache.
	 */
	private int hashCodeCache;

	ResourceCacheKey()
	{
	}

	/**
	 * Determines whether two Cache Keys are equal.  To be equal, they
	 * must be of the same type (<code>ResourceCacheKey</code>) and have
	 * the same searchName and defaultLocale.
	 *@return	true if the two objects are equal, false otherwise
	 *@param	other	the ResourceCacheKey to compare this instance with.
	 *@see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals( Object other )
	{
	    if ( this == other )
	    {
		return true;
	    }
	    // Any other type, or a key whose fields are null, compares as unequal instead of throwing.
	    try
	    {
		ResourceCacheKey otherEntry = (ResourceCacheKey)other;
		//quick check to see if they are not equal
		if ( hashCodeCache != otherEntry.hashCodeCache )
		{
		    return false;
		}
		//are the names not equal
		if ( ! searchName.equals( otherEntry.searchName ) )
		{
		    return false;
		}
		//are locales not equal ?
		if ( defaultLocale == null )
		{
		    if ( otherEntry.defaultLocale != null )
		    {
			return false;
		    }
		}
		else if ( ! defaultLocale.equals( otherEntry.defaultLocale ) )
		{
		    return false;
		}
	    }
	    catch ( NullPointerException e )
	    {
		return false;
	    }
	    catch ( ClassCastException e )
	    {
		return false;
	    }

	    return true;
	}
	/**
	 * Creates a copy of this <code>ResourceKey</code>.
 	 * @see java.lang.Object#clone()
	 */
	public Object clone()
	{
	    try
	    {
		return (ResourceCacheKey)super.clone();
	    }
	    catch ( CloneNotSupportedException e )
	    {
		//this should never happen
		throw new InternalError();
	    }
	}
	/**
	 *@return	the hash code associated with this instance.
	 *@see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
	    return hashCodeCache;
	}
	/**
	 * Sets key values.
	 *@param	searchName		the bundle name to build a key for.
	 *@param	defaultLocale	the default locale in effect when creating the
	 * 			bundle.
	 */
	public void setKeyValues( String searchName, Locale defaultLocale )
	{
	    this.searchName = searchName;
	    // Throws on a null searchName; clear passes "" for that reason.
	    this.hashCodeCache = searchName.hashCode();
	    this.defaultLocale = defaultLocale;
	    if ( defaultLocale != null )
	    {
		this.hashCodeCache ^= defaultLocale.hashCode();
	    }
	}
	/**
	 * Clears the current instances of all field values so as to free
	 * references to other objects.
	 */
	public void clear()
	{
	    setKeyValues( "", null );
	}
    }
    /**
     * The cacheKey to use when looking for the bundle.
     */
    private static final ResourceCacheKey cacheKey = new ResourceCacheKey();

    /**
     *  When looking for a bundle, we check to see if it is 
     * already in the cache.  We expect to get many more cache misses than hits
     * so we don't want the overhead cloning a cacheKey each time.  We have a single
     * cacheKey whose values are changed inside a synchronized block.
     */
    private static final int INITIAL_CACHE_SIZE = 25;
    private static final float CACHE_LOAD_FACTOR = 1;
    /**
     * Soft references may drop entries under memory pressure, so a miss only means the bundle is
     * rebuilt from its file.
     */
    private static HashMap cacheList = new HashMap( 
	INITIAL_CACHE_SIZE, CACHE_LOAD_FACTOR );

    /**
     * Tries to find a bundle of the specified name and locale in the cache.
     *@return the bundle found, or null
     */
    private static Object findBundleInCache( String bundleName, Locale defaultLocale )
    {
	Object result = null;

	synchronized ( cacheList )
	{
	    //set the cacheKey instance variable to have the values
	    // associated with the arguments to this method.
	    cacheKey.setKeyValues( bundleName, defaultLocale );
	    // result is either null or an object.
	    SoftReference ref = (SoftReference)cacheList.get( cacheKey );
	    result = ( ref == null ) ? null : ref.get();
	    //clear the cache key instance variable. NOTE: Do NOT do this
	    // outside of a synchronized block.
	    cacheKey.clear();
	}
	return result;
    }

    /**
     * Puts a bundle into the cache and notifies anyone
     * waiting on the cache that it has had changes.
     */
    private static void putBundleInCache( String bundleName, Locale defaultLocale, Object value )
    {
	synchronized ( cacheList )
	{
	    //build a key for this entry
	    cacheKey.setKeyValues( bundleName, defaultLocale );
	    //use a clone of it for storable key
	    cacheList.put( cacheKey.clone(), new SoftReference( value ) );
	    // release the references held by the shared key
	    cacheKey.clear();
	    cacheList.notifyAll();
	}

    }
}
