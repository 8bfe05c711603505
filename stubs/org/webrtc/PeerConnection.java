// Stand-in for the WebRTC library under Robolectric (its natives load only on devices): see README.
package org.webrtc;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Negotiates in text: offers and answers list an m= line per sent track (and the kinds asked for
 * by OfferToReceive*), a set local description yields one host candidate, and a remote
 * description with video delivers a remote VideoTrack. Once both sides are set the connection
 * reports CONNECTED. ICE and state callbacks arrive on the main looper, as from a native thread.
 */
public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        default void onConnectionChange(PeerConnectionState newState) {}
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
        default void onTrack(RtpTransceiver transceiver) {}
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        IceServer(String uri, String username, String password) { this.uri = uri; this.username = username; this.password = password; }

        public static Builder builder(String uri) { return new Builder(uri); }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            Builder(String uri) { this.uri = uri; }
            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }
            public IceServer createIceServer() { return new IceServer(uri, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    private final Observer observer;
    private final int index;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription local;
    private SessionDescription remote;
    private boolean connected;
    private boolean closed;

    PeerConnection(Observer observer, int index) { this.observer = observer; this.index = index; }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track);
        senders.add(sender);
        return sender;
    }

    public List<RtpSender> getSenders() { return Collections.unmodifiableList(senders); }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // The offer reaches the observer at once on the calling thread, whereas the library
        // delivers it later from its signalling thread.
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(constraints)));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remote == null) { sdpObserver.onCreateFailure("no remote offer"); return; }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe(constraints)));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        local = sdp;
        sdpObserver.onSetSuccess();
        IceCandidate candidate = new IceCandidate("0", 0, "candidate:" + index + " 1 udp 2122260223 127.0.0.1 " + (50000 + index) + " typ host");
        main.post(() -> {
            if (closed) return;
            observer.onIceCandidate(candidate);
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        });
        maybeConnect();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remote = sdp;
        sdpObserver.onSetSuccess();
        if (sdp.description.contains("m=video")) {
            VideoTrack track = new VideoTrack("remote-" + index);
            main.post(() -> { if (!closed) observer.onTrack(new RtpTransceiver(new RtpReceiver(track))); });
        }
        maybeConnect();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // The candidate is only stored and always accepted, whereas the library passes it to ICE
        // and can reject it.
        remoteCandidates.add(candidate);
        return true;
    }

    public void close() {
        if (closed) return;
        closed = true;
        observer.onConnectionChange(PeerConnectionState.CLOSED);
    }

    public void dispose() { close(); }

    private void maybeConnect() {
        if (local == null || remote == null || connected) return;
        connected = true;
        main.post(() -> {
            if (closed) return;
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
        });
    }

    private String describe(MediaConstraints constraints) {
        // The SDP built here is minimal and made only from the sender tracks and receive
        // constraints, not the full description the library generates.
        StringBuilder sb = new StringBuilder("v=0\no=- ").append(System.identityHashCode(this)).append(" 2 IN IP4 127.0.0.1\ns=-\n");
        boolean audio = false, video = false;
        for (RtpSender s : senders) {
            MediaStreamTrack t = s.track();
            if (t == null) continue;
            sb.append("m=").append(t.kind()).append(" 9 UDP/TLS/RTP/SAVPF 96\na=msid:stream ").append(t.id()).append("\n");
            audio |= t.kind().equals("audio");
            video |= t.kind().equals("video");
        }
        for (MediaConstraints.KeyValuePair p : constraints.mandatory) {
            if (p.getKey().equals("OfferToReceiveAudio") && p.getValue().equals("true") && !audio) sb.append("m=audio 9 UDP/TLS/RTP/SAVPF 96\na=recvonly\n");
            if (p.getKey().equals("OfferToReceiveVideo") && p.getValue().equals("true") && !video) sb.append("m=video 9 UDP/TLS/RTP/SAVPF 96\na=recvonly\n");
        }
        return sb.toString();
    }
}
