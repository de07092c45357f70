/*
 * Checks that UP and DOWN move the main menu selection with wrap-around, skipping rows flagged
 * with Phone.SKIPPED. If no row is flagged, the test flags the last row in the live array, so the
 * skipping path is still exercised.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MenuTest {
    @Test
    void upAndDownMoveTheSelectionAndSkipFlaggedRows() {
        Phone p = Phone.start();
        p.toMainMenu();
        int[][] rows = p.menu();
        boolean flagged = false;
        for (int[] row : rows) {
            flagged |= (row[2] & Phone.SKIPPED) != 0;
        }
        if (!flagged) {
            rows[rows.length - 1][2] |= Phone.SKIPPED;
        }
        // One UP (wrapping from the top), then DOWN through the whole list and round again.
        for (int i = 0; i <= rows.length; i++) {
            int step = i == 0 ? -1 : 1;
            int expected = p.game("selection");
            do {
                // Adding rows.length keeps the modulo non-negative for UP: from row 0 in a 6-row
                // menu, (0 - 1 + 6) % 6 gives 5.
                expected = (expected + step + rows.length) % rows.length;
            } while ((rows[expected][2] & Phone.SKIPPED) != 0);
            p.press(step < 0 ? Phone.UP : Phone.DOWN);
            int want = expected;
            p.await(() -> p.game("selection") == want, 2000);
            assertEquals(expected, p.game("selection"));
        }
    }
}
