/*
 * Exercises ScotlandYard and LookupTable on hand-checkable positions of the shipped grid. Each
 * test builds its own game from six start locations (Mr X first, then detectives 1 to 5) and
 * drives it with moves packed by intRep. Expected values such as possible location sets, ticket
 * counts and strategy choices are worked out from the taxi, bus and underground links listed
 * below.
 */
package games.sy;

import static games.sy.ScotlandYard.*;
import static org.junit.Assert.*;

import games.sy.ScotlandYard.MoveStrategy;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The rules on the shipped board, a 7 x 10 grid numbered row by row: taxis between neighbours, buses between 1, 4, 7,
 * 10, 31, ..., 70, the underground 1-34, 61-34, 34-37, 37-10, 37-70 and a boat 5-66.
 */
public class ScotlandYardTest {

    @Test
    public void lookupCountsTheFewestMovesWithTheTicketsGiven() {
        // lookup reads the static table without calling load, so a game is constructed first to
        // fill it.
        new ScotlandYard();
        // 1 and 4 share a bus, so one move.
        assertEquals(1, LookupTable.lookup(1, 4, 10, 8, 4));
        // Without buses the taxi path 1-2-3-4 takes three moves.
        assertEquals(3, LookupTable.lookup(1, 4, 10, 0, 4));
        // One taxi ticket cannot reach 70, so the table's unreachable value 127 comes back.
        assertEquals(127, LookupTable.lookup(1, 70, 1, 0, 0));
    }

    @Test
    public void mapCheckReportsOnlyABrokenBoard() {
        PrintStream err = System.err;
        ByteArrayOutputStream shipped = new ByteArrayOutputStream();
        ByteArrayOutputStream oneWay = new ByteArrayOutputStream();
        try {
            System.setErr(new PrintStream(shipped));
            // Each construction writes to its own buffer, so a report from the second board cannot
            // be credited to the shipped one.
            new ScotlandYard();
            System.setErr(new PrintStream(oneWay));
            // The board name selects oneway.sym, which the expected message names.
            new ScotlandYard("oneway", new int[] { 1, 2, 3, 4, 5, 6 });
        } finally {
            System.setErr(err);
        }
        assertFalse(shipped.toString().contains("Map integrity check failed"));
        assertTrue(oneWay.toString().contains("Map integrity check failed in oneway.sym"));
    }

    @Test
    public void standardSettingHoldsTheStandardRules() {
        // The setting name selects standard.sys, as Main reads SETTING.sys.
        ScotlandYard g = new ScotlandYard("map", "standard");
        for (int ticket = TAXI; ticket <= BLACK_FARE; ticket++) {
            // The loop indexes four-entry arrays, so TAXI to BLACK_FARE must be 0 to 3.
            assertEquals(new int[] { 4, 3, 3, 5 }[ticket], g.getNumTickets(MR_X, ticket));
            assertEquals(new int[] { 10, 8, 4, 0 }[ticket], g.getNumTickets(DETECTIVE5, ticket));
        }
        assertEquals(24, g.getMaxRound());
        assertEquals(2, g.getNumDoubleMoves());
        for (int round = 1; round <= 24; round++) {
            // Every round outside 3, 8, 13, 18 and 24 must report false.
            assertEquals(Arrays.asList(3, 8, 13, 18, 24).contains(round), g.isSurfaceRound(round));
        }
        assertTrue(g.toString().endsWith("isMrXVisible=false lcs=MIN_DISTANCE)"));
    }

    @Test
    public void validMoves() {
        // detective 1 on 2 is boxed in by detectives 2, 3 and 4; detective 5 stands on the hub 34
        ScotlandYard g = new ScotlandYard(new int[] { 45, 2, 1, 3, 12, 34 });
        // Location 2 has no bus, and its taxi neighbours 1, 3 and 12 are all occupied, so
        // intRep(1), the pass, is the only move.
        assertEquals(Arrays.asList(intRep(1)), g.getValidMoves(1));
        // Detective 2 stands on 1, so detective 5 may not move onto it even by underground.
        assertFalse(g.getValidMoves(5).contains(intRep(5, 34, UNDERGROUND, 1, false)));
        assertFalse(g.isLegal(intRep(5, 34, UNDERGROUND, 1, false)));
        for (int i = 0; i < 4; i++) {
            // Detective 5 goes 34-37-34-37-34, using all four underground tickets and ending where
            // it started.
            g.move(intRep(5, i % 2 == 0 ? 34 : 37, UNDERGROUND, i % 2 == 0 ? 37 : 34, false));
        }
        // With no underground tickets left, the same link is illegal, and none of the 8 moves from
        // 34 uses it.
        assertFalse(g.isLegal(intRep(5, 34, UNDERGROUND, 37, false)));
        assertEquals(8, g.getValidMoves(5).size());
        for (int move : g.getValidMoves(5)) {
            assertNotEquals(UNDERGROUND, type(move));
            assertTrue(g.isLegal(move));
        }
        List<Integer> mrX = g.getValidMoves(MR_X, true);
        // The 16 include single and double forms of each choice; the black fare to 35 follows a
        // taxi link and appears in both.
        assertEquals(16, mrX.size());
        assertTrue(mrX.contains(intRep(0, 45, BLACK_FARE, 35, false)));
        assertTrue(mrX.contains(intRep(0, 45, BLACK_FARE, 35, true)));
    }

