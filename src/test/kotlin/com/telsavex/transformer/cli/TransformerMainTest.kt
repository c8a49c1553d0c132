/*
 * Runs the transformer's main end to end on a temporary app folder, then loads and runs what it
 * wrote. Sample classes and the PSTrace and Trace stubs go into an input folder, the stub Android
 * classes go into a fake SDK jar, and local.properties and a YAML configuration go into the app
 * folder. The checks cover the ignored class left byte for byte as it was, the lines
 * SampleApp.onCreate prints, and the changelog.
 */
package com.telsavex.transformer.cli

import android.app.Application
import com.telsavex.transformer.instrumentation.calculateHashLong
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URLClassLoader
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry

class SampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        println(Greeter().greet("app"))
    }
}

class Greeter {
    fun greet(name: String) = "hello $name"
}

class Ignored {
    fun run() = 1
}

class TransformerMainTest {
    @TempDir
    lateinit var dir: File

    /**
     * Root the test classes were loaded from; the stub class files are read as files under the
     * same root, so it must be a directory holding both.
     */
    private val testClasses = File(SampleApp::class.java.protectionDomain.codeSource.location.toURI())

    private fun copyClasses(target: File, vararg names: String) = names.forEach {
        testClasses.resolve("$it.class").copyTo(target.resolve("$it.class"))
    }

    @Test
    fun `the transformer's main traces the app's classes and leaves the ignored one as it was`() {
        val app = dir.resolve("app").apply { mkdirs() }
        val classes = dir.resolve("classes")
        val out = dir.resolve("out")
        val sample = "com/telsavex/transformer/cli/"
        copyClasses(classes, "${sample}SampleApp", "${sample}Greeter", "${sample}Ignored",
            "com/telsavex/transformer/module/PSTrace", "com/telsavex/transformer/module/Trace")
        // Laid out as an SDK platform folder under the sdk.dir written to local.properties; the
        // jar holds just the three stub classes.
        val androidJar = dir.resolve("sdk/platforms/android-34/android.jar").apply { parentFile.mkdirs() }
        JarOutputStream(androidJar.outputStream()).use { jar ->
            listOf("android/app/Application", "android/app/Activity", "android/os/Trace").forEach {
                jar.putNextEntry(ZipEntry("$it.class"))
                jar.write(testClasses.resolve("$it.class").readBytes())
            }
        }
        app.resolve("local.properties").writeText("sdk.dir=${dir.resolve("sdk").absolutePath}\n")
        app.resolve("telsavex.yaml").writeText(
            """
            filter:
              include:
                - pattern: com.telsavex.transformer.cli.*
            pluginVersion: "1.2.3"
            storage:
              savingEnabled: true
            ignoreClassesList:
              - "*cli/Ignored*"
            """.trimIndent()
        )

        main(arrayOf(app.path, classes.path, out.path))

        // Ignored also matches the include pattern, so identical bytes show that the ignore list
        // kept it unchanged.
        assertArrayEquals(classes.resolve("${sample}Ignored.class").readBytes(), out.resolve("${sample}Ignored.class").readBytes())
        val stdlib = File(KotlinVersion::class.java.protectionDomain.codeSource.location.toURI())
        // With the platform loader as parent the test classpath is hidden, so SampleApp, Greeter
        // and the PSTrace stub come only from the output folder; the Kotlin standard library is
        // added because compiled Kotlin classes call into it.
        val loader = URLClassLoader(arrayOf(out, androidJar, stdlib).map { it.toURI().toURL() }.toTypedArray(), ClassLoader.getPlatformClassLoader())
        val printed = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(printed, true))
        try {
            val appClass = loader.loadClass("com.telsavex.transformer.cli.SampleApp")
            appClass.getMethod("onCreate").invoke(appClass.getConstructor().newInstance())
        } finally {
            System.setOut(stdout)
        }
        val lines = printed.toString().lines()
        // Method ids are calculateHashLong of the internal class name and the method descriptor,
        // the same numbers the PSTrace stub prints.
        val onCreate = calculateHashLong("${sample}SampleApp", "()V")
        val greet = calculateHashLong("${sample}Greeter", "(Ljava/lang/String;)Ljava/lang/String;")
        // The PSTrace stub calls the module Trace, which would print "module Trace.beginSection",
        // so the android.os.Trace line shows that the transformer redirected that call.
        listOf("PSTrace.onMethodEnter $onCreate", "PSTrace.onMethodExit $onCreate", "PSTrace.onMethodEnter $greet",
            "PSTrace.onMethodExit $greet", "android.os.Trace.beginSection PSTrace $greet", "hello app").forEach {
            assertTrue(it in lines, "$it in $lines")
        }
        // The stub's fields default to unset and false, so 1.2.3 and true show that the configured
        // values were written into them.
        assertTrue(lines.any {
            it.startsWith("PSTrace.logApplication com.telsavex.transformer.cli.SampleApp VERSION=1.2.3") && "SAVING_ENABLED=true" in it
        }, "$lines")
        val changeLog = out.resolve("changelog.txt").readText()
        assertTrue("${sample}SampleApp::onCreate" in changeLog && "${sample}Greeter::greet" in changeLog, changeLog)
    }
}
