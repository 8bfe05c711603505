// Stand-in for the WebRTC library under Robolectric (its natives load only on devices): see README.
package org.webrtc;

/** A track as state: id, kind and the enabled flag. */
public class MediaStreamTrack {
    private final String id;
    private final String kind;
    private boolean enabled = true;

    MediaStreamTrack(String id, String kind) { this.id = id; this.kind = kind; }
    public String id() { return id; }
    public String kind() { return kind; }
    public boolean enabled() { return enabled; }
    public boolean setEnabled(boolean enable) { enabled = enable; return true; }
    public void dispose() {}
}
