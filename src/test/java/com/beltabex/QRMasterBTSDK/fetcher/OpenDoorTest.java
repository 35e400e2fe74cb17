/*
 * Runs the open-door path end to end against the stub lock service and simulated BLE locks under
 * Robolectric. A key is created on the server, fetched through KeyFetcher and opened at a lock in
 * range, and the test then waits for the open record on the server. Other tests cover the
 * scanner's own timeouts, Bluetooth switched off and on mid-scan, the location permission prompt,
 * and decrypting an encrypted record string. Outcome turns each result into a string, and setUp
 * clears the static BLE client state so nothing carries over from earlier tests.
 */
package com.beltabex.QRMasterBTSDK.fetcher;

import static com.beltabex.QRMasterBTSDK.StubServer.ACCOUNT;
import static com.beltabex.QRMasterBTSDK.StubServer.COMMUNITY;
import static com.beltabex.QRMasterBTSDK.StubServer.TOKEN;
import static com.beltabex.QRMasterBTSDK.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;

import com.beltabex.QRMasterBTSDK.R;
import com.beltabex.QRMasterBTSDK.StubServer;
import com.beltabex.QRMasterBTSDK.ble.BleClient;
import com.beltabex.QRMasterBTSDK.ble.config.BleMacScanHandle;
import com.beltabex.QRMasterBTSDK.ble.exception.BleNoFindException;
import com.beltabex.QRMasterBTSDK.ble.manage.BleScanner;
import com.beltabex.QRMasterBTSDK.exception.BleStrException;
import com.beltabex.QRMasterBTSDK.example.KeyActivity;
import com.beltabex.QRMasterBTSDK.fetcher.listener.IOpenDoorListener;
import com.beltabex.QRMasterBTSDK.fetcher.listener.KeyFetcherListener;
import com.beltabex.QRMasterBTSDK.permission.PermissionsActivity;
import com.beltabex.QRMasterBTSDK.utils.RSAUtils;
import com.beltabex.QRMasterBTSDK.utils.SecurityUtils;
import com.beltabex.QRMasterBTSDK.view.ble.BleOpenDoorView;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.crypto.Cipher;

