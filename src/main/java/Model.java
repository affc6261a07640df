/**
 * A mesh of the 3D scene: vertices and faces added by index, with the fills, tags and shades of
 * each face. The sizes given are where it starts; it grows past them.
 */
final class Model {
	// Count of the wall-definition section; a model's own vertex count is numVertices.
	static int vertexCount;
	static String[] labels;

	int numVertices;
	int numFaces;
	int[] vertexX;
	int[] vertexY;
	int[] vertexZ;
	int[] vertexShade;
	int[][] faceVertices;
	int[] faceFront;
	int[] faceBack;
	int[] faceTags;
	int[] faceShade;

	/**
	 * maxVertices and maxFaces only set the starting capacity; counts start at 0, and 0 is a valid
	 * size.
	 */
	Model(int maxVertices, int maxFaces, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
		vertexX = new int[maxVertices];
		vertexY = new int[maxVertices];
		vertexZ = new int[maxVertices];
		vertexShade = new int[maxVertices];
		faceVertices = new int[maxFaces][];
		faceFront = new int[maxFaces];
		faceBack = new int[maxFaces];
		faceTags = new int[maxFaces];
		faceShade = new int[maxFaces];
	}

	/**
	 * Links node in after position, the side SoundMixer's ordered list walks towards; node is
	 * unlinked first if it is linked.
	 */
	static final void insertBefore(LinkedNode node, LinkedNode position, byte guard) {
		// A node counts as linked when next is set, and it is unlinked before its links are
		// overwritten.
		if (node.next != null)
			node.unlink(-19909);
		node.prev = position;
		// This read has to happen before position.next is overwritten below.
		node.next = position.next;
		node.next.prev = node;
		position.next = node;
	}

	final void reset(int guard) {
		numVertices = 0;
		numFaces = 0;
	}

	final int addVertex(int x, int y, int z, int guard) {
		if (numVertices == vertexX.length) {
			// Growth is n * 2 + 1 so that an empty model can still grow: 0 gives 1, 1 gives 3, 3
			// gives 7.
			int size = numVertices * 2 + 1;
			vertexX = java.util.Arrays.copyOf(vertexX, size);
			vertexY = java.util.Arrays.copyOf(vertexY, size);
			vertexZ = java.util.Arrays.copyOf(vertexZ, size);
			vertexShade = java.util.Arrays.copyOf(vertexShade, size);
		}
		vertexX[numVertices] = x;
		vertexY[numVertices] = y;
		vertexZ[numVertices] = z;
		vertexShade[numVertices] = 0;
		return numVertices++;
	}

	final void setVertexShade(byte guard, int vertex, int shade) {
		vertexShade[vertex] = shade;
	}

	/**
	 * Adds a face on the first count vertices given; 12345678 as a fill means that side is not
	 * drawn.
	 */
	final int addFace(int frontFill, byte guard, int[] vertices, int backFill, int count) {
		if (numFaces == faceFront.length) {
			int size = numFaces * 2 + 1;
			faceVertices = java.util.Arrays.copyOf(faceVertices, size);
			faceFront = java.util.Arrays.copyOf(faceFront, size);
			faceBack = java.util.Arrays.copyOf(faceBack, size);
			faceTags = java.util.Arrays.copyOf(faceTags, size);
			faceShade = java.util.Arrays.copyOf(faceShade, size);
		}
		// The face keeps its own copy of the indices; a count above vertices.length throws
		// IndexOutOfBoundsException.
		int[] own = new int[count];
		System.arraycopy(vertices, 0, own, 0, count);
		faceVertices[numFaces] = own;
		faceFront[numFaces] = frontFill;
		faceBack[numFaces] = backFill;
		faceTags[numFaces] = 0;
		return numFaces++;
	}

	final Model copy(boolean flag1, boolean flag2, int guard, boolean flag3, boolean flag4) {
		// The copy is sized exactly, so the adds below never grow it; faceShade is not carried
		// over and stays 0.
		Model model = new Model(numVertices, numFaces, flag1, flag2, flag3, flag4, false);
		for (int vertex = 0; vertex < numVertices; vertex++)
			model.setVertexShade((byte) 0, model.addVertex(vertexX[vertex], vertexY[vertex], vertexZ[vertex], 0),
					vertexShade[vertex]);
		for (int face = 0; face < numFaces; face++)
			model.faceTags[model.addFace(faceFront[face], (byte) 0, faceVertices[face], faceBack[face],
					faceVertices[face].length)] = faceTags[face];
		return model;
	}

	final void translate(int dz, int dy, byte guard, int dx) {
		for (int vertex = 0; vertex < numVertices; vertex++) {
			vertexX[vertex] += dx;
			vertexY[vertex] += dy;
			vertexZ[vertex] += dz;
		}
	}

