// Stand-in for the UVC camera library, which can't be had here: see README.md.
package com.serenegiant.usb;

import java.nio.ByteBuffer;

/**
 * Gets each preview frame, on the camera's own thread.
 */
public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
