/** Key paths into the game's rounds, shared by the property, auction and game-end tests. */
abstract class RoundRun extends GameRun {

    /** Starts the MIDlet once per JVM, chooses English and waits for the main menu. */
    static void toMainMenu() {
        if (game == null) {
            start();
            waitMode(5, 20000);
            press(FIRE);
            waitMode(46, 5000);
            press(FIRE);
        } else if (game.textFrame != 6) {
            game.canvas.hideNotify(); // the pause menu's second entry leads to the main menu
            waitMode(7, 5000);
            press(DOWN);
            press(FIRE);
        }
        waitMode(6, 20000);
    }

    /** Starts the game once per JVM; rule tests need only its loaded tables. */
    static void started() {
        if (game == null) {
            toMainMenu();
        }
    }

    /** New game in the first scenario with the first company, up to the build round (28). */
    static void newGame() {
        toMainMenu();
        press(FIRE);
        waitMode(15, 5000);
        press(FIRE);
        waitMode(17, 5000);
        press(FIRE);
        waitMode(10, 5000);
        for (int i = 0; i < 40 && game.textFrame != 28; i++) {
            press(FIRE);
            sleep(200);
        }
        waitMode(28, 5000);
    }

    /** Leaves the grid downwards in mode 22 or 28 and confirms; returns the mode the prompt leads to. */
    static int confirmDone() {
        for (int i = 0; i < 8 && game.panelY != -1; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitMode(33, 5000);
        return game.returnMode;
    }

    /** From the build round: plays the day up to the summary (31) or the end screen (32). */
    static void playDay() {
        confirmDone();
        press(FIRE);
        waitUntil("the day ends", () -> game.textFrame == 31 || game.textFrame == 32, 120000);
    }

    /** From the summary: standings (40), then the prompt, then the property round (22). */
    static void toPropertyRound() {
        press(FIRE);
        waitMode(40, 5000);
        press(FIRE);
        waitMode(33, 5000);
        press(FIRE);
        waitMode(22, 5000);
    }

    /** Calls one of the game's own private rules by name. */
    static Object call(String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : TycoonGame.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Street street() {
        return GameState.tiles[game.stats[game.panelY][game.panelX]];
    }
}