    @Test
    public void playingAndTakingBackMoves() {
        ScotlandYard g = new ScotlandYard(new int[] { 31, 61, 12, 16, 19, 24 });
        int bus = intRep(0, 31, BUS, 34, false);
        int detective = intRep(2, 12, TAXI, 13, false);
        int underground = intRep(0, 34, UNDERGROUND, 37, false);
        int taxi = intRep(0, 37, TAXI, 38, false);
        g.move(bus);
        // of the start locations only 31 has a bus, to 1, 34 and 61, where detective 1 stands
        assertEquals(Arrays.asList(1, 34), g.getPossibleLocations());
        g.move(detective);
        // The detective's spent taxi ticket goes to Mr X, raising his 4 to 5.
        assertEquals(5, g.getNumTickets(MR_X, TAXI));
        assertEquals(9, g.getNumTickets(DETECTIVE2, TAXI));
        g.move(underground);
        // By underground, 1 reaches 34, and 34 reaches 1 and 37, while 61 stays excluded by
        // detective 1.
        assertEquals(Arrays.asList(1, 34, 37), g.getPossibleLocations());
        g.move(taxi);
        // The taxi is Mr X's third move, and round 3 is a surface round under the standard rules;
        // the set is 38 alone, not every taxi neighbour of 1, 34 and 37.
        assertEquals(Arrays.asList(38), g.getPossibleLocations());
        assertEquals(UNDERGROUND, g.getPlayedMrXTicket(2));
        assertEquals(34, g.getPlayerLocationAtRound(MR_X, 1));
        // Detective 2's move counts in round 1, the round of Mr X's bus.
        assertEquals(13, g.getPlayerLocationAtRound(DETECTIVE2, 1));
        // Undo goes in reverse order of play, and each call restores locations, tickets and the
        // round.
        g.undo(taxi);
        g.undo(underground);
        g.undo(detective);
        g.undo(bus);
        assertEquals(0, g.getRound());
        assertEquals(31, g.getPlayerLocation(MR_X));
        assertEquals(12, g.getPlayerLocation(DETECTIVE2));
        assertEquals(4, g.getNumTickets(MR_X, TAXI));
        assertEquals(3, g.getNumTickets(MR_X, BUS));
        assertEquals(10, g.getNumTickets(DETECTIVE2, TAXI));
    }

    @Test
    public void resetStartsAgainFromTheStartLocations() {
        int[] starts = { 31, 61, 12, 16, 19, 24 };
        ScotlandYard g = new ScotlandYard(starts);
        g.move(intRep(0, 31, BUS, 34, false));
        g.move(intRep(2, 12, TAXI, 13, false));
        g.move(intRep(0, 34, UNDERGROUND, 37, true));
        g.reset();
        // reset leaves the caller's start array as it was.
        assertArrayEquals(new int[] { 31, 61, 12, 16, 19, 24 }, starts);
        assertEquals(31, g.getPlayerLocation(MR_X));
        assertEquals(12, g.getPlayerLocation(DETECTIVE2));
        assertEquals(Arrays.asList(4, 3, 3, 5), Arrays.asList(g.getNumTickets(MR_X, TAXI), g.getNumTickets(MR_X, BUS),
                g.getNumTickets(MR_X, UNDERGROUND), g.getNumTickets(MR_X, BLACK_FARE)));
        assertEquals(10, g.getNumTickets(DETECTIVE2, TAXI));
        assertEquals(2, g.getNumDoubleMoves());
        assertEquals(0, g.getNumMovesPlayed());
    }

    @Test
    public void doubleMoveLeavesTheDetectivesOnlyThePass() {
        ScotlandYard g = new ScotlandYard(new int[] { 45, 1, 2, 3, 4, 5 });
        // One move flagged as double drops the count from 2 to 1.
        g.move(intRep(0, 45, TAXI, 46, true));
        assertEquals(1, g.getNumDoubleMoves());
        for (int p = DETECTIVE1; p <= DETECTIVE5; p++) {
            assertEquals(Arrays.asList(intRep(p)), g.getValidMoves(p));
        }
    }

