import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Minigames 7 to 12 as a user plays them: chosen from the minigame list, played through tutorial,
 * countdown and play to the result box, graded by GameBoard.getResultFlags; then a second run that
 * breaks the rules or runs out of time, on the next LV after a cleared result or chosen again after
 * a failed one, starts afresh and ends worse.
 */
public class Minigames7To12Test {

    @Test
    public void butterTrailCoversThePanAgainstTheClock() throws Exception {
        Emulator.toMainMenu();
        Emulator.playMinigame(7);
        // Steer over the whole pan: every cell the butter can reach gets marked, which clears it.
        while (Emulator.mode() != 128) {
            steerButter();
        }
        assertEquals(832, Emulator.result());
        Emulator.nextLevel();

        // LV 2 starts with only the cells out of reach marked: standing still, the time runs out.
        assertEquals(2192, Emulator.result());
    }

    @Test
    public void onionsAreTakenOffWhenGolden() throws Exception {
        Emulator.toMainMenu();
        Emulator.playMinigame(8);
        Emulator.press('1');
        Emulator.waitFor("golden onions", () -> board("stage") == 3);
        Emulator.press(Emulator.FIRE);
        assertEquals(832, Emulator.result());
        Emulator.nextLevel();

        // LV 2 waits for '1' again; taken off while still raw.
        Emulator.press('1');
        Emulator.waitFor("frying", () -> board("stage") == 1);
        Emulator.press(Emulator.FIRE);
        assertEquals(2192, Emulator.result());
    }

    @Test
    public void riceGetsBothSpicesAndIsTossedUntilTheTimeIsUp() throws Exception {
        Emulator.toMainMenu();
        Emulator.playMinigame(9);
        addSpices();
        while (Emulator.mode() != 128) {
            if (board("angleOffset") == 0 && board("counter") == 0) {
                Emulator.press(Emulator.UP);
                Emulator.press(Emulator.DOWN);
            } else {
                Emulator.waitFrames(1);
            }
        }
        assertEquals(832, Emulator.result());
        Emulator.nextLevel();

        // LV 2: spiced but never tossed, the rice burns.
        addSpices();
        assertEquals(4232, Emulator.result());
        assertEquals(3, board("stage"));
    }

    @Test
    public void memorisedIngredientsArePickedInOrder() throws Exception {
        Emulator.toMainMenu();
        Emulator.playMinigame(10);
        pickInOrder(false);
        assertEquals(832, Emulator.result());
        Emulator.nextLevel();

        // LV 2: one pick on a wrong slot first costs the best grade.
        pickInOrder(true);
        assertEquals(1184, Emulator.result());
        assertEquals(7, GameBoard.actionCount);
    }

    @Test
    public void doughIsKneadedWithBothHandsTenTimes() throws Exception {
        Emulator.toMainMenu();
        Emulator.playMinigame(11);
        knead(10);
        assertEquals(832, Emulator.result());
        Emulator.nextLevel();

        // LV 2: six swaps, then the time runs out.
        knead(6);
        assertEquals(2192, Emulator.result());
    }

    @Test
    public void rouladeIsRolledWithTheShownKeys() throws Exception {
        Emulator.toMainMenu();
        Emulator.playMinigame(12);
        roll(5);
        assertEquals(832, Emulator.result());
        Emulator.nextLevel();

        // LV 2: four rolls of five, then the time runs out.
        roll(4);
        assertEquals(1168, Emulator.result());
    }

