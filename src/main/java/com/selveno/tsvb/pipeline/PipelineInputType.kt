package com.selveno.tsvb.pipeline

/**
 * Whether frames reach the graph as CPU bitmaps or as GPU texture frames.
 */
enum class PipelineInputType {
    CPU_BITMAP,
    GPU_FRAME,
}
