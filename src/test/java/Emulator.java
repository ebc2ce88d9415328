import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host, with the game's device
 * profile, and presses keys on the canvas as the emulator does. MainCanvas's own loop thread runs
 * the game; the helpers here only press keys and wait for what the loop shows.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    static MainCanvas canvas;

    static synchronized void start(String... extra) throws Exception {
        if (canvas == null) {
            String[] args = {"--device", "device240/device.xml", "--appclassloader", "system"};
            String[] all = new String[args.length + extra.length + 1];
            System.arraycopy(args, 0, all, 0, args.length);
            System.arraycopy(extra, 0, all, args.length, extra.length);
            all[all.length - 1] = "Init";
            Headless.main(all);
            waitFor("canvas", () -> get(MainCanvas.class, "instance") != null);
            canvas = (MainCanvas) get(MainCanvas.class, "instance");
        }
    }

    /**
     * Starts the game and answers the splash, credits and sound question (no) up to the main menu;
     * later calls leave a game (pause) or a menu (back) for the main menu.
     */
    static void toMainMenu(String... extra) throws Exception {
        start(extra);
        waitFor("loading", () -> (Integer) get(MainCanvas.class, "initialized") == 1);
        while (state() != 1) {
            int s = state();
            press(s == 2 ? SOFT_RIGHT : s == 16 ? SOFT_LEFT : s == 0 || s == 11 ? FIRE : SOFT_LEFT);
            Thread.sleep(300);
        }
    }

    /** Moves the main or sub menu cursor to the entry with this code and confirms it. */
    static void select(int code) throws Exception {
        for (int i = 0; MainCanvas.menuItems[MainCanvas.selectedIndex] != code; i++) {
            if (i > MainCanvas.menuItems.length) {
                throw new AssertionError("no menu entry " + code);
            }
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main menu: the minigame list, the chosen minigame's info page, its tutorial pages. */
    static void playMinigame(int minigame) throws Exception {
        select(80);
        while (GameMenu.currentMinigame != minigame) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("info page", () -> state() == 121);
        press(FIRE);
        waitFor("game", () -> state() == 2);
        skipTutorial();
    }

    /** Turns the tutorial pages with '5' and waits out the countdown until play starts. */
    static void skipTutorial() throws Exception {
        waitFor("tutorial", () -> (mode() & (32 | 8)) != 0);
        while ((mode() & (32 | 8)) != 0) {
            press('5');
        }
        waitFor("play", () -> (mode() & (16 | 2)) != 0);
    }

    /** Waits for the result box and returns the grade bits the board computed. */
    static int result() throws Exception {
        waitFor("result box", 120000, () -> mode() == 128);
        return GameBoard.getResultFlags();
    }

    /** Waits until the result box takes a confirm (16 still frames), then presses Fire on it. */
    static void leaveResult() throws Exception {
        waitFor("result box ready", () -> (Integer) get(GameMenu.class, "elapsedTicks") >= 16);
        press(FIRE);
        waitFor("result box left", () -> mode() != 128 || state() != 2);
    }

    /** From a cleared result to the next LV, the retry: its tutorial pages and countdown, then play. */
    static void nextLevel() throws Exception {
        int lv = GameMenu.retryCount;
        leaveResult();
        Assert.assertEquals(lv + 1, GameMenu.retryCount);
        skipTutorial();
    }

    /** The text the menu scroller holds, which the help, about, tutorial and promotion screens draw. */
    static String shown() throws Exception {
        Field f = Scroller.class.getDeclaredField("text");
        f.setAccessible(true);
        return f.get(MainCanvas.scroller).toString();
    }

    static int state() {
        return (Integer) get(MainCanvas.class, "state");
    }

    static int mode() {
        return (Integer) get(GameMenu.class, "screenMode");
    }

    /** Frames the game loop has run since the start. */
    static int frame() {
        return (Integer) get(GameMenu.class, "frameTicks");
    }

    static void waitFrames(int n) throws Exception {
        int end = frame() + n;
        waitFor(n + " frames", () -> frame() >= end);
    }

    /** Presses and releases a key, then waits until the loop thread has handled it. */
    static void press(int key) throws Exception {
        down(key);
        up(key);
    }

    static void down(int key) throws Exception {
        canvas.keyPressed(key);
        waitFor("key taken", () -> (Integer) get(MainCanvas.class, "key") == 0
                && !(Boolean) get(MainCanvas.class, "busy"));
        // The loop takes the key before it handles it: in a game wait for the frame's tick, which
        // follows the handling; elsewhere let it paint again (each loop paint also repaints
        // through the host), unless the key ended the game.
        if (state() == 2) {
            int next = frame() + 1;
            waitFor("frame", () -> state() != 2 || frame() >= next);
            return;
        }
        int painted = (Integer) get(MainCanvas.class, "frameCount");
        waitFor("frame", () -> {
            int now = (Integer) get(MainCanvas.class, "frameCount");
            return now < painted || now >= painted + 3 || (Integer) get(MainCanvas.class, "exiting") == 1;
        });
    }

    static void up(int key) {
        canvas.keyReleased(key);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition c) throws Exception {
        waitFor(what, 60000, c);
    }

    static void waitFor(String what, long ms, Condition c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    static Object get(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Class<?> type, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Object call(Class<?> type, String name) {
        try {
            Method m = type.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
