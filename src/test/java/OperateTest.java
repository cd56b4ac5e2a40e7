import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OperateTest {
    /**
     * Element 1 of row 0 in actorData0 holds the lever's state.
     */
    static int lever() { return ((short[][]) EmulatorHarness.field("actorData0"))[0][1]; }

    /** ACT at the lever runs applyAction: its state toggles on, and off again on the next ACT. */
    @Test
    public void actTogglesTheLever() throws Exception {
        EmulatorHarness h = EmulatorHarness.start("GameMidlet");
        try {
            h.newGame();
            h.hold(-3, () -> EmulatorHarness.hero().tileX == 1, 3000);
            // Holding UP until the target is currentLevel 0 with recordId 0.
            assertTrue("lever targeted", h.hold(-1, () -> EmulatorHarness.num("currentLevel") == 0 && EmulatorHarness.num("recordId") == 0, 4000));
            assertEquals(0, lever());
            // 600 ms lets the toggle and its animation frame take effect.
            h.keys("fire w600");
            assertEquals("on", 1, lever());
            assertEquals(1, ((Actor[]) EmulatorHarness.field("actorsType0"))[0].animation.getFrameIndex());
            h.keys("fire w600");
            assertEquals("off", 0, lever());
        } finally {
            h.close();
        }
    }
}
