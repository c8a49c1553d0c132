/*
 * Parses the captured output of a build run to decide its status and collect follow-up data. parse
 * reads stdout first: a success marker sets SUCCESS and keeps the APK files named on
 * instrumented-APK lines. Otherwise the first failure marker in stderr sets ERROR and runs
 * parseOnFailure; if neither is found the status ends as UNK. On failure, class-file references
 * are pulled from the log lines, kept as artifacts when they exist on disk, and turned into class
 * names and then wildcard patterns by the companion helpers. The mutable fields hold parse results
 * and are only filled in once parse has run.
 */
package com.telsavex.integration

import com.telsavex.transformer.util.div
import java.io.File
import java.util.logging.Logger

class Output(
    val stdout: String,
    val stderr: String,
    private val logger: Logger
) {
    /**
     * Starts as UNK and is set again on every parse call, so a parse without markers resets it to
     * UNK.
     */
    var status = BuildStatus.UNK
    var errorItems: List<String> = emptyList()
    var artifacts: List<File> = emptyList()
    var patterns: List<String> = emptyList()

    override fun toString(): String {
        return """
            ################### STDOUT ###################
            $stdout
            ##############################################
            

            ################### STDERR ###################
            $stderr
            ##############################################
        """.trimIndent()
    }

    /**
     * Creates the directory when absent, then writes each stream to its own log file, replacing
     * any earlier content.
     */
    fun dump(dir: File) {
        if (!dir.exists()) {
            dir.mkdirs()
        }

        dir.div("stdout.log").writeText(stdout)
        dir.div("stderr.log").writeText(stderr)
    }

    fun parse(prefix: String) {
        val apks = mutableListOf<File>()
        stdout
            .lines()
            .forEach {
                // Any matching stdout line sets SUCCESS, and later lines are still scanned for APK
                // paths.
                if (it.contains("PS BUILD SUCCESSFUL") || it.contains("BUILD SUCCESSFUL")) {
                    logger.info("Found success ($it)")
                    status = BuildStatus.SUCCESS
                }
                if (it.contains("PS INSTRUMENTED APK:")) {
                    // Takes the text after the last marker occurrence; paths that do not exist on
                    // disk are dropped silently.
                    val path = it.split("PS INSTRUMENTED APK:").last().trim()
                    val apkFile = File(path)
                    if (apkFile.exists()) {
                        apks.add(apkFile)
                    }
                }

            }

        // Success takes priority, so stderr is not checked and errorItems and patterns keep their
        // previous values.
        if (status == BuildStatus.SUCCESS) {
            artifacts = apks
            return
        }

        stderr
            .lines()
            .forEach {
                if (it.contains("PS BUILD FAILED") || it.contains("BUILD FAILED")) {
                    logger.info("Found error ($it)")
                    status = BuildStatus.ERROR
                    parseOnFailure(prefix = prefix)
                    // This return leaves parse itself, not just the lambda, so only the first
                    // failure line is handled and UNK is not set.
                    return
                }
            }

        status = BuildStatus.UNK
        logger.info("Not found")
    }

    private fun parseOnFailure(prefix: String) {
        // stderr is searched first; stdout is only a fallback when stderr names no class.
        errorItems = stderr.lines().let {
            findClasses(it, prefix = prefix)
        }

        if (errorItems.isEmpty()) {
            errorItems = stdout.lines().let {
                findClasses(it, prefix = prefix)
            }
        }
        // Items in ".jar:..." form seldom name a real file, so they usually end up only in
        // patterns.
        this.artifacts = errorItems.mapNotNull {
            val file = File(it)
            if (file.exists()) {
                file
            } else {
                logger.fine("File ${file.absolutePath} not exist")
                null
            }
        }
        this.patterns = getClassNames(items = errorItems, prefix = prefix)
            .let {
                toPatterns(it)
            }
    }

    companion object {
        /**
         * For example "com/a/B" and "com/a/B" give the single pattern "*com/a/B*".
         */
        fun toPatterns(lines: List<String>) = lines
            .map { "*${it}*" }
            .distinct()

        class CustomClassLoader : ClassLoader() {
            fun defineClassFromBytes(name: String?, bytes: ByteArray): Class<*> {
                return defineClass(name, bytes, 0, bytes.size)
            }
        }

        private fun getClassnameFromFile(file: File): String? {
            return if (file.exists()) {
                runCatching {
                    // A fresh loader per call lets the same class name be defined again. The name
                    // comes from the bytes, in slash form ("com/a/B"), as the path strategy gives it.
                    // Bytes that fail to define give null, so the next strategy is tried.
                    CustomClassLoader().defineClassFromBytes(null, file.readBytes()).name.replace('.', '/')
                }.getOrNull()
            } else {
                null
            }
        }

        private fun getClassnameInJar(item: String): String? {
            return if (item.startsWith(JAR_PREFIX)) {
                item.subSequence(JAR_PREFIX.length..item.lastIndex).toString()
            } else {
                null
            }
        }

        // Keeps the path segments after the first all-digit segment, or only the last segment otherwise
        private fun getClassnameFromPath(item: String, prefix: String): String {
            val localPath = if (item.startsWith(prefix)) {
                item.substring(prefix.length..item.lastIndex)
            } else {
                item
            }

            val parts = localPath.split("/")

            // An all-digit segment at index 0, or none at all (-1), both take the last-segment
            // branch.
            val index = parts.indexOfFirst { it.isNotEmpty() && it.all { ch -> ch.isDigit() } }
            return if (index > 0) {
                parts.subList(index + 1, parts.lastIndex + 1).joinToString(separator = "/")
            } else {
                parts.last()
            }
        }

        /**
         * process
         * Files -> getClassnameFromFile
         * JARs -> getClassnameInJar
         * classes -> getClassnameFromPath
         */
        fun getClassNames(items: List<String>, prefix: String) = items
            .map {
                var classname = getClassnameFromFile(File(it))
                    ?: getClassnameInJar(it)
                    ?: getClassnameFromPath(it, prefix)

                if (classname.endsWith(POSTFIX)) {
                    // Drops the ".class" suffix: "com/a/B.class" has lastIndex 12, so the range
                    // 0..6 keeps "com/a/B".
                    classname = classname.subSequence(0..classname.lastIndex - POSTFIX.length).toString()
                }
                classname
            }

        private const val PREFIX_CLASS = "(/[/A-Za-z_\\-\\s0-9.]+)\\.class"
        private const val PREFIX = "origin: "

        /**
         * '$' is allowed so nested class file names such as "A$B.class" match.
         */
        private val classRegex = Regex("$PREFIX([/A-Za-z_\\-\\s$0-9.]+\\.class)")
        /**
         * Group 1 is the jar path and group 2 the class path inside it; only group 2 is used.
         */
        private val classInJarRegex = Regex("$PREFIX(.*?\\.jar):([/A-Za-z_\\-\\s$0-9.]+\\.class)")

        private const val POSTFIX = ".class"
        private const val JAR_PREFIX = ".jar:"

        /**
         * Each line yields at most one item, from the first strategy that matches; lines matching
         * none are dropped and duplicates removed.
         */
        fun findClasses(lines: List<String>, prefix: String) = lines.mapNotNull {
            findClass(it) ?: findClassByPrefix(it, prefix) ?: findClassInJar(it)
        }.distinct()

        private fun findClass(string: String): String? {
            // The match includes "origin: ", so cutting PREFIX.length characters leaves just the
            // path, e.g. "/tmp/A.class".
            return classRegex.find(string)?.value?.substring(PREFIX.length)
        }

        private fun findClassByPrefix(string: String, prefix: String): String? {
            // The prefix text is used as regex source and must be followed by a slash-led path
            // ending in ".class".
            val regex = Regex("${prefix}${PREFIX_CLASS}")
            return regex.find(string)?.value
        }

        private fun findClassInJar(string: String): String? {
            val res = classInJarRegex.find(string)
            return res?.run {
                "$JAR_PREFIX${res.groupValues.last()}"
            }
        }
    }
}
