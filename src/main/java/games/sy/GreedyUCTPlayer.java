/*
 * Chooses a Scotland Yard move by Monte Carlo tree search. getBestMove builds one search tree, or
 * one per possible Mr. X location, runs playouts until a time or sample limit, and returns the
 * most visited root move. Each playout goes through simulate. It descends the tree by a UCT value
 * plus a weighted per-move average reward, adds one node, plays the game out with partly greedy
 * moves and undoes every move on the shared game object. Per-move visit and reward totals live in
 * arrays shared by all trees of one call. A detective first draws a possible Mr. X location
 * through sampleTarget and sets it on the game for that playout.
 */
package games.sy;

import games.sy.ScotlandYard.MoveStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;

/**
 * Implements a variation of the Upper Confidence Bounds applied to Trees (UCT) algorithm for use with Scotland Yard.
 * 
 * UCT traditionally uses the following formula to compute the upper limit of a child's reward (where X_j is the total
 * reward of child node j, n_j is the number of times child j was visited, n is the number of times the node was
 * visited and C is the exploration constant):
 * 
 * UCT_j = X_j/n_j + C * sqrt (log n / n_j)
 * 
 * A further term, weighted by w and based on the average reward of each move over all samples, is added to this
 * formula. Playouts may follow greedy move strategies instead of random moves.
 * 
 * There are several adjustable constants, each of which can be set through the constructor taking properties.
 * 
 * c: The exploration constant. Controls the balance of exploitation (Node statistics) of exploration (random choices).
 * w: The weight of the term based on the average reward of each move.
 * greed: The probability which the "greedy" move will be chosen instead of a random move. 0 means no greed, 1 means
 * completely greedy.
 * ds: Greed sampling mode.
 * ticks: The time in milliseconds or the number of samples the player has per move, depending on the limit.
 * mf: Should move filtering be used, where appropriate, to prune the space of valid moves?
 */
public class GreedyUCTPlayer extends ScotlandYardPlayer {

    // No location weight tables are available: every weight is zero, one for each heuristic value up to the largest
    // bound (20), so the weighted groupings sample the possible locations uniformly
    private static final double[] LOCATION_WEIGHTS = new double[20];
    /**
     * Per-heuristic counts read in place of LOCATION_WEIGHTS by the detailed groupings; all
     * entries are zero, so their totals are zero and sampleTarget takes a uniform draw for them
     * too.
     */
    private static final int[] LOCATION_COUNTS = new int[20];

    private double explorationConstant;
    private LimitType limitType;
    private int tickLimit;
    private boolean filterMoves;
    /**
     * Maximum number of moves in one playout after the expanded move; a playout that reaches it
     * without the game ending is scored as an escape by Mr. X.
     */
    private int maxPlayouts;
    private double greed;
    /**
     * Chance that Mr. X follows his fullStrategies entry during a playout instead of a random
     * move; dGreed is the same for detectives.
     */
    private double xGreed;
    private double dGreed;
    /**
     * When true, the per-side xGreed and dGreed replace the single greed probability in playouts.
     */
    private boolean greedyEnabled;
    private SampleMode sampleMode;
    /**
     * Playout strategy for each player, indexed by player id, so six entries cover Mr. X and five
     * detectives.
     */
    private MoveStrategy[] fullStrategies;
    private MoveStrategy[] gtxStrategies;
    private MoveStrategy[] gtdStrategies;
    private PlayerGrouping playerGrouping;
    private boolean update;
    /**
     * Configured reduction that detectives pass to getScore as 1 - reduction;
     * currentCoalitionReduction holds the value for the current decision.
     */
    private double coalitionReduction;
    /**
     * Set by a detective on surface rounds and on round 1, and otherwise kept from its previous
     * decision; it stays 0 for Mr. X.
     */
    private double currentCoalitionReduction;
    private double weight;
    /**
     * Visit totals for each move over every sample, indexed by the move's integer form; rewardSums
     * pairs with it, and both are rebuilt on each getBestMove.
     */
    private int[] visitCounts;
    private double[] rewardSums;
    private boolean roundRobin;
    private RootMode rootMode;
    private Random random;
    /**
     * Moves of the running playout, kept so they can be undone in reverse order; there is room for
     * 150.
     */
    private int[] playedMoves;
    /**
     * Remembers across calls that Mr. X used a double move, so the next call neither plans one nor
     * adds one late.
     */
    private boolean doubleMoveUsed;
    /**
     * Possible Mr. X locations for the current decision; candidateHeuristics and pickCounts are
     * parallel to it by index.
     */
    private ArrayList<Integer> candidates;
    private int[] candidateHeuristics;
    /**
     * Sum that the weighted draws are scaled against, computed once per getBestMove for the chosen
     * grouping.
     */
    private double totalWeight;
    private int[] pickCounts;
    /**
     * Marks which heuristic values occur among the candidates, indexed by value below the game's
     * heuristic bound.
     */
    private boolean[] presentHeuristics;
    private int sampledTarget;

