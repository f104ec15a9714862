/*
 * Stand-in for the Brother printer SDK, which no registry here serves: only the members the app
 * calls. Nothing reaches a printer; what would be printed is written to android.util.Log.
 */
package com.brother.sdk.lmprinter;

import android.bluetooth.BluetoothAdapter;

public class Channel {
    final String address;
    final BluetoothAdapter adapter;

    private Channel(String address, BluetoothAdapter adapter) {
        this.address = address;
        this.adapter = adapter;
    }

    public static Channel newBluetoothChannel(String address, BluetoothAdapter adapter) {
        return new Channel(address, adapter);
    }
}
