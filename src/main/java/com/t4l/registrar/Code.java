/*
 * Builds and checks 18-character registration codes of the form XXXXXX-XXXXXX-XXXXXX. The first
 * twelve characters are a two-letter product code, a version letter, a type letter and an
 * eight-character id. The last six are letters picked from a Base64 encoding of the reversed
 * uppercase prefix, so checking a code means rebuilding it from its own first twelve characters
 * and comparing. The static map links lowercase product names to product codes, and one nested
 * table describes a bundle whose member products carry their own version numbers. isOldCode
 * separately checks an older format made of digits and letters.
 */
package com.t4l.registrar;

import com.t4l.io.MiscIO;

import java.util.Enumeration;
import java.util.Hashtable;

import java.util.Base64;

public class Code {
    /**
     * checkCode returns this for every rejected code; a null return means the code passed.
     */
    static String returnErrorInvalidCode = "Invalid Registration Code";
    
    /**
     * Keys are lowercase product names and values are either a two-letter code or a bundle table;
     * the map is built once when the class loads.
     */
    static Hashtable map = productMap();
    
    private static Hashtable productMap() {
        Hashtable hash = new Hashtable();
        hash.put("twist","TW");
        hash.put("imageblender","IB");
        hash.put("pixie","PX");
        hash.put("webblender","WB");
        hash.put("videoblender","VB");
        hash.put("frames","FR");
        // The bundle entry is a table rather than a String, which is how getAppcode, checkApp and
        // checkVersion tell it apart.
        hash.put("imaginationsuite",getISHash());
        return hash;
    }
    
    /**
     * In the bundle table, id is the bundle's product code and version is the version used for
     * bundle codes. Each other key is a member's lowercase product code, mapped to the member
     * version the bundle covers.
     */
    private static Hashtable getISHash() {
        Hashtable hash = new Hashtable();
        hash.put("id","IS");
        hash.put("version",new Integer(1));
        hash.put("ib",new Integer(3));
        hash.put("wb",new Integer(1));
        hash.put("px",new Integer(1));
        return hash;
    }
    
    /**
     * Builds a full formatted code from its fixed parts, looking up the product code from app when
     * appcode is null. checkCode calls this with parts cut from a candidate code, so the rules
     * here decide which codes are valid.
     */
    private static String generateCode(String app, String appcode, int version, String type, String id) {
        String ret = (appcode==null) ? getAppcode(app) : appcode;
        // Version becomes a letter: 3 gives C, while 0 and 1 both give A.
        ret = ret + intToLetter(version);
        ret = ret + type;
        ret = ret + id;
        // generate a base64 string from the app code
        // this is just a baseline string to pick the unique characters to make
        // a reg code from randomly looking letters and numbers.
        String encoded = encode(ret.toUpperCase());
        // Scans the encoding backward from its last character, taking only letters until the code
        // reaches 18 characters.
        int index = encoded.length()-1;
        boolean checkedAllLetters = false;
        while (ret.length() < 18) {
            // Once every character has been scanned, a second backward pass maps digits to letters
            // instead, so 0 becomes A and 5 becomes E.
            if (index < 0) {
                checkedAllLetters = true;
                index = encoded.length()-1;
            }
            String piece = encoded.substring(index,index+1);
            char ch = piece.charAt(0);
            if (!checkedAllLetters) {
                if (Character.isLetter(ch)) {
                    ret = ret + piece;
                }
            } else {
                // still need a letter, let's get a letter from the digit
                if (Character.isDigit(ch)) {
                    try {
                        int num = Integer.parseInt(piece);
                        ret = ret + intToLetter(num);
                    } catch (NumberFormatException nfe) {
                    }
                }
            }
            index--;
        }
        
        // The prefix may hold lowercase input, so the whole code is uppercased before it is split
        // into three groups of six.
        String upper = ret.toUpperCase();
        return upper.substring(0,6)+"-"+upper.substring(6,12)+"-"+upper.substring(12,18);
    }
    
