import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu's entries, driven through MainCanvas with the keys the emulator sends. The game
 * starts once for the class; each test starts and ends on the main menu. Quitting ends the MIDlet,
 * so it is tested in QuitTest, and the promotion item needs JAD properties (PromotionTest).
 */
public class MenusTest {
    private static final List<Integer> startScreens = new ArrayList<>();
    private static String question;
    private static int soundOffAfterNo;

    /** Watches the start go by without a key up to the sound question, answers no, records it all. */
    @BeforeClass
    public static void startTheGame() throws Exception {
        Emulator.start();
        Emulator.waitFor("sound question", () -> {
            int s = Emulator.state();
            if (startScreens.isEmpty() || startScreens.get(startScreens.size() - 1) != s) {
                startScreens.add(s);
            }
            return s == 16;
        });
        question = Emulator.shown();
        Emulator.press(Emulator.SOFT_LEFT);
        startScreens.add(Emulator.state());
        soundOffAfterNo = MainCanvas.soundOff;
    }

    private static void awaitShown(String text) throws Exception {
        Emulator.waitFor("text \"" + text + "\"", () -> Emulator.shown().equals(text));
    }

    private static void awaitTutorialPage(String key) throws Exception {
        Emulator.waitFor("tutorial page " + key, () -> Emulator.shown().startsWith(Strings.get(key)));
    }

    /** Pauses the game with the right soft key, back to the main menu. */
    private static void pause() throws Exception {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("main menu", () -> Emulator.state() == 1);
    }

    @Test
    public void startShowsSplashCreditsAndSoundQuestionThenTheMenuWithItsTitlePicture() throws Exception {
        assertEquals(Arrays.asList(0, 11, 16, 1), startScreens);
        assertEquals("both credit pictures went by", 3, (int) (Integer) Emulator.get(MainCanvas.class, "creditIndex"));
        assertEquals(Strings.get("qso"), question);
        assertEquals("no to the sound question", 1, soundOffAfterNo);
        Emulator.toMainMenu();
        // drawTitleScreen slides the big figure up from 58 to 10 while the main menu is drawn
        Emulator.waitFor("title picture", () -> (Integer) Emulator.get(GameMenu.class, "mamaY") == 10);
    }

    @Test
    public void optionsToggleSoundAndVibrationIntoTheRecordTheNextStartReads() throws Exception {
        Emulator.toMainMenu();
        int sound = MainCanvas.soundOff;
        int vibration = MainCanvas.vibrationOff;
        Emulator.select(70);
        Emulator.select(10);
        Emulator.select(15);
        assertEquals(70, Emulator.state());
        assertEquals(1 - sound, MainCanvas.soundOff);
        assertEquals(1 - vibration, MainCanvas.vibrationOff);
        assertEquals(MainCanvas.vibrationOff == 1, Effects.vibrationOff);
        // A start reads the record "Cfg" with loadConfig before anything else.
        MainCanvas.soundOff = sound;
        MainCanvas.vibrationOff = vibration;
        assertEquals(1, Emulator.call(MainCanvas.class, "loadConfig"));
        assertEquals(1 - sound, MainCanvas.soundOff);
        assertEquals(1 - vibration, MainCanvas.vibrationOff);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(1, Emulator.state());
    }

    @Test
    public void helpShowsTheInstructionsAndEachMinigamesHelpPage() throws Exception {
        Emulator.toMainMenu();
        Emulator.select(85);
        Emulator.select(86);
        awaitShown(Strings.get("h"));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.select(101);
        assertEquals("a help entry for each minigame", 19, MainCanvas.visibleItemCount);
        // The list keeps the entry last opened, so each select moves one entry down.
        for (int i = 1; MainCanvas.menuItems[i] >= 0; i++) {
            int page = MainCanvas.menuItems[i];
            Emulator.select(page);
            assertEquals(page, Emulator.state());
            awaitShown(Strings.get("minig" + (page - 101) + "help"));
            Emulator.press(Emulator.SOFT_LEFT);
            assertEquals(101, Emulator.state());
        }
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(85, Emulator.state());
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(1, Emulator.state());
    }

    @Test
    public void aScreenWithRoomForOneEntryShowsTheSelectedOne() throws Exception {
        Emulator.toMainMenu();
        // 215 px high leaves the menu 31 px, one button: the glow runs only round the selected entry
        Emulator.canvas.sizeChanged(240, 215);
        try {
            int glow = (Integer) Emulator.get(MainCanvas.class, "glowPhase");
            Emulator.press(Emulator.DOWN);
            assertNotEquals(glow, Emulator.get(MainCanvas.class, "glowPhase"));
        } finally {
            Emulator.canvas.sizeChanged(240, 320);
        }
    }

    @Test
    public void aboutShowsTheCredits() throws Exception {
        Emulator.toMainMenu();
        Emulator.select(87);
        assertEquals(87, Emulator.state());
        awaitShown(Strings.get("about"));
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(1, Emulator.state());
    }

    @Test
    public void mainMealsListReachesTheChosenDishsTutorial() throws Exception {
        Emulator.toMainMenu();
        Emulator.select(75);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals(123, Emulator.state());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(122, Emulator.state());
        // practice: the second dish of the second meal, minigame 5
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals(2, Emulator.state());
        assertEquals(5, GameMenu.currentMinigame);
        assertEquals(8, Emulator.mode());
        awaitTutorialPage("minig6tut1");
        pause();
    }

    @Test
    public void minigameListReachesTheChosenMinigamesTutorial() throws Exception {
        Emulator.toMainMenu();
        Emulator.select(80);
        while (GameMenu.currentMinigame != 7) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals(121, Emulator.state());
        Emulator.press(Emulator.FIRE);
        assertEquals(2, Emulator.state());
        assertEquals(7, GameMenu.currentMinigame);
        assertEquals(32, Emulator.mode());
        awaitTutorialPage("minig8tut1");
        Emulator.press('5');
        awaitTutorialPage("minig8tut2");
        pause();
    }

    @Test
    public void rightSoftKeyPausesAGameAndResumeReturnsToIt() throws Exception {
        Emulator.toMainMenu();
        Emulator.playMinigame(4);
        int mode = Emulator.mode();
        pause();
        assertEquals("the cursor is on Resume", 4, MainCanvas.menuItems[MainCanvas.selectedIndex]);
        int frame = Emulator.frame();
        // Browsing the minigame list moves the current minigame; Resume brings the paused one back.
        Emulator.select(80);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("no game frames while paused", frame, Emulator.frame());
        Emulator.select(4);
        assertEquals(2, Emulator.state());
        assertEquals(4, GameMenu.currentMinigame);
        assertEquals(mode, Emulator.mode());
        Emulator.waitFrames(5);
        pause();
    }
}
