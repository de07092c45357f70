import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ExitTest {
    @Test
    void exitInSettingsDestroysTheMidlet() {
        Phone p = Phone.start();
        p.awaitScreen(5, 30000);
        p.press(Phone.FIRE);
        p.awaitScreen(6, 3000);
        p.select(row(p.menu(), 1, 13));
        p.press(Phone.FIRE);
        p.awaitScreen(13, 3000);
        p.select(row(p.menu(), 0, 23));
        assertFalse(p.destroyed());
        p.press(Phone.FIRE);
        assertTrue(p.await(p::destroyed, 5000), "the MIDlet was not destroyed");
    }

    private static int row(int[][] rows, int column, int value) {
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][column] == value) {
                return i;
            }
        }
        throw new AssertionError("no menu row with " + value + " in column " + column);
    }
}
