/*
 * Holds a question's id, prompt and collected responses; reset clears all three so the same
 * instance can be refilled.
 */
package unnamed;

import java.util.Vector;

public final class Question {
    public int id;
    public String prompt;
    public Vector responses = new Vector();

    public final void addResponse(String response) {
        responses.addElement(response);
    }

    public final void reset() {
        id = 0;
        prompt = null;
        responses.removeAllElements();
    }
}
