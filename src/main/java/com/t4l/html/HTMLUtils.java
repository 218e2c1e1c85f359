/*
 * Static helpers that turn plain text into HTML and back, and build link anchors and small script
 * snippets for generated pages. A translation table maps each code below 256 to its HTML form.
 * encode uses it for most characters, and HTMLtoText searches it in reverse to decode named
 * entities. formatLinking turns a canvas, URL, file or mail address into an opening anchor tag,
 * registering linked files with the given ResourceManager. The static initializer fills the table
 * and the number formatter when the class loads.
 */
package com.t4l.html;

import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;

/**
HTMLUtils is a class that contains general utility methods for formatting content
into HTML.
**/
public class HTMLUtils {

	private static final String BUNDLE_NAME = "com.t4l.html.resources.messages"; //$NON-NLS-1$

	public static final Strings strings = new Strings(BUNDLE_NAME);

	public static String KEY_ALTTAG = "html.alttag";

    /**
     * Line separator of the running platform, appended after generated line breaks and script
     * tags.
     */
    static String lf = System.getProperty("line.separator");
	
	/**
	 * Indexed by character code 0–255, each value being that character's HTML output.
	 */
	private static String [] trt = new String[256];
	
	static {
	// Control characters default to a space, printable ASCII to itself, and 127–255 to '?', before
	// the overrides below.
	for (int i = 0; i < 32; i++) {
		trt[i] = " ";
	}
	
	for (int i = 32; i < 127; i++) {
	trt[i] = String.valueOf((char)i).intern();
	}
	
	for (int i = 127; i < 256; i++) {
		trt[i] = "?";
	}
	trt[9] = " ";
	// Because the first matching index wins in HTMLtoText, "&nbsp;" decodes to 160 while "&amp;"
	// decodes to 38.
	trt[10] = "\n<br>\n"; //line feed
	trt[13] = "";  // carriage return
	trt[26] = "";	// ^Z
	trt[38] = "&amp;"; //ampersand
	trt[34] = "&quot;"; // Dbl quote
	
	trt[60] = "&lt;"; //<
	trt[62] = "&gt;"; //>
	trt[160] = "&nbsp;"; //nbsp
	trt[161] = "&iexcl;";
	trt[162] = "&cent;";
	trt[163] = "&pound;";
	trt[164] = "&curren;";
	trt[165] = "&yen;";
	trt[166] = "&brvbar;";
	trt[167] = "&sect;";
	trt[168] = "&uml;";
	trt[169] = "&copy;";
	trt[170] = "&ordf;";
	trt[171] = "&laquo;";
	trt[172] = "&not;";
	trt[173] = "&shy;";
	trt[174] = "&reg;";
	trt[175] = "&macr;";
	trt[176] = "&deg;";
	trt[177] = "&plusmn;";
	trt[178] = "&sup2;";
	trt[179] = "&sup3;";
	trt[180] = "&acute;";
	trt[181] = "&micro;";
	trt[182] = "&para;";
	trt[183] = "&middot;";
	trt[184] = "&cedil;";
	trt[185] = "&sup1;";
	trt[186] = "&ordm;";
	trt[187] = "&raquo;";
	trt[188] = "&frac14;";
	trt[189] = "&frac12;";
	trt[190] = "&frac34;";
	trt[191] = "&iquest;";
	trt[192] = "&Agrave;";
	trt[193] = "&Aacute;";
	trt[194] = "&Acirc;";
	trt[195] = "&Atilde;";
	trt[196] = "&Auml;";
	trt[197] = "&Aring;";
	trt[198] = "&AElig;";
	trt[199] = "&Ccedil;";
	trt[200] = "&Egrave;";
	trt[201] = "&Eacute;";
	trt[202] = "&Ecirc;";
	trt[203] = "&Euml;";
	trt[204] = "&Igrave;";
	trt[205] = "&Iacute;";
	trt[206] = "&Icirc;";
	trt[207] = "&Iuml;";
	trt[208] = "&ETH;";
	trt[209] = "&Ntilde;";
	trt[210] = "&Ograve;";
	trt[211] = "&Oacute;";
	trt[212] = "&Ocirc;";
	trt[213] = "&Otilde;";
	trt[214] = "&Ouml;";
	trt[215] = "&times;";
	trt[216] = "&Oslash;";
	trt[217] = "&Ugrave;";
	trt[218] = "&Uacute;";
	trt[219] = "&Ucirc;";
	trt[220] = "&Uuml;";
	trt[221] = "&Yacute;";
	trt[222] = "&THORN;";
	trt[223] = "&szlig;";
	trt[224] = "&agrave;";
	trt[225] = "&aacute;";
	trt[226] = "&acirc;";
	trt[227] = "&atilde;";
	trt[228] = "&auml;";
	trt[229] = "&aring;";
	trt[230] = "&aelig;";
	trt[231] = "&ccedil;";
	trt[232] = "&egrave;";
	trt[233] = "&eacute;";
	trt[234] = "&ecirc;";
	trt[235] = "&euml;";
	trt[236] = "&igrave;";
	trt[237] = "&iacute;";
	trt[238] = "&icirc;";
	trt[239] = "&iuml;";
	trt[240] = "&eth;";
	trt[241] = "&ntilde;";
	trt[242] = "&ograve;";
	trt[243] = "&oacute;";
	trt[244] = "&ocirc;";
	trt[245] = "&otilde;";
	trt[246] = "&ouml;";
	trt[247] = "&divide;";
	trt[248] = "&oslash;";
	trt[249] = "&ugrave;";
	trt[250] = "&uacute;";
	trt[251] = "&ucirc;";
	trt[252] = "&uuml;";
	trt[253] = "&yacute;";
	trt[254] = "&thorn;";
	trt[255] = "&yuml;";

    // English symbols keep '.' as the decimal separator whatever the default locale. This
    // assignment comes before the field's declaration further down, which works only because that
    // declaration has no initializer to reset it.
    formatter = new DecimalFormat ( "#.##", 
		new DecimalFormatSymbols(Locale.ENGLISH));
	}
	
	
	/**
	Encodes a string using a random mixture of decimal and hexadecimal
	character references and plain characters.
	*/
	public static String encodeText(String text) {
		// Seeded from the clock, so each call usually gives a different mix.
		long seed = System.currentTimeMillis();
		Random random = new Random(seed);
	    StringBuffer encodedName = new StringBuffer();
		int nameLength = text.length();
		for (int i = 0; i < nameLength; i++) {
			// Characters from 128 up draw only 0 or 1, so they are always written as numeric
			// references, never literally; for 'A' the three outcomes are '&#65;', '&#x41;' and
			// 'A'.
			int k = random.nextInt(3);
			if(text.charAt(i)>=128) {
				k = random.nextInt(2);
			}

			switch (k)
			{
			case 0 :
					encodedName.append("&#" + (int)text.charAt(i) + ";");
					break;
			case 1 :
					encodedName.append("&#x" + Integer.toHexString(text.charAt(i)) + ";");
					break;					
			case 2 :
					encodedName.append (text.charAt(i));	
					break;
			} 
		}			
		return encodedName.toString();
	}

