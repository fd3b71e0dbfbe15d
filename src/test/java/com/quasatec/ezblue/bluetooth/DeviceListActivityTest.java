/*
 * Drives the device picker screen under Robolectric through its permission requests, the Bluetooth
 * restart, classic and LE discovery, picking a device, leaving the screen and reconnecting a
 * dropped link. Each test first sets permissions and the bonded set in the shadows. open then
 * writes the restartBT setting and builds the activity, since the screen acts on both as it
 * starts. send delivers a broadcast, and answer replays a permission result; both idle the main
 * looper, so an assertion made right after sees the screen's response. The shadow adapter's state
 * carries over from one open to the next within a test, which is why some tests cancel discovery
 * or switch the adapter on between them.
 */
package com.quasatec.ezblue.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.quasatec.ezblue.ApplicationController;
import com.quasatec.ezblue.R;
import com.quasatec.ezblue.misc.UIController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    /**
     * Service UUIDs given to the shadow devices. The paired list keeps devices offering SERIAL or
     * GATT, and devices with no service list; it leaves out AUDIO_SINK.
     */
    private static final String SERIAL = "00001101-0000-1000-8000-00805F9B34FB";
    private static final String GATT = "00001800-0000-1000-8000-00805F9B34FB";
    private static final String AUDIO_SINK = "0000110B-0000-1000-8000-00805F9B34FB";
    /**
     * answer hands these request codes to onRequestPermissionsResult, so each one has to equal the
     * code the screen used for that permission.
     */
    private static final int ACCESS_FINE_LOCATION_REQUEST = 19481;
    private static final int BLUETOOTH_CONNECT_REQUEST = 19482;
    private static final int BLUETOOTH_SCAN_REQUEST = 19483;

    /**
     * Robolectric sets up a fresh environment for each test, so grants and bonded sets made in one
     * test are gone in the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    private void grantAll() {
        grant(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static BluetoothDevice device(String address, String name, String uuid, int bondState) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        // A null uuid leaves the device with no service list; the paired list counts such a device
        // as unknown and keeps it.
        shadow.setUuids(uuid == null ? null : new ParcelUuid[]{ParcelUuid.fromString(uuid)});
        shadow.setBondState(bondState);
        return device;
    }

    private void paired(BluetoothDevice... devices) {
        // This replaces the whole bonded set, so a second call drops the devices given earlier.
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(devices)));
    }

    private ActivityController<DeviceListActivity> open(boolean restartBT) {
        // commit writes the setting synchronously, so it is already stored when setup runs the
        // activity on the next line.
        ApplicationController.settings.edit().putBoolean("restartBT", restartBT).commit();
        return Robolectric.buildActivity(DeviceListActivity.class).setup();
    }

    private void send(Intent intent) {
        // Without the idle, the receivers would not yet have run when the next assertion reads the
        // screen.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, BluetoothDevice device) {
        // The discovery started and finished broadcasts pass a null device, which puts a null
        // extra in the intent.
        send(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** What the Bluetooth stack broadcasts once the adapter that disable() switched off is off. */
    private void sendStateOff() {
        // Tests send this after open(true) has switched the adapter off; only after it does the
        // screen go on to switch the adapter on and discover.
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    }

    private static List<String> rows(Activity activity, int listId) {
        // Rows are read from the adapter, not from the laid-out children. The cast assumes every
        // item is a String.
        ListView list = activity.findViewById(listId);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); ++i)
            rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    private static boolean shown(Activity activity, int viewId) {
        // INVISIBLE and GONE both count as not shown.
        return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /** The user's answer to the last permission request, as the system records and delivers it. */
    private void answer(Activity activity, int requestCode, boolean granted) {
        // Only the first permission of the last request is answered, so a request naming several
        // permissions gets a result for its first one alone.
        String permission = shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
        // The grant goes into the shadow before the callback, so any later permission check by the
        // screen agrees with the result passed in.
        if (granted)
            grant(permission);
        activity.onRequestPermissionsResult(requestCode, new String[]{permission},
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Idling here lets anything the screen posts from the callback run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pairedDevicesWithSerialOrGattOrUnknownServicesAreListed() {
        grantAll();
        // Four bonded devices, one for each service case; only the audio sink should be missing
        // from the list.
        paired(device("00:11:22:33:44:01", "Serial", SERIAL, BluetoothDevice.BOND_BONDED),
                device("00:11:22:33:44:02", "Gatt", GATT, BluetoothDevice.BOND_BONDED),
                device("00:11:22:33:44:03", "Unknown", null, BluetoothDevice.BOND_BONDED),
                device("00:11:22:33:44:04", "Speaker", AUDIO_SINK, BluetoothDevice.BOND_BONDED));
        Activity activity = open(false).get();

        List<String> rows = rows(activity, R.id.paired_devices);
        // Each row is the name, a newline, then the address. containsAll leaves the row order
        // unchecked.
        assertEquals(3, rows.size());
        assertTrue(rows.containsAll(Arrays.asList("Serial\n00:11:22:33:44:01", "Gatt\n00:11:22:33:44:02",
                "Unknown\n00:11:22:33:44:03")));
        assertTrue(shown(activity, R.id.title_paired_devices));
    }

    @Test
    public void nonePairedWhenNoneIsLeftOrConnectIsRefused() {
        grantAll();
        paired(device("00:11:22:33:44:04", "Speaker", AUDIO_SINK, BluetoothDevice.BOND_BONDED));
        // When the only bonded device is filtered out, the list holds the none_paired placeholder
        // and its title is hidden.
        Activity filtered = open(false).get();
        assertEquals(Arrays.asList(app.getString(R.string.none_paired)), rows(filtered, R.id.paired_devices));
        assertFalse(shown(filtered, R.id.title_paired_devices));

        // This withdraws the grant made by grantAll, so the next screen asks for
        // BLUETOOTH_CONNECT.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Activity refused = open(false).get();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT,
                shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
        // Refusing still leaves the none_paired placeholder in the list rather than an empty list.
        answer(refused, BLUETOOTH_CONNECT_REQUEST, false);
        assertEquals(Arrays.asList(app.getString(R.string.none_paired)), rows(refused, R.id.paired_devices));
    }

    @Test
    public void aLongPairedListIsCappedAtAThirdOfTheScreen() {
        grantAll();
        // Twenty devices with addresses ending 00 to 13 in hex, enough rows to reach the cap.
        BluetoothDevice[] devices = new BluetoothDevice[20];
        for (int i = 0; i < devices.length; ++i)
            devices[i] = device(String.format("00:11:22:33:44:%02X", i), "Device " + i, SERIAL, BluetoothDevice.BOND_BONDED);
        paired(devices);
        Activity activity = open(false).get();

        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // The list's layout height is the integer third of the display height; a height of 1920
        // would give 640.
        assertEquals(screenHeight / 3, activity.findViewById(R.id.paired_devices).getLayoutParams().height);
    }

    @Test
    public void locationOffOpensTheResolutionOrStartsDiscoveryWhenNoneCanHelp() {
        grantAll();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location is off while the device reports GPS hardware, so the screen offers a way to
        // switch location on.
        shadowOf(locationManager).setLocationEnabled(false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        Activity activity = open(true).get();

        // The location settings screen is opened for a result with request code 100. The adapter
        // is not off yet, because the restart waits for the user.
        ShadowActivity.IntentForResult resolution = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, resolution.intent.getAction());
        assertEquals(100, resolution.requestCode);
        assertNotEquals(BluetoothAdapter.STATE_OFF, adapter.getState());

        // Even a cancelled settings screen lets the restart go on, so the adapter is now off.
        shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_CANCELED, null);
        assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());

        // The adapter is switched back on because its state carries over to the next open.
        adapter.enable();
        // With no GPS feature there is nothing to offer, so the restart begins at once.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, false);
        open(true);
        assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());
    }

    @Test
    public void bluetoothIsRestartedBeforeDiscoveryUnlessRestartBTIsOff() {
        grantAll();
        // With restartBT true, the adapter is switched off first and discovery waits.
        open(true);
        assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());
        assertFalse(adapter.isDiscovering());
        // Once the off state is broadcast, the screen switches the adapter on and starts
        // discovery.
        sendStateOff();
        assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());
        assertTrue(adapter.isDiscovering());

        // Discovery is cancelled here, so the assertion below proves that the second screen
        // started it itself.
        adapter.cancelDiscovery();
        open(false);
        assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());
        assertTrue(adapter.isDiscovering());
    }

    /** An adapter that the Bluetooth stack can't switch on again. */
    @Implements(BluetoothAdapter.class)
    public static class AdapterThatStaysOff extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean enable() { return false; }
    }

    @Test
    @Config(shadows = AdapterThatStaysOff.class)
    public void aRestartThatCannotSwitchOnFinalizesTheList() {
        grantAll();
        Activity activity = open(true).get();
        // enable is refused after the off broadcast, so the screen gives up: there is no
        // discovery, the title returns to select_device, and new_devices shows none_found.
        sendStateOff();

        assertFalse(adapter.isDiscovering());
        assertEquals(app.getString(R.string.select_device), activity.getTitle().toString());
        assertEquals(Arrays.asList(app.getString(R.string.none_found)), rows(activity, R.id.new_devices));
    }

    @Test
    public void discoveryListsNamedUnbondedDevicesAndRunsRoundAfterRound() {
        // Location is left ungranted, so the screen asks for it and holds discovery until it is
        // answered.
        grant(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Activity activity = open(false).get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(adapter.isDiscovering());
        answer(activity, ACCESS_FINE_LOCATION_REQUEST, true);
        assertTrue(adapter.isDiscovering());
        // While discovering, the title is the scanning string and the header for new devices is
        // shown.
        assertEquals(app.getString(R.string.scanning), activity.getTitle().toString());
        assertTrue(shown(activity, R.id.title_new_devices));

        send(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        BluetoothDevice sensor = device("00:11:22:33:44:10", "Sensor", null, BluetoothDevice.BOND_NONE);
        // Three devices are found: one unbonded and named, one bonded, one without a name. Only
        // the first becomes a row.
        send(BluetoothDevice.ACTION_FOUND, sensor);
        send(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:11", "Bonded", null, BluetoothDevice.BOND_BONDED));
        send(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:12", null, null, BluetoothDevice.BOND_NONE));
        assertEquals(Arrays.asList("Sensor\n00:11:22:33:44:10"), rows(activity, R.id.new_devices));

        shadowOf(sensor).setName("Thermo");
        // A name change for a listed device rewrites its row, and no second row is added.
        send(BluetoothDevice.ACTION_NAME_CHANGED, sensor);
        assertEquals(Arrays.asList("Thermo\n00:11:22:33:44:10"), rows(activity, R.id.new_devices));

        // A finished broadcast after a cancel makes the screen start another round, so discovery
        // is on again.
        adapter.cancelDiscovery();
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void discoveryWaitsForTheScanPermissionAndEndsWhenItIsRefused() {
        // Scan is the one permission left ungranted, so discovery waits for its grant.
        grant(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        Activity granted = open(false).get();
        assertFalse(adapter.isDiscovering());
        answer(granted, BLUETOOTH_SCAN_REQUEST, true);
        assertTrue(adapter.isDiscovering());

        adapter.cancelDiscovery();
        // For the second screen, scan is withdrawn and then refused, so discovery never starts and
        // the list shows none_found.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        Activity refused = open(false).get();
        answer(refused, BLUETOOTH_SCAN_REQUEST, false);
        assertFalse(adapter.isDiscovering());
        assertEquals(Arrays.asList(app.getString(R.string.none_found)), rows(refused, R.id.new_devices));
    }

    @Test
    public void refusedLocationFinalizesTheList() {
        grant(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Activity activity = open(false).get();
        // Refusing location ends the search like a finished round: the title returns to
        // select_device and new_devices shows none_found.
        answer(activity, ACCESS_FINE_LOCATION_REQUEST, false);

        assertFalse(adapter.isDiscovering());
        assertEquals(app.getString(R.string.select_device), activity.getTitle().toString());
        assertEquals(Arrays.asList(app.getString(R.string.none_found)), rows(activity, R.id.new_devices));
    }

    @Test
    public void leOnlyScanListsScanResultsAndStopsOnLeaving() {
        grantAll();
        ActivityController<DeviceListActivity> controller = open(true);
        // The screen's private field is set by reflection before the off broadcast, so the restart
        // ends in an LE scan instead of classic discovery.
        ReflectionHelpers.setField(controller.get(), "cfgOnlyScanBle", true);
        sendStateOff();

        assertFalse(adapter.isDiscovering());
        // Scan results are fed straight into the LE callback registered on the adapter. The
        // nameless device is left out of the list.
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        callback.onLeScan(device("00:11:22:33:44:20", "Beacon", null, BluetoothDevice.BOND_NONE), -60, new byte[0]);
        callback.onLeScan(device("00:11:22:33:44:21", null, null, BluetoothDevice.BOND_NONE), -60, new byte[0]);
        assertEquals(Arrays.asList("Beacon\n00:11:22:33:44:20"), rows(controller.get(), R.id.new_devices));

        // Destroying the screen removes its LE callback from the adapter.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void pickingADeviceReturnsItsAddress() {
        grantAll();
        paired(device("00:11:22:33:44:01", "Serial", SERIAL, BluetoothDevice.BOND_BONDED));
        Activity activity = open(false).get();
        shadowOf((ListView) activity.findViewById(R.id.paired_devices)).performItemClick(0);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("00:11:22:33:44:01",
                shadowOf(activity).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        // The picked address is also kept in the static storedAddress, which does not belong to
        // any one screen.
        assertEquals("00:11:22:33:44:01", DeviceListActivity.storedAddress);
    }

    @Test
    public void placeholdersCannotBePickedAndBackingOutCancels() {
        grant(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Activity activity = open(false).get();
        // Refusing location fills new_devices with none_found. No devices are bonded, so the
        // paired list holds none_paired.
        answer(activity, ACCESS_FINE_LOCATION_REQUEST, false);
        shadowOf((ListView) activity.findViewById(R.id.paired_devices)).performItemClick(0);
        shadowOf((ListView) activity.findViewById(R.id.new_devices)).performItemClick(0);
        // Clicking either placeholder leaves the screen open.
        assertFalse(activity.isFinishing());

        // Backing out with nothing picked sets RESULT_CANCELED.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void leavingStopsDiscoveryAndUnregistersTheReceiver() {
        grantAll();
        ActivityController<DeviceListActivity> controller = open(false);
        // UIController holds the screen while it is resumed, and pausing clears it.
        assertSame(controller.get(), UIController.getInstance().getActivity());
        assertTrue(adapter.isDiscovering());

        controller.pause();
        assertNull(UIController.getInstance().getActivity());
        controller.stop().destroy();
        assertFalse(adapter.isDiscovering());
        // After destroy, no receiver is left registered for ACTION_FOUND.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
    }

    @Test
    public void leavingWithoutScanPermissionAsksForIt() {
        grantAll();
        ActivityController<DeviceListActivity> controller = open(false);
        // With every permission granted, no request is made on the way in.
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // Scan is withdrawn before leaving, so the screen asks for it while it is torn down.
        controller.pause().stop().destroy();
        assertEquals(Manifest.permission.BLUETOOTH_SCAN,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void aDroppedLinkReconnectsToThePickedDevice() throws Exception {
        grantAll();
        BluetoothDevice serial = device("00:11:22:33:44:01", "Serial", SERIAL, BluetoothDevice.BOND_BONDED);
        paired(serial);
        ActivityController<DeviceListActivity> picked = open(false);
        shadowOf((ListView) picked.get().findViewById(R.id.paired_devices)).performItemClick(0);
        // Picking stores the device, and the first screen is closed before a second one opens.
        picked.pause().stop().destroy();

        open(false);
        // A dropped link to the picked device makes the app connect to it again. The connect runs
        // on a thread of its own, so the test polls for it below.
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, serial);
        BluetoothSocket socket = serial.createRfcommSocketToServiceRecord(UUID.fromString(SERIAL));
        // The loop polls up to 100 times, 20 ms apart, about two seconds in all, for the
        // background connect to finish.
        for (int i = 0; i < 100 && !socket.isConnected(); ++i)
            Thread.sleep(20);
        assertTrue(socket.isConnected());
    }
}
