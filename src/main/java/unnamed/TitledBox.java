package unnamed;

/**
 * A popup window that BaseCanvas paints in place of its content.
 */
public class TitledBox extends Container {
}
