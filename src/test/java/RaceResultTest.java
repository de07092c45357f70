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
    /**
     * Every test assigns p before anything that can fail, since exit calls p.exit on it.
     */
    Phone p;

    @AfterEach
    void exit() {
        p.exit();
    }

    @Test
    void topThreeWinsStarsAndUnlocksTheNextTrackKeptAfterARestart() {
        // The temporary folder holds what the game saves, so the restart below reads the progress
        // back from it.
        p = Phone.start(dir);
        finish(p, RivalsTest.race(p, 1), false);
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
        // RIGHT moves to the second track, which opens (30) only because of the unlock asserted
        // above.
        p.press(Phone.RIGHT);
        p.press(Phone.FIRE);
        p.awaitScreen(30, 3000); // track 2 opens
    }

    @Test
    void finishingLastWinsNothing() {
        p = Phone.start();
        finish(p, RivalsTest.race(p, 1), true);
        assertFalse((Boolean) p.get("Game", "won"), "lost");
        toHub(p);
        byte[][] unlocks = (byte[][]) p.get("Game", "unlocks");
        assertEquals(2, unlocks[0][0], "track 1 played, no stars");
        assertEquals(0, unlocks[0][1], "track 2 locked");
    }

    @Test
    void keysHeldByTheSlowdownAfterTheLineAreNotHeldInTheNextRace() {
        p = Phone.start();
        Object car = RivalsTest.race(p, 1);
        // The slowdown after the line (33, 0) holds DOWN and 8 on even frames; its frame is the last the
        // car moved in. finish sets the counter odd before it; races are played until it was even.
        int moved = 1;
        // moved starts odd so the first race always runs; race already reached 32, so its car is
        // used on the first pass.
        for (int i = 0; i < 4 && moved % 2 != 0; i++) {
            car = i == 0 ? car : nextRace(p);
            finish(p, car, false);
            moved = Phone.f(car, "moved");
        }
        assertEquals(0, moved % 2, "a race ended on an even frame");
        Object next = nextRace(p);
        // If the slowdown's DOWN were still held, UP alone would not give the car a positive
        // velocity.
        p.hold(Phone.UP);
        assertTrue(p.await(() -> Phone.f(next, "velocity") > 0, 3000), "the next race's car moves with UP held");
        p.release(Phone.UP);
    }

    // From the results through the track hub, past its cup dialog, to the next race (32); its car.
    private static Object nextRace(Phone p) {
        toHub(p);
        // FIRE until the track list (subState 2), at most ten presses; one more FIRE opens the
        // track.
        for (int i = 0; i < 10 && p.game("subState") != 2; i++) {
            p.press(Phone.FIRE);
        }
        p.press(Phone.FIRE);
        p.loadRace();
        p.press(Phone.RIGHT_SOFT); // past the briefing
        p.awaitScreen(32, 6000);
        return p.get("Game", "player");
    }

    // Drives over the line of a one-lap race, the rivals first when last; waits for the results (33, 2).
    // The frame counter is set odd as the line is crossed, so that the slowdown's frame is even.
    private static void finish(Phone p, Object car, boolean last) {
        // The line follows row segLen[0] - 1, so end - 4 puts the car 4 rows before it.
        int end = ((int[]) p.get("Game", "segLen"))[0];
        if (last) {
            for (Object rival : (Object[]) p.get("Game", "rivals")) {
                // Rivals at end - 1 cross before the player, so it ends last: rank counts from 0,
                // so with three rivals last is 3.
                Phone.setField(rival, "row", end - 1);
            }
        }
        Phone.setField(car, "row", end - 4);
        p.hold(Phone.UP);
        // Screen 33 begins at the line; the counter is made odd right after, before the slowdown's
        // frame.
        p.awaitScreen(33, 8000);
        p.set("Game", "frameCounter", p.game("frameCounter") | 1);
        p.release(Phone.UP);
        // subState 2 is the results.
        assertTrue(p.await(() -> p.game("subState") == 2, 5000), "the results");
        assertEquals(last ? 3 : 0, Phone.f(car, "rank"), "place");
    }

    // From the results through the race's dialog and the career loader to the track hub (10).
    private static void toHub(Phone p) {
        for (int i = 0; i < 10 && p.game("screenId") != 10; i++) {
            p.press(Phone.FIRE);
        }
        p.awaitScreen(10, 5000);
    }
}
