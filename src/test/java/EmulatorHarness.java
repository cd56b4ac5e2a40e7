import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs one MIDlet inside MicroEmulator 2.0.4 without a window, the way org.microemu.app.Headless
 * does, but loaded by the test's own class loader so tests can cast to the MIDlet's classes.
 * Record stores live in memory and start empty for each harness.
 */
public final class EmulatorHarness {
    /** URLs the MIDlet passed to platformRequest (always answered false). */
    public final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());
    /** Set once the MIDlet calls notifyDestroyed() (the emulator then drops it without calling destroyApp). */
    public volatile boolean destroyed;
    /**
     * No window is opened; screen() reads the last painted image from this component.
     */
    private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private MIDlet midlet;

    /** Creates the MIDlet class by name and runs its startApp on this thread. */
    public static EmulatorHarness start(String midletClass) throws IOException {
        final EmulatorHarness h = new EmulatorHarness();
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return h.screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources resolve through the running MIDlet's class, so they come from its
            // classpath.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // Every URL is recorded. Returning false tells the MIDlet it need not exit first, so
            // any exit comes from the MIDlet itself.
            public boolean platformRequest(String url) { h.platformRequests.add(url); return false; }
        };
        Common common = new Common(context) {
            // The flag is set before the emulator drops the MIDlet, so current() and press() stop
            // using it at once.
            public void notifyDestroyed(MIDletContext c) { h.destroyed = true; super.notifyDestroyed(c); }
        };
        // A new device each time: initParams would keep an earlier harness's device, and so its screen.
        common.setDevice(DeviceImpl.create(context, EmulatorHarness.class.getClassLoader(),
                "org/microemu/device/default/device.xml", J2SEDevice.class));
        // Wrapped in an ArrayList because Arrays.asList is fixed-size. "--rms memory" keeps record
        // stores in memory, so each harness starts with none.
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader", midletClass));
        common.initParams(args, null, J2SEDevice.class);
        common.initMIDlet(true);
        h.midlet = MIDletBridge.getCurrentMIDlet();
        // A null or different MIDlet means startup failed, so tests stop here rather than on a
        // later null.
        if (h.midlet == null || !h.midlet.getClass().getName().equals(midletClass))
            throw new AssertionError(midletClass + " did not start (see the emulator's log above)");
        return h;
    }

    public MIDlet midlet() { return midlet; }

    /** The Displayable on screen, or null (also once destroyed). */
    public Displayable current() { return destroyed ? null : Display.getDisplay(midlet).getCurrent(); }

    /** The current Displayable as a Canvas, or null. */
    public Canvas canvas() { Displayable d = current(); return d instanceof Canvas ? (Canvas) d : null; }

    /** Key codes as the device sends them: -1..-4 arrows, -5 fire, -6/-7 soft keys, '0'..'9', '*', '#'. Ignored once destroyed. */
    public void press(int keyCode) { if (!destroyed) display().keyPressed(keyCode); }

    public void release(int keyCode) { if (!destroyed) display().keyReleased(keyCode); }

    /** Press, hold for holdMs, release, then wait holdMs. Canvas key events are delivered on the emulator's event thread. */
    public void tap(int keyCode, long holdMs) { press(keyCode); waitMs(holdMs); release(keyCode); waitMs(holdMs); }

    public void waitMs(long ms) {
        // Keeps the interrupt flag set instead of swallowing it.
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** Polls every 10 ms until the condition holds; false on timeout. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // The condition is checked before the deadline, so it is tested at least once even with a
        // zero timeout. A timeout can overrun by about 10 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            waitMs(10);
        }
        return true;
    }

    /** The emulated screen as last painted, or null before the first repaint. */
    public BufferedImage screen() {
        J2SEMutableImage image = (J2SEMutableImage) screen.getDisplayImage();
        return image == null ? null : (BufferedImage) image.getImage();
    }

    /** Calls destroyApp(true) unless the MIDlet already ended itself, and stops the key-repeat timer. */
    public void close() throws Exception {
        // Skipped once the MIDlet has ended itself, because the emulator no longer holds it.
        if (!destroyed) MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        // A second close() only disposes the input method again.
        destroyed = true;
        DeviceFactory.getDevice().getInputMethod().dispose();
    }

    /** A static field of GameCanvas, read by reflection. */
    public static Object field(String name) {
        try {
            // Any failure, such as a renamed field, becomes an AssertionError, so the test fails
            // on the spot.
            java.lang.reflect.Field f = Class.forName("GameCanvas").getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Byte, short, int and long fields all work; a non-numeric field throws ClassCastException.
     */
    public static int num(String name) { return ((Number) field(name)).intValue(); }

    /** Text index as GameCanvas.getText builds it, labels filled in. */
    public static String text(int index) {
        try {
            java.lang.reflect.Method m = Class.forName("GameCanvas").getDeclaredMethod("getText", int.class);
            m.setAccessible(true);
            return (String) m.invoke(null, index);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The hero: unit 5 of GameCanvas.units. */
    public static Actor hero() { return ((Actor[]) field("units"))[5]; }

    /** Taps each key of a space-separated list: fire, ls, rs, up, down, left, right or a character; wN waits N ms. */
    public void keys(String list) {
        // Runs of spaces are fine, but an empty list yields one empty key and charAt(0) throws.
        for (String k : list.trim().split(" +")) {
            // Only "w" followed by digits is a wait; a bare "w" is tapped as the character 'w'.
            if (k.matches("w\\d+")) { waitMs(Long.parseLong(k.substring(1))); continue; }
            int i = Arrays.asList("up", "down", "left", "right", "fire", "ls", "rs").indexOf(k);
            // Index i becomes -1 - i: up -1, down -2, left -3, right -4, fire -5, ls -6, rs -7.
            // Any other word taps its first character only, so "5" taps '5'.
            tap(i >= 0 ? -1 - i : k.charAt(0), 100);
            // Each key takes about 400 ms: 100 held, 100 after release, then 200.
            waitMs(200);
        }
    }

    /** Waits until menuState (and gameState, the menu level, unless -1) hold the given values. */
    public boolean waitState(int menuState, int gameState, long timeoutMs) {
        // gameState is read only once menuState matches. The two reads are separate, so the game
        // can change between them.
        return waitFor(() -> num("menuState") == menuState && (gameState < 0 || num("gameState") == gameState), timeoutMs);
    }

    /** From the start: the second language, sound on, to the intro page (menuState 13); false if it is not reached. */
    public boolean toIntroPage() {
        // The earlier waits' results are ignored; only reaching the intro page decides the result.
        waitState(7, 0, 8000);
        keys("down fire");
        waitState(7, 1, 3000);
        keys("up fire");
        return waitState(13, -1, 3000);
    }

    /** From the start: through the questions, the intro page skipped, to the main menu (level 2). */
    public void toMainMenu() {
        toIntroPage();
        keys("w1000 fire");
        if (!waitState(7, 2, 5000)) throw new AssertionError("main menu not reached");
    }

    /** Holds a key until the condition holds or timeoutMs passes, then releases it. */
    public boolean hold(int keyCode, BooleanSupplier until, long timeoutMs) {
        // The key is released even on timeout, so it never stays held into the next step.
        press(keyCode);
        boolean reached = waitFor(until, timeoutMs);
        release(keyCode);
        waitMs(200);
        return reached;
    }

    /** Taps fire, at most max times, until the condition holds. */
    public boolean fireUntil(BooleanSupplier done, int max) {
        // The condition is checked before each tap, so nothing is tapped if it already holds.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) keys("fire w150");
        return done.getAsBoolean();
    }

    /** A new game from the main menu, through the intro cutscene, to play on map 0 at step 0. */
    public void newGame() {
        toMainMenu();
        keys("fire");
        // The cutscene taps run only if the cutscene was reached.
        if (!waitState(9, -1, 10000) || !fireUntil(() -> num("menuState") == 1 && num("currentTrack") == 6, 20))
            throw new AssertionError("play not reached");
    }

    /** From the start of play: up to the Guide's row and right until he is the target, then ACT and the talk. */
    public void talkToGuide() {
        // UP is held until tileY reaches 4, and in pickUpWick DOWN until it falls to 1, so UP
        // raises tileY.
        hold(-1, () -> hero().tileY >= 4, 5000);
        // The target is reached when currentLevel is 4 and recordId is 0.
        hold(-4, () -> num("currentLevel") == 4 && num("recordId") == 0, 5000);
        keys("fire");
        if (!waitState(16, -1, 2000) || !fireUntil(() -> num("menuState") == 1 && num("stepIndex") == 1 && num("currentTrack") == 6, 20))
            throw new AssertionError("step 1 not reached");
    }

    /** At step 1: down to the wick and ACT, which leaves the message box open. */
    public void pickUpWick() {
        hold(-4, () -> hero().tileX >= 6, 6000);
        hold(-2, () -> hero().tileY <= 1, 5000);
        // The 300 ms lets the message box open; callers close it.
        keys("fire w300");
    }

    /** Back up and left until the Guide is the target, then opens the bag. */
    public void openBagAtGuide() {
        hold(-1, () -> hero().tileY >= 4, 6000);
        hold(-3, () -> num("currentLevel") == 4 && num("recordId") == 0, 6000);
        openBag();
    }

    /** INV opens the bag. */
    public void openBag() {
        keys("ls w500");
    }

    /** Runs the action while recording each menuState value the game passes through, in order. */
    public List<Integer> statesDuring(Runnable action) {
        // Synchronized because the sampler thread appends while the caller may read.
        final List<Integer> seen = Collections.synchronizedList(new ArrayList<Integer>());
        Thread sampler = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                int state = num("menuState");
                // Only changes are kept. The Integer from the list is unboxed, so values are
                // compared, not references.
                if (seen.isEmpty() || seen.get(seen.size() - 1) != state) seen.add(state);
                // Sampling every 1 ms can still miss a state that lasts less than that.
                try { Thread.sleep(1); } catch (InterruptedException e) { return; }
            }
        });
        sampler.start();
        action.run();
        // There is no join, so the sampler may append one more value after this returns.
        sampler.interrupt();
        return seen;
    }

    private DisplayAccess display() { return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess(); }
}
