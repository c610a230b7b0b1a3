/*
 * Holds an int start, a label and a value string, and a kind byte; it has no methods.
 */
package unnamed;

public final class DataRecord {
    public int start;
    public String label;
    public String value;
    public byte kind;
}
