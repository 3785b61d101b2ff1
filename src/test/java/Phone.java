/*
 * Test helper: starts GTSMIDlet in MicroEmulator headless, in this JVM, with the stand-in key
 * layout, and plays it as the phone does: key codes go through the emulator's display to the
 * current screen. The emulator loads the game with its own class loader (as on the phone, so the
 * game finds its resources), so game state is read by reflection.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

final class Phone {
    static final int BACK = -21, OK = -22, SELECT = -20, UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5;
    static final int KEY5 = '5';
    static MIDlet midlet;
    static Class<?> game;

    private Phone() {
    }

    static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--device", "org/microemu/device/default/keys.xml",
                "GTSMIDlet"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GTSMIDlet"));
        midlet = MIDletBridge.getCurrentMIDlet();
        game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        waitFor(() -> frame() > 2);
    }

    /** Starts the game and answers the sound prompt with OK and the logo with a key. */
    static void toMainMenu() throws Exception {
        start();
        waitFor(() -> screen() == 15);
        press(OK);
        waitFor(() -> (Integer) get("fadeElapsed") > 25);
        press(KEY5);
        waitFor(() -> screen() == 2);
    }

    static int screen() throws Exception {
        return (Integer) get("screenState");
    }

    static long frame() throws Exception {
        return (Long) get("frameCounter");
    }

    static Object canvas() throws Exception {
        return field(null, midlet.getClass(), "mainDisplayable");
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void press(int key) throws Exception {
        hold(key, 2);
    }

    static void hold(int key, int frames) throws Exception {
        display().keyPressed(key);
        frames(frames);
        display().keyReleased(key);
        frames(2);
    }

    /** Waits until the game has painted n more frames. */
    static void frames(int n) throws Exception {
        long target = frame() + n;
        waitFor(() -> frame() >= target);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /** A static of GameCanvas. */
    static Object get(String name) throws Exception {
        return field(null, game, name);
    }

    static void set(String name, Object value) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A field of a game object, such as a Sprite. */
    static Object of(Object target, String name) throws Exception {
        return field(target, target.getClass(), name);
    }

    static void put(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static Object field(Object target, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Runs a static method of GameCanvas that takes no arguments. */
    static Object call(String name) throws Exception {
        Method m = game.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(null);
    }
}
