/*
 * Provides a base for tests that brings up AudioCacheService under Robolectric and records the
 * local broadcasts that it and the services it starts send. Before each test, startService builds
 * the service with the START action. It then registers one receiver for the AudioCache,
 * AudioCacheSaver and FileDownloader broadcast actions, and that receiver fills the shared
 * broadcasts list. Tests send further intents through command and then call await. await idles the
 * main looper, takes the first matching broadcast, and otherwise builds any services started
 * meanwhile before its next turn.
 */
package com.syvavio.blackpink_all_wallpaper_songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts AudioCacheService as Android does, and plays the host's part: it starts each service
 * that the code asks for and collects the local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    static final String PACKAGE = "com.syvavio.blackpink_all_wallpaper_songs.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<Intent>();
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;

    @Before
    public void startService() {
        // startCommand(0, 1) passes flags 0 and start id 1; command passes start id 2 for every
        // later intent.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(PACKAGE + "AudioCache.action.START"))
                .create().startCommand(0, 1);
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "SAVED", "LOADED", "ERROR", "DELETED", "DOWNLOADING",
                "DOWNLOADED", "ALREADY_IN_CACHE"}) {
            filter.addAction(PACKAGE + "AudioCache.broadcast." + name);
        }
        filter.addAction(PACKAGE + "AudioCacheSaver.broadcast.SAVED");
        filter.addAction(PACKAGE + "FileDownloader.broadcast.ERROR");
        // An intent matches only if all its categories are in the filter, so adding
        // CATEGORY_DEFAULT admits broadcasts that carry it as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    void command(Intent intent) {
        // withIntent reuses the same controller, so each intent reaches the one service instance
        // built in startService.
        controller.withIntent(intent).startCommand(0, 2);
    }

    void runStartedServices() {
        // Each recorded service start is taken off the shadow's queue, so it is built once; starts
        // made by the services built here are picked up by the same loop.
        for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
            try {
                // Each started service gets a new instance that is created and given its intent
                // once, with start id 1, and is never destroyed.
                Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next)
                        .create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the broadcast named, such as "AudioCache.broadcast.SAVED", and takes it. */
    Intent await(String name) throws InterruptedException {
        // The clock stands still under Robolectric, so the wait is counted in turns.
        for (int turn = 0; turn < 2000; turn++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(PACKAGE + name)) {
                    // Returning right after the removal keeps the for-each from going on over the
                    // changed list; a later await for the same name finds the next such broadcast.
                    broadcasts.remove(intent);
                    return intent;
                }
            }
            runStartedServices();
            // The sleep lets work on other threads go on between turns; 2000 turns of at least 5
            // ms each bound the wait at ten seconds or more of real time.
            Thread.sleep(5);
        }
        throw new AssertionError("no broadcast " + name);
    }
}
