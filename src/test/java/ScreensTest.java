import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ScreensTest {
    @Test
    void careerCompletedPortalScreensWelcomeAndTheNewCareerQuestion() {
        Phone p = Phone.start();
        p.toMainMenu();
        finishCareer(p); // 34 -> 4 -> 6 without the portal
        p.awaitScreen(6, 5000);
        assertEquals(4, p.game("prevScreenId"));
        // confirmed true sends the next finished career through the portal, 38 then 36.
        p.set("Dialog", "confirmed", true);
        finishCareer(p); // 34 -> 38 -> 36 -> 4
        p.awaitScreen(36, 5000);
        assertEquals(p.call("GameCore", "getText", 385), p.get("Dialog", "message"));
        p.set("Dialog", "choice", true); // main menu: full table, its portal row is 37
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(6, 5000);
        assertEquals(4, p.game("prevScreenId"), "36 entered from 38 closes through the menu loader");
        // Opened directly, 37 and 36 close to 6 with their own id as prevScreenId, unlike 36
        // entered from 38.
        for (int screen = 37; screen >= 36; screen--) {
            p.open(screen);
            assertEquals(p.call("GameCore", "getText", 385), p.get("Dialog", "message"));
            p.set("Dialog", "confirmed", false); // next: the choice table, its portal row is 36
            p.press(Phone.FIRE);
            p.awaitScreen(6, 3000);
            assertEquals(screen, p.game("prevScreenId"));
        }
        // 100: welcome of a new career, FIRE goes on to the hub (10)
        p.newCareer();
        p.press(Phone.RIGHT_SOFT);
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(12, 5000);
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(11, 3000);
        // 19: with a career, NEW CAREER asks first: BACK keeps it, FIRE starts a fresh one
        byte[][] unlocks = (byte[][]) p.get("Game", "unlocks");
        // An unlocked track that only a fresh career would clear, so BACK and FIRE can be told
        // apart.
        unlocks[0][1] = 1;
        p.open(19);
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(11, 3000);
        assertEquals(1, unlocks[0][1], "BACK keeps the career");
        p.open(19);
        p.press(Phone.FIRE);
        p.awaitScreen(100, 5000);
        assertEquals(9, p.game("prevScreenId"), "through the career loader");
        assertEquals(0, unlocks[0][1], "FIRE starts a fresh career");
    }

    // As after the last track of the last cup won: the career loader (9) entered from the result (33).
    private static void finishCareer(Phone p) {
        p.set("Game", "cup", 4);
        p.set("Game", "slot", 3);
        p.set("Game", "won", true);
        p.call("GameCore", "setScreen", 9);
        p.set("Game", "backFromRace", true);
        p.awaitScreen(34, 5000);
        p.press(Phone.FIRE);
    }
}
