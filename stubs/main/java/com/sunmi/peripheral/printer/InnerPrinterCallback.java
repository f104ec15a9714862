/*
 * Stand-in for the Sunmi built-in printer service, which no registry here serves: only the members
 * the app calls. Binding answers later on the main thread, as a bound service does; what would be
 * printed is written to android.util.Log.
 */
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
