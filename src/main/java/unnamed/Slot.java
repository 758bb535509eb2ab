/*
 * A plain pair of integers, a priority and a value.
 */
package unnamed;

public final class Slot {
    public int priority;
    public int value;
}