    /**
    Encodes normal text into a an html compliant string
    */
	public static String encode(String text) {
		// Null input gives null rather than an empty string.
		if (text == null) {
			return null;
		}

        // Starts far below any index so the first character is never taken as a following space.
        int lastIndexOfSpace = -20;
        
        String html = new String();		
		for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
			if (c < 256) {
                switch (c) {
				case 32: {

                    //check to see if we are replacing a space
                    //if so replace with &nbsp; tag
                    if (lastIndexOfSpace == i - 1) {
                        html += "&nbsp;";
                    } else {
                        html += " ";//32--space
                    }                    
                    lastIndexOfSpace = i;
                        break;
                        
                    }
				// Newline is handled here instead of through the table, giving '<br/>' plus the
				// platform line separator.
				case 10: html += "<br/>" + lf;//10--newline
					break;
				case 13: html += ""; // 13--carriage return
				break;
				case 26: html += ""; //^Z
				break;
				case 92: html += "&#092;"; //92--backslash
				break;
				case 34: html += "&quot;";//34--double quote
				break;
				case 38: html += "&amp;";//38--&
				break;
				case 39: html += "&#039;";//39--quote
				break;
				
				case 60: html += "&lt;";
				break;
				case 62: html += "&gt;";
				break;
				
				// Remaining codes below 256 come from the table: control characters become spaces,
				// 127–159 become '?', and 160 and above become named entities.
				default: html += trt[c];
				break;
				}
			} else {
				// Characters beyond 255 become decimal references, e.g. U+20AC gives '&#8364;'.
				html += "&#" + Integer.toString(c) + ";";
			}
		}

