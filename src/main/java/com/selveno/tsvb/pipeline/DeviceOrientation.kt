package com.selveno.tsvb.pipeline

/**
 * [code] selects the graph's branch: 1 the portrait one, 2 the landscape one.
 */
enum class DeviceOrientation(val code: Int) {
    PORTRAIT(1),
    LANDSCAPE(2),
}
