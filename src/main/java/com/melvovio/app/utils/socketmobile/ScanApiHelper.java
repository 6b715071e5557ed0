/*
 * Connects to a paired barcode scanner over Bluetooth and reports each line it sends as decoded
 * data. open sets the flag and starts a worker that runs listen, which checks the adapter, finds
 * the device, connects, reads lines until the stream ends or the flag is cleared, and then reports
 * removal. close, called from another thread, clears the flag and closes the published socket,
 * which ends a blocking connect or read with an IOException. The notification must be set before
 * open or close is called.
 */
package com.melvovio.app.utils.socketmobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.SocketMobile.ScanAPI.ISktScanDecodedData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Talks to a paired Socket Mobile scanner over Bluetooth (serial port profile): open connects to
 * the first paired "Socket" device on a worker thread and reports each barcode line it sends.
 * The notification is called on that worker thread.
 */
public class ScanApiHelper {

    public interface ScanApiHelperNotification {
        void onDeviceArrival(long result, DeviceInfo newDevice);

        void onDeviceRemoval(DeviceInfo deviceRemoved);

        void onError(long result);

        void onDecodedData(DeviceInfo device, ISktScanDecodedData decodedData);

        void onScanApiInitializeComplete(long result);

        void onScanApiTerminated();

        void onErrorRetrievingScanObject(long result);
    }

    /** Error codes: no Bluetooth, no paired scanner, the connection failed. */
    public static final long ESKT_NOBLUETOOTH = -1, ESKT_NODEVICE = -2, ESKT_CONNECTIONFAILED = -3;

    /**
     * This is the standard Serial Port Profile UUID used for RFCOMM connections.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private ScanApiHelperNotification notification;
    /**
     * This is volatile so the worker sees a close() made on another thread.
     */
    private volatile boolean open;
    /**
     * The worker publishes its socket here so that close() can end a connect or read that is
     * blocking.
     */
    private volatile BluetoothSocket socket;

    public void setNotification(ScanApiHelperNotification notification) {
        this.notification = notification;
    }

    public boolean isScanApiOpen() {
        return open;
    }

    /**
     * No commands are queued for the device here: barcodes only flow from the scanner.
     */
    public void removeCommands(DeviceInfo device) {
    }

    public void open() {
        open = true;
        new Thread(new Runnable() {
            public void run() {
                listen();
            }
        }).start();
    }

    public void close() {
        open = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        // This callback runs on the caller's thread, not on the worker.
        notification.onScanApiTerminated();
    }

    private void listen() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            notification.onErrorRetrievingScanObject(ESKT_NOBLUETOOTH);
            return;
        }
        // Success is reported before any device is looked for, so onError(ESKT_NODEVICE) can still
        // follow.
        notification.onScanApiInitializeComplete(0);
        BluetoothDevice scanner = null;
        // With no break in the loop, the last matching device in iteration order is the one used
        // when several match.
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getName() != null && device.getName().startsWith("Socket")) {
                scanner = device;
            }
        }
        if (scanner == null) {
            notification.onError(ESKT_NODEVICE);
            return;
        }
        DeviceInfo info = new DeviceInfo(scanner.getName(), scanner.getAddress());
        BluetoothSocket connection = null;
        try {
            socket = connection = scanner.createRfcommSocketToServiceRecord(SERIAL_PORT);
            // A close() that ran before the socket was published could not close it; checking the
            // flag here stops the worker from connecting after such a close.
            if (!open) {
                return;
            }
            connection.connect();
            notification.onDeviceArrival(0, info);
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            for (String line; open && (line = in.readLine()) != null; ) {
                // Whitespace around the line is dropped: "  ABC " is sent as the bytes of "ABC".
                final byte[] data = line.trim().getBytes(StandardCharsets.UTF_8);
                notification.onDecodedData(info, new ISktScanDecodedData() {
                    public byte[] getData() {
                        return data;
                    }
                });
            }
            // This is reached at end of stream, or when the flag was cleared between two lines.
            notification.onDeviceRemoval(info);
        } catch (IOException e) {
            // After close() the IOException comes from closing the socket on purpose, so it is not
            // reported.
            if (open) {
                notification.onError(ESKT_CONNECTIONFAILED);
            }
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
