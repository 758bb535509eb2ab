package unnamed;

/**
 * Told when a TimeField's hour or minute changes.
 */
public interface Listener {
    public void timeChanged(TimeField field);
}
