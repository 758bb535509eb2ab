/*
 * Checked exception for a rejected login that keeps the server's response text in responseBody.
 */
package unnamed;

public final class AuthException extends Exception {

	public String responseBody = null;

	public AuthException(String message, int reason, String body) {
		super(message);
		responseBody = body;
	}
}
