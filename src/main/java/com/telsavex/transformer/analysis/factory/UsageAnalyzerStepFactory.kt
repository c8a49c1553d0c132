/*
 * Produces a step that creates one AnalyzerChain, feeds it each class's bytecode and reports the
 * chain's accumulated pinned-method totals. The chain is registered with ServiceLocator on
 * construction, and CollectUsagesStepFactory's step later fetches it from there, so this step must
 * be built before that one. The file name argument is not used.
 */
package com.telsavex.transformer.analysis.factory

import com.telsavex.transformer.analysis.AnalyzerStep
import com.telsavex.transformer.analysis.AnalyzerStepFactory
import com.telsavex.transformer.analysis.analyzers.AnalyzerChain
import com.telsavex.transformer.analysis.storage.Storage
import com.telsavex.transformer.instrumentation.InstrumentationConfig
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import com.telsavex.transformer.util.ServiceLocator

/**
 * Factory for creating analyzer steps that will analyze Java classes
 * using the AnalyzerChain
 */
object UsageAnalyzerStepFactory: AnalyzerStepFactory {

    override fun createAnalyzerStep(storage: Storage, config: InstrumentationConfig, logger: Logger): AnalyzerStep {
        return object : AnalyzerStep() {
            val analyzerChain = AnalyzerChain(storage, config, logger)

            init {
                ServiceLocator.register(analyzerChain)
            }
            override fun analyze(file: String, bytecode: ByteArray) {
                analyzerChain.analyze(bytecode)
            }

            override fun getMetrics(): Map<String, Int> {
                return analyzerChain.getMetrics()
            }
        }
    }
}
