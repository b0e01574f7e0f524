package game.town;

/**
 * The town's script. Each row is {kind, text id, next node}: kind 0 jumps to the next node, kind
 * 1 hands over to the map and kind 2 ends the game. A jump shows the text id of the row it
 * lands on. TownScene enters nodes 0 (the opening), 1 (a new week), 2 (the popularity goal is
 * met) and 5 (the weeks have run out).
 */
public final class ScriptData {
    public static final int[][] table = {
        {0, 0, 4},
        {1, 1, 0},
        {0, 2, 3},
        {2, 3, 0},
        {1, 4, 0},
        {2, 5, 0}
    };
}
