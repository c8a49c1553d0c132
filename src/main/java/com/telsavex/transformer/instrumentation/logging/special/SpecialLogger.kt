package com.telsavex.transformer.instrumentation.logging.special

import com.telsavex.transformer.instrumentation.MethodInfo

/**
 * At each call of the location method, calls PSTrace's logMethod with the receiver (logObj), the
 * listed arguments, or the result (logResult).
 */
data class SpecialLogger(
    val location: MethodInfo,
    val multiplePositions: List<Int> = emptyList(),
    val logMethod: String,
    val logObj: Boolean = false,
    val static: Boolean = false,
    val logResult: Boolean = false
)
