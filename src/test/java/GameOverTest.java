import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** On a 100 x 100 screen, where the score panel slides in at the end. */
public class GameOverTest
{
    @Test
    public void losingTheLastLifeSavesTheHighScoreThatTheNextStartReads() throws Exception
    {
        Pman game = GameHarness.start("--resizableDevice", "100", "100");
        GameHarness.newGame(game);
        GameHarness.whilePaused(game, () -> {
            game.lives = 1;
            game.score = 6000;
            game.player.setPosition(game.ghosts[1].posX >> 8, game.ghosts[1].posY >> 8);
        });
        GameHarness.waitUntil(() -> game.state == Pman.STATE_DIE && game.tick > 50);
        assertEquals(0, game.lives);
        assertEquals((6 << 3) + 53, game.view.popupIconY);
        GameHarness.waitUntil(() -> game.view.panelY == 25);
        GameHarness.waitUntil(() -> game.state == Pman.STATE_CONTINUE_2);
        assertEquals(game.score, game.hi_score);

        // The right soft key at the title quits; then the host starts the MIDlet anew.
        game.view.keyPressed(-7);
        GameHarness.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != game);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        GameHarness.waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Pman);
        assertEquals(game.score, ((Pman) MIDletBridge.getCurrentMIDlet()).hi_score);
    }
}
