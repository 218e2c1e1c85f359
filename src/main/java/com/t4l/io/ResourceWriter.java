package com.t4l.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes one resource (an image, a sound, an XML file...) when a
 * <code>ResourceManager</code> asks for it.
 */
public interface ResourceWriter {

	/**
	 * Writes the resource to <code>out</code>.  This may be called more than once.
	 */
	public void outputResource(OutputStream out) throws IOException;

	/**
	 * Whether the output of this writer may be compared with other resources, so identical
	 * resources are stored only once.
	 */
	public boolean isComparable();
}
