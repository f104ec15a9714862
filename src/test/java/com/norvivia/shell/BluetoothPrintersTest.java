/*
 * Robolectric tests of the bridge's Bluetooth search, enable, pair and serial print, Brother and
 * Sunmi PDF printing, USB printer and system print methods. They run against the activity and
 * bridge that ShellTestBase provides. Each test puts the Android shadows (Bluetooth adapter and
 * devices, USB manager, print manager) into the needed state, calls the bridge and checks the
 * returned JSON. Results that arrive later are waited for: JavaScript pushed to the page with
 * awaitJs and callbackResult, log lines with logs, and toasts by polling. RecordingPrintManager
 * takes the place of PrintManager.print, so the test can drive the adapter that the app hands
 * over.
 */
package com.norvivia.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;

import com.norvivia.shell.util.BTPrint;
import com.norvivia.shell.util.BrotherPrint;
import com.norvivia.shell.util.SunmiPrint;
import com.norvivia.shell.util.USBPrinter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Installs RecordingPrintManager for every test of this class.
 */
@Config(shadows = BluetoothPrintersTest.RecordingPrintManager.class)
public class BluetoothPrintersTest extends ShellTestBase {
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * The action of the USB permission broadcast; the permission test waits until a receiver for
     * it is registered.
     */
    private static final String USB_PERMISSION = "com.norvivia.Liga.USB_PERMISSION";

