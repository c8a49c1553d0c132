/*
 * Describes the instrumentation settings as nested data classes and builds them from YAML text
 * through hoplite, which matches YAML keys to constructor parameters by name. Each nested class
 * stands for one YAML section. A nullable section stays null when its key is absent, while a
 * non-null one falls back to its empty default. The loader in this package reads each source's
 * text and hands it to fromYaml, so every source ends in the same decoding.
 */
package com.telsavex.transformer.util.config

import com.sksamuel.hoplite.ConfigLoader
import com.sksamuel.hoplite.yaml.YamlPropertySource
import com.telsavex.transformer.util.BuildConfig

/**
 * The instrumentation config (telsavex.yaml). Every field has a default, so a key left out of the
 * YAML keeps it.
 */
data class Configuration(
    val filter: Filter = Filter(),
    val cachedConfigFiles: CachedConfigFiles? = null,
    val usages: Usages? = null,
    val frameCounter: FrameCounter? = null,
    val special: List<Special> = emptyList(),
    val pluginVersion: String = BuildConfig.PS_VERSION,
    val logger: LoggerSettings = LoggerSettings(),
    val args: Args? = null,
    val storage: Storage = Storage(),
    val locationMap: LocationMap? = null,
    val ignoreClassesList: List<String> = emptyList(),
    val userSession: UserSession? = null,
    val instrument: Instrument = Instrument(),
) {
    /**
     * The include, exclude and pinned lists are all empty by default, so a config without a filter
     * section names no filter sources at all.
     */
    data class Filter(
        val include: List<FilterItemSpec> = emptyList(),
        val exclude: List<FilterItemSpec> = emptyList(),
        val pinned: List<FilterItemSpec> = emptyList(),
        val zeroShot: Boolean = false,
    )

    /**
     * One filter source: a file, a local glob list, GitHub, the PSTool server, or a pattern.
     */
    data class FilterItemSpec(
        val filename: String? = null,
        val local: String? = null,
        val github: String? = null,
        val psfileid: String? = null,
        val psfilename: String? = null,
        val pattern: String? = null,
        val extends: List<String> = emptyList(),
        val prevent: List<String> = emptyList(),
        val inverse: Boolean = false,
    )

    /**
     * The map itself is null, not empty, when the YAML has no data key.
     */
    data class CachedConfigFiles(val data: Map<String, String>? = null)

    data class Usages(
        val methods: List<String>? = null,
        val classes: List<String>? = null,
        val mixedMode: Boolean = false,
    )

    /**
     * sampleScaling decodes as a Float and renderingDelaySamplingThreshold as a Long, so a YAML
     * value that cannot be read as those types makes loading fail.
     */
    data class FrameCounter(
        val enabled: Boolean = false,
        val sampleRate: Int = 0,
        val sampleFlushRate: Int = 0,
        val samplePreCompressEnabled: Boolean = false,
        val sampleScaling: Float = 1f,
        val renderingDelaySamplingThreshold: Long = 20L,
        val captureOffMainEnabled: Boolean = false,
    )

    /**
     * position holds one index and multiplePositions can hold several; when an entry leaves them
     * out, position is -1 and the list is empty.
     */
    data class Special(
        val location: String = "",
        val position: Int = -1,
        val multiplePositions: List<Int> = emptyList(),
        val logMethod: String = "",
        val logObj: Boolean = false,
        val static: Boolean = false,
        val logResult: Boolean = false,
    )

    data class LoggerSettings(val visits: Boolean = false)

    data class Args(val methods: List<ArgsMethod>? = null)

    data class ArgsMethod(val location: String = "", val expansion: List<String>? = null)

    data class Storage(
        val savingEnabled: Boolean = false,
        val savingClassesEnabled: Boolean = false,
        val savingSlicesEnabled: Boolean = false,
    )

    data class LocationMap(val mixedMode: Boolean = false, val legacy: Boolean = false)

    data class UserSession(val remoteLoggingEnabled: Boolean = false, val clearPictureEnabled: Boolean = false)

    data class Instrument(val kotlin: Boolean = true, val java: Boolean = true)

    companion object {
        // Builds a hoplite loader with this YAML text as its only source and throws when the text
        // cannot be decoded into these fields, for example a Boolean key given a word that is not
        // a Boolean.
        fun fromYaml(text: String): Configuration =
            ConfigLoader.Builder().addSource(YamlPropertySource(text)).build().loadConfigOrThrow()
    }
}
