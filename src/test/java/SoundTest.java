import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.Test;

public class SoundTest extends GameRun {

    // Job 17: the title music plays on the main menu through the host's players, sound off in
    // Options stops it and sound on plays it again; a build loads the building sound, no other
    // sound plays in its place, and the building goes up.
    @Test
    public void soundsPlayAndStopAsTheGameGoes() {
        clearStore();
        start();
        toMainMenu();
        assertEquals("title music", 4, playing());

        toOptions();
        press(FIRE);
        waitUntil("sound off", () -> !GameState.soundManager.soundEnabled, 5000);
        assertEquals("sound off stops it all", -1, playing());
        for (Player p : (Player[]) get(GameState.soundManager, "players")) {
            assertTrue(p == null || p.getState() != Player.STARTED);
        }
        press(FIRE);
        waitUntil("sound on plays the title again", () -> playing() == 4, 5000);
        // Past ten plays the title is loaded afresh, and its old slot lets it go.
        for (int i = 0; i < 10; i++) {
            press(FIRE, () -> !GameState.soundManager.soundEnabled);
            press(FIRE, () -> GameState.soundManager.soundEnabled);
        }
        int copies = 0;
        for (int id : (int[]) get(GameState.soundManager, "soundIds")) {
            copies += id == 4 ? 1 : 0;
        }
        assertEquals("one slot holds the title", 1, copies);
        waitUntil("the fresh copy plays", () -> playing() == 4, 5000);
        pressTo(SOFT_RIGHT, 6);

        newGame(0, 0);
        pressTo(FIRE, 29);
        build(0, 0, 0);
        int[] ids = (int[]) get(GameState.soundManager, "soundIds");
        assertTrue("the building sound is loaded", ids[0] == 3 || ids[1] == 3 || ids[2] == 3 || ids[3] == 3);
        int sound = playing();
        assertTrue("the building sound or none, not sound " + sound, sound == -1 || sound == 3);
        waitMode(33, 20000);
        assertEquals("the building went up", 7, game.selectedTile.stage);
    }

    @AfterClass
    public static void close() {
        closeGame();
        clearStore();
    }
}
