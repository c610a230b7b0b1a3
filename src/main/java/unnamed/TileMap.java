/*
 * Holds one loaded map and draws it: the cell layers, a tile table that maps slot indices to
 * regions of tile bitmaps, a bitmap of blocked cells and per-row sprite lists. load reads the
 * stream and builds tileSlots; images are filled later by loadTileImage or shareImages, and
 * buildOverlays turns tall layer-1 tiles into sprites. rebuildBuffer, run from invalidate through
 * paint, fills a wrapping backbuffer around the camera. Each later paint shifts circular head
 * pointers by whole cells, redraws only the dirty columns and rows, then drawTiles blits the
 * buffer and draws sprites and entities row by row. Static caches feed buildTileList and
 * collectNewTileIds, which build request lists of missing bitmaps and tile data; the camera and
 * caches are static and shared by every instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An instance starts with only the map kind and screen size; load must run before drawing or
 * lookups, because the tile arrays stay null until then.
 */
public final class TileMap {

	// ------------------------------------------------------------------
	// Map header
	// ------------------------------------------------------------------
	public String label = "";
	/**
	 * Packed map code in the bit layout read by typeOf; findNearbyTile only searches when its type
	 * is 1.
	 */
	public int kind;

	public String title = "";

	/**
	 * cols is the horizontal count (pixelWidth = cols * 24) and rows the vertical one; load reads
	 * both as unsigned bytes, so each is at most 255.
	 */
	public int rows, cols;                   // grid dimensions in cells

	/**
	 * Set by load to cols * 24 and rows * 24; centerOn clamps the camera against them.
	 */
	private int pixelWidth;                  // bounds in pixels
	private int pixelHeight;

	/**
	 * Copied from HudRenderer when the map is built; the halves are used when centring the camera.
	 */
	private int screenWidth, screenHeight;
	private int screenHalfWidth, screenHalfHeight;

	// visible-cell window for paint culling
	public int viewMinCol, viewMaxCol;
	/**
	 * Inclusive cell bounds of the visible area, clamped into the map by updateViewBounds.
	 */
	public int viewMinRow, viewMaxRow;

	// ------------------------------------------------------------------
	// Tile slot table + per-tile metadata
	// ------------------------------------------------------------------
	private int layerCount;
	/**
	 * tileSlots is allocated with this many entries, and load fills it with width * height slots
	 * per tile.
	 */
	private int tileSlotCount;               // total source slots in tile table
	/**
	 * For example 0x32 is 3 cells wide and 2 high, so that tile takes 6 consecutive slots.
	 */
	private byte[] tileSizes;                // per-tile packed (cols<<4 | rows)
	private short[] tileHeights;             // per-tile pixel height
	public short[] tileIds;                  // per-tile sprite id
	private byte[] tileFlips;                // per-tile flip flag (1 = mirrored horizontally, 2 = vertically)
	public byte[] tileVariants;              // per-tile recolour variant
	private Image[] tileImages;              // lazily-loaded tile bitmaps
	/**
	 * srcX and srcY are pixel offsets inside the tile image; updateAnimations rewrites them for
	 * animated slots.
	 */
	private short[][] tileSlots;             // each slot: { tileIdx, srcX, srcY }
	/**
	 * Bytes are signed in Java, so readers add 256 to get 0..255 before testing for 255 or
	 * indexing tileSlots.
	 */
	private byte[][][] layerTiles;           // [layer][row][column] slot index, 255 = empty

	// animated tile slots: { frame, slotIdx, frameCount }
	private byte[][] animFrames;
	/**
	 * Frame 0 restores these offsets, because the other frames overwrite the slot's entry in
	 * tileSlots.
	 */
	private short[][] animPositions;         // initial source offsets of the animated slots
	private long lastAnimTime;               // ms timestamp of last animation update

	// bit N = (row*cols+column); a set bit blocks the cell
	private long[] passableBits;

	// camera
	public static int cameraX;
	/**
	 * A world pixel plus the camera gives a screen pixel, as isOnScreen and the minimap compute
	 * it; being static, the camera is shared by all maps.
	 */
	public static int cameraY;
	/**
	 * Together with nameOffset and showName this drives the minimap caption: it scrolls one pixel
	 * per drawMiniMap call, then stays hidden for 8 seconds.
	 */
	private long lastNameTime;               // ms timestamp of last minimap name pass
	private short nameOffset;                // horizontal scroll offset for minimap name
	private boolean showName = true;         // name scrolling on/off

	// sorted sprite ids searched with binarySearch; parallel to spriteData
	public static short[] idTable = null;
	/**
	 * idTable must be sorted ascending for GameUtils.binarySearch, and the index found there is
	 * used directly as the index into spriteData.
	 */
	public static byte[][] spriteData = null;            // bitmap blobs matching idTable
	/**
	 * Per-row sprites for tall tiles built by buildOverlays; drawTiles indexes it by map row.
	 */
	public Sprite[][] overlays;

	// tile backbuffer: just enough world tiles to seamlessly move the screen
	private Image buffer = null;               // backbuffer image
	private Graphics bufferGraphics = null;    // drawing context on the backbuffer
	private boolean[] colDirty = null;         // which buffer columns need redrawing
	private boolean[] rowDirty = null;         // which buffer rows need redrawing
	private int bufCols = 0;                   // backbuffer width in tiles
	private int bufRows = 0;                   // backbuffer height in tiles
	private int bufPixelWidth = 0;             // backbuffer width in pixels
	private int bufPixelHeight = 0;            // backbuffer height in pixels
	/**
	 * Equal to the screen size, except on maps no taller than the screen, where clipHeight is the
	 * map's pixel height.
	 */
	private int clipWidth = 0;                 // backbuffer clip width
	private int clipHeight = 0;                // backbuffer clip height
	/**
	 * bufColOrigin and bufRowOrigin are the world column and row shown at the buffer head, while
	 * bufColHead and bufRowHead are the buffer column and row holding them. Scrolling one cell
	 * moves both by one and redraws a single strip instead of copying pixels.
	 */
	private int bufColOrigin;                  // world column of the buffer head column
	private int bufRowOrigin;                  // world row of the buffer head row
	private int bufRowHead;                    // circular head pointer for rows
	private int bufColHead;                    // circular head pointer for columns
	private boolean bufferReady = false;       // true after first rebuild

	/**
	 * Once this reaches 15000, collectNewTileIds clears tileDataBySprite, tileCache and keyIndex
	 * and sets it back to zero.
	 */
	public static int cacheSize;

	public static Hashtable keyIndex = new Hashtable();         // keys reported by encodeKeys()
	public static Hashtable tileCache = new Hashtable();
	/**
	 * Level keys are Byte values capped at 10, the same cap findTileData and collectNewTileIds
	 * apply.
	 */
	public static Hashtable tileDataBySprite = new Hashtable(); // sprite code -> (level -> bytes)
	public static Hashtable rotatedCache = new Hashtable();     // packKey(id, variant) -> variant bytes
	public static Hashtable bitmapCache = new Hashtable();      // sprite id -> bitmap bytes

	// set by invalidate(), cleared after rebuild
	private boolean needsRebuild = false;

	// scroll deltas since last paint (in cells)
	private int scrollCol;
	/**
	 * Net whole cells the buffer moved during the last paint, reset at the start of each paint.
	 */
	private int scrollRow;

	// live NPCs/monsters on this map
	public Hero[] objects;
	// per-row map sprites
	public Sprite[][] cells;

	// ------------------------------------------------------------------
	// Packed-code helpers: bits 28-30 type, bits 24-27 flags, bits 0-23 value
	// ------------------------------------------------------------------

	public static byte flagsOf(int code) {
		// Masking to four bits keeps the result in 0..15; for example 0x13000005 gives 3.
		byte f;
		return (f = (byte) ((code >> 24) & 0x0F)) >= 0 ? f : 0;
	}

	/**
	 * Only type-1 codes carry a value; for example 0x10000007 gives 7, and any other type gives
	 * -1.
	 */
	public static int valueOf(int code) {
		return typeOf(code) != 1 ? -1 : (code & 0xFFFFFF);
	}

