/*
 * Static permission checks: whether a permission-request callback granted everything, whether this
 * app holds a given permission, and which permissions an installed package declares. None of them
 * requests anything; they only read results or package data.
 */
package com.norvavel.nakajima.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PermissionUtils {

    private PermissionUtils() {
    }

    /**
     * An empty result means the request was cancelled, so it counts as not granted.
     */
    public static boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // Reached only when no entry was denied, so the length decides: {GRANTED} gives true, {}
        // gives false.
        return grantResults.length > 0;
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The permissions that the package asks for; empty when it is not installed or asks for none.
     */
    public static List<String> getRequestedPermissions(PackageManager packageManager, String packageName) {
        try {
            // Without GET_PERMISSIONS, requestedPermissions is left null and the method would
            // report nothing.
            PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                return Arrays.asList(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // Not installed.
        }
        return Collections.emptyList();
    }
}
