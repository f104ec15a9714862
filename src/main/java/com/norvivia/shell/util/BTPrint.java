/*
 * Keeps one RFCOMM connection to a Bluetooth device in static fields. It writes raw bytes to the
 * device and collects newline-terminated lines from it on a background thread. openConnection
 * looks up the device, creates a socket on channel 1 by reflection, connects it, takes its streams
 * and then starts beginListenForData. closeConnection stops that reader through stopWorker and
 * releases the streams, socket, adapter and device. Every public method reports its outcome as the
 * string form of the shared JsonErrorHandler err.
 */
package com.norvivia.shell.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.norvivia.shell.WebView_Activity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

public class BTPrint {

    Context ctx;

    // android built in classes for bluetooth operations
    private static BluetoothAdapter btAdapter;
    /**
     * Static, so each process has one connection, opened by openConnection and cleared by
     * closeConnection.
     */
    private static BluetoothSocket btSocket;
    private static OutputStream btOutputStream;
    private static InputStream btInputStream;

    // needed for communication to bluetooth device / network
    private static BluetoothDevice btDevice;

    //ERR handling
    private static JsonErrorHandler err = new JsonErrorHandler();

    //ReaderDaemon
    private static volatile boolean stopWorker;
    /**
     * stopWorker is volatile because closeConnection sets it on the caller's thread while the
     * worker thread polls it. readBuffer holds the current line up to 1024 bytes, and
     * readBufferPosition is its next free index.
     */
    private static Thread workerThread;
    private static byte[] readBuffer;
    private static int readBufferPosition;

    public BTPrint(){
        ctx = WebView_Activity.getAppContext();
    }

    /**
     * Odpre povezavo na bluetooth napravo.
     *
     */
    public static String openConnection(String deviceAddress) {
        final UUID SERIAL_BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

        // A fresh err per call keeps an earlier call's status from carrying over. For an empty
        // address this fresh status is returned unchanged.
        err = new JsonErrorHandler();

        // A null deviceAddress throws NullPointerException here, outside any try.
        if (deviceAddress.length() > 0) {
            try {
                // A connection to another device is closed first, so that its device is looked up anew.
                if (btDevice != null && !btDevice.getAddress().equalsIgnoreCase(deviceAddress)) closeConnection();

                // The lookup runs only when btAdapter is null, i.e. on first use or after
                // closeConnection cleared it. After an earlier call to the same address, the
                // lookup is skipped and the kept btDevice is reused.
                if (btAdapter == null) {
                    btAdapter = BluetoothAdapter.getDefaultAdapter();

                    // Status IDs: 4 no adapter, 3 adapter off, 2 device not found, 1 not bonded, 0
                    // found. Only ID 0 lets the connection continue below.
                    if (btAdapter == null) {
                        err.put(4, "", "Bluetooth adapter ni na voljo.");
                    } else {
                        if (!btAdapter.isEnabled()) {
                            //opusti nastavljanje povezave
                            err.put(3, "", "Bluetooth adapter je izključen.");
                        } else if (btDevice == null) {
                            // getRemoteDevice throws IllegalArgumentException for a malformed
                            // address, which the generic catch turns into ID 6.
                            btDevice = btAdapter.getRemoteDevice(deviceAddress);
                            if (btDevice != null) {
                                err.put(0, "", "Bluetooth naprava najdena.");
                            } else {
                                err.put(2, "", "Bluetooth naprava ni najdena.");
                            }

                            if (btDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                                err.put(1, "", "Izbrana bluetooth naprava NI seznanjena.");
                            }
                        }
                    }
                } //btAdapter == null

            }catch (NullPointerException e) {
                err.put(5, "", e.getMessage());
            } catch (Exception ex) {
                err.put(6, "", ex.getMessage());
            }

            String socket_err;

            if (err.getID() == 0) {
                // Kept in a local first, because closeConnection on the next line sets btDevice
                // and btAdapter to null; the socket is built on this copy.
                BluetoothDevice device = btDevice;
                if (btSocket != null) closeConnection();
                if (btSocket == null) {
                    try {
                        try {
                            // createInsecureRfcommSocket(int) is invoked by reflection with
                            // channel 1, giving an unauthenticated RFCOMM socket. Reflection
                            // errors are only printed and leave btSocket null, so getOutputStream
                            // below throws and the call ends with ID 9.
                            btSocket = (BluetoothSocket) device.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class }).invoke(device, 1);
                            if (btSocket != null) {
                                // socketConnect returns an empty string on success, otherwise the
                                // IOException message. A failed connect closes everything, then
                                // puts ID 7 into err, which closeConnection also writes to.
                                socket_err = socketConnect();
                                if (!socket_err.equals("")) {
                                    closeConnection();
                                    err.put(7, "", "Ne morem vzpostaviti povezave z Bluetooth napravo.  \n 1. " + socket_err + "  \n 2." + socket_err);
                                }else{
                                    err.put(0, "", "Bluetooth naprava je povezana.");
                                }
                            }
                        }  catch (SecurityException e1) {
                            e1.printStackTrace();
                        } catch (NoSuchMethodException e1) {
                            e1.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception ex) {
                        closeConnection();
                        err.put(8, "", ex.getMessage());
                    }
                }
                // Streams are taken only after a successful connect. The reader thread starts last
                // because it reads btInputStream.
                if (err.getID() == 0) {
                    try {
                        btOutputStream = btSocket.getOutputStream();
                        btInputStream = btSocket.getInputStream();
                        err.put(0, "", "Bluetooth naprava je povezana.");

                        beginListenForData();
                    } catch (NullPointerException e) {
                        closeConnection();
                        err.put(9, "", e.getMessage());
                    } catch (Exception ex) {
                        closeConnection();
                        err.put(10, "", ex.getMessage());
                    }
                }
            }
        }

