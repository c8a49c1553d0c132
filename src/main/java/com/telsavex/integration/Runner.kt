/*
 * Runs a Gradle build repeatedly until it succeeds, keeping logs and artifacts under a ps-output
 * folder in the working directory. run clears that folder, sets up logging and loads properties,
 * then loops. After each failed build it patches the config through updateError and records the
 * failing class names with addFilesToSave. A successful build calls saveSuccess, which copies
 * those class files and the build artifacts. The counter id numbers the attempts and names their
 * subfolders.
 */
package com.telsavex.integration

import com.telsavex.transformer.util.div
import com.telsavex.transformer.util.loadPSProperties
import java.io.File
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Properties
import java.util.logging.ConsoleHandler
import java.util.logging.FileHandler
import java.util.logging.Formatter
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

class Runner(
    private val command: String,
    private val workingDir: File = Paths.get("").toAbsolutePath().toFile(),
) {
    /**
     * Holds suffixes of the form "<class name>.class" gathered over every failed attempt; the set
     * drops duplicates, and only saveSuccess reads it.
     */
    private val filesToSave = mutableSetOf<String>()
    /**
     * Stays null until run loads it, and is then passed to RawConfig.fromPSTool on each failed
     * build.
     */
    private var properties: Properties? = null
    /**
     * Assigned in run before the build loop, which is the only path into the methods that log.
     */
    private lateinit var logger: Logger
    /**
     * Starts at 0 and grows by one after each failed build whose config was updated, so attempt 0
     * is the first build.
     */
    var id = 0

    /**
     * Writes every level to ps-output/integration/running.log as level, date and message, while
     * the console prints only INFO and above as the bare message. Parent handlers are turned off
     * so the root console handler does not print each record a second time.
     */
    private fun getLogger(name: String): Logger = Logger.getLogger(name).apply {
        val logFile = getOrCreateLogDir() / "integration" / "running.log"
        if (!logFile.parentFile.exists()) {
            logFile.parentFile.mkdirs()
        }
        if (!logFile.exists()) {
            logFile.createNewFile()
        }
        val handler = FileHandler(logFile.absolutePath)
        handler.formatter = object : Formatter() {
            private val dateFormat = SimpleDateFormat.getDateInstance()

            override fun format(record: LogRecord): String {
                val date = Date(record.millis)
                return "${record.level}: ${dateFormat.format(date)} ${record.message}\n"
            }
        }
        handler.level = Level.ALL
        addHandler(handler)
        val console = object : ConsoleHandler() {
            override fun publish(record: LogRecord) = when {
                isLoggable(record) -> println(record.message)
                else -> {}
            }
        }
        console.level = Level.INFO
        useParentHandlers = false
        addHandler(console)
    }

    private fun getOrCreateLogDir(): File {
        val psLogDir = workingDir / "ps-output"
        if (!psLogDir.exists()) {
            psLogDir.mkdir()
        }
        return psLogDir
    }

    /**
     * Ensures the parent folders exist and removes any old file at the path, so File.copyTo into
     * it does not fail on an existing target. A later file of the same name in the same folder
     * replaces the earlier one.
     */
    private fun getArtifactFile(name: String, subdir: String = ""): File {
        val artifactFile = getOrCreateLogDir() / subdir / name

        if (!artifactFile.parentFile.exists()) {
            artifactFile.parentFile.mkdirs()
        }

        if (artifactFile.exists()) {
            artifactFile.delete()
        }

        return artifactFile
    }

    fun run() {
        // Deleted before the logger is created, because getLogger puts running.log inside this
        // folder and a later delete would remove the open log.
        val psPath = workingDir / "ps-output"
        if (psPath.exists()) {
            psPath.deleteRecursively()
        }

        val loggerName = Runner::class.java.simpleName
        logger = getLogger(loggerName)
        properties = loadPSProperties(workingDir) { logger.fine(it) }

        // A missing tag property prints as null in the banner.
        logger.info(
            """
                ################################################################################
                
                Product Science Integration CLI v0.18.18
                Directory: ${workingDir.absolutePath}
                Project: ${properties?.getProperty("telsavex.config.tag")}
                Build Command: $command

                ################################################################################

            """.trimIndent()
        )
        // Rebuild until success, updating the config after each failed build
        while (true) {
            // Each pass builds a fresh GradleRun, so status and output belong to this attempt
            // only; the output is dumped to a file named after id before the status is checked.
            with(GradleRun(command, workingDir, logger)) {
                run()

                output?.dump(getArtifactFile(id.toString(), "integration"))

                logger.info(
                    """
                ################################################################################
                Build Status: $status
                ################################################################################
            """.trimIndent()
                )
                // Only SUCCESS returns normally; a config that can't be updated or an undetected
                // status throws, and the loop has no cap on attempts.
                when (status) {
                    BuildStatus.SUCCESS -> {
                        logger.info("Build is finished successfully")
                        saveSuccess(this@with)
                        return
                    }

                    BuildStatus.ERROR -> {
                        if (!updateError(this)) {
                            logger.info("STDERR")
                            logger.info(output?.stderr)
                            logger.info("Can't update config!")
                            throw Exception("Can't update config!")
                        } else {
                            addFilesToSave(this@with)
                        }
                    }

                    BuildStatus.UNK -> {
                        logger.warning("Build status is not detected!")
                        throw Exception("Build status is not detected!")
                    }
                }
            }

            // Reached only after an ERROR with a successful update. Example: one failure followed
            // by a success gives dumps "0" and "1", with success files under success/1.
            id++
        }
    }

    private fun addFilesToSave(run: GradleRun) {
        // Class names are resolved from the error items against the working directory's absolute
        // path; a missing output adds nothing.
        run.output?.errorItems?.let { Output.getClassNames(it, workingDir.absolutePath) }?.forEach {
            filesToSave += "$it.class"
        }
    }

    private fun saveSuccess(run: GradleRun) {
        // Walks every file under the working directory, ps-output included, and copies each file
        // whose absolute path ends with a recorded suffix. If no build failed earlier, the set is
        // empty and nothing is copied.
        workingDir.walkBottomUp().filter { it.isFile }.forEach { file ->
            val matched = filesToSave.find {
                file.absolutePath.endsWith(it)
            }

            if (matched != null) {
                file.copyTo(getArtifactFile(file.name, "success/$id"))
            }
        }

        run.output?.let { output ->
            output.artifacts.forEachIndexed { idx, file ->
                file.copyTo(getArtifactFile(file.name, "success/apks/$idx"))
            }
        }
    }

    /**
     * Returns true only when a config is found, the output has both error items and patterns, and
     * the edited config parses and is pushed; the failed build's artifacts are then kept under
     * integration/<id>.
     */
    private fun updateError(run: GradleRun): Boolean {
        // The config is fetched before the output is checked, so a missing config returns false
        // even when the output holds patterns.
        val config = RawConfig.fromPSTool(properties, logger)
        if (config == null) {
            logger.warning("Can't get config")
            return false
        }

        if (run.output == null) {
            logger.warning("Output is empty")
            return false
        } else if (run.output!!.errorItems.isEmpty()) {
            logger.warning("Error items not found")
            return false
        } else if (run.output!!.patterns.isEmpty()) {
            logger.warning("Pattern to update not found")
            return false
        } else {
            run.output!!.errorItems.forEach { logger.info("Failure in $it") }
            // If the patch fails, false is returned before any artifact is copied.
            if (!config.updateConfig(run.output!!.patterns)) return false
            run.output!!.artifacts.forEach {
                it.copyTo(getArtifactFile(it.name, "integration/$id"))
            }
            return true
        }
    }
}
