package com.obberex;

import com.t4l.awt.MiscAWT;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.Serializable;
import java.text.AttributedString;

/** This class constructs, maintains and organizes an AttributedString.
 *	Attributed strings are ugly, definitely not object oriented and not
 *	very adaptable, and this class offers some simple solutions to those
 *	problems. */
public class AttributeSequence implements Serializable
{
private static final long serialVersionUID = -956195739775490734L;

	int beginningChar=0;
	/**
	 * Doubly linked list kept sorted by beginningChar; each node's attributes run up to the next
	 * node's start.
	 */
	AttributeSequence next=null, prev=null;

	Font font = null;
	Color fill = null;

	public String toString()
	{
		return "[AttributeSequence "+beginningChar+" "+fill+" "+font+"]";
	}

	public AttributeSequence(int where, Font f, Color p)
	{
		font = f;
		fill = p;
		beginningChar = where;
	}

	public AttributeSequence()
	{
	}

	public AttributeSequence(AttributeSequence s)
	{
		AttributeSequence t1 = this;
		AttributeSequence t2 = s.getRoot(0);
		while(t2 != null)
		{
			t1.beginningChar = t2.beginningChar;
			t1.font = t2.font;
			t1.fill = t2.fill;
			// Builds a chain of the same length as the source, starting from its root.
			if(t2.next != null)t1.next = new AttributeSequence();
			t1 = t1.next;
			t2 = t2.next;
		}

		//now iterate through again and add backward links
		t1 = this;
		while(t1 != null)
		{
			if(t1.next != null)t1.next.prev = t1;
			t1 = t1.next;
		}
	}

	public boolean equals(Object c)
	{
		if(!(c instanceof AttributeSequence))return false;

		AttributeSequence t1 = this, t2 = (AttributeSequence)c;
		while(true)
		{
			if(t2 == null || t1 == null)break;

			if(t1.beginningChar != t2.beginningChar)return false;

			if((t1.font == null) != (t2.font == null))return false;
			if(t1.font != null)
			{
				if(!t1.font.equals(t2.font))return false;
			}

			if((t1.fill == null) != (t2.fill == null))return false;
			if(t1.fill != null)
			{
				if(!t1.fill.equals(t2.fill))return false;
			}

			t1 = t1.next;
			t2 = t2.next;
		}

		// Lists of different length are unequal even when their shared prefix matches.
		if((t1 == null) != (t2 == null))return false;

		return true;
	}

	/** Use this to assign a droplet to the entire string  */
	public void assign(Font f, float fontSize, int fontStyle, Color p)
	{
		AttributeSequence t = this;
		while(true)
		{
			if(t.next == null)
			{
				// The last node's start is used as the end of the whole string.
				int end = t.beginningChar;
				assign(0,end, f, fontSize, fontStyle, p);
				return;
			}

			t = t.next;
		}
	}

	/** This method collapses adjacent attributes that start at the same index. */
	private void compress()
	{
		AttributeSequence t = getRoot(0);
		AttributeSequence next = null, prev = null;

		//weed through the linked list to find droplets that we actually need to preserve
		while(t != null)
		{
			next = t.next;

			//if the next goes out-of-time-order
			if(next != null && next.beginningChar < t.beginningChar)
			{
				prev = t.prev;
				if(prev != null)
				{
					prev.next = next;
					next.prev = prev;
				}
			}

			//if the two indexes have the same beginningChar (and might be overkill attribution)
			else if(next != null && next.beginningChar == t.beginningChar)
			{
				prev = t.prev;
				if(prev != null)
				{
					// Skips back over every node with the same start so the current node replaces
					// them all.
					while(prev != null && prev.beginningChar == t.beginningChar)
						prev = prev.prev;
				}
				if(prev != null)
				{
					t.prev = prev;
					prev.next = t;
				}
			}

			t = t.next;
		}
	}

