/** Plays the game through its own keys: to the main menu, a new game, prompts, one day. */
abstract class PlayThrough extends GameRun {

    static final int[] PERCENT = { 50, 100, 200 };

    /** The main menu, from the start of the MIDlet or from wherever a game is. */
    static void toMenu() {
        if (game == null) {
            start();
        }
        long end = System.currentTimeMillis() + 60000;
        while (game.textFrame != 6) {
            int m = game.textFrame;
            if (m == 22 || m == 23 || m == 28 || m == 29 || m == 37) {
                press(SOFT_RIGHT);
            } else {
                step();
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("no main menu (mode " + m + ")");
        }
    }

    /** Moves down to that row of the list on screen, selects it and waits for the next mode. */
    static void pick(int row, int next) {
        settle();
        for (int i = 0; i < row; i++) press(DOWN);
        press(FIRE);
        waitMode(next, 8000);
        settle();
    }

    /** Waits for two frames, so a mode change that plays a sound has ended before the next key. */
    static void settle() {
        for (int i = 0; i < 2; i++) {
            int tick = game.tick;
            waitUntil("a frame", () -> game.tick != tick, 5000);
        }
    }

    /** Confirms prompts, draws and confirm-only screens, and drops out of auctions, until that mode. */
    static void confirmTo(int mode) {
        long end = System.currentTimeMillis() + 60000;
        while (game.textFrame != mode) {
            step();
            if (System.currentTimeMillis() > end) throw new AssertionError("mode " + mode + " not reached (mode " + game.textFrame + ")");
        }
        settle();
    }

    /** What a player does to get on from a prompt, draw, confirm-only screen or auction. */
    static void step() {
        int m = game.textFrame;
        if (m == 27 && game.menuX == 0 && game.soundEnabled) {
            press(DOWN);
            press(FIRE);
        } else if (m == 5 || m == 10 || m == 14 || m == 25 || m == 26 || m == 31 || m == 32 || m == 33 || m == 38
                || m == 39 || m == 40 || m == 41 || m == 46) {
            press(FIRE);
        }
        sleep(100);
    }

    /** A new game of that scenario row and company, up to its first build round (28). */
    static Street newGame(int scenario, int company) {
        toMenu();
        pick(0, 15);
        pick(scenario, 17);
        pick(company, 10);
        confirmTo(28);
        return GameState.tiles[game.stats[game.panelY][game.panelX]];
    }

    /** From the build round: below the grid, confirm, and the day runs to the summary or the end. */
    static void playDay() {
        for (int i = 0; i < 6 && game.panelY != -1; i++) press(DOWN);
        press(FIRE);
        waitMode(33, 5000);
        press(FIRE);
        waitUntil("the day ends", () -> game.textFrame == 31 || game.textFrame == 32, 30000);
        settle();
    }

    /** From 22: below the grid, the draw, the auction (the player drops out), up to 28. */
    static void auctionTo28() {
        for (int i = 0; i < 6 && game.panelY != -1; i++) press(DOWN);
        press(FIRE);
        confirmTo(28);
    }

    /** In 29: turns the street to an empty slot and builds there through 18, 20, 21 and 43. */
    static Building build(int typeRow, int floorsRow, int qualityRow) {
        for (int i = 0; i < 4 && game.selectedTile.typeId != -1; i++) press(RIGHT);
        Building b = game.selectedTile;
        pick(0, 18);
        pick(typeRow, 20);
        pick(floorsRow, 21);
        pick(qualityRow, 43);
        press(FIRE);
        waitMode(29, 5000);
        return b;
    }

    /** The text the game wrapped into its lines, joined again. */
    static String text() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < game.lineCount; i++) s.append(i > 0 ? " " : "").append(game.lines[i]);
        return s.toString();
    }
}
