/*
 * Checks the key screen's views under Robolectric. The key layout must inflate with its custom
 * views and text fields. The open-door view must swap its icon for a custom view. A rounding
 * transform must cut corners by its own radius.
 */
package com.beltabex.QRMasterBTSDK.fetcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.beltabex.QRMasterBTSDK.R;
import com.beltabex.QRMasterBTSDK.bluetooth.lock.BeltabexBleLockErrorCode;
import com.beltabex.QRMasterBTSDK.view.GlideRoundTransform;
import com.beltabex.QRMasterBTSDK.view.ble.BallView;
import com.beltabex.QRMasterBTSDK.view.ble.BleOpenDoorView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
        // The error code must also resolve to the module's room-number text in the default locale.
        assertEquals("房号不正确", BeltabexBleLockErrorCode.getErrorStr(activity, BeltabexBleLockErrorCode.ROOM_NUMBER_ERROR));
    }

    @Test
    public void doorViewShowsOneIconWhileDetached() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BleOpenDoorView door = new BleOpenDoorView(activity);
        View custom = new View(activity);
        // Status 1 gives a drawable for the built-in icon, while status 2 brings its own view;
        // putStatus returns the door view, so the calls chain.
        door.putStatus(1, new BleOpenDoorView.Status(R.drawable.ic_connect_fail_circle, R.string.hint_ble_error_tips))
                .putStatus(2, new BleOpenDoorView.Status(custom, R.string.hint_room_no_key));
        door.switchTo(1);
        door.switchTo(2);

        // After switching from status 1 to status 2, the built-in icon is hidden and the custom
        // view is shown, even though the door view is attached to no window.
        assertEquals(View.GONE, door.findViewById(R.id.iv_ble_open_door_icon).getVisibility());
        assertEquals(View.VISIBLE, custom.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundTransformKeepsItsOwnRadius() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GlideRoundTransform eight = new GlideRoundTransform(8);
        // A second transform with radius 0 is made before the first one is used, so the corner
        // check shows the first still rounds by 8.
        new GlideRoundTransform(0);
        Bitmap square = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);

        Bitmap rounded = eight.transform(activity, BitmapResource.obtain(square, Glide.get(activity).getBitmapPool()), 16, 16).get();
        // With radius 8 on a 16 by 16 red square, pixel (0, 0) falls outside the rounded shape and
        // stays fully transparent.
        assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
    }
}
