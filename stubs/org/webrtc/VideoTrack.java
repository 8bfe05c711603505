// Stand-in for the WebRTC library under Robolectric (its natives load only on devices): see README.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    final List<VideoSink> sinks = new ArrayList<>();

    VideoTrack(String id) { super(id, "video"); }
    public void addSink(VideoSink sink) { sinks.add(sink); }
    public void removeSink(VideoSink sink) { sinks.remove(sink); }
}
