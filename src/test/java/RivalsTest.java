import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RivalsTest {
    Phone p = Phone.start();

    @AfterEach
    void exit() {
        p.exit();
    }

    @Test
    void rivalsDriveAndPositionsChange() {
        Object car = race(p, 0);
        Object[] rivals = (Object[]) p.get("Game", "rivals");
        // rank counts from 0, so rank equal to the number of rivals means last.
        assertTrue(Phone.f(car, "rank") == rivals.length, "the player starts last");
        // the player's car put ahead of the grid, where it waits
        Phone.setField(car, "row", 4);
        // The car waits with no key held, so it leads at first and each rival passing it raises
        // its rank.
        assertTrue(p.await(() -> Phone.f(car, "rank") == 0, 2000), "the player leads");
        assertTrue(p.await(() -> Phone.f(car, "rank") == rivals.length, 10000), "every rival overtakes: " + Phone.f(car, "rank"));
        for (Object rival : rivals) {
            assertTrue(Phone.f(rival, "row") >= 4, "drove to row 4: " + Phone.f(rival, "row"));
        }
    }

    @Test
    void pickedUpWeaponFiredAtALockedRivalDamagesIt() {
        Object car = race(p, 0);
        // the first pickup, a weapon crate, moved just ahead of the player's car
        Object crate = ((Object[]) p.get("Game", "effects"))[0];
        // Row 0 in the car's lane, so holding UP drives over the crate.
        Phone.setField(crate, "row", 0);
        Phone.setField(crate, "subFrame", 300);
        Phone.setField(crate, "laneOffset", Phone.f(car, "offsetX"));
        p.hold(Phone.UP);
        Object left = Phone.getField(car, "leftWeapon");
        assertTrue(p.await(() -> Phone.f(left, "value") != 0, 3000), "a weapon picked up");
        assertTrue(p.await(() -> p.get("Game", "target") != null, 3000), "a rival ahead locked");
        p.press(Phone.FIRE);
        Object rival = Phone.getField(left, "victim");
        assertTrue(rival != null && Phone.f(rival, "side") == 1, "fired at the locked rival");
        // The test takes 100 << 12, 409600, as full energy; anything below means the rival was
        // hit.
        assertTrue(p.await(() -> Phone.f(rival, "energy") < 100 << 12, 2000), "the locked rival hit");
        p.release(Phone.UP);
    }

    // A new career from the main menu up to the race (32) on its first track, with `laps` laps (0: as set);
    // returns the player's car.
    static Object race(Phone p, int laps) {
        p.toMainMenu();
        p.newCareer();
        p.press(Phone.RIGHT_SOFT); // past the cup's dialog
        if (laps > 0) {
            ((int[][][]) p.get("Game", "levelParams"))[0][0][5] = laps;
        }
        p.press(Phone.FIRE);
        p.loadRace();
        p.press(Phone.RIGHT_SOFT); // past the briefing
        p.awaitScreen(32, 6000);
        return p.get("Game", "player");
    }



}
