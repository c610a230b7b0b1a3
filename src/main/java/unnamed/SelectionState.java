/*
 * Tracks a selection's state: reset clears the target and slot and sets state to 5, while select
 * spends one remaining use to store a target and set state 3.
 */
package unnamed;

public final class SelectionState
{
    byte state = 5;
    int startIndex;
    int endIndex;
    int limit;
    int remaining;
    int flags;
    byte kind;
    long timestamp;
    Sprite2 owner;
    public boolean active;
    public Sprite2 target;
    public byte slot;

    public final void reset()
    {
        this.state = 5;
        this.target = null;
        this.slot = 0;
    }

    public final void select(Sprite2 newTarget)
    {
        if (this.remaining <= 0)
        {
            return;
        }
        --this.remaining;
        this.target = newTarget;
        this.state = 3;
        // A null target still uses up one selection and then calls triggerAction on owner with 12
        // and 1.
        if (this.target == null)
        {
            this.owner.triggerAction(12, 1);
        }
    }
}
