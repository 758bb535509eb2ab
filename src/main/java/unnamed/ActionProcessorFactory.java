package unnamed;

/**
 * Convenience method for creating an action processor by loading an
 * implementation class by name.
 */
public final class ActionProcessorFactory
{
    /**
     * Creates an action processor, trying the known implementation classes in
     * turn.
     *
     * @return a new action processor.
     *
     * @throws ActionProcessorException when no matching processor can be found.
     */
    public static dg createActionProcessor()
        throws ActionProcessorException
    {
        dg actionProcessor = null;

        // First try to load the carrier-specific implementation...
        try
        {
            // Any Throwable counts as not found: a missing class, no public no-argument
            // constructor, or an instance that is not a dg.
            actionProcessor = (dg) Class.forName(
                "com.calnorix.j2me.action.rogers.RogersActionProcessor").newInstance();
        }
        catch (Throwable t)
        {
            actionProcessor = null;
        }

        // Second, try to load the default implementation...
        if (null == actionProcessor)
        {
            try
            {
                // Falls back to the class named "dg".
                actionProcessor = (dg) Class.forName("unnamed.dg").newInstance();
            }
            catch (Throwable t)
            {
                actionProcessor = null;
            }
        }

        if (null == actionProcessor)
        {
            throw new ActionProcessorException("Action Processor could not be created");
        }
        return actionProcessor;
    }
}
