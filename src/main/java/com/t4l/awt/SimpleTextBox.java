/*
 * Holds one run of text with a font, size, style and colour, and draws on AlignedTextBox for
 * layout. Every setter returns at once when the inherited locked flag is set. When a value really
 * changes, the setter notifies listeners with old and new values as strings, using "none" for
 * null, and then clears cached measurements. ChangeListeners and PropertyChangeListeners share one
 * Vector, and fireListeners dispatches by type. getFont rebuilds the effective font from the
 * separately stored size and style.
 */
package com.t4l.awt;

import com.t4l.error.ErrorManager;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.AttributedString;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SimpleTextBox  extends
    AlignedTextBox  {

    /**
     * ChangeListeners get only a ChangeEvent. Every other entry is cast to PropertyChangeListener.
     * An exception from one listener is logged, and the loop goes on to the rest.
     */
    protected void fireListeners(String property, String oldValue, String newValue) {
        if (listeners == null) return;

        for (int a = 0; a < listeners.size(); a++) {
            Object l = listeners.get(a);
            try {
                if (l instanceof ChangeListener) {
                    ((ChangeListener) l).stateChanged(new ChangeEvent(this));
                } else {
                    ((PropertyChangeListener) l)
                            .propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
                }
            } catch (Exception e) {
                ErrorManager.println(e);
            }
        }
    }

    /**
     * Created on the first add. Both add methods skip a listener that is already present.
     */
    Vector listeners;

    public void addPropertyChangeListener(PropertyChangeListener l) {
        if (listeners == null) listeners = new Vector();
        if (listeners.contains(l)) return;
        listeners.add(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        if (listeners == null) return;

        listeners.remove(l);
    }

    public void addChangeListener(ChangeListener l) {
        if (listeners == null) listeners = new Vector();
        if (listeners.contains(l)) return;
        listeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        if (listeners == null) return;

        listeners.remove(l);
    }

    /**
     * Replaces the inherited bounds with a translated copy from MiscAWT.
     */
    public void translate(double dx, double dy) {
      bounds = (Rectangle2D) MiscAWT.translate(bounds, dx, dy);
  }


    Font      font;
    float      size;
    String    text;
    Color      color;
    int      style = Font.PLAIN;

    public SimpleTextBox(String fontName,
                        float size,
                        String text,
                        Color color, boolean useSystemDefaults) {

        // The font is built at size 14 because setFont resets size and style from it. The setSize
        // call that follows then applies the requested size.
        setFont(new Font(fontName, Font.PLAIN, 14));

        setSize(size);

        setText(text);

        setColor(color);

        setRendering(useSystemDefaults);
    }

    private void setRendering(boolean useSystemDefaults) {
        // Antialiasing and fractional metrics are turned off only when system defaults are asked
        // for on Windows; in every other case both are on.
        if (useSystemDefaults && WindowManager.usingWindows) {
            setAntialias(false);
            setFractionalMetrics(false);

        } else {
            setAntialias(true);
            setFractionalMetrics(true);
        }
    }

    public SimpleTextBox(Font font,

                        String text,
                        Color color, boolean useSystemDefaults) {

        setFont(font);
        // setFont copies the integer getSize, so the float size is set again here; a 12.5 font
        // would otherwise become 12.
        setSize(font.getSize2D());

        setText(text);

        setColor(color);

        setRendering(useSystemDefaults);

    }


    /**
     * setFont runs first because it resets size and style, which the next calls restore from t.
     * Listeners are not copied.
     */
    public SimpleTextBox(com.t4l.awt.SimpleTextBox t) {

        setFont(t.font);

        setSize(t.size);

        setColor(t.color);

        setText(t.text);

        setStyle(t.style);

        setHorizontalAlignment(t.getHorizontalAlignment());

        setHorizontalJustification(t.getHorizontalJustification());

        setVerticalAlignment(t.getVerticalAlignment());

        setVerticalJustification(t.getVerticalJustification());

        setAntialias(t.isAntialiasOn());

        setFractionalMetrics(t.isFractionalMetricsOn());
    }

    /**
     * Applies size and then style to the stored font and keeps the result. A size of 18 with
     * Font.BOLD gives an 18-point bold font whatever the base font held.
     */
    public Font getFont() {
        font = font.deriveFont(size).deriveFont(style);

        return font;
    }

    /**
     * f must not be null, because its size and style are read. A "font name" event fires only when
     * the name changes, but the cache is cleared on every call.
     */
    public void setFont(Font f) {
        if (locked) return;

        String oldName = null;
        if (font != null) oldName = font.getName();

        font = f;
        setSize(f.getSize());
        setStyle(f.getStyle());

        String name = null;
        if (font != null) name = font.getName();

        if (oldName == null) {
            if (name == null) return;

            fireListeners("font name", "none", name);

        } else if (name == null) {
            fireListeners("font name", oldName, "none");

        } else if (!oldName.equals(name)) {
            fireListeners("font name", oldName, name);

        }
        clearCache();

    }

    public String getText() {
        return text;
    }

     public void setAttributedString(AttributedString s) {
        if (locked) return;

        setText(MiscAWT.getString(s));

     }

    public void setStyle(int i) {
        if (locked) return;

        int oldStyle = style;

        style = i;

        if (oldStyle != style)
            fireListeners("font style", String.valueOf(oldStyle), String.valueOf(style));

        clearCache();
    }

    public int getStyle() {
        return style;
    }

    public void setText(String s) {
        if (locked) return;

        // An equal non-null text returns early, so no event fires and the cache is kept.
        if (text != null && text.equals(s)) return;

        String oldText = text;

        text = s;

        if (oldText == null) {

            if (text == null) return;

            fireListeners("text", "none", text);

        } else if (text == null) {
            fireListeners("text", oldText, "none");
        } else if (!oldText.equals(text)) {
            fireListeners("text", oldText, text);

        }

        clearCache();

    }

    public float getWidth(FontRenderContext frc) {
        // A value of 0 or less means nothing is cached. A measured width of 0, such as for empty
        // text, is therefore measured again on each call.
        if (cachedWidth <= 0) {

            cachedWidth = super.getWidth(frc);
        }
            return cachedWidth;

    }

    public float getWidth(Graphics2D g) {
        if (cachedWidth <= 0) {

            cachedWidth = super.getWidth(g);
        }
            return cachedWidth;

    }

    /**
     * -1 marks the cached width as unknown; clearCache restores it.
     */
    float cachedWidth = -1;

    /**
     * Also clears the superclass cache, so layout measured there is redone as well.
     */
    protected void clearCache() {

        cachedWidth = -1;
        super.clearCache();
    }

    /**
     * Always throws.
     */
    public boolean delete() {
        throw new RuntimeException("Delete() not supported in SimpleTextBoxes.");
    }

    public float getSize()    {
        return size;
    }

    public int getTextLength() {
        if (text == null) return 0;
        return text.length();
    }

    public void setSize(float s) {
        if (locked) return;

        float oldSize = size;

        size = s;

        // The event fires only on a real change, but the cache is cleared either way.
        if (oldSize != size)
            fireListeners("font size",
                            String.valueOf(oldSize), String.valueOf(size));

        clearCache();
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color c) {
        if (locked) return;

        Color oldColor = color;

        color = c;

        // A null colour is reported as "none", and the change is found with Color.equals.
        if (oldColor == null) {
            if (c == null) return;

            fireListeners("color", "none", color.toString());

        } else if (color == null) {
            fireListeners("color", oldColor.toString(), "none");

        } else if (!color.equals (oldColor)) {
            fireListeners("color", oldColor.toString(), color.toString());

        }

        clearCache();

    }

    /**
     * The superclass comparison must pass first. After that, colour, effective font (with size and
     * style applied to both fonts) and text are compared, and this box's colour and text must not
     * be null.
     */
    public boolean equals(Object obj) {

        if (!super.equals(obj)) return false;

        if (obj == this) return true;

        if (!(obj instanceof SimpleTextBox)) return false;

        SimpleTextBox t = (SimpleTextBox) obj;

        if (!color.equals(t.color)) return false;

        font = font.deriveFont(size).deriveFont(style);

        t.font = t.font.deriveFont(t.size).deriveFont(t.style);

        if (!font.equals(t.font)) return false;

        if (!text.equals(t.text)) return false;

        return true;

    }


    public AttributedString getAttributedString()    {
        // Null text becomes an empty string. Attributes are added only for non-empty text, because
        // AttributedString rejects attributes on a zero-length string.
        String s = (text == null) ? "" : text;
        AttributedString    as = new AttributedString(s);
        if (s.length() > 0) {
            as.addAttribute(TextAttribute.FONT, getFont());
            as.addAttribute(TextAttribute.FOREGROUND, color);
        }
        return as;
    }


}