	/**
	 * Reads bits 28-30 and folds values above 2 to 0; for example 0x20000009 gives 2 and
	 * 0x30000000 gives 0.
	 */
	public static byte typeOf(int code) {
		byte t;
		return (t = (byte) ((code >> 28) & 0x07)) >= 0 && t <= 2 ? t : 0;
	}

	/**
	 * ORs in bit 28, which typeOf reads as type 1 when bits 29 and 30 are clear.
	 */
	public static int withFlagBit(int code, byte bit) {
		return 0x10000000 | code;
	}

	/**
	 * The map code of a home/farm map: type 2 in bits 28-30 (see typeOf) over the owner id.
	 */
	public static int toFarmIndex(int id) {
		return 0x20000000 | id;
	}

	// sets bit (bit % 12) in the short at index bit / 12 + 1 of a 3-short record
	private static void markBit(short[] arr, byte bit) {
		if (arr == null) return;
		if (arr.length != 3) return;

		int v;
		// Bits 0-11 go to arr[1] and bits 12-23 to arr[2]; for example bit 14 sets bit 2 of
		// arr[2]. Bits 24 and up would index arr[3] and are dropped by the range check.
		int i = bit / 12;
		int bitPos = bit % 12;
		if ((v = i + 1) >= 0 && v < arr.length) {
			arr[v] |= (1 << bitPos);
		}
	}

	/**
	 * Returns flat triples {id, mask of bits 0-11, mask of bits 12-23}, one for each distinct id
	 * whose base bitmap (bit 0) or variant bitmap (bit equal to the variant) is not available yet.
	 * tileIds and slotStates are parallel, and slotStates must be at least as long. A null list
	 * clears bitmapCache and returns an empty array. Triples come out in Hashtable enumeration
	 * order, which is unspecified.
	 */
	public static short[] buildTileList(short[] tileIds, byte[] slotStates) {
		short[] ids;
		if ((ids = tileIds) != null) {
			// trim the bitmap cache to the requested ids once it holds more than 30000 bytes
			int total;
			// Counting stops as soon as the total passes 30000, since only the threshold matters.
			Enumeration rot = TileMap.bitmapCache.elements();
			total = 0;

			while (rot.hasMoreElements()) {
				byte[] rounded = (byte[]) rot.nextElement();
				if (rounded != null) total += rounded.length;
				if (total > 30000) break;
			}

			// Over the limit, only the entries for ids in this request are kept and every variant
			// bitmap is dropped, so the loop below asks for those variants again.
			if (total > 30000) {
				Hashtable key;
				Object oClip;
				key = new Hashtable();
				total = ids.length;
				for (int i2 = 0; i2 < total; i2++) {
					Integer key0 = new Integer(ids[i2]);
					if ((oClip = TileMap.bitmapCache.get(key0)) != null) {
						key.put(key0, oClip);
					}
				}
				TileMap.bitmapCache = key;
				TileMap.rotatedCache.clear();
			}
		} else {
			TileMap.bitmapCache.clear();
			return new short[0];
		}

		int length;
		Hashtable spriteSlots = new Hashtable(); // one record per unique sprite id
		length = tileIds.length;

		for (int i = 0; i < length; i++) {
			short id = tileIds[i];
			byte variantState = slotStates[i];
			int bitmapKey = packKey(id, variantState);

			// A base bitmap counts as present when it is either in bitmapCache or bundled in
			// idTable; the Integer here only serves as a non-null marker.
			Object frame = TileMap.bitmapCache.get(new Integer(id));
			if (frame == null) {
				frame = GameUtils.binarySearch(idTable, id) >= 0 ? new Integer(id) : null;
			}

			Object rotated = null;
			if (variantState > 0) {
				rotated = TileMap.rotatedCache.get(new Integer(bitmapKey));
			}

			// request only ids whose base bitmap or variant bitmap is still missing
			if ((frame == null || rotated == null) && (frame == null || variantState != 0 && rotated == null)) {
				// Repeated ids merge into one record, and their bits are ORed together.
				short[] slotRecord = (short[]) spriteSlots.get(new Short(id));
				if (slotRecord != null) {
					if (rotated == null && variantState > 0) {
						markBit(slotRecord, variantState);
					}
				} else {
					slotRecord = new short[3];
					slotRecord[0] = id;

					if (frame == null) {
						markBit(slotRecord, (byte) 0);
					}
					if (rotated == null && variantState > 0) {
						markBit(slotRecord, variantState);
					}
				}

				spriteSlots.put(new Short(id), slotRecord);
			}
		}

		int spriteCount = spriteSlots.size();
		short[] result = new short[(spriteCount) * 3];
		int outIdx = 0;

		Enumeration spriteSlotsEnum = spriteSlots.elements();
		while (spriteSlotsEnum.hasMoreElements()) {
			short[] entry = (short[]) spriteSlotsEnum.nextElement();
			if (entry != null) {
				result[outIdx++] = entry[0];
				result[outIdx++] = entry[1];
				result[outIdx++] = entry[2];
			}

		}
		return result;
	}

	/**
	 * Builds the request for map-sprite tile data missing from tileDataBySprite: a pair {code
	 * minus 9000, bit mask of levels} for each sprite code among the cells, with levels capped at
	 * 10 so masks fit in bits 0-10. When any pair exists, the encodeKeys block comes first, so the
	 * result reads [n, k1..kn, code, mask, ...]. An empty array means nothing is missing.
	 */
	public final short[] collectNewTileIds() {
		// Clearing happens before the scan, so right after a reset every cell sprite is requested
		// again.
		if (cacheSize >= 15000) {
			tileDataBySprite.clear();
			tileCache.clear();
			keyIndex.clear();
			cacheSize = 0;
		}

		// (sprite code - 9000) -> { code - 9000, bit mask of missing levels }
		Hashtable slotsBySprite = new Hashtable();
		int rowCount;

		if (cells != null) {
			rowCount = cells.length;
			for (int row = 0; row < rowCount; row++) {
				int cellCount = cells[row].length;
				for (int i = 0; i < cellCount; i++) {
					Sprite sprite;
					Tile blob;
					if ((sprite = cells[row][i]) != null && (blob = sprite.sprite) != null) {
						byte slot;
						if ((slot = blob.level) > 10) slot = 10;

						Hashtable tilesForSprite;
						if ((tilesForSprite = (Hashtable) tileDataBySprite.get(new Short(blob.code))) == null || tilesForSprite.get(new Byte(slot)) == null) {
							// For example levels 3 and 5 of one code give masks 8 and 32, merged
							// into 0x28.
							short xClip = (short) (1 << slot);
							short key1 = (short) (blob.code - 9000);

							short[] existing;
							if ((existing = (short[]) slotsBySprite.get(new Short(key1))) != null) {
								existing[1] = (short) (existing[1] | xClip);
							} else {
								existing = new short[]{key1, xClip};
							}

							slotsBySprite.put(new Short(key1), existing);
						}
					}
				}
			}
		}

		short[] slotsBySpriteEntry;
		slotsBySpriteEntry = new short[slotsBySprite.size() << 1];
		Enumeration slotsBySpriteEntries = slotsBySprite.elements();
		for (rowCount = 0; slotsBySpriteEntries.hasMoreElements(); ) {
			short[] slot;
			if ((slot = (short[]) slotsBySpriteEntries.nextElement()) != null) {
				slotsBySpriteEntry[rowCount++] = slot[0];
				slotsBySpriteEntry[rowCount++] = slot[1];
			}
		}

		// With nothing to request, the key block is left out and an empty array is returned.
		if (slotsBySpriteEntry.length <= 0) return slotsBySpriteEntry;

		// prepend the keys already held in keyIndex
		short[] knownKeys = encodeKeys();
		short[] keyArray = new short[slotsBySpriteEntry.length + knownKeys.length];

		System.arraycopy(knownKeys, 0, keyArray, 0, knownKeys.length);
		System.arraycopy(slotsBySpriteEntry, 0, keyArray, knownKeys.length, slotsBySpriteEntry.length);
		return keyArray;
	}

