/*
 * Runs the transform from the command line. It parses the app, classes and output folders and the
 * variant and platform options, loads the app's properties, and builds the filter configuration.
 * It then runs FolderTransformInitializer over the compiled classes with in-memory storage and
 * three analyzer step factories, writing into the output folder. After the transform, each step's
 * metrics are appended to build-events.log. Any exception prints its cause and ends the process
 * with status 1.
 */
package com.telsavex.transformer.cli

import com.telsavex.transformer.analysis.factory.ClassAnalyzerStepFactory
import com.telsavex.transformer.analysis.factory.CollectUsagesStepFactory
import com.telsavex.transformer.analysis.factory.UsageAnalyzerStepFactory
import com.telsavex.transformer.analysis.storage.InMemoryStorage
import com.telsavex.transformer.instrumentation.logging.buildlog.BuildEventLog
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import com.telsavex.transformer.util.ServiceLocator
import com.telsavex.transformer.util.div
import com.telsavex.transformer.util.filters.FilterBuilder
import com.telsavex.transformer.util.loadPSProperties
import com.telsavex.transformer.util.transforms.FolderTransformInitializer
import kotlinx.cli.ArgParser
import kotlinx.cli.ArgType
import kotlinx.cli.default
import java.io.File
import java.util.UUID
import kotlin.system.exitProcess

/**
 * Does the build plugin's part: transforms an app's compiled classes into the output folder.
 */
fun main(args: Array<String>) {
    val parser = ArgParser("transformer")
    val appDir by parser.argument(ArgType.String, description = "App folder")
    val classesDir by parser.argument(ArgType.String, description = "Compiled classes folder")
    val outputDir by parser.argument(ArgType.String, description = "Output folder")
    val variant by parser.option(ArgType.String, description = "Build variant").default("debug")
    val platform by parser.option(ArgType.String, description = "SDK platform").default("android-34")
    parser.parse(args)

    // This is a console logger: debug messages are dropped, and warnings and errors get a prefix.
    val logger = object : Logger {
        override fun info(message: String) = println(message)
        override fun warn(message: String) = println("WARNING: $message")
        override fun error(message: String) = println("ERROR: $message")
        override fun debug(message: String) {}
        override fun quiet(message: String) = println(message)
    }
    try {
        val root = File(appDir)
        // The folder is created first so the event log file below has a parent to be appended
        // into.
        val output = File(outputDir).also { it.mkdirs() }
        val properties = loadPSProperties(root) { logger.debug(it) }
        val eventLog = BuildEventLog(output / "build-events.log")
        // The event log is registered before any filter is built or any class is transformed.
        ServiceLocator.register(eventLog)
        val filterBuilder = FilterBuilder(logger, eventLog, root, { logger.info(it) }, properties)
        val config = filterBuilder.retrieveConfiguration(properties, FolderTransformInitializer::class.java.classLoader)
        val initializer = FolderTransformInitializer(
            root, File(classesDir), platform, config, InMemoryStorage(),
            listOf(ClassAnalyzerStepFactory, UsageAnalyzerStepFactory, CollectUsagesStepFactory),
            UUID.randomUUID().toString(), null, logger, variant, filterBuilder.doBuildFilters(config)
        )
        // doInit has to come before transform.
        initializer.doInit()
        initializer.transform(output)
        // Metrics are written only after the whole transform succeeds, so a failing run logs none.
        initializer.analyzerSteps.forEach { step -> step.getMetrics().forEach { (name, value) -> eventLog.log(name, value) } }
    } catch (e: Exception) {
        // Prints the cause when there is one, otherwise the exception itself.
        System.err.println("Transform failed: ${e.cause ?: e}")
        exitProcess(1)
    }
}
