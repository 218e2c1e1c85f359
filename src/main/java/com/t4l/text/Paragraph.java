/*
 * Holds one paragraph of styled text as a plain string plus a ParagraphElement tree, which carries
 * paragraph-level attributes such as alignment and one child BasicElement per attribute run. Text
 * edits change the string and then pass the same offsets and lengths to the element, so run
 * offsets stay in step with the text. The paragraph can be built from or turned into a Swing
 * Document or an AttributedString, copied, spliced, and saved as RTF or HTML. Nearly every method
 * creates an empty ParagraphElement first when the element is null.
 */
package com.t4l.text;

import com.t4l.awt.MiscAWT;
import com.t4l.html.Links;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Enumeration;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.rtf.RTFEditorKit;

public class Paragraph implements Serializable {
	/**
	 * Offsets given to this element are positions in string; its own attributes hold
	 * paragraph-wide values, and its children hold the runs.
	 */
	protected ParagraphElement element;
	protected String string = "";

	public String getText() {
		return string;
	}
	/**
	 * Custom serialization writes only string and then element; readObject must read them back in
	 * this order, and the editor-kit fields are left null for save to fetch again.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(string);
		out.writeObject(element);
	}
	/**
	 * Replaces hyperlinks stored as numeric IDs with the objects those IDs
	 * refer to under the given root; IDs that cannot be found are kept.
	 */
	public void resolveLinkIDs(VectorSelectableNode root) {
		// Only the direct children of element are scanned. A Hyperlink value that is a Number is
		// treated as an object ID: a link of 42 becomes root.getObjectID(42), or stays 42 when
		// that lookup returns null.
		Element el = element;
		for (int i = 0; i <el.getElementCount();i++) {
			BasicElement e = (BasicElement)el.getElement(i);
			AttributeSet a = e.getAttributes();
			if (a.isDefined(BasicElement.Hyperlink) && a instanceof javax.swing.text.MutableAttributeSet && a.getAttribute(BasicElement.Hyperlink) instanceof Number) {
					MutableAttributeSet m = (MutableAttributeSet)a;
					Number nr = (Number)m.getAttribute(BasicElement.Hyperlink);
					Object link = nr;
					Object obj = root.getObjectID(nr.longValue());
					if (obj != null)
						link = obj;
					e.addAttribute(BasicElement.Hyperlink,link);

				
			}
		}
	}
	
