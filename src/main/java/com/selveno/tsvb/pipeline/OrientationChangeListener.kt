package com.selveno.tsvb.pipeline

/**
 * Receives the device orientation and the rotation in degrees when the device is tilted.
 */
interface OrientationChangeListener {
    fun onOrientationChanged(orientation: DeviceOrientation, rotation: Int)
}
