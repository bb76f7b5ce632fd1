/*
 * Tests the midlet's start: the logo and loading screens leading to the menu, a pause and resume
 * by the host, and reading suite properties. Each test uses a fresh Game that is closed
 * afterwards.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    private Game game;

    @After
    public void close() {
        game.close();
    }

    @Test
    public void logosThenLoadingThenTitleThenMenu() {
        game = Game.start();
        // State 0 is the first logo screen, whose image must already be loaded; key '1' moves on
        // from it to state 17 before the title appears.
        assertEquals(0, game.state());
        assertNotNull(Game.get(game.canvas, "cmccImage"));
        game.key('1');
        game.waitState(17, 3000);
        game.waitState(Game.TITLE, 5000);
        assertNotNull(Game.get(game.canvas, "titleImage"));
        assertTrue((boolean) game.get("MusicPlayer", "enabled"));
        game.key('5');
        assertEquals(Game.MENU, game.state());
    }

    @Test
    public void pauseAndResumeKeepOneGameThatAnswersKeys() throws Exception {
        game = Game.menu();
        // Pausing and restarting through the host must not start a second game loop: exactly the
        // original loop thread must be running, and the canvas must still be shown and answer
        // keys.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Game.sleep(300);
        assertArrayEquals(new Thread[] {game.loop}, Game.loops());
        assertSame(game.canvas, Game.display().getCurrent());
        game.key(Game.DOWN);
        Game.sleep(200);
        assertEquals(1, Game.get(game.canvas, "menuIndex"));
    }


    @Test
    public void appPropertiesComeFromTheSuite() throws Exception {
        game = Game.start();
        // readAppProperty is a public static method, so it is invoked with a null target; a key
        // absent from the suite gives null.
        java.lang.reflect.Method read = game.type("GameController").getMethod("readAppProperty", String.class);
        assertEquals("Shadowbane", read.invoke(null, "MIDlet-Name"));
        assertNull(read.invoke(null, "No-Such-Key"));
    }
}
