package com.telsavex.transformer.instrumentation

import com.telsavex.transformer.instrumentation.filters.ClassFilter
import com.telsavex.transformer.instrumentation.filters.GlobFilter
import com.telsavex.transformer.instrumentation.locationmap.LocationMapSettings

/**
 * Only runtimeClasspath is kept as a property. The other parameters are used at construction only.
 */
class InstrumentationConfig(
    version: String,
    runtimeClasspath: List<String>,
    isDebug: Boolean,
    isVerbose: Boolean,
    filter: ClassFilter,
    argsLoggers: List<Any> = mutableListOf(),
    specialLoggers: List<Any> = listOf(),
    isRecursive: Boolean = false,
    isCaching: Boolean = false,
    isStrict: Boolean = false,
    isQuiet: Boolean = false,
    maxDepth: Int = 0,
    threadCount: Int = 0,
    isIncremental: Boolean = false,
    ratio: Float = 1.0F,
    timeoutMillis: Long = 0,
    isDryRun: Boolean = false,
    locationMapSettings: LocationMapSettings? = null,
    ignoreClassesList: List<String> = listOf(),
    buildID: String = "UNK",
    isOffline: Boolean = false,
) {

    /**
     * Exposes the constructor argument unchanged.
     */
    val runtimeClasspath = runtimeClasspath

    init {
        val builtIgnoreClassesList = ignoreClassesList.map { glob -> GlobFilter(glob) }
    }
}
