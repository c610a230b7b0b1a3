package unnamed;

public final class PetStats {
    public int index = 0;
    public int count = 0;
    public String tag = "";
    public String label = "";
    public String title = "";
    public String url = "";
    public short kind = -1;
    public int level = -1;
    public int cost = -1;
    public int price = -1;
    public int strength = 0;
    public int agility = 0;
    public int intellect = 0;
    public int stamina = 0;
    public int fireBonus = 0;
    public int waterBonus = 0;
    public int windBonus = 0;
    public long timestamp = 0;
    public byte rarity = 0;
    public Item2 item = null;
    public String category = "";


    /** True when any stat or bonus is positive. */
    public final boolean isPowerful() {
        return strength > 0 || agility > 0 || intellect > 0 || stamina > 0 || fireBonus > 0 || waterBonus > 0 || windBonus > 0;
    }

    public final boolean isStrong() {
        // level starts at -1, so this stays false until a positive level is set.
        return level > 0 && strength > 0;
    }

    /** True when the mail carries an item or any amount. */
    public final boolean hasAttachment() {
        return isStrong() || isPowerful();
    }

    /** True when the attached item is a pet (Item2.isKeyItem, the pet entries of PetScreen3). */
    public final boolean hasPetAttachment() {
        return isStrong() && item != null && item.isKeyItem();
    }

    public final boolean hasElementBonus() {
        return fireBonus > 0 || waterBonus > 0 || windBonus > 0;
    }

    /**
     * A tag matches when it is text 26 alone or text 26 followed by text 0.
     */
    public final boolean isDefaultTag() {
        if (GameUtils.text(26).equals(tag)) {
            return true;
        }
        if ((GameUtils.text(26) + GameUtils.text(0)).equals(tag)) {
            return true;
        }
        return false;
    }

    /** Returns the "http://" address in url up to the next space or the end of the text, or null. */
    public final String extractUrl() {
        if (url == null) {
            return null;
        }
        int st = url.indexOf("http://");
        if (st < 0) {
            return null;
        }
        String hit1 = url.substring(st);
        int end = hit1.indexOf(" ");
        if ((end) < 0) {
            return hit1;
        }
        hit1 = hit1.substring(0, end);
        return hit1;
    }
}
