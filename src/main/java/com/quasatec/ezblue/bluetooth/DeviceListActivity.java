/*
 * Shows a picker of Bluetooth devices: bonded devices that pass uuidsAreValid fill one list,
 * devices found by scanning fill a second, and tapping a row returns its address as RESULT_OK with
 * EXTRA_DEVICE_ADDRESS. Startup is staged: onCreate may first ask for BLUETOOTH_CONNECT, then
 * _onCreate fills the bonded list and runs a location settings check whose outcome calls
 * startDiscovery(true). With restartBT on, that call turns the adapter off, and the receiver's
 * STATE_CHANGED handling turns it back on and then calls startDiscovery(false), which asks for
 * location and scan permissions as needed before starting a BLE or classic scan. Classic discovery
 * restarts each time it finishes until cancelDiscovery clears startedDiscovery, and foundListDone
 * closes the list when a scan cannot start or the UUID chain runs out.
 */
package com.quasatec.ezblue.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quasatec.ezblue.ApplicationController;
import com.quasatec.ezblue.R;
import com.quasatec.ezblue.misc.UIController;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Set;

/**
 * This Activity lists any paired devices and devices detected in the
 * area after discovery. When a device is chosen by the user, the MAC
 * address of the device is sent back to the parent Activity in the
 * result Intent.
 */
public class DeviceListActivity extends Activity {
    // Debugging
    private static final String TAG = "DeviceListActivity";
    private static final boolean D = false;
    /**
     * Gates the "FLD" log warnings that trace each step of the scan flow through permissions,
     * adapter restart and discovery rounds.
     */
    private static final boolean D_FLD = true;
    private static final boolean cfgDontStopScanning = true;
    /**
     * When true, _onCreate runs the location settings check, and that check's completion is what
     * makes the first startDiscovery call, either directly or through the resolution dialog and
     * onActivityResult.
     */
    private static final boolean doAskForGps = true;

    // Intent extra
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    /**
     * Request codes given to requestPermissions; onRequestPermissionsResult switches on them to
     * resume the step that was waiting: scan start, bonded list setup or the held-back discovery
     * cancel.
     */
    private final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 19481;
    private final int MY_PERMISSIONS_REQUEST_BLUETOOTH_CONNECT = 19482;
    private final int MY_PERMISSIONS_REQUEST_BLUETOOTH_SCAN = 19483;

    /**
     * True from an ACTION_DISCOVERY_STARTED broadcast until cancelDiscovery clears it; while true
     * and no adapter restart is under way, each ACTION_DISCOVERY_FINISHED starts the next round,
     * so classic discovery keeps running.
     */
    private boolean startedDiscovery = false;
    // Set while a scan waits for the BLUETOOTH_SCAN request that cancelDiscovery made.
    private boolean discoveryAwaitsScanPermission = false;

    /**
     * When true, discovered devices are queued in btServiceScanList and listed only after their
     * service UUIDs pass uuidsAreValid; it also decides in onCreate whether ACTION_UUID is
     * registered. Being static, it holds for every instance.
     */
    private static boolean getServices = false;
    /**
     * Queue of unbonded devices waiting for an SDP UUID fetch, taken from the front; it keeps one
     * entry per address, since a repeat sighting replaces the older entry at the back.
     */
    private ArrayList<BluetoothDevice> btServiceScanList = new ArrayList<BluetoothDevice>();
    /**
     * Read once when the activity is constructed, defaulting to true; when set, the first scan is
     * preceded by switching the adapter off and on, and ACTION_STATE_CHANGED is registered to
     * drive that cycle.
     */
    private final boolean restartBT = ApplicationController.settings.getBoolean("restartBT", true);
    /**
     * True between a successful disable() in startDiscovery and the STATE_ON broadcast or a failed
     * enable(); it blocks the discovery restart in ACTION_DISCOVERY_FINISHED while the adapter
     * cycles.
     */
    private boolean restartingBT = false;