    /**
     * Looks the name up in any case and returns a String entry directly, the id of a bundle table,
     * or null for an unknown name.
     */
    private static String getAppcode(String app) {
        Object o = (map.get(app.toLowerCase()));
        if (o instanceof String) return (String)o;
        else if (o instanceof Hashtable) {
            Hashtable ht = (Hashtable)o;
            return (String)ht.get("id");
        }
        else return null;
    }
    
    static String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    
    /**
     * One-based alphabet position of a single uppercase letter, so C gives 3 and anything outside
     * A-Z gives 0.
     */
    public static int ordinal(String letter) {
        return alphabet.indexOf(letter)+1;
    }
    
    /**
     * Inverse of ordinal for 1 to 26; 0 is treated like 1 and returns A.
     */
    public static String intToLetter(int i) {
        if (i != 0) i--;
        return alphabet.substring(i,i+1);
    }
    
    private static String longToOrinalStrings(long number) {
        String ret = "";
        String s = String.valueOf(number);
        String temp = "";
        for (int i=s.length()-1;i>=1;i--) {
            temp = s.substring(i,i+1);
            String prev = s.substring(i-1,i);
            try {
                int code = Integer.decode(prev+temp).intValue();;
                if (code <= 25) i--;
                else code = Integer.decode(temp).intValue();
                ret = ret + intToLetter(code);
            } catch (NumberFormatException nfe) {}
        }
        if (ret.length() < 8) ret = ret + "QWERTY";
        if (ret.length() > 8) ret = ret.substring(0,8);
        return ret;
    }
    
    /**
     * Reverses the bytes before Base64-encoding them, so the checksum letters depend on the whole
     * prefix read from the end. Bytes come from the platform default charset.
     */
    private static String encode(String s) {
        byte[] bytes = s.getBytes();
        int last = bytes.length-1;
        byte[] reversed = new byte[bytes.length];
        for (int i=last;i>=0;i--) {
            reversed[i] = bytes[last-i];
        }
        String ret = Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(reversed);
        return ret;
    }
    
    /**
     * Holds the reason for the last rejection by the four-argument checkCode. It is shared static
     * state and is not cleared when a code passes.
     */
    static String msg = "";
    
    /**
     * First accepts a code issued for the product itself, then retries it as a bundle code.
     * Returns null when either check passes, otherwise the error text from the bundle check.
     */
    public static String checkCode(String app, int version, String reg) {
        if (checkCode(app,version,reg,false) == null) {
            return null;
        } else {
            return checkCode(app,version,reg,true);
        }
    }
    
    public static String checkCode(String app, int version, String reg, boolean bundle) {
        // Uppercasing and removing dashes, spaces, underscores and commas lets users type the code
        // in any case and grouping before the length check.
        reg = reg.toUpperCase();
        String compact = MiscIO.replaceText(reg,"-","");
        compact = MiscIO.replaceText(compact," ","");
        compact = MiscIO.replaceText(compact, "_", "");
        compact = MiscIO.replaceText(compact, ",", "");
        if (compact.length() != 18) {
            msg = "There is not enough characters to test";
            return returnErrorInvalidCode;
        }
        // Only the product code at 0-1, the type at 3 and the id at 4-11 are taken from the
        // candidate. The version letter at 2 and the last six letters are rebuilt from the version
        // argument and must match.
        String appcode = compact.substring(0,2);
        appcode = checkApp(app,appcode);
        if (appcode == null) {
            msg = "Invalid appcode";
            return returnErrorInvalidCode;
        }
        
        // A product version covered by the bundle is swapped for the bundle's own version, so the
        // rebuilt code carries the bundle's version letter.
        if (bundle) version = checkVersion(app,version);
        String type = compact.substring(3,4);
        String id = compact.substring(4,12);
        String check = generateCode(app,appcode,version,type,id);
        check = MiscIO.replaceText(check,"-","");
        // The comparison uses the compact form, after the dashes added by generateCode are
        // removed.
        if (check.equals(compact)) return null;
        return returnErrorInvalidCode;
    }
    
    /**
     * Position 3 is the type letter and comes before the first dash, so formatted and compact
     * codes both work; U marks an upgrade code. A string shorter than four characters throws.
     */
    public static boolean isUpgradeCode(String s) {
        String type = s.substring(3,4);
        if (type.equalsIgnoreCase("U")) return true;
        return false;
    }
    
