package com.t4l.awt;

import com.t4l.html.HTMLUtils;
import com.t4l.html.StyleSheetManager;
import com.t4l.io.ResourceManager;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.text.ParagraphElement;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 *  StyledTextBox is an aligned text box whose text and styling are kept in a
 *  Paragraph.
 */
public class StyledTextBox extends AlignedTextBox implements Serializable {
	/**
	 *  Place to store the text and text styling information.
	 *
	 */
	Paragraph paragraph = new Paragraph("Add Text Here");

	public Paragraph getParagraph()
	{
		return paragraph;
	}

	public void resolveLinkIDs(VectorSelectableNode rootNode) {
		paragraph.resolveLinkIDs(rootNode);
	}

	public void resolveNavigationLinks(VisualCanvasGroup boundsGroup, VisualCanvas thisCanvas) {
		paragraph.resolveNavigationLinks(boundsGroup, thisCanvas);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		double xMin = bounds.getX();
		double xLen = bounds.getWidth();
		double yMin = bounds.getY();
		double yLen = bounds.getHeight();
		// Written as x, y, width, height even though the locals were read as x, width, y, height;
		// readObject depends on this exact order.
		out.writeDouble(xMin);
		out.writeDouble(yMin);
		out.writeDouble(xLen);
		out.writeDouble(yLen);

		// The four floats and the boolean must stay in this order, which readObject reads back one
		// for one.
		out.writeFloat(getHorizontalAlignment());
		out.writeFloat(getVerticalAlignment());
		out.writeFloat(getHorizontalJustification());
		out.writeFloat(getVerticalJustification());
		out.writeBoolean(isDeleteTextWhenEditingBegins());
		out.writeObject(paragraph);

	}

	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException {
		double xMin = in.readDouble();
		double yMin = in.readDouble();
		double xLen = in.readDouble();
		double yLen = in.readDouble();

		bounds = new Rectangle2D.Double(xMin, yMin, xLen, yLen);

		// These setters also rerun updateParagraphAlignment, which sets the alignment of the
		// paragraph present at this point, before the serialized paragraph is read on the last
		// line.
		setHorizontalAlignment(in.readFloat());
		setVerticalAlignment(in.readFloat());
		setHorizontalJustification(in.readFloat());
		setVerticalJustification(in.readFloat());

		setDeleteTextWhenEditingBegins(in.readBoolean());
		// The paragraph comes last, so the alignment settings above apply to the paragraph held
		// beforehand, and the deserialized paragraph keeps whatever alignment it was saved with.
		paragraph = (Paragraph) in.readObject();
	}
	/**
	 *  Get Hyperlink tagged associated with a point.
	 *
	 *@param  point  the point to look up
	 *@return        The Hyperlink value, or null if no text is at the point
	 */
	public Object getHyperlink(Point2D point) {
		// A null hit means no text lies under the point, so no attribute lookup is attempted.
		LayoutHitInfo info = getLayoutHit(point);
		if (info == null) return null;
		int index = info.index;
		AttributeSet attributeSet = paragraph.getAttributes(index);
		return attributeSet.getAttribute(BasicElement.Hyperlink);
	}

	/**
	 * Get the unstyled text for this object.
	 */
	public synchronized String getText() {
		return paragraph.getText();
	}

	/**
	 * Set the styled text for this object.
	 *
	 * @param  as  The new Attributed String
	 */
	public synchronized void setAttributedString(AttributedString as) {
		if (locked) return;
		// The new paragraph takes no alignment from the old one, unlike setParagraph with
		// keepAlignment set.
		paragraph = new Paragraph(as);
		clearCache();
	}


	/**
	 *  Set the styled text for this object.
	 *
	 * @param  doc  The new document for this object
	 */
	public synchronized void setDocument(Document doc) {
		// Unlike the other setters, this one does not check locked, so a locked box can still be
		// given a new document.
		if (doc == null) {
			throw new NullPointerException("No document was provided.");
		}
		paragraph = new Paragraph(doc);
		clearCache();
	}

	/**
	 *  Set the unstyled text for this object.
	 *
	 * @param  newText  The new text for this object.
	 */
	public synchronized void setText(String newText) {
		if (locked) return;
		paragraph.setText(newText);
		clearCache();
	}

