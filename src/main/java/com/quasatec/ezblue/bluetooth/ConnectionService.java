package com.quasatec.ezblue.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Holds the app's link to one device: an RFCOMM socket to its serial port service.
 */
public class ConnectionService {
    private static final String TAG = "ConnectionService";

    /**
     * The serial port service, 0x1101 on the Bluetooth base UUID.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket mSocket;

    /**
     * Opens the socket here and connects it on a thread of its own, since connecting blocks.
     */
    public synchronized void connect(BluetoothDevice device) {
        stop();
        try {
            mSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
        } catch (IOException e) {
            Log.e(TAG, "connect: socket not created", e);
            return;
        }
        final BluetoothSocket socket = mSocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.connect();
                } catch (IOException e) {
                    Log.e(TAG, "connect: failed", e);
                    close(socket);
                }
            }
        }).start();
    }

    public synchronized void stop() {
        if (mSocket != null) {
            close(mSocket);
            mSocket = null;
        }
    }

    private static void close(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            Log.e(TAG, "close: failed", e);
        }
    }
}
