/*
 * Runs a command line as a child process in a given directory and keeps its parsed result. run
 * passes the string to runCommand. runCommand splits it with parseCommand, starts the process and
 * drains stdout and stderr on two threads. It then waits with a timeout and builds an Output,
 * which parses against the working directory. Until run completes, output stays null.
 */
package com.telsavex.integration

import java.io.File
import java.util.concurrent.TimeUnit
import java.util.logging.Logger

class GradleRun(val command: String, val workingDir: File, val logger: Logger) {
    var output: Output? = null
    /**
     * Reads ERROR while output is null, either before run has finished or after runCommand threw.
     */
    val status: BuildStatus get() = output?.status ?: BuildStatus.ERROR
    fun run() {
        logger.info(
            """
            Running gradle ($command) in ${workingDir.absolutePath}
        """.trimIndent()
        )
        output = runCommand(command)
    }

    /**
     * Splits on unquoted whitespace, and a backslash keeps the next character literally. Quote
     * marks are dropped, and single and double quotes share one toggle. Empty arguments such as ""
     * are discarded. Example: run "x y" z\ w gives [run, x y, z w].
     */
    private fun parseCommand(command: String): List<String> {
        val args = mutableListOf<String>()
        var currentArg = StringBuilder()
        var inQuotes = false
        var escapeNextChar = false

        var i = 0
        while (i < command.length) {
            val char = command[i]

            when {
                // Handle escape character
                escapeNextChar -> {
                    currentArg.append(char)
                    escapeNextChar = false
                }

                char == '\\' -> {
                    escapeNextChar = true
                }

                // Handle quotes (both single and double)
                char == '"' || char == '\'' -> {
                    inQuotes = !inQuotes
                }

                // Handle whitespace
                char.isWhitespace() && !inQuotes -> {
                    if (currentArg.isNotEmpty()) {
                        args.add(currentArg.toString())
                        currentArg = StringBuilder()
                    }
                }

                // Add character to current argument
                else -> {
                    currentArg.append(char)
                }
            }
            i++
        }

        // Add the last argument if not empty
        if (currentArg.isNotEmpty()) {
            args.add(currentArg.toString())
        }

        return args
    }


    private fun runCommand(command: String): Output {
        try {
            val parts = parseCommand(command)
            logger.info(workingDir.absolutePath)
            val proc = ProcessBuilder(*parts.toTypedArray())
                .directory(workingDir)
                .redirectError(ProcessBuilder.Redirect.PIPE)
                .start()
            val output = StringBuilder()
            val err = StringBuilder()
            // Launch a thread to continuously consume the process's output
            val outputThread = Thread {
                val reader = proc.inputStream.bufferedReader()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    logger.info(line)
                    output.appendLine(line)
                }
            }
            val errorThread = Thread {
                val reader = proc.errorStream.bufferedReader()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    // stderr lines are only collected, never logged.
                    err.appendLine(line)
                }
            }
            outputThread.start()
            errorThread.start()
            // Waits at most TIMEOUT_MIN minutes. A build still running then is destroyed with its
            // child processes, so that both streams close and the joins below end.
            if (!proc.waitFor(TIMEOUT_MIN, TimeUnit.MINUTES)) {
                proc.descendants().forEach { it.destroyForcibly() }
                proc.destroyForcibly()
            }
            // Both joins must finish before the builders are read, so that Output gets the
            // complete text.
            outputThread.join()
            errorThread.join()
            val res = Output(
                output.toString(),
                err.toString(),
                logger
            )
            res.parse(workingDir.absolutePath)
            return res
        } catch (e: Exception) {
            // The stack trace is logged before rethrowing, and output is left unset.
            logger.warning(e.stackTraceToString())
            throw e
        }
    }

    companion object {
        const val TIMEOUT_MIN = 200L
    }
}
