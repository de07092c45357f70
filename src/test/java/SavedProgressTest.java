/*
 * Checks that the tips setting and a career's unlocked track survive Phone.restart on the same
 * temporary directory. They must first be saved by the menu loader, and are then read back before
 * the main menu is used.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SavedProgressTest {
    @TempDir
    File dir;

    @Test
    void careerTipsToggleAndUnlockedTrackSurviveARestart() {
        Phone p = Phone.start(dir);
        p.toMainMenu();
        // In settings (13), FIRE on row 2 turns tips off.
        p.open(13);
        p.select(2);
        p.press(Phone.FIRE);
        assertEquals(false, p.get("Game", "tipsOn"), "tips turned off");
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(6, 3000);
        p.newCareer();
        ((byte[][]) p.get("Game", "unlocks"))[0][1] = 1;
        p.press(Phone.RIGHT_SOFT); // past the dialog
        p.press(Phone.RIGHT_SOFT); // the menu loader (4) saves
        p.awaitScreen(12, 5000);
        p.restart();
        p.toMainMenu();
        assertTrue((Boolean) p.get("Game", "careerStarted"), "the career exists");
        assertEquals(false, p.get("Game", "tipsOn"), "tips still off");
        assertEquals(1, ((byte[][]) p.get("Game", "unlocks"))[0][1], "track 1 unlocked");
        p.open(11);
        // With a saved career, the career menu (11) opens with CONTINUE, row 1, highlighted.
        assertEquals(1, p.game("selection"), "CONTINUE highlighted");
        p.press(Phone.FIRE);
        p.awaitScreen(12, 3000);
    }
}
