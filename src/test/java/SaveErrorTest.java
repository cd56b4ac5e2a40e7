import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SaveErrorTest {
    /** A settings write that fails shows the error panel; OK clears it. */
    @Test
    public void failedWriteShowsTheErrorPanelAndOkClearsIt() throws Exception {
        EmulatorHarness h = EmulatorHarness.start("GameMidlet");
        try {
            h.toMainMenu();
            RecordStore store = RecordStore.openRecordStore("PB", false);
            // Record id 2 holds the settings; without it the next settings write fails.
            store.deleteRecord(2);
            store.closeRecordStore();
            // Into Options and through a sound choice, which writes the settings.
            h.keys("down down fire fire down fire");
            assertTrue("error panel", h.waitFor(() -> { try { return EmulatorHarness.num("musicState") != 0; } catch (Exception e) { return false; } }, 2000));
            h.keys("fire w300");
            // OK sets musicState back to 0.
            assertEquals("cleared", 0, EmulatorHarness.num("musicState"));
        } finally {
            h.close();
        }
    }
}
