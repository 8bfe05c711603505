// Stand-in for the WebRTC library under Robolectric (its natives load only on devices): see README.
package org.webrtc;

import android.content.Context;
import java.util.Collections;
import java.util.List;

/** Two inert cameras: "0" at the back, "1" at the front. */
public class Camera2Enumerator implements CameraEnumerator {
    public Camera2Enumerator(Context context) {}
    /**
     * The device names are fixed as "0" and "1", unlike the library, which lists the cameras the
     * system reports.
     */
    @Override public String[] getDeviceNames() { return new String[] {"0", "1"}; }
    @Override public boolean isFrontFacing(String deviceName) { return "1".equals(deviceName); }
    @Override public boolean isBackFacing(String deviceName) { return "0".equals(deviceName); }
    @Override public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) { return Collections.emptyList(); }
    @Override public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler handler) {
        return new CameraVideoCapturer() {
            private boolean front = isFrontFacing(deviceName);
            public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {}
            public void startCapture(int width, int height, int framerate) {}
            public void stopCapture() {}
            public void changeCaptureFormat(int width, int height, int framerate) {}
            public void dispose() {}
            public boolean isScreencast() { return false; }
            public void switchCamera(CameraSwitchHandler h) { front = !front; if (h != null) h.onCameraSwitchDone(front); }
            public void switchCamera(CameraSwitchHandler h, String name) { switchCamera(h); }
        };
    }
}
