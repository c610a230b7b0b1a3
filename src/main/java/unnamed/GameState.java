package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class GameState extends DataLoader {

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
			Command2 localMessage;
			for (int i = 0; i < itemCount; ++i) {
				try {
					GameUtils.readFully(dis, input, 0, 12);
				} catch (Exception ignored) {
				}

				if ((localMessage = Command2.fromBytes(input)) != null) {
					localQueue.addElement(localMessage);
				}
			}

			if (dis.readByte() > 0) {
				addItem(readItem(dis));
			}

			switch (leaderboardType) {
				case 2: {
					Command2.executeAll(localQueue);
					resetStates(localTimestamp, (byte) 2);
					out.append(GameUtils.text(501));
					break;
				}
				case 3: {
					resetStates(localTimestamp, (byte) 3);
					out.append(GameUtils.text(502));
					break;
				}
				case 4: {
					resetStates(localTimestamp, (byte) 4);
					out.append(GameUtils.text(499));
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

			mode3 = dis.readByte();
			// The item count is an unsigned byte.
			int itemsC = dis.readByte() & 0xff;
			Vector newItems = new Vector();
			for (int i = 0; i < itemsC; ++i) {
				Item2 newItem;
				if ((newItem = readItem(dis)) == null) {
					continue;
				}

				newItem.count = (short) dis.readInt();
				newItem.orderId = dis.readInt();
				newItem.orderDate = dis.readInt();

				newItems.addElement(newItem);

				// Items of the local player are mirrored into its own collection.
				if (id == localPlayer.id) {
					Item2 localItem;
					if ((localItem = localPlayer.info.findItem(newItem.itemId)) == null) {
						localItem = new Item2();
						localItem.value = 10000;
						localItem.type = newItem.type;
						localItem.tier = newItem.tier;
						localItem.durability = newItem.durability;
						localItem.owned = true;
						localItem.itemId = newItem.itemId;
						localPlayer.info.addItem(localItem);
					} else if (!localItem.owned) {
						localItem.owned = true;
						localItem.ownerName = newItem.displayName;
						localItem.storedA = newItem.count;
						localItem.storedOrderId = newItem.orderId;
						localItem.storedOrderDate = newItem.orderDate;
					}
				}
			}
			if (id == localPlayer.id) {
				localPlayer.info.addAll(emptyList);
			} else {
				emptyList = newItems;
			}
			return 10;
		} catch (Exception ex) {
			return 10;
		}
	}

	public static int parseInventoryUpdate(byte[] data, StringBuffer str) {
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
				Item2 item;
				if ((item = readItem(dis)) != null) empty.addElement(item);
			}
			if (localPlayer == null) {
				return -1;
			}
			Inventory expoCt;
			if ((expoCt = localPlayer.info) == null) {
				return -1;
			}
			Inventory.emptyMarker = status;
			expoCt.clearRange(Inventory.emptyMarker);
			Enumeration shopE = empty.elements();
			while (shopE.hasMoreElements()) {
				Item2 shopStub;
				// Only item ids from 50 upwards are added.
				if ((shopStub = (Item2) shopE.nextElement()) != null && shopStub.itemId >= 50) {
					expoCt.addItem(shopStub);
				}
			}

			return 10;
		} catch (Exception ex) {
			return 10;
		}
	}

	static void readPatterns(DataInputStream dis) throws IOException {
		if (dis.available() <= 0) return;
		byte aiCount = dis.readByte();
		for (int i = 0; i < aiCount; i++) {
			byte mode = dis.readByte();
			int adName = dis.readInt();
			String co = dis.readUTF();
			String scriptText;
			int scriptLen = dis.readByte() & 0xff;
			byte[] scriptBytes = new byte[scriptLen];
			GameUtils.readFully(dis, scriptBytes, 0, scriptLen);
			if ((scriptText = new String(GameUtils.decodeUtf8Bytes(scriptBytes), "UTF-8")).length() >= 1) {
				if (GameCanvas.isGmCommand(scriptText)) {
					GameCanvas.runGmCommand(scriptText);
				} else {
					ColoredLine adm = new ColoredLine(co, adName, scriptText, mode);
					GameCanvas.addMessage(adm);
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
			GameCanvas.catalog.pending = null;
			return 24;
		}

		GameCanvas.catalog.turn = confirmedSessionStatus;
		GameCanvas.catalog.missCount = confirmedConnectionStatus;
		if (cp == 12) {
			return 0;
		}

		for (int i = 0; i < str.size(); i++) {
			str.elementAt(i);
		}

		GameCanvas.catalog.applyActions(str);
		GameCanvas.cachedRecords = GameCanvas.catalog.pending;
		GameCanvas.catalog.missCount = confirmedConnectionStatus;
		// The short holds the remaining time in seconds.
		GameCanvas.catalog.deadline = System.currentTimeMillis() + GameUtils.unsignedShort(mineParamB) * 1000;
		GameCanvas.catalog.state = cp;
		connState = cp;
		return 24;
	}

	public static int parseSnapshot(byte[] data) {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		try {
			GameCanvas.clearActionButtons();
			dis.readByte();
			int long1 = dis.readInt();
			byte confirmedSessionStatus = dis.readByte();
			short bestId = dis.readShort();
			short objectCenterX = dis.readShort();
			byte confirmedReplyFlags = dis.readByte();

			Unit[] tmpSnapPl = readItemArray(dis);
			Unit[] snapPl = new Unit[20];
			// Each player is placed at its own slot; out-of-range slots are dropped.
			for (int iPlayer = 0; iPlayer < tmpSnapPl.length; iPlayer++) {
				Unit aP = tmpSnapPl[ iPlayer ];
				if (aP == null || aP.kind2 < 0 || aP.kind2 >= snapPl.length) continue;
				snapPl[ aP.kind2 ] = aP;
			}
			TurnPlanner newBattle = new TurnPlanner(0L, snapPl, 0, (byte) 1);
			newBattle.mode = 1;
			newBattle.turn = confirmedSessionStatus;
			newBattle.lastResult = long1;
			newBattle.missCount = bestId;
			newBattle.deadline = System.currentTimeMillis() + GameUtils.unsignedShort(objectCenterX) * 1000;
			GameCanvas.catalog = newBattle;
			gold = long1;
			connState = confirmedReplyFlags;
		} catch (IOException ex) {
			GameCanvas.clearActionButtons();
		}

		if (connState != 5) {
			return 25;
		}
		return 28;
	}

	public static int parseDetailRecord(byte[] data, UnitInfo outItem) {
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
				UnitInfo vItem = new UnitInfo();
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
			clientTime = dis.readInt();

			for (int i = 0; i < count; ++i) {
				Unit2 chBotA = new Unit2();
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
			if (((reqFlags = dis.readInt()) & 0x4000) == 0) flagMask = 0;

			// Each set bit of the flag word announces one block of the payload.
			for (int i = 0; i < 32; ++i) {
				int pos;
				if ((pos = reqFlags & 1 << i) != 0) {
					flagMask |= pos;
					switch (pos) {
						case 2: {
							Unit pF = readItem2(dis);
							if (pF == null) {
								break;
							}
							if (localPlayer == null) {
								localPlayer = pF;
								playerId = pF.id;
								registerObject(localPlayer);
							} else {
								localPlayer.copyFrom(pF);
								if (localPlayer.hasTwin()) {
									if (pF.hasTwin()) {
										Sprite2 sprite = null;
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

							HudRenderer.player = localPlayer;
							break;
						}
						case 4: {
							byte[] digest = new byte[1000];
							dis.read(digest);

							if (digest != null) Slot.flagBits = digest;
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
										Slot npc = new Slot();
										npc.readFrom(dis, true);
										vF.addElement(npc);
									}
								}
							}

							if (vF != null) {
								Enumeration npcE = vF.elements();
								Slot chBotA;

								Slot.slots = new Slot[10];

								int z = 0;

								while (npcE.hasMoreElements()) {
									chBotA = (Slot) npcE.nextElement();

									if (chBotA != null) {
										Slot.slots[z++] = chBotA;
										if (z >= 10) break;
									}
								}
							}
							break;
						}
						case 16: {
							Vector vE = readItemList(dis);
							if (localPlayer != null) {
								Inventory reqInfo = new Inventory(localPlayer);
								reqInfo.addAll(vE);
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
							fillSlots(Unit2.playerAbilities, vBuz);
							break;
						}
						case 256: {
							loaded = mapId == 0 || mapId != newMapId;
							setLastTimestamp(timestamp);
							mapId = newMapId;

							Unit2[] monsters = readMonsters(dis, (byte) 1);

							Command2.clearAll();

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
							Unit2[] sadPP = readMonsters(dis, (byte) 2);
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
							TileMap tM;
							if ((iMap = dis.readInt()) == 0) {
								tM = null;
							} else {
								String tMl = dis.readUTF();
								TileMap building = new TileMap(iMap);
								building.label = tMl;
								building.load(dis);
								GameUtils.markSpecial(building.kind);
								mapId = building.kind;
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

							Hero[] vBuz = Hero.readAll(dis, (byte) 1, false);

							if (currentMap != null) {
								currentMap.setObjects(vBuz);
								for (int y = 0; y < vBuz.length; ++y) {
									Hero comp;

									if ((comp = vBuz[ y ]) != null) {
										registerObject(comp);
									}
								}

								triggerNearbyTraps();
							}
							break;
						}
						case 16384: {
							Hero[] vBuz = Hero.readAll(dis, (byte) 2, false);

							if (currentMap != null) {
								applyWidgetUpdates(vBuz, currentMap);
							}
							break;
						}
						case 32768: {
							byte[][] monP = readPalettes(dis);

							if (TileMap.typeOf(newMapId) == 1) {
								GameCanvas.addCells(currentMap, flagsCode, monP);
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
								Unit2 enchantedItem;

								if ((enchantedItem = (Unit2) itemE.nextElement()) != null)
									activeObjects.put(new Integer(enchantedItem.id), enchantedItem);
							}

							addObjects(vBuz);
							break;
						}
						case 262144: {
							readAnimBank(dis);
							Prefetcher.request(4, null);
							break;
						}
						case 524288: {
							readSoundBank(dis);
							Prefetcher.request(8, null);
							break;
						}
						case 1048576: {
							readImageBank(dis);
							Prefetcher.request(2, null);
							break;
						}
						case 2097152: {
							String[] strs = readStringArray(dis);
							StringBuffer sb = new StringBuffer();
							for (int j = 0; j < strs.length; j++) {
								sb.append(strs[j]);
								sb.append("\n\n");
							}
							broadcast = sb.toString();
							break;
						}
						case 8388608: {
							if ((delay = dis.readInt()) <= 0) {
								break;
							}
							counter = dis.readInt();
							dataSize = dis.readInt();
							health = dis.readShort();
							mana = dis.readShort();
							bonusTimer = dis.readInt();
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

			if ((flagMask & 0x100) != 256)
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

	/**
	 * Rebuilds the ability table that DataLoader.findCachedItem reads (Unit.getItemAt): each
	 * record is kept under its id and level together, so one id at two levels keeps two entries.
	 */
	static void addObjects(Vector abilities) {
		if (abilities == null) {
			return;
		}
		itemCacheById = new Hashtable();
		Enumeration e = abilities.elements();
		while (e.hasMoreElements()) {
			Ability ability;
			if ((ability = (Ability) e.nextElement()) != null) {
				itemCacheById.put(GameUtils.packValue(ability.baseId, ability.level), ability);
			}
		}
	}

    
    public static boolean reconnect() {
        final String request = new StringBuffer().append("r=18&pid=").append(GameState.playerId).append("&d=").append(Command2.drainAndEncode(true)).append("&t=").append(GameState.killCount).toString();
        sendRequest(request);
        boolean success = false;
        // wait up to 8 seconds for the server's answer
        final long deadline = System.currentTimeMillis() + 8000L;
        while (true) {
            try {
                Thread.sleep(100L);
            }
            catch (Exception ex) {}
            if (System.currentTimeMillis() > deadline) {
                break;
            }
            final byte[] resp = GameState.network.pollResponse();
            if (resp == null) {
                continue;
            }
            // Only a reply of at least three bytes whose first byte is 18, the request code sent
            // above, ends the wait; anything else is skipped and polling goes on until the
            // deadline.
            if (resp.length < 3 || resp[0] != 18) {
                continue;
            }
            // The status is the signed high byte resp[1] joined with the unsigned low byte
            // resp[2], so only a negative high byte makes the status negative.
            final int status = (resp[1] << 8) | (resp[2] & 0xFF);
            success = (status >= 0);
            break;
        }
        // Teardown runs whether or not the server answered, so the caller always gets a cleared
        // session and only the return value tells whether the reconnect worked.
        GameCanvas.releaseState();
        GameState.localPlayer = null;
        HudRenderer.overlay = null;
        GameState.currentMap = null;
        clearCaches();
        GameState.pending = null;
        GameState.cache2 = new Hashtable();
        GameState.effects = new Hashtable();
        GameState.itemList = null;
        GameState.emptyList = new Vector();
        TileMap.rotatedCache = new Hashtable();
        TileMap.bitmapCache = new Hashtable();
        // The collector runs twice, once after the map caches are swapped for empty tables and
        // again after playerAbilities and the message queue are reset, so each batch of dropped
        // references can be reclaimed.
        System.gc();
        HudRenderer.clearEntityRows();
        // playerAbilities is rebuilt empty with 25 slots; anything keeping the old array keeps
        // stale cells.
        Unit2.playerAbilities = new Ability[25];
        Step.instance = null;
        Command2.clearAll();
        System.gc();
        return success;
    }
    
    static void setLastTimestamp(final int ts) {
        // A newer timestamp discards the staged messages before it is stored; an equal or older
        // one keeps them.
        if (ts > GameState.killCount && Command2.batch != null) {
            Command2.batch.removeAllElements();
        }
        GameState.killCount = ts;
    }
    
    public static void applyFlags(final int flagBits) {
        // Stops one short of the end because each matched entry triggers the next one in
        // levelLimits, so the last value is only ever reached as a successor.
        for (int i = 0; i < GameState.levelLimits.length - 1; ++i) {
            // An entry matches only when all of its bits are set in flagBits, so one call can
            // match several entries; flags ends up as the successor of the last match.
            if ((flagBits & GameState.levelLimits[i]) == GameState.levelLimits[i]) {
                // flags is set to the successor, which is never zero in levelLimits, so the else
                // branch below cannot run while the table keeps these values.
                GameState.flags = GameState.levelLimits[i + 1];
                final String req = buildStateUrl(GameState.levelLimits[i + 1], null, false);
                if (GameState.flags != 0) {
                    sendRequest(req);
                }
                else {
                    final int flags0 = GameState.levelLimits[i + 1];
                    if ((flags0 & 0x80000) != 0x0) {
                        Prefetcher.request(8, null);
                    }
                    if ((flags0 & 0x100000) != 0x0) {
                        Prefetcher.request(2, null);
                    }
                    if ((flags0 & 0x40000) != 0x0 || (flags0 & 0x400000) != 0x0) {
                        Prefetcher.request(4, null);
                    }
                    GameState.flagMask = flags0;
                }
            }
        }
    }
    
    /**
     * Returns the position of nickId in indexTable, or -1 when the table is absent or the id is
     * not listed; it does not return a size.
     */
    static int getPatternSize(final int nickId) {
        if (GameState.indexTable == null) {
            return -1;
        }
        for (int i = 0; i < GameState.indexTable.length; ++i) {
            if (GameState.indexTable[i] == nickId) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Builds one Character per entry of the matrix row for nickId; returns null when the table,
     * the row or its extras row is missing.
     */
    public static Unit[] buildPlayers(final int nickId) {
        if (GameState.indexTable == null) {
            return null;
        }
        final int idx = getPatternSize(nickId);
        // The index is range-checked against matrix on its own, since matrix and indexTable may
        // differ in length.
        final short[] row = (GameState.matrix == null) ? null : ((idx >= 0 && idx < GameState.matrix.length) ? GameState.matrix[idx] : null);
        if (row == null) {
            return null;
        }
        final byte[] extraRow = (GameState.slotExtras == null) ? null : ((idx >= 0 && idx < GameState.slotExtras.length) ? GameState.slotExtras[idx] : null);
        if (extraRow == null) {
            return null;
        }
        final byte[] intIdByNextNode = extraRow;
        final short[] vals = row;
        if (vals == null) {
            return null;
        }
        if (intIdByNextNode == null) {
            return null;
        }
        // The result is as long as the matrix row; extraRow is indexed with the same k, so it must
        // be at least that long or the loop throws.
        final Unit[] out = new Unit[vals.length];
        for (int k = 0; k < vals.length; ++k) {
            // Ids 100 + k are used only for placeholder players; copied players keep the
            // template's id.
            final int myNickId = 100 + k;
            final short alias = vals[k];
            // Each short in the row is a key into activeObjects; a key with no entry gets the
            // default player below.
            final Unit source = (GameState.activeObjects == null) ? null : (Unit)GameState.activeObjects.get(new Integer(alias));
            Unit player = (source == null) ? null : new Unit();
            if (player != null) {
                // copy the template's stats and reset current values to the base ones
                player.kind = 1;
                player.id = source.id;
                player.label = source.label;
                player.packedInfo = source.packedInfo;
                player.aux = source.aux;
                player.kind = source.kind;
                // The template's hp and mp become the new player's stored base values, and current
                // hp and mp are set from them, so the copy starts full.
                player.attackValue = source.hp;
                player.dodgeValue = source.mp;
                player.baseAttackBonus = source.baseAttackBonus;
                player.weaponType = source.weaponType;
                player.bravery = source.bravery;
                player.wisdom = source.wisdom;
                player.magicBase = source.magicBase;
                player.moraleBase = source.moraleBase;
                player.tacticsBase = source.tacticsBase;
                player.hitRate = source.hitRate;
                player.dodgeRate = source.dodgeRate;
                player.criticalRate = source.criticalRate;
                player.fireResist = source.fireResist;
                player.waterResist = source.waterResist;
                player.iceResist = source.iceResist;
                player.lightningResist = source.lightningResist;
                // The owned arrays are assigned, not copied, so the copy and its template share
                // them.
                player.ownedIds = source.ownedIds;
                player.ownedLevels = source.ownedLevels;
                player.ownedFlags = source.ownedFlags;
                player.sideId = source.sideId;
                player.rowId = source.rowId;
                player.statusFlags = 0;
                player.hp = player.attackValue;
                player.mp = player.dodgeValue;
            }
            if (player == null) {
                player = new Unit();
                player.id = myNickId;
                player.kind = 1;
                // Placeholder player with fixed stats of 50, and base values 50, 100 and 150.
                player.label = GameUtils.text(405);
                player.attackValue = 50;
                player.hp = 50;
                player.dodgeValue = 50;
                player.mp = 50;
                player.aux = 1;
                player.weaponType = 1;
                player.attackBase = 50;
                player.defenseBase = 100;
                player.speedBase = 150;
            }
            player.kind2 = intIdByNextNode[k];
            out[k] = player;
        }
        return out;
    }
    
    public static String buildPingRequest() {
        final String url = new StringBuffer().append("r=69").append("&pid=").append(GameState.localPlayer.id).toString();
        return url;
    }
    
    /**
     * The id the account registration starts with: the one typed in its last attempt (the new
     * user name the r=68 request sends), or empty.
     */
    public static String createAccountId() {
        if (DataLoader.channel == null) {
            return "";
        }
        return DataLoader.channel.trim();
    }
    
    /**
     * Keeps uid as the registration id and asks for the step-1 data (r=69: the picture code the
     * id form shows); the reply opens the form of the current step.
     */
    public static void useAccountId(final String uid) {
        DataLoader.channel = uid;
        DataLoader.sendRequest(buildPingRequest());
    }
    
    /**
     * Reads one length-prefixed chunk into out. It returns 0 on success and also on a bad length
     * or read error; only a negative server status is passed back.
     */
    public static int parseChunk(final byte[] body, final Vector out, final StringBuffer errOut) {
        final ByteArrayInputStream bais = new ByteArrayInputStream(body);
        final DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            final int status = dis.readShort();
            if (status < 0) {
                errOut.append(dis.readUTF());
                return status;
            }
            final int len = dis.readInt();
            // Rejects a negative length or one larger than the remaining bytes before allocating,
            // so a corrupt header cannot force a large array.
            if (len < 0 || len > bais.available()) {
                return 0;
            }
            final byte[] chunk = new byte[len];
            GameUtils.readFully(dis, chunk, 0, len);
            out.addElement(chunk);
        }
        catch (Exception e) {
            return 0;
        }
        return 0;
    }
    
    /**
     * The error text is always read and appended, even on success, so errOut may be filled when
     * the status is not negative.
     */
    public static int parseUpdate(final byte[] body, final StringBuffer errOut) {
        final ByteArrayInputStream bais = new ByteArrayInputStream(body);
        final DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            int bad = 0;
            final int status = dis.readShort();
            final String err = dis.readUTF();
            errOut.append(err);
            if (status < 0) {
                GameUtils.statusText = err;
                return status;
            }
            // The delta byte is both the return value and the switch that, when 1, makes item
            // expiry updates apply.
            final int delta = dis.readByte();
            final byte[] tmp = new byte[12];
            final Vector commands = new Vector();
            final int i = dis.readShort();
            for (bad = 0; bad < i; ++bad) {
                try {
                    // Each command is a fixed 12-byte record; a short read is ignored and the
                    // buffer keeps the previous record's bytes.
                    GameUtils.readFully(dis, tmp, 0, 12);
                }
                catch (Exception ae) {}
                final Command2 it = Command2.fromBytes(tmp);
                if (delta == 1 && it != null) {
                    final int ucount = it.kind;
                    // For opcode 14 with kind 9 the record carries an item id, and that item gets
                    // the packet status as its expiry. If the item is not found, the record is
                    // skipped and not queued.
                    if (it.type == 14 && ucount == 9) {
                        final int id = it.targetID;
                        final Inventory col = getItemTable();
                        final Item2 na = (col == null) ? null : col.getItem((short)id);
                        if (na == null) {
                            continue;
                        }
                        na.expiry = status;
                    }
                }
                if (it != null) {
                    commands.addElement(it);
                }
            }
            // Commands run only after the whole list is read, so a read error part way through
            // drops the whole batch.
            Command2.executeAll(commands);
            return delta;
        }
        catch (Exception e) {
            return -1;
        }
    }
    
    public static int parseItems(final Vector out, final byte[] body) {
        final ByteArrayInputStream bais = new ByteArrayInputStream(body);
        final DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            int bad = 0;
            final int status = dis.readShort();
            if (status < 0) {
                GameUtils.statusText = dis.readUTF();
                return status;
            }
            GameUtils.rate = dis.readByte();
            // The item count is one signed byte, so at most 127 items are read; a negative count
            // reads none.
            final int i = dis.readByte();
            while (bad < i) {
                final Item2 einfo = readItem(dis);
                if (einfo != null) {
                    einfo.orderId = dis.readInt();
                    // A text field is read and thrown away to keep the stream aligned with the
                    // next fields.
                    dis.readUTF();
                    einfo.quality = dis.readByte();
                    einfo.timeA = dis.readInt();
                    einfo.timeB = dis.readInt();
                    einfo.timeC = dis.readInt();
                    out.addElement(einfo);
                }
                ++bad;
            }
            return status;
        }
        catch (Exception e) {
            return -1;
        }
    }
    
    public static int parseSyncPacket(final byte[] body) {
        final ByteArrayInputStream bais = new ByteArrayInputStream(body);
        final DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            int bad = 0;
            final int status = dis.readShort();
            if (status < 0) {
                GameUtils.statusText = dis.readUTF();
                return status;
            }
            final int hid = dis.readInt();
            final int delta = dis.readByte();
            final Vector commands = new Vector();
            final byte[] tmp = new byte[12];
            bad = 0;
            final int i = dis.readShort();
            while (bad < i) {
                try {
                    GameUtils.readFully(dis, tmp, 0, 12);
                }
                catch (Exception ae) {}
                final Command2 it = Command2.fromBytes(tmp);
                if (it != null) {
                    commands.addElement(it);
                }
                ++bad;
            }
            // A positive flag byte means one extra item follows the commands; it is added before
            // the commands run.
            final int hasWave = dis.readByte();
            if (hasWave > 0) {
                final Item2 einfo = readItem(dis);
                addItem(einfo);
            }
            Command2.executeAll(commands);
            // Delta 4 removes the first message whose id matches hid, then returns; the return
            // value is the same whether or not a match was found.
            if (delta == 4) {
                for (int j = 0; j < GameState.messages.size(); ++j) {
                    final Birthday t2 = (Birthday)GameState.messages.elementAt(j);
                    if (t2 != null) {
                        if (t2.id == hid) {
                            GameState.messages.removeElementAt(j);
                            return delta;
                        }
                    }
                }
                return delta;
            }
            return delta;
        }
        catch (Exception e) {
            return -1;
        }
    }
    
    public static int parseLines(final byte[] body, final Vector out) {
        final ByteArrayInputStream bais = new ByteArrayInputStream(body);
        final DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            int bad = 0;
            final int status = dis.readShort();
            if (status < 0) {
                GameUtils.statusText = dis.readUTF();
                return status;
            }
            // The mode sets which text fields each record has: 1 has nickname only, 2 has name
            // only, any other value has both, in that order.
            final int mode = dis.readByte();
            final int i = dis.readByte();
            while (bad < i) {
                final Birthday nv = new Birthday();
                nv.id = dis.readInt();
                nv.hour = dis.readShort();
                nv.age = dis.readShort();
                nv.year = dis.readInt();
                nv.month = dis.readInt();
                nv.day = dis.readInt();
                if (mode == 1) {
                    nv.nickname = dis.readUTF();
                }
                else if (mode == 2) {
                    nv.name = dis.readUTF();
                }
                else {
                    nv.nickname = dis.readUTF();
                    nv.name = dis.readUTF();
                }
                out.addElement(nv);
                ++bad;
            }
            return mode;
        }
        catch (Exception e) {
            return -1;
        }
    }
    
    public static int loadAttributes(final byte[] body, final Vector out) {
        final ByteArrayInputStream bais = new ByteArrayInputStream(body);
        final DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            int bad = 0;
            final int status = dis.readShort();
            if (status < 0) {
                GameUtils.statusText = dis.readUTF();
                return status;
            }
            // Mode 0 is a counted list of short entries; mode 1 is a single entry with a hint; any
            // other mode adds nothing but is still returned.
            final int mode = dis.readByte();
            if (mode == 0) {
                int i = dis.readByte();
                while (bad < i) {
                    final ItemInfo2 info = new ItemInfo2();
                    info.id = dis.readInt();
                    info.name = dis.readUTF();
                    info.kind = dis.readByte();
                    out.addElement(info);
                    ++bad;
                }
            }
            else if (mode == 1) {
                final ItemInfo2 info = new ItemInfo2();
                info.id = dis.readInt();
                info.name = dis.readUTF();
                info.hint = dis.readUTF();
                out.addElement(info);
            }
            return mode;
        }
        catch (Exception e) {
            return -1;
        }
    }
    
    public static boolean isAccountMatch() {
        if (GameState.localPlayer == null) {
            return false;
        }
        if (GameState.currentMap == null) {
            return false;
        }
        // Both strings must be non-empty and equal; an empty or missing value on either side
        // counts as no match.
        final String refText = GameState.localPlayer.refText;
        final String label = GameState.currentMap.label;
        if (refText == null || "".equals(refText)) {
            return false;
        }
        if (label == null || "".equals(label)) {
            return false;
        }
        return refText.equals(label);
    }
    
    /**
     * True while no other player's record is viewed: leader holds the player whose details were
     * asked for last (parsePlayerInfo), so the shown data is the local player's own.
     */
    public static boolean isSelfView() {
        return GameState.leader == null || GameState.localPlayer != null && GameState.leader.id == GameState.localPlayer.id;
    }
    
    /**
     * cost is {stat code, amount}: true when the local player holds at least that amount of the
     * stat (15/16/17 are the three currencies), as Trade tests getStat(15) against its price.
     */
    public static boolean hasItems(final int[] cost) {
        if (GameState.localPlayer == null) {
            return false;
        }
        return GameState.localPlayer.getStat((byte) cost[0]) >= cost[1];
    }
    
    public static boolean isLocalPlayer(final Unit2 entity) {
        if (entity == null) {
            return false;
        }
        // Compares refValue only, so any entity with the player's refValue counts. localPlayer
        // must not be null here.
        if (entity.refValue == GameState.localPlayer.refValue) {
            return true;
        }
        return false;
    }
    
    public static boolean isSpecialState() {
        // currentMap must be set; modes 5 and 6 count as the special state.
        final byte mode = TileMap.flagsOf(GameState.currentMap.kind);
        if (mode != 5 && mode != 6) {
            return false;
        }
        return true;
    }
    
    public static boolean hasStatus() {
        final int id = TileMap.valueOf(GameState.currentMap.kind);
        if (id < 0) {
            return false;
        }
        return true;
    }
    
    /**
     * Team mode: the local player walks in a team (as leader or member; Unit2.parent is set). The
     * world view then draws no pets beside their owners (GameRenderer.drawWorld/drawGameScreen).
     */
    public static boolean isTeamMode() {
        return GameState.localPlayer != null && !GameState.localPlayer.isOrphan();
    }

    public static boolean isOwnedByLocal() {
        final int id = TileMap.valueOf(GameState.currentMap.kind);
        if (id < 0) {
            return false;
        }
        if (GameState.localPlayer.refValue == id) {
            return true;
        }
        return false;
    }
    
    public static void updateTarget(final Unit2 target) {
        // While a target is selected, a call only clears it when the hover is on that same target,
        // and never picks a new one.
        if (GameState.selectedId > 0) {
            if (GameState.hoverId == GameState.selectedId) {
                GameState.selectedId = -1;
            }
            return;
        }
        // Selection is blocked until the clock passes cooldownUntil.
        if (System.currentTimeMillis() - GameState.timestamp < 0L) {
            return;
        }
        if (GameState.localPlayer == null) {
            return;
        }
        if (target == null) {
            return;
        }
        if (GameState.localPlayer == target) {
            return;
        }
        if (isLocalPlayer(target)) {
            return;
        }
        if (target instanceof Hero) {
            return;
        }
        if (GameState.localPlayer.isChild()) {
            return;
        }
        if (GameState.localPlayer.isDead()) {
            return;
        }
        if (target.tier != 0) {
            return;
        }
        if (target.refValue <= 0) {
            return;
        }
        if (target.isChild()) {
            return;
        }
        if (target.getLevel() != 0) {
            return;
        }
        // only targets on an adjacent tile
        if (Math.abs(GameState.localPlayer.gridX - target.gridX) + Math.abs(GameState.localPlayer.gridY - target.gridY) > 1) {
            return;
        }
        GameState.selectedId = target.id;
    }
    
    /**
     * nameTable and counts are parallel arrays; the first matching count gives the name.
     */
    public static String lookupNameById(final byte mid) {
        if (GameState.nameTable == null) {
            return null;
        }
        if (GameState.counts == null) {
            return null;
        }
        for (int n = GameState.counts.length, i = 0; i < n; ++i) {
            if (mid == GameState.counts[i]) {
                return GameState.nameTable[i];
            }
        }
        return null;
    }
    
    /**
     * Each failure has its own negative code, -1 to -4, so callers can tell them apart; a real id
     * could also be negative.
     */
    public static int lookupIdByName(final String name) {
        if (GameState.nameTable == null) {
            return -1;
        }
        if (GameState.counts == null) {
            return -2;
        }
        if (name == null) {
            return -3;
        }
        for (int n = GameState.nameTable.length, i = 0; i < n; ++i) {
            if (name.equals(GameState.nameTable[i])) {
                return GameState.counts[i];
            }
        }
        return -4;
    }
    
    /**
     * Clears out, then puts each cell at its unit index; units out of range are dropped, and for
     * duplicate units the later one wins.
     */
    static void fillSlots(final Ability[] out, final Vector src) {
        if (src == null) {
            return;
        }
        if (out == null) {
            return;
        }
        for (int i = 0; i < out.length; ++i) {
            out[i] = null;
        }
        for (int n = src.size(), j = 0; j < n; ++j) {
            final Ability eq = (Ability)src.elementAt(j);
            if (eq == null) {
                continue;
            }
            final int unit = eq.unit;
            if (unit < 0 || unit >= out.length) {
                continue;
            }
            out[unit] = eq;
        }
    }
    
    /**
     * The three flags are cleared first, so with no player or no tail item they all stay false.
     */
    public static void refreshFlags() {
        GameUtils.vibrate = false;
        GameUtils.paused = false;
        GameUtils.debugMode = false;
        if (GameState.localPlayer == null) {
            return;
        }
        final Item2 einfo = GameState.localPlayer.getTailInfo();
        if (einfo == null) {
            return;
        }
        int f = 0;
        // Attribute A is checked before B; if both have kind 106, B's value is ignored.
        if (einfo.slotKind == 106) {
            f = einfo.slotValue;
        }
        else if (einfo.slotKind2 == 106) {
            f = einfo.slotValue2;
        }
        if ((f & 0x4) != 0x0) {
            GameUtils.vibrate = true;
        }
        if ((f & 0x1) != 0x0) {
            GameUtils.paused = true;
        }
        if ((f & 0x2) != 0x0) {
            GameUtils.debugMode = true;
        }
    }
    
    public static boolean hasEffect(final Unit2 entity) {
        if (entity == null) {
            return false;
        }
        final Inventory col = entity.info;
        if (col == null) {
            return false;
        }
        final int n1 = col.sumCount(46581);
        if (n1 > 0) {
            return true;
        }
        final int n2 = col.sumCount(46582);
        if (n2 > 0) {
            return true;
        }
        final int n3 = col.sumCount(46583);
        if (n3 > 0) {
            return true;
        }
        final int n4 = col.sumCount(46584);
        return n4 > 0;
    }
    
    public static Sprite2 buildRenderState(final Unit2 e, final Sprite2 asp, final Item2 einfo) {
        if (e == null) {
            return null;
        }
        if (e.info == null) {
            return null;
        }
        if (einfo == null) {
            return null;
        }
        int myMajor = e.readPacked((byte)4, false);
        int myHalo = e.readPacked((byte)3, false);
        int myAura = e.readPacked((byte)6, false);
        int nimbus = e.readPacked((byte)5, false);
        int glow = e.readPacked((byte)8, false);
        int align = e.readPacked((byte)7, false);
        int tail = e.readPacked((byte)10, false);
        int tail2 = e.readPacked((byte)9, false);
        int implied = e.readPacked((byte)12, false);
        // Type 32 rebuilds the appearance values from info items 1 to 4, with default bases 32, 64
        // and 72 when an item is missing.
        if (einfo.type == 32) {
            myMajor = 0;
            myHalo = 0;
            final Item2 b1 = e.info.getItem((short)1);
            if (b1 != null) {
                myMajor = b1.count;
                myHalo = b1.extra;
            }
            myAura = 32;
            nimbus = 0;
            final Item2 b2 = e.info.getItem((short)2);
            if (b2 != null) {
                myAura = b2.count;
                nimbus = b2.extra;
            }
            glow = 64;
            align = 0;
            final Item2 b3 = e.info.getItem((short)4);
            if (b3 != null) {
                glow = b3.count;
                align = b3.extra;
            }
            tail = 72;
            tail2 = 0;
            implied = 0;
            final Item2 b4 = e.info.getItem((short)3);
            if (b4 != null) {
                tail = b4.count;
                tail2 = b4.extra;
                if (b4.tier >= 7) {
                    implied = 1;
                }
            }
        }
        int type = e.readPacked((byte)14, false);
        int binding = e.readPacked((byte)13, false);
        boolean hasWeapons = true;
        final Item2 tx = e.getTailInfo();
        if (tx != null) {
            hasWeapons = false;
        }
        final short nval = einfo.count;
        final byte xval = einfo.extra;
        // Only the slot that the new item fills is replaced; if it matches what is worn and a
        // sprite was passed in, that sprite is reused as is.
        switch (Inventory.slotKindOf((short)einfo.type)) {
            case 3: {
                if (nval == tail && xval == tail2 && asp != null) {
                    return asp;
                }
                tail = nval;
                tail2 = xval;
                break;
            }
            case 1: {
                if (nval == myMajor && xval == myHalo && asp != null) {
                    return asp;
                }
                myMajor = nval;
                myHalo = xval;
                break;
            }
            case 2: {
                if (nval == myAura && xval == nimbus && asp != null) {
                    return asp;
                }
                myAura = nval;
                nimbus = xval;
                break;
            }
            case 4: {
                if (nval == glow && xval == align && asp != null) {
                    return asp;
                }
                glow = nval;
                align = xval;
                break;
            }
            case 14: {
                hasWeapons = false;
                if (nval == type && xval == binding && asp != null) {
                    return asp;
                }
                type = nval;
                binding = xval;
                break;
            }
            // Slot -3 sets the tail like slot 3 and also clears glow and align.
            case -3: {
                if (nval == tail && xval == tail2 && asp != null) {
                    return asp;
                }
                tail = nval;
                tail2 = xval;
                glow = 0;
                align = 0;
                break;
            }
        }
        int layer = e.getLayer();
        if (einfo.type == 32) {
            // the two attribute values hold a packed set of appearance overrides
            final int mx = einfo.slotValue;
            final int my = einfo.slotValue2;
            // Packs A's low 16 bits above B's low 16 bits. For example, A = 0x4000 and B = 0x0003
            // give 0x40000003: layer 1 from the top two bits, tailIndex 1 (tail 73) and implied
            // set.
            int packed = (mx << 16 & 0xFFFF0000) | (my & 0xFFFF);
            final int l1 = packed >> 30 & 0x3;
            if (l1 != 0) {
                layer = l1;
            }
            myHalo = packed >> 28 & 0x3;
            myMajor = packed >> 23 & 0x1F;
            final int count = packed >> 21 & 0x3;
            final int auraIndex = packed >> 16 & 0x1F;
            if (auraIndex != 0) {
                myAura = auraIndex + 32;
                nimbus = count;
            }
            final int align2 = packed >> 14 & 0x3;
            final int glowIndex = packed >> 11 & 0x7;
            if (glowIndex != 0) {
                glow = glowIndex + 64;
                align = align2;
            }
            final int mask = packed >> 9 & 0x3;
            final int tailIndex = packed >> 1 & 0xFF;
            if (tailIndex != 0) {
                tail = tailIndex + 72;
                tail2 = mask;
            }
            if ((packed & 0x1) != 0x0) {
                implied = 1;
            }
        }
        // The twelve-argument sprite form is used only when a type value is present and weapons
        // are off.
        if (!hasWeapons && type > 0) {
            return Sprite2.createItemSprite(e.marker, e.sizeCode, layer, myMajor, myAura, tail, myHalo, nimbus, tail2, implied, type, binding);
        }
        return Sprite2.createCharSprite(e.marker, e.sizeCode, layer, myMajor, myAura, glow, tail, myHalo, nimbus, align, tail2, implied, hasWeapons);
    }
    
    public static void updateBusyTimer() {
        if (GameState.localPlayer == null) {
            return;
        }
        if (GameState.localPlayer.hasTwin() == false) {
            return;
        }
        final Unit partnerPlayer = (Unit)GameState.localPlayer.twin;
        final Item2 headInfo = GameState.localPlayer.getHeadInfo();
        if (partnerPlayer == null || headInfo == null) {
            return;
        }
        // A partner that owns the head item has its rankLimit set to 0 and the item's timestamp
        // set to now.
        if (headInfo.ownerId == partnerPlayer.id) {
            partnerPlayer.rankLimit = 0;
            headInfo.expiresAt = System.currentTimeMillis();
        }
    }
    
    public static void copyStats(final Unit2 aq1, final Unit2 aq2) {
        if (aq1 == null || aq2 == null) {
            return;
        }
        final Item2 headInfo = aq1.getHeadInfo();
        if (headInfo == null) {
            return;
        }
        if (headInfo.ownerId != aq2.id) {
            return;
        }
        // The cast assumes aq2 is a Character; any other Entity throws here.
        final Unit humanPlayer = (Unit)aq2;
        final Item2 targetInfo = headInfo;
        if (humanPlayer == null) {
            return;
        }
        targetInfo.period = humanPlayer.level;
        targetInfo.displayName = humanPlayer.label;
        targetInfo.note = humanPlayer.title;
        targetInfo.reqLevel = humanPlayer.aux;
        targetInfo.reqStrength = humanPlayer.strengthBonus;
        targetInfo.reqAgility = humanPlayer.agilityBonus;
        targetInfo.reqCharm = humanPlayer.fireArmor;
        targetInfo.reqIntellect = humanPlayer.waterArmor;
        targetInfo.reqAffinityB = humanPlayer.intellectBonus;
        targetInfo.reqAffinityA = humanPlayer.charmBonus;
        targetInfo.durability = humanPlayer.ammo;
        // The timestamp goes back rankLimit whole days, at 86,400,000 ms per day; for example, a
        // rankLimit of 2 gives now minus 172,800,000 ms.
        targetInfo.expiresAt = System.currentTimeMillis() - humanPlayer.rankLimit * 86400000L;
    }

    /**
     * The group shown on the SlotMenu group page (GameCanvas handleSlotMenu sets it; clearScreens
     * drops it), whose war the upgrade confirm 109 and the join request read.
     */
    public static UnitInfo currentGuild;

    /** The relations record of the social panel; no reply of this version fills it, so it stays empty. */
    public static SocialInfo socialInfo = new SocialInfo();

    /**
     * Farm rates the produce prompt shows (GameCanvas handleAction): the share of the yield the
     * owner gets and the share kept back, in percent. No reply of this version carries them, so
     * the whole yield is shown and nothing is kept back.
     */
    public static int yieldRate = 100;
    public static int reserveRate = 0;

    /** Selection pending in the search filter menu 85; it starts empty each time the menu opens. */
    public static Object pendingSelection;

    /**
     * Units not offered in the target list: hidden ones (Unit2.markHidden, marker 99). An unknown
     * id is not excluded.
     */
    public static boolean isExcluded(final int id) {
        final Unit2 unit = getObject(id);
        return unit != null && unit.isMarked();
    }

    /**
     * Unit2.isSpecial by id (marked, the local player or the local player's twin): such a unit's
     * panel is the farm-store panel 153. An unknown id is not special.
     */
    public static boolean isSpecial(final int id) {
        final Unit2 unit = getObject(id);
        return unit != null && unit.isSpecial();
    }

    /**
     * Drops the login of this run (account name and password as the login reply gave them)
     * before the program leaves through the exit popup 165; the leave request still goes out with
     * the player id.
     */
    public static void clearSession() {
        GameState.userName = "";
        GameState.hintText = "";
    }

    /**
     * Farm steal cooldown (farm confirm 157): farmReady is false while a cooldown runs, until
     * farmCooldown (an end time in clock seconds, System.currentTimeMillis() / 1000). No reply
     * of this version sets a cooldown, so stealing is always ready.
     */
    public static boolean farmReady = true;
    public static int farmCooldown;

    /** Seconds left until an end time in clock seconds; 0 once it has passed. */
    public static int remainingTime(final int endSeconds) {
        final long left = endSeconds - System.currentTimeMillis() / 1000L;
        return left > 0L ? (int) left : 0;
    }

    /**
     * Name of the player with that id: the unit in view, else the viewed player (leader); "" when
     * neither is that player.
     */
    public static String nameOf(final int id) {
        final Unit2 unit = getObject(id);
        if (unit != null) {
            return unit.name;
        }
        if (GameState.leader != null && GameState.leader.id == id) {
            return GameState.leader.name;
        }
        return "";
    }

    // ---- Replies read for GameCanvas.handleMessage that had no reader (the layouts below are
    // ---- worked out from what each case does with the result). Every one starts like the other
    // ---- readers: [u8 type][s16 status]; a negative status is followed by [UTF text], which goes
    // ---- to GameUtils.statusText, and the status comes back (negative) unless noted.

    /**
     * Reply 20 in mail mode 100, the mail systems: [s8 n] n x ([s32 id (-1 = a group heading)]
     * [UTF name][s16 unread]), MailBox records into out. Returns n.
     */
    public static int parseMailSystems(byte[] data, Vector out) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            dis.readByte();
            short status;
            if ((status = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
                return status;
            }
            byte count = dis.readByte();
            for (int i = 0; i < count; i++) {
                MailBox box = new MailBox();
                box.id = dis.readInt();
                box.name = dis.readUTF();
                box.unread = dis.readShort();
                out.addElement(box);
            }
            return count;
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Reply 25, the friend list (GameCanvas.showInvitations, table 80): [s8 n] n x ([s32 id]
     * [UTF name][s8 online]), Unit records into out; online is the row's status, which its text
     * and the friend menu's whisper read (Unit2.hasInvitation). Returns n; an error leaves out
     * empty.
     */
    public static int readFriendList(byte[] data, Vector out) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            dis.readByte();
            short status;
            if ((status = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
                return status;
            }
            byte count = dis.readByte();
            for (int i = 0; i < count; i++) {
                Unit friend = new Unit();
                friend.id = dis.readInt();
                friend.name = dis.readUTF();
                friend.invited = dis.readByte() != 0;
                out.addElement(friend);
            }
            return count;
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Reply 107, one page of the achievements (list 1, FighterListScreen) or of the titles earned
     * (list 2, GameCanvas.showPlayerList): [s8 list][s8 n] n x ([s32 category][s32 id][UTF name]
     * [s8 level][UTF done][UTF goal][s8 percent][s32 item kind][UTF item name][s8 item amount]
     * [s32 exp][s32 attack][s32 defense][s32 speed][UTF title]), Fighter records into out.
     * Returns the list.
     */
    public static int parseAchievements(byte[] data, Vector out) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            dis.readByte();
            short status;
            if ((status = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
                return status;
            }
            byte list = dis.readByte();
            byte count = dis.readByte();
            for (int i = 0; i < count; i++) {
                Fighter achievement = new Fighter();
                achievement.categoryId = dis.readInt();
                achievement.id = dis.readInt();
                achievement.name = dis.readUTF();
                achievement.level = dis.readByte();
                achievement.origin = dis.readUTF();
                achievement.homeTown = dis.readUTF();
                achievement.rate = dis.readByte();
                achievement.itemKind = dis.readInt();
                achievement.itemName = dis.readUTF();
                achievement.itemAmount = dis.readByte();
                achievement.hpBonus = dis.readInt();
                achievement.attackBonus = dis.readInt();
                achievement.defenseBonus = dis.readInt();
                achievement.speedBonus = dis.readInt();
                achievement.note = dis.readUTF();
                out.addElement(achievement);
            }
            return list;
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Reply 42, one page of the storage bag: the layout of parseInventoryUpdate, [u8 page][u8 n]
     * n x item (readItem), but the items go to out (GameCanvas puts them into the bag and lists
     * page 3). Returns the page; an error gives status << 8 (negative), as parseInventoryUpdate.
     */
    public static int parseBagPage(byte[] data, Vector out) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            dis.readByte();
            short status;
            if ((status = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
                return 0 | status << 8;
            }
            byte page = dis.readByte();
            byte count = dis.readByte();
            for (int i = 0; i < count; i++) {
                Item2 item;
                if ((item = readItem(dis)) != null) {
                    out.addElement(item);
                }
            }
            return page;
        } catch (Exception e) {
            return -11 << 8;
        }
    }

    /** Reply 44, a page of values: [s8 n] n x [s32]; out gets the int[n]. Returns n. */
    public static int parseStats(byte[] data, Vector out) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            dis.readByte();
            short status;
            if ((status = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
                return status;
            }
            int[] values = new int[dis.readByte()];
            for (int i = 0; i < values.length; i++) {
                values[i] = dis.readInt();
            }
            out.addElement(values);
            return values.length;
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Reply 45, mercenaries (GameCanvas.currentTab 1 hired, 2-4 for hire): [s8 n] n x ([s32 id]
     * [UTF name][s8 level][s16 hp][s16 mp][s16 max hp][s16 max mp][s8 job][s32 packed][s8 typeIndex]
     * [s8 idIndex][s32 costA][s32 costB][s32 costC][s32 remainingTime][s32 templateId][s32 soldierId][UTF introduction]), Unit
     * records (HireListPanel / HireScreen; xbuysoldier sends templateId, xrecyclesoldier soldierId)
     * into out.
     */
    public static int parseMercenaries(byte[] data, Vector out) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            dis.readByte();
            short status;
            if ((status = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
                return status;
            }
            byte count = dis.readByte();
            for (int i = 0; i < count; i++) {
                Unit unit = new Unit();
                unit.id = dis.readInt();
                unit.name = dis.readUTF();
                unit.level = unit.aux = dis.readByte();
                unit.hp = dis.readShort();
                unit.mp = dis.readShort();
                unit.attackValue = dis.readShort();
                unit.dodgeValue = dis.readShort();
                unit.job = dis.readByte();
                unit.packedInfo = dis.readInt();
                unit.setLayer((byte) unit.readPacked((byte) 2, false));
                unit.typeIndex = dis.readByte();
                unit.idIndex = dis.readByte();
                unit.costA = dis.readInt();
                unit.costB = dis.readInt();
                unit.costC = dis.readInt();
                unit.remainingTime = dis.readInt();
                unit.templateId = dis.readInt();
                unit.soldierId = dis.readInt();
                unit.introduction = dis.readUTF();
                out.addElement(unit);
            }
            return count;
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Reply 46, tab 1, the roles that can be rented out: [s8 n] n x ([s32 id][UTF name][s8 level]
     * [s8 job]), Unit records (RentForm) into out.
     */
    public static int parseRentableRoles(byte[] data, Vector out) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            dis.readByte();
            short status;
            if ((status = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
                return status;
            }
            byte count = dis.readByte();
            for (int i = 0; i < count; i++) {
                Unit unit = new Unit();
                unit.id = dis.readInt();
                unit.name = dis.readUTF();
                unit.level = dis.readByte();
                unit.job = dis.readByte();
                out.addElement(unit);
            }
            return count;
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Reply 46, tab 2, the rental terms of the chosen role (RentForm.applyRentalData): the skills
     * it can be rented with (readSprites, with the trailing stats), then [s32] x 6 (three minimum
     * prices, tax percent, rental minutes, advertising cost), [s32 skillLevel][s8 skillState].
     * out gets Ability[], int[6], Integer, Integer.
     */
    public static int parseRentList(byte[] data, Vector out) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            dis.readByte();
            short status;
            if ((status = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
                return status;
            }
            Vector skills = readSprites(dis, true);
            Ability[] candidates = new Ability[skills.size()];
            skills.copyInto(candidates);
            int[] prices = new int[6];
            for (int i = 0; i < prices.length; i++) {
                prices[i] = dis.readInt();
            }
            out.addElement(candidates);
            out.addElement(prices);
            out.addElement(new Integer(dis.readInt()));
            out.addElement(new Integer(dis.readByte()));
            return 0;
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Reply 47, the duels (TournamentScreen): [s8 n] n x ([s32 id][UTF name][UTF label][s8 category]
     * [s16 level][s16 rank][s32 cost][s32 count]), ItemInfo records into out.
     */
    public static int parseDuelList(byte[] data, Vector out) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            dis.readByte();
            short status;
            if ((status = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
                return status;
            }
            byte count = dis.readByte();
            for (int i = 0; i < count; i++) {
                ItemInfo duel = new ItemInfo();
                duel.id = dis.readInt();
                duel.name = dis.readUTF();
                duel.label = dis.readUTF();
                duel.category = dis.readByte();
                duel.level = dis.readShort();
                duel.rank = dis.readShort();
                duel.cost = dis.readInt();
                duel.count = dis.readInt();
                out.addElement(duel);
            }
            return count;
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Reply 48, the bouts of one duel (TournamentScreen2): [UTF round][s8 n] then n x ([UTF left]
     * [s32 value][s32 count][UTF right]); out gets the round, int[n] values, String[n] left names,
     * int[n] counts, String[n] right names. Returns n.
     */
    public static int parseDuelDetail(byte[] data, Vector out) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            dis.readByte();
            short status;
            if ((status = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
                return status;
            }
            String round = dis.readUTF();
            byte count = dis.readByte();
            int[] values = new int[count];
            String[] leftNames = new String[count];
            int[] counts = new int[count];
            String[] rightNames = new String[count];
            for (int i = 0; i < count; i++) {
                leftNames[i] = dis.readUTF();
                values[i] = dis.readInt();
                counts[i] = dis.readInt();
                rightNames[i] = dis.readUTF();
            }
            out.addElement(round);
            out.addElement(values);
            out.addElement(leftNames);
            out.addElement(counts);
            out.addElement(rightNames);
            return count;
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Reply 49, the home store: [s32 capacity][s8 rows][s8 n] n x item (readItem); the rows and
     * the capacity (the cells open) set the store grid (bagRowCount, openSlotCount); out gets the
     * capacity and n as Integers, then the Vector of items (GameCanvas lists them in screen 219).
     * Returns n.
     */
    public static int parseHomeList(byte[] data, Vector out) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            dis.readByte();
            short status;
            if ((status = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
                return status;
            }
            int capacity = dis.readInt();
            bagRowCount = dis.readByte();
            openSlotCount = capacity;
            byte count = dis.readByte();
            Vector items = new Vector();
            for (int i = 0; i < count; i++) {
                Item2 item;
                if ((item = readItem(dis)) != null) {
                    items.addElement(item);
                }
            }
            out.addElement(new Integer(capacity));
            out.addElement(new Integer(count));
            out.addElement(items);
            return count;
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Reply 50, tabs 2 and 3, the weddings (MarriageListView): [s8 n] n x ([s16 ceremonyId]
     * [s32 slot][UTF venue][UTF host][UTF partner][s32 status][s32 style][s32 reserved]),
     * WeddingRecord records into out.
     */
    public static int parseWeddingList(byte[] data, Vector out) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            dis.readByte();
            short status;
            if ((status = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
                return status;
            }
            byte count = dis.readByte();
            for (int i = 0; i < count; i++) {
                WeddingRecord record = new WeddingRecord();
                record.ceremonyId = dis.readShort();
                record.slot = dis.readInt();
                record.venue = dis.readUTF();
                record.hostName = dis.readUTF();
                record.partnerName = dis.readUTF();
                record.status = dis.readInt();
                record.style = dis.readInt();
                record.reserved = dis.readInt();
                out.addElement(record);
            }
            return count;
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Reply 50, tab 0, the marriage info (MarriageListScreen): [s8 n] n x ([s32 count][UTF name]
     * [UTF icon][s16 kind]), Item3 records into out.
     */
    public static int parseMarriageInfo(byte[] data, Vector out) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            dis.readByte();
            short status;
            if ((status = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
                return status;
            }
            byte count = dis.readByte();
            for (int i = 0; i < count; i++) {
                Item3 entry = new Item3();
                entry.count = dis.readInt();
                entry.name = dis.readUTF();
                entry.icon = dis.readUTF();
                entry.kind = dis.readShort();
                out.addElement(entry);
            }
            return count;
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Reply 50, tab 1, the blessings received: [s32 blessings][s32 remaining]; out gets both as
     * Integers (GameCanvas reads them with toString / parseInt).
     */
    public static int parseBlessing(byte[] data, Vector out) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            dis.readByte();
            short status;
            if ((status = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
                return status;
            }
            out.addElement(new Integer(dis.readInt()));
            out.addElement(new Integer(dis.readInt()));
            return 0;
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Reply 51, the answer to a home upgrade request: [s8 result][s32 level][UTF name][UTF text];
     * out gets one MarriageRequest (status = result).
     */
    public static int parseMarriageRequest(byte[] data, Vector out) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            dis.readByte();
            short status;
            if ((status = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
                return status;
            }
            MarriageRequest request = new MarriageRequest();
            request.status = dis.readByte();
            request.level = dis.readInt();
            request.partnerName = dis.readUTF();
            request.text = dis.readUTF();
            out.addElement(request);
            return 0;
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Reply 52, the blessings that can be sent: [s8 n] n x ([s32 id][UTF text]); out gets a
     * String[2] {id, text} per entry.
     */
    public static int parseBlessingList(byte[] data, Vector out) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            dis.readByte();
            short status;
            if ((status = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
                return status;
            }
            byte count = dis.readByte();
            for (int i = 0; i < count; i++) {
                String id = String.valueOf(dis.readInt());
                out.addElement(new String[]{id, dis.readUTF()});
            }
            return count;
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Reply 54, reconnect: only the status (GameCanvas returns to the role choice either way); a
     * failure keeps its text in GameUtils.statusText.
     */
    public static int parseReconnect(byte[] data) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            dis.readByte();
            short status;
            if ((status = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
            }
            return status;
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Reply 56, a duel invitation: [UTF title][UTF text] into DataLoader.duelTitle / duelText
     * (both null when the reply has no invitation).
     */
    public static int parseDuelState(byte[] data) {
        duelTitle = null;
        duelText = null;
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            dis.readByte();
            short status;
            if ((status = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
                return status;
            }
            duelTitle = dis.readUTF();
            duelText = dis.readUTF();
            return status;
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Reply 65 under its own type: the enter request (buildUidRequest) is answered with a type-13
     * world state when it works, so a type-65 reply is the server's refusal, [UTF text]. The text
     * goes to GameUtils.statusText and 255 comes back (the error state shows it and leaves); a
     * reply without a negative status is only a notice: 0, the wait goes on.
     */
    public static int parseSystemMessage(byte[] data) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            dis.readByte();
            if (dis.readShort() < 0) {
                GameUtils.statusText = dis.readUTF();
                return 255;
            }
            return 0;
        } catch (Exception e) {
            GameUtils.statusText = GameUtils.errorText(-11);
            return 255;
        }
    }

    /**
     * Reply 85, the friend list: [s8 n] n x ([s32 id][UTF name][s8 level][s8 job][s8 online]
     * [s32 sortValue][s8 status]), Unit2 records into out (sortValue: the value of sort mode 3, or
     * the seconds since the last login in sort mode 4; status: the guild rank, GameUtils.typeName).
     */
    public static int parseFriendList(byte[] data, Vector out) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            dis.readByte();
            short status;
            if ((status = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
                return status;
            }
            byte count = dis.readByte();
            for (int i = 0; i < count; i++) {
                Unit2 friend = new Unit2();
                friend.id = dis.readInt();
                friend.name = dis.readUTF();
                friend.level = dis.readByte();
                friend.job = dis.readByte();
                friend.online = dis.readByte() != 0;
                friend.sortValue = dis.readInt();
                friend.status = dis.readByte();
                // The status column is the member's guild rank, which the member menu (101) reads as guildRank.
                friend.guildRank = friend.status;
                if (friend.id == localPlayer.id) {
                    localPlayer.guildRank = friend.status;
                }
                out.addElement(friend);
            }
            return count;
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Reply 90, the world map: the status is the map's level (1 to 10) or, above 10, a stage whose
     * label follows ([UTF], stored in its StageInfo as parseMapResponse does); 0 or below is an
     * error. A map then has [s8 n] n x node (Level.readFrom), the node table ([s16 rows] rows x 4 x [s16]) and
     * [s16 len][len bytes] twice (map image, frame image; len 0 = none). out gets the Vector of
     * Level nodes, the short[][] and the two byte arrays.
     */
    public static int parseWorldMap(byte[] data, Vector out) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            dis.readByte();
            short status = dis.readShort();
            if (status <= 0) {
                GameUtils.statusText = dis.readUTF();
                return status;
            }
            if (status > 10) {
                String label = dis.readUTF();
                for (int i = 0; StageInfo.entries != null && i < StageInfo.entries.size(); i++) {
                    StageInfo info = (StageInfo) StageInfo.entries.elementAt(i);
                    if (info != null && info.kind == status) {
                        info.label = label;
                    }
                }
                return status;
            }
            Vector nodes = new Vector();
            byte count = dis.readByte();
            for (int i = 0; i < count; i++) {
                Level node = new Level();
                node.readFrom(dis);
                nodes.addElement(node);
            }
            // the node table: [s16 rows] rows x [s16] x 4, as readShortMatrix reads it
            short rows = dis.readShort();
            short[][] table = rows > 0 ? new short[rows][4] : null;
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < 4; j++) {
                    table[i][j] = dis.readShort();
                }
            }
            out.addElement(nodes);
            out.addElement(table);
            for (int part = 0; part < 2; part++) {
                byte[] bytes = new byte[dis.readShort()];
                dis.readFully(bytes);
                out.addElement(bytes.length > 0 ? bytes : null);
            }
            return status;
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Reply 91, pets: [s8 result]; result 0 lists them, [s8 n] n x ([s32 id][UTF name][s8 status]);
     * results 1 to 3 carry one pet, [s32 id][s8 status], then for 2 [s8 n] n x ([s8 kind][s32 value])
     * and [s8 m] m x [UTF skill], for 3 [UTF description]. Pet records into out; returns result.
     */
    public static int parsePets(byte[] data, Vector out) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            dis.readByte();
            short status;
            if ((status = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
                return status;
            }
            byte result = dis.readByte();
            if (result == 0) {
                byte count = dis.readByte();
                for (int i = 0; i < count; i++) {
                    Pet pet = new Pet();
                    pet.id = dis.readInt();
                    pet.name = dis.readUTF();
                    pet.status = dis.readByte();
                    out.addElement(pet);
                }
                return result;
            }
            Pet pet = new Pet();
            pet.id = dis.readInt();
            pet.status = dis.readByte();
            if (result == 2) {
                pet.attributes = new int[dis.readByte() * 2];
                for (int i = 0; i < pet.attributes.length; i += 2) {
                    pet.attributes[i] = dis.readByte();
                    pet.attributes[i + 1] = dis.readInt();
                }
                pet.skills = new String[dis.readByte()];
                for (int i = 0; i < pet.skills.length; i++) {
                    pet.skills[i] = dis.readUTF();
                }
            } else if (result == 3) {
                pet.description = dis.readUTF();
            }
            out.addElement(pet);
            return result;
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Reply 97, joining the waiting queue: [s16 place] (the place in the queue, kept in
     * DataLoader.queuePlace for state 42). Returns the place.
     */
    public static int parseEnterQueue(byte[] data) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            dis.readByte();
            short status;
            if ((status = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
                return status;
            }
            queuePlace = dis.readShort();
            return queuePlace;
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Reply 105, the home: [s8 result]; 1 the guard slots (SlotStatus: [UTF statusText][s8 count]
     * [s32 seconds left][s8 n] n x task), 2 the task list ([s8 n] n x task), 3 a battle outcome
     * (BattleResult: [s8 side][UTF owner][UTF visitor][UTF report]); a task is TaskInfo.read.
     * Returns result.
     */
    public static int parsePetData(byte[] data, Vector out) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            dis.readByte();
            short status;
            if ((status = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
                return status;
            }
            byte result = dis.readByte();
            if (result == 1) {
                SlotStatus slots = new SlotStatus();
                slots.statusText = dis.readUTF();
                slots.count = dis.readByte();
                slots.expiryTime = System.currentTimeMillis() + dis.readInt() * 1000L;
                byte count = dis.readByte();
                for (int i = 0; i < count; i++) {
                    TaskInfo task = new TaskInfo();
                    task.read(dis);
                    if (i < slots.entries.length) {
                        slots.entries[i] = task;
                    }
                }
                out.addElement(slots);
            } else if (result == 2) {
                byte count = dis.readByte();
                for (int i = 0; i < count; i++) {
                    TaskInfo task = new TaskInfo();
                    task.read(dis);
                    out.addElement(task);
                }
            } else if (result == 3) {
                BattleResult outcome = new BattleResult();
                outcome.side = dis.readByte();
                outcome.ownerName = dis.readUTF();
                outcome.visitorName = dis.readUTF();
                outcome.report = dis.readUTF();
                out.addElement(outcome);
            }
            return result;
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Flag 8 of the world loop's pending actions moved the player to map mapId (DataLoader.activeSlot2):
     * 1 when that map is the one loaded, else 0, and GameCanvas then fetches the world state with
     * the map in state 27.
     */
    public static int loadMap(int mapId) {
        if (currentMap != null && mapId == DataLoader.mapId) {
            return 1;
        }
        return 0;
    }

    /**
     * Item 46576 refreshes the player's state before it is used: the mode flags are sent again
     * (updateFlags) and the local ones re-read from the equipped items (refreshFlags).
     */
    public static void refreshAll() {
        updateFlags();
        refreshFlags();
    }

    /** A paid entry of that code came with the login reply (DataLoader.entries, ItemData). */
    public static boolean isValid(int code) {
        if (entries == null) {
            return false;
        }
        for (int i = 0; i < entries.size(); i++) {
            ItemData entry = (ItemData) entries.elementAt(i);
            if (entry != null && entry.code == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * A store service bought for the account (GameCanvas: without it a store slot only takes
     * items with move flag 2 and dialog 123 offers the service). With it the battles also run on
     * their own (GameCanvas: states 28 and 24 go on to state 23, the wait for the round, whose
     * orders are chosen while a round plays, menu 159; the end goes to state 45, the next battle
     * with the same monster group). A purchase would set it; nothing in the client does.
     */
    public static boolean isPremium = false;

    /** Type of an NPC (11 = a shop selling for credit or bonus points); no reader fills the table. */
    public static Hashtable npcTypes = new Hashtable();

    public static byte getNpcType(int npcId) {
        Byte type = (Byte) npcTypes.get(new Integer(npcId));
        return type == null ? (byte) -1 : type.byteValue();
    }

    /**
     * One stall listing of the r=77 sl= string (GameCanvas): slot and count, the three prices
     * as two bytes each and the item's serial, in hex (the other version's encodeHeader, plus the
     * serial).
     */
    public static String formatListing(byte slot, byte count, int gold, int silver, int copper, short code) {
        byte[] data = new byte[] { slot, count, (byte) (gold >> 8), (byte) gold, (byte) (silver >> 8), (byte) silver,
                (byte) (copper >> 8), (byte) copper, (byte) (code >> 8), (byte) code };
        return GameUtils.toHex(data);
    }

    /** The local player's team holds 4 followers, the most Command2.link takes. */
    public static boolean isTeamFull() {
        Unit2 leader;
        if (localPlayer == null || (leader = localPlayer.parent) == null) {
            return false;
        }
        return leader.children != null && leader.children.size() >= 4;
    }

    /** The target is in the local player's team. */
    public static boolean isPlayerBusy(Unit2 target) {
        return Unit2.sameGroup(localPlayer, target);
    }

    /**
     * Steps row setting of the display menu 116 (GameCanvas): the player's displayMode through
     * the choices of that row, wrapping; a row without choices stays as it is.
     */
    public static void adjustSetting(int setting, int delta) {
        String[][] options = GameUtils.modeOptions();
        if (localPlayer == null || setting < 0 || setting >= options.length || options[setting] == null) {
            return;
        }
        int n = options[setting].length;
        if (n <= 0) {
            return;
        }
        localPlayer.displayMode = (byte) (((localPlayer.displayMode + delta) % n + n) % n);
    }
}
