/*
 * Checks that each toggle flips its Game flag and swaps its label, both in settings (13) and in
 * pause settings (21).
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SettingsTest {
    @Test
    void togglesFlipAndShowTheirLabelInSettingsAndPauseSettings() {
        Phone p = Phone.start();
        p.toMainMenu();
        p.open(13);
        flip(p, 1);
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(6, 3000);
        // Entering the pause screen (20) directly lets pause settings open, and BACK returns to
        // 20.
        p.call("GameCore", "setScreen", 20);
        p.open(21);
        flip(p, 0);
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(20, 3000);
    }

    // Row first: sound (293 on, 294 off), row first + 1: tips (325 on, 326 off)
    private static void flip(Phone p, int first) {
        for (int k = 0; k < 2; k++) {
            int on = k == 0 ? 293 : 325;
            String f = k == 0 ? "vibrationOn" : "tipsOn";
            boolean was = (Boolean) p.get("Game", f);
            // The label id is on while the flag is true and on + 1 while it is false. So
            // vibrationOn true shows 293, and after FIRE shows 294.
            assertEquals(was ? on : on + 1, p.menu()[first + k][0], f + " label on entry");
            p.select(first + k);
            p.press(Phone.FIRE);
            p.await(() -> (Boolean) p.get("Game", f) != was, 2000);
            assertEquals(!was, p.get("Game", f), f + " flipped");
            assertEquals(was ? on + 1 : on, p.menu()[first + k][0], f + " label after the flip");
        }
    }
}
