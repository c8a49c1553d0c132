package com.telsavex

import com.telsavex.transformer.instrumentation.logging.buildlog.Logger

/**
 * A build log that drops every message.
 */
class TestLogger : Logger {
    override fun info(message: String) {}
    override fun warn(message: String) {}
    override fun error(message: String) {}
    override fun debug(message: String) {}
    override fun quiet(message: String) {}
}