        return err.getAsString();
    }

    /**
     * Zapre povezavo na bluetooth napravo.
     *
     */
    public static String closeConnection() {
        try {
            // Raised before the streams close, so the reader loop stops at its next check.
            stopWorker = true;

            try {
                if (btOutputStream != null) {
                    btOutputStream.close();
                    btOutputStream = null;
                }
                if (btInputStream != null) {
                    btInputStream.close();
                    btInputStream = null;
                }
                if (btSocket != null) {
                    btSocket.close();
                    btSocket = null;
                }
                // Clearing btAdapter and btDevice makes the next openConnection fetch the adapter
                // and device again.
                if (btAdapter != null) {
                    btAdapter = null;
                }
                if (btDevice != null) {
                    btDevice = null;
                }
                // ID 0 on success. An IOException from any close skips the remaining steps and
                // reports ID 1.
                err.put(0, "", "Povezava prekinjena.");

            } catch (IOException ex) {
                err.put(1, "", ex.getMessage());
            }
        } catch (NullPointerException e) {
            err.put(2, "", e.getMessage());
        }catch (Exception ex){
            err.put(3, "", ex.getMessage());
        }
        return err.getAsString();
    }

    /**
     * Posreduje podatke v obliki zaporedja kod ASCII posameznih znakov, ki so ločene z vejicami.
     *
     */
    public static String sendByteArrayAsString(String data, int dataLen) {
        // pretvori string v byte[]
        byte[] res = new byte[dataLen];
        // Each code must be followed by a comma; text after the last comma is not parsed. Example:
        // "65,66," with dataLen 3 gives res {65, 66, 0}, and all three bytes are sent. Values are
        // cast to byte, so 200 becomes -56. More codes than dataLen throw
        // ArrayIndexOutOfBoundsException before the try.
        int prevJ = 0;
        int currJ = 0;
        int ind = 0;
        while (true) {
            currJ = data.indexOf(',', prevJ);
            if (currJ < 0) break;
            res[ind++] = (byte) Integer.parseInt(data.substring(prevJ, currJ));
            prevJ = currJ + 1;
        }
        // pošlji podatke
        try{
            // Without an open connection btOutputStream is null, and the NullPointerException is
            // reported as ID 1.
            btOutputStream.write(res);
            err.put(0, "", "Podatki poslani.");
        } catch (NullPointerException e){
            err.put(1, "", e.getMessage());
        } catch (Exception ex) {
            err.put(1, "", ex.getMessage());
        }

        return err.getAsString();
    }

    //#region PRIVATE METHODS ---------------------------------------------
    /**
     * Poveži vtičnico z bluetooth napravo
     */
    private static String socketConnect() {
        String res = "";
        try {
            // Blocks until the socket connects or fails. Only an IOException is turned into the
            // returned message.
            btSocket.connect();
        } catch (IOException e) {
            res = e.getMessage();
        }
        return res;
    }

    /**
     * Rutina, ki ves čas čaka na podatke z bluetooth kanala
     */
    static void beginListenForData()
    {
        try {
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one. Otherwise the exception is printed and no reader starts.
            final Handler handler = new Handler();
            final byte delimiter = 10; //Ascii code for a newline character

            // Resetting stopWorker lets a reader run again after closeConnection has raised it.
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable()
            {
                public void run()
                {
                    // Polls available() in a loop without sleeping. It ends when interrupted, when
                    // stopWorker is set, or on a stream error.
                    while(!Thread.currentThread().isInterrupted() && !stopWorker)
                    {
                        try
                        {
                            int bytesAvailable = btInputStream.available();
                            if(bytesAvailable > 0)
                            {
                                // Reads exactly the available count. A line may span several
                                // reads, because readBuffer keeps partial lines between passes.
                                byte[] packetBytes = new byte[bytesAvailable];
                                btInputStream.read(packetBytes);
                                for(int i=0;i<bytesAvailable;i++)
                                {
                                    byte b = packetBytes[i];
                                    if(b == delimiter)
                                    {
                                        // A newline ends a line: the collected bytes become a
                                        // US-ASCII string and the position returns to 0. The
                                        // newline itself is never stored, so the bytes 79, 75, 10
                                        // give a two-character string.
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;

                                        //The variable data now contains our full command
                                        handler.post(new Runnable() { public void run() { } });

                                    }
                                    else if (readBufferPosition < readBuffer.length)
                                    {
                                        // Once 1024 bytes are collected, further bytes are dropped
                                        // until the next newline.
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        }
                        catch (IOException | NullPointerException ex)
                        {
                            // closeConnection may have closed or cleared the input stream meanwhile.
                            stopWorker = true;
                        }
                    }

                }
            });

            workerThread.start();
        } catch (NullPointerException e){
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
//#endregion
}