	// key count followed by every key in keyIndex
	private static short[] encodeKeys() {
		// The result holds count + 1 entries, with the count first; keyIndex keys must be Short,
		// and their order follows Hashtable enumeration.
		int i = 0;
		int count;
		short[] out = new short[(count = keyIndex.size()) + 1];
		out[i++] = (short) count;
		Enumeration keys = keyIndex.keys();
		while (keys.hasMoreElements()) {
			Short key3 = (Short) keys.nextElement();
			out[i++] = key3.shortValue();
		}
		return out;
	}

	/**
	 * Looks in the cells list for worldCol (addTile files sprites by Tile.column) for a sprite
	 * whose tile row equals worldRow. The first match wins; an out-of-range column or no match
	 * gives null.
	 */
	public final Sprite getCellAt(int worldRow, int worldCol) {
		if (cells == null) return null;
		if (worldCol < 0 || worldCol >= cells.length) return null;

		for (int i = 0; i < cells[worldCol].length; i++) {
			Sprite op;
			if (((op = cells[worldCol][i]) != null) && op.sprite != null && op.sprite.row == worldRow) return op;
		}

		return null;
	}

	/**
	 * The building cell whose slots hold the object with this id, or null. Slot ids are
	 * Tile.toIndex(type, 1..level), so a cell of type 2 with 3 slots holds ids 28 to 30.
	 */
	public final Tile findCell(int id) {
		// The scan runs row by row, so the first matching cell in that order is returned.
		if (cells == null) return null;

		for (int row = 0; row < cells.length; row++) {
			for (int i = 0; i < cells[row].length; i++) {
				Sprite op;
				Tile tile;
				int slot;
				if ((op = cells[row][i]) != null && (tile = op.sprite) != null && (slot = id - Tile.toIndex(tile.type, (byte) 1)) >= 0 && slot < tile.level) return tile;
			}
		}

		return null;
	}

	/**
	 * Only type-1 maps are searched. The scan covers worldRow ± 5 and worldCol ± 1 through
	 * getCellAt and returns the first tile of type 51..100 in the same column within 2 rows. For
	 * example, from (10, 4) a tile at row 12, column 4 qualifies and one at row 13 does not.
	 */
	public final Tile findNearbyTile(int worldRow, int worldCol) {
		if (typeOf(kind) != 1) return null;
		if (cells == null) return null;

		int rowEnd = worldRow + 5;
		int colEnd = worldCol + 1;

		for (int v = worldRow - 5; v <= rowEnd; v++) {
			for (int j = worldCol - 1; j <= colEnd; j++) {
				Sprite op;
				Tile tile;
				byte type;
				if (v >= 0 && v < cols && j >= 0 && j < rows && (op = getCellAt(v, j)) != null && (tile = op.sprite) != null && (type = tile.type) >= 51 && type <= 100) {
					// same column line and at most 2 cells away
					boolean near;
					if (worldCol != tile.column) near = false;
					else if (worldRow > tile.row) {
						if (worldRow - tile.row > 2) near = false;
						else near = true;
					} else if (worldRow < tile.row && tile.row - worldRow > 2) near = false;
					else near = true;

					if (near) return tile;
				}
			}
		}
		return null;
	}

	/**
	 * Linear scan that returns the first non-null object with this id, or null.
	 */
	public final Hero findObjectById(int targetId, boolean skipDead) {
		if (this.objects == null) return null;
		int length = this.objects.length;
		for (int i = 0; i < length; i++) {
			Hero o;
			if ((o = this.objects[i]) != null && o.id == targetId) {
				return o;
			}
		}
		return null;
	}

	public final Hero getObject(int targetId) {
		return findObjectById(targetId, false);
	}

	/**
	 * Matches enabled objects by gridX and gridY, and only the first one counts. An object whose
	 * getLevel() is nonzero yields Hero.EMPTY instead of itself.
	 */
	public final Hero findObjectAt(int worldRow, int worldCol) {
		if (this.objects == null) return null;
		int length;
		Hero op;
		length = this.objects.length;
		for (int i = 0; i < length; i++) {
			op = this.objects[i];
			if ((op != null) && op.isEnabled() && ((worldRow == op.gridX) && (worldCol == op.gridY))) {
				if (op.getLevel() != 0) return Hero.EMPTY;
				return op;
			}
		}
		return null;
	}

	/**
	 * A null list becomes an empty array so later loops see length 0; a non-null array is stored
	 * as given.
	 */
	public final void setObjects(Hero[] objectList) {
		if (objectList == null) {
			objects = new Hero[0];
			return;
		}
		objects = objectList;
	}

