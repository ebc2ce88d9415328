import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host, with the game's device
 * profile, and presses keys on the canvas as the emulator does.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    static MainCanvas canvas;

    static synchronized void start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--device", "device240/device.xml", "--appclassloader", "system", "Init"});
            waitFor("canvas", () -> get(MainCanvas.class, "instance") != null);
            canvas = (MainCanvas) get(MainCanvas.class, "instance");
        }
    }

    /** Starts the game and answers the splash, credits and sound question up to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        waitFor("splash done", () -> (Integer) get(MainCanvas.class, "initialized") == 1);
        while (state() != 1) {
            press(FIRE);
        }
    }

    static int state() {
        return (Integer) get(MainCanvas.class, "state");
    }

    /** Presses and releases a key, then waits until the loop thread has taken it. */
    static void press(int key) throws Exception {
        down(key);
        up(key);
    }

    static void down(int key) throws Exception {
        canvas.keyPressed(key);
        waitFor("key taken", () -> (Integer) get(MainCanvas.class, "key") == 0);
        Thread.sleep(100);
    }

    static void up(int key) {
        canvas.keyReleased(key);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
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
}
