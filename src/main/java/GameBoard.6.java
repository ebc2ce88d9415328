/*
 * Runs a circular-board mini-game whose state lives entirely in static fields shared by every
 * method. cellFlags packs each of twelve pieces' top-left position as x in the high 16 bits and y
 * in the low 16 bits. drawOrbits and drawPieces read those positions, scatterPieces moves them,
 * and isOutsideCircle and collidesWithOthers check each move. updatePieces is a phase and stage
 * state machine over six slots whose bit flags in cellStates drive what drawBoard shows. cosTable
 * and cosTable2 start null here, so they must be assigned before any drawing, spawning or moving
 * method runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {
	private static final int BOARD_WIDTH = 176;
	private static final int BOARD_HEIGHT = 176;
	private static final int BOARD_X = 28;
	private static final int BOARD_Y = 23;
	private static final int BUBBLE_SPAWN_RATE = 15;
	private static final int NUM_OF_BUBBLES = 12;
	private static final int SPACE_AROUND_CENTER = 43;
	private static final int CENTER = 53;
	private static final int PLAY_RADIUS = 35;
	private static final int NODE_OFFSET_ANGLE = 10;
	private static final int NODE_ORBIT_RADIUS = 15;
	private static final int GENERATOR_CENTER_BUFFER = 6;
	private static final int PRIVATE_FIELD1 = 5;
	private static final int PRIVATE_FIELD2 = 4;
	private static Image panelImage;
	private static Image spriteSheet;
	private static Image backImage;
	private static Image iconImage;
	private static Image cursorImage;
	private static Image borderImage;
	private static Image overlayImage;
	private static int stage;
	static int angleOffset;
	private static int phase;
	static int actionCount;
	static int counter;
	private static int cursorX;
	private static int cursorY;
	/**
	 * Entries 0..11 hold packed piece positions; adding NODE_ORBIT_RADIUS to either half gives the
	 * piece centre. updatePieces and drawBoard instead use entries 0..5 as plain integers that are
	 * stepped by 5 and passed as offsets.
	 */
	private static int[] cellFlags;
	/**
	 * Filled by updatePieces with a random permutation of 1..6, one value per slot; drawBoard
	 * multiplies it by 16 to pick an icon column.
	 */
	static int[] cellLevels;
	/**
	 * Per-slot bit flags: 0x1 draws the sprite part, 0x4 holds the slot while waitTicks counts,
	 * 0x8 is set while dirty, 0x10 steps the slot's offset upward, 0x20 shows its icon, 0x40 draws
	 * the highlight.
	 */
	private static int[] cellStates;
	private static int[] auxTableN;
	private static int[] angleTable;
	private static int[] auxTableR;
	static boolean dirty;
	private static int animFrame;
	private static int waitTicks;
	private static int stageTimer;
	private static int delayCounter;
	private static int attemptsLeft;
	static boolean finished;

	/**
	 * Indexed with values 0..89 by drawOrbits and spawnSparkle, so it needs at least 90 entries;
	 * products with it are divided by 32 to get pixels.
	 */
	private static int[] cosTable = null;
	private static int[] cosTable2 = null;

	private static void drawPieces(Graphics g) {
		int angleIndex = -1;
		int i,j;
		for (i = 0; i < NUM_OF_BUBBLES; ++i) {
			// Unpack x and y, then add NODE_ORBIT_RADIUS to move from the stored top-left to the
			// piece centre.
			int cx = (cellFlags[i] >> 16) & 0x0000FFFF;
			cx += NODE_ORBIT_RADIUS;

			int cy = cellFlags[i] & 0x0000FFFF;
			cy += NODE_ORBIT_RADIUS;

			int xd = Math.abs(CENTER - cx);
			int yd = Math.abs(CENTER - cy);
			// Picks the first index whose scaled cosTable/cosTable2 ratio exceeds the piece's
			// xd/yd ratio; when none does, it falls back to the last entry.
			for (j = 0; j < cosTable.length - 1; ++j) {
				if (100 * cosTable[j] / cosTable2[j] > 100 * xd / yd) {
					angleIndex = j;
					break;
				}
			}
			if (angleIndex < 0) {
				angleIndex = cosTable.length - 1;
			}
			int radius = 0;
			int r = xd * xd + yd * yd;
			int px, py;
			// Newton's method from r down to the integer square root, for example r = 2500 (xd 30,
			// yd 40) goes 1250, 626, 314, 160, 87, 57, 50 and stops because 50*50 <= 2500 < 51*51.
			radius = r;
			// integer square root
			while (radius * radius > r || (radius + 1) * (radius + 1) <= r) {
				radius = (radius + r / radius) / 2;
			}
			// Dividing by ten makes the push small: a distance of 50 becomes 5, so pieces nearer
			// than 10 pixels to CENTER are not pushed at all.
			radius = radius / 10;

			if (radius > 0) {
				px = cosTable[angleIndex] * radius / 32;
				py = cosTable2[angleIndex] * radius / 32;

				// Pushes the piece away from CENTER on each axis, so pieces farther out are drawn
				// farther out.
				if (cx < CENTER) {
					cx -= px;
				} else {
					cx += px;
				}
				if (cy < CENTER) {
					cy -= py;
				} else {
					cy += py;
				}
			}
			// Converts board coordinates to screen coordinates by centring the board in the play
			// area; the +3 and the later -NODE_ORBIT_RADIUS offset the 23x24 frame from the piece
			// centre.
			cx += (Game.areaWidth - BOARD_WIDTH) / 2 + BOARD_X + GENERATOR_CENTER_BUFFER + 3;
			cy += (Game.areaHeight - BOARD_HEIGHT) / 2 + BOARD_Y + GENERATOR_CENTER_BUFFER + 3;

			cx -= NODE_ORBIT_RADIUS;
			cy -= NODE_ORBIT_RADIUS;

			g.setClip(cx, cy, 23, 24);

			// The clip shows one 23-pixel-wide frame, chosen by piece index: piece 4 gives 4 % 3 =
			// 1, so the strip is shifted 23 pixels left.
			Gfx.drawImage(g, cursorImage, cx - i % 3 * 23, cy, 0);
		}
	}

	private static void drawOrbits(Graphics g) {
		int i, j;
		for (i = 0; i < NUM_OF_BUBBLES; ++i) {
			// Each piece's ring starts 10 degrees later than the one before, so angleOffset
			// rotates all twelve rings together.
			int offAngle = angleOffset + i * NODE_OFFSET_ANGLE;
			// Splits the angle into a quadrant and a 0..89 table index. For example offAngle 100
			// gives quadrant (phase + 1) % 4 and index 10.
			int quadrant = ((phase + offAngle / 90) % 4);
			int offIndex = offAngle % 90;
			g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			Gfx.setColor(g, 0x4A4B55);

			int cx = (Game.areaWidth - BOARD_WIDTH) / 2 + BOARD_X + GENERATOR_CENTER_BUFFER + ((cellFlags[i] >> 16) & 0x0000FFFF);
			int cy = (Game.areaHeight - BOARD_HEIGHT) / 2 + BOARD_Y + GENERATOR_CENTER_BUFFER + (cellFlags[i] & 0x0000FFFF);

			g.fillArc(cx, cy, NODE_ORBIT_RADIUS * 2, NODE_ORBIT_RADIUS * 2, 0, 360);
			for (j = 0; j < 6; ++j) {

				// Chooses one of four 6-pixel frames; it changes with actionCount, with dot
				// position j, and every three animFrame ticks.
				int cFrameOffset = (actionCount + j + (animFrame / 3) % 4) % 4;

				int cx1 = (Game.areaWidth - BOARD_WIDTH) / 2 + BOARD_X + GENERATOR_CENTER_BUFFER + ((cellFlags[i] >> 16) & 0x0000FFFF) + NODE_ORBIT_RADIUS + 1;
				int cy1 = (Game.areaHeight - BOARD_HEIGHT) / 2 + BOARD_Y + GENERATOR_CENTER_BUFFER + (cellFlags[i] & 0x0000FFFF) + NODE_ORBIT_RADIUS + 1;

				// Each quadrant flips the signs of the table offsets to place the dot on the ring
				// of radius NODE_ORBIT_RADIUS around the piece centre.
				switch (quadrant) {
				case 0:
					cx1 += NODE_ORBIT_RADIUS * cosTable[offIndex] / 32;
					cy1 -= NODE_ORBIT_RADIUS * cosTable2[offIndex] / 32;
					break;
				case 1:
					cx1 += NODE_ORBIT_RADIUS * cosTable[offIndex] / 32;
					cy1 += NODE_ORBIT_RADIUS * cosTable2[offIndex] / 32;
					break;
				case 2:
					cx1 -= NODE_ORBIT_RADIUS * cosTable[offIndex] / 32;
					cy1 += NODE_ORBIT_RADIUS * cosTable2[offIndex] / 32;
					break;
				case 3:
					cx1 -= NODE_ORBIT_RADIUS * cosTable[offIndex] / 32;
					cy1 = cy1 - NODE_ORBIT_RADIUS * cosTable2[offIndex] / 32;
					break;
				default:
				}

				cx1 -= 3;
				cy1 -= 3;
				g.setClip(cx1, cy1, 6, 6);
				Gfx.drawImage(g, backImage, cx1 - cFrameOffset * 6, cy1, 0);

				// Steps 60 degrees to the next of six dots, carrying into the next quadrant: index
				// 10 goes to 70, then to 130, which becomes 40 in the following quadrant.
				offIndex += 60;
				if (offIndex >= 90) {
					offIndex %= 90;
					quadrant++;
					quadrant %= 4;
				}
			}
		}

	}

	private static void drawPanel(Graphics g, boolean drawButton) {
		// Panel sits 102 pixels right of the board origin; the optional button overlaps the
		// panel's last 8 pixels.
		Gfx.drawImage(g, panelImage, (Game.areaWidth - BOARD_WIDTH) / 2 + BOARD_X + 102, (Game.areaHeight - BOARD_HEIGHT) / 2 + BOARD_Y + 8, 0);
		if (drawButton) {
			Game.drawButton(g, 16, true, 0, true, (Game.areaWidth - BOARD_WIDTH) / 2 + BOARD_X + 102, (Game.areaHeight - BOARD_HEIGHT) / 2 + BOARD_Y + 8 + panelImage.getHeight() - 8);
		}

	}

	private static void advanceStage() {
		if (stage < 5) {
			stage++;
			// Only reached when stage was -1. Otherwise the timer is counter scaled by 1000/60,
			// for example counter 3 gives 50.
			if (stage == 0) {
				stageTimer = 7;
			} else
				stageTimer = 1000 * counter / 60;
		} else {
			// Once stage has reached 5, further calls set finished instead of advancing.
			finished = true;
		}
	}

	private static void spawnSparkle() {
		// A 15 percent chance per call; when it fails nothing is spawned.
		if (Math.abs(Game.random.nextInt()) % 100 < BUBBLE_SPAWN_RATE) {
			int px;
			int py;
			int radius = Math.abs(Game.random.nextInt()) % PLAY_RADIUS;
			int angle = Math.abs(Game.random.nextInt()) % 90;

			px = CENTER;
			py = CENTER;
			int i = Math.abs(Game.random.nextInt()) % 4;
			// The four cases swap and negate the two table entries to put the point in one of four
			// quarters of a disc of radius under PLAY_RADIUS around CENTER.
			switch (i) {
			case 0:
				px += cosTable[angle] * radius / 32;
				py += -cosTable2[angle] * radius / 32;
				break;
			case 1:
				px += cosTable2[angle] * radius / 32;
				py += cosTable[angle] * radius / 32;
				break;
			case 2:
				px += -cosTable[angle] * radius / 32;
				py += cosTable2[angle] * radius / 32;
				break;
			case 3:
				px += -cosTable2[angle] * radius / 32;
				py += -cosTable[angle] * radius / 32;
				break;
			default:
			}

			px += (Game.areaWidth - BOARD_WIDTH) / 2 + BOARD_X - 17;
			py += (Game.areaHeight - BOARD_HEIGHT) / 2 + BOARD_Y - 17;

			// Stage picks the smoke variant: 1 at stage 4, 2 at stage 5, 0 otherwise.
			if( stage == 4) {
				spawnSmoke(px,py,0,1);
			} else if( stage == 5) {
				spawnSmoke(px,py,0,2);
			} else
				spawnSmoke(px,py,0,0);

		}
	}

	/**
	 * Directions 0..3 move pieces up, right, down and left by a random 3..7 pixels; any other
	 * value leaves every piece unchanged.
	 */
	private static void scatterPieces( int direction) {
		if (direction < 0 || direction > 3) {
			return;
		}
		int x, y;
		x = 0;
		y = 0;
		int i;
		for (i = 0; i < NUM_OF_BUBBLES; ++i) {
			int cx = (cellFlags[i] >> 16) & 0x0000FFFF;
			cx += NODE_ORBIT_RADIUS;

			int cy = cellFlags[i] & 0x0000FFFF;
			cy += NODE_ORBIT_RADIUS;

			// and how much it wants to travel?
			int travel = 3 + Math.abs(Game.random.nextInt()) % 5;

			switch (direction) {
			case 0:
				x = cx;
				y = cy - travel;
				break;
			case 1:
				x = cx + travel;
				y = cy;
				break;
			case 2:
				x = cx;
				y = cy + travel;
				break;
			case 3:
				x = cx - travel;
				y = cy;
				break;
			default:
			}
			// A piece within 7 pixels of the centre line it is moving along stays put; other
			// pieces try a perpendicular step instead.
			if (isOutsideCircle(x, y)) {
				if (((cx > CENTER - 7 && cx < CENTER + 7) && (direction == 0 || direction == 2)
						|| ((cy > CENTER - 7 && cy < CENTER + 7) && (direction == 1 || direction == 3)))) {
					x = cx;
					y = cy;
				} else {
					if (direction == 1 || direction == 3) {
						if (Math.abs(Game.random.nextInt()) % 2 == 0) {
							x = cx;
							y = cy - travel;
						} else {
							x = cx;
							y = cy + travel;
						}
					} else {
						if (Math.abs(Game.random.nextInt()) % 2 == 0) {
							x = cx + travel;
							y = cy;
						} else {
							x = cx - travel;
							y = cy;
						}
					}
					// The fallback step is dropped, keeping the old position, if it still leaves
					// the circle or lands on another piece.
					if (isOutsideCircle(x, y) || collidesWithOthers(i, x, y)) {
						x = cx;
						y = cy;
					}
				}
			} else if (collidesWithOthers(i, x, y)) {
				// A blocked step inside the circle turns diagonal, using table entry 45 for both
				// axes, and picks a random side of the intended direction.
				x = cosTable[45] * travel / 32;
				y = cosTable2[45] * travel / 32;
				switch (direction) {
				case 0:
					if (Math.abs(Game.random.nextInt()) % 2 == 0) {
						x = cx + x;
						y = cy - y;
					} else {
						x = cx - x;
						y = cy - y;
					}
					break;
				case 1:
					if (Math.abs(Game.random.nextInt()) % 2 == 0) {
						x = cx + x;
						y = cy - y;
					} else {
						x = cx + x;
						y = cy + y;
					}
					break;
				case 2:
					if (Math.abs(Game.random.nextInt()) % 2 == 0) {
						x = cx + x;
						y = cy + y;
					} else {
						x = cx - x;
						y = cy + y;
					}
					break;
				case 3:
					if (Math.abs(Game.random.nextInt()) % 2 != 0) {
						x = cx - x;
						y = cy + y;
					} else {
						x = cx - x;
						y = cy - y;
					}
					break;
				default:
				}
				if (isOutsideCircle(x, y) || collidesWithOthers(i, x, y)) {
					x = cx;
					y = cy;
				}
			}
			// The two masks together clear the whole word before the new halves are ORed in.
			cellFlags[i] &= 0x0000FFFF;
			cellFlags[i] &= (0xFFFF0000);

			// Converts the centre back to the stored top-left form by subtracting
			// NODE_ORBIT_RADIUS.
			cellFlags[i] |= (x - NODE_ORBIT_RADIUS) << 16;
			cellFlags[i] |= y - NODE_ORBIT_RADIUS;
		}
	}

	private static boolean isOutsideCircle(int x, int y) {
		int xd = Math.abs(CENTER - x);
		int yd = Math.abs(CENTER - y);

		// Strict comparison, so a point exactly PLAY_RADIUS away, such as (88, 53), counts as
		// inside.
		if (xd * xd + yd * yd > PLAY_RADIUS * PLAY_RADIUS) {
			return true;
		}
		return false;
	}

	private static boolean collidesWithOthers(int index, int x, int y) {
		boolean collides = false;
		int i;
		for (i = 0; i < NUM_OF_BUBBLES; ++i) {
			int cx = (cellFlags[i] >> 16) & 0x0000FFFF;
			cx += NODE_ORBIT_RADIUS;

			int cy = cellFlags[i] & 0x0000FFFF;
			cy += NODE_ORBIT_RADIUS;

			if (i == index) {
				continue;
			}
			// Centres closer than 10 pixels collide. The piece at index is skipped, so a piece
			// never blocks its own move.
			if ((x - cx) * (x - cx) + (y - cy) * (y - cy) < 10 * 10) {
				collides = true;
			}
		}
		return collides;
	}

	private static void updatePieces() {
		if (finished) {
			return;
		}
		// Phase bit 1 starts a round: all six slots get 0x21, and phase becomes 2 so this branch
		// runs once.
		if ((phase & 1) != 0) {

			cellStates[0] = 0x21;
			cellStates[1] = 0x21;
			cellStates[2] = 0x21;
			cellStates[3] = 0x21;
			cellStates[4] = 0x21;
			cellStates[5] = 0x21;

			// Retries 0, 1 and 2 give 5, 4 and 3 attempts; other values keep the previous count.
			switch (Game.retries) {
			case 0:
				attemptsLeft = 5;
				break;
			case 1:
				attemptsLeft = 4;
				break;
			case 2:
				attemptsLeft = 3;
				break;
			default:
			}
			boolean[] sp = {false, false, false, false, false, false};

			int i;
			// Rejection sampling redraws until an unused value appears, so cellLevels[0..5] end up
			// a permutation of 1..6.
			for (i = 0; i < 6; ++i) {
				int val;
				do {
					val = Math.abs(Game.random.nextInt()) % 6 + 1;

				} while (sp[val - 1] == true);

				sp[val - 1] = true;
				cellLevels[i] = val;
			}

			phase = 2;
			return;
		} else if ((phase & 4) != 0) {
			// Phase bit 4 gives every slot 0x41, reloads difficulty and resets angleOffset, then
			// moves to phase 8.
			cellStates[0] = 0x41;
			cellStates[1] = 0x41;
			cellStates[2] = 0x41;
			cellStates[3] = 0x41;
			cellStates[4] = 0x41;
			cellStates[5] = 0x41;

			loadDifficulty();

			angleOffset = 0;
			phase = 8;
			return;

		} else if (dirty) {
			// Indexes with stage - 1, so stage must be 1..6 whenever this runs.
			cellStates[stage - 1] |= 0x8;

			cellStates[stage - 1] &= ~(0x40);

			cellFlags[stage - 1] -= PRIVATE_FIELD1;

			boolean hit = false;
			// These angles match the ones drawBoard uses for each slot and must change together.
			if (stage == 1) {
				hit = isNearSmallTarget( 270, cellFlags[stage - 1]);
			} else if (stage == 2) {
				hit = isNearSmallTarget( 306, cellFlags[stage - 1]);
			} else if (stage == 3) {
				hit = isNearSmallTarget( 342, cellFlags[stage - 1]);
			} else if (stage == 4) {
				hit = isNearSmallTarget( 23, cellFlags[stage - 1]);
			} else if (stage == 5) {
				hit = isNearLargeTarget( 60, cellFlags[stage - 1]);
			} else if (stage == 6) {
				hit = isNearLargeTarget( 100, cellFlags[stage - 1]);
			}
			// A hit ends input for this slot and replaces every flag with 0x4 alone, starting the
			// wait below.
			if (hit) {
				dirty = false;
				cellStates[stage - 1] = PRIVATE_FIELD2;
			}
		}

		if ((cellStates[stage - 1] & PRIVATE_FIELD2) != 0) {
			// waitTicks counts up from 0, so the slot waits 16 calls before the state becomes
			// 0x12.
			if (waitTicks > 15) {

				cellStates[stage - 1] = 2;

				cellStates[stage - 1] |= 0x10;

				cellStates[stage - 1] &= ~(PRIVATE_FIELD2);

				waitTicks = 0;
			} else {
				waitTicks++;
			}
		}

		if ((cellStates[stage - 1] & 0x10) != 0) {
			cellFlags[stage - 1] += 5;

			// Offset stops at ((areaWidth - 86) >> 2) + 43; with areaWidth 176 that is 22 + 43 =
			// 65.
			if (cellFlags[stage - 1] >= ((Game.areaWidth - (SPACE_AROUND_CENTER * 2)) >> 2) + 43) {
				cellFlags[stage - 1] = ((Game.areaWidth - (SPACE_AROUND_CENTER * 2)) >> 2) + 43;

				cellStates[stage - 1] |= 0x40;

				cellStates[stage - 1] &= ~(0x10);
				// Reaching the limit sets the highlight bit; the game finishes only when
				// angleOffset is 6 at that moment.
				if (angleOffset == 6) {
					finished = true;
				}
			}
		}
	}

	/**
	 * Slot angles are 270, 306, 342, 23, 60 and 100, and all slots share one pivot at half the
	 * screen width and 37/59 of the area height.
	 */
	private static void drawBoard(Graphics g) {
		drawSprite(g, panelImage, (Game.screenWidth >> 1) - 43, Game.areaHeight * 37 / 59 - 39, 86, 78, 91, 0, 0, false);
		drawSprite(g, spriteSheet, (Game.screenWidth >> 1) - 43 + 43 - 33, Game.areaHeight * 37 / 59 + 39 - 12 - 38, 66, 38, 0, 0, 0, false);

		// Slots 0..3 draw a panel part while bit 0x4 is clear and a sprite part while bit 0x1 is
		// set; slots 4 and 5 draw only their sprite part.
		if ((cellStates[0] & PRIVATE_FIELD2) == 0) {
			drawRotatedImage(g, 270, cellFlags[0], panelImage, Game.screenWidth >> 1, Game.areaHeight * 37 / 59, 34, 30, 0, 91);
		}
		if ((cellStates[0] & 1) != 0) {
			drawRotatedImage(g, 270,cellFlags[0], spriteSheet, Game.screenWidth >> 1, Game.areaHeight * 37 / 59 + 17 - 15, 22, 15, 128, 12);
		}

		if ((cellStates[1] & PRIVATE_FIELD2) == 0) {
			drawRotatedImage(g, 306, cellFlags[1], panelImage, Game.screenWidth >> 1, Game.areaHeight * 37 / 59, 34, 30, 0, 91);
		}
		if ((cellStates[1] & 1) != 0) {
			drawRotatedImage(g, 306, cellFlags[1], spriteSheet, Game.screenWidth >> 1, Game.areaHeight * 37 / 59 + 17 - 24 + 6, 32, 24, 66, 0);
		}

		if ((cellStates[2] & PRIVATE_FIELD2) == 0) {
			drawRotatedImage(g, 342, cellFlags[2], panelImage, Game.screenWidth >> 1, Game.areaHeight * 37 / 59, 34, 30, 0, 91);
		}
		if ((cellStates[2] & 1) != 0) {
			drawRotatedImage(g, 342, cellFlags[2], spriteSheet, Game.screenWidth >> 1, Game.areaHeight * 37 / 59 + 17 - 22 + 5, 30, 22, 98, 0);
		}
		if ((cellStates[3] & PRIVATE_FIELD2) == 0) {
			drawRotatedImage(g, 23, cellFlags[3], panelImage, Game.screenWidth >> 1, Game.areaHeight * 37 / 59, 34, 30, 0, 91);
		}
		if ((cellStates[3] & 1)!= 0) {
			drawRotatedImage(g, 23, cellFlags[3], spriteSheet, Game.screenWidth >> 1, Game.areaHeight * 37 / 59 + 17 - 12, 23, 12, 128,0);
		}
		if ((cellStates[4] & PRIVATE_FIELD2) == 0) {
			drawRotatedImage(g, 60, cellFlags[4], spriteSheet, Game.screenWidth >> 1, Game.areaHeight * 37 / 59 - 18, 18, 36, 151, 0);
		}
		if ((cellStates[5] & PRIVATE_FIELD2) == 0) {
			drawRotatedImage(g, 100, cellFlags[5], spriteSheet, Game.screenWidth >> 1, Game.areaHeight * 37 / 59 - 18, 18, 36, 169, 0);
		}

		// A slot's icon shows when its 0x20 bit is set or when counter equals its 1-based slot
		// number.
		if ((cellStates[0] & 0x20) != 0 || counter == 1) {
			drawRotatedImage(g, 270, cellFlags[0], iconImage, Game.screenWidth >> 1, Game.areaHeight * 37 / 59 + 17 - 3, 16, 16, 16 * cellLevels[0], 0);
		}

		if ((cellStates[1] & 0x20) != 0 || counter == 2) {
			drawRotatedImage(g, 306, cellFlags[1], iconImage, Game.screenWidth >> 1, Game.areaHeight * 37 / 59 + 17 - 3, 16, 16, 16 * cellLevels[1], 0);
		}

		if ((cellStates[2] & 0x20) != 0 || counter == 3) {
			drawRotatedImage(g, 342, cellFlags[2], iconImage, Game.screenWidth >> 1, Game.areaHeight * 37 / 59 + 17 - 3, 16, 16, 16 * cellLevels[2], 0);
		}

		if ((cellStates[3] & 0x20) != 0 || counter == 4) {
			drawRotatedImage(g, 23, cellFlags[3], iconImage, Game.screenWidth >> 1, Game.areaHeight * 37 / 59 + 17 - 3, 16, 16, 16 * cellLevels[3], 0);
		}

		if ((cellStates[4] & 0x20) != 0 || counter == 5) {
			drawRotatedImage(g, 60, cellFlags[4], iconImage, Game.screenWidth >> 1 , Game.areaHeight * 37 / 59 + 9 - 10, 16, 16, 16 * cellLevels[4], 0);
		}

		if ((cellStates[5] & 0x20) != 0 || counter == 6) {
			drawRotatedImage(g, 100, cellFlags[5], iconImage, Game.screenWidth >> 1, Game.areaHeight * 37 / 59 + 9 - 10, 16, 16, 16 * cellLevels[5], 0);
		}

		// Maps stage to its slot angle; stages 5 and 6 lift the highlight 18 pixels.
		if( ( cellStates[stage-1] & 0x40 ) != 0 ) {
			int angle = 0;
			int type = 0, extra = 0;
			if (stage == 1) {
				angle = 270;
				type = 0;
			} else if (stage == 2) {
				angle = 306;
				type = 1;
			} else if (stage == 3) {
				angle = 342;
				type = 2;
			} else if (stage == 4) {
				angle = 23;
				type = 3;
			} else if (stage == 5) {
				angle = 60;
				type = 4;
				extra = 18;
			} else if (stage == 6) {
				angle = 100;
				type = 5;
				extra = 18;
			}
			drawRotatedImage(g, angle, cellFlags[type], backImage, Game.screenWidth >> 1, Game.areaHeight * 37 / 59 - extra + 17 - 17, 38, 35, 0, 0);
		}

		// While a slot is held, its rotated part is drawn and a centred source rectangle from
		// spriteSheet, sized per stage, is drawn upright over it.
		if ((cellStates[stage - 1] & PRIVATE_FIELD2) != 0) {

			int angle = 0;
			int xp=0,yp=0,wp=0,hp=0;
			if (stage == 1) {
				angle = 270;
				xp=128;yp=12;wp=22;hp=15;
			} else if (stage == 2) {
				angle = 306;
				xp=66;yp=0;wp=32;hp=24;
			} else if (stage == 3) {
				angle = 342;
				xp = 98;yp=0;wp=30;hp=22;
			} else if (stage == 4) {
				angle = 23;
				xp=128;yp=0;wp=23;hp=12;
			} else if (stage == 5) {
				angle = 60;
				xp=70;yp=24;wp=18;hp=15;
			} else if (stage == 6) {
				angle = 100;
				xp=70;yp=39;wp=18;hp=18;
			}

			if (stage == 5) {
				drawRotatedImage(g, angle, cellFlags[stage - 1], spriteSheet, Game.screenWidth >> 1, Game.areaHeight * 37 / 59, 35, 29, 0, 38);
			} else if (stage == 6) {
				drawRotatedImage(g, angle, cellFlags[stage - 1], spriteSheet, Game.screenWidth >> 1, Game.areaHeight * 37 / 59, 35, 29, 35, 38);
			} else {
				drawRotatedImage(g, angle, cellFlags[stage - 1], panelImage, Game.screenWidth >> 1, Game.areaHeight * 37 / 59, 33, 32, 91, 78);
			}
			drawSprite(g, spriteSheet, (Game.screenWidth >> 1) - 43 + 43 - (wp >> 1), Game.areaHeight * 37 / 59 + 19 - (hp >> 1), wp, hp, xp, yp, 0, false);
		}
		
		// The label box sits where drawBoard draws the first panel section and names the current
		// stage's item; it also sets Game.textOverlay.
		if (dirty) {
			Game.textOverlay = true;
			
			if (stage == 1) {
				Game.drawBox(g,Lang.get("ingredient11"),(Game.screenWidth >> 1) - 43,0 + Game.areaHeight * 37 / 59 - 39,86, 17, true, false);
			} else if (stage == 2) {
				Game.drawBox(g,Lang.get("ingredient5"),(Game.screenWidth >> 1) - 43,0 + Game.areaHeight * 37 / 59 - 39,86,17, true, false);
			} else if (stage == 3) {
				Game.drawBox(g,Lang.get("ingredient12"),(Game.screenWidth >> 1) - 43,0 + Game.areaHeight * 37 / 59 - 39,86,17, true, false);
			} else if (stage == 4) {
				Game.drawBox(g,Lang.get("ingredient14"),(Game.screenWidth >> 1) - 43,0 + Game.areaHeight * 37 / 59 - 39,86,17, true, false);
			} else if (stage == 5) {
				Game.drawBox(g,Lang.get("ingredient7"),(Game.screenWidth >> 1) - 43,0 + Game.areaHeight * 37 / 59 - 39,86,17, true, false);
			} else if (stage == 6) {
				Game.drawBox(g,Lang.get("ingredient13"),(Game.screenWidth >> 1) - 43,0 + Game.areaHeight * 37 / 59 - 39,86,17, true, false);
			}
			
		}
	}
}
