/*
 * Stand-in for the Sunmi built-in printer service, which no registry here serves: only the members
 * the app calls. Binding answers later on the main thread, as a bound service does; what would be
 * printed is written to android.util.Log.
 */
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InnerPrinterManager {
    private static final InnerPrinterManager instance = new InnerPrinterManager();
    private SunmiPrinterService bound;

    public static InnerPrinterManager getInstance() {
        return instance;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        if (context == null) throw new InnerPrinterException("no context");
        SunmiPrinterService service = new SunmiPrinterService();
        bound = service;
        new Handler(Looper.getMainLooper()).post(() -> callback.onConnected(service));
        return true;
    }

    public void unBindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        if (bound == null) throw new IllegalArgumentException("Service not registered: " + callback);
        bound = null;
        new Handler(Looper.getMainLooper()).post(callback::onDisconnected);
    }
}
