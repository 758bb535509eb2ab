package unnamed;

/**
 * Receives the key/value pairs KeyValueParser reads, and the two steps of a PostRequester request.
 */
public interface PairCallback {
    public void onPair(String key, String value) throws Exception;

    public void beforeRequest() throws Exception;

    public void afterConnect() throws Exception;
}
