package unnamed;

/**
 * Receives key ticks: the digit keys as 0-9, star and pound as their codes, 127 for clear.
 */
public interface Measurable {
    public void dispatchTick(int command);
}
