import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet inside MicroEmulator's Headless runner, in this JVM, and presses keys
 * through GameCanvas's own key handlers. The record store lives under target/home, in a folder of
 * this JVM's, so a second start() reads what the first one saved. The paths below go as a
 * player's keys would: a key is held until a frame has seen it, a key that did not act is pressed
 * again, and after a mode change two frames are painted before the next key.
 */
abstract class GameRun {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Percent of the rent and build cost by quality (a building's curve). */
    static final int[] PERCENT = { 50, 100, 200 };

    static GameScreen game;

    static {
        // Each test class runs in a JVM of its own, like a phone of its own: its record store
        // starts empty, and a JVM still ending cannot write into the next one's.
        System.setProperty("user.home", System.getProperty("user.home") + File.separator + System.nanoTime());
    }

    /**
     * Starts the MIDlet (again) and waits until its GameScreen exists. An earlier game's frame loop
     * is ended first: two games would both read the shared key flags.
     */
    static GameScreen start() {
        if (game != null) {
            closeGame();
        }
        GameScreen old = GameScreen.state;
        Headless.main(new String[] { "--appclassloader", "system", "--rms", "file",
                "--propertiesjad", "target/game.jad", "--resizableDevice", "240", "320", "GameMIDlet" });
        waitUntil("the game starts", () -> GameScreen.state != null && GameScreen.state != old
                && GameScreen.state.canvas != null, 10000);
        game = GameScreen.state;
        return game;
    }

    /** Ends the running game's frame loop, as closing the MIDlet on a phone would. */
    static void closeGame() {
        Thread loop = (Thread) get(game.canvas, "gameThread");
        // Interrupted again on each look, in case a call inside the loop swallowed one.
        waitUntil("the frame loop ends", () -> {
            loop.interrupt();
            return !loop.isAlive();
        }, 10000);
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Waits until c holds, then for one more painted frame (while the game paints), so the update
     * that made it hold is over before the test reads on.
     */
    static void waitUntil(String what, Condition c, long millis) {
        poll(what, c, millis);
        frames(1);
    }

    static void poll(String what, Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                String mode = game == null ? "" : " (mode " + game.mode + ")";
                throw new AssertionError("timed out waiting until " + what + mode);
            }
            sleep(5);
        }
    }

    static void waitMode(int mode, long millis) {
        waitUntil("mode " + mode, () -> game.mode == mode, millis);
    }

    /** waitMode, then two painted frames, so the update that set the mode (and its menu) is done. */
    static void waitShown(int mode, long millis) {
        waitMode(mode, millis);
        frames(2);
    }

    /** Waits until the game has painted n more frames; one that paints none is not waited for. */
    static void frames(int n) {
        for (int i = 0; i < n && painting(); i++) {
            final int tick = game.tick;
            poll("a frame is painted", () -> game.tick != tick || !painting(), 5000);
        }
    }

    /** True while the game's frame loop runs and paints: shown, neither ended nor closed. */
    static boolean painting() {
        return game != null && game.canvas.isShown() && !ended() && ((Thread) get(game.canvas, "gameThread")).isAlive();
    }

    /**
     * One key press and release, held at least 120 ms and until two frames are painted (at most
     * 3 s), so an update has seen it even when a sound starting held up a frame.
     */
    static void press(int keyCode) {
        game.canvas.keyPressed(keyCode);
        long start = System.currentTimeMillis();
        int tick = game.tick, seen = 0;
        while (System.currentTimeMillis() < start + 120
                || seen < 2 && painting() && System.currentTimeMillis() < start + 3000) {
            sleep(5);
            if (game.tick != tick) {
                tick = game.tick;
                seen++;
            }
        }
        game.canvas.keyReleased(keyCode);
        sleep(60);
    }

    /** Presses key until done holds; see repeat. */
    static void press(int key, Condition done) {
        repeat("key " + key + " acts", () -> press(key), done);
    }

    static void pressTo(int key, int mode) {
        press(key, () -> game.mode == mode);
    }