	/** replaces next/previous/first/last navigation links with the matching canvas of the group */
	public void resolveNavigationLinks(VisualCanvasGroup group, VisualCanvas c) {
		// Any link equal to one of the four Links constants becomes a canvas relative to c in the
		// group; all other link values are written back unchanged.
		Element el = element;
		for (int i = 0; i <el.getElementCount();i++) {
			BasicElement e = (BasicElement)el.getElement(i);
			AttributeSet a = e.getAttributes();
			if (a.isDefined(BasicElement.Hyperlink) && a instanceof MutableAttributeSet) {
					MutableAttributeSet m = (MutableAttributeSet)a;
					Object link = m.getAttribute(BasicElement.Hyperlink);
					if (link.equals(Links.LINK_NEXT))
						link = group.getNextCanvas(c);
					else if (link.equals(Links.LINK_PREVIOUS))
						link = group.getPreviousCanvas(c);
					else if (link.equals(Links.LINK_FIRST))
						link = group.getFirstCanvas();
					else if (link.equals(Links.LINK_LAST))
						link = group.getLastCanvas();
					e.addAttribute(BasicElement.Hyperlink,link);					
			}
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		string = (String)in.readObject();
		element = (ParagraphElement)in.readObject();
	}
	public String toString() {
	 // Yields text like ParagraphElement[ string: "Hi" attributes=...], with the element's own
	 // toString after attributes=.
	 return new StringBuffer("ParagraphElement[ string: \"").append(string).append("\" attributes=").append(element).append("]").toString();
	}
	
	
	public Paragraph(Document doc) {
		// Rejected here because setDocument calls methods on doc straight away.
		if (doc == null) {
			throw new NullPointerException("No document was provided.");
		}
		setDocument(doc);
	}
	/**
	 * Copies all of the document's text, then merges each top-level paragraph's attributes into
	 * element and adds one BasicElement per child of that paragraph. An existing element is
	 * reused, and none of its children are removed first.
	 */
	public void setDocument(Document doc) {
		if (element == null) {
			element = new ParagraphElement();
		}
		try {
			setText(doc.getText(0,doc.getLength()));
		}
		catch (BadLocationException e) {
			// Reading from 0 to getLength is in range, so the checked exception is not expected
			// and is rethrown unchecked.
			throw new IllegalArgumentException("Somehow a BadLocationException was thrown when I tried to fetch the text from (0,doc.getLength()).");
		}
		Element root = doc.getDefaultRootElement();
		for (int i = 0; i <root.getElementCount();i++) {
			Element p = root.getElement(i);
			element.addAttributes(p.getAttributes());
			for (int j = 0;j < p.getElementCount();j++) {
				Element youngun = p.getElement(j);
				BasicElement myElement = new BasicElement(youngun);
				element.add(myElement);
			
			}
		}
	}
	/* converting to a string */
	public static String toString(AttributeSet s) {
		// Builds {"name"=value, ...} from every attribute name; for bold=true and size=12 this
		// gives {"bold"=true, "size"=12}, and an empty set gives {}.
		String t = "{";
		Enumeration e = s.getAttributeNames();
		while (e.hasMoreElements()) {
			Object obj = e.nextElement();
			String		name =obj.toString();
			t = new StringBuffer(t).append("\"").append(name).append("\"=").append(s.getAttribute(obj)).append(", ").toString();
		}
		if (t.endsWith(", ")) {
			t = t.substring(0,t.length() - 2);
		}
		t = new StringBuffer(t).append("}").toString();
		return t;
	}

	public Paragraph() {
		this("");
	}
	//if you just create a paragraph with a string, you're not going to get alignment, but...
	public Paragraph(AttributedString s) {
		// Element starts null and is created by the first setAttributes call. The loop visits each
		// run of identical attributes: for "abCD" with only CD bold, it calls setAttributes for
		// 0..2 and then 2..4, and setIndex jumps to each run limit. An empty string runs no
		// iterations.
		String s2 = MiscAWT.getString(s);
		setText(s2);
		AttributedCharacterIterator i = s.getIterator();
		int end = i.getEndIndex();
		while (i.getIndex() < end) {
			int endOfRun = i.getRunLimit();
			Map map = i.getAttributes();
			setAttributes(map,i.getIndex(),endOfRun);
			//move on...
			i.setIndex(endOfRun);
		}
	}
	public Paragraph(String s) {
		setText(s);
		element = new ParagraphElement();
	}
	public void setAttributes(Map attributes,int startOffset,int endOffset) {
				if (element == null) {
			element = new ParagraphElement();
		}
		element.setAttributes(attributes,startOffset,endOffset);
	}
	/** translates this paragraph by the specified amount in the x and y axes */
	public  boolean translate(double dx, double dy){
		// Returns whatever the element's translate reports.
		if (element == null) {
			element = new ParagraphElement();
		}
		return element.translate(dx,dy);
	}

	public void prepForSVG(java.awt.geom.Rectangle2D r) {
		if (element == null) {
			element = new ParagraphElement();
		}
		element.prepForSVG(r);
	}
	public void restoreFromSVG() {
				if (element == null) {
			element = new ParagraphElement();
		}
		element.restoreFromSVG();
	}
	/** create the document */
	public DefaultStyledDocument createDocument(boolean removeFloats) {
		// The whole text goes in first with empty attributes, and then the element applies its
		// runs and paragraph attributes to d. If the insert fails, the trace is printed and the
		// element is still applied.
		if (element == null) {
			element = new ParagraphElement();
		}
		DefaultStyledDocument d = new DefaultStyledDocument();
		try {
			d.insertString(0,string,new SimpleAttributeSet());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		element.createDocument(d,removeFloats);
		return d;
	}
	public synchronized void setAlignment(int i) {
		if (element == null) {
			element = new ParagraphElement();
		}
		// Stored as an Integer on the paragraph-level element, not on a run.
		element.addAttribute(StyleConstants.Alignment,new Integer(i));
	}
	public synchronized int getAlignment() {
		if (element == null) {
			element = new ParagraphElement();
		}
		// An unset alignment reads as ALIGN_CENTER.
		Object obj = element.getAttribute(StyleConstants.Alignment);
		if (obj ==null) {
			return StyleConstants.ALIGN_CENTER;
		}
		else {
			return ((Integer)obj).intValue();
		}
	}
	public synchronized AttributeSet getAttributes(int index) {
		if (element == null) {
			element = new ParagraphElement();
		}
		return element.getAttributes(index);
	}
	public int getAttributeCount() {
		if (element == null) {
			element = new ParagraphElement();
		}
		// Counts the element's children, which are the runs, not the attribute names.
		return element.getElementCount();
	}
	public Element getElement() {
		if (element == null) {
			element = new ParagraphElement();
		}
		// Returns the live element, so changes made through it alter this paragraph.
		return element;
	}
	public synchronized void setText(String s) {
		// Only the text is replaced. Run offsets are not adjusted, so a caller that changes the
		// length must fix the attributes itself.
		string = s;
	}
	public boolean equals(Object obj) {
		if (!(obj instanceof Paragraph)) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		Paragraph p = (Paragraph)obj;
		// As a side effect, equals may give either paragraph a new empty element.
		if (element == null) {
			element = new ParagraphElement();
		}
		if (p.element == null) {
			p.element = new ParagraphElement();
		}

		if (!p.string.equals(string)) {
			return false;
		}
		if (!p.element.equals(element)) {
			return false;
		}
		// Because getAlignment defaults, an unset alignment compares as ALIGN_CENTER.
		if (getAlignment() != p.getAlignment()) {
			return false;
		}
		return true;
	}
	
	/* paragraph constructors */
	public Paragraph(Paragraph p) {
		string = p.string;
		if (p.element == null) {
			p.element = new ParagraphElement();
		}
		// The element is copied through ParagraphElement's copy constructor, and alignment is set
		// again afterward.
		element = new ParagraphElement(p.element);
		setAlignment(p.getAlignment());
	}
	public Paragraph(Paragraph p1, Paragraph p2) {
		this(p1);
		append(p2);
	}
	public void insert(Paragraph p, int index) {
		// Accepts 0 through length inclusive. Putting "XY" at 2 into "abcd" gives "abXYcd" and
		// calls element.insert(p.element, 2, 2).
		if (index < 0) {
			throw new IllegalArgumentException(new StringBuffer("The index should not be less than zero.  (").append(index).append("<0)").toString());
		}
		if (index > string.length()) {
			throw new IllegalArgumentException(new StringBuffer("The index should not be greater than the length of the text.  (").append(index).append(">").append(string.length()).append(")").toString());
		}
		string = new StringBuffer(string.substring(0,index)).append(p.string).append(string.substring(index)).toString();
		if (element == null) {
			element = new ParagraphElement();
		}
		if (p.element == null) {
			p.element = new ParagraphElement();
		}
		element.insert(p.element,index,p.string.length());
	}
	public void append(Paragraph p) {
		if (element == null) {
			element = new ParagraphElement();
		}
		if (p.element == null) {
			p.element = new ParagraphElement();
		}
		// Receives the old length before string grows, because that is where p's runs begin; for
		// "ab" plus "cd" the offset is 2.
		element.append(p.element,string.length());
		String string = this.string;

		this.string = new StringBuffer(string).append(p.string).toString();
	}
	public Paragraph(Paragraph p, int index1, int index2) {
		// index1 is inclusive and index2 exclusive. An out-of-range pair throws from substring
		// before any element is built.
		string = p.string.substring(index1,index2);
		if (p.element == null) {
			p.element = new ParagraphElement();
		}
		element = new ParagraphElement(p.element,index1,index2);
		setAlignment(p.getAlignment());
	}
	public Object clone() {
		// Deep-copies through the copy constructor.
		return new Paragraph(this);
	}
	public synchronized int getLength() {
		return (string.length());
	}
	public synchronized void setAttributes(int startOffset, int endOffset, java.awt.Paint background, java.awt.Paint foreground, String fontName, float fontSize, Boolean bold, Boolean italic,Boolean subScript,Boolean superScript,Boolean strikeThrough,Boolean underlined,java.awt.geom.AffineTransform transform, Object link) {
		if (element == null) {
			element = new ParagraphElement();
		}
		element.setAttributes(startOffset,endOffset,background,foreground,fontName,fontSize,bold,italic,subScript,superScript,strikeThrough,underlined,transform,link);
	}
	public synchronized void setAttributes(int startOffset, int endOffset,  AttributeSet set) {
		if (element == null) {
			element = new ParagraphElement();
		}
		// The attribute set goes before the offsets in the element's signature.
		element.setAttributes(set,startOffset,endOffset);
	}
	public synchronized void addAttribute(Object name, Object value, int startOffset, int endOffset) {
		if (element == null) {
			element = new ParagraphElement();
		}
		element.addAttribute(name,value,startOffset,endOffset);
	}
	public synchronized void insert(int index, String s) {
		if (element == null) {
			element = new ParagraphElement();
		}
		// No range check is made here, so a bad index throws from substring. Putting "Z" at 1 into
		// "abc" gives "aZbc", and expand(1, 1) shifts the later runs.
		string = new StringBuffer(string.substring(0,index)).append(s).append(string.substring(index,string.length())).toString();
		element.expand(index,s.length());
	}
	public synchronized void insert(int index, char c) {
		if (element == null) {
			element = new ParagraphElement();
		}
		string = new StringBuffer(string.substring(0,index)).append(c).append(string.substring(index,string.length())).toString();
		// Same as the string insert with a length of one.
		element.expand(index,1);
	}

	/**
	 * Fetched lazily in save; they are not written by writeObject.
	 */
	RTFEditorKit RTFKit;
	HTMLEditorKit HTMLKit;
	/**
	 * Writes the whole text, with its attributes, to a fixed file at the filesystem root, as RTF
	 * when the flag is true and HTML otherwise. Any exception prints a trace and returns false.
	 */
	public boolean save(boolean RTFFormat) {
		if (RTFKit ==null) {
			RTFKit = MiscAWT.getRTFEditorKit();
		}
		if (HTMLKit == null) {
			HTMLKit = MiscAWT.getHTMLEditorKit();
		}
		try {
			File file = new File(RTFFormat ? "/untitled.rtf" : "/untitled.html");
			file.createNewFile();
			if (RTFFormat)
				RTFKit.write(new FileOutputStream(file),createDocument(false),0,string.length());
			else
				HTMLKit.write(new FileOutputStream(file),createDocument(false),0,string.length());
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	public synchronized void delete(int start, int end) {
		if (element == null) {
			element = new ParagraphElement();		
		}
		// start is inclusive and end exclusive: delete(1, 3) on "abcdef" leaves "adef", and the
		// element drops the same range.
		string = new StringBuffer(string.substring(0,start)).append(string.substring(end,string.length())).toString();
			element.delete(start,end);
	}
	public synchronized java.text.AttributedString createAttributedString() {
		if (element == null) {
			element = new ParagraphElement();
		}
		// Passing -1 for both ends means no selection range.
		return element.createAttributedString(string,-1,-1);
	}
	public synchronized java.text.AttributedString createAttributedString(int selectionStart,int selectionEnd) {
		if (element == null) {
			element = new ParagraphElement();
		}
		return element.createAttributedString(string,selectionStart,selectionEnd);
	}
	public void cache() {
		if (element == null) {
			element = new ParagraphElement();
		}
		element.cache();
	}
	public void uncache() {
		if (element == null) {
			element = new ParagraphElement();
		}
		element.uncache();
	}
	public boolean hasFancyFills() {
		if (element == null) {
			element = new ParagraphElement();
		}
		return element.hasFancyFills();
	}
	public void makeWebSafe() {
		if (element == null) {
			element = new ParagraphElement();
		}
		element.makeWebSafe();
	}
	public void collapseDataStructure() {
		if (element == null) {
			element = new ParagraphElement();
		}
		element.collapseDataStructure();
	}
	public Object[] getLinks(Class c) {
		throw new Error("Unresolved compilation problem: \n\tThe method getAllLinks(Class) is undefined for the type ParagraphElement\n");
	}
}
