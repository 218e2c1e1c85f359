/*
 * Recolors every pixel of an INT_ARGB or INT_ARGB_PRE image to one color while keeping each
 * pixel's alpha, optionally scaled by a multiplier. compose reads all pixels into an int array
 * from Closet.getIntArray, rewrites them, premultiplies them for the premultiplied type, writes
 * them back, then hands the array to Closet.putIntArray.
 */
package com.t4l.awt;

import com.t4l.Closet;
import com.t4l.reflect.Reflection;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class SourceInComposite {
public static void compose(BufferedImage destination,Color c)
    {
    compose(destination,c,1.0f);
    }
public static void compose(BufferedImage destination,Color c,float alpha)
    {
    if ((destination.getType() != BufferedImage.TYPE_INT_ARGB) && (destination.getType() != BufferedImage.TYPE_INT_ARGB_PRE))
        throw new IllegalArgumentException("The "+SourceInComposite.class.getName()+" class requires a BufferedImage of type BufferedImage.TYPE_INT_ARGB.  Here it is passed an image of type "+Reflection.nameStaticField(BufferedImage.class,new Integer(destination.getType())));
    if (alpha > 1.f || alpha < 0)
        throw new IllegalArgumentException("The alpha multiplier must be between zero and one.");

    // Only the RGB bits of c are kept, so c's own alpha is ignored and each pixel's alpha alone
    // sets opacity.
    int color = c.getRGB() &0xffffff;

    WritableRaster target = destination.getRaster();

    int data[] = Closet.getIntArray(destination.getWidth()*destination.getHeight());
    target.getDataElements(0,0,target.getWidth(),target.getHeight(),data);
    // Below .98 each alpha is scaled, e.g. 200 at 0.5 becomes 100; otherwise the alpha byte is
    // kept unchanged.
    if (alpha < .98)
        for (int index=0;index<data.length;index++)
            data[index] = ((int)(((data[index] >> 24) & 0xff) * alpha) << 24) + color;
    else
        for (int index=0;index<data.length;index++)
            data[index] = (data[index] &0xff000000) + color;

    // The pixels above were built unpremultiplied, so a premultiplied image needs each channel
    // scaled by its alpha before writing.
    if (destination.getType() == BufferedImage.TYPE_INT_ARGB_PRE)
        for (int index=0;index<data.length;index++)
            data[index] = premultiply(data[index]);

    target.setDataElements(0,0,target.getWidth(),target.getHeight(),data);
    Closet.putIntArray(data);
    }

private static int premultiply(int argb)
    {
    // The unsigned shift keeps a in 0..255 even when the top bit is set.
    int a = argb >>> 24;
    // Example: red 255 with alpha 128 gives 255*128/255 = 128, with integer division truncating.
    int r = ((argb >> 16) & 0xff) * a / 255;
    int g = ((argb >> 8) & 0xff) * a / 255;
    int b = (argb & 0xff) * a / 255;
    return (a << 24) | (r << 16) | (g << 8) | b;
    }

}
