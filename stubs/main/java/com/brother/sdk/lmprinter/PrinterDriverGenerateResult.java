/*
 * Stand-in for the Brother printer SDK, which no registry here serves: only the members the app
 * calls. Nothing reaches a printer; what would be printed is written to android.util.Log.
 */
package com.brother.sdk.lmprinter;

public class PrinterDriverGenerateResult {
    private final OpenChannelError error;
    private final PrinterDriver driver;

    PrinterDriverGenerateResult(OpenChannelError error, PrinterDriver driver) {
        this.error = error;
        this.driver = driver;
    }

    public OpenChannelError getError() {
        return error;
    }

    public PrinterDriver getDriver() {
        return driver;
    }
}
