package com.selveno.tsvb

/**
 * Licence status carried by a licence report.
 */
enum class SelveNoStatus {
    OK,
    ERROR,
}
