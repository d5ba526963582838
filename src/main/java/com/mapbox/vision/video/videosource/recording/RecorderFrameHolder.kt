package com.mapbox.vision.video.videosource.recording

import com.mapbox.vision.video.videosource.VideoSourceListener

/**
 * A frame for the encoder: a camera's external texture or the pixels of an RGBA frame.
 */
internal sealed class RecorderFrameHolder {

    /**
     * A GL_TEXTURE_EXTERNAL_OES texture in the encoder's shared EGL context.
     */
    class ExternalTextureHolder(val textureId: Int) : RecorderFrameHolder()

    /**
     * RGBA pixels of the encoder's frame size.
     */
    class FrameHolder(val frameHolder: VideoSourceListener.FrameHolder) : RecorderFrameHolder()
}
