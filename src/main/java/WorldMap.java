/*
 * Holds a 96x96-tile window of map data as four 48x48 sections, decodes each section from archive
 * entries or from a flat file, and turns the loaded plane into terrain, wall and roof models for
 * the scene renderer, plus a minimap on the canvas at 3 pixels per tile. loadSector drives a
 * rebuild: it drops the previous models, has buildPlane load and build the requested plane, and
 * for plane 0 also builds planes 1 and 2 and then reloads plane 0's data so that later queries see
 * it. A full build also derives tileFlags, a per-tile bitmask of blocking edges and solid tiles;
 * findPath searches it, and the flag methods edit it as walls and objects come and go.
 * vertexHeights is written only by full builds and carries terrain heights into later builds;
 * while walls and roofs are raised, its corners are tagged with an offset of 80000. Static helpers
 * hash names, find archive entries and write to an output.
 */
import java.io.IOException;

final class WorldMap {

	/**
	 * Most of these static counters go up by one on each call of a single method here, for example
	 * tileLookupCount in getShade, setTileCount in setWallFlags and loadCount in loadRegion.
	 * Nothing in this class reads them.
	 */
	static int tileLookupCount;

	static int setTileCount;

	static int stateChangeCount;

	static int flagCount;

	static int shadeCount;

	static int flagSetCount;

	static int overlayFlagCount;

	static int roofEdgeCount;

	static int lightCount;

	static int shadeRegionCount;

	static int heightQueryCount;

	static int nameHashCount;

	static int floorQueryCount;

	static int buildCount;

	static int shadeVertexCount;

	static int flagClearCount;

	static int objectPlaceCount;

	static int modelCount;

	static int flagOrCount;

	static int decorationQueryCount;

	static int updateTileCount;

	static int passCount;

	static int getShadeCount;

	static int pathSearchCount;

	static int shadeUpdateCount;

	static int resetCalls;

	static int locationQueryCount;

	static int decorationSetCount;

	static int decorationFixCount;

	static int roofTypeQueryCount;

	static int decorationLookupCount;

	static int wallHeightCount;

	static String skipTutorialLines[] = { "Are you sure you wish to skip the tutorial",
					"and teleport to Lumbridge?"};

	static byte tileData[] = HuffmanCodec.buildTable(true);

	static int resetCount;

	static int lookupCount;

	static int loadCount;

	static int overlayCount;

	static String buyAmountPrompt[] = { "Type the number of items to buy and press enter" };

	static int pendingCount;
	static int idleCount;
	static int extraCount;

	/**
	 * Indexed by roof id minus one to give the extra height that buildPlane adds to interior roof
	 * corners. This class never allocates it, so it has to be filled before a build reaches the
	 * roof pass.
	 */
	static int roofHeights[];

	static int rebuildCount;

	static int spareCount;

	static int pendingTileOffset = 0;

	static int reserveCount;

	static byte scratch[];

	/**
	 * Starts true. When it is set, clearModels asks the renderer to clear before dropping the
	 * model pieces.
	 */
	private boolean dirty;

	private SceneRasterizer renderer;

	byte fallbackArchive[];

	private Surface canvas;

	private boolean forceVisible;

	/**
	 * Per-section roof ids, read through getUnderlay, with 0 meaning no roof. A non-zero value
	 * minus one indexes roofHeights and GameSurface.roofTextures.
	 */
	private byte underlays[][];

	boolean ready;

	/**
	 * A scratch model that is reused in turn for terrain, walls and roofs. buildPlane allocates it
	 * once and resets it before each pass; only the 64 pieces returned by split are kept.
	 */
	private Model scene;

	/**
	 * Per-section terrain heights, stored unsigned. getHeight scales them by 3.
	 */
	private byte heights[][];

	/**
	 * Per-tile collision bits, indexed [x][z]: 1 is the low-z edge, 2 the low-x edge, 4 the high-z
	 * edge and 8 the high-x edge. 16 is the diagonal from (x+1,z) to (x,z+1) and 32 the one from
	 * (x,z) to (x+1,z+1). 64 marks a solid tile and 128 a tile whose decoration type is 2. An edge
	 * wall sets a bit on both tiles it separates, so findPath only needs to test the tile being
	 * entered.
	 */
	int tileFlags[][];

	/**
	 * Together with modelRows, maps each terrain face index back to its tile: modelRows holds the
	 * tile's x and this array its z.
	 */
	int modelCols[];

	/**
	 * Archive blobs searched by entry name in loadRegion. The fallback arrays are tried only when
	 * the first lookup returns null. While primaryArchive is null, the loader reads .jm files
	 * instead.
	 */
	byte primaryArchive[];

	/**
	 * Per-section object facings, read through getOverlay. Facings 0 and 4 swap an object's
	 * footprint axes, and addObjects turns the model by 32 per facing step.
	 */
	private byte overlays[][];

	/**
	 * Per-section ids of the wall on each tile's low-z edge, 0 for none, read through getShade.
	 */
	private byte shades[][];

	/**
	 * Per-section ids of the wall on each tile's low-x edge, 0 for none, read through getFloor.
	 */
	private byte floors[][];

	/**
	 * Terrain base colours indexed by getDecorationType, filled by the constructor.
	 */
	private int palette[];

	/**
	 * Holds 64 roof pieces per plane. overlayModelsGrid holds the wall pieces per plane in the
	 * same way, and overlayModels holds a single set of terrain pieces.
	 */
	Model roofModels[][];

	byte datArchive[];

	byte datFallbackArchive[];

	/**
	 * findPath's record, per tile, of the move that first reached that tile. It is 0 when
	 * unvisited and 99 at the start.
	 */
	private int pathState[][];

	int viewHeight;

	/**
	 * Per-corner heights indexed [x][z], copied from getHeight by a full build and read by
	 * addWallFace. During a build, a corner is marked as already raised by adding 80000; any
	 * corner still at or above 80000 has the mark removed at the end.
	 */
	private int vertexHeights[][];

	private Model overlayModels[];

	/**
	 * Per-section location values in three ranges. 1..11999 is a diagonal wall from (x,z) to
	 * (x+1,z+1), with wall id value - 1. 12001..23999 is the other diagonal, with id value -
	 * 12001. Values above 48000 are an object with id value - 48001.
	 */
	private int locations[][];

	Model overlayModelsGrid[][];

	int modelRows[];

	private byte decorations[][];

	/**
	 * Per-section palette indexes giving each tile's base terrain colour, read through
	 * getDecorationType.
	 */
	private byte decorationTypes[][];

