package unnamed;

// a generic progress listener interface
public interface ProgressListener extends FontSet {
    /**
     * Implementers also inherit all the cached font constants of FontSet.
     */
    public void notifyProgress(int progress);
}