    /**
     * Returns the product's own code when it matches the candidate's prefix. Otherwise it returns
     * the id of a bundle table that lists the product's lowercase code, so IB becomes IS. Names
     * mapped to a bundle table, and unknown names, return null. A returned id that differs from
     * the candidate's prefix fails the final comparison in checkCode.
     */
    private static String checkApp(String app, String appcode) {
        String applc = app.toLowerCase();
        Object o = map.get(applc);
        if (o instanceof String) {
            if (appcode.equals((String)o)) return appcode;
            
            // check the version maps too.
            Enumeration e = map.elements();
            while (e.hasMoreElements()) {
                Object obj = e.nextElement();
                if (obj instanceof Hashtable) {
                    Hashtable ht = (Hashtable)obj;
                    String realappcode = getAppcode(app);
                    if (ht.get(realappcode.toLowerCase()) != null) {
                        return (String)ht.get("id");
                    }
                }
            }
            
            return null;
        } else return null;
    }
    
    /**
     * Looks for a bundle that lists the product. When the bundle's recorded version for that
     * product equals version, it returns the bundle's version: with a member version of 3 and a
     * bundle version of 1, 3 becomes 1. Any other version is returned unchanged.
     */
    private static int checkVersion(String app, int version) {
        Enumeration e = map.elements();
        while (e.hasMoreElements()) {
            Object obj = e.nextElement();
            if (obj instanceof Hashtable) {
                Hashtable ht = (Hashtable)obj;
                String realappcode = getAppcode(app);
                if (ht.get(realappcode.toLowerCase()) != null) {
                    int ver = ((Integer)ht.get(realappcode.toLowerCase())).intValue();
                    if (ver == version) {
                        int stored = ((Integer)ht.get("version")).intValue();
                        return stored;
                    }
                }
            }
        }
        return version;
    }
    
    /*
     * Checks a code in the old format: two digits, two check letters,
     * then digits whose value must be a multiple of 1047.
     */
    public static boolean isOldCode(String code, int step1) {
        // Any exception returns false, for example when the code is too short for the positions
        // read below or the digits overflow an int.
        try {
            StringBuffer mostli = new StringBuffer();
            for(int ch=0; ch<code.length(); ch++) {
                if(Character.isLetterOrDigit(code.charAt(ch))) mostli.append(code.charAt(ch));
            }

            // Only letters and digits are kept, so separators are ignored, and letters are
            // uppercased before comparison.
            code = mostli.toString().toUpperCase();

            for(int ch=0; ch<code.length(); ch++){
                if((ch == 2) || (ch == 3)) {
                    if(!Character.isLetter(code.charAt(ch))) return false;
                } else {
                    if(!Character.isDigit(code.charAt(ch))) return false;
                }
            }
            // the first two numbers
            if(((Character.getNumericValue(code.charAt(0))*10) + Character.getNumericValue(code.charAt(1))) < step1) return false;

            // letter one
            char ref1 = (char) (Character.getNumericValue(code.charAt(4)) + Character.getNumericValue(code.charAt(5)) + 65); // 65 = 'A'
            // Position 2 must be the letter whose offset from A is the sum of the digits at 4 and
            // 5, and position 3 likewise for the digits at 7 and 8. For example, 12JC09402 passes
            // because 0+9 gives J and 0+2 gives C.
            if(ref1 != code.charAt(2)) return false;
            // letter two
            char ref2 = (char) (Character.getNumericValue(code.charAt(7)) + Character.getNumericValue(code.charAt(8)) + 65);
            if(ref2 != code.charAt(3)) return false;

            // check code
            String lowText = code.substring(4,7);
            // Digits 4-6 form the low part and everything from position 7 on forms the high part.
            // For 12JC09402 these are 94 and 2, and 2094 is twice 1047, so the code passes when
            // step1 is at most 12.
            String highText = code.substring(7);
            int lowNum = Integer.parseInt(lowText);
            int highNum = Integer.parseInt(highText);
            if(((highNum*1000) + lowNum) % 1047 == 0) return true;
            return false;
        } catch (Exception e){
            return false;
        }
    }
}
