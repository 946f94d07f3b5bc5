/*
 * Drives one shared Pman on the default 176 x 220 screen through a round's events and checks the
 * game's fields after each. Each test first calls newGame, which returns to the title and starts
 * over. Changes to the player, ghosts, pellets or score are made through whilePaused, so the game
 * loop reads them only once it resumes. Tests then poll with waitUntil until the loop has acted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of a round on the host's default screen (176 x 220, taller than 143). */
public class PlayTest
{
    /**
     * Set once per class, because the host keeps static state and runs one MIDlet per test class.
     */
    static Pman game;

    @BeforeClass
    public static void startHost() throws Exception
    {
        game = GameHarness.start();
    }

    /** The score that the pellets eaten so far give, 10 each. */
    static int pelletPoints()
    {
        // StartTest shows a new round holds 270 pellets, so with 265 left this gives 50. Score
        // minus this value is what came from ghosts or fruit.
        return (270 - game.view.pelletsLeft) * 10;
    }

    /** Puts the player on the actor, where the next frame finds the collision. */
    static void touch(MazeActor actor) throws InterruptedException
    {
        // posX >> 8 turns the 8.8 position into pixels and setPosition shifts it back, dropping
        // the fraction bits. What is left stays well inside the 4-pixel overlap that findCollision
        // needs.
        GameHarness.whilePaused(game, () -> game.player.setPosition(actor.posX >> 8, actor.posY >> 8));
    }

    /** Sets how many more frames ghosts 2 to 4 stay in the house. */
    static void setHouseWaits(int frames) throws InterruptedException
    {
        // A large value keeps those ghosts in state 3 for the whole test, and 0 lets them out on
        // the next frames.
        GameHarness.whilePaused(game, () -> {
            for (int i = 2; i < 5; i++)
                game.ghosts[i].waitTimer = frames;
        });
    }

    static void eatPowerPellet() throws InterruptedException
    {
        // The test relies on the pellet at pixel (0, 80) being the one that sets powerTimer above
        // 0.
        GameHarness.whilePaused(game, () -> game.player.setPosition(0, 80));
        GameHarness.waitUntil(() -> game.view.powerTimer > 0);
    }

    @Test
    public void steeringWaitsForAnOpeningStopsAtWallsAndEats() throws Exception
    {
        GameHarness.newGame(game);
        // With UP requested, dir stays 4 and requestedDir holds 1 until the player, moving left,
        // reaches x 32. There dir turns to 1, and the player stops at y 80 with velY 0.
        GameHarness.press(game, Canvas.UP);
        GameHarness.waitUntil(() -> game.player.posX >> 8 < 40);
        assertEquals(1, game.player.requestedDir);
        assertEquals(4, game.player.dir);
        GameHarness.waitUntil(() -> game.player.dir == 1);
        assertEquals(32, game.player.posX >> 8);
        GameHarness.waitUntil(() -> game.player.velY == 0);
        assertEquals(80, game.player.posY >> 8);
        assertTrue(game.score > 0);
        // The score equals pelletPoints exactly, so only pellets scored on the way.
        assertEquals(pelletPoints(), game.score);
    }

    @Test
    public void theSideTunnelWrapsThePlayerAcross() throws Exception
    {
        GameHarness.newGame(game);
        // The player moves left from x 8, so x can only pass 60 by wrapping. y 52 must not change
        // when it does.
        GameHarness.whilePaused(game, () -> game.player.setPosition(8, 52));
        GameHarness.waitUntil(() -> game.player.posX >> 8 > 60);
        assertEquals(52, game.player.posY >> 8);
    }

    @Test
    public void powerPelletFrightensChasingGhostsAndAnEatenOneGoesHome() throws Exception
    {
        GameHarness.newGame(game);
        // Ghosts 2 to 4 must stay in the house (state 3), so only ghost 1 meets the power pellet
        // outside.
        setHouseWaits(1000);
        eatPowerPellet();
        MazeActor ghost = game.ghosts[1];
        assertEquals(MazeActor.FLEE, ghost.state);
        assertEquals(10, ghost.col);
        assertEquals(8, ghost.dir);
        assertTrue(ghost.velX > 0);
        assertEquals(3, game.ghosts[2].state);
        assertTrue(game.view.powerTimer > 330);
        // The first ghost eaten is worth 200, and later ones double it, as the next test shows.
        assertEquals(200, game.bet);

        // Lowering the timer to 60 brings the end near. blink turning true is the phase where draw
        // skips FLEE actors.
        game.view.powerTimer = 60;
        GameHarness.waitUntil(() -> game.view.blink);
        GameHarness.waitUntil(() -> game.view.powerTimer == 0);
        assertEquals(MazeActor.NORMAL, ghost.state);
        assertEquals(6, ghost.col);

        // A second power pellet at (0, 8) frightens ghost 1 again so that it can be eaten.
        GameHarness.whilePaused(game, () -> game.player.setPosition(0, 8));
        GameHarness.waitUntil(() -> ghost.state == MazeActor.FLEE);
        touch(ghost);
        GameHarness.waitUntil(() -> ghost.state == MazeActor.DEAD);
        // Touching a fleeing ghost adds the bet of 200 and doubles it to 400.
        assertEquals(200, game.score - pelletPoints());
        assertEquals(400, game.bet);
        assertEquals(11, ghost.col);
        assertEquals(53, game.view.popupIconY);
        // A dead ghost goes through states 5 and then 4, with col back to 6, before it is NORMAL
        // again.
        GameHarness.waitUntil(() -> ghost.state == 5);
        GameHarness.waitUntil(() -> ghost.state == 4);
        assertEquals(6, ghost.col);
        GameHarness.waitUntil(() -> ghost.state == MazeActor.NORMAL);
    }

