/*
 * Hands out SimpleTextBoxes that share one font name, size, colour and rendering choice, keyed by
 * their text. With useCloset set, boxes are stored in Closet under a key made from this factory's
 * id and the text, with a lifetime. Otherwise they stay in a private Hashtable for the life of the
 * factory.
 */
package com.t4l.awt;

import com.t4l.Closet;

import java.awt.Color;
import java.util.Hashtable;

public class SimpleTextBoxFactory {

    String fontName;
    float fontSize;
    Color color;
    boolean useDefaults;
    boolean useCloset;

    /**
     * Each new factory takes the next number, so Closet keys from different factories do not
     * collide.
     */
    private static int idCtr = 0;

    int id = idCtr++; // Serial number, unique per factory.

    public SimpleTextBoxFactory(String fontName,
                        float fontSize,

                        Color c,
                        boolean useDefaults,
                        boolean useCloset) {
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.color = c;
        this.useDefaults = useDefaults;
        this.useCloset = useCloset;
    }

    Hashtable    table;

    /**
     * 100 * 15 * 1000 = 1,500,000 ms, which is 25 minutes.
     */
    long lifetime = 100 * 15 * 1000; // Lifetime in millis.

    public SimpleTextBox get(String text) {
        SimpleTextBox    stb;

        if (useCloset) {

            String key = "SimpleTextBoxFactory id=" + id + " text=" + text;

            stb = (SimpleTextBox) Closet.get(key);

            if (stb == null) stb = new SimpleTextBox(fontName,
                        fontSize, text, color, useDefaults);

            // The box is stored again on every call, hits included, with the full lifetime.
            Closet.put(key, stb, lifetime, false);

        } else {

            // Hashtable rejects null keys, so text must not be null on this path.
            if (table == null)            table = new Hashtable();

            stb = (SimpleTextBox)table.get(text);
            if (stb == null) {
                stb = new SimpleTextBox(fontName, fontSize, text, color, useDefaults);
                table.put(text, stb);
            }

        }

        return stb;
    }
}
