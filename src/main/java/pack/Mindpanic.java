/*
 * MIDlet entry point: keeps the Display in a static field, builds the game canvas once in the
 * constructor, shows it on each start and calls the level's SetInvalid on pause.
 */
package pack;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Mindpanic extends MIDlet {
    public static Display display;
    private game screen;      
    public Mindpanic() {
      display = Display.getDisplay(this);
      screen = new game(this);
    }
    
    protected void destroyApp(boolean arg0) throws MIDletStateChangeException {
     
    }
    
    protected void pauseApp() {
       screen.level.SetInvalid();
    } 
    
    protected void startApp() throws MIDletStateChangeException {
      display.setCurrent(screen);
    }
}