    @Test
    public void betDoublesForEachFleeingGhostEaten() throws Exception
    {
        GameHarness.newGame(game);
        // Releasing all ghosts and waiting until ghosts 2 to 4 are NORMAL puts all four outside
        // when the pellet is eaten.
        setHouseWaits(0);
        GameHarness.waitUntil(() -> game.ghosts[2].state == MazeActor.NORMAL
                && game.ghosts[3].state == MazeActor.NORMAL && game.ghosts[4].state == MazeActor.NORMAL);
        eatPowerPellet();
        for (int i = 1; i < 5; i++)
        {
            MazeActor ghost = game.ghosts[i];
            assertEquals(MazeActor.FLEE, ghost.state);
            touch(ghost);
            GameHarness.waitUntil(() -> ghost.state == MazeActor.DEAD);
        }
        assertEquals(3200, game.bet);
        // 200, 400, 800 and 1600 add to 3000, and the bet doubles past the last one to 3200.
        assertEquals(200 + 400 + 800 + 1600, game.score - pelletPoints());
        assertEquals((6 << 3) + 53, game.view.popupIconY);
    }

    @Test
    public void fruitShowsTwiceForNinetyFramesAndScoresItsBonus() throws Exception
    {
        GameHarness.newGame(game);
        // Eating one pellet from 181 leaves 180, which shows the fruit. The showFruitAndTouchIt
        // helper repeats this at 81 to 80.
        GameHarness.whilePaused(game, () -> game.view.pelletsLeft = 181);
        GameHarness.waitUntil(() -> game.fruit.active);
        assertEquals(180, game.view.pelletsLeft);
        assertTrue(game.view.fruitTimer > 80);
        // Cutting the timer to 5 shows that the fruit goes away by itself when its time runs out.
        game.view.fruitTimer = 5;
        GameHarness.waitUntil(() -> !game.fruit.active);

        // At level 0 the fruit is worth 200, and touching it also clears fruitTimer.
        assertEquals(200, showFruitAndTouchIt());
        assertEquals(0, game.view.fruitTimer);
        assertEquals(53, game.view.popupIconY);
    }

    /**
     * Leaves 81 pellets, puts the player before one so that eating it shows the fruit, then puts
     * the player on the fruit, where no pellet lies. Answers what touching it scored.
     */
    static int showFruitAndTouchIt() throws InterruptedException
    {
        GameHarness.whilePaused(game, () -> {
            game.view.pelletsLeft = 81;
            game.player.setPosition(40, 100);
        });
        GameHarness.waitUntil(() -> game.fruit.active);
        // A one-element array lets the lambda store the score, since a lambda cannot assign a
        // local variable.
        int[] before = new int[1];
        GameHarness.whilePaused(game, () -> {
            before[0] = game.score;
            game.player.setPosition(52, 64);
        });
        GameHarness.waitUntil(() -> !game.fruit.active);
        return game.score - before[0];
    }

    @Test
    public void ghostsLeaveTheHouseInTurnAndChaseAtTheLevelSpeed() throws Exception
    {
        GameHarness.newGame(game);
        assertEquals(MazeActor.NORMAL, game.ghosts[1].state);
        eatPowerPellet();
        MazeActor ghost = game.ghosts[3];
        // Ghost 3 leaves first while ghosts 2 and 4 wait on, with more than 60 and more than 110
        // frames left.
        GameHarness.waitUntil(() -> ghost.state != 3);
        assertEquals(3, game.ghosts[2].state);
        assertEquals(3, game.ghosts[4].state);
        assertTrue(game.ghosts[2].waitTimer > 60);
        assertTrue(game.ghosts[4].waitTimer > 110);
        GameHarness.waitUntil(() -> ghost.state == MazeActor.NORMAL);
        // It leaves at (50, 40), moving left at speedTable[3], the level 0 speed.
        assertEquals(50, ghost.posX >> 8);
        assertEquals(40, ghost.posY >> 8);
        assertEquals(-game.view.speedTable[3], ghost.velX);
    }

