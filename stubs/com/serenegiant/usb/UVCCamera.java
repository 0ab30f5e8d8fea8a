// Stand-in for the UVC camera library and the camera it drives, which can't be had here: see
// README.md. It draws nothing on the preview surface.
package com.serenegiant.usb;

import android.view.Surface;

import com.serenegiant.util.UsbController;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class UVCCamera {
    private static final int DEFAULT_BRIGHTNESS = 50;
    private static final int DEFAULT_CONTRAST = 50;
    private static final List<Size> SIZES = Arrays.asList(new Size(640, 480), new Size(1280, 720));
    private static final long FRAME_INTERVAL_MS = 33;

    private Size previewSize = SIZES.get(0);
    private int brightness = DEFAULT_BRIGHTNESS;
    private int contrast = DEFAULT_CONTRAST;
    private Surface previewDisplay;
    private volatile IFrameCallback frameCallback;
    private volatile boolean previewing;
    private Thread previewThread;

    /**
     * @throws IllegalStateException when the controller holds no open connection
     */
    public void open(UsbController usbController) {
        if (usbController == null || usbController.getConnection() == null) {
            throw new IllegalStateException("no open USB connection");
        }
    }

    public void destroy() {
        stopPreview();
        frameCallback = null;
        previewDisplay = null;
    }

    public List<Size> getSupportedSizeList() {
        return SIZES;
    }

    /**
     * @throws IllegalArgumentException for a size the camera doesn't offer
     */
    public void setPreviewSize(int width, int height) {
        for (Size size : SIZES) {
            if (size.width == width && size.height == height) {
                previewSize = size;
                return;
            }
        }
        throw new IllegalArgumentException("unsupported preview size " + width + "x" + height);
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public void setPreviewDisplay(Surface surface) {
        previewDisplay = surface;
    }

    /**
     * pixelFormat is ignored here and every frame has two bytes per pixel; the library converts
     * frames into the requested format.
     */
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        frameCallback = callback;
    }

    public void setButtonCallback(IButtonCallback callback) {
    }

    /**
     * Empty in this stub; the library reads which controls the camera supports and their limits
     * here.
     */
    public void updateCameraParams() {
    }

    public synchronized void startPreview() {
        if (previewThread != null) return;
        previewing = true;
        previewThread = new Thread(this::sendFrames, "UVCCamera preview");
        previewThread.start();
    }

    /**
     * Returns once the frame thread has stopped.
     */
    public synchronized void stopPreview() {
        if (previewThread == null) return;
        previewing = false;
        previewThread.interrupt();
        try {
            previewThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        previewThread = null;
    }

    private void sendFrames() {
        for (int count = 0; previewing; count++) {
            Size size = previewSize;
            byte[] frame = new byte[size.width * size.height * 2];
            // each frame is filled with its own count, so the bytes change from frame to frame
            Arrays.fill(frame, (byte) count);
            IFrameCallback callback = frameCallback;
            if (callback != null) callback.onFrame(ByteBuffer.wrap(frame));
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Any value is stored as given; the library takes a percentage and scales it to the camera's
     * own range.
     */
    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getBrightness() {
        return brightness;
    }

    public void resetBrightness() {
        brightness = DEFAULT_BRIGHTNESS;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
    }

    public int getContrast() {
        return contrast;
    }

    public void resetContrast() {
        contrast = DEFAULT_CONTRAST;
    }
}
