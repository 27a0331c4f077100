/*
 * Checks that SoundPlayer holds play requests until startPlayingAll and then plays only the
 * highest index asked for, once. Here that is index 2, and a second startPlayingAll prints
 * nothing.
 */
package pack;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SoundPlayerTest {
    @Test
    public void onlyTheHighestRequestedClipPlays() {
        SoundPlayer sound = new SoundPlayer(new String[] {"/move.mmf", null, "/disband.mmf", "/error.mmf"}, null);
        PrintStream out = System.out;
        ByteArrayOutputStream clips = new ByteArrayOutputStream();
        // The AudioClip class prints one line for each play, so standard output is captured to see
        // what played.
        System.setOut(new PrintStream(clips, true));
        try {
            sound.play(2);
            sound.play(0);
            sound.play(1);
            sound.startPlayingAll();
            sound.startPlayingAll();
        } finally {
            System.setOut(out);
        }
        assertEquals("AudioClip /disband.mmf loop 1 volume 3" + System.lineSeparator(), clips.toString());
    }
}
