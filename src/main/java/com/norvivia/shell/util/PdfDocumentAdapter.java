/*
 * Lets the Android print framework print an existing file by passing its bytes through unchanged.
 * The framework calls onLayout first, which reports one document with an unknown page count. It
 * then calls onWrite, which copies the file at path into the destination descriptor and reports
 * every page as written.
 */
package com.norvivia.shell.util;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PdfDocumentAdapter extends PrintDocumentAdapter {

    Context context;
    /**
     * Path of the file to print. It is only opened in onWrite, so a missing file shows up as a
     * write failure and not at construction.
     */
    String path = "";

    public PdfDocumentAdapter(Context context, String path) {
        this.context = context;
        this.path=path;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {

        if (cancellationSignal.isCanceled() ) {
            callback.onLayoutCancelled();
        }
        else {
            PrintDocumentInfo pdi = new PrintDocumentInfo.Builder("file name").
                    setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).
                    setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build();

            // The layout counts as changed only when the new attributes differ from the old ones,
            // so the framework can skip a rewrite otherwise.
            callback.onLayoutFinished(pdi,!newAttributes.equals(oldAttributes));

        }
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        InputStream input=null;
        OutputStream output=null;
        try {
            File file = new File(path);
            input = new FileInputStream(file);
            output = new FileOutputStream(destination.getFileDescriptor());

            byte[] buf = new byte[16384];
            int bytesRead;

            // The read happens before the cancel check, but a cancel still stops the copy before
            // the next chunk is written.
            while ((bytesRead = input.read(buf))>=0 && !cancellationSignal.isCanceled()) {
                output.write(buf, 0, bytesRead);
            }

            // The requested page ranges are ignored. A finished copy always reports ALL_PAGES.
            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
            }
            else  callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        }
        catch (Exception e){
            callback.onWriteFailed(e.getMessage());
            e.printStackTrace();
        }
        finally {
            // Close errors are ignored, including those from streams that were never opened
            // because the file could not be read.
            try {
                input.close();
                output.close();
            } catch (Exception e) {

            }
        }

    }

    @Override
    public void onFinish() {
        super.onFinish();
    }
}
