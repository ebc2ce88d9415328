import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Minigames 7 to 12 as a user plays them: chosen from the minigame list, played through tutorial,
 * countdown and play to the result box, graded by GameBoard.getSpriteMask; then a second run that
 * breaks the rules or runs out of time, on the next LV after a cleared result or chosen again after
 * a failed one, starts afresh and ends worse.
 */
public class Minigames7To12Test {

    @Test
    public void butterTrailMarksThePanAgainstTheClock() throws Exception {
        Emulator.toMainMenu();
        Emulator.playMinigame(7);
        // Circle the pan with held arrows until the time runs out: most of the pan is marked,
        // but the LV is failed (the whole pan cannot be reached).
        int[] keys = {Emulator.RIGHT, Emulator.DOWN, Emulator.LEFT, Emulator.UP};
        int[] frames = {24, 14, 24, 14};
        for (int i = 0; Emulator.mode() != 128; i = (i + 1) % 4) {
            Emulator.down(keys[i]);
            Emulator.waitFrames(frames[i] - 1);
            Emulator.up(keys[i]);
        }
        assertEquals(1184, Emulator.result());
        Emulator.leaveResult();
        assertEquals("back on the minigame list", 80, Emulator.state());

        // Chosen again, the pan starts clean: standing still marks nothing.
        Emulator.toMainMenu();
        Emulator.playMinigame(7);
        assertEquals(4232, Emulator.result());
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
