import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

public class SaveTest extends GameRun {

    // Job 15: a new player (who never opened Options) starts a game, which saves itself as the
    // build round begins; closed and started again, the settings are as they were and Continue
    // brings back that build round, the computers' first buildings bought once. Then a build,
    // which saves as the day begins, and the day: after the next restart Continue brings back the
    // game as it was saved, in its mode. A save made by backing out to the main menu comes back
    // too; one of another version is not offered.
    @Test
    public void aSavedGameContinuesAfterARestart() {
        clearStore();
        start();
        toMainMenu();
        assertFalse("no save yet, Continue is off", MenuList.selectable[1]);
        pick(0, 15);
        pick(0, 17);
        pick(0, 10);
        confirmTo(39);
        pressTo(FIRE, 33);
        String saved = snapshot();

        restart();
        assertTrue("sound stays on", GameState.soundManager.soundEnabled);
        assertTrue("tips stay on", game.firstRun);
        assertTrue("Continue is selectable", MenuList.selectable[1]);
        pick(1, 28);
        assertEquals("the computers' first buildings are bought once", saved, snapshot());
        pressTo(FIRE, 29);
        build(0, 0, 0);
        waitMode(33, 20000);
        assertEquals("the prompt leads to the day", 30, game.returnMode);
        saved = snapshot();
        pressTo(FIRE, 30);
        waitMode(31, 60000);
        assertFalse("the day changed the game", saved.equals(snapshot()));

        restart();
        pick(1, 29);
        // The street view's setMode places its walkers with the random sequence, so the seed is
        // compared where the build round restores it as it is.
        String now = snapshot();
        assertEquals(saved.substring(saved.indexOf('\n')), now.substring(now.indexOf('\n')));

        // Backing out of the build round to the main menu saves too.
        pressTo(SOFT_RIGHT, 28);
        saved = snapshot();
        pressTo(SOFT_RIGHT, 6);
        restart();
        pick(1, 28);
        assertEquals(saved, snapshot());

        // A save of another MIDlet-Version is not offered.
        pressTo(SOFT_RIGHT, 6);
        game.message = "0.0.1";
        toOptions();
        pressTo(SOFT_RIGHT, 6);
        waitUntil("the main menu", () -> MenuList.count == 5, 5000);
        assertFalse("another version's save is ignored", MenuList.selectable[1]);
    }

    /** Closes the game and starts it again (start closes the old one), to the main menu. */
    static void restart() {
        start();
        toMainMenu();
    }

    @AfterClass
    public static void close() {
        closeGame();
        clearStore();
    }

    /**
     * What the save holds: year, scenario, random seed, companies, streets, buildings (the build
     * round's setMode puts the cursor on a street, and an empty slot takes its street's owner).
     */
    static String snapshot() {
        StringBuilder s = new StringBuilder();
        s.append(get(TycoonGame.class, "seed")).append('\n').append(game.spriteFrame).append(' ').append(game.activeIndex);
        for (PlayerStats p : TycoonGame.players) {
            s.append("\nP ").append(p.rank).append(',').append(p.cash).append(',').append(p.ownedCount).append(',')
                    .append(p.landCount).append(',').append(p.typeIndex).append(',').append(p.debtPaid).append(',')
                    .append(p.strategy).append(',').append(p.penalty);
        }
        for (Street t : TycoonGame.tiles) {
            s.append("\nT ").append(t.owner()).append(',').append(t.value).append(',').append(t.income);
            for (int j = 0; t.purchasable && j < 9; j++) {
                s.append(" d").append(t.tileStats[j][0]).append(',').append(t.tileStats[j][1]).append(',')
                        .append(t.tileStats[j][3]);
            }
            for (int j = 0; t.purchasable && j < 4; j++) {
                Building b = t.buildings[j];
                s.append(" b").append(b.typeId).append(',').append(b.typeId == -1 ? -1 : b.owner).append(',').append(b.count).append(',')
                        .append(b.curve).append(',').append(b.stage).append(',').append(b.value).append(',')
                        .append(b.lastValue).append(',').append(b.ticks);
            }
        }
        return s.toString();
    }
}
