/*
 * Receives each preview frame as a byte array from the camera proxy.
 */
package com.serenegiant.util;

public interface CallBackPreview {
    void onPreviewFrameCallBack(byte[] bytes);
}
