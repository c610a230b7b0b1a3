package unnamed;

import java.util.Vector;

/**
 * The farm around the plots (GameState.world): its buildings, each an Item2 whose itemId is the
 * building id a plot record names (TaskInfo.buildingId/buildingId2) and whose bonus lowers or
 * raises the plot task's price and time (Item2.costBonus/timeBonus/bonusMinutes). No reply of this
 * version fills it.
 */
public final class FarmWorld {
    public final Buildings buildings = new Buildings();

    public static final class Buildings {
        public final Vector items = new Vector();

        /** The building with that id, or null. */
        public final Item2 find(int id) {
            for (int i = 0; i < items.size(); i++) {
                Item2 item = (Item2) items.elementAt(i);
                if (item != null && item.itemId == id) {
                    return item;
                }
            }
            return null;
        }
    }
}
