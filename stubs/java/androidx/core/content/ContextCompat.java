// Stand-in for androidx.core's ContextCompat (not served from Maven Central): the one member
// that the app calls, asking the platform directly.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public final class ContextCompat
{
    public static int checkSelfPermission(Context context, String permission)
    {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
