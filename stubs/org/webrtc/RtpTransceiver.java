// Stand-in for the WebRTC library under Robolectric (its natives load only on devices): see README.
package org.webrtc;

public class RtpTransceiver {
    private final RtpReceiver receiver;

    RtpTransceiver(RtpReceiver receiver) { this.receiver = receiver; }
    public RtpReceiver getReceiver() { return receiver; }
}
