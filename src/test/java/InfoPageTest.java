import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InfoPageTest {
    /** '*' in play opens the info page (menu level 19); OK returns to play. */
    @Test
    public void starOpensTheInfoPageAndBackReturns() throws Exception {
        EmulatorHarness h = EmulatorHarness.start("GameMidlet");
        try {
            h.newGame();
            h.keys("*");
            assertTrue("info page", h.waitState(7, 19, 2000));
            h.keys("fire");
            assertTrue("play", h.waitState(1, -1, 2000));
        } finally {
            h.close();
        }
    }
}
