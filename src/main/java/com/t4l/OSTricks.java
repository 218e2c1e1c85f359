package com.t4l;

import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.util.win32.registry.Registry;

import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * System operations that may or may not be platform specific.
 */
public class OSTricks {

    /** A constant with a value of 1. */
    public static final int MAC_10_2_OR_EARLIER = 1;

    /** A constant with a value of 2. */
    public static final int MAC_10_2 = 2;

    /** A constant with a value of 3. */
    public static final int MAC_10_3 = 3;

    /** A constant with a value of 4. */
    public static final int MAC_10_4 = 4;

    /** A constant with a value of 5. */
    public static final int MAC_10_5 = 5;

    /** A constant with a value of 6. */
    public static final int MAC_10_6 = 6;

    /** A constant with a value of 7. */
    public static final int MAC_10_6_OR_LATER = 7;

    /** A constant with a value of 8. */
    public static final int WIN_2000_OR_EARLIER = 8;

    /** A constant with a value of 9. */
    public static final int WIN_2000 = 9;

    /** A constant with a value of 10. */
    public static final int WIN_XP = 10;

    /** A constant with a value of 11. */
    public static final int WIN_VISTA = 11;

    /** A constant with a value of 12. */
    public static final int WIN_VISTA_OR_LATER = 12;

    /**
     * Returns the name of an OS based on its constant value.
     * 
     * @param os
     *            the OS constant. For example, MAC_10_2.
     * @return the OS name. For example, Mac OS 10.2.
     */
    public static String getOSName(int os) {
        switch (os) {
        case MAC_10_2_OR_EARLIER:
            return "Mac OS 10.2 or earlier";
        case MAC_10_2:
            return "Mac OS 10.2";
        case MAC_10_3:
            return "Mac OS 10.3";
        case MAC_10_4:
            return "Mac OS 10.4";
        case MAC_10_5:
            return "Mac OS 10.5";
        case MAC_10_6:
            return "Mac OS 10.6";
        case MAC_10_6_OR_LATER:
            return "Mac OS 10.6 or later";
        case WIN_2000_OR_EARLIER:
            return "Windows 2000 or earlier";
        case WIN_2000:
            return "Windows 2000";
        case WIN_XP:
            return "Windows XP";
        case WIN_VISTA:
            return "Windows Vista";
        case WIN_VISTA_OR_LATER:
            return "Windows Vista or later";
        default:
            return "Unknown";
        }
    }

    /**
     * Returns the constant version of the OS we're using.
     * 
     * @return the OS constant. For example, MAC_10_2.
     */
    public static int getOS() {
        // usingMac is declared below getOS but is a static field initialized at class load, so it
        // is already set by the time any call reaches this method.
        if (usingMac) {
            float version = getSystemVersion();
            if (getMinorVersion() >= 10) {
                return MAC_10_6_OR_LATER;
            }
            // The thresholds sit just under each next minor release so float rounding of values
            // like 10.3f cannot push them into the wrong band. For example, 10.2 gives MAC_10_2
            // and 10.45 gives MAC_10_4.
            if (version < 10.2) {
                return MAC_10_2_OR_EARLIER;
            }
            // Two-digit minor versions such as "10.10" are parsed as 10.1f, so they are handled
            // above by their minor number.
            if (version < 10.299) {
                return MAC_10_2;
            }
            if (version < 10.399) {
                return MAC_10_3;
            }
            if (version < 10.499) {
                return MAC_10_4;
            }
            if (version < 10.599) {
                return MAC_10_5;
            }
            if (version < 10.699) {
                return MAC_10_6;
            }
            // Anything at or above 10.699 lands here, so MAC_10_6 is returned only for versions in
            // [10.599, 10.699).
            return MAC_10_6_OR_LATER;
        } else if (usingWindows) {
            // Only 2000, XP and Vista are recognized. Other Windows names fall through to -1, and
            // the *_OR_EARLIER / *_OR_LATER Windows constants are never returned.
            String os = System.getProperty("os.name").toUpperCase();
            if (os.indexOf("2000") != -1) {
                return WIN_2000;
            }
            if (os.indexOf("XP") != -1) {
                return WIN_XP;
            }
            if (os.indexOf("VISTA") != -1) {
                return WIN_VISTA;
            }
        }

        // -1 is not one of the constants, and getOSName maps it to "Unknown".
        return -1;
    }

