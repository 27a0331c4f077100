/*
 * Follows start-up from the logo (state 0) through the title (state 1) to the start menu (state 2,
 * menu open). It checks that FIRE has no effect until the title reaches position 0, and that the
 * soft commands then read Select and Resume.
 */
package pack;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pack.Phone.field;
import static pack.Phone.press;
import static pack.Phone.waitFor;

public class StartTest {
    static int state(game g) {
        return (Integer) field(g, "state");
    }

    @Test
    public void logoThenTitleThenStartMenu() {
        game g = Phone.start();
        assertEquals("logo", 0, state(g));
        waitFor(() -> state(g) == 1);
        // A titlepos above -128 but below 0 catches the title while it is still sliding in.
        waitFor(() -> (Integer) field(g, "titlepos") > -128);
        assertTrue("title slides in", (Integer) field(g, "titlepos") < 0);
        press(Phone.FIRE);
        assertEquals("keys wait for the title", 1, state(g));
        waitFor(() -> (Integer) field(g, "titlepos") == 0);
        press(Phone.FIRE);
        assertEquals(2, state(g));
        assertEquals("start menu", 1, g.menu.menustate);
        waitFor(() -> g.mCommands[0] != null && g.mCommands[1] != null);
        assertEquals("Select", g.mCommands[0].getLabel());
        assertEquals("Resume", g.mCommands[1].getLabel());
    }
}
