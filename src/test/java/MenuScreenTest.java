/*
 * Drives a five-line menu read from /rus.txt with sequences of actions and checks the outcome
 * select reports.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenuScreenTest {

    private static MenuScreen choose(int... actions) {
        final MenuScreen menu = new MenuScreen("/rus.txt", 5, 176, 208);
        for (int action : actions) {
            menu.handleAction(action);
        }
        return menu;
    }

    @Test
    public void selectGoesOnFromTheFirstLineAndBackFromTheLast() {
        assertFalse(choose(1, 2).ready);

        final MenuScreen first = choose(3);
        assertTrue(first.ready);
        assertEquals(1, first.state);

        final MenuScreen last = choose(2, 3);
        assertTrue(last.ready);
        assertEquals(0, last.state);

        // Only the last move before select counts: up after down reselects the first line, giving
        // state 1.
        assertEquals(1, choose(2, 1, 3).state);
    }
}
