import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class PropertyTest extends RoundRun {

    static String shown() {
        String s = "";
        for (int i = 0; i < MenuList.count; i++) {
            s += MenuList.labels[i] + " ";
        }
        return s;
    }

    // Job 11: the property round over all owned streets; on the player's own business its figures,
    // set price, change type and demolish, each with its cost shown and charged.
    @Test
    public void ownBusinessPriceChangeAndDemolish() {
        newGame();
        Street own = street();
        press(FIRE); // build a cafe on an empty slot of the own street (job 8's keys)
        waitMode(29, 5000);
        for (int i = 0; i < 4 && game.selectedTile.typeId != -1; i++) {
            press(RIGHT);
        }
        Building shop = game.selectedTile;
        for (int mode : new int[] {18, 20, 21, 43}) {
            press(FIRE);
            waitMode(mode, 5000);
        }
        press(FIRE);
        waitMode(33, 20000);
        press(FIRE);
        waitMode(30, 5000);
        waitMode(31, 120000);
        toPropertyRound();

        assertEquals("the round starts on the player's street", own, street());
        press(FIRE);
        waitMode(23, 5000);
        for (int i = 0; i < 4 && game.selectedTile != shop; i++) {
            press(LEFT);
        }
        assertEquals(shop, game.selectedTile);
        press(SOFT_LEFT); // the demand poll, after its tip
        waitMode(33, 5000);
        press(FIRE);
        waitMode(37, 5000);
        press(SOFT_RIGHT);
        waitMode(23, 5000);

        press(FIRE);
        waitMode(35, 5000);
        assertEquals(3, MenuList.count);
        int price = shop.value;
        int rate = GameState.cardDeck[shop.typeId].rate;
        press(FIRE);
        waitMode(36, 5000);
        for (int i = 0; i < price - rate + 2; i++) {
            press(LEFT);
        }
        assertEquals("never below the rate", rate, shop.value);
        press(RIGHT);
        assertEquals(rate + 1, shop.value);
        press(SOFT_RIGHT);
        waitMode(35, 5000);
        assertEquals("back restores the price", price, shop.value);
        press(FIRE);
        waitMode(36, 5000);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        waitMode(35, 5000);
        assertEquals("fire keeps the price", price + 2, shop.value);

        press(DOWN);
        press(FIRE);
        waitMode(19, 5000);
        int type = MenuList.values[0] - 1000;
        assertNotEquals(shop.typeId, type);
        game.selectedRate = 6; // a later build choice must not change this building's cost
        int cash = GameState.players[0].cash;
        int cost = own.baseRent * shop.count * new int[] {50, 100, 200}[shop.curve] / 100;
        press(FIRE);
        waitMode(45, 5000);
        assertTrue(shown(), shown().endsWith(" " + game.formatMoney(cost) + " "));
        press(FIRE);
        waitMode(23, 5000);
        assertEquals("the change is charged", cash - cost, GameState.players[0].cash);
        waitUntil("the new type is built", () -> shop.typeId == type && shop.stage == 7 && game.buildTimer == 0, 20000);

        press(FIRE);
        waitMode(35, 5000);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitMode(44, 5000);
        cost = own.buildCost * shop.count;
        assertTrue(shown(), shown().endsWith(" " + game.formatMoney(cost) + " "));
        press(FIRE);
        waitMode(23, 5000);
        assertEquals("the demolition is charged", cash - cost - own.baseRent * shop.count * new int[] {50, 100, 200}[shop.curve] / 100,
                GameState.players[0].cash);
        waitUntil("the building comes down", () -> shop.typeId == -1 && game.demolishTimer == 0, 20000);

        press(SOFT_RIGHT);
        waitMode(22, 5000);
        int[] keys = {RIGHT, LEFT, UP, DOWN, UP, UP, LEFT, RIGHT};
        for (int i = 0; i < keys.length && street().owner() < 1; i++) {
            press(keys[i]);
            assertTrue("the cursor stays on owned streets", game.panelY == -1 || street().owner() != -1);
        }
        Street other = street();
        assertTrue("a computer's street is reachable", other.owner() > 0);
        press(FIRE);
        waitMode(23, 5000);
        assertEquals(other, GameState.board);
        int side = game.tickCounter;
        press(RIGHT);
        assertEquals((side + 3) & 3, game.tickCounter);
        assertEquals(other.buildings[game.tickCounter], game.selectedTile);
        press(SOFT_RIGHT);
        waitMode(22, 5000);
        for (Street s : GameState.tiles) {
            if (s.owner() == -1) {
                s.setOwner(1);
            }
        }
        assertEquals("with no free street left Done leads to the build round", 28, confirmDone());
    }

    // Strategies that raise prices add a quarter (at least 1); those that lower them take a tenth
    // (at least 1) but never reach the type's rate; both only touch buildings not sold out.
    @Test
    public void computerPricesRiseAndFall() throws Exception {
        started();
        Method grow = TycoonGame.class.getDeclaredMethod("growValue", PlayerStats.class);
        Method decay = TycoonGame.class.getDeclaredMethod("decayValue", PlayerStats.class);
        grow.setAccessible(true);
        decay.setAccessible(true);
        Street s = GameState.tiles[0];
        Building kept = s.buildings[0];
        Building b = s.buildings[0] = new Building();
        assertTrue(s.purchasable);
        b.owner = 1;
        b.typeId = 2;
        b.targetValue = 10;
        b.ticks = 0;
        int rate = GameState.cardDeck[2].rate;
        b.value = 100;
        grow.invoke(null, GameState.players[1]);
        assertEquals(125, b.value);
        decay.invoke(null, GameState.players[1]);
        assertEquals(113, b.value);
        grow.invoke(null, GameState.players[2]);
        assertEquals("another company's building is left alone", 113, b.value);
        b.value = 3;
        grow.invoke(null, GameState.players[1]);
        assertEquals(4, b.value);
        b.value = rate + 1;
        decay.invoke(null, GameState.players[1]);
        assertEquals("never down to the rate", rate + 1, b.value);
        b.value = 100;
        b.ticks = 10;
        grow.invoke(null, GameState.players[1]);
        decay.invoke(null, GameState.players[1]);
        assertEquals("a sold-out building keeps its price", 100, b.value);
        s.buildings[0] = kept;
    }
}
