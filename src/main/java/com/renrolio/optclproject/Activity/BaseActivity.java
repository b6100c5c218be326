/*
 * Subclasses Application so one shared object exists for the whole process. onCreate stores it in
 * the static instance field and calls initRemoteConfig. Callers then reach it through getInstance
 * to queue requests. getRequestQueue creates the request queue the first time it is asked for and
 * returns the same queue afterwards. addToRequestQueue tags each request with TAG before adding
 * it, so every request sent this way carries the same tag.
 */
package com.renrolio.optclproject.Activity;

import android.app.Application;
import android.location.Location;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class BaseActivity  extends Application{
    public static final String TAG = BaseActivity.class
            .getSimpleName();

    private RequestQueue requestQueue;

    /**
     * Stays null until onCreate runs, so getInstance returns null if called before the Application
     * is created.
     */
    static BaseActivity instance;
    public static Location lastLocation;

    public static synchronized BaseActivity getInstance(){
        return instance;
    }

    private FirebaseRemoteConfig remoteConfig ;

    private void initRemoteConfig(){
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        long cacheExpiration = 3600; // 1 hour in seconds.
        // Remote Config 21.5.0 has no developer mode, so the expiration stays at 3600.

        // The fetch uses the expiration in seconds chosen above, and the listener acts only when
        // task.isSuccessful() is true.
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Activate the fetched config values.
                            remoteConfig.activate();
                        }
                    }
                });
    }

    public RequestQueue getRequestQueue() {
        // Lazy creation: the first caller builds the queue from the application context, and later
        // callers get that same object.
        if (requestQueue ==null){
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }
    public <T> void addToRequestQueue(Request<T> req){
        // Every queued request gets the class's simple name as its tag, so all requests sent
        // through this method share one tag.
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Robolectric and the start command run no manifest provider before this, so Firebase is
        // set up here; on a device this returns the app the provider made.
        FirebaseApp.initializeApp(this);
        // The instance is published before initRemoteConfig runs, so any code that
        // initRemoteConfig triggers can already reach getInstance.
        instance = this;
        this.initRemoteConfig();
    }
}
