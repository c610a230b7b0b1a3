/*
 * Holds a timed record; its display text formats hour, minute and second, or falls back to a fixed
 * string when that result is empty.
 */
package unnamed;

public final class Timestamp {
	public short flags;
	public int kind;
	public int hour;
	public int minute;
	public int second;
	public String label;
	public String suffix;
	public short weight;

	public final String getDisplayText() {
		String text;
		if ((text = GameUtils.buildCountText(hour,
				minute, second, "", "", true))
				.length() == 0) {
			return GameUtils.text(329);
		}
		return text;
	}
}