    @Test
    public void touchingAChasingGhostCostsALifeAndPlayGoesOn() throws Exception
    {
        GameHarness.newGame(game);
        touch(game.ghosts[1]);
        GameHarness.waitUntil(() -> game.state == Pman.STATE_DIE);
        // Pellets are read once dying starts, so the check can prove that losing a life does not
        // refill the maze.
        int pellets = game.view.pelletsLeft;
        GameHarness.waitUntil(() -> game.tick > 15);
        assertEquals(2, game.lives);
        assertEquals((3 << 3) + 53, game.view.popupIconY);
        GameHarness.waitUntil(() -> game.state == Pman.STATE_PLAY);
        assertEquals(2, game.lives);
        assertEquals(pellets, game.view.pelletsLeft);
        // The player comes back at the start row, y 88, as in StartTest.
        assertEquals(88, game.player.posY >> 8);
        assertTrue(game.player.active);
    }

    @Test
    public void clearingTheMazeStartsTheNextRound() throws Exception
    {
        GameHarness.newGame(game);
        // Only one pellet is left, so eating it clears the maze and starts STATE_SUCCESS.
        GameHarness.whilePaused(game, () -> game.view.pelletsLeft = 1);
        GameHarness.waitUntil(() -> game.state == Pman.STATE_SUCCESS);
        GameHarness.waitUntil(() -> game.state == Pman.STATE_NEW_ROUND && game.tick > 1);
        assertEquals(1, game.level);
        assertEquals(2, game.round);
        assertEquals(270, game.view.pelletsLeft);
        // Round 2 raises level to 1, refills 270 pellets and moves the player at speedTable[5].
        assertEquals(-game.view.speedTable[5], game.player.velX);
        GameHarness.waitUntil(() -> game.state == Pman.STATE_PLAY);
        eatPowerPellet();
        // The power time is shorter at level 1, between 230 and 240 frames, where level 0 gave
        // more than 330.
        assertTrue(game.view.powerTimer > 230 && game.view.powerTimer <= 240);
    }

    @Test
    public void levelStopsAtFourWhileTheRoundGoesOnAndKeepsTheLastBonus() throws Exception
    {
        GameHarness.newGame(game);
        GameHarness.whilePaused(game, () -> {
            // Level 4 stays 4 after the round, so the player speed comes from speedTable[20] and
            // the fruit pays 1000.
            game.level = 4;
            game.view.pelletsLeft = 1;
        });
        GameHarness.waitUntil(() -> game.state == Pman.STATE_NEW_ROUND && game.tick > 1);
        assertEquals(4, game.level);
        assertEquals(2, game.round);
        assertEquals(-game.view.speedTable[20], game.player.velX);
        GameHarness.waitUntil(() -> game.state == Pman.STATE_PLAY);
        assertEquals(1000, showFruitAndTouchIt());
        assertEquals((5 << 3) + 53, game.view.popupIconY);
    }

    @Test
    public void anExtraLifeComesOnceWhenTheScorePassesTwentyThousand() throws Exception
    {
        GameHarness.newGame(game);
        // 19995 plus one 10-point pellet crosses 20000 and gives the fourth life.
        GameHarness.whilePaused(game, () -> game.score = 19995);
        GameHarness.waitUntil(() -> game.lives == 4);
        assertEquals((7 << 3) + 53, game.view.popupIconY);
        // Crossing 40000 gives no second extra life. Waiting for shownScore to catch up lets the
        // game process the new score first.
        GameHarness.whilePaused(game, () -> game.score = 39995);
        GameHarness.waitUntil(() -> game.score > 40000 && game.shownScore == game.score);
        assertEquals(4, game.lives);
    }

    @Test
    public void leftSoftKeyAndTheHostPauseAndResumeAndRightSoftKeyLeavesForTheTitle() throws Exception
    {
        GameHarness.newGame(game);
        GameHarness.softKey(game, -6);
        assertEquals(Pman.STATE_PAUSE, game.state);
        game.view.serviceRepaints();
        int x = game.player.posX;
        Thread.sleep(300);
        assertEquals(x, game.player.posX);
        GameHarness.softKey(game, -6);
        assertEquals(Pman.STATE_PLAY, game.state);
        GameHarness.waitUntil(() -> game.player.posX != x);
        // The host's pauseApp and startApp must pause and resume play directly. startApp must
        // still leave just one GameLoop thread running.
        MIDletBridge.getMIDletAccess(game).pauseApp();
        assertEquals(Pman.STATE_PAUSE, game.state);
        MIDletBridge.getMIDletAccess(game).startApp();
        assertEquals(Pman.STATE_PLAY, game.state);
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof Pman.GameLoop).count());
        game.view.keyPressed(-7);
        GameHarness.waitUntil(() -> game.state == Pman.STATE_CONTINUE_2);
    }

    @Test
    public void tallScreenKeepsTheMazeStillAndDrawsTheScoreRows() throws Exception
    {
        GameHarness.newGame(game);
        assertTrue(game.view.tall);
        GameHarness.waitUntil(() -> game.score >= 50 && game.shownScore == game.score);
        // On this screen the scroll stays fixed at the leftover space halved: (176 − 110) / 2 = 33
        // and (220 − 122) / 2 = 49, both negative.
        assertEquals(-33, game.view.scrollX);
        assertEquals(-49, game.view.scrollY);
        assertEquals(game.lives, game.shownLives);
        assertFalse(game.view.redrawAll);
    }
}
