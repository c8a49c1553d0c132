/*
 * Checks how Output turns a build's stdout and stderr into a BuildStatus and a list of class
 * patterns. Each distinct origin line becomes one "*class*" glob, from a path on disk or from an
 * entry inside a jar. A success marker on stdout takes precedence over failure on stderr. When an
 * origin's class file exists, the name comes from the bytes the file holds.
 */
package com.telsavex.integration

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import java.io.File
import java.util.logging.Logger

class OutputTest {
    private val logger = Logger.getLogger("OutputTest")

    @Test
    fun `a failed build's origins give the class patterns`() {
        val stderr = """
            > Task :app:dexBuilderDebug FAILED
            ERROR: origin: /app/build/intermediates/transforms/telsavex/debug/0/com/example/Bad.class
            ERROR: origin: /app/build/intermediates/transforms/telsavex/debug/0/com/example/Bad.class
            ERROR: origin: /home/u/lib.jar:com/lib/Inner${'$'}1.class
            BUILD FAILED in 3s
        """.trimIndent()
        // Only the origin lines count toward patterns; the task line and the BUILD FAILED line do
        // not.
        val output = Output("", stderr, logger).apply { parse("/app") }
        assertEquals(BuildStatus.ERROR, output.status)
        // The repeated origin gives only one pattern. The jar origin keeps the entry path after
        // the colon, with $ left in the name.
        assertEquals(listOf("*com/example/Bad*", "*com/lib/Inner${'$'}1*"), output.patterns)
    }

    @Test
    fun `success on stdout wins and no failure line leaves the status unknown`() {
        // SUCCESSFUL on stdout wins over FAILED on stderr.
        val ok = Output("BUILD SUCCESSFUL", "BUILD FAILED", logger).apply { parse("/app") }
        assertEquals(BuildStatus.SUCCESS, ok.status)
        val unknown = Output("compiling", "warning", logger).apply { parse("/app") }
        // Text with neither marker leaves the status UNK.
        assertEquals(BuildStatus.UNK, unknown.status)
    }

    @Test
    fun `an existing class file gives the class name its bytes hold`(@TempDir dir: File) {
        // Only the class header is written. It declares com/example/Bad, the name the pattern is
        // expected to carry.
        val bytes = ClassWriter(0).apply { visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "com/example/Bad", null, "java/lang/Object", null) }.toByteArray()
        val file = dir.resolve("build/classes/com/example/Bad.class").apply { parentFile.mkdirs(); writeBytes(bytes) }
        // The root passed to parse is the temp dir, under which the class file was written.
        val output = Output("", "ERROR: origin: ${file.path}\nBUILD FAILED", logger).apply { parse(dir.path) }
        assertEquals(listOf("*com/example/Bad*"), output.patterns)
    }
}
