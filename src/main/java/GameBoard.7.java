/*
 * Runs and paints a small timed mini-game on a J2ME canvas. All state lives in static fields, so
 * every method reads and writes the same board. advance steps angleOffset along cellLevels at most
 * once per counter milliseconds and classifies each entry with testBit, setting flags,
 * activeFlags, stage and finished. tick then ages those effects each frame: it lowers stage, runs
 * the countdown that raises phase, and clears timed flag bits. The paint methods only read this
 * state and draw clipped slices of shared images at positions centred on MiniGameScreen's canvas.
 * cellFlags is shared by several modes: spawnSparks and paintPanel2 treat entries 0 to 4 as packed
 * sparks, scatterOffsets writes coordinates into its even entries, and paintParticles reads twenty
 * entries as bit masks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {

    /**
     * Strip of frames 22 pixels wide that paintPanel2 picks from by stage; paintParticles also
     * draws it as a 91 by 91 backdrop.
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
     * Current step, 0 to 8 in the shown code. It picks the slices in paintAnimation and
     * paintIcons, the ring position and panel frames in paintPanel2, and the slider offset. tick
     * lowers it toward 0, and advance can set it to 8.
     */
    private static int stage;
    /**
     * Index into cellLevels that advance raises from 0 to 38. For stages 5 and 6 it is also a
     * pixel shift in paintAnimation.
     */
    static int angleOffset;
    /**
     * Raised each time the countdown completes. It selects a 25-pixel row of cursorImage and a
     * 32-pixel block of spark frames in paintPanel2.
     */
    private static int phase;
    /**
     * Minimum gap in milliseconds between two steps of advance, measured from eventMask.
     */
    static int counter;
    /**
     * Only the value 15 matters here: a category-6 cell then jumps stage to 8 and resets this to
     * 0.
     */
    private static int bonusCount;
    /**
     * Step 0 to 12 of the sprite that slides down in paintPanel2, four pixels per step.
     */
    private static int countdown;
    /**
     * Expected to be 0, 1 or 2. It picks the indicator image, the arrow marker offset, and which
     * cell category (4 or 5) starts a flag pulse in advance.
     */
    private static int level;
    /**
     * Ticks left before tick clears flag bits 0x10 and 0x400; 0 means no pulse is pending.
     */
    private static int activeCount;
    private static int[] cellFlags;
    /**
     * advance reads indices 1 to 38 and only bits 2 to 4 count. paintParticles adds its first 20
     * entries to x.
     */
    static int[] cellLevels;
    /**
     * scatterOffsets divides these by 65536, so they act as fixed-point values with 16 fraction
     * bits. paintParticles adds its first 20 entries to y.
     */
    private static int[] cellStates;
    private static int[] auxTableO;
    private static int[] auxTableP;
    private static int[] angleTable;
    private static int[] auxTableR;
    /**
     * Time in milliseconds, from System.currentTimeMillis, of the last advance call that got past
     * the time gate.
     */
    static long eventMask;
    /**
     * Bit set copied to MiniGameScreen.hudFlags on every tick. advance sets and replaces bits, and
     * tick clears 0x10 and 0x400 when activeCount runs out.
     */
    private static long flags;
    /**
     * Set by advance when angleOffset reaches 11.
     */
    static boolean dirty;
    /**
     * While true, tick raises countdown and paintPanel2 draws the sliding sprite. A category-7
     * cell ends the game only while this is false.
     */
    private static boolean animating;
    /**
     * resetState sets this to -1 and paintAnimation raises it to 0. Zero picks the first view in
     * paintAnimation and is the only value at which paintIcons draws.
     */
    private static int animFrame;
    private static int waitTicks;
    private static int animTick;
    private static int lives;
    private static int[] frameTableA;
    private static int[] colorTable;
    private static int[] frameTableC;
    private static int[] frameTableD;
    /**
     * Result code set by advance: 0x1088 for category 7, 0x890 for category 6, 0x4A0 for
     * categories 4 and 5. While it is non-zero, a category 4 or 5 cell on a level that does not
     * match leaves it alone.
     */
    private static int activeFlags;
    /**
     * Once true, advance only refreshes eventMask, tick only copies flags, and updateScroll does
     * nothing.
     */
    static boolean finished;

    /**
     * Fills cellFlags and cellLevels at indices 0, 2, 4, 6, 8 and 10 with a base point plus two
     * scaled offsets from cellStates. Odd indices are not written.
     */
    private static void scatterOffsets(int baseX, int baseY) {
        for (int i = 0; i < 12; i += 2) {
            // A second table entry, chosen at random, adds a smaller jitter of scale 2 on top of
            // the scale-6 offset.
            int rnd = Math.abs(MiniGameScreen.random.nextInt()) % 12;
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
     * its top at canvasHeight - 96. For example, a 176 by 208 canvas puts the box at 46, 112. Each
     * slice sets a clip, then draws the whole image shifted so that only the wanted columns or
     * rows land inside it. The last clip is not reset on return.
     */
    private static void paintAnimation(Graphics g) {
        // Raises the -1 left by resetState, so the first-view branches apply.
        if (animFrame < 0) animFrame = 0;
        switch (stage) {
            case 0: {
                if (animFrame == 0) {
                    GraphicsUtil.drawImage(
                            g,
                            spriteSheet,
                            0 + (MiniGameScreen.canvasWidth - 84) / 2,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2,
                            0);
                    GraphicsUtil.drawImage(
                            g,
                            aidImage,
                            0 + (MiniGameScreen.canvasWidth - 84) / 2 + 46,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + 24,
                            0);
                } else {
                    // The spriteSheet's left 46 columns, then backImage drawn 18 pixels left of an
                    // 18-wide clip, which shows backImage columns 18 to 35.
                    g.setClip(
                            0 + (MiniGameScreen.canvasWidth - 84) / 2,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2,
                            46,
                            78);
                    GraphicsUtil.drawImage(
                            g,
                            spriteSheet,
                            0 + (MiniGameScreen.canvasWidth - 84) / 2,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2,
                            0);
                    g.setClip(
                            0 + (MiniGameScreen.canvasWidth - 84) / 2 + 46,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2,
                            18,
                            78);
                    GraphicsUtil.drawImage(
                            g,
                            backImage,
                            0 + (MiniGameScreen.canvasWidth - 84) / 2 + 46 - 18,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2,
                            0);
                }
                break;
            }
            case 1: {
                if (animFrame == 0) {
                    g.setClip(
                            0 + (MiniGameScreen.canvasWidth - 84) / 2,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2,
                            35,
                            78);
                    GraphicsUtil.drawImage(
                            g,
                            spriteSheet,
                            0 + (MiniGameScreen.canvasWidth - 84) / 2,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2,
                            0);
                    g.setClip(
                            0 + (MiniGameScreen.canvasWidth - 84) / 2 + 35,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2,
                            18,
                            78);
                    GraphicsUtil.drawImage(
                            g,
                            backImage,
                            0 + (MiniGameScreen.canvasWidth - 84) / 2 + 35,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2,
                            0);
                } else {
                    g.setClip(
                            0 + (MiniGameScreen.canvasWidth - 84) / 2,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2,
                            53,
                            35);
                    // backgroundImage drawn 53 pixels left of the clip shows its columns 53 to 105
                    // in the top 35 rows. The second clip shows columns 0 to 52 of the same image
                    // at rows 35 to 77.
                    GraphicsUtil.drawImage(
                            g,
                            backgroundImage,
                            0 + (MiniGameScreen.canvasWidth - 84) / 2 - 53,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2,
                            0);
                    g.setClip(
                            0 + (MiniGameScreen.canvasWidth - 84) / 2,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + 35,
                            53,
                            43);
                    GraphicsUtil.drawImage(
                            g,
                            backgroundImage,
                            0 + (MiniGameScreen.canvasWidth - 84) / 2,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + 35 - 35,
                            0);
                }
                break;
            }
            case 2: {
                if (animFrame == 0) {
                    g.setClip(
                            0 + (MiniGameScreen.canvasWidth - 84) / 2,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2,
                            53,
                            78);
                    GraphicsUtil.drawImage(
                            g,
                            backgroundImage,
                            0 + (MiniGameScreen.canvasWidth - 84) / 2,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2,
                            0);
                } else {
                    g.setClip(
                            0 + (MiniGameScreen.canvasWidth - 84) / 2,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2,
                            53,
                            35);
                    GraphicsUtil.drawImage(
                            g,
                            backgroundImage,
                            0 + (MiniGameScreen.canvasWidth - 84) / 2,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2,
                            0);
                    g.setClip(
                            0 + (MiniGameScreen.canvasWidth - 84) / 2,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + 35,
                            53,
                            35);
                    GraphicsUtil.drawImage(
                            g,
                            backgroundImage,
                            0 + (MiniGameScreen.canvasWidth - 84) / 2 - 53,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + 35 - 35,
                            0);
                }
                break;
            }
            case 3: {
                if (animFrame == 0) {
                    g.setClip(
                            0 + (MiniGameScreen.canvasWidth - 84) / 2,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2,
                            53,
                            40);
                    GraphicsUtil.drawImage(
                            g,
                            backgroundImage,
                            0 + (MiniGameScreen.canvasWidth - 84) / 2,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2,
                            0);
                    g.setClip(
                            0 + (MiniGameScreen.canvasWidth - 84) / 2,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + 40,
                            53,
                            25);
                    // The image is drawn 78 rows above a clip that starts 40 rows down, so this
                    // 25-row clip shows image rows 78 to 102.
                    GraphicsUtil.drawImage(
                            g,
                            backgroundImage,
                            0 + (MiniGameScreen.canvasWidth - 84) / 2,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + 40 - 78,
                            0);
                } else {
                    g.setClip(
                            0 + (MiniGameScreen.canvasWidth - 84) / 2 + 4,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + 14,
                            18,
                            50);
                    GraphicsUtil.drawImage(
                            g,
                            cursorImage,
                            0 + (MiniGameScreen.canvasWidth - 84) / 2 + 4,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + 14,
                            0);
                    g.setClip(
                            0 + (MiniGameScreen.canvasWidth - 84) / 2 + 22,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + 14,
                            30,
                            50);
                    // Drawn 42 pixels left of the clip start, so columns 42 to 71 of cursorImage
                    // appear beside columns 0 to 17.
                    GraphicsUtil.drawImage(
                            g,
                            cursorImage,
                            0 + (MiniGameScreen.canvasWidth - 84) / 2 + 22 - 42,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + 14,
                            0);
                }
                break;
            }
            case 4: {
                if (animFrame == 0) {
                    g.setClip(
                            0 + (MiniGameScreen.canvasWidth - 84) / 2 + 4,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + 14,
                            42,
                            50);
                    GraphicsUtil.drawImage(
                            g,
                            cursorImage,
                            0 + (MiniGameScreen.canvasWidth - 84) / 2 + 4,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + 14,
                            0);
                } else {
                    g.setClip(
                            0 + (MiniGameScreen.canvasWidth - 84) / 2 + 17,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + 14,
                            29,
                            50);
                    GraphicsUtil.drawImage(
                            g,
                            borderImage,
                            0 + (MiniGameScreen.canvasWidth - 84) / 2 + 17 - 26,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + 14,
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
                        0 + (MiniGameScreen.canvasWidth - 84) / 2 + 20 - xShift,
                        16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + 14,
                        26,
                        50);
                GraphicsUtil.drawImage(
                        g,
                        borderImage,
                        0 + (MiniGameScreen.canvasWidth - 84) / 2 + 20 - xShift,
                        16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + 14,
                        0);
                // The three-pixel strip appears only after the first view.
                if (animFrame > 0) {
                    g.setClip(
                            0 + (MiniGameScreen.canvasWidth - 84) / 2 + 33 - xShift,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + yOffset,
                            3,
                            40);
                    GraphicsUtil.drawImage(
                            g,
                            cardImage,
                            0 + (MiniGameScreen.canvasWidth - 84) / 2 + 33 - xShift,
                            16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + yOffset,
                            0);
                    // Always true in stage 6, where yOffset is 17. In stage 5 it holds while
                    // angleOffset is above -16.
                    if (yOffset > -16) {
                        g.setClip(
                                0 + (MiniGameScreen.canvasWidth - 84) / 2 + 33 - xShift,
                                16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + 24,
                                3,
                                24);
                        // Drawing 3 pixels left of the clip shows cardImage columns 3 to 5 here
                        // instead of 0 to 2.
                        GraphicsUtil.drawImage(
                                g,
                                cardImage,
                                0 + (MiniGameScreen.canvasWidth - 84) / 2 + 33 - 3
                                        - xShift,
                                16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + 24,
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
                        0 + (MiniGameScreen.canvasWidth - 84) / 2 + 34,
                        16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + 33,
                        0);
                break;
            case 1:
                drawIconFrame(
                        g,
                        2,
                        0 + (MiniGameScreen.canvasWidth - 84) / 2 + 38,
                        16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 - 5,
                        0);
                break;
            case 2:
                drawIconFrame(
                        g,
                        0,
                        0 + (MiniGameScreen.canvasWidth - 84) / 2 + 38,
                        16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + 36,
                        0);
                break;
            case 3:
                drawIconFrame(
                        g,
                        3,
                        0 + (MiniGameScreen.canvasWidth - 84) / 2 + 10,
                        16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + 33,
                        0);
                break;
            case 4:
                drawIconFrame(
                        g,
                        4,
                        0 + (MiniGameScreen.canvasWidth - 84) / 2 - 7,
                        16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + 33,
                        0);
                break;
            case 5:
                drawIconFrame(
                        g,
                        7,
                        0 + (MiniGameScreen.canvasWidth - 84) / 2 + 28,
                        16 + (MiniGameScreen.canvasHeight - 32) - 78 - 2 + 34,
                        0);
                break;
        }
    }

    private static void tick() {
        // Copied before the finished check so the HUD still receives the final flags after the
        // game ends.
        MiniGameScreen.hudFlags = flags;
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
    private static void paintPanel2(Graphics g) {
        g.setClip(
                0 + (MiniGameScreen.canvasWidth - 176) / 2 + 108,
                0 + (MiniGameScreen.canvasHeight - 16 - 12 - 6),
                44,
                12);
        // Columns 0 to 43 of arrowsImage form the strip near the bottom, at canvasHeight - 34.
        GraphicsUtil.drawImage(
                g,
                arrowsImage,
                0 + (MiniGameScreen.canvasWidth - 176) / 2 + 108,
                0 + (MiniGameScreen.canvasHeight - 16 - 12 - 6),
                0);
        int y = 0 + (MiniGameScreen.canvasHeight - 16 - 12 - 6) + 5;
        int x = 0 + (MiniGameScreen.canvasWidth - 176) / 2 + 108;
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
        GraphicsUtil.drawImage(g, arrowsImage, x - 45, y, 0);
        x = 0 + (MiniGameScreen.canvasWidth - 176) / 2 + 33;
        y = 0 + (MiniGameScreen.canvasHeight - 176) / 2 + 31;
        g.setClip(x, y, 106, 35);
        GraphicsUtil.drawImage(g, cardImage, x, y, 0);
        x = 0 + (MiniGameScreen.canvasWidth - 176) / 2 + 33 + 16;
        y = 0 + (MiniGameScreen.canvasHeight - 176) / 2 + 31 + 8;
        g.setClip(x, y, 74, 25);
        // Each phase is a 25-row band of cursorImage. Phase 2 shows rows 50 to 74.
        GraphicsUtil.drawImage(
                g, cursorImage, x, y - 25 * phase, 0);
        for (int t = 0; t < 5; t++) {
            // A positive value means an occupied slot with bit 31 clear. A spark at 0, 0 in frame
            // 0 packs to 0, so it is skipped like an empty slot.
            if (cellFlags[t] > 0) {
                int x0 = (cellFlags[t] >> 28) & 0xf;
                x = cellFlags[t] >> 14 & 0x3fff;
                int x2 = x + 0 + (MiniGameScreen.canvasWidth - 176) / 2 + 33 + 16;
                y = (cellFlags[t] & 0x3fff);
                int y2 = y + 0 + (MiniGameScreen.canvasHeight - 176) / 2 + 31 + 8;
                // Spark frames are 8 pixels wide, and each phase holds four of them in 32 columns.
                // Frame 2 in phase 1 reads from column 16 + 32 = 48.
                x0 <<= 3;
                x0 += phase * 32;
                g.setClip(x2, y2, 8, 7);
                GraphicsUtil.drawImage(
                        g, backgroundImage, x2 - x0, y2, 0);
            }
        }
        // The clip keeps the sprite inside a 52-row band. countdown 0 to 12 moves it down 0 to 48
        // pixels.
        if (animating) {
            g.setClip(
                    0,
                    0 + (MiniGameScreen.canvasHeight - 176) / 2,
                    MiniGameScreen.canvasWidth,
                    52);
            GraphicsUtil.drawImage(
                    g,
                    spriteSheet,
                    0 + (MiniGameScreen.canvasWidth - 176) / 2 + 78,
                    0 + (MiniGameScreen.canvasHeight - 176) / 2 + 4
                            * countdown,
                    0);
        }
        x = 0 + (MiniGameScreen.canvasWidth - 176) / 2 + 33 + 22;
        y = 0 + (MiniGameScreen.canvasHeight - 176) / 2 + 31 + 17;
        // Three 22-pixel frames at offsets 3, 0 and 5 past stage % 7. Stage 2 shows frames 5, 2
        // and 7, at source columns 110, 44 and 154.
        int x5 = 3 + stage % 7;
        g.setClip(x, y, 22, 10);
        GraphicsUtil.drawImage(
                g, panelImage, x - x5 * 22, y, 0);
        x = 0 + (MiniGameScreen.canvasWidth - 176) / 2 + 33 + 42;
        y = 0 + (MiniGameScreen.canvasHeight - 176) / 2 + 31 + 22;
        x5 = 0 + stage % 7;
        g.setClip(x, y, 22, 10);
        GraphicsUtil.drawImage(
                g, panelImage, x - x5 * 22, y, 0);
        x = 0 + (MiniGameScreen.canvasWidth - 176) / 2 + 33 + 63;
        y = 0 + (MiniGameScreen.canvasHeight - 176) / 2 + 31 + 17;
        x5 = 5 + stage % 7;
        g.setClip(x, y, 22, 10);
        GraphicsUtil.drawImage(
                g, panelImage, x - x5 * 22, y, 0);
        int i = 0;
        y = 0;
        g.setClip(0, 0, MiniGameScreen.canvasWidth, MiniGameScreen.canvasHeight);
        // Stages 0 to 7 walk the marker around a closed ring of eight points, and stage 8 reuses
        // stage 0's point. Any other stage leaves i and y at 0, so the marker is drawn at the
        // canvas origin.
        switch (stage) {
            default:
                break;
            case 0:
            case 8:
                i = 0 + (MiniGameScreen.canvasWidth - 176) / 2 + 116;
                y = 0 + (MiniGameScreen.canvasHeight - 176) / 2 + 17;
                break;
            case 1:
                i = 0 + (MiniGameScreen.canvasWidth - 176) / 2 + 103;
                y = 0 + (MiniGameScreen.canvasHeight - 176) / 2 + 9;
                break;
            case 2:
                i = 0 + (MiniGameScreen.canvasWidth - 176) / 2 + 85;
                y = 0 + (MiniGameScreen.canvasHeight - 176) / 2 + 7;
                break;
            case 3:
                i = 0 + (MiniGameScreen.canvasWidth - 176) / 2 + 64;
                y = 0 + (MiniGameScreen.canvasHeight - 176) / 2 + 9;
                break;
            case 4:
                i = 0 + (MiniGameScreen.canvasWidth - 176) / 2 + 54;
                y = 0 + (MiniGameScreen.canvasHeight - 176) / 2 + 17;
                break;
            case 5:
                i = 0 + (MiniGameScreen.canvasWidth - 176) / 2 + 64;
                y = 0 + (MiniGameScreen.canvasHeight - 176) / 2 + 24;
                break;
            case 6:
                i = 0 + (MiniGameScreen.canvasWidth - 176) / 2 + 85;
                y = 0 + (MiniGameScreen.canvasHeight - 176) / 2 + 26;
                break;
            case 7:
                i = 0 + (MiniGameScreen.canvasWidth - 176) / 2 + 103;
                y = 0 + (MiniGameScreen.canvasHeight - 176) / 2 + 24;
                break;
        }
        GraphicsUtil.drawImage(g, borderImage, i, y, 0);
        x = 0 + (MiniGameScreen.canvasWidth - 176) / 2 + 45;
        y = 0 + (MiniGameScreen.canvasHeight - 176) / 2 + 55;
        g.setClip(x, y, 89, 47);
        // Shows cardImage from row 35 onward, the part below the 35-row slice drawn earlier.
        GraphicsUtil.drawImage(g, cardImage, x, y - 35, 0);
    }

    /**
     * Draws the back image and, 9 right and 24 below it, a button from MiniGameScreen, with the
     * clip first reset to the whole canvas.
     */
    private static void paintButton(Graphics g) {
        g.setClip(0, 0, MiniGameScreen.canvasWidth, MiniGameScreen.canvasHeight);
        GraphicsUtil.drawImage(
                g,
                backImage,
                0 + (MiniGameScreen.canvasWidth - 176) / 2 + 131,
                0 + (MiniGameScreen.canvasHeight - 176) / 2 + 19,
                0);
        MiniGameScreen.drawButton(
                g,
                16,
                true,
                0,
                true,
                0 + (MiniGameScreen.canvasWidth - 176) / 2 + 131 + 9,
                0 + (MiniGameScreen.canvasHeight - 176) / 2 + 19 + 24);
    }

    /**
     * Moves the board one step along cellLevels and records the outcome in flags, activeFlags,
     * stage, activeCount and finished.
     */
    private static void advance() {
        // Does nothing until more than counter milliseconds have passed since eventMask. With
        // counter 100 and a last step at time T, the next step runs at T + 101 or later.
        if (counter + eventMask >= System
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
                // entries and index 0 is never read. testBit compares for equality, so at most one
                // branch matches.
                if (testBit(cellLevels[angleOffset], 7)) {
                    if (!animating) {
                        activeFlags = 4096;
                        activeFlags |= 8;
                        activeFlags |= 0x80;
                        finished = true;
                    }
                    // The flag-clearing pulse starts even while animating, when the game does not
                    // end.
                    activeCount = 0x0c;
                } else if (testBit(cellLevels[angleOffset], 6)) {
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
                } else if (testBit(cellLevels[angleOffset], 4)) {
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
                } else if (testBit(cellLevels[angleOffset], 5)) {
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
        eventMask = System.currentTimeMillis();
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
        if (Math.abs(MiniGameScreen.random.nextInt()) % 100 < 40) {
            for (int i = 0; i < 5; i++) {
                // Only the first free slot is filled; both placing and giving up return.
                if (cellFlags[i] == 0) {
                    // pick a random point inside the ellipse, narrowing the range on each miss
                    for (; range > 25; range--) {
                        int px = Math.abs(MiniGameScreen.random.nextInt()) % range;
                        int py = Math.abs(MiniGameScreen.random.nextInt()) % 25;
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
     * Compares the three-bit field in bits 2 to 4 with flag and ignores all other bits. For
     * example, 0x1C and 0x9C both give 7.
     */
    private static boolean testBit(int cell, int flag) {
        if (((cell >> 2) & 7) == flag) {
            return true;
        }
        return false;
    }

    /**
     * Maps stage onto the slider track. With a 176-pixel canvas and stage 8, 164 * 8 / 60 = 21.
     */
    private static void updateScroll() {
        if (finished) return;
        MiniGameScreen.sliderOffset = (MiniGameScreen.canvasWidth - 12)
                * stage / 60;
    }

    /**
     * Draws the 91 by 91 panel centred on the screen, then 20 sprites of 24 by 24 centred on
     * screen and offset by cellLevels and cellStates. cellFlags, cellLevels and cellStates each
     * need at least 20 entries here.
     */
    private static void paintParticles(Graphics g) {
        drawSprite(
                g, panelImage, (MiniGameScreen.screenWidth >> 1) - 45, (MiniGameScreen.screenHeight >> 1) - 45, 91, 91, 0, 0, 0, false);
        int o = 0;
        int y = 0;
        for (int i = 0; i < 20; i++) {
            // o comes from the lowest set bit among bits 0 to 2, and y from bits 3 to 6. When no
            // bit in a group is set, the value from the previous entry is kept; both start at 0.
            if ((cellFlags[i] & 1) != 0) {
                o = 0;
            } else if ((cellFlags[i] & 2) != 0) {
                o = 24;
            } else if ((cellFlags[i] & 4) != 0) {
                o = 48;
            }
            if ((cellFlags[i] & 8) != 0) {
                y = 0;
            } else if ((cellFlags[i] & 16) != 0) {
                y = 24;
            } else if ((cellFlags[i] & 32) != 0) {
                y = 48;
            } else if ((cellFlags[i] & 0x40) != 0) {
                y = 72;
            }
            // The bit-derived y and o go in as the seventh and eighth arguments, after the 24 by
            // 24 size.
            drawSprite(
                    g,
                    spriteSheet,
                    (MiniGameScreen.screenWidth >> 1) - 12 + cellLevels[i],
                    (MiniGameScreen.screenHeight >> 1) - 12 + cellStates[i],
                    24,
                    24,
                    y,
                    o,
                    0,
                    false);
        }
    }
}
