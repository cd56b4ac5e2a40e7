/*
 * Starts the game in the emulator harness and checks startup and shutdown as one sequence. The
 * canvas must become current, a thread must be running its run loop, a frame must be painted and a
 * resource must load by name. After that, destroyApp must end that loop. A running loop is
 * detected by scanning every live thread's stack trace for a GameCanvas.run frame, so any thread
 * inside that method counts.
 */
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class StartupTest {
    /** startApp shows the GameCanvas, its run() loop is going and the screen gets painted. */
    @Test
    public void gameStartsAndRunsItsFrameLoop() throws Exception {
        EmulatorHarness h = EmulatorHarness.start("GameMidlet");
        try {
            assertTrue("GameCanvas is not current", h.waitFor(() -> h.current() instanceof GameCanvas, 2000));
            assertTrue("no thread is in GameCanvas.run()", h.waitFor(() -> Thread.getAllStackTraces().values().stream()
                    .anyMatch(s -> Arrays.stream(s).anyMatch(f -> f.getClassName().equals("GameCanvas")
                            && f.getMethodName().equals("run"))), 2000));
            assertTrue("nothing painted", h.waitFor(() -> h.screen() != null, 5000));
            assertTrue("resource found by name", GameCanvas.openResource("I") != null);
            ((GameMidlet) h.midlet()).destroyApp(true);
            // This passes only once no stack still holds a GameCanvas.run frame, so the loop must
            // actually return within 3000 ms.
            assertTrue("destroyApp stops the game's thread", h.waitFor(() -> Thread.getAllStackTraces().values().stream()
                    .noneMatch(s -> Arrays.stream(s).anyMatch(f -> f.getClassName().equals("GameCanvas") && f.getMethodName().equals("run"))), 3000));
        } finally {
            // Closing in finally shuts the harness down even when an assertion above fails.
            h.close();
        }
    }
}
