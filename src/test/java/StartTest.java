/*
 * Checks the title screen and the start of a new round. The host runs with an in-memory record
 * store, so no high score has been saved before. The title's tick counter rises past 215 and
 * starts again near 0 without leaving the title. LEFT is ignored there, and FIRE starts round 1
 * with its opening values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest
{
    static Pman game;

    @BeforeClass
    public static void startHost() throws Exception
    {
        game = GameHarness.start();
    }

    @Test
    public void theTitleCyclesAndKeepsTheDefaultHighScoreWhenNoneIsStored() throws Exception
    {
        GameHarness.toTitle(game);
        // With nothing stored, hi_score keeps its default of 5000.
        assertEquals(5000, game.hi_score);
        GameHarness.waitUntil(() -> game.tick > 215);
        // The tick falls below 5 after passing 215 while the state is still the title, so the
        // title loops.
        GameHarness.waitUntil(() -> game.tick < 5);
        assertEquals(Pman.STATE_CONTINUE_2, game.state);
    }

    @Test
    public void fireStartsARoundAndOtherKeysLeaveTheTitle() throws Exception
    {
        GameHarness.toTitle(game);
        GameHarness.press(game, Canvas.LEFT);
        int tick = game.tick;
        // Waiting for a few ticks gives the loop time to process LEFT before checking that the
        // state did not change.
        GameHarness.waitUntil(() -> Math.abs(game.tick - tick) > 2);
        assertEquals(Pman.STATE_CONTINUE_2, game.state);

        GameHarness.press(game, Canvas.FIRE);
        GameHarness.waitUntil(() -> game.state == Pman.STATE_NEW_ROUND && game.tick > 1);
        assertEquals(0, game.score);
        assertEquals(3, game.lives);
        assertEquals(1, game.round);
        assertEquals(0, game.level);
        assertEquals(270, game.view.pelletsLeft);
        assertEquals(52, game.player.posX >> 8);
        assertEquals(88, game.player.posY >> 8);
        // A new game starts at level 0 and round 1 with 3 lives. The player is at (52, 88),
        // already moving left.
        assertTrue(game.player.velX < 0);
        GameHarness.waitUntil(() -> game.state == Pman.STATE_PLAY);
    }
}
