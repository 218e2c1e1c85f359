package com.t4l.xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

/**
* This is a NON-VALIDATING XML parser.
*/

public class XMLParser {
  private static final int debugLevel = 0;
  private XMLTag main = new XMLTag("main", null);
  private class Token {
    int kind;
    String name;
    Token(int k) {
      this.kind = k;
    }
    public String toString() {
      switch (kind) {
      case t_eof:
        return "eof";
      case t_lt:
        return "<";
      case t_ltSlash:
        return "</";
      case t_ltBang: // introduction tag - ignore
        return "<!";
      case t_gt:
        return ">";
      case t_slash:
        return "/";
      case t_eq:
        return "=";
      case t_name:
        return name;
      case t_string:
        return "\"" + name + "\"";
      default:
        return "Unknown token type: " + kind;
      }
    }
  }
  private static final int
  t_eof = -1,
  t_lt = 0, // '<'
  t_ltSlash = 1, // "</"
  t_ltBang = 2, // "<!" <...> introduction
  t_gt = 3, // '>'
  t_slash = 4, // '/'
  t_eq = 5, // '='
  t_name = 6, // a string which aren't '</' etc and XML "string"
  t_string = 7; // "string"
  private char ch;
  private static final char eofCh = '\uffff';
  private boolean lastWasGT = false;
  private int offset;
  private Token token;
  private String xmlString;
  public XMLParser(InputStream in) throws IOException {
    // read the InputStream data into a string
    int len = 0;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte b[] = new byte[4096];
    do {
      if ((len = in.read(b, 0, b.length)) > 0)
        buf.write(b, 0, len);
    }
    while (len >= 0);
    parse(decode(buf.toByteArray())); // parse the data
  }
  // UTF-8 when the data is valid UTF-8; otherwise the platform's charset, in which documents
  // are saved.
  private static String decode(byte[] data) {
    try {
      return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
    }
    catch (CharacterCodingException e) {
      return new String(data);
    }
  }
  public XMLParser(File f) throws IOException {
    this(new FileInputStream(f));
  }
  public XMLParser(String xString) throws IOException {
    parse(xString); // parse the data
  }
  private void compileTag(XMLTag pTag) {
    XMLTag tag = null;
    String attr, attrValue;
    boolean sawTag = false;
    boolean sawValue = false;
    boolean done = false;
    while (!done) {
      switch (token.kind) {
      case t_eof:
        done = true;
        break;
      case t_ltSlash: // end tag
        done = true; // stop processing this level
        break;
      case t_ltBang: // introduction tag <!...>
        nextToken(); // get the next token
        if (token.kind == t_gt)
          nextToken();
        sawTag = true;
        break;
      case t_lt:
        nextToken();
        if (token.kind == t_name) {
          tag = new XMLTag(token.name, pTag);
          nextToken();
        }
        else {
          System.out.println(
            "*** Error: Missing tag name at offset = " + offset);
          tag = new XMLTag(null, pTag);
          skip(t_gt);
        }
        boolean doneAttribute = false;
        while (!doneAttribute) {
          switch (token.kind) {
          case t_gt:
            doneAttribute = true;
            break;
          case t_slash: // end tag
            doneAttribute = true;
            break;
          case t_name:
            attr = token.name;
            nextToken(); // get the "=" token
            if (token.kind == t_eq)
              nextToken(); // skip "="
            else
              System.out.println("*** Error: Expected '=' at offset = " +
                offset + ".  The name \"" + attr + "\" needs a '=' after it.");
            if (token.kind == t_string || token.kind == t_name) {
              attrValue = token.name;
              tag.addAttribute(new XMLAttribute(attr, attrValue));
              nextToken(); // skip attr value or string
            }
            else {
              System.out.println(
                "*** Error: Expected attribute value at offset = " + offset);
            }
            break;
          case t_eof:
            doneAttribute = true;
            System.out.println("*** Error: Missing '>' for '<"
              + tag.getName() + "' tag at offset = " + offset);
            break;
          default:
            System.out.println("*** Error: Expected attribute at offset = " +
              offset);
            skip(t_gt);
          }
        }
        // "<tag/>" reads as the name "tag/", since '/' doesn't end a name
        if (token.kind == t_slash || (tag.getName() != null && tag.getName().endsWith("/"))) { // <tag attr="value" ... />
          if (token.kind == t_slash)
            nextToken(); // skipping the closing '/'
          if (token.kind == t_gt)
            nextToken(); // skip the '>'
        }
        else { // <tag ... > further data ... </tag>
          nextToken(); // skip the '>'
          compileTag(tag); // parse the contents
          if (token.kind == t_ltSlash) { // </tag>
            nextToken(); // get tag name
            if (token.kind == t_name) {
              nextToken(); // </tag tag /> extra is ignored

              if (token.kind == t_gt)
                nextToken(); // get next token
              else
                skip(t_gt); // skip extra data
            }
          }
        }
        pTag.addTag(tag); // new tag -- create new node
        sawTag = true;
        break;
      case t_string:
        sawValue = true;
        pTag.addValue("\"" + token.name + "\"");
        nextToken();
        break;
      case t_name:
        sawValue = true;
        pTag.addValue(token.name);
        nextToken();
        break;
      case t_eq:
        pTag.addValue(token.toString());
        nextToken();
        break;
      default:
        nextToken();
      }
    }
  }
  // entry to get the tags loaded from the XML file
  public XMLTag getTags() {
    return main;
  }
  private boolean nameStopChar(char ch, boolean lastWasGT) {
    if (ch == '>' || ch == '=' || ch == '<' ||
        (!lastWasGT && Character.isWhitespace(ch)) ||
        ch == eofCh)
      return true;
    return false;
  }
  private char nextCh() {
    if (offset >= xmlString.length())
      ch = eofCh;
    else
      ch = xmlString.charAt(offset++);
    return ch;
  }
  // reads the next token and returns it
  private Token nextToken() {
    while ((ch != eofCh) && Character.isWhitespace(ch))
      nextCh();
    switch (ch) {
    case '/':
      if (lastWasGT) { // text content starting with '/' is a plain value
        token = new Token(t_name);
        int start = offset - 1;
        while (!nameStopChar(ch, lastWasGT))
          nextCh();
        token.name = xmlString.substring(start, offset - 1);
        break;
      }
      token = new Token(t_slash); // "/"
      nextCh();
      break;
    case '<':
      nextCh();
      if (ch == '/') {
        token = new Token(t_ltSlash); // "</"
        nextCh();
      }
      else
        if (ch == '!') {
          token = new Token(t_ltBang);
          nextCh();
          while (ch != eofCh && ch != '>') // find next '>'
            nextCh();
        }
        else {
          token = new Token(t_lt);
        }
      break;
    case '>':
      token = new Token(t_gt);
      nextCh();
      break;
    case '=':
      token = new Token(t_eq);
      nextCh();
      break;
    case '"': // string
      token = new Token(t_string);
      int offset1 = offset; // start of string minus double quote char
      // now find where string ends with a second " char
      nextCh();
      boolean endOfString =
      ch == eofCh ||
      (ch == '"' && xmlString.charAt(offset - 2) != '\\');
      while (!endOfString) {
        nextCh();
        endOfString =
        ch == eofCh ||
        (ch == '"' && xmlString.charAt(offset - 2) != '\\');
      }
      token.name = xmlString.substring(offset1, offset - 1);
      if (ch == '"') // found ending quote
        nextCh();
      break;
    case eofCh:
      token = new Token(t_eof);
      break;
    default: // plain name or value
      token = new Token(t_name);
      offset1 = offset - 1;
      while (!nameStopChar(ch, lastWasGT))
        nextCh();
      token.name = xmlString.substring(offset1, offset - 1);
      while (token.name.indexOf('?') != -1) { // remove any question marks
        String n = token.name;
        n = n.substring(0, n.indexOf('?')) + n.substring(n.indexOf('?') + 1);
        token.name = n;
      }
    }
    lastWasGT = (token.kind == t_gt);
    if (token.kind == t_name && token.name.equals(""))
      return nextToken(); // token doesn't exist -- get a real token
    return token;
  }
  private void parse(String xString) throws IOException {
    xmlString = xString;
    offset = 0;
    nextCh();
    while ((ch != eofCh) && (ch != '<')) // skip leading stuff
      nextCh();
    nextToken();
    if (token.kind == t_ltBang || token.kind == t_lt)
      compileTag(main);
    else
      throw new RuntimeException("Unexpected token: \"" + token.toString() + "\"");
  }
  private void skip(int kind) {
    while (token.kind != kind && token.kind != t_eof)
      nextToken();
  }
}
