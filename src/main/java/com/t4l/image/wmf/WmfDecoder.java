/*
 * Decodes a Windows metafile into an ARGB BufferedImage and serves it as an ImageProducer by
 * delegating every consumer call to the image's own source. The constructor reads the whole stream
 * into memory, runs decode, then drops the bytes; source is only set after decoding, so the
 * producer methods work only on a constructed decoder. decode makes two passes over the records:
 * the first finds the window origin and extent, which fix the image size and the scale; the second
 * replays each record through play. Drawing state such as the current pen, brush, font, text
 * color, alignment, fill rule and current point lives in fields, and play changes it as records
 * select or create objects.
 */
package com.t4l.image.wmf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a Windows metafile (WMF) and draws its records: lines, rectangles, ellipses, arcs,
 * polygons and text with the pens, brushes and fonts the file creates.  The picture is
 * then handed out as an ImageProducer.  Its size comes from the placeable header (at 96
 * pixels an inch) or else from the window extent.
 */
public class WmfDecoder implements ImageProducer {
	/**
	 * Magic number in the first four bytes of a file that starts with the 22-byte placeable
	 * header.
	 */
	static final int PLACEABLE_KEY = 0x9AC6CDD7;

	static final int META_EOF = 0x0000;
	static final int META_SETBKCOLOR = 0x0201;
	static final int META_SETBKMODE = 0x0102;
	static final int META_SETPOLYFILLMODE = 0x0106;
	static final int META_SETTEXTCOLOR = 0x0209;
	static final int META_SETTEXTALIGN = 0x012E;
	static final int META_SETWINDOWORG = 0x020B;
	static final int META_SETWINDOWEXT = 0x020C;
	static final int META_MOVETO = 0x0214;
	static final int META_LINETO = 0x0213;
	static final int META_RECTANGLE = 0x041B;
	static final int META_ROUNDRECT = 0x061C;
	static final int META_ELLIPSE = 0x0418;
	static final int META_ARC = 0x0817;
	static final int META_PIE = 0x081A;
	static final int META_CHORD = 0x0830;
	static final int META_POLYGON = 0x0324;
	static final int META_POLYLINE = 0x0325;
	static final int META_POLYPOLYGON = 0x0538;
	static final int META_TEXTOUT = 0x0521;
	static final int META_EXTTEXTOUT = 0x0A32;
	static final int META_CREATEPENINDIRECT = 0x02FA;
	static final int META_CREATEBRUSHINDIRECT = 0x02FC;
	static final int META_CREATEFONTINDIRECT = 0x02FB;
	static final int META_SELECTOBJECT = 0x012D;
	static final int META_DELETEOBJECT = 0x01F0;

	/**
	 * Holds the rendered picture; source is taken from it at the end of the constructor.
	 */
	BufferedImage image;
	ImageProducer source;

	/**
	 * Whole file contents while decoding, with pos as the read cursor; data is set to null again
	 * once decoding finishes.
	 */
	byte[] data;
	int pos;

	public WmfDecoder(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int k;
		while ((k = in.read(b)) != -1)
			out.write(b, 0, k);
		data = out.toByteArray();
		decode();
		data = null;
		source = image.getSource();
	}

	/**
	 * Little-endian 16-bit read; the cast to short makes the value signed, so bytes FE FF give -2.
	 */
	int readShort() {
		int v = (data[pos] & 0xff) | (data[pos + 1] << 8);
		pos += 2;
		return (short) v;
	}

	/**
	 * The same two bytes read unsigned, so FE FF gives 65534.
	 */
	int readWord() {
		return readShort() & 0xffff;
	}

	/**
	 * The low word comes first, as in the file's little-endian layout.
	 */
	int readInt() {
		int v = readWord();
		return v | (readWord() << 16);
	}

