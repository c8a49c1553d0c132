/*
 * Holds location map build settings and picks the trace format, with legacy taking precedence over
 * mixed mode.
 */
package com.telsavex.transformer.instrumentation.locationmap

data class LocationMapSettings(
    val buildId: String,
    val useMixedMode: Boolean,
    val legacy: Boolean
) {
    /**
     * The value of PSTrace's TRACE_FORMAT.
     */
    fun traceFormat(): String = when {
        legacy -> "legacy"
        useMixedMode -> "mixed"
        else -> "hash"
    }
}