	/**
	 * Tests a 36x40 box whose top-left corner is at pixelX + cameraX - 6, pixelY + cameraY - 16
	 * against the screen rectangle.
	 */
	public static boolean isOnScreen(Hero npc) {
		if (npc == null) return false;

		return GameUtils.rectsOverlap(npc.pixelX + cameraX - 6, npc.pixelY + cameraY + 24 - 40, 36, 40, 0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
	}

	/**
	 * Appends a sprite for the tile to cells[entity.column], copying that row into an array one
	 * longer each time, and creates empty rows on first use. The column must be below rows and the
	 * row below cols, otherwise the tile is ignored. The sprite gets state 1 and takes its offsets
	 * from the tile's pixel position.
	 */
	public final void addTile(Tile entity) {
		if (cells == null) {
			cells = new Sprite[rows][];
			for (int i = 0; i < rows; ++i) {
				cells[i] = new Sprite[0];
			}
		}

		if (entity.column >= 0 && entity.column < rows && entity.row >= 0 && entity.row < cols) {
			Sprite[] current = cells[entity.column];
			int length = current.length;
			Sprite[] nopes = new Sprite[length + 1];

			for (int j = 0; j < length; ++j) {
				nopes[j] = current[j];
			}

			Sprite sprite;
			Tile source = entity;
			if (entity == null) {
				sprite = null;
			} else {
				(sprite = new Sprite()).state = (byte) 1;
				sprite.sprite = source;
				sprite.offsetX = source.x;
				sprite.offsetY = source.y;
				sprite.updateFrame();
			}

			nopes[length] = sprite;
			cells[entity.column] = nopes;
		}
	}

	/**
	 * Called once per frame. It toggles the HUD blink and, at most every 100 ms, steps each
	 * animated slot by copying the source offsets of the slot animIdx places after it, then ticks
	 * every object. For example, with a frameCount of 3 on slot 10: frame 0 restores the saved
	 * offsets, frame 1 copies slot 11, frame 2 copies slot 12, then the cycle returns to 0.
	 */
	public final void updateAnimations() {
		HudRenderer.toggleBlink();

		long currentTime;
		int curCol;
		byte animIdx;
		byte frame;
		if (this.animFrames != null && this.animPositions != null) {
			// After a long pause only one step happens, because missed intervals are not made up.
			if ((currentTime = System.currentTimeMillis()) - this.lastAnimTime >= 100L) {
				for (int i = 0, length = this.animFrames.length; i < length; i += 1) {
					if ((curCol = this.animFrames[i][1]) < 0) {
						curCol += 256;
					}

					if ((animIdx = this.animFrames[i][0]) == 0) {
						this.tileSlots[curCol][1] = this.animPositions[i][0];
						this.tileSlots[curCol][2] = this.animPositions[i][1];
					} else {
						this.tileSlots[curCol][1] = this.tileSlots[curCol + animIdx][1];
						this.tileSlots[curCol][2] = this.tileSlots[curCol + animIdx][2];
					}

					frame = (byte) (animIdx + 1);
					if (frame >= this.animFrames[i][2]) {
						frame = 0;
					}

					this.animFrames[i][0] = frame;
				}

				this.lastAnimTime = currentTime;
			}
		}

		if (this.objects == null) return;

		int n = this.objects.length;
		for (int i = 0; i < n; i++) {
			Hero op;
			if ((op = this.objects[i]) != null) {
				op.tick();
			}
		}
	}

	/**
	 * Cells outside the map, and maps without a bitmap, count as free. The bit index is cols * row
	 * + column; with 30 columns, cell (5, 2) is bit 65, which is word 1, bit 1.
	 */
	public final boolean isFree(int column, int row) {
		if (this.passableBits == null) return true;
		int cellIndex;
		int word;
		if (column < 0 || row < 0 || column >= this.cols || row >= this.rows) return true;

		word = (cellIndex = this.cols * row + column) >> 6;
		int v = cellIndex & 0x3F;
		if (word < this.passableBits.length && word >= 0) {
			return (this.passableBits[word] & (1L << v)) == 0L;
		}
		return true;
	}

	public final boolean isClearAt(int col, int row) {
		return isFree(col, row);
	}

	/**
	 * Screen sizes are captured here, while rebuildBuffer and drawMiniMap read HudRenderer
	 * directly.
	 */
	public TileMap(int mapKind) {
		this.kind = mapKind;
		this.screenWidth = HudRenderer.screenWidth;
		this.screenHeight = HudRenderer.screenHeight;
		this.screenHalfWidth = this.screenWidth >> 1;
		this.screenHalfHeight = this.screenHeight >> 1;
	}

	/**
	 * Reads in a fixed order: title, layer count, cols, rows, the bitmap word count and words,
	 * every layer byte, the tile table, the animation list, then map sprites. Any exception ends
	 * reading silently and keeps what was already read, and the slot table below is still built
	 * whenever tileIds exists.
	 */
	public final void load(DataInputStream in) {
		try {
			// map header: title + dimensions + passable bitmap
			this.title = in.readUTF();
			this.layerCount = in.readByte();
			this.cols = GameUtils.unsignedByte(in.readByte());
			this.rows = GameUtils.unsignedByte(in.readByte());

			this.passableBits = new long[in.readByte()];
			for (int i = 0; i < this.passableBits.length; i += 1) {
				this.passableBits[i] = in.readLong();
			}

			// cell layers: [layer][row][column] flat byte array, no compression
			this.layerTiles = new byte[this.layerCount][this.rows][this.cols];
			for (int layer = 0; layer < this.layerCount; layer += 1) {
				for (int row = 0; row < this.rows; row += 1) {
					for (int col = 0; col < this.cols; col += 1) {
						this.layerTiles[layer][row][col] = in.readByte();
					}
				}
			}

			// compute pixel bounds
			this.pixelWidth = this.cols * 24;
			this.pixelHeight = this.rows * 24;

			// tile table: sizes, heights, variants + flips, ids
			short tileCount;
			tileCount = GameUtils.unsignedByte(in.readByte());
			this.tileSlotCount = GameUtils.unsignedByte(in.readByte());

			this.tileIds = new short[tileCount];
			this.tileSizes = new byte[tileCount];
			this.tileHeights = new short[tileCount];
			this.tileFlips = new byte[tileCount];
			this.tileVariants = new byte[tileCount];

			for (int tileIdx = 0; tileIdx < tileCount; tileIdx += 1) {
				this.tileSizes[tileIdx] = in.readByte();
				this.tileHeights[tileIdx] = GameUtils.unsignedByte(in.readByte());

				byte variant = in.readByte();
				this.tileVariants[tileIdx] = (byte) (variant & 0x3F);
				// The low six bits give the variant and the top two give the flip; for example
				// 0x85 gives variant 5 and flip 2.
				this.tileFlips[tileIdx] = (byte) ((255 & variant) >> 6 & 3);

				this.tileIds[tileIdx] = in.readShort();
			}

			// animation frame data
			byte animCount;
			// Each frame counter (index 0) starts at 0 from array allocation.
			if ((animCount = in.readByte()) > 0) {
				this.animFrames = new byte[animCount][3];
				for (int idx = 0; idx < animCount; idx += 1) {
					byte slotIdx = in.readByte();
					byte maxFrame = in.readByte();
					this.animFrames[idx][1] = slotIdx;
					this.animFrames[idx][2] = maxFrame;
				}
			}

			// map sprites (cells)
			this.cells = new Sprite[this.rows][];
			for (int i = 0; i < this.rows; i += 1) {
				this.cells[i] = new Sprite[0];
			}

			byte overlayCount;
			overlayCount = in.readByte();
			// Each record holds the code, a packed byte (low six bits are the level, top two equal
			// to 1 set dirty), then row and column. For example 0x42 gives a stored level of 3,
			// after the +1 below, with dirty true.
			for (int ii = 0; ii < overlayCount; ii += 1) {
				Tile sprite = new Tile();
				try {
					sprite.code = in.readShort();
					byte tmp4 = in.readByte();
					sprite.level = (byte) (tmp4 & 0x3F);
					int nameLen3 = (255 & tmp4) >> 6 & 3;
					sprite.dirty = nameLen3 == 1;
					sprite.row = in.readByte();
					sprite.column = in.readByte();
					// Pixel position is 24 per cell, with x taken from row and y from column.
					sprite.x = (short) (24 * sprite.row);
					sprite.y = (short) (24 * sprite.column);
					sprite.level += 1;
					sprite.refresh();
				} catch (Exception inputStream2) {
					// A truncated record ends the loop without adding the partial tile.
					break;
				}

				addTile(sprite);
			}
		} catch (Exception inputStream) {
		}

		// populate reverse lookup: for each tile slot, which tileIdx and pixel offset
		if (this.tileIds != null) {
			this.tileImages = new Image[this.tileIds.length];
			this.tileSlots = new short[this.tileSlotCount][3];

			int totalSlots = 0;

			// Each tile adds width * height consecutive slots in row-major order. For example a
			// 0x32 tile with height 24 gets offsets (0,0), (24,0), (48,0), (0,24), (24,24),
			// (48,24); with flip 1 the x values are mirrored to 48, 24, 0.
			for (int tileIdx = 0; tileIdx < this.tileIds.length; tileIdx += 1) {
				int widthCols = (255 & this.tileSizes[tileIdx]) >> 4 & 15;
				int heightRows = 15 & this.tileSizes[tileIdx];
				int fullWidth = widthCols * 24;
				int baseHeight = heightRows * this.tileHeights[tileIdx];

				int counter = heightRows * widthCols;

				for (int i = 0; i < counter; ++i) {
					this.tileSlots[totalSlots][0] = (short) tileIdx;
					this.tileSlots[totalSlots][1] = (short) (i % widthCols * 24);

					this.tileSlots[totalSlots][2] = (short) (this.tileHeights[tileIdx] * (i / widthCols));
					if (this.tileFlips[tileIdx] == 1) {
						this.tileSlots[totalSlots][1] = (short) (fullWidth - 24 - this.tileSlots[totalSlots][1]);
					} else if (this.tileFlips[tileIdx] == 2) {
						this.tileSlots[totalSlots][2] = (short) (baseHeight - this.tileHeights[tileIdx] - this.tileSlots[totalSlots][2]);
					}

					++totalSlots;
				}

			}
			// remember the initial source offsets of the animated slots
			if (this.animFrames != null && this.animFrames.length > 0) {
				int animCount = this.animFrames.length;
				this.animPositions = new short[animCount][2];

				for (int i = 0; i < animCount; i += 1) {
					// The saved offsets already include the flip, so frame 0 restores the flipped
					// position.
					int slotIdx = this.animFrames[i][1] & 255;
					this.animPositions[i][0] = this.tileSlots[slotIdx][1];
					this.animPositions[i][1] = this.tileSlots[slotIdx][2];
				}
			}
		}
	}

	/**
	 * Fills tileImages[tileIdx] only once. It first reuses an image already built for the same id
	 * and variant. Otherwise it builds one from the base bitmap (bitmapCache first, then
	 * spriteData through idTable) plus the variant bytes from rotatedCache when the variant is
	 * nonzero.
	 */
	public final void loadTileImage(int tileIdx) {
		if (tileIdx < 0 || tileIdx >= tileIds.length) return;
		if (tileImages[tileIdx] != null) return;

		// reuse an image already loaded for the same id and variant
		short id = tileIds[tileIdx];
		byte variant = tileVariants[tileIdx];
		int i = 0;
		int duplicateIdx;
		while (true) {
			if (i >= tileIds.length) {
				duplicateIdx = -1;
				break;
			}

			if (tileImages[i] != null && tileIds[i] == id && tileVariants[i] == variant) {
				duplicateIdx = i;
				break;
			}

			++i;
		}

		if (duplicateIdx >= 0) {
			tileImages[tileIdx] = tileImages[duplicateIdx];
			return;
		}

		Integer sid = new Integer(tileIds[tileIdx]);
		byte[] frame = (byte[]) bitmapCache.get(sid);
		if (frame == null) {
			short sref = tileIds[tileIdx];
			int pos;
			frame = spriteData == null ? null : (pos = GameUtils.binarySearch(idTable, sref)) >= 0 && pos < spriteData.length ? spriteData[pos] : null;
		}

		byte[] rotated = null;
		if (tileVariants[tileIdx] != 0) {
			int frameKey = packKey(tileIds[tileIdx], tileVariants[tileIdx]);
			rotated = (byte[]) rotatedCache.get(new Integer(frameKey));
		}

		System.gc();
		Image[] images;
		images = tileImages;
		new StringBuffer().append("/m/").append(tileIds[tileIdx]).toString();
		images[tileIdx] = HudRenderer.buildImageWithPalette(frame, rotated, tileVariants[tileIdx]);
	}

	/**
	 * A null hero keeps the current camera, but the view bounds are still refreshed.
	 */
	public final void centerOn(Unit2 hero) {
		if (hero != null) {
			int newX = GameUtils.clampScroll(hero.pixelX, this.pixelWidth, this.screenWidth, this.screenHalfWidth);
			int newY = GameUtils.clampScroll(hero.pixelY, this.pixelHeight, this.screenHeight, this.screenHalfHeight);

			cameraX = newX;
			cameraY = newY;
		}

		updateViewBounds(cameraX, cameraY);
	}

	/**
	 * For example, scrollX -100 on a 176-pixel screen gives columns 4 to (176 + 100 - 1) / 24 =
	 * 11, clamped into the map.
	 */
	public final void updateViewBounds(int scrollX, int scrollY) {
		if ((this.viewMinCol = -scrollX / 24) < 0) {
			this.viewMinCol = 0;
		}

		if ((this.viewMaxCol = (this.screenWidth - scrollX - 1) / 24) >= this.cols) {
			this.viewMaxCol = this.cols - 1;
		}

		if ((this.viewMinRow = -scrollY / 24) < 0) {
			this.viewMinRow = 0;
		}

		if ((this.viewMaxRow = (this.screenHeight - scrollY - 1) / 24) >= this.rows) {
			this.viewMaxRow = this.rows - 1;
		}
	}

	// ==========================================
	// MINIMAP 2x
	// ==========================================

	public final void drawMiniMap(Graphics g, boolean pkMode) {
		// Draws the map at 2 pixels per cell in the top-right corner, with unit dots, the local
		// player and a scrolling caption; DataLoader.localPlayer must be set.
		if (this.layerTiles == null) return;

		Unit2 lp = DataLoader.localPlayer;
		boolean safeZone = false;
		if (pkMode) {
			safeZone = DataLoader.isSafeZone();
		}

		// large maps show a 22x22 cell window around the local player
		int startCol = 0;
		int startRow = 0;
		int endCol = this.cols;
		int endRow = this.rows;
		// For example, with 40 columns and the player at gridX 35, start 25 gives end 46, which is
		// pulled back to end 39 and start 18, keeping 22 columns.
		if (this.cols > 21) {
			if ((startCol = lp.gridX - 10) < 0) {
				startCol = 0;
			}

			if ((endCol = startCol + 21) >= this.cols) {
				startCol = (endCol = this.cols - 1) - 21;
			}
		}

		if (this.rows > 21) {
			if ((startRow = lp.gridY - 10) < 0) {
				startRow = 0;
			}

			if ((endRow = startRow + 21) >= this.rows) {
				startRow = (endRow = this.rows - 1) - 21;
			}
		}

		// two pixels per cell
		int miniWidth = 2 * (endCol - startCol + 1);
		int miniHeight = 2 * (endRow - startRow + 1);

		int screenPosX = HudRenderer.screenWidth - 2 - 2 - miniWidth;
		int screenPosY = 2;
		boolean bMargin = true;
		// move to the bottom when the local player stands under the minimap
		if (lp.pixelX + cameraX >= screenPosX && lp.pixelY + cameraY - 24 <= miniHeight + 4) {
			screenPosY = HudRenderer.screenHeight - 2 - 2 - miniHeight;
			bMargin = false;
		}

		// draw outer border box
		if (pkMode && !safeZone) {
			bMargin = false;

			g.setClip(screenPosX - 1, screenPosY - 1, miniWidth + 4, miniHeight + 4);
			g.setColor(0xFF0000);

			if (HudRenderer.blinkPhase == 0) {
				g.fillRect(screenPosX, screenPosY, miniWidth + 2, miniHeight + 2);
			} else {
				g.fillRect(screenPosX - 1, screenPosY - 1, miniWidth + 4, miniHeight + 4);
			}
		} else {
			g.setClip(screenPosX, screenPosY, miniWidth + 2, miniHeight + 2);
			g.setColor(0x614B57);
			g.fillRect(screenPosX, screenPosY, miniWidth + 2, miniHeight + 2);
		}

		screenPosX += 1;
		screenPosY += 1;

		// background
		g.setColor(0xB9BA6A);
		g.fillRect(screenPosX, screenPosY, miniWidth, miniHeight);

		// blocked cells
		if (DataLoader.hasFlag(4)) {
			int curY = screenPosY;
			for (int row = startRow; row <= endRow; row++, curY += 2) {
				int drawX = screenPosX;

				for (int col = startCol; col <= endCol; col++, drawX += 2) {
					if (!isFree(col, row)) {
						g.setColor(0x2F966B);
						g.fillRect(drawX, curY, 2, 2);
					}
				}
			}
		}

		// unit dots (other players/monsters)
		Enumeration enuT = DataLoader.cacheTable.elements();
		while (enuT.hasMoreElements()) {
			Unit2 h;
			h = (Unit2) enuT.nextElement();
			if (h == null || h == lp) continue;

			// Units outside the window are skipped.
			if (h.gridX < startCol || h.gridX > endCol || h.gridY < startRow || h.gridY > endRow) continue;

			// Dot positions are relative to the window's first cell, at 2 pixels per cell.
			int curX = screenPosX + ((h.gridX - startCol) << 1);
			int curY = screenPosY + ((h.gridY - startRow) << 1);

			if (h instanceof Hero) {
				Hero hero = (Hero) h;
				int point = hero.getReadiness();

				if (DataLoader.ghostMode && hero.packedInfo == 9010) {
					point = 0;
				}

				Image icon;
				// Units with teleportMap > 0 blink between a filled dot and an outline, with a
				// readiness icon unless the readiness is 2.
				if (hero.teleportMap > 0) {
					if (HudRenderer.blinkPhase == 0) {
						g.setColor(0x27E3FF);
						g.fillRect(curX, curY, 2, 2);
					} else {
						g.setColor(0x82FBFF);
						g.drawRect(curX - 1, curY - 1, 2, 2);
					}

					if (point != 2 && (icon = HudRenderer.panelImages[point]) != null) {
						g.drawImage(icon, curX + 2, curY, Graphics.HCENTER | Graphics.BOTTOM);
					}
					continue;
				}
				// Other heroes are drawn only when packedInfo is in the accepted range and the
				// hero is enabled with a frame.
				if (hero.packedInfo > 0 && (hero.packedInfo <= 9000 || hero.packedInfo == 9010) && hero.isEnabled() && hero.frame != null) {
					if (hero.packedInfo < 8000) {
						if (pkMode && safeZone) {
							g.setColor(0xE81C);
						} else {
							g.setColor(0xFF4527);
						}
					} else {
						g.setColor(0xE81C);
						if (point != 2 && HudRenderer.blinkPhase == 0) {
							g.setColor(0xCBF6C4);
						}
					}
					g.fillRect(curX, curY, 2, 2);

					if (point != 2 && (icon = HudRenderer.panelImages[point]) != null) {
						g.drawImage(icon, curX + 2, curY, Graphics.HCENTER | Graphics.BOTTOM);
					}
				}
				continue;
			}

			// In PK mode, non-hero units whose refValue differs from the local player's get a
			// different colour.
			if (pkMode && h.refValue != DataLoader.localPlayer.refValue) {
				g.setColor(0xFF0000);
			} else {
				g.setColor(0xFFFFFF);
			}

			g.fillRect(curX, curY, 2, 2);
		}

		// local player pixel
		if (HudRenderer.blinkPhase == 0) {
			g.setColor(0xFFCC00);
			g.fillRect(screenPosX + ((lp.gridX - startCol) << 1), screenPosY + ((lp.gridY - startRow) << 1), 2, 2);
		} else {
			g.setColor(0xFFFC00);
			g.fillRect(screenPosX + ((lp.gridX - startCol) << 1) - 1, screenPosY + ((lp.gridY - startRow) << 1) - 1, 4, 4);
		}

		// scroll the map title and label across the minimap, then pause for 8 seconds
		if (this.showName) {
			String name = new StringBuffer().append(this.title).append("(").append(lp.gridX).append(",").append(lp.gridY).append(")").toString();
			int nameWidth = GameUtils.smallFont.stringWidth(name);
			int nameWidth2 = 0;
			if (this.label != null && !this.label.equals("")) {
				nameWidth2 = GameUtils.smallFont.stringWidth(this.label);
			}

			int widestName = nameWidth;
			if (nameWidth2 > nameWidth) {
				widestName = nameWidth2;
			}

			// enforce minimum width for rendering
			if (miniWidth <= 64) {
				screenPosX -= 64 - miniWidth;
				miniWidth = 64;
			}

			if (bMargin) {
				screenPosY += miniHeight;
				g.setClip(screenPosX, screenPosY - 2, miniWidth + 2, (GameUtils.lineHeight << 1) + 4);
			}

			// The offset grows by one per call, so the text slides in from the right edge; a label
			// that fits is instead pinned right-aligned at its own width.
			HudRenderer.drawOutlinedText(g, 0x4C1A33, 0xFD3633, name, screenPosX + miniWidth - nameOffset, screenPosY, 20);

			// label if present
			if (nameWidth2 > 0) {
				int labelOffset = nameOffset;
				if (nameWidth2 <= miniWidth) {
					labelOffset = nameWidth2;
				}

				HudRenderer.drawOutlinedText(g, 0x504180, 0xFFDD82, this.label, screenPosX + miniWidth - labelOffset, screenPosY + GameUtils.lineHeight, 20);
			}

			++nameOffset;
			// The pass ends once the widest text has fully crossed the area, then the caption
			// hides.
			if (nameOffset >= widestName + miniWidth) {
				this.nameOffset = 0;
				this.showName = false;
				this.lastNameTime = System.currentTimeMillis();
			}
		} else if (System.currentTimeMillis() - this.lastNameTime >= 8000L) {
			this.lastNameTime = System.currentTimeMillis();
			this.showName = true;
		}
		// The clip is reset so later drawing is not cut to the minimap.
		g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
	}

	/**
	 * For example packKey(300, 2) is 300 << 16 | 2 = 19660802; only the low 16 bits of each
	 * argument survive.
	 */
	public static int packKey(int spriteCode, int level) {
		int out;
		out = spriteCode << 16;                  // id in the high half
		out &= 0xFFFF0000;
		out |= (level & 0xFFFF);                 // level in the low half
		return out;
	}

	/**
	 * Index of a numbered cell in a puzzle grid table: five cells per group, so group 2 cell 3 is
	 * 13.
	 */
	public static int cellIndex(byte group, byte index) {
		return group * 5 + index;
	}

	/**
	 * Uses the same formula as cellIndex but truncates to a byte; for example (30, 0) gives 150,
	 * stored as -106.
	 */
	public static byte mixBytes(byte a, byte b) {
		return (byte) (a * 5 + b);
	}

	/**
	 * Fills only missing images, taking the first tile in the other map with the same id and
	 * variant. Images are shared by reference, and both maps must already be loaded.
	 */
	public final void shareImages(TileMap other) {
		if (other == null) return;

		int myLen = tileIds.length;
		int theirLen = other.tileIds.length;

		for (int i = 0; i < myLen; i++) {
			if (tileImages[i] != null) continue;

			short myId = tileIds[i];
			byte myVariant = tileVariants[i];

			for (int j = 0; j < theirLen; j++) {
				short theirId = other.tileIds[j];
				byte theirVariant = other.tileVariants[j];

				if (myId == theirId && myVariant == theirVariant) {
					tileImages[i] = other.tileImages[j];
					break;
				}
			}
		}
	}

	public static final byte[] findTileData(short spriteCode, byte slot) {
		// Applies the same cap of 10 as collectNewTileIds, so lookups match the level bits it
		// requested.
		if (slot > 10) slot = 10;
		if (tileDataBySprite == null) return null;

		Hashtable slots;
		if ((slots = (Hashtable) tileDataBySprite.get(new Short(spriteCode))) == null) {
			return null;
		}

		return (byte[]) slots.get(new Byte(slot));
	}

	/**
	 * Covers the backbuffer with the arrow pattern and makes the next paint call run
	 * rebuildBuffer.
	 */
	public final void invalidate() {
		HudRenderer.drawTiledImage(bufferGraphics, 0, 0, bufPixelWidth, bufPixelHeight, HudRenderer.arrowImage);
		needsRebuild = true;
	}

	/**
	 * Blits the wrapped backbuffer so the head cell lands at the screen origin, shifted by the
	 * camera's sub-cell remainder. It then optionally draws battle overlays, followed by the
	 * row-ordered sprites and entities.
	 */
	public final void drawTiles(Graphics g, boolean drawDynamicBody, boolean drawTileOverlays) {
		if (this.buffer == null) return;

		// For example, cameraX -130 gives slideX = 130 % 24 = 10, so the buffer is drawn 10 pixels
		// further left.
		int slideX = -TileMap.cameraX % 24;
		int slideY = -TileMap.cameraY % 24;

		// buffer pixel that should appear at screen (0,0)
		int drawCol = bufColHead * 24;
		int drawRow = bufRowHead * 24;

		drawCol += slideX;
		drawRow += slideY;

		// On short maps the buffer holds every row from row 0, so the vertical position comes
		// straight from cameraY and the clip starts at the map's top edge.
		if (pixelHeight <= screenHeight) {
			drawRow = -TileMap.cameraY;
			g.setClip(0, -drawRow, clipWidth, clipHeight);
		} else {
			g.setClip(0, 0, clipWidth, clipHeight);
		}

		// the buffer wraps around, so draw it in 4 quadrants
		g.drawImage(buffer, -drawCol, -drawRow, 0);
		g.drawImage(buffer, -drawCol, bufPixelHeight - drawRow, 0);
		g.drawImage(buffer, bufPixelWidth - drawCol, -drawRow, 0);
		g.drawImage(buffer, bufPixelWidth - drawCol, bufPixelHeight - drawRow, 0);

		g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);

		if (drawTileOverlays) {
			int bx = TileMap.cameraX < 0 ? -slideX : TileMap.cameraX;
			int by = TileMap.cameraY < 0 ? -slideY : TileMap.cameraY;

			if (BattleScene2.instance != null) {
				Unit2 hero;
				if ((hero = BattleScene2.instance.player) != null && BattleScene2.instance.active) {
					byte cur = BattleScene2.instance.layer;
					byte heroCol = hero.gridX;
					byte heroRow = hero.gridY;
					for (int i = 0; i < BattleScene2.instance.offsets[cur].length; i++) {
						int tc = BattleScene2.instance.offsets[cur][i][0];
						byte tr = BattleScene2.instance.offsets[cur][i][1];
						// Offsets are mirrored horizontally when the hero's frame is not flipped.
						if (hero.frame != null && !hero.frame.isFlipped()) tc = -tc;
						HudRenderer.drawTiledImage(g, (heroCol + tc) * 24 + TileMap.cameraX, (heroRow + tr) * 24 + TileMap.cameraY, 24, 24, HudRenderer.arrowImage);
					}
				}

				if (BattleScene2.instance.tileGrid != null) {
					g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
					int drawY = by;
					for (int row = viewMinRow; row <= viewMaxRow; row++) {
						int drawX = bx;
						for (int col = viewMinCol; col <= viewMaxCol; col++) {
							byte cell;
							if ((cell = BattleScene2.instance.tileGrid[row][col]) != 0) {
								g.drawImage(BattleScene2.instance.gridImages[cell], drawX + 12, (drawY + 12) + HudRenderer.blinkPhase, Graphics.VCENTER | Graphics.HCENTER);
							}
							drawX += 24;
						}
						drawY += 24;
					}
				}

				if (BattleScene2.instance.overlayOffsets != null && hero != null) {
					byte dc = hero.gridX;
					byte dr = hero.gridY;
					for (int gOff = 0; gOff < BattleScene2.instance.overlayOffsets.length; gOff++) {
						int ddc = BattleScene2.instance.overlayOffsets[gOff][0];
						byte ddr = BattleScene2.instance.overlayOffsets[gOff][1];
						if (hero.frame != null && !hero.frame.isFlipped()) ddc = -ddc;
						HudRenderer.drawTiledImage(g, (dc + ddc) * 24 + TileMap.cameraX, (dr + ddr) * 24 + TileMap.cameraY, 24, 24, HudRenderer.arrowImage);
					}
				}
			}
		}

		// draw world objects row by row: overlays, entities, map sprites
		if (drawDynamicBody) {
			int seenEntities = 0;

			int startRow = this.viewMinRow;
			int endRow = this.viewMaxRow;
			// The range extends 6 rows below the view, so tall sprites whose base lies below the
			// screen still draw.
			if ((endRow += 6) >= this.rows) endRow = this.rows - 1;
			for (int odd = startRow; odd <= endRow; ++odd) {
				Sprite[] rowOverlays;
				if (this.overlays != null && (rowOverlays = this.overlays[odd]) != null) {
					int length = rowOverlays.length;
					for (int i = 0; i < length; ++i) {
						Sprite op;
						if ((op = this.overlays[odd][i]) != null) {
							op.render(g, TileMap.cameraX, TileMap.cameraY);
						}
					}
				}
				// Entity buckets are indexed by row minus viewMinRow and drawn only for visible
				// rows, so HudRenderer.entityBuckets needs one entry per visible row. Drawing
				// overlays, then entities, then cells in each row lets later rows overdraw earlier
				// ones.
				if (drawDynamicBody && odd < this.viewMaxRow + 1) {
					int size = HudRenderer.entityBuckets[seenEntities].size();
					for (int dir = 0; dir < size; ++dir) {
						HudRenderer.drawEntity(g, (Unit2) HudRenderer.entityBuckets[seenEntities].elementAt(dir));
					}

					if (HudRenderer.player != null && HudRenderer.player.gridY == odd) {
						HudRenderer.drawEntity(g, HudRenderer.player);
					}
				}

				if (this.cells != null) {
					int cNb = this.cells[odd].length;
					for (int cDec = 0; cDec < cNb; ++cDec) {
						Sprite sprite;
						if ((sprite = this.cells[odd][cDec]) != null) {
							sprite.render(g, TileMap.cameraX, TileMap.cameraY);
						}
					}
				}

				++seenEntities;
			}
		}
	}

