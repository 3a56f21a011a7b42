package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for androidx.localbroadcastmanager's LocalBroadcastManager (its AAR is not served by
 * the package registry); only the members the project calls. One instance per process; intents go
 * only to receivers registered here, synchronously on the sender's thread.
 */
public final class LocalBroadcastManager {

    private static final String LOG_TAG = "LocalBroadcastManager";
    private static final Object LOCK = new Object();
    private static LocalBroadcastManager sInstance;

    private final Context mAppContext;
    private final List<ReceiverRecord> mReceivers = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        mAppContext = appContext;
    }

    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (LOCK) {
            if (sInstance == null) {
                sInstance = new LocalBroadcastManager(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mReceivers) {
            mReceivers.add(new ReceiverRecord(receiver, filter));
        }
    }

    /**
     * Removes every registration of the receiver.
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (mReceivers) {
            for (int i = mReceivers.size() - 1; i >= 0; i--) {
                if (mReceivers.get(i).mReceiver == receiver) {
                    mReceivers.remove(i);
                }
            }
        }
    }

    /**
     * Delivers the intent to each receiver whose filter matches it, on this thread, before
     * returning.
     */
    public void sendBroadcastSync(Intent intent) {
        List<BroadcastReceiver> matching = new ArrayList<>();
        String type = intent.resolveTypeIfNeeded(mAppContext.getContentResolver());
        synchronized (mReceivers) {
            for (ReceiverRecord record : mReceivers) {
                int match = record.mFilter.match(intent.getAction(), type, intent.getScheme(),
                    intent.getData(), intent.getCategories(), LOG_TAG);
                if (match >= 0) {
                    matching.add(record.mReceiver);
                }
            }
        }

        for (BroadcastReceiver receiver : matching) {
            receiver.onReceive(mAppContext, intent);
        }
    }

    private static final class ReceiverRecord {
        final BroadcastReceiver mReceiver;
        final IntentFilter mFilter;

        ReceiverRecord(BroadcastReceiver receiver, IntentFilter filter) {
            mReceiver = receiver;
            mFilter = filter;
        }
    }
}
