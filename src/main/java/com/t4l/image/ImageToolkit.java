/*
 * Contract for format-specific image support: reading from names, files or bytes, reporting
 * readable and writable type names, editing export options, and writing a Paintable to a stream or
 * file.
 */
package com.t4l.image;

import com.t4l.awt.Paintable;
import com.t4l.image.editors.ImageToolkitEditor;

import java.awt.Image;
import java.io.File;
import java.io.OutputStream;

import javax.swing.JFrame;

public interface ImageToolkit {

	//methods for reading
	public Image createImage(String filename, String expectedFileType) throws Exception;
	/**
	 * In the implementations in this package, a null expectedFileType skips the type check.
	 */
	public Image createImage(File f, String expectedFileType) throws Exception;
	public Image createImage(byte[] array, int offset, int length, String expectedFileType) throws Exception;
	public Image createImage(byte[] array, String expectedFileType) throws Exception;
	public String[] getReadableFileTypes();

	//methods for editing
	public String[] getWriteableFileTypes();
	public boolean isEditable(String type);
	/**
	 * settings is the options string shown in the format's options UI.
	 */
	public void editFileType(String type, String settings, JFrame host);

	//method for writing
	public String writeImage(Paintable paintable, OutputStream os, String fileType, Object settings);
	public String writeImage(Paintable paintable, File file, String fileType, Object settings);

	public ImageToolkitEditor getEditor();

}