    /**
     * Set in onCreate from the only_scan_for_ble resource and true only on API 18 and above, where
     * startDiscovery then uses startLeScan instead of classic discovery.
     */
    private boolean cfgOnlyScanBle;
    private final Handler leScanTimeoutHandler = new Handler();
    /**
     * The active LE scan callback, held as Object and cast to BluetoothAdapter.LeScanCallback
     * behind API 18 checks; non-null means an LE scan is running and _cancelDiscovery must stop
     * it.
     */
    private Object mLeScanCallback = null;

    // Member fields
    private BluetoothAdapter mBtAdapter;
    /**
     * Rows are "name\naddress" strings; the click listener takes the address as the last 17
     * characters, so every selectable row must end in a full colon-separated MAC.
     */
    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;

    /**
     * Row text and address of the last chosen device; storedAddress is static, so it outlives this
     * instance and is the address the ACL disconnect handler reconnects to.
     */
    public String storedInfo;
    public static String storedAddress;

    /**
     * When true, _onCreate adds fake rows to both lists and treats them as bonded data, so the
     * paired list also gets its height cap.
     */
    private static boolean debugAddExtraDevices = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 100 is the one given to startResolutionForResult for the location settings dialog;
        // whether the user accepts or declines, the scan begins with startDiscovery(true). Other
        // codes and result values do nothing.
        switch (requestCode) {
            case 100: {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i(TAG, "onActivityResult: GPS Enabled by user");
                        startDiscovery(true);
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i(TAG, "onActivityResult: User rejected GPS request");
                        startDiscovery(true);
                        break;
                }
            }
        }
    }

    /**
     * Second half of startup, called from onCreate or from the BLUETOOTH_CONNECT permission
     * result, so it runs after the views and adapters exist. It fills the bonded list, caps its
     * height, shows the scanning title and starts the location settings check whose listener
     * starts the scan.
     */
    private void _onCreate(boolean has_BLUETOOTH_CONNECT) {
        // Inflate list of paired devices
        ListView pairedListView = findViewById(R.id.paired_devices);
        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        // Get set of paired devices (and add to list if any are found)
        boolean has_paired_data = false;
        // Always true below Android S; when false, no bonded devices are read and the "none
        // paired" text is shown.
        if (has_BLUETOOTH_CONNECT) {
            Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // A bonded device is shown when its UUIDs are not cached yet or one of them
                    // passes uuidsAreValid; the first one shown also reveals the paired title.
                    if (uuidsAreValid(device.getUuids())) {
                        if (!has_paired_data) {
                            has_paired_data = true;
                            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
                        }

                        mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                    }
                }
            }
        }
        if (debugAddExtraDevices) {
            for (int i = 0; i < 8; ++i) {
                mPairedDevicesArrayAdapter.add("Debug " + Integer.toString(i) + "\n00:1E:C0:1D:56:0" + Integer.toHexString(i));
            }
            for (int i = 0; i < 10; ++i) {
                foundListAdd("Debug " + Integer.toString(i), "00:1E:C0:1D:56:6" + Integer.toHexString(i));
            }
            has_paired_data = true;
        }
        // if there are no paired devices, add a message
        if (!has_paired_data) {
            // The placeholder is an ordinary adapter string; the click listener recognises it by
            // its text and ignores taps on it.
            String noDevices = getResources().getText(R.string.none_paired).toString();
            mPairedDevicesArrayAdapter.add(noDevices);
            int position = mPairedDevicesArrayAdapter.getPosition(noDevices);
            View view = mPairedDevicesArrayAdapter.getView(position, null, null);
            view.setEnabled(false);
        } else {
            LinearLayout parentLayout = findViewById(R.id.device_list_view_parent);
            // Measures the first row with unspecified size specs to get its natural height, which
            // is then taken as the height of every row.
            View view = mPairedDevicesArrayAdapter.getView(0, null, parentLayout);
            view.measure(0, 0);
            int height = view.getMeasuredHeight();
            Display display = getWindowManager().getDefaultDisplay();
            // Row height (already in px) times row count, e.g. a 96 px row and 10 rows give 960; on
            // a display 1920 px tall the list is then capped at 640 px.
            int intendedHeight = height * mPairedDevicesArrayAdapter.getCount();

            Point size = new Point();
            display.getSize(size);
            // Only a cap: a shorter list keeps the height given by its layout.
            if (intendedHeight > size.y/3) {
                ViewGroup.LayoutParams params = pairedListView.getLayoutParams();
                params.height = size.y/3;
                pairedListView.setLayoutParams(params);
            }
        }

        // Empties the service queue left by an earlier run before any new scan feeds it.
        btServiceScanList.clear();

        // Indicate scanning in the title
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scanning);
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

        if (D_FLD) {
            Log.w(TAG, "FLD onCreate ->startDiscovery()");
        }

        if (doAskForGps) {
            Log.i(TAG, "*** DAFG doAskForGps");
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            builder.setAlwaysShow(true); /* shows a dialog with OK and NO options where OK will send the user to location settings */

            // The check runs asynchronously; its listener below starts the scan, except when the
            // resolution dialog is shown, after which onActivityResult starts it.
            Task<LocationSettingsResponse> result = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

            final Activity activity = this;
            result.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                @Override
                public void onComplete(Task<LocationSettingsResponse> task) {
                    try {
                        // getResult rethrows a failed check as ApiException, so the status code
                        // picks the path; the satisfied path starts the scan here with
                        // bluetoothIsOn true.
                        LocationSettingsResponse response = task.getResult(ApiException.class);
                        Log.i(TAG, "*** DAFG Satisfied");
                        // All location settings are satisfied.
                        startDiscovery(true);
                    } catch (ApiException exception) {
                        switch (exception.getStatusCode()) {
                            case LocationSettingsStatusCodes
                                    .RESOLUTION_REQUIRED: // Location settings are not satisfied. But could be fixed by showing the user a dialog.
                                try {
                                    Log.i(TAG, "*** DAFG RESOLUTION_REQUIRED");
                                    // Cast to a resolvable exception.
                                    ResolvableApiException resolvable = (ResolvableApiException) exception;

                                    // Show the dialog by calling startResolutionForResult()
                                    resolvable.startResolutionForResult(activity, 100);
                                } catch (IntentSender.SendIntentException e) {
                                    // The dialog can't be shown: scan as when the user declines it.
                                    Log.i(TAG, "*** DAFG SendIntentException");
                                    startDiscovery(true);
                                } catch (ClassCastException classCastException) {
                                    // Ignore, should be an impossible error.
                                    Log.i(TAG, "*** DAFG ClassCastException");
                                }
                                break;
                            case LocationSettingsStatusCodes
                                    .SETTINGS_CHANGE_UNAVAILABLE: // Location settings are not satisfied. However, we have no way to fix the settings so we won't show the dialog.
                                Log.i(TAG, "*** DAFG SETTINGS_CHANGE_UNAVAILABLE");
                                // fall through: scan without the location settings, as when the
                                // user declines them
                            default:
                                startDiscovery(true);
                                break;
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both conditions must hold, so below API 18 the BLE-only setting is ignored and classic
        // discovery is used.
        cfgOnlyScanBle = getApplicationContext().getResources().getBoolean(R.bool.only_scan_for_ble) &&
                         android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // The window feature has to be requested before setContentView; the indeterminate progress
        // it enables is switched on in _onCreate and off in foundListDone.
        setContentView(R.layout.device_list);

        UIController.getInstance().setActivity(this);
        // Set result CANCELED incase the user backs out
        setResult(Activity.RESULT_CANCELED);

        // Initialize array adapters. One for already paired devices and
        // one for newly discovered devices
        mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // ACTION_UUID only feeds the service queue and ACTION_STATE_CHANGED only drives the
        // adapter restart, so each is registered only with its setting on.
        if (getServices)
            filter.addAction(BluetoothDevice.ACTION_UUID);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        if (restartBT)
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered here and unregistered in onDestroy, so it spans the activity's life; without
        // a handler argument its broadcasts arrive on the main thread, like the rest of this
        // class.
        this.registerReceiver(mReceiver, filter);

        // Get the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // From Android S, reading bonded devices needs BLUETOOTH_CONNECT; without it the request
        // is made and _onCreate waits for onRequestPermissionsResult, which runs it whether or not
        // the permission is granted.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    MY_PERMISSIONS_REQUEST_BLUETOOTH_CONNECT);
        } else {
            _onCreate(true);
        }
    }

    @Override
    protected void onPause() {
        // UIController holds this activity from onCreate; pause and destroy both remove it.
        UIController.getInstance().removeActivity(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        UIController.getInstance().removeActivity(this);
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (D_FLD) Log.w(TAG, "FLD onDestroy ->cancelDiscovery()");
        // Stops classic and LE scanning before the receiver is unregistered; on S and above
        // without BLUETOOTH_SCAN this asks for the permission instead of stopping classic
        // discovery directly.
        cancelDiscovery();

        // Unregister broadcast listeners
        this.unregisterReceiver(mReceiver);
    }

    /**
     * Continues a scan once the location or scan permission question is answered: a grant starts
     * it with false, so the adapter is not cycled again, and a refusal closes the list with the
     * none-found row.
     */
    private void gotScanPermission(boolean has_scan_permission) {
        if (has_scan_permission) {
            if (D_FLD) Log.w(TAG, "FLD PERMISSION ->startDiscovery()");
            startDiscovery(false);
        } else {
            if (D_FLD) Log.w(TAG, "FLD !PERMISSION ->foundListDone()");
            foundListDone();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Each branch treats an empty grantResults array, which a cancelled request gives, as a
        // refusal.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    gotScanPermission(true);
                } else {
                    gotScanPermission(false);
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_BLUETOOTH_CONNECT: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    _onCreate(true);
                } else {
                    _onCreate(false);
                }
                return;
            }
            // This answer belongs to the request cancelDiscovery made, so the cancel it held back
            // runs now, stopping only the LE scan and timeouts when refused; if startDiscovery was
            // waiting on the same answer it resumes through gotScanPermission.
            case MY_PERMISSIONS_REQUEST_BLUETOOTH_SCAN: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    _cancelDiscovery(true);
                } else {
                    _cancelDiscovery(false);
                }
                if (discoveryAwaitsScanPermission) {
                    discoveryAwaitsScanPermission = false;
                    gotScanPermission(grantResults.length > 0 &&
                                      grantResults[0] == PackageManager.PERMISSION_GRANTED);
                }
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Does the actual stopping: classic discovery only when the caller says the adapter and
     * BLUETOOTH_SCAN are available, then pending timeout callbacks and any LE scan regardless of
     * the flag. Clearing mLeScanCallback makes a second call skip the LE stop.
     */
    private void _cancelDiscovery(boolean has_BLUETOOTH_SCAN) {
        if (has_BLUETOOTH_SCAN) mBtAdapter.cancelDiscovery();

        // Make sure we're not looking for BT any more
        leScanTimeoutHandler.removeCallbacksAndMessages(null);
        if (mLeScanCallback != null) {
            if (mBtAdapter != null) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    mBtAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) mLeScanCallback);
            }
            mLeScanCallback = null;
        }
    }

    /**
     * Clears startedDiscovery before anything else so a later ACTION_DISCOVERY_FINISHED does not
     * start another round. On S and above without BLUETOOTH_SCAN the stop waits for the permission
     * result; with no adapter only the LE cleanup runs.
     */
    private void cancelDiscovery() {
        if (D_FLD) Log.w(TAG, "FLD cancelDiscovery()");
        startedDiscovery = false;
        if (mBtAdapter != null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.BLUETOOTH_SCAN},
                            MY_PERMISSIONS_REQUEST_BLUETOOTH_SCAN);
                } else {
                    _cancelDiscovery(true);
                }
            } else {
                _cancelDiscovery(true);
            }
        } else {
            _cancelDiscovery(false);
        }
    }

    /**
     * With bluetoothIsOn true and restartBT set, this call only cycles the adapter, and the
     * STATE_ON handler calls back with false. With false it checks permissions and starts the
     * scan. Any step that reports failure closes the list through foundListDone.
     */
    private void startDiscovery(boolean bluetoothIsOn) {
        final boolean is_android_4_3_above = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

        if (D_FLD) Log.w(TAG, "FLD startDiscovery()");

        if (D_FLD) Log.w(TAG, "FLD startDiscovery ->cancelDiscovery()");
        // Stops any running scan so a new one starts from a clean state; on S and above this is
        // also where BLUETOOTH_SCAN gets requested.
        cancelDiscovery();

        boolean ok = true;
        // disable() returns before the adapter is off; restartingBT makes the STATE_CHANGED
        // handler turn it back on and then rescan. If disable() fails, ok is false and the list is
        // closed instead.
        if (bluetoothIsOn && restartBT) {
            ok = mBtAdapter.disable();
            if (ok) restartingBT = true;
        } else {
            // Checked only on API 18 and above; when missing, the scan resumes from the
            // ACCESS_FINE_LOCATION permission result.
            if (is_android_4_3_above && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                if (D_FLD) Log.w(TAG, "FLD getAccessPermission");
                // Ask user for permission to get location data
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                       ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                // Scanning needs BLUETOOTH_SCAN, which cancelDiscovery above has asked for; the
                // scan continues from its result.
                discoveryAwaitsScanPermission = true;
            } else {
                if (is_android_4_3_above && cfgOnlyScanBle) {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        // Each LE scan result goes through foundListAdd, which skips nameless
                        // devices and exact repeats.
                        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                            @Override
                            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                                foundListAdd(device.getName(), device.getAddress());
                            }
                        };
                        ok = mBtAdapter.startLeScan((BluetoothAdapter.LeScanCallback) mLeScanCallback);
                    } else {
                        ok = false;
                    }
                } else {
                    // Classic discovery reports devices as ACTION_FOUND broadcasts and ends with
                    // ACTION_DISCOVERY_FINISHED, both handled in mReceiver.
                    ok = mBtAdapter.startDiscovery();
                    if (D_FLD)
                        Log.w(TAG, "FLD startDiscovery mBtAdapter.startDiscovery() ret=" + Boolean.toString(ok));
                }
            }
        }

        if (!ok) {
            if (D_FLD) Log.w(TAG, "FLD startDiscovery !ok ->foundListDone()");
            foundListDone();
        }
    }

    /**
     * Adds a discovered device to the list of new devices, replacing an
     * entry with the same address but a different name
     */
    private void foundListAdd(String devName, String devAddress) {
        // Null or empty names and addresses are rejected, so only named devices appear in the
        // list.
        if (devName == null || devAddress == null || devName.length() == 0 || devAddress.length() == 0)
            return;
        // Stays true unless an entry with both this address and this name already exists.
        boolean isNew = true;
        // Example: with rows "Old\n00:1E:C0:1D:56:01" and "B\n00:1E:C0:1D:56:02", adding "New" at
        // 00:1E:C0:1D:56:01 removes the first row and steps i back so the row that slid into its
        // place is still checked; "New" is then appended at the end.
        for (int i = 0; i < mNewDevicesArrayAdapter.getCount(); ++i) {
            String s = mNewDevicesArrayAdapter.getItem(i);
            if (s.contains(devAddress)) {
                if (s.contains(devName))
                    isNew = false;
                else {
                    // same device listed under another name; delete it
                    mNewDevicesArrayAdapter.remove(s);
                    --i;
                }
            }
        }
        if (isNew) {
            mNewDevicesArrayAdapter.add(devName + "\n" + devAddress);
        }
    }

    /**
     * Closes a scan as far as the UI goes: stops the spinner, replaces the scanning title with
     * select_device and, when nothing was found, adds the none-found row. It does not stop the
     * adapter.
     */
    private void foundListDone() {
        if (D_FLD) Log.w(TAG, "FLD foundListDone()");

        setProgressBarIndeterminateVisibility(false);
        setTitle(R.string.select_device);
        if (mNewDevicesArrayAdapter.getCount() == 0) {
            String noDevices = getResources().getText(R.string.none_found).toString();
            mNewDevicesArrayAdapter.add(noDevices);
        }
    }

    /**
     * Null means the UUIDs are not cached yet, and such devices count as valid. Otherwise the top
     * 32 bits of each UUID are compared: for 00001101-0000-1000-8000-00805F9B34FB the most
     * significant half is 0x0000110100001000, and shifting by 32 leaves 0x1101, a match. An empty
     * array gives false.
     */
    private boolean uuidsAreValid(Parcelable[] uuids) {
        if (uuids == null) return true; // cannot know yet, so display it!

        for (int i = 0; i < uuids.length; ++i) {
            // Each element is cast to ParcelUuid, so the array must hold only ParcelUuid values.
            ParcelUuid puuid = (ParcelUuid) uuids[i];
            long shortUuid = puuid.getUuid().getMostSignificantBits() >> 32;
            if (shortUuid == 0x1101 || shortUuid == 0x1800 || shortUuid == 0x1801) return true;
        }
        return false;
    }

    /**
     * Takes devices from the front of the queue; those with cached UUIDs are judged and listed at
     * once, and the first without cached UUIDs is returned so the caller can fetch them by SDP.
     * Null means the queue is exhausted.
     */
    private BluetoothDevice btServiceScanListPop() {
        while (btServiceScanList.size() > 0) {
            BluetoothDevice dev = btServiceScanList.get(0);
            btServiceScanList.remove(0);
            if (dev.getUuids() == null) return dev;
            if (uuidsAreValid(dev.getUuids())) foundListAdd(dev.getName(), dev.getAddress());
        }
        return null;
    }

    /**
     * The on-click listener for all devices in the ListViews
     */
    private AdapterView.OnItemClickListener mDeviceClickListener
            = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Rows come from the device_name layout and are read as TextViews; the two placeholder
            // texts are excluded by content, and any other row yields its last 17 characters, e.g.
            // "Sensor\n00:1E:C0:1D:56:01" gives "00:1E:C0:1D:56:01".
            String info = ((TextView) v).getText().toString();
            if (!info.contains(getResources().getText(R.string.none_paired).toString()) && !info.contains(getResources().getText(R.string.none_found).toString())) {
                String address = info.substring(info.length() - 17);

                if (D_FLD) Log.w(TAG, "FLD CONNECT ->cancelDiscovery()");
                // The scan is stopped before returning, so it does not keep running while the
                // caller connects to the chosen address.
                cancelDiscovery();

                storedInfo = info;
                storedAddress = address;

                // Create the result Intent and include the MAC address
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, address);

                // Set result and finish this Activity
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    };

    /**
     * The BroadcastReceiver that listens for discovered devices and
     * changes the title when discovery is finished
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Name changes are handled like new sightings, so a device first seen under one name
            // and later under another ends up listed once, under the newer name.
            if (BluetoothDevice.ACTION_FOUND.equals(action) || BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices are skipped here, since the paired list already covers them.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    String deviceName = device.getName();
                    String deviceAddress = device.getAddress();
                    if (deviceName == null || deviceAddress == null) return;

                    if (getServices) {
                        // Drops every queued entry with the same address, stepping back after each
                        // removal, before queueing the newer device object at the back.
                        for (int i = 0; i < btServiceScanList.size(); ++i) {
                            BluetoothDevice dev = btServiceScanList.get(i);
                            if (dev.getAddress().equals(deviceAddress)) {
                                btServiceScanList.remove(i);
                                --i;
                            }
                        }
                        btServiceScanList.add(device);
                    } else {
                        foundListAdd(deviceName, deviceAddress);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                startedDiscovery = true;
                if (D_FLD)
                    Log.w(TAG, "FLD ACTION_DISCOVERY_STARTED busy=" + Boolean.toString(mBtAdapter.isDiscovering()) + " restarting=" + Boolean.toString(restartingBT));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (D_FLD)
                    Log.w(TAG, "FLD ACTION_DISCOVERY_FINISHED busy=" + Boolean.toString(mBtAdapter.isDiscovering()) + " restarting=" + Boolean.toString(restartingBT) + " started=" + Boolean.toString(startedDiscovery));
                // Only a scan this class started and has not cancelled is continued, and never
                // while the adapter is cycling. Without getServices classic discovery simply
                // starts again; with it the queue is worked through one SDP fetch at a time.
                if (startedDiscovery && !restartingBT) {
                    if (!getServices) {
                        if (!mBtAdapter.startDiscovery()) {
                            if (D_FLD)
                                Log.w(TAG, "FLD ACTION_DISCOVERY_FINISHED !getServices !OK ->foundListDone()");
                            foundListDone();
                        }
                    } else {
                        BluetoothDevice dev = btServiceScanListPop();
                        if (dev != null) {
                            // fetchUuidsWithSdp answers with ACTION_UUID, whose handler pops the
                            // next device, so the queue drains as a chain of broadcasts; a false
                            // return closes the list.
                            if (!dev.fetchUuidsWithSdp()) {
                                if (D_FLD)
                                    Log.w(TAG, "FLD ACTION_DISCOVERY_FINISHED fetchUuidsWithSdp ->foundListDone()");
                                foundListDone();
                            }
                        } else {
                            if (D_FLD)
                                Log.w(TAG, "FLD ACTION_DISCOVERY_FINISHED !dev ->foundListDone()");
                            foundListDone();
                        }
                    }
                }
            } else if (BluetoothDevice.ACTION_UUID.equals(action)) { // only if 'getServices'
                BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                // When the broadcast carries no UUID array, the device's cached UUIDs are used; if
                // those are null too, uuidsAreValid treats the device as valid.
                if (uuids == null) uuids = dev.getUuids();
                if (uuidsAreValid(uuids)) {
                    foundListAdd(dev.getName(), dev.getAddress());
                }

                dev = btServiceScanListPop();
                if (dev != null) {
                    if (!dev.fetchUuidsWithSdp()) {
                        if (D_FLD)
                            Log.w(TAG, "FLD !fetchUuidsWithSdp ->foundListDone()");
                        foundListDone();
                    }
                } else {
                    if (D_FLD)
                        Log.w(TAG, "FLD !device ->foundListDone()");
                    foundListDone();
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // On any ACL disconnect the shared connection service is stopped and then
                // reconnected to the last address chosen in this activity.
                ApplicationController.mConnectionService.stop();
                BluetoothDevice device = ApplicationController.mConnectionAdapter.getRemoteDevice(storedAddress);
                ApplicationController.mConnectionService.connect(device);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Both checks run on every state change: STATE_OFF during a restart turns the
                // adapter back on, and a failed enable() clears restartingBT and closes the list.
                if (restartBT && mBtAdapter.getState() == BluetoothAdapter.STATE_OFF && restartingBT) {
                    boolean ok = mBtAdapter.enable();

                    if (!ok) {
                        restartingBT = false;
                        if (D_FLD) Log.w(TAG, "FLD STATE_OFF ->foundListDone()");
                        foundListDone();
                    }
                }

                // STATE_ON ends the restart: restartingBT is cleared and the scan starts with
                // false, so the adapter is not cycled again; the cancelDiscovery before it also
                // clears startedDiscovery.
                if (restartBT && mBtAdapter.getState() == BluetoothAdapter.STATE_ON && restartingBT) {
                    if (D_FLD)
                        Log.w(TAG, "FLD ACTION_STATE_CHANGED restartBT ->cancelDiscovery()");
                    cancelDiscovery();
                    restartingBT = false;
                    if (D_FLD)
                        Log.w(TAG, "FLD ACTION_STATE_CHANGED restartBT ->startDiscovery()");
                    startDiscovery(false);
                }
            }
        }
    };
}