    /** Indicates if we are using a Mac OS */
    public static boolean usingMac = System.getProperty("os.name").toUpperCase().indexOf("MAC") != -1;

    /** Indicates if we are using a Windows machine. */
    public static boolean usingWindows = System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1;

    /** Indicates if we are using a MacIntel. */
    public static boolean usingIntelMac = usingMac && System.getProperty("os.arch").startsWith("i");

    /** Indicates if we are using Mac OS 10.4 specifically. */
    public static boolean usingTiger = usingMac && System.getProperty("os.version").toUpperCase().indexOf("10.4") != -1;

    /** Indicates if we are using Mac OS 10.4 or later. */
    public static boolean usingTigerOrLater = usingMac && (getSystemVersion() > 10.39f || getMinorVersion() >= 10);

    /** Returns the minor number of os.version, or 0 if it cannot be read. */
    private static int getMinorVersion() {
        String[] parts = System.getProperty("os.version").split("\\.");
        try {
            return parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Indicates if we are using Mac OS 10.2.x specifically. */
    public static boolean usingOSX102 = usingMac && System.getProperty("os.version").toUpperCase().indexOf("10.2") != -1;

    /** Indicates if we are using Mac OS 10.3.x specifically. */
    public static boolean usingOSX103 = usingMac && System.getProperty("os.version").toUpperCase().indexOf("10.3") != -1;

    /**
     * Returns the system version.
     * 
     * @return the version.
     */
    public static float getSystemVersion() {
        // Keeps only the digits up to the second '.', so "10.4.11" is read as 10.4f and "10.6" as
        // 10.6f. Non-digit, non-dot characters are skipped rather than ending the scan.
        String os = System.getProperty("os.version");
        StringBuffer num = new StringBuffer();
        boolean foundDecimalYet = false;
        for (int k = 0; k < os.length(); k++) {
            char c = os.charAt(k);
            if (Character.isDigit(c)) {
                num.append(c);
            } else if (c == '.') {
                if (!foundDecimalYet) {
                    foundDecimalYet = true;
                    num.append('.');
                } else {
                    // Setting k past the end stops the loop at the second '.', so minor and patch
                    // numbers never reach the float.
                    k = os.length();
                }
            }
        }

        // An empty buffer (no digits in os.version) or a lone "." fails to parse, and 0f is
        // returned instead of an exception.
        try {
            return Float.parseFloat(num.toString());
        } catch (Exception e) {
            return 0f;
        }
    }

    /** Indicates if we are using the Quartz Renderer or not. */
    public static boolean usingQuartzRenderer = usingTiger && "true".equalsIgnoreCase(System.getProperty("apple.awt.graphics.UseQuartz"));

    /**
     * Creates a JMenuItem for the given file. The platform specific code is used
     * to open the file with the default program.
     * 
     * @param name
     *            the name of the menu item.
     * @param fileName
     *            the file name to open.
     * @param shortcut
     *            an optional keyboard shortcut.
     * @return the menu item.
     */
    public static JMenuItem getJMenuItemForFile(String name, String fileName, KeyStroke shortcut) {

        // Returns null rather than a disabled item on platforms without file opening, so callers
        // must check for null before adding the item to a menu.
        if (!canOpenFiles()) {
            return null;
        }

        // The lookup happens once, when the item is built. If the file is not found the item is
        // still returned but disabled, so openFile is never reached with null from here.
        File f = MiscIO.findFile(fileName, System.out);

        AbstractAction a = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // f is captured as effectively final by the anonymous class, which relies on Java
                // 8 or later since it is not declared final.
                openFile(f);
            }
        };
        a.putValue(AbstractAction.NAME, name);

        JMenuItem mi = new JMenuItem(a);

        if (shortcut != null) {
            mi.setAccelerator(shortcut);
        }

        if (f == null) {
            mi.setEnabled(false);
        }

        return mi;
    }

    /**
     * 
     * Returns the Dock's preferences file if it can be determined.
     * "com.apple.dock.plist"
     * 
     * Win32: null Mac OS X: Mac dock file.
     * 
     * @return the file, or null if it cannot be determined.
     */
    public static File getDockFile() {
        // The plist path is built only from user.home; nothing checks that the file exists.
        if (!usingMac) {
            return null;
        } else {
            StringBuffer path = new StringBuffer();
            path.append(System.getProperty("user.home"));
            path.append(File.separator);
            path.append("Library");
            path.append(File.separator);
            path.append("Preferences");
            path.append(File.separator);
            path.append("com.apple.dock.plist");
            return new File(path.toString());
        }
    }

