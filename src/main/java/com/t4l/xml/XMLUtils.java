/*
 * Converts between objects and XML tag strings, in both directions. encode tests the object
 * against a fixed sequence of types and writes a tag whose name identifies the kind of value and
 * whose text holds key=value pairs, a bracketed array or a quoted string. decode lowercases the
 * tag name and dispatches on it to rebuild an equivalent object from that text. Bulky content such
 * as images, sound files, vectorizers and documents is not written inline: encode hands a writer
 * to a ResourceManager and records only the returned resource name, and decode expects its
 * resources map to map that name to a File or URL. Shared helpers handle the text formats used by
 * both sides: colors, rectangles, points, gradient stops, quoted strings and number arrays.
 */
package com.t4l.xml;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CalligraphyStroke;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Guides;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.awt.Vectorizer;
import com.t4l.awt.WaveStroke;
import com.t4l.awt.paintedstroke.BasicPaintedStroke;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.math.UnitConversion;
import com.t4l.qt.QTMiddleMan;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.ImageFilterUtilities;
import com.t4l.raster.filters.MergeImage;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;

/**
 *	Given an Object, converts it to an XML string.<br>
 *	Given an XML string, converts it to an Object.<br>
 */
public class XMLUtils {
	
	/**
	 * Writes the components of the packed ARGB int, adding alpha as a 0..1 fraction only when the
	 * color is not opaque. Example: Color(255,0,0,128) gives "rgba(255,0,0,0.5019608)" and an
	 * opaque blue gives "rgb(0,0,255)".
	 */
	private static String describeColor(Color c) {
		int rgba = c.getRGB();
		if(((rgba>>24)&0xFF) < 255)
			return "rgba("+((rgba>>16)&0xFF)+","+((rgba>>8)&0xFF)+","+((rgba)&0xFF)+","+(((rgba>>24)&0xFF)/(255f))+")";
		return "rgb("+((rgba>>16)&0xFF)+","+((rgba>>8)&0xFF)+","+((rgba)&0xFF)+")";		
	}
	
	/**
	 * Reads only the text after the first "(", so "rgb(" and "rgba(" are handled alike and a
	 * fourth number is taken as alpha. The tokenizer drops commas and parentheses, leaving the raw
	 * numbers. Integer.parseInt does not trim, so "rgb(1, 2, 3)" fails on " 2". Red, green and
	 * blue must lie in 0..255 and alpha in 0..1, or IllegalArgumentException is thrown.
	 */
	private static Color parseColor(String s) throws NumberFormatException {
		String substring = s.substring(s.indexOf('(')+1);
		StringTokenizer st = new StringTokenizer(substring, ",()");
		
		// -1 marks a component not yet read, so each token fills the next empty slot in red,
		// green, blue order; alpha starts out opaque.
		int r = -1;
		int g = -1;
		int b = -1;
		float a = 1.0f;
		while(st.hasMoreTokens()) {
			String token = st.nextToken();
			if(token.equals(",")) continue;
			if(r==-1) {
				try {
					int i = Integer.parseInt(token);
					if(i<0 || i>255) throw new IllegalArgumentException("The red component should be between 0 and 255.  Illegal value: "+i);
					r = i;
				} catch(NumberFormatException nfe) {
					throw new IllegalArgumentException("I couldn't parse the color \""+s+"\".  When I reached \""+token+"\" I was expecting to find an integer for the red component of this color.");
				}		
			} else if(g==-1) {
				try {
					int i = Integer.parseInt(token);
					if(i<0 || i>255) throw new IllegalArgumentException("The green component should be between 0 and 255.  Illegal value: "+i);
					g = i;
				} catch(NumberFormatException nfe) {
					throw new IllegalArgumentException("I couldn't parse the color \""+s+"\".  When I reached \""+token+"\" I was expecting to find an integer for the green component of this color.");
				}						
			} else if(b==-1) {
				try {
					int i = Integer.parseInt(token);
					if(i<0 || i>255) throw new IllegalArgumentException("The blue component should be between 0 and 255.  Illegal value: "+i);
					b = i;
				} catch(NumberFormatException nfe) {
					throw new IllegalArgumentException("I couldn't parse the color \""+s+"\".  When I reached \""+token+"\" I was expecting to find an integer for the blue component of this color.");
				}							
			} else if(a==1.0f) {
				try {
					float f = Float.parseFloat(token);
					if(f < 0 || f > 1.0) throw new IllegalArgumentException("The alpha component color should be between 0.0 and 1.0.  Illegal value: "+f);
					a = f;
				} catch(NumberFormatException nfe) {
					throw new IllegalArgumentException("I couldn't parse the color \""+s+"\".  When I reached \""+token+"\" I was expecting to find a fraction for the alpha component of this color.");
				}												
			} else { 
				//ignore extra tokens
			}
		}
		// Alpha is scaled back to 0..255 by truncation, so 0.5 gives 127. If fewer than three
		// numbers were given, a slot still holds -1 and the Color constructor rejects it with
		// IllegalArgumentException.
		return new Color(r,g,b,(int)(a*255f));
	}
	
	/**
	 * Expects the "x=.. y=.. width=.. height=.." pairs that describeRectangle writes; the pairs
	 * are split by MiscIO.readTable. A missing key passes null to Double.parseDouble, which throws
	 * NullPointerException.
	 */
	private static Rectangle2D parseRectangle(String s) throws NumberFormatException {
		Hashtable table = MiscIO.readTable(s);
		double x = Double.parseDouble((String)table.get("x"));
		double y = Double.parseDouble((String)table.get("y"));
		double h = Double.parseDouble((String)table.get("height"));
		double w = Double.parseDouble((String)table.get("width"));
		return new Rectangle2D.Double(x,y,w,h);
	}
	
	public static String describeRectangle(Rectangle2D r) {
		return "x="+r.getX()+" y="+r.getY()+" width="+r.getWidth()+" height="+r.getHeight();
	}
	
	/**
	 * Holds the colors plus the widths between consecutive stops. As built by parseGradientStops,
	 * it has one fewer interval than colors, which is the form the gradient paint constructors
	 * here take.
	 */
	private static class GradientStops {
		Color[] colors;
		float[] intervals;
		
		public GradientStops(float[] intervals, Color[] colors) {
			this.intervals = intervals;
			this.colors = colors;
		}
	}
	
