package unnamed;

/**
 * Data attached to a category popup; the caller only tests it for null.
 */
public final class CategoryInfo {
}
