/*
 * Stand-in for the Brother printer SDK, which no registry here serves: only the members the app
 * calls. Nothing reaches a printer; what would be printed is written to android.util.Log.
 */
package com.brother.sdk.lmprinter.setting;

import com.brother.sdk.lmprinter.PrinterModel;

public class PJPrintSettings {
    public enum FeedMode { NoFeed, FixedPage, EndOfPage }

    private final PrinterModel printerModel;
    private FeedMode feedMode;
    private PJPaperSize paperSize;
    private String workPath;

    public PJPrintSettings(PrinterModel printerModel) {
        this.printerModel = printerModel;
    }

    public PrinterModel getPrinterModel() {
        return printerModel;
    }

    public void setFeedMode(FeedMode feedMode) {
        this.feedMode = feedMode;
    }

    public void setPaperSize(PJPaperSize paperSize) {
        this.paperSize = paperSize;
    }

    public void setWorkPath(String workPath) {
        this.workPath = workPath;
    }
}
