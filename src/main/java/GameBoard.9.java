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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {
   private static Image panelImage;
   private static Image spriteSheet;
   private static Image cursorImage;
   private static Image borderImage;
   private static Image cardImage;
   private static Image overlayImage;
   private static Image arrowsImage;
   private static int stage;
   static int angleOffset;
   private static int phase;
   static int actionCount;
   static int counter;
   private static int bonusCount;
   private static int countdown;
   private static int level;
   private static int activeCount;
   /**
    * Read by updateGame and drawCells as the bit flags of ten cells; drawScene keeps sparkle x
    * positions in entries 0 and 1, with 0 meaning no sparkle.
    */
   private static int[] cellFlags;
   /**
    * drawCells reads this as each cell's x; drawScene keeps sparkle y positions in entries 0 and
    * 1.
    */
   static int[] cellLevels;
   /**
    * drawCells reads this as each cell's y; drawScene uses the low three bits as a 1-based item
    * kind and bits 8, 16, 32, 64, 128 and 256 as where the item is.
    */
   private static int[] cellStates;
   private static int[] dxs;
   private static int[] dys;
   private static int[] spriteSrcX;
   private static int[] spriteSrcY;
   private static int[] altSpriteW;
   private static int[] altSpriteH;
   private static int[] auxTableN;
   /**
    * Entries 0 and 1 hold the index of the item in each of two slots, or -1 when the slot is free.
    */
   private static int[] auxTableO;
   static long eventMask;
   private static long flags;
   static boolean dirty;
   private static boolean animating2;
   private static int animTick;
   private static int delayCounter;
   private static int finishTimer;

   private static int lives;

   private static int[] configTable;

   private static int[] frameTableD;

   private static int activeFlags;

   private static int attemptsLeft;

   static boolean finished;

   private static int[] buffer = null;

   private static void drawScene(Graphics graphics) {
      // One icon is drawn for each unit left before countdown reaches configTable[17]; a zero or
      // negative count draws none. Icon x is 2 + i*33/2 with integer division, so icons sit at 2,
      // 18, 35, 51, alternating 16 and 17 pixels apart.
      int iconCount = configTable[17] - countdown;

      for (int i = 0; i < iconCount; ++i) {
         graphics.setClip(2 + i * 33 / 2, 4, 11, 9);
         // The sheet is placed so the 11x9 clip shows the region starting at (107, 44): 2+p minus
         // (3+p-108) is 107, and 4 minus -40 is 44.
         GraphicsUtil.drawImage(graphics, spriteSheet, 3 + i * 33 / 2 - 108, -40, 0);
      }

      drawSprite(
         graphics, cursorImage, 4, (MiniGameScreen.screenHeight >> 1) - 35, 69, 35, 93, 0, 0, false
      );
      drawSprite(
         graphics,
         cursorImage,
         10,
         (MiniGameScreen.screenHeight >> 1) - 35 + 5,
         56,
         24,
         93,
         35,
         0,
         false
      );
      drawSprite(
         graphics, cursorImage, 4, (MiniGameScreen.screenHeight >> 1) + 2, 69, 35, 93, 0, 0, false
      );
      if (animating2) {
         GraphicsUtil.drawImage(
            graphics,
            cardImage,
            28,
            MiniGameScreen.screenHeight / 2 + 2 + 17 - 3,
            0
         );
         GraphicsUtil.drawImage(
            graphics,
            cardImage,
            38,
            MiniGameScreen.screenHeight / 2 + 2 + 17,
            0
         );
         GraphicsUtil.drawImage(
            graphics,
            cardImage,
            38,
            MiniGameScreen.screenHeight / 2 + 2 + 17 - 7,
            0
         );
         GraphicsUtil.drawImage(
            graphics,
            cardImage,
            18,
            MiniGameScreen.screenHeight / 2 + 2 + 17,
            0
         );
         GraphicsUtil.drawImage(
            graphics,
            cardImage,
            18,
            MiniGameScreen.screenHeight / 2 + 2 + 17 - 7,
            0
         );
      }

      drawSprite(
         graphics,
         cursorImage,
         10,
         (MiniGameScreen.screenHeight >> 1) + 2 + 5,
         56,
         24,
         93,
         35,
         0,
         false
      );
      // The shift binds after the subtraction, so this is (canvasHeight-82)/2 for canvasHeight of
      // at least 82; with canvasHeight 200 this frame's top is 59+42-48+8 = 61.
      drawSprite(
         graphics,
         borderImage,
         110,
         0 + (MiniGameScreen.canvasHeight - 82 >> 1) + 42 - 48 + 8,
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
         0 + (MiniGameScreen.canvasHeight - 82 >> 1) + 42 - 35 - 48 + 8 + 12,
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
         0 + (MiniGameScreen.canvasHeight - 82 >> 1) + 42 - 24 - 48 + 8 + 12 - 3,
         74,
         24,
         72,
         0,
         0,
         false
      );
      // Same base as the next sections; with canvasHeight 200 it is 58.
      int sparkleBaseY = 0 + (MiniGameScreen.canvasHeight - 82) / 2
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
            int radius = Math.abs(MiniGameScreen.random.nextInt()) % 5;
            int angle = Math.abs(MiniGameScreen.random.nextInt()) % 359;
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
            int baseY = (MiniGameScreen.screenHeight >> 1) - 17;
            int x = 38 + dxs[i];
            int y = baseY + dys[i];
            drawSprite(graphics, spriteSheet, x, y, 36, 24, spriteSrcX[kind - 1], spriteSrcY[kind - 1], 0, false);
            // The 14x20 second frame is shifted 9 pixels left for the item in slot 0, 9 right for
            // slot 1, and by altSpriteH for the rest.
            int offset = auxTableO[0] == i ? -9 : (auxTableO[1] == i ? 9 : altSpriteH[i]);
            drawSprite(graphics, spriteSheet, x + 11 + offset, y - 10, 14, 20, altSpriteW[i], 24, 0, false);
         }
      }

      for (int i = 0; i < lives; ++i) {
         // Bit 256 marks an item falling from startY; actionCount is shared and grows by 2 for
         // each falling item drawn. With canvasHeight 200, startY is 38 and limitY 58, so the drop
         // passes the limit once actionCount reaches 22. The item is then switched from bit 256 to
         // bit 32, where assignSlots can pick it up.
         if ((cellStates[i] & 256) != 0) {
            int kind = cellStates[i] & 7;
            int limitY = 0 + (MiniGameScreen.canvasHeight - 82 >> 1)
               + 42
               - 12
               - 48
               + 8
               + 12
               - 3;
            int startY = 0 + (MiniGameScreen.canvasHeight - 82 >> 1)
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
            graphics.setClip(0, 0, MiniGameScreen.canvasWidth, limitY);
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
            int baseY = 0 + (MiniGameScreen.canvasHeight - 82 >> 1)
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

            int baseY = 0 + (MiniGameScreen.canvasHeight - 82 >> 1)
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
            drawSprite(graphics, spriteSheet, x + 11 + offset, y - 10, 14, 20, altSpriteW[i], 24, 0, false);
         }
      }

      for (int i = 0; i < lives; ++i) {
         int kind = cellStates[i] & 7;
         // Bit 16 marks a completed item, drawn in the lower row at half the screen height plus
         // 19.
         if ((cellStates[i] & 16) != 0) {
            int baseY = (MiniGameScreen.screenHeight >> 1) + 2 + 17;
            int x = 38 + dxs[i];
            int y = baseY + dys[i];
            drawSprite(graphics, spriteSheet, x, y, 36, 24, spriteSrcX[kind - 1], spriteSrcY[kind - 1], 0, false);
            int offset = auxTableO[0] == i ? -9 : (auxTableO[1] == i ? 9 : altSpriteH[i]);
            drawSprite(graphics, spriteSheet, x + 11 + offset, y - 10, 14, 20, altSpriteW[i], 24, 0, false);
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
      auxTableN[index] = Math.abs(MiniGameScreen.random.nextInt()) % 50;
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
               int radius = Math.abs(MiniGameScreen.random.nextInt()) % 45;
               int angle = Math.abs(MiniGameScreen.random.nextInt()) % 359;
               int offsetX = getOffsetX(angle, radius);
               int offsetY = getOffsetY(angle, radius);
               spawnSmoke(offsetX + 100 - 17, (MiniGameScreen.screenHeight - 94 >> 1) + 42 + offsetY - 17, 1, activeCount);
               countdown = 0;
            }

            if (level == 73) {
               int radius = Math.abs(MiniGameScreen.random.nextInt()) % 45;
               int angle = Math.abs(MiniGameScreen.random.nextInt()) % 359;
               int offsetX = getOffsetX(angle, radius);
               int offsetY = getOffsetY(angle, radius);
               spawnSmoke(offsetX + 100 - 17, (MiniGameScreen.screenHeight - 94 >> 1) + 42 + offsetY - 17, 1, activeCount);
               level = 0;
            }

            // In mode 1, while input bit 4 is held, every fifth tick advances the current cell by
            // one stage: 1 to 2, 4, 8 and 16. The first fifth tick after a press only sets counter
            // to 1, which drawCells shows as a bigger bubble.
            if (bonusCount == 1) {
               if ((Input.keyState & 4) != 0) {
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
               MiniGameScreen.hudFlags = 0L;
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
               MiniGameScreen.hudFlags = 2097152L;
               // The second assignment wins, so hudFlags ends with both bits set.
               MiniGameScreen.hudFlags = 2097152L | 4194304L;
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
                        picked = Math.abs(MiniGameScreen.random.nextInt()) % 10;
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
      drawSprite(graphics, panelImage, 0, MiniGameScreen.screenHeight - 94 >> 1, 168, 94, 0, 0, 0, false);

      for (int i = 0; i < 10; ++i) {
         int x = cellLevels[i];
         int y = cellStates[i];
         // Each layer draws at most one frame: the stage (2, 4, 8, 16), then 32, 64 or 128, then
         // the 256 overlay, then 512 to 4096, then 8192.
         if ((cellFlags[i] & 2) != 0) {
            drawSprite(graphics, panelImage, x + 0 + 1, (MiniGameScreen.screenHeight - 94 >> 1) + y + 13 - 5, 15, 5, 121, 101, 0, false
            );
         } else if ((cellFlags[i] & 4) != 0) {
            drawSprite(graphics, panelImage, x + 0 + 1, (MiniGameScreen.screenHeight - 94 >> 1) + y + 13 - 7, 15, 7, 121, 94, 0, false
            );
         } else if ((cellFlags[i] & 8) != 0) {
            drawSprite(graphics, panelImage, x + 0, (MiniGameScreen.screenHeight - 94 >> 1) + y, 18, 13, 103, 94, 0, false
            );
         } else if ((cellFlags[i] & 16) != 0) {
            drawSprite(graphics, panelImage, x + 0 - 2, (MiniGameScreen.screenHeight - 94 >> 1) + y - 1, 23, 15, 47, 122, 0, false);
         }

         if ((cellFlags[i] & 32) != 0) {
            drawSprite(graphics, panelImage, x + 0, (MiniGameScreen.screenHeight - 94 >> 1) + y, 20, 17, 0, 138, 0, false);
         } else if ((cellFlags[i] & 64) != 0) {
            drawSprite(graphics, panelImage, x + 0, (MiniGameScreen.screenHeight - 94 >> 1) + y, 20, 17, 20, 138, 0, false);
         } else if ((cellFlags[i] & 128) != 0) {
            drawSprite(graphics, panelImage, x + 0, (MiniGameScreen.screenHeight - 94 >> 1) + y, 20, 17, 40, 138, 0, false);
         }

         if ((cellFlags[i] & 256) != 0) {
            drawSprite(graphics, panelImage, x + 0 - 1, (MiniGameScreen.screenHeight - 94 >> 1) + y - 1, 20, 15, 103, 107, 0, false
            );
         }

         if ((cellFlags[i] & 512) != 0) {
            drawSprite(graphics, panelImage, x + 0, (MiniGameScreen.screenHeight - 94 >> 1) + y, 18, 13, 136, 94, 0, false);
         } else if ((cellFlags[i] & 1024) != 0) {
            drawSprite(graphics, panelImage, x + 0, (MiniGameScreen.screenHeight - 94 >> 1) + y, 15, 14, 154, 94, 0, false);
         } else if ((cellFlags[i] & 2048) != 0) {
            drawSprite(graphics, panelImage, x + 0, (MiniGameScreen.screenHeight - 94 >> 1) + y, 14, 13, 70, 122, 0, false);
         } else if ((cellFlags[i] & 4096) != 0) {
            drawSprite(graphics, panelImage, x + 0, (MiniGameScreen.screenHeight - 94 >> 1) + y - 1, 18, 14, 60, 138, 0, false);
         }

         if ((cellFlags[i] & 8192) != 0) {
            drawSprite(graphics, panelImage, x + 0, (MiniGameScreen.screenHeight - 94 >> 1) + y - 2, 17, 17, 86, 94, 0, false);
         }

         // The phase cell gets a pointer in mode 3, or a bubble in mode 1 that grows once counter
         // is non-zero.
         if (phase == i) {
            if (bonusCount == 3) {
               drawSprite(graphics, panelImage, x + 0 + 3, (MiniGameScreen.screenHeight - 94 >> 1) + y - 12, 12, 12, 78, 135, 0, false);
            } else if (bonusCount == 1) {
               int bubbleY = (MiniGameScreen.screenHeight - 94 >> 1) + y;
               int bubbleX = x + 0;
               if (counter == 0) {
                  drawSprite(graphics, panelImage, bubbleX + 9, bubbleY - 48, 39, 28, 47, 94, 0, false);
               } else {
                  drawSprite(graphics, panelImage, bubbleX + 9, bubbleY - 48, 47, 44, 0, 94, 0, false);
                  drawSprite(graphics, panelImage, bubbleX + 9, bubbleY - 48 + 44, 5, 14, 90, 134, 0, false);
               }
            }
         }

         if (bonusCount == 4 && angleOffset == i) {
            drawSprite(graphics, panelImage, x + 0 + 4, (MiniGameScreen.screenHeight - 94 >> 1) + y - stage, 10, 6, 86, 111, 0, false);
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

      GraphicsUtil.drawImage(graphics, image, x - srcX, y - srcY, 0);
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
         shiftX = 0 + width / 2;
      } else if ((anchor & 32) > 0) {
         shiftX = width + 0;
      }

      if ((anchor & 2) > 0) {
         shiftY = 0 + height / 2;
      } else if ((anchor & 4) > 0) {
         shiftY = height + 0;
      }

      // For example, frame 3 (48x12) with anchor 16|2 at (100, 50) clips and draws its frame at
      // (76, 44).
      graphics.setClip(x - shiftX, y - shiftY, width, height);
      GraphicsUtil.drawImage(graphics, arrowsImage, x - shiftX - srcX, y - shiftY - srcY, 0);
   }

   private static void drawTimer(Graphics graphics) {
      // The count is right-aligned at the top edge, using the font's width for the text.
      String text = new StringBuffer().append("").append(attemptsLeft).append(" SEC").toString();
      graphics.setClip(0, 0, MiniGameScreen.screenWidth, MiniGameScreen.screenHeight);
      GraphicsUtil.drawString(
         graphics,
         text,
         0 + MiniGameScreen.canvasWidth - GraphicsUtil.stringWidth(GraphicsUtil.getFont(graphics), text),
         1,
         0
      );
      // On levels 2 and 10, reaching zero with phase bit 2 set first changes phase to 4. 4 has bit
      // 2 clear, so the next call ends the round. Level 10 also pauses once through
      // TimingUtil.delay(200) when it ends, and every other level ends as soon as the count
      // reaches zero.
      if (MiniGameScreen.levelIndex == 2) {
         if (attemptsLeft <= 0) {
            if ((phase & 2) != 0) {
               phase = 4;
            } else {
               finished = true;
            }
         }
      } else if (MiniGameScreen.levelIndex == 10) {
         if (attemptsLeft <= 0) {
            if ((phase & 2) != 0) {
               phase = 4;
            } else if (!finished) {
               finished = true;
               TimingUtil.delay(200);
            }
         }
      } else if (attemptsLeft <= 0) {
         finished = true;
      }
   }
}
