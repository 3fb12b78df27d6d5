/*
 * Holds the state of a Scotland Yard game on a graph read from a ".sym" resource, with rules
 * either built in or read from a ".sys" resource, and plays moves that are packed into ints. A
 * constructor sets the tickets and rules, then loadMap builds sorted link arrays per location and
 * transport, plus a merged black-fare list, checks that every link runs both ways, loads
 * LookupTable and calls reset. move and undo must be paired last-in-first-out, because undo pops
 * moveHistory and reverses the counters. A Mr X move advances round and rebuilds the set of places
 * he could be from the previous round's set. getMove ranks candidate moves by trial moves or by
 * LookupTable distances.
 */
package games.sy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScotlandYard {

	/**
	 * Weight of the transport-count term in COMBINED and SIMPLECOMBINED. Each extra transport type
	 * adds 5, which is more than the 0 to 4 spread the distance term covers when the nearest
	 * detective is 1 to 5 steps away.
	 */
	private final static int STATION_FACTOR = 5;
	
	private EvaluationMethod evaluation;
	private int numPlayers;
	private int numMoves;
	/**
	 * Ticket-type indices. They are the second index of tickets and of connections, and they are
	 * the 2-bit transport field of a packed move.
	 */
	public final static int TAXI = 0;
	public final static int BUS = 1;
	public final static int UNDERGROUND = 2;
	public final static int BLACK_FARE = 3;
	/**
	 * Player indices: Mr X is 0 and the detectives are 1 to 5. A packed move stores the player in
	 * 3 bits, so indices above 7 cannot be encoded.
	 */
	public final static int MR_X = 0;
	public final static int DETECTIVE1 = 1;
	public final static int DETECTIVE2 = 2;
	public final static int DETECTIVE3 = 3;
	public final static int DETECTIVE4 = 4;
	public final static int DETECTIVE5 = 5;
	/**
	 * Shared source for random start placement, tie-breaking noise in getMove, and getRandomMove.
	 */
	private Random random = new Random();

	/**
	 * Current location of each player, indexed by player number.
	 */
	private int[] playerLocations;
	// 用于更快速的检查目标节点是否被占领  vs  遍历查找
	private boolean[] detectiveOccupied;

	// 车票矩阵 (玩家数 x 票类型)
	private int[][] tickets;
	
	// 玩家双倍移动票数 
	private int doubleMoveCount;
	
	// 每一轮是否使用双倍票
	private boolean[] doubleMoveRounds;
	
	// 地图名称
	private String mapName;
	
	// 地图的邻接表 [地点][交通类型]
	private int[][][] connections;
	
	// 总地点数
	private int numLocations;
	
	// 起始地点候选集合
	private int[] locations;
	
	// 当前轮次
	private int round;
	
	// Mr X 现身的轮次
	private int[] surfaceRounds;
	
	// 最大轮次
	private int maxRound;

	// 可能的位置 2D矩阵
	private boolean[][] possibleLocations;
	
	// 可能位置列表
	private int[][] possibleLocationList;
	
	// 每轮可能位置的数量
	private int[] possibleCount;
	
	// Mr X 每一轮使用的票类型
	private int[] playedTickets;
	
	// 玩家历史轨迹
	private int[][] playerHistory;
	
	// 玩家（MR_X）是否可见
	private boolean mrXVisible = false;
	
	// 移动历史记录
	private ArrayList<Integer> moveHistory;
	
	// 开始的地点
	private int[] startLocations;
	
	// 每个位置的评估值
	private int[] heuristics;
	// 每个位置的交通类型数缓存
	private int[] stationCounts;
	/**
	 * setFakeMrXLocation saves the real location only the first time; restoreMrXLocation puts it
	 * back only while numMoves still equals savedMoveCount.
	 */
	private boolean mrXFaked;
	private int savedMrXLocation;
	private int savedMoveCount;

	/**
	 * Chooses the formula in evaluate and the value from getHeuristicBound. The "lcs" setting can
	 * select only four of these six.
	 */
	enum EvaluationMethod {
		MIN_DISTANCE, AVG_DISTANCE, STATION, SIMPLESTATION, COMBINED, SIMPLECOMBINED
	}

	/**
	 * In getMove, MCD, MPL, DPLC and ADL are handled for Mr X, and STD_ALL, STD, SFD, PL and CHASE
	 * for detectives. Any other pairing falls to a random move.
	 */
	enum MoveStrategy {
		MCD, MPL, DPLC, ADL, STD_ALL, STD, SFD, PL, CHASE, RAND
	}

	/**
	 * 默认maps（=map）
	 */
	public ScotlandYard() {
		// Uses the map name "map", which loadMap reads from the resource "/map.sym".
		this("map");
	}

	/**
	 * 默认maps实例，带参数
	 * @param startLocation
	 */
	public ScotlandYard(int[] startLocation) {
		// Start locations are used only if the array holds exactly one entry per player; otherwise
		// reset places the players at random.
		this("map", startLocation);
	}

	/**
	 * 使用指定地图
	 * @param mapName
	 */
	public ScotlandYard(String mapName) {
		// An empty start array never matches numPlayers, so reset picks random distinct start
		// locations.
		this(mapName, new int[0]);
	}

	/**
	 * 使用指定地图和起始位置
	 * @param mapName  地图名称
	 * @param startLocations  起始位置
	 */
	public ScotlandYard(String mapName, int[] startLocations) {
		// Standard rules: six players, fixed ticket counts, two double moves, 24 rounds, and
		// MIN_DISTANCE evaluation.
		this.mapName = mapName;

		// Scotland Yard的标准设置
		numPlayers = 6; // 每局游戏的人数
		// One row per player and one column per ticket type. Detectives' BLACK_FARE entries stay
		// 0, so they never get black-fare moves.
		tickets = new int[numPlayers][4]; // 玩家车票张数
		
		// 逃犯所拥有的每种交通工具的票数
		// 注意，6是玩家的数量
		tickets[MR_X][TAXI] = 4; // 出租车票
		tickets[MR_X][BUS] = 3; // 公交车票
		tickets[MR_X][UNDERGROUND] = 3; // 地铁票
		// Mr X's black tickets equal the number of detectives, which is 5 here.
		tickets[MR_X][BLACK_FARE] = numPlayers - 1; // 黑色票
		
		// 每个玩家 10张出租车 8张公交车 4张地铁票
		for (int i = 1; i < numPlayers; i++) {
			tickets[i][TAXI] = 10;
			tickets[i][BUS] = 8;
			tickets[i][UNDERGROUND] = 4;
		}

		// Each double move marks a round in which detectives can only pass (see getValidMoves).
		doubleMoveCount = 2;
		// Together with numPlayers, this limits the game: isMaxRoundReached compares numMoves with
		// maxRound * numPlayers.
		maxRound = 24;

		// 地表显影的轮次
		surfaceRounds = new int[] { 3, 8, 13, 18, 24 };

		// 评估方式
		evaluation = EvaluationMethod.MIN_DISTANCE;
		
		// 模拟的开始节点 
		this.startLocations = startLocations;
		
		// 加载地图
		loadMap(mapName);
		// 交通类型数缓存
		stationCounts = new int[numLocations + 1];
	}

	/**
	 * 根据setting文件加载地图
	 * @param mapName
	 * @param setting
	 */
	public ScotlandYard(String mapName, String setting) {
		// Reads rules from a "/<setting>.sys" resource of "key:value" lines. Any key missing from
		// the file leaves its field at the Java default (0, false or null).
		this.mapName = mapName;
		
		// Fixed at six rows whatever the numplayers line says.
		tickets = new int[6][4];
		
		try {
			Scanner reader = new Scanner(this.getClass().getResourceAsStream("/" + setting + ".sys"));
			// The lazy first group splits a line at its first colon; everything after it, colons
			// included, is the value.
			Pattern p = Pattern.compile("(.*?):(.*)");
			// Four comma-separated numbers, in order: taxi, bus, underground, black fare.
			Pattern p2 = Pattern.compile("(.*?),(.*?),(.*?),(.*)");
			while (reader.hasNextLine()) {
				Matcher m = p.matcher(reader.nextLine());
				m.find();
				String firstPart = m.group(1);
				String secondPart = m.group(2);
				if (firstPart.equals("numplayers")) { // 玩家数量
					numPlayers = Integer.parseInt(secondPart);
				} else if (firstPart.equals("xtickets")) { // MrX的票
					m = p2.matcher(secondPart);
					m.find();
					tickets[MR_X][TAXI] = Integer.parseInt(m.group(1));
					tickets[MR_X][BUS] = Integer.parseInt(m.group(2));
					tickets[MR_X][UNDERGROUND] = Integer.parseInt(m.group(3));
					tickets[MR_X][BLACK_FARE] = Integer.parseInt(m.group(4));
				} else if (firstPart.equals("dtickets")) { // 侦探的票
					m = p2.matcher(secondPart);
					m.find();
					// This loop uses numPlayers as read so far, so a numplayers line must come
					// before dtickets. With numPlayers still 0, no detective gets tickets.
					for (int i = 1; i < numPlayers; i++) {
						tickets[i][TAXI] = Integer.parseInt(m.group(1));
						tickets[i][BUS] = Integer.parseInt(m.group(2));
						tickets[i][UNDERGROUND] = Integer.parseInt(m.group(3));
						tickets[i][BLACK_FARE] = Integer.parseInt(m.group(4));
					}
				} else if (firstPart.equals("maxlength")) { // 轮次
					maxRound = Integer.parseInt(secondPart);
				} else if (firstPart.equals("xvisible")) { // 逃犯是否可见
					mrXVisible = Boolean.parseBoolean(secondPart);
				} else if (firstPart.equals("doublemoves")) { // 双轮次(次数)
					doubleMoveCount = Integer.parseInt(secondPart);
				} else if (firstPart.equals("surface")) {
					// Comma-separated list of rounds in which Mr X shows his position.
					StringTokenizer st = new StringTokenizer(secondPart, ",");
					surfaceRounds = new int[st.countTokens()];
					int cnt = 0;
					while (st.hasMoreTokens()) {
						surfaceRounds[cnt] = Integer.parseInt(st.nextToken());
						cnt++;
					}
					// Sorted because isSurfaceRound finds rounds by binary search.
					Arrays.sort(surfaceRounds);
				} else if (firstPart.equals("lcs")) {  // 位置评估方式
					EvaluationMethod em;
					// Only these four words are recognised; any other value, including names of
					// the other two methods, falls back to MIN_DISTANCE.
					if (secondPart.equals("mindist")) {
						em = EvaluationMethod.MIN_DISTANCE;
					} else if (secondPart.equals("avgdist")) {
						em = EvaluationMethod.AVG_DISTANCE;
					} else if (secondPart.equals("station")) {
						em = EvaluationMethod.STATION;
					} else if (secondPart.equals("combined")) {
						em = EvaluationMethod.COMBINED;
					} else {
						em = EvaluationMethod.MIN_DISTANCE;
					}
					evaluation = em;
				}
			}
		} catch (NumberFormatException e) {
			// Only number-format errors are caught. Reading stops at the bad line, but the map
			// still loads with whatever settings were read before it.
			e.printStackTrace();
		}
		// 加载地图
		loadMap(mapName);
		// 交通类型数缓存
		stationCounts = new int[numLocations + 1];
	}
	
	/**
	 * 导入地图文件
	 * 初始化地点
	 * 节点的关系矩阵
	 * 所有地点的集合
	 * 加载距离表并重置游戏状态
	 * @param mapName
	 */
	private void loadMap(String mapName) {
		try {
			// Format: the first line gives the location count, the second line the
			// whitespace-separated start candidates, and each later line "type:from:targets".
			Scanner reader = new Scanner(this.getClass().getResourceAsStream("/" + mapName + ".sym")); 
			numLocations = Integer.parseInt(reader.nextLine());
			StringTokenizer st = new StringTokenizer(reader.nextLine());
			locations = new int[st.countTokens()];
			int cnt = 0;
			while (st.hasMoreTokens()) {
				locations[cnt] = Integer.parseInt(st.nextToken());
				cnt++;
			}
			// Locations are 1-based, so index 0 stays unused. A transport list stays null when a
			// location has no link of that type.
			connections = new int[numLocations + 1][4][];
			// Both lazy groups stop at the first two colons, so the third group holds the whole
			// target list.
			Pattern p = Pattern.compile("(.*?):(.*?):(.*)");
			while (reader.hasNextLine()) {
				Matcher m = p.matcher(reader.nextLine());
				m.find();
				// 行格式：类型:起点:目标列表
				int type = Integer.parseInt(m.group(1));
				int from = Integer.parseInt(m.group(2));
				String locs = m.group(3);
				st = new StringTokenizer(locs);
				int[] c = new int[st.countTokens()];
				// A second line for the same type and origin replaces the earlier list instead of
				// adding to it.
				connections[from][type] = c;
				int myCnt = 0;
				while (st.hasMoreTokens()) {
					int locationTo = Integer.parseInt(st.nextToken());
					connections[from][type][myCnt] = locationTo;
					myCnt++;
				}
				Arrays.sort(connections[from][type]);
			}
			// Builds the black-fare list that move and getValidMoves use for ticket 3, so a black
			// ticket can follow any link.
			for (int i = 1; i <= numLocations; i++) {
				// 合并所有已有连接到黑色票连接矩阵
				if (connections[i][BLACK_FARE] == null) {
					connections[i][BLACK_FARE] = new int[(connections[i][TAXI] == null ? 0 : connections[i][TAXI].length) 
				                               + (connections[i][BUS] == null ? 0 : connections[i][BUS].length)
				                               + (connections[i][UNDERGROUND] == null ? 0 : connections[i][UNDERGROUND].length)];

					// 使用System.arraycopy()方法，将connections[i][0]到connections[i][2]三个数组的内容复制到connections[i][3]数组中
					if (connections[i][TAXI] != null) {
						System.arraycopy(connections[i][TAXI], 0, connections[i][BLACK_FARE], 0, connections[i][TAXI].length);
					}
					if (connections[i][BUS] != null) {
						System.arraycopy(connections[i][BUS], 0, connections[i][BLACK_FARE], connections[i][TAXI] == null ? 0
				                        : connections[i][TAXI].length, connections[i][BUS].length);
					}
					if (connections[i][UNDERGROUND] != null) {
						System.arraycopy(connections[i][UNDERGROUND], 0, connections[i][BLACK_FARE],
										(connections[i][TAXI] == null ? 0 : connections[i][TAXI].length)
				                       + (connections[i][BUS] == null ? 0 : connections[i][BUS].length),
				                         connections[i][UNDERGROUND].length);
					}
				} else {
					// When explicit black links exist, they are appended after the three ordinary
					// lists.
					int[] mergedArray = new int[(connections[i][TAXI] == null ? 0 : connections[i][TAXI].length) 
					                            + (connections[i][BUS] == null ? 0 : connections[i][BUS].length)
					                            + (connections[i][UNDERGROUND] == null ? 0 : connections[i][UNDERGROUND].length)
					                            + connections[i][BLACK_FARE].length];
					if (connections[i][TAXI] != null) {
						System.arraycopy(connections[i][TAXI], 0, mergedArray, 0, connections[i][TAXI].length);
					}
					if (connections[i][BUS] != null) {
						System.arraycopy(connections[i][BUS], 0, mergedArray, connections[i][TAXI] == null ? 0
								: connections[i][TAXI].length, connections[i][BUS].length);
					}
					if (connections[i][UNDERGROUND] != null) {
						System.arraycopy(connections[i][UNDERGROUND], 0, mergedArray,
									   (connections[i][TAXI] == null ? 0 : connections[i][TAXI].length)
								      + (connections[i][BUS] == null ? 0 : connections[i][BUS].length),
								        connections[i][UNDERGROUND].length);
					}
					System.arraycopy(connections[i][BLACK_FARE], 0, mergedArray,
							(connections[i][TAXI] == null ? 0 : connections[i][TAXI].length)
						  + (connections[i][BUS] == null ? 0 : connections[i][BUS].length)
						  + (connections[i][UNDERGROUND] == null ? 0 : connections[i][UNDERGROUND].length),
							connections[i][BLACK_FARE].length);
					connections[i][BLACK_FARE] = mergedArray;
				}

				// 对第四行（black）去除重复元素（O(n2)）
				Arrays.sort(connections[i][BLACK_FARE]);
				boolean removedElement = true;
				// 重复直到没有新元素移除
				while (removedElement) {
					int lastElement = connections[i][BLACK_FARE][0];
					removedElement = false;
					for (int index = 1; index < connections[i][BLACK_FARE].length; index++) {
						// 发现新元素移除并复制为2个新数组
						if (connections[i][BLACK_FARE][index] == lastElement) {
							int[] reducedSet = new int[connections[i][BLACK_FARE].length - 1];
							System.arraycopy(connections[i][BLACK_FARE], 0, reducedSet, 0, index);
							if (index < connections[i][BLACK_FARE].length - 1) {
								System.arraycopy(connections[i][BLACK_FARE], index + 1, reducedSet,
										index, connections[i][BLACK_FARE].length - index - 1);
							}
							connections[i][BLACK_FARE] = reducedSet;
							removedElement = true;
							break;
						}
						lastElement = connections[i][BLACK_FARE][index];
					}
				}
			}
			// Runs after merging, so the black-fare lists must be symmetric too.
			if (!isMapValid()) {
				throw new MapException("Map integrity check failed in " + mapName + ".sym");
			}
		} catch (MapException e) {
			e.printStackTrace();
		}
		// LookupTable supplies the distances that canReach, getMove, getMinDistance and evaluate
		// use, so it is loaded before the first reset.
		LookupTable.load();
		// 初始化游戏状态
		reset();
	}

	/**
	 * Returns the game to round 0: it takes back all moves, places players, and sets the round-0
	 * possible locations to every start candidate not held by a detective.
	 */
	public void reset() {
		// take back the moves played, which restores the tickets, double moves and move count
		while (moveHistory != null && moveHistory.size() > 0) {
			// undo always pops the last history entry, so the loop ends. On the constructor's
			// first call moveHistory is still null and nothing is undone.
			undo(moveHistory.get(moveHistory.size() - 1));
		}
		detectiveOccupied = new boolean[numLocations + 1];
		playerHistory = new int[numPlayers][maxRound + 1];
		// Detectives mark their locations as occupied. Mr X's location is not marked, since only
		// detective occupancy blocks moves.
		if (startLocations != null && startLocations.length == numPlayers) {
			playerLocations = startLocations.clone();
			for (int i = 0; i < numPlayers; i++) {
				playerHistory[i][0] = playerLocations[i];
				if (i > 0) {
					detectiveOccupied[playerLocations[i]] = true;
				}
			}
		} else {
			playerLocations = new int[numPlayers];
			// Flags indices of locations, so no two players share a start. The map needs at least
			// numPlayers candidates, or the retry loop never ends.
			boolean[] locationUsed = new boolean[locations.length];
			for (int i = 0; i < numPlayers; i++) {
				int locationIndex = random.nextInt(locations.length);
				while (locationUsed[locationIndex]) {
					locationIndex = random.nextInt(locations.length);
				}
				playerHistory[i][0] = playerLocations[i] = locations[locationIndex];
				// 场上已用的位置
				locationUsed[locationIndex] = true;
				if (i != 0) {
					detectiveOccupied[playerLocations[i]] = true;
				}
			}
		}
		round = 0;
		possibleLocations = new boolean[maxRound + 1][numLocations + 1];
		possibleLocationList = new int[maxRound + 1][numLocations + 1];
		possibleCount = new int[maxRound + 1];
		// Before any Mr X move, every start candidate counts as possible.
		for (int location : locations) {
			possibleLocations[0][location] = true;
			possibleLocationList[0][possibleCount[0]] = location;
			possibleCount[0]++;
		}
		// Only the boolean row drops detective locations; the list keeps them, and readers of the
		// list such as STD skip occupied spots themselves.
		for (int i = 1; i < numPlayers; i++) {
			possibleLocations[0][playerLocations[i]] = false;
		}
		playedTickets = new int[maxRound + 1];
		doubleMoveRounds = new boolean[maxRound + 1];
		moveHistory = new ArrayList<Integer>();
	}

	/**
	 * 检查地图是否无缺陷
	 * @return 地图是否有效
	 */
	private boolean isMapValid() {
		// A map is valid only if no link points to its own origin and each link has a reverse link
		// of the same transport. Example: a taxi link 1 to 2 needs 1 in location 2's taxi list.
		for (int transport = 0; transport < 4; ++transport) {
			for (int location = 1; location <= numLocations; ++location) {
				if (connections[location][transport] == null) {
					continue;
				}
				for (int i = 0; i < connections[location][transport].length; ++i) {
				 	int destination = connections[location][transport][i];
					// 本身形成的环
					if (destination == location) {
						return false;
					}
					if (connections[destination][transport] == null) {
						return false;
					}
					boolean reciprocalConnectionFound = false;
					for (int j = 0; j < connections[destination][transport].length; ++j) {				
						if (connections[destination][transport][j] == location) {
							reciprocalConnectionFound = true;
							break;
						}
					}
					// 有单向的边
					if (!reciprocalConnectionFound) {
						return false;
					}
				}
			}
		}
		return true;
	}

	public int getNumPlayers() {
		return numPlayers;
	}

	public int getNumMovesPlayed() {
		return numMoves;
	}

	public int getNumLocations() {
		return numLocations;
	}

	public int getRound() {
		return round;
	}

	/**
	 * Relies on surfaceRounds being sorted, which both constructors ensure.
	 */
	public boolean isSurfaceRound(int round) {
		if (Arrays.binarySearch(surfaceRounds, round) >= 0) {
			return true;
		} else {
			return false;
		}
	}

	public int getMaxRound() {
		return maxRound;
	}

	/**
	 * Returns the stored array itself, so callers must not modify it.
	 */
	final int[] getConnections(int location, int transport) {
		return connections[location][transport];
	}

	/**
	 * True when LookupTable reports a distance of at most one step, given the player's remaining
	 * taxi, bus and underground tickets.
	 */
	final boolean canReach(int player, int location) {
		// 一步之内可到达
		if (LookupTable.lookup(playerLocations[player], location,
				tickets[player][TAXI], tickets[player][BUS],
				tickets[player][UNDERGROUND]) <= 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取下一步的合法移动
	 * @param player
	 * @return
	 */
	public ArrayList<Integer> getValidMoves(int player) {
		return getValidMoves(player, false);
	}
	
	/**
	 * 获取下一步的合法移动，可包含双倍移动
	 * @param player
	 * @param useDoubleMoves
	 * @return
	 */
	public ArrayList<Integer> getValidMoves(int player, boolean useDoubleMoves) {
		// Builds packed moves from the player's real location for every ticket type the player
		// still holds.
		ArrayList<Integer> moves = new ArrayList<Integer>(40);
		// 双倍移动
		if (player != MR_X && doubleMoveRounds[round]) {
			moves.add(intRep(player));
			return moves;
		}
		for (int transport = 0; transport < 4; transport++) {
			if (tickets[player][transport] <= 0) {
				continue;
			}
			int[] connectionMatrix = connections[playerLocations[player]][transport];
			if (connectionMatrix == null) {
				continue;
			}
			for (int destination : connectionMatrix) {
				// A detective cannot enter another detective's location. Mr X's destinations are
				// not filtered this way.
				if (player != MR_X && detectiveOccupied[destination]) {
					continue;
				}
				moves.add(intRep(player, playerLocations[player], transport,
						destination, false));
				// Each Mr X destination appears twice when a double move is allowed: once plain
				// and once with the double flag.
				if (useDoubleMoves && player == MR_X && doubleMoveCount > 0) {
					moves.add(intRep(player, playerLocations[player], transport,
							destination, true));
				}
			}
		}
		// With no legal destination, the player passes, so the list is never empty.
		if (moves.size() == 0) {
			moves.add(intRep(player));
		}
		return moves;
	}

	/**
	 * Enumerates moves from every location Mr X could be at, not his real one. There are no
	 * double-move variants and no detective filter on destinations.
	 */
	final ArrayList<Integer> getMrXMoves() {
		ArrayList<Integer> moves = new ArrayList<Integer>(1000);
		for (int transport = 0; transport < 4; transport++) {
			if (tickets[MR_X][transport] <= 0) {
				continue;
			}
			for (int startLocation = 1; startLocation <= numLocations; startLocation++) {
				if (!isPossibleLocation(startLocation, false)) {
					continue;
				}
				int[] connectionMatrix = connections[startLocation][transport];
				if (connectionMatrix == null) {
					continue;
				}
				for (int destination : connectionMatrix) {
					if (tickets[MR_X][transport] > 0) {
						moves.add(intRep(MR_X, startLocation, transport, destination, false));
					}
				}
			}
		}
		return moves;
	}

	final int getRandomMove(int player) {
		ArrayList<Integer> moves = getValidMoves(player);
		return moves.get(random.nextInt(moves.size()));
	}
	
	/**
	 * 实际的评估计算
	 * @param player
	 * @param strategy
	 * @return
	 */
	final int getMove(int player, MoveStrategy strategy) {
		// A single option, including a forced pass, is returned without any scoring.
		ArrayList<Integer> moves = getValidMoves(player);
		if (moves.size() == 1) {
			return moves.get(0);
		}
		// Mr X 的策略评估
		if (player == MR_X) {
			switch (strategy) {
			case MCD: // 最大化最小距离
				// Maximises the distance to the nearest detective. Noise in [0,1) is added only on
				// the candidate side and the raw distance is stored, so a later move with the same
				// distance usually replaces an earlier one, while a smaller distance never wins.
				double bestMinimumDist = -1;
				int bestMove = -1;
				for (int move : moves) {
					int distance = 127;
					int destination = target(move);
					for (int detective = 1; detective < numPlayers; detective++) {
						int distanceToDetective = LookupTable.lookup(destination, playerLocations[detective],
								getNumTickets(detective, TAXI), getNumTickets(detective, BUS),
								getNumTickets(detective, UNDERGROUND));
						distance = Math.min(distance, distanceToDetective);
					}
					if (distance + random.nextDouble() > bestMinimumDist) {
						bestMinimumDist = distance;
						bestMove = move;
					}
				}
				return bestMove;
			case MPL: // 最大化可能位置数
				double bestPossibleLocations = -1;
				bestMove = -1;
				for (int move : moves) {
					// Each candidate is applied, scored and undone in place; the undo must follow
					// before the next move so the state stays intact.
					move(move);
					int possibleLocationCount = 0;
					for (int location = 1; location <= numLocations; location++) {
						if (isPossibleLocation(location, false)) {
							possibleLocationCount++;
						}
					}
					if (possibleLocationCount + random.nextDouble() > bestPossibleLocations) {
						bestPossibleLocations = possibleLocationCount;
						bestMove = move;
					}
					undo(move);
				}
				return bestMove;
			case DPLC: // 距离、黑票与可能位置的组合
				double bestScore = -1;
				bestMove = -1;
				for (int move : moves) {
					move(move);
					int distance = 127;
					// 与其他玩家的最短距离
					for (int detective = 1; detective < numPlayers; detective++) {
						int distanceToDetective = LookupTable.lookup(playerLocations[MR_X],
								playerLocations[detective], getNumTickets(detective, TAXI),
								getNumTickets(detective, BUS), getNumTickets(detective, UNDERGROUND));
						distance = Math.min(distance, distanceToDetective);
					}
					int possibleLocationCount = 0;
					for (int location = 1; location <= numLocations; location++) {
						if (isPossibleLocation(location, false)) {
							possibleLocationCount++;
						}
					}
					// 距离优先，其次黑票数，再次可能位置数
					int criteriaValue = distance * 100 + 10 * getNumTickets(MR_X, BLACK_FARE) + possibleLocationCount;
					if (criteriaValue + random.nextDouble() > bestScore) {
						bestScore = criteriaValue;
						bestMove = move;
					}
					undo(move);
				}
				return bestMove;
			case ADL: // 避免距离
				double bestValue = -1;
				bestMove = -1;
				// Marks every location one link away from any detective, by any transport
				// including black-fare lists.
				boolean[] unsuitable = new boolean[numLocations + 1];
				for (int i = 1; i < numPlayers; i++) {
					for (int transport = 0; transport < 4; transport++) {
						if (connections[playerLocations[i]][transport] != null) {
							for (int destination : connections[playerLocations[i]][transport]) {
								unsuitable[destination] = true;
							}
						}
					}
				}
				for (int move : moves) {
					// An unmarked target scores 0 and a marked one -1. The noise is stored with
					// the score, so ties are broken at random.
					int criteria = unsuitable[target(move)] ? -1 : 0;
					double randomizedCriteria = criteria + random.nextDouble();
					if (randomizedCriteria > bestValue) {
						bestValue = randomizedCriteria;
						bestMove = move;
					}
				}
				return bestMove;
			default:
				System.out.println("Returning random move");
				return getRandomMove(player);
			}

		}
		//  侦探短视评估策略
		else {
			switch (strategy) {
			case STD_ALL:
				// For each possible location, sums the distance to the nearest detective, with
				// this detective placed at the candidate target. The lowest total wins, and the
				// first of equal totals is kept.
				double minimumDist = Integer.MAX_VALUE;
				int bestMove = -1;
				for (int move : moves) {
					int distance = 0;
					for (int location = 1; location <= numLocations; location++) {
						if (!isPossibleLocation(location, false)) {
							continue;
						}
						int nearest = 127;
						for (int detective = 1; detective < numPlayers; detective++) {
							nearest = Math.min(nearest, LookupTable.lookup(location,
									detective == player ? target(move) : playerLocations[detective],
									getNumTickets(detective, TAXI), getNumTickets(detective, BUS),
									getNumTickets(detective, UNDERGROUND)));
						}
						distance += nearest;
					}
					if (distance < minimumDist) {
						minimumDist = distance;
						bestMove = move;
					}
				}
				return bestMove;
			case STD: // 到所有可能位置的距离之和
				minimumDist = Integer.MAX_VALUE;
				bestMove = -1;
				// Uses only this detective's tickets and the current round's possible-location
				// list, and skips spots held by detectives.
				int taxis = getNumTickets(player, TAXI);
				int buses = getNumTickets(player, BUS);
				int undergrounds = getNumTickets(player, UNDERGROUND);
				for (int move : moves) {
					int distance = 0;
					int destination = target(move);
					for (int i = possibleCount[round] - 1; i >= 0; i--) {
						if (detectiveOccupied[possibleLocationList[round][i]]) {
							continue;
						}
						distance += LookupTable.lookup(possibleLocationList[round][i],
								destination, taxis, buses, undergrounds);
					}
					if (distance < minimumDist) {
						minimumDist = distance;
						bestMove = move;
					}
				}
				return bestMove;
			// Keeps the candidate whose farthest possible Mr X location is nearest.
			case SFD: // 最小化到最远可能位置的距离
				minimumDist = Integer.MAX_VALUE;
				bestMove = -1;
				for (int move : moves) {
					int distance = 0;
					for (int start = 1; start <= numLocations; start++) {
						if (!isPossibleLocation(start, false)) {
							continue;
						}
						int distanceFromLocation = LookupTable.lookup(start, target(move), getNumTickets(player, TAXI),
								getNumTickets(player, BUS), getNumTickets(player, UNDERGROUND));
						distance = Math.max(distance, distanceFromLocation);
					}
					if (distance < minimumDist) {
						minimumDist = distance;
						bestMove = move;
					}
				}
				return bestMove;
			case PL: // 优先移动到 Mr X 的可能位置
				double bestValue = -1;
				bestMove = -1;
				for (int move : moves) {
					int destination = target(move);
					// Prefers targets that are in the current possible set; noise picks among
					// equals.
					int heuristicValue = isPossibleLocation(destination, false) ? 0 : -1;
					double randomizedValue = heuristicValue + random.nextDouble();
					if (randomizedValue > bestValue) {
						bestValue = randomizedValue;
						bestMove = move;
					}
				}
				return bestMove;
			case CHASE: // 移动到离 Mr X 当前位置最近的地点
				minimumDist = Integer.MAX_VALUE;
				bestMove = -1;
				for (int move : moves) {
					// Reads Mr X's stored location directly, so the result follows his real or
					// faked position.
					int distance = LookupTable.lookup(playerLocations[MR_X],
							    target(move), getNumTickets(player, TAXI),
							    getNumTickets(player, BUS), getNumTickets(player, UNDERGROUND));
					if (distance < minimumDist) {
						minimumDist = distance;
						bestMove = move;
					}
				}
				return bestMove;
			default:
				System.out.println("Returning random move");
				return getRandomMove(player);
			}
		}
	}

	/**
	 * Filled only by move with forScoring set; before that the array is null.
	 */
	final int getHeuristic(int location) {
		return heuristics[location];
	}

	public int getNumDoubleMoves() {
		return doubleMoveCount;
	}

	public boolean move(int move) {
		return move(move, false);
	}
	
	/**
	 * 执行一步移动并更新 Mr X 的可能位置
	 * @param move
	 * @param forScoring
	 * @return
	 */
	public boolean move(int move, boolean forScoring) {
		// Added before the pass check so that undo, which always pops, stays in step for passes
		// too.
		moveHistory.add(move);
		int player = player(move);
		int from = from(move);
		int transport = type(move);
		int to = target(move);
		boolean doubleMove = doubleMove(move);
		
		// handle pass move
		if (from == 0) {
			playerHistory[player][round] = playerHistory[player][round - 1];
			numMoves++;
			return false;
		}
		playerLocations[player] = to;
		tickets[player][transport]--;
		numMoves++;
		// round counts Mr X moves, so detectives' moves are recorded under the round of Mr X's
		// latest move.
		if (player == MR_X) {
			// recreate heuristic array
			if (forScoring) {
				// A fresh array each Mr X move, so stale scores from an earlier round are dropped.
				heuristics = new int[numLocations + 1];
			}
			round++;
			if (round == 25) {
				System.out.println(numMoves + " >= " + maxRound + " * " + numPlayers);
			}
			// Read back by getPlayedMrXTicket; this is the ticket detectives see even when Mr X is
			// hidden.
			playedTickets[round] = transport;
			if (doubleMove) {
				// This flag is what makes getValidMoves offer detectives only a pass in this
				// round.
				doubleMoveRounds[round] = true;
				doubleMoveCount--;
			}
			if (!mrXVisible) {
				// Update friendly possible locations
				boolean[] possibleNow = possibleLocations[round];
				for (int i = 0; i <= numLocations; i++) {
					possibleNow[i] = false;
				}
				possibleCount[round] = 0;
				if (isSurfaceRound(round)) {
					// On a surface round the only possible location is his true destination.
					possibleNow[to] = true;
					possibleLocationList[round][0] = to;
					possibleCount[round] = 1;
					if (forScoring) {
						heuristics[to] = evaluate(to);
					}
				} else {
					// Follows links of the played ticket from each location still possible and
					// unoccupied. Example: with {1,8} possible, taxi links 1 to {8,9} and 8 to
					// {1,19}, and a detective on 19, the new set is {8,9,1}.
					for (int location = 1; location <= numLocations; location++) {
						if (!possibleLocations[round - 1][location] || detectiveOccupied[location]
								|| connections[location][transport] == null) {
							continue;
						}
						for (int connectedTo : connections[location][transport]) {
							if (detectiveOccupied[connectedTo]) {
								continue;
							}
							// The boolean row keeps the list free of duplicates.
							if (!possibleNow[connectedTo]) {
								possibleLocationList[round][possibleCount[round]] = connectedTo;
								possibleCount[round]++;
							}
							possibleNow[connectedTo] = true;
							if (forScoring) {
								heuristics[connectedTo] = evaluate(connectedTo);
							}
						}
					}
				}
			} else { // X visible
				// A visible Mr X always has exactly one possible location.
				boolean[] possibleNow = possibleLocations[round];
				for (int i = 0; i <= numLocations; i++) {
					possibleNow[i] = false;
				}
				possibleNow[to] = true;
				possibleLocationList[round][0] = to;
				possibleCount[round] = 1;
			}
		} else {
			// The ticket a detective spends passes to Mr X, and undo reverses this.
			tickets[MR_X][transport]++;
			detectiveOccupied[from] = false;
			detectiveOccupied[to] = true;
		}
		// Written at the current round, so a detective's entry shares the round index of Mr X's
		// last move.
		playerHistory[player][round] = playerLocations[player];
		return true;
	}

	/**
	 * 检查目标有效性 （简易式
	 * @param move
	 * @return
	 */
	public boolean isLegal(int move) {
		// Checks the location, occupancy and ticket count, but not whether a link to the target
		// exists.
		int player = player(move);
		int from = from(move);
		int to = target(move);
		int transport = type(move);
		return ((playerLocations[player] == from) && ((player == MR_X) || (!detectiveOccupied[to])) && (tickets[player][transport] > 0));
	}

	/**
	 * 到侦探的最小距离（最大为5）
	 * @param location
	 * @return
	 */
	private int getMinDistance(int location) {
		// Starts at 5, so the result lies between 0 and 5 however far the detectives are.
		int minimumDistance = 5;
		for (int i = 1; i < numPlayers; i++) {
			int distance = LookupTable.lookup(location, playerLocations[i], getNumTickets(i, TAXI),
					getNumTickets(i, BUS), getNumTickets(i, UNDERGROUND));
			if (distance < minimumDistance) {
				minimumDistance = distance;
			}
		}
		return minimumDistance;
	}

	/**
	 * 计算车站的交通类型数
	 * @param location
	 * @return 1到3为交通类型数，4表示有只能用黑票到达的连接
	 */
	private int getTransportCount(int location) {
		// 有效车站 缓存起来
		if (stationCounts[location] == 0) {
			// Starts at 1 (taxi assumed present, since its list is read without a null check). A
			// bus list raises it to 2 and an underground list to 3, and any black destination
			// missing from all three lists gives 4. Results are cached, with 0 meaning not yet
			// computed.
			int cnt = 1;
			for (int destination : connections[location][BLACK_FARE]) {
				boolean reachableWithoutTransportSwitch = false;
				// check taxi stations
				for (int s : connections[location][TAXI]) {
					if (s == destination) {
						reachableWithoutTransportSwitch = true;
					}
				}
				if (connections[location][BUS] != null) {
					cnt = cnt < 2 ? 2 : cnt;
					for (int s : connections[location][BUS]) {
						if (s == destination) {
							reachableWithoutTransportSwitch = true;
						}
					}
				}
				if (connections[location][UNDERGROUND] != null) {
					cnt = cnt < 3 ? 3 : cnt;
					for (int s : connections[location][UNDERGROUND]) {
						if (s == destination) {
							reachableWithoutTransportSwitch = true;
						}
					}
				}
				if (!reachableWithoutTransportSwitch) {
					stationCounts[location] = 4;
					return 4;
				}
			}
			stationCounts[location] = cnt;
			return cnt;
		}
		return stationCounts[location];
	}

	/**
	 * 根据评估方式计算位置的评估值
	 * @param location
	 * @return
	 */
	private int evaluate(int location) {
		switch (evaluation) {
		case MIN_DISTANCE:
			// Returns 0 to 4 when the nearest detective is 1 to 5 steps away.
			return getMinDistance(location) - 1;
		case AVG_DISTANCE:
			int sum = 0;
			for (int i = 1 ; i < numPlayers; i++) {
				sum += LookupTable.lookup(location, playerLocations[i], getNumTickets(i, TAXI),
												getNumTickets(i, BUS), getNumTickets(i, UNDERGROUND));
			}
			// Example: distances 2, 3, 4, 6 and 10 average 25 / 5 = 5 with integer division,
			// giving 4.
			return Math.min(5, sum / (numPlayers - 1)) - 1;
		case STATION:
			return getTransportCount(location) - 1;
		case SIMPLESTATION:
			// 0 for a location with only taxi links, 1 otherwise.
			return Math.min(1, getTransportCount(location) - 1);
		case COMBINED:
			// Example: a transport count of 3 and a nearest detective 2 steps away give 2 * 5 + 1
			// = 11.
			return ((getTransportCount(location) - 1)
					* STATION_FACTOR) + (getMinDistance(location) - 1);
		case SIMPLECOMBINED:
			return Math.min(1, getTransportCount(location) - 1) * STATION_FACTOR + (getMinDistance(location) - 1);
		}
		return -1;
	}

	/**
	 * 评估值的上界
	 * @return
	 */
	final int getHeuristicBound() {
		// Fixed values per evaluation method; they do not depend on the map.
		switch (evaluation) {
		case MIN_DISTANCE:
			return 5;
		case AVG_DISTANCE:
			return 5;
		case STATION:
			return 4;
		case SIMPLESTATION:
			return 2;
		case COMBINED:
			return 20;
		case SIMPLECOMBINED:
			return 10;
		}
		return -1;
	}

	/**
	 * Reverses the last applied move. The argument must be that same move, since the history entry
	 * is popped regardless. Rows in playerHistory and possibleLocations are left as they are, and
	 * move overwrites them before they are read again.
	 */
	public boolean undo(int move) {
		moveHistory.remove(moveHistory.size() - 1);
		int player = player(move);
		int from = from(move);
		int transport = type(move);
		int to = target(move);
		boolean doubleMove = doubleMove(move);
		// handle pass move
		if (from == 0) {
			numMoves--;
			return false;
		}
		playerLocations[player] = from;
		tickets[player][transport]++;
		numMoves--;
		if (player == MR_X) {
			if (doubleMove) {
				// Clears the flag at the current round before decrementing, mirroring move, which
				// sets it after incrementing.
				doubleMoveRounds[round] = false;
				doubleMoveCount++;
			}
			round--;
		} else {
			tickets[MR_X][transport]--;
			detectiveOccupied[to] = false;
			detectiveOccupied[from] = true;
		}
		return true;
	}

	/**
	 * 判断位置是否为 Mr X 的可能位置（且未被侦探占据）
	 * @param location
	 * @param forScoring
	 * @return
	 */
	private boolean isPossibleLocation(int location, boolean forScoring) {
		// With forScoring set, the possible set is ignored and only detective occupancy counts.
		if ((forScoring || possibleLocations[round][location]) && !detectiveOccupied[location]) {
			return true;
		} else {
			return false;
		}
	}

	final ArrayList<Integer> getPossibleLocations() {
		ArrayList<Integer> locations = new ArrayList<Integer>();
		for (int location = 1; location <= numLocations; location++) {
			if (isPossibleLocation(location, false)) {
				locations.add(location);
			}
		}
		return locations;
	}

	/**
	 * Repeated calls keep the first saved real location, so a later restore still returns Mr X to
	 * where he truly was.
	 */
	final void setFakeMrXLocation(int location) {
		if (!mrXFaked) {
			savedMrXLocation = playerLocations[MR_X];
			savedMoveCount = numMoves;
		}
		playerLocations[MR_X] = location;
		mrXFaked = true;
	}

	final boolean restoreMrXLocation() {
		if (mrXFaked && savedMoveCount == numMoves) {
			playerLocations[MR_X] = savedMrXLocation;
			mrXFaked = false;
			return true;
		}
		System.out.println("Could not return Mr. X to real location");
		System.out.println("assumed=" + mrXFaked);
		System.out.println(savedMoveCount + "=?=" + numMoves);
		return false;
	}

	public int getPlayerLocation(int player) {
		return playerLocations[player];
	}

	public int getPlayerLocationAtRound(int player, int roundNumber) {
		// Entries for the current round are returned only once this player has moved in it.
		// Example: with 6 players in round 3, player 2's entry shows once numMoves reaches 2 * 6 +
		// 2 = 14.
		if (roundNumber < round || (roundNumber == round && numMoves >= (roundNumber - 1) * numPlayers + player)) {
			return playerHistory[player][roundNumber];
		}
		return -1;
	}

	public int getPlayedMrXTicket(int roundNumber) {
		if (roundNumber <= round) {
			return playedTickets[roundNumber];
		} else {
			return -1;
		}
	}

	public int getNumTickets(int player, int ticket) {
		return tickets[player][ticket];
	}

	/**
	 * 返回抓到 Mr X 的侦探编号，未被抓到时返回 0
	 * @return
	 */
	public int isMrXCaptured() {
		// Returns the lowest-numbered detective on Mr X's location, or 0 if none.
		for (int i = 1; i < numPlayers; i++) {
			if (playerLocations[MR_X] == playerLocations[i]) {
				return i;
			}
		}
		return 0;
	}

	public boolean isStuck(int player) {
		// Any index beyond the player count counts as stuck, so isFinished can name five
		// detectives even in smaller games. Holding a taxi ticket alone keeps a player from being
		// stuck.
		if ((player >= numPlayers) || ((tickets[player][TAXI] == 0)
										&& !((tickets[player][BUS] != 0) && (connections[playerLocations[player]][BUS] != null))
										&& !((tickets[player][UNDERGROUND] != 0) && (connections[playerLocations[player]][UNDERGROUND] != null))
										&& !(tickets[player][BLACK_FARE] != 0))) {
			return true;
		}
		return false;
	}

	public boolean isMaxRoundReached() {
		// Passes count as moves. Example: 24 rounds and 6 players end the game at 144 moves.
		if (numMoves >= maxRound  * numPlayers) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isFinished() {
		// Ends on capture, when all detectives are stuck, at the move limit, or when Mr X has
		// played maxRound moves.
		if ((isMrXCaptured() > 0) || (isStuck(DETECTIVE1) && isStuck(DETECTIVE2) && isStuck(DETECTIVE3) && isStuck(DETECTIVE4) && isStuck(DETECTIVE5))
									|| isMaxRoundReached() || round >= maxRound) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 游戏的评分机制
	 * @param player
	 * @param coalitionScore
	 * @return
	 */
	final double getScore(int player, double coalitionScore) {
		// On capture, Mr X scores 0, the capturing detective 1, and the other detectives
		// coalitionScore. Otherwise Mr X scores 1 and each detective 0.
		int mrXCapturedByDetective = isMrXCaptured();
		if (mrXCapturedByDetective > 0) {
			if (player == MR_X) {
				return 0.0;
			}
			if (player == mrXCapturedByDetective) {
				return 1.0;
			}
			return coalitionScore;
		}
		return player == MR_X ? 1 : 0;
	}

	/**
	 * Bits 0 to 2 hold the player, 3 to 10 the origin, 11 to 12 the transport, 13 to 20 the
	 * target, and 21 the double flag, so locations must not exceed 255. Example: player 1, from 13
	 * by bus to 46 packs to 1 + 104 + 2048 + 376832 = 378985.
	 */
	public static int intRep(int player, int from, int transport, int to, boolean doubleMove) {
		return player + (from << 3)	+ (transport << 11)	+ (to << 13) + (doubleMove ? (1 << 21) : 0);
	}

	/**
	 * A pass has origin and target 0; move and undo recognise it by the origin of 0.
	 */
	public static int intRep(int player) {
		return player;
	}

	public static int player(int move) {
		return move & 7;
	}

	public static int from(int move) {
		return (move >> 3) & 255;
	}

	public static int type(int move) {
		return (move >> 11) & 3;
	}

	public static int target(int move) {
		return (move >> 13) & 255;
	}

	public static boolean doubleMove(int move) {
		if (((move >> 21) & 1) == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Example: the packed move above prints as "1:13-B->46". A black-fare move prints "?" as its
	 * transport letter.
	 */
	public static String moveString(int move) {
		return (player(move) == MR_X ? "X" : player(move)) + ":"
				+ from(move) + "-"
				+ (type(move) == TAXI ? "T" : (type(move) == BUS ? "B" : (type(move) == UNDERGROUND ? "U" : "?")))
				+ "->" + target(move)
				+ (doubleMove(move) ? "(2x)" : "");
	}

	@Override
	public String toString() {
		return "ScotlandYard(numPlayers=" + numPlayers + ", map=" + mapName
				+ ", maxRound=" + maxRound + ", isMrXVisible=" + mrXVisible
				+ " lcs=" + evaluation + ")";
	}

	/**
	 * Any unrecognised string gives RAND, which getMove turns into a random move.
	 */
	static MoveStrategy parseStrategy(String strategyString) {
		if (strategyString.equals("std_all")) {
			return MoveStrategy.STD_ALL;
		} else if (strategyString.equals("std")) {
			return MoveStrategy.STD;
		} else if (strategyString.equals("sfd")) {
			return MoveStrategy.SFD;
		} else if (strategyString.equals("pl")) {
			return MoveStrategy.PL;
		} else if (strategyString.equals("mcd")) {
			return MoveStrategy.MCD;
		} else if (strategyString.equals("mpl")) {
			return MoveStrategy.MPL;
		} else if (strategyString.equals("dplc")) {
			return MoveStrategy.DPLC;
		} else if (strategyString.equals("adl")) {
			return MoveStrategy.ADL;
		} else if (strategyString.equals("chase")) {
			return MoveStrategy.CHASE;
		} else {
			return MoveStrategy.RAND;
		}
	}

}
