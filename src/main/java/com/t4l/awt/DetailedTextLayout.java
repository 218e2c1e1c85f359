/*
 * Keeps a java.awt.font TextLayout together with a copy of the attributed text it was built from,
 * so text can be measured, hit-tested and drawn through the layout or, for Batik's SVGGraphics2D,
 * drawn as an attributed string. Each constructor copies the text and builds the layout once with
 * the given FontRenderContext. Most methods delegate directly to whatever layout the field
 * currently holds. getJustifiedLayout rebuilds the layout from the stored text and replaces the
 * field, so every later delegating call, equals and hashCode included, reflects the justified
 * layout.
 */
package com.t4l.awt;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.font.TextLayout.CaretPolicy;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Hashtable;
import java.util.Map;

import org.apache.batik.svggen.SVGGraphics2D;

/**
 * This wraps around a TextLayout to provide
 * desired functionality
 *
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class DetailedTextLayout {
	// Copy of the text and its attributes. It is what draw uses on an SVG context, and the source
	// getJustifiedLayout rebuilds from.
	AttributedString string;
	// The current layout, replaced by getJustifiedLayout.
	TextLayout layout;
	// Kept so a rebuilt layout uses the same rendering context and metrics as the first one.
	FontRenderContext frc;
	// Set only by the String constructors and stays null for the iterator constructor.
	String cachedString;
	
	// The same iterator feeds both the copy and the layout. TextLayout rejects zero-length text
	// with an IllegalArgumentException.
	public DetailedTextLayout(AttributedCharacterIterator text, FontRenderContext frc) {
		this.frc = frc;
		this.string = new AttributedString( text );
		this.layout = new TextLayout( text, frc );
	}
	
	// Hashtable rejects null values, so a null font throws NullPointerException here.
	// AttributedString also rejects empty text when given a non-empty attribute map.
	private static AttributedString makeAttributedString(String string, Font font) {
		Map attributes = new Hashtable();
		attributes.put( TextAttribute.FONT, font);
		return new AttributedString(string, attributes);
	}
	// cachedString is assigned after the delegating call because this(...) must come first.
	public DetailedTextLayout(String string, Font font, FontRenderContext frc) {
		this(makeAttributedString(string, font).getIterator(), frc);
		this.cachedString = string;		
	}
	
	public DetailedTextLayout(String string, Map attributes, FontRenderContext frc) {
		this(new AttributedString(string, attributes).getIterator(), frc);
		this.cachedString = string;		
	}
	

	// Returns the live object, so a reference taken before getJustifiedLayout still points to the
	// old, unjustified layout.
	public TextLayout getLayout() { return layout; }
	
	/**
	 * If the graphics context is a SVGGraphics2D context,
	 * then use the attributedString 
	 * @param g2
	 * @param x
	 * @param y
	 */
	public void draw(Graphics2D g2, float x, float y) {
		// The SVG branch draws from the stored text, not from the layout, so justification applied
		// by getJustifiedLayout does not show there. Every SVG draw also prints a line to standard
		// output.
		if (g2 instanceof SVGGraphics2D) {
			System.out.println("Drawing attributed string");
			g2.drawString( string.getIterator(), x, y);
		} else {
			layout.draw(g2, x, y);
		}
	}
	// This overload is picked at compile time only when the argument's static type is TextLayout;
	// otherwise equals(Object) runs.
	public boolean equals(TextLayout tl) {
		return layout.equals(tl);
	}
	// Two DetailedTextLayouts are compared by their layouts; any other object is passed to
	// TextLayout.equals. It is not
	// symmetric with TextLayout.equals.
	public boolean equals(Object obj) {
		if (obj instanceof DetailedTextLayout)
			return layout.equals(((DetailedTextLayout) obj).layout);
		return layout.equals(obj);
	}
	public float getAdvance() {
		return layout.getAdvance();
	}
	public float getAscent() {
		return layout.getAscent();
	}
	public byte getBaseline() {
		return layout.getBaseline();
	}
	public float[] getBaselineOffsets() {
		return layout.getBaselineOffsets();
	}
	public Shape getBlackBoxBounds(int firstEndpoint, int secondEndpoint) {
		return layout.getBlackBoxBounds(firstEndpoint, secondEndpoint);
	}
	public Rectangle2D getBounds() {
		return layout.getBounds();
	}
	public float[] getCaretInfo(TextHitInfo hit) {
		return layout.getCaretInfo(hit);
	}
	public float[] getCaretInfo(TextHitInfo hit, Rectangle2D bounds) {
		return layout.getCaretInfo(hit, bounds);
	}
	public Shape getCaretShape(TextHitInfo hit) {
		return layout.getCaretShape(hit);
	}
	public Shape getCaretShape(TextHitInfo hit, Rectangle2D bounds) {
		return layout.getCaretShape(hit, bounds);
	}
	public Shape[] getCaretShapes(int offset) {
		return layout.getCaretShapes(offset);
	}
	public Shape[] getCaretShapes(int offset, Rectangle2D bounds) {
		return layout.getCaretShapes(offset, bounds);
	}
	public Shape[] getCaretShapes(int offset, Rectangle2D bounds,
			CaretPolicy policy) {
		return layout.getCaretShapes(offset, bounds, policy);
	}
	public int getCharacterCount() {
		return layout.getCharacterCount();
	}
	public byte getCharacterLevel(int i) {
		return layout.getCharacterLevel(i);
	}
	public float getDescent() {
		return layout.getDescent();
	}
	// This mutates this object and returns it rather than a new instance. Any caller holding the
	// same object sees the justified layout from then on, and a repeated call justifies the
	// original text again.
	public DetailedTextLayout getJustifiedLayout(float justificationWidth) {
		// Rebuilding from the stored text rather than calling layout.getJustifiedLayout avoids
		// justifying a layout that was already justified, which TextLayout refuses with an Error.
		// For example, a call with 200 and then with 300 gives text justified to 300 from the
		// original, not from the 200-wide result.
		layout = new TextLayout( string.getIterator(), frc ).getJustifiedLayout(justificationWidth);
		return this;
	}
	public float getLeading() {
		return layout.getLeading();
	}
	public Shape getLogicalHighlightShape(int firstEndpoint, int secondEndpoint) {
		return layout.getLogicalHighlightShape(firstEndpoint, secondEndpoint);
	}
	public Shape getLogicalHighlightShape(int firstEndpoint,
			int secondEndpoint, Rectangle2D bounds) {
		return layout.getLogicalHighlightShape(firstEndpoint, secondEndpoint, bounds);
	}
	public int[] getLogicalRangesForVisualSelection(TextHitInfo firstEndpoint,
			TextHitInfo secondEndpoint) {
		return layout.getLogicalRangesForVisualSelection(firstEndpoint, secondEndpoint);
	}
	public TextHitInfo getNextLeftHit(int offset) {
		return layout.getNextLeftHit(offset);
	}
	public TextHitInfo getNextLeftHit(int offset, CaretPolicy policy) {
		return layout.getNextLeftHit(offset, policy);
	}
	public TextHitInfo getNextLeftHit(TextHitInfo hit) {
		return layout.getNextLeftHit(hit);
	}
	public TextHitInfo getNextRightHit(int offset) {
		return layout.getNextRightHit(offset);
	}
	public TextHitInfo getNextRightHit(int offset, CaretPolicy policy) {
		return layout.getNextRightHit(offset, policy);
	}
	public TextHitInfo getNextRightHit(TextHitInfo hit) {
		return layout.getNextRightHit(hit);
	}
	public Shape getOutline(AffineTransform tx) {
		return layout.getOutline(tx);
	}
	public float getVisibleAdvance() {
		return layout.getVisibleAdvance();
	}
	public Shape getVisualHighlightShape(TextHitInfo firstEndpoint,
			TextHitInfo secondEndpoint) {
		return layout.getVisualHighlightShape(firstEndpoint, secondEndpoint);
	}
	public Shape getVisualHighlightShape(TextHitInfo firstEndpoint,
			TextHitInfo secondEndpoint, Rectangle2D bounds) {
		return layout.getVisualHighlightShape(firstEndpoint, secondEndpoint, bounds);
	}
	public TextHitInfo getVisualOtherHit(TextHitInfo hit) {
		return layout.getVisualOtherHit(hit);
	}
	// Matches equals by hashing only the layout. The hash can therefore change once
	// getJustifiedLayout swaps the layout, which matters for objects already stored as hash keys.
	public int hashCode() {
		return layout.hashCode();
	}
	public TextHitInfo hitTestChar(float x, float y) {
		return layout.hitTestChar(x, y);
	}
	public TextHitInfo hitTestChar(float x, float y, Rectangle2D bounds) {
		return layout.hitTestChar(x, y, bounds);
	}
	public boolean isLeftToRight() {
		return layout.isLeftToRight();
	}
	public boolean isVertical() {
		return layout.isVertical();
	}
	// Describes the layout only; it does not return the text itself.
	public String toString() {
		return layout.toString();
	}
	
	
	
}
