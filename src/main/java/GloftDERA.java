import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftDERA extends MIDlet {
    static GloftDERA instance;
    static Display display;

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
