package unnamed;

/**
 * Gets the result of a background task: 0 for success, a negative code otherwise.
 */
public interface ResultHandler {
    public void onResult(short result);
}
