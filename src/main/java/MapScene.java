/*
 * Runs the walking-map part of the game: it reads a level's tile, object and flag layers from a
 * resource, places the player, NPCs and events for that level, and on each frame draws and handles
 * keys according to `state`. Drawing goes through a static wrap-around tile cache. `redrawView()`
 * paints only newly exposed edge tiles through `drawTiles()` and then blits the viewport, and
 * `drawSprites()` layers objects and characters row by row. A step in `handleKey()` is checked
 * against flag bit 0 and NPC tiles, then either calls `interact()` or rolls `maybeEncounter()`,
 * which hands control to `BattleScene`. `onBattleEnd()` feeds quest tallies back into
 * `completeLevel()` and `nextLevel()`. `createBuffer()`, `loadMap()`, `setAltLayer(false)` and
 * `setupLevel()` must all run before drawing, because `bufGraphics`, `drawTiles` and `player`
 * start out null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// MapScene — the Game Mode screen: renders levels, moves the hero, runs
// encounters, interactions, NPC dialogue, and save/load. GameCanvas calls into
// this class each frame (setState, render, handleKey, ...).
public final class MapScene {
    /**
     * One of the six constants below. `render()`, `handleKey()` and `updateCamera()` each switch
     * on it. Assigning it through `setState()` also raises `game.needsRedraw`, so the panel states
     * repaint their background once.
     */
    public int state;
    /**
     * The overworld is the walking map and the only state that moves the camera. Pause shows the
     * menu, quest shows the quest panel, battle hands drawing and keys to `BattleScene`, win waits
     * for select, and instructions shows the scrollable help.
     */
    public static final int OVERWORLD_STATE = 0;
    public static final int PAUSE_STATE = 1;
    public static final int QUEST_STATE = 2;
    public static final int BATTLE_STATE = 3;
    public static final int WIN_STATE = 4;
    public static final int INSTRUCTIONS_STATE = 5;

    // Level data: tile grid, draw layer, and the player position.
    // Size of the tile cache in tiles (tiles are 16x8 px).
    private static int tileCols = 16;
    /**
     * 16 columns of 16 px make a 256 px cache, and 42 rows of 8 px make 336 px. The viewport
     * touches at most 16 columns ((240 + 15) / 16) and 41 rows ((320 + 7) / 8), so every visible
     * tile has its own slot in the wrapped cache and no edge redraw overwrites a tile still on
     * screen.
     */
    private static int tileRows = 42; 
    /**
     * Main layer as read by `loadMap()`, indexed [row][col]. A value t > 0 picks tile t of the
     * tilesheet, and 0 leaves the cell black.
     */
    private byte[][] tiles;
    /**
     * Per-cell flags of the main layer. Bit 0 blocks movement in `handleKey()`, and bits 6 and 7
     * choose the draw transform in `drawTiles()`.
     */
    private byte[][] flags;
    /**
     * Alternate layer filled by `loadAltMap()`. Its size comes from that file's header and is
     * independent of `mapCols` and `mapRows`.
     */
    private byte[][] altTiles;
    private byte[][] altFlags;
    /**
     * Aliases of whichever layer `drawTiles()` paints from. Only `setAltLayer()` assigns them, so
     * they stay null until it has been called once.
     */
    private byte[][] drawTiles;
    private byte[][] drawFlags;
    /**
     * Sprite for each cell of the map's object layer, null where the layer holds 0.
     * `drawSprites()` draws them interleaved with the characters by row.
     */
    private Sprite[][] objects;
    /**
     * Map size in tiles from the file header. In pixels the map is `mapCols * 16` wide and
     * `mapRows * 8` tall, which bounds both player movement and the camera.
     */
    private int mapCols;
    private int mapRows;
    private int altCols;
    private int altRows;
    /**
     * Top-left pixel of the viewport in map coordinates. Only `updateCamera()` sets them, keeping
     * the player centred where the map allows.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Tilesheet 8 tiles wide with 16x8 px tiles. It is chosen by the tileset byte in the map file
     * and shared by the alternate layer.
     */
    private Image tileImage;
    /**
     * The player's `cells` are indexed [animState][facing]. animState 0 is standing and 1 is
     * walking, and facing runs from 0 to 3 in the order of the movement keys.
     */
    private SceneData player;
    /**
     * Entries may be set to null after a level's dialogue, and every loop over this array skips
     * null entries.
     */
    private SceneData[] npcs;
    /**
     * Stepping within an event's radius calls `interact()` instead of completing the step. Only
     * `setupLevel()` cases 3, 7 and 8 assign this array.
     */
    private SceneData[] events;

    // Steps since the last encounter roll, story progress of the level, and quest counters.
    private int stepCount;
    /**
     * 0 until the level intro has been shown, then 1. Level 8 moves it to 2 when its event is
     * touched. `render()` acts on these values once any dialogue closes, and the value is kept in
     * GameMode.SAV.
     */
    private int progress;
    /**
     * Ten quest tallies. `onBattleEnd()` picks the index for each level, and
     * `saveGame()`/`loadGame()` write and read all ten in index order.
     */
    private int[] counters = new int[10];

    private GameCanvas game;
    private BattleScene battle;
    /**
     * True while the return-to-main-menu question is shown. `drawMenu()` then draws only the
     * question, and `handleKey()` reads keys as a two-choice toggle.
     */
    private boolean confirming;
    /**
     * Index of the selected pause entry, kept in 1..4. Entry 0 is the title, so the cursor never
     * lands on it.
     */
    private int cursor = 1;
    /**
     * Holds the `Labels.pauseMenuItems` array itself, so rewriting entry 2 also changes that
     * shared array.
     */
    private String[] menuItems;
    private Random random = new Random();

    // Off-screen tile cache ("backbuffer"): scrolling redraws only the edge tiles
    // into this image, and render() blits it instead of drawing every tile per frame.
    // It is slightly larger than the 240x320 viewport and is used with wrap-around.
    private static int bufWidth, bufHeight;
    /**
     * Static, so one cache serves every `MapScene`. It lasts until `release()` clears it or
     * `createBuffer()` replaces it.
     */
    private static Image buffer;
    private static Graphics bufGraphics;
    // Buffer content is stale — full redraw on the next blit.
    private static boolean fullRedraw;
    // Tile range currently cached in `buffer`.
    private static int cachedCol0, cachedRow0, cachedCol1, cachedRow1;

    /**
     * One BattleScene is built per scene and reused by every `startStage()` call, both for random
     * encounters and for the level 8 stage.
     */
    public MapScene(GameCanvas game) {
        this.game = game;
        this.battle = new BattleScene(this);
    }

    // Drops the scene's data and the tile cache so they can be garbage collected.
    public final void release() {
        tiles = null;
        flags = null;
        altTiles = null;
        altFlags = null;
        drawTiles = null;
        drawFlags = null;
        objects = null;
        player = null;
        npcs = null;
        events = null;
        counters = null;
        battle = null;
        menuItems = null;
        // The cache fields are static, so this clears them for all scenes. `createBuffer()` has to
        // run again before the next redraw.
        buffer = null;
        bufGraphics = null;
        System.gc();
    }

    // Selects which tile layer the cache is drawn from and forces a full cache redraw.
    public final void setAltLayer(boolean alt) {
        // The alternate arrays exist only after `loadAltMap()`, so passing true before that leaves
        // `drawTiles` null.
        if (alt) {
            drawTiles = altTiles;
            drawFlags = altFlags;
        } else {
            drawTiles = tiles;
            drawFlags = flags;
        }
        // The cache still holds the other layer's pixels. Forcing a full repaint makes the next
        // `redrawView()` or `drawAltLayer()` fill it from the new arrays instead of reusing stale
        // slots.
        fullRedraw = true;
    }

    public final void setState(int state) {
        this.state = state;
        // The quest, instructions and pause renderers paint the map and frame behind their panel
        // only while this flag is set, so each state change repaints that backdrop exactly once.
        game.needsRedraw = true;
    }

    // Places the player (and any NPCs/events) at this level's starting position.
    public final void setupLevel() {
        // Each level case builds a new player at a fixed pixel position, with frames 6, 4, 2, 0 as
        // the standing row and 7, 5, 3, 1 as the walking row for facings 0..3. NPCs and events
        // fill only the cell for the facing they keep. With radius 20, select works when the
        // player is within 20 px on both axes.
        switch (game.level) {
            case 0 -> {
                // Level 0 starts the player at tile column 18, row 34 (296 / 16, 276 / 8). The NPC
                // at 264, 260 sits two rows up and two columns left, within its 20 px radius.
                player = new SceneData();
                player.x = 296; player.y = 276;
                player.cells = new Sprite[2][4];
                player.cells[0][0] = game.loader.getFrame(6); player.cells[0][1] = game.loader.getFrame(4); player.cells[0][2] = game.loader.getFrame(2); player.cells[0][3] = game.loader.getFrame(0);
                player.cells[1][0] = game.loader.getFrame(7); player.cells[1][1] = game.loader.getFrame(5); player.cells[1][2] = game.loader.getFrame(3); player.cells[1][3] = game.loader.getFrame(1);
                player.facing = 2;
                npcs = new SceneData[1];
                npcs[0] = new SceneData();
                npcs[0].x = 264; npcs[0].y = 260;
                npcs[0].cells = new Sprite[2][4];
                npcs[0].cells[0][3] = game.loader.getFrame(8);
                npcs[0].labels = new String[][]{{"Чжан Цинсю: не будем проявлять!"}};
                npcs[0].facing = 3;
                npcs[0].radius = 20;
            }
            case 1 -> {
                player = new SceneData();
                player.x = 56; player.y = 92;
                player.cells = new Sprite[2][4];
                player.cells[0][0] = game.loader.getFrame(6); player.cells[0][1] = game.loader.getFrame(4); player.cells[0][2] = game.loader.getFrame(2); player.cells[0][3] = game.loader.getFrame(0);
                player.cells[1][0] = game.loader.getFrame(7); player.cells[1][1] = game.loader.getFrame(5); player.cells[1][2] = game.loader.getFrame(3); player.cells[1][3] = game.loader.getFrame(1);
                player.facing = 2;
                npcs = new SceneData[1];
                npcs[0] = new SceneData();
                npcs[0].x = 24; npcs[0].y = 76;
                npcs[0].cells = new Sprite[2][4];
                npcs[0].cells[0][3] = game.loader.getFrame(8);
                npcs[0].labels = new String[][]{{"Чжан Цинсю: Халтурим? Иди выполняй работу!"}};
                npcs[0].facing = 3;
                npcs[0].radius = 20;
            }
            case 2 -> {
                player = new SceneData();
                player.x = 56; player.y = 68;
                player.cells = new Sprite[2][4];
                player.cells[0][0] = game.loader.getFrame(6); player.cells[0][1] = game.loader.getFrame(4); player.cells[0][2] = game.loader.getFrame(2); player.cells[0][3] = game.loader.getFrame(0);
                player.cells[1][0] = game.loader.getFrame(7); player.cells[1][1] = game.loader.getFrame(5); player.cells[1][2] = game.loader.getFrame(3); player.cells[1][3] = game.loader.getFrame(1);
                player.facing = 2;
                npcs = new SceneData[1];
                npcs[0] = new SceneData();
                npcs[0].x = 24; npcs[0].y = 52;
                npcs[0].cells = new Sprite[2][4];
                npcs[0].cells[0][3] = game.loader.getFrame(8);
                npcs[0].labels = new String[][]{{"Чжан Цинсю: не забудьте Будьте внимательны!"}};
                npcs[0].facing = 3;
                npcs[0].radius = 20;
            }
            case 3 -> {
                player = new SceneData();
                player.x = 264; player.y = 380;
                player.cells = new Sprite[2][4];
                player.cells[0][0] = game.loader.getFrame(6); player.cells[0][1] = game.loader.getFrame(4); player.cells[0][2] = game.loader.getFrame(2); player.cells[0][3] = game.loader.getFrame(0);
                player.cells[1][0] = game.loader.getFrame(7); player.cells[1][1] = game.loader.getFrame(5); player.cells[1][2] = game.loader.getFrame(3); player.cells[1][3] = game.loader.getFrame(1);
                player.facing = 2;
                npcs = new SceneData[1];
                npcs[0] = new SceneData();
                npcs[0].x = 232; npcs[0].y = 372;
                npcs[0].cells = new Sprite[2][4];
                npcs[0].cells[0][3] = game.loader.getFrame(8);
                npcs[0].labels = new String[][]{{"Чжан Цинсю: не будем искать её!"}};
                npcs[0].facing = 3;
                npcs[0].radius = 20;
                // This level's single event is touched by walking into its square, and
                // `interact()` then completes the level for any event index.
                events = new SceneData[1];
                events[0] = new SceneData();
                events[0].x = 168; events[0].y = 52;
                events[0].cells = new Sprite[2][4];
                events[0].cells[0][3] = game.loader.getFrame(9);
                events[0].facing = 3;
                events[0].radius = 20;
            }
            case 4 -> {
                player = new SceneData();
                player.x = 72; player.y = 60;
                player.cells = new Sprite[2][4];
                player.cells[0][0] = game.loader.getFrame(6); player.cells[0][1] = game.loader.getFrame(4); player.cells[0][2] = game.loader.getFrame(2); player.cells[0][3] = game.loader.getFrame(0);
                player.cells[1][0] = game.loader.getFrame(7); player.cells[1][1] = game.loader.getFrame(5); player.cells[1][2] = game.loader.getFrame(3); player.cells[1][3] = game.loader.getFrame(1);
                player.facing = 2;
                npcs = new SceneData[1];
                npcs[0] = new SceneData();
                npcs[0].x = 40; npcs[0].y = 44;
                npcs[0].cells = new Sprite[2][4];
                npcs[0].cells[0][3] = game.loader.getFrame(9);
                npcs[0].labels = new String[][]{{"Чжан Лин: Ли поторопись!!"}};
                npcs[0].facing = 3;
                npcs[0].radius = 20;
            }
            case 5 -> {
                player = new SceneData();
                player.x = 88; player.y = 76;
                player.cells = new Sprite[2][4];
                player.cells[0][0] = game.loader.getFrame(6); player.cells[0][1] = game.loader.getFrame(4); player.cells[0][2] = game.loader.getFrame(2); player.cells[0][3] = game.loader.getFrame(0);
                player.cells[1][0] = game.loader.getFrame(7); player.cells[1][1] = game.loader.getFrame(5); player.cells[1][2] = game.loader.getFrame(3); player.cells[1][3] = game.loader.getFrame(1);
                player.facing = 2;
                npcs = new SceneData[2];
                npcs[0] = new SceneData();
                npcs[0].x = 40; npcs[0].y = 60;
                npcs[0].cells = new Sprite[2][4];
                npcs[0].cells[0][3] = game.loader.getFrame(9);
                npcs[0].labels = new String[][]{{"Чжан Лин: тест спокойствие!"}};
                npcs[0].facing = 3;
                npcs[0].radius = 20;
                // The second NPC has no dialogue lines. It is set to null once the intro dialogue
                // reports hidden, or at once when a saved game skips the intro.
                npcs[1] = new SceneData();
                npcs[1].x = 72; npcs[1].y = 52;
                npcs[1].cells = new Sprite[2][4];
                npcs[1].cells[0][1] = game.loader.getFrame(37);
                npcs[1].facing = 1;
            }
            case 6 -> {
                player = new SceneData();
                player.x = 312; player.y = 276;
                player.cells = new Sprite[2][4];
                player.cells[0][0] = game.loader.getFrame(6); player.cells[0][1] = game.loader.getFrame(4); player.cells[0][2] = game.loader.getFrame(2); player.cells[0][3] = game.loader.getFrame(0);
                player.cells[1][0] = game.loader.getFrame(7); player.cells[1][1] = game.loader.getFrame(5); player.cells[1][2] = game.loader.getFrame(3); player.cells[1][3] = game.loader.getFrame(1);
                player.facing = 2;
                npcs = new SceneData[2];
                npcs[0] = new SceneData();
                npcs[0].x = 280; npcs[0].y = 260;
                npcs[0].cells = new Sprite[2][4];
                npcs[0].cells[0][3] = game.loader.getFrame(8);
                npcs[0].facing = 3;
                npcs[1] = new SceneData();
                npcs[1].x = 264; npcs[1].y = 268;
                npcs[1].cells = new Sprite[2][4];
                npcs[1].cells[0][3] = game.loader.getFrame(9);
                npcs[1].facing = 3;
            }
            case 7 -> {
                player = new SceneData();
                player.x = 120; player.y = 60;
                player.cells = new Sprite[2][4];
                player.cells[0][0] = game.loader.getFrame(6); player.cells[0][1] = game.loader.getFrame(4); player.cells[0][2] = game.loader.getFrame(2); player.cells[0][3] = game.loader.getFrame(0);
                player.cells[1][0] = game.loader.getFrame(7); player.cells[1][1] = game.loader.getFrame(5); player.cells[1][2] = game.loader.getFrame(3); player.cells[1][3] = game.loader.getFrame(1);
                player.facing = 2;
                npcs = new SceneData[1];
                npcs[0] = new SceneData();
                npcs[0].x = 88; npcs[0].y = 44;
                npcs[0].cells = new Sprite[2][4];
                npcs[0].cells[0][3] = game.loader.getFrame(9);
                npcs[0].labels = new String[][]{{"Чжан Лин: расследование!"}};
                npcs[0].facing = 3;
                npcs[0].radius = 20;
                // On level 7, kind 0 at the far end of the cave completes the level, while kind 1
                // only opens its two-line dialogue and lets play continue.
                events = new SceneData[2];
                events[0] = new SceneData();
                events[0].x = 488; events[0].y = 348;
                events[0].cells = new Sprite[2][4];
                events[0].cells[0][1] = game.loader.getFrame(37);
                events[0].facing = 1;
                events[0].radius = 20;
                events[0].kind = 0;
                events[1] = new SceneData();
                events[1].x = 152; events[1].y = 348;
                events[1].cells = new Sprite[2][4];
                events[1].cells[0][1] = game.loader.getFrame(15);
                events[1].labels = new String[][]{{"Разбойники: вызов, вызов", "Ли Xifan: почему здесь спят?"}};
                events[1].facing = 1;
                events[1].radius = 20;
                events[1].kind = 1;
            }
            case 8 -> {
                player = new SceneData();
                player.x = 472; player.y = 364;
                player.cells = new Sprite[2][4];
                player.cells[0][0] = game.loader.getFrame(6); player.cells[0][1] = game.loader.getFrame(4); player.cells[0][2] = game.loader.getFrame(2); player.cells[0][3] = game.loader.getFrame(0);
                player.cells[1][0] = game.loader.getFrame(7); player.cells[1][1] = game.loader.getFrame(5); player.cells[1][2] = game.loader.getFrame(3); player.cells[1][3] = game.loader.getFrame(1);
                // Facing 0 is the up-right pose, the one the up key sets, so the player starts
                // turned toward the NPC just above at 472, 348.
                player.facing = 0;
                npcs = new SceneData[2];
                npcs[0] = new SceneData();
                npcs[0].x = 472; npcs[0].y = 348;
                npcs[0].cells = new Sprite[2][4];
                npcs[0].cells[0][3] = game.loader.getFrame(9);
                npcs[0].labels = new String[][]{{"Чжан Лин: Вот все странно!"}};
                npcs[0].facing = 3;
                npcs[0].radius = 20;
                npcs[1] = new SceneData();
                npcs[1].x = 504; npcs[1].y = 356;
                npcs[1].cells = new Sprite[2][4];
                npcs[1].cells[0][1] = game.loader.getFrame(37);
                npcs[1].facing = 1;
                // This event has no kind set, because level 8's branch in `interact()` ignores
                // kind. Touching it opens the dialogue and sets progress to 2, and `render()` then
                // starts the stage battle.
                events = new SceneData[1];
                events[0] = new SceneData();
                events[0].x = 152; events[0].y = 348;
                events[0].cells = new Sprite[2][4];
                events[0].cells[0][1] = game.loader.getFrame(15);
                events[0].labels = new String[][]{{"Разбойники: парни смотрите жертва пришла к нам сама!", "Разбойники: Так заберем же его жизнь!"}};
                events[0].facing = 1;
                events[0].radius = 20;
            }
            // Level 9 sets up no events and gives neither NPC dialogue lines or a radius. The
            // level ends through `render()` once the intro closes with progress 1.
            case 9 -> {
                player = new SceneData();
                player.x = 120; player.y = 364;
                player.cells = new Sprite[2][4];
                player.cells[0][0] = game.loader.getFrame(6); player.cells[0][1] = game.loader.getFrame(4); player.cells[0][2] = game.loader.getFrame(2); player.cells[0][3] = game.loader.getFrame(0);
                player.cells[1][0] = game.loader.getFrame(7); player.cells[1][1] = game.loader.getFrame(5); player.cells[1][2] = game.loader.getFrame(3); player.cells[1][3] = game.loader.getFrame(1);
                player.facing = 0;
                npcs = new SceneData[2];
                npcs[0] = new SceneData();
                npcs[0].x = 120; npcs[0].y = 348;
                npcs[0].cells = new Sprite[2][4];
                npcs[0].cells[0][3] = game.loader.getFrame(9);
                npcs[0].facing = 3;
                npcs[1] = new SceneData();
                npcs[1].x = 168; npcs[1].y = 356;
                npcs[1].cells = new Sprite[2][4];
                npcs[1].cells[0][1] = game.loader.getFrame(37);
                npcs[1].facing = 1;
            }
            // Levels past 9 create nothing, so `player` and `npcs` keep whatever they held before.
            default -> {}
        }
    }

    // Shows this level's intro dialogue once (progress == 0), then marks it seen.
    public final void showLevelIntro() {
        // Assigned directly instead of through `setState()`, so `needsRedraw` is untouched. The
        // overworld renderer redraws every frame anyway.
        state = OVERWORLD_STATE;
        // A saved game restored by `loadGame()` brings back progress 1 or 2, so resuming a level
        // skips its intro.
        if (progress == 0) {
            // The dialogue is opened before its text is set. `render()` then draws only the
            // dialogue, and `handleKey()` only advances it, until it is closed.
            DialogState.setOpen(true);
            String[] text = null;
            switch (game.level) {
                case 0 -> text = new String[]{"<大竹峰>",
                    "Ли Xifan: где я?",
                    "Чжан Цинсю: это Вуданк Тяньчжу пик. Это место можно назвать землей магов!",
                    "Li Xifan: и что от меня здесь требуется?",
                    "Чжан Цинсю: от тебя? только - сила, упорство и выдержка! но прежде я должен научить тебя разным навыкам. Надеюсь я в тебе не ошибусь. И да зови меня просто мастер, а я тебя буду звать ученик. ",
                    "Ли Xifan: Но готов ли я? У меня нет никакого обмундирования! Но мастер я не помню своего настоящего имени! Спасибо вам что заботились обо мне пока я был без сознания. Но все таки?",
                    "Чжан Цинсю: Вот надень эту экипировку. На первое время ее достаточно! Потом буду давать тебе мечи и магические способности. А теперь посмотрим каков ты в бою! Принеси мне 3 травинки сумашедшей травы.",
                    "Чжан Цинсю: Потом может даже научу тебя навыкам что знаю сам.",
                    "Чжан Цинсю: перед началом битвы ты можешь убрать ненужные карты т.е заменить их на новые",
                    "Чжан Цинсю: Когда враг выбирает карту ввиде щита ты можешь выбрать карту сердца и тем самым восстановишь себе немного сердец.",
                    "Чжан Цинсю: ученик я рассказал тебе секреты борьбы теперь выполни мои задания!"};
                case 1 -> text = new String[]{"<山路>",
                    "Чжан Цинсю: Даже не ожидал что ты так быстро справишься! Ты самый лучший мой ученик!",
                    "Ли Xifan: мастер да вы преувеличиваете! Я такой же как все!",
                    "Чжан Цинсю: Ты не просто мой ученик. В тебе течет кровь твоего отца Xifan. Твой отец был великолепным магом. Я знал его лично. Ну да ладно хватит о прошлом! Вот держи ты получаешь навык  - удар магии"
            , "<得到万仞剑>"
            , "Ли Xifan: Спасибо, мастер!"
            , "Чжан Цинсю: это твоя первая карта магии пользуйся ее разумно!."
            , "Чжан Цинсю: Вот следующий урок мальчик мой. Ты должен мне принести  5 крыльев жуков. Надеюсь справишься."
            , "Чжан Цинсю: надо бы научить тебя еще некоторым секретам боя."
            , "Чжан Цинсю: Карта щита может отражать магические атаки врагов, не забудь дождаться ее использования."
            , "Чжан Цинсю: Приступай к заданию!"};
                case 2 -> text = new String[]{"<大竹峰>",
                    "Чжан Цинсю: Ты опять хорошо поработал! Теперь двинемся на запад.",
                    "Ли Xifan: Спасибо, мастер!",
                    "Чжан Цинсю: твой следующий урок будет сложным и никак все остальные.",
                    "Чжан Цинсю: Магия это зверь которого мы должны приручить - так говорил мне мой учитель. Я убил множество злых духов в обличии зверей теперь ты.  ",
                    "Чжан Цинсю: Иди и убей мне 5шт. сумашедшей травы и 6шт. сумашедших жуков."};
                case 3 -> text = new String[]{"<山路>",
                    "Чжан Цинсю: Ну, вот мы и на западе. Надеюсь здесь этих сумашедших существ нет.",
                    "Ли Xifan: Да уж ,еле от них отбились!",
                    "Чжан Цинсю: Теперь твой бамбуковый меч может наносить урон магией духа и накладывать чару - головокружение с шансом 50%",
                    "Ли Xifan: Бамбуковый меч? Он был у меня сломан. Спасибо что починили его мастер!",
                    "Чжан Цинсю:  Прими же меч и магию сын мой!",
                    "Чжан Цинсю: Ты выполнил не которые мои уроки с больим успехом, теперь учить тебя будет моя дочь.",
                    "Чжан Цинсю: Двигайся вдоль дороги и найдешь ее!"};
                case 4 -> text = new String[]{"<后山>",
                    "Чжан Лин: Вы ученик моего отца - Ли Xifan?",
                    "Ли Xifan: Все верно. Он мне сказал что вы меня обучите",
                    "Чжан Лин: Значит мой отец научил вас магии? А как вы считаете вы сможете пользоваться магией и дальше? Не испугаетесь этих ужасных демонов на территории нашего Shadowbane?",
                    "Ли Xifan: Я считаю магия учит нас простых смертных! Благодаря ей у нас есть силы бороться с этим вечным адом на земле. Поэтому я до конца своих дней буду применять магические способности.",
                    "Чжан Лин: Вот как?! Значит сможешь выполнить мои задания. Ты должен стать опытным магом.",
                    "Li Xifan: уж поверьте я все сделаю отлично! Ведь я стал сильнее.",
                    "Чжан Лин: Ну тогда начнем!.",
                    "Чжан Лин: Принеси мне 6 кабаньих ног. Будь осторожен!"};
                case 5 -> text = new String[]{"<后山>",
                    "Чжан Лин: кто вы такая? Почему мы на горе Вуданк?",
                    "Ли Xifan: Лин что случилось?",
                    "Тайна Женщины: вам не узнать кто я! А ты  ли не сын великого Xifan?",
                    "Ли Xifan: Девушка как вы догадались?",
                    "Тайна женщины: Мы поговорим потом без этой девчонки. А хотя нет, скажу..",
                    "Тайна женщины:  А ты красив  Xifan. Как и говорили легенды. Пророчество сбудется!! Я приду за тобой позже Xifan",
                    "%李西凡：姑，姑娘，你，你是？我还不知道你的名字呢！",
                    "Чжан Лин:  Ли будь осторожен! От этой девушки веет магией зла. Я не могу даже объяснить кто она такая. Но это сущее зло!",
                    "Чжан Лин: Надо уходить отсюда, но прежде сдай мне тест.",
                    "Ли Xifan:  тест?",
                    "Чжан Лин: Да ,тест. Принеси мне 8 яиц сороконожки.  Сороконожки обитают в низу холма. Я жду!"};
                case 6 -> text = new String[]{"<大竹峰>",
                    "Ли Xifan: Мастер, ты вернулся!",
                    "Чжан Цинсю: Ах! Снова приветствую тебя друг мой! Лин он выполнил твое задание?",
                    "Чжан Лин: Да, папа. Ли Xifan развивается очень быстро!!",
                    "Чжан Цинсю: Ну тогда ты получаешь награду! Это ледяной меч. Его магия это удар льда способный заморозить врага.",
                    "Ли Xifan: Ледяной меч? Я слышал об этом мече. Люди в деревне Такихаши говорили что его выковал мой отец когда был молод. И вот он теперь мой.",
                    "Чжан Цинсю: Твой отец отдал его мне перед смертью, и сказал чтобы ты его получил когда станешь более подготовленным. Теперь это так.",
                    "Ли Xifan: Спасибо, мастер. Ведь этот меч последнее что оставил мне отец.",
                    "Чжан Лин: Теперь ты должен сразиться с другими врагами. ",
                    "Чжан Цинсю: Люди одной банды разбойников собрались в горной пещере демона Fox. Тебе надо проникнуть в пещеру и расследовать что там происходит"};
                case 7 -> text = new String[]{"<山洞>",
                    "Чжан Лин: Это пещера демона Фокс Хилл, тут так темно!",
                    "Ли Xifan: Я раньше никогда не убивал людей! Может можно решить все мирно?",
                    "Чжан Лин: Ли опомнись! Они безжалостные убийцы! Их ждет смерть лишь от твоих рук.."};
                case 8 -> text = new String[]{"<山洞>",
                    "Ли Xifan: девушка, вы хотите получить душу демона Фокс Хилла?",
                    "Тайна женщины: Опять ты Ли Xifan?",
                    "Чжан Лин: от этой девушки еще сильнее веет магией тьмы. Кто же ты?",
                    "Тайна женщины: глупцы я хочу поговорить с вами!",
                    "Тайна женщины: увидев Гонгцхы сегодня, вы действительно получите большое удовольствие! Аргх!",
                    "Ли Xifan: Кто, это? Да что тут вообще происходит!!! ",
                    "Тайна женщины: мы сново встретимся через 10 лет когда ты ослабнешь я приду за тобой! Пророчество сбудется! ",
                    "Ли Xifan: Ответь мне кто ты и назови свое имя или я убью тебя на этом месте!",
                    "Тайна женщины: А какая тебе разница? Прощай Ли Xifan. А-ха-хах!",
                    "%<得到赤霄剑>"
                    , "<战斗中可以获得火系魔法的牌>"
                    , "Чжан Лин: Ли Приготовься услышать самое худшее это некромантка Таномару ее нужно убить или она заберет твою душу! Это очень серьезно"
                    , "Чжан Лин: Продолжай расследовать пещеру! Я догоню тебя Ли."};
                case 9 -> text = new String[]{"<山洞>",
                    "Где то за пещерой: пусть бог отпустит ваши грехи, и да покойтесь с миром!",
                    "Чжан Лин: Разбойники мертвы? Теперь жители могут спать спокойно!",
                    "Чжан Лин: Я разузнала у отца про эту некромантку! Она в возрасте 16 или 17 лет девушка в Голубое платье. Пока на этом все.",
                    "Чжан Лин: Нам надо найти самого главного демона. Это всего лишь его пешки.",
                    "Где-то далеко: Разбойников убили? Народ эти твари мертвы!!",
                    "Ли Xifan: Люди радуются их смерти. Как приятно что хоть кто-то будет жить спокойно!",
                    "Где-то далеко: Ура, в честь героя ура, ура, ура!!!  Продолжение истории во второй части игры! Ждем вторую",
                    "<《魔剑传奇》第一部结束>",
                    "<敬请期待第二部>"};
                default -> {}
            };
            DialogState.start(text);
            // On levels 6 and 9, progress 1 with no open dialogue makes `render()` end the level.
            // So on those levels closing the intro is what finishes the level.
            progress = 1;
        } else {
            switch (game.level) {
                // Without the intro, the second NPC on levels 5 and 8 is removed straight away.
                // This matches the state that `render()` leaves after the intro's dialogue reports
                // hidden.
                case 5, 8 -> npcs[1] = null;
            }
        }
    }

    // Loads the level's map data file and its tilesheet image.
    public final void loadMap() {
        // Layout as read: 8 skipped bytes, the int columns and rows, 9 skipped bytes, the tileset
        // byte, 12 skipped bytes, then one byte per cell row by row. Three blocks follow, each an
        // int length and, if nonzero, 4 bytes, a method byte, the data and 4 trailing bytes, or
        // else 8 bytes. The blocks are objects, an unused layer, and flags.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + Labels.levelKeys[game.level] + ".map"));
        try {
            in.skipBytes(8);
            mapCols = in.readInt();
            mapRows = in.readInt();
            in.skipBytes(8);
            tiles = new byte[mapRows][mapCols];
            flags = new byte[mapRows][mapCols];
            objects = new Sprite[mapRows][mapCols];
            in.skipBytes(1);
            int tilesetId = in.read();
            // The tileset byte n selects resource /t<n>.png, which becomes the sheet for both this
            // layer and any alternate layer loaded later.
            tileImage = Image.createImage("/t" + tilesetId + ".png");
            in.skipBytes(4);
            in.skipBytes(8);
            for (int r = 0; r < mapRows; r++) {
                for (int c = 0; c < mapCols; c++) {
                    // `read()` gives 0..255, and the cast stores values above 127 as negative
                    // bytes. `drawTiles()` masks them back with `& 0xFF`.
                    tiles[r][c] = (byte) in.read();
                }
            }
            in.skipBytes(4);
            // The length counts the method byte plus the data, which is why `remaining` starts one
            // lower.
            int compressedLen = in.readInt();
            if (compressedLen > 0) {
                int remaining = compressedLen - 1;
                in.skipBytes(4);
                int method = in.readByte();
                switch (method) {
                    // Method 0 is a full grid with one byte per cell, read row by row. Value b
                    // loads loader frame b - 1, and 0 leaves the cell empty.
                    case 0 -> {
                        for (int r = 0; r < mapRows; r++) {
                            for (int c = 0; c < mapCols; c++) {
                                int b = in.read();
                                if (b > 0) {
                                    objects[r][c] = game.loader.getFrame(b - 1);
                                }
                            }
                        }
                    }
                    // Method 1 gives (sprite, position) byte pairs, with position = row * mapCols
                    // + col. For example, with mapCols 30, position 65 is row 2, col 5. One byte
                    // only reaches cell indices below 256.
                    case 1 -> {
                        while (remaining > 0) {
                            int sprite = in.read();
                            int pos = in.read();
                            int pr = pos / mapCols;
                            int pc = pos % mapCols;
                            objects[pr][pc] = game.loader.getFrame(sprite - 1);
                            remaining -= 2;
                        }
                    }
                    // Method 2 widens the position to a big-endian unsigned short. For example,
                    // with mapCols 40, position 700 is row 17, col 20.
                    case 2 -> {
                        while (remaining > 0) {
                            int sprite = in.read();
                            int pos = in.readUnsignedShort();
                            int pr = pos / mapCols;
                            int pc = pos % mapCols;
                            objects[pr][pc] = game.loader.getFrame(sprite - 1);
                            remaining -= 3;
                        }
                    }
                }
                in.skipBytes(4);
            } else {
                in.skipBytes(8);
            }
            // The second block is never stored. It is stepped over by its size: two bytes per cell
            // for method 0, or the counted length for methods 1 and 2.
            compressedLen = in.readInt();
            if (compressedLen > 0) {
                int remaining = compressedLen - 1;
                in.skipBytes(4);
                int method = in.readByte();
                switch (method) {
                    case 0 -> in.skip(mapRows * mapCols << 1);
                    case 1, 2 -> in.skip(remaining);
                }
                in.skipBytes(4);
            } else {
                in.skipBytes(8);
            }
            // Flags use the same three encodings as the object layer, but store the raw value
            // instead of a frame number.
            compressedLen = in.readInt();
            if (compressedLen > 0) {
                int remaining = compressedLen - 1;
                in.skipBytes(4);
                int method = in.readByte();
                switch (method) {
                    case 0 -> {
                        for (int r = 0; r < mapRows; r++) {
                            for (int c = 0; c < mapCols; c++) {
                                flags[r][c] = (byte) in.read();
                            }
                        }
                    }
                    case 1 -> {
                        while (remaining > 0) {
                            int val = in.read();
                            int pos = in.read();
                            int pr = pos / mapCols;
                            int pc = pos % mapCols;
                            flags[pr][pc] = (byte) val;
                            remaining -= 2;
                        }
                    }
                    case 2 -> {
                        while (remaining > 0) {
                            int val = in.read();
                            int pos = in.readUnsignedShort();
                            int pr = pos / mapCols;
                            int pc = pos % mapCols;
                            flags[pr][pc] = (byte) val;
                            remaining -= 3;
                        }
                    }
                }
                // This block has no else branch, because nothing is read after it and the stream
                // is closed next.
                in.skipBytes(4);
            }
            in.close();
        } catch (IOException e) {
        }
    }

    // Loads an alternate map layer from the given resource; same file layout as loadMap().
    public final void loadAltMap(String path) {
        // The 6 bytes skipped after the header include the tileset number: the alternate layer
        // uses the tileImage loaded by loadMap(). Its object layer is skipped at one byte per cell.
        // altCols must stay within 16 and altRows within 42 for drawAltLayer() to show it from
        // the unwrapped cache.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        try {
            in.skipBytes(8);
            altCols = in.readInt();
            altRows = in.readInt();
            in.skipBytes(8);
            // The arrays are sized from this file's own header, so the alternate layer can differ
            // from the main map in size.
            altTiles = new byte[altRows][altCols];
            altFlags = new byte[altRows][altCols];
            in.skipBytes(6);
            in.skipBytes(8);
            for (int r = 0; r < altRows; r++) {
                for (int c = 0; c < altCols; c++) {
                    altTiles[r][c] = (byte) in.read();
                }
            }
            in.skipBytes(4);
            int compressedLen = in.readInt();
            if (compressedLen > 0) {
                int remaining = compressedLen - 1;
                in.skipBytes(4);
                int method = in.readByte();
                switch (method) {
                    // The object block is skipped whatever its method. A method-0 block is one
                    // byte per cell, matching the full-grid form in `loadMap()`.
                    case 0 -> in.skip(altRows * altCols);
                    case 1, 2 -> in.skip(remaining);
                }
                in.skipBytes(4);
            } else {
                in.skipBytes(8);
            }
            compressedLen = in.readInt();
            if (compressedLen > 0) {
                int remaining = compressedLen - 1;
                in.skipBytes(4);
                int method = in.readByte();
                switch (method) {
                    // The unused middle layer is stepped over exactly as in `loadMap()`, two bytes
                    // per cell for method 0.
                    case 0 -> in.skip(altRows * altCols << 1);
                    case 1, 2 -> in.skip(remaining);
                }
                in.skipBytes(4);
            } else {
                in.skipBytes(8);
            }
            // Only the flags are kept from this layer, so `drawTiles()` can still apply the mirror
            // and rotate bits to alternate tiles.
            compressedLen = in.readInt();
            if (compressedLen > 0) {
                int remaining = compressedLen - 1;
                in.skipBytes(4);
                int method = in.readByte();
                switch (method) {
                    case 0 -> {
                        for (int r = 0; r < altRows; r++) {
                            for (int c = 0; c < altCols; c++) {
                                altFlags[r][c] = (byte) in.read();
                            }
                        }
                    }
                    case 1 -> {
                        while (remaining > 0) {
                            int val = in.read();
                            int pos = in.read();
                            int pr = pos / altCols;
                            int pc = pos % altCols;
                            altFlags[pr][pc] = (byte) val;
                            remaining -= 2;
                        }
                    }
                    case 2 -> {
                        while (remaining > 0) {
                            int val = in.read();
                            int pos = in.readUnsignedShort();
                            int pr = pos / altCols;
                            int pc = pos % altCols;
                            altFlags[pr][pc] = (byte) val;
                            remaining -= 3;
                        }
                    }
                }
                in.skipBytes(4);
            }
            in.close();
        } catch (IOException e) {
        }
    }

    // Allocates the off-screen tile cache (tileCols x tileRows tiles).
    public static void createBuffer() {
        // 16 << 4 = 256 px wide and 42 << 3 = 336 px tall. This is 16 px beyond the 240x320
        // viewport on each axis, enough for the one extra column or row an unaligned camera
        // exposes.
        bufWidth = tileCols << 4;
        bufHeight = tileRows << 3;
        buffer = Image.createImage(bufWidth, bufHeight);
        bufGraphics = buffer.getGraphics();
        // A new image has none of the map in it, so the first `redrawView()` or `drawAltLayer()`
        // paints a full range.
        fullRedraw = true;
    }

    // Ensures the backbuffer covers the viewport at camera (x, y). After a reset it
    // redraws every visible tile; otherwise it redraws only the newly-exposed
    // edge strip of tiles. Either way it then blits the viewport (split into 1-4
    // rectangles for wrap-around) from buffer onto the screen.
    private void redrawView(int x, int y) {
        // These give the tile range the viewport touches. For example, x = 100 gives col0 = 6 and
        // col1 = 339 >> 4 = 21, which is 16 columns. y = 4 gives row0 = 0 and row1 = 323 >> 3 =
        // 40, which is 41 rows.
        int col0 = x >> 4;
        int row0 = y >> 3;
        int col1 = (x + 240 - 1) >> 4;
        int row1 = (y + 320 - 1) >> 3;

        if (fullRedraw) {
            // Cache is stale — populate the entire viewport range.
            fullRedraw = false;
            drawTiles(col0, row0, col1, row1);
            // Records which tiles the cache now holds, so later frames can compare against it and
            // paint only the difference.
            cachedCol0 = col0; cachedRow0 = row0; cachedCol1 = col1; cachedRow1 = row1;
        } else {
            // Redraw only the edge tiles that the camera exposed on each axis.
            if (cachedCol0 != col0 || cachedCol1 != col1) {
                int c0, c1;
                // Moving right, cached cols 6..21 become 7..22, so only col 22 is drawn. Moving
                // left to 5..20 draws only col 5. A jump wider than the cache still ends correct,
                // because columns are drawn in order and the last write to each wrapped slot
                // belongs to the new view.
                if (cachedCol0 < col0 || cachedCol1 < col1) { c0 = cachedCol1 + 1; c1 = col1; }
                else                                        { c0 = col0;           c1 = cachedCol0 - 1; }
                // This uses the new row range, so rows that appeared in the same frame get their
                // new columns here. The row step below fills in the rest of those rows.
                drawTiles(c0, row0, c1, row1);
                cachedCol0 = col0; cachedCol1 = col1;
            }
            if (cachedRow0 != row0 || cachedRow1 != row1) {
                int r0, r1;
                // Same rule vertically. For example, cached rows 0..40 with y moving from 4 to 12
                // become 1..41, so only row 41 is drawn.
                if (cachedRow0 < row0 || cachedRow1 < row1) { r0 = cachedRow1 + 1; r1 = row1; }
                else                                        { r0 = row0;           r1 = cachedRow0 - 1; }
                // Uses the already-updated column range, so a diagonal move fills the corner tile
                // that both strips expose.
                drawTiles(col0, r0, col1, r1);
                cachedRow0 = row0; cachedRow1 = row1;
            }
        }

        // Blit the viewport, splitting into 1-4 rectangles when it wraps on either axis.
        int srcX0 = x % bufWidth;
        int srcY0 = y % bufHeight;
        int srcX1 = (x + 240) % bufWidth;
        int srcY1 = (y + 320) % bufHeight;
        // For example, x = 300 gives srcX0 = 44 and srcX1 = 540 % 256 = 28, which wraps. The strip
        // 44..255 (212 px) goes to screen x 0, and the strip 0..27 goes to screen x 212.
        if (srcX1 > srcX0) {
            if (srcY1 > srcY0) {
                blitBuffer(srcX0, srcY0, 240, 320, 0, 0);
            } else {
                blitBuffer(srcX0, srcY0, 240, 320 - srcY1, 0, 0);
                blitBuffer(srcX0, 0, 240, srcY1, 0, 320 - srcY1);
            }
        } else {
            if (srcY1 > srcY0) {
                blitBuffer(srcX0, srcY0, 240 - srcX1, 320, 0, 0);
                blitBuffer(0, srcY0, srcX1, 320, 240 - srcX1, 0);
            } else {
                // When both axes wrap, the four corners of the cache are placed crosswise. The
                // cache's bottom-right piece becomes the screen's top-left, and so on.
                int w1 = 240 - srcX1, h1 = 320 - srcY1;
                blitBuffer(srcX0, srcY0, w1, h1, 0, 0);
                blitBuffer(srcX0, 0, w1, srcY1, 0, 320 - srcY1);
                blitBuffer(0, srcY0, srcX1, h1, 240 - srcX1, 0);
                blitBuffer(0, 0, srcX1, srcY1, 240 - srcX1, 320 - srcY1);
            }
        }
    }

    // Draws the given tile range into the backbuffer, wrapping around its edges.
    private void drawTiles(int col0, int row0, int col1, int row1) {
        // The starting slot is found by position modulo cache size, so any map column or row lands
        // in a fixed slot whatever the scroll history.
        int py = (row0 << 3) % bufHeight;
        int startCellX = (col0 << 4) % bufWidth;
        // Each cell is cleared to black first, so transparent tile pixels and tile 0 never show
        // what an earlier tile left in that slot.
        bufGraphics.setColor(0);
        for (int row = row0; row <= row1; row++) {
            int px = startCellX;
            for (int col = col0; col <= col1; col++) {
                int tile = drawTiles[row][col] & 0xFF;
                int tileFlag = drawFlags[row][col] & 0xFF;
                // The clip limits the following draw to this one cell. This lets the untransformed
                // path draw the whole sheet offset, with only the wanted tile showing.
                bufGraphics.setClip(px, py, 16, 8);
                bufGraphics.fillRect(px, py, 16, 8);
                if (tile != 0) {
                    // For example, tile 11 is at sheet column 10 % 8 = 2 and row 10 >> 3 = 1, so
                    // its source pixel is (32, 8).
                    int srcCol = (tile - 1) % 8;
                    int srcRow = (tile - 1) >> 3;
                    int sx = srcCol << 4;
                    int sy = srcRow << 3;
                    // The two top flag bits select the drawRegion transform.
                    int mirror;
                    // Both bits give MIDP transform 1, mirror plus rotate 180, which is a vertical
                    // flip. Bit 7 alone gives 2, a mirror (horizontal flip), and bit 6 alone gives
                    // 3, rotate 180.
                    if ((tileFlag & 0xC0) == 0xC0) {
                        mirror = 1;
                    } else if ((tileFlag & 0x80) != 0) {
                        mirror = 2;
                    } else if ((tileFlag & 0x40) != 0) {
                        mirror = 3;
                    } else {
                        mirror = 0;
                    }
                    if (mirror == 0) {
                        // The sheet is shifted so that pixel (sx, sy) lands on (px, py), and the
                        // cell clip hides everything else.
                        bufGraphics.drawImage(tileImage, px - sx, py - sy, 0);
                    } else {
                        bufGraphics.drawRegion(tileImage, sx, sy, 16, 8, mirror, px, py, 0);
                    }
                }
                px += 16;
                // Wraps to the slot where the next map column lives. It runs on every step,
                // because the range may start near the cache's right edge.
                if (px >= bufWidth) px -= bufWidth;
            }
            py += 8;
            if (py >= bufHeight) py -= bufHeight;
        }
    }

    // Blits a rectangle from the backbuffer onto the real canvas at the given position.
    private static void blitBuffer(int srcX, int srcY, int w, int h, int dstX, int dstY) {
        // This clip stays set on GameCanvas.graphics, so anything drawn afterwards is clipped until the
        // clip is reset.
        GameCanvas.graphics.setClip(dstX, dstY, w, h);
        // The offset places cache pixel (srcX, srcY) at screen point (dstX, dstY), and the clip
        // cuts the draw down to the w x h rectangle.
        GameCanvas.graphics.drawImage(buffer, dstX - srcX, dstY - srcY, 0);
    }

    // Draws the alternate layer from the backbuffer at (32, 100). The first call after a
    // reset only fills the cache and draws nothing.
    public final void drawAltLayer() {
        if (fullRedraw) {
            fullRedraw = false;
            // The layer is painted unwrapped from slot (0, 0). It must be no larger than the cache
            // for every cell to get its own slot.
            drawTiles(0, 0, altCols - 1, altRows - 1);
            return;
        }
        // Clips to the layer's pixel size so the rest of the cache, which may hold stale map
        // tiles, stays hidden.
        GameCanvas.graphics.setClip(32, 100, altCols << 4, altRows << 3);
        GameCanvas.graphics.drawImage(buffer, 32, 100, 0);
    }

    // Draws the visible objects, NPCs/events and the player in depth order.
    private void drawSprites() {
        // Rows and columns start one before the camera's tile, clamped at 0, and end 10 rows and 2
        // columns past the cache size, clamped to the map.
        int startRow = (cameraY >> 3) - 1;
        if (startRow < 0) {
            startRow = 0;
        }
        int startCol = (cameraX >> 4) - 1;
        if (startCol < 0) {
            startCol = 0;
        }
        int endRow = startRow + tileRows + 10;
        if (endRow > mapRows) {
            endRow = mapRows;
        }
        int endCol = startCol + tileCols + 2;
        if (endCol > mapCols) {
            endCol = mapCols;
        }
        // Screen x of the first drawn column. It is negative whenever the camera sits part-way
        // into that column.
        int baseX = (startCol << 4) - cameraX;
        int limitX = (endCol << 4) - cameraX;
        int px = baseX;
        // Objects in a row are drawn at that row's bottom edge: (startRow + 1) * 8, relative to
        // the camera.
        int py = ((startRow + 1) << 3) - cameraY;
        for (int row = startRow; row < endRow; row++) {
            for (int col = startCol; col < endCol; col++) {
                if (objects[row][col] != null) {
                    objects[row][col].draw(GameCanvas.graphics, px, py, 0);
                }
                px += 16;
                // After the last column px reaches `limitX` exactly, so this resets it to the
                // first column for the next row.
                if (px >= limitX) {
                    px = baseX;
                }
            }
            py += 8;
            if (npcs != null) {
                for (int n = 0; n < npcs.length; n++) {
                    // A character on tile row R is drawn after the objects of row R - 1 and before
                    // those of row R. Later rows then overlap it, which gives depth. For example,
                    // an NPC at y = 260 (row 32) is drawn in the pass for row 31.
                    if (npcs[n] != null && npcs[n].y >> 3 == row + 1) {
                        npcs[n].cells[npcs[n].animState][npcs[n].facing].draw(GameCanvas.graphics, npcs[n].x - cameraX, npcs[n].y - cameraY, 0);
                    }
                }
            }
            if (events != null) {
                for (int e = 0; e < events.length; e++) {
                    if (events[e] != null && events[e].y >> 3 == row + 1) {
                        events[e].cells[events[e].animState][events[e].facing].draw(GameCanvas.graphics, events[e].x - cameraX, events[e].y - cameraY, 0);
                    }
                }
            }
            // The player is drawn after the NPCs and events of the same row, so he appears on top
            // of them.
            if (player.y >> 3 == row + 1) {
                player.cells[player.animState][player.facing].draw(GameCanvas.graphics, player.x - cameraX, player.y - cameraY, 0);
                // The animation advances only on frames where the player is drawn, once per render
                // of an overworld, win, quest or pause backdrop.
                player.cells[player.animState][player.facing].nextFrame();
            }
        }
    }

    /**
     * Returns the first event whose position is within its radius on both axes, a square and not a
     * circle. For example, radius 20 at (152, 348) with the player at (170, 340) gives dx 18 and
     * dy 8, a hit.
     */
    private int findNearbyEvent() {
        if (events == null) {
            return -1;
        }
        for (int e = 0; e < events.length; e++) {
            if (events[e] != null && Math.abs(player.x - events[e].x) <= events[e].radius && Math.abs(player.y - events[e].y) <= events[e].radius) {
                return e;
            }
        }
        return -1;
    }

    /**
     * Takes a tile column and row, not pixels. Each NPC occupies only the one tile under its
     * position, and that tile blocks movement.
     */
    private int findNpcAt(int x, int y) {
        if (npcs == null) {
            return -1;
        }
        for (int n = 0; n < npcs.length; n++) {
            if (npcs[n] != null && npcs[n].x >> 4 == x && npcs[n].y >> 3 == y) {
                return n;
            }
        }
        return -1;
    }

    // Per-frame draw — delegates to the current state's renderer.
    public final void render() {
        System.out.println("state : " + state);
        switch (state) {
            case QUEST_STATE -> {
                // The map and checker frame behind the panel are painted only on the first frame
                // after `setState()`. After that only the panel and its text are refreshed.
                if (game.needsRedraw) {
                    game.needsRedraw = false;
                    redrawView(cameraX, cameraY);
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    drawSprites();
                    game.drawCheckerFrame(0, 20, 40, 200, 240);
                }
                game.drawPanel(20, 40, 200, 240, false);
                // Two three-line dividers at y 88..90 and 188..190 split the panel into a title
                // band, the quest text and a tally line.
                GameCanvas.graphics.setColor(145, 137, 137);
                GameCanvas.graphics.drawLine(18, 89, 222, 89);
                GameCanvas.graphics.setColor(55, 0, 43);
                GameCanvas.graphics.drawLine(20, 88, 220, 88);
                GameCanvas.graphics.drawLine(20, 90, 220, 90);
                GameCanvas.graphics.setColor(145, 137, 137);
                GameCanvas.graphics.drawLine(18, 189, 222, 189);
                GameCanvas.graphics.setColor(55, 0, 43);
                GameCanvas.graphics.drawLine(20, 188, 220, 188);
                GameCanvas.graphics.drawLine(20, 190, 220, 190);
                GameCanvas.graphics.setColor(0xC8AA55);
                TextRenderer.setFont(TextRenderer.SMALL_FONT, 1);
                // The title is centred in the 50 px band starting at y 40: 40 + ((50 - h) >> 1).
                // With font height 14 that is y 58.
                TextRenderer.drawOutlinedText(GameCanvas.graphics, "Текущий квест", 120, 40 + (50 - TextRenderer.getFontHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                String quest = Labels.hintTexts[game.level];
                if (quest != null) {
                    TextRenderer.drawWrappedText(GameCanvas.graphics, quest, 25, 90, 190, Graphics.TOP | Graphics.LEFT);
                }
                // Each tally reads the counter index that `onBattleEnd()` increases on that level.
                // Levels 3 and 6..9 have no tally line.
                switch (game.level) {
                    case 0 ->
                        TextRenderer.drawWrappedText(GameCanvas.graphics, "Убито x" + counters[1], 25, 190, 190, Graphics.TOP | Graphics.LEFT);
                    case 1 ->
                        TextRenderer.drawWrappedText(GameCanvas.graphics, "Собрано x" + counters[2], 25, 190, 190, Graphics.TOP | Graphics.LEFT);
                    case 2 ->
                        TextRenderer.drawWrappedText(GameCanvas.graphics, "Убито травы x" + counters[3] + '\n' + "Убито жуков x" + counters[4], 25, 190, 190, Graphics.TOP | Graphics.LEFT);
                    case 4 ->
                        TextRenderer.drawWrappedText(GameCanvas.graphics, "Собрано x" + counters[5], 25, 190, 190, Graphics.TOP | Graphics.LEFT);
                    case 5 ->
                        TextRenderer.drawWrappedText(GameCanvas.graphics, "Собрано x" + counters[6], 25, 190, 190, Graphics.TOP | Graphics.LEFT);
                }
                GameCanvas.graphics.setColor(0x73E1FF);
                game.drawTriangle(4, 230, 310, 0);
            }
            case INSTRUCTIONS_STATE -> {
                if (game.needsRedraw) {
                    game.needsRedraw = false;
                    game.drawCheckerFrame(0, 20, 40, 200, 240);
                }
                game.drawPanel(20, 40, 200, 240, false);
                GameCanvas.graphics.setColor(0xC8AA55);
                game.drawTriangle(3, 120, 270, 1);
                game.drawTriangle(3, 120, 275, 0);
                TextRenderer.setFont(TextRenderer.SMALL_FONT, 2);
                TextRenderer.drawOutlinedText(GameCanvas.graphics, "Справка", 120, 40, Graphics.TOP | Graphics.HCENTER);
                // The help text is clipped to the 200x200 area at y 65. Scrolling only changes
                // `game.helpY`, so lines moved outside the area are hidden.
                GameCanvas.graphics.setClip(20, 65, 200, 200);
                TextRenderer.drawWrappedText(GameCanvas.graphics, "Кнопки 2,8,6,4 ходить. \nСредняя кнопка или 5 выбор. \nЛевый софт просмотр квестов.  \nПравый софт пауза.", 20, game.helpY, 200, Graphics.TOP | Graphics.LEFT);
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                GameCanvas.graphics.setColor(0x73E1FF);
                game.drawTriangle(4, 230, 310, 0);
            }
            case BATTLE_STATE -> {
                battle.render();
            }
            case PAUSE_STATE -> {
                drawMenu();
            }
            case WIN_STATE -> {
                // Redrawn every frame with the reward message on top, until select calls
                // `nextLevel()`. `completeLevel()` enters this state only when `rewardTexts` for
                // the level is non-null.
                redrawView(cameraX, cameraY);
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                drawSprites();
                game.showMessage("Квест завершен" + Labels.rewardTexts[game.level]);
            }
            case OVERWORLD_STATE -> {
                // Unlike the panel states, the overworld rebuilds the view on every frame. The
                // cache keeps this cheap.
                redrawView(cameraX, cameraY);
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                drawSprites();
                try {
                    // Restart the level theme at most once a minute.
                    if (System.currentTimeMillis() - lastPlayTime > 60000L && MusicPlayer.isStopped()) {
                        lastPlayTime = System.currentTimeMillis();
                        switch (game.level) {
                            case 0, 2, 6, 9 -> MusicPlayer.play(8, 1);
                            case 1, 3 -> MusicPlayer.play(3, 1);
                            case 4, 5 -> MusicPlayer.play(4, 1);
                            case 7, 8 -> MusicPlayer.play(6, 1);
                            default -> {}
                        }
                    }
                } catch (Throwable t) {
                    // Any failure while starting music is appended to `GameCanvas.errorLog` with
                    // the prefix "4-", and the frame goes on.
                    GameCanvas.errorLog = GameCanvas.errorLog + "4-" + t.toString();
                }
                // While isOpen() is true a dialogue is on screen. Only it is drawn, and
                // nothing below runs.
                if (DialogState.isOpen()) {
                    DialogState.draw();
                    if (DialogState.isHidden()) {
                        switch (game.level) {
                            // Once `DialogState` reports hidden, the second NPC on levels 5 and 8
                            // is removed. The flag is then cleared so this runs only once.
                            case 5, 8 -> npcs[1] = null;
                        }
                        DialogState.setHidden(false);
                    }
                    return;
                } else {
                    // These checks run on every frame with no dialogue open, so a level's progress
                    // value takes effect as soon as the dialogue that set it closes.
                    switch (game.level) {
                        case 6 -> {
                            if (progress == 1) {
                                completeLevel();
                            }
                        }
                        case 8 -> {
                            if (progress == 2) {
                                // Level 8 goes to 2 when its event is touched. After that event's
                                // dialogue the stage battle for index 9 starts, with music track 0
                                // looping.
                                setState(BATTLE_STATE);
                                battle.startStage(game.level + 1);
                                lastPlayTime = 0L;
                                MusicPlayer.play(0, -1);
                            }
                        }
                        case 9 -> {
                            if (progress == 1) {
                                // Level 9 has no quest. Closing its intro leaves Game Mode for the
                                // main-menu loading state, without going through `nextLevel()`.
                                game.setState(GameCanvas.LOADING_MENU);
                            }
                        }
                    }
                    GameCanvas.graphics.setColor(0x73E1FF);
                    game.drawTriangle(4, 230, 310, 0);
                    game.drawTriangle(4, 10, 310, 0);
                }
            }
            default -> {}
        }
    }

    // Time the level theme was last started; 0 lets it restart on the next overworld frame.
    long lastPlayTime;

    private void drawMenu() {
        // While the question is shown, the whole screen is cleared and the dialog redrawn every
        // frame, so no menu pieces show through.
        if (confirming) {
            game.clearScreen(0);
            game.showDialog("Вернуться в главное меню?");
            return;
        }
        if (game.needsRedraw) {
            game.needsRedraw = false;
            redrawView(cameraX, cameraY);
            GameCanvas.graphics.setClip(0, 0, 240, 320);
            drawSprites();
            // Drawn once over the map after a state change. The menu panel below is redrawn on top
            // every frame.
            game.drawCheckerFrame(0, 0, 0, 0, 0);
            GameCanvas.graphics.setClip(0, 0, 240, 320);
            GameCanvas.graphics.setColor(0x73E1FF);
            game.drawTriangle(4, 230, 310, 0);
        }
        // Centres the entries vertically: (320 - n * 20) >> 1. With 5 entries that is 110, giving
        // a 100 px panel starting at y 114.
        int panelY = 320 - (menuItems.length * 20) >> 1;
        int itemCount = menuItems.length;
        game.drawPanel(79, panelY + 4, 82, itemCount * 20, false);
        // The highlight bar sits 20 px per entry below the title, so cursor 1 highlights the first
        // entry after it.
        game.drawBar(79, panelY + 4 + cursor * 20, 82);
        TextRenderer.setFont(TextRenderer.SMALL_FONT, 2);
        GameCanvas.graphics.setColor(0xC8AA55);
        for (int i = 0; i < itemCount; i++) {
            if (i == 0) {
                TextRenderer.drawOutlinedText(GameCanvas.graphics, menuItems[0], 120, panelY + 4, Graphics.TOP | Graphics.HCENTER);
            } else {
                TextRenderer.drawText(GameCanvas.graphics, menuItems[i], 120, panelY + 4 + i * 20, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    public final void resetMenu() {
        // Cursor 1 is the first selectable entry, since entry 0 is the title.
        cursor = 1;
        confirming = false;
        menuItems = Labels.pauseMenuItems;
        if (MusicPlayer.enabled) {
            // Both sound labels are ten characters long, so the centred text keeps the same width
            // when toggled.
            menuItems[2] = "Звук: вкл ";
        } else {
            menuItems[2] = "Звук: выкл";
        }
    }

    // Per-frame key handler for Game Mode — runs the active state's keypad input.
    // Key codes: 1/'2' up, 2/'8' down, 3/'4' left, 4/'6' right, 5/'5' select,
    // 6 left soft key, 7 right soft key, '0' cheat; 4095 means no key.
    public final void handleKey() {
        switch (state) {
            case OVERWORLD_STATE -> {
                // While a dialogue is open, any key only advances it. The break leaves the outer
                // switch, so the key is cleared at the end of the method.
                if (DialogState.isOpen()) {
                    DialogState.advance();
                    break;
                }
                // Movement cases return without clearing `game.keyCode`. A held direction is
                // therefore seen again on the next call and keeps the player walking, while other
                // keys clear it so they act once.
                switch (game.keyCode) {
                    case 1: case Canvas.KEY_NUM2: {
                        // Player moves up-right (+x, -y) on screen = +col, -row in tile space
                        player.animState = 1;
                        player.facing = 0;
                        // Each press moves 4 px across and 2 px vertically, a quarter of a 16x8
                        // tile on each axis. The four movement keys cover the four diagonals, and
                        // facing records which one.
                        player.x += 4;
                        player.y -= 2;
                        if (player.x > (mapCols << 4) - 1) {
                            player.x = (mapCols << 4) - 1;
                        }
                        // The lowest allowed y is 16, which is tile row 2, so the top two rows of
                        // a map can never be entered.
                        if (player.y < 16) {
                            player.y = 16;
                        }
                        // The tile under the new position decides the step. A blocked flag or an
                        // NPC standing there undoes it.
                        int pc = player.x >> 4;
                        int pr = player.y >> 3;
                        // Bit 0 of a tile's flags marks it as blocked.
                        if ((flags[pr][pc] & 1) == 0 && findNpcAt(pc, pr) == -1) {
                            int evIdx = findNearbyEvent();
                            if (evIdx != -1) {
                                interact(evIdx);
                                // The step is undone after the event runs, so the player stays
                                // just outside the event's square. Pressing toward it again
                                // triggers the event again.
                                player.x -= 4;
                                player.y += 2;
                                return;
                            }
                            // Only steps that were kept count toward the encounter roll. Steps
                            // into walls or NPCs never start a battle.
                            maybeEncounter();
                            return;
                        }
                        // A blocked step is reversed with the same offsets, leaving the facing and
                        // walking pose set.
                        player.x -= 4;
                        player.y += 2;
                        return;
                    }
                    case 2: case Canvas.KEY_NUM8: {
                        // Player moves down-left (-x, +y) on screen = -col, +row in tile space
                        player.animState = 1;
                        player.facing = 1;
                        player.x -= 4;
                        player.y += 2;
                        if (player.x < 0) {
                            player.x = 0;
                        }
                        if (player.y > (mapRows << 3) - 1) {
                            player.y = (mapRows << 3) - 1;
                        }
                        int pc = player.x >> 4;
                        int pr = player.y >> 3;
                        if ((flags[pr][pc] & 1) == 0 && findNpcAt(pc, pr) == -1) {
                            int evIdx = findNearbyEvent();
                            if (evIdx != -1) {
                                interact(evIdx);
                                player.x += 4;
                                player.y -= 2;
                                return;
                            }
                            maybeEncounter();
                            return;
                        }
                        player.x += 4;
                        player.y -= 2;
                        return;
                    }
                    case 3: case Canvas.KEY_NUM4: {
                        // Player moves up-left (-x, -y) on screen = -col, -row in tile space
                        player.animState = 1;
                        player.facing = 2;
                        player.x -= 4;
                        player.y -= 2; 
                        if (player.x < 0) {
                            player.x = 0;
                        }
                        if (player.y < 16) {
                            player.y = 16;
                        }
                        int pc = player.x >> 4;
                        int pr = player.y >> 3;
                        if ((flags[pr][pc] & 1) == 0 && findNpcAt(pc, pr) == -1) {
                            int evIdx = findNearbyEvent();
                            if (evIdx != -1) {
                                interact(evIdx);
                                player.x += 4;
                                player.y += 2;
                                return;
                            }
                            maybeEncounter();
                            return;
                        }
                        player.x += 4;
                        player.y += 2;
                        return;
                    }
                    case 4: case Canvas.KEY_NUM6: {
                        // Player moves down-right (+x, +y) on screen = +col, +row in tile space
                        player.animState = 1;
                        player.facing = 3;
                        player.x += 4;
                        player.y += 2;
                        if (player.x > (mapCols << 4) - 1) {
                            player.x = (mapCols << 4) - 1;
                        }
                        if (player.y > (mapRows << 3) - 1) {
                            player.y = (mapRows << 3) - 1;
                        }
                        int pc = player.x >> 4;
                        int pr = player.y >> 3;
                        if ((flags[pr][pc] & 1) == 0 && findNpcAt(pc, pr) == -1) {
                            int evIdx = findNearbyEvent();
                            if (evIdx != -1) {
                                interact(evIdx);
                                player.x -= 4;
                                player.y -= 2;
                                return;
                            }
                            maybeEncounter();
                            return;
                        }
                        player.x -= 4;
                        player.y -= 2;
                        return;
                    }
                    case 5: case Canvas.KEY_NUM5: {
                        // Select: open the dialog of any nearby NPC
                        int idx = -1;
                        if (npcs != null) {
                            for (int n = 0; n < npcs.length; n++) {
                                if (npcs[n] == null) continue;
                                if (Math.abs(player.x - npcs[n].x) <= npcs[n].radius
                                    && Math.abs(player.y - npcs[n].y) <= npcs[n].radius) {
                                    idx = n;
                                    break;
                                }
                            }
                        }
                        if (idx != -1) {
                            // Opens the NPC's first line set. Only NPCs that `setupLevel()` gave a
                            // radius also have `labels` set.
                            DialogState.start(npcs[idx].labels[0]);
                            DialogState.setOpen(true);
                        }
                        game.keyCode = 4095;
                        return;
                    }
                    case 6: // soft1: view quest
                        setState(QUEST_STATE);
                        game.keyCode = 4095;
                        break;
                    case 7: // soft2: pause menu
                        setState(PAUSE_STATE);
                        resetMenu();
                        MusicPlayer.stop();
                        // Resetting the play time lets the overworld restart the level theme on
                        // its first frame after the pause closes.
                        lastPlayTime = 0L;
                        game.keyCode = 4095;
                        break;
                    case Canvas.KEY_NUM0: // cheat: instant win when mode flag is set
                        // Completes the level only when `game.cheatActivated` is set. Otherwise
                        // the key is just cleared.
                        if (game.cheatActivated) {
                            completeLevel();
                        }
                        game.keyCode = 4095;
                        break;
                    default:
                        // Codes not listed here, including the no-key value 4095, return without
                        // changing `game.keyCode`.
                        return;
                }
            }
            case PAUSE_STATE -> {
                if (confirming) {
                    switch (game.keyCode) {
                        case 1: case 2: case Canvas.KEY_NUM2: case Canvas.KEY_NUM8:
                            // XOR with 1 flips `game.selected` between 0 and 1, so both up and
                            // down just swap the two answers.
                            game.selected ^= 1;
                            break;
                        case 5: case Canvas.KEY_NUM5: {
                            if (game.selected == 0) {
                                game.setState(GameCanvas.LOADING_MENU);
                                // Choosing 0 saves both the level number and this scene's
                                // progress, tallies and position, so `loadGame()` can resume at
                                // the same spot.
                                game.saveLevel();
                                saveGame();
                            } else {
                                // `setState()` raises `needsRedraw`, so `drawMenu()` repaints the
                                // map behind the menu that `clearScreen()` wiped for the question.
                                setState(PAUSE_STATE);
                                resetMenu();
                            }
                            confirming = false;
                            break;
                        }
                    }
                    game.keyCode = 4095;
                    return;
                }
                switch (game.keyCode) {
                    case 2: case Canvas.KEY_NUM8: // navigate down
                        cursor++;
                        // The cursor wraps between 4 and 1 and never reaches 0, the title.
                        if (cursor > 4) cursor = 1;
                        break;
                    case 5: case Canvas.KEY_NUM5: {
                        switch (cursor) {
                            case 1: setState(OVERWORLD_STATE); break;
                            case 2:
                                // The assignment flips the flag and then tests its new value.
                                // Turning sound on starts nothing here, because the overworld
                                // renderer restarts the theme later.
                                if (MusicPlayer.enabled = !MusicPlayer.enabled) {
                                    menuItems[2] = "Звук: вкл ";
                                } else {
                                    menuItems[2] = "Звук: выкл";
                                    MusicPlayer.stop();
                                }
                                break;
                            // 65 puts the first help line at the top of the clip area, which is
                            // where the up key's clamp also stops.
                            case 3: setState(INSTRUCTIONS_STATE); game.helpY = 65; break;
                            case 4: confirming = true; game.selected = 0; break;
                        }
                        break;
                    }
                    case 7:  // resume
                        setState(OVERWORLD_STATE);
                        break;
                    case 1: case Canvas.KEY_NUM2:  // navigate up
                        cursor--;
                        if (cursor < 1) cursor = 4;
                        break;
                }
                // Every key in the pause menu acts once, so a held key does not repeat navigation.
                game.keyCode = 4095;
            }
            case QUEST_STATE -> {
                switch (game.keyCode) {
                    case 7: // soft2: back to the map
                        setState(OVERWORLD_STATE);
                        break;
                }
                game.keyCode = 4095;
            }
            case BATTLE_STATE -> {
                // After the battle handles the key, the reset at the end of the method clears it,
                // so the battle sees each press once.
                battle.handleKey();
            }
            case WIN_STATE -> {
                switch (game.keyCode) {
                    case 5: case Canvas.KEY_NUM5: // select: advance to next level
                        nextLevel();
                        break;
                }
                // Returns without clearing keyCode. nextLevel() leaves Game Mode through
                // game.setState(GameCanvas.LOADING_GAME).
                return;
            }
            case INSTRUCTIONS_STATE -> {
                switch (game.keyCode) {
                    case 1: case Canvas.KEY_NUM2: // up: scroll help text back
                        // Up scrolls back by one line and stops at 65, where the text starts at
                        // the top of its area.
                        game.helpY += TextRenderer.getLineHeight();
                        if (game.helpY > 65) {
                            game.helpY = 65;
                        }
                        game.keyCode = 4095;
                        return;
                    case 2: case Canvas.KEY_NUM8: { // down: scroll help text on
                        // The wrapped line count less 2 sets how far down the text may scroll. For
                        // example, 6 lines at height 15 give 65 - 4 * 15 = 5, where the last two
                        // lines sit at the top of the area.
                        int lineCount = TextRenderer.countLines(
                            "Кнопки 2,8,6,4 ходить. \nСредняя кнопка или 5 выбор. \nЛевый софт просмотр квестов.  \nПравый софт пауза.",
                            TextRenderer.SMALL_FONT, 200) - 2;
                        int maxScrollY = 65 - lineCount * TextRenderer.getLineHeight();
                        game.helpY -= TextRenderer.getLineHeight();
                        if (game.helpY < maxScrollY) {
                            game.helpY = maxScrollY;
                        }
                        game.keyCode = 4095;
                        return;
                    }
                    case 7: // soft2: return to pause menu
                        setState(PAUSE_STATE);
                        resetMenu();
                        game.keyCode = 4095;
                        return;
                    default:
                        game.keyCode = 4095;
                        return;
                }
            }
            default -> {
                return;
            }
        }
        game.keyCode = 4095;
    }

    public final void resetPlayerFrame() {
        if (player != null) {
            // animState 0 selects the standing frame row. Movement sets 1, and nothing in this
            // class sets it back.
            player.animState = 0;
        }
    }

    private void interact(int eventIndex) {
        switch (game.level) {
            // On level 3 touching any event ends the level, whichever index was hit.
            case 3 -> {
                completeLevel();
            }
            case 7 -> {
                SceneData sd = events[eventIndex];
                if (sd.kind == 0) {
                    completeLevel();
                    return;
                } else if (sd.kind == 1) {
                    // Kind 1 only opens its dialogue. The level goes on, and the event stays in
                    // place to be touched again.
                    DialogState.start(sd.labels[0]);
                    DialogState.setOpen(true);
                }
            }
            case 8 -> {
                SceneData sd = events[eventIndex];
                DialogState.start(sd.labels[0]);
                DialogState.setOpen(true);
                // Setting 2 here makes `render()` start the stage battle once this dialogue
                // closes.
                progress = 2;
            }
        }
    }

    public final void updateCamera() {
        switch (state) {
            case OVERWORLD_STATE -> {
                // Subtracting half the viewport (120, 160) centres the player. The clamps then
                // stop the view at map edges. For example, a 40-column map is 640 px wide, so
                // cameraX stops at 400.
                cameraX = player.x - 120;
                cameraY = player.y - 160;
                if (cameraX < 0) {
                    cameraX = 0;
                }
                if (cameraY < 0) {
                    cameraY = 0;
                }
                if (cameraX > (mapCols << 4) - 240) {
                    cameraX = (mapCols << 4) - 240;
                }
                if (cameraY > (mapRows << 3) - 320) {
                    cameraY = (mapRows << 3) - 320;
                }
            }
            case BATTLE_STATE -> {
                // Outside the overworld the camera stays still. In battle this call instead drives
                // the battle's per-frame update.
                battle.tick();
            }
            default -> {}
        }
    }

    // Every fifth step has a 10% chance to start a random battle.
    private void maybeEncounter() {
        stepCount++;
        if (stepCount >= 5) {
            stepCount = 0;
            // The unsigned shift clears the sign bit, so `roll % 100` is 0..99. The ten values
            // 0..9 start a battle.
            int roll = random.nextInt() >>> 1;
            if (roll % 100 < 10) {
                setState(BATTLE_STATE);
                // The battle stage index is the level number. Level 8's stage battle uses index 9
                // instead.
                battle.startStage(game.level);
                // Zeroing the play time lets the level theme restart on the first overworld frame
                // after the battle.
                lastPlayTime = 0L;
                MusicPlayer.play(0, -1);
            }
        }
    }

    /**
     * A loss saves the level and the in-level state and leaves to LOADING_MENU. A win adds amount
     * to counters[counterIdx] on levels with a tally, so counterIdx must be 0..9. Targets: level 0
     * counters[1] 3, level 1 counters[2] 5, level 2 counters[3] 5 and counters[4] 6, level 4
     * counters[5] 6, level 5 counters[6] 8, level 8 counters[9] 1. Elsewhere, or with amount 0, a
     * win only returns to the map.
     */
    public final void onBattleEnd(boolean playerWon, int counterIdx, int amount) {
        if (!playerWon) {
            // A loss stores both the level and the scene state before leaving, so the player can
            // resume from where the battle began.
            game.saveLevel();
            saveGame();
            game.setState(GameCanvas.LOADING_MENU);
            return;
        }
        boolean questDone = false;
        if (amount > 0) {
            switch (game.level) {
                case 0 -> {
                    counters[counterIdx] += amount;
                    if (counters[1] >= 3) {
                        questDone = true;
                    }
                }
                case 1 -> {
                    counters[counterIdx] += amount;
                    if (counters[2] >= 5) {
                        questDone = true;
                    }
                }
                case 2 -> {
                    counters[counterIdx] += amount;
                    // Level 2's two tallies are capped at their targets, so the quest panel never
                    // shows more than 5 and 6. For example, 4 + 2 becomes 5.
                    if (counters[3] >= 5) counters[3] = 5;
                    if (counters[4] >= 6) counters[4] = 6;
                    if (counters[3] >= 5 && counters[4] >= 6) {
                        questDone = true;
                    }
                }
                case 4 -> {
                    counters[counterIdx] += amount;
                    if (counters[5] >= 6) {
                        questDone = true;
                    }
                }
                case 5 -> {
                    counters[counterIdx] += amount;
                    if (counters[6] >= 8) {
                        questDone = true;
                    }
                }
                case 8 -> {
                    counters[counterIdx] += amount;
                    if (counters[9] >= 1) {
                        questDone = true;
                    }
                }
            }
        }
        if (questDone) {
            completeLevel();
        } else {
            setState(OVERWORLD_STATE);
            // drawAltLayer() draws into the same shared cache, so the main layer is selected again
            // and the cache rebuilt before the map is shown.
            setAltLayer(false);
        }
    }

    private void completeLevel() {
        // A level with a reward text first shows the win screen and waits for select. Otherwise it
        // goes straight to the next level.
        if (Labels.rewardTexts[game.level] != null) {
            setState(WIN_STATE);
            // The map may have been hidden behind the alternate layer during a battle, so the
            // cache is rebuilt from the main layer for the win screen.
            setAltLayer(false);
        } else {
            nextLevel();
        }
    }

    private void nextLevel() {
        // The new level number is saved first. Then the scene save is deleted, so the next level
        // starts with progress 0 and shows its intro.
        game.level++;
        game.saveLevel();
        SaveStore.delete("GameMode.SAV");
        game.setState(GameCanvas.LOADING_GAME);
        game.mode = 0;
    }

    public final void loadGame() {
        try {
            // With no scene save the fields keep their values, so a new level starts from
            // `setupLevel()`'s position.
            byte[] data = SaveStore.read("GameMode.SAV");
            if (data == null) {
                return;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // Reads the 14 ints in the same order `saveGame()` writes them: progress, counters
            // 0..9, x, y and facing. `player` must already exist, so this runs after
            // `setupLevel()`.
            progress = dis.readInt();
            for (int i = 0; i < counters.length; i++) {
                counters[i] = dis.readInt();
            }
            player.x = dis.readInt();
            player.y = dis.readInt();
            player.facing = dis.readInt();
            dis.close();
            bais.close();
        } catch (Exception e) {
        }
    }

    private void saveGame() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The layout is 56 bytes: progress, the ten counters in index order, then the player's
            // x, y and facing. It must stay in step with `loadGame()`.
            dos.writeInt(progress);
            for (int i = 0; i < counters.length; i++) {
                dos.writeInt(counters[i]);
            }
            dos.writeInt(player.x);
            dos.writeInt(player.y);
            dos.writeInt(player.facing);
            byte[] data = baos.toByteArray();
            // One record under GameMode.SAV replaces the previous save. `nextLevel()` deletes it
            // so it never carries into another level.
            SaveStore.write("GameMode.SAV", data, 0, data.length);
            dos.close();
            baos.close();
        } catch (Exception e) {
        }
    }
}
