/*
 * Holds one tile map: its layer grids, its movement-block bitmask, its tile sheets and animated
 * cells, its buildings and the entities on it, and paints the map and a minimap each frame. The
 * load method reads the whole layout from a stream in a fixed field order and then builds the cell
 * table, which maps each cell index to a tile and a source offset in that tile's image. Tile
 * images are created one at a time through loadTileImage from the static dataCache, variantCache
 * and fallbackData tables; the static helpers buildTileLoadList and buildMapObjectList report
 * which tile and building data is still absent from those caches. buildObjectGroups must run after
 * the images exist, because it sets the loaded flag that drawMap waits for. Each frame,
 * updateViewport sets the static scroll offsets, which every instance and isEntityInView share,
 * along with the visible tile range; updateAnimations then advances the animated cells and drawMap
 * paints the layers, then objects and actors row by row.
 */
package game.map;

import game.GameWorld;
import game.HudRenderer;
import game.Log;
import game.Npc;
import game.PlayerInfo;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap {
   /**
    * Bits 24-27 hold the zone and bits 28-30 the type, as read by zoneIdFromMapId and
    * typeFromMapId.
    */
   public int mapId;
   /**
    * Read first by load and shown, with the player's tile, in the scrolling minimap label.
    */
   public String name = "";
   /**
    * Width and height in tiles, read as unsigned bytes, so each lies in 0..255.
    */
   private int mapHeight;
   private int mapWidth;
   /**
    * Pixel size of the whole map, at 24 pixels per tile.
    */
   private int pixelWidth;
   private int pixelHeight;
   /**
    * Screen size captured once in the constructor; a later change in screen size does not reach
    * this map.
    */
   private int viewWidth;
   private int viewHeight;
   private int halfViewWidth;
   private int halfViewHeight;
   /**
    * Inclusive visible tile range, recomputed by updateViewport and walked by drawMap.
    */
   private int minTileX;
   private int maxTileX;
   private int minTileY;
   private int maxTileY;
   private int layerCount;
   private int cellCount;
   /**
    * High nibble is the number of cell columns in the tile sheet, low nibble the number of rows.
    */
   private byte[] tileSizes;
   /**
    * Pixel height of one cell row; tiles taller than 24 are skipped by the layer pass and drawn as
    * grouped objects instead.
    */
   private short[] tileHeights;
   public short[] tileIds;
   /**
    * In buildCellTable, value 1 mirrors the column offsets and value 2 mirrors the row offsets.
    */
   private byte[] tileFlips;
   public byte[] tileVariants;
   private Image[] tileImages;
   /**
    * One entry per cell index: {tile index, source x, source y}; updateAnimations rewrites the
    * offsets in place.
    */
   private short[][] cellTable;
   /**
    * Indexed [layer][row][col], each value a cell index stored as a signed byte; 255 marks an
    * empty cell.
    */
   private byte[][][] layerTiles;
   /**
    * One entry per animation: {current frame, base cell, frame count}.
    */
   private byte[][] animations;
   /**
    * Base source offsets of each animated cell, copied in buildCellTable and written back on frame
    * 0.
    */
   private short[][] animOffsets;
   public Npc[] entities;
   /**
    * Building views per map row, filled by addBuilding.
    */
   public ActorView[][] objects;
   private long lastAnimTime;
   /**
    * Movement mask read by load, one bit per tile; see isCrossable.
    */
   private long[] blockBits;
   /**
    * Static, so every GameMap shares it; it is added to world pixel coordinates to get screen
    * coordinates.
    */
   private static int scrollX;
   private static int scrollY;
   /**
    * messageTime marks when the name label last finished scrolling; textOffset is how far, in
    * pixels, the label has scrolled.
    */
   private long messageTime;
   private short textOffset;
   private boolean showName = true;
   /**
    * Keyed by the tile id as a decimal string; buildTileLoadList falls back to it when dataCache
    * has no entry.
    */
   public static Hashtable tileDataByName = new Hashtable();
   public static String[] mapNames = null;
   /**
    * Also keyed by the decimal tile id string, and read by loadTileImage when dataCache has no
    * entry.
    */
   public static Hashtable fallbackData = null;
   /**
    * Drawn by drawMap in each row before that row's actors.
    */
   public ActorView[][] staticObjects;
   /**
    * Set only by buildObjectGroups; until then drawMap paints a placeholder screen.
    */
   private boolean loaded = false;
   /**
    * Once it reaches 15000, buildMapObjectList clears the three building caches below and resets
    * it to zero.
    */
   public static int cacheCount;
   /**
    * buildNameKeys parses each key as a number.
    */
   public static Hashtable loadedNames = new Hashtable();
   public static Hashtable tileMapCache = new Hashtable();
   /**
    * Keyed by Short sprite id; each value is a Hashtable from Byte kind to block bytes.
    */
   public static Hashtable blockMaps = new Hashtable();
   /**
    * Keyed by packTileKey(tileId, variant) as an Integer.
    */
   public static Hashtable variantCache = new Hashtable();
   /**
    * Keyed by Integer tile id; buildTileLoadList trims it once the summed byte lengths exceed
    * 30000.
    */
   public static Hashtable dataCache = new Hashtable();

   public static byte zoneIdFromMapId(int id) {
      byte zoneId;
      // Takes bits 24-27, so for 0x12000005 the zone is 2; the mask keeps the value non-negative,
      // and 5..15 fall through to 0.
      if ((zoneId = (byte)(id >> 24 & 15)) >= 0 && zoneId < 5) {
         return zoneId;
      }
      Log.debug("getZoneIDFromMapID: invalid zoneID. zoneID=" + zoneId);
      return 0;
   }

   public static byte typeFromMapId(int id) {
      byte type;
      // Takes bits 28-30, so for 0x10000000 the type is 1; values 3..7 fall through to 0.
      if ((type = (byte)(id >> 28 & 7)) >= 0 && type <= 2) {
         return type;
      }
      Log.debug("getTypeFromMapID: invalid type. type=" + type);
      return 0;
   }

   public static int buildMapId(int id, byte type) {
      // Sets bit 28; for an id whose bits 28-30 are clear, typeFromMapId of the result is 1.
      return 0x10000000 | id;
   }

   public final int getMapHeight() {
      return this.mapHeight;
   }

   public final int getMapWidth() {
      return this.mapWidth;
   }

   public final int getMinTileX() {
      return this.minTileX;
   }

   public final int getMaxTileX() {
      return this.maxTileX;
   }

   public final int getMinTileY() {
      return this.minTileY;
   }

   public final int getMaxTileY() {
      return this.maxTileY;
   }

   // Entries are {tileId, bits 0-11, bits 12-23}; bit n marks variant n as missing.
   private static void setCellBit(short[] entry, byte bit) {
      if (entry != null) {
         if (entry.length == 3) {
            // Bit 13, for example, goes to entry[2] with shift 1, and bit 3 goes to entry[1] with
            // shift 3.
            int index = bit / 12 + 1;
            int shift = bit % 12;
            int mask = 1 << shift;
            entry[index] = (short)(entry[index] | mask);
         }
      }
   }

   // Trims the data cache when it grows too large and returns the tiles whose data still has to be loaded.
   public static short[] buildTileLoadList(short[] ids, byte[] variants) {
      int limit = 30000;
      short[] idList = ids;
      int total;
      int i;
      if (ids != null) {
         total = 0;
         // Sums the lengths of the cached arrays, stopping as soon as the total passes 30000,
         // since only the threshold matters.
         Enumeration cached = dataCache.elements();

         while(cached.hasMoreElements()) {
            byte[] data;
            if ((data = (byte[])cached.nextElement()) != null) {
               total += data.length;
            }

            if (total > 30000) {
               break;
            }
         }

         // Over the limit, only the data for ids in the list survives, and all variant data is
         // dropped.
         if (total > 30000) {
            Hashtable kept = new Hashtable();
            int count = idList.length;

            for(i = 0; i < count; ++i) {
               Integer key = new Integer(idList[i]);
               Object data;
               if ((data = dataCache.get(key)) != null) {
                  kept.put(key, data);
               }
            }

            dataCache = kept;
            variantCache.clear();
         }
      } else {
         // With a null list the whole cache is dropped and an empty list is returned.
         dataCache.clear();
         Log.debug("cleanCache indexList=null");
         return new short[0];
      }

      // For each (id, variant) pair, the base data is looked up in dataCache first, then in
      // tileDataByName.
      total = ids.length;
      Hashtable pending = new Hashtable();

      for(i = 0; i < total; ++i) {
         short tileId = ids[i];
         byte variant = variants[i];
         int variantKey = packTileKey(tileId, variant);
         Object data;
         if ((data = dataCache.get(new Integer(tileId))) == null) {
            data = tileDataByName.get("" + tileId);
         }

         Object variantData = null;
         if (variant > 0) {
            variantData = variantCache.get(new Integer(variantKey));
         }

         // The pair needs nothing when its base data exists and either its variant data exists or
         // its variant is 0.
         if (data != null && (variantData != null || variant == 0 && variantData == null)) {
            continue;
         }

         // Pairs that share a tile id are merged into one entry, so their missing-variant bits are
         // ORed together.
         short[] entry = (short[])pending.get(new Short(tileId));
         if (entry != null) {
            if (variantData == null && variant > 0) {
               setCellBit(entry, variant);
            }
         } else {
            entry = new short[3];
            entry[0] = tileId;
            // Bit 0 marks the base data as missing; for example, id 7 with a cached base and an
            // uncached variant 3 gives {7, 8, 0}.
            if (data == null) {
               setCellBit(entry, (byte)0);
            }

            if (variantData == null && variant > 0) {
               setCellBit(entry, variant);
            }
         }

         pending.put(new Short(tileId), entry);
      }

      // The result is flat {id, bits 0-11, bits 12-23} triples, in Hashtable enumeration order.
      short[] result = new short[pending.size() * 3];
      i = 0;
      Enumeration entries = pending.elements();

      while(true) {
         short[] entry;
         do {
            if (!entries.hasMoreElements()) {
               return result;
            }
         } while((entry = (short[])entries.nextElement()) == null);

         result[i++] = entry[0];
         result[i++] = entry[1];
         result[i++] = entry[2];
      }
   }

   /**
    * Lists the buildings whose block data is not in blockMaps as {id - 9000, kind mask} pairs,
    * with the loaded names prepended when the list is not empty.
    */
   public final short[] buildMapObjectList() {
      // Past the threshold, all block data and loaded names are dropped, so every building is
      // reported again.
      if (cacheCount >= 15000) {
         blockMaps.clear();
         tileMapCache.clear();
         loadedNames.clear();
         cacheCount = 0;
      }

      Hashtable missing = new Hashtable();
      if (this.objects != null) {
         int rows = this.objects.length;

         for(int row = 0; row < rows; ++row) {
            int count = this.objects[row].length;

            for(int i = 0; i < count; ++i) {
               ActorView view;
               SpriteData sprite;
               if ((view = this.objects[row][i]) != null && (sprite = view.sprite) != null) {
                  Hashtable blocks;
                  byte[] data;
                  if ((blocks = (Hashtable)blockMaps.get(new Short(sprite.id))) == null || (data = (byte[])blocks.get(new Byte(sprite.kind))) == null) {
                     // Each kind adds bit 1 << kind; sprite 9012 with kinds 1 and 3 yields the
                     // entry {12, 10}.
                     short kindMask = (short)(1 << sprite.kind);
                     short[] entry;
                     short baseId;
                     if ((entry = (short[])missing.get(new Short(baseId = (short)(sprite.id - 9000)))) != null) {
                        entry[1] |= kindMask;
                     } else {
                        entry = new short[2];
                        entry[0] = baseId;
                        entry[1] = kindMask;
                     }

                     missing.put(new Short(baseId), entry);
                  }
               }
            }
         }
      }

      short[] list = new short[missing.size() << 1];
      int index = 0;
      Enumeration entries = missing.elements();

      while(true) {
         short[] entry;
         do {
            if (!entries.hasMoreElements()) {
               // The result becomes {name count, names..., id, mask, id, mask, ...}; with nothing
               // missing an empty array is returned and no names are sent.
               if (list.length > 0) {
                  short[] names = buildNameKeys();
                  short[] merged = new short[list.length + names.length];
                  System.arraycopy(names, 0, merged, 0, names.length);
                  System.arraycopy(list, 0, merged, names.length, list.length);
                  list = merged;
               }

               return list;
            }
         } while((entry = (short[])entries.nextElement()) == null);

         list[index++] = entry[0];
         list[index++] = entry[1];
      }
   }

   // First element is the count, followed by the loaded names parsed as numbers.
   private static short[] buildNameKeys() {
      int index = 0;
      int size;
      short[] keys = new short[(size = loadedNames.size()) + 1];
      ++index;
      keys[0] = (short)size;
      Enumeration names = loadedNames.keys();

      while(names.hasMoreElements()) {
         String name = (String)names.nextElement();
         // Each key is parsed by Log.parseInt with 0 as the second argument and narrowed to a
         // short; the order follows Hashtable enumeration.
         keys[index++] = (short)Log.parseInt(name, 0);
      }

      return keys;
   }

   /**
    * Despite the name, it matches by column: it returns the first view in the given row whose
    * sprite column equals col, or null when the row is out of range.
    */
   public final ActorView findObjectById(int col, int row) {
      if (this.objects == null) {
         return null;
      } else if (row >= 0 && row < this.objects.length) {
         for(int i = 0; i < this.objects[row].length; ++i) {
            ActorView view;
            if ((view = this.objects[row][i]) != null && view.sprite != null && view.sprite.col == col) {
               return view;
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Only on maps of type 1, it scans an 11-by-3 tile window around (col, row) and returns the
    * first sprite of type 51..100 that lies on the same row within 2 columns.
    */
   public final SpriteData findBuildingNear(int col, int row) {
      int flag = typeFromMapId(this.mapId);
      flag = flag == 1 ? 1 : 0;
      if (flag == 0) {
         return null;
      } else if (this.objects == null) {
         return null;
      } else {
         int endCol = col + 5;
         int endRow = row + 1;

         for(int x = col - 5; x <= endCol; ++x) {
            for(int y = row - 1; y <= endRow; ++y) {
               if (x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight) {
                  ActorView view;
                  if ((view = this.findObjectById(x, y)) != null) {
                     SpriteData sprite;
                     if ((sprite = view.sprite) != null) {
                        flag = sprite.type;
                        flag = flag >= 51 && flag <= 100 ? 1 : 0;
                        if (flag != 0) {
                           // For col 10, a sprite at column 12 is accepted and one at column 13 is
                           // rejected; sprites on other rows are always rejected.
                           if (row == sprite.row) {
                              if (col > sprite.col) {
                                 if (col - sprite.col > 2) {
                                    flag = 0;
                                 } else {
                                    flag = 1;
                                 }
                              } else if (col < sprite.col && sprite.col - col > 2) {
                                 flag = 0;
                              } else {
                                 flag = 1;
                              }
                           } else {
                              flag = 0;
                           }

                           if (flag != 0) {
                              return sprite;
                           }
                        }
                     }
                  }
               }
            }
         }

         return null;
      }
   }

   /**
    * Linear scan that returns the first entity with the given playerId; the boolean argument is
    * not read.
    */
   public final Npc findEntityById(int playerId, boolean unused) {
      if (this.entities == null) {
         return null;
      } else {
         int count = this.entities.length;

         for(int i = 0; i < count; ++i) {
            Npc npc;
            if ((npc = this.entities[i]) != null && npc.playerId == playerId) {
               return npc;
            }
         }

         return null;
      }
   }

   public final Npc findEntity(int playerId) {
      return this.findEntityById(playerId, false);
   }

   /**
    * Only active entities standing exactly on the tile match; the first match wins.
    */
   public final Npc findEntityAt(int tileX, int tileY) {
      if (this.entities == null) {
         return null;
      } else {
         int count = this.entities.length;

         for(int i = 0; i < count; ++i) {
            Npc npc;
            if ((npc = this.entities[i]) != null && npc.isActive() && tileX == npc.tileX && tileY == npc.tileY) {
               // A matching entity with a non-zero variant is reported as the shared Npc.EMPTY,
               // not as itself.
               if (npc.variant != 0) {
                  return Npc.EMPTY;
               }

               return npc;
            }
         }

         return null;
      }
   }

   public final void setEntities(Npc[] list) {
      // A null list becomes an empty array, so the loops over entities need no null check after
      // this call.
      if (list == null) {
         this.entities = new Npc[0];
      } else {
         this.entities = list;
      }
   }

   public static boolean isEntityInView(Npc npc) {
      if (npc == null) {
         return false;
      } else {
         // Builds a 36x40 box whose top-left lies 6 pixels left of and 16 pixels above the
         // entity's screen position; for worldX 100 and scrollX -40, the box starts at x 54.
         int x = npc.worldX + scrollX - 6;
         int y = npc.worldY + scrollY + 24 - 40;
         return Log.intersects(x, y, 36, 40, 0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
      }
   }

   public final void addBuilding(SpriteData building) {
      // Row arrays are created on first use, so a map that was never loaded can still take
      // buildings.
      if (this.objects == null) {
         this.objects = new ActorView[this.mapHeight][];

         for(int i = 0; i < this.mapHeight; ++i) {
            this.objects[i] = new ActorView[0];
         }
      }

      // Buildings outside the map are dropped without a message; each add copies the row array
      // into one a slot longer.
      if (building.row >= 0 && building.row < this.mapHeight && building.col >= 0 && building.col < this.mapWidth) {
         ActorView[] rowViews;
         int count = (rowViews = this.objects[building.row]).length;
         ActorView[] grown = new ActorView[count + 1];

         for(int i = 0; i < count; ++i) {
            grown[i] = rowViews[i];
         }

         ActorView view;
         if (building == null) {
            view = null;
         } else {
            // Type 1 views wrap a building sprite at the sprite's pixel position.
            view = new ActorView();
            view.type = 1;
            view.sprite = building;
            view.x = building.x;
            view.y = building.y;
            view.init();
         }

         grown[count] = view;
         this.objects[building.row] = grown;
      }
   }

   public final void updateAnimations() {
      // Every sixth call flips cameraOffsetY with 1 - value; drawMinimap uses it as a blink phase.
      if (++HudRenderer.mode == 6) {
         HudRenderer.cameraOffsetY = 1 - HudRenderer.cameraOffsetY;
         HudRenderer.mode = 0;
      }

      if (this.animations != null && this.animOffsets != null) {
         long now;
         // Animation steps happen at most once per 100 ms, while the entity updates below run on
         // every call.
         if ((now = System.currentTimeMillis()) - this.lastAnimTime >= 100L) {
            int count = this.animations.length;

            for(int i = 0; i < count; ++i) {
               int cell;
               // The cell index is stored signed; adding 256 recovers 0..255.
               if ((cell = this.animations[i][1]) < 0) {
                  cell += 256;
               }

               byte frame = this.animations[i][0];
               if (cell >= this.cellTable.length) {
                  continue;
               }

               // Frame 0 restores the base offsets, and frame n copies the offsets of cell + n; an
               // animation on cell 10 with 3 frames shows cells 10, 11 and 12 in turn.
               if (frame == 0) {
                  this.cellTable[cell][1] = this.animOffsets[i][0];
                  this.cellTable[cell][2] = this.animOffsets[i][1];
               } else if (cell + frame < this.cellTable.length) {
                  this.cellTable[cell][1] = this.cellTable[cell + frame][1];
                  this.cellTable[cell][2] = this.cellTable[cell + frame][2];
               }

               frame = (byte)(frame + 1);
               // The counter wraps to 0 when it reaches the frame count.
               this.animations[i][0] = (byte)(frame < this.animations[i][2] ? frame : 0);
            }

            this.lastAnimTime = now;
         }
      }

      if (this.entities != null) {
         int count = this.entities.length;

         for(int i = 0; i < count; ++i) {
            Npc npc;
            if ((npc = this.entities[i]) != null) {
               npc.update();
            }
         }
      }

   }

   // One bit per tile, row-major, 64 tiles per long; a set bit blocks movement.
   public final boolean isCrossable(int col, int row) {
      if (this.blockBits == null) {
         return true;
      } else if (col >= 0 && row >= 0 && col < this.mapWidth && row < this.mapHeight) {
         // For width 30, tile (5, 3) is bit 95, which is bit 31 of word 1.
         int bit = this.mapWidth * row + col;
         int word = bit >> 6;
         bit &= 63;
         if (word < this.blockBits.length && word >= 0) {
            return (this.blockBits[word] & 1L << bit) == 0L;
         } else {
            Log.debug("Map.canMapCross ArrayOutOfBound: " + col + "," + row);
            // A missing mask, coordinates outside the map and words past the array's end all count
            // as crossable.
            return true;
         }
      } else {
         return true;
      }
   }

   public GameMap(int id) {
      this.mapId = id;
      this.viewWidth = HudRenderer.screenWidth;
      this.viewHeight = HudRenderer.screenHeight;
      this.halfViewWidth = this.viewWidth >> 1;
      this.halfViewHeight = this.viewHeight >> 1;
   }

   /**
    * Field order in the stream: name, layer count, width, height, block mask, layer grids, tile
    * table, animations, buildings.
    */
   public final void load(DataInputStream in) {
      try {
         this.name = in.readUTF();
         this.layerCount = in.readByte();
         this.mapWidth = Log.unsignedByte(in.readByte());
         this.mapHeight = Log.unsignedByte(in.readByte());
         // Count of 64-bit mask words, read as a signed byte.
         int blockCount = in.readByte();
         this.blockBits = new long[blockCount];

         int i;
         for(i = 0; i < this.blockBits.length; ++i) {
            this.blockBits[i] = in.readLong();
         }

         // Each layer is read in row-major order, one cell byte per tile.
         this.layerTiles = new byte[this.layerCount][this.mapHeight][this.mapWidth];
         for(int layer = 0; layer < this.layerCount; ++layer) {
            for(int row = 0; row < this.mapHeight; ++row) {
               for(int col = 0; col < this.mapWidth; ++col) {
                  this.layerTiles[layer][row][col] = in.readByte();
               }
            }
         }

         this.pixelWidth = this.mapWidth * 24;
         this.pixelHeight = this.mapHeight * 24;
         // Both counts are unsigned bytes; cellCount sizes the cell table independently of the
         // tile sheets.
         short tileCount = Log.unsignedByte(in.readByte());
         this.cellCount = Log.unsignedByte(in.readByte());
         this.tileIds = new short[tileCount];
         this.tileSizes = new byte[tileCount];
         this.tileHeights = new short[tileCount];
         this.tileFlips = new byte[tileCount];
         this.tileVariants = new byte[tileCount];

         for(i = 0; i < tileCount; ++i) {
            this.tileSizes[i] = in.readByte();
            this.tileHeights[i] = Log.unsignedByte(in.readByte());
            // Low 6 bits hold the variant, the top 2 bits the flip mode.
            int packed = in.readByte();
            this.tileVariants[i] = (byte)(packed & 63);
            this.tileFlips[i] = (byte)((packed & 255) >> 6 & 3);
            this.tileIds[i] = in.readShort();
         }

         int animCount;
         // Zero or a negative count leaves animations null, which turns off the animation step.
         if ((animCount = in.readByte()) > 0) {
            this.animations = new byte[animCount][3];

            for(i = 0; i < animCount; ++i) {
               byte cell = in.readByte();
               byte frames = in.readByte();
               this.animations[i][1] = cell;
               // Slot 0, the current frame, stays 0 so every animation starts on its base cell.
               this.animations[i][2] = frames;
            }
         }

         // Resets the building rows, so a second load does not keep buildings from the first.
         this.objects = new ActorView[this.mapHeight][];

         for(i = 0; i < this.mapHeight; ++i) {
            this.objects[i] = new ActorView[0];
         }

         // Each building record: id short, packed kind and flip byte, column byte, row byte.
         int buildingCount = in.readByte();

         for(i = 0; i < buildingCount; ++i) {
            SpriteData building = new SpriteData();
            try {
               building.id = in.readShort();
               byte packed = in.readByte();
               building.kind = (byte)(packed & 63);
               // The sprite counts as flipped only when the top two bits equal 1.
               building.flipped = ((packed & 255) >> 6 & 3) == 1;
               building.col = in.readByte();
               building.row = in.readByte();
               building.x = (short)(24 * building.col);
               building.y = (short)(24 * building.row);
               // The stored kind is one above the 6-bit value read, so kinds run 1..64.
               ++building.kind;
               building.init();
            } catch (Exception e) {
               Log.debug("Building.fromBytes() error: " + e);
               break;
            }

            // A building whose record failed to read is not added, and reading stops there.
            this.addBuilding(building);
         }
      } catch (Exception e) {
         Log.debug("loadMap: mapID=" + this.mapId + "," + e);
      }

      // Runs even after a failed read; with no tile table it returns at once.
      this.buildCellTable();
   }

   // Splits every tile sheet into 24-pixel-wide cells: {tile index, source x, source y}.
   private void buildCellTable() {
      if (this.tileIds == null) {
         return;
      }
      this.tileImages = new Image[this.tileIds.length];
      this.cellTable = new short[this.cellCount][3];
      int cell = 0;
      for (int tile = 0; tile < this.tileIds.length; ++tile) {
         // A size byte of 0x32 with height 24 gives 3 columns and 2 rows, i.e. six cells with
         // source x 0, 24, 48 and source y 0, 24.
         int cols = (this.tileSizes[tile] & 255) >> 4 & 15;
         int rows = this.tileSizes[tile] & 15;
         int sheetWidth = cols * 24;
         int sheetHeight = rows * this.tileHeights[tile];
         int parts = rows * cols;
         // Cells past cellCount are not created, and cells left over when the sheets run short
         // stay {0, 0, 0}.
         for (int part = 0; part < parts && cell < this.cellCount; ++part) {
            this.cellTable[cell][0] = (short)tile;
            this.cellTable[cell][1] = (short)(24 * (part % cols));
            this.cellTable[cell][2] = (short)(this.tileHeights[tile] * (part / cols));
            if (this.tileFlips[tile] == 1) {
               // With flip 1, part 0 of a 3-column sheet takes source x 72 - 24 - 0 = 48.
               this.cellTable[cell][1] = (short)(sheetWidth - 24 - this.cellTable[cell][1]);
            } else if (this.tileFlips[tile] == 2) {
               this.cellTable[cell][2] = (short)(sheetHeight - this.tileHeights[tile] - this.cellTable[cell][2]);
            }
            ++cell;
         }
      }
      if (this.animations != null) {
         int count = this.animations.length;
         if (count > 0) {
            this.animOffsets = new short[count][2];
            for (int i = 0; i < count; ++i) {
               // The masked cell index matches the +256 adjustment in updateAnimations; an index
               // past the table leaves that entry's offsets 0.
               int animCell = this.animations[i][1] & 255;
               if (animCell < this.cellCount) {
                  this.animOffsets[i][0] = this.cellTable[animCell][1];
                  this.animOffsets[i][1] = this.cellTable[animCell][2];
               }
            }
         }
      }
   }

   /**
    * Does nothing for an out-of-range index or a slot that already has an image.
    */
   public final void loadTileImage(int index) {
      if (index >= 0 && index < this.tileIds.length && this.tileImages[index] == null) {
         short tileId = this.tileIds[index];
         byte variant = this.tileVariants[index];
         int shared = -1;
         int i = 0;

         while(true) {
            if (i < this.tileIds.length) {
               // Looks for another slot with the same id and variant whose image already exists,
               // so duplicates share one Image.
               if (this.tileImages[i] == null || this.tileIds[i] != tileId || this.tileVariants[i] != variant) {
                  ++i;
                  continue;
               }

               shared = i;
            }

            if (shared >= 0) {
               this.tileImages[index] = this.tileImages[shared];
            } else {
               // Base data comes from dataCache, else from fallbackData under the decimal id
               // string.
               byte[] data = (byte[])dataCache.get(new Integer(this.tileIds[index]));
               if (data == null) {
                  short id = this.tileIds[index];
                  data = fallbackData == null ? null : (byte[])fallbackData.get("" + id);
               }

               byte[] variantData = null;
               if (this.tileVariants[index] != 0) {
                  int key = packTileKey(this.tileIds[index], this.tileVariants[index]);
                  variantData = (byte[])variantCache.get(new Integer(key));
               }

               System.gc();
               // Builds the image from the base and variant data together with the resource path
               // "/m/" plus the tile id.
               this.tileImages[index] = HudRenderer.createPalettedImage(data, variantData, "/m/" + this.tileIds[index], this.tileVariants[index]);
            }

            return;
         }
      }
   }

   /**
    * Computes scroll offsets that put the player at the view centre, clamped so the map edge never
    * leaves the screen; a map smaller than the view is centred instead.
    */
   public final void updateViewport(PlayerInfo player) {
      int newScrollX = 0;
      int newScrollY = 0;
      if (player != null) {
         int offset = player.worldX;
         if (this.pixelWidth > this.viewWidth) {
            // With a 240-pixel view, a 600-pixel map and the player at x 500, 120 - 500 = -380 is
            // below -360, so the scroll becomes -360.
            if ((offset = this.halfViewWidth - offset) > 0) {
               newScrollX = 0;
            } else if (offset < this.viewWidth - this.pixelWidth) {
               newScrollX = this.viewWidth - this.pixelWidth;
            } else {
               newScrollX = offset;
            }
         } else {
            newScrollX = (this.viewWidth - this.pixelWidth) / 2;
         }

         offset = player.worldY;
         if (this.pixelHeight > this.viewHeight) {
            if ((offset = this.halfViewHeight - offset) > 0) {
               newScrollY = 0;
            } else if (offset < this.viewHeight - this.pixelHeight) {
               newScrollY = this.viewHeight - this.pixelHeight;
            } else {
               newScrollY = offset;
            }
         } else {
            newScrollY = (this.viewHeight - this.pixelHeight) / 2;
         }

         scrollX = newScrollX;
         scrollY = newScrollY;
      }

      // A null player keeps the previous scroll, but the tile range is still recomputed from it.
      int currentX = scrollX;
      int currentY = scrollY;
      // For scroll -360 and view 240, the columns run from 15 to (240 + 360 - 1) / 24 = 24,
      // clamped to the map.
      this.minTileX = -currentX / 24;
      if (this.minTileX < 0) {
         this.minTileX = 0;
      }

      this.maxTileX = (this.viewWidth - currentX - 1) / 24;
      if (this.maxTileX >= this.mapWidth) {
         this.maxTileX = this.mapWidth - 1;
      }

      this.minTileY = -currentY / 24;
      if (this.minTileY < 0) {
         this.minTileY = 0;
      }

      this.maxTileY = (this.viewHeight - currentY - 1) / 24;
      if (this.maxTileY >= this.mapHeight) {
         this.maxTileY = this.mapHeight - 1;
      }

   }

   public static int getScrollX() {
      return scrollX;
   }

   public static int getScrollY() {
      return scrollY;
   }

   /**
    * Draws a 2-pixel-per-tile window of at most 22x22 tiles near the top-right corner, centred on
    * the player where the map allows.
    */
   public final void drawMinimap(Graphics g) {
      if (layerTiles == null) {
         return;
      }
      PlayerInfo player = GameWorld.player;
      int startX = 0;
      int startY = 0;
      int endX = this.mapWidth;
      int endY = this.mapHeight;
      if (this.mapWidth > 21) {
         // The window starts 10 tiles before the player; at the far edge it shifts back so it ends
         // on the last tile.
         startX = player.tileX - 10;
         if (startX < 0) {
            startX = 0;
         }
         endX = startX + 21;
         if (endX >= this.mapWidth) {
            endX = this.mapWidth - 1;
            startX = endX - 21;
         }
      }
      if (this.mapHeight > 21) {
         startY = player.tileY - 10;
         if (startY < 0) {
            startY = 0;
         }
         endY = startY + 21;
         if (endY >= this.mapHeight) {
            endY = this.mapHeight - 1;
            startY = endY - 21;
         }
      }
      // Sizes are in pixels, two per tile, and endX and endY are inclusive.
      int width = 2 * (endX - startX + 1);
      int height = 2 * (endY - startY + 1);
      int frameX = HudRenderer.screenWidth - 2 - 2 - width;
      int frameY = 2;
      // Move the minimap to the bottom when the player is underneath it.
      if (player.worldX + scrollX >= frameX && player.worldY + scrollY - 24 <= height + 4) {
         frameY = HudRenderer.screenHeight - 2 - 2 - height;
      }
      g.setClip(frameX, frameY, width + 2, height + 2);
      g.setColor(6376279);
      g.fillRect(frameX, frameY, width + 2, height + 2);
      int innerX = frameX + 1;
      int innerY = frameY + 1;
      g.setColor(12171882);
      g.fillRect(innerX, innerY, width, height);
      int dotY = innerY;
      // Blocked tiles are marked only when player flag 4 is set.
      if (GameWorld.hasPlayerFlag(4)) {
         for (int row = startY; row <= endY; ++row) {
            int dotX = innerX;
            for (int col = startX; col <= endX; ++col) {
               if (!this.isCrossable(col, row)) {
                  g.setColor(3118699);
                  g.fillRect(dotX, dotY, 2, 2);
               }
               dotX += 2;
            }
            dotY += 2;
         }
      }
      Enumeration models = GameWorld.models.elements();
      while (models.hasMoreElements()) {
         PlayerInfo other;
         // The range test checks the other model, so others outside the window are not drawn.
         if ((other = (PlayerInfo)models.nextElement()) != player && other.tileX >= startX && other.tileX <= endX && other.tileY >= startY && other.tileY <= endY) {
            if (other instanceof Npc) {
               Npc npc = (Npc)other;
               // Entities with a positive level blink between a filled and an outlined square.
               if (npc.level > 0) {
                  if (HudRenderer.cameraOffsetY == 0) {
                     g.setColor(2614271);
                     g.fillRect(innerX + (other.tileX - startX << 1), innerY + (other.tileY - startY << 1), 2, 2);
                  } else {
                     g.setColor(8584191);
                     g.drawRect(innerX + (other.tileX - startX << 1) - 1, innerY + (other.tileY - startY << 1) - 1, 2, 2);
                  }
                  continue;
               } else if (npc.packedLook <= 0 || npc.packedLook > 9000 || !npc.isActive() || npc.appearance == null) {
                  continue;
               } else if (npc.packedLook < 8000) {
                  g.setColor(16729383);
               } else {
                  g.setColor(59420);
                  if (HudRenderer.cameraOffsetY == 0 && npc.getPathType() != 2) {
                     g.setColor(13366980);
                  }
               }
            } else {
               g.setColor(268435455);
            }
            g.fillRect(innerX + (other.tileX - startX << 1), innerY + (other.tileY - startY << 1), 2, 2);
         }
      }
      // The player's marker alternates between a 2x2 and a 4x4 square on the same blink phase.
      if (HudRenderer.cameraOffsetY == 0) {
         g.setColor(16763904);
         g.fillRect(innerX + (player.tileX - startX << 1), innerY + (player.tileY - startY << 1), 2, 2);
      } else {
         g.setColor(16776192);
         g.fillRect(innerX + (player.tileX - startX << 1) - 1, innerY + (player.tileY - startY << 1) - 1, 4, 4);
      }
      // The map name scrolls across the minimap, then pauses for ten seconds.
      if (showName) {
         String label = this.name + "(" + player.tileX + "," + player.tileY + ")";
         int labelWidth = Log.font.stringWidth(label);
         HudRenderer.drawOutlinedText(g, 4987443, 16594483, label, innerX + width - this.textOffset, innerY, 20);
         // The label moves one pixel per call and resets once its whole width has passed the
         // window's left edge.
         ++this.textOffset;
         if (this.textOffset >= labelWidth + width) {
            this.textOffset = 0;
            showName = false;
            messageTime = System.currentTimeMillis();
         }
      } else if (System.currentTimeMillis() - messageTime >= 10000L) {
         messageTime = System.currentTimeMillis();
         showName = true;
      }
      // Restores the full-screen clip for the callers that draw after this.
      g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
   }

   private boolean isValidCell(int cell) {
      // A cell is drawable only when the cell table exists, the index is in range and its tile
      // index fits the image array.
      return this.cellTable != null && cell >= 0 && cell < this.cellTable.length && this.cellTable[cell][0] < this.tileImages.length;
   }

   public static int packTileKey(int tileId, int variant) {
      // Tile id 7 with variant 3 gives 0x00070003; only the low 16 bits of each part are kept.
      return (tileId & 0xFFFF) << 16 | variant & 0xFFFF;
   }

   public static byte hashKey(byte high, byte low) {
      // The result is truncated to a byte; 2 and 3 give 13.
      return (byte)(high * 5 + low);
   }

   /**
    * Fills only empty image slots, taking the first source slot with the same id and variant; the
    * Image objects are shared, not copied.
    */
   public final void copyTileImages(GameMap source) {
      if (source == null) {
         return;
      }
      int count = this.tileIds.length;
      int sourceCount = source.tileIds.length;
      for (int i = 0; i < count; ++i) {
         if (this.tileImages[i] == null) {
            short tileId = this.tileIds[i];
            byte variant = this.tileVariants[i];
            for (int j = 0; j < sourceCount; ++j) {
               short sourceId = source.tileIds[j];
               byte sourceVariant = source.tileVariants[j];
               if (tileId != sourceId || variant != sourceVariant) {
                  continue;
               }
               this.tileImages[i] = source.tileImages[j];
               break;
            }
         }
      }
   }

   // Groups runs of tall cells on layer 1 into one view per run, so they can be drawn in row order with actors.
   public final ActorView[][] buildObjectGroups() {
      ActorView[][] groups = new ActorView[this.mapHeight][0];
      // A single-layer map has no object layer, so it gets empty rows but is still marked loaded.
      if (this.layerCount <= 1) {
         this.loaded = true;
         return groups;
      }
      for (int row = 0; row < this.mapHeight; ++row) {
         Vector views = new Vector();
         for (int col = 0; col < this.mapWidth; ++col) {
            int cell;
            if ((cell = this.layerTiles[1][row][col]) < 0) {
               cell += 256;
            }
            if (cell >= 0 && cell != 255 && this.isValidCell(cell)) {
               short[] cellInfo = this.cellTable[cell];
               short tile = cellInfo[0];
               Image image;
               // Only tall tiles whose image is loaded are grouped, so this must run after
               // loadTileImage; drawMap's layer pass skips these tiles.
               if ((image = this.tileImages[tile]) != null && this.tileHeights[tile] > 24) {
                  int lastCell = cell;
                  int firstCol = col;
                  // The run grows while the next column holds the next cell index of the same
                  // tile; cells 40, 41 and 42 in columns 5-7 become one view at x 120, 72 pixels
                  // wide.
                  for (; col + 1 < this.mapWidth; ++col) {
                     int next;
                     if ((next = this.layerTiles[1][row][col + 1]) < 0) {
                        next += 256;
                     }
                     // Stopping here leaves col on the last cell of the run, so the outer loop
                     // resumes at the next column.
                     if (next == 255 || next < 0 || next >= this.cellCount || next != lastCell + 1) {
                        break;
                     }
                     lastCell = next;
                     if (this.cellTable[next][0] != tile) {
                        break;
                     }
                  }
                  short srcX = cellInfo[1];
                  byte flip = this.tileFlips[tile];
                  int span = col - firstCol + 1;
                  ActorView view;
                  if (image == null) {
                     view = null;
                  } else {
                     view = new ActorView();
                     view.type = 0;
                     view.transform = HudRenderer.mapDirection(flip);
                     view.image = image;
                     view.srcX = srcX;
                     view.width = (short)(span * 24);
                     if (flip == 1) {
                        // With flip 1, the source moves back by the extra width; a 72-pixel span
                        // starting at source x 48 reads from 0.
                        view.srcX = (short)(view.srcX + 24 - view.width);
                     }
                     view.x = (short)(firstCol * 24);
                     // The view's y is the bottom of its row, and its bounds reach upward by the
                     // full image height.
                     view.y = (short)(row * 24 + 24);
                     view.setBounds(view.x, view.y - image.getHeight(), view.width, image.getHeight());
                  }
                  if (view != null) {
                     views.addElement(view);
                  }
               }
            }
         }
         groups[row] = new ActorView[views.size()];
         for (int i = 0; i < views.size(); ++i) {
            groups[row][i] = (ActorView)views.elementAt(i);
         }
      }
      this.loaded = true;
      return groups;
   }

   public final void draw(Graphics g) {
      drawMap(g, true);
   }

   public final void drawMap(Graphics g, boolean drawObjects) {
      // Until buildObjectGroups has run, it shows a placeholder screen with text 664.
      if (!loaded || layerTiles == null) {
         g.setColor(6310728);
         g.fillRect(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
         HudRenderer.drawOutlinedText(g, 4522808, 16776437, Log.getText(664), HudRenderer.centerX, HudRenderer.centerY - 10, 17);
         return;
      }
      if (layerTiles == null) {
         return;
      }
      int offsetX;
      int offsetY;
      // With a negative scroll only the remainder is used, since minTileX already skips whole
      // tiles; scroll -365 starts column 15 at x -5.
      if (scrollX < 0) {
         offsetX = scrollX % 24;
      } else {
         offsetX = scrollX;
      }
      if (scrollY < 0) {
         offsetY = scrollY % 24;
      } else {
         offsetY = scrollY;
      }
      for (int layer = 0; layer < this.layerCount; ++layer) {
         int drawY = offsetY;
         for (int row = this.minTileY; row <= this.maxTileY; ++row) {
            int drawX = offsetX;
            for (int col = this.minTileX; col <= this.maxTileX; ++col) {
               int cell;
               if ((cell = this.layerTiles[layer][row][col]) < 0) {
                  cell += 256;
               }
               if (cell >= 0 && cell != 255 && this.isValidCell(cell)) {
                  short[] cellInfo = this.cellTable[cell];
                  short tile = cellInfo[0];
                  Image image;
                  // Only cells up to 24 pixels tall are drawn here; taller tiles come from the
                  // grouped object views.
                  if (this.tileHeights[tile] <= 24 && (image = this.tileImages[tile]) != null) {
                     HudRenderer.drawImageRegion(g, image, cellInfo[1], cellInfo[2], 24, this.tileHeights[tile], HudRenderer.mapDirection(this.tileFlips[tile]), drawX, drawY, 20);
                  }
               }
               drawX += 24;
            }
            drawY += 24;
         }
      }
      int firstRow = this.minTileY;
      int lastRow = this.maxTileY;
      // Six extra rows below the screen are walked, so tall objects whose base is below the view
      // still draw their upper parts.
      lastRow += 6;
      if (lastRow >= this.mapHeight) {
         lastRow = this.mapHeight - 1;
      }
      // cellLists are indexed from the first visible row, so list k holds the actors for row
      // minTileY + k.
      int listIndex = 0;
      for (int row = firstRow; row <= lastRow; ++row) {
         if (drawObjects) {
            ActorView[] statics;
            // In each row, static objects come first, then actors and the player, then buildings,
            // so later ones overlap earlier ones.
            if (this.staticObjects != null && (statics = this.staticObjects[row]) != null) {
               int count = statics.length;
               for (int i = 0; i < count; ++i) {
                  ActorView view;
                  if ((view = this.staticObjects[row][i]) != null) {
                     view.render(g, scrollX, scrollY);
                  }
               }
            }
            // Actor lists cover only the visible rows; the extra rows draw objects alone.
            if (row < this.maxTileY + 1) {
               int count = HudRenderer.cellLists[listIndex].size();
               for (int i = 0; i < count; ++i) {
                  HudRenderer.drawActor(g, (PlayerInfo)HudRenderer.cellLists[listIndex].elementAt(i));
               }
               if (HudRenderer.player != null && HudRenderer.player.tileY == row) {
                  HudRenderer.drawActor(g, HudRenderer.player);
               }
            }
            if (this.objects != null) {
               int count = this.objects[row].length;
               for (int i = 0; i < count; ++i) {
                  ActorView view;
                  if ((view = this.objects[row][i]) != null) {
                     view.render(g, scrollX, scrollY);
                  }
               }
            }
         }
         // The list index advances even when objects are not drawn, keeping rows and lists
         // aligned.
         ++listIndex;
      }
   }

   /**
    * Two-level lookup by sprite id, then by kind; null when either level is missing.
    */
   public static final byte[] getBlockData(short id, byte kind) {
      if (blockMaps == null) {
         return null;
      } else {
         Hashtable blocks;
         return (blocks = (Hashtable)blockMaps.get(new Short(id))) == null ? null : (byte[])blocks.get(new Byte(kind));
      }
   }
}
