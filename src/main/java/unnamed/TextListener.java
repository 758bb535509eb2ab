/*
 * Callback receiving a field's whole current text each time it changes.
 */
package unnamed;

public interface TextListener {
    public void textChanged(String text);
}
