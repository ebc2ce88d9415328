/*
 * Holds the state of a family of small games in static fields and applies each key press to the
 * rules of the game that GameMenu.currentMinigame selects. handleInput tests the key through
 * GameKeys helpers or reads the GameKeys.keyChanges and keyState bitmasks, then updates shared
 * fields such as stage, phase, counter, angleOffset and the three cell arrays. It reports results
 * by setting bits in GameMenu.messageFlags, with bit 16 on the accepted branch and bit 32 on the
 * rejected one, or by setting dirty, finished and animation fields. The same field means something
 * different in each game, so its meaning depends on currentMinigame, and the arrays must be filled
 * before input arrives for the games that index them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the board state is shared program-wide and only one game's values are
 * live at a time.
 * Holds no instance fields; callers use the static members directly.
 */
public final class GameBoard {

	/**
	 * Squared radius, so distance checks compare dx*dx+dy*dy without a square root; 47*47 = 2209.
	 */
	private static final int INNER_RADIUS_SQ = 47 * 47;
	/**
	 * 53*53 = 2809 lies beyond the inner radius, so any point outside this ring is also outside
	 * the inner one.
	 */
	private static final int OUTER_RADIUS_SQ = 53 * 53;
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
	private static final int SLIDE_STEP = 5;
	private static final int SLOT_HIT_BIT = 4;

	/**
	 * Only loadLevelImages assigns these sheets. Each case dereferences the ones it draws, so
	 * they must be non-null for the active game, and the same field can hold a different sheet per
	 * game.
	 *
	 * Shared images. A region is selected by clipping to the destination rectangle and drawing the
	 * whole image shifted left and up by the region's source x and y.
	 *
	 * Shared image slots whose content depends on the stage: panelImage is the eggs picture in
	 * stage 0 but the bowl in stage 1, so code that draws a slot must know which stage loaded it.
	 *
	 * panelImage, as paintSoupScene and paintParticles use it:
	 * Strip of frames 22 pixels wide that paintSoupScene picks from by stage; paintParticles also
	 * draws it as a 91 by 91 backdrop.
	 */
	private static Image panelImage, spriteSheet, backImage, backgroundImage, cursorImage;
	private static Image borderImage, cardImage, overlayImage, aidImage, altIconImage;
	private static Image arrowsImage;

    /**
     * Per-game value: a 1-based cursor cell in games 2 and 10, a bit set in games 4, 5 and 15, a
     * clamped 0..2 position in game 3, and a step index in games 11, 12, 14 and 16.
     *
     * Step or state number of the active game: a path position's x in case 7, a tapCount preset
     * in cases 8 and 13, and a completion marker at 60 in case 14.
     *
     * Read as a set of bit flags in some places (1, 2, 4, 8, 32, 0x1000) and as a plain number in
     * others (0 to 4 in paintCounter, ranges of 20 in level 14), depending on which routine and
     * level use it.
     *
     * Read as a bit set in drawSpinner (bits 2, 4 and 8) and as a 1-based slot number in
     * updateSlots and drawSlots, where stage - 1 indexes the three-slot arrays. drawIndicator
     * treats it as 0, 1 or 2.
     *
     * Bits are tested one at a time by the update and paint code, but several transitions assign a
     * whole value such as 8 or 4, which clears every other bit at once.
     *
     * Current step, 0 to 8. It picks the slices in paintAnimation and paintIcons, the ring
     * position and panel frames in paintSoupScene, and the slider offset. tick lowers it toward 0,
     * and advanceStepper can set it to 8.
     *
     * Read two ways: as a step number 0 to 5 by updateStateMachine and drawPanels, and as packed
     * 3-bit fields (bits 0-2, 3-5, 6-8) that loadNextStep loads from cellFlags and updateMovement
     * and drawHands decode.
     */
    private static int stage;
    /**
     * In games 2 and 10, the number of cells picked in order so far. In game 14, the current tier
     * bit (8, 16, 32, then 64). In game 16, a value whose bit 1 or bit 8 picks the expected
     * direction.
     *
     * Package-visible. Case 3 bumps it every third frame, case 12 uses it as a slide offset, case
     * 9 as a frame row (0 to 5) into cellFlags, and case 7 as the y coordinate.
     *
     * Reset to 0 by the phase-4 branch of updateSlots; the returning slot sets finished only when
     * this equals 3.
     *
     * Index into cellLevels that advanceStepper raises from 0 to 38. For stages 5 and 6 it is also a
     * pixel shift in paintAnimation.
     *
     * An index into cellFlags for loadNextStep and updateMovement, but a set of column and frame
     * flag bits in stages 0 and 3, where it is loaded from cellFlags[counter].
     */
    static int angleOffset;
    /**
     * updateSlots tests bit 1 (initialise) and bit 4 (reload), and moves to 2 or 8, both of which
     * fall through to the per-frame branch. It also slows the spinner: each call adds 22 - 2 *
     * phase degrees.
     *
     * Used as a counter, a horizontal pixel position or a loop bound depending on which routine
     * runs, so its meaning depends on the active state.
     *
     * Raised each time the countdown completes. It selects a 25-pixel row of cursorImage and a
     * 32-pixel block of spark frames in paintSoupScene.
     */
    private static int phase;
    /**
     * Package-visible. Case 12 counts the remaining rounds, case 9 drives the lower indicator (0,
     * 1, 2), and case 7 stores the y position from before a move.
     *
     * actionCount indexes cellLevels in advanceStep and picks the spinner frame in drawSpinner.
     * counter serves as the step interval in milliseconds in advanceStep and as a slot number (1
     * to 3) whose symbol drawSlots forces visible.
     */
    static int actionCount;
    /**
     * In games 1 and 6, holds the sequence bits 2, 4 and 8. In games 2 and 10, holds the 1-based
     * index of the cell that should have been picked. In game 16, indexes the cell arrays.
     *
     * Package-visible. Case 0 treats it as bit flags that gate paintCounter, case 9 starts a spin
     * when bits 1 and 2 are both set, and case 7 holds the x velocity in 1/1024 px per frame.
     *
     * Holds one value out of 2, 4, 8, 16, 64, 128, 256 or 512, with bit 32 added once a move
     * reaches its limit; updateState branches on it with == comparisons, so any other combination
     * of bits matches none of the movement branches.
     *
     * Minimum gap in milliseconds between two steps of advanceStepper, measured from lastStepTime.
     */
    static int counter;
    /**
     * Case 7 holds the y velocity in 1/1024 px per frame, case 11 counts completed swaps, and case
     * 3 sets it from a tapCount preset.
     *
     * Only the value 15 matters here: a category-6 cell then jumps stage to 8 and resets this to
     * 0.
     */
    private static int bonusCount;
    /**
     * Case 11 holds the number of swaps needed and is used as a divisor there. Case 7 holds the
     * number of path points in cellLevels and is reset to 0 after every frame's walk.
     *
     * Step 0 to 12 of the sprite that slides down in paintSoupScene, four pixels per step.
     */
    private static int countdown;
    /**
     * Expected to be 0, 1 or 2. It picks the indicator image, the arrow marker offset, and which
     * cell category (4 or 5) starts a flag pulse in advanceStepper.
     *
     * Flag bits in updateMovement (0x08 and 0x10 move the first sprite, 0x20 and 0x80 the second,
     * 0x40 a pause), a vertical slide offset in stages 3 and 4, and a finished-cell count in
     * updateItems.
     */
    private static int level;
    private static int baseX;
    private static int baseY;
    /**
     * Games 2 and 10 hold per-cell positions that are compared to the resting position. Game 12
     * holds one key mask per step, game 14 holds tier bits for 20 cells, and game 18 holds
     * per-cell state bits.
     *
     * Case 11 reads it as sprite x coordinates. Case 9 reads it as a frame table (36 ints per
     * stage, 6 per angleOffset, plus jitter points from 114). Case 7 uses it as a 20x20 bitset
     * packed 8 bits per int.
     *
     * Per-slot arrays indexed 0 to 2. cellFlags holds each slot's travel value and, in
     * drawBouncer, a spot's x. cellLevels holds the shuffled symbol number or a spot's y, and
     * advanceStep also reads it as a longer sequence. cellStates holds bit flags: 1 overlay, 4
     * held, 8 moving in, 16 moving out, 32 symbol shown, 64 settled. In drawBouncer it holds a 0
     * to 3 frame counter instead.
     *
     * Holds cell types 0-5 in paintPanel, packed x<<16|y positions in paintIcon, and random star x
     * offsets in paintOrbit.
     *
     * Entries 0..11 hold packed piece positions; adding NODE_ORBIT_RADIUS to either half gives the
     * piece centre. updatePieces and drawBoard instead use entries 0..5 as plain integers that are
     * stepped by 5 and passed as offsets.
     *
     * Read by updateGame and drawCells as the bit flags of ten cells; drawScene keeps sparkle x
     * positions in entries 0 and 1, with 0 meaning no sparkle.
     */
    private static int[] cellFlags;
    /**
     * Games 2 and 10 store the pick order of each cell here. Games 3 and 13 store kind bits for
     * the items, indexed one past the current position.
     *
     * Package-visible. Case 11 reads sprite y coordinates from it, and case 7 reads path points
     * from it as x,y pairs at indices 2i and 2i+1.
     *
     * Entries pack a kind in bits 2-4 and a phase in bits 5-6; computeLine and paintOrbit also
     * overwrite them as coordinate buffers.
     *
     * Filled by updatePieces with a random permutation of 1..6, one value per slot; drawBoard
     * multiplies it by 16 to pick an icon column.
     *
     * advanceStepper reads indices 1 to 38 and only bits 2 to 4 count. paintParticles adds its first 20
     * entries to x.
     *
     * drawCells reads this as each cell's x; drawScene keeps sparkle y positions in entries 0 and
     * 1.
     */
    static int[] cellLevels;
    /**
     * Bit 1 marks a selectable cell in games 2 and 10. In game 17, bits 8, 64, 128 and 256
     * describe each of five item slots.
     *
     * Per-slot bit flags: 0x1 draws the sprite part, 0x4 holds the slot while waitTicks counts,
     * 0x8 is set while dirty, 0x10 steps the slot's offset upward, 0x20 shows its icon, 0x40 draws
     * the highlight.
     *
     * scatterOffsets divides these by 65536, so they act as fixed-point values with 16 fraction
     * bits. paintParticles adds its first 20 entries to y.
     *
     * drawCells reads this as each cell's y; drawScene uses the low three bits as a 1-based item
     * kind and bits 8, 16, 32, 64, 128 and 256 as where the item is.
     */
    private static int[] cellStates;
    private static int[] shapeSrcX;
    /**
     * Time in milliseconds of the last step taken by advanceStep.
     *
     * Time in milliseconds, from System.currentTimeMillis, of the last advanceStepper call that got past
     * the time gate.
     */
    static long lastStepTime;
    /**
     * Package-visible. It switches on paintButton in case 13, and case 8 sets it on press 1 without
     * ever clearing it.
     *
     * Set while the selected slot is moving toward the target; cleared by updateSlots when the hit
     * test passes.
     *
     * Press latch for key bit 2: set on the first frame the key is down and cleared on release;
     * updatePhysics also consumes it.
     *
     * Set by advanceStepper when angleOffset reaches 11.
     */
    static boolean dirty;

    /**
     * While true, tick raises countdown and paintSoupScene draws the sliding sprite. A category-7
     * cell ends the game only while this is false.
     */
    private static boolean animating;
    private static boolean animating2;
    /**
     * Per-game frame counters. Their reset points are set per case, for example case 11 zeroes
     * animFrame at each stage change and case 12 sets it to -1.
     *
     * resetState sets this to -1 and paintAnimation raises it to 0. Zero picks the first view in
     * paintAnimation and is the only value at which paintIcons draws.
     */
    private static int animFrame;
    /**
     * Cleared when an input sequence starts in games 1 and 6. handleInput only reads it otherwise,
     * comparing it against the limit when the sequence closes.
     */
    private static int waitTicks;
    /**
     * In case 9 animTick rises every call and picks the smoke frame. In case 12 it counts down how
     * long phase stays in messageFlags. In case 8 delayCounter holds off advanceFryStage.
     */
    private static int animTick;
    private static int delayCounter;
    /**
     * Offscreen surface for case 7, created on first use and kept. Because it is never cleared,
     * the sprites drawn on it build up a trail across frames.
     */
    private static Graphics backBufferGraphics;
    /**
     * In game 17, how many of the five slots respond to keys: slot n needs lives of at least n+1.
     */
    private static int lives;
    /**
     * Package-visible completion flag. Once set, most cases stop advancing their own state, and
     * case 3 stops drawing altogether.
     *
     * Once true, advanceStepper only refreshes lastStepTime, tick only copies flags, and updateScroll
     * does nothing.
     *
     * Once true, every update method returns immediately.
     */
    static boolean finished;
    private static int[] extraValues = null;

	/**
	 * Ticks left before tick clears flag bits 0x10 and 0x400; 0 means no pulse is pending.
	 */
	private static int activeCount;
	/**
	 * Caches the last mask built by getResultFlags; in branches that assign nothing, the earlier
	 * value is returned again.
	 *
	 * Result code set by advanceStepper: 0x1088 for category 7, 0x890 for category 6, 0x4A0 for
	 * categories 4 and 5. While it is non-zero, a category 4 or 5 cell on a level that does not
	 * match leaves it alone.
	 */
	private static int activeFlags;
	/**
	 * Case 7 keeps five sparkle slots across three arrays indexed alike: cellStates holds x, dxs
	 * holds y, and dys holds the age (negative means free, 1 to 80 means alive).
	 */
	private static int[] dxs;
	private static int[] dys;
	/**
	 * Twelve-entry table read in 16.16 fixed point; case 7 reads x three entries ahead of y, so
	 * the two values sit a quarter of the table apart.
	 */
	private static int[] spriteSrcX;
	/**
	 * For auxTableO:
	 * Entries 0 and 1 hold the index of the item in each of two slots, or -1 when the slot is free.
	 */
	private static int[] auxTableN, auxTableO, shapeSrcY, auxTableQ, shapeOffsetX;

	/**
	 * Bit set copied to GameMenu.messageFlags on every tick. advanceStepper sets and replaces bits, and
	 * tick clears 0x10 and 0x400 when activeCount runs out.
	 */
	private static long flags;

	private static int[] frameTableA;
	// Smoke particles: smokeX holds x, smokeY holds y, smokeState packs the state
	// (bit 24 active, bits 16-23 rise speed, bits 8-15 sprite row, bits 0-7 frame).
	private static int[] smokeX;
	private static int[] smokeY;
	private static int[] smokeState;

	private static int cursorX, cursorY;
	/**
	 * When true, case 0 hides the counter overlay whatever the counter bits are.
	 */
	private static boolean airborne;

	private static int[] buffer = null;
	/**
	 * Image behind backBufferGraphics, blitted to the screen on every case-7 frame.
	 */
	private static Image backBufferImage = null;
    /**
     * Indexed by level number, at 0, 12 and 17, in getResultFlags, so it must have at least 18
     * entries before that method runs for those levels.
     */
    private static int[] configTable;
    private static Image smokeImage;
    /**
     * waitTicks counts the frames a slot stays held; finishTimer throttles the bouncing spots in
     * drawSpinner; animTick picks the frame of drawPouring.
     */
    private static int finishTimer;

	/**
	 * Indexed with values 0..89 by drawOrbits and spawnPanSmoke, so it needs at least 90 entries;
	 * products with it are divided by 32 to get pixels.
	 */
	private static int[] sinTable = null;
	private static int[] cosTable = null;
    private static int[] spriteSrcY;
    private static int[] altSpriteSrcX;
    private static int[] altSpriteH;
    private static int[] leftHandSrcX;
    private static int[] leftHandSrcY;
    private static int[] leftHandOffsetX;
    private static int[] rightHandOffsetX;
    private static boolean flashing;
   private static long[] smokeStartTimes;
   private static long smokeFrameMs;
   private static int smokeCount;
   /**
    * Every write to the smoke tables is guarded by smokeReady, which only initSmokeEffect sets.
    */
   private static boolean smokeReady;

   /**
    * originX and originY are the anchor point for drawSpinIcons, spinTick is its animation
    * counter, and secondsLeft counts down in tickFrame.
    */
   private static int originX, originY, spinTick, secondsLeft;
   private static long frameTimer;


