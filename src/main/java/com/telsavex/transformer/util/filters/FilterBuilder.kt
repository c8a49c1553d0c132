/*
 * Builds the include, exclude and pinned class filters for instrumentation from project
 * configuration. retrieveConfiguration first gets a Configuration by trying several loaders in
 * turn, with the thread's context class loader swapped while it runs. doBuildFilters then turns
 * each filter spec into a ClassFilter through buildFilter. buildFilter picks the source for each
 * spec: a named file or its cached copy, a local YAML glob list, a GitHub location, a PSTool
 * lookup, or a single glob pattern. Text sources are parsed by loadUnFilterData (pipe-separated
 * lines) or loadGlobData (a YAML patterns list).
 */
package com.telsavex.transformer.util.filters

import com.telsavex.transformer.instrumentation.filters.ClassFilter
import com.telsavex.transformer.instrumentation.filters.GlobFilter
import com.telsavex.transformer.instrumentation.filters.IncludeExcludeFilter
import com.telsavex.transformer.instrumentation.filters.InverseFilter
import com.telsavex.transformer.instrumentation.logging.buildlog.BuildEventLog
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import com.telsavex.transformer.util.BuildException
import com.telsavex.transformer.util.config.ConfigLoader
import com.telsavex.transformer.util.config.Configuration
import com.telsavex.transformer.util.config.ConfigurationException
import com.telsavex.transformer.util.location.GitHubLocation
import com.telsavex.transformer.util.transforms.FilterParams
import com.telsavex.transformer.util.div
import com.telsavex.transformer.util.getConfigGitHubLocation
import com.telsavex.transformer.util.getConfigGitHubToken
import com.sksamuel.hoplite.yaml.YamlPropertySource
import java.io.File
import java.io.FileNotFoundException
import java.util.Properties

/**
 * Builds a IncludeExcludeFilter from configuration data from a variety of sources
 */
