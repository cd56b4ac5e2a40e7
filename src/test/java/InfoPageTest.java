import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InfoPageTest {
    /** '*' in play opens the info page (menu level 19) with the stage number and the stage's two values from z9; OK returns to play. */
    @Test
    public void starOpensTheInfoPageAndBackReturns() throws Exception {
        EmulatorHarness h = EmulatorHarness.start("GameMidlet");
        try {
            h.newGame();
            h.keys("*");
            assertTrue("info page", h.waitState(7, 19, 2000));
            // Text 244 has the stage's values filled in when built, so it is read while the page
            // is open.
            assertEquals("L2 Stage 1: day 1, L2 night.", EmulatorHarness.text(244));
            h.keys("fire");
            assertTrue("play", h.waitState(1, -1, 2000));
        } finally {
            h.close();
        }
    }
}
