import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * Test helper: starts the built MIDlet suite in MicroEmulator as the host does, presses keys and
 * reads the game's fields through the MIDlet class loader.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT1 = -6, SOFT2 = -7;
    // GameCanvas states
    static final int TITLE = 2, MENU = 3, HELP = 6, CREDITS = 7, PLAYING = 9, PAUSED = 11, LOADING = 16, QUIT = 19;

    final MIDlet midlet;
    final Displayable canvas;
    /** The host's platformRequest and notifyDestroyed calls, as "name:argument". */
    final List<String> hostCalls = new ArrayList<>();
    /** The game's loop, the one thread that runs GameCanvas.run. */
    final Thread loop;

    private Game(MIDlet midlet, Displayable canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        waitFor(() -> loops().length == 1, 5000);
        loop = loops()[0];
    }

    static Thread[] loops() {
        return Thread.getAllStackTraces().entrySet().stream().filter(e -> Arrays.stream(e.getValue())
                .anyMatch(f -> f.getClassName().equals("GameCanvas") && f.getMethodName().equals("run")))
                .map(Map.Entry::getKey).toArray(Thread[]::new);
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

    /**
     * From the main menu, starts the game through this entry and waits for the map, where no random
     * battle will start.
     */
    Game play(String entry) {
        choose(entry);
        waitState(PLAYING, 8000);
        return calm();
    }

    /** Stops random battles on this map. */
    Game calm() {
        fix(scene(), "random", 198);
        return this;
    }

    /** Writes Level.SAV and continues from it. */
    Game playLevel(int level) throws Exception {
        save("Level.SAV", new byte[] {0, 0, 0, (byte) level});
        return toMenu().play("Продолжить");
    }

    /** Presses 5 until the open dialogue ends. */
    void skipDialogue() {
        for (int i = 0; i < 200 && (boolean) get("DialogState", "open"); i++) {
            key('5');
        }
        assertFalse((boolean) get("DialogState", "open"));
    }

    /** Replaces the random numbers of a scene's field with fixed values, the last one repeated. */
    static void fix(Object owner, String field, int... values) {
        set(owner, field, new Random() {
            int next;

            public int nextInt() {
                return values[Math.min(next++, values.length - 1)];
            }
        });
    }

    /** The player's SceneData. */
    Object hero() {
        return get(scene(), "player");
    }

    int heroX() {
        return (int) get(hero(), "x");
    }

    int heroY() {
        return (int) get(hero(), "y");
    }

    /**
     * Walks the hero, as a player does, to within 20 px of (x, y): a breadth-first search over his
     * steps on the map's flags and NPC tiles, then each run of equal steps with its key held.
     */
    void walkTo(int x, int y) {
        byte[][] flags = (byte[][]) get(scene(), "flags");
        Object[] npcs = (Object[]) get(scene(), "npcs");
        Object[] events = (Object[]) get(scene(), "events");
        int cols = flags[0].length, rows = flags.length;
        int[][] steps = {{4, -2, UP}, {-4, 2, DOWN}, {-4, -2, LEFT}, {4, 2, RIGHT}};
        Map<Long, long[]> from = new HashMap<>();
        ArrayDeque<long[]> queue = new ArrayDeque<>();
        long[] start = {heroX(), heroY(), 0};
        from.put(start[0] << 32 | start[1], null);
        queue.add(start);
        long[] at = null;
        while (!queue.isEmpty()) {
            long[] p = queue.poll();
            if (Math.abs(p[0] - x) <= 20 && Math.abs(p[1] - y) <= 20) {
                at = p;
                break;
            }
            for (int[] step : steps) {
                int nx = Math.min(Math.max((int) p[0] + step[0], 0), cols * 16 - 1);
                int ny = Math.min(Math.max((int) p[1] + step[1], 16), rows * 8 - 1);
                boolean free = (flags[ny >> 3][nx >> 4] & 1) == 0;
                for (Object npc : npcs) {
                    free &= npc == null || (int) get(npc, "x") >> 4 != nx >> 4 || (int) get(npc, "y") >> 3 != ny >> 3;
                }
                for (int e = 0; events != null && e < events.length; e++) {
                    int ex = (int) get(events[e], "x"), ey = (int) get(events[e], "y");
                    free &= ex == x && ey == y || Math.abs(nx - ex) > 20 || Math.abs(ny - ey) > 20;
                }
                long key = (long) nx << 32 | ny;
                if (free && !from.containsKey(key)) {
                    from.put(key, p);
                    queue.add(new long[] {nx, ny, step[2]});
                }
            }
        }
        assertNotNull("no way to " + x + "," + y, at);
        ArrayDeque<long[]> path = new ArrayDeque<>();
        for (long[] p = at; from.get(p[0] << 32 | p[1]) != null; p = from.get(p[0] << 32 | p[1])) {
            path.push(p);
        }
        while (!path.isEmpty()) {
            long[] last = path.poll();
            while (!path.isEmpty() && path.peek()[2] == last[2]) {
                last = path.poll();
            }
            run((int) last[2], (int) last[0], (int) last[1]);
            if (sceneState() != 0 || (boolean) get("DialogState", "open")) {
                return;
            }
        }
    }

    /** Reads a save through the game's SaveStore. */
    byte[] load(String name) throws Exception {
        return (byte[]) type("SaveStore").getMethod("read", String.class).invoke(null, name);
    }

    int sceneState() {
        return (int) get(scene(), "state");
    }

    /** Holds a direction key until the hero stands at (x, y), or the map gives way to another screen. */
    void run(int key, int x, int y) {
        display().keyPressed(key);
        waitFor(() -> heroX() == x && heroY() == y || sceneState() != 0 || (boolean) get("DialogState", "open"), 20000);
        display().keyReleased(key);
        sleep(60);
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

    /**
     * Presses a key between two frames, holds it for a frame or until the game takes it (at most
     * 150 ms), releases it and waits for the frame to end.
     */
    void key(int code) {
        idle();
        display().keyPressed(code);
        long end = System.currentTimeMillis() + 150;
        sleep(60);
        while ((int) get("GameCanvas", "keyCode") != 4095 && System.currentTimeMillis() < end) {
            sleep(5);
        }
        if (display() != null) {
            display().keyReleased(code);
        }
        sleep(20);
        idle();
    }

    /** Waits until the game's loop sleeps between two frames, or the game has ended. */
    void idle() {
        waitFor(() -> !loop.isAlive() || hostCalls.contains("notifyDestroyed:") || Arrays.stream(loop.getStackTrace()).limit(3)
                .anyMatch(f -> f.getMethodName().equals("sleep")), 5000);
    }

    void hold(int code, int millis) {
        display().keyPressed(code);
        sleep(millis);
        display().keyReleased(code);
    }

    void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    int state() {
        return (int) get(canvas, "state");
    }

    void waitState(int state, int millis) {
        try {
            waitFor(() -> state() == state, millis);
        } catch (AssertionError e) {
            throw new AssertionError("state " + state() + " instead of " + state + ", errors: " + get("GameCanvas", "errorLog"));
        }
    }

    /** The MapScene the canvas holds. */
    Object scene() {
        return get(canvas, "scene");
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
        byte[][] tracks = tracks();
        for (int t = 0; t < tracks.length; t++) {
            if (firstNote(MidiSystem.getSequence(new java.io.ByteArrayInputStream(tracks[t]))) == note) {
                byte[] handed = ((byte[][]) get("MusicPlayer", "trackData"))[t];
                if (!Arrays.equals(tracks[t], handed)) {
                    throw new AssertionError("track " + t + " differs from its slice of the archive");
                }
                return t;
            }
        }
        throw new AssertionError("the player holds no track of the archive");
    }

    private static byte[][] tracks;

    /** The tracks of Music.pak, each its slice of the archive, read once. */
    private static byte[][] tracks() throws Exception {
        if (tracks == null) {
            byte[] pak = Files.readAllBytes(Paths.get("target/classes/Music.pak"));
            int count = ((pak[0] & 0xff) << 8) | (pak[1] & 0xff);
            int data = 2 + 4 * count;
            tracks = new byte[count - 1][];
            for (int t = 0; t < tracks.length; t++) {
                tracks[t] = Arrays.copyOfRange(pak, data + readInt(pak, 2 + 4 * t), data + readInt(pak, 6 + 4 * t));
            }
        }
        return tracks;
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
        // a loop that outlived its MIDlet waits in serviceRepaints for good
        loop.interrupt();
        try {
            loop.join(5000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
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
