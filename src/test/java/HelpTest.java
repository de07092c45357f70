/*
 * Opens help (15) from settings (13) and checks that UP and DOWN stay within the topic list and
 * that LEFT and RIGHT stay within topic 0's pages. One BACK goes from a page to the topics and a
 * second goes to the main menu. Help is then entered from the pause screen (20), where two BACKs
 * must return to 20.
 */
import org.junit.jupiter.api.Test;

class HelpTest {
    @Test
    void topicsAndPagesFromSettingsAndFromThePause() {
        Phone p = Phone.start();
        p.toMainMenu();
        p.open(13);
        p.open(15);
        // One inner array per topic: pages.length is the number of topics, and pages[0].length is
        // the page count of the first topic.
        int[][] pages = (int[][]) p.get("Game", "helpPages");
        p.expect("subState", 0, "the topic list");
        // Starting from 0, this is one press more than needed, so the last press checks that DOWN
        // stops.
        for (int i = 0; i < pages.length; i++) {
            p.press(Phone.DOWN);
        }
        p.expect("selection", pages.length - 1, "DOWN stops at the last topic");
        for (int i = 0; i < pages.length; i++) {
            p.press(Phone.UP);
        }
        p.expect("selection", 0, "UP stops at the first topic");
        p.press(Phone.FIRE);
        p.expect("subState", 1, "FIRE opens the topic");
        for (int i = 0; i < pages[0].length; i++) {
            p.press(Phone.RIGHT);
        }
        p.expect("scrollIndex", pages[0].length - 1, "RIGHT stops at the last page");
        for (int i = 0; i < pages[0].length; i++) {
            p.press(Phone.LEFT);
        }
        p.expect("scrollIndex", 0, "LEFT stops at the first page");
        p.press(Phone.RIGHT_SOFT);
        p.expect("subState", 0, "BACK returns to the topics");
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(6, 3000);
        // entered from the pause menu, BACK returns there
        p.call("GameCore", "setScreen", 20);
        p.open(15);
        p.press(Phone.FIRE);
        p.expect("subState", 1, "FIRE opens the topic");
        p.press(Phone.RIGHT_SOFT);
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(20, 3000);
    }
}
