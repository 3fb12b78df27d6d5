/*
 * Checks that GreedyUCTPlayer returns one of the game's valid moves under each option for root
 * handling and location grouping, and that a cornered Mr X chooses a double move only while one is
 * left. Every player is built from properties that set limit=samples and ticks=200, followed by
 * the option under test.
 */
package games.sy;

import static games.sy.ScotlandYard.*;
import static org.junit.Assert.*;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import org.junit.Test;

public class GreedyUCTPlayerTest {

    /**
     * Properties keeps the last value read for a repeated key, so options could override the
     * shared limit and ticks lines.
     */
    private static GreedyUCTPlayer player(int id, String options) throws IOException {
        Properties properties = new Properties();
        properties.load(new StringReader("limit=samples\nticks=200\n" + options));
        return new GreedyUCTPlayer(id, properties);
    }

    @Test
    public void bestMovesAreValidInEachRootModeAndGrouping() throws IOException {
        for (String option : new String[] { "pt=none", "pt=average", "pt=vote", "pls=group1", "pls=group2",
                "pls=detail1", "pls=detail2" }) {
            // A new game for each option, because Mr X's move below changes this one.
            ScotlandYard g = new ScotlandYard(new int[] { 45, 1, 12, 16, 19, 24 });
            assertTrue(option, g.getValidMoves(MR_X, true).contains(player(MR_X, option).getBestMove(g)));
            // As in Main, true makes the move compute the heuristics of Mr X's possible locations,
            // which detective 1's search then reads.
            g.move(intRep(0, 45, TAXI, 46, false), true);
            assertTrue(option, g.getValidMoves(DETECTIVE1).contains(player(DETECTIVE1, option).getBestMove(g)));
        }
    }

    @Test
    public void corneredMrXPlaysADoubleMoveWhileHeHasOne() throws IOException {
        // every location Mr X reaches from 45 is one move from detective 1 on 34 or detective 2 on 56
        ScotlandYard g = new ScotlandYard(new int[] { 45, 34, 56, 12, 16, 19 });
        assertTrue(doubleMove(player(MR_X, "").getBestMove(g)));
        // Mr X goes to 46 and back to 45 with the detectives unmoved, so only the double move
        // flags differ from the position above.
        g.move(intRep(0, 45, TAXI, 46, true));
        g.move(intRep(0, 46, TAXI, 45, true));
        assertFalse(doubleMove(player(MR_X, "").getBestMove(g)));
    }
}
