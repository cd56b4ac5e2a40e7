import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class PageLinkTest {
    /** The intro page's link: the left soft key asks for confirmation, then requests the page's URL and ends. */
    @Test
    public void introPageLinkOpensTheUrlAndExits() throws Exception {
        EmulatorHarness h = EmulatorHarness.start("GameMidlet");
        try {
            h.waitState(7, 0, 8000);
            h.keys("down fire");
            h.waitState(7, 1, 3000);
            h.keys("up fire");
            assertTrue("intro page", h.waitState(13, -1, 3000));
            h.keys("ls");
            assertEquals("confirm state", 4, EmulatorHarness.num("state"));
            h.keys("ls");
            assertTrue("ended", h.waitFor(() -> h.destroyed, 3000));
            assertEquals(Arrays.asList("http://localhost/"), h.platformRequests);
        } finally {
            h.close();
        }
    }
}
