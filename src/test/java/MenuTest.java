/*
 * JUnit tests drive the running game's main menu and its sub-screens by sending key presses
 * through the Game helper. They then read canvas fields such as menuItems, menuIndex, helpY and
 * creditsY to check the result. Each test builds its own Game, and close shuts it down after the
 * test, so no state carries from one test to the next. Where the game reacts on its own thread,
 * tests sleep, or wait for a state, a track or a host call, before asserting.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
    private Game game;

    @After
    public void close() {
        game.close();
    }

    /**
     * Reads the canvas's current menu labels; the list depends on saves and on the sound setting,
     * so tests read it afresh each time.
     */
    private String[] items() {
        return (String[]) Game.get(game.canvas, "menuItems");
    }

    private int index() {
        return (int) Game.get(game.canvas, "menuIndex");
    }

    @Test
    public void browseWrapsBothWaysOverTheListWithoutSaves() {
        game = Game.menu();
        assertArrayEquals(new String[] {"Новая", "Больше игр", "Звук: Да", "Справка", "Об игре", "Выход"}, items());
        // Key '8' moves down one item; the sleeps give the game loop time to apply a key before
        // the index is read.
        game.key('8');
        Game.sleep(150);
        assertEquals(1, index());
        game.key(Game.UP);
        Game.sleep(150);
        // From index 0, one more step up wraps to the last of the six items, index 5; DOWN from
        // there wraps back to 0.
        game.key('2');
        Game.sleep(150);
        assertEquals(5, index());
        game.key(Game.DOWN);
        Game.sleep(150);
        assertEquals(0, index());
    }

    @Test
    public void aSaveAddsContinueFirst() throws Exception {
        game = Game.start();
        // A four-byte Level.SAV is enough for the menu to offer continuing; that item goes first
        // and pushes every other item down one, so the sound item moves from index 2 to 3.
        game.save("Level.SAV", new byte[4]);
        game.toMenu();
        assertEquals("Продолжить", items()[0]);
        assertEquals("Звук: Да", items()[3]);
    }

    @Test
    public void soundItemFlipsLabelAndMenuTheme() throws Exception {
        game = Game.menu();
        // Track 5 is the menu theme: choosing the sound item turns music off and waitTrack(-1)
        // checks for silence, then '5' on the same, still selected, item turns it back on.
        game.waitTrack(5);
        game.choose("Звук: Да");
        assertEquals("Звук: нет", items()[2]);
        assertFalse((boolean) game.get("MusicPlayer", "enabled"));
        game.waitTrack(-1);
        game.key('5');
        assertEquals("Звук: Да", items()[2]);
        game.waitTrack(5);
    }

    @Test
    public void helpScrollsWithinItsLimitsAndReturns() {
        game = Game.menu();
        game.choose("Справка");
        assertEquals(Game.HELP, game.state());
        // Eight presses of '8' reach the bottom limit, below the starting helpY of 65; a further
        // DOWN must leave it unchanged, and eight UP presses must stop exactly at 65 again.
        for (int i = 0; i < 8; i++) {
            game.key('8');
        }
        int bottom = (int) Game.get(game.canvas, "helpY");
        assertTrue(bottom < 65);
        game.key(Game.DOWN);
        assertEquals(bottom, Game.get(game.canvas, "helpY"));
        for (int i = 0; i < 8; i++) {
            game.key(Game.UP);
        }
        assertEquals(65, Game.get(game.canvas, "helpY"));
        game.key(Game.SOFT2);
        assertEquals(Game.MENU, game.state());
    }

    @Test
    public void creditsScrollUpAndStartAgain() {
        game = Game.menu();
        game.choose("Об игре");
        assertEquals(Game.CREDITS, game.state());
        int last = (int) Game.get(game.canvas, "creditsY");
        boolean restarted = false;
        // Credits scroll by lowering creditsY, so a rise means the text started again; polling
        // every 50 ms for up to 150 rounds allows about 7.5 seconds for the wrap.
        for (int i = 0; i < 150 && !restarted; i++) {
            Game.sleep(50);
            int y = (int) Game.get(game.canvas, "creditsY");
            restarted = y > last;
            last = y;
        }
        assertTrue(restarted);
        game.key(Game.SOFT2);
        assertEquals(Game.MENU, game.state());
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        game = Game.menu();
        game.choose("Выход");
        assertEquals(Game.QUIT, game.state());
        // On the quit prompt, '8' moves to the other choice and '5' picks it, returning to the
        // menu; '5' there reopens the prompt, and '5' on its first choice confirms.
        game.key('8');
        game.key('5');
        assertEquals(Game.MENU, game.state());
        game.key('5');
        assertEquals(Game.QUIT, game.state());
        game.key('5');
        // Ending is seen through the recorded notifyDestroyed host call; the running flag and the
        // silent player then show that the loop and music have stopped.
        Game.waitFor(() -> game.hostCalls.contains("notifyDestroyed:"), 2000);
        assertFalse((boolean) Game.get(game.canvas, "running"));
        game.waitTrack(-1);
    }

    @Test
    public void moreGamesRequestsTheUrlAndEnds() {
        game = Game.menu();
        game.choose("Больше игр");
        // Only host calls are checked: the platform request must be the first one recorded, and
        // the midlet must end afterwards.
        Game.waitFor(() -> game.hostCalls.contains("notifyDestroyed:"), 2000);
        assertEquals("platformRequest:http://games.example/go", game.hostCalls.get(0));
    }

    @Test
    public void interruptionPausesAndFiveReturnsToTheScreen() throws Exception {
        game = Game.menu();
        // null stands for the menu itself, so the same interruption is tried on the menu and on
        // the help screen.
        for (String screen : new String[] {null, "Справка"}) {
            if (screen != null) {
                game.choose(screen);
            }
            int shown = game.state();
            // Showing another Displayable hides the canvas, which must pause the game and stop the
            // music; showing the canvas again and pressing '5' must bring back the screen saved in
            // shown, with the menu theme.
            Game.display().setCurrent(new Form("Call"));
            game.waitState(Game.PAUSED, 2000);
            game.waitTrack(-1);
            Game.display().setCurrent(game.canvas);
            Game.sleep(300);
            game.key('5');
            assertEquals(shown, game.state());
            game.waitTrack(5);
        }
    }
}
