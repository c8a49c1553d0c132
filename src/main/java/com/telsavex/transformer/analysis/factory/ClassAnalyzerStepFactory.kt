/*
 * Produces a step that passes each class's bytecode to one ClassAnalyzer and returns that
 * analyzer's metrics as its own. The ClassAnalyzer is registered with ServiceLocator when the step
 * is constructed, before any class is analyzed, so other code can look it up. Each call to
 * createAnalyzerStep builds and registers a new ClassAnalyzer.
 */
package com.telsavex.transformer.analysis.factory

import com.telsavex.transformer.analysis.AnalyzerStep
import com.telsavex.transformer.analysis.AnalyzerStepFactory
import com.telsavex.transformer.analysis.analyzers.ClassAnalyzer
import com.telsavex.transformer.analysis.storage.Storage
import com.telsavex.transformer.instrumentation.InstrumentationConfig
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import com.telsavex.transformer.util.ServiceLocator

/**
 * Factory for creating ClassAnalyzerStep instances that will analyze Java classes
 * using the ClassAnalyzer visitor
 */
object ClassAnalyzerStepFactory: AnalyzerStepFactory {

    override fun createAnalyzerStep(storage: Storage, config: InstrumentationConfig, logger: Logger): AnalyzerStep {
        return object : AnalyzerStep() {
            val classAnalyzer = ClassAnalyzer(storage, logger)

            init {
                ServiceLocator.register(classAnalyzer)
            }
            /**
             * The file name is not used here; only the bytecode reaches the analyzer.
             */
            override fun analyze(file: String, bytecode: ByteArray) {
                classAnalyzer.analyze(bytecode)
            }

            override fun getMetrics(): Map<String, Int> {
                return classAnalyzer.getMetrics()
            }
        }
    }
}
