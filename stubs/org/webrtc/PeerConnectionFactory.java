// Stand-in for the WebRTC library under Robolectric (its natives load only on devices): see README.
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    /**
     * This does nothing, whereas the library's initialize loads and sets up its native code; the
     * builder's settings below are likewise ignored.
     */
    public static void initialize(InitializationOptions options) {}

    public static class InitializationOptions {
        public static Builder builder(Context context) { return new Builder(); }

        public static class Builder {
            public Builder setEnableInternalTracer(boolean enable) { return this; }
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        public Builder setAudioDeviceModule(AudioDeviceModule module) { return this; }
        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) { return this; }
        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) { return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }

    private int tracks;

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }
    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return new PeerConnection(observer, ++tracks);
    }
}
