import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import javax.microedition.media.Player;
import org.junit.Test;

public class NewGameTest {
    /** New game loads through menuStates 33, 34, 35, 10 to the first map with the hero and its music; a second one asks to overwrite the save. */
    @Test
    public void newGameLoadsTheFirstMapAndAsksBeforeOverwritingASave() throws Exception {
        EmulatorHarness h = EmulatorHarness.start("GameMidlet");
        try {
            h.toMainMenu();
            // Sampling runs throughout, so short loading states are seen. containsAll ignores
            // their order and any other states.
            List<Integer> states = h.statesDuring(() -> { h.keys("fire"); h.waitState(9, -1, 10000); });
            assertTrue(states.toString(), states.containsAll(Arrays.asList(33, 34, 35, 10)));
            assertTrue(h.fireUntil(() -> EmulatorHarness.num("menuState") == 1, 20));
            assertEquals(2, EmulatorHarness.hero().tileX);
            assertEquals(2, EmulatorHarness.hero().tileY);
            assertEquals("map music", 32770, EmulatorHarness.num("currentTrack2"));
            assertEquals(Player.STARTED, ((Player) EmulatorHarness.field("musicPlayer")).getState());
            // BACK opens the game menu; three DOWNs move from Resume to Main menu.
            h.keys("rs down down down fire");
            assertTrue("back-to-menu confirm", h.waitState(7, 16, 2000));
            h.keys("fire");
            assertTrue(h.waitState(7, 2, 3000));
            // The first game's autosave exists now, so a new game asks before overwriting it.
            h.keys("down fire");
            assertTrue("overwrite confirm", h.waitState(7, 17, 2000));
        } finally {
            h.close();
        }
    }
}
