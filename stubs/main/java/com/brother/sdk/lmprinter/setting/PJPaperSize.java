/*
 * Stand-in for the Brother printer SDK, which no registry here serves: only the members the app
 * calls. Nothing reaches a printer; what would be printed is written to android.util.Log.
 */
package com.brother.sdk.lmprinter.setting;

public class PJPaperSize {
    public enum PaperSize { A4, Letter, Legal }

    private final PaperSize paperSize;

    private PJPaperSize(PaperSize paperSize) {
        this.paperSize = paperSize;
    }

    public static PJPaperSize newPaperSize(PaperSize paperSize) {
        return new PJPaperSize(paperSize);
    }
}
