/*
 * Drives the hero with held keys in the emulator and checks walking, a wall stop, camera scrolling
 * and the warp to map 1 in one run. Key -3 moves toward lower tileX and -4 toward higher tileX.
 * statesDuring collects the states seen while the hero walks into the exit, and both 18 and 19
 * must appear among them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

public class WalkTest {
    /** A held direction walks the hero, a wall stops it, the camera follows, and the exit zone warps to map 1. */
    @Test
    public void heroWalksIsStoppedByWallsAndWarpsThroughTheExit() throws Exception {
        EmulatorHarness h = EmulatorHarness.start("GameMidlet");
        try {
            h.newGame();
            assertTrue(h.hold(-3, () -> EmulatorHarness.hero().tileX == 1, 3000));
            // The condition is never true, so the key stays held for the full 800 ms and the hero
            // must still stop at tile 1.
            h.hold(-3, () -> false, 800);
            assertEquals("wall at x 0", 1, EmulatorHarness.hero().tileX);
            // The offset is read before walking right so a change can be detected afterwards.
            int camera = EmulatorHarness.num("cameraOffsetX");
            assertTrue(h.hold(-4, () -> EmulatorHarness.hero().tileX == 7, 5000));
            assertNotEquals("camera follows", camera, EmulatorHarness.num("cameraOffsetX"));
            // The hold ends once map 1 is current and menuState is back to 1.
            List<Integer> states = h.statesDuring(() -> h.hold(-4, () -> EmulatorHarness.num("currentMap") == 1 && EmulatorHarness.num("menuState") == 1, 10000));
            assertEquals(1, EmulatorHarness.num("currentMap"));
            assertTrue("wipe states " + states, states.contains(18) && states.contains(19));
            assertEquals(1, EmulatorHarness.hero().tileX);
        } finally {
            h.close();
        }
    }
}
