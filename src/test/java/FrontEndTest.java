import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 2 to 6 and 16 through the real MIDlet. Each test gets where it needs to as a player would;
 * in name order they share one game where they can, which saves intros.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest extends GameRun {

    @BeforeClass
    @AfterClass
    public static void noStore() {
        clearStore();
    }

    // Job 2: Deutsch loads the DE texts and message 207 sets language 3; the notice ends by itself,
    // the loading bar fills, and the main menu opens in German.
    @Test
    public void a_languageLoadsItsTexts() {
        toLanguageList();
        press(DOWN);
        press(DOWN);
        press(UP);
        press(DOWN);
        assertEquals(2, MenuList.cursor);
        press(FIRE);
        waitShown(46, 10000);
        assertEquals(3, game.language);
        assertEquals("DE", GameState.messages[207]);
        assertEquals("Sprache: Deutsch.", game.lines[0]);
        waitShown(6, 30000);
        assertEquals(7, game.spriteIndex);
        assertNotNull(game.imageIcons[3]);
        assertEquals("Hauptmenü", MenuList.title);
    }

    // Job 3: without a save Continue is greyed and the cursor passes it; a row acts after the delay.
    @Test
    public void b_mainMenuPassesContinueWithoutASave() {
        toMainMenu();
        assertEquals(5, MenuList.count);
        assertFalse(MenuList.selectable[1]);
        assertTrue("Continue is drawn grey", painted(0xB0B0B0));
        press(DOWN);
        assertEquals(2, MenuList.cursor);
        press(UP);
        assertEquals(0, MenuList.cursor);
        press(DOWN);
        press(FIRE);
        assertEquals(6, game.mode);
        waitShown(9, 5000);
        back(9, 6);
    }

    // Job 5: the help menu shows the JAD's version; each page shows its text wrapped to the screen,
    // and up and down scroll it to its ends and no further.
    @Test
    public void c_helpPagesWrapAndScroll() throws IOException {
        toMainMenu();
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitShown(8, 5000);
        assertTrue(Files.readAllLines(Paths.get("target/game.jad")).contains("MIDlet-Version: " + game.message));
        for (int page = 0; page < 3; page++) {
            for (int i = 0; i < page; i++) {
                press(DOWN);
            }
            press(FIRE);
            waitShown(11 + page, 5000);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < game.lineCount; i++) {
                assertTrue(game.lines[i], game.canvas.boldFont.stringWidth(game.lines[i]) <= game.width - 4);
                text.append(game.lines[i]);
            }
            assertEquals(GameState.messages[110 + page].replaceAll("[ @\n]", ""), text.toString().replace(" ", ""));
            if (page == 0) {
                // The longest page only goes a little way down: the shorter two show the bottom end.
                game.canvas.keyPressed(DOWN);
                frames(10);
                game.canvas.keyReleased(DOWN);
                assertTrue(game.scrollPos_ > 0);
            } else {
                hold(DOWN, Math.max(0, (game.lineCount - 8) * 20));
            }
            hold(UP, 0);
            back(11 + page, 8);
        }
        back(8, 6);
    }

    // Job 16: the right soft key returns to the mode each screen names, after a short delay.
    @Test
    public void d_backReturnsWhereTheScreenSays() {
        toMainMenu();
        press(DOWN);
        press(FIRE);
        waitShown(9, 5000);
        back(9, 6);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitShown(8, 5000);
        press(FIRE);
        waitShown(11, 5000);
        back(11, 8);
        back(8, 6);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitShown(2, 5000);
        back(2, 6);
    }

    // Job 6: No returns to the main menu; Yes shows the exit screen, and then the MIDlet ends.
    @Test
    public void e_exitAsksThenEnds() {
        toMainMenu();
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitShown(2, 5000);
        press(DOWN);
        press(FIRE);
        waitShown(6, 5000);
        exitGame();
    }

    // Job 4: sound and tips toggle in place and keep the cursor; closed and started again, the game
    // reads both back from the record store.
    @Test
    public void f_optionsOutliveARestart() {
        toMainMenu();
        press(DOWN);
        press(FIRE);
        waitShown(9, 5000);
        assertTrue(GameState.soundManager.soundEnabled);
        assertEquals(GameState.messages[56], MenuList.labels[0]);
        press(FIRE);
        waitUntil("sound is off", () -> GameState.messages[57].equals(MenuList.labels[0]), 5000);
        assertFalse(GameState.soundManager.soundEnabled);
        press(DOWN);
        press(FIRE);
        waitUntil("tips are off", () -> (GameState.messages[105] + " " + GameState.messages[103]).equals(MenuList.labels[1]), 5000);
        frames(2);
        assertEquals(1, MenuList.cursor);
        back(9, 6);
        exitGame();
        start();
        assertFalse(GameState.soundManager.soundEnabled);
        assertFalse(game.firstRun);
    }

    /** Exit, Yes: the exit screen for its 40 frames, then the MIDlet ends. */
    static void exitGame() {
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitShown(2, 5000);
        press(FIRE);
        waitShown(3, 5000);
        assertFalse(ended());
        waitUntil("the MIDlet ends", GameRun::ended, 15000);
        assertTrue(game.tick >= 40);
    }

    /** The right soft key: the screen stays a moment, then the given mode opens. */
    static void back(int from, int to) {
        press(SOFT_RIGHT);
        assertEquals(from, game.mode);
        waitShown(to, 5000);
    }

    /** Holds a key until the text has scrolled to the given end, and a few frames more. */
    static void hold(int key, int end) {
        game.canvas.keyPressed(key);
        waitUntil("the text scrolls to " + end, () -> game.scrollPos_ == end, 30000);
        frames(5);
        game.canvas.keyReleased(key);
        assertEquals(end, game.scrollPos_);
    }

    /** Paints the current screen into an image and tells whether it holds the colour. */
    static boolean painted(int rgb) {
        Image image = Image.createImage(game.width, game.height);
        game.paintScreen(image.getGraphics());
        int[] pixels = new int[game.width * game.height];
        image.getRGB(pixels, 0, game.width, 0, 0, game.width, game.height);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }
}
