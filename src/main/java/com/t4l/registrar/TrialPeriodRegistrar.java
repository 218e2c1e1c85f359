package com.t4l.registrar;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.win32.registry.Registry;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * Trial and registration state for one application. The trial starts on the earliest of the
 * install date and the dates kept in three preference stores, and that date is written back to
 * every store. The trial lasts 30 days unless trial.txt sets another length, capped at 120.
 */
public abstract class TrialPeriodRegistrar extends Registrar {
    private boolean registered = false;
    private boolean isTrialPeriodExpired = true;
    private boolean isInitialized = false;
    private long daysInTrialPeriod;
    private boolean installedCorrectly = false; // Windows/OSX only
    private String regCode = null;

    JFrame host;

    protected TrialPeriodRegistrar() {
        // This runs initialize() inside the superclass constructor, so subclass fields are not yet
        // assigned when getApplicationName(), getApplicationVersion() or an override of
        // checkRegistration() is first called. Those overrides must not depend on subclass
        // instance fields.
        initialize();
    }

    /**
     * Only applies to Windows and Macintosh platforms.
     *
     * @return Returns true if the program was installed on a Windows or
     *         Macintosh operating system via the installer program that came
     *         bundled with the application.  Returns false otherwise.
     */
    public boolean isInstalledCorrectly() {
        return installedCorrectly;
    }

