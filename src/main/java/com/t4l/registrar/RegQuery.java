/*
 * Reads and writes Windows registry values by running the reg command-line tool and parsing what
 * it prints. A query starts the process, copies its standard output on a StreamReader thread and
 * waits for both. It then returns the text after the first REG_SZ or REG_DWORD type token.
 * Failures come back as null or false rather than as exceptions.
 */
package com.t4l.registrar;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

public class RegQuery {
    private static final String REGQUERY_UTIL = "reg query ";
    private static final String REGADD_UTIL = "reg add ";
    private static final String REGSTR_TOKEN = "REG_SZ";
    private static final String REGDWORD_TOKEN = "REG_DWORD";
    
    public static final String PERSONAL_FOLDER_CMD = 
        REGQUERY_UTIL + "\"HKCU\\Software\\Microsoft\\Windows" +
        "\\CurrentVersion\\Explorer\\Shell Folders\" /v Personal";
    
    public static final String CPU_SPEED_CMD = 
        REGQUERY_UTIL + "\"HKLM\\HARDWARE\\DESCRIPTION\\System\\" +
        "CentralProcessor\\0\" /v ~MHz";
    
    public static final String CPU_NAME_CMD = 
        REGQUERY_UTIL + "\"HKLM\\HARDWARE\\DESCRIPTION\\System\\" +
        "CentralProcessor\\0\" /v ProcessorNameString";
        
    public static final String PROXYENABLE = REGQUERY_UTIL + "\"HKCU\\Software\\Microsoft\\Windows" +
        "\\CurrentVersion\\Internet Settings\" /v ProxyEnable";
        
    public static final String PROXYSERVER = REGQUERY_UTIL + "\"HKCU\\Software\\Microsoft\\Windows" +
        "\\CurrentVersion\\Internet Settings\" /v ProxyServer";
        
    public static String getApplicationRegCode(String application) {
        // Reads the Registration string value from the application's own key under HKLM\Software.
        String command = REGQUERY_UTIL + "\"HKLM\\Software\\Tech4Learning\\" + application + "\" /v Registration";
        return getValue(command);
    }
    
    public static void addApplicationRegCode(String application, String reg) {
        // The array form keeps an application name or code that contains spaces as a single
        // argument. The process result is not checked and any exception is ignored.
        String[] command = {
            "reg", "add", "HKLM\\Software\\Tech4Learning\\" + application,
            "/v", "Registration", "/t", "REG_SZ", "/d", reg
        };
        try {
            Runtime.getRuntime().exec(command);
        } catch (Exception e) {
        }
    }
    
    /**
     * Returns true once the command has started, without waiting for it or reading its exit
     * status.
     */
    public static boolean putValue(String command) {
        try {
            Runtime.getRuntime().exec(command);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    public static String getValue(String path, String name) {
        String command = REGQUERY_UTIL + "\"" + path + "\" /v " + name;
        return getValue(command);
    }
    
    public static String getValue(String command) {
        try {
            Process process = Runtime.getRuntime().exec(command);
            // Output is drained on a separate thread started before waitFor, so the process cannot
            // stall on a full output pipe while this thread waits.
            StreamReader reader = new StreamReader(process.getInputStream());

            reader.start();
            process.waitFor();
            reader.join();

            String result = reader.getResult();
            // Everything after the token is returned trimmed, so any later output lines would be
            // included; the result is null when the token is absent.
            int p = result.indexOf(REGSTR_TOKEN);

            if (p == -1) return null;
            else return result.substring(p+REGSTR_TOKEN.length()).trim();
            
        } catch (Exception e) {
            return null;
        }
    }
    
    public static String getDValue(String path, String name) {
        String command = REGQUERY_UTIL + "\"" + path + "\" /v " + name;
        return getDValue(command);
    }
    
    /**
     * Works like getValue(String) but looks for REG_DWORD and returns the printed number text.
     */
    public static String getDValue(String command) {
        try {
            Process process = Runtime.getRuntime().exec(command);
            StreamReader reader = new StreamReader(process.getInputStream());

            reader.start();
            process.waitFor();
            reader.join();

            String result = reader.getResult();
            int p = result.indexOf(REGDWORD_TOKEN);

            if (p == -1) return null;
            else return result.substring(p+REGDWORD_TOKEN.length()).trim();
            
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Collects a stream into a string with each byte becoming one char, so bytes above 127 map to
     * the first 256 Unicode code points rather than being decoded.
     */
    static class StreamReader extends Thread {
        private InputStream is;
        private StringWriter sw;

        StreamReader(InputStream is) {
            this.is = is;
            sw= new StringWriter();
        }

        /**
         * An IOException ends the copy quietly and keeps whatever was read so far.
         */
        public void run() {
            try {
                int ch;
                while ((ch = is.read()) != -1)
                    sw.write(ch);
            } catch (IOException e) { 
                
            }
        }

        /**
         * Call this only after join, once run has finished writing.
         */
        String getResult() {
            return sw.toString();
        }

    }
}
