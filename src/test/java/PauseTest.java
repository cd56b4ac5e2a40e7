import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    /** hideNotify pauses (music off, pause panel, only key 5); key 5 resumes with the menu keys. */
    @Test
    public void hideNotifyPausesAndKeyFiveResumes() throws Exception {
        EmulatorHarness h = EmulatorHarness.start("GameMidlet");
        try {
            h.toMainMenu();
            // The array as the menu set it; after resuming, the contents must match again.
            int[] menuKeys = (int[]) EmulatorHarness.field("activeKeyMasks");
            ((GameCanvas) h.canvas()).hideNotify();
            // Only the low two bits are checked: 3 while paused, 1 once resumed.
            assertEquals("paused", 3, EmulatorHarness.num("flagBits") & 3);
            assertTrue("music off", (Boolean) EmulatorHarness.field("soundStopped"));
            // 32 is the only key mask left while paused.
            assertArrayEquals(new int[] {32}, (int[]) EmulatorHarness.field("activeKeyMasks"));
            h.keys("down");
            assertEquals("other keys ignored", 3, EmulatorHarness.num("flagBits") & 3);
            h.keys("5");
            assertEquals("resumed", 1, EmulatorHarness.num("flagBits") & 3);
            assertArrayEquals(menuKeys, (int[]) EmulatorHarness.field("activeKeyMasks"));
        } finally {
            h.close();
        }
    }
}
