import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends GameRun {

    // Job 1: the intro scrolls and ends by itself, then the language list offers four languages.
    @Test
    public void introEndsInTheLanguageList() {
        start();
        assertEquals(1, game.mode);
        assertNotNull("the intro pictures load", TycoonGame.ws[0]);
        waitShown(5, 15000);
        assertEquals(4, MenuList.count);
        assertEquals("ENGLISH", MenuList.labels[0]);
        assertEquals("FRANÇAIS", MenuList.labels[1]);
        assertEquals("DEUTSCH", MenuList.labels[2]);
        assertEquals("ESPAÑOL", MenuList.labels[3]);
        // Job 16 here: the list's right soft key is its Exit, which ends the MIDlet at once.
        press(SOFT_RIGHT);
        waitUntil("the MIDlet ends", GameRun::ended, 5000);
    }
}
