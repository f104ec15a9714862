/*
 * Stand-in for the Brother printer SDK, which no registry here serves: only the members the app
 * calls. Nothing reaches a printer; what would be printed is written to android.util.Log.
 */
package com.brother.sdk.lmprinter;

import android.bluetooth.BluetoothAdapter;

public class PrinterDriverGenerator {
    /** A channel opens only for a valid Bluetooth address on a present adapter. */
    public static PrinterDriverGenerateResult openChannel(Channel channel) {
        if (channel.adapter == null || !BluetoothAdapter.checkBluetoothAddress(channel.address)) {
            return new PrinterDriverGenerateResult(new OpenChannelError(OpenChannelError.ErrorCode.OpenStreamFailure), null);
        }
        return new PrinterDriverGenerateResult(new OpenChannelError(OpenChannelError.ErrorCode.NoError), new PrinterDriver(channel));
    }
}
