package com.selveno.tsvb.models

/**
 * Cube image filter data.
 */
data class CubeImageFilter(
    /**
     * LUT size in NxNxN.
     */
    val filterSize: Int = 0,

    /**
     * Filter data in pixels.
     */
    val filterData: IntArray = IntArray(0)
) {
    // Arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class match, so a subclass instance never equals this class.
        if (javaClass != other?.javaClass) return false

        other as CubeImageFilter

        if (filterSize != other.filterSize) return false
        return filterData.contentEquals(other.filterData)
    }

    override fun hashCode(): Int {
        var result = filterSize
        // Uses the array's content hash to stay consistent with equals; an identity hash would
        // break hashed lookups.
        result = 31 * result + filterData.contentHashCode()
        return result
    }
}
