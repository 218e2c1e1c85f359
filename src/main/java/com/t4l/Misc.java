package com.t4l;

/** 
 * Miscellaneous functions for normal operation stuff like getting current
 * settings and such.
 */
public class Misc
{

    /**
     * Negative means not yet computed. It is cached only after a successful parse, so a failure is
     * retried on every call.
     */
    private static float javaVersion = -1;

    public static float getJavaVersion()
    {
        if(javaVersion > 0)
            return javaVersion;
        String tmp = System.getProperty("java.version");
        String original =  tmp;
        int index;
        // A version with no dot gives -1, so the search below starts from 0 and looks for the
        // first dot again.
        index = tmp.indexOf(".");
        // Keep only the major and minor parts, e.g. "1.4.2" becomes "1.4"
        if(tmp.indexOf(".",index+1) != -1)
        {
            tmp = tmp.substring(0,tmp.indexOf(".",index+1));
        }
        try
        {
            javaVersion = Float.parseFloat(tmp);
            return javaVersion;
        }
        catch(NumberFormatException e)
        {
            return -1;
        }
    }

    /**
     * Both flags are computed once when the class loads, by case-insensitive substring tests on
     * the OS name.
     */
    public static boolean usingMac = (System.getProperties().getProperty("os.name").toLowerCase().indexOf("mac") != -1);
    public static boolean usingWindows = (System.getProperties().getProperty("os.name").toLowerCase().indexOf("windows") != -1);
}
