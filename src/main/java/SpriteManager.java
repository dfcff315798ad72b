/*
 * Loads object definitions from a binary resource and owns a 6 by spriteSlots grid of sprites, one
 * row per sprite kind, where row 0 has only slot 0 (the player). The spawn methods pick the row
 * from a definition's typeId and take the first slot whose state is 0. updateAll updates each
 * active sprite, then tests hitboxes: the player against rows 1, 3 and 5, and row 1 against row 2.
 * Team pairs decide the outcome, category acts as hit points and destroyed values go to
 * GameConfig.coins. loadObjects must run before spawning or collisions because both index sets.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteManager {
	private byte[] objectData;
	private int index;
	private int objectCount;
	private int inner;
	private int bankSize;

	ObjectSet[] sets = new ObjectSet[GameConfig.maxSets];
	Sprite[][] sprites = new Sprite[6][GameConfig.spriteSlots];
	SpriteBank pool = new SpriteBank();
	private byte lastSlot;

	/**
	 * Registers itself globally and sizes the record buffer to dataSize (267 bytes with the
	 * default 16 by 16 grid).
	 */
	public SpriteManager() {
		GameConfig.spriteManager = this;
		objectData = new byte[GameConfig.dataSize];
		for (index = 0; index < GameConfig.spriteSlots; index++) {
			// Row 0 gets only slot 0; its other slots stay null, which is why every row 0 loop
			// skips indexes above 0.
			if (index == 0) {
				sprites[0][index] = new Sprite();
			}
			sprites[1][index] = new Sprite();
			sprites[2][index] = new Sprite();
			sprites[3][index] = new Sprite();
			sprites[4][index] = new Sprite();
			sprites[5][index] = new Sprite();
		}
	}

	/**
	 * Record layout with 16 by 16 defaults: bytes 0 and 1 are type and frame set, 2 to 65 the four
	 * animation tables, 66 to 209 sixteen 9-byte triggers, then rows, cols, shape, team at 210 to
	 * 213, active at 214 to 216, pointA at 217 to 222, pointB at 223 to 228, value, cost, exists,
	 * flags at 229 to 232, turnBase 233 to 248, turnScale 249 to 264, attachFlag 265 and
	 * respawnMode 266, which is 267 bytes in total.
	 */
	public final void loadObjects() {
		objectCount = GameConfig.gridWidth;
		bankSize = GameConfig.gridHeight;
		try {
			// If the resource is missing, the stream is null and the first read throws, which is
			// caught below; sets from that point on stay unset.
			InputStream stream = getClass().getResourceAsStream("/sets/objects.ame");
			// One fixed-size record per object set
			for (index = 0; index < GameConfig.maxSets; index++) {
				sets[index] = new ObjectSet();
				stream.read(objectData, 0, GameConfig.dataSize);
				sets[index].typeId = this.objectData[0];
				sets[index].frameSetIndex = this.objectData[1];
				for (inner = 0; inner < GameConfig.gridHeight; inner++) {
					sets[index].animKinds[inner] = this.objectData[2 + inner];
					sets[index].animStart[inner] = this.objectData[2 + bankSize + inner];
					sets[index].animEnd[inner] = this.objectData[2 + (bankSize << 1) + inner];
					sets[index].animDelay[inner] = this.objectData[2 + bankSize * 3 + inner];
				}
				for (inner = 0; inner < objectCount; inner++) {
					// Trigger i starts at 66 + 9 * i in a default-size record, so trigger 2
					// occupies bytes 84 to 92.
					sets[index].triggers[inner].event = this.objectData[2 + (bankSize << 2) + inner * 9];
					sets[index].triggers[inner].count = this.objectData[3 + (bankSize << 2) + inner * 9];
					sets[index].triggers[inner].flags = this.objectData[4 + (bankSize << 2) + inner * 9];
					sets[index].triggers[inner].offset[0] = this.objectData[5 + (bankSize << 2) + inner * 9];
					sets[index].triggers[inner].offset[1] = this.objectData[6 + (bankSize << 2) + inner * 9];
					sets[index].triggers[inner].drawOffset = this.objectData[7 + (bankSize << 2) + inner * 9];
					sets[index].triggers[inner].spawnType = this.objectData[8 + (bankSize << 2) + inner * 9];
					sets[index].triggers[inner].targetDef = this.objectData[9 + (bankSize << 2) + inner * 9];
					sets[index].triggers[inner].spawnParam = this.objectData[10 + (bankSize << 2) + inner * 9];
				}
				sets[index].rows = this.objectData[2 + (bankSize << 2) + objectCount * 9];
				sets[index].cols = this.objectData[3 + (bankSize << 2) + objectCount * 9];
				sets[index].shape = this.objectData[4 + (bankSize << 2) + objectCount * 9];
				sets[index].team = this.objectData[5 + (bankSize << 2) + objectCount * 9];
				sets[index].active[0] = this.objectData[6 + (bankSize << 2) + objectCount * 9];
				sets[index].active[1] = this.objectData[7 + (bankSize << 2) + objectCount * 9];
				sets[index].active[2] = this.objectData[8 + (bankSize << 2) + objectCount * 9];
				for (inner = 0; inner < 3; inner++) {
					sets[index].pointA[inner][0] = this.objectData[9 + (bankSize << 2) + objectCount * 9 + (inner << 1)];
					sets[index].pointA[inner][1] = this.objectData[10 + (bankSize << 2) + objectCount * 9 + (inner << 1)];
					sets[index].pointB[inner][0] = this.objectData[15 + (bankSize << 2) + objectCount * 9 + (inner << 1)];
					sets[index].pointB[inner][1] = this.objectData[16 + (bankSize << 2) + objectCount * 9 + (inner << 1)];
				}
				sets[index].value = this.objectData[21 + (bankSize << 2) + objectCount * 9];
				sets[index].cost = this.objectData[22 + (bankSize << 2) + objectCount * 9];
				sets[index].exists = this.objectData[23 + (bankSize << 2) + objectCount * 9];
				sets[index].flags = this.objectData[24 + (bankSize << 2) + objectCount * 9];
				for (inner = 0; inner < GameConfig.gridHeight; inner++) {
					sets[index].turnBase[inner] = this.objectData[25 + (bankSize << 2) + objectCount * 9 + inner];
					sets[index].turnScale[inner] = this.objectData[25 + (bankSize << 2) + objectCount * 9 + bankSize + inner];
				}
				sets[index].attachFlag = this.objectData[25 + (bankSize << 2) + objectCount * 9 + (bankSize << 1)];
				sets[index].respawnMode = this.objectData[26 + (bankSize << 2) + objectCount * 9 + (bankSize << 1)];
				// A record with exists 0 still uses its index, but that index holds null.
				if (sets[index].exists == 0) {
					sets[index] = null;
					System.gc();
				}
			}
			stream.close();
		} catch (Exception e) {
			System.out.println("Error!");
		}
	}

	/**
	 * Scans row kind from slot bank upward and returns the first sprite with state 0, storing its
	 * slot for getLastSlot. It returns null when the row is full, when bank is at or past
	 * spriteSlots, or when kind is 0. It uses the shared index field as its counter.
	 */
	public final Sprite findFreeSprite(int kind, int bank) {
		for (this.index = bank; this.index < GameConfig.spriteSlots; this.index++) {
			if (kind == 0) {
				return null;
			}
			if (sprites[kind][this.index].state == 0) {
				lastSlot = (byte) this.index;
				return sprites[kind][this.index];
			}
		}
		return null;
	}

	public final byte getLastSlot() {
		return lastSlot;
	}

	/**
	 * Scratch values for resolveCollisions, kept as fields.
	 */
	private int slot;
	private int lowA, highA, lowB, highB;
	private int wAS, wBS;
	private boolean overlap = false;
	private int objA, objB;
	private int aX, aY, aW, aH, bX, bY, bW, bH;

	/**
	 * Tests sprite (kindA, indexA) against every active sprite in row kindB. Each active box of
	 * each definition is centred at position plus offset shifted left by 4, with half sizes also
	 * shifted left by 4. Only the first overlapping pair of boxes is handled for each B sprite.
	 * The scan stops as soon as A becomes inactive.
	 */
	private void resolveCollisions(int kindA, int indexA, int kindB) {
		this.slot = 0;
		while (this.slot < GameConfig.spriteSlots) {
			if (sprites[kindB][this.slot].state != 0) {
				int indexB = this.slot;

				objA = sprites[kindA][indexA].kind;
				objB = sprites[kindB][indexB].kind;
				outer: for (int boxA = 0; boxA < 3; boxA++) {
					if (this.sets[objA].active[boxA] != 0) {
						aX = sprites[kindA][indexA].position[0] + (this.sets[objA].pointA[boxA][0] << 4);
						aY = sprites[kindA][indexA].position[1] + (this.sets[objA].pointA[boxA][1] << 4);
						aW = this.sets[objA].pointB[boxA][0] << 4;
						aH = this.sets[objA].pointB[boxA][1] << 4;
						for (int boxB = 0; boxB < 3; boxB++) {
							if (this.sets[objB].active[boxB] != 0) {
								bX = sprites[kindB][indexB].position[0] + (this.sets[objB].pointA[boxB][0] << 4);
								bY = sprites[kindB][indexB].position[1] + (this.sets[objB].pointA[boxB][1] << 4);
								bW = this.sets[objB].pointB[boxB][0] << 4;
								bH = this.sets[objB].pointB[boxB][1] << 4;

								// Overlap test on the x axis first, then on the y axis
								this.overlap = false;
								wAS = aW;
								wBS = bW;
								lowA = aX - wAS;
								lowB = bX - wBS;
								highA = aX + wAS;
								highB = bX + wBS;
								// The intervals overlap if an end of A lies inside B; for example,
								// A [80,120] and B [115,145] overlap because 120 lies in B. The
								// second test catches A fully containing B, such as A [0,100] and
								// B [40,60].
								if (lowA >= lowB && lowA <= highB || highA >= lowB && highA <= highB) {
									this.overlap = true;
								} else if (lowB >= lowA && lowB <= highA || highB >= lowA && highB <= highA) {
									this.overlap = true;
								}
								boolean isOverlap;
								if (!this.overlap) {
									isOverlap = false;
								} else {
									wAS = aH;
									wBS = bH;
									lowA = aY - wAS;
									lowB = bY - wBS;
									highA = aY + wAS;
									highB = bY + wBS;
									this.overlap = false;
									if (lowA >= lowB && lowA <= highB || highA >= lowB && highA <= highB) {
										this.overlap = true;
									} else if (lowB >= lowA && lowB <= highA || highB >= lowA && highB <= highA) {
										this.overlap = true;
									}
									isOverlap = this.overlap;
								}

								if (isOverlap) {
									// A hidden player ignores every row except 5; break outer
									// skips this B sprite.
									if (kindA == 0 && kindB != 5 && GameConfig.playerVisible == 0) {
										break outer;
									}
									byte typeA = this.sprites[kindA][indexA].kind;
									byte typeB = this.sprites[kindB][indexB].kind;

									// Damage amounts are read before any category changes.
									byte category1 = this.sprites[kindA][indexA].category;
									byte category2 = this.sprites[kindB][indexB].category;

									// Team 2 hitting team 1: A fires event 3 and is removed, and B
									// loses A's category; if B drops to 0 or below, it fires, is
									// removed and adds its value.
									if (this.sets[typeA].team == 2 && this.sets[typeB].team == 1) {
										this.sprites[kindA][indexA].fireTriggers(3);

										this.sprites[kindB][indexB].category -= category1;

										if (this.sprites[kindB][indexB].category <= 0) {
											this.sprites[kindB][indexB].fireTriggers(3);
											this.sprites[kindB][indexB].state = 0;
											GameConfig.coins = GameConfig.coins + this.sets[typeB].value;
										}

										this.sprites[kindA][indexA].state = 0;
									} else if (this.sets[typeA].team == 1 && this.sets[typeB].team == 2) {
										this.sprites[kindB][indexB].fireTriggers(3);

										this.sprites[kindA][indexA].category -= category2;

										if (kindA == 0) {
											GameConfig.winFlag = 1;
											GameConfig.playerVisible = 0;
										}

										if (this.sprites[kindA][indexA].category <= 0) {
											this.sprites[kindA][indexA].fireTriggers(3);

											if (kindA == 0) {
												GameFlow.resetPlayerHealth();
											} else {
												this.sprites[kindA][indexA].state = 0;
											}

											GameConfig.coins = GameConfig.coins + this.sets[typeA].value;
										}

										this.sprites[kindB][indexB].state = 0;
									} else if (this.sets[typeA].team == 1 && this.sets[typeB].team == 1) {
										if (this.sprites[kindB][indexB].kind == 21 || this.sprites[kindB][indexB].kind == 22
												|| this.sprites[kindB][indexB].kind == 23 || this.sprites[kindB][indexB].kind == 25) {
											break outer;
										}

										this.sprites[kindA][indexA].category--;

										if (kindA == 0) {
											GameConfig.winFlag = 1;
											GameConfig.playerVisible = 0;
										}

										if (this.sprites[kindA][indexA].category <= 0) {
											this.sprites[kindA][indexA].fireTriggers(3);
											if (kindA == 0) {
												GameFlow.resetPlayerHealth();
											} else {
												this.sprites[kindA][indexA].state = 0;
											}
											GameConfig.coins = GameConfig.coins + this.sets[typeA].value;
										}

										if (this.sprites[kindB][indexB].category <= 0) {
											this.sprites[kindB][indexB].fireTriggers(3);
											GameConfig.coins = GameConfig.coins + this.sets[typeB].value;
											this.sprites[kindB][indexB].state = 0;
										}
									} else if (this.sets[typeA].team == 1 && this.sets[typeB].team == 3) {
										this.sprites[kindB][indexB].fireTriggers(3);
										this.sprites[kindB][indexB].state = 0;
										GameConfig.coins = GameConfig.coins + this.sets[typeB].value;
										GameConfig.game.applyBonus(typeB);
									}

									// A player left inactive is respawned through the HUD
									// controller.
									if (kindA == 0 && this.sprites[kindA][indexA].state == 0) {
										GameConfig.hud.respawn(true);
									}
									break outer;
								}
							}
						}
					}
				}
			}
			// Checked after each B sprite so that a removed A stops colliding.
			if (this.sprites[kindA][indexA].state == 0) {
				return;
			}
			this.slot++;
		}
	}

	/**
	 * Takes the first free slot in row 2 and places the effect at the player's position shifted
	 * right by 4, passing size for both byte dimensions; nothing spawns if row 2 is full.
	 */
	public final void spawnEffect(int objectType, int x, int y, int extra, int size, int flag) {
		for (index = 0; index < GameConfig.spriteSlots; index++) {
			if (sprites[2][index].state == 0) {
				sprites[2][index].init(sprites[0][0].position[0] >> 4, sprites[0][0].position[1] >> 4,
						(byte) size, (byte) size, (byte) 127, (byte) 1, 2, 0, (byte) -1, (byte) -1, (byte) index);
				return;
			}
		}
	}

	/**
	 * Types 40 and above are signals rather than definitions: 43 calls GameFlow.onSignal(3).
	 * Otherwise the sprite goes into the first free slot of the definition's typeId row, and
	 * nothing spawns if that row is full. The index parameter shadows the field, so this.index is
	 * the slot.
	 */
	public final void spawnObject(int objectType, int param, int kind, int x, int y, int index) {
		if (objectType >= 40) {
			GameFlow.onSignal(objectType - 40);
			return;
		}
		byte spriteKind = this.sets[objectType].typeId;
		for (this.index = 0; this.index < GameConfig.spriteSlots; this.index++) {
			if (sprites[spriteKind][this.index].state == 0) {
				sprites[spriteKind][this.index].init(x, y,
					(byte) index, (byte) index, (byte) 16, (byte) objectType,
					param, (byte) kind, (byte) -1, (byte) -1, (byte) this.index);
				return;
			}
		}
	}

	static int spawnX = 0;
	static int spawnY = 0;

	/**
	 * Shifts the coordinates by the TileMap scratch values divided by 16 and by half the screen;
	 * for example, x 200 with scratchA 1600 on a 128 wide screen gives 200 - 100 - 64 = 36. It
	 * always spawns definition 24 with param 19, and spawnX and spawnY are shared static fields.
	 */
	public final void spawnAtCamera(int objectType, int param, int kind, int x, int y, int index) {
		spawnX = x - TileMap.scratchA / 16 - GameConfig.screenWidth / 2;
		spawnY = y - TileMap.scratchB / 16 - GameConfig.screenHeight / 2;
		byte spriteKind = this.sets[24].typeId;
		for (this.index = 0; this.index < GameConfig.spriteSlots; this.index++) {
			if (sprites[spriteKind][this.index].state == 0) {
				sprites[spriteKind][this.index].init(spawnX, spawnY,
						(byte) index, (byte) index, (byte) 16, (byte) 24,
						19, 0, (byte) -1, (byte) -1, (byte) this.index);
				return;
			}
		}
	}

	/**
	 * Resets every allocated sprite; the condition skips the null row 0 slots.
	 */
	public final void clearAll() {
		for (int kind = 0; kind < 6; kind++) {
			for (int index = 0; index < GameConfig.spriteSlots; index++) {
				if (kind != 0 || index <= 0) {
					sprites[kind][index].state = 0;
					sprites[kind][index].script.reset();
				}
			}
		}
	}

	/**
	 * Each sprite updates before its collisions are tested, so its new position is used. Row 0 is
	 * handled first, so the player meets row 1 positions from the previous call. Rows 2 to 5 never
	 * start a test.
	 */
	public final void updateAll() {
		for (int kind = 0; kind < 6; kind++) {
			for (int index = 0; index < GameConfig.spriteSlots; index++) {
				if ((kind != 0 || index <= 0) && sprites[kind][index].state != 0) {
					sprites[kind][index].update();
					int indexA = index;
					int kindA = kind;
					if (kindA == 0) {
						if (indexA <= 0) {
							resolveCollisions(kindA, indexA, 1);
							resolveCollisions(kindA, indexA, 3);
							resolveCollisions(kindA, indexA, 5);
						}
					} else if (kindA == 1) {
						resolveCollisions(kindA, indexA, 2);
					}
				}
			}
		}
	}

	/**
	 * Normal order paints rows 5, 1, 2, 4, 3, 0, with the player on top. While warpCountdown is
	 * between 16 and 48 it paints rows 5, 0, 2, 4, 3, 1, so the player is drawn second.
	 */
	public final void paintAll(Graphics g) {
		for (int puzzleMode = 0; puzzleMode < 6; puzzleMode++) {
			// Layer drawn at this position; the order changes while the warp countdown runs
			int i = 5;
			if (PlayerController.warpCountdown >= 16 && PlayerController.warpCountdown <= 48) {
				if (puzzleMode == 1) {
					i = 0;
				}
				if (puzzleMode == 2) {
					i = 2;
				}
				if (puzzleMode == 3) {
					i = 4;
				}
				if (puzzleMode == 4) {
					i = 3;
				}
				if (puzzleMode == 5) {
					i = 1;
				}
			} else {
				if (puzzleMode == 1) {
					i = 1;
				}
				if (puzzleMode == 2) {
					i = 2;
				}
				if (puzzleMode == 3) {
					i = 4;
				}
				if (puzzleMode == 4) {
					i = 3;
				}
				if (puzzleMode == 5) {
					i = 0;
				}
			}
			for (int index = 0; index < GameConfig.spriteSlots; index++) {
				if ((i != 0 || index <= 0) && sprites[i][index].state != 0) {
					// The player is painted when visible, or when hidden with playerState below 2.
					if (i == 0 && index == 0) {
						if (GameConfig.playerVisible != 0) {
							sprites[i][index].paint(g);
						} else if (GameConfig.playerState >= 2) {
							// player is hidden
						} else {
							sprites[i][index].paint(g);
						}
					} else {
						sprites[i][index].paint(g);
					}
				}
			}
		}
	}
}
