/*
 * Keeps the state of one board as static fields and drives it through four routines: updateState
 * and tickAnimation each advance a different set of counters per call, paint and paintCounter draw
 * from those fields, and getSpriteMask turns the fields into a single bitmask chosen by
 * MiniGameScreen.levelIndex. Every routine reads and writes the same fields, so the order in which
 * a caller runs them each frame changes the results. paintCounter also changes selectedRow and
 * frameDelay while drawing. loadImages fetches the smoke image once for the levels that use it.
 * Once gameCleared is set, the two update routines stop changing anything.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {
    private static Image imgMask;
    private static Image imgSprite;
    private static Image imgPanel;
    private static Image imgStar;
    /**
     * Read as a set of bit flags in some places (1, 2, 4, 8, 32, 0x1000) and as a plain number in
     * others (0 to 4 in paintCounter, ranges of 20 in level 14), depending on which routine and
     * level use it.
     */
    private static int selectedRow;
    static int rotationAngle;
    private static int animPhase;
    static int subFrame;
    /**
     * Holds one value out of 2, 4, 8, 16, 64, 128, 256 or 512, with bit 32 added once a move
     * reaches its limit; updateState branches on it with == comparisons, so any other combination
     * of bits matches none of the movement branches.
     */
    static int renderState;
    private static int tapCount;
    private static int lifeCounter;
    private static int stepCounter;
    private static int testVar2;
    private static int stageTimer;
    /**
     * No shown routine reads or writes this array.
     */
    static int[] cellGrid;
    static boolean testFlag;
    private static int frameDelay;
    private static int subFrameMax;
    private static int moveLeftRemaining;
    private static int finishDelay;
    private static int visibleLives;
    /**
     * Indexed by level number, at 0, 12 and 17, in getSpriteMask, so it must have at least 18
     * entries before that method runs for those levels.
     */
    private static int[] stageSizes;
    /**
     * Caches the last mask built by getSpriteMask; in branches that assign nothing, the earlier
     * value is returned again.
     */
    private static int clearAnimState;
    private static int pushCount;
    private static boolean pushEffectActive;
    static boolean gameCleared;
    private static Image imgSmoke;

    /**
     * Builds a mask from one of four high bits (4096, 2048, 1024, 512), one low bit (8, 16, 32,
     * 64) and 128 or 256. The common results are 4096|8|128 = 4232, 2048|16|128 = 2192,
     * 1024|32|128 = 1184 and 512|64|256 = 832. The intermediate writes in each branch are
     * overwritten, so only the final OR stays in clearAnimState. Returns -1 when the level index
     * has no case.
     */
    static int getSpriteMask() {
        switch (MiniGameScreen.levelIndex) {
            case 0:
                // Level 0 checks, in order: no lives gives 832; exactly stageSizes[0]-1 lives
                // gives 1184; any other count between 0 and stageSizes[0] gives 2192; a negative
                // count or one at or above stageSizes[0] gives 4232. If stageSizes[0] is 1, the
                // first test wins for zero lives.
                if (visibleLives == 0) {
                    clearAnimState = 512;
                    int mask = 512 | 64;
                    clearAnimState = mask;
                    clearAnimState = mask | 256;
                } else if (visibleLives == stageSizes[0] - 1) {
                    clearAnimState = 1024;
                    int mask = 1024 | 32;
                    clearAnimState = mask;
                    clearAnimState = mask | 128;
                } else if (visibleLives > 0 && visibleLives < stageSizes[0]) {
                    clearAnimState = 2048;
                    int mask = 2048 | 16;
                    clearAnimState = mask;
                    clearAnimState = mask | 128;
                } else {
                    clearAnimState = 4096;
                    int mask = 4096 | 8;
                    clearAnimState = mask;
                    clearAnimState = mask | 128;
                }
                return clearAnimState;
            case 1:
                // Bits are tested in priority order: bit 1 before bit 2 before bit 4. When none of
                // these bits is set, clearAnimState keeps its previous value.
                if ((selectedRow & 1) != 0) {
                    clearAnimState = 512;
                    int mask = 512 | 64;
                    clearAnimState = mask;
                    clearAnimState = mask | 256;
                } else if ((selectedRow & 2) != 0) {
                    clearAnimState = 4096;
                    int mask = 4096 | 8;
                    clearAnimState = mask;
                    clearAnimState = mask | 128;
                } else if ((selectedRow & 4) != 0) {
                    // With bit 4 set, the angle splits the result: 76 or more gives 1184, 75 or
                    // less gives 2192.
                    if (rotationAngle > 75) {
                        clearAnimState = 1024;
                        int mask = 1024 | 32;
                        clearAnimState = mask;
                        clearAnimState = mask | 128;
                    } else {
                        clearAnimState = 2048;
                        int mask = 2048 | 16;
                        clearAnimState = mask;
                        clearAnimState = mask | 128;
                    }
                }
                return clearAnimState;
            case 2:
                // rotationAngle is read here as a step number from 0 to 3, not as a coordinate.
                // Step 3 gives 832 only when subFrame is also 3. Any other value leaves the mask
                // unchanged.
                switch (rotationAngle) {
                    case 0: {
                        clearAnimState = 4096;
                        int mask = 4096 | 128;
                        clearAnimState = mask;
                        clearAnimState = mask | 8;
                        break;
                    }
                    case 1: {
                        clearAnimState = 2048;
                        int mask = 2048 | 128;
                        clearAnimState = mask;
                        clearAnimState = mask | 16;
                        break;
                    }
                    case 2: {
                        clearAnimState = 1024;
                        int mask = 1024 | 128;
                        clearAnimState = mask;
                        clearAnimState = mask | 32;
                        break;
                    }
                    case 3:
                        if (subFrame == 3) {
                            clearAnimState = 512;
                            int mask = 512 | 256;
                            clearAnimState = mask;
                            clearAnimState = mask | 64;
                        } else {
                            clearAnimState = 1024;
                            int mask = 1024 | 128;
                            clearAnimState = mask;
                            clearAnimState = mask | 32;
                        }
                        break;
                    default:
                        break;
                }
                return clearAnimState;
            case 3:
                // Sets 832 only while the mask is still zero, so after the first call the value
                // stays as it is until another level's case or another routine overwrites it.
                if (clearAnimState == 0) {
                    clearAnimState = 512;
                    int mask = 512 | 64;
                    clearAnimState = mask;
                    clearAnimState = mask | 256;
                }
                return clearAnimState;
            case 4:
                if ((selectedRow & 1) != 0) {
                    clearAnimState = 4096;
                    int mask = 4096 | 128;
                    clearAnimState = mask;
                    clearAnimState = mask | 8;
                } else if ((selectedRow & 4) != 0 || (selectedRow & 8) != 0) {
                    clearAnimState = 2048;
                    int mask = 2048 | 128;
                    clearAnimState = mask;
                    clearAnimState = mask | 16;
                } else if ((selectedRow & 32) != 0 || (selectedRow & 2) != 0) {
                    clearAnimState = 1024;
                    int mask = 1024 | 128;
                    clearAnimState = mask;
                    clearAnimState = mask | 32;
                } else if ((selectedRow & 0x1000) != 0) {
                    if (subFrame == 0) {
                        clearAnimState = 512;
                        int mask = 512 | 256;
                        clearAnimState = mask;
                        clearAnimState = mask | 64;
                    } else {
                        clearAnimState = 1024;
                        int mask = 1024 | 128;
                        clearAnimState = mask;
                        clearAnimState = mask | 32;
                    }
                }
                return clearAnimState;
            case 5:
                // Splits animPhase into bands: up to 5 gives 4232, 6 to 10 gives 2192, 11 to 15
                // gives 1024|256|32 = 1312, and 16 and above give 832.
                if (animPhase <= 5) {
                    clearAnimState = 4096;
                    int mask = 4096 | 128;
                    clearAnimState = mask;
                    clearAnimState = mask | 8;
                } else if (animPhase < 11) {
                    clearAnimState = 2048;
                    int mask = 2048 | 128;
                    clearAnimState = mask;
                    clearAnimState = mask | 16;
                } else if (animPhase < 16) {
                    clearAnimState = 1024;
                    int mask = 1024 | 256;
                    clearAnimState = mask;
                    clearAnimState = mask | 32;
                } else {
                    clearAnimState = 512;
                    int mask = 512 | 256;
                    clearAnimState = mask;
                    clearAnimState = mask | 64;
                }
                return clearAnimState;
            case 6:
                // Bit 8 is checked first, then 1, 2 and 4. The bit 2 result is 1024|128|16 = 1168,
                // and when none of the bits is set the previous mask stays.
                if ((selectedRow & 8) != 0) {
                    clearAnimState = 2048;
                    int mask = 2048 | 128;
                    clearAnimState = mask;
                    clearAnimState = mask | 16;
                } else if ((selectedRow & 1) != 0) {
                    clearAnimState = 4096;
                    int mask = 4096 | 128;
                    clearAnimState = mask;
                    clearAnimState = mask | 8;
                } else if ((selectedRow & 2) != 0) {
                    clearAnimState = 1024;
                    int mask = 1024 | 128;
                    clearAnimState = mask;
                    clearAnimState = mask | 16;
                } else if ((selectedRow & 4) != 0) {
                    clearAnimState = 512;
                    int mask = 512 | 256;
                    clearAnimState = mask;
                    clearAnimState = mask | 64;
                }
                return clearAnimState;
            case 7:
                // Writes the combined masks directly: 4232, 2192, 1184 and 832 equal the unions
                // built in the other cases. For example, stepCounter 150 falls in the second band
                // and gives 2192.
                if (stepCounter < 99) {
                    clearAnimState = 4232;
                } else if (stepCounter < 199) {
                    clearAnimState = 2192;
                } else if (stepCounter < 398) {
                    clearAnimState = 1184;
                } else {
                    clearAnimState = 832;
                }
                return clearAnimState;
            case 8:
                // selectedRow 0 to 2 give 2192, 3 gives 832, 4 gives 1184; every other value,
                // including negatives, gives 4232.
                switch (selectedRow) {
                    case 0:
                    case 1:
                    case 2: {
                        clearAnimState = 2048;
                        int mask = 2048 | 128;
                        clearAnimState = mask;
                        clearAnimState = mask | 16;
                        break;
                    }
                    case 3: {
                        clearAnimState = 512;
                        int mask = 512 | 256;
                        clearAnimState = mask;
                        clearAnimState = mask | 64;
                        break;
                    }
                    case 4: {
                        clearAnimState = 1024;
                        int mask = 1024 | 128;
                        clearAnimState = mask;
                        clearAnimState = mask | 32;
                        break;
                    }
                    default: {
                        clearAnimState = 4096;
                        int mask = 4096 | 128;
                        clearAnimState = mask;
                        clearAnimState = mask | 8;
                        break;
                    }
                }
                return clearAnimState;
            case 9:
                // Any of the three conditions forces 4232. Only when animPhase and subFrame are
                // both exactly 2 does selectedRow pick the result. A combination such as animPhase
                // 3 with subFrame 2 matches neither branch and keeps the previous mask.
                if (animPhase < 2 || subFrame < 2 || selectedRow == 3) {
                    clearAnimState = 4096;
                    int mask = 4096 | 128;
                    clearAnimState = mask;
                    clearAnimState = mask | 8;
                } else if (animPhase == 2 && subFrame == 2) {
                    if (selectedRow == 1) {
                        clearAnimState = 512;
                        int mask = 512 | 256;
                        clearAnimState = mask;
                        clearAnimState = mask | 64;
                    } else if (selectedRow == 2) {
                        clearAnimState = 2048;
                        int mask = 2048 | 128;
                        clearAnimState = mask;
                        clearAnimState = mask | 16;
                    } else {
                        clearAnimState = 4096;
                        int mask = 4096 | 128;
                        clearAnimState = mask;
                        clearAnimState = mask | 8;
                    }
                }
                return clearAnimState;
            case 10:
                // Angle steps are paired: 0–1 give 4232, 2–3 give 2192, 4–5 give 1184; at step 6
                // subFrame 6 gives 832 and any other subFrame gives 1184.
                switch (rotationAngle) {
                    case 0:
                    case 1: {
                        clearAnimState = 4096;
                        int mask = 4096 | 128;
                        clearAnimState = mask;
                        clearAnimState = mask | 8;
                        break;
                    }
                    case 2:
                    case 3: {
                        clearAnimState = 2048;
                        int mask = 2048 | 128;
                        clearAnimState = mask;
                        clearAnimState = mask | 16;
                        break;
                    }
                    case 4:
                    case 5: {
                        clearAnimState = 1024;
                        int mask = 1024 | 128;
                        clearAnimState = mask;
                        clearAnimState = mask | 32;
                        break;
                    }
                    case 6:
                        if (subFrame == 6) {
                            clearAnimState = 512;
                            int mask = 512 | 256;
                            clearAnimState = mask;
                            clearAnimState = mask | 64;
                        } else {
                            clearAnimState = 1024;
                            int mask = 1024 | 128;
                            clearAnimState = mask;
                            clearAnimState = mask | 32;
                        }
                        break;
                    default:
                        break;
                }
                return clearAnimState;
            case 11:
                // The thresholds use integer division of lifeCounter. With lifeCounter 10 they are
                // 5, 7 and 10, so tapCount 6 gives 2192 and tapCount 10 gives 832. With
                // lifeCounter 0, any non-negative tapCount reaches the last branch.
                if (tapCount < 1 * lifeCounter / 2) {
                    clearAnimState = 4096;
                    int mask = 4096 | 128;
                    clearAnimState = mask;
                    clearAnimState = mask | 8;
                } else if (tapCount < 3 * lifeCounter / 4) {
                    clearAnimState = 2048;
                    int mask = 2048 | 128;
                    clearAnimState = mask;
                    clearAnimState = mask | 16;
                } else if (tapCount < lifeCounter) {
                    clearAnimState = 1024;
                    int mask = 1024 | 128;
                    clearAnimState = mask;
                    clearAnimState = mask | 32;
                } else {
                    clearAnimState = 512;
                    int mask = 512 | 256;
                    clearAnimState = mask;
                    clearAnimState = mask | 64;
                }
                return clearAnimState;
            case 12:
                // subFrame 0 gives 832 and 1 gives 1024|128|16 = 1168; these are checked before
                // the stageSizes[12] match. If that entry is 0 or 1, the match branch is never
                // reached.
                if (subFrame == 0) {
                    clearAnimState = 512;
                    int mask = 512 | 256;
                    clearAnimState = mask;
                    clearAnimState = mask | 64;
                } else if (subFrame == 1) {
                    clearAnimState = 1024;
                    int mask = 1024 | 128;
                    clearAnimState = mask;
                    clearAnimState = mask | 16;
                } else if (subFrame == stageSizes[12]) {
                    clearAnimState = 4096;
                    int mask = 4096 | 128;
                    clearAnimState = mask;
                    clearAnimState = mask | 8;
                } else {
                    clearAnimState = 2048;
                    int mask = 2048 | 128;
                    clearAnimState = mask;
                    clearAnimState = mask | 16;
                }
                return clearAnimState;
            case 13:
                if (clearAnimState == 0) {
                    clearAnimState = 512;
                    int mask = 512 | 256;
                    clearAnimState = mask;
                    clearAnimState = mask | 64;
                }
                return clearAnimState;
            case 14:
                // Bands of 20: below 20 gives 4232, below 40 gives 2192, below 60 gives 1168, and
                // 60 or more gives 832.
                if (selectedRow < 20) {
                    clearAnimState = 4096;
                    int mask = 4096 | 128;
                    clearAnimState = mask;
                    clearAnimState = mask | 8;
                } else if (selectedRow < 40) {
                    clearAnimState = 2048;
                    int mask = 2048 | 128;
                    clearAnimState = mask;
                    clearAnimState = mask | 16;
                } else if (selectedRow < 60) {
                    clearAnimState = 1024;
                    int mask = 1024 | 128;
                    clearAnimState = mask;
                    clearAnimState = mask | 16;
                } else {
                    clearAnimState = 512;
                    int mask = 512 | 256;
                    clearAnimState = mask;
                    clearAnimState = mask | 64;
                }
                return clearAnimState;
            case 15:
                // Same as level 0 except that there is no upper bound: every positive count other
                // than stageSizes[0]-1 gives 2192, so 4232 is returned only for negative counts.
                if (visibleLives == 0) {
                    clearAnimState = 512;
                    int mask = 512 | 64;
                    clearAnimState = mask;
                    clearAnimState = mask | 256;
                } else if (visibleLives == stageSizes[0] - 1) {
                    clearAnimState = 1024;
                    int mask = 1024 | 32;
                    clearAnimState = mask;
                    clearAnimState = mask | 128;
                } else if (visibleLives > 0) {
                    clearAnimState = 2048;
                    int mask = 2048 | 16;
                    clearAnimState = mask;
                    clearAnimState = mask | 128;
                } else {
                    clearAnimState = 4096;
                    int mask = 4096 | 8;
                    clearAnimState = mask;
                    clearAnimState = mask | 128;
                }
                return clearAnimState;
            case 16:
                // While no lives remain, tapCount picks the result: 0 gives 832, 1–2 give 1184,
                // 3–6 give 2192, and 7 or more give 4232. A negative tapCount also falls in the
                // 1184 branch. Any remaining life gives 4232.
                if (visibleLives == 0) {
                    if (tapCount == 0) {
                        clearAnimState = 512;
                        int mask = 512 | 64;
                        clearAnimState = mask;
                        clearAnimState = mask | 256;
                    } else if (tapCount < 3) {
                        clearAnimState = 1024;
                        int mask = 1024 | 32;
                        clearAnimState = mask;
                        clearAnimState = mask | 128;
                    } else if (tapCount < 7) {
                        clearAnimState = 2048;
                        int mask = 2048 | 16;
                        clearAnimState = mask;
                        clearAnimState = mask | 128;
                    } else {
                        clearAnimState = 4096;
                        int mask = 4096 | 8;
                        clearAnimState = mask;
                        clearAnimState = mask | 128;
                    }
                } else {
                    clearAnimState = 4096;
                    int mask = 4096 | 8;
                    clearAnimState = mask;
                    clearAnimState = mask | 128;
                }
                return clearAnimState;
            case 17:
                // Counts down to stageSizes[17]: an exact match gives 832, one short gives 1184,
                // two short gives 2192, and anything else, including overshooting, gives 4232.
                if (tapCount == stageSizes[17]) {
                    clearAnimState = 512;
                    int mask = 512 | 64;
                    clearAnimState = mask;
                    clearAnimState = mask | 256;
                } else if (tapCount == stageSizes[17] - 1) {
                    clearAnimState = 1024;
                    int mask = 1024 | 32;
                    clearAnimState = mask;
                    clearAnimState = mask | 128;
                } else if (tapCount == stageSizes[17] - 2) {
                    clearAnimState = 2048;
                    int mask = 2048 | 16;
                    clearAnimState = mask;
                    clearAnimState = mask | 128;
                } else {
                    clearAnimState = 4096;
                    int mask = 4096 | 8;
                    clearAnimState = mask;
                    clearAnimState = mask | 128;
                }
                return clearAnimState;
            case 18:
                // subFrame 0 with stageTimer exactly 10 is checked first. A zero stageTimer always
                // gives 4232. Otherwise subFrame below 3 gives 1184, 3–6 gives 2192 and 7 or more
                // gives 4232. The pushCount test reaches the same 1184 as the subFrame test after
                // it.
                if (subFrame == 0 && stageTimer == 10) {
                    clearAnimState = 512;
                    int mask = 512 | 64;
                    clearAnimState = mask;
                    clearAnimState = mask | 256;
                } else if (stageTimer != 0) {
                    if (subFrame == 0 && stageTimer < 10 && pushCount > 0) {
                        clearAnimState = 1024;
                        int mask = 1024 | 32;
                        clearAnimState = mask;
                        clearAnimState = mask | 128;
                    } else if (subFrame < 3) {
                        clearAnimState = 1024;
                        int mask = 1024 | 32;
                        clearAnimState = mask;
                        clearAnimState = mask | 128;
                    } else if (subFrame < 7) {
                        clearAnimState = 2048;
                        int mask = 2048 | 16;
                        clearAnimState = mask;
                        clearAnimState = mask | 128;
                    } else {
                        clearAnimState = 4096;
                        int mask = 4096 | 8;
                        clearAnimState = mask;
                        clearAnimState = mask | 128;
                    }
                } else {
                    clearAnimState = 4096;
                    int mask = 4096 | 8;
                    clearAnimState = mask;
                    clearAnimState = mask | 128;
                }
                return clearAnimState;
            default:
                return -1;
        }
    }

    /**
     * Loads the smoke image only for levels 3, 8, 9 and 18, and only while imgSmoke is still null,
     * so repeated calls reuse the first image. All other levels return without loading anything.
     */
    static void loadImages() {
        switch (MiniGameScreen.levelIndex) {
            case 3:
                if (imgSmoke == null) {
                    imgSmoke = GraphicsUtil.loadImage("/smoke.png");
                }
                return;
            case 7:
                return;
            case 8:
                if (imgSmoke == null) {
                    imgSmoke = GraphicsUtil.loadImage("/smoke.png");
                }
                return;
            case 9:
                if (imgSmoke == null) {
                    imgSmoke = GraphicsUtil.loadImage("/smoke.png");
                }
                return;
            case 18:
                if (imgSmoke == null) {
                    imgSmoke = GraphicsUtil.loadImage("/smoke.png");
                }
                return;
            default:
                return;
        }
    }

    /**
     * Runs one movement step selected by renderState. States 16, 4 and 8 move up and left at three
     * speeds, and 64 moves back. Reaching a limit adds bit 32, and the flagged state is resolved
     * in the same call. States 256, 128 and 512 then run their own timed sequences. input is read
     * only when a life may be lost.
     */
    private static void updateState(int input) {
        if (gameCleared) {
            return;
        }
        // Each move changes the angle and the phase in opposite directions. For example, state 8
        // takes 22 off rotationAngle and adds 20 to animPhase every call.
        if (renderState == 16) {
            rotationAngle -= 12;
            animPhase += 10;
        } else if (renderState == 4) {
            rotationAngle -= 17;
            animPhase += 15;
        } else if (renderState == 8) {
            rotationAngle -= 22;
            animPhase += 20;
        } else if (renderState == 64) {
            rotationAngle += 12;
            animPhase -= 10;
        }
        if (renderState == 16 || renderState == 8 || renderState == 4) {
            // The lower phase limit is canvasHeight - 112, for example 96 with a 208-pixel canvas.
            // Reaching either the angle limit (rotationAngle 49 or less) or the phase limit snaps
            // both values to the limit, so later steps start from a fixed position.
            if (rotationAngle + 6 <= 55 || animPhase + 7 >= 0 + MiniGameScreen.canvasHeight - 16 - 1 - 10 - 6 - 1 - 35 - 43) {
                renderState |= 32;
                rotationAngle = 55;
                animPhase = 0 + MiniGameScreen.canvasHeight - 16 - 1 - 10 - 6 - 1 - 35 - 43;
            }
        } else if (renderState == 64 && (rotationAngle >= 116 || animPhase <= 0 + MiniGameScreen.canvasHeight - 16 - 1 - 10 - 6 - 1 - 35 - 24 - 3 - 61)) {
            renderState = 2;
            rotationAngle = 116;
            animPhase = 0 + MiniGameScreen.canvasHeight - 16 - 1 - 10 - 6 - 1 - 35 - 24 - 3 - 61;
            testFlag = true;
            pushEffectActive = false;
        }
        // Bit 32 marks a finished move. State 16 counts a life and state 8 counts toward subFrame
        // 3, which switches to state 128. State 4 jumps to 256 with subFrame 3 and tapCount raised
        // by 38. Because the check for subFrame below 3 comes after these branches, only moves
        // that leave subFrame under 3 return to state 64.
        if ((renderState & 32) != 0) {
            if ((renderState & 16) != 0) {
                lifeCounter++;
            } else if ((renderState & 8) != 0) {
                subFrame++;
                if (subFrame == 3) {
                    renderState = 128;
                }
            } else if ((renderState & 4) != 0) {
                renderState = 256;
                tapCount += 38;
                subFrame = 3;
                stepCounter++;
            }
            if (subFrame < 3) {
                renderState = 64;
            }
        }
        if (renderState == 256) {
            // subFrameMax gates the sequence so that it advances every third call (0, 1, 2, then
            // reset). subFrame climbs to 7. After that, each gated step adds 15 to tapCount, and
            // because of the short-circuit && this happens only at subFrame 7. Passing
            // canvasHeight returns to state 64 and calls reset().
            if (subFrameMax >= 2) {
                subFrameMax = 0;
                if (subFrame < 7) {
                    subFrame++;
                } else if (subFrame == 7 && (tapCount = tapCount + 15) > 0 + MiniGameScreen.canvasHeight) {
                    renderState = 64;
                    subFrame = 0;
                    reset();
                }
            } else {
                subFrameMax++;
            }
            testFlag = true;
        } else if (renderState == 128) {
            subFrame = 3;
            rotationAngle -= 3;
            animPhase -= 5;
            if (rotationAngle < 23) {
                renderState = 512;
            }
        }
        if (renderState == 512) {
            subFrame = 7;
            // testVar2 counts five calls before tapCount starts to grow by 3 per call. tapCount
            // must then pass canvasHeight - 69 to end the sequence.
            if (testVar2 < 5) {
                testVar2++;
            } else {
                tapCount += 3;
            }
            if (tapCount > 0 + MiniGameScreen.canvasHeight - 16 - 1 - 10 - 6 - 1 - 35) {
                pushEffectActive = false;
                renderState = 2;
                // 40 is bits 8 and 32 together: a life is taken only when input has neither bit
                // and lives remain. gameCleared is set whenever the count is zero after this,
                // including when it was already zero.
                if ((input & 40) == 0 && visibleLives > 0) {
                    visibleLives--;
                }
                reset();
                if (visibleLives == 0) {
                    gameCleared = true;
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
        for (int i = 0; i < visibleLives; i++) {
            // Life icons sit 18 pixels apart (i*36/2 in integer math). Each has a 12×12 clip, and
            // the image is drawn 56 pixels to the left, so only that part of imgMask shows inside
            // the clip.
            graphics.setClip(0 + i * 36 / 2, 2, 12, 12);
            GraphicsUtil.drawImage(graphics, imgMask, 0 + i * 36 / 2 - 56, 2, 0);
        }
        int yBound = 0 + MiniGameScreen.canvasHeight - 16 - 1 - 10 - 6 - 1;
        drawSprite(graphics, imgSprite, 0, yBound - 35, 71, 35, 86, 0, 0, false);
        // Drawn only at subFrame 7, with tapCount as its vertical position. While bit 0x200 is
        // set, the clip stops at canvasHeight - 69 instead of canvasHeight - 16.
        if (subFrame == 7) {
            if ((renderState & 0x200) != 0) {
                graphics.setClip(0, 0, MiniGameScreen.canvasWidth, 0 + MiniGameScreen.canvasHeight - 16 - 1 - 10 - 6 - 1 - 35);
            } else {
                graphics.setClip(0, 0, MiniGameScreen.canvasWidth, MiniGameScreen.canvasHeight - 16);
            }
            drawSprite(graphics, imgMask, rotationAngle + 12 + 2, tapCount, 59, 99, 29, 76, 0, true);
        }
        int srcX = 0;
        int srcY = 0;
        int frameHeight = 0;
        int yShift = 0;
        // subFrame selects the source rectangle. Frames 0–4 are stacked 33 pixels apart in the
        // column at x 0. Frames 5–7 come from the column at x 29 and are 38 pixels tall, and
        // yShift moves them up 5, the difference between 38 and 33. Any other subFrame keeps the
        // zero height set above.
        switch (subFrame) {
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
        drawSprite(graphics, imgMask, rotationAngle + 12, animPhase + 14 - yShift, 28, frameHeight, srcX, srcY, 0, false);
        graphics.setClip(0, 0, MiniGameScreen.canvasWidth, MiniGameScreen.canvasHeight);
        int bodyFrameY = 0;
        // testVar2 0–1 selects source row 0, and 2–5 select row 61. Values of 6 or more fall
        // through and keep row 0.
        switch (testVar2) {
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
        drawSprite(graphics, imgSprite, rotationAngle, animPhase, 86, 61, 0, bodyFrameY, 0, true);
        graphics.setClip(0, 0, MiniGameScreen.canvasWidth, MiniGameScreen.canvasHeight - 16);
        drawSprite(graphics, imgSprite, rotationAngle + 86 - 26, animPhase + 61, 59, 99, 86, 35, 0, true);
    }

    /**
     * Draws four icons and also moves the highlight: selectedRow advances every third call,
     * counted by frameDelay, and wraps from 5 to 0. Each icon uses its alternate frame (9 instead
     * of 8, or 11 instead of 10) when selectedRow equals either of its two values, so the
     * highlight steps from x 116 down to x 83.
     */
    private static void paintCounter(Graphics graphics) {
        // yBound is canvasHeight - 143. The spacing term is (canvasHeight - 69 - yBound) / 6 = 74
        // / 6 = 12 in integer math, so the icons sit 0, 12, 24 and 36 pixels below yBound + 22 on
        // any screen height.
        int yBound = 0 + MiniGameScreen.canvasHeight - 16 - 1 - 10 - 6 - 1 - 35 - 24 - 3 - 61 + 14;
        if (frameDelay >= 2) {
            selectedRow++;
            if (selectedRow == 5) {
                selectedRow = 0;
            }
            frameDelay = 0;
        } else {
            frameDelay++;
        }
        if (selectedRow != 0 && selectedRow != 1) {
            drawIconFrame(graphics, 8, 116, yBound + 22, 17);
        } else {
            drawIconFrame(graphics, 9, 116, yBound + 22, 17);
        }
        if (selectedRow != 1 && selectedRow != 2) {
            drawIconFrame(graphics, 8, 105,
                    yBound + 22 + (0 + MiniGameScreen.canvasHeight - 16 - 1 - 10 - 6 - 1 - 35
                    - (0 + MiniGameScreen.canvasHeight - 16 - 1 - 10 - 6 - 1 - 35 - 24 - 3 - 61 + 14)) / 6, 17);
        } else {
            drawIconFrame(graphics, 9, 105,
                    yBound + 22 + (0 + MiniGameScreen.canvasHeight - 16 - 1 - 10 - 6 - 1 - 35
                    - (0 + MiniGameScreen.canvasHeight - 16 - 1 - 10 - 6 - 1 - 35 - 24 - 3 - 61 + 14)) / 6, 17);
        }
        if (selectedRow != 2 && selectedRow != 3) {
            drawIconFrame(graphics, 8, 94,
                    yBound + 22 + ((0 + MiniGameScreen.canvasHeight - 16 - 1 - 10 - 6 - 1 - 35
                    - (0 + MiniGameScreen.canvasHeight - 16 - 1 - 10 - 6 - 1 - 35 - 24 - 3 - 61 + 14)) / 6 << 1), 17);
        } else {
            drawIconFrame(graphics, 9, 94,
                    yBound + 22 + ((0 + MiniGameScreen.canvasHeight - 16 - 1 - 10 - 6 - 1 - 35
                    - (0 + MiniGameScreen.canvasHeight - 16 - 1 - 10 - 6 - 1 - 35 - 24 - 3 - 61 + 14)) / 6 << 1), 17);
        }
        if (selectedRow != 3 && selectedRow != 4) {
            drawIconFrame(graphics, 10, 83,
                    yBound + 22 + (0 + MiniGameScreen.canvasHeight - 16 - 1 - 10 - 6 - 1 - 35
                    - (0 + MiniGameScreen.canvasHeight - 16 - 1 - 10 - 6 - 1 - 35 - 24 - 3 - 61 + 14)) / 6 * 3, 17);
            return;
        }
        drawIconFrame(graphics, 11, 83,
                yBound + 22 + (0 + MiniGameScreen.canvasHeight - 16 - 1 - 10 - 6 - 1 - 35
                - (0 + MiniGameScreen.canvasHeight - 16 - 1 - 10 - 6 - 1 - 35 - 24 - 3 - 61 + 14)) / 6 * 3, 17);
    }

    /**
     * Advances the timers once per call. It shares frameDelay and selectedRow with paintCounter
     * and getSpriteMask, so calling them in a different order changes every result.
     */
    private static void tickAnimation() {
        if (gameCleared) {
            return;
        }
        // While rotationAngle is positive and animPhase is below 11, the push effect is shown and
        // animPhase rises by one every 51 calls, because frameDelay counts from 0 to 50.
        if (rotationAngle > 0) {
            if (animPhase < 11) {
                pushEffectActive = true;
                if (frameDelay >= 50) {
                    animPhase++;
                    frameDelay = 0;
                } else {
                    frameDelay++;
                }
            } else {
                pushEffectActive = false;
            }
        }
        // testFlag, raised by updateState, is consumed here. animPhase drops by 2, or resets to 0
        // once it is -3 or lower, and both counters restart. Without testFlag, 26 calls in a row
        // drop renderState to 0.
        if (testFlag) {
            testFlag = false;
            if (animPhase > -3) {
                animPhase -= 2;
            } else {
                animPhase = 0;
            }
            moveLeftRemaining = 0;
            subFrameMax = 0;
        } else {
            subFrameMax++;
            if (subFrameMax > 25) {
                renderState = 0;
            }
        }
        // subFrame cycles 0, 1, 2 with a period set by animPhase. With animPhase 3, the counter
        // runs 0, 1, 2, 3, so subFrame advances every fourth call. Once moveLeftRemaining reaches
        // 11, the condition can no longer hold and subFrame stops until testFlag clears the
        // counter.
        if (moveLeftRemaining >= animPhase && moveLeftRemaining < 11) {
            subFrame++;
            if (subFrame > 2) {
                subFrame = 0;
            }
            moveLeftRemaining = 0;
        } else {
            moveLeftRemaining++;
        }
        // A low animPhase sets bit 8 and counts rotationAngle up, except after bit 1 has been set.
        // A higher animPhase zeroes the count and clears bit 8 (-9 is every bit but 8).
        if (animPhase <= 2) {
            if ((selectedRow & 1) == 0) {
                rotationAngle++;
            }
            selectedRow |= 8;
        } else {
            rotationAngle = 0;
            selectedRow &= -9;
        }
        // First stage: 70 counted calls clear bit 2 (-3 is every bit but 2), set bit 4 and restart
        // the count. With bit 4 set, reaching 150 replaces all bits with 1.
        if (rotationAngle >= 70 && (selectedRow & 4) == 0) {
            rotationAngle = 0;
            selectedRow &= -3;
            selectedRow |= 4;
        }
        if (rotationAngle >= 150 && (selectedRow & 4) != 0) {
            rotationAngle = 0;
            finishDelay = 0;
            selectedRow = 1;
        }
        // With bit 1 set, finishDelay reaches 10 after ten calls and sets gameCleared, which stops
        // both update routines.
        if ((selectedRow & 1) != 0) {
            finishDelay++;
            if (finishDelay >= 10) {
                gameCleared = true;
            }
        }
    }
}
