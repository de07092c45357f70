/*
 * The main menu table depends on Dialog.choice and Dialog.confirmed. For each of the four
 * combinations, the test leaves and re-enters the main menu through settings, checks that
 * Game.menuItems is the expected table object, and opens every unflagged row's target screen that
 * no earlier table reached, going BACK to the menu after each one.
 */
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

class MainMenuTest {
    @Test
    void portalAnswersChooseTheTableAndEveryItemReachesItsScreen() {
        Phone p = Phone.start();
        p.toMainMenu();
        String[] tables = { "mainMenuPlain", "mainMenuChoice", "mainMenuConfirm", "mainMenuFull" };
        Set<Integer> reached = new HashSet<>();
        for (int t = 0; t < 4; t++) {
            if (t > 0) { // new answers, then the main menu entered again
                // Bit 0 of t sets choice and bit 1 sets confirmed: t = 3 sets both and expects
                // mainMenuFull.
                p.set("Dialog", "choice", (t & 1) != 0);
                p.set("Dialog", "confirmed", (t & 2) != 0);
                p.open(13);
                p.press(Phone.RIGHT_SOFT);
                p.awaitScreen(6, 3000);
            }
            assertSame(p.get("Game", tables[t]), p.menu(), tables[t] + " expected");
            int[][] rows = p.menu();
            for (int i = 0; i < rows.length; i++) {
                int target = rows[i][1];
                // Rows with either of the top two bits set in column 2 are skipped. reached.add
                // returns false for a target that was already visited, so each screen is opened
                // only once across all tables.
                if ((rows[i][2] & 0xc0000000) == 0 && reached.add(target)) {
                    p.select(i);
                    p.press(Phone.FIRE);
                    // 16 loads the garage (17); 38 hands on to the portal's question (36)
                    p.awaitScreen(target == 16 ? 17 : target == 38 ? 36 : target, 5000);
                    p.press(Phone.RIGHT_SOFT);
                    p.awaitScreen(6, 5000);
                }
            }
        }
    }
}
