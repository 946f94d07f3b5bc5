import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest
{
    @Test
    public void titleRunsAndFireStartsARound() throws Exception
    {
        Pman game = GameHarness.start();
        GameHarness.waitUntil(() -> game.state == Pman.STATE_CONTINUE_2 && game.tick > 10);
        assertEquals(5000, game.hi_score);

        GameHarness.press(game, Canvas.FIRE);
        GameHarness.waitUntil(() -> game.state == Pman.STATE_NEW_ROUND && game.tick > 1);
        assertEquals(0, game.score);
        assertEquals(3, game.lives);
        assertEquals(1, game.round);
        assertEquals(0, game.level);
        assertEquals(270, game.view.pelletsLeft);
        assertEquals(52, game.player.posX >> 8);
        assertEquals(88, game.player.posY >> 8);
        assertTrue(game.player.velX < 0);

        GameHarness.waitUntil(() -> game.state == Pman.STATE_PLAY);
    }
}
