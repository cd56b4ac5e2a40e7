import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest {
    static boolean inBag(int item) {
        int[] ids = (int[]) EmulatorHarness.field("actionIds");
        // Only the first cycleLength slots count, three ints per slot.
        for (int i = 0; i < EmulatorHarness.num("cycleLength"); i++) if (ids[i * 3] == item) return true;
        return false;
    }

    /** ACT on the wick lying on the map takes it into the bag and shows the message box naming it, which OK closes. */
    @Test
    public void pickingUpTheWickMovesItIntoTheBag() throws Exception {
        EmulatorHarness h = EmulatorHarness.start("GameMidlet");
        try {
            h.newGame();
            h.talkToGuide();
            assertFalse(inBag(3));
            h.pickUpWick();
            assertTrue("message box", h.waitState(27, -1, 2000));
            assertEquals("L2 You got an item: L2 Wick.", EmulatorHarness.text(EmulatorHarness.num("dialogText")));
            assertTrue(inBag(3));
            // stateBytes keeps four bytes per item: item 3 starts at 3 << 2 = 12, and 2 there
            // means taken.
            assertEquals("taken from the map", 2, ((byte[]) EmulatorHarness.field("stateBytes"))[3 << 2]);
            // Every pickup slot on the map is emptied.
            for (Actor pickup : (Actor[]) EmulatorHarness.field("actorsType6")) assertEquals(null, pickup);
            h.keys("fire");
            assertTrue(h.waitState(1, -1, 2000));
            assertEquals(1, EmulatorHarness.num("stepIndex"));
        } finally {
            h.close();
        }
    }
}
