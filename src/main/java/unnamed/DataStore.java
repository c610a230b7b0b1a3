package unnamed;

/**
 * One saved record of a list reply: who made it, its result counts and the three prices. The list
 * readers fill only the fields their record carries.
 */
public final class DataStore {
    public int count;
    public String title = "";
    public long timestamp;
    public String author = "";
    public String note = "";
    public String summary = "";
    public String extra = "";
    public byte flagA;
    public byte flagB;
    public int gold;
    public int silver;
    public int copper;
    public int turns;
    public int wins;
    public int losses;
    /** 1 when the record is private. */
    public int status;
    public short mapX;
    public short mapY;
}
