package com.renrolio.optclproject.Activity.utils;

import android.os.Environment;

/**
 * Folders of the app on the external storage, inside what the FileProvider's paths cover.
 */
public class StoragePaths {
    /** The app's own folder; MainActivity creates it. */
    public static final String APP_DIR =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/OPTCL";
    /** Where the node form writes each photo before the camera fills it. */
    public static final String OPTCL_DIR = APP_DIR + "/NodePhotos";
}
