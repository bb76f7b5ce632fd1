/*
 * Runs the game's screens as a state machine on its own thread: run() takes the single pending key
 * stored by keyPressed, handles it according to the current state, advances per-frame work such as
 * the timed logo and staged loading, then repaints and paces frames to at least 50 ms. paint()
 * draws the current state, and it also finishes loading screens and scrolls the main menu, so the
 * update and drawing sides share state, tick and the static graphics field. setState is the usual
 * way to switch screens, while hideNotify pauses and remembers where to resume. The static helpers
 * draw panels, dialogs and arrows onto the Graphics of the latest paint call, and saveLevel with
 * the loading stages stores and restores the level number.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{

    /**
     * Screen ids kept in state and prevState; the value 1 is also handled in run() and paint() as
     * a two-choice dialog, with no named constant.
     */
    private static final int LOGOS = 0;
    private static final int TITLE_PRESS = 2;
    private static final int MAIN_MENU = 3;
    private static final int MAIN_CONTROLS = 6;
    private static final int MAIN_CREDITS = 7;
    private static final int GAME_PLAYING = 9;
    private static final int GAME_PAUSED = 11;
    public static final int LOADING_MENU = 15;
    public static final int LOADING_GAME = 16;
    private static final int CONFIRM_QUIT = 19;
    private static final int CONFIRM_DELETE = 18;
    private static final int LOADING_TITLE = 17;

    /**
     * Level number written by saveLevel, read back from Level.SAV at loading stage 20, or set to 0
     * when a new game deletes the saves.
     */
    public int level;
    /**
     * Top y of the help text on the controls screen; handleAction sets it to 65, the top of the
     * text clip, and scrolling moves it up or back down one line at a time.
     */
    public int helpY;

    /**
     * Set at the start of every paint call; the static drawing helpers below draw through it, so
     * they act on whatever Graphics the latest paint received.
     */
    public static Graphics graphics;
    // 4095 means no key is pressed
    public static int keyCode = 4095;
    /**
     * Current screen id, read by run() on the game thread and by paint() during repaints.
     */
    private int state;
    /**
     * Screen to return to after a pause; filled by hideNotify, and by setState while paused.
     */
    private int prevState;
    public static SpriteLoader loader;
    /**
     * Per-screen counter that setState resets to 0: a frame count on the logo and title screens,
     * the stage number on loading screens, and on the main menu the pixel offset of the scrolling
     * entry.
     */
    private static int tick;
    /**
     * Pixel height of the credits text, computed on the first credits frame after a redraw request
     * and used to decide when the scroll wraps.
     */
    private int creditsHeight;
    /**
     * Highlighted choice, 0 or 1, in the two-choice dialogs drawn by showDialog; up and down keys
     * flip it with XOR.
     */
    public static int selected;
    /**
     * Index into menuItems of the entry shown in the main menu panel.
     */
    private int menuIndex;
    private String[] menuItems;
    private Image titleImage;
    private Image logoImage;
    private Image cmccImage;
    /**
     * Set by a menu up or down key and cleared by paint once the entry has slid 8 pixels; while
     * either flag is set, handleAction discards keys.
     */
    private boolean movingUp;
    private boolean movingDown;
    /**
     * Cleared by confirming the quit dialog, which ends the loop in run().
     */
    private boolean running = true;
    private GameApp app;
    private MapScene scene;
    /**
     * Milliseconds the last frame's work took, used to size the sleep.
     */
    private long frameTime;
    /**
     * Top y of the scrolling credits text.
     */
    private int creditsY;
    /**
     * Chosen before entering LOADING_GAME: 1 restores the saved level and calls scene.loadGame, 2
     * deletes both save records and starts at level 0.
     */
    public int mode;
    /**
     * Collects text of errors caught in run(), each prefixed with 5-.
     */
    public static String errorLog = "";

    // key sequence that toggles cheatActivated in the main menu
    private static int[] CHEAT_CODE = new int[]{
        KEY_STAR, KEY_POUND, KEY_NUM3, KEY_NUM6, KEY_NUM6, KEY_NUM7, KEY_NUM2, KEY_NUM8, KEY_NUM7, KEY_POUND
    };
    /**
     * Flipped every time the full CHEAT_CODE sequence is entered in the main menu.
     */
    public static boolean cheatActivated = false;
    /**
     * Set by setState and showNotify; the controls and credits screens use it to draw their full
     * background once, then repaint only their panel.
     */
    public static boolean needsRedraw;
    /**
     * Position in CHEAT_CODE of the next key expected.
     */
    private static int cheatIndex;

    /**
     * Switches to full screen, creates the shared SpriteLoader and loads the two logo images; a
     * failed load is ignored and leaves that image null. The canvas begins on the logo screen.
     */
    public GameCanvas(GameApp app)
    {
        setFullScreenMode(true);
        this.app = app;
        loader = new SpriteLoader("a");
        try
        {
            logoImage = Image.createImage("/enorbus.png");
            cmccImage = Image.createImage("/cmcc.png");
        } catch (Exception exception)
        {
        }
        setState(LOGOS);
    }

    /**
     * On becoming visible again, requests a full redraw and clears the scene's lastPlayTime, the
     * same reset done at loading stage 44.
     */
    public final void showNotify()
    {
        needsRedraw = true;
        if (scene != null)
        {
            scene.lastPlayTime = 0L;
        }
    }

    /**
     * Called when the canvas is hidden. The interrupted state is recorded unless the game is
     * already paused, so a second hide keeps the first one rather than storing GAME_PAUSED.
     */
    public final synchronized void hideNotify()
    {
        if (state != GAME_PAUSED)
        {
            prevState = state;
        }
        // The in-game switch to the pause menu and the menu reset happen only when the scene was on
        // the map and no dialogue was open.
        if (prevState == GAME_PLAYING && scene.state == MapScene.OVERWORLD_STATE
                && !DialogState.isOpen())
        {
            scene.setState(MapScene.PAUSE_STATE);
            scene.resetMenu();
        }
        // Pausing also drops any pending key and stops the music; a press of 5 on the pause screen
        // resumes prevState.
        state = GAME_PAUSED;
        keyCode = 4095;
        MusicPlayer.stop();
    }

    /**
     * Any state change restarts tick at 0 and drops the pending key. Once hideNotify has paused
     * the game, the new state is kept in prevState for the resume.
     */
    public final synchronized void setState(int state)
    {
        if (this.state == GAME_PAUSED)
        {
            prevState = state;
        }
        else
        {
            prevState = this.state;
            this.state = state;
        }
        tick = 0;
        keyCode = 4095;
        // Makes the controls and credits screens draw their title and checker background on their
        // first frame.
        needsRedraw = true;
    }

    public final void start()
    {
        // Starts the game loop on a new thread; run() keeps going until running is cleared.
        new Thread(this).start();
    }

    public final void run()
    {
        while (running)
        {
            try
            {
                // Frame start time, used after the repaint to work out how long to sleep.
                long frameStart = System.currentTimeMillis();

                // Keys are handled by the screen current at the start of the frame. Most branches
                // clear keyCode so one press acts once, while MAIN_MENU and GAME_PLAYING hand the
                // key to handleAction and scene.handleKey.
                if (keyCode != 4095)
                {
                    switch (state)
                    {
                        case LOGOS:
                            // A key during the logo moves tick forward to 100, so the logo ends
                            // after at most 20 more frames instead of at 120.
                            if (tick < 100)
                            {
                                tick = 100;
                            }
                            keyCode = 4095;
                            break;

                        case 1:
                            // Codes 1 and 2 are the absolute values of negative game keys. With
                            // only two choices, both up and down just flip selected between 0 and 1.
                            switch (keyCode)
                            {
                                case 1:
                                case 2:
                                case KEY_NUM2:
                                case KEY_NUM8:
                                    selected ^= 1;
                                    break;

                                // Choice 0 turns music on and choice 1 turns it off, then the
                                // title screen follows.
                                case 5:
                                case KEY_NUM5:
                                    MusicPlayer.enabled = selected == 0;
                                    setState(TITLE_PRESS);
                                    break;
                            }
                            keyCode = 4095;
                            break;

                        case TITLE_PRESS:
                            // The title screen reacts to KEY_NUM5 alone; any other key is
                            // discarded.
                            switch (keyCode)
                            {
                                case KEY_NUM5:
                                    setState(MAIN_MENU);
                                    buildMenu();
                                    break;
                            }
                            keyCode = 4095;
                            break;

                        case MAIN_MENU:
                            handleAction();
                            break;

                        case MAIN_CONTROLS:
                            switch (keyCode)
                            {
                                case 2:
                                case KEY_NUM8:
                                    // Scroll limit in pixels: the height of all help lines but
                                    // two. For example 6 wrapped lines at 16 pixels each give 64,
                                    // so helpY can go from 65 down to 1.
                                    int maxTextScroll = (TextRenderer
                                            .countLines("\u041a\u043d\u043e\u043f\u043a\u0438 2,8,6,4 \u0445\u043e\u0434\u0438\u0442\u044c. \n\u0421\u0440\u0435\u0434\u043d\u044f\u044f \u043a\u043d\u043e\u043f\u043a\u0430 \u0438\u043b\u0438 5 \u0432\u044b\u0431\u043e\u0440. \n\u041b\u0435\u0432\u044b\u0439 \u0441\u043e\u0444\u0442 \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440 \u043a\u0432\u0435\u0441\u0442\u043e\u0432.  \n\u041f\u0440\u0430\u0432\u044b\u0439 \u0441\u043e\u0444\u0442 \u043f\u0430\u0443\u0437\u0430.",
                                                    TextRenderer.SMALL_FONT,
                                                    200) - 2) * TextRenderer.getLineHeight();
                                    helpY -= TextRenderer.getLineHeight();
                                    if (helpY < 65 - maxTextScroll)
                                    {
                                        helpY = 65 - maxTextScroll;
                                    }
                                    break;

                                // Moves the text back down one line, capped at 65 where its first
                                // line meets the top of the clip.
                                case 1:
                                case KEY_NUM2:
                                    helpY += TextRenderer.getLineHeight();
                                    if (helpY > 65)
                                    {
                                        helpY = 65;
                                    }
                                    break;

                                // Key 7, which keyPressed also yields for device code -11, returns
                                // to the menu.
                                case 7:
                                    setState(MAIN_MENU);
                                    break;
                            }

                            keyCode = 4095;
                            break;

                        case MAIN_CREDITS:
                            switch (keyCode)
                            {
                                case 7:
                                    setState(MAIN_MENU);
                                    break;
                            }
                            keyCode = 4095;
                            break;

                        case GAME_PLAYING:
                            scene.handleKey();
                            break;

                        case GAME_PAUSED:
                            switch (keyCode)
                            {
                                case KEY_NUM5:
                                    // Resumes by assigning state directly rather than through
                                    // setState, so tick and prevState keep their values; music
                                    // restarts when the resumed screen is the menu, help, credits
                                    // or quit dialog.
                                    state = prevState;
                                    if (prevState == MAIN_MENU || prevState == MAIN_CONTROLS
                                            || prevState == MAIN_CREDITS || prevState == CONFIRM_QUIT)
                                    {
                                        MusicPlayer.play(5, -1);
                                    }
                                    break;
                            }
                            keyCode = 4095;
                            break;

                        // Choice 0 starts a new game in mode 2, whose saves are deleted at loading
                        // stage 20; choice 1 returns to a rebuilt menu.
                        case CONFIRM_DELETE:
                            switch (keyCode)
                            {
                                case 1:
                                case 2:
                                case KEY_NUM2:
                                case KEY_NUM8:
                                    selected ^= 1;
                                    break;

                                case 5:
                                case KEY_NUM5:
                                    switch (selected)
                                    {
                                        case 0:
                                            setState(LOADING_GAME);
                                            // mode is set after setState, which is fine because
                                            // stage 20 reads it on a later frame.
                                            mode = 2;
                                            break;

                                        case 1:
                                            setState(MAIN_MENU);
                                            buildMenu();
                                            break;
                                    }

                                    break;
                            }

                            keyCode = 4095;
                            break;

                        // Choice 0 stops the music and ends the loop; choice 1 returns to the
                        // menu.
                        case CONFIRM_QUIT:
                            switch (keyCode)
                            {
                                case 1:
                                case 2:
                                case KEY_NUM2:
                                case KEY_NUM8:
                                    selected ^= 1;
                                    break;

                                case 5:
                                case KEY_NUM5:
                                    switch (selected)
                                    {
                                        case 0:
                                            // Ending the loop makes run() fall through to
                                            // app.quit().
                                            MusicPlayer.stop();
                                            running = false;
                                            break;

                                        case 1:
                                            // This path skips buildMenu, so menuItems and
                                            // menuIndex keep their current values.
                                            setState(MAIN_MENU);
                                            break;
                                    }

                                    break;
                            }

                            keyCode = 4095;
                            break;
                    }
                }

                // Per-frame update, using state as it stands after key handling, so a screen
                // entered above already runs its tick-0 work in this same frame.
                update: switch (state)
                {
                    case LOGOS:
                        // The logo screen lasts 120 frames, about 6 seconds at the 50 ms pace;
                        // paint switches images at tick 70.
                        if (++tick >= 120)
                        {
                            setState(LOADING_TITLE);
                        }
                        break;

                    case TITLE_PRESS:
                        tick++;
                        break;

                    case GAME_PLAYING:
                        scene.updateCamera();
                        break;

                    // Loading screens run one stage per frame keyed by tick, and the other ticks
                    // just advance the progress bar. Resources are released before new ones load,
                    // and System.gc() runs after each frame so memory freed by one stage can be
                    // reclaimed before the next.
                    case LOADING_MENU:
                        switch (tick)
                        {
                            case 0:
                                loader.release();
                                break;

                            case 22:
                                if (scene != null)
                                {
                                    scene.release();
                                    scene = null;
                                }
                                break;

                            case 32:
                                loadTitle();
                                break;

                            case 34:
                                loader.loadFrames();
                                break;

                            // At tick 200 the labelled break skips the increment and gc, so tick
                            // stays there.
                            case 200:
                                break update;
                        }
                        ++tick;
                        System.gc();
                        break;

                    case LOADING_GAME:
                        switch (tick)
                        {
                            case 0:
                                loader.release();
                                break;

                            case 20:
                                // Stage 20 prepares level: mode 1 reads it from storage, mode 2
                                // clears the save records.
                                if (mode == 1)
                                {
                                    try
                                    {
                                        byte[] arr;
                                        // Without Level.SAV data, this break leaves the tick
                                        // switch, and level keeps its current value.
                                        if ((arr = SaveStore.read("Level.SAV")) == null)
                                        {
                                            break;
                                        }
                                        final ByteArrayInputStream bais = new ByteArrayInputStream(
                                                arr);
                                        final DataInputStream dis = new DataInputStream(
                                                bais);
                                        // Reads the four-byte int that saveLevel wrote.
                                        level = dis.readInt();
                                        dis.close();
                                        bais.close();
                                    } catch (Exception exception)
                                    {
                                    }
                                }
                                else if (mode == 2)
                                {
                                    // After these deletes, hasSaves reports no stores on the next
                                    // menu build unless other record stores exist.
                                    SaveStore.delete("Level.SAV");
                                    SaveStore.delete("GameMode.SAV");
                                    level = 0;
                                }
                                break;

                            case 22:
                                // Every later stage here uses scene, so this stage must stay before
                                // them.
                                scene = new MapScene(this);
                                break;

                            case 24:
                                // Stages 24 to 30 load the map, set up the level, restore the
                                // saved game in mode 1 and show the level intro, in that order on
                                // the scene created at 22.
                                scene.loadMap();
                                break;

                            case 26:
                                scene.setupLevel();
                                break;

                            case 28:
                                if (mode == 1)
                                {
                                    scene.loadGame();
                                }
                                break;

                            case 30:
                                scene.showLevelIntro();
                                break;

                            case 36:
                                // Later stages create the shared map buffer, load the alternate
                                // map from /Battle.map, select the normal layer, and clear
                                // lastPlayTime just before play begins.
                                MapScene.createBuffer();
                                break;

                            case 40:
                                scene.loadAltMap("/Battle.map");
                                break;

                            case 42:
                                scene.setAltLayer(false);
                                break;

                            case 44:
                                scene.lastPlayTime = 0L;
                                break;

                            case 48:
                                // Sprite frames are reloaded last, after the loader was released
                                // at stage 0.
                                loader.loadFrames();
                                break;

                            case 200:
                                break update;
                        }
                        ++tick;
                        System.gc();
                        break;

                    // Follows the logo screen: the logo images are dropped at 22 so they can be
                    // collected before the title image loads at 28 and the sprite frames at 30.
                    case LOADING_TITLE:
                        switch (tick)
                        {
                            case 22:
                                logoImage = null;
                                cmccImage = null;
                                break;

                            case 28:
                                loadTitle();
                                break;

                            case 30:
                                loader.loadFrames();
                                break;

                            case 200:
                                break update;
                        }
                        ++tick;
                        System.gc();
                        break;
                }

                // serviceRepaints returns once the pending paint has run, so the state changes
                // paint makes, such as finishing a load or scrolling the menu, take effect before
                // the next frame's key handling.
                repaint();
                serviceRepaints();

                // A frame whose work took 20 ms sleeps 30 ms; one that took 60 ms does not sleep,
                // so the loop runs at most about 20 frames per second.
                frameTime = System.currentTimeMillis() - frameStart;
                if (50 > frameTime)
                {
                    try
                    {
                        Thread.sleep(50 - frameTime);
                    } catch (Exception exception)
                    {
                    }
                }
            } catch (Throwable e)
            {
                // An error in a frame is appended to errorLog and the loop carries on with the
                // next frame.
                errorLog = errorLog + "5-" + e.toString();
            }
        }
        // Reached once running is false after the quit dialog.
        app.quit();
    }

    /**
     * Draws the current state. Because it runs once per frame through serviceRepaints, it also
     * advances some state: it ends loading screens and moves the main menu scroll.
     */
    public final void paint(Graphics g)
    {
        graphics = g;
        switch (state)
        {
            case LOGOS:
                // The logo screen fills with 0xFFFFFF (white) and centres the image at (120, 160),
                // the middle of the 240x320 screen; the first image shows for ticks 0 to 69, the
                // second from 70.
                clearScreen(16777215);
                if (tick < 70)
                {
                    graphics.drawImage(cmccImage, 120, 160,
                            Graphics.VCENTER | Graphics.HCENTER);
                }
                else
                {
                    graphics.drawImage(logoImage, 120, 160,
                            Graphics.VCENTER | Graphics.HCENTER);
                }
                break;

            case 1:
                clearScreen(0);
                showDialog("\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0437\u0432\u0443\u043a?");
                break;

            case TITLE_PRESS:
                drawTitle();
                graphics.setColor(13150805);
                TextRenderer.setFont(TextRenderer.SMALL_FONT, 2);
                // The prompt shows on five frames out of every ten, so it blinks while tick counts
                // up.
                if (tick % 10 > 4)
                {
                    TextRenderer.drawOutlinedText(graphics, "\u0416\u043c\u0438 5 \u0434\u043b\u044f \u043f\u0440\u043e\u043f\u0443\u0441\u043a\u0430", 120, 280,
                            Graphics.TOP | Graphics.HCENTER);
                }
                break;

            case MAIN_MENU:
                drawTitle();
                // Menu panel 90x20 at (144, 288), centred on x 189, with an up arrow above it at y
                // 278 and a down arrow below at y 314.
                drawPanel(144, 288, 90, 20, false);

                graphics.setColor(16776960);
                drawTriangle(4, 189, 278, 1);
                drawTriangle(4, 189, 314, 0);

                // The arrow for the current scroll direction is drawn again in the highlight
                // colour.
                if (movingDown)
                {
                    graphics.setColor(7594495);
                    drawTriangle(4, 189, 314, 0);
                }

                if (movingUp)
                {
                    graphics.setColor(7594495);
                    drawTriangle(4, 189, 278, 1);
                }
                // Clipping to the panel hides the entry as it slides by tick pixels.
                graphics.setClip(144, 288, 90, 20);
                graphics.setColor(13150805);
                // One entry, matched by its text, is drawn in a different colour from the rest.
                if (this.menuItems[menuIndex].equals("\u0411\u043e\u043b\u044c\u0448\u0435 \u0438\u0433\u0440"))
                {
                    graphics.setColor(16711680);
                }
                TextRenderer.setFont(TextRenderer.SMALL_FONT, 2);
                TextRenderer.drawText(graphics, this.menuItems[menuIndex], 189, 288 + tick,
                        Graphics.TOP | Graphics.HCENTER);

                // the menu entry scrolls 4 pixels per frame until it has moved 8
                if (movingUp)
                {
                    tick += 4;
                    // Two paints of 4 pixels reach 8; the index then moves back by one, wrapping
                    // from 0 to the last entry, and the offset returns to 0.
                    if (tick == 8)
                    {
                        movingUp = false;
                        tick = 0;
                        --menuIndex;
                        if (menuIndex < 0)
                        {
                            menuIndex = this.menuItems.length - 1;
                        }
                    }
                }

                if (movingDown)
                {
                    // Scrolling down moves the text up to -8, then advances the index, wrapping
                    // past the last entry to 0.
                    tick -= 4;
                    if (tick == -8)
                    {
                        movingDown = false;
                        tick = 0;
                        ++menuIndex;
                        if (menuIndex > this.menuItems.length - 1)
                        {
                            menuIndex = 0;
                        }
                    }
                }
                break;

            case MAIN_CONTROLS:
                // The title and checker background are drawn once after a state change; later
                // frames repaint the panel alone.
                if (needsRedraw)
                {
                    needsRedraw = false;
                    drawTitle();
                    drawCheckerFrame(0, 20, 40, 200, 240);
                }
                drawPanel(20, 40, 200, 240, false);
                graphics.setColor(13150805);
                drawTriangle(3, 120, 270, 1);
                drawTriangle(3, 120, 275, 0);
                TextRenderer.setFont(TextRenderer.SMALL_FONT, 2);
                TextRenderer.drawOutlinedText(graphics, "\u0421\u043f\u0440\u0430\u0432\u043a\u0430", 120, 40,
                        Graphics.TOP | Graphics.HCENTER);
                // Clipped to the 200x200 area starting at y 65, so lines scrolled above or below
                // it are hidden.
                graphics.setClip(20, 65, 200, 200);

                TextRenderer.drawWrappedText(graphics, "\u041a\u043d\u043e\u043f\u043a\u0438 2,8,6,4 \u0445\u043e\u0434\u0438\u0442\u044c. \n\u0421\u0440\u0435\u0434\u043d\u044f\u044f \u043a\u043d\u043e\u043f\u043a\u0430 \u0438\u043b\u0438 5 \u0432\u044b\u0431\u043e\u0440. \n\u041b\u0435\u0432\u044b\u0439 \u0441\u043e\u0444\u0442 \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440 \u043a\u0432\u0435\u0441\u0442\u043e\u0432.  \n\u041f\u0440\u0430\u0432\u044b\u0439 \u0441\u043e\u0444\u0442 \u043f\u0430\u0443\u0437\u0430.", 20,
                        this.helpY, 200, Graphics.TOP | Graphics.LEFT);
                // The clip is reset so the arrow outside the panel can draw.
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(7594495);
                drawTriangle(4, 230, 310, 0);
                break;

            case MAIN_CREDITS:
                if (needsRedraw)
                {
                    needsRedraw = false;
                    drawTitle();
                    drawCheckerFrame(0, 20, 40, 200, 240);
                    TextRenderer.setFont(TextRenderer.SMALL_FONT, 2);
                    // Pixel height of the wrapped credits text: line count times line height.
                    creditsHeight = TextRenderer.countLines(" \n\u041b\u0435\u0433\u0435\u043d\u0434\u044b Shadowbane \u0432\u0435\u0440\u0441\u0438\u044f\uff1a1.0\n\n\u041f\u0435\u0440\u0435\u0432\u0435\u043b Petrov 2012\u0433 \n\u0411\u043e\u043b\u044c\u0448\u0435 \u0438\u0433\u0440 \u043d\u0430 forum.example\n\n\u0415-\u043c\u0435\u0439\u043b \u0440\u0430\u0437\u0440\u0430\u0431\u0430:\ndeveloper@mail.example\n\n\u041d\u043e\u043c\u0435\u0440 \u0440\u0430\u0437\u0440\u0430\u0431\u0430: \n5550100000",
                            TextRenderer.SMALL_FONT, 200) * TextRenderer
                                    .getLineHeight();
                }
                drawPanel(20, 40, 200, 240, false);
                graphics.setColor(13150805);
                graphics.setClip(20, 40, 200, 240);
                TextRenderer.drawWrappedText(graphics, " \n\u041b\u0435\u0433\u0435\u043d\u0434\u044b Shadowbane \u0432\u0435\u0440\u0441\u0438\u044f\uff1a1.0\n\n\u041f\u0435\u0440\u0435\u0432\u0435\u043b Petrov 2012\u0433 \n\u0411\u043e\u043b\u044c\u0448\u0435 \u0438\u0433\u0440 \u043d\u0430 forum.example\n\n\u0415-\u043c\u0435\u0439\u043b \u0440\u0430\u0437\u0440\u0430\u0431\u0430:\ndeveloper@mail.example\n\n\u041d\u043e\u043c\u0435\u0440 \u0440\u0430\u0437\u0440\u0430\u0431\u0430: \n5550100000", 120, this.creditsY, 200, Graphics.TOP | Graphics.HCENTER);
                // The text rises 6 pixels per frame. With a height of 180 it starts at 280 and
                // wraps back after 77 frames, when creditsY reaches -182.
                this.creditsY -= 6;
                if (this.creditsY <= -this.creditsHeight)
                {
                    this.creditsY = 280;
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(7594495);
                drawTriangle(4, 230, 310, 0);
                System.gc();
                break;

            case GAME_PLAYING:
                scene.render();
                break;

            case GAME_PAUSED:
                clearScreen(0);
                graphics.setColor(13150805);
                TextRenderer.setFont(TextRenderer.SMALL_FONT, 2);
                TextRenderer.drawOutlinedText(graphics, "\u0416\u043c\u0438 5 \u0434\u043b\u044f \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0435\u043d\u0438\u044f",
                		120, 280,
                        Graphics.TOP | Graphics.HCENTER);
                break;

            case LOADING_MENU:
            case LOADING_GAME:
            case LOADING_TITLE:
                clearScreen(0);
                // Ticks 0 to 50 draw a progress bar tick<<2 pixels wide, which fills the 200-pixel
                // panel at tick 50; tick reaches 51 after stage 50, and this paint then moves on
                // to the target screen.
                if (tick >= 51)
                {
                    tick = 200;
                    switch (state)
                    {
                        case LOADING_MENU:
                            setState(MAIN_MENU);
                            buildMenu();
                            break;

                        case LOADING_GAME:
                            setState(GAME_PLAYING);
                            return;

                        case LOADING_TITLE:
                            // The title screen takes its music setting from GameApp.soundEnabled.
                            MusicPlayer.enabled = GameApp.soundEnabled;
                            setState(TITLE_PRESS);
                            break;
                    }
                }
                else
                {
                    graphics.setColor(13150805);
                    graphics.setFont(TextRenderer.SMALL_FONT);
                    graphics.drawString("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...", 120, 258,
                            Graphics.TOP | Graphics.HCENTER);
                    drawPanel(20, 283, 200, 2, false);
                    graphics.setColor(13150805);
                    graphics.fillRect(20, 283, tick << 2, 2);
                }

                break;

            case CONFIRM_DELETE:
                clearScreen(0);
                showDialog("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u043f\u0440\u043e\u0433\u0440\u0435\u0441\u0441?");
                break;

            case CONFIRM_QUIT:
                clearScreen(0);
                showDialog("\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u0438\u0433\u0440\u044b?");
                break;
        }
    }

    /**
     * Stores one pending key as a positive number: negative device codes become their absolute
     * value, and -11 is first mapped to -7 so it arrives as 7 too. A second press before run()
     * consumes the first overwrites it.
     */
    public final void keyPressed(int keyCode)
    {
        if (keyCode == -11)
        {
            keyCode = -7;
        }
        GameCanvas.keyCode = Math.abs(keyCode);
    }

    /**
     * Clears the pending key and, during play, asks the scene to reset the player's frame.
     */
    public final void keyReleased(int keyCode)
    {
        GameCanvas.keyCode = 4095;
        if (state == GAME_PLAYING && scene != null)
        {
            scene.resetPlayerFrame();
        }
    }

    /**
     * Writes level as a four-byte big-endian int to the Level.SAV record, which loading stage 20
     * reads back in mode 1; any failure is ignored.
     */
    public final void saveLevel()
    {
        try
        {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(level);
            byte[] arr = baos.toByteArray();
            SaveStore.write("Level.SAV", arr, 0, arr.length);
            dos.close();
            baos.close();
        } catch (Exception exception)
        {
        }
    }

    /**
     * True when the suite has any record store at all, not Level.SAV in particular;
     * listRecordStores returns null when there are none.
     */
    private static boolean hasSaves()
    {
        String[] stores = RecordStore.listRecordStores();
        return stores != null && stores.length > 0;
    }

    /**
     * Loads the full-screen title image drawn by drawTitle; on failure the stack trace is printed
     * and titleImage keeps its previous value.
     */
    private void loadTitle()
    {
        try
        {
            titleImage = Image.createImage("/title.png");
        } catch (IOException exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * The clip is reset to the full 240x320 screen first, so a clip left by earlier drawing does
     * not limit the fill.
     */
    public static void clearScreen(int color)
    {
        graphics.setColor(color);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
    }

    // darkens the screen outside the given rectangle with a checker pattern
    public static void drawCheckerFrame(int style, int x, int y,
            int width, int height)
    {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        // Walks the screen in 2x2 cells, 120 across and 160 down. A cell outside the rectangle
        // gets one black pixel, at its left on even rows and its right on odd rows, so the dots
        // form a diagonal checker; cells on the rectangle's edges count as outside because the
        // tests use <= and >=.
        for (int col = 0; col < 120; col++)
        {
            int px = col << 1;
            for (int row = 0; row < 160; row++)
            {
                int py = row << 1;
                if ((px <= x) || (px >= x + width) || (py <= y)
                        || (py >= y + height))
                {
                    if ((row & 0x1) == 0)
                    {
                        graphics.drawLine(px, py, px, py);
                    }
                    else
                    {
                        graphics.drawLine(px + 1, py, px + 1, py);
                    }
                }
            }
        }
    }

    /**
     * Draws a framed box whose interior is exactly (x, y, width, height): a 4-pixel border fill,
     * two outline rings 3 and 2 pixels out, then the interior fill. For (20, 40, 200, 240) the
     * border fill covers x 16 to 223. hasTab adds an 8x4 notch in the border colour at the
     * interior's bottom-right corner.
     */
    public static void drawPanel(int x, int y, int width, int height,
            boolean hasTab)
    {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(55, 0, 43);
        graphics.fillRect(x - 4, y - 4, width + 8, height + 8);
        graphics.setColor(145, 137, 137);
        graphics.drawRect(x - 3, y - 3, width + 5, height + 5);
        graphics.setColor(101, 64, 45);
        graphics.drawRect(x - 2, y - 2, width + 3, height + 3);
        graphics.setColor(2301510);
        graphics.fillRect(x, y, width, height);
        if (hasTab)
        {
            graphics.setColor(55, 0, 43);
            graphics.fillRect(x + width - 8, y + height - 4, 8, 4);
        }
    }

    /**
     * Centres a wrapped message vertically in a 200-pixel-wide panel. Subtraction binds before the
     * shift, so 5 lines of 12 pixels (height 60) give top (320 - 60) >> 1 = 130.
     */
    public static void showMessage(String text)
    {
        TextRenderer.setFont(TextRenderer.SMALL_FONT, 1);
        int lines = TextRenderer.countLines(text, TextRenderer.SMALL_FONT, 192);
        int height = TextRenderer.getLineHeight() * lines;
        int top = 320 - height >> 1;
        drawPanel(20, top, 200, height, false);
        graphics.setColor(7594495);
        TextRenderer.drawWrappedText(graphics, text, 120, top + 1, 192,
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws a fixed 160x82 box at (40, 119), using the same frame colours as drawPanel, with the
     * question at the top and two choices below it; the caller clears the screen first.
     */
    public static void showDialog(String text)
    {
        int h = 82;
        int w = 160;
        int y = 119;
        int x = 40;

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(55, 0, 43);
        graphics.fillRect(x - 4, y - 4, w + 4 + 4, h + 4 + 4);
        graphics.setColor(145, 137, 137);
        graphics.drawRect(x - 3, y - 3, w + 3 + 2, h + 3 + 2);
        graphics.setColor(101, 64, 45);
        graphics.drawRect(x - 2, y - 2, w + 2 + 1, h + 2 + 1);
        graphics.setColor(2301510);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(145, 137, 137);
        // Divider 40 pixels below the top that separates the question from the choices.
        graphics.drawLine(x - 2, y + 40, x + w + 2, y + 40);
        graphics.setColor(55, 0, 43);
        graphics.drawLine(x, y + 40 - 1, x + w, y + 40 - 1);
        graphics.drawLine(x, y + 40 + 1, x + w, y + 40 + 1);

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(13150805);
        TextRenderer.setFont(TextRenderer.SMALL_FONT, 2);
        TextRenderer.drawWrappedText(graphics, text, 120, y, w, Graphics.TOP | Graphics.HCENTER);

        // Choices start 42 pixels below the top, 20 apart; the one matching selected gets drawBar
        // behind it and the highlight colour, so selected 0 marks the first label in
        // Labels.yesNoLabels.
        int yy = y + 42;
        for (int i = 0; i < 2; i++)
        {
            if (i == selected)
            {
                drawBar(x, yy, w);
                graphics.setColor(7594495);
            }
            else
            {
                graphics.setColor(13150805);
            }
            TextRenderer.drawText(graphics, Labels.yesNoLabels[i], 120, yy - 1,
                    Graphics.TOP | Graphics.HCENTER);
            yy += 20;
        }
    }

    /**
     * Draws a filled triangle from size+1 horizontal lines starting at row y. Direction 0 starts
     * with a row from x-size to x+size and narrows to a point at y+size, pointing down; any other
     * value starts at a point and widens, pointing up. With size 4 the widest row is 9 pixels.
     */
    public static void drawTriangle(int size, int x, int y, int direction)
    {
        if (direction == 0)
        {
            for (int row = 0; row <= size; row++)
            {
                graphics.drawLine(x - size + row, y + row, x + size - row, y + row);
            }
        }
        else
        {
            for (int row = 0; row <= size; row++)
            {
                graphics.drawLine(x - row, y + row, x + row, y + row);
            }

        }
    }

    private void buildMenu()
    {
        // The list depends on whether any record store exists, and the sound entry sits at index 3
        // with saves and at index 2 without; handleAction uses the same indices.
        if (hasSaves())
        {
            // menuItems refers to the Labels array itself, so the label written here stays in that
            // array.
            menuItems = Labels.mainMenuItems;
            if (MusicPlayer.enabled)
            {
                menuItems[3] = "\u0417\u0432\u0443\u043a: \u0414\u0430";
            }
            else
            {
                menuItems[3] = "\u0417\u0432\u0443\u043a: \u043d\u0435\u0442";
            }
        }
        else
        {
            menuItems = Labels.noSaveMenuItems;
            if (MusicPlayer.enabled)
            {
                menuItems[2] = "\u0417\u0432\u0443\u043a: \u0414\u0430";
            }
            else
            {
                menuItems[2] = "\u0417\u0432\u0443\u043a: \u043d\u0435\u0442";
            }
        }

        // The menu opens on its first entry and starts menu music.
        menuIndex = 0;
        MusicPlayer.play(5, -1);
    }

    /**
     * The 20-pixel height matches the spacing of the choices in showDialog.
     */
    public static void drawBar(int x, int y, int width)
    {
        graphics.setColor(2440801);
        graphics.fillRect(x, y, width, 20);
    }

    /**
     * Handles a main menu key: first tracks the cheat sequence, then scrolls or acts on the shown
     * entry, and finally consumes the key.
     */
    private void handleAction()
    {
        if (movingUp || movingDown)
        {
            keyCode = 4095;
            return;
        }
        // A key that breaks the sequence sends cheatIndex back to 0, even if that key is the first
        // one of the sequence. For example star, pound, 3, 5 leaves cheatIndex at 0.
        if (keyCode == CHEAT_CODE[cheatIndex])
        {
            ++cheatIndex;
            if (cheatIndex >= CHEAT_CODE.length)
            {
                cheatIndex = 0;
                cheatActivated = !cheatActivated;
            }
        }
        else
        {
            cheatIndex = 0;
        }
        switch (keyCode)
        {
            case 1:
            case KEY_NUM2:
                // Only the flag is set here; paint does the 8-pixel scroll and the index change.
                movingUp = true;
                break;

            case 2:
            case KEY_NUM8:
                movingDown = true;
                break;

            case 5:
            case KEY_NUM5:
                // hasSaves is checked again at the press. With a store present, index 0 loads the
                // saved game and 1 asks before deleting progress; without one, index 0 starts a
                // new game directly, so the later entries sit one index lower.
                if (hasSaves())
                {
                    switch (menuIndex)
                    {
                        case 0:
                            setState(LOADING_GAME);
                            mode = 1;
                            MusicPlayer.stop();
                            break;

                        case 1:
                            setState(CONFIRM_DELETE);
                            selected = 0;
                            MusicPlayer.stop();
                            break;

                        case 2:
                            try
                            {
                                // Opens the link through GameController and quits; if that throws,
                                // the trace is printed and the menu stays.
                                GameController.openUrl("http://games.example/go");
                                GameController.quit();
                                break;
                            } catch (Exception exception)
                            {
                                exception.printStackTrace();
                            }
                            break;

                        case 3:
                            // The assignment flips the setting and the if tests the new value, so
                            // the label and the music follow it.
                            if (MusicPlayer.enabled = !MusicPlayer.enabled)
                            {
                                menuItems[3] = "\u0417\u0432\u0443\u043a: \u0414\u0430";
                                MusicPlayer.play(5, -1);
                            }
                            else
                            {
                                menuItems[3] = "\u0417\u0432\u0443\u043a: \u043d\u0435\u0442";
                                MusicPlayer.stop();
                            }
                            break;

                        case 4:
                            setState(MAIN_CONTROLS);
                            // The help text starts at the top of its clip.
                            helpY = 65;
                            break;

                        case 5:
                            setState(MAIN_CREDITS);
                            // Credits start at y 280, near the bottom of their panel, and scroll
                            // up from there.
                            creditsY = 280;
                            break;

                        case 6:
                            setState(CONFIRM_QUIT);
                            selected = 0;
                            break;
                    }
                }
                else
                {
                    switch (menuIndex)
                    {
                        case 0:
                            setState(LOADING_GAME);
                            mode = 2;
                            MusicPlayer.stop();
                            break;

                        case 1:
                            try
                            {
                                GameController.openUrl("http://games.example/go");
                                GameController.quit();
                                break;
                            } catch (Exception exception)
                            {
                                exception.printStackTrace();
                            }
                            break;

                        case 2:
                            if (MusicPlayer.enabled = !MusicPlayer.enabled)
                            {
                                menuItems[2] = "\u0417\u0432\u0443\u043a: \u0414\u0430";
                                MusicPlayer.play(5, -1);
                            }
                            else
                            {
                                menuItems[2] = "\u0417\u0432\u0443\u043a: \u043d\u0435\u0442";
                                MusicPlayer.stop();
                            }
                            break;

                        case 3:
                            setState(MAIN_CONTROLS);
                            helpY = 65;
                            break;

                        case 4:
                            setState(MAIN_CREDITS);
                            creditsY = 280;
                            break;

                        case 5:
                            setState(CONFIRM_QUIT);
                            selected = 0;
                            break;
                    }
                }
                break;
        }

        // The key is consumed whatever it was, so holding a key does not repeat it.
        keyCode = 4095;
    }

    private void drawTitle()
    {
        // Draws the title image at the top-left corner as the full background.
        graphics.drawImage(this.titleImage, 0, 0, 0);
    }
}
