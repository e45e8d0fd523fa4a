import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

/** Steps a player takes to reach the rounds, and the host's ways of hiding and closing the game. */
abstract class SaveRun extends GameRun {

    /** Waits out the intro, picks English, passes the notice and the loading screen. */
    static void toMainMenu() {
        waitMode(5, 20000);
        press(FIRE);
        waitMode(46, 10000);
        press(FIRE);
        waitMode(6, 20000);
        waitUntil("the main menu's five entries", () -> MenuList.count == 5, 5000);
    }

    /** Presses key until the game is in mode, waiting a little after each press. */
    static void pressUntil(int key, int mode, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (game.textFrame != mode) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("mode " + mode + " not reached (mode " + game.textFrame + ")");
            }
            press(key);
            long step = System.currentTimeMillis() + 1500;
            while (game.textFrame != mode && System.currentTimeMillis() < step) {
                sleep(10);
            }
        }
    }

    /** From the main menu: new game, first scenario and company, the draw, to the build round (28). */
    static void toBuildRound() {
        pressUntil(FIRE, 15, 10000);
        pressUntil(FIRE, 17, 10000);
        pressUntil(FIRE, 10, 10000);
        pressUntil(FIRE, 38, 10000);
        pressUntil(FIRE, 39, 15000);
        pressUntil(FIRE, 33, 10000);
        pressUntil(FIRE, 28, 10000);
    }

    /** From the build round's street view (29): empty slot, first type, floors, quality, cost (43). */
    static void toCostConfirmation() {
        pressUntil(FIRE, 18, 10000);
        pressUntil(FIRE, 20, 10000);
        pressUntil(FIRE, 21, 10000);
        pressUntil(FIRE, 43, 10000);
    }

    /** Moves the grid cursor below the grid, to the round's done bar. */
    static void toDoneBar() {
        for (int i = 0; i < 10 && game.panelY != -1; i++) {
            press(DOWN);
        }
    }

    /** In the build round, steps below the grid, confirms and starts the day. */
    static void startDay() {
        toDoneBar();
        pressUntil(FIRE, 33, 10000);
        pressUntil(FIRE, 30, 10000);
    }

    /** Hides the game's canvas the way the host does when another screen comes up. */
    static void hide() {
        Display.getDisplay(GameState.midlet).setCurrent(new Form("Call"));
        waitUntil("the canvas is hidden", () -> !game.canvas.isShown(), 5000);
    }

    static void show() {
        Display.getDisplay(GameState.midlet).setCurrent(game.canvas);
        waitUntil("the canvas is shown", () -> game.canvas.isShown(), 5000);
    }

    /** Ends the running game's frame loop, as closing the MIDlet on a phone would. */
    static void closeGame() {
        ((Thread) get(game.canvas, "gameThread")).interrupt();
    }

    /** Deletes the game's record store files, so the next start is a new player's. */
    static void clearStore() {
        File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            new File(suites[i], "MonoTyc.rs").delete();
        }
    }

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
