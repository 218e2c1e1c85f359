/*
 * Stand-in for QuickTime for Java's quicktime.qd.QDRect: a rectangle in pixels.
 */
package quicktime.qd;

public class QDRect {
	private int x, y, width, height;

	public QDRect() {
	}

	public QDRect(int width, int height) {
		this(0, 0, width, height);
	}

	public QDRect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String toString() {
		return "QDRect[x=" + x + ",y=" + y + ",width=" + width + ",height=" + height + "]";
	}
}
