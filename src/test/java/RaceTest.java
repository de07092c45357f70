/*
 * Drives a free race and a career race on the phone and checks the race loop: reaching the race
 * screen (32), speed, steering, lap counting at the line, and pausing then resuming the same race.
 * JUnit makes a new instance for each test, so the field starts a fresh Phone each time, and exit
 * shuts it down afterwards. The race helper returns the Game's player object. Tests then read and
 * write its fields by reflection through Phone.f and Phone.setField.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RaceTest {
    Phone p = Phone.start();

    @AfterEach
    void exit() {
        p.exit();
    }

    @Test
    void freeRaceReachesTheRace() {
        assertTrue(race(p) != null, "the player's car");
        assertEquals(31, p.game("prevScreenId"), "through the pre-race screen");
    }

    @Test
    void careerReachesTheRaceThroughTheHub() {
        p.toMainMenu();
        p.newCareer();
        // FIRE is pressed at most ten times, stopping once subState reaches 2, so a stuck dialog
        // fails the assertion below instead of hanging the test.
        for (int i = 0; i < 10 && p.game("subState") != 2; i++) {
            p.press(Phone.FIRE);
        }
        assertEquals(2, p.game("subState"), "the track list after the cup dialog");
        p.press(Phone.FIRE);
        p.loadRace();
        // The briefing pages are subState 0. The loop stops on the first other state, which must
        // be the countdown (1), within twenty presses.
        for (int i = 0; i < 20 && p.game("subState") == 0; i++) {
            p.press(Phone.FIRE); // briefing pages
        }
        assertEquals(1, p.game("subState"), "the countdown after the briefing");
        p.awaitScreen(32, 6000);
    }

    @Test
    void drivingSteeringAndALap() throws Exception {
        Object car = race(p);
        int row = Phone.f(car, "row"), progress = Phone.f(car, "progress");
        p.hold(Phone.UP);
        Thread.sleep(1500);
        Method m = car.getClass().getDeclaredMethod("speed");
        m.setAccessible(true);
        int speed = (Integer) m.invoke(car);
        assertTrue(speed > 50, "speed after 1.5 s of UP: " + speed);
        // Row and progress are folded into one number with row weighted by 1024, and the gain must
        // exceed 1024. For example, row 5 with progress 100 gives 5220, which must pass 6244.
        assertTrue(Phone.f(car, "row") * 1024 + Phone.f(car, "progress") > row * 1024 + progress + 1024, "the car moved on from row " + row);
        // UP stays held. LEFT must lower offsetX and RIGHT raise it, each after a 400 ms hold.
        for (int key : new int[] { Phone.LEFT, Phone.RIGHT }) {
            int x = Phone.f(car, "offsetX");
            p.hold(key);
            Thread.sleep(400);
            p.release(key);
            int dx = Phone.f(car, "offsetX") - x;
            assertTrue(key == Phone.LEFT ? dx < 0 : dx > 0, "key " + key + " moved offsetX by " + dx);
        }
        int lap = Phone.f(car, "lap");
        // Putting the car two rows before the end of segment 0's length makes it cross the line
        // within the wait below.
        Phone.setField(car, "row", ((int[]) p.get("Game", "segLen"))[0] - 2);
        assertTrue(p.await(() -> Phone.f(car, "lap") == lap + 1, 5000), "lap counted over the line");
        // After the line the row restarts near zero instead of growing past the segment length.
        assertTrue(Phone.f(car, "row") < 3, "row wrapped: " + Phone.f(car, "row"));
        p.release(Phone.UP);
    }

    @Test
    void pauseAndResumeTheSameRace() throws Exception {
        Object car = race(p);
        p.hold(Phone.UP);
        Thread.sleep(1000);
        p.release(Phone.UP);
        // The left soft key opens the pause screen (20).
        p.press(Phone.LEFT_SOFT);
        p.awaitScreen(20, 2000);
        int row = Phone.f(car, "row"), lap = Phone.f(car, "lap");
        p.select(p.row(0, 343));
        p.press(Phone.FIRE);
        p.awaitScreen(32, 2000);
        assertSame(car, p.get("Game", "player"));
        assertEquals(lap, Phone.f(car, "lap"));
        // Resuming must keep the same car object and lap, with its row moved by at most one.
        assertTrue(Phone.f(car, "row") - row <= 1, "row kept: " + row + " -> " + Phone.f(car, "row"));
        p.hold(Phone.UP);
        Thread.sleep(500);
        assertEquals(32, p.game("screenId"), "the race runs on");
        // The check uses row times 1024 with no progress term, so any move into a later row
        // passes.
        assertTrue(Phone.f(car, "row") * 1024 + Phone.f(car, "progress") > row * 1024, "the car drives on");
        p.release(Phone.UP);
    }

    // The free race from the main menu up to the race (32); returns the player's car.
    private static Object race(Phone p) {
        p.toMainMenu();
        p.open(16);
        p.awaitScreen(17, 3000);
        p.press(Phone.FIRE);
        p.awaitScreen(18, 3000);
        p.press(Phone.FIRE);
        p.loadRace();
        p.awaitScreen(32, 6000);
        return p.get("Game", "player");
    }


}
