/*
 * Builds the manifest's launcher screen with Bluetooth state prepared in the shadows, feeds it two
 * broadcasts, then prints the visible text of its view tree. Permissions and the bonded set are
 * put in place before the activity is built, so they already hold when its lifecycle begins. The
 * broadcasts are sent after setup, so the screen's registered receivers can get them, and idling
 * the main looper delivers them before the printout. print walks the content view depth first.
 */
package com.quasatec.ezblue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

/**
 * Starts the app under Robolectric, its host here, as a launcher would: the application that the
 * manifest names first, then the manifest's launcher activity; prints the screen. The user allows
 * what the app asks for, and the Bluetooth stack has one paired device, restarts the adapter and
 * finds one device nearby. Not part of the tests: run it with mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Makes a shadow device with a name and a bond state; it is used both for the bonded set and
     * for the found broadcast.
     */
    private static BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    @Test
    public void start() throws Exception {
        // This is the instance Robolectric created from the manifest, so its class name shows
        // which application class runs.
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // These are granted before launch, so a screen that checks them finds them held.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                Collections.singleton(device("00:1E:C0:1D:56:01", "Paired device", BluetoothDevice.BOND_BONDED)));

        // This resolves the launcher activity the way a home screen does.
        // getLaunchIntentForPackage returns null when no activity is declared as launcher, and the
        // next line then throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, resume and visible, so the screen is showing when the
        // broadcasts arrive.
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();

        // Only the broadcast is sent here; the shadow adapter's own state stays as it was.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                device("00:1E:C0:1D:56:60", "Nearby device", BluetoothDevice.BOND_NONE)));
        // sendBroadcast queues delivery on the main looper, and idle runs it, so both intents
        // reach the receivers before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + launcher.getName() + ", titled \"" + screen.getTitle() + "\"");
        // android.R.id.content holds the activity's own layout, so the window decoration is left
        // out of the printout.
        print(screen.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // ListView is tested before ViewGroup because a ListView is itself a ViewGroup. Its rows
        // come from the adapter, so rows scrolled off the screen are printed too.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            // Newlines in a row are replaced, so each row prints on one line.
            for (int i = 0; i < list.getAdapter().getCount(); ++i)
                System.out.println("  [" + list.getAdapter().getItem(i).toString().replace("\n", "  ") + "]");
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
