import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Minigames 0 to 6, each chosen from the minigame list and played through its tutorial and
 * countdown: a run by the rules clears the level, Fire on the result box starts the next LV
 * afresh, and a run there that breaks the rules or runs out of time fails with a worse grade.
 */
public class Minigames0To6Test {
    private static final int CLEARED_3_STARS = 832, FAILED_2_STARS = 1184, FAILED_1_STAR = 2192, FAILED_NO_STAR = 4232;

    private static void play(int minigame) throws Exception {
        Emulator.toMainMenu();
        Emulator.playMinigame(minigame);
    }

    private static int board(String field) {
        return (Integer) Emulator.get(GameBoard.class, field);
    }

    private static void await(String what, Emulator.Condition c) throws Exception {
        Emulator.waitFor(what, () -> GameBoard.finished || c.holds());
    }

    @Test
    public void crackEggsByStoppingTheSliderInThePerfectZone() throws Exception {
        // Graded by the eggs left of three: all cracked clears the level, the next LV starts with
        // three again, and one, two or no eggs cracked fail in three worse bands.
        play(0);
        crackEggs(3);
        assertEquals(CLEARED_3_STARS, Emulator.result());
        Emulator.nextLevel();
        crackEggs(1);
        assertEquals(FAILED_2_STARS, Emulator.result());
        Emulator.leaveResult();
        play(0);
        crackEggs(2);
        assertEquals(FAILED_1_STAR, Emulator.result());
        Emulator.leaveResult();
        play(0);
        assertEquals(FAILED_NO_STAR, Emulator.result());
    }

    /** Minigame 0: throws, each slider stopped in the perfect zone (108 <= 3 + x < 204), until n eggs are cracked. */
    private static void crackEggs(int n) throws Exception {
        while (true) {
            await("hand at rest", () -> GameBoard.counter == 2 && !GameBoard.isBusy());
            if (GameBoard.finished || board("lives") == 3 - n) {
                return;
            }
            Emulator.press(Emulator.FIRE);
            await("slider in the zone", () -> GameMenu.sliderX >= 105);
            Emulator.press(Emulator.FIRE);
            await("throw", () -> GameBoard.counter != 1);
        }
    }

    @Test
    public void beatEggsWithUpRightDownLeft() throws Exception {
        play(1);
        int[] keys = {Emulator.UP, Emulator.RIGHT, Emulator.DOWN, Emulator.LEFT};
        for (int i = 0; !GameBoard.finished; i++) {
            Emulator.press(keys[i % 4]);
        }
        assertEquals(CLEARED_3_STARS, Emulator.result());
        Emulator.nextLevel();
        // Without Right no sequence is ever completed.
        int[] wrong = {Emulator.UP, Emulator.DOWN, Emulator.LEFT};
        for (int i = 0; !GameBoard.finished; i++) {
            Emulator.press(wrong[i % 3]);
        }
        assertEquals(FAILED_NO_STAR, Emulator.result());
    }

    @Test
    public void pickTheThreeSlotsInTheOrderShown() throws Exception {
        play(2);
        int rest = ((GameMenu.layoutWidth - 86) >> 2) + 43;
        await("pick phase", () -> board("phase") == 8);
        for (int k = 1; k <= 3; k++) {
            int slot = 1;
            while (GameBoard.cellLevels[slot - 1] != k) {
                slot++;
            }
            while (board("stage") != slot) {
                Emulator.press(Emulator.RIGHT);
            }
            Emulator.press(Emulator.FIRE);
            await("slot back", () -> !GameBoard.dirty && ((int[]) Emulator.get(GameBoard.class, "cellFlags"))[board("stage") - 1] == rest);
        }
        assertEquals(CLEARED_3_STARS, Emulator.result());
        Emulator.nextLevel();
        // A wrong first pick, then the pick time runs out.
        await("pick phase", () -> board("phase") == 8);
        if (GameBoard.cellLevels[0] == 1) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals(FAILED_NO_STAR, Emulator.result());
    }

    @Test
    public void rollOmeletteByPouringRollingAndSettingTheFlame() throws Exception {
        play(3);
        // The chart steps by wall clock; each key goes with the step before its entry.
        await("pour", () -> GameBoard.actionCount == 4);
        Emulator.down('1');
        await("poured", () -> GameBoard.actionCount == 5);
        Emulator.up('1');
        for (int roll : new int[] {10, 16, 25, 34}) {
            if (roll == 25) {
                await("flame mid", () -> GameBoard.actionCount == 20);
                Emulator.press(Emulator.RIGHT);
            } else if (roll == 34) {
                await("flame low", () -> GameBoard.actionCount == 29);
                Emulator.press(Emulator.LEFT);
            }
            await("roll", () -> GameBoard.actionCount == roll - 1);
            Emulator.down(Emulator.DOWN);
            await("rolled", () -> GameBoard.actionCount == roll + 2);
            Emulator.up(Emulator.DOWN);
        }
        assertEquals(CLEARED_3_STARS, Emulator.result());
        Emulator.nextLevel();
        // No pour: the missed entry ends the run.
        assertEquals(FAILED_NO_STAR, Emulator.result());
    }

    @Test
    public void cutOnionWithRightThenDownCuts() throws Exception {
        play(4);
        while (!GameBoard.finished) {
            int stage = board("stage");
            if ((stage & 64) != 0) {
                Emulator.press(Emulator.RIGHT);
            } else if ((stage & 256) != 0) {
                Emulator.press(Emulator.DOWN);
            } else {
                Emulator.waitFrames(1);
            }
        }
        assertEquals(CLEARED_3_STARS, Emulator.result());
        Emulator.nextLevel();
        // Down while the knife waits for Right is not taken; the time runs out.
        for (int i = 0; i < 5; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(FAILED_NO_STAR, Emulator.result());
    }

    @Test
    public void chopPressingFireSeventeenTimes() throws Exception {
        play(5);
        while (!GameBoard.finished) {
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(CLEARED_3_STARS, Emulator.result());
        Emulator.nextLevel();
        // No chop: the time runs out.
        assertEquals(FAILED_NO_STAR, Emulator.result());
    }

    @Test
    public void mixKeepingTheGaugeInTheMixZone() throws Exception {
        play(6);
        int[] keys = {Emulator.UP, Emulator.RIGHT, Emulator.DOWN, Emulator.LEFT};
        while (!GameBoard.finished) {
            // The gauge is 2 * (110 - phase): a sequence lowers phase by 20, or by 50 from 60 up.
            // Mixing counts at phase <= 60; phase <= 13 spills. Phase rises one a frame, so a
            // sequence started at phase 50 to 52 ends before 60.
            int x = GameMenu.sliderX;
            if (x <= 80 || x >= 116 && x <= 120) {
                for (int key : keys) {
                    Emulator.press(key);
                }
            } else {
                Emulator.waitFrames(1);
            }
        }
        assertEquals(CLEARED_3_STARS, Emulator.result());
        Emulator.nextLevel();
        // Sequences on every frame overfill the bowl.
        for (int i = 0; !GameBoard.finished; i++) {
            Emulator.press(keys[i % 4]);
        }
        assertEquals(FAILED_1_STAR, Emulator.result());
    }
}
