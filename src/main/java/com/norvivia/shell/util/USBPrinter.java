/*
 * Finds a USB printer among the attached devices, gets the user's permission for it, opens a
 * connection to it and sends raw bytes to its bulk OUT endpoint. checkUSBConnection must run
 * first: it stores the context, picks the device into the shared
 * WebView_Activity.current_USBDevice and waits on a semaphore that starts at zero until exactly
 * one branch, or the permission broadcast, releases it. It ends by closing the connection, so it
 * only probes the printer. The send methods then open the connection lazily through setConnection,
 * keep it open after a successful transfer and close it after any error. Every public method
 * reports through a JsonErrorHandler whose ID is 0 on success.
 */
package com.norvivia.shell.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.norvivia.shell.WebView_Activity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

public class USBPrinter {

    /**
     * Custom broadcast action shared by the permission PendingIntent and the receiver's
     * IntentFilter, so only the answer to our own request wakes the waiting caller.
     */
    private static final String ACTION_USB_PERMISSION = "com.norvivia.Liga.USB_PERMISSION";

    /**
     * Open connection shared by all the send methods; null means the next send must open it again
     * through setConnection.
     */
    public UsbDeviceConnection connection;
    private Context ctx;
    /**
     * Starts with no permits, so acquire in checkUSBConnection blocks until a branch or the
     * permission receiver releases one.
     */
    Semaphore usbSemaphore = new Semaphore(0);

