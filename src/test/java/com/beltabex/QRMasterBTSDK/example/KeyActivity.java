package com.beltabex.QRMasterBTSDK.example;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.beltabex.QRMasterBTSDK.bluetooth.lock.BeltabexBleLockErrorCode;
import com.beltabex.QRMasterBTSDK.fetcher.KeyFetcher;
import com.beltabex.QRMasterBTSDK.fetcher.listener.IOpenDoorListener;
import com.beltabex.QRMasterBTSDK.fetcher.listener.KeyFetcherListener;

/**
 * The caller's side, as the README shows it: fetch a room's key, show it, and hear how the door
 * opened. The account and room are those of the lock-service stand-in's data.
 */
public class KeyActivity extends FragmentActivity implements KeyFetcherListener, IOpenDoorListener {
    public KeyFetcher keyFetcher;
    /**
     * volatile: the SDK's callbacks set it, and the test thread polls it in await.
     */
    public volatile String outcome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The account and token are those of StubServer.ACCOUNT and TOKEN.
        keyFetcher = new KeyFetcher(this, "AC0001", "7fb4706c96d9f177", this);
        keyFetcher.setOpenDoorListener(this);
        // Paired with onDestroy, so the fetcher's lifecycle follows this activity's.
        keyFetcher.onCreate(this);
        // Community C001, building B01, floor 03 and room 301 are the room that
        // keyFragmentOpensTheDoorAndReportsByRoom creates a card for.
        keyFetcher.getCardByRoom("C001", "B01", "03", "301",
                "2026-12-13 14:00", "2026-12-15 12:00", "86", "13800000000");
    }

    @Override
    protected void onDestroy() {
        keyFetcher.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onSuccess(Fragment fragment) {
        // null: the room shows no key, and the door opens at once
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onError(String msg, int code) {
        outcome = code + " " + msg;
    }

    @Override
    public void onOpenDoorSuccess(String message) {
        outcome = message;
    }

    @Override
    public void onOpenDoorFailure(int code) {
        // The code is turned into text on this activity, so outcome holds text on success and on
        // failure.
        outcome = BeltabexBleLockErrorCode.getErrorStr(this, code);
    }
}
