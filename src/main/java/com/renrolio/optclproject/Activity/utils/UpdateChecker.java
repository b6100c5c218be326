package com.renrolio.optclproject.Activity.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Tells whether the app must be updated, from the Remote Config values that BaseActivity fetches
 * and activates: when an update is required and the current version there is not this app's
 * versionName, the listener gets the URL to update from. Without those values nothing happens.
 */
public class UpdateChecker {

    public static final String KEY_UPDATE_REQUIRED = "force_update_required";
    public static final String KEY_CURRENT_VERSION = "force_update_current_version";
    public static final String KEY_UPDATE_URL = "force_update_store_url";

    public interface OnUpdateNeededListener {
        void onNewVersionAvailable(String url);
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private OnUpdateNeededListener onUpdateNeededListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder onUpdateNeeded(OnUpdateNeededListener onUpdateNeededListener) {
            this.onUpdateNeededListener = onUpdateNeededListener;
            return this;
        }

        public void check() {
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            if (!remoteConfig.getBoolean(KEY_UPDATE_REQUIRED)) {
                return;
            }
            String currentVersion = remoteConfig.getString(KEY_CURRENT_VERSION);
            String appVersion = getAppVersion();
            if (!currentVersion.isEmpty() && !currentVersion.equals(appVersion)
                    && onUpdateNeededListener != null) {
                onUpdateNeededListener.onNewVersionAvailable(remoteConfig.getString(KEY_UPDATE_URL));
            }
        }

        private String getAppVersion() {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return "";
            }
        }
    }
}
