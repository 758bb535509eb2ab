package unnamed;

/** 
 * Defines a name/value pair.
 * 
 * @class NamedValue
 */
public final class NamedValue {
	public String text;
	public long key;
	public final String toString() {
		// The key comes first; e.g. text "id" with key 7 gives "FIELD: 7=id".
		return "FIELD: " + key + "=" + text;
	}
	
	/** 
	 * Clears the data fields to their base (null) values.
	 * 
	 * @method reset
	 */
	public final void reset() {
		text = null;
		key = 0;
	}
}
