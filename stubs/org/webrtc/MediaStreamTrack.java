// Stand-in for the WebRTC library under Robolectric (its natives load only on devices): see README.
package org.webrtc;

/** A track as state: id, kind, the enabled flag and whether it was disposed. */
public class MediaStreamTrack {
    private final String id;
    private final String kind;
    private boolean enabled = true;
    private boolean disposed;

    MediaStreamTrack(String id, String kind) { this.id = id; this.kind = kind; }
    public String id() { return id; }
    /** Like the library's, a disposed track refuses to tell its kind. */
    public String kind() {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
        return kind;
    }
    public boolean enabled() { return enabled; }
    public boolean setEnabled(boolean enable) { enabled = enable; return true; }
    public void dispose() { disposed = true; }
}