	/** Use this to assign a new Font or color to a sub-string of the string. */
	public void assign(int begin, int end, Font f, float fontSize, int fontStyle, Color p)
	{
		compress();
		
		// Arguments may come in either order; negative indexes are clamped to 0.
		int index1 = Math.min(begin, end), index2 = Math.max(begin, end);
		AttributeSequence t1 = ensureAttributesAt(Math.max(0, index1));
		AttributeSequence t2 = ensureAttributesAt(Math.max(0, index2));

		// The range loop runs at least once, so t1 is changed even when it is the last node
		// reached.
		if(t1 != t2)
		{
			AttributeSequence z = t1;
			boolean needsToRun = true;

			while(true)
			{
				if(z == t2 && !needsToRun)break;

				if(f != null)z.font = f;
				if(p != null)z.fill = p;
				if(fontSize >= 0)
				{
					// A negative fontSize or fontStyle means leave that part unchanged.
					z.font = z.getFont().deriveFont(fontSize);
				}
				if(fontStyle >= 0)
					z.font = z.getFont().deriveFont(fontStyle);

				if(z != t2)z = z.next;
				needsToRun = false;
			}
			return;
		}
		// When begin and end land on the same node, a new node carrying the merged attributes goes
		// before it, or the head node is edited in place.
		if(f == null)f = t1.getFont();
		if(p == null)p = t1.getFill();
		if(fontStyle > -1)f = f.deriveFont(fontStyle);
		if(fontSize > -1)f = f.deriveFont(fontSize);
		AttributeSequence newGuy = new AttributeSequence(Math.max(0, index1), f, p);
		if(t1.prev != null)
		{
			t1.prev.next = newGuy;
			newGuy.prev = t1.prev;
			newGuy.next = t1;
			t1.prev = newGuy;
		}else
		{
			t1.font = f;
			t1.fill = p;
		}
	}

	/** Makes sure there's an entry in this sequence that starts at the given index. */
	private AttributeSequence ensureAttributesAt(int x)
	{
		AttributeSequence z = this;
		// Walks forward to the first node at or past x, or to the tail.
		while(z.beginningChar < x && z.next != null)
			z = z.next;
		if(z.beginningChar == x)
			return z;
		else if(z.beginningChar > x)
			z = z.prev;
		AttributeSequence newGuy = new AttributeSequence(x, z.font, z.fill);
		newGuy.prev = z;
		newGuy.next = z.next;
		z.next = newGuy;
		if(newGuy.next != null)newGuy.next.prev = newGuy;
		return newGuy;
	}

	/** Use this to construct an attributed string from a regular string
	 *  and the droplet attributes maintained in this data structure. */
	public AttributedString createAttributedString(String string, int offset)
	{
		compress();
		AttributedString s = new AttributedString(string);
		AttributeSequence t = getRoot(offset);
		while(t != null)
		{
			// Indexes are shifted by offset and clipped to the string; empty or negative runs are
			// skipped.
			int beginIndex = Math.max(0, t.beginningChar - offset);
			int endIndex;
			if(t.next != null)
				endIndex = t.next.beginningChar - offset;
			else
				endIndex = string.length();
			endIndex = Math.max(0, endIndex);
			endIndex = Math.min(endIndex, string.length());
			if(endIndex > beginIndex)
			{
				s.addAttribute(TextAttribute.FONT, t.getFont(), beginIndex, endIndex);

				if(t.getFill() != null)
					s.addAttribute(TextAttribute.FOREGROUND, t.getFill(), beginIndex, endIndex);
			}
			t = t.next;
		}
		return s;
	}

	/** Rewinds to an attribute whose beginningChar is less than or equal
	 *  to the given "offset" parameter. */
	public AttributeSequence getRoot(int offset)
	{
		AttributeSequence t = this;

		//rewind until before "offset"
		while(t.prev != null)
		{
			// Stops rewinding at the first node before offset, then steps forward to the last such
			// node.
			if(t.beginningChar < offset)
				break;
			t = t.prev;
		}

		//advance until just before "offset"
		while(t.next != null)
		{
			if(t.next.beginningChar >= offset)
				break;
			t = t.next;
		}

		return t;
	}

	/** Gets the font set at the given index. */
	public Font getFont(int where)
	{
		AttributeSequence t = this;
		while(t.next != null && (t.beginningChar < where))
			t = t.next;
		while(t.beginningChar > where)
			t = t.prev;
		return t.getFont();
	}

	/** Gets the paint color set at the given index. */
	public Color getFill(int where)
	{
		AttributeSequence t = this;
		while(t.next != null && (t.beginningChar < where))
			t = t.next;
		while(t.beginningChar > where)
			t = t.prev;
		return t.getFill();
	}

	/** This method will return the font of the given object, even if it has
	 *  to traverse up a linked list of attributes to find a non-null
	 *  value. */
	public Font getFont()
	{
		AttributeSequence t = this;
		while(t != null)
		{
			if(t.font != null)return t.font;
			t = t.prev;
		}
		// Used when no node at or before this one has a font.
		return new Font("Default", Font.PLAIN, 16);
	}