    /**
     * Determines when the trial period started, from the install date and the
     * dates stored in the preferences, and whether the trial period has expired.
     */
    private void initialize() {

        // This guard means the stores are read and rewritten only once per instance.
        if (isInitialized) {
            return;
        }

        String appName = getApplicationName();

        // Every candidate date starts as today, so a missing store, key or install date can never
        // move the start earlier. Today is the latest possible start.
        Date today = new Date();
        Date date1 = today;
        Date date2 = today;
        Date date3 = today;

        Date installedDate = today;

        if (OSTricks.usingWindows) {
            installedCorrectly = Registry.appExists(appName);

            String regdat = Registry.getAppValue(appName, Registry.VALUE_INSTALL_DATE);
            if (regdat != null) {
                try {
                    // The registry value is month.day.year, for example "3.7.2004". If it is
                    // unreadable, the install date stays today.
                    Date d = new SimpleDateFormat("M.d.yyyy").parse(regdat);
                    if (d != null) {
                        installedDate = d;
                    }
                } catch (ParseException e) {
                    // ignored
                }
            }
        } else if (OSTricks.usingMac) {
            File file = MiscIO.findFile("InstallDate.pref", null);
            try {
                if (file != null && file.exists()) {
                    String s = MiscIO.readFile(file).toString();
                    // Tokens are split on dots, spaces and tabs, in month, day, year order. If
                    // fewer than three tokens exist, nextToken throws, and the outer catch falls
                    // back to today.
                    StringTokenizer t = new StringTokenizer(s, ". \t");

                    String monthString = t.nextToken();
                    String dayString = t.nextToken();
                    String yearString = t.nextToken();

                    int day = -1;
                    int month = -1;
                    int year = -1;
                    try {
                        day = Integer.parseInt(dayString);
                        month = Integer.parseInt(monthString);
                        year = Integer.parseInt(yearString);
                    } catch (NumberFormatException e) {
                        ErrorManager.println(e);
                    }
                    // A month of 13 is treated like an unparsed field.
                    if (month == 13) {
                        month = -1;
                    }
                    // If any field failed to parse, the install date is today and
                    // installedCorrectly stays false.
                    if (day == -1 || month == -1 || year == -1) {
                        installedDate = today;
                    } else {
                        GregorianCalendar calendar =
                                new GregorianCalendar(year, month, day);
                        installedDate = calendar.getTime();
                        installedCorrectly = true;
                    }
                } else {
                    installedDate = today;
                }
            } catch (Exception e) {
                installedDate = today;
            }
        }

        // A missing store only triggers this warning. That store simply adds no date to the
        // comparison.
        boolean suspicious = false;
        String prefKey = appName + ".trial.started";

        if (PreferenceManager.roaming != null) {
            date1 = PreferenceManager.roaming.getDate(prefKey, today);
        } else {
            suspicious = true;
        }

        if (PreferenceManager.nonroaming != null) {
            date2 = PreferenceManager.nonroaming.getDate(prefKey, today);
        } else {
            suspicious = true;
        }

        if (PreferenceManager.hidden != null) {
            date3 = PreferenceManager.hidden.getDate(prefKey, today);
        } else {
            suspicious = true;
        }

        if (suspicious) {
            System.err.println("TrialPeriodRegistrar: Warning: part of the information used to collect and store trial period information is missing.");
        }
        /*
         * Pick oldest date.
         */
        Date earliest = today;
        // Each comparison is strict, so earliest only moves back in time and never passes today.
        if (date1.compareTo(earliest) < 0) {
            earliest = date1;
        }
        if (date2.compareTo(earliest) < 0) {
            earliest = date2;
        }
        if (date3.compareTo(earliest) < 0) {
            earliest = date3;
        }
        if (installedDate.compareTo(earliest) < 0) {
            earliest = installedDate;
        }
        // Writing the earliest date back to every store keeps the start fixed. Clearing one store
        // does not restart the trial while another still holds the older date.
        if (PreferenceManager.roaming != null) {
            PreferenceManager.roaming.setDate(prefKey, earliest);
            PreferenceManager.roaming.save();
        }
        if (PreferenceManager.nonroaming != null) {
            PreferenceManager.nonroaming.setDate(prefKey, earliest);
            PreferenceManager.nonroaming.save();
        }
        if (PreferenceManager.hidden != null) {
            PreferenceManager.hidden.setDate(prefKey, earliest);
            PreferenceManager.hidden.save();
        }
        long totalDaysInTrialPeriod = 30;

        // The class is looked up once and cached. getResource resolves trial.txt relative to this
        // class's package.
        Class cls = cachedClass;
        if (cls == null) {
            try {
                cls = Class.forName("com.t4l.registrar.TrialPeriodRegistrar");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            cachedClass = cls;
        }

        URL url = cls.getResource("trial.txt");
        if (url != null) {
            InputStream in = null;
            try {
                in = url.openStream();
                BufferedReader br =
                        new BufferedReader(new InputStreamReader(in));
                String s = br.readLine();

                // Spaces are removed from the name so that "My App" matches a "MyApp" token. The
                // match ignores case.
                String condensed = getApplicationName();
                while (condensed.indexOf(' ') != -1) {
                    int i = condensed.indexOf(' ');
                    condensed = condensed.substring(0, i) + condensed.substring(i + 1);
                }

                // A line is either "<name> <days>" or a bare "<days>". Each parsable line
                // overwrites the length, so the last one wins. Lines naming another application
                // fail to parse and are skipped. A blank line, or a matching name with no number
                // after it, throws here. The outer catch then stops reading and keeps the length
                // read so far.
                while (s != null) {
                    StringTokenizer st = new StringTokenizer(s);
                    s = st.nextToken();

                    try {
                        if (s.equalsIgnoreCase(condensed)) {
                            s = st.nextToken();
                            totalDaysInTrialPeriod = Integer.parseInt(s);
                        } else {
                            totalDaysInTrialPeriod = Integer.parseInt(s);
                        }
                    } catch (NumberFormatException e) {
                        // ignored
                    }

                    s = br.readLine();
                }
            } catch (Exception e) {
                System.err.println("An error occurred while parsing the modified trial period length.  The default trial period length will be used insteand.");
                ErrorManager.println(e);
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        // Only an upper bound is enforced. A zero or negative length passes through and expires
        // the trial at once.
        if (totalDaysInTrialPeriod > 120) {
            System.err.println("TrialPeriodRegistrar: Warning: the request number of days in this trial period was " +
                    totalDaysInTrialPeriod + "." +
                    "  The maximum number of days in a trial period is 120.");
            totalDaysInTrialPeriod = 120;
        }

        // The multiplication is done in long because totalDaysInTrialPeriod is long. For example,
        // 30 days gives 2,592,000,000 ms.
        long ms = totalDaysInTrialPeriod * 24 * 60 * 60 * 1000;
        // Partial days are truncated. A start 36 hours ago counts as 1 day, which leaves 29 of 30.
        // The result goes negative after expiry, and getDaysLeftInTrialPeriod clamps it to 0.
        long daysPassed = (int) (
                (today.getTime() - earliest.getTime()) / (1000 * 60 * 60 * 24));
        daysInTrialPeriod = totalDaysInTrialPeriod - daysPassed;
        isTrialPeriodExpired = (earliest.getTime() + ms) < (today.getTime());
        // Registration is checked last, after the trial dates are settled.
        registered = checkRegistration(appName);
        isInitialized = true;
    }

    /**
     * Method will check preferences for registration code.  Will also work and
     * store the key at the T4L-level--instead of the app level--if the application
     * is within a bundle.
     */
    protected boolean checkRegistration(String appName) {
        // Sources are tried in order: the Windows registry, roaming, then non-roaming. The first
        // valid code wins.
        boolean registered = false;
        String key = appName + ".registrationKey";
        String s = null;

        if (OSTricks.usingWindows) {
            s = Registry.getAppValue(getApplicationName(), Registry.VALUE_REGCODE);
            if (isValid(getApplicationName(), getApplicationVersion(), s)) {
                registered = true;
            } else {
                s = null;
            }
        }
        if (!registered) {
            if (PreferenceManager.roaming != null) {
                s = PreferenceManager.roaming.getString(key, "");
                if (isValid(getApplicationName(), getApplicationVersion(), s)) {
                    registered = true;
                } else {
                    s = null;
                }
            }
        }

        if (!registered) {
            if (PreferenceManager.nonroaming != null) {
                s = PreferenceManager.nonroaming.getString(key, "");
                if (isValid(getApplicationName(), getApplicationVersion(), s)) {
                    registered = true;
                } else {
                    s = null;
                }
            }
        }

        // If no source held a valid code, s is null here. That null is what gets written to both
        // stores below.
        regCode = s;

        if (PreferenceManager.roaming != null) {
            PreferenceManager.roaming.setString(key, s);
            PreferenceManager.roaming.save();
        }

        if (PreferenceManager.nonroaming != null) {
            PreferenceManager.nonroaming.setString(key, s);
            PreferenceManager.nonroaming.save();
        }
        // The registry is written only with a valid code, never with null.
        if (OSTricks.usingWindows && s != null) {
            try {
                Registry.putAppValue(getApplicationName(), Registry.VALUE_REGCODE, s);
            } catch (Exception e) {
                // ignored
            }
        }

        // Codes stored for other applications are tried only when this application's own code
        // fails.
        if (!registered) {
            return checkBundleRegistration(appName);
        }

        return registered;
    }

    protected boolean isValid(String name, int version, String code) {
        // null is rejected without calling checkCode. The empty-string default from getString is
        // still passed to checkCode.
        if (code == null) {
            return false;
        }
        String error = com.t4l.registrar.Code.checkCode(name, version, code);
        boolean r = (error == null);
        return r;
    }

    public abstract int getApplicationVersion();

    /**
     * Gets the string to display when a user opens up the registration dialog.
     *
     * @return the string to display when a user opens up the registration dialog
     */
    public String getText() {
        String appName = getApplicationName();
        String text;
        // The day count is the clamped value, so it is never negative. A value of exactly 1
        // selects the singular wording.
        int remainingDays = getDaysLeftInTrialPeriod();

        // The four branches cover locked or in trial, crossed with whether the user can register.
        // Only the wording differs.
        if (isLockedDown() && !canRegister()) {
            // Cannot register and program has expired
            if (isExpiredLicense()) {
                text = strings.get("TrialPeriodRegistrar.ExpiredLicenseMessage1");
            } else {
                text = strings.get("TrialPeriodRegistrar.ExpiredMessage1");
            }

            text += "\n\n";
            text += strings.get("TrialPeriodRegistrar.ExpiredMessage2Locked") + " " + appName + ".";

        } else if (isLockedDown()) {
            // Can register and program has expired
            if (isExpiredLicense()) {
                text = strings.get("TrialPeriodRegistrar.ExpiredLicenseMessage1");
            } else {
                text = strings.get("TrialPeriodRegistrar.ExpiredMessage1");
            }

            text += "\n\n";
            text += strings.get("TrialPeriodRegistrar.ExpiredMessage2") + " " + appName + ".";
        } else if (!canRegister()) {
            // Cannot register and program is within the evaluation period.
            if (remainingDays == 1) {
                text = strings.get("TrialPeriodRegistrar.RemainingMessage1") +
                        " " + appName + " " +
                        strings.get("TrialPeriodRegistrar.RemainingMessage2") +
                        " " + remainingDays + " " +
                        strings.get("TrialPeriodRegistrar.RemainingMessage3Singular");
            } else {
                text = strings.get("TrialPeriodRegistrar.RemainingMessage1") +
                        " " + appName + " " +
                        strings.get("TrialPeriodRegistrar.RemainingMessage2") +
                        " " + remainingDays + " " +
                        strings.get("TrialPeriodRegistrar.RemainingMessage3Plural");
            }

            text += "\n\n";
            text += strings.get("TrialPeriodRegistrar.ClickToEvaluate1") + " " + appName + ".";
            text += "\n\n";
            text += strings.get("TrialPeriodRegistrar.ClickToEvaluate2Locked") +
                    " " + appName + ".";
        } else {
            // Can register and program is within the evaluation period.
            if (remainingDays == 1) {
                text = strings.get("TrialPeriodRegistrar.RemainingMessage1") +
                        " " + appName + " " +
                        strings.get("TrialPeriodRegistrar.RemainingMessage2") +
                        " " + remainingDays + " " +
                        strings.get("TrialPeriodRegistrar.RemainingMessage3Singular");
            } else {
                text = strings.get("TrialPeriodRegistrar.RemainingMessage1") +
                        " " + appName + " " +
                        strings.get("TrialPeriodRegistrar.RemainingMessage2") +
                        " " + remainingDays + " " +
                        strings.get("TrialPeriodRegistrar.RemainingMessage3Plural");
            }

            text += "\n\n";
            text += strings.get("TrialPeriodRegistrar.ClickToEvaluate1") + " " + appName + ".";
            text += "\n\n";
            text += strings.get("TrialPeriodRegistrar.ClickToEvaluate2") +
                    " " + appName + ".";
        }
        return text;
    }

    /**
     * Returns the number of days remaining in the trial period.
     *
     * @return the number of days remaining in the trial period; positive numbers
     *         indicate that they are still in the trial period and 0
     *         indicates that they are no longer in the trial period
     */
    public int getDaysLeftInTrialPeriod() {
        // Clamped so the count shown never goes below 0.
        return (int) Math.max(0, daysInTrialPeriod);
    }

    /**
     * Checks to see if the given registration code corresponds to the current
     * program and, if committing and the registration state changes, stores it.
     *
     * @param serialNumber the registration code for the current application
     * @param name         the user name for the current application
     * @param commit       save code in some form if true
     * @return null if the given code is valid, otherwise an error message
     */
    public String register(String serialNumber, String name, boolean commit) {
        String error = com.t4l.registrar.Code.checkCode(getApplicationName(), getApplicationVersion(), serialNumber);
        boolean success = (error == null);

        if (success) {
            // Check for expired code here, if greater than 0, it is fine.
            String f = serialNumber.substring(3, 4).toUpperCase();
            if (f.charAt(0) >= 'M') {
                try {
                    int daysLeft = checkExpiringServer(serialNumber);
                    if (daysLeft <= 0) {
                        success = false;
                        error = strings.get("TrialPeriodRegistrar.ExpiredLicenseMessage1");
                    }
                } catch (Throwable e) {
                }
            }
        }

        // Nothing is stored unless commit is true and validity differs from the current state.
        // Re-entering a valid code while registered stores nothing, and so does entering an
        // invalid code while unregistered.
        if (success == registered || !commit) {
            // Nothing has changed there.
            return error;
        }

        String key = getApplicationName() + ".registrationKey";
        String keyVersion = getApplicationName() + ".registrationVersion";
        String keyDate = getApplicationName() + ".registrationDate";

        // The code, version and date are written to each available store independently. A missing
        // store is skipped.
        if (PreferenceManager.roaming != null) {
            PreferenceManager.roaming.setString(key, serialNumber);
            PreferenceManager.roaming.setInt(keyVersion, getApplicationVersion());
            PreferenceManager.roaming.setDate(keyDate, new Date());
            PreferenceManager.roaming.save();
        }
        if (PreferenceManager.nonroaming != null) {
            PreferenceManager.nonroaming.setString(key, serialNumber);
            PreferenceManager.nonroaming.setInt(keyVersion, getApplicationVersion());
            PreferenceManager.nonroaming.setDate(keyDate, new Date());
            PreferenceManager.nonroaming.save();
        }
        if (OSTricks.usingWindows) {
            try {
                Registry.putAppValue(getApplicationName(), Registry.VALUE_REGCODE, serialNumber);
                Registry.putAppValue(getApplicationName(), Registry.VALUE_VERSION, "" + getApplicationVersion());
            } catch (Exception e) {
                // ignored
            }
        }
        // registered changes only on this path, never when commit is false.
        registered = success;
        return error;
    }

    /**
     * get the current registration code
     *
     * @return String the current registration code
     */
    public String getCode() {
        String key = getApplicationName() + ".registrationKey";
        String code = null;
        // The lookup order is roaming, non-roaming, then the registry. If none holds a code,
        // placeholder text is returned instead of null.
        if (PreferenceManager.roaming != null) {
            code = PreferenceManager.roaming.getString(key, null);
        }
        if (code == null) {
            if (PreferenceManager.nonroaming != null) {
                code = PreferenceManager.nonroaming.getString(key, null);
            }
        }
        if (code == null) {
            code = Registry.getAppValue(getApplicationName(), Registry.VALUE_REGCODE);
        }
        if (code == null) {
            return strings.get("TrialPeriodRegistrar.EvaluationVersionCode");
        }
        return code;
    }

    public void setHost(JFrame host) {
        this.host = host;
    }

    /**
     * Returns whether or not this computer has been registered.
     *
     * @return true if the user runs the registration dialog and enters in a valid
     *         code, otherwise returns false
     */
    public boolean isRegistered() {
        return isRegistered(null);
    }

    /**
     * Returns whether or not this computer has been registered.
     *
     * @return true if the user runs the register dialog and enters in a valid
     *         code.
     */
    public boolean isRegistered(JFrame host) {
        setHost(host);

        // On Windows, an install the registry does not know about is never registered.
        if (!isInstalledCorrectly() && OSTricks.usingWindows) {
            return false;
        }
        // The first call may contact the server and show a warning on the host frame. Later calls
        // return the cached result.
        registered = checkForExpiring();
        return registered;
    }

    /**
     * Returns whether or not this given user can register for this
     * computer.  To register for this computer, the current user
     * must have permission to modify the preference file.
     *
     * @return true if the user has permissions to modify the preference
     *         file
     */
    public boolean canRegister() {
        // Either store being writable is enough to allow registration.
        if (PreferenceManager.nonroaming != null &&
                PreferenceManager.nonroaming.canWrite()) {
            return true;
        } else if (PreferenceManager.roaming != null &&
                PreferenceManager.roaming.canWrite()) {
            return true;
        } else {
            return false;
        }
    }

    public void showDialog(Window splashScreen, JFrame host) {
        // On Windows, an incorrect install shows this error instead of the registration dialog.
        if (!isInstalledCorrectly() && OSTricks.usingWindows) {
            String appName = getApplicationName();
            if (splashScreen != null) {
                splashScreen.hide();
            }
            MessageDialog.showErrorDialog(host,
                    appName + " " +
                    strings.get("TrialPeriodRegistrar.InstalledIncorrectlyMessage") +
                    " " + appName + ".");
            return;
        }
        super.showDialog(splashScreen, host);
    }

    /**
     * Returns whether or not the user must register in order to continue
     * using the program.
     *
     * @return true if registration has expired for this version of the program,
     *         otherwise returns false.
     */
    public boolean isLockedDown() {
        // An incorrect Windows install locks the program even when it is registered.
        if (!isInstalledCorrectly() && OSTricks.usingWindows) {
            return true;
        }
        if (registered) {
            return false;
        }
        return isTrialPeriodExpired;
    }

    /**
     * Checks whether a registration code stored for another application, such
     * as one in the same bundle, is valid for this application.
     */
    protected boolean checkBundleRegistration(String appName) {

        boolean registered = false;
        String key = appName + ".registrationKey";
        String s = null;

        // Check for registration keys in a non-roaming preference manager, maybe
        // it was forgt to delete on uninstall.
        String[] nrp = getRegcodes(PreferenceManager.nonroaming);
        // register is called with commit false, so each code is only validated, which may include
        // the server check. The loop does not stop at the first match, so the last valid code
        // wins.
        for (int i = 0; i < nrp.length; i++) {
            String res = register(nrp[i], getApplicationName(), false);
            if (res == null) {
                s = nrp[i];
                registered = true;
            }
        }

        // Check for registration keys in other applications that are perhaps bundled
        // with this application.
        if (!registered) {
            // The hidden store is tried only if no non-roaming code was valid.
            String[] hp = getRegcodes(PreferenceManager.hidden);
            for (int j = 0; j < hp.length; j++) {
                String res = register(hp[j], getApplicationName(), false);
                if (res == null) {
                    s = hp[j];
                    registered = true;
                }
            }
        }
        if (!registered && OSTricks.usingWindows) {
            // Every product under the shared registry path is tried, including this one.
            String[] products = Registry.getSubkeys(Registry.PATH_T4L);
            if (products != null) {
                for (int j = 0; j < products.length; j++) {
                    String application = products[j];
                    String pregcode = Registry.getAppValue(application, Registry.VALUE_REGCODE);
                    if (pregcode != null) {
                        String res = register(pregcode, getApplicationName(), false);
                        if (res == null) {
                            s = pregcode;
                            registered = true;
                        }
                    }
                }
            }
        }


        regCode = s;
        // A code found here is copied into this application's own key in each store, so the next
        // start finds it directly.
        if (registered) {
            if (PreferenceManager.roaming != null) {
                PreferenceManager.roaming.setString(key, s);
                PreferenceManager.roaming.save();
            }
            if (PreferenceManager.nonroaming != null) {
                PreferenceManager.nonroaming.setString(key, s);
                PreferenceManager.nonroaming.save();
            }
            if (OSTricks.usingWindows && s != null) {
                try {
                    Registry.putAppValue(getApplicationName(), Registry.VALUE_REGCODE, s);
                } catch (Exception e) {
                }
            }
        }

        return registered;
    }

    /**
     * Collects the value of every key ending in ".registrationKey", for any application, including
     * this one.
     */
    private String[] getRegcodes(PreferenceManager manager) {
        // A missing preference store holds no codes.
        if (manager == null) {
            return new String[0];
        }
        Vector ret = new Vector();
        String regsuffix = ".registrationKey";
        String versuffix = ".registrationVersion";

        Properties data = manager.getData();
        Enumeration e = data.keys();
        while (e.hasMoreElements()) {
            String s = (String) e.nextElement();
            if (s.endsWith(regsuffix)) {
                String application = s.substring(0, s.indexOf(regsuffix));
                String pregcode = (String) data.get(s);
                manager.getInt(application + versuffix, -1);
                if (pregcode != null) {
                    ret.add(pregcode);
                }
            }
        }
        return (String[]) ret.toArray(new String[ret.size()]);
    }

    public boolean expiredLicense = false;

    public boolean isExpiredLicense() {
        return expiredLicense;
    }

    private boolean checked = false;


    /**
     * Checks the fourth character of the registration code; codes with a letter
     * of M or later are time-limited, and their remaining days are queried from
     * the registration server.
     *
     * @return true if the current registration is still valid, otherwise false
     */
    protected boolean checkForExpiring() {
        // The server check runs at most once per instance. With no code, or when not registered,
        // registered is returned unchanged.
        if (regCode == null || checked || !registered) {
            return registered;
        }
        String f = regCode.substring(3, 4).toUpperCase();
        if (f.charAt(0) >= 'M') {
            try {
                int daysLeft = checkExpiringServer(regCode);
                // Here a reply of 0 still counts as valid and shows the "expires today" wording.
                // Negative replies mark the license expired.
                if (daysLeft >= 0) {
                    // The warning appears only when fewer than 15 days remain.
                    if (daysLeft < 15) {
                        StringBuffer msg = new StringBuffer();
                        if (daysLeft == 0) {
                            msg.append(strings.get("TrialPeriodRegistrar.ExpiringLicenseToday"));
                        } else {
                            msg.append(strings.get("TrialPeriodRegistrar.ExpiringLicense"));
                            msg.append(" " + daysLeft + " ");
                            if (daysLeft == 1) {
                                msg.append(strings.get("TrialPeriodRegistrar.ExpiringLicenseTodayDay"));
                            } else {
                                msg.append(strings.get("TrialPeriodRegistrar.ExpiringLicenseTodayDays"));
                            }
                        }
                        MessageDialog.showWarningDialog(host, msg.toString(), "registration.timedout");
                    }
                    checked = true;
                    return true;
                }

                checked = true;
                expiredLicense = true;
                return false;
            } catch (Throwable e) {
                System.err.println("Trying to validate registration code " +
                        "Server responded: " + e.getMessage());
            }
        }
        checked = true;
        return registered;
    }

    static Class cachedClass;

    /**
     * Asks the registration server how many days remain for the given code.
     *
     * @param reg the registration code
     * @return the number of days left
     * @throws Exception if the server cannot be reached or its reply is not a number
     */
    private int checkExpiringServer(String reg) throws Exception {
        // The code is URL-encoded as UTF-8 before it goes into the query string.
        URL url = new URL("http://register.vendor.example/exp_registration.php?regcode=" + URLEncoder.encode(reg, "UTF-8"));
        BufferedReader input = new BufferedReader(new InputStreamReader(url.openStream()));
        StringBuffer p = new StringBuffer();
        String str;
        while ((str = input.readLine()) != null)
            p.append(str);
        input.close();
        // All reply lines are joined and trimmed, then parsed as one integer. Any other reply
        // throws NumberFormatException.
        int daysLeft = Integer.parseInt(p.toString().trim());
        return daysLeft;
    }

}
