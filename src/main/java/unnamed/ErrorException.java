/*
 * Checked exception that holds server-supplied text in detail, which toString appends as ":
 * ex[detail]" after the standard message.
 */
package unnamed;

public final class ErrorException extends Exception {

	public final String detail;

	public ErrorException(String message, String text) {
		this(message, text, 0);
	}

	private ErrorException(String message, String text, int code) {
		super(message);
		detail = text;
	}

	public final String toString() {
		return new StringBuffer().append(super.toString()).append(
				": ex[").append(detail).append("]").toString();
	}
}
