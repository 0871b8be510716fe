package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import base.Preconditions;

import org.junit.Test;

public class LibraryTest
{
    private static StackTraceElement frame(String className)
    {
        return new StackTraceElement(className, "m", "F.java", 1);
    }

    @Test
    public void stackTraceFilterRemovesFrameworkFramesFromTraceAndCauses()
    {
        StackTraceElement app = frame("app.Main");
        StackTraceElement pipeline = frame("org.jboss.netty.channel.DefaultChannelPipeline$DefaultChannelHandlerContext");
        StackTraceElement renaming = frame("org.jboss.netty.util.ThreadRenamingRunnable");
        StackTraceElement other = frame("org.jboss.netty.channel.socket.NioWorker");
        Exception cause = new Exception();
        cause.setStackTrace(new StackTraceElement[] { app, renaming, app });
        Exception error = new Exception(cause);
        error.setStackTrace(new StackTraceElement[] { app, pipeline, other, renaming });

        StackTraceFilter.filterStackTrace(error);

        assertArrayEquals(new StackTraceElement[] { app, other }, error.getStackTrace());
        assertArrayEquals(new StackTraceElement[] { app, app }, cause.getStackTrace());
    }

    @Test
    public void stackTraceFilterLeavesTraceThrownByFramework()
    {
        StackTraceElement[] trace = { frame("org.jboss.netty.channel.SimpleChannelHandler"),
            frame("org.jboss.netty.channel.StaticChannelPipeline") };
        Exception error = new Exception();
        error.setStackTrace(trace);

        StackTraceFilter.filterStackTrace(error);

        assertArrayEquals(trace, error.getStackTrace());
    }

    @Test
    public void collapseControlCharsDropsEndsAndJoinsRunsWithOneSpace()
    {
        assertEquals("ab c", TextUtils2.collapseControlChars("\r\nab\r\n\tc\n"));
        assertEquals("a b", TextUtils2.toSingleLine(new StringBuilder("a\u0000\u001fb")));
        String clean = "already clean";
        assertSame(clean, TextUtils2.collapseControlChars(clean));
    }

    @Test
    public void preconditionsThrowWithMessage()
    {
        assertSame("v", Preconditions.requireNonNull("v", "unused"));
        Preconditions.checkArgument(true, null);
        try
        {
            Preconditions.requireNonNull(null, null);
            fail();
        }
        catch (NullPointerException e)
        {
            assertEquals("null", e.getMessage());
        }
        try
        {
            Preconditions.checkArgument(false, 42);
            fail();
        }
        catch (IllegalArgumentException e)
        {
            assertEquals("42", e.getMessage());
        }
    }
}
