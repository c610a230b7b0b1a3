package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class GameState {

	public static byte mode = 0;

	public static int bufferSize = 4096;

	public static byte mode2 = 0;

	public static Character localPlayer = null;

	public static Hashtable cacheTable = new Hashtable();

	public static int[] indexTable = null;

	private static Hashtable activeObjects = new Hashtable();

	public static Hashtable frames;

	public static Hashtable frameCache;

	public static short[] shortData;

	public static byte[] byteData;

	public static int lastIndex = -1;

	public static Vector entries = null;

	public static Vector extraEntries = null;

	public static Vector pending = new Vector();

	private static byte flags = 0;

	public static byte arrayCount = 0;

	private static int eventId;

	public static int eventStart;

	public static int eventEnd;

	public static short eventType;

	public static short eventLevel;

	private static int eventReward;

	private static long deadlineMillis;

	public static int hits = 0;

	public static int misses = 0;

	public static int kills = 0;

	public static int lastUpdate = 0;

	public static BuildingSet currentMap;

	private static short[] aniIndex = null;

	public static short[] floorTiles = null;

	public static int hoverId = -1;

	public static int playerId;

	public static int currentId = 0;

	public static int activeSlot = -1;

	public static boolean musicOn = true;

	public static boolean busy = false;

	public static boolean dirty = false;

	public static boolean closed = false;

	public static String userName = "";

	public static String hintText = "";

	public static byte language = 1;

	public static String channel = "";

	public static String keyA = "";

	public static int gold = 0;

	private static byte connState = -99;

	public static Hashtable cache = new Hashtable();

	public static int mapId = -1;

	private static boolean loaded = false;

	public static boolean blocked = false;

	public static int receivedFlags = 0;

	public static String[] textLines = null;

	public static Character[] players;

	public static int parseMessageResult(byte[] data, StringBuffer out) {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		byte[] input = new byte[12];
		Vector localQueue = new Vector();
		try {
			dis.readByte();
			// A negative result code is followed by an error text.
			if (dis.readShort() < 0) {
				out.append(dis.readUTF());
				return 0;
			}

			int localTimestamp = dis.readInt();
			byte leaderboardType = dis.readByte();
			short itemCount = dis.readShort();
			Message localMessage;
			for (int i = 0; i < itemCount; ++i) {
				try {
					Strings.readFully(dis, input, 0, 12);
				} catch (Exception ignored) {
				}

				if ((localMessage = Message.fromBytes(input)) != null) {
					localQueue.addElement(localMessage);
				}
			}

			if (dis.readByte() > 0) {
				addItem(readItem(dis));
			}

			switch (leaderboardType) {
				case 2: {
					Message.executeAll(localQueue);
					applyItem(localTimestamp, (byte) 2);
					out.append(Strings.text(501));
					break;
				}
				case 3: {
					applyItem(localTimestamp, (byte) 3);
					out.append(Strings.text(502));
					break;
				}
				case 4: {
					applyItem(localTimestamp, (byte) 4);
					out.append(Strings.text(499));
					break;
				}
				default: {
					break;
				}
			}
			return 10;
		} catch (Exception ex) {
			return -1;
		}
	}

	public static int parseItemList(byte[] data, StringBuffer str) {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		try {
			dis.readByte();
			int id;
			if ((id = dis.readInt()) < 0) {
				str.append(dis.readUTF());
				return 10;
			}

			arrayCount = dis.readByte();
			// The item count is an unsigned byte.
			int itemsC = dis.readByte() & 0xff;
			Vector newItems = new Vector();
			for (int i = 0; i < itemsC; ++i) {
				Item newItem;
				if ((newItem = readItem(dis)) == null) {
					continue;
				}

				newItem.amount = dis.readInt();
				newItem.orderId = dis.readInt();
				newItem.orderDate = dis.readInt();

				newItems.addElement(newItem);

				// Items of the local player are mirrored into its own collection.
				if (id == localPlayer.id) {
					Item localItem;
					if ((localItem = localPlayer.info.findItem(newItem.itemId)) == null) {
						localItem = new Item();
						localItem.price = 10000;
						localItem.kind = newItem.kind;
						localItem.slot = newItem.slot;
						localItem.level = newItem.level;
						localItem.owned = true;
						localItem.itemId = newItem.itemId;
						localPlayer.info.addItem(localItem);
					} else if (!localItem.owned) {
						localItem.owned = true;
						localItem.ownerName = newItem.name;
						localItem.storedA = newItem.amount;
						localItem.storedOrderId = newItem.orderId;
						localItem.storedOrderDate = newItem.orderDate;
					}
				}
			}
			if (id == localPlayer.id) {
				localPlayer.info.addAll(pending);
			} else {
				pending = newItems;
			}
			return 10;
		} catch (Exception ex) {
			return 10;
		}
	}

	public static int parseStatus(byte[] data, StringBuffer str) {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		try {
			dis.readByte();
			short conflictTimeStamp;
			if ((conflictTimeStamp = dis.readShort()) < 0) {
				str.append(dis.readUTF());
				return 0 | conflictTimeStamp << 8;
			}

			byte status = dis.readByte();

			byte pairCount = dis.readByte();
			Vector empty = new Vector();
			for (int i = 0; i < pairCount; i++) {
				Item item;
				if ((item = readItem(dis)) != null) empty.addElement(item);
			}
			if (localPlayer == null) {
				return -1;
			}
			Collector expoCt;
			if ((expoCt = localPlayer.info) == null) {
				return -1;
			}
			Collector.emptyMarker = status;
			expoCt.clearRange(Collector.emptyMarker);
			Enumeration shopE = empty.elements();
			while (shopE.hasMoreElements()) {
				Item shopStub;
				// Only item ids from 50 upwards are added.
				if ((shopStub = (Item) shopE.nextElement()) != null && shopStub.itemId >= 50) {
					expoCt.addItem(shopStub);
				}
			}

			return 10;
		} catch (Exception ex) {
			return 10;
		}
	}

	private static void readPatterns(DataInputStream dis) throws IOException {
		if (dis.available() <= 0) return;
		byte aiCount = dis.readByte();
		for (int i = 0; i < aiCount; i++) {
			byte mode = dis.readByte();
			int adName = dis.readInt();
			String co = dis.readUTF();
			String scriptText;
			int scriptLen = dis.readByte() & 0xff;
			byte[] scriptBytes = new byte[scriptLen];
			Strings.readFully(dis, scriptBytes, 0, scriptLen);
			if ((scriptText = new String(Strings.decodeUtf8Bytes(scriptBytes), "UTF-8")).length() >= 1) {
				if (MainCanvas.isDebugCommand(scriptText)) {
					MainCanvas.runDebugCommand(scriptText);
				} else {
					ListItem adm = new ListItem(co, adName, scriptText, mode);
					MainCanvas.postMessage(adm);
				}
			}
		}
	}

	public static int parseSessionReply(byte[] data) {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		byte confirmedSessionStatus;
		int confirmedConnectionStatus;
		short mineParamB;
		byte cp;
		Vector str;
		try {
			dis.readByte();
			confirmedSessionStatus = dis.readByte();
			confirmedConnectionStatus = dis.readInt();
			mineParamB = dis.readShort();
			cp = dis.readByte();
			str = readLabels(dis);
			dis.readByte();
			readPatterns(dis);
		} catch (Exception ex) {
			MainCanvas.battle.shots = null;
			return 24;
		}

		MainCanvas.battle.pending = confirmedSessionStatus;
		MainCanvas.battle.missCount = confirmedConnectionStatus;
		if (cp == 12) {
			return 0;
		}

		for (int i = 0; i < str.size(); i++) {
			str.elementAt(i);
		}

		MainCanvas.battle.setShots(str);
		MainCanvas.lastShots = MainCanvas.battle.shots;
		MainCanvas.battle.missCount = confirmedConnectionStatus;
		// The short holds the remaining time in seconds.
		MainCanvas.battle.deadline = System.currentTimeMillis() + Strings.unsignedShort(mineParamB) * 1000;
		MainCanvas.battle.state = cp;
		connState = cp;
		return 24;
	}

	public static int parseSnapshot(byte[] data) {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		try {
			MainCanvas.clearActionButtons();
			dis.readByte();
			int long1 = dis.readInt();
			byte confirmedSessionStatus = dis.readByte();
			short bestId = dis.readShort();
			short objectCenterX = dis.readShort();
			byte confirmedReplyFlags = dis.readByte();

			Character[] tmpSnapPl = readItemArray(dis);
			Character[] snapPl = new Character[20];
			// Each player is placed at its own slot; out-of-range slots are dropped.
			for (int iPlayer = 0; iPlayer < tmpSnapPl.length; iPlayer++) {
				Character aP = tmpSnapPl[ iPlayer ];
				if (aP == null || aP.slotIndex < 0 || aP.slotIndex >= snapPl.length) continue;
				snapPl[ aP.slotIndex ] = aP;
			}
			Battle newBattle = new Battle(0L, snapPl, 0, (byte) 1);
			newBattle.mode = 1;
			newBattle.pending = confirmedSessionStatus;
			newBattle.lastResult = long1;
			newBattle.missCount = bestId;
			newBattle.deadline = System.currentTimeMillis() + Strings.unsignedShort(objectCenterX) * 1000;
			MainCanvas.battle = newBattle;
			gold = long1;
			connState = confirmedReplyFlags;
		} catch (IOException ex) {
			MainCanvas.clearActionButtons();
		}

		if (connState != 5) {
			return 25;
		}
		return 28;
	}

	public static int parseDetailRecord(byte[] data, Item2 outItem) {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		byte type = -1;
		try {
			dis.readByte();
			type = dis.readByte();
			if (dis.readShort() < 0) {
				dis.readUTF();
				return 0 | type << 8;
			}
			switch (type) {
				case 1:
					if (outItem != null) {
						try {
							outItem.unitId = dis.readInt();
							if (outItem.unitId > 0) {
								outItem.flags = dis.readByte();
								outItem.name = dis.readUTF();
								outItem.description = dis.readUTF();
								outItem.hitBonus = dis.readInt();
								outItem.dodgeBonus = dis.readInt();
								outItem.critBonus = dis.readInt();
								outItem.guardBonus = dis.readInt();
								outItem.speedBonus = dis.readInt();
								outItem.spiritBonus = dis.readInt();
								outItem.luckBonus = dis.readInt();
								outItem.weightValue = dis.readInt();
								outItem.rankA = dis.readInt();
								outItem.rankB = dis.readByte();
								outItem.minDamage = dis.readInt();
								outItem.maxDamage = dis.readInt();
								outItem.defense = dis.readInt();
								outItem.group = dis.readByte();
								outItem.type = dis.readShort();
								outItem.attack = dis.readInt();
								dis.readLong();
								outItem.subtitle = dis.readUTF();
								outItem.note = dis.readUTF();
								outItem.extraA = dis.readUTF();
								outItem.extraB = dis.readUTF();
								outItem.extraC = dis.readUTF();
								outItem.extraD = dis.readUTF();
								outItem.extraE = dis.readUTF();
								outItem.level = dis.readInt();
								outItem.category = dis.readByte();
								outItem.kind = dis.readByte();
								dis.readInt();
								outItem.tooltip = dis.readUTF();
								outItem.health = dis.readInt();
								outItem.label = dis.readUTF();
								outItem.rangeMin = dis.readInt();
								outItem.rangeMax = dis.readInt();
							}
						} catch (Exception ignored) {
						}
					}
					break;
				case 2:
					readShapeData(dis, outItem);
					break;
				default:
					break;
			}
		} catch (Exception ex) {
		}

		return 0 | type << 8;
	}

	public static int parseRecordList(byte[] data, Vector shopList, int[] shopState) {
		if (shopState.length < 2) {
			return -3;
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		try {
			dis.readByte();
			short n;
			if ((n = dis.readShort()) < 0) {
				dis.readUTF();
				return 0;
			}
			for (int j = 0; j < n; j++) {
				Item2 vItem = new Item2();
				vItem.unitId = dis.readInt();
				vItem.name = dis.readUTF();
				vItem.cost = dis.readInt();
				vItem.minDamage = dis.readInt();
				vItem.maxDamage = dis.readInt();
				vItem.defense = dis.readInt();

				shopList.addElement(vItem);
			}
			byte shopPage = dis.readByte();
			byte shopFlags = dis.readByte();
			shopState[0] = shopPage;
			shopState[1] = shopFlags;
			kills = dis.readInt();
			lastUpdate = dis.readInt();
			hits = dis.readInt();
			misses = dis.readInt();
		} catch (Exception exc) {
		}

		return 0;
	}

	public static int loadSprites(byte[] data, Vector chans) {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		try {
			dis.readByte();
			short count;
			if ((count = dis.readShort()) < 0) {
				return 0;
			}
			playerId = dis.readInt();

			for (int i = 0; i < count; ++i) {
				Entity chBotA = new Entity();
				chBotA.id = dis.readInt();
				chBotA.label = dis.readUTF();
				chBotA.aux = dis.readByte();
				chBotA.depth = dis.readByte();
				chBotA.refKind = dis.readByte();
				chans.addElement(chBotA);
			}
		} catch (Exception exc) {
		}

		return 0;
	}

	public static int countAttributes(byte[] data) {
		boolean logout = false;
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		try {
			dis.readByte();
			int timestamp = dis.readInt();
			int newMapId = dis.readInt();
			int fireValue = dis.readInt();
			int waterValue = dis.readInt();
			int earthValue = dis.readInt();
			int reqFlags;
			if (((reqFlags = dis.readInt()) & 0x4000) == 0) receivedFlags = 0;

			// Each set bit of the flag word announces one block of the payload.
			for (int i = 0; i < 32; ++i) {
				int pos;
				if ((pos = reqFlags & 1 << i) != 0) {
					receivedFlags |= pos;
					switch (pos) {
						case 2: {
							Character pF = readPlayer(dis);
							if (pF == null) {
								break;
							}
							if (localPlayer == null) {
								localPlayer = pF;
								currentId = pF.id;
								registerPlayer(localPlayer);
							} else {
								localPlayer.copyFrom(pF);
								if (localPlayer.hasTwin()) {
									if (pF.hasTwin()) {
										Sprite sprite = null;
										if (localPlayer.twin.id == pF.twin.id)
											sprite = localPlayer.twin.frame;

										localPlayer.twin = pF.twin;
										localPlayer.twin.frame = sprite;
									} else
										localPlayer.twin = null;
								} else
									localPlayer.twin = pF.twin;

								localPlayer.syncTwin();
							}

							Screen.player = localPlayer;
							break;
						}
						case 4: {
							byte[] digest = new byte[1000];
							dis.read(digest);

							if (digest != null) NpcTable.flagBits = digest;
							break;
						}
						case 8: {
							Vector vF;
							if (dis == null) {
								vF = null;
							} else {
								byte npcCount;
								if ((npcCount = dis.readByte()) < 0) {
									vF = null;
								} else {
									vF = new Vector();
									for (int k = 0; k < npcCount; k++) {
										NpcTable npc = new NpcTable();
										npc.read(dis, true);
										vF.addElement(npc);
									}
								}
							}

							if (vF != null) {
								Enumeration npcE = vF.elements();
								NpcTable chBotA;

								NpcTable.slots = new NpcTable[10];

								int z = 0;

								while (npcE.hasMoreElements()) {
									chBotA = (NpcTable) npcE.nextElement();

									if (chBotA != null) {
										NpcTable.slots[z++] = chBotA;
										if (z >= 10) break;
									}
								}
							}
							break;
						}
						case 16: {
							Vector vE = readItemList(dis);
							if (localPlayer != null) {
								Collector reqInfo = new Collector(localPlayer);
								reqInfo.loadItems(vE);
								localPlayer.info = reqInfo;

								if (localPlayer.info != null) {
									localPlayer.setPacked(localPlayer.packedInfo);
									refreshFlags();
								}
							}
							break;
						}
						case 32: {
							Vector vBuz = readSprites(dis, false);
							fillTable(Entity.pool, vBuz);
							break;
						}
						case 256: {
							loaded = mapId == 0 || mapId != newMapId;
							setLastTimestamp(timestamp);
							mapId = newMapId;

							Entity[] monsters = readMonsters(dis, (byte) 1);

							Message.clearAll();

							if (loaded) {
								clearCaches();
							}

							syncItems(monsters);
							System.gc();

							if (localPlayer != null) {
								localPlayer.fireAffinity = fireValue;
								localPlayer.waterAffinity = waterValue;
								localPlayer.earthAffinity = earthValue;
							}
							break;
						}
						case 512: {
							Entity[] sadPP = readMonsters(dis, (byte) 2);
							mergeItems(sadPP);
							break;
						}
						case 1024: {
							readPatterns(dis);
							break;
						}
						case 2048:
						case 4096: {
							int iMap;
							BuildingSet tM;
							if ((iMap = dis.readInt()) == 0) {
								tM = null;
							} else {
								String tMl = dis.readUTF();
								BuildingSet building = new BuildingSet(iMap);
								building.label = tMl;
								building.load(dis);
								Strings.markSpecial(building.areaId);
								mapId = building.areaId;
								tM = building;
							}

							if (tM != null) {
								tM.shareImages(currentMap);
								currentMap = tM;
								System.gc();
							}
							break;
						}
						case 8192: {
							musicOn = false;

							MapObject[] vBuz = MapObject.readAll(dis, (byte) 1, false);

							if (currentMap != null) {
								currentMap.setObjects(vBuz);
								for (int y = 0; y < vBuz.length; ++y) {
									MapObject comp;

									if ((comp = vBuz[ y ]) != null) {
										registerObject(comp);
									}
								}

								triggerNearbyTraps();
							}
							break;
						}
						case 16384: {
							MapObject[] vBuz = MapObject.readAll(dis, (byte) 2, false);

							if (currentMap != null) {
								applyWidgetUpdates(vBuz, currentMap);
							}
							break;
						}
						case 32768: {
							byte[][] monP = readPalettes(dis);

							if (BuildingSet.kindOf(newMapId) == 1) {
								MainCanvas.loadEntries(currentMap, flags, monP);
							}
							break;
						}
						case 65536: {
							readSlots(dis);
							break;
						}
						case 131072: {
							Vector objs = readItems(dis);
							Vector vBuz = readSprites(dis, false);

							Enumeration itemE = objs.elements();

							while (itemE.hasMoreElements()) {
								Entity enchantedItem;

								if ((enchantedItem = (Entity) itemE.nextElement()) != null)
									activeObjects.put(new Integer(enchantedItem.id), enchantedItem);
							}

							MainCanvas.addObjects(vBuz);
							break;
						}
						case 262144: {
							readAnimBank(dis);
							Events.fire(4, null);
							break;
						}
						case 524288: {
							readSoundBank(dis);
							Events.fire(8, null);
							break;
						}
						case 1048576: {
							readImageBank(dis);
							Events.fire(2, null);
							break;
						}
						case 2097152: {
							String[] strs = readStringArray(dis);
							StringBuffer sb = new StringBuffer();
							for (int j = 0; j < strs.length; j++) {
								sb.append(strs[j]);
								sb.append("\n\n");
							}
							MainCanvas.lastUrl = sb.toString();
							break;
						}
						case 8388608: {
							if ((eventId = dis.readInt()) <= 0) {
								break;
							}
							eventStart = dis.readInt();
							eventEnd = dis.readInt();
							eventType = dis.readShort();
							eventLevel = dis.readShort();
							eventReward = dis.readInt();
							// The short holds the remaining time in minutes.
							short subid = dis.readShort();
							deadlineMillis = System.currentTimeMillis() + subid * 60000;
							dis.readUTF();
							dis.readUTF();
							break;
						}
						case 16777216: {
							logout = true;
							break;
						}
						default:
							break;
					}
				}
			}

			blocked = logout;

			if ((receivedFlags & 0x100) != 256)
				return 0;
			return 10;

		} catch (Exception exc) {
			return 6;
		}
	}

	private static String[] readStringArray(DataInputStream dis) throws IOException {
		byte n = dis.readByte();
		String[] result = new String[n];
		for (int i = 0; i < n; i++) {
			result[i] = dis.readUTF();
		}
		return result;
	}
}
