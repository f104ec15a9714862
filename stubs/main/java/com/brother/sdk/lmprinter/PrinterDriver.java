/*
 * Stand-in for the Brother printer SDK, which no registry here serves: only the members the app
 * calls. Nothing reaches a printer; what would be printed is written to android.util.Log.
 */
package com.brother.sdk.lmprinter;

import android.util.Log;

import com.brother.ptouch.sdk.PrinterInfo;
import com.brother.ptouch.sdk.PrinterStatus;
import com.brother.sdk.lmprinter.setting.PJPrintSettings;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PrinterDriver {
    public static final String TAG = "BrotherPrinter";
    private final Channel channel;

    PrinterDriver(Channel channel) {
        this.channel = channel;
    }

    /**
     * Answers ERROR_FILE_NOT_SUPPORTED for a file it can't read as a PDF (missing, or not starting
     * with "%PDF-"); else logs the file, model and address it printed to and answers ERROR_NONE.
     */
    public PrinterStatus printPDF(String path, PJPrintSettings settings) {
        PrinterStatus status = new PrinterStatus();
        try (FileInputStream in = new FileInputStream(path)) {
            if (!new String(in.readNBytes(5), StandardCharsets.US_ASCII).equals("%PDF-")) throw new IOException("not a PDF");
        } catch (IOException e) {
            Log.e(TAG, "can't print " + path + ": " + e.getMessage());
            status.errorCode = PrinterInfo.ErrorCode.ERROR_FILE_NOT_SUPPORTED;
            return status;
        }
        Log.i(TAG, "printed " + path + " on " + settings.getPrinterModel() + " at " + channel.address);
        return status;
    }

    public void closeChannel() {
        Log.i(TAG, "closed channel at " + channel.address);
    }
}
