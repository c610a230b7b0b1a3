package unnamed;

/**
 * Purchase data structure
 * 
 */
public final class Purchase {

	/**
	 * Plain public data holder with no logic or checks.
	 */
	public short id;

	public byte kind;
	public byte level;
	public byte flags;
	public int price;
	public int[] options;
	public String region;
	public String name;
	public String description;
	public String imageUrl;
	public String[] tags;
}
