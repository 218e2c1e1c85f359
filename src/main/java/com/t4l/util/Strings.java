/*
 * Wraps a `ResourceBundle` chosen by a base name and a locale. A String base name means a
 * classpath bundle and a File base name means an external bundle. When no locale is given, one is
 * resolved once per session from the roaming preference and may also become the JVM default. `get`
 * looks up keys and replaces placeholder tokens with arguments; the tokens are ^1..^9 unless the
 * bundle's "argumentKeys" entry lists others. `loadedPreference`, `preferenceLocale` and the
 * number format are static, so every instance shares them.
 */
package com.t4l.util;

import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class Strings {
    
    private boolean debugging = false;
    private ResourceBundle defaultRes;

    public static String LOCALE_KEY = "locale.key", LOCALE_DEFAULT="default", LOCALE_ENGLISH = "en", LOCALE_ENGLISH_UK = "en_GB", LOCALE_SPANISH = "es", LOCALE_POLISH = "pl";
    
    /** The locale code read from the preferences; null until Strings fetches it.
     *  Does not change in a session.
     */
    public static String loadedPreference = null;
    Object baseName; ResourceBundle res; Locale locale;    InputStream stream;
    
    public static Locale preferenceLocale;
    /**
     * Leaves the base name unset; `getNumberFormat` uses this to resolve the locale without
     * loading a bundle.
     */
    public Strings() {}
    
    
    public Strings(Object baseName) {
        this.baseName = baseName;
        initialize();
    }
    
    public Strings(Object baseName, Locale locale) {
        this.baseName = baseName;
        this.locale = locale;
        initialize();
    }
    
    /**
     * Every constructor and setter ends here. A bundle is built only if none is set, then the
     * placeholder tokens are reread from it.
     */
    private void initialize() {
        if(res == null) buildResourceBundle();
        String keys = get("argumentKeys");
        if(keys == null) keys = "^1 ^2 ^3 ^4 ^5 ^6 ^7 ^8 ^9";
        // The "argumentKeys" list must hold at most nine tokens, because the array has nine slots
        // and a tenth store would throw.
        java.util.StringTokenizer t = new java.util.StringTokenizer(keys);
        int ctr = 0;
        while(t.hasMoreTokens()) argumentKey[ctr++] = t.nextToken();
    }
    
    /**
     * An explicit locale skips the preference lookup entirely. Only a null locale picks up the
     * session's preference locale.
     */
    private void buildResourceBundle() {
        if(locale == null) {
            if(preferenceLocale == null) {
                //this is implemented statically, such that the preference is only fetched once
            
                if (loadedPreference == null) {
                    // With no roaming preferences loaded, the default setting is used and the JVM
                    // locale is left unchanged.
                    if(PreferenceManager.roaming == null) loadedPreference = LOCALE_DEFAULT;
                    else loadedPreference = PreferenceManager.roaming.getString(LOCALE_KEY, LOCALE_DEFAULT);
                }
                if(loadedPreference.equals(LOCALE_DEFAULT)) preferenceLocale = Locale.getDefault();
                else {
                    // en_GB is mapped to `Locale.UK` because the one-argument `Locale` constructor
                    // would take the whole "en_GB" string as a language code.
                    if(loadedPreference.equals(LOCALE_ENGLISH_UK))
                        preferenceLocale = Locale.UK;
                    else
                        preferenceLocale = new Locale(loadedPreference);
                    System.out.println(preferenceLocale);
                    // Changing the JVM default locale affects every later `Locale.getDefault` call
                    // in the process, not just this class.
                    if(preferenceLocale != null)    Locale.setDefault(preferenceLocale);
                    
                }
                System.out.println(new StringBuffer().append("Language: ").append(Locale.getDefault().getDisplayName()).append("(").append(Locale.getDefault().toString()).append(")").toString());
            }
            if(preferenceLocale != null) locale = preferenceLocale;
        }
        // The number format is fixed by the first instance that reaches this line. Later locale
        // changes do not replace it.
        if(localeFormat == null) localeFormat = NumberFormat.getInstance(locale);
        
        // when debugging Spanish, load the English bundle so untranslated strings can be marked
        if(debugging && locale != null && locale.getISO3Language().equals("spa")) try {
            Locale enUS = new Locale("en", "US");
            if(baseName instanceof String) {
                String s = (String)baseName;
                // Both prefixes are 8 characters long. For example, "com.t4l.util.Res" becomes
                // "util/Res.properties", which is resolved relative to the `com.t4l` package
                // class.
                if(s.startsWith("com.t4l.") || s.startsWith("com/t4l/")) {
                    s = s.substring(8);
                    s = MiscIO.replaceText(s,".", "/");
                    s = new StringBuffer().append(s).append(".properties").toString();
                    Class c = cachedClass;
                    if(c == null) {
                        try {c = Class.forName("com.t4l.Tech4Learning");} catch(ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}
                        cachedClass = c;
                    }
                    URL url = c.getResource(s);
                    InputStream in = null;
                    try {
                        if(url == null) ;
                        else {
                            in = url.openStream();
                            defaultRes = new PropertyResourceBundle(in);
                        }                        
                    } catch(IOException ioe) {ioe.printStackTrace();}
                    finally {
                      try {in.close();}catch(Exception e) {}
                    }                 
                }
                // Falls back to the normal bundle lookup for en_US when the properties file could
                // not be read from the class path.
                if(defaultRes == null) defaultRes = ResourceBundle.getBundle((String)baseName,enUS);
            }
            else defaultRes = ExternalResourceBundle.getBundle((File)baseName,enUS);
            
        } catch(RuntimeException e) {e.printStackTrace();}
        // With a null base name, `baseName.getClass()` in the error branch throws
        // `NullPointerException` instead of the `IllegalArgumentException`.
        if(baseName instanceof String) res = ResourceBundle.getBundle((String)baseName,locale);
        else if(baseName instanceof File)       res = com.t4l.util.ExternalResourceBundle.getBundle((File)baseName,locale);
        else throw new IllegalArgumentException(new StringBuffer().append("ResourceBundle cannot be built with a bas of type ").append(baseName.getClass()).toString());
    }
    
    public Locale getLocale() {return locale;}
    /**
     * Clearing `res` forces `initialize` to rebuild the bundle for the new locale.
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
        res = null;
        initialize();
    }
    
    public ResourceBundle getResourceBundle() {
        if(res==null) buildResourceBundle();
        return res;
    }
    
    /**
     * The supplied bundle is kept as-is and its locale is adopted. Because `res` is set,
     * `initialize` only rereads the placeholder tokens.
     */
    public void setResourceBundle(ResourceBundle res) {
        this.res = res;
        this.locale = res.getLocale();
        initialize();
    }
    
    /**
     * A File base name loads an external bundle; otherwise a String base name is expected.
     */
    public void setResourceBundle(Object baseName) {
        this.baseName = baseName;
        res = null;
        initialize();
    }
    
    static NumberFormat localeFormat = null;
    public static NumberFormat getNumberFormat() {
        if(localeFormat == null)  {
            Strings s = new Strings();
            // With no base name, `initialize` resolves the session locale and then fails at bundle
            // building. The catch keeps that resolved locale for the format.
            try {s.initialize();} catch(NullPointerException e) {}
            localeFormat = NumberFormat.getInstance(s.getLocale());
        }
        return localeFormat;
    }
    
    public String getString(String key) {
        return get(key);
    }
    /**
     * Caches the class used to locate English properties files, so `Class.forName` runs only once.
     */
    static Class cachedClass;
    /**
     * Returns null when there is no bundle, when the key is missing, or when the value is not a
     * String, because every lookup exception is swallowed.
     */
    public String get(String key) {
        if(res == null) return null;
        String ret = null;
        try {ret = (String)res.getObject(key);} catch(Exception e) {}
        if(defaultRes != null) {
            try {
                String k = defaultRes.getString(key); //null case protected below
                if(k != null) {
                    String type = MiscIO.getSuffix(k);
                    // In debugging mode, a translation identical to the English text is prefixed
                    // with "*". For example, a Spanish value still equal to "OK" comes back as
                    // "*OK". Values whose suffix is a readable image type are left unmarked.
                    boolean isImage = type.length() > 0 && ImageUtilities.supportsReadingFileType(type);
                    // mark strings identical to the English default, except image names
                    if(k != null &&    ret!=null && k.equals(ret) && !isImage)
                        return new StringBuffer().append("*").append(ret).toString();
                    
                }
            } catch(MissingResourceException e) {
            } catch(RuntimeException e) {e.printStackTrace();}
        }
        return ret;
    }
    
    /** Replaces the first three argument keys with the given values; not all of them need to be in the string
     */
    public String get(String key, String x, String y, String z) {
        return get(key, new String[]{x,y,z});
    }
    public String get(String key, String w, String x, String y, String z) {
        return get(key, new String[]{w,x,y,z});
    }
    private String[] argumentKey = new String[9];
    /**
     * Replaces every occurrence of the index-th placeholder with the index-th argument. For
     * example, "Saved ^1 of ^2" with {"3","5"} becomes "Saved 3 of 5". A null argument is inserted
     * as "null", and more than nine arguments run past `argumentKey`.
     */
    public String get(String key, String[] arguments) {
        if(res == null) return null;
        String myString = get(key);
        if(myString == null) return null;
        
        for(int index = 0; index < arguments.length; index++) {
            for(int i = myString.indexOf(argumentKey[index]); i != -1; i = myString.indexOf(argumentKey[index], i+argumentKey[index].length()))                myString = new StringBuffer().append(myString.substring(0, i)).append(arguments[index]).append(myString.substring(i+argumentKey[index].length())).toString();
        }
        return myString;
    }
    public String get(String key, String x) {
        // Each value is converted with `StringBuffer.append`, so numbers use Java's plain
        // `toString` form, such as 1500.5, not the localized number format.
        return get(key, new String[]{new StringBuffer().append(x).toString()});
    }
    public String get(String key, String x, String y) {
        return get(key, new String[]{new StringBuffer().append(x).toString(),new StringBuffer().append(y).toString()});
    }
    public String get(String key, String x, int y) {
        return get(key, new String[]{new StringBuffer().append(x).toString(),new StringBuffer().append(y).toString()});
    }
    public String get(String key, String x, float y) {
        return get(key, new String[]{new StringBuffer().append(x).toString(),new StringBuffer().append(y).toString()});
    }
    public String get(String key, String x, double y) {
        return get(key, new String[]{new StringBuffer().append(x).toString(),new StringBuffer().append(y).toString()});
    }
    public String get(String key, String x, char y) {
        return get(key, new String[]{new StringBuffer().append(x).toString(),new StringBuffer().append(y).toString()});
    }
    
    public String get(String key, int x) {
        return get(key, new String[]{new StringBuffer().append(x).toString()});
    }
    public String get(String key, int x, String y) {
        return get(key, new String[]{new StringBuffer().append(x).toString(),new StringBuffer().append(y).toString()});
    }
    public String get(String key, int x, int y) {
        return get(key, new String[]{new StringBuffer().append(x).toString(),new StringBuffer().append(y).toString()});
    }
    public String get(String key, int x, float y) {
        return get(key, new String[]{new StringBuffer().append(x).toString(),new StringBuffer().append(y).toString()});
    }
    public String get(String key, int x, double y) {
        return get(key, new String[]{new StringBuffer().append(x).toString(),new StringBuffer().append(y).toString()});
    }
    public String get(String key, int x, char y) {
        return get(key, new String[]{new StringBuffer().append(x).toString(),new StringBuffer().append(y).toString()});
    }
    
    public String get(String key, float x) {
        return get(key, new String[]{new StringBuffer().append(x).toString()});
    }
    public String get(String key, float x, String y) {
        return get(key, new String[]{new StringBuffer().append(x).toString(),new StringBuffer().append(y).toString()});
    }
    public String get(String key, float x, int y) {
        return get(key, new String[]{new StringBuffer().append(x).toString(),new StringBuffer().append(y).toString()});
    }
    public String get(String key, float x, float y) {
        return get(key, new String[]{new StringBuffer().append(x).toString(),new StringBuffer().append(y).toString()});
    }
    public String get(String key, float x, double y) {
        return get(key, new String[]{new StringBuffer().append(x).toString(),new StringBuffer().append(y).toString()});
    }
    public String get(String key, float x, char y) {
        return get(key, new String[]{new StringBuffer().append(x).toString(),new StringBuffer().append(y).toString()});
    }
    
    public String get(String key, double x) {
        return get(key, new String[]{new StringBuffer().append(x).toString()});
    }
    public String get(String key, double x, String y) {
        return get(key, new String[]{new StringBuffer().append(x).toString(),new StringBuffer().append(y).toString()});
    }
    public String get(String key, double x, int y) {
        return get(key, new String[]{new StringBuffer().append(x).toString(),new StringBuffer().append(y).toString()});
    }
    public String get(String key, double x, float y) {
        return get(key, new String[]{new StringBuffer().append(x).toString(),new StringBuffer().append(y).toString()});
    }
    public String get(String key, double x, double y) {
        return get(key, new String[]{new StringBuffer().append(x).toString(),new StringBuffer().append(y).toString()});
    }
    public String get(String key, double x, char y) {
        return get(key, new String[]{new StringBuffer().append(x).toString(),new StringBuffer().append(y).toString()});
    }
    
    public String get(String key, char x) {
        return get(key, new String[]{new StringBuffer().append(x).toString()});
    }
    public String get(String key, char x, String y) {
        return get(key, new String[]{new StringBuffer().append(x).toString(),new StringBuffer().append(y).toString()});
    }
    public String get(String key, char x, int y) {
        return get(key, new String[]{new StringBuffer().append(x).toString(),new StringBuffer().append(y).toString()});
    }
    public String get(String key, char x, float y) {
        return get(key, new String[]{new StringBuffer().append(x).toString(),new StringBuffer().append(y).toString()});
    }
    public String get(String key, char x, double y) {
        return get(key, new String[]{new StringBuffer().append(x).toString(),new StringBuffer().append(y).toString()});
    }
    public String get(String key, char x, char y) {
        return get(key, new String[]{new StringBuffer().append(x).toString(),new StringBuffer().append(y).toString()});
    }
}
