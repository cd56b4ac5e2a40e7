import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameMenuTest {
    /** Moves the menu cursor to the entry (42 Resume, 43 Sound, 44 How to play, 45 Main menu, 46 Exit) and confirms it. */
    static void pick(EmulatorHarness h, int entry) {
        // At most 6 steps. If the entry is still not active, fire confirms whatever is, and the
        // caller's state check fails.
        for (int i = 0; i < 6 && EmulatorHarness.num("activeIndex") != entry; i++)
            h.keys(EmulatorHarness.num("activeIndex") < entry ? "down" : "up");
        h.keys("fire");
    }

    /** BACK in play opens the game menu (level 13): sound, how to play, exit confirm (15), back to the main menu (16), resume. */
    @Test
    public void gameMenuTogglesSoundShowsHelpAsksBeforeLeavingAndResumes() throws Exception {
        EmulatorHarness h = EmulatorHarness.start("GameMidlet");
        try {
            h.newGame();
            h.keys("rs");
            assertTrue("game menu", h.waitState(7, 13, 2000));
            pick(h, 43);
            assertTrue("sound list", h.waitState(7, 14, 2000));
            h.keys("down fire");
            assertTrue(h.waitState(7, 13, 2000));
            assertFalse("sound off", (Boolean) EmulatorHarness.field("checkpointSaved"));
            pick(h, 44);
            assertTrue("how to play", h.waitState(7, 9, 2000));
            // BACK leaves how to play without changing anything, back to level 13.
            h.keys("rs");
            assertTrue(h.waitState(7, 13, 2000));
            pick(h, 46);
            assertTrue("exit confirm", h.waitState(7, 15, 2000));
            // BACK cancels the confirm instead of answering it.
            h.keys("rs");
            assertTrue(h.waitState(7, 13, 2000));
            pick(h, 45);
            assertTrue("back-to-menu confirm", h.waitState(7, 16, 2000));
            h.keys("rs");
            assertTrue(h.waitState(7, 13, 2000));
            pick(h, 42);
            assertTrue("resumed", h.waitState(1, -1, 2000));
        } finally {
            h.close();
        }
    }
}
