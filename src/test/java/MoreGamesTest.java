import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class MoreGamesTest {
    /** In the confirm state, the left soft key requests the page's URL and the MIDlet ends. */
    static void confirmOpensTheLinkAndEnds(EmulatorHarness h) {
        // 4 is the confirm state in the "state" field.
        assertEquals("confirm state", 4, EmulatorHarness.num("state"));
        h.keys("ls");
        assertTrue("ended", h.waitFor(() -> h.destroyed, 3000));
        // Exactly one request was made, and only for this URL.
        assertEquals(Arrays.asList("http://localhost/"), h.platformRequests);
    }

    /** The main menu's More games item, in gmg2's text, asks for confirmation, then requests the page's URL and ends. */
    @Test
    public void moreGamesOpensTheLinkAndExits() throws Exception {
        EmulatorHarness h = EmulatorHarness.start("GameMidlet");
        try {
            h.toMainMenu();
            // Checked before opening, while the main menu's texts are in place.
            assertEquals("gmg2's text", "L2 Get more games", EmulatorHarness.text(26));
            h.keys("down fire");
            confirmOpensTheLinkAndEnds(h);
        } finally {
            h.close();
        }
    }
}
