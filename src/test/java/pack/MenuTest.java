/*
 * Drives the in-game menu with Phone's key presses and checks what each entry does. It covers how
 * the highlight moves, how the level picker wraps and unlocks, and Restart, New Game and level
 * start, compared against the level file's own bytes. It also covers the sound toggle, seen
 * through the clip lines printed on standard output, the credits screen, and pausing and resuming.
 * Each test starts from play on the board and reads the menu's private selection fields by
 * reflection.
 */
package pack;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pack.Phone.DOWN;
import static pack.Phone.FIRE;
import static pack.Phone.LEFT;
import static pack.Phone.RIGHT;
import static pack.Phone.SOFT1;
import static pack.Phone.SOFT2;
import static pack.Phone.UP;
import static pack.Phone.choose;
import static pack.Phone.field;
import static pack.Phone.press;
import static pack.Phone.waitFor;

public class MenuTest {
    /**
     * Index of the highlighted menu entry, read from the menu's private field.
     */
    static int selected(game g) {
        return (Integer) field(g.menu, "selected");
    }

    /**
     * The level number the level entry currently offers.
     */
    static int picked(game g) {
        return (Integer) field(g.menu, "selected_level");
    }

    /** The board the level file holds for a level: 90 bytes, or 40 for a demo board. */
    static int[] board(int level) throws Exception {
        // Cells past the bytes read keep 160, so a 40-byte demo board compares as its 40 cells
        // followed by 50 cells of 160.
        int[] cells = new int[90];
        java.util.Arrays.fill(cells, 160);
        try (InputStream in = MenuTest.class.getResourceAsStream("/levelsbin.png")) {
            // Boards 1 to 55 come first at 90 bytes each, then 40-byte boards from 56 on. For
            // example, board 58 skips 55 * 90 + 2 * 40 = 5030 bytes.
            in.skip(level <= 55 ? (level - 1) * 90 : 55 * 90 + (level - 56) * 40);
            for (int i = 0; i < (level <= 55 ? 90 : 40); i++) cells[i] = in.read();
        }
        return cells;
    }

    @Test
    public void selectionWrapsAndSkipsTheHiddenEntry() {
        game g = Phone.play();
        press(SOFT1);
        assertEquals("the Menu soft key opens it", 1, g.menu.menustate);
        while (selected(g) != 0) press(DOWN);
        // Moving down from entry 0 passes 1, 2 and 3, skips 4, and wraps from 6 back to 0. Moving
        // up from 0 wraps to 6 and skips 4 again.
        int[] down = {1, 2, 3, 5, 6, 0};
        for (int s : down) {
            press(DOWN);
            assertEquals(s, selected(g));
        }
        int[] up = {6, 5, 3};
        for (int s : up) {
            press(UP);
            assertEquals(s, selected(g));
        }
        press(SOFT2);
        assertEquals("Resume closes it", 0, g.menu.menustate);
    }

    @Test
    public void restartNewGameAndLevelStartTheChosenLevel() throws Exception {
        game g = Phone.play();
        // Unlocking first lets LEFT wrap from 1 to 55 instead of being held to the levels reached.
        Phone.unlockAll();
        Phone.highlight(2);
        press(LEFT);
        assertEquals("left from 1 wraps to the highest level", 55, picked(g));
        press(RIGHT);
        assertEquals(1, picked(g));
        // Eight more RIGHT presses from 1 reach level 9.
        for (int i = 1; i < 9; i++) press(RIGHT);
        press(SOFT1);
        assertEquals(9, game.levelnumber);
        assertFalse("no demo past level 8", game.demo);
        assertArrayEquals(board(9), g.level.actlevel);

        Phone.play();
        int x = game.blob.blobblockx, y = game.blob.blobblocky;
        // Changing the cell under the blob alters the board, so a match with board 9 afterwards
        // shows that Restart reloaded it from the file.
        g.level.actlevel[y * 10 + x] = 160;
        choose(0);
        assertEquals("Restart reloads the level", 9, game.levelnumber);
        assertArrayEquals(board(9), g.level.actlevel);

        Phone.highlight(2);
        while (picked(g) != 3) press(LEFT);
        press(SOFT1);
        assertTrue("level 3 opens with its demo", game.demo);
        // The demo board for level n is stored as board 55 + n: 58 here, and 56 for level 1 below.
        assertArrayEquals(board(58), g.level.actlevel);
        // Phone.play ends the demo with FIRE, after which the level's own board is in actlevel.
        Phone.play();
        assertEquals(3, game.levelnumber);
        assertArrayEquals(board(3), g.level.actlevel);

        choose(1);
        assertEquals("New Game", 1, game.levelnumber);
        assertTrue(game.demo);
        assertArrayEquals(board(56), g.level.actlevel);
    }

