/*
 * Tracks one action slot: reset puts state back to 5 and clears target and kind. assign spends one
 * of the remaining uses, stores the target and sets state 3. When that target is null it calls
 * owner.selectAndApply(12, 1).
 */
package unnamed;

public final class ActionSlot
{
    public Sprite2 target;
    public byte kind;
    public boolean ready;
    int slotZ;
    byte state;
    int slotX;
    int slotY;
    int remaining;
    byte priority;
    long timestamp;
    Sprite2 owner;
    int pending;

    public ActionSlot()
    {
        this.state = 5;
    }

    public final void reset()
    {
        this.state = 5;
        this.target = null;
        this.kind = 0;
    }

    public final void assign(Sprite2 overlay)
    {
        // A slot with no remaining uses ignores the call, so target and state keep their old
        // values.
        if (this.remaining <= 0)
        {
            return;
        }
        this.remaining--;
        this.target = overlay;
        this.state = 3;
        if (this.target == null)
        {
            this.owner.selectAndApply(12, 1);
        }
    }
}
