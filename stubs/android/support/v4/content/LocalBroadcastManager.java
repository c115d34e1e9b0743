// Stand-in for android.support.v4.content.LocalBroadcastManager of the old Android support library
// (not served here): in-process broadcasts delivered on the main looper.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler handler;
    private final List<Record> records = new ArrayList<>();

    private static final class Record {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        boolean dead;

        Record(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context context) {
        appContext = context;
        handler = new Handler(Looper.getMainLooper());
    }

    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (LocalBroadcastManager.class) {
            Context appContext = context.getApplicationContext();
            // The support library keeps its first instance for good, but this stub builds a new
            // one whenever it is given a different application context, which drops every receiver
            // registered with the old instance.
            if (instance == null || instance.appContext != appContext) {
                instance = new LocalBroadcastManager(appContext);
            }
            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (records) {
            records.add(new Record(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (records) {
            for (int i = records.size() - 1; i >= 0; i--) {
                Record record = records.get(i);
                if (record.receiver == receiver) {
                    record.dead = true;
                    records.remove(i);
                }
            }
        }
    }

    public boolean sendBroadcast(final Intent intent) {
        final List<Record> targets = new ArrayList<>();
        synchronized (records) {
            String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
            for (Record record : records) {
                if (record.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") < 0) {
                    continue;
                }
                // A receiver registered with several matching filters gets the broadcast once.
                boolean listed = false;
                for (Record target : targets) {
                    listed |= target.receiver == record.receiver;
                }
                if (!listed) {
                    targets.add(record);
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Record target : targets) {
                    boolean dead;
                    synchronized (records) {
                        dead = target.dead;
                    }
                    if (!dead) {
                        target.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
