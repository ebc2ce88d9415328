/*
 * Draws and advances one frame of whichever mini-game MiniGameScreen.levelIndex selects, with
 * paintState as the single entry point. The events mask picks what happens in that frame. Bits 4,
 * 2 and 16 usually draw, call tickFrame and run that game's update step. Bits 32 and 8 draw and
 * update without tickFrame, and bit 64 mostly only draws. All state lives in static fields shared
 * by every case, and a field's meaning depends on the active game: stage and angleOffset are a
 * position in one game and step counters in others. Several cases also write
 * MiniGameScreen.hudFlags, baseX or needsRedraw, which the screen reads outside this class.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Paint and update dispatch for the mini-game states.
public final class GameBoard {
	/**
	 * Nothing in this class assigns these sheets. Each case dereferences the ones it draws, so
	 * they must be non-null for the active game, and the same field can hold a different sheet per
	 * game.
	 */
	private static Image panelImage;
	private static Image spriteSheet;
	private static Image backImage;
	private static Image backgroundImage;
	private static Image cursorImage;
	private static Image borderImage;
	private static Image cardImage;
	private static Image overlayImage;
	private static Image aidImage;
	private static Image altIconImage;
	private static Image arrowsImage;

	/**
	 * Step or state number of the active game: a path position's x in case 7, a pressCount preset
	 * in cases 8 and 13, and a completion marker at 60 in case 14.
	 */
	private static int stage;
	/**
	 * Package-visible. Case 3 bumps it every third frame, case 12 uses it as a slide offset, case
	 * 9 as a frame row (0 to 5) into cellFlags, and case 7 as the y coordinate.
	 */
	static int angleOffset;
	private static int phase;
	/**
	 * Package-visible. Case 12 counts the remaining rounds, case 9 drives the lower indicator (0,
	 * 1, 2), and case 7 stores the y position from before a move.
	 */
	static int actionCount;
	/**
	 * Package-visible. Case 0 treats it as bit flags that gate paintCounter, case 9 starts a spin
	 * when bits 1 and 2 are both set, and case 7 holds the x velocity in 1/1024 px per frame.
	 */
	static int counter;
	/**
	 * Case 7 holds the y velocity in 1/1024 px per frame, case 11 counts completed swaps, and case
	 * 3 sets it from a pressCount preset.
	 */
	private static int bonusCount;
	/**
	 * Case 11 holds the number of swaps needed and is used as a divisor there. Case 7 holds the
	 * number of path points in cellLevels and is reset to 0 after every frame's walk.
	 */
	private static int countdown;
	private static int level;
	private static int activeCount;
	private static int baseX;
	private static int baseY;
	private static int attemptsLeft;
	private static int activeFlags;

	/**
	 * Case 11 reads it as sprite x coordinates. Case 9 reads it as a frame table (36 ints per
	 * stage, 6 per angleOffset, plus jitter points from 114). Case 7 uses it as a 20x20 bitset
	 * packed 8 bits per int.
	 */
	private static int[] cellFlags;
	/**
	 * Package-visible. Case 11 reads sprite y coordinates from it, and case 7 reads path points
	 * from it as x,y pairs at indices 2i and 2i+1.
	 */
	static int[] cellLevels;
	/**
	 * Case 7 keeps five sparkle slots across three arrays indexed alike: cellStates holds x, dxs
	 * holds y, and dys holds the age (negative means free, 1 to 80 means alive).
	 */
	private static int[] cellStates;
	private static int[] dxs;
	private static int[] dys;
	/**
	 * Twelve-entry table read in 16.16 fixed point; case 7 reads x three entries ahead of y, so
	 * the two values sit a quarter of the table apart.
	 */
	private static int[] spriteSrcX;
	private static int[] auxTableN, auxTableO, auxTableP, auxTableQ, auxTableR;

	static long eventMask;
	private static long flags;

	/**
	 * Package-visible. It switches on drawBoard2 in case 13, and case 8 sets it on press 1 without
	 * ever clearing it.
	 */
	static boolean dirty;
	private static boolean animating;

	/**
	 * Per-game frame counters. Their reset points are set per case, for example case 11 zeroes
	 * animFrame at each stage change and case 12 sets it to -1.
	 */
	private static int animFrame, waitTicks;
	/**
	 * In case 9 animTick rises every call and picks the smoke frame. In case 12 it counts down how
	 * long phase stays in hudFlags. In case 8 delayCounter holds off advanceStep2Internal.
	 */
	private static int animTick, delayCounter;

	/**
	 * Offscreen surface for case 7, created on first use and kept. Because it is never cleared,
	 * the sprites drawn on it build up a trail across frames.
	 */
	private static Graphics backBufferGraphics;
	private static int lives;

	private static int[] frameTableA;
	private static int[] colorTable;
	private static int[] frameTableC;
	private static int[] frameTableD;

	private static int cursorX, cursorY;
	/**
	 * When true, case 0 hides the counter overlay whatever the counter bits are.
	 */
	private static boolean airborne;
	/**
	 * Package-visible completion flag. Once set, most cases stop advancing their own state, and
	 * case 3 stops drawing altogether.
	 */
	static boolean finished;

	private static int[] buffer = null;
	/**
	 * Image behind backBufferGraphics, blitted to the screen on every case-7 frame.
	 */
	private static Image backBufferImage = null;

	/**
	 * The else-if chains test bits in the order 4, 2, 16, 32, 8, 64, so the first set bit wins.
	 * For example, a mask of 4|32 takes the bit-4 path and never the bit-32 one.
	 */
	static void paintState(Graphics gfx, int events) {
		// A levelIndex with no case (such as 19) matches nothing, so the frame draws nothing and
		// updates no state.
		switch (MiniGameScreen.levelIndex) {

		// Order in every branch: paint the board, overlay the timer, then the counter, and update
		// last. The frame therefore shows the state from before this call's update.
		case 0: {
			Graphics pen = gfx;
			int mask = events;
			if ((mask & 4) != 0) {
				paint(pen);
				drawTimer(pen);
				tickFrame();
				// paintCounter runs only when counter has none of bits 4, 8, 16, 64, 128 and 256
				// set and the player is not airborne. For example, counter 3 (bits 1 and 2) still
				// paints, but counter 20 does not.
				if ((counter & 16) == 0 && (counter & 8) == 0 && (counter & 4) == 0 && (counter & 64) == 0 && (counter & 128) == 0 && (counter & 256) == 0 && !airborne) {
					paintCounter(pen);
				}
				updateState(mask);
			} else if ((mask & 2) != 0) {
				paint(pen);
				drawTimer(pen);
				tickFrame();
				if ((counter & 16) == 0 && (counter & 8) == 0 && (counter & 4) == 0 && (counter & 64) == 0 && (counter & 128) == 0 && (counter & 256) == 0 && !airborne) {
					paintCounter(pen);
				}
				updateState(mask);
			} else if ((mask & 16) != 0) {
				paint(pen);
				drawTimer(pen);
				tickFrame();
				if ((counter & 16) == 0 && (counter & 8) == 0 && (counter & 4) == 0 && (counter & 64) == 0 && (counter & 128) == 0 && (counter & 256) == 0 && !airborne) {
					paintCounter(pen);
				}
				updateState(mask);
			} else if ((mask & 32) != 0) {
				paint(pen);
				drawTimer(pen);
				if ((counter & 16) == 0 && (counter & 8) == 0 && (counter & 4) == 0 && (counter & 64) == 0 && (counter & 128) == 0 && (counter & 256) == 0 && !airborne) {
					paintCounter(pen);
				}
				updateState(mask);
			} else if ((mask & 8) != 0) {
				paint(pen);
				drawTimer(pen);
				if ((counter & 16) == 0 && (counter & 8) == 0 && (counter & 4) == 0 && (counter & 64) == 0 && (counter & 128) == 0 && (counter & 256) == 0 && !airborne) {
					paintCounter(pen);
				}
				updateState(mask);
			} else if ((mask & 64) != 0) {
				paint(pen);
				drawTimer(pen);
			}
			{
				break;
			}
		}

		// The branches differ only in whether tickFrame runs: bits 4, 2 and 16 call it, 32 and 8
		// do not, and 64 neither ticks nor animates.
		case 1: {
			Graphics pen = gfx;
			int mask = events;
			if ((mask & 4) != 0) {
				spinnerDraw(pen);
				drawTimer(pen);
				tickFrame();
				tickAnimationAll();
			} else if ((mask & 2) != 0) {
				spinnerDraw(pen);
				drawTimer(pen);
				tickFrame();
				tickAnimationAll();
			} else if ((mask & 16) != 0) {
				spinnerDraw(pen);
				drawTimer(pen);
				tickFrame();
				tickAnimationAll();
			} else if ((mask & 32) != 0) {
				spinnerDraw(pen);
				drawTimer(pen);
				tickAnimationAll();
			} else if ((mask & 8) != 0) {
				spinnerDraw(pen);
				drawTimer(pen);
				tickAnimationAll();
			} else if ((mask & 64) != 0) {
				spinnerDraw(pen);
				drawTimer(pen);
			}

			// These two frames are drawn after the chain even when no bit matched. They are
			// centred horizontally, 29 px above and 21 px below the screen centre.
			drawIconFrame(gfx, 6, MiniGameScreen.screenWidth >> 1, (MiniGameScreen.screenHeight >> 1) - 29, 17);
			drawIconFrame(gfx, 5, MiniGameScreen.screenWidth >> 1, (MiniGameScreen.screenHeight >> 1) + 29 - 8, 17);
			break;
		}

		case 2: {
			Graphics pen = gfx;
			int mask = events;
			if ((mask & 4) != 0) {
				drawSlots(pen);
				drawTimer(pen);
				tickFrame();
				updateSlots();
				MiniGameScreen.needsRedraw = true;
				// The box is 86 px wide at half-width minus 43, so it is centred. Its y is
				// canvasHeight*37/59+26: for a height of 320, 11840/59 truncates to 200, giving
				// 226.
				MiniGameScreen.drawBox(pen, Localizer.lookup("ingredient1"), (MiniGameScreen.screenWidth >> 1) - 43, 0 + MiniGameScreen.canvasHeight * 37 / 59 + 26, 86, 17, false, false);
			} else if ((mask & 2) != 0) {
				drawSlots(pen);
				drawTimer(pen);
				tickFrame();
				updateSlots();
				MiniGameScreen.needsRedraw = true;
				MiniGameScreen.drawBox(pen, Localizer.lookup("ingredient1"), (MiniGameScreen.screenWidth >> 1) - 43, 0 + MiniGameScreen.canvasHeight * 37 / 59 + 26, 86, 17, false, false);
			} else if ((mask & 16) != 0) {
				drawSlots(pen);
				drawTimer(pen);
				tickFrame();
				updateSlots();
				MiniGameScreen.needsRedraw = true;
				MiniGameScreen.drawBox(pen, Localizer.lookup("ingredient1"), (MiniGameScreen.screenWidth >> 1) - 43, 0 + MiniGameScreen.canvasHeight * 37 / 59 + 26, 86, 17, false, false);
			} else if ((mask & 32) != 0) {
				// Bits 32 and 8 clear the two HUD bits and draw without running updateSlots, so
				// the slots stay frozen.
				MiniGameScreen.hudFlags &= ~0x200000L;
				MiniGameScreen.hudFlags &= ~0x400000L;
				drawSlots(pen);
				drawTimer(pen);
			} else if ((mask & 8) != 0) {
				MiniGameScreen.hudFlags &= ~0x200000L;
				MiniGameScreen.hudFlags &= ~0x400000L;
				drawSlots(pen);
				drawTimer(pen);
			} else if ((mask & 64) != 0) {
				drawSlots(pen);
			}
			{
				break;
			}
		}

		// The whole case is guarded by finished, so once the game completes this state draws
		// nothing at all.
		case 3: {
			Graphics pen = gfx;
			int mask = events;
			if (!finished) {
				int events3 = mask;
				if (!finished) {
					// animFrame rises every call and angleOffset only when animFrame is a multiple
					// of 3, e.g. at 3, 6 and 9.
					if (++animFrame % 3 == 0) {
						angleOffset++;
					}
					// Input, step and movement run only on bits 4, 2 and 16. Movement needs
					// countdown above zero, and pieces need bonusCount above zero.
					if ((events3 & 4) != 0) {
						pollInput();
						advanceStep();
						if (countdown > 0) {
							updateMovement();
						}
						if (bonusCount > 0) {
							updatePieces();
						}
					} else if ((events3 & 2) != 0) {
						pollInput();
						advanceStep();
						if (countdown > 0) {
							updateMovement();
						}
						if (bonusCount > 0) {
							updatePieces();
						}
					} else if ((events3 & 16) != 0) {
						pollInput();
						advanceStep();
						if (countdown > 0) {
							updateMovement();
						}
						if (bonusCount > 0) {
							updatePieces();
						}
					} else if ((events3 & 32) != 0 && bonusCount > 0) {
						updatePieces();
					}
				}
				// Each draw branch ends in break, so only the first matching bit draws, in the
				// same 4, 2, 16 order as the update chain.
				if ((mask & 4) != 0) {
					drawSpinner(pen);
					if (animating) {
						// Here the clip is at the fixed point (130, 15), while the other branches
						// offset it by baseX and baseY.
						pen.setClip(130, 15, 34, 27);
						// The panel sheet is drawn 133 px above the 34x27 clip, so only the window
						// starting at row 133 of the sheet shows.
						GraphicsUtil.drawImage(pen, panelImage, 0 + baseX + 130, 0 + baseY + 15 - 133, 0);
						MiniGameScreen.drawButton(pen, 16, true, 0, true, 0 + baseX + 130 + 9, 0 + baseY + 15 + 19);
					}
					if (bonusCount > 0) {
						drawProgressBar(pen);
					}
					if (countdown == 1) {
						drawIndicator(pen);
					}
					drawSmoke(pen);
					break;
				}
				if ((mask & 2) != 0) {
					drawSpinner(pen);
					if (animating) {
						pen.setClip(0 + baseX + 130, 0 + baseY + 15, 34, 27);
						GraphicsUtil.drawImage(pen, panelImage, 0 + baseX + 130, 0 + baseY + 15 - 133, 0);
						MiniGameScreen.drawButton(pen, 16, true, 0, true, 0 + baseX + 130 + 9, 0 + baseY + 15 + 19);
					}
					if (bonusCount > 0) {
						drawProgressBar(pen);
					}
					if (countdown == 1) {
						drawIndicator(pen);
					}
					drawSmoke(pen);
					break;
				}
				if ((mask & 16) != 0) {
					drawSpinner(pen);
					if (animating) {
						pen.setClip(0 + baseX + 130, 0 + baseY + 15, 34, 27);
						GraphicsUtil.drawImage(pen, panelImage, 0 + baseX + 130, 0 + baseY + 15 - 133, 0);
						MiniGameScreen.drawButton(pen, 16, true, 0, true, 0 + baseX + 130 + 9, 0 + baseY + 15 + 19);
					}
					if (bonusCount > 0) {
						drawProgressBar(pen);
					}
					if (countdown == 1) {
						drawIndicator(pen);
					}
					drawSmoke(pen);
					break;
				}
				// Bits 32 and 8 rebuild the display state from MiniGameScreen.pressCount each
				// frame instead of running the live update.
				if ((mask & 32) != 0 || (mask & 8) != 0) {
					MiniGameScreen.hudFlags &= ~0x1000000L;
					drawSpinner(pen);
					// A pressCount outside 0 to 4 leaves animating, bonusCount and countdown
					// unchanged from the previous frame.
					switch (MiniGameScreen.pressCount) {
						case 0:
							animating = false;
							bonusCount = 0;
							countdown = 0;
							break;

						case 1:
							animating = true;
							bonusCount = 0;
							countdown = 1;
							animTick = 8;
							break;

						case 2:
							animating = false;
							bonusCount = 1;
							countdown = 0;
							break;

						case 3:
							animating = false;
							bonusCount = 5;
							countdown = 0;
							break;

						case 4:
							animating = false;
							bonusCount = 5;
							// The second assignment wins, so bonusCount ends as 21 (5 | 0x10),
							// which still passes the bonusCount > 0 test below.
							bonusCount = 5 | 0x10;
							countdown = 0;
							break;
					}
					if (animating) {
						pen.setClip(0 + baseX + 130, 0 + baseY + 15, 34, 27);
						GraphicsUtil.drawImage(pen, panelImage, 0 + baseX + 130, 0 + baseY + 15 - 133, 0);
						MiniGameScreen.drawButton(pen, 16, true, 0, true, 0 + baseX + 130 + 9, 0 + baseY + 15 + 19);
					}
					if (bonusCount > 0) {
						drawProgressBar(pen);
					}
					if (countdown == 1) {
						drawIndicator(pen);
					}
					drawSmoke(pen);
					break;
				}
				if ((mask & 64) != 0) {
					drawSpinner(pen);
					if (animating) {
						pen.setClip(0 + baseX + 130, 0 + baseY + 15, 34, 27);
						GraphicsUtil.drawImage(pen, panelImage, 0 + baseX + 130, 0 + baseY + 15 - 133, 0);
						MiniGameScreen.drawButton(pen, 16, true, 0, true, 0 + baseX + 130 + 9, 0 + baseY + 15 + 19);
					}
					if (bonusCount > 0) {
						drawProgressBar(pen);
					}
					if (countdown == 1) {
						drawIndicator(pen);
					}
					drawSmoke(pen);
				}
			}
			break;
		}

		// animFrame only counts while unfinished. The clip is reset first because earlier drawing
		// can leave a narrow clip on this Graphics.
		case 8: {
			Graphics pen = gfx;
			int mask = events;
			if (!finished) {
				animFrame++;
			}
			pen.setClip(0, 0, MiniGameScreen.screenWidth, MiniGameScreen.screenHeight);
			if ((mask & 4) != 0) {
				paintBackdrop(pen);
				// Stage 0 shows the panel with pieces, any positive stage shows orbits and twelve
				// icons, and a negative stage shows the panel drawn with true.
				if (stage == 0) {
					drawPanel(pen, false);
					drawPieces(pen);
				} else if (stage > 0) {
					drawOrbits(pen);
					for (int i = 0; i < 12; i++) {
						paintIcon(pen, i);
					}
				} else {
					drawPanel(pen, true);
				}
				if (stage >= 2) {
					drawSmoke(pen);
				}
				// Bit 4 draws without tickFrame, while bits 2 and 16 below do call it.
				drawTimer(pen);
			} else if ((mask & 2) != 0) {
				paintBackdrop(pen);
				if (stage == 0) {
					drawPanel(pen, false);
					drawPieces(pen);
				} else if (stage > 0) {
					drawOrbits(pen);
					for (int i = 0; i < 12; i++) {
						paintIcon(pen, i);
					}
				} else {
					drawPanel(pen, true);
				}
				if (stage >= 2) {
					drawSmoke(pen);
				}
				drawTimer(pen);
				tickFrame();
			} else if ((mask & 16) != 0) {
				paintBackdrop(pen);
				if (stage == 0) {
					drawPanel(pen, false);
					drawPieces(pen);
				} else if (stage > 0) {
					drawOrbits(pen);
					for (int i = 0; i < 12; i++) {
						paintIcon(pen, i);
					}
				} else {
					drawPanel(pen, true);
				}
				if (stage >= 2) {
					drawSmoke(pen);
				}
				drawTimer(pen);
				tickFrame();
			} else if ((mask & 32) != 0 || (mask & 8) != 0) {
				paintBackdrop(pen);
				switch (MiniGameScreen.pressCount) {
					case 0:
						stage = -1;
						break;

					case 1:
						stage = 2;
						if (!dirty) {
							dirty = true;
						}
						break;

					case 2:
						stage = 3;
						break;

					case 3:
						stage = 4;
						break;
				}
				if (stage == 0) {
					drawPanel(pen, false);
					drawPieces(pen);
				} else if (stage > 0) {
					drawOrbits(pen);
					for (int i = 0; i < 12; i++) {
						paintIcon(pen, i);
					}
				} else {
					drawPanel(pen, true);
				}
				if (stage >= 2) {
					drawSmoke(pen);
				}
			} else if ((mask & 64) != 0) {
				paintBackdrop(pen);
				drawTimer(pen);
			}
			// Game logic runs after drawing, so changes show next frame. A negative stage, as set
			// by press 0, skips it entirely.
			if (stage >= 0 && !finished) {
				int events3 = mask;
				if ((events3 & 4) != 0) {
					// hudFlags is replaced rather than OR'd, so any other bits set elsewhere are
					// dropped. Stage 4 leaves 16|0x200000, stage 3 leaves
					// 16|0x40|0x200000|0x400000, and the rest leave 0x200000.
					if (stage == 4) {
						MiniGameScreen.hudFlags = 16L;
						MiniGameScreen.hudFlags = 16L | 0x200000L;
					} else if (stage == 3) {
						MiniGameScreen.hudFlags = 16L;
						MiniGameScreen.hudFlags = 16L | 0x40L;
						MiniGameScreen.hudFlags = MiniGameScreen.hudFlags | 0x200000L;
						MiniGameScreen.hudFlags = MiniGameScreen.hudFlags | 0x400000L;
					} else {
						MiniGameScreen.hudFlags = 0x200000L;
					}
					if (stage > 0) {
						// Keys are tested in priority 8, 2, 4, 1 and map to scatter directions 1,
						// 2, 3, 0. Only the first held key acts, and only once the stage is
						// positive.
						if ((KeyInput.keyState & 8) != 0) {
							scatterPieces(1);
						} else if ((KeyInput.keyState & 2) != 0) {
							scatterPieces(2);
						} else if ((KeyInput.keyState & 4) != 0) {
							scatterPieces(3);
						} else if ((KeyInput.keyState & 1) != 0) {
							scatterPieces(0);
						}
					}
					// delayCounter counts down to zero before each step. For example, a value of 3
					// gives three idle frames and the step on the fourth.
					if (delayCounter <= 0) {
						advanceStep2Internal();
					} else {
						delayCounter--;
					}
					if (stage >= 2) {
						spawnSparkle();
					}
				} else if ((events3 & 2) != 0) {
					if (stage == 4) {
						MiniGameScreen.hudFlags = 16L;
						MiniGameScreen.hudFlags = 16L | 0x200000L;
					} else if (stage == 3) {
						MiniGameScreen.hudFlags = 16L;
						MiniGameScreen.hudFlags = 16L | 0x40L;
						MiniGameScreen.hudFlags = MiniGameScreen.hudFlags | 0x200000L;
						MiniGameScreen.hudFlags = MiniGameScreen.hudFlags | 0x400000L;
					} else {
						MiniGameScreen.hudFlags = 0x200000L;
					}
					if (stage > 0) {
						if ((KeyInput.keyState & 8) != 0) {
							scatterPieces(1);
						} else if ((KeyInput.keyState & 2) != 0) {
							scatterPieces(2);
						} else if ((KeyInput.keyState & 4) != 0) {
							scatterPieces(3);
						} else if ((KeyInput.keyState & 1) != 0) {
							scatterPieces(0);
						}
					}
					if (delayCounter <= 0) {
						advanceStep2Internal();
					} else {
						delayCounter--;
					}
					if (stage >= 2) {
						spawnSparkle();
					}
				} else if ((events3 & 16) != 0) {
					if (stage == 4) {
						MiniGameScreen.hudFlags = 16L;
						MiniGameScreen.hudFlags = 16L | 0x200000L;
					} else if (stage == 3) {
						MiniGameScreen.hudFlags = 16L;
						MiniGameScreen.hudFlags = 16L | 0x40L;
						MiniGameScreen.hudFlags = MiniGameScreen.hudFlags | 0x200000L;
						MiniGameScreen.hudFlags = MiniGameScreen.hudFlags | 0x400000L;
					} else {
						MiniGameScreen.hudFlags = 0x200000L;
					}
					if (stage > 0) {
						if ((KeyInput.keyState & 8) != 0) {
							scatterPieces(1);
						} else if ((KeyInput.keyState & 2) != 0) {
							scatterPieces(2);
						} else if ((KeyInput.keyState & 4) != 0) {
							scatterPieces(3);
						} else if ((KeyInput.keyState & 1) != 0) {
							scatterPieces(0);
						}
					}
					if (delayCounter <= 0) {
						advanceStep2Internal();
					} else {
						delayCounter--;
					}
					if (stage >= 2) {
						spawnSparkle();
					}
				} else if ((events3 & 32) != 0 || (events3 & 8) != 0) {
					if (stage > 0) {
						if ((KeyInput.keyState & 8) != 0) {
							scatterPieces(1);
						} else if ((KeyInput.keyState & 2) != 0) {
							scatterPieces(2);
						} else if ((KeyInput.keyState & 4) != 0) {
							scatterPieces(3);
						} else if ((KeyInput.keyState & 1) != 0) {
							scatterPieces(0);
						}
					}
					if (stage >= 2) {
						spawnSparkle();
					}
				}
			}
			break;
		}

		// Bit 4 draws and spawns sparks without tickFrame or advance, while bits 2 and 16 also
		// call both before spawning.
		case 13: {
			Graphics pen = gfx;
			int mask = events;
			if (!finished) {
				animFrame++;
			}
			if ((mask & 4) != 0) {
				paintCellsAll(pen);
				drawBoard(pen);
				if (dirty) {
					drawBoard2(pen);
				}
				spawnSparks();
				tick();
			} else if ((mask & 2) != 0) {
				paintCellsAll(pen);
				drawBoard(pen);
				if (dirty) {
					drawBoard2(pen);
				}
				tickFrame();
				advance();
				spawnSparks();
				tick();
			} else if ((mask & 16) != 0) {
				paintCellsAll(pen);
				drawBoard(pen);
				if (dirty) {
					drawBoard2(pen);
				}
				tickFrame();
				advance();
				spawnSparks();
				tick();
			} else if ((mask & 32) != 0 || (mask & 8) != 0) {
				// Presets by pressCount: 0 and 1 show the second board layer at level 0 (1 also
				// animates with countdown 9), 2 jumps to level 1 stage 4, and 3 to level 2 stage
				// 0.
				switch (MiniGameScreen.pressCount) {
					case 0:
						dirty = true;
						animating = false;
						countdown = 0;
						phase = 0;
						level = 0;
						stage = 0;
						break;

					case 1:
						animating = true;
						countdown = 9;
						dirty = true;
						phase = 0;
						level = 0;
						stage = 0;
						break;

					case 2:
						dirty = false;
						animating = false;
						countdown = 0;
						phase = 1;
						level = 1;
						stage = 4;
						break;

					case 3:
						dirty = false;
						animating = false;
						countdown = 0;
						phase = 1;
						level = 2;
						stage = 0;
						break;
				}
				paintCellsAll(pen);
				drawBoard(pen);
				if (dirty) {
					drawBoard2(pen);
				}
				spawnSparks();
				// Clears that bit in this class's own flags, not in MiniGameScreen.hudFlags.
				flags &= ~0x1000000L;
			} else if ((mask & 64) != 0) {
				paintCellsAll(pen);
				drawBoard(pen);
				spawnSparks();
			}
			break;
		}

		// Each branch breaks by itself. Bits 32 and 8 update without tickFrame, and bit 64 only
		// draws.
		case 18: {
			Graphics pen = gfx;
			int mask = events;
			if ((mask & 4) != 0) {
				drawCells(pen);
				drawTimer(pen);
				tickFrame();
				updateGame();
				break;
			} else if ((mask & 2) != 0) {
				drawCells(pen);
				drawTimer(pen);
				tickFrame();
				updateGame();
				break;
			} else if ((mask & 16) != 0) {
				drawCells(pen);
				drawTimer(pen);
				tickFrame();
				updateGame();
				break;
			} else if ((mask & 32) != 0) {
				drawCells(pen);
				drawTimer(pen);
				updateGame();
				break;
			} else if ((mask & 8) != 0) {
				drawCells(pen);
				drawTimer(pen);
				updateGame();
				break;
			} else if ((mask & 64) != 0) {
				drawCells(pen);
				drawTimer(pen);
			}
			{
				break;
			}
		}

		case 5: {
			Graphics pen = gfx;
			int mask = events;
			if ((mask & 4) != 0) {
				paintPanel(pen);
				drawTimer(pen);
				tickFrame();
				settleState();
			} else if ((mask & 2) != 0) {
				paintPanel(pen);
				drawTimer(pen);
				tickFrame();
				settleState();
			} else if ((mask & 16) != 0) {
				paintPanel(pen);
				drawTimer(pen);
				tickFrame();
				settleState();
			} else if ((mask & 32) != 0) {
				paintPanel(pen);
				drawTimer(pen);
				settleState();
			} else if ((mask & 8) != 0) {
				paintPanel(pen);
				drawTimer(pen);
				settleState();
			} else if ((mask & 64) != 0) {
				paintPanel(pen);
				drawTimer(pen);
			}
			{
				break;
			}
		}

		case 15: {
			Graphics pen = gfx;
			int mask = events;
			if ((mask & 4) != 0) {
				drawScene(pen);
				drawTimer(pen);
				tickFrame();
				updateScroll();
			} else if ((mask & 2) != 0) {
				drawScene(pen);
				drawTimer(pen);
				tickFrame();
				updateScroll();
			} else if ((mask & 16) != 0) {
				drawScene(pen);
				drawTimer(pen);
				tickFrame();
				updateScroll();
			} else if ((mask & 32) != 0) {
				drawScene(pen);
				drawTimer(pen);
				updateScroll();
			} else if ((mask & 8) != 0) {
				drawScene(pen);
				drawTimer(pen);
				updateScroll();
			} else if ((mask & 64) != 0) {
				drawScene(pen);
				drawTimer(pen);
			}
			{
				break;
			}
		}

		// HUD bit 0x2000000 is set on the live bits 4, 2, 16 and 64 and cleared on 32 and 8, so it
		// is on whenever the game is not in a preset frame.
		case 6: {
			Graphics pen = gfx;
			int mask = events;
			if ((mask & 4) != 0) {
				MiniGameScreen.hudFlags |= 0x2000000L;
				paintOrbit(pen);
				drawTimer(pen);
				tickFrame();
				updatePhysics();
			} else if ((mask & 2) != 0) {
				MiniGameScreen.hudFlags |= 0x2000000L;
				paintOrbit(pen);
				drawTimer(pen);
				tickFrame();
				updatePhysics();
			} else if ((mask & 16) != 0) {
				MiniGameScreen.hudFlags |= 0x2000000L;
				paintOrbit(pen);
				drawTimer(pen);
				tickFrame();
				updatePhysics();
			} else if ((mask & 32) != 0) {
				MiniGameScreen.hudFlags &= ~0x2000000L;
				paintOrbit(pen);
				drawTimer(pen);
				updatePhysics();
			} else if ((mask & 8) != 0) {
				MiniGameScreen.hudFlags &= ~0x2000000L;
				paintOrbit(pen);
				drawTimer(pen);
				updatePhysics();
			} else if ((mask & 64) != 0) {
				MiniGameScreen.hudFlags |= 0x2000000L;
				paintOrbit(pen);
				drawTimer(pen);
			}
			drawIconFrame(gfx, 6, MiniGameScreen.screenWidth >> 1, (MiniGameScreen.screenHeight >> 1) - 29, 17);
			drawIconFrame(gfx, 5, MiniGameScreen.screenWidth >> 1, (MiniGameScreen.screenHeight >> 1) + 29 - 8, 17);
			{
				break;
			}
		}

		case 16: {
			Graphics pen = gfx;
			int mask = events;
			if ((mask & 4) != 0) {
				drawPanels(pen);
				drawTimer(pen);
				tickFrame();
				updateStateMachine();
			} else if ((mask & 2) != 0) {
				drawPanels(pen);
				drawTimer(pen);
				tickFrame();
				updateStateMachine();
			} else if ((mask & 16) != 0) {
				drawPanels(pen);
				drawTimer(pen);
				tickFrame();
				updateStateMachine();
			} else if ((mask & 32) != 0) {
				drawPanels(pen);
				drawTimer(pen);
				updateStateMachine();
			} else if ((mask & 8) != 0) {
				drawPanels(pen);
				drawTimer(pen);
				updateStateMachine();
			} else if ((mask & 64) != 0) {
				drawPanels(pen);
				drawTimer(pen);
			}
			{
				break;
			}
		}

		case 17: {
			Graphics pen = gfx;
			int mask = events;
			if ((mask & 4) != 0) {
				drawPanelSlotAll(pen);
				drawTimer(pen);
				tickFrame();
				// Unlike most cases, bit 64 here still calls updateEnemies, so enemies keep moving
				// on a draw-only frame.
				updateEnemies();
			} else if ((mask & 2) != 0) {
				drawPanelSlotAll(pen);
				drawTimer(pen);
				tickFrame();
				updateEnemies();
			} else if ((mask & 16) != 0) {
				drawPanelSlotAll(pen);
				drawTimer(pen);
				tickFrame();
				updateEnemies();
			} else if ((mask & 32) != 0) {
				drawPanelSlotAll(pen);
				drawTimer(pen);
				updateEnemies();
			} else if ((mask & 8) != 0) {
				drawPanelSlotAll(pen);
				drawTimer(pen);
				updateEnemies();
			} else if ((mask & 64) != 0) {
				drawPanelSlotAll(pen);
				drawTimer(pen);
				updateEnemies();
			}
			{
				break;
			}
		}

		case 4: {
			Graphics pen = gfx;
			int mask = events;
			if ((mask & 4) != 0) {
				paintScene(pen);
				drawTimer(pen);
				tickFrame();
				updateMotion();
			} else if ((mask & 2) != 0) {
				paintScene(pen);
				drawTimer(pen);
				tickFrame();
				updateMotion();
			} else if ((mask & 16) != 0) {
				paintScene(pen);
				drawTimer(pen);
				tickFrame();
				updateMotion();
			} else if ((mask & 32) != 0) {
				paintScene(pen);
				drawTimer(pen);
				updateMotion();
			} else if ((mask & 8) != 0) {
				paintScene(pen);
				drawTimer(pen);
				updateMotion();
			} else if ((mask & 64) != 0) {
				paintScene(pen);
				drawTimer(pen);
			}
			{
				break;
			}
		}

		case 11: {
			Graphics pen = gfx;
			int mask = events;
			// flag is 1 whenever any of bits 4, 32, 8 or 64 is present. A non-zero flag blocks
			// finishing, so only a frame driven by bits 2 or 16 alone can end the game.
			int flag = (mask & (4 | 32 | 8 | 64)) > 0 ? 1 : 0;
			{
				Graphics g0 = pen;
				// The 91x91 panel is centred horizontally with its top 133 px above the canvas
				// bottom. For example, a width of 176 gives x0 = 42.
				int x0 = 0 + (MiniGameScreen.canvasWidth - 91) / 2;
				int y0 = 0 + MiniGameScreen.canvasHeight - 133;

				g0.setClip(x0, y0, 91, 91);
				GraphicsUtil.drawImage(g0, panelImage, x0, y0, 0);

				// The sheet holds two frames side by side, so each frame is half the width. cx and
				// cy are the panel centre, 45 px in.
				int imgW = spriteSheet.getWidth() / 2;
				int imgH = spriteSheet.getHeight();
				int cx = x0 + 45;
				int cy = y0 + 45;

				// setOrigin gets the panel centre only while stage 1 runs.
				if (stage == 1) {
					setOrigin(cx, cy);
				}

				// second frame of each sprite
				for (int i = 0; i < 12; i += 2) {
					// The clip is one frame wide. Shifting the sheet left by imgW brings its
					// second frame into the clip at the sprite's centred spot; only even indices
					// are used, giving six sprites.
					g0.setClip(cellFlags[i] - imgW / 2, cellLevels[i] - imgH / 2, imgW, imgH);
					GraphicsUtil.drawImage(g0, spriteSheet,
						cellFlags[i] - imgW / 2 - imgW,
						cellLevels[i] - imgH / 2,
						0
					);
				}

				// first frame of each sprite
				for (int i = 0; i < 12; i += 2) {
					g0.setClip(cellFlags[i] - imgW / 2, cellLevels[i] - imgH / 2, imgW, imgH);
					GraphicsUtil.drawImage(g0, spriteSheet,
						cellFlags[i] - imgW / 2,
						cellLevels[i] - imgH / 2,
						0
					);
				}

				// background
				{
					int bgW = backgroundImage.getWidth();
					int bgH = backgroundImage.getHeight();
					// The clip excludes the bottom 16 px. The background is bottom-aligned to the
					// canvas and drawn 36 px left of the panel.
					g0.setClip(0, 0, MiniGameScreen.canvasWidth, MiniGameScreen.canvasHeight - 16);
					GraphicsUtil.drawImage(g0, backgroundImage,
						0 + x0 - 36,
						0 + MiniGameScreen.canvasHeight - bgH,
						0
					);
				}
			}

			{
				Graphics g0 = pen;
				int thickness = cursorImage.getHeight();
				int glyphW = backImage.getWidth() / 3;
				int glyphH = backImage.getHeight();
				int sx;
				int sy;
				if (stage == 1) {
					// Stage 1 moves the glyph over 8 frames toward (+15*level, +22). For level 1
					// at animFrame 4, 4*-15/8 truncates to -7, so sx = x0+32 and sy = y0+6+88/8 =
					// y0+17.
					sx = 0 + (MiniGameScreen.canvasWidth - 91) / 2 + 25 - level * (animFrame * -15 / 8);
					sy = 0 + MiniGameScreen.canvasHeight - 133 + 6 + animFrame * 22 / 8;
				} else if (stage == 2) {
					// Stage 2 holds at the full offset, and stage 3 returns over 4 frames. Other
					// stages rest at (x0+25, y0+6).
					sx = 0 + (MiniGameScreen.canvasWidth - 91) / 2 + 25 - level * -15;
					sy = 0 + MiniGameScreen.canvasHeight - 133 + 6 + 22;
				} else if (stage == 3) {
					sx = 0 + (MiniGameScreen.canvasWidth - 91) / 2 + 25 - level * (-15 - animFrame * -15 / 4);
					sy = 0 + MiniGameScreen.canvasHeight - 133 + 6 + 22 - animFrame * 22 / 4;
				} else {
					sx = 0 + (MiniGameScreen.canvasWidth - 91) / 2 + 25;
					sy = 0 + MiniGameScreen.canvasHeight - 133 + 6;
				}

				// Selects one of three glyphs in backImage: 0 at rest, 1 while moving out or back,
				// 2 while held.
				int index = 0;
				if (stage == 1 || stage == 3) {
					index = 1;
				} else if (stage == 2) {
					index = 2;
				}

				// The clip is one glyph wide, and the sheet is shifted left by index*glyphW so
				// only that glyph shows. The cursor image then sits just below it.
				g0.setClip(sx, sy, glyphW, glyphH);
				GraphicsUtil.drawImage(g0, backImage,
					sx - index * glyphW,
					sy,
					0
				);
				g0.setClip(0, 0, MiniGameScreen.canvasWidth, MiniGameScreen.canvasHeight - 16);
				GraphicsUtil.drawImage(g0, cursorImage,
					sx,
					sy + glyphH,
					0
				);
			}

			{
				Image img = borderImage;
				Graphics g0 = pen;
				int imgW = img.getWidth() / 2;
				int imgH = img.getHeight();
				int boxX = 0 + (MiniGameScreen.canvasWidth - 91) / 2;
				int boxY = 0 + MiniGameScreen.canvasHeight - 133;
				int px = boxX + (91 - imgW) / 2;
				int py = boxY + (91 - imgH) / 2;
				// The border shows only at stage 0. The sign of level picks the frame: with level
				// 1 the draw is at px - imgW (second frame), with -1 at px (first frame).
				if (stage == 0) {
					g0.setClip(px, py, imgW, imgH);
					GraphicsUtil.drawImage(g0, borderImage,
						px - imgW / 2 - level * imgW / 2,
						py,
						0
					);
					// A negative level draws the two buttons at the top-right and bottom-left
					// corners, and any other level at the top-left and bottom-right.
					if (level < 0) {
						MiniGameScreen.drawButton(g0, 48, true, 0, false, px + imgW, py - 16);
						MiniGameScreen.drawButton(g0, 112, true, 0, false, px - 16, py + imgH);
					} else {
						MiniGameScreen.drawButton(g0, 16, true, 0, false, px - 16, py - 16);
						MiniGameScreen.drawButton(g0, 144, true, 0, false, px + imgW, py + imgH);
					}
				}
			}

			// animFrame is incremented before the test, so stage 1 lasts 9 calls, stage 2 lasts 3
			// and stage 3 lasts 5 before moving on.
			if (!finished) {
				animFrame++;
				if (stage == 1) {
					if (animFrame > 8) {
						animFrame = 0;
						stage = 2;
					}
				} else if (stage == 2) {
					if (animFrame > 2) {
						animFrame = 0;
						stage = 3;
					}
				} else if (stage == 3) {
					if (animFrame > 4) {
						animFrame = 0;
						bonusCount++;

						// Each completed swap flips the sign of level. The new sign sets HUD bit
						// 0x1000 when negative or 0x400 otherwise, and neither bit is cleared
						// here.
						level = -level;
						// The game finishes only on a live frame (flag 0) when the swap count
						// reaches countdown. Otherwise it returns to stage 0 for another swap.
						if (flag == 0 && bonusCount == countdown) {
							finished = true;
							stage = 4;
						} else {
							stage = 0;
						}

						if (level < 0) {
							MiniGameScreen.hudFlags |= 0x1000L;
						} else {
							MiniGameScreen.hudFlags |= 0x400L;
						}
					}
				}
				// Writes progress into MiniGameScreen.baseX, so countdown must be non-zero. For
				// example, 3 of 6 swaps on a width of 176 gives 3*164/6 = 82.
				MiniGameScreen.baseX = bonusCount * (MiniGameScreen.canvasWidth - 12) / countdown;
			}
			if ((mask & 4) > 0) {
				MiniGameScreen.hudFlags |= 0x2000000L;
				tickFrame();
			} else if ((mask & 2) > 0) {
				MiniGameScreen.hudFlags |= 0x2000000L;
				tickFrame();
			} else if ((mask & 16) > 0) {
				MiniGameScreen.hudFlags |= 0x2000000L;
				tickFrame();
			} else if ((mask & 32) > 0) {
				MiniGameScreen.hudFlags &= ~0x2000000L;
			} else if ((mask & 8) > 0) {
				MiniGameScreen.hudFlags &= ~0x2000000L;
			} else if ((mask & 64) > 0) {
				// Bit 64 also draws the sign bar in the bottom 9 px of the canvas.
				MiniGameScreen.hudFlags |= 0x2000000L;
				MiniGameScreen.drawSignBar(pen, 0, 0 + MiniGameScreen.canvasHeight - 9, 2);
			}
			drawTimer(pen);
			{
				break;
			}
		}

		case 14: {
			Graphics pen = gfx;
			int mask = events;
			if ((mask & 4) != 0) {
				MiniGameScreen.hudFlags |= 0x2000000L;
				paintParticles(pen);
				drawTimer(pen);
				tickFrame();
				// resetAll runs as the update step on every branch except 64. finished is tested
				// every call, whatever the mask.
				resetAll();
			} else if ((mask & 2) != 0) {
				MiniGameScreen.hudFlags |= 0x2000000L;
				paintParticles(pen);
				drawTimer(pen);
				tickFrame();
				resetAll();
			} else if ((mask & 16) != 0) {
				MiniGameScreen.hudFlags |= 0x2000000L;
				paintParticles(pen);
				drawTimer(pen);
				tickFrame();
				resetAll();
			} else if ((mask & 32) != 0) {
				MiniGameScreen.hudFlags &= ~0x2000000L;
				paintParticles(pen);
				drawTimer(pen);
				resetAll();
			} else if ((mask & 8) != 0) {
				MiniGameScreen.hudFlags &= ~0x2000000L;
				paintParticles(pen);
				drawTimer(pen);
				resetAll();
			} else if ((mask & 64) != 0) {
				MiniGameScreen.hudFlags |= 0x2000000L;
				paintParticles(pen);
				drawTimer(pen);
				MiniGameScreen.drawSignBar(pen, 0, 0 + MiniGameScreen.canvasHeight - 9, 2);
			}
			if (stage == 60) {
				finished = true;
			}
			{
				break;
			}
		}

		case 12: {
			Graphics pen = gfx;
			int mask = events;
			// Same rule as case 11: flag is non-zero on bits 4, 32, 8 or 64, and it changes what
			// stage 6 does at the end of a slide.
			int flag = (mask & (4 | 32 | 8 | 64)) > 0 ? 1 : 0;
			{
				Graphics g0 = pen;

				g0.setClip(0, 0 + 16, MiniGameScreen.canvasWidth, MiniGameScreen.canvasHeight - 32);
				GraphicsUtil.drawImage(g0, panelImage, 0, 0 + 16, 0);

				g0.setClip(11, 30, 56, 56);
				GraphicsUtil.drawImage(g0, overlayImage, 11, 30, 0);

				// Division binds before subtraction, so this evaluates to canvasWidth - 82.
				int panelW = MiniGameScreen.canvasWidth - 164 / 2;
				int topY = 0 + 16;
				int h = MiniGameScreen.canvasHeight - 32;

				g0.setClip(0, topY, MiniGameScreen.canvasWidth, h);
				GraphicsUtil.drawImage(g0, panelImage, panelW, topY, 0);

				// Draws actionCount - 1 copies of the sprite stacked 2 px apart, moving left, so
				// one copy fewer than the icons in the top strip.
				for (int i = 0; i < actionCount - 1; i++) {
					GraphicsUtil.drawImage(g0, spriteSheet, panelW + 3 - (i << 1), topY + 2, 0);
				}
			}

			if ((mask & 4) > 0) {
				paintAnimation(pen);
				paintIcons(pen);
			} else if ((mask & 2) > 0) {
				paintAnimation(pen);
				paintIcons(pen);
				// tickFrame stops once stage reaches 7, the closing delay, so that delay does not
				// advance it.
				if (stage < 7) {
					tickFrame();
				}
			} else if ((mask & 16) > 0) {
				paintAnimation(pen);
				paintIcons(pen);
				if (stage < 7) {
					tickFrame();
				}
			} else if ((mask & 32) > 0 || (mask & 8) > 0) {
				paintAnimation(pen);
				paintIcons(pen);
			} else if ((mask & 64) > 0) {
				paintAnimation(pen);
			}

			drawTimer(pen);
			{
				Graphics g0 = pen;
				g0.setClip(0, 0, MiniGameScreen.canvasWidth, 16);

				// One icon per remaining action in the 16 px top strip, 18 px apart starting at x
				// = 6.
				for (int i = 0; i < actionCount; i++) {
					GraphicsUtil.drawImage(g0, altIconImage, i * 18 + 6, 2, 0);
				}
			}

			if (!finished) {
				// The state machine runs only while animFrame is positive. Advancing a stage sets
				// it to -1, which holds the machine until animFrame turns positive again.
				if (animFrame > 0) {
					if (stage < 5) {
						// The post-increment compare advances the stage on every fourth qualifying
						// call. Entering stage 5 starts the slide from -16.
						if (waitTicks++ == 3) {
							waitTicks = 0;
							animFrame = -1;
							stage++;
							if (stage == 5) {
								angleOffset = -16;
							}
						}
					} else if (stage == 5) {
						// Slide in steps of 6, clamped to 17: -16, -10, -4, 2, 8, 14, 17. The next
						// call resets it to 0 and enters stage 6.
						if (angleOffset < 17) {
							angleOffset += 6;
							if (angleOffset > 17) {
								angleOffset = 17;
							}
						} else {
							angleOffset = 0;
							stage = 6;
						}
					} else if (stage == 6) {
						// The second slide runs in steps of 10 up to 76 + (canvasWidth-84)/2, e.g.
						// 122 on a width of 176. Then either a reset or one action is used up.
						if (angleOffset < 76 + (MiniGameScreen.canvasWidth - 84) / 2) {
							angleOffset += 10;
							if (angleOffset > 76 + (MiniGameScreen.canvasWidth - 84) / 2) {
								angleOffset = 76 + (MiniGameScreen.canvasWidth - 84) / 2;
							}
						} else if (flag != 0) {
							resetState();
						} else if (--actionCount == 0) {
							MiniGameScreen.hudFlags &= ~0x200000L;
							MiniGameScreen.hudFlags &= ~0x400000L;
							stage = 7;
						} else {
							resetState();
						}
					} else if (stage == 7) {
						animFrame++;
						if (animFrame > 24) {
							finished = true;
						}
					}
				}

				// The HUD bits change only on live frames while animFrame is 0, that is, while
				// waiting for input.
				if (flag == 0 && animFrame == 0) {
					if (stage < 5) {
						MiniGameScreen.hudFlags |= 0x200000L;
						MiniGameScreen.hudFlags &= ~0x400000L;
					} else if (stage == 5) {
						MiniGameScreen.hudFlags &= ~0x200000L;
						MiniGameScreen.hudFlags |= 0x400000L;
					}
				}
				// phase is OR'd straight into hudFlags and held for animTick calls, then bits 0x10
				// and 0x20 are cleared. animTick must be positive when phase is set, or it never
				// reaches 0.
				if (phase > 0) {
					MiniGameScreen.hudFlags |= phase;
					if (--animTick == 0) {
						phase = 0;
						MiniGameScreen.hudFlags &= ~0x10L;
						MiniGameScreen.hudFlags &= ~0x20L;
					}
				}
			}
			{
				break;
			}
		}

		case 10: {
			Graphics pen = gfx;
			int mask = events;
			if ((mask & 4) != 0) {
				paintPanel2(pen);
				drawTimer(pen);
				tickFrame();
				paintButton();
				MiniGameScreen.needsRedraw = true;
				MiniGameScreen.drawBox(pen, Localizer.lookup("ingredient8"), (MiniGameScreen.screenWidth >> 1) - 43, 0 + MiniGameScreen.canvasHeight * 37 / 59 + 26, 86, 17, false, false);
			} else if ((mask & 2) != 0) {
				paintPanel2(pen);
				drawTimer(pen);
				tickFrame();
				paintButton();
				MiniGameScreen.needsRedraw = true;
				MiniGameScreen.drawBox(pen, Localizer.lookup("ingredient8"), (MiniGameScreen.screenWidth >> 1) - 43, 0 + MiniGameScreen.canvasHeight * 37 / 59 + 26, 86, 17, false, false);
			} else if ((mask & 16) != 0) {
				paintPanel2(pen);
				drawTimer(pen);
				tickFrame();
				paintButton();
				MiniGameScreen.needsRedraw = true;
				MiniGameScreen.drawBox(pen, Localizer.lookup("ingredient8"), (MiniGameScreen.screenWidth >> 1) - 43, 0 + MiniGameScreen.canvasHeight * 37 / 59 + 26, 86, 17, false, false);
			} else if ((mask & 32) != 0) {
				paintPanel2(pen);
				drawTimer(pen);
			} else if ((mask & 8) != 0) {
				paintPanel2(pen);
				drawTimer(pen);
			} else if ((mask & 64) != 0) {
				paintPanel2(pen);
			}
			// 0x600000 is the two bits 0x200000 and 0x400000 together: set on live bits 4, 2 and
			// 16, and cleared on every other mask.
			if ((mask & (4 | 2 | 16)) > 0) {
				MiniGameScreen.hudFlags |= 0x600000L;
			} else {
				MiniGameScreen.hudFlags &= ~0x600000L;
			}
			{
				break;
			}
		}

		case 9: {
			Graphics pen = gfx;
			int mask = events;
			// animTick counts every call, whatever the mask, and drives both the smoke frame and
			// the smoke timing below.
			animTick++;
			int flag = (mask & (4 | 32 | 8 | 64)) > 0 ? 1 : 0;
			{
				Graphics g0 = pen;
				int direction = 0;
				// While angleOffset is below 3 the panel lifts by 7 px per step (0, 7 or 14 px).
				// Higher angleOffset values add no lift.
				if (angleOffset < 3) {
					direction = angleOffset * 7;
				}

				// The extra spin icons are drawn before the panel, so they sit behind it, and only
				// while angleOffset is 1 or 2.
				if (angleOffset > 0 && angleOffset < 3) {
					drawSpinIcons(g0, aidImage, 18, 9);
				}
				g0.setClip(0, 0 + 16, MiniGameScreen.canvasWidth, MiniGameScreen.canvasHeight - 32);
				GraphicsUtil.drawImage(g0, panelImage, 0 + MiniGameScreen.canvasWidth / 2 - 51, 0 + (MiniGameScreen.canvasHeight - 32) / 2 + 16 - 66 - direction, 0);

				drawSpinIcons(g0, aidImage, 18, 6);

				{
					// The four-frame animation advances every second tick and is shared by all
					// seven points.
					int frame = (animTick / 2) % 4;
					for (int i = 0; i < 7; i++) {
						// Java's % keeps the sign, so nextInt() % 2 is -1, 0 or 1, a one-pixel
						// jitter on each axis.
						int value = MiniGameScreen.random.nextInt() % 2;
						int value1 = MiniGameScreen.random.nextInt() % 2;
						// The seven jitter points are x,y pairs stored in cellFlags from index
						// 114. Each point shows a 6x6 frame of the overlay sheet.
						g0.setClip(0 + MiniGameScreen.canvasWidth / 2 + cellFlags[114 + (i << 1)] + value, 0 + (MiniGameScreen.canvasHeight - 32) / 2 + 16 + cellFlags[114 + (i << 1) + 1] + value1 - direction, 6, 6);
						GraphicsUtil.drawImage(g0, overlayImage, 0 + MiniGameScreen.canvasWidth / 2 + cellFlags[114 + (i << 1)] + value - 6 * frame, 0 + (MiniGameScreen.canvasHeight - 32) / 2 + 16 + cellFlags[114 + (i << 1) + 1] + value1 - direction, 0);
					}
				}

				{
					Image img = null;
					// Stages 0 to 3 choose the sheet. Any other stage leaves img null for the draw
					// below.
					switch (stage) {
						case 0:
							img = backgroundImage;
							break;

						case 1:
							img = cursorImage;
							break;

						case 2:
							img = borderImage;
							break;

						case 3:
							img = cardImage;
							break;
					}

					// Each frame record holds six ints at cellFlags[36*stage + 6*angleOffset]:
					// width, height, source x and y offsets, and destination x and y. For example,
					// stage 1 with angleOffset 2 starts at index 48.
					g0.setClip(0 + MiniGameScreen.canvasWidth / 2 - 51 + cellFlags[0 + 36 * stage + 6 * angleOffset + 4],
						0 + (MiniGameScreen.canvasHeight - 32) / 2 + 16 - 66 + cellFlags[0 + 36 * stage + 6 * angleOffset + 5] - direction,
						cellFlags[0 + 36 * stage + 6 * angleOffset],
						cellFlags[0 + 36 * stage + 6 * angleOffset + 1]
					);
					GraphicsUtil.drawImage(g0, img,
						0 + MiniGameScreen.canvasWidth / 2 - 51 + cellFlags[0 + 36 * stage + 6 * angleOffset + 4] - cellFlags[0 + 36 * stage + 6 * angleOffset + 2],
						0 + (MiniGameScreen.canvasHeight - 32) / 2 + 16 - 66 + cellFlags[0 + 36 * stage + 6 * angleOffset + 5] - cellFlags[0 + 36 * stage + 6 * angleOffset + 3] - direction,
						0
					);
				}

				if (stage > 0) {
					drawSmoke(g0);
				}

				// The hint icon shows only at rest: no spin in progress, phase not 1, and
				// actionCount not 1.
				if (angleOffset == 0 && phase != 1 && actionCount != 1) {
					drawIconFrame(g0, 1, 0 + MiniGameScreen.canvasWidth / 2 - 6, 0 + (MiniGameScreen.canvasHeight - 32) / 2 + 16 + 12, 0);
				}
			}

			{
				Graphics g1 = pen;
				// The upper side sprite shows until phase reaches 2, the button only at phase 0
				// after the first stage, and phase 1 splits backImage into two 35x29 halves.
				if (phase < 2) {
					g1.setClip(0 + MiniGameScreen.canvasWidth / 2 + 55, 0 + (MiniGameScreen.canvasHeight - 32) / 2 + 16 - 56, 31, 37);
					GraphicsUtil.drawImage(g1, spriteSheet, 0 + MiniGameScreen.canvasWidth / 2 + 55, 0 + (MiniGameScreen.canvasHeight - 32) / 2 + 16 - 56, 0);

					if (phase == 0) {
						if (stage > 0) {
							MiniGameScreen.drawButton(g1, 16, true, 0, true, 0 + MiniGameScreen.canvasWidth / 2 + 51, 0 + (MiniGameScreen.canvasHeight - 32) / 2 + 16 - 31);
						}
					} else if (phase == 1) {
						g1.setClip(0 + MiniGameScreen.canvasWidth / 2 - 51, 0 + (MiniGameScreen.canvasHeight - 32) / 2 + 16 - 72, 35, 29);
						GraphicsUtil.drawImage(g1, backImage, 0 + MiniGameScreen.canvasWidth / 2 - 51, 0 + (MiniGameScreen.canvasHeight - 32) / 2 + 16 - 72, 0);
						g1.setClip(0 + MiniGameScreen.canvasWidth / 2 + 15, 0 + (MiniGameScreen.canvasHeight - 32) / 2 + 16 - 72, 35, 29);
						GraphicsUtil.drawImage(g1, backImage, 0 + MiniGameScreen.canvasWidth / 2 + 15 - 35, 0 + (MiniGameScreen.canvasHeight - 32) / 2 + 16 - 72, 0);
					}
				}

				// The lower sprite uses the 19 px frame that starts 31 px into the sheet.
				// actionCount 1 shows an 8x23 piece taken 70 px into backImage.
				if (actionCount < 2) {
					g1.setClip(0 + MiniGameScreen.canvasWidth / 2 + 55, 0 + (MiniGameScreen.canvasHeight - 32) / 2 + 16 - 18, 19, 37);
					GraphicsUtil.drawImage(g1, spriteSheet, 0 + MiniGameScreen.canvasWidth / 2 + 55 - 31, 0 + (MiniGameScreen.canvasHeight - 32) / 2 + 16 - 18, 0);

					if (actionCount == 0) {
						if (stage > 0) {
							MiniGameScreen.drawButton(g1, 32, true, 0, true, 0 + MiniGameScreen.canvasWidth / 2 + 51, 0 + (MiniGameScreen.canvasHeight - 32) / 2 + 16 + 7);
						}
					} else if (actionCount == 1) {
						g1.setClip(0 + MiniGameScreen.canvasWidth / 2 - 4, 0 + (MiniGameScreen.canvasHeight - 32) / 2 + 16 - 58, 8, 23);
						GraphicsUtil.drawImage(g1, backImage, 0 + MiniGameScreen.canvasWidth / 2 - 4 - 70, 0 + (MiniGameScreen.canvasHeight - 32) / 2 + 16 - 58, 0);
					}
				}
			}
			if ((mask & (2 | 16)) != 0) {
				tickFrame();
			}
			drawTimer(pen);
			{
				// events3 here is the 0/1 flag, not the raw mask, so 0 means a live frame.
				int events3 = flag;
				// Once finished, everything after the drawing is skipped.
				if (finished) {
					break;
				}

				if (events3 == 0) {
					// Smoke spawns every fourth tick once stage is positive. x varies by up to ±32
					// around centre-18, and the last argument is 3 before stage 3 and 4 after.
					if (stage > 0 && animTick % 4 == 0) {
						spawnSmoke(
							0 + MiniGameScreen.canvasWidth / 2 - 18 + MiniGameScreen.random.nextInt() % 33,
							0 + (MiniGameScreen.canvasHeight - 32) / 2 + 16 - 50 + MiniGameScreen.random.nextInt() % 16,
							3, stage < 3 ? 3 : 4);
					}
				}

				// Stage 3 is the end: 32 more calls after waitTicks is zeroed, then finished.
				if (stage == 3) {
					if (++waitTicks == 32) {
						finished = true;
					}
					break;
				}

				if (angleOffset == 0) {
					// After 160 idle live calls the stage advances. Reaching 1 sets two HUD bits,
					// and reaching 3 zeroes waitTicks and leaves without resetting animFrame.
					if (events3 == 0 && ++animFrame == (4 * 4 * 10)) {
						stage++;
						if (stage == 1) {
							MiniGameScreen.hudFlags |= 0x400L;
							MiniGameScreen.hudFlags |= 0x800L;
						} else if (stage == 3) {
							waitTicks = 0;
							break;
						}
						animFrame = 0;
					}
				} else {
					// During a spin angleOffset steps every second call. At 6 it wraps to 0 and
					// removes 8 calls of progress, never going below 0.
					if (++waitTicks == 2) {
						if (++angleOffset == 6) {
							angleOffset = 0;
							animFrame = Math.max(0, animFrame - 8);
						}
						waitTicks = 0;
					}
				}

				// With counter bits 1 and 2 both set, the counter is consumed and a spin starts at
				// angleOffset 1.
				if ((counter & 1) > 0 && (counter & 2) > 0) {
					counter = 0;
					angleOffset = 1;
					waitTicks = 0;
				}

				// phase 1 and actionCount 1 both count on delayCounter, to 16 and to 8, so both
				// running at once shortens one of them.
				if (phase == 1) {
					if (++delayCounter == 16) {
						phase = 2;
					}
				}

				if (actionCount == 1) {
					if (++delayCounter == 8) {
						actionCount = 2;
					}
				}

				if (events3 != 0) {
					MiniGameScreen.hudFlags &= ~0x200000L;
				} else {
					MiniGameScreen.hudFlags |= 0x200000L;
				}
				break;
			}
		}

		// Case 7 moves a point inside a ring: stage and angleOffset are its position, counter and
		// bonusCount its velocity in 1/1024 px, and the path is painted into a persistent buffer.
		case 7: {
			Graphics pen = gfx;
			int mask = events;
			animFrame++;
			if ((mask & (2 | 16)) > 0) {
				tickFrame();
			}
			if ((mask & (2 | 8 | 16 | 32)) > 0) {
				int keyBits = 0;
				// Only one key group acts per frame, in the order left, right, up, down. Each
				// press adds ±384, clamped to ±9216 (9 px per frame). No key clears
				// KeyInput.keyState.
				if (((keyBits = KeyInput.keyState) & (512 | 4)) > 0) {
					if (counter > -9216) {
						counter -= 384;
						if (counter < -9216) {
							counter = -9216;
						}
					}
				} else if ((keyBits & (8 | 2048)) > 0) {
					if (counter < 9216) {
						counter += 384;
						if (counter > 9216) {
							counter = 9216;
						}
					}
				} else if ((keyBits & (128 | 1)) > 0) {
					if (bonusCount > -9216) {
						bonusCount -= 384;
						if (bonusCount < -9216) {
							bonusCount = -9216;
						}
					}
				} else if ((keyBits & (8192 | 2)) > 0) {
					if (bonusCount < 9216) {
						bonusCount += 384;
						if (bonusCount > 9216) {
							bonusCount = 9216;
						}
					}
				} else {
					KeyInput.keyState = 0;
				}
			}
			if (!finished) {
				// Division truncates toward zero, so speeds under 1024 do not move the point. For
				// example, 1000 gives dx = 0 until friction or keys change it.
				int dx = counter / 1024;
				int dy = bonusCount / 1024;
				if (dx != 0 || dy != 0) {
					// The old position is saved in phase and actionCount so the path walk below
					// can fall back to it.
					phase = stage;
					actionCount = angleOffset;
					int nextX = stage + dx;
					int nextY = angleOffset + dy;
					computeLine(stage, angleOffset, nextX, nextY);
					// If the target lies outside the inner area, the path from computeLine is
					// walked to its last point still inside, starting from the saved position.
					if (isOutsideInner(nextX, nextY)) {
						int x1 = phase, y1 = actionCount;
						for (int i = 1; i < countdown; i++) {
							int cx = cellLevels[i << 1];
							int cy = cellLevels[(i << 1) + 1];
							if (isOutsideInner(cx, cy)) {
								break;
							}
							x1 = cx;
							y1 = cy;
						}
						stage = x1;
						angleOffset = y1;
						int vx = counter;
						int vy = bonusCount;
						{
							// bounce off the rim: the normal is taken from the contact point,
							// the speed from an integer square root of the squared velocity
							int px = stage << 10;
							int py = angleOffset << 10;
							// The normal is the position rotated a quarter turn, (-py, px), scaled
							// by 1/47.
							int nx = -py / 47;
							int ny = px / 47;
							// speed2 is |v|² in 1/1024 units. Six Newton steps approach
							// sqrt(speed2*1024) = |v|: vx = 3072, vy = 0 gives speed2 = 9216 and
							// converges to 3072. Any move means |v| ≥ 1024, so guess is at least
							// 512 and never 0.
							int speed2 = vx * vx / 1024 + vy * vy / 1024;
							int guess = speed2 / 2;
							for (int s = 0; s < 6; s++) {
								guess = (guess + (speed2 << 10) / guess) / 2;
							}
							int speed = guess;
							// dot is the projection of the unit velocity onto the normal, in
							// 1/1024. The hit point is pushed along the normal by speed*dot.
							int dot = (nx * ((vx << 10) / speed) + ny * ((vy << 10) / speed)) / 1024;
							int hitX = px + speed * dot / 1024 * nx / 1024;
							int hitY = py + speed * dot / 1024 * ny / 1024;
							int targetX = -hitX / 47 * 12;
							int targetY = -hitY / 47 * 12;
							computeLine(hitX / 1024, hitY / 1024, (targetX - hitX) / 1024, (targetY - hitY) / 1024);

							// Snaps to the first point of the new path that is inside. If none is,
							// hitX and hitY keep their unscaled fixed-point values.
							for (int i = 0; i < countdown; i++) {
								if (!isOutsideInner(cellLevels[i << 1], cellLevels[(i << 1) + 1])) {
									hitX = cellLevels[i << 1];
									hitY = cellLevels[(i << 1) + 1];
									break;
								}
							}
							// Each component loses up to a quarter of itself, scaled by 1024 -
							// |dot|: a full loss when dot is 0 and none when |dot| is 1024.
							counter -= counter / 4 * (1024 - Math.abs(dot)) / 1024;
							bonusCount -= bonusCount / 4 * (1024 - Math.abs(dot)) / 1024;
							stage = hitX;
							angleOffset = hitY;
						}
					} else {
						stage = nextX;
						angleOffset = nextY;
					}
					// Friction of 127 per moving frame pulls each component toward zero and clamps
					// it there, so the sign never flips. For example, 100 becomes 0 rather than
					// -27.
					if (counter < 0) {
						counter += 127;
						if (counter > 0) {
							counter = 0;
						}
					} else if (counter > 0) {
						counter -= 127;
						if (counter < 0) {
							counter = 0;
						}
					}
					if (bonusCount < 0) {
						bonusCount += 127;
						if (bonusCount > 0) {
							bonusCount = 0;
						}
					} else if (bonusCount > 0) {
						bonusCount -= 127;
						if (bonusCount < 0) {
							bonusCount = 0;
						}
					}
				}

				// Live sparkles age each call and are freed after 80 calls. dys must already be
				// allocated for the drawing loop further down.
				if (dys != null) {
					for (int i = 0; i < 5; i++) {
						if (dys[i] > 0 && ++dys[i] > 80) {
							dys[i] = -1;
							activeCount--;
						}
					}
					// baseX here is a spawn timer: after 20 calls, each call spawns at the point's
					// position with a baseX percent chance (30 at baseX 30), while fewer than five
					// are alive.
					if (++baseX > 20) {
						if (activeCount < 5) {
							if (Math.abs(MiniGameScreen.random.nextInt()) % 100 < baseX) {
								for (int i = 0; i < 5; i++) {
									if (dys[i] < 0) {
										dys[i] = 1;
										cellStates[i] = stage;
										dxs[i] = angleOffset;
										activeCount++;
										break;
									}
								}
								baseX = 0;
							}
						}
					}
				}
			}

			// Built once, with the background and the ring image painted in. The image is loaded
			// only on this first creation.
			if (backBufferGraphics == null) {
				backBufferGraphics = (backBufferImage = Image.createImage(MiniGameScreen.screenWidth, MiniGameScreen.screenHeight)).getGraphics();
				{
					Graphics g = backBufferGraphics;
					MiniGameScreen.paintBackground(g, 0, 0, -1, -1);
					g.setClip(0, 0, MiniGameScreen.screenWidth, MiniGameScreen.screenHeight);
					GraphicsUtil.drawImage(g, GraphicsUtil.loadImage("/mg8_pan0.png"), 0 + MiniGameScreen.canvasWidth / 2 - 59, 16 + (MiniGameScreen.canvasHeight - 32) / 2 - 59, 0);
				}
			}

			{
				// Every path point stamps a sprite into the buffer. Grid cells are marked only at
				// every sixth point from index 6 and at the current position, where the walk
				// stops.
				int i = 0;
				int idx = 0;
				int step = 6;
				int catchZone = 0;
				while (i < countdown) {
					int cx = cellLevels[i << 1];
					int cy = cellLevels[(i << 1) + 1];
					int maxX = 59;
					int maxY = 59;

					GraphicsUtil.drawImage(backBufferGraphics, spriteSheet,
						0 + MiniGameScreen.canvasWidth / 2 + cx - 7,
						16 + (MiniGameScreen.canvasHeight - 32) / 2 + cy - 7,
						0
					);
					if (cx == stage && cy == angleOffset) {
					}
					else {
						if (catchZone != 6) {
							i++;
							catchZone++;
							continue;
						}
					}
					catchZone = 0;
					// Twelve samples on a radius-6 ring around the point map into a 20x20 grid of
					// 6 px cells offset by 59. For tx 5 and ty 3, cell 65 is bit 1 of
					// cellFlags[8].
					for (idx = 0; idx < 12; idx++) {
						int offsetX = step * spriteSrcX[(idx + 3) % 12] / 65536;
						int offsetY = step * spriteSrcX[idx % 12] / 65536;
						int tx = (offsetX + cx + maxX) / step;
						int ty = (offsetY + cy + maxY) / step;
						if (tx >= 0 && tx <= 19) {
							if (ty >= 0 && ty <= 19) {
								int index = (ty * 20 + tx) / 8;
								int bit = ty * 20 + tx - (index << 3);
								if ((cellFlags[index] & (1 << bit)) == 0) {
									cellFlags[index] |= 1 << bit;
									// level counts newly marked cells only. Passing 398 of the 400
									// ends the game.
									level++;
									if (level > 398) {
										finished = true;
									}
								}
							}
						}
					}
					if (cx == stage && cy == angleOffset) {
						break;
					}
					i++;
					catchZone++;
				}
			}

			// Clearing countdown means this frame's path is walked at most once. A frame without a
			// move adds no path points.
			countdown = 0;
			{
				Graphics g0 = pen;
				g0.setClip(0, 0, MiniGameScreen.canvasWidth, MiniGameScreen.canvasHeight);
				GraphicsUtil.drawImage(g0, backBufferImage, 0, 0, 0);
			}

			drawTimer(pen);
			{
				// The animation frame is staggered by slot and wraps from 3 to 0. Each live
				// sparkle shows a jittered 12x12 frame of backgroundImage.
				int frame = animFrame % 3;
				int i = 0;
				while (i < 5) {
					if (frame > 2) {
						frame = 0;
					}
					if (dys[i] > 0) {
						int ox = MiniGameScreen.random.nextInt() % 2;
						int oy = MiniGameScreen.random.nextInt() % 2;

						pen.setClip(0 + MiniGameScreen.canvasWidth / 2 + cellStates[i] - 6 + ox,
							16 + (MiniGameScreen.canvasHeight - 32) / 2 + dxs[i] - 6 + oy,
							12,
							12
						);

						GraphicsUtil.drawImage(pen, backgroundImage,
							0 + MiniGameScreen.canvasWidth / 2 + cellStates[i] - 6 + ox - frame * 12,
							16 + (MiniGameScreen.canvasHeight - 32) / 2 + dxs[i] - 6 + oy,
							0
						);
					}
					i++;
					frame++;
				}
			}

			// The player shows one of three 18x18 frames of borderImage chosen by animFrame % 3,
			// with the cursor image centred on it in a 12 px box.
			pen.setClip(0 + MiniGameScreen.canvasWidth / 2 + stage - 9,
				16 + (MiniGameScreen.canvasHeight - 32) / 2 + angleOffset - 9,
				18,
				18
			);
			GraphicsUtil.drawImage(pen, borderImage,
				0 + MiniGameScreen.canvasWidth / 2 + stage - 9 - (animFrame % 3) * 18,
				16 + (MiniGameScreen.canvasHeight - 32) / 2 + angleOffset - 9,
				0
			);
			GraphicsUtil.drawImage(pen, cursorImage, 0 + MiniGameScreen.canvasWidth / 2 + stage - 6, 16 + (MiniGameScreen.canvasHeight - 32) / 2 + angleOffset - 6, 0);

			pen.setClip(0, 0, MiniGameScreen.canvasWidth, MiniGameScreen.canvasHeight);
			// The ring image is drawn last with a full clip, so it covers the sparkles and the
			// player.
			GraphicsUtil.drawImage(pen, backImage, 0 + MiniGameScreen.canvasWidth / 2 - 59, 16 + (MiniGameScreen.canvasHeight - 32) / 2 - 59, 0);
		}
		}
	}
}
