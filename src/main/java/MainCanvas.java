/*
 * Runs the MIDlet's whole user interface from one loop thread. The constructor starts a thread
 * whose run method loads resources while a splash screen with a progress bar is shown, then
 * repeats input handling, game timer updates and painting at a fixed frame delay until exit. The
 * integer state selects the screen (splash, credits, main menu, help text, sound and exit
 * questions, promotion pages, game), and changeScreen is where it is switched, setting soft keys,
 * music and menu data on the way. Static fields hold the shared state, and the busy and painting
 * flags keep key handling and drawing apart between the loop thread and system callbacks. Settings
 * and game progress are read from the record Cfg at start and written back at exit, on sound or
 * vibration toggles and before the promotion link is opened.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class MainCanvas extends GameCanvas implements Runnable, CommandListener {
    /**
     * State before the last real screen switch; changeScreen records it together with
     * savedSelection, and the sound and vibration toggles (codes 10 and 15) leave it alone.
     */
    private static int previousState = -1;
    private static Graphics contextGraphics;
    /**
     * Used for app properties, platformRequest and destroyApp.
     */
    private static Init midlet;
    /**
     * The one pending key code: keyPressed sets it on the event thread and processInput consumes
     * it by resetting it to 0, so a second press before processing replaces the first.
     */
    private static int key = 0;
    private static MainCanvas instance;
    private static Thread processThread;
    private static Font defaultFont;
    static Font font;
    static Effects effects;
    static SoundPlayer soundPlayer;
    static Strings strings;
    static Scroller scroller;
    private static Image cornerImage;
    private static Image menuBackground;
    private static boolean promoDisabled;
    private static String alterText;
    private static String alterImage;
    /**
     * When the current promotion page was opened; updatePromoScroll holds the text still for two
     * seconds after it and after each wrap to the top.
     */
    private static long promoStartTime;
    /**
     * Time of the last automatic promotion scroll step, one line per second.
     */
    private static long promoScrollTime;
    private static String promoUrl;
    private static String promoText;
    private static String promoImage;
    /**
     * Item codes of the promotion page menu; the -1 entries at both ends are padding that
     * navigation skips, 47 opens the link and 48 returns to the main menu.
     */
    private static byte[] promoOptions;
    /**
     * True when no promotion URL property exists, in which case the alternate text and image are
     * used instead.
     */
    private static boolean noPromoUrl;
    private static Image promoPicture;
    private Display display;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Target milliseconds per loop iteration; 80 gives at most about 12 frames per second, and
     * GameMenu.frameDelay replaces it once a game runs.
     */
    private static int frameDelay = 80;
    private static int frameCount = 0;
    private static int progress;
    /**
     * Sixteen grey levels rising to white and falling back, cycled to animate the glow beside the
     * selected menu item.
     */
    private static int[] glowColors = new int[]{0x202020, 0x404040, 0x606060, 0x808080, 0xa0a0a0, 0xc0c0c0, 0xe0e0e0, 0xf0f0f0, 0xffffff, 0xf0f0f0, 0xe0e0e0, 0xc0c0c0, 0xa0a0a0, 0x808080, 0x606060, 0x404040};
    /**
     * Reused by getItem to build the sound and vibration labels; toString copies the text, so
     * later reuse does not change a returned label.
     */
    private static StringBuffer textBuffer;
    private static int menuScroll;
    private static int languageIndex;
    private static int lastScrollLine = -1;
    /**
     * Main menu item codes; negative entries are separators that are never drawn or selected.
     */
    static byte[] menuItems;
    private static int menuMusic = -1;
    /**
     * Index into the current item array, not an item code; 2 is the first entry shown in the main
     * menu before a game has started, since index 1 holds the resume code 4.
     */
    static int selectedIndex = 2;
    private static int savedSelection;
    private static String menuLabel;
    private static String okLabel;
    private static String yesLabel;
    private static String noLabel;
    /**
     * While 1, updateSoftKeys leaves the right soft key as it is; the three-argument setSoftKey
     * sets it for side 1 and changeScreen clears it.
     */
    private static int rightKeyFixed = 0;
    private static String leftKeyText;
    private static String rightKeyText;
    private static int leftKeyX;
    private static int leftKeyY;
    private static int leftKeyWidth;
    private static int leftKeyHeight;
    private static int rightKeyX;
    private static int rightKeyY;
    private static int rightKeyWidth;
    private static int rightKeyHeight;
    private static Image leftKeyImage;
    private static Image rightKeyImage;
    private static Image menuButtonImage;
    private static int fontHeight;
    private static int spaceWidth;
    /**
     * Start of the countdown after which the soft keys slide off screen; 0 means no countdown is
     * running.
     */
    private static long keyHideStart;
    /**
     * How many pixels the soft keys have slid down; -1 means they are fully hidden and not drawn.
     */
    private static int keyHideOffset;
    /**
     * Current screen code: 0 splash, 1 main menu, 2 game, 3 scrolling help and about text, 5 exit,
     * 11 credits, 16 sound question, 17 exit question, 46 and 49 promotion pages; other codes are
     * drawn and handled by GameMenu.
     */
    private static int state = 0;
    private static int initialized;
    private static int painting;
    private static int paused;
    static int soundOff;
    private static int currentMusic;
    static int vibrationOff;
    private static int gameStarted;
    private static int configLoaded;
    /**
     * When 1, the help screen rebuilds and lays out its text on the next frame; set by every
     * screen change and by size changes.
     */
    private static int textDirty = 1;
    /**
     * True while processInput handles a key and until run has read the screen size; paint draws
     * nothing while it is set.
     */
    static boolean busy = true;
    /**
     * Asks screens that redraw only on change (credits, help, menus) to repaint everything on the
     * next frame.
     */
    static boolean repaintAll = true;
    private static Graphics bufferGraphics;
    private static int exiting;
    /**
     * Set by pauseGame when it is called during a paint; paint then performs the switch to the
     * menu once the frame is flushed.
     */
    private static int pendingPause;
    private static Image splashImage;
    private static long splashStart;
    private static Image creditImage;
    private static long creditStart;
    /**
     * Number appended to /cm to name the current credit image.
     */
    private static int creditIndex;
    private static boolean creditShown;
    /**
     * When 1, the menu or help screen starts the menu music on its next frame and clears the flag.
     */
    private static int resumeMusic;
    /**
     * Set by navigateMenu so that the next drawMenu call leaves repaintAll set; later calls clear
     * it.
     */
    private static int keepRepaint = 1;
    private static int glowIndex;
    private static int glowCharWidth;
    private static int glowOffset = 0;
    private static int glowX;
    private static int glowPhase;
    /**
     * Set inside changeScreen when the target enters play: 1 starts a game, 2 resumes a minigame
     * through GameMenu.
     */
    private static int enterGame;
    private static int startNewGame;
    /**
     * Number of main menu entries that are shown, counted by initMenu with the same filter
     * drawMenu uses.
     */
    static int visibleItemCount;
    private static Image buttonImage;
    private static Image buttonSelectedImage;

    static {
        new Random();
    }

    /**
     * Makes the canvas full screen and current, then starts the loop thread; the splash image is
     * loaded first so it is ready as soon as painting is allowed.
     */
    MainCanvas(Init m, Display d) {
        super(false);
        this.setFullScreenMode(true);
        instance = this;
        splashImage = Gfx.loadImage("/de1.png");
        Gfx.init(this);
        GameKeys.initKeys(this);
        midlet = m;
        this.display = d;
        this.display.setCurrent(this);
        System.gc();
        processThread = new Thread(this);
        processThread.start();
    }

    /**
     * When the canvas leaves the screen during an unpaused game, pauseGame moves to the menu
     * itself (or defers that to the end of a running paint); music always stops and held keys are
     * cleared.
     */
    protected final void hideNotify() {
        int next = -1;
        repaintAll = true;
        if (state == 2 && paused == 0) {
            next = pauseGame();
            // Set after pauseGame, whose menu switch may have set it, so that no music restarts
            // while the canvas is hidden.
            resumeMusic = 0;
        }
        GameKeys.keyState = 0;
        stopMusic();
        if (next != -1) {
            changeScreen(next);
        }
    }

    /**
     * On return to the screen, resumeMusic makes the menu or help screen restart the menu music; a
     * game still in state 2 is paused, and pauseGame does nothing if it already is.
     */
    protected final void showNotify() {
        int next = -1;
        repaintAll = true;
        if (state == 2) {
            next = pauseGame();
        }
        resumeMusic = 1;
        GameKeys.keyState = 0;
        if (next != -1) {
            changeScreen(next);
        }
    }

    /**
     * Renders one frame of the current screen into the off-screen buffer and flushes it, or hands
     * it to a system repaint's Graphics. It runs both from the loop thread and from system
     * repaints. The painting flag keeps the two from drawing at the same time, and while busy is
     * set nothing is drawn.
     */
    public final void paint(Graphics g) {
        // Counts every call, including ones that draw nothing.
        frameCount++;
        int drawSoftKeys = 1;
        if (exiting == 1) {
            painting = 0;
            return;
        }
        boolean drawing;
        // Test-and-set under the class lock, so only one caller at a time enters the drawing part.
        synchronized (MainCanvas.class) {
            drawing = painting != 1 && !busy;
            if (drawing) {
                painting = 1;
            }
        }
        if (drawing) {
            if (bufferGraphics == null) {
                // GameCanvas.getGraphics draws into the off-screen buffer that flushGraphics
                // copies to the display.
                bufferGraphics = getGraphics();
            }
            Graphics buffer;
            contextGraphics = buffer = bufferGraphics;
            if (defaultFont != null) {
                Gfx.setFont(buffer, defaultFont);
            }
            buffer.setClip(0, 0, screenWidth, screenHeight);
            if (state != -1) {
                if (state == 0) {
                    // During loading run is not yet looping and paint is reached through
                    // setProgress, so keys are polled here too; a soft-right press then sets
                    // exiting, and other keys skip the splash only once loading is done.
                    processInput();
                    int width = instance.getWidth();
                    int height = instance.getHeight();
                    Gfx.setColor(buffer, 0);
                    Gfx.fillRect(buffer, 0, 0, width, height);
                    // splashStart is set at the end of loading, so the finished splash stays at
                    // least one second.
                    if (splashStart != 0L && splashStart + 1000L < System.currentTimeMillis()) {
                        finishSplash();
                    } else {
                        if (splashImage != null) {
                            Gfx.drawImage(buffer, splashImage, 0, (height - (splashImage.getHeight() + 3 + 10)) / 2, 1);
                            // loading bar below the splash image
                            int barFill = (width << 1) / 3 * progress / 100 - 4;
                            int barX = (width - (width << 1) / 3) / 2;
                            int barY = (height - (splashImage.getHeight() + 3 + 10)) / 2 + (splashImage.getHeight() + 3);
                            Gfx.setColor(buffer, 16777215);
                            Gfx.drawRect(buffer, barX, barY, (width << 1) / 3, 10);
                            if (progress != 0) {
                                Gfx.setColor(buffer, 16777215);
                                Gfx.fillRect(buffer, barX + 2, barY + 2, barFill, 6);
                            }
                        }
                        if (cornerImage != null) {
                            Gfx.drawImage(buffer, cornerImage, screenWidth - cornerImage.getWidth(), screenHeight - cornerImage.getHeight(), 0);
                        }
                    }
                } else if (state == 11) {
                    // The three-second timer starts on the first frame of each credit image.
                    if (creditStart == 0L) {
                        creditStart = System.currentTimeMillis();
                    }
                    if (creditStart != 0L && creditStart + 3000L < System.currentTimeMillis()) {
                        // nextCredit either requests a repaint of the preloaded image or leaves
                        // for the sound question once creditIndex reaches 3.
                        nextCredit();
                    } else if (repaintAll && creditImage != null) {
                        repaintAll = false;
                        Gfx.setColor(buffer, 16777215);
                        Gfx.fillRect(buffer, 0, 0, screenWidth, screenHeight);
                        Gfx.drawImage(buffer, creditImage, 0, 0, 3);
                        creditShown = true;
                    } else if (creditShown) {
                        creditStart = 0L;
                        creditImage = Gfx.loadImage("/cm" + (++creditIndex));
                        System.gc();
                        creditShown = false;
                    }
                } else if (state == 1) {
                    // resumeMusic restarts the menu track once after a return from the game, a
                    // toggle or a showNotify.
                    if (state == 1 && resumeMusic == 1 && soundOff == 0) {
                        resumeMusic = 0;
                        playMusic(menuMusic, 0);
                        repaintAll = true;
                    }
                    buffer.setClip(0, 0, screenWidth, screenHeight);
                    Gfx.setColor(buffer, 0);
                    Gfx.fillRect(buffer, 0, 0, screenWidth, screenHeight);
                    if (menuBackground != null) {
                        // The background tile covers the screen, centred when its size does not
                        // divide the screen size.
                        tileImage(buffer, menuBackground, 0, 0, 1, 1);
                    }
                    // The menu area starts 174 pixels down and ends 20 pixels above the bottom of
                    // the screen, with up to visibleItemCount items.
                    drawMenu(buffer, menuItems, 0, 174, screenWidth, screenHeight - 164 - 20, 1, 0, 8982801, visibleItemCount);
                    // Advances the glow colour one step per frame, wrapping after sixteen.
                    glowIndex = ++glowIndex % glowColors.length;
                } else if (state == 3) {
                    // While the soft keys slide away, each frame is repainted fully so the area
                    // they leave is redrawn.
                    if (keyHideOffset > 0 && keyHideStart != 0L) {
                        repaintAll = true;
                    }
                    if (resumeMusic == 1) {
                        resumeMusic = 0;
                        playMusic(menuMusic, 0);
                    }
                    // Rebuilds the help and about text after a screen change or resize and lays it
                    // out for the current screen size.
                    if (textDirty == 1) {
                        lastScrollLine = -1;
                        textDirty = 0;
                        scroller.reset();
                        scroller.addText(Strings.get("h"));
                        scroller.addText("\n\nAbout\n\n%bCooking Mama%b\nV1.0.21\n");
                        Gfx.layoutText(scroller, screenWidth, screenHeight);
                    }
                    // Redraws only when the text was scrolled or a full repaint was asked for.
                    if (repaintAll || lastScrollLine != scroller.scrollLine) {
                        lastScrollLine = scroller.scrollLine;
                        repaintAll = false;
                        Gfx.setColor(buffer, 10409215);
                        Gfx.fillRect(buffer, 0, 0, screenWidth, screenHeight);
                        Gfx.setColor(buffer, 16777215);
                        scroller.drawText(buffer, true, true);
                    }
                } else if (state == 46) {
                    // With a promotion URL, a two-item menu spans three item heights starting
                    // three and a half item heights above the bottom; the picture sits one item
                    // height from the top when there is text, otherwise it is centred vertically.
                    if (!noPromoUrl) {
                        updatePromoScroll();
                        int itemHeight;
                        if (buttonImage != null) {
                            itemHeight = buttonImage.getHeight();
                            int selectedHeight;
                            if (buttonSelectedImage != null && (selectedHeight = buttonSelectedImage.getHeight()) > itemHeight) {
                                itemHeight = selectedHeight;
                            }
                        } else {
                            itemHeight = Gfx.fontHeight(Gfx.getFont(buffer));
                        }
                        Gfx.setColor(buffer, 0);
                        buffer.setClip(0, 0, screenWidth, screenHeight);
                        Gfx.fillRect(buffer, 0, 0, screenWidth, screenHeight);
                        drawMenu(buffer, promoOptions, 0, screenHeight - itemHeight * 7 / 2, screenWidth, itemHeight * 3, 1, 0, 8982801, 2);
                        buffer.setClip(0, 0, screenWidth, screenHeight);
                        if (promoPicture != null) {
                            Gfx.drawImage(buffer, promoPicture, (screenWidth - promoPicture.getWidth()) / 2,
                                    noPromoUrl && alterText != null || !noPromoUrl && promoText != null ? itemHeight : (screenHeight - promoPicture.getHeight()) / 2, 0);
                        }
                        Gfx.setColor(buffer, 0);
                        if (promoText != null) {
                            scroller.drawText(buffer, true, true);
                        }
                        glowIndex = ++glowIndex % glowColors.length;
                    } else {
                        // Without a URL, state 46 shows the same alternate page as state 49.
                        drawPromo(contextGraphics);
                    }
                } else if (state == 49) {
                    drawPromo(contextGraphics);
                } else if (state != 16 && state != 17) {
                    if (state == 2) {
                        // While the game is paused nothing is drawn here, so the last frame stays
                        // on screen.
                        if (paused == 0) {
                            GameMenu.drawFrame(contextGraphics);
                            drawSoftKeys = 1;
                            if (state == 2) {
                                repaintAll = false;
                                frameDelay = GameMenu.frameDelay;
                            }
                            // While the soft keys slide out, each key's rectangle is passed to
                            // GameMenu.drawFrameRect before drawSoftKey draws the keys again lower
                            // down.
                            if (keyHideOffset > 0 && keyHideStart != 0L) {
                                if (leftKeyText != null || leftKeyImage != null) {
                                    GameMenu.drawFrameRect(buffer, 0, leftKeyY, leftKeyWidth, leftKeyHeight);
                                }
                                if (rightKeyText != null || rightKeyImage != null) {
                                    GameMenu.drawFrameRect(buffer, rightKeyX, rightKeyY, rightKeyWidth, rightKeyHeight);
                                }
                            }
                        }
                    } else {
                        if (state == 5) {
                            // The exit screen clears to black once and sets exiting, which ends
                            // the loop in run; it returns before any flush or soft keys.
                            if (repaintAll) {
                                Gfx.setColor(contextGraphics, 0, 0, 0);
                                Gfx.fillRect(contextGraphics, 0, 0, screenWidth, screenHeight);
                            }
                            exiting = 1;
                            return;
                        }
                        // Other states are drawn by GameMenu and get no soft keys.
                        GameMenu.drawState(buffer, state);
                        drawSoftKeys = 0;
                    }
                } else {
                    // States 16 and 17 show the laid-out question text in white on black.
                    contextGraphics.setClip(0, 0, screenWidth, screenHeight);
                    Gfx.setColor(contextGraphics, 0);
                    Gfx.fillRect(contextGraphics, 0, 0, screenWidth, screenHeight);
                    Gfx.setColor(contextGraphics, 16777215);
                    scroller.drawText(contextGraphics, true, true);
                }
            }
            if (drawSoftKeys != 0) {
                // Soft keys are drawn last so they sit above every screen.
                drawSoftKey(buffer, 0);
                drawSoftKey(buffer, 1);
            }
            if (g == bufferGraphics) {
                this.flushGraphics();
            } else {
                // A system repaint gets the frame drawn here: flushing would wait for the repaint
                // that is running it.
                super.paint(g);
            }
            // a pause requested while painting is applied once the frame is done
            if (pendingPause == 1) {
                GameMenu.resetToMenu();
                pendingPause = 0;
                // Index 1 of menuItems holds code 4, the resume entry, which is shown once a game
                // has started.
                selectedIndex = 1;
                changeScreen(1);
            }
            // Cleared at the end so processInput and later paints can proceed.
            painting = 0;
        } else if (g != bufferGraphics) {
            // A host whose flushGraphics repaints through paint gets the off-screen buffer.
            super.paint(g);
        }
    }

    /**
     * Records the key for GameKeys polling and as the one pending key for processInput; code 0 is
     * not stored because 0 means no key is pending.
     */
    protected final void keyPressed(int keyCode) {
        GameKeys.setKeyDown(keyCode);
        if (keyCode != 0) {
            key = keyCode;
        }
    }

    protected final void keyReleased(int keyCode) {
        GameKeys.setKeyUp(keyCode);
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Passes the new size to GameMenu and requests a full repaint and a new text layout for the
     * help screen.
     */
    protected final void sizeChanged(int newWidth, int newHeight) {
        GameMenu.setScreenSize(newWidth, newHeight);
        screenWidth = newWidth;
        screenHeight = newHeight;
        repaintAll = true;
        textDirty = 1;
    }

    /**
     * In states 2, 3 and 4 the right soft key gets the menu label and the menu button image unless
     * a three-argument setSoftKey call fixed it; in state 17 the left key reads no and the right
     * key yes; other states keep whatever keys were set.
     */
    private static void updateSoftKeys() {
        if (state != 4 && state != -1 && state != -1 && state != 3 && state != 2) {
            if (state == -1) {
                setSoftKey(okLabel, 1, null, 0);
                return;
            }
            if (state == 17) {
                setSoftKey(noLabel, 0, null, 0);
                setSoftKey(yesLabel, 1, null, 0);
            }
        } else if (rightKeyFixed == 0) {
            setSoftKey(menuLabel, 1, menuButtonImage, menuButtonImage.getWidth());
        }
    }

    /**
     * Marks a right key as fixed so updateSoftKeys will not replace it, then sets the key as a
     * text key with no image.
     */
    private static void setSoftKey(String text, int side, Image image) {
        if (side == 1) {
            rightKeyFixed = 1;
        }
        setSoftKey(text, side, null, 0);
    }

    /**
     * Sets one soft key and recomputes its size and position, anchored to the bottom-left (side 0)
     * or bottom-right (side 1) corner. A text key is its text width plus one space wide and one
     * font height tall; when both keys are text they are widened to the larger width, for example
     * left text 30 pixels with a space of 4 against a right key 40 wide gives both a width of 40.
     * An image key takes imageWidth when it is non-zero, else the image's own width. Null text
     * with no image stores the nulls and returns before the geometry or the hide countdown are
     * touched.
     */
    private static void setSoftKey(String text, int side, Image image, int imageWidth) {
        if (side == 0) {
            leftKeyText = text;
            leftKeyImage = image;
            if (image == null) {
                if (leftKeyText == null) {
                    return;
                }
                int textWidth = Gfx.stringWidth(font, leftKeyText);
                // two text keys share the same width
                if (rightKeyText != null) {
                    leftKeyWidth = Math.max(textWidth + spaceWidth, rightKeyWidth);
                    if (rightKeyImage == null) {
                        rightKeyWidth = leftKeyWidth;
                        rightKeyX = screenWidth - rightKeyWidth;
                        rightKeyY = screenHeight - rightKeyHeight;
                    }
                } else {
                    leftKeyWidth = textWidth + spaceWidth;
                }
                leftKeyHeight = fontHeight;
            } else {
                if (imageWidth != 0) {
                    leftKeyWidth = imageWidth;
                } else {
                    leftKeyWidth = leftKeyImage.getWidth();
                }
                leftKeyHeight = leftKeyImage.getHeight();
            }
            leftKeyX = 0;
            leftKeyY = screenHeight - leftKeyHeight;
        } else if (side == 1) {
            rightKeyText = text;
            rightKeyImage = image;
            if (image == null) {
                if (rightKeyText == null) {
                    return;
                }
                int textWidth = Gfx.stringWidth(font, rightKeyText);
                if (leftKeyText != null) {
                    rightKeyWidth = Math.max(textWidth + spaceWidth, leftKeyWidth);
                    if (leftKeyImage == null) {
                        leftKeyWidth = rightKeyWidth;
                        leftKeyX = 0;
                        leftKeyY = screenHeight - leftKeyHeight;
                    }
                } else {
                    rightKeyWidth = textWidth + spaceWidth;
                }
                rightKeyHeight = fontHeight;
            } else {
                if (imageWidth != 0) {
                    rightKeyWidth = imageWidth;
                } else {
                    rightKeyWidth = rightKeyImage.getWidth();
                }
                rightKeyHeight = rightKeyImage.getHeight();
            }
            rightKeyX = screenWidth - rightKeyWidth;
            rightKeyY = screenHeight - rightKeyHeight;
        }
        // Any new key restarts the display fully shown, stopping the slide-out countdown.
        keyHideStart = 0L;
        keyHideOffset = 0;
    }

    /**
     * Only text and image are cleared; the stale geometry does no harm because drawSoftKey skips a
     * side that has neither.
     */
    private static void clearSoftKey(int side) {
        if (side == 0) {
            leftKeyText = null;
            leftKeyImage = null;
            return;
        }
        if (side == 1) {
            rightKeyText = null;
            rightKeyImage = null;
        }
    }

    /**
     * Draws one soft key, shifted down by keyHideOffset and clipped to the part still on screen.
     * The countdown is started by key presses in the game and help screens; 7.5 seconds later the
     * keys slide down one pixel per 125 ms, so 8.5 seconds after the press they are 8 pixels
     * lower. When the offset reaches the taller key's height it becomes -1 and the keys stay
     * hidden until setSoftKey or changeScreen resets it.
     */
    private static void drawSoftKey(Graphics g, int side) {
        int textWidth = -1;
        int keyX;
        int keyY;
        int keyWidth;
        int keyHeight;
        String text;
        Image image;
        if (side == 0) {
            keyX = 0;
            keyY = leftKeyY;
            keyWidth = leftKeyWidth;
            keyHeight = leftKeyHeight;
            text = leftKeyText;
            image = leftKeyImage;
        } else {
            keyX = rightKeyX;
            keyY = rightKeyY;
            keyWidth = rightKeyWidth;
            keyHeight = rightKeyHeight;
            text = rightKeyText;
            image = rightKeyImage;
        }
        if (text == null && image == null) {
            return;
        }
        // A negative offset means the keys have already slid out completely.
        if (keyHideOffset < 0) {
            return;
        }
        // soft keys slide out of the screen 7.5 seconds after a key press
        if (keyHideStart != 0L) {
            if (System.currentTimeMillis() - keyHideStart > 7500L) {
                keyHideOffset = (int) ((System.currentTimeMillis() - keyHideStart - 7500L) / 125L);
            }
            if (keyHideOffset >= Math.max(leftKeyHeight, rightKeyHeight)) {
                keyHideOffset = -1;
                keyHideStart = 0L;
                return;
            }
        }
        if (text != null) {
            textWidth = Gfx.stringWidth(font, text);
        }
        // The caller's clip is saved and restored because paint keeps drawing after the soft keys.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(keyX, keyY + keyHideOffset, keyWidth, keyHeight - keyHideOffset);
        if (image != null) {
            Gfx.drawImage(g, image, keyX, keyY + keyHideOffset, 0);
        } else {
            Gfx.setColor(g, 16711680);
            Gfx.fillRoundRect(g, keyX, keyY + keyHideOffset, keyWidth, keyHeight - keyHideOffset, 5, 5);
            Gfx.setColor(g, 16777215);
            Gfx.setFont(g, font);
            Gfx.prepareText();
            int textX = keyX + (keyWidth - textWidth) / 2;
            Gfx.prepareText();
            Gfx.drawString(g, text, textX, keyHideOffset + keyY + (keyHeight - fontHeight) / 2, 0);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Loads everything once while advancing the splash progress bar, then runs the frame loop
     * until exiting is set, and finally stops music, saves settings and destroys the MIDlet.
     */
    public final void run() {
        pendingPause = 0;
        if (bufferGraphics == null) {
            bufferGraphics = getGraphics();
        }
        repaint();
        serviceRepaints();
        // The screen size is read after a first repaint has been serviced; busy is still true
        // then, so that paint draws nothing.
        screenWidth = getWidth();
        screenHeight = getHeight();
        scroller = new Scroller();
        GameMenu.setScreenSize(screenWidth, screenHeight);
        // From here on paint and processInput are allowed, so the setProgress calls below show the
        // splash and its bar.
        busy = false;
        // The loading block runs only once; initialized is set at its end.
        if (initialized != 1) {
            // -2 is the no-track value also used by stopMusic, so the first playMusic call always
            // starts.
            currentMusic = -2;
            font = Gfx.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            // The menu font grows with the screen: both sides above 230 get large bold, both above
            // 120 medium bold, anything smaller small plain.
            if (screenHeight > 120 && screenWidth > 120) {
                if (screenHeight > 230 && screenWidth > 230) {
                    defaultFont = Gfx.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                } else {
                    defaultFont = Gfx.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                }
            } else {
                defaultFont = Gfx.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            }
            // setProgress ignores values not above the current one, so steps such as 14 after 15
            // or 63 after 70 leave the bar unchanged.
            setProgress(0);
            menuLabel = "Stop";
            cornerImage = Gfx.loadImage("/xb.png");
            instance.setCommandListener(instance);
            setProgress(5);
            // Settings are loaded before the sound player and effects are created so saved mute
            // and vibration choices apply to them at once.
            configLoaded = loadConfig();
            setProgress(10);
            soundPlayer = new SoundPlayer(6);
            if (configLoaded == 1 && soundOff == 1) {
                soundPlayer.setMuted(true);
            }
            setProgress(15);
            setProgress(14);
            effects = new Effects(instance.display);
            if (configLoaded == 1 && vibrationOff == 1) {
                Effects.vibrationOff = true;
            }
            setProgress(17);
            setProgress(21);
            // The promotion is off unless its enabling property is exactly "true", and also when
            // none of the alternate text, alternate image or URL is given.
            if (!"true".equals(midlet.getAppProperty("gmg-enabled"))) {
                promoDisabled = true;
            }
            alterText = midlet.getAppProperty("gmg-alter-text");
            alterImage = midlet.getAppProperty("gmg-alter-image");
            promoUrl = midlet.getAppProperty("gmg-url");
            promoText = midlet.getAppProperty("gmg-text");
            promoImage = midlet.getAppProperty("gmg-image");
            if (alterText == null && alterImage == null && promoUrl == null) {
                promoDisabled = true;
            }
            if (promoUrl == null) {
                noPromoUrl = true;
            } else {
                // With a URL the promotion page has a yes (47) and no (48) option; changeScreen
                // selects index 1, the yes option, on entry.
                promoOptions = new byte[]{-1, 47, 48, -1};
            }
            setProgress(38);
            Gfx.loadBitmapFont("/font.png");
            Gfx.setBitmapFont(true);
            setProgress(42);
            textBuffer = new StringBuffer();
            strings = new Strings("/t");
            setProgress(49);
            // A saved language index is used only while it is inside the list of available
            // languages.
            if (configLoaded == 1 && languageIndex < Strings.count()) {
                Strings.select((String) Strings.list().elementAt(languageIndex));
            }
            okLabel = Strings.get("mok");
            Strings.get("mca");
            menuLabel = Strings.get("m");
            yesLabel = Strings.get("yes");
            noLabel = Strings.get("no");
            setProgress(56);
            setProgress(59);
            // The first credit image is loaded here so finishSplash can choose between the credits
            // and the sound question.
            creditIndex = 1;
            creditImage = Gfx.loadImage("/cm" + creditIndex);
            setProgress(70);
            setProgress(63);
            menuMusic = soundPlayer.load("/menuMusic.mid");
            GameMenu.initMenu();
            menuButtonImage = Gfx.loadImage("/mb.png");
            setProgress(100);
            System.gc();
            // Set last, so the one-second splash hold counts from the end of loading.
            splashStart = System.currentTimeMillis();
            resumeMusic = 1;
            frameCount = 0;
            initialized = 1;
        }
        // Each iteration handles at most one pending key, advances game timers only while playing
        // and unpaused, paints, and sleeps for the rest of frameDelay; with frameDelay 80 and 30
        // ms of work it sleeps 50 ms, and work over 80 ms gives no sleep.
        while (exiting == 0) {
            long frameStart = System.currentTimeMillis();
            processInput();
            if (state == 2 && paused == 0) {
                GameMenu.updateTimers();
            }
            paint(bufferGraphics);
            long elapsed;
            if ((elapsed = System.currentTimeMillis() - frameStart) < frameDelay) {
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (Exception ex) {
                }
            }
        }
        // exiting is set by a soft-right press on the splash, by a key in state 5 or by painting
        // state 5.
        stopMusic();
        saveConfig();
        try {
            midlet.destroyApp(false);
        } catch (Exception ex) {
        }
    }

    /**
     * Handles the pending key only when no paint is running and nothing else is handling input;
     * otherwise the key stays pending for a later call. busy is set during handling so a system
     * repaint does not draw a half-changed screen.
     */
    private static void processInput() {
        int nextState = -1;
        if (key != 0 && painting != 1 && !busy) {
            int keyCode = key;
            key = 0;
            busy = true;
            // In the game and help screens a key press starts the soft-key slide-out countdown if
            // it is not already running.
            if ((state == 2 || state == 3) && keyHideStart == 0L) {
                keyHideStart = System.currentTimeMillis();
            }
            switch (state) {
                case 0:
                    if (GameKeys.isSoftRight(keyCode)) {
                        stopMusic();
                        exiting = 1;
                        break;
                    }
                    if (initialized == 1) {
                        finishSplash();
                    }
                    break;
                case 1:
                    // Moves the selection or, on fire, switches to the selected item's code.
                    navigateMenu(keyCode, menuItems, 0);
                    break;
                case 2:
                    // Soft right pauses; pauseGame itself switches to the menu and returns -1.
                    if (GameKeys.isSoftRight(keyCode)) {
                        int pauseState;
                        if ((pauseState = pauseGame()) != -1) {
                            changeScreen(pauseState);
                        }
                        break;
                    }
                    GameMenu.handleInput(keyCode);
                    break;
                case 3:
                    // Up and down scroll one line, left and right one page, and fire or soft right
                    // return to the menu.
                    if (GameKeys.isUp(keyCode)) {
                        scroller.scroll(-1);
                        break;
                    }
                    if (GameKeys.isDown(keyCode)) {
                        scroller.scroll(1);
                        break;
                    }
                    if (GameKeys.isLeft(keyCode)) {
                        scroller.pageUp();
                        break;
                    }
                    if (GameKeys.isRight(keyCode)) {
                        scroller.pageDown();
                        break;
                    }
                    if (!GameKeys.isFire(keyCode) && !GameKeys.isSoftRight(keyCode)) {
                        break;
                    }
                    scroller.reset();
                    changeScreen(1);
                    break;
                case 5:
                    // Ends the loop in run; it returns before busy is cleared, so paint draws
                    // nothing more.
                    exiting = 1;
                    return;
                case 11:
                    nextCredit();
                    break;
                case 16:
                    // Soft right or fire answers yes and turns sound on, soft left answers no and
                    // mutes; both go to the menu, other keys are ignored.
                    if (!GameKeys.isSoftRight(keyCode) && !GameKeys.isFire(keyCode)) {
                        if (!GameKeys.isSoftLeft(keyCode)) {
                            break;
                        }
                        soundOff = 1;
                        soundPlayer.setMuted(true);
                    } else {
                        soundOff = 0;
                        soundPlayer.setMuted(false);
                    }
                    scroller.reset();
                    changeScreen(1);
                    break;
                case 17:
                    // Soft right confirms exit; soft left returns to the menu with the resume
                    // entry selected after a game has started, else the first entry.
                    if (GameKeys.isSoftRight(keyCode)) {
                        nextState = 5;
                        break;
                    }
                    if (GameKeys.isSoftLeft(keyCode)) {
                        menuScroll = 0;
                        if (gameStarted == 1) {
                            selectedIndex = 1;
                        } else {
                            selectedIndex = 2;
                        }
                        nextState = 1;
                    }
                    break;
                case 46:
                case 49:
                    // On the link page fire or soft left acts on the selection, 48 going back to
                    // the menu and 47 opening the link, while other keys move the selection;
                    // without a URL only fire leaves the page.
                    if (state == 46) {
                        if (!GameKeys.isSoftLeft(keyCode) && !GameKeys.isFire(keyCode)) {
                            if (!noPromoUrl) {
                                navigateMenu(keyCode, promoOptions, 0);
                            }
                            break;
                        }
                        if (!noPromoUrl) {
                            if (promoOptions[selectedIndex] == 48) {
                                selectedIndex = 2;
                                scroller.reset();
                                promoPicture = null;
                                changeScreen(1);
                                break;
                            }
                            if (promoOptions[selectedIndex] == 47) {
                                openPromoUrl();
                            }
                            break;
                        }
                        if (GameKeys.isFire(keyCode)) {
                            selectedIndex = 2;
                            scroller.reset();
                            promoPicture = null;
                            changeScreen(1);
                        }
                        break;
                    }
                    // On the alternate page only fire leaves, back to the menu with its first
                    // entry selected and the picture released.
                    if (state == 49 && GameKeys.isFire(keyCode)) {
                        selectedIndex = 2;
                        scroller.reset();
                        promoPicture = null;
                        changeScreen(1);
                    }
                    break;
                default:
                    // GameMenu decides the next screen for all other states; -1 keeps the current
                    // one.
                    nextState = GameMenu.processKey(keyCode, state);
                    break;
            }
            if (nextState > -1) {
                changeScreen(nextState);
            }
            busy = false;
            // Outside the game, held key state is cleared after each handled key so it does not
            // carry into the next screen.
            if (state != 2) {
                GameKeys.keyState = 0;
            }
        }
    }

    /**
     * Keeps progress rising and capped at 100, and forces an immediate repaint so the bar updates
     * while run is blocked in loading; for example 120 becomes 100, and 40 after 42 is ignored.
     */
    static void setProgress(int value) {
        if (value <= progress) {
            return;
        }
        if (value > 100) {
            progress = 100;
        } else {
            progress = value;
        }
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Switches the screen to screenId and prepares it: resets soft keys, builds menus, starts or
     * resumes play, and loads promotion content. Codes 10 and 15 only toggle sound or vibration,
     * save settings and return without changing the screen. A target that enters play forces state
     * 2 at the end. Calling it with the current state does nothing.
     */
    private static void changeScreen(int screenId) {
        // Cleared on each call and set below only when the target enters play.
        enterGame = 0;
        startNewGame = 0;
        if (state == screenId) {
            return;
        }
        // Remembers where the switch came from, except for the toggles, which are not real
        // screens.
        if (previousState != state && screenId != 10 && screenId != 15) {
            previousState = state;
            savedSelection = selectedIndex;
        }
        // Returning to the menu from a state above 50, or from a state above 4 before any game has
        // started, restores the saved menu selection.
        if (state > 50 && screenId == 1) {
            selectedIndex = savedSelection;
        } else if (state > 4 && screenId == 1 && gameStarted == 0) {
            selectedIndex = savedSelection;
        }
        // 10 and 15 toggle sound and vibration without leaving the current screen
        if (screenId == 10) {
            // Turning sound on sets resumeMusic so the menu track restarts on the next frame;
            // turning it off stops the music at once. The choice is saved straight away.
            if (soundOff == 1) {
                soundOff = 0;
                soundPlayer.setMuted(false);
                resumeMusic = 1;
            } else {
                soundOff = 1;
                soundPlayer.setMuted(true);
                stopMusic();
                resumeMusic = 0;
            }
            saveConfig();
            return;
        }
        if (screenId == 15) {
            if (vibrationOff == 1) {
                vibrationOff = 0;
                Effects.vibrationOff = false;
            } else {
                vibrationOff = 1;
                Effects.vibrationOff = true;
            }
            saveConfig();
            return;
        }
        try {
            // Each real screen change blocks the calling thread for 100 ms.
            Thread.sleep(100L);
        } catch (Exception ex) {
        }
        // Both soft keys are cleared; the new screen's keys come from the branches below or from
        // updateSoftKeys.
        clearSoftKey(0);
        clearSoftKey(1);
        rightKeyFixed = 0;
        // Code 2 from the main menu starts a new game.
        if (screenId == 2 && state == 1) {
            enterGame = 1;
            startNewGame = 1;
        } else if (screenId == 5) {
            stopMusic();
        } else if (screenId != 16 && screenId != 17) {
            if (screenId == 1) {
                initMenu();
            } else if (screenId == 4) {
                stopMusic();
                enterGame = 2;
            } else if (screenId == 46) {
                // The promotion page item height is the taller button image, or the font height
                // when no button image is loaded.
                promoStartTime = System.currentTimeMillis();
                int itemHeight;
                if (buttonImage != null) {
                    itemHeight = buttonImage.getHeight();
                    int selectedHeight;
                    if (buttonSelectedImage != null && (selectedHeight = buttonSelectedImage.getHeight()) > itemHeight) {
                        itemHeight = selectedHeight;
                    }
                } else {
                    itemHeight = Gfx.fontHeight(defaultFont);
                }
                // The picture is loaded only once per visit: the promotion image with a URL, the
                // alternate image without.
                if (promoPicture == null) {
                    if (!noPromoUrl) {
                        if (promoImage != null) {
                            promoPicture = Gfx.loadImage(promoImage);
                        }
                    } else if (alterImage != null) {
                        promoPicture = Gfx.loadImage(alterImage);
                    }
                }
                // With a URL but neither text nor image there is nothing to show, so the link is
                // opened directly.
                if (!noPromoUrl && promoText == null && promoImage == null) {
                    openPromoUrl();
                    return;
                }
                // Text is reread from the app properties on every visit; the literal "true"
                // selects the built-in localized text, anything else is decoded with
                // Gfx.decodeText. The text area starts below the picture plus one item height and
                // stops three and a half item heights above the bottom with a menu, or one item
                // height without.
                if (noPromoUrl && alterText != null || !noPromoUrl && promoText != null) {
                    scroller.reset();
                    if (!noPromoUrl) {
                        promoText = midlet.getAppProperty("gmg-text");
                        if ("true".equals(promoText)) {
                            promoText = Strings.get("gmt");
                        } else {
                            promoText = Gfx.decodeText(promoText);
                        }
                        scroller.addText(promoText);
                    } else {
                        alterText = midlet.getAppProperty("gmg-alter-text");
                        if ("true".equals(alterText)) {
                            alterText = Strings.get("gma");
                        } else {
                            alterText = Gfx.decodeText(alterText);
                        }
                        scroller.addText(alterText);
                    }
                    scroller.setBounds(8, promoPicture == null ? 0 : promoPicture.getHeight() + itemHeight, screenWidth - 8,
                            screenHeight - (!noPromoUrl ? itemHeight * 7 / 2 : itemHeight), 0);
                }
                // Index 1 of promoOptions is the yes option.
                selectedIndex = 1;
            } else if (screenId == 49) {
                // The alternate page, used after the link could not be opened, puts its text 5
                // pixels below the picture.
                promoStartTime = System.currentTimeMillis();
                if (alterImage != null) {
                    promoPicture = Gfx.loadImage(alterImage);
                }
                scroller.reset();
                alterText = midlet.getAppProperty("gmg-alter-text");
                if ("true".equals(alterText)) {
                    alterText = Strings.get("gma");
                } else {
                    alterText = Gfx.decodeText(alterText);
                }
                scroller.addText(alterText);
                scroller.setBounds(8, promoPicture == null ? 0 : promoPicture.getHeight() + 5, screenWidth - 8, screenHeight - 5, 0);
            } else if (screenId != 3 && screenId != 11) {
                if (state == 1) {
                    savedSelection = selectedIndex;
                }
                if ((screenId = GameMenu.translateAction(screenId)) == 2) {
                    enterGame = 1;
                    startNewGame = 1;
                }
            }
        } else {
            // The sound and exit questions get yes on the right (fixed against updateSoftKeys) and
            // no on the left, with their question laid out in the scroller.
            setSoftKey(Strings.get("yes"), 1, null);
            setSoftKey(Strings.get("no"), 0, null);
            scroller.reset();
            if (screenId == 16) {
                scroller.addText(Strings.get("qso"));
            } else {
                scroller.addText(Strings.get("qex"));
            }
            Gfx.layoutText(scroller, screenWidth, screenHeight);
        }
        if (previousState != state && screenId != 10 && screenId != 15) {
            previousState = state;
            savedSelection = selectedIndex;
        }
        state = screenId;
        updateSoftKeys();
        repaintAll = true;
        // The new screen shows its soft keys fully, with no countdown running.
        keyHideStart = 0L;
        keyHideOffset = 0;
        textDirty = 1;
        // Entering play drops the menu images so they can be collected, forces state 2, unpauses,
        // and for a new game starts level 0 and sets gameStarted so the menu offers resume.
        if (enterGame > 0) {
            menuBackground = null;
            buttonImage = null;
            buttonSelectedImage = null;
            System.gc();
            if (enterGame == 2) {
                GameMenu.resumeMinigame();
            }
            enterGame = 0;
            frameDelay = GameMenu.frameDelay;
            state = 2;
            updateSoftKeys();
            paused = 0;
            if (startNewGame == 1) {
                startNewGame = 0;
                stopMusic();
                GameMenu.beginLevel(0);
                paused = 0;
                gameStarted = 1;
            }
        }
        System.gc();
    }

    /**
     * Pauses the game once and moves to the menu with the resume entry selected. During a paint
     * the switch is deferred through pendingPause and done by paint after the frame. It returns -1
     * on every path.
     */
    private static int pauseGame() {
        if (paused == 0) {
            paused = 1;
            if (painting == 1) {
                pendingPause = 1;
                return -1;
            }
            GameMenu.resetToMenu();
            selectedIndex = 1;
            changeScreen(1);
        }
        return -1;
    }

    /**
     * Returns to a menu with no game in progress, so the resume entry is hidden; the menu is
     * rebuilt and the given selection replaces the default of 2 before changeScreen runs.
     */
    static void showMenu(int screenId, int selection) {
        clearSoftKey(0);
        clearSoftKey(1);
        gameStarted = 0;
        selectedIndex = 2;
        initMenu();
        if (selectedIndex > -1) {
            selectedIndex = selection;
        }
        changeScreen(screenId);
    }

    /**
     * Reads the soft-key font metrics, now that loading has finished, then shows the credits if
     * the first credit image loaded, else the sound question; the splash image is released.
     */
    private static void finishSplash() {
        spaceWidth = Gfx.charWidth(font, ' ');
        fontHeight = Gfx.fontHeight(font);
        if (creditImage != null) {
            creditStart = 0L;
            changeScreen(11);
        } else {
            changeScreen(16);
        }
        splashImage = null;
        System.gc();
    }

    /**
     * Before creditIndex reaches 3 it restarts the timer and requests a repaint of the preloaded
     * image; after that it goes to the sound question and releases the image.
     */
    private static void nextCredit() {
        if (creditIndex < 3) {
            creditStart = 0L;
            repaintAll = true;
            return;
        }
        changeScreen(16);
        creditImage = null;
        System.gc();
    }

    private static void updatePromoScroll() {
        // waits two seconds, then scrolls one line per second and starts over at the end
        if (System.currentTimeMillis() - promoStartTime > 2000L) {
            if (System.currentTimeMillis() - promoScrollTime > 1000L) {
                // At the end of the text the scroll jumps back to the first line and the
                // two-second hold starts over.
                if (scroller.isAtEnd()) {
                    scroller.scrollLine = 0;
                    promoStartTime = System.currentTimeMillis();
                } else {
                    scroller.scroll(1);
                }
                promoScrollTime = System.currentTimeMillis();
            }
        } else {
            promoScrollTime = System.currentTimeMillis();
        }
    }

    /**
     * Draws the alternate promotion page: the picture is centred horizontally, 5 pixels from the
     * top when there is alternate text, otherwise centred vertically, with the scrolling text
     * below it.
     */
    private static void drawPromo(Graphics g) {
        updatePromoScroll();
        Gfx.setColor(g, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        Gfx.fillRect(g, 0, 0, screenWidth, screenHeight);
        if (promoPicture != null) {
            Gfx.drawImage(g, promoPicture, (screenWidth - promoPicture.getWidth()) / 2, alterText != null ? 5 : (screenHeight - promoPicture.getHeight()) / 2, 0);
        }
        if (alterText != null) {
            Gfx.setColor(g, 0);
            scroller.drawText(g, true, true);
        }
    }

    /**
     * Saves settings, then asks the platform to open the decoded, trimmed promotion URL and moves
     * to the exit screen. If the request throws, it shows the alternate page when alternate
     * content exists, else returns to the menu.
     */
    private static void openPromoUrl() {
        try {
            saveConfig();
            midlet.platformRequest(Gfx.decodeText(promoUrl).trim());
        } catch (Exception ex) {
            if (alterImage == null && alterText == null) {
                selectedIndex = 2;
                scroller.reset();
                promoPicture = null;
                changeScreen(1);
                return;
            }
            changeScreen(49);
            return;
        }
        promoPicture = null;
        changeScreen(5);
    }

    /**
     * Rebuilds the main menu items, counts the shown ones and loads the menu images once. For
     * example, before a game with the promotion enabled, eight codes are non-negative, the resume
     * code 4 is hidden and seven are counted; with the promotion disabled, six.
     */
    private static void initMenu() {
        clearSoftKey(0);
        clearSoftKey(1);
        glowCharWidth = Math.max(Gfx.charWidth(defaultFont, ' '), Gfx.charWidth(defaultFont, ' '));
        // Coming from the game or the splash, the menu track is asked to start.
        if (state == 2 || state < 1) {
            resumeMusic = 1;
        }
        if (menuBackground == null) {
            menuBackground = Gfx.loadImage("/menuBackgroundTile");
        }
        menuItems = new byte[]{-1, 4, 75, 80, 70, 85, 87, -1, 46, 17, -1};
        visibleItemCount = 0;
        for (int i = 0; i < menuItems.length; i++) {
            if (menuItems[i] >= 0 && (menuItems[i] != 4 || gameStarted != 0) && (menuItems[i] != 46 || !promoDisabled)) {
                visibleItemCount++;
            }
        }
        if (buttonImage == null) {
            buttonImage = Gfx.loadImage("/buttonUnselected");
        }
        if (buttonSelectedImage == null) {
            buttonSelectedImage = Gfx.loadImage("/buttonSelected");
        }
    }

    /**
     * Draws a vertical list of items centred in the given area, using button images when loaded.
     * Items are removed until they fit; for 136 pixels of height, 30-pixel items and 7 per page, 4
     * fit, spaced (136 - 120) / 3 = 5 pixels, and the block starts at y + (136 - 135) / 2 = y.
     * When fewer than itemsPerPage fit, the shown window follows the selection.
     */
    static void drawMenu(Graphics g, byte[] items, int x, int y, int menuWidth, int menuHeight,
            int textColor, int currentTextColor, int selectedColor, int itemsPerPage) {
        int availableHeight;
        if (menuHeight == 0) {
            availableHeight = screenHeight - y;
        } else {
            availableHeight = menuHeight;
        }
        int itemHeight;
        if (buttonImage != null) {
            itemHeight = buttonImage.getHeight();
            int selectedHeight;
            if ((selectedHeight = buttonSelectedImage.getHeight()) > itemHeight) {
                itemHeight = selectedHeight;
            }
        } else {
            // Without button images the item height is the height of the font currently set on g.
            itemHeight = Gfx.fontHeight(Gfx.getFont(g));
        }
        int visibleItems;
        for (visibleItems = itemsPerPage; visibleItems * itemHeight > availableHeight; visibleItems--) {
        }
        int itemSpacing = visibleItems != 1 ? (availableHeight - visibleItems * itemHeight) / (visibleItems - 1) : 0;
        int top = y + (availableHeight - (visibleItems * itemHeight + (visibleItems - 1) * itemSpacing)) / 2;
        int itemsBelow = 0;
        int itemIndex = 0;
        // when not all items fit, the visible window is centred on the selected item
        if (visibleItems == 1) {
            itemIndex = selectedIndex - 1;
        } else if (visibleItems != itemsPerPage) {
            // Counts shown entries below the selection; when fewer than half the rows are left
            // below, extra rows go above. For 4 rows with 1 entry below, extraAbove is 2 - 1 = 1
            // and itemsAbove is 1 + 1 = 2, so the window shows two entries above the selection,
            // the selection and one below.
            for (int i = selectedIndex + 1; i < items.length; i++) {
                if (items[i] >= 0 && (items[i] != 4 || gameStarted != 0) && (items[i] != 46 || !promoDisabled)) {
                    itemsBelow++;
                }
            }
            int extraAbove;
            if (itemsBelow < visibleItems - visibleItems / 2) {
                extraAbove = visibleItems / 2 - itemsBelow;
            } else {
                extraAbove = 0;
            }
            int itemsAbove = extraAbove + (visibleItems - visibleItems / 2 - 1);
            // Walks up over shown entries from the selection, counting down itemsAbove; the entry
            // where it reaches 0 is the first one drawn. If the walk reaches the start first,
            // itemIndex stays 0 and drawing starts after the leading separator.
            for (int i = selectedIndex; i >= 0; i--) {
                if (items[i] >= 0 && (items[i] != 4 || gameStarted != 0) && (items[i] != 46 || !promoDisabled)) {
                    if (itemsAbove == 0) {
                        itemIndex = i - 1;
                        break;
                    }
                    itemsAbove--;
                }
            }
        }
        if (state != 46 && state != 49) {
            GameMenu.drawTitleScreen(g);
        }
        for (int row = 0; row < visibleItems; row++) {
            // Skips separators and the entries hidden before a game has started or while the
            // promotion is disabled.
            do {
                itemIndex++;
            } while (items[itemIndex] < 0 || items[itemIndex] == 4 && gameStarted == 0 || items[itemIndex] == 46 && promoDisabled);
            Image image = buttonImage;
            int color;
            if (itemIndex == selectedIndex) {
                color = selectedColor;
                image = buttonSelectedImage;
            } else {
                color = 0;
            }
            int rowY = top + row * (itemSpacing + itemHeight);
            if (image != null) {
                int buttonX = x + (menuWidth - image.getWidth()) / 2;
                String label = getItem(items[itemIndex]);
                int buttonWidth = image.getWidth();
                int buttonHeight = itemHeight;
                if (buttonHeight <= 0) {
                    buttonHeight = image.getHeight();
                }
                g.setClip(buttonX, rowY, buttonWidth, buttonHeight);
                Gfx.drawImage(g, image, buttonX, rowY, 0);
                Gfx.setFont(g, defaultFont);
                Gfx.setColor(g, color);
                g.setClip(0, 0, screenWidth, screenHeight);
                Gfx.drawString(g, label, buttonX + buttonWidth / 2, rowY + buttonHeight / 2, 135);
            } else {
                Gfx.setFont(g, defaultFont);
                Gfx.setColor(g, color);
                Gfx.drawString(g, getItem(items[itemIndex]), x + menuWidth / 2, rowY, 133);
            }
            // The selected label gets one glow character on each side; each draw shifts them one
            // pixel toward the label, wrapping after glowCharWidth pixels, and steps the colours
            // so the left character uses glowPhase + 1 and the right one glowPhase, for example
            // colours 8 and 7 when glowPhase is 7.
            if (itemIndex == selectedIndex) {
                // animated glow characters on both sides of the selected label
                String label = getItem(items[itemIndex]);
                int[] colors = glowColors;
                if (glowCharWidth == 0) {
                    glowCharWidth = Math.max(Gfx.charWidth(defaultFont, ' '), Gfx.charWidth(defaultFont, ' '));
                }
                glowX = (menuWidth - Gfx.stringWidth(Gfx.getFont(g), label)) / 2 + x;
                glowPhase = ++glowPhase % colors.length;
                if (--glowOffset < 0) {
                    glowOffset = glowCharWidth - 1;
                }
                int leftColor = glowPhase;
                int rightColor;
                for (rightColor = glowPhase + 1; rightColor >= colors.length; rightColor -= colors.length) {
                }
                int leftX = glowX + glowOffset - 10 - glowCharWidth;
                int rightX = glowX - glowOffset + 10 - glowCharWidth + Gfx.stringWidth(Gfx.getFont(g), label) + 1 * glowCharWidth;
                for (int n = 0; n < 1; n++) {
                    leftColor++;
                    leftColor %= colors.length;
                    if (--rightColor < 0) {
                        rightColor = colors.length - 1;
                    }
                    int offset = 0 * glowCharWidth;
                    Gfx.setColor(g, colors[leftColor]);
                    Gfx.drawChar(g, ' ', offset + leftX, rowY, 0);
                    Gfx.setColor(g, colors[rightColor]);
                    Gfx.drawChar(g, ' ', rightX + offset, rowY, 0);
                }
            }
        }
        // After a navigation step the first draw keeps repaintAll set; later draws clear it.
        if (keepRepaint == 1) {
            keepRepaint = 0;
            return;
        }
        repaintAll = false;
    }

    /**
     * Up and down move selectedIndex over separators, over the resume entry hidden in the main
     * menu before a game starts, and over a disabled promotion entry, wrapping at the ends; fire
     * switches to the selected code. Both item arrays start and end with -1, which the wrap
     * depends on: stepping onto the last entry resets the index to 0 and the loop moves on from
     * there.
     */
    static void navigateMenu(int keyCode, byte[] items, int flags) {
        keepRepaint = 1;
        if (GameKeys.isDown(keyCode)) {
            while (items[++selectedIndex] < 0 || state == 1 && items[selectedIndex] == 4 && gameStarted == 0 || menuItems[selectedIndex] == 46 && promoDisabled) {
                if (selectedIndex == items.length - 1) {
                    selectedIndex = 0;
                }
            }
            return;
        }
        if (GameKeys.isUp(keyCode)) {
            while (items[--selectedIndex] < 0 || state == 1 && items[selectedIndex] == 4 && gameStarted == 0 || menuItems[selectedIndex] == 46 && promoDisabled) {
                if (selectedIndex == 0) {
                    selectedIndex = items.length - 1;
                }
            }
            return;
        }
        if (GameKeys.isFire(keyCode)) {
            changeScreen(items[selectedIndex]);
        }
    }

    /**
     * Maps an item code to its label for the current screen. Codes not handled here are passed to
     * GameMenu.stateLabel.
     */
    private static String getItem(int itemType) {
        if (state == 1) {
            if (itemType == -1) {
                return "n/a";
            }
            // Before a game starts the resume entry is hidden; asking for its label also resets
            // the selection to 2.
            if (itemType == 4) {
                if (gameStarted == 1) {
                    return Strings.get("mre");
                }
                selectedIndex = 2;
                return "";
            }
            if (itemType == 2) {
                return Strings.get("mst");
            }
            if (itemType == 3) {
                return Strings.get("mhe");
            }
            // The sound and vibration labels append the localized on or off to the item name.
            if (itemType == 10) {
                textBuffer.setLength(0);
                textBuffer.append(Strings.get("mso"));
                textBuffer.append(" ");
                return textBuffer.append(soundOff == 1 ? Strings.get("off") : Strings.get("on")).toString();
            }
            if (itemType == 15) {
                textBuffer.setLength(0);
                textBuffer.append(Strings.get("mvi"));
                textBuffer.append(" ");
                textBuffer.append(vibrationOff == 1 ? Strings.get("off") : Strings.get("on"));
                return textBuffer.toString();
            }
            if (itemType == -1) {
                return Strings.get("msc");
            }
            // The promotion entry's label comes from its app property, decoded, when that is
            // non-empty, else from the built-in strings.
            if (itemType == 46) {
                String appProperty;
                if ((appProperty = midlet.getAppProperty("gmg-option")) != null && appProperty.length() > 0) {
                    return Gfx.decodeText(appProperty);
                }
                return Strings.get("gmg");
            }
            // Codes 5 and 17 share the quit label; remaining codes are labelled by GameMenu.
            if (itemType != 5 && itemType != 17) {
                return GameMenu.stateLabel(itemType, state);
            }
            return Strings.get("mqu");
        }
        // On the promotion page code 47 is the yes option and any other code is labelled as the no
        // option, both overridable by app properties.
        if (state == 46) {
            if (itemType == 47) {
                String appProperty;
                if ((appProperty = midlet.getAppProperty("gmg-option-yes")) != null && appProperty.length() > 0) {
                    return Gfx.decodeText(appProperty);
                }
                return Strings.get("yes");
            }
            String appProperty;
            if ((appProperty = midlet.getAppProperty("gmg-option-no")) != null && appProperty.length() > 0) {
                return Gfx.decodeText(appProperty);
            }
            return Strings.get("no");
        }
        return GameMenu.stateLabel(itemType, state);
    }

    /**
     * Tiles the image over the screen, limited to the current clip. When the screen size is not a
     * multiple of the tile size, the grid is shifted back by half the overhang so it is centred;
     * for a 240-pixel width and 64-pixel tiles the rest is 48, tiles start at x = (48 - 64) / 2 =
     * -8 and fall at -8, 56, 120 and 184. Tiles wholly left of or above the clip are skipped.
     */
    private static void tileImage(Graphics g, Image image, int x, int y, int columns, int rows) {
        int tileWidth = image.getWidth();
        int tileHeight = image.getHeight();
        int restX;
        if ((restX = screenWidth % tileWidth) != 0) {
            x = (restX - tileWidth) / 2;
        }
        int restY;
        if ((restY = screenHeight % tileHeight) != 0) {
            y = (restY - tileHeight) / 2;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipRight = clipX + g.getClipWidth();
        int clipBottom = clipY + g.getClipHeight();
        if (clipX > 0 && clipX > x) {
            x += (clipX - x) / tileWidth * tileWidth;
        }
        if (clipY > 0 && clipY > y) {
            y += (clipY - y) / tileHeight * tileHeight;
        }
        for (int tileX = x; tileX < clipRight && tileX < screenWidth; tileX += tileWidth) {
            for (int tileY = y; tileY < clipBottom && tileY < screenHeight; tileY += tileHeight) {
                Gfx.drawImage(g, image, tileX, tileY, 0);
            }
        }
    }

    /**
     * Reads the Cfg record: a flag byte (non-zero means valid), the language index as an int, the
     * sound and vibration bytes, then GameMenu's progress data. It returns 1 only when everything
     * was read; a missing record gives 0, and a read error leaves the fields read so far and also
     * gives 0.
     */
    private static int loadConfig() {
        int loaded = 0;
        byte[] record;
        if ((record = Gfx.readRecord("Cfg")) == null) {
            return 0;
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            if (dataInputStream.readByte() != 0) {
                languageIndex = dataInputStream.readInt();
                soundOff = dataInputStream.readByte();
                vibrationOff = dataInputStream.readByte();
                GameMenu.loadProgress(dataInputStream);
                loaded = 1;
            }
        } catch (Exception ex) {
        }
        try {
            dataInputStream.close();
        } catch (Exception ex) {
        }
        try {
            byteArrayInputStream.close();
        } catch (Exception ex) {
        }
        return loaded;
    }

    /**
     * Writes the Cfg record in the layout loadConfig reads, with flag byte 1; any error is ignored
     * and leaves the stored record as it was.
     */
    static void saveConfig() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeByte(1);
            dataOutputStream.writeInt(languageIndex);
            dataOutputStream.writeByte(soundOff);
            dataOutputStream.writeByte(vibrationOff);
            GameMenu.saveProgress(dataOutputStream);
            Gfx.writeRecord("Cfg", byteArrayOutputStream.toByteArray());
            configLoaded = 1;
        } catch (Exception ex) {
        }
        try {
            dataOutputStream.close();
        } catch (Exception ex) {
        }
        try {
            byteArrayOutputStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Starts the track only when it differs from the current one and sound is on. The second
     * argument goes unused.
     */
    static void playMusic(int id, int unused) {
        if (currentMusic != id && soundPlayer != null) {
            if (soundOff == 0) {
                // currentMusic changes only when a track starts, so a request made while muted is
                // played later when sound is back on.
                currentMusic = id;
                soundPlayer.play(id, 0);
            }
        }
    }

    /**
     * Resetting currentMusic to -2 makes the next playMusic start its track even if it is the same
     * one.
     */
    static void stopMusic() {
        currentMusic = -2;
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
    }
}
