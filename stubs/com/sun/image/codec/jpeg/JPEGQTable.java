/*
 * Stand-in for the JDK's former com.sun.image.codec.jpeg.JPEGQTable: a JPEG
 * quantization table of 64 values (kept, not used by the javax.imageio writer).
 */
package com.sun.image.codec.jpeg;

public class JPEGQTable {
	private final int[] table;

	public JPEGQTable(int[] table) {
		if (table.length != 64) throw new IllegalArgumentException("A quantization table has 64 values");
		this.table = (int[]) table.clone();
	}

	public int[] getTable() {
		return (int[]) table.clone();
	}
}
