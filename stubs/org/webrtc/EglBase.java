// Stand-in for the WebRTC library under Robolectric (its natives load only on devices): see README.
package org.webrtc;

public interface EglBase {
    interface Context { long getNativeEglContext(); }

    static EglBase create() {
        Context context = () -> 0L;
        return new EglBase() {
            public Context getEglBaseContext() { return context; }
            public void release() {}
        };
    }

    Context getEglBaseContext();
    void release();
}
