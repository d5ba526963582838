package com.mapbox.vision

import android.app.Application
import com.mapbox.vision.mobile.core.NativeVisionReplayManager
import com.mapbox.vision.mobile.core.platform.VideoPlayer
import java.io.File

/**
 * A vision session on a recorded session's video, `dir/video.mp4`, instead of a camera.
 */
object VisionReplayManager : VisionManagerBase() {

    private var nativeVisionReplayManager: NativeVisionReplayManager? = null

    override val core get() = nativeVisionReplayManager

    private val requireManager: NativeVisionReplayManager
        get() = requireCreated(nativeVisionReplayManager)

    /**
     * Creates the session on the recording in [dir].
     */
    fun create(application: Application, dir: String) {
        destroy()
        val platform = prepare(application)
        nativeVisionReplayManager = NativeVisionReplayManager(
            application,
            platform.httpClient,
            platform.keyValueStorage,
            platform.tokensProvider,
            VideoPlayer.Impl(application, File(dir, "video.mp4").absolutePath),
            dir
        )
    }

    override fun destroy() {
        super.destroy()
        nativeVisionReplayManager = null
    }

    /**
     * The position in the video in seconds.
     */
    fun getProgress(): Float = requireManager.getProgress()

    /**
     * Moves to [progressSeconds] in the video.
     */
    fun setProgress(progressSeconds: Float) = requireManager.setProgress(progressSeconds)

    /**
     * The video's length in seconds.
     */
    fun getDuration(): Float = requireManager.getDuration()
}
