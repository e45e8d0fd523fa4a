import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AuctionTest extends GameRun {

    static int step(int price) throws Exception {
        return (Integer) call("bidStep", price);
    }

    /** From the property round: the draw, ended early by a key, the group screen, the auction. */
    static Street toAuction() {
        assertEquals("a free street leads to the draw", 25, confirmDone());
        pressTo(FIRE, 25);
        waitUntil("a street is shown", () -> game.countdown < 38, 5000);
        press(FIRE, () -> game.countdown <= 0);
        press(FIRE, () -> game.mode != 25);
        if (game.mode == 33) { // the tip for a bonus group
            pressTo(FIRE, 26);
        }
        waitMode(26, 5000);
        assertEquals(-1, game.auctionStreet.owner());
        pressTo(FIRE, 27);
        waitUntil("the player's turn", () -> game.bidder == 0 && game.menuActive, 5000);
        return game.auctionStreet;
    }

    // Jobs 7 and 12: fire pressed again at once stops a draw in its first update, and on a free
    // street: the player's first street after an earlier game left the cursor below the grid, then
    // the property round's street, which the group screen shows.
    @Test
    public void drawStoppedAtOnceShowsAFreeStreet() {
        newGame(0, 0);
        confirmDone();
        toMainMenu();
        pick(0, 15);
        pick(0, 17);
        pick(0, 10);
        pressTo(FIRE, 33);
        fireThrough(38);
        waitShown(39, 5000);
        assertEquals("the player's first street", 0, street().owner());
        confirmTo(28);
        playDay();
        confirmTo(22);
        confirmDone();
        fireThrough(25);
        confirmTo(26);
        assertEquals(street(), game.auctionStreet);
        assertEquals(-1, game.auctionStreet.owner());
    }

    /** From the prompt before the draw, fire pressed every millisecond until the draw is over. */
    static void fireThrough(int draw) {
        long end = System.currentTimeMillis() + 10000;
        while ((game.mode == draw || game.mode == 33 && game.returnMode == draw)
                && System.currentTimeMillis() < end) {
            game.canvas.keyPressed(FIRE);
            sleep(1);
        }
        game.canvas.keyReleased(FIRE);
    }

    // Job 12: the player raises by the step, then drops out; a computer outbids, pays and owns.
    @Test
    public void auctionLost() throws Exception {
        newGame(0, 0);
        playDay();
        confirmTo(22);
        Street s = toAuction();
        int price = game.auctionPrice;
        int step = step(price);
        assertEquals("it opens at the value rounded down to the step", s.value / step * step, price);
        assertTrue(MenuList.labels[0].endsWith(game.formatMoney(step)));
        GameState.players[1].maxBid = s.value * 3;
        GameState.players[2].maxBid = 0;
        int cash = GameState.players[1].cash;
        press(FIRE, () -> game.auctionPrice == price + step);
        assertEquals(game.auctionPrice, GameState.players[0].bid);
        waitUntil("the player's turn", () -> game.bidder == 0 && game.menuActive, 20000);
        assertEquals(-1, GameState.players[2].bid);
        press(DOWN, () -> MenuList.cursor == 1);
        pressTo(FIRE, 14);
        assertEquals(1, s.owner());
        assertEquals(game.auctionPrice, s.value);
        assertTrue("the winner pays", GameState.players[1].cash <= cash - game.auctionPrice);
        confirmTo(28);
    }

    // Job 12: winning the last street of a group shows the group screen (41) and the prompt (42);
    // from then on the group's homes can be converted.
    @Test
    public void auctionWonCompletesGroup() throws Exception {
        Street own = newGame(0, 0);
        int g = own.colorGroup;
        Street last = null;
        for (int i = 0; i < 3; i++) {
            Street s = GameState.tiles[GameState.colorTable[g][4 + i]];
            if (s != own) {
                s.setOwner(last == null ? -1 : 0);
                for (Building b : s.buildings) {
                    b.owner = b.typeId == -1 ? -1 : s.owner();
                }
                last = last == null ? s : last;
            }
        }
        for (Street s : GameState.tiles) {
            if (s.owner() == -1 && s != last) {
                s.setOwner(1);
            }
        }
        playDay();
        confirmTo(22);
        assertEquals(last, toAuction());
        GameState.players[1].maxBid = 0;
        GameState.players[2].maxBid = 0;
        int cash = GameState.players[0].cash;
        int price = game.auctionPrice + step(game.auctionPrice);
        pressTo(FIRE, 14);
        assertEquals(0, last.owner());
        assertEquals("the winner pays", cash - price, GameState.players[0].cash);
        assertEquals("the group is the player's", 0, GameState.colorTable[g][3]);
        pressTo(FIRE, 41);
        press(FIRE, () -> game.mode == 33 && game.returnMode == 42);
        confirmTo(28);
        assertEquals(last, street());
        pressTo(FIRE, 29);
        turnTo(RIGHT, () -> game.selectedTile.typeId == 0);
        Building homes = game.selectedTile;
        assertEquals("the homes came with the street", 0, homes.owner);
        press(FIRE, () -> homes.stage != 7);
        waitUntil("the homes become a hotel", () -> homes.typeId == 1 && homes.stage == 7, 20000);
    }

    @Test
    public void bidStepGrowsWithThePrice() throws Exception {
        toMainMenu();
        int[] prices = {99, 100, 499, 500, 999, 1000, 2499, 2500, 4999, 5000, 9999, 10000};
        int[] steps = {10, 25, 25, 50, 50, 100, 100, 250, 250, 500, 500, 1000};
        for (int i = 0; i < prices.length; i++) {
            assertEquals("step at " + prices[i], steps[i], step(prices[i]));
        }
    }

    /** Twenty ceilings computer 1 draws for the third street of group 0 lie in from..to, raised in turn by pcts. */
    static void ceiling(int cash, int from, int to, int... pcts) throws Exception {
        PlayerStats ps = GameState.players[1];
        ps.cash = cash;
        for (int pct : pcts) {
            from = from * pct / 100;
            to = to * pct / 100;
        }
        for (int i = 0; i < 20; i++) {
            call("chooseAuctionPrice", ps, GameState.tiles[GameState.colorTable[0][6]]);
            assertTrue(ps.maxBid + " in " + from + ".." + to, ps.maxBid >= from && ps.maxBid <= to);
        }
    }

    // A computer's ceiling: 90..109 % of the value, or a quarter to three quarters of its cash when
    // it has more; then +25 % for an untouched group, +25 % with no rival in it (else +25 % for the
    // rival), +50 % to complete its own group, +25 % against a rival one short, and +50/25/10 % when
    // only 1/2/3 of its building slots are free.
    @Test
    public void computerCeilings() throws Exception {
        toMainMenu();
        Street a = GameState.tiles[GameState.colorTable[0][4]];
        Street b = GameState.tiles[GameState.colorTable[0][5]];
        int v = GameState.tiles[GameState.colorTable[0][6]].value;
        for (Street s : GameState.tiles) {
            s.setOwner(-1);
            for (Building x : s.buildings) {
                x.typeId = -1;
            }
        }
        int lo = v * 90 / 100;
        int hi = v * 110 / 100 - 1;
        ceiling(0, lo, hi, 125, 125);
        ceiling(100000, 25000, 74999, 125, 125);
        a.setOwner(0);
        b.setOwner(0);
        ceiling(0, lo, hi, 125, 125); // a rival in the group, one short of completing it
        a.setOwner(1);
        ceiling(0, lo, hi, 125); // its own street, four free slots
        a.buildings[1].typeId = 0;
        ceiling(0, lo, hi, 125, 110);
        a.buildings[2].typeId = 0;
        ceiling(0, lo, hi, 125, 125);
        a.buildings[3].typeId = 0;
        ceiling(0, lo, hi, 125, 150);
        b.setOwner(1);
        ceiling(0, lo, hi, 125, 150); // it completes its group, with five free slots
    }

    // When nobody has bid, the auction ends unsold: no owner, no money moves, then the build round.
    @Test
    public void nobodyBidsLeavesTheStreetFree() throws Exception {
        newGame(0, 0);
        Street s = null;
        for (Street t : GameState.tiles) {
            s = t.owner() == -1 ? t : s;
        }
        game.auctionStreet = s;
        game.noBids = true;
        for (PlayerStats ps : GameState.players) {
            ps.bid = -1;
        }
        int cash = GameState.players[0].cash;
        call("completeAuction");
        waitMode(14, 5000);
        assertEquals(GameState.messages[99] + " " + GameState.messages[s.nameIndex], shown().trim());
        assertEquals(-1, s.owner());
        assertEquals(cash, GameState.players[0].cash);
        confirmTo(28);
    }
}
