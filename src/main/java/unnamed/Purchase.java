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

	// Entry of the paid list 43 (GameCanvas): text shown for a bought entry, confirm text asked
	// before buying, and the record queued when the entry is used (type, argument, target).
	public String notice;
	public String confirmText;
	public byte actionType;
	public short actionArg;
	public int targetId;
}
