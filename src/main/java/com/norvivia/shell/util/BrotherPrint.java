/*
 * Prints PDF files over Bluetooth through the printer SDK's driver with PJ print settings, and
 * reports progress and errors as toasts. The static printPDF entry derives a PrinterModel from the
 * port string and calls printFiles_API21. That method appends each comma-separated file to a
 * shared queue, rendering its pages into one tall bitmap, and starts a PrinterThread unless a
 * print loop is already running. The thread's doPrint drains the queue, opening a fresh Bluetooth
 * channel per file and handing the PDF path to the driver. The worker and the caller share the
 * queue, currPDF and mPrintResult, and status flows back through MyHandler on the thread that
 * called printFiles_API21.
 */
package com.norvivia.shell.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import com.brother.ptouch.sdk.PrinterInfo;
import com.brother.ptouch.sdk.PrinterStatus;
import com.brother.sdk.lmprinter.Channel;
import com.brother.sdk.lmprinter.OpenChannelError;
import com.brother.sdk.lmprinter.PrinterDriver;
import com.brother.sdk.lmprinter.PrinterDriverGenerateResult;
import com.brother.sdk.lmprinter.PrinterDriverGenerator;
import com.brother.sdk.lmprinter.PrinterModel;
import com.brother.sdk.lmprinter.setting.PJPaperSize;
import com.brother.sdk.lmprinter.setting.PJPrintSettings;
import com.norvivia.shell.WebView_Activity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BrotherPrint {
    /**
     * Set true by doPrint for the whole of its loop; while it is true, printFiles_API21 starts no
     * new worker, so newly added files simply join the queue the running loop is draining.
     */
    private Boolean bPrinting = false;
    /**
     * FIFO queue of pending jobs: addFiles_API21 appends at the end and doPrint removes from index
     * 0.
     */
    private List<MainPDFFile> aImageFiles = new ArrayList<MainPDFFile>();
    /**
     * The job currently being printed; MyHandler reads its description and copy counters to label
     * every toast, so it starts as an empty placeholder rather than null.
     */
    MainPDFFile currPDF = new MainPDFFile("", 1, "", "", "");

    private PrinterModel PrinterModelType;
    private String PrinterMACAddress;
    /**
     * A single Message field reused for every post; each post obtains a fresh Message from mHandle
     * before sending it.
     */
    private Message msg;
    private MyHandler mHandle;
    /**
     * Result of the last driver print; replaced at each thread start and read by showResult after
     * doPrint returns.
     */
    private PrinterStatus mPrintResult;

    /**
     * Lazily created shared instance used by printPDF, so successive calls share one queue and one
     * printing flag.
     */
    public static BrotherPrint brotherPrinter;

    public static void printPDF(String fileName, String printerPort, String printerMAC, int nrCopies) {
        if (brotherPrinter == null) brotherPrinter = new BrotherPrint();
        // printerPort must have at least six characters, and this substring runs outside the try,
        // so a shorter string throws to the caller. Only the first six characters are kept and
        // hyphens become underscores, e.g. "AB-123x" becomes "AB_123", which must match a
        // PrinterModel constant name or valueOf throws and the catch shows the wrong-printer
        // toast.
        String selectedPrinter = printerPort.substring(0, 6);
        try {
            PrinterModel myModel = PrinterModel.valueOf(selectedPrinter.replace("-","_"));
            // The render scale is fixed at 8, so each page bitmap is 210*8 by 297*8 = 1680 by 2376
            // pixels; any exception from queuing or starting the print ends in the same toast as a
            // bad model name.
            brotherPrinter.printFiles_API21(WebView_Activity.getAppContext(), fileName, printerMAC, nrCopies, 8, myModel);

        } catch(Exception e) {
            Toast.makeText(WebView_Activity.getAppContext(), "Napačen brother tiskalnik: " + selectedPrinter, Toast.LENGTH_SHORT).show();
        }
  	}
	
	/**
	 * Message codes posted to MyHandler, which switches on them: the 100xx values mark print
	 * lifecycle events and the 1xx values report errors.
	 */
	public class Common {
	    public static final int MSG_SDK_EVENT = 10001;
	    public static final int MSG_PRINT_START = 10002;
	    public static final int MSG_PRINT_END = 10003;
	    public static final int MSG_PRINT_CANCEL = 10004;
        public static final int MSG_TRANSFER_START = 10005;
        public static final int MSG_WRONG_OS = 10006;
        public static final int MSG_NO_USB = 10007;
        public static final int MSG_DATA_SEND_START = 10030;
        public static final int MSG_DATA_SEND_END = 10031;

        public static final int ERPO_PROGRESS_INFO = 101;
        public static final int ERPO_PAGES_ERROR = 102;
        public static final int ERPO_FILE_NOT_FOUND = 103;
        public static final int ERPO_FILE_NOT_PDF = 104;
        public static final int ERPO_IMAGE_DATA_ERROR = 105;
        public static final int ERPO_IMAGE_PRINT_ERROR = 106;
        public static final int ERPO_PRINTER_THREAD_RUN = 107;
        public static final int ERPO_OPENCHANELL = 108;
    }

    /**
     * Returned by Create_BMPList: one bitmap holding all pages stacked vertically, plus the page
     * count.
     */
    public class BMPList {
        public Bitmap bmp;
        public int nrPages;

        public BMPList(Bitmap finalBmp, int numPages) {
            bmp = finalBmp;
            nrPages = numPages;
        }
    }

    /**
     * One queued print job. description and filePrefix both hold the upper-cased file name without
     * ".PDF", filePath holds the directory part, and nrPages and img are filled in only when
     * rendering succeeds.
     */
    private class MainPDFFile {
        public String fileName = "";
        public String description = "";
        public int nrOfCopies = 1;
        public int currCopy = 1;

        public String filePath = "";
        public String filePrefix = "";
        public int nrPages = 1;
        public int currPage = 1;
        public Bitmap img = null;

        public MainPDFFile(String fName, int nrCopies, String pDesc, String fPath, String fPrefix) {
            fileName = fName;
            nrOfCopies = nrCopies;
            description = pDesc;
            filePath = fPath;
            filePrefix = fPrefix;
        }
    }

    /**
     * Splits sfileName on commas and queues one job per piece, each with the same copy count; null
     * queues nothing. Example: "/d/a.pdf,/d/b.pdf" queues a.pdf and then b.pdf, and a trailing
     * comma ends the loop without adding an empty entry.
     */
    public void addFiles_API21(String sfileName, int copies, int imgScale) {
        String fileName = "";
        String remainingFileNames = null;

        if (sfileName != null) remainingFileNames = sfileName; else return;

        // comma separated list of PDF files
        while ( !remainingFileNames.equals("") ) {
            int intPos = remainingFileNames.indexOf(",");
            if (intPos >= 0) {
                fileName = remainingFileNames.substring(0, intPos);
                remainingFileNames = remainingFileNames.substring(intPos + 1);
            } else {
                fileName = remainingFileNames;
                remainingFileNames = "";
            }
            File pdfFile = new File(fileName);
            // replace strips every ".PDF" from the upper-cased name, e.g. "label.pdf" gives
            // "LABEL".
            String fName = pdfFile.getName().toUpperCase().replace(".PDF", "");
            String fPath = pdfFile.getPath();
            // The directory part is the path up to the first occurrence of the bare name, e.g.
            // "/d/label.pdf" gives "/d/"; doPrint later passes it to the driver as the work path.
            MainPDFFile newPdf = new MainPDFFile(fileName, copies, fName, pdfFile.getPath().substring(0,fPath.indexOf(pdfFile.getName())), fName);
            // Rendering runs synchronously on the calling thread before any print starts. On
            // failure Create_BMPList posts ERPO_PAGES_ERROR and returns null, and the job is still
            // queued with nrPages 1 and no image.
            BMPList imgPages = Create_BMPList(fileName, imgScale);
            if (imgPages != null) {
                newPdf.img = imgPages.bmp;
                newPdf.nrPages = imgPages.nrPages;
            }
            aImageFiles.add(newPdf);
        }
    }

    /**
     * Renders every page at a fixed A4-shaped size of 210 by 297 times imgScale and stacks the
     * pages into one bitmap, pageHeight rows per page. Memory grows with page count: at scale 8 a
     * 3-page file gives 1680 by 7128 pixels at 4 bytes each, about 48 MB. Any failure posts to
     * mHandle, so the handler must already exist, as printFiles_API21 ensures by creating it
     * first.
     */
    public BMPList Create_BMPList(String fileName, int imgScale) {

        try {
            File file = new File(fileName);
            PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));

            // number of pages in pdf
            int pageCount = renderer.getPageCount();

            int pageWidth = 210 * imgScale;
            int pageHeight = 297 * imgScale;
            Bitmap finalBmp = Bitmap.createBitmap(pageWidth, (pageHeight * pageCount), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(finalBmp);

            // take renders from each page
            for (int i = 0; i < pageCount; i++) {
                PdfRenderer.Page page = renderer.openPage(i);

                Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                // Page.render draws only the page content, so the bitmap is filled with white
                // first to avoid a transparent background.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                // PdfRenderer allows only one open page at a time, so each page is closed before
                // the next openPage.
                page.close();

                if (i == 0) {
                    canvas.drawBitmap(bitmap, 0, 0, null);
                } else {

                    // Page i starts at row pageHeight*i + 1, e.g. at scale 8 page 1 starts at row
                    // 2377 and page 2 at row 4753.
                    canvas.drawBitmap(bitmap, 0, ((pageHeight * i) + 1), null);
                }
                // The per-page bitmap can be recycled at once because drawBitmap has already
                // copied its pixels into finalBmp.
                bitmap.recycle();
            }
            // Also closes the file descriptor the renderer was given.
            renderer.close();
            return new BMPList(finalBmp, pageCount);
        } catch (IOException e) {
            msg = mHandle.obtainMessage(Common.ERPO_PAGES_ERROR);
            mHandle.sendMessage(msg);
        } catch (Exception e) {
            msg = mHandle.obtainMessage(Common.ERPO_PAGES_ERROR);
            mHandle.sendMessage(msg);
        }
        return null;
    }

    /**
     * Binds a new MyHandler to the calling thread's Looper, so the caller must be on a thread that
     * has one, such as the main thread. It stores the address and model for doPrint, queues the
     * files, and starts the worker only when no print loop is running. A call made during printing
     * replaces the address and model that the running loop reads for its remaining files.
     */
    public void printFiles_API21(Context mContext, String fileName, String btAddress, int nrCopies, int imgScale,  PrinterModel ModelType) {
        mHandle = new MyHandler(mContext);
        PrinterMACAddress = btAddress;
        PrinterModelType = ModelType;

        addFiles_API21(fileName, nrCopies, imgScale);

        if (!bPrinting) {
            // Seeds the placeholder's description from the first queued file, so the
            // MSG_PRINT_START toast, posted before doPrint takes any file, can name that file.
            if (aImageFiles.size() > 0) if (currPDF.description == "") currPDF.description = aImageFiles.get(0).description;
            print();
        }
    }

    public void print() {
        // Each call starts a separate thread; printFiles_API21 uses bPrinting so that no second
        // worker drains the same queue.
        new PrinterThread().start();
    }

    /**
     * Returns "Success" for ERROR_NONE and otherwise the error code's string form, which MyHandler
     * compares against names such as "ERROR_NOT_SAME_MODEL".
     */
    protected String showResult() {
        return mPrintResult.errorCode == PrinterInfo.ErrorCode.ERROR_NONE ? "Success" : mPrintResult.errorCode.toString();
    }

    /**
     * Wraps doPrint between MSG_PRINT_START and MSG_PRINT_END. The result string is stored in the
     * handler before MSG_PRINT_END is sent, because handleMessage reads it when it handles that
     * message.
     */
    protected class PrinterThread  extends Thread {
        @Override
        public void run() {
            try {
                Looper.prepare();
                msg = mHandle.obtainMessage(Common.MSG_PRINT_START);
                mHandle.sendMessage(msg);
                mPrintResult = new PrinterStatus();

                doPrint();
                mHandle.setResult(showResult());
                msg = mHandle.obtainMessage(Common.MSG_PRINT_END);
                mHandle.sendMessage(msg);
            } catch (Exception ex) {
                msg = mHandle.obtainMessage(Common.ERPO_PRINTER_THREAD_RUN);
                mHandle.sendMessage(msg);
            }
        }
    }

    /**
     * Drains the queue in order with one Bluetooth session per file. A missing file, a non-PDF
     * name, a failed channel open or an exception each posts its own error and moves on to the
     * next file. A driver result other than ERROR_NONE stops the loop and leaves the remaining
     * jobs for the next printFiles_API21 call.
     */
    protected void doPrint() {
        bPrinting = true;

        while (aImageFiles.size() > 0) {
            // currPDF is what MyHandler reads to label its toasts, so it is switched to this job
            // before any message for it is posted.
            currPDF = aImageFiles.remove(0);
            if (!fileExist(currPDF.fileName)) {
                msg = mHandle.obtainMessage(Common.ERPO_FILE_NOT_FOUND);
                mHandle.sendMessage(msg);
                continue;
            }
            if (!isPdfFile(currPDF.fileName)) {
                msg = mHandle.obtainMessage(Common.ERPO_FILE_NOT_PDF);
                mHandle.sendMessage(msg);
                continue;
            }

            msg = mHandle.obtainMessage(Common.ERPO_PROGRESS_INFO);
            mHandle.sendMessage(msg);

            try {
                BluetoothAdapter mBa = BluetoothAdapter.getDefaultAdapter();
                // A new Bluetooth channel is opened for each file, and closed once it is printed.
                PrinterDriverGenerateResult driverGenerateResult = PrinterDriverGenerator.openChannel(Channel.newBluetoothChannel(PrinterMACAddress, mBa));
                // If the channel fails to open, the error is reported and the loop goes on to the
                // next file.
                if (driverGenerateResult.getError().getCode() != OpenChannelError.ErrorCode.NoError) {
                    msg = mHandle.obtainMessage(Common.ERPO_OPENCHANELL);
                    mHandle.sendMessage(msg);
                    continue;
                }

                File file = new File(currPDF.filePath);
                if (fileExist(currPDF.fileName)) {
                    PrinterDriver printerDriver = driverGenerateResult.getDriver();

                    // The settings fix A4 paper in fixed-page feed mode for the configured model,
                    // with the job's directory as the work path.
                    PJPrintSettings printSettings = new PJPrintSettings(PrinterModelType);
                    printSettings.setFeedMode(PJPrintSettings.FeedMode.FixedPage);
                    printSettings.setPaperSize(PJPaperSize.newPaperSize(PJPaperSize.PaperSize.A4));
                    printSettings.setWorkPath(file.toString());
                    mPrintResult = printerDriver.printPDF(currPDF.fileName, printSettings);
                }
                // The channel is closed after each file and before the result check, so a failed
                // print still releases the connection.
                driverGenerateResult.getDriver().closeChannel();

                // Stops at the first failed file; the jobs not yet taken stay in aImageFiles.
                if (mPrintResult.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) break;

            } catch(Exception e) {
                msg = mHandle.obtainMessage(Common.ERPO_IMAGE_PRINT_ERROR);
                mHandle.sendMessage(msg);
                continue;
            }
        }
        // Cleared once the queue is empty or the loop breaks on a failure, so the next
        // printFiles_API21 call can start a new worker.
        bPrinting = false;
    }

    /**
     * Only checks that the path exists, so a directory with that name also passes.
     */
    public boolean fileExist(String fName){
           File file = new File(fName);
        if(file.exists()){
            return true;
        }
        return false;
    }

    /**
     * Compares the text after the last dot with "pdf", ignoring case: "/d/a.Pdf" passes and
     * "/d/a.pdf.txt" fails, and a name with no dot is compared as a whole.
     */
    public boolean isPdfFile(String fName) {
        int intPos = fName.lastIndexOf(".", fName.length());
        String extFile = fName.substring((intPos + 1), fName.length());
        if (extFile.equalsIgnoreCase("pdf"))
            return true;
        else
            return false;
    }

    /**
     * Turns the posted codes into short toasts on the Looper of the thread that created it,
     * labelling each toast with currPDF.
     */
    public class MyHandler extends Handler {
        public static final int FUNC_OTHER = 1;
        public static final int FUNC_SETTING = 2;

        private Context mContext;
        private String mResult;
        private boolean isCancelled = false;
        private int funcID = FUNC_OTHER;

        public MyHandler(Context context) {
            mContext = context;
        }
        public void setResult(String result) {
            mResult = result;
        }

        @Override
        public void handleMessage(Message msg) {
            String currFileDesc = currPDF.description;
            String currCopyInfo = "";
            // Adds a copy suffix only when more than one copy was requested, e.g. description
            // "LABEL", nrOfCopies 3 and currCopy 1 give "LABEL (Kopija 1/3) -".
            if (currPDF.nrOfCopies > 1) currCopyInfo = "(Kopija " + currPDF.currCopy + "/" + currPDF.nrOfCopies + ")";
            if (!currCopyInfo.equals("")) {
                currFileDesc = currFileDesc  + " " +  currCopyInfo + " -";
            }

            switch (msg.what) {
                case Common.MSG_SDK_EVENT:
                    // SDK events carry their kind in obj; its string is compared against each
                    // PrinterInfo.Msg name in turn, and an event that matches none shows nothing.
                    String msgString = msg.obj.toString();
                    if (msgString.equals(PrinterInfo.Msg.MESSAGE_START_COMMUNICATION.toString())) {
                        Toast.makeText(mContext, currFileDesc + " - Povezovanje (priprava)...", Toast.LENGTH_SHORT).show();
                    } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_START_CREATE_DATA.toString())) {
                        Toast.makeText(mContext, currFileDesc + " - Dokument (kreiranje)...", Toast.LENGTH_SHORT).show();
                    } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_START_SEND_DATA.toString())) {
                        if (funcID == FUNC_SETTING)
                            Toast.makeText(mContext, currFileDesc + " - Dokument (pošiljanje)...", Toast.LENGTH_SHORT).show();
                        else {
                            Toast.makeText(mContext,  currFileDesc + " - Dokument (pošiljanje)...", Toast.LENGTH_SHORT).show();
                        }
                    } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_START_SEND_TEMPLATE.toString())) {
                        Toast.makeText(mContext, currFileDesc + " - Dokument (prenos)...", Toast.LENGTH_SHORT).show();
                    } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_END_SEND_DATA.toString())) {
                        if (!(funcID == FUNC_SETTING))
                            Toast.makeText(mContext, currFileDesc + " - Tiskanje...", Toast.LENGTH_SHORT).show();
                    } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_END_SEND_TEMPLATE.toString())) {
                        Toast.makeText(mContext, currFileDesc + " - Dokument (poslan)...", Toast.LENGTH_SHORT).show();
                    } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_PRINT_COMPLETE.toString())) {
                        Toast.makeText(mContext, currFileDesc + " - Tiskanje (končano)", Toast.LENGTH_SHORT).show();
                    } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_PRINT_ERROR.toString())) {
                        Toast.makeText(mContext, "NAPAKA: " + currPDF.description + " - Runtime error occured", Toast.LENGTH_SHORT).show();
                    } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_END_COMMUNICATION.toString())) {
                        Toast.makeText(mContext, currFileDesc + " - Prenos (zapiranje)" , Toast.LENGTH_SHORT).show();
                    } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_PAPER_EMPTY.toString())) {
                        if (!isCancelled) {
                            Toast.makeText(mContext, currPDF.description + " - Prosim nastavite papir", Toast.LENGTH_SHORT).show();
                        }
                    } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_START_COOLING.toString())) {
                        Toast.makeText(mContext, currPDF.description + " - Ohlajanje tiskalnika (start)", Toast.LENGTH_SHORT).show();
                    } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_END_COOLING.toString())) {
                        Toast.makeText(mContext, currPDF.description + " - Ohlajanje tiskalnika (end)", Toast.LENGTH_SHORT).show();
                    } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_WAIT_PEEL.toString())) {
                        Toast.makeText(mContext, currPDF.description + " - Wait for peeling label", Toast.LENGTH_SHORT).show();
                    } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_START_SEND_TEMPLATE.toString())) {
                        Toast.makeText(mContext, currPDF.description + " - Prenašanje datoteke", Toast.LENGTH_SHORT).show();
                    } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_START_UPDATE_BLUETOOTH_SETTING.toString())) {
                        Toast.makeText(mContext, currPDF.description + " - Prenašanje BT nastavitev", Toast.LENGTH_SHORT).show();
                    } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_START_GET_BLUETOOTH_SETTING.toString())) {
                        Toast.makeText(mContext, currPDF.description + " - Sprejem BT nastavitev", Toast.LENGTH_SHORT).show();
                    } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_START_GET_TEMPLATE_LIST.toString())) {
                        Toast.makeText(mContext, currPDF.description + " - Prejemanje seznama predlog", Toast.LENGTH_SHORT).show();
                    } else if (msgString.equals(PrinterInfo.Msg.MESSAGE_START_REMOVE_TEMPLATE_LIST.toString())) {
                        Toast.makeText(mContext, currPDF.description + " - Brisanje predlog", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Common.MSG_PRINT_START:
                    Toast.makeText(mContext, currFileDesc + " - Povezovanje (začetek)...", Toast.LENGTH_SHORT).show();
                    break;
                case Common.MSG_PRINT_CANCEL:
                    Toast.makeText(mContext, currPDF.description + " - Tiskanje preklicano... ", Toast.LENGTH_SHORT).show();
                    break;
                case Common.MSG_TRANSFER_START:
                    Toast.makeText(mContext,currFileDesc + " - Prenos (začetek)...", Toast.LENGTH_SHORT).show();
                    break;
                case Common.MSG_WRONG_OS:
                    Toast.makeText(mContext,currPDF.description + " - Android OS ni podprt", Toast.LENGTH_SHORT).show();
                    break;
                case Common.MSG_NO_USB:
                    Toast.makeText(mContext,currPDF.description + " - USB naprava ni najdena", Toast.LENGTH_SHORT).show();
                    break;
                case Common.ERPO_PROGRESS_INFO:
                    Toast.makeText(mContext, currFileDesc + " - Začetek tiskanja ENE strani...", Toast.LENGTH_SHORT).show();
                    break;
                case Common.ERPO_PAGES_ERROR:
                    Toast.makeText(mContext, "NAPAKA: " + currPDF.description + " - Pages error", Toast.LENGTH_SHORT).show();
                    break;
                case Common.ERPO_FILE_NOT_FOUND:
                    Toast.makeText(mContext, "NAPAKA: " + currPDF.description + " - Dokument ni najden", Toast.LENGTH_SHORT).show();
                    break;
                case Common.ERPO_FILE_NOT_PDF:
                    Toast.makeText(mContext, "NAPAKA: " + currPDF.description + " - Datoteka ni tipa PDF", Toast.LENGTH_SHORT).show();
                    break;
                case Common.ERPO_IMAGE_DATA_ERROR:
                    Toast.makeText(mContext, "NAPAKA: " + currPDF.description + " - Datoteka popravljena v sliko", Toast.LENGTH_SHORT).show();
                    break;
                case Common.ERPO_IMAGE_PRINT_ERROR:
                    Toast.makeText(mContext, "NAPAKA: " + currPDF.description + " - Napaka pri tiskanju slike dokumenta", Toast.LENGTH_SHORT).show();
                    break;
                case Common.ERPO_PRINTER_THREAD_RUN:
                    Toast.makeText(mContext, "NAPAKA: " + currPDF.description + " - Napaka pri zagonu povezave bluetooth", Toast.LENGTH_SHORT).show();
                    break;
                case Common.ERPO_OPENCHANELL:
                    Toast.makeText(mContext, "NAPAKA: " + currPDF.description + " - Napaka pri odpiranju kanala", Toast.LENGTH_SHORT).show();
                    break;

                case Common.MSG_DATA_SEND_START:
                    Toast.makeText(mContext, currFileDesc + " - Povezovanje (začetek)...", Toast.LENGTH_SHORT).show();
                    break;

                case Common.MSG_PRINT_END:
                case Common.MSG_DATA_SEND_END:
                    // mResult is the string stored by setResult: "Success" shows nothing, two
                    // known error names get their own toasts, and any other name is shown raw
                    // after a "1000: " prefix.
                    switch (mResult) {
                        case "Success":
                            break;
                        case "ERROR_CONNECT_SOCKET_FAILED":
                            Toast.makeText(mContext, "NAPAKA: " + currPDF.description + " - Povezovanje s tiskalnikom", Toast.LENGTH_SHORT).show();
                            break;
                        case "ERROR_NOT_SAME_MODEL":
                            Toast.makeText(mContext, "NAPAKA: " + currPDF.description + " - Model tiskalnika ni nastavljen pravilno", Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(mContext, "1000: " + mResult, Toast.LENGTH_SHORT).show();
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
