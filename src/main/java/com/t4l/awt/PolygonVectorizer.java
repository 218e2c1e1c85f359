package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Represents a 'vector line.'  This class is typically used to represent
 * a series of points in which the shape is more important than the actual
 * events (or screen points) that define each point.  The actual points
 * are also stored, so modifying that shape can easily be done.
 *
 */
public class PolygonVectorizer extends Vectorizer implements Serializable {

	/**
	 * The whole state is read back as one string, which clear(String) parses; this mirrors
	 * writeObject.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		String s = (String) in.readObject();
		clear(s);
	}

	/**
	 * Serializes by writing the text form from output() and storing it as a single String, so the
	 * Java form equals the stream format.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		output(b, "");
		b.close();
		out.writeObject(new String(b.toByteArray()));
	}

	public void setShape(Shape s) {
		// Curves are flattened to within 0.1 units. Only move and line endpoints become points, so
		// close segments add nothing.
		PathIterator p = s.getPathIterator(null, 0.1F);
		float[] f = new float[6];
		clear();
		while (!p.isDone()) {
			int k = p.currentSegment(f);
			if (k == PathIterator.SEG_MOVETO) {
				addPoint(f[0], f[1]);
			} else if (k == PathIterator.SEG_LINETO) {
				addPoint(f[0], f[1]);
			}
			p.next();
		}
	}

	/**
	 * Serves as a doubly-linked list that makes up the data structure
	 * for PolygonVectorizer.
	 */
	static class Node extends Point2D {

		float x, y;
		long when;
		Node nextNode;
		Node prevNode;

		final PolygonVectorizer owner;

		/**
		 * Pass null for insertAfterNode if there should be no previous node.
		 */
		public Node(PolygonVectorizer vectorizer, float x, float y, long when, Node insertAfterNode) {
			owner = vectorizer;
			this.x = x;
			this.y = y;
			this.when = when;
			if (insertAfterNode != null) {
				nextNode = insertAfterNode.nextNode;
			}
			if (nextNode != null) {
				nextNode.prevNode = this;
			}
			prevNode = insertAfterNode;
			if (prevNode != null) {
				insertAfterNode.nextNode = this;
			}
		}

		public void setLocation(double x, double y) {
			this.x = (float) x;
			this.y = (float) y;
		}

		public double getX() {
			return x;
		}

		public double getY() {
			return y;
		}
	}

	/**
	 * Constructs a PolygonVectorizer by reading data from the specified input stream.
	 */
	public PolygonVectorizer(InputStream in) throws IOException, NumberFormatException {
		super(in);
	}

	public PolygonVectorizer() {
		// 1.03 means a point is kept only when the path to it runs more than 3% longer than the
		// straight line.
		setLineTolerance(1.03F);
	}

	public PolygonVectorizer(float lineTolerance) {
		setLineTolerance(lineTolerance);
	}

	public PolygonVectorizer(Vectorizer v, float lineTolerance) {
		super(v);
		setLineTolerance(lineTolerance);
	}

	public PolygonVectorizer(Vectorizer v) {
		super(v);
		setLineTolerance(1.03F);
	}

	protected float lineTolerance = 1.03F;

	protected Polygon2D cachedShape;
	protected Node head;
	protected Node tail;

	protected int size;

	public synchronized void setLineTolerance(float f) {
		// An unchanged value returns early, so no cache is cleared and no listener fires.
		if (f == lineTolerance)
			return;
		lineTolerance = f;
		cachedShape = null;
		fireChangeListeners();
	}

	public synchronized float getLineTolerance() {
		return lineTolerance;
	}

	/**
	 * Translates all of the points of this vector line by the given amount.
	 */
	public synchronized void translate(float dx, float dy, boolean notifyChangeListeners) {
		Node t = head;
		while (t != null) {
			t.x += dx;
			t.y += dy;
			t = t.nextNode;
		}
		if (cachedShape != null) {
			AffineTransform shift = new AffineTransform();
			shift.translate(dx, dy);
			cachedShape.transform(shift);
		}
		if (notifyChangeListeners) {
			fireChangeListeners();
		}
	}

	/**
	 * Walks the list from head in linear time. An index outside 0..size-1 runs off the end and
	 * throws a NullPointerException.
	 */
	public synchronized Point2D getPoint(int i) {
		Node t = head;
		int ctr = 0;
		while (ctr != i) {
			ctr++;
			t = t.nextNode;
		}
		return new Point2D.Float(t.x, t.y);
	}

	public synchronized void setPoint(int index, float x, float y, long when) {
		Node t = head;
		int ctr = 0;
		while (ctr != index) {
			ctr++;
			t = t.nextNode;
		}
		t.x = x;
		t.y = y;
		t.when = when;
		cachedShape = null;
		fireChangeListeners();
	}

