/*
 * Stand-in for the Brother printer SDK, which no registry here serves: only the members the app
 * calls. Nothing reaches a printer; what would be printed is written to android.util.Log.
 */
package com.brother.ptouch.sdk;

public class PrinterStatus {
    public PrinterInfo.ErrorCode errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
}
