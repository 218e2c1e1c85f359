package com.t4l.visual.graphics;

import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.IsTexturePaint;

import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;

/**
 * Replaces a plain TexturePaint with a CachingTexturePaint, the texture type that a
 * document can save.
 */
class TexturePaintFilter implements VGFilter {
	public Object filter(Object obj, Rectangle2D bounds) {
		// Paints marked IsTexturePaint are left as they are; only other TexturePaints are wrapped.
		if (obj instanceof TexturePaint && !(obj instanceof IsTexturePaint))
			return new CachingTexturePaint((TexturePaint) obj);
		return obj;
	}
}
