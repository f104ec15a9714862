/*
 * Drives Bluetooth discovery, pairing and enabling for the web view, and reports progress to
 * JavaScript through WebView_JavascriptNativeBridge.settings_SearchBluetoothInvisible_Result as a
 * numeric status plus a text or JSON-like payload. findDevices fetches the adapter into the shared
 * static btAdapter, reports the bonded devices, registers btReceiver and can start discovery. The
 * receiver then pushes each discovery event through BR_onReceive. pairDevice and unpairDevice use
 * btAdapter as an earlier call left it. enableBlueTooth keeps at most one pending request in
 * currentCallback.
 */
package com.norvivia.shell.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.norvivia.shell.WebView_Activity;

import java.lang.reflect.Method;
import java.util.Set;

public class BTAdapter {

    /**
     * Shared by all methods here. findDevices, enableBlueTooth and isBlueToothON reassign it, and
     * stopSearchingDevices may. pairDevice and unpairDevice only read it, so they fail with an
     * error JSON if it is still null.
     */
    public static BluetoothAdapter btAdapter;
    /**
     * Callback of an enable request that has not finished yet. While it is non-null,
     * enableBlueTooth answers new callers with false instead of starting another request.
     */
    public static RunnableWithParam currentCallback;

    /**
     * Barodni sprejemnik za BT naprave
     */
    public static final BroadcastReceiver btReceiver = new BroadcastReceiver() {
        // On Android 12 (VERSION_CODES.S) and later, reading device names needs BLUETOOTH_CONNECT,
        // so events are handled only when it is granted. Without it, or on any exception such as a
        // missing device extra, JavaScript gets status 0 with an error JSON.
        public void onReceive(Context context, Intent intent) {
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                        BR_onReceive(intent);
                    } else {
                        WebView_JavascriptNativeBridge.settings_SearchBluetoothInvisible_Result(JsonErrorHandler.Set_JSONReturn("Napaka", "BroadcastReceiver.onReceive() - ni dovoljenja"), 0, "");
                    }
                } else {
                    BR_onReceive(intent);
                }
            } catch (Exception ex) {
                WebView_JavascriptNativeBridge.settings_SearchBluetoothInvisible_Result(JsonErrorHandler.Set_JSONReturn("Napaka", "BroadcastReceiver.onReceive() - " + ex.getMessage()), 0, "");
            }
        }
    };

    /**
     * Implementacija sprejemnika za naprave
     */
    public static void BR_onReceive(Intent intent) {
        // Maps each action to a status: discovery start 2, discovery end 3, device found 11, name
        // changed 10, bond state changed 12. Any other action is ignored.
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            WebView_JavascriptNativeBridge.settings_SearchBluetoothInvisible_Result(JsonErrorHandler.Set_JSONReturn("", null), 2,"Začetek bluetooth iskanja ");
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            WebView_JavascriptNativeBridge.settings_SearchBluetoothInvisible_Result(JsonErrorHandler.Set_JSONReturn("", null), 3,"Konec bluetooth iskanja ");
        } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The device payload is a one-entry array built by string concatenation: [[\"name\",
            // \"address\", majorClass, bondState]].
            WebView_JavascriptNativeBridge.settings_SearchBluetoothInvisible_Result(JsonErrorHandler.Set_JSONReturn("", null), 11, "[[\"" + device.getName() + "\", \"" + device.getAddress() + "\", " + device.getBluetoothClass().getMajorDeviceClass() + ", " + device.getBondState() + "]]");
        } else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            WebView_JavascriptNativeBridge.settings_SearchBluetoothInvisible_Result(JsonErrorHandler.Set_JSONReturn("", null), 10, "[[\"" + device.getName() + "\", \"" + device.getAddress() + "\", " + device.getBluetoothClass().getMajorDeviceClass() + ", " + device.getBondState() + "]]");
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            WebView_JavascriptNativeBridge.settings_SearchBluetoothInvisible_Result(JsonErrorHandler.Set_JSONReturn("", null), 12, "[[\"" + device.getName() + "\", \"" + device.getAddress() + "\", " + device.getBluetoothClass().getMajorDeviceClass() + ", " + device.getBondState() + "]]");
        }
    }

    //-----------------------------------------------------------------------------------------------------
    /**
     * Iskanje BT naprav, ki so v bližini
     */
    public static String findDevices(boolean isEnableDiscovery) {
        String res = "";
        // BTcaller records the last step reached, so the catch block can tell JavaScript where a
        // failure happened.
        String BTcaller = "'Before' registerReceiver()";

        IntentFilter intentFilter;
        Set<BluetoothDevice> pairedDevices;
        final Context ctx = WebView_Activity.getAppContext();

        try {
            BTcaller = "'Before' getDefaultAdapter()";

            // Android 12 and later get the adapter from BluetoothManager; older versions use the
            // static getDefaultAdapter.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                btAdapter = ((BluetoothManager) WebView_Activity.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            } else {
                btAdapter = BluetoothAdapter.getDefaultAdapter();
            }

            BTcaller = "'End' getDefaultAdapter()";

            // A null adapter means the phone has no Bluetooth. JavaScript gets status 99 and the
            // caller gets an error JSON.
            if (btAdapter == null) {
                WebView_JavascriptNativeBridge.settings_SearchBluetoothInvisible_Result(JsonErrorHandler.Set_JSONReturn("", null), 99,"BroadcastReceiver.onReceive() - ni dovoljenja");
                return JsonErrorHandler.Set_JSONReturn("Napaka", "Naprava ne podpira Bluetooth naprav");
            }
            //registriraj sprejemnik naprav
            BTcaller = "'Before' registerReceiver()";
            intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            ctx.registerReceiver(btReceiver, intentFilter);

            BTcaller = "'End' registerReceiver()";

            // If Bluetooth is off, JavaScript gets status 99 and the caller gets an error JSON.
            if (!btAdapter.isEnabled()) {
                WebView_JavascriptNativeBridge.settings_SearchBluetoothInvisible_Result(JsonErrorHandler.Set_JSONReturn("", null), 99,"Bluetooth na telefonu ni vključen");
                return JsonErrorHandler.Set_JSONReturn("Napaka", "Bluetooth na telefonu ni vključen");
            }

            BTcaller = "'End' isEnabled()";

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                // Without BLUETOOTH_SCAN on Android 12 and later, status 99 is sent and an empty
                // string, not JSON, is returned.
                if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    WebView_JavascriptNativeBridge.settings_SearchBluetoothInvisible_Result(JsonErrorHandler.Set_JSONReturn("", null), 99,"Dovoljenja niso nastavljena");
                    return "";
                }
            }

            // With no discovery running, the method lists bonded devices and may start discovery.
            // With one running, it cancels it instead, so two calls in a row toggle the search.
            if (!btAdapter.isDiscovering()) {
                // Result when there are no bonded devices; otherwise it is replaced by the device
                // list below.
                res = JsonErrorHandler.Set_JSONReturn("", null);
                BTcaller = "'Before' getBondedDevices()";
                pairedDevices = btAdapter.getBondedDevices();
                if (pairedDevices.size() > 0) {
                    String pd = "";
                    for (BluetoothDevice device : pairedDevices) {
                        if (!pd.equals("")) pd += ",";
                        // Bonded entries have three fields, [name, address, majorClass], without
                        // the bond state that receiver events add. Two bonded devices give pd =
                        // [..],[..]. JavaScript gets this wrapped as [[..],[..]] with status 5,
                        // while the method returns pd unwrapped.
                        pd += "[\"" + device.getName() + "\", \"" + device.getAddress() + "\", " + device.getBluetoothClass().getMajorDeviceClass() + "]";
                    }
                    res = pd;
                    WebView_JavascriptNativeBridge.settings_SearchBluetoothInvisible_Result(JsonErrorHandler.Set_JSONReturn("", null), 5,"[" + pd + "]");
                }
                BTcaller = "'Before' registerReceiver()";
                // Registers for the five actions that BR_onReceive handles, so discovery start,
                // end and per-device events reach JavaScript.
                intentFilter = new IntentFilter();
                intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
                intentFilter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
                intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                ctx.registerReceiver(btReceiver, intentFilter);
                if (isEnableDiscovery) {
                    BTcaller = "'Before' startDiscovery()";
                    // On Android 12 and later, startDiscovery is attempted only if
                    // BLUETOOTH_CONNECT is granted. Without it the method still returns the device
                    // list, but this call starts no discovery.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                            btAdapter.startDiscovery();
                        }
                    } else {
                        btAdapter.startDiscovery();
                    }
                }
            } else {
                BTcaller = "'Before' cancelDiscovery()";

                // A search already in progress is cancelled, not restarted. JavaScript gets status
                // 99 and the caller gets an error JSON even when the cancel succeeds.
                btAdapter.cancelDiscovery();

                BTcaller = "'End' cancelDiscovery()";

                WebView_JavascriptNativeBridge.settings_SearchBluetoothInvisible_Result(JsonErrorHandler.Set_JSONReturn("", null), 99,"Preiskovanje je bilo še v teku, zato je preklicano.");

                res = JsonErrorHandler.Set_JSONReturn("Napaka", "Preiskovanje je bilo še v teku, zato je preklicano.");
            }
        } catch (Exception ex) {
            // Any exception is reported with status 99 and the BTcaller step, e.g. "'Before'
            // getBondedDevices() - message".
            WebView_JavascriptNativeBridge.settings_SearchBluetoothInvisible_Result(JsonErrorHandler.Set_JSONReturn("", null), 99,"Napaka" + BTcaller + " - " + ex.getMessage());
            res = JsonErrorHandler.Set_JSONReturn("Napaka", BTcaller + " - " + ex.getMessage());
        }
        return res;
    }

    /**
     * Cancels discovery only when an adapter exists, is enabled and is discovering. On Android 12
     * and later without BLUETOOTH_SCAN, it does nothing and leaves btAdapter unchanged.
     */
    public static void stopSearchingDevices() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(WebView_Activity.getAppContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                btAdapter = ((BluetoothManager) WebView_Activity.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                if (btAdapter != null && btAdapter.isEnabled() && btAdapter.isDiscovering()) {
                    btAdapter.cancelDiscovery();
                }
            }
        }else{
            btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null && btAdapter.isEnabled() && btAdapter.isDiscovering()) {
                btAdapter.cancelDiscovery();
            }
        }
    }

    /**
     * Seznanitev naprave
     */
    public static String pairDevice(String address) {
        IntentFilter intentFilter;
        final Context ctx = WebView_Activity.getAppContext();
        BluetoothDevice device;
        Method method;
        try {
            // If btAdapter is null, the NullPointerException is caught and returned as an error
            // JSON. So is the IllegalArgumentException that getRemoteDevice throws for a malformed
            // address.
            device = btAdapter.getRemoteDevice(address);
            // createBond is found by reflection and invoked with no arguments. Returning here only
            // means the request was made; the bond result arrives later as
            // ACTION_BOND_STATE_CHANGED, and reaches btReceiver when findDevices registered it for
            // that action.
            method = device.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(device, (Object[]) null);
            intentFilter = new IntentFilter();
            ctx.registerReceiver(btReceiver, intentFilter);
            return JsonErrorHandler.Set_JSONReturn("", null);
        } catch (Exception ex) {
            return JsonErrorHandler.Set_JSONReturn("Napaka", ex.getMessage());
        }
    }

    /**
     * Odparivanje naprave
     */
    public static String unpairDevice(String address) {
        BluetoothDevice device;
        Method method;
        try {
            // removeBond is not part of the public BluetoothDevice API, so it is reached by
            // reflection. A missing method or a failure inside it surfaces as an exception and an
            // error JSON.
            device = btAdapter.getRemoteDevice(address);
            method = device.getClass().getMethod("removeBond", (Class[]) null);
            method.invoke(device, (Object[]) null);
            return JsonErrorHandler.Set_JSONReturn("", null);
        } catch (Exception ex) {
            return JsonErrorHandler.Set_JSONReturn("Napaka", ex.getMessage());
        }
    }

