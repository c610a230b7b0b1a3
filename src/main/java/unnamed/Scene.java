package unnamed;

/**
 * The map scene whose picked unit GameCanvas handleCharacterChoice focuses (text 54 confirms,
 * then the camera follows the unit and the text 373 command names it). No menu of this version
 * routes to that handler and no screen builds a Scene, so current stays null.
 */
public final class Scene {
    public static Scene current = null;
    private Unit selection = null;

    public Scene(Unit selection) {
        this.selection = selection;
    }

    public final Object getSelection() {
        return selection;
    }

    /** The map camera follows the unit with that id (GameRenderer centres the map on it). */
    public final void focusOn(int id) {
        Unit2 unit;
        if ((unit = DataLoader.getObject(id)) != null) {
            GameRenderer.focusActor = unit;
        }
    }
}
