import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TalkTest {
    /** ACT at the Guide opens the speech popup with typewriter text; the talk meets the step's event and the next step starts. */
    @Test
    public void talkingToTheGuideShowsThePopupAndCountsForTheStory() throws Exception {
        EmulatorHarness h = EmulatorHarness.start("GameMidlet");
        try {
            h.newGame();
            h.hold(-1, () -> EmulatorHarness.hero().tileY >= 4, 5000);
            // The Guide is targeted when currentLevel is 4 and recordId is 0; walking stops there
            // so the fire press reaches it.
            assertTrue("Guide targeted", h.hold(-4, () -> EmulatorHarness.num("currentLevel") == 4 && EmulatorHarness.num("recordId") == 0, 5000));
            h.keys("fire");
            assertTrue("speech popup", h.waitState(16, -1, 2000));
            assertTrue("typewriter", h.waitFor(() -> EmulatorHarness.num("animFrame") > 0, 2000));
            assertTrue(h.fireUntil(() -> EmulatorHarness.num("stepIndex") == 1, 20));
            // The talk advances stepIndex only; stageIndex stays 0.
            assertEquals(0, EmulatorHarness.num("stageIndex"));
        } finally {
            h.close();
        }
    }
}
