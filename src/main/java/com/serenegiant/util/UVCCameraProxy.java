/*
 * Wraps UVCCamera to connect a USB camera, show its preview on a SurfaceView or TextureView
 * surface, and hand raw frames to a CallBackPreview. The call order is requestPermission, then
 * connectDevice, openCamera and startPreview, either called directly or run by the receiver once
 * permission is granted. A surface listener only stores mSurface; it is attached to the camera
 * inside startPreview, so the view must be set up first. Teardown runs in reverse in onDestroy.
 * Most camera calls catch exceptions, print them and return a default.
 */
package com.serenegiant.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *  UVC Camera provider
 */
public class UVCCameraProxy implements ConnectCallback {
    /**
     * The same string builds the PendingIntent and the receiver's IntentFilter, so the permission
     * broadcast reaches USBReceiver.
     */
    private static final String ACTION_USB_DEVICE_PERMISSION = "ACTION_USB_DEVICE_PERMISSION";
    /**
     * Size used by the no-argument startPreview; nothing in this class changes it.
     */
    private int previewWidth = 640;
    private int previewHeight = 480;
    private Context mContext;
    protected UVCCamera mUVCCamera;
    private UsbManager usbManager;
    private UsbController usbController;
    private Surface mSurface;
    /**
     * Passed to setFrameCallback, so a new value applies only from the next startPreview.
     */
    private int pixelFormat = 4;

    public UVCCameraProxy(Context context) {
        mContext = context;
        usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    }

    /**
     * open the USB device
     * @return true if the device connection was opened
     */
    public boolean connectDevice(UsbDevice usbDevice) {
        // Any earlier connection is closed first, so at most one controller is held.
        closeDevice();
        usbController = new UsbController(usbManager, usbDevice);
        // Success is judged only by UsbController.open returning non-null.
        return null != usbController.open();
    }

    /**
     * close the USB device
     */
    private void closeDevice(){
        if (null != usbController){
            usbController.close();
            usbController = null;
        }
    }

    /**
     * open UVCCamera
     * @return true if the camera was opened
     */
    public boolean openCamera() {
        try {
            // Opens on the controller from connectDevice, so that must run first; on any exception
            // mUVCCamera is reset to null so isCameraOpen reports false.
            mUVCCamera = new UVCCamera();
            mUVCCamera.open(usbController);
            return true;
        }catch (Exception e){
            e.printStackTrace();
            mUVCCamera = null;
        }

        return false;
    }

    /**
     * close UVCCamera
     */
    private void closeCamera() {
        try {
            if (mUVCCamera != null) {
                mUVCCamera.destroy();
                mUVCCamera = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Destroy UVCCamera
     */
    public void onDestroy() {
        // Preview stops before the camera is destroyed, and the camera goes before the USB
        // connection it was opened on.
        stopPreview();
        closeCamera();
        closeDevice();
    }

    /**
     * Only stores the holder's Surface; destroying the surface also closes the camera, which must
     * then be reopened before previewing again.
     */
    public void setPreviewSurface(SurfaceView surfaceView) {
        if (surfaceView != null && surfaceView.getHolder() != null) {
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // keep the Surface for the camera preview
                    mSurface = holder.getSurface();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    mSurface = null;
                    closeCamera();
                }
            });
        }
    }

