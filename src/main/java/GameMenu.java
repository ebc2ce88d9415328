/*
 * Drives the game's menus and the play screens around the GameBoard minigames, keeping all state
 * in static fields. initMenu loads the shared images, fonts and tables. processKey and
 * translateAction turn a key press or action in an integer menu state into the next state, and
 * drawState paints that state. Once enterMinigame starts a game, handleInput, updateTimers and
 * drawFrame run a mode machine kept as bits in screenMode: tutorial (8 or 32), countdown (64),
 * play (2 or 16), result (128) and category finish (256). Scores and stars live in three int
 * arrays that saveProgress and loadProgress write and read in a fixed order, and menu and play
 * images are loaded lazily and released when switching between the two.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so one menu and play state is shared by the whole program; setScreenSize
 * and then initMenu must run before any drawing or key handling, because they create the tables,
 * fonts, scroller reference and images the other methods read.
 */
public final class GameMenu {


	/**
	 * Requests a collection and then sleeps 50 ms so the collector has time to run; any exception
	 * from the sleep is ignored. Callers use it between releasing one set of images and loading
	 * the next, to lower peak memory.
	 */
	public static void collectGarbage() {
		System.gc();
		try {
			Thread.sleep(50);
		} catch (Exception ex) {
		}
	}

	/**
	 * Must come before initMenu, which copies these values into layoutWidth and layoutHeight and
	 * derives the fixed row positions in optionY from screenHeight.
	 */
	static void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * Loads what the menus need in a fixed order, reporting loading progress 70 at the start and
	 * 100 at the end. Images and the three progress arrays are only created while still null, so a
	 * repeated call keeps them and progress read earlier by loadProgress is not wiped. The key
	 * tables, fonts and tapsRequired are rebuilt on every call.
	 */
	static void initMenu() {
		effects = MainCanvas.effects;
		strings = MainCanvas.strings;
		scroller = MainCanvas.scroller;
		MainCanvas.setProgress(70);
		// Both music ids are kept for later: beginLevel and resumeMinigame play ingameMusicId, and
		// showMenu plays menuMusicId.
		ingameMusicId = MainCanvas.soundPlayer.load("/ingameMusic.mid");
		menuMusicId = MainCanvas.soundPlayer.load("/menuMusic.mid");
		// optionRow gives each of the 19 minigames its row (0 to 5) on a list page and optionGroup
		// its page (0 to 3), six to a page, so minigame 18 sits alone on page 3. Example: minigame
		// 13 is row 1 of page 2. drawMenuItem reads the row; the page decides which flag
		// setScreenFlags receives when the list reopens.
		optionRow = new int[]{0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5,
				0};
		optionGroup = new int[]{0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2,
				3};
		textBuffer = new StringBuffer();
		layoutHeight = screenHeight;
		layoutWidth = screenWidth;
		pendingAction = 0;
		scrollOffset = 0;
		logoHidden = false;
		// Also restarts the title-screen animation of the large mama image.
		resetMamaPosition();
		// The board instance is only kept in session; the reset that follows is a static call.
		session = new GameBoard();
		GameBoard.reset();
		// Centre y of the six list rows, 40 pixels apart inside a 240-pixel area centred
		// vertically. With screenHeight 320 the area starts at 40 and the rows sit at 60, 100,
		// 140, 180, 220 and 260. Built only once, so a later screen-size change does not move
		// them.
		if (optionY == null) {
			optionY = new int[]{(screenHeight - 240) / 2 + 20,
					(screenHeight - 240) / 2 + 60, (screenHeight - 240) / 2 + 100,
					(screenHeight - 240) / 2 + 140, (screenHeight - 240) / 2 + 180,
					(screenHeight - 240) / 2 + 220};
		}
		// Both menu image sets are loaded here because the first screens drawn are menus.
		loadSubmenuImages();
		loadImages();
		if (mamaBigImage == null) {
			mamaBigImage = Gfx.loadImage("/mamaBig.png");
		}
		if (mamaSmallImage == null) {
			mamaSmallImage = Gfx.loadImage("/mamaSmall.png");
		}
		if (actionBarsImage == null) {
			actionBarsImage = Gfx.loadImage("/actionbars.png");
		}
		if (countdownImage == null) {
			countdownImage = Gfx.loadImage("/countdown.png");
		}
		if (responseSignsImage == null) {
			responseSignsImage = Gfx.loadImage("/responseSigns.png");
		}
		if (keyIconsImage == null) {
			keyIconsImage = Gfx.loadImage("/keyIcons.png");
		}
		if (resultBackgroundImage == null) {
			resultBackgroundImage = Gfx.loadImage("/resultBackground_.png");
		}
		if (opinionsImage == null) {
			opinionsImage = Gfx.loadImage("/opinions.png");
		}
		if (starImage == null) {
			starImage = Gfx.loadImage("/star.png");
		}
		// Nineteen per-minigame entries and five per-category entries, the same counts that
		// loadProgress reads and saveProgress writes.
		if (minigameScores == null) {
			minigameScores = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0};
		}
		if (minigameStars == null) {
			minigameStars = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0};
		}
		if (categoryStars == null) {
			categoryStars = new int[]{0, 0, 0, 0, 0};
		}
		// Three string-key tables indexed by minigame number 0 to 18, where the key for minigame n
		// carries the number n + 1; drawState, drawMenuItem and stateLabel look their texts up
		// through them.
		minigameTitleKeys = new String[]{"minig1d", "minig2d", "minig3d", "minig4d",
				"minig5d", "minig6d", "minig7d", "minig8d", "minig9d", "minig10d",
				"minig11d", "minig12d", "minig13d", "minig14d", "minig15d",
				"minig16d", "minig17d", "minig18d", "minig19d"};
		minigameNameKeys = new String[]{"minig1", "minig2", "minig3", "minig4",
				"minig5", "minig6", "minig7", "minig8", "minig9", "minig10",
				"minig11", "minig12", "minig13", "minig14", "minig15", "minig16",
				"minig17", "minig18", "minig19"};
		minigameHelpKeys = new String[]{"minig1help", "minig2help", "minig3help",
				"minig4help", "minig5help", "minig6help", "minig7help", "minig8help",
				"minig9help", "minig10help", "minig11help", "minig12help",
				"minig13help", "minig14help", "minig15help", "minig16help",
				"minig17help", "minig18help", "minig19help"};
		currentMinigame = 0;
		// needsRedraw makes the next drawTextBox call reload its text into the shared scroller.
		needsRedraw = true;
		fontMain = Gfx.loadFont("/font.png");
		fontSmall = Gfx.loadFont("/font_small_black.png");
		fontInverted = Gfx.loadFont("/fontInverted.png");
		Gfx.setFont(fontMain);
		// Number of counted presses a tutorial needs before the countdown starts, per minigame.
		// Each value equals the number of pages tutorialText has for that minigame, e.g. 5 for
		// minigame 18 (pages 0 to 4) and 1 for minigame 10.
		tapsRequired = new int[]{3, 3, 3, 4, 2, 2, 3, 3, 3, 2, 1, 2, 3, 3, 3, 2,
				4, 4, 5};
		collectGarbage();
		MainCanvas.setProgress(100);
	}

	/**
	 * Prepares a level start: clears the idle counter, marks the intro as seen, starts the in-game
	 * music and clears resultPrepared so the next finish screen recomputes its badge. Collections
	 * are requested before and after starting the music, and keyState is zeroed so a press held
	 * over from the menu does not reach the level.
	 */
	static void beginLevel(int level) {
		idleTicks = 0;
		if (introDone == 0) {
			introDone = 1;
		}
		int index = 0;
		collectGarbage();
		MainCanvas.playMusic(ingameMusicId, 0);
		resultPrepared = false;
		collectGarbage();
		GameKeys.keyState = 0;
	}

	/**
	 * Leaves play for the menu without forgetting the minigame: level images are freed, both menu
	 * image sets reloaded, and currentMinigame is copied into storedMinigame for resumeMinigame.
	 * Music is stopped but menu music is not started here. Always returns -1.
	 */
	static int resetToMenu() {
		MainCanvas.stopMusic();
		GameBoard.freeImages();
		loadImages();
		loadSubmenuImages();
		MainCanvas.selectedIndex = 1;
		resetMamaPosition();
		storedMinigame = currentMinigame;
		return -1;
	}

	/**
	 * Reverses resetToMenu: restores the stored minigame, drops the menu images, reloads the level
	 * and smoke images and restarts the in-game music. Keys are cleared so the press that resumed
	 * play does not act on the level.
	 */
	static void resumeMinigame() {
		GameKeys.keyState = 0;
		MainCanvas.playMusic(ingameMusicId, 0);
		needsRedraw = true;
		// On the result screen the box animation restarts; when that result closed a category run
		// with redirectPending set, play goes straight on to the finish screen (mode 256).
		if ((screenMode & 128) != 0) {
			animTicks = 0;
			if ((savedMode & 2) != 0 && redirectPending) {
				screenMode = 256;
				animTicks = 0;
			}
		}
		// Restored before loadLevelImages, which picks its images by this index.
		currentMinigame = storedMinigame;
		unloadSubmenuImages();
		unloadImages();
		GameBoard.loadLevelImages(currentMinigame);
		GameBoard.loadSmokeImage();
	}

	/**
	 * Menu images are reloaded after GameBoard.freeImages and a collection, so in-game memory is freed
	 * before the menu graphics come back.
	 */
	private static void showMenu(int screen, int selection) {
		MainCanvas.stopMusic();
		MainCanvas.playMusic(menuMusicId, 0);
		GameBoard.freeImages();
		collectGarbage();
		loadImages();
		loadSubmenuImages();
		MainCanvas.showMenu(screen, selection);
	}

	private static void enterMinigame(boolean reset) {
		// Bit 0x10000000 is set for every minigame and makes drawFrameRect paint the black bars
		// and the minigame's sky. Each case adds an identifying bit 1 << n for minigame n and at
		// most one background bit from 0x400000 to 0x8000000; minigames 4 and 5 also get bit 2 or
		// 4, which makes drawFrameRect draw an extra centred picture. Example: minigame 4 ends
		// with 0x10000000 | 0x10 | 0x400000 | 2.
		backgroundFlags = 268435456L;
		switch (currentMinigame) {
			case 0:
				backgroundFlags = (backgroundFlags |= 1L) | 0x1000000L;
				break;
			case 1:
				backgroundFlags = (backgroundFlags |= 2L) | 0x400000L;
				break;
			case 2:
				backgroundFlags |= 4L;
				break;
			case 3:
				backgroundFlags = (backgroundFlags |= 8L) | 0x8000000L;
				break;
			case 4:
				backgroundFlags = (backgroundFlags = (backgroundFlags |= 0x10L) | 0x400000L) | 2L;
				break;
			case 5:
				backgroundFlags = (backgroundFlags = (backgroundFlags |= 0x20L) | 0x800000L) | 4L;
				break;
			case 6:
				backgroundFlags = (backgroundFlags |= 0x40L) | 0x400000L;
				break;
			case 7:
				backgroundFlags = (backgroundFlags |= 0x80L) | 0x2000000L;
				break;
			case 8:
				backgroundFlags = (backgroundFlags |= 0x100L) | 0x2000000L;
				break;
			case 9:
				backgroundFlags = (backgroundFlags |= 0x200L) | 0x8000000L;
				break;
			case 10:
				backgroundFlags |= 0x400L;
				break;
			case 11:
				backgroundFlags = (backgroundFlags |= 0x800L) | 0x400000L;
				break;
			case 12:
				backgroundFlags = (backgroundFlags |= 0x1000L) | 0x4000000L;
				break;
			case 13:
				backgroundFlags = (backgroundFlags |= 0x2000L) | 0x8000000L;
				break;
			case 14:
				backgroundFlags = (backgroundFlags |= 0x4000L) | 0x400000L;
				break;
			case 15:
				backgroundFlags = (backgroundFlags |= 0x8000L) | 0x800000L;
				break;
			case 16:
				backgroundFlags |= 0x10000L;
				break;
			case 17:
				backgroundFlags = (backgroundFlags |= 0x20000L) | 0x8000000L;
				break;
			case 18:
				backgroundFlags = (backgroundFlags |= 0x40000L) | 0x800000L;
				break;
			default:
				break;
		}

		// Each new session starts at level 1, which also sets resetInput's note speed to 2. reset
		// is true from the category tab screen (state 122), giving tutorial mode 8, and false from
		// the minigame detail screen (state 121), giving mode 32; both modes count taps the same
		// way.
		retryCount = 0;
		if (reset) {
			screenMode = 8;
		} else {
			screenMode = 32;
		}

		lvFailed = false;
		resultPrepared = false;
		needsRedraw = true;
		tapCount = 0;
		scrollDelay = 0;
		elapsedTicks = 0;
		// Cleared first so only the image named by this minigame's background bit is loaded;
		// minigames 2, 10 and 16 set no background bit, keep it null, and drawFrameRect then
		// paints only the bars and sky for them.
		backgroundImage = null;
		// Menu images and the previous level's images are released before the background is
		// loaded, so menu and play graphics are not held at the same time.
		unloadSubmenuImages();
		unloadImages();
		GameBoard.freeImages();
		if ((backgroundFlags & 0x400000L) != 0L && backgroundImage == null) {
			backgroundImage = Gfx.loadImage("/background01.png");
		}
		if ((backgroundFlags & 0x800000L) != 0L && backgroundImage == null) {
			backgroundImage = Gfx.loadImage("/background02.png");
		}
		if ((backgroundFlags & 0x1000000L) != 0L && backgroundImage == null) {
			backgroundImage = Gfx.loadImage("/background03.png");
		}
		if (((backgroundFlags & 0x2000000L) != 0L ||
				(backgroundFlags & 0x4000000L) != 0L) && backgroundImage == null) {
			backgroundImage = Gfx.loadImage("/background04.png");
		}
		if ((backgroundFlags & 0x8000000L) != 0L && backgroundImage == null) {
			backgroundImage = Gfx.loadImage("/background05.png");
		}
		// pendingEffect is set twice because GameBoard.redraw may clear it; after the call the next
		// drawResultBox vibrates once.
		GameBoard.loadLevelImages(currentMinigame);
		// Clearing messageFlags removes any box, sign or key icon left from before; drawPlayScreen
		// sets the tutorial box bits again on the next frame.
		messageFlags = 0L;
		// The board stays busy through the tutorial and the countdown; updateTimers releases it
		// when the countdown reaches zero, and until then minigame 0's slider cannot be armed.
		GameBoard.setBusy(true);
		GameBoard.advance();
		badgeValue = 0;
		pendingEffect = true;
		GameBoard.redraw();
		pendingEffect = true;
	}

	/**
	 * Routes one key press by screenMode. Play modes 4, 2 and 16 hand the key to the slider
	 * handler when the board shows a slider, gauge or note track, then to GameBoard. Tutorial
	 * modes 32 and 8 count taps towards the countdown, the result mode 128 waits for a confirm,
	 * and the finish mode 256 returns to the category menu. While keyState bit 0x40000 is set, and
	 * during the countdown (64), keys are ignored.
	 */
	static void handleInput(int key) {
		if ((GameKeys.keyState & 0x40000) != 0) {
			return;
		}
		if ((screenMode & 4) != 0) {
			// In play the slider handler runs for any key and checks for a confirm itself.
			if (GameBoard.showsSliderBar() || GameBoard.showsGauge() || GameBoard.showsNoteTrack()) {
				handleSliderInput(key);
			}
			GameBoard.handleInput(key);
			return;
		}
		if ((screenMode & 2) != 0) {
			if (GameBoard.showsSliderBar() || GameBoard.showsGauge() || GameBoard.showsNoteTrack()) {
				handleSliderInput(key);
			}
			GameBoard.handleInput(key);
			return;
		}
		if ((screenMode & 64) == 0) {
			if ((screenMode & 16) != 0) {
				if (GameBoard.showsSliderBar() || GameBoard.showsGauge() || GameBoard.showsNoteTrack()) {
					handleSliderInput(key);
				}
				GameBoard.handleInput(key);
				return;
			}
			if ((screenMode & 32) != 0) {
				// In the tutorial the slider handler only sees a fresh confirm (no repeat), and
				// with the board still busy minigame 0's slider stays unarmed.
				if ((GameBoard.showsSliderBar() || GameBoard.showsGauge() || GameBoard.showsNoteTrack()) &&
						isConfirmPressed(key, false)) {
					handleSliderInput(key);
				}
				// Only key events with keyState bit 0x400 count as tutorial taps; any other key
				// goes to GameBoard and leaves tapCount unchanged.
				if ((GameKeys.keyState & 0x400) == 0) {
					GameBoard.handleInput(key);
					return;
				}
				// tapCount is also the page index given to tutorialText, so each counted tap shows
				// the next page; when it reaches tapsRequired, e.g. 3 for minigame 0, the
				// countdown starts.
				tapCount++;
				needsRedraw = true;
				if (tapCount != tapsRequired[currentMinigame]) {
					return;
				}
				// The countdown is three whole seconds, timed by updateTimers from
				// countdownStartMs. messageFlags is cleared so the tutorial box disappears, and
				// the board is advanced and redrawn with a vibration queued for the next result
				// box.
				screenMode = 0;
				screenMode = 0 | 64;
				countdownSeconds = 3;
				countdownStartMs = System.currentTimeMillis();
				messageFlags = 0L;
				GameBoard.advance();
				pendingEffect = true;
				GameBoard.redraw();
			} else {
				if ((screenMode & 128) != 0) {
					// elapsedTicks counts frames since the result screen began, so requiring 16
					// keeps a press from the very end of play from dismissing the result at once.
					// A confirm either jumps to the finish screen, when the game just scored
					// closed a real category run, or sets finishRequested for drawFrame to act on
					// after the box animation.
					if (isConfirmPressed(key, true) && elapsedTicks >= 16) {
						elapsedTicks = 0;
						if ((savedMode & 2) != 0 && redirectPending) {
							screenMode = 256;
							animTicks = 0;
							return;
						}
						finishRequested = true;
						return;
					}
					// Any other key on the result screen is discarded.
					GameKeys.keyState = 0;
					return;
				}
				// Same tap counting as mode 32; drawFrame paints both tutorial modes alike.
				if ((screenMode & 8) != 0) {
					if ((GameBoard.showsSliderBar() || GameBoard.showsGauge() || GameBoard.showsNoteTrack()) &&
							isConfirmPressed(key, false)) {
						handleSliderInput(key);
					}
					if ((GameKeys.keyState & 0x400) == 0) {
						GameBoard.handleInput(key);
						return;
					}
					tapCount++;
					needsRedraw = true;
					if (tapCount != tapsRequired[currentMinigame]) {
						return;
					}
					screenMode = 0;
					screenMode = 0 | 64;
					countdownSeconds = 3;
					countdownStartMs = System.currentTimeMillis();
					messageFlags = 0L;
					GameBoard.advance();
					pendingEffect = true;
					GameBoard.redraw();
				} else {
					// On the finish screen only a confirm does anything.
					if ((screenMode & 256) == 0) {
						return;
					}
					if (isConfirmPressed(key, true)) {
						// Leaving resets the animation counters, selects the first category tab
						// (flag 2) and opens state 75; the finish images are dropped so the next
						// finish screen loads the art of its own category.
						animTicks = 0;
						elapsedTicks = 0;
						setScreenFlags(2);
						GameBoard.freeLevelTables();
						showMenu(75, 1);
						finishImage = null;
						finishBackgroundImage = null;
						return;
					}
				}
			}
			// Reached after the last tutorial tap started the countdown, or after an unconfirmed
			// key on the finish screen; clearing keyState keeps the same press from being seen
			// again.
			GameKeys.keyState = 0;
		}
	}

	/**
	 * Minigame 0 needs two presses: the first arms the moving slider, the second locks the session
	 * and sets GameBoard.counter to 1 so drawRhythmTrack can score the position. Minigame 6 toggles
	 * the slider on each press.
	 */
	private static void handleSliderInput(int key) {
		// Only minigames 0 and 6 react here; every other minigame gets its input through
		// GameBoard.handleInput alone.
		switch (currentMinigame) {
			case 0:
				if (isConfirmPressed(key, false)) {
					// The first confirm while the board is idle starts the slider moving and
					// clears hitRegistered, so drawPlayScreen keeps drawing the bar.
					if (!sliderArmed && !GameBoard.isBusy()) {
						sliderArmed = true;
						hitRegistered = false;
						return;
					}
					// The second confirm freezes the board; on its next frame drawRhythmTrack sees
					// counter 1, turns the slider position into 16, 8 or 4 and disarms the slider.
					if (sliderArmed && !GameBoard.isBusy()) {
						GameBoard.setLocked(true);
						GameBoard.counter = 1;
						return;
					}
				}
				break;
			case 6:
				if (isConfirmPressed(key, false)) {
					// Minigame 6 has no busy check: each fresh confirm starts or stops the slider.
					sliderArmed = !sliderArmed;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Called once per frame. Counts frames, steps the countdown once per elapsed second and, when
	 * it reaches zero in mode 64, switches to the play mode; on the result and finish screens it
	 * also counts elapsedTicks for handleInput's 16-frame guard.
	 */
	static void updateTimers() {
		frameTicks++;
		// && binds tighter than ||, so this runs during the countdown, or in mode 16 while seconds
		// remain.
		if ((screenMode & 64) != 0 ||
				(screenMode & 16) != 0 && countdownSeconds > 0) {
			if (System.currentTimeMillis() - countdownStartMs >= 1000L) {
				countdownSeconds--;
				// Each second is timed from the frame that noticed the previous one, so a slow
				// frame stretches that second rather than shortening the next.
				countdownStartMs = System.currentTimeMillis();
			}

			// At zero the board is released and play begins: mode 2 when menuFlags carries 128,
			// which setScreenFlags(128) sets on the way from state 123 to the category tab screen,
			// otherwise mode 16 for a game opened from the minigame list. Bit 64 is then cleared.
			if ((screenMode & 64) != 0 && countdownSeconds == 0) {
				GameBoard.setBusy(false);
				if ((menuFlags & 128L) != 0L) {
					screenMode |= 2;
				} else {
					screenMode |= 16;
				}

				screenMode &= ~64;
				countdownStartMs = System.currentTimeMillis();
			}
		}

		// Only the result (128) and finish (256) screens count elapsedTicks.
		if ((screenMode & 256) != 0 || (screenMode & 128) != 0) {
			elapsedTicks++;
		}

	}

	/**
	 * Reads saved progress in the order saveProgress writes it: 19 scores, 19 star entries and 5
	 * category entries, each a big-endian int. The arrays are replaced by zeroed ones first, so if
	 * the stream ends early or fails, every entry not yet read stays zero and the exception is
	 * dropped.
	 */
	final static void loadProgress(DataInputStream stream) {
		try {
			minigameScores = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0};
			minigameStars = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0};
			categoryStars = new int[]{0, 0, 0, 0, 0};

			for (int i = 0; i < 19; i++) {
				minigameScores[i] = stream.readInt();
			}

			for (int i = 0; i < 19; i++) {
				minigameStars[i] = stream.readInt();
			}

			for (int i = 0; i < 5; i++) {
				categoryStars[i] = stream.readInt();
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * Writes the 43 ints in the order loadProgress reads them; a change on one side must be
	 * matched on the other, or saved values land in the wrong arrays. Failures are swallowed, so a
	 * partial write is not reported.
	 */
	final static void saveProgress(DataOutputStream stream) {
		try {
			for (int i = 0; i < 19; i++) {
				stream.writeInt(minigameScores[i]);
			}

			for (int i = 0; i < 19; i++) {
				stream.writeInt(minigameStars[i]);
			}

			for (int i = 0; i < 5; i++) {
				stream.writeInt(categoryStars[i]);
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * One selector bit (tabs 2 to 32, popup 64, tab screen 128, list pages 256 to 2048, detail
	 * 4096) plus a style bit, normally set as a pair by setScreenFlags; drawMenuBackground and
	 * drawMenuItem pick their backgrounds from the style bits, and the state-70 list uses 8192 |
	 * 524288.
	 */
	private static long menuFlags;
	/**
	 * Row centre y values indexed by optionRow, built once in initMenu.
	 */
	private static int[] optionY = null;
	private static int[] optionRow = null;
	private static int[] optionGroup = null;
	/**
	 * Set while the lists of states 70, 85 and 101 are drawn and cleared when the title screen
	 * returns; drawTitleScreen draws the large mama image and logo only while it is false.
	 */
	private static boolean logoHidden;
	/**
	 * Top y of the large mama image on the title screen, starting at 58 and sliding up to 10.
	 */
	private static int mamaY;
	/**
	 * blinkTarget is the number of frames between blinks (20 to 69) and blinkCounter counts
	 * towards it; eyesOpen allows the eye-star sparkle only in the first 10 frames after
	 * resetMamaPosition.
	 */
	private static int blinkTarget;
	private static int blinkCounter;
	private static boolean eyesOpen;

	/**
	 * Paints one frame of the current play mode and makes the mode changes that depend on
	 * GameBoard.finished; it always returns true. Tutorial modes auto-scroll long text and draw
	 * the play screen with the tutorial box, play modes draw until the board finishes, 64 draws
	 * the countdown digit, 128 the result box and what follows it, and 256 the category finish
	 * screen.
	 */
	static boolean drawFrame(Graphics graphics) {
		if ((screenMode & 8) != 0) {
			// Clearing bit 0x1000000 keeps the message box in its right-side layout during the
			// tutorial.
			messageFlags &= ~0x1000000L;
			// Overflowing tutorial text scrolls itself: one line every 51 frames, back to the
			// first line after the last.
			if (textOverflows) {
				if (scrollDelay >= 50) {
					scrollDelay = 0;
					if (scroller.isAtEnd()) {
						scroller.scrollLine = 0;
					} else {
						scroller.scroll(1);
					}
				} else {
					scrollDelay++;
				}
			}
			drawPlayScreen(graphics, true);
			// Each finished GameBoard animation asks for the next step and a vibration.
			if (GameBoard.finished) {
				GameBoard.advance();
				pendingEffect = true;
			}
		} else if ((screenMode & 4) != 0) {
			// Mode 4 skips the result box: when the board finishes, the category tab screen (122)
			// opens directly.
			if (!GameBoard.finished) {
				drawPlayScreen(graphics, false);
			} else {
				setScreenFlags(128);
				showMenu(122, 0);
			}
		} else if ((screenMode & 2) != 0) {
			if (!GameBoard.finished) {
				drawPlayScreen(graphics, false);
			} else {
				// savedMode keeps the play mode (2 for a category run, 16 for free play) so the
				// result screen can tell the two apart once screenMode is 128; keys are cleared so
				// the last press of play does not confirm the result.
				savedMode = screenMode;
				screenMode = 128;
				GameKeys.keyState = 0;
			}
		} else if ((screenMode & 16) != 0) {
			if (!GameBoard.finished) {
				drawPlayScreen(graphics, false);
			} else {
				savedMode = screenMode;
				screenMode = 128;
				GameKeys.keyState = 0;
			}
		} else if ((screenMode & 32) != 0) {
			messageFlags &= ~0x1000000L;
			if (textOverflows) {
				if (scrollDelay >= 50) {
					scrollDelay = 0;
					if (scroller.isAtEnd()) {
						scroller.scrollLine = 0;
					} else {
						scroller.scroll(1);
					}
				} else {
					scrollDelay++;
				}
			}
			drawPlayScreen(graphics, true);
			if (GameBoard.finished) {
				GameBoard.advance();
				pendingEffect = true;
			}
		} else if ((screenMode & 64) != 0) {
			// Countdown frame: background and frozen board, then one digit cut from
			// countdownImage, a strip of three equal slots 62 pixels high. The image is shifted
			// left by countdownSeconds - 1 slots behind a one-slot clip, so 3 shows the third slot
			// and 1 the first. Example: a 180-pixel strip has 60-pixel slots, and at 3 seconds the
			// image starts 120 pixels left of the clip.
			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawFrameRect(graphics, 0, 0, 0, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			GameBoard.paintState(graphics, screenMode);
			if ((screenMode & 64) != 0) {
				int slotWidth = countdownImage.getWidth() / 3;
				graphics.setClip((screenWidth - slotWidth) / 2,
						(screenHeight - 62) / 2, slotWidth, 62);
				Gfx.drawImage(graphics, countdownImage,
						(screenWidth - slotWidth) / 2 -
								(countdownSeconds - 1) * slotWidth,
						(screenHeight - 62) / 2, 0);
			}
		} else if ((screenMode & 128) != 0) {
			// After the last game of a real category run nothing is painted until a confirm in
			// handleInput, or resumeMinigame, switches to the finish screen.
			if (redirectPending) {
				return true;
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawFrameRect(graphics, 0, 0, 0, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			GameBoard.paintState(graphics, savedMode);
			drawResultBox(graphics);
			// The box animates for 17 frames before finishRequested is looked at; when nothing was
			// requested the count starts over, so a request is handled at most about 18 frames
			// after it is made.
			if (animTicks <= 16) {
				animTicks++;
				return true;
			}
			animTicks = 0;
			if (finishRequested) {
				finishRequested = false;
				// In a category run the minigame's star bits are replaced by the grade from
				// the result flags (8, 16, 32 or 64). choiceIndex moves to the next tab and the run
				// ends after trackLen games.
				if ((savedMode & 2) != 0) {
					// choiceIndex moves to the category's next tab, and the run ends when it
					// reaches trackLen.
					choiceIndex++;
					int trackLen = 0;
					// trackLen is the number of minigames in the category (4, 7, 4, 4 or 1), the
					// same counts as the slot lists on the finish screen and in drawState.
					switch (categoryIndex) {
						case 1:
							trackLen = 4;
							break;
						case 2:
							trackLen = 7;
							break;
						case 3:
							trackLen = 4;
							break;
						case 4:
							trackLen = 4;
							break;
						case 5:
							trackLen = 1;
							break;
						default:
							break;
					}

					int resultFlags = GameBoard.getResultFlags();

					if ((savedMode & 16) == 0) {
						// The grade bits are tested in the order 8, 16, 32, 64 and the first one
						// set becomes the whole entry; if none is set, the entry only loses its
						// old grade bits.
						minigameStars[currentMinigame] &= ~8;
						minigameStars[currentMinigame] &= ~16;
						minigameStars[currentMinigame] &= ~32;
						minigameStars[currentMinigame] &= ~64;
						if ((resultFlags & 8) != 0) {
							minigameStars[currentMinigame] = 8;
						} else if ((resultFlags & 16) != 0) {
							minigameStars[currentMinigame] = 16;
						} else if ((resultFlags & 32) != 0) {
							minigameStars[currentMinigame] = 32;
						} else if ((resultFlags & 64) != 0) {
							minigameStars[currentMinigame] = 64;
						}
					} else {
						if ((resultFlags & 128) != 0) {
							minigameStars[currentMinigame] |= 2;
						} else if ((resultFlags & 256) != 0) {
							minigameStars[currentMinigame] |= 2;
						}

						if ((resultFlags & 512) != 0) {
							minigameStars[currentMinigame] |= 512;
						} else if ((resultFlags & 1024) != 0) {
							minigameStars[currentMinigame] |= 1024;
						} else if ((resultFlags & 2048) != 0) {
							minigameStars[currentMinigame] |= 2048;
						} else if ((resultFlags & 4096) != 0) {
							minigameStars[currentMinigame] |= 4096;
						}
					}

					// Progress is saved after every category game, so stopping mid-run keeps the
					// grades earned so far.
					MainCanvas.saveConfig();
					GameBoard.freeLevelTables();
					// After the last tab a real run stays on the result screen with
					// redirectPending, so the next confirm shows the finish screen; a practice run
					// returns to the tab screen at tab 0, never reaches the finish screen and
					// leaves categoryStars as they were.
					if (choiceIndex == trackLen) {
						if (!practiceSelected) {
							screenMode = 128;
							redirectPending = true;
						} else {
							needsRedraw = true;
							setScreenFlags(128);
							showMenu(122, 0);
							GameBoard.freeLevelTables();
							choiceIndex = 0;
						}
						return true;
					}
					// Otherwise the tab screen reopens on the next tab, and the next game starts
					// only when the player confirms there.
					needsRedraw = true;
					setScreenFlags(128);
					showMenu(122, 0);
					return true;
				}
				if ((savedMode & 16) != 0) {
					// lvFailed comes from drawResultBox when result flag 128 is shown; a failed
					// level stores score 2 and returns to the minigame list on the right page.
					if (lvFailed) {
						minigameScores[currentMinigame] = 2;
						GameBoard.freeLevelTables();
						// setScreenFlags for a page also moves currentMinigame to the page's first
						// entry, so the played minigame is saved and put back and the list opens
						// on its page with it highlighted. Example: minigame 13 is in group 2,
						// flag 1024 moves the cursor to 12, and the restore sets 13 again.
						int group = optionGroup[currentMinigame];
						int savedIndex = currentMinigame;
						switch (group) {
							case 0:
								setScreenFlags(256);
								break;
							case 1:
								setScreenFlags(512);
								break;
							case 2:
								setScreenFlags(1024);
								break;
							case 3:
								setScreenFlags(2048);
								break;
							default:
								break;
						}

						currentMinigame = savedIndex;
						retryCount = 0;
						GameBoard.setBusy(false);
						GameBoard.redraw();
						showMenu(80, 4);
						return true;
					}
					// A cleared level: retryCount counts the levels done, and also sets the
					// displayed level number (retryCount + 1 in drawResultBox) and resetInput's
					// note speed.
					retryCount++;
					GameBoard.setBusy(true);
					GameBoard.redraw();
					// After the third cleared level the score becomes 4, updateScores adds this
					// level's result bits, and the list reopens on the minigame's page.
					if (retryCount > 2) {
						minigameScores[currentMinigame] = 4;
						updateScores();
						GameBoard.freeLevelTables();
						int group = optionGroup[currentMinigame];
						int savedIndex = currentMinigame;
						switch (group) {
							case 0:
								setScreenFlags(256);
								break;
							case 1:
								setScreenFlags(512);
								break;
							case 2:
								setScreenFlags(1024);
								break;
							case 3:
								setScreenFlags(2048);
								break;
							default:
								break;
						}

						currentMinigame = savedIndex;
						showMenu(80, 1);
					} else {
						// After the first and second cleared levels the result is recorded and the
						// next round starts in tutorial mode 32 with tapCount reset, so the
						// tutorial pages are tapped through again before the next countdown.
						updateScores();
						messageFlags = 0L;
						GameBoard.nextRound();
						GameBoard.reset();
						GameBoard.advance();
						pendingEffect = true;
						GameBoard.redraw();
						screenMode = 32;
						tapCount = 0;
						needsRedraw = true;
					}
				}
			}
		} else if ((screenMode & 256) != 0) {
			// The badge is computed once per visit to the finish screen; beginLevel and
			// enterMinigame clear resultPrepared.
			if (!resultPrepared) {
				int[] slots = null;
				int slotCount = 0;
				switch (categoryIndex) {
					case 1:
						// Each slot list names the category's minigames in tab order, padded with
						// -1 to seven entries; only the first slotCount entries are read.
						slots = new int[]{0, 1, 2, 3, -1, -1, -1};
						slotCount = 4;
						break;
					case 2:
						slots = new int[]{4, 5, 0, 6, 7, 8, 9};
						slotCount = 7;
						break;
					case 3:
						slots = new int[]{10, 11, 12, 13, -1, -1, -1};
						slotCount = 4;
						break;
					case 4:
						slots = new int[]{14, 15, 16, 17, -1, -1, -1};
						slotCount = 4;
						break;
					case 5:
						slots = new int[]{18, -1, -1, -1, -1, -1, -1};
						slotCount = 1;
						break;
					default:
						break;
				}

				// Grades count as stars: 16 is one, 32 two, 64 three, and 8 none.
				int starSum = 0;
				for (int slotIndex = 0; slotIndex < slotCount; slotIndex++) {

					if ((minigameStars[slots[slotIndex]] & 16) != 0) {
						starSum++;
					} else if ((minigameStars[slots[slotIndex]] & 32) != 0) {
						starSum += 2;
					} else if ((minigameStars[slots[slotIndex]] & 64) != 0) {
						starSum += 3;
					}

				}
				badgeValue = 0;
				// The integer average of stars per game selects a grade bit plus one of the
				// opinion bits 512 to 4096 that drawResultBox shows. Example: category 1 with
				// grades 64, 64, 32 and 16 gives 3 + 3 + 2 + 1 = 9, and 9 / 4 = 2, so badgeValue
				// is 32 | 1024.
				switch (starSum / slotCount) {
					case 0:
						badgeValue = 8;
						badgeValue = 8 | 4096;
						break;
					case 1:
						badgeValue = 16;
						badgeValue = 16 | 2048;
						break;
					case 2:
						badgeValue = 32;
						badgeValue = 32 | 1024;
						break;
					case 3:
						badgeValue = 64;
						badgeValue = 64 | 512;
						break;
					default:
						break;
				}

				// Mask 120 keeps the grade bits 8, 16, 32 and 64; a better grade is a higher bit,
				// so a new badge replaces the stored one only when it is better and the best
				// result is kept.
				if ((categoryStars[categoryIndex - 1] & 120) < (badgeValue & 120)) {
					categoryStars[categoryIndex - 1] = badgeValue;
				}

				MainCanvas.saveConfig();
				resultPrepared = true;
			}

			// The finish art depends on the category and is loaded once per visit; handleInput
			// nulls both images when the screen is left.
			if (finishImage == null) {
				switch (categoryIndex) {
					case 1:
						finishImage = Gfx.loadImage("/finish_01.png");
						break;
					case 2:
						finishImage = Gfx.loadImage("/finish_02.png");
						break;
					case 3:
						finishImage = Gfx.loadImage("/finish_04.png");
						break;
					case 4:
						finishImage = Gfx.loadImage("/finish_05.png");
						break;
					case 5:
						finishImage = Gfx.loadImage("/finish_06.png");
						break;
					default:
						break;
				}
			}

			if (finishBackgroundImage == null) {
				finishBackgroundImage = Gfx.loadImage("/finish_bg.png");
			}

			Gfx.setColor(graphics, 0);
			Gfx.fillRect(graphics, 0, 0, screenWidth, screenHeight);
			Gfx.drawImage(graphics, finishBackgroundImage,
					(screenWidth >> 1) - (finishBackgroundImage.getWidth() >> 1),
					(screenHeight >> 1) -
							(finishBackgroundImage.getHeight() >> 1), 0);
			Gfx.drawImage(graphics, finishImage,
					(screenWidth >> 1) - (finishImage.getWidth() >> 1),
					(screenHeight >> 1) - (finishImage.getHeight() >> 1), 0);
			// Reaching the finish screen ends the redirect.
			redirectPending = false;
			// The art shows alone for 49 frames, then the badge box is drawn each frame and
			// animTicks stops counting.
			if (animTicks > 48) {
				drawResultBox(graphics);
				scrollDelay = 0;
			} else {
				animTicks++;
			}
		}

		return true;
	}

	static void setClipRect(Graphics graphics, int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	/**
	 * Prepares the menu state for an action and returns the state to show, which is the action
	 * itself except for 95 and 100, both mapped to 2. Action 75 selects the tab of the last chosen
	 * category, 80 opens the list on the page of currentMinigame, and 70, 85 and 101 build the
	 * item list that MainCanvas draws and navigates.
	 */
	static int translateAction(int action) {
		if (action == 75) {
			// categoryIndex stays 0 until a category has been confirmed once, so the first visit
			// starts on the first tab and later visits on the category last chosen.
			if (categoryIndex > 0) {
				switch (categoryIndex) {
					case 1:
						setScreenFlags(2);
						break;
					case 2:
						setScreenFlags(4);
						break;
					case 3:
						setScreenFlags(8);
						break;
					case 4:
						setScreenFlags(16);
						break;
					case 5:
						setScreenFlags(32);
						break;
					default:
						break;
				}
			} else {
				setScreenFlags(2);
			}
			return action;
		} else if (action == 80) {
			// Same save and restore around setScreenFlags as in drawFrame, so the list opens on
			// the page holding currentMinigame with it selected.
			int group = optionGroup[currentMinigame];
			int savedIndex = currentMinigame;
			switch (group) {
				case 0:
					setScreenFlags(256);
					break;
				case 1:
					setScreenFlags(512);
					break;
				case 2:
					setScreenFlags(1024);
					break;
				case 3:
					setScreenFlags(2048);
					break;
				default:
					break;
			}

			currentMinigame = savedIndex;
			return action;
		} else if (action == 123) {
			// The start/practice popup opens with its first row selected.
			practiceSelected = false;
			return action;
		} else if (action == 122) {
			return action;
		} else if (action == 70) {
			// No tab bit is set here, so drawMenuItem uses its default background for this list.
			menuFlags = 8192L;
			menuFlags = 8192L | 524288L;
			// Item lists are bracketed by -1 entries; visibleItemCount counts the non-negative
			// ones, 2 here, and the selection starts on index 1, the first real item. Items 10 and
			// 15 get their labels from stateLabel, showing the sound and vibration settings.
			MainCanvas.menuItems = new byte[]{-1, 10, 15, -1};
			MainCanvas.visibleItemCount = 0;

			for (int i = 0; i < MainCanvas.menuItems.length; i++) {
				if (MainCanvas.menuItems[i] >= 0) {
					MainCanvas.visibleItemCount++;
				}
			}

			MainCanvas.selectedIndex = 1;
			needsRedraw = true;
			return 70;
		} else if (action == 95) {
			return 2;
		} else if (action == 100) {
			return 2;
		} else if (action == 85) {
			// Two entries, 86 and 101, between the -1 brackets.
			MainCanvas.menuItems = new byte[]{-1, 86, 101, -1};
			MainCanvas.visibleItemCount = 0;

			for (int i = 0; i < MainCanvas.menuItems.length; i++) {
				if (MainCanvas.menuItems[i] >= 0) {
					MainCanvas.visibleItemCount++;
				}
			}

			MainCanvas.selectedIndex = 1;
			needsRedraw = true;
			return 85;
		} else if (action == 101) {
			// Nineteen help pages, 102 to 120, one per minigame in order.
			MainCanvas.menuItems = new byte[]{-1, 102, 103, 104, 105, 106, 107, 108,
					109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, -1};
			MainCanvas.visibleItemCount = 0;

			for (int i = 0; i < MainCanvas.menuItems.length; i++) {
				if (MainCanvas.menuItems[i] >= 0) {
					MainCanvas.visibleItemCount++;
				}
			}

			// processKey stores savedHelpIndex when a help page is left, so the list reopens on
			// the page just read.
			if (savedHelpIndex > 0) {
				MainCanvas.selectedIndex = savedHelpIndex;
			} else {
				MainCanvas.selectedIndex = 1;
			}
			needsRedraw = true;
			return 101;
		} else if (action == 102) {
			needsRedraw = true;
			return 102;
		} else if (action == 87) {
			needsRedraw = true;
			return 87;
		} else if (action == 86) {
			needsRedraw = true;
			return 86;
		} else {
			return action;
		}

	}

	/**
	 * Handles one key in a menu state and returns the state to go to. The lists 70, 85 and 101
	 * pass other keys to MainCanvas.navigateMenu and the long-text screens scroll the shared
	 * scroller; those branches then fall through and return -1. States 80, 121, 75, 122 and 123
	 * always return a state: their own to stay, another to move, or 2 when a minigame was entered.
	 */
	static int processKey(int key, int state) {
		if (state == 70) {
			logoHidden = false;
			// Soft-left from these lists goes back to state 1 with index 2 selected and restarts
			// the title animation.
			if (GameKeys.isSoftLeft(key)) {
				MainCanvas.selectedIndex = 2;
				logoHidden = false;
				resetMamaPosition();
				return 1;
			}

			MainCanvas.navigateMenu(key, MainCanvas.menuItems, 0);
		} else if (state == 85) {
			if (GameKeys.isSoftLeft(key)) {
				MainCanvas.selectedIndex = 2;
				logoHidden = false;
				resetMamaPosition();
				return 1;
			}

			MainCanvas.navigateMenu(key, MainCanvas.menuItems, 0);
		} else if (state == 101) {
			if (GameKeys.isSoftLeft(key)) {
				MainCanvas.selectedIndex = 2;
				return 85;
			}

			MainCanvas.navigateMenu(key, MainCanvas.menuItems, 0);
		} else if (state == 86) {
			// Screen 86 scrolls by line with up and down and by page with left and right.
			if (GameKeys.isUp(key)) {
				scroller.scroll(-1);
			} else if (GameKeys.isDown(key)) {
				scroller.scroll(1);
			} else if (GameKeys.isLeft(key)) {
				scroller.pageUp();
			} else if (GameKeys.isRight(key)) {
				scroller.pageDown();
			} else if (GameKeys.isSoftLeft(key)) {
				MainCanvas.selectedIndex = 2;
				return 85;
			}
		} else if (state >= 102 && state <= 120) {
			if (GameKeys.isUp(key)) {
				scroller.scroll(-1);
			} else if (GameKeys.isDown(key)) {
				scroller.scroll(1);
			} else if (GameKeys.isSoftLeft(key)) {
				// The entry is remembered so the help list reopens on it.
				savedHelpIndex = MainCanvas.selectedIndex;
				return 101;
			}
		} else if (state == 87) {
			if (GameKeys.isUp(key)) {
				scroller.scroll(-1);
			} else if (GameKeys.isDown(key)) {
				scroller.scroll(1);
			} else if (GameKeys.isLeft(key)) {
				scroller.pageUp();
			} else if (GameKeys.isRight(key)) {
				scroller.pageDown();
			}

			if (GameKeys.isSoftLeft(key)) {
				logoHidden = false;
				resetMamaPosition();
				return 1;
			}
		}

		if (state == 80) {
			if (GameKeys.isSoftLeft(key)) {
				MainCanvas.selectedIndex = 2;
				resetMamaPosition();
				currentMinigame = 0;
				return 1;
			}
			if (GameKeys.isRight(key)) {
				// Left and right cycle through the four list pages; the page bits 256, 512, 1024
				// and 2048 are one-hot, and setScreenFlags puts the cursor on the first minigame
				// of the new page.
				if ((menuFlags & 256L) != 0L) {
					setScreenFlags(512);
				} else if ((menuFlags & 512L) != 0L) {
					setScreenFlags(1024);
				} else if ((menuFlags & 1024L) != 0L) {
					setScreenFlags(2048);
				} else if ((menuFlags & 2048L) != 0L) {
					setScreenFlags(256);
				}

				return 80;
			} else if (GameKeys.isLeft(key)) {
				if ((menuFlags & 256L) != 0L) {
					setScreenFlags(2048);
				} else if ((menuFlags & 512L) != 0L) {
					setScreenFlags(256);
				} else if ((menuFlags & 1024L) != 0L) {
					setScreenFlags(512);
				} else if ((menuFlags & 2048L) != 0L) {
					setScreenFlags(1024);
				}

				return 80;
			}

			// Up and down walk through all 19 minigames with wraparound; drawState works out the
			// page from currentMinigame / 6, so stepping past a page edge shows the neighbouring
			// page.
			if (GameKeys.isUp(key)) {
				if (--currentMinigame < 0) {
					currentMinigame = 18;
				}
				return 80;
			} else if (GameKeys.isDown(key)) {
				if (++currentMinigame == 19) {
					currentMinigame = 0;
				}
				return 80;
			} else if (isConfirmPressed(key, true)) {
				// Opens the detail screen 121; needsRedraw makes its description text load again.
				setScreenFlags(4096);
				needsRedraw = true;
				return 121;
			} else {
				return 80;
			}
		} else if (state == 121) {
			if (GameKeys.isUp(key)) {
				scroller.scroll(-1);
			} else if (GameKeys.isDown(key)) {
				scroller.scroll(1);
			} else if (GameKeys.isLeft(key)) {
				scroller.pageUp();
			} else if (GameKeys.isRight(key)) {
				scroller.pageDown();
			}

			// Soft-left returns to the list on this minigame's page, keeping it selected.
			if (GameKeys.isSoftLeft(key)) {
				int group = optionGroup[currentMinigame];
				int savedIndex = currentMinigame;
				switch (group) {
					case 0:
						setScreenFlags(256);
						break;
					case 1:
						setScreenFlags(512);
						break;
					case 2:
						setScreenFlags(1024);
						break;
					case 3:
						setScreenFlags(2048);
						break;
					default:
						break;
				}

				currentMinigame = savedIndex;
				return 80;
			}

			if (isConfirmPressed(key, true)) {
				// Entering from the detail screen starts in tutorial mode 32; 2 is returned as the
				// new state.
				enterMinigame(false);
				return 2;
			} else {
				return 121;
			}
		} else if (state == 75) {
			// Soft-left returns to state 1 and puts the list cursor back on minigame 0.
			if (GameKeys.isSoftLeft(key)) {
				MainCanvas.selectedIndex = 2;
				resetMamaPosition();
				currentMinigame = 0;
				return 1;
			}
			if (GameKeys.isRight(key)) {
				// The five tab bits 2, 4, 8, 16 and 32 form a ring: right moves to the next higher
				// bit, from 32 back to 2, and left the other way. Style bit 32768 is added again
				// because the assignment replaced all of menuFlags.
				if ((menuFlags & 2L) != 0L) {
					menuFlags = 4L;
				} else if ((menuFlags & 4L) != 0L) {
					menuFlags = 8L;
				} else if ((menuFlags & 8L) != 0L) {
					menuFlags = 16L;
				} else if ((menuFlags & 16L) != 0L) {
					menuFlags = 32L;
				} else if ((menuFlags & 32L) != 0L) {
					menuFlags = 2L;
				}

				menuFlags |= 32768L;
			} else if (GameKeys.isLeft(key)) {
				if ((menuFlags & 2L) != 0L) {
					menuFlags = 32L;
				} else if ((menuFlags & 4L) != 0L) {
					menuFlags = 2L;
				} else if ((menuFlags & 8L) != 0L) {
					menuFlags = 4L;
				} else if ((menuFlags & 16L) != 0L) {
					menuFlags = 8L;
				} else if ((menuFlags & 32L) != 0L) {
					menuFlags = 16L;
				}

				menuFlags |= 32768L;
			} else if (isConfirmPressed(key, true)) {
				// The confirmed tab becomes categoryIndex 1 to 5; setScreenFlags(64) also resets
				// choiceIndex, so a newly chosen category starts at its first tab, and the
				// start/practice popup (123) comes next.
				if ((menuFlags & 2L) != 0L) {
					categoryIndex = 1;
				} else if ((menuFlags & 4L) != 0L) {
					categoryIndex = 2;
				} else if ((menuFlags & 8L) != 0L) {
					categoryIndex = 3;
				} else if ((menuFlags & 16L) != 0L) {
					categoryIndex = 4;
				} else if ((menuFlags & 32L) != 0L) {
					categoryIndex = 5;
				}

				setScreenFlags(64);
				return 123;
			}

			return 75;
		} else if (state == 122) {
			// Soft-left returns to the category screen on its first tab.
			if (GameKeys.isSoftLeft(key)) {
				setScreenFlags(2);
				return 75;
			}
			// Five rows of seven entries, one row per category, padded with -1 and in the same
			// order as the slot lists in drawFrame and drawState. A tab's minigame is at
			// (categoryIndex - 1) * 7 + choiceIndex; category 2, tab 2 gives index 9, which is
			// minigame 0.
			if (tabToMinigame == null) {
				tabToMinigame = new int[]{0, 1, 2, 3, -1, -1, -1, 4, 5, 0, 6, 7, 8,
						9, 10, 11, 12, 13, -1, -1, -1, 14, 15, 16, 17, -1, -1, -1,
						18, -1, -1, -1, -1, -1, -1};
			}

			int slotCount = 0;
			switch (categoryIndex) {
				case 1:
					slotCount = 4;
					break;
				case 2:
					slotCount = 7;
					break;
				case 3:
					slotCount = 4;
					break;
				case 4:
					slotCount = 4;
					break;
				case 5:
					slotCount = 1;
					break;
				default:
					break;
			}

			// Left and right move between tabs only in practice (practiceSelected); a real run
			// always starts from choiceIndex.
			if (practiceSelected) {
				if (GameKeys.isRight(key)) {
					if (++choiceIndex == slotCount) {
						choiceIndex = 0;
					}
					needsRedraw = true;
				} else if (GameKeys.isLeft(key)) {
					if (--choiceIndex < 0) {
						choiceIndex = slotCount - 1;
					}
					needsRedraw = true;
				}
			}

			if (GameKeys.isUp(key)) {
				scroller.scroll(-1);
			} else if (GameKeys.isDown(key)) {
				scroller.scroll(1);
			}

			// Confirm starts the current tab's minigame in tutorial mode 8.
			if (isConfirmPressed(key, true)) {
				currentMinigame =
						tabToMinigame[(categoryIndex - 1) * 7 + choiceIndex];
				enterMinigame(true);
				return 2;
			} else {
				return 122;
			}
		} else if (state == 123) {
			// Up and down both flip between the two rows, since there are only two.
			if (GameKeys.isDown(key)) {
				if (practiceSelected) {
					practiceSelected = false;
				} else {
					practiceSelected = true;
				}
			} else if (GameKeys.isUp(key)) {
				if (practiceSelected) {
					practiceSelected = false;
				} else {
					practiceSelected = true;
				}
			} else if (isConfirmPressed(key, true)) {
				// Confirm opens the tab screen with style 128, which later makes the countdown
				// start play mode 2, and clears badgeValue.
				needsRedraw = true;
				setScreenFlags(128);
				badgeValue = 0;
				return 122;
			}

			if (GameKeys.isSoftLeft(key)) {
				setScreenFlags(2);
				return 75;
			}

			return 123;
		}

		return -1;
	}

	/**
	 * Paints one menu state. The detail (121), tab (122), category (75, 123) and list (80) screens
	 * are drawn here in full; the lists 70, 85 and 101 are drawn by MainCanvas.drawMenu over the
	 * submenu background, and 86, 87 and 102 to 120 as long texts. Always returns false.
	 */
	static boolean drawState(Graphics graphics, int state) {
		if (state == 121) {
			drawMenuBackground(graphics);
			drawBottomImage(graphics);
			Gfx.setColor(graphics, 0xffffff);
			// (screenWidth - (screenWidth - 32)) / 2 is 16, so the white panel keeps a 16-pixel
			// margin on both sides.
			Gfx.fillRect(graphics, (screenWidth - (screenWidth - 32)) / 2,
					(screenHeight - 240) / 2 + 57, screenWidth - 32, 144);
			drawMenuItem(graphics, currentMinigame, false, screenWidth >> 1,
					(screenHeight - 240) / 2 + 28, "", false);
			// The description is the minigame's title text, a blank line and the shared closing
			// text. needsRedraw is passed as drawTextBox's reset flag, so the text is loaded again
			// only when something set it, and drawTextBox clears it.
			textBuffer.setLength(0);
			textBuffer.append(
					Strings.get(minigameTitleKeys[currentMinigame])).append("\n\n"
			).
					append(Strings.get("minigInfoEnd"));

			String text = textBuffer.toString();
			graphics.setClip(0, 0, screenWidth, screenHeight);
			Gfx.setFont(fontSmall);
			drawTextBox(graphics, text, (screenWidth - (screenWidth - 32)) / 2,
					(screenHeight - 240) / 2 + 57, screenWidth - 32 + 7,
					(screenHeight - 240) / 2 + 57 + 102, needsRedraw, false, true,
					0);

			Gfx.setFont(fontMain);
			// The small mama image sits 40 pixels inside the panel's bottom-right corner.
			Gfx.drawImage(graphics, mamaSmallImage,
					(screenWidth - (screenWidth - 32)) / 2 + (screenWidth - 32) -
							40,
					(screenHeight - 240) / 2 + 57 + 144 - 40, 0);
		} else if (state == 75) {
			drawMenuBackground(graphics);
			drawBottomImage(graphics);
			drawCategoryPanel(graphics, false);
		} else if (state == 122) {
			drawMenuBackground(graphics);
			drawBottomImage(graphics);

			int[] slots = null;
			int slotCount = 0;
			switch (categoryIndex) {
				case 1:
					slots = new int[]{0, 1, 2, 3, -1, -1, -1};
					slotCount = 4;
					break;
				case 2:
					slots = new int[]{4, 5, 0, 6, 7, 8, 9};
					slotCount = 7;
					break;
				case 3:
					slots = new int[]{10, 11, 12, 13, -1, -1, -1};
					slotCount = 4;
					break;
				case 4:
					slots = new int[]{14, 15, 16, 17, -1, -1, -1};
					slotCount = 4;
					break;
				case 5:
					slots = new int[]{18, -1, -1, -1, -1, -1, -1};
					slotCount = 1;
					break;
				default:
					break;
			}

			int textWidth = layoutWidth - 32;
			int minigame = slots[choiceIndex];
			drawMenuItem(graphics, minigame, false, screenWidth >> 1,
					(screenHeight - 240) / 2 + 20, "", false);
			textBuffer.setLength(0);
			textBuffer.append(
					Strings.get(minigameTitleKeys[minigame])).append("\n\n").
					append(Strings.get("minigInfoEnd"));
			String text = textBuffer.toString();
			Gfx.setFont(fontSmall);
			drawTextBox(graphics, text, 16,
					(screenHeight - 240) / 2 + 40 + 1, textWidth + 16 - 7,
					(screenHeight - 240) / 2 + 40 + 136 - 2, needsRedraw, false,
					true, 13888511);

			Gfx.setFont(fontMain);
			// Source offsets of each minigame's 32×32 icon in stageIconsImage, indexed by minigame
			// number; the sheet is drawn shifted by these amounts behind a 32×32 clip.
			int[] iconOffsetsX = new int[]{0, 32, 64, 96, 128, 160, 0, 32, 64, 96, 64, 160,
					0, 128, 32, 64, 96, 128, 160};
			int[] iconOffsetsY = new int[]{0, 0, 0, 0, 0, 0, 32, 32, 32, 32, 0, 32, 64, 32,
					64, 64, 64, 64, 64};
			int offset = 0;
			// Only five icons fit. For tabs 5 and 6 of the seven-game category the row shifts by 1
			// or 2 and the cursor stays on the last visible slot; choiceIndex 6 shows slots 2 to 6
			// with the cursor on slot 4, which holds slots[6].
			if (choiceIndex == 5) {
				offset = 1;
			} else if (choiceIndex == 6) {
				offset = 2;
			}

			for (int i = 0; i < (slotCount < 5 ? slotCount : 5); i++) {
				int icon = slots[i + offset];
				graphics.setClip((screenWidth - 240) / 2 + 21 + i * 42,
						176 + (screenHeight - 240) / 2 + 32 - 16, 32, 32);
				Gfx.drawImage(graphics, stageIconsImage,
						(screenWidth - 240) / 2 + 21 + i * 42 - iconOffsetsX[icon],
						176 + (screenHeight - 240) / 2 + 32 - 16 -
								iconOffsetsY[icon], 0);
			}

			// The arrows are centred vertically between the icon row's top, 176 below the 240
			// area's top, and the area's bottom. Example: screenHeight 240 gives 176 + (240 - 176
			// >> 1) - 7 = 201. The right arrow uses the second 14-pixel cell of submenuArrowsImage
			// and the left arrow the first.
			int rightArrowX = (screenWidth - 240) / 2 + 240 - 14;
			int rightArrowY = 176 + (screenHeight - 240) / 2 +
					((screenHeight - 240) / 2 + 240 -
							(176 + (screenHeight - 240) / 2) >> 1) - 7;
			graphics.setClip(rightArrowX, rightArrowY, 14, 14);
			Gfx.drawImage(graphics, submenuArrowsImage, rightArrowX - 14, rightArrowY, 0);
			int leftArrowX = (screenWidth - 240) / 2;
			int leftArrowY = 176 + (screenHeight - 240) / 2 +
					((screenHeight - 240) / 2 + 240 -
							(176 + (screenHeight - 240) / 2) >> 1) - 7;
			graphics.setClip(leftArrowX, leftArrowY, 14, 14);
			Gfx.drawImage(graphics, submenuArrowsImage, leftArrowX, leftArrowY, 0);
			int highlight;
			if (choiceIndex >= 5) {
				highlight = 4;
			} else {
				highlight = choiceIndex;
			}

			graphics.setClip((screenWidth - 240) / 2 + 21 + highlight * 42 - 4,
					176 + (screenHeight - 240) / 2 + 32 - 16 - 4, 40, 40);
			Gfx.drawImage(graphics, cursorImage,
					(screenWidth - 240) / 2 + 21 + highlight * 42 - 4,
					176 + (screenHeight - 240) / 2 + 32 - 16 - 4, 0);
		} else if (state == 123) {
			drawMenuBackground(graphics);
			drawBottomImage(graphics);
			drawCategoryPanel(graphics, true);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// The popup is a 180×96 rectangle centred in the 240 area; the two rows sit 24 and 72
			// pixels below its top.
			Gfx.setColor(graphics, 16280688);
			Gfx.fillRect(graphics, (screenWidth - 240) / 2 + 120 - 90,
					(screenHeight - 240) / 2 + 120 - 48, 180, 96);
			int centerX = (screenWidth - 240) / 2 + 120;
			int startRowY = (screenHeight - 240) / 2 + 120 - 48 + 24;
			int practiceRowY = (screenHeight - 240) / 2 + 120 - 48 + 72;
			if (!practiceSelected) {
				drawMenuItem(graphics, 0, true, centerX, startRowY,
						Strings.get("startR"), false);
				drawMenuItem(graphics, 0, false, centerX, practiceRowY,
						Strings.get("startP"), false);
			} else {
				drawMenuItem(graphics, 0, false, centerX, startRowY,
						Strings.get("startR"), false);
				drawMenuItem(graphics, 0, true, centerX, practiceRowY,
						Strings.get("startP"), false);
			}
		} else if (state == 80) {
			drawMenuBackground(graphics);

			graphics.setClip(0, 0, screenWidth, screenHeight);
			// Six minigames per page; the loop stops at item 19, so the last page shows only
			// minigame 18. A centre of 0 makes drawMenuItem use optionY and the 240 area's centre.
			int page = currentMinigame / 6;
			int item;
			for (int i = 0; i < 6 && ((item = i + page * 6) != 19); i++) {
				if (item == currentMinigame) {
					drawMenuItem(graphics, item, true, 0, 0, "", true);
				} else {
					drawMenuItem(graphics, item, false, 0, 0, "", true);
				}
			}

			graphics.setClip(0, 0, screenWidth, screenHeight);
			int rightX = (240 + (screenWidth - 240) / 2) - 14;
			int arrowY = (screenHeight - 240) / 2 + 120;
			graphics.setClip(rightX, arrowY, 14, 14);
			Gfx.drawImage(graphics, submenuArrowsImage, rightX - 14, arrowY, 0);
			int leftX = (screenWidth - 240) / 2;
			graphics.setClip(leftX, arrowY, 14, 14);
			Gfx.drawImage(graphics, submenuArrowsImage, leftX, arrowY, 0);
			drawBottomImage(graphics);
		} else if (state == 70 || state == 85 || state == 101) {
			// Setting logoHidden keeps drawTitleScreen from drawing over the list.
			logoHidden = true;
			drawSubmenuBackground(graphics);

			// The 19-entry help list gets the whole height between the 40-pixel top margin and the
			// bottom, while the short lists are centred in half of it.
			if (state == 101) {
				MainCanvas.drawMenu(graphics, MainCanvas.menuItems, 0, 40,
						screenWidth, screenHeight - 80, 1, 0, 8982801,
						MainCanvas.visibleItemCount);
			} else {
				MainCanvas.drawMenu(graphics, MainCanvas.menuItems, 0,
						40 + (screenHeight - 80 >> 2), screenWidth,
						screenHeight - 80 >> 1, 1, 0, 8982801,
						MainCanvas.visibleItemCount);
			}

			drawBottomImage(graphics);
		} else if (state >= 102 && state <= 120) {
			int minigame = 0;
			// Maps the help states 102 to 120 onto minigames 0 to 18, i.e. minigame = state - 102.
			switch (state) {
				case 102:
					minigame = 0;
					break;
				case 103:
					minigame = 1;
					break;
				case 104:
					minigame = 2;
					break;
				case 105:
					minigame = 3;
					break;
				case 106:
					minigame = 4;
					break;
				case 107:
					minigame = 5;
					break;
				case 108:
					minigame = 6;
					break;
				case 109:
					minigame = 7;
					break;
				case 110:
					minigame = 8;
					break;
				case 111:
					minigame = 9;
					break;
				case 112:
					minigame = 10;
					break;
				case 113:
					minigame = 11;
					break;
				case 114:
					minigame = 12;
					break;
				case 115:
					minigame = 13;
					break;
				case 116:
					minigame = 14;
					break;
				case 117:
					minigame = 15;
					break;
				case 118:
					minigame = 16;
					break;
				case 119:
					minigame = 17;
					break;
				case 120:
					minigame = 18;
					break;
				default:
					break;
			}

			drawSubmenuBackground(graphics);
			int iconX = screenWidth >> 1;
			int iconY = 40;
			int[] iconOffsetsX = new int[]{0, 32, 64, 96, 128, 160, 0, 32, 64, 96, 64, 160,
					0, 128, 32, 64, 96, 128, 160};
			int[] iconOffsetsY = new int[]{0, 0, 0, 0, 0, 0, 32, 32, 32, 32, 0, 32, 64, 32,
					64, 64, 64, 64, 64};

			// The minigame's icon is centred near the top, its name above it and its help text
			// below.
			graphics.setClip(iconX - 16, iconY, 32, 32);
			Gfx.drawImage(graphics, stageIconsImage,
					iconX - 16 - iconOffsetsX[minigame], iconY - iconOffsetsY[minigame], 0);
			Gfx.setFont(fontSmall);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			Gfx.drawString(graphics, Strings.get(minigameNameKeys[minigame]),
					screenWidth >> 1,
					16 - (Gfx.fontHeight(MainCanvas.font) >> 1), 1);
			drawTextBox(graphics, Strings.get(minigameHelpKeys[minigame]), 16, 80,
					layoutWidth - 16,
					layoutHeight - 32 - 8, needsRedraw, false, true, 13888511);

			Gfx.setFont(fontMain);
			drawBottomImage(graphics);
		} else if (state == 87) {
			// States 87 and 86 each show one long text (keys "about" and "h") on the layout area
			// over a black screen.
			graphics.setClip(0, 0, screenWidth, screenHeight);
			Gfx.setColor(graphics, 0);
			Gfx.fillRect(graphics, 0, 0, screenWidth, screenHeight);
			Gfx.setColor(graphics, 10409215);
			Gfx.fillRect(graphics, 0, 0, layoutWidth, layoutHeight);
			drawTextBox(graphics, Strings.get("about"), 0, 0,
					layoutWidth - 7, layoutHeight - 1,
					needsRedraw, false, true, 13888511);

			drawBottomImage(graphics);
		} else if (state == 86) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			Gfx.setColor(graphics, 0);
			Gfx.fillRect(graphics, 0, 0, screenWidth, screenHeight);
			Gfx.setColor(graphics, 10409215);
			Gfx.fillRect(graphics, 0, 0, layoutWidth, layoutHeight);
			drawTextBox(graphics, Strings.get("h"), 0, 0, layoutWidth - 7,
					layoutHeight - 1, needsRedraw, false, true, 13888511);
			drawBottomImage(graphics);
		}

		return false;
	}

	/**
	 * Maps a state or item code to a string from Strings, checked in this order: the list titles
	 * of states 70, 75 and 80, then three items special to the state-70 list, then the shared
	 * labels. The sound item's label also stops the music whenever sound is off. Unknown codes
	 * return the literal "G".
	 */
	static String stateLabel(int state, int mode) {
		if (state == 70) {
			return Strings.get("cmo");
		} else if (state == 75) {
			return Strings.get("cmmain");
		} else if (state == 80) {
			return Strings.get("cmmini");
		} else if (mode == 70) {
			if (state == 1) {
				return Strings.get("mba");
			} else if (state == -1) {
				return Strings.get("lan");
			} else if (state == 10) {
				textBuffer.setLength(0);
				textBuffer.append(Strings.get("mso")).append(" ");
				// Music is stopped every time this label is built while soundOff is 1.
				if (MainCanvas.soundOff == 1) {
					MainCanvas.stopMusic();
				}

				return textBuffer.append(
						MainCanvas.soundOff == 1 ? Strings.get("off") :
								Strings.get("on")).toString();
			}
		}

		if (state == 1) {
			return Strings.get("mba");
		} else if (state == 95) {
			return Strings.get("startR");
		} else if (state == 100) {
			return Strings.get("startP");
		} else if (state == 101) {
			return Strings.get("rhelp");
		} else if (state == 85) {
			return Strings.get("mhe");
		} else if (state == 3 || state == 86) {
			return Strings.get("minstr");
		} else if (state == 102) {
			return Strings.get("minig1");
		} else if (state == 103) {
			return Strings.get("minig2");
		} else if (state == 104) {
			return Strings.get("minig3");
		} else if (state == 105) {
			return Strings.get("minig4");
		} else if (state == 106) {
			return Strings.get("minig5");
		} else if (state == 107) {
			return Strings.get("minig6");
		} else if (state == 108) {
			return Strings.get("minig7");
		} else if (state == 109) {
			return Strings.get("minig8");
		} else if (state == 110) {
			return Strings.get("minig9");
		} else if (state == 111) {
			return Strings.get("minig10");
		} else if (state == 112) {
			return Strings.get("minig11");
		} else if (state == 113) {
			return Strings.get("minig12");
		} else if (state == 114) {
			return Strings.get("minig13");
		} else if (state == 115) {
			return Strings.get("minig14");
		} else if (state == 116) {
			return Strings.get("minig15");
		} else if (state == 117) {
			return Strings.get("minig16");
		} else if (state == 118) {
			return Strings.get("minig17");
		} else if (state == 119) {
			return Strings.get("minig18");
		} else if (state == 120) {
			return Strings.get("minig19");
		} else if (state == 87) {
			return Strings.get("c");
		} else if (state == 15) {
			return new StringBuffer().append(Strings.get("mvi")).
					append(" ").
					append(MainCanvas.vibrationOff == 1 ? Strings.get("off") :
							Strings.get("on")).toString();
		} else {
			return "G";
		}

	}

	/**
	 * Puts the large mama image back at y 58 and picks a new blink interval; Math.abs(nextInt() %
	 * 50) is 0 to 49, so blinkTarget is 20 to 69 frames.
	 */
	private static void resetMamaPosition() {
		mamaY = 58;
		blinkTarget = 20 + Math.abs(random.nextInt() % 50);
		blinkCounter = 0;
		eyesOpen = true;
	}

	/**
	 * Draws the title-screen images unless logoHidden is set, loading any that play released, and
	 * always returns 0 with the full-screen clip restored.
	 */
	static int drawTitleScreen(Graphics graphics) {
		if (!logoHidden) {
			if (mamaBigImage == null) {
				mamaBigImage = Gfx.loadImage("/mamaBig.png");
			}

			if (logoImage == null) {
				logoImage = Gfx.loadImage("/menuLogo.png");
			}

			if (eyesImage == null) {
				eyesImage = Gfx.loadImage("/bigMama_eyes.png");
			}

			if (eyeStarImage == null) {
				eyeStarImage = Gfx.loadImage("/eyestar.png");
			}

			Gfx.drawImage(graphics, mamaBigImage, screenWidth >> 1, mamaY, 0);
			Gfx.drawImage(graphics, logoImage, screenWidth - 233 >> 1, 58, 0);
			// The image rises 3 pixels per frame: from 58 it reaches 10 after 16 frames, and
			// blinking starts.
			if (mamaY > 10) {
				mamaY -= 3;
			} else if (mamaY <= 10) {
				// Blink cycle: frames 0 to blinkTarget - 1 draw nothing extra apart from the
				// sparkle in the first 10 frames after a reset, frames blinkTarget and blinkTarget
				// + 1 draw the eye overlay, and the frame after that starts a new cycle with a new
				// random length.
				if (blinkCounter < blinkTarget) {
					if (eyesOpen && blinkCounter < 10) {
						Gfx.drawImage(graphics, eyeStarImage,
								(screenWidth >> 1) + 17, mamaY + 29, 0);
						Gfx.drawImage(graphics, eyeStarImage,
								(screenWidth >> 1) + 38, mamaY + 29, 0);
					} else if (blinkCounter == 10) {
						eyesOpen = false;
					}

					blinkCounter++;
				} else if (blinkCounter > blinkTarget + 1) {
					blinkCounter = 0;
					blinkTarget = 20 + Math.abs(random.nextInt() % 50);
				} else {
					Gfx.drawImage(graphics, eyesImage,
							(screenWidth >> 1) + 15, mamaY + 28, 0);
					blinkCounter++;
				}
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		return 0;
	}

	/**
	 * Paints the list and category backgrounds from the style bits in menuFlags. Without 0x8000
	 * and 0x10000 it only tiles one of the two submenu backgrounds, plus a white band for style
	 * 0x100000. With either bit it draws the full category layout: title plate, five meal icons
	 * with arrows, the tab strip with the selected tab in front, and the category's title and info
	 * labels.
	 */
	private static void drawMenuBackground(Graphics graphics) {
		if ((menuFlags & 0x8000L) == 0L && (menuFlags & 0x10000L) == 0L) {
			if ((menuFlags & 0x20000L) != 0L) {
				tileImage(graphics, 16, 16, submenuBackground1);
				return;
			}
			if ((menuFlags & 0x40000L) != 0L) {
				tileImage(graphics, 16, 16, submenuBackground1);
				return;
			}
			if ((menuFlags & 0x100000L) != 0L) {
				tileImage(graphics, 16, 16, submenuBackground2);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				Gfx.setColor(graphics, 0xffffff);
				Gfx.fillRect(graphics, 0, (screenHeight - 240) / 2 + 40,
						screenWidth, 136);
			}
			return;
		}
		int top = (screenHeight - 240) / 2;
		tileImage(graphics, 16, 16, submenuBackground2);
		graphics.setClip((screenWidth - 240) / 2 + 120 - 72, top + 8, 144, 28);
		Gfx.drawImage(graphics, dividerImage,
				(screenWidth - 240) / 2 + 120 - 72, top + 8, 0);
		Gfx.drawString(graphics, Strings.get("mTitle"),
				(screenWidth - 240) / 2 + 120, top + 8 + 14 - 7, 1);
		for (int i = 0; i < 5; i++) {
			// The five icons are centred in five equal columns between 14-pixel margins. Example:
			// layoutWidth 240 gives 42-pixel columns, so icon 0 starts at 14 + 42 - 21 - 16 = 19;
			// the sheet holds the icons 32 pixels apart.
			int iconX = 14 + (i + 1) * ((layoutWidth - 28) / 5) -
					(layoutWidth - 28) / 5 / 2 - 16;
			graphics.setClip(iconX, top + 56, 32, 32);
			Gfx.drawImage(graphics, mealIconsImage, iconX - (i << 5), top + 56,
					0);
		}

		Gfx.setColor(graphics, 16316628);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		Gfx.fillRect(graphics, 0, top + 134, screenWidth, screenHeight - 134);
		int tabIndex = 0;
		String titleLabel = "";
		String infoLabel = "";
		if ((menuFlags & 2L) != 0L) {
			titleLabel = Strings.get("maing1");
			infoLabel = Strings.get("maingi1");
			tabIndex = 0;
		} else if ((menuFlags & 4L) != 0L) {
			titleLabel = Strings.get("maing2");
			infoLabel = Strings.get("maingi2");
			tabIndex = 1;
		} else if ((menuFlags & 8L) != 0L) {
			titleLabel = Strings.get("maing3");
			infoLabel = Strings.get("maingi3");
			tabIndex = 2;
		} else if ((menuFlags & 16L) != 0L) {
			titleLabel = Strings.get("maing4");
			infoLabel = Strings.get("maingi4");
			tabIndex = 3;
		} else if ((menuFlags & 32L) != 0L) {
			titleLabel = Strings.get("maing5");
			infoLabel = Strings.get("maingi5");
			tabIndex = 4;
		}

		int tabTop = (screenHeight - 240) / 2;
		// Tabs overlap, tab i starting at 10 + 15 × i. The strip left of the selected tab, the
		// back tabs to its right (sheet x 160), the strip continued every 60 pixels, the back tabs
		// to its left (sheet x 180) and finally the 160-pixel front tab are drawn in this order so
		// the selected tab covers its neighbours.
		int leftWidth = 10 + tabIndex * 15 + 5;
		graphics.setClip(0, (screenHeight - 240) / 2 + 134 - 2, leftWidth, 22);
		Gfx.drawImage(graphics, tabsImage, -5,
				(screenHeight - 240) / 2 + 134 - 2, 0);
		for (int tab = 4; tab > tabIndex; tab--) {
			int tabX = 170 + (tab - 1) * 15 - 5;
			graphics.setClip(tabX, tabTop + 134 - 18 - 2, 20, 18);
			Gfx.drawImage(graphics, tabsImage, tabX - 160, tabTop + 134 - 18 - 2, 0);
		}

		leftWidth += 155;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		for (int stripX = leftWidth; stripX < screenWidth; stripX += 60) {
			graphics.setClip(stripX, tabTop + 134 - 2, 60, 22);
			Gfx.drawImage(graphics, tabsImage, stripX - 5, tabTop + 134 - 2, 0);
		}

		for (int tab = 0; tab < tabIndex; tab++) {
			int tabX = 10 + tab * 15;
			graphics.setClip(tabX, tabTop + 134 - 18 - 2, 20, 18);
			Gfx.drawImage(graphics, tabsImage, tabX - 180, tabTop + 134 - 18 - 2, 0);
		}

		int activeX = 10 + tabIndex * 15;
		graphics.setClip(activeX, tabTop + 134 - 22, 160, 22);
		Gfx.drawImage(graphics, tabsImage, activeX, tabTop + 134 - 22, 0);
		int rightArrowX = layoutWidth - 14;
		int rightArrowY = tabTop + 56 + 16 - 7;
		graphics.setClip(rightArrowX, rightArrowY, 14, 14);
		Gfx.drawImage(graphics, submenuArrowsImage, rightArrowX - 14, rightArrowY, 0);
		int leftArrowY = tabTop + 56 + 16 - 7;
		graphics.setClip(0, leftArrowY, 14, 14);
		Gfx.drawImage(graphics, submenuArrowsImage, 0, leftArrowY, 0);
		// The divider is laid in 40-pixel pieces under the front tab, the last piece cut to fit;
		// the 2-pixel clip lies 28 rows below the image's top, so only that thin line of the
		// divider image shows.
		for (int lineX = activeX + 5; lineX < activeX + 160 - 5; lineX += 40) {
			if (lineX + 40 > activeX + 160 - 5) {
				graphics.setClip(lineX, tabTop + 136, activeX + 160 - 5 - lineX, 2);
			} else {
				graphics.setClip(lineX, tabTop + 136, 40, 2);
			}

			Gfx.drawImage(graphics, dividerImage, lineX, tabTop + 136 - 28, 0);
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		Gfx.drawString(graphics, titleLabel, activeX + 80,
				tabTop + 134 - 22 + 11 - (Gfx.fontHeight(MainCanvas.font) >> 1), 5);
		// Two more divider lines of 114 pixels, at y 179 and 217 of the 240 area, frame the info
		// area on the right where the info label and drawCategoryPanel's stars appear.
		for (int lineX = (screenWidth - 240) / 2 + 110;
		     lineX < (screenWidth - 240) / 2 + 110 + 114; lineX += 40) {
			if (lineX + 40 > (screenWidth - 240) / 2 + 110 + 114) {
				graphics.setClip(lineX, tabTop + 179,
						(screenWidth - 240) / 2 + 110 + 114 - lineX, 2);
			} else {
				graphics.setClip(lineX, tabTop + 179, (screenWidth - 240) / 2 + 40, 2);
			}

			Gfx.drawImage(graphics, dividerImage, lineX, tabTop + 179 - 28, 0);
		}

		for (int lineX = (screenWidth - 240) / 2 + 110;
		     lineX < (screenWidth - 240) / 2 + 110 + 114; lineX += 40) {
			if (lineX + 40 > (screenWidth - 240) / 2 + 110 + 114) {
				graphics.setClip(lineX, tabTop + 217,
						(screenWidth - 240) / 2 + 110 + 114 - lineX, 2);
			} else {
				graphics.setClip(lineX, tabTop + 217, (screenWidth - 240) / 2 + 40, 2);
			}

			Gfx.drawImage(graphics, dividerImage, lineX, tabTop + 217 - 28, 0);
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		Gfx.drawString(graphics, infoLabel,
				(screenWidth - 240) / 2 + 110 + 57, tabTop + 179 -
						Gfx.fontHeight(
						MainCanvas.font), 5);
	}

	// Tiles the image over the whole screen in 16 pixel steps; the size arguments are ignored.
	private static void tileImage(Graphics graphics, int tileWidth, int tileHeight,
	                              Image image) {
		for (int tileY = 0; tileY < screenHeight; tileY += 16) {
			for (int tileX = 0; tileX < screenWidth; tileX += 16) {
				Gfx.drawImage(graphics, image, tileX, tileY, 0);
			}
		}
	}

	/**
	 * Draws one button of the minigame list or a popup row. A centre of 0 picks the default (row y
	 * from optionY, x at the 240 area's centre), so an item cannot be placed at coordinate 0. The
	 * button area is first repainted with the current style's background, then the unselected
	 * button is drawn and the 2-pixel larger selected frame over it.
	 */
	private static void drawMenuItem(Graphics graphics, int item, boolean selected,
	                                 int centerX, int centerY, String label,
	                                 boolean withStars) {
		if (centerY == 0) {
			centerY = optionY[optionRow[item]];
		}

		if (centerX == 0) {
			centerX = (screenWidth - 240) / 2 + 120;
		}

		graphics.setClip(centerX - 86, centerY - 14, 172, 28);
		if ((menuFlags & 0x10000L) != 0L) {
			Gfx.setColor(graphics, 16280688);
			Gfx.fillRect(graphics, (screenWidth - 240) / 2 + 120 - 90,
					(screenHeight - 240) / 2 + 120 - 48, 180, 96);
		} else if ((menuFlags & 128L) != 0L) {
			tileImage(graphics, 16, 16, submenuBackground2);
		} else {
			tileImage(graphics, 16, 16, submenuBackground1);
		}

		Gfx.drawImage(graphics, buttonUnselectedImage, centerX - 84,
				centerY - 12, 0);
		if (selected) {
			Gfx.drawImage(graphics, buttonSelectedImage, centerX - 86,
					centerY - 14, 0);
		}

		if (withStars) {
			int score;
			// Score icon priority: bit 4, set after the third cleared level, then bit 2, otherwise
			// icon 1.
			if (((score = minigameScores[item]) & 4) != 0) {
				drawScoreIcon(graphics, centerX, centerY, 4);
			} else if ((score & 2) != 0) {
				drawScoreIcon(graphics, centerX, centerY, 2);
			} else {
				drawScoreIcon(graphics, centerX, centerY, 1);
			}

			graphics.setClip(centerX - 86, centerY - 14, 172, 172);
		}

		if (label == "") {
			label = Strings.get(minigameNameKeys[item]);
		}

		if (withStars) {
			Gfx.drawString(graphics, label, centerX - 39,
					centerY - (Gfx.fontHeight(MainCanvas.font) >> 1), 0);
		} else {
			Gfx.drawString(graphics, label, centerX - 84 + 34,
					centerY - (Gfx.fontHeight(MainCanvas.font) >> 1), 1);
		}
	}

	/**
	 * Cuts one icon from submenuIconsImage: score 2 is 22×20 at x 0, 4 is 22×24 at x 22 and 1 is
	 * 16×12 at x 44. It is centred vertically on y, 12 pixels inside the button's left edge; any
	 * other score gives a zero-size clip.
	 */
	private static void drawScoreIcon(Graphics graphics, int x, int y, int score) {
		int w = 0;
		int h = 0;
		int ox = 0;
		if (score == 2) {
			w = 22;
			h = 20;
			ox = 0;
		} else if (score == 4) {
			w = 22;
			h = 24;
			ox = 22;
		} else if (score == 1) {
			w = 16;
			h = 12;
			ox = 44;
		}

		graphics.setClip(x - 84 + 12, y - (h >> 1), w, h);
		Gfx.drawImage(graphics, submenuIconsImage, x - 84 + 12 - ox, y - (h >> 1), 0);
	}

	/**
	 * Marks the chosen category: a cursor around its meal icon, its meal picture at the bottom
	 * left with a two-line shadow, and up to three stars from categoryStars. The column comes from
	 * categoryIndex in the popup (state 123) and from the tab bit otherwise.
	 */
	private static void drawCategoryPanel(Graphics graphics, boolean fromCategoryIndex) {
		int column = 0;
		int mealSrcX = 0;
		int mealSrcY = 0;
		// The meal pictures form a two-column grid of 80×60 cells; column c is taken from x (c %
		// 2) × 80 and y (c / 2) × 60, e.g. column 3 from (80, 60).
		if (fromCategoryIndex) {
			if (categoryIndex == 1) {
				column = 0;
				mealSrcX = 0;
				mealSrcY = 0;
			} else if (categoryIndex == 2) {
				column = 1;
				mealSrcX = 80;
				mealSrcY = 0;
			} else if (categoryIndex == 3) {
				column = 2;
				mealSrcX = 0;
				mealSrcY = 60;
			} else if (categoryIndex == 4) {
				column = 3;
				mealSrcX = 80;
				mealSrcY = 60;
			} else if (categoryIndex == 5) {
				column = 4;
				mealSrcX = 0;
				mealSrcY = 120;
			}
		} else if ((menuFlags & 2L) != 0L) {
			column = 0;
			mealSrcX = 0;
			mealSrcY = 0;
		} else if ((menuFlags & 4L) != 0L) {
			column = 1;
			mealSrcX = 80;
			mealSrcY = 0;
		} else if ((menuFlags & 8L) != 0L) {
			column = 2;
			mealSrcX = 0;
			mealSrcY = 60;
		} else if ((menuFlags & 16L) != 0L) {
			column = 3;
			mealSrcX = 80;
			mealSrcY = 60;
		} else if ((menuFlags & 32L) != 0L) {
			column = 4;
			mealSrcX = 0;
			mealSrcY = 120;
		}

		// Same column centring as the meal icons in drawMenuBackground, with the 40-pixel cursor 4
		// pixels wider than the icon on each side.
		int iconX = 14 + (column + 1) * ((layoutWidth - 28) / 5) -
				(layoutWidth - 28) / 5 / 2 - 20;
		int iconY = (screenHeight - 240) / 2 + 56;
		graphics.setClip(iconX, iconY, 40, 40);
		Gfx.drawImage(graphics, cursorImage, iconX, iconY, 0);
		graphics.setClip((screenWidth - 240) / 2 + 16,
				(screenHeight - 240) / 2 + 160, 80, 60);
		Gfx.drawImage(graphics, smallMealsImage, (screenWidth - 240) / 2 + 16 - mealSrcX,
				(screenHeight - 240) / 2 + 160 - mealSrcY, 0);
		graphics.setClip((screenWidth - 240) / 2, (screenHeight - 240) / 2,
				(screenWidth - 240) / 2 + 240, (screenHeight - 240) / 2 + 240);
		Gfx.setColor(graphics, 16752163);
		Gfx.fillRect(graphics, (screenWidth - 240) / 2 + 16 + 2,
				(screenHeight - 240) / 2 + 160 + 60, 80, 2);
		Gfx.fillRect(graphics, (screenWidth - 240) / 2 + 16 + 80,
				(screenHeight - 240) / 2 + 160 + 2, 2, 60);
		// Grade bit 16 shows one star, 32 two and 64 three, 38 pixels apart in the info area; a
		// stored 8, or no badge, shows none.
		if ((categoryStars[column] & 16) != 0) {
			int sx = (screenWidth - 240) / 2 + 110 + 19 - 13;
			int sy = (screenHeight - 240) / 2 + 179 + 19 - 13;
			graphics.setClip(sx, sy, 26, 27);
			Gfx.drawImage(graphics, starImage, sx, sy, 0);
			return;
		} else if ((categoryStars[column] & 32) != 0) {
			int sx = (screenWidth - 240) / 2 + 110 + 19 - 13;
			int sy = (screenHeight - 240) / 2 + 179 + 19 - 13;
			graphics.setClip(sx, sy, 26, 27);
			Gfx.drawImage(graphics, starImage, sx, sy, 0);
			int sx2 = (screenWidth - 240) / 2 + 110 + 57 - 13;
			int sy2 = (screenHeight - 240) / 2 + 179 + 19 - 13;
			graphics.setClip(sx2, sy2, 26, 27);
			Gfx.drawImage(graphics, starImage, sx2, sy2, 0);
			return;
		} else if ((categoryStars[column] & 64) != 0) {
			int sx = (screenWidth - 240) / 2 + 110 + 19 - 13;
			int sy = (screenHeight - 240) / 2 + 179 + 19 - 13;
			graphics.setClip(sx, sy, 26, 27);
			Gfx.drawImage(graphics, starImage, sx, sy, 0);
			int sx2 = (screenWidth - 240) / 2 + 110 + 57 - 13;
			int sy2 = (screenHeight - 240) / 2 + 179 + 19 - 13;
			graphics.setClip(sx2, sy2, 26, 27);
			Gfx.drawImage(graphics, starImage, sx2, sy2, 0);
			int sx3 = (screenWidth - 240) / 2 + 110 + 95 - 13;
			int sy3 = (screenHeight - 240) / 2 + 179 + 19 - 13;
			graphics.setClip(sx3, sy3, 26, 27);
			Gfx.drawImage(graphics, starImage, sx3, sy3, 0);
		}
	}

	/**
	 * Draws text through the shared scroller. With reset set it reloads the text and bounds, calls
	 * scroll(-1) once and clears needsRedraw, and textOverflows then tells drawFrame whether the
	 * text must auto-scroll. Without reset it redraws what the scroller already holds, which is
	 * why callers pass needsRedraw to reload only after a change.
	 */
	private static void drawTextBox(Graphics graphics, String text, int x, int y,
	                                int w, int h, boolean reset, boolean unused,
	                                boolean wrap, int color) {
		if (reset) {
			scroller.reset();
			scroller.addText(text);
			scroller.setBounds(x, y, w, h, 0);
			needsRedraw = false;
			scroller.scroll(-1);
			if (scroller.contentHeight > scroller.viewHeight) {
				textOverflows = true;
			} else {
				textOverflows = false;
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		Gfx.setColor(graphics, color);
		scroller.drawText(graphics, true, wrap);
	}

	/**
	 * Paints the play background. A positive w restricts painting to that rectangle by
	 * intersecting every clip with it, so a small area can be repainted behind a moving sprite; w
	 * of 0 repaints everything. The sky depends on currentMinigame and the decorations on the
	 * background bit chosen in enterMinigame.
	 */
	static void drawFrameRect(Graphics graphics, int x, int y, int w, int h) {
		if (w > 0) {
			graphics.clipRect(x, y, w, h);
		} else {
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}

		Gfx.setColor(graphics, 0);
		Gfx.fillRect(graphics, 0, 0, screenWidth, screenHeight);
		if ((backgroundFlags & 0x10000000L) != 0L) {
			Gfx.setColor(graphics, 0);
			Gfx.fillRect(graphics, 0, 0, screenWidth, 24);
			Gfx.setColor(graphics, 0);
			// The second black bar starts at 37 + 2 × ((screenHeight - 240) / 2), since the
			// layoutWidth terms are multiplied by 0; screenHeight 240 puts it at y 37.
			Gfx.fillRect(graphics, 0, 24 +
					(11 + (screenHeight - 240) / 2) + 1 +
					0 * layoutWidth + 0 * layoutWidth + 0 * layoutWidth +
					0 * layoutWidth + 0 * layoutWidth + 0 * layoutWidth +
					(0 * layoutWidth + (screenHeight - 240) / 2) + 1,
					screenWidth, 24);
			switch (currentMinigame) {
				case 0:
					if (w > 0) {
						drawStatusBars(graphics, x, y, w, h);
						break;
					}
					drawStatusBars(graphics, 0, 0, 0, 0);
					break;
				case 1:
				case 4:
				case 5:
				case 6:
				case 11:
				case 14:
				case 15:
				case 18:
					if (w > 0) {
						drawBottomGradient(graphics, 48, x, y, w, h);
					} else {
						drawBottomGradient(graphics, 48, 0, 0, 0, 0);
					}
					graphics.setClip(0, 0, layoutWidth, layoutHeight);
					if (w > 0) {
						drawTrackLines(graphics, layoutHeight - 24, x, y, w, h);
						break;
					}
					drawTrackLines(graphics, layoutHeight - 24, 0, 0, 0, 0);
					break;
				case 2:
				case 10:
				case 16:
					if (w > 0) {
						drawHorizonBands(graphics, 0, x, y, w, h);
						break;
					}
					drawHorizonBands(graphics, 0, 0, 0, 0, 0);
					break;
				case 3:
				case 9:
				case 13:
				case 17:
					if (w > 0) {
						drawHorizonBands(graphics, 26, x, y, w, h);
					} else {
						drawHorizonBands(graphics, 26, 0, 0, 0, 0);
					}

					graphics.setClip(0, 0, layoutWidth, layoutHeight);
					if (w > 0) {
						drawTrackLines(graphics, layoutHeight - 24 - 26, x, y, w, h);
						break;
					}
					drawTrackLines(graphics, layoutHeight - 24 - 26, 0, 0, 0, 0);
					break;
				case 7:
				case 8:
				case 12:
					drawBottomGradient(graphics, 24, x, y, w, h);
					graphics.setClip(0, 0, layoutWidth, layoutHeight);
					if (w > 0) {
						drawTrackLines(graphics, layoutHeight - 24 - 4, x, y, w, h);
						break;
					}
					drawTrackLines(graphics, layoutHeight - 24 - 4, 0, 0, 0, 0);
					break;
				default:
					break;
			}
		}
		// background01: a 39-pixel left cap and a 156-pixel right piece (from image x 84) of the
		// strip at y 24, with the gap between them filled by a flat colour.
		if ((backgroundFlags & 0x400000L) != 0L) {
			graphics.setClip(0, 24, 39, 24);
			if (w > 0) {
				graphics.clipRect(x, y, w, h);
			}
			Gfx.drawImage(graphics, backgroundImage, 0, 24, 0);
			graphics.setClip(layoutWidth - 156, 24, 156, 24);
			if (w > 0) {
				graphics.clipRect(x, y, w, h);
			}
			Gfx.drawImage(graphics, backgroundImage, layoutWidth - 156 - 84, 24, 0);
			graphics.setClip(39, 24, layoutWidth - 39 - 156, layoutHeight);
			if (w > 0) {
				graphics.clipRect(x, y, w, h);
			}
			Gfx.setColor(graphics, 16766538);
			Gfx.fillRect(graphics, 39, 24, layoutWidth, 24);
			// Bit 2 (minigame 4) adds a 232×133 picture centred on screen, taken from below the
			// image's top strip, and ends the method.
			if ((backgroundFlags & 2L) != 0L) {
				graphics.setClip(screenWidth - 232 >> 1, screenHeight - 133 >> 1, 232, 133);
				Gfx.drawImage(graphics, backgroundImage, screenWidth - 232 >> 1, (screenHeight - 133 >> 1) - 24, 0);
				return;
			}
		} else if ((backgroundFlags & 0x800000L) != 0L) {
			graphics.setClip(0, 24, 120, 38);
			if (w > 0) {
				graphics.clipRect(x, y, w, h);
			}
			Gfx.drawImage(graphics, backgroundImage, 0, 24, 0);
			graphics.setClip(layoutWidth - 120, 24, 120, 38);
			if (w > 0) {
				graphics.clipRect(x, y, w, h);
			}
			Gfx.drawImage(graphics, backgroundImage, layoutWidth - 120 - 120, 24, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			if (w > 0) {
				graphics.clipRect(x, y, w, h);
			}
			int bandW = (screenWidth - 240) / 2 << 1;
			Gfx.setColor(graphics, 16758090);
			Gfx.fillRect(graphics, 120, 24, bandW, 19);
			Gfx.setColor(graphics, 16762442);
			Gfx.fillRect(graphics, 120, 43, bandW, 19);
			int bandY = layoutHeight - 24 - 13;
			int bandX = (screenWidth >> 1) - 120;
			graphics.setClip(bandX, bandY, 240, 13);
			if (w > 0) {
				graphics.clipRect(x, y, w, h);
			}
			Gfx.drawImage(graphics, backgroundImage, bandX, bandY - 38, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			if (w > 0) {
				graphics.clipRect(x, y, w, h);
			}
			Gfx.setColor(graphics, 14580224);
			Gfx.fillRect(graphics, 0, bandY, (screenWidth - 240) / 2, 1);
			Gfx.setColor(graphics, 12347906);
			Gfx.fillRect(graphics, 0, bandY + 1, (screenWidth - 240) / 2, 12);
			Gfx.setColor(graphics, 14580224);
			Gfx.fillRect(graphics, (screenWidth - 240) / 2 + 240, bandY,
					(screenWidth - 240) / 2, 1);
			Gfx.setColor(graphics, 12347906);
			Gfx.fillRect(graphics, (screenWidth - 240) / 2 + 240, bandY + 1,
					(screenWidth - 240) / 2, 12);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			if (w > 0) {
				graphics.clipRect(x, y, w, h);
				drawTrackLines(graphics, bandY, x, y, w, h);
			} else {
				drawTrackLines(graphics, bandY, 0, 0, 0, 0);
			}
			// Bit 4 (minigame 5) adds a centred picture from image row 51 and ends the method.
			if ((backgroundFlags & 4L) != 0L) {
				graphics.setClip(screenWidth - 232 >> 1,
						screenHeight - 112 >> 1, 232, 118);
				Gfx.drawImage(graphics, backgroundImage, screenWidth - 232 >> 1,
						(screenHeight - 112 >> 1) - 51, 0);
				return;
			}
		} else {
			// background03 (minigame 0): the top strip tiled every 160 pixels, a 16-pixel ground
			// band 40 above the bottom with track lines above it, and three corner decorations cut
			// from below the image's 19-pixel strip.
			if ((backgroundFlags & 0x1000000L) != 0L) {
				for (int tileX = 0; tileX < layoutWidth; tileX += 160) {
					int tileWidth;
					if (tileX + 160 > layoutWidth) {
						tileWidth = layoutWidth - tileX;
					} else {
						tileWidth = 160;
					}

					graphics.setClip(tileX, 24, tileWidth, 19);
					if (w > 0) {
						graphics.clipRect(x, y, w, h);
					}
					Gfx.drawImage(graphics, backgroundImage, tileX, 24, 0);
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				if (w > 0) {
					graphics.clipRect(x, y, w, h);
				}
				int groundY = layoutHeight - 24 - 1 - 15;
				Gfx.setColor(graphics, 14580224);
				Gfx.fillRect(graphics, 0, groundY, layoutWidth, 1);
				Gfx.setColor(graphics, 14580480);
				Gfx.fillRect(graphics, 0, groundY + 1, layoutWidth, 15);
				if (w > 0) {
					drawTrackLines(graphics, groundY, x, y, w, h);
				} else {
					drawTrackLines(graphics, groundY, 0, 0, 0, 0);
				}
				int decorY = groundY - 9 - 2 - 1;
				graphics.setClip(0, decorY - 85, 35, 85);
				if (w > 0) {
					graphics.clipRect(x, y, w, h);
				}
				Gfx.drawImage(graphics, backgroundImage, 0, decorY - 85 - 19, 0);
				graphics.setClip(layoutWidth - 69, decorY - 44, 69, 44);
				if (w > 0) {
					graphics.clipRect(x, y, w, h);
				}
				Gfx.drawImage(graphics, backgroundImage, layoutWidth - 69 - 53, decorY - 44 - 19, 0);
				decorY -= 44;
				graphics.setClip(layoutWidth - 18, decorY - 59, 18, 59);
				if (w > 0) {
					graphics.clipRect(x, y, w, h);
				}
				Gfx.drawImage(graphics, backgroundImage, layoutWidth - 18 - 35, decorY - 59 - 19, 0);
				return;
			}
			// background04: minigames 7 and 8 get a centred 223×176 picture plus a 4-pixel ground
			// strip from image row 176 tiled every 120 pixels; minigame 12 (0x4000000) gets only
			// the strip.
			if ((backgroundFlags & 0x2000000L) != 0L) {
				graphics.setClip((layoutWidth - 223 >> 1), (layoutHeight - 176 >> 1), 223, 176);
				if (w > 0) {
					graphics.clipRect(x, y, w, h);
				}
				Gfx.drawImage(graphics, backgroundImage, (layoutWidth - 223 >> 1), (layoutHeight - 176 >> 1), 0);
				for (int stripX = 0; stripX < layoutWidth; stripX += 120) {
					graphics.setClip(stripX, layoutHeight - 24 - 4, 120, 4);
					if (w > 0) {
						graphics.clipRect(x, y, w, h);
					}
					Gfx.drawImage(graphics, backgroundImage, stripX, layoutHeight - 24 - 4 - 176, 0);
				}
			} else if ((backgroundFlags & 0x4000000L) != 0L) {
				for (int stripX = 0; stripX < layoutWidth; stripX += 120) {
					graphics.setClip(stripX, layoutHeight - 24 - 4, 120, 4);
					if (w > 0) {
						graphics.clipRect(x, y, w, h);
					}
					Gfx.drawImage(graphics, backgroundImage, stripX, layoutHeight - 24 - 4 - 176, 0);
				}
			} else if ((backgroundFlags & 0x8000000L) != 0L) {
				int imageX = (layoutWidth - 203 >> 1);
				if (currentMinigame == 17) {
					imageX = 100;
				}
				graphics.setClip(imageX, (layoutHeight - 112 >> 1), 203, 112);
				if (w > 0) {
					graphics.clipRect(x, y, w, h);
				}
				Gfx.drawImage(graphics, backgroundImage, imageX, (layoutHeight - 112 >> 1), 0);
				graphics.setClip(0, 24, 83, 38);
				if (w > 0) {
					graphics.clipRect(x, y, w, h);
				}
				Gfx.drawImage(graphics, backgroundImage, -121, -88, 0);
				graphics.setClip(0, layoutHeight - 24 - 26, 22, 26);
				if (w > 0) {
					graphics.clipRect(x, y, w, h);
				}
				Gfx.drawImage(graphics, backgroundImage, 0, layoutHeight - 24 - 26 - 112, 0);
				graphics.setClip(layoutWidth - 22, layoutHeight - 24 - 26, 22, 26);
				if (w > 0) {
					graphics.clipRect(x, y, w, h);
				}
				Gfx.drawImage(graphics, backgroundImage, layoutWidth - 22 - 99, layoutHeight - 24 - 26 - 112, 0);
				for (int stripX = 22; stripX < layoutWidth - 22; stripX += 77) {
					int stripWidth = 77;
					if (stripX + 77 > layoutWidth - 22) {
						stripWidth = layoutWidth - 22 - stripX;
					}
					graphics.setClip(stripX, layoutHeight - 24 - 26, stripWidth, 26);
					if (w > 0) {
						graphics.clipRect(x, y, w, h);
					}
					Gfx.drawImage(graphics, backgroundImage, stripX - 22, layoutHeight - 24 - 26 - 112, 0);
				}
			}
		}
	}

	/**
	 * Draws the bottom message area from messageFlags: bit 8 a white box with text, bit 2 or 4 a
	 * speech bubble, then the small mama image, an optional sign and mark beside it, and a row of
	 * key icons. Bit 0x1000000 moves the image and icons to the left-side layout, and 0x2000000
	 * lifts them 24 pixels, above the bottom bar.
	 */
	private static void drawMessageBox(Graphics graphics, String text) {
		if ((messageFlags & 8L) != 0L) {
			graphics.setClip(0, layoutHeight - 46, layoutWidth, 46);
			Gfx.setColor(graphics, 0xffffff);
			Gfx.fillRoundRect(graphics, 0, layoutHeight - 46, layoutWidth, 46, 8, 8);
			Gfx.setColor(graphics, 0);
			graphics.drawRoundRect(0, layoutHeight - 46, layoutWidth, 46, 8, 8);
		} else if ((messageFlags & 2L) != 0L) {
			graphics.setClip(0, layoutHeight - 46, layoutWidth, 46);
			drawBubble(graphics, text, layoutWidth / 6,
					layoutHeight - 46 + 11, layoutWidth / 2, 23, true, true);
		} else if ((messageFlags & 4L) != 0L) {
			graphics.setClip(0, layoutHeight - 46, layoutWidth, 46);
			drawBubble(graphics, text, layoutWidth / 6,
					layoutHeight - 46 + 11, layoutWidth / 2, 23, false, true);
		}

		boolean vertical = false;
		int mamaX;
		int signX;
		int baseY;
		if ((messageFlags & 0x1000000L) != 0L) {
			vertical = true;
			mamaX = 72;
			signX = 38;
			baseY = layoutHeight - 24;
		} else if ((messageFlags & 0x2000000L) != 0L) {
			// Right layout: the image 40 pixels from the right edge and the sign 34 pixels left of
			// it; layoutWidth 240 puts them at 200 and 166.
			signX = (mamaX = layoutWidth - 40) - 32 - 2;
			baseY = layoutHeight - 24;
		} else {
			signX = (mamaX = layoutWidth - 40) - 32 - 2;
			baseY = layoutHeight;
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		Gfx.drawImage(graphics, mamaSmallImage, mamaX, baseY - 40, 0);
		// Bits 0x10 and 0x20 pick the two sign pictures in responseSignsImage (sheet x 0 and 32),
		// each with a 6×14 post below; drawPlayScreen sets 0x10 for score 8 and 0x20 for scores 16
		// and 4.
		if ((messageFlags & 0x10L) != 0L) {
			graphics.setClip(signX + 16 - 3, baseY - 14, 6, 14);
			Gfx.drawImage(graphics, responseSignsImage, signX + 16 - 3, baseY - 14 - 39, 0);
			graphics.setClip(signX, baseY - 39 - 14, 32, 39);
			Gfx.drawImage(graphics, responseSignsImage, signX, baseY - 39 - 14, 0);
		} else if ((messageFlags & 0x20L) != 0L) {
			graphics.setClip(signX + 16 - 3, baseY - 14, 6, 14);
			Gfx.drawImage(graphics, responseSignsImage, signX + 16 - 3 - 6, baseY - 14 - 39, 0);
			graphics.setClip(signX, baseY - 39 - 14, 32, 39);
			Gfx.drawImage(graphics, responseSignsImage, signX - 32, baseY - 39 - 14, 0);
		}

		// Marks 0x40, 0x80 and 0x100 take 14×14 cells at sheet x 12, 26 and 40 on row 39, drawn
		// over the sign.
		if ((messageFlags & 0x40L) != 0L) {
			int markX = signX + 16 - 7;
			int markY = baseY - 19 - 14 - 7 + 3;
			graphics.setClip(markX, markY, 14, 14);
			Gfx.drawImage(graphics, responseSignsImage, markX - 12, markY - 39, 0);
		} else if ((messageFlags & 0x80L) != 0L) {
			int markX = signX + 16 - 7;
			int markY = baseY - 19 - 14 - 7 + 3;
			graphics.setClip(markX, markY, 14, 14);
			Gfx.drawImage(graphics, responseSignsImage, markX - 26, markY - 39, 0);
		} else if ((messageFlags & 0x100L) != 0L) {
			int markX = signX + 16 - 7;
			int markY = baseY - 19 - 14 - 7 + 3;
			graphics.setClip(markX, markY, 14, 14);
			Gfx.drawImage(graphics, responseSignsImage, markX - 40, markY - 39, 0);
		}

		if ((messageFlags & 8L) != 0L) {
			Gfx.setFont(fontSmall);
			drawTextBox(graphics, text, 5, layoutHeight - 46, layoutWidth - 40 - 40 - 7 - 5, layoutHeight, needsRedraw, false, false, 13888511);
			Gfx.setFont(fontMain);
		}

		// Bit 0x800000 switches every key icon to the large 20-pixel size.
		boolean focused = (messageFlags & 0x800000L) != 0L;
		int slotIndex = 0;
		// Fourteen icon bits are tested in this fixed order, each with its own source x in
		// keyIconsImage 14 apart, and every set bit takes the next slot leftwards, so the slot
		// follows the order of this list. Example: the tutorial sets only 0x4000, which draws the
		// icon from sheet x 70 in slot 0.
		if ((messageFlags & 0x80000L) != 0L) {
			drawSlotIcon(graphics, 140, focused, 0, vertical, 0, 0);
			slotIndex++;
		}
		if ((messageFlags & 0x100000L) != 0L) {
			drawSlotIcon(graphics, 154, focused, slotIndex, vertical, 0, 0);
			slotIndex++;
		}
		if ((messageFlags & 0x200000L) != 0L) {
			drawSlotIcon(graphics, 168, focused, slotIndex, vertical, 0, 0);
			slotIndex++;
		}
		if ((messageFlags & 0x400000L) != 0L) {
			drawSlotIcon(graphics, 182, focused, slotIndex, vertical, 0, 0);
			slotIndex++;
		}
		if ((messageFlags & 0x40000L) != 0L) {
			drawSlotIcon(graphics, 126, focused, slotIndex, vertical, 0, 0);
			slotIndex++;
		}
		if ((messageFlags & 0x20000L) != 0L) {
			drawSlotIcon(graphics, 112, focused, slotIndex, vertical, 0, 0);
			slotIndex++;
		}
		if ((messageFlags & 0x10000L) != 0L) {
			drawSlotIcon(graphics, 98, focused, slotIndex, vertical, 0, 0);
			slotIndex++;
		}
		if ((messageFlags & 0x8000L) != 0L) {
			drawSlotIcon(graphics, 84, focused, slotIndex, vertical, 0, 0);
			slotIndex++;
		}
		if ((messageFlags & 0x4000L) != 0L) {
			drawSlotIcon(graphics, 70, focused, slotIndex, vertical, 0, 0);
			slotIndex++;
		}
		if ((messageFlags & 0x2000L) != 0L) {
			drawSlotIcon(graphics, 56, focused, slotIndex, vertical, 0, 0);
			slotIndex++;
		}
		if ((messageFlags & 0x1000L) != 0L) {
			drawSlotIcon(graphics, 42, focused, slotIndex, vertical, 0, 0);
			slotIndex++;
		}
		if ((messageFlags & 0x800L) != 0L) {
			drawSlotIcon(graphics, 28, focused, slotIndex, vertical, 0, 0);
			slotIndex++;
		}
		if ((messageFlags & 0x400L) != 0L) {
			drawSlotIcon(graphics, 14, focused, slotIndex, vertical, 0, 0);
			slotIndex++;
		}

		if ((messageFlags & 0x200L) != 0L) {
			drawSlotIcon(graphics, 0, focused, slotIndex, vertical, 0, 0);
		}
	}

	/**
	 * Draws a 23-pixel rounded speech bubble with its text in the inverted font, bold. highlighted
	 * picks the border and text colour and the tail cell (sheet x 14 instead of 0 on row 53 of
	 * responseSignsImage); withTail adds the tail at the bottom-right. Font and boldness are
	 * restored to fontMain and normal afterwards.
	 */
	static void drawBubble(Graphics graphics, String text, int x, int y, int w, int h,
	                       boolean highlighted, boolean withTail) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		Gfx.setColor(graphics, 0xffffff);
		Gfx.fillRoundRect(graphics, x, y, w, 23, 8, 8);
		int color;
		int tailSrcX;
		if (highlighted) {
			color = 15210504;
			tailSrcX = 14;
		} else {
			color = 3165372;
			tailSrcX = 0;
		}
		Gfx.setColor(graphics, color);
		graphics.drawRoundRect(x, y, w, 23, 8, 8);
		if (withTail) {
			graphics.setClip(x + w - 6, y + 23 - 7, 14, 8);
			Gfx.drawImage(graphics, responseSignsImage, x + w - 6 - tailSrcX, y + 23 - 7 - 53, 0);
		}
		Gfx.setFont(fontInverted);
		Gfx.setBold(true);
		drawTextBox(graphics, text, x, y, w + x, y + 23, needsRedraw, false, false, color);
		Gfx.setBold(false);
		Gfx.setFont(fontMain);
	}

	/**
	 * Draws one key icon from keyIconsImage: large icons are 20×20 from row 0, small ones 14×14
	 * from row 20. A positive forcedX or forcedY replaces the computed position; otherwise the
	 * icon goes into the given slot of the row chosen by the layout bits.
	 */
	static void drawSlotIcon(Graphics graphics, int iconSrcX, boolean large, int slot,
	                         boolean vertical, int forcedX, int forcedY) {
		int iconW;
		int iconH;
		int iconSrcY;
		if (large) {
			iconW = 20;
			iconH = 20;
			iconSrcY = 0;
		} else {
			iconW = 14;
			iconH = 14;
			iconSrcY = 20;
		}
		int px, py;
		if (vertical) {
			// Icons are iconW pixels wide with a 2 pixel gap, drawn leftwards from the anchor.
			px = 72 - iconW - slot * (iconW + 2);
			py = layoutHeight - iconH - 24;
		} else if ((messageFlags & 0x2000000L) != 0L) {
			// Right layout example: layoutWidth 240, small icons, slot 2 gives x = 240 - 40 - 14 -
			// 2 × 16 = 154.
			px = layoutWidth - 40 - iconW - slot * (iconW + 2);
			py = layoutHeight - 24 - iconH;
		} else {
			px = layoutWidth - 40 - iconW - slot * (iconW + 2);
			py = layoutHeight - iconH;
		}
		if (forcedY > 0 || forcedX > 0) {
			px = forcedX;
			py = forcedY;
		}
		graphics.setClip(px, py, iconW, iconH);
		Gfx.drawImage(graphics, keyIconsImage, px - iconSrcX, py - iconSrcY, 0);
	}

	/**
	 * Draws three stripes of 2, 9 and 1 pixels filling the 12 pixels above lineY across the
	 * layout. With background03 (bit 0x1000000) the 9-pixel stripe sits directly on lineY with the
	 * 2 and 1 above it; otherwise the 2-pixel stripe sits on lineY.
	 */
	private static void drawTrackLines(Graphics graphics, int lineY, int x, int y, int w, int h) {
		if (w > 0) {
			graphics.setClip(x, y, w, h);
		}
		if ((backgroundFlags & 0x1000000L) != 0L) {
			Gfx.setColor(graphics, 13523480);
			Gfx.fillRect(graphics, 0, lineY - 9, layoutWidth, 9);
			Gfx.setColor(graphics, 16771005);
			Gfx.fillRect(graphics, 0, lineY - 9 - 2, layoutWidth, 2);
			Gfx.setColor(graphics, 16743192);
			Gfx.fillRect(graphics, 0, lineY - 9 - 2 - 1, layoutWidth, 1);
			return;
		}
		Gfx.setColor(graphics, 16771005);
		Gfx.fillRect(graphics, 0, lineY - 2, layoutWidth, 2);
		Gfx.setColor(graphics, 16223281);
		Gfx.fillRect(graphics, 0, lineY - 2 - 9, layoutWidth, 9);
		Gfx.setColor(graphics, 16743192);
		Gfx.fillRect(graphics, 0, lineY - 2 - 9 - 1, layoutWidth, 1);
	}

	/**
	 * Splits the sky from y 24 into bands of 11, 1, 4, 16, 21, 24, 28, 43 and 43 192ths of bandH,
	 * then draws a 1/192 line just above the bottom bar and fills whatever integer division left
	 * with the last colour. Example: layoutHeight 240 and offset 0 give bandH 192, so the bands
	 * are exactly those pixel heights, end at y 215, and the leftover fill is 0 high.
	 */
	private static void drawHorizonBands(Graphics graphics, int bottomOffset, int x, int y, int w, int h) {
		if (w > 0) {
			graphics.setClip(x, y, w, h);
		}

		int bandH = layoutHeight - 48 - bottomOffset;

		Gfx.setColor(graphics, 12417841);
		Gfx.fillRect(graphics, 0, 24, layoutWidth, bandH * 11 / 192);
		int y2 = 24 + bandH * 11 / 192;
		Gfx.setColor(graphics, 14058553);
		Gfx.fillRect(graphics, 0, y2, layoutWidth, bandH / 192);
		int y3 = y2 + bandH / 192;
		Gfx.setColor(graphics, 16227394);
		Gfx.fillRect(graphics, 0, y3, layoutWidth, (bandH << 2) / 192);
		int y4 = y3 + (bandH << 2) / 192;
		Gfx.setColor(graphics, 16758090);
		Gfx.fillRect(graphics, 0, y4, layoutWidth, (bandH << 4) / 192);
		int y5 = y4 + (bandH << 4) / 192;
		Gfx.setColor(graphics, 16762442);
		Gfx.fillRect(graphics, 0, y5, layoutWidth, bandH * 21 / 192);
		int y6 = y5 + bandH * 21 / 192;
		Gfx.setColor(graphics, 16766538);
		Gfx.fillRect(graphics, 0, y6, layoutWidth, bandH * 24 / 192);
		int y7 = y6 + bandH * 24 / 192;
		Gfx.setColor(graphics, 16768586);
		Gfx.fillRect(graphics, 0, y7, layoutWidth, bandH * 28 / 192);
		int y8 = y7 + bandH * 28 / 192;
		Gfx.setColor(graphics, 16770898);
		Gfx.fillRect(graphics, 0, y8, layoutWidth, bandH * 43 / 192);
		int y9 = y8 + bandH * 43 / 192;
		Gfx.setColor(graphics, 16772963);
		Gfx.fillRect(graphics, 0, y9, layoutWidth, bandH * 43 / 192);
		int y10 = y9 + bandH * 43 / 192;
		int yBottom = layoutHeight - 24 - bandH / 192;
		Gfx.setColor(graphics, 16743192);
		Gfx.fillRect(graphics, 0, yBottom, layoutWidth, bandH / 192);
		Gfx.setColor(graphics, 16772963);
		Gfx.fillRect(graphics, 0, y10, screenWidth, yBottom - y10);
	}

	/**
	 * Fills from topY to 36 pixels above the bottom, leaving room for 12 pixels of track lines and
	 * the 24-pixel bar, with bands of 5/30, 10/30 and the remainder. Example: layoutHeight 240 and
	 * topY 48 give bandH 156, so bands of 26 and 52 pixels and a remainder of 78 ending at y 204.
	 */
	private static void drawBottomGradient(Graphics graphics, int topY, int x, int y, int w,
	                                       int h) {
		int top = topY;
		int bandH = layoutHeight - topY - 9 - 2 - 1 - 24;
		graphics.setClip(0, top, layoutWidth, layoutHeight);
		if (w > 0) {
			graphics.clipRect(x, y, w, h);
		}
		Gfx.setColor(graphics, 16768586);
		Gfx.fillRect(graphics, 0, top, layoutWidth, bandH * 5 / 30);
		int y2 = top + bandH * 5 / 30;
		Gfx.setColor(graphics, 16770898);
		Gfx.fillRect(graphics, 0, y2, layoutWidth, bandH * 10 / 30);
		int y3 = y2 + bandH * 10 / 30;
		int rest = layoutHeight - 9 - 2 - 1 - 24 - y3;
		Gfx.setColor(graphics, 16772963);
		Gfx.fillRect(graphics, 0, y3, layoutWidth, rest);
	}

	/**
	 * Sky for minigame 0: barH is layoutHeight minus both 24-pixel bars, background03's 1 + 15
	 * ground, its 19-pixel top strip and 12 pixels of track lines. Four bands of 4, 5, 5 and 7
	 * twentieths start at y 43, just under the top strip; layoutHeight 240 gives barH 145 and
	 * bands of 29, 36, 36 and 50 pixels.
	 */
	private static void drawStatusBars(Graphics graphics, int x, int y, int w, int h) {
		int barH = layoutHeight - 48 - 1 - 15 - 19 - 9 - 2 - 1;
		if (w > 0) {
			graphics.setClip(x, y, w, h);
		} else {
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		Gfx.setColor(graphics, 14067026);
		Gfx.fillRect(graphics, 0, 43, layoutWidth, (barH << 2) / 20);
		Gfx.setColor(graphics, 15707474);
		int y2 = 43 + (barH << 2) / 20;
		Gfx.fillRect(graphics, 0, y2, layoutWidth, barH * 5 / 20);
		Gfx.setColor(graphics, 16758106);
		int y3 = y2 + barH * 5 / 20;
		Gfx.fillRect(graphics, 0, y3, layoutWidth, barH * 5 / 20);
		Gfx.setColor(graphics, 16762500);
		Gfx.fillRect(graphics, 0, y3 + barH * 5 / 20, layoutWidth, barH * 7 / 20);
	}

	/**
	 * Draws the 24-pixel frame of a horizontal bar from actionBarsImage row 40: the left 120
	 * pixels, middle pieces for layouts wider than 240, and the right 120 pixels. The 14-pixel
	 * inner track at x + 8 is then filled by kind: 1 timing zones, 2 black, 3 a flat colour.
	 */
	static void drawActionBar(Graphics graphics, int x, int y, int kind) {
		int left = x;
		graphics.setClip(left, y - 12, 120, 24);
		Gfx.drawImage(graphics, actionBarsImage, left, y - 40 - 12, 0);
		if (layoutWidth > 240) {
			graphics.setClip(left + 120, y - 12, layoutWidth - 240, 24);
			for (int tileX = left + 120; tileX < left + layoutWidth - 120; tileX += 120) {
				Gfx.drawImage(graphics, actionBarsImage, tileX - 8, y - 40 - 12, 0);
			}
		}

		graphics.setClip(left + layoutWidth - 120, y - 12, 120, 24);
		Gfx.drawImage(graphics, actionBarsImage, left + layoutWidth - 120 - 120, y - 40 - 12, 0);
		int barX = left + 8;
		graphics.setClip(barX, y + 5 - 12, layoutWidth - 16, 14);
		switch (kind) {
			case 1: {
				// Colour zones of the timing bar, scaled from a 224 pixel wide layout.
				int barY = y + 5 - 12;
				Gfx.setColor(graphics, 13513009);
				Gfx.fillRect(graphics, barX, barY, layoutWidth - 16, 14);
				Gfx.setColor(graphics, 15699026);
				// Example: a 240-pixel layout has a 224-pixel track, so the zones are 20, 32, 48,
				// 72, 24, 8, 5, 5 and 5 pixels wide and the 72-pixel zone starts at x 108.
				Gfx.fillRect(graphics, barX, barY, (layoutWidth - 16) * 20 / 224, 14);
				int segment2X = barX + (layoutWidth - 16) * 20 / 224;
				Gfx.setColor(graphics, 16235858);
				Gfx.fillRect(graphics, segment2X, barY, (layoutWidth - 16 << 5) / 224, 14);
				int segment3X = segment2X + (layoutWidth - 16 << 5) / 224;
				Gfx.setColor(graphics, 16250747);
				Gfx.fillRect(graphics, segment3X, barY, (layoutWidth - 16) * 48 / 224, 14);
				int segment4X = segment3X + (layoutWidth - 16) * 48 / 224;
				Gfx.setColor(graphics, 7599987);
				Gfx.fillRect(graphics, segment4X, barY, (layoutWidth - 16) * 72 / 224, 14);
				int segment5X = segment4X + (layoutWidth - 16) * 72 / 224;
				Gfx.setColor(graphics, 2209090);
				Gfx.fillRect(graphics, segment5X, barY, (layoutWidth - 16) * 24 / 224, 14);
				int segment6X = segment5X + (layoutWidth - 16) * 24 / 224;
				Gfx.setColor(graphics, 16250747);
				Gfx.fillRect(graphics, segment6X, barY, (layoutWidth - 16 << 3) / 224, 14);
				int segment7X = segment6X + (layoutWidth - 16 << 3) / 224;
				Gfx.setColor(graphics, 16235858);
				Gfx.fillRect(graphics, segment7X, barY, (layoutWidth - 16) * 5 / 224, 14);
				int segment8X = segment7X + (layoutWidth - 16) * 5 / 224;
				Gfx.setColor(graphics, 15699026);
				Gfx.fillRect(graphics, segment8X, barY, (layoutWidth - 16) * 5 / 224, 14);
				int segment9X = segment8X + (layoutWidth - 16) * 5 / 224;
				Gfx.setColor(graphics, 15686226);
				Gfx.fillRect(graphics, segment9X, barY, (layoutWidth - 16) * 5 / 224, 14);
				int segment10X = segment9X + (layoutWidth - 16) * 5 / 224;
				int restWidth = layoutWidth - 16 - segment10X;
				Gfx.setColor(graphics, 13513009);
				Gfx.fillRect(graphics, segment10X, barY, restWidth, 14);
				return;
			}
			case 2:
				Gfx.setColor(graphics, 0);
				Gfx.fillRect(graphics, barX, y + 5 - 12, layoutWidth - 16, 14);
				return;
			case 3:
				Gfx.setColor(graphics, 6332624);
				Gfx.fillRect(graphics, barX, y + 5 - 12, layoutWidth - 16, 14);
				break;
			default:
				break;
		}
	}

	/**
	 * Draws the scrolling note track for minigames 3 and 13: entries from start onwards, 32 pixels
	 * apart, move left past a marker at x + 24; the bar frame, the marker and a bobbing cursor are
	 * drawn over them afterwards.
	 */
	private static void drawNoteTrack(Graphics graphics, int x, int y, int[] notes,
	                                  int start) {
		int left = x + 8;
		int top = y + 5;
		int right = x + 24;
		int iconWidth = 0;
		int iconX = 0;
		int barTop = y - 29;
		int iconSrcX = 0;
		int iconSrcY = 0;
		int[] bobOffsets = {0, 10, 30, 50, 30, 10};
		graphics.setClip(left, top, layoutWidth - 16, 14);
		Gfx.setColor(graphics, 6332624);
		Gfx.fillRect(graphics, left, top, layoutWidth - 16, 14);
		// The shift grows with the time since GameBoard.lastStepTime relative to
		// GameBoard.counter: right after a step it is about 0 (noteX -8), and when the elapsed
		// time equals counter it is 32000 / 1000 = 32, one note slot. The Math.max calls keep both
		// divisors at least 1.
		int noteX = -8 - 32000 /
				Math.max(1, (int) (GameBoard.counter * 1000 /
						Math.max(1L, System.currentTimeMillis() -
								GameBoard.lastStepTime)));

		int idx = start;
		for (; idx < notes.length &&
				noteX <= left + (layoutWidth - 16); noteX += 32, idx++) {
			int kind;
			// Bits 2 to 4 of an entry hold the note kind. Kinds 1 and 3 to 7 are single notes with
			// a label above; kind 2 is a held note whose following kind-2 entries draw
			// continuation cells; any other kind leaves its slot empty.
			switch (kind = notes[idx] >> 2 & 7) {
				case 1:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7: {
					// A note covering the marker uses the lit cell (sheet x 128) instead of the
					// normal one (x 16).
					if (noteX <= right && noteX + 32 >= right) {
						graphics.setClip(noteX, top, 32, 14);
						Gfx.drawImage(graphics, actionBarsImage, noteX - 128, top - 64, 0);
					} else {
						graphics.setClip(noteX, top, 32, 14);
						Gfx.drawImage(graphics, actionBarsImage, noteX - 16, top - 64, 0);
					}

					// Kinds 3 to 6 have their own wide labels, kinds 1 and 7 share a 40-pixel one,
					// and a 10×12 pointer is centred under every label.
					if (kind != 1 && kind != 7) {
						if (kind == 3) {
							iconX = noteX - 13;
							iconWidth = 58;
							iconSrcX = 0;
							iconSrcY = 0;
						} else if (kind == 4) {
							iconX = noteX - 14;
							iconWidth = 60;
							iconSrcX = 58;
							iconSrcY = 0;
						} else if (kind == 5) {
							iconX = noteX - 12;
							iconWidth = 56;
							iconSrcX = 118;
							iconSrcY = 0;
						} else if (kind == 6) {
							iconX = noteX - 13;
							iconWidth = 58;
							iconSrcX = 0;
							iconSrcY = 20;
						}
					} else {
						iconX = noteX - 4;
						iconWidth = 40;
						iconSrcX = 174;
						iconSrcY = 0;
					}

					graphics.setClip(iconX, barTop, iconWidth, 20);
					Gfx.drawImage(graphics, actionBarsImage, iconX - iconSrcX, barTop - iconSrcY, 0);
					iconX += (iconWidth - 10) / 2;
					graphics.setClip(iconX, barTop + 17, 10, 12);
					Gfx.drawImage(graphics, actionBarsImage, iconX - 246, barTop + 17, 0);
					break;
				}
				case 2: {
					// A held note continuing from the previous entry draws a body cell and a
					// 32-pixel label, lit while the marker is within one slot either side; the
					// first held entry is lit while the marker lies up to 64 pixels to its right.
					if (idx > 0 && (notes[idx - 1] >> 2 & 7) == kind) {
						if (noteX - 32 <= right && noteX + 32 >= right) {
							graphics.setClip(noteX, top, 32, 14);
							Gfx.drawImage(graphics, actionBarsImage, noteX - 160 - 32, top - 64, 0);
						} else {
							graphics.setClip(noteX, top, 32, 14);
							Gfx.drawImage(graphics, actionBarsImage, noteX - 48 - 32, top - 64, 0);
						}

						iconX = noteX - 16;
						iconWidth = 32;
						iconSrcX = 156;
						graphics.setClip(iconX, barTop, 32, 20);
						Gfx.drawImage(graphics, actionBarsImage, iconX - 156, barTop - 20, 0);
						iconX += 11;
						graphics.setClip(iconX, barTop + 17, 10, 12);
						Gfx.drawImage(graphics, actionBarsImage, iconX - 246, barTop + 17, 0);
						break;
					}
					if (noteX <= right && noteX + 64 >= right) {
						graphics.setClip(noteX, top, 32, 14);
						Gfx.drawImage(graphics, actionBarsImage, noteX - 160, top - 64, 0);
						break;
					}
					graphics.setClip(noteX, top, 32, 14);
					Gfx.drawImage(graphics, actionBarsImage, noteX - 48, top - 64, 0);
					break;
				}
				default:
					break;
			}
		}

		int barLeft = x;
		graphics.setClip(barLeft, y, 120, 24);
		Gfx.drawImage(graphics, actionBarsImage, barLeft, y - 40, 0);
		if (layoutWidth > 240) {
			graphics.setClip(barLeft + 120, y, layoutWidth - 240, 24);
			for (int tileX = barLeft + 120; tileX < barLeft + layoutWidth - 120;
			     tileX += 120) {
				Gfx.drawImage(graphics, actionBarsImage, tileX - 8, y - 40, 0);
			}
		}

		graphics.setClip(barLeft + layoutWidth - 120, y, 120, 24);
		Gfx.drawImage(graphics, actionBarsImage, barLeft + layoutWidth - 120 -
				120, y - 40, 0);
		graphics.setClip(barLeft + 8, y + 5 - 12, 224, 14);
		graphics.setClip(right, top, 4, 14);
		Gfx.drawImage(graphics, actionBarsImage, right - 242, top - 20, 0);
		// The cursor above the marker bobs with GameBoard.angleOffset: bobOffsets gives 0 to 50
		// percent of 15 extra pixels, so angleOffset 3 (50) puts its top 15 + 7 = 22 pixels above
		// y.
		graphics.setClip(right - 6,
				y - (15 + 15 * bobOffsets[GameBoard.angleOffset % bobOffsets.length] / 100), 16,
				15);

		Gfx.drawImage(graphics, actionBarsImage, right - 6 - 226,
				y - (15 + 15 * bobOffsets[GameBoard.angleOffset % bobOffsets.length] / 100) - 20, 0);
	}

	/**
	 * Draws the slider of a timing bar: kind 1 moves and animates it over the timing zones and
	 * scores a lock press, kind 2 fills the gauge up to sliderX.
	 */
	private static void drawRhythmTrack(Graphics graphics, int x, int y, int kind) {
		switch (kind) {
			case 1: {
				int srcX = 0;
				int srcY = 0;
				// The slider sprite cycles through three frames (sheet rows 12, 28 and 44),
				// advancing every second call.
				switch (animFrame) {
					case 0:
						srcX = 246;
						srcY = 12;
						break;
					case 1:
						srcX = 246;
						srcY = 28;
						break;
					case 2:
						srcX = 246;
						srcY = 44;
						break;
					default:
						break;
				}

				graphics.setClip(3 + sliderX, y - 12 + 4, 10, 16);
				Gfx.drawImage(graphics, actionBarsImage, 8 - srcX - 5 + sliderX, y - 12 - srcY + 4, 0);
				if (++tickCount >= 2) {
					if (++animFrame == 3) {
						animFrame = 0;
					}

					tickCount = 0;
				}

				// While armed the slider moves 15 pixels per frame and turns around at 0 or at
				// layoutWidth - 26, i.e. 214 on a 240-wide layout.
				if (sliderArmed) {
					if (sliderForward) {
						sliderX += 15;
					} else {
						sliderX -= 15;
					}

					if (sliderX >= layoutWidth - 16 - 10 || sliderX <= 0) {
						sliderForward = !sliderForward;
					}

				}

				// handleSliderInput sets counter 1 when the lock press arrives. Example:
				// layoutWidth 240 and x 0 give perfectStart 108 and hardStart 204, so 3 + sliderX
				// below 108 scores 16, from 204 scores 4, and anything between, such as 123,
				// scores 8.
				if (GameBoard.counter == 1) {
					int zone1;
					int zone2;
					int zone3;
					// The perfect zone is the fourth colour segment of the bar drawn by
					// drawActionBar. A slider left of it scores 16, past the next 24/224 it scores
					// 4, otherwise 8.
					int zone4 = (zone3 = (zone2 = (zone1 = x + 8) +
							(layoutWidth - 16) * 20 / 224) +
							(layoutWidth - 16 << 5) / 224) +
							(layoutWidth - 16) * 48 / 224;
					int perfectStart = zone4;
					int perfectEnd;
					int hardStart = (perfectEnd = zone4 + (layoutWidth - 16) * 72 / 224) +
							(layoutWidth - 16) * 24 / 224;
					if (3 + sliderX < perfectStart) {
						GameBoard.counter = 16;
					} else if (3 + sliderX >= hardStart) {
						GameBoard.counter = 4;
					} else {
						GameBoard.counter = 8;
					}

					// Scoring disarms the slider and sets hitRegistered, which lets drawPlayScreen
					// hide the bar while the board is busy.
					sliderArmed = false;
					hitRegistered = true;
					return;
				}
				break;
			}
			case 2:
				// Gauge: a 14-pixel fill from x 8 as wide as sliderX, which resetInput(2) and a
				// dirty board in drawPlayScreen set back to 0.
				Gfx.setColor(graphics, 2209090);
				Gfx.fillRect(graphics, 8, y + 5 - 12, sliderX, 14);
				return;
			case 3: {
				int trackX = x + 8;
				drawFrameRect(graphics, trackX + 24 + 2 - 8, y - 12 - 30 - 1, 16, 26);
				Gfx.setColor(graphics, 6332624);
				Gfx.fillRect(graphics, trackX, y + 5 - 12, layoutWidth - 16, 14);
				noteScroll += noteSpeed;
				int count = 0;

				switch (currentMinigame) {
					case 3:
						count = 7;
						break;
					case 13:
						count = 5;
						break;
					default:
						break;
				}

				int noteWidth = 0;
				int noteSrcX = 0;
				int noteSrcY = 0;
				for (int i = 0; i < count; i++) {
					graphics.setClip(trackX, y + 5 - 12, layoutWidth - 16, 14);
					int noteX = noteTimes[i] - (noteScroll - 20);
					if (noteTypes[i] == 0) {
						noteWidth = 16;
						if (noteX > trackX + 20) {
							noteSrcX = 0;
							noteSrcY = 64;
						} else {
							noteSrcX = 112;
							noteSrcY = 64;
						}
					} else if (noteTypes[i] == 1) {
						noteWidth = 32;
						if (noteX > trackX + 20) {
							noteSrcX = 16;
							noteSrcY = 64;
						} else {
							noteSrcX = 128;
							noteSrcY = 64;
						}
					} else if (noteTypes[i] == 2) {
						noteWidth = 64;
						if (noteX > trackX + 20) {
							noteSrcX = 48;
							noteSrcY = 64;
						} else {
							noteSrcX = 160;
							noteSrcY = 64;
						}
					}

					if (noteX < trackX + (layoutWidth - 16) && noteX > -noteWidth) {
						graphics.clipRect(noteX, y + 5 - 12, noteWidth, 14);
						Gfx.drawImage(graphics, actionBarsImage, noteX - noteSrcX, y + 5 - 12 - noteSrcY, 0);
					}

					graphics.setClip(trackX + 24, y - 12 + 5, 4, 14);
					Gfx.drawImage(graphics, actionBarsImage, trackX + 24 - 242, y - 12 + 5 - 20, 0);
					int arrowX = noteX + (noteWidth >> 1) - 5;
					int arrowY = y - 12 - 2 - 12;
					if (noteX < trackX + (layoutWidth - 16) && noteX > -noteWidth) {
						drawFrameRect(graphics, arrowX - noteSpeed,
								arrowY, 10 + (noteSpeed << 1), 12);

						graphics.setClip(0, arrowY, layoutWidth, 12);
						graphics.clipRect(arrowX, arrowY, 10, 12);
						Gfx.drawImage(graphics, actionBarsImage,
								arrowX - 246, arrowY, 0);
					}

					int labelWidth = 0;
					int labelSrcX = 0;
					int labelSrcY = 0;
					if (noteX < trackX + (layoutWidth - 16) && noteX > -60) {
						noteWidth = 20;
						arrowY -= 18;
						arrowX += 5;
						switch (noteLanes[i]) {
							case 0:
								labelWidth = 58;
								labelSrcX = 0;
								labelSrcY = 0;
								break;
							case 1:
								labelWidth = 60;
								labelSrcX = 58;
								labelSrcY = 0;
								break;
							case 2:
								labelWidth = 56;
								labelSrcX = 118;
								labelSrcY = 0;
								break;
							case 3:
								labelWidth = 40;
								labelSrcX = 174;
								labelSrcY = 0;
								break;
							case 4:
								labelWidth = 32;
								labelSrcX = 214;
								labelSrcY = 0;
								break;
							case 5:
								labelWidth = 58;
								labelSrcX = 0;
								labelSrcY = 20;
								break;
							case 6:
								labelWidth = 40;
								labelSrcX = 58;
								labelSrcY = 20;
								break;
							case 7:
								labelWidth = 58;
								labelSrcX = 98;
								labelSrcY = 20;
								break;
							case 8:
								labelWidth = 32;
								labelSrcX = 156;
								labelSrcY = 20;
								break;
							case 9:
								labelWidth = 38;
								labelSrcX = 188;
								labelSrcY = 20;
								break;
							default:
								break;
						}

						drawFrameRect(graphics, arrowX - noteSpeed -
								(labelWidth >> 1), arrowY,
								labelWidth + (noteSpeed << 1), 20);

						graphics.setClip(0, arrowY, layoutWidth, 20);
						graphics.clipRect(arrowX - (labelWidth >> 1), arrowY, labelWidth, 20);
						Gfx.drawImage(graphics, actionBarsImage,
								arrowX - labelSrcX - (labelWidth >> 1), arrowY - labelSrcY, 0);
					}
				}

				graphics.setClip(trackX + 24 + 2 - 8, y - 12 - cursorBob, 16, 15);
				Gfx.drawImage(graphics, actionBarsImage,
						trackX + 24 + 2 - 8 - 226, y - 12 - cursorBob - 20, 0);
				if (sliderForward) {
					cursorBob++;
				} else {
					cursorBob--;
				}

				if (!sliderForward && cursorBob <= 20 ||
						sliderForward && cursorBob >= 30) {
					sliderForward = !sliderForward;
				}

				break;
			}
			default:
				break;
		}
	}

	/**
	 * Draws one play or tutorial frame: background, board, message box with hit feedback, and the
	 * bar the board asks for. In tutorial frames the box carries the page text and a slider bar is
	 * drawn above it, while note tracks and gauge fills are left out.
	 */
	private static void drawPlayScreen(Graphics graphics, boolean tutorial) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawFrameRect(graphics, 0, 0, 0, 0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		GameBoard.paintState(graphics, screenMode);
		if (tutorial) {
			// Bit 8 shows the white text box and 0x4000 the key icon beside the small mama image.
			messageFlags = (messageFlags |= 8L) | 0x4000L;
		}

		if (currentMinigame == 0) {
			// For minigame 0, GameBoard.counter carries drawRhythmTrack's score: 16 and 4 show the
			// 0x20 sign with the "lowhit" or "hardhit" text, 8 the 0x10 sign with "phit". Outside
			// the tutorial a speech bubble is added and needsRedraw reloads its text every frame.
			if (GameBoard.counter == 16) {
				messageFlags |= 0x20L;
				if (!tutorial) {
					messageFlags |= 4L;
					needsRedraw = true;
				}

				drawMessageBox(graphics, Strings.get("lowhit"));
			} else if (GameBoard.counter == 4) {
				messageFlags |= 0x20L;
				if (!tutorial) {
					messageFlags |= 4L;
					needsRedraw = true;
				}

				drawMessageBox(graphics, Strings.get("hardhit"));
			} else if (GameBoard.counter == 8) {
				messageFlags |= 0x10L;
				if (!tutorial) {
					messageFlags |= 2L;
					needsRedraw = true;
				}

				drawMessageBox(graphics, Strings.get("phit"));
			} else {
				drawMessageBox(graphics, tutorialText(currentMinigame, tapCount));
			}
		} else {
			drawMessageBox(graphics, tutorialText(currentMinigame, tapCount));
		}

		// The sign and bubble bits are cleared every 32 frames; while counter still holds a score
		// they are set again on the next frame, and the box bit 8 is kept.
		if (messageTimer > 30) {
			messageFlags = (messageFlags =
					(messageFlags = (messageFlags &=
							~0x20L) &
							~0x10L) & ~2L) & ~4L;

			messageTimer = 0;
		} else {
			messageTimer++;
		}

		// For minigame 0 the bar is hidden only while the board is busy after a registered hit;
		// other minigames always get theirs.
		if (currentMinigame == 0 && (!GameBoard.isBusy() || !hitRegistered) ||
				currentMinigame != 0) {
			if (GameBoard.showsSliderBar()) {
				int barY;
				if (currentMinigame == 0) {
					barY = 33;
				} else {
					barY = layoutHeight - 12;
				}

				if (!tutorial) {
					drawActionBar(graphics, 0, barY, 1);
				} else {
					drawActionBar(graphics, 0, layoutHeight - 46 - 12, 1);
				}

				// GameBoard.dirty asks for a fresh slider: it restarts at 0 moving right, and the
				// flag is consumed here.
				if (GameBoard.dirty) {
					sliderX = 0;
					sliderForward = true;
					GameBoard.dirty = false;
				}

				if (!tutorial) {
					drawRhythmTrack(graphics, 0, barY, 1);
					return;
				}
				drawRhythmTrack(graphics, 0, layoutHeight - 46 - 12, 1);
				return;
			}
			// Note tracks appear only outside the tutorial, for minigames 3 and 13; minigame 3
			// starts its chart at GameBoard.actionCount and 13 at GameBoard.angleOffset.
			if (GameBoard.showsNoteTrack()) {
				if (!tutorial) {
					if (currentMinigame == 3) {
						drawNoteTrack(graphics, 0, (layoutHeight - 24),
								GameBoard.cellLevels, GameBoard.actionCount);

						return;
					}

					if (currentMinigame == 13) {
						drawNoteTrack(graphics, 0, (layoutHeight - 24),
								GameBoard.cellLevels, GameBoard.angleOffset);

						return;
					}
				}
			} else if (GameBoard.showsGauge()) {
				int barY;
				if (currentMinigame == 0) {
					barY = 33;
				} else {
					barY = layoutHeight - 12;
				}

				if (!tutorial) {
					drawActionBar(graphics, 0, barY, 2);
				}

				if (GameBoard.dirty) {
					sliderX = 0;
					sliderForward = true;
					GameBoard.dirty = false;
				}

				if (!tutorial) {
					drawRhythmTrack(graphics, sliderX, barY, 2);
				}
			}
		}
	}

	/**
	 * Tiles the options tile and lays a white panel over it, leaving 32-pixel bands at top and
	 * bottom.
	 */
	private static void drawSubmenuBackground(Graphics graphics) {
		tileImage(graphics, 16, 16, submenuOptionsTile);
		Gfx.setColor(graphics, 0xffffff);
		graphics.setClip(0, 0, layoutWidth, layoutHeight);
		graphics.fillRect(0, 32, layoutWidth, layoutHeight - 64);
	}

	/**
	 * backImage is drawn along the bottom-left edge; both image loaders load it and both unloaders
	 * clear it.
	 */
	private static void drawBottomImage(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		Gfx.drawImage(graphics, backImage, 0, screenHeight - backImage.getHeight(), 0);
	}

	/**
	 * Draws the 202×110 result box centred on screen as a nine-slice: resultBackgroundImage is a
	 * 3×3 grid of equal cells, the edges repeat the edge cells and the corners use the corner
	 * cells around a white middle. The large mama image sits in the bottom-right corner, followed
	 * by a level line or stars and an opinion picture chosen by the flags.
	 */
	private static void drawResultBox(Graphics graphics) {
		int boxX = screenWidth - 202 >> 1;
		int boxY = screenHeight - 110 >> 1;
		int flags;
		// The finish screen shows the category badge; the result box otherwise shows the board's
		// result flags.
		if ((screenMode & 256) != 0) {
			flags = badgeValue;
		} else {
			flags = GameBoard.getResultFlags();
		}

		// The vibration queued through pendingEffect fires once, on the first box drawn
		// afterwards.
		if (pendingEffect) {
			Effects.vibrate(200);
			pendingEffect = false;
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);

		// Example: a 60×60 background gives 20-pixel cells, so the top and bottom edges repeat
		// their middle cells from x + 20 to x + 182, each clipped so nothing spills into the
		// corners.
		int cornerW = resultBackgroundImage.getWidth() / 3;
		int cornerH = resultBackgroundImage.getHeight() / 3;
		int rightOffset = 202 - cornerW;
		int bottomOffset = 110 - cornerH;
		int rightEdge = boxX + rightOffset;
		int bottomEdge = boxY + bottomOffset;
		Gfx.setColor(graphics, 0xffffff);
		Gfx.fillRect(graphics, boxX + cornerW, boxY + cornerH, 202 -
				(cornerW << 1), 110 - (cornerH << 1));
		for (int edgeX = boxX + cornerW; edgeX < rightEdge; edgeX += cornerW) {
			graphics.setClip(boxX + cornerW, boxY, rightOffset - cornerW, cornerH);
			graphics.clipRect(edgeX, boxY, cornerW, cornerH);
			Gfx.drawImage(graphics, resultBackgroundImage, edgeX - cornerW, boxY, 0);
			graphics.setClip(boxX + cornerW, boxY + bottomOffset, rightOffset - cornerW, cornerH);
			graphics.clipRect(edgeX, boxY + bottomOffset, cornerW, cornerH);
			Gfx.drawImage(graphics, resultBackgroundImage, edgeX - cornerW,
					boxY + bottomOffset - (cornerH <<
							1), 0);
		}

		for (int edgeY = boxY + cornerH; edgeY < bottomEdge; edgeY += cornerH) {
			graphics.setClip(boxX, boxY + cornerH, cornerW, bottomOffset - cornerH);
			graphics.clipRect(boxX, edgeY, cornerW, cornerH);
			Gfx.drawImage(graphics, resultBackgroundImage, boxX, edgeY - cornerH, 0);
			graphics.setClip(boxX + rightOffset, boxY + cornerH, cornerW, bottomOffset - cornerH);
			graphics.clipRect(boxX + rightOffset, edgeY, cornerW, cornerH);
			Gfx.drawImage(graphics, resultBackgroundImage, boxX + rightOffset -
					(cornerW << 1), edgeY - cornerH, 0);
		}

		graphics.setClip(boxX, boxY, cornerW, cornerH);
		Gfx.drawImage(graphics, resultBackgroundImage, boxX, boxY, 0);
		graphics.setClip(boxX + 202 - cornerW, boxY, cornerW, cornerH);
		Gfx.drawImage(graphics, resultBackgroundImage,
				boxX + 202 - cornerW - (cornerW << 1), boxY, 0);
		graphics.setClip(boxX, boxY + 110 - cornerH, cornerW, cornerH);
		Gfx.drawImage(graphics, resultBackgroundImage, boxX,
				boxY + 110 - cornerH -
						(cornerH << 1), 0);
		graphics.setClip(boxX + 202 - cornerW, boxY + 110 - cornerH, cornerW, cornerH);
		Gfx.drawImage(graphics, resultBackgroundImage, boxX + 202 - cornerW -
				(cornerW << 1), boxY + 110 - cornerH -
				(cornerH << 1), 0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int mamaX = boxX + 202 - 4 - 64;
		Gfx.drawImage(graphics, mamaBigImage, mamaX, boxY + 110 - 4 - 64, 0);
		// Free-play results (savedMode 16, not the finish screen) show the level number and the
		// failed or cleared label; showing the failed label sets lvFailed, which drawFrame reads
		// to end the session. Category results and the finish screen show stars instead.
		if ((savedMode & 2) == 0 && (screenMode & 256) == 0) {
			if ((savedMode & 16) != 0) {
				textBuffer.setLength(0);
				textBuffer.append("LV ").append(retryCount + 1).append("  ");
				if ((flags & 128) != 0) {
					textBuffer.append(Strings.get("lvFailed"));
					lvFailed = true;
				} else if ((flags & 256) != 0) {
					textBuffer.append(Strings.get("lvCleared"));
				}

				Gfx.setFont(fontSmall);
				Gfx.drawString(graphics, textBuffer.toString(), boxX + 25, boxY +
						27, 0);

				Gfx.setFont(fontMain);
			}
		} else {
			// Stars follow the highest grade bit present, since later tests overwrite starCount:
			// 16 gives one, 32 two, 64 three, 26 pixels apart.
			int starCount = 0;
			if ((flags & 16) != 0) {
				starCount = 1;
			}

			if ((flags & 32) != 0) {
				starCount = 2;
			}

			if ((flags & 64) != 0) {
				starCount = 3;
			}

			for (int star = 0; star < starCount; star++) {
				graphics.setClip(boxX + 25 + star * 26, boxY + 13, 26, 27);
				Gfx.drawImage(graphics, starImage, boxX + 25 + star * 26, boxY + 13, 0);
			}

		}

		// Opinion pictures are centred 67 + 4 pixels into the box, halfway to the large mama
		// image. Bit 512 takes a 127-pixel piece at sheet (0, 0), 1024 a 70-pixel piece at (127,
		// 0), 2048 a 106-pixel piece at (92, 32) and 4096 a 92-pixel piece at (0, 32); only the
		// first set bit is drawn.
		if ((flags & 512) != 0) {
			graphics.setClip(boxX + (mamaX - boxX >> 1) - 63 + 4, boxY + 54, 127, 32);
			Gfx.drawImage(graphics, opinionsImage, boxX +
					(mamaX - boxX >> 1) -
					63 + 4, boxY + 54, 0);

			return;
		} else if ((flags & 1024) != 0) {
			graphics.setClip(boxX + (mamaX - boxX >> 1) - 35 + 4, boxY + 54, 70, 32);
			Gfx.drawImage(graphics, opinionsImage, boxX +
					(mamaX - boxX >> 1) - 35 +
					4 - 127, boxY + 54, 0);

			return;
		} else if ((flags & 2048) != 0) {
			graphics.setClip(boxX + (mamaX - boxX >> 1) - 53 + 4, boxY + 54, 106, 32);
			Gfx.drawImage(graphics, opinionsImage, boxX +
					(mamaX - boxX >> 1) -
					53 + 4 - 92, boxY + 54 - 32, 0);
			return;
		} else if ((flags & 4096) != 0) {
			graphics.setClip(boxX + (mamaX - boxX >> 1) - 46 + 4, boxY + 54, 92, 32);
			Gfx.drawImage(graphics, opinionsImage, boxX +
					(mamaX - boxX >> 1) -
					46 + 4, boxY + 54 - 32, 0);
		}
	}

	/**
	 * Records the board's result flags in minigameScores and saves the configuration. In free play
	 * (savedMode 16) it only adds bits: 2 when the flags carry 128 or 256, and the first of the
	 * opinion bits 512 to 4096 that is set.
	 */
	private static void updateScores() {
		int resultFlags = GameBoard.getResultFlags();
		if ((savedMode & 16) == 0) {
			minigameScores[currentMinigame] &= ~8;
			minigameScores[currentMinigame] &= ~16;
			minigameScores[currentMinigame] &= ~32;
			minigameScores[currentMinigame] &= ~64;
			if ((resultFlags & 8) != 0) {
				minigameScores[currentMinigame] = 8;
			} else if ((resultFlags & 16) != 0) {
				minigameScores[currentMinigame] = 16;
			} else if ((resultFlags & 32) != 0) {
				minigameScores[currentMinigame] = 32;
			} else if ((resultFlags & 64) != 0) {
				minigameScores[currentMinigame] = 64;
			}
		} else {
			if ((resultFlags & 128) != 0) {
				minigameScores[currentMinigame] |= 2;
			} else if ((resultFlags & 256) != 0) {
				minigameScores[currentMinigame] |= 2;
			}

			if ((resultFlags & 512) != 0) {
				minigameScores[currentMinigame] |= 512;
			} else if ((resultFlags & 1024) != 0) {
				minigameScores[currentMinigame] |= 1024;
			} else if ((resultFlags & 2048) != 0) {
				minigameScores[currentMinigame] |= 2048;
			} else if ((resultFlags & 4096) != 0) {
				minigameScores[currentMinigame] |= 4096;
			}
		}

		MainCanvas.saveConfig();
	}

	/**
	 * Resets the part of the slider or note state chosen by mode: 1 the slider's direction and
	 * arming, 2 its position, 3 the note chart for the current minigame (seven notes for minigame
	 * 3, five otherwise). Mode 0 and unknown modes change nothing.
	 */
	static void resetInput(int mode) {
		switch (mode) {
			default:
				break;
			case 0:
				return;
			case 1:
				sliderForward = true;
				hitRegistered = false;
				sliderArmed = false;
				break;
			case 2:
				sliderX = 0;
				break;
			case 3:
				if (noteTypes != null) {
					noteTypes = null;
				}

				if (noteTimes != null) {
					noteTimes = null;
				}

				if (currentMinigame == 3) {
					noteTypes = new int[]{1, 2, 2, 1, 2, 1, 2};
					noteTimes = new int[]{210, 310, 510, 610, 710, 810, 1010};
					noteLanes = new int[]{3, 8, 8, 1, 8, 0, 8};
				} else {
					// The 13 chart has five notes, 60 apart.
					noteTypes = new int[]{1, 1, 1, 1, 1};
					noteTimes = new int[]{210, 270, 330, 390, 450};
					noteLanes = new int[]{5, 3, 1, 5, 2};
				}

				noteScroll = 20;
				cursorBob = 30;
				sliderForward = true;
				// Chart speed rises with the level: 2, 4 or 6 for retryCount 0, 1 or 2; a higher
				// retryCount keeps the previous speed.
				switch (retryCount) {
					case 0:
						noteSpeed = 2;
						break;
					case 1:
						noteSpeed = 4;
						break;
					case 2:
						noteSpeed = 6;
						break;
					default:
						break;
				}
				break;
		}
	}

	/**
	 * Returns the text of one tutorial page: the minigame's page text followed by the shared
	 * page-end text, or by the shared end text on the last page, and null past the last page.
	 * Minigame 11's pages come from the block after the switch, which uses the minig12 keys like
	 * the other n + 1 names.
	 */
	private static String tutorialText(int minigame, int page) {
		switch (minigame) {
			case 0:
				switch (page) {
					case 0:
						return new StringBuffer().append(Strings.get("minig1tut1")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 1:
						return new StringBuffer().append(Strings.get("minig1tut2")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 2:
						return new StringBuffer().append(Strings.get("minig1tut3")).append(" ").append(Strings.get("minigtutEnd")).toString();
					default:
						return null;
				}
			case 1:
				switch (page) {
					case 0:
						return new StringBuffer().append(Strings.get("minig2tut1")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 1:
						return new StringBuffer().append(Strings.get("minig2tut2")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 2:
						return new StringBuffer().append(Strings.get("minig2tut3")).append(" ").append(Strings.get("minigtutEnd")).toString();
					default:
						return null;
				}
			case 2:
				switch (page) {
					case 0:
						return new StringBuffer().append(Strings.get("minig3tut1")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 1:
						return new StringBuffer().append(Strings.get("minig3tut2")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 2:
						return new StringBuffer().append(Strings.get("minig3tut3")).append(" ").append(Strings.get("minigtutEnd")).toString();
					default:
						return null;
				}
			case 3:
				switch (page) {
					case 0:
						return new StringBuffer().append(Strings.get("minig4tut1")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 1:
						return new StringBuffer().append(Strings.get("minig4tut2")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 2:
						return new StringBuffer().append(Strings.get("minig4tut3")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 3:
						return new StringBuffer().append(Strings.get("minig4tut4")).append(" ").append(Strings.get("minigtutEnd")).toString();
					default:
						return null;
				}
			case 4:
				switch (page) {
					case 0:
						return new StringBuffer().append(Strings.get("minig5tut1")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 1:
						return new StringBuffer().append(Strings.get("minig5tut2")).append(" ").append(Strings.get("minigtutEnd")).toString();
					default:
						return null;
				}
			case 5:
				switch (page) {
					case 0:
						return new StringBuffer().append(Strings.get("minig6tut1")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 1:
						return new StringBuffer().append(Strings.get("minig6tut2")).append(" ").append(Strings.get("minigtutEnd")).toString();
					default:
						return null;
				}
			case 6:
				switch (page) {
					case 0:
						return new StringBuffer().append(Strings.get("minig7tut1")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 1:
						return new StringBuffer().append(Strings.get("minig7tut2")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 2:
						return new StringBuffer().append(Strings.get("minig7tut3")).append(" ").append(Strings.get("minigtutEnd")).toString();
					default:
						return null;
				}
			case 7:
				switch (page) {
					case 0:
						return new StringBuffer().append(Strings.get("minig8tut1")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 1:
						return new StringBuffer().append(Strings.get("minig8tut2")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 2:
						return new StringBuffer().append(Strings.get("minig8tut3")).append(" ").append(Strings.get("minigtutEnd")).toString();
					default:
						return null;
				}
			case 8:
				switch (page) {
					case 0:
						return new StringBuffer().append(Strings.get("minig9tut1")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 1:
						return new StringBuffer().append(Strings.get("minig9tut2")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 2:
						return new StringBuffer().append(Strings.get("minig9tut3")).append(" ").append(Strings.get("minigtutEnd")).toString();
					default:
						return null;
				}
			case 9:
				switch (page) {
					case 0:
						return new StringBuffer().append(Strings.get("minig10tut1")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 1:
						return new StringBuffer().append(Strings.get("minig10tut2")).append(" ").append(Strings.get("minigtutEnd")).toString();
					default:
						return null;
				}
			case 10:
				switch (page) {
					case 0:
						return new StringBuffer().append(Strings.get("minig11tut1")).append(" ").append(Strings.get("minigtutEnd")).toString();
					default:
						break;
				}
				break;
			case 11:
				break;
			case 12:
				switch (page) {
					case 0:
						return new StringBuffer().append(Strings.get("minig13tut1")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 1:
						return new StringBuffer().append(Strings.get("minig13tut2")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 2:
						return new StringBuffer().append(Strings.get("minig13tut3")).append(" ").append(Strings.get("minigtutEnd")).toString();
					default:
						return null;
				}
			case 13:
				switch (page) {
					case 0:
						return new StringBuffer().append(Strings.get("minig14tut1")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 1:
						return new StringBuffer().append(Strings.get("minig14tut2")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 2:
						return new StringBuffer().append(Strings.get("minig14tut3")).append(" ").append(Strings.get("minigtutEnd")).toString();
					default:
						return null;
				}
			case 14:
				switch (page) {
					case 0:
						return new StringBuffer().append(Strings.get("minig15tut1")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 1:
						return new StringBuffer().append(Strings.get("minig15tut2")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 2:
						return new StringBuffer().append(Strings.get("minig15tut3")).append(" ").append(Strings.get("minigtutEnd")).toString();
					default:
						return null;
				}
			case 15:
				switch (page) {
					case 0:
						return new StringBuffer().append(Strings.get("minig16tut1")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 1:
						return new StringBuffer().append(Strings.get("minig16tut2")).append(" ").append(Strings.get("minigtutEnd")).toString();
					default:
						return null;
				}
			case 16:
				switch (page) {
					case 0:
						return new StringBuffer().append(Strings.get("minig17tut1")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 1:
						return new StringBuffer().append(Strings.get("minig17tut2")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 2:
						return new StringBuffer().append(Strings.get("minig17tut3")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 3:
						return new StringBuffer().append(Strings.get("minig17tut4")).append(" ").append(Strings.get("minigtutEnd")).toString();
					default:
						return null;
				}
			case 17:
				switch (page) {
					case 0:
						return new StringBuffer().append(Strings.get("minig18tut1")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 1:
						return new StringBuffer().append(Strings.get("minig18tut2")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 2:
						return new StringBuffer().append(Strings.get("minig18tut3")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 3:
						return new StringBuffer().append(Strings.get("minig18tut4")).append(" ").append(Strings.get("minigtutEnd")).toString();
					default:
						return null;
				}
			case 18:
				switch (page) {
					case 0:
						return new StringBuffer().append(Strings.get("minig19tut1")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 1:
						return new StringBuffer().append(Strings.get("minig19tut2")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 2:
						return new StringBuffer().append(Strings.get("minig19tut3")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 3:
						return new StringBuffer().append(Strings.get("minig19tut4")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
					case 4:
						return new StringBuffer().append(Strings.get("minig19tut5")).append(" ").append(Strings.get("minigtutEnd")).toString();
					default:
						return null;
				}
			default:
				return null;
		}
		switch (page) {
			case 0:
				return new StringBuffer().append(Strings.get("minig12tut1")).append(" ").append(Strings.get("minigtutPageEnd")).toString();
			case 1:
				return new StringBuffer().append(Strings.get("minig12tut2")).append(" ").append(Strings.get("minigtutEnd")).toString();
			default:
				break;
		}
		return null;
	}

	/**
	 * Replaces menuFlags with one selector bit and its style bit: tabs 2 to 32 get 0x8000, the
	 * popup flag 64 gets 0x10000 and resets choiceIndex, the tab screen 128 gets 0x100000, list
	 * pages 256 to 2048 get 0x20000 and move currentMinigame to the page's first minigame (0, 6,
	 * 12 or 18), and the detail flag 4096 gets 0x40000. Any other value leaves menuFlags as it
	 * was.
	 */
	private static void setScreenFlags(int flag) {
		switch (flag) {
			case 2:
				menuFlags = 2L;
				menuFlags = 2L | 32768L;
				return;
			case 4:
				menuFlags = 4L;
				menuFlags = 4L | 32768L;
				return;
			case 8:
				menuFlags = 8L;
				menuFlags = 8L | 32768L;
				return;
			case 16:
				menuFlags = 16L;
				menuFlags = 16L | 32768L;
				return;
			case 32:
				menuFlags = 32L;
				menuFlags = 32L | 32768L;
				return;
			case 64:
				menuFlags = 64L;
				menuFlags = 64L | 65536L;
				choiceIndex = 0;
				return;
			case 128:
				menuFlags = 128L;
				menuFlags = 128L | 1048576L;
				return;
			case 256:
				currentMinigame = 0;
				menuFlags = 256L;
				menuFlags = 256L | 131072L;
				return;
			case 512:
				currentMinigame = 6;
				menuFlags = 512L;
				menuFlags = 512L | 131072L;
				return;
			case 1024:
				currentMinigame = 12;
				menuFlags = 1024L;
				menuFlags = 1024L | 131072L;
				return;
			case 2048:
				currentMinigame = 18;
				menuFlags = 2048L;
				menuFlags = 2048L | 131072L;
				return;
			case 4096:
				menuFlags = 4096L;
				menuFlags = 4096L | 262144L;
				break;
			default:
				break;
		}

	}

	/**
	 * Loads the category and title images that are still null, so repeated calls only reload what
	 * unloadImages released.
	 */
	private static void loadImages() {
		if (tabsImage == null) {
			tabsImage = Gfx.loadImage("/submenuTabs.png");
		}

		if (dividerImage == null) {
			dividerImage = Gfx.loadImage("/mainmealsDiv.png");
		}

		if (cursorImage == null) {
			cursorImage = Gfx.loadImage("/cursor.png");
		}

		if (smallMealsImage == null) {
			smallMealsImage = Gfx.loadImage("/mainmealsSmall.png");
		}

		if (mealIconsImage == null) {
			mealIconsImage = Gfx.loadImage("/mainmealIcons.png");
		}

		if (stageIconsImage == null) {
			stageIconsImage = Gfx.loadImage("/workstageIcons.png");
		}

		if (backImage == null) {
			backImage = Gfx.loadImage("/back.png");
		}

		if (logoImage == null) {
			logoImage = Gfx.loadImage("/menuLogo.png");
		}

		if (eyesImage == null) {
			eyesImage = Gfx.loadImage("/bigMama_eyes.png");
		}

		if (eyeStarImage == null) {
			eyeStarImage = Gfx.loadImage("/eyestar.png");
		}
	}

	/**
	 * Releases the category and title images before a minigame loads its graphics; loadImages
	 * brings them back.
	 */
	private static void unloadImages() {
		tabsImage = null;
		dividerImage = null;
		cursorImage = null;
		smallMealsImage = null;
		mealIconsImage = null;
		backImage = null;
		logoImage = null;
		eyesImage = null;
		eyeStarImage = null;
	}

	/**
	 * Loads the list and submenu images that are still null.
	 */
	private static void loadSubmenuImages() {
		if (submenuBackground1 == null) {
			submenuBackground1 = Gfx.loadImage("/submenuBackground1.png");
		}

		if (submenuBackground2 == null) {
			submenuBackground2 = Gfx.loadImage("/submenuBackground2.png");
		}

		if (submenuOptionsTile == null) {
			submenuOptionsTile = Gfx.loadImage("/submenuOptionsTile.png");
		}

		if (buttonSelectedImage == null) {
			buttonSelectedImage = Gfx.loadImage("/buttonMiniGameSelected.png");
		}

		if (buttonUnselectedImage == null) {
			buttonUnselectedImage = Gfx.loadImage("/buttonMiniGameUnselected.png");
		}

		if (submenuIconsImage == null) {
			submenuIconsImage = Gfx.loadImage("/submenuIcons.png");
		}

		if (submenuArrowsImage == null) {
			submenuArrowsImage = Gfx.loadImage("/submenuArrows.png");
		}

		if (backImage == null) {
			backImage = Gfx.loadImage("/back.png");
		}
	}

	private static void unloadSubmenuImages() {
		submenuBackground1 = null;
		submenuBackground2 = null;
		submenuOptionsTile = null;
		buttonSelectedImage = null;
		buttonUnselectedImage = null;
		submenuArrowsImage = null;
		backImage = null;
	}

	/**
	 * A fire key counts as a confirm unless keyState bit 32 is set, and without allowRepeat
	 * keyState bit 1024 must also be clear; tutorial taps and slider presses pass false, menu
	 * confirms pass true.
	 */
	private static boolean isConfirmPressed(int key, boolean allowRepeat) {
		if (GameKeys.isFire(key) && (allowRepeat || (GameKeys.keyState & 1024) == 0) &&
				(GameKeys.keyState & 32) == 0) {
			return true;
		}
		return false;
	}

	static Effects effects;
	private static Strings strings;
	/**
	 * Shared text scroller taken from MainCanvas; every text box refills it and the scroll keys
	 * move it, so only one text is laid out at a time.
	 */
	private static Scroller scroller;
	static Random random = new Random();
	static int screenWidth;
	static int screenHeight;
	public static int frameDelay = 60;
	private static StringBuffer textBuffer;
	private static int menuMusicId;
	private static int ingameMusicId;
	private static int idleTicks;
	private static int introDone = 0;
	private static GameBoard session;
	private static int fontMain;
	private static int fontSmall;
	private static int fontInverted;
	/**
	 * Copies of the screen size taken in initMenu; most play layout uses these, while full-screen
	 * clips and fills use screenWidth and screenHeight.
	 */
	static int layoutHeight;
	static int layoutWidth;
	static int pendingAction;
	static int scrollOffset;
	/**
	 * Per-minigame bit fields: scores hold the free-play bits 2 and 4 plus opinion bits, stars
	 * hold the grade bit from category runs; categoryStars holds each category's best badge.
	 */
	private static int[] minigameScores = null;
	private static int[] minigameStars = null;
	private static int[] categoryStars = null;
	private static Image mamaBigImage;
	private static Image mamaSmallImage;
	private static Image backgroundImage;
	private static Image logoImage;
	private static Image eyesImage;
	private static Image eyeStarImage;
	private static Image tabsImage;
	private static Image dividerImage;
	private static Image cursorImage;
	private static Image smallMealsImage;
	private static Image mealIconsImage;
	private static Image stageIconsImage;
	private static Image backImage;
	private static Image opinionsImage;
	private static String[] minigameTitleKeys = null;
	private static String[] minigameNameKeys = null;
	private static String[] minigameHelpKeys = null;
	private static Image submenuBackground1;
	private static Image submenuBackground2;
	private static Image submenuOptionsTile;
	private static Image buttonSelectedImage;
	private static Image buttonUnselectedImage;
	private static Image submenuIconsImage;
	private static Image submenuArrowsImage;
	private static Image actionBarsImage;
	private static int frameTicks = 0;
	private static Image countdownImage;
	private static Image responseSignsImage;
	private static Image keyIconsImage;
	private static Image resultBackgroundImage;
	/**
	 * Minigame index 0 to 18, shared by the list cursor, the detail screen and the running game.
	 */
	static int currentMinigame;
	private static int storedMinigame;
	/**
	 * Finish-screen badge: one grade bit (8 to 64) plus one opinion bit (512 to 4096).
	 */
	private static int badgeValue;
	/**
	 * Category 1 to 5 after the first confirm on state 75, 0 before.
	 */
	private static int categoryIndex;
	private static int savedHelpIndex;
	/**
	 * Tab within the current category, indexing the slot lists and tabToMinigame.
	 */
	private static int choiceIndex;
	/**
	 * True when the practice row was chosen; practice runs skip the finish screen.
	 */
	private static boolean practiceSelected;
	/**
	 * Play mode (2 or 16) saved when the result screen begins, read by the result and scoring
	 * code.
	 */
	private static int savedMode;
	/**
	 * Background and sky selector built by enterMinigame.
	 */
	private static long backgroundFlags;
	/**
	 * Current play mode bit; 0 before any minigame has been entered.
	 */
	private static int screenMode;
	private static Image starImage;
	/**
	 * Levels cleared in the current free-play session, 0 to 3.
	 */
	static int retryCount;
	private static int scrollDelay;
	/**
	 * Frame counter for the result and finish animations, reset on each screen change.
	 */
	private static int animTicks;
	private static Image finishImage;
	private static Image finishBackgroundImage;
	private static int elapsedTicks;
	/**
	 * Slider position in pixels from the bar's inner left edge, also the gauge fill width.
	 */
	static int sliderX;
	/**
	 * Tutorial page index and tap count, reset when a session or round starts.
	 */
	static int tapCount;
	private static int countdownSeconds;
	private static long countdownStartMs;
	/**
	 * Frames since the feedback bits were last cleared, wrapping after 31.
	 */
	private static int messageTimer;
	/**
	 * Message box layout, sign, mark and key icon bits read by drawMessageBox and drawSlotIcon.
	 */
	static long messageFlags;
	/**
	 * Set when the board advances; the next result box vibrates once and clears it.
	 */
	private static boolean pendingEffect;
	private static boolean sliderArmed;
	private static boolean hitRegistered;
	private static boolean sliderForward;
	/**
	 * Set after the last game of a real category run until the finish screen appears.
	 */
	private static boolean redirectPending;
	private static boolean textOverflows;
	private static int animFrame;
	private static int tickCount;
	/**
	 * Tells the next drawTextBox call to reload its text; set after any change of shown text.
	 */
	static boolean needsRedraw;
	private static boolean finishRequested;
	private static int cursorBob;
	/**
	 * Note chart scroll position and speed per frame, set by resetInput(3).
	 */
	private static int noteScroll;
	private static int noteSpeed;
	private static int[] noteTypes = null;
	private static int[] noteTimes = null;
	private static int[] noteLanes = null;
	/**
	 * Tutorial taps needed per minigame, built in initMenu.
	 */
	private static int[] tapsRequired = null;
	private static int[] tabToMinigame = null;
	/**
	 * True once the finish screen has computed and saved its badge.
	 */
	private static boolean resultPrepared;
	/**
	 * Set by drawResultBox when a free-play level fails; cleared only by enterMinigame.
	 */
	private static boolean lvFailed;
}
