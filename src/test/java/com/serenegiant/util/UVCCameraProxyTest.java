/*
 * Checks UVCCameraProxy under Robolectric. Devices are registered with the shadow UsbManager, and
 * permission answers are sent as broadcasts that run once the main looper is idled. Frames are
 * gathered by a Frames callback that lets a test wait for the first two. setUp gives each test a
 * fresh proxy and tearDown calls onDestroy, so no frame thread or connection outlives a test. The
 * cases cover device filtering, the permission flow, opening, frame delivery and array reuse,
 * preview sizes, brightness and contrast, surface loss and shutdown, and the same flow driven
 * through ConnectCallback.
 */
package com.serenegiant.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.serenegiant.usb.Size;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UVCCameraProxyTest {
    private Context context;
    private UsbManager usbManager;
    private UVCCameraProxy proxy;
    private final Frames frames = new Frames();

    /** Keeps each array handed to the callback and its first byte at that time. */
    static class Frames implements CallBackPreview {
        /**
         * Copy-on-write lists, because the callback adds from the camera's thread while the test
         * thread reads.
         */
        final List<byte[]> arrays = new CopyOnWriteArrayList<>();
        final List<Byte> firstBytes = new CopyOnWriteArrayList<>();
        /**
         * Two arrivals let a test compare consecutive frames.
         */
        final CountDownLatch two = new CountDownLatch(2);

        @Override
        public void onPreviewFrameCallBack(byte[] bytes) {
            arrays.add(bytes);
            // The first byte is recorded on arrival because the array may be reused and
            // overwritten by the next frame; reading it later would show only the latest contents.
            firstBytes.add(bytes[0]);
            two.countDown();
        }

        boolean arrive() throws InterruptedException {
            // Gives false after five seconds instead of hanging, so assertTrue fails the test.
            return two.await(5, TimeUnit.SECONDS);
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        proxy = new UVCCameraProxy(context);
    }

    @After
    public void tearDown() {
        // Stops any frame thread the test left running so it cannot deliver frames during the next
        // test.
        proxy.onDestroy();
    }

    private UsbDevice attach(String name, int deviceClass, int subclass, boolean permission) {
        UsbDevice device = new UsbDevice.Builder(name, 0x046d, 0x0825, deviceClass, subclass, 1,
                "maker", "camera", "1.0", new UsbConfiguration[0], "serial",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The permission flag decides whether UsbManager reports permission for this device.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    private UsbDevice openedCamera() {
        // Registered with permission, so connectDevice can open a connection without a broadcast.
        UsbDevice camera = attach("/usb/2", 239, 2, true);
        assertTrue(proxy.connectDevice(camera));
        assertTrue(proxy.openCamera());
        return camera;
    }

    private void answer(UsbDevice device, boolean granted) {
        context.sendBroadcast(new Intent("ACTION_USB_DEVICE_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Broadcasts are queued on the paused main looper; idling it runs the proxy's receiver
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertNoMoreFrames() throws InterruptedException {
        int count = frames.arrays.size();
        // Any frame delivered within these 150 ms would raise the count and fail the assertion.
        Thread.sleep(150);
        assertEquals(count, frames.arrays.size());
    }

    @Test
    public void listsOnlyDevicesOfClass239Subclass2() {
        assertTrue(proxy.getUsbCameraDevice().isEmpty());
        UsbDevice camera = attach("/usb/2", 239, 2, false);
        attach("/usb/3", 239, 1, false);
        attach("/usb/4", 8, 2, false);
        List<UsbDevice> cameras = proxy.getUsbCameraDevice();
        assertEquals(1, cameras.size());
        assertEquals(camera.getDeviceName(), cameras.get(0).getDeviceName());
    }

    @Test
    public void grantedPermissionStartsPreviewAt640x480() throws Exception {
        // A device that already has permission gives true at once and opens no camera.
        assertTrue(proxy.requestPermission(attach("/usb/5", 239, 2, true)));
        assertFalse(proxy.isCameraOpen());

        UsbDevice camera = attach("/usb/2", 239, 2, false);
        proxy.setCallBackPreview(frames);
        // Without permission the request gives false and waits for the broadcast answer.
        assertFalse(proxy.requestPermission(camera));
        // an answer for a device that is no camera leaves the request waiting
        answer(attach("/usb/3", 8, 6, true), true);
        assertFalse(proxy.isCameraOpen());

        answer(camera, true);
        assertTrue(frames.arrive());
        // 614400 = 640 × 480 × 2, the default preview size at two bytes per pixel.
        assertEquals(614400, frames.arrays.get(0).length);
    }

    @Test
    public void refusedPermissionOpensNoCamera() {
        UsbDevice camera = attach("/usb/2", 239, 2, false);
        assertFalse(proxy.requestPermission(camera));
        answer(camera, false);
        assertFalse(proxy.isCameraOpen());
        // the receiver is gone once the camera's answer came
        answer(camera, true);
        assertFalse(proxy.isCameraOpen());
    }

    @Test
    public void opensTheCameraOnlyOnAnOpenConnection() {
        // No connectDevice came first, so there is no connection and opening fails.
        assertFalse(proxy.openCamera());
        assertFalse(proxy.isCameraOpen());
        openedCamera();
        assertTrue(proxy.isCameraOpen());
    }

    @Test
    public void framesAreCopiedIntoOneReusedArrayUntilStopped() throws Exception {
        openedCamera();
        proxy.setCallBackPreview(frames);
        proxy.setPiselFormat(2);
        proxy.startPreview(1280, 720);
        assertTrue(frames.arrive());
        // 1280 × 720 × 2 = 1843200 bytes, so the requested size took effect.
        assertEquals(1280 * 720 * 2, frames.arrays.get(0).length);
        // The proxy copies each frame into one array it keeps, so both calls receive the same
        // object.
        assertSame(frames.arrays.get(0), frames.arrays.get(1));
        // Differing first bytes show that the shared array is overwritten with each new frame.
        assertNotEquals(frames.firstBytes.get(0), frames.firstBytes.get(1));

        proxy.stopPreview();
        assertNoMoreFrames();
    }

    @Test
    public void sizesComeFromTheCameraAndAnUnsupportedOneRunsNoPreview() throws Exception {
        // Before any camera is open the list is empty and the size is null.
        assertTrue(proxy.getSupportedPreviewSizes().isEmpty());
        assertNull(proxy.getPreviewSize());

        openedCamera();
        proxy.setCallBackPreview(frames);
        // 123x45 is not offered, so no preview runs and no frame arrives.
        proxy.startPreview(123, 45);
        assertNoMoreFrames();
        assertTrue(frames.arrays.isEmpty());
        List<Size> sizes = proxy.getSupportedPreviewSizes();
        assertEquals(2, sizes.size());
        // The preview size stays at the first supported size after the rejected request.
        assertEquals(sizes.get(0).width, proxy.getPreviewSize().width);
    }

    @Test
    public void brightnessAndContrastAreSetReadAndReset() {
        proxy.setBrightness(10);
        // With no camera open, setting is ignored and both getters give 0.
        assertEquals(0, proxy.getBrightness());
        assertEquals(0, proxy.getContrast());

        openedCamera();
        int brightness = proxy.getBrightness();
        int contrast = proxy.getContrast();
        // Offsets from the current values keep the test independent of the camera's defaults.
        proxy.setBrightness(brightness + 10);
        proxy.setContrast(contrast + 20);
        assertEquals(brightness + 10, proxy.getBrightness());
        assertEquals(contrast + 20, proxy.getContrast());
        proxy.resetBrightness();
        proxy.resetContrast();
        assertEquals(brightness, proxy.getBrightness());
        assertEquals(contrast, proxy.getContrast());
    }

    @Test
    public void losingTheSurfaceViewClosesTheCamera() {
        SurfaceView surfaceView = new SurfaceView(context);
        proxy.setPreviewSurface(surfaceView);
        openedCamera();
        // The fake holder keeps the callbacks the proxy registered; calling created then destroyed
        // imitates losing the surface.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getHolder());
            callback.surfaceDestroyed(surfaceView.getHolder());
        }
        assertFalse(proxy.isCameraOpen());
    }

    @Test
    public void textureSurfaceIsKeptForPreviewAndItsLossClosesTheCamera() throws Exception {
        TextureView textureView = new TextureView(context);
        proxy.setPreviewTexture(textureView);
        SurfaceTexture texture = new SurfaceTexture(0);
        // Calling the listener the proxy installed hands it this texture as the preview surface.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
        openedCamera();
        proxy.setCallBackPreview(frames);
        proxy.startPreview(640, 480);
        assertTrue(frames.arrive());

        textureView.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
        assertFalse(proxy.isCameraOpen());
    }

    @Test
    public void onDestroyStopsFramesAndClosesCameraAndConnection() throws Exception {
        openedCamera();
        proxy.setCallBackPreview(frames);
        proxy.startPreview();
        assertTrue(frames.arrive());

        proxy.onDestroy();
        assertNoMoreFrames();
        assertFalse(proxy.isCameraOpen());
        // the USB connection is closed too, so no camera can be opened on it
        assertFalse(proxy.openCamera());
    }

    @Test
    public void connectCallbackDrivesTheProxy() throws Exception {
        // The proxy itself implements ConnectCallback, so these calls go through that interface.
        ConnectCallback callback = proxy;
        UsbDevice camera = openedCamera();
        // True at once, since the camera already holds permission.
        assertTrue(callback.requestPermission(camera));
        callback.setPreviewCallback(frames);
        callback.startPreview();
        assertTrue(frames.arrive());
        assertEquals(614400, frames.arrays.get(0).length);
        callback.stopPreview();
        assertNoMoreFrames();
        callback.onClose(camera);
        // onClose closed the connection as well, so no camera can be opened afterwards.
        assertFalse(proxy.openCamera());
    }
}
