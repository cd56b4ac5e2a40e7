import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest {
    /** Splash, the language question (two languages), the sound question, the intro page, then the main menu. */
    @Test
    public void launchLeadsThroughTheQuestionsAndTheIntroToTheMainMenu() throws Exception {
        EmulatorHarness h = EmulatorHarness.start("GameMidlet");
        try {
            assertTrue("language question", h.waitState(7, 0, 8000));
            // frameTable has one entry per offered language.
            assertEquals(2, ((byte[][]) EmulatorHarness.field("frameTable")).length);
            h.keys("down fire");
            assertTrue("sound question", h.waitState(7, 1, 3000));
            h.keys("up fire");
            assertTrue("intro page", h.waitState(13, -1, 3000));
            h.keys("w1000 fire");
            assertTrue("main menu", h.waitState(7, 2, 5000));
            // Non-null only after a repaint has reached the screen component.
            assertTrue("menu painted", h.screen() != null);
        } finally {
            h.close();
        }
    }
}
