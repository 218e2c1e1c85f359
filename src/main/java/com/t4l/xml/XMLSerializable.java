package com.t4l.xml;

import com.t4l.io.ResourceManager;

import java.io.PrintStream;

/**
 * An object that can write itself out as XML.
 */
public interface XMLSerializable {

	/**
	 * Writes this object as XML.
	 * @param out the stream to write to
	 * @param offset the indentation put before each line
	 * @param resourceManager where resources (images, sounds...) the XML refers to are stored
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager resourceManager);
}
