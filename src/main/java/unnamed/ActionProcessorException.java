/*
 * A checked exception that carries only its message and nothing else.
 */
package unnamed;

public final class ActionProcessorException extends Exception {
    public ActionProcessorException(String message) {
        super(message);
    }
}