	/**
	 * A color takes four bytes, red, green and blue plus one byte that is skipped.
	 */
	Color readColor() {
		int r = data[pos] & 0xff, g = data[pos + 1] & 0xff, b = data[pos + 2] & 0xff;
		pos += 4;
		return new Color(r, g, b);
	}

	/** A pen, brush or font made by the file. */
	static class Pen {
		/**
		 * A null stroke means outlines are not drawn.
		 */
		Stroke stroke;
		Color color;
	}

	/**
	 * A null color means shapes are not filled.
	 */
	static class Brush {
		Color color;
	}

	static class TextFont {
		Font font;
	}

	/**
	 * The file's object table, indexed by the numbers that select and delete records use.
	 */
	Object[] objects = new Object[0];
	Pen pen;
	Brush brush;
	Font font = new Font("SansSerif", Font.PLAIN, 12);
	Color textColor = Color.black;
	int textAlign = 0;
	int fillRule = GeneralPath.WIND_EVEN_ODD;
	/**
	 * Current point, set by move-to and advanced by each line-to.
	 */
	float x, y;

	/**
	 * Throws IOException when the header is too short, when a record runs past the end, when a
	 * record's parameters run past the end, or when a non-placeable file sets no window extent.
	 */
	void decode() throws IOException {
		pos = 0;
		double width = -1, height = -1, left = 0, top = 0;
		double scaleX = 1, scaleY = 1;
		// The file must hold at least the 22 placeable bytes before the key is even checked.
		boolean placeable = data.length >= 22 && readInt() == PLACEABLE_KEY;
		if (placeable) {
			readWord(); // handle
			left = readShort();
			top = readShort();
			int right = readShort();
			int bottom = readShort();
			int inch = readWord();
			if (inch == 0) inch = 1440;
			// Logical units are converted at 96 pixels per inch: a frame 2880 units wide with 1440
			// units per inch gives 192 pixels and a scale of 192 / 2880, one fifteenth.
			width = Math.abs(right - left) * 96.0 / inch;
			height = Math.abs(bottom - top) * 96.0 / inch;
			scaleX = width / Math.max(1, Math.abs(right - left));
			scaleY = height / Math.max(1, Math.abs(bottom - top));
			// Jumps past the bytes of the placeable header that are not read here.
			pos = 22;
		} else {
			pos = 0;
		}
		int headerStart = pos;
		if (data.length < headerStart + 18)
			throw new IOException("This is not a Windows metafile.");
		pos = headerStart + 2;
		// The header size counts 16-bit words, so 9 means 18 bytes before the first record.
		int headerSize = readWord();
		pos = headerStart + 6;
		readInt(); // file size
		int objectCount = readWord();
		// At least one slot is made, so add can fill it without growing the table.
		objects = new Object[Math.max(objectCount, 1)];
		int recordsStart = headerStart + headerSize * 2;

		// The first pass looks for the window, which places and sizes the picture.
		double windowX = left, windowY = top, windowW = -1, windowH = -1;
		pos = recordsStart;
		while (pos + 6 <= data.length) {
			int start = pos;
			// Record sizes also count words, including the three words of size and function.
			long size = readInt() & 0xffffffffL;
			int function = readWord();
			// A record shorter than three words would not move pos forward, so it ends the scan
			// like the end record.
			if (function == META_EOF || size < 3) break;
			if (function == META_SETWINDOWORG) {
				// Records list their parameters last-to-first, so y comes before x.
				windowY = readShort();
				windowX = readShort();
			} else if (function == META_SETWINDOWEXT) {
				windowH = readShort();
				windowW = readShort();
			}
			if (start + size * 2 > data.length)
				throw new IOException("This metafile is damaged.");
			pos = (int) (start + size * 2);
		}
		if (!placeable) {
			if (windowW == -1)
				throw new IOException("This metafile has no size.");
			width = Math.abs(windowW);
			height = Math.abs(windowH);
		} else if (windowW > 0 && windowH > 0) {
			scaleX = width / windowW;
			scaleY = height / windowH;
		}
		image = new BufferedImage(Math.max(1, (int) Math.ceil(width)), Math.max(1, (int) Math.ceil(height)),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// Scaling before translating maps a logical x to (x - windowX) * scaleX pixels.
		g.scale(scaleX, scaleY);
		g.translate(-windowX, -windowY);
		pen = new Pen();
		pen.color = Color.black;
		// A width of 1 / scaleX logical units is one device pixel after scaling.
		pen.stroke = new BasicStroke((float) (1 / scaleX));
		brush = new Brush();
		brush.color = Color.white;

		pos = recordsStart;
		while (pos + 6 <= data.length) {
			int start = pos;
			long size = readInt() & 0xffffffffL;
			int function = readWord();
			if (function == META_EOF || size < 3) break;
			try {
				// The same value is passed as the minimum pen width, so pens never render thinner
				// than a pixel.
				play(g, function, (float) (1 / scaleX));
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new IOException("This metafile is damaged.");
			}
			// pos is reset from the record size whatever play read, so any parameters play left
			// unread are skipped.
			pos = (int) (start + size * 2);
		}
		g.dispose();
	}

	/**
	 * Reads the parameters of one record at pos, which points just past the function word, and
	 * either updates the drawing state or draws with it.
	 */
	void play(Graphics2D g, int function, float pixel) {
		switch (function) {
		case META_SETTEXTCOLOR:
			textColor = readColor();
			break;
		case META_SETTEXTALIGN:
			textAlign = readWord();
			break;
		case META_SETPOLYFILLMODE:
			// Mode 2 selects the non-zero winding rule; any other value gives even-odd.
			fillRule = readWord() == 2 ? GeneralPath.WIND_NON_ZERO : GeneralPath.WIND_EVEN_ODD;
			break;
		case META_MOVETO:
			y = readShort();
			x = readShort();
			break;
		case META_LINETO: {
			float y2 = readShort(), x2 = readShort();
			draw(g, new Line2D.Float(x, y, x2, y2), false);
			x = x2;
			y = y2;
			break;
		}
		case META_RECTANGLE:
		case META_ELLIPSE:
		case META_ROUNDRECT: {
			float h = 0, w = 0;
			if (function == META_ROUNDRECT) {
				// The rounded rectangle's corner height and width come before its frame.
				h = readShort();
				w = readShort();
			}
			Rectangle2D r = readRect();
			Shape s = r;
			if (function == META_ELLIPSE)
				s = new Ellipse2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight());
			else if (function == META_ROUNDRECT)
				s = new RoundRectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight(), w, h);
			draw(g, s, true);
			break;
		}
		case META_ARC:
		case META_PIE:
		case META_CHORD: {
			float yEnd = readShort(), xEnd = readShort(), yStart = readShort(), xStart = readShort();
			Rectangle2D r = readRect();
			double cx = r.getCenterX(), cy = r.getCenterY();
			// Angles count counterclockwise on screen, so y is turned over, and are taken
			// relative to the frame as the arc class expects.
			double w = r.getWidth(), h = r.getHeight();
			// Scaling the offsets by the frame size turns the point's direction into the angle
			// Arc2D uses for its frame: for a square frame centered at 0, a start at (10, 0) gives
			// 0 degrees and an end at (0, -10) gives 90.
			double a1 = Math.toDegrees(Math.atan2((cy - yStart) * w, (xStart - cx) * h));
			double a2 = Math.toDegrees(Math.atan2((cy - yEnd) * w, (xEnd - cx) * h));
			double extent = a2 - a1;
			// Equal start and end angles give a full 360-degree ellipse instead of nothing.
			if (extent <= 0) extent += 360;
			int type = function == META_ARC ? Arc2D.OPEN : function == META_PIE ? Arc2D.PIE : Arc2D.CHORD;
			// Pies and chords are filled; open arcs are only stroked.
			draw(g, new Arc2D.Double(r, a1, extent, type), function != META_ARC);
			break;
		}
		case META_POLYGON:
		case META_POLYLINE: {
			int n = readWord();
			// Polylines stay open and unfilled; polygons are closed and filled.
			draw(g, readPolygon(n, function == META_POLYGON, new GeneralPath(fillRule)), function == META_POLYGON);
			break;
		}
		case META_POLYPOLYGON: {
			int count = readWord();
			int[] n = new int[count];
			for (int i = 0; i < count; i++)
				n[i] = readWord();
			GeneralPath path = new GeneralPath(fillRule);
			// Every ring goes into one path, so the fill rule decides which overlapping rings
			// become holes.
			for (int i = 0; i < count; i++)
				readPolygon(n[i], true, path);
			draw(g, path, true);
			break;
		}
		case META_TEXTOUT: {
			int length = readWord();
			String s = readString(length);
			// Strings are padded to an even number of bytes before the position that follows.
			pos += length % 2;
			float ty = readShort(), tx = readShort();
			drawText(g, s, tx, ty);
			break;
		}
		case META_EXTTEXTOUT: {
			float ty = readShort(), tx = readShort();
			int length = readWord();
			int options = readWord();
			// The two option bits tested here are the ones that add the eight-byte rectangle.
			if ((options & 6) != 0)
				pos += 8; // clipping or opaque rectangle
			drawText(g, readString(length), tx, ty);
			break;
		}
		case META_CREATEPENINDIRECT: {
			Pen p = new Pen();
			int style = readWord();
			// A zero or very thin width is raised to one device pixel; the pen's second width
			// value is read and ignored.
			float w = Math.max(pixel, readShort());
			readShort();
			p.color = readColor();
			if ((style & 0xf) == 5) { // PS_NULL
				p.stroke = null;
			} else if ((style & 0xf) == 1 || (style & 0xf) == 2) { // PS_DASH, PS_DOT
				// Dashes are 6 widths long and dots 1 width, both followed by a gap of 2 widths.
				float dash = (style & 0xf) == 1 ? 6 * w : w;
				p.stroke = new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { dash, 2 * w }, 0);
			} else {
				p.stroke = new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
			}
			add(p);
			break;
		}
		case META_CREATEBRUSHINDIRECT: {
			Brush b = new Brush();
			int style = readWord();
			b.color = readColor();
			// Brush styles other than 1 fill solid with the given color.
			if (style == 1) // BS_NULL
				b.color = null;
			add(b);
			break;
		}
		case META_CREATEFONTINDIRECT: {
			// The absolute height is used as the font size in logical units, so the transform
			// scales it with the picture.
			int h = Math.abs(readShort());
			pos += 6; // width, escapement, orientation
			int weight = readShort();
			int italic = data[pos] & 0xff;
			pos += 8; // italic, underline, strike out, charset, precisions, quality, family
			int end = pos;
			// The face name ends at a NUL byte, at the end of the data, or after 32 bytes.
			while (end < data.length && data[end] != 0 && end - pos < 32)
				end++;
			String name = new String(data, pos, end - pos, java.nio.charset.StandardCharsets.ISO_8859_1);
			TextFont f = new TextFont();
			// Weights of 600 and more count as bold; any nonzero italic byte counts as italic.
			int style = (weight >= 600 ? Font.BOLD : 0) | (italic != 0 ? Font.ITALIC : 0);
			// An empty face name falls back to SansSerif and a zero height to 12.
			f.font = new Font(name.length() == 0 ? "SansSerif" : name, style, Math.max(1, h == 0 ? 12 : h));
			add(f);
			break;
		}
		case META_SELECTOBJECT: {
			int i = readWord();
			// An index past the table or an empty slot changes nothing.
			Object obj = i < objects.length ? objects[i] : null;
			if (obj instanceof Pen) pen = (Pen) obj;
			else if (obj instanceof Brush) brush = (Brush) obj;
			else if (obj instanceof TextFont) font = ((TextFont) obj).font;
			break;
		}
		case META_DELETEOBJECT: {
			int i = readWord();
			// The freed slot is reused by the next add.
			if (i < objects.length) objects[i] = null;
			break;
		}
		default:
			// other records (bitmaps, palettes, regions, clipping...) are not drawn
		}
	}

	/** Puts the object in the first free place of the object table. */
	void add(Object obj) {
		// The table grows one slot at a time only when every slot is taken.
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] == null) {
				objects[i] = obj;
				return;
			}
		}
		Object[] grown = new Object[objects.length + 1];
		System.arraycopy(objects, 0, grown, 0, objects.length);
		grown[objects.length] = obj;
		objects = grown;
	}

	/**
	 * The corners come bottom, right, top, left, and the rectangle is normalized so reversed
	 * corners still give a positive width and height.
	 */
	Rectangle2D readRect() {
		float bottom = readShort(), right = readShort(), top = readShort(), left = readShort();
		return new Rectangle2D.Float(Math.min(left, right), Math.min(top, bottom), Math.abs(right - left),
				Math.abs(bottom - top));
	}

	/**
	 * Reads n x, y pairs into the given path, so several polygons can share one path.
	 */
	GeneralPath readPolygon(int n, boolean close, GeneralPath path) {
		for (int i = 0; i < n; i++) {
			float px = readShort(), py = readShort();
			if (i == 0) path.moveTo(px, py);
			else path.lineTo(px, py);
		}
		if (close && n > 0) path.closePath();
		return path;
	}

	/**
	 * The string ends at the first NUL within length bytes, but pos always moves past all length
	 * bytes.
	 */
	String readString(int length) {
		int end = pos;
		while (end < pos + length && data[end] != 0)
			end++;
		String s = new String(data, pos, end - pos, java.nio.charset.StandardCharsets.ISO_8859_1);
		pos += length;
		return s;
	}

	/**
	 * The fill is drawn before the outline so the pen stays visible on top of the brush.
	 */
	void draw(Graphics2D g, Shape s, boolean fill) {
		if (fill && brush.color != null) {
			g.setColor(brush.color);
			g.fill(s);
		}
		if (pen.stroke != null) {
			g.setColor(pen.color);
			g.setStroke(pen.stroke);
			g.draw(s);
		}
	}

	/**
	 * Windows alignment flags move the anchor: center shifts left by half the width, so a 40-pixel
	 * string moves back 20; right shifts by the full width; bottom lifts by the descent, top
	 * lowers by the ascent, and baseline alignment needs no change since drawString places text on
	 * its baseline.
	 */
	void drawText(Graphics2D g, String s, float tx, float ty) {
		g.setFont(font);
		g.setColor(textColor);
		FontMetrics m = g.getFontMetrics();
		if ((textAlign & 6) == 6) tx -= m.stringWidth(s) / 2f; // TA_CENTER
		else if ((textAlign & 6) == 2) tx -= m.stringWidth(s); // TA_RIGHT
		if ((textAlign & 24) == 8) ty -= m.getDescent(); // TA_BOTTOM
		else if ((textAlign & 24) == 0) ty += m.getAscent(); // TA_TOP
		g.drawString(s, tx, ty);
	}

	/**
	 * All five producer methods forward to the rendered image's source.
	 */
	public void addConsumer(ImageConsumer ic) {
		source.addConsumer(ic);
	}

	public boolean isConsumer(ImageConsumer ic) {
		return source.isConsumer(ic);
	}

	public void removeConsumer(ImageConsumer ic) {
		source.removeConsumer(ic);
	}

	public void startProduction(ImageConsumer ic) {
		source.startProduction(ic);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {
		source.requestTopDownLeftRightResend(ic);
	}
}