class FilterBuilder(
    private val logger: Logger,
    private val eventLog: BuildEventLog?,
    private val projectRoot: File,
    configLogger: (String) -> Unit,
    private val configProps : Properties? = null
) {
    /**
     * Used only by retrieveConfiguration; buildFilter makes its own loader that logs through
     * logger.info.
     */
    private val configLoader = ConfigLoader(configLogger)

    /**
     * The configProps parameter shadows the constructor property here, but the GitHub and PSTool
     * branches of buildFilter read the constructor value.
     */
    fun retrieveConfiguration(configProps: Properties?, initialClassLoader: ClassLoader) : Configuration {
        // Saves the caller's loader so the finally block can put it back whether loading succeeds
        // or throws.
        val curClassLoader = Thread.currentThread().contextClassLoader
        Thread.currentThread().contextClassLoader = initialClassLoader
        logger.info("Retrieving configuration")
        // The first non-null result wins, in this order: PSTool, encrypted zip, GitHub, then the
        // project file. The last loader's result is returned as it is.
        try {
            // Use the configuration service to fetch the configuration from any of a variety of locations
            // as appropriate
            return configLoader.loadConfigPSTool(configProps) ?:
                 configLoader.loadConfigFromEncryptedZip(projectRoot) ?:
                 configLoader.loadConfigFromGithub(configProps) ?:
                 configLoader.loadConfigFromFile(projectRoot)
        }
        catch( e : BuildException) {
            // Only BuildException is logged here, and it is rethrown unchanged.
            logger.error("No configuration found")
            throw e
        }
        finally {
            Thread.currentThread().contextClassLoader = curClassLoader
        }
    }

    /**
     * Each list keeps the order of its specs. A spec for which buildFilter returns null, which
     * only happens when a local file is missing, is dropped.
     */
    fun doBuildFilters(config: Configuration): IncludeExcludeFilter {
        val includePatterns =
            config.filter.include.mapNotNull {
                buildFilter(
                    config,
                    it,
                    projectRoot
                )
            }.toMutableList()
        val excludePatterns =
            config.filter.exclude.mapNotNull {
                buildFilter(
                    config,
                    it,
                    projectRoot
                )
            }.toMutableList()
        // Three fixed globs are always appended after the configured pinned specs, whatever the
        // configuration says.
        val pinnedPatterns = (config.filter.pinned.mapNotNull { buildFilter(
            config,
            it,
            projectRoot
        )
        } +
                listOf(
                    GlobFilter("com/telsavex/transformer/module/PSTrace"),
                    GlobFilter("com/telsavex/transformer/module/PSTraceKt"),
                    GlobFilter("com/telsavex/userflow/*")
                )).toMutableList()

        return IncludeExcludeFilter(includePatterns, excludePatterns, pinnedPatterns)
    }

    /**
     * The spec fields are checked in this order: filename, local, github, psfileid or psfilename,
     * then pattern. A spec with several fields set uses the first one. Every exception is rethrown
     * as ConfigurationException.
     */
    private fun buildFilter(config:Configuration, spec: Configuration.FilterItemSpec, projectRoot: File): ClassFilter? {
        val loggerForConfigLoader: (String) -> Unit = { logString -> logger.info(logString) }
        val configLoader = ConfigLoader(loggerForConfigLoader)
        try {
            with(spec) {
                return if (filename != null) {
                    // Cached file contents keyed by filename take priority over disk. A relative
                    // path is resolved against projectRoot, so "filters/a.txt" becomes
                    // projectRoot/filters/a.txt. A missing file here fails the build instead of
                    // being skipped.
                    SimpleFilter(loadUnFilterData(config.cachedConfigFiles?.data?.get(filename)?.also {
                        logger.info("Loading filters from cached value $filename")
                    } ?: filename.let {
                        File(it).let { file ->
                            if (file.isAbsolute) file else projectRoot / filename
                        }.let {
                            logger.info("Loading filters from ${it.absolutePath}")
                            it.readText()
                        }
                    }), logger)
                } else if (local != null) {
                    // Uses the same cache-then-disk lookup as filename, but the text is read as a
                    // YAML glob list.
                    config.cachedConfigFiles?.data?.get(local)?.let {
                        GlobListFilter(loadGlobData(it.also { logger.info("Loading local filters from cached value $local") }))
                    } ?: try {
                        File(local).let { file ->
                            if (file.isAbsolute) {
                                file
                            } else {
                                projectRoot / local
                            }
                        }.let {
                            logger.info("Loading local filters from ${it.absolutePath}")
                            it.readText()
                        }
                    } catch (ex: FileNotFoundException) {
                        // A missing local file returns null, so the spec is skipped rather than
                        // failing.
                        return null
                    }.let {
                        GlobListFilter(loadGlobData(it))
                    }

                } else if (github != null) {
                    // The branch is the ref of the configured GitHub location, or "main" if none
                    // is configured. It is applied to the spec's github string.
                    val branch = getConfigGitHubLocation(configProps, loggerForConfigLoader)?.let {
                        GitHubLocation.fromString(it).ref
                    } ?: "main"
                    val location = GitHubLocation.fromString(github, branch)
                    logger.info("Loading filters from ${location}")
                    SimpleFilter(
                        loadUnFilterData(
                            location.load(
                                getConfigGitHubToken(configProps, loggerForConfigLoader)
                            )
                        ), logger
                    )
                } else if (psfileid != null || psfilename != null) {
                    logger.info("Loading filters from spec")
                    SimpleFilter(loadUnFilterData(configLoader.loadFilterPSTool(spec, configProps)), logger)
                } else {
                    // With no other source set, pattern must be present; if it is null, the !!
                    // throws and the catch turns this into ConfigurationException. inverse wraps
                    // the glob in InverseFilter.
                    GlobFilter(
                        pattern!!,
                        extends,
                        prevent
                    ).let { if (inverse) InverseFilter(it) else it }
                }
            }
        }
        catch( e:Exception) {
            throw ConfigurationException(e)
        }
    }

    /**
     * Load list of classes and methods from UnFilter configuration.
     * A leading ^ on an entry is stripped before the entry is parsed.
     */
    private fun loadUnFilterData(text: String): Set<String> {
        // A set, so repeated names are counted only once.
        val retVal = mutableSetOf<String>()
        text.split("\n").forEach { line ->
            if (line.isNotEmpty() && !line.trim().startsWith("#")) {
                // Only lines with exactly seven pipe-separated fields are parsed; other lines are
                // warned about and skipped. A line holding only spaces is not empty, so it is
                // warned about too.
                if (line.split("|").size == 7) {
                    try {
                        val toProcess = if (line.startsWith("^")) {
                            line.substring(1)
                        } else {
                            line
                        }
                        // Only the name parsed by FilterParams is kept.
                        retVal.add(FilterParams(toProcess).name)
                    }
                    catch( e:Exception) {
                        logger.warn("Can't parse line '$line'")
                    }
                } else {
                    logger.warn("Can't parse line '$line'")
                }
            }
        }
        logger.quiet("Found ${retVal.size} filters")
        // The logged count is taken after duplicates are removed.
        eventLog?.log("numberOfFilters", retVal.size)
        return retVal
    }

    data class LocalPatterns(
        val patterns: List<String>
    )

    private fun loadGlobData(yaml: String): List<GlobFilter> {
        logger.quiet("Loading filters from Glob")
        /**
         * The hoplite loader reads the YAML from memory. loadConfigOrThrow throws if the text does
         * not match LocalPatterns, and buildFilter wraps that failure.
         */
        val cl = com.sksamuel.hoplite.ConfigLoader.Builder()
            .addSource(
                YamlPropertySource(
                    yaml
                )
            ).build()
        val patterns = cl.loadConfigOrThrow<LocalPatterns>()
        val retVal = patterns.patterns.map { s -> GlobFilter(s) }
        logger.quiet("Found ${retVal.size} glob filters")
        return retVal
    }
}
