/*
 * Extends BasePipeline with starting capture and choosing the capture resolution.
 */
package com.selveno.tsvb.pipeline

import android.util.Size

interface CameraPipeline : BasePipeline {

    fun startPipeline()

    fun setResolution(resolution: Size)
}
