package com.renrolio.optclproject.Activity.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Runs while the app is in use and sends the "INTENT_FILTER" broadcast once a minute. The home
 * screen's receiver then reruns its offline check, so what the screens queued offline is uploaded
 * once the network is back, without the sync menu.
 */
public class BackgroundService extends Service {

    public static final String ACTION_SYNC = "INTENT_FILTER";
    static final long INTERVAL_MILLIS = 60 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable syncTick = new Runnable() {
        @Override
        public void run() {
            sendBroadcast(new Intent(ACTION_SYNC));
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The home screen checks its queues when it is created, so the first broadcast waits one
        // interval.
        handler.postDelayed(syncTick, INTERVAL_MILLIS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(syncTick);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
