/*
 * Runs two timed board sequences and a per-cell timer pass, each as a static update method paired
 * with a draw method that reads the same fields. updateStateMachine walks stage through the values
 * 0 to 5, sliding a sprite between rows over three ticks, and drawPanels renders the row that
 * stage names. updateMovement and advanceStep3 instead load stage from cellFlags and move two
 * sprites sideways, which drawBoard2 draws. updateEnemies moves cells through timed states that
 * share two slots. Fields such as stage, level, countdown, angleOffset and auxTableN mean
 * different things in each path, so values left by one path are reinterpreted by another; every
 * update returns early once finished is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {
    private static Image panelImage;
    private static Image spriteSheet;
    private static Image backgroundImage;
    private static Image cursorImage;
    private static Image borderImage;
    private static Image cardImage;
    private static Image overlayImage;
    private static Image aidImage;
    private static Image altIconImage;
    /**
     * Read two ways: as a step number 0 to 5 by updateStateMachine and drawPanels, and as packed
     * 3-bit fields (bits 0-2, 3-5, 6-8) that advanceStep3 loads from cellFlags and updateMovement
     * and drawBoard2 decode.
     */
    private static int stage;
    /**
     * An index into cellFlags for advanceStep3 and updateMovement, but a set of column and frame
     * flag bits in stages 0 and 3, where it is loaded from cellFlags[counter].
     */
    static int angleOffset;
    private static int phase;
    static int actionCount;
    static int counter;
    private static int bonusCount;
    private static int countdown;
    /**
     * Flag bits in updateMovement (0x08 and 0x10 move the first sprite, 0x20 and 0x80 the second,
     * 0x40 a pause), a vertical slide offset in stages 3 and 4, and a finished-cell count in
     * updateEnemies.
     */
    private static int level;
    private static int activeCount;
    private static int baseX;
    private static int baseY;
    private static int cursorX;
    private static int cursorY;
    private static int[] cellFlags;
    static int[] cellLevels;
    private static int[] cellStates;
    private static int[] dxs;
    private static int[] dys;
    private static int[] spriteSrcX;
    private static int[] spriteSrcY;
    private static int[] altSpriteW;
    private static int[] altSpriteH;
    private static int[] columnSteps;
    private static int[] frameTableK;
    private static int[] frameTableL;
    private static int[] frameTableM;
    private static int[] auxTableN;
    private static int[] auxTableO;
    private static int[] angleTable;
    private static int[] auxTableP;
    private static int[] auxTableR;
    private static boolean animating;
    private static boolean animating2;
    private static boolean flashing;
    private static int animTick;
    private static int delayCounter;
    private static int lives;
    private static int[] configTable;
    private static int[] colorTable;
    private static int[] frameTableC;
    private static int attemptsLeft;
    /**
     * Once true, every update method returns immediately.
     */
    static boolean finished;
    private static int[] buffer = null;

    /**
     * Moves the two sprites drawn by drawBoard2 by one tick, 2 or 4 pixels per call, until a limit
     * derived from screenWidth is met. Movement of the first sprite is held in bonusCount and of
     * the second in countdown; at each limit advanceStep3 loads the next cellFlags entry.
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
                GameBoard.advanceStep3();
            } else {
                ++animTick;
            }
        }
        // Pause after the second sprite arrives: delayCounter runs from 0 to 10, so the pause
        // lasts 11 calls. Then return flags 0x10 and 0x80 are set, a life is spent, and the
        // sequence steps on through angleOffset++ plus the increment inside advanceStep3.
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
                GameBoard.advanceStep3();
                return;
            }
            ++delayCounter;
            return;
        }
        int n5 = (stage & 0x38) >> 3;
        // Entry 32 with middle field 5 starts the closing move: flag 8 slides the first sprite
        // left and flag 0x20 moves the second.
        if (angleOffset == 32 && n5 == 5) {
            level = 8;
            level = 8 | 0x20;
        }
        if ((level & 8) != 0) {
            bonusCount -= 2;
        } else if ((level & 0x10) != 0) {
            // The limit is ((screenWidth - 91) >> 1) - 5, the left edge of the centred 91-pixel
            // panel minus 5. At width 176 that is 42 - 5 = 37, so bonusCount grows by 4 until
            // cellLevels[phase] plus bonusCount reaches 37.
            if (cellLevels[phase] + bonusCount < (MiniGameScreen.screenWidth - 91 >> 1) - 5) {
                bonusCount += 4;
            } else {
                // Setting angleOffset to -1 lets the increment in advanceStep3 land on 0,
                // restarting from cellFlags[0] with both offsets cleared.
                angleOffset = -1;
                bonusCount = 0;
                countdown = 0;
                level = 1;
                GameBoard.advanceStep3();
            }
        }
        if ((level & 0x20) != 0) {
            // The second sprite walks left 2 pixels per call until its left edge, after
            // subtracting frameTableM for the middle field, reaches (screenWidth - 23) >> 1, the x
            // that centres a 23-pixel sprite.
            if (cellStates[phase] - frameTableM[n5 - 1] + countdown > MiniGameScreen.screenWidth - 23 >> 1) {
                countdown -= 2;
                return;
            }
            // Clears flags 8 and 0x20 and sets 0x40, so the following calls count the pause
            // handled above.
            level &= 0xFFFFFFF7;
            level &= 0xFFFFFFDF;
            level |= 0x40;
            angleOffset++;
            GameBoard.advanceStep3();
            // Pushes both sprites off to the left for their return. At width 176, bonusCount
            // becomes -(37 + 70) = -107 and countdown becomes -(128 - 64) = -64.
            bonusCount = -((MiniGameScreen.screenWidth - 91 >> 1) - 5 - -70);
            countdown = -((MiniGameScreen.screenWidth + 91 >> 1) - 5 - (MiniGameScreen.screenWidth - 47 >> 1));
            return;
        }
        // Return move of the second sprite: 4 pixels per call until cellStates[phase] + countdown
        // reaches the right panel edge minus 5, which is 128 at width 176.
        if ((level & 0x80) != 0 && cellStates[phase] + countdown < (MiniGameScreen.screenWidth + 91 >> 1) - 5) {
            countdown += 4;
        }
    }

    /**
     * Draws the sequence scene: life markers at the top left, then the centred 91x91 panel with
     * extra layers for two and three lives. The two moving sprites follow, placed from cellLevels
     * and cellStates plus bonusCount and countdown, with frame data chosen by the fields of stage.
     */
    private static void drawBoard2(Graphics g) {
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
        GameBoard.drawSprite(g, panelImage, (MiniGameScreen.screenWidth >> 1) - 45, (MiniGameScreen.screenHeight >> 1) - 45, 91, 91, 0, 0, 0, false);
        if (lives >= 2) {
            GameBoard.drawSprite(g, backgroundImage, (MiniGameScreen.screenWidth >> 1) - 18, (MiniGameScreen.screenHeight >> 1) - 20, 38, 35, 38, 82, 0, false);
        }
        if (lives >= 3) {
            GameBoard.drawSprite(g, backgroundImage, MiniGameScreen.screenWidth >> 1, (MiniGameScreen.screenHeight >> 1) - 20, 38, 35, 38, 82, 0, false);
        }
        // These use the same positions as the two layers above with a different source offset, so
        // they are painted over them.
        if (lives >= 2) {
            GameBoard.drawSprite(g, backgroundImage, (MiniGameScreen.screenWidth >> 1) - 18, (MiniGameScreen.screenHeight >> 1) - 20, 38, 35, 0, 82, 0, false);
        }
        if (lives >= 3) {
            GameBoard.drawSprite(g, backgroundImage, MiniGameScreen.screenWidth >> 1, (MiniGameScreen.screenHeight >> 1) - 20, 38, 35, 0, 82, 0, false);
        }
        // These are bits 6-8, 3-5 and 0-2 of stage. The last two index tables as n - 1, so both
        // must be at least 1 whenever this runs, or the lookup goes out of range.
        int n = (stage & 0x1C0) >> 6;
        int n2 = (stage & 0x38) >> 3;
        int n3 = stage & 7;
        if (n > 0) {
            // Clipping to a 28x41 box and drawing the whole backgroundImage shifted by angleTable
            // and auxTableP shows one 28x41 region of it at the moving position.
            g.setClip(actionCount - auxTableR[n3 - 1] + bonusCount, MiniGameScreen.screenHeight - 41 >> 1, 28, 41);
            GraphicsUtil.drawImage(g, backgroundImage, actionCount - auxTableR[n3 - 1] - angleTable[n3 - 1] + bonusCount, (MiniGameScreen.screenHeight - 41 >> 1) - auxTableP[n3 - 1], 0);
        }
        GameBoard.drawSprite(g, spriteSheet, cellLevels[phase] - frameTableL[n3 - 1] + bonusCount, (MiniGameScreen.screenHeight - 71 >> 1) + auxTableN[n3 - 1], spriteSrcX[n3 - 1], spriteSrcY[n3 - 1], columnSteps[n3 - 1], frameTableK[n3 - 1], 0, false);
        // Restores a clip covering the canvas except its bottom 16 rows before each further
        // sprite.
        g.setClip(0, 0, MiniGameScreen.canvasWidth, MiniGameScreen.canvasHeight - 16);
        GameBoard.drawSprite(g, spriteSheet, cellLevels[phase] + bonusCount, (MiniGameScreen.screenHeight - 71 >> 1) + spriteSrcY[n3 - 1] + auxTableN[n3 - 1], 23, 71, 164, 0, 0, true);
        g.setClip(0, 0, MiniGameScreen.canvasWidth, MiniGameScreen.canvasHeight - 16);
        GameBoard.drawSprite(g, spriteSheet, cellStates[phase] - frameTableM[n2 - 1] + countdown, (MiniGameScreen.screenHeight - 71 >> 1) + auxTableO[n2 - 1], dxs[n2 - 1], dys[n2 - 1], altSpriteW[n2 - 1], altSpriteH[n2 - 1], 0, true);
        if (n2 < 4) {
            g.setClip(0, 0, MiniGameScreen.canvasWidth, MiniGameScreen.canvasHeight - 16);
            GameBoard.drawSprite(g, spriteSheet, cellStates[phase] + countdown, (MiniGameScreen.screenHeight - 71 >> 1) + dys[n2 - 1] + auxTableO[n2 - 1], 23, 71, 164, 71, 0, true);
        }
        // Icon frames appear only when the middle field is not 4 or 5. Frame 4 sits 35 pixels
        // right of the first sprite's base, and frame 3 sits near the second sprite.
        if (n2 != 5 && n2 != 4) {
            if (n3 == 1) {
                g.setClip(0, 0, MiniGameScreen.canvasWidth, MiniGameScreen.canvasHeight - 16);
                GameBoard.drawIconFrame(g, 4, cellLevels[phase] + 35, (MiniGameScreen.screenHeight - 71 >> 1) + spriteSrcY[n3 - 1] + auxTableN[n3 - 1], 17);
            }
            if (n3 == 3) {
                g.setClip(0, 0, MiniGameScreen.canvasWidth, MiniGameScreen.canvasHeight - 16);
                GameBoard.drawIconFrame(g, 3, cellStates[phase] - 35 + 23, (MiniGameScreen.screenHeight - 71 >> 1) + dys[n3 - 1] + auxTableO[n3 - 1], 17);
            }
        }
    }

    /**
     * Steps to the next cellFlags entry and makes it the current stage, then picks the active
     * column from the low field of stage.
     */
    private static void advanceStep3() {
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
            actionCount = MiniGameScreen.screenWidth - 28 >> 1;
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
                int n = (MiniGameScreen.screenHeight >> 1) - 45 + 45 - 22;
                int n2 = (MiniGameScreen.screenHeight >> 2) - 23;
                activeCount = 24;
                baseX = (n - n2) / 3;
                level = 0;
                countdown = 0;
                stage = 3;
                flashing = false;
                baseY = 0;
                MiniGameScreen.hudFlags &= 0xFFFFFFFFFFDFFFFFL;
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
                int n = (MiniGameScreen.screenHeight >> 1) - 45 + 45 - 22;
                int n3 = (MiniGameScreen.screenHeight >> 2) * 3 - 23;
                activeCount = 42;
                baseX = (n3 - n) / 3;
                stage = 4;
                MiniGameScreen.hudFlags &= 0xFFFFFFFFFFBFFFFFL;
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
                // Replaces hudFlags outright, setting only 0x400000 here and 0x200000 below; the
                // branches that leave those stages clear the same bits again.
                MiniGameScreen.hudFlags = 0x400000L;
                level = 0;
                countdown = 0;
            }
        } else if (stage == 4) {
            level += baseX;
            countdown += activeCount;
            if (level == 3 * baseX) {
                stage = 2;
                MiniGameScreen.hudFlags = 2097152L;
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
            GraphicsUtil.drawImage(g, altIconImage, 0 + n * 36 / 2, 2, 0);
        }
        GameBoard.drawSprite(g, panelImage, 7, (MiniGameScreen.screenHeight >> 2) - 32, 93, 65, 0, 0, 0, false);
        GameBoard.drawSprite(g, panelImage, 7, (MiniGameScreen.screenHeight >> 2) * 3 - 32, 93, 65, 0, 0, 0, false);
        GameBoard.drawSprite(g, borderImage, 100, (MiniGameScreen.screenHeight >> 1) - 45, 91, 91, 0, 0, 0, false);
        GameBoard.drawSprite(g, cardImage, 12, (MiniGameScreen.screenHeight >> 2) - 32 + 8, 82, 49, 0, 0, 0, false);
        GameBoard.drawSprite(g, cardImage, 12, (MiniGameScreen.screenHeight >> 2) * 3 - 32 + 8, 82, 49, 0, 49, 0, false);
        GameBoard.drawSprite(g, cursorImage, 116, (MiniGameScreen.screenHeight >> 1) - 45 + 16, 58, 58, 0, 0, 0, false);
        if (stage == 0 || stage == 3) {
            int n2 = 0;
            int n3 = (MiniGameScreen.screenHeight >> 2) - 23;
            // The lowest set bit among 1, 2, 4 and 8 picks one of four columns 18 pixels apart (x
            // 7, 25, 43, 61); with none set the sprite sits at x 0.
            if ((angleOffset & 1) != 0) {
                n2 = 7;
            } else if ((angleOffset & 2) != 0) {
                n2 = 25;
            } else if ((angleOffset & 4) != 0) {
                n2 = 43;
            } else if ((angleOffset & 8) != 0) {
                n2 = 61;
            }
            // Bits 0x10 to 0x100 choose one 34x47 frame. The 0x40 frame is also offset by
            // countdown and level, which is how the stage 3 slide moves it.
            if ((angleOffset & 0x10) != 0) {
                GameBoard.drawSprite(g, spriteSheet, n2, n3, 34, 47, 102, 0, 0, false);
            } else if ((angleOffset & 0x20) != 0) {
                GameBoard.drawSprite(g, spriteSheet, n2, n3, 34, 47, 102, 47, 0, false);
            } else if ((angleOffset & 0x40) != 0) {
                GameBoard.drawSprite(g, spriteSheet, n2 + countdown, n3 + level, 34, 47, 0, 0, 0, false);
            } else if ((angleOffset & 0x80) != 0) {
                GameBoard.drawSprite(g, spriteSheet, n2, n3, 34, 47, 34, 0, 0, false);
            } else if ((angleOffset & 0x100) != 0) {
                GameBoard.drawSprite(g, spriteSheet, n2, n3, 34, 47, 68, 0, 0, false);
            }
            // stage & 3 is 0 only for stage 0 here, so the overlay flash starts only while the top
            // row is shown.
            if ((angleOffset & 0x20000) != 0 && (stage & 3) == 0) {
                cursorX = n2 + 5;
                cursorY = n3 + 12;
                flashing = true;
            }
            if (flashing) {
                // The overlay strip holds 23-pixel frames side by side; clipping to 23x23 and
                // shifting left by baseY * 23 shows frame baseY.
                g.setClip(cursorX, cursorY, 23, 23);
                GraphicsUtil.drawImage(g, overlayImage, cursorX - baseY * 23, cursorY, 0);
            }
            if ((angleOffset & 1) != 0) {
                g.setClip(15, (MiniGameScreen.screenHeight >> 2) - 8, 35, 16);
                GameBoard.drawIconFrame(g, 4, 50, (MiniGameScreen.screenHeight >> 2) - 8, 17);
            }
            if ((angleOffset & 8) != 0 && angleOffset != 131144) {
                g.setClip(60, (MiniGameScreen.screenHeight >> 2) - 8, 35, 16);
                GameBoard.drawIconFrame(g, 3, 60, (MiniGameScreen.screenHeight >> 2) - 8, 17);
            }
        } else if (stage == 1 || stage == 4) {
            // phase packs a 1-based column in bits 0-2 and a 1-based row in bits 3-6, and rows
            // past 5 wrap back by 5. For phase 0x3A the column is 2 - 1 = 1 and the row is 7 - 1 =
            // 6, wrapped to 1, giving the 44x44 tile at (44, 44).
            int n4 = phase & 7;
            int n5 = phase & 0x78;
            --n4;
            if ((n5 = (n5 >>= 3) - 1) > 5) {
                n5 -= 5;
            }
            // The clip window moves with the slide offsets, so the tile travels left with
            // countdown and down with level.
            g.setClip(123 - countdown, MiniGameScreen.screenHeight / 2 - 22 + level, 44, 44);
            GraphicsUtil.drawImage(g, backgroundImage, 123 - countdown - n4 * 44, MiniGameScreen.screenHeight / 2 - 22 + level - n5 * 44, 0);
            g.setClip(145, MiniGameScreen.screenHeight >> 1, 12, 12);
            GameBoard.drawIconFrame(g, 7, 145, (MiniGameScreen.screenHeight >> 1) - 6, 17);
        } else if (stage == 2 || stage == 5) {
            n = 0;
            int n6 = (MiniGameScreen.screenHeight >> 2) * 3 - 23;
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
                GameBoard.drawSprite(g, spriteSheet, n, n6, 34, 47, 0, 47, 0, false);
            } else if ((actionCount & 0x400) != 0) {
                GameBoard.drawSprite(g, spriteSheet, n, n6, 34, 47, 34, 47, 0, false);
            } else if ((actionCount & 0x800) != 0) {
                GameBoard.drawSprite(g, spriteSheet, n, n6, 34, 47, 68, 47, 0, false);
            } else if ((actionCount & 0x1000) != 0) {
                GameBoard.drawSprite(g, spriteSheet, n - countdown, n6, 34, 47, 0, 94, 0, false);
            } else if ((actionCount & 0x2000) != 0) {
                GameBoard.drawSprite(g, spriteSheet, n, n6, 34, 47, 34, 94, 0, false);
            } else if ((actionCount & 0x4000) != 0) {
                GameBoard.drawSprite(g, spriteSheet, n, n6, 34, 47, 102, 94, 0, false);
            } else if ((actionCount & 0x8000) != 0) {
                GameBoard.drawSprite(g, spriteSheet, n, n6, 34, 47, 68, 94, 0, false);
            }
            // stage & 5 is 0 for stage 2 but not for stage 5, and animating2 blocks a second
            // start. Only the outer columns get a flash position: 11 pixels left of the sprite at
            // x 7, or its right edge minus 11 at x 61. baseY is cleared in every case.
            if ((actionCount & 0x10000) != 0 && !animating2 && !flashing && (stage & 5) == 0) {
                if (n == 61) {
                    cursorX = n + 34 - 11;
                    cursorY = n6;
                    flashing = true;
                } else if (n == 7) {
                    cursorX = n - 11;
                    cursorY = n6;
                    flashing = true;
                }
                baseY = 0;
            }
            if (flashing) {
                g.setClip(cursorX, cursorY, 23, 47);
                GraphicsUtil.drawImage(g, aidImage, cursorX - baseY * 23, cursorY, 0);
            }
            // Icon frames for the outer columns are hidden during the stage 5 countdown.
            if (stage != 5) {
                if ((actionCount & 1) != 0) {
                    g.setClip(15, (MiniGameScreen.screenHeight >> 2) * 3 - 8, 35, 16);
                    GameBoard.drawIconFrame(g, 4, 50, (MiniGameScreen.screenHeight >> 2) * 3 - 8, 17);
                }
                if ((actionCount & 8) != 0) {
                    g.setClip(60, (MiniGameScreen.screenHeight >> 2) * 3 - 8, 35, 16);
                    GameBoard.drawIconFrame(g, 3, 60, (MiniGameScreen.screenHeight >> 2) * 3 - 8, 17);
                }
            }
        }
    }

    // Advances each cell's timed state; auxTableO holds the two occupied slots (-1 when free).
    private static void updateEnemies() {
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
            int n = cellStates[i] & 7;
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
            } else if ((cellStates[i] & 0x40) == 0 && (cellStates[i] & 0x80) == 0 || n >= 5) {
                if (n >= 5) {
                    if (auxTableN[i] > 0) {
                        auxTableN[i]--;
                    } else if (n == 5) {
                        cellStates[i] &= ~5;
                        cellStates[i] |= 6;
                        auxTableN[i] = 10;
                    } else if (n == 6) {
                        cellStates[i] &= ~6;
                        cellStates[i] |= 7;
                        auxTableN[i] = 10;
                    } else if (n == 7) {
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
            } else if (n == 2) {
                cellStates[i] &= ~2;
                cellStates[i] |= 3;
                auxTableN[i] = 50;
            } else if (n == 3) {
                cellStates[i] &= ~3;
                cellStates[i] |= 4;
                auxTableN[i] = 50;
            } else if (n == 4) {
                cellStates[i] &= ~4;
                cellStates[i] |= 5;
                auxTableN[i] = 10;
            }
        }
    }

}
