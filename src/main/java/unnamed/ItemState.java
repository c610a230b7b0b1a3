package unnamed;

///////////////////////////////////////////////////////////////////////////////
// State of an item entry: quantity, limits, rewards and link text
public final class ItemState {

  public int offsetX = 0;
  public int offsetY = 0;
  public String kind = "";
  public String itemLabel = "";
  public String valueText = "";
  public String url = "";
  public short lineHeight = (short) -1;
  public int wrapWidth = -1;
  public int qty = 0;
  public int expNeeded = 0;
  public int expReward = 0;
  public int coinCost = 0;
  public int reviveTier = 0;
  public int useTier = 0;
  public int eventTier = 0;
  public long eventMask = 0L;
  public byte flags = (byte) 0;
  public Item2 child = null;

  // Has a positive quantity OR at least one limit or reward set
  public final boolean hasQuantityLimit() {
    // Only positive values count; negative or zero limits and rewards are ignored.
    return this.qty > 0
        || (this.expNeeded > 0 || this.expReward > 0 || this.coinCost > 0
            || this.reviveTier > 0 || this.useTier > 0 || this.eventTier > 0);
  }

  // Has positive wrapWidth and quantity
  public final boolean isActive() {
    // Both must be strictly positive; the default wrapWidth of -1 makes the item inactive.
    return this.wrapWidth > 0 && this.qty > 0;
  }

  // Has any reward
  public final boolean hasAnyReward() {
    return this.reviveTier > 0 || this.useTier > 0 || this.eventTier > 0;
  }

  // Kind equals text 26, alone or followed by text 0
  public final boolean kindIsSpecialA() {
    if (GameUtils.text(26).equals(this.kind)) return true;
    // Matches only these two exact forms; a kind that merely starts with text 26 and has other
    // text after it is rejected.
    if ((GameUtils.text(26) + GameUtils.text(0)).equals(this.kind)) return true;
    return false;
  }

  // Extract the first http:// URL inside the url string, or null
  public final String extractUrl() {
    if (this.url == null) return null;
    int start = this.url.indexOf("http://");
    if (start < 0) return null;
    String rest = this.url.substring(start);
    int end = rest.indexOf(" ");
    if (end < 0) return rest;
    return rest.substring(0, end);
  }
}
