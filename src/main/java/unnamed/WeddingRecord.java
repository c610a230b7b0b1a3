package unnamed;

/**
 * One row of the wedding lists: the venue, who holds it, and the ceremony and slot a request
 * refers to.
 */
public final class WeddingRecord {
    public short ceremonyId;
    public int slot;
    public String venue = "";
    public String hostName = "";
    public String partnerName = "";
    /** 0 while the venue is free. */
    public int status;
    /** 1099 for a Chinese-style ceremony, anything else for a Western one. */
    public int style;
    /** 0 while the slot is not reserved. */
    public int reserved;
}
