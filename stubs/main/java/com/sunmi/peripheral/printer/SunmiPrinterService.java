/*
 * Stand-in for the Sunmi built-in printer service, which no registry here serves: only the members
 * the app calls. Binding answers later on the main thread, as a bound service does; what would be
 * printed is written to android.util.Log.
 */
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.os.RemoteException;
import android.util.Log;

public class SunmiPrinterService {
    public static final String TAG = "SunmiPrinter";

    public void lineWrap(int lines, InnerResultCallback callback) throws RemoteException {
        Log.i(TAG, "line wrap " + lines);
        callback.onRunResult(true);
    }

    public void printBitmapCustom(Bitmap bitmap, int type, InnerResultCallback callback) throws RemoteException {
        Log.i(TAG, "printed bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
        callback.onRunResult(true);
    }
}
