import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Test helper: starts the built MIDlet suite in MicroEmulator as the host does, presses keys and
 * reads the game's fields through the MIDlet class loader.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    // GameCanvas states
    static final int TITLE = 2, MENU = 3, HELP = 6, CREDITS = 7, PLAYING = 9, PAUSED = 11, LOADING = 16, QUIT = 19;

    final MIDlet midlet;
    final Displayable canvas;
    /** The host's platformRequest and notifyDestroyed calls, as "name:argument". */
    final List<String> hostCalls = new ArrayList<>();

    private Game(MIDlet midlet, Displayable canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Starts a new game with empty record stores and waits for its first screen. */
    static Game start() {
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", "memory",
                "target/shadowbane.jar"});
        waitFor(() -> display() != null && display().getCurrent() != null
                && display().getCurrent().getClass().getName().equals("GameCanvas"), 10000);
        Game game = new Game(MIDletBridge.getCurrentMIDlet(), display().getCurrent());
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Game.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest") || method.getName().equals("notifyDestroyed")) {
                        game.hostCalls.add(method.getName() + ":" + (args[0] instanceof String ? args[0] : ""));
                    }
                    return method.invoke(host, args);
                }));
        return game;
    }

    /** Starts a game and goes on to the main menu. */
    static Game menu() {
        return start().toMenu();
    }

    Game toMenu() {
        key('1');
        waitState(TITLE, 15000);
        key('5');
        waitState(MENU, 2000);
        return this;
    }

    /** Writes a save through the game's SaveStore. */
    void save(String name, byte[] data) throws Exception {
        type("SaveStore").getMethod("write", String.class, byte[].class, int.class, int.class)
                .invoke(null, name, data, 0, data.length);
    }

    /** Moves the main menu to the entry with this label and presses 5 on it. */
    void choose(String label) {
        while (!label.equals(((String[]) get(canvas, "menuItems"))[(int) get(canvas, "menuIndex")])) {
            key('8');
            sleep(150);
        }
        key('5');
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses a key for two frames, waits for the game to take it, then releases it. */
    void key(int code) {
        hold(code, 120);
        waitFor(() -> (int) get("GameCanvas", "keyCode") == 4095, 1000);
        sleep(60);
    }

    void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    void hold(int code, int millis) {
        display().keyPressed(code);
        sleep(millis);
        if (display() != null) {
            display().keyReleased(code);
        }
    }

    int state() {
        return (int) get(canvas, "state");
    }

    void waitState(int state, int millis) {
        waitFor(() -> state() == state, millis);
    }

    /** The MapScene the canvas holds. */
    Object scene() {
        return get(canvas, "game");
    }

    Class<?> type(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    Object get(String type, String field) {
        return read(type(type), null, field);
    }

    void set(String type, String field, Object value) {
        try {
            field(type(type), field).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Object target, String field) {
        return read(target.getClass(), target, field);
    }

    static void set(Object target, String field, Object value) {
        try {
            field(target.getClass(), field).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object read(Class<?> type, Object target, String field) {
        try {
            return field(type, field).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * The track of Music.pak that the game's player holds while it plays, or -1. The bytes the game
     * handed to the player must equal that track's slice of the archive.
     */
    int playingTrack() throws Exception {
        Player player = (Player) get("MusicPlayer", "player");
        if (player == null || player.getState() != Player.STARTED) {
            return -1;
        }
        int note = firstNote((Sequence) get(player, "sequence"));
        byte[] pak = Files.readAllBytes(Paths.get("target/classes/Music.pak"));
        int count = ((pak[0] & 0xff) << 8) | (pak[1] & 0xff);
        int data = 2 + 4 * count;
        for (int t = 0; t < count - 1; t++) {
            int from = data + readInt(pak, 2 + 4 * t);
            byte[] slice = Arrays.copyOfRange(pak, from, data + readInt(pak, 6 + 4 * t));
            if (firstNote(MidiSystem.getSequence(new java.io.ByteArrayInputStream(slice))) == note) {
                byte[] handed = ((byte[][]) get("MusicPlayer", "trackData"))[t];
                if (!Arrays.equals(slice, handed)) {
                    throw new AssertionError("track " + t + " differs from its slice of the archive");
                }
                return t;
            }
        }
        throw new AssertionError("the player holds no track of the archive");
    }

    /** Waits up to two seconds for the player to hold this track (-1: none playing). */
    void waitTrack(int track) throws Exception {
        long end = System.currentTimeMillis() + 2000;
        int playing;
        while ((playing = playingTrack()) != track && System.currentTimeMillis() < end) {
            sleep(20);
        }
        if (playing != track) {
            throw new AssertionError("expected track " + track + " but was " + playing);
        }
    }

    private static int readInt(byte[] b, int at) {
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    private static int firstNote(Sequence sequence) {
        for (int i = 0; i < sequence.getTracks()[0].size(); i++) {
            if (sequence.getTracks()[0].get(i).getMessage() instanceof ShortMessage m && m.getCommand() == ShortMessage.NOTE_ON) {
                return m.getData1();
            }
        }
        return -1;
    }

    /** Ends the game's loop, which ends the MIDlet. */
    void close() {
        set(canvas, "running", false);
        sleep(200);
    }

    static void waitFor(BooleanSupplier condition, int millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
