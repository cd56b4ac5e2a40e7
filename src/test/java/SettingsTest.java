import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SettingsTest {
    /** Record slot 1 of "PB" (record id 2): the language index as an int, then the sound byte. */
    static DataInputStream settings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("PB", false);
        // Record ids start at 1, so slot 1 is id 2.
        byte[] record = store.getRecord(2);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    /** The start-up choices are stored; Options changes language and sound, stores them and stops the music. */
    @Test
    public void languageAndSoundAreChosenStoredAndChangedFromOptions() throws Exception {
        EmulatorHarness h = EmulatorHarness.start("GameMidlet");
        try {
            h.toMainMenu();
            DataInputStream in = settings();
            // 1: the second language was chosen at start-up.
            assertEquals(1, in.readInt());
            // 1: sound on.
            assertEquals(1, in.readByte());
            assertEquals("menu music", Player.STARTED, ((Player) EmulatorHarness.field("musicPlayer")).getState());
            h.keys("down down fire down fire");
            assertTrue("language list", h.waitState(7, 6, 2000));
            // UP then OK picks the first language, index 0.
            h.keys("up fire");
            assertTrue(h.waitState(7, 3, 2000));
            assertEquals(0, EmulatorHarness.num("lastModeHint"));
            h.keys("up fire");
            assertTrue("sound list", h.waitState(7, 4, 2000));
            // DOWN then OK chooses sound off; 300 ms lets the write and the music stop happen.
            h.keys("down fire w300");
            assertFalse((Boolean) EmulatorHarness.field("checkpointSaved"));
            // Read again because the game may have replaced or cleared the player.
            Player player = (Player) EmulatorHarness.field("musicPlayer");
            assertTrue("music stopped", player == null || player.getState() != Player.STARTED);
            in = settings();
            assertEquals(0, in.readInt());
            assertEquals(0, in.readByte());
        } finally {
            h.close();
        }
    }
}
