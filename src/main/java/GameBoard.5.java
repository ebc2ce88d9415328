/*
 * Holds a mini-game's whole state in static fields and provides per-frame routines that either
 * advance that state or paint it with the MIDP Graphics API. The update routines move the bit mask
 * in stage, the multi-use counter phase, angleOffset, waitTicks and the finished flag. The paint
 * routines read the same fields to choose sprite rectangles, and some of them (paintBand,
 * paintOrbit) also change state while drawing. Most updates return early once finished is set.
 * computeLine and paintOrbit reuse cellLevels and cellFlags as scratch buffers, overwriting the
 * per-cell values the other routines read.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {
	/**
	 * Squared radius, so distance checks compare dx*dx+dy*dy without a square root; 47*47 = 2209.
	 */
	private static final int DRAG_THRESHOLD_SQ = 47 * 47;
	/**
	 * 53*53 = 2809 lies beyond the inner radius, so any point outside this ring is also outside
	 * the inner one.
	 */
	private static final int DRAG_CANCEL_SQ = 53 * 53;

	private static Image panelImage;
	private static Image spriteSheet;
	private static Image backImage;
	private static Image backgroundImage;
	private static Image cursorImage;
	private static Image borderImage;
	private static Image cardImage;
	private static Image overlayImage;
	private static Image aidImage;
	private static Image arrowsImage;
	/**
	 * Bits are tested one at a time by the update and paint code, but several transitions assign a
	 * whole value such as 8 or 4, which clears every other bit at once.
	 */
	private static int stage; // state bit mask
	static int angleOffset;
	/**
	 * Used as a counter, a horizontal pixel position or a loop bound depending on which routine
	 * runs, so its meaning depends on the active state.
	 */
	private static int phase;
	static int actionCount;
	static int counter;
	private static int bonusCount;
	private static int countdown;
	private static int activeCount;
	private static int cursorX;
	private static int cursorY;
	/**
	 * Holds cell types 0-5 in paintPanel, packed x<<16|y positions in paintIcon, and random star x
	 * offsets in paintOrbit.
	 */
	private static int[] cellFlags;
	/**
	 * Entries pack a kind in bits 2-4 and a phase in bits 5-6; computeLine and paintOrbit also
	 * overwrite them as coordinate buffers.
	 */
	static int[] cellLevels;
	private static int[] auxTableN;
	private static int[] auxTableO;
	private static int[] auxTableP;
	/**
	 * Press latch for key bit 2: set on the first frame the key is down and cleared on release;
	 * updatePhysics also consumes it.
	 */
	static boolean dirty;
	private static boolean animating;
	private static boolean animating2;
	private static int animFrame;
	private static int waitTicks;
	private static int animTick;
	private static int delayCounter;
	private static int finishTimer;
	private static int activeFlags;
	private static boolean airborne;
	static boolean finished;

	/**
	 * Treats key bit 2 as a press edge rather than a level: the first frame down sets dirty and
	 * resets waitTicks, later held frames count up waitTicks, and release clears dirty. Both
	 * checks read cellLevels[actionCount + 1], so actionCount must stay at least two below the
	 * array length.
	 */
	private static void pollInput() {
		if (!dirty && (keys.keys & 2) != 0) {
			// A press advances phase only when the next cell's kind field equals 2.
			if (matchesKind(cellLevels[actionCount + 1], 2)) {
				phase++;
			}
			dirty = true;
			waitTicks = 0;
		} else if (dirty && (keys.keys & 2) != 0) {
			waitTicks++;
		} else if (dirty && (keys.keys & 2) == 0) {
			dirty = false;
		}
		// For a kind-1 cell whose phase field is 0, setPhase turns that field into 1, so holding
		// key 0x40 does not restart sequence 1 on every frame.
		if (matchesKind(cellLevels[actionCount + 1], 1) && !matchesPhase(cellLevels[actionCount + 1], 1)) {
			if ((keys.keys & 0x40) != 0) {
				setPhase(1);
				setStage(1);
			}
		}
	}

	/**
	 * Steps the timed sequence that setStage started: countdown selects the sequence, animTick
	 * counts frames within it, and countdown returns to 0 when it ends. In case 2, for example,
	 * tick 4 clears animating2, tick 5 bumps bonusCount and sets the HUD flags, and tick 35 ends
	 * the sequence, choosing the HUD flags by whether actionCount is below 45.
	 */
	private static void advanceStage() {
		switch (countdown) {
		case 1:
			if (++animTick >= 16) {
				bonusCount = 1;
				countdown = 0;
				MiniGameScreen.hudFlags = 0x200000L;
				MiniGameScreen.hudFlags |= 0x1000000L;
			}
			break;
		case 2:
			if (++animTick >= 35) {
				countdown = 0;
				if (actionCount < 45) {
					MiniGameScreen.hudFlags = 0x200000L;
				} else {
					MiniGameScreen.hudFlags = 0L;
				}
				MiniGameScreen.hudFlags |= 0x1000000L;
			} else if (animTick == 4) {
				animating2 = false;
			} else if (animTick == 5) {
				bonusCount++;
				MiniGameScreen.hudFlags = 0x10L;
				MiniGameScreen.hudFlags |= 0x1000000L;
			}
			break;
		case 3:
			// Sequence 3 ends on its first step; setStage also returns early for it without
			// resetting animTick.
			countdown = 0;
			break;
		case 4:
			if (++animTick >= 35) {
				countdown = 0;
				MiniGameScreen.hudFlags |= 0x1000000L;
				// Sequences 4 and 5 end the round by setting finished, not only by resetting the
				// HUD flags.
				finished = true;
			} else if (animTick == 5) {
				bonusCount += 2;
			} else if (animTick == 20) {
				activeCount = 4;
			}
			break;
		case 5:
			if (++animTick >= 15) {
				countdown = 0;
				finished = true;
			}
			break;

		case 6:
			if (++animTick >= 30) {
				countdown = 0;
				MiniGameScreen.hudFlags = 0x200000L;
				MiniGameScreen.hudFlags |= 0x1000000L;
			}
			break;
		}
	}

	/**
	 * Reads the three-bit field at bits 2-4; value 0x2C gives (0x2C >> 2) & 7 = 3.
	 */
	private static boolean matchesKind(int value, int kind) {
		if ((value >> 2 & 7) == kind)
			return true;
		return false;
	}

	/**
	 * Reads the two-bit field at bits 5-6; value 0x60 gives 3.
	 */
	private static boolean matchesPhase(int value, int phase) {
		if ((value >> 5 & 3) == phase)
			return true;
		return false;
	}

	/**
	 * Stores the sequence number in countdown and resets what that sequence needs before
	 * advanceStage steps it.
	 */
	private static void setStage(int newStage) {
		countdown = newStage;
		switch (newStage) {
		case 1:
			animTick = 0;
			animating = false;
			MiniGameScreen.hudFlags = 0x10L;
			MiniGameScreen.hudFlags |= 0x1000000L;
			break;

		case 2:
		case 4:
			waitTicks = 0;
			phase = 0;
			animTick = 0;
			// A bonusCount of 1 becomes exactly 2; any other value gains 2, so 3 becomes 5.
			if (bonusCount == 1)
				bonusCount = 2;
			else
				bonusCount += 2;
			// countdown was just set to newStage, so this branch runs only for sequence 4.
			if (countdown == 4) {
				activeFlags = 0x800;
				activeFlags |= 0x10;
				activeFlags |= 0x80;
			}
			break;

		case 3:
			return;

		case 5:
			animTick = 0;
			activeFlags = 0x1000;
			activeFlags |= 8;
			activeFlags |= 0x80;
			break;

		case 6:
			animTick = 0;
			MiniGameScreen.hudFlags = 0x10L;
			MiniGameScreen.hudFlags |= 0x1000000L;
			break;
		}
	}

	private static void setPhase(int bit) {
		// ORs into the phase field without clearing it, so bits already set there stay set.
		cellLevels[actionCount + 1] |= bit << 5;
	}

	/**
	 * Moves stage through its slide and wait states one step per call. State 8 waits three calls,
	 * then assigns 4 with phase at mid-screen. State 4 moves phase left 6 px per call until it
	 * passes -70, then becomes 2|0x20 with phase at the right canvas edge. State 0x20 slides back
	 * to centre and then sets 0x100.
	 */
	private static void updateMotion() {
		if (finished)
			return;

		if ((stage & 1) != 0) {
			if ((stage & 0x800) != 0 && actionCount == 0) {
				stage &= ~0x800;
				// Assigning 8 replaces the whole mask, bit 1 included, so the next call takes the
				// state-8 branch.
				stage = 8;
				angleOffset = 0;
			}
		} else if ((stage & 0x20) != 0) {
			// slide toward the centre
			if (phase > (MiniGameScreen.screenWidth - 70) >> 1) {
				// On a 240-pixel screen the target is (240-70)>>1 = 85; 6-pixel steps can stop up
				// to 5 px short of it before the else branch fires.
				phase -= 6;
			} else if (phase <= (MiniGameScreen.screenWidth - 70) >> 1) {
				stage &= ~0x20;
				angleOffset = 1;
				stage |= 0x100;
			}
		} else if ((stage & 4) != 0) {
			// slide out to the left
			if (phase > -70) {
				phase -= 6;
			} else {
				stage = 2;
				stage |= 0x20;
				phase = 0 + MiniGameScreen.canvasWidth;
			}
		} else if ((stage & 8) != 0) {
			if (waitTicks > 2) {
				stage = 4;
				phase = MiniGameScreen.screenWidth >> 1;
				waitTicks = 0;
			} else {
				waitTicks++;
			}
		}

		// Each time the vertical band has shrunk away, angleOffset moves to the next marker slot,
		// up to 8; reaching 8 starts the waitTicks timer instead of another frame.
		if ((stage & 0x800) != 0 && actionCount <= 0) {
			stage &= ~0x800;
			if (angleOffset < 8) {
				if (++angleOffset == 8) {
					waitTicks = 1;
					MiniGameScreen.hudFlags &= ~0x200000L;
				} else {
					stage |= 0x100;
				}
			}
		}

		if (waitTicks > 0) {
			// Once waitTicks is positive it counts up on every call, so the round ends with stage
			// 4096 about 49 calls later.
			if (waitTicks >= 50) {
				stage = 4096;
				finished = true;
			} else {
				waitTicks++;
			}
		}

		// A fully shrunk horizontal band (0x400) hands over to the highlight and frame bits, with
		// angleOffset reset to 0.
		if ((stage & 0x400) != 0 && actionCount == 0) {
			stage &= ~0x400;
			stage |= 0x80;
			stage |= 0x100;
			angleOffset = 0;
		}
	}

	/**
	 * Paints in fixed layers: the panel for the first set bit among 1, 2, 4 and 8, then the prompt
	 * or highlight, the 0x100 frame, the band and the markers, so later layers cover earlier ones.
	 * The anchor (screenHeight-78)>>1 centres a 78-pixel panel; for screenHeight 320 it is 121.
	 */
	private static void paintScene(Graphics graphics) {
		// --- Panel ---
		if ((stage & 1) != 0) {
			drawSprite(graphics, panelImage, (MiniGameScreen.screenWidth - 70) >> 1,
					(MiniGameScreen.screenHeight - 78) >> 1, 70, 78, 52, 60, 0, false);
		} else if ((stage & 2) != 0) {
			drawSprite(graphics, panelImage, phase,
					((MiniGameScreen.screenHeight - 78) >> 1) + 19, 70,
					59, 52, 79, 0, false);
			graphics.setClip(0, 0, MiniGameScreen.screenWidth, MiniGameScreen.screenHeight);
			GraphicsUtil.setColor(graphics, 0x526308);
			GraphicsUtil.drawLine(graphics, phase + 16, ((MiniGameScreen.screenHeight - 78) >> 1) + 19, phase + 16 + 38, ((MiniGameScreen.screenHeight - 78) >> 1) + 19);
		} else if ((stage & 4) != 0) {
			graphics.setClip(0, 0, MiniGameScreen.canvasWidth, MiniGameScreen.canvasHeight);
			drawSprite(graphics, panelImage, phase - 70,
					((MiniGameScreen.screenHeight - 78) >> 1) + 19, 70, 60,
					38, 0, 0, true);
			graphics.setClip(0, 0, MiniGameScreen.canvasWidth, MiniGameScreen.canvasHeight);
			drawSprite(graphics, panelImage, phase,
					((MiniGameScreen.screenHeight - 78) >> 1) + 19, 70, 60,
					38, 0, 0, true);
			graphics.setClip(0, 0, MiniGameScreen.canvasWidth, MiniGameScreen.canvasHeight);
			drawSprite(graphics, panelImage, phase - 19,
					((MiniGameScreen.screenHeight - 78) >> 1) - 38 + 9,
					38, 38, 0, 0, 0, true);
		} else if ((stage & 8) != 0) {
			drawSprite(graphics, panelImage, (MiniGameScreen.screenWidth >> 1) - 52,
					((MiniGameScreen.screenHeight - 78) >> 1) + 19, 52,
					58, 0, 76, 0, false);
			drawSprite(graphics, panelImage, MiniGameScreen.screenWidth >> 1,
					((MiniGameScreen.screenHeight - 78) >> 1) + 19, 52,
					58, 116, 0, 0, false);
			drawSprite(graphics, panelImage, (MiniGameScreen.screenWidth >> 1) - 19,
					((MiniGameScreen.screenHeight - 78) >> 1) - 19 + 9,
					38, 19, 0, 38, 0, false);
		}

		// --- Prompt frame (state 64) ---
		if ((stage & 0x40) != 0) {
			drawIconFrame(graphics, 4, MiniGameScreen.screenWidth >> 1,
					((MiniGameScreen.screenHeight - 78) >> 1) + 19 - 6, 17);
		} else if ((stage & 0x80) != 0) {
			paintMarker(graphics, true, 0);
		}

		// --- Frame for state 256 ---
		if ((stage & 0x100) != 0) {
			int rx;
			int ry;
			if (angleOffset == 0) {
				rx = MiniGameScreen.screenWidth >> 1;
				ry = ((MiniGameScreen.screenHeight - 78) >> 1) + 19;
			} else {
				// Uses the same x formula as paintMarker, so the frame sits on slot angleOffset-1;
				// angleOffset 3 on a 240 screen gives -9+120+35-18 = 128.
				rx = -9 + (MiniGameScreen.screenWidth >> 1) + 35 - (angleOffset - 1) * 9;
				ry = ((MiniGameScreen.screenHeight - 78) >> 1) + 78 - 36;
			}
			drawIconFrame(graphics, 2, rx, ry, 17);
		}

		// --- Moving band (states 1024 & 2048) ---
		if ((stage & 0x400) != 0) {
			// The band's top moves down by half of actionCount, which paintBand lowers by 2 per
			// frame, so the band closes toward a line.
			paintBand(graphics, ((MiniGameScreen.screenHeight - 78) >> 1) + 19 - (actionCount >> 1), false);
		} else if ((stage & 0x800) != 0) {
			paintBand(graphics, ((MiniGameScreen.screenHeight - 78) >> 1) + 78 - 36, true);
		}

		// --- Small markers (count = angleOffset - 1) ---
		for (int k = 1; k < angleOffset; k++) {
			paintMarker(graphics, false, k);
		}
	}

	/**
	 * Fills a white band whose thickness is actionCount and shrinks it by 2 on each call, which is
	 * what lets updateMotion leave the 0x400 and 0x800 states. With spin set, the band is a
	 * vertical strip centred on the current marker slot; otherwise it is a full-width horizontal
	 * strip starting at y.
	 */
	private static void paintBand(Graphics graphics, int y, boolean spin) {
		graphics.setClip(0, 0, MiniGameScreen.canvasWidth, MiniGameScreen.canvasHeight);
		GraphicsUtil.setColor(graphics, 0xFFFFFF);
		if (spin) {
			int bx;
			int by;
			if (angleOffset == 0) {
				bx = (MiniGameScreen.screenWidth >> 1) - (actionCount >> 1);
				by = ((MiniGameScreen.screenHeight - 78) >> 1) + 19;
			} else {
				bx = -9 + MiniGameScreen.screenWidth / 2 + 35 - (angleOffset - 1) * 9
						- actionCount / 2;
				by = y;
			}
			GraphicsUtil.fillRect(graphics, bx, by, actionCount, 0 + MiniGameScreen.canvasHeight);
		} else {
			GraphicsUtil.fillRect(graphics, 0, y, 0 + MiniGameScreen.canvasWidth, 0 + actionCount);
		}
		// Decrements only while the value is positive, so an even actionCount settles at exactly
		// 0.
		if (actionCount > 0)
			actionCount -= 2;
	}

	/**
	 * With highlight set, draws one fixed 70-wide strip and returns. Otherwise index picks the bx,
	 * by pair, which is symmetric around index 4, and x steps left 9 px per index from the base
	 * paintScene uses. Indices outside 1-7 leave both values 0.
	 */
	private static void paintMarker(Graphics graphics, boolean highlight, int index) {
		if (highlight) {
			drawSprite(graphics, panelImage, (MiniGameScreen.screenWidth - 70) >> 1,
					((MiniGameScreen.screenHeight - 78) >> 1) + 19, 70, 2,
					52, 138, 0, false);
			return;
		}

		int bx = 0;
		int by = 0;

		switch (index) {
			case 1 : { bx = 25; by = 114; break; }
			case 2 : { bx = 32; by = 112; break; }
			case 3 : { bx = 35; by = 110; break; }
			case 4 : { bx = 36; by = 108; break; }
			case 5 : { bx = 35; by = 110; break; }
			case 6 : { bx = 32; by = 112; break; }
			case 7 : { bx = 25; by = 114; break; }
		}

		int xx = -9 + ((MiniGameScreen.screenWidth >> 1) + 35 - (index - 1) * 9);
		int yy = ((MiniGameScreen.screenHeight - 78) >> 1) + 78 - 36;
		drawSprite(graphics, panelImage, xx, yy, 2, bx, by, 0, 0, false);
	}

	/**
	 * Turns state 2 into state 1 while keeping the other bits; stage 0x22 becomes 0x21.
	 */
	private static void settleState() {
		if (finished) {
			return;
		}

		if ((stage & 2) != 0) {
			stage = (stage |= 1) & ~2;
		}
	}

	private static void paintPanel(Graphics graphics) {
		// Positions scale with the canvas through 134/240; on a 240 canvas startX is 134 and this
		// sprite starts at 78 with width angleOffset-78.
		int idx = 0 + MiniGameScreen.canvasWidth * 134 / 240 - 56;
		drawSprite(graphics, panelImage, idx, (MiniGameScreen.screenHeight - 53) >> 1, angleOffset - idx, 53, 0, 0, 0, false);

		drawSprite(graphics, spriteSheet, 0 + angleOffset - 152, (MiniGameScreen.screenHeight >> 1) - 46, 152, 131, 46, 0, 0, false);

		int currentW = 0;
		int currentY = 0;
		int startX = MiniGameScreen.canvasWidth * 134 / 240;

		for (int i = 0; i < phase; i++) {
			// Types outside 0-5 keep the previous cell's width and source offset.
			switch (cellFlags[i]) {
				case 0 : {
					currentW = 10;
					currentY = 0;
					break;
				}

				case 1 : {
					currentW = 18;
					currentY = 10;
					break;
				}

				case 2 : {
					currentW = 9;
					currentY = 28;
					break;
				}

				case 3 : {
					currentW = 14;
					currentY = 37;
					break;
				}

				case 4 : {
					currentW = 5;
					currentY = 51;
					break;
				}

				case 5 : {
					currentW = 12;
					currentY = 56;
					break;
				}

			}
			// Each cell sits 3 px left of the one before; the fifth cell (i=4) is drawn at
			// startX-12.
			int x = startX - i * 3;
			drawSprite(graphics, panelImage, x, (MiniGameScreen.screenHeight - 70) >> 1, currentW, 70, currentY, 53, 0, false);
		}

		if ((stage & 1) != 0) {
			drawSprite(graphics, spriteSheet, 0 + angleOffset - 5, (MiniGameScreen.screenHeight >> 1) - 46, 14, 107, 32, 0, 0, false);
		} else if ((stage & 2) != 0) {
			drawSprite(graphics, spriteSheet, 0 + angleOffset - 15, (MiniGameScreen.screenHeight >> 1) - 46, 32, 152, 0, 0, 0, false);
		}
	}

	/**
	 * Each call moves phase up by one toward 110. A press pushes it back by 20, or by 50 when
	 * phase is 60 or more, unless it is already at -51 or lower. sliderOffset follows the gap
	 * below 110, and reaching its cap sets stage to 8. angleOffset counts calls spent at phase 60
	 * or below: at 30 the stage switches to 2, and after 60 more it switches to 4.
	 */
	private static void updatePhysics() {
		if (finished)
			return;

		// On a 240 canvas (240-12)/100 = 2, so phase 50 gives 120; the cap is 228+((176-228)>>1)-8
		// = 194, which phase 13 reaches.
		int acceleratedX = (110 - phase) * ((MiniGameScreen.canvasWidth - 12) / 100);
		int constrainedX = 0 + (MiniGameScreen.canvasWidth - 12) + (176 - (MiniGameScreen.canvasWidth - 12) >> 1) - 8;
		if (acceleratedX >= constrainedX) {
			acceleratedX = constrainedX;
			stage = 8;
		}
		MiniGameScreen.sliderOffset = acceleratedX;

		if (phase < 110) {
			airborne = true;
			phase++;
		} else {
			airborne = false;
		}

		if (dirty) {
			dirty = false;
			if (phase > -51) {
				if (phase < 60) {
					phase -= 20;
				} else {
					phase -= 50;
				}
			}
			animTick = 0;
			waitTicks = 0;
		} else {
			// After more than 40 calls without a press, counter is zeroed.
			if (++waitTicks > 40)
				counter = 0;
		}

		// Toggles activeCount between 0 and 1 every phase/10 calls, so a higher phase flickers
		// more slowly; once phase/10 reaches 11 both tests cannot hold and the toggle stops.
		if (animTick >= phase / 10 && animTick < 11) {
			if (++activeCount > 1)
				activeCount = 0;
			animTick = 0;
		} else {
			animTick++;
		}

		if (phase <= 60) {
			if ((stage & 4) == 0)
				angleOffset++;
		} else {
			angleOffset = 0;
		}

		if (angleOffset >= 30 && (stage & 2) == 0) {
			angleOffset = 0;
			// Sets bit 2 and clears bit 1 in one step, so stage 1 becomes 2.
			stage = (stage |= 2) & ~1;
		}
		if (angleOffset >= 60 && (stage & 2) != 0) {
			angleOffset = 0;
			delayCounter = 0;
			stage = 4;
		}

		if ((stage & 8) != 0) {
			angleOffset = 0;
			delayCounter = 0;
		}
	}

	/**
	 * Picks a 59-pixel frame from spriteSheet, with the row set by the stage bit and the column (0
	 * or 59) by activeCount. In state 8 it instead scatters ten stars: the first call randomizes
	 * their positions into cellFlags and cellLevels, and later calls redraw them and run
	 * finishTimer, which sets finished 16 calls later.
	 */
	private static void paintOrbit(Graphics graphics) {
		drawSprite(graphics, panelImage, (MiniGameScreen.screenWidth >> 1) - 45,
				(MiniGameScreen.screenHeight >> 1) - 45, 91,
				91, 0, 0, 0, false);

		int srcx = 0, srcy = 0;
		if ((stage & 1) != 0) {
			if (activeCount == 0) { srcx = 0; srcy = 0; }
			else { srcx = 59; srcy = 0; }
		} else if ((stage & 2) != 0) {
			if (activeCount == 0) { srcx = 0; srcy = 59; }
			else { srcx = 59; srcy = 59; }
		} else if ((stage & 4) != 0) {
			if (activeCount == 0) { srcx = 0; srcy = 118; }
			else { srcx = 59; srcy = 118; }
		}

		if ((stage & 8) == 0) {
			drawSprite(graphics, spriteSheet, (MiniGameScreen.screenWidth >> 1) - 29,
					(MiniGameScreen.screenHeight >> 1) - 29, 59, 59, srcx, srcy, 0,
					false);
		} else {
			if (!animating) {
				for (int star = 0; star < 10; star++) {
					// Offsets fall in [0, canvasWidth/2) and are added to an edge a quarter canvas
					// left of centre, so the stars span the middle half.
					cellFlags[star] = Math.abs(MiniGameScreen.random.nextInt()) % (MiniGameScreen.canvasWidth >> 1);
					cellLevels[star] = Math.abs(MiniGameScreen.random.nextInt()) % (MiniGameScreen.canvasHeight >> 1);
					drawSprite(graphics, spriteSheet,
							(MiniGameScreen.screenWidth >> 1) - (MiniGameScreen.canvasWidth >> 2) + cellFlags[star],
							(MiniGameScreen.screenHeight >> 1) - (MiniGameScreen.canvasHeight >> 2) + cellLevels[star],
							14, 12, 118, 0,
							0, false);
				}
				animating = true;
			} else {
				for (int star = 0; star < 10; star++) {
					drawSprite(graphics, spriteSheet,
							(MiniGameScreen.screenWidth >> 1) - (MiniGameScreen.canvasWidth >> 2) + cellFlags[star],
							(MiniGameScreen.screenHeight >> 1) - (MiniGameScreen.canvasHeight >> 2) + cellLevels[star],
							14, 12, 118, 0,
							0, false);
				}
				if (finishTimer >= 15) {
					finishTimer = 0;
					finished = true;
				} else {
					finishTimer++;
				}
			}
		}
	}

	/**
	 * Returns true when the point (dx, dy) lies farther than 47 from the origin.
	 */
	private static boolean isOutsideInner(int dx, int dy) {
		// The test is strict, so (47, 0) counts as inside.
		if (dx * dx + dy * dy > DRAG_THRESHOLD_SQ) return true;
		return false;
	}

	/**
	 * Returns true when the point (dx, dy) lies farther than 53 from the origin.
	 */
	private static boolean isOutsideOuter(int dx, int dy) {
		// The test is strict, so (53, 0) counts as inside.
		if (dx * dx + dy * dy > DRAG_CANCEL_SQ) return true;
		return false;
	}

	/**
	 * Bresenham-style line emitter. Populates cellLevels pairs (x,y) and
	 * sets countdown to the number of emitted points.
	 */
	private static void computeLine(int x0, int y0, int x1, int y1) {
		int x = x0, y = y0, e = x1, q = y1;
		countdown = 0;
		// For steep lines the coordinates are swapped with XOR so the loop always steps its major
		// axis by one, and the endpoints are swapped so that axis runs upward.
		int step = (Math.abs(q - y) > Math.abs(e - x)) ? 1 : 0;
		if (step != 0) {
			x ^= y;
			y = x ^ y;
			x ^= y;
			e ^= q;
			q = e ^ q;
			e ^= q;
		}
		if (x > e) {
			x ^= e;
			e = x ^ e;
			x ^= e;
			y ^= q;
			q = y ^ q;
			y ^= q;
		}

		// Emits dx+1 points, so cellLevels needs 2*(dx+1) entries. For (0,0)->(4,2) the error test
		// fires at the first and third points, giving (0,0),(1,1),(2,1),(3,2),(4,2).
		int ys = (y < q) ? 1 : -1;
		int dx = e - x;
		int dy = Math.abs(q - y);
		int err = 0;
		int pos = x; // current parameter along major axis
		int yy = y;

		while (true) {
			// Emit current point
			if (step != 0) {
				cellLevels[countdown << 1] = yy;
				cellLevels[(countdown << 1) + 1] = pos;
			} else {
				cellLevels[countdown << 1] = pos;
				cellLevels[(countdown << 1) + 1] = yy;
			}
			countdown++;

			// Update error term
			err += dy;
			if (err * 2 >= dx) {
				yy += ys;
				err -= dx;
			}

			if (pos == e) break;
			pos++;
		}

		// Ensure stored order matches (x0,y0) -> (x1,y1)
		if (cellLevels[0] != x0 || cellLevels[1] != y0) {
			for (int i = 0; i < countdown / 2; i++) {
				// swap (x,y) pairs
				int tmp = cellLevels[(countdown - 1 - i) << 1];
				cellLevels[(countdown - 1 - i) << 1] = cellLevels[i << 1];
				cellLevels[i << 1] = tmp;
				tmp = cellLevels[((countdown - 1 - i) << 1) + 1];
				cellLevels[((countdown - 1 - i) << 1) + 1] = cellLevels[(i << 1) + 1];
				cellLevels[(i << 1) + 1] = tmp;
			}
		}
	}

	private static void paintBackdrop(Graphics graphics) {
		graphics.setClip(0, 0, MiniGameScreen.screenWidth, MiniGameScreen.screenHeight);

		// Anchors the image at offset 28,23 inside a 176-pixel area centred on the canvas; on a
		// 240 canvas x = 32+28 = 60.
		int x = 0 + (MiniGameScreen.canvasWidth - 176) / 2 + 28;
		int y = 0 + (MiniGameScreen.canvasHeight - 176) / 2 + 23;
		GraphicsUtil.drawImage(graphics, spriteSheet, x, y, 0);
	}

	/**
	 * Unpacks cellFlags[i] into x (high 16 bits) and y (low 16 bits), relative to paintBackdrop's
	 * origin plus 9 px. The 23x24 clip shows one frame of a horizontal strip, and shifting the
	 * image left by fr selects that frame. Adding i%3 puts neighbouring icons out of step:
	 * animFrame 4 with i 5 gives (2+2)%3 = 1, so fr is 23. stage values outside 1-5 draw nothing.
	 */
	private static void paintIcon(Graphics graphics, int i) {
		int x = 0 + (MiniGameScreen.canvasWidth - 176) / 2 + 28
				+ 6 + (cellFlags[i] >> 16 & 0xffff) + 3;
		int y = 0 + (MiniGameScreen.canvasHeight - 176) / 2 + 23 + 6
				+ (cellFlags[i] & 0xffff) + 3;
		// three 23-pixel animation frames side by side
		int fr = (animFrame / 2 + i % 3) % 3 * 23;
		graphics.setClip(x, y, 23, 24);
		switch (stage) {
		case 1 : {
			GraphicsUtil.drawImage(graphics, cursorImage, x - fr, y, 0);
			break;
		}

		case 2 : {
			GraphicsUtil.drawImage(graphics, borderImage, x - fr, y, 0);
			break;
		}

		case 3 : {
			GraphicsUtil.drawImage(graphics, cardImage, x - fr, y, 0);
			break;
		}

		case 4 : {
			GraphicsUtil.drawImage(graphics, overlayImage, x - fr, y, 0);
			break;
		}

		case 5 : {
			GraphicsUtil.drawImage(graphics, aidImage, x - fr, y, 0);
			break;
		}

		}
	}

}