    /** The print system's side of PrintManager: keeps what the app hands it. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static because the shadow and the test are separate objects; the last print call wins.
         */
        static String jobName;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobName = name;
            adapter = documentAdapter;
            return null;
        }
    }

    private BluetoothAdapter adapter() {
        // Grants the scan and connect permissions and turns the shadow adapter on, so BTAdapter
        // gets past both checks.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    private BluetoothDevice device(BluetoothAdapter adapter, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName(name);
        // The imaging major class is 0x0600, that is 1536, which is the third value the search
        // answer is expected to carry.
        shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING));
        return device;
    }

    private File pdf(String name, String... mediaBoxes) throws Exception {
        // Builds a minimal PDF with one page object per media box, numbered from 3. For example,
        // two boxes give /Count 2 and page objects 3 and 4.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Count ")
                .append(mediaBoxes.length).append(" >> endobj\n");
        for (int i = 0; i < mediaBoxes.length; i++) {
            pdf.append(i + 3).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [").append(mediaBoxes[i]).append("] >> endobj\n");
        }
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), pdf.append("trailer << /Root 1 0 R >>\n%%EOF\n").toString().getBytes());
        return file;
    }

    private static List<String> logs(String tag, int count) throws InterruptedException {
        // Idles the main looper and sleeps 10 ms up to 500 times, about 5 s, until count lines
        // exist. Then it returns every message for the tag, even when fewer arrived.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag(tag).size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void searchPushesPairedAndFoundDevices() throws Exception {
        BluetoothAdapter adapter = adapter();
        BluetoothDevice printer = device(adapter, "Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));

        String answer = bridge.settings_SearchBluetoothInvisible(true);
        // The direct answer is the paired printer's name, address and class; the pushed result
        // repeats it inside a list with status 5 and an empty result.
        String expected = "[\"Printer\", \"" + MAC + "\", 1536]";
        assertEquals(expected, answer);
        awaitJs(js -> js.equals("settings_SearchBluetoothInvisible_Result(\"{\\\"result\\\":\\\"\\\"}\", 5, " + JSONObject.quote("[" + expected + "]") + ")"));
        assertTrue(adapter.isDiscovering());

        // Each broadcast must push a line for the printer with its status: 11 for found, 10 for
        // name changed and 12 for bond state changed.
        String[] actions = {BluetoothDevice.ACTION_FOUND, BluetoothDevice.ACTION_NAME_CHANGED, BluetoothDevice.ACTION_BOND_STATE_CHANGED};
        String[] statuses = {", 11, ", ", 10, ", ", 12, "};
        for (int i = 0; i < actions.length; i++) {
            activity.sendBroadcast(new Intent(actions[i]).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
            String status = statuses[i];
            awaitJs(js -> js.contains(status) && js.contains("Printer") && js.contains(MAC));
        }

        // A second search while discovery runs answers "Napaka", pushes the cancel message and
        // stops discovery.
        assertEquals("Napaka", new JSONObject(bridge.settings_SearchBluetoothInvisible(true)).getString("result"));
        awaitJs(js -> js.contains("Preiskovanje je bilo še v teku, zato je preklicano."));
        assertFalse(adapter.isDiscovering());

        // BT_StopSearching also stops a discovery that was started outside the bridge.
        adapter.startDiscovery();
        bridge.BT_StopSearching();
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void searchWithBluetoothOffAnswersTheError() throws Exception {
        shadowOf(adapter()).setEnabled(false);
        // With Bluetooth off, the error comes back both as the return value and as a push with
        // status 99.
        assertEquals("{\"result\":\"Napaka\",\"data\":\"Bluetooth na telefonu ni vključen\"}", bridge.settings_SearchBluetoothInvisible(false));
        awaitJs(js -> js.contains(", 99, \"Bluetooth na telefonu ni vključen\")"));
    }

    @Test
    public void enableAsksTheSystemAndAnswersWithItsResult() throws Exception {
        BluetoothAdapter adapter = adapter();
        // Already on, so the callback is answered true at once without a system request.
        assertTrue(bridge.BT_IsOn());
        bridge.BT_Enable("enabled", "args");
        assertEquals("true", callbackResult(awaitJs(js -> js.contains("enabled")), "enabled"));

        shadowOf(adapter).setEnabled(false);
        assertFalse(bridge.BT_IsOn());
        bridge.BT_Enable("asked", "args");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // While the first request is pending, another enable is answered false at once, and the
        // first is answered only when its result arrives.
        bridge.BT_Enable("second", "args");
        assertEquals("false", callbackResult(awaitJs(js -> js.contains("second")), "second"));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("true", callbackResult(awaitJs(js -> js.contains("asked")), "asked"));

        // A cancelled system request answers false.
        bridge.BT_Enable("refused", "args");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("false", callbackResult(awaitJs(js -> js.contains("refused")), "refused"));
    }

    @Test
    public void pairAndUnpairAnswerTheCodesJson() throws Exception {
        // The device is created first so that the adapter knows the address; a string that is not
        // an address gives "Napaka".
        device(adapter(), "Printer");
        bridge.BT_IsOn();
        assertEquals("{\"result\":\"\"}", bridge.BT_Pair(MAC));
        assertEquals("{\"result\":\"\"}", bridge.BT_Unpair(MAC));
        assertEquals("Napaka", new JSONObject(bridge.BT_Pair("not an address")).getString("result"));
    }

    @Test
    public void serialPrinterGetsTheBytesSent() throws Exception {
        BluetoothDevice printer = device(adapter(), "Printer");
        // The printer is marked bonded before it is opened.
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        String opened = bridge.BTPrint_Open(MAC);
        // The opened JSON is the assert message, so a failure shows the bridge's answer.
        assertEquals(opened, 0, new JSONObject(opened).getInt("ID"));
        assertEquals(0, new JSONObject(bridge.BTPrint_Send("27,64,10,", 3)).getInt("ID"));
        BluetoothSocket socket = ReflectionHelpers.getStaticField(BTPrint.class, "btSocket");
        byte[] sent = new byte[3];
        // Reads the three bytes that BTPrint_Send wrote to the shadow socket's output.
        assertEquals(3, shadowOf(socket).getOutputStreamSink().read(sent));
        assertArrayEquals(new byte[]{27, 64, 10}, sent);

        // Opening a second address replaces the static socket, which now points at that device.
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(other).setBondState(BluetoothDevice.BOND_BONDED);
        assertEquals(0, new JSONObject(bridge.BTPrint_Open(other.getAddress())).getInt("ID"));
        socket = ReflectionHelpers.getStaticField(BTPrint.class, "btSocket");
        assertEquals(other.getAddress(), socket.getRemoteDevice().getAddress());
        assertEquals(0, new JSONObject(bridge.BTPrint_Close()).getInt("ID"));
    }

    @Test
    public void brotherPrintsEachFileOfTheListOnItsOwnChannel() throws Exception {
        // Clears the static printer so that this test starts without one.
        BrotherPrint.brotherPrinter = null;
        File a = pdf("a.pdf", "0 0 595 842");
        File b = pdf("b.pdf", "0 0 595 842", "0 0 595 842");
        bridge.Brother_PrintPDF(a.getPath() + "," + b.getPath(), "PJ-763MFi", MAC, 1);
        List<String> printed = logs("BrotherPrinter", 4);
        String closed = "closed channel at " + MAC;
        // Each file is printed and its channel closed before the next one; the model "PJ-763MFi"
        // is logged as PJ_763.
        assertEquals(List.of("printed " + a.getPath() + " on PJ_763 at " + MAC, closed, "printed " + b.getPath() + " on PJ_763 at " + MAC, closed), printed);

        ShadowLog.clear();
        File bad = new File(activity.getFilesDir(), "bad.pdf");
        Files.write(bad.toPath(), "not a pdf".getBytes());
        bridge.Brother_PrintPDF(bad.getPath() + "," + a.getPath(), "PJ-763MFi", MAC, 1);
        // Polls for the error toast for up to about 5 s while the print runs.
        for (int i = 0; i < 500 && !"1000: ERROR_FILE_NOT_SUPPORTED".equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("1000: ERROR_FILE_NOT_SUPPORTED", ShadowToast.getTextOfLatestToast());
        // Only two lines appear: the bad file is refused and the channel closed, and a.pdf after
        // it is not printed.
        assertEquals(List.of("can't print " + bad.getPath() + ": not a PDF", closed), logs("BrotherPrinter", 2));

        // An unknown model name gives the error toast.
        bridge.Brother_PrintPDF(a.getPath(), "XX-000", MAC, 1);
        assertEquals("Napačen brother tiskalnik: XX-000", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sunmiPrintsTheFirstPageAndAnswersTheLatestInfo() throws Exception {
        // A missing file answers the callback with data starting "[3,0,'PDF: " and prints nothing.
        bridge.Sunmi_PrintPDF(new File(activity.getFilesDir(), "missing.pdf").getPath(), "missing", "args");
        String failed = callbackResult(awaitJs(js -> js.contains("missing")), "missing");
        assertTrue(failed, new JSONObject(failed).getString("data").startsWith("[3,0,'PDF: "));
        assertTrue(ShadowLog.getLogsForTag("SunmiPrinter").isEmpty());

        // The receipt has a 300x400 first page and an A4 second page; only the first is printed,
        // as a 300x400 bitmap.
        bridge.Sunmi_PrintPDF(pdf("receipt.pdf", "0 0 300 400", "0 0 595 842").getPath(), "printed", "args");
        String info = callbackResult(awaitJs(js -> js.contains("printed")), "printed");
        assertEquals(SunmiPrint.latestInfo, info);
        assertTrue(logs("SunmiPrinter", 1).contains("printed bitmap 300x400"));
    }

    private UsbDevice attach(int vendor, int product) {
        // An interface of class 7 with a bulk IN endpoint (0x81) and a bulk OUT endpoint (0x01),
        // 64-byte packets.
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendor, product, 0, 0, 0, "Maker", "Printer", "1.0",
                new UsbConfiguration[]{configuration}, "S1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "S1";
                    }
                });
        // Attached with permission already granted.
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    @Test
    public void usbPrinterOfTheListGetsTheData() throws Exception {
        // Vendor 0x483 with product 0xA036 is a device the printer check accepts, giving ID 0.
        attach(0x483, 0xA036);
        assertEquals(0, new JSONObject(bridge.USB_Check(1000)).getInt("ID"));
        // The bridge's private usbPrinter is read to get its connection and check the bytes sent
        // on it.
        USBPrinter printer = ReflectionHelpers.getField(bridge, "usbPrinter");
        byte[] sent = new byte[2];
        assertEquals(0, new JSONObject(bridge.USB_SendString("AB")).getInt("ID"));
        shadowOf(printer.connection).readOutgoingData(sent);
        assertArrayEquals(new byte[]{'A', 'B'}, sent);
        assertEquals(0, new JSONObject(bridge.USB_SendBytes(Base64.encodeToString(new byte[]{27, 64}, Base64.DEFAULT))).getInt("ID"));
        shadowOf(printer.connection).readOutgoingData(sent);
        assertArrayEquals(new byte[]{27, 64}, sent);
        assertEquals(0, new JSONObject(bridge.USB_Close()).getInt("ID"));
    }

    @Test
    public void usbCheckWaitsForThePermissionAnswerAndReportsADenial() throws Exception {
        UsbDevice device = attach(0x485, 0x7541);
        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // Runs the check once with the permission denied and once with it granted.
        for (boolean granted : new boolean[]{false, true}) {
            shadowOf(manager).revokePermission(device, activity.getPackageName());
            // USB_Check blocks while it waits for the permission broadcast, so it runs on its own
            // thread.
            FutureTask<String> check = new FutureTask<>(() -> bridge.USB_Check(1000));
            new Thread(check).start();
            // Waits until USB_Check has registered its receiver, so the broadcast below is not
            // sent too early.
            while (shadowOf(activity.getApplication()).getRegisteredReceivers().stream().noneMatch(r -> r.intentFilter.hasAction(USB_PERMISSION))) {
                Thread.sleep(10);
            }
            shadowOf(manager).addOrUpdateUsbDevice(device, granted);
            activity.sendBroadcast(new Intent(USB_PERMISSION));
            shadowOf(Looper.getMainLooper()).idle();
            // A grant gives ID 0 and a denial gives ID 6.
            assertEquals(granted ? 0 : 6, new JSONObject(check.get(5, TimeUnit.SECONDS)).getInt("ID"));
        }
    }

    @Test
    public void usbCheckNamesWhatIsMissingOrPluggedIn() throws Exception {
        // With nothing attached, the check answers ID 5.
        assertEquals(5, new JSONObject(bridge.USB_Check(1000)).getInt("ID"));
        attach(0x1234, 0x5678);
        JSONObject answer = new JSONObject(bridge.USB_Check(1000));
        assertEquals(3, answer.getInt("ID"));
        // An unknown device gives ID 3, and its Desc shows the IDs in decimal: 0x1234 as 4660 and
        // 0x5678 as 22136.
        assertTrue(answer.getString("Desc"), answer.getString("Desc").contains("V: 4660 P: 22136"));
    }

    @Test
    public void systemPrintCopiesThePdfByteForByte() throws Exception {
        File source = pdf("invoice.pdf", "0 0 595 842");
        bridge.print_PDF(source.getPath());
        // The job name is the PDF's file name.
        assertEquals("invoice.pdf", RecordingPrintManager.jobName);
        PrintDocumentAdapter printAdapter = RecordingPrintManager.adapter;

        PrintDocumentInfo[] layout = new PrintDocumentInfo[1];
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
        // onLayout has to report a PrintDocumentInfo through its callback.
        printAdapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                layout[0] = info;
            }
        }, new Bundle());
        assertNotNull(layout[0]);

        String[] written = new String[1];
        PrintDocumentAdapter.WriteResultCallback callback = new PrintDocumentAdapter.WriteResultCallback() {
            @Override
            public void onWriteFinished(PageRange[] pages) {
                written[0] = "finished";
            }

            @Override
            public void onWriteCancelled() {
                written[0] = "cancelled";
            }
        };
        File copy = new File(activity.getFilesDir(), "copy.pdf");
        // onWrite copies the whole PDF into the given descriptor and reports it finished; the copy
        // must match the source byte for byte.
        printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, ParcelFileDescriptor.open(copy,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY), new CancellationSignal(), callback);
        assertEquals("finished", written[0]);
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));

        // With a signal that is already cancelled, onWrite reports onWriteCancelled instead.
        CancellationSignal cancelled = new CancellationSignal();
        cancelled.cancel();
        printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, ParcelFileDescriptor.open(copy,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY), cancelled, callback);
        assertEquals("cancelled", written[0]);
    }
}