	/**
	 * With threshold -1 the first test holds exactly when the roof id v is 0 or less, because ~v
	 * is -v - 1: v = 0 gives -1 <= -1, and v = 3 gives -1 <= -4, which is false. The method
	 * therefore returns false only when none of the four tiles around corner (x, z) has a roof;
	 * those tiles are (x,z), (x-1,z), (x-1,z-1) and (x,z-1).
	 */
	private final boolean hasAdjacentRoof(int z, int x, int threshold) {
		try {
			roofEdgeCount++;
			if (threshold <= ~getUnderlay(-80, z, x) && getUnderlay(-80, z, -1 + x) <= 0
					&& getUnderlay(-98, -1 + z, -1 + x) <= 0 && getUnderlay(-53, -1 + z, x) <= 0)
				return false;
			return true;
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.F(" + z + ',' + x + ',' + threshold + ')');
		}
	}

	/**
	 * Terrain is split into pieces of 12x12 tiles, so a corner on a piece border exists in up to
	 * four pieces, and each copy receives the same shade. x = 24 gives sectorX 2 and prevSectorX
	 * 1, so both pieces are updated. x = 0 gives (-1) / 12 = 0 in Java, so only one piece is.
	 */
	private final void shadeTerrainVertex(int z, int x, int shade, int key) {
		try {
			shadeUpdateCount++;
			int sectorX = x / 12;
			int sectorZ = z / 12;
			int prevSectorX = (-1 + x) / 12;
			shadeSectorVertex(x, z, 0, shade, sectorX, sectorZ);
			int prevSectorZ = (-1 + z) / 12;
			if (sectorX != prevSectorX)
				shadeSectorVertex(x, z, 0, shade, prevSectorX, sectorZ);
			if (prevSectorZ != sectorZ)
				shadeSectorVertex(x, z, 0, shade, sectorX, prevSectorZ);
			if (prevSectorX != sectorX && prevSectorZ != sectorZ)
				shadeSectorVertex(x, z, 0, shade, prevSectorX, prevSectorZ);
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.T(" + z + ',' + x + ',' + shade + ',' + key + ')');
		}
	}

	// Map data is kept in four 48x48 quadrants: 1 = x >= 48, 2 = z >= 48, 3 = both.
	private final int getUnderlay(int key, int z, int x) {
		try {
			roofTypeQueryCount++;
			if (key > -21)
				clearTileFlags(21, -49, -86, (byte) 7);
			// Any tile outside the window reads as 0, which means no roof.
			if (x < 0 || x >= 96 || z < 0 || z >= 96)
				return 0;
			int quadrant = 0;
			if (x >= 48 && z < 48) {
				x -= 48;
				quadrant = 1;
			} else if (x < 48 && z >= 48) {
				quadrant = 2;
				z -= 48;
			} else if (x >= 48 && z >= 48) {
				z -= 48;
				x -= 48;
				quadrant = 3;
			}
			// Example: tile (x 50, z 10) falls in quadrant 1, at index 10 + 48 * 2 = 106.
			return underlays[quadrant][z + 48 * x];
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.K(" + key + ',' + z + ',' + x + ')');
		}
	}

	/**
	 * Returns the low-z wall id read unsigned, so ids up to 255 do not turn negative. It returns 0
	 * outside the window or where there is no wall.
	 */
	private final int getShade(byte key, int z, int x) {
		try {
			tileLookupCount++;
			if (x < 0 || x >= 96 || z < 0 || z >= 96)
				return 0;
			int quadrant = 0;
			if (key < 106)
				return 75;
			if (x >= 48 && z < 48) {
				x -= 48;
				quadrant = 1;
			} else if (x < 48 && z >= 48) {
				z -= 48;
				quadrant = 2;
			} else if (x >= 48 && z >= 48) {
				x -= 48;
				z -= 48;
				quadrant = 3;
			}
			return 0xff & shades[quadrant][z + 48 * x];
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.EA(" + key + ',' + z + ',' + x + ')');
		}
	}

	/**
	 * Reshades every terrain corner from (x, z) to (x + width, z + depth), inclusive: 35 where a
	 * blocking feature touches the corner, 0 otherwise. Example: width 2 and depth 1 at (10, 20)
	 * cover corners x 10..12 and z 20..21, six in all. Nothing happens unless x and z are at least
	 * 1 and the far corner stays below 96.
	 */
	private final void shadeRegion(int z, int x, int key, int depth, int width) {
		try {
			shadeRegionCount++;
			if (x < 1 || z < 1 || x - -width >= 96 || z + depth >= 96)
				return;
			if (key != 32766)
				vertexHeights = null;
			for (int xx = x; xx <= x - -width; xx++) {
				// Each mask takes one of the four tiles that share corner (xx, zz) and keeps only
				// the bits whose edge or diagonal ends at that corner, plus 64 for a solid tile.
				// For the tile at (xx-1, zz) these are its low-z edge 1, its high-x edge 8 and
				// diagonal 16.
				for (int zz = z; zz <= depth + z; zz++)
					if ((getTileFlags(zz, xx, true) & 0x63) != 0
							|| (0x59 & getTileFlags(zz, xx - 1, true)) != 0
							|| (getTileFlags(zz - 1, xx, true) & 0x56) != 0
							|| (0x6c & getTileFlags(zz - 1, xx - 1, true)) != 0) {
						shadeTerrainVertex(zz, xx, 35, 0);
					} else {
						shadeTerrainVertex(zz, xx, 0, 0);
					}
			}
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.Q(" + z + ',' + x + ',' + key + ',' + depth + ',' + width + ')');
		}
	}

	/**
	 * Applies the same window and quadrant rules as getShade, to the low-x wall layer.
	 */
	private final int getFloor(byte key, int x, int z) {
		try {
			floorQueryCount++;
			if (x < 0 || x >= 96 || z < 0 || z >= 96)
				return 0;
			int quadrant = 0;
			int pad2 = 89 % ((key - -74) / 35);
			if (x >= 48 && z < 48) {
				quadrant = 1;
				x -= 48;
			} else if (x < 48 && z >= 48) {
				z -= 48;
				quadrant = 2;
			} else if (x >= 48 && z >= 48) {
				x -= 48;
				z -= 48;
				quadrant = 3;
			}
			return 0xff & floors[quadrant][x * 48 - -z];
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.DA(" + key + ',' + x + ',' + z + ')');
		}
	}

	/**
	 * Unsigned, 0..255. 0 means no decoration; otherwise value - 1 indexes
	 * PixelRenderer.decorationTypes, TexturedSpanD.decorationColours and
	 * TexturedSpanA.decorationSolid. The tile arrays hold one plane at a time, and plane appears
	 * only in the error text.
	 */
	private final int getDecoration(int key, int x, int z, int plane) {
		try {
			decorationLookupCount++;
			if (x < 0 || x >= 96 || z < 0 || z >= 96)
				return 0;
			int quadrant = 0;
			if (x >= 48 && z < 48) {
				quadrant = 1;
				x -= 48;
			} else if (x < 48 && z >= 48) {
				z -= 48;
				quadrant = 2;
			} else if (x >= 48 && z >= 48) {
				z -= 48;
				x -= 48;
				quadrant = 3;
			}
			if (key != 765)
				roofHeights = null;
			return decorations[quadrant][z + 48 * x] & 0xff;
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.HA(" + key + ',' + x + ',' + z + ',' + plane + ')');
		}
	}

	/**
	 * For each object origin found in tiles 0..93, marks the object's collision through
	 * addObjectFlags. It then positions the result of copy(...) at the centre of the footprint on
	 * the interpolated ground height, turns it by 32 times its facing, hands it to the renderer
	 * and lights it. models is indexed through Surface.modelIndices by object id.
	 */
	final void addObjects(Model models[], int key) {
		try {
			for (int x = 0; x < 94; x++) {
				for (int z = 0; z < 94; z++)
					if (getLocation(x, z, -97) > 48000 && getLocation(x, z, -63) < 60000) {
						int id = -48001 + getLocation(x, z, -128);
						int direction = getOverlay(48, x, z);
						int width;
						int height;
						if (direction != 0 && direction != 4) {
							width = HuffmanCodec.objectWidths[id];
							height = ByteDecoder.objectHeights[id];
						} else {
							height = HuffmanCodec.objectWidths[id];
							width = ByteDecoder.objectHeights[id];
						}
						addObjectFlags(x, 10, id, z);
						Model model = models[Surface.modelIndices[id]].copy(true, false, 122, false, false);
						// Computes the footprint centre in world units. x 10 with width 2 gives 22
						// * 128 / 2 = 1408, which is 11 tiles of 128 units: the border between the
						// two covered tiles.
						int centerX = (x - (-x - width)) * 128 / 2;
						int centerZ = (z + (z + height)) * 128 / 2;
						model.translate(centerZ, -getElevation(centerX, centerZ, 12084), (byte) -107, centerX);
						model.rotate(32 * getOverlay(48, x, z), 0, 255, 0);
						renderer.addObject(model, -6914);
						model.setLight(-10, 48, 48, 256, -50, -50);
						if (width > 1 || height > 1)
							// clear the other tiles covered by a large object
							for (int xx = x; xx < width + x; xx++) {
								// The condition x < xx || zz > z excludes the origin tile. Other
								// covered tiles holding the same id are set to 0, so the scan,
								// which reaches them later, does not place the object again. For a
								// 2x2 object at (10,10) this clears (10,11), (11,10) and (11,11);
								// the collision flags that addObjectFlags set there remain.
								for (int zz = z; zz < z + height; zz++)
									if ((x < xx || zz > z)
											&& -48001 + getLocation(xx, zz, -88) == id) {
										int tz = zz;
										int tx = xx;
										int quadrant = 0;
										if (tx >= 48 && tz < 48) {
											quadrant = 1;
											tx -= 48;
										} else if (tx < 48 && tz >= 48) {
											quadrant = 2;
											tz -= 48;
										} else if (tx >= 48 && tz >= 48) {
											tx -= 48;
											tz -= 48;
											quadrant = 3;
										}
										locations[quadrant][48 * tx - -tz] = 0;
									}
							}
					}

			}

			if (key <= 97)
				scene = null;
			rebuildCount++;
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.I(" + (models != null ? "{...}" : "null") + ',' + key + ')');
		}
	}

	/**
	 * The order matters. clearModels drops the old pieces first. The full build of plane then
	 * fills tileFlags and vertexHeights. For plane 0, the non-full builds of planes 1 and 2 stand
	 * their walls and roofs on those heights. The final loads put plane 0's data back into the
	 * section arrays, which each buildPlane call had overwritten with its own plane.
	 */
	final void loadSector(int plane, int offset, int worldY, int worldX) {
		try {
			clearModels((byte) -42);
			buildCount++;
			int regionX = (offset + worldX) / 48;
			buildPlane(false, worldY, worldX, plane, true);
			int regionY = (worldY - -24) / 48;
			if (plane != 0)
				return;
			buildPlane(false, worldY, worldX, 1, false);
			buildPlane(false, worldY, worldX, 2, false);
			loadRegion(0, regionX - 1, plane, -91, regionY - 1);
			loadRegion(1, regionX, plane, offset ^ 0xffffffae, -1 + regionY);
			loadRegion(2, -1 + regionX, plane, -73, regionY);
			loadRegion(3, regionX, plane, offset ^ 0xffffffb2, regionY);
			fixDecorationEdges(offset ^ 0x37);
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.D(" + plane + ',' + offset + ',' + worldY + ',' + worldX + ')');
		}
	}

	/**
	 * Only walls whose Mixer2.wallBlocking entry is 1 change collision. Direction 0 is the low-z
	 * edge, 1 the low-x edge, and 2 and 3 the diagonals.
	 */
	final void setWallFlags(int direction, int key, int wallId, int x, int z) {
		try {
			setTileCount++;
			if (x < 0 || z < 0 || x >= 95 || z >= 95)
				return;
			if (Mixer2.wallBlocking[wallId] == 1) {
				if (direction == 0) {
					tileFlags[x][z] = GameFrame.bitOr(tileFlags[x][z], 1);
					// The neighbour's mirrored bit is 4 for the tile below in z and 8 for the tile
					// below in x. Because of it, findPath can test only the tile being entered.
					if (z > 0)
						orTileFlags(z - 1, x, -11476, 4);
				} else if (direction == 1) {
					tileFlags[x][z] = GameFrame.bitOr(tileFlags[x][z], 2);
					if (x > 0)
						orTileFlags(z, -1 + x, -11476, 8);
				} else if (direction == 2) {
					tileFlags[x][z] = GameFrame.bitOr(tileFlags[x][z], 16);
				} else if (direction == 3) {
					tileFlags[x][z] = GameFrame.bitOr(tileFlags[x][z], 32);
				}
				// Reshades the four corners of the tile. shadeRegion skips tiles in row or column
				// 0, because it needs x and z of at least 1.
				shadeRegion(z, x, 32766, 1, 1);
			}
			if (key > 98)
				return;
			overlays = null;
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.M(" + direction + ',' + key + ',' + wallId + ',' + x + ',' + z + ')');
		}
	}

	/**
	 * Classifies a tile so buildPlane can compare it with its neighbours: -1 when undecorated, 1
	 * when its decoration type is 2, and 0 for any other decoration.
	 */
	private final int getDecorationShape(int z, int x, int key, int plane) {
		try {
			lightCount++;
			int decoration = getDecoration(765, x, z, plane);
			if (decoration == 0)
				return -1;
			if (key != -7)
				buildPlane(true, -102, -42, -19, true);
			if (PixelRenderer.decorationTypes[-1 + decoration] == 2)
				return 1;
			else
				return 0;
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.G(" + z + ',' + x + ',' + key + ',' + plane + ')');
		}
	}

	/**
	 * Loads the four sections around the window for plane and builds its models. With full set, it
	 * also rebuilds terrain, the minimap, tileFlags and vertexHeights; without it, only walls and
	 * roofs are rebuilt, on the vertexHeights left by the last full build. Region numbers come
	 * from (world + 24) / 48: worldX 100 gives 124 / 48 = 2, so the sections cover regions 1 and 2
	 * along x.
	 */
	private final void buildPlane(boolean flag, int worldY, int worldX, int plane, boolean full) {
		try {
			flagSetCount++;
			int regionX = (worldX - -24) / 48;
			int regionY = (worldY - -24) / 48;
			loadRegion(0, regionX - 1, plane, -95, -1 + regionY);
			loadRegion(1, regionX, plane, -111, regionY - 1);
			loadRegion(2, regionX - 1, plane, -127, regionY);
			loadRegion(3, regionX, plane, -109, regionY);
			fixDecorationEdges(47);
			// scene is created once and reused by every later build.
			if (scene == null)
				scene = new Model(18688, 18688, true, true, false, false, true);
			if (full) {
				canvas.reset((byte) 68);
				// Collision is rebuilt from nothing, so edits made through addObjectFlags or
				// setWallFlags since the last full build do not carry over.
				for (int x = 0; x < 96; x++) {
					for (int z = 0; z < 96; z++)
						tileFlags[x][z] = 0;

				}

				Model model = scene;
				model.reset(0);
				// Adds one vertex per tile corner, 96 * 96 = 9216 in all, in x-major order. The
				// face code below addresses corner (x, z) as 96 * x + z, which depends on the
				// vertices being numbered in the order they are added.
				for (int x = 0; x < 96; x++) {
					for (int z = 0; z < 96; z++) {
						int height = -getHeight(z, (byte) -128, x);
						// A corner that touches any tile of decoration type 4 is set to height 0
						// here. Those tiles get their own quads at true height in a later pass.
						if (getDecoration(765, x, z, plane) > 0
								&& PixelRenderer.decorationTypes[getDecoration(765, x, z, plane) - 1] == 4)
							height = 0;
						if (getDecoration(765, -1 + x, z, plane) > 0
								&& PixelRenderer.decorationTypes[-1 + getDecoration(765, -1 + x, z, plane)] == 4)
							height = 0;
						if (getDecoration(765, x, z - 1, plane) > 0
								&& PixelRenderer.decorationTypes[getDecoration(765, x, -1 + z, plane) - 1] == 4)
							height = 0;
						if (getDecoration(765, x - 1, -1 + z, plane) > 0
								&& PixelRenderer.decorationTypes[getDecoration(765, -1 + x, -1 + z, plane) - 1] == 4)
							height = 0;
						// Per-corner shade jitter of -5..4, since (int) (10 * random) is 0..9.
						model.setVertexShade((byte) 124, model.addVertex(x * 128, height, z * 128, -101),
								-5 + (int) (10D * Math.random()));
					}

				}

				for (int x = 0; x < 95; x++) {
					for (int z = 0; z < 95; z++) {
						int colourIndex = getDecorationType(z, x, 125);
						int colourA = palette[colourIndex];
						int colourB = colourA;
						int baseColour = colourA;
						int diagonal = 0;
						// 12345678 means no colour, and faces carrying it are skipped below. As a
						// result, planes 1 and 2 get no base terrain, only decorated tiles.
						if (plane == 1 || plane == 2)
							colourA = baseColour = colourB = 12345678;
						if (getDecoration(765, x, z, plane) > 0) {
							int decoration = getDecoration(765, x, z, plane);
							int type = PixelRenderer.decorationTypes[-1 + decoration];
							int shape = getDecorationShape(z, x, -7, plane);
							colourA = colourB = TexturedSpanD.decorationColours[-1 + decoration];
							// Type 4 tiles are coloured 1 on this layer, or 31 for decoration 12.
							if (type == 4) {
								colourB = 1;
								colourA = 1;
								if (decoration == 12) {
									colourA = 31;
									colourB = 31;
								}
							}
							if (type == 5) {
								// pick which half of a diagonal tile takes the neighbour's colour
								if (getLocation(x, z, -31) > 0 && getLocation(x, z, -61) < 24000) {
									if (getDecorationColour(baseColour, z, plane, x - 1, -110) != 12345678
											&& getDecorationColour(baseColour, z - 1, plane, x, -106) != 12345678) {
										colourA = getDecorationColour(baseColour, z, plane, x - 1, -111);
										diagonal = 0;
									} else if (getDecorationColour(baseColour, z, plane, 1 + x, -122) == 12345678
											|| getDecorationColour(baseColour, z - -1, plane, x, -127) == 12345678) {
										if (getDecorationColour(baseColour, z, plane, 1 + x, -115) != 12345678
												&& getDecorationColour(baseColour, z - 1, plane, x, -102) != 12345678) {
											colourB = getDecorationColour(baseColour, z, plane, 1 + x, -128);
											diagonal = 1;
										} else if (getDecorationColour(baseColour, z, plane, -1 + x, -113) != 12345678
												&& getDecorationColour(baseColour, 1 + z, plane, x, -117) != 12345678) {
											colourA = getDecorationColour(baseColour, z, plane, x - 1, -104);
											diagonal = 1;
										}
									} else {
										colourB = getDecorationColour(baseColour, z, plane, 1 + x, -110);
										diagonal = 0;
									}
								}
							} else if (type != 2 || getLocation(x, z, -42) > 0 && getLocation(x, z, -20) < 24000) {
								if (getDecorationShape(z, x - 1, -7, plane) != shape
										&& getDecorationShape(-1 + z, x, -7, plane) != shape) {
									diagonal = 0;
									colourA = baseColour;
								} else if (getDecorationShape(z, x - -1, -7, plane) == shape
										|| getDecorationShape(1 + z, x, -7, plane) == shape) {
									if (getDecorationShape(z, x + 1, -7, plane) != shape
											&& getDecorationShape(z - 1, x, -7, plane) != shape) {
										colourB = baseColour;
										diagonal = 1;
									} else if (shape != getDecorationShape(z, -1 + x, -7, plane)
											&& getDecorationShape(z + 1, x, -7, plane) != shape) {
										colourA = baseColour;
										diagonal = 1;
									}
								} else {
									colourB = baseColour;
									diagonal = 0;
								}
							}
							// Bit 64 makes the tile solid for findPath. Bit 128 records decoration
							// type 2.
							if (TexturedSpanA.decorationSolid[-1 + decoration] != 0)
								tileFlags[x][z] = GameFrame.bitOr(tileFlags[x][z], 64);
							if (PixelRenderer.decorationTypes[-1 + decoration] == 2)
								tileFlags[x][z] = GameFrame.bitOr(tileFlags[x][z], 128);
						}
						drawDiagonalTile(colourB, diagonal, colourA, x, true, z);
						// The value is h(x+1,z+1) - h(x+1,z) + h(x,z+1) - h(x,z). When it is zero
						// and both halves share a colour, the tile is drawn as one quad; four
						// corners all at 30 is such a case. Otherwise the tile becomes two
						// triangles split along the chosen diagonal.
						int slope = getHeight(z + 1, (byte) -128, 1 + x) - (getHeight(z, (byte) -128, 1 + x)
								- getHeight(1 + z, (byte) -128, x) + getHeight(z, (byte) -128, x));
						if (colourA == colourB && slope == 0) {
							if (colourA != 12345678) {
								int ai6[] = new int[4];
								ai6[0] = 96 + (z + x * 96);
								ai6[1] = z + 96 * x;
								ai6[3] = 1 + (96 + z + 96 * x);
								ai6[2] = 96 * x + (z - -1);
								// The tag is 200000 plus the face index, and modelRows and
								// modelCols record the tile, so a face can be traced back to the
								// tile it was built for.
								int face = model.addFace(12345678, (byte) -84, ai6, colourA, 4);
								modelRows[face] = x;
								modelCols[face] = z;
								model.faceTags[face] = 200000 - -face;
							}
						} else {
							int ai1[] = new int[3];
							int ai2[] = new int[3];
							// Split 0 cuts along (x+1,z)-(x,z+1): half A is the triangle holding
							// corner (x,z) and half B the one holding (x+1,z+1). Split 1 cuts
							// along (x,z)-(x+1,z+1): half A holds (x,z+1) and half B holds
							// (x+1,z).
							if (diagonal == 0) {
								if (colourA != 12345678) {
									ai1[2] = 96 * x + z + 1;
									ai1[1] = z - -(96 * x);
									ai1[0] = 96 + x * 96 + z;
									int face = model.addFace(12345678, (byte) -83, ai1, colourA, 3);
									modelRows[face] = x;
									modelCols[face] = z;
									model.faceTags[face] = face + 200000;
								}
								if (colourB != 12345678) {
									ai2[2] = 96 + 96 * x + z;
									ai2[1] = 97 + (x * 96 + z);
									ai2[0] = 96 * x + z - -1;
									int face = model.addFace(12345678, (byte) -127, ai2, colourB, 3);
									modelRows[face] = x;
									modelCols[face] = z;
									model.faceTags[face] = face + 200000;
								}
							} else {
								if (colourA != 12345678) {
									ai1[2] = 96 * x + z;
									ai1[0] = z - (-(96 * x) - 1);
									ai1[1] = z + 96 * x - -97;
									int face = model.addFace(12345678, (byte) -126, ai1, colourA, 3);
									modelRows[face] = x;
									modelCols[face] = z;
									model.faceTags[face] = face + 200000;
								}
								if (colourB != 12345678) {
									ai2[1] = z - -(x * 96);
									ai2[2] = z + x * 96 + 97;
									ai2[0] = 96 + (z - -(96 * x));
									int face = model.addFace(12345678, (byte) -105, ai2, colourB, 3);
									modelRows[face] = x;
									modelCols[face] = z;
									model.faceTags[face] = face + 200000;
								}
							}
						}
					}

				}

				// Each type 4 tile in 1..94 gets a quad at true terrain height, with its colour in
				// the first fill slot and 12345678 in the other, the reverse of the faces above. A
				// tile next to one that is not itself type 3 gets the same quad in the neighbour's
				// colour, once for each such neighbour, checked in the order z+1, z-1, x+1, x-1.
				for (int x = 1; x < 95; x++) {
					for (int z = 1; z < 95; z++) {
						if (getDecoration(765, x, z, plane) > 0
								&& PixelRenderer.decorationTypes[-1 + getDecoration(765, x, z, plane)] == 4) {
							int colour = TexturedSpanD.decorationColours[getDecoration(765, x, z, plane) - 1];
							int v0 = model.addVertex(128 * x, -getHeight(z, (byte) -128, x), 128 * z, -123);
							int v1 = model.addVertex((x + 1) * 128, -getHeight(z, (byte) -128, 1 + x), 128 * z, -69);
							int v2 = model.addVertex((1 + x) * 128, -getHeight(z + 1, (byte) -128, 1 + x), 128 + 128 * z, -103);
							int v3 = model.addVertex(x * 128, -getHeight(1 + z, (byte) -128, x), 128 * z + 128, -78);
							int face = model.addFace(colour, (byte) -102, new int[] { v0, v1, v2, v3 }, 12345678, 4);
							modelRows[face] = x;
							modelCols[face] = z;
							model.faceTags[face] = face + 200000;
							drawDiagonalTile(colour, 0, colour, x, !flag, z);
						} else if (getDecoration(765, x, z, plane) == 0
								|| PixelRenderer.decorationTypes[-1 + getDecoration(765, x, z, plane)] != 3) {
							if (getDecoration(765, x, z + 1, plane) > 0
									&& PixelRenderer.decorationTypes[-1 + getDecoration(765, x, 1 + z, plane)] == 4) {
								int colour = TexturedSpanD.decorationColours[getDecoration(765, x, z + 1, plane) - 1];
								int v0 = model.addVertex(x * 128, -getHeight(z, (byte) -128, x), 128 * z, -76);
								int v1 = model.addVertex((1 + x) * 128, -getHeight(z, (byte) -128, x + 1), z * 128, -128);
								int v2 = model.addVertex(128 + 128 * x, -getHeight(z + 1, (byte) -128, 1 + x), 128 * z - -128, -67);
								int v3 = model.addVertex(x * 128, -getHeight(z - -1, (byte) -128, x), (1 + z) * 128, -82);
								int face = model.addFace(colour, (byte) -91, new int[] { v0, v1, v2, v3 }, 12345678, 4);
								modelRows[face] = x;
								modelCols[face] = z;
								model.faceTags[face] = 200000 + face;
								drawDiagonalTile(colour, 0, colour, x, true, z);
							}
							if (getDecoration(765, x, z - 1, plane) > 0
									&& PixelRenderer.decorationTypes[-1 + getDecoration(765, x, -1 + z, plane)] == 4) {
								int colour = TexturedSpanD.decorationColours[-1 + getDecoration(765, x, z - 1, plane)];
								int v0 = model.addVertex(128 * x, -getHeight(z, (byte) -128, x), z * 128, -71);
								int v1 = model.addVertex(128 + 128 * x, -getHeight(z, (byte) -128, x + 1), 128 * z, -91);
								int v2 = model.addVertex((1 + x) * 128, -getHeight(1 + z, (byte) -128, x - -1), 128 + z * 128, -111);
								int v3 = model.addVertex(x * 128, -getHeight(1 + z, (byte) -128, x), 128 * (1 + z), -71);
								int face = model.addFace(colour, (byte) -113, new int[] { v0, v1, v2, v3 }, 12345678, 4);
								modelRows[face] = x;
								modelCols[face] = z;
								model.faceTags[face] = 200000 + face;
								drawDiagonalTile(colour, 0, colour, x, !flag, z);
							}
							if (getDecoration(765, 1 + x, z, plane) > 0
									&& PixelRenderer.decorationTypes[-1 + getDecoration(765, 1 + x, z, plane)] == 4) {
								int colour = TexturedSpanD.decorationColours[-1 + getDecoration(765, 1 + x, z, plane)];
								int v0 = model.addVertex(x * 128, -getHeight(z, (byte) -128, x), z * 128, -71);
								int v1 = model.addVertex(128 * x + 128, -getHeight(z, (byte) -128, x + 1), 128 * z, -126);
								int v2 = model.addVertex(x * 128 - -128, -getHeight(z + 1, (byte) -128, 1 + x), (z - -1) * 128, -124);
								int v3 = model.addVertex(x * 128, -getHeight(1 + z, (byte) -128, x), 128 + z * 128, -85);
								int face = model.addFace(colour, (byte) -103, new int[] { v0, v1, v2, v3 }, 12345678, 4);
								modelRows[face] = x;
								modelCols[face] = z;
								model.faceTags[face] = 200000 - -face;
								drawDiagonalTile(colour, 0, colour, x, !flag, z);
							}
							if (getDecoration(765, x - 1, z, plane) > 0
									&& PixelRenderer.decorationTypes[getDecoration(765, x - 1, z, plane) - 1] == 4) {
								int colour = TexturedSpanD.decorationColours[getDecoration(765, x - 1, z, plane) - 1];
								int v0 = model.addVertex(128 * x, -getHeight(z, (byte) -128, x), 128 * z, -73);
								int v1 = model.addVertex(128 * x - -128, -getHeight(z, (byte) -128, x + 1), z * 128, -95);
								int v2 = model.addVertex(x * 128 + 128, -getHeight(1 + z, (byte) -128, 1 + x), 128 + z * 128, -80);
								int v3 = model.addVertex(x * 128, -getHeight(z + 1, (byte) -128, x), 128 * (z + 1), -117);
								int face = model.addFace(colour, (byte) -127, new int[] { v0, v1, v2, v3 }, 12345678, 4);
								modelRows[face] = x;
								modelCols[face] = z;
								model.faceTags[face] = 200000 + face;
								drawDiagonalTile(colour, 0, colour, x, true, z);
							}
						}
					}

				}

				model.computeLight(-10, -50, !flag, -50, 48, true, 40);
				// split is given 1536 (12 tiles of 128 units) and 64 pieces. These are the 12-tile
				// sectors that shadeSectorVertex indexes as sectorZ * 8 + sectorX.
				overlayModels = scene.split(8, 0, 0, 1536, false, 233, 1536, 64, (byte) -90);
				for (int i = 0; i < 64; i++)
					renderer.addObject(overlayModels[i], -6914);

				// Only full builds refresh vertexHeights, so later non-full builds stand their
				// walls on this plane's terrain.
				for (int x = 0; x < 96; x++) {
					for (int z = 0; z < 96; z++)
						vertexHeights[x][z] = getHeight(z, (byte) -128, x);

				}

			}
			scene.reset(0);
			int mapColour = 6316128;
			// Walls are built on tiles 0..94 whenever their wallModes entry is 0, or always when
			// forceVisible is set. With full set, blocking walls also set tileFlags and draw
			// minimap marks in mapColour. A low-z wall gets a 3-pixel row, a low-x wall a 3-pixel
			// column, and each diagonal kind three pixels along its diagonal.
			for (int x = 0; x < 95; x++) {
				for (int z = 0; z < 95; z++) {
					int shadeId = getShade((byte) 116, z, x);
					if (shadeId > 0 && (BufferUtil.wallModes[-1 + shadeId] == 0 || forceVisible)) {
						addWallFace(z, scene, x, z, (byte) -31, -1 + shadeId, x + 1);
						if (full && Mixer2.wallBlocking[-1 + shadeId] != 0) {
							tileFlags[x][z] = GameFrame.bitOr(tileFlags[x][z], 1);
							if (z > 0)
								orTileFlags(-1 + z, x, -11476, 4);
						}
						if (full)
							canvas.fillRow((byte) -91, mapColour, z * 3, 3, x * 3);
					}
					int floorId = getFloor((byte) -112, x, z);
					if (floorId > 0 && (BufferUtil.wallModes[floorId - 1] == 0 || forceVisible)) {
						addWallFace(z, scene, x, z - -1, (byte) 112, -1 + floorId, x);
						if (full && Mixer2.wallBlocking[-1 + floorId] != 0) {
							tileFlags[x][z] = GameFrame.bitOr(tileFlags[x][z], 2);
							if (x > 0)
								orTileFlags(z, x - 1, -11476, 8);
						}
						if (full)
							canvas.fillColumn(3, mapColour, x * 3, -1, z * 3);
					}
					int locationId = getLocation(x, z, -31);
					if (locationId > 0 && locationId < 12000
							&& (BufferUtil.wallModes[-1 + locationId] == 0 || forceVisible)) {
						addWallFace(z, scene, x, z - -1, (byte) 83, -1 + locationId, x - -1);
						if (full && Mixer2.wallBlocking[-1 + locationId] != 0)
							tileFlags[x][z] = GameFrame.bitOr(tileFlags[x][z], 32);
						if (full) {
							canvas.setPixel(x * 3, 1, mapColour, 3 * z);
							canvas.setPixel(3 * x - -1, 1, mapColour, 1 + 3 * z);
							canvas.setPixel(2 + x * 3, 1, mapColour, 2 + z * 3);
						}
					}
					if (locationId > 12000 && locationId < 24000
							&& (BufferUtil.wallModes[-12001 + locationId] == 0 || forceVisible)) {
						addWallFace(z, scene, 1 + x, z + 1, (byte) 93, locationId - 12001, x);
						if (full && Mixer2.wallBlocking[locationId - 12001] != 0)
							tileFlags[x][z] = GameFrame.bitOr(tileFlags[x][z], 16);
						if (full) {
							canvas.setPixel(2 + 3 * x, 1, mapColour, z * 3);
							canvas.setPixel(3 * x - -1, 1, mapColour, 3 * z - -1);
							canvas.setPixel(3 * x, 1, mapColour, z * 3 + 2);
						}
					}
				}

			}

			if (full)
				canvas.copyRegion(0, 285, 0, -1 + viewHeight, 285, 79);
			scene.computeLight(-10, -50, true, -50, 24, flag, 60);
			overlayModelsGrid[plane] = scene.split(8, 0, 0, 1536, true, 338, 1536, 64, (byte) -128);
			for (int i = 0; i < 64; i++)
				renderer.addObject(overlayModelsGrid[plane][i], -6914);
			// Marks both end corners of every wall, whatever its wallModes entry, so the roof
			// levelling below can find wall tops.
			for (int x = 0; x < 95; x++) {
				for (int z = 0; z < 95; z++) {
					int shadeId = getShade((byte) 122, z, x);
					if (shadeId > 0)
						raiseWallHeights(x + 1, 80000, z, z, -1 + shadeId, x);
					int floorId = getFloor((byte) -124, x, z);
					if (floorId > 0)
						raiseWallHeights(x, 80000, z, 1 + z, -1 + floorId, x);
					int locationId = getLocation(x, z, -53);
					if (locationId > 0 && locationId < 12000)
						raiseWallHeights(x + 1, 80000, z, z + 1, locationId - 1, x);
					if (locationId > 12000 && locationId < 24000)
						raiseWallHeights(x, 80000, z, z + 1, locationId - 12001, 1 + x);
				}

			}

			// level the corners of each roof tile to the highest marked wall height
			for (int x = 1; x < 95; x++) {
				for (int z = 1; z < 95; z++) {
					if (getUnderlay(-79, z, x) > 0) {
						int ax = x;
						int az = z;
						int bx = x - -1;
						int bz = z;
						int cx = x + 1;
						int cz = z - -1;
						int dx = x;
						int dz = 1 + z;
						// Example: corners 80192, 60, 80192 and 90 strip to 192, 60, 192 and 90.
						// max is 192, so all four corners become 192 with no mark, and a later
						// roof tile sharing one of them reads 192 unmarked.
						int max = 0;
						int heightA = vertexHeights[ax][az];
						int heightB = vertexHeights[bx][bz];
						int heightC = vertexHeights[cx][cz];
						if (heightA > 80000)
							heightA -= 80000;
						if (heightC > 80000)
							heightC -= 80000;
						int heightD = vertexHeights[dx][dz];
						if (heightB > 80000)
							heightB -= 80000;
						if (heightA > max)
							max = heightA;
						if (heightD > 80000)
							heightD -= 80000;
						if (heightB > max)
							max = heightB;
						if (heightC > max)
							max = heightC;
						if (max < heightD)
							max = heightD;
						if (max >= 80000)
							max -= 80000;
						if (heightA >= 80000)
							vertexHeights[ax][az] -= 80000;
						else
							vertexHeights[ax][az] = max;
						if (heightB >= 80000)
							vertexHeights[bx][bz] -= 80000;
						else
							vertexHeights[bx][bz] = max;
						if (heightC >= 80000)
							vertexHeights[cx][cz] -= 80000;
						else
							vertexHeights[cx][cz] = max;
						if (heightD < 80000)
							vertexHeights[dx][dz] = max;
						else
							vertexHeights[dx][dz] -= 80000;
					}
				}

			}

			scene.reset(0);
			for (int x = 1; x < 95; x++) {
				for (int z = 1; z < 95; z++) {
					int roof = getUnderlay(-33, z, x);
					if (roof > 0) {
						int ax = x;
						int az = z;
						int bx = 1 + x;
						int bz = z;
						int cx = 1 + x;
						int cz = z + 1;
						int dx = x;
						int dz = z + 1;
						int aX = 128 * x;
						int aZ = z * 128;
						int bX = 128 + aX;
						int cZ = aZ + 128;
						int dX = aX;
						int bZ = aZ;
						int cX = bX;
						int dZ = cZ;
						int heightA = vertexHeights[ax][az];
						int heightB = vertexHeights[bx][bz];
						int heightC = vertexHeights[cx][cz];
						int heightD = vertexHeights[dx][dz];
						// A corner is lifted by the roof's height only when all four tiles around
						// it have a roof, and only once, because the lift adds the 80000 mark. The
						// local copies are stripped so the faces use plain heights.
						int roofHeight = roofHeights[-1 + roof];
						if (hasRoof(!flag, ax, az) && heightA < 80000) {
							heightA += roofHeight + 80000;
							vertexHeights[ax][az] = heightA;
						}
						if (hasRoof(true, bx, bz) && heightB < 80000) {
							heightB += 80000 + roofHeight;
							vertexHeights[bx][bz] = heightB;
						}
						if (hasRoof(!flag, cx, cz) && heightC < 80000) {
							heightC += roofHeight + 80000;
							vertexHeights[cx][cz] = heightC;
						}
						if (heightB >= 80000)
							heightB -= 80000;
						if (heightC >= 80000)
							heightC -= 80000;
						if (hasRoof(!flag, dx, dz) && heightD < 80000) {
							heightD += roofHeight + 80000;
							vertexHeights[dx][dz] = heightD;
						}
						if (heightA >= 80000)
							heightA -= 80000;
						if (heightD >= 80000)
							heightD -= 80000;
						// Each corner moves 16 units (an eighth of a tile) outward on any side
						// where the corner one tile further that way touches no roof tile. This
						// pushes the outer edges of a roof past its walls.
						int inset = 16;
						if (!hasAdjacentRoof(az, -1 + ax, -1))
							aX -= inset;
						if (!hasAdjacentRoof(az, 1 + ax, -1))
							aX += inset;
						if (!hasAdjacentRoof(az - 1, ax, -1))
							aZ -= inset;
						if (!hasAdjacentRoof(1 + az, ax, -1))
							aZ += inset;
						if (!hasAdjacentRoof(bz, bx - 1, -1))
							bX -= inset;
						if (!hasAdjacentRoof(bz, 1 + bx, -1))
							bX += inset;
						if (!hasAdjacentRoof(bz - 1, bx, -1))
							bZ -= inset;
						if (!hasAdjacentRoof(1 + bz, bx, -1))
							bZ += inset;
						if (!hasAdjacentRoof(cz, cx - 1, -1))
							cX -= inset;
						if (!hasAdjacentRoof(cz, cx + 1, -1))
							cX += inset;
						if (!hasAdjacentRoof(-1 + cz, cx, -1))
							cZ -= inset;
						if (!hasAdjacentRoof(cz + 1, cx, -1))
							cZ += inset;
						if (!hasAdjacentRoof(dz, dx - 1, -1))
							dX -= inset;
						if (!hasAdjacentRoof(dz, 1 + dx, -1))
							dX += inset;
						if (!hasAdjacentRoof(dz - 1, dx, -1))
							dZ -= inset;
						if (!hasAdjacentRoof(dz + 1, dx, -1))
							dZ += inset;
						int yB = -heightB;
						int texture = GameSurface.roofTextures[roof - 1];
						int yA = -heightA;
						int yC = -heightC;
						int yD = -heightD;
						// With corners A (x,z), B (x+1,z), C (x+1,z+1) and D (x,z+1), a tile
						// holding a diagonal wall gets only one triangle when the tile diagonally
						// across the wall is unroofed. For the 12001..23999 kind it is C-D-B if
						// (x-1,z-1) is unroofed, else A-B-D if (x+1,z+1) is. For the 1..11999 kind
						// it is D-A-C if (x+1,z-1) is unroofed, else B-C-A if (x-1,z+1) is.
						if (getLocation(x, z, -59) > 12000 && getLocation(x, z, -17) < 24000
								&& getUnderlay(-70, -1 + z, -1 + x) == 0) {
							int ai[] = new int[3];
							ai[0] = scene.addVertex(cX, yC, cZ, -83);
							ai[1] = scene.addVertex(dX, yD, dZ, -107);
							ai[2] = scene.addVertex(bX, yB, bZ, -70);
							scene.addFace(texture, (byte) -84, ai, 12345678, 3);
						} else if (getLocation(x, z, -102) > 12000 && getLocation(x, z, -39) < 24000
								&& getUnderlay(-82, 1 + z, 1 + x) == 0) {
							int ai[] = new int[3];
							ai[0] = scene.addVertex(aX, yA, aZ, -73);
							ai[1] = scene.addVertex(bX, yB, bZ, -92);
							ai[2] = scene.addVertex(dX, yD, dZ, -80);
							scene.addFace(texture, (byte) -107, ai, 12345678, 3);
						} else if (getLocation(x, z, -63) > 0 && getLocation(x, z, -74) < 12000
								&& getUnderlay(-83, z - 1, 1 + x) == 0) {
							int ai[] = new int[3];
							ai[0] = scene.addVertex(dX, yD, dZ, -107);
							ai[1] = scene.addVertex(aX, yA, aZ, -109);
							ai[2] = scene.addVertex(cX, yC, cZ, -108);
							scene.addFace(texture, (byte) -101, ai, 12345678, 3);
						} else if (getLocation(x, z, -26) > 0 && getLocation(x, z, -109) < 12000
								&& getUnderlay(-113, z - -1, x - 1) == 0) {
							int ai[] = new int[3];
							ai[0] = scene.addVertex(bX, yB, bZ, -89);
							ai[1] = scene.addVertex(cX, yC, cZ, -65);
							ai[2] = scene.addVertex(aX, yA, aZ, -97);
							scene.addFace(texture, (byte) -101, ai, 12345678, 3);
						} else if (yA == yB && yC == yD) {
							int ai[] = new int[4];
							ai[0] = scene.addVertex(aX, yA, aZ, -107);
							ai[1] = scene.addVertex(bX, yB, bZ, -70);
							ai[2] = scene.addVertex(cX, yC, cZ, -100);
							ai[3] = scene.addVertex(dX, yD, dZ, -102);
							scene.addFace(texture, (byte) -125, ai, 12345678, 4);
						} else if (yD != yA || yB != yC) {
							int splitAlongB = 1;
							if (getUnderlay(-87, z - 1, x - 1) > 0)
								splitAlongB = 0;
							if (getUnderlay(-59, 1 + z, x - -1) > 0)
								splitAlongB = 0;
							if (splitAlongB != 0) {
								int ai[] = new int[3];
								ai[0] = scene.addVertex(aX, yA, aZ, -73);
								ai[1] = scene.addVertex(bX, yB, bZ, -111);
								ai[2] = scene.addVertex(dX, yD, dZ, -128);
								scene.addFace(texture, (byte) -128, ai, 12345678, 3);
								int ai1[] = new int[3];
								ai1[0] = scene.addVertex(cX, yC, cZ, -84);
								ai1[1] = scene.addVertex(dX, yD, dZ, -84);
								ai1[2] = scene.addVertex(bX, yB, bZ, -117);
								scene.addFace(texture, (byte) -103, ai1, 12345678, 3);
							} else {
								int ai[] = new int[3];
								ai[0] = scene.addVertex(bX, yB, bZ, -126);
								ai[1] = scene.addVertex(cX, yC, cZ, -104);
								ai[2] = scene.addVertex(aX, yA, aZ, -100);
								scene.addFace(texture, (byte) -117, ai, 12345678, 3);
								int ai1[] = new int[3];
								ai1[0] = scene.addVertex(dX, yD, dZ, -67);
								ai1[1] = scene.addVertex(aX, yA, aZ, -98);
								ai1[2] = scene.addVertex(cX, yC, cZ, -99);
								scene.addFace(texture, (byte) -102, ai1, 12345678, 3);
							}
						} else {
							int ai[] = new int[4];
							ai[0] = scene.addVertex(dX, yD, dZ, -106);
							ai[1] = scene.addVertex(aX, yA, aZ, -125);
							ai[2] = scene.addVertex(bX, yB, bZ, -102);
							ai[3] = scene.addVertex(cX, yC, cZ, -70);
							scene.addFace(texture, (byte) -128, ai, 12345678, 4);
						}
					}
				}

			}

			scene.computeLight(-10, -50, !flag, -50, 50, true, 50);
			roofModels[plane] = scene.split(8, 0, 0, 1536, true, 169, 1536, 64, (byte) -128);
			for (int i = 0; i < 64; i++)
				renderer.addObject(roofModels[plane][i], -6914);
			if (roofModels[plane][0] == null)
				throw new RuntimeException("null roof!");
			// Strips the remaining tags so vertexHeights holds plain heights for addWallFace and
			// the next build.
			for (int x = 0; x < 96; x++) {
				for (int z = 0; z < 96; z++)
					if (vertexHeights[x][z] >= 80000)
						vertexHeights[x][z] -= 80000;

			}
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.FA(" + flag + ',' + worldY + ',' + worldX + ',' + plane + ',' + full + ')');
		}
	}

	/**
	 * Adds 80000 plus the wall height to each end corner that is not yet marked, so the first wall
	 * to reach a corner in the scan sets its height. A corner at 60 under a wall of height 192
	 * becomes 80252, and a second wall reaching it leaves it unchanged. limit is the mark
	 * threshold for the second corner; buildPlane passes 80000, the same threshold used for the
	 * first.
	 */
	private final void raiseWallHeights(int x2, int limit, int z1, int z2, int wallId, int x1) {
		try {
			wallHeightCount++;
			int height = WallDefs.heights[wallId];
			if (vertexHeights[x1][z1] < 80000)
				vertexHeights[x1][z1] += 80000 + height;
			if (vertexHeights[x2][z2] >= limit)
				return;
			vertexHeights[x2][z2] += height + 80000;
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.P(" + x2 + ',' + limit + ',' + z1 + ',' + z2 + ',' + wallId + ',' + x1 + ')');
		}
	}

	/**
	 * Stores value truncated to a byte at the quadrant index. Writes outside the window are
	 * dropped.
	 */
	private final void setDecoration(byte key, int x, int z, int value) {
		try {
			if (key <= 118)
				return;
			decorationSetCount++;
			if (x < 0 || x >= 96 || z < 0 || z >= 96)
				return;
			int quadrant = 0;
			if (x >= 48 && z < 48) {
				quadrant = 1;
				x -= 48;
			} else if (x < 48 && z >= 48) {
				quadrant = 2;
				z -= 48;
			} else if (x >= 48 && z >= 48) {
				x -= 48;
				z -= 48;
				quadrant = 3;
			}
			decorations[quadrant][z + 48 * x] = (byte) value;
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.MA(" + key + ',' + x + ',' + z + ',' + value + ')');
		}
	}

	/**
	 * Breadth-first search over tileFlags from (startX, startZ) to any tile in the inclusive
	 * rectangle minX..maxX by minZ..maxZ. It tries the four straight moves first, then the four
	 * diagonals. pathX and pathZ serve first as the queue, wrapping at their length, and then as
	 * the result. The destination goes in slot 0, followed by each tile where the direction
	 * changes on the way back; the start is not stored. Returns that count, or -1 when the queue
	 * empties without reaching the rectangle.
	 */
	final int findPath(int minZ, int maxZ, int startX, boolean checkWalls, int pathZ[], int maxX, int key,
				int startZ, int minX, int pathX[]) {
		try {
			for (int x = 0; x < 96; x++) {
				for (int z = 0; z < 96; z++)
					pathState[x][z] = 0;

			}

			pathSearchCount++;
			int tail = 0;
			int head = 0;
			if (key != 114)
				return -20;
			int x = startX;
			// 99 marks the start. The backtrack stops on the start's coordinates before it would
			// read this value.
			pathState[startX][startZ] = 99;
			int z = startZ;
			pathX[tail] = startX;
			pathZ[tail++] = startZ;
			int length = pathX.length;
			boolean found = false;
			// breadth-first search over a circular queue
			while (head != tail) {
				x = pathX[head];
				z = pathZ[head];
				head = (head + 1) % length;
				if (minX <= x && maxX >= x && z >= minZ && maxZ >= z) {
					found = true;
					break;
				}
				// With checkWalls set, standing next to the rectangle also ends the search when no
				// wall lies on the shared edge. This is tested through the target tile's mirrored
				// bit: 8 on the tile at x-1, 2 at x+1, 4 at z-1 and 1 at z+1.
				if (checkWalls) {
					if (x > 0 && x - 1 >= minX && maxX >= x - 1 && minZ <= z
							&& z <= maxZ && (tileFlags[-1 + x][z] & 8) == 0) {
						found = true;
						break;
					}
					if (x < 95 && minX <= x + 1 && maxX >= x - -1
							&& z >= minZ && z <= maxZ
							&& (tileFlags[1 + x][z] & 2) == 0) {
						found = true;
						break;
					}
					if (z > 0 && x >= minX && x <= maxX && minZ <= z - 1
							&& z - 1 <= maxZ
							&& (4 & tileFlags[x][-1 + z]) == 0) {
						found = true;
						break;
					}
					if (z < 95 && minX <= x && x <= maxX && minZ <= z + 1
							&& maxZ >= z + 1
							&& (tileFlags[x][z - -1] & 1) == 0) {
						found = true;
						break;
					}
				}
				// A straight move tests only the tile entered: its bit for the shared edge, both
				// diagonals (16 and 32) and solid (64). For the tile at x-1 that gives 0x78 =
				// 8|16|32|64. pathState records the direction of travel as a bit: 2 for a move to
				// x-1, 8 to x+1, 1 to z-1 and 4 to z+1.
				if (x > 0 && pathState[x - 1][z] == 0
						&& (tileFlags[x - 1][z] & 0x78) == 0) {
					pathX[tail] = -1 + x;
					pathZ[tail] = z;
					tail = (tail + 1) % length;
					pathState[x - 1][z] = 2;
				}
				if (x < 95 && pathState[x - -1][z] == 0
						&& (tileFlags[1 + x][z] & 0x72) == 0) {
					pathX[tail] = x - -1;
					pathZ[tail] = z;
					pathState[1 + x][z] = 8;
					tail = (1 + tail) % length;
				}
				if (z > 0 && pathState[x][-1 + z] == 0
						&& (0x74 & tileFlags[x][z - 1]) == 0) {
					pathX[tail] = x;
					pathZ[tail] = -1 + z;
					tail = (1 + tail) % length;
					pathState[x][-1 + z] = 1;
				}
				if (z < 95 && pathState[x][z - -1] == 0
						&& (tileFlags[x][1 + z] & 0x71) == 0) {
					pathX[tail] = x;
					pathZ[tail] = z - -1;
					tail = (tail - -1) % length;
					pathState[x][1 + z] = 4;
				}
				// A diagonal move needs both straight steps clear, plus a corner tile free of its
				// two facing edges, both diagonals and solid. Its code is the OR of the two
				// straight codes; for (x-1, z-1) that is 3 = 2 | 1.
				if (x > 0 && z > 0 && (0x74 & tileFlags[x][z - 1]) == 0
						&& (tileFlags[x - 1][z] & 0x78) == 0
						&& (tileFlags[x - 1][z - 1] & 0x7c) == 0
						&& pathState[x - 1][z - 1] == 0) {
					pathX[tail] = x - 1;
					pathZ[tail] = z - 1;
					pathState[-1 + x][z - 1] = 3;
					tail = (1 + tail) % length;
				}
				if (x < 95 && z > 0 && (0x74 & tileFlags[x][-1 + z]) == 0
						&& (tileFlags[1 + x][z] & 0x72) == 0
						&& (0x76 & tileFlags[1 + x][z - 1]) == 0
						&& pathState[x - -1][z - 1] == 0) {
					pathX[tail] = 1 + x;
					pathZ[tail] = -1 + z;
					tail = (tail + 1) % length;
					pathState[x - -1][-1 + z] = 9;
				}
				if (x > 0 && z < 95 && (0x71 & tileFlags[x][z - -1]) == 0
						&& (0x78 & tileFlags[-1 + x][z]) == 0
						&& (0x79 & tileFlags[-1 + x][z + 1]) == 0
						&& pathState[x - 1][z + 1] == 0) {
					pathX[tail] = x - 1;
					pathZ[tail] = z - -1;
					tail = (1 + tail) % length;
					pathState[-1 + x][z - -1] = 6;
				}
				if (x < 95 && z < 95 && (0x71 & tileFlags[x][z - -1]) == 0
						&& (0x72 & tileFlags[x + 1][z]) == 0
						&& (0x73 & tileFlags[x - -1][1 + z]) == 0
						&& pathState[x + 1][1 + z] == 0) {
					pathX[tail] = 1 + x;
					pathZ[tail] = z - -1;
					tail = (tail + 1) % length;
					pathState[1 + x][z - -1] = 12;
				}
			}

			if (!found)
				return -1;
			int count = 0;
			pathX[count] = x;
			pathZ[count++] = z;
			int previous;
			int direction = previous = pathState[x][z];
			// walk back to the start, recording each turn
			do {
				if (startX == x && startZ == z)
					return count;
				if (previous != direction) {
					previous = direction;
					pathX[count] = x;
					pathZ[count++] = z;
				}
				// Each bit reverses its move: 2 steps x back up, 8 steps it down, 1 steps z up and
				// 4 steps it down. Example: from start (10,10), target (12,10) is reached through
				// (11,10), and both are coded 8. The walk goes from 12 to 11 to 10 without a turn,
				// so the result is 1, with only (12,10) stored.
				if ((2 & direction) == 0) {
					if ((direction & 8) != 0)
						x--;
				} else {
					x++;
				}
				if ((1 & direction) != 0)
					z++;
				else if ((4 & direction) != 0)
					z--;
				direction = pathState[x][z];
			} while (true);
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.GA(" + minZ + ',' + maxZ + ',' + startX + ',' + checkWalls + ','
					+ (pathZ != null ? "{...}" : "null") + ',' + maxX + ',' + key + ',' + startZ + ',' + minX + ','
					+ (pathX != null ? "{...}" : "null") + ')');
		}
	}

	/**
	 * Returns the object facing at a tile as a signed byte, or 0 outside the window.
	 */
	final int getOverlay(int key, int x, int z) {
		try {
			overlayCount++;
			if (x < 0 || x >= 96 || z < 0 || z >= 96)
				return 0;
			if (key != 48)
				orTileFlags(40, 84, -47, -100);
			int quadrant = 0;
			if (x >= 48 && z < 48) {
				x -= 48;
				quadrant = 1;
			} else if (x < 48 && z >= 48) {
				quadrant = 2;
				z -= 48;
			} else if (x >= 48 && z >= 48) {
				x -= 48;
				quadrant = 3;
				z -= 48;
			}
			return overlays[quadrant][48 * x + z];
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.B(" + key + ',' + x + ',' + z + ')');
		}
	}

	/**
	 * Decodes one 48x48 section of plane for region (regionX, regionY) into slot section of every
	 * per-section array. The entry name is "m", then plane, then regionX and regionY as two digits
	 * each: plane 0 with regions 50 and 47 gives m05047.
	 */
	private final void loadRegion(int section, int regionX, int plane, int key, int regionY) {
		try {
			loadCount++;
			String s2 = (new StringBuilder()).append("m").append(plane).append(regionX / 10).append(regionX % 10).append(regionY / 10).append(regionY % 10).toString();
			try {
				if (primaryArchive != null) {
					// .hei holds two run-length streams, heights then base colours. A byte below
					// 128 is a value; a byte v of 128 or more repeats the last value v - 128
					// times. When .hei is absent, both layers are zeroed.
					byte abyte0[] = PixelRenderer.decodeBytes(primaryArchive, 29418, 0, (new StringBuilder()).append(s2).append(".hei").toString());
					if (abyte0 == null && fallbackArchive != null)
						abyte0 = PixelRenderer.decodeBytes(fallbackArchive, 29418, 0, (new StringBuilder()).append(s2).append(".hei").toString());
					if (abyte0 != null && abyte0.length > 0) {
						int pos = 0;
						int last = 0;
						for (int count = 0; count < 2304;) {
							int value = 0xff & abyte0[pos++];
							if (value < 128) {
								heights[section][count++] = (byte) value;
								last = value;
							}
							if (value >= 128) {
								for (int run = 0; run < value - 128; run++)
									heights[section][count++] = (byte) last;
							}
						}
						// heights are stored as deltas down each column
						int height = 64;
						// The running total carries across columns, wraps at 128 and is stored
						// doubled. Starting at 64, deltas 3 and then 125 give 67 and (67 + 125) &
						// 0x7f = 64, stored as 134 and 128.
						for (int col = 0; col < 48; col++) {
							for (int row = 0; row < 48; row++) {
								height = 0x7f & height + heights[section][row * 48 - -col];
								heights[section][row * 48 - -col] = (byte) (2 * height);
							}
						}
						last = 0;
						for (int count = 0; count < 2304;) {
							int value = abyte0[pos++] & 0xff;
							if (value < 128) {
								last = value;
								decorationTypes[section][count++] = (byte) value;
							}
							if (value >= 128) {
								for (int run = 0; run < value - 128; run++)
									decorationTypes[section][count++] = (byte) last;
							}
						}
						// Base colours are decoded the same way, starting from 35.
						int colour = 35;
						for (int col = 0; col < 48; col++) {
							for (int row = 0; row < 48; row++) {
								colour = decorationTypes[section][row * 48 - -col] + colour & 0x7f;
								decorationTypes[section][col + row * 48] = (byte) (colour * 2);
							}
						}
					} else {
						for (int k = 0; k < 2304; k++) {
							heights[section][k] = 0;
							decorationTypes[section][k] = 0;
						}
					}
					// .dat is required. Floors, shades, the 1..255 diagonal walls and the
					// 12001..12255 diagonal walls each come as 2304 plain bytes, with the second
					// diagonal set overwriting the first wherever it is non-zero. Roofs and object
					// facings use runs in which v >= 128 writes v - 128 zeros; decorations repeat
					// the last value, as in .hei.
					byte abyte1[] = PixelRenderer.decodeBytes(datArchive, 29418, 0, (new StringBuilder()).append(s2).append(".dat").toString());
					if (abyte1 == null && datFallbackArchive != null)
						abyte1 = PixelRenderer.decodeBytes(datFallbackArchive, 29418, 0, (new StringBuilder()).append(s2).append(".dat").toString());
					// A missing or empty .dat throws here, and the handler below blanks the
					// section.
					if (abyte1 == null || abyte1.length == 0)
						throw new IOException();
					int pos = 0;
					for (int k = 0; k < 2304; k++)
						floors[section][k] = abyte1[pos++];
					for (int k = 0; k < 2304; k++)
						shades[section][k] = abyte1[pos++];
					for (int k = 0; k < 2304; k++)
						locations[section][k] = BitOps.and(255, abyte1[pos++]);
					for (int k = 0; k < 2304; k++) {
						int value = abyte1[pos++] & 0xff;
						if (value > 0)
							locations[section][k] = value - -12000;
					}
					for (int count = 0; count < 2304;) {
						int value = 0xff & abyte1[pos++];
						if (value >= 128) {
							for (int run = 0; run < value - 128; run++)
								underlays[section][count++] = 0;
						} else {
							underlays[section][count++] = (byte) value;
						}
					}
					int last = 0;
					for (int count = 0; count < 2304;) {
						int value = abyte1[pos++] & 0xff;
						if (value < 128) {
							decorations[section][count++] = (byte) value;
							last = value;
						} else {
							for (int run = 0; run < value - 128; run++)
								decorations[section][count++] = (byte) last;
						}
					}
					for (int count = 0; count < 2304;) {
						int value = 0xff & abyte1[pos++];
						if (value >= 128) {
							for (int run = 0; run < value - 128; run++)
								overlays[section][count++] = 0;
						} else {
							overlays[section][count++] = (byte) value;
						}
					}
					// .loc is optional and is read only from datArchive. A byte v >= 128 skips v -
					// 128 tiles, leaving them as set above. A byte below 128 stores 48000 + v, so
					// v = 0 gives 48000, which addObjects does not treat as an object.
					byte abyte2[] = PixelRenderer.decodeBytes(datArchive, 29418, 0, (new StringBuilder()).append(s2).append(".loc").toString());
					if (abyte2 != null && abyte2.length > 0) {
						int locPos = 0;
						for (int count = 0; count < 2304;) {
							int value = abyte2[locPos++] & 0xff;
							if (value >= 128)
								count += -128 + value;
							else
								locations[section][count++] = value - -48000;
						}
					}
				} else {
					// A .jm file is nine layers of 2304 bytes each, back to back, 20736 bytes in
					// all. Heights and base colours are running sums mod 256 starting at 0, not
					// doubled. They are followed by floors, shades, locations at two bytes each
					// with the high byte first, roofs, decorations and facings.
					byte abyte0[] = new byte[20736];
					UiText.readResourceFully(abyte0, 20736, (byte) 29, (new StringBuilder()).append("../gamedata/maps/").append(s2).append(".jm").toString());
					int height = 0;
					int pos = 0;
					for (int k = 0; k < 2304; k++) {
						height = abyte0[pos++] + height & 0xff;
						heights[section][k] = (byte) height;
					}
					int colour = 0;
					for (int k = 0; k < 2304; k++) {
						colour = abyte0[pos++] + colour & 0xff;
						decorationTypes[section][k] = (byte) colour;
					}
					for (int k = 0; k < 2304; k++)
						floors[section][k] = abyte0[pos++];
					for (int k = 0; k < 2304; k++)
						shades[section][k] = abyte0[pos++];
					for (int k = 0; k < 2304; k++) {
						locations[section][k] = BitOps.and(255, abyte0[1 + pos]) + 256 * BitOps.and(abyte0[pos], 255);
						pos += 2;
					}
					for (int k = 0; k < 2304; k++)
						underlays[section][k] = abyte0[pos++];
					for (int k = 0; k < 2304; k++)
						decorations[section][k] = abyte0[pos++];
					for (int k = 0; k < 2304; k++)
						overlays[section][k] = abyte0[pos++];
				}
				if (key <= -66)
					return;
				shadeTerrainVertex(-72, 115, 81, -103);
			} catch (IOException ioexception) {
				// Blanks every layer of the section. Plane 0 fills decorations with -6, which
				// reads back unsigned as 250 and is rewritten by fixDecorationEdges. Plane 3 fills
				// decorations with 8.
				for (int k = 0; k < 2304; k++) {
					heights[section][k] = 0;
					decorationTypes[section][k] = 0;
					floors[section][k] = 0;
					shades[section][k] = 0;
					locations[section][k] = 0;
					underlays[section][k] = 0;
					decorations[section][k] = 0;
					if (plane == 0)
						decorations[section][k] = -6;
					if (plane == 3)
						decorations[section][k] = 8;
					overlays[section][k] = 0;
				}
			}
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.NA(" + section + ',' + regionX + ',' + plane + ',' + key + ',' + regionY + ')');
		}
	}

	/**
	 * Seeks the output to 0, since key ^ 0x5e is 0 for the only key that passes the first check,
	 * then passes value and wrapper.data to its write. Any exception from the output is swallowed,
	 * so callers never see a write failure.
	 */
	static final void notifyOutput(PacketBuffer wrapper, int value, byte key) {
		try {
			if (key != 94)
				return;
			if (ColorModelHolder.output != null)
				try {
					ColorModelHolder.output.seek(key ^ 0x5e, 0L);
					ColorModelHolder.output.write(24, false, value, wrapper.data);
				} catch (Exception _ex) {
				}
			stateChangeCount++;
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.S(" + (wrapper != null ? "{...}" : "null") + ',' + value + ',' + key + ')');
		}
	}

	/**
	 * Returns true when all four tiles around corner (x, z) have a roof, which places the corner
	 * inside the roofed area rather than on its edge.
	 */
	private final boolean hasRoof(boolean flag, int x, int z) {
		try {
			passCount++;
			if (getUnderlay(-90, z, x) > 0 && getUnderlay(-30, z, x - 1) > 0 && getUnderlay(-100, z - 1, -1 + x) > 0
					&& getUnderlay(-53, -1 + z, x) > 0)
				return true;
			if (!flag)
				pendingTileOffset = -38;
			return false;
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.E(" + flag + ',' + x + ',' + z + ')');
		}
	}

	/**
	 * Paints tile (x, z) as a 3x3 block at (3x, 3z) on the minimap in half-brightness colours.
	 * Split 0 gives colourA the runs of 3, 2 and 1 pixels that start at 3x on offsets 3z, 3z+1 and
	 * 3z+2, and gives colourB the other three pixels. Split 1 gives colourB the runs that end at
	 * 3x + 2 and colourA the rest. Any other split value draws nothing.
	 */
	private final void drawDiagonalTile(int colourB, int direction, int colourA, int x, boolean flag, int z) {
		try {
			if (!flag)
				setWallFlags(-82, 32, 84, -25, 69);
			shadeCount++;
			int px = 3 * x;
			int pz = z * 3;
			int paletteA = renderer.getPaletteColor(31, colourA);
			int paletteB = renderer.getPaletteColor(31, colourB);
			// Both lines halve each 8-bit channel, clearing the bit that would otherwise spill
			// into the next channel: 0xff8040 becomes 0x7f4020 either way.
			int darkA = paletteA >> 1 & 0x7f7f7f;
			int darkB = (paletteB & 0xfefeff) >> 1;
			if (direction == 0) {
				canvas.fillRow((byte) -16, darkA, pz, 3, px);
				canvas.fillRow((byte) -35, darkA, 1 + pz, 2, px);
				canvas.fillRow((byte) -39, darkA, 2 + pz, 1, px);
				canvas.fillRow((byte) -99, darkB, pz + 1, 1, 2 + px);
				canvas.fillRow((byte) -37, darkB, pz + 2, 2, 1 + px);
				return;
			}
			if (direction != 1)
				return;
			canvas.fillRow((byte) -128, darkB, pz, 3, px);
			canvas.fillRow((byte) -31, darkB, 1 + pz, 2, px - -1);
			canvas.fillRow((byte) -34, darkB, pz - -2, 1, px + 2);
			canvas.fillRow((byte) -52, darkA, 1 + pz, 1, px);
			canvas.fillRow((byte) -110, darkA, pz - -2, 2, px);
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.V(" + colourB + ',' + direction + ',' + colourA + ',' + x + ',' + flag + ',' + z + ')');
		}
	}

	/**
	 * Returns the decoration colour at a tile, or fallback when the tile is undecorated or outside
	 * the window.
	 */
	private final int getDecorationColour(int fallback, int z, int plane, int x, int key) {
		try {
			if (key > -101)
				return -45;
			flagCount++;
			int decoration = getDecoration(765, x, z, plane);
			if (decoration == 0)
				return fallback;
			else
				return TexturedSpanD.decorationColours[decoration - 1];
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.C(" + fallback + ',' + z + ',' + plane + ',' + x + ',' + key + ')');
		}
	}

	/**
	 * ANDs with 65535 - mask, which clears mask's bits and also any bit above 15. Mask 4 gives
	 * 65531.
	 */
	private final void clearTileFlags(int z, int mask, int x, byte key) {
		try {
			if (key >= -88)
				dirty = false;
			flagClearCount++;
			tileFlags[x][z] = BitOps.and(tileFlags[x][z], -mask + 65535);
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.L(" + z + ',' + mask + ',' + x + ',' + key + ')');
		}
	}

	/**
	 * Undoes setWallFlags for a blocking wall, clearing the same bit on the tile and the mirrored
	 * bit on its neighbour, then reshading the tile's corners. Bits carry no count, so an edge
	 * that another wall or object also set is cleared as well.
	 */
	final void removeWallFlags(int direction, int wallId, int x, int z, byte key) {
		try {
			overlayFlagCount++;
			if (x < 0 || z < 0 || x >= 95 || z >= 95)
				return;
			if (Mixer2.wallBlocking[wallId] == 1) {
				if (direction == 0) {
					tileFlags[x][z] = BitOps.and(tileFlags[x][z], 65534);
					if (z > 0)
						clearTileFlags(z - 1, 4, x, (byte) -96);
				} else if (direction == 1) {
					tileFlags[x][z] = BitOps.and(tileFlags[x][z], 65533);
					if (x > 0)
						clearTileFlags(z, 8, x - 1, (byte) -106);
				} else if (direction == 2) {
					tileFlags[x][z] = BitOps.and(tileFlags[x][z], 65519);
				} else if (direction == 3) {
					tileFlags[x][z] = BitOps.and(tileFlags[x][z], 65503);
				}
				shadeRegion(z, x, 32766, 1, 1);
			}
			if (key == 94)
				return;
			roofHeights = null;
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.IA(" + direction + ',' + wallId + ',' + x + ',' + z + ',' + key + ')');
		}
	}

	/**
	 * Packs a name into a base-37 long. Letters fold to lower case and score 1..26, digits score
	 * 27..36, and any other character becomes a space scoring 0. After trimming and cutting to 12
	 * characters, each character multiplies the total by 37 and adds its score, so "Ab1" gives (1
	 * * 37 + 2) * 37 + 28 = 1471. 37^12 - 1 is below Long.MAX_VALUE, so twelve characters cannot
	 * overflow.
	 */
	static final long encodeName(String s2, int key) {
		try {
			nameHashCount++;
			if (key != -65)
				notifyOutput(null, 70, (byte) -43);
			String s3 = "";
			for (int j = 0; j < s2.length(); j++) {
				char c1 = s2.charAt(j);
				if (c1 >= 'a' && c1 <= 'z')
					s3 += c1;
				else
				if (c1 >= 'A' && c1 <= 'Z')
					s3 += (char) (97 + c1 - 65);
				else
				if (c1 >= '0' && c1 <= '9')
					s3 += c1;
				else
					s3 += ' ';
			}

			// Only outer spaces are trimmed. An inner space still multiplies the total by 37 and
			// adds 0.
			s3 = s3.trim();
			if (s3.length() > 12)
				s3 = s3.substring(0, 12);
			long l = 0L;
			for (int k = 0; s3.length() > k; k++) {
				char c2 = s3.charAt(k);
				l *= 37L;
				if (c2 >= 'a' && c2 <= 'z')
					l += (long) (c2 + 1 - 97);
				else
				if (c2 >= '0' && c2 <= '9')
					l += (long) (27 + c2 - 48);
			}

			return l;
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.H(" + (s2 != null ? "{...}" : "null") + ',' + key + ')');
		}
	}

	/**
	 * Mirrors addObjectFlags, with the same footprint axes. For type 1 it clears bit 64 across the
	 * footprint. For type 2 it clears the facing's edge bit and the neighbour's mirrored bit.
	 * Other facings and types change nothing, and the tiles are reshaded afterwards.
	 */
	final void removeObjectFlags(int z, int x, int objectId, int key) {
		try {
			updateTileCount++;
			if (x < 0 || z < 0 || x >= 95 || z >= 95)
				return;
			if (key != 65533)
				getOverlay(68, -106, 17);
			if (BufferUtil.objectTypes[objectId] == 1 || BufferUtil.objectTypes[objectId] == 2) {
				int direction = getOverlay(key - 65485, x, z);
				int width;
				int depth;
				if (direction != 0 && direction != 4) {
					width = HuffmanCodec.objectWidths[objectId];
					depth = ByteDecoder.objectHeights[objectId];
				} else {
					width = ByteDecoder.objectHeights[objectId];
					depth = HuffmanCodec.objectWidths[objectId];
				}
				for (int xx = x; xx < width + x; xx++) {
					for (int zz = z; zz < z + depth; zz++) {
						if (BufferUtil.objectTypes[objectId] == 1) {
							tileFlags[xx][zz] = BitOps.and(tileFlags[xx][zz], 65471);
						} else if (direction == 0) {
							tileFlags[xx][zz] = BitOps.and(tileFlags[xx][zz], 65533);
							if (xx > 0)
								clearTileFlags(zz, 8, xx - 1, (byte) -93);
						} else if (direction == 2) {
							tileFlags[xx][zz] = BitOps.and(tileFlags[xx][zz], 65531);
							if (zz < 95)
								clearTileFlags(zz + 1, 1, xx, (byte) -126);
						} else if (direction == 4) {
							tileFlags[xx][zz] = BitOps.and(tileFlags[xx][zz], 65527);
							if (xx < 95)
								clearTileFlags(zz, 2, 1 + xx, (byte) -108);
						} else if (direction == 6) {
							tileFlags[xx][zz] = BitOps.and(tileFlags[xx][zz], 65534);
							if (zz > 0)
								clearTileFlags(zz - 1, 4, xx, (byte) -122);
						}
					}

				}

				shadeRegion(z, x, 32766, depth, width);
			}
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.U(" + z + ',' + x + ',' + objectId + ',' + key + ')');
		}
	}

	/**
	 * Returns the ground height at a world point, at 128 units per tile. Points with fracX + fracZ
	 * > 128 lie in the far triangle and use corner (tx+1, tz+1) as base, with mirrored fractions.
	 * Example: corner heights 0 at (tx,tz), 30 at (tx+1,tz) and 60 at (tx,tz+1), with fractions 64
	 * and 64, give 0 + 64 * 30 / 128 + 64 * 60 / 128 = 45. Outside tiles 0..94 the result is 0.
	 */
	final int getElevation(int worldX, int worldZ, int key) {
		try {
			getShadeCount++;
			if (key != 12084)
				return 108;
			int tileX = worldX >> 7;
			int tileZ = worldZ >> 7;
			int fracX = 0x7f & worldX;
			int fracZ = worldZ & 0x7f;
			if (tileX < 0 || tileZ < 0 || tileX >= 95 || tileZ >= 95)
				return 0;
			int base;
			int slopeX;
			int slopeZ;
			// interpolate over whichever triangle of the tile the point lies in
			if (fracX > 128 + -fracZ) {
				base = getHeight(1 + tileZ, (byte) -128, 1 + tileX);
				slopeX = -base + getHeight(1 + tileZ, (byte) -128, tileX);
				fracZ = 128 - fracZ;
				fracX = -fracX + 128;
				slopeZ = getHeight(tileZ, (byte) -128, tileX - -1) - base;
			} else {
				base = getHeight(tileZ, (byte) -128, tileX);
				slopeX = -base + getHeight(tileZ, (byte) -128, tileX + 1);
				slopeZ = getHeight(tileZ + 1, (byte) -128, tileX) + -base;
			}
			return fracX * slopeX / 128 + base - -(slopeZ * fracZ / 128);
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.W(" + worldX + ',' + worldZ + ',' + key + ')');
		}
	}

	/**
	 * Returns the unsigned palette index of the tile's base colour, or 0 outside the window.
	 */
	private final int getDecorationType(int z, int x, int key) {
		try {
			decorationQueryCount++;
			if (x < 0 || x >= 96 || z < 0 || z >= 96)
				return 0;
			int quadrant = 0;
			if (x >= 48 && z < 48) {
				quadrant = 1;
				x -= 48;
			} else if (x < 48 && z >= 48) {
				z -= 48;
				quadrant = 2;
			} else if (x >= 48 && z >= 48) {
				z -= 48;
				x -= 48;
				quadrant = 3;
			}
			if (key < 54)
				return 20;
			else
				return 0xff & decorationTypes[quadrant][x * 48 - -z];
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.CA(" + z + ',' + x + ',' + key + ')');
		}
	}

	/**
	 * Finds a named entry in an archive blob. The blob starts with a 2-byte count, then 10 bytes
	 * per entry, each holding a 4-byte big-endian name hash at 0..3 and a 3-byte size at 7..9,
	 * then the entries' data in the same order. The returned offset starts after the table, at 2 +
	 * 10 * count, and grows by each skipped size. Returns 0 when no hash matches.
	 */
	static final int findEntryOffset(int key, byte abyte0[], String s2) {
		try {
			lookupCount++;
			int entries = ThreadUtil.readUnsignedShort(false, abyte0, 0);
			s2 = s2.toUpperCase();
			int hash = 0;
			if (key != 255)
				return -21;
			// Hashes the upper-cased name as hash * 61 + c - 32 per character, wrapping on int
			// overflow. "A" gives 33, and "AB" gives 33 * 61 + 66 - 32 = 2047.
			for (int l = 0; l < s2.length(); l++)
				hash = -32 + hash * 61 - -s2.charAt(l);

			int offset = 2 - -(entries * 10);
			for (int j1 = 0; j1 < entries; j1++) {
				int entryHash = (abyte0[2 + j1 * 10] & 0xff) * 16777216
						+ (65536 * (0xff & abyte0[3 + j1 * 10]) + (abyte0[10 * j1 - -4] & 0xff) * 256)
						+ (0xff & abyte0[5 + j1 * 10]);
				int size = (abyte0[10 * j1 + 10] & 0xff) * 256
						+ 65536 * (0xff & abyte0[9 + 10 * j1])
						- -(0xff & abyte0[11 + 10 * j1]);
				if (entryHash == hash)
					return offset;
				offset += size;
			}

			return 0;
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.LA(" + key + ',' + (abyte0 != null ? "{...}" : "null") + ','
					+ (s2 != null ? "{...}" : "null") + ')');
		}
	}

	/**
	 * Returns the raw location value, in the ranges listed on locations, or 0 outside the window.
	 */
	final int getLocation(int x, int z, int key) {
		try {
			locationQueryCount++;
			if (x < 0 || x >= 96 || z < 0 || z >= 96)
				return 0;
			int quadrant = 0;
			if (key >= -16)
				addWallFace(86, null, 18, -90, (byte) -40, 54, -3);
			if (x >= 48 && z < 48) {
				quadrant = 1;
				x -= 48;
			} else if (x < 48 && z >= 48) {
				z -= 48;
				quadrant = 2;
			} else if (x >= 48 && z >= 48) {
				z -= 48;
				quadrant = 3;
				x -= 48;
			}
			return locations[quadrant][x * 48 + z];
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.BA(" + x + ',' + z + ',' + key + ')');
		}
	}

	/**
	 * Sets bits on tileFlags[x][z] with no range check, so callers check bounds first.
	 */
	private final void orTileFlags(int z, int x, int key, int flag) {
		try {
			tileFlags[x][z] = GameFrame.bitOr(tileFlags[x][z], flag);
			if (key != -11476)
				return;
			flagOrCount++;
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.A(" + z + ',' + x + ',' + key + ',' + flag + ')');
		}
	}

	/**
	 * Returns the stored unsigned height times 3, so 0..765; 0 outside the window.
	 */
	private final int getHeight(int z, byte key, int x) {
		try {
			heightQueryCount++;
			if (x < 0 || x >= 96 || z < 0 || z >= 96)
				return 0;
			if (key > -127)
				raiseWallHeights(-81, -97, 15, 72, 127, 92);
			int quadrant = 0;
			if (x >= 48 && z < 48) {
				x -= 48;
				quadrant = 1;
			} else if (x < 48 && z >= 48) {
				quadrant = 2;
				z -= 48;
			} else if (x >= 48 && z >= 48) {
				z -= 48;
				quadrant = 3;
				x -= 48;
			}
			return 3 * (0xff & heights[quadrant][z + 48 * x]);
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.AA(" + z + ',' + key + ',' + x + ')');
		}
	}

	/**
	 * Marks an object's collision. Type 1 sets bit 64 on every footprint tile. Type 2 puts an edge
	 * on each footprint tile according to its facing: 0 is low-x (bit 2, with 8 on the tile at
	 * x-1), 2 is high-z (bit 4, with 1 at z+1), 4 is high-x (bit 8, with 2 at x+1) and 6 is low-z
	 * (bit 1, with 4 at z-1). The footprint is then reshaded.
	 */
	final void addObjectFlags(int x, int key, int objectId, int z) {
		try {
			if (key != 10)
				return;
			objectPlaceCount++;
			if (x < 0 || z < 0 || x >= 95 || z >= 95)
				return;
			if (BufferUtil.objectTypes[objectId] == 1 || BufferUtil.objectTypes[objectId] == 2) {
				int direction = getOverlay(48, x, z);
				int depth;
				int width;
				if (direction == 0 || direction == 4) {
					depth = HuffmanCodec.objectWidths[objectId];
					width = ByteDecoder.objectHeights[objectId];
				} else {
					width = HuffmanCodec.objectWidths[objectId];
					depth = ByteDecoder.objectHeights[objectId];
				}
				for (int xx = x; xx < x + width; xx++) {
					for (int zz = z; zz < z + depth; zz++) {
						if (BufferUtil.objectTypes[objectId] == 1) {
							tileFlags[xx][zz] = GameFrame.bitOr(tileFlags[xx][zz], 64);
						} else if (direction == 0) {
							tileFlags[xx][zz] = GameFrame.bitOr(tileFlags[xx][zz], 2);
							if (xx > 0)
								orTileFlags(zz, -1 + xx, key ^ 0xffffd326, 8);
						} else if (direction == 2) {
							tileFlags[xx][zz] = GameFrame.bitOr(tileFlags[xx][zz], 4);
							if (zz < 95)
								orTileFlags(zz + 1, xx, -11476, 1);
						} else if (direction == 4) {
							tileFlags[xx][zz] = GameFrame.bitOr(tileFlags[xx][zz], 8);
							if (xx < 95)
								orTileFlags(zz, xx - -1, key - 11486, 2);
						} else if (direction == 6) {
							tileFlags[xx][zz] = GameFrame.bitOr(tileFlags[xx][zz], 1);
							if (zz > 0)
								orTileFlags(zz - 1, xx, -11476, 4);
						}
					}

				}

				shadeRegion(z, x, key + 32756, depth, width);
			}
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.N(" + x + ',' + key + ',' + objectId + ',' + z + ')');
		}
	}

	/**
	 * Sets the shade of the first vertex in piece sectorZ * 8 + sectorX, at or after index start,
	 * whose x and z equal the corner's world position. Height is not compared, and when no vertex
	 * matches, nothing changes.
	 */
	private final void shadeSectorVertex(int x, int z, int start, int shade, int sectorX, int sectorZ) {
		try {
			shadeVertexCount++;
			Model model = overlayModels[sectorZ * 8 + sectorX];
			for (int vertex = start; vertex < model.numVertices; vertex++)
				if (model.vertexX[vertex] == x * 128 && z * 128 == model.vertexZ[vertex]) {
					model.setVertexShade((byte) 124, vertex, shade);
					return;
				}
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.O(" + x + ',' + z + ',' + start + ',' + shade + ',' + sectorX + ',' + sectorZ + ')');
		}
	}

	/**
	 * Drops every terrain, wall and roof piece so that a new build starts empty, asks the renderer
	 * to clear first when dirty is set, then calls System.gc().
	 */
	private final void clearModels(byte key) {
		try {
			resetCount++;
			int check = 13 / (key / 39);
			if (dirty)
				renderer.clear(false);
			for (int k = 0; k < 64; k++) {
				overlayModels[k] = null;
				for (int p = 0; p < 4; p++)
					overlayModelsGrid[p][k] = null;

				for (int p = 0; p < 4; p++)
					roofModels[p][k] = null;

			}

			System.gc();
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.R(" + key + ')');
		}
	}

	private final int getTileFlags(int z, int x, boolean flag) {
		try {
			resetCalls++;
			if (!flag)
				forceVisible = false;
			if (x >= 0 && z >= 0 && x < 96 && z < 96)
				return tileFlags[x][z];
			else
				return 0;
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.J(" + z + ',' + x + ',' + flag + ')');
		}
	}

	/**
	 * Adds an upright quad from (x1,z1) to (x2,z2), with the bottom on vertexHeights and the top
	 * raised by the wall height; y is negated, as everywhere in this class. The terrain vertices
	 * at both ends are darkened to 40 first. The face is tagged 30000 + wallId only when wallModes
	 * is 5.
	 */
	private final void addWallFace(int z1, Model lda, int x1, int z2, byte key, int wallId, int x2) {
		try {
			shadeTerrainVertex(z1, x1, 40, 0);
			modelCount++;
			shadeTerrainVertex(z2, x2, 40, 0);
			int height = WallDefs.heights[wallId];
			int frontFill = TextFormat.wallFrontFills[wallId];
			int backFill = GameFrame.wallBackFills[wallId];
			int startX = 128 * x1;
			int startZ = z1 * 128;
			int endX = 128 * x2;
			int endZ = z2 * 128;
			int v0 = lda.addVertex(startX, -vertexHeights[x1][z1], startZ, -88);
			int v1 = lda.addVertex(startX, -height + -vertexHeights[x1][z1], startZ, -102);
			int v2 = lda.addVertex(endX, -vertexHeights[x2][z2] + -height, endZ, -71);
			int unused = 108 / ((50 - key) / 33);
			int v3 = lda.addVertex(endX, -vertexHeights[x2][z2], endZ, -108);
			int face = lda.addFace(frontFill, (byte) -88, new int[] { v0, v1, v2, v3 }, backFill, 4);
			if (BufferUtil.wallModes[wallId] != 5)
				lda.faceTags[face] = 0;
			else
				lda.faceTags[face] = wallId + 30000;
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.JA(" + z1 + ',' + (lda != null ? "{...}" : "null") + ',' + x1 + ',' + z2
					+ ',' + key + ',' + wallId + ',' + x2 + ')');
		}
	}

	/**
	 * Allocates four 2304-byte (48 x 48) sections per layer and 96 x 96 per-corner grids. It then
	 * builds the 256-entry palette in four bands of 64, whose ColorUtil.pack arguments vary
	 * linearly with the index; band 0 entry 10 passes 238, 215 and 215.
	 */
	WorldMap(SceneRasterizer renderer, Surface canvas) {
		underlays = new byte[4][2304];
		heights = new byte[4][2304];
		overlays = new byte[4][2304];
		dirty = true;
		roofModels = new Model[4][64];
		floors = new byte[4][2304];
		ready = false;
		forceVisible = false;
		modelCols = new int[18432];
		pathState = new int[96][96];
		viewHeight = 750;
		locations = new int[4][2304];
		overlayModels = new Model[64];
		vertexHeights = new int[96][96];
		overlayModelsGrid = new Model[4][64];
		tileFlags = new int[96][96];
		decorations = new byte[4][2304];
		shades = new byte[4][2304];
		decorationTypes = new byte[4][2304];
		palette = new int[256];
		modelRows = new int[18432];
		try {
			this.canvas = canvas;
			this.renderer = renderer;
			for (int i = 0; i < 64; i++)
				palette[i] = ColorUtil.pack(7, 255 - (int) (i * 1.75D), 255 - 4 * i, -(i * 4) + 255);

			for (int j = 0; j < 64; j++)
				palette[64 + j] = ColorUtil.pack(122, 144, 0, j * 3);

			for (int k = 0; k < 64; k++)
				palette[128 + k] = ColorUtil.pack(125, 144 + -(int) (k * 1.5D), 0, 192 - (int) (1.5D * k));

			for (int l = 0; l < 64; l++)
				palette[l + 192] = ColorUtil.pack(19, (int) (l * 1.5D) + 48, 0, 96 - (int) (l * 1.5D));
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.<init>(" + (renderer != null ? "{...}" : "null") + ','
					+ (canvas != null ? "{...}" : "null") + ')');
		}
	}

	/**
	 * Rewrites decoration 250, the value loadRegion writes into a blank plane-0 section. A 250 on
	 * the seam tiles x = 47 or z = 47 becomes 9 when its neighbour across the seam is neither 250
	 * nor 2; every other 250 becomes 2. getDecoration ignores its plane argument, so this acts on
	 * whichever plane is currently loaded.
	 */
	private final void fixDecorationEdges(int key) {
		try {
			if (key != 47)
				addObjectFlags(-99, 95, -60, 53);
			for (int x = 0; x < 96; x++) {
				for (int z = 0; z < 96; z++) {
					if (getDecoration(765, x, z, 0) == 250) {
						if (x == 47 && getDecoration(765, 1 + x, z, 0) != 250 && getDecoration(765, x - -1, z, 0) != 2)
							setDecoration((byte) 125, x, z, 9);
						else if (z == 47 && getDecoration(765, x, z + 1, 0) != 250 && getDecoration(765, x, z + 1, 0) != 2)
							setDecoration((byte) 125, x, z, 9);
						else
							setDecoration((byte) 124, x, z, 2);
					}
				}

			}

			decorationFixCount++;
		} catch (RuntimeException ex) {
			throw PacketBuffer.wrapException(ex, "fb.KA(" + key + ')');
		}
	}
}
