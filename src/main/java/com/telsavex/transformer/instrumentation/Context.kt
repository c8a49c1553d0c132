/*
 * Bundles the instrumentation config, class analyzer, build logger and optional variant name that
 * the injectors read from.
 */
package com.telsavex.transformer.instrumentation

import com.telsavex.transformer.analysis.analyzers.BaseAnalyzer
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger

open class Context(
    val config: InstrumentationConfig,
    val analyzer: BaseAnalyzer,
    val logger: Logger,
    val variantName: String?
)
