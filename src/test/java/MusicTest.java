/*
 * Tests of background music watch which track plays through waitTrack, where -1 means silence.
 * backInTime moves the scene's lastPlayTime 61 seconds back, so a once-a-minute restart is due at
 * once instead of after a real wait.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

public class MusicTest {
    private Game game;

    @After
    public void close() {
        game.close();
    }

    private void backInTime() {
        Game.set(game.scene(), "lastPlayTime", System.currentTimeMillis() - 61000);
    }

    @Test
    public void levelThemeRestartsAtMostOnceAMinuteAndThePauseMenuStopsIt() throws Exception {
        game = Game.start().playLevel(1);
        game.waitTrack(3);
        ((Player) game.get("MusicPlayer", "player")).stop();
        Game.sleep(500);
        game.waitTrack(-1);
        backInTime();
        game.waitTrack(3);
        game.skipDialogue();
        game.key(Game.SOFT2);
        game.waitTrack(-1);
        game.key('5');
        game.waitTrack(3);
        // After this key sequence the scene is in state 0, and there the theme must not restart
        // even when a minute has passed.
        game.keys(Game.SOFT2, '8', '5', '2', '5');
        assertEquals(0, game.sceneState());
        backInTime();
        Game.sleep(500);
        game.waitTrack(-1);
    }

    @Test
    public void withSoundOffNothingPlays() throws Exception {
        game = Game.menu();
        game.choose("Звук: Да");
        game.play("Новая");
        Game.sleep(500);
        game.waitTrack(-1);
        game.skipDialogue();
        // Pinning the scene's random field at 0 makes the run repeatable; holding RIGHT for 600 ms
        // reaches scene state 3, which must stay silent too.
        Game.fix(game.scene(), "random", 0);
        game.hold(Game.RIGHT, 600);
        assertEquals(3, game.sceneState());
        game.waitTrack(-1);
    }

    @Test
    public void playerErrorsGoToTheErrorLogAndTheGameGoesOn() throws Exception {
        game = Game.menu();
        ((byte[][]) game.get("MusicPlayer", "trackData"))[5] = new byte[] {1, 2, 3};
        game.choose("Звук: Да");
        game.key('5');
        assertTrue((String) game.get("GameCanvas", "errorLog"), ((String) game.get("GameCanvas", "errorLog")).startsWith("1-"));
        game.key('8');
        Game.sleep(200);
        assertEquals(3, Game.get(game.canvas, "menuIndex"));
    }
}
