package pack;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the MIDlet in MicroEmulator's headless host, once per test JVM, and presses keys on the
 * running canvas as the host sends them.
 */
class Phone {
    /**
     * Arrows, fire and soft keys send negative codes; digit keys are pressed as their character
     * codes, so '1' is 49.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /**
     * One game serves every test in the JVM, so a test finds the menu, level and player as the
     * last one left them.
     */
    static game game;

    static game start() {
        if (game == null) {
            Headless.main(new String[] {"--usesystemclassloader", "pack.Mindpanic"});
            waitFor(() -> Mindpanic.display != null && Mindpanic.display.getCurrent() instanceof game);
            game = (game) Mindpanic.display.getCurrent();
        }
        return game;
    }

    /** Past the title, out of any demo and menu: the player is on the board. */
    static game play() {
        start();
        // Keys are ignored until titlepos reaches 0.
        waitFor(() -> (Integer) field(game, "titlepos") == 0);
        if ((Integer) field(game, "state") == 1) press(FIRE);
        if (pack.game.demo) {
            // FIRE ends the demo only once demopos is past 2.
            waitFor(() -> game.demopos > 2);
            press(FIRE);
        }
        while (game.menu.menustate != 0) press(SOFT2);
        waitFor(() -> pack.game.blob.blobstopped);
        return game;
    }

    static void press(int key) {
        // Both calls run on the test thread, not through the host's event queue.
        game.keyPressed(key);
        game.keyReleased(key);
    }

    /** Opens the menu if it is closed and moves down to the entry. */
    static void highlight(int entry) {
        if (game.menu.menustate == 0) press(SOFT1);
        while ((Integer) field(game.menu, "selected") != entry) press(DOWN);
    }

    static void choose(int entry) {
        highlight(entry);
        press(SOFT1);
    }

    /** Types the code 9-2-1-6-1-2 in the menu; the next key makes every level selectable. */
    static void unlockAll() {
        if (game.menu.menustate == 0) press(SOFT1);
        for (char c : "921612".toCharArray()) press(c);
    }

    /** Starts level n from the menu and ends its demo: the player is on the board. */
    static game level(int n) {
        play();
        unlockAll();
        highlight(2);
        while ((Integer) field(game.menu, "selected_level") != n) press(n > 28 ? LEFT : RIGHT);
        press(SOFT1);
        return play();
    }

    /** Presses keys as a player does, each once the blobs stand still: L R U D, F for fire, 1. */
    static void keys(String keys) {
        for (char c : keys.toCharArray()) {
            // Two ticks give the last key's move time to start before blobstopped is read.
            ticks(2);
            waitFor(() -> pack.game.blob.blobstopped && !game.level.disbandit
                    && ((Integer) field(game, "mode") != 1 || pack.game.sblob.blobstopped));
            // Any other character is pressed as its own code.
            press("LRUDF".indexOf(c) >= 0 ? new int[] {LEFT, RIGHT, UP, DOWN, FIRE}["LRUDF".indexOf(c)] : c);
        }
        ticks(2);
        waitFor(() -> pack.game.blob.blobstopped && !game.level.disbandit);
    }

    /** Lets the game's timer run for the given number of ticks. */
    static void ticks(int n) {
        int end = pack.game.counter + n;
        // The second test ends the wait if counter falls below its starting value.
        waitFor(() -> pack.game.counter >= end || pack.game.counter < end - n);
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 2 ms and fails after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static Object field(Object o, String name) {
        try {
            return find(o, name).get(o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** A fresh player: only level 1 reached, and no code typed. */
    static void newPlayer() {
        try {
            find(game, "maxlevel").set(game, 1);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        java.util.Arrays.fill(game.keys, 0);
    }

    /** Calls one of the game's own methods; type null for a method without arguments. */
    static Object call(String name, Class<?> type, Object arg) throws Exception {
        Method m = type == null ? game.class.getDeclaredMethod(name) : game.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        return type == null ? m.invoke(game) : m.invoke(game, arg);
    }

    static Field find(Object o, String name) {
        // getDeclaredField sees only a class's own fields, so the search climbs the superclasses.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }
}
