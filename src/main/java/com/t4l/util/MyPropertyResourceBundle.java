package com.t4l.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * A PropertyResourceBundle read from a stream, that looks up the keys it lacks in a parent
 * bundle (the bundle of the less specific locale).
 */
public class MyPropertyResourceBundle extends PropertyResourceBundle
{
    /**
     * A null parent is skipped, so a bundle without a less specific locale ends the key lookup
     * here.
     */
    public MyPropertyResourceBundle( InputStream in, ResourceBundle parent ) throws IOException
    {
	super( in );
	if ( parent != null ) setParent( parent );
    }
}
