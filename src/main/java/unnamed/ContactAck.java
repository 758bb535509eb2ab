/*
 * Collects record ids, boxed as Long in the order added, together with an acknowledgement code
 * that starts at 0 and is set to 1 on failure; the text form shows the code and then the ids.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class ContactAck   {
	private Vector recordIds;

	/** The acknowledgement code; 1 marks a failure */
	public int code;


	/**
   * Constructor for ContactAck.
   */
  public ContactAck() {
    recordIds = new Vector();
    code      = 0;
  }
  
  public final void addRecordId(long id) {
    recordIds.addElement(new Long(id));
  }
  
  public final Enumeration getRecordIds() {
    return recordIds.elements();
  }
  
  public final void setFailed() {
    code = 1;
  }
  
  public final String toString() {
    StringBuffer text = new StringBuffer("ACK: ");
    text.append("code=").append(code).append(", ");
    int count = recordIds.size();
    // The first id gets no leading space, so ids 5 and 9 with code 0 give "ACK: code=0, 5 9".
    if (count > 0) {text.append(recordIds.elementAt(0));}
    for (int i = 1; i < count; i++) {
      text.append(" ");
      text.append(recordIds.elementAt(i));
    }
    
    return text.toString();
  }

}