    /**
     * Takes one key code per press. Each case returns on its own, and a currentMinigame with no case,
     * or case 0 or 7, changes nothing.
     */
    static void handleInput(int key) {
        switch (GameMenu.currentMinigame) {

            case 0:
                return;

            case 1: {
                // up, right, down, left entered in sequence within the time limit
                if (GameKeys.isUp(key)) {
                    // The sequence can only start from an empty counter, so an Up pressed
                    // mid-sequence does not restart it.
                    if (counter == 0) {
                        counter |= 2;
                        waitTicks = 0;
                    }
                } else if (GameKeys.isRight(key)) {
                    // Each step needs the previous bit. A key pressed out of order leaves counter
                    // unchanged, so the sequence can still be completed.
                    if ((counter & 2) != 0) {
                        counter |= 4;
                    }
                } else if (GameKeys.isDown(key)) {
                    if ((counter & 4) != 0) {
                        counter |= 8;
                    }
                } else if (GameKeys.isLeft(key)) {
                    if ((counter & 8) != 0) {
                        // If waitTicks has reached 25 by the closing Left, the attempt is
                        // discarded and the timer is reset.
                        if (waitTicks >= 25) {
                            counter = 0;
                            waitTicks = 0;
                        } else {
                            // Two in-time sequences are needed. For example, countdown goes from 0
                            // to 1 with no effect, then from 1 to 2, which sets dirty and clears
                            // countdown.
                            if (++countdown >= 2) {
                                dirty = true;
                                countdown = 0;
                            }
                            counter = 0;
                        }
                    }
                }
                return;
            }

            case 2: {
                // left/right move the cursor over three cells; the action key picks one
                if ((phase & 1) == 0 && (phase & 2) == 0 && !dirty && (phase & 16) == 0) {
                    // The cursor only acts when the selected cell sits at the resting position
                    // ((layoutWidth-86)>>2)+43. For example, a width of 176 gives (90>>2)+43 =
                    // 22+43 = 65.
                    if (cellFlags[stage - 1] == ((GameMenu.layoutWidth - 86) >> 2) + 43) {
                        if (GameKeys.isLeft(key)) {
                            stage--;
                            // The cursor wraps within 1..3. Moving it clears the hint in counter.
                            if (stage < 1) {
                                stage = 3;
                            }
                            counter = 0;
                        } else if (GameKeys.isRight(key)) {
                            stage++;
                            if (stage > 3) {
                                stage = 1;
                            }
                            counter = 0;
                        } else if (isActionHeld(key)) {
                            // A correct pick needs selectable bit 1 and the next order number.
                            // With angleOffset 0, only a cell whose cellLevels is 1 is accepted.
                            if ((cellStates[stage - 1] & 1) != 0 && cellLevels[stage - 1] == angleOffset + 1) {
                                dirty = true;
                                angleOffset++;
                                GameMenu.messageFlags |= 16L;
                                actionCount++;
                            } else {
                                GameMenu.messageFlags |= 32L;
                                actionCount++;
                                // On a miss, counter gets the 1-based index of the cell that
                                // should have been picked. If no cell has that number, counter is
                                // left as it was. actionCount is counted on both outcomes.
                                for (int i = 0; i < 3; i++) {
                                    if (cellLevels[i] == angleOffset + 1) {
                                        counter = i + 1;
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            }

            case 3: {
                // Only Left and Right do anything here, and only when the next item's kind matches
                // 3, 4 or 5.
                if (GameKeys.isUp(key) || GameKeys.isDown(key)) {
                    return;
                }
                if (GameKeys.isLeft(key)) {
                    // The next item is cellLevels[actionCount + 1], so the array needs at least
                    // actionCount+2 entries. stage stays within 0..2.
                    if (matchesKind(cellLevels[actionCount + 1], 3) || matchesKind(cellLevels[actionCount + 1], 4) || matchesKind(cellLevels[actionCount + 1], 5)) {
                        if (stage > 0) {
                            stage--;
                        }
                    }
                    return;
                }
                if (GameKeys.isRight(key) && (matchesKind(cellLevels[actionCount + 1], 3) || matchesKind(cellLevels[actionCount + 1], 4) || matchesKind(cellLevels[actionCount + 1], 5))) {
                    if (stage < 2) {
                        stage++;
                    }
                }
                return;
            }

            case 4: {
                // stage is a bit set here: bit 64 waits for Right and bit 256 waits for Down. The
                // masks -65 and -257 clear exactly those bits.
                if ((stage & 64) != 0) {
                    if (GameKeys.isRight(key)) {
                        GameMenu.messageFlags |= 16L;
                        stage &= -65;
                        stage |= 1024;
                        // actionCount is forced to 8 after either accepted step.
                        actionCount = 8;
                    } else {
                        GameMenu.messageFlags |= 32L;
                        actionCount++;
                    }
                }
                // This is checked after the bit 64 block with the same key, so one press is judged
                // by both blocks when both bits are set.
                if ((stage & 256) != 0) {
                    if ((stage & 2) != 0) {
                        if (GameKeys.isDown(key)) {
                            GameMenu.messageFlags |= 16L;
                            // Once angleOffset is above 7, an accepted Down still sets the HUD bit
                            // but leaves stage unchanged.
                            if (angleOffset > 7) {
                                return;
                            }
                            stage &= -257;
                            stage |= 2048;
                            actionCount = 8;
                        } else {
                            GameMenu.messageFlags |= 32L;
                            actionCount++;
                            // A wrong key while bit 2 is set resets stage to exactly 256|2,
                            // dropping every other bit.
                            stage = 256;
                            stage |= 2;
                            actionCount = 8;
                        }
                    } else if (GameKeys.isDown(key)) {
                        // Without bit 2, a wrong key keeps the existing bits and only re-sets 256.
                        GameMenu.messageFlags |= 16L;
                        stage &= -257;
                        stage |= 2048;
                        actionCount = 8;
                    } else {
                        GameMenu.messageFlags |= 32L;
                        actionCount++;
                        stage |= 256;
                        actionCount = 8;
                    }
                }
                return;
            }

            case 5: {
                if (isActionHeld(key)) {
                    // A press counts only while bit 1 is armed. Swapping bit 1 for bit 2 makes
                    // each arming accept a single press.
                    if ((stage & 1) != 0) {
                        stage |= 2;
                        stage &= -2;
                        // Presses at phase 0 through 15 each advance phase and lower angleOffset
                        // by 3. The seventeenth valid press, at phase 16, ends the game.
                        if (phase >= 16) {
                            finished = true;
                        } else {
                            phase++;
                            angleOffset -= 3;
                        }
                        return;
                    }
                    return;
                }
                return;
            }

            case 6: {
                // up, right, down, left entered in sequence within the time limit
                if (GameKeys.isUp(key)) {
                    if (counter == 0) {
                        counter |= 2;
                        waitTicks = 0;
                    }
                } else if (GameKeys.isRight(key)) {
                    if ((counter & 2) != 0) {
                        counter |= 4;
                    }
                } else if (GameKeys.isDown(key)) {
                    if ((counter & 4) != 0) {
                        counter |= 8;
                    }
                } else if (GameKeys.isLeft(key)) {
                    if ((counter & 8) != 0) {
                        // Same pattern as game 1, but with a limit of 40 ticks and countdown
                        // reaching 1 on the first in-time sequence, so one sequence sets dirty.
                        if (waitTicks >= 40) {
                            counter = 0;
                            waitTicks = 0;
                        } else {
                            if (++countdown >= 1) {
                                dirty = true;
                                countdown = 0;
                            }
                            counter = 0;
                        }
                    }
                }
                return;
            }

            case 7:
                return;

            case 8: {
                if (isActionHeld(key)) {
                    // The action key ends the game only once stage is positive, and first clears
                    // messageFlags bit 2097152.
                    if (stage > 0) {
                        GameMenu.messageFlags &= -2097153L;
                        finished = true;
                        return;
                    }
                    return;
                }
                // A non-action key while stage is -1 steps forward through advanceFryStage when
                // keyChanges bit 64 is set.
                if (stage == -1 && (GameKeys.keyChanges & 64) != 0) {
                    advanceFryStage();
                }
                return;
            }

            case 9: {
                // Keys count only while angleOffset is 0 and stage is below 3. Bits 64 and 128 are
                // tested in that order, so bit 64 wins when both are down.
                if (angleOffset == 0 && stage < 3) {
                    if ((GameKeys.keyChanges & 64) > 0) {
                        // Phase 1 and actionCount 1 exclude each other. Starting either one
                        // restarts delayCounter and clears the matching HUD bit (1024 or 2048).
                        if (stage > 0 && phase == 0 && actionCount != 1 && ((GameKeys.keyChanges & 64) > 0)) {
                            phase = 1;
                            delayCounter = 0;
                            GameMenu.messageFlags &= -1025L;
                        }
                    } else if ((GameKeys.keyChanges & 128) > 0) {
                        if (stage > 0 && actionCount == 0 && phase != 1 && ((GameKeys.keyChanges & 128) > 0)) {
                            actionCount = 1;
                            delayCounter = 0;
                            GameMenu.messageFlags &= -2049L;
                        }
                    } else if ((GameKeys.keyChanges & 3) > 0) {
                        // Bits 1 and 2 of the pressed keys accumulate in counter until something
                        // else clears it.
                        counter |= GameKeys.keyChanges & 3;
                    }
                }
                return;
            }

            case 10: {
                // left/right move the cursor over six cells; the action key picks one
                if ((phase & 1) == 0 && (phase & 2) == 0 && !dirty && (phase & 16) == 0) {
                    int restX = ((GameMenu.layoutWidth - 86) >> 2) + 43;
                    // Unlike game 2, both the resting position and the position four pixels to its
                    // right allow input.
                    if (cellFlags[stage - 1] != restX && cellFlags[stage - 1] != restX + 4) {
                        return;
                    }
                    if (GameKeys.isLeft(key)) {
                        stage--;
                        if (stage < 1) {
                            // The cursor wraps within 1..6, over six cells instead of three.
                            stage = 6;
                        }
                        counter = 0;
                    } else if (GameKeys.isRight(key)) {
                        stage++;
                        if (stage > 6) {
                            stage = 1;
                        }
                        counter = 0;
                    } else if (isActionHeld(key)) {
                        if ((cellStates[stage - 1] & 1) != 0 && cellLevels[stage - 1] == angleOffset + 1) {
                            dirty = true;
                            angleOffset++;
                            GameMenu.messageFlags |= 16L;
                        } else {
                            GameMenu.messageFlags |= 32L;
                            for (int i = 0; i < 6; i++) {
                                if (cellLevels[i] == angleOffset + 1) {
                                    counter = i + 1;
                                    // break, not return as in game 2, so actionCount is still
                                    // counted after a miss.
                                    break;
                                }
                            }
                        }
                        actionCount++;
                    }
                }
                return;
            }

            case 11: {
                // A two-key sequence read from keyState, only while stage is 0. A negative
                // level expects bit 256 then bit 4096; otherwise it expects bit 64 then bit 16384.
                if (stage == 0) {
                    int bits = GameKeys.keyState;
                    if (level < 0) {
                        if (counter == 0) {
                            // counter records whether the first key has been seen. Each step swaps
                            // HUD bits, and every wrong press adds one to actionCount.
                            if ((bits & 256) > 0) {
                                GameMenu.messageFlags &= -4097L;
                                GameMenu.messageFlags |= 65536L;
                                counter++;
                            } else {
                                actionCount++;
                            }
                        } else if ((bits & 4096) > 0) {
                            GameMenu.messageFlags &= -65537L;
                            counter = 0;
                            // Completing the sequence moves to stage 1 and restarts animFrame from
                            // 0.
                            stage = 1;
                            animFrame = 0;
                        } else {
                            actionCount++;
                        }
                    } else if (counter == 0) {
                        if ((bits & 64) > 0) {
                            GameMenu.messageFlags &= -1025L;
                            GameMenu.messageFlags |= 262144L;
                            counter++;
                        } else {
                            actionCount++;
                        }
                    } else if ((bits & 16384) > 0) {
                        GameMenu.messageFlags &= -262145L;
                        counter = 0;
                        stage = 1;
                        animFrame = 0;
                    } else {
                        actionCount++;
                    }
                }
                return;
            }

            case 12: {
                // Presses are ignored while an animation runs (animFrame nonzero) or after step 5.
                // cellFlags[stage] is the key mask expected at each of the six steps.
                if (animFrame == 0) {
                    if (stage < 6) {
                        // A match starts the success animation: phase 16 with 12 ticks.
                        if ((GameKeys.keyChanges & cellFlags[stage]) > 0) {
                            animFrame = 1;
                            phase = 16;
                            animTick = 12;
                        } else if (stage < 5 && (GameKeys.keyChanges & 10895) > 0) {
                            phase = 32;
                            animTick = 12;
                        }
                    }
                    return;
                }
                return;
            }

            case 13: {
                if (GameKeys.isUp(key)) {
                    // The current item is cellLevels[angleOffset + 1]. When it has kind bit 6,
                    // directions accumulate in bonusCount as Up 1, Right 2, Down 4 and Left 8.
                    if (hasKind(cellLevels[angleOffset + 1], 6)) {
                        bonusCount |= 1;
                    }
                } else if (GameKeys.isDown(key)) {
                    if (hasKind(cellLevels[angleOffset + 1], 6)) {
                        bonusCount |= 4;
                    }
                } else if (GameKeys.isLeft(key)) {
                    if (hasKind(cellLevels[angleOffset + 1], 6)) {
                        bonusCount |= 8;
                    } else if (hasKind(cellLevels[angleOffset + 1], 3) || hasKind(cellLevels[angleOffset + 1], 4) || hasKind(cellLevels[angleOffset + 1], 5)) {
                        if (level > 0) {
                            level--;
                        }
                    }
                } else if (GameKeys.isRight(key)) {
                    if (hasKind(cellLevels[angleOffset + 1], 6)) {
                        bonusCount |= 2;
                    } else if (hasKind(cellLevels[angleOffset + 1], 3) || hasKind(cellLevels[angleOffset + 1], 4) || hasKind(cellLevels[angleOffset + 1], 5)) {
                        if (level < 2) {
                            level++;
                        }
                    }
                }
                // This runs whatever direction was handled above. A bit 7 item starts the
                // animation on keyChanges bit 64, but only if one is not already running, and
                // resets countdown and dirty.
                if (hasKind(cellLevels[angleOffset + 1], 7) && !animating) {
                    if ((GameKeys.keyChanges & 64) != 0) {
                        animating = true;
                        countdown = 0;
                        dirty = false;
                    }
                }
                return;
            }

            case 14: {
                // pick random cells until one in the current tier is promoted to the next tier;
                // after the last tier (angleOffset 64) no cell is left to promote
                if (isActionHeld(key) && angleOffset < 64) {
                    // Each action press promotes exactly one cell. The loop keeps drawing random
                    // indexes in 0..19 until it lands on a cell carrying the current tier bit.
                    int done = 0;
                    while (done == 0) {
                        int i = Math.abs(GameMenu.random.nextInt()) % 20;
                        // Promotion clears the tier bit and sets the next one. stage counts all
                        // promotions.
                        if (angleOffset == 8 && phase < 20) {
                            if ((cellFlags[i] & 8) != 0) {
                                cellFlags[i] = cellFlags[i] & -9;
                                cellFlags[i] = cellFlags[i] | 16;
                                stage++;
                                phase++;
                                // After 20 promotions in a tier, the next tier begins. For
                                // example, angleOffset 8 with phase 19 becomes phase 20, which
                                // switches angleOffset to 16 and resets phase to 0.
                                if (phase == 20) {
                                    angleOffset = 16;
                                    phase = 0;
                                }
                                done = 1;
                            }
                        } else if (angleOffset == 16 && phase < 20) {
                            if ((cellFlags[i] & 16) != 0) {
                                cellFlags[i] = cellFlags[i] & -17;
                                cellFlags[i] = cellFlags[i] | 32;
                                stage++;
                                phase++;
                                if (phase == 20) {
                                    angleOffset = 32;
                                    phase = 0;
                                }
                                done = 1;
                            }
                        } else if (angleOffset == 32 && phase < 20) {
                            if ((cellFlags[i] & 32) != 0) {
                                cellFlags[i] = cellFlags[i] & -33;
                                cellFlags[i] = cellFlags[i] | 64;
                                stage++;
                                phase++;
                                if (phase == 20) {
                                    angleOffset = 64;
                                    phase = 0;
                                }
                                done = 1;
                            }
                        }
                    }
                }
                return;
            }

            case 15: {
                // Input is ignored while level bit 32 or 128 is set.
                if ((level & 32) != 0 || (level & 128) != 0) {
                    return;
                }
                // The low three bits of stage choose the expected key: 1 expects Right and 3
                // expects Left. Any other value rejects every key, adding to counter.
                if ((stage & 7) == 1) {
                    if (GameKeys.isRight(key)) {
                        loadNextStep();
                        GameMenu.messageFlags |= 16L;
                    } else {
                        GameMenu.messageFlags |= 32L;
                        counter++;
                    }
                } else if ((stage & 7) == 3) {
                    if (GameKeys.isLeft(key)) {
                        loadNextStep();
                        GameMenu.messageFlags |= 16L;
                    } else {
                        GameMenu.messageFlags |= 32L;
                        counter++;
                    }
                } else {
                    GameMenu.messageFlags |= 32L;
                    counter++;
                }
                return;
            }

            case 16: {
                // Each of the three steps is indexed by counter. A correct key starts the
                // animation and loads the next value from cellFlags, cellLevels or cellStates,
                // while every wrong key adds one to bonusCount.
                if (stage == 0) {
                    // angleOffset bit 1 expects Right and bit 8 expects Left. With neither bit
                    // set, the key is ignored.
                    if ((angleOffset & 1) != 0) {
                        if (GameKeys.isRight(key)) {
                            GameMenu.messageFlags |= 16L;
                            animating = true;
                            angleOffset = cellFlags[counter];
                        } else {
                            GameMenu.messageFlags |= 32L;
                            bonusCount++;
                        }
                    } else if ((angleOffset & 8) != 0) {
                        if (GameKeys.isLeft(key)) {
                            GameMenu.messageFlags |= 16L;
                            animating = true;
                            angleOffset = cellFlags[counter];
                        } else {
                            GameMenu.messageFlags |= 32L;
                            bonusCount++;
                        }
                    }
                } else if (stage == 1) {
                    if (isActionHeld(key)) {
                        GameMenu.messageFlags |= 16L;
                        animating = true;
                        phase = cellLevels[counter];
                    } else {
                        GameMenu.messageFlags |= 32L;
                        bonusCount++;
                    }
                } else if (stage == 2) {
                    // Same direction rule as step 0, but driven by actionCount. Acceptance also
                    // clears animating2 and baseY before actionCount is replaced.
                    if ((actionCount & 1) != 0) {
                        if (GameKeys.isRight(key)) {
                            animating2 = false;
                            baseY = 0;
                            GameMenu.messageFlags |= 16L;
                            animating = true;
                            actionCount = cellStates[counter];
                            return;
                        }
                        GameMenu.messageFlags |= 32L;
                        bonusCount++;
                        return;
                    }
                    if ((actionCount & 8) != 0) {
                        if (GameKeys.isLeft(key)) {
                            animating2 = false;
                            baseY = 0;
                            GameMenu.messageFlags |= 16L;
                            animating = true;
                            actionCount = cellStates[counter];
                            return;
                        }
                        GameMenu.messageFlags |= 32L;
                        bonusCount++;
                        return;
                    }
                    return;
                }
                return;
            }

            case 17: {
                // input is ignored while any of the five cells is busy
                boolean found = false;
                // Input is ignored while any of the five slots has bit 256 set.
                for (int i = 0; i < 5; i++) {
                    if ((cellStates[i] & 256) != 0) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // Key bits 64, 128, 256, 512 and 1024 map to slots 0 to 4, each usable only if
                    // lives covers it. Only the first key in this order is handled per press.
                    if ((GameKeys.keyChanges & 64) != 0 && lives >= 1) {
                        // Within a slot, bit 8 arms it and bit 64 or 128 completes it. A slot with
                        // none of these counts as a miss in counter.
                        if ((cellStates[0] & 8) != 0) {
                            armItem(0);
                        } else if ((cellStates[0] & 64) != 0) {
                            completeItem(0);
                        } else if ((cellStates[0] & 128) != 0) {
                            completeItem(0);
                        } else {
                            counter++;
                        }
                    } else if ((GameKeys.keyChanges & 128) != 0 && lives >= 2) {
                        if ((cellStates[1] & 8) != 0) {
                            armItem(1);
                        } else if ((cellStates[1] & 64) != 0) {
                            completeItem(1);
                        } else if ((cellStates[1] & 128) != 0) {
                            completeItem(1);
                        } else {
                            counter++;
                        }
                    } else if ((GameKeys.keyChanges & 256) != 0 && lives >= 3) {
                        if ((cellStates[2] & 8) != 0) {
                            armItem(2);
                        } else if ((cellStates[2] & 64) != 0) {
                            completeItem(2);
                        } else if ((cellStates[2] & 128) != 0) {
                            completeItem(2);
                        } else {
                            counter++;
                        }
                    } else if ((GameKeys.keyChanges & 512) != 0 && lives >= 4) {
                        if ((cellStates[3] & 8) != 0) {
                            armItem(3);
                        } else if ((cellStates[3] & 64) != 0) {
                            completeItem(3);
                        } else if ((cellStates[3] & 128) != 0) {
                            completeItem(3);
                        } else {
                            counter++;
                        }
                    } else if ((GameKeys.keyChanges & 1024) != 0 && lives == 5) {
                        if ((cellStates[4] & 8) != 0) {
                            armItem(4);
                        } else if ((cellStates[4] & 64) != 0) {
                            completeItem(4);
                        } else if ((cellStates[4] & 128) != 0) {
                            completeItem(4);
                        } else {
                            counter++;
                        }
                    }
                }
                return;
            }

            case 18: {
                // cursor moves over a grid of rows of three, four and three cells
                if (bonusCount == 3 && ((cellFlags[phase] & 512) != 0 || (cellFlags[phase] & 1024) != 0 || (cellFlags[phase] & 2048) != 0)) {
                    return;
                }
                if (bonusCount == 4) {
                    GameKeys.keyChanges = 0;
                    return;
                }
                // Cell indices form rows of 0..2, 3..6 and 7..9, with the outer rows shifted half
                // a cell right of the middle row.
                if (bonusCount == 3) {
                    if (GameKeys.isUp(key)) {
                        // Up from 3 goes to 0, from 4..6 goes to 0..2, and from 7..9 goes to 3..5.
                        // The top row cannot move up.
                        if (phase == 3) {
                            phase = 0;
                        } else if (phase > 2 && phase < 7) {
                            phase -= 4;
                        } else if (phase > 6) {
                            phase -= 4;
                        } else {
                            return;
                        }
                    } else if (GameKeys.isDown(key)) {
                        // Down from 6 goes to 9, from 0..2 goes to 4..6, and from 3..5 goes to
                        // 7..9. The bottom row cannot move down.
                        if (phase == 6) {
                            phase = 9;
                        } else if (phase < 3) {
                            phase += 4;
                        } else if (phase < 7) {
                            phase += 4;
                        } else {
                            return;
                        }
                    } else if (GameKeys.isLeft(key)) {
                        // Left stops at the first cell of each row and Right stops at the last
                        // one.
                        if (phase == 0 || phase == 3 || phase == 7) {
                            return;
                        }
                        phase--;
                    } else if (GameKeys.isRight(key)) {
                        if (phase == 2 || phase == 6 || phase == 9) {
                            return;
                        }
                        phase++;
                    } else if (isActionHeld(key) && (cellFlags[phase] & 256) != 0) {
                        cellFlags[phase] = cellFlags[phase] & -65;
                        cellFlags[phase] = cellFlags[phase] | 512;
                        baseX++;
                    }
                }
                return;
            }
        }
    }

/*
 * Draws and advances one frame of whichever mini-game GameMenu.currentMinigame selects, with
 * paintState as the single entry point. The events mask picks what happens in that frame. Bits 4,
 * 2 and 16 usually draw, call tickFrame and run that game's update step. Bits 32 and 8 draw and
 * update without tickFrame, and bit 64 mostly only draws. All state lives in static fields shared
 * by every case, and a field's meaning depends on the active game: stage and angleOffset are a
 * position in one game and step counters in others. Several cases also write
 * GameMenu.messageFlags, sliderX or needsRedraw, which the screen reads outside this class.
 */
// Paint and update dispatch for the mini-game states.
	/**
	 * The else-if chains test bits in the order 4, 2, 16, 32, 8, 64, so the first set bit wins.
	 * For example, a mask of 4|32 takes the bit-4 path and never the bit-32 one.
	 */
	static void paintState(Graphics pen, int events) {
		// A currentMinigame with no case (such as 19) matches nothing, so the frame draws nothing and
		// updates no state.
		switch (GameMenu.currentMinigame) {

		// Order in every branch: paint the board, overlay the timer, then the counter, and update
		// last. The frame therefore shows the state from before this call's update.
		case 0: {
			if ((events & 4) != 0) {
				paint(pen);
				drawTimer(pen);
				tickFrame();
				// paintCounter runs only when counter has none of bits 4, 8, 16, 64, 128 and 256
				// set and the player is not airborne. For example, counter 3 (bits 1 and 2) still
				// paints, but counter 20 does not.
				if ((counter & 16) == 0 && (counter & 8) == 0 && (counter & 4) == 0 && (counter & 64) == 0 && (counter & 128) == 0 && (counter & 256) == 0 && !airborne) {
					paintCounter(pen);
				}
				updateState(events);
			} else if ((events & 2) != 0) {
				paint(pen);
				drawTimer(pen);
				tickFrame();
				if ((counter & 16) == 0 && (counter & 8) == 0 && (counter & 4) == 0 && (counter & 64) == 0 && (counter & 128) == 0 && (counter & 256) == 0 && !airborne) {
					paintCounter(pen);
				}
				updateState(events);
			} else if ((events & 16) != 0) {
				paint(pen);
				drawTimer(pen);
				tickFrame();
				if ((counter & 16) == 0 && (counter & 8) == 0 && (counter & 4) == 0 && (counter & 64) == 0 && (counter & 128) == 0 && (counter & 256) == 0 && !airborne) {
					paintCounter(pen);
				}
				updateState(events);
			} else if ((events & 32) != 0) {
				paint(pen);
				drawTimer(pen);
				if ((counter & 16) == 0 && (counter & 8) == 0 && (counter & 4) == 0 && (counter & 64) == 0 && (counter & 128) == 0 && (counter & 256) == 0 && !airborne) {
					paintCounter(pen);
				}
				updateState(events);
			} else if ((events & 8) != 0) {
				paint(pen);
				drawTimer(pen);
				if ((counter & 16) == 0 && (counter & 8) == 0 && (counter & 4) == 0 && (counter & 64) == 0 && (counter & 128) == 0 && (counter & 256) == 0 && !airborne) {
					paintCounter(pen);
				}
				updateState(events);
			} else if ((events & 64) != 0) {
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
			if ((events & 4) != 0) {
				drawSpinner(pen);
				drawTimer(pen);
				tickFrame();
				tickAnimation();
			} else if ((events & 2) != 0) {
				drawSpinner(pen);
				drawTimer(pen);
				tickFrame();
				tickAnimation();
			} else if ((events & 16) != 0) {
				drawSpinner(pen);
				drawTimer(pen);
				tickFrame();
				tickAnimation();
			} else if ((events & 32) != 0) {
				drawSpinner(pen);
				drawTimer(pen);
				tickAnimation();
			} else if ((events & 8) != 0) {
				drawSpinner(pen);
				drawTimer(pen);
				tickAnimation();
			} else if ((events & 64) != 0) {
				drawSpinner(pen);
				drawTimer(pen);
			}

			// These two frames are drawn after the chain even when no bit matched. They are
			// centred horizontally, 29 px above and 21 px below the screen centre.
			drawIconFrame(pen, 6, GameMenu.screenWidth >> 1, (GameMenu.screenHeight >> 1) - 29, 17);
			drawIconFrame(pen, 5, GameMenu.screenWidth >> 1, (GameMenu.screenHeight >> 1) + 29 - 8, 17);
			break;
		}

		case 2: {
			if ((events & 4) != 0) {
				drawSlots(pen);
				drawTimer(pen);
				tickFrame();
				updateSlots();
				GameMenu.needsRedraw = true;
				// The box is 86 px wide at half-width minus 43, so it is centred. Its y is
				// layoutHeight*37/59+26: for a height of 320, 11840/59 truncates to 200, giving
				// 226.
				GameMenu.drawBubble(pen, Strings.get("ingredient1"), (GameMenu.screenWidth >> 1) - 43, GameMenu.layoutHeight * 37 / 59 + 26, 86, 17, false, false);
			} else if ((events & 2) != 0) {
				drawSlots(pen);
				drawTimer(pen);
				tickFrame();
				updateSlots();
				GameMenu.needsRedraw = true;
				GameMenu.drawBubble(pen, Strings.get("ingredient1"), (GameMenu.screenWidth >> 1) - 43, GameMenu.layoutHeight * 37 / 59 + 26, 86, 17, false, false);
			} else if ((events & 16) != 0) {
				drawSlots(pen);
				drawTimer(pen);
				tickFrame();
				updateSlots();
				GameMenu.needsRedraw = true;
				GameMenu.drawBubble(pen, Strings.get("ingredient1"), (GameMenu.screenWidth >> 1) - 43, GameMenu.layoutHeight * 37 / 59 + 26, 86, 17, false, false);
			} else if ((events & 32) != 0) {
				// Bits 32 and 8 clear the two HUD bits and draw without running updateSlots, so
				// the slots stay frozen.
				GameMenu.messageFlags &= ~0x200000L;
				GameMenu.messageFlags &= ~0x400000L;
				drawSlots(pen);
				drawTimer(pen);
			} else if ((events & 8) != 0) {
				GameMenu.messageFlags &= ~0x200000L;
				GameMenu.messageFlags &= ~0x400000L;
				drawSlots(pen);
				drawTimer(pen);
			} else if ((events & 64) != 0) {
				drawSlots(pen);
			}
			{
				break;
			}
		}

		// The whole case is guarded by finished, so once the game completes this state draws
		// nothing at all.
		case 3: {
			if (!finished) {
				if (!finished) {
					// animFrame rises every call and angleOffset only when animFrame is a multiple
					// of 3, e.g. at 3, 6 and 9.
					if (++animFrame % 3 == 0) {
						angleOffset++;
					}
					// Input, step and movement run only on bits 4, 2 and 16. Movement needs
					// countdown above zero, and pieces need bonusCount above zero.
					if ((events & 4) != 0) {
						pollInput();
						advanceStep();
						if (countdown > 0) {
							stepSequence();
						}
						if (bonusCount > 0) {
							spawnParticle();
						}
					} else if ((events & 2) != 0) {
						pollInput();
						advanceStep();
						if (countdown > 0) {
							stepSequence();
						}
						if (bonusCount > 0) {
							spawnParticle();
						}
					} else if ((events & 16) != 0) {
						pollInput();
						advanceStep();
						if (countdown > 0) {
							stepSequence();
						}
						if (bonusCount > 0) {
							spawnParticle();
						}
					} else if ((events & 32) != 0 && bonusCount > 0) {
						spawnParticle();
					}
				}
				// Each draw branch ends in break, so only the first matching bit draws, in the
				// same 4, 2, 16 order as the update chain.
				if ((events & 4) != 0) {
					drawIndicator(pen);
					if (animating) {
						pen.setClip(baseX + 130, baseY + 15, 34, 27);
						// The panel sheet is drawn 133 px above the 34x27 clip, so only the window
						// starting at row 133 of the sheet shows.
						Gfx.drawImage(pen, panelImage, baseX + 130, baseY + 15 - 133, 0);
						GameMenu.drawSlotIcon(pen, 16, true, 0, true, baseX + 130 + 9, baseY + 15 + 19);
					}
					if (bonusCount > 0) {
						drawPanelSlot(pen);
					}
					if (countdown == 1) {
						drawPouring(pen);
					}
					drawSmoke(pen);
					break;
				}
				if ((events & 2) != 0) {
					drawIndicator(pen);
					if (animating) {
						pen.setClip(baseX + 130, baseY + 15, 34, 27);
						Gfx.drawImage(pen, panelImage, baseX + 130, baseY + 15 - 133, 0);
						GameMenu.drawSlotIcon(pen, 16, true, 0, true, baseX + 130 + 9, baseY + 15 + 19);
					}
					if (bonusCount > 0) {
						drawPanelSlot(pen);
					}
					if (countdown == 1) {
						drawPouring(pen);
					}
					drawSmoke(pen);
					break;
				}
				if ((events & 16) != 0) {
					drawIndicator(pen);
					if (animating) {
						pen.setClip(baseX + 130, baseY + 15, 34, 27);
						Gfx.drawImage(pen, panelImage, baseX + 130, baseY + 15 - 133, 0);
						GameMenu.drawSlotIcon(pen, 16, true, 0, true, baseX + 130 + 9, baseY + 15 + 19);
					}
					if (bonusCount > 0) {
						drawPanelSlot(pen);
					}
					if (countdown == 1) {
						drawPouring(pen);
					}
					drawSmoke(pen);
					break;
				}
				// Bits 32 and 8 rebuild the display state from GameMenu.tapCount each
				// frame instead of running the live update.
				if ((events & 32) != 0 || (events & 8) != 0) {
					GameMenu.messageFlags &= ~0x1000000L;
					drawIndicator(pen);
					// A tapCount outside 0 to 4 leaves animating, bonusCount and countdown
					// unchanged from the previous frame.
					switch (GameMenu.tapCount) {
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
						pen.setClip(baseX + 130, baseY + 15, 34, 27);
						Gfx.drawImage(pen, panelImage, baseX + 130, baseY + 15 - 133, 0);
						GameMenu.drawSlotIcon(pen, 16, true, 0, true, baseX + 130 + 9, baseY + 15 + 19);
					}
					if (bonusCount > 0) {
						drawPanelSlot(pen);
					}
					if (countdown == 1) {
						drawPouring(pen);
					}
					drawSmoke(pen);
					break;
				}
				if ((events & 64) != 0) {
					drawIndicator(pen);
					if (animating) {
						pen.setClip(baseX + 130, baseY + 15, 34, 27);
						Gfx.drawImage(pen, panelImage, baseX + 130, baseY + 15 - 133, 0);
						GameMenu.drawSlotIcon(pen, 16, true, 0, true, baseX + 130 + 9, baseY + 15 + 19);
					}
					if (bonusCount > 0) {
						drawPanelSlot(pen);
					}
					if (countdown == 1) {
						drawPouring(pen);
					}
					drawSmoke(pen);
				}
			}
			break;
		}

		// animFrame only counts while unfinished. The clip is reset first because earlier drawing
		// can leave a narrow clip on this Graphics.
		case 8: {
			if (!finished) {
				animFrame++;
			}
			pen.setClip(0, 0, GameMenu.screenWidth, GameMenu.screenHeight);
			if ((events & 4) != 0) {
				paintBackdrop(pen);
				// Stage 0 shows the panel with pieces, any positive stage shows orbits and twelve
				// icons, and a negative stage shows the panel drawn with true.
				if (stage == 0) {
					drawPanel(pen, false);
					drawPieces(pen);
				} else if (stage > 0) {
					drawOrbits(pen);
					for (int i = 0; i < NUM_OF_BUBBLES; i++) {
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
			} else if ((events & 2) != 0) {
				paintBackdrop(pen);
				if (stage == 0) {
					drawPanel(pen, false);
					drawPieces(pen);
				} else if (stage > 0) {
					drawOrbits(pen);
					for (int i = 0; i < NUM_OF_BUBBLES; i++) {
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
			} else if ((events & 16) != 0) {
				paintBackdrop(pen);
				if (stage == 0) {
					drawPanel(pen, false);
					drawPieces(pen);
				} else if (stage > 0) {
					drawOrbits(pen);
					for (int i = 0; i < NUM_OF_BUBBLES; i++) {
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
			} else if ((events & 32) != 0 || (events & 8) != 0) {
				paintBackdrop(pen);
				switch (GameMenu.tapCount) {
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
					for (int i = 0; i < NUM_OF_BUBBLES; i++) {
						paintIcon(pen, i);
					}
				} else {
					drawPanel(pen, true);
				}
				if (stage >= 2) {
					drawSmoke(pen);
				}
			} else if ((events & 64) != 0) {
				paintBackdrop(pen);
				drawTimer(pen);
			}
			// Game logic runs after drawing, so changes show next frame. A negative stage, as set
			// by press 0, skips it entirely.
			if (stage >= 0 && !finished) {
				if ((events & 4) != 0) {
					// messageFlags is replaced rather than OR'd, so any other bits set elsewhere are
					// dropped. Stage 4 leaves 16|0x200000, stage 3 leaves
					// 16|0x40|0x200000|0x400000, and the rest leave 0x200000.
					if (stage == 4) {
						GameMenu.messageFlags = 16L;
						GameMenu.messageFlags = 16L | 0x200000L;
					} else if (stage == 3) {
						GameMenu.messageFlags = 16L;
						GameMenu.messageFlags = 16L | 0x40L;
						GameMenu.messageFlags = GameMenu.messageFlags | 0x200000L;
						GameMenu.messageFlags = GameMenu.messageFlags | 0x400000L;
					} else {
						GameMenu.messageFlags = 0x200000L;
					}
					if (stage > 0) {
						// Keys are tested in priority 8, 2, 4, 1 and map to scatter directions 1,
						// 2, 3, 0. Only the first held key acts, and only once the stage is
						// positive.
						if ((GameKeys.keyState & 8) != 0) {
							scatterPieces(1);
						} else if ((GameKeys.keyState & 2) != 0) {
							scatterPieces(2);
						} else if ((GameKeys.keyState & 4) != 0) {
							scatterPieces(3);
						} else if ((GameKeys.keyState & 1) != 0) {
							scatterPieces(0);
						}
					}
					// delayCounter counts down to zero before each step. For example, a value of 3
					// gives three idle frames and the step on the fourth.
					if (delayCounter <= 0) {
						advanceFryStage();
					} else {
						delayCounter--;
					}
					if (stage >= 2) {
						spawnPanSmoke();
					}
				} else if ((events & 2) != 0) {
					if (stage == 4) {
						GameMenu.messageFlags = 16L;
						GameMenu.messageFlags = 16L | 0x200000L;
					} else if (stage == 3) {
						GameMenu.messageFlags = 16L;
						GameMenu.messageFlags = 16L | 0x40L;
						GameMenu.messageFlags = GameMenu.messageFlags | 0x200000L;
						GameMenu.messageFlags = GameMenu.messageFlags | 0x400000L;
					} else {
						GameMenu.messageFlags = 0x200000L;
					}
					if (stage > 0) {
						if ((GameKeys.keyState & 8) != 0) {
							scatterPieces(1);
						} else if ((GameKeys.keyState & 2) != 0) {
							scatterPieces(2);
						} else if ((GameKeys.keyState & 4) != 0) {
							scatterPieces(3);
						} else if ((GameKeys.keyState & 1) != 0) {
							scatterPieces(0);
						}
					}
					if (delayCounter <= 0) {
						advanceFryStage();
					} else {
						delayCounter--;
					}
					if (stage >= 2) {
						spawnPanSmoke();
					}
				} else if ((events & 16) != 0) {
					if (stage == 4) {
						GameMenu.messageFlags = 16L;
						GameMenu.messageFlags = 16L | 0x200000L;
					} else if (stage == 3) {
						GameMenu.messageFlags = 16L;
						GameMenu.messageFlags = 16L | 0x40L;
						GameMenu.messageFlags = GameMenu.messageFlags | 0x200000L;
						GameMenu.messageFlags = GameMenu.messageFlags | 0x400000L;
					} else {
						GameMenu.messageFlags = 0x200000L;
					}
					if (stage > 0) {
						if ((GameKeys.keyState & 8) != 0) {
							scatterPieces(1);
						} else if ((GameKeys.keyState & 2) != 0) {
							scatterPieces(2);
						} else if ((GameKeys.keyState & 4) != 0) {
							scatterPieces(3);
						} else if ((GameKeys.keyState & 1) != 0) {
							scatterPieces(0);
						}
					}
					if (delayCounter <= 0) {
						advanceFryStage();
					} else {
						delayCounter--;
					}
					if (stage >= 2) {
						spawnPanSmoke();
					}
				} else if ((events & 32) != 0 || (events & 8) != 0) {
					if (stage > 0) {
						if ((GameKeys.keyState & 8) != 0) {
							scatterPieces(1);
						} else if ((GameKeys.keyState & 2) != 0) {
							scatterPieces(2);
						} else if ((GameKeys.keyState & 4) != 0) {
							scatterPieces(3);
						} else if ((GameKeys.keyState & 1) != 0) {
							scatterPieces(0);
						}
					}
					if (stage >= 2) {
						spawnPanSmoke();
					}
				}
			}
			break;
		}

		// Bit 4 draws and spawns sparks without tickFrame or advanceStepper, while bits 2 and 16 also
		// call both before spawning.
		case 13: {
			if (!finished) {
				animFrame++;
			}
			if ((events & 4) != 0) {
				paintSoupScene(pen);
				paintIndicator(pen);
				if (dirty) {
					paintButton(pen);
				}
				spawnSparks();
				tick();
			} else if ((events & 2) != 0) {
				paintSoupScene(pen);
				paintIndicator(pen);
				if (dirty) {
					paintButton(pen);
				}
				tickFrame();
				advanceStepper();
				spawnSparks();
				tick();
			} else if ((events & 16) != 0) {
				paintSoupScene(pen);
				paintIndicator(pen);
				if (dirty) {
					paintButton(pen);
				}
				tickFrame();
				advanceStepper();
				spawnSparks();
				tick();
			} else if ((events & 32) != 0 || (events & 8) != 0) {
				// Presets by tapCount: 0 and 1 show the second board layer at level 0 (1 also
				// animates with countdown 9), 2 jumps to level 1 stage 4, and 3 to level 2 stage
				// 0.
				switch (GameMenu.tapCount) {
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
				paintSoupScene(pen);
				paintIndicator(pen);
				if (dirty) {
					paintButton(pen);
				}
				spawnSparks();
				// Clears that bit in this class's own flags, not in GameMenu.messageFlags.
				flags &= ~0x1000000L;
			} else if ((events & 64) != 0) {
				paintSoupScene(pen);
				paintIndicator(pen);
				spawnSparks();
			}
			break;
		}

		// Each branch breaks by itself. Bits 32 and 8 update without tickFrame, and bit 64 only
		// draws.
		case 18: {
			if ((events & 4) != 0) {
				drawCells(pen);
				drawTimer(pen);
				tickFrame();
				updateGame();
				break;
			} else if ((events & 2) != 0) {
				drawCells(pen);
				drawTimer(pen);
				tickFrame();
				updateGame();
				break;
			} else if ((events & 16) != 0) {
				drawCells(pen);
				drawTimer(pen);
				tickFrame();
				updateGame();
				break;
			} else if ((events & 32) != 0) {
				drawCells(pen);
				drawTimer(pen);
				updateGame();
				break;
			} else if ((events & 8) != 0) {
				drawCells(pen);
				drawTimer(pen);
				updateGame();
				break;
			} else if ((events & 64) != 0) {
				drawCells(pen);
				drawTimer(pen);
			}
			{
				break;
			}
		}

		case 5: {
			if ((events & 4) != 0) {
				paintPanel(pen);
				drawTimer(pen);
				tickFrame();
				settleState();
			} else if ((events & 2) != 0) {
				paintPanel(pen);
				drawTimer(pen);
				tickFrame();
				settleState();
			} else if ((events & 16) != 0) {
				paintPanel(pen);
				drawTimer(pen);
				tickFrame();
				settleState();
			} else if ((events & 32) != 0) {
				paintPanel(pen);
				drawTimer(pen);
				settleState();
			} else if ((events & 8) != 0) {
				paintPanel(pen);
				drawTimer(pen);
				settleState();
			} else if ((events & 64) != 0) {
				paintPanel(pen);
				drawTimer(pen);
			}
			{
				break;
			}
		}

		case 15: {
			if ((events & 4) != 0) {
				drawHands(pen);
				drawTimer(pen);
				tickFrame();
				updateMovement();
			} else if ((events & 2) != 0) {
				drawHands(pen);
				drawTimer(pen);
				tickFrame();
				updateMovement();
			} else if ((events & 16) != 0) {
				drawHands(pen);
				drawTimer(pen);
				tickFrame();
				updateMovement();
			} else if ((events & 32) != 0) {
				drawHands(pen);
				drawTimer(pen);
				updateMovement();
			} else if ((events & 8) != 0) {
				drawHands(pen);
				drawTimer(pen);
				updateMovement();
			} else if ((events & 64) != 0) {
				drawHands(pen);
				drawTimer(pen);
			}
			{
				break;
			}
		}

		// HUD bit 0x2000000 is set on the live bits 4, 2, 16 and 64 and cleared on 32 and 8, so it
		// is on whenever the game is not in a preset frame.
		case 6: {
			if ((events & 4) != 0) {
				GameMenu.messageFlags |= 0x2000000L;
				paintOrbit(pen);
				drawTimer(pen);
				tickFrame();
				updatePhysics();
			} else if ((events & 2) != 0) {
				GameMenu.messageFlags |= 0x2000000L;
				paintOrbit(pen);
				drawTimer(pen);
				tickFrame();
				updatePhysics();
			} else if ((events & 16) != 0) {
				GameMenu.messageFlags |= 0x2000000L;
				paintOrbit(pen);
				drawTimer(pen);
				tickFrame();
				updatePhysics();
			} else if ((events & 32) != 0) {
				GameMenu.messageFlags &= ~0x2000000L;
				paintOrbit(pen);
				drawTimer(pen);
				updatePhysics();
			} else if ((events & 8) != 0) {
				GameMenu.messageFlags &= ~0x2000000L;
				paintOrbit(pen);
				drawTimer(pen);
				updatePhysics();
			} else if ((events & 64) != 0) {
				GameMenu.messageFlags |= 0x2000000L;
				paintOrbit(pen);
				drawTimer(pen);
			}
			drawIconFrame(pen, 6, GameMenu.screenWidth >> 1, (GameMenu.screenHeight >> 1) - 29, 17);
			drawIconFrame(pen, 5, GameMenu.screenWidth >> 1, (GameMenu.screenHeight >> 1) + 29 - 8, 17);
			{
				break;
			}
		}

		case 16: {
			if ((events & 4) != 0) {
				drawPanels(pen);
				drawTimer(pen);
				tickFrame();
				updateStateMachine();
			} else if ((events & 2) != 0) {
				drawPanels(pen);
				drawTimer(pen);
				tickFrame();
				updateStateMachine();
			} else if ((events & 16) != 0) {
				drawPanels(pen);
				drawTimer(pen);
				tickFrame();
				updateStateMachine();
			} else if ((events & 32) != 0) {
				drawPanels(pen);
				drawTimer(pen);
				updateStateMachine();
			} else if ((events & 8) != 0) {
				drawPanels(pen);
				drawTimer(pen);
				updateStateMachine();
			} else if ((events & 64) != 0) {
				drawPanels(pen);
				drawTimer(pen);
			}
			{
				break;
			}
		}

		case 17: {
			if ((events & 4) != 0) {
				drawScene(pen);
				drawTimer(pen);
				tickFrame();
				// Unlike most cases, bit 64 here still calls updateItems, so enemies keep moving
				// on a draw-only frame.
				updateItems();
			} else if ((events & 2) != 0) {
				drawScene(pen);
				drawTimer(pen);
				tickFrame();
				updateItems();
			} else if ((events & 16) != 0) {
				drawScene(pen);
				drawTimer(pen);
				tickFrame();
				updateItems();
			} else if ((events & 32) != 0) {
				drawScene(pen);
				drawTimer(pen);
				updateItems();
			} else if ((events & 8) != 0) {
				drawScene(pen);
				drawTimer(pen);
				updateItems();
			} else if ((events & 64) != 0) {
				drawScene(pen);
				drawTimer(pen);
				updateItems();
			}
			{
				break;
			}
		}

		case 4: {
			if ((events & 4) != 0) {
				paintScene(pen);
				drawTimer(pen);
				tickFrame();
				updateMotion();
			} else if ((events & 2) != 0) {
				paintScene(pen);
				drawTimer(pen);
				tickFrame();
				updateMotion();
			} else if ((events & 16) != 0) {
				paintScene(pen);
				drawTimer(pen);
				tickFrame();
				updateMotion();
			} else if ((events & 32) != 0) {
				paintScene(pen);
				drawTimer(pen);
				updateMotion();
			} else if ((events & 8) != 0) {
				paintScene(pen);
				drawTimer(pen);
				updateMotion();
			} else if ((events & 64) != 0) {
				paintScene(pen);
				drawTimer(pen);
			}
			{
				break;
			}
		}

		case 11: {
			// flag is 1 whenever any of bits 4, 32, 8 or 64 is present. A non-zero flag blocks
			// finishing, so only a frame driven by bits 2 or 16 alone can end the game.
			int flag = (events & (4 | 32 | 8 | 64)) > 0 ? 1 : 0;
			{
				// The 91x91 panel is centred horizontally with its top 133 px above the canvas
				// bottom. For example, a width of 176 gives x0 = 42.
				int x0 = (GameMenu.layoutWidth - 91) / 2;
				int y0 = GameMenu.layoutHeight - 133;

				pen.setClip(x0, y0, 91, 91);
				Gfx.drawImage(pen, panelImage, x0, y0, 0);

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
					pen.setClip(cellFlags[i] - imgW / 2, cellLevels[i] - imgH / 2, imgW, imgH);
					Gfx.drawImage(pen, spriteSheet,
						cellFlags[i] - imgW / 2 - imgW,
						cellLevels[i] - imgH / 2,
						0
					);
				}

				// first frame of each sprite
				for (int i = 0; i < 12; i += 2) {
					pen.setClip(cellFlags[i] - imgW / 2, cellLevels[i] - imgH / 2, imgW, imgH);
					Gfx.drawImage(pen, spriteSheet,
						cellFlags[i] - imgW / 2,
						cellLevels[i] - imgH / 2,
						0
					);
				}

				// background
				{
					int bgH = backgroundImage.getHeight();
					// The clip excludes the bottom 16 px. The background is bottom-aligned to the
					// canvas and drawn 36 px left of the panel.
					pen.setClip(0, 0, GameMenu.layoutWidth, GameMenu.layoutHeight - 16);
					Gfx.drawImage(pen, backgroundImage,
						x0 - 36,
						GameMenu.layoutHeight - bgH,
						0
					);
				}
			}

			{
				int glyphW = backImage.getWidth() / 3;
				int glyphH = backImage.getHeight();
				int sx;
				int sy;
				if (stage == 1) {
					// Stage 1 moves the glyph over 8 frames toward (+15*level, +22). For level 1
					// at animFrame 4, 4*-15/8 truncates to -7, so sx = x0+32 and sy = y0+6+88/8 =
					// y0+17.
					sx = (GameMenu.layoutWidth - 91) / 2 + 25 - level * (animFrame * -15 / 8);
					sy = GameMenu.layoutHeight - 133 + 6 + animFrame * 22 / 8;
				} else if (stage == 2) {
					// Stage 2 holds at the full offset, and stage 3 returns over 4 frames. Other
					// stages rest at (x0+25, y0+6).
					sx = (GameMenu.layoutWidth - 91) / 2 + 25 - level * -15;
					sy = GameMenu.layoutHeight - 133 + 6 + 22;
				} else if (stage == 3) {
					sx = (GameMenu.layoutWidth - 91) / 2 + 25 - level * (-15 - animFrame * -15 / 4);
					sy = GameMenu.layoutHeight - 133 + 6 + 22 - animFrame * 22 / 4;
				} else {
					sx = (GameMenu.layoutWidth - 91) / 2 + 25;
					sy = GameMenu.layoutHeight - 133 + 6;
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
				pen.setClip(sx, sy, glyphW, glyphH);
				Gfx.drawImage(pen, backImage,
					sx - index * glyphW,
					sy,
					0
				);
				pen.setClip(0, 0, GameMenu.layoutWidth, GameMenu.layoutHeight - 16);
				Gfx.drawImage(pen, cursorImage,
					sx,
					sy + glyphH,
					0
				);
			}

			{
				Image img = borderImage;
				int imgW = img.getWidth() / 2;
				int imgH = img.getHeight();
				int boxX = (GameMenu.layoutWidth - 91) / 2;
				int boxY = GameMenu.layoutHeight - 133;
				int px = boxX + (91 - imgW) / 2;
				int py = boxY + (91 - imgH) / 2;
				// The border shows only at stage 0. The sign of level picks the frame: with level
				// 1 the draw is at px - imgW (second frame), with -1 at px (first frame).
				if (stage == 0) {
					pen.setClip(px, py, imgW, imgH);
					Gfx.drawImage(pen, borderImage,
						px - imgW / 2 - level * imgW / 2,
						py,
						0
					);
					// A negative level draws the two buttons at the top-right and bottom-left
					// corners, and any other level at the top-left and bottom-right.
					if (level < 0) {
						GameMenu.drawSlotIcon(pen, 48, true, 0, false, px + imgW, py - 16);
						GameMenu.drawSlotIcon(pen, 112, true, 0, false, px - 16, py + imgH);
					} else {
						GameMenu.drawSlotIcon(pen, 16, true, 0, false, px - 16, py - 16);
						GameMenu.drawSlotIcon(pen, 144, true, 0, false, px + imgW, py + imgH);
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
							GameMenu.messageFlags |= 0x1000L;
						} else {
							GameMenu.messageFlags |= 0x400L;
						}
					}
				}
				// Writes progress into GameMenu.sliderX, so countdown must be non-zero. For
				// example, 3 of 6 swaps on a width of 176 gives 3*164/6 = 82.
				GameMenu.sliderX = bonusCount * (GameMenu.layoutWidth - 12) / countdown;
			}
			if ((events & 4) > 0) {
				GameMenu.messageFlags |= 0x2000000L;
				tickFrame();
			} else if ((events & 2) > 0) {
				GameMenu.messageFlags |= 0x2000000L;
				tickFrame();
			} else if ((events & 16) > 0) {
				GameMenu.messageFlags |= 0x2000000L;
				tickFrame();
			} else if ((events & 32) > 0) {
				GameMenu.messageFlags &= ~0x2000000L;
			} else if ((events & 8) > 0) {
				GameMenu.messageFlags &= ~0x2000000L;
			} else if ((events & 64) > 0) {
				// Bit 64 also draws the sign bar in the bottom 9 px of the canvas.
				GameMenu.messageFlags |= 0x2000000L;
				GameMenu.drawActionBar(pen, 0, GameMenu.layoutHeight - 9, 2);
			}
			drawTimer(pen);
			{
				break;
			}
		}

		case 14: {
			if ((events & 4) != 0) {
				GameMenu.messageFlags |= 0x2000000L;
				paintParticles(pen);
				drawTimer(pen);
				tickFrame();
				// updateScroll runs as the update step on every branch except 64. finished is tested
				// every call, whatever the mask.
				updateScroll();
			} else if ((events & 2) != 0) {
				GameMenu.messageFlags |= 0x2000000L;
				paintParticles(pen);
				drawTimer(pen);
				tickFrame();
				updateScroll();
			} else if ((events & 16) != 0) {
				GameMenu.messageFlags |= 0x2000000L;
				paintParticles(pen);
				drawTimer(pen);
				tickFrame();
				updateScroll();
			} else if ((events & 32) != 0) {
				GameMenu.messageFlags &= ~0x2000000L;
				paintParticles(pen);
				drawTimer(pen);
				updateScroll();
			} else if ((events & 8) != 0) {
				GameMenu.messageFlags &= ~0x2000000L;
				paintParticles(pen);
				drawTimer(pen);
				updateScroll();
			} else if ((events & 64) != 0) {
				GameMenu.messageFlags |= 0x2000000L;
				paintParticles(pen);
				drawTimer(pen);
				GameMenu.drawActionBar(pen, 0, GameMenu.layoutHeight - 9, 2);
			}
			if (stage == 60) {
				finished = true;
			}
			{
				break;
			}
		}

		case 12: {
			// Same rule as case 11: flag is non-zero on bits 4, 32, 8 or 64, and it changes what
			// stage 6 does at the end of a slide.
			int flag = (events & (4 | 32 | 8 | 64)) > 0 ? 1 : 0;
			{

				pen.setClip(0, 16, GameMenu.layoutWidth, GameMenu.layoutHeight - 32);
				Gfx.drawImage(pen, panelImage, 0, 16, 0);

				pen.setClip(11, 30, 56, 56);
				Gfx.drawImage(pen, overlayImage, 11, 30, 0);

				// Division binds before subtraction, so this evaluates to layoutWidth - 82.
				int panelX = GameMenu.layoutWidth - 164 / 2;
				int topY = 16;
				int h = GameMenu.layoutHeight - 32;

				pen.setClip(0, topY, GameMenu.layoutWidth, h);
				Gfx.drawImage(pen, panelImage, panelX, topY, 0);

				// Draws actionCount - 1 copies of the sprite stacked 2 px apart, moving left, so
				// one copy fewer than the icons in the top strip.
				for (int i = 0; i < actionCount - 1; i++) {
					Gfx.drawImage(pen, spriteSheet, panelX + 3 - (i << 1), topY + 2, 0);
				}
			}

			if ((events & 4) > 0) {
				paintAnimation(pen);
				paintIcons(pen);
			} else if ((events & 2) > 0) {
				paintAnimation(pen);
				paintIcons(pen);
				// tickFrame stops once stage reaches 7, the closing delay, so that delay does not
				// advance it.
				if (stage < 7) {
					tickFrame();
				}
			} else if ((events & 16) > 0) {
				paintAnimation(pen);
				paintIcons(pen);
				if (stage < 7) {
					tickFrame();
				}
			} else if ((events & 32) > 0 || (events & 8) > 0) {
				paintAnimation(pen);
				paintIcons(pen);
			} else if ((events & 64) > 0) {
				paintAnimation(pen);
			}

			drawTimer(pen);
			{
				pen.setClip(0, 0, GameMenu.layoutWidth, 16);

				// One icon per remaining action in the 16 px top strip, 18 px apart starting at x
				// = 6.
				for (int i = 0; i < actionCount; i++) {
					Gfx.drawImage(pen, altIconImage, i * 18 + 6, 2, 0);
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
						// The second slide runs in steps of 10 up to 76 + (layoutWidth-84)/2, e.g.
						// 122 on a width of 176. Then either a reset or one action is used up.
						if (angleOffset < 76 + (GameMenu.layoutWidth - 84) / 2) {
							angleOffset += 10;
							if (angleOffset > 76 + (GameMenu.layoutWidth - 84) / 2) {
								angleOffset = 76 + (GameMenu.layoutWidth - 84) / 2;
							}
						} else if (flag != 0) {
							resetState();
						} else if (--actionCount == 0) {
							GameMenu.messageFlags &= ~0x200000L;
							GameMenu.messageFlags &= ~0x400000L;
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
						GameMenu.messageFlags |= 0x200000L;
						GameMenu.messageFlags &= ~0x400000L;
					} else if (stage == 5) {
						GameMenu.messageFlags &= ~0x200000L;
						GameMenu.messageFlags |= 0x400000L;
					}
				}
				// phase is OR'd straight into messageFlags and held for animTick calls, then bits 0x10
				// and 0x20 are cleared. animTick must be positive when phase is set, or it never
				// reaches 0.
				if (phase > 0) {
					GameMenu.messageFlags |= phase;
					if (--animTick == 0) {
						phase = 0;
						GameMenu.messageFlags &= ~0x10L;
						GameMenu.messageFlags &= ~0x20L;
					}
				}
			}
			{
				break;
			}
		}

		case 10: {
			if ((events & 4) != 0) {
				drawBoard(pen);
				drawTimer(pen);
				tickFrame();
				updatePieces();
				GameMenu.needsRedraw = true;
				GameMenu.drawBubble(pen, Strings.get("ingredient8"), (GameMenu.screenWidth >> 1) - 43, GameMenu.layoutHeight * 37 / 59 + 26, 86, 17, false, false);
			} else if ((events & 2) != 0) {
				drawBoard(pen);
				drawTimer(pen);
				tickFrame();
				updatePieces();
				GameMenu.needsRedraw = true;
				GameMenu.drawBubble(pen, Strings.get("ingredient8"), (GameMenu.screenWidth >> 1) - 43, GameMenu.layoutHeight * 37 / 59 + 26, 86, 17, false, false);
			} else if ((events & 16) != 0) {
				drawBoard(pen);
				drawTimer(pen);
				tickFrame();
				updatePieces();
				GameMenu.needsRedraw = true;
				GameMenu.drawBubble(pen, Strings.get("ingredient8"), (GameMenu.screenWidth >> 1) - 43, GameMenu.layoutHeight * 37 / 59 + 26, 86, 17, false, false);
			} else if ((events & 32) != 0) {
				drawBoard(pen);
				drawTimer(pen);
			} else if ((events & 8) != 0) {
				drawBoard(pen);
				drawTimer(pen);
			} else if ((events & 64) != 0) {
				drawBoard(pen);
			}
			// 0x600000 is the two bits 0x200000 and 0x400000 together: set on live bits 4, 2 and
			// 16, and cleared on every other mask.
			if ((events & (4 | 2 | 16)) > 0) {
				GameMenu.messageFlags |= 0x600000L;
			} else {
				GameMenu.messageFlags &= ~0x600000L;
			}
			{
				break;
			}
		}

		case 9: {
			// animTick counts every call, whatever the mask, and drives both the smoke frame and
			// the smoke timing below.
			animTick++;
			int flag = (events & (4 | 32 | 8 | 64)) > 0 ? 1 : 0;
			{
				int lift = 0;
				// While angleOffset is below 3 the panel lifts by 7 px per step (0, 7 or 14 px).
				// Higher angleOffset values add no lift.
				if (angleOffset < 3) {
					lift = angleOffset * 7;
				}

				// The extra spin icons are drawn before the panel, so they sit behind it, and only
				// while angleOffset is 1 or 2.
				if (angleOffset > 0 && angleOffset < 3) {
					drawSpinIcons(pen, aidImage, 18, 9);
				}
				pen.setClip(0, 16, GameMenu.layoutWidth, GameMenu.layoutHeight - 32);
				Gfx.drawImage(pen, panelImage, GameMenu.layoutWidth / 2 - 51, (GameMenu.layoutHeight - 32) / 2 + 16 - 66 - lift, 0);

				drawSpinIcons(pen, aidImage, 18, 6);

				{
					// The four-frame animation advances every second tick and is shared by all
					// seven points.
					int frame = (animTick / 2) % 4;
					for (int i = 0; i < 7; i++) {
						// Java's % keeps the sign, so nextInt() % 2 is -1, 0 or 1, a one-pixel
						// jitter on each axis.
						int jitterX = GameMenu.random.nextInt() % 2;
						int jitterY = GameMenu.random.nextInt() % 2;
						// The seven jitter points are x,y pairs stored in cellFlags from index
						// 114. Each point shows a 6x6 frame of the overlay sheet.
						pen.setClip(GameMenu.layoutWidth / 2 + cellFlags[114 + (i << 1)] + jitterX, (GameMenu.layoutHeight - 32) / 2 + 16 + cellFlags[114 + (i << 1) + 1] + jitterY - lift, 6, 6);
						Gfx.drawImage(pen, overlayImage, GameMenu.layoutWidth / 2 + cellFlags[114 + (i << 1)] + jitterX - 6 * frame, (GameMenu.layoutHeight - 32) / 2 + 16 + cellFlags[114 + (i << 1) + 1] + jitterY - lift, 0);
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
					pen.setClip(GameMenu.layoutWidth / 2 - 51 + cellFlags[36 * stage + 6 * angleOffset + 4],
						(GameMenu.layoutHeight - 32) / 2 + 16 - 66 + cellFlags[36 * stage + 6 * angleOffset + 5] - lift,
						cellFlags[36 * stage + 6 * angleOffset],
						cellFlags[36 * stage + 6 * angleOffset + 1]
					);
					Gfx.drawImage(pen, img,
						GameMenu.layoutWidth / 2 - 51 + cellFlags[36 * stage + 6 * angleOffset + 4] - cellFlags[36 * stage + 6 * angleOffset + 2],
						(GameMenu.layoutHeight - 32) / 2 + 16 - 66 + cellFlags[36 * stage + 6 * angleOffset + 5] - cellFlags[36 * stage + 6 * angleOffset + 3] - lift,
						0
					);
				}

				if (stage > 0) {
					drawSmoke(pen);
				}

				// The hint icon shows only at rest: no spin in progress, phase not 1, and
				// actionCount not 1.
				if (angleOffset == 0 && phase != 1 && actionCount != 1) {
					drawIconFrame(pen, 1, GameMenu.layoutWidth / 2 - 6, (GameMenu.layoutHeight - 32) / 2 + 16 + 12, 0);
				}
			}

			{
				// The upper side sprite shows until phase reaches 2, the button only at phase 0
				// after the first stage, and phase 1 splits backImage into two 35x29 halves.
				if (phase < 2) {
					pen.setClip(GameMenu.layoutWidth / 2 + 55, (GameMenu.layoutHeight - 32) / 2 + 16 - 56, 31, 37);
					Gfx.drawImage(pen, spriteSheet, GameMenu.layoutWidth / 2 + 55, (GameMenu.layoutHeight - 32) / 2 + 16 - 56, 0);

					if (phase == 0) {
						if (stage > 0) {
							GameMenu.drawSlotIcon(pen, 16, true, 0, true, GameMenu.layoutWidth / 2 + 51, (GameMenu.layoutHeight - 32) / 2 + 16 - 31);
						}
					} else if (phase == 1) {
						pen.setClip(GameMenu.layoutWidth / 2 - 51, (GameMenu.layoutHeight - 32) / 2 + 16 - 72, 35, 29);
						Gfx.drawImage(pen, backImage, GameMenu.layoutWidth / 2 - 51, (GameMenu.layoutHeight - 32) / 2 + 16 - 72, 0);
						pen.setClip(GameMenu.layoutWidth / 2 + 15, (GameMenu.layoutHeight - 32) / 2 + 16 - 72, 35, 29);
						Gfx.drawImage(pen, backImage, GameMenu.layoutWidth / 2 + 15 - 35, (GameMenu.layoutHeight - 32) / 2 + 16 - 72, 0);
					}
				}

				// The lower sprite uses the 19 px frame that starts 31 px into the sheet.
				// actionCount 1 shows an 8x23 piece taken 70 px into backImage.
				if (actionCount < 2) {
					pen.setClip(GameMenu.layoutWidth / 2 + 55, (GameMenu.layoutHeight - 32) / 2 + 16 - 18, 19, 37);
					Gfx.drawImage(pen, spriteSheet, GameMenu.layoutWidth / 2 + 55 - 31, (GameMenu.layoutHeight - 32) / 2 + 16 - 18, 0);

					if (actionCount == 0) {
						if (stage > 0) {
							GameMenu.drawSlotIcon(pen, 32, true, 0, true, GameMenu.layoutWidth / 2 + 51, (GameMenu.layoutHeight - 32) / 2 + 16 + 7);
						}
					} else if (actionCount == 1) {
						pen.setClip(GameMenu.layoutWidth / 2 - 4, (GameMenu.layoutHeight - 32) / 2 + 16 - 58, 8, 23);
						Gfx.drawImage(pen, backImage, GameMenu.layoutWidth / 2 - 4 - 70, (GameMenu.layoutHeight - 32) / 2 + 16 - 58, 0);
					}
				}
			}
			if ((events & (2 | 16)) != 0) {
				tickFrame();
			}
			drawTimer(pen);
			{
				// flag is 0 or 1, not the raw mask, so 0 means a live frame.
				// Once finished, everything after the drawing is skipped.
				if (finished) {
					break;
				}

				if (flag == 0) {
					// Smoke spawns every fourth tick once stage is positive. x varies by up to ±32
					// around centre-18, and the last argument is 3 before stage 3 and 4 after.
					if (stage > 0 && animTick % 4 == 0) {
						spawnSmoke(
							GameMenu.layoutWidth / 2 - 18 + GameMenu.random.nextInt() % 33,
							(GameMenu.layoutHeight - 32) / 2 + 16 - 50 + GameMenu.random.nextInt() % 16,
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
					if (flag == 0 && ++animFrame == (4 * 4 * 10)) {
						stage++;
						if (stage == 1) {
							GameMenu.messageFlags |= 0x400L;
							GameMenu.messageFlags |= 0x800L;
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

				if (flag != 0) {
					GameMenu.messageFlags &= ~0x200000L;
				} else {
					GameMenu.messageFlags |= 0x200000L;
				}
				break;
			}
		}

		// Case 7 moves a point inside a ring: stage and angleOffset are its position, counter and
		// bonusCount its velocity in 1/1024 px, and the path is painted into a persistent buffer.
		case 7: {
			animFrame++;
			if ((events & (2 | 16)) > 0) {
				tickFrame();
			}
			if ((events & (2 | 8 | 16 | 32)) > 0) {
				int keyBits = 0;
				// Only one key group acts per frame, in the order left, right, up, down. Each
				// press adds ±384, clamped to ±9216 (9 px per frame). No key clears
				// GameKeys.keyState.
				if (((keyBits = GameKeys.keyState) & (512 | 4)) > 0) {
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
					GameKeys.keyState = 0;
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
							hitX /= 1024;
							hitY /= 1024;

							// Snaps to the first point of the new path that is inside. If none is,
							// the contact point is kept.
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
							if (Math.abs(GameMenu.random.nextInt()) % 100 < baseX) {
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
				backBufferGraphics = (backBufferImage = Image.createImage(GameMenu.screenWidth, GameMenu.screenHeight)).getGraphics();
				{
					Graphics g = backBufferGraphics;
					GameMenu.drawFrameRect(g, 0, 0, -1, -1);
					g.setClip(0, 0, GameMenu.screenWidth, GameMenu.screenHeight);
					Gfx.drawImage(g, Gfx.loadImage("/mg8_pan0.png"), GameMenu.layoutWidth / 2 - 59, 16 + (GameMenu.layoutHeight - 32) / 2 - 59, 0);
				}
			}

			{
				// Every path point stamps a sprite into the buffer. Grid cells are marked only at
				// every sixth point from index 6 and at the current position, where the walk
				// stops.
				int i = 0;
				int idx = 0;
				int step = 6;
				int pointsSinceMark = 0;
				while (i < countdown) {
					int cx = cellLevels[i << 1];
					int cy = cellLevels[(i << 1) + 1];
					int maxX = 59;
					int maxY = 59;

					Gfx.drawImage(backBufferGraphics, spriteSheet,
						GameMenu.layoutWidth / 2 + cx - 7,
						16 + (GameMenu.layoutHeight - 32) / 2 + cy - 7,
						0
					);
					if (cx == stage && cy == angleOffset) {
					}
					else {
						if (pointsSinceMark != 6) {
							i++;
							pointsSinceMark++;
							continue;
						}
					}
					pointsSinceMark = 0;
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
					pointsSinceMark++;
				}
			}

			// Clearing countdown means this frame's path is walked at most once. A frame without a
			// move adds no path points.
			countdown = 0;
			{
				pen.setClip(0, 0, GameMenu.layoutWidth, GameMenu.layoutHeight);
				Gfx.drawImage(pen, backBufferImage, 0, 0, 0);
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
						int ox = GameMenu.random.nextInt() % 2;
						int oy = GameMenu.random.nextInt() % 2;

						pen.setClip(GameMenu.layoutWidth / 2 + cellStates[i] - 6 + ox,
							16 + (GameMenu.layoutHeight - 32) / 2 + dxs[i] - 6 + oy,
							12,
							12
						);

						Gfx.drawImage(pen, backgroundImage,
							GameMenu.layoutWidth / 2 + cellStates[i] - 6 + ox - frame * 12,
							16 + (GameMenu.layoutHeight - 32) / 2 + dxs[i] - 6 + oy,
							0
						);
					}
					i++;
					frame++;
				}
			}

			// The player shows one of three 18x18 frames of borderImage chosen by animFrame % 3,
			// with the cursor image centred on it in a 12 px box.
			pen.setClip(GameMenu.layoutWidth / 2 + stage - 9,
				16 + (GameMenu.layoutHeight - 32) / 2 + angleOffset - 9,
				18,
				18
			);
			Gfx.drawImage(pen, borderImage,
				GameMenu.layoutWidth / 2 + stage - 9 - (animFrame % 3) * 18,
				16 + (GameMenu.layoutHeight - 32) / 2 + angleOffset - 9,
				0
			);
			Gfx.drawImage(pen, cursorImage, GameMenu.layoutWidth / 2 + stage - 6, 16 + (GameMenu.layoutHeight - 32) / 2 + angleOffset - 6, 0);

			pen.setClip(0, 0, GameMenu.layoutWidth, GameMenu.layoutHeight);
			// The ring image is drawn last with a full clip, so it covers the sparkles and the
			// player.
			Gfx.drawImage(pen, backImage, GameMenu.layoutWidth / 2 - 59, 16 + (GameMenu.layoutHeight - 32) / 2 - 59, 0);
		}
		}
	}

/*
 * Keeps the state of one board as static fields and drives it through four routines: updateState
 * and tickAnimation each advance a different set of counters per call, paint and paintCounter draw
 * from those fields, and getResultFlags turns the fields into a single bitmask chosen by
 * GameMenu.currentMinigame. Every routine reads and writes the same fields, so the order in which
 * a caller runs them each frame changes the results. paintCounter also changes stage and
 * animFrame while drawing. loadSmokeImage fetches the smoke image once for the levels that use it.
 * Once finished is set, the two update routines stop changing anything.
 */
    /**
     * Builds a mask from one of four high bits (4096, 2048, 1024, 512), one low bit (8, 16, 32,
     * 64) and 128 or 256. The common results are 4096|8|128 = 4232, 2048|16|128 = 2192,
     * 1024|32|128 = 1184 and 512|64|256 = 832. The intermediate writes in each branch are
     * overwritten, so only the final OR stays in activeFlags. Returns -1 when the level index
     * has no case.
     */
    static int getResultFlags() {
        switch (GameMenu.currentMinigame) {
            case 0:
                // Level 0 checks, in order: no lives gives 832; exactly configTable[0]-1 lives
                // gives 1184; any other count between 0 and configTable[0] gives 2192; a negative
                // count or one at or above configTable[0] gives 4232. If configTable[0] is 1, the
                // first test wins for zero lives.
                if (lives == 0) {
                    activeFlags = 512;
                    int mask = 512 | 64;
                    activeFlags = mask;
                    activeFlags = mask | 256;
                } else if (lives == configTable[0] - 1) {
                    activeFlags = 1024;
                    int mask = 1024 | 32;
                    activeFlags = mask;
                    activeFlags = mask | 128;
                } else if (lives > 0 && lives < configTable[0]) {
                    activeFlags = 2048;
                    int mask = 2048 | 16;
                    activeFlags = mask;
                    activeFlags = mask | 128;
                } else {
                    activeFlags = 4096;
                    int mask = 4096 | 8;
                    activeFlags = mask;
                    activeFlags = mask | 128;
                }
                return activeFlags;
            case 1:
                // Bits are tested in priority order: bit 1 before bit 2 before bit 4. When none of
                // these bits is set, activeFlags keeps its previous value.
                if ((stage & 1) != 0) {
                    activeFlags = 512;
                    int mask = 512 | 64;
                    activeFlags = mask;
                    activeFlags = mask | 256;
                } else if ((stage & 2) != 0) {
                    activeFlags = 4096;
                    int mask = 4096 | 8;
                    activeFlags = mask;
                    activeFlags = mask | 128;
                } else if ((stage & 4) != 0) {
                    // With bit 4 set, the angle splits the result: 76 or more gives 1184, 75 or
                    // less gives 2192.
                    if (angleOffset > 75) {
                        activeFlags = 1024;
                        int mask = 1024 | 32;
                        activeFlags = mask;
                        activeFlags = mask | 128;
                    } else {
                        activeFlags = 2048;
                        int mask = 2048 | 16;
                        activeFlags = mask;
                        activeFlags = mask | 128;
                    }
                }
                return activeFlags;
            case 2:
                // angleOffset is read here as a step number from 0 to 3, not as a coordinate.
                // Step 3 gives 832 only when actionCount is also 3. Any other value leaves the mask
                // unchanged.
                switch (angleOffset) {
                    case 0: {
                        activeFlags = 4096;
                        int mask = 4096 | 128;
                        activeFlags = mask;
                        activeFlags = mask | 8;
                        break;
                    }
                    case 1: {
                        activeFlags = 2048;
                        int mask = 2048 | 128;
                        activeFlags = mask;
                        activeFlags = mask | 16;
                        break;
                    }
                    case 2: {
                        activeFlags = 1024;
                        int mask = 1024 | 128;
                        activeFlags = mask;
                        activeFlags = mask | 32;
                        break;
                    }
                    case 3:
                        if (actionCount == 3) {
                            activeFlags = 512;
                            int mask = 512 | 256;
                            activeFlags = mask;
                            activeFlags = mask | 64;
                        } else {
                            activeFlags = 1024;
                            int mask = 1024 | 128;
                            activeFlags = mask;
                            activeFlags = mask | 32;
                        }
                        break;
                    default:
                        break;
                }
                return activeFlags;
            case 3:
                // Sets 832 only while the mask is still zero, so after the first call the value
                // stays as it is until another level's case or another routine overwrites it.
                if (activeFlags == 0) {
                    activeFlags = 512;
                    int mask = 512 | 64;
                    activeFlags = mask;
                    activeFlags = mask | 256;
                }
                return activeFlags;
            case 4:
                if ((stage & 1) != 0) {
                    activeFlags = 4096;
                    int mask = 4096 | 128;
                    activeFlags = mask;
                    activeFlags = mask | 8;
                } else if ((stage & 4) != 0 || (stage & 8) != 0) {
                    activeFlags = 2048;
                    int mask = 2048 | 128;
                    activeFlags = mask;
                    activeFlags = mask | 16;
                } else if ((stage & 32) != 0 || (stage & 2) != 0) {
                    activeFlags = 1024;
                    int mask = 1024 | 128;
                    activeFlags = mask;
                    activeFlags = mask | 32;
                } else if ((stage & 0x1000) != 0) {
                    if (actionCount == 0) {
                        activeFlags = 512;
                        int mask = 512 | 256;
                        activeFlags = mask;
                        activeFlags = mask | 64;
                    } else {
                        activeFlags = 1024;
                        int mask = 1024 | 128;
                        activeFlags = mask;
                        activeFlags = mask | 32;
                    }
                }
                return activeFlags;
            case 5:
                // Splits phase into bands: up to 5 gives 4232, 6 to 10 gives 2192, 11 to 15
                // gives 1024|256|32 = 1312, and 16 and above give 832.
                if (phase <= 5) {
                    activeFlags = 4096;
                    int mask = 4096 | 128;
                    activeFlags = mask;
                    activeFlags = mask | 8;
                } else if (phase < 11) {
                    activeFlags = 2048;
                    int mask = 2048 | 128;
                    activeFlags = mask;
                    activeFlags = mask | 16;
                } else if (phase < 16) {
                    activeFlags = 1024;
                    int mask = 1024 | 256;
                    activeFlags = mask;
                    activeFlags = mask | 32;
                } else {
                    activeFlags = 512;
                    int mask = 512 | 256;
                    activeFlags = mask;
                    activeFlags = mask | 64;
                }
                return activeFlags;
            case 6:
                // Bit 8 is checked first, then 1, 2 and 4. The bit 2 result is 1024|128|16 = 1168,
                // and when none of the bits is set the previous mask stays.
                if ((stage & 8) != 0) {
                    activeFlags = 2048;
                    int mask = 2048 | 128;
                    activeFlags = mask;
                    activeFlags = mask | 16;
                } else if ((stage & 1) != 0) {
                    activeFlags = 4096;
                    int mask = 4096 | 128;
                    activeFlags = mask;
                    activeFlags = mask | 8;
                } else if ((stage & 2) != 0) {
                    activeFlags = 1024;
                    int mask = 1024 | 128;
                    activeFlags = mask;
                    activeFlags = mask | 16;
                } else if ((stage & 4) != 0) {
                    activeFlags = 512;
                    int mask = 512 | 256;
                    activeFlags = mask;
                    activeFlags = mask | 64;
                }
                return activeFlags;
            case 7:
                // Writes the combined masks directly: 4232, 2192, 1184 and 832 equal the unions
                // built in the other cases. For example, level 150 falls in the second band
                // and gives 2192.
                if (level < 99) {
                    activeFlags = 4232;
                } else if (level < 199) {
                    activeFlags = 2192;
                } else if (level < 398) {
                    activeFlags = 1184;
                } else {
                    activeFlags = 832;
                }
                return activeFlags;
            case 8:
                // stage 0 to 2 give 2192, 3 gives 832, 4 gives 1184; every other value,
                // including negatives, gives 4232.
                switch (stage) {
                    case 0:
                    case 1:
                    case 2: {
                        activeFlags = 2048;
                        int mask = 2048 | 128;
                        activeFlags = mask;
                        activeFlags = mask | 16;
                        break;
                    }
                    case 3: {
                        activeFlags = 512;
                        int mask = 512 | 256;
                        activeFlags = mask;
                        activeFlags = mask | 64;
                        break;
                    }
                    case 4: {
                        activeFlags = 1024;
                        int mask = 1024 | 128;
                        activeFlags = mask;
                        activeFlags = mask | 32;
                        break;
                    }
                    default: {
                        activeFlags = 4096;
                        int mask = 4096 | 128;
                        activeFlags = mask;
                        activeFlags = mask | 8;
                        break;
                    }
                }
                return activeFlags;
            case 9:
                // Any of the three conditions forces 4232. Only when phase and actionCount are
                // both exactly 2 does stage pick the result. A combination such as phase
                // 3 with actionCount 2 matches neither branch and keeps the previous mask.
                if (phase < 2 || actionCount < 2 || stage == 3) {
                    activeFlags = 4096;
                    int mask = 4096 | 128;
                    activeFlags = mask;
                    activeFlags = mask | 8;
                } else if (phase == 2 && actionCount == 2) {
                    if (stage == 1) {
                        activeFlags = 512;
                        int mask = 512 | 256;
                        activeFlags = mask;
                        activeFlags = mask | 64;
                    } else if (stage == 2) {
                        activeFlags = 2048;
                        int mask = 2048 | 128;
                        activeFlags = mask;
                        activeFlags = mask | 16;
                    } else {
                        activeFlags = 4096;
                        int mask = 4096 | 128;
                        activeFlags = mask;
                        activeFlags = mask | 8;
                    }
                }
                return activeFlags;
            case 10:
                // Angle steps are paired: 0–1 give 4232, 2–3 give 2192, 4–5 give 1184; at step 6
                // actionCount 6 gives 832 and any other actionCount gives 1184.
                switch (angleOffset) {
                    case 0:
                    case 1: {
                        activeFlags = 4096;
                        int mask = 4096 | 128;
                        activeFlags = mask;
                        activeFlags = mask | 8;
                        break;
                    }
                    case 2:
                    case 3: {
                        activeFlags = 2048;
                        int mask = 2048 | 128;
                        activeFlags = mask;
                        activeFlags = mask | 16;
                        break;
                    }
                    case 4:
                    case 5: {
                        activeFlags = 1024;
                        int mask = 1024 | 128;
                        activeFlags = mask;
                        activeFlags = mask | 32;
                        break;
                    }
                    case 6:
                        if (actionCount == 6) {
                            activeFlags = 512;
                            int mask = 512 | 256;
                            activeFlags = mask;
                            activeFlags = mask | 64;
                        } else {
                            activeFlags = 1024;
                            int mask = 1024 | 128;
                            activeFlags = mask;
                            activeFlags = mask | 32;
                        }
                        break;
                    default:
                        break;
                }
                return activeFlags;
            case 11:
                // The thresholds use integer division of countdown. With countdown 10 they are
                // 5, 7 and 10, so bonusCount 6 gives 2192 and bonusCount 10 gives 832. With
                // countdown 0, any non-negative bonusCount reaches the last branch.
                if (bonusCount < 1 * countdown / 2) {
                    activeFlags = 4096;
                    int mask = 4096 | 128;
                    activeFlags = mask;
                    activeFlags = mask | 8;
                } else if (bonusCount < 3 * countdown / 4) {
                    activeFlags = 2048;
                    int mask = 2048 | 128;
                    activeFlags = mask;
                    activeFlags = mask | 16;
                } else if (bonusCount < countdown) {
                    activeFlags = 1024;
                    int mask = 1024 | 128;
                    activeFlags = mask;
                    activeFlags = mask | 32;
                } else {
                    activeFlags = 512;
                    int mask = 512 | 256;
                    activeFlags = mask;
                    activeFlags = mask | 64;
                }
                return activeFlags;
            case 12:
                // actionCount 0 gives 832 and 1 gives 1024|128|16 = 1168; these are checked before
                // the configTable[12] match. If that entry is 0 or 1, the match branch is never
                // reached.
                if (actionCount == 0) {
                    activeFlags = 512;
                    int mask = 512 | 256;
                    activeFlags = mask;
                    activeFlags = mask | 64;
                } else if (actionCount == 1) {
                    activeFlags = 1024;
                    int mask = 1024 | 128;
                    activeFlags = mask;
                    activeFlags = mask | 16;
                } else if (actionCount == configTable[12]) {
                    activeFlags = 4096;
                    int mask = 4096 | 128;
                    activeFlags = mask;
                    activeFlags = mask | 8;
                } else {
                    activeFlags = 2048;
                    int mask = 2048 | 128;
                    activeFlags = mask;
                    activeFlags = mask | 16;
                }
                return activeFlags;
            case 13:
                if (activeFlags == 0) {
                    activeFlags = 512;
                    int mask = 512 | 256;
                    activeFlags = mask;
                    activeFlags = mask | 64;
                }
                return activeFlags;
            case 14:
                // Bands of 20: below 20 gives 4232, below 40 gives 2192, below 60 gives 1168, and
                // 60 or more gives 832.
                if (stage < 20) {
                    activeFlags = 4096;
                    int mask = 4096 | 128;
                    activeFlags = mask;
                    activeFlags = mask | 8;
                } else if (stage < 40) {
                    activeFlags = 2048;
                    int mask = 2048 | 128;
                    activeFlags = mask;
                    activeFlags = mask | 16;
                } else if (stage < 60) {
                    activeFlags = 1024;
                    int mask = 1024 | 128;
                    activeFlags = mask;
                    activeFlags = mask | 16;
                } else {
                    activeFlags = 512;
                    int mask = 512 | 256;
                    activeFlags = mask;
                    activeFlags = mask | 64;
                }
                return activeFlags;
            case 15:
                // Same as level 0 except that there is no upper bound: every positive count other
                // than configTable[0]-1 gives 2192, so 4232 is returned only for negative counts.
                if (lives == 0) {
                    activeFlags = 512;
                    int mask = 512 | 64;
                    activeFlags = mask;
                    activeFlags = mask | 256;
                } else if (lives == configTable[0] - 1) {
                    activeFlags = 1024;
                    int mask = 1024 | 32;
                    activeFlags = mask;
                    activeFlags = mask | 128;
                } else if (lives > 0) {
                    activeFlags = 2048;
                    int mask = 2048 | 16;
                    activeFlags = mask;
                    activeFlags = mask | 128;
                } else {
                    activeFlags = 4096;
                    int mask = 4096 | 8;
                    activeFlags = mask;
                    activeFlags = mask | 128;
                }
                return activeFlags;
            case 16:
                // While no lives remain, bonusCount picks the result: 0 gives 832, 1–2 give 1184,
                // 3–6 give 2192, and 7 or more give 4232. A negative bonusCount also falls in the
                // 1184 branch. Any remaining life gives 4232.
                if (lives == 0) {
                    if (bonusCount == 0) {
                        activeFlags = 512;
                        int mask = 512 | 64;
                        activeFlags = mask;
                        activeFlags = mask | 256;
                    } else if (bonusCount < 3) {
                        activeFlags = 1024;
                        int mask = 1024 | 32;
                        activeFlags = mask;
                        activeFlags = mask | 128;
                    } else if (bonusCount < 7) {
                        activeFlags = 2048;
                        int mask = 2048 | 16;
                        activeFlags = mask;
                        activeFlags = mask | 128;
                    } else {
                        activeFlags = 4096;
                        int mask = 4096 | 8;
                        activeFlags = mask;
                        activeFlags = mask | 128;
                    }
                } else {
                    activeFlags = 4096;
                    int mask = 4096 | 8;
                    activeFlags = mask;
                    activeFlags = mask | 128;
                }
                return activeFlags;
            case 17:
                // Counts down to configTable[17]: an exact match gives 832, one short gives 1184,
                // two short gives 2192, and anything else, including overshooting, gives 4232.
                if (bonusCount == configTable[17]) {
                    activeFlags = 512;
                    int mask = 512 | 64;
                    activeFlags = mask;
                    activeFlags = mask | 256;
                } else if (bonusCount == configTable[17] - 1) {
                    activeFlags = 1024;
                    int mask = 1024 | 32;
                    activeFlags = mask;
                    activeFlags = mask | 128;
                } else if (bonusCount == configTable[17] - 2) {
                    activeFlags = 2048;
                    int mask = 2048 | 16;
                    activeFlags = mask;
                    activeFlags = mask | 128;
                } else {
                    activeFlags = 4096;
                    int mask = 4096 | 8;
                    activeFlags = mask;
                    activeFlags = mask | 128;
                }
                return activeFlags;
            case 18:
                // actionCount 0 with baseX exactly 10 is checked first. A zero baseX always
                // gives 4232. Otherwise actionCount below 3 gives 1184, 3–6 gives 2192 and 7 or more
                // gives 4232. The secondsLeft test reaches the same 1184 as the actionCount test
                // after it.
                if (actionCount == 0 && baseX == 10) {
                    activeFlags = 512;
                    int mask = 512 | 64;
                    activeFlags = mask;
                    activeFlags = mask | 256;
                } else if (baseX != 0) {
                    if (actionCount == 0 && baseX < 10 && secondsLeft > 0) {
                        activeFlags = 1024;
                        int mask = 1024 | 32;
                        activeFlags = mask;
                        activeFlags = mask | 128;
                    } else if (actionCount < 3) {
                        activeFlags = 1024;
                        int mask = 1024 | 32;
                        activeFlags = mask;
                        activeFlags = mask | 128;
                    } else if (actionCount < 7) {
                        activeFlags = 2048;
                        int mask = 2048 | 16;
                        activeFlags = mask;
                        activeFlags = mask | 128;
                    } else {
                        activeFlags = 4096;
                        int mask = 4096 | 8;
                        activeFlags = mask;
                        activeFlags = mask | 128;
                    }
                } else {
                    activeFlags = 4096;
                    int mask = 4096 | 8;
                    activeFlags = mask;
                    activeFlags = mask | 128;
                }
                return activeFlags;
            default:
                return -1;
        }
    }

    /**
     * Loads the smoke image only for levels 3, 8, 9 and 18, and only while smokeImage is still null,
     * so repeated calls reuse the first image. All other levels return without loading anything.
     */
    static void loadSmokeImage() {
        switch (GameMenu.currentMinigame) {
            case 3:
                if (smokeImage == null) {
                    smokeImage = Gfx.loadImage("/smoke.png");
                }
                return;
            case 7:
                return;
            case 8:
                if (smokeImage == null) {
                    smokeImage = Gfx.loadImage("/smoke.png");
                }
                return;
            case 9:
                if (smokeImage == null) {
                    smokeImage = Gfx.loadImage("/smoke.png");
                }
                return;
            case 18:
                if (smokeImage == null) {
                    smokeImage = Gfx.loadImage("/smoke.png");
                }
                return;
            default:
                return;
        }
    }

    /**
     * Runs one movement step selected by counter. States 16, 4 and 8 move up and left at three
     * speeds, and 64 moves back. Reaching a limit adds bit 32, and the flagged state is resolved
     * in the same call. States 256, 128 and 512 then run their own timed sequences. events is read
     * only when a life may be lost.
     */
    private static void updateState(int events) {
        if (finished) {
            return;
        }
        // Each move changes the angle and the phase in opposite directions. For example, state 8
        // takes 22 off angleOffset and adds 20 to phase every call.
        if (counter == 16) {
            angleOffset -= 12;
            phase += 10;
        } else if (counter == 4) {
            angleOffset -= 17;
            phase += 15;
        } else if (counter == 8) {
            angleOffset -= 22;
            phase += 20;
        } else if (counter == 64) {
            angleOffset += 12;
            phase -= 10;
        }
        if (counter == 16 || counter == 8 || counter == 4) {
            // The lower phase limit is layoutHeight - 112, for example 96 with a 208-pixel canvas.
            // Reaching either the angle limit (angleOffset 49 or less) or the phase limit snaps
            // both values to the limit, so later steps start from a fixed position.
            if (angleOffset + 6 <= 55 || phase + 7 >= GameMenu.layoutHeight - 16 - 1 - 10 - 6 - 1 - 35 - 43) {
                counter |= 32;
                angleOffset = 55;
                phase = GameMenu.layoutHeight - 16 - 1 - 10 - 6 - 1 - 35 - 43;
            }
        } else if (counter == 64 && (angleOffset >= 116 || phase <= GameMenu.layoutHeight - 16 - 1 - 10 - 6 - 1 - 35 - 24 - 3 - 61)) {
            counter = 2;
            angleOffset = 116;
            phase = GameMenu.layoutHeight - 16 - 1 - 10 - 6 - 1 - 35 - 24 - 3 - 61;
            dirty = true;
            airborne = false;
        }
        // Bit 32 marks a finished move. State 16 counts a life and state 8 counts toward actionCount
        // 3, which switches to state 128. State 4 jumps to 256 with actionCount 3 and bonusCount raised
        // by 38. Because the check for actionCount below 3 comes after these branches, only moves
        // that leave actionCount under 3 return to state 64.
        if ((counter & 32) != 0) {
            if ((counter & 16) != 0) {
                countdown++;
            } else if ((counter & 8) != 0) {
                actionCount++;
                if (actionCount == 3) {
                    counter = 128;
                }
            } else if ((counter & 4) != 0) {
                counter = 256;
                bonusCount += 38;
                actionCount = 3;
                level++;
            }
            if (actionCount < 3) {
                counter = 64;
            }
        }
        if (counter == 256) {
            // waitTicks gates the sequence so that it advances every third call (0, 1, 2, then
            // reset). actionCount climbs to 7. After that, each gated step adds 15 to bonusCount, and
            // because of the short-circuit && this happens only at actionCount 7. Passing
            // layoutHeight returns to state 64 and calls reset().
            if (waitTicks >= 2) {
                waitTicks = 0;
                if (actionCount < 7) {
                    actionCount++;
                } else if (actionCount == 7 && (bonusCount = bonusCount + 15) > GameMenu.layoutHeight) {
                    counter = 64;
                    actionCount = 0;
                    reset();
                }
            } else {
                waitTicks++;
            }
            dirty = true;
        } else if (counter == 128) {
            actionCount = 3;
            angleOffset -= 3;
            phase -= 5;
            if (angleOffset < 23) {
                counter = 512;
            }
        }
        if (counter == 512) {
            actionCount = 7;
            // activeCount counts five calls before bonusCount starts to grow by 3 per call. bonusCount
            // must then pass layoutHeight - 69 to end the sequence.
            if (activeCount < 5) {
                activeCount++;
            } else {
                bonusCount += 3;
            }
            if (bonusCount > GameMenu.layoutHeight - 16 - 1 - 10 - 6 - 1 - 35) {
                airborne = false;
                counter = 2;
                // 40 is bits 8 and 32 together: a life is taken only when events has neither bit
                // and lives remain. finished is set whenever the count is zero after this,
                // including when it was already zero.
                if ((events & 40) == 0 && lives > 0) {
                    lives--;
                }
                reset();
                if (lives == 0) {
                    finished = true;
                }
            }
        }
    }

    /**
     * Draws the board from the shared fields and changes none of them. Each drawing step sets its
     * own clip first, and the clip is restored to the full canvas or to the area above the bottom
     * 16 rows.
     */
    private static void paint(Graphics graphics) {
        for (int i = 0; i < lives; i++) {
            // Life icons sit 18 pixels apart (i*36/2 in integer math). Each has a 12×12 clip, and
            // the image is drawn 56 pixels to the left, so only that part of panelImage shows inside
            // the clip.
            graphics.setClip(i * 36 / 2, 2, 12, 12);
            Gfx.drawImage(graphics, panelImage, i * 36 / 2 - 56, 2, 0);
        }
        int yBound = GameMenu.layoutHeight - 16 - 1 - 10 - 6 - 1;
        drawSprite(graphics, spriteSheet, 0, yBound - 35, 71, 35, 86, 0, 0, false);
        // Drawn only at actionCount 7, with bonusCount as its vertical position. While bit 0x200 is
        // set, the clip stops at layoutHeight - 69 instead of layoutHeight - 16.
        if (actionCount == 7) {
            if ((counter & 0x200) != 0) {
                graphics.setClip(0, 0, GameMenu.layoutWidth, GameMenu.layoutHeight - 16 - 1 - 10 - 6 - 1 - 35);
            } else {
                graphics.setClip(0, 0, GameMenu.layoutWidth, GameMenu.layoutHeight - 16);
            }
            drawSprite(graphics, panelImage, angleOffset + 12 + 2, bonusCount, 59, 99, 29, 76, 0, true);
        }
        int srcX = 0;
        int srcY = 0;
        int frameHeight = 0;
        int yShift = 0;
        // actionCount selects the source rectangle. Frames 0–4 are stacked 33 pixels apart in the
        // column at x 0. Frames 5–7 come from the column at x 29 and are 38 pixels tall, and
        // yShift moves them up 5, the difference between 38 and 33. Any other actionCount keeps the
        // zero height set above.
        switch (actionCount) {
            case 0:
                srcX = 0;
                srcY = 0;
                frameHeight = 33;
                break;
            case 1:
                srcX = 0;
                srcY = 33;
                frameHeight = 33;
                break;
            case 2:
                srcX = 0;
                srcY = 66;
                frameHeight = 33;
                break;
            case 3:
                srcX = 0;
                srcY = 99;
                frameHeight = 33;
                break;
            case 4:
                srcX = 0;
                srcY = 132;
                frameHeight = 33;
                break;
            case 5:
                srcX = 29;
                srcY = 38;
                frameHeight = 38;
                yShift = 5;
                break;
            case 6:
            case 7:
                srcX = 29;
                srcY = 0;
                frameHeight = 38;
                yShift = 5;
                break;
            default:
                break;
        }
        drawSprite(graphics, panelImage, angleOffset + 12, phase + 14 - yShift, 28, frameHeight, srcX, srcY, 0, false);
        graphics.setClip(0, 0, GameMenu.layoutWidth, GameMenu.layoutHeight);
        int bodyFrameY = 0;
        // activeCount 0–1 selects source row 0, and 2–5 select row 61. Values of 6 or more fall
        // through and keep row 0.
        switch (activeCount) {
            case 0:
            case 1:
                bodyFrameY = 0;
                break;
            case 2:
            case 3:
                bodyFrameY = 61;
                break;
            case 4:
            case 5:
                bodyFrameY = 61;
                break;
            default:
                break;
        }
        drawSprite(graphics, spriteSheet, angleOffset, phase, 86, 61, 0, bodyFrameY, 0, true);
        graphics.setClip(0, 0, GameMenu.layoutWidth, GameMenu.layoutHeight - 16);
        drawSprite(graphics, spriteSheet, angleOffset + 86 - 26, phase + 61, 59, 99, 86, 35, 0, true);
    }

    /**
     * Draws four icons and also moves the highlight: stage advances every third call,
     * counted by animFrame, and wraps from 5 to 0. Each icon uses its alternate frame (9 instead
     * of 8, or 11 instead of 10) when stage equals either of its two values, so the
     * highlight steps from x 116 down to x 83.
     */
    private static void paintCounter(Graphics graphics) {
        // yBound is layoutHeight - 143. The spacing term is (layoutHeight - 69 - yBound) / 6 = 74
        // / 6 = 12 in integer math, so the icons sit 0, 12, 24 and 36 pixels below yBound + 22 on
        // any screen height.
        int yBound = GameMenu.layoutHeight - 16 - 1 - 10 - 6 - 1 - 35 - 24 - 3 - 61 + 14;
        if (animFrame >= 2) {
            stage++;
            if (stage == 5) {
                stage = 0;
            }
            animFrame = 0;
        } else {
            animFrame++;
        }
        if (stage != 0 && stage != 1) {
            drawIconFrame(graphics, 8, 116, yBound + 22, 17);
        } else {
            drawIconFrame(graphics, 9, 116, yBound + 22, 17);
        }
        if (stage != 1 && stage != 2) {
            drawIconFrame(graphics, 8, 105,
                    yBound + 22 + (GameMenu.layoutHeight - 16 - 1 - 10 - 6 - 1 - 35
                    - (GameMenu.layoutHeight - 16 - 1 - 10 - 6 - 1 - 35 - 24 - 3 - 61 + 14)) / 6, 17);
        } else {
            drawIconFrame(graphics, 9, 105,
                    yBound + 22 + (GameMenu.layoutHeight - 16 - 1 - 10 - 6 - 1 - 35
                    - (GameMenu.layoutHeight - 16 - 1 - 10 - 6 - 1 - 35 - 24 - 3 - 61 + 14)) / 6, 17);
        }
        if (stage != 2 && stage != 3) {
            drawIconFrame(graphics, 8, 94,
                    yBound + 22 + ((GameMenu.layoutHeight - 16 - 1 - 10 - 6 - 1 - 35
                    - (GameMenu.layoutHeight - 16 - 1 - 10 - 6 - 1 - 35 - 24 - 3 - 61 + 14)) / 6 << 1), 17);
        } else {
            drawIconFrame(graphics, 9, 94,
                    yBound + 22 + ((GameMenu.layoutHeight - 16 - 1 - 10 - 6 - 1 - 35
                    - (GameMenu.layoutHeight - 16 - 1 - 10 - 6 - 1 - 35 - 24 - 3 - 61 + 14)) / 6 << 1), 17);
        }
        if (stage != 3 && stage != 4) {
            drawIconFrame(graphics, 10, 83,
                    yBound + 22 + (GameMenu.layoutHeight - 16 - 1 - 10 - 6 - 1 - 35
                    - (GameMenu.layoutHeight - 16 - 1 - 10 - 6 - 1 - 35 - 24 - 3 - 61 + 14)) / 6 * 3, 17);
            return;
        }
        drawIconFrame(graphics, 11, 83,
                yBound + 22 + (GameMenu.layoutHeight - 16 - 1 - 10 - 6 - 1 - 35
                - (GameMenu.layoutHeight - 16 - 1 - 10 - 6 - 1 - 35 - 24 - 3 - 61 + 14)) / 6 * 3, 17);
    }

    /**
     * Advances the timers once per call. It shares animFrame and stage with paintCounter
     * and getResultFlags, so calling them in a different order changes every result.
     */
    private static void tickAnimation() {
        if (finished) {
            return;
        }
        // While angleOffset is positive and phase is below 11, the push effect is shown and
        // phase rises by one every 51 calls, because animFrame counts from 0 to 50.
        if (angleOffset > 0) {
            if (phase < 11) {
                airborne = true;
                if (animFrame >= 50) {
                    phase++;
                    animFrame = 0;
                } else {
                    animFrame++;
                }
            } else {
                airborne = false;
            }
        }
        // dirty, raised by updateState, is consumed here. phase drops by 2, or resets to 0
        // once it is -3 or lower, and both counters restart. Without dirty, 26 calls in a row
        // drop counter to 0.
        if (dirty) {
            dirty = false;
            if (phase > -3) {
                phase -= 2;
            } else {
                phase = 0;
            }
            animTick = 0;
            waitTicks = 0;
        } else {
            waitTicks++;
            if (waitTicks > 25) {
                counter = 0;
            }
        }
        // actionCount cycles 0, 1, 2 with a period set by phase. With phase 3, the counter
        // runs 0, 1, 2, 3, so actionCount advances every fourth call. Once animTick reaches
        // 11, the condition can no longer hold and actionCount stops until dirty clears the
        // counter.
        if (animTick >= phase && animTick < 11) {
            actionCount++;
            if (actionCount > 2) {
                actionCount = 0;
            }
            animTick = 0;
        } else {
            animTick++;
        }
        // A low phase sets bit 8 and counts angleOffset up, except after bit 1 has been set.
        // A higher phase zeroes the count and clears bit 8 (-9 is every bit but 8).
        if (phase <= 2) {
            if ((stage & 1) == 0) {
                angleOffset++;
            }
            stage |= 8;
        } else {
            angleOffset = 0;
            stage &= -9;
        }
        // First stage: 70 counted calls clear bit 2 (-3 is every bit but 2), set bit 4 and restart
        // the count. With bit 4 set, reaching 150 replaces all bits with 1.
        if (angleOffset >= 70 && (stage & 4) == 0) {
            angleOffset = 0;
            stage &= -3;
            stage |= 4;
        }
        if (angleOffset >= 150 && (stage & 4) != 0) {
            angleOffset = 0;
            delayCounter = 0;
            stage = 1;
        }
        // With bit 1 set, delayCounter reaches 10 after ten calls and sets finished, which stops
        // both update routines.
        if ((stage & 1) != 0) {
            delayCounter++;
            if (delayCounter >= 10) {
                finished = true;
            }
        }
    }

/*
 * Static state plus drawing and update routines for a small timed mini-game; every member is
 * static, so all methods share one set of fields. The drawing methods place art relative to
 * GameMenu's screen size, the screen centre, or baseX/baseY. They cut each piece out of a
 * shared image by setting a clip rectangle and offsetting the draw position by the piece's source
 * coordinates. updateSlots runs a phase machine: it first seeds three slots with a shuffled
 * ordering of 1 to 3, then moves the selected slot in, holds it and moves it back out. advanceStep
 * is throttled by wall-clock time and walks actionCount through cellLevels, choosing stage changes
 * from the kind of each entry.
 */
    /**
     * Draws a centred 91x91 panel and then a 58x58 window into spriteSheet whose frame depends on
     * actionCount. Four rotating copies are added when stage bit 2 or bit 4 is set, and three
     * bouncing spots when bit 8 is set.
     */
    private static void drawSpinner(Graphics graphics)
    {
        int offsetX = 0,
            offsetY = 0,
            k = 0;
        
        // 91 pixels wide, so subtracting 45 from the centre coordinates centres the panel.
        drawSprite(graphics, panelImage, (GameMenu.screenWidth>> 1) - 45, (GameMenu.screenHeight>> 1) - 45, 91, 91, 0, 0, 0, false);
        
        // Frame choice: 0 shows the sheet's top-left 58x58, 1 the block one row down (0,58), and 2
        // the block one column right (58,0). Any other value keeps the top-left frame.
        switch(actionCount)
        {
        default:
            break;
        
        case 0:
            offsetX = 0;
            offsetY = 0;
            break;
        
        case 1:
            offsetX = 0;
            offsetY = 58;
            break;
        
        case 2:
            offsetX = 58;
            offsetY = 0;
            break;
        }
        
        // The clip confines drawing to the 58x58 window. Subtracting the offsets shifts the whole
        // sheet so that the chosen frame lands inside the window.
        graphics.setClip((GameMenu.screenWidth>> 1) - 29, (GameMenu.screenHeight>> 1) - 29, 58, 58);
        Gfx.drawImage(graphics, spriteSheet, ((GameMenu.screenWidth>> 1) - 29) - offsetX, ((GameMenu.screenHeight>> 1) - 29) - offsetY, 0);
        
        if((stage & 2) != 0)
        {
            // Adds 22 - 2*phase degrees per frame, so phase 2 gives 18 and phase 8 gives 6. The
            // wrap resets to 0 instead of subtracting 360, so any overshoot is dropped: 350 + 18 =
            // 368 becomes 0.
            level += 22 - (phase<< 1);
            
                if(level >= 359)
                    level = 0;
            
            // Four copies spaced 90 degrees apart from the current angle.
            for(k = 0; k < 4; k++)
                drawRotatedImage(graphics, level + (k * 90), 14, spriteSheet, GameMenu.screenWidth>> 1, GameMenu.screenHeight>> 1, 19, 19, 84, 58);
        } else
        
        if((stage & 4) != 0)
        {
            level += 22 - (phase<< 1);
            
                if(level >= 359)
                    level = 0;
            
            // Same rotation as the bit-2 branch, passing a different size and source region from
            // spriteSheet.
            for(k = 0; k < 4; k++)
                drawRotatedImage(graphics, level + (k * 90), 14, spriteSheet, GameMenu.screenWidth>> 1, GameMenu.screenHeight>> 1, 26, 22, 58, 58);
        }
        
        if((stage & 8) != 0)
        {
            drawBouncer(graphics, 0);
            drawBouncer(graphics, 1);
            drawBouncer(graphics, 2);

				// The spots advance only every fourth call (finishTimer counts 0, 1, 2, 3, then
				// resets). Spot 0 always steps. Spot 1 steps when spot 0 has just become 1, and
				// spot 2 when spot 0 has just become 2, which keeps the three spots out of phase.
				if(finishTimer >= 3)
            {
                cellStates[0]++;
                
                if(cellStates[0] == 1)
                    cellStates[1]++;
                
                if(cellStates[0] == 2)
                    cellStates[2]++;
                
                finishTimer = 0;
                return;
            } else
                finishTimer ++;
        }
    }

    /**
     * Draws one of the three 6x6 bouncing spots. The spot argument is used only as the index (0
     * to 2) into cellStates, cellFlags and cellLevels.
     */
    private static void drawBouncer(Graphics graphics, int spot)
    {
        int x = 0;
        int y = 0;
        
        // Wraps the frame counter to 0 to 3. Each wrap back to 0 picks a new random position.
        if(cellStates[spot] > 3)
            cellStates[spot] = 0;
        
        // A new position is rolled only in frame 0, so the spot stays put while frames 1 to 3
        // play. The centre minus 14 plus a value from 0 to 28 puts it inside a 29x29 box around
        // the screen centre.
        if(cellStates[spot] == 0)
        {
            x = (GameMenu.screenWidth>> 1) - 14;
            y = (GameMenu.screenHeight>> 1)  - 14;

            cellFlags[spot] = x + Math.abs(GameMenu.random.nextInt()) % 29;
            cellLevels[spot] = y + Math.abs(GameMenu.random.nextInt()) % 29;
        }
        
        // Each frame is a 6-pixel-wide strip on row 80 of spriteSheet: frames 0 to 3 map to source
        // x 58, 64, 70 and 76.
        switch(cellStates[spot])
        {
        default:
            break;

        case 0:
            x = 58;
            break;

        case 1:
            x = 64;
            break;

        case 2:
            x = 70;
            break;

        case 3:
            x = 76;
            break;
        }
        
        // Subtracting 3 centres the 6x6 sprite on the stored point.
        drawSprite(graphics, spriteSheet, cellFlags[spot] - 3, cellLevels[spot] - 3, 6, 6, x, 80, 0, false);
    }
    
    /**
     * Advances the slot game by one frame and does nothing once finished is set. Phase bit 1
     * initialises, phase bit 4 reloads difficulty, and otherwise the selected slot (stage 1 to 3)
     * moves in, holds and moves back out.
     */
    private static void updateSlots() 
    {
        if(finished)
            return;
        
        if((phase & 1) != 0) {
            // 33 sets bits 32 and 1: each slot's symbol and overlay are visible.
            cellStates[0] = 33;
            cellStates[1] = 33;
            cellStates[2] = 33;
            
            // Retries 0, 1 and 2 give 5, 4 and 3 seconds; any other value leaves secondsLeft
            // unchanged.
            switch(GameMenu.retryCount)
            {
            default:
                break;
            
            case 0:
                secondsLeft = 5;
                break;
            
            case 1:
                secondsLeft = 4;
                break;
            
            case 2:
                secondsLeft = 3;
                break;
            }
            
             boolean[] 	visitedArray = new boolean[3];
                        visitedArray[0] = false;
                        visitedArray[1] = false;
                        visitedArray[2] = false;
			
            // give each of the three slots a distinct value from 1 to 3
            for(int i = 0; i<3; i++) 
            {
                int randomPosition;
                do 
                {
                    // Rejection sampling: keeps drawing from 1 to 3 until it hits a value not yet
                    // used. The loop always ends because at least one value is still free for each
                    // of the three passes.
                    randomPosition = (Math.abs(GameMenu.random.nextInt()) % 3) + 1;
                } 
                while(visitedArray[randomPosition - 1]);
                
                visitedArray[randomPosition - 1] = true;
                cellLevels[i] = randomPosition;
            }
            
            // Phase 2 has neither bit 1 nor bit 4 set, so later calls take the per-frame branch.
            phase = 2;
        } 
        else if((phase & 4) != 0) 
        {
            // 65 sets bits 64 and 1: settled with the overlay shown.
            cellStates[0] = 65;
            cellStates[1] = 65;
            cellStates[2] = 65;

            loadDifficulty();

            angleOffset = 0;

            phase = 8;
        } 
        else 
        {
					
            // While moving in, the slot's travel value drops by 5 per frame and is tested against
            // the small target at that slot's angle. The angles are 270, 0 and 90 for stages 1, 2
            // and 3. On a hit the state becomes exactly 4 (held), which drops every other bit.
            if(dirty) 
            {
                cellStates[stage - 1] |= 8;
                cellStates[stage - 1] &= ~64;
                
                cellFlags[stage - 1] -= 5;	
                boolean flag = false;
                
                if(stage == 1)
                    flag = isNearSmallTarget(270, cellFlags[stage - 1]);
						  else if(stage == 2)
                    flag = isNearSmallTarget(0, cellFlags[stage - 1]);
                else if(stage == 3)
                    flag = isNearSmallTarget(90, cellFlags[stage - 1]);
                
                if(flag)
                {
                    dirty = false;
                    cellStates[stage - 1] = 4;
                }
            }
            
            if((cellStates[stage - 1] & 4) != 0)
            {
                // waitTicks rises each frame until it exceeds 15, so the hold lasts 17 calls. The
                // slot then becomes 2 with the moving-out bit, and the counter resets for the next
                // hold.
                if(waitTicks > 15)
                {
                    cellStates[stage - 1] = 2;
                    cellStates[stage - 1] |= 16;
                    cellStates[stage - 1] &= ~4;
                    waitTicks = 0;
                } 
                else 
                    waitTicks++;
            }
            
            // Moving out adds 5 per frame up to a cap of 43 + (layoutWidth - 86) / 4. For
            // layoutWidth 176 the cap is 43 + 22 = 65. At the cap the value is clamped, the slot
            // is marked settled (64) and the moving-out bit is cleared.
            if((cellStates[stage - 1] & 16) != 0)
            {
                cellFlags[stage - 1] += 5;
                
                if(cellFlags[stage - 1] >= 43 + ((GameMenu.layoutWidth - 86)>> 2))
                {
                    cellFlags[stage - 1] = 43 + ((GameMenu.layoutWidth - 86)>> 2);
                    cellStates[stage - 1] |= 64;
                    cellStates[stage - 1] &= ~16;

                    if(angleOffset == 3)
                        finished = true;
                }
            }
        }
    }
    
    /**
     * Draws the three-slot panel, anchored horizontally at the screen centre and vertically at
     * layoutHeight * 37 / 59. For layoutHeight 208 that anchor is 130. Slots sit at angles 270, 0
     * and 90. Each is passed its cellFlags value, the same value updateSlots uses for hit testing,
     * so what is drawn matches what is tested.
     */
    private static void drawSlots(Graphics graphics)
    {
        drawSprite(graphics, panelImage, (GameMenu.screenWidth>> 1) - 43, (GameMenu.layoutHeight * 37 / 59) - 39, 86, 78, 91, 0, 0, false);

        // The x expression reduces to screenWidth/2 - 28, which centres the 56-pixel-wide sprite.
        // The y expression reduces to anchor - 8.
        drawSprite(graphics, spriteSheet, (((GameMenu.screenWidth>> 1) - 43) + 43) - 28, (((GameMenu.layoutHeight * 37 / 59) + 39) - 12) - 35, 56, 35, 0, 0, 0, false);
        
        // Each slot's panel is drawn unless it is held (bit 4). Its overlay, cut from spriteSheet
        // rows 0, 17 or 29, is drawn when bit 1 is set.
        if((cellStates[0] & 4) == 0) 
        {
            drawRotatedImage(graphics, 270, cellFlags[0], panelImage, GameMenu.screenWidth>> 1, (GameMenu.layoutHeight * 37 / 59) - 15, 34, 30, 0, 91);
        }
        if((cellStates[0] & 1) != 0) 
        {
            drawRotatedImage(graphics, 270, cellFlags[0], spriteSheet, GameMenu.screenWidth>> 1, ((GameMenu.layoutHeight * 37 / 59) + 17) - 17 - 15, 25, 17, 56, 0);
        } 
        
        if((cellStates[1] & 4) == 0) 
        {
            drawRotatedImage(graphics, 0, cellFlags[1], panelImage, GameMenu.screenWidth>> 1, (GameMenu.layoutHeight * 37 / 59), 34, 30, 0, 91);
        } 
        if((cellStates[1] & 1) != 0) 
        {
            drawRotatedImage(graphics, 0, cellFlags[1], spriteSheet, GameMenu.screenWidth>> 1, ((GameMenu.layoutHeight * 37 / 59) + 17) - 12, 23, 12, 56, 17);
        } 
        
        if((cellStates[2] & 4) == 0) 
        {
            drawRotatedImage(graphics, 90, cellFlags[2], panelImage, GameMenu.screenWidth>> 1, (GameMenu.layoutHeight * 37 / 59) - 15, 34, 30, 0, 91);
        } 
        if((cellStates[2] & 1) != 0)
        {
            drawRotatedImage(graphics, 90, cellFlags[2], spriteSheet, GameMenu.screenWidth>> 1, ((GameMenu.layoutHeight * 37 / 59) + 17) - 12 - 15, 23, 12, 56, 29);
        } 
        
        // A slot's symbol shows when bit 32 is set or when counter equals that slot's 1-based
        // number. The source column is 16 * cellLevels[i], so the shuffled values 1 to 3 pick
        // columns 16, 32 and 48.
        if(((cellStates[0] & 32) != 0) || (counter == 1))
        {
            drawRotatedImage(graphics, 270, cellFlags[0], backgroundImage, GameMenu.screenWidth>> 1, ((GameMenu.layoutHeight * 37 / 59) + 17) - 15, 16, 16, 16 * cellLevels[0], 0);
        } 
        if(((cellStates[1] & 32) != 0) || (counter == 2))
        {
            drawRotatedImage(graphics, 0, cellFlags[1], backgroundImage, GameMenu.screenWidth>> 1, ((GameMenu.layoutHeight * 37 / 59) + 17), 16, 16, 16 * cellLevels[1], 0);
        } 
        if(((cellStates[2] & 32) != 0) || (counter == 3))
        {
            drawRotatedImage(graphics, 90, cellFlags[2], backgroundImage, GameMenu.screenWidth>> 1, ((GameMenu.layoutHeight * 37 / 59) + 17) - 15, 16, 16, 16 * cellLevels[2], 0);
        } 
        
        
        // Settled highlight for the selected slot. Side slots (stages 1 and 3) are raised by 15
        // pixels; the middle slot uses angle 0 with no shift.
        if((cellStates[stage - 1] & 64) != 0) 
        {
            int angle = 0;
            int yShift = 0;
            
            if(stage == 1) 
            {
                angle = 270;
                yShift = 15;
            }
            else 
				if(stage == 2)
                angle = 0;
            else if(stage == 3)
            {
                angle = 90;
                yShift = 15;
            }
            
            drawRotatedImage(graphics, angle, cellFlags[stage - 1], backImage, GameMenu.screenWidth>> 1, ((GameMenu.layoutHeight * 37 / 59) + 17) - yShift - 17, 38, 35, 0, 0);
        }
        // While held, the slot is drawn with a different panelImage region, and a fixed sprite for
        // that stage is drawn at the panel centre.
        if((cellStates[stage - 1] & 4) != 0) 
        {
            int angle = 0;
            int yShift = 0;
            if(stage == 1) 
            {
                yShift = 15;
                angle = 270;
            }
            else
			if(stage == 2)
                angle = 0;
            else if(stage == 3) 
            {
                yShift = 15;
                angle = 90;
            }
            
            drawRotatedImage(graphics, angle, cellFlags[stage - 1], panelImage, GameMenu.screenWidth>> 1, (GameMenu.layoutHeight * 37 / 59) - yShift, 33, 32, 91, 78);
				
				if(stage == 1) 
				{
						drawSprite(graphics, spriteSheet, (((GameMenu.screenWidth>> 1) - 43) + 43) - 12, (GameMenu.layoutHeight * 37 / 59) + 19 - 8, 25, 17, 56, 0, 0, false);
				} 
				else if(stage == 2)
				{
					drawSprite(graphics, spriteSheet, (((GameMenu.screenWidth>> 1) - 43) + 43) - 11, (GameMenu.layoutHeight * 37 / 59) + 19 - 6, 23, 12, 56, 17, 0, false);
				} 
				else if(stage == 3)
				{
					drawSprite(graphics, spriteSheet, (((GameMenu.screenWidth>> 1) - 43) + 43) - 11, (GameMenu.layoutHeight * 37 / 59) + 19 - 6, 23, 12, 56, 29, 0, false);
				}
        }
        
        // While moving in, a redraw is requested every frame, and a caption box naming the stage's
        // localized string is drawn over the panel's top 17 pixels.
        if(dirty) 
        {
            GameMenu.needsRedraw = true;
				if(stage == 1)
					GameMenu.drawBubble(graphics, Strings.get("ingredient7"), (GameMenu.screenWidth>> 1) - 43, (GameMenu.layoutHeight * 37 / 59) - 39, 86, 17, true, false);
				else 
					 if(stage == 2)
						GameMenu.drawBubble(graphics, Strings.get("ingredient4"), (GameMenu.screenWidth>> 1) - 43, (GameMenu.layoutHeight * 37 / 59) - 39, 86, 17, true, false);
					 else 
						  if(stage == 3)
							GameMenu.drawBubble(graphics, Strings.get("ingredient3"), (GameMenu.screenWidth>> 1) - 43, (GameMenu.layoutHeight * 37 / 59) - 39, 86, 17, true, false);
        }
    }
    
    /**
     * Adds the offsets from getOffsetX/getOffsetY to the centre point and then compares against
     * that same point. The test therefore reduces to |dx| < 5 and |dy| < 4 with strict bounds: dx
     * = 4, dy = -3 hits, while dx = 5 misses.
     */
    private static boolean isNearSmallTarget(int angle, int length)
    {
        int x = getOffsetX(angle, length);
        int y = getOffsetY(angle, length);

        // Reduces to screenWidth/2; the -43 and +43 cancel.
        int centerX = ((GameMenu.screenWidth>> 1) - 43) + 43;
        int centerY = (GameMenu.layoutHeight * 37 / 59) + 39;
        x += centerX;
        y += centerY;

        if((x < (centerX + 5)) && (x > (centerX - 5)) && (y < (centerY + 4)) && (y > (centerY - 4))) 
        {
            return true;
        } 
        else 
        {
            return false;
        }
    }

    /**
     * Same test as isNearSmallTarget with a wider box: |dx| < 21 and |dy| < 19.
     */
    private static boolean isNearLargeTarget(int angle, int length)
    {
        int x = getOffsetX(angle, length);
        int y = getOffsetY(angle, length);

        int centerX = ((GameMenu.screenWidth>> 1) - 43) + 43;
        int centerY = (GameMenu.layoutHeight * 37 / 59) + 39;
        x += centerX;
        y += centerY;

        if((x < (centerX + 21)) && (x > (centerX - 21)) && (y < (centerY + 19)) && (y > (centerY - 19))) 
        {
            return true;
        } 
        else
        {
            return false;
        }
    }

    /**
     * Draws a 44x12 strip at layoutHeight - 34 with a 9x12 marker taken from aidImage at x 45. The
     * marker sits 0, 18 or 35 pixels in for stage 0, 1 or 2. The rest is a 63x133 panel, optional
     * arrows and two passes of drawSpinIcons with the image chosen by stage.
     */
    private static void drawIndicator(Graphics graphics)
    {
        int x = 0,
            y = 0;
        
        graphics.setClip((baseX + 108), ((GameMenu.layoutHeight - 16) - 12 - 6), 44, 12);
        Gfx.drawImage(graphics, aidImage, (baseX + 108), ((GameMenu.layoutHeight - 16) - 12 - 6), 0);
      
        // Five pixels below the strip's top, i.e. layoutHeight - 29.
        y = (((GameMenu.layoutHeight - 16) - 12 - 6)) + 5;
        
        x = (baseX + 108);
        
        // Stage 0 and any unlisted value keep the marker at the strip's left edge.
        switch(stage) 
        {
        case 1:
            x += 18;
            break;

        case 2:
            x += 35;
            break;
        }

        graphics.setClip(x, y, 9, 12);
        Gfx.drawImage(graphics, aidImage, x - 45, y, 0);

        switch(stage) 
        {
        default:
            break;

        case 0:
            drawSpinIcons(graphics, borderImage, 18, 9);
            break;
        
        case 1:
            drawSpinIcons(graphics, cardImage, 12, 9);
            break;
        
        case 2:
            drawSpinIcons(graphics, overlayImage, 7, 9);
            break;
        }
        
        x = (baseX + 56);
        y = (baseY + 9);
        graphics.setClip(x, y, 63, 133);
        Gfx.drawImage(graphics, panelImage, x, y, 0);
        // Arrows (a 12x47 region at source 24,1 of arrowsImage) appear only once advanceStep has
        // seen a kind-2 entry four steps ahead.
        if(animating2)
        {
            x = (baseX + 81);
            y = (baseY + 81);
            graphics.setClip(x, y, 12, 47);
            Gfx.drawImage(graphics, arrowsImage, x - 24, y - 1, 0);
        }
        switch(stage)
        {
        default:
            break;
        
        case 0:
            drawSpinIcons(graphics, borderImage, 18, 6);
            break;
        
        case 1:
            drawSpinIcons(graphics, cardImage, 12, 6);
            break;
        
        case 2:
            drawSpinIcons(graphics, overlayImage, 7, 6);
            break;
        }
    }
    
    /**
     * Draws a 56-pixel-wide fill whose visible height and overlay depend on the low four bits of
     * bonusCount (1 to 13). Bit 0x10 selects the sprite frame: clear picks frame 1 (source x 56),
     * set picks frame 0.
     */
    private static void drawPanelSlot(Graphics graphics)
    {
        int height = 0;
        int x = 0,
            y = 0,
            overlayX = 0,
            overlayY = 0,
            overlayWidth = 0,
            overlayHeight = 0;
        int frame = 0,
            overlaySrcX = 0,
            overlaySrcY = 0;
        Image image = null;
        
        frame = (bonusCount & 0x10) == 0 ? 1 : 0;
        x = (baseX + 60);
        y = (baseY + 18);
        // Step 0 and values above 13 leave height at 0 and image null, so the clip is empty and
        // nothing is drawn. Steps 2-5 take their overlay from backImage, 6-9 from backgroundImage
        // and 10-13 from cursorImage.
        switch(bonusCount & 0xf)
        {
        default:
            break;

        case 1:
            height = 53;
            break;

        case 2:
            height = 50;
            overlayX = (baseX + 62);
            overlayY = (baseY + 19);
            overlayWidth = 51;
            overlayHeight = 4;
            overlaySrcX = 2;
            overlaySrcY = 0;
            image = backImage;
            break;

        case 3:
            height = 44;
            overlayX = (baseX + 61);
            overlayY = (baseY + 23);
            overlayWidth = 53;
            overlayHeight = 9;
            overlaySrcX = 1;
            overlaySrcY = 4;
            image = backImage;
            break;

        case 4:
            height = 42;
            overlayX = (baseX + 61);
            overlayY = (baseY + 23);
            overlayWidth = 53;
            overlayHeight = 13;
            overlaySrcX = 1;
            overlaySrcY = 13;
            image = backImage;
            break;

        case 5:
            height = 34;
            overlayX = (baseX + 61);
            overlayY = (baseY + 27);
            overlayWidth = 53;
            overlayHeight = 20;
            overlaySrcX = 1;
            overlaySrcY = 27;
            image = backImage;
            break;

        case 6:
            height = 32;
            overlayX = (baseX + 61);
            overlayY = (baseY + 31);
            overlayWidth = 53;
            overlayHeight = 16;
            overlaySrcX = 0;
            overlaySrcY = 0;
            image = backgroundImage;
            break;

        case 7:
            height = 31;
            overlayX = (baseX + 61);
            overlayY = (baseY + 31);
            overlayWidth = 54;
            overlayHeight = 19;
            overlaySrcX = 0;
            overlaySrcY = 16;
            image = backgroundImage;
            break;

        case 8:
            height = 27;
            overlayX = (baseX + 61);
            overlayY = (baseY + 36);
            overlayWidth = 54;
            overlayHeight = 17;
            overlaySrcX = 0;
            overlaySrcY = 35;
            image = backgroundImage;
            break;

        case 9:
            height = 21;
            overlayX = (baseX + 61);
            overlayY = (baseY + 41);
            overlayWidth = 54;
            overlayHeight = 18;
            overlaySrcX = 0;
            overlaySrcY = 52;
            image = backgroundImage;
            break;

        case 10:
            height = 20;
            overlayX = (baseX + 61);
            overlayY = (baseY + 41);
            overlayWidth = 54;
            overlayHeight = 21;
            overlaySrcX = 1;
            overlaySrcY = 0;
            image = cursorImage;
            break;

        case 11:
            height = 15;
            overlayX = (baseX + 61);
            overlayY = (baseY + 46);
            overlayWidth = 54;
            overlayHeight = 20;
            overlaySrcX = 1;
            overlaySrcY = 21;
            image = cursorImage;
            break;

        case 12:
            height = 10;
            overlayX = (baseX + 60);
            overlayY = (baseY + 51);
            overlayWidth = 56;
            overlayHeight = 20;
            overlaySrcX = 0;
            overlaySrcY = 41;
            image = cursorImage;
            break;

        case 13:
            height = 11;
            overlayX = (baseX + 60);
            overlayY = (baseY + 49);
            overlayWidth = 56;
            overlayHeight = 22;
            overlaySrcX = 0;
            overlaySrcY = 61;
            image = cursorImage;
            break;
        }
        // Only the bottom height pixels of the 53-tall area are revealed. Step 5 (height 34)
        // starts the clip 19 pixels below y.
        graphics.setClip(x, y + (53 - height), 56, height);
        Gfx.drawImage(graphics, spriteSheet, x - (frame * 56), y, 0);
        
        if(image != null)
        {
            graphics.setClip(overlayX, overlayY, overlayWidth, overlayHeight);
            Gfx.drawImage(graphics, image, overlayX - overlaySrcX, overlayY - overlaySrcY, 0);
        }
    }
    
    /**
     * Picks one frame of panelImage by animTick. Below 4 it shows source (63,0) 47x23, and below 8
     * source (63,23) 41x40. From 8 to 15 it shows two pieces, at (87,63) and (35,133), plus a
     * third at (44,133) from 12 on. At 16 and above it draws nothing.
     */
    private static void drawPouring(Graphics graphics)
    {
        if(animTick < 4)
        {
            graphics.setClip((baseX + 65), (baseY + 5), 47, 23);
            Gfx.drawImage(graphics, panelImage, (baseX + 65) - 63, (baseY + 5), 0);
            return;
        }
        
        if(animTick < 8)
        {
            graphics.setClip((baseX + 68), (baseY - 15), 41, 40);
            Gfx.drawImage(graphics, panelImage, (baseX + 68) - 63, (baseY - 15) - 23, 0);
            return;
        }
        
        if(animTick < 16)
        {
            if(animTick >= 12)
            {
                graphics.setClip((baseX + 65), (baseY + 43), 46, 21);
                Gfx.drawImage(graphics, panelImage, (baseX + 65) - 44, ((baseY + 43) - 133), 0);
            }
            
            graphics.setClip((baseX + 88), (baseY - 18), 23, 47);
            Gfx.drawImage(graphics, panelImage, (baseX + 88) - 87, ((baseY - 18) - 63), 0);
            
            graphics.setClip((baseX + 83), (baseY + 31), 9, 23);
            Gfx.drawImage(graphics, panelImage, (baseX + 83) - 35, ((baseY + 31) - 133), 0);
        }
    }

    /**
     * Runs at most once per counter milliseconds. For counter 200 and lastStepTime 1000, a step is
     * taken once the clock passes 1200. Each step advances actionCount through cellLevels unless
     * activeCount is 4, and acts on the kind of the current entry. Once actionCount reaches 50 it
     * sets finished instead.
     */
    private static void advanceStep() 
    {
        if(counter + lastStepTime < System.currentTimeMillis()) 
        {
            if(!finished) 
            {
                if(actionCount < 50) 
                { 
                    if(activeCount != 4)
                        actionCount++;
                
                if(actionCount >= 10) 
                {
		  animating = false;
                } 
                else if(actionCount == 2) 
                {
		  animating = true;

		  // The two statements leave messageFlags at 0x1000400.
		  GameMenu.messageFlags = 1024L;
		  GameMenu.messageFlags |= 1024L | 0x1000000L;
                }
                
                // Looks four entries ahead, only while that index stays below 50.
                if(actionCount + 4 < 50 && matchesKind(cellLevels[actionCount + 4], 2)) 
                {
		  animating2 = true;
                }
                
                if(matchesKind(cellLevels[actionCount], 1)) 
                {
						if(!matchesPhase(cellLevels[actionCount], 1)) 
							startSequence(5);
                } 
                else if(matchesKind(cellLevels[actionCount], 2)) 
                {
						// A run of kind-2 entries is acted on only at its last entry. Phase 2 of
						// that entry sets stage 4. Phase 0 sets stage 5 or stage 2 depending on
						// the check below.
						if(!matchesKind(cellLevels[actionCount + 1], 2)) {
							if(matchesPhase(cellLevels[actionCount], 2)) {
									startSequence(4);
							} else if(matchesPhase(cellLevels[actionCount], 0)) {
								// The threshold is (counter / 60) * 4 / 3 in integer steps. For
								// counter 180 that gives 3 * 4 / 3 = 4, so stage 5 needs phase < 3
								// and waitTicks < 4.
								if(phase < 3 && (waitTicks < (((counter / 60) << 2) / 3)))
									startSequence(5);
								else
									startSequence(2);
							}
						} 
                } 
                else if(matchesKind(cellLevels[actionCount], 3)) 
                {
						if(stage == 0)
							startSequence(6);
						else
						{

							// Sets activeFlags to 1024 | 0x20 | 0x80, which is 0x4A0.
							activeFlags = 1024;
							activeFlags |= 1024 | 0x20;
							activeFlags |= 0x80;
						}
                } 
                else if(matchesKind(cellLevels[actionCount], 4)) 
                {
						if(stage == 1) 
						{
							startSequence(6);
							// Setting 0x10 switches drawPanelSlot to sprite frame 0.
							bonusCount |= 0x10;
						} 
						else 
						{
							activeFlags = 1024;
							activeFlags |= 1024 | 0x20;
							activeFlags |= 0x80;
						}
                } 
                else if(matchesKind(cellLevels[actionCount], 5)) 
                {
						if(stage == 2)
							startSequence(6);
						else
						{
							activeFlags = 1024;
							activeFlags |= 1024 | 0x20;
							activeFlags |= 0x80;
						}
                } 
                // When the next entry starts a kind-2 run, setPhase(2) is called only while a slot
                // is moving in and has waited more than one tick. When the run continues, the
                // current value is copied forward, so every entry of the run carries the first
                // entry's phase.
                if(!matchesKind(cellLevels[actionCount + 1], 1)) {
						if(matchesKind(cellLevels[actionCount + 1], 2)) {
							if(!matchesKind(cellLevels[actionCount], 2)) {
								if(dirty && waitTicks > 1)
									setPhase(2);
							} else
								cellLevels[actionCount + 1] = cellLevels[actionCount];
						}
                }
					} else {
                    finished = true;
					}
            }
            // Updated on every elapsed step, even after finished, so the throttle keeps its
            // spacing.
            lastStepTime = System.currentTimeMillis();
        }
    }

    /**
     * abs of a remainder by 100 gives 0 to 99, so values 61 to 99 pass, a 39-in-100 chance per
     * call. The particle's x falls 0 to 62 pixels right of baseX + 39, and the third argument
     * ranges from 3 to 5.
     */
    private static void spawnParticle()
    {
        if(Math.abs(GameMenu.random.nextInt() % 100) > 60) 
        {
            spawnSmoke(((baseX + 39)) + Math.abs(GameMenu.random.nextInt() % 63), (baseY + 36), 3 + Math.abs(GameMenu.random.nextInt() % 3), activeCount);
        }
    }

/*
 * Holds a mini-game's whole state in static fields and provides per-frame routines that either
 * advance that state or paint it with the MIDP Graphics API. The update routines move the bit mask
 * in stage, the multi-use counter phase, angleOffset, waitTicks and the finished flag. The paint
 * routines read the same fields to choose sprite rectangles, and some of them (paintBand,
 * paintOrbit) also change state while drawing. Most updates return early once finished is set.
 * computeLine and paintOrbit reuse cellLevels and cellFlags as scratch buffers, overwriting the
 * per-cell values the other routines read.
 */
	/**
	 * Treats key bit 2 as a press edge rather than a level: the first frame down sets dirty and
	 * resets waitTicks, later held frames count up waitTicks, and release clears dirty. Both
	 * checks read cellLevels[actionCount + 1], so actionCount must stay at least two below the
	 * array length.
	 */
	private static void pollInput() {
		if (!dirty && (GameKeys.keyState & 2) != 0) {
			// A press advances phase only when the next cell's kind field equals 2.
			if (matchesKind(cellLevels[actionCount + 1], 2)) {
				phase++;
			}
			dirty = true;
			waitTicks = 0;
		} else if (dirty && (GameKeys.keyState & 2) != 0) {
			waitTicks++;
		} else if (dirty && (GameKeys.keyState & 2) == 0) {
			dirty = false;
		}
		// For a kind-1 cell whose phase field is 0, setPhase turns that field into 1, so holding
		// key 0x40 does not restart sequence 1 on every frame.
		if (matchesKind(cellLevels[actionCount + 1], 1) && !matchesPhase(cellLevels[actionCount + 1], 1)) {
			if ((GameKeys.keyState & 0x40) != 0) {
				setPhase(1);
				startSequence(1);
			}
		}
	}

	/**
	 * Steps the timed sequence that startSequence started: countdown selects the sequence, animTick
	 * counts frames within it, and countdown returns to 0 when it ends. In case 2, for example,
	 * tick 4 clears animating2, tick 5 bumps bonusCount and sets the HUD flags, and tick 35 ends
	 * the sequence, choosing the HUD flags by whether actionCount is below 45.
	 */
	private static void stepSequence() {
		switch (countdown) {
		case 1:
			if (++animTick >= 16) {
				bonusCount = 1;
				countdown = 0;
				GameMenu.messageFlags = 0x200000L;
				GameMenu.messageFlags |= 0x1000000L;
			}
			break;
		case 2:
			if (++animTick >= 35) {
				countdown = 0;
				if (actionCount < 45) {
					GameMenu.messageFlags = 0x200000L;
				} else {
					GameMenu.messageFlags = 0L;
				}
				GameMenu.messageFlags |= 0x1000000L;
			} else if (animTick == 4) {
				animating2 = false;
			} else if (animTick == 5) {
				bonusCount++;
				GameMenu.messageFlags = 0x10L;
				GameMenu.messageFlags |= 0x1000000L;
			}
			break;
		case 3:
			// Sequence 3 ends on its first step; startSequence also returns early for it without
			// resetting animTick.
			countdown = 0;
			break;
		case 4:
			if (++animTick >= 35) {
				countdown = 0;
				GameMenu.messageFlags |= 0x1000000L;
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
				GameMenu.messageFlags = 0x200000L;
				GameMenu.messageFlags |= 0x1000000L;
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
	 * stepSequence steps it.
	 */
	private static void startSequence(int newStage) {
		countdown = newStage;
		switch (newStage) {
		case 1:
			animTick = 0;
			animating = false;
			GameMenu.messageFlags = 0x10L;
			GameMenu.messageFlags |= 0x1000000L;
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
			GameMenu.messageFlags = 0x10L;
			GameMenu.messageFlags |= 0x1000000L;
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
			if (phase > (GameMenu.screenWidth - 70) >> 1) {
				// On a 240-pixel screen the target is (240-70)>>1 = 85; 6-pixel steps can stop up
				// to 5 px short of it before the else branch fires.
				phase -= 6;
			} else if (phase <= (GameMenu.screenWidth - 70) >> 1) {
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
				phase = GameMenu.layoutWidth;
			}
		} else if ((stage & 8) != 0) {
			if (waitTicks > 2) {
				stage = 4;
				phase = GameMenu.screenWidth >> 1;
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
					GameMenu.messageFlags &= ~0x200000L;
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
			drawSprite(graphics, panelImage, (GameMenu.screenWidth - 70) >> 1,
					(GameMenu.screenHeight - 78) >> 1, 70, 78, 52, 60, 0, false);
		} else if ((stage & 2) != 0) {
			drawSprite(graphics, panelImage, phase,
					((GameMenu.screenHeight - 78) >> 1) + 19, 70,
					59, 52, 79, 0, false);
			graphics.setClip(0, 0, GameMenu.screenWidth, GameMenu.screenHeight);
			Gfx.setColor(graphics, 0x526308);
			Gfx.drawLine(graphics, phase + 16, ((GameMenu.screenHeight - 78) >> 1) + 19, phase + 16 + 38, ((GameMenu.screenHeight - 78) >> 1) + 19);
		} else if ((stage & 4) != 0) {
			graphics.setClip(0, 0, GameMenu.layoutWidth, GameMenu.layoutHeight);
			drawSprite(graphics, panelImage, phase - 70,
					((GameMenu.screenHeight - 78) >> 1) + 19, 70, 60,
					38, 0, 0, true);
			graphics.setClip(0, 0, GameMenu.layoutWidth, GameMenu.layoutHeight);
			drawSprite(graphics, panelImage, phase,
					((GameMenu.screenHeight - 78) >> 1) + 19, 70, 60,
					38, 0, 0, true);
			graphics.setClip(0, 0, GameMenu.layoutWidth, GameMenu.layoutHeight);
			drawSprite(graphics, panelImage, phase - 19,
					((GameMenu.screenHeight - 78) >> 1) - 38 + 9,
					38, 38, 0, 0, 0, true);
		} else if ((stage & 8) != 0) {
			drawSprite(graphics, panelImage, (GameMenu.screenWidth >> 1) - 52,
					((GameMenu.screenHeight - 78) >> 1) + 19, 52,
					58, 0, 76, 0, false);
			drawSprite(graphics, panelImage, GameMenu.screenWidth >> 1,
					((GameMenu.screenHeight - 78) >> 1) + 19, 52,
					58, 116, 0, 0, false);
			drawSprite(graphics, panelImage, (GameMenu.screenWidth >> 1) - 19,
					((GameMenu.screenHeight - 78) >> 1) - 19 + 9,
					38, 19, 0, 38, 0, false);
		}

		// --- Prompt frame (state 64) ---
		if ((stage & 0x40) != 0) {
			drawIconFrame(graphics, 4, GameMenu.screenWidth >> 1,
					((GameMenu.screenHeight - 78) >> 1) + 19 - 6, 17);
		} else if ((stage & 0x80) != 0) {
			paintMarker(graphics, true, 0);
		}

		// --- Frame for state 256 ---
		if ((stage & 0x100) != 0) {
			int rx;
			int ry;
			if (angleOffset == 0) {
				rx = GameMenu.screenWidth >> 1;
				ry = ((GameMenu.screenHeight - 78) >> 1) + 19;
			} else {
				// Uses the same x formula as paintMarker, so the frame sits on slot angleOffset-1;
				// angleOffset 3 on a 240 screen gives -9+120+35-18 = 128.
				rx = -9 + (GameMenu.screenWidth >> 1) + 35 - (angleOffset - 1) * 9;
				ry = ((GameMenu.screenHeight - 78) >> 1) + 78 - 36;
			}
			drawIconFrame(graphics, 2, rx, ry, 17);
		}

		// --- Moving band (states 1024 & 2048) ---
		if ((stage & 0x400) != 0) {
			// The band's top moves down by half of actionCount, which paintBand lowers by 2 per
			// frame, so the band closes toward a line.
			paintBand(graphics, ((GameMenu.screenHeight - 78) >> 1) + 19 - (actionCount >> 1), false);
		} else if ((stage & 0x800) != 0) {
			paintBand(graphics, ((GameMenu.screenHeight - 78) >> 1) + 78 - 36, true);
		}

		// --- Small markers (count = angleOffset - 1) ---
		for (int k = 1; k < angleOffset; k++) {
			paintMarker(graphics, false, k);
		}
	}

	/**
	 * Fills a white band whose thickness is actionCount and shrinks it by 2 on each call, which is
	 * what lets updateMotion leave the 0x400 and 0x800 states. With vertical set, the band is a
	 * vertical strip centred on the current marker slot; otherwise it is a full-width horizontal
	 * strip starting at y.
	 */
	private static void paintBand(Graphics graphics, int y, boolean vertical) {
		graphics.setClip(0, 0, GameMenu.layoutWidth, GameMenu.layoutHeight);
		Gfx.setColor(graphics, 0xFFFFFF);
		if (vertical) {
			int bx;
			int by;
			if (angleOffset == 0) {
				bx = (GameMenu.screenWidth >> 1) - (actionCount >> 1);
				by = ((GameMenu.screenHeight - 78) >> 1) + 19;
			} else {
				bx = -9 + GameMenu.screenWidth / 2 + 35 - (angleOffset - 1) * 9
						- actionCount / 2;
				by = y;
			}
			Gfx.fillRect(graphics, bx, by, actionCount, GameMenu.layoutHeight);
		} else {
			Gfx.fillRect(graphics, 0, y, GameMenu.layoutWidth, actionCount);
		}
		// Decrements only while the value is positive, so an even actionCount settles at exactly
		// 0.
		if (actionCount > 0)
			actionCount -= 2;
	}

	/**
	 * With highlight set, draws one fixed 70-wide strip and returns. Otherwise index picks the
	 * height, srcX pair, which is symmetric around index 4, and x steps left 9 px per index from
	 * the base paintScene uses. Indices outside 1-7 leave both values 0.
	 */
	private static void paintMarker(Graphics graphics, boolean highlight, int index) {
		if (highlight) {
			drawSprite(graphics, panelImage, (GameMenu.screenWidth - 70) >> 1,
					((GameMenu.screenHeight - 78) >> 1) + 19, 70, 2,
					52, 138, 0, false);
			return;
		}

		int height = 0;
		int srcX = 0;

		switch (index) {
			case 1 : { height = 25; srcX = 114; break; }
			case 2 : { height = 32; srcX = 112; break; }
			case 3 : { height = 35; srcX = 110; break; }
			case 4 : { height = 36; srcX = 108; break; }
			case 5 : { height = 35; srcX = 110; break; }
			case 6 : { height = 32; srcX = 112; break; }
			case 7 : { height = 25; srcX = 114; break; }
		}

		int x = -9 + ((GameMenu.screenWidth >> 1) + 35 - (index - 1) * 9);
		int y = ((GameMenu.screenHeight - 78) >> 1) + 78 - 36;
		drawSprite(graphics, panelImage, x, y, 2, height, srcX, 0, 0, false);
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
		int idx = GameMenu.layoutWidth * 134 / 240 - 56;
		drawSprite(graphics, panelImage, idx, (GameMenu.screenHeight - 53) >> 1, angleOffset - idx, 53, 0, 0, 0, false);

		drawSprite(graphics, spriteSheet, angleOffset - 152, (GameMenu.screenHeight >> 1) - 46, 152, 131, 46, 0, 0, false);

		int sliceWidth = 0;
		int sliceSrcX = 0;
		int startX = GameMenu.layoutWidth * 134 / 240;

		for (int i = 0; i < phase; i++) {
			// Types outside 0-5 keep the previous cell's width and source offset.
			switch (cellFlags[i]) {
				case 0 : {
					sliceWidth = 10;
					sliceSrcX = 0;
					break;
				}

				case 1 : {
					sliceWidth = 18;
					sliceSrcX = 10;
					break;
				}

				case 2 : {
					sliceWidth = 9;
					sliceSrcX = 28;
					break;
				}

				case 3 : {
					sliceWidth = 14;
					sliceSrcX = 37;
					break;
				}

				case 4 : {
					sliceWidth = 5;
					sliceSrcX = 51;
					break;
				}

				case 5 : {
					sliceWidth = 12;
					sliceSrcX = 56;
					break;
				}

			}
			// Each cell sits 3 px left of the one before; the fifth cell (i=4) is drawn at
			// startX-12.
			int x = startX - i * 3;
			drawSprite(graphics, panelImage, x, (GameMenu.screenHeight - 70) >> 1, sliceWidth, 70, sliceSrcX, 53, 0, false);
		}

		if ((stage & 1) != 0) {
			drawSprite(graphics, spriteSheet, angleOffset - 5, (GameMenu.screenHeight >> 1) - 46, 14, 107, 32, 0, 0, false);
		} else if ((stage & 2) != 0) {
			drawSprite(graphics, spriteSheet, angleOffset - 15, (GameMenu.screenHeight >> 1) - 46, 32, 152, 0, 0, 0, false);
		}
	}

	/**
	 * Each call moves phase up by one toward 110. A press pushes it back by 20, or by 50 when
	 * phase is 60 or more, unless it is already at -51 or lower. sliderX follows the gap
	 * below 110, and reaching its cap sets stage to 8. angleOffset counts calls spent at phase 60
	 * or below: at 30 the stage switches to 2, and after 60 more it switches to 4.
	 */
	private static void updatePhysics() {
		if (finished)
			return;

		// On a 240 canvas (240-12)/100 = 2, so phase 50 gives 120; the cap is 228+((176-228)>>1)-8
		// = 194, which phase 13 reaches.
		int acceleratedX = (110 - phase) * ((GameMenu.layoutWidth - 12) / 100);
		int constrainedX = (GameMenu.layoutWidth - 12) + (176 - (GameMenu.layoutWidth - 12) >> 1) - 8;
		if (acceleratedX >= constrainedX) {
			acceleratedX = constrainedX;
			stage = 8;
		}
		GameMenu.sliderX = acceleratedX;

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
		drawSprite(graphics, panelImage, (GameMenu.screenWidth >> 1) - 45,
				(GameMenu.screenHeight >> 1) - 45, 91,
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
			drawSprite(graphics, spriteSheet, (GameMenu.screenWidth >> 1) - 29,
					(GameMenu.screenHeight >> 1) - 29, 59, 59, srcx, srcy, 0,
					false);
		} else {
			if (!animating) {
				for (int star = 0; star < 10; star++) {
					// Offsets fall in [0, layoutWidth/2) and are added to an edge a quarter canvas
					// left of centre, so the stars span the middle half.
					cellFlags[star] = Math.abs(GameMenu.random.nextInt()) % (GameMenu.layoutWidth >> 1);
					cellLevels[star] = Math.abs(GameMenu.random.nextInt()) % (GameMenu.layoutHeight >> 1);
					drawSprite(graphics, spriteSheet,
							(GameMenu.screenWidth >> 1) - (GameMenu.layoutWidth >> 2) + cellFlags[star],
							(GameMenu.screenHeight >> 1) - (GameMenu.layoutHeight >> 2) + cellLevels[star],
							14, 12, 118, 0,
							0, false);
				}
				animating = true;
			} else {
				for (int star = 0; star < 10; star++) {
					drawSprite(graphics, spriteSheet,
							(GameMenu.screenWidth >> 1) - (GameMenu.layoutWidth >> 2) + cellFlags[star],
							(GameMenu.screenHeight >> 1) - (GameMenu.layoutHeight >> 2) + cellLevels[star],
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
		if (dx * dx + dy * dy > INNER_RADIUS_SQ) return true;
		return false;
	}

	/**
	 * Returns true when the point (dx, dy) lies farther than 53 from the origin.
	 */
	private static boolean isOutsideOuter(int dx, int dy) {
		// The test is strict, so (53, 0) counts as inside.
		if (dx * dx + dy * dy > OUTER_RADIUS_SQ) return true;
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
		int steep = (Math.abs(q - y) > Math.abs(e - x)) ? 1 : 0;
		if (steep != 0) {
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
			if (steep != 0) {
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
		graphics.setClip(0, 0, GameMenu.screenWidth, GameMenu.screenHeight);

		// Anchors the image at offset 28,23 inside a 176-pixel area centred on the canvas; on a
		// 240 canvas x = 32+28 = 60.
		int x = (GameMenu.layoutWidth - BOARD_WIDTH) / 2 + BOARD_X;
		int y = (GameMenu.layoutHeight - BOARD_HEIGHT) / 2 + BOARD_Y;
		Gfx.drawImage(graphics, spriteSheet, x, y, 0);
	}

	/**
	 * Unpacks cellFlags[i] into x (high 16 bits) and y (low 16 bits), relative to paintBackdrop's
	 * origin plus 9 px. The 23x24 clip shows one frame of a horizontal strip, and shifting the
	 * image left by fr selects that frame. Adding i%3 puts neighbouring icons out of step:
	 * animFrame 4 with i 5 gives (2+2)%3 = 1, so fr is 23. stage values outside 1-5 draw nothing.
	 */
	private static void paintIcon(Graphics graphics, int i) {
		int x = (GameMenu.layoutWidth - BOARD_WIDTH) / 2 + BOARD_X
				+ GENERATOR_CENTER_BUFFER + (cellFlags[i] >> 16 & 0xffff) + 3;
		int y = (GameMenu.layoutHeight - BOARD_HEIGHT) / 2 + BOARD_Y + GENERATOR_CENTER_BUFFER
				+ (cellFlags[i] & 0xffff) + 3;
		// three 23-pixel animation frames side by side
		int fr = (animFrame / 2 + i % 3) % 3 * 23;
		graphics.setClip(x, y, 23, 24);
		switch (stage) {
		case 1 : {
			Gfx.drawImage(graphics, cursorImage, x - fr, y, 0);
			break;
		}

		case 2 : {
			Gfx.drawImage(graphics, borderImage, x - fr, y, 0);
			break;
		}

		case 3 : {
			Gfx.drawImage(graphics, cardImage, x - fr, y, 0);
			break;
		}

		case 4 : {
			Gfx.drawImage(graphics, overlayImage, x - fr, y, 0);
			break;
		}

		case 5 : {
			Gfx.drawImage(graphics, aidImage, x - fr, y, 0);
			break;
		}

		}
	}

/*
 * Runs a circular-board mini-game whose state lives entirely in static fields shared by every
 * method. cellFlags packs each of twelve pieces' top-left position as x in the high 16 bits and y
 * in the low 16 bits. drawOrbits and drawPieces read those positions, scatterPieces moves them,
 * and isOutsideCircle and collidesWithOthers check each move. updatePieces is a phase and stage
 * state machine over six slots whose bit flags in cellStates drive what drawBoard shows. sinTable
 * and cosTable start null here, so they must be assigned before any drawing, spawning or moving
 * method runs.
 */
	private static void drawPieces(Graphics g) {
		int angleIndex = -1;
		int i,j;
		for (i = 0; i < NUM_OF_BUBBLES; ++i) {
			angleIndex = -1;
			// Unpack x and y, then add NODE_ORBIT_RADIUS to move from the stored top-left to the
			// piece centre.
			int cx = (cellFlags[i] >> 16) & 0x0000FFFF;
			cx += NODE_ORBIT_RADIUS;

			int cy = cellFlags[i] & 0x0000FFFF;
			cy += NODE_ORBIT_RADIUS;

			int xd = Math.abs(CENTER - cx);
			int yd = Math.abs(CENTER - cy);
			// Picks the first index whose scaled sinTable/cosTable ratio exceeds the piece's
			// xd/yd ratio; when none does, or yd is 0, it falls back to the last entry.
			for (j = 0; j < sinTable.length - 1; ++j) {
				if (yd > 0 && 100 * sinTable[j] / cosTable[j] > 100 * xd / yd) {
					angleIndex = j;
					break;
				}
			}
			if (angleIndex < 0) {
				angleIndex = sinTable.length - 1;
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
				px = sinTable[angleIndex] * radius / 32;
				py = cosTable[angleIndex] * radius / 32;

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
			cx += (GameMenu.layoutWidth - BOARD_WIDTH) / 2 + BOARD_X + GENERATOR_CENTER_BUFFER + 3;
			cy += (GameMenu.layoutHeight - BOARD_HEIGHT) / 2 + BOARD_Y + GENERATOR_CENTER_BUFFER + 3;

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
			g.setClip(0, 0, GameMenu.screenWidth, GameMenu.screenHeight);
			Gfx.setColor(g, 0x4A4B55);

			int cx = (GameMenu.layoutWidth - BOARD_WIDTH) / 2 + BOARD_X + GENERATOR_CENTER_BUFFER + ((cellFlags[i] >> 16) & 0x0000FFFF);
			int cy = (GameMenu.layoutHeight - BOARD_HEIGHT) / 2 + BOARD_Y + GENERATOR_CENTER_BUFFER + (cellFlags[i] & 0x0000FFFF);

			g.fillArc(cx, cy, NODE_ORBIT_RADIUS * 2, NODE_ORBIT_RADIUS * 2, 0, 360);
			for (j = 0; j < 6; ++j) {

				// Chooses one of four 6-pixel frames; it changes with actionCount, with dot
				// position j, and every three animFrame ticks.
				int cFrameOffset = (actionCount + j + (animFrame / 3) % 4) % 4;

				int cx1 = (GameMenu.layoutWidth - BOARD_WIDTH) / 2 + BOARD_X + GENERATOR_CENTER_BUFFER + ((cellFlags[i] >> 16) & 0x0000FFFF) + NODE_ORBIT_RADIUS + 1;
				int cy1 = (GameMenu.layoutHeight - BOARD_HEIGHT) / 2 + BOARD_Y + GENERATOR_CENTER_BUFFER + (cellFlags[i] & 0x0000FFFF) + NODE_ORBIT_RADIUS + 1;

				// Each quadrant flips the signs of the table offsets to place the dot on the ring
				// of radius NODE_ORBIT_RADIUS around the piece centre.
				switch (quadrant) {
				case 0:
					cx1 += NODE_ORBIT_RADIUS * sinTable[offIndex] / 32;
					cy1 -= NODE_ORBIT_RADIUS * cosTable[offIndex] / 32;
					break;
				case 1:
					cx1 += NODE_ORBIT_RADIUS * sinTable[offIndex] / 32;
					cy1 += NODE_ORBIT_RADIUS * cosTable[offIndex] / 32;
					break;
				case 2:
					cx1 -= NODE_ORBIT_RADIUS * sinTable[offIndex] / 32;
					cy1 += NODE_ORBIT_RADIUS * cosTable[offIndex] / 32;
					break;
				case 3:
					cx1 -= NODE_ORBIT_RADIUS * sinTable[offIndex] / 32;
					cy1 = cy1 - NODE_ORBIT_RADIUS * cosTable[offIndex] / 32;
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
		Gfx.drawImage(g, panelImage, (GameMenu.layoutWidth - BOARD_WIDTH) / 2 + BOARD_X + 102, (GameMenu.layoutHeight - BOARD_HEIGHT) / 2 + BOARD_Y + 8, 0);
		if (drawButton) {
			GameMenu.drawSlotIcon(g, 16, true, 0, true, (GameMenu.layoutWidth - BOARD_WIDTH) / 2 + BOARD_X + 102, (GameMenu.layoutHeight - BOARD_HEIGHT) / 2 + BOARD_Y + 8 + panelImage.getHeight() - 8);
		}

	}

	private static void advanceFryStage() {
		if (stage < 5) {
			stage++;
			// Only reached when stage was -1. Otherwise the timer is counter scaled by 1000/60,
			// for example counter 3 gives 50.
			if (stage == 0) {
				delayCounter = 7;
			} else
				delayCounter = 1000 * counter / 60;
		} else {
			// Once stage has reached 5, further calls set finished instead of advancing.
			finished = true;
		}
	}

	private static void spawnPanSmoke() {
		// A 15 percent chance per call; when it fails nothing is spawned.
		if (Math.abs(GameMenu.random.nextInt()) % 100 < BUBBLE_SPAWN_RATE) {
			int px;
			int py;
			int radius = Math.abs(GameMenu.random.nextInt()) % PLAY_RADIUS;
			int angle = Math.abs(GameMenu.random.nextInt()) % 90;

			px = CENTER;
			py = CENTER;
			int quadrant = Math.abs(GameMenu.random.nextInt()) % 4;
			// The four cases swap and negate the two table entries to put the point in one of four
			// quarters of a disc of radius under PLAY_RADIUS around CENTER.
			switch (quadrant) {
			case 0:
				px += sinTable[angle] * radius / 32;
				py += -cosTable[angle] * radius / 32;
				break;
			case 1:
				px += cosTable[angle] * radius / 32;
				py += sinTable[angle] * radius / 32;
				break;
			case 2:
				px += -sinTable[angle] * radius / 32;
				py += cosTable[angle] * radius / 32;
				break;
			case 3:
				px += -cosTable[angle] * radius / 32;
				py += -sinTable[angle] * radius / 32;
				break;
			default:
			}

			px += (GameMenu.layoutWidth - BOARD_WIDTH) / 2 + BOARD_X - 17;
			py += (GameMenu.layoutHeight - BOARD_HEIGHT) / 2 + BOARD_Y - 17;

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
			int travel = 3 + Math.abs(GameMenu.random.nextInt()) % 5;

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
						if (Math.abs(GameMenu.random.nextInt()) % 2 == 0) {
							x = cx;
							y = cy - travel;
						} else {
							x = cx;
							y = cy + travel;
						}
					} else {
						if (Math.abs(GameMenu.random.nextInt()) % 2 == 0) {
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
				x = sinTable[45] * travel / 32;
				y = cosTable[45] * travel / 32;
				switch (direction) {
				case 0:
					if (Math.abs(GameMenu.random.nextInt()) % 2 == 0) {
						x = cx + x;
						y = cy - y;
					} else {
						x = cx - x;
						y = cy - y;
					}
					break;
				case 1:
					if (Math.abs(GameMenu.random.nextInt()) % 2 == 0) {
						x = cx + x;
						y = cy - y;
					} else {
						x = cx + x;
						y = cy + y;
					}
					break;
				case 2:
					if (Math.abs(GameMenu.random.nextInt()) % 2 == 0) {
						x = cx + x;
						y = cy + y;
					} else {
						x = cx - x;
						y = cy + y;
					}
					break;
				case 3:
					if (Math.abs(GameMenu.random.nextInt()) % 2 != 0) {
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

			// Retries 0, 1 and 2 give 5, 4 and 3 seconds; other values keep the previous count.
			switch (GameMenu.retryCount) {
			case 0:
				secondsLeft = 5;
				break;
			case 1:
				secondsLeft = 4;
				break;
			case 2:
				secondsLeft = 3;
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
					val = Math.abs(GameMenu.random.nextInt()) % 6 + 1;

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

			cellFlags[stage - 1] -= SLIDE_STEP;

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
				cellStates[stage - 1] = SLOT_HIT_BIT;
			}
		}

		if ((cellStates[stage - 1] & SLOT_HIT_BIT) != 0) {
			// waitTicks counts up from 0, so the slot waits 16 calls before the state becomes
			// 0x12.
			if (waitTicks > 15) {

				cellStates[stage - 1] = 2;

				cellStates[stage - 1] |= 0x10;

				cellStates[stage - 1] &= ~(SLOT_HIT_BIT);

				waitTicks = 0;
			} else {
				waitTicks++;
			}
		}

		if ((cellStates[stage - 1] & 0x10) != 0) {
			cellFlags[stage - 1] += SLIDE_STEP;

			// Offset stops at ((layoutWidth - 86) >> 2) + 43; with layoutWidth 176 that is 22 + 43 =
			// 65.
			if (cellFlags[stage - 1] >= ((GameMenu.layoutWidth - (SPACE_AROUND_CENTER * 2)) >> 2) + 43) {
				cellFlags[stage - 1] = ((GameMenu.layoutWidth - (SPACE_AROUND_CENTER * 2)) >> 2) + 43;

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
		drawSprite(g, panelImage, (GameMenu.screenWidth >> 1) - 43, GameMenu.layoutHeight * 37 / 59 - 39, 86, 78, 91, 0, 0, false);
		drawSprite(g, spriteSheet, (GameMenu.screenWidth >> 1) - 43 + 43 - 33, GameMenu.layoutHeight * 37 / 59 + 39 - 12 - 38, 66, 38, 0, 0, 0, false);

		// Slots 0..3 draw a panel part while bit 0x4 is clear and a sprite part while bit 0x1 is
		// set; slots 4 and 5 draw only their sprite part.
		if ((cellStates[0] & SLOT_HIT_BIT) == 0) {
			drawRotatedImage(g, 270, cellFlags[0], panelImage, GameMenu.screenWidth >> 1, GameMenu.layoutHeight * 37 / 59, 34, 30, 0, 91);
		}
		if ((cellStates[0] & 1) != 0) {
			drawRotatedImage(g, 270,cellFlags[0], spriteSheet, GameMenu.screenWidth >> 1, GameMenu.layoutHeight * 37 / 59 + 17 - 15, 22, 15, 128, 12);
		}

		if ((cellStates[1] & SLOT_HIT_BIT) == 0) {
			drawRotatedImage(g, 306, cellFlags[1], panelImage, GameMenu.screenWidth >> 1, GameMenu.layoutHeight * 37 / 59, 34, 30, 0, 91);
		}
		if ((cellStates[1] & 1) != 0) {
			drawRotatedImage(g, 306, cellFlags[1], spriteSheet, GameMenu.screenWidth >> 1, GameMenu.layoutHeight * 37 / 59 + 17 - 24 + 6, 32, 24, 66, 0);
		}

		if ((cellStates[2] & SLOT_HIT_BIT) == 0) {
			drawRotatedImage(g, 342, cellFlags[2], panelImage, GameMenu.screenWidth >> 1, GameMenu.layoutHeight * 37 / 59, 34, 30, 0, 91);
		}
		if ((cellStates[2] & 1) != 0) {
			drawRotatedImage(g, 342, cellFlags[2], spriteSheet, GameMenu.screenWidth >> 1, GameMenu.layoutHeight * 37 / 59 + 17 - 22 + 5, 30, 22, 98, 0);
		}
		if ((cellStates[3] & SLOT_HIT_BIT) == 0) {
			drawRotatedImage(g, 23, cellFlags[3], panelImage, GameMenu.screenWidth >> 1, GameMenu.layoutHeight * 37 / 59, 34, 30, 0, 91);
		}
		if ((cellStates[3] & 1)!= 0) {
			drawRotatedImage(g, 23, cellFlags[3], spriteSheet, GameMenu.screenWidth >> 1, GameMenu.layoutHeight * 37 / 59 + 17 - 12, 23, 12, 128,0);
		}
		if ((cellStates[4] & SLOT_HIT_BIT) == 0) {
			drawRotatedImage(g, 60, cellFlags[4], spriteSheet, GameMenu.screenWidth >> 1, GameMenu.layoutHeight * 37 / 59 - 18, 18, 36, 151, 0);
		}
		if ((cellStates[5] & SLOT_HIT_BIT) == 0) {
			drawRotatedImage(g, 100, cellFlags[5], spriteSheet, GameMenu.screenWidth >> 1, GameMenu.layoutHeight * 37 / 59 - 18, 18, 36, 169, 0);
		}

		// A slot's icon shows when its 0x20 bit is set or when counter equals its 1-based slot
		// number.
		if ((cellStates[0] & 0x20) != 0 || counter == 1) {
			drawRotatedImage(g, 270, cellFlags[0], backgroundImage, GameMenu.screenWidth >> 1, GameMenu.layoutHeight * 37 / 59 + 17 - 3, 16, 16, 16 * cellLevels[0], 0);
		}

		if ((cellStates[1] & 0x20) != 0 || counter == 2) {
			drawRotatedImage(g, 306, cellFlags[1], backgroundImage, GameMenu.screenWidth >> 1, GameMenu.layoutHeight * 37 / 59 + 17 - 3, 16, 16, 16 * cellLevels[1], 0);
		}

		if ((cellStates[2] & 0x20) != 0 || counter == 3) {
			drawRotatedImage(g, 342, cellFlags[2], backgroundImage, GameMenu.screenWidth >> 1, GameMenu.layoutHeight * 37 / 59 + 17 - 3, 16, 16, 16 * cellLevels[2], 0);
		}

		if ((cellStates[3] & 0x20) != 0 || counter == 4) {
			drawRotatedImage(g, 23, cellFlags[3], backgroundImage, GameMenu.screenWidth >> 1, GameMenu.layoutHeight * 37 / 59 + 17 - 3, 16, 16, 16 * cellLevels[3], 0);
		}

		if ((cellStates[4] & 0x20) != 0 || counter == 5) {
			drawRotatedImage(g, 60, cellFlags[4], backgroundImage, GameMenu.screenWidth >> 1 , GameMenu.layoutHeight * 37 / 59 + 9 - 10, 16, 16, 16 * cellLevels[4], 0);
		}

		if ((cellStates[5] & 0x20) != 0 || counter == 6) {
			drawRotatedImage(g, 100, cellFlags[5], backgroundImage, GameMenu.screenWidth >> 1, GameMenu.layoutHeight * 37 / 59 + 9 - 10, 16, 16, 16 * cellLevels[5], 0);
		}

		// Maps stage to its slot angle; stages 5 and 6 lift the highlight 18 pixels.
		if( ( cellStates[stage-1] & 0x40 ) != 0 ) {
			int angle = 0;
			int slot = 0, yShift = 0;
			if (stage == 1) {
				angle = 270;
				slot = 0;
			} else if (stage == 2) {
				angle = 306;
				slot = 1;
			} else if (stage == 3) {
				angle = 342;
				slot = 2;
			} else if (stage == 4) {
				angle = 23;
				slot = 3;
			} else if (stage == 5) {
				angle = 60;
				slot = 4;
				yShift = 18;
			} else if (stage == 6) {
				angle = 100;
				slot = 5;
				yShift = 18;
			}
			drawRotatedImage(g, angle, cellFlags[slot], backImage, GameMenu.screenWidth >> 1, GameMenu.layoutHeight * 37 / 59 - yShift + 17 - 17, 38, 35, 0, 0);
		}

		// While a slot is held, its rotated part is drawn and a centred source rectangle from
		// spriteSheet, sized per stage, is drawn upright over it.
		if ((cellStates[stage - 1] & SLOT_HIT_BIT) != 0) {

			int angle = 0;
			int srcX=0,srcY=0,width=0,height=0;
			if (stage == 1) {
				angle = 270;
				srcX=128;srcY=12;width=22;height=15;
			} else if (stage == 2) {
				angle = 306;
				srcX=66;srcY=0;width=32;height=24;
			} else if (stage == 3) {
				angle = 342;
				srcX = 98;srcY=0;width=30;height=22;
			} else if (stage == 4) {
				angle = 23;
				srcX=128;srcY=0;width=23;height=12;
			} else if (stage == 5) {
				angle = 60;
				srcX=70;srcY=24;width=18;height=15;
			} else if (stage == 6) {
				angle = 100;
				srcX=70;srcY=39;width=18;height=18;
			}

			if (stage == 5) {
				drawRotatedImage(g, angle, cellFlags[stage - 1], spriteSheet, GameMenu.screenWidth >> 1, GameMenu.layoutHeight * 37 / 59, 35, 29, 0, 38);
			} else if (stage == 6) {
				drawRotatedImage(g, angle, cellFlags[stage - 1], spriteSheet, GameMenu.screenWidth >> 1, GameMenu.layoutHeight * 37 / 59, 35, 29, 35, 38);
			} else {
				drawRotatedImage(g, angle, cellFlags[stage - 1], panelImage, GameMenu.screenWidth >> 1, GameMenu.layoutHeight * 37 / 59, 33, 32, 91, 78);
			}
			drawSprite(g, spriteSheet, (GameMenu.screenWidth >> 1) - 43 + 43 - (width >> 1), GameMenu.layoutHeight * 37 / 59 + 19 - (height >> 1), width, height, srcX, srcY, 0, false);
		}
		
		// The label box sits where drawBoard draws the first panel section and names the current
		// stage's item; it also sets GameMenu.needsRedraw.
		if (dirty) {
			GameMenu.needsRedraw = true;
			
			if (stage == 1) {
				GameMenu.drawBubble(g,Strings.get("ingredient11"),(GameMenu.screenWidth >> 1) - 43,GameMenu.layoutHeight * 37 / 59 - 39,86, 17, true, false);
			} else if (stage == 2) {
				GameMenu.drawBubble(g,Strings.get("ingredient5"),(GameMenu.screenWidth >> 1) - 43,GameMenu.layoutHeight * 37 / 59 - 39,86,17, true, false);
			} else if (stage == 3) {
				GameMenu.drawBubble(g,Strings.get("ingredient12"),(GameMenu.screenWidth >> 1) - 43,GameMenu.layoutHeight * 37 / 59 - 39,86,17, true, false);
			} else if (stage == 4) {
				GameMenu.drawBubble(g,Strings.get("ingredient14"),(GameMenu.screenWidth >> 1) - 43,GameMenu.layoutHeight * 37 / 59 - 39,86,17, true, false);
			} else if (stage == 5) {
				GameMenu.drawBubble(g,Strings.get("ingredient7"),(GameMenu.screenWidth >> 1) - 43,GameMenu.layoutHeight * 37 / 59 - 39,86,17, true, false);
			} else if (stage == 6) {
				GameMenu.drawBubble(g,Strings.get("ingredient13"),(GameMenu.screenWidth >> 1) - 43,GameMenu.layoutHeight * 37 / 59 - 39,86,17, true, false);
			}
			
		}
	}

/*
 * Runs and paints a small timed mini-game on a J2ME canvas. All state lives in static fields, so
 * every method reads and writes the same board. advanceStepper steps angleOffset along cellLevels at most
 * once per counter milliseconds and classifies each entry with hasKind, setting flags,
 * activeFlags, stage and finished. tick then ages those effects each frame: it lowers stage, runs
 * the countdown that raises phase, and clears timed flag bits. The paint methods only read this
 * state and draw clipped slices of shared images at positions centred on GameMenu's canvas.
 * cellFlags is shared by several modes: spawnSparks and paintSoupScene treat entries 0 to 4 as
 * packed sparks, scatterOffsets writes coordinates into its even entries, and paintParticles reads twenty
 * entries as bit masks.
 */
    /**
     * Fills cellFlags and cellLevels at indices 0, 2, 4, 6, 8 and 10 with a base point plus two
     * scaled offsets from cellStates. Odd indices are not written.
     */
    private static void scatterOffsets(int baseX, int baseY) {
        for (int i = 0; i < 12; i += 2) {
            // A second table entry, chosen at random, adds a smaller jitter of scale 2 on top of
            // the scale-6 offset.
            int rnd = Math.abs(GameMenu.random.nextInt()) % 12;
            // x reads the entry three places ahead in the 12-entry table, while y reads entry i
            // itself. Multiplying then dividing by 65536 keeps the whole part: an entry of 65536
            // adds 6 here, and as the random entry it adds 2.
            cellFlags[i] =
                    baseX + cellStates[(i + 3) % 12] * 6 / 65536
                            + (cellStates[(rnd + 3) % 12] << 1) / 65536;
            cellLevels[i] =
                    baseY + cellStates[i % 12] * 6 / 65536
                            + (cellStates[rnd % 12] << 1) / 65536;
        }
    }

    /**
     * Returns the animation to its start. animFrame goes to -1 rather than 0, and the next
     * paintAnimation raises it to 0. countdown, flags, activeCount and finished are left as they
     * are.
     */
    private static void resetState() {
        stage = 0;
        angleOffset = 0;
        phase = 0;
        animFrame = -1;
        animTick = 0;
        waitTicks = 0;
    }

    /**
     * Draws one of seven views, chosen by stage, inside an 84 by 78 box centred horizontally with
     * its top at layoutHeight - 96. For example, a 176 by 208 canvas puts the box at 46, 112. Each
     * slice sets a clip, then draws the whole image shifted so that only the wanted columns or
     * rows land inside it. The last clip is not reset on return.
     */
    private static void paintAnimation(Graphics g) {
        // Raises the -1 left by resetState, so the first-view branches apply.
        if (animFrame < 0) animFrame = 0;
        switch (stage) {
            case 0: {
                if (animFrame == 0) {
                    Gfx.drawImage(
                            g,
                            spriteSheet,
                            (GameMenu.layoutWidth - 84) / 2,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2,
                            0);
                    Gfx.drawImage(
                            g,
                            aidImage,
                            (GameMenu.layoutWidth - 84) / 2 + 46,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2 + 24,
                            0);
                } else {
                    // The spriteSheet's left 46 columns, then backImage drawn 18 pixels left of an
                    // 18-wide clip, which shows backImage columns 18 to 35.
                    g.setClip(
                            (GameMenu.layoutWidth - 84) / 2,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2,
                            46,
                            78);
                    Gfx.drawImage(
                            g,
                            spriteSheet,
                            (GameMenu.layoutWidth - 84) / 2,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2,
                            0);
                    g.setClip(
                            (GameMenu.layoutWidth - 84) / 2 + 46,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2,
                            18,
                            78);
                    Gfx.drawImage(
                            g,
                            backImage,
                            (GameMenu.layoutWidth - 84) / 2 + 46 - 18,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2,
                            0);
                }
                break;
            }
            case 1: {
                if (animFrame == 0) {
                    g.setClip(
                            (GameMenu.layoutWidth - 84) / 2,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2,
                            35,
                            78);
                    Gfx.drawImage(
                            g,
                            spriteSheet,
                            (GameMenu.layoutWidth - 84) / 2,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2,
                            0);
                    g.setClip(
                            (GameMenu.layoutWidth - 84) / 2 + 35,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2,
                            18,
                            78);
                    Gfx.drawImage(
                            g,
                            backImage,
                            (GameMenu.layoutWidth - 84) / 2 + 35,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2,
                            0);
                } else {
                    g.setClip(
                            (GameMenu.layoutWidth - 84) / 2,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2,
                            53,
                            35);
                    // backgroundImage drawn 53 pixels left of the clip shows its columns 53 to 105
                    // in the top 35 rows. The second clip shows columns 0 to 52 of the same image
                    // at rows 35 to 77.
                    Gfx.drawImage(
                            g,
                            backgroundImage,
                            (GameMenu.layoutWidth - 84) / 2 - 53,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2,
                            0);
                    g.setClip(
                            (GameMenu.layoutWidth - 84) / 2,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2 + 35,
                            53,
                            43);
                    Gfx.drawImage(
                            g,
                            backgroundImage,
                            (GameMenu.layoutWidth - 84) / 2,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2 + 35 - 35,
                            0);
                }
                break;
            }
            case 2: {
                if (animFrame == 0) {
                    g.setClip(
                            (GameMenu.layoutWidth - 84) / 2,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2,
                            53,
                            78);
                    Gfx.drawImage(
                            g,
                            backgroundImage,
                            (GameMenu.layoutWidth - 84) / 2,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2,
                            0);
                } else {
                    g.setClip(
                            (GameMenu.layoutWidth - 84) / 2,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2,
                            53,
                            35);
                    Gfx.drawImage(
                            g,
                            backgroundImage,
                            (GameMenu.layoutWidth - 84) / 2,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2,
                            0);
                    g.setClip(
                            (GameMenu.layoutWidth - 84) / 2,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2 + 35,
                            53,
                            35);
                    Gfx.drawImage(
                            g,
                            backgroundImage,
                            (GameMenu.layoutWidth - 84) / 2 - 53,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2 + 35 - 35,
                            0);
                }
                break;
            }
            case 3: {
                if (animFrame == 0) {
                    g.setClip(
                            (GameMenu.layoutWidth - 84) / 2,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2,
                            53,
                            40);
                    Gfx.drawImage(
                            g,
                            backgroundImage,
                            (GameMenu.layoutWidth - 84) / 2,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2,
                            0);
                    g.setClip(
                            (GameMenu.layoutWidth - 84) / 2,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2 + 40,
                            53,
                            25);
                    // The image is drawn 78 rows above a clip that starts 40 rows down, so this
                    // 25-row clip shows image rows 78 to 102.
                    Gfx.drawImage(
                            g,
                            backgroundImage,
                            (GameMenu.layoutWidth - 84) / 2,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2 + 40 - 78,
                            0);
                } else {
                    g.setClip(
                            (GameMenu.layoutWidth - 84) / 2 + 4,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2 + 14,
                            18,
                            50);
                    Gfx.drawImage(
                            g,
                            cursorImage,
                            (GameMenu.layoutWidth - 84) / 2 + 4,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2 + 14,
                            0);
                    g.setClip(
                            (GameMenu.layoutWidth - 84) / 2 + 22,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2 + 14,
                            30,
                            50);
                    // Drawn 42 pixels left of the clip start, so columns 42 to 71 of cursorImage
                    // appear beside columns 0 to 17.
                    Gfx.drawImage(
                            g,
                            cursorImage,
                            (GameMenu.layoutWidth - 84) / 2 + 22 - 42,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2 + 14,
                            0);
                }
                break;
            }
            case 4: {
                if (animFrame == 0) {
                    g.setClip(
                            (GameMenu.layoutWidth - 84) / 2 + 4,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2 + 14,
                            42,
                            50);
                    Gfx.drawImage(
                            g,
                            cursorImage,
                            (GameMenu.layoutWidth - 84) / 2 + 4,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2 + 14,
                            0);
                } else {
                    g.setClip(
                            (GameMenu.layoutWidth - 84) / 2 + 17,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2 + 14,
                            29,
                            50);
                    Gfx.drawImage(
                            g,
                            borderImage,
                            (GameMenu.layoutWidth - 84) / 2 + 17 - 26,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2 + 14,
                            0);
                }
                break;
            }
            case 5:
            case 6: {
                int xShift;
                int yOffset;
                // Stage 5 slides the strip vertically by angleOffset. Stage 6 fixes it 17 rows
                // down and slides everything left by angleOffset.
                if (stage == 5) {
                    xShift = 0;
                    yOffset = angleOffset;
                } else {
                    xShift = angleOffset;
                    yOffset = 17;
                }
                g.setClip(
                        (GameMenu.layoutWidth - 84) / 2 + 20 - xShift,
                        16 + (GameMenu.layoutHeight - 32) - 78 - 2 + 14,
                        26,
                        50);
                Gfx.drawImage(
                        g,
                        borderImage,
                        (GameMenu.layoutWidth - 84) / 2 + 20 - xShift,
                        16 + (GameMenu.layoutHeight - 32) - 78 - 2 + 14,
                        0);
                // The three-pixel strip appears only after the first view.
                if (animFrame > 0) {
                    g.setClip(
                            (GameMenu.layoutWidth - 84) / 2 + 33 - xShift,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2 + yOffset,
                            3,
                            40);
                    Gfx.drawImage(
                            g,
                            cardImage,
                            (GameMenu.layoutWidth - 84) / 2 + 33 - xShift,
                            16 + (GameMenu.layoutHeight - 32) - 78 - 2 + yOffset,
                            0);
                    // Always true in stage 6, where yOffset is 17. In stage 5 it holds while
                    // angleOffset is above -16.
                    if (yOffset > -16) {
                        g.setClip(
                                (GameMenu.layoutWidth - 84) / 2 + 33 - xShift,
                                16 + (GameMenu.layoutHeight - 32) - 78 - 2 + 24,
                                3,
                                24);
                        // Drawing 3 pixels left of the clip shows cardImage columns 3 to 5 here
                        // instead of 0 to 2.
                        Gfx.drawImage(
                                g,
                                cardImage,
                                (GameMenu.layoutWidth - 84) / 2 + 33 - 3
                                        - xShift,
                                16 + (GameMenu.layoutHeight - 32) - 78 - 2 + 24,
                                0);
                    }
                }
                break;
            }
        }
    }

    /**
     * Adds one icon for stages 0 to 5, only while animFrame is 0. It passes a fixed per-stage
     * number and a position relative to the same box as paintAnimation. Other stages draw nothing.
     */
    private static void paintIcons(Graphics g) {
        if (animFrame != 0) return;
        switch (stage) {
            case 0:
                drawIconFrame(
                        g,
                        3,
                        (GameMenu.layoutWidth - 84) / 2 + 34,
                        16 + (GameMenu.layoutHeight - 32) - 78 - 2 + 33,
                        0);
                break;
            case 1:
                drawIconFrame(
                        g,
                        2,
                        (GameMenu.layoutWidth - 84) / 2 + 38,
                        16 + (GameMenu.layoutHeight - 32) - 78 - 2 - 5,
                        0);
                break;
            case 2:
                drawIconFrame(
                        g,
                        0,
                        (GameMenu.layoutWidth - 84) / 2 + 38,
                        16 + (GameMenu.layoutHeight - 32) - 78 - 2 + 36,
                        0);
                break;
            case 3:
                drawIconFrame(
                        g,
                        3,
                        (GameMenu.layoutWidth - 84) / 2 + 10,
                        16 + (GameMenu.layoutHeight - 32) - 78 - 2 + 33,
                        0);
                break;
            case 4:
                drawIconFrame(
                        g,
                        4,
                        (GameMenu.layoutWidth - 84) / 2 - 7,
                        16 + (GameMenu.layoutHeight - 32) - 78 - 2 + 33,
                        0);
                break;
            case 5:
                drawIconFrame(
                        g,
                        7,
                        (GameMenu.layoutWidth - 84) / 2 + 28,
                        16 + (GameMenu.layoutHeight - 32) - 78 - 2 + 34,
                        0);
                break;
        }
    }

    private static void tick() {
        // Copied before the finished check so the HUD still receives the final flags after the
        // game ends.
        GameMenu.messageFlags = flags;
        if (finished) return;
        // animFrame is not changed here, so at 0 stage drops by one on every tick. After
        // resetState, -1 % 3 is -1 in Java, so stage holds until paintAnimation has raised
        // animFrame.
        if ((animFrame % 3 == 0) && (stage > 0))
            stage--;
        // Runs only on even animFrame; after twelve increments the slide stops and phase moves to
        // the next row.
        if (animating && (animFrame % 2 == 0)) {
            countdown++;
            if (countdown >= 12) {
                animating = false;
                phase++;
            }
        }
        // A pulse started with 12 counts down to 1 over 11 ticks, and the 12th tick clears bits
        // 0x10 and 0x400.
        if (activeCount > 1) {
            activeCount--;
        } else if (activeCount == 1) {
            flags &= ~0x10L;
            flags &= ~0x400L;
            activeCount = 0;
        }
    }

    /**
     * Draws spin icons from a level-specific image with level-specific numbers; levels outside 0
     * to 2 draw nothing.
     */
    private static void paintIndicator(Graphics g) {
        switch (level) {
            case 0:
                drawSpinIcons(g, overlayImage, 18, 6);
                break;
            case 1:
                drawSpinIcons(g, aidImage, 12, 6);
                break;
            case 2:
                drawSpinIcons(g, altIconImage, 7, 6);
                break;
        }
    }

    /**
     * Lays out the main panel in a 176-pixel design area centred on the canvas. It draws the arrow
     * strip, the card, the phase row, the live sparks, the sliding sprite, three stage-based
     * frames, a marker on an eight-point ring, and the lower card rows. Each layer is drawn in
     * turn over the one before.
     */
    private static void paintSoupScene(Graphics g) {
        g.setClip(
                (GameMenu.layoutWidth - 176) / 2 + 108,
                (GameMenu.layoutHeight - 16 - 12 - 6),
                44,
                12);
        // Columns 0 to 43 of arrowsImage form the strip near the bottom, at layoutHeight - 34.
        Gfx.drawImage(
                g,
                arrowsImage,
                (GameMenu.layoutWidth - 176) / 2 + 108,
                (GameMenu.layoutHeight - 16 - 12 - 6),
                0);
        int y = (GameMenu.layoutHeight - 16 - 12 - 6) + 5;
        int x = (GameMenu.layoutWidth - 176) / 2 + 108;
        switch (level) {
            case 0:
                break;
            case 1:
                x += 18;
                break;
            case 2:
                x += 35;
                break;
        }
        g.setClip(x, y, 9, 12);
        // The marker comes from column 45 of arrowsImage and moves 0, 18 or 35 pixels by level. At
        // level 1 it lands at strip offset 126.
        Gfx.drawImage(g, arrowsImage, x - 45, y, 0);
        x = (GameMenu.layoutWidth - 176) / 2 + 33;
        y = (GameMenu.layoutHeight - 176) / 2 + 31;
        g.setClip(x, y, 106, 35);
        Gfx.drawImage(g, cardImage, x, y, 0);
        x = (GameMenu.layoutWidth - 176) / 2 + 33 + 16;
        y = (GameMenu.layoutHeight - 176) / 2 + 31 + 8;
        g.setClip(x, y, 74, 25);
        // Each phase is a 25-row band of cursorImage. Phase 2 shows rows 50 to 74.
        Gfx.drawImage(
                g, cursorImage, x, y - 25 * phase, 0);
        for (int t = 0; t < 5; t++) {
            // A positive value means an occupied slot with bit 31 clear. A spark at 0, 0 in frame
            // 0 packs to 0, so it is skipped like an empty slot.
            if (cellFlags[t] > 0) {
                int sparkSrcX = (cellFlags[t] >> 28) & 0xf;
                x = cellFlags[t] >> 14 & 0x3fff;
                int sparkX = x + (GameMenu.layoutWidth - 176) / 2 + 33 + 16;
                y = (cellFlags[t] & 0x3fff);
                int sparkY = y + (GameMenu.layoutHeight - 176) / 2 + 31 + 8;
                // Spark frames are 8 pixels wide, and each phase holds four of them in 32 columns.
                // Frame 2 in phase 1 reads from column 16 + 32 = 48.
                sparkSrcX <<= 3;
                sparkSrcX += phase * 32;
                g.setClip(sparkX, sparkY, 8, 7);
                Gfx.drawImage(
                        g, backgroundImage, sparkX - sparkSrcX, sparkY, 0);
            }
        }
        // The clip keeps the sprite inside a 52-row band. countdown 0 to 12 moves it down 0 to 48
        // pixels.
        if (animating) {
            g.setClip(
                    0,
                    (GameMenu.layoutHeight - 176) / 2,
                    GameMenu.layoutWidth,
                    52);
            Gfx.drawImage(
                    g,
                    spriteSheet,
                    (GameMenu.layoutWidth - 176) / 2 + 78,
                    (GameMenu.layoutHeight - 176) / 2 + 4
                            * countdown,
                    0);
        }
        x = (GameMenu.layoutWidth - 176) / 2 + 33 + 22;
        y = (GameMenu.layoutHeight - 176) / 2 + 31 + 17;
        // Three 22-pixel frames at offsets 3, 0 and 5 past stage % 7. Stage 2 shows frames 5, 2
        // and 7, at source columns 110, 44 and 154.
        int frame = 3 + stage % 7;
        g.setClip(x, y, 22, 10);
        Gfx.drawImage(
                g, panelImage, x - frame * 22, y, 0);
        x = (GameMenu.layoutWidth - 176) / 2 + 33 + 42;
        y = (GameMenu.layoutHeight - 176) / 2 + 31 + 22;
        frame = stage % 7;
        g.setClip(x, y, 22, 10);
        Gfx.drawImage(
                g, panelImage, x - frame * 22, y, 0);
        x = (GameMenu.layoutWidth - 176) / 2 + 33 + 63;
        y = (GameMenu.layoutHeight - 176) / 2 + 31 + 17;
        frame = 5 + stage % 7;
        g.setClip(x, y, 22, 10);
        Gfx.drawImage(
                g, panelImage, x - frame * 22, y, 0);
        int markerX = 0;
        y = 0;
        g.setClip(0, 0, GameMenu.layoutWidth, GameMenu.layoutHeight);
        // Stages 0 to 7 walk the marker around a closed ring of eight points, and stage 8 reuses
        // stage 0's point. Any other stage leaves markerX and y at 0, so the marker is drawn at
        // the canvas origin.
        switch (stage) {
            default:
                break;
            case 0:
            case 8:
                markerX = (GameMenu.layoutWidth - 176) / 2 + 116;
                y = (GameMenu.layoutHeight - 176) / 2 + 17;
                break;
            case 1:
                markerX = (GameMenu.layoutWidth - 176) / 2 + 103;
                y = (GameMenu.layoutHeight - 176) / 2 + 9;
                break;
            case 2:
                markerX = (GameMenu.layoutWidth - 176) / 2 + 85;
                y = (GameMenu.layoutHeight - 176) / 2 + 7;
                break;
            case 3:
                markerX = (GameMenu.layoutWidth - 176) / 2 + 64;
                y = (GameMenu.layoutHeight - 176) / 2 + 9;
                break;
            case 4:
                markerX = (GameMenu.layoutWidth - 176) / 2 + 54;
                y = (GameMenu.layoutHeight - 176) / 2 + 17;
                break;
            case 5:
                markerX = (GameMenu.layoutWidth - 176) / 2 + 64;
                y = (GameMenu.layoutHeight - 176) / 2 + 24;
                break;
            case 6:
                markerX = (GameMenu.layoutWidth - 176) / 2 + 85;
                y = (GameMenu.layoutHeight - 176) / 2 + 26;
                break;
            case 7:
                markerX = (GameMenu.layoutWidth - 176) / 2 + 103;
                y = (GameMenu.layoutHeight - 176) / 2 + 24;
                break;
        }
        Gfx.drawImage(g, borderImage, markerX, y, 0);
        x = (GameMenu.layoutWidth - 176) / 2 + 45;
        y = (GameMenu.layoutHeight - 176) / 2 + 55;
        g.setClip(x, y, 89, 47);
        // Shows cardImage from row 35 onward, the part below the 35-row slice drawn earlier.
        Gfx.drawImage(g, cardImage, x, y - 35, 0);
    }

    /**
     * Draws the back image and, 9 right and 24 below it, a button from GameMenu, with the
     * clip first reset to the whole canvas.
     */
    private static void paintButton(Graphics g) {
        g.setClip(0, 0, GameMenu.layoutWidth, GameMenu.layoutHeight);
        Gfx.drawImage(
                g,
                backImage,
                (GameMenu.layoutWidth - 176) / 2 + 131,
                (GameMenu.layoutHeight - 176) / 2 + 19,
                0);
        GameMenu.drawSlotIcon(
                g,
                16,
                true,
                0,
                true,
                (GameMenu.layoutWidth - 176) / 2 + 131 + 9,
                (GameMenu.layoutHeight - 176) / 2 + 19 + 24);
    }

    /**
     * Moves the board one step along cellLevels and records the outcome in flags, activeFlags,
     * stage, activeCount and finished.
     */
    private static void advanceStepper() {
        // Does nothing until more than counter milliseconds have passed since lastStepTime. With
        // counter 100 and a last step at time T, the next step runs at T + 101 or later.
        if (counter + lastStepTime >= System
                .currentTimeMillis()) {
            return;
        }
        if (!finished) {
            if (angleOffset < 38) {
                angleOffset++;
                // Steps 6, 18, 24 and 30 set bit 0x200000, and step 12 sets 0x400.
                if (angleOffset == 6
                        || angleOffset == 18
                        || angleOffset == 24
                        || angleOffset == 30) {
                    flags |= 0x200000L;
                } else if (angleOffset == 12) {
                    flags |= 0x400L;
                }
                if (angleOffset == 11)
                    dirty = true;
                // angleOffset is already 1 to 38 at this read, so cellLevels needs at least 39
                // entries and index 0 is never read. hasKind compares for equality, so at most one
                // branch matches.
                if (hasKind(cellLevels[angleOffset], 7)) {
                    if (!animating) {
                        activeFlags = 4096;
                        activeFlags |= 8;
                        activeFlags |= 0x80;
                        finished = true;
                    }
                    // The flag-clearing pulse starts even while animating, when the game does not
                    // end.
                    activeCount = 0x0c;
                } else if (hasKind(cellLevels[angleOffset], 6)) {
                    if (bonusCount == 0x0f) {
                        stage = 8;
                        bonusCount = 0;
                        // This assignment replaces every bit, which drops 0x200000 and 0x400 along
                        // with the rest.
                        flags = 0x10L;
                        flags |= 0x1000000L;
                        activeCount = 12;
                    } else {
                        activeFlags = 2048;
                        activeFlags |= 16;
                        activeFlags |= 128;
                        flags &= ~0x200000L;
                    }
                } else if (hasKind(cellLevels[angleOffset], 4)) {
                    // On level 1 a category-4 cell always starts a flag pulse. Other levels record
                    // a result only if none is set yet.
                    if (level != 1
                            && activeFlags == 0) {
                        activeFlags = 1024;
                        activeFlags |= 32;
                        activeFlags |= 128;
                        flags &= ~0x200000L;
                    } else if (level == 1) {
                        flags = 0x10L;
                        flags |= 0x1000000L;
                        activeCount = 12;
                    }
                } else if (hasKind(cellLevels[angleOffset], 5)) {
                    if (level != 0x02
                            && activeFlags == 0) {
                        activeFlags = 1024;
                        activeFlags |= 32;
                        activeFlags |= 128;
                        flags &= ~0x200000L;
                    } else if (level == 2) {
                        flags = 0x10L;
                        flags |= 0x1000000L;
                        activeCount = 12;
                    }
                }
            } else {
                // The call after angleOffset reaches 38 ends the game.
                finished = true;
            }
        }
        // Runs even when finished, so the time gate keeps measuring from the latest call.
        lastStepTime = System.currentTimeMillis();
    }

    // Each spark packs its frame in bits 28-31, x in bits 14-27 and y in bits 0-13.
    private static void spawnSparks() {
        int range = 74;
        for (int i = 0; i < 5; i++) {
            if (cellFlags[i] > 0) {
                int frame = (cellFlags[i] >> 28) & 0xf;
                frame++;
                if (frame == 4) {
                    cellFlags[i] = 0;
                } else {
                    // Clears the old frame bits while keeping x and y.
                    cellFlags[i] &= 0xfffffff;
                    cellFlags[i] |= frame << 28;
                }
            }
        }
        // Picks a whole number from 0 to 99 and accepts 0 to 39, a 40% chance.
        if (Math.abs(GameMenu.random.nextInt()) % 100 < 40) {
            for (int i = 0; i < 5; i++) {
                // Only the first free slot is filled; both placing and giving up return.
                if (cellFlags[i] == 0) {
                    // pick a random point inside the ellipse, narrowing the range on each miss
                    for (; range > 25; range--) {
                        int px = Math.abs(GameMenu.random.nextInt()) % range;
                        int py = Math.abs(GameMenu.random.nextInt()) % 25;
                        // The ellipse has centre 37, 12 and radii 37 and 12; 1369 is 37 squared
                        // and 144 is 12 squared, so inside scores below 100. For example, px 50
                        // and py 20 give dx 130 and dy 80, so 16900/1369 = 12 and 6400/144 = 44, a
                        // total of 56, which is accepted.
                        int dx = (px - 37) * 10;
                        int dy = (py - 12) * 10;
                        int dist = dx * dx / 1369 + dy * dy / 144;
                        // A score of 0 also rejects points at or very near the centre, such as 37,
                        // 12 or 38, 12.
                        if (dist > 0 && dist < 100) {
                            // Moves the point up and left by 4 and 3, about half of the 8 by 7
                            // frame, clamping at 0. The accepted 50, 20 is stored as 46, 17.
                            px -= 4;
                            if (px < 0)
                                px = 0;
                            py -= 3;
                            if (py < 0)
                                py = 0;
                            cellFlags[i] = py;
                            cellFlags[i] |= px << 14;
                            return;
                        }
                    }
                    // Every try in the narrowing range missed, so no spark is added this call.
                    return;
                }
            }
        }
    }

    /**
     * Compares the three-bit field in bits 2 to 4 with kind and ignores all other bits. For
     * example, 0x1C and 0x9C both give 7.
     */
    private static boolean hasKind(int cell, int kind) {
        if (((cell >> 2) & 7) == kind) {
            return true;
        }
        return false;
    }

    /**
     * Maps stage onto the slider track. With a 176-pixel canvas and stage 8, 164 * 8 / 60 = 21.
     */
    private static void updateScroll() {
        if (finished) return;
        GameMenu.sliderX = (GameMenu.layoutWidth - 12)
                * stage / 60;
    }

    /**
     * Draws the 91 by 91 panel centred on the screen, then 20 sprites of 24 by 24 centred on
     * screen and offset by cellLevels and cellStates. cellFlags, cellLevels and cellStates each
     * need at least 20 entries here.
     */
    private static void paintParticles(Graphics g) {
        drawSprite(
                g, panelImage, (GameMenu.screenWidth >> 1) - 45, (GameMenu.screenHeight >> 1) - 45, 91, 91, 0, 0, 0, false);
        int srcY = 0;
        int srcX = 0;
        for (int i = 0; i < 20; i++) {
            // srcY comes from the lowest set bit among bits 0 to 2, and srcX from bits 3 to 6.
            // When no bit in a group is set, the value from the previous entry is kept; both
            // start at 0.
            if ((cellFlags[i] & 1) != 0) {
                srcY = 0;
            } else if ((cellFlags[i] & 2) != 0) {
                srcY = 24;
            } else if ((cellFlags[i] & 4) != 0) {
                srcY = 48;
            }
            if ((cellFlags[i] & 8) != 0) {
                srcX = 0;
            } else if ((cellFlags[i] & 16) != 0) {
                srcX = 24;
            } else if ((cellFlags[i] & 32) != 0) {
                srcX = 48;
            } else if ((cellFlags[i] & 0x40) != 0) {
                srcX = 72;
            }
            // The bit-derived srcX and srcY go in as the seventh and eighth arguments, after the 24
            // by 24 size.
            drawSprite(
                    g,
                    spriteSheet,
                    (GameMenu.screenWidth >> 1) - 12 + cellLevels[i],
                    (GameMenu.screenHeight >> 1) - 12 + cellStates[i],
                    24,
                    24,
                    srcX,
                    srcY,
                    0,
                    false);
        }
    }

/*
 * Runs two timed board sequences and a per-cell timer pass, each as a static update method paired
 * with a draw method that reads the same fields. updateStateMachine walks stage through the values
 * 0 to 5, sliding a sprite between rows over three ticks, and drawPanels renders the row that
 * stage names. updateMovement and loadNextStep instead load stage from cellFlags and move two
 * sprites sideways, which drawHands draws. updateItems moves cells through timed states that
 * share two slots. Fields such as stage, level, countdown, angleOffset and auxTableN mean
 * different things in each path, so values left by one path are reinterpreted by another; every
 * update returns early once finished is set.
 */
    /**
     * Moves the two sprites drawn by drawHands by one tick, 2 or 4 pixels per call, until a limit
     * derived from screenWidth is met. Movement of the first sprite is held in bonusCount and of
     * the second in countdown; at each limit loadNextStep loads the next cellFlags entry.
     */
    private static void updateMovement() {
        if (finished) {
            return;
        }
        if (lives == 0) {
            finished = true;
            return;
        }
        // When the low stage field is 2, each call resets animTick and moves on to the next
        // cellFlags entry.
        if ((stage & 7) == 2) {
            if (animTick >= 0) {
                animTick = 0;
                GameBoard.loadNextStep();
            } else {
                ++animTick;
            }
        }
        // Pause after the second sprite arrives: delayCounter runs from 0 to 10, so the pause
        // lasts 11 calls. Then return flags 0x10 and 0x80 are set, a life is spent, and the
        // sequence steps on through angleOffset++ plus the increment inside loadNextStep.
        if ((level & 0x40) != 0) {
            if (delayCounter == 10) {
                delayCounter = 0;
                level = 16;
                level = 0x10 | 0x80;
                --lives;
                if (lives <= 0) {
                    finished = true;
                    return;
                }
                angleOffset++;
                GameBoard.loadNextStep();
                return;
            }
            ++delayCounter;
            return;
        }
        int handFrame = (stage & 0x38) >> 3;
        // Entry 32 with middle field 5 starts the closing move: flag 8 slides the first sprite
        // left and flag 0x20 moves the second.
        if (angleOffset == 32 && handFrame == 5) {
            level = 8;
            level = 8 | 0x20;
        }
        if ((level & 8) != 0) {
            bonusCount -= 2;
        } else if ((level & 0x10) != 0) {
            // The limit is ((screenWidth - 91) >> 1) - 5, the left edge of the centred 91-pixel
            // panel minus 5. At width 176 that is 42 - 5 = 37, so bonusCount grows by 4 until
            // cellLevels[phase] plus bonusCount reaches 37.
            if (cellLevels[phase] + bonusCount < (GameMenu.screenWidth - 91 >> 1) - 5) {
                bonusCount += 4;
            } else {
                // Setting angleOffset to -1 lets the increment in loadNextStep land on 0,
                // restarting from cellFlags[0] with both offsets cleared.
                angleOffset = -1;
                bonusCount = 0;
                countdown = 0;
                level = 1;
                GameBoard.loadNextStep();
            }
        }
        if ((level & 0x20) != 0) {
            // The second sprite walks left 2 pixels per call until its left edge, after
            // subtracting rightHandOffsetX for the middle field, reaches (screenWidth - 23) >> 1, the
            // x that centres a 23-pixel sprite.
            if (cellStates[phase] - rightHandOffsetX[handFrame - 1] + countdown > GameMenu.screenWidth - 23 >> 1) {
                countdown -= 2;
                return;
            }
            // Clears flags 8 and 0x20 and sets 0x40, so the following calls count the pause
            // handled above.
            level &= 0xFFFFFFF7;
            level &= 0xFFFFFFDF;
            level |= 0x40;
            angleOffset++;
            GameBoard.loadNextStep();
            // Pushes both sprites off to the left for their return. At width 176, bonusCount
            // becomes -(37 + 70) = -107 and countdown becomes -(128 - 64) = -64.
            bonusCount = -((GameMenu.screenWidth - 91 >> 1) - 5 - -70);
            countdown = -((GameMenu.screenWidth + 91 >> 1) - 5 - (GameMenu.screenWidth - 47 >> 1));
            return;
        }
        // Return move of the second sprite: 4 pixels per call until cellStates[phase] + countdown
        // reaches the right panel edge minus 5, which is 128 at width 176.
        if ((level & 0x80) != 0 && cellStates[phase] + countdown < (GameMenu.screenWidth + 91 >> 1) - 5) {
            countdown += 4;
        }
    }

    /**
     * Draws the sequence scene: life markers at the top left, then the centred 91x91 panel with
     * extra layers for two and three lives. The two moving sprites follow, placed from cellLevels
     * and cellStates plus bonusCount and countdown, with frame data chosen by the fields of stage.
     */
    private static void drawHands(Graphics g) {
        // One marker per remaining life, 18 pixels apart at x 3, 21 and 39; no more than three are
        // drawn.
        if (lives >= 1) {
            GameBoard.drawSprite(g, backgroundImage, 3, 2, 37, 35, 76, 82, 0, false);
        }
        if (lives >= 2) {
            GameBoard.drawSprite(g, backgroundImage, 21, 2, 37, 35, 76, 82, 0, false);
        }
        if (lives >= 3) {
            GameBoard.drawSprite(g, backgroundImage, 39, 2, 37, 35, 76, 82, 0, false);
        }
        GameBoard.drawSprite(g, panelImage, (GameMenu.screenWidth >> 1) - 45, (GameMenu.screenHeight >> 1) - 45, 91, 91, 0, 0, 0, false);
        if (lives >= 2) {
            GameBoard.drawSprite(g, backgroundImage, (GameMenu.screenWidth >> 1) - 18, (GameMenu.screenHeight >> 1) - 20, 38, 35, 38, 82, 0, false);
        }
        if (lives >= 3) {
            GameBoard.drawSprite(g, backgroundImage, GameMenu.screenWidth >> 1, (GameMenu.screenHeight >> 1) - 20, 38, 35, 38, 82, 0, false);
        }
        // These use the same positions as the two layers above with a different source offset, so
        // they are painted over them.
        if (lives >= 2) {
            GameBoard.drawSprite(g, backgroundImage, (GameMenu.screenWidth >> 1) - 18, (GameMenu.screenHeight >> 1) - 20, 38, 35, 0, 82, 0, false);
        }
        if (lives >= 3) {
            GameBoard.drawSprite(g, backgroundImage, GameMenu.screenWidth >> 1, (GameMenu.screenHeight >> 1) - 20, 38, 35, 0, 82, 0, false);
        }
        // These are bits 6-8, 3-5 and 0-2 of stage. The last two index tables as value - 1, so both
        // must be at least 1 whenever this runs, or the lookup goes out of range.
        int shape = (stage & 0x1C0) >> 6;
        int handFrame = (stage & 0x38) >> 3;
        int step = stage & 7;
        if (shape > 0) {
            // Clipping to a 28x41 box and drawing the whole backgroundImage shifted by shapeSrcX
            // and shapeSrcY shows one 28x41 region of it at the moving position.
            g.setClip(actionCount - shapeOffsetX[step - 1] + bonusCount, GameMenu.screenHeight - 41 >> 1, 28, 41);
            Gfx.drawImage(g, backgroundImage, actionCount - shapeOffsetX[step - 1] - shapeSrcX[step - 1] + bonusCount, (GameMenu.screenHeight - 41 >> 1) - shapeSrcY[step - 1], 0);
        }
        GameBoard.drawSprite(g, spriteSheet, cellLevels[phase] - leftHandOffsetX[step - 1] + bonusCount, (GameMenu.screenHeight - 71 >> 1) + auxTableN[step - 1], spriteSrcX[step - 1], spriteSrcY[step - 1], leftHandSrcX[step - 1], leftHandSrcY[step - 1], 0, false);
        // Restores a clip covering the canvas except its bottom 16 rows before each further
        // sprite.
        g.setClip(0, 0, GameMenu.layoutWidth, GameMenu.layoutHeight - 16);
        GameBoard.drawSprite(g, spriteSheet, cellLevels[phase] + bonusCount, (GameMenu.screenHeight - 71 >> 1) + spriteSrcY[step - 1] + auxTableN[step - 1], 23, 71, 164, 0, 0, true);
        g.setClip(0, 0, GameMenu.layoutWidth, GameMenu.layoutHeight - 16);
        GameBoard.drawSprite(g, spriteSheet, cellStates[phase] - rightHandOffsetX[handFrame - 1] + countdown, (GameMenu.screenHeight - 71 >> 1) + auxTableO[handFrame - 1], dxs[handFrame - 1], dys[handFrame - 1], altSpriteSrcX[handFrame - 1], altSpriteH[handFrame - 1], 0, true);
        if (handFrame < 4) {
            g.setClip(0, 0, GameMenu.layoutWidth, GameMenu.layoutHeight - 16);
            GameBoard.drawSprite(g, spriteSheet, cellStates[phase] + countdown, (GameMenu.screenHeight - 71 >> 1) + dys[handFrame - 1] + auxTableO[handFrame - 1], 23, 71, 164, 71, 0, true);
        }
        // Icon frames appear only when the middle field is not 4 or 5. Frame 4 sits 35 pixels
        // right of the first sprite's base, and frame 3 sits near the second sprite.
        if (handFrame != 5 && handFrame != 4) {
            if (step == 1) {
                g.setClip(0, 0, GameMenu.layoutWidth, GameMenu.layoutHeight - 16);
                GameBoard.drawIconFrame(g, 4, cellLevels[phase] + 35, (GameMenu.screenHeight - 71 >> 1) + spriteSrcY[step - 1] + auxTableN[step - 1], 17);
            }
            if (step == 3) {
                g.setClip(0, 0, GameMenu.layoutWidth, GameMenu.layoutHeight - 16);
                GameBoard.drawIconFrame(g, 3, cellStates[phase] - 35 + 23, (GameMenu.screenHeight - 71 >> 1) + dys[handFrame - 1] + auxTableO[handFrame - 1], 17);
            }
        }
    }

    /**
     * Steps to the next cellFlags entry and makes it the current stage, then picks the active
     * column from the low field of stage.
     */
    private static void loadNextStep() {
        // The increment stops at 33, so the 35 check below is met only when updateMovement's own
        // increments have raised angleOffset to 35. In that case level is cleared and stage is
        // left unchanged.
        if (angleOffset < 33) {
            angleOffset++;
        }
        if (angleOffset == 35) {
            level = 0;
            return;
        }
        stage = cellFlags[angleOffset];
        // Low field 1, 2 or 3 selects phase 0, 1 or 2 and a start x: 10 right of cellLevels[0],
        // the centre of a 28-wide box ((176 - 28) >> 1 = 74 at width 176), or 10 right of
        // cellStates[2]. Any other value leaves phase and actionCount as they were.
        if ((stage & 7) == 1) {
            phase = 0;
            actionCount = cellLevels[phase] + 10;
        } else if ((stage & 7) == 2) {
            phase = 1;
            actionCount = GameMenu.screenWidth - 28 >> 1;
        } else if ((stage & 7) == 3) {
            phase = 2;
            actionCount = cellStates[phase] + 10;
        }
    }

    /**
     * Runs one tick of the row sequence: stage 0 shows the top row, 3 slides to the centre, 1
     * shows the centre, 4 slides to the bottom, 2 shows the bottom and 5 plays out a countdown.
     * counter both times each shown stage and indexes its frame table.
     */
    private static void updateStateMachine() {
        if (finished) {
            return;
        }
        // The top row lasts until counter reaches 9, then a three-tick slide is set up. At
        // screenHeight 208 the start y is 52 - 23 = 29 and the centre y is 104 - 22 = 82, so baseX
        // = 53 / 3 = 17.
        if (stage == 0) {
            if (counter == 9) {
                counter = 0;
                int centerRowY = (GameMenu.screenHeight >> 1) - 45 + 45 - 22;
                int topRowY = (GameMenu.screenHeight >> 2) - 23;
                activeCount = 24;
                baseX = (centerRowY - topRowY) / 3;
                level = 0;
                countdown = 0;
                stage = 3;
                flashing = false;
                baseY = 0;
                GameMenu.messageFlags &= 0xFFFFFFFFFFDFFFFFL;
                return;
            }
            // Flag 2 or 4 reloads the current entry and sets animating, so the block below loads
            // the following entry after its wait.
            if ((angleOffset & 2) != 0 || (angleOffset & 4) != 0) {
                animating = true;
                angleOffset = cellFlags[counter];
            }
        } else if (stage == 1) {
            // The centre row lasts 60 counts. The next slide runs from the centre to (screenHeight
            // >> 2) * 3 - 23, moving 42 pixels sideways per tick.
            if (counter == 60) {
                counter = 0;
                int centerRowY = (GameMenu.screenHeight >> 1) - 45 + 45 - 22;
                int bottomRowY = (GameMenu.screenHeight >> 2) * 3 - 23;
                activeCount = 42;
                baseX = (bottomRowY - centerRowY) / 3;
                stage = 4;
                GameMenu.messageFlags &= 0xFFFFFFFFFFBFFFFFL;
                level = 0;
                countdown = 0;
                return;
            }
        } else if (stage == 2) {
            // The bottom row lasts 51 counts before the stage 5 countdown.
            if (counter == 51) {
                counter = 0;
                level = 0;
                countdown = 0;
                stage = 5;
                return;
            }
            if ((actionCount & 2) != 0 || (actionCount & 4) != 0) {
                animating = true;
                actionCount = cellStates[counter];
            }
        }
        // countdown gains 2 per tick, so it passes 41 on the 21st tick. Then a life is spent and
        // reset is called, or the game ends when no life is left.
        if (stage == 5) {
            ++countdown;
            ++countdown;
            if (countdown >= 41) {
                if (lives <= 0) {
                    finished = true;
                    return;
                }
                --lives;
                GameBoard.reset();
            }
        } else if (stage == 3) {
            // level and countdown grow by baseX and activeCount each tick. After the third tick
            // level equals 3 * baseX and the next shown stage starts, so the sprite ends 3 * baseX
            // below its start, 51 rather than 53 pixels in the example above.
            level += baseX;
            countdown += activeCount;
            if (level == 3 * baseX) {
                stage = 1;
                // Replaces messageFlags outright, setting only 0x400000 here and 0x200000 below; the
                // branches that leave those stages clear the same bits again.
                GameMenu.messageFlags = 0x400000L;
                level = 0;
                countdown = 0;
            }
        } else if (stage == 4) {
            level += baseX;
            countdown += activeCount;
            if (level == 3 * baseX) {
                stage = 2;
                GameMenu.messageFlags = 2097152L;
                level = 0;
                countdown = 0;
            }
        }
        // baseY is the current flash frame. In stage 0 the flash stops after 4 frames and in stage
        // 3 at once; in stages 2 and 5 it stops after 5 frames, and animating2 then keeps
        // drawPanels from starting it again.
        if (flashing) {
            baseY++;
            if (stage == 0 || stage == 3) {
                if (baseY == 4 || stage == 3) {
                    baseY = 0;
                    flashing = false;
                }
            } else if ((stage == 2 || stage == 5) && baseY == 5) {
                baseY = 0;
                flashing = false;
                animating2 = true;
            }
        }
        // Every third tick (animTick 0, 1, 2) counter advances and the current stage's entry is
        // loaded: cellFlags for stage 0, cellStates for stage 2, otherwise cellLevels into phase.
        // Each table must reach index 9, 51 or 60 respectively.
        if (animating) {
            if (animTick == 2) {
                animTick = 0;
                counter++;
                if (stage == 0) {
                    angleOffset = cellFlags[counter];
                } else if (stage == 2) {
                    actionCount = cellStates[counter];
                } else {
                    phase = cellLevels[counter];
                }
                animating = false;
            } else {
                ++animTick;
            }
        }
        if (lives == 0) {
            finished = true;
        }
    }

    /**
     * Draws the row screen: life icons, two panels and cards at quarter and three-quarter height,
     * and the centre border and cursor. The sprites for the current stage follow, with columns and
     * frames taken from flag bits.
     */
    private static void drawPanels(Graphics g) {
        int n;
        // Life icons are 18 pixels apart from x 0 (n * 36 / 2).
        for (n = 0; n < lives; ++n) {
            Gfx.drawImage(g, altIconImage, n * 36 / 2, 2, 0);
        }
        GameBoard.drawSprite(g, panelImage, 7, (GameMenu.screenHeight >> 2) - 32, 93, 65, 0, 0, 0, false);
        GameBoard.drawSprite(g, panelImage, 7, (GameMenu.screenHeight >> 2) * 3 - 32, 93, 65, 0, 0, 0, false);
        GameBoard.drawSprite(g, borderImage, 100, (GameMenu.screenHeight >> 1) - 45, 91, 91, 0, 0, 0, false);
        GameBoard.drawSprite(g, cardImage, 12, (GameMenu.screenHeight >> 2) - 32 + 8, 82, 49, 0, 0, 0, false);
        GameBoard.drawSprite(g, cardImage, 12, (GameMenu.screenHeight >> 2) * 3 - 32 + 8, 82, 49, 0, 49, 0, false);
        GameBoard.drawSprite(g, cursorImage, 116, (GameMenu.screenHeight >> 1) - 45 + 16, 58, 58, 0, 0, 0, false);
        if (stage == 0 || stage == 3) {
            int spriteX = 0;
            int spriteY = (GameMenu.screenHeight >> 2) - 23;
            // The lowest set bit among 1, 2, 4 and 8 picks one of four columns 18 pixels apart (x
            // 7, 25, 43, 61); with none set the sprite sits at x 0.
            if ((angleOffset & 1) != 0) {
                spriteX = 7;
            } else if ((angleOffset & 2) != 0) {
                spriteX = 25;
            } else if ((angleOffset & 4) != 0) {
                spriteX = 43;
            } else if ((angleOffset & 8) != 0) {
                spriteX = 61;
            }
            // Bits 0x10 to 0x100 choose one 34x47 frame. The 0x40 frame is also offset by
            // countdown and level, which is how the stage 3 slide moves it.
            if ((angleOffset & 0x10) != 0) {
                GameBoard.drawSprite(g, spriteSheet, spriteX, spriteY, 34, 47, 102, 0, 0, false);
            } else if ((angleOffset & 0x20) != 0) {
                GameBoard.drawSprite(g, spriteSheet, spriteX, spriteY, 34, 47, 102, 47, 0, false);
            } else if ((angleOffset & 0x40) != 0) {
                GameBoard.drawSprite(g, spriteSheet, spriteX + countdown, spriteY + level, 34, 47, 0, 0, 0, false);
            } else if ((angleOffset & 0x80) != 0) {
                GameBoard.drawSprite(g, spriteSheet, spriteX, spriteY, 34, 47, 34, 0, 0, false);
            } else if ((angleOffset & 0x100) != 0) {
                GameBoard.drawSprite(g, spriteSheet, spriteX, spriteY, 34, 47, 68, 0, 0, false);
            }
            // stage & 3 is 0 only for stage 0 here, so the overlay flash starts only while the top
            // row is shown.
            if ((angleOffset & 0x20000) != 0 && (stage & 3) == 0) {
                cursorX = spriteX + 5;
                cursorY = spriteY + 12;
                flashing = true;
            }
            if (flashing) {
                // The overlay strip holds 23-pixel frames side by side; clipping to 23x23 and
                // shifting left by baseY * 23 shows frame baseY.
                g.setClip(cursorX, cursorY, 23, 23);
                Gfx.drawImage(g, overlayImage, cursorX - baseY * 23, cursorY, 0);
            }
            if ((angleOffset & 1) != 0) {
                g.setClip(15, (GameMenu.screenHeight >> 2) - 8, 35, 16);
                GameBoard.drawIconFrame(g, 4, 50, (GameMenu.screenHeight >> 2) - 8, 17);
            }
            if ((angleOffset & 8) != 0 && angleOffset != 131144) {
                g.setClip(60, (GameMenu.screenHeight >> 2) - 8, 35, 16);
                GameBoard.drawIconFrame(g, 3, 60, (GameMenu.screenHeight >> 2) - 8, 17);
            }
        } else if (stage == 1 || stage == 4) {
            // phase packs a 1-based column in bits 0-2 and a 1-based row in bits 3-6, and rows
            // past 5 wrap back by 5. For phase 0x3A the column is 2 - 1 = 1 and the row is 7 - 1 =
            // 6, wrapped to 1, giving the 44x44 tile at (44, 44).
            int tileColumn = phase & 7;
            int tileRow = phase & 0x78;
            --tileColumn;
            if ((tileRow = (tileRow >>= 3) - 1) > 5) {
                tileRow -= 5;
            }
            // The clip window moves with the slide offsets, so the tile travels left with
            // countdown and down with level.
            g.setClip(123 - countdown, GameMenu.screenHeight / 2 - 22 + level, 44, 44);
            Gfx.drawImage(g, backgroundImage, 123 - countdown - tileColumn * 44, GameMenu.screenHeight / 2 - 22 + level - tileRow * 44, 0);
            g.setClip(145, GameMenu.screenHeight >> 1, 12, 12);
            GameBoard.drawIconFrame(g, 7, 145, (GameMenu.screenHeight >> 1) - 6, 17);
        } else if (stage == 2 || stage == 5) {
            n = 0;
            int spriteY = (GameMenu.screenHeight >> 2) * 3 - 23;
            if ((actionCount & 1) != 0) {
                n = 7;
            } else if ((actionCount & 2) != 0) {
                n = 25;
            } else if ((actionCount & 4) != 0) {
                n = 43;
            } else if ((actionCount & 8) != 0) {
                n = 61;
            }
            // Bits 0x200 to 0x8000 choose the bottom-row frame; the 0x1000 frame moves left by
            // countdown, which stage 5 advances.
            if ((actionCount & 0x200) != 0) {
                GameBoard.drawSprite(g, spriteSheet, n, spriteY, 34, 47, 0, 47, 0, false);
            } else if ((actionCount & 0x400) != 0) {
                GameBoard.drawSprite(g, spriteSheet, n, spriteY, 34, 47, 34, 47, 0, false);
            } else if ((actionCount & 0x800) != 0) {
                GameBoard.drawSprite(g, spriteSheet, n, spriteY, 34, 47, 68, 47, 0, false);
            } else if ((actionCount & 0x1000) != 0) {
                GameBoard.drawSprite(g, spriteSheet, n - countdown, spriteY, 34, 47, 0, 94, 0, false);
            } else if ((actionCount & 0x2000) != 0) {
                GameBoard.drawSprite(g, spriteSheet, n, spriteY, 34, 47, 34, 94, 0, false);
            } else if ((actionCount & 0x4000) != 0) {
                GameBoard.drawSprite(g, spriteSheet, n, spriteY, 34, 47, 102, 94, 0, false);
            } else if ((actionCount & 0x8000) != 0) {
                GameBoard.drawSprite(g, spriteSheet, n, spriteY, 34, 47, 68, 94, 0, false);
            }
            // stage & 5 is 0 for stage 2 but not for stage 5, and animating2 blocks a second
            // start. Only the outer columns get a flash position: 11 pixels left of the sprite at
            // x 7, or its right edge minus 11 at x 61. baseY is cleared in every case.
            if ((actionCount & 0x10000) != 0 && !animating2 && !flashing && (stage & 5) == 0) {
                if (n == 61) {
                    cursorX = n + 34 - 11;
                    cursorY = spriteY;
                    flashing = true;
                } else if (n == 7) {
                    cursorX = n - 11;
                    cursorY = spriteY;
                    flashing = true;
                }
                baseY = 0;
            }
            if (flashing) {
                g.setClip(cursorX, cursorY, 23, 47);
                Gfx.drawImage(g, aidImage, cursorX - baseY * 23, cursorY, 0);
            }
            // Icon frames for the outer columns are hidden during the stage 5 countdown.
            if (stage != 5) {
                if ((actionCount & 1) != 0) {
                    g.setClip(15, (GameMenu.screenHeight >> 2) * 3 - 8, 35, 16);
                    GameBoard.drawIconFrame(g, 4, 50, (GameMenu.screenHeight >> 2) * 3 - 8, 17);
                }
                if ((actionCount & 8) != 0) {
                    g.setClip(60, (GameMenu.screenHeight >> 2) * 3 - 8, 35, 16);
                    GameBoard.drawIconFrame(g, 3, 60, (GameMenu.screenHeight >> 2) * 3 - 8, 17);
                }
            }
        }
    }

    // Advances each cell's timed state; auxTableO holds the two occupied slots (-1 when free).
    private static void updateItems() {
        if (finished) {
            return;
        }
        // countdown counts the cells that have reached done bit 0x200, so the pass ends once all
        // configTable[17] cells are done.
        if (countdown == configTable[17]) {
            finished = true;
            return;
        }
        for (int i = 0; i < configTable[17]; ++i) {
            int state = cellStates[i] & 7;
            // Bit 0x20 marks a waiting cell whose auxTableN timer runs down. At 0 the cell takes
            // the first free slot and gets slot bit 0x40 or 0x80, bit 1 in its state field and a
            // 50-tick timer. If both slots are taken it stays at 0 and retries on later passes.
            if ((cellStates[i] & 0x20) != 0) {
                if (auxTableN[i] > 0) {
                    auxTableN[i]--;
                } else if (auxTableN[i] == 0) {
                    if (auxTableO[0] == -1) {
                        cellStates[i] &= ~1;
                        cellStates[i] |= 2;
                        cellStates[i] &= ~0x20;
                        cellStates[i] |= 0x40;
                        auxTableN[i] = 50;
                        auxTableO[0] = i;
                    } else if (auxTableO[1] == -1) {
                        cellStates[i] &= ~1;
                        cellStates[i] |= 2;
                        cellStates[i] &= ~0x20;
                        cellStates[i] |= 0x80;
                        auxTableN[i] = 50;
                        auxTableO[1] = i;
                    }
                }
            } else if ((cellStates[i] & 0x40) == 0 && (cellStates[i] & 0x80) == 0 || state >= 5) {
                if (state >= 5) {
                    if (auxTableN[i] > 0) {
                        auxTableN[i]--;
                    } else if (state == 5) {
                        cellStates[i] &= ~5;
                        cellStates[i] |= 6;
                        auxTableN[i] = 10;
                    } else if (state == 6) {
                        cellStates[i] &= ~6;
                        cellStates[i] |= 7;
                        auxTableN[i] = 10;
                    } else if (state == 7) {
                        // State 7 finishes the cell: its state and slot bits are cleared, done bit
                        // 0x200 is set, level and countdown are counted up, and its slot is freed
                        // for a waiting cell.
                        cellStates[i] &= ~7;
                        cellStates[i] &= ~0x40;
                        cellStates[i] &= ~0x80;
                        cellStates[i] |= 0x200;
                        level++;
                        countdown++;
                        if (auxTableO[0] == i) {
                            auxTableO[0] = -1;
                        } else if (auxTableO[1] == i) {
                            auxTableO[1] = -1;
                        }
                    }
                }
            } else if (auxTableN[i] > 0) {
                auxTableN[i]--;
            } else if (state == 2) {
                cellStates[i] &= ~2;
                cellStates[i] |= 3;
                auxTableN[i] = 50;
            } else if (state == 3) {
                cellStates[i] &= ~3;
                cellStates[i] |= 4;
                auxTableN[i] = 50;
            } else if (state == 4) {
                cellStates[i] &= ~4;
                cellStates[i] |= 5;
                auxTableN[i] = 10;
            }
        }
    }

/*
 * Draws and advances a small MIDP mini-game, keeping all of its state in static fields. updateGame
 * is a per-tick state machine, chosen by bonusCount (1, then 4, then 3), over ten cells whose bit
 * flags in cellFlags move through stages. drawCells renders those cells from the same flags.
 * drawScene renders a second scene of items whose kind and placement bits live in cellStates, and
 * armItem, completeItem and assignSlots move those items between rows and two slots. All drawing
 * goes through drawSprite or drawIconFrame, which clip to a frame and offset the whole sheet.
 * Arrays and images are read without null checks, and updateGame or drawTimer end the round by
 * setting finished.
 */
   private static void drawScene(Graphics graphics) {
      // One icon is drawn for each unit left before countdown reaches configTable[17]; a zero or
      // negative count draws none. Icon x is 2 + i*33/2 with integer division, so icons sit at 2,
      // 18, 35, 51, alternating 16 and 17 pixels apart.
      int iconCount = configTable[17] - countdown;

      for (int i = 0; i < iconCount; ++i) {
         graphics.setClip(2 + i * 33 / 2, 4, 11, 9);
         // The sheet is placed so the 11x9 clip shows the region starting at (107, 44): 2+p minus
         // (3+p-108) is 107, and 4 minus -40 is 44.
         Gfx.drawImage(graphics, spriteSheet, 3 + i * 33 / 2 - 108, -40, 0);
      }

      drawSprite(
         graphics, cursorImage, 4, (GameMenu.screenHeight >> 1) - 35, 69, 35, 93, 0, 0, false
      );
      drawSprite(
         graphics,
         cursorImage,
         10,
         (GameMenu.screenHeight >> 1) - 35 + 5,
         56,
         24,
         93,
         35,
         0,
         false
      );
      drawSprite(
         graphics, cursorImage, 4, (GameMenu.screenHeight >> 1) + 2, 69, 35, 93, 0, 0, false
      );
      if (animating2) {
         Gfx.drawImage(
            graphics,
            cardImage,
            28,
            GameMenu.screenHeight / 2 + 2 + 17 - 3,
            0
         );
         Gfx.drawImage(
            graphics,
            cardImage,
            38,
            GameMenu.screenHeight / 2 + 2 + 17,
            0
         );
         Gfx.drawImage(
            graphics,
            cardImage,
            38,
            GameMenu.screenHeight / 2 + 2 + 17 - 7,
            0
         );
         Gfx.drawImage(
            graphics,
            cardImage,
            18,
            GameMenu.screenHeight / 2 + 2 + 17,
            0
         );
         Gfx.drawImage(
            graphics,
            cardImage,
            18,
            GameMenu.screenHeight / 2 + 2 + 17 - 7,
            0
         );
      }

      drawSprite(
         graphics,
         cursorImage,
         10,
         (GameMenu.screenHeight >> 1) + 2 + 5,
         56,
         24,
         93,
         35,
         0,
         false
      );
      // The shift binds after the subtraction, so this is (layoutHeight-82)/2 for layoutHeight of
      // at least 82; with layoutHeight 200 this frame's top is 59+42-48+8 = 61.
      drawSprite(
         graphics,
         borderImage,
         110,
         (GameMenu.layoutHeight - 82 >> 1) + 42 - 48 + 8,
         82,
         48,
         0,
         35,
         0,
         false
      );
      drawSprite(
         graphics,
         borderImage,
         98,
         (GameMenu.layoutHeight - 82 >> 1) + 42 - 35 - 48 + 8 + 12,
         106,
         35,
         0,
         0,
         0,
         false
      );
      drawSprite(
         graphics,
         spriteSheet,
         114,
         (GameMenu.layoutHeight - 82 >> 1) + 42 - 24 - 48 + 8 + 12 - 3,
         74,
         24,
         72,
         0,
         0,
         false
      );
      // Same base as the next sections; with layoutHeight 200 it is 58.
      int sparkleBaseY = (GameMenu.layoutHeight - 82) / 2
         + 42
         - 12
         - 48
         + 8
         + 12
         - 3;

      // two sparkles at random points around the base, replaced once their animation ends
      for (int i = 0; i < 2; ++i) {
         // An x of 0 marks a free sparkle; a new one gets a radius of 0 to 4 and an angle of 0 to
         // 358, turned into offsets around x 151 and sparkleBaseY by getOffsetX and getOffsetY.
         if (cellFlags[i] == 0) {
            int radius = Math.abs(GameMenu.random.nextInt()) % 5;
            int angle = Math.abs(GameMenu.random.nextInt()) % 359;
            cellFlags[i] = 151 + getOffsetX(angle, radius);
            cellLevels[i] = sparkleBaseY + getOffsetY(angle, radius);
         }

         drawSprite(
            graphics,
            overlayImage,
            cellFlags[i],
            cellLevels[i],
            6,
            7,
            stage * 6,
            0,
            0,
            false
         );
         // animTick and stage are shared by both sparkles and persist between calls, so the frame
         // (source x 0, 6, 12) advances on every third pass. When stage reaches 3, the sparkle
         // being handled is cleared and respawns on the next call.
         if (animTick == 2) {
            ++stage;
            animTick = 0;
         } else {
            ++animTick;
         }

         if (stage == 3) {
            stage = 0;
            cellFlags[i] = 0;
            cellLevels[i] = 0;
         }
      }

      for (int i = 0; i < lives; ++i) {
         // The kind is 1-based, since kind-1 indexes spriteSrcX and spriteSrcY; a kind of 0 would
         // index -1 and throw.
         int kind = cellStates[i] & 7;
         // Bit 8 is the upper row, drawn at 38+dxs and half the screen height minus 17 plus dys.
         if ((cellStates[i] & 8) != 0) {
            int x = 38 + dxs[i];
            int y = (GameMenu.screenHeight >> 1) - 17 + dys[i];
            drawSprite(graphics, spriteSheet, x, y, 36, 24, spriteSrcX[kind - 1], spriteSrcY[kind - 1], 0, false);
            // The 14x20 second frame is shifted 9 pixels left for the item in slot 0, 9 right for
            // slot 1, and by altSpriteH for the rest.
            int offset = auxTableO[0] == i ? -9 : (auxTableO[1] == i ? 9 : altSpriteH[i]);
            drawSprite(graphics, spriteSheet, x + 11 + offset, y - 10, 14, 20, altSpriteSrcX[i], 24, 0, false);
         }
      }

      for (int i = 0; i < lives; ++i) {
         // Bit 256 marks an item falling from startY; actionCount is shared and grows by 2 for
         // each falling item drawn. With layoutHeight 200, startY is 38 and limitY 58, so the drop
         // passes the limit once actionCount reaches 22. The item is then switched from bit 256 to
         // bit 32, where assignSlots can pick it up.
         if ((cellStates[i] & 256) != 0) {
            int kind = cellStates[i] & 7;
            int limitY = (GameMenu.layoutHeight - 82 >> 1)
               + 42
               - 12
               - 48
               + 8
               + 12
               - 3;
            int startY = (GameMenu.layoutHeight - 82 >> 1)
               + 42
               - 35
               - 48
               + 8
               + 12;
            int y = startY + actionCount;
            actionCount += 2;
            if (y > limitY) {
               cellStates[i] &= -257;
               cellStates[i] |= 32;
            }

            // Both clips together hide the sprite below limitY, so the item seems to sink out of
            // view at the base line.
            graphics.setClip(0, 0, GameMenu.layoutWidth, limitY);
            drawSprite(graphics, spriteSheet, 133, y, 36, 24, spriteSrcX[kind - 1], spriteSrcY[kind - 1], 0, true);
         }
      }

      for (int i = 0; i < lives; ++i) {
         int kind = cellStates[i] & 7;
         int x;
         int y;
         // Bit 64 places the item in slot 0 at x 121 and bit 128 in slot 1 at x 145, both 16
         // pixels above the base; items with neither are skipped.
         if ((cellStates[i] & 64) != 0) {
            int baseY = (GameMenu.layoutHeight - 82 >> 1)
               + 42
               - 12
               - 48
               + 8
               + 12
               - 3;
            x = 121;
            y = baseY - 16;
         } else {
            if ((cellStates[i] & 128) == 0) {
               continue;
            }

            int baseY = (GameMenu.layoutHeight - 82 >> 1)
               + 42
               - 12
               - 48
               + 8
               + 12
               - 3;
            x = 145;
            y = baseY - 16;
         }

         drawSprite(graphics, spriteSheet, x, y, 36, 24, spriteSrcX[kind - 1], spriteSrcY[kind - 1], 0, false);
         // Only kinds below 5 get the second frame, the same kinds that completeItem accepts.
         if (kind < 5
            && ((cellStates[i] & 8) != 0 || (cellStates[i] & 64) != 0 || (cellStates[i] & 128) != 0)) {
            int offset = auxTableO[0] == i ? -9 : (auxTableO[1] == i ? 9 : altSpriteH[i]);
            drawSprite(graphics, spriteSheet, x + 11 + offset, y - 10, 14, 20, altSpriteSrcX[i], 24, 0, false);
         }
      }

      for (int i = 0; i < lives; ++i) {
         int kind = cellStates[i] & 7;
         // Bit 16 marks a completed item, drawn in the lower row at half the screen height plus
         // 19.
         if ((cellStates[i] & 16) != 0) {
            int x = 38 + dxs[i];
            int y = (GameMenu.screenHeight >> 1) + 2 + 17 + dys[i];
            drawSprite(graphics, spriteSheet, x, y, 36, 24, spriteSrcX[kind - 1], spriteSrcY[kind - 1], 0, false);
            int offset = auxTableO[0] == i ? -9 : (auxTableO[1] == i ? 9 : altSpriteH[i]);
            drawSprite(graphics, spriteSheet, x + 11 + offset, y - 10, 14, 20, altSpriteSrcX[i], 24, 0, false);
         }
      }

      drawSpinIcons(graphics, panelImage, 12, 6);
   }

   private static void armItem(int index) {
      // Moves the item from the upper row (bit 8) to falling (bit 256). Resetting the shared
      // actionCount restarts the drop at startY, and auxTableN gets 0 to 49.
      cellStates[index] &= -9;
      cellStates[index] |= 256;
      actionCount = 0;
      auxTableN[index] = Math.abs(GameMenu.random.nextInt()) % 50;
   }

   private static void completeItem(int index) {
      // Kinds 5 and up are ignored. Kind 3 counts toward bonusCount, and the countdown step
      // removes one icon from the top row of drawScene.
      if ((cellStates[index] & 7) >= 5) {
         return;
      }

      if ((cellStates[index] & 7) == 3) {
         ++bonusCount;
      }

      ++countdown;
      animating2 = true;
      // The slot bits 128 and 64 are cleared and bit 16 set, so the item moves to the lower row; a
      // slot it held is freed and refilled at once.
      cellStates[index] &= -129;
      cellStates[index] &= -65;
      cellStates[index] |= 16;
      if (auxTableO[0] == index) {
         auxTableO[0] = -1;
         assignSlots();
      }

      if (auxTableO[1] == index) {
         auxTableO[1] = -1;
         assignSlots();
      }
   }

   // moves waiting items into the two free slots
   private static void assignSlots() {
      // Only the first configTable[17] items are scanned, in index order; waiting items beyond the
      // two free slots stay at bit 32.
      for (int i = 0; i < configTable[17]; ++i) {
         if ((cellStates[i] & 32) != 0) {
            if (auxTableO[0] == -1) {
               // Clearing bit 1 and setting bit 2 of the kind changes kind 1 or 3 to 2; auxTableN
               // is then set to 50.
               cellStates[i] &= -2;
               cellStates[i] |= 2;
               cellStates[i] &= -33;
               cellStates[i] |= 64;
               auxTableN[i] = 50;
               auxTableO[0] = i;
            } else if (auxTableO[1] == -1) {
               cellStates[i] &= -2;
               cellStates[i] |= 2;
               cellStates[i] &= -33;
               cellStates[i] |= 128;
               auxTableN[i] = 50;
               auxTableO[1] = i;
            }
         }
      }
   }

   private static void updateGame() {
      if (!finished) {
         // Ends the round once ten cells have been counted in actionCount; each later call does
         // nothing until finished is cleared.
         if (actionCount == 10) {
            finished = true;
         } else {
            ++countdown;
            ++level;
            // Every 50 ticks, and separately every 73 ticks via level, spawnSmoke gets a spot at a
            // random radius of 0 to 44 and angle of 0 to 358 from the base point.
            if (countdown == 50) {
               int radius = Math.abs(GameMenu.random.nextInt()) % 45;
               int angle = Math.abs(GameMenu.random.nextInt()) % 359;
               int offsetX = getOffsetX(angle, radius);
               int offsetY = getOffsetY(angle, radius);
               spawnSmoke(offsetX + 100 - 17, (GameMenu.screenHeight - 94 >> 1) + 42 + offsetY - 17, 1, activeCount);
               countdown = 0;
            }

            if (level == 73) {
               int radius = Math.abs(GameMenu.random.nextInt()) % 45;
               int angle = Math.abs(GameMenu.random.nextInt()) % 359;
               int offsetX = getOffsetX(angle, radius);
               int offsetY = getOffsetY(angle, radius);
               spawnSmoke(offsetX + 100 - 17, (GameMenu.screenHeight - 94 >> 1) + 42 + offsetY - 17, 1, activeCount);
               level = 0;
            }

            // In mode 1, while input bit 4 is held, every fifth tick advances the current cell by
            // one stage: 1 to 2, 4, 8 and 16. The first fifth tick after a press only sets counter
            // to 1, which drawCells shows as a bigger bubble.
            if (bonusCount == 1) {
               if ((GameKeys.keyState & 4) != 0) {
                  ++animTick;
                  if (animTick == 5) {
                     animTick = 0;
                     if (counter == 0) {
                        ++counter;
                        return;
                     }

                     if ((cellFlags[phase] & 1) != 0) {
                        cellFlags[phase] &= -2;
                        cellFlags[phase] |= 2;
                        return;
                     }

                     if ((cellFlags[phase] & 2) != 0) {
                        cellFlags[phase] &= -3;
                        cellFlags[phase] |= 4;
                        return;
                     }

                     if ((cellFlags[phase] & 4) != 0) {
                        cellFlags[phase] &= -5;
                        cellFlags[phase] |= 8;
                        return;
                     }

                     if ((cellFlags[phase] & 8) != 0) {
                        cellFlags[phase] &= -9;
                        cellFlags[phase] |= 16;
                        return;
                     }
                  }
               } else {
                  // On release the counter resets, and phase moves to the next cell unless the
                  // current one still has bit 1, meaning it was never advanced.
                  counter = 0;
                  if ((cellFlags[phase] & 1) == 0) {
                     ++phase;
                  }

                  // After all ten cells, every cell that did not stop at stage 8 gets the 8192
                  // marker and is counted. Mode 4 then starts on the first cell with bit 8.
                  if (phase == 10) {
                     bonusCount = 4;

                     for (int i = 0; i < 10; ++i) {
                        if ((cellFlags[i] & 8) == 0) {
                           cellFlags[i] |= 8192;
                           ++actionCount;
                        }
                     }

                     angleOffset = findCellWithFlag(angleOffset, 8);
                     stage = 48;
                  }
               }
            } else if (bonusCount == 4) {
               GameMenu.messageFlags = 0L;
               // stage falls by 5 each tick from 48 (48, 43 … 8, 3); drawCells draws the marker at
               // y minus stage, so it drops onto the cell. At 3 the cell changes from 8 to 32 and
               // the next bit-8 cell follows. When none remains, mode 3 starts at the first bit-32
               // cell.
               if (stage >= 5) {
                  stage -= 5;
               } else {
                  stage = 0;
                  cellFlags[angleOffset] &= -9;
                  cellFlags[angleOffset] |= 32;
                  angleOffset = findCellWithFlag(angleOffset, 8);
                  stage = 48;
                  if (angleOffset == -1) {
                     bonusCount = 3;
                     phase = findCellWithFlag(0, 32);
                  }
               }
            } else if (bonusCount == 3) {
               GameMenu.messageFlags = 2097152L;
               // The second assignment wins, so messageFlags ends with both bits set.
               GameMenu.messageFlags = 2097152L | 4194304L;
               // Every fourth tick the phase cell steps 512, 1024, 2048, 4096, and bit 256 is
               // cleared on the last step; phase is not moved in this mode.
               if (delayCounter == 3) {
                  delayCounter = 0;
                  if ((cellFlags[phase] & 512) != 0) {
                     cellFlags[phase] &= -513;
                     cellFlags[phase] |= 1024;
                  } else if ((cellFlags[phase] & 1024) != 0) {
                     cellFlags[phase] &= -1025;
                     cellFlags[phase] |= 2048;
                  } else if ((cellFlags[phase] & 2048) != 0) {
                     cellFlags[phase] &= -2049;
                     cellFlags[phase] |= 4096;
                     cellFlags[phase] &= -257;
                  }
               } else {
                  ++delayCounter;
               }

               // While any cell has bit 32, every 41st tick a random one of them moves to 64 and
               // gains 256. The retry loop ends because at least one such cell exists.
               if (findCellWithFlag(0, 32) >= 0) {
                  if (finishTimer == 40) {
                     finishTimer = 0;
                     int picked;

                     do {
                        picked = Math.abs(GameMenu.random.nextInt()) % 10;
                     } while ((cellFlags[picked] & 32) == 0);

                     cellFlags[picked] &= -33;
                     cellFlags[picked] |= 64;
                     cellFlags[picked] |= 256;
                  } else {
                     ++finishTimer;
                  }
               }

               for (int i = 0; i < 10; ++i) {
                  if ((cellFlags[i] & 64) != 0) {
                     ++dxs[i];
                  }

                  // A moving cell's dxs rises by 1 per tick; at 40 it becomes 128 with the 8192
                  // marker. This check repeats on later ticks but sets the same bits each time.
                  if (dxs[i] == 40) {
                     cellFlags[i] &= -65;
                     cellFlags[i] |= 128;
                     cellFlags[i] |= 8192;
                     cellFlags[i] &= -257;
                  }
               }

               // finishTimer was reset by the last pick, so the round ends 41 ticks after no cell
               // is waiting or moving.
               if (findCellWithFlag(0, 32) == -1 && findCellWithFlag(0, 64) == -1) {
                  if (finishTimer == 40) {
                     finished = true;
                  } else {
                     ++finishTimer;
                  }
               }
            }
         }
      }
   }

   private static void drawCells(Graphics graphics) {
      // The 168x94 panel is centred vertically, and every cell layer below is offset from its top.
      drawSprite(graphics, panelImage, 0, GameMenu.screenHeight - 94 >> 1, 168, 94, 0, 0, 0, false);

      for (int i = 0; i < 10; ++i) {
         int x = cellLevels[i];
         int y = cellStates[i];
         // Each layer draws at most one frame: the stage (2, 4, 8, 16), then 32, 64 or 128, then
         // the 256 overlay, then 512 to 4096, then 8192.
         if ((cellFlags[i] & 2) != 0) {
            drawSprite(graphics, panelImage, x + 1, (GameMenu.screenHeight - 94 >> 1) + y + 13 - 5, 15, 5, 121, 101, 0, false
            );
         } else if ((cellFlags[i] & 4) != 0) {
            drawSprite(graphics, panelImage, x + 1, (GameMenu.screenHeight - 94 >> 1) + y + 13 - 7, 15, 7, 121, 94, 0, false
            );
         } else if ((cellFlags[i] & 8) != 0) {
            drawSprite(graphics, panelImage, x, (GameMenu.screenHeight - 94 >> 1) + y, 18, 13, 103, 94, 0, false
            );
         } else if ((cellFlags[i] & 16) != 0) {
            drawSprite(graphics, panelImage, x - 2, (GameMenu.screenHeight - 94 >> 1) + y - 1, 23, 15, 47, 122, 0, false);
         }

         if ((cellFlags[i] & 32) != 0) {
            drawSprite(graphics, panelImage, x, (GameMenu.screenHeight - 94 >> 1) + y, 20, 17, 0, 138, 0, false);
         } else if ((cellFlags[i] & 64) != 0) {
            drawSprite(graphics, panelImage, x, (GameMenu.screenHeight - 94 >> 1) + y, 20, 17, 20, 138, 0, false);
         } else if ((cellFlags[i] & 128) != 0) {
            drawSprite(graphics, panelImage, x, (GameMenu.screenHeight - 94 >> 1) + y, 20, 17, 40, 138, 0, false);
         }

         if ((cellFlags[i] & 256) != 0) {
            drawSprite(graphics, panelImage, x - 1, (GameMenu.screenHeight - 94 >> 1) + y - 1, 20, 15, 103, 107, 0, false
            );
         }

         if ((cellFlags[i] & 512) != 0) {
            drawSprite(graphics, panelImage, x, (GameMenu.screenHeight - 94 >> 1) + y, 18, 13, 136, 94, 0, false);
         } else if ((cellFlags[i] & 1024) != 0) {
            drawSprite(graphics, panelImage, x, (GameMenu.screenHeight - 94 >> 1) + y, 15, 14, 154, 94, 0, false);
         } else if ((cellFlags[i] & 2048) != 0) {
            drawSprite(graphics, panelImage, x, (GameMenu.screenHeight - 94 >> 1) + y, 14, 13, 70, 122, 0, false);
         } else if ((cellFlags[i] & 4096) != 0) {
            drawSprite(graphics, panelImage, x, (GameMenu.screenHeight - 94 >> 1) + y - 1, 18, 14, 60, 138, 0, false);
         }

         if ((cellFlags[i] & 8192) != 0) {
            drawSprite(graphics, panelImage, x, (GameMenu.screenHeight - 94 >> 1) + y - 2, 17, 17, 86, 94, 0, false);
         }

         // The phase cell gets a pointer in mode 3, or a bubble in mode 1 that grows once counter
         // is non-zero.
         if (phase == i) {
            if (bonusCount == 3) {
               drawSprite(graphics, panelImage, x + 3, (GameMenu.screenHeight - 94 >> 1) + y - 12, 12, 12, 78, 135, 0, false);
            } else if (bonusCount == 1) {
               int bubbleY = (GameMenu.screenHeight - 94 >> 1) + y;
               int bubbleX = x;
               if (counter == 0) {
                  drawSprite(graphics, panelImage, bubbleX + 9, bubbleY - 48, 39, 28, 47, 94, 0, false);
               } else {
                  drawSprite(graphics, panelImage, bubbleX + 9, bubbleY - 48, 47, 44, 0, 94, 0, false);
                  drawSprite(graphics, panelImage, bubbleX + 9, bubbleY - 48 + 44, 5, 14, 90, 134, 0, false);
               }
            }
         }

         if (bonusCount == 4 && angleOffset == i) {
            drawSprite(graphics, panelImage, x + 4, (GameMenu.screenHeight - 94 >> 1) + y - stage, 10, 6, 86, 111, 0, false);
         }
      }

      drawSmoke(graphics);
   }

   private static int findCellWithFlag(int start, int flag) {
      // Returns the first index from start up to 9 whose flags share a bit with flag, or -1; a
      // start of 10 or more gives -1.
      for (int i = start; i < 10; ++i) {
         if ((cellFlags[i] & flag) != 0) {
            return i;
         }
      }

      return -1;
   }

   // draws the part of the image at (srcX, srcY) into the given rectangle
   private static void drawSprite(
      Graphics graphics, Image image, int x, int y, int width, int height, int srcX, int srcY, int transform, boolean intersectClip
   ) {
      // clipRect narrows the clip the caller set, while setClip replaces it. The image is offset
      // so that source pixel (srcX, srcY) lands at (x, y).
      if (intersectClip) {
         graphics.clipRect(x, y, width, height);
      } else {
         graphics.setClip(x, y, width, height);
      }

      Gfx.drawImage(graphics, image, x - srcX, y - srcY, 0);
   }

   private static void drawIconFrame(Graphics graphics, int frame, int x, int y, int anchor) {
      int srcX = 0;
      int srcY = 0;
      int width = 0;
      int height = 0;
      // Frames outside 0 to 11 leave width and height at 0, so the clip is empty and nothing
      // shows.
      switch(frame) {
         case 0:
            srcX = 0;
            srcY = 0;
            width = 12;
            height = 48;
            break;
         case 1:
            srcX = 12;
            srcY = 0;
            width = 12;
            height = 48;
            break;
         case 2:
            srcX = 24;
            srcY = 0;
            width = 12;
            height = 48;
            break;
         case 3:
            srcX = 36;
            srcY = 28;
            width = 48;
            height = 12;
            break;
         case 4:
            srcX = 36;
            srcY = 0;
            width = 48;
            height = 12;
            break;
         case 5:
            srcX = 36;
            srcY = 40;
            width = 35;
            height = 16;
            break;
         case 6:
            srcX = 36;
            srcY = 12;
            width = 35;
            height = 16;
            break;
         case 7:
            srcX = 71;
            srcY = 12;
            width = 12;
            height = 12;
            break;
         case 8:
            srcX = 12;
            srcY = 60;
            width = 12;
            height = 12;
            break;
         case 9:
            srcX = 0;
            srcY = 60;
            width = 12;
            height = 12;
            break;
         case 10:
            srcX = 12;
            srcY = 48;
            width = 12;
            height = 12;
            break;
         case 11:
            srcX = 0;
            srcY = 48;
            width = 12;
            height = 12;
            break;
         default:
            break;
      }

      // anchor bits: 16 = horizontal centre, 32 = right, 2 = vertical centre, 4 = bottom
      int shiftX = 0;
      int shiftY = 0;
      if ((anchor & 16) > 0) {
         shiftX = width / 2;
      } else if ((anchor & 32) > 0) {
         shiftX = width;
      }

      if ((anchor & 2) > 0) {
         shiftY = height / 2;
      } else if ((anchor & 4) > 0) {
         shiftY = height;
      }

      // For example, frame 3 (48x12) with anchor 16|2 at (100, 50) clips and draws its frame at
      // (76, 44).
      graphics.setClip(x - shiftX, y - shiftY, width, height);
      Gfx.drawImage(graphics, arrowsImage, x - shiftX - srcX, y - shiftY - srcY, 0);
   }

   private static void drawTimer(Graphics graphics) {
      // The count is right-aligned at the top edge, using the font's width for the text.
      String text = new StringBuffer().append("").append(secondsLeft).append(" SEC").toString();
      graphics.setClip(0, 0, GameMenu.screenWidth, GameMenu.screenHeight);
      Gfx.drawString(
         graphics,
         text,
         GameMenu.layoutWidth - Gfx.stringWidth(Gfx.getFont(graphics), text),
         1,
         0
      );
      // On levels 2 and 10, reaching zero with phase bit 2 set first changes phase to 4. 4 has bit
      // 2 clear, so the next call ends the round. Level 10 also vibrates once through
      // Effects.vibrate(200) when it ends, and every other level ends as soon as the count
      // reaches zero.
      if (GameMenu.currentMinigame == 2) {
         if (secondsLeft <= 0) {
            if ((phase & 2) != 0) {
               phase = 4;
            } else {
               finished = true;
            }
         }
      } else if (GameMenu.currentMinigame == 10) {
         if (secondsLeft <= 0) {
            if ((phase & 2) != 0) {
               phase = 4;
            } else if (!finished) {
               finished = true;
               Effects.vibrate(200);
            }
         }
      } else if (secondsLeft <= 0) {
         finished = true;
      }
   }

/*
 * Loads and caches the pictures each cooking minigame stage needs, animates puffs of smoke and a
 * ring of pulsing icons, places a sprite on a circle by angle, and drops the cached images and
 * tables so memory can be reclaimed. Images live in a fixed set of shared static slots that every
 * stage fills differently, so loadLevelImages must follow freeImages when the stage changes. The
 * smoke code must start with initSmokeEffect; after that, spawnSmoke fills free particle slots and
 * each drawSmoke call both draws and advances them. The spin icons take their anchor from
 * setOrigin and their animation phase from a counter that setOrigin resets.
 */
// Image loading for each minigame stage, the smoke and spin animation helpers, and the routines that
// release cached tables and images.
   /**
    * Once finished is set, the countdown stops; otherwise secondsLeft drops by one on every 16th
    * call, so 48 calls cost three seconds.
    */
   private static void tickFrame() {
      if (finished)
         return;
      frameTimer++;
      if (frameTimer == 16) {
         frameTimer = 0;
         secondsLeft--;
      }
   }

   /**
    * Resetting spinTick restarts the icon pulse at its first frame for the new anchor.
    */
   private static void setOrigin(int x, int y) {
      originX = x;
      originY = y;
      spinTick = 0;
   }

   /**
    * Each call advances spinTick once, and frame becomes (spinTick / 2) % 4 with 3 folded back to
    * 1, giving the sequence 0,0,1,1,2,2,1,1 with each frame held for two calls. Bits 0 to 3 of
    * mask pick the four icon positions, which sit symmetrically around the anchor. Bits 0 and 1
    * draw from the sheet's second row of size-by-size cells and bits 2 and 3 from the first row.
    * The clip is left set to the last icon drawn, so callers must reset it before drawing anything
    * else.
    */
   private static void drawSpinIcons(Graphics g, Image img, int size, int mask) {
      int frame;
      frame = ++spinTick / 2 % 4;
      if (frame > 2)
         frame = 6 - frame - 2;
      int dx = 0, dy = 0;
      for (int i = 0; i < 4; i++) {
         if ((mask & 1 << i) > 0) {
            switch (i) {
               case 0:
                  // With size 10, icon 0's top-left corner lands at the anchor plus (-33, -7).
                  dx = -23 - size;
                  dy = 3 - size;
                  break;
               case 1:
                  dx = -9 - size;
                  dy = 17 - size;
                  break;
               case 2:
                  dx = 9;
                  dy = 17 - size;
                  break;
               case 3:
                  dx = 23;
                  dy = 3 - size;
                  break;
            }
            g.setClip(originX + dx, originY + dy, size, size);
            // Shifting the sheet left by frame * size brings column frame into the clip window.
            Gfx.drawImage(g, img, originX + dx - frame * size, originY + dy - (i < 2 ? size : 0), 0);
         }
      }
   }

   /**
    * Only the first call does any work, because smokeReady is never cleared, so max and ms passed
    * on later calls are ignored. ms is how long each smoke frame stays on screen; max is capped at
    * the 16 slots, so 20 gives 16 particles.
    */
   private static void initSmokeEffect(int max, long ms) {
      if (smokeReady)
         return;

      smokeX = new int[16];
      smokeY = new int[16];
      smokeState = new int[16];
      smokeStartTimes = new long[16];
      smokeFrameMs = ms;
      smokeCount = Math.min(16, max);

      // The smoke sheet is loaded only once and reused until freeImages drops it.
      if (smokeImage == null)
         smokeImage = Gfx.loadImage("/smoke.png");

      for (int i = 0; i < smokeCount; i++) {
         smokeX[i] = 0;
         smokeY[i] = 0;
         smokeState[i] = 0;
         smokeStartTimes[i] = 0;
      }
      smokeReady = true;
   }

   /**
    * Takes the first slot whose active bit is clear; when all smokeCount slots are busy, the puff
    * is dropped without notice. Both byte values are masked to their low 8 bits, so 300 is stored
    * as 44.
    */
   private static void spawnSmoke(int x, int y, int rise, int row) {
      if (!smokeReady)
         return;
      for (int i = 0; i < smokeCount; i++) {
         if ((smokeState[i] & 0x1000000) == 0) {
            smokeX[i] = x;
            smokeY[i] = y;
            // rise lands in bits 16 to 23, which drawSmoke reads as the rise per frame, and
            // row in bits 8 to 15, the sprite row; the frame field starts at 0.
            smokeState[i] = ((rise & 0xff) << 16) | ((row & 0xff) << 8);
            smokeStartTimes[i] = System.currentTimeMillis();
            // The active bit is set last, after the whole slot is written.
            smokeState[i] |= 0x1000000;
            return;
         }
      }
   }

   /**
    * Each call draws every active puff and then moves it up by its rise value, so the speed is in
    * pixels per draw call, not per unit of time.
    */
   private static void drawSmoke(Graphics g) {
      if (!smokeReady)
         return;
      int frame, row, speed, x, y;

      for (int i = 0; i < smokeCount; i++) {
         if ((smokeState[i] & 0x1000000) > 0) {
            frame = smokeState[i] & 0xff;
            row = smokeState[i] >> 8 & 0xff;
            speed = smokeState[i] >> 16 & 0xff;
            x = smokeX[i];
            y = smokeY[i];

            // The clip keeps out the 16-pixel strips at the top and bottom of the screen, then is
            // narrowed to one 35-pixel cell.
            g.setClip(0, 16, GameMenu.screenWidth, GameMenu.screenHeight - 32);
            g.clipRect(x, y, 35, 35);
            // With frame 2 and row 1 at (50, 100), the sheet is drawn at (-20, 65), so the clip
            // shows the sheet region from (70, 35) to (105, 70).
            Gfx.drawImage(g, smokeImage, x - frame * 35, y - row * 35, 0);

            smokeY[i] -= speed;

            // The frame advances at most once per draw, and only after smokeFrameMs ms have passed
            // since the puff appeared or last advanced. After frame 5 has expired the whole word
            // is cleared, which frees the slot, so each puff plays frames 0 to 5.
            if (System.currentTimeMillis() - smokeStartTimes[i] > smokeFrameMs) {
               if (frame == 5)
                  smokeState[i] = 0;
               else {
                  smokeState[i] &= (~0xff);
                  smokeState[i] |= (++frame & 0xff);
                  smokeStartTimes[i] = System.currentTimeMillis();
               }
            }
         }
      }
   }

   /**
    * Folds the angle into the first quadrant by mirroring, so the table is read only at indices 0
    * to 90 and must hold at least 91 entries. The result is entry * r / 32 with integer division,
    * positive for 0 to 179 and negative for 180 to 359; angles outside 0 to 359 give 0. For a =
    * 100 the index is 80 with a positive sign, and for a = 200 it is 20 with a negative sign.
    */
   private static int getOffsetX(int a, int r) {
      int m = 0;
      if (a >= 0 && a <= 89)
         m = 1 * (sinTable[a] * r / 32);
      else if (a >= 90 && a <= 179)
         m = 1 * (sinTable[90 - (a - 90)] * r / 32);
      else if (a >= 180 && a <= 269)
         m = -1 * (sinTable[a - 180] * r / 32);
      else if (a >= 270 && a <= 359)
         m = -1 * (sinTable[90 - (a - 270)] * r / 32);
      return m;
   }

   /**
    * Mirrors the angle the same way as getOffsetX but reads cosTable. The sign is negative for 0
    * to 89 and 270 to 359, so with screen y growing downward those angles point up. Angles outside
    * 0 to 359 give 0.
    */
   private static int getOffsetY(int a, int r) {
      int m = 0;
      if (a >= 0 && a <= 89)
         m = -1 * (cosTable[a] * r / 32);
      else if (a >= 90 && a <= 179)
         m = 1 * (cosTable[90 - (a - 90)] * r / 32);
      else if (a >= 180 && a <= 269)
         m = 1 * (cosTable[a - 180] * r / 32);
      else if (a >= 270 && a <= 359)
         m = -1 * (cosTable[90 - (a - 270)] * r / 32);
      return m;
   }

   private static void drawRotatedImage(Graphics g, int angle, int length, Image img, int x, int y, int frameW, int frameH,
         int frameOffsetX, int frameOffsetY) {
      int dx, dy;
      // Only one turn is removed, so this works for angles up to 719 (400 becomes 40). Negative
      // angles or angles of 720 and above fall through both offset helpers as 0 and draw at (x,
      // y).
      if (angle > 359)
         angle -= 360;

      dx = getOffsetX(angle, length);
      dy = getOffsetY(angle, length);

      // The frame is centred on the point found at the given length from (x, y), using half of
      // frameW and frameH; with frameW 20 the clip starts 10 pixels left of that point.
      g.setClip(x + dx - (frameW >> 1), y + dy - (frameH >> 1), frameW, frameH);

      // frameOffsetX and frameOffsetY select which frame of the sheet shows through the clip.
      Gfx.drawImage(g, img, x + dx - (frameW >> 1) - frameOffsetX, y + dy - (frameH >> 1) - frameOffsetY, 0);
   }

   private static boolean isActionHeld(int action) {
      // True only while the key for action is down and bit 5 (value 32) of GameKeys.keyState is
      // clear.
      if (GameKeys.isFire(action) && (GameKeys.keyState & 32) == 0)
         return true;
      return false;
   }

   /**
    * Each slot is loaded only when it is empty, so a slot still filled from an earlier stage keeps
    * that stage's image; call freeImages before loading a different stage. Stage numbers outside 0
    * to 18 load nothing. The same file can fill different slots in different stages; flame2.png,
    * for example, goes to borderImage in stage 3 and to overlayImage in stage 13.
    */
   static void loadLevelImages(int stage) {
      switch (stage) {
         case 0:
            if (panelImage == null) panelImage = Gfx.loadImage("/mg1_eggs.png");
            if (spriteSheet == null) spriteSheet = Gfx.loadImage("/mg1_handBowl.png");
            if (arrowsImage == null) arrowsImage = Gfx.loadImage("/mgArrows.png");
            break;
         case 1:
            if (panelImage == null) panelImage = Gfx.loadImage("/bowl.png");
            if (spriteSheet == null) spriteSheet = Gfx.loadImage("/mg2_beatEggs.png");
            if (arrowsImage == null) arrowsImage = Gfx.loadImage("/mgArrows.png");
            break;
         case 2:
            if (panelImage == null) panelImage = Gfx.loadImage("/bowl.png");
            if (spriteSheet == null) spriteSheet = Gfx.loadImage("/mg3_ingredients.png");
            if (backImage == null) backImage = Gfx.loadImage("/cursorBig.png");
            if (backgroundImage == null) backgroundImage = Gfx.loadImage("/keyIcons.png");
            break;
         case 3:
            if (panelImage == null) panelImage = Gfx.loadImage("/mg4_pan.png");
            if (spriteSheet == null) spriteSheet = Gfx.loadImage("/mg4_egg.png");
            if (backImage == null) backImage = Gfx.loadImage("/mg4_roll1.png");
            if (backgroundImage == null) backgroundImage = Gfx.loadImage("/mg4_roll2.png");
            if (cursorImage == null) cursorImage = Gfx.loadImage("/mg4_roll3.png");
            if (aidImage == null) aidImage = Gfx.loadImage("/adjuster.png");
            if (borderImage == null) borderImage = Gfx.loadImage("/flame2.png");
            if (cardImage == null) cardImage = Gfx.loadImage("/flame1.png");
            if (overlayImage == null) overlayImage = Gfx.loadImage("/flame0.png");
            if (arrowsImage == null) arrowsImage = Gfx.loadImage("/mgArrows.png");
            break;
         case 4:
            if (panelImage == null) panelImage = Gfx.loadImage("/mg5_onion.png");
            if (arrowsImage == null) arrowsImage = Gfx.loadImage("/mgArrows.png");
            break;
         case 5:
            if (panelImage == null) panelImage = Gfx.loadImage("/mg6_onion.png");
            if (spriteSheet == null) spriteSheet = Gfx.loadImage("/mg6_hand.png");
            break;
         case 6:
            if (panelImage == null) panelImage = Gfx.loadImage("/bowl.png");
            if (spriteSheet == null) spriteSheet = Gfx.loadImage("/mg7_mazeru.png");
            if (arrowsImage == null) arrowsImage = Gfx.loadImage("/mgArrows.png");
            break;
         case 7:
            if (spriteSheet == null) spriteSheet = Gfx.loadImage("/mg8_fat.png");
            if (backImage == null) backImage = Gfx.loadImage("/mg8_pan1.png");
            if (backgroundImage == null) backgroundImage = Gfx.loadImage("/mg8_bubbles.png");
            if (cursorImage == null) cursorImage = Gfx.loadImage("/mg8_butter0.png");
            if (borderImage == null) borderImage = Gfx.loadImage("/mg8_butter1.png");
            break;
         case 8:
            // Onion variants are the same image recoloured with palette pairs read from mg9.bin.
            byte[] byteData = Gfx.loadBytes("/mg9.bin");
            // Eight palette entries of six values each: three taken from the base block at bytes 0
            // to 23, then three from one variant block. The variant blocks start at bytes 24, 48,
            // 72 and 96, so the file must hold at least 120 bytes.
            short[] palette = new short[4 * 12];
            if (cursorImage == null) cursorImage = Gfx.loadImage("/mg9_onions_one.png");
            if (borderImage == null) {
               // For i = 2, entries 12 to 14 get bytes 6 to 8 and entries 15 to 17 get bytes 30 to
               // 32.
               for (int i = 0; i < palette.length / 6; i++) {
                  palette[i * 6] = byteData[i * 3];
                  palette[i * 6 + 1] = byteData[i * 3 + 1];
                  palette[i * 6 + 2] = byteData[i * 3 + 2];
                  palette[i * 6 + 3] = byteData[i * 3 + 24];
                  palette[i * 6 + 4] = byteData[i * 3 + 25];
                  palette[i * 6 + 5] = byteData[i * 3 + 26];
               }
               // The same buffer is refilled before each variant, so each loadPaletteImage call
               // sees only its own block.
               borderImage = Gfx.loadPaletteImage("/mg9_onions_one.png", palette);
            }
            if (cardImage == null) {
               for (int i = 0; i < palette.length / 6; i++) {
                  palette[i * 6] = byteData[i * 3];
                  palette[i * 6 + 1] = byteData[i * 3 + 1];
                  palette[i * 6 + 2] = byteData[i * 3 + 2];
                  palette[i * 6 + 3] = byteData[i * 3 + 48];
                  palette[i * 6 + 4] = byteData[i * 3 + 49];
                  palette[i * 6 + 5] = byteData[i * 3 + 50];
               }
               cardImage = Gfx.loadPaletteImage("/mg9_onions_one.png", palette);
            }
            if (overlayImage == null) {
               for (int i = 0; i < palette.length / 6; i++) {
                  palette[i * 6] = byteData[i * 3];
                  palette[i * 6 + 1] = byteData[i * 3 + 1];
                  palette[i * 6 + 2] = byteData[i * 3 + 2];
                  palette[i * 6 + 3] = byteData[i * 3 + 72];
                  palette[i * 6 + 4] = byteData[i * 3 + 73];
                  palette[i * 6 + 5] = byteData[i * 3 + 74];
               }
               overlayImage = Gfx.loadPaletteImage("/mg9_onions_one.png", palette);
            }
            if (aidImage == null) {
               for (int i = 0; i < palette.length / 6; i++) {
                  palette[i * 6] = byteData[i * 3];
                  palette[i * 6 + 1] = byteData[i * 3 + 1];
                  palette[i * 6 + 2] = byteData[i * 3 + 2];
                  palette[i * 6 + 3] = byteData[i * 3 + 96];
                  palette[i * 6 + 4] = byteData[i * 3 + 97];
                  palette[i * 6 + 5] = byteData[i * 3 + 98];
               }
               aidImage = Gfx.loadPaletteImage("/mg9_onions_one.png", palette);
            }
            if (panelImage == null) panelImage = Gfx.loadImage("/mg9_onion.png");
            if (spriteSheet == null) spriteSheet = Gfx.loadImage("/mg8_pan0.png");
            if (backImage == null) backImage = Gfx.loadImage("/mg9_fat.png");
            break;
         case 9:
            if (panelImage == null) panelImage = Gfx.loadImage("/mg10_pan.png");
            if (spriteSheet == null) spriteSheet = Gfx.loadImage("/mg10_spices0.png");
            if (backImage == null) backImage = Gfx.loadImage("/mg10_spices1.png");
            if (backgroundImage == null) backgroundImage = Gfx.loadImage("/mg10_rice0.png");
            if (cursorImage == null) cursorImage = Gfx.loadImage("/mg10_rice1.png");
            if (borderImage == null) borderImage = Gfx.loadImage("/mg10_rice2.png");
            if (cardImage == null) cardImage = Gfx.loadImage("/mg10_rice3.png");
            if (overlayImage == null) overlayImage = Gfx.loadImage("/mg10_fat.png");
            if (aidImage == null) aidImage = Gfx.loadImage("/flame2.png");
            if (arrowsImage == null) arrowsImage = Gfx.loadImage("/mgArrows.png");
            break;
         case 10:
            if (panelImage == null) panelImage = Gfx.loadImage("/bowl.png");
            if (spriteSheet == null) spriteSheet = Gfx.loadImage("/mg11_ingredients.png");
            if (backImage == null) backImage = Gfx.loadImage("/cursorBig.png");
            if (backgroundImage == null) backgroundImage = Gfx.loadImage("/keyIcons.png");
            break;
         case 11:
            if (panelImage == null) panelImage = Gfx.loadImage("/bowl.png");
            if (spriteSheet == null) spriteSheet = Gfx.loadImage("/mg12_meat.png");
            if (backImage == null) backImage = Gfx.loadImage("/mg12_hands.png");
            if (backgroundImage == null) backgroundImage = Gfx.loadImage("/mg12_arm0.png");
            if (cursorImage == null) cursorImage = Gfx.loadImage("/mg12_arm1.png");
            if (borderImage == null) borderImage = Gfx.loadImage("/mg12_arrows.png");
            break;
         case 12:
            if (panelImage == null) panelImage = Gfx.loadImage("/plate0.png");
            if (spriteSheet == null) spriteSheet = Gfx.loadImage("/mg13_roulade0.png");
            if (backImage == null) backImage = Gfx.loadImage("/mg13_roulade1.png");
            if (backgroundImage == null) backgroundImage = Gfx.loadImage("/mg13_roulade2.png");
            if (cursorImage == null) cursorImage = Gfx.loadImage("/mg13_roulade3.png");
            if (borderImage == null) borderImage = Gfx.loadImage("/mg13_roulade4.png");
            if (cardImage == null) cardImage = Gfx.loadImage("/mg13_spit.png");
            if (overlayImage == null) overlayImage = Gfx.loadImage("/mg13_meat0.png");
            if (aidImage == null) aidImage = Gfx.loadImage("/mg13_meat1.png");
            if (altIconImage == null) altIconImage = Gfx.loadImage("/mg13_icon.png");
            if (arrowsImage == null) arrowsImage = Gfx.loadImage("/mgArrows.png");
            break;
         case 13:
            if (panelImage == null) panelImage = Gfx.loadImage("/mg14_potatos.png");
            if (spriteSheet == null) spriteSheet = Gfx.loadImage("/mg14_cabbage.png");
            if (backImage == null) backImage = Gfx.loadImage("/mg14_instruction.png");
            if (backgroundImage == null) backgroundImage = Gfx.loadImage("/mg14_bubble.png");
            if (cursorImage == null) cursorImage = Gfx.loadImage("/mg14_soup.png");
            if (borderImage == null) borderImage = Gfx.loadImage("/mg14_spoon.png");
            if (cardImage == null) cardImage = Gfx.loadImage("/nabe.png");
            if (arrowsImage == null) arrowsImage = Gfx.loadImage("/adjuster.png");
            if (overlayImage == null) overlayImage = Gfx.loadImage("/flame2.png");
            if (aidImage == null) aidImage = Gfx.loadImage("/flame1.png");
            if (altIconImage == null) altIconImage = Gfx.loadImage("/flame0.png");
            break;
         case 14:
            if (panelImage == null) panelImage = Gfx.loadImage("/bowl.png");
            if (spriteSheet == null) spriteSheet = Gfx.loadImage("/mg15_potatoes.png");
            break;
         case 15:
            if (panelImage == null) panelImage = Gfx.loadImage("/bowl.png");
            if (spriteSheet == null) spriteSheet = Gfx.loadImage("/mg16_hands.png");
            if (backgroundImage == null) backgroundImage = Gfx.loadImage("/mg16_shapes.png");
            if (arrowsImage == null) arrowsImage = Gfx.loadImage("/mgArrows.png");
            break;
         case 16:
            if (panelImage == null) panelImage = Gfx.loadImage("/mg17_plate.png");
            if (spriteSheet == null) spriteSheet = Gfx.loadImage("/mg17_coating1.png");
            if (backgroundImage == null) backgroundImage = Gfx.loadImage("/mg17_coating2.png");
            if (cursorImage == null) cursorImage = Gfx.loadImage("/mg2_beatEggs.png");
            if (arrowsImage == null) arrowsImage = Gfx.loadImage("/mgArrows.png");
            if (borderImage == null) borderImage = Gfx.loadImage("/bowl.png");
            if (cardImage == null) cardImage = Gfx.loadImage("/mg17_flourCrumbs.png");
            if (overlayImage == null) overlayImage = Gfx.loadImage("/mg17_flour.png");
            if (aidImage == null) aidImage = Gfx.loadImage("/mg17_crumbs.png");
            if (altIconImage == null) altIconImage = Gfx.loadImage("/mg17_icon.png");
            break;
         case 17:
            if (spriteSheet == null) spriteSheet = Gfx.loadImage("/mg18_div.png");
            if (cursorImage == null) cursorImage = Gfx.loadImage("/mg17_plate.png");
            if (borderImage == null) borderImage = Gfx.loadImage("/nabe.png");
            if (panelImage == null) panelImage = Gfx.loadImage("/flame1.png");
            if (cardImage == null) cardImage = Gfx.loadImage("/mg18_fat.png");
            if (overlayImage == null) overlayImage = Gfx.loadImage("/mg18_bubbles.png");
            break;
         case 18:
            if (panelImage == null) panelImage = Gfx.loadImage("/mg19_div.png");
            if (arrowsImage == null) arrowsImage = Gfx.loadImage("/mgArrows.png");
            break;
      }
   }

   /**
    * Clearing every slot, smokeImage included, is what lets the next loadLevelImages load fresh
    * images, because it fills only empty slots.
    */
   static void freeImages() {
      panelImage = spriteSheet = backImage = backgroundImage = cursorImage = null;
      borderImage = cardImage = overlayImage = aidImage = altIconImage = null;
      arrowsImage = null;
      smokeImage = null;
      GameMenu.collectGarbage();
   }

   /**
    * Clears the smoke tables as well as the per-level tables. smokeReady, smokeCount and the other
    * flags are left unchanged.
    */
   static void freeAllTables() {
      configTable =
            sinTable = cosTable = frameTableA = smokeX = smokeY = smokeState = null;
      smokeStartTimes = null;
      cellFlags = cellLevels = cellStates = dxs = dys = null;
      spriteSrcX = spriteSrcY = altSpriteSrcX = altSpriteH = leftHandSrcX = null;
      leftHandSrcY = leftHandOffsetX = rightHandOffsetX = null;
      auxTableN = auxTableO = shapeSrcY = shapeSrcX = shapeOffsetX = null;
      GameMenu.collectGarbage();
   }

   /**
    * Clears only the per-level tables and keeps configTable, the two angle tables, frameTableA and
    * the smoke particle arrays.
    */
   static void freeLevelTables() {
      cellFlags = cellLevels = cellStates = dxs = dys = null;
      spriteSrcX = spriteSrcY = altSpriteSrcX = altSpriteH = leftHandSrcX = null;
      leftHandSrcY = leftHandOffsetX = rightHandOffsetX = null;
      auxTableN = auxTableO = shapeSrcY = shapeSrcX = shapeOffsetX = null;
      GameMenu.collectGarbage();
   }

	/** Minigame 0 shows the slider bar. */
	static boolean showsSliderBar() {
		return GameMenu.currentMinigame == 0;
	}

	/** Minigames 6, 11 and 14 show the gauge. */
	static boolean showsGauge() {
		return GameMenu.currentMinigame == 6 || GameMenu.currentMinigame == 11 || GameMenu.currentMinigame == 14;
	}

	/** Minigames 3 and 13 show the note track. */
	static boolean showsNoteTrack() {
		return GameMenu.currentMinigame == 3 || GameMenu.currentMinigame == 13;
	}

	/** Holds the board from the level start until the countdown ends. */
	static void setBusy(boolean busy) {
		airborne = busy;
	}

	static boolean isBusy() {
		return airborne;
	}

	/** Minigame 0's hit: the throw holds the board until it ends. */
	static void setLocked(boolean locked) {
		airborne = locked;
	}

	static void redraw() {
		GameMenu.needsRedraw = true;
	}

	/** Clears the last attempt's result before a retry. */
	static void nextRound() {
		activeFlags = 0;
		counter = 0;
		dirty = false;
		airborne = false;
	}

	/**
	 * Starts the current minigame: at level entry, at the countdown, on a retry and when the
	 * tutorial demo restarts. Sets every table and value the minigame reads before it writes it.
	 */
	static void advance() {
		finished = false;
		activeFlags = 0;
		if (sinTable == null) {
			sinTable = new int[91];
			cosTable = new int[91];
			for (int i = 0; i <= 90; i++) {
				sinTable[i] = (int) (32 * Math.sin(Math.toRadians(i)) + 0.5);
				cosTable[i] = (int) (32 * Math.cos(Math.toRadians(i)) + 0.5);
			}
		}
		if (configTable == null) {
			configTable = new int[18];
			configTable[0] = 3;
			configTable[12] = 5;
			configTable[17] = 5;
		}
		switch (GameMenu.currentMinigame) {
		case 0:
			reset();
			stage = 0;
			counter = 2;
			lives = configTable[0];
			secondsLeft = 25;
			GameMenu.resetInput(1);
			break;
		case 1:
			stage = 2;
			phase = 11;
			counter = 0;
			countdown = 0;
			dirty = false;
			animFrame = 0;
			level = 0;
			cellFlags = new int[3];
			cellLevels = new int[3];
			cellStates = new int[3];
			secondsLeft = 25;
			break;
		case 2:
			phase = 1;
			stage = 1;
			counter = 0;
			actionCount = 0;
			dirty = false;
			waitTicks = 0;
			cellFlags = new int[3];
			for (int i = 0; i < 3; i++) {
				cellFlags[i] = ((GameMenu.layoutWidth - 86) >> 2) + 43;
			}
			cellLevels = new int[3];
			cellStates = new int[3];
			secondsLeft = 5 - GameMenu.retryCount;
			break;
		case 3:
			// Pour at 5, rolls at 10-12, 16-18, 25-27 and 34-36, flame mid at 21 and low at 30.
			cellLevels = new int[] {0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 8, 8, 8, 0, 0, 0, 8, 8, 8, 0,
					0, 16, 0, 0, 0, 8, 8, 8, 0, 0, 12, 0, 0, 0, 8, 8, 8, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			actionCount = 0;
			counter = 400;
			lastStepTime = System.currentTimeMillis();
			stage = 0;
			phase = 0;
			waitTicks = 0;
			countdown = 0;
			bonusCount = 0;
			activeCount = 3;
			angleOffset = 0;
			dirty = false;
			animating = false;
			animating2 = false;
			baseX = (GameMenu.layoutWidth - 176) / 2;
			baseY = (GameMenu.layoutHeight - 176) / 2;
			setOrigin(baseX + 88, baseY + 71);
			initSmokeEffect(16, 100);
			loadSmokeImage();
			GameMenu.resetInput(3);
			break;
		case 4:
			stage = 1 | 64;
			angleOffset = 0;
			waitTicks = 0;
			secondsLeft = 15;
			break;
		case 5:
			stage = 1;
			phase = 0;
			angleOffset = GameMenu.layoutWidth * 134 / 240;
			cellFlags = new int[16];
			for (int i = 0; i < 16; i++) {
				cellFlags[i] = Math.abs(GameMenu.random.nextInt()) % 6;
			}
			secondsLeft = 10;
			break;
		case 6:
			stage = 1;
			phase = 110;
			counter = 0;
			dirty = false;
			animating = false;
			finishTimer = 0;
			cellFlags = new int[10];
			cellLevels = new int[10];
			secondsLeft = 20;
			GameMenu.resetInput(2);
			break;
		case 7:
			stage = 0;
			angleOffset = 0;
			counter = 0;
			bonusCount = 0;
			countdown = 0;
			level = 0;
			activeCount = 0;
			cellFlags = new int[50];
			cellLevels = new int[272];
			cellStates = new int[5];
			dxs = new int[5];
			dys = new int[] {-1, -1, -1, -1, -1};
			spriteSrcX = new int[] {0, 32768, 56756, 65536, 56756, 32768, 0, -32768, -56756, -65536, -56756, -32768};
			// Cells that no point inside the ring can mark (the ring samples of paintState from
			// every inside point) start marked and counted, so passing 398 means the pan is covered.
			boolean[] reachable = new boolean[400];
			for (int cx = -47; cx <= 47; cx++) {
				for (int cy = -47; cy <= 47; cy++) {
					for (int idx = 0; idx < 12 && !isOutsideInner(cx, cy); idx++) {
						reachable[(6 * spriteSrcX[idx] / 65536 + cy + 59) / 6 * 20 + (6 * spriteSrcX[(idx + 3) % 12] / 65536 + cx + 59) / 6] = true;
					}
				}
			}
			for (int i = 0; i < 400; i++) {
				if (!reachable[i]) {
					cellFlags[i >> 3] |= 1 << (i & 7);
					level++;
				}
			}
			backBufferGraphics = null;
			secondsLeft = 60;
			break;
		case 8:
			stage = -1;
			counter = 3;
			angleOffset = 0;
			phase = 0;
			actionCount = 0;
			cellFlags = new int[NUM_OF_BUBBLES];
			for (int i = 0; i < NUM_OF_BUBBLES; i++) {
				cellFlags[i] = (CENTER - NODE_ORBIT_RADIUS + getOffsetX(15 + 30 * i, 25)) << 16
						| (CENTER - NODE_ORBIT_RADIUS + getOffsetY(15 + 30 * i, 25));
			}
			initSmokeEffect(16, 100);
			loadSmokeImage();
			secondsLeft = 20;
			break;
		case 9:
			stage = 0;
			angleOffset = 0;
			phase = 0;
			actionCount = 0;
			counter = 0;
			animFrame = 0;
			cellFlags = new int[128];
			for (int i = 0; i < 114; i += 6) {
				// rice frame: whole 16x16 sheet (placeholder art); toss step i%36/6 lifts it 0,10,16,18,16,10
				cellFlags[i] = 16;
				cellFlags[i + 1] = 16;
				cellFlags[i + 4] = 43;
				cellFlags[i + 5] = 58 - i % 36 / 6 * (6 - i % 36 / 6) * 2;
			}
			System.arraycopy(new int[] {-30, -4, -20, 8, -12, -14, 2, 12, 12, -16, 22, 6, 30, -6}, 0, cellFlags, 114, 14);
			setOrigin(GameMenu.layoutWidth / 2, (GameMenu.layoutHeight - 32) / 2 + 16 + 63);
			initSmokeEffect(16, 100);
			loadSmokeImage();
			secondsLeft = 35;
			break;
		case 10:
			phase = 1;
			stage = 1;
			counter = 0;
			actionCount = 0;
			waitTicks = 0;
			dirty = false;
			cellFlags = new int[6];
			for (int i = 0; i < 6; i++) {
				cellFlags[i] = ((GameMenu.layoutWidth - 86) >> 2) + 43;
			}
			cellLevels = new int[6];
			cellStates = new int[6];
			secondsLeft = 5;
			break;
		case 11:
			stage = 0;
			level = 1;
			counter = 0;
			bonusCount = 0;
			countdown = 10;
			cellFlags = new int[12];
			cellLevels = new int[12];
			cellStates = new int[] {0, 32768, 56756, 65536, 56756, 32768, 0, -32768, -56756, -65536, -56756, -32768};
			scatterOffsets((GameMenu.layoutWidth - 91) / 2 + 45, GameMenu.layoutHeight - 88);
			GameMenu.messageFlags |= 0x400L;
			secondsLeft = 20;
			break;
		case 12:
			resetState();
			cellFlags = new int[] {4, 2, 1, 4, 8, 16};
			actionCount = configTable[12];
			secondsLeft = 30;
			break;
		case 13:
			// kinds (v >> 2 & 7): 3 flame lead-in, 4 medium flame, 5 high flame, 6 stir, 7 cabbage
			cellLevels = new int[] {0, 0, 0, 0, 0, 0, 0, 12, 16, 16,
					16, 0, 0, 28, 0, 0, 0, 0, 0, 24,
					0, 24, 0, 0, 0, 12, 20, 20, 0, 0,
					0, 24, 0, 24, 0, 0, 0, 0, 0, 0};
			cellFlags = new int[5];
			angleOffset = 0;
			counter = 500;
			lastStepTime = System.currentTimeMillis();
			flags = 0;
			dirty = false;
			animating = false;
			bonusCount = 0;
			activeCount = 0;
			stage = 0;
			phase = 0;
			level = 0;
			setOrigin((GameMenu.layoutWidth - 176) / 2 + 86, (GameMenu.layoutHeight - 176) / 2 + 102);
			GameMenu.resetInput(3);
			break;
		case 14:
			cellFlags = new int[20];
			cellLevels = new int[20];
			cellStates = new int[20];
			for (int i = 0; i < 20; i++) {
				// tier bit 8 and one of three looks (bits 0-2); offsets inside the bowl
				cellFlags[i] = 8 | 1 << Math.abs(GameMenu.random.nextInt()) % 3;
				cellLevels[i] = Math.abs(GameMenu.random.nextInt()) % 57 - 28;
				cellStates[i] = Math.abs(GameMenu.random.nextInt()) % 57 - 28;
			}
			angleOffset = 8;
			phase = 0;
			stage = 0;
			secondsLeft = 15;
			GameMenu.resetInput(2);
			break;
		case 15:
			// n << 6 | hand frame << 3 | step: 1 wants Right, 2 moves on, 3 wants Left
			cellFlags = new int[35];
			for (int i = 0; i < 32; i++) {
				cellFlags[i] = 64 | (i % 4 == 2 ? 16 : 8) | (i % 2 == 0 ? i % 4 + 1 : 2);
			}
			cellFlags[32] = 105;
			cellFlags[33] = 97;
			cellFlags[34] = 97;
			cellLevels = new int[3];
			cellStates = new int[3];
			for (int i = 0; i < 3; i++) {
				cellLevels[i] = (GameMenu.screenWidth - 91 >> 1) - 5;
				cellStates[i] = (GameMenu.screenWidth + 91 >> 1) - 5;
			}
			spriteSrcX = new int[] {35, 35, 35};
			spriteSrcY = new int[] {30, 30, 30};
			leftHandSrcX = new int[3];
			leftHandSrcY = new int[] {0, 30, 60};
			leftHandOffsetX = new int[] {6, 6, 6};
			auxTableN = new int[3];
			dxs = new int[] {35, 35, 35, 35, 35};
			dys = new int[] {30, 30, 30, 30, 30};
			altSpriteSrcX = new int[] {35, 35, 35, 70, 70};
			altSpriteH = new int[] {0, 30, 60, 0, 30};
			rightHandOffsetX = new int[] {6, 6, 6, 6, 6};
			auxTableO = new int[5];
			shapeSrcX = new int[] {0, 28, 56};
			shapeSrcY = new int[3];
			shapeOffsetX = new int[] {0, 0, 25};
			lives = configTable[0];
			delayCounter = 0;
			secondsLeft = 40;
			angleOffset = -1;
			bonusCount = 0;
			countdown = 0;
			level = 1;
			loadNextStep();
			break;
		case 16:
			// flour row: 1 wants Right, 8 wants Left, 2 and 4 move on; last entry slides to the egg
			cellFlags = new int[] {0x11, 0x22, 0x84, 0x108, 0x84, 0x22, 0x11, 0x22, 0x84, 0x20048};
			// egg row: one tile (row << 3 | column, both 1-based) per fire press
			cellLevels = new int[61];
			for (int i = 0; i < 61; i++) {
				cellLevels[i] = (1 + i / 13) << 3 | 1 + (i & 1);
			}
			// crumb row: the same rules as the flour row; the last entry slides out
			int[] roll = {0x10201, 0x402, 0x804, 0x12008, 0x4004, 0x8002};
			cellStates = new int[52];
			for (int i = 0; i < 51; i++) {
				cellStates[i] = roll[i % 6];
			}
			cellStates[51] = 0x1004;
			lives = 1;
			bonusCount = 0;
			secondsLeft = 60;
			reset();
			break;
		case 17:
			// five items on the upper plate, raw (state 1); slots free
			lives = 5;
			cellStates = new int[] {9, 9, 9, 9, 9};
			auxTableN = new int[5];
			auxTableO = new int[] {-1, -1};
			cellFlags = new int[2];
			cellLevels = new int[2];
			spriteSrcX = new int[7];
			spriteSrcY = new int[] {0, 24, 48, 72, 96, 120, 144};
			dxs = new int[] {-32, -24, -16, -8, 0};
			dys = new int[] {-8, -8, -8, -8, -8};
			altSpriteSrcX = new int[] {36, 36, 36, 36, 36};
			altSpriteH = new int[5];
			stage = 0;
			animTick = 0;
			countdown = 0;
			bonusCount = 0;
			animating2 = false;
			secondsLeft = 30;
			setOrigin(151, (GameMenu.layoutHeight - 82 >> 1) + 50);
			break;
		case 18:
			// ten raw pieces in rows of 3, 4 and 3 around the pan centre (100, 42)
			cellFlags = new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
			cellLevels = new int[] {66, 90, 114, 54, 78, 102, 126, 66, 90, 114};
			cellStates = new int[] {10, 10, 10, 34, 34, 34, 34, 58, 58, 58};
			dxs = new int[10];
			bonusCount = 1;
			phase = 0;
			counter = 0;
			animTick = 0;
			actionCount = 0;
			angleOffset = 0;
			baseX = 0;
			countdown = 0;
			level = 0;
			delayCounter = 0;
			finishTimer = 0;
			activeCount = 0;
			secondsLeft = 70;
			initSmokeEffect(16, 100);
			loadSmokeImage();
			break;
		default:
			break;
		}
	}

	/** Puts the current round back to its start: minigame 0's hand and egg between throws. */
	static void reset() {
		switch (GameMenu.currentMinigame) {
		case 0:
			angleOffset = 116;
			phase = GameMenu.layoutHeight - 157;
			actionCount = 0;
			bonusCount = GameMenu.layoutHeight - 143;
			activeCount = 0;
			dirty = true;
			break;
		case 16:
			// Back to the flour row with the first entry of each row loaded.
			stage = 0;
			counter = 0;
			countdown = 0;
			level = 0;
			animating = false;
			animTick = 0;
			flashing = false;
			animating2 = false;
			baseY = 0;
			angleOffset = cellFlags[0];
			phase = cellLevels[0];
			actionCount = cellStates[0];
			break;
		default:
			break;
		}
	}

	/** Sets the time of the pick phase once the memorise phase has run out. */
	private static void loadDifficulty() {
		switch (GameMenu.currentMinigame) {
		case 2:
			secondsLeft = 15;
			break;
		case 10:
			secondsLeft = 25;
			break;
		default:
			break;
		}
	}
}
