import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    /** Help and about, then How to play: DOWN scrolls the text, UP scrolls back, BACK returns level by level. */
    @Test
    public void helpPageScrollsAndBackReturns() throws Exception {
        EmulatorHarness h = EmulatorHarness.start("GameMidlet");
        try {
            h.toMainMenu();
            // The fourth main-menu entry.
            h.keys("down down down fire");
            assertTrue("help and about", h.waitState(7, 8, 2000));
            h.keys("fire");
            assertTrue("how to play", h.waitState(7, 9, 2000));
            h.keys("w300 down");
            // cursorPos is read straight after the key, with no wait.
            assertTrue("scrolled down", EmulatorHarness.num("cursorPos") > 0);
            h.keys("up");
            // Exactly 0 again, so UP undoes the DOWN scroll completely.
            assertTrue("scrolled up", EmulatorHarness.num("cursorPos") == 0);
            h.keys("rs");
            assertTrue(h.waitState(7, 8, 2000));
            h.keys("rs");
            assertTrue(h.waitState(7, 2, 2000));
        } finally {
            h.close();
        }
    }
}
