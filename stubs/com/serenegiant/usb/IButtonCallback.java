// Stand-in for the UVC camera library, which can't be had here: see README.md.
package com.serenegiant.usb;

/**
 * What setButtonCallback takes; the stand-in camera has no button, so nothing calls it.
 */
public interface IButtonCallback {
}
