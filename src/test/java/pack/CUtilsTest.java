/*
 * Checks the bitmap font helper from CUtils.getUtils after Phone.start: the width of one glyph,
 * how DrawString steps from one glyph to the next, and the helpers that count, cut at and strip a
 * sign character.
 */
package pack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CUtilsTest {
    @Test
    public void drawStringAdvancesByStringWidth() {
        Phone.start();
        CUtils font = CUtils.getUtils();
        Graphics g = Image.createImage(128, 16).getGraphics();
        assertEquals("'A' is 4 wide plus a gap", 5, font.stringWidth("A"));
        font.DrawString(g, "Ab", 10, 0);
        // The test expects DrawString to leave the clip X where the last glyph was drawn. Here
        // that is 10 plus the 5 of 'A', so 15 for the 'b'.
        assertEquals(10 + font.stringWidth("A"), g.getClipX());
        font.DrawString(g, "\u00c4b", 10, 0);
        assertEquals(10 + font.stringWidth("\u00c4"), g.getClipX());
    }

    @Test
    public void stringHelpers() {
        Phone.start();
        CUtils font = CUtils.getUtils();
        assertEquals(2, font.countsign("dis~man~tle", '~'));
        // The end of 40 is past the 11 characters, so the result runs to the end of the string.
        assertEquals("man~tle", font.substring("dis~man~tle", 4, 40));
        assertEquals("dismantle", font.RemoveSign("dis~man~tle", '~'));
    }
}
