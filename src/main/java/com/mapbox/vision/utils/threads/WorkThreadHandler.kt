package com.mapbox.vision.utils.threads

import android.os.Handler
import android.os.HandlerThread

/**
 * Runs posted blocks one after another on a thread of its own, named [name].
 */
internal class WorkThreadHandler(private val name: String) {

    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null

    /**
     * Starts the thread; blocks posted before are dropped.
     */
    fun start() {
        handlerThread = HandlerThread(name).also {
            it.start()
            handler = Handler(it.looper)
        }
    }

    /**
     * Runs [block] on the thread, after the blocks posted before it.
     */
    fun post(block: () -> Unit) {
        handler?.post(block)
    }

    /**
     * Ends the thread once the blocks already posted have run.
     */
    fun stop() {
        handlerThread?.quitSafely()
        handlerThread = null
        handler = null
    }
}
