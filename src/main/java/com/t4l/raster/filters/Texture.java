package com.t4l.raster.filters;

import com.sun.glf.goodies.DirectionalLight;
import com.sun.glf.goodies.ElevationMap;
import com.sun.glf.goodies.LightOp;
import com.sun.glf.goodies.LitSurface;
import com.sun.glf.goodies.LitSurfaceType;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.TextureEditor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;

/**
 * The Texture Class describes a filter that can be applied to a BufferedImage. Refer to the javadoc
 * for the base class ImageFilter for more information on implementing custom ImageFilters.
 *
 */
public class Texture extends ImageFilter {
	public static float DEFAULT_AMOUNT = 0.5f, DEFAULT_ANGLE = 0.0f;
	public static URL DEFAULT_TEXTURE = Texture.class.getResource("resources/textures/bricks2.gif");

	float amount, angle;
	URL texture;
	transient TextureEditor editor;

	/**
	 * Returns the name key of this filter
	 */
	public String getName() {
		return "fxTexture";
	}

	/**
	 * @return The editor to change the settings of this filter.
	 */
	public ImageFilterEditor getEditor() {
		// lazy instantiation
		if (editor == null) {
			editor = new TextureEditor(this);
		}
		return editor;
	}

	/**
	 * Sets the editor used to edit this filter.
	 * @param editor The editor
	 */
	public void setEditor(ImageFilterEditor editor) {
		if (editor instanceof TextureEditor) {
			this.editor = (TextureEditor) editor;
			editor.setImageFilter(this);
		} else {
			editor = new TextureEditor(this);
		}
	}

	public Texture() {
		this(DEFAULT_AMOUNT, DEFAULT_ANGLE, DEFAULT_TEXTURE);
	}

	public Texture(float amount, float angle, URL texture) {
		this.amount = amount;
		this.angle = angle;
		this.texture = texture;
	}

	/**
	 * Sets the amount of applying the texture
	 */
	public void setAmount(float amount) {
		this.amount = amount;
	}

	public float getAmount() {
		return amount;
	}

	public float getAngle() {
		return angle;
	}

	/**
	 * Sets the angle of the light used to render the texture
	 */
	public void setAngle(float angle) {
		this.angle = angle;
	}

	public URL getTexture() {
		return texture;
	}

	/**
	 * Sets the texture map to apply
	 */
	public void setTexture(URL texture) {
		this.texture = texture;
	}

	/**
	 * Renders a preview by filtering the preview image, with the amount scaled by the magnification.
	 *
	 * @return always true
	 */
	public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification) {
		synchronized (syncLock) {
			// The amount is scaled only for the preview and restored inside the same lock, so
			// other filtering under syncLock never sees the scaled value.
			float oamount = amount;
			amount = (float) (amount * maginification);      //:TODO: OBVIOUSLY not correct, just an arbitrary thing...

			filter(preview);

			amount = oamount;
		}
		return true;
	}


	public void filter(BufferedImage bi) {
		// The elevation height runs from 1 at amount 0 to 10 at amount 1, for example amount 0.5
		// gives 5.
		int height = (int) (amount * 9.0f) + 1;
		// The light angle is offset by 1.5 PI radians before its cosine and sine become the light
		// direction.
		double lightangle = angle - (Math.PI * 1.5);

		if (texture == null) {
			texture = DEFAULT_TEXTURE;
		}

		BufferedImage t = ImageUtilities.createBufferedImage(texture);
		// An unreadable texture falls back to the default one rather than failing the filter.
		if (t == null)
			t = ImageUtilities.createBufferedImage(DEFAULT_TEXTURE);

		int lightIntensity = 2;
		// The z component of 1.0 tilts the light down onto the surface as well as across it.
		double[] L = {Math.cos(lightangle), Math.sin(lightangle), 1.0};

		DirectionalLight dl = new DirectionalLight(L, lightIntensity, Color.white);
		ElevationMap map = new ElevationMap(t, true, height);
		LitSurfaceType surface = LitSurfaceType.NORMAL;
		LitSurface litSurface = new LitSurface(0.0, surface, map);
		litSurface.addLight(dl);

		LightOp lightOp = new LightOp(litSurface);

		BufferedImage destImage = ImageUtilities.checkoutImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
		// The lit result goes to a separate image and is then drawn over the source, since the
		// filter works in place on bi.
		destImage = lightOp.filter(bi, destImage);

		// draw dest into src
		Graphics2D g = bi.createGraphics();
		g.drawImage(destImage, 0, 0, null);
		g.dispose();

		// Both working images are returned to the ImageUtilities pool after drawing.
		ImageUtilities.checkinImage(t);
		ImageUtilities.checkinImage(destImage);
	}

	public Object clone() throws CloneNotSupportedException {
		return new Texture(amount, angle, texture);
	}

	public String toString() {
		return new StringBuffer("Texture: amount=").append(amount).append(", angle=").append(angle).append(", texture=").append(texture).toString();
	}
}
