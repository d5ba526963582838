package com.mapbox.vision.video.videosource.recording

/**
 * Records the session's video to a file.
 */
internal interface VideoRecorder {

    /**
     * Starts recording to the mp4 file at [path].
     */
    fun startRecording(path: String)

    /**
     * Stops recording and ends the file.
     */
    fun stopRecording()

    /**
     * Frees the recorder; it can't be used after.
     */
    fun release()
}
