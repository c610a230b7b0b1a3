package unnamed;

/**
 * The player profile that war list 127 (MenuScreen, option 897) asks before it offers to join:
 * its flag bits and the bit that allows the war mail. No reply of this version fills it (nothing
 * opens list 127 either), so no flag is set.
 */
public final class PlayerProfile {
    public int flags = 0;
    public int mailFlag = 0;

    public final boolean hasFlag(int flag) {
        return flag != 0 && (flags & flag) == flag;
    }
}