	/** This method will return the paint color of the given object, even if it has
	 *  to traverse up a linked list of attributes to find a non-null
	 *  value. */
	public Color getFill()
	{
		AttributeSequence t = this;
		while(t != null)
		{
			if(t.fill != null)return t.fill;
			t = t.prev;
		}
		return Color.black;
	}

	/**
	 * Shared static buffer, so concurrent transformTo calls overwrite each other's markers.
	 */
	static int[] markers = new int[20];

	/** This method will generate a blending inbetween two STATICALLY EXPLICIT AttributeSequences. */
	public AttributeSequence transformTo(AttributeSequence fromSeq, AttributeSequence toSeq, float progress) throws Exception
	{
		AttributeSequence a,b,c;
		a = fromSeq.getRoot(0);
		b = toSeq.getRoot(0);
		c = this.getRoot(0);
		// The target list is cut to its root and rebuilt from the merged markers.
		c.next = null;

		//First determine what points we need to blend.
		int sum = 0;
		while(true)
		{
			if(a == null && b == null)
				break;

			if(a != null)
			{
				if(b != null)
				{
					// Merges both sorted start lists into markers; equal starts are written once.
					if(a.beginningChar < b.beginningChar)
					{
						markers[sum] = a.beginningChar;
						sum++;
						a = a.next;
					}
					else if(a.beginningChar > b.beginningChar)
					{
						markers[sum] = b.beginningChar;
						sum++;
						b = b.next;
					}
					else
					{
						markers[sum] = b.beginningChar;
						sum++;
						b = b.next;
						a = a.next;
					}
				}
				else
				{
					markers[sum] = a.beginningChar;
					a = a.next;
					sum++;
				}
			}
			else
			{
				markers[sum] = b.beginningChar;
				b = b.next;
				sum++;
			}

			// Grows before the next write, so markers always has a free slot.
			if(sum == markers.length-1)
			{
				int[] t = new int[markers.length * 2];
				for(int z = 0; z < markers.length; z++)
					t[z] = markers[z];
				markers = t;
			}
		}

		a = fromSeq.getRoot(0);
		b = toSeq.getRoot(0);

		for(int z = 0; z < sum; z++)
		{
			int t = markers[z];
			c = c.ensureAttributesAt(t);

			// Only fonts with the same name are blended; only the size is interpolated.
			if(!a.getFont(t).getFontName().equals(b.getFont(t).getFontName()))throw new Exception("Cannot blend.");

			c.font = a.getFont(t).deriveFont(
							(1-progress)*a.getFont(t).getSize2D() + progress*b.getFont(t).getSize2D());
			c.fill = MiscAWT.blendColors(a.getFill(t), b.getFill(t), progress);

			if(a.next == null)
			{
				if(b.next != null)
					b = b.next;
			}
			else if(b.next == null)
			{
				if(a.next != null)
					a = a.next;
			}
			else if(a.beginningChar < b.beginningChar)
			{
				if(a.next != null)
					a = a.next;
			}
			else if(a.beginningChar > b.beginningChar)
			{
				if(b.next != null)
					b = b.next;
			}
			else
			{
				if(a.next != null)
					a = a.next;
				if(b.next != null)
					b = b.next;
			}
		}

		return c.getRoot(0);
	}

	/** Sends to 'null' the end of the linked list. */
	public void drop(int where)
	{
		AttributeSequence t = ensureAttributesAt(where);
		// Dropping at the head leaves the list unchanged.
		if(t.prev == null)return;
		t.prev.next = null;
	}

	/** This method will add the given increment to all beginningChar values that are greater than
	 *  where.  However, if it encounters an attribute whose beginningChar is equal to "where," and
	 *  the next attribute is ALSO on "where," then it will dupe that attribute.  This is necessary
	 *  to allow the user to insert text into a TextModel object at exactly the same place that
	 *  another text chunk starts. */
	public void increment(int where, int howMuch)
	{
		AttributeSequence t = getRoot(0);
		while(t != null)
		{
			// When two nodes share the start where, the second moves by howMuch, so inserted text
			// takes the first node's attributes.
			if(t.beginningChar == where && t.next != null && t.next.beginningChar == where)  //duping
			{
				t.next.beginningChar += howMuch;
				t = t.next;
			}
			else if(t.beginningChar > where) //shifting
			{
				t.beginningChar += howMuch;
			}
			t = t.next;
		}
	}
}