    @Test
    public void theCodeThenAKeyMakesAllLevelsSelectable() {
        game g = Phone.play();
        // newPlayer sets maxlevel back to 1 and clears the typed keys, so LEFT from 1 has no
        // higher level to wrap to.
        Phone.newPlayer();
        Phone.highlight(2);
        press(LEFT);
        assertEquals("only the levels reached", 1, picked(g));
        Phone.unlockAll();
        Phone.highlight(2);
        press(LEFT);
        assertEquals(55, picked(g));
        press(SOFT2);
    }

    @Test
    public void soundOffStopsTheClips() {
        game g = Phone.play();
        PrintStream out = System.out;
        // The AudioClip class prints one line for each play, so capturing System.out shows whether
        // any clip was played.
        ByteArrayOutputStream clips = new ByteArrayOutputStream();
        System.setOut(new PrintStream(clips, true));
        try {
            Phone.highlight(3);
            press(RIGHT);
            assertFalse(game.soundon);
            assertEquals("the menu stays open", 1, g.menu.menustate);
            press(SOFT2);
            // With the menu closed, a move key and a few timer ticks give the game a chance to
            // play a clip, yet nothing may be printed.
            press(UP);
            Phone.ticks(5);
            assertEquals("", clips.toString());
            Phone.highlight(3);
            press(LEFT);
            press(SOFT2);
            assertTrue(game.soundon);
            Phone.play();
            // With sound back on, a move during play has to print a clip line.
            press(DOWN);
            waitFor(() -> clips.toString().contains("AudioClip"));
        } finally {
            // Restored in finally, so a failed assertion does not leave later tests writing into
            // the buffer.
            System.setOut(out);
        }
    }

    @Test
    public void creditsOpenAndBackReturnsToTheMenu() {
        game g = Phone.play();
        // Entry 5 opens state 3. The first SOFT2 goes back to the menu, and the second closes it.
        choose(5);
        assertEquals(3, g.menu.menustate);
        press(SOFT2);
        assertEquals(1, g.menu.menustate);
        press(SOFT2);
    }

    @Test
    public void pauseMarksTheBoardAndStartShowsTheGameAgain() throws Exception {
        game g = Phone.play();
        press(SOFT1);
        // Waits for the menu's refreshback flag to clear before the invalid flags are reset, so
        // the flags checked below are the ones pauseApp sets.
        waitFor(() -> !(Boolean) field(g.menu, "refreshback"));
        Mindpanic midlet = (Mindpanic) MIDletBridge.getCurrentMIDlet();
        java.util.Arrays.fill(g.level.invalid, false);
        midlet.pauseApp();
        for (boolean cell : g.level.invalid) assertTrue(cell);
        // Making a Form current takes the game canvas off screen, and startApp has to make the
        // canvas current again.
        Mindpanic.display.setCurrent(new Form("away"));
        waitFor(() -> Mindpanic.display.getCurrent() != g);
        midlet.startApp();
        waitFor(() -> Mindpanic.display.getCurrent() == g);
        press(SOFT2);
    }
}
