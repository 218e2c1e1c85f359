/*
 * Builds one CSS rule for each child element of the paragraph from that element's attributes and
 * prints the rule to standard output along with the element and its font. Nothing is returned or
 * stored.
 */
package com.t4l.html;

import com.t4l.awt.MiscAWT;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;

import java.awt.Color;

import javax.swing.text.StyleConstants;

/**
 * Prints the CSS style of each element of a paragraph.
 */
public class HTMLParagraph extends Paragraph {
    static String lf = System.getProperty("line.separator");
        
    public HTMLParagraph(Paragraph p) {
       super(p);
    }
    
    public void list() {
        String textAlign = "left";
        // The alignment maps to text-align; a missing attribute or any value other than center,
        // justified or right stays left.
        Object o = element.getAttribute(StyleConstants.Alignment);
        if (o != null) {
            int i = ((Integer)o).intValue();
            if (i == StyleConstants.ALIGN_CENTER) {
                textAlign = "center";
            } else if (i == StyleConstants.ALIGN_JUSTIFIED) {
                textAlign = "justify";
            } else if ( i  == StyleConstants.ALIGN_RIGHT ) {
                textAlign = "right";
            }
        }
        
        StringBuffer style;
        for (int i=0;i<element.getElementCount();i++) {
            BasicElement e = (BasicElement)element.getElement(i);
            // Every rule gets the same selector .style0, whatever the element index.
            style = new StringBuffer().append(".style0 {text-align:").append(textAlign).append(";");
            String fontFamily = (String)e.getAttribute(BasicElement.FontFamily);
            style.append("font-family:").append(fontFamily).append(";");
            
            // The size defaults to 12 when the attribute is absent; a float size is truncated, so
            // 10.5 prints as 10pt.
            int fontSize = 12;
            o = e.getAttribute(BasicElement.FontSize);
            if (o!= null) {
                Float f = (Float)o;
                fontSize = f.intValue();
            }
            
            style.append("font-size:").append(fontSize).append("pt;");
            
            String fontWeight = "normal";
                        
            // Bold and Italic are cast without a null check, so each element must carry them as
            // Boolean values; a missing one throws NullPointerException.
            if (((Boolean)e.getAttribute(BasicElement.Bold)).booleanValue()){
                fontWeight = "bold";
            }
            
            style.append("font-weight:").append(fontWeight).append(";");
            
            String fontStyle = "normal";
                        
            if (((Boolean)e.getAttribute(BasicElement.Italic)).booleanValue()){
                fontStyle = "italic";
            }    
            
            style.append("font-style:").append(fontStyle).append(";");
            String color = MiscAWT.RGBtoHex((Color)e.getAttribute(BasicElement.Foreground)); 
            style.append("color:").append(color).append(";");

            String textDecoration = "none";
            
            // text-decoration is always written as none.
            style.append("text-decoration:").append(textDecoration).append(";");
            // A rule ends like ".style0 {text-align:left;font-family:Serif;font-size:12pt;...}"
            // followed by the platform line separator.
            style.append("}").append(lf);
            System.out.println(e.toString()+"=="+e.getFont());
            System.out.println(style);
        }
    }

}
