package com.telsavex.integration

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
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
        val output = Output("", stderr, logger).apply { parse("/app") }
        assertEquals(BuildStatus.ERROR, output.status)
        assertEquals(listOf("*com/example/Bad*", "*com/lib/Inner${'$'}1*"), output.patterns)
    }

    @Test
    fun `success on stdout wins and no failure line leaves the status unknown`() {
        val ok = Output("BUILD SUCCESSFUL", "BUILD FAILED", logger).apply { parse("/app") }
        assertEquals(BuildStatus.SUCCESS, ok.status)
        val unknown = Output("compiling", "warning", logger).apply { parse("/app") }
        assertEquals(BuildStatus.UNK, unknown.status)
    }
}
