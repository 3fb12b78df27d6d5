package games.sy;

import java.util.Scanner;
import java.util.StringTokenizer;

/**
 * Table of the fewest moves between two locations of the shipped board (map.sym) for a player holding a given number
 * of taxi, bus and underground tickets. Black fare only connections are not used. Built once by {@link #load()}, so
 * that a lookup is a table read. Ticket counts above those a detective starts with (10, 8, 4) are read as those.
 */
final class LookupTable {

    private static final int TAXIS = 10;
    private static final int BUSES = 8;
    private static final int UNDERGROUNDS = 4;
    private static final int FAR = 127;

    private static int size;
    private static byte[] distances;

    static void load() {
        if (distances != null) {
            return;
        }
        Scanner reader = new Scanner(LookupTable.class.getResourceAsStream("/map.sym"));
        int numLocations = Integer.parseInt(reader.nextLine());
        reader.nextLine();
        // connections[location][transport], taxi, bus and underground only
        int[][][] connections = new int[numLocations + 1][3][0];
        while (reader.hasNextLine()) {
            String[] line = reader.nextLine().split(":");
            int type = Integer.parseInt(line[0]);
            if (type > 2) {
                continue;
            }
            StringTokenizer st = new StringTokenizer(line[2]);
            int[] c = new int[st.countTokens()];
            for (int i = 0; i < c.length; i++) {
                c[i] = Integer.parseInt(st.nextToken());
            }
            connections[Integer.parseInt(line[1])][type] = c;
        }
        size = numLocations + 1;
        byte[] table = new byte[size * size * (TAXIS + 1) * (BUSES + 1) * (UNDERGROUNDS + 1)];
        // A move spends a ticket, so every entry depends only on entries with fewer tickets, which come first
        for (int to = 1; to < size; to++) {
            for (int t = 0; t <= TAXIS; t++) {
                for (int b = 0; b <= BUSES; b++) {
                    for (int u = 0; u <= UNDERGROUNDS; u++) {
                        int[] left = { t, b, u };
                        for (int from = 1; from < size; from++) {
                            int best = from == to ? 0 : FAR;
                            for (int transport = 0; transport < 3 && best > 0; transport++) {
                                if (left[transport] == 0) {
                                    continue;
                                }
                                left[transport]--;
                                for (int next : connections[from][transport]) {
                                    best = Math.min(best, 1 + table[index(next, to, left[0], left[1], left[2])]);
                                }
                                left[transport]++;
                            }
                            table[index(from, to, t, b, u)] = (byte) best;
                        }
                    }
                }
            }
        }
        distances = table;
    }

    static int lookup(int from, int to, int taxis, int buses, int undergrounds) {
        return distances[index(from, to, Math.min(taxis, TAXIS), Math.min(buses, BUSES),
                Math.min(undergrounds, UNDERGROUNDS))];
    }

    private static int index(int from, int to, int taxis, int buses, int undergrounds) {
        return (((from * size + to) * (TAXIS + 1) + taxis) * (BUSES + 1) + buses) * (UNDERGROUNDS + 1) + undergrounds;
    }
}
