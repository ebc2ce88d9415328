/*
 * Runs the game's menu screens, mini-game rounds and result screens as one static state machine.
 * Menu screens are numbered ids: translateKey prepares one, onKey maps a key press to the next id,
 * and paintScreen and screenTitle draw it. During a round the screenFlags bit mask moves from
 * instructions to countdown, play, result and stage finish, driven by handleKeys, tickTimers and
 * paint. Progress lives in levelStars, levelBonuses and stageStars, which readRecords and
 * writeRecords stream as 43 ints. setScreenSize and then initialize must run before anything else,
 * because layout tables, fonts and images depend on them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MiniGameScreen {

    static TimingUtil mainCanvas;
    private static Localizer textLookup;
    private static ScrollText scrollBox;
    /**
     * Source of the random blink delays picked by resetStarTimer and paintTitle.
     */
    static Random random = new Random();
    /**
     * Physical screen size, set by setScreenSize. Most menu layouts center a 176-pixel design with
     * offsets such as (screenWidth - 176) / 2, which is 16 on a 208-pixel-wide screen.
     */
    static int screenWidth;
    static int screenHeight;
    public static int cycleLength = 60;
    /**
     * Shared builder for composed strings: info text, the sound label and the result line. Each
     * user clears it with setLength(0) first, so a caller must take toString before another user
     * runs.
     */
    private static StringBuffer textBuffer;
    /**
     * Handles returned by the engine's music loader in initialize and passed back to
     * GameEngine.playMusic: the menu tune for menu screens, the game tune for rounds.
     */
    private static int menuMusicId;
    private static int gameMusicId;
    private static int idleTicks;
    private static int initFlag = 0;
    private static GameBoard gameBoard;
    private static int fontNormal;
    private static int fontSmallBlack;
    private static int fontInverted;
    /**
     * Copies of the screen size taken in initialize. In-game backgrounds, bars and the HUD lay out
     * against these rather than against screenWidth and screenHeight.
     */
    static int canvasHeight;
    static int canvasWidth;
    static int scrollOffset;
    static int pageIndex;
    /**
     * Vertical centers of the six button rows on a mini-game page, 29 pixels apart. Built once in
     * initialize from screenHeight.
     */
    private static int[] slotX;
    /**
     * Position of each of the 19 mini-games on its page: index mod 6, used as an index into slotX.
     */
    private static int[] slotColumn;
    /**
     * Page of each mini-game, index / 6. Pages 0 to 2 hold six games and page 3 holds one, so
     * level 13 sits at position 1 of page 2.
     */
    private static int[] slotRow;
    /**
     * Menu selection bits written by setStateFlags and onKey. Bits 2 to 32 pick stage tab 1 to 5,
     * 64 is the stage start menu, 128 the stage level list, 256 to 2048 mini-game page 0 to 3, and
     * 4096 the info screen. Higher bits (0x8000, 0x10000, 0x20000, 0x40000, 0x100000) choose the
     * background that drawHeaderBar and drawButton paint. Bit 0x80 also tells tickTimers that a
     * round belongs to a stage.
     */
    private static long selectionFlags;
    /**
     * True while a list menu (screens 70, 85, 101) is painted. paintTitle checks it, and onKey
     * clears it when leaving those screens.
     */
    private static boolean menuActive;
    /**
     * Y position of the large title image. It starts at 41 and slides up 3 pixels a frame until it
     * is 6 or less.
     */
    private static int logoY;
    /**
     * Frames between eye blinks on the title, 20 to 69, re-rolled after each blink.
     */
    private static int blinkDelay;
    private static int blinkTick;
    /**
     * Whether the eye sparkles may still show. paintTitle clears it at tick 10 and only
     * resetStarTimer sets it again.
     */
    private static boolean eyesOpen;
    /**
     * Phase of the current round as bits. 8 is instructions from a stage list and 32 instructions
     * from a single mini-game, 64 is the countdown, 2 and 16 are play (stage or single game), 128
     * is the result box and 256 the stage finish screen. handleKeys and paint test bit 4 like a
     * play phase.
     */
    private static int screenFlags;
    /**
     * Snapshot of screenFlags at the moment a round ends. Result handling reads bit 2 (stage play)
     * or bit 16 (single game) from it after screenFlags has become 128.
     */
    private static int savedFlags;
    /**
     * Background recipe built by prepareLevel. 0x10000000 enables the gradient bands, the low bits
     * are 1 << levelIndex, and bits 0x400000 to 0x8000000 choose the background image file and how
     * paintBackground cuts it up.
     */
    private static long backgroundFlags;
    private static Image backImage;
    private static Image tabImage;
    private static Image dividerImage;
    private static Image cursorImage;
    private static Image starImage;
    private static Image mealSmallImage;
    private static Image mealIconsImage;
    private static Image stageIconsImage;
    /**
     * Position of the chosen level within the current stage, from 0 up to the stage's level count
     * minus 1. With stageNumber it indexes slotMap as (stageNumber - 1) * 7 + subOptionIndex.
     */
    private static int subOptionIndex;
    /**
     * Chosen stage, 1 to 5, set on screen 75. stageStars is indexed with stageNumber - 1, and
     * several switches treat other values as having no levels.
     */
    private static int stageNumber;
    /**
     * Which of the two buttons on screen 123 is highlighted; true is the lower one keyed "startP".
     * It also decides what happens after the last level of a stage: false leads to the finish
     * screen, true returns to the level list.
     */
    private static boolean startIsPlay;
    private static Image submenuBackground1;
    private static Image submenuBackground2;
    private static Image submenuTile;
    private static Image selectedTabImage;
    private static Image unselectedTabImage;
    private static Image submenuIcons;
    private static Image arrowsImage;
    /**
     * Menu cursor remembered when a help page is left, so translateKey can restore it when list
     * 101 is rebuilt.
     */
    private static int savedSlot;
    /**
     * Saved result per mini-game, 19 entries. paint writes 2 when a single game fails and 4 after
     * three rounds; saveLevelResult ORs in more bits, and drawButton picks the badge from bits 4
     * and 2.
     */
    private static int[] levelStars;
    /**
     * Saved per-level result from stage play. The bits 16, 32 and 64 count as 1, 2 and 3 towards
     * the stage rating on the finish screen.
     */
    private static int[] levelBonuses;
    /**
     * Best rating per stage, 5 entries. Bits 16, 32 and 64 show 1, 2 or 3 stars in drawTabs.
     */
    private static int[] stageStars;
    /**
     * Rating computed on the finish screen: one star bit (8 to 64) plus one opinion bit (512 to
     * 4096). drawResultBox shows it in phase 256.
     */
    private static int stageRating;
    /**
     * Rounds completed in a single mini-game. After the third the game ends. prepareStep also
     * reads it to speed up the note lane.
     */
    static int retries;
    /**
     * Current mini-game, 0 to 18. It indexes every per-level table in this class.
     */
    static int levelIndex;
    /**
     * levelIndex saved by restartLevel and restored by resumeGame.
     */
    private static int lastLevelIndex;
    /**
     * When true, the next drawText call lays out its text again, resets scrolling and clears this
     * flag. Set it whenever the text shown by a screen changes.
     */
    static boolean needsRedraw;
    /**
     * When true, the next drawResultBox call pauses 200 ms once through TimingUtil.pause and then
     * clears it.
     */
    private static boolean needsUpdate;
    private static Image mamaBigImage;
    private static Image mamaSmallImage;
    private static Image backgroundImage;
    private static Image menuLogoImage;
    private static Image bigMamaEyesImage;
    private static Image eyeStarImage;
    private static String[] infoKeys;
    private static String[] titleKeys;
    private static String[] helpKeys;
    private static Image actionBarImage;
    private static int frameTick;
    /**
     * Frame of the three-frame slider animation in drawNoteLane. It advances every second frame
     * through frameTick.
     */
    private static int animFrame;
    /**
     * Pixel offset of the slider or fill bar in drawNoteLane. It bounces between 0 and canvasWidth
     * - 20 in steps of 10.
     */
    static int sliderOffset;
    /**
     * Direction flag shared by the slider bounce and the pointer bob in the note lane. True moves
     * the slider right and the pointer up.
     */
    private static boolean sliderDirection;
    /**
     * Whether the slider is moving. On level 0 the first press starts it and a hit stops it; on
     * level 6 each press toggles it.
     */
    private static boolean sliderRunning;
    /**
     * Set once a level-0 hit has been rated. paintGame then hides the bars while the board
     * animates.
     */
    private static boolean sliderSettled;
    private static Image countdownImage;
    /**
     * Seconds left on the countdown. tickTimers lowers it once at least 1000 ms have passed since
     * countdownStart.
     */
    private static int countdownValue;
    private static long countdownStart;
    /**
     * Frame counter that clears the hit-feedback HUD bits every 31 frames.
     */
    private static int hintTimer;
    private static int ticks = 0;
    /**
     * Note tables for drawNoteLane kind 3, filled by prepareStep step 3: sprite kind, start x in
     * pixels, and label icon.
     */
    private static int[] noteKinds;
    private static int[] noteTimes;
    private static int[] noteLanes;
    /**
     * Scroll distance of the note lane. It starts at 20 and grows by scrollSpeed each frame, so a
     * note's x is its time minus (scrollPos - 20).
     */
    private static int scrollPos;
    /**
     * Height of the bobbing pointer above the lane, kept between 20 and 30.
     */
    private static int pointerBob;
    /**
     * Pixels per frame for the note lane: 2, 4 or 6 for rounds 1, 2 or 3.
     */
    private static int scrollSpeed;
    /**
     * HUD content bits read by drawTimeBar. 2 and 4 show a speech box, 8 the white text panel,
     * 0x10 and 0x20 response signs, and 0x40 to 0x100 a small icon. 0x200 to 0x80000 show one key
     * icon each, 0x800000 makes those icons large, 0x1000000 moves the figure left and 0x2000000
     * raises it.
     */
    static long hudFlags;
    private static Image responseSignsImage;
    private static Image keyIconsImage;
    /**
     * Set by drawText when the text is taller than its box. It lets paint scroll the instructions
     * automatically.
     */
    private static boolean textScrolling;
    /**
     * Frames spent in the result or finish phase, counted by tickTimers. handleKeys ignores the
     * action key until it reaches 16.
     */
    private static int menuTicks;
    /**
     * Confirmed presses in the instruction phase. It also picks the tutorial page.
     */
    static int pressCount;
    /**
     * Presses needed per level to leave the instructions. Each entry equals that level's page
     * count in tutorialText; level 3 has 4 pages and needs 4 presses.
     */
    private static int[] requiredPresses;
    /**
     * Frames since the last automatic scroll step of the instruction text. At 50 it is reset and
     * the text moves one step.
     */
    private static int idleCounter;
    private static Image resultBackgroundImage;
    private static Image opinionsImage;
    /**
     * Set by handleKeys when the action key closes a result box. paint consumes it after the box
     * has been shown for 17 frames.
     */
    private static boolean selectPending;
    /**
     * Guards the finish screen so the stage rating is computed and saved only once per visit.
     */
    private static boolean statsShown;
    /**
     * Frame counter for result and finish transitions: 17 frames before a result is acted on, 49
     * before the finish screen shows its box.
     */
    private static int transitionTick;
    /**
     * Set by drawResultBox when the board reports bit 128. paint uses it to end a single mini-game
     * as failed.
     */
    private static boolean levelFailed;
    private static Image finishImage;
    private static Image finishBackgroundImage;
    /**
     * Set when the last level of a stage finishes with startIsPlay false. While it is set, phase
     * 128 paints nothing and the next action press moves to the finish screen.
     */
    private static boolean levelCleared;
    /**
     * Level index for each stage position: five rows of seven, one row per stage, padded with -1.
     * For example stage 2, position 3 reads slotMap[10], which is level 6.
     */
    private static int[] slotMap;

    /**
     * Asks the VM to collect garbage, then sleeps 50 ms so the collector can run. An interrupted
     * sleep is ignored.
     */
    public static void gcPause() {
        System.gc();
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }
    }

    /**
     * Must be called before initialize, which copies these values into canvasWidth and
     * canvasHeight and builds slotX from screenHeight.
     */
    static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * One-time setup: takes shared objects from GameEngine, loads both tunes, fonts and images,
     * and builds the per-level tables. Image fields and the progress arrays are only filled while
     * null, so records already read by readRecords are kept. It passes 70 to GameEngine.setDelay
     * while loading and 100 when done.
     */
    static void initialize() {
        mainCanvas = GameEngine.mainCanvas;
        textLookup = GameEngine.textLookup;
        scrollBox = GameEngine.scrollBox;
        GameEngine.setDelay(70);
        gameMusicId = GameEngine.musicLoader.loadMusic("/ingameMusic.mid");
        menuMusicId = GameEngine.musicLoader.loadMusic("/menuMusic.mid");
        // Position on page for each level, index mod 6; slotRow below is index / 6.
        slotColumn = new int[] { 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0 };
        slotRow = new int[] { 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3 };
        textBuffer = new StringBuffer();
        canvasHeight = screenHeight;
        canvasWidth = screenWidth;
        scrollOffset = 0;
        pageIndex = 0;
        menuActive = false;
        // Arms the title animation so the first paintTitle slides the logo in from y 41.
        resetStarTimer();
        gameBoard = new GameBoard();
        GameBoard.reset();
        // Built only once, so a later change of screen size does not move the button rows. With
        // screenHeight 208 the offset is 16 and the rows sit at 30, 59, 88, 117, 146 and 175.
        if (slotX == null) {
            slotX = new int[] { (screenHeight - 176) / 2 + 14, (screenHeight - 176) / 2 + 43,
                    (screenHeight - 176) / 2 + 72, (screenHeight - 176) / 2 + 101, (screenHeight - 176) / 2 + 130,
                    (screenHeight - 176) / 2 + 159 };
        }
        // Menu images first, then shared menu and title images; both loaders skip fields that are
        // already set.
        loadMenuImages();
        loadImages();
        // Round-time images are loaded once here and never released by this class, unlike the menu
        // sets.
        if (mamaBigImage == null) {
            mamaBigImage = GraphicsUtil.loadImage("/mamaBig.png");
        }
        if (mamaSmallImage == null) {
            mamaSmallImage = GraphicsUtil.loadImage("/mamaSmall.png");
        }
        if (actionBarImage == null) {
            actionBarImage = GraphicsUtil.loadImage("/actionbars.png");
        }
        if (countdownImage == null) {
            countdownImage = GraphicsUtil.loadImage("/countdown.png");
        }
        if (responseSignsImage == null) {
            responseSignsImage = GraphicsUtil.loadImage("/responseSigns.png");
        }
        if (keyIconsImage == null) {
            keyIconsImage = GraphicsUtil.loadImage("/keyIcons.png");
        }
        if (resultBackgroundImage == null) {
            resultBackgroundImage = GraphicsUtil.loadImage("/resultBackground_.png");
        }
        if (opinionsImage == null) {
            opinionsImage = GraphicsUtil.loadImage("/opinions.png");
        }
        if (starImage == null) {
            starImage = GraphicsUtil.loadImage("/star.png");
        }
        // 19 level slots and 5 stage slots, matching the fixed counts in readRecords and
        // writeRecords.
        if (levelStars == null) {
            levelStars = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        }
        if (levelBonuses == null) {
            levelBonuses = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        }
        if (stageStars == null) {
            stageStars = new int[] { 0, 0, 0, 0, 0 };
        }
        // Localization keys indexed by levelIndex: short info text, title and help page for each
        // of the 19 mini-games.
        infoKeys = new String[] { "minig1d", "minig2d", "minig3d", "minig4d", "minig5d", "minig6d", "minig7d",
                "minig8d", "minig9d", "minig10d", "minig11d", "minig12d", "minig13d", "minig14d", "minig15d",
                "minig16d", "minig17d", "minig18d", "minig19d" };
        titleKeys = new String[] { "minig1", "minig2", "minig3", "minig4", "minig5", "minig6", "minig7", "minig8",
                "minig9", "minig10", "minig11", "minig12", "minig13", "minig14", "minig15", "minig16", "minig17",
                "minig18", "minig19" };
        helpKeys = new String[] { "minig1help", "minig2help", "minig3help", "minig4help", "minig5help", "minig6help",
                "minig7help", "minig8help", "minig9help", "minig10help", "minig11help", "minig12help", "minig13help",
                "minig14help", "minig15help", "minig16help", "minig17help", "minig18help", "minig19help" };
        levelIndex = 0;
        needsRedraw = true;
        // Font handles kept for switching with GraphicsUtil.setFont. Drawing code sets fontNormal
        // back after each temporary switch.
        fontNormal = GraphicsUtil.loadFont("/font.png");
        fontSmallBlack = GraphicsUtil.loadFont("/font_small_black.png");
        fontInverted = GraphicsUtil.loadFont("/fontInverted.png");
        GraphicsUtil.setFont(fontNormal);
        // One entry per level, equal to that level's tutorial page count.
        requiredPresses = new int[] { 3, 3, 3, 4, 2, 2, 3, 3, 3, 2, 1, 2, 3, 3, 3, 2, 4, 4, 5 };
        gcPause();
        GameEngine.setDelay(100);
    }

    /**
     * Starts game music for a round, stops the slider and clears pending key flags. A GC pause
     * runs before and after the music starts.
     */
    static void startGame(int stage) {
        idleTicks = 0;
        if (initFlag == 0) {
            initFlag = 1;
        }
        int slot = 0;
        gcPause();
        GameEngine.playMusic(gameMusicId, 0);
        sliderRunning = false;
        gcPause();
        KeyInput.keyFlags = 0;
    }

    /**
     * Leaves a round for the menus: resets engine and board, reloads the menu images released by
     * prepareLevel, and sets menu state 1. It stores levelIndex for resumeGame and always returns
     * -1.
     */
    static int restartLevel() {
        GameEngine.resetState();
        GameBoard.clearBoard();
        loadImages();
        loadMenuImages();
        GameEngine.menuState = 1;
        resetStarTimer();
        lastLevelIndex = levelIndex;
        return -1;
    }

    /**
     * Returns to a round left by restartLevel. It restores levelIndex, frees menu images again and
     * hands the level back to GameBoard. If the round was on a result box after the last stage
     * level, it jumps straight to the finish screen.
     */
    static void resumeGame() {
        KeyInput.keyFlags = 0;
        GameEngine.playMusic(gameMusicId, 0);
        needsRedraw = true;
        // Only in the result phase: the transition counter restarts so the box plays its 17-frame
        // delay again.
        if ((screenFlags & 0x80) != 0) {
            transitionTick = 0;
            if ((savedFlags & 2) != 0 && levelCleared) {
                screenFlags = 256;
                transitionTick = 0;
            }
        }
        levelIndex = lastLevelIndex;
        releaseMenuImages();
        releaseImages();
        GameBoard.setLevel(levelIndex);
        GameBoard.resume();
    }

    /**
     * Leaves play for menu screen 'screen': resets engine and board state, switches to menu music,
     * reloads both image sets and then asks GameEngine.setScreen for the screen.
     */
    private static void showScreen(int screen, int mode) {
        GameEngine.resetState();
        GameEngine.playMusic(menuMusicId, 0);
        GameBoard.clearBoard();
        gcPause();
        loadImages();
        loadMenuImages();
        GameEngine.setScreen(screen, mode);
    }

    /**
     * Sets up a round of levelIndex. It builds the background recipe, resets round counters and
     * enters the instruction phase. fromStart is true when started from a stage list (phase 8) and
     * false from a single-game info screen (phase 32). Menu images are released here and reloaded
     * by showScreen or restartLevel.
     */
    private static void prepareLevel(boolean fromStart) {
        // Base bit: paintBackground draws the black bands and the per-level gradient only while it
        // is set.
        backgroundFlags = 0x10000000L;
        // Each case sets the level's own bit 1 << levelIndex and at most one image bit. Levels 4
        // and 5 also set bit 2 or 4, which asks paintBackground for the centered picture also used
        // by levels 1 and 2.
        switch (levelIndex) {
            case 0:
                backgroundFlags |= 0x00000001L;
                backgroundFlags |= 0x01000000L;
                break;
            case 1:
                backgroundFlags |= 0x00000002L;
                backgroundFlags |= 0x00400000L;
                break;
            case 2:
                backgroundFlags |= 0x00000004L;
                break;
            case 3:
                backgroundFlags |= 0x00000008L;
                backgroundFlags |= 0x08000000L;
                break;
            case 4:
                backgroundFlags |= 0x00000010L;
                backgroundFlags |= 0x00400000L;
                backgroundFlags |= 0x00000002L;
                break;
            case 5:
                backgroundFlags |= 0x00000020L;
                backgroundFlags |= 0x00800000L;
                backgroundFlags |= 0x00000004L;
                break;
            case 6:
                backgroundFlags |= 0x00000040L;
                backgroundFlags |= 0x00400000L;
                break;
            case 7:
                backgroundFlags |= 0x00000080L;
                backgroundFlags |= 0x02000000L;
                break;
            case 8:
                backgroundFlags |= 0x00000100L;
                backgroundFlags |= 0x02000000L;
                break;
            case 9:
                backgroundFlags |= 0x00000200L;
                backgroundFlags |= 0x08000000L;
                break;
            case 10:
                backgroundFlags |= 0x00000400L;
                break;
            case 11:
                backgroundFlags |= 0x00000800L;
                backgroundFlags |= 0x00400000L;
                break;
            case 12:
                backgroundFlags |= 0x00001000L;
                backgroundFlags |= 0x04000000L;
                break;
            case 13:
                backgroundFlags |= 0x00002000L;
                backgroundFlags |= 0x08000000L;
                break;
            case 14:
                backgroundFlags |= 0x00004000L;
                backgroundFlags |= 0x00400000L;
                break;
            case 15:
                backgroundFlags |= 0x00008000L;
                backgroundFlags |= 0x00800000L;
                break;
            case 16:
                backgroundFlags |= 0x00010000L;
                break;
            case 17:
                backgroundFlags |= 0x00020000L;
                backgroundFlags |= 0x08000000L;
                break;
            case 18:
                backgroundFlags |= 0x00040000L;
                backgroundFlags |= 0x00800000L;
                break;
        }
        // A fresh round from a menu starts the round counter at zero.
        retries = 0;
        if (fromStart) {
            screenFlags = 8;
        } else {
            screenFlags = 32;
        }
        levelFailed = false;
        statsShown = false;
        needsRedraw = true;
        pressCount = 0;
        idleCounter = 0;
        menuTicks = 0;
        // Cleared first so the chain below loads only the first matching file, in the order
        // 0x400000, 0x800000, 0x1000000, 0x2000000 or 0x4000000, 0x8000000. Level 2 and levels 10
        // and 16 set none of these and get no image.
        backgroundImage = null;
        releaseMenuImages();
        releaseImages();
        GameBoard.clearBoard();
        // For example level 4 has bits 0x10, 0x400000 and 2, so it loads the first file and also
        // draws the centered picture.
        if ((backgroundFlags & 0x00400000L) != 0L && backgroundImage == null) {
            backgroundImage = GraphicsUtil.loadImage("/background01.png");
        }
        if ((backgroundFlags & 0x00800000L) != 0L && backgroundImage == null) {
            backgroundImage = GraphicsUtil.loadImage("/background02.png");
        }
        if ((backgroundFlags & 0x01000000L) != 0L && backgroundImage == null) {
            backgroundImage = GraphicsUtil.loadImage("/background03.png");
        }
        if (((backgroundFlags & 0x02000000L) != 0L || (backgroundFlags & 0x04000000L) != 0L) && backgroundImage == null) {
            backgroundImage = GraphicsUtil.loadImage("/background04.png");
        }
        if ((backgroundFlags & 0x08000000L) != 0L && backgroundImage == null) {
            backgroundImage = GraphicsUtil.loadImage("/background05.png");
        }
        // Order matters: the board gets the level, the HUD is cleared, input is held until the
        // countdown ends, and a hit is started and the frame closed. needsUpdate makes the first
        // result box pause once.
        GameBoard.setLevel(levelIndex);
        hudFlags = 0L;
        GameBoard.setHold(true);
        GameBoard.startHit();
        stageRating = 0;
        needsUpdate = true;
        GameBoard.endFrame();
        needsUpdate = true;
    }

    /**
     * Routes one key during a round by phase. Play phases pass the key to GameBoard.update, with
     * an action press also going to handleMenuKey when the board has a tap mode. Instruction
     * phases count presses; result and finish phases wait for the action key. Any event with bit
     * 0x40000 of KeyInput.keyFlags is ignored.
     */
    static void handleKeys(int key) {
        if ((KeyInput.keyFlags & 0x00040000) != 0) {
            return;
        }
        // Play phases 4 and 2 behave alike: tap-mode levels get the press through handleMenuKey,
        // then the board always gets the key.
        if ((screenFlags & 0x00000004) != 0) {
            if (GameBoard.hasTapA() || GameBoard.hasTapB() || GameBoard.hasTapC()) {
                handleMenuKey(key);
            }
            GameBoard.update(key);
            return;
        }
        if ((screenFlags & 0x00000002) != 0) {
            if (GameBoard.hasTapA() || GameBoard.hasTapB() || GameBoard.hasTapC()) {
                handleMenuKey(key);
            }
            GameBoard.update(key);
            return;
        }
        // Countdown: keys do nothing until tickTimers starts play.
        if ((screenFlags & 0x00000040) != 0) {
            return;
        }
        if ((screenFlags & 0x00000010) != 0) {
            if (GameBoard.hasTapA() || GameBoard.hasTapB() || GameBoard.hasTapC()) {
                handleMenuKey(key);
            }
            GameBoard.update(key);
            return;
        }
        // Instruction phase for a single game. Only events with bit 0x400 of KeyInput.keyFlags
        // count as presses; all others go to the board.
        if ((screenFlags & 0x00000020) != 0) {
            if ((GameBoard.hasTapA() || GameBoard.hasTapB() || GameBoard.hasTapC()) && isActionPressed(key, false)) {
                handleMenuKey(key);
            }
            if ((KeyInput.keyFlags & 0x00000400) == 0) {
                GameBoard.update(key);
                return;
            }
            ++pressCount;
            needsRedraw = true;
            // When presses reach the level's page count the countdown starts at 3. On level 0 the
            // third press does it.
            if (pressCount != requiredPresses[levelIndex]) {
                return;
            }
            // Replaces all phase bits, so the instruction bit is dropped here.
            screenFlags = 0x00000040;
            countdownValue = 3;
            countdownStart = System.currentTimeMillis();
            hudFlags = 0L;
            GameBoard.startHit();
            needsUpdate = true;
            GameBoard.endFrame();
        } else {
            // Result box: the action key counts only after 16 frames in this phase, so a press
            // held from play cannot close the box at once.
            if ((screenFlags & 0x00000080) != 0) {
                if (isActionPressed(key, true) && menuTicks >= 16) {
                    menuTicks = 0;
                    // After the last level of a stage with startIsPlay false, the press moves to
                    // the finish screen instead of closing the box.
                    if ((savedFlags & 2) != 0 && levelCleared) {
                        screenFlags = 256;
                        transitionTick = 0;
                        return;
                    }
                    // The result itself is handled by paint once the box's transition frames have
                    // passed.
                    selectPending = true;
                    return;
                }
                // Any other key in the result phase is dropped so it cannot act later.
                KeyInput.keyFlags = 0;
                return;
            }
            // Instruction phase from a stage list, counted like phase 32 above.
            if ((screenFlags & 0x00000008) != 0) {
                if ((GameBoard.hasTapA() || GameBoard.hasTapB() || GameBoard.hasTapC()) && isActionPressed(key, false)) {
                    handleMenuKey(key);
                }
                if ((KeyInput.keyFlags & 0x00000400) == 0) {
                    GameBoard.update(key);
                    return;
                }
                ++pressCount;
                needsRedraw = true;
                if (pressCount != requiredPresses[levelIndex]) {
                    return;
                }
                screenFlags = 0x00000040;
                countdownValue = 3;
                countdownStart = System.currentTimeMillis();
                hudFlags = 0L;
                GameBoard.startHit();
                needsUpdate = true;
                GameBoard.endFrame();
            } else {
                // Finish screen: the action key returns to the stage tabs with the first tab
                // selected and frees the finish images.
                if ((screenFlags & 0x00000100) == 0) {
                    return;
                }
                if (isActionPressed(key, true)) {
                    transitionTick = 0;
                    menuTicks = 0;
                    setStateFlags(2);
                    GameBoard.advance();
                    showScreen(75, 1);
                    finishImage = null;
                    finishBackgroundImage = null;
                    return;
                }
            }
        }
        // Clears key state after a handled press, for example once the countdown has started.
        KeyInput.keyFlags = 0;
    }

    /**
     * Extra action handling for tap-mode levels. On level 0 the first press starts the slider and
     * the next press, once the board is not animating, registers hit type 1, which drawNoteLane
     * then rates by slider position. On level 6 each press starts or stops the slider.
     */
    private static void handleMenuKey(int key) {
        switch (levelIndex) {
            case 0:
                if (isActionPressed(key, false)) {
                    // A press while the board animates is ignored on level 0.
                    if (!sliderRunning && !GameBoard.isAnimating()) {
                        sliderRunning = true;
                        sliderSettled = false;
                        return;
                    }
                    if (sliderRunning && !GameBoard.isAnimating()) {
                        GameBoard.setHit(true);
                        GameBoard.hitType = 1;
                        return;
                    }
                }
                break;
            case 6:
                if (isActionPressed(key, false)) {
                    sliderRunning = !sliderRunning;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called every frame. It runs the one-second countdown and counts frames in the result and
     * finish phases.
     */
    static void tickTimers() {
        ++ticks;
        // The countdown also keeps ticking in phase 16 while a value above 0 is left.
        if ((screenFlags & 0x00000040) != 0 || ((screenFlags & 0x00000010) != 0 && countdownValue > 0)) {
            // Wall-clock steps, so a countdown of 3 lasts about three seconds whatever the frame
            // rate.
            if (System.currentTimeMillis() - countdownStart >= 1000L) {
                --countdownValue;
                countdownStart = System.currentTimeMillis();
            }
            // At zero the board's input hold is released and play starts: phase 2 if the stage
            // list set selection bit 0x80, otherwise phase 16.
            if ((screenFlags & 0x00000040) != 0 && countdownValue == 0) {
                GameBoard.setHold(false);
                if ((selectionFlags & 0x00000080) != 0) {
                    screenFlags |= 0x00000002;
                } else {
                    screenFlags |= 0x00000010;
                }
                // Removes the countdown bit 64 and keeps the new play bit.
                screenFlags &= 0xFFFFFFBF;
                countdownStart = System.currentTimeMillis();
            }
        }
        if ((screenFlags & 0x00000100) != 0 || (screenFlags & 0x00000080) != 0) {
            ++menuTicks;
        }
    }

    /**
     * Loads saved progress: 19 ints of levelStars, 19 of levelBonuses, then 5 of stageStars, 43
     * ints in all. The order must match writeRecords.
     */
    final static void readRecords(DataInputStream stream) {
        try {
            // Fresh zeroed arrays first, so a short or failing stream leaves the unread entries at
            // zero. Any exception is swallowed.
            levelStars = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            levelBonuses = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            stageStars = new int[] { 0, 0, 0, 0, 0 };
            for (int i = 0; i < 19; ++i) {
                levelStars[i] = stream.readInt();
            }
            for (int i = 0; i < 19; ++i) {
                levelBonuses[i] = stream.readInt();
            }
            for (int i = 0; i < 5; ++i) {
                stageStars[i] = stream.readInt();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes progress in the same order readRecords reads it. A failure part-way is swallowed and
     * leaves a partial record.
     */
    final static void writeRecords(DataOutputStream stream) {
        try {
            for (int i = 0; i < 19; ++i) {
                stream.writeInt(levelStars[i]);
            }
            for (int i = 0; i < 19; ++i) {
                stream.writeInt(levelBonuses[i]);
            }
            for (int i = 0; i < 5; ++i) {
                stream.writeInt(stageStars[i]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws one frame of a round and advances phases that depend on board state or timers. Play
     * phases go to the result box when GameBoard.levelOver is set; the result box applies the
     * outcome after its delay; the finish screen rates the stage. It always returns true.
     */
    static boolean paint(Graphics graphics) {
        // Instruction phases 8 and 32 draw the board with the text panel (paintGame flag true).
        if ((screenFlags & 0x00000008) != 0) {
            hudFlags &= 0xFEFFFFFF;
            // Long instructions scroll one step every 51 frames and jump back to the top once the
            // end is reached.
            if (textScrolling) {
                if (idleCounter >= 50) {
                    idleCounter = 0;
                    if (scrollBox.atBottom()) {
                        ScrollText scroll;
                        (scroll = scrollBox).scrollTop = 0;
                    } else {
                        scrollBox.scrollBy(1);
                    }
                } else {
                    ++idleCounter;
                }
            }
            paintGame(graphics, true);
            // If the board ends the level during instructions, a new hit is started instead of
            // showing a result.
            if (GameBoard.levelOver) {
                GameBoard.startHit();
                needsUpdate = true;
            }
        } else if ((screenFlags & 0x00000004) != 0) {
            if (!GameBoard.levelOver) {
                paintGame(graphics, false);
            } else {
                setStateFlags(128);
                showScreen(122, 0);
            }
        } else if ((screenFlags & 0x00000002) != 0) {
            if (!GameBoard.levelOver) {
                paintGame(graphics, false);
            } else {
                savedFlags = screenFlags;
                screenFlags = 128;
                KeyInput.keyFlags = 0;
            }
        } else if ((screenFlags & 0x00000010) != 0) {
            if (!GameBoard.levelOver) {
                paintGame(graphics, false);
            } else {
                savedFlags = screenFlags;
                screenFlags = 128;
                KeyInput.keyFlags = 0;
            }
        } else if ((screenFlags & 0x00000020) != 0) {
            hudFlags &= 0xFEFFFFFF;
            if (textScrolling) {
                if (idleCounter >= 50) {
                    idleCounter = 0;
                    if (scrollBox.atBottom()) {
                        ScrollText scroll;
                        (scroll = scrollBox).scrollTop = 0;
                    } else {
                        scrollBox.scrollBy(1);
                    }
                } else {
                    ++idleCounter;
                }
            }
            paintGame(graphics, true);
            if (GameBoard.levelOver) {
                GameBoard.startHit();
                needsUpdate = true;
            }
        } else if ((screenFlags & 0x00000040) != 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            paintBackground(graphics, 0, 0, 0, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            GameBoard.paint(graphics, screenFlags);
            Graphics graphics1 = graphics;
            if ((screenFlags & 0x00000040) != 0) {
                int width = countdownImage.getWidth() / 3;
                graphics1.setClip((screenWidth - width) / 2, (screenHeight - 47) / 2, width, 47);
                // The strip is shifted left by (countdownValue - 1) frame widths, so a value of 3
                // shows the third frame and 1 the first.
                GraphicsUtil.drawImage(graphics1, countdownImage, (screenWidth - width) / 2 - (countdownValue - 1) * width, (screenHeight - 47) / 2, 0);
            }
        } else if ((screenFlags & 0x00000080) != 0) {
            // After the last stage level nothing is drawn until the finish screen takes over.
            if (levelCleared) {
                return true;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            paintBackground(graphics, 0, 0, 0, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            GameBoard.paint(graphics, savedFlags);
            drawResultBox(graphics);
            // The box stays on screen for 17 frames (ticks 0 to 16) before the outcome is applied.
            if (transitionTick <= 16) {
                ++transitionTick;
                return true;
            }
            transitionTick = 0;
            // Applies the outcome only after the action key closed the box.
            if (selectPending) {
                selectPending = false;
                // Stage play: store this level's result, advance the board and either go back to
                // the level list or finish the stage.
                if ((savedFlags & 2) != 0) {
                    // Moves to the next level of the stage; lastIndex is the stage's level count
                    // (4, 7, 4, 4 or 1).
                    ++subOptionIndex;
                    int lastIndex = 0;
                    switch (stageNumber) {
                        case 1:
                            lastIndex = 4;
                            break;
                        case 2:
                            lastIndex = 7;
                            break;
                        case 3:
                            lastIndex = 4;
                            break;
                        case 4:
                            lastIndex = 4;
                            break;
                        case 5:
                            lastIndex = 1;
                            break;
                        default:
                            break;
                    }
                    int keyState = GameBoard.readKeys();
                    // Clears the four star bits, then assigns the first matching one, so the entry
                    // ends up holding only that bit.
                    if ((savedFlags & 16) == 0) {
                        levelBonuses[levelIndex] &= 0xFFFFFFF7;
                        levelBonuses[levelIndex] &= 0xFFFFFFEF;
                        levelBonuses[levelIndex] &= 0xFFFFFFDF;
                        levelBonuses[levelIndex] &= 0xFFFFFFBF;
                        if ((keyState & 8) != 0) {
                            levelBonuses[levelIndex] = 8;
                        } else if ((keyState & 16) != 0) {
                            levelBonuses[levelIndex] = 16;
                        } else if ((keyState & 32) != 0) {
                            levelBonuses[levelIndex] = 32;
                        } else if ((keyState & 64) != 0) {
                            levelBonuses[levelIndex] = 64;
                        }
                    } else {
                        // Single-game branch: bit 2 is ORed in for either board outcome 128 or
                        // 256, and at most one opinion bit is added.
                        if ((keyState & 128) != 0) {
                            levelBonuses[levelIndex] |= 2;
                        } else if ((keyState & 256) != 0) {
                            levelBonuses[levelIndex] |= 2;
                        }
                        if ((keyState & 512) != 0) {
                            levelBonuses[levelIndex] |= 512;
                        } else if ((keyState & 1024) != 0) {
                            levelBonuses[levelIndex] |= 1024;
                        } else if ((keyState & 2048) != 0) {
                            levelBonuses[levelIndex] |= 2048;
                        } else if ((keyState & 4096) != 0) {
                            levelBonuses[levelIndex] |= 4096;
                        }
                    }
                    // Saved before advancing, so the stored record already includes this level.
                    GameEngine.saveRecords();
                    GameBoard.advance();
                    // The stage's last level done. With startIsPlay false the box stays in phase
                    // 128 with levelCleared set until a press leads to the finish screen; with
                    // true it returns to the list at position 0.
                    if (subOptionIndex == lastIndex) {
                        if (!startIsPlay) {
                            screenFlags = 128;
                            levelCleared = true;
                        } else {
                            needsRedraw = true;
                            setStateFlags(128);
                            showScreen(122, 0);
                            GameBoard.advance();
                            subOptionIndex = 0;
                        }
                        return true;
                    }
                    needsRedraw = true;
                    setStateFlags(128);
                    showScreen(122, 0);
                    return true;
                }
                // Single mini-game: a failed round ends it with record value 2; otherwise up to
                // three rounds are played.
                if ((savedFlags & 0x00000010) != 0) {
                    if (levelFailed) {
                        levelStars[levelIndex] = 2;
                        GameBoard.advance();
                        // setStateFlags for a page resets levelIndex to that page's first level,
                        // so it is saved and restored around the call.
                        int slotBase = slotRow[levelIndex];
                        int savedLevel = levelIndex;
                        switch (slotBase) {
                            case 0:
                                setStateFlags(256);
                                break;
                            case 1:
                                setStateFlags(512);
                                break;
                            case 2:
                                setStateFlags(1024);
                                break;
                            case 3:
                                setStateFlags(2048);
                                break;
                            default:
                                break;
                        }
                        levelIndex = savedLevel;
                        retries = 0;
                        GameBoard.setHold(false);
                        GameBoard.endFrame();
                        showScreen(80, 4);
                        return true;
                    }
                    // A completed round. Rounds 1 and 2 replay the level; the third ends the game
                    // with record value 4.
                    retries++;
                    GameBoard.setHold(true);
                    GameBoard.endFrame();
                    if (retries > 2) {
                        // Set before saveLevelResult, which ORs more bits into it; for example 4
                        // plus bit 2 gives 6, and drawButton still shows the badge for bit 4.
                        levelStars[levelIndex] = 4;
                        saveLevelResult();
                        GameBoard.advance();
                        int slotBase = slotRow[levelIndex];
                        int savedLevel = levelIndex;
                        switch (slotBase) {
                            case 0:
                                setStateFlags(256);
                                break;
                            case 1:
                                setStateFlags(512);
                                break;
                            case 2:
                                setStateFlags(1024);
                                break;
                            case 3:
                                setStateFlags(2048);
                                break;
                            default:
                                break;
                        }
                        levelIndex = savedLevel;
                        showScreen(80, 1);
                    } else {
                        // Replay: the board is reset and the instruction phase restarts with
                        // pressCount 0, so the tutorial shows again. prepareStep will see the
                        // higher retries value and speed up the lane.
                        saveLevelResult();
                        hudFlags = 0L;
                        GameBoard.resetHit();
                        GameBoard.reset();
                        GameBoard.startHit();
                        needsUpdate = true;
                        GameBoard.endFrame();
                        screenFlags = 32;
                        pressCount = 0;
                        needsRedraw = true;
                    }
                }
            }
        } else if ((screenFlags & 0x00000100) != 0) {
            // Rating: the levels of the stage add 1, 2 or 3 for bonus bits 16, 32 or 64, and the
            // integer average picks the rating. For example bonuses 64, 64, 32 and 16 on stage 1
            // sum to 9, and 9 / 4 = 2 gives 32 with opinion 1024.
            if (!statsShown) {
                int[] lanes = null;
                int laneCount = 0;
                // The same level lists as the rows of slotMap; -1 pads stages with fewer than
                // seven levels.
                switch (stageNumber) {
                    case 1:
                        lanes = new int[] { 0, 1, 2, 3, -1, -1, -1 };
                        laneCount = 4;
                        break;
                    case 2:
                        lanes = new int[] { 4, 5, 0, 6, 7, 8, 9 };
                        laneCount = 7;
                        break;
                    case 3:
                        lanes = new int[] { 10, 11, 12, 13, -1, -1, -1 };
                        laneCount = 4;
                        break;
                    case 4:
                        lanes = new int[] { 14, 15, 16, 17, -1, -1, -1 };
                        laneCount = 4;
                        break;
                    case 5:
                        lanes = new int[] { 18, -1, -1, -1, -1, -1, -1 };
                        laneCount = 1;
                        break;
                    default:
                        break;
                }
                int bonusSum = 0;
                for (int i = 0; i < laneCount; ++i) {
                    if ((levelBonuses[lanes[i]] & 16) != 0) {
                        ++bonusSum;
                    } else if ((levelBonuses[lanes[i]] & 32) != 0) {
                        bonusSum += 2;
                    } else if ((levelBonuses[lanes[i]] & 64) != 0) {
                        bonusSum += 3;
                    }
                }
                stageRating = 0;
                // An average of 0 to 3 maps to star bit 8, 16, 32 or 64 together with opinion bit
                // 4096, 2048, 1024 or 512.
                switch (bonusSum / laneCount) {
                    case 0:
                        stageRating = 8;
                        stageRating |= 4096;
                        break;
                    case 1:
                        stageRating = 16;
                        stageRating |= 2048;
                        break;
                    case 2:
                        stageRating = 32;
                        stageRating |= 1024;
                        break;
                    case 3:
                        stageRating = 64;
                        stageRating |= 512;
                        break;
                    default:
                        break;
                }
                // Masking with 120 compares only the star bits, so a stage's record changes only
                // when the new single bit is larger.
                if ((stageStars[stageNumber - 1] & 120) < (stageRating & 120)) {
                    stageStars[stageNumber - 1] = stageRating;
                }
                GameEngine.saveRecords();
                statsShown = true;
            }
            // Finish art depends on the stage and is loaded once per visit; handleKeys sets both
            // images back to null on leaving.
            if (finishImage == null) {
                switch (stageNumber) {
                    case 1:
                        finishImage = GraphicsUtil.loadImage("/finish_01.png");
                        break;
                    case 2:
                        finishImage = GraphicsUtil.loadImage("/finish_02.png");
                        break;
                    case 3:
                        finishImage = GraphicsUtil.loadImage("/finish_04.png");
                        break;
                    case 4:
                        finishImage = GraphicsUtil.loadImage("/finish_05.png");
                        break;
                    case 5:
                        finishImage = GraphicsUtil.loadImage("/finish_06.png");
                        break;
                    default:
                        break;
                }
            }
            if (finishBackgroundImage == null) {
                finishBackgroundImage = GraphicsUtil.loadImage("/finish_bg.png");
            }
            // Black screen, then background and stage art centered on it.
            GraphicsUtil.setColor(graphics, 0);
            GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
            GraphicsUtil.drawImage(graphics, finishBackgroundImage, (screenWidth >> 1) - (finishBackgroundImage.getWidth() >> 1), (screenHeight >> 1) - (finishBackgroundImage.getHeight() >> 1), 0);
            GraphicsUtil.drawImage(graphics, finishImage, (screenWidth >> 1) - (finishImage.getWidth() >> 1), (screenHeight >> 1) - (finishImage.getHeight() >> 1), 0);
            // Cleared so returning to phase 128 later draws the result box again.
            levelCleared = false;
            // The result box appears after 49 frames. idleCounter is reset each frame once it
            // shows.
            if (transitionTick > 48) {
                drawResultBox(graphics);
                idleCounter = 0;
            } else {
                ++transitionTick;
            }
        }
        return true;
    }

    /**
     * Sets the clip rectangle on the given Graphics.
     */
    static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Prepares menu state when screen id 'key' is about to be shown and returns the id to use.
     * Most ids pass through unchanged; 95 and 100 both become 2. List screens 70, 85 and 101 get
     * their entry ids in GameEngine.menuKeys, with -1 marking slots that menuKeyCount does not
     * count.
     */
    static int translateKey(int key) {
        // Entering the stage tabs selects the current stage's tab, or the first tab when no stage
        // has been chosen yet.
        if (key == 75) {
            if (stageNumber > 0) {
                switch (stageNumber) {
                    case 1:
                        setStateFlags(2);
                        break;
                    case 2:
                        setStateFlags(4);
                        break;
                    case 3:
                        setStateFlags(8);
                        break;
                    case 4:
                        setStateFlags(16);
                        break;
                    case 5:
                        setStateFlags(32);
                        break;
                    default:
                        break;
                }
            } else {
                setStateFlags(2);
            }
            return key;
        }
        // Entering the mini-game pages selects the page holding levelIndex. For levelIndex 14,
        // slotRow gives page 2, setStateFlags(1024) sets levelIndex to 12, and the saved 14 is put
        // back.
        if (key == 80) {
            int slotBase = slotRow[levelIndex];
            int savedLevel = levelIndex;
            switch (slotBase) {
                case 0:
                    setStateFlags(256);
                    break;
                case 1:
                    setStateFlags(512);
                    break;
                case 2:
                    setStateFlags(1024);
                    break;
                case 3:
                    setStateFlags(2048);
                    break;
                default:
                    break;
            }
            levelIndex = savedLevel;
            return key;
        }
        if (key == 123) {
            startIsPlay = false;
            return key;
        }
        if (key == 122) {
            return key;
        }
        // The bare 0x2000 value is replaced at once by the combination on the next line.
        if (key == 70) {
            selectionFlags = 8192L;
            selectionFlags = 0x00002000L | 0x00080000L;
            // Two real entries, 10 and 1, between -1 end markers, so menuKeyCount becomes 2.
            GameEngine.menuKeys = new byte[] { -1, 10, 1, -1 };
            GameEngine.menuKeyCount = 0;
            for (int i = 0; i < GameEngine.menuKeys.length; ++i) {
                if (GameEngine.menuKeys[i] >= 0) {
                    ++GameEngine.menuKeyCount;
                }
            }
            GameEngine.menuState = 1;
            needsRedraw = true;
            return 70;
        }
        if (key == 95) {
            return 2;
        }
        if (key == 100) {
            return 2;
        }
        if (key == 85) {
            GameEngine.menuKeys = new byte[] { -1, 86, 101, -1 };
            GameEngine.menuKeyCount = 0;
            for (int i = 0; i < GameEngine.menuKeys.length; ++i) {
                if (GameEngine.menuKeys[i] >= 0) {
                    ++GameEngine.menuKeyCount;
                }
            }
            GameEngine.menuState = 1;
            needsRedraw = true;
            return 85;
        }
        if (key == 101) {
            // Entries 102 to 120 are the help pages for levels 0 to 18, giving 19 entries.
            GameEngine.menuKeys = new byte[] { -1, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, -1 };
            GameEngine.menuKeyCount = 0;
            for (int i = 0; i < GameEngine.menuKeys.length; ++i) {
                if (GameEngine.menuKeys[i] >= 0) {
                    ++GameEngine.menuKeyCount;
                }
            }
            // Puts the cursor back where it was when a help page was opened.
            if (savedSlot > 0) {
                GameEngine.menuState = savedSlot;
            } else {
                GameEngine.menuState = 1;
            }
            needsRedraw = true;
            return 101;
        }
        if (key == 102) {
            needsRedraw = true;
            return 102;
        }
        if (key == 87) {
            needsRedraw = true;
            return 87;
        }
        if (key == 86) {
            needsRedraw = true;
            return 86;
        }
        return key;
    }

    /**
     * Handles a key on menu screen 'screen' and returns the id of the screen to show next. -1
     * means the screen did not return anything here. The fire key (KeyInput.isFire) backs out on
     * most screens, and isActionPressed confirms.
     */
    static int onKey(int key, int screen) {
        int keyCopy;
        // On the three list screens other keys move the cursor through GameEngine.navigate over
        // the entries built by translateKey.
        if (screen == 70) {
            menuActive = false;
            if (KeyInput.isFire(key)) {
                GameEngine.menuState = 2;
                menuActive = false;
                resetStarTimer();
                return 1;
            }
            GameEngine.navigate(key, GameEngine.menuKeys, 0);
        } else if (screen == 85) {
            if (KeyInput.isFire(key)) {
                GameEngine.menuState = 2;
                menuActive = false;
                resetStarTimer();
                return 1;
            }
            GameEngine.navigate(key, GameEngine.menuKeys, 0);
        } else if (screen == 101) {
            if (KeyInput.isFire(key)) {
                GameEngine.menuState = 2;
                return 85;
            }
            GameEngine.navigate(key, GameEngine.menuKeys, 0);
        } else if (screen == 86) {
            if (KeyInput.isUp(key)) {
                scrollBox.scrollBy(-1);
            } else if (KeyInput.isDown(key)) {
                scrollBox.scrollBy(1);
            } else if (KeyInput.isLeft(key)) {
                scrollBox.pageUp();
            } else if (KeyInput.isRight(key)) {
                scrollBox.pageDown();
            } else if (KeyInput.isFire(key)) {
                GameEngine.menuState = 2;
                return 85;
            }
        } else if (screen >= 102 && screen <= 120) {
            if (KeyInput.isUp(key)) {
                scrollBox.scrollBy(-1);
            } else if (KeyInput.isDown(key)) {
                scrollBox.scrollBy(1);
            } else if (KeyInput.isFire(key)) {
                savedSlot = GameEngine.menuState;
                return 101;
            }
        } else if (screen == 87) {
            if (KeyInput.isUp(key)) {
                scrollBox.scrollBy(-1);
            } else if (KeyInput.isDown(key)) {
                scrollBox.scrollBy(1);
            } else if (KeyInput.isLeft(key)) {
                scrollBox.pageUp();
            } else if (KeyInput.isRight(key)) {
                scrollBox.pageDown();
            }
            if (KeyInput.isFire(key)) {
                menuActive = false;
                resetStarTimer();
                return 1;
            }
        }
        // Mini-game pages: fire goes back to 1 and resets levelIndex to 0. Left and right change
        // page, up and down move through all 19 games with wrap-around, and action opens info
        // screen 121.
        if (screen == 80) {
            if (KeyInput.isFire(key)) {
                GameEngine.menuState = 2;
                resetStarTimer();
                levelIndex = 0;
                return 1;
            }
            keyCopy = key;
            if (KeyInput.isRight(key)) {
                // Pages cycle 0, 1, 2, 3, 0 through their selection bits, and setStateFlags also
                // moves levelIndex to the first game of the new page.
                if ((selectionFlags & 0x00000100L) != 0L) {
                    setStateFlags(512);
                } else if ((selectionFlags & 0x00000200L) != 0L) {
                    setStateFlags(1024);
                } else if ((selectionFlags & 0x00000400L) != 0L) {
                    setStateFlags(2048);
                } else if ((selectionFlags & 0x00000800L) != 0L) {
                    setStateFlags(256);
                }
                return 80;
            }
            if (KeyInput.isLeft(keyCopy)) {
                if ((selectionFlags & 0x00000100L) != 0L) {
                    setStateFlags(2048);
                } else if ((selectionFlags & 0x00000200L) != 0L) {
                    setStateFlags(256);
                } else if ((selectionFlags & 0x00000400L) != 0L) {
                    setStateFlags(512);
                } else if ((selectionFlags & 0x00000800L) != 0L) {
                    setStateFlags(1024);
                }
                return 80;
            }
            // Moving up from level 0 wraps to 18 and down from 18 wraps to 0. paintScreen finds
            // the page again from levelIndex / 6.
            if (KeyInput.isUp(keyCopy)) {
                if (--levelIndex < 0) {
                    levelIndex = 18;
                }
                return 80;
            }
            if (KeyInput.isDown(keyCopy)) {
                if (++levelIndex == 19) {
                    levelIndex = 0;
                }
                return 80;
            }
            if (isActionPressed(keyCopy, true)) {
                setStateFlags(4096);
                needsRedraw = true;
                return 121;
            }
            return 80;
        } else if (screen == 121) {
            if (KeyInput.isUp(key)) {
                scrollBox.scrollBy(-1);
            } else if (KeyInput.isDown(key)) {
                scrollBox.scrollBy(1);
            } else if (KeyInput.isLeft(key)) {
                scrollBox.pageUp();
            } else if (KeyInput.isRight(key)) {
                scrollBox.pageDown();
            }
            if (KeyInput.isFire(key)) {
                int slotBase = slotRow[levelIndex];
                int savedLevel = levelIndex;
                switch (slotBase) {
                    case 0:
                        setStateFlags(256);
                        break;
                    case 1:
                        setStateFlags(512);
                        break;
                    case 2:
                        setStateFlags(1024);
                        break;
                    case 3:
                        setStateFlags(2048);
                        break;
                    default:
                        break;
                }
                levelIndex = savedLevel;
                return 80;
            }
            // Action starts the game alone: prepareLevel(false) gives instruction phase 32, and 2
            // is returned as the next id.
            if (isActionPressed(key, true)) {
                prepareLevel(false);
                return 2;
            }
            return 121;
        } else if (screen == 75) {
            if (KeyInput.isFire(key)) {
                GameEngine.menuState = 2;
                resetStarTimer();
                levelIndex = 0;
                return 1;
            }
            keyCopy = key;
            if (KeyInput.isRight(key)) {
                if ((selectionFlags & 0x00000002L) != 0L) {
                    selectionFlags = 4L;
                } else if ((selectionFlags & 0x00000004L) != 0L) {
                    selectionFlags = 8L;
                } else if ((selectionFlags & 0x00000008L) != 0L) {
                    selectionFlags = 16L;
                } else if ((selectionFlags & 0x00000010L) != 0L) {
                    selectionFlags = 32L;
                } else if ((selectionFlags & 0x00000020L) != 0L) {
                    selectionFlags = 2L;
                }
                selectionFlags |= 0x00008000L;
            } else if (KeyInput.isLeft(keyCopy)) {
                if ((selectionFlags & 0x00000002L) != 0L) {
                    selectionFlags = 32L;
                } else if ((selectionFlags & 0x00000004L) != 0L) {
                    selectionFlags = 2L;
                } else if ((selectionFlags & 0x00000008L) != 0L) {
                    selectionFlags = 4L;
                } else if ((selectionFlags & 0x00000010L) != 0L) {
                    selectionFlags = 8L;
                } else if ((selectionFlags & 0x00000020L) != 0L) {
                    selectionFlags = 16L;
                }
                selectionFlags |= 0x00008000L;
            } else if (isActionPressed(keyCopy, true)) {
                if ((selectionFlags & 0x00000002L) != 0L) {
                    stageNumber = 1;
                } else if ((selectionFlags & 0x00000004L) != 0L) {
                    stageNumber = 2;
                } else if ((selectionFlags & 0x00000008L) != 0L) {
                    stageNumber = 3;
                } else if ((selectionFlags & 0x00000010L) != 0L) {
                    stageNumber = 4;
                } else if ((selectionFlags & 0x00000020L) != 0L) {
                    stageNumber = 5;
                }
                setStateFlags(64);
                return 123;
            }
            return 75;
        } else if (screen == 122) {
            if (KeyInput.isFire(key)) {
                setStateFlags(2);
                return 75;
            }
            keyCopy = key;
            if (slotMap == null) {
                slotMap = new int[] { 0, 1, 2, 3, -1, -1, -1, 4, 5, 0, 6, 7, 8, 9, 10, 11, 12, 13, -1, -1, -1, 14, 15, 16, 17, -1, -1, -1, 18, -1, -1, -1, -1, -1, -1 };
            }
            int laneTotal = 0;
            switch (stageNumber) {
                case 1:
                    laneTotal = 4;
                    break;
                case 2:
                    laneTotal = 7;
                    break;
                case 3:
                    laneTotal = 4;
                    break;
                case 4:
                    laneTotal = 4;
                    break;
                case 5:
                    laneTotal = 1;
                    break;
                default:
                    break;
            }
            // Left and right move between levels only when startIsPlay is true, wrapping within
            // the stage's level count. Otherwise the list stays on subOptionIndex.
            if (startIsPlay) {
                if (KeyInput.isRight(keyCopy)) {
                    if (++subOptionIndex == laneTotal) {
                        subOptionIndex = 0;
                    }
                    needsRedraw = true;
                } else if (KeyInput.isLeft(keyCopy)) {
                    if (--subOptionIndex < 0) {
                        subOptionIndex = laneTotal - 1;
                    }
                    needsRedraw = true;
                }
            }
            if (KeyInput.isUp(keyCopy)) {
                scrollBox.scrollBy(-1);
            } else if (KeyInput.isDown(keyCopy)) {
                scrollBox.scrollBy(1);
            }
            if (isActionPressed(keyCopy, true)) {
                // Picks the level from the stage's row of slotMap and starts it with instruction
                // phase 8.
                levelIndex = slotMap[(stageNumber - 1) * 7 + subOptionIndex];
                prepareLevel(true);
                return 2;
            }
            return 122;
        } else if (screen == 123) {
            if (KeyInput.isDown(key)) {
                if (startIsPlay) {
                    startIsPlay = false;
                } else {
                    startIsPlay = true;
                }
            } else if (KeyInput.isUp(key)) {
                if (startIsPlay) {
                    startIsPlay = false;
                } else {
                    startIsPlay = true;
                }
            } else if (isActionPressed(key, true)) {
                needsRedraw = true;
                setStateFlags(128);
                stageRating = 0;
                return 122;
            }
            if (KeyInput.isFire(key)) {
                setStateFlags(2);
                return 75;
            }
            return 123;
        }
        return -1;
    }

    /**
     * Draws menu screen 'screen' from the current selection state. It always returns false.
     */
    static boolean paintScreen(Graphics graphics, int screen) {
        Graphics graphics1;
        // Info screen: header, back bar, a white panel 39 pixels narrower than the screen, the
        // level's button, its info text and a small figure in the panel's lower right corner.
        if (screen == 121) {
            drawHeaderBar(graphics);
            drawBottomBar(graphics);
            graphics1 = graphics;
            GraphicsUtil.setColor(graphics, 16777215);
            GraphicsUtil.fillRect(graphics1, (screenWidth - (screenWidth - 39)) / 2, (screenHeight - 176) / 2 + 38, screenWidth - 39, 96);
            drawButton(graphics1, levelIndex, false, screenWidth >> 1, (screenHeight - 176) / 2 + 19, "", false);
            textBuffer.setLength(0);
            textBuffer.append(Localizer.lookup(infoKeys[levelIndex])).append("\n\n").append(Localizer.lookup("minigInfoEnd"));
            String infoText = textBuffer.toString();
            graphics1.setClip(0, 0, screenWidth, screenHeight);
            GraphicsUtil.setFont(fontSmallBlack);
            drawText(graphics1, infoText, (screenWidth - (screenWidth - 39)) / 2, (screenHeight - 176) / 2 + 38, screenWidth - 39 + 7, (screenHeight - 176) / 2 + 38 + 64, needsRedraw, false, true, 0);
            GraphicsUtil.setFont(fontNormal);
            GraphicsUtil.drawImage(graphics1, mamaSmallImage, (screenWidth - (screenWidth - 39)) / 2 + (screenWidth - 39) - 30, (screenHeight - 176) / 2 + 38 + 96 - 30, 0);
        } else if (screen == 75) {
            drawHeaderBar(graphics);
            drawBottomBar(graphics);
            drawTabs(graphics, false);
        } else if (screen == 122) {
            drawHeaderBar(graphics);
            drawBottomBar(graphics);
            graphics1 = graphics;
            int[] lanes = null;
            int laneCount = 0;
            switch (stageNumber) {
                case 1:
                    lanes = new int[] { 0, 1, 2, 3, -1, -1, -1 };
                    laneCount = 4;
                    break;
                case 2:
                    lanes = new int[] { 4, 5, 0, 6, 7, 8, 9 };
                    laneCount = 7;
                    break;
                case 3:
                    lanes = new int[] { 10, 11, 12, 13, -1, -1, -1 };
                    laneCount = 4;
                    break;
                case 4:
                    lanes = new int[] { 14, 15, 16, 17, -1, -1, -1 };
                    laneCount = 4;
                    break;
                case 5:
                    lanes = new int[] { 18, -1, -1, -1, -1, -1, -1 };
                    laneCount = 1;
                    break;
                default:
                    break;
            }
            // Width for the text box; drawText receives right and bottom edges, not sizes.
            int contentWidth = canvasWidth - 24;
            int levelAt = lanes[subOptionIndex];
            drawButton(graphics1, levelAt, false, screenWidth >> 1, (screenHeight - 176) / 2 + 15, "", false);
            textBuffer.setLength(0);
            textBuffer.append(Localizer.lookup(infoKeys[levelAt])).append("\n\n").append(Localizer.lookup("minigInfoEnd"));
            String infoText = textBuffer.toString();
            GraphicsUtil.setFont(fontSmallBlack);
            drawText(graphics1, infoText, 12, (screenHeight - 176) / 2 + 27 + 1, contentWidth + 12 - 7, (screenHeight - 176) / 2 + 27 + 91 - 2, needsRedraw, false, true, 13888511);
            GraphicsUtil.setFont(fontNormal);
            // Source offsets of each level's 24-pixel icon in stageIconsImage, indexed by level.
            int[] iconX = new int[] { 0, 24, 48, 72, 96, 120, 0, 24, 48, 72, 48, 120, 0, 96, 24, 48, 72, 96, 120 };
            int[] iconY = new int[] { 0, 0, 0, 0, 0, 0, 24, 24, 24, 24, 0, 24, 48, 24, 48, 48, 48, 48, 48 };
            // Only stage 2 has more than five levels. At position 5 or 6 the row shifts by 1 or 2,
            // so position 6 shows lanes[2] to lanes[6] with the cursor on the last icon.
            int pageOffset = 0;
            if (subOptionIndex == 5) {
                pageOffset = 1;
            } else if (subOptionIndex == 6) {
                pageOffset = 2;
            }
            for (int i = 0; i < (laneCount < 5 ? laneCount : 5); ++i) {
                int iconIndex = lanes[i + pageOffset];
                graphics1.setClip((screenWidth - 176) / 2 + 15 + i * 31, 118 + (screenHeight - 176) / 2 + 29 - 12, 24, 24);
                GraphicsUtil.drawImage(graphics1, stageIconsImage, (screenWidth - 176) / 2 + 15 + i * 31 - iconX[iconIndex], 118 + (screenHeight - 176) / 2 + 29 - 12 - iconY[iconIndex], 0);
            }
            int arrowX = (screenWidth - 176) / 2 + 176 - 10;
            // Arrow y is the middle of the band from y 118 to 176 in the 176-pixel design, minus 5
            // for the 10-pixel arrow: 142 when the offset is 0.
            int arrowY = 118 + (screenHeight - 176) / 2 + (((screenHeight - 176) / 2 + 176 - (118 + (screenHeight - 176) / 2)) >> 1) - 5;
            graphics1.setClip(arrowX, arrowY, 10, 10);
            // The arrow sheet holds the left arrow at x 0 and the right arrow 10 pixels in.
            GraphicsUtil.drawImage(graphics1, arrowsImage, arrowX - 10, arrowY, 0);
            int leftArrowX = (screenWidth - 176) / 2;
            int leftArrowY = 118 + (screenHeight - 176) / 2 + (((screenHeight - 176) / 2 + 176 - (118 + (screenHeight - 176) / 2)) >> 1) - 5;
            graphics1.setClip(leftArrowX, leftArrowY, 10, 10);
            GraphicsUtil.drawImage(graphics1, arrowsImage, leftArrowX, leftArrowY, 0);
            int cursorSlot;
            // The cursor stays on the fifth icon for positions 5 and 6, because the icon row
            // scrolls instead.
            if (subOptionIndex >= 5) {
                cursorSlot = 4;
            } else {
                cursorSlot = subOptionIndex;
            }
            graphics1.setClip((screenWidth - 176) / 2 + 15 + cursorSlot * 31 - 3, 118 + (screenHeight - 176) / 2 + 29 - 12 - 3, 30, 30);
            GraphicsUtil.drawImage(graphics1, cursorImage, (screenWidth - 176) / 2 + 15 + cursorSlot * 31 - 3, 118 + (screenHeight - 176) / 2 + 29 - 12 - 3, 0);
        } else if (screen == 123) {
            drawHeaderBar(graphics);
            drawBottomBar(graphics);
            drawTabs(graphics, true);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            GraphicsUtil.setColor(graphics, 16280688);
            GraphicsUtil.fillRect(graphics, (screenWidth - 176) / 2 + 88 - 70, (screenHeight - 176) / 2 + 88 - 32, 140, 64);
            int centerX = (screenWidth - 176) / 2 + 88;
            int rowRetry = (screenHeight - 176) / 2 + 88 - 32 + 16;
            int rowPlay = (screenHeight - 176) / 2 + 88 - 32 + 48;
            if (!startIsPlay) {
                drawButton(graphics, 0, true, centerX, rowRetry, Localizer.lookup("startR"), false);
                drawButton(graphics, 0, false, centerX, rowPlay, Localizer.lookup("startP"), false);
            } else {
                drawButton(graphics, 0, false, centerX, rowRetry, Localizer.lookup("startR"), false);
                drawButton(graphics, 0, true, centerX, rowPlay, Localizer.lookup("startP"), false);
            }
        } else if (screen == 80) {
            // Mini-game page: six buttons from the page holding levelIndex, stopping at level 19;
            // zero coordinates make drawButton use its slot layout.
            drawHeaderBar(graphics);
            Graphics graphics2 = graphics;
            graphics1 = graphics;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int page = levelIndex / 6;
            for (int i = 0; i < 6; ++i) {
                int slotIndex;
                if ((slotIndex = i + page * 6) == 19) {
                    break;
                }
                if (slotIndex == levelIndex) {
                    drawButton(graphics1, slotIndex, true, 0, 0, "", true);
                } else {
                    drawButton(graphics1, slotIndex, false, 0, 0, "", true);
                }
            }
            graphics1.setClip(0, 0, screenWidth, screenHeight);
            int arrowX = 176 + (screenWidth - 176) / 2 - 10;
            int arrowY = (screenHeight - 176) / 2 + 88;
            graphics2.setClip(arrowX, arrowY, 10, 10);
            GraphicsUtil.drawImage(graphics2, arrowsImage, arrowX - 10, arrowY, 0);
            int leftArrowX = (screenWidth - 176) / 2;
            graphics2.setClip(leftArrowX, arrowY, 10, 10);
            GraphicsUtil.drawImage(graphics2, arrowsImage, leftArrowX, arrowY, 0);
            drawBottomBar(graphics);
        } else if (screen != 70 && screen != 85 && screen != 101) {
            // Help pages: the level is screen - 102, so screen 110 shows level 8.
            if (screen >= 102 && screen <= 120) {
                int levelPick = 0;
                switch (screen) {
                    case 102:
                        levelPick = 0;
                        break;
                    case 103:
                        levelPick = 1;
                        break;
                    case 104:
                        levelPick = 2;
                        break;
                    case 105:
                        levelPick = 3;
                        break;
                    case 106:
                        levelPick = 4;
                        break;
                    case 107:
                        levelPick = 5;
                        break;
                    case 108:
                        levelPick = 6;
                        break;
                    case 109:
                        levelPick = 7;
                        break;
                    case 110:
                        levelPick = 8;
                        break;
                    case 111:
                        levelPick = 9;
                        break;
                    case 112:
                        levelPick = 10;
                        break;
                    case 113:
                        levelPick = 11;
                        break;
                    case 114:
                        levelPick = 12;
                        break;
                    case 115:
                        levelPick = 13;
                        break;
                    case 116:
                        levelPick = 14;
                        break;
                    case 117:
                        levelPick = 15;
                        break;
                    case 118:
                        levelPick = 16;
                        break;
                    case 119:
                        levelPick = 17;
                        break;
                    case 120:
                        levelPick = 18;
                        break;
                }
                int pick = levelPick;
                Graphics graphics3 = graphics;
                drawPanelBackground(graphics);
                int midX = screenWidth >> 1;
                int iconTop = 30;
                int iconCenter = midX;
                int iconPick = pick;
                Graphics graphics4 = graphics3;
                int[] iconXs = new int[] { 0, 24, 48, 72, 96, 120, 0, 24, 48, 72, 48, 120, 0, 96, 24, 48, 72, 96, 120 };
                int[] iconYs = new int[] { 0, 0, 0, 0, 0, 0, 24, 24, 24, 24, 0, 24, 48, 24, 48, 48, 48, 48, 48 };
                // One 24-pixel icon is cut from the sheet by clipping and shifting the image by
                // the level's offsets.
                graphics4.setClip(iconCenter - 12, iconTop, 24, 24);
                GraphicsUtil.drawImage(graphics4, stageIconsImage, iconCenter - 12 - iconXs[iconPick], iconTop - iconYs[iconPick], 0);
                GraphicsUtil.setFont(fontSmallBlack);
                graphics3.setClip(0, 0, screenWidth, screenHeight);
                GraphicsUtil.drawString(graphics3, Localizer.lookup(titleKeys[pick]), screenWidth >> 1, 12 - (GraphicsUtil.fontHeight(GameEngine.menuFont) >> 1), 1);
                drawText(graphics3, Localizer.lookup(helpKeys[pick]), 12, 60, 0 + canvasWidth - 12, 0 + canvasHeight - 24 - 6, needsRedraw, false, true, 13888511);
                GraphicsUtil.setFont(fontNormal);
                drawBottomBar(graphics);
            } else if (screen == 87) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                GraphicsUtil.setColor(graphics, 0);
                GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                GraphicsUtil.setColor(graphics, 10409215);
                GraphicsUtil.fillRect(graphics, 0, 0, canvasWidth, canvasHeight);
                graphics1 = graphics;
                drawText(graphics1, Localizer.lookup("about"), 0, 0, 0 + canvasWidth - 7, 0 + canvasHeight - 1, needsRedraw, false, true, 13888511);
                drawBottomBar(graphics1);
            } else if (screen == 86) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                GraphicsUtil.setColor(graphics, 0);
                GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                GraphicsUtil.setColor(graphics, 10409215);
                GraphicsUtil.fillRect(graphics, 0, 0, canvasWidth, canvasHeight);
                graphics1 = graphics;
                drawText(graphics1, Localizer.lookup("h"), 0, 0, 0 + canvasWidth - 7, 0 + canvasHeight - 1, needsRedraw, false, true, 13888511);
                drawBottomBar(graphics1);
            }
        } else {
            // List screens 70, 85 and 101 draw the engine menu over the panel background. The help
            // list uses nearly the full height; the other two use the middle half.
            menuActive = true;
            drawPanelBackground(graphics);
            if (screen == 101) {
                GameEngine.drawMenu(graphics, GameEngine.menuKeys, 0, 30, screenWidth, screenHeight - 60, 1, 0, 8982801, GameEngine.menuKeyCount);
            } else {
                GameEngine.drawMenu(graphics, GameEngine.menuKeys, 0, 30 + ((screenHeight - 60) >> 2), screenWidth, (screenHeight - 60) >> 1, 1, 0, 8982801, GameEngine.menuKeyCount);
            }
            drawBottomBar(graphics);
        }
        return false;
    }

    /**
     * Returns the localized title or label for a screen id. With mode 70, ids 1, -1 and 10 are
     * items of that list screen, and 10 shows a sound toggle. Unlisted ids return the literal "G".
     */
    static String screenTitle(int screen, int mode) {
        if (screen == 70) {
            return Localizer.lookup("cmo");
        }
        if (screen == 75) {
            return Localizer.lookup("cmmain");
        }
        if (screen == 80) {
            return Localizer.lookup("cmmini");
        }
        if (mode == 70) {
            if (screen == 1) {
                return Localizer.lookup("mba");
            }
            if (screen == -1) {
                return Localizer.lookup("lan");
            }
            if (screen == 10) {
                textBuffer.setLength(0);
                textBuffer.append(Localizer.lookup("mso")).append(" ");
                // When GameEngine.soundState is 1, GameEngine.resetState is called before the
                // label gets the "off" text.
                if (GameEngine.soundState == 1) {
                    GameEngine.resetState();
                }
                return textBuffer.append(GameEngine.soundState == 1 ? Localizer.lookup("off") : Localizer.lookup("on")).toString();
            }
        }
        if (screen == 1) {
            return Localizer.lookup("mba");
        }
        if (screen == 95) {
            return Localizer.lookup("startR");
        }
        if (screen == 100) {
            return Localizer.lookup("startP");
        }
        if (screen == 101) {
            return Localizer.lookup("rhelp");
        }
        if (screen == 85) {
            return Localizer.lookup("mhe");
        }
        if (screen == 3 || screen == 86) {
            return Localizer.lookup("minstr");
        }
        if (screen == 102) {
            return Localizer.lookup("minig1");
        }
        if (screen == 103) {
            return Localizer.lookup("minig2");
        }
        if (screen == 104) {
            return Localizer.lookup("minig3");
        }
        if (screen == 105) {
            return Localizer.lookup("minig4");
        }
        if (screen == 106) {
            return Localizer.lookup("minig5");
        }
        if (screen == 107) {
            return Localizer.lookup("minig6");
        }
        if (screen == 108) {
            return Localizer.lookup("minig7");
        }
        if (screen == 109) {
            return Localizer.lookup("minig8");
        }
        if (screen == 110) {
            return Localizer.lookup("minig9");
        }
        if (screen == 111) {
            return Localizer.lookup("minig10");
        }
        if (screen == 112) {
            return Localizer.lookup("minig11");
        }
        if (screen == 113) {
            return Localizer.lookup("minig12");
        }
        if (screen == 114) {
            return Localizer.lookup("minig13");
        }
        if (screen == 115) {
            return Localizer.lookup("minig14");
        }
        if (screen == 116) {
            return Localizer.lookup("minig15");
        }
        if (screen == 117) {
            return Localizer.lookup("minig16");
        }
        if (screen == 118) {
            return Localizer.lookup("minig17");
        }
        if (screen == 119) {
            return Localizer.lookup("minig18");
        }
        if (screen == 120) {
            return Localizer.lookup("minig19");
        }
        if (screen == 87) {
            return Localizer.lookup("c");
        }
        return "G";
    }

    /**
     * Restarts the title animation: logo at y 41, sparkles allowed and a new blink delay.
     */
    private static void resetStarTimer() {
        logoY = 41;
        // nextInt() % 50 lies in -49..49, so the absolute value plus 20 gives 20 to 69 frames.
        blinkDelay = 20 + Math.abs(random.nextInt() % 50);
        blinkTick = 0;
        eyesOpen = true;
    }

    /**
     * Draws the title figure, logo and blink animation one frame at a time, loading the four
     * images on first use. It always returns 0.
     */
    static int paintTitle(Graphics graphics) {
        // the logo is hidden while a menu list screen is shown
        if (!menuActive) {
            if (mamaBigImage == null) {
                mamaBigImage = GraphicsUtil.loadImage("/mamaBig.png");
            }
            if (menuLogoImage == null) {
                menuLogoImage = GraphicsUtil.loadImage("/menuLogo.png");
            }
            if (bigMamaEyesImage == null) {
                bigMamaEyesImage = GraphicsUtil.loadImage("/bigMama_eyes.png");
            }
            if (eyeStarImage == null) {
                eyeStarImage = GraphicsUtil.loadImage("/eyestar.png");
            }
            GraphicsUtil.drawImage(graphics, mamaBigImage, screenWidth >> 1, logoY, 0);
            GraphicsUtil.drawImage(graphics, menuLogoImage, (screenWidth - 168) >> 1, 41, 0);
            // From y 41 the figure moves up 3 pixels a frame, 41, 38 and so on to 5, taking 12
            // frames, and only then starts blinking.
            if (logoY > 6) {
                logoY -= 3;
            } else if (logoY <= 6) {
                if (blinkTick < blinkDelay) {
                    // Sparkles show on the first 10 ticks while eyesOpen is still true. Tick 10
                    // clears it for good until resetStarTimer runs.
                    if (eyesOpen && blinkTick < 10) {
                        GraphicsUtil.drawImage(graphics, eyeStarImage, (screenWidth >> 1) + 12, logoY + 21, 0);
                        GraphicsUtil.drawImage(graphics, eyeStarImage, (screenWidth >> 1) + 27, logoY + 21, 0);
                    } else if (blinkTick == 10) {
                        eyesOpen = false;
                    }
                    blinkTick++;
                } else {
                    // Ticks blinkDelay and blinkDelay + 1 draw closed eyes. The frame after that
                    // restarts the cycle with a new random delay.
                    if (blinkTick > blinkDelay + 1) {
                        blinkTick = 0;
                        blinkDelay = 20 + Math.abs(random.nextInt() % 50);
                    } else {
                        GraphicsUtil.drawImage(graphics, bigMamaEyesImage, (screenWidth >> 1) + 10, logoY + 20, 0);
                        blinkTick++;
                    }
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        return 0;
    }

    /**
     * Paints the menu background chosen by selectionFlags. Without bits 0x8000 and 0x10000 it only
     * tiles a backdrop, adding a white text band for bit 0x100000. With either bit it draws the
     * stage header: title, five stage icons with arrows, a tab strip for the current stage and
     * divider lines.
     */
    private static void drawHeaderBar(Graphics graphics) {
        if ((selectionFlags & 32768L) == 0L && (selectionFlags & 65536L) == 0L) {
            if ((selectionFlags & 131072L) != 0L) {
                tileImage(graphics, 12, 12, submenuBackground1);
                return;
            }
            if ((selectionFlags & 262144L) != 0L) {
                tileImage(graphics, 12, 12, submenuBackground1);
                return;
            }
            if ((selectionFlags & 1048576L) != 0L) {
                tileImage(graphics, 12, 12, submenuBackground2);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                GraphicsUtil.setColor(graphics, 16777215);
                GraphicsUtil.fillRect(graphics, 0, ((screenHeight - 176) / 2 + 27), screenWidth, 91);
            }
            return;
        }
        int top = (screenHeight - 176) / 2;
        tileImage(graphics, 12, 12, submenuBackground2);
        graphics.setClip((screenWidth - 176) / 2 + 88 - 53, top + 5, 106, 21);
        GraphicsUtil.drawImage(graphics, dividerImage, (screenWidth - 176) / 2 + 88 - 53, top + 5, 0);
        GraphicsUtil.drawString(graphics, Localizer.lookup("mTitle"), (screenWidth - 176) / 2 + 88, top + 5 + 10 - 7, 1);
        int unusedIcon = 0;
        for (int i = 0; i < 5; ++i) {
            // Centers five icons in five equal columns of canvasWidth - 20. For a 176 width each
            // column is 31 pixels, so icons start at x 14, 45, 76 and so on.
            int iconX = 10 + (i + 1) * ((canvasWidth - 20) / 5) - (canvasWidth - 20) / 5 / 2 - 12;
            graphics.setClip(iconX, top + 37, 24, 24);
            GraphicsUtil.drawImage(graphics, mealIconsImage, iconX - i * 24, top + 37, 0);
        }
        GraphicsUtil.setColor(graphics, 16316628);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Light panel below the tab row, from 89 pixels under the design top to the bottom.
        GraphicsUtil.fillRect(graphics, 0, top + 89, screenWidth, screenHeight - 89);
        Graphics graphics1 = graphics;
        int tabIndex = 0;
        String tabText = "";
        String tabInfo = "";
        if ((selectionFlags & 0x00000002L) != 0L) {
            tabText = Localizer.lookup("maing1");
            tabInfo = Localizer.lookup("maingi1");
            tabIndex = 0;
        } else if ((selectionFlags & 0x00000004L) != 0L) {
            tabText = Localizer.lookup("maing2");
            tabInfo = Localizer.lookup("maingi2");
            tabIndex = 1;
        } else if ((selectionFlags & 0x00000008L) != 0L) {
            tabText = Localizer.lookup("maing3");
            tabInfo = Localizer.lookup("maingi3");
            tabIndex = 2;
        } else if ((selectionFlags & 0x00000010L) != 0L) {
            tabText = Localizer.lookup("maing4");
            tabInfo = Localizer.lookup("maingi4");
            tabIndex = 3;
        } else if ((selectionFlags & 0x00000020L) != 0L) {
            tabText = Localizer.lookup("maing5");
            tabInfo = Localizer.lookup("maingi5");
            tabIndex = 4;
        }
        int tabTop = (screenHeight - 176) / 2;
        int unused = 0;
        // Right end of the active tab's lead-in strip. Tabs step 11 pixels per index from x 8.
        int activeEnd = 8 + tabIndex * 11 + 5;
        graphics1.setClip(0, (screenHeight - 176) / 2 + 89 - 2, activeEnd, 16);
        GraphicsUtil.drawImage(graphics1, tabImage, -5, (screenHeight - 176) / 2 + 89 - 2, 0);
        // Inactive tabs after the current one are drawn from the right, each cut from x 112 of the
        // tab sheet.
        for (int i = 4; i > tabIndex; --i) {
            int tabX = 120 + (i - 1) * 11 - 5;
            graphics1.setClip(tabX, tabTop + 89 - 12 - 2, 16, 12);
            GraphicsUtil.drawImage(graphics1, tabImage, tabX - 112, tabTop + 89 - 12 - 2, 0);
        }
        activeEnd += 107;
        graphics1.setClip(0, 0, screenWidth, screenHeight);
        // Fills the rest of the strip after the active tab in 40-pixel pieces.
        for (int i = activeEnd; i < screenWidth; i += 40) {
            graphics1.setClip(i, tabTop + 89 - 2, 40, 16);
            GraphicsUtil.drawImage(graphics1, tabImage, i - 5, tabTop + 89 - 2, 0);
        }
        // Inactive tabs before the current one, cut from x 128 of the tab sheet.
        for (int i = 0; i < tabIndex; ++i) {
            int tabX = 8 + i * 11;
            graphics1.setClip(tabX, tabTop + 89 - 12 - 2, 16, 12);
            GraphicsUtil.drawImage(graphics1, tabImage, tabX - 128, tabTop + 89 - 12 - 2, 0);
        }
        int activeX = 8 + tabIndex * 11;
        graphics1.setClip(activeX, tabTop + 89 - 16, 112, 16);
        GraphicsUtil.drawImage(graphics1, tabImage, activeX, tabTop + 89 - 16, 0);
        int rightArrowX = 0 + canvasWidth - 10;
        int arrowY = tabTop + 37 + 12 - 5;
        graphics1.setClip(rightArrowX, arrowY, 10, 10);
        GraphicsUtil.drawImage(graphics1, arrowsImage, rightArrowX - 10, arrowY, 0);
        int leftArrowY = tabTop + 37 + 12 - 5;
        graphics1.setClip(0, leftArrowY, 10, 10);
        GraphicsUtil.drawImage(graphics1, arrowsImage, 0, leftArrowY, 0);
        // Draws a 2-pixel line under the active tab by clipping 40-pixel pieces of the divider
        // image. The last piece is trimmed so it stops 5 pixels before the tab's right edge.
        for (int i = activeX + 5; i < activeX + 112 - 5; i += 40) {
            if (i + 40 > activeX + 112 - 5) {
                graphics1.setClip(i, tabTop + 91, activeX + 112 - 5 - i, 2);
            } else {
                graphics1.setClip(i, tabTop + 91, 40, 2);
            }
            GraphicsUtil.drawImage(graphics1, dividerImage, i, tabTop + 91 - 21, 0);
        }
        graphics1.setClip(0, 0, screenWidth, screenHeight);
        GraphicsUtil.drawString(graphics1, tabText, activeX + 56, tabTop + 89 - 16 + 8 - (GraphicsUtil.fontHeight(GameEngine.menuFont) >> 1), 5);
        // Two short divider lines framing the stage info text. They use the same 2-pixel clipping
        // technique at rows 119 and 145.
        for (int i = (screenWidth - 176) / 2 + 73; i < (screenWidth - 176) / 2 + 73 + 85; i += 40) {
            if (i + 40 > (screenWidth - 176) / 2 + 73 + 85) {
                graphics1.setClip(i, tabTop + 119, (screenWidth - 176) / 2 + 73 + 85 - i, 2);
            } else {
                graphics1.setClip(i, tabTop + 119, (screenWidth - 176) / 2 + 40, 2);
            }
            GraphicsUtil.drawImage(graphics1, dividerImage, i, tabTop + 119 - 21, 0);
        }
        for (int i = (screenWidth - 176) / 2 + 73; i < (screenWidth - 176) / 2 + 73 + 85; i += 40) {
            if (i + 40 > (screenWidth - 176) / 2 + 73 + 85) {
                graphics1.setClip(i, tabTop + 145, (screenWidth - 176) / 2 + 73 + 85 - i, 2);
            } else {
                graphics1.setClip(i, tabTop + 145, (screenWidth - 176) / 2 + 40, 2);
            }
            GraphicsUtil.drawImage(graphics1, dividerImage, i, tabTop + 145 - 21, 0);
        }
        graphics1.setClip(0, 0, screenWidth, screenHeight);
        GraphicsUtil.drawString(graphics1, tabInfo, (screenWidth - 176) / 2 + 73 + 42, tabTop + 119 - GraphicsUtil.fontHeight(GameEngine.menuFont), 5);
    }

    /**
     * Covers the whole screen with the image in 12-pixel steps. Only the current clip is changed,
     * so callers set a clip first to fill just a region. The x and y arguments are not read.
     */
    private static void tileImage(Graphics graphics, int x, int y, Image image) {
        for (int row = 0; row < screenHeight; row += 12) {
            for (int col = 0; col < screenWidth; col += 12) {
                GraphicsUtil.drawImage(graphics, image, col, row, 0);
            }
        }
    }

    /**
     * Draws a menu button centered on (x, y). A y of 0 means the level's slot row from slotX, and
     * an x of 0 the center of the 176-pixel design. The button's own background is repainted
     * inside its clip first. With flag set, a badge from levelStars and left-aligned text are
     * drawn; otherwise the text is centered.
     */
    private static void drawButton(Graphics graphics, int index, boolean selected, int x, int y, String text, boolean flag) {
        if (y == 0) {
            y = slotX[slotColumn[index]];
        }
        if (x == 0) {
            x = (screenWidth - 176) / 2 + 88;
        }
        graphics.setClip(x - 65, y - 11, 130, 22);
        // The repaint matches the screen behind the button: the start menu panel for bit 0x10000,
        // the level-list backdrop for 0x80, otherwise the page backdrop.
        if ((selectionFlags & 65536L) != 0L) {
            GraphicsUtil.setColor(graphics, 16280688);
            GraphicsUtil.fillRect(graphics, (screenWidth - 176) / 2 + 88 - 70, (screenHeight - 176) / 2 + 88 - 32, 140, 64);
        } else if ((selectionFlags & 128L) != 0L) {
            tileImage(graphics, 12, 12, submenuBackground2);
        } else {
            tileImage(graphics, 12, 12, submenuBackground1);
        }
        GraphicsUtil.drawImage(graphics, unselectedTabImage, x - 63, y - 9, 0);
        // The selected frame is 2 pixels larger on each side and drawn over the plain one.
        if (selected) {
            GraphicsUtil.drawImage(graphics, selectedTabImage, x - 65, y - 11, 0);
        }
        if (flag) {
            int starKind;
            // Bit 4 wins over bit 2; a level with neither shows the default badge.
            if (((starKind = levelStars[index]) & 4) != 0) {
                drawStarIcon(graphics, x, y, 4);
            } else if ((starKind & 2) != 0) {
                drawStarIcon(graphics, x, y, 2);
            } else {
                drawStarIcon(graphics, x, y, 1);
            }
            graphics.setClip(x - 65, y - 11, 130, 130);
        }
        // An empty text asks for the level's title.
        if (text == "") {
            text = Localizer.lookup(titleKeys[index]);
        }
        if (flag) {
            GraphicsUtil.drawString(graphics, text, x - 26, y - (GraphicsUtil.fontHeight(GameEngine.menuFont) >> 1), 0);
        } else {
            GraphicsUtil.drawString(graphics, text, (x - 63) + 26, y - (GraphicsUtil.fontHeight(GameEngine.menuFont) >> 1), 1);
        }
    }

    /**
     * Cuts one badge from submenuIcons: kind 2 at x 0, 16 wide; kind 4 at x 16, 21 wide; kind 1 at
     * x 37, 16 wide. All are 18 high and vertically centered on y, 9 pixels right of the button's
     * left edge.
     */
    private static void drawStarIcon(Graphics graphics, int x, int y, int kind) {
        int iconW = 0;
        int iconH = 0;
        int iconX = 0;
        if (kind == 2) {
            iconW = 16;
            iconH = 18;
            iconX = 0;
        } else if (kind == 4) {
            iconW = 21;
            iconH = 18;
            iconX = 16;
        } else if (kind == 1) {
            iconW = 16;
            iconH = 18;
            iconX = 37;
        }
        graphics.setClip(x - 63 + 9, y - (iconH >> 1), iconW, iconH);
        GraphicsUtil.drawImage(graphics, submenuIcons, x - 63 + 9 - iconX, y - (iconH >> 1), 0);
    }

    /**
     * Draws the stage tab contents: a cursor over the stage icon, the stage picture and its frame,
     * and 1 to 3 stars from stageStars. With fromStage the stage comes from stageNumber, otherwise
     * from the tab bits in selectionFlags.
     */
    private static void drawTabs(Graphics graphics, boolean fromStage) {
        int tabIndex = 0;
        int mealX = 0;
        int mealY = 0;
        if (fromStage) {
            if (stageNumber == 1) {
                tabIndex = 0;
                mealX = 0;
                mealY = 0;
            } else if (stageNumber == 2) {
                tabIndex = 1;
                mealX = 58;
                mealY = 0;
            } else if (stageNumber == 3) {
                tabIndex = 2;
                mealX = 0;
                mealY = 42;
            } else if (stageNumber == 4) {
                tabIndex = 3;
                mealX = 58;
                mealY = 42;
            } else if (stageNumber == 5) {
                tabIndex = 4;
                mealX = 0;
                mealY = 84;
            }
        } else if ((selectionFlags & 0x00000002L) != 0L) {
            tabIndex = 0;
            mealX = 0;
            mealY = 0;
        } else if ((selectionFlags & 0x00000004L) != 0L) {
            tabIndex = 1;
            mealX = 58;
            mealY = 0;
        } else if ((selectionFlags & 0x00000008L) != 0L) {
            tabIndex = 2;
            mealX = 0;
            mealY = 42;
        } else if ((selectionFlags & 0x00000010L) != 0L) {
            tabIndex = 3;
            mealX = 58;
            mealY = 42;
        } else if ((selectionFlags & 0x00000020L) != 0L) {
            tabIndex = 4;
            mealX = 0;
            mealY = 84;
        }
        // Uses the same column formula as the header icons, widened to the 30-pixel cursor.
        int cursorX = 10 + (tabIndex + 1) * ((canvasWidth - 20) / 5) - (canvasWidth - 20) / 5 / 2 - 15;
        int cursorY = (screenHeight - 176) / 2 + 37;
        graphics.setClip(cursorX, cursorY, 30, 30);
        GraphicsUtil.drawImage(graphics, cursorImage, cursorX, cursorY, 0);
        graphics.setClip((screenWidth - 176) / 2 + 10, (screenHeight - 176) / 2 + 106, 58, 42);
        // The stage picture sheet holds 58 x 42 cells in two columns, so stage 4 is at x 58, y 42.
        GraphicsUtil.drawImage(graphics, mealSmallImage, (screenWidth - 176) / 2 + 10 - mealX, (screenHeight - 176) / 2 + 106 - mealY, 0);
        graphics.setClip((screenWidth - 176) / 2, (screenHeight - 176) / 2, (screenWidth - 176) / 2 + 176, (screenHeight - 176) / 2 + 176);
        GraphicsUtil.setColor(graphics, 16752163);
        // A 2-pixel shadow under and to the right of the picture.
        GraphicsUtil.fillRect(graphics, (screenWidth - 176) / 2 + 10 + 2, (screenHeight - 176) / 2 + 106 + 42, 58, 2);
        GraphicsUtil.fillRect(graphics, (screenWidth - 176) / 2 + 10 + 58, (screenHeight - 176) / 2 + 106 + 2, 2, 42);
        // Stars sit 28 pixels apart. A stage rated with bit 8 shows none.
        if ((stageStars[tabIndex] & 0x10) != 0) {
            int starX = (screenWidth - 176) / 2 + 73 + 14 - 14;
            int starY = (screenHeight - 176) / 2 + 119 + 13 - 14;
            graphics.setClip(starX, starY, 28, 28);
            GraphicsUtil.drawImage(graphics, starImage, starX, starY, 0);
            return;
        }
        if ((stageStars[tabIndex] & 0x20) != 0) {
            int starX = (screenWidth - 176) / 2 + 73 + 14 - 14;
            int starY = (screenHeight - 176) / 2 + 119 + 13 - 14;
            graphics.setClip(starX, starY, 28, 28);
            GraphicsUtil.drawImage(graphics, starImage, starX, starY, 0);
            int secondX = (screenWidth - 176) / 2 + 73 + 42 - 14;
            int secondY = (screenHeight - 176) / 2 + 119 + 13 - 14;
            graphics.setClip(secondX, secondY, 28, 28);
            GraphicsUtil.drawImage(graphics, starImage, secondX, secondY, 0);
            return;
        }
        if ((stageStars[tabIndex] & 0x40) != 0) {
            int starX = (screenWidth - 176) / 2 + 73 + 14 - 14;
            int starY = (screenHeight - 176) / 2 + 119 + 13 - 14;
            graphics.setClip(starX, starY, 28, 28);
            GraphicsUtil.drawImage(graphics, starImage, starX, starY, 0);
            int secondX = (screenWidth - 176) / 2 + 73 + 42 - 14;
            int secondY = (screenHeight - 176) / 2 + 119 + 13 - 14;
            graphics.setClip(secondX, secondY, 28, 28);
            GraphicsUtil.drawImage(graphics, starImage, secondX, secondY, 0);
            int thirdX = (screenWidth - 176) / 2 + 73 + 70 - 14;
            int thirdY = (screenHeight - 176) / 2 + 119 + 13 - 14;
            graphics.setClip(thirdX, thirdY, 28, 28);
            GraphicsUtil.drawImage(graphics, starImage, thirdX, thirdY, 0);
        }
    }

    /**
     * Shows text in the shared scroll box. The box is refilled only when relayout is true, which
     * also clears needsRedraw and updates textScrolling. Otherwise the existing layout is
     * repainted. The current color is set just before painting.
     */
    private static void drawText(Graphics graphics, String text, int left, int top, int right, int bottom, boolean relayout, boolean alignFlag, boolean scrollFlag, int color) {
        if (relayout) {
            scrollBox.clear();
            scrollBox.setText(text);
            scrollBox.setBounds(left, top, right, bottom, 0);
            needsRedraw = false;
            // Moves the view up one step right after new text is set.
            scrollBox.scrollBy(-1);
            if (scrollBox.contentHeight > scrollBox.viewHeight) {
                textScrolling = true;
            } else {
                textScrolling = false;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        GraphicsUtil.setColor(graphics, color);
        scrollBox.paint(graphics, true, scrollFlag);
    }

    /**
     * Paints the in-game backdrop: black fill, then the level's gradient if the base bit is set,
     * then pieces of the background image for the image bit. A positive clipW limits drawing to
     * that rectangle, which drawNoteLane uses to repaint just behind moving sprites.
     */
    static void paintBackground(Graphics graphics, int clipX, int clipY, int clipW, int clipH) {
        if (clipW > 0) {
            graphics.clipRect(clipX, clipY, clipW, clipH);
        } else {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        GraphicsUtil.setColor(graphics, 0);
        GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
        if ((backgroundFlags & 0x10000000L) != 0L) {
            GraphicsUtil.setColor(graphics, 0);
            // Black bands 16 pixels high frame the play area at the top and bottom.
            GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, 16);
            GraphicsUtil.setColor(graphics, 0);
            GraphicsUtil.fillRect(graphics, 0, 16 + (11 + (screenHeight - 176) / 2) + 1 + (screenHeight - 176) / 2 + 1, screenWidth, 16);
            // Gradient families by level: wall bands for level 0; horizon bands from y 33 with a
            // ground strip; sky bands with no margin; sky bands with a 19-pixel margin and a
            // ground strip; horizon bands from y 16 with a ground strip 3 pixels higher.
            switch (levelIndex) {
                case 0:
                    if (clipW > 0) {
                        drawWallGradient(graphics, clipX, clipY, clipW, clipH);
                        break;
                    }
                    drawWallGradient(graphics, 0, 0, 0, 0);
                    break;
                case 1:
                case 4:
                case 5:
                case 6:
                case 11:
                case 14:
                case 15:
                case 18:
                    if (clipW > 0) {
                        drawHorizonGradient(graphics, 33, clipX, clipY, clipW, clipH);
                    } else {
                        drawHorizonGradient(graphics, 33, 0, 0, 0, 0);
                    }
                    graphics.setClip(0, 0, canvasWidth, canvasHeight);
                    if (clipW > 0) {
                        drawGroundLine(graphics, canvasHeight - 16, clipX, clipY, clipW, clipH);
                        break;
                    }
                    drawGroundLine(graphics, canvasHeight - 16, 0, 0, 0, 0);
                    break;
                case 2:
                case 10:
                case 16:
                    if (clipW > 0) {
                        drawSkyGradient(graphics, 0, clipX, clipY, clipW, clipH);
                        break;
                    }
                    drawSkyGradient(graphics, 0, 0, 0, 0, 0);
                    break;
                case 3:
                case 9:
                case 13:
                case 17:
                    if (clipW > 0) {
                        drawSkyGradient(graphics, 19, clipX, clipY, clipW, clipH);
                    } else {
                        drawSkyGradient(graphics, 19, 0, 0, 0, 0);
                    }
                    graphics.setClip(0, 0, canvasWidth, canvasHeight);
                    if (clipW > 0) {
                        drawGroundLine(graphics, canvasHeight - 16 - 19, clipX, clipY, clipW, clipH);
                        break;
                    }
                    drawGroundLine(graphics, canvasHeight - 16 - 19, 0, 0, 0, 0);
                    break;
                case 7:
                case 8:
                case 12:
                    drawHorizonGradient(graphics, 16, clipX, clipY, clipW, clipH);
                    graphics.setClip(0, 0, canvasWidth, canvasHeight);
                    if (clipW > 0) {
                        drawGroundLine(graphics, canvasHeight - 16 - 3, clipX, clipY, clipW, clipH);
                        break;
                    }
                    drawGroundLine(graphics, canvasHeight - 16 - 3, 0, 0, 0, 0);
                    break;
                default:
                    break;
            }
        }
        // First image recipe: corner pieces cut from the image, with a colored strip between them.
        // Levels with bit 2 also get the centered picture, and the method returns early.
        if ((backgroundFlags & 0x00400000L) != 0L) {
            graphics.setClip(0, 16, 29, 17);
            if (clipW > 0) {
                graphics.clipRect(clipX, clipY, clipW, clipH);
            }
            GraphicsUtil.drawImage(graphics, backgroundImage, 0, 16, 0);
            graphics.setClip(canvasWidth - 115, 16, 115, 17);
            if (clipW > 0) {
                graphics.clipRect(clipX, clipY, clipW, clipH);
            }
            GraphicsUtil.drawImage(graphics, backgroundImage, canvasWidth - 115 - 61, 16, 0);
            graphics.setClip(29, 16, canvasWidth - 29 - 115, canvasHeight);
            if (clipW > 0) {
                graphics.clipRect(clipX, clipY, clipW, clipH);
            }
            GraphicsUtil.setColor(graphics, 16766538);
            GraphicsUtil.fillRect(graphics, 29, 16, canvasWidth, 17);
            if ((backgroundFlags & 2L) != 0L) {
                graphics.setClip((screenWidth - 170) >> 1, (screenHeight - 98) >> 1, 170, 98);
                GraphicsUtil.drawImage(graphics, backgroundImage, (screenWidth - 170) >> 1, ((screenHeight - 98) >> 1) - 17, 0);
                return;
            }
        } else if ((backgroundFlags & 0x00800000L) != 0L) {
            graphics.setClip(0, 16, 88, 28);
            if (clipW > 0) {
                graphics.clipRect(clipX, clipY, clipW, clipH);
            }
            GraphicsUtil.drawImage(graphics, backgroundImage, 0, 16, 0);
            graphics.setClip(canvasWidth - 88, 16, 88, 28);
            if (clipW > 0) {
                graphics.clipRect(clipX, clipY, clipW, clipH);
            }
            GraphicsUtil.drawImage(graphics, backgroundImage, canvasWidth - 88 - 88, 16, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (clipW > 0) {
                graphics.clipRect(clipX, clipY, clipW, clipH);
            }
            int unused = 0;
            // The strip width is twice the side margin, 32 on a 208-pixel screen.
            int stripWidth = (screenWidth - 176) / 2 << 1;
            GraphicsUtil.setColor(graphics, 16758090);
            GraphicsUtil.fillRect(graphics, 88, 16, stripWidth, 14);
            GraphicsUtil.setColor(graphics, 16762442);
            GraphicsUtil.fillRect(graphics, 88, 30, stripWidth, 14);
            int groundY = canvasHeight - 16 - 9;
            int groundX = (screenWidth >> 1) - 88;
            graphics.setClip(groundX, groundY, 176, 9);
            if (clipW > 0) {
                graphics.clipRect(clipX, clipY, clipW, clipH);
            }
            GraphicsUtil.drawImage(graphics, backgroundImage, groundX, groundY - 28, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (clipW > 0) {
                graphics.clipRect(clipX, clipY, clipW, clipH);
            }
            GraphicsUtil.setColor(graphics, 14580224);
            GraphicsUtil.fillRect(graphics, 0, groundY, (screenWidth - 176) / 2, 1);
            GraphicsUtil.setColor(graphics, 12347906);
            GraphicsUtil.fillRect(graphics, 0, groundY + 1, (screenWidth - 176) / 2, 12);
            GraphicsUtil.setColor(graphics, 14580224);
            GraphicsUtil.fillRect(graphics, (screenWidth - 176) / 2 + 176, groundY, (screenWidth - 176) / 2, 1);
            GraphicsUtil.setColor(graphics, 12347906);
            GraphicsUtil.fillRect(graphics, (screenWidth - 176) / 2 + 176, groundY + 1, (screenWidth - 176) / 2, 12);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (clipW > 0) {
                graphics.clipRect(clipX, clipY, clipW, clipH);
                drawGroundLine(graphics, groundY, clipX, clipY, clipW, clipH);
            } else {
                drawGroundLine(graphics, groundY, 0, 0, 0, 0);
            }
            if ((backgroundFlags & 4L) != 0L) {
                graphics.setClip((screenWidth - 170) >> 1, (screenHeight - 83) >> 1, 170, 87);
                GraphicsUtil.drawImage(graphics, backgroundImage, (screenWidth - 170) >> 1, ((screenHeight - 83) >> 1) - 37, 0);
                return;
            }
        } else {
            // Third recipe: a repeated 118-pixel top border, ground bands and three props cut from
            // the image at fixed sizes.
            if ((backgroundFlags & 0x01000000L) != 0L) {
                int unused = 0;
                for (int tileX = 0; tileX < canvasWidth; tileX += 118) {
                    int tileW;
                    if (tileX + 118 > canvasWidth) {
                        tileW = canvasWidth - tileX;
                    } else {
                        tileW = 118;
                    }
                    graphics.setClip(tileX, 16, tileW, 14);
                    if (clipW > 0) {
                        graphics.clipRect(clipX, clipY, clipW, clipH);
                    }
                    GraphicsUtil.drawImage(graphics, backgroundImage, tileX, 16, 0);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (clipW > 0) {
                    graphics.clipRect(clipX, clipY, clipW, clipH);
                }
                int groundY = canvasHeight - 16 - 1 - 10;
                GraphicsUtil.setColor(graphics, 14580224);
                GraphicsUtil.fillRect(graphics, 0, groundY, canvasWidth, 1);
                GraphicsUtil.setColor(graphics, 14580480);
                GraphicsUtil.fillRect(graphics, 0, groundY + 1, canvasWidth, 10);
                if (clipW > 0) {
                    drawGroundLine(graphics, groundY, clipX, clipY, clipW, clipH);
                } else {
                    drawGroundLine(graphics, groundY, 0, 0, 0, 0);
                }
                int propY = groundY - 6 - 1 - 1;
                graphics.setClip(0, propY - 63, 26, 63);
                if (clipW > 0) {
                    graphics.clipRect(clipX, clipY, clipW, clipH);
                }
                GraphicsUtil.drawImage(graphics, backgroundImage, 0, propY - 63 - 14, 0);
                graphics.setClip(canvasWidth - 51, propY - 33, 51, 33);
                if (clipW > 0) {
                    graphics.clipRect(clipX, clipY, clipW, clipH);
                }
                GraphicsUtil.drawImage(graphics, backgroundImage, canvasWidth - 51 - 39, propY - 33 - 14, 0);
                propY -= 33;
                graphics.setClip(canvasWidth - 13, propY - 44, 13, 44);
                if (clipW > 0) {
                    graphics.clipRect(clipX, clipY, clipW, clipH);
                }
                GraphicsUtil.drawImage(graphics, backgroundImage, canvasWidth - 13 - 26, propY - 44 - 14, 0);
                return;
            }
            // Fourth recipe: a centered 165 x 130 picture plus an 89-pixel repeating ground edge;
            // the fifth draws only the edge.
            if ((backgroundFlags & 0x02000000L) != 0L) {
                graphics.setClip((canvasWidth - 165) >> 1, (canvasHeight - 130) >> 1, 165, 130);
                if (clipW > 0) {
                    graphics.clipRect(clipX, clipY, clipW, clipH);
                }
                GraphicsUtil.drawImage(graphics, backgroundImage, (canvasWidth - 165) >> 1, (canvasHeight - 130) >> 1, 0);
                for (int tileX = 0; tileX < canvasWidth; tileX += 89) {
                    graphics.setClip(tileX, canvasHeight - 16 - 3, 89, 3);
                    if (clipW > 0) {
                        graphics.clipRect(clipX, clipY, clipW, clipH);
                    }
                    GraphicsUtil.drawImage(graphics, backgroundImage, tileX, canvasHeight - 16 - 3 - 130, 0);
                }
            } else if ((backgroundFlags & 0x04000000L) != 0L) {
                for (int tileX = 0; tileX < canvasWidth; tileX += 89) {
                    graphics.setClip(tileX, canvasHeight - 16 - 3, 89, 3);
                    if (clipW > 0) {
                        graphics.clipRect(clipX, clipY, clipW, clipH);
                    }
                    GraphicsUtil.drawImage(graphics, backgroundImage, tileX, canvasHeight - 16 - 3 - 130, 0);
                }
            } else if ((backgroundFlags & 0x08000000L) != 0L) {
                int pictureX = (canvasWidth - 151) >> 1;
                if (levelIndex == 17) {
                    pictureX = 77;
                }
                graphics.setClip(pictureX, (canvasHeight - 82) >> 1, 151, 82);
                if (clipW > 0) {
                    graphics.clipRect(clipX, clipY, clipW, clipH);
                }
                GraphicsUtil.drawImage(graphics, backgroundImage, pictureX, (canvasHeight - 82) >> 1, 0);
                graphics.setClip(0, 16, 61, 28);
                if (clipW > 0) {
                    graphics.clipRect(clipX, clipY, clipW, clipH);
                }
                GraphicsUtil.drawImage(graphics, backgroundImage, -90, -66, 0);
                graphics.setClip(0, canvasHeight - 16 - 19, 17, 19);
                if (clipW > 0) {
                    graphics.clipRect(clipX, clipY, clipW, clipH);
                }
                GraphicsUtil.drawImage(graphics, backgroundImage, 0, canvasHeight - 16 - 19 - 82, 0);
                graphics.setClip(canvasWidth - 56, canvasHeight - 16 - 19, 56, 19);
                if (clipW > 0) {
                    graphics.clipRect(clipX, clipY, clipW, clipH);
                }
                GraphicsUtil.drawImage(graphics, backgroundImage, canvasWidth - 56 - 34, canvasHeight - 16 - 19 - 82, 0);
                for (int tileX = 17; tileX < canvasWidth - 17; tileX += 17) {
                    int tileW = 17;
                    // The last floor tile is trimmed so the floor ends where the 56-pixel right
                    // piece begins.
                    if (tileX + 17 > canvasWidth - 56) {
                        tileW = canvasWidth - 56 - tileX;
                    }
                    graphics.setClip(tileX, canvasHeight - 16 - 19, tileW, 19);
                    if (clipW > 0) {
                        graphics.clipRect(clipX, clipY, clipW, clipH);
                    }
                    GraphicsUtil.drawImage(graphics, backgroundImage, tileX - 17, canvasHeight - 16 - 19 - 82, 0);
                }
            }
        }
    }

    /**
     * Draws one in-game frame: backdrop, board, HUD text and the level's input bar. flag is true
     * during instructions, which adds the text panel and one key icon and moves the bars above the
     * panel. On level 0 the rated hit types 16, 4 and 8 replace the tutorial text with feedback.
     */
    private static void paintGame(Graphics graphics, boolean flag) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        paintBackground(graphics, 0, 0, 0, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        GameBoard.paint(graphics, screenFlags);
        if (flag) {
            hudFlags |= 0x00000008L;
            hudFlags |= 0x00004000L;
        }
        if (levelIndex == 0) {
            // Hit feedback also sets a response sign, plus a speech box during play; needsRedraw
            // is set so the new text is laid out.
            if (GameBoard.hitType == 16) {
                hudFlags |= 0x00000020L;
                if (!flag) {
                    hudFlags |= 0x00000004L;
                    needsRedraw = true;
                }
                drawTimeBar(graphics, Localizer.lookup("lowhit"));
            } else if (GameBoard.hitType == 4) {
                hudFlags |= 0x00000020L;
                if (!flag) {
                    hudFlags |= 0x00000004L;
                    needsRedraw = true;
                }
                drawTimeBar(graphics, Localizer.lookup("hardhit"));
            } else if (GameBoard.hitType == 8) {
                hudFlags |= 0x00000010L;
                if (!flag) {
                    hudFlags |= 0x00000002L;
                    needsRedraw = true;
                }
                drawTimeBar(graphics, Localizer.lookup("phit"));
            } else {
                drawTimeBar(graphics, tutorialText(levelIndex, pressCount));
            }
        } else {
            drawTimeBar(graphics, tutorialText(levelIndex, pressCount));
        }
        // Feedback bits are cleared together every 31 frames.
        if (hintTimer > 30) {
            hudFlags &= 0xFFFFFFDF;
            hudFlags &= 0xFFFFFFEF;
            hudFlags &= 0xFFFFFFFD;
            hudFlags &= 0xFFFFFFFB;
            hintTimer = 0;
        } else {
            ++hintTimer;
        }
        // Level 0 hides its bars while the board animates after a settled hit; other levels always
        // show them.
        if ((levelIndex == 0 && (!GameBoard.isAnimating() || !sliderSettled)) || levelIndex != 0) {
            if (GameBoard.hasTapA()) {
                int unused = 0;
                int barY;
                // Level 0 draws the bar at y 23 near the top, other levels at the bottom. During
                // instructions both use y canvasHeight - 43, above the 34-pixel panel.
                if (levelIndex == 0) {
                    barY = 23;
                } else {
                    barY = 0 + canvasHeight - 9;
                }
                if (!flag) {
                    drawSignBar(graphics, 0, barY, 1);
                } else {
                    drawSignBar(graphics, 0, 0 + canvasHeight - 34 - 9, 1);
                }
                // The board can ask for the slider to restart from the left, moving right; the
                // request is consumed here.
                if (GameBoard.scrollReset) {
                    sliderOffset = 0;
                    sliderDirection = true;
                    GameBoard.scrollReset = false;
                }
                if (!flag) {
                    drawNoteLane(graphics, 0, barY, 1);
                    return;
                }
                drawNoteLane(graphics, 0, 0 + canvasHeight - 34 - 9, 1);
                return;
            }
            // Sequence bars appear only during play and only on levels 3 and 13. Level 3 starts at
            // GameBoard.sequenceStart and level 13 at GameBoard.beatIndex.
            if (GameBoard.hasTapC()) {
                if (!flag) {
                    if (levelIndex == 3) {
                        drawSequence(graphics, 0, 0 + (canvasHeight - 18), GameBoard.sequence, GameBoard.sequenceStart);
                        return;
                    }
                    if (levelIndex == 13) {
                        drawSequence(graphics, 0, 0 + (canvasHeight - 18), GameBoard.sequence, GameBoard.beatIndex);
                        return;
                    }
                }
            } else if (GameBoard.hasTapB()) {
                // Fill-bar levels show a black bar filled to sliderOffset, only during play.
                int unused = 0;
                int barY;
                if (levelIndex == 0) {
                    barY = 23;
                } else {
                    barY = 0 + canvasHeight - 9;
                }
                if (!flag) {
                    drawSignBar(graphics, 0, barY, 2);
                }
                if (GameBoard.scrollReset) {
                    sliderOffset = 0;
                    sliderDirection = true;
                    GameBoard.scrollReset = false;
                }
                if (!flag) {
                    drawNoteLane(graphics, sliderOffset, barY, 2);
                }
            }
        }
    }

    /**
     * Draws three 1- to 6-pixel color bands ending at lineY across the canvas width. The 0x1000000
     * recipe uses a different order of bands.
     */
    private static void drawGroundLine(Graphics graphics, int lineY, int clipX, int clipY, int clipW, int clipH) {
        int rowY = lineY;
        if (clipW > 0) {
            graphics.setClip(clipX, clipY, clipW, clipH);
        }
        if ((backgroundFlags & 0x01000000L) != 0L) {
            GraphicsUtil.setColor(graphics, 13523480);
            GraphicsUtil.fillRect(graphics, 0, rowY - 6, canvasWidth, 6);
            GraphicsUtil.setColor(graphics, 16771005);
            GraphicsUtil.fillRect(graphics, 0, rowY - 6 - 1, canvasWidth, 1);
            GraphicsUtil.setColor(graphics, 16743192);
            GraphicsUtil.fillRect(graphics, 0, rowY - 6 - 1 - 1, canvasWidth, 1);
            return;
        }
        GraphicsUtil.setColor(graphics, 16771005);
        GraphicsUtil.fillRect(graphics, 0, rowY - 1, canvasWidth, 1);
        GraphicsUtil.setColor(graphics, 16223281);
        GraphicsUtil.fillRect(graphics, 0, rowY - 1 - 6, canvasWidth, 6);
        GraphicsUtil.setColor(graphics, 16743192);
        GraphicsUtil.fillRect(graphics, 0, rowY - 1 - 6 - 1, canvasWidth, 1);
    }

    /**
     * Fills the sky in nine bands sized in 192ths of rowH = canvasHeight - 32 - bottomMargin: 11,
     * 1, 4, 16, 21, 24, 28, 43 and 43. A final 1/192 band sits at the bottom edge, and the last
     * fill covers any gap left by integer rounding. With canvasHeight 208 and no margin, rowH is
     * 176 and the first band is 176 * 11 / 192 = 10 pixels.
     */
    private static void drawSkyGradient(Graphics graphics, int bottomMargin, int clipX, int clipY, int clipW, int clipH) {
        if (clipW > 0) {
            graphics.setClip(clipX, clipY, clipW, clipH);
        }
        int rowH = canvasHeight - 32 - bottomMargin;
        int rowA = 0;
        GraphicsUtil.setColor(graphics, 12417841);
        GraphicsUtil.fillRect(graphics, 0, 16, canvasWidth, (rowH * 11) / 192);
        int rowB = 16 + (rowH * 11) / 192;
        GraphicsUtil.setColor(graphics, 14058553);
        GraphicsUtil.fillRect(graphics, 0, rowB, canvasWidth, rowH / 192);
        int rowC = rowB + rowH / 192;
        GraphicsUtil.setColor(graphics, 16227394);
        GraphicsUtil.fillRect(graphics, 0, rowC, canvasWidth, (rowH << 2) / 192);
        int rowD = rowC + (rowH << 2) / 192;
        GraphicsUtil.setColor(graphics, 16758090);
        GraphicsUtil.fillRect(graphics, 0, rowD, canvasWidth, (rowH << 4) / 192);
        int rowE = rowD + (rowH << 4) / 192;
        GraphicsUtil.setColor(graphics, 16762442);
        GraphicsUtil.fillRect(graphics, 0, rowE, canvasWidth, (rowH * 21) / 192);
        int rowF = rowE + (rowH * 21) / 192;
        GraphicsUtil.setColor(graphics, 16766538);
        GraphicsUtil.fillRect(graphics, 0, rowF, canvasWidth, (rowH * 24) / 192);
        int rowG = rowF + (rowH * 24) / 192;
        GraphicsUtil.setColor(graphics, 16768586);
        GraphicsUtil.fillRect(graphics, 0, rowG, canvasWidth, (rowH * 28) / 192);
        int rowH2 = rowG + (rowH * 28) / 192;
        GraphicsUtil.setColor(graphics, 16770898);
        GraphicsUtil.fillRect(graphics, 0, rowH2, canvasWidth, (rowH * 43) / 192);
        int rowI = rowH2 + (rowH * 43) / 192;
        GraphicsUtil.setColor(graphics, 16772963);
        GraphicsUtil.fillRect(graphics, 0, rowI, canvasWidth, (rowH * 43) / 192);
        int rowJ = rowI + (rowH * 43) / 192;
        int rowK = 0 + canvasHeight - 16 - rowH / 192;
        GraphicsUtil.setColor(graphics, 16743192);
        GraphicsUtil.fillRect(graphics, 0, rowK, canvasWidth, rowH / 192);
        GraphicsUtil.setColor(graphics, 16772963);
        GraphicsUtil.fillRect(graphics, 0, rowJ, screenWidth, rowK - rowJ);
    }

    /**
     * Three bands from 'top' down to 24 pixels above the canvas bottom, sized 5/30, 10/30 and the
     * remainder of depth = canvasHeight - top - 24. With canvasHeight 208 and top 33, depth is
     * 151, giving 25 and 50 pixels with 76 left for the last band.
     */
    private static void drawHorizonGradient(Graphics graphics, int top, int clipX, int clipY, int clipW, int clipH) {
        int bandTop = top;
        int depth = canvasHeight - top - 6 - 1 - 1 - 16;
        graphics.setClip(0, bandTop, canvasWidth, canvasHeight);
        if (clipW > 0) {
            graphics.clipRect(clipX, clipY, clipW, clipH);
        }
        GraphicsUtil.setColor(graphics, 16768586);
        GraphicsUtil.fillRect(graphics, 0, bandTop, canvasWidth, depth * 5 / 30);
        int secondBand = bandTop + depth * 5 / 30;
        GraphicsUtil.setColor(graphics, 16770898);
        GraphicsUtil.fillRect(graphics, 0, secondBand, canvasWidth, depth * 10 / 30);
        int thirdBand = secondBand + depth * 10 / 30;
        int restHeight = 0 + canvasHeight - 6 - 1 - 1 - 16 - thirdBand;
        GraphicsUtil.setColor(graphics, 16772963);
        GraphicsUtil.fillRect(graphics, 0, thirdBand, canvasWidth, restHeight);
    }

    /**
     * Four bands from y 30 sized 4, 5, 5 and 7 twentieths of depth = canvasHeight - 65. With
     * canvasHeight 208, depth is 143 and the first band is 28 pixels.
     */
    private static void drawWallGradient(Graphics graphics, int clipX, int clipY, int clipW, int clipH) {
        int depth = canvasHeight - 32 - 1 - 10 - 14 - 6 - 1 - 1;
        if (clipW > 0) {
            graphics.setClip(clipX, clipY, clipW, clipH);
        } else {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        int unused = 0;
        GraphicsUtil.setColor(graphics, 14067026);
        GraphicsUtil.fillRect(graphics, 0, 30, canvasWidth, (depth << 2) / 20);
        GraphicsUtil.setColor(graphics, 15707474);
        int secondBand = 30 + (depth << 2) / 20;
        GraphicsUtil.fillRect(graphics, 0, secondBand, canvasWidth, depth * 5 / 20);
        GraphicsUtil.setColor(graphics, 16758106);
        int thirdBand = secondBand + depth * 5 / 20;
        GraphicsUtil.fillRect(graphics, 0, thirdBand, canvasWidth, depth * 5 / 20);
        GraphicsUtil.setColor(graphics, 16762500);
        GraphicsUtil.fillRect(graphics, 0, thirdBand + depth * 5 / 20, canvasWidth, depth * 7 / 20);
    }

    /**
     * Tiled backdrop with a white panel leaving 24 pixels visible at the top and bottom.
     */
    private static void drawPanelBackground(Graphics graphics) {
        tileImage(graphics, 12, 12, submenuTile);
        GraphicsUtil.setColor(graphics, 16777215);
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.fillRect(0, 24, canvasWidth, canvasHeight - 48);
    }

    /**
     * Draws the back bar flush with the bottom edge using backImage's own height.
     */
    private static void drawBottomBar(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        GraphicsUtil.drawImage(graphics, backImage, 0, screenHeight - backImage.getHeight(), 0);
    }

    /**
     * Draws the 150 x 82 result box centered on screen. The frame is nine pieces:
     * resultBackgroundImage split into a 3 x 3 grid of tiles. The content comes from stageRating
     * on the finish screen or GameBoard.readKeys otherwise. For a single game it shows "LV n" with
     * failed or cleared text; for stages it shows stars. An opinion image is drawn when one of
     * bits 512 to 4096 is set.
     */
    private static void drawResultBox(Graphics graphics) {
        int boxX = (screenWidth - 150) >> 1;
        int boxY = (screenHeight - 82) >> 1;
        int unused = 0;
        int statusBits;
        if ((screenFlags & 0x00000100) != 0) {
            statusBits = stageRating;
        } else {
            statusBits = GameBoard.readKeys();
        }
        // A one-time 200 ms pause when a new result is first shown.
        if (needsUpdate) {
            TimingUtil.pause(200);
            needsUpdate = false;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int unused2 = 0;
        int unused3 = 0;
        int tileW = resultBackgroundImage.getWidth() / 3;
        int tileH = resultBackgroundImage.getHeight() / 3;
        int innerW = 150 - tileW;
        int innerH = 82 - tileH;
        int rightX = boxX + innerW;
        int bottomY = boxY + innerH;
        GraphicsUtil.setColor(graphics, 16777215);
        GraphicsUtil.fillRect(graphics, boxX + tileW, boxY + tileH, 150 - (tileW << 1), 82 - (tileH << 1));
        // Repeats the top and bottom edge tiles across the box; the clip keeps the last one inside
        // the corners.
        for (int x = boxX + tileW; x < rightX; x += tileW) {
            graphics.setClip(boxX + tileW, boxY, innerW - tileW, tileH);
            graphics.clipRect(x, boxY, tileW, tileH);
            GraphicsUtil.drawImage(graphics, resultBackgroundImage, x - tileW, boxY, 0);
            graphics.setClip(boxX + tileW, boxY + innerH, innerW - tileW, tileH);
            graphics.clipRect(x, boxY + innerH, tileW, tileH);
            GraphicsUtil.drawImage(graphics, resultBackgroundImage, x - tileW, boxY + innerH - (tileH << 1), 0);
        }
        // Repeats the left and right edge tiles down the box the same way.
        for (int y = boxY + tileH; y < bottomY; y += tileH) {
            graphics.setClip(boxX, boxY + tileH, tileW, innerH - tileH);
            graphics.clipRect(boxX, y, tileW, tileH);
            GraphicsUtil.drawImage(graphics, resultBackgroundImage, boxX, y - tileH, 0);
            graphics.setClip(boxX + innerW, boxY + tileH, tileW, innerH - tileH);
            graphics.clipRect(boxX + innerW, y, tileW, tileH);
            GraphicsUtil.drawImage(graphics, resultBackgroundImage, boxX + innerW - (tileW << 1), y - tileH, 0);
        }
        graphics.setClip(boxX, boxY, tileW, tileH);
        GraphicsUtil.drawImage(graphics, resultBackgroundImage, boxX, boxY, 0);
        graphics.setClip(boxX + 150 - tileW, boxY, tileW, tileH);
        GraphicsUtil.drawImage(graphics, resultBackgroundImage, boxX + 150 - tileW - (tileW << 1), boxY, 0);
        graphics.setClip(boxX, boxY + 82 - tileH, tileW, tileH);
        GraphicsUtil.drawImage(graphics, resultBackgroundImage, boxX, boxY + 82 - tileH - (tileH << 1), 0);
        graphics.setClip(boxX + 150 - tileW, boxY + 82 - tileH, tileW, tileH);
        GraphicsUtil.drawImage(graphics, resultBackgroundImage, boxX + 150 - tileW - (tileW << 1), boxY + 82 - tileH - (tileH << 1), 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // A large figure sits in the lower right, 4 pixels inside the frame. Opinions are centered
        // in the space to its left.
        int mamaX = boxX + 150 - 4 - 46;
        GraphicsUtil.drawImage(graphics, mamaBigImage, mamaX, boxY + 82 - 4 - 47, 0);
        // Single-game results show the round line. Stage results and the finish screen show stars.
        if ((savedFlags & 0x00000002) == 0 && (screenFlags & 0x00000100) == 0) {
            if ((savedFlags & 0x00000010) != 0) {
                textBuffer.setLength(0);
                textBuffer.append("LV ").append(retries + 1).append("  ");
                // Side effect: a board outcome with bit 128 marks the round as failed, and paint
                // reads this after the box closes.
                if ((statusBits & 128) != 0) {
                    textBuffer.append(Localizer.lookup("lvFailed"));
                    levelFailed = true;
                } else if ((statusBits & 256) != 0) {
                    textBuffer.append(Localizer.lookup("lvCleared"));
                }
                GraphicsUtil.setFont(fontSmallBlack);
                GraphicsUtil.drawString(graphics, textBuffer.toString(), boxX + 18, boxY + 20, 0);
                GraphicsUtil.setFont(fontNormal);
            }
        } else {
            int starCount = 0;
            if ((statusBits & 16) != 0) {
                starCount = 1;
            }
            if ((statusBits & 32) != 0) {
                starCount = 2;
            }
            if ((statusBits & 64) != 0) {
                starCount = 3;
            }
            for (int i = 0; i < starCount; ++i) {
                graphics.setClip(boxX + 18 + i * 28, boxY + 10, 28, 28);
                GraphicsUtil.drawImage(graphics, starImage, boxX + 18 + i * 28, boxY + 10, 0);
            }
        }
        if ((statusBits & 512) != 0) {
            // Opinion images are 94, 52, 80 and 66 pixels wide, taken from two rows of the sheet.
            // With a 176-pixel screen the box starts at x 13 and the figure at x 113, so the
            // center is at 63 and the 94-pixel image starts at x 20.
            graphics.setClip(boxX + (mamaX - boxX >> 1) - 47 + 4, boxY + 40, 94, 24);
            GraphicsUtil.drawImage(graphics, opinionsImage, boxX + (mamaX - boxX >> 1) - 47 + 4, boxY + 40, 0);
            return;
        }
        if ((statusBits & 1024) != 0) {
            graphics.setClip(boxX + (mamaX - boxX >> 1) - 26 + 4, boxY + 40, 52, 24);
            GraphicsUtil.drawImage(graphics, opinionsImage, boxX + (mamaX - boxX >> 1) - 26 + 4 - 94, boxY + 40, 0);
            return;
        }
        if ((statusBits & 2048) != 0) {
            graphics.setClip(boxX + (mamaX - boxX >> 1) - 40 + 4, boxY + 40, 80, 24);
            GraphicsUtil.drawImage(graphics, opinionsImage, boxX + (mamaX - boxX >> 1) - 40 + 4 - 66, boxY + 40 - 24, 0);
            return;
        }
        if ((statusBits & 4096) != 0) {
            graphics.setClip(boxX + (mamaX - boxX >> 1) - 33 + 4, boxY + 40, 66, 24);
            GraphicsUtil.drawImage(graphics, opinionsImage, boxX + (mamaX - boxX >> 1) - 33 + 4, boxY + 40 - 24, 0);
        }
    }

    /**
     * Stores the board outcome for levelIndex in levelStars and saves all records. Outside
     * single-game play the record holds just one star bit (8 to 64). In single-game play bit 2 and
     * one opinion bit are ORed in, keeping earlier bits such as 4.
     */
    private static void saveLevelResult() {
        int keyState = GameBoard.readKeys();
        if ((savedFlags & 0x00000010) == 0) {
            levelStars[levelIndex] &= 0xFFFFFFF7;
            levelStars[levelIndex] &= 0xFFFFFFEF;
            levelStars[levelIndex] &= 0xFFFFFFDF;
            levelStars[levelIndex] &= 0xFFFFFFBF;
            if ((keyState & 8) != 0) {
                levelStars[levelIndex] = 8;
            } else if ((keyState & 16) != 0) {
                levelStars[levelIndex] = 16;
            } else if ((keyState & 32) != 0) {
                levelStars[levelIndex] = 32;
            } else if ((keyState & 64) != 0) {
                levelStars[levelIndex] = 64;
            }
        } else {
            if ((keyState & 128) != 0) {
                levelStars[levelIndex] |= 2;
            } else if ((keyState & 256) != 0) {
                levelStars[levelIndex] |= 2;
            }
            if ((keyState & 512) != 0) {
                levelStars[levelIndex] |= 512;
            } else if ((keyState & 1024) != 0) {
                levelStars[levelIndex] |= 1024;
            } else if ((keyState & 2048) != 0) {
                levelStars[levelIndex] |= 2048;
            } else if ((keyState & 4096) != 0) {
                levelStars[levelIndex] |= 4096;
            }
        }
        GameEngine.saveRecords();
    }

    /**
     * Resets slider or note-lane state for the step number it is given. Step 1 stops the slider
     * and points it right, step 2 returns it to the left, and step 3 builds the note tables and
     * picks the lane speed from retries.
     */
    static void prepareStep(int step) {
        switch (step) {
            case 0:
                return;
            case 1:
                sliderDirection = true;
                sliderSettled = false;
                sliderRunning = false;
                return;
            case 2:
                sliderOffset = 0;
                return;
            case 3:
                if (noteKinds != null) {
                    noteKinds = null;
                }
                if (noteTimes != null) {
                    noteTimes = null;
                }
                // Level 3 has seven notes. The other set is used for the remaining levels.
                if (levelIndex == 3) {
                    noteKinds = new int[] { 1, 2, 2, 1, 2, 1, 2 };
                    noteTimes = new int[] { 210, 310, 510, 610, 710, 810, 1010 };
                    noteLanes = new int[] { 3, 8, 8, 1, 8, 0, 8 };
                } else {
                    noteKinds = new int[] { 1, 1, 1, 1, 1 };
                    noteTimes = new int[] { 210, 270, 330, 390 };
                    noteLanes = new int[] { 5, 3, 1, 5, 2 };
                }
                scrollPos = 20;
                pointerBob = 30;
                sliderDirection = true;
                // Rounds 1, 2 and 3 scroll at 2, 4 and 6 pixels per frame; more retries leave the
                // previous speed.
                switch (retries) {
                    case 0:
                        scrollSpeed = 2;
                        return;
                    case 1:
                        scrollSpeed = 4;
                        return;
                    case 2:
                        scrollSpeed = 6;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Draws an 18-pixel action bar centered on y: an 88-pixel left cap, repeated middle pieces on
     * wider screens, an 88-pixel right cap, and a 10-pixel inner bar. Sign 1 fills the inner bar
     * with colored zones, sign 2 fills it black and sign 3 with one color.
     */
    static void drawSignBar(Graphics graphics, int x, int y, int sign) {
        int left = x;
        graphics.setClip(left, y - 9, 88, 18);
        GraphicsUtil.drawImage(graphics, actionBarImage, left, y - 32 - 9, 0);
        if (canvasWidth > 176) {
            graphics.setClip(left + 88, y - 9, canvasWidth - 176, 18);
            for (int i = left + 88; i < left + canvasWidth - 88; i += 88) {
                GraphicsUtil.drawImage(graphics, actionBarImage, i - 6, y - 32 - 9, 0);
            }
        }
        graphics.setClip(left + canvasWidth - 88, y - 9, 88, 18);
        GraphicsUtil.drawImage(graphics, actionBarImage, left + canvasWidth - 88 - 88, y - 32 - 9, 0);
        int barX = left + 6;
        graphics.setClip(barX, y + 4 - 9, canvasWidth - 12, 10);
        switch (sign) {
            case 1: {
                int barY = y + 4 - 9;
                GraphicsUtil.setColor(graphics, 13513009);
                GraphicsUtil.fillRect(graphics, barX, barY, canvasWidth - 12, 10);
                GraphicsUtil.setColor(graphics, 15699026);
                // Zone widths are 20, 32, 48, 72, 24, 8, 5, 5 and 5 parts of 224 of the inner
                // width. drawNoteLane uses the same split to rate a slider hit. With canvasWidth
                // 176 the first four zones end at x 20, 43, 78 and 130.
                GraphicsUtil.fillRect(graphics, barX, barY, ((canvasWidth - 12) * 20) / 224, 10);
                int seg1 = barX + ((canvasWidth - 12) * 20) / 224;
                GraphicsUtil.setColor(graphics, 16235858);
                GraphicsUtil.fillRect(graphics, seg1, barY, (canvasWidth - 12 << 5) / 224, 10);
                int seg2 = seg1 + (canvasWidth - 12 << 5) / 224;
                GraphicsUtil.setColor(graphics, 16250747);
                GraphicsUtil.fillRect(graphics, seg2, barY, ((canvasWidth - 12) * 48) / 224, 10);
                int seg3 = seg2 + ((canvasWidth - 12) * 48) / 224;
                GraphicsUtil.setColor(graphics, 7599987);
                GraphicsUtil.fillRect(graphics, seg3, barY, ((canvasWidth - 12) * 72) / 224, 10);
                int seg4 = seg3 + ((canvasWidth - 12) * 72) / 224;
                GraphicsUtil.setColor(graphics, 2209090);
                GraphicsUtil.fillRect(graphics, seg4, barY, ((canvasWidth - 12) * 24) / 224, 10);
                int seg5 = seg4 + ((canvasWidth - 12) * 24) / 224;
                GraphicsUtil.setColor(graphics, 16250747);
                GraphicsUtil.fillRect(graphics, seg5, barY, (canvasWidth - 12 << 3) / 224, 10);
                int seg6 = seg5 + (canvasWidth - 12 << 3) / 224;
                GraphicsUtil.setColor(graphics, 16235858);
                GraphicsUtil.fillRect(graphics, seg6, barY, ((canvasWidth - 12) * 5) / 224, 10);
                int seg7 = seg6 + ((canvasWidth - 12) * 5) / 224;
                GraphicsUtil.setColor(graphics, 15699026);
                GraphicsUtil.fillRect(graphics, seg7, barY, ((canvasWidth - 12) * 5) / 224, 10);
                int seg8 = seg7 + ((canvasWidth - 12) * 5) / 224;
                GraphicsUtil.setColor(graphics, 15686226);
                GraphicsUtil.fillRect(graphics, seg8, barY, ((canvasWidth - 12) * 5) / 224, 10);
                int seg9 = seg8 + ((canvasWidth - 12) * 5) / 224;
                int restWidth = canvasWidth - 12 - seg9;
                GraphicsUtil.setColor(graphics, 13513009);
                GraphicsUtil.fillRect(graphics, seg9, barY, restWidth, 10);
                return;
            }
            case 2:
                GraphicsUtil.setColor(graphics, 0);
                GraphicsUtil.fillRect(graphics, barX, y + 4 - 9, canvasWidth - 12, 10);
                return;
            case 3:
                GraphicsUtil.setColor(graphics, 6332624);
                GraphicsUtil.fillRect(graphics, barX, y + 4 - 9, canvasWidth - 12, 10);
                break;
            default:
                break;
        }
    }

    /**
     * Draws a scrolling sequence bar: a note 24 pixels wide for each code from startIndex, a fixed
     * marker 24 pixels from the left, then the bar frame and a bobbing pointer. A note's kind is
     * bits 2 to 4 of its code, and notes touching the marker use a highlighted sprite.
     */
    private static void drawSequence(Graphics graphics, int x, int y, int[] codes, int startIndex) {
        int barLeft = x + 6;
        int barTop = y + 4;
        int markerX = x + 24;
        int markerW = 0;
        int tint1 = 0;
        int noteY = y - 24;
        int tint2 = 0;
        int tint3 = 0;
        int[] offsets = new int[] { 0, 10, 30, 50, 30, 10 };
        graphics.setClip(barLeft, barTop, canvasWidth - 12, 10);
        GraphicsUtil.setColor(graphics, 6332624);
        GraphicsUtil.fillRect(graphics, barLeft, barTop, canvasWidth - 12, 10);
        // The first note's x comes from GameBoard.hitType and the milliseconds since
        // GameBoard.hitStartTime. Both divisors are kept at least 1, so no division by zero
        // occurs.
        int noteX = 0 - 24000 / Math.max(1, (int) (GameBoard.hitType * 1000 / Math.max(1L, System.currentTimeMillis() - GameBoard.hitStartTime)));
        int idx = startIndex;
        // Stops at the end of the codes or once a note would start past the bar's right edge.
        for (; idx < codes.length && noteX <= barLeft + (canvasWidth - 12); noteX += 24, ++idx) {
            int kind;
            switch (kind = codes[idx] >> 2 & 7) {
                case 1:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7: {
                    if (noteX <= markerX && noteX + 24 >= markerX) {
                        graphics.setClip(noteX, barTop, 24, 10);
                        GraphicsUtil.drawImage(graphics, actionBarImage, noteX - 96, barTop - 50, 0);
                    } else {
                        graphics.setClip(noteX, barTop, 24, 10);
                        GraphicsUtil.drawImage(graphics, actionBarImage, noteX - 12, barTop - 50, 0);
                    }
                    // Each kind cuts its label from a different place in the sheet, centered over
                    // the note, with a 9 x 11 pointer under the label.
                    if (kind == 1 || kind == 7) {
                        tint1 = noteX - 4;
                        markerW = 32;
                        tint2 = 132;
                        tint3 = 0;
                    } else if (kind == 3) {
                        tint1 = noteX - 10;
                        markerW = 44;
                        tint2 = 0;
                        tint3 = 0;
                    } else if (kind == 4) {
                        tint1 = noteX - 11;
                        markerW = 46;
                        tint2 = 44;
                        tint3 = 0;
                    } else if (kind == 5) {
                        tint1 = noteX - 9;
                        markerW = 42;
                        tint2 = 90;
                        tint3 = 0;
                    } else if (kind == 6) {
                        tint1 = noteX - 4;
                        markerW = 32;
                        tint2 = 0;
                        tint3 = 16;
                    }
                    graphics.setClip(tint1, noteY, markerW, 16);
                    GraphicsUtil.drawImage(graphics, actionBarImage, tint1 - tint2, noteY - tint3, 0);
                    tint1 += (markerW - 9) / 2;
                    graphics.setClip(tint1, noteY + 13, 9, 11);
                    GraphicsUtil.drawImage(graphics, actionBarImage, tint1 - 164, noteY + 13, 0);
                    break;
                }
                case 2: {
                    // A kind-2 note right after another kind-2 note is drawn as the continuation
                    // of a long note, with its own label.
                    if (idx > 0 && (codes[idx - 1] >> 2 & 7) == kind) {
                        if (noteX - 24 <= markerX && noteX + 24 >= markerX) {
                            graphics.setClip(noteX, barTop, 24, 10);
                            GraphicsUtil.drawImage(graphics, actionBarImage, noteX - 120 - 24, barTop - 50, 0);
                        } else {
                            graphics.setClip(noteX, barTop, 24, 10);
                            GraphicsUtil.drawImage(graphics, actionBarImage, noteX - 36 - 24, barTop - 50, 0);
                        }
                        tint1 = noteX - 19;
                        markerW = 38;
                        tint2 = 32;
                        graphics.setClip(tint1, noteY, 38, 16);
                        GraphicsUtil.drawImage(graphics, actionBarImage, tint1 - 32, noteY - 16, 0);
                        tint1 += 14;
                        graphics.setClip(tint1, noteY + 13, 9, 11);
                        GraphicsUtil.drawImage(graphics, actionBarImage, tint1 - 164, noteY + 13, 0);
                        break;
                    }
                    if (noteX <= markerX && noteX + 48 >= markerX) {
                        graphics.setClip(noteX, barTop, 24, 10);
                        GraphicsUtil.drawImage(graphics, actionBarImage, noteX - 120, barTop - 50, 0);
                        break;
                    }
                    graphics.setClip(noteX, barTop, 24, 10);
                    GraphicsUtil.drawImage(graphics, actionBarImage, noteX - 36, barTop - 50, 0);
                    break;
                }
                default:
                    break;
            }
        }
        int left = x;
        graphics.setClip(left, y, 88, 18);
        GraphicsUtil.drawImage(graphics, actionBarImage, left, y - 32, 0);
        if (canvasWidth > 176) {
            graphics.setClip(left + 88, y, canvasWidth - 176, 18);
            for (int i = left + 88; i < left + canvasWidth - 88; i += 88) {
                GraphicsUtil.drawImage(graphics, actionBarImage, i - 6, y - 32, 0);
            }
        }
        graphics.setClip(left + canvasWidth - 88, y, 88, 18);
        GraphicsUtil.drawImage(graphics, actionBarImage, left + canvasWidth - 88 - 88, y - 32, 0);
        graphics.setClip(left + 6, y + 4 - 9, 164, 10);
        graphics.setClip(markerX, barTop, 4, 10);
        GraphicsUtil.drawImage(graphics, actionBarImage, markerX - 82, barTop - 16, 0);
        // The pointer rises by 0, 10, 30, 50, 30 or 10 percent of 12 pixels as beatIndex cycles
        // through six steps, so the top step lifts it 6 pixels.
        graphics.setClip(markerX - 4, y - (12 + ((12 * offsets[GameBoard.beatIndex % offsets.length]) / 100)), 12, 12);
        GraphicsUtil.drawImage(graphics, actionBarImage, markerX - 4 - 70, y - (12 + ((12 * offsets[GameBoard.beatIndex % offsets.length]) / 100)) - 16, 0);
    }

    /**
     * Draws the moving part of a bar. Kind 1 is the animated slider, which also rates a pending
     * level-0 hit. Kind 2 is a green fill sliderOffset wide. Kind 3 is the scrolling note lane,
     * which repaints only small background areas behind its moving sprites.
     */
    private static void drawNoteLane(Graphics graphics, int x, int y, int kind) {
        switch (kind) {
            case 1: {
                int tintA = 0;
                int tintB = 0;
                int tintC = 0;
                switch (animFrame) {
                    case 0:
                        tintB = 176;
                        tintC = 0;
                        break;
                    case 1:
                        tintB = 176;
                        tintC = 12;
                        break;
                    case 2:
                        tintB = 176;
                        tintC = 24;
                        break;
                    default:
                        break;
                }
                // The 8 x 12 slider sprite, cut from one of three frames 12 pixels apart.
                graphics.setClip(2 + sliderOffset, y - 9 + 3, 8, 12);
                GraphicsUtil.drawImage(graphics, actionBarImage, 6 - tintB - 4 + sliderOffset, y - 9 - tintC + 3, 0);
                if (++frameTick >= 2) {
                    if (++animFrame == 3) {
                        animFrame = 0;
                    }
                    frameTick = 0;
                }
                // The slider moves 10 pixels a frame and turns around at either end of the inner
                // bar.
                if (sliderRunning) {
                    if (sliderDirection) {
                        sliderOffset += 10;
                    } else {
                        sliderOffset -= 10;
                    }
                    if (sliderOffset >= canvasWidth - 12 - 8 || sliderOffset <= 0) {
                        sliderDirection = !sliderDirection;
                    }
                }
                if (GameBoard.hitType == 1) {
                    // the slider position decides the rating of the hit
                    int seg1 = x + 6;
                    // Uses the same zone split as drawSignBar. Before the fourth zone rates 16,
                    // from the end of the fifth zone rates 4, and in between rates 8. With
                    // canvasWidth 176 those limits are 78 and 147, so slider offset 100 (x 102)
                    // rates 8 and offset 150 (x 152) rates 4.
                    int seg2 = seg1 + ((canvasWidth - 12) * 20) / 224;
                    int seg3 = seg2 + (canvasWidth - 12 << 5) / 224;
                    int seg4 = seg3 + ((canvasWidth - 12) * 48) / 224;
                    int seg7 = seg4 + ((canvasWidth - 12) * 72) / 224;
                    int seg8 = seg7 + ((canvasWidth - 12) * 24) / 224;
                    if (2 + sliderOffset < seg4) {
                        GameBoard.hitType = 16;
                    } else if (2 + sliderOffset >= seg8) {
                        GameBoard.hitType = 4;
                    } else {
                        GameBoard.hitType = 8;
                    }
                    sliderRunning = false;
                    sliderSettled = true;
                    return;
                }
                break;
            }
            case 2:
                GraphicsUtil.setColor(graphics, 2209090);
                GraphicsUtil.fillRect(graphics, 6, y + 4 - 9, sliderOffset, 10);
                return;
            case 3: {
                int laneX = x + 6;
                // Clears the pointer's old area before the lane is redrawn.
                paintBackground(graphics, laneX + 24 + 2 - 6, y - 9 - 30 - 1, 12, 23);
                int laneY = y;
                int laneLeft = laneX;
                Graphics graphics2 = graphics;
                int clipLeft = laneLeft;
                GraphicsUtil.setColor(graphics2, 6332624);
                GraphicsUtil.fillRect(graphics2, clipLeft, laneY + 4 - 9, canvasWidth - 12, 10);
                scrollPos += scrollSpeed;
                int noteCount = 0;
                // Note counts: seven on level 3, five on level 13, none otherwise.
                switch (levelIndex) {
                    case 3:
                        noteCount = 7;
                        break;
                    case 13:
                        noteCount = 5;
                        break;
                    default:
                        break;
                }
                int noteW = 0;
                int noteXOff = 0;
                int noteYOff = 0;
                for (int n = 0; n < noteCount; ++n) {
                    graphics2.setClip(clipLeft, laneY + 4 - 9, canvasWidth - 12, 10);
                    // With scrollPos starting at 20, a note with time 210 is first drawn at x 208
                    // when the speed is 2 and then moves left by scrollSpeed each frame.
                    int noteX = noteTimes[n] - (scrollPos - 20);
                    if (noteKinds[n] == 0) {
                        noteW = 12;
                        // Notes switch to their passed sprite once they are within 20 pixels of
                        // the lane's left edge.
                        if (noteX > clipLeft + 20) {
                            noteXOff = 0;
                            noteYOff = 50;
                        } else {
                            noteXOff = 84;
                            noteYOff = 50;
                        }
                    } else if (noteKinds[n] == 1) {
                        noteW = 24;
                        if (noteX > clipLeft + 20) {
                            noteXOff = 12;
                            noteYOff = 50;
                        } else {
                            noteXOff = 96;
                            noteYOff = 50;
                        }
                    } else if (noteKinds[n] == 2) {
                        noteW = 48;
                        if (noteX > clipLeft + 20) {
                            noteXOff = 36;
                            noteYOff = 50;
                        } else {
                            noteXOff = 120;
                            noteYOff = 50;
                        }
                    }
                    if (noteX < clipLeft + (canvasWidth - 12) && noteX > -noteW) {
                        graphics2.clipRect(noteX, laneY + 4 - 9, noteW, 10);
                        GraphicsUtil.drawImage(graphics2, actionBarImage, noteX - noteXOff, laneY + 4 - 9 - noteYOff, 0);
                    }
                    graphics2.setClip(laneLeft + 24, laneY - 9 + 5, 4, 10);
                    GraphicsUtil.drawImage(graphics2, actionBarImage, laneLeft + 24 - 82, laneY - 9 + 5 - 16, 0);
                    int labelX = noteX + (noteW >> 1) - 4;
                    int labelY = laneY - 9 - 2 - 11;
                    if (noteX < clipLeft + (canvasWidth - 12) && noteX > -noteW) {
                        // Repaints a strip widened by scrollSpeed on each side, so the label's
                        // position from the last frame is erased.
                        paintBackground(graphics2, labelX - scrollSpeed, labelY, 9 + (scrollSpeed << 1), 11);
                        graphics2.setClip(0, labelY, canvasWidth, 11);
                        graphics2.clipRect(labelX, labelY, 9, 11);
                        GraphicsUtil.drawImage(graphics2, actionBarImage, labelX - 164, labelY, 0);
                    }
                    int laneW = 0;
                    int laneSrcX = 0;
                    int laneSrcY = 0;
                    // Each note carries a label icon chosen by noteLanes, up to 46 pixels wide and
                    // centered above the note.
                    if (noteX < clipLeft + (canvasWidth - 12) && noteX > -46) {
                        noteW = 16;
                        labelY -= 14;
                        labelX += 4;
                        switch (noteLanes[n]) {
                            case 0:
                                laneW = 44;
                                laneSrcX = 0;
                                laneSrcY = 0;
                                break;
                            case 1:
                                laneW = 46;
                                laneSrcX = 44;
                                laneSrcY = 0;
                                break;
                            case 2:
                                laneW = 42;
                                laneSrcX = 90;
                                laneSrcY = 0;
                                break;
                            case 3:
                                laneW = 32;
                                laneSrcX = 132;
                                laneSrcY = 0;
                                break;
                            case 4:
                                laneW = 0;
                                laneSrcX = 164;
                                laneSrcY = 0;
                                break;
                            case 5:
                                laneW = 32;
                                laneSrcX = 0;
                                laneSrcY = 16;
                                break;
                            case 6:
                                laneW = 0;
                                laneSrcX = 32;
                                laneSrcY = 16;
                                break;
                            case 7:
                                laneW = 0;
                                laneSrcX = 32;
                                laneSrcY = 16;
                                break;
                            case 8:
                                laneW = 38;
                                laneSrcX = 32;
                                laneSrcY = 16;
                                break;
                            case 9:
                                laneW = 0;
                                laneSrcX = 70;
                                laneSrcY = 16;
                                break;
                            default:
                                break;
                        }
                        paintBackground(graphics2, labelX - scrollSpeed - (laneW >> 1), labelY, laneW + (scrollSpeed << 1), 16);
                        graphics2.setClip(0, labelY, canvasWidth, 16);
                        graphics2.clipRect(labelX - (laneW >> 1), labelY, laneW, 16);
                        GraphicsUtil.drawImage(graphics2, actionBarImage, labelX - laneSrcX - (laneW >> 1), labelY - laneSrcY, 0);
                    }
                }
                graphics.setClip(laneX + 24 + 2 - 6, y - 9 - pointerBob, 12, 12);
                GraphicsUtil.drawImage(graphics, actionBarImage, laneX + 24 + 2 - 6 - 70, y - 9 - pointerBob - 16, 0);
                if (sliderDirection) {
                    ++pointerBob;
                } else {
                    --pointerBob;
                }
                // The pointer bobs between 20 and 30 pixels above the lane, reversing at each end.
                if (!sliderDirection && pointerBob <= 20 || sliderDirection && pointerBob >= 30) {
                    sliderDirection = !sliderDirection;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the in-game HUD: the text panel or a speech box, the small figure with any response
     * sign and icon, and the key icons for the set hudFlags bits. The text parameter is shown in
     * the panel or the box.
     */
    private static void drawTimeBar(Graphics graphics, String text) {
        if ((hudFlags & 8L) != 0L) {
            graphics.setClip(0, 0 + canvasHeight - 34, canvasWidth, 34);
            GraphicsUtil.setColor(graphics, 16777215);
            GraphicsUtil.fillRoundRect(graphics, 0, 0 + canvasHeight - 34, canvasWidth, 34, 6, 6);
            GraphicsUtil.setColor(graphics, 0);
            graphics.drawRoundRect(0, 0 + canvasHeight - 34, canvasWidth, 34, 6, 6);
        } else if ((hudFlags & 2L) != 0L) {
            graphics.setClip(0, 0 + canvasHeight - 34, canvasWidth, 34);
            drawBox(graphics, text, 0 + canvasWidth / 6, 0 + canvasHeight - 34 + 8, canvasWidth / 2, 17, true, true);
        } else if ((hudFlags & 4L) != 0L) {
            graphics.setClip(0, 0 + canvasHeight - 34, canvasWidth, 34);
            drawBox(graphics, text, 0 + canvasWidth / 6, 0 + canvasHeight - 34 + 8, canvasWidth / 2, 17, false, true);
        }
        int boxX = 0;
        int boxY = 0;
        int boxW = 0;
        boolean pointerLeft = false;
        int cornerX;
        int cornerY;
        int cornerYBase;
        // Figure position: with bit 0x1000000 it stands at x 56 over y canvasHeight - 18.
        // Otherwise it stands at canvasWidth - 30, raised 16 pixels with bit 0x2000000, with signs
        // 26 pixels to its left.
        if ((hudFlags & 0x01000000L) != 0L) {
            pointerLeft = true;
            cornerY = 56;
            cornerX = 30;
            cornerYBase = 0 + canvasHeight - 18;
        } else if ((hudFlags & 0x02000000L) != 0L) {
            cornerY = 0 + canvasWidth - 30;
            cornerX = cornerY - 24 - 2;
            cornerYBase = 0 + canvasHeight - 16;
        } else {
            cornerY = 0 + canvasWidth - 30;
            cornerX = cornerY - 24 - 2;
            cornerYBase = 0 + canvasHeight;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        GraphicsUtil.drawImage(graphics, mamaSmallImage, cornerY, cornerYBase - 30, 0);
        // Two 24 x 29 signs sit side by side in responseSignsImage, each with a 4 x 10 stem below
        // it.
        if ((hudFlags & 0x00000010L) != 0L) {
            graphics.setClip(cornerX + 12 - 2, cornerYBase - 10, 4, 10);
            GraphicsUtil.drawImage(graphics, responseSignsImage, cornerX + 12 - 2, cornerYBase - 10 - 29, 0);
            graphics.setClip(cornerX, cornerYBase - 29 - 10, 24, 29);
            GraphicsUtil.drawImage(graphics, responseSignsImage, cornerX, cornerYBase - 29 - 10, 0);
        } else if ((hudFlags & 0x00000020L) != 0L) {
            graphics.setClip(cornerX + 12 - 2, cornerYBase - 10, 4, 10);
            GraphicsUtil.drawImage(graphics, responseSignsImage, cornerX + 12 - 2 - 4, cornerYBase - 10 - 29, 0);
            graphics.setClip(cornerX, cornerYBase - 29 - 10, 24, 29);
            GraphicsUtil.drawImage(graphics, responseSignsImage, cornerX - 24, cornerYBase - 29 - 10, 0);
        }
        if ((hudFlags & 0x00000040L) != 0L) {
            int iconX = cornerX + 12 - 5;
            int iconY = cornerYBase - 14 - 10 - 5 + 2;
            graphics.setClip(iconX, iconY, 10, 10);
            GraphicsUtil.drawImage(graphics, responseSignsImage, iconX - 8, iconY - 29, 0);
        } else if ((hudFlags & 0x00000080L) != 0L) {
            int iconX = cornerX + 12 - 5;
            int iconY = cornerYBase - 14 - 10 - 5 + 2;
            graphics.setClip(iconX, iconY, 10, 10);
            GraphicsUtil.drawImage(graphics, responseSignsImage, iconX - 18, iconY - 29, 0);
        } else if ((hudFlags & 0x00000100L) != 0L) {
            int iconX = cornerX + 12 - 5;
            int iconY = cornerYBase - 14 - 10 - 5 + 2;
            graphics.setClip(iconX, iconY, 10, 10);
            GraphicsUtil.drawImage(graphics, responseSignsImage, iconX - 28, iconY - 29, 0);
        }
        if ((hudFlags & 0x00000008L) != 0L) {
            // The panel text stops 72 pixels before the right edge, leaving room for the figure.
            GraphicsUtil.setFont(fontSmallBlack);
            drawText(graphics, text, 5, 0 + canvasHeight - 34, 0 + canvasWidth - 30 - 30 - 7 - 5, 0 + canvasHeight, needsRedraw, false, false, 13888511);
            GraphicsUtil.setFont(fontNormal);
        }
        // Key icons are laid out from the right, or from x 56 leftwards when the figure is on the
        // left. Each set bit takes the next slot, and its icon is cut 11 pixels apart in
        // keyIconsImage.
        int buttonIndex = 0;
        boolean hasSelected = (hudFlags & 0x00800000L) != 0L;
        int buttonCount = 0;
        if ((hudFlags & 0x00080000L) != 0L) {
            drawKeyIcon(graphics, 110, hasSelected, 0, pointerLeft, 0, 0);
            ++buttonCount;
        }
        if ((hudFlags & 0x00100000L) != 0L) {
            drawKeyIcon(graphics, 121, hasSelected, buttonCount, pointerLeft, 0, 0);
            ++buttonCount;
        }
        if ((hudFlags & 0x00200000L) != 0L) {
            drawKeyIcon(graphics, 132, hasSelected, buttonCount, pointerLeft, 0, 0);
            ++buttonCount;
        }
        if ((hudFlags & 0x00400000L) != 0L) {
            drawKeyIcon(graphics, 143, hasSelected, buttonCount, pointerLeft, 0, 0);
            ++buttonCount;
        }
        if ((hudFlags & 0x00040000L) != 0L) {
            drawKeyIcon(graphics, 99, hasSelected, buttonCount, pointerLeft, 0, 0);
            ++buttonCount;
        }
        if ((hudFlags & 0x00020000L) != 0L) {
            drawKeyIcon(graphics, 88, hasSelected, buttonCount, pointerLeft, 0, 0);
            ++buttonCount;
        }
        if ((hudFlags & 0x00010000L) != 0L) {
            drawKeyIcon(graphics, 77, hasSelected, buttonCount, pointerLeft, 0, 0);
            ++buttonCount;
        }
        if ((hudFlags & 0x00008000L) != 0L) {
            drawKeyIcon(graphics, 66, hasSelected, buttonCount, pointerLeft, 0, 0);
            ++buttonCount;
        }
        if ((hudFlags & 0x00004000L) != 0L) {
            drawKeyIcon(graphics, 55, hasSelected, buttonCount, pointerLeft, 0, 0);
            ++buttonCount;
        }
        if ((hudFlags & 0x00002000L) != 0L) {
            drawKeyIcon(graphics, 44, hasSelected, buttonCount, pointerLeft, 0, 0);
            ++buttonCount;
        }
        if ((hudFlags & 0x00001000L) != 0L) {
            drawKeyIcon(graphics, 33, hasSelected, buttonCount, pointerLeft, 0, 0);
            ++buttonCount;
        }
        if ((hudFlags & 0x00000800L) != 0L) {
            drawKeyIcon(graphics, 22, hasSelected, buttonCount, pointerLeft, 0, 0);
            ++buttonCount;
        }
        if ((hudFlags & 0x00000400L) != 0L) {
            drawKeyIcon(graphics, 11, hasSelected, buttonCount, pointerLeft, 0, 0);
            ++buttonCount;
        }
        if ((hudFlags & 0x00000200L) != 0L) {
            drawKeyIcon(graphics, 0, hasSelected, buttonCount, pointerLeft, 0, 0);
        }
    }

    /**
     * Draws a white rounded box 17 pixels high with a colored border and bold text in the inverted
     * font. selected changes the border color and shifts the corner arrow 10 pixels in the sprite
     * sheet. flag adds that arrow at the lower right corner. The height argument is not read.
     */
    static void drawBox(Graphics graphics, String text, int x, int y, int width, int height, boolean selected, boolean flag) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        GraphicsUtil.setColor(graphics, 16777215);
        GraphicsUtil.fillRoundRect(graphics, x, y, width, 17, 6, 6);
        int unused = 0;
        int unused2 = 0;
        int borderColor;
        int arrowOffset;
        if (selected) {
            borderColor = 15210504;
            arrowOffset = 10;
        } else {
            borderColor = 3165372;
            arrowOffset = 0;
        }
        GraphicsUtil.setColor(graphics, borderColor);
        graphics.drawRoundRect(x, y, width, 17, 6, 6);
        if (flag) {
            graphics.setClip((x + width) - 5, (y + 17) - 6, 10, 6);
            GraphicsUtil.drawImage(graphics, responseSignsImage, ((x + width) - 5) - arrowOffset, ((y + 17) - 6) - 39, 0);
        }
        GraphicsUtil.setFont(fontInverted);
        GraphicsUtil.setBold(true);
        drawText(graphics, text, x, y, width + x, y + 17, needsRedraw, false, false, borderColor);
        GraphicsUtil.setBold(false);
        GraphicsUtil.setFont(fontNormal);
    }

    /**
     * Draws key icon 'index', an x offset in keyIconsImage. Selected icons are 16 pixels square
     * from row 0, others 11 pixels from row 16. The icon takes slot 'slot' counted away from the
     * figure. A positive offsetX or offsetY replaces the computed position with both offsets.
     */
    static void drawKeyIcon(Graphics graphics, int index, boolean selected, int slot, boolean flag, int offsetX, int offsetY) {
        int unused = 0;
        int unused2 = 0;
        int unused3 = 0;
        int btnW, btnH, btnSrcY;
        if (selected) {
            btnW = 16;
            btnH = 16;
            btnSrcY = 0;
        } else {
            btnW = 11;
            btnH = 11;
            btnSrcY = 16;
        }
        int unused4 = 0;
        int unused5 = 0;
        int btnX;
        int btnY;
        if (flag) {
            // For example an 11-pixel icon in slot 2 without flag lands at x canvasWidth - 30 - 11
            // - 26, which is canvasWidth - 67.
            btnX = 56 - btnW - slot * (btnW + 2);
            btnY = 0 + canvasHeight - btnH - 18;
        } else if ((hudFlags & 0x02000000L) != 0L) {
            btnX = (0 + canvasWidth - 30 - btnW) - slot * (btnW + 2);
            btnY = 0 + canvasHeight - 16 - btnH;
        } else {
            btnX = (0 + canvasWidth - 30 - btnW) - slot * (btnW + 2);
            btnY = 0 + canvasHeight - btnH;
        }
        if (offsetY > 0 || offsetX > 0) {
            btnX = offsetX;
            btnY = offsetY;
        }
        graphics.setClip(btnX, btnY, btnW, btnH);
        GraphicsUtil.drawImage(graphics, keyIconsImage, btnX - index, btnY - btnSrcY, 0);
    }

    /**
     * Returns the tutorial page text for a level, or null for a page past the end. Every page but
     * the last adds the "more pages" key; the last adds the end key. Page counts match
     * requiredPresses.
     */
    private static String tutorialText(int level, int page) {
        switch (level) {
            case 0:
                switch (page) {
                    case 0:
                        return new StringBuffer().append(Localizer.lookup("minig1tut1")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 1:
                        return new StringBuffer().append(Localizer.lookup("minig1tut2")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 2:
                        return new StringBuffer().append(Localizer.lookup("minig1tut3")).append(" ").append(Localizer.lookup("minigtutEnd")).toString();
                    default:
                        return null;
                }
            case 1:
                switch (page) {
                    case 0:
                        return new StringBuffer().append(Localizer.lookup("minig2tut1")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 1:
                        return new StringBuffer().append(Localizer.lookup("minig2tut2")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 2:
                        return new StringBuffer().append(Localizer.lookup("minig2tut3")).append(" ").append(Localizer.lookup("minigtutEnd")).toString();
                    default:
                        return null;
                }
            case 2:
                switch (page) {
                    case 0:
                        return new StringBuffer().append(Localizer.lookup("minig3tut1")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 1:
                        return new StringBuffer().append(Localizer.lookup("minig3tut2")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 2:
                        return new StringBuffer().append(Localizer.lookup("minig3tut3")).append(" ").append(Localizer.lookup("minigtutEnd")).toString();
                    default:
                        return null;
                }
            case 3:
                switch (page) {
                    case 0:
                        return new StringBuffer().append(Localizer.lookup("minig4tut1")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 1:
                        return new StringBuffer().append(Localizer.lookup("minig4tut2")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 2:
                        return new StringBuffer().append(Localizer.lookup("minig4tut3")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 3:
                        return new StringBuffer().append(Localizer.lookup("minig4tut4")).append(" ").append(Localizer.lookup("minigtutEnd")).toString();
                    default:
                        return null;
                }
            case 4:
                switch (page) {
                    case 0:
                        return new StringBuffer().append(Localizer.lookup("minig5tut1")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 1:
                        return new StringBuffer().append(Localizer.lookup("minig5tut2")).append(" ").append(Localizer.lookup("minigtutEnd")).toString();
                    default:
                        return null;
                }
            case 5:
                switch (page) {
                    case 0:
                        return new StringBuffer().append(Localizer.lookup("minig6tut1")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 1:
                        return new StringBuffer().append(Localizer.lookup("minig6tut2")).append(" ").append(Localizer.lookup("minigtutEnd")).toString();
                    default:
                        return null;
                }
            case 6:
                switch (page) {
                    case 0:
                        return new StringBuffer().append(Localizer.lookup("minig7tut1")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 1:
                        return new StringBuffer().append(Localizer.lookup("minig7tut2")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 2:
                        return new StringBuffer().append(Localizer.lookup("minig7tut3")).append(" ").append(Localizer.lookup("minigtutEnd")).toString();
                    default:
                        return null;
                }
            case 7:
                switch (page) {
                    case 0:
                        return new StringBuffer().append(Localizer.lookup("minig8tut1")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 1:
                        return new StringBuffer().append(Localizer.lookup("minig8tut2")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 2:
                        return new StringBuffer().append(Localizer.lookup("minig8tut3")).append(" ").append(Localizer.lookup("minigtutEnd")).toString();
                    default:
                        return null;
                }
            case 8:
                switch (page) {
                    case 0:
                        return new StringBuffer().append(Localizer.lookup("minig9tut1")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 1:
                        return new StringBuffer().append(Localizer.lookup("minig9tut2")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 2:
                        return new StringBuffer().append(Localizer.lookup("minig9tut3")).append(" ").append(Localizer.lookup("minigtutEnd")).toString();
                    default:
                        return null;
                }
            case 9:
                switch (page) {
                    case 0:
                        return new StringBuffer().append(Localizer.lookup("minig10tut1")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 1:
                        return new StringBuffer().append(Localizer.lookup("minig10tut2")).append(" ").append(Localizer.lookup("minigtutEnd")).toString();
                    default:
                        return null;
                }
            case 10:
                switch (page) {
                    case 0:
                        return new StringBuffer().append(Localizer.lookup("minig11tut1")).append(" ").append(Localizer.lookup("minigtutEnd")).toString();
                    default:
                        break;
                }
                // Level 11 has no case body; break leaves the switch and its two pages are built
                // after it.
                break;
            case 11:
                break;
            case 12:
                switch (page) {
                    case 0:
                        return new StringBuffer().append(Localizer.lookup("minig13tut1")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 1:
                        return new StringBuffer().append(Localizer.lookup("minig13tut2")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 2:
                        return new StringBuffer().append(Localizer.lookup("minig13tut3")).append(" ").append(Localizer.lookup("minigtutEnd")).toString();
                    default:
                        return null;
                }
            case 13:
                switch (page) {
                    case 0:
                        return new StringBuffer().append(Localizer.lookup("minig14tut1")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 1:
                        return new StringBuffer().append(Localizer.lookup("minig14tut2")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 2:
                        return new StringBuffer().append(Localizer.lookup("minig14tut3")).append(" ").append(Localizer.lookup("minigtutEnd")).toString();
                    default:
                        return null;
                }
            case 14:
                switch (page) {
                    case 0:
                        return new StringBuffer().append(Localizer.lookup("minig15tut1")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 1:
                        return new StringBuffer().append(Localizer.lookup("minig15tut2")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 2:
                        return new StringBuffer().append(Localizer.lookup("minig15tut3")).append(" ").append(Localizer.lookup("minigtutEnd")).toString();
                    default:
                        return null;
                }
            case 15:
                switch (page) {
                    case 0:
                        return new StringBuffer().append(Localizer.lookup("minig16tut1")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 1:
                        return new StringBuffer().append(Localizer.lookup("minig16tut2")).append(" ").append(Localizer.lookup("minigtutEnd")).toString();
                    default:
                        return null;
                }
            case 16:
                switch (page) {
                    case 0:
                        return new StringBuffer().append(Localizer.lookup("minig17tut1")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 1:
                        return new StringBuffer().append(Localizer.lookup("minig17tut2")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 2:
                        return new StringBuffer().append(Localizer.lookup("minig17tut3")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 3:
                        return new StringBuffer().append(Localizer.lookup("minig17tut4")).append(" ").append(Localizer.lookup("minigtutEnd")).toString();
                    default:
                        return null;
                }
            case 17:
                switch (page) {
                    case 0:
                        return new StringBuffer().append(Localizer.lookup("minig18tut1")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 1:
                        return new StringBuffer().append(Localizer.lookup("minig18tut2")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 2:
                        return new StringBuffer().append(Localizer.lookup("minig18tut3")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 3:
                        return new StringBuffer().append(Localizer.lookup("minig18tut4")).append(" ").append(Localizer.lookup("minigtutEnd")).toString();
                    default:
                        return null;
                }
            case 18:
                switch (page) {
                    case 0:
                        return new StringBuffer().append(Localizer.lookup("minig19tut1")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 1:
                        return new StringBuffer().append(Localizer.lookup("minig19tut2")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 2:
                        return new StringBuffer().append(Localizer.lookup("minig19tut3")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 3:
                        return new StringBuffer().append(Localizer.lookup("minig19tut4")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
                    case 4:
                        return new StringBuffer().append(Localizer.lookup("minig19tut5")).append(" ").append(Localizer.lookup("minigtutEnd")).toString();
                    default:
                        return null;
                }
            default:
                return null;
        }
        switch (page) {
            case 0:
                return new StringBuffer().append(Localizer.lookup("minig12tut1")).append(" ").append(Localizer.lookup("minigtutPageEnd")).toString();
            case 1:
                return new StringBuffer().append(Localizer.lookup("minig12tut2")).append(" ").append(Localizer.lookup("minigtutEnd")).toString();
            default:
                break;
        }
        return null;
    }

    /**
     * Sets selectionFlags for a menu state together with the matching header style bit. Page
     * states 256 to 2048 also move levelIndex to the first level of that page (0, 6, 12, 18), and
     * state 64 resets subOptionIndex. Other values leave everything unchanged.
     */
    private static void setStateFlags(int state) {
        switch (state) {
            case 2:
                selectionFlags = 2L;
                // The first assignment on each case is overwritten; only the combined value is
                // kept.
                selectionFlags = 2L | 0x8000L;
                return;
            case 4:
                selectionFlags = 4L;
                selectionFlags = 4L | 0x8000L;
                return;
            case 8:
                selectionFlags = 8L;
                selectionFlags = 8L | 0x8000L;
                return;
            case 16:
                selectionFlags = 16L;
                selectionFlags = 0x10L | 0x8000L;
                return;
            case 32:
                selectionFlags = 32L;
                selectionFlags = 0x20L | 0x8000L;
                return;
            case 64:
                selectionFlags = 64L;
                selectionFlags = 0x40L | 0x10000L;
                subOptionIndex = 0;
                return;
            case 128:
                selectionFlags = 128L;
                selectionFlags = 0x80L | 0x100000L;
                return;
            case 256:
                levelIndex = 0;
                selectionFlags = 256L;
                selectionFlags = 0x100L | 0x20000L;
                return;
            case 512:
                levelIndex = 6;
                selectionFlags = 512L;
                selectionFlags = 0x200L | 0x20000L;
                return;
            case 1024:
                levelIndex = 12;
                selectionFlags = 1024L;
                selectionFlags = 0x400L | 0x20000L;
                return;
            case 2048:
                levelIndex = 18;
                selectionFlags = 2048L;
                selectionFlags = 0x800L | 0x20000L;
                return;
            case 4096:
                selectionFlags = 4096L;
                selectionFlags = 0x1000L | 0x40000L;
                break;
            default:
                break;
        }
    }

    /**
     * Loads the menu and title images that are still null, so calling it again is cheap.
     * releaseImages sets them back to null before a round.
     */
    private static void loadImages() {
        if (tabImage == null) {
            tabImage = GraphicsUtil.loadImage("/submenuTabs.png");
        }
        if (dividerImage == null) {
            dividerImage = GraphicsUtil.loadImage("/mainmealsDiv.png");
        }
        if (cursorImage == null) {
            cursorImage = GraphicsUtil.loadImage("/cursor.png");
        }
        if (mealSmallImage == null) {
            mealSmallImage = GraphicsUtil.loadImage("/mainmealsSmall.png");
        }
        if (mealIconsImage == null) {
            mealIconsImage = GraphicsUtil.loadImage("/mainmealIcons.png");
        }
        if (stageIconsImage == null) {
            stageIconsImage = GraphicsUtil.loadImage("/workstageIcons.png");
        }
        if (backImage == null) {
            backImage = GraphicsUtil.loadImage("/back.png");
        }
        if (menuLogoImage == null) {
            menuLogoImage = GraphicsUtil.loadImage("/menuLogo.png");
        }
        if (bigMamaEyesImage == null) {
            bigMamaEyesImage = GraphicsUtil.loadImage("/bigMama_eyes.png");
        }
        if (eyeStarImage == null) {
            eyeStarImage = GraphicsUtil.loadImage("/eyestar.png");
        }
    }

    /**
     * Drops the references to the images from loadImages, including backImage, which both sets
     * share.
     */
    private static void releaseImages() {
        tabImage = null;
        dividerImage = null;
        cursorImage = null;
        mealSmallImage = null;
        mealIconsImage = null;
        backImage = null;
        menuLogoImage = null;
        bigMamaEyesImage = null;
        eyeStarImage = null;
    }

    /**
     * Loads the submenu images that are still null; backImage is also loaded here because both
     * sets use it.
     */
    private static void loadMenuImages() {
        if (submenuBackground1 == null) {
            submenuBackground1 = GraphicsUtil.loadImage("/submenuBackground1.png");
        }
        if (submenuBackground2 == null) {
            submenuBackground2 = GraphicsUtil.loadImage("/submenuBackground2.png");
        }
        if (submenuTile == null) {
            submenuTile = GraphicsUtil.loadImage("/submenuOptionsTile.png");
        }
        if (selectedTabImage == null) {
            selectedTabImage = GraphicsUtil.loadImage("/buttonMiniGameSelected.png");
        }
        if (unselectedTabImage == null) {
            unselectedTabImage = GraphicsUtil.loadImage("/buttonMiniGameUnselected.png");
        }
        if (submenuIcons == null) {
            submenuIcons = GraphicsUtil.loadImage("/submenuIcons.png");
        }
        if (arrowsImage == null) {
            arrowsImage = GraphicsUtil.loadImage("/submenuArrows.png");
        }
        if (backImage == null) {
            backImage = GraphicsUtil.loadImage("/back.png");
        }
    }

    /**
     * Drops most submenu image references before a round. submenuIcons stays loaded.
     */
    private static void releaseMenuImages() {
        submenuBackground1 = null;
        submenuBackground2 = null;
        submenuTile = null;
        selectedTabImage = null;
        unselectedTabImage = null;
        arrowsImage = null;
        backImage = null;
    }

    /**
     * True for the select key unless bit 0x20 of KeyInput.keyFlags is set. Unless allowHeld is
     * true, bit 0x400 must also be clear.
     */
    private static boolean isActionPressed(int key, boolean allowHeld) {
        if (KeyInput.isSelect(key) && (allowHeld || (KeyInput.keyFlags & 0x400) == 0) && (KeyInput.keyFlags & 0x20) == 0) {
            return true;
        }
        return false;
    }
}
