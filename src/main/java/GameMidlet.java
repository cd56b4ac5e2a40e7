/*
 * MIDlet entry point showing one GameCanvas: the first startApp creates it and runs it on its own
 * thread, later calls only show it again, and destroyApp calls GameCanvas.shutdown once a canvas
 * exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

    private static GameCanvas canvas;
    private static Display display;

    public final void startApp() {
        display = Display.getDisplay(this);
        if (canvas == null) {
            canvas = new GameCanvas(this);
            display.setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            display.setCurrent(canvas);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            GameCanvas.shutdown();
        }
    }
}
