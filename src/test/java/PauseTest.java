import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest extends SaveRun {

    // Job 14: hiding the canvas (another screen over it, or the emulator pausing the MIDlet)
    // pauses the game and its sound; resume goes on where the game was: a cost confirmation, the
    // day and an auction keep their state and menu.
    @Test
    public void pausedRoundsGoOnWhereTheyWere() {
        clearStore();
        start();
        hide();
        sleep(300);
        assertEquals("no pause before loading", 1, game.textFrame);
        show();
        toMainMenu();
        assertTrue("title music plays", titlePlays());

        MIDletBridge.getMIDletAccess(GameState.midlet).pauseApp();
        waitMode(7, 5000);
        assertTrue("the music pauses", !titlePlays());
        hide();
        sleep(300);
        assertEquals("a pause on the pause menu does nothing", 6, game.pausedMode);
        show();
        pressUntil(SOFT_RIGHT, 6, 5000);
        waitUntil("the music resumes", PauseTest::titlePlays, 5000);

        toBuildRound();
        pressUntil(FIRE, 29, 10000);
        toCostConfirmation();
        int lines = MenuList.count;
        pauseAndResume(FIRE);
        assertEquals(43, game.textFrame);
        assertEquals("the cost text is back", lines, MenuList.count);
        pressUntil(SOFT_RIGHT, 21, 5000);
        pressUntil(SOFT_RIGHT, 28, 10000);

        startDay();
        waitUntil("the day is under way", () -> TycoonGame.frameSkip > 240 || game.textFrame != 30, 20000);
        hide();
        waitMode(7, 5000);
        int clock = TycoonGame.frameSkip;
        sleep(300);
        assertEquals("the day clock stops", clock, TycoonGame.frameSkip);
        show();
        game.canvas.keyPressed(SOFT_RIGHT);
        assertEquals(30, game.textFrame);
        assertTrue("the day goes on from " + clock, TycoonGame.frameSkip >= clock);
        waitMode(31, 30000);

        pressUntil(FIRE, 40, 10000);
        pressUntil(FIRE, 22, 10000);
        toDoneBar();
        pressUntil(FIRE, 25, 10000);
        pressUntil(FIRE, 27, 20000);
        waitUntil("the player's turn to bid", () -> game.menuX == 0, 10000);
        int price = game.menuY;
        press(DOWN);
        pauseAndResume(SOFT_RIGHT);
        assertEquals(27, game.textFrame);
        assertEquals(price, game.menuY);
        assertEquals(0, game.menuX);
        assertEquals("the cursor stays on drop out", 1, MenuList.cursor);
        press(FIRE);
        waitUntil("the player drops out", () -> TycoonGame.players[0].bid == -1, 5000);
    }

    @AfterClass
    public static void close() {
        closeGame();
    }

    /** Another screen comes over the game and goes; then the pause menu's resume is taken with key. */
    static void pauseAndResume(int key) {
        int mode = game.textFrame;
        hide();
        waitMode(7, 5000);
        show();
        pressUntil(key, mode, 5000);
    }

    static boolean titlePlays() {
        int current = (Integer) get(GameState.soundManager, "currentPlayer");
        return current >= 0 && ((int[]) get(GameState.soundManager, "soundIds"))[current] == 4
                && ((Player[]) get(GameState.soundManager, "players"))[current].getState() == Player.STARTED;
    }
}
