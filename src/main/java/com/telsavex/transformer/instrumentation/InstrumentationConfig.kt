/*
 * Holds the instrumentation settings as read-only properties, each copied from a constructor
 * parameter under the same or a new name. Only ignoreClassesFilterList is changed on the way in:
 * its glob strings become GlobFilter objects when the config is built. By default, saving, frame
 * counting, remote logging and clear-picture capture are all off.
 */
package com.telsavex.transformer.instrumentation

import com.telsavex.transformer.instrumentation.filters.ClassFilter
import com.telsavex.transformer.instrumentation.filters.GlobFilter
import com.telsavex.transformer.instrumentation.locationmap.LocationMapSettings
import com.telsavex.transformer.instrumentation.logging.special.ArgsLogger
import com.telsavex.transformer.instrumentation.logging.special.SpecialLogger
import java.net.URL

/**
 * The parameters are kept as properties under the names that the injectors and visitors read.
 */
class InstrumentationConfig(
    version: String,
    runtimeClasspath: List<URL>,
    usageExpansion: ClassFilter,
    classVisitsOnLoad: Boolean = false,
    zeroShot: Boolean = false,
    argsLogger: List<ArgsLogger> = mutableListOf(),
    specialLogger: List<SpecialLogger> = listOf(),
    isSavingEnabled: Boolean = false,
    isSavingClassesEnabled: Boolean = false,
    isSavingSlicesEnabled: Boolean = false,
    isFrameCounterEnabled: Boolean = false,
    sampleRate: Int = 0,
    sampleFlushRate: Int = 0,
    samplePreCompressEnabled: Boolean = false,
    sampleScaling: Float = 1.0F,
    renderingDelaySamplingThreshold: Long = 20L,
    captureOffMainEnabled: Boolean = false,
    locationMapSettings: LocationMapSettings? = null,
    ignoreClassesFilterList: List<String> = listOf(),
    gitData: String = "UNK",
    isRemoteLoggingEnabled: Boolean = false,
    applicationToken: String? = null,
    clearPictureEnabled: Boolean = false,
) {

    /**
     * Exposes the constructor argument unchanged.
     */
    val runtimeClasspath = runtimeClasspath
    val version = version
    /**
     * The usageExpansion parameter is exposed under the name filter.
     */
    val filter = usageExpansion
    val classVisitsOnLoad = classVisitsOnLoad
    val zeroShot = zeroShot
    val argsLogger = argsLogger
    val specialLogger = specialLogger
    val savingEnabled = isSavingEnabled
    val savingClassesEnabled = isSavingClassesEnabled
    val savingSlicesEnabled = isSavingSlicesEnabled
    val frameCounterEnabled = isFrameCounterEnabled
    /**
     * The sample parameters gain a frame prefix here, so sampleRate becomes frameSampleRate. With
     * the defaults this rate is 0 and the scaling is 1.0.
     */
    val frameSampleRate = sampleRate
    val frameSampleFlushRate = sampleFlushRate
    val frameSamplePreCompressEnabled = samplePreCompressEnabled
    val frameSampleScaling = sampleScaling
    val frameRenderingDelaySamplingThreshold = renderingDelaySamplingThreshold
    val frameCapturingOffMainEnabled = captureOffMainEnabled
    val locationMapSettings = locationMapSettings
    /**
     * buildID takes gitData, which falls back to "UNK" when no value is passed.
     */
    val buildID = gitData
    val userSessionRemoteLoggingEnabled = isRemoteLoggingEnabled
    val applicationToken = applicationToken
    val userSessionClearPictureEnabled = clearPictureEnabled
    /**
     * Each glob string becomes one GlobFilter, built once at construction and kept in the same
     * order. An empty list gives no filters.
     */
    val ignoreClassesFilterList: List<GlobFilter> = ignoreClassesFilterList.map { glob -> GlobFilter(glob) }
}
