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

import c.a.a.n;
import c.a.a.o;
import c.b.a.a.g.e;
import c.b.b.e.a_2;
import c.b.b.e.f;

public class BaseActivity  extends Application{
    public static final String TAG = BaseActivity.class
            .getSimpleName();

    private o requestQueue;

    /**
     * Stays null until onCreate runs, so getInstance returns null if called before the Application
     * is created.
     */
    static BaseActivity instance;
    public static Location lastLocation;

    public static synchronized BaseActivity getInstance(){
        return instance;
    }

    private c.b.b.e.a_2 remoteConfig ;

    private void initRemoteConfig(){
        remoteConfig = c.b.b.e.a_2.c();
        f configSettings = new f.a_2()
                .a(false)
                .a();
        remoteConfig.a(configSettings);
        long cacheExpiration = 3600; // 1 hour in seconds.
        // If your app is using developer mode, cacheExpiration is set to 0.

        if (remoteConfig.b().a().a()) {
            cacheExpiration = 0;
        }
        // The fetch uses the expiration in seconds chosen above, either 3600 or 0, and the
        // listener acts only when task.d() is true.
        remoteConfig.a(cacheExpiration)
                .a(new c.b.a.a.g.a_2<Void>() {
                    @Override
                    public void a(e<Void> task) {
                        if (task.d()) {
                            // Activate the fetched config values.
                            remoteConfig.a();
                        }
                    }
                });
    }

    public o getRequestQueue() {
        // Lazy creation: the first caller builds the queue from the application context, and later
        // callers get that same object.
        if (requestQueue ==null){
            requestQueue = c.a.a.w.o.a(getApplicationContext());
        }
        return requestQueue;
    }
    public <T> void addToRequestQueue(n<T> req){
        // Every queued request gets the class's simple name as its tag, so all requests sent
        // through this method share one tag.
        req.b(TAG);
        getRequestQueue().a(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is published before initRemoteConfig runs, so any code that
        // initRemoteConfig triggers can already reach getInstance.
        instance = this;
        this.initRemoteConfig();
    }
}
