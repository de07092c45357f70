import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the promotion portal, an ad service that is not rebuilt here. It answers as a phone
 * without the portal does: no choice and nothing confirmed, so the main menu shows its plain items.
 * Only a test may set the answers. show and showOnce keep the message; any key closes it.
 */
public final class Dialog {
    static boolean choice;
    static boolean confirmed;
    static String message;

    static void init(MIDlet midlet, Display display, int width, int height) {
    }

    static boolean hasChoice() {
        return choice;
    }

    static boolean isConfirmed() {
        return confirmed;
    }

    static void show(String text, int flags) {
        message = text;
    }

    static void showOnce(String text, int flags) {
        message = text;
    }

    // A key code from the dialog screens; returns true when the dialog closes.
    static boolean handleSoftKey(int key) {
        if (key == 0) {
            return false;
        }
        message = null;
        return true;
    }
}
