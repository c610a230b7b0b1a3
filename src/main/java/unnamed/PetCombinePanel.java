package unnamed;

/**
 * The pet combine panel (type 171, GameCanvas router): a pet bag with the slot of the main pet,
 * the slot of the sub pet (consumed by the combine) and the combine mode. The router sends the
 * combine request with action 24 (mode 0 is sent as 1), asks for confirmation (dialog 172) with
 * action 0 and closes the panel with action 1. Nothing in this version opens screen 171 yet.
 */
public final class PetCombinePanel extends ListWidget {
    public Inventory bag;
    /** Bag slots of the main and the sub pet; -1 = none chosen. */
    public int mainSlot = -1;
    public int subSlot = -1;
    private byte mode;

    public PetCombinePanel(Inventory bag, byte mode, String[] rows) {
        super((short) 171, rows);
        this.bag = bag;
        this.mode = mode;
    }

    public final byte getMode() {
        return mode;
    }
}
