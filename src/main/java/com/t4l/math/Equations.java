package com.t4l.math;

/**
 * Solves systems of linear equations.
 */
public class Equations {

	/**
	 * Solves the n equations of the augmented matrix <code>m</code> (n rows of n coefficients
	 * followed by the constant) by Gauss-Jordan elimination.  The matrix is changed in place: when
	 * this returns, the left part is the identity and <code>m[i][n]</code> is the value of the
	 * i-th unknown.
	 * @param pivot whether to pick the largest pivot in each column (more accurate)
	 * @throws IllegalArgumentException if the system has no single solution
	 */
	public static void solve(double[][] m, boolean pivot) {
		int n = m.length;
		for (int col = 0; col < n; col++) {
			int best = col;
			for (int row = col + 1; row < n; row++) {
				// With pivot, the largest magnitude wins (0.5, -3, 2 picks -3); without, the first
				// row from col down with a non-zero entry.
				if (pivot ? Math.abs(m[row][col]) > Math.abs(m[best][col]) : m[best][col] == 0) best = row;
			}
			// An absolute limit; m is left partly reduced when this throws.
			if (Math.abs(m[best][col]) < 1e-12) throw new IllegalArgumentException("The equations have no single solution.");
			double[] t = m[col];
			m[col] = m[best];
			m[best] = t;
			double p = m[col][col];
			for (int k = col; k <= n; k++) m[col][k] /= p;
			for (int row = 0; row < n; row++) {
				// Rows above are cleared too, so no back-substitution is needed.
				if (row == col || m[row][col] == 0) continue;
				double f = m[row][col];
				for (int k = col; k <= n; k++) m[row][k] -= f * m[col][k];
			}
		}
	}
}
