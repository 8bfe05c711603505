// Stand-in for the WebRTC library under Robolectric (its natives load only on devices): see README.
package org.webrtc;

public class VideoSource extends MediaSource {
    private final CapturerObserver observer = new CapturerObserver() {
        public void onCapturerStarted(boolean success) {}
        public void onCapturerStopped() {}
        public void onFrameCaptured(VideoFrame frame) {}
    };

    public CapturerObserver getCapturerObserver() { return observer; }
}
