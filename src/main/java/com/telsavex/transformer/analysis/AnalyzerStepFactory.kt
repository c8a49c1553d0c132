/*
 * Builds an AnalyzerStep from storage, instrumentation config and a logger; each implementation
 * decides which analyzer the step wraps.
 */
package com.telsavex.transformer.analysis

import com.telsavex.transformer.analysis.storage.Storage
import com.telsavex.transformer.instrumentation.InstrumentationConfig
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger

interface AnalyzerStepFactory {

    fun createAnalyzerStep(storage: Storage, config: InstrumentationConfig, logger: Logger): AnalyzerStep

}
