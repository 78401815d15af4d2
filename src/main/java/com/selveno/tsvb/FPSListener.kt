package com.selveno.tsvb

/**
 * Receives the number of frames a pipeline delivered in the last second or so.
 */
interface FPSListener {
    fun onFPSChanged(fps: Int)
}
