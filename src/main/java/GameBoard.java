/*
 * Holds the state of a family of small games in static fields and applies each key press to the
 * rules of the game that MiniGameScreen.levelIndex selects. handleInput tests the key through
 * KeyInput helpers or reads the KeyInput.pressedKeys and currentKeys bitmasks, then updates shared
 * fields such as stage, phase, counter, angleOffset and the three cell arrays. It reports results
 * by setting bits in MiniGameScreen.hudFlags, with bit 16 on the accepted branch and bit 32 on the
 * rejected one, or by setting dirty, finished and animation fields. The same field means something
 * different in each game, so its meaning depends on levelIndex, and the arrays must be filled
 * before input arrives for the games that index them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the board state is shared program-wide and only one game's values are
 * live at a time.
 */
public final class GameBoard {

    private static Image backImage;
    private static Image backgroundImage;
    private static Image cursorImage;
    private static Image overlayImage;
    /**
     * Per-game value: a 1-based cursor cell in games 2 and 10, a bit set in games 4, 5 and 15, a
     * clamped 0..2 position in game 3, and a step index in games 11, 12, 14 and 16.
     */
    private static int stage;
    /**
     * In games 2 and 10, the number of cells picked in order so far. In game 14, the current tier
     * bit (8, 16, 32, then 64). In game 16, a value whose bit 1 or bit 8 picks the expected
     * direction.
     */
    static int angleOffset;
    private static int phase;
    static int actionCount;
    /**
     * In games 1 and 6, holds the sequence bits 2, 4 and 8. In games 2 and 10, holds the 1-based
     * index of the cell that should have been picked. In game 16, indexes the cell arrays.
     */
    static int counter;
    private static int bonusCount;
    private static int countdown;
    private static int level;
    private static int baseX;
    private static int baseY;
    /**
     * Games 2 and 10 hold per-cell positions that are compared to the resting position. Game 12
     * holds one key mask per step, game 14 holds tier bits for 20 cells, and game 18 holds
     * per-cell state bits.
     */
    private static int[] cellFlags;
    /**
     * Games 2 and 10 store the pick order of each cell here. Games 3 and 13 store kind bits for
     * the items, indexed one past the current position.
     */
    static int[] cellLevels;
    /**
     * Bit 1 marks a selectable cell in games 2 and 10. In game 17, bits 8, 64, 128 and 256
     * describe each of five item slots.
     */
    private static int[] cellStates;
    private static int[] angleTable;
    static long eventMask;
    static boolean dirty;

    private static boolean animating;
    private static boolean animating2;
    private static int animFrame;
    /**
     * Cleared when an input sequence starts in games 1 and 6. This method only reads it otherwise,
     * comparing it against the limit when the sequence closes.
     */
    private static int waitTicks;
    private static int animTick;
    private static int delayCounter;
    private static Graphics backBufferGraphics;
    /**
     * In game 17, how many of the five slots respond to keys: slot n needs lives of at least n+1.
     */
    private static int lives;
    static boolean finished;
    private static int[] extraValues = null;


