/*
 * Loads and caches the pictures each cooking minigame stage needs, animates puffs of smoke and a
 * ring of pulsing icons, places a sprite on a circle by angle, and drops the cached images and
 * tables so memory can be reclaimed. Images live in a fixed set of shared static slots that every
 * stage fills differently, so loadLevelImages must follow freeImages when the stage changes. The
 * smoke code must start with initSmokeEffect; after that, spawnSmoke fills free particle slots and
 * each drawSmoke call both draws and advances them. The spin icons take their anchor from
 * setOrigin and their animation phase from a counter that setOrigin resets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Image loading for each minigame stage, the smoke and spin animation helpers, and the routines that
// release cached tables and images.
public final class GameBoard {
   /**
    * Shared image slots whose content depends on the stage: panelImage is the eggs picture in
    * stage 0 but the bowl in stage 1, so code that draws a slot must know which stage loaded it.
    */
   private static Image panelImage, spriteSheet, backImage, backgroundImage, cursorImage;
   private static Image borderImage, cardImage, overlayImage, aidImage, altIconImage;
   private static Image arrowsImage;
   private static int[] cellFlags;
   static int[] cellLevels;
   private static int[] cellStates, dxs, dys;
   private static int[] spriteSrcX, spriteSrcY, altSpriteW, altSpriteH, columnSteps;
   private static int[] frameTableK, frameTableL, frameTableM, auxTableN, auxTableO, auxTableP;
   private static int[] angleTable, auxTableR;
   /**
    * Every write to the smoke tables is guarded by dirty2, which only initSmokeEffect sets.
    */
   private static long flags;
   static boolean dirty;
   private static Graphics backBufferGraphics;

   // Smoke particles: colorTable holds x, frameTableC holds y, frameTableD packs the state
   // (bit 24 active, bits 16-23 rise speed, bits 8-15 sprite row, bits 0-7 frame).
   private static int[] configTable, frameTableA, cosTable = null, cosTable2 = null, colorTable;
   private static int[] frameTableC, frameTableD;
   private static long[] smokeStartTimes;
   private static long lastTime;
   private static int smokeCount;
   private static boolean dirty2;

   /**
    * originX and colIndex are the anchor point for drawSpinIcons, rowCount is its animation
    * counter, and attemptsLeft counts down in tickFrame.
    */
   private static int originX, colIndex, rowCount, attemptsLeft;
   private static long frameTimer;
   static boolean finished;
   private static Image smokeImage;
   private static int[] buffer = null;

   /**
    * Once finished is set, the countdown stops; otherwise attemptsLeft drops by one on every 16th
    * call, so 48 calls cost three attempts.
    */
   private static void tickFrame() {
      if (finished)
         return;
      frameTimer++;
      if (frameTimer == 16) {
         frameTimer = 0;
         attemptsLeft--;
      }
   }

   /**
    * Resetting rowCount restarts the icon pulse at its first frame for the new anchor.
    */
   private static void setOrigin(int x, int y) {
      originX = x;
      colIndex = y;
      rowCount = 0;
   }

   /**
    * Each call advances rowCount once, and frame becomes (rowCount / 2) % 4 with 3 folded back to
    * 1, giving the sequence 0,0,1,1,2,2,1,1 with each frame held for two calls. Bits 0 to 3 of
    * mask pick the four icon positions, which sit symmetrically around the anchor. Bits 0 and 1
    * draw from the sheet's second row of size-by-size cells and bits 2 and 3 from the first row.
    * The clip is left set to the last icon drawn, so callers must reset it before drawing anything
    * else.
    */
   private static void drawSpinIcons(Graphics g, Image img, int size, int mask) {
      int frame;
      frame = ++rowCount / 2 % 4;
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
            g.setClip(originX + dx, colIndex + dy, size, size);
            // Shifting the sheet left by frame * size brings column frame into the clip window.
            Utils.drawImage(g, img, originX + dx - frame * size, colIndex + dy - (i < 2 ? size : 0), 0);
         }
      }
   }

   /**
    * Only the first call does any work, because dirty2 is never cleared, so max and ms passed on
    * later calls are ignored. ms is how long each smoke frame stays on screen; max is capped at
    * the 16 slots, so 20 gives 16 particles.
    */
   private static void initSmokeEffect(int max, long ms) {
      if (dirty2)
         return;

      colorTable = new int[16];
      frameTableC = new int[16];
      frameTableD = new int[16];
      smokeStartTimes = new long[16];
      lastTime = ms;
      smokeCount = Math.min(16, max);

      // The smoke sheet is loaded only once and reused until freeImages drops it.
      if (smokeImage == null)
         smokeImage = Utils.loadImage("/smoke.png");

      for (int i = 0; i < smokeCount; i++) {
         colorTable[i] = 0;
         frameTableC[i] = 0;
         frameTableD[i] = 0;
         smokeStartTimes[i] = 0;
      }
      dirty2 = true;
   }

   /**
    * Takes the first slot whose active bit is clear; when all smokeCount slots are busy, the puff
    * is dropped without notice. Both byte values are masked to their low 8 bits, so 300 is stored
    * as 44.
    */
   private static void spawnSmoke(int x, int y, int opacity, int size) {
      if (!dirty2)
         return;
      for (int i = 0; i < smokeCount; i++) {
         if ((frameTableD[i] & 0x1000000) == 0) {
            colorTable[i] = x;
            frameTableC[i] = y;
            // opacity lands in bits 16 to 23, which drawSmoke reads as the rise per frame, and
            // size in bits 8 to 15, the sprite row; the frame field starts at 0.
            frameTableD[i] = ((opacity & 0xff) << 16) | ((size & 0xff) << 8);
            smokeStartTimes[i] = System.currentTimeMillis();
            // The active bit is set last, after the whole slot is written.
            frameTableD[i] |= 0x1000000;
            return;
         }
      }
   }

   /**
    * Each call draws every active puff and then moves it up by its rise value, so the speed is in
    * pixels per draw call, not per unit of time.
    */
   private static void drawSmoke(Graphics g) {
      if (!dirty2)
         return;
      int opacity, maxSize, speed, x, y;

      for (int i = 0; i < smokeCount; i++) {
         if ((frameTableD[i] & 0x1000000) > 0) {
            opacity = frameTableD[i] & 0xff;
            maxSize = frameTableD[i] >> 8 & 0xff;
            speed = frameTableD[i] >> 16 & 0xff;
            x = colorTable[i];
            y = frameTableC[i];

            // The clip keeps out the 16-pixel strips at the top and bottom of the screen, then is
            // narrowed to one 35-pixel cell.
            g.setClip(0, 16, Screen.screenWidth, Screen.screenHeight - 32);
            g.clipRect(x, y, 35, 35);
            // With frame 2 and row 1 at (50, 100), the sheet is drawn at (-20, 65), so the clip
            // shows the sheet region from (70, 35) to (105, 70).
            Utils.drawImage(g, smokeImage, x - opacity * 35, y - maxSize * 35, 0);

            frameTableC[i] -= speed;

            // The frame advances at most once per draw, and only after lastTime ms have passed
            // since the puff appeared or last advanced. After frame 5 has expired the whole word
            // is cleared, which frees the slot, so each puff plays frames 0 to 5.
            if (System.currentTimeMillis() - smokeStartTimes[i] > lastTime) {
               if (opacity == 5)
                  frameTableD[i] = 0;
               else {
                  frameTableD[i] &= (~0xff);
                  frameTableD[i] |= (++opacity & 0xff);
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
         m = 1 * (cosTable[a] * r / 32);
      else if (a >= 90 && a <= 179)
         m = 1 * (cosTable[90 - (a - 90)] * r / 32);
      else if (a >= 180 && a <= 269)
         m = -1 * (cosTable[a - 180] * r / 32);
      else if (a >= 270 && a <= 359)
         m = -1 * (cosTable[90 - (a - 270)] * r / 32);
      return m;
   }

   /**
    * Mirrors the angle the same way as getOffsetX but reads cosTable2. The sign is negative for 0
    * to 89 and 270 to 359, so with screen y growing downward those angles point up. Angles outside
    * 0 to 359 give 0.
    */
   private static int getOffsetY(int a, int r) {
      int m = 0;
      if (a >= 0 && a <= 89)
         m = -1 * (cosTable2[a] * r / 32);
      else if (a >= 90 && a <= 179)
         m = 1 * (cosTable2[90 - (a - 90)] * r / 32);
      else if (a >= 180 && a <= 269)
         m = 1 * (cosTable2[a - 180] * r / 32);
      else if (a >= 270 && a <= 359)
         m = -1 * (cosTable2[90 - (a - 270)] * r / 32);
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
      Utils.drawImage(g, img, x + dx - (frameW >> 1) - frameOffsetX, y + dy - (frameH >> 1) - frameOffsetY, 0);
   }

   private static boolean isActionHeld(int action) {
      // True only while the key for action is down and bit 5 (value 32) of Input.keyState is
      // clear.
      if (Input.isKeyDown(action) && (Input.keyState & 32) == 0)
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
            if (panelImage == null) panelImage = Utils.loadImage("/mg1_eggs.png");
            if (spriteSheet == null) spriteSheet = Utils.loadImage("/mg1_handBowl.png");
            if (arrowsImage == null) arrowsImage = Utils.loadImage("/mgArrows.png");
            break;
         case 1:
            if (panelImage == null) panelImage = Utils.loadImage("/bowl.png");
            if (spriteSheet == null) spriteSheet = Utils.loadImage("/mg2_beatEggs.png");
            if (arrowsImage == null) arrowsImage = Utils.loadImage("/mgArrows.png");
            break;
         case 2:
            if (panelImage == null) panelImage = Utils.loadImage("/bowl.png");
            if (spriteSheet == null) spriteSheet = Utils.loadImage("/mg3_ingredients.png");
            if (backImage == null) backImage = Utils.loadImage("/cursorBig.png");
            if (backgroundImage == null) backgroundImage = Utils.loadImage("/keyIcons.png");
            break;
         case 3:
            if (panelImage == null) panelImage = Utils.loadImage("/mg4_pan.png");
            if (spriteSheet == null) spriteSheet = Utils.loadImage("/mg4_egg.png");
            if (backImage == null) backImage = Utils.loadImage("/mg4_roll1.png");
            if (backgroundImage == null) backgroundImage = Utils.loadImage("/mg4_roll2.png");
            if (cursorImage == null) cursorImage = Utils.loadImage("/mg4_roll3.png");
            if (arrowsImage == null) aidImage = Utils.loadImage("/adjuster.png");
            if (borderImage == null) borderImage = Utils.loadImage("/flame2.png");
            if (cardImage == null) cardImage = Utils.loadImage("/flame1.png");
            if (overlayImage == null) overlayImage = Utils.loadImage("/flame0.png");
            if (arrowsImage == null) arrowsImage = Utils.loadImage("/mgArrows.png");
            break;
         case 4:
            if (panelImage == null) panelImage = Utils.loadImage("/mg5_onion.png");
            if (arrowsImage == null) arrowsImage = Utils.loadImage("/mgArrows.png");
            break;
         case 5:
            if (panelImage == null) panelImage = Utils.loadImage("/mg6_onion.png");
            if (spriteSheet == null) spriteSheet = Utils.loadImage("/mg6_hand.png");
            break;
         case 6:
            if (panelImage == null) panelImage = Utils.loadImage("/bowl.png");
            if (spriteSheet == null) spriteSheet = Utils.loadImage("/mg7_mazeru.png");
            if (arrowsImage == null) arrowsImage = Utils.loadImage("/mgArrows.png");
            break;
         case 7:
            if (spriteSheet == null) spriteSheet = Utils.loadImage("/mg8_fat.png");
            if (backImage == null) backImage = Utils.loadImage("/mg8_pan1.png");
            if (backgroundImage == null) backgroundImage = Utils.loadImage("/mg8_bubbles.png");
            if (cursorImage == null) cursorImage = Utils.loadImage("/mg8_butter0.png");
            if (borderImage == null) borderImage = Utils.loadImage("/mg8_butter1.png");
            break;
         case 8:
            // Onion variants are the same image recoloured with palette pairs read from mg9.bin.
            byte[] byteData = Utils.loadBytes("/mg9.bin");
            // Eight palette entries of six values each: three taken from the base block at bytes 0
            // to 23, then three from one variant block. The variant blocks start at bytes 24, 48,
            // 72 and 96, so the file must hold at least 120 bytes.
            short[] rawPixelData = new short[4 * 12];
            if (cursorImage == null) cursorImage = Utils.loadImage("/mg9_onions_one.png");
            if (borderImage == null) {
               // For i = 2, entries 12 to 14 get bytes 6 to 8 and entries 15 to 17 get bytes 30 to
               // 32.
               for (int i = 0; i < rawPixelData.length / 6; i++) {
                  rawPixelData[i * 6] = (short) byteData[i * 3];
                  rawPixelData[i * 6 + 1] = (short) byteData[i * 3 + 1];
                  rawPixelData[i * 6 + 2] = (short) byteData[i * 3 + 2];
                  rawPixelData[i * 6 + 3] = (short) byteData[i * 3 + 24];
                  rawPixelData[i * 6 + 4] = (short) byteData[i * 3 + 25];
                  rawPixelData[i * 6 + 5] = (short) byteData[i * 3 + 26];
               }
               // The same buffer is refilled before each variant, so each loadPaletteImage call
               // sees only its own block.
               borderImage = Utils.loadPaletteImage("/mg9_onions_one.png", rawPixelData);
            }
            if (cardImage == null) {
               for (int i = 0; i < rawPixelData.length / 6; i++) {
                  rawPixelData[i * 6] = (short) byteData[i * 3];
                  rawPixelData[i * 6 + 1] = (short) byteData[i * 3 + 1];
                  rawPixelData[i * 6 + 2] = (short) byteData[i * 3 + 2];
                  rawPixelData[i * 6 + 3] = (short) byteData[i * 3 + 48];
                  rawPixelData[i * 6 + 4] = (short) byteData[i * 3 + 49];
                  rawPixelData[i * 6 + 5] = (short) byteData[i * 3 + 50];
               }
               cardImage = Utils.loadPaletteImage("/mg9_onions_one.png", rawPixelData);
            }
            if (overlayImage == null) {
               for (int i = 0; i < rawPixelData.length / 6; i++) {
                  rawPixelData[i * 6] = (short) byteData[i * 3];
                  rawPixelData[i * 6 + 1] = (short) byteData[i * 3 + 1];
                  rawPixelData[i * 6 + 2] = (short) byteData[i * 3 + 2];
                  rawPixelData[i * 6 + 3] = (short) byteData[i * 3 + 72];
                  rawPixelData[i * 6 + 4] = (short) byteData[i * 3 + 73];
                  rawPixelData[i * 6 + 5] = (short) byteData[i * 3 + 74];
               }
               overlayImage = Utils.loadPaletteImage("/mg9_onions_one.png", rawPixelData);
            }
            if (aidImage == null) {
               for (int i = 0; i < rawPixelData.length / 6; i++) {
                  rawPixelData[i * 6] = (short) byteData[i * 3];
                  rawPixelData[i * 6 + 1] = (short) byteData[i * 3 + 1];
                  rawPixelData[i * 6 + 2] = (short) byteData[i * 3 + 2];
                  rawPixelData[i * 6 + 3] = (short) byteData[i * 3 + 96];
                  rawPixelData[i * 6 + 4] = (short) byteData[i * 3 + 97];
                  rawPixelData[i * 6 + 5] = (short) byteData[i * 3 + 98];
               }
               aidImage = Utils.loadPaletteImage("/mg9_onions_one.png", rawPixelData);
            }
            if (panelImage == null) panelImage = Utils.loadImage("/mg9_onion.png");
            if (spriteSheet == null) spriteSheet = Utils.loadImage("/mg8_pan0.png");
            if (backImage == null) backImage = Utils.loadImage("/mg9_fat.png");
            break;
         case 9:
            if (panelImage == null) panelImage = Utils.loadImage("/mg10_pan.png");
            if (spriteSheet == null) spriteSheet = Utils.loadImage("/mg10_spices0.png");
            if (backImage == null) backImage = Utils.loadImage("/mg10_spices1.png");
            if (backgroundImage == null) backgroundImage = Utils.loadImage("/mg10_rice0.png");
            if (cursorImage == null) cursorImage = Utils.loadImage("/mg10_rice1.png");
            if (borderImage == null) borderImage = Utils.loadImage("/mg10_rice2.png");
            if (cardImage == null) cardImage = Utils.loadImage("/mg10_rice3.png");
            if (overlayImage == null) overlayImage = Utils.loadImage("/mg10_fat.png");
            if (aidImage == null) aidImage = Utils.loadImage("/flame2.png");
            if (arrowsImage == null) arrowsImage = Utils.loadImage("/mgArrows.png");
            break;
         case 10:
            if (panelImage == null) panelImage = Utils.loadImage("/bowl.png");
            if (spriteSheet == null) spriteSheet = Utils.loadImage("/mg11_ingredients.png");
            if (backImage == null) backImage = Utils.loadImage("/cursorBig.png");
            if (backgroundImage == null) backgroundImage = Utils.loadImage("/keyIcons.png");
            break;
         case 11:
            if (panelImage == null) panelImage = Utils.loadImage("/bowl.png");
            if (spriteSheet == null) spriteSheet = Utils.loadImage("/mg12_meat.png");
            if (backImage == null) backImage = Utils.loadImage("/mg12_hands.png");
            if (backgroundImage == null) backgroundImage = Utils.loadImage("/mg12_arm0.png");
            if (cursorImage == null) cursorImage = Utils.loadImage("/mg12_arm1.png");
            if (borderImage == null) borderImage = Utils.loadImage("/mg12_arrows.png");
            break;
         case 12:
            if (panelImage == null) panelImage = Utils.loadImage("/plate0.png");
            if (spriteSheet == null) spriteSheet = Utils.loadImage("/mg13_roulade0.png");
            if (backImage == null) backImage = Utils.loadImage("/mg13_roulade1.png");
            if (backgroundImage == null) backgroundImage = Utils.loadImage("/mg13_roulade2.png");
            if (cursorImage == null) cursorImage = Utils.loadImage("/mg13_roulade3.png");
            if (borderImage == null) borderImage = Utils.loadImage("/mg13_roulade4.png");
            if (cardImage == null) cardImage = Utils.loadImage("/mg13_spit.png");
            if (overlayImage == null) overlayImage = Utils.loadImage("/mg13_meat0.png");
            if (aidImage == null) aidImage = Utils.loadImage("/mg13_meat1.png");
            if (altIconImage == null) altIconImage = Utils.loadImage("/mg13_icon.png");
            if (arrowsImage == null) arrowsImage = Utils.loadImage("/mgArrows.png");
            break;
         case 13:
            if (panelImage == null) panelImage = Utils.loadImage("/mg14_potatos.png");
            if (spriteSheet == null) spriteSheet = Utils.loadImage("/mg14_cabbage.png");
            if (backImage == null) backImage = Utils.loadImage("/mg14_instruction.png");
            if (backgroundImage == null) backgroundImage = Utils.loadImage("/mg14_bubble.png");
            if (cursorImage == null) cursorImage = Utils.loadImage("/mg14_soup.png");
            if (borderImage == null) borderImage = Utils.loadImage("/mg14_spoon.png");
            if (cardImage == null) cardImage = Utils.loadImage("/nabe.png");
            if (arrowsImage == null) arrowsImage = Utils.loadImage("/adjuster.png");
            if (overlayImage == null) overlayImage = Utils.loadImage("/flame2.png");
            if (aidImage == null) aidImage = Utils.loadImage("/flame1.png");
            if (altIconImage == null) altIconImage = Utils.loadImage("/flame0.png");
            break;
         case 14:
            if (panelImage == null) panelImage = Utils.loadImage("/bowl.png");
            if (spriteSheet == null) spriteSheet = Utils.loadImage("/mg15_potatoes.png");
            break;
         case 15:
            if (panelImage == null) panelImage = Utils.loadImage("/bowl.png");
            if (spriteSheet == null) spriteSheet = Utils.loadImage("/mg16_hands.png");
            if (backgroundImage == null) backgroundImage = Utils.loadImage("/mg16_shapes.png");
            if (arrowsImage == null) arrowsImage = Utils.loadImage("/mgArrows.png");
            break;
         case 16:
            if (panelImage == null) panelImage = Utils.loadImage("/mg17_plate.png");
            if (spriteSheet == null) spriteSheet = Utils.loadImage("/mg17_coating1.png");
            if (backgroundImage == null) backgroundImage = Utils.loadImage("/mg17_coating2.png");
            if (cursorImage == null) cursorImage = Utils.loadImage("/mg2_beatEggs.png");
            if (arrowsImage == null) arrowsImage = Utils.loadImage("/mgArrows.png");
            if (borderImage == null) borderImage = Utils.loadImage("/bowl.png");
            if (cardImage == null) cardImage = Utils.loadImage("/mg17_flourCrumbs.png");
            if (overlayImage == null) overlayImage = Utils.loadImage("/mg17_flour.png");
            if (aidImage == null) aidImage = Utils.loadImage("/mg17_crumbs.png");
            if (altIconImage == null) altIconImage = Utils.loadImage("/mg17_icon.png");
            break;
         case 17:
            if (spriteSheet == null) spriteSheet = Utils.loadImage("/mg18_div.png");
            if (cursorImage == null) cursorImage = Utils.loadImage("/mg17_plate.png");
            if (borderImage == null) borderImage = Utils.loadImage("/nabe.png");
            if (panelImage == null) panelImage = Utils.loadImage("/flame1.png");
            if (cardImage == null) cardImage = Utils.loadImage("/mg18_fat.png");
            if (overlayImage == null) overlayImage = Utils.loadImage("/mg18_bubbles.png");
            break;
         case 18:
            if (panelImage == null) panelImage = Utils.loadImage("/mg19_div.png");
            if (arrowsImage == null) arrowsImage = Utils.loadImage("/mgArrows.png");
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
      Screen.gcPause();
   }

   /**
    * Clears the smoke tables as well as the per-level tables. dirty2, smokeCount and the other
    * flags are left unchanged.
    */
   static void freeAllTables() {
      configTable =
            cosTable = cosTable2 = frameTableA = colorTable = frameTableC = frameTableD = null;
      smokeStartTimes = null;
      cellFlags = cellLevels = cellStates = dxs = dys = null;
      spriteSrcX = spriteSrcY = altSpriteW = altSpriteH = columnSteps = null;
      frameTableK = frameTableL = frameTableM = null;
      auxTableN = auxTableO = auxTableP = angleTable = auxTableR = null;
      Screen.gcPause();
   }

   /**
    * Clears only the per-level tables and keeps configTable, the two angle tables, frameTableA and
    * the smoke particle arrays.
    */
   static void freeLevelTables() {
      cellFlags = cellLevels = cellStates = dxs = dys = null;
      spriteSrcX = spriteSrcY = altSpriteW = altSpriteH = columnSteps = null;
      frameTableK = frameTableL = frameTableM = null;
      auxTableN = auxTableO = auxTableP = angleTable = auxTableR = null;
      Screen.gcPause();
   }
}
