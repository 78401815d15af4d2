/*
 * Quarter-turn rotations, each carrying its angle in degrees.
 */
package com.selveno.tsvb.pipeline

enum class ImageTransformation(val degree: Int) {
    ROTATE_0(0),
    ROTATE_90(90),
    ROTATE_180(180),
    ROTATE_270(270),
}