//region Vključitev bluetooth / preverjanje
    /**
     * Vklop bluetootha
     */
    public static void enableBlueTooth(RunnableWithParam callback) {
        // Only one request may be pending. A second caller gets false at once, and the first
        // callback stays in place.
        if (currentCallback != null) {
            callback.setData(false);
            callback.run();
            return;
        }
        currentCallback = callback;

        // Uses getDefaultAdapter on every Android version, unlike findDevices.
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            if (!btAdapter.isEnabled()) {
                // Asks the user to turn Bluetooth on under request code BTRequest. This path
                // leaves currentCallback set, so until it is cleared, every later call gets false.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                WebView_Activity.currActivity.startActivityForResult(enableBtIntent, ActivityRequestCode.BTRequest);
            } else {
                // Bluetooth is already on: the callback gets true at once and the slot is freed
                // for the next request.
                currentCallback.setData(true);
                currentCallback.run();
                currentCallback = null;
            }
        } else {
            // There is no adapter: the callback gets false and the slot is freed.
            currentCallback.setData(false);
            currentCallback.run();
            currentCallback = null;
        }
    }



    public static boolean isBlueToothON(){
        // Returns false when the device has no adapter. Also replaces the shared btAdapter.
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            return (btAdapter.isEnabled());
        }
        return false;
    }

    //#endregion
}
