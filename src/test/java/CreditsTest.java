/*
 * Opens the credits (14) and takes scrollMax as the last page index. It pages RIGHT one step past
 * the end and LEFT one step past the start, expecting scrollIndex to stay in 0 to last.
 * Game.credits must differ on the last page and match the first page's text again after returning;
 * BACK must lead to the main menu (6).
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class CreditsTest {
    @Test
    void pagesTurnWithinTheirRangeAndBackReturnsToTheMenu() {
        Phone p = Phone.start();
        p.toMainMenu();
        p.open(14);
        int last = p.game("scrollMax");
        // The credits text can be empty just after the screen opens, so the test waits up to 2 s
        // for it.
        p.await(() -> !"".equals(p.get("Game", "credits")), 2000);
        String first = (String) p.get("Game", "credits");
        assertFalse(first.isEmpty(), "no credits text");
        // Presses RIGHT last + 1 times; the extra press checks that the index stays at last.
        for (int i = 1; i <= last + 1; i++) {
            p.press(Phone.RIGHT);
            p.expect("scrollIndex", Math.min(i, last), "RIGHT " + i);
        }
        assertNotEquals(first, p.get("Game", "credits"), "the last page shows other text");
        for (int i = last - 1; i >= -1; i--) {
            p.press(Phone.LEFT);
            p.expect("scrollIndex", Math.max(i, 0), "LEFT to " + i);
        }
        assertEquals(first, p.get("Game", "credits"));
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(6, 3000);
    }
}
