/*
 * Runs Pman on a 100 x 100 screen, where the maze must scroll. Checks the scroll offsets, the
 * score panel that slides in when a round ends, and that the extra life still comes only once when
 * tall is false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A 100 x 100 screen, smaller than the 110 x 122 maze. */
public class SmallScreenTest
{
    static Pman game;

    @BeforeClass
    public static void startHost() throws Exception
    {
        game = GameHarness.start("--resizableDevice", "100", "100");
    }

    @Test
    public void theMazeScrollsWithThePlayerAndTheScorePanelSlidesIn() throws Exception
    {
        GameHarness.newGame(game);
        assertFalse(game.view.tall);
        // 122 − 100 = 22 rows of maze stay hidden vertically, while scrollX starts positive and
        // moves to 0 as the player moves.
        assertEquals(22, game.view.scrollY);
        assertTrue(game.view.scrollX > 0);
        GameHarness.waitUntil(() -> game.view.scrollX == 0);

        GameHarness.whilePaused(game, () -> game.view.pelletsLeft = 1);
        GameHarness.waitUntil(() -> game.state == Pman.STATE_SUCCESS);
        GameHarness.waitUntil(() -> game.view.panelY == 25);
        GameHarness.waitUntil(() -> game.state == Pman.STATE_NEW_ROUND);
        // The panel reaches 25 during the success phase and is off the 100-pixel screen again by
        // the new round.
        assertTrue(game.view.panelY >= 100);
    }

    @Test
    public void anExtraLifeComesOnceWithoutTheScoreRows() throws Exception
    {
        GameHarness.newGame(game);
        // Already above 20000, the next frame still grants the fourth life. Raising the score past
        // 40000 must not grant a fifth.
        GameHarness.whilePaused(game, () -> game.score = 20005);
        GameHarness.waitUntil(() -> game.lives == 4);
        GameHarness.whilePaused(game, () -> game.score = 40005);
        GameHarness.waitUntil(() -> game.score > 40010);
        assertEquals(4, game.lives);
    }
}
