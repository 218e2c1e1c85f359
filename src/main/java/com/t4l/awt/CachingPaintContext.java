/*
 * Wraps another PaintContext and keeps the raster from its last getRaster call. A request with the
 * same x, y, width and height gets that raster back, and every other call goes straight to the
 * wrapped context.
 */
package com.t4l.awt;

import java.awt.PaintContext;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

class CachingPaintContext implements PaintContext {
  PaintContext   context;

  Raster         cachedRaster;

  int            lastX, lastY, lastW, lastH;

  public CachingPaintContext(PaintContext outer) {
    this.context = outer;
    if (outer == null) throw new NullPointerException();
  }

  public void dispose() {
    context.dispose();
  }

  public ColorModel getColorModel() {
    return context.getColorModel();
  }

  public Raster getRaster(int x, int y, int w, int h) {
    // The null check covers the first call, when the zeroed last* fields would match a request at
    // 0,0 with size 0.
    if (x == lastX && y == lastY && w == lastW && h == lastH && cachedRaster != null) {
      return cachedRaster;
    }
    if (context == null) { return cachedRaster; }
    cachedRaster = context.getRaster(x, y, w, h);
    lastX = x;
    lastY = y;
    lastW = w;
    lastH = h;
    // A writable result is copied, so later writes through the inner context's raster leave the
    // cached pixels unchanged.
    if (cachedRaster instanceof WritableRaster) {
      WritableRaster wr = cachedRaster.createCompatibleWritableRaster();
      wr.setDataElements(0, 0, wr.getWidth(), wr.getHeight(), cachedRaster.getDataElements(0, 0, wr.getWidth(), wr.getHeight(), null));
      cachedRaster = wr;
    }
    return cachedRaster;
  }
}
