package unnamed;

/** 
 * Defines a name/value pair.
 * 
 * @class NamedValue
 */
public final class NamedValue {
	public String name;
	public long value;
	public final String toString() {
		// The value comes first; e.g. name "id" with value 7 gives "FIELD: 7=id".
		return "FIELD: " + value + "=" + name;
	}
	
	/** 
	 * Clears the data fields to their base (null) values.
	 * 
	 * @method reset
	 */
	public final void reset() {
		name = null;
		value = 0;
	}
}
