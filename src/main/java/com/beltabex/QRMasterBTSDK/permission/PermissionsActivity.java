/*
 * Shows an empty screen that asks the user for runtime permissions and reports one
 * granted-or-denied result through a static RxJava subject. start() launches the activity with the
 * permission names as an extra and returns an Observable that takes the first result. onCreate
 * checks the permissions and requests only those still lacking. The result callback, or a missing
 * extra, emits GRANTED or DENIED and then closes the activity.
 */
package com.beltabex.QRMasterBTSDK.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.beltabex.QRMasterBTSDK.R;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class PermissionsActivity extends AppCompatActivity {

    /**
     * Static and shared by every launch; PublishSubject does not replay, so only subscribers
     * present when the activity emits receive the result.
     */
    private static PublishSubject<PermissionResult> resultSubject = PublishSubject.create();

    /**
     * The activity is started at call time, not on subscription; take(1) completes the stream
     * after the first result.
     */
    public static Observable<Boolean> start(Activity context, String... permissions) {
        Intent intent = new Intent(context, PermissionsActivity.class);
        intent.putExtra("example.permission.extra_permission", permissions);
        context.startActivity(intent);

        return resultSubject.ofType(PermissionResult.class).take(1).map(new Func1<PermissionResult, Boolean>() {
            @Override
            public Boolean call(PermissionResult result) {
                return result.granted;
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Called before super.onCreate so the entry transition uses the none animation.
        overridePendingTransition(R.anim.none, R.anim.none);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.empty);

        String[] permissions = getRequestedPermissions();
        // A launch without the permissions extra is reported as denied instead of crashing.
        if (permissions == null) {
            notifyDenied();
            return;
        }

        checkAndRequest();
    }

    private void checkAndRequest() {
        String[] permissions = getRequestedPermissions();

        if (PermissionsChecker.lacksPermissions(this, permissions)) {
            // Only the permissions still denied are requested, so the system dialog skips ones
            // already held.
            requestLackingPermissions(PermissionsChecker.getLacksPermissions(this, permissions));
        } else {
            notifyGranted();
        }
    }


    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.none, R.anim.none);
    }

    /**
     * Back is ignored so the screen cannot close without emitting a result.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    private String[] getRequestedPermissions() {
        return getIntent().getStringArrayExtra("example.permission.extra_permission");
    }

    private void requestLackingPermissions(String... permissions) {
        // Request code 0 is the value onRequestPermissionsResult checks for.
        ActivityCompat.requestPermissions(this, permissions, 0);
    }

    private void notifyGranted() {
        resultSubject.onNext(PermissionResult.GRANTED);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array counts as all granted, because allGranted's loop never runs.
        if (requestCode == 0 && allGranted(grantResults)) {
            notifyGranted();
        } else {
            notifyDenied();
        }
    }

    private void notifyDenied() {
        resultSubject.onNext(PermissionResult.DENIED);
        finish();
    }

    private boolean allGranted(@NonNull int[] grantResults) {
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only two shared instances exist, GRANTED and DENIED; map in start() reads their flag.
     */
    private static class PermissionResult {

        public static final PermissionResult GRANTED = new PermissionResult(true);
        public static final PermissionResult DENIED = new PermissionResult(false);

        private boolean granted = false;

        public PermissionResult(boolean granted) {
            this.granted = granted;
        }
    }
}