    /**
     * Takes one key code per press. Each case returns on its own, and a levelIndex with no case,
     * or case 0 or 7, changes nothing.
     */
    static void handleInput(int key) {
        switch (MiniGameScreen.levelIndex) {

            case 0:
                return;

            case 1: {
                // up, right, down, left entered in sequence within the time limit
                if (KeyInput.isUp(key)) {
                    // The sequence can only start from an empty counter, so an Up pressed
                    // mid-sequence does not restart it.
                    if (counter == 0) {
                        counter |= 2;
                        waitTicks = 0;
                    }
                } else if (KeyInput.isRight(key)) {
                    // Each step needs the previous bit. A key pressed out of order leaves counter
                    // unchanged, so the sequence can still be completed.
                    if ((counter & 2) != 0) {
                        counter |= 4;
                    }
                } else if (KeyInput.isDown(key)) {
                    if ((counter & 4) != 0) {
                        counter |= 8;
                    }
                } else if (KeyInput.isLeft(key)) {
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
                    // ((canvasWidth-86)>>2)+43. For example, a width of 176 gives (90>>2)+43 =
                    // 22+43 = 65.
                    if (cellFlags[stage - 1] == ((MiniGameScreen.canvasWidth - 86) >> 2) + 43) {
                        if (KeyInput.isLeft(key)) {
                            stage--;
                            // The cursor wraps within 1..3. Moving it clears the hint in counter.
                            if (stage < 1) {
                                stage = 3;
                            }
                            counter = 0;
                        } else if (KeyInput.isRight(key)) {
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
                                MiniGameScreen.hudFlags |= 16L;
                                actionCount++;
                            } else {
                                MiniGameScreen.hudFlags |= 32L;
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
                if (KeyInput.isUp(key) || KeyInput.isDown(key)) {
                    return;
                }
                if (KeyInput.isLeft(key)) {
                    // The next item is cellLevels[actionCount + 1], so the array needs at least
                    // actionCount+2 entries. stage stays within 0..2.
                    if (matchesKind(cellLevels[actionCount + 1], 3) || matchesKind(cellLevels[actionCount + 1], 4) || matchesKind(cellLevels[actionCount + 1], 5)) {
                        if (stage > 0) {
                            stage--;
                        }
                    }
                    return;
                }
                if (KeyInput.isRight(key) && (matchesKind(cellLevels[actionCount + 1], 3) || matchesKind(cellLevels[actionCount + 1], 4) || matchesKind(cellLevels[actionCount + 1], 5))) {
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
                    if (KeyInput.isRight(key)) {
                        MiniGameScreen.hudFlags |= 16L;
                        stage &= -65;
                        stage |= 1024;
                        // actionCount is forced to 8 after either accepted step.
                        actionCount = 8;
                    } else {
                        MiniGameScreen.hudFlags |= 32L;
                        actionCount++;
                    }
                }
                // This is checked after the bit 64 block with the same key, so one press is judged
                // by both blocks when both bits are set.
                if ((stage & 256) != 0) {
                    if ((stage & 2) != 0) {
                        if (KeyInput.isDown(key)) {
                            MiniGameScreen.hudFlags |= 16L;
                            // Once angleOffset is above 7, an accepted Down still sets the HUD bit
                            // but leaves stage unchanged.
                            if (angleOffset > 7) {
                                return;
                            }
                            stage &= -257;
                            stage |= 2048;
                            actionCount = 8;
                        } else {
                            MiniGameScreen.hudFlags |= 32L;
                            actionCount++;
                            // A wrong key while bit 2 is set resets stage to exactly 256|2,
                            // dropping every other bit.
                            stage = 256;
                            stage |= 2;
                            actionCount = 8;
                        }
                    } else if (KeyInput.isDown(key)) {
                        // Without bit 2, a wrong key keeps the existing bits and only re-sets 256.
                        MiniGameScreen.hudFlags |= 16L;
                        stage &= -257;
                        stage |= 2048;
                        actionCount = 8;
                    } else {
                        MiniGameScreen.hudFlags |= 32L;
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
                if (KeyInput.isUp(key)) {
                    if (counter == 0) {
                        counter |= 2;
                        waitTicks = 0;
                    }
                } else if (KeyInput.isRight(key)) {
                    if ((counter & 2) != 0) {
                        counter |= 4;
                    }
                } else if (KeyInput.isDown(key)) {
                    if ((counter & 4) != 0) {
                        counter |= 8;
                    }
                } else if (KeyInput.isLeft(key)) {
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
                    // hudFlags bit 2097152.
                    if (stage > 0) {
                        MiniGameScreen.hudFlags &= -2097153L;
                        finished = true;
                        return;
                    }
                    return;
                }
                // A non-action key while stage is -1 steps forward through advanceStep2 when
                // pressedKeys bit 64 is set.
                if (stage == -1 && (KeyInput.pressedKeys & 64) != 0) {
                    advanceStep2();
                }
                return;
            }

            case 9: {
                // Keys count only while angleOffset is 0 and stage is below 3. Bits 64 and 128 are
                // tested in that order, so bit 64 wins when both are down.
                if (angleOffset == 0 && stage < 3) {
                    if ((KeyInput.pressedKeys & 64) > 0) {
                        // Phase 1 and actionCount 1 exclude each other. Starting either one
                        // restarts delayCounter and clears the matching HUD bit (1024 or 2048).
                        if (stage > 0 && phase == 0 && actionCount != 1 && ((KeyInput.pressedKeys & 64) > 0)) {
                            phase = 1;
                            delayCounter = 0;
                            MiniGameScreen.hudFlags &= -1025L;
                        }
                    } else if ((KeyInput.pressedKeys & 128) > 0) {
                        if (stage > 0 && actionCount == 0 && phase != 1 && ((KeyInput.pressedKeys & 128) > 0)) {
                            actionCount = 1;
                            delayCounter = 0;
                            MiniGameScreen.hudFlags &= -2049L;
                        }
                    } else if ((KeyInput.pressedKeys & 3) > 0) {
                        // Bits 1 and 2 of the pressed keys accumulate in counter until something
                        // else clears it.
                        counter |= KeyInput.pressedKeys & 3;
                    }
                }
                return;
            }

            case 10: {
                // left/right move the cursor over six cells; the action key picks one
                if ((phase & 1) == 0 && (phase & 2) == 0 && !dirty && (phase & 16) == 0) {
                    int center = ((MiniGameScreen.canvasWidth - 86) >> 2) + 43;
                    // Unlike game 2, both the resting position and the position four pixels to its
                    // right allow input.
                    if (cellFlags[stage - 1] != center && cellFlags[stage - 1] != center + 4) {
                        return;
                    }
                    if (KeyInput.isLeft(key)) {
                        stage--;
                        if (stage < 1) {
                            // The cursor wraps within 1..6, over six cells instead of three.
                            stage = 6;
                        }
                        counter = 0;
                    } else if (KeyInput.isRight(key)) {
                        stage++;
                        if (stage > 6) {
                            stage = 1;
                        }
                        counter = 0;
                    } else if (isActionHeld(key)) {
                        if ((cellStates[stage - 1] & 1) != 0 && cellLevels[stage - 1] == angleOffset + 1) {
                            dirty = true;
                            angleOffset++;
                            MiniGameScreen.hudFlags |= 16L;
                        } else {
                            MiniGameScreen.hudFlags |= 32L;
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
                // A two-key sequence read from currentKeys, only while stage is 0. A negative
                // level expects bit 256 then bit 4096; otherwise it expects bit 64 then bit 16384.
                if (stage == 0) {
                    int bits = KeyInput.currentKeys;
                    if (level < 0) {
                        if (counter == 0) {
                            // counter records whether the first key has been seen. Each step swaps
                            // HUD bits, and every wrong press adds one to actionCount.
                            if ((bits & 256) > 0) {
                                MiniGameScreen.hudFlags &= -4097L;
                                MiniGameScreen.hudFlags |= 65536L;
                                counter++;
                            } else {
                                actionCount++;
                            }
                        } else if ((bits & 4096) > 0) {
                            MiniGameScreen.hudFlags &= -65537L;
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
                            MiniGameScreen.hudFlags &= -1025L;
                            MiniGameScreen.hudFlags |= 262144L;
                            counter++;
                        } else {
                            actionCount++;
                        }
                    } else if ((bits & 16384) > 0) {
                        MiniGameScreen.hudFlags &= -262145L;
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
                        if ((KeyInput.pressedKeys & cellFlags[stage]) > 0) {
                            animFrame = 1;
                            phase = 16;
                            animTick = 12;
                        } else if (stage < 5 && (KeyInput.pressedKeys & 10895) > 0) {
                            phase = 32;
                            animTick = 12;
                        }
                    }
                    return;
                }
                return;
            }

            case 13: {
                if (KeyInput.isUp(key)) {
                    // The current item is cellLevels[angleOffset + 1]. When it has kind bit 6,
                    // directions accumulate in bonusCount as Up 1, Right 2, Down 4 and Left 8.
                    if (testBit(cellLevels[angleOffset + 1], 6)) {
                        bonusCount |= 1;
                    }
                } else if (KeyInput.isDown(key)) {
                    if (testBit(cellLevels[angleOffset + 1], 6)) {
                        bonusCount |= 4;
                    }
                } else if (KeyInput.isLeft(key)) {
                    if (testBit(cellLevels[angleOffset + 1], 6)) {
                        bonusCount |= 8;
                    } else if (testBit(cellLevels[angleOffset + 1], 3) || testBit(cellLevels[angleOffset + 1], 4) || testBit(cellLevels[angleOffset + 1], 5)) {
                        if (level > 0) {
                            level--;
                        }
                    }
                } else if (KeyInput.isRight(key)) {
                    if (testBit(cellLevels[angleOffset + 1], 6)) {
                        bonusCount |= 2;
                    } else if (testBit(cellLevels[angleOffset + 1], 3) || testBit(cellLevels[angleOffset + 1], 4) || testBit(cellLevels[angleOffset + 1], 5)) {
                        if (level < 2) {
                            level++;
                        }
                    }
                }
                // This runs whatever direction was handled above. A bit 7 item starts the
                // animation on pressedKeys bit 64, but only if one is not already running, and
                // resets countdown and dirty.
                if (testBit(cellLevels[angleOffset + 1], 7) && !animating) {
                    if ((KeyInput.pressedKeys & 64) != 0) {
                        animating = true;
                        countdown = 0;
                        dirty = false;
                    }
                }
                return;
            }

            case 14: {
                // pick random cells until one in the current tier is promoted to the next tier
                if (isActionHeld(key)) {
                    // Each action press promotes exactly one cell. The loop keeps drawing random
                    // indexes in 0..19 until it lands on a cell carrying the current tier bit.
                    int done = 0;
                    while (done == 0) {
                        int i = Math.abs(MiniGameScreen.random.nextInt()) % 20;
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
                    if (KeyInput.isRight(key)) {
                        advanceStep3();
                        MiniGameScreen.hudFlags |= 16L;
                    } else {
                        MiniGameScreen.hudFlags |= 32L;
                        counter++;
                    }
                } else if ((stage & 7) == 3) {
                    if (KeyInput.isLeft(key)) {
                        advanceStep3();
                        MiniGameScreen.hudFlags |= 16L;
                    } else {
                        MiniGameScreen.hudFlags |= 32L;
                        counter++;
                    }
                } else {
                    MiniGameScreen.hudFlags |= 32L;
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
                        if (KeyInput.isRight(key)) {
                            MiniGameScreen.hudFlags |= 16L;
                            animating = true;
                            angleOffset = cellFlags[counter];
                        } else {
                            MiniGameScreen.hudFlags |= 32L;
                            bonusCount++;
                        }
                    } else if ((angleOffset & 8) != 0) {
                        if (KeyInput.isLeft(key)) {
                            MiniGameScreen.hudFlags |= 16L;
                            animating = true;
                            angleOffset = cellFlags[counter];
                        } else {
                            MiniGameScreen.hudFlags |= 32L;
                            bonusCount++;
                        }
                    }
                } else if (stage == 1) {
                    if (isActionHeld(key)) {
                        MiniGameScreen.hudFlags |= 16L;
                        animating = true;
                        phase = cellLevels[counter];
                    } else {
                        MiniGameScreen.hudFlags |= 32L;
                        bonusCount++;
                    }
                } else if (stage == 2) {
                    // Same direction rule as step 0, but driven by actionCount. Acceptance also
                    // clears animating2 and baseY before actionCount is replaced.
                    if ((actionCount & 1) != 0) {
                        if (KeyInput.isRight(key)) {
                            animating2 = false;
                            baseY = 0;
                            MiniGameScreen.hudFlags |= 16L;
                            animating = true;
                            actionCount = cellStates[counter];
                            return;
                        }
                        MiniGameScreen.hudFlags |= 32L;
                        bonusCount++;
                        return;
                    }
                    if ((actionCount & 8) != 0) {
                        if (KeyInput.isLeft(key)) {
                            animating2 = false;
                            baseY = 0;
                            MiniGameScreen.hudFlags |= 16L;
                            animating = true;
                            actionCount = cellStates[counter];
                            return;
                        }
                        MiniGameScreen.hudFlags |= 32L;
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
                    if ((KeyInput.pressedKeys & 64) != 0 && lives >= 1) {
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
                    } else if ((KeyInput.pressedKeys & 128) != 0 && lives >= 2) {
                        if ((cellStates[1] & 8) != 0) {
                            armItem(1);
                        } else if ((cellStates[1] & 64) != 0) {
                            completeItem(1);
                        } else if ((cellStates[1] & 128) != 0) {
                            completeItem(1);
                        } else {
                            counter++;
                        }
                    } else if ((KeyInput.pressedKeys & 256) != 0 && lives >= 3) {
                        if ((cellStates[2] & 8) != 0) {
                            armItem(2);
                        } else if ((cellStates[2] & 64) != 0) {
                            completeItem(2);
                        } else if ((cellStates[2] & 128) != 0) {
                            completeItem(2);
                        } else {
                            counter++;
                        }
                    } else if ((KeyInput.pressedKeys & 512) != 0 && lives >= 4) {
                        if ((cellStates[3] & 8) != 0) {
                            armItem(3);
                        } else if ((cellStates[3] & 64) != 0) {
                            completeItem(3);
                        } else if ((cellStates[3] & 128) != 0) {
                            completeItem(3);
                        } else {
                            counter++;
                        }
                    } else if ((KeyInput.pressedKeys & 1024) != 0 && lives == 5) {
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
                    KeyInput.pressedKeys = 0;
                    return;
                }
                // Cell indices form rows of 0..2, 3..6 and 7..9, with the outer rows shifted half
                // a cell right of the middle row.
                if (bonusCount == 3) {
                    if (KeyInput.isUp(key)) {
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
                    } else if (KeyInput.isDown(key)) {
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
                    } else if (KeyInput.isLeft(key)) {
                        // Left stops at the first cell of each row and Right stops at the last
                        // one.
                        if (phase == 0 || phase == 3 || phase == 7) {
                            return;
                        }
                        phase--;
                    } else if (KeyInput.isRight(key)) {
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

}
