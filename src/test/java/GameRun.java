import java.io.File;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet inside MicroEmulator's Headless runner, in this JVM, and presses keys
 * through GameCanvas's own key handlers. The record store lives in target/home (user.home is set
 * there by the build), so a second start() reads what the first one saved.
 */
abstract class GameRun {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameScreen game;

    /** Starts the MIDlet (again) and waits until its GameScreen exists. */
    static GameScreen start() {
        GameScreen old = GameScreen.state;
        Headless.main(new String[] { "--appclassloader", "system", "--rms", "file",
                "--propertiesjad", "target/game.jad", "--resizableDevice", "240", "320", "GameMIDlet" });
        waitUntil("the game starts", () -> GameScreen.state != null && GameScreen.state != old
                && GameScreen.state.canvas != null, 10000);
        game = GameScreen.state;
        return game;
    }

    interface Condition {
        boolean holds();
    }

    static void waitUntil(String what, Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what + " (mode " + game.textFrame + ")");
            }
            sleep(10);
        }
    }

    static void waitMode(int mode, long millis) {
        waitUntil("mode " + mode, () -> game.textFrame == mode, millis);
    }

    /** One key press and release, held for a few frames so the game loop sees it. */
    static void press(int keyCode) {
        game.canvas.keyPressed(keyCode);
        sleep(120);
        game.canvas.keyReleased(keyCode);
        sleep(60);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** waitMode, then two painted frames, so the update that set the mode (and its menu) is done. */
    static void waitShown(int mode, long millis) {
        waitMode(mode, millis);
        for (int i = 0; i < 2; i++) {
            final int tick = game.tick;
            waitUntil("a frame is painted", () -> game.tick != tick, millis);
        }
    }

    /** The language list (5): a running intro or list goes on, anything else starts the MIDlet anew. */
    static void toLanguageList() {
        if (game == null || ended() || game.textFrame != 1 && game.textFrame != 5) {
            start();
        }
        waitShown(5, 20000);
    }

    /** The main menu (6) as a player reaches it: English, then a key on the notice. */
    static void toMainMenu() {
        if (game != null && game.textFrame == 6) {
            return;
        }
        toLanguageList();
        press(FIRE);
        waitShown(46, 10000);
        press(FIRE);
        waitShown(6, 10000);
    }

    /** True once the MIDlet has ended (the host's launcher has taken over). */
    static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != GameState.midlet;
    }

    /** Deletes the record stores in user.home (target/home), as on a phone the game was never on. */
    static void clearStore() {
        File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            File[] stores = suites[i].listFiles();
            for (int j = 0; stores != null && j < stores.length; j++) {
                stores[j].delete();
            }
        }
    }
}