	/**
	 *  Create a document representing this object.
	 *
	 * @param  removeFloats  passed on to the paragraph when creating the document
	 */
	public synchronized DefaultStyledDocument createDocument(boolean removeFloats) {
		return paragraph.createDocument(removeFloats);
	}

	/**
	 *  Compare two StyledTextBox objects for equality.
	 *
	 * @param  obj  The StyledTextBox to compare to this one.
	 * @return      true if the objects are identical, false otherwise.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof StyledTextBox)) return false;
		if (obj == this) return true;
		if (!super.equals(obj)) return false;
		StyledTextBox objT = (StyledTextBox) obj;
		if (!objT.paragraph.equals(paragraph)) return false;
		return true;
	}

	/**
	 *  Constructs a StyledTextBox that is a copy of the specified StyledTextBox.
	 * This object will have the same settings as the copied StyledTextBox as well
	 * as all its styled text runs.
	 *
	 * @param  styledTextBox               The StyledTextBox object to copy
	 */
	public StyledTextBox(StyledTextBox styledTextBox) {
		super(styledTextBox);
		// The paragraph is copied rather than shared, so edits to the copy never reach the source.
		// Passing false keeps the alignment carried by the copied paragraph.
		setParagraph(new Paragraph(styledTextBox.paragraph), false);
		// Bounds are copied into a fresh rectangle so that the two boxes never share one mutable
		// bounds object.
		bounds = new Rectangle2D.Float();
		bounds.setRect(styledTextBox.bounds);
		setEditing(styledTextBox.isEditing());
		setSelection(
			styledTextBox.getSelectionStart(),
			styledTextBox.getSelectionEnd());
		deleteTextWhenEditingBegins = styledTextBox.deleteTextWhenEditingBegins;
	}

	/**
	 * Safely sets the paragraph for this object.  It also preserves the alignment
	 * of the last paragraph if keepAlignment is set.
	 */
	private void setParagraph(Paragraph para, boolean keepAlignment) {
		// centered unless there is an old paragraph to take the alignment from
		int oldAlignment = 1;
		if (paragraph != null) {
			oldAlignment = paragraph.getAlignment();
		}
		paragraph = para;
		if (keepAlignment)
			paragraph.setAlignment(oldAlignment);
		clearCache();
	}

	public StyledTextBox() {}

	/**
	 *  Creates a new Object that is a copy of this Object.
	 *
	 *@return    the cloned Object
	 */
	public Object clone() {
		return new StyledTextBox(this);
	}

	/**
	 *  Create an attributed string representing the current contents of the
	 * paragraph for this object.
	 *
	 * @return    The attributed string for this object
	 */
	public synchronized AttributedString createAttributedString() {
		return paragraph.createAttributedString(0, getTextLength());
	}

	/**
	 *  clearCache erases the cached attributed string.
	 *
	 */
	protected synchronized void clearCache() {
		// The local cache is cleared before the superclass cache, and every text or attribute
		// change ends with this call so the next getAttributedString rebuilds its result.
		cachedString = null;
		super.clearCache();
	}

	/**
	 *  This saves the last attributed string created to speed up subsequent
	 * redraws.
	 *
	 */
	protected AttributedString cachedString = null;

	/**
	 *  Gets a cached copy of the attributed string which should be used for text
	 * rendering.
	 *
	 */
	public synchronized AttributedString getAttributedString() {
		// The cached string is built lazily and reused until clearCache runs, so any code that
		// edits the paragraph without calling clearCache leaves stale text for rendering.
		if (cachedString == null)
			cachedString = createAttributedString();
		return cachedString;
	}

	/**
	 *  Determine how many characters are in an object.
	 *
	 * @return    The length of the data for this string, in characters.
	 */
	public synchronized int getTextLength() {
		return paragraph.getLength();
	}

