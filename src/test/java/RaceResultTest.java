import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// One-lap career races on track 1: the player's car is put 4 rows before the line.
class RaceResultTest {
    @TempDir
    File dir;
    Phone p;

    @AfterEach
    void exit() {
        p.exit();
    }

    @Test
    void topThreeWinsStarsAndUnlocksTheNextTrackKeptAfterARestart() {
        p = Phone.start(dir);
        finish(p, false);
        assertTrue((Boolean) p.get("Game", "won"), "won");
        assertEquals(5, p.game("stars"), "first place");
        assertTrue(p.game("bonusB") > 0, "a prize");
        toHub(p);
        byte[][] unlocks = (byte[][]) p.get("Game", "unlocks");
        assertEquals(5, unlocks[0][0], "stars kept");
        assertEquals(1, unlocks[0][1], "track 2 unlocked");
        p.restart();
        p.toMainMenu();
        p.open(11);
        p.press(Phone.FIRE); // CONTINUE
        p.awaitScreen(12, 3000);
        p.press(Phone.FIRE); // cup 1
        p.awaitScreen(10, 5000);
        unlocks = (byte[][]) p.get("Game", "unlocks");
        assertEquals(5, unlocks[0][0], "stars after the restart");
        p.press(Phone.RIGHT_SOFT); // past the cup's dialog
        p.press(Phone.RIGHT);
        p.press(Phone.FIRE);
        p.awaitScreen(30, 3000); // track 2 opens
    }

    @Test
    void finishingLastWinsNothing() {
        p = Phone.start();
        finish(p, true);
        assertFalse((Boolean) p.get("Game", "won"), "lost");
        toHub(p);
        byte[][] unlocks = (byte[][]) p.get("Game", "unlocks");
        assertEquals(2, unlocks[0][0], "track 1 played, no stars");
        assertEquals(0, unlocks[0][1], "track 2 locked");
    }

    // Drives over the line of a one-lap race, the rivals first when last; waits for the results (33, 2).
    private static void finish(Phone p, boolean last) {
        Object car = RivalsTest.race(p, 1);
        int end = ((int[]) p.get("Game", "segLen"))[0];
        if (last) {
            for (Object rival : (Object[]) p.get("Game", "rivals")) {
                Phone.setField(rival, "row", end - 1);
            }
        }
        Phone.setField(car, "row", end - 4);
        p.hold(Phone.UP);
        p.awaitScreen(33, 8000);
        p.release(Phone.UP);
        assertTrue(p.await(() -> p.game("subState") == 2, 5000), "the results");
        assertEquals(last ? 3 : 0, Phone.f(car, "stage"), "place");
    }

    // From the results through the race's dialog and the career loader to the track hub (10).
    private static void toHub(Phone p) {
        for (int i = 0; i < 10 && p.game("screenId") != 10; i++) {
            p.press(Phone.FIRE);
        }
        p.awaitScreen(10, 5000);
    }
}