	/**
	 * Adds a new point to the vector line.
	 */
	public synchronized int addPoint(float x, float y, long when) {
		tail = new Node(this, x, y, when, tail);
		if (head == null) {
			head = tail;
		}
		size++;
		cachedShape = null;
		fireChangeListeners();
		return size;
	}

    /**
	 * Removes the last-added point.
	 * An exception is generated if there are no points to remove.
	 */
	public void removePoint() {
		// The size check runs before the null-head check, so an empty list always throws.
		if (size == 0) throw new RuntimeException("There are no points to delete.");
		if (head == null) return;
		tail = tail.prevNode;
		if (tail != null) tail.nextNode = null;
		else head = null;
		size--;
		cachedShape = null;
		fireChangeListeners();
	}

	public synchronized Shape getShape() {
		if (cachedShape == null) cachedShape = createShape();
		return cachedShape;
	}

	public synchronized Polygon2D createShape() {
		Polygon2D p = new Polygon2D.Float();
		if (size == 0) return p;
		float array[] = getKeyPoints();
		for (int a = 0; a < array.length; a += 2) {
			p.addPoint(array[a], array[a + 1]);
		}
		return p;
	}

	/**
	 * Returns the key points of this vector line as x/y pairs.
	 */
	public synchronized float[] getKeyPoints() {
		if (head == null || tail == null) return new float[0];
		float[] array = new float[size * 2];
		int realArraySize = lineTo(head, tail, array, 0);
		float[] array2 = new float[realArraySize];
		System.arraycopy(array, 0, array2, 0, array2.length);
		return array2;
	}

	/**
	 * Writes the key points between first and last into destArray, keeping a
	 * point only where the path length to it exceeds the straight distance by
	 * more than the line tolerance. Returns the new array offset.
	 */
	private int lineTo(Node first, Node last, float destArray[], int arrayOffset) {
		// The start point is skipped when it equals the last pair already written, so joined runs
		// do not repeat a vertex.
		if (arrayOffset < 2 || destArray[arrayOffset - 2] != first.x || destArray[arrayOffset - 1] != first.y) {
			destArray[arrayOffset++] = first.x;
			destArray[arrayOffset++] = first.y;
		}
		if (first == last) return arrayOffset;
		Node lastAddedNode = first;
		double distanceFromLastNode = 0;
		while (lastAddedNode != last) {
			Node t = last;
			double totalDistance = seriesDistance(lastAddedNode, t);
			// Steps t back from last until the path from lastAddedNode to t is no longer than
			// lineTolerance times the straight distance. For example, with a path of 10.5 and a
			// chord of 10, the ratio 1.05 is above 1.03, so t moves one node back.
			while ((totalDistance - distanceFromLastNode) / lastAddedNode.distance(t) > lineTolerance) {
				if (t.prevNode == lastAddedNode) break;
				distanceFromLastNode += t.distance(t.prevNode);
				t = t.prevNode;
			}
			destArray[arrayOffset++] = t.x;
			destArray[arrayOffset++] = t.y;
			lastAddedNode = t;
			distanceFromLastNode = 0.0D;
		}
		return arrayOffset;
	}

	/**
	 * Sums the segment lengths along the list from n1 to n2 inclusive. n2 must follow n1, or the
	 * walk runs past the tail.
	 */
	protected double seriesDistance(Node n1, Node n2) {
		double sum = 0;
		Node t1 = n1;
		Node t2 = t1.nextNode;
		while (t2 != n2.nextNode) {
			sum += t1.distance(t2);
			t1 = t1.nextNode;
			t2 = t1.nextNode;
		}
		return sum;
	}

	public synchronized int size() {
		return size;
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized float[] getPoints(float[] array, int offset) {
		// A null or too-short array is replaced by a new one starting at offset 0, so callers must
		// use the returned array.
		if (array == null || array.length - offset < size * 2) {
			array = new float[size * 2];
			offset = 0;
		}
		Node t = head;
		for (int a = 0; a < size; a++) {
			if (t != null) {
				array[offset + 2 * a] = t.x;
				array[offset + 2 * a + 1] = t.y;
				t = t.nextNode;
			}
		}
		return array;
	}

	public synchronized long[] getTimes(long[] dest, int offset) {
		if (dest == null || dest.length - offset < size) {
			dest = new long[size];
			offset = 0;
		}
		Node n = head;
		int ctr = offset;
		while (n != null) {
			// Writing starts at offset, or at index 0 when a new array was created.
			dest[ctr++] = n.when;
			n = n.nextNode;
		}
		return dest;
	}

	public synchronized void clear() {
		head = null;
		size = 0;
		tail = null;
		cachedShape = null;
		fireChangeListeners();
	}

}
