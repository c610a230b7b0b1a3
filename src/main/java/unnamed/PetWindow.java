package unnamed;

import java.util.Vector;

/**
 * The pet list of reply 91 (result 0): one line per Pet of GameCanvas.petList, its name and
 * status. Keys 2 and 8 move the selection; replies 91 with results 1 to 3 then update the
 * selected pet (refresh redraws its status). 5 or the left soft key confirms (action 0), the
 * right soft key goes back (action 1); it is built with type 15, whose handler closes it.
 */
public final class PetWindow extends LineWindow {
    private Vector pets;

    public PetWindow() {
        pets = GameCanvas.petList == null ? new Vector() : GameCanvas.petList;
        refresh();
    }

    /** The selected pet, or null when the list is empty. */
    public final Pet getSelected() {
        if (selectedIndex < 0 || selectedIndex >= pets.size()) {
            return null;
        }
        return (Pet) pets.elementAt(selectedIndex);
    }

    /** Rebuilds the lines from the pets (a reply changed the status of one). */
    public final void refresh() {
        lines = new String[pets.size()];
        for (int i = 0; i < lines.length; i++) {
            Pet pet = (Pet) pets.elementAt(i);
            lines[i] = pet == null ? "--" : new StringBuffer().append(pet.name).append(" (").append(pet.status).append(")").toString();
        }
    }
}