	/**
	 * Converts layer-1 cells whose tile is taller than 24 pixels and already has an image into
	 * sprites anchored at the cell's bottom edge. Horizontal runs of consecutive slots from one
	 * tile merge into one sprite. Maps with one layer get empty rows, and tiles without images are
	 * skipped, so this should run after images are loaded.
	 */
	public final Sprite[][] buildOverlays() {
		Sprite[][] result = new Sprite[this.rows][0];
		if (this.layerCount <= 1) return result;

		for (int row = 0; row < this.rows; row += 1) {
			Vector rowSprites = new Vector();

			for (int col = 0; col < this.cols; col += 1) {
				int b;
				if ((b = this.layerTiles[1][row][col]) < 0) {
					b += 256;
				}

				if (b < 0 || b == 255) continue;

				short slotIdx = this.tileSlots[b][0];

				Image tileImg;
				if ((tileImg = this.tileImages[slotIdx]) == null || this.tileHeights[slotIdx] <= 24) continue;

				// merge the following cells that continue the same tile image
				int cellStart = col;
				int prevSlot = b;
				// For example, slots 7, 8 and 9 of one tile in columns 4-6 become one sprite 72
				// pixels wide at x 96.
				for (; col + 1 < this.cols; col++) {
					int b2;
					if ((b2 = this.layerTiles[1][row][col + 1]) < 0) {
						b2 += 256;
					}

					if (b2 == 255 || b2 < 0 || b2 >= this.tileSlotCount || b2 != prevSlot + 1) break;
					prevSlot = b2;

					if (this.tileSlots[b2][0] != slotIdx) break;
				}

				byte flip = this.tileFlips[slotIdx];
				int span = col - cellStart + 1;

				Sprite tileSpr;
				Image in_packed = tileImg;
				if (tileImg == null) {
					tileSpr = null;
				} else {
					(tileSpr = new Sprite()).state = 0;
					tileSpr.frame = HudRenderer.toFrameIndex(flip);
					tileSpr.image = in_packed;
					tileSpr.srcWidth = (short) (span * 24);
					tileSpr.srcX = this.tileSlots[b][1];
					// For a mirrored tile the source start moves left so the run ends at the first
					// cell's offset; for example srcX 48 with a span of 2 becomes 24, covering
					// 24..72.
					if (flip == 1) tileSpr.srcX = (short) (tileSpr.srcX + 24 - tileSpr.srcWidth);
					tileSpr.offsetX = (short) (cellStart * 24);
					// The anchor is the bottom of the row, and setBounds measures the image height
					// upward from it.
					tileSpr.offsetY = (short) (row * 24 + 24);
					tileSpr.setBounds(tileSpr.offsetX, tileSpr.offsetY - in_packed.getHeight(), tileSpr.srcWidth, in_packed.getHeight());
				}

				Sprite sp = tileSpr;
				if (tileSpr != null) {
					rowSprites.addElement(sp);
				}
			}

			result[row] = new Sprite[rowSprites.size()];

			for (int ndx = 0; ndx < rowSprites.size(); ndx++) {
				result[row][ndx] = (Sprite) rowSprites.elementAt(ndx);
			}

		}

		return result;
	}

