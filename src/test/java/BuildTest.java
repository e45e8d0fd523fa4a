import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuildTest extends GameRun {

    // Job 8: the cursor keeps to the player's buildable streets, a street opens and turns with the
    // pressed arrow lit, and type, floors, quality and the cost confirmation build on an empty slot:
    // the cost is charged and the building rises through its stages before input is taken again.
    @Test
    public void buildOnAnEmptySlot() {
        Street own = newGame(0, 0);
        GameState.tiles[24].setOwner(0);
        for (Street s : GameState.tiles) {
            if (s.owner() == -1 && s.purchasable && s.gridRow != own.gridRow && s.gridCol != own.gridCol) {
                s.setOwner(0);
                break;
            }
        }
        int[] keys = { UP, DOWN, LEFT, RIGHT, DOWN, DOWN, DOWN, UP, UP, UP, LEFT, RIGHT };
        int moved = 0;
        for (int key : keys) {
            press(key);
            if (game.panelY == -1) {
                moved |= 1;
            } else {
                Street s = street();
                assertTrue(s.owner() == 0 && s.purchasable);
                moved |= s == own ? 2 : 4;
            }
        }
        assertEquals("below the grid and on both streets", 7, moved);
        while (game.panelY == -1) press(UP);
        pick(0, 29);
        int side = game.tickCounter;
        turn(RIGHT, 3, 1);
        turn(LEFT, 1, 0);
        assertEquals(side, game.tickCounter);

        int cash = TycoonGame.players[0].cash;
        Building b = build(1, 2, 2);
        int cost = game.board.buildCost * 6 * 2;
        assertEquals(GameState.messages[205] + " $" + cost, game.lines[0]);
        assertEquals(cash - cost, TycoonGame.players[0].cash);
        assertTrue(b.typeId == 3 && b.count == 6 && b.curve == 2 && b.owner == 0);
        waitUntil("stage 1", () -> b.stage == 1, 10000);
        side = game.tickCounter;
        press(LEFT);
        assertEquals("no input while building", side, game.tickCounter);
        waitUntil("stage 2", () -> b.stage == 2, 10000);
        waitUntil("stage 7", () -> b.stage == 7, 10000);
        waitMode(33, 5000);
        assertEquals(30, game.returnMode);
    }

    // Job 8 and the demand: the left soft key opens the poll, where demand rises on some streets
    // and falls on others; a residential slot of a completed group converts into a hotel.
    @Test
    public void pollAndConversionOnTheOwnStreet() {
        Street own = newGame(1, 1);
        for (Street s : GameState.tiles) {
            if (s.colorGroup == own.colorGroup) s.setOwner(0);
        }
        pick(0, 29);
        press(SOFT_LEFT);
        confirmTo(37);
        assertEquals(own, game.board);
        int rising = 0, falling = 0;
        for (Street s : GameState.tiles) {
            for (int j = 2; s.purchasable && j < 9; j++) {
                assertTrue("a daily step", s.tileStats[j][1] != 0);
                rising += s.tileStats[j][3] > s.tileStats[j][4] ? 1 : 0;
                falling += s.tileStats[j][3] < s.tileStats[j][4] ? 1 : 0;
            }
        }
        assertTrue(rising > 0 && falling > 0);
        press(SOFT_RIGHT);
        waitMode(29, 5000);
        turnTo(RIGHT, () -> game.selectedTile.typeId == 0);
        Building homes = game.selectedTile;
        press(FIRE);
        waitUntil("the conversion starts", () -> homes.stage == 3, 5000);
        waitUntil("the hotel rises", () -> homes.typeId == 1 && homes.stage == 6, 10000);
        waitUntil("the hotel stands", () -> homes.stage == 7, 10000);
        waitMode(33, 5000);
    }

    // The costs: a change of type costs the street's rent per floor by quality, a demolition its
    // build cost per floor; each is shown, then charged.
    @Test
    public void changeAndDemolitionCostWhatTheyShow() {
        Street own = newGame(0, 0);
        pick(0, 29);
        Building b = build(0, 0, 0);
        playDay();
        confirmTo(22);
        pick(0, 23);
        turnTo(RIGHT, () -> game.selectedTile == b);
        pick(0, 35);
        pick(1, 19);
        int cash = TycoonGame.players[0].cash;
        pick(0, 45);
        int cost = own.baseRent * 2 / 2;
        assertEquals(GameState.messages[205] + " $" + cost, game.lines[0]);
        press(FIRE);
        waitMode(23, 5000);
        assertEquals(cash - cost, TycoonGame.players[0].cash);
        waitUntil("the new business", () -> b.typeId == 3 && b.stage == 7 && game.buildTimer == 0, 15000);
        pick(0, 35);
        pick(2, 44);
        cost = own.buildCost * 2;
        assertEquals(GameState.messages[205] + " $" + cost, game.lines[0]);
        cash = TycoonGame.players[0].cash;
        press(FIRE);
        waitMode(23, 5000);
        assertEquals(cash - cost, TycoonGame.players[0].cash);
        waitUntil("the slot is empty", () -> b.typeId == -1 && b.owner == -1, 15000);
    }

    /** Presses the key until the street has turned, and checks which arrow is lit then. */
    static void turn(int key, int step, int arrow) {
        int side = (game.tickCounter + step) & 3;
        game.canvas.keyPressed(key);
        waitUntil("the street turns to side " + side, () -> game.tickCounter == side, 5000);
        assertEquals(1, game.arrowFrame(arrow));
        assertEquals(0, game.arrowFrame(1 - arrow));
        game.canvas.keyReleased(key);
        sleep(100);
    }
}
