package com.t4l.html;

import com.t4l.awt.MiscAWT;
import com.t4l.text.BasicElement;

import java.awt.Color;
import java.util.Vector;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The StyleSheetManager handles formatting font styles for a document.
 * 
 */
public class StyleSheetManager {
	Vector vector;
	String lf = System.getProperty("line.separator");
	public StyleSheetManager() {
		vector = new Vector();
	}
	/*
	 * Returns the style name for the SimpleAttributeSet passed in,
	 * adding it to the Manager if no equivalent set is known yet.
	 */
	public String add(SimpleAttributeSet set) {		
		// Look for a match in the vector.
		for(int i=0; i<vector.size(); i++) {
			// Sets count as equal when they produce the same CSS text, so attributes that
			// formatSet ignores do not create a new style.
			if(setsEqual((SimpleAttributeSet)vector.elementAt(i), set))
				return "style"+i;
		}
		// If it wasn't found, add it!
		vector.add(set);
		// The returned name is the set's index, so sets must never be removed or reordered, or
		// earlier names would point at the wrong rule.
		return "style"+(vector.size()-1);
	}
	
	public String toString() {
		if(vector.size() == 0)
			return "";
	
		String s = "";
		/* 
		 * Output one style sheet for use in the 
		 * destination document, and another
		 * for use in the abstract cache.
		 */
		String c = "";
		
		// Start style sheet.
		s+="<style type=\"text/css\">"+ lf;
			c+="<style type=\"text/css\">"+ lf;
		// Comment it out
		s+="\t<!--"+ lf;
			c+="\t<!--"+ lf;
			
		// Now do the styles...
		for(int i=0; i<vector.size(); i++) {
			// Both sheets share the same rule body; only the class prefix differs, so "style3" and
			// "cache3" always describe the same set.
			String f = formatSet((SimpleAttributeSet)vector.elementAt(i));
			s+="\t.style"+i+f;
			c+="\t.cache"+i+f;
		}
		
		// End comment and style sheet.
		s+="\t-->"+ lf;
			c+="\t-->"+ lf;
		s+="</style>"+ lf;		
			c+="</style>"+ lf;
		
		// Stick the cache at the end of the real style sheet.
		s+=lf;
			// Both sheets go into one string, the cache sheet after the destination sheet,
			// separated by a blank line.
			s+=c;				
		return s;
	}
	
	private String formatSet(SimpleAttributeSet set) {
		// An empty set yields "", so its ".styleN" line in toString has a name and no rule body.
		if(set.getAttributeCount() <= 0)
			return "";
			
		String style = " {";
		
		{
			// Text alignment.
			String textAlign = "left";
			
			// store Alignment
			Object obj = set.getAttribute(StyleConstants.Alignment);
			if(obj != null) {
				// Only center, justified and right are mapped; any other alignment value falls
				// back to "left".
				int i = ((Integer)obj).intValue();
				if(i == StyleConstants.ALIGN_CENTER)
					textAlign = "center";
				else if(i == StyleConstants.ALIGN_JUSTIFIED)
					textAlign = "justify";
				else if(i == StyleConstants.ALIGN_RIGHT)
					textAlign = "right";
			}
			
			style += "text-align:"+textAlign+";";
		}
			
		{
			// Font family
			String fontFamily = (String)set.getAttribute(BasicElement.FontFamily);
			// A set without a FontFamily falls back to Arial, the same default that
			// getWebSafeFont uses.
			if(fontFamily == null)
				fontFamily = "Arial";
			fontFamily = getWebSafeFont(fontFamily, 0);
			String fontType = getFontType(fontFamily);
			style += "font-family:\""+fontFamily+"\","+fontType+";";
		}
		
		{
			// Font size in pixels, defaulting to 12.
			int fontSize = 12;
			Object obj = set.getAttribute(BasicElement.FontSize);
			if(obj != null) {
				// Float sizes are truncated, not rounded: 12.9 becomes 12px.
				if(obj instanceof Float)
					fontSize = (int)((Float)obj).floatValue();
				else if(obj instanceof Integer)
					fontSize = ((Integer)obj).intValue();
			}
			
			style += "font-size:"+fontSize+"px;";
		}

		{
			// Font weight
			String fontWeight = "normal";
			Object obj = set.getAttribute(BasicElement.Bold);
			if(obj != null) {
				if(((Boolean)obj).booleanValue())
					fontWeight = "bold";
			}
			
			style += "font-weight:"+fontWeight+";";
		}

		{
			// Font style
			String fontStyle = "normal";
			Object obj = set.getAttribute(BasicElement.Italic);
			if(obj != null) {
				if(((Boolean)obj).booleanValue())
					fontStyle = "italic";
			}
			
			style += "font-style:"+fontStyle+";";
		}

		{
			// Font color
			Object obj = set.getAttribute(BasicElement.Foreground);
			if(obj == null || !(obj instanceof Color))
				obj = Color.black;
			String color = MiscAWT.RGBtoHex((Color)obj);
			
			style += "color:"+color+";";
		}

		{
			// Text decorations
			String textDecoration = "none";
			// Always "none"; no attribute is read for decorations.
			style += "text-decoration:"+textDecoration+";";
		}				
			
		style+="}"+ lf;
		
		return style;
	}
	
	private boolean setsEqual(SimpleAttributeSet a, SimpleAttributeSet b) {
		String as = formatSet(a);
		String bs = formatSet(b);
		return as.equals(bs);
	}
	
	String[] webSafe = {
		"Arial", "Comic Sans MS", "Courier",
		"Georgia", "Times New Roman", "Trebuchet MS",
		"Verdana"
	};

	private String getWebSafeFont(String name, int ctr) {
		// Convert non-standard names to one of these:
		if(ctr++ == 3) // If we have recursed three be done!
			return "Arial";
		for(int i=0; i<webSafe.length; i++) {
			String lo = webSafe[i].toLowerCase();
			String ln = name.toLowerCase();
			// A prefix match is tried before a substring match. For example, "times" finds "Times
			// New Roman" by prefix, and "sans" finds "Comic Sans MS" only by substring.
			if(lo.startsWith(ln))
				return webSafe[i];
		}
		for(int i=0; i<webSafe.length; i++) {
			String lo = webSafe[i].toLowerCase();
			String ln = name.toLowerCase();
			if(lo.indexOf(ln) != -1)
				return webSafe[i];
		}
		// Just a brute-force approach.
		return getWebSafeFont(name.substring(0,Math.min(5, name.length())), ctr);
	}
	
	private String getFontType(String font) {
		if(font.equals("Arial"))
			return "sans-serif";
		if(font.equals("Comic Sans MS"))
			return "cursive";
		if(font.equals("Courier"))
			return "monospace";
		if(font.equals("Georgia"))
			return "serif";
		if(font.equals("Times New Roman"))
			return "serif";
		if(font.equals("Trebuchet MS"))
			return "sans-serif";
		if(font.equals("Verdana"))
			return "sans-serif";
		// Unknown names and Arial both map to sans-serif.
		return "sans-serif";
	}
}
