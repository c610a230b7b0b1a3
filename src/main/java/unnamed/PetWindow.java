package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The pet list of reply 91 (result 0): one line per Pet of GameCanvas.petList, its name and
 * status. Keys 2 and 8 move the selection; replies 91 with results 1 to 3 then update the
 * selected pet (refresh redraws its status). 5 or the left soft key confirms (action 0), the
 * right soft key goes back (action 1); it is built with type 15, whose handler closes it.
 */
public final class PetWindow extends Screen {
    private Vector pets;
    private int selectedIndex = 0;
    private String[] lines;

    public PetWindow() {
        super((short) 15);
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

    public final void onTick() {
    }

    public final void onKey(int keyCode, int state) {
        switch (keyCode) {
            case 50:
                if (selectedIndex > 0) {
                    selectedIndex--;
                }
                break;
            case 56:
                if (selectedIndex < lines.length - 1) {
                    selectedIndex++;
                }
                break;
            case 53:
            case 65536:
                fireAction(0);
                break;
            case 65537:
                fireAction(1);
                break;
            default:
                break;
        }
    }

    public final void paint(Graphics g, int w, int h) {
        GameRenderer.drawPanelFrame(g, 0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight, 16708034);
        g.setFont(GameUtils.smallFont);
        int rows = (GameRenderer.screenHeight - 8) / GameUtils.lineHeight;
        int first = selectedIndex >= rows ? selectedIndex - rows + 1 : 0;
        int y = 4;
        for (int i = first; i < lines.length && i < first + rows; i++) {
            g.setColor(i == selectedIndex ? 5253155 : 6310728);
            g.drawString(lines[i], 6, y, Graphics.TOP | Graphics.LEFT);
            y += GameUtils.lineHeight;
        }
    }

    public final void onShow() {
    }

    public final String getSelection() {
        if (selectedIndex < 0 || selectedIndex >= lines.length) {
            return null;
        }
        return lines[selectedIndex];
    }
}