	/**
	 * Recentres on the local player and sizes the buffer one cell larger than the screen in each
	 * direction, or to the whole map height on short maps. The image is reallocated only when its
	 * size changes; then every column is redrawn and the dirty flags cleared. For example a
	 * 176x208 screen gives 9 by 10 cells.
	 */
	public final void rebuildBuffer() {
		bufferReady = false;

		// reset camera to current player
		centerOn(DataLoader.localPlayer);

		// first visible row/col
		this.bufRowOrigin = -cameraY / 24;
		this.bufColOrigin = -cameraX / 24;

		// reset circular head pointers
		this.bufColHead = 0;
		this.bufRowHead = 0;

		this.clipHeight = HudRenderer.screenHeight;
		this.clipWidth = HudRenderer.screenWidth;

		// one extra cell for partially visible tiles
		this.bufCols = (HudRenderer.screenWidth + 23) / 24 + 1;
		this.bufRows = (HudRenderer.screenHeight + 23) / 24 + 1;
		this.bufPixelWidth = this.bufCols * 24;
		this.bufPixelHeight = this.bufRows * 24;

		// short maps: the buffer covers the whole map height
		if (this.pixelHeight <= screenHeight) {
			this.bufRowOrigin = 0;
			this.bufRows = this.rows;
			this.bufPixelHeight = pixelHeight;
			this.clipHeight = this.pixelHeight;
		}

		// (re)allocate backbuffer if size changed
		if ((this.buffer == null) || (bufPixelWidth != this.buffer.getWidth()) || (bufPixelHeight != this.buffer.getHeight())) {

			colDirty = new boolean[bufCols];
			rowDirty = new boolean[bufRows];

			if (this.buffer != null) {
				this.buffer = null;
				this.bufferGraphics = null;
				System.gc();
			}
			this.buffer = Image.createImage(bufPixelWidth, bufPixelHeight);
			this.bufferGraphics = buffer.getGraphics();
			this.bufferGraphics.setColor(0);
			this.bufferGraphics.fillRect(0, 0, bufPixelWidth, bufPixelHeight);
		}

		// render every buffer column
		for (int coli = this.bufCols - 1; coli >= 0; coli--) {
			drawColumn(coli + this.bufColOrigin, this.bufRowOrigin, coli, 0);
		}

		// Full column draws covered every row, so no row is left dirty.
		for (int rowi = this.bufRows - 1; rowi >= 0; rowi--) {
			this.rowDirty[rowi] = false;
		}

		bufferReady = true;
	}

