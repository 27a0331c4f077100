/*
 * Plays levels from the real level file, each reached through the menu with Phone.level or
 * Phone.choose. Keys are typed with Phone.keys, which waits for the blobs to stop between keys.
 * After each sequence the test checks board cells and the blob's block position. Cells are read
 * from actlevel row by row on a 10-column board. Taps reach pointerPressed as screen pixels.
 */
package pack;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pack.Phone.FIRE;
import static pack.Phone.call;
import static pack.Phone.RIGHT;
import static pack.Phone.field;
import static pack.Phone.keys;
import static pack.Phone.press;
import static pack.Phone.waitFor;

/** Play on the real level file, each level reached from the menu as a player does. */
public class PlayTest {
    /**
     * Row-major layout: cell (2, 3) is index 32.
     */
    static int at(game g, int x, int y) {
        return g.level.actlevel[y * 10 + x];
    }

    /**
     * Compares "x,y" strings so a failure shows both coordinates together.
     */
    static void assertBlobAt(int x, int y) {
        assertEquals(x + "," + y, game.blob.blobblockx + "," + game.blob.blobblocky);
    }

    @Test
    public void walkingStopsAtBlankAndAtTheEdge() {
        Phone.level(1);
        assertBlobAt(0, 3);
        // Level 1 starts the blob at (0, 3). Neither L nor U can move it from there.
        keys("L");
        assertBlobAt(0, 3);
        keys("U");
        assertBlobAt(0, 3);
        keys("RR");
        assertBlobAt(2, 3);
        keys("D");
        assertBlobAt(2, 4);
    }

    @Test
    public void aPairIsChosenInLineAndDisbandsWhenTheBlobStepsOff() {
        game g = Phone.level(1);
        // RRU leaves the blob on (2, 2), and the value there is kept to compare with the second
        // block of the pair.
        keys("RRU");
        int a = at(g, 2, 2);
        // F marks a block, R steps aside, and F on that cell finds no match.
        keys("FRF");
        assertFalse("a floor tile is no match", (Boolean) field(g, "splitcomplete"));
        // Stepping DD to (2, 4) in the same column and marking there completes the split, and the
        // cell holds the same value.
        keys("FDDF");
        assertTrue((Boolean) field(g, "splitcomplete"));
        assertEquals(a, at(g, 2, 4));
        // Stepping off with R disbands the pair, leaving 160 at both marked cells.
        keys("R");
        assertEquals(160, at(g, 2, 2));
        assertEquals(160, at(g, 2, 4));
    }

    @Test
    public void keyOneCarriesABlockOverBlankCells() {
        game g = Phone.level(1);
        // RRURR brings the blob to (4, 2). Key 1 then lifts the block there, and R carries it off,
        // leaving 160 behind.
        keys("RRURR");
        int b = at(g, 4, 2);
        keys("1R");
        assertEquals(160, at(g, 4, 2));
        // D then 1 sets the block down at (5, 3), and a further D still moves the blob on to (5,
        // 4).
        keys("D1");
        assertEquals(b, at(g, 5, 3));
        keys("D");
        assertBlobAt(5, 4);
    }

    @Test
    public void crumblingFloorIsGoneOnceLeft() {
        game g = Phone.level(2);
        // Once the blob has left (2, 2), that cell holds 160, and D does not bring the blob back
        // onto it.
        keys("RUU");
        assertEquals(160, at(g, 2, 2));
        keys("D");
        assertBlobAt(2, 1);
    }

    @Test
    public void theBlobSlidesOverIce() {
        Phone.level(3);
        keys("U");
        assertBlobAt(1, 1);
        // A single R from (1, 1) carries the blob five cells, to (6, 1).
        keys("R");
        assertBlobAt(6, 1);
    }

    @Test
    public void teleportersBeamToTheNextInReadingOrder() {
        Phone.level(4);
        // The expected stops (6, 1), (3, 1) and (3, 3) follow the teleporter layout of level 4 in
        // the file.
        keys("RR");
        assertBlobAt(6, 1);
        keys("RDDL");
        assertBlobAt(3, 1);
        keys("LRRL");
        assertBlobAt(3, 3);
    }

    @Test
    public void aFreedArrowBurstsTheBalloonByWayOfAMirror() {
        game g = Phone.level(6);
        // 170 is asserted at (2, 2) first, so the later 160 shows that the cell changed.
        assertEquals(170, at(g, 2, 2));
        keys("RRRFRRRFL");
        // The arrow moves on the game timer, so the test waits for 162 at (0, 2) instead of
        // asserting at once.
        waitFor(() -> at(g, 0, 2) == 162);
        assertEquals(160, at(g, 2, 2));
        assertEquals(190, at(g, 7, 2));
    }

