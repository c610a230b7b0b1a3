package unnamed;

/**
 * The outcome of a home battle (reply 105, result 3, read by GameState.parsePetData): which side
 * won (0 the owner's side, 1 the visitors, 2 a draw), the two sides' names and the text of the
 * report.
 */
public final class BattleResult {
    public byte side;
    public String ownerName = "";
    public String visitorName = "";
    public String report = "";
}
