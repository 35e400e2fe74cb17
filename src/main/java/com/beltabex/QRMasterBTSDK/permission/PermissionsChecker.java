/*
 * Checks runtime permissions and, when any are missing, hands the request to PermissionsActivity.
 * lacksPermissions and getLacksPermissions both apply the same per-permission test through
 * ContextCompat. checkPermissions returns an Observable<Boolean>, delivered on the Android main
 * thread.
 */
package com.beltabex.QRMasterBTSDK.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PermissionsChecker {

    /**
     * Returns true as soon as one permission is denied; an empty list returns false.
     */
    public static boolean lacksPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (isPermissionLacking(context, permission)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps input order and any duplicates; returns an empty array when nothing is lacking.
     */
    public static String[] getLacksPermissions(Context context, String... permissions) {
        List<String> resultPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (isPermissionLacking(context, permission)) {
                resultPermissions.add(permission);
            }
        }

        return resultPermissions.toArray(new String[resultPermissions.size()]);
    }

    private static boolean isPermissionLacking(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
    }


    public static Observable<Boolean> checkPermissions(Activity context, String... permissions) {
        // When everything is already granted, it emits true at once without launching the
        // activity.
        if (!PermissionsChecker.lacksPermissions(context, permissions)) {
            return Observable.just(true).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }

        // The activity launch happens here, on the calling thread; subscribeOn only affects
        // subscription.
        return PermissionsActivity.start(context, permissions)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
