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
        long end = System.currentTimeMillis() + 30000;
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
}