import lockdevice.BleLockStub;
import lockservice.LockServiceStub;
import rx.observers.TestSubscriber;
import rx.subjects.PublishSubject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OpenDoorTest {
    static final String LOCK_301 = "A1:B2:C3:D4:E5:01";
    static final String LOCK_502 = "A1:B2:C3:D4:E5:02";
    /**
     * Written as community/building/floor/room, and both rooms share StubServer's community C001
     * and building B01.
     */
    static final String ROOM_301 = "C001/B01/03/301";
    static final String ROOM_502 = "C001/B01/05/502";

    /** What the SDK told the app: "opened", or the failure code. */
    static class Outcome implements KeyFetcherListener, IOpenDoorListener {
        /**
         * Volatile, because SDK callbacks set it off the test thread while await polls it.
         */
        volatile String last;

        @Override public void onSuccess(Fragment fragment) { }
        /**
         * Server errors read "error " plus the code, and open failures read the bare code such as
         * "-4", so the two cannot be confused.
         */
        @Override public void onError(String msg, int code) { last = "error " + code; }
        @Override public void onOpenDoorSuccess(String message) { last = "opened"; }
        @Override public void onOpenDoorFailure(int code) { last = String.valueOf(code); }

        /**
         * Waits for a result, then clears it, so the next call waits for a new result instead of
         * reading this one again.
         */
        String await() throws InterruptedException {
            StubServer.await(() -> last != null);
            String outcome = last;
            last = null;
            return outcome;
        }
    }

    private Application app;
    private FragmentActivity activity;
    private final Outcome outcome = new Outcome();

    @Before
    public void setUp() throws Exception {
        // Starting the server first points the SDK at it before any network client is built.
        StubServer.get();
        // A fresh phone for each test: BleClient keeps the adapter and connectors of the last one.
        for (String field : new String[]{"appContext", "bluetoothManager", "bluetoothAdapter", "scanner"}) {
            ReflectionHelpers.setStaticField(BleClient.class, field, null);
        }
        ReflectionHelpers.<Map<?, ?>>getStaticField(BleClient.class, "connectors").clear();
        app = RuntimeEnvironment.getApplication();
        // Each test starts with BLE supported, the adapter on and coarse location granted; the
        // Bluetooth and permission tests take these away themselves.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Outcome serves as both key listener and open-door listener; it ignores the fragment, so only
     * open results and errors set it.
     */
    private KeyFetcher fetchAtOnce(String cardNo) {
        KeyFetcher fetcher = new KeyFetcher(activity, ACCOUNT, TOKEN, outcome);
        fetcher.setOpenDoorListener(outcome);
        fetcher.getCardByCardNo(COMMUNITY, cardNo, "86", "13800000000");
        return fetcher;
    }

    /**
     * Polls the server's kept records for one with the given path whose key field, type and charge
     * all match. Type is "1" for an open door and "0" for a failure.
     */
    private static void awaitRecord(String path, String key, String value, String type, String charge) throws Exception {
        LockServiceStub server = StubServer.get();
        await(() -> server.records().stream().anyMatch(record -> record.get("path").equals(path)
                && value.equals(record.get(key)) && type.equals(record.get("type")) && charge.equals(record.get("charge"))));
    }

    @Test
    public void keyFragmentOpensTheDoorAndReportsByRoom() throws Exception {
        ServerJobsTest.createCard("03", "301");
        BleLockStub lock = new BleLockStub(LOCK_301, ROOM_301, 77);
        KeyActivity keyActivity = Robolectric.buildActivity(KeyActivity.class).setup().get();

        // the fragment starts the open, with no lock in range yet
        await(() -> keyActivity.outcome != null);
        BleOpenDoorView door = keyActivity.findViewById(R.id.ble_open_door_view);
        // With no lock in range, the first open fails with the Bluetooth error hint and leaves the
        // door view in status -4.
        assertEquals(app.getString(R.string.hint_ble_error_tips), keyActivity.outcome);
        assertEquals(-4, door.getStatus());

        // Once the lock is in range, a click on the door view retries the open. Success sets
        // status 3, and the server gets a by-room record with charge 77, the lock's battery.
        lock.comeIntoRange();
        keyActivity.outcome = null;
        door.performClick();
        await(() -> keyActivity.outcome != null);
        assertEquals(app.getString(R.string.hint_success), keyActivity.outcome);
        assertEquals(3, door.getStatus());
        awaitRecord("doorRecordByRoom", "roomNo", "301", "1", "77");
        lock.goAway();
    }

    /**
     * Opens room 502's card at once, at a lock in range that belongs to the given room and is set
     * up as given, and answers the card number once the exchange's sending thread has ended.
     */
    private String openAtOnceAt(String lockRoom, Consumer<BleLockStub> setUp, String expectedOutcome) throws Exception {
        String cardNo = ServerJobsTest.createCard("05", "502");
        BleLockStub lock = new BleLockStub(LOCK_502, lockRoom, 64);
        setUp.accept(lock);
        lock.comeIntoRange();
        fetchAtOnce(cardNo).setBleScanTimeout(2000);
        assertEquals(expectedOutcome, outcome.await());
        lock.goAway();
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("BleDataTransformer")));
        return cardNo;
    }

    @Test
    public void keyWithoutFragmentOpensAtOnceAndReportsByCardNo() throws Exception {
        // A successful open is kept by card number with type "1" and charge 64, the battery given
        // to the lock.
        awaitRecord("doorRecord", "cardNo", openAtOnceAt(ROOM_502, lock -> { }, "opened"), "1", "64");
    }

    @Test
    public void lockRefusesCardOfAnotherRoom() throws Exception {
        // The lock set up for room 301 refuses room 502's card with code 6. The record then has
        // type "0" and charge "0", not the lock's 64.
        awaitRecord("doorRecord", "cardNo", openAtOnceAt(ROOM_301, lock -> { }, "6"), "0", "0");
    }

    @Test
    public void spoiledAnswerIsAskedForAgain() throws Exception {
        // The lock spoils its next reply, yet the open still succeeds because that reply is asked
        // for again.
        openAtOnceAt(ROOM_502, BleLockStub::garbleNextReply, "opened");
    }

    @Test
    public void lockWhoseServiceIsNeverFoundFailsTheOpen() throws Exception {
        // With the service hidden, the open ends with -4, the same code as when no lock is found
        // at all.
        openAtOnceAt(ROOM_502, BleLockStub::hideService, "-4");
    }

    @Test
    public void noLockInRangeEndsTheScan() throws Exception {
        String cardNo = ServerJobsTest.createCard("05", "502");
        KeyFetcher fetcher = new KeyFetcher(activity, ACCOUNT, TOKEN, outcome);
        fetcher.setOpenDoorListener(outcome);
        // It is set before the fetch, and with no lock brought into range, the 500 ms scan timeout
        // is the only thing that can end this open.
        fetcher.setBleScanTimeout(500);
        fetcher.getCardByCardNo(COMMUNITY, cardNo, "86", "13800000000");
        assertEquals("-4", outcome.await());
        // After the failure, the scan callback is also removed from the adapter, so the scan does
        // not keep running.
        await(() -> shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void eachScanWaitsItsOwnTime() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BleScanner scanner = new BleScanner(app, adapter);
        // Driving the scanner's own looper by hand makes the scan times exact.
        ShadowLooper scanLooper = shadowOf(ReflectionHelpers.<Handler>getField(scanner, "handler").getLooper());
        TestSubscriber<BluetoothDevice> first = new TestSubscriber<>();
        TestSubscriber<BluetoothDevice> second = new TestSubscriber<>();
        // The first scan runs 1000 ms from time 0, so it ends at 1000 ms; the second starts at 500
        // ms and should end at 1500 ms.
        scanner.startScan(1000, new BleMacScanHandle(LOCK_301), first);
        scanLooper.idleFor(Duration.ofMillis(500));
        scanner.startScan(1000, new BleMacScanHandle(LOCK_502), second);
        scanLooper.idle();
        // Iterates over a copy, because the matched scan ends and can drop its callback from the
        // list during the loop.
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            // LOCK_301 matches only the first scan; the second scan, which looks for LOCK_502,
            // ignores it.
            scan.onLeScan(adapter.getRemoteDevice(LOCK_301), -60, new byte[0]);
        }
        first.assertValueCount(1);
        first.assertCompleted();

        // At 1200 ms the first scan's time has passed, yet the second scan has not ended, because
        // it keeps its own timer.
        scanLooper.idleFor(Duration.ofMillis(700));
        second.assertNoTerminalEvent();
        scanLooper.idleFor(Duration.ofMillis(400));
        // At 1600 ms, past the second scan's 1500 ms, it fails with BleNoFindException.
        second.assertError(BleNoFindException.class);
    }

    @Test
    public void bluetoothOffAbortsAndOnRetries() throws Exception {
        String cardNo = ServerJobsTest.createCard("05", "502");
        KeyFetcher fetcher = fetchAtOnce(cardNo);
        // Ties the fetcher to the activity, so it hears the Bluetooth state changes delivered
        // below.
        fetcher.onCreate(activity);
        // Waits until the scan is under way, so the switch-off lands mid-scan.
        await(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        BluetoothAdapter.getDefaultAdapter().disable();
        deliverStateChange(BluetoothAdapter.STATE_OFF);
        assertEquals("-2", outcome.await());

        BleLockStub lock = new BleLockStub(LOCK_502, ROOM_502, 50);
        lock.comeIntoRange();
        BluetoothAdapter.getDefaultAdapter().enable();
        // Turning the adapter back on, with the lock now in range, starts a new open without a new
        // fetch.
        deliverStateChange(BluetoothAdapter.STATE_ON);
        assertEquals("opened", outcome.await());
        fetcher.onDestroy(activity);
        lock.goAway();
    }

    /**
     * Android hands a receiver the context it was registered on, here the activity; Robolectric
     * hands it the activity's base context, so the change is delivered as Android does.
     */
    private void deliverStateChange(int state) {
        Intent change = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            if (registered.getIntentFilter().hasAction(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Each receiver for the state action gets the activity as its context, whatever it
                // was registered with.
                registered.getBroadcastReceiver().onReceive(activity, change);
            }
        }
    }

    @Test
    public void locationPermissionIsAskedFor() throws Exception {
        // With coarse location denied, the fetch has to ask for it through PermissionsActivity.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // started with no permissions to ask for, it answers denied and ends
        assertTrue(Robolectric.buildActivity(PermissionsActivity.class).setup().get().isFinishing());

        String cardNo = ServerJobsTest.createCard("05", "502");
        BleLockStub lock = new BleLockStub(LOCK_502, ROOM_502, 40);
        lock.comeIntoRange();

        fetchAtOnce(cardNo);
        // A denied answer ends the open with code -3.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertEquals("-3", outcome.await());

        fetchAtOnce(cardNo);
        // The second fetch asks again, and this time the answer grants the permission, so the door
        // opens.
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals("opened", outcome.await());
        // the answered request no longer listens for the next one's answer
        assertFalse(ReflectionHelpers.<PublishSubject<?>>getStaticField(PermissionsActivity.class, "resultSubject").hasObservers());
        lock.goAway();
    }

    private void answerPermissionRequest(int answer) throws Exception {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda store the intent it polls for, since a lambda can
        // only capture effectively final variables.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(PermissionsActivity.class.getName(), started[0].getComponent().getClassName());
        PublishSubject<?> results = ReflectionHelpers.getStaticField(PermissionsActivity.class, "resultSubject");
        // PublishSubject does not replay, so the answer is given only after the SDK has
        // subscribed; an earlier answer would be lost.
        await(results::hasObservers);
        PermissionsActivity asking = Robolectric.buildActivity(PermissionsActivity.class, started[0]).setup().get();
        String[] asked = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.ACCESS_COARSE_LOCATION), List.of(asked));
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // The shadow grants the permission first, so permission checks made after the answer
            // see it.
            shadowOf(app).grantPermissions(asked);
        }
        asking.onRequestPermissionsResult(0, asked, new int[]{answer});
        // Cleared so that the next request waits for a fresh start and does not pick up a leftover
        // intent.
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void recordStringOpensOnlyWhenTheServerKeyEncryptedIt() throws Exception {
        KeyFetcher fetcher = new KeyFetcher(activity, ACCOUNT, TOKEN, outcome);
        // Both the empty string and 253 zero bytes in Base64 must be refused with BleStrException.
        for (String bleStr : new String[]{"", Base64.encodeToString(new byte[253], Base64.DEFAULT)}) {
            try {
                fetcher.openDoor(activity, bleStr);
                fail("accepted " + bleStr);
            } catch (BleStrException expected) {
            }
        }

        // the server encrypts with its private key; here a generated pair stands for it
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // A 17-character MAC, a semicolon, 300 hex characters, a semicolon and "token" make 324
        // bytes, too many for one block.
        String record = LOCK_502 + ";" + "ab".repeat(150) + ";token";
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
        // Splitting at 245 bytes gives blocks of 245 and 79 bytes, so decryptData has to join more
        // than one block.
        byte[] first = cipher.doFinal(record.getBytes(), 0, 245);
        byte[] second = cipher.doFinal(record.getBytes(), 245, record.length() - 245);
        byte[] encrypted = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, encrypted, first.length, second.length);
        assertEquals(record, new String(RSAUtils.decryptData(encrypted, pair.getPublic())));

        // what is encrypted for the server's key is one block of its 253 bytes per 242 of text
        assertEquals(2 * 253, Base64.decode(SecurityUtils.encodePlainText(record), Base64.DEFAULT).length);
    }
}
