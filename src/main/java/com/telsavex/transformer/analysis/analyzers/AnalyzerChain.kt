/*
 * Runs each class's bytecode through a fixed list of analyzers and adds up their pinned-method
 * counts across every call. A UsageAnalyzer always runs first, and a FilterAnalyzer is appended
 * only when zero-shot mode is on. The counters belong to the chain and are never reset, so
 * getMetrics reports running totals for all classes analyzed so far.
 */
package com.telsavex.transformer.analysis.analyzers

import com.telsavex.transformer.analysis.storage.Storage
import com.telsavex.transformer.instrumentation.InstrumentationConfig
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger

class AnalyzerChain(storage: Storage, private val config: InstrumentationConfig, logger: Logger): BaseAnalyzer(storage) {
    private val analyzers: MutableList<BaseAnalyzer> = mutableListOf(UsageAnalyzer(storage, config, logger)
    )
    private var numPinnedUsageMethods = 0
    private var numPinnedFilterMethods = 0

    init {
        if(config.zeroShot) {
            analyzers.add(FilterAnalyzer(storage, config, logger))
        }
    }

    /**
     * Each analyzer's per-class count is added to the matching total; for example, usage counts of
     * 2 and then 3 for two classes leave numPinnedUsageMethods at 5.
     */
    override fun analyze(bytecode: ByteArray) {
        for (analyzer in analyzers) {
            analyzer.analyze(bytecode)
            if(config.zeroShot && analyzer is FilterAnalyzer) {
                val metrics = analyzer.getMetrics()
                val pinned = metrics["numberOfFilterPinnedMethods"]
                if(pinned != null) {
                    numPinnedFilterMethods += pinned
                }
            } else if (analyzer is UsageAnalyzer) {
                val metrics = analyzer.getMetrics()
                val pinned = metrics["numberOfUsagePinnedMethods"]
                if(pinned != null) {
                    numPinnedUsageMethods += pinned
                }
            }
        }
    }

    /**
     * The filter key appears only in zero-shot mode, which is the only mode in which a
     * FilterAnalyzer is in the list.
     */
    override fun getMetrics(): Map<String, Int> {
        return if(config.zeroShot) {
            mapOf("numberOfUsagePinnedMethods" to numPinnedUsageMethods,
                "numberOfFilterPinnedMethods" to numPinnedFilterMethods)
        } else {
            mapOf("numberOfUsagePinnedMethods" to numPinnedUsageMethods)
        }
    }
}
