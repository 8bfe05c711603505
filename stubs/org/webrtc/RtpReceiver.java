// Stand-in for the WebRTC library under Robolectric (its natives load only on devices): see README.
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) { this.track = track; }
    public MediaStreamTrack track() { return track; }
}
