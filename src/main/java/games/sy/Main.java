package games.sy;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Plays one game of Scotland Yard between GreedyUCTPlayers on the console.
 * 
 * Arguments: [MS | MRX.properties DETECTIVES.properties] [SETTING]
 * 
 * MS: milliseconds a move for every player. MRX.properties, DETECTIVES.properties: the players' options. SETTING: the
 * rules are read from SETTING.sys instead of the standard ones.
 */
public class Main {

    public static void main(String[] args) throws IOException {
        int next = 0;
        int time = -1;
        Properties mrX = null;
        Properties detectives = null;
        if (args.length > 0 && args[0].matches("\\d+")) {
            time = Integer.parseInt(args[next++]);
        } else if (args.length >= 2) {
            mrX = load(args[next++]);
            detectives = load(args[next++]);
        }
        ScotlandYard game = next < args.length ? new ScotlandYard("map", args[next]) : new ScotlandYard();
        System.out.println(game);
        ScotlandYardPlayer[] players = new ScotlandYardPlayer[game.getNumPlayers()];
        for (int i = 0; i < players.length; i++) {
            if (mrX != null) {
                players[i] = new GreedyUCTPlayer(i, i == 0 ? mrX : detectives);
            } else if (time >= 0) {
                players[i] = new GreedyUCTPlayer(i, time);
            } else {
                players[i] = new GreedyUCTPlayer(i);
            }
            System.out.println(players[i]);
        }
        for (int player = 0; !game.isFinished(); player = (player + 1) % players.length) {
            int move = players[player].getBestMove(game);
            // true: Mr X's move computes the heuristics of his possible locations, which the detectives read
            game.move(move, true);
            System.out.println("Round " + game.getRound() + ": " + ScotlandYard.moveString(move));
        }
        int detective = game.isMrXCaptured();
        if (detective > 0) {
            System.out.println("Detective " + detective + " caught Mr X in round " + game.getRound());
        } else {
            System.out.println("Mr X escaped after round " + game.getRound());
        }
    }

    private static Properties load(String file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }
}
