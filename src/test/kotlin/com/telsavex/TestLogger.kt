package com.telsavex

import com.telsavex.transformer.instrumentation.logging.buildlog.Logger

/**
 * Keeps every message, so a test can read what was logged.
 */
class TestLogger : Logger {
    val messages = mutableListOf<String>()

    override fun info(message: String) { messages += message }
    override fun warn(message: String) { messages += message }
    override fun error(message: String) { messages += message }
    override fun debug(message: String) { messages += message }
    override fun quiet(message: String) { messages += message }
}
