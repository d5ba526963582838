package com.mapbox.vision.mobile.core.utils.delegate

import java.lang.ref.WeakReference

/**
 * Hands [mainListener] to native code and passes its events on to [userListener], which is held
 * weakly so that native code never keeps the user's listener alive.
 */
internal abstract class DelegateSafeWeakRefListener<T> {

    /**
     * The listener given to native code.
     */
    abstract val mainListener: T

    /**
     * The user's listener, or null when there is none.
     */
    var userListener: WeakReference<T>? = null
}