    public JsonErrorHandler checkUSBConnection(Context ctx, Integer timeout) {

        this.ctx = ctx;
        IntentFilter usbFilter = new IntentFilter(ACTION_USB_PERMISSION);
        // The receiver is registered before any permission request can be made and is unregistered
        // only after the semaphore has been acquired.
        this.ctx.registerReceiver(usbPermissionReceiver, usbFilter);

        JsonErrorHandler resultJson = new JsonErrorHandler();
        boolean permissionRequested = false;

        UsbDevice tmpDevice = null;
        UsbManager manager = (UsbManager) this.ctx.getSystemService(Context.USB_SERVICE);

        // 1. Obter a lista de dispositivos USB conectados
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

        // IDs on the result: 0 means success, 5 means no device is attached, 3 means no device
        // matched and 6 means permission was refused.
        switch(deviceList.size()) {
            case 0:
                resultJson.put(5, "", "Na USB ne najdem vklopljene naprave... \n\nPreverite, če je priključena in prižgana, ter izključite in vključite USB konektor na Android napravi...");
                // No permission request follows, so the permit is released here to keep acquire
                // from blocking.
                usbSemaphore.release();
                break;
            case 1:
                resultJson.put(0, "", "");
                break;
            default:
                // More than one device still counts as success; the count is only added as text
                // and the scan below picks one of them.
                resultJson.put(0, "", "Št.priključenih naprav : " + deviceList.size());
                break;
        }

        if (resultJson.getID() == 0) {

            Iterator<UsbDevice> iterator = deviceList.values().iterator();
            // A connection still open from a send is closed while its device is still known.
            closeUSBConnection();
            WebView_Activity.current_USBDevice = null;

            String priklopljeneNaprave = "";
            // Builds a list of the vendor and product IDs of every device checked, shown only if
            // none matches.
            while (iterator.hasNext()) {
                tmpDevice = iterator.next();

                if (priklopljeneNaprave.equals(""))
                    priklopljeneNaprave = "Priklopljene naprave so: ";
                priklopljeneNaprave = priklopljeneNaprave + " V: " + tmpDevice.getVendorId() + " P: " + tmpDevice.getProductId() + " || ";

                // Only these four vendor and product pairs count as printers; the break keeps the
                // first match, even if a later device also matches.
                if ((tmpDevice.getVendorId() == 0x485 && tmpDevice.getProductId() == 0x7541)
                        || (tmpDevice.getVendorId() == 0x483 && tmpDevice.getProductId() == 0xA036)
                        || (tmpDevice.getVendorId() == 0x416 && tmpDevice.getProductId() == 0x5011)
                        || (tmpDevice.getVendorId() == 0x67B && tmpDevice.getProductId() == 0x2303)) {
                    WebView_Activity.current_USBDevice = tmpDevice;
                    break;
                }
            }

            if (!priklopljeneNaprave.equals(""))
                priklopljeneNaprave = priklopljeneNaprave + "\n\n ";

            if (WebView_Activity.current_USBDevice != null) {

                if (manager.hasPermission(WebView_Activity.current_USBDevice)) {
                    resultJson = setConnection();

                    if (resultJson.getID() == 0) {

                        // A missing serial does not fail the check: the ID stays 0 and only the
                        // message text changes.
                        if (this.connection.getSerial() == null) {
                            resultJson.put(0, "", "Za USB tiskalnik ne dobim IDja ");
                            usbSemaphore.release();
                        } else {
                            resultJson.put(0, "", "");
                            usbSemaphore.release();
                        }
                    } else {
                        // The ID and text from setConnection are folded into a single ID 4
                        // message, so callers see one code for every open failure.
                        resultJson.put(4, "", "USB tiskalnik ni več vklopljen (errID: " + resultJson.getID() + " errMSG: " + resultJson.getAsString() + ")");
                        usbSemaphore.release();
                    }
                } else {

                    // The permission receiver releases the semaphore once the user answers
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(this.ctx, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    manager.requestPermission(WebView_Activity.current_USBDevice, permissionIntent);
                    // This branch releases no permit; the receiver releases it once the user
                    // answers the system dialog.
                    permissionRequested = true;
                }
            } else {
                resultJson.put(3, "", "Na USB ne najdem ERPO kompatibilnega tiskalnika...\n\n " + priklopljeneNaprave + "Preverite, če je priključen in prižgan, ter izključite in vključite USB konektor na Android napravi...");
                usbSemaphore.release();
            }
        }

        try {
            // Blocks the calling thread until one permit has been released by one of the branches
            // above or by the receiver.
            usbSemaphore.acquire();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        this.ctx.unregisterReceiver(usbPermissionReceiver);
        // The broadcast arrives whether the user allows or refuses, so the grant is checked again
        // here, and only after a request was made.
        if (permissionRequested && !manager.hasPermission(WebView_Activity.current_USBDevice))
            resultJson.put(6, "", "Dovoljenje za USB tiskalnik ni odobreno!");

        // Closes the connection that setConnection opened, so a later send reopens it with a fresh
        // claim.
        closeUSBConnection();
        return resultJson;
    }

    /**
     * Opens the selected device once interface 0 has an OUT endpoint of bulk type. Reads ctx, so
     * it needs an earlier checkUSBConnection. Any exception, such as no device being selected,
     * becomes ID 1 with the exception text.
     */
    public JsonErrorHandler setConnection() {
        JsonErrorHandler resultJson = new JsonErrorHandler();
        try {
            UsbManager manager = (UsbManager) this.ctx.getSystemService(Context.USB_SERVICE);
            UsbInterface usbInterface = WebView_Activity.current_USBDevice.getInterface(0);
            UsbEndpoint endpoint = null;

            // The loop goes through every endpoint without a break, so the last OUT endpoint of
            // interface 0 is the one used.
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                    endpoint = usbInterface.getEndpoint(i);
                }
            }

            // Placeholder ID, overwritten by every branch below.
            resultJson.put(-1, "Unknown error", "");
            // If interface 0 has no OUT endpoint, endpoint stays null and the exception is caught
            // below as ID 1.
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {

                    connection = manager.openDevice(WebView_Activity.current_USBDevice);
                    if (connection == null)
                        resultJson.put(1, "Napaka pri povezovanju na napravo", "");
                    else
                        resultJson.put(0, "", "");
                } else
                    resultJson.put(1, "No UsbConstants.USB_DIR_OUT but " + endpoint.getDirection(), "");
            } else {
                resultJson.put(1, "No UsbConstants.USB_ENDPOINT_XFER_BULK but " + endpoint.getType(), "");
            }
        } catch (Exception e) {
            resultJson.put(1, e.toString(), "");
        }
        return resultJson;
    }
    /**
     * Sends a string encoded with the platform default charset. A null string or an empty encoding
     * sends nothing and keeps ID 0, unless the connection could not be opened.
     */
    public String sendDataOnDevice_String(String data) {

        JsonErrorHandler resultJson = new JsonErrorHandler();

        try {
            resultJson.put(0, "", "");
            // Replaces the success result with setConnection's result, so a failed open carries
            // through to the checks below.
            if (this.connection == null) resultJson = setConnection();

            if (data != null) {
                if (this.connection != null) {
                    byte[] bytes = data.getBytes();

                    if (bytes.length > 0) {

                        UsbInterface usbInterface = WebView_Activity.current_USBDevice.getInterface(0);

                        UsbEndpoint endpoint = null;
                        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                            if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                                endpoint = usbInterface.getEndpoint(i);
                            }
                        }
                        // Passing true detaches any kernel driver from the interface so the bulk
                        // write can claim it.
                        if (this.connection.claimInterface(usbInterface, true)) {
                            // The timeout is 100000 ms, 100 seconds; a negative status is the byte
                            // count failure and becomes ID 4.
                            int status = this.connection.bulkTransfer(endpoint, bytes, bytes.length, 100000); //Do the transfer
                            if (status < 0) { //Print an error if something goes wrong
                                resultJson.put(4, "", "Napaka pri prenosu (" + status + ")");
                            }
                        } else
                            resultJson.put(4, "", "USB ne dovoli povezave");
                    }
                } else {
                    // Reached only when setConnection failed, which leaves its nonzero ID in
                    // place; the message is then replaced with a text that names this method.
                    if (resultJson.getID() != 0)
                        resultJson.put(1, "", "Ni vzpostavljene povezave (1)");
                }
            }
        } catch (NullPointerException npe) {
            resultJson.put(2, "", npe.getMessage());
        } catch (Exception e) {
            resultJson.put(3, "", e.getMessage());
        }

        // After any failure the connection is dropped, so the next send opens it again from
        // scratch.
        if (resultJson.getID() != 0)
            closeUSBConnection();

        return resultJson.getAsString();
    }
    /**
     * Same flow as sendDataOnDevice_String, but the bytes are sent as given. A null array, once a
     * connection exists, throws NullPointerException on its length and returns ID 2.
     */
    public String sendDataOnDevice_ByteList(byte[] bytes) {

        JsonErrorHandler resultJson = new JsonErrorHandler();

        try {
            resultJson.put(0, "", "");

            if (this.connection == null) resultJson = setConnection();

            if (this.connection != null) {
                if (bytes.length > 0) {

                    UsbInterface usbInterface = WebView_Activity.current_USBDevice.getInterface(0);

                    UsbEndpoint endpoint = null;
                    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                        if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                            endpoint = usbInterface.getEndpoint(i);
                        }
                    }
                    if (this.connection.claimInterface(usbInterface, true)) {
                        int status = this.connection.bulkTransfer(endpoint, bytes, bytes.length, 100000); //Do the transfer
                        if (status < 0) { //Print an error if something goes wrong
                            resultJson.put(4, "", "Napaka pri prenosu (" + status + ")");
                        }
                    } else
                        resultJson.put(4, "", "USB ne dovoli povezave");
                }
            } else {
                if (resultJson.getID() != 0)
                    resultJson.put(1, "", "Ni vzpostavljene povezave (2)");
            }
        } catch (NullPointerException npe) {
            resultJson.put(2, "", npe.getMessage());
        } catch (Exception e) {
            resultJson.put(3, "", e.getMessage());
        }

        if (resultJson.getID() != 0)
            closeUSBConnection();

        return resultJson.getAsString();
    }
    /**
     * Releases interface 0 and closes the connection. It reads current_USBDevice, so it must run
     * before that field is cleared, as checkUSBConnection does.
     */
    public String closeUSBConnection() {
        JsonErrorHandler resultJson = new JsonErrorHandler();

        try {
            resultJson.put(0, "", "");

            // With no open connection this does nothing and returns ID 0.
            if (connection != null) {

                UsbInterface usbInterface = WebView_Activity.current_USBDevice.getInterface(0);
                connection.releaseInterface(usbInterface);

                connection.close();
                connection = null;
            }
        } catch (Exception e) {
            resultJson.put(1, "", e.toString());
        }
        return resultJson.getAsString();
    }

    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks on the receiver object itself; each matching broadcast adds exactly one
                // permit.
                synchronized (this) {
                    // The release happens whether or not permission was granted. checkUSBConnection
                    // then asks UsbManager whether it was.
                    usbSemaphore.release();
                }
            }
        }
    };
}
