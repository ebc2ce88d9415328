import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * Quit from the main menu. Yes ends the MIDlet for the rest of the JVM, so this test has a class,
 * and with it a JVM, of its own. MicroEmulator's headless host does not exit the JVM on
 * notifyDestroyed: it destroys the MIDlet's context and starts its launcher, and calls System.exit
 * only when started with --quit, which Emulator does not pass. So the test looks at what the
 * ended MIDlet left behind.
 */
public class QuitTest {
    @Test
    public void quitAsksNoReturnsAndYesEndsTheMidletWithSettingsAndProgressSaved() throws Exception {
        // No to the sound question turns sound off; nothing saves that answer before the exit.
        Emulator.toMainMenu();
        // A failed level marks the minigame with 2 (minigame 3 fails soonest when nothing is
        // pressed); that mark too is saved only at the exit.
        Emulator.playMinigame(3);
        assertTrue((Emulator.result() & 128) != 0);
        Emulator.waitFrames(16);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("minigame list", () -> Emulator.state() == 80);
        Emulator.press(Emulator.SOFT_LEFT);
        assertNull(Gfx.readRecord("Cfg"));

        Emulator.select(17);
        assertEquals(17, Emulator.state());
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("no", 1, Emulator.state());
        Emulator.select(17);
        Emulator.press(Emulator.SOFT_RIGHT);
        Thread loop = (Thread) Emulator.get(MainCanvas.class, "processThread");
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertEquals(5, Emulator.state());
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue("notifyDestroyed", (Boolean) destroyed.get(Emulator.get(MainCanvas.class, "midlet")));

        // What the next start reads back from the record "Cfg".
        MainCanvas.soundOff = 0;
        Emulator.set(GameMenu.class, "minigameScores", null);
        assertEquals(1, Emulator.call(MainCanvas.class, "loadConfig"));
        assertEquals(1, MainCanvas.soundOff);
        assertEquals(2, ((int[]) Emulator.get(GameMenu.class, "minigameScores"))[3]);
    }
}
