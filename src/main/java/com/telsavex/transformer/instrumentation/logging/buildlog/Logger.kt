package com.telsavex.transformer.instrumentation.logging.buildlog

import com.telsavex.transformer.instrumentation.hooks.core.Hook

/**
 * The build's log, at the levels that the transformer writes.
 */
interface Logger : Hook {
    fun info(message: String)
    fun warn(message: String)
    fun error(message: String)
    fun debug(message: String)
    fun quiet(message: String)
}