    @Test
    public void gameEnds() {
        ScotlandYard g = new ScotlandYard(new int[] { 45, 44, 2, 8, 12, 15 });
        // Detective 1 steps from 44 onto Mr X on 45.
        g.move(intRep(1, 44, TAXI, 45, false));
        assertEquals(DETECTIVE1, g.isMrXCaptured());
        assertTrue(g.isFinished());
        // The second argument is the score given here to a detective that did not make the
        // capture.
        assertEquals(0.0, g.getScore(MR_X, 0.5), 0);
        assertEquals(1.0, g.getScore(DETECTIVE1, 0.5), 0);
        assertEquals(0.5, g.getScore(DETECTIVE2, 0.5), 0);

        g = new ScotlandYard(new int[] { 45, 2, 5, 8, 12, 15 });
        for (int round = 1; round <= 24; round++) {
            assertFalse(g.isFinished());
            // Mr X alternates 45-46, 46-45 for 24 rounds with no detective moving, and the game
            // ends after round 24.
            g.move(intRep(0, 45 + (round + 1) % 2, TAXI, 45 + round % 2, false));
        }
        assertTrue(g.isFinished());
        assertEquals(1.0, g.getScore(MR_X, 0.5), 0);
        assertEquals(0.0, g.getScore(DETECTIVE1, 0.5), 0);

        // each detective spends its taxi tickets between two locations that have taxis only
        g = new ScotlandYard(new int[] { 45, 2, 5, 8, 12, 15 });
        for (int p = DETECTIVE1; p <= DETECTIVE5; p++) {
            int a = g.getPlayerLocation(p);
            for (int i = 0; i < 10; i++) {
                // Detective p alternates between a and a + 1 ten times, spending all of its taxi
                // tickets.
                g.move(intRep(p, a + i % 2, TAXI, a + 1 - i % 2, false));
            }
            assertTrue(g.isStuck(p));
            // The game ends only once detective 5, the last one, is stuck as well.
            assertEquals(p == DETECTIVE5, g.isFinished());
        }
    }

    @Test
    public void moveNotation() {
        // The location fields hold values above 70, such as 200 and 150, and all five fields
        // unpack unchanged.
        int move = intRep(3, 200, BUS, 150, true);
        assertEquals(3, player(move));
        assertEquals(200, from(move));
        assertEquals(BUS, type(move));
        assertEquals(150, target(move));
        assertTrue(doubleMove(move));
        assertFalse(doubleMove(intRep(3, 200, BUS, 150, false)));
        // ? stands for black fare, and (2x) marks a double move.
        assertEquals("X:5-?->66(2x)", moveString(intRep(0, 5, BLACK_FARE, 66, true)));
        // A pass has zero locations and prints the taxi letter.
        assertEquals("2:0-T->0", moveString(intRep(2)));
    }

    @Test
    public void greedyStrategiesPickValidMoves() {
        ScotlandYard g = new ScotlandYard(new int[] { 45, 1, 12, 16, 19, 24 });
        for (String strategy : new String[] { "mcd", "mpl", "dplc", "adl" }) {
            // Each strategy name must give a valid move for its side.
            assertTrue(strategy, g.getValidMoves(MR_X).contains(g.getMove(MR_X, parseStrategy(strategy))));
        }
        for (String strategy : new String[] { "std", "sfd", "pl", "chase", "std_all" }) {
            assertTrue(strategy, g.getValidMoves(DETECTIVE1).contains(g.getMove(DETECTIVE1, parseStrategy(strategy))));
        }
        // from 1 only the underground to 34 comes within two moves of Mr X on 45
        assertEquals(intRep(1, 1, UNDERGROUND, 34, false), g.getMove(DETECTIVE1, MoveStrategy.CHASE));
        assertEquals(MoveStrategy.RAND, parseStrategy("fastest"));
    }

    @Test
    public void stdAllSumsTheDistancesToTheNearestDetective() {
        ScotlandYard g = new ScotlandYard(new int[] { 31, 62, 19, 20, 29, 30 });
        // The bus leaves Mr X possibly on 1, 34 or 61, which the expected sums below rely on.
        g.move(intRep(0, 31, BUS, 34, false));
        // Mr X may be on 1, 34 or 61. Nearest detective distances, with detective 1 moved from 62 to
        // 52: 4 + 3 (detective 2 from 20) + 2 = 9; to 61: 2 + 1 + 0 = 3; to 63: 3 + 2 + 2 = 7
        assertEquals(intRep(1, 62, TAXI, 61, false), g.getMove(DETECTIVE1, MoveStrategy.STD_ALL));
    }

    @Test
    public void stdHeadsForAVisibleMrX() {
        // move() takes any move: Mr X is put on 13 and detective 1 on 2, neither of them a start location
        ScotlandYard g = new ScotlandYard("map", "visible");
        // The setting named visible is read from visible.sys.
        g.move(intRep(0, g.getPlayerLocation(MR_X), TAXI, 13, false));
        g.move(intRep(1, g.getPlayerLocation(DETECTIVE1), TAXI, 2, false));
        // from 2 a taxi goes to 1, 3 or 12; 3 and 12 are next to 13, 1 is three moves from it
        assertEquals(intRep(1, 2, TAXI, 3, false), g.getMove(DETECTIVE1, MoveStrategy.STD));
    }
}