	/**
	 * Set attributes for a range of text.
	 *
	 * @param  start             The character position at which the new
	 *      attributes should start.
	 * @param  end               The character position at which the new
	 *      attributes should end.
	 * @param  background        The new background paint.
	 * @param  foreground        The new foreground paint.
	 * @param  fontFamily        the new font family
	 * @param  fontSize          The new font size.
	 * @param  transform         the new transform
	 * @param  link              the new hyperlink
	 */
	public synchronized void setAttributes(int start, int end, Paint background,
		Paint foreground, String fontFamily, float fontSize, Boolean bold,
		Boolean italic,Boolean subscript, Boolean superscript,Boolean strikeThrough, Boolean underline,
		AffineTransform transform, Object link) {
		if (locked)
			return;
		paragraph.setAttributes(start, end, background, foreground,
			fontFamily, fontSize, bold,
			italic, subscript, superscript, strikeThrough, underline,
			transform, link);
		clearCache();
	}

	/**
	 * Set attributes for a range of text.
	 *
	 * @param  start             The character position at which the new
	 *      attributes should start.
	 * @param  end               The character position at which the new
	 *      attributes should end.
	 * @param  attributes the new attributes
	 */
	public synchronized void setAttributes(
		int start,
		int end,
		AttributeSet attributes) {
		if (locked)
			return;
		paragraph.setAttributes(start, end, attributes);
		clearCache();
	}

	/**
	 *  Gets a string for this object.  Primarily used for debugging.
	 *
	 *@return    string for this object
	 */
	public String toString() {
		return "StyledTextBox[paragraph="+paragraph+"]";
	}

	public synchronized AttributeSet getAttributes() {
		// With no selection, the attributes come from the first character.
		if (selection1 == -1)
			return getAttributes(0);
		// For a caret with no range, the attributes come from the character before the caret, so
		// typing continues the preceding style. At position 0 there is no preceding character, so
		// the first one is used.
		if (selection2 == -1) {
			if (selection1 == 0)
				return getAttributes(0);
			else
				return getAttributes(selection1 -1);
		}
		// When a range starts at the end of the text, the last character is used, since no
		// character exists at that offset.
		if (selection1 == getTextLength() && selection1 > 0)
			return getAttributes(selection1-1);
		else
			return getAttributes(selection1);
	}

	/**
	 * setEditing sets this object into or out of editing mode.
	 */
	public boolean setEditing(boolean newEdit) {
		// use the attributes from the last character to set defaultCursorSize
		AttributeSet attributes = new SimpleAttributeSet(getAttributes(Math.max(0,getTextLength()-1)));
		if (attributes.isDefined(BasicElement.FontSize)) {
			defaultCursorSize =
				((Number) attributes.getAttribute(BasicElement.FontSize)).floatValue();
		}
		int textLength = getTextLength();
		boolean returnValue = super.setEditing(newEdit);
		// If the text length changed, for example when text is deleted as editing begins, the
		// saved attributes are reapplied at offset 0 so new typing keeps the old style.
		if (getTextLength() != textLength)
			setAttributes(0, 0, attributes);
		return returnValue;
	}
	/**
	 * Get the attributes at the given offset.
	 *
	 */
	public synchronized AttributeSet getAttributes(int offsetIndex) {
		return paragraph.getAttributes(offsetIndex);
	}

	/**
	 * Translate an object by the specified adjustments.  This method moves
	 * an object by adjusting its bounds and its paragraph.
	 *
	 * @param  dx  the distance to move in the horizontal direction
	 * @param  dy  the distance to move in the vertical direction
	 */
	public void translate(double dx, double dy) {

		bounds = (Rectangle2D) MiscAWT.translate(bounds, dx, dy);
		if (this.paragraph.translate(dx, dy)) {
			clearCache();
		}
	}

	public void prepForSVG(Rectangle2D canvasBounds) {
		paragraph.prepForSVG(canvasBounds);
		clearCache();
	}

	public void restoreFromSVG() {
		paragraph.restoreFromSVG();
		clearCache();
	}

	/**
	 * Add an attribute name and value over a given text range.
	 */
	public synchronized void addAttribute(Object name, Object value, int start, int end) {
		paragraph.addAttribute(name, value, start, end);
		clearCache();
	}
	/**
	 *  insert inserts a string at the current insertion point.
	 *
	 */
	public synchronized void insert(AttributedString astring) {
		AttributedCharacterIterator iterator = astring.getIterator();
		char c = iterator.first();
		while (c != AttributedCharacterIterator.DONE) {
			insert(c);
			Map map=iterator.getAttributes();
			Set set=map.keySet();
			Iterator keys=set.iterator();
			while (keys.hasNext()) {
				Object object = keys.next() ;
				// Each character goes in at the caret, which then moves one place right, so
				// selection1 - 1 to selection1 covers exactly the character just inserted.
				addAttribute(object, map.get(object), selection1 -1, selection1 );
			}
			c = iterator.next();
		}
		clearCache();
	}

