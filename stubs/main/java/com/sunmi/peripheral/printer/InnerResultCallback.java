/*
 * Stand-in for the Sunmi built-in printer service, which no registry here serves: only the members
 * the app calls. Binding answers later on the main thread, as a bound service does; what would be
 * printed is written to android.util.Log.
 */
package com.sunmi.peripheral.printer;

import android.os.RemoteException;

public abstract class InnerResultCallback {
    public abstract void onRunResult(boolean isSuccess) throws RemoteException;

    public abstract void onReturnString(String result) throws RemoteException;

    public abstract void onRaiseException(int code, String msg) throws RemoteException;

    public abstract void onPrintResult(int code, String msg) throws RemoteException;
}
