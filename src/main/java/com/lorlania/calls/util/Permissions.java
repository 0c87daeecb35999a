/*
 * Reports whether runtime permissions are granted, treating permissions that do not exist on older
 * API levels as granted. Nothing here requests a permission.
 */
package com.lorlania.calls.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Runtime-permission state checks.
 */
public final class Permissions {

    private Permissions() {
        // Utility class; not instantiable.
    }

    public static boolean hasMicrophone(Context context) {
        // RECORD_AUDIO has no version gate, so it is checked on every API level.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * {@code POST_NOTIFICATIONS} only exists from API 33. Below that,
     * notifications are always allowed.
     */
    public static boolean hasNotifications(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * {@code BLUETOOTH_CONNECT} only exists from API 31. Below that, no
     * runtime grant is needed.
     */
    public static boolean hasBluetoothConnect(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }
}
