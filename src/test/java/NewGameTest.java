import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends GameRun {

    // Job 7: the scenario list (targets from data.dat), the six companies, the description, then
    // three companies with the start cash, the draw of the player's first street, the starting
    // streets and the computers' first buildings.
    @Test
    public void newGameSetsUpThreeCompaniesOnTheirFirstStreets() {
        toMainMenu();
        for (PlayerStats p : TycoonGame.players) p.ownedCount = p.landCount = 1000; // an earlier game's bars
        pick(0, 15);
        assertEquals(5, MenuList.count);
        String[] scenarios = { "Sales 2000", "Sales 5000", "Top worth after 30 years", "Richest after 30 years",
                "Last one standing" };
        for (int i = 0; i < 5; i++) assertEquals(scenarios[i], MenuList.labels[i]);
        pick(3, 17);
        assertEquals(6, MenuList.count);
        assertEquals("Dovecote Trading", MenuList.labels[5]);
        pick(5, 10);
        assertEquals(GameState.messages[170], text());
        press(FIRE);
        waitShown(33, 5000);
        PlayerStats[] ps = TycoonGame.players;
        int[] group = new int[3];
        for (int i = 0; i < 3; i++) {
            assertEquals(30000, ps[i].cash);
            assertEquals(i == 0 ? 1 : 2, ps[i].rank);
            assertEquals("the player has no street before the draw", i == 0, streetOf(i) == null);
        }
        assertEquals(5, ps[0].typeIndex);
        assertTrue(ps[1].typeIndex != 5 && ps[2].typeIndex != 5 && ps[1].typeIndex != ps[2].typeIndex);
        group[1] = streetOf(1).colorGroup;
        group[2] = streetOf(2).colorGroup;
        assertNotEquals(group[1], group[2]);
        press(FIRE);
        waitMode(38, 5000);
        waitShown(39, 15000);
        Street mine = streetOf(0);
        assertTrue(mine.purchasable && mine.kind <= 2 && mine.colorGroup != group[1] && mine.colorGroup != group[2]);
        for (int i = 0; i < 3; i++) assertEquals(streetOf(i), GameState.tiles[game.startStreets[i]]);
        press(FIRE);
        waitShown(33, 5000);
        for (int i = 1; i < 3; i++) {
            Street s = streetOf(i);
            int cost = 0;
            for (Building b : s.buildings) {
                if (b.typeId >= 2) {
                    assertEquals(i, b.owner);
                    assertEquals(7, b.stage);
                    cost += s.buildCost * b.count * PERCENT[b.curve] / 100;
                }
            }
            assertTrue("a first building", cost > 0);
            assertEquals(30000 - cost, ps[i].cash);
            assertEquals(cost, ps[i].landCount);
        }
        assertEquals(0, ps[0].landCount + ps[0].ownedCount + ps[1].ownedCount + ps[2].ownedCount);
        confirmTo(28);
        assertEquals(mine, street());
    }

    // Each scenario's win rule: type 0 the sales target, type 1 the last company standing, types 2
    // and 3 the highest worth or cash after the last year; other types also end with one company.
    @Test
    public void eachScenarioEndsWithItsWinner() {
        PlayerStats[] ps = TycoonGame.players;
        newGame(0, 0);
        ps[2].debtPaid = 2000;
        assertEquals(2, winner());
        for (int row = 1; row <= 4; row += 3) {
            newGame(row, 0);
            for (int i = 1; i < 3; i++) {
                ps[i].cash = -1000000;
                ps[i].penalty = 4;
            }
            assertEquals("row " + row, 0, winner());
        }
        for (int row = 2; row <= 3; row++) {
            newGame(row, 0);
            game.spriteFrame = 1954;
            streetOf(1).value = 100000;
            ps[2].cash = 60000;
            assertEquals("row " + row, row == 2 ? 1 : 2, winner());
        }
    }

    static int winner() {
        playDay();
        assertEquals(32, game.mode);
        assertEquals(game.focusIndex, game.playerOrder[0]);
        return game.focusIndex;
    }

    /** The one street the company owns, or null if it owns none; fails if it owns more. */
    static Street streetOf(int owner) {
        Street found = null;
        for (Street s : GameState.tiles) {
            if (s.owner() == owner) {
                assertEquals(null, found);
                found = s;
            }
        }
        return found;
    }
}