	//gradient stops are formatted as:
	//offset=0% color=rgb(0,0,0) offset=100% color=rgb(255,255,255)
	private static GradientStops parseGradientStops(String s) throws NumberFormatException {
		// Repeatedly finds the next "offset", reads its number up to "%", then reads the color up
		// to the next ")", so each stop must be written as offset first, then color. Example:
		// "offset=0% color=rgb(0,0,0) offset=25% color=rgb(9,9,9) offset=100% color=rgb(1,1,1)"
		// yields the fractions 0, 0.25 and 1.
		String substring = s;
		Vector values = new Vector();
		float maxFraction = -1;
		
		//loop until there are no more values
		while(substring.indexOf("offset") != -1) {
			substring = substring.substring(substring.indexOf("offset")+"offset".length());
			substring = substring.substring(substring.indexOf("=")+"=".length());
			
			//get the offset value
			String offsetS = substring.substring(0, substring.indexOf("%")).trim();
			float f = Float.parseFloat(offsetS);
			float percentage = f/100f;
			maxFraction = Math.max(maxFraction, percentage);
			
			//get the color
			substring = substring.substring(substring.indexOf("color")+"color".length());
			substring = substring.substring(substring.indexOf("=")+"=".length());
			String colorS = substring.substring(0, substring.indexOf(")")+1).trim();
			Color c = parseColor(colorS);
			
			//add to the list
			values.add(new Object[]{ new Float(percentage), c});
		}
		
		Object[] data = values.toArray(new Object[values.size()]);
		// Stops are sorted by fraction, so they may appear in any order in the text. The
		// comparator truncates the scaled difference to an int, so fractions closer than 0.0001
		// compare as equal and keep their text order, because Arrays.sort on objects is stable.
		Arrays.sort(data, new Comparator() {
			public int compare(Object o1, Object o2) {
				Object[] a1 = (Object[])o1;
				Object[] a2 = (Object[])o2;
				
				float percentage1 = ((Float)a1[0]).floatValue();
				float percentage2 = ((Float)a2[0]).floatValue();
				
				return (int)((percentage1-percentage2)*10000f);
			}
			
			public boolean equals(Object o1, Object o2) {
				Object[] a1 = (Object[])o1;
				Object[] a2 = (Object[])o2;
				
				float percentage1 = ((Float)a1[0]).floatValue();
				float percentage2 = ((Float)a2[0]).floatValue();
				
				if(percentage1 == percentage2) return true;
				return false;
			}			
		});
		
		// Each interval is the difference between neighboring fractions. For 0, 0.25 and 1 this
		// gives three colors and the intervals {0.25, 0.75}. With no stops at all, the length -1
		// makes this allocation throw NegativeArraySizeException.
		float[] offsets = new float[data.length-1];
		Color[] colors = new Color[data.length];
		for(int i=0; i<data.length; i++) {
			Object[] a = (Object[])data[i];
			colors[i] = (Color)a[1];
			if(i > 0) {
				float oldPercentage = ((Float)((Object[])data[i-1])[0]).floatValue();
				float percentage = ((Float)((Object[])data[i])[0]).floatValue();				
				offsets[i-1] = (percentage-oldPercentage);
			}
		}
		return new GradientStops(offsets,colors);
	}
	
	/**
	 * Does the inverse of parseGradientStops. Intervals are relative widths, so the running total
	 * is divided by their sum to get a percentage. Example: intervals {1, 3} with three colors
	 * give 0%, 25% and 100%, which parse back as {0.25, 0.75}, the same proportions. The first
	 * color is always written at 0%, and intervals needs at least colors.length-1 entries.
	 */
	public static String describeGradientStops(Color[] colors, float[] intervals) {
		if(intervals == null) throw new NullPointerException("The intervals array is null");
		if(colors == null) throw new NullPointerException("The colors array is null");
		
		//offset=0% color=rgb(0,0,0) offset=100% color=rgb(255,255,255)
		float sum = 0;
		for(int i=0; i<intervals.length; i++) sum += intervals[i];
		
		String s = "";
		float runningOffset = 0;
		for(int i=0; i<colors.length; i++) {
			if(i==0) {
				s += "offset=0% color="+describeColor(colors[0]);
			} else {
				runningOffset += intervals[i-1];
				s += " offset="+(runningOffset/sum*100f)+"% color="+describeColor(colors[i]);
			}
		}
		return s;
	}
	
