/*
 * Checks that choosing menu entry 6 during play ends the MIDlet, so the emulator's current MIDlet
 * is no longer a Mindpanic.
 */
package pack;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertTrue;
import static pack.Phone.waitFor;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Phone.play();
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Mindpanic);
        Phone.choose(6);
        waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Mindpanic));
    }
}
