/*
 * Stand-in for the Brother printer SDK, which no registry here serves: only the members the app
 * calls. Nothing reaches a printer; what would be printed is written to android.util.Log.
 */
package com.brother.sdk.lmprinter;

import android.util.Log;

import com.brother.sdk.lmprinter.setting.PJPrintSettings;

import java.io.File;

public class PrinterDriver {
    public static final String TAG = "BrotherPrinter";
    private final Channel channel;

    PrinterDriver(Channel channel) {
        this.channel = channel;
    }

    /** Fails for a missing file; else logs the file, model and address it printed to. */
    public boolean printPDF(String path, PJPrintSettings settings) {
        if (!new File(path).isFile()) {
            Log.e(TAG, "file not found: " + path);
            return false;
        }
        Log.i(TAG, "printed " + path + " on " + settings.getPrinterModel() + " at " + channel.address);
        return true;
    }
}
