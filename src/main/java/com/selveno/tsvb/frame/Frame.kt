package com.selveno.tsvb.frame

/**
 * A frame handed to an image pipeline; its format tells which kind it is.
 */
interface Frame {
    fun frameFormat(): ImageFormat
}
