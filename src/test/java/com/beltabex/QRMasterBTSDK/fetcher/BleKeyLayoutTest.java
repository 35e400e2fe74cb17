package com.beltabex.QRMasterBTSDK.fetcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.beltabex.QRMasterBTSDK.R;
import com.beltabex.QRMasterBTSDK.bluetooth.lock.BeltabexBleLockErrorCode;
import com.beltabex.QRMasterBTSDK.view.ble.BallView;
import com.beltabex.QRMasterBTSDK.view.ble.BleOpenDoorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleKeyLayoutTest {

    @Test
    public void keyLayoutInflatesWithItsViews() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        View view = LayoutInflater.from(activity).inflate(R.layout.fragment_ble_key, null, false);

        assertTrue(view.findViewById(R.id.ble_open_door_view) instanceof BleOpenDoorView);
        assertTrue(view.findViewById(R.id.iv_ble_open_door_icon) instanceof BallView);
        int[] textIds = {R.id.tv_ble_key_room, R.id.tv_ble_key_company, R.id.tv_ble_key_startDate,
                R.id.tv_ble_key_startTime, R.id.tv_ble_key_endDate, R.id.tv_ble_key_endTime};
        for (int id : textIds) {
            assertTrue(view.findViewById(id) instanceof TextView);
        }
        assertEquals("房号不正确", BeltabexBleLockErrorCode.getErrorStr(activity, BeltabexBleLockErrorCode.ROOM_NUMBER_ERROR));
    }
}
