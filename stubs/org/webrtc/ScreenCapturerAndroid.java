// Stand-in for the WebRTC library under Robolectric (its natives load only on devices): see README.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/** Inert screen capturer. */
public class ScreenCapturerAndroid implements VideoCapturer {
    public ScreenCapturerAndroid(Intent permissionData, MediaProjection.Callback callback) {}
    @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {}
    @Override public void startCapture(int width, int height, int framerate) {}
    @Override public void stopCapture() {}
    @Override public void changeCaptureFormat(int width, int height, int framerate) {}
    @Override public void dispose() {}
    @Override public boolean isScreencast() { return true; }
}
