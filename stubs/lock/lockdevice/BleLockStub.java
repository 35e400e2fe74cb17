/*
 * Stand-in for a door lock, which is a device and not rebuilt here: it plays the lock on
 * Robolectric's Bluetooth shadows, for the tests. It answers an LE scan under its MAC, accepts the
 * GATT connection and offers a service with characteristic Config.UUID_BELTABEX and its 0x2902
 * descriptor, collects and checks the host frames written to it (BeltabexBleLockConstant.HOST),
 * and once a card's last frame has come answers one lock frame (BeltabexBleLockConstant.BLE) as a
 * notification: success with the door open and its battery for a card that the lock-service
 * stand-in issued for this lock's room, else failure with the room-number error code (6). The
 * card's last frame sent again is answered again. A test may have it hide its service from
 * discovery, or spoil the checksum of its next answer.
 */
package lockdevice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.beltabex.QRMasterBTSDK.Config;
import com.beltabex.QRMasterBTSDK.bluetooth.CrcUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class BleLockStub {
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int ROOM_NUMBER_ERROR = 6;

    private final String mac;
    private final String room;
    private final int battery;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device;
    private volatile boolean inRange;
    private volatile boolean hidesService;
    private volatile boolean garblesNextReply;

    /**
     * A lock under the MAC (colon form) for the room as the lock-service stand-in names it, e.g.
     * "C001/B01/03/301", with its battery in percent.
     */
    public BleLockStub(String mac, String room, int battery) {
        this.mac = mac;
        this.room = room;
        this.battery = battery;
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * Comes into range: answers every LE scan that runs, until goAway.
     */
    public void comeIntoRange() {
        inRange = true;
        Thread advertiser = new Thread(() -> {
            while (inRange) {
                try {
                    for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                        scan.onLeScan(device, -60, new byte[0]);
                    }
                } catch (ConcurrentModificationException e) {
                    // the scanner changed its callbacks meanwhile: answer at the next round
                }
                pause(20);
            }
        }, "lock " + mac);
        advertiser.setDaemon(true);
        advertiser.start();
    }

    public void goAway() {
        inRange = false;
    }

    public void hideService() {
        hidesService = true;
    }

    public void garbleNextReply() {
        garblesNextReply = true;
    }

    private void accept(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(Config.UUID_BELTABEX),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(NOTIFY_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);

        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        if (!hidesService) {
            shadowGatt.addDiscoverableService(service);
        }
        shadowGatt.allowCharacteristicNotification(characteristic);
        shadowGatt.setGattCallback(new LockSide(shadowGatt.getGattCallback()));
        later(() -> shadowGatt.notifyConnection(mac));
    }

    /**
     * Passes the host's callbacks on, and reads what the host writes to the characteristic.
     */
    private class LockSide extends BluetoothGattCallback {
        private final BluetoothGattCallback host;
        private final ByteArrayOutputStream card = new ByteArrayOutputStream();
        private int nextFrame = 1;
        private byte[] lastFrame;
        private byte[] lastReply;

        LockSide(BluetoothGattCallback host) {
            this.host = host;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState != BluetoothProfile.STATE_CONNECTED) {
                card.reset();
                nextFrame = 1;
            }
            host.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            host.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            host.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            host.onCharacteristicWrite(gatt, characteristic, status);
            byte[] frame = characteristic.getValue().clone();
            if (nextFrame == 1 && Arrays.equals(frame, lastFrame)) {
                answer(gatt, characteristic, lastReply);
                return;
            }
            if (!isHostFrame(frame, nextFrame)) {
                card.reset();
                nextFrame = 1;
                return;
            }
            card.write(frame, 5, frame[4]);
            if (nextFrame++ < frame[2]) {
                return;
            }
            boolean forThisRoom = new String(card.toByteArray(), StandardCharsets.UTF_8).startsWith(room + "/");
            card.reset();
            nextFrame = 1;
            lastFrame = frame;
            lastReply = forThisRoom ? lockFrame(0x8e, battery, 0) : lockFrame(0x0f, 0, ROOM_NUMBER_ERROR);
            byte[] reply = lastReply.clone();
            if (garblesNextReply) {
                garblesNextReply = false;
                reply[reply.length - 1] ^= 1;
            }
            answer(gatt, characteristic, reply);
        }

        private void answer(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] reply) {
            later(() -> {
                characteristic.setValue(reply);
                host.onCharacteristicChanged(gatt, characteristic);
            });
        }
    }

    /**
     * FA AF, count, number (the one expected), length, data, XOR of all before it.
     */
    private static boolean isHostFrame(byte[] frame, int expectedNumber) {
        return frame.length >= 6 && frame[0] == (byte) 0xfa && frame[1] == (byte) 0xaf
                && frame[3] == expectedNumber && frame[3] <= frame[2]
                && frame[4] == frame.length - 6 && frame[frame.length - 1] == CrcUtils.calculateXorSum(frame, frame.length - 1);
    }

    /**
     * AB BA, count 1, number 1, type A0, length 4, data B1 status battery error, XOR.
     */
    public static byte[] lockFrame(int status, int battery, int errorCode) {
        byte[] frame = {(byte) 0xab, (byte) 0xba, 1, 1, (byte) 0xa0, 4, (byte) 0xb1, (byte) status, (byte) battery, (byte) errorCode, 0};
        frame[frame.length - 1] = CrcUtils.calculateXorSum(frame, frame.length - 1);
        return frame;
    }

    /**
     * A device answers on its own time, not inside the host's call.
     */
    private static void later(Runnable action) {
        Thread thread = new Thread(() -> {
            pause(20);
            action.run();
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
