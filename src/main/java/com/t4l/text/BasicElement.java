package com.t4l.text;

import com.t4l.awt.MiscAWT;
import com.t4l.image.svg.SVGUtils;

import java.awt.Font;
import java.awt.Paint;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;

import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A leaf text element describing a run of text and its attributes.
 */
public class BasicElement
	implements Element, MutableTreeNode, Serializable
{
	/**
	 * Public and not final, so any caller can change these defaults for every later call to
	 * getFont.
	 */
	public static String DEFAULT_FONT_FAMILY = "Arial";
	public static float DEFAULT_FONT_SIZE = 18f;

	/**
	 * Affine transform to use with a font.
	 */
	public final static Object Transform = "AffineTransform attribute";
	/**
	 * The foreground text color.
	 */
	public final static Object Foreground = StyleConstants.Foreground;
	/**
	 * The background color.
	 */
	public final static Object Background = StyleConstants.Background;
	/**
	 * The attribute value for the font size in points, as a float.
	 */
	public final static Object FontSize = StyleConstants.FontSize;
	/**
	 * The attribute value for font family names, as a String.
	 */
	public final static Object FontFamily = StyleConstants.FontFamily;


	// The next few attributes are meant to be Boolean valued.

	/**
	 * Indicates whether or not the attribute has a line struck through it.
	 */
	public final static Object StrikeThrough = StyleConstants.StrikeThrough;
	/**
	 * Indicates whether or not the attribute is subscripted.
	 */
	public final static Object Subscript = StyleConstants.Subscript;
	/**
	 * Indicates whether or not the attribute is superscripted.
	 */
	public final static Object Superscript = StyleConstants.Superscript;
	/**
	 * Indicates whether or not the attribute is bold.
	 */
	public final static Object Bold = StyleConstants.Bold;
	/**
	 * Indicates whether or not the attribute is italic.
	 */
	public final static Object Italic = StyleConstants.Italic;
	/**
	 * Indicates whether or not the attribute is underlined.
	 */
	public final static Object Underline = StyleConstants.Underline;

	/**
	 * Tie the attribute to a hyper link, eg. <CODE>my_site/home.html</CODE>
	 */
	public final static Object Hyperlink = "Hyperlink";

	protected SimpleAttributeSet attributes = new SimpleAttributeSet();
	protected int startOffset;
	protected int endOffset;

	/**
	 * Lists the keys this class reads or converts. Nothing in this file calls it, and adding or
	 * filtering attributes does not check against it.
	 */
	public static boolean supportsAttribute(Object name)
	{
		if (name.equals(StrikeThrough)) return true;
		if (name.equals(Subscript)) return true;
		if (name.equals(Superscript)) return true;
		if (name.equals(Transform)) return true;
		if (name.equals(FontSize)) return true;
		if (name.equals(FontFamily)) return true;
		if (name.equals(Bold)) return true;
		if (name.equals(Italic)) return true;
		if (name.equals(Underline)) return true;
		if (name.equals(Background)) return true;
		if (name.equals(Foreground)) return true;
		if (name.equals(Hyperlink)) return true;

		if (name.equals(TextAttribute.FAMILY)) return true;
		if (name.equals(TextAttribute.TRANSFORM)) return true;
		if (name.equals(TextAttribute.FONT)) return true;
		if (name.equals(TextAttribute.SIZE)) return true;
		if (name.equals(TextAttribute.UNDERLINE)) return true;
		if (name.equals(TextAttribute.FOREGROUND)) return true;
		if (name.equals(TextAttribute.BACKGROUND)) return true;
		if (name.equals(TextAttribute.POSTURE))  return true;  // upright or italic
		if (name.equals(TextAttribute.WEIGHT)) return true;  // bold

		return false;
	}
	public boolean translate(double dx, double dy)
	{
		// Translates the background and foreground paints; returns true if either changed.
		boolean changed = false;
		// The old value is removed before the translated paint is added. A change is counted only
		// when MiscAWT.translate returns a different object; an equal but new object still counts
		// as a change.
		if (attributes.isDefined(Background))
		{
			Paint p = (Paint) attributes.getAttribute(Background);
			Paint oldPaint = p;
			p = MiscAWT.translate(p, dx, dy);
			attributes.removeAttribute(Background);
			attributes.addAttribute(Background, p);
			if (p != oldPaint) changed = true;
		}
		if (attributes.isDefined(Foreground))
		{
			Paint p = (Paint) attributes.getAttribute(Foreground);
			Paint oldPaint = p;
			p = MiscAWT.translate(p, dx, dy);
			attributes.removeAttribute(Foreground);
			attributes.addAttribute(Foreground, p);
			if (p != oldPaint) changed = true;
		}
		return changed;
	}

	private static final Object OriginalBackground = "Original Background";
	private static final Object OriginalForeground = "Original Foreground";
	/**
	 * Keeps each original paint under a private key so that restoreFromSVG can put it back.
	 * Calling this twice before restoring loses the first original, because the second call stores
	 * the already prepared paint.
	 */
	public void prepForSVG(Rectangle2D r)
	{
		if (attributes.isDefined(Background))
		{
			Paint oldP = (Paint) attributes.getAttribute(Background);
			Paint p = SVGUtils.prepForSVG(oldP, r);
			attributes.removeAttribute(Background);
			attributes.addAttribute(OriginalBackground, oldP);
			attributes.addAttribute(Background, p);
		}
		if (attributes.isDefined(Foreground))
		{
			Paint oldP = (Paint) attributes.getAttribute(Foreground);
			Paint p = SVGUtils.prepForSVG(oldP, r);
			attributes.removeAttribute(Foreground);
			attributes.addAttribute(OriginalForeground, oldP);
			attributes.addAttribute(Foreground, p);
		}
	}
	public void restoreFromSVG()
	{
		// Both keys are needed; if the Background was removed after prepForSVG, the saved original
		// stays in the set.
		if (attributes.isDefined(Background) && attributes.isDefined(OriginalBackground))
		{
			Paint p  = (Paint) attributes.getAttribute(OriginalBackground);
			attributes.removeAttribute(OriginalBackground);
			attributes.addAttribute(Background, p);
		}
		if (attributes.isDefined(Foreground) && attributes.isDefined(OriginalForeground))
		{
			Paint p  = (Paint) attributes.getAttribute(OriginalForeground);
			attributes.removeAttribute(OriginalForeground);
			attributes.addAttribute(Foreground, p);
		}
	}
	/**
	 * Writes custom fields in a fixed order: attributes, start offset, end offset, user object.
	 * readObject must read them in that same order. Parent and document are not written, so they
	 * are null after deserialization.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeObject(attributes);
		out.writeInt(startOffset);
		out.writeInt(endOffset);
		out.writeObject(userObject);
	}
	private void readObject(ObjectInputStream in)
		throws IOException, java.lang.ClassNotFoundException
	{
		attributes = (SimpleAttributeSet) in.readObject();
		startOffset = in.readInt();
		endOffset = in.readInt();
		userObject = in.readObject();
	}

	/**
	 * Create an empty <CODE>BasicElement</CODE>.
	 */
	public BasicElement()
	{
		// Every element starts out with an empty hyperlink.
		addAttribute(Hyperlink, "");
	}

	/**
	 * Copy the offsets and the filtered attributes of the passed element.
	 * The user object is not copied.
	 * @param e The <CODE>Element</CODE> with which to make the
	 * <CODE>BasicElement</CODE>.
	 */
	public BasicElement(Element e)
	{
		this();
		startOffset = e.getStartOffset();
		endOffset = e.getEndOffset();
		attributes.addAttributes(filter(e.getAttributes()));
	}
	/**
	 * The copy shares the same offsets and attributes, but has no parent or user object, because
	 * it goes through the Element constructor.
	 */
	public Object clone()
	{
		return new BasicElement((Element) this);
	}
	/**
	 * Compares attributes and offsets only; the parent, document and user object are ignored.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof BasicElement))
			return false;
		if (obj == this)
			return true;
		BasicElement p = (BasicElement) obj;

		if (!p.attributes.equals(attributes))
			return false;
		if (getElementCount() != p.getElementCount())
			return false;
		if (getStartOffset() != p.getStartOffset())
			return false;
		if (getEndOffset() != p.getEndOffset())
			return false;

		return true;
	}

	/**
	 * Add an attribute corresponding to the <CODE>Object</CODE>
	 * name to the <CODE>BasicElement</CODE>.  Note that attributes
	 * are converted with the {@link #filter filter()} method.
	 */
	public void addAttribute(Object name, Object value)
	{
		SimpleAttributeSet s = new SimpleAttributeSet();
		s.addAttribute(name, value);
		attributes.addAttributes(filterAdded(s));
		// The merged set is filtered a second time so that keys it held before the merge are
		// converted as well. One result is that Underline is always defined afterwards.
		attributes = new SimpleAttributeSet(filter(attributes));
	}
	/**
	 * Add the <CODE>AttributeSet</CODE> to the
	 * <CODE>BasicElement</CODE>.  Note that attributes
	 * are converted with the {@link #filter filter()} method.
	 */
	public void addAttributes(AttributeSet set)
	{
		// Same two steps as addAttribute: filter the new set, merge it, then filter the merged set
		// again.
		attributes.addAttributes(filterAdded(set));
		attributes = new SimpleAttributeSet(filter(attributes));
	}
	/**
	 * Filters a set that is about to be merged, leaving out the default Underline value when the
	 * set did not ask for one, so an existing underline is kept.
	 */
	private static AttributeSet filterAdded(AttributeSet set)
	{
		SimpleAttributeSet f = new SimpleAttributeSet(filter(set));
		if (!set.isDefined(Underline) && !set.isDefined(TextAttribute.UNDERLINE))
			f.removeAttribute(Underline);
		return f;
	}
	/**
	 * Set the current attributes to <CODE>set</CODE>.  Note that
	 * attributes are converted with the {@link #filter filter()}
	 * method.
	 */
	public void setAttributes(AttributeSet set)
	{
		// Unlike addAttributes, this drops every attribute already present, the Hyperlink set by
		// the constructor included.
		attributes = new SimpleAttributeSet();
		attributes.addAttributes(filter(set));
	}
	public Object getAttribute(Object name)
	{
		return attributes.getAttribute(name);
	}
	/**
	 * Unlike the add methods, this works on the raw key and does not filter it, so a TextAttribute
	 * key removes nothing once filter has replaced it.
	 */
	public void removeAttribute(Object name)
	{
		attributes.removeAttribute(name);
	}

	/**
	 * Set the start offset of the text run.
	 */
	public void setStartOffset(int offset)
	{
		startOffset = offset;
	}
	/**
	 * Set the end offset of the text run.
	 */
	public void setEndOffset(int offset)
	{
		endOffset = offset;
	}


	/**
	 * This constructor is a result of the fact that
	 * we are implementing <CODE>MutableTreeNode</CODE>.
	 */
	public BasicElement(MutableTreeNode parent)
	{
		this();
		setParent(parent);
	}

	///////////////////////////////////////////////////////////
	//                                                       //
	//    Implementation of javax.swing.text.Element         //
	//                                                       //
	///////////////////////////////////////////////////////////

	/**
	 * Returns a copy of this element's attributes.
	 */
	public AttributeSet getAttributes()
	{
		// Returns a copy, so changing it does not affect this element.
		return new SimpleAttributeSet(attributes);
	}

	///////////////////////////////////////////////////////////////
	//                                                           //
	//    Implementation of javax.swing.tree.MutableTreeNode     //
	//                                                           //
	///////////////////////////////////////////////////////////////

	/**
	 * <CODE>BasicElement</CODE>s cannot accept
	 * children, so invoking this method will
	 * throw an <CODE>Unsupported</CODE><STRONG>Operation</STRONG>Exception.
	 */
	public void insert(MutableTreeNode node, int index)
	{
		throw new UnsupportedOperationException("The BasicElement cannot accept children.  "
						+ "Illegal attempt to insert a node: " + node + ".");
	}
	/**
	 * <CODE>BasicElement</CODE>s cannot accept
	 * children, so invoking this method will
	 * throw an <CODE>Unsupported</CODE><STRONG>Operation</STRONG>Exception.
	 */
	public void remove(int index)
	{
		throw new UnsupportedOperationException("The BasicElement cannot "
						+ "remove or accept children.  Illegal attempt to remove a node: " + index + ".");
	}
	/**
	 * <CODE>BasicElement</CODE>s cannot accept
	 * children, so invoking this method will
	 * throw an <CODE>Unsupported</CODE><STRONG>Operation</STRONG>Exception.
	 */
	public void remove(MutableTreeNode node)
	{
		throw new UnsupportedOperationException("The BasicElement cannot "
						+ "remove or accept children.  Illegal attempt to insert a node: " + node + ".");
	}

	protected Object userObject;

	public void setUserObject(Object obj)
	{
		userObject = obj;
	}
	public Object getUserObject()
	{
		return userObject;
	}


	///////////////////////////////////////////////////////////////
	//                                                           //
	//    Implementation of javax.swing.tree.TreeNode            //
	//                                                           //
	///////////////////////////////////////////////////////////////

	private static Enumeration emptyEnumeration =
			new Enumeration()
			{
				public boolean hasMoreElements()
				{
					return false;
				}
				public Object nextElement() { return null; }
			};

	/**
	 * One shared enumeration serves every instance; since it has no state, sharing it is harmless.
	 * nextElement returns null rather than throwing.
	 */
	public Enumeration children()
	{
		return emptyEnumeration;
	}
	public boolean getAllowsChildren()
	{
		return false;
	}
	public TreeNode getChildAt(int index)
	{
		throw new UnsupportedOperationException("The BasicElement does not allow children.  "
						+ "Illegal attempt to retrieve a child node: " + index + ".");
	}
	public int getChildCount()
	{
		return 0;
	}
	public int getIndex(TreeNode node)
	{
		return -1;
	}
	protected MutableTreeNode parent;
	public TreeNode getParent()
	{
		return parent;
	}
	public boolean isLeaf()
	{
		return true;
	}


	///////////////////////////////////////////////////////////////
	//                                                           //
	//          New Public Methods to Help with MutableTreeNode  //
	//                                                           //
	///////////////////////////////////////////////////////////////

	/**
	 * Removes this node from its parent.
	 * @throws NullPointerException if this node has no parent.
	 */
	public void removeFromParent()
	{
		// The cast means the parent must be a MutableTreeNode. setParent already ensures this.
		MutableTreeNode node = (MutableTreeNode) getParent();

		if (node == null)
			throw new NullPointerException("Illegal call to removeFromParent(): "
							+ "this node has no parent.");

		node.remove(this);
	}
	/**
	 * Sets the parent of this node.
	 */
	public void setParent(MutableTreeNode node)
	{
		parent = node;
	}

	///////////////////////////////////////////////////////////////
	//                                                           //
	//    Implementation of javax.swing.text.Element             //
	//                                                           //
	///////////////////////////////////////////////////////////////

	protected Document document;

	/**
	 * This method is a remnant from the implementation
	 * of <CODE>Element</CODE>.
	 */
	public Document getDocument()
	{
		return document;
	}

	/**
	 * <CODE>BasicElement</CODE>s cannot accept
	 * children, so invoking this method will
	 * throw an <CODE>Unsupported</CODE><STRONG>Operation</STRONG>Exception.
	 */
	public Element getElement(int index)
	{
		throw new UnsupportedOperationException("The BasicElement does not allow children.  "
						+ "Illegal attempt to retrieve a child node: " + index + ".");
	}
	/**
	 * Returns 0 because <CODE>BasicElement</CODE> does
	 * not allow children.
	 */
	public int getElementCount()
	{
		return 0;
	}
	/**
	 * <CODE>BasicElement</CODE>s cannot accept
	 * children, so invoking this method will
	 * throw an <CODE>Unsupported</CODE><STRONG>Operation</STRONG>Exception.
	 */
	public int getElementIndex(int index)
	{
		throw new UnsupportedOperationException("The BasicElement does not allow children.  "
						+ "Illegal attempt to retrieve a child node containing the index: " + index + ".");
	}

	public int getEndOffset()
	{
		return endOffset;
	}
	public int getStartOffset()
	{
		return startOffset;
	}

	/**
	 * Returns the parent node as an <CODE>Element</CODE>.
	 */
	public Element getParentElement()
	{
		return (Element) getParent();
	}

	/**
	 * getName reports the offset range rather than an element type name.
	 */
	public String getName()
	{
		return "(Run from "
				+ startOffset
				+ " to "
				+ endOffset + ")";
	}

	/**
	 * Build the font described by the attributes in <CODE>set</CODE>.
	 */
	public static Font getFont(AttributeSet set)
	{

		// Missing attributes fall back to DEFAULT_FONT_FAMILY and DEFAULT_FONT_SIZE. These are
		// mutable statics, so changing them affects every later font built without those
		// attributes.
		String name = DEFAULT_FONT_FAMILY;
		if (set.isDefined(FontFamily))
		{
			name = set.getAttribute(FontFamily).toString();
		}
		float fontSize = DEFAULT_FONT_SIZE;
		if (set.isDefined(FontSize))
		{
			Object v = set.getAttribute(FontSize);
			if (v instanceof Number)
				fontSize = ((Number) (v)).floatValue();
			else
				System.err.println(
						"A \"" + v.getClass().getName() + "\" was mapped to "
						+ "my font size.  I don't know how to interpret this.");
		}

		int style = Font.PLAIN;
		// Bold and Italic must equal Boolean.TRUE; a String "true" does not count.
		if (set.isDefined(Bold) && set.getAttribute(Bold).equals(Boolean.TRUE))
		{
			style += Font.BOLD;
		}
		if (set.isDefined(Italic) && set.getAttribute(Italic).equals(Boolean.TRUE))
		{
			style += Font.ITALIC;
		}
		// The int constructor cuts off the fraction, so deriveFont restores it; for example 10.5f
		// becomes 10 in the constructor and then 10.5 again.
		Font font = new Font(name, style, (int) fontSize);
		font = font.deriveFont(fontSize);
		if (set.isDefined(Transform))
		{
			// The Transform value must be an AffineTransform, or this throws a ClassCastException.
			font = font.deriveFont((AffineTransform) set.getAttribute(Transform));
		}
		return font;
	}
	public String toString()
	{
		return "BasicAttribute[" + startOffset + ", "
				+ endOffset + ", "
				+ "attributes: " + attributes
				+ "]";
	}

	/**
	 * Returns the font described by this element's attributes.
	 */
	public Font getFont()
	{
		return getFont(attributes);
	}
	/**
	 * Get a copy of <CODE>set</CODE> without the font characteristics
	 * (bold, italic, size, family and transform).
	 */
	public static SimpleAttributeSet getNonFontAttributes(AttributeSet set)
	{
		SimpleAttributeSet result = new SimpleAttributeSet(set);
		result.removeAttribute(Bold);
		result.removeAttribute(Italic);
		result.removeAttribute(FontSize);
		result.removeAttribute(FontFamily);
		result.removeAttribute(Transform);
		return result;
	}
	/**
	 * Converts <CODE>java.awt.font.TextAttribute</CODE> keys into the
	 * corresponding attributes of this class.
	 * @param s the attributes to filter
	 * @return a filtered copy of the attributes
	 */
	public static AttributeSet filter(AttributeSet s)
	{
		// Converts TextAttribute keys to this class's keys and returns a new set; the argument is
		// never changed. The result always defines Underline, as Boolean.FALSE unless an underline
		// was requested.
		if (s instanceof MutableAttributeSet)
		{
			s = new SimpleAttributeSet(s);
			MutableAttributeSet m = (MutableAttributeSet) s;
			if (m.isDefined(TextAttribute.FAMILY))
			{
				Object v = m.getAttribute(TextAttribute.FAMILY);
				m.removeAttribute(TextAttribute.FAMILY);
				m.addAttribute(FontFamily, v);
			}
			if (m.isDefined(TextAttribute.TRANSFORM))
			{
				Object v = m.getAttribute(TextAttribute.TRANSFORM);
				m.removeAttribute(TextAttribute.TRANSFORM);
				m.addAttribute(Transform, v);
			}
			if (m.isDefined(TextAttribute.SIZE))
			{
				Object v = m.getAttribute(TextAttribute.SIZE);
				m.removeAttribute(TextAttribute.SIZE);
				m.addAttribute(FontSize, v);
			}
			// An Italic value already in the set wins over TextAttribute.POSTURE, so POSTURE is
			// dropped before it could be converted.
			if (m.isDefined(Italic))
			{
				m.removeAttribute(TextAttribute.POSTURE);
			}
			// Only POSTURE_OBLIQUE maps to italic; any other posture value becomes Boolean.FALSE.
			// The POSTURE key itself stays in the set.
			if (m.isDefined(TextAttribute.POSTURE))
			{
				Object v = m.getAttribute(TextAttribute.POSTURE);
				if (v.equals(TextAttribute.POSTURE_OBLIQUE))
					m.addAttribute(Italic, Boolean.TRUE);
				else
					m.addAttribute(Italic, Boolean.FALSE);

			}
			// As with italic, an existing Bold value wins over TextAttribute.WEIGHT.
			if (m.isDefined(Bold))
			{
				m.removeAttribute(TextAttribute.WEIGHT);
			}
			if (m.isDefined(TextAttribute.WEIGHT))
			{
				Object v = m.getAttribute(TextAttribute.WEIGHT);
				m.removeAttribute(TextAttribute.WEIGHT);
				// Only WEIGHT_REGULAR counts as not bold; any other weight, lighter ones included,
				// sets Bold to TRUE.
				if (v.equals(TextAttribute.WEIGHT_REGULAR))
					m.addAttribute(Bold, Boolean.FALSE);
				else
					m.addAttribute(Bold, Boolean.TRUE);
			}
			// An existing Underline value wins over TextAttribute.UNDERLINE.
			if (m.isDefined(Underline))
			{
				m.removeAttribute(TextAttribute.UNDERLINE);
			}
			if (m.isDefined(TextAttribute.UNDERLINE))
			{
				Object v = m.getAttribute(TextAttribute.UNDERLINE);
				m.removeAttribute(TextAttribute.UNDERLINE);
				// An explicit FALSE removes Underline, and the next step adds it back as
				// Boolean.FALSE. Any other underline value, such as an integer style, becomes
				// TRUE.
				if (v.equals(Boolean.FALSE))
					m.removeAttribute(Underline);
				else
					m.addAttribute(Underline, Boolean.TRUE);

			}
			if (!m.isDefined(Underline))
			{
				m.addAttribute(Underline, Boolean.FALSE);
			}
			if (m.isDefined(TextAttribute.FOREGROUND))
			{
				Object v = m.getAttribute(TextAttribute.FOREGROUND);
				m.removeAttribute(TextAttribute.FOREGROUND);
				m.addAttribute(Foreground, v);
			}
			if (m.isDefined(TextAttribute.BACKGROUND))
			{
				Object v = m.getAttribute(TextAttribute.BACKGROUND);
				m.removeAttribute(TextAttribute.BACKGROUND);
				m.addAttribute(Background, v);
			}

			// A FONT value only fills in size, bold, italic and family that were not given on
			// their own. Explicit attributes always win over the font.
			if (m.isDefined(TextAttribute.FONT))
			{
				Font f = (Font) m.getAttribute(TextAttribute.FONT);
				MutableAttributeSet copy = new SimpleAttributeSet(m);
				m = copy;
				m.removeAttribute(TextAttribute.FONT);
				if (!m.isDefined(FontSize))
					m.addAttribute(FontSize, new Float(f.getSize2D()));
				if (!m.isDefined(Bold))
				{
					m.addAttribute(Bold, new Boolean(f.isBold()));
				}
				else if (f.isBold())
				{
					// The derived font is only used to read the family below, so taking the style
					// off changes nothing in the result.
					f = f.deriveFont(f.getStyle() - Font.BOLD);
				}
				if (!m.isDefined(Italic))
				{
					m.addAttribute(Italic, new Boolean(f.isItalic()));
				}
				else if (f.isItalic())
				{
					f = f.deriveFont(f.getStyle() - Font.ITALIC);
				}
				if (!m.isDefined(FontFamily))
				{
					m.addAttribute(FontFamily, f.getFamily());
				}
			}

			return m;
		}
		else
		{
			// A set that is not mutable is copied into a SimpleAttributeSet, so the second pass
			// always takes the branch above and the recursion stops there.
			return filter(new SimpleAttributeSet(s));
		}
	}
	public SimpleAttributeSet getExtraAttributes()
	{
		return getNonFontAttributes(attributes);
	}
}
