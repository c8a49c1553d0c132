/*
 * Runs the transform over a directory of compiled classes. It gives TransformInitializer the
 * project root, the platform classes and a runtime classpath. analyzePlatform feeds every class in
 * the SDK stubs jar to a ClassAnalyzer that writes into the shared storage. transform then walks
 * the folder once: the analyzer steps pass over its classes, postAnalyze follows, and then each
 * file is rewritten into the output directory.
 */
package com.telsavex.transformer.util.transforms

import com.telsavex.transformer.analysis.AnalyzerStepFactory
import com.telsavex.transformer.analysis.analyzers.ClassAnalyzer
import com.telsavex.transformer.analysis.storage.Storage
import com.telsavex.transformer.instrumentation.filters.IncludeExcludeFilter
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import com.telsavex.transformer.instrumentation.logging.changelog.ChangeLog
import com.telsavex.transformer.util.config.Configuration
import com.telsavex.transformer.util.div
import java.io.File
import java.net.URL
import java.util.zip.ZipFile

/**
 * Transforms a folder of an app's compiled classes, against the android.jar of the SDK platform.
 */
class FolderTransformInitializer(
    private val projectRoot: File,
    private val classesDir: File,
    private val sdkVersion: String,
    config: Configuration,
    storage: Storage,
    analyzerStepFactories: List<AnalyzerStepFactory>,
    buildId: String,
    applicationToken: String?,
    private val logger: Logger,
    variantName: String?,
    filter: IncludeExcludeFilter,
) : TransformInitializer(config, storage, analyzerStepFactories, buildId, applicationToken, logger, variantName, filter) {

    /**
     * This is resolved only once, on first use. It is null when no stubs jar is found for
     * sdkVersion; the platform is then neither analyzed nor put on the classpath.
     */
    private val androidJar by lazy { tryGetStubsJarPath(sdkVersion, null) }

    override fun getProjectRoot() = projectRoot

    override fun analyzePlatform() {
        val jar = androidJar ?: return
        val analyzer = ClassAnalyzer(storage, logger)
        ZipFile(jar).use { zip ->
            zip.entries().asSequence().filter { it.name.endsWith(".class") }.forEach {
                // Each entry's bytes are read whole before they are analyzed, and the zip stays
                // open until every entry is done.
                analyzer.analyze(zip.getInputStream(it).readBytes())
            }
        }
    }

    /**
     * The classes folder comes first on the classpath, and the jar is dropped when it is null.
     */
    override fun buildRuntimeClasspath(): List<URL> = listOfNotNull(classesDir, androidJar).map { it.toURI().toURL() }

    /**
     * Runs every class through each analyzer step, then instruments every file into outputDir
     * (other files are copied as they are) and saves the change log there.
     */
    fun transform(outputDir: File) {
        // Names are relative and use forward slashes on every OS, so the same name addresses both
        // the input file and the output file.
        val files = classesDir.walk().filter { it.isFile }.map { it.relativeTo(classesDir).invariantSeparatorsPath }.toList()
        // Each step passes over the whole class list before the next step starts. Files that are
        // not classes are skipped here but are still copied below.
        for (step in analyzerSteps) {
            files.filter { it.endsWith(".class") }.forEach { step.analyze(it, (classesDir / it).readBytes()) }
        }
        // This runs once, after every analysis pass and before any file is written.
        postAnalyze()
        // The parent directories are created first, so nested package paths can be written.
        files.forEach { name ->
            val target = (outputDir / name).also { it.parentFile.mkdirs() }
            (classesDir / name).inputStream().use { input ->
                target.outputStream().use { processClassStream(name, input, it) }
            }
        }
        // The change log is written after every file, into outputDir next to the classes.
        ChangeLog.saveAndClear((outputDir / CHANGE_LOG).path, variantName)
    }

    companion object {
        const val CHANGE_LOG = "changelog.txt"
    }
}
