/*
 * Tests the map scenes of the levels in the emulator: new game and continue, dialogue paging,
 * walking and blocking, the camera and tile cache, talking to an NPC, the quest view and the pause
 * menu, level endings, the cheat code and an interruption by another screen. Each test builds its
 * own Game, either with a new game from the menu or with playLevel, which writes Level.SAV first.
 * The @After close stops the game loop. The tests read scene states as 0 for the map, 1 for the
 * pause menu, 2 for the quest view, 3 for a battle, 4 for a level end and 5 for help.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

public class LevelTest {
    private Game game;

    @After
    public void close() {
        game.close();
    }

    private int level() {
        return (int) Game.get(game.canvas, "level");
    }

    private Object dialogue(String field) {
        return game.get("DialogState", field);
    }

    private void cheat() {
        // Keys are typed 100 ms apart. Typing the same code again turns the cheat back off, as the
        // last cheat test checks.
        for (int key : new int[] {'*', '#', '3', '6', '6', '7', '2', '8', '7', '#'}) {
            game.key(key);
            Game.sleep(100);
        }
    }

    @Test
    public void newGameOpensLevelZeroWithItsIntro() {
        game = Game.menu().play("Новая");
        assertEquals(0, level());
        assertEquals(true, dialogue("open"));
        assertEquals("大竹峰", dialogue("currentLine"));
    }

    @Test
    public void newGameOverASaveAsksBeforeDeletingIt() throws Exception {
        game = Game.start();
        game.save("Level.SAV", new byte[] {0, 0, 0, 4});
        game.save("GameMode.SAV", new byte[56]);
        game.toMenu().choose("Новая");
        // State 18 asks before a new game replaces a save. Pressing 8 then 5 keeps the save and
        // returns to MENU, while 5 alone accepts.
        assertEquals(18, game.state());
        game.keys('8', '5');
        assertEquals(Game.MENU, game.state());
        assertNotNull(game.load("Level.SAV"));
        game.choose("Новая");
        game.key('5');
        game.waitState(Game.PLAYING, 8000);
        assertEquals(Game.PLAYING, game.state());
        assertEquals(0, level());
        // Accepting deletes both Level.SAV and GameMode.SAV before level 0 starts.
        assertNull(game.load("Level.SAV"));
        assertNull(game.load("GameMode.SAV"));
    }

    @Test
    public void dialogueShowsMessageLinesWholeAndPagesTheOthers() {
        game = Game.menu().play("Новая");
        assertEquals(true, dialogue("messageLine"));
        game.key('5');
        assertEquals(false, dialogue("messageLine"));
        assertArrayEquals(new String[] {"Ли Xifan: где я?"}, (String[]) dialogue("pageLines"));
        game.keys('5', '5', '5');
        assertEquals(4, dialogue("lineIndex"));
        assertTrue(((String[]) dialogue("pageLines")).length > 2);
        game.key('5');
        assertEquals(4, dialogue("lineIndex"));
        assertEquals(1, dialogue("pageIndex"));
        game.skipDialogue();
        // Walking up checks that the map takes movement again once the dialogue has closed.
        game.run(Game.UP, 300, 274);
    }

    @Test
    public void hiddenIntroLineRemovesTheSecondNpcOnLevelFive() throws Exception {
        game = Game.start().playLevel(5);
        Object[] npcs = (Object[]) Game.get(game.scene(), "npcs");
        assertNotNull(npcs[1]);
        game.skipDialogue();
        // After the dialogue ends, the pause gives the loop time to act on the hidden intro line
        // and remove NPC 1.
        Game.sleep(200);
        assertNull(npcs[1]);
        assertEquals(false, dialogue("hidden"));
    }

    @Test
    public void heroMovesUntilBlockedAndTheCameraFollows() {
        game = Game.menu().play("Новая");
        game.skipDialogue();
        // the NPC's tile stops him going left, a rock's tile going up
        game.hold(Game.LEFT, 1000);
        // Holding left for one second stops at (272, 264), blocked by the NPC's tile.
        assertEquals(272, game.heroX());
        assertEquals(264, game.heroY());
        game.run(Game.RIGHT, 296, 276);
        // Key '2' moves the hero with animState 1 while held and 0 after release. Five of walkTo's
        // (+4, -2) up steps take him from (296, 276) to (316, 266).
        game.display().keyPressed('2');
        Game.sleep(300);
        assertEquals(1, Game.get(game.hero(), "animState"));
        Game.sleep(700);
        game.display().keyReleased('2');
        Game.sleep(100);
        assertEquals(0, Game.get(game.hero(), "animState"));
        assertEquals(316, game.heroX());
        assertEquals(266, game.heroY());
        assertEquals(0, Game.get(game.hero(), "facing"));
        Game.sleep(100);
        // The camera keeps the hero 120 px from its left edge in a view 240 px wide, and rests at
        // the map's bottom: 50 rows of 8 px less the 320 px view height.
        int cameraX = (int) Game.get(game.scene(), "cameraX"), cameraY = (int) Game.get(game.scene(), "cameraY");
        assertEquals(316 - 120, cameraX);
        assertEquals(50 * 8 - 320, cameraY);
        // The tile cache spans the 16 px columns and 8 px rows that the view covers, from the
        // camera to camera + 239 and camera + 319.
        assertEquals(cameraX >> 4, game.get("MapScene", "cachedCol0"));
        assertEquals((cameraX + 239) >> 4, game.get("MapScene", "cachedCol1"));
        assertEquals(cameraY >> 3, game.get("MapScene", "cachedRow0"));
        assertEquals((cameraY + 319) >> 3, game.get("MapScene", "cachedRow1"));
    }

    @Test
    public void fiveNearAnNpcShowsItsLine() {
        game = Game.menu().play("Новая");
        game.skipDialogue();
        // Pressing 5 with no NPC near opens nothing. From (284, 270) the NPC is within reach, and
        // its line opens.
        game.key('5');
        assertEquals(false, dialogue("open"));
        game.run(Game.LEFT, 284, 270);
        game.key('5');
        assertEquals(true, dialogue("open"));
        assertEquals("Чжан Цинсю: не будем проявлять!", ((String[]) dialogue("pageLines"))[0]);
    }

    @Test
    public void questViewOpensOnTheLeftSoftKeyAndCloses() {
        game = Game.menu().play("Новая");
        game.skipDialogue();
        // SOFT1 opens the quest view as scene state 2, and SOFT2 closes it back to the map.
        game.key(Game.SOFT1);
        assertEquals(2, game.sceneState());
        game.key(Game.SOFT2);
        assertEquals(0, game.sceneState());
    }

    @Test
    public void pauseMenuRowsSoundAndHelp() throws Exception {
        game = Game.menu().play("Новая");
        // Level 0's map plays track 8, and opening the pause menu stops the music, so the track
        // reads -1.
        game.waitTrack(8);
        game.skipDialogue();
        game.key(Game.SOFT2);
        assertEquals(1, game.sceneState());
        game.waitTrack(-1);
        // Pressing 2 takes the cursor to row 4, and 8 from there wraps it to row 1.
        game.key('2');
        assertEquals(4, Game.get(game.scene(), "cursor"));
        game.key('8');
        assertEquals(1, Game.get(game.scene(), "cursor"));
        // Row 2 toggles sound, changing its label and MusicPlayer.enabled, and row 3 opens help as
        // scene state 5.
        game.keys('8', '5');
        assertEquals("Звук: выкл", ((String[]) Game.get(game.scene(), "menuItems"))[2]);
        assertEquals(false, game.get("MusicPlayer", "enabled"));
        game.key('5');
        assertEquals("Звук: вкл ", ((String[]) Game.get(game.scene(), "menuItems"))[2]);
        game.keys('8', '5');
        assertEquals(5, game.sceneState());
        // Help starts at helpY 65. Scrolling down stops at a bottom below 65, and six presses up
        // bring it back to 65.
        game.keys('8', '8', '8', '8', '8');
        int bottom = (int) Game.get(game.canvas, "helpY");
        assertTrue(bottom < 65);
        game.key('8');
        assertEquals(bottom, Game.get(game.canvas, "helpY"));
        game.keys('2', '2', '2', '2', '2', '2');
        assertEquals(65, Game.get(game.canvas, "helpY"));
        game.key(Game.SOFT2);
        assertEquals(1, game.sceneState());
        game.key('5');
        assertEquals(0, game.sceneState());
    }

    @Test
    public void returnToMainMenuSavesAndContinueRestores() throws Exception {
        game = Game.menu().play("Новая");
        game.skipDialogue();
        game.run(Game.RIGHT, 300, 278);
        ((int[]) Game.get(game.scene(), "counters"))[1] = 2;
        // Pressing 5 on the return row asks for confirmation. Pressing 8 then 5 declines and stays
        // in the pause menu, while 2, 5 then 5 confirms, saves and leaves for MENU.
        game.keys(Game.SOFT2, '2', '5');
        assertEquals(true, Game.get(game.scene(), "confirming"));
        game.keys('8', '5');
        assertEquals(false, Game.get(game.scene(), "confirming"));
        assertEquals(1, game.sceneState());
        game.keys('2', '5', '5');
        game.waitState(Game.MENU, 5000);
        // The saves hold level 0 and 56 bytes of mode data. Continuing restores the hero at (300,
        // 278) facing 3, counters[1] at 2 and progress at 1, without replaying the intro.
        assertArrayEquals(new byte[] {0, 0, 0, 0}, game.load("Level.SAV"));
        assertEquals(56, game.load("GameMode.SAV").length);
        game.play("Продолжить");
        assertEquals(0, level());
        assertEquals(false, dialogue("open"));
        assertEquals(300, game.heroX());
        assertEquals(278, game.heroY());
        assertEquals(3, Game.get(game.hero(), "facing"));
        assertEquals(2, ((int[]) Game.get(game.scene(), "counters"))[1]);
        assertEquals(1, Game.get(game.scene(), "progress"));
    }

    @Test
    public void levelsEndAsTheirStoryGoes() throws Exception {
        // level 3 ends at its event and waits on the reward for 5
        game = Game.start().playLevel(3);
        // Reaching level 3's event ends the level as state 4. Pressing 5 loads level 4 and writes
        // it into the last byte of Level.SAV.
        game.skipDialogue();
        game.walkTo(168, 52);
        assertEquals(4, game.sceneState());
        game.key('5');
        game.waitState(Game.PLAYING, 8000);
        assertEquals(4, level());
        assertArrayEquals(new byte[] {0, 0, 0, 4}, game.load("Level.SAV"));
        game.close();
        // level 6 ends with its intro
        game = Game.start().playLevel(6);
        game.skipDialogue();
        // Level 6 ends as soon as its intro closes and goes through LOADING to level 7, whose
        // random battles have to be calmed again.
        game.waitState(Game.LOADING, 2000);
        game.waitState(Game.PLAYING, 8000);
        assertEquals(7, level());
        // level 7: the kind-1 event talks, the kind-0 event ends the level
        game.calm().skipDialogue();
        // On level 7 the kind-1 event only talks, and the kind-0 event further on ends the level.
        game.walkTo(152, 348);
        assertEquals("Разбойники: вызов, вызов", ((String[]) dialogue("pageLines"))[0]);
        game.skipDialogue();
        game.walkTo(488, 348);
        assertEquals(4, game.sceneState());
        game.close();
        // level 8: the event talks, then the scripted battle starts
        game = Game.start().playLevel(8);
        game.skipDialogue();
        game.walkTo(152, 348);
        // Level 8's event sets progress to 2, and its battle against enemy 9 starts when the talk
        // is over.
        assertEquals(2, Game.get(game.scene(), "progress"));
        game.skipDialogue();
        Game.waitFor(() -> game.sceneState() == 3, 2000);
        assertEquals(9, Game.get(Game.get(game.scene(), "battle"), "enemyIndex"));
        game.close();
        // level 9's intro ends the story
        game = Game.start().playLevel(9);
        game.skipDialogue();
        // Closing level 9's intro goes back to the main menu.
        game.waitState(Game.MENU, 8000);
    }

    @Test
    public void cheatCodeTogglesAndZeroPlaysEveryLevelThrough() {
        game = Game.menu();
        // A wrong start typed before the code does not stop the full code from working afterwards.
        game.keys('*', '#', '3', '1');
        cheat();
        assertEquals(true, game.get("GameCanvas", "cheatActivated"));
        game.play("Новая");
        for (int level = 0; level < 9; level++) {
            assertEquals(level, level());
            game.skipDialogue();
            // Level 6 ends by its intro alone, so 0 is pressed only on the other levels. A level
            // that stops in state 4 also needs a 5.
            if (level != 6) {
                game.key('0');
                if (game.sceneState() == 4) {
                    game.key('5');
                }
            }
            game.waitState(Game.LOADING, 2000);
            game.waitState(Game.PLAYING, 8000);
        }
        assertEquals(9, level());
        game.skipDialogue();
        game.waitState(Game.MENU, 8000);
        // The same code typed in the menu after level 9 turns the cheat off.
        cheat();
        assertEquals(false, game.get("GameCanvas", "cheatActivated"));
    }

    @Test
    public void interruptionOnTheMapOpensThePauseMenu() {
        game = Game.menu().play("Новая");
        game.skipDialogue();
        // Showing another screen moves the canvas to PAUSED. Back on the canvas, 5 returns it to
        // PLAYING with the scene's pause menu open.
        Game.display().setCurrent(new Form("Call"));
        game.waitState(Game.PAUSED, 2000);
        Game.display().setCurrent(game.canvas);
        Game.sleep(300);
        game.key('5');
        assertEquals(Game.PLAYING, game.state());
        assertEquals(1, game.sceneState());
    }
}
