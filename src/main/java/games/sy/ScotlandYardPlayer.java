package games.sy;

/**
 * Abstract implementation of a player in the game Scotland Yard. This player makes all its decisions based on the
 * current {@link ScotlandYard} object it is given upon request.
 */
public abstract class ScotlandYardPlayer {
    /**
     * This is the player index; in the subclass shown, 0 is Mr. X and detectives are numbered from
     * 1.
     */
    protected int id;

    public ScotlandYardPlayer(int id) {
        this.id = id;
    }

    /**
     * getBestMove reads id on every call, so a change applies from the next decision.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Chooses a move for a player to make given some ScotlandYard's state. How this move is actually computed is up to
     * the player.
     * 
     * @param g The state of the game
     * @return the best move for the player
     */
    public abstract int getBestMove(ScotlandYard g);

    @Override
    public abstract String toString();
}
