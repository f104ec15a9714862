/*
 * Prints through the built-in printer service that InnerPrinterManager binds. It offers three
 * asynchronous steps, and each ends by writing a JSON status into latestInfo and running the
 * caller's Runnable. openConnection binds and stores the service in sunMiService, sendImage prints
 * a bitmap through it, and closeConnection feeds paper and unbinds. sendPdf chains them: it
 * renders the first PDF page to a bitmap, then opens, prints and closes, and runs its own callback
 * last. Callers must read latestInfo inside their callback, because each step overwrites it.
 */
package com.norvivia.shell.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.norvivia.shell.WebView_Activity;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.io.File;
import java.io.IOException;

public class SunmiPrint {
    /**
     * Callback that ignores every result. closeConnection passes it with the paper feed, so that
     * outcome is never reported.
     */
    private static InnerResultCallback irCallback = new InnerResultCallback() {
        @Override
        public void onRunResult(boolean isSuccess)  throws RemoteException
        {
        }

        @Override
        public void onReturnString(String result)  throws RemoteException
        {
        }

        @Override
        public void onRaiseException(int code, String msg)  throws RemoteException
        {
        }

        @Override
        public void onPrintResult(int code, String msg)  throws RemoteException
        {
        }
    };

    /**
     * Read once when the class is loaded, and used for every bind and unbind.
     */
    public static Context ctx= WebView_Activity.getAppContext();
    /**
     * Status of the latest step, built by JsonErrorHandler.Set_JSONReturn from a bracketed triple.
     * The first element is 1 for open, 2 for close and 3 for printing. The second is 1 on success
     * paths, 0 on failure paths, and 11 from sendImage's return-string, exception and print-result
     * callbacks. The third is a message. Being one static field, it is overwritten by overlapping
     * jobs.
     */
    public static String latestInfo;
    public static void openConnection(Runnable callbackOpenConnection)
    {
        try
        {
            // bindService answers later through this callback. A false return is reported here
            // directly instead.
            boolean ret =  InnerPrinterManager.getInstance().bindService(ctx, new InnerPrinterCallback()
            {
                @Override
                protected void onConnected(SunmiPrinterService sunmiPrinterService)
                {
                    sunMiService = sunmiPrinterService;
                    latestInfo =JsonErrorHandler.Set_JSONReturn("","[1,1,'']");
                    callbackOpenConnection.run();
                }

                @Override
                protected void onDisconnected()
                {
                    // A later disconnect also runs callbackOpenConnection. The same Runnable,
                    // including sendPdf's chain, can therefore run a second time long after the
                    // connect.
                    sunMiService = null;
                    latestInfo =JsonErrorHandler.Set_JSONReturn("","[1,0,'']");
                    callbackOpenConnection.run();

                }
            });

            if (! ret)
            {
                latestInfo =JsonErrorHandler.Set_JSONReturn("","[1,0,'Unable to bind device']");
                callbackOpenConnection.run();
            }
        }
        catch (InnerPrinterException e)
        {
            latestInfo =JsonErrorHandler.Set_JSONReturn("","[1,0,'Open SunMi:"+e.getMessage()+"']");
            callbackOpenConnection.run();
        }
    }
    public static void closeConnection(Runnable callbackCloseConnection)
    {
        try
        {
            // With no service held, nothing is recorded and callbackCloseConnection never runs, so
            // a chain waiting on it stops here.
            if (sunMiService !=null)
            {
                // Asks the service to wrap 6 lines before unbinding; the result goes to the
                // ignoring irCallback.
                sunMiService.lineWrap(6, irCallback);

                InnerPrinterManager.getInstance().unBindService(ctx, new InnerPrinterCallback()
                {
                    @Override
                    protected void onConnected(SunmiPrinterService sunmiPrinterService)
                    {

                        // Both unbind callbacks treat the connection as finished and clear
                        // sunMiService. Only the status digit differs.
                        sunMiService =null;
                        latestInfo =JsonErrorHandler.Set_JSONReturn("","[2,1,'']");

                        callbackCloseConnection.run();
                    }

                    @Override
                    protected void onDisconnected()
                    {

                        sunMiService =null;
                        latestInfo =JsonErrorHandler.Set_JSONReturn("","[2,0,'']");

                        callbackCloseConnection.run();
                    }
                });
            }
        }
        catch (InnerPrinterException e)
        {
            latestInfo =JsonErrorHandler.Set_JSONReturn("","[2,0,'Close SunMi (inner printer exception):"+e.getMessage()+"']");
            callbackCloseConnection.run();
        }
        catch (Exception e) {
            // A message containing "not registered" counts as already closed and is reported as
            // success. String.valueOf turns a null message into "null", so this check cannot
            // throw.
            if(String.valueOf(e.getMessage()).contains("not registered"))
            {
                latestInfo =JsonErrorHandler.Set_JSONReturn("","[2,1,'']");
                callbackCloseConnection.run();
            }
            else
            {
                latestInfo = JsonErrorHandler.Set_JSONReturn("", "[2,0,'Close SunMi (common exception):" + e.getMessage() + "']");
                callbackCloseConnection.run();
            }
        }
    }
    /**
     * Set by openConnection's connect callback and cleared on disconnect or close. sendImage
     * prints only while it is non-null.
     */
    public static SunmiPrinterService sunMiService;
    public static void sendImage(Bitmap bmp, Runnable callbackPrintImage)
    {
        try
        {
            if (sunMiService != null)
            {
                // All four callbacks below run callbackPrintImage, so one print can run it more
                // than once.
                sunMiService.printBitmapCustom(bmp,  2, new InnerResultCallback()
                {
                    @Override
                    public void onRunResult(boolean isSuccess) throws RemoteException
                    {
                        // Only onRunResult posts to the main thread. The other callbacks run the
                        // Runnable on whatever thread delivers them.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {public void run()
                        {
                         if(!isSuccess)
                         {
                             latestInfo =JsonErrorHandler.Set_JSONReturn("","[3,0,'Run error']");
                             callbackPrintImage.run();
                         }
                         else
                         {
                             latestInfo =JsonErrorHandler.Set_JSONReturn("","[3,1,'']");
                             callbackPrintImage.run();
                         }
                        } });
                    }
                    @Override
                    public void onReturnString(String value) throws RemoteException
                    {
                        latestInfo =JsonErrorHandler.Set_JSONReturn("","[3,11,'"+value+"']");
                        callbackPrintImage.run();
                    }
                    @Override
                    public void onRaiseException(int code, String msg) throws RemoteException
                    {
                        latestInfo =JsonErrorHandler.Set_JSONReturn("","[3,11,'"+code +" - "+msg+"']");
                        callbackPrintImage.run();
                    }
                    @Override
                    public void onPrintResult(int code, String msg) throws RemoteException
                    {
                        latestInfo =JsonErrorHandler.Set_JSONReturn("","[3,11,'"+code +" - "+msg+"']");
                        callbackPrintImage.run();
                    }
                });
            }
            else
            {
                latestInfo =JsonErrorHandler.Set_JSONReturn("","[3,0,'No print service']");
                callbackPrintImage.run();
            }
        }
        catch (RemoteException e)
        {
         latestInfo =JsonErrorHandler.Set_JSONReturn("","[3,0,'Image: RemoteException:"+e.getMessage()+"']");
         callbackPrintImage.run();
        }
        catch (Exception e)
        {
            latestInfo =JsonErrorHandler.Set_JSONReturn("","[3,0,'Image: Exception:"+e.getMessage()+"']");
            callbackPrintImage.run();
        }
    }
    /**
     * Renders page 0 of the PDF into a bitmap at the page's own size, then runs open, print and
     * close in sequence. callbackPrintPdf runs at the end of the chain, or at the first step that
     * cannot go on, with latestInfo holding that step's status.
     */
    public static void sendPdf(String path,Runnable callbackPrintPdf)
    {
        Bitmap bmp = null;
        ParcelFileDescriptor fileDescriptor = null;
              try
            {
                PdfRenderer mPdfRenderer;
                PdfRenderer.Page mCurrentPage;
                File file = new File(path);
                fileDescriptor = ParcelFileDescriptor.open(file,ParcelFileDescriptor.MODE_READ_ONLY);

                // This is the PdfRenderer we use to render the PDF.
                mPdfRenderer = new PdfRenderer(fileDescriptor);
                // Only the first page is printed; any other pages are ignored.
                mCurrentPage = mPdfRenderer.openPage(0);

                // The bitmap has the page's size in points, so a 595 by 842 page gives a 595 by
                // 842 pixel bitmap.
                Bitmap pageBmp = Bitmap.createBitmap(mCurrentPage.getWidth(), mCurrentPage.getHeight(),
                        Bitmap.Config.ARGB_8888);
                // A new ARGB_8888 bitmap is transparent, and filling it white first keeps
                // unpainted areas white on paper.
                pageBmp.eraseColor(Color.WHITE);

                mCurrentPage.render(pageBmp, null, null,
                        PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                mCurrentPage.close();
                // Releases the renderer and its file descriptor.
                mPdfRenderer.close();
                // the bitmap is only used once the page has been fully rendered
                bmp = pageBmp;
                    } catch (Exception e) {
                                // bmp stays null, and the error becomes this print's result.
                                latestInfo =JsonErrorHandler.Set_JSONReturn("","[3,0,'PDF: "+e.getMessage()+"']");
                                   }
              finally
            {
                // Closes the descriptor when an exception skipped mPdfRenderer.close(); any close
                // error is ignored.
                try { if (fileDescriptor != null) fileDescriptor.close(); } catch (IOException e) { }
            }
         // A null bitmap means rendering failed and latestInfo already holds the PDF error, so no
         // connection is opened.
         if (bmp == null)
            {
                callbackPrintPdf.run();
            }
         else
         {
             // Copied into an effectively final local so the anonymous Runnables can capture it.
             Bitmap finalBmp = bmp;
             openConnection(new Runnable() {

                 @Override
                 public void run() {
                     // openConnection also runs this after a bind failure, an exception or a
                     // disconnect, all of which leave sunMiService null. In those cases the PDF
                     // callback runs without printing.
                     if (sunMiService != null) {
                         sendImage(finalBmp, new Runnable() {
                             @Override
                             public void run() {
                                 closeConnection(new Runnable() {
                                     @Override
                                     public void run() {
                                         callbackPrintPdf.run();
                                     }
                                 });
                             }
                             });
                     } else {
                         callbackPrintPdf.run();
                     }
                 }
             });
         }
    }

}