	/**
	 * Turns the model about the y, x and z axes in that order; 256 units make a full turn.
	 */
	final void rotate(int yaw, int pitch, int guard, int roll) {
		for (int vertex = 0; vertex < numVertices; vertex++) {
			double[] p = { vertexX[vertex], vertexY[vertex], vertexZ[vertex] };
			turn(p, 0, 2, yaw);
			turn(p, 1, 2, pitch);
			turn(p, 0, 1, roll);
			vertexX[vertex] = (int) Math.round(p[0]);
			vertexY[vertex] = (int) Math.round(p[1]);
			vertexZ[vertex] = (int) Math.round(p[2]);
		}
	}

	private static final void turn(double[] p, int a, int b, int angle) {
		// 64 units give 64 * PI / 128 = PI / 2, a quarter turn.
		double radians = angle * Math.PI / 128;
		// u holds the new p[a], because the old p[a] is still needed to compute p[b].
		double u = p[a] * Math.cos(radians) + p[b] * Math.sin(radians);
		p[b] = p[b] * Math.cos(radians) - p[a] * Math.sin(radians);
		p[a] = u;
	}

	final void setLight(int x, int ambient, int contrast, int magnitude, int y, int z) {
		computeLight(x, y, false, z, ambient, false, contrast);
	}

	/**
	 * Shades each face by the angle between its normal and the light: ambient plus contrast times
	 * the cosine, so a face turned to the light is brightest.
	 */
	final void computeLight(int x, int y, boolean flag1, int z, int ambient, boolean flag2, int contrast) {
		double length = Math.sqrt((double) x * x + y * y + z * z);
		for (int face = 0; face < numFaces; face++) {
			int[] v = faceVertices[face];
			// Fewer than three vertices give no normal, so the face gets plain ambient.
			if (v.length < 3) {
				faceShade[face] = ambient;
				continue;
			}
			long ax = vertexX[v[1]] - vertexX[v[0]], ay = vertexY[v[1]] - vertexY[v[0]], az = vertexZ[v[1]] - vertexZ[v[0]];
			long bx = vertexX[v[2]] - vertexX[v[1]], by = vertexY[v[2]] - vertexY[v[1]], bz = vertexZ[v[2]] - vertexZ[v[1]];
			// The normal is the cross product of edges v0 to v1 and v1 to v2: edges (1,0,0) and
			// (0,1,0) give (0,0,1).
			double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
			double normal = Math.sqrt(nx * nx + ny * ny + nz * nz);
			// A zero normal or a zero light leaves ambient; with ambient 100 and contrast 50, a
			// face toward the light gets 150 and one facing away gets 50.
			double cosine = normal == 0 || length == 0 ? 0 : (nx * x + ny * y + nz * z) / (normal * length);
			faceShade[face] = ambient + (int) (contrast * cosine);
		}
	}

	/**
	 * Cuts the model into pieces of pieceWidth by pieceDepth from (x0, z0), columns across each
	 * row; a face goes to the piece of its first vertex.
	 */
	final Model[] split(int columns, int x0, int z0, int pieceWidth, boolean flag, int guard, int pieceDepth,
			int pieces, byte guard2) {
		Model[] result = new Model[pieces];
		// Holds the new index plus 1, so 0 means the vertex is not yet in that piece.
		int[][] mapped = new int[pieces][numVertices];
		for (int face = 0; face < numFaces; face++) {
			int[] v = faceVertices[face];
			// Division truncates toward 0: with columns 4 and pieces 128 wide and deep, offsets z
			// 300 and x 200 give row 2, column 1, piece 9, and an x offset of -50 stays in column
			// 0.
			int piece = (vertexZ[v[0]] - z0) / pieceDepth * columns + (vertexX[v[0]] - x0) / pieceWidth;
			if (piece < 0 || piece >= pieces)
				continue;
			if (result[piece] == null)
				result[piece] = new Model(0, 0, true, true, false, false, true);
			Model model = result[piece];
			int[] own = new int[v.length];
			for (int i = 0; i < v.length; i++) {
				if (mapped[piece][v[i]] == 0) {
					mapped[piece][v[i]] = 1 + model.addVertex(vertexX[v[i]], vertexY[v[i]], vertexZ[v[i]], 0);
					model.vertexShade[mapped[piece][v[i]] - 1] = vertexShade[v[i]];
				}
				own[i] = mapped[piece][v[i]] - 1;
			}
			int added = model.addFace(faceFront[face], (byte) 0, own, faceBack[face], own.length);
			model.faceTags[added] = faceTags[face];
			model.faceShade[added] = faceShade[face];
		}
		// Pieces that received no face still get an empty model, so no slot is null.
		for (int piece = 0; piece < pieces; piece++)
			if (result[piece] == null)
				result[piece] = new Model(0, 0, true, true, false, false, true);
		return result;
	}
}
