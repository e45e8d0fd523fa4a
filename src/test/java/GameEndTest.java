import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class GameEndTest extends GameRun {

    static void backToMenu() {
        pressTo(FIRE, 6);
        assertFalse("the save is emptied, Continue is greyed", MenuList.selectable[1]);
    }

    // Job 13: reaching the scenario's sales target wins at once: the end screen, then the menu.
    @Test
    public void salesTargetWins() {
        newGame(0, 0);
        GameState.players[0].debtPaid = game.moneyRules[game.activeIndex][1];
        playDay();
        assertEquals(32, game.mode);
        assertEquals(0, game.focusIndex);
        backToMenu();
    }

    // Job 13: a fifth day in debt bankrupts the player: its streets, homes and group are freed,
    // then the game-over prompt and the lost end screen.
    @Test
    public void bankruptcyLoses() {
        Street own = newGame(0, 0);
        int g = own.colorGroup;
        for (int i = 0; i < 3; i++) {
            GameState.tiles[GameState.colorTable[g][4 + i]].setOwner(0);
        }
        assertEquals(0, GameState.colorTable[g][3]);
        GameState.players[0].cash = -1000000;
        GameState.players[0].penalty = 4;
        playDay();
        assertEquals(31, game.mode);
        assertEquals(0, GameState.players[0].rank);
        assertEquals(-1, own.owner());
        assertEquals("the group is free again", -1, GameState.colorTable[g][3]);
        for (Building b : own.buildings) {
            assertEquals(-1, b.owner);
        }
        press(FIRE, () -> game.mode == 33 && game.returnMode == 32);
        pressTo(FIRE, 32);
        assertEquals(-1, game.focusIndex);
        backToMenu();
    }
}
