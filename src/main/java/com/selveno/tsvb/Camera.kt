package com.selveno.tsvb

/**
 * Device camera that a camera pipeline reads from.
 */
enum class Camera {
    FRONT,
    BACK,
}
