package com.obberex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/** An extremely simple wrapper for an XML file. Right now, this only supports Strings
 *  for both keys and key values, so an XML document can be viewed as a Hashtable with
 *  read and write methods.
 *  <br><br>
 *  The first XML lines written are
 *  <br><br>
 *  &lt;?xml version="1.0" encoding="UTF-8"?&gt;\n<br>
 *  &lt;vbd&gt;\n<br>
 *  <br><br>
 *  and the last line is<br>
 *  <br>
 *  &lt;/vbd&gt;\n<br>
 *  <br>
 *  where '\n' stands for new line (line break).
 */
public class XMLDoc {
  protected Hashtable t;

  public XMLDoc(Hashtable t) {
    this.t = t;
  }

  /** Returns the hashtable containing the data
   *  for this XMLDoc.
   */
  public Hashtable getHashtable() {
    return t;
  }

  /** Reads an XMLDoc from an InputStream, pairing each key
   *  with the string value that follows it.
   */
  public XMLDoc(InputStream in) throws IOException {
    BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    String s;
    s = r.readLine();
    String key, value;
    key = null;
    value = null; //by default
    t = new Hashtable();
    while (s!=null) {
      if (s.indexOf("<key>")!=-1) {
        s = s.substring(s.indexOf("<key>") + "<key>".length());
        s = s.substring(0, s.indexOf("</key>"));
        key = s;
      }
      if (s.indexOf("<string>")!=-1) {
        s = s.substring(s.indexOf("<string>") + "<string>".length());
        s = s.substring(0, s.indexOf("</string>"));
        value = s.replace("&#13;", "\r").replace("&#10;", "\n").replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&");
        t.put(key,value); //put it in the hashtable
      }
      s = r.readLine();
    }
  }

  /** Writes this XMLDoc to the given OutputStream.
   */
  public void write(OutputStream out) throws IOException {
    write(out, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    write(out, "<vbd>\n");
    Enumeration e = t.keys();
    String next, n;
    while (e.hasMoreElements()) {
      next = (String)e.nextElement();
      n = t.get(next).toString();
      if ( (n!=null) && (n.length()>0)) {  //discard empty values
        n = n.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "&#10;").replace("\r", "&#13;");
        write(out, "  <key>" + next + "</key>\n" + "<string>" + n  + "</string>\n");
      }
    }
    write(out, "</vbd>\n");
  }

  protected void write(OutputStream out, String s) throws IOException {
    out.write(s.getBytes("UTF-8")); 
  }

}
