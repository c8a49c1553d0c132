/*
 * Prepares and runs bytecode instrumentation for a build by turning the Configuration into an
 * InstrumentationConfig, creating analyzer steps and assembling an injector chain that class files
 * are then passed through. Subclasses supply the project root, platform analysis and runtime
 * classpath. doInit must run before any class is processed, because getProcessedByteArray and
 * isInstrumentableClassFile read lateinit fields that it sets. postAnalyze fills the two
 * composable filter chains from the usage index. injectConfig holds references to those same chain
 * objects, so whatever postAnalyze adds is in the chains the config sees. Git metadata and the
 * android.jar location are found by running git and probing environment and SDK paths.
 */
package com.telsavex.transformer.util.transforms

import com.telsavex.transformer.analysis.AnalyzerStep
import com.telsavex.transformer.analysis.AnalyzerStepFactory
import com.telsavex.transformer.analysis.analyzers.AnalyzerChain
import com.telsavex.transformer.analysis.storage.Storage
import com.telsavex.transformer.analysis.usages.UsageIndex
import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.InstrumentationConfig
import com.telsavex.transformer.instrumentation.MethodInfo
import com.telsavex.transformer.instrumentation.filters.ComposableClassFilterChain
import com.telsavex.transformer.instrumentation.filters.EnumerativeClassFilter
import com.telsavex.transformer.instrumentation.filters.IncludeExcludeFilter
import com.telsavex.transformer.instrumentation.injectors.InjectorChain
import com.telsavex.transformer.instrumentation.injectors.JavaClassInjector
import com.telsavex.transformer.instrumentation.injectors.KotlinClassInjector
import com.telsavex.transformer.instrumentation.injectors.PSTraceClassInjector
import com.telsavex.transformer.instrumentation.injectors.RNSystraceClassInjector
import com.telsavex.transformer.instrumentation.injectors.TraceClassInjector
import com.telsavex.transformer.instrumentation.locationmap.LocationMapSettings
import com.telsavex.transformer.instrumentation.logging.buildlog.BuildEventLog
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import com.telsavex.transformer.instrumentation.logging.special.ArgsLogger
import com.telsavex.transformer.instrumentation.logging.special.SpecialLogger
import com.telsavex.transformer.util.ServiceLocator
import com.telsavex.transformer.util.config.Configuration
import com.telsavex.transformer.util.div
import org.apache.commons.io.IOUtils
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.URL
import java.util.Properties
import java.util.concurrent.TimeUnit

/**
 * Subclasses implement the three abstract hooks; both constructor-supplied filter and factories
 * are only consumed inside doInit.
 */
