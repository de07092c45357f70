import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RivalsTest {
    Phone p = Phone.start();

    @AfterEach
    void exit() {
        p.set("Game", "exitRequested", true);
        assertTrue(p.await(p::destroyed, 5000), "the game did not exit");
    }

    @Test
    void rivalsDriveAndPositionsChange() {
        Object car = race(p, 0);
        Object[] rivals = (Object[]) p.get("Game", "rivals");
        assertTrue(f(car, "stage") == rivals.length, "the player starts last");
        // the player's car put ahead of the grid, where it waits
        set(car, "row", 4);
        assertTrue(p.await(() -> f(car, "stage") == 0, 2000), "the player leads");
        assertTrue(p.await(() -> f(car, "stage") == rivals.length, 10000), "every rival overtakes: " + f(car, "stage"));
        for (Object rival : rivals) {
            assertTrue(f(rival, "row") >= 4, "drove to row 4: " + f(rival, "row"));
        }
    }

    @Test
    void pickedUpWeaponFiredAtALockedRivalDamagesIt() {
        Object car = race(p, 0);
        // the first pickup, a weapon crate, moved just ahead of the player's car
        Object crate = ((Object[]) p.get("Game", "effects"))[0];
        set(crate, "row", 0);
        set(crate, "subFrame", 300);
        set(crate, "laneOffset", f(car, "offsetX"));
        p.hold(Phone.UP);
        Object left = get(car, "leftLane");
        assertTrue(p.await(() -> f(left, "value") != 0, 3000), "a weapon picked up");
        assertTrue(p.await(() -> p.get("Game", "target") != null, 3000), "a rival ahead locked");
        p.press(Phone.FIRE);
        Object rival = get(left, "victim");
        assertTrue(rival != null && f(rival, "side") == 1, "fired at the locked rival");
        assertTrue(p.await(() -> f(rival, "energy") < 100 << 12, 2000), "the locked rival hit");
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
        p.awaitScreen(30, 3000);
        assertTrue(p.await(() -> p.game("stepCounter") == 20, 10000), "race loaded");
        p.press(Phone.FIRE);
        p.awaitScreen(31, 3000);
        p.press(Phone.RIGHT_SOFT); // past the briefing
        p.awaitScreen(32, 6000);
        return p.get("Game", "player");
    }

    static Object get(Object o, String name) {
        try {
            Field fd = o.getClass().getDeclaredField(name);
            fd.setAccessible(true);
            return fd.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int f(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, int value) {
        try {
            Field fd = o.getClass().getDeclaredField(name);
            fd.setAccessible(true);
            fd.setInt(o, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
