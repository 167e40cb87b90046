/*
 * Sends a byte array to a Bluetooth device by MAC address on AsyncTask's background thread and
 * turns the outcome into a message string, which AsyncTask hands back on the main thread. The
 * public static fields start null and nothing here assigns them, so any reader depends on other
 * code setting them first.
 */
package com.aidcapps.zpltest;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The printer being printed to, the list screen's adapter, and the task that sends data to a
 * Bluetooth printer over the serial port profile.
 */
public class printer {
    public static String PRINTER_ADDRESS;
    public static String PRINTER_ID;
    public static ArrayAdapter<String> PrintersArrayAdapter;

    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Connects to the device with the given MAC, writes all the bytes and closes the socket. The
     * result is the text to show: success, or why it failed.
     */
    public static class printTask extends AsyncTask<Void, Void, String> {
        private final byte[] data;
        private final String address;

        public printTask(byte[] data, String address) {
            this.data = data;
            this.address = address;
        }

        @Override
        protected String doInBackground(Void... params) {
            BluetoothSocket socket = null;
            try {
                // A malformed MAC throws here, and so does a device with no Bluetooth adapter,
                // where getDefaultAdapter is null. The catch then returns the failure text, and an
                // exception with a null message gives "打印失败：null".
                socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                        .createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                socket.connect();
                OutputStream out = socket.getOutputStream();
                out.write(data);
                out.flush();
                // The finally block still runs after this return, so the socket is closed only
                // once the bytes are flushed.
                return "打印成功";
            } catch (Exception e) {
                return "打印失败：" + e.getMessage();
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