    /**
     * Uses a 5000 ms time limit per move.
     */
    public GreedyUCTPlayer(int id) {
        this(id, 5000);
    }

    /**
     * Sets defaults for a time-limited player with greedy playouts: Mr. X follows a strategy on
     * 90% of playout moves and detectives on 80%.
     */
    public GreedyUCTPlayer(int id, int time) {
        super(id);
        this.explorationConstant = 0.2;
        this.weight = 5.0;
        this.limitType = LimitType.TIME;
        this.tickLimit = time;
        this.xGreed = 0.9;
        this.dGreed = 0.8;
        this.greedyEnabled = this.xGreed != 0 || this.dGreed != 0;
        // Player 0 is Mr. X; only the entry for the player moving in a playout is read, so both
        // arrays hold entries for all six players.
        if (id == 0)
            this.fullStrategies =
                    new MoveStrategy[] { MoveStrategy.MCD, MoveStrategy.STD, MoveStrategy.STD, MoveStrategy.STD,
                            MoveStrategy.STD, MoveStrategy.STD };
        else
            this.fullStrategies =
                    new MoveStrategy[] { MoveStrategy.MCD, MoveStrategy.CHASE, MoveStrategy.CHASE, MoveStrategy.CHASE,
                            MoveStrategy.CHASE, MoveStrategy.CHASE };
        this.playerGrouping = PlayerGrouping.RANDOM;
        this.coalitionReduction = 0.1;
        this.roundRobin = false;
        this.maxPlayouts = 999;
        this.rootMode = RootMode.NONE;
        this.filterMoves = true;
        this.playedMoves = new int[150];
        this.sampleMode = SampleMode.SINGLE;
        this.random = new Random();
    }

    /**
     * Reads each setting from props and falls back to the default when a key is missing;
     * unrecognised option strings also fall back, while malformed numbers make the parse methods
     * throw NumberFormatException.
     */
    public GreedyUCTPlayer(int id, Properties props) {
        super(id);
        this.random = new Random();
        this.explorationConstant = Double.parseDouble(props.getProperty("c", "0.2"));
        this.weight = Double.parseDouble(props.getProperty("w", "5"));
        this.tickLimit = Integer.parseInt(props.getProperty("ticks", "5000"));
        String limit = props.getProperty("limit", "time");
        // Any value other than "time" makes ticks count playouts instead of milliseconds.
        this.limitType = (limit.equals("time") ? LimitType.TIME : LimitType.SAMPLES);
        this.greed = Double.parseDouble(props.getProperty("greed", "0"));
        this.xGreed = Double.parseDouble(props.getProperty("xg", "0"));
        this.dGreed = Double.parseDouble(props.getProperty("dg", "0"));
        // If both xg and dg are 0, playouts use the single greed probability for every player.
        this.greedyEnabled = this.xGreed != 0 || this.dGreed != 0;
        String opt = props.getProperty("ds", "single");
        if (opt.equals("single"))
            this.sampleMode = SampleMode.SINGLE;
        else if (opt.equals("sample"))
            this.sampleMode = SampleMode.SAMPLE;
        else if (opt.equals("move"))
            this.sampleMode = SampleMode.MOVE;
        else
            this.sampleMode = SampleMode.SINGLE;
        String fs = props.getProperty("fs", "");
        if (fs.length() > 0) {
            String[] strats = fs.split(",");
            fullStrategies = new MoveStrategy[6];
            for (int i = 0; i < fullStrategies.length; i++) {
                // A short list is padded with its last entry: "MCD,STD" gives MCD followed by five
                // STD.
                String strat = (i < strats.length ? strats[i] : strats[strats.length - 1]);
                fullStrategies[i] = ScotlandYard.parseStrategy(strat);
            }
        } else {
            fullStrategies = new MoveStrategy[] { MoveStrategy.RAND, MoveStrategy.RAND, MoveStrategy.RAND,
                    MoveStrategy.RAND, MoveStrategy.RAND, MoveStrategy.RAND };
        }
        String gtx = props.getProperty("gtx", "");
        if (gtx.length() > 0) {
            String[] strats = gtx.split(",");
            gtxStrategies = new MoveStrategy[strats.length];
            for (int i = 0; i < gtxStrategies.length; i++)
                gtxStrategies[i] = ScotlandYard.parseStrategy(strats[i]);
        } else {
            gtxStrategies = new MoveStrategy[] { MoveStrategy.RAND, MoveStrategy.MCD, MoveStrategy.MPL,
                    MoveStrategy.DPLC, MoveStrategy.ADL };
        }
        String gtd = props.getProperty("gtd", "");
        if (gtd.length() > 0) {
            String[] strats = gtd.split(",");
            gtdStrategies = new MoveStrategy[strats.length];
            for (int i = 0; i < gtdStrategies.length; i++)
                gtdStrategies[i] = ScotlandYard.parseStrategy(strats[i]);
        } else {
            gtdStrategies = new MoveStrategy[] { MoveStrategy.RAND, MoveStrategy.STD, MoveStrategy.STD_ALL,
                    MoveStrategy.SFD, MoveStrategy.PL };
        }
        String playerStrategies = props.getProperty("pls", "random");
        PlayerGrouping grouping;
        if (playerStrategies.equals("random"))
            grouping = PlayerGrouping.RANDOM;
        else if (playerStrategies.equals("group1"))
            grouping = PlayerGrouping.GROUPING1;
        else if (playerStrategies.equals("group2"))
            grouping = PlayerGrouping.GROUPING2;
        else if (playerStrategies.equals("detail1"))
            grouping = PlayerGrouping.DETAILED1;
        else if (playerStrategies.equals("detail2"))
            grouping = PlayerGrouping.DETAILED2;
        else
            grouping = PlayerGrouping.RANDOM;
        this.playerGrouping = grouping;
        // Detectives pass 1 - cr to getScore; with the default 0 that is 1.
        this.coalitionReduction = Double.parseDouble(props.getProperty("cr", "0"));
        this.update = Boolean.parseBoolean(props.getProperty("update", "false"));
        this.filterMoves = Boolean.parseBoolean(props.getProperty("mf", "true"));
        this.maxPlayouts = Integer.parseInt(props.getProperty("mpl", "999"));
        String tree = props.getProperty("pt", "none");
        RootMode playerTree;
        if (tree.equals("none"))
            playerTree = RootMode.NONE;
        else if (tree.equals("average"))
            playerTree = RootMode.AVERAGE;
        else if (tree.equals("vote"))
            playerTree = RootMode.VOTE;
        else
            playerTree = RootMode.NONE;
        this.rootMode = playerTree;
        this.roundRobin = Boolean.parseBoolean(props.getProperty("rt", "false"));
        this.playedMoves = new int[150];
    }