    /**
     * Minigame 7: one frame's key toward the nearest inside point whose ring of marks reaches a
     * cell still unmarked, at a pixel or more a frame and slower near it.
     */
    private static void steerButter() throws Exception {
        int[] cells = (int[]) Emulator.get(GameBoard.class, "cellFlags");
        int[] ring = (int[]) Emulator.get(GameBoard.class, "spriteSrcX");
        int x = board("stage"), y = board("angleOffset");
        int best = Integer.MAX_VALUE, tx = x, ty = y;
        for (int px = -47; px <= 47; px++) {
            for (int py = -47; py <= 47; py++) {
                int d = (px - x) * (px - x) + (py - y) * (py - y);
                for (int i = 0; i < 12 && d > 0 && d < best && px * px + py * py <= 47 * 47; i++) {
                    int cell = (6 * ring[i] / 65536 + py + 59) / 6 * 20 + (6 * ring[(i + 3) % 12] / 65536 + px + 59) / 6;
                    if ((cells[cell >> 3] & 1 << (cell & 7)) == 0) {
                        best = d;
                        tx = px;
                        ty = py;
                    }
                }
            }
        }
        int ex = speedToward(tx - x) - board("counter");
        int ey = speedToward(ty - y) - board("bonusCount");
        if (Math.max(Math.abs(ex), Math.abs(ey)) < 192) {
            Emulator.waitFrames(1);
        } else if (Math.abs(ex) >= Math.abs(ey)) {
            Emulator.press(ex < 0 ? Emulator.LEFT : Emulator.RIGHT);
        } else {
            Emulator.press(ey < 0 ? Emulator.UP : Emulator.DOWN);
        }
    }

    /** In 1/1024 px a frame: none on the spot, else from just over a pixel to about eight. */
    private static int speedToward(int d) {
        return d == 0 ? 0 : Integer.signum(d) * Math.min(1400 + 800 * Math.abs(d), 8000);
    }

    /** Minigame 9: waits for the rice to cook, adds spice '1', then spice '2'. */
    private static void addSpices() throws Exception {
        Emulator.waitFor("cooking", () -> board("stage") == 1);
        Emulator.press('1');
        Emulator.waitFor("first spice", () -> board("phase") == 2);
        Emulator.press('2');
        Emulator.waitFor("second spice", () -> GameBoard.actionCount == 2);
    }

    /** Minigame 10: after the memorise time, picks slots holding 1 to 6 in turn, optionally after a miss. */
    private static void pickInOrder(boolean missFirst) throws Exception {
        Emulator.waitFor("pick phase", () -> board("phase") == 8);
        int[] order = GameBoard.cellLevels.clone();
        for (int k = 1; k <= 6; k++) {
            int slot = 0;
            while (order[slot] != k) {
                slot++;
            }
            if (missFirst && k == 1) {
                moveCursorTo((slot + 1) % 6);
                Emulator.press(Emulator.FIRE);
                assertEquals("the miss shows the right slot", slot + 1, GameBoard.counter);
            }
            moveCursorTo(slot);
            Emulator.press(Emulator.FIRE);
            int picked = k;
            Emulator.waitFor("slot taken", () -> GameBoard.angleOffset == picked);
        }
    }

    private static void moveCursorTo(int slot) throws Exception {
        while (board("stage") != slot + 1) {
            waitSlotAtRest();
            Emulator.press(Emulator.RIGHT);
        }
        waitSlotAtRest();
    }

    private static void waitSlotAtRest() throws Exception {
        int rest = ((GameMenu.layoutWidth - 86) >> 2) + 43;
        Emulator.waitFor("slot at rest", () -> !GameBoard.dirty
                && ((int[]) Emulator.get(GameBoard.class, "cellFlags"))[board("stage") - 1] == rest);
    }

    /** Minigame 11: swaps the hands n times, '1' then '9' or '3' then '7' as the sides alternate. */
    private static void knead(int swaps) throws Exception {
        for (int i = 0; i < swaps; i++) {
            Emulator.waitFor("hands ready", () -> board("stage") == 0);
            boolean left = board("level") > 0;
            Emulator.press(left ? '1' : '3');
            Emulator.press(left ? '9' : '7');
            int done = i + 1;
            Emulator.waitFor("swap", () -> board("bonusCount") == done);
        }
    }

    /** Minigame 12: n rolls of Left, Down, Up, Left, Right and Fire, each key when it is asked. */
    private static void roll(int rolls) throws Exception {
        int[] keys = {Emulator.LEFT, Emulator.DOWN, Emulator.UP, Emulator.LEFT, Emulator.RIGHT, Emulator.FIRE};
        int left = GameBoard.actionCount;
        while (GameBoard.actionCount > left - rolls && Emulator.mode() != 128) {
            if (board("animFrame") == 0 && board("stage") < 6) {
                Emulator.press(keys[board("stage")]);
            } else {
                Emulator.waitFrames(1);
            }
        }
    }

    private static int board(String field) {
        return (Integer) Emulator.get(GameBoard.class, field);
    }
}
