/*
 * On dispose, detaches the video track from the renderer view, if a view was given, so frames stop
 * being sent to it.
 */
package `fun`.bririvik.meet

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

class VideoSurfaceDisposer(
    private val view: SurfaceViewRenderer?,
    private val scope: DisposableEffectScope?,
    private val track: VideoTrack,
) : DisposableEffectResult {
    override fun dispose() {
        if (view != null) {
            // Failures while detaching the renderer are ignored
            try {
                // The Result built here is discarded, so neither success nor failure of removeSink
                // reaches the caller.
                Result.success(track.removeSink(view))
            } catch (error: Throwable) {
                Result.failure<Unit>(error)
            }
        }
    }
}