    /**
     * Wraps the SurfaceTexture in a new Surface that this class owns and releases when the texture
     * is destroyed.
     */
    public void setPreviewTexture(TextureView textureView) {
        if (textureView != null) {
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // keep the Surface for the camera preview
                    mSurface = new Surface(surface);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // The camera is closed before the Surface is released, so it stops drawing
                    // into it first.
                    closeCamera();
                    if (mSurface != null) mSurface.release();
                    mSurface = null;
                    // Returning true lets the TextureView release the SurfaceTexture.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }
            });
        }
    }

    /**
     * Stores the surface even when no camera is open; attaching happens only if both are present.
     */
    private void setPreviewDisplay(Surface surface) {
        mSurface = surface;
        try {
            // associate Surface with camera
            if (mUVCCamera != null && mSurface != null) mUVCCamera.setPreviewDisplay(mSurface);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Camera Params setting
     */
    public void setBrightness(int brightness){
        if (null != mUVCCamera) mUVCCamera.setBrightness(brightness);
    }

    public int getBrightness(){
        // Returns 0 when no camera is open, which cannot be told apart from a real value of 0.
        if (null != mUVCCamera) return mUVCCamera.getBrightness();
        return 0;
    }

    public void resetBrightness(){
        if (null != mUVCCamera) mUVCCamera.resetBrightness();
    }

    public void setContrast(int contrast){
        if (null != mUVCCamera) mUVCCamera.setContrast(contrast);
    }

    public int getContrast(){
        if (null != mUVCCamera) return mUVCCamera.getContrast();
        return 0;
    }

    public void resetContrast(){
        if (null != mUVCCamera) mUVCCamera.resetContrast();
    }

    /**
     * Takes effect at the next startPreview, where the format goes to setFrameCallback.
     */
    public void setPiselFormat(int pixfmt){
        this.pixelFormat = pixfmt;
    }

    // per-thread frame buffer, reused while the frame size stays the same
    private static ThreadLocal<byte[]> byteThreadLocal = new ThreadLocal<>();
    /**
     * Installs the frame callback, sets the size, attaches mSurface, updates parameters, then
     * starts; does nothing without a camera, and failures are only printed, so callers cannot
     * detect them.
     */
    public void startPreview(int width, int height) {
        try{
            if (mUVCCamera != null) {
                mUVCCamera.setFrameCallback(new IFrameCallback() {
                    @Override
                    public void onFrame(ByteBuffer byteBuffer) {
                        // callBackPreview is read on every frame, so setting or clearing it takes
                        // effect during a running preview; frames are dropped while it is null.
                        if (callBackPreview != null){
                            // Capacity sets the array size: a 614400-capacity buffer yields a
                            // 614400-byte array, kept for later frames of the same capacity.
                            int len = byteBuffer.capacity();
                            byte[] bytesLocal = byteThreadLocal.get();
                            // A new array is made only on the first frame of a thread or when the
                            // frame size changes.
                            if (null == bytesLocal || len != bytesLocal.length){
                                bytesLocal = new byte[len];
                                byteThreadLocal.set(bytesLocal);
                            }

                            // The same array object is passed on every frame on this thread, so a
                            // consumer must copy any data it keeps after the call returns.
                            byteBuffer.get(bytesLocal);
                            callBackPreview.onPreviewFrameCallBack(bytesLocal);
                        }
                    }
                }, pixelFormat);
                mUVCCamera.setPreviewSize(width, height);
                setPreviewDisplay(mSurface);
                mUVCCamera.updateCameraParams();
                mUVCCamera.startPreview();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void startPreview() {
        // Uses the default 640x480.
        startPreview(previewWidth, previewHeight);
    }

    @Override
    public void stopPreview() {
        try {
            if (mUVCCamera != null){
                // Clearing the callbacks before stopping means no further frames reach
                // callBackPreview.
                mUVCCamera.setButtonCallback(null);
                mUVCCamera.setFrameCallback(null, 0);
                mUVCCamera.stopPreview();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * True whenever a UVCCamera object exists, whether or not preview is running.
     */
    public boolean isCameraOpen(){
        return mUVCCamera != null;
    }

    /**
     * Shared by the setters and the frame callback in startPreview.
     */
    private CallBackPreview callBackPreview;

    @Override
    public boolean requestPermission(UsbDevice usbDevice) {
        // With permission already granted, it returns true and the caller must connect itself;
        // otherwise the result arrives later by broadcast.
        if (usbManager.hasPermission(usbDevice)){
            return true;
        }else {
            PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_DEVICE_PERMISSION), 0);
            // A new receiver is registered on each request and unregisters itself when it handles
            // the result.
            mContext.registerReceiver(new USBReceiver(), new IntentFilter(ACTION_USB_DEVICE_PERMISSION));
            usbManager.requestPermission(usbDevice, permissionIntent);
            // False means permission is pending, not denied.
            return false;
        }
    }

    public void setCallBackPreview(CallBackPreview callBackPreview) {
        this.callBackPreview = callBackPreview;
    }

    @Override
    public void setPreviewCallback(CallBackPreview callBackPreview) {
        // Same as setCallBackPreview, exposed through ConnectCallback.
        setCallBackPreview(callBackPreview);
    }

    @Override
    public void onClose(UsbDevice usbDevice) {
        // The device argument is not used; whatever camera and connection are open are torn down.
        onDestroy();
    }

    /**
     * Null when no camera is open or the query throws.
     */
    public Size getPreviewSize(){
        try{
            if (mUVCCamera == null){
                return null;
            }else {
                return mUVCCamera.getPreviewSize();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns an empty list instead of null when there is no camera or the query fails.
     */
    public List<Size> getSupportedPreviewSizes(){
        try{
            if (mUVCCamera != null){
                return mUVCCamera.getSupportedSizeList();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * Null only if getDeviceList returns null; otherwise the list may be empty.
     */
    public List<UsbDevice> getUsbCameraDevice(){
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList != null){
            List<UsbDevice> usbDevices = new ArrayList<>();
            for (UsbDevice usbDevice : deviceList.values()){
                if (isUsbCamera(usbDevice)){
                    usbDevices.add(usbDevice);
                }
            }

            return usbDevices;
        }

        return null;
    }

    // usb device
    private boolean isUsbCamera(UsbDevice usbDevice) {
        // A null device counts as not a camera.
        if (usbDevice != null){
            // Only the device-level class and subclass are checked, 239 (miscellaneous) and 2.
            if (UsbConstants.USB_CLASS_MISC == usbDevice.getDeviceClass() && 2 == usbDevice.getDeviceSubclass()){
                return true;
            }
        }

        return false;
    }

    private class USBReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Broadcasts for other devices return here without unregistering, so the receiver
            // keeps waiting.
            if (!isUsbCamera(usbDevice)){
                return;
            }

            switch (intent.getAction()){
                case ACTION_USB_DEVICE_PERMISSION:
                    // Unregistering first makes each registration handle a single permission
                    // result.
                    mContext.unregisterReceiver(this);
                    // Short-circuit order: connect only if granted, open only if connected, and
                    // start preview only if the camera opened.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                            && connectDevice(usbDevice) && openCamera()) {
                        startPreview();
                    }
                    break;
            }
        }
    }
}
