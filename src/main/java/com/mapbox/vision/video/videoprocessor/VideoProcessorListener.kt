package com.mapbox.vision.video.videoprocessor

/**
 * Told when the clips of a video are written.
 */
internal interface VideoProcessorListener {

    /**
     * The clips of [videoPath] are done; [isSuccess] when every clip was written.
     */
    fun onVideoClipsReady(videoPath: String, isSuccess: Boolean)
}
