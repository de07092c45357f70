import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game on a headless MicroEmulator phone in this JVM. Headless.main takes the MIDlet class
 * name and loads it with MicroEmulator's MIDletClassLoader, which rewrites the game's
 * getResourceAsStream calls so the data files in target/classes are found. So the game's classes
 * (Game, GameCore, Dialog, ...) are reached only through that loader, by reflection: get, set, call.
 * MicroEmulator keeps static state: surefire runs each test class in a fresh JVM.
 *
 * Restart with the same record store: start(dir) passes "--rms file" and points user.home at dir,
 * so the stores are files under dir/.microemulator/suite-null/. restart() ends the game the way the
 * game ends itself (Game.exitRequested, then notifyDestroyed) and starts it again in this JVM: a
 * new MIDletClassLoader, so fresh static state, on the same store files. One store dir per JVM.
 * After start() the store is in memory and a restart begins with an empty one.
 */
final class Phone {
    /**
     * Canvas key codes as the game receives them; KEY5 is 53, the code of '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY5 = 53;
    /**
     * Flag in column 2 of a menu row: selection moves over that row.
     */
    static final int SKIPPED = 0x40000000;

    private final String[] args;
    MIDlet midlet;
    ClassLoader loader;

    private Phone(String... args) {
        this.args = args;
        boot();
    }

    /** Starts the game with a record store in memory. */
    static Phone start() {
        // Headless takes its options, then the MIDlet class name.
        return new Phone("--quiet", "GloftDERA");
    }

    /** Starts the game with its record stores kept as files in dir (see restart). */
    static Phone start(File dir) {
        // Set before boot, because the file store path is under user.home.
        System.setProperty("user.home", dir.getAbsolutePath());
        return new Phone("--quiet", "--rms", "file", "GloftDERA");
    }

