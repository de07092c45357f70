/*
 * Walks a new career: the career menu (11) with CONTINUE locked, then NEW CAREER through the
 * loader (9) and the welcome screen (100) to the track hub (10), its dialog and its track list. It
 * then goes to the cup list (12), unlocks cup 2 by writing stars straight into Game.unlocks, and
 * enters cup 2.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CareerTest {
    @Test
    void newCareerHubTrackListAndCupSelection() {
        Phone p = Phone.start();
        p.toMainMenu();
        p.open(11);
        // A row is locked when column 2 holds 0x80000000.
        assertEquals(0x80000000, p.menu()[1][2], "CONTINUE locked without a career");
        p.select(1);
        p.press(Phone.FIRE);
        p.expect("screenId", 11, "confirm on a locked row does nothing");
        p.select(0);
        p.press(Phone.FIRE);
        p.awaitScreen(100, 5000);
        assertEquals(9, p.game("prevScreenId"), "through the career loader");
        p.press(Phone.FIRE);
        p.awaitScreen(10, 3000);
        p.expect("subState", 1, "the cup's dialog first");
        // Allows up to ten FIRE presses for the dialog's pages before the track list is expected.
        for (int i = 0; i < 10 && p.game("subState") == 1; i++) {
            p.press(Phone.FIRE);
        }
        p.expect("subState", 2, "the track list after the dialog");
        int[] keys = { Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.RIGHT };
        // Selection clamps rather than wraps: four RIGHTs from 0 stop at 3, and four LEFTs stop at
        // 0.
        int[] want = { 1, 2, 3, 3, 2, 1, 0, 0, 1 };
        for (int i = 0; i < keys.length; i++) {
            p.press(keys[i]);
            p.expect("selection", want[i], "selection after key " + i);
        }
        // This is the game's live array, so writing to it below changes the career's state
        // directly.
        byte[][] unlocks = (byte[][]) p.get("Game", "unlocks");
        assertEquals(0, unlocks[0][1], "track 1 of a new career is locked");
        p.press(Phone.FIRE);
        p.expect("screenId", 10, "confirm on a locked track does nothing");
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(12, 5000);
        assertEquals(4, p.game("prevScreenId"), "back through the menu loader");
        assertEquals(0x80000000, p.menu()[1][2], "cup 2 locked");
        p.select(1);
        p.press(Phone.FIRE);
        p.expect("screenId", 12, "confirm on a locked cup does nothing");
        // cup 2 opens once cup 1's last track has 5 stars; CONTINUE is open now
        unlocks[0][3] = 5;
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(11, 3000);
        // After BACK, the career menu is expected to highlight row 1, CONTINUE, now that a career
        // exists.
        p.expect("selection", 1, "CONTINUE highlighted");
        p.press(Phone.FIRE);
        p.awaitScreen(12, 3000);
        assertEquals(0, p.menu()[1][2], "cup 2 open");
        p.select(1);
        p.press(Phone.FIRE);
        p.awaitScreen(10, 5000);
        assertEquals(1, p.game("cup"));
        p.expect("subState", 1, "cup 2's dialog");
    }
}
