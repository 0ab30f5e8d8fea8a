/*
 * Opens one USB device through the UsbManager and keeps the resulting connection until close, so
 * other code can fetch it with getConnection; the connection is null before open, after an open
 * that failed and after close.
 */
package com.serenegiant.util;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

/**
 * One USB device's connection, opened through the UsbManager; UVCCamera runs on it.
 */
public class UsbController {
    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    private UsbDeviceConnection connection;

    public UsbController(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }

    /**
     * @return the open connection, null when the device can't be opened
     */
    public UsbDeviceConnection open() {
        connection = usbManager.openDevice(usbDevice);
        return connection;
    }

    public UsbDeviceConnection getConnection() {
        return connection;
    }

    public void close() {
        if (connection != null) {
            connection.close();
            // Clearing the field makes getConnection report null afterwards and makes a second
            // close do nothing.
            connection = null;
        }
    }
}
