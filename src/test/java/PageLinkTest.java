import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PageLinkTest {
    /** The intro page's link: the left soft key asks for confirmation, then requests the page's URL and ends. */
    @Test
    public void introPageLinkOpensTheUrlAndExits() throws Exception {
        EmulatorHarness h = EmulatorHarness.start("GameMidlet");
        try {
            assertTrue("intro page", h.toIntroPage());
            // On the intro page the left soft key opens the confirm state.
            h.keys("ls");
            MoreGamesTest.confirmOpensTheLinkAndEnds(h);
        } finally {
            h.close();
        }
    }
}
