/*
 * Calls the game's private rule methods by reflection, on boards the test writes straight into
 * actlevel. It checks which two cells make a pair, which cell values can be carried, and when a
 * level is finished.
 */
package pack;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static pack.Phone.call;

/** The rules the play rests on, on a board the test lays out. */
public class RulesTest {
    @Test
    public void compareblocksFoldsFixedBlocksAndNeverPairsTiles() throws Exception {
        game g = Phone.play();
        // Each row is the first cell, the second cell and the expected result. 4 pairs with 84 and
        // 118 with 38, both 80 apart. 160, 184 and 186 never pair, not even with themselves.
        int[][] pairs = {{4, 84, 1}, {84, 84, 1}, {4, 4, 1}, {4, 6, 0}, {4, 86, 0}, {160, 160, 0},
            {184, 184, 0}, {186, 186, 0}, {118, 38, 1}};
        for (int[] p : pairs) {
            g.level.actlevel[0] = p[0];
            g.level.actlevel[1] = p[1];
            // The argument is {x1, y1, x2, y2}, here cells (0, 0) and (1, 0), which are indexes 0
            // and 1.
            assertEquals(p[0] + "~" + p[1], p[2] == 1, call("compareblocks", int[].class, new int[] {0, 0, 1, 0}));
        }
        assertEquals("a cell is no pair with itself", false,
                call("compareblocks", int[].class, new int[] {0, 0, 0, 0}));
    }

    @Test
    public void onlyMovableBlocksTheStartAndMirrorsCanBeCarried() throws Exception {
        Phone.start();
        int[] yes = {0, 38, 184, 188, 190, 192, 194};
        int[] no = {80, 118, 160, 162, 170, 178, 180, 182, 186, 196};
        for (int b : yes) assertEquals(b + "", true, call("blockmoveallowed", int.class, b));
        for (int b : no) assertEquals(b + "", false, call("blockmoveallowed", int.class, b));
    }

    @Test
    public void aLevelIsFinishedOnTheStartTileWithNothingLeftToClear() throws Exception {
        game g = Phone.play();
        // The animation task is stopped so the game timer leaves the hand-made board and the blob
        // alone during the checks. The finally block turns it back on.
        game.bRunAnimationTask = false;
        try {
            java.util.Arrays.fill(g.level.actlevel, 160);
            // Cell (5, 5) is index 55, where 184 is placed under the blob.
            game.blob.setblob(5, 5, 1);
            game.blob.blobstopped = true;
            g.level.actlevel[55] = 184;
            g.level.actlevel[56] = 162;
            g.level.actlevel[57] = 197;
            g.level.actlevel[58] = 190;
            assertEquals(true, call("levelfinished", null, null));
            // Any one of these values in another cell is enough to keep the level unfinished.
            int[] left = {0, 84, 170, 176, 182};
            for (int v : left) {
                g.level.actlevel[60] = v;
                assertEquals(v + " left", false, call("levelfinished", null, null));
            }
            g.level.actlevel[60] = 160;
            game.blob.blobstopped = false;
            assertEquals("moving", false, call("levelfinished", null, null));
            game.blob.blobstopped = true;
            // Moving the blob to (6, 5) takes it off 184 while the board stays the same.
            game.blob.setblob(6, 5, 1);
            assertEquals("off the start tile", false, call("levelfinished", null, null));
        } finally {
            game.bRunAnimationTask = true;
        }
    }
}