	public static String encodeString(String s) {
		StringBuffer backBuffer = new StringBuffer();
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if(c=='\"') backBuffer.append("\\\"");
			else {
				int charcode = c;
				if( charcode > 255 ) {
					backBuffer.append("\\u");
					String hex = Integer.toString(charcode,16);
					while(hex.length() < 4) {
						hex = "0"+hex;
					}
					backBuffer.append(hex);
				}
				else backBuffer.append(c);
			}
		}
		return "\"" + backBuffer.toString() + "\"";
	}
	
	/**
	 * Writes "[a b c]" with single spaces, the form parseFloatArray reads; an empty array gives
	 * "[]".
	 */
	public static String toString(float[] f) {
		StringBuffer buf = new StringBuffer();
		buf.append("[");
		for(int i=0; i<f.length-1; i++) {
			buf.append(f[i]);
			buf.append(" ");
		}
		if(f.length > 0) buf.append(f[f.length-1]);
		buf.append("]");
		return buf.toString();
	}
	
	/**
	 * Brackets and spaces are both delimiters, so "[1.0 2.5]" and "1.0 2.5" both give {1.0, 2.5}.
	 * countTokens sizes the array before parsing, and any non-numeric token throws
	 * NumberFormatException.
	 */
	public static float[] parseFloatArray(String s) throws NumberFormatException {
		StringTokenizer tk = new StringTokenizer(s, "[] ");
		float[] f = new float[tk.countTokens()];
		int ctr = 0;
		while(tk.hasMoreTokens()) f[ctr++] = Float.parseFloat(tk.nextToken());
		return f;
	}
	

	/**
	 * Double counterpart of parseFloatArray; it reads what toString(double[]) writes.
	 */
	public static double[] parseDoubleArray(String s) throws NumberFormatException {
		StringTokenizer tk = new StringTokenizer(s, "[] ");
		double[] f = new double[tk.countTokens()];
		int ctr = 0;
		while(tk.hasMoreTokens()) f[ctr++] = Double.parseDouble(tk.nextToken());
		return f;
	}	

	/**
	 * Long counterpart of parseFloatArray; a token with a decimal point throws
	 * NumberFormatException.
	 */
	public static long[] parseLongArray(String s) throws NumberFormatException {
		StringTokenizer tk = new StringTokenizer(s, "[] ");
		long[] f = new long[tk.countTokens()];
		int ctr = 0;
		while(tk.hasMoreTokens()) f[ctr++] = Long.parseLong(tk.nextToken());
		return f;
	}	

	/**
	 * Finds the keyword in the lowercased text and reads the matrix values from the brackets that
	 * follow it. The first token after the keyword is the text before "[", such as "=", and is
	 * skipped; the second token is the bracket contents. Any failure is logged through
	 * ErrorManager and yields null, as does text without the keyword; gradient decoding then uses
	 * the identity.
	 */
	public static AffineTransform getTransform(String s) {
		//retrieve the transform information
		/*  transform=[6.123234262925839E-17 1.0 -1.0 6.123234262925839E-17 10.0 10.0] */
		s = s.toLowerCase();
		if(s.indexOf("transform")==-1) return null;
		
		try {
			s = s.substring(s.indexOf("transform")+"transform".length());
			StringTokenizer st = new StringTokenizer(s, "[]");
			st.nextToken();
			String dT = st.nextToken();
			double[] d = parseDoubleArray(dT);
			return new AffineTransform(d);
		} catch(Exception e) {
			ErrorManager.println(e);
		}
		return null;
	}
	
	/**
	 * Same "[a b c]" format as the float version; getTransform and the transform branch of decode
	 * read it back.
	 */
	public static String toString(double[] f) {
		StringBuffer buf = new StringBuffer();
		buf.append("[");
		for(int i=0; i<f.length-1; i++) {
			buf.append(f[i]);
			buf.append(" ");
		}
		if(f.length > 0) buf.append(f[f.length-1]);
		buf.append("]");
		return buf.toString();
	}	
	
	/**
	 * Same "[a b c]" format; parseLongArray reads it back.
	 */
	public static String toString(long[] f) {
		StringBuffer buf = new StringBuffer();
		buf.append("[");
		for(int i=0; i<f.length-1; i++) {
			buf.append(f[i]);
			buf.append(" ");
		}
		if(f.length > 0) buf.append(f[f.length-1]);
		buf.append("]");
		return buf.toString();
	}	
	
	/**
	 *	Tries to convert an XMLTag into its constituent object representation.<br><br>
	 *
	 *	Throws NullPointerException if the XMLTag is null.<br>
	 *	Throws NumberFormatException if there is a parsing error.<br>
	 *	Throws IllegalArgumentException If the XMLTag has an unknown name.<br>
	 */
	public static Object decode(XMLTag tag, Map resources) {
		// Uses the tag's name as the type key and its value text as the data.
		return decode(tag.getName(), tag.getValue(), resources);
	}
	
	/**
	 * Debug dump that prints each attribute and child of the tag, recursing into child tags with
	 * one more tab of indentation. Any Throwable silently ends the dump.
	 */
	public static void println(PrintStream out, XMLTag tag, String offset) {
		try {
			for(int i=0; i<tag.getAttributeCount(); i++) {
				XMLAttribute attr = tag.getAttribute(i);
				out.println(offset+"ATTR: "+attr.toString());
			}
			for(int i=0; i<tag.getChildCount(); i++) {
				Object child = tag.getChild(i);
				if(child instanceof XMLValue) {
					out.println(offset+"VALUE: \""+child+"\"");
				} else {
					XMLTag t2 = (XMLTag)child;
					out.println(offset+"TAG: <"+t2.getName()+">"+t2.getValue()+"</"+t2.getName()+">");
					println(out, t2,offset+"\t");
				}
			}
		} catch(Throwable e) {}
	}
	
	
	/**
	 * Accepts "(x,y)" or "(x, y)", because parentheses, commas and spaces are all delimiters; only
	 * the first two tokens are read.
	 */
	private static Point2D parsePoint(String s) throws NumberFormatException {
		StringTokenizer tk = new StringTokenizer(s, "(), ");
		return new Point2D.Double(Double.parseDouble(tk.nextToken()),Double.parseDouble(tk.nextToken()));
	}
	
	/**
	 * Only text that starts with a quote once trimmed is unescaped. Anything else is returned
	 * unchanged and untrimmed. Reading stops at the first unescaped closing quote, so any text
	 * after it is dropped.
	 */
	public static String decodeString(String s) {
		String objectData = s.trim();
		if( objectData.length() > 0 && objectData.charAt(0) == '\"' ) {
			boolean in =false;
			StringBuffer buf = new StringBuffer();
			for(int i=0; i<objectData.length(); i++) {
				char c = objectData.charAt(i);
				if(c=='\"') {
					// The opening quote sets the flag; the next bare quote ends the string.
					if(in) return buf.toString();
					in = true;
				}
				else if(c=='\\' && i != objectData.length()-1) {
					char c2 = objectData.charAt(i+1);
					if(c2=='\"') {
						buf.append('\"');
						i++;
					}
					else if(c2=='u') {
						try {
							String substr = objectData.substring(i+2,i+6);
							int num = Integer.parseInt(substr,16);
							char hex = (char)num;
							buf.append(hex);
							// Moves i onto the last hex digit, so the loop increment resumes just
							// after the escape.
							i+=5;
						} catch(Exception e) {
							// If fewer than four hex digits follow, or they are not hex, only the
							// backslash is kept here; the u and the digits are then copied as
							// ordinary chars.
							buf.append(c);
						}
					}
					else buf.append(c);
				}
				else buf.append(c);
			}
			// Reached only when no closing quote was found; the partial text is still returned.
			System.err.println("The following string could not be correctly parsed; was there an end quotation mark present?\nOriginal string: "+s+"\nBest guess conversion: "+buf.toString());
			return buf.toString();
		}
		return s;
	}
	
	/**
	 * Dispatches on the lowercased type name, and each branch reads the text format that the
	 * matching branch of encode writes. The names "null" and "unknown" yield null, and any other
	 * unrecognized name ends in IllegalArgumentException. Parse failures surface as
	 * NumberFormatException or other runtime exceptions from the branch.
	 */
	public static Object decode(String objectType, String objectData, Map resources) throws NumberFormatException {
		objectType = objectType.toLowerCase();
		if(objectType.equals("point")) {
			// Spaces are not delimiters here, but Double.parseDouble trims whitespace, so "(1, 2)"
			// still parses.
			StringTokenizer tk = new StringTokenizer(objectData, "(),");
			double x = Double.parseDouble(tk.nextToken());
			double y = Double.parseDouble(tk.nextToken());
			return new Point2D.Double(x,y);
		}
		if(objectType.equals("file")) {
			// The path was written quoted by encodeString, so it is unescaped first.
			String s = decodeString(objectData);
			return new File(s);
		}
		if(objectType.equals("url")) {
			String s = decodeString(objectData);
			URL url = null;
			try {
				url = new URL(s);
			} catch(MalformedURLException e) {
				// A malformed URL has its stack trace printed, and null is returned.
				e.printStackTrace();
			}
			return url;
		}
		if(objectType.equals("guides")) {
			return new Guides(objectData);
		}
		if(objectType.equals("shape")) {
			// The shape text is read by MiscAWT.inputShape, the counterpart of the
			// MiscAWT.toString call in encode.
			return MiscAWT.inputShape(objectData);
		}
		if(objectType.equals("dimension")) {
			// Keys are found in the lowercased text. Each value is the text after the next "=" up
			// to the first space, so "width=640 height=480" gives 640 and 480. A missing key or an
			// unparsable value throws RuntimeException.
			objectData = objectData.toLowerCase();
			double width = 0;
			String s = objectData;
			if(s.indexOf("width")==-1) throw new RuntimeException("Could not isolate the width from the dimension: \""+objectData+"\"");
			s = s.substring(s.indexOf("width")+"width".length());
			s = s.substring(s.indexOf("=")+"=".length());
			s = s.trim();
			if(s.indexOf(" ")!=-1) s = s.substring(0,s.indexOf(" "));
			s = s.trim();
			try {
				width = Double.parseDouble(s);
			} catch(NumberFormatException e) {
				throw new RuntimeException("Could not parse the width of the dimension: \""+s+"\".  Overall dimension data: \""+objectData+"\"");
			}
			
			s = objectData;
			if(s.indexOf("height")==-1) throw new RuntimeException("Could not isolate the height from the dimension: \""+objectData+"\"");
			s = s.substring(s.indexOf("height")+"height".length());
			s = s.substring(s.indexOf("=")+"=".length());
			s = s.trim();
			if(s.indexOf(" ")!=-1) s = s.substring(0,s.indexOf(" "));
			s = s.trim();			
			double height = 0;
			try {
				height = Double.parseDouble(s);
			} catch(NumberFormatException e) {
				throw new RuntimeException("Could not parse the height of the dimension: \""+s+"\".  Overall dimension data: \""+objectData+"\"");
			}		
			
			// With a units key, the result keeps fractional sizes and the units name. Without one,
			// each value is rounded to an int by adding 0.5 and truncating, so 10.6 becomes 11.
			if(objectData.indexOf("units")!=-1) {
				s = objectData;
				s = s.substring(s.indexOf("units")+"units".length());
				s = s.substring(s.indexOf("=")+"=".length());
				s = s.trim();
				if(s.indexOf(" ")!=-1) s = s.substring(0,s.indexOf(" "));
				s = s.trim();

				return new MeasuredDimension2D(width, height,s);
			}
			else {
				if(Math.abs((int)(width+0.5) - width) < 0.001 && Math.abs((int)(height+0.5)-height) < 0.001)
					return new Dimension((int)(width+0.5),(int)(height+0.5));
				else
					return new Dimension((int)(width+0.5),(int)(height+0.5));
			}

		}		
		if(objectType.equals("null")) {
			return null;
		}
		if(objectType.equals("unknown")) {
			ErrorManager.printOnce("Warning: XMLUtils was asked to decode an unknown object.  XMLUtils cannot encode or decode an object of type \""+objectData+"\","+" so the key \""+objectType+"\" is undefined.");
			return null;
		}
		if(objectType.equals("cpattern")) {
			// The resource name is the text between the first and last double quotes, e.g. 01 in
			// resource="01" x=0.0 y=0.0 width=512.0 height=512.0. The map must hold a File or a
			// URL for that name, otherwise NullPointerException is thrown.
			String resname = objectData.substring(objectData.indexOf('"')+1,objectData.lastIndexOf('"'));
			Object object = resources.get(resname);
			File f = null;
			if(object instanceof URL) {
				URL url = (URL)object;
				String fl = url.getFile();
				// A URL is turned into a file path by replacing each "/" with the platform
				// separator.
				fl = MiscIO.replaceText(fl, "/", File.separator);
				f = new File(fl);
			}
			else if(object instanceof File) f = (File)object;
			
			if(f == null) {
				throw new NullPointerException("No resource was available to recreate the pattern.");
			}
			
			// The rectangle text starts after the name and its closing quote.
			objectData = objectData.substring(objectData.indexOf(resname)+resname.length()+1);
			objectData = objectData.trim();
			Rectangle2D r = parseRectangle(objectData);
			
			IsTexturePaint pt = new CachingTexturePaint(f, r);
			((CachingTexturePaint)pt).setName(resname);
			return pt;
		}
		if(objectType.equals("pattern")) {
			//decode the header and get resources, then decode contents
			/* <pattern>resource="01" x=0.0 y=0.0 width=512.0 height=512.0</pattern> */
			String resname = objectData.substring(objectData.indexOf('"')+1,objectData.lastIndexOf('"'));
			// Unlike cpattern, a File is converted to a URL and the image is loaded at once. A
			// failed conversion leaves url null and so ends in NullPointerException.
			Object object = resources.get(resname);
			URL url = null;
			if(object instanceof URL) url = (URL)object;
			else if(object instanceof File) try {
				url = ((File)object).toURL();
			} catch(MalformedURLException e) {
				/* ignore */
			}
			
			if(url == null) {
				throw new NullPointerException("No resource was available to recreate the pattern.");
			}
			
			objectData = objectData.substring(objectData.indexOf(resname)+resname.length()+1);
			objectData = objectData.trim();
			Rectangle2D r = parseRectangle(objectData);
			
			BufferedImage i = ImageUtilities.getBufferedImage(url);
			return new CachingTexturePaint(i, r);
		}
		if(objectType.equals("gradient")) {
			//retrieve the gradient information; the type is the first value
			objectData = objectData.substring(objectData.indexOf("=")+1);
			objectData = objectData.trim();
			String type = objectData.substring(0, objectData.indexOf(" "));
			type = type.toLowerCase();
			objectData = objectData.toLowerCase();
			if(type.equals("circular")) {
				// Each point is the text after its key and "=", up to and including the first ")".
				String substring = objectData.substring(objectData.indexOf("point1")+"point1".length());
				substring = substring.substring(substring.indexOf("=")+"=".length());
				substring = substring.substring(0,substring.indexOf(')')+1).trim();
				Point2D p1 = parsePoint(substring);
				
				substring = objectData.substring(objectData.indexOf("point2")+"point2".length());
				substring = substring.substring(substring.indexOf("=")+"=".length());
				substring = substring.substring(0,substring.indexOf(')')+1).trim();
				Point2D p2 = parsePoint(substring);
				
				GradientStops gs = parseGradientStops(objectData);
				
				AffineTransform t = getTransform(objectData);
				if(t==null) t = new AffineTransform();
				return new CircularGradientPaintExt(p1, p2, gs.colors, gs.intervals, t);
				
			} else if(type.equals("radial")) {
				// The bounds text runs up to "offset", where the gradient stops begin, so it holds
				// only the rectangle's key pairs.
				String substring = objectData.substring(objectData.indexOf("bounds")+"bounds".length());
				substring = substring.substring(substring.indexOf("=")+"=".length());
				substring = substring.substring(0,substring.indexOf("offset")).trim();
				Rectangle2D rect = parseRectangle(substring);
				GradientStops gs = parseGradientStops(objectData);
				AffineTransform t = getTransform(objectData);
				if(t==null) t = new AffineTransform();
				return new RadialGradientPaintExt(rect, gs.colors, gs.intervals, t);
			
			} else if(type.equals("angular")) {
				String substring = objectData.substring(objectData.indexOf("point1")+"point1".length());
				substring = substring.substring(substring.indexOf("=")+"=".length());
				substring = substring.substring(0,substring.indexOf(')')+1).trim();
				Point2D p1 = parsePoint(substring);
				substring = objectData.substring(objectData.indexOf("point2")+"point2".length());
				substring = substring.substring(substring.indexOf("=")+"=".length());
				substring = substring.substring(0,substring.indexOf(')')+1).trim();
				Point2D p2 = parsePoint(substring);
				substring = objectData.substring(objectData.indexOf("angle")+"angle".length());
				substring = substring.substring(substring.indexOf("=")+"=".length());
				substring = substring.trim();
				// The angle value ends at the next space, so a space must follow it, as encode
				// writes.
				substring = substring.substring(0, substring.indexOf(" ")).trim();
				//validates the angle; the value itself is not passed on
				Float.parseFloat(substring);
				GradientStops gs = parseGradientStops(objectData);
				AffineTransform t = getTransform(objectData);
				if(t==null) t = new AffineTransform();
				return new AngularGradientPaint(p1, p2, gs.colors, gs.intervals, t);				
			
			} else if(type.equals("linear")) {
				String sb = objectData.substring(objectData.indexOf("point1")+"point1".length());
				sb = sb.substring(sb.indexOf("=")+"=".length());
				sb = sb.substring(0,sb.indexOf(')')+1).trim();
				Point2D p1 = parsePoint(sb);
				sb = objectData.substring(objectData.indexOf("point2")+"point2".length());
				sb = sb.substring(sb.indexOf("=")+"=".length());
				sb = sb.substring(0,sb.indexOf(')')+1).trim();
				Point2D p2 = parsePoint(sb);
				boolean cyclic = false;
				// cyclic is optional and defaults to false; only the exact word "true" turns it
				// on.
				if(objectData.indexOf("cyclic")!=-1) {
					sb = objectData.substring(objectData.indexOf("cyclic")+"cyclic".length());
					sb = sb.substring(sb.indexOf("=")+"=".length()).trim();
					sb = sb.substring(0,sb.indexOf(' ')+1).trim();
					cyclic = sb.trim().toLowerCase().equals("true");
				}
				GradientStops gs = parseGradientStops(objectData);
				AffineTransform t = getTransform(objectData);
				if(t==null) t = new AffineTransform();
				// GradientPaintExt takes intervals before colors, the reverse order of the other
				// gradient constructors here.
				return new GradientPaintExt(p1,p2,gs.intervals,gs.colors,cyclic,t);
			} else throw new IllegalArgumentException("Unable to parse the gradient.  The type should be the first value defined, and \""+type+"\" is not a recognized gradient type.");
		}
		

		
		if(objectType.equals("string")) {
			return decodeString(objectData);
		}
		if(objectType.equals("color")) {
			return parseColor(objectData);
		}
		if(objectType.equals("rectangle")) {
			return parseRectangle(objectData);
		}
		if(objectType.equals("number")) {
			// Whole values come back as Long and all others as Double, so "3.0" gives Long 3 and
			// "2.5" gives Double 2.5. An Integer or Float written by encode is therefore not
			// restored as its own class.
			Double d = new Double(objectData);
			if(d.longValue() == d.doubleValue()) {
				return new Long(d.longValue());
			}
			return d;
		}
		if(objectType.equals("boolean")) {
			// Only "true" after trimming counts as true; any other text, including "TRUE", gives
			// false.
			return new Boolean(objectData.trim().equals("true"));
		}
		if(objectType.equals("resource")) {
			// The data is used as the map key exactly as given. A File is converted to a URL and a
			// URL is used as is. Any other value type is rejected, and a missing entry is
			// tolerated only for "large_preview.png".
			Object object = resources.get(objectData);
			URL url = null;
			if(object instanceof File) try {
				url = ((File)object).toURL();
			} catch(Exception e) {
				ErrorManager.println(e);
				throw new RuntimeException("The file \""+((File)object).getAbsolutePath()+"\" could not be converted to a URL.");				
			}
			else if(object instanceof URL) url = (URL)object;
			else if(object != null) throw new RuntimeException("The resource \""+objectData+"\" did not map to a URL.  It mapped to a "+object.getClass().getName());
			else if(!objectData.equals("large_preview.png")) throw new RuntimeException("The resource \""+objectData+"\" did not map to a URL.");
			
			try {
				Object objectToReturn = null;
				//read in the supported file types
				if(objectData.endsWith(".points")) {
					InputStream in = url.openStream();
					Vectorizer v = new SimpleVectorizer(in);
					in.close();
					objectToReturn = v;
				} else if(objectData.endsWith(".rtf")) {
					DefaultStyledDocument d = new DefaultStyledDocument();
					InputStream in = url.openStream();
					MiscAWT.getRTFEditorKit().read(in, d, 0);
					in.close();
					objectToReturn = d;
				} else if(objectData.endsWith(".txt")) {
					DefaultStyledDocument d = new DefaultStyledDocument();
					String s = MiscIO.readFile(url).toString();
					d.insertString(0, s, new SimpleAttributeSet());
					objectToReturn = d;
				} else if(objectData.endsWith(".path")) {
					String s = new String(MiscIO.download(url, null));
					Shape shape = MiscAWT.inputShape(s);
					objectToReturn = shape;
				}
				
				if(objectToReturn!=null) return objectToReturn;
				else return url;
				
			} catch(IOException e) {
				ErrorManager.println(e);
				// An IOException is logged, and the URL is returned instead of the content.
				System.err.println("Attempted to read \""+objectData+"\", but an IOException occurred.  I ignored it and returned the URL to the resource.");
			} catch(BadLocationException e) {/* ignore */}
			return url;
		}
		if(objectType.equals("stroke")) {
			// All keys are matched in lowercased text, and the width value must be followed by a
			// space. The word modern or wave anywhere in the text selects those stroke types;
			// otherwise a BasicStroke is built.
			objectData = objectData.toLowerCase();
			String substring = objectData.substring(objectData.indexOf("width")+"width".length());
			substring = substring.substring(substring.indexOf("=")+"=".length()).trim();
			substring = substring.substring(0,substring.indexOf(' ')).trim();
			float width = Float.parseFloat(substring);
			
			if(objectData.indexOf("modern") != -1) {
				substring = objectData.substring(objectData.indexOf("angle")+"angle".length());
				substring = substring.substring(substring.indexOf("=")+"=".length()).trim();
				// The last value may end the text, so it is cut at a space only when one exists.
				if(substring.indexOf(' ')!=-1) substring = substring.substring(0,substring.indexOf(' ')).trim();
				float angle = Float.parseFloat(substring);
				return new CalligraphyStroke(width, angle);		
			} else if(objectData.indexOf("wave") != -1) {
				substring = objectData.substring(objectData.indexOf("length")+"length".length());
				substring = substring.substring(substring.indexOf("=")+"=".length()).trim();
				if(substring.indexOf(' ')!=-1) substring = substring.substring(0,substring.indexOf(' ')).trim();
				float length = Float.parseFloat(substring);				
				
				substring = objectData.substring(objectData.indexOf("amplitude")+"amplitude".length());
				substring = substring.substring(substring.indexOf("=")+"=".length()).trim();
				if(substring.indexOf(' ')!=-1) substring = substring.substring(0,substring.indexOf(' ')).trim();
				float amplitude = Float.parseFloat(substring);				
				
				return new WaveStroke(width, length, amplitude);
			}
			
			// Cap and join values must be followed by a space, as encode writes them. Unrecognized
			// words leave the defaults, a butt cap and a miter join.
			substring = objectData.substring(objectData.indexOf("cap")+"cap".length());
			substring = substring.substring(substring.indexOf("=")+"=".length()).trim();
			substring = substring.substring(0, substring.indexOf(' ')).trim();
			String capS = substring;
			int cap = BasicStroke.CAP_BUTT;
			if(capS.equals("round")) cap = BasicStroke.CAP_ROUND;
			if(capS.equals("square")) cap = BasicStroke.CAP_SQUARE;
			
			substring = objectData.substring(objectData.indexOf("join")+"join".length());
			substring = substring.substring(substring.indexOf("=")+"=".length()).trim();
			substring = substring.substring(0, substring.indexOf(' ')).trim();
			String joinS = substring;
			int join = BasicStroke.JOIN_MITER;
			if(joinS.equals("bevel")) join = BasicStroke.JOIN_BEVEL;
			if(joinS.equals("round")) join = BasicStroke.JOIN_ROUND;
			
			// "limit" matches the "miter limit=" key that encode writes; its value may end the
			// text.
			substring = objectData.substring(objectData.indexOf("limit")+"limit".length());
			substring = substring.substring(substring.indexOf("=")+"=".length()).trim();
			if(substring.indexOf(' ')!=-1) substring = substring.substring(0, substring.indexOf(' ')).trim();
			float miterLimit = Float.parseFloat(substring);			
			
			if(objectData.indexOf("dash") != -1) {
				// The dash array is the text between the first "[" and "]"; parseFloatArray drops
				// the opening bracket.
				substring = objectData.substring(objectData.indexOf("phase")+"phase".length());
				substring = substring.substring(substring.indexOf("=")+"=".length()).trim();
				substring = substring.substring(0,substring.indexOf(' ')).trim();
				float phase = Float.parseFloat(substring);
				
				float[] dashArray = parseFloatArray(objectData.substring(objectData.indexOf('['),objectData.indexOf(']')));
				return new BasicStroke(width, cap, join, miterLimit, dashArray, phase);
			} else {
				return new BasicStroke(width, cap, join, miterLimit);
			}
		}
		if(objectType.equals("transform")) {
			// Expects the bracketed matrix values that toString(double[]) writes.
			double[] d = parseDoubleArray(objectData);
			return new AffineTransform(d);
		}
		if(objectType.equals("audio")) {
			// A type word inside the data selects an AudioEntry or a TTSEntry. Data with neither
			// word falls through to the checks below.
			if(objectData.indexOf("audio.entry") != -1) {
				Hashtable h = MiscIO.readTable(objectData);
				
				String resourceName = (String)h.get("resource");
				// Quoted values arrive with their quotes, which are stripped by dropping the first
				// and last char.
				resourceName = resourceName.substring(1,resourceName.length()-1);

				
				Object object = resources.get(resourceName);
				File f = null;
				if(object instanceof URL) {
					URL url = (URL)object;
					f = new File(url.getFile());
				}
				else if(object instanceof File) f = (File)object;
				
				if(f == null) {
					throw new NullPointerException("No resource was available to recreate the sound resource("+resourceName+").");
				}				
				
				String name = (String)h.get("name");
				name = name.substring(1,name.length()-1);
				double startTime = Double.parseDouble((String)h.get("startTime"));
				double cachedNaturalDuration = Double.parseDouble((String)h.get("cachedNaturalDuration"));
				
				AudioEntry ae = null;

				try {
					// When isQTJavaWorking is true, a stored duration of zero or less becomes -1.
					// When it is false, the duration is forced to 0.
					if(cachedNaturalDuration <= 0 && QTMiddleMan.isQTJavaWorking()) {
						cachedNaturalDuration = -1;
					}
					if(!QTMiddleMan.isQTJavaWorking()) {
						cachedNaturalDuration = 0;
					}
					ae = new AudioEntry(startTime, f, name, cachedNaturalDuration);
				} catch(UnsupportedEncodingException e) {
					throw new IllegalArgumentException("I failed to recontruct type \""+objectType+"\"."); 
				}
				
				if(ae != null) {
					double duration = Double.parseDouble((String)h.get("duration"));
					// A stored duration is applied only if it is positive and isQTJavaWorking
					// holds. Looping is on only for the exact text "true".
					if(duration > 0 && QTMiddleMan.isQTJavaWorking()) ae.setDuration(duration);
					
					String looping = (String)h.get("looping");
					ae.setLooping(looping.equals("true"));
				}
				
				return ae;
			} else if(objectData.indexOf("tts.entry") != -1) {
				Hashtable h = MiscIO.readTable(objectData);
				TTSEntry tts = new TTSEntry();
				
				// Both string and id are optional; id must parse as a long.
				Object ttsString = h.get("string");
				if(ttsString != null) tts.setString((String)ttsString);
				Object id = h.get("id");
				if(id != null) {
					long longid = Long.parseLong((String)id);
					tts.setTextBoxID(longid);
				}
				return tts;
			}
		}
		if(objectType.equals("filter")) {
			Hashtable h = MiscIO.readTable(objectData);
			// The filter is looked up by its name key and given the full data and the resources.
			// The result is cloned so the caller gets its own instance; if cloning is not
			// supported, the looked-up instance is returned. A null lookup is returned as null.
			ImageFilter temp = ImageFilterUtilities.getImageFilter((String)h.get("name"), objectData, resources);
			ImageFilter filter = null;
			if(temp != null) {
				try {
					filter = (ImageFilter)temp.clone();
				} catch(CloneNotSupportedException e) {
					filter = temp;
				}
			}
			return filter;
		}
		
		// objectType was lowercased, so this matches only a lowercase XML_KEY.
		if(objectType.equals(BasicPaintedStroke.XML_KEY)) {
			return new BasicPaintedStroke(objectData, resources); 
		}
		
		throw new IllegalArgumentException("I didn't know how to decode an object of type \""+objectType+"\".");
	}
	

	
	/**
	*
	*	Converts the given object to an XML string.<br><br>
	*
	*	Returns a null tag if the object is null, and an unknown tag naming the class if
	*	the object's type is not supported.
	*/
	public static String encode(Object obj, ResourceManager rm) {
		// Only the first filter of an array is encoded; an empty array throws
		// ArrayIndexOutOfBoundsException.
		if(obj instanceof ImageFilter[]) {
			obj = ((ImageFilter[])obj)[0];
		}
		
		if(obj instanceof File) {
			String s = ((File)obj).getPath();
			// The tags use the "file" key that decode matches by name.
			return "<file>"+encodeString(s)+"</file>";
		}
		if(obj instanceof java.net.URL) {
			java.net.URL url = (java.net.URL)obj;
			return "<url>"+encodeString(url.toString())+"</url>";
		}
		if(obj instanceof Point2D) {
			Point2D p = (Point2D)obj;
			return "<point>("+p.getX()+","+p.getY()+")</point>";
		}
		if(obj instanceof Guides) {
			return "<guides>"+((Guides)obj).toString()+"</guides>";
		}
		// Tested before the Dimension2D branch, so a MeasuredDimension2D that is also a
		// Dimension2D keeps its units.
		if(obj instanceof MeasuredDimension2D) {
			MeasuredDimension2D d = (MeasuredDimension2D)obj;
			return "<dimension>width="+d.getWidth()+" height="+d.getHeight()+" units="+UnitConversion.english.getUnitsName(d.getUnits())+"</dimension>";
		}		
		if(obj instanceof Dimension2D) {
			Dimension2D d = (Dimension2D)obj;
			return "<dimension>width="+d.getWidth()+" height="+d.getHeight()+"</dimension>";
		}
		
		// Tested before IsTexturePaint. The source file is copied as a resource under the paint's
		// own name, which cpattern decoding sets back. The returned resource name, which decode
		// later looks up in its map, goes into the tag.
		if(obj instanceof CachingTexturePaint) {
			final CachingTexturePaint p = (CachingTexturePaint)obj;
			final File f = p.getFile();
			Rectangle2D r = p.getAnchorRect();
			
			String resourceName = rm.addResource(p.getName(), new EncodedResourceWriter() {
				public void encodeResource(OutputStream out) throws java.io.IOException {
					MiscIO.writeFileToOutputStream(f, out);
				}
				public boolean isComparable() { return true; }
			});
			return "<cpattern>resource=\""+resourceName+"\" "+describeRectangle(r)+"</cpattern>";			
		}
		
		// Other texture paints expose only an image, so the image is written as PNG and read back
		// by the pattern branch of decode.
		if(obj instanceof IsTexturePaint) {
			final IsTexturePaint p = (IsTexturePaint)obj;
			final BufferedImage i = p.getImage();
			Rectangle2D r = p.getAnchorRect();
			
			String resourceName = rm.addUniqueResource("pattern.png", new EncodedResourceWriter() {
				public void encodeResource(OutputStream out) throws java.io.IOException {
					ImageUtilities.writeImage(i, out, "png", null);
				}
				public boolean isComparable() { return true; }
			});
			
			return "<pattern>resource=\""+resourceName+"\" "+describeRectangle(r)+"</pattern>";
		}

		// Written as a .points resource, which the resource branch of decode reads back as a
		// SimpleVectorizer.
		if(obj instanceof Vectorizer) {
			final Vectorizer v = (Vectorizer)obj;
			String resourceName = rm.addUniqueResource("vectorizer.points", new ResourceWriter() {
				public void outputResource(OutputStream out) throws IOException {
					v.output(out, "");
				}
				public boolean isComparable() { return true; }
			});
			return "<resource>"+resourceName+"</resource>";
		}
		
		// Each gradient tag starts with type= so decode can read the type before the first space.
		// The transform is appended only when it is not the identity, and decode uses the identity
		// when it is absent.
		if(obj instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt p = (CircularGradientPaintExt)obj;
			Point2D p1 = p.getPoint1();
			Point2D p2 = p.getPoint2();
			
			String s =  "<gradient>type=circular point1=("+p1.getX()+","+p1.getY()+") point2=("+p2.getX()+","+p2.getY()+") "+
					describeGradientStops(p.getColors(), p.getIntervals());
					
			if(p.getTransform().isIdentity() == false) {
				double[] matrix = new double[6];
				p.getTransform().getMatrix(matrix);
				s += " transform="+toString(matrix);
			}
			
			s += "</gradient>";
			return s;
		}

		if(obj instanceof RadialGradientPaintExt) {
			RadialGradientPaintExt p = (RadialGradientPaintExt)obj;
			Rectangle2D r = p.getBounds();
			
			String s = ( "<gradient>type=radial bounds="+describeRectangle(r)+" "+
					describeGradientStops(p.getColors(), p.getIntervals()));
					
			if(p.getTransform().isIdentity() == false) {
				double[] matrix = new double[6];
				p.getTransform().getMatrix(matrix);
				s += " transform="+toString(matrix);
			}
			
			s += "</gradient>";
			return s;
		}
		
		// The angle is written here, but the angular branch of decode only checks that it parses.
		if(obj instanceof AngularGradientPaint) {
			AngularGradientPaint p = (AngularGradientPaint)obj;
			Point2D p1 = p.getCenter();
			Point2D p2 = p.getPoint2();
			
			String s = ( "<gradient>type=angular point1=("+p1.getX()+","+p1.getY()+") point2=("+p2.getX()+","+p2.getY()+") "+
					"angle="+p.getInitialAngle()+" "+
					describeGradientStops(p.getColors(), p.getIntervals()));
					
			if(p.getTransform().isIdentity() == false) {
				double[] matrix = new double[6];
				p.getTransform().getMatrix(matrix);
				s += " transform="+toString(matrix);
			}
			
			s += "</gradient>";
			return s;
		}		
		
		// Tested after the three other gradient types.
		if(obj instanceof GradientPaintExt) {
			GradientPaintExt p = (GradientPaintExt)obj;
			Point2D p1 = p.getStart();
			Point2D p2 = p.getEnd();
			
			String s = ( "<gradient>type=linear point1=("+p1.getX()+","+p1.getY()+") point2=("+p2.getX()+","+p2.getY()+") "+
					"cyclic="+p.isCyclic()+" "+
					describeGradientStops(p.getColors(), p.getIntervals()));
				
			if(p.getTransform().isIdentity() == false) {
				double[] matrix = new double[6];
				p.getTransform().getMatrix(matrix);
				s += " transform="+toString(matrix);
			}
			
			s += "</gradient>";
			return s;
		}
		
		// The same DocWriter object supplies the resource name and is passed as the writer. decode
		// rebuilds a document only if that name ends in .rtf or .txt.
		if(obj instanceof Document) {
			Document doc = (Document)obj;
			DocWriter w = new DocWriter(doc);
			String resName = rm.addUniqueResource(w.getName(), w);
			return "<resource>"+resName+"</resource>";
		}
		
		if(obj instanceof String) {
			return "<string>"+encodeString((String)obj)+"</string>";
		}
		
		if(obj instanceof java.awt.Color) {
			return "<color>"+describeColor((java.awt.Color)obj)+"</color>";
		}
		
		// Tested before Shape because every Rectangle2D is also a Shape.
		if(obj instanceof Rectangle2D) {
			return "<rectangle>"+describeRectangle((Rectangle2D)obj)+"</rectangle>";
		}
		if(obj instanceof Shape) {
			return "<shape>"+MiscAWT.toString((Shape)obj,null)+"</shape>";
		}
		
		// decode returns whole values as Long and all others as Double.
		if(obj instanceof Number) {
			return "<number>"+obj+"</number>";
		}
		
		if(obj instanceof Boolean) {
			return "<boolean>"+obj+"</boolean>";
		}
		
		// Tested before BasicStroke; "type=modern" is the word that decode looks for.
		if(obj instanceof CalligraphyStroke) {
			CalligraphyStroke w = (CalligraphyStroke)obj;
			return "<stroke>type=modern width="+w.width+" angle="+w.angle+"</stroke>";
		}
		
		if(obj instanceof BasicStroke) {
			BasicStroke s = (BasicStroke)obj;
			float[] dash = s.getDashArray();
			// Each cap and join word is followed by a space because decode cuts those values at
			// the first space. The miter limit comes last, so its value may end the text.
			String txt = "<stroke>width="+s.getLineWidth()+" ";
			switch(s.getEndCap()) {
				case BasicStroke.CAP_BUTT:
					txt += "cap=butt ";
					break;
				case BasicStroke.CAP_ROUND:
					txt += "cap=round ";
					break;
				case BasicStroke.CAP_SQUARE:
					txt += "cap=square ";
					break;
			}
			
			switch(s.getLineJoin()) {
				case BasicStroke.JOIN_BEVEL:
					txt += "join=bevel ";
					break;
				case BasicStroke.JOIN_ROUND:
					txt += "join=round ";
					break;
				case BasicStroke.JOIN_MITER:
					txt += "join=miter ";
					break;
			}
			
			txt += "miter limit="+s.getMiterLimit();
			
			// Dash data is written only for dashed strokes; the word dash is what tells decode to
			// read the phase and the array.
			if(dash != null) {
				txt += " dash phase="+s.getDashPhase();
				txt += " dash array="+toString(dash);
			}
			
			txt += "</stroke>";
			return txt;
		}
		
		if(obj instanceof WaveStroke) {
			WaveStroke s = (WaveStroke)obj;
			// decode finds the word wave and reads length and amplitude by key, so their order
			// does not matter.
			String t = "<stroke>type=wave width="+s.getLineWidth()+" amplitude="+s.getWaveAmplitude()+" length="+s.getWaveLength()+"</stroke>";
			return t;
		}

		if(obj instanceof AffineTransform) {
			AffineTransform t = (AffineTransform)obj;
			double[] m = new double[6];
			t.getMatrix(m);
			return "<transform>"+toString(m)+"</transform>";
		}
		
		//a TTSEntry and ONLY a TTSEntry will be encoded like this...
		if(obj instanceof TTSEntry) {
			// An id above Long.MIN_VALUE takes precedence over the string. With neither set,
			// control leaves this branch and reaches the unknown tag below.
			TTSEntry t = (TTSEntry)obj;
			String s = t.getString();
			long id = t.getTextBoxID();
			if(id > Long.MIN_VALUE) return "<audio>type=\"tts.entry\" id="+id+" </audio>";
			if(s != null) return "<audio>type=\"tts.entry\" string=\""+t.getString()+"\" </audio>";
		} else {
			//do an AudioEntry
			if(obj instanceof AudioEntry) {
				final AudioEntry entry = (AudioEntry)obj;
				final File aefile = entry.getFile();
				// Copies the sound file as a resource named after the file. The audio branch of
				// decode reads the same keys back and strips the quotes around resource and name.
				String resourceName = rm.addUniqueResource(aefile.getName(), new ResourceWriter() {
					public void outputResource(OutputStream out) throws IOException {
						MiscIO.writeFileToOutputStream(aefile, out);
					}
					public boolean isComparable() { return true;};
				});
				return "<audio>type=\"audio.entry\" resource=\""+resourceName+"\" name=\""+entry.getName()+"\" startTime="+entry.getStartTime()+" cachedNaturalDuration="+entry.getNaturalDuration()+" duration="+entry.getDuration()+" looping="+entry.isLooping()+" </audio>";
			}
			
			// Tested before the general ImageFilter branch. The merge image is written as a PNG
			// resource, and any failure is logged and yields a null tag.
			if(obj instanceof MergeImage) {
				//do a MergeImage filter
				try {
					final MergeImage p = (MergeImage)obj;
					final BufferedImage i = p.getImage();
					
					String resourceName = rm.addUniqueResource("pattern.png", new EncodedResourceWriter() {
						public void encodeResource(OutputStream out) throws java.io.IOException {
							ImageUtilities.writeImage(i, out, "png", null);
						}
						public boolean isComparable() { return true; }
					});
					
					return "<filter>name=fxMergeImage resource="+resourceName+" opacity="+p.getAlpha()+"</filter>";
				} catch(Exception e) {
					ErrorManager.println(e);
					return "<null></null>";
				}
			}		
			
			if(obj instanceof ImageFilter) {
				ImageFilter f = (ImageFilter)obj;
				// Relies on the filter's toString form, which the filter branch of decode hands to
				// ImageFilterUtilities along with the name key.
				return "<filter>"+f.toString()+"</filter>";
			}		
			
			if(obj instanceof BasicPaintedStroke) {
				// The stroke writes its own tag and registers its own resources with the manager.
				return ((BasicPaintedStroke)obj).toXML(rm);
			}		
		}
		
		
		// A null object reaches here because no instanceof test matches null.
		if(obj == null) return "<null></null>";
		// Any other type yields an unknown tag holding the class name, which decode turns back
		// into null with a warning.
		ErrorManager.printOnce("Warning: XMLUtils was asked to encode an unknown object.  XMLUtils cannot encode an object of type \""+obj.getClass().getName()+"\".");
		return "<unknown>"+obj.getClass().getName()+"</unknown>";
	}
	
}
