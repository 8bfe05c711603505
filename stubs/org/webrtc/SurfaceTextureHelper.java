// Stand-in for the WebRTC library under Robolectric (its natives load only on devices): see README.
package org.webrtc;

/** Inert: no GL thread. */
public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) { return new SurfaceTextureHelper(); }
    public void dispose() {}
}