	/**
	 *  insert a paragraph at the current insertion point.
	 *
	 */
	public synchronized void insert(Paragraph paragraph) {
		if (selection1 == -1) {
			setSelection(getTextLength(), -1);
		} else {
			if (selection2 != -1) {
				// A selected range is deleted first. Its lower end becomes the insertion point,
				// and selection2 is set straight to -2.
				delete(Math.min(selection1,selection2), Math.max(selection1,selection2));
				selection1 = Math.min(selection1,selection2);
				selection2 = -2;
			}
		}
		this.paragraph.insert(paragraph,selection1);
		// After the insert, the caret sits just past the inserted text.
		setSelection(selection1 + paragraph.getLength(), -1);
		clearCache();
	}

	/**
	 *  insert inserts a string at the current insertion point.
	 */
	public synchronized void insert(String string) {
		for (int i=0;i<string.length();i++)
		insert(string.charAt(i));
	}

	/**
	 *  Sets the horizontalAlignment attribute of the AlignedTextBox
	 * object
	 *
	 *@param  alignment  The new horizontalAlignment value
	 */
	public synchronized void setHorizontalAlignment(float alignment) {
		super.setHorizontalAlignment(alignment);
		updateParagraphAlignment();
	}

	/**
	 *  Sets the horizontalJustification attribute of the AlignedTextBox
	 * object
	 *
	 *@param  justification  The new horizontalJustification value
	 */
	public synchronized void setHorizontalJustification(float justification) {
		super.setHorizontalJustification(justification);
		updateParagraphAlignment();
	}

	/**
	 * Sets the alignment attribute of the StyledTextBox object
	 *
	 * @param  alignment  The new alignment value
	 */
	public synchronized boolean setAlignment(int alignment) {
		boolean returnValue = super.setAlignment(alignment);
		updateParagraphAlignment();
		return returnValue;
	}

	/**
	 * If the horizontal justification and alignment is set, set the paragraph
	 * accordingly.
	 */
	private void updateParagraphAlignment() {
		// A paragraph is created here if none exists, because super setters can run this before
		// the field is set.
		if (paragraph == null)
			setParagraph(new Paragraph(), false);
		float alignment = getHorizontalAlignment();
		float justAlignment = getHorizontalJustification();

		// paragraph alignment: 0 left, 1 center, 2 right, 3 justified
		if (justAlignment > .5)
			paragraph.setAlignment(StyleConstants.ALIGN_JUSTIFIED);
		else {
			if (alignment < .25)
				paragraph.setAlignment(StyleConstants.ALIGN_LEFT);
			else
				if (alignment < .75)
					paragraph.setAlignment(StyleConstants.ALIGN_CENTER);
				else
					paragraph.setAlignment(StyleConstants.ALIGN_RIGHT);
		}
	}

	/**
	 *  insert inserts a character at the current insertion point.
	 *
	 */
	public synchronized void insert(char c) {
		if (locked)
			return;
		if (selection1 != -1) {
			if (selection2 == -1) {
				insert(selection1, c);
				setSelection(selection1 + 1, -1);
			} else {
				// delete() leaves selection1 as the insertion point and clears selection2, so the
				// character replaces the selected range.
				delete();
				insert(selection1, c);
				setSelection(selection1 + 1, -1);
			}
		} else {
			// With no caret, the text is appended: the caret moves to the end, and the recursive
			// call then takes the branch with a caret set.
			setSelection(getTextLength(), -1);
			insert(c);
		}
	}

