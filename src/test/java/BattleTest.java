/*
 * Plays random and scripted battles end to end. Each test walks the hero until a battle begins,
 * with the numbers from the battle's and the scene's random sources fixed so that the enemy and
 * the hands are known. It then presses keys and edits the battle's fields by reflection. The
 * battle moves through numbered phases that waitPhase polls: 0 is the intro, 1 choosing, 2 playing
 * a card, 3 and 4 the clash, 5 a loss and 6 a win. The @After close stops the game loop so that
 * the next test can start a new MIDlet.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class BattleTest {
    private Game game;
    private Object battle;

    @After
    public void close() {
        game.close();
    }

    private Object field(String name) {
        return Game.get(battle, name);
    }

    private byte[] stats(String side) {
        return (byte[]) field(side + "Stats");
    }

    private int phase() {
        // The phase is a byte, so the cast unboxes it before widening it to int for the
        // comparisons.
        return (byte) field("phase");
    }

    private void waitPhase(int phase) {
        Game.waitFor(() -> phase() == phase, 5000);
    }

    /** Walks on level `level` until a random battle starts, its random numbers fixed to these. */
    private void encounter(int level, int... rolls) throws Exception {
        // Level 0 is reached with a new game from the menu, and any other level by writing it into
        // Level.SAV and continuing.
        game = level == 0 ? Game.menu().play("Новая") : Game.start().playLevel(level);
        game.skipDialogue();
        battle = Game.get(game.scene(), "battle");
        // The rolls come out in order and the last one repeats. With 0 the enemy is 1, and with 2,
        // 0 it is enemy 2 with a bonus rolled.
        Game.fix(battle, "rng", rolls);
        // A random value of 0 lets the next step start a battle, undoing the calm that play set.
        Game.fix(game.scene(), "random", 0);
        // The key is held rather than tapped until scene state 3, the battle, appears, and is then
        // released.
        game.display().keyPressed(Game.RIGHT);
        Game.waitFor(() -> game.sceneState() == 3, 3000);
        game.display().keyReleased(Game.RIGHT);
    }

    /** Skips the intro and the choosing phase. */
    private void toPlay() {
        game.keys('5', Game.SOFT2);
        waitPhase(2);
    }

    /** Plays card `mine` against an enemy hand of `theirs`, and waits for the next phase to choose in. */
    @SuppressWarnings("unchecked")
    private void clash(int mine, int theirs) {
        // Setting the player's first card and every enemy card fixes the clash whichever card the
        // enemy picks. Cursor 0 then plays the card just set.
        Vector<Byte> left = (Vector<Byte>) field("leftRow"), right = (Vector<Byte>) field("rightRow");
        left.set(0, (byte) mine);
        for (int i = 0; i < right.size(); i++) {
            right.set(i, (byte) theirs);
        }
        Game.set(battle, "leftCursor", 0);
        game.key('5');
        waitPhase(3);
        // The clash runs through phases 3 and 4, and the wait ends in whatever phase follows them.
        Game.waitFor(() -> phase() != 3 && phase() != 4, 5000);
    }

    @Test
    public void everyFifthStepMayStartABattle() throws Exception {
        encounter(0, 0);
        assertEquals(0, phase());
        assertSame(Game.get(game.scene(), "altTiles"), Game.get(game.scene(), "drawTiles"));
        assertEquals(1, field("enemyIndex"));
        assertEquals(3, ((Vector<?>) field("leftRow")).size());
        game.waitTrack(0);
        game.key('5');
        assertEquals(1, phase());
    }

    @Test
    public void choosingMovesTheCursorAndSwapsMarkedCards() throws Exception {
        encounter(0, 0);
        game.key('5');
        game.key(Game.LEFT);
        assertEquals(2, field("leftCursor"));
        game.key('6');
        assertEquals(0, field("leftCursor"));
        game.keys('5', '5', '5');
        assertArrayEquals(new byte[] {1, 0, 0}, (byte[]) field("leftDiscards"));
        int pool = ((Vector<?>) field("leftPool")).size();
        assertTrue((int) field("phaseTicks") < 9);
        game.key(Game.SOFT2);
        waitPhase(2);
        assertEquals(pool - 1, ((Vector<?>) field("leftPool")).size());
    }

    @Test
    public void clashesFollowTheCardTable() throws Exception {
        encounter(0, 0);
        toPlay();
        int poolBefore = ((Vector<?>) field("leftPool")).size();
        // attack against attack: both lose the attack's hp
        clash(0, 0);
        // stats[0] reads as hp and stats[5] as the status turns. The left side goes 5, then stays
        // 5 behind the defence, then goes to 6 when healed.
        assertEquals(5, stats("left")[0]);
        assertEquals(5, stats("right")[0]);
        assertEquals(3, ((Vector<?>) field("leftRow")).size());
        assertEquals(poolBefore - 1, ((Vector<?>) field("leftPool")).size());
        // melee defence stops an attack
        clash(1, 0);
        assertEquals(5, stats("left")[0]);
        // healing against a defence heals, up to the fighter's hp
        clash(8, 1);
        assertEquals(6, stats("left")[0]);
        // the shield turns an ice strike back on its caster, who freezes
        clash(2, 5);
        // The enemy's ice strike is reflected, so its own hp drops to 3 and its status becomes 2.
        assertEquals(3, stats("right")[0]);
        assertEquals(2, stats("right")[5]);
        // a frozen side plays its status card instead of a hand card, and the attack hits
        clash(0, 0);
        // rightCard[1] is the card actually played, 10 instead of the hand's 0, and the enemy's
        // row keeps its 3 cards.
        assertEquals(10, ((byte[]) field("rightCard"))[1]);
        assertEquals(2, stats("right")[0]);
        assertEquals(3, ((Vector<?>) field("rightRow")).size());
        // a status attack dizzies the player, whose next turn passes by itself
        clash(1, 4);
        assertEquals(4, stats("left")[0]);
        assertEquals(1, stats("left")[5]);
        // While the player is dizzy, the next turn reaches phase 3 on its own with leftCursor at
        // -1.
        Game.waitFor(() -> phase() == 3, 3000);
        assertEquals(-1, field("leftCursor"));
    }

    @Test
    public void aWinReturnsToTheMapAndCountsTowardTheQuest() throws Exception {
        encounter(0, 0);
        ((int[]) Game.get(game.scene(), "counters"))[1] = 1;
        // counters[1] was set to 1 above, so this win makes it 2, and the later third win ends the
        // level as scene state 4.
        toPlay();
        stats("right")[0] = 1;
        clash(0, 0);
        assertEquals(6, phase());
        game.waitTrack(-1);
        Game.waitFor(() -> game.sceneState() == 0, 3000);
        // Back on the map the scene draws its normal tiles again, where during the battle it drew
        // altTiles.
        assertSame(Game.get(game.scene(), "tiles"), Game.get(game.scene(), "drawTiles"));
        assertEquals(2, ((int[]) Game.get(game.scene(), "counters"))[1]);
        // the third win finishes the quest
        Game.fix(game.scene(), "random", 0);
        game.display().keyPressed(Game.LEFT);
        Game.waitFor(() -> game.sceneState() == 3, 3000);
        game.display().keyReleased(Game.LEFT);
        game.key(Game.SOFT2);
        toPlay();
        stats("right")[0] = 1;
        clash(0, 0);
        Game.waitFor(() -> game.sceneState() == 4, 3000);
    }

    @Test
    public void aWinWithARolledBonusShowsItAndWaitsForFive() throws Exception {
        encounter(1, 2, 0);
        assertEquals(2, field("enemyIndex"));
        assertEquals(true, field("bonusRolled"));
        toPlay();
        stats("right")[0] = 1;
        clash(0, 0);
        // After 1.5 s the battle is still in win phase 6, because the rolled bonus waits for 5.
        // That key returns straight to the map and sets counters[2] to 1.
        Game.sleep(1500);
        assertEquals(6, phase());
        game.key('5');
        assertEquals(0, game.sceneState());
        assertEquals(1, ((int[]) Game.get(game.scene(), "counters"))[2]);
    }

    @Test
    public void aLossSavesAndContinueResumes() throws Exception {
        encounter(0, 0);
        toPlay();
        int x = game.heroX();
        stats("left")[0] = 1;
        clash(0, 0);
        // The loss phase 5 leads on 5 to the main menu and a Level.SAV of 0, 0, 0, 0. Continuing
        // from it puts the hero back at the x he had, with no dialogue open.
        assertEquals(5, phase());
        game.key('5');
        game.waitState(Game.MENU, 5000);
        assertArrayEquals(new byte[] {0, 0, 0, 0}, game.load("Level.SAV"));
        game.play("Продолжить");
        assertEquals(x, game.heroX());
        assertEquals(false, game.get("DialogState", "open"));
    }

    @Test
    public void zeroWinsAtOnceWithTheCheat() throws Exception {
        encounter(0, 0);
        // Without cheatActivated, 0 leaves the intro phase alone. With the flag set, it jumps to
        // win phase 6.
        game.key('0');
        assertEquals(0, phase());
        game.set("GameCanvas", "cheatActivated", true);
        game.key('0');
        assertEquals(6, phase());
    }

    @Test
    public void levelEightsScriptedBattleEndsTheLevel() throws Exception {
        game = Game.start().playLevel(8);
        game.skipDialogue();
        game.walkTo(152, 348);
        game.skipDialogue();
        Game.waitFor(() -> game.sceneState() == 3, 2000);
        battle = Game.get(game.scene(), "battle");
        // The battle on level 8 comes from its event's dialogue rather than from a random step,
        // against enemy 9, and winning it ends the level.
        assertEquals(9, field("enemyIndex"));
        game.waitTrack(0);
        toPlay();
        stats("right")[0] = 1;
        clash(0, 0);
        Game.waitFor(() -> game.sceneState() == 4, 3000);
    }
}
