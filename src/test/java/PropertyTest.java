import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PropertyTest extends GameRun {

    // Job 11: the property round over all owned streets; on the player's own business its figures,
    // set price, change type and demolish, each with its cost shown and charged.
    @Test
    public void ownBusinessPriceChangeAndDemolish() {
        Street own = newGame(0, 0);
        pressTo(FIRE, 29); // a cafe on an empty slot of the own street, by job 8's keys
        Building shop = build(0, 0, 0);
        waitMode(33, 20000);
        pressTo(FIRE, 30);
        waitMode(31, 120000);
        confirmTo(22);

        assertEquals("the round starts on the player's street", own, street());
        pressTo(FIRE, 23);
        turnTo(LEFT, () -> game.selectedTile == shop);
        pressTo(SOFT_LEFT, 33); // the demand poll, after its tip
        pressTo(FIRE, 37);
        pressTo(SOFT_RIGHT, 23);

        pressTo(FIRE, 35);
        assertEquals(3, MenuList.count);
        int price = shop.value;
        int rate = GameState.cardDeck[shop.typeId].rate;
        pressTo(FIRE, 36);
        for (int p = price; p > rate; p--) {
            int q = p - 1;
            press(LEFT, () -> shop.value == q);
        }
        press(LEFT);
        press(LEFT);
        assertEquals("never below the rate", rate, shop.value);
        press(RIGHT, () -> shop.value == rate + 1);
        pressTo(SOFT_RIGHT, 35);
        assertEquals("back restores the price", price, shop.value);
        pressTo(FIRE, 36);
        press(RIGHT, () -> shop.value == price + 1);
        press(RIGHT, () -> shop.value == price + 2);
        pressTo(FIRE, 35);
        assertEquals("fire keeps the price", price + 2, shop.value);

        press(DOWN, () -> MenuList.cursor == 1);
        pressTo(FIRE, 19);
        int type = MenuList.values[0] - 1000;
        assertNotEquals(shop.typeId, type);
        game.selectedRate = 6; // a later build choice must not change this building's cost
        int cash = GameState.players[0].cash;
        int cost = own.baseRent * shop.count * PERCENT[shop.curve] / 100;
        pressTo(FIRE, 45);
        assertTrue(shown(), shown().endsWith(" " + game.formatMoney(cost) + " "));
        pressTo(FIRE, 23);
        assertEquals("the change is charged", cash -= cost, GameState.players[0].cash);
        waitUntil("the new type is built", () -> shop.typeId == type && shop.stage == 7 && game.buildTimer == 0, 20000);

        pressTo(FIRE, 35);
        press(DOWN, () -> MenuList.cursor == 1);
        press(DOWN, () -> MenuList.cursor == 2);
        pressTo(FIRE, 44);
        cost = own.buildCost * shop.count;
        assertTrue(shown(), shown().endsWith(" " + game.formatMoney(cost) + " "));
        pressTo(FIRE, 23);
        assertEquals("the demolition is charged", cash - cost, GameState.players[0].cash);
        waitUntil("the building comes down", () -> shop.typeId == -1 && game.demolishTimer == 0, 20000);

        pressTo(SOFT_RIGHT, 22);
        int[] keys = {RIGHT, LEFT, UP, DOWN, UP, UP, LEFT, RIGHT, RIGHT, DOWN};
        for (int i = 0; i < keys.length && street().owner() < 1; i++) {
            press(keys[i]);
            assertTrue("the cursor stays on owned streets", game.panelY == -1 || street().owner() != -1);
        }
        Street other = street();
        assertTrue("a computer's street is reachable", other.owner() > 0);
        pressTo(FIRE, 23);
        assertEquals(other, GameState.board);
        int side = (game.tickCounter + 3) & 3;
        press(RIGHT, () -> game.tickCounter == side);
        assertEquals(other.buildings[side], game.selectedTile);
        pressTo(SOFT_RIGHT, 22);
        for (Street s : GameState.tiles) {
            if (s.owner() == -1) {
                s.setOwner(1);
            }
        }
        assertEquals("with no free street left Done leads to the build round", 28, confirmDone());
    }

    // Strategies that raise prices add a quarter (at least 1); those that lower them take a tenth
    // (at least 1) but never reach the type's rate; both leave sold-out buildings alone.
    @Test
    public void computerPricesRiseAndFall() throws Exception {
        toMainMenu();
        Street s = GameState.tiles[0];
        Building kept = s.buildings[0];
        Building b = s.buildings[0] = new Building();
        b.owner = 1;
        b.typeId = 2;
        b.targetValue = 10;
        int rate = GameState.cardDeck[2].rate;
        int[][] steps = { // value, sold, raisePrices or lowerPrices, company, value after
            {100, 0, 1, 1, 125}, {125, 0, 0, 1, 113}, {113, 0, 1, 2, 113}, {3, 0, 1, 1, 4},
            {rate + 1, 0, 0, 1, rate + 1}, {100, 10, 1, 1, 100}, {100, 10, 0, 1, 100}};
        for (int[] t : steps) {
            b.value = t[0];
            b.ticks = t[1];
            call(t[2] == 1 ? "raisePrices" : "lowerPrices", GameState.players[t[3]]);
            assertEquals(t[4], b.value);
        }
        s.buildings[0] = kept;
    }
}
