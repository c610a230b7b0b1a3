package unnamed;

/**
 * The relations record the social panel (SocialPanel, type 227) and its menus read through
 * GameState.socialInfo: friends online/total, the spouse and whether the spouse is online, wedding
 * invitations and blessings waiting, the war notices and the country and house names.
 * No reply reader of this version fills it yet; GameState.socialInfo stays this empty record (no
 * spouse, no house, no country).
 */
public final class SocialInfo {
    public int friendsOnline;
    public int friendTotal;
    /** "" = no spouse. */
    public String spouseName = "";
    public boolean spouseOnline;
    public int inviteCount;
    public int blessingCount;
    public String nationWarNotice;
    public String contestWarNotice;
    public String countryName;
    /** null or "" = the couple has no house yet. */
    public String houseName;
}
