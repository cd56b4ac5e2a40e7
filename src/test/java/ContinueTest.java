import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class ContinueTest {
    /** A new step saves the game (record slot 0); Continue, shown once a save exists, resumes at that step with the bag and event progress as saved. */
    @Test
    public void newStepAutosavesAndContinueResumesThere() throws Exception {
        EmulatorHarness h = EmulatorHarness.start("GameMidlet");
        try {
            h.newGame();
            h.talkToGuide();
            // false: the store must already exist, so this also fails if the first step created no
            // save. Record id 1 is slot 0.
            RecordStore store = RecordStore.openRecordStore("PB", false);
            assertTrue("autosaved", store.getRecordSize(1) > 0);
            store.closeRecordStore();
            assertTrue("step 2 saved", StoryTest.useWickOnGuide(h));
            // Cloned so the check after Continue compares against the values at save time, even if
            // the game writes into this same array.
            int[] progress = ((int[]) EmulatorHarness.field("eventProgress")).clone();
            h.keys("rs");
            GameMenuTest.pick(h, 45);
            h.keys("fire");
            assertTrue("main menu", h.waitState(7, 2, 5000));
            // The cursor starts on Continue: the action code at activeIndex is 228.
            assertEquals("Continue comes first", 228, ((short[]) EmulatorHarness.field("actionCodes"))[EmulatorHarness.num("activeIndex")]);
            h.keys("fire");
            assertTrue("resumed", h.waitFor(() -> EmulatorHarness.num("menuState") == 1 && EmulatorHarness.num("currentTrack") == 6, 15000));
            assertEquals("the saved step", 2, EmulatorHarness.num("stepIndex"));
            assertArrayEquals("event progress as saved", progress, (int[]) EmulatorHarness.field("eventProgress"));
            assertTrue("the wick as saved", PickupTest.inBag(3));
        } finally {
            h.close();
        }
    }
}
