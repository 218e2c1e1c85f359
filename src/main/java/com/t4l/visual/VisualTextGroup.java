/*
 * Groups text members so that font changes apply to all of them. Each setter pushes the value to
 * every real child through HasFont and then clears the cached image. getFont reports the last real
 * child's font, which need not match the others.
 */
package com.t4l.visual;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasFont;
import com.t4l.xml.XMLTag;

import java.awt.Font;
import java.util.Hashtable;

class VisualTextGroup extends VisualFillableGroup implements Fillable, HasFont {
	public static final long serialVersionUID = -345124L;

	public VisualTextGroup(Object[] object, XMLTag node, Hashtable xrefs) {
		super(object, node, xrefs);
	}

	public VisualTextGroup(VisualTextGroup old) {
		super(old);
	}
	
	public Object clone() {
		return new VisualTextGroup(this);
	}	
	
	public void setFont(Font font) {
		for (int a = 0; a < getRealChildCount(); a++)
			((HasFont) getChildAt(a)).setFont(font);
		
		clearCachedImage();		
	}

	/**
	 * Only the last real child is consulted, so differing fonts on the other children are not
	 * reflected.
	 */
	public Font getFont() {

		return ((HasFont)
			      getChildAt(getRealChildCount() - 1)).getFont();
	}
	
	public void setFontName(String s) {
		for (int a = 0; a < getRealChildCount(); a++)
			((HasFont) getChildAt(a)).setFontName(s);

		clearCachedImage();
	}

	public void setFontSize(float s) {
		for (int a = 0; a < getRealChildCount(); a++)
			((HasFont) getChildAt(a)).setFontSize(s);

		clearCachedImage();
	}

	public void setFontBold(boolean s) {
		for (int a = 0; a < getRealChildCount(); a++)
			((HasFont) getChildAt(a)).setFontBold(s);

		clearCachedImage();
	}

	public void setFontItalic(boolean s) {
		for (int a = 0; a < getRealChildCount(); a++)
			((HasFont) getChildAt(a)).setFontItalic(s);

		clearCachedImage();
	}
}
