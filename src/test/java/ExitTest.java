/*
 * From settings (13), highlights the row whose column 0 holds 23 and confirms it, expecting the
 * MIDlet to be destroyed within 5 s.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ExitTest {
    @Test
    void exitInSettingsDestroysTheMidlet() {
        Phone p = Phone.start();
        p.toMainMenu();
        p.open(13);
        p.select(p.row(0, 23));
        assertFalse(p.destroyed());
        p.press(Phone.FIRE);
        assertTrue(p.await(p::destroyed, 5000), "the MIDlet was not destroyed");
    }
}
