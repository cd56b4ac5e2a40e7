import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CutsceneTest {
    /** The intro cutscene: letterbox, the Guide's dialogue typed out line by line, OK advances to the next line's first page, play resumes after the last block. */
    @Test
    public void introCutsceneShowsDialogueAndResumesPlay() throws Exception {
        EmulatorHarness h = EmulatorHarness.start("GameMidlet");
        try {
            h.toMainMenu();
            h.keys("fire");
            // -1 accepts any menu level; the cutscene is menuState 9.
            assertTrue("cutscene", h.waitState(9, -1, 10000));
            assertTrue("letterbox", h.waitFor(() -> EmulatorHarness.num("fadeSize") > 0, 3000));
            assertTrue("dialogue", h.waitFor(() -> (Boolean) EmulatorHarness.field("dialogActive"), 3000));
            assertEquals("the Guide speaks", 0x0400, EmulatorHarness.num("battleActionId"));
            assertTrue("typewriter", h.waitFor(() -> EmulatorHarness.num("animFrame") > 1, 2000));
            // Taken before tapping so the lambda below compares against a fixed value.
            int line = EmulatorHarness.num("dialogLine");
            // At most 4 taps. The next assertion then requires the line index to have moved by
            // exactly one.
            h.fireUntil(() -> EmulatorHarness.num("dialogLine") != line, 4);
            assertEquals("OK advances", line + 1, EmulatorHarness.num("dialogLine"));
            assertEquals("the next line starts on its first page", 0, EmulatorHarness.num("bonusTimer"));
            assertTrue("play resumes", h.fireUntil(() -> EmulatorHarness.num("menuState") == 1, 20));
        } finally {
            h.close();
        }
    }
}
