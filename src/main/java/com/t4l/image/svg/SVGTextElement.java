/*
 * Builds a Swing styled document from an SVG text element. A base style is taken from the
 * element's font and fill attributes. Each child, whether plain text or a nested element, is then
 * appended with a copy of that base style adjusted by its own attributes. buildStyle maps
 * font-family, font-size, font-weight and fill onto StyleConstants, and stripLinefeeds removes
 * line breaks before each insert.
 */
package com.t4l.image.svg;

import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLValue;

import java.awt.Color;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class SVGTextElement
{
    public static StyledDocument get(XMLTag tag, XMLTag root)
    {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        // Attributes written into the document's logical style at offset 0 become the base that
        // every child style copies.
        Style style = doc.getLogicalStyle(0);
        buildStyle(style, tag, root);
        for(int i = 0; i < tag.getChildCount(); i++)
        {
            // A fresh unnamed style per child, seeded with the base attributes, keeps one child's
            // bold or colour from leaking into the next.
            Style _style = doc.addStyle(null, null);
            _style.addAttributes(style.copyAttributes());
            String text = "";
            Object child = tag.getChild(i);
            if(child instanceof XMLValue)
            {
                String _text = ((XMLValue)child).getValue();
                text = stripLinefeeds(_text);
                
                // Text directly inside the element is styled from the same element and fallback
                // source as the base style.
                buildStyle(_style, tag, root);
            }
            else
            {
                // Any child that is not an XMLValue is cast to XMLTag. A nested element is styled
                // from its own attributes only, with itself as fallback, on top of the copied
                // base.
                XMLTag _tag = (XMLTag)child;
                String _text = _tag.getValue();
                text = stripLinefeeds(_text);
                buildStyle(_style, _tag, _tag);
            }
            try
            {
                // Appending at getLength() keeps the children in document order.
                doc.insertString(doc.getLength(),text,_style);
            }
            catch(BadLocationException e){}
        }

        return(doc);
    }

    private static void buildStyle(Style style, XMLTag tag, XMLTag root)
    {
        String fontFamily = SVGUtils.getValueFromTag(tag, root, SVGUtils.SVG_ATTRIB_FONT_FAMILY);
        String fontSize = SVGUtils.getValueFromTag(tag, root, SVGUtils.SVG_ATTRIB_FONT_SIZE);
        String fontWeight = SVGUtils.getValueFromTag(tag, root, SVGUtils.SVG_ATTRIB_FONT_WEIGHT);
        String fill = SVGUtils.getValueFromTag(tag, root, SVGUtils.SVG_ATTRIB_FILL);

        double size = SVGUtils.parseUnit(fontSize, null, SVGUtils.SVG_ATTRIB_WIDTH);
        Color foreground = SVGUtils.parseColor(fill, null);

        if(fontFamily != null)
            StyleConstants.setFontFamily(style, fontFamily);

        // Double.MIN_VALUE is parseUnit's "no size" result and is skipped. A parsed size such as
        // 12.7 is truncated to 12 by the int cast.
        if(size != Double.MIN_VALUE)
            StyleConstants.setFontSize(style, (int)size);

        if(foreground != null)
            StyleConstants.setForeground(style, foreground);

        // font-weight is matched by substring. A value containing the normal token clears bold,
        // italic and underline. Otherwise each token found turns its flag on, and flags already in
        // the copied style stay as they are.
        if(fontWeight != null)
        {
            if(fontWeight.indexOf(SVGUtils.SVG_ATTRIB_FONT_NORMAL) > -1)
            {
                StyleConstants.setBold(style, false);
                StyleConstants.setItalic(style, false);
                StyleConstants.setUnderline(style, false);
            }
            else
            {
                if(fontWeight.indexOf(SVGUtils.SVG_ATTRIB_FONT_BOLD) > -1)
                    StyleConstants.setBold(style, true);
                if(fontWeight.indexOf(SVGUtils.SVG_ATTRIB_FONT_ITALIC) > -1)
                    StyleConstants.setItalic(style, true);
                if(fontWeight.indexOf(SVGUtils.SVG_ATTRIB_FONT_UNDERLINE) > -1)
                    StyleConstants.setUnderline(style, true);
            }
        }
        else
        {
            // A missing font-weight resets all three flags, so a nested element without one loses
            // bold inherited from the base style.
            StyleConstants.setBold(style, false);
            StyleConstants.setItalic(style, false);
            StyleConstants.setUnderline(style, false);
        }
    }

    /**
     * Deletes every CR and then every LF rather than replacing them, so "a\r\nb" becomes "ab" and
     * words split across lines run together. value must not be null.
     */
    private static String stripLinefeeds(String value)
    {
        while(value.indexOf((char)0xd) != -1)
            value = value.substring(0, value.indexOf((char)0xd))+value.substring(value.indexOf((char)0xd)+1);
        while(value.indexOf((char)0xa) != -1)
            value = value.substring(0, value.indexOf((char)0xa))+value.substring(value.indexOf((char)0xa)+1);
        return(value);
    }
}