	/**
	 * Clips to one buffer column and draws bufRows world rows from sourceRow into buffer rows that
	 * start at destRow and wrap. Layer 0 goes first so higher layers draw over it.
	 */
	private final void drawColumn(int sourceCol, int sourceRow, int destCol, int destRow) {
		bufferGraphics.setClip(destCol * 24, 0, 24, bufPixelHeight);
		colDirty[destCol] = false;

		for (int l = 0; l < layerCount; l++) {
			int rr = sourceRow;
			int c = destRow;
			for (int br = bufRows - 1; br >= 0; br--, rr++, c++) {
				if (c >= bufRows) {
					c = 0;
				}
				drawTileCell(l, sourceCol, rr, destCol, c);
			}
		}
	}

	/**
	 * Returns false when nothing is drawn: off-map cells, empty 255 cells, tall tiles left to
	 * buildOverlays, and tiles whose image is not loaded. On layer 0 an empty cell is filled black
	 * so stale buffer content is erased.
	 */
	private final boolean drawTileCell(int l, int cc, int rr, int destCol, int destRow) {
		if ((cc < 0) || (cc >= cols)) return false;
		if ((rr < 0) || (rr >= rows)) return false;

		int b;
		if ((b = layerTiles[l][rr][cc]) < 0) {
			b += 256;
		}
		if ((b < 0) || (b == 255)) {
			if (l == 0) {
				bufferGraphics.setColor(0);
				bufferGraphics.fillRect(destCol * 24, destRow * 24, 24, 24);
			}
			return false;
		}

		// tall tiles are drawn as overlays instead
		short si;
		if (tileHeights[si = tileSlots[b][0]] > 24) return false;

		Image tileBitmap;
		if ((tileBitmap = tileImages[si]) == null) return false;

		int bcol = destCol * 24;
		int brow = destRow * 24;
		// Layer 0 clears the cell first, so transparent tile pixels do not show what the buffer
		// held before.
		if (l == 0) {
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(bcol, brow, 24, 24);
		}

		HudRenderer.drawImageRegion(bufferGraphics, tileBitmap, tileSlots[b][1], tileSlots[b][2], 24, tileHeights[si], HudRenderer.toFrameIndex(tileFlips[si]), bcol, brow, 20);
		return true;
	}