    private void boot() {
        Headless.main(args);
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals("GloftDERA")) {
            throw new IllegalStateException("GloftDERA did not start, current MIDlet: " + midlet);
        }
        // Every reflective access goes through this loader. The same names from the test classpath
        // would be other classes.
        loader = midlet.getClass().getClassLoader();
    }

    /** Lets the game exit, then starts it again on the same record store. */
    void restart() {
        set("Game", "exitRequested", true);
        // boot only runs once the old MIDlet is gone.
        assertTrue(await(this::destroyed, 5000), "the game did not exit");
        boot();
    }

    /** True once the MIDlet called notifyDestroyed: MicroEmulator dropped its context. */
    boolean destroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    Object get(String cls, String field) {
        // Static fields only: the field is read with a null instance.
        return run(() -> field(cls, field).get(null));
    }

    /** An int field of Game. */
    int game(String field) {
        // Going through Number lets byte, short and int fields all be read.
        return ((Number) get("Game", field)).intValue();
    }

    int[][] menu() {
        return (int[][]) get("Game", "menuItems");
    }

    void set(String cls, String field, Object value) {
        run(() -> {
            field(cls, field).set(null, value);
            return null;
        });
    }

    /** Calls a static method of a game class, found by name and number of arguments. */
    Object call(String cls, String method, Object... args) {
        return run(() -> {
            // Takes the first method with matching name and argument count. Arguments are boxed
            // and unboxed by invoke.
            for (Method m : type(cls).getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(cls + "." + method);
        });
    }

    /** Holds a key for three frames, releases it and waits three frames. */
    void press(int key) {
        run(() -> {
            // Key events go straight to the current Displayable, which must be a Canvas.
            Object canvas = Display.getDisplay(midlet).getCurrent();
            Method down = Canvas.class.getDeclaredMethod("keyPressed", int.class);
            Method up = Canvas.class.getDeclaredMethod("keyReleased", int.class);
            down.setAccessible(true);
            up.setAccessible(true);
            down.invoke(canvas, key);
            // 150 ms is three frames of 50 ms.
            Thread.sleep(150);
            up.invoke(canvas, key);
            Thread.sleep(150);
            return null;
        });
    }

    /** Polls the condition every 10 ms; false when it does not hold within ms. */
    boolean await(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked at least once, even when ms is 0.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(() -> {
                Thread.sleep(10);
                return null;
            });
        }
        return true;
    }

    void awaitScreen(int screen, long ms) {
        assertTrue(await(() -> game("screenId") == screen, ms), "screen " + screen + " expected, at " + game("screenId"));
    }

    /** Waits up to 2 s for an int field of Game to hold value; fails with message otherwise. */
    void expect(String field, int value, String message) {
        // The wait's result is ignored; assertEquals reports the value actually seen.
        await(() -> game(field) == value, 2000);
        assertEquals(value, game(field), message);
    }

    /** Waits for the title screen (5), presses FIRE and waits for the main menu (6). */
    void toMainMenu() {
        awaitScreen(5, 30000);
        press(FIRE);
        awaitScreen(6, 3000);
    }

    /** The first row of the current menu whose column holds value. */
    int row(int column, int value) {
        int[][] rows = menu();
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][column] == value) {
                return i;
            }
        }
        throw new AssertionError("no menu row with " + value + " in column " + column);
    }

    /** Highlights the row that leads to screen, confirms it and waits for that screen. */
    void open(int screen) {
        select(row(1, screen));
        press(FIRE);
        awaitScreen(screen, 5000);
    }

    /** From the main menu: NEW CAREER, through the welcome screen to the track hub (10). */
    void newCareer() {
        open(11);
        select(0);
        press(FIRE);
        awaitScreen(100, 5000);
        press(FIRE);
        awaitScreen(10, 3000);
    }

    /** Presses DOWN until the menu row is highlighted. */
    void select(int row) {
        // At most one full lap of DOWN presses; rows before the current one are reached only by
        // wrapping.
        for (int i = 0; i < menu().length && game("selection") != row; i++) {
            press(DOWN);
        }
        assertTrue(game("selection") == row, "row " + row + " expected, at " + game("selection"));
    }

    private Class<?> type(String cls) throws ClassNotFoundException {
        // true runs the class's static initializers inside the game's loader.
        return Class.forName(cls, true, loader);
    }

    private Field field(String cls, String name) throws Exception {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static <T> T run(Callable<T> action) {
        try {
            return action.call();
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged.
            throw e;
        } catch (Exception e) {
            // Unwraps the cause, so the game's own exception shows rather than the reflection
            // wrapper.
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    /** Lets the game exit and waits until it has. */
    void exit() {
        set("Game", "exitRequested", true);
        assertTrue(await(this::destroyed, 5000), "the game did not exit");
    }

    /** The race loader (30): waits for its end, then FIRE to the pre-race screen (31). */
    void loadRace() {
        awaitScreen(30, 3000);
        // stepCounter reaches 20 when the race has finished loading.
        assertTrue(await(() -> game("stepCounter") == 20, 10000), "race loaded");
        press(FIRE);
        awaitScreen(31, 3000);
    }

    /** A field of a game object. */
    static Object getField(Object o, String name) {
        return run(() -> {
            // Looks only at the object's own class, not its superclasses.
            Field fd = o.getClass().getDeclaredField(name);
            fd.setAccessible(true);
            return fd.get(o);
        });
    }

    static int f(Object o, String name) {
        return ((Number) getField(o, name)).intValue();
    }

    static void setField(Object o, String name, int value) {
        run(() -> {
            Field fd = o.getClass().getDeclaredField(name);
            fd.setAccessible(true);
            // The field must take an int: an int field, or a wider numeric one.
            fd.setInt(o, value);
            return null;
        });
    }

    /** Presses a key and keeps it held until release(key). */
    void hold(int key) {
        key(key, "keyPressed");
    }

    void release(int key) {
        key(key, "keyReleased");
    }

    /**
     * Sends a single event with no wait, unlike press.
     */
    private void key(int key, String event) {
        run(() -> {
            Method m = Canvas.class.getDeclaredMethod(event, int.class);
            m.setAccessible(true);
            return m.invoke(Display.getDisplay(midlet).getCurrent(), key);
        });
    }
}
