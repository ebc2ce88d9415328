import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The promotion item, which the main menu shows only when the JAD enables it. MicroEmulator's
 * --propertiesjad supplies the gmg-* properties of src/test/resources/promo.jad, so the MIDlet
 * starts with them in this class's own JVM. Accepting the link ends the MIDlet, as on a phone.
 */
public class PromotionTest {
    @Test
    public void promotionItemShowsItsScreenDeclineReturnsAndAcceptOpensTheLink() throws Exception {
        File jad = new File("src/test/resources/promo.jad");
        assertTrue(jad.getAbsolutePath(), jad.exists());
        Emulator.toMainMenu("--propertiesjad", jad.getAbsolutePath());
        Method label = MainCanvas.class.getDeclaredMethod("getItem", int.class);
        label.setAccessible(true);
        assertEquals("More fun", label.invoke(null, 46));
        Emulator.select(46);
        assertEquals(46, Emulator.state());
        assertNotNull(Emulator.get(MainCanvas.class, "promoPicture"));
        assertEquals("More games\nare waiting.", Emulator.shown());
        byte[] options = (byte[]) Emulator.get(MainCanvas.class, "promoOptions");
        assertEquals("accept first", 47, options[MainCanvas.selectedIndex]);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("declined", 1, Emulator.state());
        Emulator.select(46);
        Emulator.press(Emulator.FIRE);
        // The emulator takes the platform request (it only prints the URL), so the game exits as
        // it does on a phone to let the browser open the link.
        Thread loop = (Thread) Emulator.get(MainCanvas.class, "processThread");
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertEquals(5, Emulator.state());
    }
}
