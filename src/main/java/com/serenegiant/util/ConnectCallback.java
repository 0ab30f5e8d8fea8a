/*
 * Lifecycle a USB camera provider implements: permission check, preview start/stop, closing,
 * frame-callback registration.
 */
package com.serenegiant.util;

import android.hardware.usb.UsbDevice;

public interface ConnectCallback {
    boolean requestPermission(UsbDevice usbDevice);
    void startPreview();
    void stopPreview();
    void onClose(UsbDevice usbDevice);
    void setPreviewCallback(CallBackPreview callBackPreview);
}