	/**
	 *  delete deletes the currently selected string.
	 *
	 */
	public synchronized boolean delete() {
		if (locked)
			return false;
		if (selection1 == -1) {
			// With no caret, the caret is moved to the end, so the recursive call deletes the last
			// character like a backspace.
			setSelection(getTextLength(), -1);
			return delete();
		}
		if (selection2 == -1) {
			// A backspace at position 0 has nothing to delete and returns false.
			if (selection1 > 0) {
				delete(selection1 -1, selection1);
				setSelection(selection1 - 1, -1);
				return true;
			} else
				return false;
		}
		delete(Math.min(selection1, selection2), Math.max(selection1, selection2));
		setSelection(Math.min(selection1, selection2), -1);
		return true;
	}

	/**
	 *  insert inserts a string at the specified character position.
	 *
	 */
	public synchronized void insert(int position, String string) {
		if (locked)
			return;
		paragraph.insert(position, string);
		clearCache();
	}

	/**
	 *  insert inserts a character at the specified character position.
	 *
	 */
	public synchronized void insert(int position, char c) {
		if (locked)
			return;
		paragraph.insert(position, c);
		clearCache();
	}
	/**
	 *  delete deletes the string from start to end.
	 *
	 * @param  start  The beginning character position to delete.
	 * @param  end    The ending character position to delete.
	 */
	public synchronized void delete(int start, int end) {
		if (locked)
			return;
		paragraph.delete(start, end);
		clearCache();
	}
	/**
	 * Export this object as HTML.  This method will write to output
	 * without trying to close output.
	 */
	public void exportHTML(
		BufferedWriter output,
		String prefix,
		StyleSheetManager styleSheetManager,
		ResourceManager resourceManager)
		throws IOException {
		// The data structure is collapsed first so that each element is one styled run, and every
		// run becomes a single span.
		paragraph.collapseDataStructure();
		ParagraphElement paragraphElement =
			(ParagraphElement) paragraph.getElement();
		String string = getText();
		Integer alignment = new Integer(getAlignment());
		output.write(prefix + "\t");
		int length = paragraphElement.getElementCount();
		for (int elementNumber = 0; elementNumber < length; elementNumber++) {
			BasicElement basicElement =
				(BasicElement) paragraphElement.getElement(elementNumber);

			SimpleAttributeSet attributeSet =
				(SimpleAttributeSet) basicElement.getAttributes();
			int start = basicElement.getStartOffset();
			int end = basicElement.getEndOffset();

			// Runs that start at or past the end of the text are skipped, and end is clamped to
			// the text length. A trailing run whose end offset passes the text, such as a final
			// newline element, would otherwise fail substring.
			if (start < string.length()) {
				if (end > string.length())
					end = string.length();

				// get the style class name for these attributes
				String style = styleSheetManager.add(attributeSet);
				String text = null;
				try {
					text = string.substring(start, end);
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				String htmlCode = HTMLUtils.encode(text);
				Object hyperLinkObject =
					attributeSet.getAttribute(BasicElement.Hyperlink);
				String hyperlink = null;
				// Null links and empty-string links both produce no anchor. formatLinking supplies
				// the opening tag, which is then closed after the text.
				if (hyperLinkObject != null && !hyperLinkObject.equals("")) {
					hyperlink = HTMLUtils.formatLinking(hyperLinkObject, resourceManager);
				}
				if (htmlCode != null) {
					output.write("<span class=\"" + style + "\">");
					if (hyperlink != null) {
						output.write(hyperlink);
					}
					if (hyperlink != null)
						output.write(htmlCode + "</a>");
					else
						output.write(htmlCode);
					output.write("</span>");
				}
			}
			// Each element gets its own output line, even when it produced no span.
			output.write("\n");
		}
	}

	/**
	 * Cache the characteristics of this object for faster reproduction later.
	 */
	public void cache() {
		paragraph.cache();
	}

	/**
	 * Forget about cached characteristics of this object.
	 */
	public void uncache() {
		paragraph.uncache();
	}

	/**
	 * Returns true if the paragraph for this object has fancy fills.
	 */
	public boolean hasFancyFills() {
		return paragraph.hasFancyFills();
	}

	/**
	 * Makes the paragraph of this object web safe.
	 */
	public void makeWebSafe() {
		paragraph.makeWebSafe();
		clearCache();
	}
	/**
	 * Returns the links of the given class found in the paragraph.
	 */
	public Object[] getLinks(Class classLink) {
		return paragraph.getLinks(classLink);
	}

}
