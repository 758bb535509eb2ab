/*
 * Callback that receives a short command code together with a status string.
 */
package unnamed;

public interface StatusListener {

	void onStatus(short cmd, String stat);
}
