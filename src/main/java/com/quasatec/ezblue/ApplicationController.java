package com.quasatec.ezblue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quasatec.ezblue.bluetooth.ConnectionService;

/**
 * The application: sets up the state that the screens and packets share before any screen starts.
 */
public class ApplicationController extends Application {

    public static SharedPreferences settings;

    /**
     * Sequence number of the next packet; CCSPacket.buildPacket takes it and increments it.
     */
    public static byte seqValue = 0;

    public static BluetoothAdapter mConnectionAdapter;
    public static ConnectionService mConnectionService;

    @Override
    public void onCreate() {
        super.onCreate();
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        mConnectionAdapter = BluetoothAdapter.getDefaultAdapter();
        mConnectionService = new ConnectionService();
    }
}
