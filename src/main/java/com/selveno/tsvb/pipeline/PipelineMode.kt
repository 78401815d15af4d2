package com.selveno.tsvb.pipeline

/**
 * Background effect; [code] is the value the graph's calculator reads.
 */
enum class PipelineMode(val code: Int) {
    NO_EFFECT(0),
    BLUR(1),
    REPLACE(2),
    REMOVE(3),
}
