/*
 * Keeps a paragraph's character styling as an ordered Vector of BasicElement runs, each spanning
 * startOffset to endOffset with its own attributes, plus a separate paragraph-level attribute set.
 * Most edits first call guaranteeElementAt so that a run boundary falls exactly on an offset. They
 * then change the attributes or offsets of the runs between two such boundaries, and
 * collapseDataStructure later merges touching runs whose attributes are equal. insert, append,
 * expand and delete shift run offsets as text changes. The styling is read back out through
 * createAttributedString or createDocument, and most run edits lock on the children Vector.
 */
package com.t4l.text;

import com.t4l.awt.CachingTexturePaint;
import com.t4l.error.ErrorManager;
import com.t4l.swing.FontChooser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.AttributedString;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class ParagraphElement
		extends ParentElement
		implements Serializable{

	/**
	 * This is the one key that addAttribute(Object, Object) stores on the paragraph itself rather
	 * than on its runs.
	 */
	public static final Object     Alignment      = StyleConstants.Alignment;





	/**
	 * Paragraph-level attributes, kept apart from the runs; equals compares them and getAttributes
	 * hands out a copy.
	 */
	SimpleAttributeSet attributes = new
					SimpleAttributeSet();


	/**
	 * Writes the paragraph attribute set as one object, which readObject must read back in the
	 * same position.
	 */
	private void writeObject(ObjectOutputStream objectOutputStream)
			throws IOException {

		objectOutputStream.writeObject(attributes);
	}


	private void readObject(ObjectInputStream objectInputStream)
			throws IOException, ClassNotFoundException {

		attributes = (SimpleAttributeSet)objectInputStream.readObject();
	}





	/**
	 * With no runs, the offsets are fixed at 0 and 1073741823, the same end that
	 * guaranteeElementAt gives the last run it creates.
	 */
	public int getStartOffset(){ if (children.size() == 0) return 0;
								 return super.getStartOffset();}

	public int getEndOffset(){ if (children.size() == 0) return Math.abs(1073741823);
								 return super.getEndOffset();}



	public String toString(){

		return new StringBuffer(

				"ParagraphElement[ startOffset=").append(getStartOffset())
		.append(" endOffset=").append(getEndOffset())
		.append(" attributes=").append(attributes)
		.append(" children=").append(getChildString())
		.append("]").toString();
	}



	/**
	 * Splits at index so that a run begins there, which can add a run. Example: the single run
	 * 0..1073741823 with index 5 becomes 0..5 and 5..1073741823, and the attributes of the second
	 * run are returned.
	 */
	public AttributeSet getAttributes(int index){

		int k = guaranteeElementAt(index);
		return getElement(k).getAttributes();

	}



	public boolean equals(Object obj){

		if (!(obj instanceof ParagraphElement)) return false;
		if (obj == this) return true;

		ParagraphElement p = (ParagraphElement)obj;

		// The cheap checks come first: paragraph attributes and overall offsets, then a run-by-run
		// comparison.
		if (!p.attributes.equals(attributes)) return false;
		if (getStartOffset() != p.getStartOffset()) return false;
		if (getEndOffset() != p.getEndOffset()) return false;

		// Runs are merged first so that equal text with different split points compares equal.
		// These calls change both this paragraph and p.
		collapseDataStructure();
		p.collapseDataStructure();
		if (getElementCount() !=
						p.getElementCount()) return false;
		for (int a=0; a < getElementCount(); a++){
			if (!getElement(a).
							equals(p.getElement(a)))
				return false;
		}
		return true;
	}



	/**
	 * Walks the runs once and folds each run into the one before it when the two touch and have
	 * equal attributes. Example: 0..3{bold}, 3..7{bold}, 7..9{} becomes 0..7{bold}, 7..9{}.
	 */
	public void collapseDataStructure(){

		if (children == null) return;
		if (children.size() == 0) return;

		int a=1;
		BasicElement prev = (BasicElement)children.get(0);
		while (a < children.size()){

			BasicElement current = (BasicElement)children.get(a);

			// Runs merge only when they touch exactly; a gap between two equal runs keeps them
			// separate.
			if (prev.attributes.equals(current.attributes) && (prev.endOffset == current.startOffset)){

				//merge the adjacent run into prev and look at the next one
				prev.endOffset = current.endOffset;
				children.remove(a);
				// a is not advanced, because the following run has shifted into slot a and must be
				// compared with the grown prev.
				continue;
			}
			prev = current;
			a++;
		}
	}



	public ParagraphElement(){

		this("Paragraph");
	}



	/**
	 * Starts with no runs; the first offset-based call builds them through guaranteeElementAt.
	 */
	public ParagraphElement(String name){

		super(name);
		children = new Vector();

	}



	/**
	 * Copies the paragraph attributes and adds BasicElement.clone() of each of e's runs, in order.
	 */
	public ParagraphElement(ParagraphElement e){

		super(e.name);

		attributes.addAttributes(e.attributes);
		children = new Vector();
		for (int a=0; a < e.children.size(); a++){
			BasicElement e2 = (BasicElement)e.children.get(a);

			children.add(e2.clone());
		}





	}



	/**
	 * Builds the styling of e between index1 and index2, shifted so that index1 becomes 0. Each
	 * run is clamped into [index1, index2], and runs that clamp to zero width are dropped.
	 * Example: with index1=5 and index2=8, run 2..10 becomes 0..3, and run 10..20 clamps to 8..8
	 * and is dropped.
	 */
	public ParagraphElement(ParagraphElement e, int index1, int index2){

		super(e.name);

		attributes.addAttributes(e.attributes);
		children = new Vector();
		for (int a=0; a < e.children.size(); a++){
			BasicElement e2 = (BasicElement)e.children.get(a);

			int i1 = Math.min(Math.max(e2.startOffset, index1), index2);
			int i2 = Math.min(Math.max(e2.endOffset, index1), index2);

			if (i1 != i2){

				BasicElement newGuy = (BasicElement)e2.clone();
				newGuy.startOffset = (i1 - index1);
				newGuy.endOffset = (i2 - index1);
				children.add(newGuy);
			}
		}
	}



	/**
	 * Applies each entry through addAttribute over the range. A key whose assignment throws is
	 * logged to System.err and returned, while the remaining keys are still applied; an empty
	 * array means every key was applied.
	 */
	public Object[] setAttributes(Map attributes, int startOffset,
								  int endOffset){

		Vector v = null;

		Iterator i = attributes.keySet().iterator();
		while (i.hasNext()){
			Object key = i.next();
			try{

				addAttribute(key, attributes.get(key), startOffset, endOffset);
			}
			catch (Throwable t){
				if (v == null)
					v = new Vector();
				v.add(key);
				System.err.println(new StringBuffer(
				"The following error occurred while trying "+
				"to assign incoming attributes:\n").append(

				ErrorManager.getStackTrace(t)).toString());
			}
		}

		if (v == null) return new Object[0];
		return v.toArray();
	}



	/**
	 * Works like the Map version, taking its keys from the AttributeSet's names.
	 */
	public Object[] setAttributes(AttributeSet set, int startOffset,
								  int endOffset){

		Enumeration e = set.getAttributeNames();
		Vector v = null;
		while (e.hasMoreElements()){
			Object key = e.nextElement();
			try{

				addAttribute(key, set.getAttribute(key), startOffset, endOffset);
			}
			catch (Throwable t){
				if (v == null)
					v = new Vector();
				v.add(key);
				System.err.println(new StringBuffer(
				"The following error occurred while trying "+
				"to assign incoming attributes:\n").append(

				ErrorManager.getStackTrace(t)).toString());
			}
		}

		if (v == null) return new Object[0];
		return v.toArray();
	}



	/**
	 * Adds clones of e's runs shifted by offset, so e's run 0..4 with offset 10 becomes 10..14.
	 * Before that, a trailing run ending at or beyond 1073741823 is dropped so the new runs do not
	 * sit after it.
	 */
	public void append(ParagraphElement e, int offset){

		if (children.size() > 0){

			BasicElement last = (BasicElement)children.get(children.size()-1);
			if (last.endOffset >= Math.abs(1073741823))
				children.remove(last);
		}

		for (int a=0; a < e.children.size(); a++){

			BasicElement e2 = (BasicElement)e.children.get(a);
			e2 = (BasicElement)e2.clone();
			e2.startOffset += offset;
			e2.endOffset += offset;
			children.add(e2);
		}

	}



	/**
	 * Opens a gap of length at offset and fills it with e's runs shifted by offset. Example: runs
	 * 0..5 and 5..9, with e holding 0..3, offset 2 and length 3, give 0..2, 2..5 (from e), 5..8
	 * and 8..12, then a trailing 12..1073741823.
	 */
	public void insert(ParagraphElement e, int offset, int length){

		if (children.size() > 0){

			BasicElement last = (BasicElement)children.get(children.size()-1);
			if (last.endOffset >= Math.abs(1073741823))
				children.remove(last);
		}

		boolean insertedYet = false;
		for (int a=0; a < children.size(); a++){

			BasicElement b = (BasicElement)children.get(a);
			if (b.endOffset > offset){

				// A run that straddles offset is split in two; the second half, inserted at a+1,
				// starts at offset and is handled by the next iteration.
				if (b.startOffset < offset){
					//we need to split.

					BasicElement b2 = (BasicElement)b.clone();
					b.endOffset = offset;
					b2.startOffset = offset;
					children.insertElementAt(b2, a+1);
				}
				else{//b.startOffset >= offset

					// e's runs go in just before the first run that starts at or after offset. a
					// is advanced past each inserted run so that it still points at b, and the
					// inserted runs keep their order.
					if (!insertedYet){

						insertedYet = true;
						for (int i=0; i < e.children.size(); i++){

							BasicElement e2 = (BasicElement)e.children.get(i);
							e2 = (BasicElement)e2.clone();
							e2.startOffset += offset;
							e2.endOffset += offset;
							children.insertElementAt(e2,a);
							a++;
						}
					}
					// Every run from the insertion point on moves right by the gap length.
					b.startOffset += length;
					b.endOffset += length;
				}
			}
		}

		// With no run at or after offset, e's runs go at the end, as append puts them.
		if (!insertedYet) append(e, offset);

		if (children.size() == 0) return;
		BasicElement last = (BasicElement)children.get(children.size()-1);

		// A trailing run that copies the last run's attributes is re-added from the last end up to
		// 1073741823, replacing the run removed at the start.
		if (last.endOffset < Math.abs(1073741823)){

			last = (BasicElement)last.clone();
			last.startOffset = last.endOffset;
			last.endOffset = Math.abs(1073741823);
			children.add(last);
		}

	}



	/**
	 * Copies only the attributes that BasicElement supports, over the element's own offsets; other
	 * keys are skipped without error.
	 */
	public void add(Element e){

		AttributeSet s = e.getAttributes();
		Enumeration en = s.getAttributeNames();
		while(en.hasMoreElements()){

			Object key = en.nextElement();

			if (BasicElement.supportsAttribute(key))
				addAttribute(key, s.getAttribute(key),
							 e.getStartOffset(),
							 e.getEndOffset());
		}
	}



	/**
	 * An unsupported name prints the name and value to System.err and throws
	 * IllegalArgumentException before any run is touched.
	 */
	public void addAttribute(Object name, Object value,
							 int startOffset, int endOffset){

		if (!BasicElement.supportsAttribute(name)){

			System.err.println(new StringBuffer("name=\"").
							   append(name).append("\"").toString());

			System.err.println(new StringBuffer("value=\"").
							   append(value).append("\"").toString());

			throw new IllegalArgumentException(new StringBuffer(
			"The attribute \"").
			append(name).
			append("\" is not supported by the BasicElement.")
			.toString());
		}

		synchronized(children){

			// Splitting at both ends makes runs i1 to i2-1 cover exactly [startOffset, endOffset).
			int i1 = guaranteeElementAt(startOffset);
			int i2 = guaranteeElementAt(endOffset);

			boolean hit = false;

			for (int a=i1; a < i2; a++){

				BasicElement e = (BasicElement)getElement(a);
				e.addAttribute(name, value);
				// hit records that startOffset is 0 and at least one run was covered, which the
				// special case below relies on.
				if (startOffset == 0 && startOffset == 0) hit = true;
			}

			//special case

			if (startOffset == 0 && startOffset == 0 && !hit && name != null && value != null){

				//nothing was covered, so apply it to the first element.
				BasicElement e = (BasicElement)getElement(0);
				e.addAttribute(name, value);
				hit = true;
			}

			// Merges the runs split above back together wherever the new value left neighbours
			// equal.
			collapseDataStructure();
		}
	}



	/**
	 * Sets each non-null style over the range, and a negative fontSize leaves the size unchanged
	 * while 0 is applied. Runs are collapsed first so fewer runs are split and touched.
	 */
	public void setAttributes(int startOffset, int endOffset,
							  Paint background, Paint foreground,
							  String fontFamily, float fontSize,
							  Boolean bold, Boolean italic,
							  Boolean subscript, Boolean superscript,
							  Boolean strikeThrough, Boolean underline,
							  AffineTransform transform, Object link){

		synchronized(children){

			collapseDataStructure();

			int i1 = guaranteeElementAt(startOffset);
			int i2 = guaranteeElementAt(endOffset);

			Float realFontSize = null;
			if (fontSize >= 0) realFontSize = new Float(fontSize);

			for (int a=i1; a < i2; a++){

				BasicElement e = (BasicElement)getElement(a);

				if (background != null)
					e.addAttribute(BasicElement.Background, background);

				if (foreground != null)
					e.addAttribute(BasicElement.Foreground, foreground);

				if (fontFamily != null)
					e.addAttribute(BasicElement.FontFamily, fontFamily);

				if (realFontSize != null)
					e.addAttribute(BasicElement.FontSize, realFontSize);

				if (bold != null)
					e.addAttribute(BasicElement.Bold, bold);

				if (italic != null)
					e.addAttribute(BasicElement.Italic, italic);

				if (underline != null)
					e.addAttribute(BasicElement.Underline, underline);

				if (superscript != null)
					e.addAttribute(BasicElement.Superscript, superscript);

				if (subscript != null)
					e.addAttribute(BasicElement.Subscript, subscript);

				if (strikeThrough != null)
					e.addAttribute(BasicElement.StrikeThrough, strikeThrough);

				if (transform != null)
					e.addAttribute(BasicElement.Transform, transform);

				if (link != null)
					e.addAttribute(BasicElement.Hyperlink, link);
			}
		}
	}



	/**
	 * The first run containing position, with both ends inclusive, grows by length, and every
	 * later run shifts by length. Example: runs 0..5 and 5..9 with expand(5, 2) become 0..7 and
	 * 7..11.
	 */
	public void expand(int position, int length){

		boolean hit = false;

		synchronized(children){

			for (int a=0; a < children.size(); a++){

				BasicElement e = (BasicElement)children.get(a);

				if (hit){

					e.setEndOffset(e.getEndOffset() + length);
					e.setStartOffset(e.getStartOffset() + length);
				}
				else if ((e.getStartOffset() <= position) && (position <= e.getEndOffset())){

					hit = true;
					e.setEndOffset(e.getEndOffset() + length);
				}
			}
		}
	}



	/**
	 * Example: the single run 0..1073741823 with delete(2, 5) splits into 0..2, 2..5 and 5..end.
	 * The run at index 2 takes the merged attributes and shifts to 2..1073741820, and index 1 is
	 * removed.
	 */
	public void delete(int startOffset, int endOffset){

		synchronized(children){

			int startIndex = guaranteeElementAt(startOffset);
			// endOffset is split second; its new run lands after startIndex, so startIndex stays
			// valid.
			int endIndex = guaranteeElementAt(endOffset);

			//Let's bunch up all of these guys, so that the ultimate
			//element will have them all.  This way we can preserve the
			//text attributes as we delete out.  Kind of important.
			SimpleAttributeSet set = new SimpleAttributeSet();
			for (int a=startIndex; a <= endIndex; a++){

				Element e = (Element)children.get(a);
				set.addAttributes(e.getAttributes());
			}
			BasicElement b = (BasicElement)children.get(endIndex);
			b.addAttributes(set);

			for (int a=endIndex; a < children.size(); a++){

				b = (BasicElement)children.get(a);
				b.setStartOffset(b.getStartOffset() - (endOffset-startOffset));
				b.setEndOffset(b.getEndOffset() - (endOffset-startOffset));
			}

			// Removal always happens at startIndex because each removal slides the next run into
			// that slot, leaving endIndex-startIndex runs removed.
			for (int a=startIndex; a < endIndex; a++)
				children.remove(startIndex);
		}
	}



	/**
	 * -1 for both ends means there is no selection.
	 */
	public AttributedString createAttributedString(String string){

		return createAttributedString(string, -1, -1);
	}


	public AttributedString createAttributedString(String string,
												   int selectionStart,
												   int selectionEnd){

		return createAttributedString(new AttributedString(string), selectionStart, selectionEnd);
	}



	/**
	 * Equal selection ends count as no selection, and a selection with only one end set throws
	 * IllegalArgumentException. When both ends are set, runs are split at them so that run
	 * boundaries fall on the selection.
	 */
	public AttributedString createAttributedString(AttributedString string,
												   int selectionStart,
												   int selectionEnd){
		synchronized(children){

			collapseDataStructure();

			if (selectionEnd == selectionStart){
				selectionStart = -1;
				selectionEnd = -1;
			}

			if ((selectionStart>=0) && (selectionEnd>0)){

				selectionStart = guaranteeElementAt(selectionStart);
				selectionEnd = guaranteeElementAt(selectionEnd);
			}

			else if ((selectionStart>=0) && (selectionEnd<0))
				throw
				new IllegalArgumentException(
				new StringBuffer(
				"The beginning of a selection was defined,"+
				" but the end was not.  Both the selectionStart"+
				" and selectionEnd parameters of createAttributedString()"+
				" should be positive.  (").
				append(selectionStart).append(",").append(selectionEnd).
				append(").").toString());

			else if ((selectionStart<0) && (selectionEnd>0))
				throw
				new IllegalArgumentException(
				new StringBuffer(
				"The end of a selection was defined,"+
				" but the beginning was not.  Both the selectionStart"+
				" and selectionEnd parameters of createAttributedString()"+
				" should be positive.  (").
				append(selectionStart).append(",").append(selectionEnd).
				append(").").toString());

			getStartOffset();
			// end is the string's length, and runs are clipped to it. Example: with 10 characters,
			// run 8..1073741823 becomes 8..10, and run 12..20 collapses to 10..10 and is skipped.
			int end = string.getIterator().getEndIndex();

			SimpleAttributeSet capUsed = new SimpleAttributeSet();
			for (int a=0; a < children.size(); a++){

				BasicElement e = (BasicElement)children.get(a);
				int startOffset = e.getStartOffset();
				int endOffset = e.getEndOffset();

				endOffset = Math.min(endOffset, end);
				startOffset = Math.min(startOffset, endOffset);

				if (startOffset < endOffset){

					// capUsed accumulates the attributes of every earlier run as well, so a value
					// set on one run carries into later runs that do not define that key, while
					// later values override. Example: runs {bold} then {italic} render the second
					// run bold and italic.
					capUsed.addAttributes(e.getAttributes());

					Font myFont = BasicElement.getFont(capUsed);
					string.addAttribute(TextAttribute.FONT,
										myFont,
										startOffset, endOffset);

					AttributeSet set = BasicElement.getNonFontAttributes(capUsed);

					if (set.isDefined(BasicElement.Foreground))
						string.addAttribute(TextAttribute.FOREGROUND,
											set.getAttribute(BasicElement.Foreground),
											startOffset, endOffset);
					if (set.isDefined(BasicElement.Background))
						string.addAttribute(TextAttribute.BACKGROUND,
											set.getAttribute(BasicElement.Background),
											startOffset, endOffset);
					// Strikethrough, sub/superscript and underline are applied only when the
					// stored value equals Boolean.TRUE.
					if (set.isDefined(BasicElement.StrikeThrough))
						if (set.getAttribute(BasicElement.StrikeThrough).equals(true))
							string.addAttribute(TextAttribute.STRIKETHROUGH,
												TextAttribute.STRIKETHROUGH_ON,
												startOffset, endOffset);
					if (set.isDefined(BasicElement.Subscript))
						if (set.getAttribute(BasicElement.Subscript).equals(true))
							string.addAttribute(TextAttribute.SUPERSCRIPT,
												TextAttribute.SUPERSCRIPT_SUB,
												startOffset, endOffset);
					if (set.isDefined(BasicElement.Superscript))
						if (set.getAttribute(BasicElement.Superscript).equals(true))
							string.addAttribute(TextAttribute.SUPERSCRIPT,
												TextAttribute.SUPERSCRIPT_SUPER,
												startOffset, endOffset);
					if (set.isDefined(BasicElement.Underline))
						if (set.getAttribute(BasicElement.Underline).equals(true))
							string.addAttribute(TextAttribute.UNDERLINE,
												TextAttribute.UNDERLINE_ON,
												startOffset, endOffset);
					// A non-empty link adds underline and a blue foreground over the range,
					// overriding the foreground added above.
					if (set.isDefined(BasicElement.Hyperlink)){
						Object obj = capUsed.getAttribute(BasicElement.Hyperlink);
						if ((obj != null) && (!obj.equals(""))){
							string.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON,
												startOffset, endOffset);
							string.addAttribute(TextAttribute.FOREGROUND, Color.blue, startOffset, endOffset);
						}
					}
				}
			}
			return string;
		}
	}



	/**
	 * Returns the index of the run that starts exactly at position, splitting the containing run
	 * if needed. Example: run 3..9 with position 5 becomes 3..5 and 5..9, and the index of 5..9 is
	 * returned. A position at or past the last run's end matches no run and throws
	 * NullPointerException.
	 */
	private int guaranteeElementAt(int position){

		synchronized(children){


			// With no runs, position 0 yields one run 0..1073741823 at index 0; any other position
			// yields 0..position and position..1073741823 and returns 1.
			if (getElementCount() == 0){

				BasicElement e = new BasicElement((javax.swing.tree.MutableTreeNode) this);
				if (position == 0){

					e.setStartOffset(0);
					e.setEndOffset(Math.abs(1073741823));
					children.add(e);
					return 0;
				}

				e.setStartOffset(0);
				e.setEndOffset(position);
				children.add(e);
				e = new BasicElement((javax.swing.tree.MutableTreeNode) this);
				e.setStartOffset(position);
				e.setEndOffset(Math.abs(1073741823));
				children.add(e);
				return 1;
			}

			BasicElement hit = null;
			int hitIndex = -1;

			for (int a=0; a < getElementCount(); a++){

				Element e1 = getElement(a);
				if (e1 instanceof BasicElement){

					BasicElement e2 = (BasicElement)e1;
					if (e2.getStartOffset() <= position && position < e2.getEndOffset()){

						hit = e2;
						hitIndex = a;
						// Setting a to the count ends the loop at the first matching run.
						a = getElementCount();
					}
				}
				else{

					throw new ClassCastException(new StringBuffer(
									   "The element at index ").
									   append(a).append(" of this paragraph was "
									   )
									   .append("not a BasicElement (")
									   .append(e1.getClass().getName())
									   .append(")").toString());
				}
			}

			if (hit == null){

				throw new NullPointerException
				(

									   new StringBuffer(
											   "There was no BasicElement match"+

												" for the position ").append(position).
									   append(" in this paragraph; this is "
											  )
									   .append("an unrecognized error.  ").
									   append(getElement(getElementCount()-1)
											  )
									   .toString());
			}

			if (hitIndex == -1){

				throw new NullPointerException
				(

									   new StringBuffer(
											   "There was no hit index"+

												" for the position ").append(position).
									   append(" in this paragraph; this is "
											  )
									   .append("an unrecognized error."
											  )
									   .toString());
			}


			if (hit.getStartOffset() == position) return hitIndex;

			int oldEnd = hit.getEndOffset();
			BasicElement e = new BasicElement((javax.swing.tree.MutableTreeNode) this);
			// The new half copies hit's attributes, so the split alone changes no styling.
			e.setAttributes(hit.getAttributes()); //ensure same attributes

			hit.setEndOffset(position);
			e.setStartOffset(position); //make it end up in the right spot.
			e.setEndOffset(oldEnd);

			children.add(hitIndex+1, e);
			return hitIndex+1;
		}
	}



	/**
	 * Sets the paragraph attributes over the whole document, replacing what was there, and then
	 * applies each run's attributes over its own range without replacing.
	 */
	protected void createDocument(StyledDocument d, boolean removeFloats){

		AttributeSet s = getAttributes();

		d.setParagraphAttributes(0, d.getLength(), s, true);
		d.setCharacterAttributes(0, d.getLength(), s, true);

		for (int a=0; a < getElementCount(); a++){

			BasicElement e = (BasicElement)getElement(a);

			s = e.getAttributes();
			MutableAttributeSet m;

			if (s instanceof MutableAttributeSet)
				m = (MutableAttributeSet)s;

			m = new SimpleAttributeSet(s);

			if (removeFloats){

				Enumeration e1 = m.getAttributeNames();
				while (e1.hasMoreElements()){

					Object obj = e1.nextElement();
					if (m.getAttribute(obj) instanceof Float){

						// Floats are rounded by adding 0.5 and truncating, so 11.6 becomes 12 and
						// 11.4 becomes 11.
						m.addAttribute(obj, new Integer((int)(0.5f + ((Float)
															 m.getAttribute(obj)).
															 floatValue())));
					}
				}
			}

			// Only runs ending within the document are applied, so a run reaching 1073741823 is
			// skipped.
			if (e.getEndOffset() <= d.getLength()){

				d.setCharacterAttributes(e.getStartOffset(),
										 Math.min(d.getLength(),
											 e.getEndOffset() - e.getStartOffset()),
										 m, false);
			}
		}
	}



	public boolean translate(double dx, double dy){

		boolean changed = false;

		for (int a=0; a < children.size(); a++){

			BasicElement e = (BasicElement)children.get(a);
			// Every run is visited even after one reports a change; the result is true if any run
			// changed.
			if (e.translate(dx, dy)) changed = true;
		}

		return changed;
	}



	//prepares for translation into SVG.
	public void prepForSVG(Rectangle2D r){

		for (int a=0; a < children.size(); a++){

			BasicElement e = (BasicElement)children.get(a);
			e.prepForSVG(r);
		}
	}



	//undoes prepForSVG.
	public void restoreFromSVG(){

		for (int a=0; a < children.size(); a++){

			BasicElement e = (BasicElement)children.get(a);
			e.restoreFromSVG();
		}
	}




	/**
	 * Applies each key to the whole paragraph; keys that throw are ignored without any report,
	 * unlike setAttributes.
	 */
	public void addAttributes(AttributeSet set){

		Enumeration e = set.getAttributeNames();
		while (e.hasMoreElements()){

			Object key = e.nextElement();
			try{

				addAttribute(key, set.getAttribute(key));
			}
			catch(Exception e1){}
		}
	}



	public void addAttribute(Object name, Object value){

		synchronized(children){

			// The match is by identity with StyleConstants.Alignment.
			if (name == StyleConstants.Alignment)
				attributes.addAttribute(name, value);

			else if (BasicElement.supportsAttribute(name)){

				// A supported attribute goes to each existing run; with no runs yet, nothing
				// records it.
				for (int a=0; a < getElementCount(); a++){

					Element e = getElement(a);
					if (e instanceof BasicElement){

						BasicElement b = (BasicElement)e;
						b.addAttribute(name, value);
					}
				}
			}
			else throw
							new IllegalArgumentException(
							new StringBuffer("Unrecognized attribute: ").
							append(name).toString());
		}
	}



	public Object getAttribute(Object name){

		// Reads only the paragraph set, so run attributes are not visible here.
		return attributes.getAttribute(name);
	}



	public void removeAttribute(Object name){

		attributes.removeAttribute(name);
	}



	public AttributeSet getAttributes(){

		// Returns a copy, so changes made by callers do not reach this paragraph.
		return new SimpleAttributeSet(attributes);
	}



	public void cache(){

		for (int a=0; a < children.size(); a++){

			BasicElement e = (BasicElement)children.get(a);
			// The Foreground value is cast to Paint, so a run storing any other type there throws
			// ClassCastException.
			Paint p = (Paint)e.getAttribute(BasicElement.Foreground);
			if (p instanceof CachingTexturePaint)
				((CachingTexturePaint)p).cache();
		}
	}



	public void uncache(){

		for (int a=0; a < children.size(); a++){

			BasicElement e = (BasicElement)children.get(a);
			Paint p = (Paint)e.getAttribute(BasicElement.Foreground);
			if (p instanceof CachingTexturePaint)
				((CachingTexturePaint)p).uncache();
		}
	}



	public boolean hasFancyFills(){

		for (int a=0; a < children.size(); a++){

			BasicElement e = (BasicElement)children.get(a);
			Object p = e.getAttribute(BasicElement.Foreground);
			// Any foreground that is set and is not a plain Color, such as a texture or gradient
			// Paint, counts.
			if (p != null && !(p instanceof Color))
				return true;
		}
		return false;
	}



	public void makeWebSafe(){

		for (int a=0; a < children.size(); a++){

			BasicElement e = (BasicElement)children.get(a);
			Font f = FontChooser.makeWebSafe(e.getFont());
			if (!f.equals(e.getFont())){

				// Only the family of the web-safe font is written back; its size and style are not
				// applied.
				e.addAttribute(BasicElement.FontFamily, f.getFamily());
			}
		}
	}



	public Object[] getLinks(Class c){

		Vector links = new Vector();
		for (int i=0; i < children.size(); i++){

			BasicElement be = (BasicElement)children.get(i);
			Object link = be.getAttribute(BasicElement.Hyperlink);
			// Empty-string links count as no link, a null c accepts any type, and equal links are
			// listed once, in run order.
			if (link instanceof String && ((String)link).length() == 0)
				link = null;
			if (link != null && (c == null || c.isInstance(link)))
				if (!links.contains(link))
					links.add(link);
		}
		return links.toArray();
	}
}