	/**
	 * Does one of three things: runs a requested full rebuild, shows placeholder text while the
	 * buffer is not ready, or shifts the ring by whole cells to follow the camera. In the last
	 * case it redraws the scrolled-in columns, then the rows, then calls drawTiles.
	 */
	public final void paint(Graphics g, boolean includeEntities) {
		boolean includeSprites = includeEntities;

		// full rebuild requested by invalidate()
		if (needsRebuild) {
			rebuildBuffer();
			drawTiles(g, true, includeSprites);
			needsRebuild = false;
			return;
		}

		if (!this.bufferReady || this.layerTiles == null) {
			g.setColor(0x604B48);
			g.fillRect(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
			HudRenderer.drawOutlinedText(g, 0x450338, 0xFFFCF5, GameUtils.text(530), HudRenderer.centerX, HudRenderer.centerY - 10, Graphics.HCENTER | Graphics.TOP);
			return;
		}

		// pixel scroll relative to the buffer origin
		int dx = -TileMap.cameraX;
		// For example, with bufColOrigin 5 and cameraX -170, dx is 170 - 120 = 50. That gives two
		// right shifts, scrollCol 2, origin 7, and 2 pixels left for drawTiles.
		dx -= bufColOrigin * 24;

		int dy = -TileMap.cameraY;
		dy -= bufRowOrigin * 24;

		if (pixelHeight <= screenHeight) {
			dy = 0;
		}

		scrollCol = 0;
		scrollRow = 0;

		// scroll columns left
		while (dx < 0) {
			dx += 24;
			bufColOrigin--;
			bufColHead--;
			scrollCol--;

			if (bufColHead < 0) {
				bufColHead = bufCols - 1;
			}
			colDirty[bufColHead] = true;
		}

		// scroll columns right
		while (dx >= 24) {
			dx -= 24;
			bufColOrigin++;
			bufColHead++;
			scrollCol++;

			if (bufColHead >= bufCols) {
				bufColHead = 0;
				colDirty[bufCols - 1] = true;
			} else {
				colDirty[bufColHead - 1] = true;
			}
		}

		// redraw the columns that scrolled in
		int c = 0;
		// c is the screen-order index, so the world column is bufColOrigin + c while firstCol
		// wraps through the buffer.
		for (int firstCol = bufColHead; c < bufCols; firstCol++, c++) {
			if (firstCol >= bufCols) {
				firstCol -= bufCols;
			}

			if (colDirty[firstCol]) {
				// Column redraws start at bufRowHead so they line up with the row ring.
				drawColumn(bufColOrigin + c, bufRowOrigin, firstCol, bufRowHead);
			}
		}

		// scroll rows up
		while (dy < 0) {
			dy += 24;
			bufRowOrigin--;
			bufRowHead--;
			scrollRow--;

			if (bufRowHead < 0) {
				bufRowHead = bufRows - 1;
			}
			rowDirty[bufRowHead] = true;
		}

		// scroll rows down
		while (dy >= 24) {
			dy -= 24;
			bufRowOrigin++;
			bufRowHead++;
			scrollRow++;

			if (bufRowHead >= bufRows) {
				bufRowHead = 0;
				rowDirty[bufRows - 1] = true;
			} else {
				rowDirty[bufRowHead - 1] = true;
			}
		}

		// redraw the rows that scrolled in
		int r = 0;
		for (int firstRow = bufRowHead; r < bufRows; firstRow++, r++) {
			if (firstRow >= bufRows) {
				firstRow -= bufRows;
			}

			// A dirty row is redrawn across the whole width for each layer, clipped to its
			// 24-pixel strip, starting at bufColHead.
			if (rowDirty[firstRow]) {
				int sr = bufRowOrigin + r;
				int dr = firstRow;
				bufferGraphics.setClip(0, dr * 24, bufPixelWidth, 24);
				rowDirty[dr] = false;
				for (int layer = 0; layer < layerCount; layer++) {
					int nc = bufColOrigin;
					int dc = bufColHead;
					for (int kc = bufCols - 1; kc >= 0; kc--, nc++, dc++) {
						if (dc >= bufCols) {
							dc = 0;
						}
						drawTileCell(layer, nc, sr, dc, dr);
					}
				}
			}
		}

		// draw everything (tiles + overlays + entities)
		drawTiles(g, true, includeSprites);
	}
}
