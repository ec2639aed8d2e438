import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;

/**
 * The game on MicroEmulator's headless phone, played through its keys. The game's classes live in
 * MicroEmulator's class loader, so their state is read by reflection. Record stores are files
 * under user.home (set by the build), so a second start finds what the first one saved.
 */
final class Phone {
    /**
     * MicroEmulator's key codes for the game keys. Digits are pressed as their characters, such as
     * '9'.
     */
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    private final DisplayAccess display;
    private final Object canvas;
    // Shared by every start in one JVM: a later start's frames are reported to the first start's display.
    private static volatile int frames;

    private Phone() throws Exception {
        // --rms file keeps record stores as files, so they outlive a stop. The last argument names
        // the MIDlet.
        Headless.main(new String[] {"--rms", "file", "--logCallLocation", "false", "GameMIDlet"});
        // The display component is reachable only through a private field, so reflection opens it.
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        ((NoUiDisplayComponent) ((EmulatorContext) context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent())
                .addDisplayRepaintListener(image -> frames++);
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Displayable current = null;
        // Polls up to 500 times at 10 ms, about 5 s, for the game's canvas. After that it keeps
        // whatever was current.
        for (int i = 0; i < 500 && ((current = display.getCurrent()) == null || !current.getClass().getName().equals("GameCanvas")); i++) {
            Thread.sleep(10);
        }
        canvas = current;
        // Ten times the phone's speed: the game waits 5 ms between frames instead of 50.
        set("frameDelay", 5L);
    }

    /** Starts the game; a new phone has no saved data. */
    static Phone start(boolean newPhone) throws Exception {
        if (newPhone) {
            // Deleting MicroEmulator's folder drops every saved record store.
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        return new Phone();
    }

    /**
     * Depth first, because a folder can be deleted only once it is empty. A plain file has no
     * children.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /** Ends the game as its exit does, and waits until it has, so that it ends no later game. */
    void stop() throws Exception {
        set("exitRequested", true);
        // Up to 500 polls of 2 ms for the MIDlet to clear its instance, then 50 ms more before
        // anything else starts.
        for (int i = 0; i < 500 && !ended(); i++) {
            Thread.sleep(2);
        }
        Thread.sleep(50);
    }

    /**
     * Counts repaints, not time. It gives up after 500 polls of 2 ms, about 1 s, so a game that
     * stops drawing does not hang the test.
     */
    void waitFrames(int count) throws InterruptedException {
        int until = frames + count;
        for (int i = 0; i < 500 && frames < until; i++) {
            Thread.sleep(2);
        }
    }

    /** Presses and releases a key, then lets the game see it. */
    Phone press(int... keys) throws Exception {
        for (int key : keys) {
            // A frame before and two frames after each edge, so the game's loop sees the press and
            // the release on different frames.
            waitFrames(1);
            display.keyPressed(key);
            waitFrames(2);
            display.keyReleased(key);
            waitFrames(2);
        }
        return this;
    }

    int state() throws Exception {
        return ((Integer) get("currentState")).intValue();
    }

    /** Waits, up to timeout frames, until the game is in the given state. */
    boolean reaches(int state, int timeout) throws Exception {
        // timeout counts frames. The check after the loop catches a state reached on the last
        // frame.
        for (int i = 0; i < timeout; i++) {
            if (state() == state) {
                return true;
            }
            waitFrames(1);
        }
        return state() == state;
    }

    /** A dotted path of fields from the canvas, such as "playerFighter.opponent.health". */
    Object get(String path) throws Exception {
        Object owner = canvas;
        for (String name : path.split("\\.")) {
            // getDeclaredField finds only fields declared on the owner's own class, not inherited
            // ones.
            Field field = field(owner.getClass(), name);
            owner = field.get(Modifier.isStatic(field.getModifiers()) ? null : owner);
        }
        return owner;
    }

    int getInt(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    void set(String path, Object value) throws Exception {
        // With no dot, the field is on the canvas. Otherwise the last name is set on the object
        // the rest of the path leads to.
        int dot = path.lastIndexOf('.');
        Object owner = dot < 0 ? canvas : get(path.substring(0, dot));
        Field field = field(owner.getClass(), path.substring(dot + 1));
        field.set(Modifier.isStatic(field.getModifiers()) ? null : owner, value);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Calls one of the canvas's own methods by name. */
    Object call(String name, Object... args) throws Exception {
        for (Method method : canvas.getClass().getDeclaredMethods()) {
            // Matched by name and argument count only, so the first such overload wins. Primitive
            // arguments arrive boxed, and invoke unboxes them.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The game's own class of that name, as MicroEmulator loaded it. */
    Class<?> gameClass(String name) throws Exception {
        // The canvas's loader, not the test's, so this is the same class object the game uses.
        return Class.forName(name, true, canvas.getClass().getClassLoader());
    }

    /** The test's own call to the billing stand-in: from now on charges answer as given. */
    void billingAnswers(boolean paid) throws Exception {
        Method answer = gameClass("Billing").getDeclaredMethod("answerPaid", boolean.class);
        answer.setAccessible(true);
        answer.invoke(null, paid);
    }

    /** Whether the purchase item in that field is paid, as the game asks it. */
    boolean paid(String item) throws Exception {
        Object purchase = get(item);
        Method isPaid = purchase.getClass().getMethod("isPaid");
        return ((Boolean) isPaid.invoke(purchase)).booleanValue();
    }

    /** Whether the game's MIDlet has ended itself. */
    boolean ended() throws Exception {
        // The game counts as ended once GameMIDlet.instance is null.
        return gameClass("GameMIDlet").getField("instance").get(null) == null;
    }
}
