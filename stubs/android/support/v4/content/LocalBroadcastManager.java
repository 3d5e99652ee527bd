// Stand-in for the support library's LocalBroadcastManager, which no registry serves at this age.
// It hands an intent to every registered receiver whose filter matches it, in this process,
// posted to the main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context context;
    private final List<Registration> registrations = new CopyOnWriteArrayList<Registration>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    // One instance for the application, as a process has one.
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        // A different application context replaces the instance and drops its registrations,
        // unlike the support library, which keeps its first instance for the whole process.
        if (instance == null || instance.context != application) {
            instance = new LocalBroadcastManager(application);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(new Registration(receiver, filter));
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        for (Registration registration : registrations) {
            if (registration.receiver == receiver) {
                registrations.remove(registration);
            }
        }
    }

    public boolean sendBroadcast(final Intent intent) {
        Handler handler = new Handler(Looper.getMainLooper());
        boolean matched = false;
        for (final Registration registration : registrations) {
            if (registration.filter.match(intent.getAction(), intent.resolveTypeIfNeeded(context.getContentResolver()),
                    intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                matched = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A receiver unregistered since the send gets nothing.
                        if (registrations.contains(registration)) {
                            registration.receiver.onReceive(context, intent);
                        }
                    }
                });
            }
        }
        return matched;
    }

    private static class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }
}