    /**
     * Sends the kill command to an application if it is found.
     * 
     * @param process
     *            the process to kill. For example, Terminal or DockCleaner.
     * @return indicates kill success
     */
    public static boolean kill(String process) {

        try {
            Process p = Runtime.getRuntime().exec("ps ax");
            InputStream in = p.getInputStream();
            byte[] ret = MiscIO.readInputStream(in, null, -1);
            String[] lines = MiscIO.separateLines(new String(ret));

            for (int k = 0; k < lines.length; k++) {

                // Any line containing the name matches, including partial names, and only the
                // first match is killed.
                if (lines[k].indexOf(process) != -1) {
                    lines[k] = lines[k].trim();
                    StringBuffer num = new StringBuffer();
                    // The leading digits of a trimmed "ps ax" line are the PID. The first
                    // non-space, non-digit character ends the PID, and an empty buffer there makes
                    // parseInt throw, which is caught below.
                    for (int n = 0; n < lines[k].length(); n++) {
                        char c = lines[k].charAt(n);
                        if (Character.isDigit(c)) {
                            num.append(c);
                        } else if (!Character.isWhitespace(c)) {
                            return kill(Integer.parseInt(num.toString()));
                        }
                    }

                }
            }
        } catch (Exception e) {
            ErrorManager.println(e);
        }
        return false;
    }

    /**
     * Kills the process with the given pid.
     * 
     * @param pid
     *            the process id.
     * @return indicates success.
     */
    protected static boolean kill(int pid) {
        try {
            // The exit code of kill decides the result; 0 means the signal was delivered.
            Process p = Runtime.getRuntime().exec("kill " + pid);
            if (p.waitFor() == 0) {
                return true;
            }
        } catch (Exception e) {
            ErrorManager.println(e);
        }
        return false;
    }

    /** Temporary storage. */
    private static boolean macAppLookedBefore = false;

    /** Temporary storage. */
    private static Method macAppMouseMethod;

    /**
     * Returns the absolute position of the mouse. If the position cannot be
     * determined then null is returned.
     * 
     * @return the mouse position.
     */
    public static Point getMouseLocation() {
        // The reflection lookup is tried only once. After a failure macAppMouseMethod stays null
        // and every later call returns null without retrying.
        if (!macAppLookedBefore) {
            try {
                macAppClass = Class.forName("com.apple.eawt.Application");
                macAppMouseMethod = macAppClass.getMethod("getMouseLocationOnScreen");
            } catch (Throwable t) {
            }
            macAppLookedBefore = true;
        }
        if (macAppMouseMethod == null) {
            return null;
        }
        try {
            // Passing null as the argument array to a no-argument static method is accepted by
            // Method.invoke.
            return (Point) macAppMouseMethod.invoke(null, null);
        } catch (Throwable t) {
        }
        return null;
    }

    /** Temporary storage. */
    private static Class macAppClass;

