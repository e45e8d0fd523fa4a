import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest extends GameRun {

    // Job 14: hiding the canvas (another screen over it, or the emulator pausing the MIDlet)
    // pauses the game and its sound; resume goes on where the game was: a cost confirmation, the
    // day and an auction keep their state and menu.
    @Test
    public void pausedRoundsGoOnWhereTheyWere() {
        clearStore();
        start();
        hide();
        sleep(300);
        assertEquals("no pause before loading", 1, game.mode);
        show();
        toMainMenu();
        assertTrue("title music plays", playing() == 4);

        MIDletBridge.getMIDletAccess(GameState.midlet).pauseApp();
        waitMode(7, 5000);
        assertTrue("the music pauses", playing() != 4);
        hide();
        sleep(300);
        assertEquals("a pause on the pause menu does nothing", 6, game.pausedMode);
        show();
        pressTo(SOFT_RIGHT, 6);
        waitUntil("the music resumes", () -> playing() == 4, 5000);

        newGame(0, 0);
        pressTo(FIRE, 29);
        toCostConfirmation(0, 0, 0);
        int lines = MenuList.count;
        pauseAndResume(FIRE);
        assertEquals(43, game.mode);
        assertEquals("the cost text is back", lines, MenuList.count);
        pressTo(SOFT_RIGHT, 21);
        pressTo(SOFT_RIGHT, 28);

        confirmDone();
        pressTo(FIRE, 30);
        waitUntil("the day is under way", () -> TycoonGame.frameSkip > 240 || game.mode != 30, 20000);
        hide();
        waitMode(7, 5000);
        int clock = TycoonGame.frameSkip;
        sleep(300);
        assertEquals("the day clock stops", clock, TycoonGame.frameSkip);
        show();
        game.canvas.keyPressed(SOFT_RIGHT);
        assertEquals(30, game.mode);
        assertTrue("the day goes on from " + clock, TycoonGame.frameSkip >= clock);
        waitMode(31, 30000);

        pressTo(FIRE, 40);
        pressTo(FIRE, 22);
        confirmDone();
        pressTo(FIRE, 25);
        pressTo(FIRE, 27);
        waitUntil("the player's turn to bid", () -> game.bidder == 0, 10000);
        int price = game.auctionPrice;
        press(DOWN);
        pauseAndResume(SOFT_RIGHT);
        assertEquals(27, game.mode);
        assertEquals(price, game.auctionPrice);
        assertEquals(0, game.bidder);
        assertEquals("the cursor stays on drop out", 1, MenuList.cursor);
        press(FIRE);
        waitUntil("the player drops out", () -> TycoonGame.players[0].bid == -1, 5000);
    }

    // Jobs 9, 14 and 16: the pause menu's "Main menu" taken while a building goes up, or in the
    // day's closing hold, leaves no timer behind: back leaves Options, and the next day runs its
    // clock from the start.
    @Test
    public void mainMenuFromARoundLeavesNoTimers() {
        newGame(0, 0);
        pressTo(FIRE, 29);
        Building b = build(0, 0, 0);
        assertTrue("the building goes up", b.stage != 7);
        toMainMenu();
        toOptions();
        pressTo(SOFT_RIGHT, 6);

        newGame(0, 0);
        confirmDone();
        pressTo(FIRE, 30);
        poll("the closing hold", () -> game.pauseTimer > 0, 60000);
        toMainMenu();
        newGame(0, 0);
        confirmDone();
        pressTo(FIRE, 30);
        waitUntil("the clock moves", () -> TycoonGame.frameSkip != 240 || game.mode != 30, 5000);
        assertEquals("the day runs", 30, game.mode);
    }

    @AfterClass
    public static void close() {
        closeGame();
    }

    /** Another screen comes over the game and goes; then the pause menu's resume is taken with key. */
    static void pauseAndResume(int key) {
        int mode = game.mode;
        hide();
        waitMode(7, 5000);
        show();
        pressTo(key, mode);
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
}
