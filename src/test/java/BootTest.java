/*
 * Boots the game and records every screenId it sees while waiting up to 30 s for the title screen
 * (5), then checks that the intro (1) and loading (2) screens appeared on the way. KEY5 must then
 * lead to the main menu (6), where the text id in column 0 of each row must give non-blank text.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;

class BootTest {
    @Test
    void bootsThroughIntroAndLoadingToTitleAndMainMenu() {
        Phone p = Phone.start();
        Set<Integer> seen = new TreeSet<>();
        assertTrue(p.await(() -> {
            // Sampling happens only as often as await polls, so a screen shown very briefly could
            // go unrecorded.
            seen.add(p.game("screenId"));
            return seen.contains(5);
        }, 30000), "title screen not reached, screens seen " + seen);
        assertTrue(seen.contains(1) && seen.contains(2), "intro (1) and loading (2) expected, screens seen " + seen);
        p.press(Phone.KEY5);
        p.awaitScreen(6, 3000);
        for (int[] row : p.menu()) {
            assertFalse(((String) p.call("GameCore", "getText", row[0])).trim().isEmpty(), "no text for menu text id " + row[0]);
        }
    }
}
