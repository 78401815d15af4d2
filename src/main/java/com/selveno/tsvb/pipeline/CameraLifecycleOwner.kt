package com.selveno.tsvb.pipeline

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * A LifecycleOwner that is started on creation and whose lifecycle events are posted
 * to the main thread.
 */
class CameraLifecycleOwner : LifecycleOwner {

    /**
     * lazy defers creating the registry until first use.
     */
    private val mLifecycleRegistry by lazy { LifecycleRegistry(this) }
    private val mainThreadHandler = Handler(Looper.getMainLooper())

    init {
        // The event is posted, not applied, so right after construction the state is still
        // INITIALIZED until the main looper runs this.
        mainThreadHandler.post {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        }
    }

    /**
     * Call ON_STOP on this lifecycle registry on [Handler] looper thread.
     */
    fun stop() {
        // Posts run in FIFO order on the main looper, so start and stop calls take effect in the
        // order they were made.
        mainThreadHandler.post {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }
    }

    /**
     * Call ON_START on this lifecycle registry on [Handler] looper thread.
     */
    fun start() {
        mainThreadHandler.post {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        }
    }

    override fun getLifecycle(): Lifecycle = mLifecycleRegistry
}
