package base;

public class DebugFlags {
    /**
     * Always false; fixed once at class initialization.
     */
    public static final boolean DEBUG = computeDebugFlag();

    private static final boolean computeDebugFlag()
    {
        return false;
    }
}
