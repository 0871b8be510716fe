package util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Netty 호출 스택에서 Netty 내부적으로 사용된 클래스들을 필터링하는 기능을 지원한다.
 */
public final class StackTraceFilter
{
    /**
     * Filtering is off whenever debugging is enabled, so debug runs keep full traces.
     */
    private static final boolean ENABLED = (! base.DebugFlags.DEBUG);
    
    /**
     * The trailing "$..." group also matches nested and anonymous classes, e.g.
     * DefaultChannelPipeline$DefaultChannelHandlerContext.
     */
    private static final Pattern FRAMEWORK_FRAME_PATTERN
        = Pattern.compile(
            "^org\\.jboss\\.netty\\." +
            "(" +
            // Filter support utility classes.
            "util\\.(ThreadRenamingRunnable|internal\\.DeadLockProofWorker)|" +
            // Filter channel handlers implemented in Netty.
            "channel\\.(SimpleChannel(Upstream|Downstream)?Handler|(Default|Static)ChannelPipeline.*)" +
            ")(\\$.*)?$");

    public static void filterStackTrace(Throwable throwable)
    {
        if (! ENABLED)
        {
            return;
        }

        // Every cause in the chain is filtered too, innermost first.
        if (throwable.getCause() != null)
        {
            filterStackTrace(throwable.getCause());
        }

        StackTraceElement[] stackTrace = throwable.getStackTrace();
        if (stackTrace == null || stackTrace.length == 0)
        {
            return;
        }

        // Leave the trace untouched if it originated from the framework.
        if (FRAMEWORK_FRAME_PATTERN.matcher(stackTrace[0].getClassName()).matches())
        {
            return;
        }

        List<StackTraceElement> newStackTrace = new ArrayList<StackTraceElement>(stackTrace.length);
        // The top frame cannot match here (checked above), and the loop starts after it.
        newStackTrace.add(stackTrace[0]);
        for (int i = 1; i < stackTrace.length; i++)
        {
            if (FRAMEWORK_FRAME_PATTERN.matcher(stackTrace[i].getClassName()).matches())
            {
                continue;
            }

            newStackTrace.add(stackTrace[i]);
        }

        // The throwable is modified in place; nothing is returned.
        throwable.setStackTrace(newStackTrace.toArray(new StackTraceElement[newStackTrace.size()]));
    }
}