    /**
     * Runs the search for player id and returns a move in the game's integer form. It resets the
     * per-move statistics and builds the root or roots. Mr. X then settles double moves and black
     * fare filtering, while a detective sets its coalition reduction and sampling tables. Playouts
     * run until the limit, and the root move with the most visits is picked, with ties broken at
     * random.
     */
    @Override
    public int getBestMove(ScotlandYard g) {
        // Each array has 4,194,304 entries, so any move value below that indexes them directly;
        // fresh arrays keep statistics from carrying over between decisions.
        this.visitCounts = new int[1 << 22];
        this.rewardSums = new double[1 << 22];
        this.candidates = g.getPossibleLocations();

        Node root = null;
        Node[] rootNodes = null;
        // Average and vote modes keep a separate tree for each possible Mr. X location, in the
        // same order as candidates.
        if (rootMode != RootMode.NONE) {
            rootNodes = new Node[candidates.size()];
            for (int i = 0; i < rootNodes.length; i++) {
                Node rootNode = new Node();
                rootNode.visits = 0;
                rootNode.totalReward = 0;
                rootNodes[i] = rootNode;
            }
        } else {
            root = new Node();
            root.visits = 0;
            root.totalReward = 0;
        }
        ArrayList<Integer> moves = g.getValidMoves(id);
        // With a single option no search runs and the double move state is left untouched.
        if (moves.size() == 1)
            return moves.get(0);
        // Stays true unless the previous call used a double move; only then is the late double
        // move check at the end ruled out.
        boolean wasDouble = true;
        if (id == 0) {
            if (doubleMoveUsed) {
                wasDouble = false;
                doubleMoveUsed = false;
            } else if (g.getNumDoubleMoves() > 0) {
                // Assume a double move is needed, then clear the flag as soon as one move's target
                // is out of every detective's reach.
                doubleMoveUsed = true;
                // Use a double move only if every valid move leads to a location a detective can reach
                for (int move : moves) {
                    boolean atRisk = false;
                    for (int p = 1; p < g.getNumPlayers(); p++) {
                        if (g.canReach(p, ScotlandYard.target(move))) {
                            // A detective can reach this target next turn
                            atRisk = true;
                            break;
                        }
                    }
                    if (atRisk)
                        continue;
                    // There is at least one move here which Mr. X can make without a detective being able to reach
                    // him next turn, so no double move is needed
                    doubleMoveUsed = false;
                    break;
                }
            }
            // Re-encodes every move with its double flag set, keeping player, origin, ticket and
            // target.
            if (doubleMoveUsed) {
                ArrayList<Integer> doubleMoves = new ArrayList<Integer>(moves.size());
                for (int i = 0; i < moves.size(); i++) {
                    int m = moves.get(i);
                    int move =
                            ScotlandYard.intRep(ScotlandYard.player(m), ScotlandYard.from(m), ScotlandYard.type(m),
                                    ScotlandYard.target(m), true);
                    doubleMoves.add(move);
                }
                moves = doubleMoves;
            }
            // Black fare moves are dropped before the search in rounds below 3, before a surface
            // round, or when no possible location has more black fare than taxi connections.
            if (filterMoves) {
                boolean allowed = false;
                if (g.isSurfaceRound(g.getRound() + 1))
                    // Filter when the next round is a surface round
                    allowed = true;
                else if (g.getRound() >= 3) {
                    // Filter only if no possible location has more black fare connections than taxi connections
                    allowed = true;
                    for (int location : candidates) {
                        if (g.getConnections(location, ScotlandYard.BLACK_FARE).length
                                > g.getConnections(location, ScotlandYard.TAXI).length) {
                            allowed = false;
                            break;
                        }
                    }
                } else
                    allowed = true;
                if (allowed) {
                    // Remove all black fare moves
                    ArrayList<Integer> filteredMoves = new ArrayList<Integer>();
                    for (int move : moves) {
                        if (ScotlandYard.type(move) != ScotlandYard.BLACK_FARE)
                            filteredMoves.add(move);
                    }
                    moves = filteredMoves;
                }
            }
        } else {
            // On a surface round, a lookup value above 5 sets full reduction, so getScore receives
            // 0. The lookup takes this detective's position, Mr. X's position and the detective's
            // taxi, bus and underground tickets. Otherwise, and on round 1, the configured cr is
            // used; other rounds keep the last value.
            if (g.isSurfaceRound(g.getRound())) {
                if (LookupTable.lookup(g.getPlayerLocation(id), g.getPlayerLocation(0),
                        g.getNumTickets(id, ScotlandYard.TAXI), g.getNumTickets(id, ScotlandYard.BUS),
                        g.getNumTickets(id, ScotlandYard.UNDERGROUND)) > 5)
                    currentCoalitionReduction = 1.0;
                else
                    currentCoalitionReduction = coalitionReduction;
            } else if (g.getRound() == 1)
                currentCoalitionReduction = coalitionReduction;
        }
        // Every root gets the same move list in the same order, which lets the averaging and
        // voting below match moves by index.
        if (rootMode != RootMode.NONE) {
            for (Node rootNode : rootNodes) {
                rootNode.children = new MoveNodes(moves);
            }
        } else
            root.children = new MoveNodes(moves);
        int playouts = 0;
        long start = System.currentTimeMillis();
        // Records the heuristic value of each candidate, both per index and as a set; values must
        // be below getHeuristicBound.
        if (id != 0) {
            pickCounts = new int[candidates.size()];
            candidateHeuristics = new int[candidates.size()];
            presentHeuristics = new boolean[g.getHeuristicBound()];
            for (int i = 0; i < candidates.size(); i++) {
                int heuristic = g.getHeuristic(candidates.get(i));
                candidateHeuristics[i] = heuristic;
                presentHeuristics[heuristic] = true;
            }
        }
        totalWeight = 0;
        // Only a detective samples Mr. X's location
        switch (id != 0 ? playerGrouping : PlayerGrouping.RANDOM) {
            case GROUPING1:
                for (int heuristic : candidateHeuristics)
                    totalWeight += LOCATION_WEIGHTS[heuristic];
                break;
            // Each present heuristic value counts once here, however many candidates share it, and
            // value 0 is left out of the total.
            case GROUPING2:
                for (int heuristic = 1; heuristic < presentHeuristics.length; heuristic++) {
                    if (!presentHeuristics[heuristic])
                        continue;
                    totalWeight += LOCATION_WEIGHTS[heuristic];
                }
                break;
            case DETAILED1:
                for (int heuristic : candidateHeuristics)
                    totalWeight += LOCATION_COUNTS[heuristic];
                break;
            case DETAILED2:
                // Sums the whole table, whether or not a value occurs among the candidates.
                for (int count : LOCATION_COUNTS)
                    totalWeight += count;
                break;
            default:
                break;
        }

        // A do-while, so at least one playout runs even with a zero limit.
        do {
            if (id != 0) {
                sampledTarget = sampleTarget();
                // The detective's playout treats the sampled location as Mr. X's; it must be
                // restored before the next sample so the game returns to its real state.
                g.setFakeMrXLocation(sampledTarget);
            }
            // In average or vote mode the tree is the one for the sampled location, or for Mr. X's
            // own location when Mr. X searches.
            simulate(g, rootMode == RootMode.NONE ? root
                    : rootNodes[candidates.indexOf(id != 0 ? sampledTarget : g.getPlayerLocation(0))], id);
            if (id != 0)
                g.restoreMrXLocation();
            playouts++;
        } while ((limitType == LimitType.SAMPLES && playouts < tickLimit)
                || (limitType == LimitType.TIME && System.currentTimeMillis() < start + tickLimit));

        ArrayList<Integer> most = new ArrayList<Integer>();
        // Sums each move's visits over all trees; moves are matched by index because every root
        // holds the same list.
        if (rootMode == RootMode.AVERAGE) {
            double[] rewards = new double[rootNodes[0].children.moves.length];
            for (int i = 0; i < rootNodes.length; i++) {
                for (int j = 0; j < rewards.length; j++) {
                    int move = rootNodes[i].children.moves[j];
                    Node node = rootNodes[i].children.nodeFor(move);
                    if (node != null) {
                        double visits = node.visits + random.nextDouble();
                        rewards[j] += visits;
                    }
                }
            }
            double maxVal = -1.0;
            for (int i = 0; i < rewards.length; i++) {
                double reward = rewards[i];
                if (reward > maxVal) {
                    most.clear();
                    most.add(rootNodes[0].children.moves[i]);
                    maxVal = reward;
                } else if (reward == maxVal)
                    most.add(rootNodes[0].children.moves[i]);
            }
        } else if (rootMode == RootMode.VOTE) {
            // Each tree votes for its most visited move. A move's score is its summed visits plus
            // its votes times the largest single visit count seen, so votes dominate. Example,
            // ignoring the random fractions: visits (10,3), (2,4), (2,4) sum to 14 and 11, votes
            // are 1 and 2, and the scale is 10. The scores are 24 and 31, so the second move wins.
            int[] counts = new int[rootNodes[0].children.moves.length];
            double[] rewards = new double[rootNodes[0].children.moves.length];
            double scaleFactor = 0.0;
            for (int i = 0; i < rootNodes.length; i++) {
                int mostVisited = -1;
                double maxVisits = -1.0;
                for (int j = 0; j < rewards.length; j++) {
                    int move = rootNodes[i].children.moves[j];
                    Node node = rootNodes[i].children.nodeFor(move);
                    if (node != null) {
                        double visits = node.visits + random.nextDouble();
                        rewards[j] += visits;
                        if (visits > maxVisits) {
                            mostVisited = j;
                            maxVisits = visits;
                        }
                        if (visits > scaleFactor)
                            scaleFactor = visits;
                    }
                }
                if (mostVisited >= 0)
                    counts[mostVisited]++;
            }
            double maxVal = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < rewards.length; i++) {
                double reward = rewards[i] + (counts[i] * scaleFactor);
                if (reward > maxVal) {
                    most.clear();
                    most.add(rootNodes[0].children.moves[i]);
                    maxVal = reward;
                } else if (reward == maxVal)
                    most.add(rootNodes[0].children.moves[i]);
            }
        } else {
            // Single tree: choose the most visited expanded child; unexpanded moves are never
            // chosen.
            double maxVal = Double.NEGATIVE_INFINITY;
            for (int move : root.children.moves) {
                Node node = root.children.nodeFor(move);
                if (node != null) {
                    // The random fraction below 1 keeps different visit counts in order and breaks
                    // ties at random.
                    double val = node.visits + random.nextDouble();
                    if (val > maxVal) {
                        most.clear();
                        most.add(move);
                        maxVal = val;
                    } else if (val == maxVal)
                        most.add(move);
                }
            }
        }
        // Ties left in most are broken uniformly.
        int move = most.get(random.nextInt(most.size()));
        // Mr. X may still switch to a double move when the chosen target is reachable by a
        // detective, unless double moves ran out or the previous call used one.
        if (!doubleMoveUsed && wasDouble && id == 0 && g.getNumDoubleMoves() > 0) {
            for (int p = 1; p < g.getNumPlayers(); p++) {
                if (g.canReach(p, ScotlandYard.target(move))) {
                    // Mr. X is immediately at risk of being caught by another player if he moves this way,
                    // so it is worth his while to use a double turn
                    doubleMoveUsed = true;
                    break;
                }
            }
        }
        // Sets the double flag on the chosen move before returning it.
        if (doubleMoveUsed)
            move = ScotlandYard.intRep(ScotlandYard.player(move), ScotlandYard.from(move), ScotlandYard.type(move),
                    ScotlandYard.target(move), true);

