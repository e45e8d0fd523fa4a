import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DayTest extends GameRun {

    static final PlayerStats[] PS = TycoonGame.players;

    // Job 9: the clock runs round from 240 with the frame loop's burst; stock is refilled, rent and
    // staff are charged, homes and shops earn, and every company's cash, bars and counters add up
    // to what its buildings booked; the demand moves on.
    @Test
    public void dayBooksRestockRentRevenueAndSales() {
        Street own = newGame(0, 0);
        pick(0, 29);
        build(1, 1, 1);
        waitMode(33, 15000);
        int[] cash = new int[3], in = new int[3], out = new int[3], today = new int[9];
        for (int i = 0; i < 3; i++) {
            cash[i] = PS[i].cash;
            in[i] = PS[i].ownedCount;
            out[i] = PS[i].landCount;
        }
        for (int j = 0; j < 9; j++) today[j] = own.tileStats[j][3];
        long start = System.currentTimeMillis();
        press(FIRE);
        waitMode(31, 12000);
        assertTrue(System.currentTimeMillis() - start < 12000);
        assertEquals(240, TycoonGame.frameSkip);
        for (int i = 0; i < 3; i++) {
            int restock = 0, costs = 0, homes = 0, sales = 0, sold = 0;
            for (Street s : GameState.tiles) {
                for (Building b : s.buildings) {
                    if (b.owner != i || b.typeId == -1) continue;
                    BuildingType t = TycoonGame.cardDeck[b.typeId];
                    assertEquals("rent and staff", s.baseRent * b.count * PERCENT[b.curve] / 100
                            + (t.feeA + t.feeB + t.feeC + t.feeD) * b.count, b.expenses);
                    costs += b.expenses;
                    if (b.isActive()) {
                        assertEquals("stock refilled", b.targetValue * t.rate, b.extraCosts);
                        assertEquals("stock sold", b.targetValue, b.lastValue + b.ticks);
                        assertEquals(b.ticks * b.value, b.earned);
                        restock += b.extraCosts;
                        sales += b.earned;
                        sold += b.ticks;
                    } else {
                        assertEquals("homes' revenue", t.cost * t.capacity * b.count, b.earned);
                        homes += b.earned;
                    }
                }
            }
            assertTrue(homes > 0 && (i > 0 || sold > 0));
            assertEquals(restock, PS[i].rentPaid);
            assertEquals(costs, PS[i].loanAmount);
            assertEquals(homes, PS[i].mortgaged);
            assertEquals(sales, PS[i].streak);
            assertEquals(sold, PS[i].debtPaid);
            assertEquals(cash[i] + homes + sales - restock - costs, PS[i].cash);
            assertEquals(in[i] + homes + sales, PS[i].ownedCount);
            assertEquals(out[i] + restock + costs, PS[i].landCount);
        }
        boolean moved = false;
        for (int j = 2; j < 9; j++) {
            assertEquals("yesterday's demand", today[j], own.tileStats[j][4]);
            moved |= own.tileStats[j][3] != today[j];
        }
        assertTrue(moved);
    }

    // Job 10: the tabs the scenario type allows, the warning for a second day in debt, the
    // standings ranked by the scenario's score, then the next year's property round.
    @Test
    public void summaryStepsTabsWarnsAndRanks() {
        newGame(4, 2);
        PS[0].cash = -100000;
        PS[0].penalty = 1;
        playDay();
        assertEquals(31, game.mode);
        assertEquals("no tab 0 when the last one standing wins", 1, game.tabIndex);
        for (int tab : new int[] { 2, 3, 4, 1 }) {
            press(RIGHT);
            assertEquals(tab, game.tabIndex);
        }
        press(LEFT);
        assertEquals(4, game.tabIndex);
        press(FIRE);
        waitMode(33, 5000);
        assertEquals(GameState.messages[180], text());
        confirmTo(40);
        for (int i = 0; i < 3; i++) {
            PlayerStats p = PS[game.playerOrder[i]];
            assertEquals(p.cash, p.earnings);
            assertTrue(i == 0 || PS[game.playerOrder[i - 1]].earnings >= p.earnings);
        }
        confirmTo(22);
        assertEquals(1926, game.spriteFrame);
        for (int i = 0; i < 3; i++) assertEquals(0, PS[i].ownedCount + PS[i].landCount);
    }

    // A sale needs stock, and a price far above the rate sells less than one at the rate.
    @Test
    public void saleNeedsStockAndSellsLessFarAboveTheRate() {
        Street own = newGame(0, 0);
        Building cheap = business(own, 2, 10), dear = business(own, 2, 40), few = business(own, 4, 12);
        few.targetValue = 3;
        playDay();
        assertTrue(cheap.ticks + " at the rate, " + dear.ticks + " at four times", cheap.ticks > dear.ticks);
        assertEquals(40 * dear.ticks, dear.earned);
        assertEquals(3, few.ticks);
        assertEquals(0, few.lastValue);
        assertTrue("customers turned away", few.missed > 0);
    }

    // Groups 8 and 9 share 2500 a day each by the number of their streets a company owns.
    @Test
    public void stationsAndLandmarksShareTheDailyBonus() {
        newGame(0, 0);
        int n = 0;
        for (Street s : GameState.tiles) {
            if (s.colorGroup == 8) s.setOwner(0);
            if (s.colorGroup == 9) s.setOwner(n++ < 3 ? 1 : 2);
        }
        playDay();
        int[] bonus = { 625, 1875, 175 }, streets = { 2, 3, 1 };
        for (int i = 0; i < 3; i++) assertEquals(bonus[i], PS[i].diceSum);
        for (Street s : GameState.tiles) {
            if (s.colorGroup >= 8) assertEquals(bonus[s.owner()] / streets[s.owner()], s.extraRent);
        }
    }

    // The fifth day below zero bankrupts a company: its streets and buildings are freed, and for the
    // player the game is over; four days are only warned.
    @Test
    public void fifthDayBelowZeroBankrupts() {
        Street own = newGame(0, 0);
        PS[0].cash = PS[1].cash = -1000000;
        PS[0].penalty = 4;
        PS[1].penalty = 3;
        playDay();
        assertEquals(31, game.mode);
        assertEquals(0, PS[0].rank);
        assertEquals(2, PS[1].rank);
        assertEquals(4, PS[1].penalty);
        assertEquals(-1, own.owner());
        for (Building b : own.buildings) assertTrue(b.owner == -1 && b.typeId <= 0);
        press(FIRE);
        waitMode(33, 5000);
        assertEquals(GameState.messages[178], text());
        press(FIRE);
        waitMode(32, 5000);
        assertEquals(-1, game.focusIndex);
    }

    // The computers' strategy: raise money on a first day in debt, sell in a sales scenario before
    // 1935, expand before 1950, then make money.
    @Test
    public void computersChooseTheirStrategy() {
        newGame(0, 0);
        assertEquals(0, PS[1].strategy);
        assertEquals(0, PS[2].strategy);
        PS[1].cash = -100000;
        game.spriteFrame = 1949;
        playDay();
        confirmTo(40);
        press(FIRE);
        waitMode(33, 5000);
        assertEquals(2, PS[1].strategy);
        assertEquals(3, PS[2].strategy);
        confirmTo(22);
        PS[1].cash = 1000000;
        confirmDone();
        confirmTo(28);
        assertEquals(1, PS[1].strategy);
        assertEquals(1, PS[2].strategy);
    }

    /** Sets up a finished business of two basic floors with that price in an empty slot. */
    static Building business(Street s, int type, int price) {
        for (Building b : s.buildings) {
            if (b.typeId == -1) {
                b.count = 2;
                b.targetValue = TycoonGame.cardDeck[type].capacity * 2;
                b.value = price;
                b.stage = 7;
                b.owner = 0;
                b.typeId = type;
                return b;
            }
        }
        throw new AssertionError("no empty slot");
    }
}
