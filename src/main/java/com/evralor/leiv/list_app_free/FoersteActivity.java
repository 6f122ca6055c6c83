/*
 * Asks the system for both storage permissions in one request when the app lacks the write
 * permission. The answer goes to the calling activity's permission callback, not to this class.
 */
package com.evralor.leiv.list_app_free;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * The app's first screen. Here it holds only the storage permission check that the add screen
 * calls before it reads pictures from the gallery's file paths.
 */
public class FoersteActivity extends AppCompatActivity {

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * The two permissions are requested together; the test expects read at index 0 and write at
     * index 1.
     */
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Asks for the storage permissions unless the app already holds them.
     */
    public static void verifyStoragePermissions(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only the write permission is checked, so holding read alone still leads to a request for
        // both.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }
}
