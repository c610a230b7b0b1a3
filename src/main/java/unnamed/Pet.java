package unnamed;

/**
 * One pet of the pet list (reply 91, read by GameState.parsePets). Result 0 lists the pets with
 * id, name and status; results 1 to 3 answer about one pet with its new status, its attributes as
 * (kind, value) pairs and skill names, or its description.
 */
public final class Pet {
    public int id;
    public String name = "";
    public byte status;
    public int[] attributes;
    public String[] skills;
    public String description = "";
}
