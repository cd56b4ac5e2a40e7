import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    /** Exit asks for confirmation, shows the exit page (menuState 14), then menuState 4 ends the MIDlet. */
    @Test
    public void exitShowsTheExitPageAndEndsTheMidlet() throws Exception {
        EmulatorHarness h = EmulatorHarness.start("GameMidlet");
        try {
            h.toMainMenu();
            h.keys("up fire");
            assertTrue("exit confirm", h.waitState(7, 15, 2000));
            // The left soft key confirms the exit.
            h.keys("ls");
            assertTrue("exit page", h.waitState(14, -1, 2000));
            // 8 s leaves time for the exit page to show before the MIDlet ends.
            assertTrue("ended", h.waitFor(() -> h.destroyed, 8000));
        } finally {
            h.close();
        }
    }
}
