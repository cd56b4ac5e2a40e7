/*
 * Plays one whole story in the emulator, reaching each step by a different kind of condition, then
 * checks the timed ending, the credits, the cleared save and a fresh second game. Progress is read
 * from named game fields through EmulatorHarness.num, and every check polls those shared values.
 * InventoryTest's choose and combine drive the bag. Each action must follow story order, because
 * the next assertion waits for the step that action should produce.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class StoryTest {
    static int step() { return EmulatorHarness.num("stepIndex"); }

    /**
     * True only when menuState is 1, currentTrack is 6 and the step equals the argument; for
     * example, after the combine the test waits for playing(3).
     */
    static boolean playing(int step) { return EmulatorHarness.num("menuState") == 1 && EmulatorHarness.num("currentTrack") == 6 && step() == step; }

    /** At step 1: picks up the wick, uses it from the bag on the Guide, and waits for play at step 2; false if not reached. */
    static boolean useWickOnGuide(EmulatorHarness h) {
        h.pickUpWick();
        // Fire is pressed until menuState is back to 1, so the bag is opened from normal play.
        h.fireUntil(() -> EmulatorHarness.num("menuState") == 1, 6);
        h.openBagAtGuide();
        // Cell 3 is selected before fire uses the chosen item on the Guide.
        InventoryTest.choose(h, "currentCell", 3);
        h.keys("fire");
        return h.fireUntil(() -> playing(2), 25);
    }

    /** Every kind of event condition moves the story a step: talk, use, combine, an area, an operated object, a timer; then the ending, credits, and a clean second game. */
    @Test
    public void storyRunsThroughEveryStepToTheEndingAndAgain() throws Exception {
        EmulatorHarness h = EmulatorHarness.start("GameMidlet");
        try {
            h.newGame();
            h.talkToGuide();
            assertTrue("use on a target", useWickOnGuide(h));
            InventoryTest.combine(h, 1, 3);
            assertTrue("combine", h.fireUntil(() -> playing(3), 15));
            h.hold(-4, () -> EmulatorHarness.num("currentMap") == 1 && EmulatorHarness.num("menuState") == 1, 12000);
            // The hold also stops as soon as the step changes, so a step reached too early shows
            // up in the assertEquals below.
            h.hold(-4, () -> step() != 3 || EmulatorHarness.hero().tileX >= 10 && EmulatorHarness.hero().subX >= 11, 12000);
            h.waitMs(1000);
            assertEquals("two rows below the one-row area is outside it", 3, step());
            // Key -1 moves the hero into the area row, and step 4 must follow.
            assertTrue("standing in the area", h.hold(-1, () -> step() == 4, 5000));
            assertTrue(h.waitFor(() -> playing(4), 8000));
            h.hold(-1, () -> EmulatorHarness.hero().tileY >= 4, 5000);
            h.keys("fire w400");
            h.fireUntil(() -> EmulatorHarness.num("menuState") == 1, 6);
            h.openBag();
            InventoryTest.choose(h, "currentCell", 7);
            h.keys("fire");
            assertTrue("the altar operated, the lamp used on it", h.fireUntil(() -> playing(5), 30));
            // No input is given after step 5, so the ending state has to arrive from the timer
            // alone.
            assertTrue("the timer ends the story", h.waitState(37, -1, 8000));
            // endX reaching screenWidth means the walker has crossed the full width of the
            // picture.
            assertTrue("the hero walks across the ending picture", h.waitFor(() -> EmulatorHarness.num("endX") >= EmulatorHarness.num("screenWidth"), 10000));
            assertEquals("ending music", 32771, EmulatorHarness.num("currentTrack2"));
            h.keys("fire");
            assertTrue("credits", h.waitState(7, 10, 3000));
            // Passing false opens the store without creating it. An empty record 1 shows the save
            // was emptied rather than removed.
            RecordStore store = RecordStore.openRecordStore("PB", false);
            assertEquals("save cleared", 0, store.getRecordSize(1));
            store.closeRecordStore();
            assertTrue("through the credits to the main menu", h.fireUntil(() -> EmulatorHarness.num("gameState") == 2, 5));
            h.keys("fire");
            // The new game must start at step 0, on map 0 with tileX 2, so nothing from the first
            // run carries over.
            assertTrue("second game", h.waitState(9, -1, 10000) && h.fireUntil(() -> playing(0), 20));
            assertEquals(0, EmulatorHarness.num("currentMap"));
            assertEquals(2, EmulatorHarness.hero().tileX);
        } finally {
            h.close();
        }
    }
}
