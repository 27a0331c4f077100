/*
 * Canvas base that is its own command listener and turns OK, BACK and EXIT commands into soft-key
 * presses, so subclasses handle all input in keyPressed. It also maps keypad digits to game
 * actions and shows at most two commands.
 */
package pack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public abstract class FullCanvas
extends Canvas
implements CommandListener {

	/**
	 * Negative key codes that getGameAction checks and commandAction passes to keyPressed.
	 */
	public static int KEY_UP_ARROW    = -1;
	public static int KEY_DOWN_ARROW  = -2;
	public static int KEY_LEFT_ARROW  = -3;
	public static int KEY_RIGHT_ARROW = -4;
	public static int KEY_SOFTKEY3    = -5;
	public static int KEY_SOFTKEY1    = -6;
	public static int KEY_SOFTKEY2    = -7;
	public static int KEY_SEND        = -10;
	public static int KEY_END         = -11;


    public Command[] mCommands = new Command[2];
	public FullCanvas() {
		setCommandListener(this);
	}

	/**
	 * Rejects any listener other than this canvas; the constructor passes this, so the check
	 * holds.
	 */
	public void setCommandListener(CommandListener listener) {
		if (listener != this) {
			throw new IllegalStateException("FullCanvas.setCommandListener darf nicht aufgerufen werden!!!");
		}
		super.setCommandListener(listener);
	}

	// Maps commands to the soft keys
	public void commandAction (Command command, Displayable disp) {
		if (command.getCommandType() == Command.OK) {
			keyPressed(KEY_SOFTKEY1);
		}
		if ( (command.getCommandType() == Command.BACK) ||
		 (command.getCommandType() == Command.EXIT) ) {
			keyPressed(KEY_SOFTKEY2);
		}
	}

	public void keyPressed (int keyCode) {
	}

	public int getGameAction(int keyCode) {
		// Soft keys yield 0 so they never count as game actions; these checks run before the
		// keypad mappings and super.
		if (keyCode == KEY_SOFTKEY1) { return 0; }
		if (keyCode == KEY_SOFTKEY2) { return 0; }
		if (keyCode == KEY_NUM2    ) { return UP; }
		if (keyCode == KEY_NUM8    ) { return DOWN; }
		if (keyCode == KEY_NUM5    ) { return FIRE; }
		if (keyCode == KEY_NUM4    ) { return LEFT; }
		if (keyCode == KEY_NUM6    ) { return RIGHT; }
		return super.getGameAction(keyCode);
	}

	/**
	 * Removes every shown command and then re-adds the array, so the screen always matches
	 * mCommands; nr must be 0 or 1, and passing null clears that slot.
	 */
	public void setCommand(int nr, Command c) {
		for (int i = 0; i < mCommands.length; i++) {
			if (mCommands[i] != null) removeCommand(mCommands[i]);
		}
		mCommands[nr] = c;
		for (int i = 0; i < mCommands.length; i++) {
			if (mCommands[i] != null) {
				addCommand(mCommands[i]);
			}
		}
	}





}
