package com.mapbox.vision.video.videosource

/**
 * A source of frames for a vision session, such as an app's own camera or a file.
 */
interface VideoSource {

    /**
     * Starts sending frames and camera parameters to [videoSourceListener].
     */
    fun attach(videoSourceListener: VideoSourceListener)

    /**
     * Stops sending frames.
     */
    fun detach()
}
