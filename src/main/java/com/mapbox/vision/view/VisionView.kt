package com.mapbox.vision.view

import android.content.Context
import android.util.AttributeSet
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.annotation.Keep
import com.mapbox.vision.R
import com.mapbox.vision.manager.BaseVisionManager
import kotlin.properties.Delegates

@Suppress("unused")
class VisionView
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : SurfaceView(context, attrs), SurfaceHolder.Callback {
        // Volatile makes a write from one thread visible to others, and Keep keeps the field's
        // name through code shrinking so lookups by name still find it.
        @Volatile
        @Keep
        var peer: Long = 0

        // The observer runs on every assignment, even of an equal value, and sends the ordinal, so
        // reordering the enum changes the numbers the native side gets.
        var visualizationMode: VisualizationMode by Delegates.observable(VisualizationMode.Clear) { _, _, newValue ->
            onVisualizationModeChanged(newValue.ordinal)
        }

        init {
            // The natives are in the core's library, which must load before the first call.
            System.loadLibrary("vision-sdk-wrapper")
            // This must run before the assignment below, which calls into native code.
            initialize()
            val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.VisionView, 0, 0)
            val visualization = attributes.getInt(R.styleable.VisionView_visualization_mode, 0)
            // An out-of-range attribute, for example 7 with four modes, is ignored and the mode
            // stays Clear.
            if (visualization >= 0 && VisualizationMode.values().size > visualization) {
                visualizationMode = VisualizationMode.values()[visualization]
            }
            attributes.recycle()
            // The callback is registered last, so surface events only arrive after native setup.
            holder.addCallback(this)
        }

        override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
            // The surface is handed over here rather than on creation, and again on each size or
            // format change.
            setSurface(holder?.surface)
        }

        override fun surfaceDestroyed(holder: SurfaceHolder?) {
            // Null tells the native side to stop using the released surface.
            setSurface(null)
        }

        override fun surfaceCreated(holder: SurfaceHolder?) {
        }

        fun onResume() {
        }

        fun onPause() {
            onPauseNative()
        }

        /**
         * Sets manager that provides data to be rendered(image and receive callbacks).
         * Passing null pauses rendering.
         */
        @Keep
        fun setVisionManager(visionManager: BaseVisionManager?) {
            if (visionManager == null) {
                onPauseNative()
            } else {
                // A non-null manager attaches this view itself.
                visionManager.attachView(this)
            }
        }

        private external fun initialize()

        @Throws(Throwable::class)
        protected external fun finalize()

        private external fun setSurface(surface: Surface?)

        private external fun onPauseNative()

        private external fun onVisualizationModeChanged(visualizationMode: Int)
    }
