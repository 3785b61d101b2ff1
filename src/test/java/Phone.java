/*
 * Test helper: starts GTSMIDlet in MicroEmulator headless, in this JVM, with the stand-in key
 * layout, and plays it as the phone does: key codes go through the emulator's display to the
 * current screen. The emulator loads the game with its own class loader (as on the phone, so the
 * game finds its resources), so game state is read by reflection.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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
        waitFor(() -> (Integer) get("barElapsed") > 25);
        press(KEY5);
        waitFor(() -> screen() == 2);
    }

    /** Opens an entry of the main menu. */
    static void choose(int entry) throws Exception {
        if (screen() != 2) throw new AssertionError("not on the main menu: " + screen());
        while ((Integer) get("menuIndex") != entry) press(DOWN);
        display().keyPressed(SELECT);
        Thread.sleep(20);
        display().keyReleased(SELECT);
        Thread.sleep(300);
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

    /** A tap, released within a frame: the game sees it for exactly one frame. */
    static void press(int key) throws Exception {
        display().keyPressed(key);
        Thread.sleep(20);
        display().keyReleased(key);
        frames(3);
    }

    static void hold(int key, int frames) throws Exception {
        display().keyPressed(key);
        frames(frames);
        display().keyReleased(key);
        frames(2);
    }

    static void key(int code) throws Exception {
        Phone.display().keyPressed(code);
        Thread.sleep(250);
        Phone.display().keyReleased(code);
        Thread.sleep(100);
    }

    /**
     * Presses a key of a ScoreCanvas screen until it has its effect. ScoreCanvas's loop clears the key after each paint,
     * so a press that lands just as a paint ends is lost, on the phone as here.
     */
    static void key(int code, Callable<Boolean> effect) throws Exception {
        for (int i = 0; i < 4; i++) {
            key(code);
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                if (effect.call()) return;
                Thread.sleep(20);
            }
        }
        throw new AssertionError("key " + code + " had no effect");
    }

    /** Waits until the game has painted n more frames. */
    static void frames(int n) throws Exception {
        long target = frame() + n;
        waitFor(() -> frame() >= target);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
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

    /**
     * Places the player in the middle of a tile, with the camera on it, as a walk would leave
     * them; the next step detects the zone.
     */
    static void place(int row, int col) throws Exception {
        Object player = get("playerSprite");
        put(player, "x", col * 16 + 8);
        put(player, "y", row * 16 + 8);
        set("cameraX", Math.max(0, Math.min(col * 16 - 80, (Integer) get("mapWidth") - 176)));
        set("cameraY", Math.max(0, Math.min(row * 16 - 80, (Integer) get("mapHeight") - 179)));
    }

    static Object unit(int index) throws Exception {
        return ((Object[]) get("units"))[index];
    }

    /** The units of a zone: side 0 allies, 1 hostiles. */
    static byte[] zoneUnits(int zone, int side) throws Exception {
        return ((byte[][][]) get("zoneUnitIndex"))[zone][side];
    }

    /** Record 1 of the save: map, total, bullets, kills, allies lost, retries. */
    static int[] savedCounters() throws Exception {
        RecordStore store = RecordStore.openRecordStore("CS5GameDB", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        int[] values = new int[6];
        for (int i = 0; i < 6; i++) values[i] = in.readInt();
        store.closeRecordStore();
        return values;
    }

    /** Record 2 of the save: the zone flags. */
    static boolean[] savedZones() throws Exception {
        RecordStore store = RecordStore.openRecordStore("CS5GameDB", false);
        byte[] data = store.getRecord(2);
        store.closeRecordStore();
        boolean[] flags = new boolean[data[0]];
        for (int i = 0; i < flags.length; i++) flags[i] = data[i + 1] != 0;
        return flags;
    }

    /** Runs a static method of GameCanvas that takes no arguments or only ints. */
    static Object call(String name, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        Method m = game.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, values);
    }

    /** Runs a method of a game object that takes no arguments. */
    static Object call(Object target, String name) throws Exception {
        return target.getClass().getMethod(name).invoke(target);
    }
}