    @Test
    public void aWonLevelIsSavedAndTheNextKeyLoadsTheNext() throws Exception {
        game g = Phone.play();
        // maxlevel is set to 1 here, so a saved 2 later can only come from winning level 1.
        Phone.newPlayer();
        Phone.choose(1);
        Phone.play();
        // This sequence solves level 1, after which loadnextlevel holds until a key is pressed.
        keys("RRURR1RD1DFUFLLLFUUFULL");
        waitFor(() -> (Boolean) field(g, "loadnextlevel"));
        press(FIRE);
        assertEquals(2, game.levelnumber);
        assertTrue("level 2 opens with its demo", game.demo);
        // loaddata rereads the stored progress into maxlevel, so the value read next is the one
        // that was saved.
        call("loaddata", null, null);
        assertEquals(2, field(g, "maxlevel"));
    }

    @Test
    public void theDemoPlaysTurnsPagesAndAKeyStartsTheLevel() throws Exception {
        game g = Phone.play();
        Phone.choose(1);
        assertTrue(game.demo);
        // The blob leaving x = 1 shows that the demo is playing moves.
        waitFor(() -> game.blob.blobblockx != 1);
        press(RIGHT);
        // A page turn redraws, and demorefresh clears once that is done.
        waitFor(() -> !game.demorefresh);
        assertEquals(1, field(g, "demotextpos"));
        // Two LEFT presses from page 1 go to page 0 and then wrap to the last page, numbered
        // PDEMO[0] - 1.
        press(Phone.LEFT);
        press(Phone.LEFT);
        waitFor(() -> !game.demorefresh);
        assertEquals("pages wrap", ((int[]) field(g, "PDEMO"))[0] - 1, field(g, "demotextpos"));
        // FIRE ends the demo only once demopos is past 2, which Phone.play also waits for.
        waitFor(() -> g.demopos > 2);
        press(FIRE);
        assertFalse(game.demo);
        assertEquals(1, game.levelnumber);
        // 184 at (0, 3) under the blob shows that level 1's own board replaced the demo board.
        assertEquals(184, at(g, 0, 3));
        assertBlobAt(0, 3);
    }

    @Test
    public void aTapInTheBlobsRowWalksThereADiagonalTapDoesNot() {
        game g = Phone.level(1);
        // Column x starts at pixel 4 + 12x and row y at 1 + 12y, and the +6 aims at the middle of
        // a cell. Cell (2, 3) is pixel (34, 43).
        g.pointerPressed(4 + 2 * 12 + 6, 1 + 3 * 12 + 6);
        waitFor(() -> game.blob.blobblockx == 2 && game.blob.blobstopped);
        Phone.ticks(10);
        assertBlobAt(2, 3);
        // Cell (3, 2) is one column and one row off the blob, and ten ticks give the blob time to
        // move if it were going to.
        g.pointerPressed(4 + 3 * 12 + 6, 1 + 2 * 12 + 6);
        Phone.ticks(10);
        assertBlobAt(2, 3);
    }

    @Test
    public void aTapPastTheStartTileStopsTheBlobThereWhenTheLevelIsWon() {
        game g = Phone.level(3);
        keys("DRFUUFL");
        // Pixel (22, 7) is cell (1, 0), past (1, 3) in the blob's column. The win stops the blob
        // at (1, 3) on the way there.
        g.pointerPressed(4 + 12 + 6, 1 + 6);
        waitFor(() -> (Boolean) field(g, "loadnextlevel"));
        assertBlobAt(1, 3);
        // A second tap while loadnextlevel is set acts as the key that loads level 4.
        g.pointerPressed(4 + 12 + 6, 1 + 6);
        waitFor(() -> game.levelnumber == 4);
    }

    @Test
    public void afterLevel55TheFinishScreenThenAKeyBackToLevelOne() throws Exception {
        game g = Phone.level(55);
        assertEquals(55, game.levelnumber);
        // Every cell the test treats as still to clear (118 or less, 170 to 176, or 182) becomes
        // 160, so the level counts as won without play.
        for (int i = 0; i < 90; i++) {
            int v = g.level.actlevel[i];
            if (v <= 118 || (v >= 170 && v <= 176) || v == 182) g.level.actlevel[i] = 160;
        }
        waitFor(() -> (Boolean) field(g, "loadnextlevel"));
        press(FIRE);
        assertEquals("the finish screen", 3, field(g, "state"));
        // The second FIRE comes only after loadnextlevel clears, and it takes the game to state 2
        // at level 1.
        waitFor(() -> !(Boolean) field(g, "loadnextlevel"));
        press(FIRE);
        assertEquals(2, field(g, "state"));
        assertEquals(1, game.levelnumber);
        call("loaddata", null, null);
        assertTrue("no level past 55 is saved", (Integer) field(g, "maxlevel") <= 55);
    }
}