        return move;
    }

    /**
     * Runs one simulation from rootNode with playerID to move and returns the score from the
     * searching player's side. It picks a child by selection value, then either expands a new
     * child with one playout or recurses into an existing child. It leaves the game as it found it
     * by undoing every move, and updates node and per-move totals along the path on the way back.
     */
    private double simulate(ScotlandYard g, Node rootNode, int playerID) {
        // Children are built lazily the first time a node is visited.
        boolean hasChildren = rootNode.children != null && rootNode.children.size > 0;
        if (!hasChildren) {
            ArrayList<Integer> moves;
            // A detective's single tree stores moves from getMrXMoves at Mr. X's nodes. The
            // from-location check below keeps only those starting at the location set for this
            // sample, so one node can serve every sampled location.
            if (id != 0 && playerID == 0 && rootMode == RootMode.NONE)
                moves = g.getMrXMoves();
            else
                moves = g.getValidMoves(playerID);
            rootNode.children = new MoveNodes(moves);
        }
        // Find action a that maximises UCT equation
        double selVal = Double.NEGATIVE_INFINITY;
        int best = -1;
        Node bestChildNode = null;
        // At a fresh node visits is 0 and this is negative infinity, but then no child has a node
        // yet, so the value is never used.
        double logParentVisits = Math.log(rootNode.visits);
        for (int currMove : rootNode.children.moves) {
            if (playerID == 0 && ScotlandYard.from(currMove) != g.getPlayerLocation(playerID)) {
                // Only consider Mr. X's moves that start from his current location
                continue;
            }
            Node childNodeCurr = rootNode.children.nodeFor(currMove);
            double averageRewardTerm, uctTerm;
            if (childNodeCurr != null) {
                uctTerm = childNodeCurr.totalReward / childNodeCurr.visits;
                double losses = childNodeCurr.visits - childNodeCurr.totalReward;
                double greedyTerm = rewardSums[currMove] / visitCounts[currMove];
                // Totals are stored from the searching player's side and are flipped when the
                // mover is on the other side. Example: a detective searching at a Mr. X node turns
                // an average of 0.7 into 0.3.
                if (id == 0 ^ playerID == 0) {
                    uctTerm = 1 - uctTerm;
                    greedyTerm = 1 - greedyTerm;
                    losses = childNodeCurr.visits - losses;
                }
                // Exploration term C * sqrt(ln n / n_j): with C 0.2, n 100 and n_j 10 it adds
                // about 0.2 * 0.68 = 0.14.
                uctTerm += explorationConstant * Math.sqrt(logParentVisits / childNodeCurr.visits);
                // The weighted move average fades as the child gathers losses: w 5, average 0.6
                // and 6 losses give 5 * 0.6 / 7 ≈ 0.43.
                averageRewardTerm = (weight * greedyTerm) / (losses + 1);
            } else {
                // A move never expanded here but seen elsewhere gets a fixed 1.0 plus its weighted
                // average over every sample, without the loss divisor.
                if (visitCounts[currMove] > 0) {
                    averageRewardTerm = rewardSums[currMove] / visitCounts[currMove];
                    if (id == 0 ^ playerID == 0) {
                        averageRewardTerm = 1 - averageRewardTerm;
                    }
                    uctTerm = 1.0;
                    averageRewardTerm *= weight;
                } else {
                    // A move never seen at all gets w plus a random fraction, which spreads the
                    // first tries among untried moves in random order.
                    uctTerm = 1.0;
                    averageRewardTerm = weight + random.nextDouble();
                }
            }
            double currSelVal = uctTerm + averageRewardTerm;
            if (currSelVal > selVal) {
                best = currMove;
                selVal = currSelVal;
                bestChildNode = childNodeCurr;
            }
        }
        double score = 0;
        if (bestChildNode == null) {
            // New child node - play out the rest of the game
            g.move(best);
            // The playout starts with the player after the one who made best.
            int currPlayer = nextPlayer(g, playerID);
            if (!g.isFinished()) {
                // Playout length is counted from here, so at most maxPlayouts further moves are
                // made.
                int moves = g.getNumMovesPlayed();
                int count = 0;
                boolean finished;
                do {
                    boolean useRand;
                    // Each playout move is random with probability 1 - greed for its side. With xg
                    // 0.9, Mr. X moves randomly about one time in ten and otherwise follows his
                    // fullStrategies entry.
                    if (greedyEnabled) {
                        if (currPlayer == 0)
                            useRand = random.nextDouble() >= xGreed;
                        else
                            useRand = random.nextDouble() >= dGreed;
                    } else {
                        useRand = random.nextDouble() >= greed;
                    }
                    int playoutMove;
                    if (useRand) {
                        playoutMove = g.getRandomMove(currPlayer);
                    } else {
                        playoutMove = g.getMove(currPlayer, fullStrategies[currPlayer]);
                    }
                    // Recorded so the loop below can undo the playout.
                    playedMoves[count++] = playoutMove;
                    g.move(playoutMove);
                    currPlayer = nextPlayer(g, currPlayer);
                } while (!(finished = g.isFinished()) && g.getNumMovesPlayed() < moves + maxPlayouts);
                // getScore scores a finished game from the searching player's side with the
                // current reduction applied.
                if (finished)
                    score = g.getScore(id, 1 - currentCoalitionReduction);
                else
                    // A playout cut short counts as Mr. X escaping
                    score = (id == 0 ? 1 : 0);
                // Take back the playout moves
                while (count-- > 0)
                    g.undo(playedMoves[count]);
            } else
                score = g.getScore(id, 1.0 - currentCoalitionReduction);
            // Undoing best only after the playout moves restores the exact state from before this
            // call.
            g.undo(best);
            // The new child starts with one visit and this playout's score, stored in the slot
            // matching best.
            Node node = new Node();
            node.visits = 1;
            node.totalReward = score;
            MoveNodes parent = rootNode.children;
            for (int i = 0; i < parent.size; i++) {
                if (parent.moves[i] == best) {
                    parent.nodes[i] = node;
                    break;
                }
            }
        } else {
            g.move(best);
            // A terminal child is updated here because no recursive call will do it; otherwise the
            // recursive call updates the child as its own rootNode.
            if (g.isFinished()) {
                bestChildNode.visits++;
                score = g.getScore(id, 1.0 - currentCoalitionReduction);
                bestChildNode.totalReward += score;
            } else
                // Keep on going, exploring the tree
                score = simulate(g, bestChildNode, nextPlayer(g, playerID));
            g.undo(best);
        }
        // Each call adds exactly one visit to its rootNode and to the move it chose, both in the
        // tree and in the per-move arrays.
        rootNode.visits++;
        rootNode.totalReward += score;
        visitCounts[best]++;
        rewardSums[best] += score;
        return score;
    }

    /**
     * Gives who moves next in the tree and in playouts. Normally that is the next id, wrapping
     * after the last player, so with 6 players 5 is followed by 0. With round robin, play
     * alternates between player 0 and the searching player.
     */
    private int nextPlayer(ScotlandYard g, int playerID) {
        if (roundRobin) {
            if (playerID == 0)
                return id;
            else
                return 0;
        } else
            return (playerID + 1) % g.getNumPlayers();
    }

    /**
     * Draws one possible Mr. X location for a detective's playout and counts the pick in
     * pickCounts. Weighted groupings use the tables; RANDOM, and any grouping whose total fails
     * the check below, take a uniform draw.
     */
    private int sampleTarget() {
        // Weighted sampling needs a non-zero total weight, and for the detailed groupings a total of at least 10
        if (totalWeight != 0
                && (playerGrouping != PlayerGrouping.DETAILED1 && playerGrouping != PlayerGrouping.DETAILED2
                        || !(totalWeight < 10))
                && playerGrouping != PlayerGrouping.RANDOM) {
            // GROUPING tables read the double weights, DETAILED tables the integer counts.
            WeightTable table = null;
            switch (playerGrouping) {
                case GROUPING1:
                case GROUPING2:
                    table = new WeightTable(LOCATION_WEIGHTS);
                    break;
                case DETAILED1:
                case DETAILED2:
                    table = new WeightTable(LOCATION_COUNTS);
                    break;
                default:
                    break;
            }
            switch (playerGrouping) {
                case GROUPING1:
                case DETAILED1: {
                    // Roulette over candidates, each weighted by the table entry for its
                    // heuristic. Example: weights 2, 5 and 3 with total 10 and a draw of 6.5.
                    // Since 6.5 > 2, 4.5 is left, which is <= 5, so the second candidate is
                    // chosen.
                    double rand = random.nextDouble() * totalWeight;
                    for (int i = 0; i < candidates.size(); i++) {
                        if (rand <= table.weightAt(candidateHeuristics[i])) {
                            pickCounts[i]++;
                            return candidates.get(i);
                        } else
                            rand -= table.weightAt(candidateHeuristics[i]);
                    }
                    // If rounding leaves the draw above every weight, control falls through to the
                    // group draw below.
                    break;
                }
                case GROUPING2:
                case DETAILED2:
                    break;
                default:
                    return candidates.get(random.nextInt(candidates.size()));
            }
            // Roulette over the distinct heuristic values present among the candidates, then a
            // uniform choice among the candidates with that value.
            double rand = random.nextDouble() * totalWeight;
            int choiceHeuristic = 0;
            for (int i = 0; i < presentHeuristics.length; i++) {
                if (!presentHeuristics[i])
                    continue;
                if (rand <= table.weightAt(i)) {
                    choiceHeuristic = i;
                    break;
                } else
                    rand -= table.weightAt(i);
            }
            // Pick uniformly among the candidates of the chosen location
            ArrayList<Integer> candidatesAtChoice = new ArrayList<Integer>();
            for (int i = 0; i < candidates.size(); i++) {
                if (candidateHeuristics[i] == choiceHeuristic)
                    candidatesAtChoice.add(i);
            }
            int chosen = candidatesAtChoice.get(random.nextInt(candidatesAtChoice.size()));
            pickCounts[chosen]++;
            return candidates.get(chosen);
        }
        // Uniform fallback over all candidates.
        int choice = random.nextInt(candidates.size());
        pickCounts[choice]++;
        return candidates.get(choice);
    }

    /**
     * Search tree node; visits and totalReward are kept from the searching player's side.
     */
    final class Node {
        int visits = 0;
        double totalReward = 0;
        MoveNodes children;
    }

    /**
     * Children of a node as parallel arrays of moves and nodes; a node slot stays null until that
     * move is expanded.
     */
    final class MoveNodes {
        int size;
        int[] moves;
        Node[] nodes;

        MoveNodes(ArrayList<Integer> moves) {
            size = moves.size();
            this.moves = new int[size];
            nodes = new Node[size];
            for (int i = 0; i < size; i++)
                this.moves[i] = moves.get(i);
        }

        /**
         * Linear search; returns null both for an unexpanded move and for a move not in the list.
         */
        final Node nodeFor(int move) {
            for (int i = 0; i < size; i++) {
                if (moves[i] == move)
                    return nodes[i];
            }
            return null;
        }
    }

    /**
     * Reads a weight by heuristic value from either a double table or an int table, whichever
     * constructor was used; the array is kept by reference.
     */
    final class WeightTable {
        private double[] weights;
        private int[] counts;
        private boolean useWeights;

        public WeightTable(double[] weights) {
            this.weights = weights;
            this.useWeights = true;
        }

        public WeightTable(int[] counts) {
            this.counts = counts;
            this.useWeights = false;
        }

        public final double weightAt(int index) {
            if (useWeights)
                return weights[index];
            else
                return counts[index];
        }
    }

    /**
     * Lists the settings, showing greed details only when some greed is set, grouping and cr only
     * for detectives, and move filtering only for Mr. X.
     */
    @Override
    public String toString() {
        StringBuilder bldr = new StringBuilder();
        bldr.append("GreedyUCT(C=").append(explorationConstant).append(", W=").append(weight).append(", limit=")
                .append(limitType).append(", ticks=").append(tickLimit);
        if (xGreed == 0 && dGreed == 0)
            bldr.append(", greed=").append(greed);
        else
            bldr.append(", xg=").append(xGreed).append(", dg=").append(dGreed);
        if (greed > 0 || xGreed > 0 || dGreed > 0) {
            bldr.append(", ds=").append(sampleMode);
            if (sampleMode == SampleMode.SINGLE)
                bldr.append(", fs=").append(Arrays.toString(fullStrategies));
            else
                bldr.append(", gtx=").append(Arrays.toString(gtxStrategies)).append(", gtd=")
                        .append(Arrays.toString(gtdStrategies));
        }
        if (id != 0) {
            bldr.append(", pls=").append(playerGrouping);
            if (playerGrouping != PlayerGrouping.RANDOM)
                bldr.append(", update=").append(update);
            bldr.append(", cr=").append(coalitionReduction);
        }
        if (id == 0)
            bldr.append(", mf=").append(filterMoves);
        bldr.append(", mpl=").append(maxPlayouts).append(", pt=").append(rootMode).append(")");
        return bldr.toString();
    }

    private enum SampleMode {
        SINGLE, SAMPLE, MOVE
    }

    /**
     * SAMPLES counts playouts; TIME counts milliseconds from the start of the search.
     */
    private enum LimitType {
        SAMPLES, TIME
    }

    /**
     * How a detective samples Mr. X's location in sampleTarget.
     */
    private enum PlayerGrouping {
        RANDOM, GROUPING1, GROUPING2, DETAILED1, DETAILED2
    }

    /**
     * NONE searches one tree; AVERAGE and VOTE search one per possible Mr. X location and merge
     * them when choosing the move.
     */
    private enum RootMode {
        NONE, AVERAGE, VOTE
    }
}
