import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Pman in MicroEmulator's headless host, as a phone would, and waits for what the game's
 * own loop does. MicroEmulator keeps static state, so each test class gets one MIDlet.
 */
final class GameHarness
{
    static Pman start(String... deviceArgs) throws InterruptedException
    {
        final String[] args = new String[deviceArgs.length + 5];
        args[0] = "--rms";
        args[1] = "memory";
        System.arraycopy(deviceArgs, 0, args, 2, deviceArgs.length);
        args[args.length - 3] = "--appclassloader";
        args[args.length - 2] = "system";
        args[args.length - 1] = "Pman";
        Thread host = new Thread(() -> Headless.main(args));
        host.setDaemon(true);
        host.start();
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Pman);
        return (Pman) MIDletBridge.getCurrentMIDlet();
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the game never reached the awaited state");
            Thread.sleep(2);
        }
    }

    static void press(Pman game, int gameAction)
    {
        game.view.keyPressed(game.view.getKeyCode(gameAction));
    }

    /** Waits for a sequence under way to end, leaves play or pause for the title, and waits for it. */
    static void toTitle(Pman game) throws InterruptedException
    {
        while (game.state != Pman.STATE_CONTINUE_2)
        {
            waitUntil(() -> game.state == Pman.STATE_PLAY || game.state == Pman.STATE_PAUSE
                    || game.state == Pman.STATE_CONTINUE_2);
            if (game.state != Pman.STATE_CONTINUE_2)
                softKey(game, game.state == Pman.STATE_PAUSE ? -6 : -7);
        }
    }

    /** Starts a game from the title with the left soft key and waits for play. */
    static void newGame(Pman game) throws InterruptedException
    {
        toTitle(game);
        // A key that lands between the title's check and the pause check is dropped: press again.
        do
            softKey(game, -6);
        while (game.state == Pman.STATE_CONTINUE_2);
        waitUntil(() -> game.state == Pman.STATE_PLAY);
    }

    /** Presses a soft key and waits until the loop has taken it. */
    static void softKey(Pman game, int keyCode) throws InterruptedException
    {
        game.view.keyPressed(keyCode);
        waitUntil(() -> game.view.lastKey == -100);
    }

    /** Pauses play with the left soft key, makes the change while nothing moves, and resumes. */
    static void whilePaused(Pman game, Runnable change) throws InterruptedException
    {
        softKey(game, -6);
        game.view.serviceRepaints();
        change.run();
        softKey(game, -6);
    }
}
