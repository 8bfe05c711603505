// Stand-in for the WebRTC library under Robolectric (its natives load only on devices): see README.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    public static Builder builder(Context context) { return new Builder(); }

    public static class Builder {
        public Builder setUseHardwareAcousticEchoCanceler(boolean use) { return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean use) { return this; }
        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }

    /**
     * This returns 0 rather than the pointer to the native module that the library creates.
     */
    @Override public long getNativeAudioDeviceModulePointer() { return 0; }
    @Override public void release() {}
    @Override public void setSpeakerMute(boolean mute) {}
    @Override public void setMicrophoneMute(boolean mute) {}
}
