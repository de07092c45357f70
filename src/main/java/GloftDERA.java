/*
 * The first startApp makes the full-screen canvas current and runs its frame loop on a new thread;
 * destroyApp only raises the exit flag, which that loop checks before calling notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftDERA extends MIDlet {
    static GloftDERA instance;
    static Display display;
    static MainCanvas canvas;

    protected void startApp() {
        // A later startApp, such as after a pause, finds the canvas and starts no second loop.
        if (canvas == null) {
            instance = this;
            display = Display.getDisplay(this);
            canvas = new MainCanvas();
            display.setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Game.exitRequested = true;
    }
}
