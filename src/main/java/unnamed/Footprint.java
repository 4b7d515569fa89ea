package unnamed;

/**
 * Corners are treated as a closed polygon in array order, and only x and z are used.
 */
final class Footprint {
	// four corners, [x, y, z] each
	private int[][] vertices = new int[4][3];

	/**
	 * These shared scratch arrays make intersects unsafe to run from more than one thread.
	 */
	private static int[] tmpEdge = new int[2];
	private static int[] tmpNormal = new int[2];

	public Footprint() {}

	public final void setVertex(int idx, int[] vertex) {
		this.vertices[idx][0] = vertex[0];
		this.vertices[idx][1] = vertex[1];
		this.vertices[idx][2] = vertex[2];
	}

	// Separating-axis test on the XZ plane
	public static boolean intersects(Footprint fa, Footprint fb) {
		final int[] edge = tmpEdge;
		final int[] normal = tmpNormal;
		final int[][] vertA = fa.vertices;
		final int[][] vertB = fb.vertices;

		// Test all edges of A against B
		for (int prev = vertA.length - 1, cur = 0; cur < vertA.length; ) {
			edge[0] = vertA[cur][0] - vertA[prev][0];
			edge[1] = vertA[cur][2] - vertA[prev][2];
			FixedMath.perp(edge, normal);
			// After the normal is taken, edge is reused to hold a point on that edge.
			edge[0] = vertA[cur][0];
			edge[1] = vertA[cur][2];

			// A result of 1 is taken as a separating axis, so the test stops at the first one
			// found.
			if (FixedMath.sideOf(vertB, normal, edge) == 1) {
				return false;
			}
			prev = cur++;
		}

		// Test all edges of B against A
		for (int prev = vertB.length - 1, cur = 0; cur < vertB.length; ) {
			edge[0] = vertB[cur][0] - vertB[prev][0];
			edge[1] = vertB[cur][2] - vertB[prev][2];
			FixedMath.perp(edge, normal);
			edge[0] = vertB[cur][0];
			edge[1] = vertB[cur][2];

			if (FixedMath.sideOf(vertA, normal, edge) == 1) {
				return false;
			}

			prev = cur++;
		}

		return true;
	}
}
