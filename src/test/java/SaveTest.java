import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

public class SaveTest extends RoundRun {

    // Job 15: a new player (who never opened Options) starts a game, the game saves itself when
    // the day starts, the day is played, the game is closed and started again: the settings are
    // as they were, Continue is selectable and brings back the saved game in its mode.
    @Test
    public void aSavedGameContinuesAfterARestart() {
        clearStore();
        start();
        toMainMenu();
        assertFalse("no save yet, Continue is off", MenuList.selectable[1]);
        toBuildRound();
        toDoneBar();
        pressUntil(FIRE, 33, 10000);
        assertEquals("the prompt leads to the day", 30, game.returnMode);
        String saved = snapshot();
        pressUntil(FIRE, 30, 10000);
        waitMode(31, 60000);
        assertFalse("the day changed the game", saved.equals(snapshot()));

        closeGame();
        start();
        toMainMenu();
        assertTrue("sound stays on", GameState.soundManager.soundEnabled);
        assertTrue("tips stay on", game.firstRun);
        assertTrue("Continue is selectable", MenuList.selectable[1]);
        press(DOWN);
        pressUntil(FIRE, 28, 10000);
        assertEquals(saved, snapshot());

        // Backing out of the build round to the main menu saves too; a save of another
        // MIDlet-Version is not offered after the next start.
        game.message = "0.0.1";
        pressUntil(SOFT_RIGHT, 6, 10000);
        closeGame();
        start();
        toMainMenu();
        assertFalse("another version's save is ignored", MenuList.selectable[1]);
        assertTrue(GameState.soundManager.soundEnabled);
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
        s.append(game.spriteFrame).append(' ').append(game.activeIndex).append(' ')
                .append(get(TycoonGame.class, "seed"));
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