		return html;

	}

	
	/**
    Scales a font size by three quarters, rounding up.
    */
	public static int adjustFontSize(int f) {
		return adjustFontSize( (float)f);
	}
	
		
	/**
	 * Three quarters of the size, rounded up: 12 gives 9 and 13 gives 10 (ceil of 9.75).
	 */
	public static int adjustFontSize(float f) {
		double d = Math.ceil(f * .75);
			
		return (int)(d);
	}
		
    /**
    Creates the appropriate link for an object.
    */

	public static String formatLinking(Object link, ResourceManager rm) {
	return formatLinking(link, Links.getLinkType(link),rm);
	
	}
	
	/**
	 * Returns only the opening anchor tag, or null when link is null or no branch applies,
	 * including the javascript link type.
	 */
	public static String formatLinking(Object link, String linkType, ResourceManager rm) {
	    String anchor = null;
		if (link != null) {		
		if (link instanceof VisualCanvas) {
			VisualCanvasGroup g = ((VisualCanvas)link).getCanvasGroup();
			// The first canvas of the group links to index.html; others use their one-based
			// position, so index 2 links to page3.html.
			int p = g.getIndexOfCanvas(((VisualCanvas)link));
			String page;
			if (p == 0) {
				page = "index.html";
			} else {
				page = "page"+(p+1)+".html";
			}
			
			anchor = "<a href=\""+page+"\">";
			
        } else if (linkType.equals(Links.LINK_FORWARD)) {
            anchor = "<a href=\"javascript:history.go(1)\">";
		} else 	if (linkType.equals(Links.LINK_BACK)) {
					anchor = "<a href=\"javascript:history.go(-1)\">";
		} else 	if (linkType.equals(Links.LINK_URL)) {
			    String l = (String)link;
				l = Links.formatHyperlink(l);
				anchor = "<a href=\""+l+"\" target=\"_blank\">";
		} else if (linkType.equals(Links.LINK_JAVASCRIPT)) {
					} else if (linkType.equals(Links.LINK_FILE)) {
						// Only File objects produce an anchor for file links.
						if (link instanceof File) {
							File f = (File)link;	
							ResourceWriter resourceWriter = 
								new ResourceWriter() {
									public void outputResource(OutputStream out) 
										throws IOException {
										// The file is checked when the resource is written out,
										// not when the link is made, so a missing file shows up
										// then as an IOException.
										if (f.exists() && f.canRead()) {
											MiscIO.writeFileToOutputStream(f,out);
										} else {
											throw new IOException(strings.get("HTMLUtils.LinkedFileMissingError") + " \"" + f + "\"");
                                        }
									}
									public boolean isComparable() { return true;}
								};
										
							// addUniqueResource may return an earlier resource's name when the
							// content is identical, so duplicate files share one copy.
							String sourceName = rm.addUniqueResource(f.getName(),resourceWriter);	
							try {
								sourceName = URLEncoder.encode(sourceName, "UTF-8");
                                // URL encoding turns the directory slash into %2F, and restoring
                                // it keeps the link pointing into the media directory. If encoding
                                // fails the unencoded name is used.
                                sourceName = MiscIO.replaceText(sourceName, "%2F","/");
							} catch (Exception e) {
							}
								
							anchor = "<a href=\""+sourceName+"\" target=\"_blank\">";

						}

					} else if (linkType.equals(Links.LINK_MAILTO)) {
		    String l = (String)link;
			encodeText(l);
			l = encodeText(l);
			// Tested on the original text because the encoded address need not begin with the
			// literal prefix.
			if (!((String)link).startsWith("mailto:")) {
				l = "mailto:"+l;
			}
			
			// Spaces are escaped here since encodeText can leave them as plain characters.
			l = MiscIO.replaceText(l, " ", "%20");
			anchor = "<a href=\""+l+"\" target=\"_blank\">";
					}
		}
			return anchor;
	}
	
	
	public static String getTTSObject(String src, String tts, boolean looping) {
		String loopingText = "false";
		if (looping) {
			loopingText = "true";
		}
		// Double quotes become spaces and line breaks are removed so the text stays one valid
		// JavaScript string literal.
		tts = tts.trim();
		
		tts = MiscIO.replaceText(tts,"\"", " ");
		tts = MiscIO.replaceText(tts,"\n", "");
		tts = MiscIO.replaceText(tts,"\r", "");		
		return "<script language=\"JavaScript\" type=\"text/javascript\" >insertTTS(\""+tts+"\",\""+loopingText+"\");</script>"+lf;
	}

	 /**
	  * Maps an AWT cursor type to a CSS cursor keyword; any type not listed, such as a custom
	  * cursor, gives 'auto'.
	  */
	 public static String cursorToCSS(Cursor c) {
        int type = c.getType();
        switch(type) {
        case Cursor.DEFAULT_CURSOR :
					return "default";
    	case Cursor.CROSSHAIR_CURSOR :
					return "crosshair";
    	case Cursor.TEXT_CURSOR :
					return "text";
        case Cursor.WAIT_CURSOR :
					return "wait";
        case Cursor.SW_RESIZE_CURSOR :
					return "sw-resize";
		case Cursor.SE_RESIZE_CURSOR :
					return "se-resize";
		case Cursor.NW_RESIZE_CURSOR :
					return "nw-resize";
		case Cursor.NE_RESIZE_CURSOR :
					return "ne-resize";
		case Cursor.N_RESIZE_CURSOR :
					return "n-resize";
		case Cursor.S_RESIZE_CURSOR :
					return "s-resize";
		case Cursor.W_RESIZE_CURSOR :
					return "w-resize";
		case Cursor.E_RESIZE_CURSOR :
					return "e-resize";
        case Cursor.HAND_CURSOR :
					return "hand";
		case Cursor.MOVE_CURSOR :
					return "move";
		default :
			return "auto";
		 }
    }
		
	private static NumberFormat formatter ;
	
	/**
	 * At most two decimals with no trailing zeros: 3.14159 gives '3.14' and 2.0 gives '2'.
	 */
	public static String formatDouble(double d) {
		return formatter.format(d);
	}	
	
	/**
	 * Drops tags, leaving a space where each tag began, and decodes named entities found in the
	 * table, so '&lt;b&gt;' yields '<b>'.
	 */
	public static String HTMLtoText(String html) {
		int intag = 0;
		StringBuffer special = new StringBuffer();	
		StringBuffer textbuffer = new StringBuffer();
		for (int i=0;i<html.length();i++) {
			if (intag == 1) {
				if (html.charAt(i) == '>') {
					intag = 0;// reached the end of the tag
				}
			} else {
				// not in tag
				if ( (html.charAt(i) == ';') && (special.length() > 0) ) {
					String sp = special.toString() + ";";
					special.delete(0,special.length());
					// Looks the entity up by value; an entity not in the table, such as a numeric
					// reference, is dropped.
					for (int index=0;index<trt.length;index++) {
						if (trt[index].equals(sp)) {
							// get the character from the translate table
							textbuffer.append((char)index);
							break;
						}
					}
				} else {
					if (html.charAt(i) == '<') {
						intag = 1;// in a tag
						textbuffer.append(" ");
					} else if (html.charAt(i) == '&') {
						// Characters after '&' are held back until ';' closes the entity; buffered
						// characters with no closing ';' do not reach the result.
						special.delete(0,special.length());
						special.append("&");
					} else {
						if ( special.length() > 0 ) {
							special.append(html.charAt(i));
						} else {
							textbuffer.append(html.charAt(i));
						}
					}
				}
			}
		}
		return textbuffer.toString();
	}

}
