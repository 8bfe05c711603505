// Stand-in for the WebRTC library under Robolectric (its natives load only on devices): see README.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context context) {}
    @Override public VideoDecoder createDecoder(VideoCodecInfo info) { return null; }
}
