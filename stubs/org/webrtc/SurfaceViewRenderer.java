// Stand-in for the WebRTC library under Robolectric (its natives load only on devices): see README.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** Inert renderer: takes frames and draws nothing. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) { super(context); }
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {}
    public void setMirror(boolean mirror) {}
    public void release() {}
    @Override public void onFrame(VideoFrame frame) {}
}