abstract class TransformInitializer(
    val config: Configuration,
    val storage: Storage,
    private val analyzerStepFactories: List<AnalyzerStepFactory>,
    protected val buildId: String,
    private val applicationToken: String?,
    private val logger: Logger,
    protected val variantName: String?,
    private val filter: IncludeExcludeFilter,
) {
    /* Dependencies initialization */
    private lateinit var injectConfig: InstrumentationConfig
    /**
     * Set by doInit; processing a class before that throws UninitializedPropertyAccessException.
     */
    private lateinit var injectorChain: InjectorChain
    /**
     * One step per factory, in factory order, built once injectConfig exists.
     */
    lateinit var analyzerSteps: List<AnalyzerStep>

    /**
     * Include side of usageExpansion: gets the usage-derived class set in postAnalyze and, in some
     * modes, the constructor filter in doInit.
     */
    private val composableFilter = ComposableClassFilterChain()
    /**
     * Exclude side of usageExpansion, filled in postAnalyze.
     */
    private val composableFilterReversed = ComposableClassFilterChain()

    /**
     * Optional; every use goes through ?. so build events are skipped when it is null.
     */
    private var eventLog: BuildEventLog? = null

    /**
     * ServiceLocator.get throws NoSuchElementException when nothing is registered, which leaves
     * eventLog null instead of failing construction.
     */
    init {
        try {
            eventLog = ServiceLocator.get(BuildEventLog::class.java)
        } catch (_: NoSuchElementException) {
            // Keep null.
        }
    }

    /* PostAnalyze */
    protected fun postAnalyze() {
        // Requires a registered UsageIndex; this call throws otherwise.
        val usageIndex = ServiceLocator.get(UsageIndex::class.java)

        // A set, so callers found through several entries are kept once, in first-found order.
        val includedByUsage = LinkedHashSet<String>()

        // Each method entry uses the "class::name(descriptor)" form that parseLocation expects.
        config.usages?.methods?.forEach {
            val mtd = parseLocation(it)
            val callers = usageIndex.findUsagesOf(mtd)
            includedByUsage.addAll(callers)
            eventLog?.log(
                "methodUsage",
                mapOf("methodUsageName" to mtd, "methodUsageNumber" to callers.size)
            )
        }
        // Class entries are passed to the index as written, without parsing.
        config.usages?.classes?.forEach {
            val cls = usageIndex.findUsagesOf(it)
            includedByUsage.addAll(cls)
            eventLog?.log(
                "classUsage",
                mapOf("classUsageName" to it, "classUsageNumber" to cls.size)
            )
        }

        // Only classes found through the usages above go into this include filter.
        composableFilter.add(EnumerativeClassFilter(includedByUsage))

        // Classes the index reports through findUsagesBy for the PSTrace module path are excluded
        // from usage expansion.
        composableFilterReversed.add(
            EnumerativeClassFilter(usageIndex.findUsagesBy("com/telsavex/transformer/module/PSTrace", true))
        )
    }

    /* Helpers */
    private fun getGitData(workingDir: File): String {
        // trim drops the trailing newline git prints.
        val branch = executeCommand(workingDir, "git rev-parse --abbrev-ref HEAD").trim()
        val commit = executeCommand(workingDir, "git rev-parse --short HEAD").trim()
        val authorName = executeCommand(workingDir, "git --no-pager log --format=%an $commit^!").trim()
        val authorEmail = executeCommand(workingDir, "git --no-pager log --format=%ae $commit^!").trim()

        // Each field becomes "UNK" if its command throws or runs too long. The result looks like
        // "BRANCH=main;COMMIT=abc1234;AUTHOR_NAME=…;AUTHOR_EMAIL=…;".
        return "BRANCH=$branch;COMMIT=$commit;AUTHOR_NAME=$authorName;AUTHOR_EMAIL=$authorEmail;"
    }

    /**
     * Splits "cls::name(desc)", for example "com/a/B::foo(I)V" gives class "com/a/B", name "foo"
     * and descriptor "(I)V" (the descriptor keeps its parenthesis). Without "::" or "(" a negative
     * index reaches substring, which throws StringIndexOutOfBoundsException.
     */
    private fun parseLocation(location: String): MethodInfo {
        val classNameIdx = location.indexOf("::")
        val methodNameIdx = location.indexOf("(")
        return MethodInfo(location.substring(0, classNameIdx), location.substring(classNameIdx + 2, methodNameIdx), location.substring(methodNameIdx))
    }

    abstract fun getProjectRoot(): File

    abstract fun analyzePlatform()

    abstract fun buildRuntimeClasspath(): List<URL>

    /**
     * Runs analyzePlatform before buildRuntimeClasspath, then builds the config, the analyzer
     * steps and the injector chain in that order, each step using the previous one.
     */
    fun doInit() {
        analyzePlatform()

        val classPath = buildRuntimeClasspath()
        val fc = config.frameCounter
        // A missing frameCounter section counts as disabled.
        val isFcEnabled = fc?.enabled ?: false

        val special = mutableListOf<SpecialLogger>()

        // These two built-in loggers always come before the configured ones.
        special.add(SpecialLogger(MethodInfo("android/app/Application", "onCreate", "()V"), logMethod = "logApplication(Landroid/app/Application;)V", logObj = true))
        special.add(SpecialLogger(MethodInfo("android/app/Activity", "getApplication", "()Landroid/app/Application;"), logMethod = "logActivity(Landroid/app/Activity;)V", logObj = true))

        // A position of zero or more is used alone; a negative position falls back to
        // multiplePositions.
        special.addAll(config.special.map {
            SpecialLogger(
                location = parseLocation(it.location),
                multiplePositions = if(it.position >= 0) listOf(it.position) else it.multiplePositions,
                logMethod = it.logMethod,
                logObj = it.logObj,
                static = it.static,
                logResult = it.logResult
            )
        })

        // With a usages section and mixedMode off, the constructor filter is left out, so the
        // include chain holds only what postAnalyze adds.
        if (config.usages == null ||
            config.usages?.mixedMode == true) {
            composableFilter.add(filter)
        }

        // When the frame counter is off, its settings are forced to 0, 0, false, 1f, 20L and
        // false, whatever the section holds.
        injectConfig = InstrumentationConfig(
            version = config.pluginVersion,
            runtimeClasspath = classPath,
            classVisitsOnLoad = config.logger.visits,
            zeroShot = config.filter.zeroShot,
            usageExpansion = IncludeExcludeFilter(
                include = mutableListOf(composableFilter),
                exclude = mutableListOf(composableFilterReversed),
            ),
            argsLogger = config.args?.methods?.map {
                // Each expansion entry is "index:value" or "index"; "2:foo" becomes 2 to "foo" and
                // " 3 " becomes 3 to null. Only the bare form is trimmed, a non-numeric index
                // throws NumberFormatException, and for a repeated index the last entry wins.
                ArgsLogger(parseLocation(it.location), (it.expansion?.associate {
                    if (it.contains(":")) {
                        val split = it.split(":")
                        split[0].toInt() to split[1]
                    } else {
                        it.trim().toInt() to null
                    }
                } ?: emptyMap()))
            }?.toMutableList() ?: mutableListOf(),
            specialLogger = special,
            isSavingEnabled = config.storage.savingEnabled,
            isSavingClassesEnabled = config.storage.savingClassesEnabled,
            isSavingSlicesEnabled = config.storage.savingSlicesEnabled,
            isFrameCounterEnabled = isFcEnabled,
            sampleRate = if (isFcEnabled) fc?.sampleRate ?: 0 else 0,
            sampleFlushRate = if (isFcEnabled) fc?.sampleFlushRate ?: 0 else 0,
            samplePreCompressEnabled = if (isFcEnabled) fc?.samplePreCompressEnabled ?: false else false,
            sampleScaling = if (isFcEnabled) fc?.sampleScaling ?: 1f else 1f,
            renderingDelaySamplingThreshold = if (isFcEnabled) fc?.renderingDelaySamplingThreshold ?: 20L else 20L,
            captureOffMainEnabled = if (isFcEnabled) fc?.captureOffMainEnabled ?: false else false,
            locationMapSettings = config.locationMap?.let {
                // Without a locationMap section this setting is null.
                LocationMapSettings(
                    buildId = buildId,
                    useMixedMode = it.mixedMode,
                    legacy = it.legacy
                )
            },
            ignoreClassesFilterList = config.ignoreClassesList,
            gitData = getGitData(getProjectRoot()),
            isRemoteLoggingEnabled = config.userSession?.remoteLoggingEnabled ?: false,
            applicationToken = applicationToken,
            clearPictureEnabled = config.userSession?.clearPictureEnabled ?: false
        )

        // Every step shares the same storage, injectConfig and logger.
        analyzerSteps = analyzerStepFactories.map {
            it.createAnalyzerStep(
                storage, injectConfig, logger
            )
        }

        // An AnalyzerChain must already be registered, or this throws.
        val analyzerChain = ServiceLocator.get(AnalyzerChain::class.java)

        // Class Injector
        val context = Context(injectConfig, analyzerChain, logger, variantName)
        // All injectors that take a context share this one, so they see the same config, analyzer
        // chain and logger.
        injectorChain = InjectorChain(context)

        // Injectors are added in a fixed order, with the Kotlin and Java injectors appended only
        // when their flags are set.
        injectorChain.add(PSTraceClassInjector(context))
        injectorChain.add(RNSystraceClassInjector())
        injectorChain.add(TraceClassInjector(context))
        if (config.instrument.kotlin) injectorChain.add(KotlinClassInjector(context))
        if (config.instrument.java) injectorChain.add(JavaClassInjector(context))
    }

    /**
     * Reads the whole stream into memory. Files that are not instrumentable come back unchanged.
     */
    fun getProcessedByteArray(name: String, inputStream: InputStream): ByteArray {
        val inputBytes = IOUtils.toByteArray(inputStream)

        if (!isInstrumentableClassFile(name)) {
            return inputBytes
        }

        return try {
            // Any Exception from instrumenting is logged and the original bytes are returned, so a
            // class that fails is written unmodified.
            injectorChain.instrument(inputBytes)
        } catch (ex: Exception) {
            logger.warn("Failed to instrument $name, using original contents\n $ex")
            inputBytes
        }
    }

    fun processClassStream(name: String, inputStream: InputStream, outputStream: OutputStream) {
        val bytesToWrite = getProcessedByteArray(name, inputStream)
        // Neither stream is closed here; the caller owns both.
        IOUtils.write(bytesToWrite, outputStream)
    }

    /**
     * A file named by ANDROID_JAR_PATH wins if it exists. After that come sdkDirectory,
     * ANDROID_HOME, ANDROID_SDK_ROOT, ANDROID_SDK_HOME, the android.home property, then sdk.dir
     * and android.dir from local.properties. Null or unknown entries stay in the list.
     */
    protected fun tryGetStubsJarPath(sdkVersion: String, sdkDirectory: File?): File? {
        val jarPathFromEnv = System.getenv("ANDROID_JAR_PATH")

        jarPathFromEnv?.let { logger.quiet("Trying SDK directory: $it") }
        jarPathFromEnv?.let(::File)?.let {
            if (it.exists()) {
                logger.quiet("Found android.jar in: $jarPathFromEnv")
                return it
            }
        }

        val potentialSdkPaths = mutableListOf(
            System.getenv("ANDROID_HOME"),
            System.getenv("ANDROID_SDK_ROOT"),
            System.getenv("ANDROID_SDK_HOME"),
            System.getProperty("android.home")
        )

        // Inserted at index 0 so an explicit SDK directory is tried before any environment value.
        sdkDirectory?.absolutePath?.let { potentialSdkPaths.add(0, it) }

        @Suppress("Deprecation") val localProps =
            getProjectRoot() / "local.properties"
        if (localProps.exists()) {
            val properties = Properties()
            localProps.inputStream().use {
                properties.load(InputStreamReader(it, Charsets.UTF_8))
            }
            potentialSdkPaths += properties.getProperty("sdk.dir")
            potentialSdkPaths += properties.getProperty("android.dir")
        }

        // distinct keeps each path's first position, so precedence is kept while a duplicate is
        // probed once; null entries are skipped by tryGetJar.
        potentialSdkPaths.distinct().forEach {
            logger.quiet("Trying SDK directory: $it")
            val jar = tryGetJar(sdkVersion, it)
            if (jar != null) {
                logger.quiet("Found android.jar in ${jar.absolutePath}")
                return jar
            }
        }

        logger.warn("android.jar for platform $sdkVersion not found inside\n${potentialSdkPaths.filterNotNull().distinct().joinToString("\n")}\nPlease explicitly set path to android.jar with ANDROID_JAR_PATH")
        return null
    }

    /**
     * For example "com/a/B.class" is checked as "com/a/B"; Regex.matches needs the whole name to
     * match, not a substring. Needs doInit to have set injectConfig.
     */
    fun isInstrumentableClassFile(path: String): Boolean {
        if (!path.lowercase().endsWith(".class")) { // Skip non .class files
            return false
        }

        val name = path.substringBefore(".class")
        if (injectConfig.ignoreClassesFilterList.any { it.classRegex.matches(name) }) {
            logger.info("PSLogs: Fully ignoring $name")
            return false
        }

        return true
    }

    private fun executeCommand(workingDir: File, command: String): String {
        try {
            // Splits on single whitespace characters with no quoting, so no argument may contain
            // spaces.
            val commands = command.split("\\s".toRegex())
            val proc = ProcessBuilder(*commands.toTypedArray())
                .directory(workingDir)
                .redirectOutput(ProcessBuilder.Redirect.PIPE)
                .redirectError(ProcessBuilder.Redirect.PIPE)
                .start()

            // A command still running after 10 seconds is destroyed and gives "UNK".
            if (!proc.waitFor(10, TimeUnit.SECONDS)) {
                // The process is killed before returning, so a hung git call does not outlive the
                // build step.
                proc.destroyForcibly()
                return "UNK"
            }
            // Only stdout is returned, whatever the exit code; stderr is never read.
            return proc.inputStream.bufferedReader().use { it.readText() }
        } catch(ex: Exception) {
            // Covers failures such as git not being installed or workingDir not existing.
            return "UNK"
        }
    }

    /**
     * Looks for <sdk>/platforms/<sdkVersion>/android.jar, then the same path under an extra "sdk"
     * directory, returning the first that exists.
     */
    private fun tryGetJar(sdkVersion: String, sdkPathString: String?): File? {
        if (sdkPathString == null)
            return null

        val sdkPath = File(sdkPathString)
        val resFile =
            sdkPath / "platforms" / sdkVersion / "android.jar"
        val resFileSdk = sdkPath / "sdk" / "platforms" / sdkVersion / "android.jar"
        return when {
            resFile.exists() -> resFile
            resFileSdk.exists() -> resFileSdk
            else -> null
        }
    }
}
