/*
 * Choice item that carries an associated value object.
 */
package unnamed;

public final class ValueChoiceItem extends ChoiceItem
{
    public Object value;
    
    public ValueChoiceItem(final String text) {
        super(text);
    }
}