    /**
     * Does act until done holds. An act that changed nothing in 3 s is done again; a menu that
     * took a key (playerCount set) is waited for, as it acts after a delay. After a mode change
     * two frames are painted before the next act, after done one.
     */
    static void repeat(String what, Runnable act, Condition done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what + " (mode " + game.mode + ")");
            }
            int mode = game.mode;
            act.run();
            long step = System.currentTimeMillis() + 3000;
            while (!done.holds() && game.mode == mode && System.currentTimeMillis() < end
                    && (game.playerCount != 0 || System.currentTimeMillis() < step)) {
                sleep(10);
            }
            frames(game.mode != mode ? 2 : done.holds() ? 1 : 0);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The language list (5): a running intro or list goes on, anything else starts the MIDlet anew. */
    static void toLanguageList() {
        if (game == null || ended() || game.mode != 1 && game.mode != 5) {
            start();
        }
        waitShown(5, 20000);
    }

    /**
     * The main menu (6) as a player reaches it: from no game or an ended one, the intro or the
     * language list (English, then a key on the notice), the loading screen, or from a game through
     * the pause menu's "Main menu".
     */
    static void toMainMenu() {
        if (game == null || ended() || game.mode == 1 || game.mode == 5) {
            toLanguageList();
            pressTo(FIRE, 46);
        }
        if (game.mode == 46) {
            press(FIRE, () -> game.mode != 46);
        } else if (game.mode != 4 && game.mode != 6) {
            repeat("the pause menu", game.canvas::hideNotify, () -> game.mode == 7);
            press(DOWN, () -> MenuList.cursor == 1);
            pressTo(FIRE, 6);
        }
        waitShown(6, 30000);
    }

    /** Options (9) from the main menu: down to its row, at most four rows, and select it. */
    static void toOptions() {
        for (int i = 0; i < 4 && MenuList.values[MenuList.cursor + MenuList.scroll] != 3; i++) {
            press(DOWN);
        }
        pressTo(FIRE, 9);
    }

    /** A new game of that scenario and company row, up to its first build round (28); the player's street. */
    static Street newGame(int scenario, int company) {
        toMainMenu();
        pick(0, 15);
        pick(scenario, 17);
        pick(company, 10);
        confirmTo(28);
        return street();
    }

    /** Moves down that many rows of the menu on screen, selects and waits for the next mode. */
    static void pick(int row, int next) {
        for (int i = 0; i < row; i++) {
            int at = MenuList.cursor + MenuList.scroll;
            press(DOWN, () -> MenuList.cursor + MenuList.scroll != at);
        }
        pressTo(FIRE, next);
    }

    /** Confirms prompts, draws, results and other confirm-only screens, and drops out of auctions, until that mode. */
    static void confirmTo(int mode) {
        long end = System.currentTimeMillis() + 90000;
        while (game.mode != mode) {
            int m = game.mode;
            if (m == 27 && game.bidder == 0 && game.menuActive) {
                press(DOWN, () -> MenuList.cursor == 1);
                press(FIRE, () -> GameState.players[0].bid == -1);
            } else if (m == 10 || m == 14 || m == 25 || m == 26 || m >= 31 && m <= 33 || m >= 38 && m <= 41) {
                boolean draw = (m == 25 || m == 38) && game.countdown > 0; // a key ends it, the next confirms
                int back = game.returnMode; // a prompt can lead to the next prompt
                press(FIRE, () -> game.mode != m || game.returnMode != back || draw && game.countdown <= 0);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("mode " + mode + " not reached (mode " + game.mode + ")");
            }
            sleep(10);
        }
        frames(2);
    }

    /** Leaves the grid downwards in mode 22 or 28 and confirms; returns the mode the prompt leads to. */
    static int confirmDone() {
        for (int i = 0; i < 10 && game.panelY != -1; i++) {
            press(DOWN);
        }
        pressTo(FIRE, 33);
        return game.returnMode;
    }

    /** From the build round: the day runs, up to the summary (31) or the end screen (32). */
    static void playDay() {
        confirmDone();
        press(FIRE, () -> game.mode != 33);
        waitUntil("the day ends", () -> game.mode == 31 || game.mode == 32, 120000);
        frames(2);
    }

    /** Presses key until the street in view has turned to the side that holds. */
    static void turnTo(int key, Condition side) {
        for (int i = 0; i < 8 && !side.holds(); i++) {
            press(key);
        }
        if (!side.holds()) {
            throw new AssertionError("the street does not turn to that side");
        }
    }

    /** In the street view (29): an empty slot, then type, floors and quality rows, up to the cost (43). */
    static Building toCostConfirmation(int typeRow, int floorsRow, int qualityRow) {
        turnTo(RIGHT, () -> game.selectedTile.typeId == -1);
        Building b = game.selectedTile;
        pick(0, 18);
        pick(typeRow, 20);
        pick(floorsRow, 21);
        pick(qualityRow, 43);
        return b;
    }

    /** toCostConfirmation, confirmed: back in the street view, where the building goes up. */
    static Building build(int typeRow, int floorsRow, int qualityRow) {
        Building b = toCostConfirmation(typeRow, floorsRow, qualityRow);
        pressTo(FIRE, 29);
        return b;
    }

    /** The street under the grid cursor. */
    static Street street() {
        return GameState.tiles[game.stats[game.panelY][game.panelX]];
    }

    /** The text the game wrapped into its lines, joined again. */
    static String text() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < game.lineCount; i++) {
            s.append(i > 0 ? " " : "").append(game.lines[i]);
        }
        return s.toString();
    }

    /** The labels of the menu on screen, each followed by a space. */
    static String shown() {
        String s = "";
        for (int i = 0; i < MenuList.count; i++) {
            s += MenuList.labels[i] + " ";
        }
        return s;
    }

    /** The id of the sound in the current player, while that player is started; otherwise -1. */
    static int playing() {
        int current = (Integer) get(GameState.soundManager, "currentPlayer");
        if (current < 0 || ((Player[]) get(GameState.soundManager, "players"))[current].getState() != Player.STARTED) {
            return -1;
        }
        return ((int[]) get(GameState.soundManager, "soundIds"))[current];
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

    /** Calls one of the game's own private rules by name. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : TycoonGame.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A private field of owner (a class for a static one). */
    static Object get(Object owner, String name) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
