/*
 * Stand-in for Transform SWF 2's com.flagstone.transform.util.FSImageConstructor:
 * turns a JPEG image into an image definition and a rectangle shape filled with
 * it, handing on to Transform 3's DefineJPEGImage2 and ImageShape.
 */
package com.flagstone.transform.util;

import com.flagstone.transform.FSDefineObject;
import com.flagstone.transform.FSDefineShape3;
import com.flagstone.transform.image.DefineJPEGImage2;
import com.flagstone.transform.linestyle.LineStyle;
import com.flagstone.transform.shape.DefineShape3;
import com.flagstone.transform.util.image.ImageShape;

public class FSImageConstructor {
	private int width, height;
	private byte[] jpeg;

	/** Sets the image: its size in pixels and its JPEG bytes. */
	public void setJPEGImage(int width, int height, byte[] jpeg) {
		this.width = width;
		this.height = height;
		this.jpeg = (byte[]) jpeg.clone();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public FSDefineObject defineImage(int imageId) {
		return new FSDefineObject(new DefineJPEGImage2(imageId, jpeg));
	}

	/**
	 * A rectangle shape as large as the image, filled with the image defined as
	 * imageId, its top left corner at (xOrigin, yOrigin) pixels; with a border
	 * if one is given.
	 */
	public FSDefineShape3 defineEnclosingShape(int shapeId, int imageId, int xOrigin, int yOrigin, LineStyle border) {
		DefineJPEGImage2 image = new DefineJPEGImage2(imageId, jpeg);
		// Transform 3 takes the registration point, the image point placed at the shape's origin
		return new FSDefineShape3((DefineShape3) new ImageShape().defineShape(shapeId, image, -xOrigin, -yOrigin, border));
	}
}
