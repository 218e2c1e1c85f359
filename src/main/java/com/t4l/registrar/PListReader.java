/*
 * Reads a property-list file into memory once and pulls values out of it by plain text search
 * rather than by XML parsing. getValue splits a colon-separated key path and narrows the text to a
 * dict section for each leading key. It then extracts the element text for the final key.
 */
package com.t4l.registrar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

class PListReader {
    File plist;
    String plistdata;
    
    /**
     * A read failure is swallowed and leaves plistdata null, so every later lookup returns null.
     */
    public PListReader(File plist) {
        this.plist = plist;
        try {
            readPList();
        } catch (IOException ie) {
            
        }
    }
    
    private void readPList() throws IOException {
        plistdata = null;
        BufferedReader br = new BufferedReader(new FileReader(plist));
        int ch = br.read();
        StringBuffer buf = new StringBuffer((int)plist.length());
        while (ch != -1) {
            buf.append((char)ch);
            ch = br.read();
        }
        br.close();
        plistdata = buf.toString();
    }
    
    /**
     * countTokens shrinks as tokens are taken, so the test holds for every token except the last;
     * c stays 0. When a key is missing, its section is null and the rest of the path returns null.
     */
    public String getValue(String key, String type) {
        StringTokenizer st = new StringTokenizer(key, ":");
        String cur = plistdata;
        int c = 0;
        while (st.hasMoreTokens()) {
            if (c != st.countTokens()-1) cur = getDict(cur, st.nextToken());
            else cur = get(cur, st.nextToken(), type);
        }
        return cur;
    }
    
    /**
     * Returns the text of the first element of type tag after the first occurrence of key. For
     * example, with <key>HTTPPort</key><integer>8080</integer> and tag integer, the slice up to
     * </integer> is cut at its last > just after <integer>, leaving 8080.
     */
    public String get(String data, String key, String tag) {
        if (data != null) {
            if (data.indexOf(key) != -1) {
                String bdata = data;
                String upperHalf = bdata.substring(0,bdata.indexOf(key));
                String lowerHalf;
                bdata = bdata.substring(upperHalf.length());
                lowerHalf = bdata.substring(bdata.indexOf("</"+tag+">"));
                bdata = bdata.substring(0, bdata.length()-lowerHalf.length());
                String snippet = bdata.substring(0, bdata.lastIndexOf(">")+1);
                upperHalf = upperHalf + snippet;
                bdata = bdata.substring(snippet.length());
                return bdata;
            } else return null;
        } else return null;
    }
    
    /**
     * Returns the text from the first occurrence of key up to the first </dict> after it, so a
     * nested dict ends the section early.
     */
    public String getDict(String data, String key) {
        if (data != null) {
            if (data.indexOf(key) != -1) {
                String bdata = data;
                String upperHalf = bdata.substring(0,bdata.indexOf(key));
                String lowerHalf;
                bdata = bdata.substring(upperHalf.length());
                lowerHalf = bdata.substring(bdata.indexOf("</dict>"));
                bdata = bdata.substring(0, bdata.length()-lowerHalf.length());
                return bdata;
            } else return null;
        } else return null;
    }
}
