/*
 * Runs UVCCameraProxy end to end under Robolectric and prints each step. It registers three
 * devices with the shadow UsbManager and lists the cameras among them. It asks for permission on
 * the first camera and answers with a permission broadcast, which opens that camera and starts
 * frames. It then reads preview sizes, changes and resets brightness and contrast, and stops the
 * preview before closing the device. The printed lines are the only output, since nothing is
 * asserted.
 */
package com.serenegiant.util;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.serenegiant.usb.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The library in use, on Robolectric with the camera stand-in of stubs/. It prints what it sees:
 * mvn -q test -Dtest=UVCCameraProxyExample
 */
@RunWith(RobolectricTestRunner.class)
public class UVCCameraProxyExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // the host's part: two cameras and a keyboard are plugged in
        attach(usbManager, "/usb/2", 239, 2);
        attach(usbManager, "/usb/3", 239, 2);
        attach(usbManager, "/usb/4", 3, 1);

        UVCCameraProxy proxy = new UVCCameraProxy(context);
        // Only the two devices of class 239, subclass 2 are printed; the class 3 device is left
        // out, as listsOnlyDevicesOfClass239Subclass2 checks.
        for (UsbDevice device : proxy.getUsbCameraDevice()) {
            System.out.println("camera: " + device.getDeviceName());
        }
        // get(0) throws IndexOutOfBoundsException when no camera was found.
        UsbDevice camera = proxy.getUsbCameraDevice().get(0);

        AtomicInteger frames = new AtomicInteger();
        proxy.setCallBackPreview(bytes -> {
            // Every frame is counted, but only the first three are printed.
            if (frames.incrementAndGet() <= 3) {
                System.out.println("frame " + frames.get() + ": " + bytes.length + " bytes, first byte " + bytes[0]);
            }
        });
        // Prints false, because attach registers each device without permission.
        System.out.println("permission held: " + proxy.requestPermission(camera));

        // the host's part: the user grants the permission
        usbManager.grantPermission(camera);
        // The proxy's receiver acts only on this broadcast, not on grantPermission alone; idling
        // the main looper delivers it.
        context.sendBroadcast(new Intent("ACTION_USB_DEVICE_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, camera)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the frame thread time to deliver several frames before they are counted.
        Thread.sleep(300);

        System.out.println("camera open: " + proxy.isCameraOpen() + ", frames: " + frames.get());
        Size size = proxy.getPreviewSize();
        // With no size chosen this prints 640x480, the size
        // grantedPermissionStartsPreviewAt640x480 expects.
        System.out.println("preview size: " + size.width + "x" + size.height);
        for (Size supported : proxy.getSupportedPreviewSizes()) {
            System.out.println("supported: " + supported.width + "x" + supported.height);
        }

        proxy.setBrightness(80);
        proxy.setContrast(30);
        System.out.println("brightness " + proxy.getBrightness() + ", contrast " + proxy.getContrast());
        // Resetting returns both values to the camera's defaults rather than to what they were
        // before the calls above.
        proxy.resetBrightness();
        proxy.resetContrast();
        System.out.println("reset: brightness " + proxy.getBrightness() + ", contrast " + proxy.getContrast());

        proxy.stopPreview();
        int stoppedAt = frames.get();
        Thread.sleep(200);
        // Expected to print 0, since stopPreview stops the frame thread before it returns.
        System.out.println("frames after stopPreview: " + (frames.get() - stoppedAt));
        proxy.onClose(camera);
        // Prints false once onClose has closed the camera.
        System.out.println("camera open after close: " + proxy.isCameraOpen());
    }

    private static void attach(UsbManager usbManager, String name, int deviceClass, int subclass) {
        // Vendor and product ids are fixed; only the name, class and subclass vary, and the device
        // is added without permission.
        UsbDevice device = new UsbDevice.Builder(name, 0x046d, 0x0825, deviceClass, subclass, 1,
                "maker", "device", "1.0", new UsbConfiguration[0], "serial",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
    }
}
