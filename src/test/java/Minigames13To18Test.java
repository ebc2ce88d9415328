import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * Minigames 13 to 18, each chosen from the minigame list as a user would: a run by the rules and a
 * run that breaks them or runs out of time end with the grades getResultFlags computes, and the
 * next LV starts afresh. Then a main-meals run of category 5 (minigame 18 alone) ends on the
 * finish screen with the category's badge saved.
 */
public class Minigames13To18Test {
    /** A record store in memory: no badges or progress from earlier runs. */
    private static final String[] FRESH = {"--rms", "memory"};

    @Test
    public void soupPotFollowsTheNoteTrackOrBurnsTheCabbage() throws Exception {
        Emulator.toMainMenu(FRESH);
        Emulator.playMinigame(13);
        while (playing()) {
            int step = GameBoard.angleOffset;
            if (step == 6 && field("level") == 0 || step == 24 && field("level") == 1) {
                Emulator.press(Emulator.RIGHT);
            } else if (step == 12 && !flag("animating")) {
                Emulator.press('1');
            } else if ((step == 18 || step == 20 || step == 30 || step == 32) && field("bonusCount") != 15) {
                // a stir: all four directions within the one step
                tap(Emulator.UP);
                tap(Emulator.RIGHT);
                tap(Emulator.DOWN);
                tap(Emulator.LEFT);
            } else {
                Emulator.waitFrames(1);
            }
        }
        assertEquals(832, Emulator.result());

        // next LV, nothing pressed: the wrong flame, then the cabbage is missed and ends the game
        Emulator.nextLevel();
        assertEquals(4232, Emulator.result());
    }

    @Test
    public void mashingFirePromotesSixtyPotatoesBeforeTheTimeRunsOut() throws Exception {
        Emulator.toMainMenu(FRESH);
        Emulator.playMinigame(14);
        // mashed on, a key every frame, up to the result box: the press that comes after the 60th
        // promotion, in the frame before the box, must not hang the loop
        while (playing()) {
            tap(Emulator.FIRE);
        }
        assertEquals(832, Emulator.result());

        // next LV, nothing pressed: the time runs out with no potato promoted
        Emulator.nextLevel();
        assertEquals(4232, Emulator.result());
    }

    @Test
    public void handsPassThePattyOnTheirArrows() throws Exception {
        Emulator.toMainMenu(FRESH);
        Emulator.playMinigame(15);
        while (playing()) {
            int step = field("stage") & 7;
            if ((field("level") & 0xA0) == 0 && step == 1) {
                Emulator.press(Emulator.RIGHT);
            } else if ((field("level") & 0xA0) == 0 && step == 3) {
                Emulator.press(Emulator.LEFT);
            } else {
                Emulator.waitFrames(1);
            }
        }
        assertEquals(832, Emulator.result());

        // next LV, nothing pressed: the time runs out with all three patties left
        Emulator.nextLevel();
        assertEquals(2192, Emulator.result());
    }

