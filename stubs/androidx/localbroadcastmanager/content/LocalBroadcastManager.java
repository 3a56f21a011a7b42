package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for androidx.localbroadcastmanager's LocalBroadcastManager (its AAR is not served by
 * the package registry); only the members the project calls. One instance per process; intents go
 * only to receivers registered here whose filter has the intent's action, synchronously on the
 * sender's thread.
 */
public final class LocalBroadcastManager {

    private static LocalBroadcastManager sInstance;

    private final Context mAppContext;
    private final Map<BroadcastReceiver, IntentFilter> mReceivers = new HashMap<>();

    private LocalBroadcastManager(Context appContext) {
        mAppContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Registering the same receiver again replaces its filter here, while AndroidX keeps every
        // filter it was registered with.
        mReceivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        mReceivers.remove(receiver);
    }

    /**
     * Delivers the intent to each receiver whose filter has its action, on this thread, before
     * returning.
     */
    public void sendBroadcastSync(Intent intent) {
        List<BroadcastReceiver> matching = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<BroadcastReceiver, IntentFilter> entry : mReceivers.entrySet()) {
                // Only the action is compared here, while AndroidX matches the whole filter,
                // including data, type and categories.
                if (entry.getValue().hasAction(intent.getAction())) {
                    matching.add(entry.getKey());
                }
            }
        }
        for (BroadcastReceiver receiver : matching) {
            receiver.onReceive(mAppContext, intent);
        }
    }
}
