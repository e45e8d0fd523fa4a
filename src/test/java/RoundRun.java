/** Key paths into the game's rounds, shared by the property, auction and game-end tests. */
abstract class RoundRun extends GameRun {

    /** Presses key until done holds; a short press no frame saw (a slow machine) is repeated. */
    static void press(int key, Condition done) {
        for (int i = 0; i < 3 && !done.holds(); i++) {
            press(key);
            long end = System.currentTimeMillis() + 3000;
            while (!done.holds() && System.currentTimeMillis() < end) {
                sleep(10);
            }
        }
        waitUntil("key " + key + " acts", done, 1);
    }

    static void pressTo(int key, int mode) {
        press(key, () -> game.textFrame == mode);
    }

    /** Starts the MIDlet once per JVM (English), or leaves a game through the pause menu. */
    static void toMainMenu() {
        if (game == null) {
            start();
            waitMode(5, 20000);
            pressTo(FIRE, 46);
            press(FIRE, () -> game.textFrame != 46);
        } else if (game.textFrame != 6) {
            game.canvas.hideNotify();
            waitMode(7, 5000);
            press(DOWN, () -> MenuList.cursor == 1);
            press(FIRE, () -> game.playerCount != 0 || game.textFrame == 6);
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
        pressTo(FIRE, 15);
        pressTo(FIRE, 17);
        pressTo(FIRE, 10);
        for (int i = 0; i < 40 && game.textFrame != 28; i++) {
            press(FIRE);
            sleep(200);
        }
        waitMode(28, 5000);
    }

    /** Leaves the grid downwards in mode 22 or 28 and confirms; returns the mode the prompt leads to. */
    static int confirmDone() {
        for (int i = 0; i < 10 && game.panelY != -1; i++) {
            press(DOWN);
        }
        pressTo(FIRE, 33);
        return game.returnMode;
    }

    /** From the build round: plays the day up to the summary (31) or the end screen (32). */
    static void playDay() {
        confirmDone();
        press(FIRE, () -> game.textFrame != 33);
        waitUntil("the day ends", () -> game.textFrame == 31 || game.textFrame == 32, 120000);
    }

    /** From the summary: standings (40), then the prompt, then the property round (22). */
    static void toPropertyRound() {
        pressTo(FIRE, 40);
        pressTo(FIRE, 33);
        pressTo(FIRE, 22);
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