    @Test
    public void flourEggAndCrumbsTakeTheirKeysInTurn() throws Exception {
        Emulator.toMainMenu(FRESH);
        Emulator.playMinigame(16);
        coat();
        assertEquals(832, Emulator.result());

        // next LV: three wrong keys at the first flour entry (it wants Right), then by the rules
        Emulator.nextLevel();
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.LEFT);
        }
        coat();
        assertEquals(2192, Emulator.result());
    }

    @Test
    public void itemsTakenOutOfThePotWhenDone() throws Exception {
        Emulator.toMainMenu(FRESH);
        Emulator.playMinigame(17);
        cook(3);
        assertEquals(832, Emulator.result());

        // next LV: every item taken out raw
        Emulator.nextLevel();
        cook(2);
        assertEquals(4232, Emulator.result());
    }

    @Test
    public void piecesFriedToGoldAndServedWhenTheyPopUp() throws Exception {
        Emulator.toMainMenu(FRESH);
        Emulator.playMinigame(18);
        fry(8);
        int[] cells = table("cellFlags");
        while (playing()) {
            int target = -1;
            for (int i = 0; i < 10; i++) {
                if ((cells[i] & 256) != 0) {
                    target = i;
                }
            }
            int at = field("phase");
            if (target < 0 || (cells[at] & 0xE00) != 0) {
                Emulator.waitFrames(1);
            } else if (row(at) != row(target)) {
                Emulator.press(row(at) > row(target) ? Emulator.UP : Emulator.DOWN);
            } else if (at != target) {
                Emulator.press(at > target ? Emulator.LEFT : Emulator.RIGHT);
            } else {
                Emulator.press(Emulator.FIRE);
            }
        }
        assertEquals(832, Emulator.result());

        // next LV: every piece taken off the heat too soon, which ends the game
        Emulator.nextLevel();
        fry(2);
        assertEquals(4232, Emulator.result());
    }

    @Test
    public void mainMealsRunEndsOnTheFinishScreenWithTheBadgeSaved() throws Exception {
        Emulator.toMainMenu(FRESH);
        Emulator.select(75);
        Emulator.waitFor("category menu", () -> Emulator.state() == 75);
        while ((((Long) Emulator.get(GameMenu.class, "menuFlags")) & 32) == 0) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("run or practice", () -> Emulator.state() == 123);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("tab menu", () -> Emulator.state() == 122);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("game", () -> Emulator.state() == 2);
        assertEquals(18, GameMenu.currentMinigame);
        Emulator.skipTutorial();
        // the quickest run: every piece taken off the heat too soon
        fry(2);
        assertEquals(4232, Emulator.result());

        Emulator.waitFrames(17);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("run over", () -> (Boolean) Emulator.get(GameMenu.class, "redirectPending"));
        Emulator.waitFrames(17);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("finish screen", () -> Emulator.mode() == 256
                && (Boolean) Emulator.get(GameMenu.class, "resultPrepared"));
        assertEquals(8, ((int[]) Emulator.get(GameMenu.class, "minigameStars"))[18]);
        assertEquals(8 | 4096, ((int[]) Emulator.get(GameMenu.class, "categoryStars"))[4]);
        // and written to the record store: a byte, an int, two bytes, 19 scores, 19 stars, 4 badges
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Gfx.readRecord("Cfg")));
        saved.skipBytes(1 + 4 + 2 + (19 + 19 + 4) * 4);
        assertEquals(8 | 4096, saved.readInt());
    }

    /**
     * Minigame 16: each row's key while its entry asks for one, until the round is over (not at
     * flour entry 9, which slides to the egg: it carries the Left bit but shows no key).
     */
    private static void coat() throws Exception {
        while (playing()) {
            int stage = field("stage");
            int entry = stage == 0 ? GameBoard.angleOffset : GameBoard.actionCount;
            if (stage == 1) {
                Emulator.press(Emulator.FIRE);
            } else if ((stage == 0 && GameBoard.counter < 9 || stage == 2) && (entry & 1) != 0) {
                Emulator.press(Emulator.RIGHT);
            } else if ((stage == 0 && GameBoard.counter < 9 || stage == 2) && (entry & 8) != 0) {
                Emulator.press(Emulator.LEFT);
            } else {
                Emulator.waitFrames(1);
            }
        }
    }

    /**
     * Minigame 17: drops the five items one by one and takes each out of its slot once its cooking
     * state reaches {@code done} (3 is done, 2 is still raw).
     */
    private static void cook(int done) throws Exception {
        int[] items = table("cellStates");
        while (playing()) {
            int key = 0;
            boolean falling = false;
            for (int i = 4; i >= 0; i--) {
                falling |= (items[i] & 256) != 0;
                if ((items[i] & 8) != 0 || (items[i] & 0xC0) != 0 && (items[i] & 7) == done) {
                    key = '1' + i;
                }
            }
            if (falling || key == 0) {
                Emulator.waitFrames(1);
            } else {
                Emulator.press(key);
            }
        }
    }

    /** Minigame 18: holds Left on each of the ten pieces until it reaches this stage bit. */
    private static void fry(int until) throws Exception {
        int[] cells = table("cellFlags");
        for (int piece = 0; piece < 10; piece++) {
            int at = piece;
            Emulator.down(Emulator.LEFT);
            Emulator.waitFor("piece " + piece, () -> (cells[at] & until) != 0);
            Emulator.up(Emulator.LEFT);
            Emulator.waitFor("next piece", () -> field("phase") != at || !playing());
        }
    }

    /** Presses and releases a key once the loop has handled the last one: up to one key a frame. */
    private static void tap(int key) throws Exception {
        Emulator.canvas.keyPressed(key);
        Emulator.waitFor("key taken", () -> (Integer) Emulator.get(MainCanvas.class, "key") == 0
                && !(Boolean) Emulator.get(MainCanvas.class, "busy"));
        Emulator.up(key);
    }

    private static int row(int cell) {
        return cell < 3 ? 0 : cell < 7 ? 1 : 2;
    }

    private static boolean playing() {
        return (Emulator.mode() & (16 | 2)) != 0;
    }

    private static int field(String name) {
        return (Integer) Emulator.get(GameBoard.class, name);
    }

    private static boolean flag(String name) {
        return (Boolean) Emulator.get(GameBoard.class, name);
    }

    private static int[] table(String name) {
        return (int[]) Emulator.get(GameBoard.class, name);
    }
}
