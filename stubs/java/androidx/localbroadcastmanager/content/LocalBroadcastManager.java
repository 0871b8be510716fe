// Stand-in for androidx's LocalBroadcastManager (not served from Maven Central): delivers a
// broadcast at once, on the sender's thread, to each registered receiver whose filter matches.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalBroadcastManager
{
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Map<BroadcastReceiver, IntentFilter> receivers = new ConcurrentHashMap<>();

    private LocalBroadcastManager(Context context)
    {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context)
    {
        if (instance == null || instance.context != context.getApplicationContext())
        {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        receivers.put(receiver, filter);
    }

    /**
     * A null or unknown receiver is passed over.
     */
    public void unregisterReceiver(BroadcastReceiver receiver)
    {
        if (receiver != null)
        {
            receivers.remove(receiver);
        }
    }

    public boolean sendBroadcast(Intent intent)
    {
        boolean delivered = false;
        for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet())
        {
            if (entry.getValue().match(context.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0)
            {
                entry.getKey().onReceive(context, intent);
                delivered = true;
            }
        }
        return delivered;
    }
}