    /**
     * Creates a JMenuItem for the given URL. The platform specific code is used
     * to open the URL with the default program.
     * 
     * @param name
     *            the name of the menu item.
     * @param url
     *            the url.
     * @param shortcut
     *            an optional keyboard shortcut.
     * @return the menu item.
     */
    public static JMenuItem getJMenuItemForURL(String name, final String url, KeyStroke shortcut) {

        // Returns null on platforms without URL opening, so callers must check for null.
        if (!canOpenURLs()) {
            return null;
        }

        AbstractAction a = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                openURL(url);
            }
        };

        a.putValue(AbstractAction.NAME, name);
        if (shortcut != null) {
            // The shortcut is stored on the action as ACCELERATOR_KEY, so JMenuItem picks it up
            // from the action, unlike the file variant, which sets it on the item.
            a.putValue(AbstractAction.ACCELERATOR_KEY, shortcut);
        }

        return new JMenuItem(a);
    }

    /**
     * Returns the insets of the first screen. Looks up
     * Toolkit.getScreenInsets through reflection; if that fails, empty insets
     * are returned.
     * 
     * @return the insets of the first screen.
     */
    public static Insets getScreenInsets() {
        try {
            // The lookup is done through reflection so a Toolkit without getScreenInsets falls
            // back to zero insets instead of failing to link.
            Class clazz = Class.forName("java.awt.Toolkit");
            Class[] params = new Class[1];
            params[0] = Class.forName("java.awt.GraphicsConfiguration");
            Method m = clazz.getMethod("getScreenInsets", params);
            Toolkit t = Toolkit.getDefaultToolkit();
            // Only the first screen device is used; with no screens the index throws and zero
            // insets are returned.
            Object[] par = { GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0].getDefaultConfiguration() };
            return (Insets) m.invoke(t, par);
        } catch (Exception e) {
            return new Insets(0, 0, 0, 0);
        }
    }

    /**
     * Prompts the OS to open a web page.
     * 
     * @param url
     *            the URL to open.
     * @return indicates successful navigation.
     */
    public static boolean openURL(final URL url) {
        return openURL(url.toString());
    }

    /**
     * Prompts the OS to open a web page.
     * 
     * @param url
     *            the URL to open.
     * @return indicates successful navigation.
     */
    public static boolean openURL(final String url) {
        return openURL(url, true);
    }

    /**
     * Prompts the OS to open a web page.
     * 
     * @param url
     *            the URL to open.
     * @param encode
     *            indicates that the URL should be encoded on the Mac.
     * @return indicates successful navigation.
     */
    private static boolean openURL(String url, boolean encode) {

        Process proc = null;

        // On the Mac both branches return true as soon as invoke returns, without waiting for or
        // checking any outcome. If both lookups fail, proc is still null and false is returned
        // below.
        if (usingMac) {
            try {
                // com.apple.eio.FileManager.openURL(java.lang.String)
                Class clazz = Class.forName("com.apple.eio.FileManager");
                Method m = clazz.getMethod("openURL", new Class[] { String.class });

                if (encode) {
                    // Encoding is repeated in the fallback because url is reassigned only after a
                    // successful lookup. If the first invoke threw after encoding, the fallback
                    // would encode the URL a second time.
                    url = encodeURL(url);
                }
                m.invoke(null, new Object[] { url });

                return true;
            } catch (Throwable t) {
                try {
                    Class clazz = Class.forName("com.apple.mrj.MRJFileUtils");
                    Method m = clazz.getMethod("openURL", new Class[] { String.class });

                    if (encode) {
                        url = encodeURL(url);
                    }
                    m.invoke(null, new Object[] { url });

                    return true;
                } catch (Throwable t2) {
                }
            }

        } else if (usingWindows) {
            try {
                // The array form passes the URL as one argument, so spaces in it are not split.
                proc = Runtime.getRuntime().exec(new String[] { "rundll32.exe", "url.dll", "FileProtocolHandler", url });
            } catch (Throwable t) {
                ErrorManager.println(t);
            }
        }
        if (proc == null) {
            System.err.println("The process was null");
            return false;
        }

        try {
            // Blocks the calling thread, often the event thread when triggered from a menu, until
            // rundll32 exits.
            int result = proc.waitFor();
            if (result == 0) {
                return true;
            }

        } catch (InterruptedException e) {
            ErrorManager.println(e);
        }
        return false;
    }

    /**
     * Opens an email composer through a mailto: URL.
     * 
     * @param address
     *            the address to send the email to.
     * @param subject
     *            the subject.
     * @param message
     *            the message.
     * @return indicates success.
     */
    public static boolean openMailURL(String address, String subject, String message) {
        try {
            float ver = Misc.getJavaVersion();
            // Versions before 1.4 use the single-argument encode. Later versions encode as
            // ISO-8859-1.
            if (ver < 1.39) {
                message = URLEncoder.encode(message);
                subject = URLEncoder.encode(subject);
            } else {
                message = URLEncoder.encode(message, "ISO-8859-1");
                subject = URLEncoder.encode(subject, "ISO-8859-1");
            }

            // URLEncoder turns spaces into '+', which mail clients may show literally, so each '+'
            // becomes %20. Literal '+' characters were already encoded to %2B, so they are
            // unaffected.
            subject = replaceText(subject, "+", "%20", true);
            message = replaceText(message, "+", "%20", true);

            StringBuffer url = new StringBuffer();
            url.append("mailto:");
            // The address is appended without encoding.
            url.append(address);
            url.append("?subject=");
            url.append(subject);
            url.append("&body=");
            url.append(message);

            // false is passed because the parts are already encoded.
            return openURL(url.toString(), false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Replaces occurrences of text1 in text with text2. */
    private static String replaceText(String text, String text1, String text2, boolean forceAll) {

        int loop = 0;

        // Scanning resumes after the inserted text2, so a replacement that contains text1 is not
        // replaced again. With forceAll false, only the first occurrence changes.
        while (loop < text.length()) {
            int loca = text.indexOf(text1, loop);
            if (loca == -1) {
                loop = text.length();
            } else {
                text = new StringBuffer().append(text.substring(0, loca)).append(text2).append(text.substring(loca + text1.length(), text.length())).toString();
                // An empty text1 never advances past a match if text2 is also empty; callers here
                // always pass "+".
                loop = loca + text2.length();
                if (!forceAll) {
                    loop = text.length();
                }
            }
        }
        return text;
    }

    /**
     * Encodes a URL.
     * 
     * @param url
     *            the URL to encode
     * @return the encoded URL.
     */
    public static String encodeURL(String url) {
        StringBuffer b = new StringBuffer();
        for (int k = 0; k < url.length(); k++) {
            char c = url.charAt(k);
            // These characters pass through unchanged, so an already encoded "%20" and a "#"
            // fragment stay as they are. Carriage returns are dropped entirely.
            if (Character.isLetterOrDigit(c) || c == '/' || c == ':' || c == '.' || c == '?' || c == '&' || c == '_' || c == '=' || c == '-' || c == '%' || c == '#') {
                b.append(c);
            } else if (c != '\r') {
                // toHexString has no zero padding, so tab (9) becomes "%9" rather than "%09".
                // Characters above 0xFF give more than two hex digits.
                b.append("%" + Integer.toHexString(c));
            }
        }

        return b.toString();
    }

    /**
     * Returns indicates if this platform has the ability to open any file using
     * the OS defaults.
     * 
     * @return indicator.
     */
    public static boolean canOpenFiles() {
        if (!usingMac && !usingWindows) {
            return false;
        }
        return true;
    }

    /**
     * Returns a boolean indicating if this platform can open a URL. false for
     * everything but Windows and OS X.
     * 
     * @return indicator.
     */
    public static boolean canOpenURLs() {
        if (!usingMac && !usingWindows) {
            return false;
        }
        return true;
    }

    /** Temporary storage. */
    private static Class nsasClass;

    /** Temporary storage. */
    private static Constructor nsasConstructor;

    /** Temporary storage. */
    private static Constructor nsmdConstructor;

    /** Temporary storage. */
    private static Class nsmdClass;

    /** Temporary storage. */
    private static Method nsasCompileMethod;

    /** Temporary storage. */
    private static Method nsasExecuteMethod;

    /**
     * Runs an AppleScript. This operation uses reflection to refer to an object
     * that is not part of the j2se API. This method is only available on
     * platforms with AppleScript, such as most Macintoshes.
     * 
     * @param script
     *            the script.
     */
    public static void runAppleScript(String script) {

        if (!usingMac) {
            throw new RuntimeException("AppleScripts can only be run on Macs.");
        }

        // Lookup runs once. If it failed, nsasClass is null and the script is silently skipped.
        initAppleScriptReflection();

        if (nsasClass != null) {
            try {
                Object theScript = nsasConstructor.newInstance(new Object[] { script });
                Object errors = nsmdConstructor.newInstance();
                nsasCompileMethod.invoke(theScript, new Object[] { errors });
                // Compile and execute results go to stderr only; nothing is returned or thrown to
                // the caller.
                System.err.println("compile");
                System.err.println(errors);
                System.err.println("execute:");
                Object ret = nsasExecuteMethod.invoke(theScript, new Object[] { errors });
                System.err.println(ret);
                System.err.println(errors);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /** Temporary storage. */
    private static boolean initializedAppleScriptReflection = false;

    /** Looks up the AppleScript classes and methods through reflection once. */
    private static void initAppleScriptReflection() {

        if (initializedAppleScriptReflection) {
            return;
        }

        // The flag is set before the lookup, so a failed lookup is not retried.
        initializedAppleScriptReflection = true;

        try {
            nsasClass = Class.forName("com.apple.cocoa.foundation.NSAppleScript");
            nsasConstructor = nsasClass.getDeclaredConstructor(new Class[] { String.class });
            nsmdClass = Class.forName("com.apple.cocoa.foundation.NSMutableDictionary");
            nsmdConstructor = nsmdClass.getDeclaredConstructor(new Class[] {});
            nsasCompileMethod = nsasClass.getDeclaredMethod("compile", new Class[] { nsmdClass });
            nsasExecuteMethod = nsasClass.getDeclaredMethod("execute", new Class[] { nsmdClass });
        } catch (Throwable t) {
            t.printStackTrace();
            // Clearing nsasClass is the only failure signal runAppleScript checks, even when some
            // members were assigned before the failure.
            nsasClass = null;
        }
    }

    /**
     * Open a file given its file path. This method prompts the default program
     * to open the file.
     * 
     * On Win32 the default program will be launched.
     * 
     * On MacOS X the default file to open will be launched.
     * 
     * @param file
     *            the file to open.
     * 
     * @return indicates success.
     * 
     * @exception NullPointerException
     *                a NPE occurst if file is null.
     * @exception IllegalArgumentException
     *                an IAE is thrown if the file does not exist
     */
    public static boolean openFile(File file) {

        if (file == null) {
            throw new NullPointerException("There was no file provided to open.");
        }

        if (!file.exists()) {
            throw new IllegalArgumentException("The path name \"" + file.getPath() + "\" is not a real file.");
        }

        Process proc = null;

        if (usingMac) {
            // Mac HTML files go through openURL so the browser opens them, except on 10.2 with
            // Java 1.4, where "open" is used.
            String type = MiscIO.getFileType(file, true);
            URL url = null;
            try {
                url = file.toURL();
            } catch (MalformedURLException e) {
            }

            // on 10.2 with Java 1.4 html files are opened with "open" instead of as URLs
            boolean weHateMacs = (usingOSX102 && (Misc.getJavaVersion() > 1.39 && Misc.getJavaVersion() < 1.48));

            if (!weHateMacs) {
                if ((type.equals("html") || type.equals("htm")) && url != null) {
                    return openURL(url.toString());
                }
            }
            try {
                String[] execString = { "open", file.getAbsolutePath() };
                proc = Runtime.getRuntime().exec(execString);
            } catch (Throwable t) {
            }
        } else if (usingWindows) {
            try {
                // The single-string exec splits on whitespace, so a path containing spaces reaches
                // rundll32 as several arguments.
                String execString = "rundll32 url.dll,FileProtocolHandler " + file.getAbsolutePath();
                proc = Runtime.getRuntime().exec(execString);
            } catch (Throwable t) {
            }
        }

        if (proc == null) {
            return false;
        }

        // An interrupt does not abandon the wait. The loop sleeps 20 ms and waits again until the
        // process exits, and the interrupt status is not restored.
        while (true) {
            try {
                int result = proc.waitFor();
                if (result == 0) {
                    return true;
                } else {
                    return false;
                }
            } catch (InterruptedException e) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ex) {
                    Thread.yield();
                }
            }
        }
    }

    /** Temporary storage. */
    static Object nsWorkSpace = null;

    /** Temporary storage. */
    static Method selectFileMethod = null;

    /**
     * Opens a Finder window to the given requested file (Mac OS X only).
     * 
     * @param file
     *            the file to show.
     * @return indicator.
     */
    public static boolean showFile(File file) {

        if (file == null) {
            return false;
        }

        if (usingMac) {
            try {
                // The workspace and method are cached together; if the lookup throws, nsWorkSpace
                // stays null and the lookup is retried on the next call.
                if (nsWorkSpace == null) {
                    Class ws = Class.forName("com.apple.cocoa.application.NSWorkspace");

                    selectFileMethod = ws.getMethod("selectFile", new Class[] { String.class, String.class });

                    nsWorkSpace = ws.newInstance();
                }

                // An empty second argument is passed with the absolute path of the file itself.
                return ((Boolean) selectFileMethod.invoke(nsWorkSpace, new Object[] { file.getAbsolutePath(), "" })).booleanValue();
            } catch (Exception e) {
                ErrorManager.println(e);
            }
        }
        return false;
    }

    /** Temporary storage. */
    private static Properties macHardWare;

    /**
     * Returns hardware properties read from "sysctl hw" that can be used to
     * figure out Macintosh hardware. The result is cached.
     * 
     * @return the properties.
     * @throws Exception
     *             if an error occurs.
     */
    private static Properties getMacHardware() throws Exception {

        // The first successful result is kept for the life of the class, and later calls never
        // rerun sysctl.
        if (macHardWare != null) {
            return macHardWare;
        }

        Runtime r = Runtime.getRuntime();
        Process p = r.exec(new String[] { "sysctl", "hw" });
        BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
        Properties hw = new Properties();

        String line;

        while ((line = br.readLine()) != null) {
            int idx = line.indexOf('=');
            if (idx == -1) {
                // Both "key = value" and "key: value" lines are accepted. idx > 0 skips lines with
                // no key before the separator.
                idx = line.indexOf(':');
            }
            if (idx > 0) {
                String key = line.substring(0, idx);
                String value = line.substring(idx + 1);
                hw.put(key.trim(), value.trim());
            }
        }
        macHardWare = hw;
        return hw;
    }

    /**
     * Returns the amount of RAM in megs.
     * 
     * @return the number
     */
    public static int getRAM() {
        try {

            if (usingWindows) {
                return -1;
            } else if (usingMac) {
                Properties hw = getMacHardware();

                // A missing key gives null, and trim throws an NPE that the outer catch turns into
                // -1.
                String ret = ((String) hw.get("hw.memsize")).trim();

                // Bytes are divided down to megabytes. For example, 8589934592 / 1024 / 1024 gives
                // 8192.
                return (int) (Long.parseLong(ret.trim()) / 1024 / 1024);
            }
            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns the CPU in mhz.
     * 
     * @return the number
     */
    public static int getCPU() {
        try {

            if (usingWindows) {
                String s = Registry.getCPU().toUpperCase();
                if (s.indexOf("~MHZ") != -1) {
                    // Reads digits backward from just before "~MHZ". For example, "...~2400~MHZ"
                    // fails because '~' is not a digit, while "2400~MHZ" gives 2400 unless those
                    // digits start at index 0, which the i > 0 bound leaves out.
                    int i = s.indexOf("~MHZ") - 1;
                    String s2 = "";
                    while (i > 0 && Character.isDigit(s.charAt(i))) {
                        s2 = s.charAt(i) + s2;
                        i--;
                    }
                    // An empty s2 makes parseInt throw, which becomes -1. A value of 0 also gives
                    // -1.
                    i = Integer.parseInt(s2);
                    if (i != 0) {
                        return i;
                    }
                }
                return -1;
            } else if (usingMac) {
                Properties hw = getMacHardware();

                String ret = ((String) hw.get("hw.cpufrequency")).trim();
                // Hz to MHz. For example, 2400000000 gives 2400.
                return (int) (Long.parseLong(ret) / 1000000);
            }

            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns the hardware information as a string.
     * 
     * @return the string.
     */
    public static String hwInfo() {

        if (usingWindows) {
            return Registry.getCPU();
        }

        if (usingMac) {

            try {
                Properties hw = getMacHardware();
                String ret = " ";
                if (hw.get("hw.machine") != null) {
                    ret += hw.get("hw.machine") + " ";
                }
                if (hw.get("hw.model") != null) {
                    ret += hw.get("hw.model") + " ";
                }

                try {
                    if (hw.get("hw.cpufrequency") != null) {
                        String cpu = ((String) hw.get("hw.cpufrequency")).trim();
                        ret += "CPU: " + Long.parseLong(cpu) / 1000000 + "mhz ";
                    }
                } catch (Exception e) {
                    if (hw.get("hw.cpufrequency") != null) {
                        ret += "CPU: " + ((String) hw.get("hw.cpufrequency")).trim();
                    }
                }

                try {
                    if (hw.get("hw.memsize") != null) {
                        String mem = ((String) hw.get("hw.memsize")).trim();
                        ret += "Memory: " + Long.parseLong(mem) / 1048576 + "mb ";
                    }
                } catch (Exception e) {
                    if (hw.get("hw.memsize") != null) {
                        ret += "Memory: " + ((String) hw.get("hw.memsize")).trim();
                    }
                }

                // The leading space of ret is trimmed away; if no key was present, an empty string
                // is returned, not null.
                return ret.trim();
            } catch (Exception e) {
            }

        }

        return null;
    }

}
